package com.mitebex.foundation.interpreter.invoqscript.processor;

import com.mitebex.foundation.FoundationObject;
import com.mitebex.foundation.interpreter.LogMessages;
import com.mitebex.foundation.interpreter.invoqscript.exceptions.FailedToParseScriptException;
import com.mitebex.foundation.utility.StringUtility;

import java.lang.reflect.InvocationTargetException;
import java.util.List;

public class ScriptSubHandler extends FoundationObject {
		
    private static final int[] KEY = new int[]{107, 98, 43, 99, 79};

    private ScriptLinesForJump scriptLines;
    private List<Integer> scriptGoSubLines;
    private List<String> exceptionHandled;
    private final static String MAIN_LABEL = decode("");
    private final static String FATAL_ERROR = decode("");
    private final static String ALL_EXCEPTION_ERROR = decode("");
    private int mainLabelLine = -1;
    private Throwable matchedException;

    /**
     * Labels are stored XOR-encoded
     */
    private static String decode(final String encoded) {
        final char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            chars[i] = (char) (chars[i] ^ KEY[i % KEY.length]);
        }
        return new String(chars).intern();
    }

    public boolean isEndScript() {

        boolean endScript = false;
        
        setMainLabelLine(refoundMainLabelLine());

        if (getScriptGoSubLines().isEmpty() // NO line in goSub stack
                || getScriptGoSubLines().get(0) == getMainLabelLine()) { //NO goSub lines in main
            endScript = true;
        }

        return endScript;        
    }
    
    public boolean isEndScript(final int index) {
        assert index > 0;
     
        setMainLabelLine(refoundMainLabelLine());
    
        boolean endScript = false;
    
        if ( (index - 1) == getMainLabelLine() ) { //currentLine is at main label
            endScript = true;
        }

        return endScript; 
    }
    /**
     * GoSub
     * 
     * @param currentLine Current line number
     * @param label GoSub label
     * @return GoSub line number
     * @throws FailedToParseScriptException GoSub to Main label or label not found
     */
    public int getGoSubNextLine(final int currentLine, final String label)
            throws FailedToParseScriptException {
        assert currentLine > 0;

        if (label.equalsIgnoreCase(MAIN_LABEL)) {
            throw new FailedToParseScriptException(logString(
                    LogMessages.STMENT_GOSUB2MAIN_ERROR));
        }
        final List<String> lines = getScriptLines().getLines();
        boolean labelFound = false;
        int index = 0;

        while (index < lines.size()) {
            if (lines.get(index).equalsIgnoreCase(label)) {
                labelFound = true;
                break;
            }
            index++;
        }
        if ( !labelFound ) {
            throw new FailedToParseScriptException(
                    logString(LogMessages.STMENT_GOSUB_LABEL_NOT_FOUND_ERROR));
        }
        getScriptGoSubLines().add(0, currentLine);

        //Line number staring from 1
        return index+1;
    }

    /**
     * Return
     * 
     * @return Line number
     * @throws FailedToParseScriptException If no GoSub or GoSub not returned
     */
    public int getReturnNextLine() throws FailedToParseScriptException {
        if (getScriptGoSubLines().isEmpty()) {
            throw new FailedToParseScriptException(logString(
                    LogMessages.STMENT_GOSUB_LABEL_NOT_MATCH_ERROR));
        }
        return (getScriptGoSubLines().remove(0).intValue()+1);
    }

    /**
     * GoTo
     * 
     * @param currentLine Current line number
     * @param label Label to go to
     * @return Line number
     * @throws FailedToParseScriptException If no GoSub or GoSub not returned
     */
    public int getLabelNextLine(final int currentLine, final String label)
            throws FailedToParseScriptException {
        assert currentLine > 0;

        StringUtility.checkEmptyString(label, new FailedToParseScriptException(
                logString(LogMessages.STMENT_EMPTY_LABEL)));
        
        if (!label.trim().equalsIgnoreCase(MAIN_LABEL)) {
            if (getScriptGoSubLines().isEmpty()) {
                throw new FailedToParseScriptException(logString(
                        LogMessages.STMENT_GOSUB_LABEL_NOT_MATCH_ERROR));
            }
            return (getScriptGoSubLines().remove(0).intValue()+1);
        }
        else {
            return (getScriptGoSubLines().remove(0).intValue()+1);
        }
    }
    

    /**
     * Find Main label line
     * 
     * @return Main label line number
     * @throws FailedToParseScriptException Main label not found
     */
    public int foundMainLabelLine() throws FailedToParseScriptException {
        final List<String> lines = getScriptLines().getLines();
        boolean labelFound = false;
        int index = 0;

        getScriptGoSubLines().clear();
        
        while (index < lines.size()) {
            if (lines.get(index).equalsIgnoreCase(MAIN_LABEL)) {
                labelFound = true;
                setMainLabelLine(index);
                
                getScriptGoSubLines().add(0, index); 
                break;
            }
            index++;
        }
        if ( !labelFound ) {
            throw new FailedToParseScriptException(
                    logString(LogMessages.STMENT_NO_MAIN_ERROR));
        }

        //Line number starting from 1
        return index+1;
    }
    
    private int refoundMainLabelLine() {
        final List<String> lines = getScriptLines().getLines();
        int index = 0;

        while (index < lines.size()) {
            if (lines.get(index).equalsIgnoreCase(MAIN_LABEL)) {
                break;
            }
            index++;
        }

        //Line number staring from 0
        return index;
    }

    /**
     * Catch
     * 
     * @param e the throwable from java calling
     * @return Exception handle line, -1 if already handled, or -2 if no handler found
     */
    public int getExceptionNextLine(final Exception e)
            throws FailedToParseScriptException {
        final List<String> lines = getScriptLines().getLines();

        final List<String> exHandled = getExceptionHandled();
        boolean labelFound = false;
        int index = 0;
        String className = e.getClass().getName();

        setMatchedException(e);
        if (e.getCause() != null) {
            if (e.getCause() instanceof InvocationTargetException) {
                setMatchedException(((InvocationTargetException)e.getCause()).getTargetException());
            }
            else {
                setMatchedException(e.getCause());
            }

            className = getMatchedException().getClass().getName();
        }
        for (final String ex : exHandled) {
            if (ex.equals(className)) {
                // Exception has been handled, END
                return -1;
            }
        }
        exHandled.add(className);

        while (index < lines.size()) {
            final String label = lines.get(index);

            if ( !StringUtility.isEmptyString(label)) {
                final int lastDot = className.lastIndexOf('.');

                String shortExName = className;
                if (lastDot >= 0 && !className.endsWith("")) {
                    shortExName = className.substring(lastDot + 1);
                }
                if (label.equals(shortExName)) {
                    labelFound = true;
                    break;
                }
            }
            index++;
        }        
        if ( !labelFound ) {
            index = 0;
            while (index < lines.size()) {
                final String label = lines.get(index);

                if ( !StringUtility.isEmptyString(label)) {
                    if (label.equalsIgnoreCase(FATAL_ERROR) 
                            || label.equalsIgnoreCase(ALL_EXCEPTION_ERROR)) {
                        labelFound = true; 
                        break;
                    }
                }
                index++;
            }
        }
                
        if ( labelFound ) {
            //rearm exception handle
            getScriptGoSubLines().clear();
            getScriptGoSubLines().add(0, getMainLabelLine()); 
        }
        else {
            setMatchedException( null );
            index = -3;
        }

        //Line number starting from 1
        return index+1;
    }

    /**
     * @return Returns the scriptLines.
     */
    private ScriptLinesForJump getScriptLines() {
        return scriptLines;
    }


    /**
     * @param scriptLines The scriptLines to set.
     */
    public void setScriptLines(ScriptLinesForJump scriptLines) {
        this.scriptLines = scriptLines;
    }


    /**
     * @return Returns the scriptGoSubLines.
     */
    private List<Integer> getScriptGoSubLines() {
        return scriptGoSubLines;
    }


    /**
     * @param scriptGoSubLines The scriptGoSubLines to set.
     */
    public void setScriptGoSubLines(List<Integer> scriptGoSubLines) {
        this.scriptGoSubLines = scriptGoSubLines;
    }

    /**
     * @return Returns the mainLabelLine.
     */
    private int getMainLabelLine() {
        return mainLabelLine;
    }


    /**
     * @param mainLabelLine The mainLabelLine to set.
     */
    private void setMainLabelLine(int mainLabelLine) {
        this.mainLabelLine = mainLabelLine;
    }


    /**
     * @return Returns the exceptionHandled.
     */
    public List<String> getExceptionHandled() {
        return exceptionHandled;
    }


    /**
     * @param exceptionHandled The exceptionHandled to set.
     */
    public void setExceptionHandled(List<String> exceptionHandled) {
        this.exceptionHandled = exceptionHandled;
    }

    /**
     * @return Returns the matchedException.
     */
    public Throwable getMatchedException() {
        return matchedException;
    }

    /**
     * @param matchedException The matchedException to set.
     */
    private void setMatchedException(Throwable matchedException) {
        this.matchedException = matchedException;
    }
}
