/*
 * Holds one InvoqScript as an ordered list of actions bracketed by a StartAction and an EndAction,
 * plus identity and descriptive fields. New actions go in before the trailing EndAction, and the
 * list is walked in order to emit script text through one shared BeanShell interpreter, or
 * serialized with XStream. getInvoqScript turns name, id, type, package version, notes and code
 * into an XML string, initializes an InvoqScriptImpl from it and keeps the result in a static
 * Ehcache cache keyed by id. Setters for the fields that feed that XML evict the entry so the next
 * call rebuilds it.
 */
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
 * Default implementation of the Script interface, which represents an InvoqScript.
 */
public class ScriptImpl extends FoundationObject implements Script, Serializable {
	private static final long serialVersionUID = -1439831991030046112L;
	
	// XML document node names:
	public static final String DOC_ROOT = "";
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
    
    //
    // Script cache
    //
    
    private static Cache scriptCache;
    private static Object scLock = new Object();
    private static final String SCRIPT_CACHE_NAME = "";
    
    //
    // Constructors
    //
    
    /**
     * Creates and instantiates a new ScriptImpl object with a start action and an end action.
     */
    public ScriptImpl() {
    	// EndAction is inserted at index 0 first, then StartAction at index 0 pushes it right,
    	// giving [Start, End]; addAction(Action) relies on that trailing end element existing.
    	StartAction startAction = new StartAction();
    	addAction(new EndAction(), 0);
    	addAction(startAction, 0);
    }
    
    //
    // Actions
    //
    
    private List<Action> getActions() {
    	// Created lazily, but the constructor already fills it, so it is normally non-empty.
    	if (actions == null)
    		actions = new ArrayList<Action>();
    	return actions;
    }
    
    @Override
    public Iterator<Action> getActionIterator() {
    	return getActions().iterator();
    }
    
    @Override
    public void setActions(List<Action> newActions) {
    	// An empty list fails here with IndexOutOfBoundsException before the marker checks run;
    	// both checks come before clear, so a rejected list leaves the current actions untouched.
    	if (!(newActions.get(0) instanceof StartAction))
    		throw new FoundationRuntimeException(strings[1]);
    	if (!(newActions.get(newActions.size() - 1) instanceof EndAction))
    		throw new FoundationRuntimeException(strings[0]);
    	// The existing list is cleared and refilled rather than replaced by newActions, so later
    	// changes to the caller's list do not show here.
    	getActions().clear();
    	for (Action action: newActions) {
    		getActions().add(action);
    	}
    }
    
    //
    // Getters and Setters
    //
    
    @Override
    public String getCode() {
		return code;
	}
	@Override
	public void setCode(String code) {
		this.code = code;
		removeCachedInvoqScript(getId());
	}
	@Override
	public long getId() {
        return this.id;
    }
    @Override
    public void setId(long id) {
        this.id = id;
    }
    @Override
    public String getName() {
        return this.name;
    }
    @Override
    public void setName(String name) {
        this.name = name;
        removeCachedInvoqScript(getId());
    }
    @Override
    public String getNotes() {
        return this.notes;
    }
    @Override
    public void setNotes(String notes) {
        this.notes = notes;
        removeCachedInvoqScript(getId());
    }
    @Override
    public ScriptType getType() {
        return this.type;
    }
    @Override
    public void setType(ScriptType type) {
        this.type = type;
        removeCachedInvoqScript(getId());
    }
    
    //
    // API methods
    //
    
    @Override
    public void addAction(Action action) {
    	if (action != null) {
    		// Example: for [Start, End] the size is 2 and endIndex is 1, so the action lands at
    		// index 1, giving [Start, A, End]. A null action is skipped.
    		int endIndex = getActions().size() - 1;
    		if (!(getActions().get(endIndex) instanceof EndAction))
    			throw new FoundationRuntimeException(strings[0]);
    	    action.setActionContainer(this);
    		getActions().add(endIndex, action);
    	}
    }
    
    @Override
    public void addAction(Action action, int index) {
	    // No marker check here: index must be within 0..size or the list throws
	    // IndexOutOfBoundsException, and nothing stops an insert before StartAction or after
	    // EndAction.
	    action.setActionContainer(this);
		getActions().add(index, action);
    }
    
    @Override
    public String generateInvoqScript(boolean isDesignMode) {
        // One interpreter is shared by every action in list order, so state that one action sets
        // in it is visible to the actions after it.
        Interpreter bshInterpreter = new Interpreter();
    	StringBuffer buffer = new StringBuffer();
    	for (Action action: getActions()) {
    		buffer.append(action.generateInvoqScript(bshInterpreter, isDesignMode));
    	}
        return buffer.toString(); 
    }
    
    @Override
    public String generateMetaData() {
	    // Serializes the actions field directly, StartAction and EndAction included.
	    return ActionFactory.getXstream().toXML(actions);
    }
    
	@Override
	public Action getNextAction(Action action) {
	    if (getActions().contains(action)) {
		    // lastIndexOf means a duplicated action resolves to its last occurrence. Example: in
		    // [Start, A, End], A gives index 1 and returns End, while End gives index 2, which is
		    // >= size - 1, so null.
		    int nextMinusOne = getActions().lastIndexOf(action);
		    if (nextMinusOne >= getActions().size() - 1)
			    return null;
	        return getActions().get(nextMinusOne + 1);
	    }
    	// Reached only when the action is not in the list.
    	throw new FoundationRuntimeException(strings[8] + action);
	}
    
    /**
     * Returns the script's data in a formatted xml String.
     */
    private String createXMLString() {
        Element root = new Element(DOC_ROOT);
        Document doc = new Document(root);

        // create the script identification Element:
        Element ident = new Element(DOC_IDENT);
        Element script = new Element(DOC_SCRIPT);
        // getType() and getScriptPackageVersion() must be non-null here, or a NullPointerException
        // is thrown.
        ident.setAttribute(strings[2], getName());
        ident.setAttribute(strings[3], Long.toString(getId()));
        ident.setAttribute(strings[6], getType().toString());
        // An empty package version is written as a fixed fallback attribute value instead.
        if (StringUtility.isEmptyString(getScriptPackageVersion().getVersion())) {
            ident.setAttribute(strings[7], strings[4]);
        } else
            ident.setAttribute(strings[7], getScriptPackageVersion().getVersion());
        Element notes = new Element(DOC_DESC);
        notes.setText(getNotes());
        ident.addContent(notes);
        root.addContent(ident);
        
        // create the script element Element:
        script.setContent(new CDATA(getCode()));
        root.addContent(script);
        
        Format format = Format.getPrettyFormat();
        format.setIndent(strings[5]);
        return new XMLOutputter(format).outputString(doc);
    }

	public List<Object> registerRequired() {
		return createRequiredList(new Object[] {
				getId(),
				getName(),
				getType()
		});
	}

	@Override
	public ScriptPackageVersion getScriptPackageVersion() {
		return scriptPackageVersion;
	}

	@Override
	public void setScriptPackageVersion(ScriptPackageVersion scriptPackageVersion) {
		this.scriptPackageVersion = scriptPackageVersion;
		removeCachedInvoqScript(getId());
	}

	@Override
	public InvoqScript getInvoqScript() {
		// The field is overwritten from the cache on every call, so it only mirrors the last
		// lookup; two instances with the same id share one cache entry.
		invoqScript = getCachedInvoqScript(getId());
		if (invoqScript == null) {
			invoqScript = new InvoqScriptImpl();
			// The script is initialized from the XML before it is put in the cache.
			invoqScript.initialize(createXMLString());
			setCachedInvoqScript(getId(), invoqScript);
		}
    	return invoqScript;
	}
	
	private static Cache getScriptCache() {
		if (scriptCache == null) {
			// Double-checked locking: the second null test stops two threads that both passed the
			// first test from each adding the cache to the shared CacheManager.
			synchronized (scLock) {
				if (scriptCache == null) {
					CacheManager cacheManager = CacheManager.create();
					cacheManager.addCache(SCRIPT_CACHE_NAME);
					scriptCache = cacheManager.getCache(SCRIPT_CACHE_NAME);
				}
			}
		}
		return scriptCache;
	}
	
	private static InvoqScript getCachedInvoqScript(long id) {
		Cache cache = getScriptCache();
		// The long id is boxed to a Long key, matching the key built in setCachedInvoqScript.
		net.sf.ehcache.Element element = cache.get(id);
		if (element == null)
			return null;
		return (InvoqScript)element.getObjectValue();
	}
	
	private static void setCachedInvoqScript(long id, InvoqScript script) {
		net.sf.ehcache.Element element = new net.sf.ehcache.Element(id, script);
		getScriptCache().put(element);
	}
	
	private static void removeCachedInvoqScript(long id) {
		// If the cache was never created it holds no entries, so this avoids creating it just to
		// remove one.
		if (scriptCache != null)
			scriptCache.remove(id);
	}
	
	//
	// String Externalization
	//
	private static final String[] strings;
	static {
		// Messages and attribute names are picked by position in this array, so reordering it
		// changes which text each call site uses.
		strings = new String[] { "", "", "", "", "", "", "", "", "" };
	}

}
