/*
 * Holds a script package's id, name, type, description, organization and set of versions. Its
 * setters normalize or reject input: a non-positive id becomes 0, names are trimmed, and a null
 * name, type or version set throws ModelDataException with a message from the string table. The
 * defaults are id 0, an empty name, the BUSINESS type, UNSET_DESCRIPTION and an empty HashSet of
 * versions. compareTo orders packages by name alone.
 */
package com.mitebex.apex.model.scripts.invoqscript;

import com.mitebex.apex.model.exceptions.ModelDataException;
import com.mitebex.apex.model.location.Organization;
import com.mitebex.apex.model.scripts.ScriptPackage;
import com.mitebex.apex.model.scripts.ScriptPackageType;
import com.mitebex.apex.model.scripts.ScriptPackageVersion;
import com.mitebex.foundation.FoundationObject;
import com.mitebex.foundation.type.Cacheable;

import java.util.HashSet;
import java.util.Set;

/**
 * Defines a user defined script package.
 */
public class ScriptPackageImpl extends FoundationObject implements ScriptPackage, Comparable, Cacheable {

    private static final long     serialVersionUID = 642680763821862022L;

    private long                  id               = 0;
    private String                name             = "";
    private ScriptPackageType     type             = ScriptPackageType.BUSINESS;
    private String                description      = UNSET_DESCRIPTION;
    private Organization          organization;
    /**
     * Starts as an empty set, so getVersions never returns null unless it is replaced through
     * setVersions, which rejects null.
     */
    private Set<ScriptPackageVersion> versions     = new HashSet<ScriptPackageVersion>();

    /**
     * Indexes 0, 1 and 2 hold the messages for a null name, a null version set and a null type.
     */
    private static final String[] strings;

    // Decodes the encoded string table.
    static {
        String[] decoded = new String[3];
        int index = 0;
        String encoded = "";
        int nextCase = -1;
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
                                key = 125;
                                break;
                            case 1:
                                key = 23;
                                break;
                            case 2:
                                key = 40;
                                break;
                            case 3:
                                key = 20;
                                break;
                            default:
                                key = 71;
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
                            break decode;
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
        strings = decoded;
    }

    @Override
    public long getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public ScriptPackageType getType() {
        return type;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public void setId(long id) {
        // Any value of zero or below is stored as 0, the same as the default. Example: -5 becomes
        // 0, and 7 stays 7.
        if (id <= 0) {
            this.id = 0;
        } else {
            this.id = id;
        }
    }

    @Override
    public void setName(String name) {
        // Null is rejected, while an empty or all-blank name is accepted and trims to "". Example:
        // "  abc " becomes "abc".
        if (name == null) {
            throw new ModelDataException(strings[0]);
        } else {
            this.name = name.trim();
        }
    }

    @Override
    public void setType(ScriptPackageType type) {
        // On null the exception is thrown before assignment, so the previous type is kept.
        if (type == null)
            throw new ModelDataException(strings[2]);
        this.type = type;
    }

    @Override
    public void setDescription(String description) {
        // No check is made, so null is stored as given.
        this.description = description;
    }

    @Override
    public Set<ScriptPackageVersion> getVersions() {
        // Returns the stored set itself, so callers that add or remove versions change this
        // package's set directly.
        return versions;
    }

    @Override
    public void setVersions(Set<ScriptPackageVersion> versions) {
        // The given set is stored as is, not copied; null is rejected.
        if (versions == null) {
            throw new ModelDataException(strings[1]);
        }
        this.versions = versions;
    }

    @Override
    public Organization getOrganization() {
        return organization;
    }

    @Override
    public void setOrganization(Organization organization) {
        this.organization = organization;

    }

    @Override
    public int compareTo(Object o) {
        // Uses case-sensitive String order, so "Beta" sorts before "alpha" because 'B' (66) is
        // less than 'a' (97). Packages with equal names compare as 0 whatever their ids. An
        // argument that is not a ScriptPackageImpl fails the cast.
        return getName().compareTo(((ScriptPackageImpl) o).getName());
    }
}
