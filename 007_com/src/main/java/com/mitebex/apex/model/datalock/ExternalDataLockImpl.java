/*
 * Model of a data lock belonging to an organization, holding the lock's name, limitation and
 * override permission on top of the TelviRoAuditableModelObject base. The id is not taken by
 * either constructor and is given through setId. registerMyEquates passes only name and
 * organization to the base createEquatesList, and toString joins organization name, lock name,
 * limitation and permission, using a separator held in a static constant that the static decode
 * method builds once when the class loads.
 */
package com.mitebex.apex.model.datalock;

import com.mitebex.apex.model.TelviRoAuditableModelObject;
import com.mitebex.apex.model.location.Organization;

import java.util.List;

/**
 * Model Object implementation for the ExternalDataLock
 */
public class ExternalDataLockImpl extends TelviRoAuditableModelObject implements ExternalDataLock {

    private long id;

    private Organization organization;

    private String name;

    private String limitation;

    private long overridePermission;

    /**
     * Leaves every field at its default, so id and overridePermission are 0 and the rest null
     * until set.
     */
    public ExternalDataLockImpl() {
    }

    public ExternalDataLockImpl(Organization organization, String name, String limitation, long overridePermission) {
        this.organization = organization;
        this.name = name;
        this.limitation = limitation;
        this.overridePermission = overridePermission;
    }

    @Override
    public String toString() {
        return "(" + organization.getName() + SEPARATOR + getName() + "-" + getLimitation() + "-"
                + getOverridePermission();
    }

    @Override
    public Organization getOrganization() {
        return organization;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getLimitation() {
        return limitation;
    }

    @Override
    public long getOverridePermission() {
        return overridePermission;
    }

    @Override
    public List<Object> registerMyEquates() {
        // Limitation and override permission are not passed, so two locks with the same name and
        // organization give the same list.
        return createEquatesList(new Object[] { getName(), getOrganization() });
    }

    @Override
    public long getId() {
        return id;
    }

    @Override
    public void setId(long id) {
        this.id = id;
    }

    private static final String SEPARATOR = decode("");

    // XORs each character with a key that cycles every five positions
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            // The key depends only on the position modulo 5; for example position 7 gives 7 % 5 =
            // 2 and uses the third key.
            switch (i % 5) {
                case 0:
                    key = 27;
                    break;
                case 1:
                    key = 126;
                    break;
                case 2:
                    key = 53;
                    break;
                case 3:
                    key = 76;
                    break;
                default:
                    key = 75;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        // Interning returns the pooled canonical instance of the resulting string.
        return new String(chars).intern();
    }

}
