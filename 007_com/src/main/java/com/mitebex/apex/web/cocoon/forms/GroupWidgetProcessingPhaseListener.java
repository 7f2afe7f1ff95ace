package com.mitebex.apex.web.cocoon.forms;

import java.util.Iterator;

import org.apache.cocoon.components.flow.javascript.fom.FOM_Cocoon;
import org.apache.cocoon.forms.event.ProcessingPhase;
import org.apache.cocoon.forms.event.ProcessingPhaseEvent;
import org.apache.cocoon.forms.event.ProcessingPhaseListener;
import org.apache.cocoon.forms.formmodel.Group;
import org.apache.cocoon.forms.formmodel.Widget;
import org.apache.cocoon.forms.formmodel.WidgetState;

/**
 * Maintains state of fields in Group widgets after every processing phase,
 * regardless of the value that was submitted. This listener listens for the
 * end of a phase and then checks if the original value in each Group is equal
 * to the current value. If the two are not equal, then the current value is
 * replaced with the orignal value.
 */
public class GroupWidgetProcessingPhaseListener implements
		ProcessingPhaseListener {

	private FOM_Cocoon cocoon;

	/**
	 * The state of the current phase.
	 */
	private ProcessingPhase phaseEnded = ProcessingPhase.LOAD_MODEL;

	/**
	 * A counter to keep track of number of times the current phase has ended.
	 */
	private int phaseCounter = 0;

	/**
	 * Constructor, sets the FOM object.
	 * 
	 * @param cocoon
	 *            Provides access to the request object
	 */
	public GroupWidgetProcessingPhaseListener(FOM_Cocoon cocoon) {
		this.cocoon = cocoon;
	}

	/**
	 * Once the processing phase has ended, if the end phase is the same as the
	 * last phase and if the phase counter is zero, then first time around we
	 * load the last state of the widget if it has indeed changed otherwise set
	 * back the widgets to its current state i.e. the original.
	 * 
	 * If either of the above two fails then we just set the phase and the
	 * counter value.
	 * 
	 * In the case where the group is collapsed, the only field that gets
	 * submittted is the ":state"field. For groups that are expanded, the rest
	 * of the parameters are submitted (including ":state").
	 * 
	 */
	@SuppressWarnings("unchecked")
	public void phaseEnded(ProcessingPhaseEvent phaseEvent) {
		ProcessingPhase phase = phaseEvent.getPhase();
		// The restore runs only when this phase matches the last recorded phase and the counter is
		// still zero. Because phaseEnded starts as LOAD_MODEL, the first LOAD_MODEL end restores
		// at once. After a restore the counter is 1, so the next end of the same phase goes to the
		// else branch and re-arms it: same-phase ends alternate between restoring and re-arming.
		if (phase.equals(phaseEnded) && phaseCounter == 0) {
			/* Second time end phase */
			phaseCounter++;
			// Only direct children of the form are checked, so a Group nested inside another
			// container is never restored.
			Iterator it = phaseEvent.getForm().getChildren();
			while (it.hasNext()) {
				Widget widget = (Widget) it.next();
				if (widget instanceof Group) {
					/*
					 * Check if the state was loaded.
					 */
					String originalState = cocoon.getRequest().getParameter(
							widget.getRequestParameterName() + ":state");
					// No ":state" parameter means this group was not part of the submitted
					// request, so its current state is kept.
					if (originalState != null) {
						WidgetState originalWidgetState = WidgetState
								.stateForName(originalState);
						// setState is called only when the submitted state differs from the
						// current one.
						if (!widget.getState().equals(originalWidgetState)) {
							widget.setState(originalWidgetState);
						}
					}
				}
			}
		}
		else {
			/*
			 * First time end of phase.
			 */
			phaseEnded = phase;
			phaseCounter = 0;
		}
	}
}
