package com.mitebex.foundation.interpreter.invoqscript.processor.statementprocessor;

import com.mitebex.foundation.interpreter.invoqscript.ScriptObject;
import com.mitebex.foundation.interpreter.invoqscript.exceptions.FailedToParseScriptException;
import com.mitebex.foundation.interpreter.invoqscript.parser.NodeVariable;
import com.mitebex.foundation.interpreter.invoqscript.processor.ScriptTask;
import com.mitebex.foundation.interpreter.invoqscript.processor.ScriptVariable;
import com.mitebex.foundation.log.SuppressExceptionLogging;

import java.text.DateFormat;
import java.text.Format;
import java.text.MessageFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * Processor that formats its arguments with a MessageFormat and assigns the result to a variable
 */
public class FormatProcessor extends AbstractStatementProcessor
{

    /**
     * name to assign the result of the format
     */
    private String assigneeName;
    /**
     * String format and arguments to be passed into the format
     */
    private ArrayList<Object> arguments;

    /**
     * Constructor for FormatProcessor
     * @param nodeVariable NodeVariable
     */
    public FormatProcessor(NodeVariable nodeVariable)
    {
        setNodeVariable(nodeVariable);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @SuppressExceptionLogging
    public void process(ScriptTask scriptTask)
    {
        ScriptVariable scriptVarFormatResult = new ScriptVariable(getAssigneeName());

        MessageFormat mf = createMessageFormat();

        Format[] types = mf.getFormatsByArgumentIndex();

        int i = 0;

        ArrayList<Object> arguments = getArguments();

        // Shouldn't ever be more Format types than arguments, but let's guard it just in case
        for (Format type : types)
        {
            if (i < arguments.size())
            {
                if (type instanceof DateFormat)
                {
                    Date aDate = null;
                    String dateAsString = arguments.get(i).toString();
                    ArrayList<DateFormat> dateFormats = new ArrayList<DateFormat>();

                    dateFormats.add(SimpleDateFormat.getDateTimeInstance(SimpleDateFormat.FULL, SimpleDateFormat.FULL));

                    dateFormats.add(new SimpleDateFormat(""));

                    // The first format that parses the value wins
                    for(DateFormat dateFormat : dateFormats)
                    {
                        try {
                            aDate = dateFormat.parse(dateAsString);
                        } catch (ParseException e) {
                            // try the next format
                            aDate = null;
                        }

                        if (aDate != null)
                        {
                            break;
                        }
                    }

                    if(aDate == null)
                    {
                        throw new FailedToParseScriptException();
                    }

                    arguments.set(i, aDate);
                }

                i++;
            }
            else
                break;
        }

        ArrayList<Object> valuesWithoutNamesForFormatter = new ArrayList<Object>();
        for(Object object : arguments)
        {
            if(object instanceof ScriptObject)
            {
                valuesWithoutNamesForFormatter.add(((ScriptObject)object).getObject());
            }
            else if(object instanceof ScriptVariable)
            {
                valuesWithoutNamesForFormatter.add(((ScriptVariable)object).getValue());
            }
            else
            {
                valuesWithoutNamesForFormatter.add(object);
            }
        }

        scriptVarFormatResult.setValue(mf.format(valuesWithoutNamesForFormatter.toArray()), true);
        setScriptVariable(scriptVarFormatResult);
        moveToNextLine();
    }

    /**
     * Handles creating a MessageFormat with arguments, including handling a Locale if present
     *
     * @return MessageFormat instance
     */
    private MessageFormat createMessageFormat()
    {
        MessageFormat mf = null;
        ArrayList<Object> arguments = getArguments();

        if (arguments.size() >= 2 && arguments.get(0) instanceof Locale)
        {
            Locale locale = (Locale)arguments.get(0);
            String method = arguments.get(1).toString();
            // remove the locale, then the pattern that has moved to the front
            arguments.remove(0);
            arguments.remove(0);
            mf = new MessageFormat(method, locale);
        }
        else if (arguments.size() >= 1)
        {
            String method = arguments.get(0).toString();
            arguments.remove(0);
            mf = new MessageFormat(method);
        }

        return mf;
    }

    /**
     * @return the arguments
     */
    private ArrayList<Object> getArguments()
    {
        return arguments;
    }

    /**
     * @param arguments the arguments to set
     */
    public void setArguments(ArrayList<Object> arguments)
    {
        this.arguments = arguments;
    }

    /**
     * @return the assigneeName
     */
    private String getAssigneeName()
    {
        return assigneeName;
    }

    /**
     * @param assigneeName the assigneeName to set
     */
    public void setAssigneeName(String assigneeName)
    {
        this.assigneeName = assigneeName;
    }
}
