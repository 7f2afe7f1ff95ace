/*
 * Holds one organization-scoped constant: a name, a value and a description, plus the Organization
 * it belongs to. Each string setter first passes the new text to the inherited checkLength with a
 * fixed maximum and then stores it. The STRINGS table is built once when the class loads, and its
 * entries are only ever used as the first argument to those checks. Two static factories hand out
 * comparators for sorting by name or by value, ignoring case. Neither comparator uses instance
 * state.
 */
package com.mitebex.apex.model;

import com.mitebex.apex.model.location.Organization;
import com.mitebex.apex.model.time.GroupImpl;
import com.mitebex.foundation.log.LogProxy;

import java.util.Comparator;

/**
 * Each setter calls checkLength before it assigns the field, so the field changes only after the
 * check call returns normally.
 */
public class CompanyConstantImpl extends TelviRoAuditableModelObject implements CompanyConstant {

    private static final long serialVersionUID = 4701076750301995102L;
    
    private String name;
    private String value;
    private String description;
    private Organization organization;
    /**
     * Filled once by the static initializer below and never written again. The setters pick
     * entries by fixed index, so the position of each entry in this table matters.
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
                                key = 112;
                                break;
                            case 1:
                                key = 74;
                                break;
                            case 2:
                                key = 24;
                                break;
                            case 3:
                                key = 34;
                                break;
                            default:
                                key = 118;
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
        
    @Override
    public String getName() {
        return name;
    }
    @Override
    public void setName(String name) {
        // Names may be at most 100 characters; null is passed as the third checkLength argument by
        // every setter in this class.
        checkLength(STRINGS[0], name, null, 100);
        this.name = name;
        
    }
    @Override
    public String getValue() {
        return value;
    }
    @Override
    public void setValue(String value) {
        // Value and description both allow up to 4000 characters but use different table entries,
        // index 2 here and index 1 for the description.
        checkLength(STRINGS[2], value, null, 4000);
        this.value = value;
    }
    @Override
    public String getDescription() {
        return description;
    }
    @Override
    public void setDescription(String description) {
        checkLength(STRINGS[1], description, null, 4000);
        this.description = description;
    }
    @Override
    public Organization getOrganization() {
        return organization;
    }
    @Override
    public void setOrganization(Organization organization) {
        // The organization is stored without any check, and null is accepted.
        this.organization = organization;
    }
    
    /**
     * @return getDefaultComparator
     */
    public static Comparator<CompanyConstant> getDefaultComparator() {
        // Each call builds a new comparator; its only state is the static LogProxy shared by all
        // its instances.
        return new DefaultComparator();
    }
    /**
     * @return get value comparator
     */
    public static Comparator<CompanyConstant> getValueComparator() {
        return new ValueComparator();
    }
        
    /**
     * Comparator class for the name field
     *
     */
    public static class DefaultComparator implements Comparator<CompanyConstant>  {
        /**
         * Static, so it is shared by every DefaultComparator; it is used only to build the message
         * text for the exception thrown on null input.
         */
        static LogProxy proxy = new LogProxy(GroupImpl.DefaultCoverageComparator.class);

        @Override
        public int compare(CompanyConstant cg1, CompanyConstant cg2) {
            // A null on either side is rejected by throwing ClassCastException with a logged
            // message rather than being ordered, so a collection holding null elements cannot be
            // sorted with this comparator.
            if (null == cg1 || null == cg2) {
                throw new ClassCastException(proxy
                        .logString(com.mitebex.apex.model.time.LogMessages.INVALID_COMP_GRP, new Object[]{}));
            }

            // Compares names ignoring case, so "Rate" and "RATE" compare as 0 and a stable sort
            // keeps their original order. Both names must be non-null.
            return cg1.getName().compareToIgnoreCase(cg2.getName());
        } 
    }
    
    /**
     * Comparator class for the value field
     *
     */
    public static class ValueComparator implements Comparator<CompanyConstant>  {
        /**
         * Unlike DefaultComparator, this proxy is built from its own class; it only supplies the
         * exception message for null arguments.
         */
        static LogProxy proxy = new LogProxy(ValueComparator.class);

        @Override
        public int compare(CompanyConstant cg1, CompanyConstant cg2) {
            // Same null rule as DefaultComparator: either argument null raises ClassCastException.
            if (null == cg1 || null == cg2) {
                throw new ClassCastException(proxy
                        .logString(com.mitebex.apex.model.time.LogMessages.INVALID_COMP_GRP, new Object[]{}));
            }

            // Orders by value text ignoring case, so "10" sorts before "9" because the comparison
            // is by characters, not by number.
            return cg1.getValue().compareToIgnoreCase(cg2.getValue());
        } 
    }
        
}
