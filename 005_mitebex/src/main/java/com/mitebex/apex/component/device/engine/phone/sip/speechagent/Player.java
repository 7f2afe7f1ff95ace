/*
 * Plays audio into a SIP call by handing each request to the player registered for its PlayType.
 * The constructor fills a map keyed by the type's name, and play() looks the player up there after
 * two guards: pending DTMF digits or an empty recording name make it return early. The playDate
 * and playTime methods skip that map lookup and cast the DATE entry straight to DatePlayer.
 * Failures reach callers as PhoneApiException, except in the playDate and playTime overloads that
 * declare TelviroMediaException.
 */
package com.mitebex.apex.component.device.engine.phone.sip.speechagent;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.apex.component.device.engine.phone.PlayType;
import com.mitebex.apex.component.device.engine.phone.exceptions.TelviroMediaException;
import com.mitebex.apex.component.device.engine.phone.exceptions.PhoneApiException;
import com.mitebex.apex.component.device.engine.phone.sip.LogMessages;
import com.mitebex.apex.component.device.engine.phone.sip.service.SipCall;
import com.mitebex.foundation.log.SuppressExceptionLogging;
import com.mitebex.foundation.utility.StringUtility;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

public class Player extends TelviRoObject {
    // Encoded parts of the playDate failure message, decoded when the class loads
    private static final String[] MESSAGES = {
            decode(unmask("")),
            decode(unmask("")),
            decode(unmask(""))
    };

    private SipCall call;
    /**
     * Keyed by PlayType.name(); one PhrasePlayer instance sits under three keys, and the whole map
     * is handed to each player call so the chosen player can reach the others.
     */
    private final Map<String, AbstractPlayer> players = new HashMap<String, AbstractPlayer>();
    private final String phoneInstallDir;
    private final String language;

    /**
     * Registers a player for each play type.
     */
    public Player(String phoneInstallDir, String dateDisplayMode, final String language, final SipCall call) {
        this.call = call;
        this.phoneInstallDir = phoneInstallDir;
        this.language = language;
        // A single PhrasePlayer is shared by MESSAGE, NAME and PHRASE, so any state it keeps is
        // shared by all three types.
        PhrasePlayer phrasePlayer = new PhrasePlayer(this.getPhoneInstallDir(), getCall());
        this.getPlayers().put(PlayType.MESSAGE.name(), phrasePlayer);
        this.getPlayers().put(PlayType.NAME.name(), phrasePlayer);
        this.getPlayers().put(PlayType.PHRASE.name(), phrasePlayer);
        this.getPlayers().put(PlayType.CHARACTERS.name(), new CharactersPlayer(getCall()));
        this.getPlayers().put(PlayType.NUMBER.name(), new NumberPlayer(getCall()));
        this.getPlayers().put(PlayType.MONEY.name(), new MoneyPlayer(getCall()));
        this.getPlayers().put(PlayType.ORDINAL.name(), new OrdinalPlayer(getCall()));

        // The playDate and playTime methods cast this entry to DatePlayer, so the DATE key must
        // always hold a DatePlayer.
        this.getPlayers().put(PlayType.DATE.name(), new DatePlayer(phoneInstallDir, dateDisplayMode, getCall()));
        this.getPlayers().put(PlayType.DTMF.name(), new DigitPlayer(getCall()));
        this.getPlayers().put(PlayType.TTS.name(), new TtsPlayer(getCall()));
    }

    /**
     * Plays a recording with the player registered for its type.
     *
     * @return - the result of the type's player, or true if the request was ignored
     */
    @SuppressExceptionLogging
    public boolean play(final PlayType recordingType, final String recordingName, final String noStartDTMFOption, final String startDTMFOption,
                        final String interruptOption, final boolean purgeExistingDtmf) {

        try {
            /************** 1. Ignore the request if DTMF input is pending *********************/
            if (!(StringUtility.isEmptyString(getCall().getDtmf()))) {
                // Any buffered digit on the call suppresses playback; the warning logs the pending
                // digits.
                this.logWarn(LogMessages.PLAY_REQUEST_IGNORE_1, getCall().getDtmf());
                // Returns true, the same as a successful play, so callers cannot tell an ignored
                // request from a played one by the result.
                return true;
            }

            /************** 2. Validate the recording name is not empty *******************/
            if ((recordingName.length() == 0) && (!recordingType.equals(PlayType.DATE))) {
                // Only DATE may have an empty name; recordingName must be non-null or length()
                // throws before this check completes.
                this.logWarn(LogMessages.PLAY_REQUEST_IGNORE_2);
                return true;
            }

            /************** 3. Invoke the playing for each type instance of players *************/
            AbstractPlayer player = players.get(recordingType.name());
            // Types with no registered player end here with a logged PhoneApiException instead of
            // a null dereference.
            if (player == null) {
                throw new PhoneApiException(this.logString(LogMessages.UNSUPPORT_PLAY_TYPE, recordingType));
            }

            try {
                // The player gets the full map plus every option unchanged, and its boolean is
                // returned as is.
                return player.play(players, recordingType, recordingName, noStartDTMFOption, startDTMFOption, interruptOption, purgeExistingDtmf);
            } catch (Exception e) {
                // Any exception from the player's play is wrapped here, so it leaves this method
                // as a PhoneApiException.
                throw new PhoneApiException(e);
            }
        } catch (final TelviroMediaException ex) {
            // Converts a TelviroMediaException into a PhoneApiException whose logged text names
            // the type, the recording and the cause's message.
            throw new PhoneApiException(this.logString(LogMessages.FAILED_PLAY, recordingType, recordingName, ex.getMessage()));
        }
    }

    /**
     * Plays a date from phrase recordings using the languageCode.
     */
    @SuppressExceptionLogging
    public void playDate(final Date date, final TimeZone timeZone, final String options, final String noStartDTMFOption, final String startDTMFOption,
                         final boolean interruptOption) {

        try {
            /************** 1. Ignore the request if DTMF input is pending *********************/
            if (!(StringUtility.isEmptyString(getCall().getDtmf()))) {
                // Same pending-DTMF guard as play(), but this method returns nothing, so an
                // ignored request is visible only in the log.
                this.logWarn(LogMessages.PLAY_REQUEST_IGNORE_1, getCall().getDtmf());
                return;
            }
            // A missing or non-DatePlayer entry throws here and is caught below along with
            // everything else.
            DatePlayer datePlayer = (DatePlayer) this.getPlayers().get(PlayType.DATE.toString());
            datePlayer.playDateWithRecordings(this.getPlayers(), date, timeZone, options, noStartDTMFOption, startDTMFOption, interruptOption);
        } catch (Exception e) {
            // The message interleaves the three decoded parts with values: MESSAGES[1], the date,
            // MESSAGES[0], the options, MESSAGES[2], then the cause's toString().
            throw new PhoneApiException(MESSAGES[1] + date + MESSAGES[0] + options + MESSAGES[2] + e.toString());
        }

    }

    /**
     * Plays a date from phrase recordings using the languageCode.
     */
    public void playDate(final Date date, final TimeZone timeZone, final String noStartDTMFOption, final boolean interruptOption) throws TelviroMediaException {

        /************** 1. Ignore the request if DTMF input is pending *********************/
        if (!(StringUtility.isEmptyString(getCall().getDtmf()))) {
            this.logWarn(LogMessages.PLAY_REQUEST_IGNORE_1, getCall().getDtmf());
            return;
        }
        DatePlayer datePlayer = (DatePlayer) this.getPlayers().get(PlayType.DATE.toString());
        // Unlike the overload above, this one passes the caller's noStartDTMFOption, then null,
        // then the Player's own language as the arguments after timeZone, and lets
        // TelviroMediaException propagate instead of wrapping it.
        datePlayer.playDateWithRecordings(this.getPlayers(), date, timeZone, noStartDTMFOption, null, this.getLanguage(), interruptOption);

    }


    /**
     * Plays a time using phrase recordings using the languageCode.
     */
    public void playTime(final Date calendar, final TimeZone timeZone, final String noStartDTMFOption, final boolean interruptOption) throws TelviroMediaException {
        /************** 1. Ignore the request if DTMF input is pending *********************/
        if (!(StringUtility.isEmptyString(getCall().getDtmf()))) {
            this.logWarn(LogMessages.PLAY_REQUEST_IGNORE_1, getCall().getDtmf());
            return;
        }
        DatePlayer datePlayer = (DatePlayer) this.getPlayers().get(PlayType.DATE.toString());
        // playTime, unlike playDate, receives no player map, only the time, zone, DTMF option,
        // language and interrupt flag.
        datePlayer.playTime(calendar, timeZone, noStartDTMFOption, this.getLanguage(), interruptOption);
    }

    private SipCall getCall() {
        return call;
    }

    private Map<String, AbstractPlayer> getPlayers() {
        return players;
    }

    private String getPhoneInstallDir() {
        return phoneInstallDir;
    }

    private String getLanguage() {
        return language;
    }

    // First decoding step: a single character is masked with its own key
    private static char[] unmask(String text) {
        // A copy of the input is returned; text longer or shorter than one character passes
        // through unchanged.
        char[] chars = text.toCharArray();
        if (chars.length == 1) {
            // XOR with 0x1d, applied only to a lone character before decode() applies its own key.
            chars[0] ^= 0x1d;
        }
        return chars;
    }

    // Second decoding step: every character is masked with a rotating key
    private static String decode(char[] chars) {
        for (int i = 0; i < chars.length; i++) {
            int key;
            // The key cycles every five characters, e.g. index 7 gives 7 % 5 = 2 and uses key 31,
            // while index 9 gives 4 and falls to the default 29.
            switch (i % 5) {
                case 0:
                    key = 15;
                    break;
                case 1:
                    key = 77;
                    break;
                case 2:
                    key = 31;
                    break;
                case 3:
                    key = 52;
                    break;
                default:
                    key = 29;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        // Interned, so equal decoded texts share one String instance.
        return new String(chars).intern();
    }
}
