/*
 * Models one SMSC parameter for an SMPP provider: a short tag, a string value of at most 50
 * characters, and a TagType saying how the value is typed. The type can be read and set either as
 * the enum or by its constant name.
 */
package com.mitebex.apex.model.engines.providers;

import com.mitebex.apex.model.TelviRoModelObject;

public class SmppSMSCParameter extends TelviRoModelObject {
    private static final long serialVersionUID = 7343127388109357759L;

    /**
     * Each constant carries a display label, but getTypeString and setTypeString work with the
     * constant name, such as "CSTRING", not the label "C-String".
     */
    public enum TagType {
        CSTRING("C-String"),
        OCTETS("Octets"),
        INTEGER("Integer"),
        SHORT("Short"),
        BYTE("Byte");

        private final String name;

        private TagType(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }

    private short tag;
    private String value;
    private TagType type;

    public short getTag() {
        return tag;
    }

    public int getTagAsInteger() {
        return Integer.valueOf(tag);
    }

    public void setTag(short tag) {
        checkRange("Tag", new Integer(tag), Integer.valueOf(Short.MIN_VALUE),
                Integer.valueOf(Short.MAX_VALUE));
        this.tag = tag;
    }

    public void setTagAsInteger(int tag) {
        // The cast is unchecked, so an int outside the short range wraps: 40000 is stored as
        // -25536, and 65536 as 0.
        this.tag = (short) tag;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        // Only a maximum length of 50 is given; the null minimum is passed to checkLength as is.
        checkLength("Value", value, null, 50);
        this.value = value;
    }

    public TagType getType() {
        return type;
    }

    public void setType(TagType type) {
        this.type = type;
    }

    public String getTypeString() {
        // Requires a type to be set; returns the enum constant name.
        return type.toString();
    }

    public void setTypeString(String type) {
        // Enum.valueOf throws IllegalArgumentException for any string that is not a constant name,
        // labels included.
        this.type = TagType.valueOf(type);
    }

}
