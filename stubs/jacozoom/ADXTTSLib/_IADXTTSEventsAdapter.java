// Stand-in for _IADXTTSEventsAdapter of the voice-board toolkit (JacoZoom wrapper of the ADXTTSLib
// type library): the adapter class for the events of an ADXTTS control, with an empty handler for
// each event; subclasses override the events they want. Without the COM server no event is ever
// delivered.
package jacozoom.ADXTTSLib;

public class _IADXTTSEventsAdapter
{
	public _IADXTTSEventsAdapter()
	{
	}

	/** an asynchronous speak request completed */
	public void asyncComplete()
	{
	}
}
