/*
 * Declares the settings of a company password policy and the checks built on them: a size test on
 * a plain password, a history test, a match of an old password against a person, and
 * addPasswordToHistory to record a new one. The constant gives the complexity a new policy starts
 * with.
 */
package com.mitebex.apex.model.location;

import com.mitebex.apex.model.Person;

/**
 * The password policy of a company: length, history, age, complexity and lockout rules.
 */
public interface OrgPasswordPolicy {
    /** The complexity a new policy requires: none beyond the minimum length. */
    OrgPasswordComplexity DEFAULT_PASSWORD_COMPLEXITY = OrgPasswordComplexity.NONE;

    long getExpiryPeriod();
    void setExpiryPeriod(long expiryPeriod);
    long getHistorySize();
    void setHistorySize(long historySize);
    long getMinimumSize();
    void setMinimumSize(long minimumSize);
    /**
     * Takes an Object, as a raw Comparable does, though the interface does not extend Comparable.
     */
    int compareTo(Object obj);
    /**
     * Checks a password against the minimum size set above.
     */
    boolean passesSizeTest(String plainPassword);
    boolean passesHistoryTest(Person owner, String newPassword);
    boolean oldPasswordMatchesExistingOne(Person owner, String oldPassword);
    void addPasswordToHistory(Person owner, String newPassword);
    OrgPasswordComplexity getPasswordComplexity();
    void setPasswordComplexity(OrgPasswordComplexity passwordComplexity);
    int getMinimumPasswordAge();
    void setMinimumPasswordAge(int minimumPasswordAge);
    int getLockoutThreshold();
    void setLockoutThreshold(int lockoutThreshold);
    int getLockoutDuration();
    void setLockoutDuration(int lockoutDuration);
    int getLockoutReset();
    void setLockoutReset(int lockoutReset);
    boolean isDisplayLastLogin();
    void setDisplayLastLogin(boolean displayLastLogin);
    boolean isEmailPasswordReset();
    void setEmailPasswordReset(boolean emailPasswordReset);
}
