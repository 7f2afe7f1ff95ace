/*
 * Runs one script as a state machine driven by a bounded blocking queue of interpreter states.
 * setState only queues a state. interpreting() waits for each queued state, passes this task to
 * its process method and asks continueRun whether to keep looping, while the processX methods
 * record the state actually entered. RUNNING executes script lines one at a time until another
 * state is queued. BLOCKED and SUSPENDED schedule a wake-up on a shared static Timer unless the
 * context is persistent. The interpreter context is created lazily and shared with the parser and
 * the node variable, and preparseScript must run before lines execute so the if, while and sub
 * handlers have their line tables.
 */
package com.mitebex.foundation.interpreter.invoqscript.processor;

import com.mitebex.foundation.FoundationObject;
import com.mitebex.foundation.interpreter.LogMessages;
import com.mitebex.foundation.interpreter.invoqscript.ScriptObject;
import com.mitebex.foundation.interpreter.invoqscript.ScriptObjectImpl;
import com.mitebex.foundation.interpreter.invoqscript.exceptions.FailedToParseScriptException;
import com.mitebex.foundation.interpreter.invoqscript.exceptions.InvalidCallStackException;
import com.mitebex.foundation.interpreter.invoqscript.exceptions.ScriptInterpreterException;
import com.mitebex.foundation.interpreter.invoqscript.parser.NodeVariable;
import com.mitebex.foundation.interpreter.invoqscript.parser.ScriptParser;
import com.mitebex.foundation.interpreter.invoqscript.processor.statementprocessor.AbstractStatementProcessor;
import com.mitebex.foundation.interpreter.invoqscript.script.InvoqScript;
import com.mitebex.foundation.log.SuppressExceptionLogging;
import com.mitebex.foundation.utility.StringUtility;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class ScriptTask extends FoundationObject {
    /**
     * Poll timeout in seconds for the request queue; when it expires with nothing queued, the loop
     * simply polls again.
     */
    private static final int POLLING_FREQUENCY = 1;
    /**
     * Script lines are 1-based, so executeOneScriptLine subtracts one to index the execution list.
     */
    private static final int FIRST_LINE = 1;
    /**
     * Capacity of the request queue. setState uses add, which throws when 16 states are already
     * pending; that exception is only logged, so the request is dropped.
     */
    private static final int DEFAULT_EVENT_QUEUE_CAPICITY = 16;
    private final BlockingQueue<ScriptInterpreterState> requestQueue = new LinkedBlockingQueue<ScriptInterpreterState>(DEFAULT_EVENT_QUEUE_CAPICITY);
    
    /**
     * Stays null until setInterpreterContext is called or getInterpreterContext creates a default
     * one.
     */
    private InterpreterContext interpreterContext = null;
    /**
     * Last state actually entered, as opposed to states merely queued; read and written only
     * through the synchronized getScriptState and setScriptState.
     */
    private ScriptInterpreterState currentState;
    private final ScriptParser scriptParser = new ScriptParser();
    private final ScriptIfHandler scriptIfHandler = new ScriptIfHandler();
    private final ScriptSubHandler scriptSubHandler = new ScriptSubHandler();
    private final ScriptWhileHandler scriptWhileHandler = new ScriptWhileHandler();
    private final NodeVariable nodeVariable = new NodeVariable();
    /**
     * Set by processTerminated when the context reports that a subscript ended; continueRun then
     * keeps the loop alive after TERMINATED so the parent script goes on.
     */
    private boolean terminatedButGoOnForParentScript = false;
    /**
     * One Timer shared by every task in the JVM, so all wake-up tasks run on its single background
     * thread.
     */
    private static final Timer timer = new Timer();
    /**
     * Pending wake-up, replaced on each BLOCKED or SUSPENDED inside a synchronized block and
     * cancelled when the loop exits.
     */
    private InterpreterTimerTask timerTask;
    // Masked text constants, unmasked at class load
    private static final String[] STRINGS = { unmask(unmask("")), unmask(unmask("")) };
    
    /**
     * Shares the given context with the parser and the node variable so all three see the same
     * script state. It must be called before interpret if a specific context is wanted, otherwise
     * a default one is created on first access.
     */
    public void setInterpreterContext(InterpreterContext context) {
        ensureValidParameter(context);
        this.interpreterContext = context;
        getScriptParser().setContextContainer(getInterpreterContext());
        getNodeVariable().setInterpreterContext(getInterpreterContext());
    }
    
    /**
     * Attempts to interpret the script.
     * 
     * @param compile - compile here of called from main Control Object.
     */
    @SuppressExceptionLogging
    public ScriptInterpreterState interpret(boolean compile) throws ScriptInterpreterException {
        if (compile) {
            try {
                int currentLine = getInterpreterContext().getCurrentLine();
                getInterpreterContext().setCurrentLine(FIRST_LINE);
                preparseScript();
                getInterpreterContext().setCurrentLine(currentLine);
                setState(ScriptInterpreterState.RUNNING);
                
            } catch (InvalidCallStackException e) {
                logError(LogMessages.PARSING_ERROR, e);
                // Queues the error state rather than entering it, so interpreting processes it and
                // continueRun ends the loop.
                setState(ScriptInterpreterState.TERMINATED_WITH_ERROR); 
            }
        } else {
            //Initialize the Interpreter
             setState(ScriptInterpreterState.INITIALIZED);
        }
        
        // Blocks the calling thread until the state loop exits, then returns the last entered
        // state.
        return interpreting();
    }
    
    /**
     * Runs on the caller's thread. Any exception, including an interrupt while polling, sets
     * TERMINATED_WITH_ERROR directly instead of queueing it, because the loop is already gone. The
     * timer task is cancelled on both the normal and the error exit.
     */
    private ScriptInterpreterState interpreting() {
        try {
            while (true) {
                ScriptInterpreterState state = requestQueue.poll(POLLING_FREQUENCY, TimeUnit.SECONDS);
                if (state != null) { 
                    if(getInterpreterContext() == null){
                        this.logDebug(LogMessages.STATE_TRACE, state.toString(), getInterpreterId(), STRINGS[0]);
                      }else{
                        this.logDebug(LogMessages.STATE_TRACE, state.toString(), getInterpreterId(), getInterpreterContext().getRunningScriptNames());
                    }
                    
                    // Processing may itself queue further states, which this loop picks up on
                    // later polls.
                    state.process(this);
                    if (!continueRun(state)) {
                        break;
                    }
                }
            }
        } catch (Exception e) {
            logError(LogMessages.PARSING_ERROR, e);
            setScriptState(ScriptInterpreterState.TERMINATED_WITH_ERROR);
        }
        cancelTimerTask();
        return getScriptState();
    }
    
    /**
     * Example decisions: TERMINATED keeps running only when a subscript ended. BLOCKED with a
     * persistent context stops the loop so the state can be saved. BLOCKED otherwise schedules a
     * wake-up and keeps the loop idling on the queue. RUNNING and INITIALIZED continue.
     * PERSISTANTED and TERMINATED_WITH_ERROR fall through to false.
     */
    private boolean continueRun(ScriptInterpreterState state) {
        
        if (state == ScriptInterpreterState.TERMINATED) {
            if (isTerminatedButGoOnForParentScript()) {
                return true;
            } else {
                return false;
            }
        }
        if (state == ScriptInterpreterState.BLOCKED || state == ScriptInterpreterState.SUSPENDED) {
            // Stop Current Script, Save the notification and reload it after restart
            if (isPersistant()) {
                return false;
            }
            // Cancel and replace under the task's monitor so at most one wake-up per task is
            // pending. purge removes cancelled tasks from the shared timer's queue.
            synchronized (this) {
                if (timerTask != null) {
                    timerTask.cancel();
                    getTimer().purge();
                }
                timerTask = new InterpreterTimerTask();
                timerTask.setTask(this);
            }
            // Timer.schedule takes the delay in milliseconds; the context's sleep time is passed
            // as that delay.
            getTimer().schedule(timerTask, getInterpreterContext().getSleepTime());
            return true;
        }
        return (state == ScriptInterpreterState.RUNNING || state == ScriptInterpreterState.INITIALIZED);
    }
    
    /**
     * State Handling methods
     */
    @SuppressExceptionLogging
    void processInitialized() {
        setEnteredState(ScriptInterpreterState.INITIALIZED);
        getInterpreterContext().setCurrentLine(FIRST_LINE);
        try {
            preparseScript();
            getInterpreterContext().setCurrentLine(getScriptSubHandler().foundMainLabelLine() + 1);
            setState(ScriptInterpreterState.RUNNING);
        } catch (FailedToParseScriptException e) {
        		logError(LogMessages.PREPROCESSOR_ERROR, e.getMessage());
            setState(ScriptInterpreterState.TERMINATED_WITH_ERROR);
        }
    }
    
    @SuppressExceptionLogging
    void processRunning() {
        // Executes lines back to back until a line reports stop or a state other than RUNNING is
        // queued. That pending state is left in the queue for interpreting to take.
        setEnteredState(ScriptInterpreterState.RUNNING);
        //We need to check PEEK - because we may have in flight interpreter states.
        ScriptInterpreterState nextState = null;
        try {
            // The parser is reinitialised each time RUNNING is entered, before any line is parsed.
            getScriptParser().initializeParser();
            boolean continueRun = true;
            while (continueRun) {
                nextState = getRequestQueue().peek();
                if (nextState == null) {
                    continueRun = executeOneScriptLine();
                } else {
                    // Queued RUNNING requests are redundant while already running, so they are
                    // drained. The first is always polled, then any that follow; e.g. [RUNNING,
                    // RUNNING, BLOCKED] leaves [BLOCKED], which stops the loop on the next peek.
                    if (nextState != ScriptInterpreterState.RUNNING) {
                        // Another state is pending, so stop executing lines
                        continueRun = false;
                    } else {
                        // Drop the queued RUNNING requests and keep executing
                        boolean firstRun = true;
                        while (firstRun || (nextState != null && nextState == ScriptInterpreterState.RUNNING)) {
                            getRequestQueue().poll();
                            nextState = getRequestQueue().peek();
                            firstRun = false;
                        }
                    }
                }
            }
            return;
        } catch (Exception e) {
        		logStackTrace(e);
            // A failing line, already logged with its number and text, ends the script through the
            // queued error state.
            setState(ScriptInterpreterState.TERMINATED_WITH_ERROR);
        }
    }
    
    void processBlocked() {
        setEnteredState(ScriptInterpreterState.BLOCKED);
    }
    
    void processSuspended() {
        setEnteredState(ScriptInterpreterState.SUSPENDED);
    }
    
    void processPersistanted() {
        setEnteredState(ScriptInterpreterState.PERSISTANTED);
    }
    
    void processTerminated() {
        // The context decides whether this termination only closes a subscript. If so, the entered
        // state is left as it was and the loop continues for the parent. The flag is overwritten
        // on every call, so a later real termination clears it.
        boolean endSubscript = getInterpreterContext().endSubscript(this);
        if (!endSubscript) {
            setEnteredState(ScriptInterpreterState.TERMINATED);
        }
        setTerminatedButGoOnForParentScript(endSubscript);
    }
    
    void processTerminatedWithError() {
        setEnteredState(ScriptInterpreterState.TERMINATED_WITH_ERROR);
    }
    
    /**
     * True for every state except the two terminated ones, including BLOCKED, SUSPENDED and a null
     * state before any state was entered.
     */
    public boolean isRunning() {
    		
        if (getScriptState() == ScriptInterpreterState.TERMINATED || getScriptState() == ScriptInterpreterState.TERMINATED_WITH_ERROR) {
            return false;
        }
        return true;
    }
    
    /**
     * Asynchronous: TERMINATED is only queued, and processRunning notices it on its next peek
     * between lines.
     */
    public void shutdown() {
        setState(ScriptInterpreterState.TERMINATED);
    }
    
    /**
     * Queues without entering. The entered state changes only when the loop processes the request,
     * and a full queue makes add throw, so the request is logged and lost.
     */
    public void setState(ScriptInterpreterState state) {
        try {
            getRequestQueue().add(state);
            
        } catch (Exception e) {
        		logError(LogMessages.PARSING_ERROR, e);
        }
    }
    
    private void setEnteredState(ScriptInterpreterState state) {
        setScriptState(state);
    }
    
    @SuppressExceptionLogging
    public void preparseScript() 
      throws FailedToParseScriptException {

      // Validates flow control on the block lines, then hands them to the if and while handlers
      // and the jump lines to the sub handler. When the jump call stack is not empty, the
      // innermost frame's exception handlers and gosub lines are loaded into the sub handler.
      InvoqScript script = getInterpreterContext().getInvoqScript();
      ScriptLinesForBlock scriptLineForBlock = script.getScriptLinesForBlock();
      ScriptLinesForJump scriptLinesForJump = script.getScriptLinesForJump();
      
      scriptLineForBlock.checkFlowControl();
      getScriptIfHandler().setScriptLines(scriptLineForBlock);
      getScriptWhileHandler().setScriptLines(scriptLineForBlock);
      
      getScriptSubHandler().setScriptLines(scriptLinesForJump);
      if (!getInterpreterContext().getJumpCallStack().isEmpty()) {
          getScriptSubHandler().setExceptionHandled(getInterpreterContext().peekJumpCallStack().getExceptions());
          getScriptSubHandler().setScriptGoSubLines(getInterpreterContext().peekJumpCallStack().getLines());
      }
    }
    
    public void moveToEndForLoop() {
        int forEndLine = getScriptWhileHandler().getNextForEndLine(getInterpreterContext().getCurrentLine());
        getInterpreterContext().setCurrentLine(forEndLine + 1);
    }
    
    @SuppressExceptionLogging
    private boolean executeOneScriptLine() throws Exception {
        boolean proceed = true;
        String script = "";
        int currentLine = 0;
        try {
            currentLine = findCurrentLine();
            // A negative line means findCurrentLine already queued TERMINATED, so line execution
            // stops.
            if (currentLine < 0) {
                return false;
            }
            script = getExecutionScript().get(currentLine - 1).toString();
            if (StringUtility.isEmptyString(script)) {
                // may be blank line if comment was striped
                // so skip to next one
                getInterpreterContext().setCurrentLine(getInterpreterContext().getCurrentLine() + 1);
                return proceed;
            }
            
            parseOneLine(script, currentLine);
            
        } catch (Exception e) {
        		// Logs the failing line number and text, then rethrows so processRunning ends the
        		// script with the error state.
        		logError(LogMessages.INTER_EXECUTE_ERROR, currentLine, script.trim(), e.toString());
            throw e;
        }
        return proceed;
    }
    
    private int findCurrentLine() {
        // Past the last line, the script ends only if the sub handler reports END was reached:
        // TERMINATED is queued and -1 returned. Otherwise execution continues at the sub handler's
        // return line, which is stored in the context.
        int currentLine = getInterpreterContext().getCurrentLine();
        if (currentLine > getExecutionScript().size()) {
            // Script shall not fall off except user call END
            
            if (!getScriptSubHandler().isEndScript()) {
            		//Might be an exception so don't show Warn
            		
            } else {
                setState(ScriptInterpreterState.TERMINATED);
                return -1;
            }
            currentLine = getScriptSubHandler().getReturnNextLine();
            getInterpreterContext().setCurrentLine(currentLine);
        }
        return currentLine;
    }
    
    @SuppressExceptionLogging
    private void parseOneLine(String script, int currentLine) 
    		throws FailedToParseScriptException {
    		
        try {
        		logDebug(LogMessages.INTER_RUN_LINE, script);
        		
            getScriptParser().parseLine(script);
            AbstractStatementProcessor processor = getScriptParser().getProcessor();
            if (processor != null) {
                processor.process(this);
            } else {
            		// An unknown statement is thrown into the catch below, so a script-level
            		// exception handler can still take it.
            		throw new FailedToParseScriptException(logString(LogMessages.INTER_UNKNOWN_STATEMENT_ERROR, script));
            }
        } catch (Exception e) {
            // The sub handler routes the exception. A non-negative result is a handler line:
            // execution continues on the line after it and the matched exception is stored as an
            // object variable. -1 ends the script with TERMINATED, and any other value is wrapped
            // and rethrown.
            int exNextLine = getScriptSubHandler().getExceptionNextLine(e);
            if (exNextLine >= 0) {
            		logDebug(LogMessages.INTER_EXECUTE_EXPECTED_ERROR, currentLine, script.trim(), e.toString());
                getInterpreterContext().setCurrentLine(exNextLine + 1);
                //Add the ScriptObject of Exception to the global repository
                ScriptObjectImpl exception = new ScriptObjectImpl(STRINGS[1], getScriptSubHandler().getMatchedException());
                 getInterpreterContext().addObjectVariable(exception);
                return;
            } 
            if (exNextLine == -1) {
            		logInfo(LogMessages.INTER_EXECUTE_EXPECTED_ERROR, currentLine, script.trim(), e.toString());
                setState(ScriptInterpreterState.TERMINATED);
                return;
            } 
            
                throw new FailedToParseScriptException(e);
            
        }
    }
    
    public void wakeupInterpreters(Set<String> executeIds) {
        // Delegates to the context, which holds the registry of interpreters to wake.
        getInterpreterContext().wakeupInterpreters(executeIds);
    }
    
    private List<String> getExecutionScript() {
        return getInterpreterContext().getExecutionScript();
    }
    
    protected ScriptInterpreterState getInterpreterState() {
        return getScriptState();
    }
    
    private BlockingQueue<ScriptInterpreterState> getRequestQueue() {
        return requestQueue;
    }
    
    private ScriptParser getScriptParser() {
        return scriptParser;
    }
    
    /**
     * Synchronized so threads other than the loop thread, such as callers of isRunning, see the
     * latest entered state.
     */
    synchronized ScriptInterpreterState getScriptState() {
        return currentState;
    }
    
    private synchronized void setScriptState(ScriptInterpreterState state) {
        currentState = state;
    }
    
    InterpreterContext getInterpreterContext() {
        // Creates a default context on first use and wires it like setInterpreterContext, so
        // callers never get null.
        if (null == interpreterContext) {
            interpreterContext = new InterpreterContext();
            getScriptParser().setContextContainer(getInterpreterContext());
            getNodeVariable().setInterpreterContext(getInterpreterContext());
        }
        return interpreterContext;
    }
    
    public ScriptSubHandler getScriptSubHandler() {
        return scriptSubHandler;
    }
    
    public ScriptIfHandler getScriptIfHandler() {
        return scriptIfHandler;
    }
    
    public ScriptWhileHandler getScriptWhileHandler() {
        return scriptWhileHandler;
    }
    
    private NodeVariable getNodeVariable() {
        return nodeVariable;
    }
    
    public String getInterpreterId() {
        return getInterpreterContext().getInterpreterId();
    }
    
    public boolean isPersistant() {
    		
        return getInterpreterContext().isPersistent();
    }
    
    private boolean isTerminatedButGoOnForParentScript() {
        return terminatedButGoOnForParentScript;
    }
    
    private void setTerminatedButGoOnForParentScript(boolean flag) {
        terminatedButGoOnForParentScript = flag;
    }
    
    static Timer getTimer(){
      return timer;
    }
    
    @Override
    public void persist() {
        // Saving is delegated entirely to the context.
        getInterpreterContext().save();
    }
    
    /**
     * Cancels any pending wake-up. purge runs even when there is none, clearing cancelled entries
     * from the shared timer.
     */
    public synchronized void cancelTimerTask() {
        if (this.timerTask != null) {
            this.timerTask.cancel();
        }
        getTimer().purge();
    }

    public Map<String, ScriptObject> getAllScriptObjects() {
        // Returns the map held by the context's object repository.
        return getInterpreterContext().getObjectRepository().getAllScriptObjects();
    }

    // First unmasking step: a single-character text has its character flipped
    private static char[] unmask(String masked) {
        char[] chars = masked.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x3a;
        }
        return chars;
    }

    // Second unmasking step: each character is XORed with a five-value rolling key
    private static String unmask(char[] chars) {
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 115;
                    break;
                case 1:
                    key = 49;
                    break;
                case 2:
                    key = 90;
                    break;
                case 3:
                    key = 16;
                    break;
                default:
                    key = 58;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        // Interned, so equal constants share one String instance.
        return new String(chars).intern();
    }

}
