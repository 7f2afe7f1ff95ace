/*
 * Holds one user's login session as a mutable bean behind the UserSession interface: who logged
 * in, when, from which address and client, plus a numeric id. Instances are built either with the
 * full constructor or with the no-argument constructor plus setters. toString builds a one-line
 * summary from the fields and the TEXT table, which the static initializer fills when the class
 * loads.
 */
package com.mitebex.apex.model;

import java.util.Date;

public class UserSessionImpl implements UserSession
{
	/**
	 * Label fragments for toString, filled once by the static initializer through decode in the
	 * index order toString reads.
	 */
	private static final String[] TEXT;
	private long id;
	private String sessionId;
	private String userName;
	private Date loginTime;
	private String ipAddress;
	private String webLogin;
	private String userAgent;
	/**
	 * Boxed so it can be null when set through setUserId or left unset after the no-argument
	 * constructor.
	 */
	private Long userId;

	
	public UserSessionImpl(){
		
	}
	
	/**
	 * Leaves id at 0; only setId assigns it.
	 */
	public UserSessionImpl(
			String sessionId, String userName, Date loginTime, String ipAddress,
			String webLogin, String userAgent, long userId)
			{
		
		this.sessionId  = sessionId;
		this.userName  = userName;
		this.loginTime  = loginTime;
		this.ipAddress  = ipAddress;
		this.webLogin  = webLogin;
		this.userAgent  = userAgent;
		// Boxes the primitive argument, so a session built here never has a null userId.
		this.userId  = Long.valueOf(userId);
	}
	
	public long getId() {
		return id;
	}
	public void setId(long id) {
		this.id = id;
	}	

	public String getSessionId() {
		return sessionId;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}
	
	public String getUserName() {
		return userName;
	}
	
	public void setUserName(String userName) {
		this.userName = userName;
	}
	
	public Date getLoginTime() {
		return loginTime;
	}
	
	public void setLoginTime(Date loginTime) {
		this.loginTime = loginTime;
	}
	
	public String getIpAddress() {
		return ipAddress;
	}
	public void setIpAddress(String ipAddress) {
		this.ipAddress = ipAddress;
	}
	public String getWebLogin() {
		return webLogin;
	}
	public void setWebLogin(String webLogin) {
		this.webLogin = webLogin;
	}
	public String getUserAgent() {
		return userAgent;
	}
	public void setUserAgent(String userAgent) {
		this.userAgent = userAgent;
	}
	public Long getUserId()
	{
		return this.userId;
	}
	
	public void setUserId(Long userId)
	{
		this.userId = userId;
	}	
	
	/**
	 * Each string field is followed by a single quote, while id, loginTime and userId are not; the
	 * text ends with a closing brace.
	 */
	public String toString() {
        return TEXT[3] + this.id + TEXT[5] + this.sessionId + '\'' +
                TEXT[6] + this.userName + '\'' +
                TEXT[7] + this.loginTime +
                TEXT[2] + this.ipAddress + '\'' +
                TEXT[0] + this.webLogin + '\'' +
                TEXT[1] + this.userAgent + '\'' +
                TEXT[4] + this.userId +
                '}';
    }
	
	// XOR-decodes an embedded string literal with a five-value rolling key
	private static String decode(String s) {
		char[] chars = s.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			// The key repeats every five characters, so index 7 uses the same key as index 2.
			switch (i % 5) {
			case 0: key = 22; break;
			case 1: key = 118; break;
			case 2: key = 86; break;
			case 3: key = 82; break;
			default: key = 26; break;
			}
			// XOR with the same key undoes itself, so applying decode twice returns the input.
			chars[i] = (char) (chars[i] ^ key);
		}
		// Interning makes equal decoded strings share one instance.
		return new String(chars).intern();
	}

    static {
    	TEXT = new String[]{
    			decode(""),
    			decode(""),
    			decode(""),
    			decode(""),
    			decode(""),
    			decode(""),
    			decode(""),
    			decode("")
    	};
    }
}
