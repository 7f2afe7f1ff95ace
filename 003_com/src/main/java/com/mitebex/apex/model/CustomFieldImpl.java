/*
 * Describes a user-defined field: its name, a CustomType, a mandatory flag, display order, the
 * allowed values for list fields, optional min and max bounds kept as text, an Organization, and
 * sync details for externally owned fields. validateValue trims the input and dispatches on the
 * type to a length check (LIST, STRING), an integer range check or a float range check. All three
 * take their bounds from getMinValue and getMaxValue, which parse the stored min and max strings
 * and fall back to the int extremes when a bound is unset or not numeric. compareTo sorts by
 * display order with unset orders last, then by name ignoring case. The type and the value set are
 * filled in lazily on first read.
 */
package com.mitebex.apex.model;

import com.mitebex.apex.model.location.Organization;
import com.mitebex.foundation.utility.StringUtility;

import java.sql.Timestamp;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class CustomFieldImpl extends TelviRoAuditableModelObject implements CustomField {

    private static final long serialVersionUID = 3425499902628626149L;
    
    private String name;
    private CustomType type;
    /**
     * New fields are optional until setMandatory(true) is called.
     */
    private boolean mandatory = false;
    private Integer displayOrder;
    private Set<String> values;
    /**
     * Kept as text and parsed on each use by getMaxValue; min below works the same way through
     * getMinValue.
     */
    private String max; //only numeric/string
    private String min;  //only numeric/string
    private Organization organization;
    private String externalKey;
    private boolean externallyOwned;
    private Timestamp lastSyncDate;
    /**
     * Built once by the static initializer; the setters use its entries as checkLength and
     * checkRegex arguments, and index 0 is always the checkRegex pattern argument.
     */
    private static final String[] STRINGS;

    // Decodes the obfuscated string table.
    static {
        String[] decoded = new String[5];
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
                                key = 11;
                                break;
                            case 1:
                                key = 76;
                                break;
                            case 2:
                                key = 36;
                                break;
                            case 3:
                                key = 83;
                                break;
                            default:
                                key = 48;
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
                            index = 3;
                            encoded = "";
                            state = 2;
                            continue outer;
                        case 2:
                            decoded[index] = value;
                            index = 4;
                            encoded = "";
                            state = 3;
                            continue outer;
                        case 3:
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
    public void setName(String name) {
        // Field names are limited to 30 characters.
        checkLength(STRINGS[4], name, null, 30);
        this.name = name;
    }
    @Override
    public String getName() {
        return name;
    }
    @Override
    public void setEnumType(CustomType type) {
        this.type = type;
    }
    @Override
    public void setType(CustomType type) {
        // Both typed setters end in setEnumType, so they always write the same field.
        setEnumType(type);
    }

    @Override
    public CustomType getEnumType() {
        // A missing type is treated as STRING and written back, so after the first read the field
        // is never null.
        if (type==null) type=CustomType.STRING;
        return type;
    }

    @Override
    public void setType(String typeStr) {
        // The text form goes through CustomType.convertToEnumType and then the same setter as the
        // enum form.
        CustomType type = CustomType.convertToEnumType(typeStr);
        setEnumType(type);
    }

    public String getDescription() {
        // Uses the same STRING default as getEnumType, so the description of an untyped field is
        // the STRING description.
        if (type==null) type=CustomType.STRING;
        return type.getDescription();
    }

    @Override
    public String getType() {
        // Derived from the enum constant's toString passed through StringUtility.initialUpperCase,
        // not from getDescription.
        return StringUtility.initialUpperCase(getEnumType().toString());
    }

    @Override
    public boolean isMandatory() {
        return mandatory;
    }

    @Override
    public void setMandatory(boolean mandatory) {
        this.mandatory = mandatory;
    }

    @Override
    public Integer getDisplayOrder() {
        return displayOrder;
    }

    @Override
    public void setDisplayOrder(Integer displayOrder) {
        this.displayOrder = displayOrder;
    }

    @Override
    public boolean getMandatory() {
        // Returns the same flag as isMandatory.
        return mandatory;
    }
    
    @Override
    public int compareTo(CustomField obj) {
        // Stays 0 when both display orders are null, so such fields are ordered by name alone.
        int result = 0;
        Integer this_disp = this.getDisplayOrder();
        Integer obj_disp = obj.getDisplayOrder();
        // An unset display order sorts after any set one: comparing order null with order 2 gives
        // 1, so the field with order 2 comes first.
        if ((this_disp==null)&&(obj_disp!=null)) {
            result=1;
        } else if ((this_disp!=null)&&(obj_disp==null)) {
            result=-1;
        } else if ((this_disp!=null)&&(obj_disp!=null)) {
            result=this_disp.compareTo(obj_disp);
        }
        // Ties on display order fall back to the name ignoring case; orders 3 and 3 with names
        // "Age" and "age" give 0. Both names must be non-null.
        if(result==0) result = this.getName().compareToIgnoreCase(obj.getName());
        return result;
    }
    
    
    // Code needed to support LIST
    
    @Override
    public Set<String> getValues() {
        // Created on first access, so callers always get a non-null set that they can change in
        // place.
        if (values==null) values=new HashSet<String>();
        return values;
    }

    @Override
    public void setValues(Set<String> _values) {
        // Every element is length-checked before the set is stored, and the set is kept by
        // reference, not copied. A null argument fails with NullPointerException in the for-each
        // loop.
        for (String value : _values) {
            checkLength(STRINGS[2], value, null, 100);
        }
        this.values = _values;
    }

    @Override
    public boolean isListType() {
        // Only LIST counts as a list type; an unset type reads as STRING and so gives false.
        switch (getEnumType()) {
        case LIST:
            return true;
        default:
            return false;
        }
    }

    @Override
    public void addValue(String value) {
        // The length check runs before the null test, so null is still passed to checkLength. Only
        // non-null values are added, and a value already in the set is not added twice.
        checkLength(STRINGS[2], value, null, 100);
        if (value!=null) getValues().add(value);
    }

    @Override
    public void addValues(Collection<String> values) {
        if (values!=null) {
            for (String value : values) {
                // Each element goes through addValue, so it gets the same length check and null
                // filtering.
                addValue(value);
            }
        }
    }

    @Override
    public void removeValue(String value) {
        // Null is ignored; removing a value that is not present changes nothing.
        if (value!=null) getValues().remove(value);
    }

    @Override
    public void removeValues(Collection<String> values) {
        if (values!=null) {
            getValues().removeAll(values);
        }
    }


    // Code needed to support MIN MAX

    @Override
    public String getMax() {
        return max; 
    }

    @Override
    public int getMaxValue() {
        try {
            // Integer.parseInt throws NumberFormatException for null or non-numeric text, so an
            // unset max becomes Integer.MAX_VALUE, meaning no upper bound.
            return Integer.parseInt(getMax());
        } catch (NumberFormatException e) {
            return Integer.MAX_VALUE;
        }
    }
    
    @Override
    public void setMax(String maximumValue) {
        checkLength(STRINGS[3], maximumValue, null, 10);
        // Max text is limited to 10 characters and is also passed to checkRegex with the shared
        // pattern argument from index 0.
        checkRegex(STRINGS[3], maximumValue, STRINGS[0]);
        
        this.max = maximumValue;
    }

    @Override
    public String getMin() {
        return min;
    }

    @Override
    public int getMinValue() {
        try {
            // An unset or non-numeric min becomes Integer.MIN_VALUE, meaning no lower bound.
            return Integer.parseInt(getMin());
        } catch (NumberFormatException e) {
            return Integer.MIN_VALUE;
        }
    }
    
    @Override
    public void setMin(String minimumValue) {
        checkLength(STRINGS[1], minimumValue, null, 10);
        // Same two checks as setMax, but using the min entry of the table.
        checkRegex(STRINGS[1], minimumValue, STRINGS[0]);
        
        this.min = minimumValue;
    }
    
    @Override
    public Organization getOrganization() {
        return organization;
    }

    @Override
    public void setOrganization(Organization _organization) {
        organization = _organization;
    }

    @Override
    public boolean validateValue(String value) {
        // Null input is always invalid. Other input is trimmed first, so "  5 " is checked as the
        // integer 5.
        boolean result = false;
        if (value!=null) {
            value = value.trim();
            switch (this.getEnumType()) {
            // LIST and STRING values are checked only for length within min and max; the value is
            // not checked against the allowed set.
            case LIST:
            case STRING:
                result = validateString(value);
                break;
            case INTEGER:
                result = validateInteger(value);
                break;
            case FLOAT:
                result = validateFloat(value);
                break;
            // Any other type always fails validation.
            default:
                result = false;
                break;
            }
        }
        return result;
    }

    private boolean validateString(String _string) {
        boolean result = false;
        // With min "2" and max "5", "abc" has length 3 and passes while "abcdef" fails. With no
        // bounds the check always passes.
        if (_string.length()>=this.getMinValue() && _string.length()<=this.getMaxValue()) {
            result = true;
        }
        return result;
    }

    private boolean validateInteger(String _string) {
        boolean result = false;
        try {
            // Text that is not a whole number fails quietly; for example "3.5" returns false here.
            int integer = Integer.parseInt(_string);
            if (integer>=this.getMinValue() && integer<=this.getMaxValue()) {
                result = true;
            }
        } catch (NumberFormatException e) {
            // Do nothing...just return false.
        }
        return result;
    }

    private boolean validateFloat(String _string) {
        boolean result = false;
        try {
            float flote = Float.parseFloat(_string);
            // The int bounds are widened to float for the comparison: with min "1" and max "10",
            // "2.5" passes and "10.5" fails.
            if (flote>=this.getMinValue() && flote<=this.getMaxValue()) {
                result = true;
            }
        } catch (NumberFormatException e) {
            // Log and return false.
            getLogger().error(e.toString(),e);
        }
        return result;
    }
    

    /**
     * @see com.mitebex.apex.model.TelviRoModelObject#registerMyEquates()
     */
    public List<Object> registerMyEquates() {
        // Name, type, max and min are the values handed to createEquatesList. The type goes
        // through getEnumType, so an unset type is passed as STRING.
        return createEquatesList(new Object[]{
        getName(),
        getEnumType(),
        getMax(),
        getMin()
        });
    }

    /**
     * @return the externalKey
     */
    @Override
    public String getExternalKey() {
        return externalKey;
    }
    
    /**
     * @param externalKey the externalKey to set
     */
    @Override
    public void setExternalKey(String externalKey) {
        this.externalKey = externalKey;
    }

    /**
     * @return the externallyOwned
     */
    @Override
    public boolean isExternallyOwned() {
        return externallyOwned;
    }
    
    /**
     * @param externallyOwned the externallyOwned to set
     */
    @Override
    public void setExternallyOwned(boolean externallyOwned) {
        this.externallyOwned = externallyOwned;
    }
    
    /**
     * @return the lastSyncDate
     */
    @Override
    public Timestamp getLastSyncDate() {
        return lastSyncDate;
    }
    
    /**
     * @param lastSyncDate the lastSyncDate to set
     */
    @Override
    public void setLastSyncDate(Timestamp lastSyncDate) {
        this.lastSyncDate = lastSyncDate;
    }
    /**
     * @see com.mitebex.apex.model.CustomField#isNew()
     */
    @Override
    public boolean isNew() {
        // An id of 0 is taken to mean the field has not been saved yet.
        return (this.getId()==0L);
    }
}
