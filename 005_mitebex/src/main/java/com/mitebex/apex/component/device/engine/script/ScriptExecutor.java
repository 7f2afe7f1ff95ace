/*
 * Runs a device script: perform() asks the injected factory for a transient interpreter, loads the
 * named main script and the interaction-type subscripts from a script package version, attaches
 * the caller's registered script objects, seeds four variables from the target names and
 * notification ids, then interprets. When the version lookup returns null, the default business
 * script is used instead. The factory and business script service must be set before perform(),
 * because their getters throw when unset. Failures while building or running are rethrown as
 * DeviceScriptException, with a prefix from the static string table followed by the cause's text.
 */
package com.mitebex.apex.component.device.engine.script;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.apex.component.device.engine.DeviceScriptException;
import com.mitebex.apex.exceptions.TelviRoUninitializedException;
import com.mitebex.apex.model.scripts.Script;
import com.mitebex.apex.model.scripts.ScriptPackageVersion;
import com.mitebex.apex.model.scripts.ScriptType;
import com.mitebex.apex.services.view.BusinessScriptService;
import com.mitebex.foundation.interpreter.invoqscript.ScriptInterpreter;
import com.mitebex.foundation.interpreter.invoqscript.ScriptInterpreterFactory;
import com.mitebex.foundation.interpreter.invoqscript.ScriptObject;
import com.mitebex.foundation.interpreter.invoqscript.script.InvoqScript;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ScriptExecutor extends TelviRoObject
{
	/**
	 * Both collaborators start unset and are required by perform(); their getters throw
	 * TelviRoUninitializedException instead of returning null.
	 */
	private ScriptInterpreterFactory scriptFactory = null;
	private BusinessScriptService businessScriptService;
	/**
	 * If the business script service returns null for this id, the default business script is
	 * used, so an id with no stored version still runs.
	 */
	private long scriptPackageVersionId = 0L;
	private String mainScript = "";
	private String targetName = "";
	private String deviceTargetName = "";
	private long notificationId = 0L;
	private long personNotificationId = 0L;

	/**
	 * Objects keep the order in which addScriptObject registered them. Each perform() marks every
	 * one mutable and hands it to the new interpreter. This class never removes them, so they
	 * carry over from one call to the next.
	 */
	private List<ScriptObject> scriptObjects = new ArrayList<ScriptObject>();
	/**
	 * Holds the interpreter built by the latest perform() call; each call replaces it.
	 */
	private ScriptInterpreter interpreter = null;

	// String table, decoded once when the class is loaded
	private static final String[] STRINGS;

	static
	{
		// Entries are read by index across this class (0 to 10), so their order and count must
		// stay as they are.
		String[] encoded = { "", "", "", "", "", "", "", "", "", "", "" };
		STRINGS = new String[encoded.length];
		for (int i = 0; i < encoded.length; i++)
		{
			STRINGS[i] = decode(encoded[i].toCharArray());
		}
	}

	public ScriptExecutor()
	{
		super();
	}

	public ScriptInterpreterFactory getScriptFactory()
	{
		if (scriptFactory == null)
		{
			throw new TelviRoUninitializedException(STRINGS[4]);
		}

		return scriptFactory;
	}

	public void setScriptFactory(ScriptInterpreterFactory scriptFactory)
	{
		// Validated through the inherited ensureValidParameter before being stored.
		ensureValidParameter(scriptFactory);
		this.scriptFactory = scriptFactory;
	}

	public BusinessScriptService getBusinessScriptService()
	{
		if (businessScriptService == null)
		{
			throw new TelviRoUninitializedException(STRINGS[10]);
		}
		return businessScriptService;
	}

	public void setBusinessScriptService(BusinessScriptService businessScriptService)
	{
		ensureValidParameter(businessScriptService);
		this.businessScriptService = businessScriptService;
	}

	public long getScriptPackageVersionId()
	{
		return scriptPackageVersionId;
	}

	public void setScriptPackageVersionId(long scriptPkgVersionId)
	{
		this.scriptPackageVersionId = scriptPkgVersionId;
	}

	public String getMainScript()
	{
		return mainScript;
	}
	
	public void setTargetName(String targetName)
	{
		this.targetName = targetName;
	}
	
	public String getTargetName()
	{
		return targetName;
	}
	
	public void setDeviceTargetName(String deviceTargetName)
	{
		this.deviceTargetName = deviceTargetName;
	}
	
	public String getDeviceTargetName()
	{
		return deviceTargetName;
	}
	
	public void setNotificationId(long notificationId)
	{
		this.notificationId = notificationId;
	}
	
	public long getNotificationId()
	{
		return notificationId;
	}
	
	public void setMainScript(String mainScript)
	{
		this.mainScript = mainScript;
	}
	
	public void addScriptObject(ScriptObject scriptObject)
	{
		// Validated the same way as the collaborators before being appended.
		ensureValidParameter(scriptObject);
		scriptObjects.add(scriptObject);
	}

	public void perform()
	{
		try
		{
			// Building and interpreting are wrapped separately, so the message prefix (entry 3 or
			// entry 2) shows which phase failed. Any Exception is wrapped again here, including a
			// DeviceScriptException thrown by the lookup helpers.
			this.setInterpreter(createScriptInterpreter());
		}
		catch (Exception e)
		{
			throw new DeviceScriptException(STRINGS[3] + e.toString());
		}

		try
		{
			this.getInterpreter().interpret();
		}
		catch (Exception e)
		{
			throw new DeviceScriptException(STRINGS[2] + e.toString());
		}
	}

	private ScriptInterpreter createScriptInterpreter()
			throws IOException
	{
		// A fresh transient interpreter is requested on every call, so this class never reuses
		// interpreter state from an earlier perform().
		ScriptInterpreter scriptInterpreter = getScriptFactory().createTransientInterpreter();

		// The main script is the CONTACT-type script named by mainScript.
		InvoqScript mainInvoqScript = createMainScript(this.getScriptPackageVersionId(), this.getMainScript());

		scriptInterpreter.setScript(mainInvoqScript);
		// createSubScripts looks the package version up again, with the same null fallback.
		for (Script script : createSubScripts(this.getScriptPackageVersionId(), ScriptType.INTERACTION))
		{
			scriptInterpreter.addSubscript(script.getInvoqScript());
		}

		for (ScriptObject scriptObj : scriptObjects)
		{
			// The mutable flag is set on the caller's own object and stays set after perform()
			// returns.
			scriptObj.setMutable(true);
			scriptInterpreter.addScriptObject(scriptObj);
		}

		// The four variables go on the script object named by entry 8, which is looked up after
		// the caller's objects are added. The names are created as string variables; the two ids
		// use createVariable.
		scriptInterpreter.getScriptObject(STRINGS[8]).createStrVariable(STRINGS[7], this.getTargetName());
		scriptInterpreter.getScriptObject(STRINGS[8]).createStrVariable(STRINGS[6], this.getDeviceTargetName());
		scriptInterpreter.getScriptObject(STRINGS[8]).createVariable(STRINGS[5], this.getNotificationId());
		scriptInterpreter.getScriptObject(STRINGS[8]).createVariable(STRINGS[9], this.getPersonNotificationId());
		return scriptInterpreter;
	}

	private InvoqScript createMainScript(long scriptPackageVersionId, String scriptName)
	{
		try
        {
            ScriptPackageVersion versionScriptPackage = getBusinessScriptService().getScriptPackageVersion(scriptPackageVersionId);
            if (versionScriptPackage == null)
            {
                versionScriptPackage = getBusinessScriptService().getDefaultBusinessScript();
            }
            return versionScriptPackage.getScript(scriptName, ScriptType.CONTACT).getInvoqScript();
        } catch (Exception e)
        {
        	throw new DeviceScriptException(STRINGS[1] + e.toString());
        }
	}

	private List<Script> createSubScripts(long scriptPackageVersionId, ScriptType scriptType)
	{
		List<Script> scripts = null;
		try
        {
            ScriptPackageVersion versionScriptPackage = getBusinessScriptService().getScriptPackageVersion(scriptPackageVersionId);
            if (versionScriptPackage == null)
            {
                versionScriptPackage = getBusinessScriptService().getDefaultBusinessScript();
            }
            scripts = versionScriptPackage.getScriptsByType(scriptType);
        } catch (Exception e)
        {
        	throw new DeviceScriptException(STRINGS[0] + e.toString());
        }

		return scripts;
	}

	private ScriptInterpreter getInterpreter()
	{
		return interpreter;
	}

	private void setInterpreter(ScriptInterpreter interpreter)
	{
		this.interpreter = interpreter;
	}

	public long getPersonNotificationId()
	{
		return personNotificationId;
	}

	public void setPersonNotificationId(long personNotificationId)
	{
		this.personNotificationId = personNotificationId;
	}

	// XOR-decodes an entry of the string table
	private static String decode(char[] chars)
	{
		// A single-character entry is XORed with one fixed key. Longer entries use a key that
		// repeats every five positions: for example, index 7 gives 7 % 5 = 2 and therefore key 63.
		if (chars.length == 1)
		{
			chars[0] ^= 0x7b;
		}
		else
		{
			for (int i = 0; i < chars.length; i++)
			{
				int key;
				switch (i % 5)
				{
					case 0:
						key = 101;
						break;
					case 1:
						key = 49;
						break;
					case 2:
						key = 63;
						break;
					case 3:
						key = 61;
						break;
					default:
						key = 123;
						break;
				}
				chars[i] = (char) (chars[i] ^ key);
			}
		}
		// intern() returns the pooled instance, so equal entries share a single String.
		return new String(chars).intern();
	}
}
