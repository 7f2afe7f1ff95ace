/*
 * Holds SMTP connection and mail settings for a pager provider: server address and port, SSL and
 * authentication flags, account, domain, password, sender and reply-to. Setters for bounded fields
 * validate through the inherited checkLength, checkRange and checkRegex helpers before assigning,
 * with an entry of STRINGS as the first argument, so the field changes only after the check
 * returns. checkProtocolData runs the parent checks first and then requires a non-empty server
 * address and a positive port. The constructor fixes the protocol category to SMTP.
 */
package com.mitebex.apex.model.engines.providers;

import com.mitebex.apex.component.MessageProtocol;
import com.mitebex.apex.exceptions.TelviRoInvalidDataException;
import com.mitebex.apex.model.LogMessages;
import com.mitebex.foundation.utility.StringUtility;

public class SmtpServiceProvider extends PagerServiceProvider {
    /**
     * Filled once by the static block; each setter selects its entry by a fixed index, so the
     * array order must stay in step with those indexes.
     */
    private static final String[] STRINGS;

    static {
        String[] masked = {"", "", "", "", "", ""};
        STRINGS = new String[masked.length];
        for (int i = 0; i < masked.length; i++) {
            // Entries are unmasked in order, so STRINGS[i] always comes from masked[i].
            STRINGS[i] = unmask(masked[i]);
        }
    }

    private static final int DEFAULT_PORT = 25;

    private String serverAddress;

    /**
     * Starts at 25 and changes only through setServerPort.
     */
    private int serverPort = DEFAULT_PORT;

    private boolean usingSSL = false;

    private String account;
    private String domainName;
    private String password;
    private boolean authenticate = false;
    private String sender;
    private String replyTo;

    public SmtpServiceProvider() {
        super();
        setProtocolCategory(MessageProtocol.SMTP);
    }

    // Reverses the XOR masking applied to the entries of STRINGS.
    private static String unmask(String masked) {
        char[] chars = masked.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            // The key cycles with period five over character positions, so positions 0, 5 and 10
            // share one key, positions 1, 6 and 11 the next, and so on.
            switch (i % 5) {
                case 0:
                    key = 107;
                    break;
                case 1:
                    key = 85;
                    break;
                case 2:
                    key = 17;
                    break;
                case 3:
                    key = 31;
                    break;
                default:
                    key = 5;
                    break;
            }
            // XOR with the same key sequence is its own inverse, so this undoes a mask built with
            // these keys.
            chars[i] = (char) (chars[i] ^ key);
        }
        // Interned so equal unmasked strings share one instance.
        return new String(chars).intern();
    }

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        int i = 4;
        // checkLength gets STRINGS[4], the value, null and 250 as its bounds before the account is
        // stored.
        checkLength(STRINGS[i], account, null, 250);
        this.account = account;
    }

    public String getDomainName() {
        return domainName;
    }

    public void setDomainName(String domainName) {
        this.domainName = domainName;
    }

    public String getServerAddress() {
        return serverAddress;
    }

    public void setServerAddress(String serverAddress) {
        int i = 0;
        int iMax = 400;
        // Same pattern as setAccount with STRINGS[0] and a limit of 400.
        checkLength(STRINGS[i], serverAddress, null, iMax);
        this.serverAddress = serverAddress;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        int index = 5;
        int maxValue = 30;
        // Password limit is 30, checked under STRINGS[5].
        checkLength(STRINGS[index], password, null, maxValue);
        this.password = password;
    }

    public int getServerPort() {
        return serverPort;
    }

    public void setServerPort(int serverPort) {
        int minValue = 1;
        int maxValue = 65535;
        Integer min = minValue;
        Integer max = maxValue;
        Integer value = serverPort;
        int index = 3;
        // checkRange takes Integer arguments, hence the boxing; 1 through 65535 is the full TCP
        // port range, so 0 or 70000 is checked against these bounds before the field is touched.
        checkRange(STRINGS[index], value, min, max);
        this.serverPort = serverPort;
    }

    public boolean isUsingSSL() {
        return usingSSL;
    }

    public void setUsingSSL(boolean usingSSL) {
        this.usingSSL = usingSSL;
    }

    public boolean isAuthenticate() {
        return authenticate;
    }

    public void setAuthenticate(boolean authenticate) {
        this.authenticate = authenticate;
    }

    @Override
    public void checkProtocolData() {
        // Parent validation runs first, so its errors are reported before the SMTP-specific ones.
        super.checkProtocolData();
        if (StringUtility.isEmptyString(getServerAddress())) {
            throw new TelviRoInvalidDataException(logString(LogMessages.SMTP_EMPTY_SER_ERROR));
        }
        // Checked after the address, so a provider missing both reports the empty server.
        if (getServerPort() <= 0) {
            throw new TelviRoInvalidDataException(logString(LogMessages.SMTP_INVALID_PORT_ERROR));
        }
    }

    public String getSender() {
        return sender;
    }

    public void setSender(String sender) {
        int i = 2;
        // Length is checked before the pattern; STRINGS[2] is the label for both calls and
        // STRINGS[1] is the pattern argument to checkRegex.
        checkLength(STRINGS[i], sender, null, 255);
        checkRegex(STRINGS[i], sender, STRINGS[1]);
        this.sender = sender;
    }

    public String getReplyTo() {
        return replyTo;
    }

    public void setReplyTo(String replyTo) {
        this.replyTo = replyTo;
    }
}
