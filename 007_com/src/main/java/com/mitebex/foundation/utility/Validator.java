package com.mitebex.foundation.utility;

import com.mitebex.foundation.exceptions.FoundationRuntimeException;

import java.io.File;
import java.text.MessageFormat;
import java.util.Vector;

public class Validator
{
    private static final String KEY_DOESNOTCONTAIN = decode("");
    private static final String KEY_PATHDOESNOTEXIST = decode("");
    private static final String KEY_NOTDIRPATH = decode("");
    private static final String KEY_DIRPATH = decode("");
    private static final String KEY_NOTPOSITIVE = decode("");
    private static final String KEY_OUTOFRANGE = decode("");
    private static final String KEY_INVALIDCDATA = decode("");
    private static final String KEY_NULLOBJECT = decode("");
    private static final String KEY_EMPTYSTRING = decode("");
    private static final String KEY_NOTFILEPATH = decode("");
    private static final String KEY_ALREADYCONTAINS = decode("");
    
    private static final String[] STRINGS = { decode(""), decode("") };
    
    private static final Resources resources = new Resources(new String[]{ STRINGS[1] });
    
    /**
     * Checks that a given object is valid, i.e. non-<code>null</code>.
     * @param val The object to check.
     * @throws FoundationRuntimeException Thrown if the given object is <code>null</code>.
     */
    public static void nonnull(Object val)
    {
        if (val == null)
        {
            throw new FoundationRuntimeException(resources.getString(KEY_NULLOBJECT));
        }
    }
    
    /**
     * Checks that the given <code>String</code> is valid, i.e. non-<code>null</code> and not blank.
     * @param val The <code>String</code> to check.
     * @throws FoundationRuntimeException Thrown if the given <code>String</code> is <code>null</code> or contains 
     *                                    only whitespace.
     */
    public static void nonempty(String val)
    {
        nonnull(val);
        
        if (val.trim().length() == 0)
        {
            throw new FoundationRuntimeException(resources.getString(KEY_EMPTYSTRING));
        }
    }
    
    /**
     * Checks that the given <code>File</code> is a valid, existing file path, i.e. it exists and is a file.
     * @param val The <code>File</code> to check.
     * @throws FoundationRuntimeException Thrown if the given <code>File</code> is <code>null</code> or does not 
     *                                    represent an existing file path.
     */
    public static void filePath(File val)
    {
        nonnull(val);
        
        if (!val.exists())
        {
            throw new FoundationRuntimeException(MessageFormat.format(resources.getString(KEY_PATHDOESNOTEXIST), 
                                                                      val.getAbsolutePath()));
        }
        
        if (!val.isFile())
        {
            throw new FoundationRuntimeException(MessageFormat.format(resources.getString(KEY_NOTFILEPATH), 
                                                                      val.getAbsolutePath()));
        }
    }
    
    /**
     * Checks that the given <code>File</code> is a valid, existing directory path, i.e. it exists and is a directory.
     * @param val The <code>File</code> to check.
     * @throws FoundationRuntimeException Thrown if the given <code>File</code> is <code>null</code> or does not 
     *                                    represent an existing directory path.
     */
    public static void dirPath(File val)
    {
        nonnull(val);
        
        if (!val.exists())
        {
            throw new FoundationRuntimeException(MessageFormat.format(resources.getString(KEY_PATHDOESNOTEXIST), 
                                                                      val.getAbsolutePath()));
        }
        
        if (!val.isDirectory())
        {
            throw new FoundationRuntimeException(MessageFormat.format(resources.getString(KEY_NOTDIRPATH), 
                                                                      val.getAbsolutePath()));
        }
    }
    
    /**
     * Checks that the given <code>File</code> does not represent a directory path.
     * @param val The <code>File</code> to check.
     * @throws FoundationRuntimeException Thrown if the given <code>File</code> is a directory.
     */
    public static void notDirPath(File val)
    {
        nonnull(val);
        
        if (val.exists() && val.isDirectory())
        {
            throw new FoundationRuntimeException(MessageFormat.format(resources.getString(KEY_DIRPATH), 
                                                                      val.getAbsolutePath()));
        }
    }
    
    /**
     * Checks that the given <code>String</code> is valid CDATA content.
     * @param val The <code>String</code> to check.
     * @throws FoundationRuntimeException Thrown if the given <code>String</code> is not valid CDATA content.
     */
    public static void cdata(String val)
    {
        nonnull(val);
        
        if (val.contains(STRINGS[0]))
        {
            throw new FoundationRuntimeException(MessageFormat.format(resources.getString(KEY_INVALIDCDATA), val));
        }
    }
    
    /**
     * Checks that a value is within a given range.  The range is inclusive.
     * @param val The value to check.
     * @param lo The lower bound of the range.
     * @param hi The higher bound of the range.
     * @throws FoundationRuntimeException Thrown if the given value is not within the given range.
     */
    public static void inRange(int val, int lo, int hi)
    {
        if (val < lo || val > hi)
        {
            throw new FoundationRuntimeException(MessageFormat.format(resources.getString(KEY_OUTOFRANGE), 
                                                                      val, lo, hi));
        }
    }
    
    /**
     * Checks that th given <code>int</code> is positive.
     * @param val The <code>int</code> to check.
     * @throws FoundationRuntimeException Thrown if the given <code>int</code> is 0 or negative.
     */
    public static void positive(int val)
    {
        if (val <= 0)
        {
            throw new FoundationRuntimeException(MessageFormat.format(resources.getString(KEY_NOTPOSITIVE),val));
        }
    }
    
    /**
     * Checks that th given <code>long</code> is positive.
     * @param val The <code>long</code> to check.
     * @throws FoundationRuntimeException Thrown if the given <code>long</code> is less than 1.
     */
    public static void positive(long val)
    {
        if (val <= 0)
        {
            throw new FoundationRuntimeException(MessageFormat.format(resources.getString(KEY_NOTPOSITIVE),val));
        }
    }
    
    /**
     * Checks that a <code>Vector</code> contains a specific object.
     * @param vector The <code>Vector</code> to check.
     * @param obj The object to find.
     * @throws FoundationRuntimeException Thrown if the given <code>Vector</code> is <code>null</code> or does not 
     *                                    contain an object equal to the given object.
     * @see java.lang.Object#equals
     */
    public static void contains(Vector vector, Object obj)
    {
        nonnull(vector);
        nonnull(obj);
        
        if (!vector.contains(obj))
        {
            throw new FoundationRuntimeException(MessageFormat.format(resources.getString(KEY_DOESNOTCONTAIN), 
                                                                      obj.toString()));
        }
    }
    
    /**
     * Checks that a <code>Vector</code> does not contain an object.
     * @param vector The <code>Vector</code> to check.
     * @param obj The object to find.
     * @throws FoundationRuntimeException Thrown if the given <code>Vector</code> contains an object equal to the 
     *                                    given object.
     * @see java.lang.Object#equals
     */
    public static void doesNotContain(Vector vector, Object obj)
    {
        nonnull(vector);
        nonnull(obj);
        
        if (vector.contains(obj))
        {
            throw new FoundationRuntimeException(MessageFormat.format(resources.getString(KEY_ALREADYCONTAINS), 
                                                                      obj.toString()));
        }
    }
    
    // Reverses the XOR encoding applied to the string constants.
    private static String decode(String encoded)
    {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++)
        {
            int key;
            switch (i % 5)
            {
                case 0:
                    key = 53;
                    break;
                case 1:
                    key = 97;
                    break;
                case 2:
                    key = 28;
                    break;
                case 3:
                    key = 17;
                    break;
                default:
                    key = 92;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
