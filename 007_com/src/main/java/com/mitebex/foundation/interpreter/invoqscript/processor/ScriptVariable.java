package com.mitebex.foundation.interpreter.invoqscript.processor;

import com.mitebex.foundation.FoundationObject;
import com.mitebex.foundation.interpreter.LogMessages;
import com.mitebex.foundation.interpreter.invoqscript.Variable;
import com.mitebex.foundation.interpreter.invoqscript.exceptions.InvalidScriptVariableException;
import com.mitebex.foundation.utility.StringUtility;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.security.NoTypePermission;
import com.thoughtworks.xstream.security.NullPermission;
import com.thoughtworks.xstream.security.PrimitiveTypePermission;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Set;

/**
 * Represents an invoqscript variable
 */
public class ScriptVariable extends FoundationObject implements Variable, Serializable {
    // ~ Static fields/initializers =============================================

    private static final long serialVersionUID = 3537417981438725830L;

    /**
     * Encoded string constants, decoded once at class load time.
     */
    private static final String[] STRINGS = {
        decode(""), decode(""), decode(""), decode(""), decode(""),
        decode(""), decode("")
    };

    private transient boolean mutable = true;
    static final transient String IS_NUMERIC = new String(STRINGS[5]);
    static final transient String IS_INTEGER = new String(STRINGS[4]);
    static final transient String IS_LONG = new String(STRINGS[6]);
    static final transient String IS_FLOAT = new String(STRINGS[5]);
    private transient boolean writable = true;
    private transient String name;
    private transient long persistenceId;
    private transient Set<ScriptTask> observers;
    private transient Set<String> persistantObservers;

    private List<Object> scriptValues = new ArrayList<Object>();
    /* ======= XStream based persistence ======= */
    private static transient XStream xStream;

    /**
     * Decodes an encoded string by XOR-ing each character with a repeating
     * five character key.
     * @param encoded The encoded string.
     * @return The decoded, interned string.
     */
    private static String decode(final String encoded) {
        final char[] chars = encoded.toCharArray();

        for (int i = 0; i < chars.length; i++) {
            final int key;

            switch (i % 5) {
                case 0: key = 44; break;
                case 1: key = 47; break;
                case 2: key = 26; break;
                case 3: key = 96; break;
                default: key = 67; break;
            }

            chars[i] = (char) (chars[i] ^ key);
        }

        return new String(chars).intern();
    }

    // ~ Constructors ===========================================================

    /**
     * Default constructor.
     */
    public ScriptVariable() {
        setName("");
    }

    /**
     * Constructor taking name of variable.
     * @param name Name of the variable.
     */
    public ScriptVariable(final String name) {
        setName(name);
    }

    /**
     * Constructor taking the variable name and value.
     * @param name Name of the variable.
     * @param value Value of the Variable.
     */
    public ScriptVariable(final String name, final Object value) {
        setName(name);
        setValue(value);
    }

    /**
     * Constructor taking the variable name and value and a flag
     * for the value to be set as a string.
     * @param name Name of the variable.
     * @param value Value of the Variable.
     * @param isString True if the value is to be set as a string.
     */
    public ScriptVariable(final String name, final Object value,
        final boolean isString) {
        setName(name);

        if (isString) {
            setValueAsString(value.toString());
        } else {
            setValue(value);
        }
    }

    /**
     * Updates the current name and values for this variable.  You can NOT use
     * this method if the variable is NOT writtable as this will keep the current
     * observers.
     * @param name The new name of this varable.
     * @param value The new value of this variable.
     */
    public synchronized void resetScriptVariable(final String name,
        final Object value) {

        if (!isAccessable()) {
            throw new InvalidScriptVariableException(logString(
                    LogMessages.SCRIPT_VARIABLE_UNWRITABLE_ERROR,
                    new Object[] { getName() }));
        }

        this.name = name.toLowerCase();

        scriptValues.clear();
        scriptValues.add(createRealValue(value));
    }

    /**
     * Updates the current name and values for this variable to the provided
     * ScriptVariable.  You can NOT use this method if the variable is NOT
     * writtable as this will keep the current observers of this Variable.
     * @param variable
     */
    public synchronized void resetScriptVariable(final ScriptVariable variable) {
        resetScriptVariable(variable, false);
    }

    /**
     * Updates the current name and values for this variable to the provided
     * ScriptVariable.
     * <p>
     * Use the force option in combination with update methods to override
     * the value even if the Variable is not Writable, otherwise it will
     * throw an exception if isWritable == false.
     * <p>
     * This method will keep the value of the property isWritable and all
     * interpreter observers.
     * @param variable
     * @param force
     */
    public synchronized void resetScriptVariable(final ScriptVariable variable,
        final boolean force) {

        if (!isAccessable() && !force) {
            throw new InvalidScriptVariableException(logString(
                    LogMessages.SCRIPT_VARIABLE_UNWRITABLE_ERROR,
                    new Object[] { getName() }));
        }

        this.name = variable.getName().toLowerCase();

        scriptValues.clear();

        for (final Object value : variable.getScriptValues()) {
            scriptValues.add(value);
        }
    }

    /**
     * @throws InvalidScriptVariableException If the name of the Variable is
     * empty.
     */
    public void checkValidation()throws InvalidScriptVariableException {
        if (StringUtility.isEmptyString(getName())) {
            throw new InvalidScriptVariableException(logString(
                    LogMessages.SCRIPT_VARIABLE_NAME_EMPTY_ERROR,
                    new Object[0]));
        }
    }

    /**
     * Add the ScriptTask object as an observer that will be resumed when this
     * object notifies the observers.
     * <p>
     * If the task is persistant, only its interpreter id is stored until
     * notifyObservers is called.  Until notifyObservers is called, the
     * ScriptInterpreterState of the given task will be BLOCKED.  Once
     * notifyObservers is called the ScriptInterpreterState will be RUNNING.
     * @param scriptTask A task that should be updated when this object is changed.
     * @see ScriptInterpreterState
     */
    public synchronized void addObserver(final ScriptTask scriptTask) {
        final boolean isChangedNow = toBoolean();

        if (!isChangedNow) {
            boolean contains = false;

            if (scriptTask.isPersistant()) {
                if (!getPersistantObservers().contains(scriptTask.getInterpreterId())) {
                    getPersistantObservers().add(scriptTask.getInterpreterId());
                }

                contains = true;
            } else {
                for (final ScriptTask task : getObservers()) {
                    if (task == scriptTask) {
                        contains = true;

                        break;
                    }
                }
            }

            if (!contains) {
                getObservers().add(scriptTask);
            }

            scriptTask.setState(ScriptInterpreterState.BLOCKED);
        }
    }

    /**
     * Notifies observers if the value of this variable evaluates to true.
     * <p>
     * Persistant observers are removed and their interpreter ids returned;
     * otherwise the observing tasks are set to RUNNING and removed.
     * @return The interpreter ids of the notified persistant observers, or
     * null if the value evaluates to false.
     */
    public synchronized Set<String> notifyObservers(final boolean isPersistant) {
        final boolean isChangedNow = toBoolean();
        Set<String> interpreterIds = null;

        if (isChangedNow) {
            interpreterIds = new HashSet<String>();

            if (isPersistant) {
                for (final String id : getPersistantObservers()) {
                    interpreterIds.add(id);
                }

                getPersistantObservers().clear();
            } else {
                final Collection observerCollection = getObservers();

                if ((observerCollection == null) || (observerCollection.size() <= 0)) {
                    return interpreterIds;
                }

                // Observers are the calling script Tasks.
                // transfer the states, so that they can be called
                for (final ScriptTask task : getObservers()) {
                    task.setState(ScriptInterpreterState.RUNNING);
                }

                getObservers().clear();
            }
        }

        return interpreterIds;
    }

    /**
     * Converts the given value into its typed representation (Boolean, Long,
     * Integer, Float or String).
     * @param value Object
     */
    private Object createRealValue(final Object value) {
        Object object = null;

        checkValidation(value);

        if (value instanceof String) {
            final String backupValue = value.toString();
            String tempValue = value.toString().trim();

            if (tempValue.startsWith("")) {
                tempValue = tempValue.substring(1);
            }

            if (tempValue.equalsIgnoreCase(STRINGS[1])) {
                object = new Boolean(true);
            } else if (tempValue.equalsIgnoreCase(STRINGS[0])) {
                object = new Boolean(false);
            } else if (tempValue.matches(IS_LONG)) {
                try {
                    final Long longValue = new Long(tempValue.substring(0,
                                tempValue.length() - 1));
                    object = longValue;
                } catch (final Exception nfe) {
                    object = backupValue;
                }
            } else if (tempValue.matches(IS_INTEGER)) {
                try {
                    final Integer integer = new Integer(tempValue);
                    object = integer;
                } catch (final Exception nfe) {
                    object = backupValue;
                }
            } else if (tempValue.matches(IS_FLOAT)) {
                try {
                    final Float floatValue = new Float(tempValue);
                    object = floatValue;
                } catch (final Exception nfe) {
                    object = backupValue;
                }
            }

            if (object == null) {
                object = backupValue;
            }
        } else if (value instanceof Double) {
            object = new Float(value.toString());
        } else {
            object = value;
        }

        return object;
    }

    /**
     * Appends the typed representation of the given value.
     * @param value Object
     * @see #createRealValue(Object value)
     */
    public void addValue(final Object value) {
        add(createRealValue(value));
    }

    /**
     * Appends the given value, as a string if isString is true.
     * @param value Object
     * @param isString Boolean
     * @see #addValue(Object value)
     */
    public void addValue(final Object value, final boolean isString) {
        if (isString) {
            add(value.toString());
        } else {
            addValue(value);
        }
    }

    /**
     * Sets the value of this variable.  Collections are appended to the
     * current values.
     * @param value Object
     */
    public final void setValue(final Object value) {
        if (value instanceof Collection) {
            addAll((Collection) value);
        } else if (value != null) {
            final Object realValue = createRealValue(value);
            clear();
            add(realValue);
        }
    }

    /**
     * Insert the given object value into the current ScriptVarialbe if the
     * paramater isString is true.  Otherwise, this method will use
     * createRealValue() and attempt to cast the object value into a real
     * value such as Long, Float, Boolean, etc...
     * @param value the value to insert into the ScriptVariable.
     * @param isString The flag indicating if this object value should be
     * treated as a string.
     * @see #createRealValue(Object value)
     */
    public final void setValue(final Object value, final boolean isString) {

        if (isString) {
            clear();

            if (value == null) {
                add("");
            } else {
                add(value.toString());
            }

        } else {
            setValue(value);
        }
    }

    /**
     * setValueAsString
     * @param value String
     */
    public final void setValueAsString(final String value) {
        clear();
        add(value);
    }

    public Object getValue() {
        return (size() > 0) ? get(0) : null;
    }

    /**
     * Returns the value of this variables object in the list to be a
     * represented as a string.
     * @return A string representation of the current value of this Variable if
     * it has a value.  If there is no value, this will return an
     * empty string "".
     */
    public String getValueString() {
        String value = "";

        if (!isEmpty()) {
            value = get(0).toString();
        }

        return value;
    }

    /**
     * Returns the list of the values of this variable's object list to be
     * represented as a list of strings.
     * @return A list of strings representing the current value of this Variable,
     * which is a list of objects.
     */
    public synchronized List<String> getValueListString() {
        List<String> value = new ArrayList<String>();

        for (final Object element : getScriptValues()) {
            value.add(element.toString());
        }

        return value;
    }

    /**
     * setValueString
     * @param value String
     */
    public void setValueString(final String value) {
        setValue(value);
    }

    /**
     * getPrimaryType
     * @return Class
     */
    @SuppressWarnings("unchecked")
    public Class getPrimaryType() {
        final Object value = (size() > 0) ? get(0) : null;
        Class type = null;

        if (value != null) {
            if (value instanceof Long) {
                type = long.class;
            } else if (value instanceof Integer) {
                type = int.class;
            } else if (value instanceof Float) {
                type = float.class;
            } else if (value instanceof Boolean) {
                type = boolean.class;
            } else {
                type = value.getClass();
            }
        }

        return type;
    }

    /**
     * Returns true if there are no elements in the list.
     */
    public synchronized boolean isEmpty() {
        boolean isEmpty = true;
        isEmpty = getScriptValues().isEmpty();

        return isEmpty;
    }

    /**
     * Returns a copy of this ScriptVariable including its values, observers
     * and persistant observers.
     * @return A copy of this ScriptVariable.
     */
    public synchronized ScriptVariable makeCopy() {
        final List values = getScriptValues();

        final ScriptVariable copyVariable = new ScriptVariable(getName());

        for (final Object value : values) {
            copyVariable.add(cloneObject(value));
        }

        final Set observers = getObservers();
        final Set observersCopy = new HashSet();

        for (final Object element : observers) {
            final ScriptTask observer = (ScriptTask) element;
            observersCopy.add(observer);
        }

        copyVariable.setObservers(observersCopy);

        final Set persistentTasks = getPersistantObservers();
        final Set persistentTasksCopy = new HashSet();

        for (final Object element : persistentTasks) {
            final String id = (String) element;
            persistentTasksCopy.add(id);
        }

        copyVariable.setPersistantObservers(persistentTasksCopy);
        copyVariable.setWritable(isWritable());

        return copyVariable;
    }

    /**
     * Returns a clone of this ScriptVariable copying all values.  The observers
     * of the original Variable are NOT maintained in this clone.
     * @return A Clone of this ScriptVariable.
     */
    public synchronized ScriptVariable makeShallowCopy() {
        final List values = getScriptValues();

        final ScriptVariable copyVariable = new ScriptVariable(getName());

        for (final Object value : values) {
            copyVariable.add(cloneObject(value));
        }

        copyVariable.setWritable(isWritable());

        return copyVariable;
    }
    /**
     * Copies the value and returns a deep clone.  Current cases checks for Integer,
     * Long, Float, Boolean.  Otherwise, it will return a toString()
     * of the object value.
     * @param value The generic Object to copy.
     * @return A Clone of the given object type.
     */
    private Object cloneObject(final Object value) {
        final Object cloneValue;

        if (value instanceof Integer) {
            cloneValue = new Integer(((Integer) value).intValue());
        } else if (value instanceof Long) {
            cloneValue = new Long(((Long) value).longValue());
        } else if (value instanceof Float) {
            cloneValue = new Float(((Float) value).floatValue());
        } else if (value instanceof Boolean) {
            cloneValue = new Boolean(((Boolean) value).booleanValue());
        } else {
            cloneValue = value.toString();
        }

        return cloneValue;
    }

    public Boolean toBoolean() {
        boolean returnVal = true;

        if (isEmpty()) {
            returnVal = false;
        } else {
            final Object value = get(0);

            if (value == null) {
                returnVal = false;
            } else {
                if (value instanceof Integer) {
                    final Integer integerValue = (Integer) value;
                    returnVal = integerValue.intValue() != 0;
                }

                if (value instanceof Long) {
                    Long longValue = (Long) value;
                    returnVal = longValue.longValue() != 0;
                }

                if (value instanceof Float) {
                    Float floatValue = (Float) value;
                    returnVal = floatValue.intValue() != 0;
                }

                if (value instanceof String) {
                    final String stringValue = (String) value;
                    returnVal = stringValue.length() != 0;
                }

                if (value instanceof Boolean) {
                    returnVal = ((Boolean) value).booleanValue();
                }
            }
        }

        return new Boolean(returnVal);
    }

    public Float toFloat() {
        float aFloat = 0f;

        if (!isEmpty()) {
            final Object value = get(0);

            if (value instanceof Integer) {
                final Integer integerValue = (Integer) value;
                aFloat = integerValue.floatValue();
            }

            if (value instanceof Long) {
                Long longValue = (Long) value;
                aFloat = longValue.floatValue();
            }

            if (value instanceof Float) {
                Float floatValue = (Float) value;
                aFloat = floatValue.floatValue();
            }

            if (value instanceof String) {
                final String stringValue = (String) value;
                aFloat = Float.parseFloat(stringValue);
            }

            if (value instanceof Boolean) {
                aFloat = ((Boolean) value).booleanValue() ? 1f : 0f;
            }
        }

        return new Float(aFloat);
    }

    public Integer toInteger() {
        int anInt = 0;

        if (!isEmpty()) {
            final Object value = get(0);

            if (value instanceof Integer) {
                final Integer integerValue = (Integer) value;
                anInt = integerValue.intValue();
            }

            if (value instanceof Long) {
                Long longValue = (Long) value;
                anInt = longValue.intValue();
            }

            if (value instanceof Float) {
                Float floatValue = (Float) value;
                anInt = floatValue.intValue();
            }

            if (value instanceof String) {
                final String stringValue = (String) value;
                anInt = Integer.parseInt(stringValue);
            }

            if (value instanceof Boolean) {
                anInt = ((Boolean) value).booleanValue() ? 1 : 0;
            }
        }

        return new Integer(anInt);
    }

    public Long toLong() {
        long aLong = 0;

        if (!isEmpty()) {
            final Object value = get(0);

            if (value instanceof Integer) {
                final Integer integerValue = (Integer) value;
                aLong = integerValue.longValue();
            }

            if (value instanceof Long) {
                Long longValue = (Long) value;
                aLong = longValue.longValue();
            }

            if (value instanceof Float) {
                Float floatValue = (Float) value;
                aLong = floatValue.longValue();
            }

            if (value instanceof String) {
                final String stringValue = (String) value;
                aLong = Long.parseLong(stringValue);
            }

            if (value instanceof Boolean) {
                aLong = ((Boolean) value).booleanValue() ? 1 : 0;
            }
        }

        return new Long(aLong);
    }

    /**
     * toString
     */
    public String toString() {
        String returnVal = "";

        if (!isEmpty() && (size() == 1)) {
            returnVal = get(0).toString();
        }

        return returnVal;
    }

    /**
     * toFormattedString
     * @return String
     */
    public String toFormattedString() {
        final StringBuffer stringBuffer = new StringBuffer();

        if (!isEmpty() && (size() == 1)) {
            stringBuffer.append(get(0).toString());

            return stringBuffer.toString();
        }

        if (!isEmpty() && (size() > 1)) {
            for (int counter = 0; counter < (size() - 1); counter++) {
                stringBuffer.append(get(counter) + STRINGS[2]);
            }

            stringBuffer.append(get(size() - 1));
        }

        return stringBuffer.toString();
    }

    public synchronized String toPrintString() {
        final List values = getScriptValues();

        if (values.size() > 0) {
            final StringBuffer valueBuffer = new StringBuffer();
            printCollection(values, valueBuffer);

            if (getObservers().isEmpty()) {
                return getName() + " " + valueBuffer.toString();
            } else {
                return getName() + "" + valueBuffer.toString() + ""
                + getObservers().size() + "";
            }

        } else {
            return getName() + STRINGS[3];
        }
    }

    private void printCollection(final Collection<Object> collection,
            final StringBuffer valueBuffer) {
        for (final Object value : collection) {
            if (value instanceof Collection) {
                valueBuffer.append("");
                printCollection((Collection<Object>) value, valueBuffer);
                valueBuffer.append("");
            } else {
                valueBuffer.append("");

                if (value instanceof String) {
                    valueBuffer.append("");
                    valueBuffer.append(value.toString());
                    valueBuffer.append("");
                } else if (value instanceof Long) {
                    valueBuffer.append(value.toString());
                    valueBuffer.append("");
                } else {
                    valueBuffer.append(value.toString());
                }

                valueBuffer.append("");
            }
        }
    }

    /**
     * getId
     * @return long
     */
    public synchronized long getId() {
        return persistenceId;
    }

    /**
     * setId
     * @param id long
     */
    public synchronized void setId(final long id) {
        this.persistenceId = id;
    }

    /**
     * setName
     * @param name String
     */
    public synchronized void setName(final String name) {
        this.name = name.toLowerCase();
    }

    /**
     * getName
     * @return String
     */
    public synchronized String getName() {
        return name;
    }

    /**
     * getValueBytes
     * @return The values serialized as XML.
     */
    public synchronized String getValueBytes() {
        return getXStream().toXML(getScriptValues());
    }

    /**
     * setValueBytes
     * @param xml The values serialized as XML.
     */
    public synchronized void setValueBytes(final String xml) {
        this.scriptValues = (List<Object>) getXStream().fromXML(xml);
    }

    /**
     * @return the scriptValues
     */
    private List<Object> getScriptValues() {
        return scriptValues;
    }

    /**
     * Add method.
     * @param value
     * @return
     */
    public synchronized boolean add(final Object value) {
        if (!isAccessable()) {
            throw new InvalidScriptVariableException(logString(
                    LogMessages.SCRIPT_VARIABLE_UNWRITABLE_ERROR,
                    new Object[] { getName() }));
        }

        if (value instanceof ScriptVariable) {
            final ScriptVariable scriptVariable = (ScriptVariable) value;

            return getScriptValues().add(scriptVariable.getValue());
        } else {
            checkValidation(value);

            return getScriptValues().add(value);
        }
    }

    /**
     * Insert object to the given index in delegate object.
     */
    public synchronized void add(final int index, final Object value) {
        if (!isAccessable()) {
            throw new InvalidScriptVariableException(logString(
                    LogMessages.SCRIPT_VARIABLE_UNWRITABLE_ERROR,
                    new Object[] { getName() }));
        }

        if (value instanceof ScriptVariable) {
            final ScriptVariable scriptVariable = (ScriptVariable) value;
            getScriptValues().add(index, scriptVariable.getValue());
        } else {
            checkValidation(value);

            getScriptValues().add(index, value);
        }
    }

    /**
     * addAll
     * @param values Collection
     * @return boolean
     */
    public synchronized boolean addAll(final Collection values) {
        if (!isAccessable()) {
            throw new InvalidScriptVariableException(logString(
                    LogMessages.SCRIPT_VARIABLE_UNWRITABLE_ERROR,
                    new Object[] { getName() }));
        }

        checkValidation(values);

        return getScriptValues().addAll(values);
    }

    /**
     * addAll
     * @param index int
     * @param values Collection
     * @return boolean
     */
    public synchronized boolean addAll(final int index, final Collection values) {
        if (!isAccessable()) {
            throw new InvalidScriptVariableException(logString(
                    LogMessages.SCRIPT_VARIABLE_UNWRITABLE_ERROR,
                    new Object[] { getName() }));
        }

        checkValidation(values);

        return getScriptValues().addAll(index, values);
    }

    /**
     * clear
     */
    public synchronized void clear() {
        if (!isAccessable()) {
            throw new InvalidScriptVariableException(logString(
                    LogMessages.SCRIPT_VARIABLE_UNWRITABLE_ERROR,
                    new Object[] { getName() }));
        }

        getScriptValues().clear();
    }

    /**
     * contains
     * @param value Object
     * @return boolean
     */
    public synchronized boolean contains(final Object value) {
        if (value instanceof ScriptVariable) {
            final ScriptVariable scriptVariable = (ScriptVariable) value;

            return getScriptValues().contains(scriptVariable.getValue());
        } else {
            return getScriptValues().contains(value);
        }
    }

    /**
     * containsAll
     * @param values Collection
     * @return boolean
     */
    public synchronized boolean containsAll(final Collection values) {
        return getScriptValues().containsAll(values);
    }

    /**
     * equals
     * @param other Object
     * @return boolean
     */
    public synchronized boolean equals(final Object other) {
        return getScriptValues().equals(other);
    }

    /**
     * get
     * @param index int
     * @return Object
     */
    public synchronized Object get(final int index) {
        return getScriptValues().get(index);
    }

    public synchronized Object get() {
        return getScriptValues().get(0);
    }

    /**
     * hashCode
     * @return int
     */
    public synchronized int hashCode() {
        return getScriptValues().hashCode();
    }

    /**
     * indexOf
     * @param value Object
     * @return int
     */
    public synchronized int indexOf(final Object value) {
        if (value instanceof ScriptVariable) {
            final ScriptVariable scriptVariable = (ScriptVariable) value;

            return getScriptValues().indexOf(scriptVariable.getValue());
        } else {
            return getScriptValues().indexOf(value);
        }
    }

    /**
     * iterator
     * @return Iterator<Object>
     */
    public synchronized Iterator<Object> iterator() {
        return getScriptValues().iterator();
    }

    /**
     * lastIndexOf
     * @param value Object
     * @return int
     */
    public synchronized int lastIndexOf(final Object value) {
        if (value instanceof ScriptVariable) {
            final ScriptVariable scriptVariable = (ScriptVariable) value;

            return getScriptValues().lastIndexOf(scriptVariable.getValue());
        } else {
            return getScriptValues().lastIndexOf(value);
        }
    }

    /**
     * listIterator
     * @return ListIterator<Object>
     */
    public synchronized ListIterator<Object> listIterator() {
        return getScriptValues().listIterator();
    }

    /**
     * listIterator
     * @param index int
     * @return ListIterator<Object>
     */
    public synchronized ListIterator<Object> listIterator(final int index) {
        return getScriptValues().listIterator(index);
    }

    /**
     * remove
     * @param index int
     * @return Object
     */
    public synchronized Object remove(final int index) {
        if (!isAccessable()) {
            throw new InvalidScriptVariableException(logString(
                    LogMessages.SCRIPT_VARIABLE_UNWRITABLE_ERROR,
                    new Object[] { getName() }));
        }

        return getScriptValues().remove(index);
    }

    /**
     * remove
     * @param value Object
     * @return boolean
     */
    public synchronized boolean remove(final Object value) {
        if (!isAccessable()) {
            throw new InvalidScriptVariableException(logString(
                    LogMessages.SCRIPT_VARIABLE_UNWRITABLE_ERROR,
                    new Object[] { getName() }));
        }

        return getScriptValues().remove(value);
    }

    /**
     * removeAll
     * @param values Collection
     * @return boolean
     */
    public synchronized boolean removeAll(final Collection values) {
        if (!isAccessable()) {
            throw new InvalidScriptVariableException(logString(
                    LogMessages.SCRIPT_VARIABLE_UNWRITABLE_ERROR,
                    new Object[] { getName() }));
        }

        return getScriptValues().removeAll(values);
    }

    /**
     * retainAll
     * @param values Collection
     * @return boolean
     */
    public synchronized boolean retainAll(final Collection values) {
        if (!isAccessable()) {
            throw new InvalidScriptVariableException(logString(
                    LogMessages.SCRIPT_VARIABLE_UNWRITABLE_ERROR,
                    new Object[] { getName() }));
        }

        return getScriptValues().retainAll(values);
    }

    /**
     * set
     * @param index int
     * @param value Object
     * @return Object
     */
    public synchronized Object set(final int index, final Object value) {
        if (!isAccessable()) {
            throw new InvalidScriptVariableException(logString(
                    LogMessages.SCRIPT_VARIABLE_UNWRITABLE_ERROR,
                    new Object[] { getName() }));
        }

        return getScriptValues().set(index, value);
    }

    /**
     * size
     * @return int
     */
    public synchronized int size() {
        return getScriptValues().size();
    }

    /**
     * subList
     * @param fromIndex int
     * @param toIndex int
     * @return List<Object>
     */
    public synchronized List<Object> subList(final int fromIndex, final int toIndex) {
        return getScriptValues().subList(fromIndex, toIndex);
    }

    /**
     * toArray
     * @return Object[]
     */
    public synchronized Object[] toArray() {
        return getScriptValues().toArray();
    }

    /**
     * toArray
     * @param array Object[]
     * @return Object[]
     */
    public synchronized Object[] toArray(final Object[] array) {
        return getScriptValues().toArray(array);
    }

    /**
     * Appends the given string to every string value.
     */
    public synchronized void concat(final String suffix) {
        if (!isAccessable()) {
            throw new InvalidScriptVariableException(logString(
                    LogMessages.SCRIPT_VARIABLE_UNWRITABLE_ERROR,
                    new Object[] { getName() }));
        }

        int i = 0;
        final List list = getScriptValues();

        for (final Object element : list) {
            if (element instanceof String) {
                final String stringValue = (String) element;
                list.set(i, stringValue.concat(suffix));
            }

            i++;
        }
    }

    /**
     * positionOf - return the index of the given string
     * @param string
     * @return the position of the given string within the
     *         ScriptVariable's value. Return -1 if value
     *         equals null or the input string cannot be
     *         resolved.
     */
    public synchronized int positionOf(final String string) {
        int index = -1;

        if (getValue() != null) {
            index = getValue().toString().indexOf(string);
        }

        return index;
    }

    /**
     * Replaces every occurrence of the given character in every string value.
     */
    public synchronized void replace(final char oldChar, final char newChar) {
        if (!isAccessable()) {
            throw new InvalidScriptVariableException(logString(
                    LogMessages.SCRIPT_VARIABLE_UNWRITABLE_ERROR,
                    new Object[] { getName() }));
        }

        int i = 0;
        final List list = getScriptValues();

        for (final Object element : list) {
            if (element instanceof String) {
                final String stringValue = (String) element;
                list.set(i, stringValue.replace(oldChar, newChar));
            }

            i++;
        }
    }

    /**
     * Replaces every occurrence of the given literal string in every string
     * value.
     */
    public synchronized void replace(final String target, final String replacement) {
        if (!isAccessable()) {
            throw new InvalidScriptVariableException(logString(
                    LogMessages.SCRIPT_VARIABLE_UNWRITABLE_ERROR,
                    new Object[] { getName() }));
        }

        int i = 0;
        final List list = getScriptValues();

        for (final Object element : list) {
            if (element instanceof String) {
                final String stringValue = (String) element;
                list.set(i, stringValue.replace(target, replacement));
            }

            i++;
        }
    }

    /**
     * Replace each substring of every string value that matches
     *   the given regular expression with the given substitute
     *   string.
     */
    public synchronized void replaceAll(final String regex, final String replacement) {
        if (!isAccessable()) {
            throw new InvalidScriptVariableException(logString(
                    LogMessages.SCRIPT_VARIABLE_UNWRITABLE_ERROR,
                    new Object[] { getName() }));
        }

        int i = 0;
        final List list = getScriptValues();

        for (final Object element : list) {
            if (element instanceof String) {
                final String stringValue = (String) element;
                list.set(i, stringValue.replaceAll(regex, replacement));
            }

            i++;
        }
    }

    /**
     * Replace the first substring of every string value that matches
     *   the given regular expression with the given substitute string.
     */
    public synchronized void replaceFirst(final String regex, final String replacement) {
        if (!isAccessable()) {
            throw new InvalidScriptVariableException(logString(
                    LogMessages.SCRIPT_VARIABLE_UNWRITABLE_ERROR,
                    new Object[] { getName() }));
        }

        int i = 0;
        final List list = getScriptValues();

        for (final Object element : list) {
            if (element instanceof String) {
                final String stringValue = (String) element;
                list.set(i, stringValue.replaceFirst(regex, replacement));
            }

            i++;
        }
    }

    /**
     * Converts every string value to lower case.
     */
    public synchronized void toLowerCase() {
        if (!isAccessable()) {
            throw new InvalidScriptVariableException(logString(
                    LogMessages.SCRIPT_VARIABLE_UNWRITABLE_ERROR,
                    new Object[] { getName() }));
        }

        int i = 0;
        final List list = getScriptValues();

        for (final Object element : list) {
            if (element instanceof String) {
                final String stringValue = (String) element;
                list.set(i, stringValue.toLowerCase());
            }

            i++;
        }
    }

    /**
     * Converts every string value to lower case using the given locale.
     */
    public synchronized void toLowerCase(final Locale locale) {
        if (!isAccessable()) {
            throw new InvalidScriptVariableException(logString(
                    LogMessages.SCRIPT_VARIABLE_UNWRITABLE_ERROR,
                    new Object[] { getName() }));
        }

        int i = 0;
        final List list = getScriptValues();

        for (final Object element : list) {
            if (element instanceof String) {
                final String stringValue = (String) element;
                list.set(i, stringValue.toLowerCase(locale));
            }

            i++;
        }
    }

    /**
     * Converts every string value to upper case.
     */
    public synchronized void toUpperCase() {
        if (!isAccessable()) {
            throw new InvalidScriptVariableException(logString(
                    LogMessages.SCRIPT_VARIABLE_UNWRITABLE_ERROR,
                    new Object[] { getName() }));
        }

        int i = 0;
        final List list = getScriptValues();

        for (final Object element : list) {
            if (element instanceof String) {
                final String stringValue = (String) element;
                list.set(i, stringValue.toUpperCase());
            }

            i++;
        }
    }

    /**
     * Converts every string value to upper case using the given locale.
     */
    public synchronized void toUpperCase(final Locale locale) {
        if (!isAccessable()) {
            throw new InvalidScriptVariableException(logString(
                    LogMessages.SCRIPT_VARIABLE_UNWRITABLE_ERROR,
                    new Object[] { getName() }));
        }

        int i = 0;
        final List list = getScriptValues();

        for (final Object element : list) {
            if (element instanceof String) {
                final String stringValue = (String) element;
                list.set(i, stringValue.toUpperCase(locale));
            }

            i++;
        }
    }

    /**
     * Returns whether the first string value ends with the given suffix,
     *   or false if there is no string value.
     */
    public synchronized boolean endWith(final String suffix) {
        boolean returnValue = false;
        int i = 0;

        for (final Object object : getScriptValues()) {
            if (object instanceof String) {
                final String stringValue = (String) object;
                returnValue = stringValue.endsWith(suffix);

                return returnValue;
            }

            i++;
        }

        return returnValue;
    }

    /**
     * Returns whether the first string value starts with the given prefix,
     *   or false if there is no string value.
     */
    public synchronized boolean startsWith(final String prefix) {
        boolean returnValue = false;
        int i = 0;

        for (final Object object : getScriptValues()) {
            if (object instanceof String) {
                final String stringValue = (String) object;
                returnValue = stringValue.startsWith(prefix);

                return returnValue;
            }

            i++;
        }

        return returnValue;
    }

    /**
     * Returns whether the first string value starts with the given prefix
     *   at the given offset, or false if there is no string value.
     */
    public synchronized boolean startsWith(final String prefix, final int offset) {
        boolean returnValue = false;
        int i = 0;

        for (final Object object : getScriptValues()) {
            if (object instanceof String) {
                final String stringValue = (String) object;
                returnValue = stringValue.startsWith(prefix, offset);

                return returnValue;
            }

            i++;
        }

        return returnValue;
    }

    /**
     * Returns the substring of the first string value starting at the
     *   given index, or "" if there is no string value.
     */
    public synchronized String substring(final int begin) {
        String returnValue = "";
        int i = 0;

        for (final Object object : getScriptValues()) {
            if (object instanceof String) {
                final String stringValue = (String) object;
                returnValue = stringValue.substring(begin);

                return returnValue;
            }

            i++;
        }

        return returnValue;
    }

    /**
     * Returns the substring of the first string value between the given
     *   indices, or "" if there is no string value.
     */
    public synchronized String substring(final int begin, final int end) {
        String returnValue = "";
        int i = 0;

        for (final Object object : getScriptValues()) {
            if (object instanceof String) {
                final String stringValue = (String) object;
                returnValue = stringValue.substring(begin, end);

                return returnValue;
            }

            i++;
        }

        return returnValue;
    }

    /**
     * Trims every string value.
     */
    public synchronized void trim() {
        if (!isAccessable()) {
            throw new InvalidScriptVariableException(logString(
                    LogMessages.SCRIPT_VARIABLE_UNWRITABLE_ERROR,
                    new Object[] { getName() }));
        }

        int i = 0;
        final List list = getScriptValues();

        for (final Object element : list) {
            if (element instanceof String) {
                final String stringValue = (String) element;
                list.set(i, stringValue.trim());
            }

            i++;
        }
    }

    /**
     * Calculate the length of the first value if it is a String.
     * If it is not a String, 0 is returned.
     */
    public synchronized int length() {
        int returnValue = 0;

        if ((getScriptValues().size() > 0)
                                        && (getScriptValues().get(0) instanceof String)) {
            returnValue = ((String) getScriptValues().get(0)).length();
        }

        return returnValue;
    }

    /**
     * Returns true if the first value is a number or a string matching
     *   IS_NUMERIC.
     */
    public synchronized boolean isNumeric() {
        boolean returnValue = false;

        if (getScriptValues().size() > 0) {
            if (getScriptValues().get(0) instanceof String) {
                returnValue = ((String) getScriptValues().get(0)).matches(IS_NUMERIC);
            }

            if ((getScriptValues().get(0) instanceof Long)
                                            || (getScriptValues().get(0) instanceof Integer)
                                            || (getScriptValues().get(0) instanceof Float)) {
                returnValue = true;
            }
        }

        return returnValue;
    }

    /**
     * Throws an exception unless the value is a String, Long, Integer,
     *   Boolean, Float or Double.
     */
    private void checkValidation(final Object value) {
        if (!(value instanceof String) && !(value instanceof Long)
                                        && !(value instanceof Integer)
                                        && !(value instanceof Boolean)
                                        && !(value instanceof Float)
                                        && !(value instanceof Double)) {
            throw new InvalidScriptVariableException(logString(
                    LogMessages.SCRIPT_VARIABLE_INVALID_TYPE_ERROR,
                    new Object[0]));
        }
    }

    /**
     * Validates the type of every element of the given collection.
     */
    private void checkValidation(final Collection<Object> collection) {
        for (final Object object : collection) {
            checkValidation(object);
        }
    }

    /**
     * getObservers
     * @return Set<ScriptTask>
     */
    public synchronized Set<ScriptTask> getObservers() {
        if (observers == null) {
            observers = new HashSet<ScriptTask>();
        }

        return observers;
    }

    /**
     * setObservers
     * @param observers Set<ScriptTask>
     */
    private synchronized void setObservers(final Set<ScriptTask> observers) {
        this.observers = observers;
    }

    /**
     * getWritable
     * @return boolean
     */
    public synchronized boolean isWritable() {
        return writable;
    }

    /**
     * setWritable
     * @param writable boolean
     */
    public synchronized void setWritable(final boolean writable) {
        if (!this.writable && writable) {
            throw new InvalidScriptVariableException(logString(
                    LogMessages.SCRIPT_VARIABLE_SWITCH_ERROR,
                    new Object[] { getName() }));
        } else {
            this.writable = writable;
        }
    }

    // ========= XStream getters/setters =================
    /**
     * getXStream
     * @return XStream
     */
    public XStream getXStream() {
        if (xStream == null) {
            final XStream stream = new XStream();
            stream.addPermission(NoTypePermission.NONE);
            stream.addPermission(NullPermission.NULL);
            stream.addPermission(PrimitiveTypePermission.PRIMITIVES);
            stream.allowTypes(new Class[] {
                List.class, ArrayList.class, String.class, Long.class, Integer.class,
                Boolean.class, Float.class, Double.class
            });
            xStream = stream;
        }

        return xStream;
    }

    /**
     * setXStream
     * @param xstream XStream
     */
    public void setXStream(final XStream xstream) {
        xStream = xstream;
    }

    /**
     * getPersistantObservers
     * @return Set
     */
    public synchronized Set<String> getPersistantObservers() {
        if (persistantObservers == null) {
            persistantObservers = new HashSet<String>();
        }

        return persistantObservers;
    }

    /**
     * setPersistantObservers
     * @param persistantTasks Set
     */
    public synchronized void setPersistantObservers(final Set<String> persistantTasks) {
        this.persistantObservers = persistantTasks;
    }

    public synchronized boolean isMutable() {
        return mutable;
    }

    public synchronized void setMutable(final boolean mutable) {
        this.mutable = mutable;
    }

    private boolean isAccessable() {
        return (isMutable() && isWritable());
    }
}
