/*
 * Holds one version of a script package: its id, revision, version string, status, notes, owning
 * package name and the set of scripts it contains. Setters normalize input: non-positive ids and
 * revisions become 0, and blank version or notes strings fall back to the unset constants after
 * trimming. A null status or script set is rejected with ModelDataException. addScript links each
 * newly added script back to this version, and the lookup methods scan the script set one entry at
 * a time. The package reference is transient, so it comes back null after Java deserialization.
 */
package com.mitebex.apex.model.scripts.invoqscript;

import com.mitebex.apex.model.exceptions.ModelDataException;
import com.mitebex.apex.model.scripts.Script;
import com.mitebex.apex.model.scripts.ScriptPackage;
import com.mitebex.apex.model.scripts.ScriptPackageVersion;
import com.mitebex.apex.model.scripts.ScriptPackageVersionStatus;
import com.mitebex.apex.model.scripts.ScriptType;
import com.mitebex.foundation.FoundationObject;
import com.mitebex.foundation.type.Cacheable;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Basic implementation of {@code ScriptPackageVersion}.
 */
public class ScriptPackageVersionImpl extends FoundationObject implements ScriptPackageVersion, Cacheable {

  private static final long serialVersionUID = 7189168686053274703L;

  private static final String[] STRINGS = { decode(""), decode("") };

  private long id;
  private long revision;
  private String version;
  private String scriptPackageName;
  private ScriptPackageVersionStatus status;
  private String notes;
  private transient ScriptPackage scriptPackage;
  /**
   * A HashSet, so whether two scripts count as duplicates depends on the Script equals and
   * hashCode methods.
   */
  private Set<Script> scripts;

  /**
   * Basic constructor.
   */
  public ScriptPackageVersionImpl() {
    id = 0;
    revision = 0;
    version = UNSET_VERSION;
    status = ScriptPackageVersionStatus.DEVELOPMENT;
    notes = UNSET_NOTES;
    scriptPackage = null;
    // Starting with an empty set lets addScript and the lookups work before setScripts is ever
    // called; scriptPackageName stays null here.
    scripts = new HashSet<Script>();

  }

  /**
   * Build a copy of a script package version, with a new script package name.
   *
   * @param version Original version
   * @param scriptPackageName New script package name
   */
  public ScriptPackageVersionImpl(ScriptPackageVersion version, String scriptPackageName) {
    // The owning package is not carried over, and the copied scripts are shared objects that still
    // point to their original version, since setScriptPackageVersion is not called for them.
    id = version.getId();
    revision = version.getRevision();
    this.version = version.getVersion();
    status = version.getStatus();
    notes = version.getNotes();
    this.scriptPackageName = scriptPackageName;

    scripts = new HashSet<Script>();
    for (Script script : version.getScripts()) {
      scripts.add(script);
    }
  }

  /**
   * Restores a string stored in encoded form.
   */
  private static String decode(String encoded) {
    char[] chars = encoded.toCharArray();
    for (int i = 0; i < chars.length; i++) {
      int key;
      switch (i % 5) {
        case 0:
          key = 113;
          break;
        case 1:
          key = 51;
          break;
        case 2:
          key = 57;
          break;
        case 3:
          key = 14;
          break;
        default:
          key = 66;
          break;
      }
      chars[i] = (char) (chars[i] ^ key);
    }
    return new String(chars).intern();
  }

  @Override
  public long getId() {
    return id;
  }

  @Override
  public long getRevision() {
    return revision;
  }

  @Override
  public String getVersion() {
    return version;
  }

  @Override
  public ScriptPackageVersionStatus getStatus() {
    return status;
  }

  @Override
  public String getNotes() {
    return notes;
  }

  @Override
  public void setId(long id) {
    // Any non-positive id is stored as 0, so setId(-5) leaves the object in the same state as a
    // new one.
    if (id <= 0) {
      this.id = 0;
      return;
    }
    this.id = id;
  }

  @Override
  public void setRevision(long revision) {
    if (revision <= 0) {
      this.revision = 0;
      return;
    }
    this.revision = revision;
  }

  /**
   * Sets the version string.
   *
   * @param version Version string
   */
  @Override
  public void setVersion(String version) {
    // Trimming comes before the emptiness check, so "  " becomes UNSET_VERSION and " 1.2 " is
    // stored as "1.2".
    if (version != null) {
      version = version.trim();
    }
    if (version == null || version.length() == 0) {
      this.version = UNSET_VERSION;
      return;
    }
    this.version = version;
  }

  /**
   * Sets the status.
   *
   * @param status Status. Must not be {@code null}.
   */
  @Override
  public void setStatus(ScriptPackageVersionStatus status) {
    if (status == null) {
      throw new ModelDataException(STRINGS[1]);
    }
    this.status = status;
  }

  /**
   * Sets the notes.
   *
   * @param notes Notes.
   */
  @Override
  public void setNotes(String notes) {
    if (notes != null) {
      notes = notes.trim();
    }
    if (notes == null || notes.length() == 0) {
      this.notes = UNSET_NOTES;
      return;
    }
    this.notes = notes;
  }

  @Override
  public ScriptPackage getScriptPackage() {
    return scriptPackage;
  }

  @Override
  public void setScriptPackage(ScriptPackage scriptPackage) {
    this.scriptPackage = scriptPackage;
  }

  /**
   * Returns the live set, so scripts added to it directly are not linked back to this version.
   */
  @Override
  public Set<Script> getScripts() {
    return this.scripts;
  }

  /**
   * Sets script library.
   *
   * @param scripts Library. Must not be {@code null}.
   */
  @Override
  public void setScripts(Set<Script> scripts) {
    if (scripts == null) {
      throw new ModelDataException(STRINGS[0]);
    }
    // The given set is kept as the field itself, so later changes the caller makes to it show up
    // here.
    this.scripts = scripts;
  }

  /** {@inheritDoc} */
  @Override
  public boolean addScript(Script script) {
    boolean result = false;
    // Set.add returns false for a script that is already present, so a duplicate is neither linked
    // again nor reported as added.
    if (getScripts().add(script) == true) {
      script.setScriptPackageVersion(this);
      result = true;
    }
    return result;
  }

  @Override
  public Script getScript(String lookupScriptName, ScriptType type) {
    // A null name throws NullPointerException here. Matching ignores case, so "Main " finds a
    // script named "main". If several scripts match, the HashSet iteration order decides which one
    // is returned.
    lookupScriptName = lookupScriptName.trim();
    for (Script script : getScripts()) {
      if (script.getType() == type && script.getName().equalsIgnoreCase(lookupScriptName)) {
        return script;
      }
    }
    return null;
  }

  @Override
  public Script getScript(String lookupScriptName) {
    // Same as the typed lookup, but a script of any type with that name can match.
    lookupScriptName = lookupScriptName.trim();
    for (Script script : getScripts()) {
      if (script.getName().equalsIgnoreCase(lookupScriptName)) {
        return script;
      }
    }
    return null;
  }

  @Override
  public List<Script> getScriptsByType(ScriptType type) {
    List<Script> result = new ArrayList<Script>();
    for (Script script : getScripts()) {
      if (script.getType() == type) {
        result.add(script);
      }
    }
    return result;
  }

  @Override
  public Script getMainScript() {
    // The main script is the first PROCESS script in set iteration order, so if there are several
    // PROCESS scripts, which one is returned is not fixed.
    List<Script> mainScripts = getScriptsByType(ScriptType.PROCESS);
    if (mainScripts == null || mainScripts.size() == 0) {
      return null;
    }

    // Always return the first main
    return mainScripts.get(0);
  }

  @Override
  public String getScriptPackageName() {
    return scriptPackageName;
  }

  @Override
  public void setScriptPackageName(String scriptPackageName) {
    // Stored exactly as given, without the trimming that setVersion and setNotes apply.
    this.scriptPackageName = scriptPackageName;
  }

}
