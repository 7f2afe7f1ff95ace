package com.mitebex.installer.support.validation;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

/**
 * <code>ValidationComponent</code> provides basic validation on UI widgets such as 
 * Text fields and combo boxes.
 * @note This interface only validates a few types of components.
 */
public class ValidationComponent
{
    /**
     * Allow the component value to be empty. The default condition is that the
     * component must NOT be empty.
     */
    public static final int OPTION_ALLOW_ZERO_LENGTH = 1;
    /**
     * The value must consist only of the digits 0-9. An empty value passes this test, so with
     * OPTION_ALLOW_ZERO_LENGTH also set, an empty value is accepted.
     */
    public static final int OPTION_NUMBERS_ONLY = 1 << 1;
    /**
     * Check condition where the component value must NOT a value in the validator specified String array.
     * The default addition behavior is that the component must NOT be empty. A value in this set will
     * evaluate as FALSE for component validation.
     */
    public static final int OPTION_NOT_IN_SET = 1 << 2;
    /**
     * These record which check isValid ran last. isValid stops at the first failing check, so
     * after a false result getLastTest names the check that failed.
     */
    public static final int VALIDATION_TEST_IS_EMPTY = 0;
    public static final int VALIDATION_TEST_IS_NUMERIC = 1;
    public static final int VALIDATION_TEST_LIMITS = 2;
    /**
     * This starts at VALIDATION_TEST_IS_EMPTY (0), so before any check runs, getLastTest looks the
     * same as after an emptiness test.
     */
    private int validationTest = 0;
    /** A checked component. */
    private JComponent component = null;
    /** Values the component must match, if set. */
    private String[] limitSet = null;
    /**
     * These are values the component must not match. At most one of limitSet and notInSet is
     * non-null.
     */
    private String[] notInSet = null;
    private boolean numbersOnly = false;
    private boolean allowZeroLength = false;
    
    /**
     * Class constructor. Set the component to validate. 
     * @param component The component to validate.
     * @throws Exception 
     */
    public ValidationComponent(JComponent component)
        throws Exception
    {
        // With options 0 a value is required, any text is accepted and there is no set.
        this(component, 0, null);
    }
    
    public ValidationComponent(JComponent component, int options)
    	throws Exception
    {
    	this(component, options, null);
    }
    
    /**
     * Class constructor. Set the component to validate and the validation options. 
     * @param component The component to validate.
     * @param options A combination of the OPTION_ flags.
     * @param limitSet A list of allowed values for the component, or of disallowed values
     * 			when OPTION_NOT_IN_SET is given.
     * @throws Exception 
     */
    public ValidationComponent(JComponent component, int options, String[] limitSet)
        throws Exception
    {
    	if (component == null) {
    		throw new Exception("Component can not be null.");
    	}
    	
        if (component == null) {
            throw new Exception("Parent can not be null.");
        }
        this.component = component;
        // Options are combined with |, for example OPTION_ALLOW_ZERO_LENGTH | OPTION_NUMBERS_ONLY
        // = 3, and tested here with &.
        this.numbersOnly = (options & OPTION_NUMBERS_ONLY) > 0;
        this.allowZeroLength = (options & OPTION_ALLOW_ZERO_LENGTH) > 0;
        if (limitSet != null) {
        	// OPTION_NOT_IN_SET decides which field receives the array, and the other stays null.
        	// The array is stored by reference, not copied.
        	this.notInSet = (options & OPTION_NOT_IN_SET) > 0 
        				? limitSet 
        				: null;
        	this.limitSet = (options & OPTION_NOT_IN_SET) > 0 
        					? null
        					: limitSet;
        }
        else {
        	this.limitSet = null;
        	this.notInSet = null;
        }
    }
    
    /**
     * Return the last test that was run on the component.
     * @return The status of the test. The value can be one of VALIDATION_TEST_IS_EMPTY, 
     * VALIDATION_TEST_IS_NUMERIC, or VALIDATION_TEST_LIMITS.
     */
    public int getLastTest()
    {
        return validationTest;
    }
    /**
     * Set the type of test last performed
     * @param test
     */
    protected void setValidationTest(int test)
    {
        this.validationTest = test;
    }
    /**
     * @return The text contents of the field, or null if the component is not a field type.
     */
    public String getText()
    {
        String fieldText = null;
        if (!isFieldType()) {
            return null;
        }
        
        if (component instanceof JTextField) {
            fieldText = ((JTextField)component).getText();
        }
        else if (component instanceof JComboBox){
            // The combo box items must be Strings, or this cast throws ClassCastException.
            fieldText = (String)((JComboBox)component).getSelectedItem();
            // No selection is reported as an empty string, so it is treated the same as an empty
            // text field.
            if (fieldText == null) {
            	fieldText = "";
            }
        }
        else {
            // Only JPasswordField remains here. Its chars are copied into a String.
            fieldText = String.copyValueOf(((JPasswordField)component).getPassword());
        }
        return fieldText;
    }
    /**
     * Set the text contents of the field; a null value sets an empty text.
     * @param text The text to set.
     */
    public void setText(String text)
    {
    	String fieldText = (text == null) ? "" : text;
        if (!isFieldType()) {
            return;
        }
        
        if (component instanceof JTextField) {
            ((JTextField)component).setText(fieldText);
        }
        else if (component instanceof JComboBox) {
            ((JComboBox)component).setSelectedItem(fieldText);
        }
        else {
            ((JPasswordField)component).setText(fieldText);
        }
    }
    
    /**
     * @return Returns true if the validation component is a field type; false 
     * otherwise.
     */
    protected boolean isFieldType()
    {
        if (!(component instanceof JComboBox)
            && !(component instanceof JPasswordField)
            && !(component instanceof JTextField)) {
            return false;
        }
        return true;
    }
    
    /**
     * Check whether the field value matches, ignoring case, one of the values in
     * the String array.
     * @param limitSet An array of string values to check against.
     * @return Returns true if the field value is in the set; returns false otherwise.
     * @throws Exception 
     */            
    protected boolean isWithinLimitSet(String[] limitSet)
        throws Exception
    {
        if (!isFieldType()) {
            throw new Exception("Checking for 'isWithinLimitSet' not permitted. Component" 
                                + " is NOT a field type.");
        }
        
        // The test is recorded before the null-set check, so even when this throws,
        // VALIDATION_TEST_LIMITS is the last test.
        setValidationTest(VALIDATION_TEST_LIMITS);
        
        if (limitSet == null) {
            throw new Exception("Checking for limit set not permitted."  
                                + "There is no set defined.");
        }
        String fieldValue = getText().toLowerCase();
        // This is a linear scan. An empty array never matches: as a limit set it rejects every
        // value, and as a not-in set it accepts every value.
        for (int x = 0; x < limitSet.length; x++) {
            if (fieldValue.compareToIgnoreCase(limitSet[x]) == 0) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Check the component to ensure that the value contains only digits.
     * @return Returns true if the field text consists of digits only.
     * @throws Exception Throws an exception when an error occurs.
     */
    protected boolean isNumeric()
        throws Exception
    {
        if (!isFieldType()) {
            throw new Exception("Checking for 'isNumeric' not permitted."
                                + "Component is NOT a field type.");
        }
        setValidationTest(VALIDATION_TEST_IS_NUMERIC);
        // The * lets "" count as numeric. Text is not trimmed, so "8080" passes while " 80", "-1"
        // and "1.5" fail.
        return getText().matches("^[0-9]*$");
    }
    
    /**
     * Test for empty value for the component.
     * @return Returns true if the component does not contain a value; returns false otherwise.
     * @throws Exception Throws an exception when an error occurs.
     */    
    protected boolean isEmpty()
        throws Exception
    {
        if (!isFieldType()) {
            throw new Exception("Checking for 'isEmpty' not permitted."
                                + "Component is NOT a field type.");
        }
        setValidationTest(VALIDATION_TEST_IS_EMPTY);
        // Trimming makes whitespace-only text such as "   " count as empty.
        if (getText().trim().length() == 0) {
            return true;
        }
        return false;
    }
    /**
     * Return the limit set for the component.
     * @return The entire contents of the limit set.
     */
    public String[] getLimitSet()
    {
        // This is the stored array itself, so changes made by a caller affect later validation.
        return limitSet;
    }
    /**
     * Return the 'not in' set for the component.
     * @return The entire contents of the 'not in' set.
     */
    public String[] getNotInSet()
    {
        return notInSet;
    }
    /**
     * Return a reference to the component.
     * @return The component.
     */
    public JComponent getComponent()
    {
        return component;
    }
    public boolean getAllowZeroLength()
    {
    	return allowZeroLength;
    }
    /**
     * Indicates whether the component state is valid.
     * @return True if the current component state does not violate any validation condition. False
     * 			otherwise.
     * @throws Exception
     */
    public boolean isValid()
    	throws Exception
    {
    	// Components that are not field types always pass.
    	if (!isFieldType())
    		return true;
    	// The order is empty, numeric, allowed set, then disallowed set, and the first failure
    	// returns. Both set checks record VALIDATION_TEST_LIMITS.
    	if (!allowZeroLength && isEmpty())
    		return false;
    	if (numbersOnly && !isNumeric())
    		return false;
    	if (limitSet != null && !isWithinLimitSet(limitSet))
    		return false;
    	if (notInSet != null && isWithinLimitSet(notInSet))
    		return false;
    	return true;
    }
}
