/*
 * Holds a user script as an ordered list of actions that must begin with a StartAction and end
 * with an EndAction, together with its id, name, type, notes, code and package version.
 * generateInvoqScript walks the list with one shared bsh Interpreter and concatenates each
 * action's output, and generateMetaData serializes the list through XStream. getInvoqScript builds
 * an XML document from the metadata and code, initializes an InvoqScriptImpl with it, and caches
 * the result under the script's id in an Ehcache cache created lazily and shared by all instances.
 * setCode, setName, setNotes, setType and setScriptPackageVersion each evict the cached entry for
 * the current id, because createXMLString reads all of these values.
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
 * Defines a user defined script.
 */
public class ScriptImpl extends FoundationObject implements Script, Serializable {

    private static final long       serialVersionUID  = -1439831991030046112L;

    public static final String      DOC_ROOT = "";
    public static final String      DOC_IDENT = "";
    public static final String      DOC_SCRIPT = "";

    private long                    id;
    private ScriptType              type;
    private String                  name;
    private String                  notes;
    private String                  code;
    private List<Action>            actions;
    private ScriptPackageVersion    scriptPackageVersion;

    /**
     * Created on first use by getScriptCache; volatile so that the unsynchronized null check sees
     * a fully published reference.
     */
    private static volatile Cache   scriptCache;
    /**
     * The monitor for the double-checked creation of scriptCache.
     */
    private static final Object     scLock;

    private static final String     SCRIPT_CACHE_NAME;

    /**
     * Used by index: 0 is the notes element name, 1 the fallback revision value, 2 and 4 to 7 the
     * script attribute names, 3 the XML indent, and 8 to 10 the exception messages.
     */
    private static final String[]   strings;

    // Decodes the cache name and the encoded string table.
    static {
        String[] decoded = new String[11];
        String cacheName = null;
        int index = 0;
        String encoded = "";
        int nextCase = 10;
        decode: while (true) {
            int currentCase = nextCase;
            char[] chars = encoded.toCharArray();
            int length = chars.length;
            int position = 0;
            int limit = length;
            char[] buffer = chars;
            int state;
            if (length <= 1) {
                state = 0;
            } else {
                state = 1;
            }
            while (true) {
                if (state == 0) {
                    char[] current = buffer;
                    int offset = position;
                    while (true) {
                        char ch = current[offset];
                        int key;
                        switch (position % 5) {
                            case 0:
                                key = 127;
                                break;
                            case 1:
                                key = 81;
                                break;
                            case 2:
                                key = 96;
                                break;
                            case 3:
                                key = 92;
                                break;
                            default:
                                key = 36;
                                break;
                        }
                        current[offset] = (char) (ch ^ key);
                        position++;
                        if (limit != 0) {
                            break;
                        }
                        current = buffer;
                        offset = limit;
                    }
                    state = 1;
                    continue;
                }
                if (limit <= position) {
                    String value = new String(buffer).intern();
                    switch (currentCase) {
                        case 0:
                            decoded[index] = value;
                            index = 2;
                            encoded = "";
                            nextCase = 1;
                            continue decode;
                        case 1:
                            decoded[index] = value;
                            index = 3;
                            encoded = "";
                            nextCase = 2;
                            continue decode;
                        case 2:
                            decoded[index] = value;
                            index = 4;
                            encoded = "";
                            nextCase = 3;
                            continue decode;
                        case 3:
                            decoded[index] = value;
                            index = 5;
                            encoded = "";
                            nextCase = 4;
                            continue decode;
                        case 4:
                            decoded[index] = value;
                            index = 6;
                            encoded = "";
                            nextCase = 5;
                            continue decode;
                        case 5:
                            decoded[index] = value;
                            index = 7;
                            encoded = "";
                            nextCase = 6;
                            continue decode;
                        case 6:
                            decoded[index] = value;
                            index = 8;
                            encoded = "";
                            nextCase = 7;
                            continue decode;
                        case 7:
                            decoded[index] = value;
                            index = 9;
                            encoded = "";
                            nextCase = 8;
                            continue decode;
                        case 8:
                            decoded[index] = value;
                            index = 10;
                            encoded = "";
                            nextCase = 9;
                            continue decode;
                        case 9:
                            decoded[index] = value;
                            break decode;
                        case 10:
                            cacheName = value;
                            encoded = "";
                            nextCase = -1;
                            continue decode;
                        default:
                            decoded[index] = value;
                            index = 1;
                            encoded = "";
                            nextCase = 0;
                            continue decode;
                    }
                }
                state = 0;
            }
        }
        SCRIPT_CACHE_NAME = cacheName;
        strings = decoded;
        // The lock is created in the class initializer, so it already exists before any call to
        // getScriptCache can synchronize on it.
        scLock = new Object();
    }

    /**
     * Both actions are inserted at index 0, end first, so the list becomes [Start, End]; inserting
     * them in the other order would put the EndAction first.
     */
    public ScriptImpl() {
        StartAction startAction = new StartAction();
        EndAction endAction = new EndAction();
        addAction(endAction, 0);
        addAction(startAction, 0);
    }

    /**
     * Creates the list lazily; the constructor's addAction calls trigger this, so the list is
     * non-null once construction finishes.
     */
    private List<Action> getActions() {
        if (actions == null) {
            actions = new ArrayList<Action>();
        }
        return actions;
    }

    @Override
    public Iterator<Action> getActionIterator() {
        return getActions().iterator();
    }

    /**
     * Requires the first element to be a StartAction and the last an EndAction, otherwise it
     * throws with strings[8] or strings[9]; an empty list fails at get(0). Elements are copied
     * into this script's own list, so later changes to the argument list do not affect it.
     */
    @Override
    public void setActions(List<Action> actions) {
        if (!(actions.get(0) instanceof StartAction)) {
            throw new FoundationRuntimeException(strings[8]);
        }

        if (!(actions.get(actions.size() - 1) instanceof EndAction)) {
            throw new FoundationRuntimeException(strings[9]);
        }
        getActions().clear();
        for (Action selectedAction : actions) {
            getActions().add(selectedAction);
        }
    }

    @Override
    public String getCode() {
        return code;
    }

    @Override
    public void setCode(String code) {
        this.code = code;
        ScriptImpl.removeCachedInvoqScript(getId());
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
    public String getName() {
        return name;
    }

    @Override
    public void setName(String name) {
        this.name = name;
        ScriptImpl.removeCachedInvoqScript(getId());
    }

    @Override
    public String getNotes() {
        return this.notes;
    }

    @Override
    public void setNotes(String notes) {
        this.notes = notes;
        ScriptImpl.removeCachedInvoqScript(getId());

    }

    @Override
    public ScriptType getType() {
        return type;
    }

    @Override
    public void setType(ScriptType type) {
        this.type = type;
        ScriptImpl.removeCachedInvoqScript(getId());
    }

    @Override
    public void addAction(Action recipeAction) {
        if (recipeAction != null) {
            int endActionIndex = getActions().size() - 1;
            Action endAction = getActions().get(endActionIndex);
            if (!(endAction instanceof EndAction))
                throw new FoundationRuntimeException(strings[9]);
            recipeAction.setActionContainer(this);
            getActions().add(endActionIndex, recipeAction);
        }
    }

    @Override
    public void addAction(Action recipeAction, int position) {
        recipeAction.setActionContainer(this);
        getActions().add(position, recipeAction);
    }

    @Override
    public String generateInvoqScript(boolean addComments) {
        Interpreter interpreter = new Interpreter();
        StringBuilder buffer = new StringBuilder();
        for (Action action : getActions()) {
            String scriptCode = action.generateInvoqScript(interpreter, addComments);
            buffer.append(scriptCode);
        }
        return buffer.toString();
    }

    @Override
    public String generateMetaData() {
        return ActionFactory.getXstream().toXML(actions);
    }

    @Override
    public Action getNextAction(Action recipeAction) {
        if (!getActions().contains(recipeAction)) {
            throw new FoundationRuntimeException(strings[10] + recipeAction);
        }
        int index = getActions().lastIndexOf(recipeAction);
        if (index < getActions().size() - 1) {
            return getActions().get(index + 1);
        } else {
            return null;
        }
    }

    /**
     * Builds a root element holding a script element (attributes plus a notes child) followed by a
     * code element with the code as CDATA. The package version, its package and the type must be
     * non-null.
     */
    private String createXMLString() {
        Element root = new Element(DOC_ROOT);
        Document doc = new Document(root);

        Element scriptElement = new Element(DOC_SCRIPT);
        Element codeElement = new Element(DOC_IDENT);

        scriptElement.setAttribute(strings[2], getScriptPackageVersion().getScriptPackage().getName());
        scriptElement.setAttribute(strings[5], getName());
        scriptElement.setAttribute(strings[4], Long.toString(getId()));
        scriptElement.setAttribute(strings[7], getType().toString());

        // An empty version string writes strings[1] as the revision attribute; otherwise the
        // numeric revision is written.
        if (StringUtility.isEmptyString(getScriptPackageVersion().getVersion())) {
            scriptElement.setAttribute(strings[6], strings[1]);
        } else {
            scriptElement.setAttribute(strings[6], Long.toString(getScriptPackageVersion().getRevision()));
        }

        Element notesElement = new Element(strings[0]);
        notesElement.setText(getNotes());
        scriptElement.addContent(notesElement);

        root.addContent(scriptElement);

        codeElement.setContent(new CDATA(getCode()));
        root.addContent(codeElement);

        // Pretty format with its indent replaced by strings[3].
        Format prettyFormat = Format.getPrettyFormat();
        prettyFormat.setIndent(strings[3]);
        XMLOutputter xmlOutp = new XMLOutputter(prettyFormat);
        return xmlOutp.outputString(doc);
    }

    /**
     * Passes the id, name and type, in that order, to createRequiredList.
     */
    public List<Object> registerRequired() {
        return createRequiredList(new Object[] {getId(), getName(), getType()});
    }

    @Override
    public ScriptPackageVersion getScriptPackageVersion() {
        return scriptPackageVersion;
    }

    @Override
    public void setScriptPackageVersion(ScriptPackageVersion scriptPackageVersion) {
        this.scriptPackageVersion = scriptPackageVersion;
        ScriptImpl.removeCachedInvoqScript(getId());
    }

    @Override
    public InvoqScript getInvoqScript() {
        InvoqScript invoqScript = ScriptImpl.getCachedInvoqScript(getId());
        if (invoqScript == null) {
            invoqScript = new InvoqScriptImpl();
            String scriptXML = createXMLString();
            invoqScript.initialize(scriptXML);
            ScriptImpl.setCachedInvoqScript(getId(), invoqScript);
        }
        return invoqScript;
    }

    /**
     * Double-checked locking: only the first caller creates the cache through the shared
     * CacheManager, and later callers skip the lock once the volatile field is set.
     */
    private static Cache getScriptCache() {
        if (scriptCache == null) {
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

    /**
     * The long id is boxed to the same Long key that setCachedInvoqScript uses; returns null when
     * no element exists.
     */
    private static InvoqScript getCachedInvoqScript(long id) {
        net.sf.ehcache.Element element = getScriptCache().get(id);
        if (element == null)
            return null;
        else
            return (InvoqScript) element.getObjectValue();
    }

    private static void setCachedInvoqScript(long id, InvoqScript invoqScript) {
        net.sf.ehcache.Element element = new net.sf.ehcache.Element(Long.valueOf(id), invoqScript);
        getScriptCache().put(element);
    }

    /**
     * Does not create the cache; if it has never been created, nothing can be cached yet, so there
     * is nothing to remove.
     */
    private static void removeCachedInvoqScript(long id) {
        if (scriptCache != null)
            scriptCache.remove(Long.valueOf(id));
    }
}
