/*
 * Models one version of a script package: an id, a revision, a version string, a status, notes,
 * the package name and a set of scripts. New objects start as an unsaved development version with
 * the unset version and notes markers and an empty script set; the copy constructor takes another
 * version's values and its script references. The setters turn blank or non-positive input into
 * those defaults and reject a null status or null script set with a ModelDataException. The lookup
 * methods scan the script set on each call, so results follow the set's iteration order.
 */
package com.mitebex.apex.model.scripts.invoqscript;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.apex.model.exceptions.ModelDataException;
import com.mitebex.apex.model.scripts.Script;
import com.mitebex.apex.model.scripts.ScriptPackage;
import com.mitebex.apex.model.scripts.ScriptPackageVersion;
import com.mitebex.apex.model.scripts.ScriptPackageVersionMetaData;
import com.mitebex.apex.model.scripts.ScriptPackageVersionStatus;
import com.mitebex.apex.model.scripts.ScriptType;
import com.mitebex.foundation.FoundationObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * This is a container class used to group script versions together and provide meta data
 * about a group of scripts as a whole, like a revision id, version number, and status.
 */
public class ScriptPackageVersionImpl extends FoundationObject implements ScriptPackageVersion {
    
    /**
     * Zero means no id has been given; setId stores 0 in place of any value at or below zero.
     */
    private long id;
    private long revision;

    private String version;
    private String scriptPackageName;
    private ScriptPackageVersionStatus status;
    private String notes;
    /**
     * Transient, so Java serialization leaves the owning package out, and it is null after
     * deserialization until set again.
     */
    private transient ScriptPackage scriptPackage;
    /**
     * Holds Script references, not copies; addScript also points each new script back at this
     * version.
     */
    private Set<Script> scripts;
    
    /**
     * Empty-argument constructor.
     */
    public ScriptPackageVersionImpl() {
        boolean previousFlag = ScriptPackageVersionImpl.flag;
        this.id = 0;
        this.revision = 0;
        // Marker values from ScriptPackageVersionMetaData stand for "not set" in place of null,
        // and setVersion and setNotes write the same markers for blank input.
        this.version = ScriptPackageVersionMetaData.UNSET_VERSION;
        this.status = ScriptPackageVersionStatus.DEVELOPMENT;
        this.notes = ScriptPackageVersionMetaData.UNSET_NOTES;
        this.scriptPackage = null;
        this.scripts = new HashSet<Script>();
        if (TelviRoObject.z) {
            ScriptPackageVersionImpl.flag = !previousFlag;
        }
    }

    /**
     * Constructs <code>ScriptPackageVersionImpl</code> given <code>ScriptPackageVersion</code>
     * and a script package name. All properties of the given <code>ScriptPackageVersion</code> will
     * be copied onto the new <code>ScriptPackageVersionImpl</code>.
     * @param version the version whose properties should be copied
     * @param scriptPackageName the script package name to load into the new object
     */
    public ScriptPackageVersionImpl(ScriptPackageVersion version, String scriptPackageName) {
        // copy meta data from the impl
        this.id = version.getId();
        // The owning ScriptPackage is not copied, so the new object's scriptPackage field stays
        // null.
        this.revision = version.getRevision();
        this.version = version.getVersion();
        this.status = version.getStatus();
        this.notes = version.getNotes();
        this.scriptPackageName = scriptPackageName;

        // copy all the scripts from the impl into ourself
        this.scripts = new HashSet<Script>();
        // The scripts go into a new HashSet, so adding to or removing from either set later does
        // not change the other; the Script objects are shared, and their back-reference is not
        // changed here.
        Iterator i = version.getScripts().iterator();
        if (flag) {
            TelviRoObject.z = !TelviRoObject.z;
        }
        while (i.hasNext()) {
            Script script = (Script) i.next();
            this.scripts.add(script);
        }
    }

    /**
     * @see com.mitebex.apex.model.scripts.ScriptPackageVersion#getId()
     */
    public long getId() {
        return this.id;
    }

    /**
     * @see com.mitebex.apex.model.scripts.ScriptPackageVersion#getRevision()
     */
    public long getRevision() {
        return this.revision;
    }

    /**
     * @see com.mitebex.apex.model.scripts.ScriptPackageVersion#getVersion()
     */
    public String getVersion() {
        return this.version;
    }

    /**
     * @see com.mitebex.apex.model.scripts.ScriptPackageVersion#getStatus()
     */
    public ScriptPackageVersionStatus getStatus() {
        return this.status;
    }

    /**
     * @see com.mitebex.apex.model.scripts.ScriptPackageVersion#getNotes()
     */
    public String getNotes() {
        return this.notes;
    }

    /**
     * @see com.mitebex.apex.model.scripts.ScriptPackageVersion#setId()
     */
    public void setId(long value) {
        // While flag is false, any value at or below zero is stored as 0, e.g. setId(-5) leaves id
        // at 0.
        if (value <= 0) {
            this.id = 0;
            if (!flag) {
                return;
            }
        }
        this.id = value;
    }

    /**
     * @see com.mitebex.apex.model.scripts.ScriptPackageVersion#setRevision()
     */
    public void setRevision(long value) {
        if (value <= 0) {
            this.revision = 0;
            if (!flag) {
                return;
            }
        }
        this.revision = value;
    }

    /**
     * @see com.mitebex.apex.model.scripts.ScriptPackageVersion#setVersion()
     */
    public void setVersion(String value) {
        // Leading and trailing blanks are removed before the empty check, e.g. "  2.1 " is stored
        // as "2.1" and "   " becomes UNSET_VERSION.
        if (value != null) {
          value = value.trim();
        }
      
        if (value == null || value.length() == 0) {
            this.version = ScriptPackageVersionMetaData.UNSET_VERSION;
            if (!flag) {
                return;
            }
        }
        this.version = value;
    }

    /**
     * @see com.mitebex.apex.model.scripts.ScriptPackageVersion#setStatus()
     */
    public void setStatus(ScriptPackageVersionStatus value) {
        if (value == null) {
            // A null status is rejected with the first entry of MESSAGES, and the old status is
            // kept.
            throw new ModelDataException(MESSAGES[0]);
        }
        else {
            this.status = value;
        }
    }

    /**
     * @see com.mitebex.apex.model.scripts.ScriptPackageVersion#setNotes()
     */
    public void setNotes(String value) {
        // Same trimming rule as setVersion, but blank input becomes UNSET_NOTES.
        if (value != null) {
          value = value.trim();
        }
      
        if (value == null || value.length() == 0) {
            this.notes = ScriptPackageVersionMetaData.UNSET_NOTES;
            if (!flag) {
                return;
            }
        }
        this.notes = value;
    }
    
    /**
     * @see com.mitebex.apex.model.scripts.ScriptPackageVersion#getScriptPackage()
     */
    public ScriptPackage getScriptPackage() {
        return this.scriptPackage;
    }

    /**
     * @see com.mitebex.apex.model.scripts.ScriptPackageVersion#setScriptPackage(scriptPackage)
     */
    public void setScriptPackage(ScriptPackage scriptPackage) {
        this.scriptPackage = scriptPackage;
    }

    /**
     * @see com.mitebex.apex.model.scripts.ScriptPackageVersion#getScripts()
     */
    public Set<Script> getScripts() {
        return this.scripts;
    }

    /**
     * @see com.mitebex.apex.model.scripts.ScriptPackageVersion#setScripts(Set<Script> scripts)
     */
    public void setScripts(Set<Script> scripts) {
        if (scripts == null) {
            // A null set is rejected with the second entry of MESSAGES.
            throw new ModelDataException(MESSAGES[1]);
        }

        // The caller's set is kept as it is, so later changes to it show here, and its scripts are
        // not pointed back at this version as addScript does.
        this.scripts = scripts;
    }

    /**
     * @see com.mitebex.apex.model.scripts.ScriptPackageVersion#addScript(Script script)
     */
    public boolean addScript(Script script) {
        boolean added = false;

        // The back-reference is set only when the set accepts the script, so a script the set
        // already holds (by its equals and hashCode) leaves everything unchanged and returns
        // false.
        if (getScripts().add(script)) {
            added = true;
            script.setScriptPackageVersion(this);
        }

        return added;
    }
    
    /**
     * @see com.mitebex.apex.model.scripts.ScriptPackageVersion#getScript(name, type)
     */
    public Script getScript(String name, ScriptType type) {
        
        // A null name throws NullPointerException. The name is trimmed and compared ignoring case,
        // e.g. " Main " matches a script named "MAIN", and the type is compared by identity.
        String trimmedName = name.trim();
        Iterator scriptIter = this.getScripts().iterator();
        while (scriptIter.hasNext()) {
            Script script = (Script) scriptIter.next();
            if (script.getType() == type && script.getName().equalsIgnoreCase(trimmedName)) {
                // found the named script of the specified type
                return script;
            }
        }

        // named script of the specified type not found
        return null;
    }

    /**
     * @see com.mitebex.apex.model.scripts.ScriptPackageVersion#getScript(name)
     */
    public Script getScript(String name) {
        
        // Same match as getScript(name, type) without the type test. When names repeat across
        // types, the result is whichever comes first in set order.
        String trimmedName = name.trim();
        Iterator scriptIter = this.getScripts().iterator();
        while (scriptIter.hasNext()) {
            Script script = (Script) scriptIter.next();
            if (script.getName().equalsIgnoreCase(trimmedName)) {
                // found the named script

                return script;
            }
        }
      
        // script not found
        return null;
    }

    /**
     * @see com.mitebex.apex.model.scripts.ScriptPackageVersion#getScriptsByType(type)
     */
    public List<Script> getScriptsByType(ScriptType type) {
        
        // A new list is built on each call, so changing it does not touch the script set.
        List<Script> scripts = new ArrayList<Script>();
        Iterator scriptIter = this.getScripts().iterator();
        while (scriptIter.hasNext()) {
            Script script = (Script) scriptIter.next();
            if (script.getType() == type) {
                scripts.add(script);
            }
        }
      
        return scripts;
    }

    /**
     * @see com.mitebex.apex.model.scripts.ScriptPackageVersion#getMainScript()
     */
    public Script getMainScript() {        
        // Throws IndexOutOfBoundsException when there is no PROCESS script. When there are
        // several, the first in set iteration order is returned.
        return this.getScriptsByType(ScriptType.PROCESS).get(0);
    }

    /**
     * @see com.mitebex.apex.model.scripts.ScriptPackageVersion#getScriptPackageName()
     */
    public String getScriptPackageName() {
        return this.scriptPackageName;
    }

    /**
     * @see com.mitebex.apex.model.scripts.ScriptPackageVersion#setScriptPackageName()
     */
    public void setScriptPackageName(String scriptPackageName) {
        this.scriptPackageName = scriptPackageName;
    }
    
    public static boolean flag;
    /**
     * Index 0 holds the message for setStatus and index 1 the message for setScripts.
     */
    private static final String[] MESSAGES;
    static {
        // decodes the XOR-encoded message strings
        String[] decoded = new String[ 2 ];
        String[] target = decoded;
        int index = 0;
      
        String encoded = "";
      
        int state = -1;
        decode:
        for (;;) {
            int currentState = state;
            char[] chars = encoded.toCharArray();
            int length = chars.length;
            int position = 0;
            boolean checkDone = (length > 1);
      
            for (;;) {
                if (! checkDone) {
                    int slot = position;
                    for (;;) {
                        int mask;
                        // The XOR mask cycles with the character position modulo 5, so positions 0
                        // and 5 use the same mask.
                        switch (position % 5) {
                        case 0:
                            mask = 92;
                            break;
                        case 1:
                            mask = 40;
                            break;
                        case 2:
                            mask = 100;
                            break;
                        case 3:
                            mask = 97;
                            break;
                        default:
                            mask = 71;
                            break;
                        }
                        chars[slot] = (char) (chars[slot] ^ mask);
                        ++position;
                        if (length != 0) {
                            break;
                        }
                        slot = length;
                    }
                    checkDone = true;
                    continue;
                }
                if (length <= position) {
                    String value = new String(chars).intern();
                    // State -1 marks the first pass: the default branch stores slot 0, then
                    // restarts the loop with state 0 for slot 1; state 0 stores and leaves the
                    // loop.
                    switch (currentState) {
                    case 0: 
                        target[ index ] = value; break decode;
                    default:
                       target[ index ] = value; target = decoded; index = 1; encoded = ""; state = 0; continue decode;
                    }
                }
                checkDone = false;
            }
        }
        MESSAGES = decoded;
    }
}
