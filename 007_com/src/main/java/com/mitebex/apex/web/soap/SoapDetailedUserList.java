package com.mitebex.apex.web.soap;

/**
 * Array holder for detailed users. The no-argument constructor leaves the array null.
 */
public class SoapDetailedUserList {
	SoapDetailedUser[] user;
	
	public SoapDetailedUserList(){
		
	}
	
	public SoapDetailedUserList(SoapDetailedUser[] user){
		this.user = user;
	}

	/**
	 * @return the user
	 */
	public SoapDetailedUser[] getUser() {
		return user;
	}

	/**
	 * @param users the users to set
	 */
	public void setUser(SoapDetailedUser[] users) {
		this.user = users;
	}

	
}
