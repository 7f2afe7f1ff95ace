/*
 * Supplies the outbound (callout) parts of a phone transport. It copies the current contact job's
 * notification id and the person notification id from the transport environment into a script
 * executor, looks up the callout script package version named by an environment property, and
 * picks which contact script to run. Lookups go through the business script service of the owning
 * AbstractPhoneDeviceEngine, so getDeviceEngine must return that type. Environment keys and the
 * preferred script name come from STRINGS, which the static initializer fills when the class
 * loads.
 */
package com.mitebex.apex.component.device.engine.phone;

import com.mitebex.apex.component.ContactJob;
import com.mitebex.apex.component.device.LogMessages;
import com.mitebex.apex.component.device.engine.script.ScriptExecutor;
import com.mitebex.apex.model.scripts.Script;
import com.mitebex.apex.model.scripts.ScriptPackageType;
import com.mitebex.apex.model.scripts.ScriptPackageVersion;
import com.mitebex.apex.model.scripts.ScriptType;

import java.util.Iterator;
import java.util.List;

public abstract class AbstractOutboundPhoneTransport extends AbstractPhoneTransport
{
    public AbstractOutboundPhoneTransport()
    {
        super(false);
    }

    /**
     * Walks from the script package version with this id to its script package, then to that
     * package's organization, and returns the organization's name.
     */
    protected String getCompanyName(long scriptPackageVersionId)
    {
        return ((AbstractPhoneDeviceEngine)getDeviceEngine()).getBusinessScriptService().getScriptPackageVersion(scriptPackageVersionId).getScriptPackage().getOrganization().getName();
    }

    @Override
    protected void setNoticiationId(ScriptExecutor engine)
    {
        // The entry under this key is cast to ContactJob; when it is absent, the executor's
        // notification id is left unchanged.
        Object ojb = getEnvironment().get(STRINGS[0]);
        if(ojb != null)
            engine.setNotificationId(((ContactJob)ojb).getNotificationId());
    }

    @Override
    protected void setPersonNoticiationId(ScriptExecutor engine) {
    	// Read as a Long; an absent entry leaves the executor unchanged.
    	Object ojb = getEnvironment().get(STRINGS[1]);
    	if (ojb != null)
    		engine.setPersonNotificationId((Long) ojb);
	}

    @Override
    protected ScriptPackageVersion getScriptPackageVersion()
    {
    	// The property value is used as a package name and looked up with the lower-cased text of
    	// the CALLOUT package type.
    	String spIdString = getEnvironment().getProperty(STRINGS[3]);
        return ((AbstractPhoneDeviceEngine)getDeviceEngine()).getBusinessScriptService().getScriptPackageVersionInOrgByName(spIdString, ScriptPackageType.CALLOUT.toString().toLowerCase());
    }

    @Override
    protected String getScriptName(ScriptPackageVersion packageVersion)
    {
    	return getCalloutScriptName((AbstractPhoneDeviceEngine)getDeviceEngine(), packageVersion);
    }

    /**
     * A contact script already set on the contact session wins. Otherwise the package's CONTACT
     * scripts are searched, ignoring case, for one named STRINGS[2], and the first contact script
     * is used if none matches. The warning is logged whenever that search ran over a non-empty
     * list, even on a match. Returns null if the session has no script and the package is null or
     * has no contact scripts.
     */
    private String getCalloutScriptName(AbstractPhoneDeviceEngine deviceEngine, ScriptPackageVersion packageVersion)
    {
        boolean flag = AbstractPhoneDeviceEngine.flag;
        String scriptName = getContactSession().getContactScript();
        if(scriptName == null && packageVersion != null)
        {
            List scripts = packageVersion.getScriptsByType(ScriptType.CONTACT);
            if(scripts != null && scripts.size() > 0)
            {
                Iterator it = scripts.iterator();
                // checkNext alternates between testing hasNext and taking an element. With flag
                // false this is a plain scan that stops at the first match. With flag true the
                // first element is taken without a hasNext test, and scanning goes on after a
                // match, so a later match replaces an earlier one.
                boolean checkNext = !flag;
                while(true)
                {
                    if(checkNext)
                    {
                        if(!it.hasNext())
                            break;
                        checkNext = false;
                    } else
                    {
                        Script script = (Script)it.next();
                        checkNext = true;
                        if(script.getName().equalsIgnoreCase(STRINGS[2]))
                        {
                            scriptName = script.getName();
                            if(!flag)
                                break;
                        }
                    }
                }

                // Fall back to the first contact script of the package
                if(scriptName == null)
                    scriptName = ((Script)scripts.get(0)).getName();
                logWarn(LogMessages.PHONE_USING_DEFAULT_SCRIPT, new Object[] {
                    scriptName
                });
                return scriptName;
            }
        }
        return scriptName;
    }

    /**
     * Four strings: indexes 0 and 1 are environment keys, 2 is the preferred script name and 3 is
     * a property name.
     */
    private static final String STRINGS[];

    // Decodes the obfuscated string constants
    static 
    {
        // Each pass XORs every character of key with a mask chosen by its position modulo 5,
        // interns the result and stores it in slot j. The switch on i then advances: the default
        // case fills slot 0, and cases 0, 1 and 2 fill slots 1, 2 and 3, with case 2 leaving the
        // outer loop.
        String decoded[] = new String[4];
        String temp[] = decoded;
        int j = 0;
        String key = "";
        int i = -1;
        decode:
        do
        {
            char enc[] = key.toCharArray();
            int length = enc.length;
            int k = 0;
            boolean firstTime = (length > 1);
            do
            {
                if(firstTime)
                {
                    if(length <= k)
                        break;
                    firstTime = false;
                } else
                {
                    int mask;
                    switch(k % 5)
                    {
                    case 0:
                        mask = 54;
                        break;
                    case 1:
                        mask = 7;
                        break;
                    case 2:
                        mask = 111;
                        break;
                    case 3:
                        mask = 81;
                        break;
                    default:
                        mask = 3;
                        break;
                    }
                    enc[k] ^= mask;
                    k++;
                    firstTime = length != 0;
                }
            } while(true);
            key = (new String(enc)).intern();
            switch(i)
            {
            case 0: // '\0'
                temp[j] = key;
                temp = decoded;
                j = 2;
                key = "";
                i = 1;
                break;

            case 1: // '\001'
                temp[j] = key;
                temp = decoded;
                j = 3;
                key = "";
                i = 2;
                break;

            case 2: // '\002'
                temp[j] = key;
                break decode;

            default:
                temp[j] = key;
                temp = decoded;
                j = 1;
                key = "";
                i = 0;
                break;
            }
        } while(true);
        STRINGS = decoded;
    }
}
