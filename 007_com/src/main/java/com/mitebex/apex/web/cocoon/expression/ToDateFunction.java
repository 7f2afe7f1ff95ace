package com.mitebex.apex.web.cocoon.expression;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.outerj.expression.AbstractExpression;
import org.outerj.expression.Expression;
import org.outerj.expression.ExpressionContext;
import org.outerj.expression.ExpressionException;

/**
 * Expression language function to convert a Java String to a date instance
 */
@LogProcessingExceptions
public class ToDateFunction extends AbstractExpression {

    /**
     * One formatter per instance, reused across calls; its pattern is reapplied before every
     * parse.
     */
    private final SimpleDateFormat formatter = new SimpleDateFormat();

    /**
     * {@inheritDoc}
     * 
     * @return A Date, or null if a variable is unknown
     */
    @Override
    public Object evaluate(ExpressionContext context)
            throws ExpressionException {
        // An unknown variable in any argument gives a null result instead of an error, while other
        // expression errors are rethrown. A parse failure becomes an ExpressionException.
        try {
        	// With three arguments the date and time are joined by one space, so "A" and "B"
        	// become "A B". The pattern must allow for that space.
        	String dateString = getDateString(context);
        	formatter.applyPattern(getPatternString(context));
        	return formatter.parse(dateString);
        } catch (ParseException e) {
            throw new ExpressionException("Could not parse date parameter of "
                    + getDescription(), getLine(), getColumn());
        }
        catch (ExpressionException e) {
            // This probably means the variable doesn't exist
            if (e.getMessage().startsWith("Unknown variable"))
                return null;
            else
                throw e;
        }
    }

    /**
     * {@inheritDoc}
     */
    public Class getResultType() {
        return Date.class;
    }

    /**
     * {@inheritDoc}
     */
    public void check() throws ExpressionException {
        // Two forms are accepted: (date, pattern) or (date, time, pattern).
        if (this.arguments.size() < 2 || this.arguments.size() > 3) {
            throw new ExpressionException(getDescription()
                    + " requires at least two arguments.", getLine(),
                    getColumn());
        }

        if (this.arguments.size() == 2)
            checkArguments(new Class[] { String.class, String.class });

        if (this.arguments.size() == 3)
            checkArguments(new Class[] { String.class, String.class,
                    String.class });
    }

    public String getDescription() {
        return "ToDate function";
    }
    
    /**
     * Gets the string passed in as the date/time portion to parse.
     * 
     * @param context expression context
     * @return date string portion
     * @throws ExpressionException
     */
    private String getDateString(ExpressionContext context) 
    	    throws ExpressionException {
        // Argument 0 is always the date part.
        String dateStr = (String) ((Expression) arguments.get(0)).evaluate(context);
        if (arguments.size() == 2)
        	return dateStr;
        
        String timeStr = (String) ((Expression) arguments.get(1)).evaluate(context);
        return dateStr + " " + timeStr;
    }
    
    /**
     * Get the date time format pattern to use for the date string.
     * @param context expression context
     * @return the date time pattern
     * @throws ExpressionException
     */
    private String getPatternString(ExpressionContext context) 
    		throws ExpressionException {
        // The pattern is always the last argument: index 1 with two arguments, index 2 with three.
        if (arguments.size() == 2)
        	return (String) ((Expression) arguments.get(1)).evaluate(context);
        
        return (String) ((Expression) arguments.get(2)).evaluate(context);
    }
}
