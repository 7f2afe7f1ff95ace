// Stand-in for _IADXVoiceEventsAdapter of the voice-board toolkit (JacoZoom wrapper of the
// ADXVoiceLib type library): the adapter class for the events of an ADXVoice control, with an
// empty handler for each event; subclasses override the events they want. Without the COM server
// no event is ever delivered.
package jacozoom.ADXVoiceLib;

public class _IADXVoiceEventsAdapter
{
	public _IADXVoiceEventsAdapter()
	{
	}

	/** an incoming call rings on the assigned trunk */
	public void incomingCall()
	{
	}

	/** the far end hung up */
	public void callerHangUp()
	{
	}

	/** an asynchronous operation completed */
	public void asyncComplete()
	{
	}

	/** a DTMF digit was detected */
	public void digitDetected(String digit)
	{
	}

	public void trunkOperationComplete(boolean success)
	{
	}

	public void mediaOperationComplete(boolean success)
	{
	}

	public void trunkStateChange(int oldState, int newState)
	{
	}

	/** a technology-specific trunk event (board message) */
	public void trunkTechEvent(int msgId, int wParam, int lParam, int dwData)
	{
	}
}
