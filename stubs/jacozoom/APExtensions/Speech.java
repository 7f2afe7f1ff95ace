// Stand-in for the Speech text-to-file bridge of the toolkit extensions (JacoZoom wrapper of the APExtensions type library).
// No registry serves it and it drives a Windows COM server and hardware that are absent here:
// creating the control fails with ComJniException, as it does when the COM bridge's native
// library or the COM server is missing. Only the members the project calls are declared.
package jacozoom.APExtensions;

import com.inzoom.comjni.ComJniException;
import com.inzoom.comjni.ComLib;
import com.inzoom.util.Guid;

public class Speech
{
	/** the class and interface ids of the control are not known here; the creation fails regardless */
	private static final Guid CLSID = new Guid(0, (short) 0, (short) 0, new char[0]);
	private static final Guid IID = new Guid(0, (short) 0, (short) 0, new char[0]);

	/** the COM interface pointer of the control */
	private final int comPtr;

	public Speech() throws ComJniException
	{
		this.comPtr = ComLib.coCreateInstance(CLSID, IID);
	}

	/** every method is a call into the COM control; none can be made without the native bridge */
	private ComJniException notAvailable(String method)
	{
		return new ComJniException("Speech." + method + ": COM control not available (pointer " + comPtr + ")");
	}

	public short getVoiceCount() throws ComJniException
	{
		throw notAvailable("getVoiceCount");
	}

	public String getVoiceDescription(short index) throws ComJniException
	{
		throw notAvailable("getVoiceDescription");
	}

	public String speak(short voiceIndex, String text) throws ComJniException
	{
		throw notAvailable("speak");
	}
}
