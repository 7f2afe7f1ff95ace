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
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Org-wide password rules with their defaults, plus the checks a candidate password must pass
 * before it is accepted.
 */
public class OrgPasswordPolicyImpl extends TelviRoAuditableModelObject implements OrgPasswordPolicy {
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
	private static Pattern alphaPattern = null;
	private String USERNAME_SPLIT_REGEX = "[^a-zA-Z0-9]";

	public OrgPasswordPolicyImpl() {
		super();
		// The pattern is static, so it is compiled on the first construction and then shared by
		// every instance.
		if (alphaPattern == null) {
			alphaPattern = Pattern.compile("\\p{Alpha}+");
		}
		// Defaults: at least 4 characters, the last 3 passwords remembered, expiry 0, no minimum
		// age, lockout threshold 0, and 30 for both lockout duration and reset.
		this.minimumSize = 4L;
		this.historySize = 3L;
		this.expiryPeriod = 0L;
		this.passwordComplexity = DEFAULT_PASSWORD_COMPLEXITY;
		this.minimumPasswordAge = 0;
		this.lockoutThreshold = 0;
		this.lockoutDuration = 30;
		this.lockoutReset = 30;
		this.displayLastLogin = true;
		this.emailPasswordReset = false;

	}

	@Override
	public long getExpiryPeriod() {
		return expiryPeriod;
	}

	@Override
	public void setExpiryPeriod(long expiryPeriod) {
		this.expiryPeriod = expiryPeriod;
	}

	@Override
	public long getHistorySize() {
		return historySize;
	}

	@Override
	public void setHistorySize(long historySize) {
		// Lower bound 0 with null passed as the upper bound; 0 turns history checking off in
		// passesHistoryTest.
		checkRange("History Size", new Long(historySize), new Long(0), null);
		this.historySize = historySize;
	}

	@Override
	public long getMinimumSize() {
		return minimumSize;
	}

	@Override
	public void setMinimumSize(long minimumSize) {
		// Allowed range is 1 to 30 characters inclusive.
		checkRange("Minimum Size", new Long(minimumSize), new Long(1), new Long(30));
		this.minimumSize = minimumSize;
	}

	@Override
	public int compareTo(Object o) {
		return 0;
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
	public boolean passesSizeTest(String newPasswordUnEncrypted) {
		// Length counts UTF-16 chars, so "abcd" passes the default minimum of 4. A null password
		// throws NullPointerException.
		if (newPasswordUnEncrypted.length() >= this.getMinimumSize()) {
			return true;
		} else {
			return false;
		}
	}

	/*
	 * This function should be called to before this policy can be considered to
	 * be applied to the passed person. Note if you pass a NEW (but associated)
	 * person it can fail on username complexity as the user does not have a web
	 * login.
	 * 
	 * If the complexity test passes (based on the complexity setting) it
	 * returns null, else it returns a string that specifies the fail key.
	 */
	public String passesComplexityTest(Person person, String newPasswordUnEncrypted) {

		if (this.getPasswordComplexity() == OrgPasswordComplexity.NON_ALPHA) {
			// matches() needs the whole string to be letters, so "abcdef" fails and "abc1" passes.
			// An empty password passes, because the pattern needs at least one letter.
			Matcher m = alphaPattern.matcher(newPasswordUnEncrypted);
			if (m.matches()) {
				return "NON_ALPHA_REQUIRED"; // Only alpha found in password
			}
		} else if (this.getPasswordComplexity() == OrgPasswordComplexity.STRONG) {
			String newPasswordUnEncryptedLower = newPasswordUnEncrypted.toLowerCase();
			String username = person.getWebLogin();
			// The login is split on any non-alphanumeric character, so "ops.admin" gives "ops" and
			// "admin". A null web login throws here.
			String[] usernameSplit = username.split(USERNAME_SPLIT_REGEX);
			for (String usernamePart : usernameSplit) {
				// check password does not contain any parts of the username
				for (int charIndex = 0; charIndex <= usernamePart.length() - 3; charIndex++) {
					String checkFor = usernamePart.substring(charIndex, charIndex + 3);
					checkFor = checkFor.toLowerCase();
					if (newPasswordUnEncryptedLower.contains(checkFor)) {
						return "PASSWORD_FAILED_ON_COMPLEXITY_USER_NAME";
					}
				}
			}
			// check password contains at least 3 of the following:
			// lower case, upper case, numerical digit, non-alpha-numeric chars
			int charRuleMatches = 0;
			// The classes are ASCII only, so accented letters count as "other". "Passw0rd" scores
			// 3 (lower, upper, digit) and passes.
			if (newPasswordUnEncrypted.matches(".*[a-z].*")) {
				charRuleMatches++;
			}
			if (newPasswordUnEncrypted.matches(".*[A-Z].*")) {
				charRuleMatches++;
			}
			if (newPasswordUnEncrypted.matches(".*[0-9].*")) {
				charRuleMatches++;
			}
			if (newPasswordUnEncrypted.matches(".*[^a-zA-Z0-9].*")) {
				charRuleMatches++;
			}
			if (charRuleMatches < 3) {
				return "PASSWORD_FAILED_ON_COMPLEXITY_DIFF_CHARS";
			}
		}
		return null;
	}

	/*
	 * This function should be called to before this policy can be considered to
	 * be applied to the passed person.
	 */
	public boolean passesMinAgeTest(Person person) {
		// The age is in days, because it is added as DAY_OF_YEAR below.
		if (this.getMinimumPasswordAge() == 0) {
			return true; // passing with min age of 0 days
		} else {
			WebCredential cred = person.getWebCredential();
			Calendar noChangeUntil = Calendar.getInstance();
			noChangeUntil.setTime(cred.getLastChangeTime());
			noChangeUntil.add(Calendar.DAY_OF_YEAR, this.getMinimumPasswordAge());
			Calendar currentDate = Calendar.getInstance();
			// after() is strict. With an age of 1 and a change at 10:00, the change is allowed
			// only after 10:00 the next day.
			return currentDate.after(noChangeUntil);
		}
	}

	@Override
	public boolean passesHistoryTest(Person person, String newPasswordUnEncrypted) {

		// This guard must stay ahead of the NativeCredential cast below.
		if (person.getWebCredentialType() != CredentialType.NATIVE) {
			// history only applies to native credentials

			return true;
		}

		if (this.getHistorySize() == 0) {
			return true; // passing with history size of 0
		}

		// Get the new password, in encrypted form.
		String newPassword = StringUtility.encrypt(newPasswordUnEncrypted, person.getWebCredential().getSaltBytes());
		// Check it does not match an existing one
		NativeCredential nc = (NativeCredential) person.getWebCredential();
		Collection<HistoricalCredential> history = nc.getHistoricalCredentials();
		// A null history counts as no history, so the password passes.
		if (history == null) {
			return true;
		}
		for (HistoricalCredential hc : history) {
			if (hc.getCredential().equals(newPassword)) {
				return false;
			}
		}
		return true;
	}

	@Override
	public boolean oldPasswordMatchesExistingOne(Person person, String oldPasswordUnEncrypted) {
		// check they entered a valid old password
		String exisitingPassword = person.getWebPassword();// get the encrypted
															// current
															// password
		String oldPasswordEncrypted = StringUtility.encrypt(oldPasswordUnEncrypted,
				person.getWebCredential().getSaltBytes());
		// encrypt the ui value
		return exisitingPassword.equals(oldPasswordEncrypted);
		// compare the encrypted stored value and the encrypted ui value
	}

	@Override
	public void addPasswordToHistory(Person person, String newPasswordUnEncrypted) {

		// This guard must stay ahead of the NativeCredential cast below.
		if (person.getWebCredentialType() != CredentialType.NATIVE) {
			// history only applies to native credentials
			return;
		}

		long maxSize = this.getHistorySize();
		NativeCredential nc = (NativeCredential) person.getWebCredential();
		HistoricalCredential newHistCred = new HistoricalCredentialImpl(nc);
		Set<HistoricalCredential> history = nc.getHistoricalCredentials();

		// add the new password to the history if there is a positive max size
		if (maxSize > 0) {
			history.add(newHistCred);
		}

		// delete old ones
		while (history.size() > maxSize) {
			HistoricalCredential oldest = null;
			for (HistoricalCredential hc : history) {
				if (oldest == null) {
					oldest = hc;
				} else if (hc.getTimeStamp().before(oldest.getTimeStamp())) {
					oldest = hc;
				}
			}
			history.remove(oldest);
		}

	}

	@Override
	public OrgPasswordComplexity getPasswordComplexity() {
		return passwordComplexity;
	}

	@Override
	public void setPasswordComplexity(OrgPasswordComplexity passwordComplexity) {
		this.passwordComplexity = passwordComplexity;
	}

	public String getPasswordComplexityString() {
		// Throws NullPointerException if no complexity is set.
		return getPasswordComplexity().toString();
	}

	public void setPasswordComplexityString(String passwordComplexity) {
		// valueOf is exact and case-sensitive, and throws IllegalArgumentException for an unknown
		// name.
		setPasswordComplexity(OrgPasswordComplexity.valueOf(passwordComplexity));
	}

	public String getPasswordComplexityLabel() {
		return getPasswordComplexity().getLabel();
	}

	@Override
	public int getMinimumPasswordAge() {
		return minimumPasswordAge;
	}

	@Override
	public void setMinimumPasswordAge(int minimumPasswordAge) {
		this.minimumPasswordAge = minimumPasswordAge;
	}

	@Override
	public int getLockoutThreshold() {
		return lockoutThreshold;
	}

	@Override
	public void setLockoutThreshold(int lockoutThreshold) {
		this.lockoutThreshold = lockoutThreshold;
	}

	@Override
	public int getLockoutDuration() {
		return lockoutDuration;
	}

	@Override
	public void setLockoutDuration(int lockoutDuration) {
		this.lockoutDuration = lockoutDuration;
	}

	@Override
	public int getLockoutReset() {
		return lockoutReset;
	}

	@Override
	public void setLockoutReset(int lockoutReset) {
		this.lockoutReset = lockoutReset;
	}

	@Override
	public boolean isDisplayLastLogin() {
		return displayLastLogin;
	}

	@Override
	public void setDisplayLastLogin(boolean displayLastLogin) {
		this.displayLastLogin = displayLastLogin;
	}

	@Override
	public boolean isEmailPasswordReset() {
		return emailPasswordReset;
	}

	@Override
	public void setEmailPasswordReset(boolean emailPasswordReset) {
		this.emailPasswordReset = emailPasswordReset;
	}

}
