package com.mitebex.apex.component.communication;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.apex.exceptions.TelviRoInvalidArgumentException;
import com.mitebex.apex.exceptions.TelviRoInvalidDataException;
import com.mitebex.foundation.interpreter.invoqscript.ScriptObject;
import com.mitebex.foundation.interpreter.invoqscript.processor.ScriptVariable;
import com.mitebex.foundation.utility.StringUtility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

public abstract class Commodity extends TelviRoObject
{
    private long id;
    private Map<String, CommodityField> data;

    private boolean caseSensitive = false;
    private transient CommodityField messageCommodityField;
    private transient CommodityField choicesCommodityField;

    private static final String[] commodityFieldNames = new String[]{
        decode(""),
        decode("")
    };

    public Commodity() {}

    public Commodity(boolean caseSensitive) { this.caseSensitive = caseSensitive; }

    public List<String> getStringListValue(String fieldName)
    {
        if(checkCommodityFields(fieldName)) {
            return getCommodityField(fieldName).getValues();
        }

        ensureValid();

        String auditedFieldName = makeKey(fieldName);

        if(fieldExists(auditedFieldName))
        {
            return getData().get(auditedFieldName).getValues();
        }
        else
        {
            return new ArrayList<String>();
        }
    }

    public String getStringValue(String fieldName)
    {
        String result = null;
        ensureValid();

        String auditedFieldName = makeKey(fieldName);

        if(fieldExists(auditedFieldName))
        {
            result = getData().get(auditedFieldName).getValues().get(0);
        }

        return result;
    }

    public float getFloatValue(String fieldName)
    {
        float result = 0f;
        ensureValid();

        String auditedFieldName = makeKey(fieldName);

        if(fieldExists(auditedFieldName))
        {
            List<String> values = getData().get(auditedFieldName).getValues();

            if(values == null || values.size() == 0)
            {
                throw new TelviRoInvalidDataException();
            }

            result = Float.parseFloat(values.get(0));
        }

        return result;
    }

    public int getIntValue(String fieldName)
    {
        int result = 0;
        ensureValid();

        String auditedFieldName = makeKey(fieldName);

        if(fieldExists(auditedFieldName))
        {
            List<String> values = getData().get(auditedFieldName).getValues();

            if(values == null || values.size() == 0)
            {
                throw new TelviRoInvalidDataException();
            }

            result = Integer.parseInt(values.get(0));
        }

        return result;
    }

    public long getLongValue(String fieldName)
    {
        long result = 0l;
        ensureValid();

        String auditedFieldName = makeKey(fieldName);

        if(fieldExists(auditedFieldName))
        {
            List<String> values = getData().get(auditedFieldName).getValues();

            if(values == null || values.size() == 0)
            {
                throw new TelviRoInvalidDataException();
            }

            result = Long.parseLong(values.get(0));
        }

        return result;
    }

    public boolean getBooleanValue(String fieldName)
    {
        boolean result = false;
        ensureValid();

        String auditedFieldName = makeKey(fieldName);

        if(fieldExists(auditedFieldName))
        {
            List<String> values = getData().get(auditedFieldName).getValues();

            if(values == null || values.size() == 0)
            {
                throw new TelviRoInvalidDataException();
            }

            result = Boolean.parseBoolean(values.get(0));
        }

        return result;
    }

    public abstract CommodityType getCommodityType();

    public void addAll(Map<String, String> values)
    {
        if(values != null)
        {
            Set<Entry<String, String>> valueSet = values.entrySet();

            for(Entry<String, String> entry : valueSet)
            {
                addData(entry.getKey(), entry.getValue());
            }
        }
    }

    public void addData(String fieldName, List<String> values)
    {
        CommodityField field = new CommodityField();
        String auditedFieldName = makeKey(fieldName);
        field.setName(auditedFieldName);
        field.setValues(values);

        getData().put(auditedFieldName, field);
    }

    public void addData(String fieldName, String value)
    {
        List<String> values = new ArrayList<String>();
        if(value != null && value.length() > 0)
        {
            values.add(value);
        }

        CommodityField field = new CommodityField();
        String auditedFieldName = makeKey(fieldName);
        field.setName(auditedFieldName);
        field.setValues(values);

        getData().put(auditedFieldName, field);
    }

    public void addData(String fieldName, int value)
    {
        List<String> values = new ArrayList<String>();
        values.add(new Integer(value).toString());

        CommodityField field = new CommodityField();
        String auditedFieldName = makeKey(fieldName);
        field.setName(auditedFieldName);
        field.setValues(values);

        getData().put(auditedFieldName, field);
    }

    public void addData(String fieldName, boolean value)
    {
        List<String> values = new ArrayList<String>();
        values.add(new Boolean(value).toString());

        CommodityField field = new CommodityField();
        String auditedFieldName = makeKey(fieldName);
        field.setName(auditedFieldName);
        field.setValues(values);

        getData().put(auditedFieldName, field);
    }

    public void addData(String fieldName, long value)
    {
        List<String> values = new ArrayList<String>();
        values.add(new Long(value).toString());

        CommodityField field = new CommodityField();
        String auditedFieldName = makeKey(fieldName);
        field.setName(auditedFieldName);
        field.setValues(values);

        getData().put(auditedFieldName, field);
    }

    public void addData(String fieldName, float value)
    {
        List<String> values = new ArrayList<String>();
        values.add(new Float(value).toString());

        CommodityField field = new CommodityField();
        String auditedFieldName = makeKey(fieldName);
        field.setName(auditedFieldName);
        field.setValues(values);

        getData().put(auditedFieldName, field);
    }

    public void addData(CommodityField value)
    {
        getData().put(value.getName(), value);
    }

    public void addData(Commodity newCommodity)
    {
        getData().putAll(newCommodity.getData());
    }

    public void convert(ScriptObject object)
    {
        for(Entry<String, ScriptVariable> entry : (Set<Entry<String, ScriptVariable>>) (Set) object.getVariableContainer().entrySet())
        {
            ScriptVariable variable = entry.getValue();

            List<String> values = new ArrayList<String>();

            for(Object value : variable)
            {
                values.add(value.toString());
            }

            addData(entry.getKey(), values);
        }
    }

    public Map<String, ScriptVariable> extractAsScriptVariables(boolean encrypt)
    {
        return extractAsScriptVariables(encrypt, true);
    }

    public Map<String, ScriptVariable> extractAsScriptVariables(boolean encrypt, boolean isWriteable)
    {
        Map<String, ScriptVariable> variables = new HashMap<String, ScriptVariable>();

        Set<Entry<String, CommodityField>> entrySet = getData().entrySet();
        for(Entry<String, CommodityField> entry : entrySet)
        {
            CommodityField field = entry.getValue();

            ScriptVariable variable = new ScriptVariable();
            variable.setName(field.getName());
            variable.setWritable(isWriteable);

            List<String> values = field.getValues();

            for(String value : values)
            {
                if(value == null)
                {
                    variable.addValue("", encrypt);
                }
                else
                {
                    variable.addValue(value, encrypt);
                }
            }

            variables.put(entry.getKey(), variable);
        }

        return variables;
    }

    public long getId()
    {
        return id;
    }

    public void setId(long value)
    {
        this.id = value;
    }

    public void setData(Map<String, CommodityField> data)
    {
        this.data = data;
    }

    public Map<String, CommodityField> getData()
    {
        if(data == null)
        {
            data = new HashMap<String, CommodityField>();
        }
        return data;
    }

    public boolean fieldExists(String fieldName)
    {
        if(checkCommodityFields(fieldName)) {
            return true;
        }

        boolean result = false;
        String auditedFieldName = makeKey(fieldName);

        if(getData().containsKey(auditedFieldName) && getData().get(auditedFieldName).getValues().size() > 0)
        {
            result = true;
        }

        return result;
    }

    public CommodityField getField(String fieldName)
    {
        if(checkCommodityFields(fieldName)) {
            return getCommodityField(fieldName);
        }

        CommodityField result = null;

        String auditedFieldName = makeKey(fieldName);

        result = getData().get(auditedFieldName);

        if(result != null && result.getValues().size() > 0)
        {

        }
        else
        {
            result = null;
        }

        return result;
    }

    public Iterator<CommodityField> getFieldIterator()
    {
        return getData().values().iterator();
    }

    public List<Object> registerMyEquates()
    {
        return createEquatesList(new Object[] {getData(),getCommodityType()});
    }

    private String makeKey(String base)
    {
        String result = base;

        if(StringUtility.isEmptyString(base))
        {
            throw new TelviRoInvalidArgumentException();
        }

        if(!isCaseSensitive())
        {
            result = base.trim().toLowerCase();
        }

        return result;
    }

    public boolean isCaseSensitive()
    {
        return caseSensitive;
    }

    public void setCaseSensitive(boolean caseSensitive)
    {
        this.caseSensitive = caseSensitive;
    }

    @Override
    public String toString()
    {
        StringBuffer buffer = new StringBuffer();

        Set<Entry<String, CommodityField>> entrySet = getData().entrySet();
        for(Entry<String, CommodityField> entry : entrySet)
        {
            buffer.append(entry.getValue().getName());
            buffer.append("");
            buffer.append(entry.getValue().getValues().toString());
            buffer.append("\n");
        }

        return buffer.toString();
    }

    protected boolean checkCommodityFields(String name)
    {
        if(getMessageCommodityField() != null && name.equals(commodityFieldNames[0])) {
            return true;
        }
        if(getChoicesCommodityField() != null && name.equals(commodityFieldNames[1])) {
            return true;
        }

        return false;
    }

    protected CommodityField getCommodityField(String name)
    {
        if(getMessageCommodityField() != null && name.equals(commodityFieldNames[0])) {
            return getMessageCommodityField();
        }
        if(getChoicesCommodityField() != null && name.equals(commodityFieldNames[1])) {
            return getChoicesCommodityField();
        }

        return null;
    }

    public CommodityField getMessageCommodityField()
    {
        return messageCommodityField;
    }

    public void setMessageCommodityField(CommodityField messageCommodityField)
    {
        this.messageCommodityField = messageCommodityField;
    }

    public CommodityField getChoicesCommodityField()
    {
        return choicesCommodityField;
    }

    public void setChoicesCommodityField(CommodityField choicesCommodityField)
    {
        this.choicesCommodityField = choicesCommodityField;
    }

    public void filterStringData()
    {
        for (CommodityField field : data.values())
        {
            List<String> fieldValues = field.getValues();
            if (fieldValues != null)
            {
                for (int idx = 0; idx < fieldValues.size(); idx++)
                {
                    String fieldValue = fieldValues.get(idx);
                    if (fieldValue != null)
                    {
                        //filter out '\u0000' characters
                        fieldValue = fieldValue.replace('\u0000', '\u0020');
                        fieldValues.set(idx, fieldValue);
                    }
                }
            }
        }
    }

    // decodes an obfuscated string constant
    private static String decode(String src)
    {
        char[] chars = src.toCharArray();
        int len = chars.length;
        for (int i = 0; i < len; i++)
        {
            chars[i] = (char)((chars[i] ^ ((i % 5 == 0) ? 27 : (i % 5 == 1) ? 51 : (i % 5 == 2) ? 22 : (i % 5 == 3) ? 72 : 39)));
        }
        return new String(chars).intern();
    }
}
