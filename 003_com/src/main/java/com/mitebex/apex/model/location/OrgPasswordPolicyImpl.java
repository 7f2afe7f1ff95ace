/*
 * Holds an organization's password rules and checks candidate passwords against them: minimum
 * length, a complexity mode, a minimum age in days between changes, and a history of earlier
 * credentials that must not be reused. Each check takes the Person and, where needed, the plain
 * password; passesComplexityTest returns null on success or a message from STRINGS, while the
 * other checks return booleans. History checks and updates act only on native web credentials,
 * encrypting the plain password with the credential's salt before comparing. Lockout and display
 * settings are only stored here. Literal strings and patterns are kept masked in a static table
 * that is decoded once when the class loads.
 */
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

public class OrgPasswordPolicyImpl extends TelviRoAuditableModelObject
        implements OrgPasswordPolicy
{

    private static final long serialVersionUID = -3750715861292486375L;
    /**
     * Minimum password length; the constructor sets 4 and the setter passes new values to
     * checkRange with bounds 1 and 30.
     */
    private long minimumSize;
    /**
     * Number of earlier credentials that addPasswordToHistory retains and passesHistoryTest
     * compares against; 0 turns history off in both.
     */
    private long historySize;
    private long expiryPeriod;
    private OrgPasswordComplexity passwordComplexity;
    public OrgPasswordPolicyImpl()
    {
        // alphaPattern is static and set to null by the static block, so the first instance built
        // compiles it and later instances reuse it.
        if (alphaPattern == null)
        {
            alphaPattern = Pattern.compile(STRINGS[9]);
        }
        minimumSize = 4;
        historySize = 3;
        expiryPeriod = 0;
        passwordComplexity = DEFAULT_PASSWORD_COMPLEXITY;
        // Counted in days, because passesMinAgeTest adds it to Calendar.DAY_OF_YEAR.
        minimumPasswordAge = 0; // allow unlimited changes
        lockoutThreshold = 0;
        lockoutDuration = 30;
        lockoutReset = 30;
        displayLastLogin = true; 
        emailPasswordReset = false;
    }

    @Override
    public long getExpiryPeriod()
    {
        return expiryPeriod;
    }

    @Override
    public void setExpiryPeriod(long expiryPeriod)
    {
        this.expiryPeriod = expiryPeriod;
    }

    @Override
    public long getHistorySize()
    {
        return historySize;
    }

    @Override
    public void setHistorySize(long historySize)
    {
        // The lower bound is 0 and the upper bound is null, so only the minimum is given to
        // checkRange.
        checkRange(STRINGS[7], historySize, new Long(0), null);
        this.historySize = historySize;
    }

    @Override
    public long getMinimumSize()
    {
        return minimumSize;
    }

    @Override
    public void setMinimumSize(long minimumSize)
    {
        checkRange(STRINGS[8], minimumSize, new Long(1), new Long(30));
        this.minimumSize = minimumSize;
    }

    @Override
    public int compareTo(Object o) {
        return 0;
    }

    @Override
    public boolean passesSizeTest(String password)
    {
        // The comparison is inclusive, so a minimum of 4 accepts "abcd"; a null password throws
        // NullPointerException.
        return (password.length() >= getMinimumSize());
    }

    public String passesComplexityTest(Person person, String password)
    {
        // The mode picks one of three paths: NON_ALPHA tests alphaPattern, STRONG runs the
        // username and character-class checks, and any other mode passes with null.
        if (!(getPasswordComplexity() == OrgPasswordComplexity.NON_ALPHA))
        {
            if (!(getPasswordComplexity() == OrgPasswordComplexity.STRONG))
            {
                // we get here if we don't enable a password complexity
                // algorithm
                return null;
            }
            else
            {
                // we get here if we do enable a password complexity
                String usernameLowerCaseStr = password.toLowerCase();
                // get webLogin and split it into parts
                String [] wLoginStringArray = person.getWebLogin().split(USERNAME_SPLIT_REGEX);
                // Each part of the web login is slid over in three-character windows; for the part
                // "smith" the windows are "smi", "mit" and "ith", so the password "Mitten1" fails
                // because it contains "mit".
                for (String webLogin: wLoginStringArray)
                {
                    int index = 0;
                    // A part shorter than three characters gives a negative bound, so it produces
                    // no windows and can never cause a failure.
                    while (index <= (webLogin.length() - 3))
                    {
                        String usernameSubstring = webLogin.substring(index, index+3);
                        if (usernameLowerCaseStr.contains(usernameSubstring.toLowerCase()))
                        {
                            return STRINGS[2];
                        }
                        index++;
                    }
                }
                
                // Four patterns are tried against the whole password and at least three must
                // match; matching three passes, while matching two returns STRINGS[3].
                int count = 0;
                if (password.matches(STRINGS[1]))
                {
                    ++count;
                }
                if (password.matches(STRINGS[0]))
                {
                    ++count;
                }
                if (password.matches(STRINGS[4]))
                {
                    ++count;
                }
                if (password.matches(STRINGS[6]))
                {
                    ++count;
                }
                if (count < 3) // if three of the four attributes are not passed 
                {
                    return STRINGS[3];
                }
            }
        } else if (alphaPattern.matcher(password).matches())
        {
            return STRINGS[5];
        }
        return null; // success!
    }

    public boolean passesMinAgeTest(Person person)
    {
        if (getMinimumPasswordAge() == 0)
        {
            return true; // unlimited
        }
        WebCredential wc = person.getWebCredential();
        // A credential with no recorded change time always passes.
        if (wc.getLastChangeTime() == null)
        {
            return true;
        }
        Calendar expirationTime = Calendar.getInstance();
        expirationTime.setTime(wc.getLastChangeTime());
        // The minimum age is added to the last change time; a change at noon on day 10 with an age
        // of 2 passes only after noon on day 12.
        expirationTime.add(Calendar.DAY_OF_YEAR, getMinimumPasswordAge());
        return Calendar.getInstance().after(expirationTime);
    }

    @Override
    public boolean passesHistoryTest(Person person, String password)
    {
        // we only support history if the user is using native web credentials
        if (person.getWebCredentialType() == CredentialType.NATIVE)
        {
            // A history size of 0 skips the comparison, matching addPasswordToHistory, which then
            // keeps nothing.
            if (getHistorySize() == 0)
            {
                return true;
            }
            // The candidate is encrypted with the current credential's salt, so it can only match
            // history entries that were stored under that same salt.
            String encryptedPassword = StringUtility.encrypt(password, person
                    .getWebCredential().getSaltBytes());
            NativeCredential nc = (NativeCredential) person.getWebCredential();
            Collection<HistoricalCredential> historical = nc
                    .getHistoricalCredentials();
            if (historical == null)
            {
                return true;
            }
            for (HistoricalCredential hc : historical)
            {
                // Any single match in the history rejects the password.
                if (hc.getCredential().equals(encryptedPassword))
                {
                    return false; // in history
                }
            }
        }
        return true;
    }

    @Override
    public boolean oldPasswordMatchesExistingOne(Person person,
            String oldPassword)
    {
        // The stored web password is compared with the encrypted old password, so a match requires
        // that the stored value came from the same encrypt call with the same salt.
        String existingOne = person.getWebPassword();
        String encryptedPassword = StringUtility.encrypt(oldPassword, person
                .getWebCredential().getSaltBytes());
        return existingOne.equals(encryptedPassword);
    }

    @Override
    public void addPasswordToHistory(Person person, String newPassword)
    {
        // If we do not support history
        if (person.getWebCredentialType() != CredentialType.NATIVE)
        {
            return;
        }
        long historySize = getHistorySize();
        NativeCredential nc = (NativeCredential) person.getWebCredential();
        // The entry is built from the native credential, and it is added only when history is
        // enabled.
        HistoricalCredential hc = new HistoricalCredentialImpl(nc);
        Set<HistoricalCredential> historicalCredentials = nc
                .getHistoricalCredentials();
        // When historySize is 0 nothing is added and the loop below empties the set.
        if (historySize > 0)
        {
            historicalCredentials.add(hc);
        }
        // We delete until the set is no larger than the maximum allowed
        while (historicalCredentials.size() > historySize)
        {
            // Find the oldest one
            HistoricalCredential oldestHC = null;
            // This loop finds the entry with the earliest timestamp; because before() is strict,
            // the first one seen is kept when timestamps are equal. With a size of 3, adding a
            // fourth entry leads to exactly one removal.
            for (HistoricalCredential nextHC : historicalCredentials)
            {
                if (oldestHC == null)
                {
                    oldestHC = nextHC;
                }
                else if (nextHC.getTimeStamp().before(oldestHC.getTimeStamp()))
                {
                    oldestHC = nextHC;
                }
            }
            historicalCredentials.remove(oldestHC);
        }
    }

    @Override
    public OrgPasswordComplexity getPasswordComplexity()
    {
        return passwordComplexity;
    }

    @Override
    public void setPasswordComplexity(OrgPasswordComplexity passwordComplexity)
    {
        this.passwordComplexity = passwordComplexity;
    }

    public String getPasswordComplexityString()
    {
        OrgPasswordComplexity complexity = getPasswordComplexity();
        // The enum's toString() is returned; setPasswordComplexityString reads the value back
        // through valueOf.
        return complexity.toString();
    }

    public void setPasswordComplexityString(String passwordComplexityAsString)
    {
        // Enum.valueOf throws IllegalArgumentException for an unknown name and
        // NullPointerException for null.
        OrgPasswordComplexity complexity = OrgPasswordComplexity
                .valueOf(passwordComplexityAsString);
        setPasswordComplexity(complexity);
    }

    public String getPasswordComplexityLabel()
    {
        OrgPasswordComplexity complexity = getPasswordComplexity();
        return complexity.getLabel();
    }

    private int minimumPasswordAge;

    @Override
    public int getMinimumPasswordAge()
    {
        return minimumPasswordAge;
    }

    @Override
    public void setMinimumPasswordAge(int minimumPasswordAge)
    {
        this.minimumPasswordAge = minimumPasswordAge;
    }

    private int lockoutThreshold;

    @Override
    public int getLockoutThreshold()
    {
        return lockoutThreshold;
    }

    @Override
    public void setLockoutThreshold(int lockoutThreshold)
    {
        this.lockoutThreshold = lockoutThreshold;
    }

    private int lockoutDuration;

    @Override
    public int getLockoutDuration()
    {
        return lockoutDuration;
    }

    @Override
    public void setLockoutDuration(int lockoutDuration)
    {
        this.lockoutDuration = lockoutDuration;
    }

    private int lockoutReset;

    @Override
    public int getLockoutReset()
    {
        return lockoutReset;
    }

    @Override
    public void setLockoutReset(int lockoutReset)
    {
        this.lockoutReset = lockoutReset;
    }

    private boolean displayLastLogin;

    @Override
    public boolean isDisplayLastLogin()
    {
        return displayLastLogin;
    }

    @Override
    public void setDisplayLastLogin(boolean displayLastLogin)
    {
        this.displayLastLogin = displayLastLogin;
    }

    private boolean emailPasswordReset;

    @Override
    public boolean isEmailPasswordReset()
    {
        return emailPasswordReset;
    }

    @Override
    public void setEmailPasswordReset(boolean emailPasswordReset)
    {
        this.emailPasswordReset = emailPasswordReset;
    }
    
    private static Pattern alphaPattern;
    /**
     * This is an instance field, and it is read after the static block has filled STRINGS; it is
     * used as a regex by String.split.
     */
    private String USERNAME_SPLIT_REGEX = OrgPasswordPolicyImpl.STRINGS[10];
    private static final String [] STRINGS;
    /**
     * Runs once at class load and fills the table by index, in the order the checks above refer to
     * it.
     */
    static
    {
        String [] strings = new String[11];
        strings[0] = decode("");
        strings[1] = decode("");
        strings[2] = decode("");
        strings[3] = decode("");
        strings[4] = decode("");
        strings[5] = decode("");
        strings[6] = decode("");
        strings[7] = decode("");
        strings[8] = decode("");
        strings[9] = decode("");
        strings[10] = decode("");
        STRINGS = strings;
        // Resets the shared pattern so that the first constructor call compiles it from
        // STRINGS[9].
        alphaPattern = null;
    }

    // Strings are stored masked with a repeating five-value XOR key
    private static String decode(String encoded)
    {
        char[] chars = encoded.toCharArray();
        for (int j = 0; j < chars.length; j++)
        {
            int key;
            // The key repeats every five characters, so the sixth character reuses the first key.
            switch (j % 5)
            {
            case 0:
                key = 0x16;
                break;
            case 1:
                key = 0x27;
                break;
            case 2:
                key = 0x49;
                break;
            case 3:
                key = 0x2D;
                break;
            default:
                key = 0x03;
                break;
            }
            // XOR with the same key undoes itself, so one function both masks and unmasks.
            chars[j] = (char) (chars[j] ^ key);
        }
        // Interning lets equal decoded strings share one instance.
        return new String(chars).intern();
    }
    
}
