package com.mitebex.apex.model.scripts.invoqscript;

import bsh.Interpreter;

import com.mitebex.apex.model.scripts.Script;
import com.mitebex.apex.model.scripts.ScriptPackageVersion;
import com.mitebex.apex.model.scripts.ScriptType;
import com.mitebex.apex.model.scripts.actions.Action;
import com.mitebex.apex.model.scripts.actions.ActionFactory;
import com.mitebex.apex.model.scripts.actions.EndAction;
import com.mitebex.apex.model.scripts.actions.StartAction;
import com.mitebex.foundation.FoundationObject;
import com.mitebex.foundation.exceptions.FoundationRuntimeException;
import com.mitebex.foundation.interpreter.invoqscript.script.InvoqScript;
import com.mitebex.foundation.interpreter.invoqscript.script.InvoqScriptImpl;
import com.mitebex.foundation.utility.StringUtility;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.sf.ehcache.Cache;
import net.sf.ehcache.CacheManager;

import org.jdom.CDATA;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

/**
 * Implementation of script
 * 
 * 
 */
public class ScriptImpl extends FoundationObject implements Script,
		Serializable {
	/**
	 * Default serialVersionUID
	 */
	private static final long serialVersionUID = -1439831991030046112L;

	/**
	 * Element names for the XML document built by createXMLString.
	 */
	public static final String DOC_ROOT = "invoqscript";
	public static final String DOC_IDENT = "identification";
	public static final String DOC_DESC = "description";
	public static final String DOC_SCRIPT = "script";
	public static final String DOC_IMPORTS = "imports";
	public static final String DOC_IMPORT = "import";

	private long id;
	private ScriptType type;
	private String name;
	private String notes;
	private String code;
	private List<Action> actions;
	private ScriptPackageVersion scriptPackageVersion;

	private InvoqScript invoqScript;

	/**
	 * Shared by all instances and keyed by script id, so scripts with the same id share one cached
	 * InvoqScript.
	 */
	private static Cache scriptCache;

	/**
	 * End is added first, then Start is placed in front of it at index 0, giving [Start, End].
	 * addAction(Action) relies on End being last.
	 */
	public ScriptImpl() {
		Action startAction = new StartAction();
		Action endAction = new EndAction();

		addAction(endAction, 0);
		addAction(startAction, 0);
	}

	/**
	 * @return the actions
	 */
	private List<Action> getActions() {
		if (actions == null) {
			actions = new ArrayList<Action>();
		}
		return actions;
	}

	/**
	 * @return iterator for the actions
	 */
	public Iterator<Action> getActionIterator() {
		return getActions().iterator();
	}

	/**
	 * @param actions
	 *            the actions to set
	 */
	public void setActions(List<Action> actions) {
		// A script must begin with StartAction and end with EndAction. An empty list fails at
		// get(0) with an IndexOutOfBoundsException before either check.
		if (!(actions.get(0) instanceof StartAction)) {
			throw new FoundationRuntimeException(
					"First action in a script must always be the start Action");
		}

		if (!(actions.get(actions.size() - 1) instanceof EndAction)) {
			throw new FoundationRuntimeException(
					"Last action in a script must always be the end Action");
		}

		// Elements are copied into this script's own list, so later changes to the argument list
		// do not affect it.
		getActions().clear();
		Iterator<Action> iter = actions.iterator();
		while (iter.hasNext()) {
			getActions().add(iter.next());
		}
	}

	/**
	 * @return the code
	 */
	public String getCode() {
		return code;
	}

	/**
	 * @param code
	 *            the code to set
	 */
	public void setCode(String code) {
		this.code = code;
		removeCachedInvoqScript(getId());
	}

	/**
	 * @return the scriptID
	 */
	public long getId() {
		return id;
	}

	/**
	 * @param id
	 *            the scriptID to set
	 */
	public void setId(long id) {
		this.id = id;
	}

	/**
	 * @return the scriptName
	 */
	public String getName() {
		return name;
	}

	/**
	 * @param name
	 *            the scriptName to set
	 */
	public void setName(String name) {
		this.name = name;
		removeCachedInvoqScript(getId());
	}

	/**
	 * @return the scriptNotes
	 */
	public String getNotes() {
		return notes;
	}

	/**
	 * @param notes
	 *            the scriptNotes to set
	 */
	public void setNotes(String notes) {
		this.notes = notes;
		removeCachedInvoqScript(getId());
	}

	/**
	 * @return the scriptType
	 */
	public ScriptType getType() {
		return type;
	}

	/**
	 * @param type
	 *            the scriptType to set
	 */
	public void setType(ScriptType type) {
		this.type = type;
		removeCachedInvoqScript(getId());
	}

	/**
	 * Add the specified action to the end of the list
	 * 
	 * @param action
	 */
	public void addAction(Action action) {
		// A null action is ignored. Inserting at the end index keeps EndAction last: with [Start,
		// End], the new action goes to index 1.
		if (action != null) {
			int listSize = getActions().size();
			int endActionIndex = listSize - 1;
			Action endAction = getActions().get(endActionIndex);
			if (endAction instanceof EndAction) {
				action.setActionContainer(this);
				getActions().add(endActionIndex, action);
			} else {
				throw new FoundationRuntimeException(
						"Last action in a script must always be the end Action");
			}
		}
	}

	/**
	 * This overload does not check ordering. Callers must keep StartAction first and EndAction
	 * last.
	 */
	public void addAction(Action action, int atIndex) {
		action.setActionContainer(this);
		getActions().add(atIndex, action);
	}

	public String generateInvoqScript(boolean useVerbose) {
		// One BeanShell interpreter instance is passed to every action, in list order.
		Interpreter interpreter = new Interpreter();
		StringBuffer invoqScriptBuffer = new StringBuffer();
		for (Action action : getActions()) {
			invoqScriptBuffer.append(action.generateInvoqScript(interpreter,
					useVerbose));
		}
		return invoqScriptBuffer.toString();
	}

	public String generateMetaData() {
		// Serializes the field directly. It is non-null because the constructor fills it.
		return ActionFactory.getXstream().toXML(actions);
	}

	public Action getNextAction(Action currentAction) {
		if (getActions().contains(currentAction)) {
			int index = getActions().lastIndexOf(currentAction);

			// The last action has no successor, so null marks the end of the script.
			if (index >= getActions().size() - 1) {
				return null;
			}

			return getActions().get(index + 1);
		} else {
			throw new FoundationRuntimeException(
					"Container doesn't contain action:" + currentAction);
		}
	}

	/**
	 * Builds the root with identification (name, id, category, version, description) and the code
	 * as CDATA. getType() and getScriptPackageVersion() must be non-null here.
	 */
	private String createXMLString() {
		Element root = new Element(DOC_ROOT);
		Document doc = new Document(root);
		Element identity = new Element(DOC_IDENT);
		Element script = new Element(DOC_SCRIPT);

		// Set the name
		// Set the id
		// Set the category
		identity.setAttribute("name", getName());
		identity.setAttribute("id", Long.toString(getId()));
		identity.setAttribute("category", getType().toString());

		// Set the version
		if (StringUtility.isEmptyString(getScriptPackageVersion().getVersion())) {
			// An empty version is written as "Unknown".
			identity.setAttribute("version", "Unknown");
		} else {
			identity.setAttribute("version", getScriptPackageVersion()
					.getVersion());
		}

		Element description = new Element(DOC_DESC);

		// Set the description (NOTES)
		description.setText(getNotes());

		// Add them to the identity header
		identity.addContent(description);

		// Add the identity to the root
		root.addContent(identity);

		// Set the code (CDATA)
		CDATA scriptData = new CDATA(getCode());
		// CDATA lets characters such as < and & in the code pass through unescaped.
		script.setContent(scriptData);

		// Add the script to the root
		root.addContent(script);

		// Write the data
		Format format = Format.getPrettyFormat();
		format.setIndent("  ");

		XMLOutputter outputter = new XMLOutputter(format);

		return outputter.outputString(doc);
	}

	public List<Object> registerRequired() {
		return createRequiredList(new Object[] { getId(), getName(), getType() });
	}

	/**
	 * @return the scriptPackageVersion
	 */
	public ScriptPackageVersion getScriptPackageVersion() {
		return scriptPackageVersion;
	}

	/**
	 * @param scriptPackageVersion
	 *            the scriptPackageVersion to set
	 */
	public void setScriptPackageVersion(
			ScriptPackageVersion scriptPackageVersion) {
		this.scriptPackageVersion = scriptPackageVersion;
		removeCachedInvoqScript(getId());
	}

	public InvoqScript getInvoqScript() {
		// The cache is checked by id on every call. On a miss, the XML is built and cached; the
		// setters of what the XML holds remove the entry for this id, so later edits are seen.
		invoqScript = getCachedInvoqScript(getId());

		if (invoqScript == null) {
			invoqScript = new InvoqScriptImpl();
			invoqScript.initialize(createXMLString());
			setCachedInvoqScript(getId(), invoqScript);
		}

		return invoqScript;
	}

	private static Object scLock = new Object();

	private static final String SCRIPT_CACHE_NAME = "scriptCache";

	/**
	 * Double-checked lock that creates the named cache once per JVM on the singleton CacheManager,
	 * using its default cache configuration.
	 */
	private static Cache getScriptCache() {
		if (scriptCache == null) {
			synchronized (scLock) {
				if (scriptCache == null) {
					CacheManager singletonManager = CacheManager.create();
					singletonManager.addCache(SCRIPT_CACHE_NAME);
					scriptCache = singletonManager.getCache(SCRIPT_CACHE_NAME);
				}
			}
		}

		return scriptCache;
	}

	/**
	 * Gets the invoq script from the cache if it's been set
	 * 
	 * @param scriptId
	 * @return
	 */
	private static InvoqScript getCachedInvoqScript(long scriptId) {
		net.sf.ehcache.Element cacheElement = getScriptCache().get(scriptId);
		// A missing or expired entry yields null, and the caller rebuilds.
		if (cacheElement == null) {
			return null;
		}

		return (InvoqScript) cacheElement.getObjectValue();
	}

	/**
	 * Sets the invoqScript in the cache
	 * 
	 * @param scriptId
	 * @param invoqScript
	 */
	private static void setCachedInvoqScript(long scriptId,
			InvoqScript invoqScript) {
		// The long id is boxed to a Long key, matching the key used in get.
		net.sf.ehcache.Element cacheElement = new net.sf.ehcache.Element(
				scriptId, invoqScript);
		getScriptCache().put(cacheElement);
	}

	/**
	 * Removes the invoqScript of this id from the cache, if the cache exists
	 * 
	 * @param scriptId
	 */
	private static void removeCachedInvoqScript(long scriptId) {
		if (scriptCache != null) {
			scriptCache.remove(scriptId);
		}
	}
}
