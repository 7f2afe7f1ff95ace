// Stand-in for the ADXASR speech-recognition control of the voice-board toolkit (JacoZoom wrapper of the ADXASRLib type library).
// No registry serves it and it drives a Windows COM server and hardware that are absent here:
// creating the control fails with ComJniException, as it does when the COM bridge's native
// library or the COM server is missing. Only the members the project calls are declared.
package jacozoom.ADXASRLib;

import com.inzoom.comjni.ComJniException;
import com.inzoom.comjni.ComLib;
import com.inzoom.comjni.Variant;
import com.inzoom.util.Guid;

public class ADXASR
{
	/** the class and interface ids of the control are not known here; the creation fails regardless */
	private static final Guid CLSID = new Guid(0, (short) 0, (short) 0, new char[0]);
	private static final Guid IID = new Guid(0, (short) 0, (short) 0, new char[0]);

	/** the COM interface pointer of the control */
	private final int comPtr;

	public ADXASR() throws ComJniException
	{
		this.comPtr = ComLib.coCreateInstance(CLSID, IID);
	}

	/** every method is a call into the COM control; none can be made without the native bridge */
	private ComJniException notAvailable(String method)
	{
		return new ComJniException("ADXASR." + method + ": COM control not available (pointer " + comPtr + ")");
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

	public void endSession() throws ComJniException
	{
		throw notAvailable("endSession");
	}

	public int getHypoCount() throws ComJniException
	{
		throw notAvailable("getHypoCount");
	}

	public int getHypoScore(int index) throws ComJniException
	{
		throw notAvailable("getHypoScore");
	}

	public String getHypoStr(int index) throws ComJniException
	{
		throw notAvailable("getHypoStr");
	}

	public void playAndRecogAlpha(String prompt, int minLength, int maxLength, Variant status) throws ComJniException
	{
		throw notAvailable("playAndRecogAlpha");
	}

	public void playAndRecogAlphaNum(String prompt, int minLength, int maxLength, Variant status) throws ComJniException
	{
		throw notAvailable("playAndRecogAlphaNum");
	}

	public void playAndRecogDate(String prompt, Variant status) throws ComJniException
	{
		throw notAvailable("playAndRecogDate");
	}

	public void playAndRecogDigit(String prompt, Variant status) throws ComJniException
	{
		throw notAvailable("playAndRecogDigit");
	}

	public void playAndRecogDigits(String prompt, int minLength, int maxLength, Variant status) throws ComJniException
	{
		throw notAvailable("playAndRecogDigits");
	}

	public void playAndRecogGrammar(String prompt, String grammarFile, Variant status) throws ComJniException
	{
		throw notAvailable("playAndRecogGrammar");
	}

	public void playAndRecogInt(String prompt, Variant status) throws ComJniException
	{
		throw notAvailable("playAndRecogInt");
	}

	public void playAndRecogMoney(String prompt, Variant status) throws ComJniException
	{
		throw notAvailable("playAndRecogMoney");
	}

	public void playAndRecogPhoneNumber(String prompt, Variant status) throws ComJniException
	{
		throw notAvailable("playAndRecogPhoneNumber");
	}

	public void playAndRecogTime(String prompt, Variant status) throws ComJniException
	{
		throw notAvailable("playAndRecogTime");
	}

	public void playAndRecogYesNo(String prompt, Variant status) throws ComJniException
	{
		throw notAvailable("playAndRecogYesNo");
	}

	public void startSession() throws ComJniException
	{
		throw notAvailable("startSession");
	}
}
