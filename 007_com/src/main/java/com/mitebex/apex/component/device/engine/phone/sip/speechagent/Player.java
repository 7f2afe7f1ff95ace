/*
 * Plays prompts on a SIP call by routing each request to a type-specific player. The constructor
 * builds one map from PlayType name to player, and every play method looks players up in it. Each
 * public method first checks whether the caller has already entered DTMF; if so, it logs a warning
 * and returns without playing anything. play and the first playDate overload rethrow failures as
 * PhoneApiException, while the other playDate overload and playTime let TelviroMediaException
 * propagate.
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

    private SipCall call;
    private String phoneInstallDir;
    private String language;

    /**
     * Keyed by PlayType.name(). MESSAGE, NAME and PHRASE share one PhrasePlayer instance, and the
     * map is filled only by the constructor.
     */
    private Map<String, AbstractPlayer> players = new HashMap<String, AbstractPlayer>();

    // scrambled string literals
    private static final String[] STRINGS;

    static {
        STRINGS = new String[] {
                unscramble(toKeyedChars("")),
                unscramble(toKeyedChars("")),
                unscramble(toKeyedChars(""))
        };
    }

    /**
     * safeBankHolidayFile is used only by the DatePlayer. The stored language is used by the
     * playDate and playTime overloads that take no language argument.
     */
    public Player(String phoneInstallDir, String safeBankHolidayFile, String language, SipCall call) {
        this.call = call;
        this.phoneInstallDir = phoneInstallDir;
        this.language = language;

        // one phrase player serves messages, names and phrases
        PhrasePlayer php = new PhrasePlayer(this.getPhoneInstallDir(), this.getCall());
        this.players.put(PlayType.MESSAGE.name(), php);
        this.players.put(PlayType.NAME.name(), php);
        this.players.put(PlayType.PHRASE.name(), php);
        this.players.put(PlayType.CHARACTERS.name(), new CharactersPlayer(this.getCall()));
        this.players.put(PlayType.NUMBER.name(), new NumberPlayer(this.getCall()));
        this.players.put(PlayType.MONEY.name(), new MoneyPlayer(this.getCall()));
        this.players.put(PlayType.ORDINAL.name(), new OrdinalPlayer(this.getCall()));
        this.players.put(PlayType.DATE.name(), new DatePlayer(phoneInstallDir, safeBankHolidayFile, this.getCall()));
        this.players.put(PlayType.DTMF.name(), new DigitPlayer(this.getCall()));
        this.players.put(PlayType.TTS.name(), new TtsPlayer(this.getCall()));
    }

    /**
     * public interface into the speech agent player
     *
     * @param type - what to play
     * @param data - data consisting of bits and pieces of stuff to play
     */
    @SuppressExceptionLogging
    public void play(PlayType type, String data, String contextSet, String language, String voice, boolean isTTSBarge) {

        // This outer handler turns a TelviroMediaException raised by the checks or the lookup into
        // a PhoneApiException carrying the type, the data and the original message.
        try {
            if (!StringUtility.isEmptyString(this.getCall().getDtmf())) {   // don't go playing new stuff if they already pressed something
                logWarn(LogMessages.PLAY_REQUEST_IGNORE_1, this.getCall().getDtmf());
                return;
            }

            // DATE is exempt, so an empty data string still reaches the date player. For example,
            // NUMBER with "" logs a warning and returns without playing.
            if (data.length() == 0 && !type.equals(PlayType.DATE)) {
                logWarn(LogMessages.PLAY_REQUEST_IGNORE_2);
                return;
            }

            // A type that was not registered in the constructor yields null, which leads to the
            // unsupported-type exception below.
            AbstractPlayer player = this.getPlayers().get(type.name());
            if (player != null) {
                try {
                    // The whole player map goes along with the request, so the chosen player has
                    // access to every registered player.
                    player.play(this.getPlayers(), type, data, contextSet, language, voice, isTTSBarge);
                } catch (Exception e) {
                    // Any exception from the player is wrapped here with the original as cause.
                    throw new PhoneApiException(e);
                }
            } else {
                throw new PhoneApiException(logString(LogMessages.UNSUPPORT_PLAY_TYPE, type));
            }
        } catch (TelviroMediaException e) {
            throw new PhoneApiException(logString(LogMessages.FAILED_PLAY, type, data, e.getMessage()));
        }
    }

    @SuppressExceptionLogging
    public void playDate(Date alarmDate, TimeZone timezone, String data, String contextSet, String voice, boolean isTTSBarge) {

        try {
            if (!StringUtility.isEmptyString(this.getCall().getDtmf())) {   // don't go playing new stuff if they already pressed something
                logWarn(LogMessages.PLAY_REQUEST_IGNORE_1, this.getCall().getDtmf());
                return;
            }

            // The cast relies on the DATE entry being the DatePlayer created in the constructor.
            DatePlayer datePlayer = (DatePlayer) this.getPlayers().get(PlayType.DATE.toString());
            // The caller's data, contextSet and voice fill the date player's argument slots
            // directly.
            datePlayer.playDateWithRecordings(this.getPlayers(), alarmDate, timezone, data, contextSet, voice, isTTSBarge);
        } catch (Exception e) {
            // Every exception from the checks or the date player ends up here. The message joins
            // STRINGS pieces with the date, the data and the original exception text.
            throw new PhoneApiException(STRINGS[1] + alarmDate + STRINGS[2] + data + STRINGS[0] + e.toString());
        }
    }

    /**
     * public interface into the speech agent player
     */
    public void playDate(Date alarmDate, TimeZone timezone, String dateFormat, boolean isTTSBarge) throws TelviroMediaException {

        if (!StringUtility.isEmptyString(this.getCall().getDtmf())) {   // don't go playing new stuff if they already pressed something
            logWarn(LogMessages.PLAY_REQUEST_IGNORE_1, this.getCall().getDtmf());
            return;
        }

        // Unlike the overload above, failures propagate unwrapped. dateFormat fills the data slot,
        // contextSet is null and the stored language takes the slot the other overload gives to
        // voice.
        DatePlayer datePlayer = (DatePlayer) this.getPlayers().get(PlayType.DATE.toString());
        datePlayer.playDateWithRecordings(this.getPlayers(), alarmDate, timezone, dateFormat, null, this.getLanguage(), isTTSBarge);
    }

    /**
     * Same DTMF guard as the other methods; formatting and language are delegated to
     * DatePlayer.playTime using the stored language.
     */
    public void playTime(Date alarmDate, TimeZone timezone, String timeFormat, boolean isTTSBarge) throws TelviroMediaException {
        if (!StringUtility.isEmptyString(this.getCall().getDtmf())) {   // don't go playing new stuff if they already pressed something
            logWarn(LogMessages.PLAY_REQUEST_IGNORE_1, this.getCall().getDtmf());
            return;
        }
                
        DatePlayer datePlayer = (DatePlayer) this.getPlayers().get(PlayType.DATE.toString());
        datePlayer.playTime(alarmDate, timezone, timeFormat, this.getLanguage(), isTTSBarge);
    }

    // getters
    private SipCall getCall() {
        return call;
    }

    private String getPhoneInstallDir() {
        return phoneInstallDir;
    }

    private Map<String, AbstractPlayer> getPlayers() {
        return players;
    }

    private String getLanguage() {
        return this.language;
    }

    // single-character literals carry an extra key
    private static char[] toKeyedChars(String s) {
        // Only a one-character array gets an extra XOR with 0x6d before unscramble runs; longer
        // arrays pass through unchanged.
        char[] chars = s.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x6d;
        }
        return chars;
    }

    /**
     * XORs each char with a key chosen by index mod 5: indexes 0 and 1 use 48, index 2 uses 125,
     * and indexes 3 and 4 use 109. Index 5 restarts at 48. XOR is its own inverse, so the same
     * pass both encodes and restores. For a single char, the combined effect is XOR with 0x6d and
     * then 48.
     */
    private static String unscramble(char[] chars) {
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 48;
                    break;
                case 1:
                    key = 48;
                    break;
                case 2:
                    key = 125;
                    break;
                case 3:
                    key = 109;
                    break;
                default:
                    key = 109;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        // The result is interned, so equal results share one String instance.
        return new String(chars).intern();
    }
}
