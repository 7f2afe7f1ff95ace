package com.mitebex.apex.datasynchronizer.processor.field;

import com.mitebex.apex.model.SynchronizableModelObject;
import com.mitebex.foundation.utility.StringUtility;

/**
 * Strategy implementation for optional fields in import staging tables.  Inherits all behavior from AbstractStagingFieldStrategy except
 * that a null staging table value will be ignored instead of overwriting the existing model object value.
 *
 */
public class OptionalStagingFieldStrategy extends AbstractStagingFieldStrategy {

	/* (non-Javadoc)
	 * @see com.mitebex.apex.datasynchronizer.processor.field.AbstractStagingFieldStrategy#copyStagingToModel(com.mitebex.apex.datasynchronizer.processor.field.FieldSynchronizer, java.lang.Object)
	 */
	@Override
	public void copyStagingToModel(FieldSynchronizer fieldSync, Object modelObject) {
		String stagingFieldValue = fieldSync.getStageFieldValue();
		if (isNeedUpdating(fieldSync)) {
				// A null or empty staging value is copied only when the field has a default.
				// Otherwise the existing model value is kept.
				if ((stagingFieldValue != null && stagingFieldValue.length() > 0) || fieldSync.getFieldDefaulter().hasDefault()) {
					super.copyStagingToModel(fieldSync, modelObject);
				}
		}
	}

	/* (non-Javadoc)
	 * @see com.mitebex.apex.datasynchronizer.processor.field.AbstractStagingFieldStrategy#isNeedUpdating(com.mitebex.apex.datasynchronizer.processor.field.FieldSynchronizer)
	 */
	@Override
	protected boolean isNeedUpdating(FieldSynchronizer fs) {
		String stagingFieldValue = fs.getStageFieldValue();
		// Narrows the parent rule: an empty staging value needs updating only when a default
		// exists to fill it.
		if (super.isNeedUpdating(fs) && (!StringUtility.isEmptyString(stagingFieldValue) || fs.getFieldDefaulter().hasDefault())) {
			return true;
		}
		return false;
	}
	
	/* (non-Javadoc)
	 * @see com.mitebex.apex.datasynchronizer.processor.field.AbstractStagingFieldStrategy#shouldPerformUniqueCheck(com.mitebex.apex.datasynchronizer.processor.field.FieldSynchronizer, com.mitebex.apex.model.SynchronizableModelObject)
	 */
	@Override
	public boolean shouldPerformUniqueCheck(FieldSynchronizer fieldSync, SynchronizableModelObject modelObject) {
	    String stagingFieldValue = fieldSync.getStageFieldValue();
	    String modelValue = fieldSync.getModelPropertyValue();
	    // Empty staging values never overwrite, so they skip the unique check. Non-empty values
	    // are checked only when they differ from the current model value.
	    return !StringUtility.isEmptyString(stagingFieldValue) && isDifferent(modelValue, stagingFieldValue);
	}
	
}
