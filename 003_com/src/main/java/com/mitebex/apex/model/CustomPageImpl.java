/*
 * Describes a configurable page: its Organization, a name, a description, a CustomPageType, a URL
 * and the set of AdministrativeGroup roles attached to it. Both constructors set the type to
 * GENERIC, and the string setters enforce maximum lengths through checkLength. The role set is
 * created lazily. removeRoles and selectRoles match groups by comparing the decimal string of each
 * group's id against a collection of id strings. Name, URL and organization make up both the
 * equates list and the required list.
 */
package com.mitebex.apex.model;

import com.mitebex.apex.access.AdministrativeGroup;
import com.mitebex.apex.model.location.Organization;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class CustomPageImpl extends TelviRoModelObject implements CustomPage {
    
    private static final long serialVersionUID = 7594530032568879771L;
    private Organization organization;
    private String name;
    private String description;
    private CustomPageType type;
    private String pageUrl;
    /**
     * Created on first getRoles call, and may be set back to null through setRoles.
     */
    private Set<AdministrativeGroup> roles;
    /**
     * Filled once by the static initializer; its entries are only used as first arguments to
     * checkLength.
     */
    private static final String[] STRINGS;

    // Decodes the obfuscated string table.
    static {
        String[] decoded = new String[3];
        int index = 0;
        String encoded = "";
        int state = -1;
        outer: while (true) {
            int currentState = state;
            char[] chars = encoded.toCharArray();
            int length = chars.length;
            int position = 0;
            int limit = length;
            char[] buffer = chars;
            int mode;
            if (length <= 1) {
                mode = 0;
            } else {
                mode = 1;
            }
            while (true) {
                if (mode == 0) {
                    char[] work = buffer;
                    int offset = position;
                    while (true) {
                        char c = work[offset];
                        int key;
                        switch (position % 5) {
                            case 0:
                                key = 90;
                                break;
                            case 1:
                                key = 115;
                                break;
                            case 2:
                                key = 107;
                                break;
                            case 3:
                                key = 57;
                                break;
                            default:
                                key = 85;
                                break;
                        }
                        work[offset] = (char) (c ^ key);
                        position++;
                        if (limit != 0) {
                            break;
                        }
                        work = buffer;
                        offset = limit;
                    }
                    mode = 1;
                    continue;
                }
                if (limit <= position) {
                    String value = new String(buffer).intern();
                    switch (currentState) {
                        case 0:
                            decoded[index] = value;
                            index = 2;
                            encoded = "";
                            state = 1;
                            continue outer;
                        case 1:
                            decoded[index] = value;
                            STRINGS = decoded;
                            break outer;
                        default:
                            decoded[index] = value;
                            index = 1;
                            encoded = "";
                            state = 0;
                            continue outer;
                    }
                }
                mode = 0;
            }
        }
    }
    
    public CustomPageImpl() {
        // A page built without arguments starts as GENERIC, so getPageType is non-null until
        // setType(null) is called.
        setType(CustomPageType.GENERIC);
    }
    
    public CustomPageImpl(Organization organization) {
        // The organization is set first, and the type then defaults to GENERIC as in the
        // no-argument constructor.
        this.setOrganization(organization);
        setType(CustomPageType.GENERIC);
    }
    
    @Override
    public Organization getOrganization() {
        return organization;
    }
    @Override
    public void setOrganization(Organization org) {
        this.organization = org;
    }
    @Override
    public void setName(String name) {
        // Length limits are 100 for the name, 200 for the description and 250 for the URL.
        checkLength(STRINGS[2], name, null, 100);
        this.name = name; 
    }
    @Override
    public String getName() {
        return this.name;
    }
    
    @Override
    public String getDescription() {
        return description;
    }
    
    @Override
    public void setDescription(String description) {
        checkLength(STRINGS[0], description, null, 200);
        this.description = description;
    }
    @Override
    public String getPageType() {
        // An unset type yields null instead of failing on getName.
        if (this.getType() == null) {
            return null;
        }
        return this.getType().getName();
    }
    @Override
    public void setPageType(String pageType) {
        // The text is converted with CustomPageType.valueOf, while getPageType returns
        // getType().getName(), so the two directions use different methods.
        this.setType(CustomPageType.valueOf(pageType));
    }
    @Override
    public CustomPageType getType() {
        return type;
    }
    @Override
    public void setType(CustomPageType type) {
        this.type = type;
    }
    @Override
    public String getPageUrl() {
        return pageUrl;
    }
    @Override
    public void setPageUrl(String pageUrl) {
        checkLength(STRINGS[1], pageUrl, null, 250);
        this.pageUrl = pageUrl;
    }
    @Override
    public Set<AdministrativeGroup> getRoles() {
        if (roles == null) {
            roles = new HashSet<AdministrativeGroup>();
        }
        return roles;
    }
    @Override
    public void setRoles(Set<AdministrativeGroup> roles) {
        // Stored by reference; passing null is allowed, and the next getRoles call then replaces
        // it with an empty set.
        this.roles = roles;
    }
    @Override
    public void assignRoles(Set<AdministrativeGroup> writerGroups) {
        // Clears and refills the existing set instead of replacing it, so references already
        // handed out by getRoles see the new contents.
        getRoles().clear();
        getRoles().addAll(writerGroups);
    }
    
    
    
    /**
     * @see com.mitebex.apex.model.CustomPage#isNew()
     */
    @Override
    public boolean isNew() {
        return (this.getId()==0L);
    }
    
    /**
     * @see com.mitebex.apex.model.TelviRoModelObject#registerMyEquates()
     */
    public List<Object> registerMyEquates() {
        return createEquatesList(new Object[]{
        getName(),
        getPageUrl(),
        getOrganization()
        });
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see com.mitebex.apex.model.TelviRoModelObject#registerRequired()
     */
    public List<Object> registerRequired() {
        return createRequiredList(new Object[] { 
                getName(), 
                getPageUrl(), 
                getOrganization() });
    }

    /**
     * @param currentRoles
     * @return roles
     */
    public Collection<AdministrativeGroup> removeRoles(Collection<String> currentRoles) {
        
        
        
        // Removal goes through the iterator, which lets entries be dropped while the set is being
        // walked.
        for (Iterator<AdministrativeGroup> it = getRoles().iterator(); it.hasNext();) {
            AdministrativeGroup role = it.next();
            
            
            // Matches on the id's decimal string: a group with id 42 matches "42" but not "042" or
            // " 42".
            if (currentRoles.contains(Long.toString(role.getId()))) {
                it.remove();
            }
        }
        
        // Returns the live role set, not a copy, so later changes by the caller affect this page.
        return getRoles();
    }

    /**
     * @param customPages
     * @param currentRoles
     */
    public void selectRoles(Collection<AdministrativeGroup> customPages, Collection<String> currentRoles) {
        
        
        // Adds every group from the given collection whose id string appears in currentRoles.
        // Roles already attached are kept, so this adds to the set and never removes.
        for (AdministrativeGroup role : customPages) {
            if (currentRoles.contains(Long.toString(role.getId()))) {
                getRoles().add(role);
            }
        }
    }
    

}
