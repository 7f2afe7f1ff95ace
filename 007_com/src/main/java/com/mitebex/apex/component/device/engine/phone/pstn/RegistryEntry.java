/*
 * Holds one entry of a phone registry table: an integer key, a type tag, a value template and a
 * description, each filled from text by setters. The is… predicates compare the tag against a
 * fixed set of tags, ignoring case. The value getters resolve the template into an Integer, String
 * or Boolean. A template is either a literal or a no-argument getter called by reflection on the
 * line or engine setting. The N getters split the template into a value followed by integer
 * parameters and store those parameters for getParameters. Resolution failures are logged and give
 * null.
 */
package com.mitebex.apex.component.device.engine.phone.pstn;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.apex.component.device.LogMessages;
import com.mitebex.apex.model.engines.settings.PhoneEngineSetting;
import com.mitebex.apex.model.engines.settings.PhoneLineSetting;
import com.mitebex.foundation.log.SuppressExceptionLogging;

public class RegistryEntry extends TelviRoObject
{
    /**
     * Type tags that the is… predicates compare case-insensitively against the trimmed type field.
     */
    private static final String INT = "";
    private static final String BOOL = "";
    private static final String STR = "";
    private static final String BIN = "";
    private static final String INT1 = "";
    private static final String INTN = "";
    private static final String STR1 = "";
    private static final String STRN = "";
    private static final String BOOL1 = "";
    private static final String BOOLN = "";

    // prefixes selecting a getter on the line setting or on the engine setting
    private static final String LINE_SETTING_PREFIX = "";
    private static final String ENGINE_SETTING_PREFIX = "";

    /**
     * Parsed in setKey with Integer.parseInt, so non-numeric text throws NumberFormatException
     * there rather than being logged.
     */
    private int key;
    private String type;
    /**
     * Raw trimmed template, resolved again on every getter call and never cached.
     */
    private String valuePrototype;
    private String description;
    /**
     * Null until an N getter passes its element-count check. Each such call then allocates a new
     * array, leaving arrays handed out earlier unchanged.
     */
    private Integer[] parameters;
    
        
    /**
     * The setters trim their argument, so each one needs a non-null string.
     */
    void setType(String type)
    {
        this.type = type.trim();
    }
    
    void setKey(String key)
    {
        this.key = Integer.parseInt(key.trim());
    }
    
    void setValue(String value)
    {
        valuePrototype = value.trim();
    }
    
    public int getKey()
    {
        return key;
    }
        
    public boolean isInt()
    {
        // An entry whose type was never set answers false to every predicate.
        if (type == null) 
        {
            return false;
        }
        return INT.equalsIgnoreCase(type);
    }

    public boolean isInt1()
    {
        if (type == null) 
        {
            return false;
        }
        return INT1.equalsIgnoreCase(type);
    }

    public boolean isIntN()
    {
        if (type == null) 
        {
            return false;
        }
        return INTN.equalsIgnoreCase(type);
    }

    public boolean isStr()
    {
        if (type == null) 
        {
            return false;
        }
        return STR.equalsIgnoreCase(type);
    }
    
    public boolean isStr1()
    {
        if (type == null) 
        {
            return false;
        }
        return STR1.equalsIgnoreCase(type);
    }
    
    public boolean isStrN()
    {
        if (type == null) 
        {
            return false;
        }
        return STRN.equalsIgnoreCase(type);
    }
    

    public boolean isBool()
    {
        if (type == null) 
        {
            return false;
        }
        return BOOL.equalsIgnoreCase(type);
    }    
    
    public boolean isBool1()
    {
        if (type == null) 
        {
            return false;
        }
        
        return BOOL1.equalsIgnoreCase(type);
    }    
    
    public boolean isBoolN()
    {
        if (type == null) 
        {
            return false;
        }
        
        return BOOLN.equalsIgnoreCase(type);
    }    
    public boolean isBin()
    {
        if (type == null) 
        {
            return false;
        }
        return BIN.equalsIgnoreCase(type);
    }    
    
    /**
     * The whole template is resolved as one integer token, with no splitting and no parameters.
     */
    public Integer getIntValue(PhoneEngineSetting settings, PhoneLineSetting line)
    {

       return getOneIntValue(valuePrototype, settings, line);
    }
    
    
    public Integer getIntValueN(PhoneEngineSetting settings, PhoneLineSetting line)
    {
        // The first element is the value and the rest are parameters. With fewer than two
        // elements, parameters is left as it was.
        Integer value = null;
        String []elements = valuePrototype.split("");
        
        if (elements.length <= 1)
        {
            logError(LogMessages.PHONE_REGISTRY_ENTRY_NO_PARAM, new Object[]{valuePrototype});
            return value;
        }
        // Parameters are stored before the value is resolved, so they are updated even when the
        // value resolves to null.
        setParameters(elements, settings, line);
        
        value = getOneIntValue(elements[0].trim(), settings, line);
        
        return value;    
    }
    
    public String getStrValue(PhoneEngineSetting settings, PhoneLineSetting line)
    {
        return getOneStrValue(valuePrototype, settings, line);
    }
    
    public String getStrValueN(PhoneEngineSetting settings, PhoneLineSetting line)
    {
        String value = null;
        String []elements = null;
        // Templates of three characters or fewer return null without logging anything.
        if (valuePrototype.length() > 3)
        {                
            // The search for the closing mark starts at index 1, so the opening character cannot
            // also count as the closing one.
            int pos = valuePrototype.indexOf("", 1);
            if (valuePrototype.startsWith("") && pos >= 0)
            {
                // The text between the opening character and the closing mark is kept whole as the
                // value element and is not split.
                String spammer = valuePrototype.substring(1, pos);
                // Nothing follows the closing mark, so there is no parameter text to split.
                if (valuePrototype.length() <= pos + 1)
                {
                    logError(LogMessages.PHONE_REGISTRY_ENTRY_NO_PARAM, new Object[]{valuePrototype});
                    return value;
                }
                String other = valuePrototype.substring(pos + 1);
                // One leading character after the closing mark is dropped, so the parameter text
                // starts right after it.
                if (other.startsWith(""))
                {
                    other = other.substring(1);
                }
                elements = other.split("");
                // the enclosed first element goes before the remaining elements
                String []tmp = new String[elements.length + 1];
                tmp[0] = spammer;
                for (int i = 0; i < elements.length; i++)
                {
                    tmp[i + 1] = elements[i];
                }
                elements = tmp;
            }
            else
            {
                elements = valuePrototype.split("");
            }
            
            if (elements.length <= 1)
            {
                logError(LogMessages.PHONE_REGISTRY_ENTRY_NO_PARAM, new Object[]{valuePrototype});
                return value;
            }            
            setParameters(elements, settings, line);

            // The enclosed element is still trimmed and resolved, so it may itself name a setting
            // getter.
            value = getOneStrValue(elements[0].trim(), settings, line);
        }
        return value;
    }
    
    public Boolean getBoolValue(PhoneEngineSetting settings, PhoneLineSetting line)
    {
        return getOneBoolValue(valuePrototype, settings, line);
    }
    
    public Boolean getBoolValueN(PhoneEngineSetting settings, PhoneLineSetting line)
    {
        Boolean value = null;
        String []elements = valuePrototype.split("");
        
        if (elements.length <= 1)
        {
            logError(LogMessages.PHONE_REGISTRY_ENTRY_NO_PARAM, new Object[]{valuePrototype});
            return value;
        }
       
        setParameters(elements, settings, line);
        value = getOneBoolValue(elements[0].trim(), settings, line);
        
        return value;
    }
    
    private void setParameters(String []elements, PhoneEngineSetting settings, PhoneLineSetting line)
    {
        // For the three elements value, 5 and 0x10, parameters becomes [5, 16]. An element that
        // fails to parse leaves null in its slot.
        parameters = new Integer[elements.length - 1];
        for (int i = 1; i < elements.length; i++)
        {
            Integer number = getOneIntValue(elements[i].trim(), settings, line);
            parameters[i - 1] = number;
        }
    }
    
    @SuppressExceptionLogging
    private String getOneStrValue(String varName, PhoneEngineSetting settings, PhoneLineSetting line)
    {
        String value = null;
        if (varName == null)
        {
            return value;
        }
        try
        {
            // When line is null, a line-prefixed name is not resolved against line and falls
            // through to the later checks. The getter name is whatever follows the first five
            // characters, trimmed.
            if (varName.startsWith(LINE_SETTING_PREFIX) && line != null)
            {
                String getter = varName.substring(5);
                value = (String)line.getClass().getMethod((getter.trim())).invoke(line);
            }
            else if (varName.startsWith(ENGINE_SETTING_PREFIX))
            {
                String getter = varName.substring(5);
                // The result is cast to String. If the getter is missing, the cast fails or
                // settings is null, the exception is caught below and the method returns null.
                value = (String)settings.getClass().getMethod((getter.trim())).invoke(settings);
            }
            else if (varName.startsWith("") && varName.endsWith("") && varName.length() >= 2)
            {
                value = varName.substring(1, varName.length() - 1);
            }
            else
            {
                // Any other text is returned unchanged as a literal.
                value = varName;
            }
        }
        catch (Exception e)
        {
            // The message logs the name together with the exception message, and value stays null.
            logError(LogMessages.PHONE_REGISTRY_ENTRY_EXCE, new Object[]{varName, e.getMessage()});
        }
        
        return value;
    }

    @SuppressExceptionLogging
    private Boolean getOneBoolValue(String varName, PhoneEngineSetting settings, PhoneLineSetting line)
    {
        Boolean value = null;
        if (varName == null)
        {
            return value;
        }
        try
        {
            if (varName.startsWith(LINE_SETTING_PREFIX) && line != null)
            {
                String getter = varName.substring(5);
                value = (Boolean)line.getClass().getMethod((getter.trim())).invoke(line);
            }
            else if (varName.startsWith(ENGINE_SETTING_PREFIX))
            {
                String getter = varName.substring(5);
                value = (Boolean)settings.getClass().getMethod((getter.trim())).invoke(settings);
            }
            else
            {
                // parseBoolean returns true only for "true" in any case. Any other text gives
                // false, never null and never an exception.
                value = Boolean.parseBoolean(varName);
            }
        }
        catch (Exception e)
        {
            logError(LogMessages.PHONE_REGISTRY_ENTRY_EXCE, new Object[]{varName, e.getMessage()});
        }
        
        return value;
    }    
    
    @SuppressExceptionLogging
    private Integer getOneIntValue(String varName, PhoneEngineSetting settings, PhoneLineSetting line)
    {
        Integer value = null;
        if (varName == null)
        {
            return value;
        }
        try
        {
            if (varName.startsWith(LINE_SETTING_PREFIX) && line != null)
            {
                String getter = varName.substring(5);
                value = (Integer)line.getClass().getMethod((getter.trim())).invoke(line);
            }
            else if (varName.startsWith(ENGINE_SETTING_PREFIX))
            {
                String getter = varName.substring(5);
                value = (Integer)settings.getClass().getMethod((getter.trim())).invoke(settings);
            }
            else if (varName.length() > 2 && varName.charAt(0) == '0' && 
                     (varName.charAt(1) == 'x' || varName.charAt(1) == 'X'))
            {
                varName = varName.substring(2, varName.length());
                // Digits beyond the int range, such as FFFFFFFF, throw NumberFormatException,
                // which is logged and gives null.
                value = Integer.parseInt(varName, 16 /* Radix */);
            }
            else
            {
                // A leading sign is accepted, and "08" parses as 8 because a leading zero does not
                // mean octal here.
                value = Integer.parseInt(varName, 10 /* decimal */);
            }
        }
        catch (Exception e)
        {
            logError(LogMessages.PHONE_REGISTRY_ENTRY_EXCE, new Object[]{varName, e.getMessage()});
        }
        
        return value;
    }

    /**
     * Returns the stored array itself, holding the parameters from the latest N getter call.
     */
    public Integer[] getParameters()
    {
        return parameters;
    }
    
    public String getDescription()
    {
        return description;
    }
    
    /**
     * Unlike the package-private setters, this one does not trim its argument.
     */
    public void setDescription(String description)
    {
        this.description = description;
    }
}
