// Stand-in for the ADXVoice control of the voice-board toolkit (JacoZoom wrapper of the ADXVoiceLib type library): telephone line (trunk) and media (play/record/digits) control of a telephony board.
// No registry serves it and it drives a Windows COM server and hardware that are absent here:
// creating the control fails with ComJniException, as it does when the COM bridge's native
// library or the COM server is missing. Only the members the project calls are declared.
package jacozoom.ADXVoiceLib;

import com.inzoom.comjni.ComJniException;
import com.inzoom.comjni.ComLib;
import com.inzoom.comjni.Variant;
import com.inzoom.util.Guid;

public class ADXVoice
{
	/** the class and interface ids of the control are not known here; the creation fails regardless */
	private static final Guid CLSID = new Guid(0, (short) 0, (short) 0, new char[0]);
	private static final Guid IID = new Guid(0, (short) 0, (short) 0, new char[0]);

	/** the COM interface pointer of the control */
	private final int comPtr;

	public ADXVoice() throws ComJniException
	{
		// The pointer is kept only if coCreateInstance returns; when it throws, the constructor
		// fails with it, so the methods below are reached only after a creation that returned.
		this.comPtr = ComLib.coCreateInstance(CLSID, IID);
	}

	/** every method is a call into the COM control; none can be made without the native bridge */
	private ComJniException notAvailable(String method)
	{
		// Returns the exception instead of throwing it, so each method can write throw
		// notAvailable(...) and the methods with a return type compile without a return statement.
		return new ComJniException("ADXVoice." + method + ": COM control not available (pointer " + comPtr + ")");
	}

	public void abortMedia() throws ComJniException
	{
		throw notAvailable("abortMedia");
	}

	public void abortTrunk() throws ComJniException
	{
		throw notAvailable("abortTrunk");
	}

	/**
	 * The listener is not stored, so none of the adapter's handlers is ever called through this
	 * stub.
	 */
	public void add_IADXVoiceEventsListener(_IADXVoiceEventsAdapter listener) throws ComJniException
	{
		throw notAvailable("add_IADXVoiceEventsListener");
	}

	public void answerCall() throws ComJniException
	{
		throw notAvailable("answerCall");
	}

	public void clearDigits() throws ComJniException
	{
		throw notAvailable("clearDigits");
	}

	public void disableAsync() throws ComJniException
	{
		throw notAvailable("disableAsync");
	}

	public void disconnectCall() throws ComJniException
	{
		throw notAvailable("disconnectCall");
	}

	public void enableAsync() throws ComJniException
	{
		throw notAvailable("enableAsync");
	}

	public void enableAsyncCompleteEvent() throws ComJniException
	{
		throw notAvailable("enableAsyncCompleteEvent");
	}

	public String getDigits(int count) throws ComJniException
	{
		throw notAvailable("getDigits");
	}

	/**
	 * Like the overload above, the count and the optional arguments are ignored and no digits are
	 * read.
	 */
	public String getDigits(int count, Variant... optional) throws ComJniException
	{
		throw notAvailable("getDigits");
	}

	public boolean getGlareDetected() throws ComJniException
	{
		throw notAvailable("getGlareDetected");
	}

	public String getLanguage() throws ComJniException
	{
		throw notAvailable("getLanguage");
	}

	public int getMediaChannel() throws ComJniException
	{
		throw notAvailable("getMediaChannel");
	}

	public int getMediaInt(int key) throws ComJniException
	{
		throw notAvailable("getMediaInt");
	}

	public int getMediaState() throws ComJniException
	{
		throw notAvailable("getMediaState");
	}

	public int getMediaTechType() throws ComJniException
	{
		throw notAvailable("getMediaTechType");
	}

	public int getNrDigits() throws ComJniException
	{
		throw notAvailable("getNrDigits");
	}

	public int getTrunkChannel() throws ComJniException
	{
		throw notAvailable("getTrunkChannel");
	}

	public int getTrunkCount() throws ComJniException
	{
		throw notAvailable("getTrunkCount");
	}

	public int getTrunkInt(int key) throws ComJniException
	{
		throw notAvailable("getTrunkInt");
	}

	public int getTrunkState() throws ComJniException
	{
		throw notAvailable("getTrunkState");
	}

	public String getTrunkStr(int key) throws ComJniException
	{
		throw notAvailable("getTrunkStr");
	}

	public int getTrunkTechType() throws ComJniException
	{
		throw notAvailable("getTrunkTechType");
	}

	public int hwKeyGetCell(int cell, Variant value) throws ComJniException
	{
		throw notAvailable("hwKeyGetCell");
	}

	/**
	 * The number and optional arguments are discarded; no call is placed.
	 */
	public void makeCall(String number, Variant... optional) throws ComJniException
	{
		throw notAvailable("makeCall");
	}

	public void mediaReset() throws ComJniException
	{
		throw notAvailable("mediaReset");
	}

	public void mediaUnassign() throws ComJniException
	{
		throw notAvailable("mediaUnassign");
	}

	public void playDate(int month, int day, int year) throws ComJniException
	{
		throw notAvailable("playDate");
	}

	public void playDigits(String digits) throws ComJniException
	{
		throw notAvailable("playDigits");
	}

	public void playFile(String fileName, Variant... optional) throws ComJniException
	{
		throw notAvailable("playFile");
	}

	public void playInteger(int number) throws ComJniException
	{
		throw notAvailable("playInteger");
	}

	public void playMoney(int dollars, int cents) throws ComJniException
	{
		throw notAvailable("playMoney");
	}

	public void playOrdinal(int ordinal) throws ComJniException
	{
		throw notAvailable("playOrdinal");
	}

	public void playString(String text) throws ComJniException
	{
		throw notAvailable("playString");
	}

	public void playTime(int hour, int minute, int second) throws ComJniException
	{
		throw notAvailable("playTime");
	}

	public void recordFile(String fileName, Variant... optional) throws ComJniException
	{
		throw notAvailable("recordFile");
	}

	public void rejectCall() throws ComJniException
	{
		throw notAvailable("rejectCall");
	}

	public void setEnableDigitDetected(boolean enable) throws ComJniException
	{
		throw notAvailable("setEnableDigitDetected");
	}

	public void setEnableIncomingCalls(boolean enable) throws ComJniException
	{
		throw notAvailable("setEnableIncomingCalls");
	}

	public void setErrorPopup(boolean enable) throws ComJniException
	{
		throw notAvailable("setErrorPopup");
	}

	public void setHangupIsRuntimeError(boolean enable) throws ComJniException
	{
		throw notAvailable("setHangupIsRuntimeError");
	}

	public void setLanguage(String language) throws ComJniException
	{
		throw notAvailable("setLanguage");
	}

	public void setLogLevel(int level) throws ComJniException
	{
		throw notAvailable("setLogLevel");
	}

	public void setMediaBinaryString(int key, String value) throws ComJniException
	{
		throw notAvailable("setMediaBinaryString");
	}

	public void setMediaBool(int key, boolean value) throws ComJniException
	{
		throw notAvailable("setMediaBool");
	}

	public void setMediaBoolEx(int key, boolean value, Variant... optional) throws ComJniException
	{
		throw notAvailable("setMediaBoolEx");
	}

	public void setMediaInt(int key, int value) throws ComJniException
	{
		throw notAvailable("setMediaInt");
	}

	public void setMediaIntEx(int key, int value, Variant... optional) throws ComJniException
	{
		throw notAvailable("setMediaIntEx");
	}

	public void setMediaInts(int key, int value, Variant... optional) throws ComJniException
	{
		throw notAvailable("setMediaInts");
	}

	public void setMediaString(int key, String value) throws ComJniException
	{
		throw notAvailable("setMediaString");
	}

	public void setMediaStringEx(int key, String value, Variant... optional) throws ComJniException
	{
		throw notAvailable("setMediaStringEx");
	}

	public void setTrunkBinaryString(int key, String value) throws ComJniException
	{
		throw notAvailable("setTrunkBinaryString");
	}

	public void setTrunkBool(int key, boolean value) throws ComJniException
	{
		throw notAvailable("setTrunkBool");
	}

	public void setTrunkBoolEx(int key, boolean value, Variant... optional) throws ComJniException
	{
		throw notAvailable("setTrunkBoolEx");
	}

	public void setTrunkInt(int key, int value) throws ComJniException
	{
		throw notAvailable("setTrunkInt");
	}

	public void setTrunkIntEx(int key, int value, Variant... optional) throws ComJniException
	{
		throw notAvailable("setTrunkIntEx");
	}

	public void setTrunkString(int key, String value) throws ComJniException
	{
		throw notAvailable("setTrunkString");
	}

	public void setTrunkStringEx(int key, String value, Variant... optional) throws ComJniException
	{
		throw notAvailable("setTrunkStringEx");
	}

	public void trunkAssign(int line) throws ComJniException
	{
		throw notAvailable("trunkAssign");
	}

	public void trunkReset() throws ComJniException
	{
		throw notAvailable("trunkReset");
	}

	public void trunkTransfer(String number) throws ComJniException
	{
		throw notAvailable("trunkTransfer");
	}

	public void trunkUnassign() throws ComJniException
	{
		throw notAvailable("trunkUnassign");
	}
}
