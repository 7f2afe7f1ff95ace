/*
 * Narrows OptionalStagingFieldStrategy to new model objects by putting isNew in front of each
 * inherited check.
 */
package com.mitebex.apex.datasynchronizer.processor.field;

import com.mitebex.apex.model.SynchronizableModelObject;

/**
 * Strategy for optional fields that are only taken over when the model object is created: like
 * {@link OptionalStagingFieldStrategy}, a null staging value is ignored, and on an existing model
 * object the value is not copied at all.
 */
public class NewOptionalStagingFieldStrategy extends OptionalStagingFieldStrategy {

	@Override
	protected boolean isNeedUpdating(FieldSynchronizer fs) {
		// isNew is checked first, so on an existing object the inherited check never runs.
		return fs.isNew() && super.isNeedUpdating(fs);
	}

	@Override
	public boolean shouldPerformUniqueCheck(FieldSynchronizer fieldSync, SynchronizableModelObject modelObject) {
		// The same rule applies to uniqueness: an existing object is never unique-checked for this
		// field.
		return fieldSync.isNew() && super.shouldPerformUniqueCheck(fieldSync, modelObject);
	}
}
