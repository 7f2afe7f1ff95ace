package com.mitebex.foundation.interpreter.invoqscript.processor;

import com.mitebex.foundation.FoundationObject;
import com.mitebex.foundation.exceptions.FoundationSuppressLogStackTraceException;
import com.mitebex.foundation.interpreter.LogMessages;
import com.mitebex.foundation.interpreter.invoqscript.InterpreterAccessable;
import com.mitebex.foundation.interpreter.invoqscript.ScriptObject;
import com.mitebex.foundation.interpreter.invoqscript.ScriptObjectImpl;
import com.mitebex.foundation.interpreter.invoqscript.exceptions.FailedToExecuteScriptException;
import com.mitebex.foundation.interpreter.invoqscript.exceptions.InvalidScriptVariableException;
import com.mitebex.foundation.interpreter.invoqscript.script.InvoqScriptImpl;
import com.mitebex.foundation.utility.StringUtility;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * To Process Object Oriented Action(Create Object and Invoke Method)
 */
public class ObjectOrientedAction extends FoundationObject {

    private InvoqScriptImpl invoqScript;

    private static final String[] DEFAULT_PACKAGE;

    private static final String[] LOG_STRINGS;

    @SuppressWarnings("unchecked")
    public Object createInstanceOfClass(String className, List<Object> params)
            throws FailedToExecuteScriptException, InvalidScriptVariableException {
        Object obj = null;
        StringUtility.checkEmptyString(className, logString(
                LogMessages.OO_CLASS_NAME_EMPTY_ERROR, new Object[] {}));

        List<String> importList = getInvoqScript().getImportedClasses();

        // Has Null ScriptVariable, unable to create object
        if (findNullInArgs(params)) {
            throw new FoundationSuppressLogStackTraceException(logString(
                    LogMessages.OO_CONSTRUCTOR_ARG_CONTAIN_NULL,
                    new Object[] { className, getParamLogString(params) }));
        }

        try {

            Class clazz = null;
            // check if className is inside importLists
            for (String item : importList) {
                // check the full length, not just partial match
                int diff = item.length() - className.length();
                if (diff >= 0 && className.equals(item.substring(diff))) {
                    clazz = Class.forName(item);
                    break;
                }
            }

            // check if the clazz is in a preassiged list of default packages
            if (null == clazz) {
                for (int i = 0; i < DEFAULT_PACKAGE.length; i++) {
                    try {
                        clazz = Class.forName(DEFAULT_PACKAGE[i] + className);
                        break;
                    }
                    catch (ClassNotFoundException e) {
                        // do nothing here, it may throw exception if class is
                        // in other packages.
                        clazz = null;
                    }
                }
            }

            if (null == clazz) {
                throw new ClassNotFoundException();
            }

            Constructor[] constructors = clazz.getConstructors();
            for (Constructor constructor : constructors) {
                List<Object> matchParams = matchArguments(constructor
                        .getParameterTypes(), params, true);
                if (null != matchParams) {
                    obj = constructor.newInstance(matchParams
                            .toArray());
                    break;
                }
            }

            // if unable to find class with exact match, try close match
            if (null == obj) {
                for (Constructor constructor : constructors) {
                    List<Object> matchParams = matchArguments(constructor
                            .getParameterTypes(), params, false);
                    if (null != matchParams) {
                        obj = constructor.newInstance(matchParams
                                .toArray());

                        break;
                    }
                }
            }
        }
        catch (InvocationTargetException e) {
            if (e.getTargetException() != null) {
                throw new FailedToExecuteScriptException(e.getTargetException());
            }
            else {
                throw new FailedToExecuteScriptException(e);
            }
        }
        catch (Exception e) {
            throw new FailedToExecuteScriptException(e);
        }

        if (null == obj) {
            throw new InvalidScriptVariableException(logString(
                    LogMessages.OO_INVALID_CONSTRUCTOR_ERROR,
                    new Object[] { className }));
        }
        return obj;
    }

    @SuppressWarnings("unchecked")
    public Object invokMethod(Object obj, String methodName,
            ArrayList<Object> params) throws FailedToExecuteScriptException {
        // check methodName
        if (StringUtility.isEmptyString(methodName)) {
            throw new FailedToExecuteScriptException(logString(
                    LogMessages.OO_METHOD_NAME_EMPTY_ERROR, new Object[] {}));
        }

        ensureValidParameter(obj);

        if (findNullInArgs(params)) {
            throw new FoundationSuppressLogStackTraceException(logString(
                    LogMessages.OO_METHOD_ARG_CONTAIN_NULL, new Object[] {
                            obj.getClass().getName(), methodName,
                            getParamLogString(params) }));
        }

        Object methodReturnObj = null;
        boolean found[] = { false };
        // first, try with the wrapped object
        if (obj instanceof ScriptObjectImpl) {
            methodReturnObj = invokObjectMethod(((ScriptObjectImpl) obj)
                    .getObject(), methodName, params, found);
            if (!found[0]) {
                // second, try with the ScriptObjectImpl itself
                methodReturnObj = invokObjectMethod(obj, methodName, params,
                        found);
            }
        }
        else {
            methodReturnObj = invokObjectMethod(obj, methodName, params, found);
        }

        if (!found[0]) {
            throw new InvalidScriptVariableException(logString(
                    LogMessages.OO_METHOD_CANNOT_FOUND_ERROR, new Object[] {
                            obj.getClass().getName(), methodName,
                            getParamLogString(params) }));
        }
        return methodReturnObj;
    }

    /**
     * Convert the Object to a ScriptVariable (which can contain the returned
     * Object because some methods may return the object without assigning
     * this to a ScriptVariable).
     * 
     * @param obj
     *            the object to be converted
     * @return ScriptVariable, will have the same data (if the returned object
     *         is a collection, the new ScriptVariable will have all elements
     *         added to the new Value List)
     */
    @SuppressWarnings("unchecked")
    public ScriptVariable convert2ScriptVariable(Object obj) {
        ScriptVariable result = new ScriptVariable();
        // set the value directly
        if (isScriptVariableAcceptable(obj)) {
            if (obj instanceof String) {
                result.setValueAsString(obj.toString());
            }
            else {
                result.setValue(obj);
            }
            return result;
        }
        // put all elements as the value list, ignore nested
        // structure
        if (Collection.class.isAssignableFrom(obj.getClass())) {
            Collection objCollection = (Collection) obj;
            for (Object item : objCollection) {
                if (isScriptVariableAcceptable(item)) {
                    result.add(item);
                }
                else {
                    result.add(item.toString());
                }
            }
            return result;
        }

        // if the object is anything else Object, just set as String value
        result.setValueAsString(obj.toString());
        return result;
    }

    /**
     * When the returned Object is a ScriptObjectImpl or an ordinary Object,
     * convert from the Object to a ScriptObjectImpl(a new object)
     * 
     * @param obj
     *            the object to be converted
     * @return ScriptObjectImpl, will have the object set as the .object
     *         property, or null if the original object is null
     */
    public ScriptObjectImpl convert2ObjectVariable(Object obj) {
        ScriptObjectImpl result = null;
        if (obj instanceof ScriptObjectImpl) {
            result = (ScriptObjectImpl) obj;
        }
        else if (null != obj) {
            result = new ScriptObjectImpl();
            result.setObject(obj);
        }

        return result;
    }

    private Object invokObjectMethod(Object obj, String methodName,
            ArrayList<Object> params, boolean found[])
            throws FailedToExecuteScriptException {
        ensureValidParameter(obj);

        Object methodReturnObj = null;
        found[0] = false;
        try {
            // first, exact match
            methodReturnObj = matchMethods(obj, methodName, params, found, true);
            if (!found[0]) {
                // second, match similar
                methodReturnObj = matchMethods(obj, methodName, params, found,
                        false);
            }
        }
        catch (InvocationTargetException e) {
            if (e.getTargetException() != null) {
                throw new FailedToExecuteScriptException(e.getTargetException());
            }
            else {
                throw new FailedToExecuteScriptException(e);
            }
        }
        catch (Exception e) {
            throw new FailedToExecuteScriptException(e);
        }
        return methodReturnObj;
    }

    /**
     * @return methodReturnObj
     */
    @SuppressWarnings("unchecked")
    private Object matchMethods(Object obj, String methodName,
            ArrayList<Object> params, boolean[] found, boolean isMatchExact)
            throws FailedToExecuteScriptException, IllegalAccessException,
            InvocationTargetException {
        Method[] methods = obj.getClass().getMethods();
        Object methodReturnObj = null;
        List<Object> matchParams = null;
        for (int i = 0; i < methods.length; i++) {
            Method method = methods[i];
            if (methodName.equals(method.getName())) {

                if (obj instanceof ScriptObject
                        && null == method
                                .getAnnotation(InterpreterAccessable.class)) {
                    // only interpreter accessable public methods
                    continue;
                }

                // find the first match method. matchs parameter
                // list
                matchParams = matchArguments(method.getParameterTypes(),
                        params, isMatchExact);
                if (null != matchParams) {
                    methodReturnObj = method.invoke(obj, matchParams.toArray());

                    found[0] = true;
                    break;
                }
            }
        }
        return methodReturnObj;
    }

    /**
     * @return matchedParams, or null if do not match
     */
    @SuppressWarnings("unchecked")
    private List<Object> matchArguments(Class[] desiredTypes,
            List<Object> params, boolean isMatchExact) {
        List<Object> matchedParams = new ArrayList<Object>();
        boolean matched = false;

        // 0 length and NULL pointer are matchable parameter lists
        if ((null == desiredTypes || desiredTypes.length == 0)
                && (null == params || params.size() == 0)) {
            matched = true;

        }
        else if (null != desiredTypes && desiredTypes.length > 0
                && null != params && params.size() > 0
                && desiredTypes.length == params.size()) {
            matched = true;
            for (int i = 0; i < desiredTypes.length && matched; i++) {
                matched = addOneArguemnt(params.get(i), desiredTypes[i],
                        isMatchExact, matchedParams);
            }
        }

        // no match
        if (!matched) {
            matchedParams = null;
        }

        return matchedParams;
    }

    /**
     * add parameters, and try to convert the parameter if necessary
     * 
     * @return if the parameter matchs the type
     */
    @SuppressWarnings("unchecked")
    private boolean addOneArguemnt(Object parameter, Class type,
            boolean isMatchExact, List<Object> matchedParams) {

        boolean matched = false;

        if (parameter instanceof ScriptVariable) {
            matched = checkScriptVariable(parameter, type, isMatchExact,
                    matchedParams);

            if (!matched) {
                // special case
                // ScriptVariable with only ONE element
                // may need to be passed as a primary object
                ScriptVariable var = ((ScriptVariable) parameter);
                if (var.size() == 1) {
                    parameter = var.getValue();
                    matched = checkObject(parameter, type, isMatchExact,
                            matchedParams);
                }
            }
        }
        else {
            matched = checkObject(parameter, type, isMatchExact, matchedParams);
        }

        return matched;
    }

    @SuppressWarnings("unchecked")
    private boolean checkScriptVariable(Object parameter, Class type,
            boolean isMatchExact, List<Object> matchedParams) {
        boolean matched = false;
        if (isMatchExact) {
            if (type.equals(parameter.getClass())) {
                matchedParams.add(parameter);
                return true;
            }

            if (type.equals(List.class)) {
                // set List
                matchedParams.add(((ScriptVariable) parameter)
                        .getValueListString());
                return true;
            }

            return matched;
        }

        // which is Numeric
        if (checkNumeric(parameter, type, matchedParams)) {
            return true;
        }

        // which is Float
        if (checkFloat(parameter, type, matchedParams)) {
            return true;
        }

        // assignable type
        if (type.isAssignableFrom(parameter.getClass())) {
            matchedParams.add(parameter);
            return true;
        }

        if (type.isAssignableFrom(List.class)) {
            // set List
            matchedParams.add(((ScriptVariable) parameter).getValueListString());
            matched = true;
        }

        return matched;
    }

    @SuppressWarnings("unchecked")
    private boolean checkObject(Object parameter, Class type,
            boolean isMatchExact, List<Object> matchedParams) {
        boolean matched = false;
        if (isMatchExact) {
            if (type.equals(parameter.getClass())) {
                // the parameter is an Object, not ScriptVairable
                matchedParams.add(parameter);
                return true;
            }

            // which is a Primary object
            if (type.isPrimitive()
                    && convertPrimaryClass(type).equals(parameter.getClass())) {
                // the parameter is an Object, not ScriptVairable
                matchedParams.add(parameter);
                return true;
            }

            return matched;
        }

        // which is Numeric
        if (checkNumeric(parameter, type, matchedParams)) {
            return true;
        }

        // which is Float
        if (checkFloat(parameter, type, matchedParams)) {
            return true;
        }

        // assignable type
        if (type.isAssignableFrom(parameter.getClass())) {
            matchedParams.add(parameter);
            return true;
        }

        // primary properties to their object type
        if (type.isPrimitive()
                && convertPrimaryClass(type).equals(parameter.getClass())) {
            matchedParams.add(parameter);
            return true;
        }

        // single char String in script
        if (parameter instanceof String) {
            String value = (String) parameter;
            if (value.length() == 1
                    && (type.isAssignableFrom(Character.class) || type
                            .isAssignableFrom(char.class))) {
                matchedParams.add(Character.valueOf(value.charAt(0)));
                matched = true;
            }
        }

        return matched;
    }

    private boolean checkNumeric(Object parameter, Class type,
            List<Object> matchedParams) {
        boolean matched = false;
        Object obj = parameter;
        if (parameter instanceof ScriptVariable) {
            // for numeric int and long types, use the first element, if not
            // empty
            if (((ScriptVariable) parameter).isEmpty() == false) {
                obj = ((ScriptVariable) parameter).get(0);
            }
        }

        // only when type is for sure, try to convert the type
        // Integer to Long
        if (null != obj && obj instanceof Integer && type.equals(Long.class)) {
            matchedParams.add(Long.valueOf(((Integer) obj).longValue()));

            return true;
        }

        // try to convert Long to Integer
        if (null != obj && obj instanceof Long && type.equals(Integer.class)) {
            matchedParams.add(Integer.valueOf(((Long) obj).intValue()));

            return true;
        }

        // try to convert int to long
        if (null != obj && obj instanceof Integer && type.equals(long.class)) {
            matchedParams.add(Long.valueOf(((Integer) obj).longValue()));

            return true;
        }

        // try to convert long to int
        if (null != obj && obj instanceof Long && type.equals(int.class)) {
            matchedParams.add(Integer.valueOf(((Long) obj).intValue()));

            matched = true;
        }

        return matched;
    }

    private boolean checkFloat(Object parameter, Class type,
            List<Object> matchedParams) {
        boolean matched = false;
        Object obj = parameter;
        if (parameter instanceof ScriptVariable) {
            // for numeric double, float types, use the first element, if not
            // empty
            ScriptVariable tmpv = (ScriptVariable) parameter;
            if (tmpv.isEmpty() == false) {
                obj = tmpv.get(0);
            }
        }

        // try to convert Double to Float
        if (obj instanceof Double && type.equals(Float.class)) {
            matchedParams.add(Float.valueOf(((Double) obj).floatValue()));

            return true;
        }

        // try to convert Float to Double
        if (obj instanceof Float && type.equals(Double.class)) {
            matchedParams.add(Double.valueOf(((Float) obj).doubleValue()));

            return true;
        }

        // try to convert double to float
        if (obj instanceof Double && type.equals(float.class)) {
            matchedParams.add(Float.valueOf(((Double) obj).floatValue()));

            return true;
        }

        // try to convert float to double
        if (obj instanceof Float && type.equals(double.class)) {
            matchedParams.add(Double.valueOf(((Float) obj).doubleValue()));

            matched = true;
        }

        return matched;
    }

    /**
     * Convert an premitives class to corresponding object class
     * 
     * @param primitiveClass
     * @return Class
     */
    private Class convertPrimaryClass(Class primitiveClass) {
        Class objClass = primitiveClass.toString().getClass();

        if (primitiveClass == int.class) {
            objClass = Integer.class;
        }

        if (primitiveClass == long.class) {
            objClass = Long.class;
        }

        if (primitiveClass == float.class) {
            objClass = Float.class;
        }

        if (primitiveClass == boolean.class) {
            objClass = Boolean.class;
        }

        if (primitiveClass == char.class) {
            objClass = Character.class;
        }

        return objClass;
    }

    /**
     * @param script
     *            the script to set
     */
    public void setInvoqScript(InvoqScriptImpl script) {
        ensureValidParameter(script);

        this.invoqScript = script;
    }

    /**
     * Validate the parameters
     * 
     * @param params
     * @return true if the parameter list contains at least one null entry
     */
    private boolean findNullInArgs(List<Object> params) {
        boolean result = false;
        for (Object param : params) {
            if (null == param) {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * convert parameter into a string that is valid for log
     * 
     * @param params
     * @return String
     */
    private String getParamLogString(List<Object> params) {
        StringBuffer buf = new StringBuffer();
        for (Object item : params) {
            if ((item instanceof ScriptVariable)
                    && (((ScriptVariable) item).size() <= 0)) {
                buf.append(LOG_STRINGS[0]);
            }
            else {
                if (null == item) {
                    buf.append(LOG_STRINGS[0]);
                }
                else {
                    buf.append(item.toString());
                }
            }
            buf.append(LOG_STRINGS[1]);
        }
        // drop the trailing separator
        if (buf.length() > 2) {
            buf.setLength(buf.length() - 2);
        }
        return buf.toString();
    }

    /**
     * get the script which contains the object, if not set, it is an error state
     * 
     * @return the InvoqScriptImpl
     */
    private InvoqScriptImpl getInvoqScript() {
        if (null == invoqScript) {
            throw new InvalidScriptVariableException(logString(
                    LogMessages.SCRIPT_NOT_SET_ERROR, new Object[] {}));
        }

        return invoqScript;
    }

    /**
     * @param obj
     * @return true if the object can be inserted into a ScriptVairable directly
     */
    private boolean isScriptVariableAcceptable(Object obj) {
        // only these types un-altered in ScriptVariabe are valid
        return (obj == null || obj instanceof Integer || obj instanceof Float
                || obj instanceof Long || obj instanceof Boolean || obj instanceof String);
    }

    private static String decodeChars(char[] chars) {
        char[] tempChars = chars;
        for (int i = 0, n = tempChars.length; i < n; i++) {
            switch (i % 5) {
            case 0:
                tempChars[i] = (char) (tempChars[i] ^ 123);
                break;
            case 1:
                tempChars[i] = (char) (tempChars[i] ^ 113);
                break;
            case 2:
                tempChars[i] = (char) (tempChars[i] ^ 37);
                break;
            case 3:
                tempChars[i] = (char) (tempChars[i] ^ 27);
                break;
            default:
                tempChars[i] = (char) (tempChars[i] ^ 10);
                break;
            }
        }
        return new String(tempChars).intern();
    }

    private static char[] xorChars(String str) {
        char[] tempBuffer = str.toCharArray();
        // single-character strings get an extra mask on their only char
        if (tempBuffer.length < 2 && tempBuffer.length > 0) {
            tempBuffer[0] = (char) (tempBuffer[0] ^ 10);
        }
        return tempBuffer;
    }

    static
    {
        String[] temp = new String[2];
        temp[0] = decodeChars(xorChars(""));
        temp[1] = decodeChars(xorChars(""));
        LOG_STRINGS = temp;

        DEFAULT_PACKAGE = new String[2];
        DEFAULT_PACKAGE[0] = decodeChars(xorChars(""));
        DEFAULT_PACKAGE[1] = decodeChars(xorChars(""));
    }
}
