// Stand-in for the ADXTTS text-to-speech control of the voice-board toolkit (JacoZoom wrapper of the ADXTTSLib type library).
// No registry serves it and it drives a Windows COM server and hardware that are absent here:
// creating the control fails with ComJniException, as it does when the COM bridge's native
// library or the COM server is missing. Only the members the project calls are declared.
package jacozoom.ADXTTSLib;

import com.inzoom.comjni.ComJniException;
import com.inzoom.comjni.ComLib;
import com.inzoom.comjni.Variant;
import com.inzoom.util.Guid;

public class ADXTTS
{
	/** the class and interface ids of the control are not known here; the creation fails regardless */
	private static final Guid CLSID = new Guid(0, (short) 0, (short) 0, new char[0]);
	private static final Guid IID = new Guid(0, (short) 0, (short) 0, new char[0]);

	/** the COM interface pointer of the control */
	private final int comPtr;

	public ADXTTS() throws ComJniException
	{
		this.comPtr = ComLib.coCreateInstance(CLSID, IID);
	}

	/** every method is a call into the COM control; none can be made without the native bridge */
	private ComJniException notAvailable(String method)
	{
		return new ComJniException("ADXTTS." + method + ": COM control not available (pointer " + comPtr + ")");
	}

	public void abort() throws ComJniException
	{
		throw notAvailable("abort");
	}

	public void assign(int index) throws ComJniException
	{
		throw notAvailable("assign");
	}

	public void disableAsync() throws ComJniException
	{
		throw notAvailable("disableAsync");
	}

	public int getCount() throws ComJniException
	{
		throw notAvailable("getCount");
	}

	public int getState() throws ComJniException
	{
		throw notAvailable("getState");
	}

	public void listenTo(int kind, int channel) throws ComJniException
	{
		throw notAvailable("listenTo");
	}

	public void setBinaryString(int key, String value) throws ComJniException
	{
		throw notAvailable("setBinaryString");
	}

	public void setBool(int key, boolean value) throws ComJniException
	{
		throw notAvailable("setBool");
	}

	public void setBoolEx(int key, boolean value, Variant... optional) throws ComJniException
	{
		throw notAvailable("setBoolEx");
	}

	public void setIntEx(int key, int value, Variant... optional) throws ComJniException
	{
		throw notAvailable("setIntEx");
	}

	public void setInts(int key, int value, Variant... optional) throws ComJniException
	{
		throw notAvailable("setInts");
	}

	public void setLogLevel(int level) throws ComJniException
	{
		throw notAvailable("setLogLevel");
	}

	public void setString(int key, String value) throws ComJniException
	{
		throw notAvailable("setString");
	}

	public void setStringEx(int key, String value, Variant... optional) throws ComJniException
	{
		throw notAvailable("setStringEx");
	}

	public void unassign() throws ComJniException
	{
		throw notAvailable("unassign");
	}

	public void add_IADXTTSEventsListener(_IADXTTSEventsAdapter listener) throws ComJniException
	{
		throw notAvailable("add_IADXTTSEventsListener");
	}

	public void enableAsync() throws ComJniException
	{
		throw notAvailable("enableAsync");
	}

	public void enableAsyncCompleteEvent() throws ComJniException
	{
		throw notAvailable("enableAsyncCompleteEvent");
	}

	public void setPersonality(String personality) throws ComJniException
	{
		throw notAvailable("setPersonality");
	}

	public void speakString(String text) throws ComJniException
	{
		throw notAvailable("speakString");
	}
}
