package com.mitebex.apex.model.location;

import com.mitebex.apex.model.TelviRoAuditableModelObject;
import com.mitebex.apex.model.CredentialType;
import com.mitebex.apex.model.HistoricalCredential;
import com.mitebex.apex.model.HistoricalCredentialImpl;
import com.mitebex.apex.model.NativeCredential;
import com.mitebex.apex.model.Person;
import com.mitebex.apex.model.WebCredential;
import com.mitebex.foundation.utility.StringUtility;

import java.util.Calendar;
import java.util.Collection;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Represents the password strength policy within an organization.
 */
public class OrgPasswordPolicyImpl extends TelviRoAuditableModelObject implements OrgPasswordPolicy {
	/** Unique identifier. */
	private long id;
	
	private long minimumSize;
	private long historySize;
	private long expiryPeriod;
	private OrgPasswordComplexity passwordComplexity;
	private int minimumPasswordAge;
	private int lockoutThreshold;
	private int lockoutDuration;
	private int lockoutReset;
	private boolean displayLastLogin;
	private boolean emailPasswordReset;
	private static Pattern alphaPattern;
	
	/** Encoded texts, decoded once when the class is loaded. */
	private static final String[] STRINGS = {
		decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
		decode(""), decode(""), decode(""), decode(""), decode("")
	};
	
	private String USERNAME_SPLIT_REGEX = STRINGS[0];
	
	/**
	 * Decodes a stored text.
	 * 
	 * @param encoded The encoded text.
	 * @return The decoded text.
	 */
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
			case 0:
				key = 93;
				break;
			case 1:
				key = 14;
				break;
			case 2:
				key = 20;
				break;
			case 3:
				key = 120;
				break;
			default:
				key = 6;
				break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}
	
	/**
	 * Default constructor.
	 */
	public OrgPasswordPolicyImpl() {
		super();
		if (alphaPattern == null) {
			alphaPattern = Pattern.compile(STRINGS[1]);
		}
		minimumSize = 4L;
		historySize = 3L;
		expiryPeriod = 0;
		passwordComplexity = DEFAULT_PASSWORD_COMPLEXITY;
		minimumPasswordAge = 0;
		lockoutThreshold = 0;
		lockoutDuration = 30;
		lockoutReset = 30;
		displayLastLogin = true;
		emailPasswordReset = false;
	}
	
	/**
	 * Get the expiry period.
	 * @return The expiry period.
	 */
	@Override
	public long getExpiryPeriod() {
		return expiryPeriod;
	}
	/**
	 * Set the expiry period.
	 * @param expiryPeriod The expiry period to set.
	 */
	@Override
	public void setExpiryPeriod(long expiryPeriod) {
		this.expiryPeriod = expiryPeriod;
	}
	/**
	 * Get the password history size.
	 * @return The password history size.
	 */
	@Override
	public long getHistorySize() {
		return historySize;
	}
	/* (non-Javadoc)
	 * @see com.mitebex.apex.model.location.OrgPasswordPolicy#setHistorySize(long) */
	@Override
	public void setHistorySize(long historySize) {
		checkRange(STRINGS[10], historySize, new Long(0), null);
		this.historySize = historySize;
	}
	
	/* (non-Javadoc)
	 * @see com.mitebex.apex.model.location.OrgPasswordPolicy#getMinimumSize() */
	@Override
	public long getMinimumSize() {
		return minimumSize;
	}
	/* (non-Javadoc)
	 * @see com.mitebex.apex.model.location.OrgPasswordPolicy#setMinimumSize(long) */
	@Override
	public void setMinimumSize(long minimumSize) {
		checkRange(STRINGS[9], minimumSize, new Long(1), new Long(30));
		this.minimumSize = minimumSize;
	}
	
	/** {@inheritDoc} */
	@Override
	public int compareTo(Object obj) {
		return 0;
	}
	/**
	 * Get the unique identifier.
	 * @return the unique identifier.
	 */
	@Override
	public long getId() {
		return id;
	}
	/**
	 * Set the unique identifier.
	 * @param id unique identifier.
	 */
	@Override
	public void setId(long id) {
		this.id = id;
	}
	
	/**
	 * Validate the size of the new password.
	 * 
	 * @param plainPassword The new password as plain text.
	 * @return true if the new password meets the size requirements, false otherwise.
	 */
	@Override
	public boolean passesSizeTest(String plainPassword) {
		boolean passesSizeTest = false;
		if (plainPassword.length() >= getMinimumSize()) {
			passesSizeTest = true;
		}
		return passesSizeTest;
	}
	
	/**
	 * Validate the complexity of the new password.
	 * 
	 * @param owner The user whose password is being changed.
	 * @param plainPassword The new password as plain text.
	 * @return The appropriate error message, or null if the password passes the test.
	 */
	public String passesComplexityTest(Person owner, String plainPassword) {
		String message = null;
		if (getPasswordComplexity() == OrgPasswordComplexity.NON_ALPHA) {
			if (alphaPattern.matcher(plainPassword).matches()) {
				message = STRINGS[2];
			}
		} else if (getPasswordComplexity() == OrgPasswordComplexity.STRONG) {
			String lowerCasePassword = plainPassword.toLowerCase();
			String[] usernameParts = owner.getWebLogin().split(USERNAME_SPLIT_REGEX);
			// Reject passwords containing any three-character run of the login name
			for (String part : usernameParts) {
				for (int i = 0; i <= (part.length() - 3); i++) {
					if (lowerCasePassword.contains(part.substring(i, i + 3).toLowerCase())) {
						return STRINGS[4];
					}
				}
			}
			int count = 0;
			if (plainPassword.matches(STRINGS[3])) {
				count++;
			}
			if (plainPassword.matches(STRINGS[6])) {
				count++;
			}
			if (plainPassword.matches(STRINGS[7])) {
				count++;
			}
			if (plainPassword.matches(STRINGS[5])) {
				count++;
			}
			if (count < 3) {
				return STRINGS[8];
			}
		}
		return message;
	}
	/**
	 * Validate the minimum age of the new password.
	 * 
	 * @param owner The user whose password is being changed.
	 * @return true if the new password meets the minimum age requirements, false otherwise.
	 */
	public boolean passesMinAgeTest(Person owner) {
		if (getMinimumPasswordAge() == 0) {
			return true;
		}
		boolean passesMinAgeTest = false;
		WebCredential wc = owner.getWebCredential();
		Calendar expirationDate = Calendar.getInstance();
		expirationDate.setTime(wc.getLastChangeTime());
		expirationDate.add(Calendar.DAY_OF_YEAR, getMinimumPasswordAge());
		Calendar now = Calendar.getInstance();
		if (now.after(expirationDate)) {
			passesMinAgeTest = true;
		}
		return passesMinAgeTest;
	}
	/**
	 * Validate the new password against the password history.
	 * 
	 * @param owner The user whose password is being changed.
	 * @param newPassword The new password in plain text.
	 * @return true if the new password passes the password history test.
	 */
	@Override
	public boolean passesHistoryTest(Person owner, String newPassword) {
		boolean passesHistoryTest = true;
		if (owner.getWebCredentialType() == CredentialType.NATIVE) {
			if (getHistorySize() == 0) {
				return true;
			}
			String newCredential = StringUtility.encrypt(newPassword, owner.getWebCredential().getSaltBytes());
			Collection<HistoricalCredential> historicalCredentials = ((NativeCredential)owner.getWebCredential()).getHistoricalCredentials();
			
			if (historicalCredentials == null) {
				return true;
			}
			
			// Check to see if any historical credentials match the new password
			for (HistoricalCredential hc : historicalCredentials) {
				if (hc.getCredential().equals(newCredential)) {
					return false;
				}
			}
		}
		return passesHistoryTest;
	}
	
	/**
	 * Validate the old password.
	 * 
	 * @param owner The user whose password is being changed.
	 * @param oldPassword The old password in plain text.
	 * @return true if the old password matches the current one.
	 */
	@Override
	public boolean oldPasswordMatchesExistingOne(Person owner, String oldPassword) {
		return owner.getWebPassword().equals(StringUtility.encrypt(oldPassword, owner.getWebCredential().getSaltBytes()));
	}
	
	/** {@inheritDoc} */
	@Override
	public void addPasswordToHistory(Person owner, String newPassword) {
		if (owner.getWebCredentialType() != CredentialType.NATIVE) {
			return;
		}
		long size = getHistorySize();
		// Maintain up to the configurable number of passwords in the history
		NativeCredential nativeCred = (NativeCredential)owner.getWebCredential();
		HistoricalCredential historicalCredential = new HistoricalCredentialImpl(nativeCred);
		Set<HistoricalCredential> histories = nativeCred.getHistoricalCredentials();
		if (size > 0) {
			histories.add(historicalCredential);
		}
		while (histories.size() > size) {
			// Remove the oldest entry
			HistoricalCredential obj = null;
			for (HistoricalCredential tmp : histories) {
				if (obj == null || tmp.getTimeStamp().before(obj.getTimeStamp())) {
					obj = tmp;
				}
			}
			histories.remove(obj);
		}
	}
	
	/** {@inheritDoc} */
	@Override
	public OrgPasswordComplexity getPasswordComplexity() {
		return passwordComplexity;
	}

	/** {@inheritDoc} */
	@Override
	public void setPasswordComplexity(OrgPasswordComplexity passwordComplexity) {
		this.passwordComplexity = passwordComplexity;
	}
	
	/**
	 * Get the password complexity as a String.
	 * 
	 * @return The complexity rules for passwords.
	 */
	public String getPasswordComplexityString() {
		return getPasswordComplexity().toString();
	}
	
	/**
	 * Set the password complexity according to a String.
	 * 
	 * @param complexity The complexity rules for passwords.
	 */
	public void setPasswordComplexityString(String complexity) {
		setPasswordComplexity(OrgPasswordComplexity.valueOf(complexity));
	}
	
	/**
	 * Get the password complexity's textual representation.
	 * 
	 * @return The user-readable complexity text.
	 */
	public String getPasswordComplexityLabel() {
		return getPasswordComplexity().getLabel();
	}

	/* (non-Javadoc)
	 * @see com.mitebex.apex.model.location.OrgPasswordPolicy#getMinimumPasswordAge() */
	@Override
	public int getMinimumPasswordAge() {
		return minimumPasswordAge;
	}

	/* (non-Javadoc)
	 * @see com.mitebex.apex.model.location.OrgPasswordPolicy#setMinimumPasswordAge(int) */
	@Override
	public void setMinimumPasswordAge(int minimumPasswordAge) {
		this.minimumPasswordAge = minimumPasswordAge;
	}

	/* (non-Javadoc)
	 * @see com.mitebex.apex.model.location.OrgPasswordPolicy#getLockoutThreshold() */
	@Override
	public int getLockoutThreshold() {
		return lockoutThreshold;
	}

	/* (non-Javadoc)
	 * @see com.mitebex.apex.model.location.OrgPasswordPolicy#setLockoutThreshold(int) */
	@Override
	public void setLockoutThreshold(int lockoutThreshold) {
		this.lockoutThreshold = lockoutThreshold;
	}

	/* (non-Javadoc)
	 * @see com.mitebex.apex.model.location.OrgPasswordPolicy#getLockoutDuration() */
	@Override
	public int getLockoutDuration() {
		return lockoutDuration;
	}

	/* (non-Javadoc)
	 * @see com.mitebex.apex.model.location.OrgPasswordPolicy#setLockoutDuration(int) */
	@Override
	public void setLockoutDuration(int lockoutDuration) {
		this.lockoutDuration = lockoutDuration;
	}

	/* (non-Javadoc)
	 * @see com.mitebex.apex.model.location.OrgPasswordPolicy#getLockoutReset() */
	@Override
	public int getLockoutReset() {
		return lockoutReset;
	}

	/* (non-Javadoc)
	 * @see com.mitebex.apex.model.location.OrgPasswordPolicy#setLockoutReset(int) */
	@Override
	public void setLockoutReset(int lockoutReset) {
		this.lockoutReset = lockoutReset;
	}

	/* (non-Javadoc)
	 * @see com.mitebex.apex.model.location.OrgPasswordPolicy#isDisplayLastLogin() */
	@Override
	public boolean isDisplayLastLogin() {
		return displayLastLogin;
	}

	/* (non-Javadoc)
	 * @see com.mitebex.apex.model.location.OrgPasswordPolicy#setDisplayLastLogin(boolean) */
	@Override
	public void setDisplayLastLogin(boolean displayLastLogin) {
		this.displayLastLogin = displayLastLogin;
	}

	/* (non-Javadoc)
	 * @see com.mitebex.apex.model.location.OrgPasswordPolicy#isEmailPasswordReset() */
	@Override
	public boolean isEmailPasswordReset() {
		return emailPasswordReset;
	}

	/* (non-Javadoc)
	 * @see com.mitebex.apex.model.location.OrgPasswordPolicy#setEmailPasswordReset(boolean) */
	@Override
	public void setEmailPasswordReset(boolean emailPasswordReset) {
		this.emailPasswordReset = emailPasswordReset;
	}
	
}
