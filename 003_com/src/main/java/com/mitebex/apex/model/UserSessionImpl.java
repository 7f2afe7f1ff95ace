/*
 * Holds the record of one user session as a mutable bean: a numeric id, session id, user name,
 * login time, IP address, web login, user agent and user id, read and written through the
 * UserSession getters and setters. A static initializer fills the STRINGS table once, when the
 * class loads. toString then interleaves those entries with the field values in a fixed order.
 */
package com.mitebex.apex.model;

import java.util.Date;

public class UserSessionImpl implements UserSession {
    private long id;
    private String sessionId;
    private String userName;
    private Date loginTime;
    private String ipAddress;
    private String webLogin;
    private String userAgent;
    /**
     * Boxed, so getUserId returns null on an instance built with the no-argument constructor until
     * setUserId is called, while the primitive id defaults to 0.
     */
    private Long userId;

    private static final String[] STRINGS;

    static {
        final String[] encoded = {"", "", "", "", "", "", "", ""};
        final int[] key = {64, 1, 91, 18, 22};
        STRINGS = new String[encoded.length];
        // Each entry is decoded with the same five-element key and stored at the same index, so
        // STRINGS[i] always comes from encoded[i].
        for (int index = 0; index < encoded.length; index++) {
            STRINGS[index] = decode(encoded[index], key);
        }
    }

    // Reverses the XOR masking of the string constants.
    private static String decode(final String encoded, final int[] key) {
        final char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            // The key index wraps modulo its length: with five keys, the character at index 6 is
            // combined with key[1].
            chars[index] = (char) (chars[index] ^ key[index % key.length]);
        }
        // intern makes equal decoded strings share one canonical instance.
        return new String(chars).intern();
    }

    public UserSessionImpl() {
    }

    /**
     * Leaves id at 0. The primitive userId is autoboxed into the Long field, so it is non-null
     * after this constructor.
     */
    public UserSessionImpl(final String sessionId, final String userName, final Date loginTime, final String ipAddress, final String webLogin, final String userAgent, final long userId) {
        this.sessionId = sessionId;
        this.userName = userName;
        this.loginTime = loginTime;
        this.ipAddress = ipAddress;
        this.webLogin = webLogin;
        this.userAgent = userAgent;
        this.userId = userId;
    }

    @Override
    public long getId() {
        return id;
    }

    @Override
    public void setId(final long id) {
        this.id = id;
    }

    @Override
    public String getSessionId() {
        return this.sessionId;
    }

    @Override
    public void setSessionId(final String sessionId) {
        this.sessionId = sessionId;
    }

    @Override
    public String getUserName() {
        return this.userName;
    }

    @Override
    public void setUserName(final String userName) {
        this.userName = userName;
    }

    @Override
    public Date getLoginTime() {
        return this.loginTime;
    }

    @Override
    public void setLoginTime(final Date loginTime) {
        this.loginTime = loginTime;
    }

    @Override
    public String getIpAddress() {
        return this.ipAddress;
    }

    @Override
    public void setIpAddress(final String ipAddress) {
        this.ipAddress = ipAddress;
    }

    @Override
    public String getWebLogin() {
        return this.webLogin;
    }

    @Override
    public void setWebLogin(final String webLogin) {
        this.webLogin = webLogin;
    }

    @Override
    public String getUserAgent() {
        return this.userAgent;
    }

    @Override
    public void setUserAgent(final String userAgent) {
        this.userAgent = userAgent;
    }

    @Override
    public Long getUserId() {
        return this.userId;
    }

    @Override
    public void setUserId(final Long userId) {
        this.userId = userId;
    }

    @Override
    public String toString() {
        // The array index, not the order of appearance, picks the entry that precedes each field,
        // so reordering the encoded array changes the output. Null fields print as "null", and a
        // closing quote follows each String field.
        return STRINGS[7] + id +
                STRINGS[5] + sessionId + '\'' +
                STRINGS[3] + userName + '\'' +
                STRINGS[0] + loginTime +
                STRINGS[2] + ipAddress + '\'' +
                STRINGS[1] + webLogin + '\'' +
                STRINGS[6] + userAgent + '\'' +
                STRINGS[4] + userId +
                '}';
    }
}
