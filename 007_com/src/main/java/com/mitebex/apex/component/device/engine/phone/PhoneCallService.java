/*
 * Declares the operations on one telephone line that the phone transport and phone script objects
 * call: call setup and teardown, prompt and date playback, DTMF, alpha and speech input,
 * recording, transfer, hold, and line settings. AbstractPhoneTransport calls getLineNumber for its
 * status message and calls hangup and then releaseResource after every script run. The rest of the
 * contract is left to implementations, and no behaviour beyond these signatures is defined here.
 */
package com.mitebex.apex.component.device.engine.phone;

import com.mitebex.apex.model.config.PhoneClass;

import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public interface PhoneCallService
{
   /**
    * Its value is put into the ContactSessionStatusMessage that AbstractPhoneTransport posts.
    */
   public int getLineNumber();

   public String getPhoneLineClass();

   public List<PhoneClass> getEnginePhoneClasses();

   public abstract void initialize(int aportNumber);

   public abstract void updateConfiguration();

   public void answer();

   /**
    * The outcome comes back as a CallConnectResult; getCallConnectResultDescription gives the
    * matching text.
    */
   public CallConnectResult call(String aphNumber, String acallID);
   
   public CallConnectResult callExtension(String ext);

   public void pickup();

   public void flash();

   /**
    * AbstractPhoneTransport calls this after every script, even one that threw, and catches and
    * logs any exception.
    */
   public void hangup();

   public void clearDTMF();

   public String peekDTMF();

   public String getDTMF(int maxlen, int tolerance, String accepted);

	public String getAlpha(int maxlen, int tolerance, String accepted);

   public void play(PlayType apath, String afile, String avoice);

   /**
    * Overloads differ only in extra voice, language, TTS and interruptible arguments.
    */
   public void play(PlayType type, String text, String voice ,boolean forceJustText);   
   
   public void play(PlayType apath, String afile, String avoice, String language, boolean interruptible);

   public void play(PlayType apath, String str, String avoice, String alanguage, String atts);

   public void play(PlayType apath, String str, String avoice, String alanguage, String atts, boolean interruptible);
	
   public void loopPlay(PlayType apath, String str, String avoice);
   
   public void asynchSpecialPlay(PlayType type, String str, String acountry);
	
   public void playDate(Date adate, TimeZone tz, String avoice, boolean arepeat);

   public void playDate(Date adate, TimeZone tz, String avoice, String alanguage, String atts, boolean arepeat);
   
   public boolean stopPlay();
	
   public String getASR(String str, String grammar);

   public String getASR(String str, String grammar, String alanguage, String atts);

   public void record(PlayType filepath, String filename, String language, int maxduration, boolean useblank);

   public void record(PlayType filepath, String filename, String language, int maxduration, boolean useblank, String strClip);

   public void setLanguage(String alanguage);

   public void setTtsPersonality(String attspersonality);

   public String getCallConnectResultDescription();

   public void pause();

   public void resume();

   public boolean isPaused();

   public void setParameter(String aparam, Object avalue);

   public Object getParameter(String aparam);

   public boolean isTtsSupported();

   public boolean isAsrSupported();
	
   public boolean isOffhook();

   public boolean isRecording(PlayType apath, String afile);

   public boolean isRecording(PlayType apath, String afile, String archivelocation);
   
   public boolean isRecording(PlayType apath, String afile, String archivelocation, String alanguage);
   
   public void deleteRecording(String afile,PlayType apath,String archivelocation,String language);

   public void callerHangUp();

   public String getCallBackNumber();

   public void setCallTimeout(int timeout);

   /**
    * AbstractPhoneTransport calls this after hangup, in its own try block, so it runs even if
    * hangup failed.
    */
   public void releaseResource();

   public TransferResult transfer(String destination);

   /**
    * Transfer accepts either a destination string or another PhoneCallService, and both return a
    * TransferResult.
    */
   public TransferResult transfer(PhoneCallService destination);

   public boolean hold();
   
   public boolean unhold();

   public boolean isConnected();
   

   /**
    * Returns a PhoneCallService rather than void, so callers can use the returned service
    * directly.
    */
   public PhoneCallService cloneSettings();

   public void setCheckVoice(boolean aisCallVoice);

   public boolean isSIP();

   public boolean isPSTN();

   public boolean waitForSilence(int aMillis,int timeout);

}
