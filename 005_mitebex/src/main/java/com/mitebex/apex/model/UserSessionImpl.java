/*
 * Holds one user session record as a mutable bean: id, session and user identifiers, login time,
 * client address, web login and user agent, all read and written through the UserSession getters
 * and setters. toString joins the field values with the eight static labels held in TEXT, which
 * unmask produces.
 */
package com.mitebex.apex.model;

import java.util.Date;

@SuppressWarnings("all")
public class UserSessionImpl implements UserSession {
	private long id;
	private String sessionId;
	private String userName;
	private Date loginTime;
	private String ipAddress;
	private String webLogin;
	private String userAgent;
	/**
	 * Boxed so setUserId can store null; the full constructor autoboxes its long argument, so that
	 * path never leaves it null.
	 */
	private Long userId;
	// Texts for toString(); stored masked and unmasked once at class load
	private static final String[] TEXT = {
			unmask(""), unmask(""), unmask(""), unmask(""),
			unmask(""), unmask(""), unmask(""), unmask("") };

	/**
	 * XORs each char with a key chosen by its position mod 5; for example, position 7 gives 7 % 5
	 * = 2, so key 106. Applying it twice returns the input, and an empty input yields an empty,
	 * interned string.
	 */
	private static String unmask(String masked) {
		char[] chars = masked.toCharArray();
		for (int pos = 0; pos < chars.length; pos++) {
			int mask;
			switch (pos % 5) {
			case 0:
				mask = 74;
				break;
			case 1:
				mask = 70;
				break;
			case 2:
				mask = 106;
				break;
			case 3:
				mask = 65;
				break;
			default:
				mask = 124;
				break;
			}
			chars[pos] = (char) (chars[pos] ^ mask);
		}
		return new String(chars).intern();
	}

	public UserSessionImpl() {
	}

	/**
	 * Leaves id at 0; it is set only through setId.
	 */
	public UserSessionImpl(String sessionId, String userName, Date loginTime, String ipAddress, String webLogin, String userAgent, long userId) {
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
	public void setId(long id) {
		this.id = id;
	}

	@Override
	public String getSessionId() {
		return sessionId;
	}

	@Override
	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

	@Override
	public String getUserName() {
		return userName;
	}

	@Override
	public void setUserName(String userName) {
		this.userName = userName;
	}

	@Override
	public Date getLoginTime() {
		return loginTime;
	}

	@Override
	public void setLoginTime(Date loginTime) {
		this.loginTime = loginTime;
	}

	@Override
	public String getIpAddress() {
		return ipAddress;
	}

	@Override
	public void setIpAddress(String ipAddress) {
		this.ipAddress = ipAddress;
	}

	@Override
	public String getWebLogin() {
		return webLogin;
	}

	@Override
	public void setWebLogin(String webLogin) {
		this.webLogin = webLogin;
	}

	@Override
	public String getUserAgent() {
		return userAgent;
	}

	@Override
	public void setUserAgent(String userAgent) {
		this.userAgent = userAgent;
	}

	@Override
	public Long getUserId() {
		return userId;
	}

	@Override
	public void setUserId(Long userId) {
		this.userId = userId;
	}

	@Override
	public String toString() {
		// Uses the labels out of array order; null fields print as "null", and loginTime prints
		// through Date.toString().
		return TEXT[5] + id + TEXT[6] + sessionId + '\'' +
			   TEXT[2] + userName + '\'' + TEXT[1] + loginTime + TEXT[7] + ipAddress + '\'' +
			   TEXT[3] + webLogin + '\'' + TEXT[4] + userAgent + '\'' + TEXT[0] + userId +
			   '}';
	}
}
