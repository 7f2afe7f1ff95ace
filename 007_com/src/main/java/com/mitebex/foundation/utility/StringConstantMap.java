package com.mitebex.foundation.utility;

/**
 * A <code>ConstantMap</code> using <code>String</code>s as the keys.
 */
public class StringConstantMap<V> extends ConstantMap<String, V>
{
    /**
     * Constructs a <code>StringConstantMap</code> without given keys and values.
     */
    protected StringConstantMap()
    {
        super();
    }
    
    /**
     * Constructs a <code>StringConstantMap</code> with the given keys and values.
     * @param keys The keys to add.
     * @param values The corresponding values for the keys.
     */
    protected StringConstantMap(String[] keys, V[] values)
    {
        super(keys, values);
    }
    
    /**
     * Sanitizes to upper case and trims spaces.
     */
    @Override
    protected String normalize(String key)
    {
        return key.trim().toUpperCase();
    }
}
