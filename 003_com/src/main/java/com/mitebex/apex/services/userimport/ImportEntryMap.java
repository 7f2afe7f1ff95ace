package com.mitebex.apex.services.userimport;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * A map of values for a row of data in a user import file. This essentially
 * behaves like a Map<String, String>, with certain getter/setters expecting
 * a {@link ImportHeader}. This is because the field names in the import
 * file are avoided in favor of field types and names.
 */
public class ImportEntryMap {
    
    /**
     * Keys are column names, the same strings ImportHeader.getDescription returns. The map passed
     * in is not copied, so put writes through to the caller's map.
     */
    private Map<String, String> data;
    
    public ImportEntryMap(Map<String, String> entry) {
        data = entry;
    }
    
    public boolean containsKey(ImportHeader header) {
        return data.containsKey(header.getDescription());
    }
    
    /**
     * This does nothing useful for device names; use only with static header
     * types.
     */
    public boolean containsKey(ImportHeader.HeaderType headerType) {
        // Device and custom-field types have a null external form, so without this check the
        // lookup would use a null key.
        if (!headerType.isStaticType())
            throw new IllegalArgumentException("Can't retrieve an entry based " +
                "on a non-static field type; need a fully-defined instance " +
                "of ImportHeader");
        
        return data.containsKey(headerType.getExternalForm());
    }
    
    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        
        if (o == null || !(o instanceof ImportEntryMap))
            return false;
        
        ImportEntryMap other = (ImportEntryMap)o;
        // Equality and hashCode depend only on the column values, not on any header objects.
        return data.equals(other.data);
    }
    
    /**
     * Returns the string value mapped to the header location defined by the
     * parameter.
     */
    public String get(ImportHeader header) {
        return data.get(header.getDescription());
    }
    
    /**
     * This does nothing useful for device names; use only with static header
     * types.
     */
    public String get(ImportHeader.HeaderType headerType) {
        if (!headerType.isStaticType())
            throw new IllegalArgumentException("Can't retrieve an entry based " +
                "on a non-static field type; need a fully-defined instance " +
                "of ImportHeader");
        
        return data.get(headerType.getExternalForm());
    }
    
    public List<String> getList(ImportHeader header, String delimiter) {
        return parseList(get(header), delimiter);
    }
    
    /**
     * This does nothing useful for device names; use only with static header
     * types.
     */
    public List<String> getList(ImportHeader.HeaderType headerType, String delimiter) {
        return parseList(get(headerType), delimiter);
    }
    
    @Override
    public int hashCode() {
        return data.hashCode();
    }
    
    /**
     * Assigns a value to a column in this entry.
     */
    public String put(ImportHeader header, String value) {
        return data.put(header.getDescription(), value);
    }
    
    /**
     * This does nothing useful for device names; use only with static header
     * types.
     */
    public String put(ImportHeader.HeaderType headerType, String value) {
        if (!headerType.isStaticType())
            throw new IllegalArgumentException("Can't assign an entry based " +
                "on a non-static field type; need a fully-defined instance " +
                "of ImportHeader");
        
        return data.put(headerType.getExternalForm(), value);
    }
    
    /**
     * Total number of columns in this map.
     */
    public int size() {
        return data.size();
    }
    
    /**
     * Splits the string on the delimiter.
     */
    private List<String> parseList(String value, String delimiter) {
        List<String> list = new ArrayList<String>();
        
        // A missing column gives an empty list, never null.
        if (value == null)
            return list;
        
        // The delimiter is a regular expression, so characters such as "|" or "." must be escaped.
        // For example, "a, b,,c" split on "," gives [a, b, c] after trimming and dropping blanks.
        String[] values = value.split(delimiter);
        for (String val : values) {
            val = val.trim();
            if (!StringUtils.isBlank(val))
                list.add(val);
        }
        
        return list;
    }

}
