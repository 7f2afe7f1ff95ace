/*
 * Runs a script as a state machine driven by a bounded queue of ScriptInterpreterState requests.
 * setState only enqueues a request; the interpreting loop polls once per second, passes each
 * request to its process method with this task, and asks continueRun whether to keep looping.
 * processInitialized preparses and jumps past the main label, and processRunning executes lines
 * until another request waits. BLOCKED and SUSPENDED either end the loop for persistent contexts
 * or schedule a timer task on the shared static Timer. The InterpreterContext holds the current
 * line, script text, call stacks and objects, and preparseScript loads the if, while and sub
 * handlers from it.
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
import com.mitebex.foundation.utility.StringUtility;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * <p>
 * The ScriptTask is the class where script parsing takes place.<br />
 */
public class ScriptTask extends FoundationObject {

   // polling interval of the request queue, in seconds
   private final static int POLLING_FREQUENCY = 1;
   /**
    * Script lines are 1-based; executeOneScriptLine subtracts one to index the line list.
    */
   private final static int FIRST_LINE = 1;
   /**
    * When 16 requests are pending, add in setState throws; the exception is logged and the request
    * is lost.
    */
   private static final int DEFAULT_EVENT_QUEUE_CAPICITY = 16;
   private final BlockingQueue<ScriptInterpreterState> requestQueue;
   private InterpreterContext interpreterContext;
   /**
    * Changed only as states are entered, through setScriptState; setState merely queues requests.
    */
   private ScriptInterpreterState currentState;
   private final ScriptParser scriptParser;
   private final ScriptIfHandler scriptIfHandler;
   private final ScriptSubHandler scriptSubHandler;
   private final ScriptWhileHandler scriptWhileHandler;
   private final NodeVariable nodeVariable;
   /**
    * Set by processTerminated when the context's endSubscript reports that a parent script
    * continues; continueRun then keeps looping after TERMINATED.
    */
   private boolean terminatedButGoOnForParentScript;
   /**
    * Static and shared by every task; it runs the InterpreterTimerTask instances scheduled by
    * continueRun.
    */
   private static final Timer timer = new Timer();
   /**
    * Guarded by synchronizing on this in continueRun and cancelTimerTask.
    */
   private InterpreterTimerTask timerTask;

   public ScriptTask() {
      super();
      requestQueue = new LinkedBlockingQueue<ScriptInterpreterState>(DEFAULT_EVENT_QUEUE_CAPICITY);
      scriptParser = new ScriptParser();
      scriptIfHandler = new ScriptIfHandler();
      scriptSubHandler = new ScriptSubHandler();
      scriptWhileHandler = new ScriptWhileHandler();
      nodeVariable = new NodeVariable();
      terminatedButGoOnForParentScript = false;
   }

   /**
    * The parser and node variable are pointed at the new context, so all three share it.
    */
   public void setInterpreterContext(InterpreterContext interpreterContext) {
      ensureValidParameter(interpreterContext);
      this.interpreterContext = interpreterContext;
      getScriptParser().setContextContainer(getInterpreterContext());
      getNodeVariable().setInterpreterContext(getInterpreterContext());
   }

   /**
    * Parse the script in it's normal state where a script is set and
    * ready to be run.
    * 
    * @return ScriptInterpreterState
    * @throws ScriptInterpreterException
    */
   public ScriptInterpreterState interpret(boolean restored) throws ScriptInterpreterException {

      if (restored) {
         /*
          * Re-run the preparsing from the first line, then continue from the
          * line where the script was left.
          */
         try {
            int lastRunLine = getInterpreterContext().getCurrentLine();

            // re-initialize call stacks
            getInterpreterContext().setCurrentLine(FIRST_LINE);
            preparseScript();

            // put us back where we were
            getInterpreterContext().setCurrentLine(lastRunLine);
            setState(ScriptInterpreterState.RUNNING);
         } catch (InvalidCallStackException ex) {
            logError(LogMessages.PARSING_ERROR, ex);
            setState(ScriptInterpreterState.TERMINATED_WITH_ERROR);
         }
      } else {
         setState(ScriptInterpreterState.INITIALIZED);
      }

      // Either branch only enqueues a request; nothing executes until this loop polls it.
      return interpreting();
   }

   private ScriptInterpreterState interpreting() {

      ScriptInterpreterState requestFromQueue;
      boolean done = false;

      try {
         while (!done) {

            // Running State does not block until a
            // state transition has occurred since
            // while in the running state the script
            // will continuously execute statements.
            // suspend,wait, block will effect the sleep
            requestFromQueue = requestQueue.poll(POLLING_FREQUENCY, TimeUnit.SECONDS);

            // A null poll means the one-second timeout passed, so the loop waits again, for
            // example while a timer task is pending.
            if (requestFromQueue != null) {
               if (getInterpreterContext() == null) {
                  logDebug(LogMessages.STATE_TRACE, requestFromQueue.toString(), getInterpreterId(),
                           "UKNOWN");
               } else {
                  logDebug(LogMessages.STATE_TRACE, requestFromQueue.toString(), getInterpreterId(),
                           getInterpreterContext().getRunningScriptNames());
               }
               // Handling a request can enqueue the next one, as processInitialized does with
               // RUNNING.
               requestFromQueue.process(this);
               done = !continueRun(requestFromQueue);
            }
         }
      } catch (Exception ex) {
         // Any exception, including an interrupted poll, ends the loop with TERMINATED_WITH_ERROR
         // set as the current state directly instead of queued.
         logError(LogMessages.PARSING_ERROR, ex);
         setScriptState(ScriptInterpreterState.TERMINATED_WITH_ERROR);
      }

      // Whatever the final state, a pending timer task is cancelled once the loop ends.
      cancelTimerTask();
      return getScriptState();
   }

   /**
    * TERMINATED stops unless a parent script goes on. BLOCKED or SUSPENDED stop for a persistent
    * context; otherwise they schedule a timer task and keep looping. RUNNING and INITIALIZED
    * continue, and every other request, such as TERMINATED_WITH_ERROR or PERSISTANTED, stops the
    * loop.
    */
   private boolean continueRun(ScriptInterpreterState requestFromQueue) {
      boolean result = true;

      if (requestFromQueue == ScriptInterpreterState.TERMINATED) {
         if (!isTerminatedButGoOnForParentScript())
            result = false;
      } else if ((requestFromQueue == ScriptInterpreterState.BLOCKED)
               || (requestFromQueue == ScriptInterpreterState.SUSPENDED)) {
         if (isPersistant()) {
            result = false;
         } else {
            // Cancelling the previous timer task under the lock keeps at most one pending per
            // ScriptTask; purge removes cancelled entries from the shared timer's queue.
            synchronized (this) {
               if (timerTask != null) {
                  timerTask.cancel();
                  getTimer().purge();
               }
               timerTask = new InterpreterTimerTask();
               timerTask.setTask(this);
            }
            // The delay is the context's sleep time, in milliseconds as java.util.Timer expects.
            getTimer().schedule(timerTask, getInterpreterContext().getSleepTime());
         }
      } else if ((requestFromQueue != ScriptInterpreterState.RUNNING)
               && (requestFromQueue != ScriptInterpreterState.INITIALIZED))
         result = false;

      return result;
   }

   void processInitialized() {

      // prep up for running
      setEnteredState(ScriptInterpreterState.INITIALIZED);
      getInterpreterContext().setCurrentLine(FIRST_LINE);

      try {
         // at this point we should know if we have syntax errors
         preparseScript();

         // now skip to __main__
         getInterpreterContext().setCurrentLine(getScriptSubHandler().foundMainLabelLine() + 1);

         // preparsing succeeded, go into running state
         setState(ScriptInterpreterState.RUNNING);
      } catch (FailedToParseScriptException ex) {
         logError(LogMessages.PREPROCESSOR_ERROR, ex.getMessage());

         // terminate with error
         setState(ScriptInterpreterState.TERMINATED_WITH_ERROR);
      }
   }

   void processRunning() {

      boolean processing = true;
      ScriptInterpreterState requestFromQueue = null;

      setEnteredState(ScriptInterpreterState.RUNNING);

      // The expression parser is initialised again each time RUNNING is entered.
      try {

         // Initialize Expression Parser
         getScriptParser().initializeParser();

         while (processing) {

            // Peek leaves a waiting request in the queue for the interpreting loop to take after
            // this method returns.
            requestFromQueue = getRequestQueue().peek();

            if (requestFromQueue == null) {
               processing = executeOneScriptLine();
            } else if (requestFromQueue == ScriptInterpreterState.RUNNING) {
               // Surplus RUNNING requests are drained so they do not stop execution; any other
               // request ends the line loop.
               while (requestFromQueue != null && requestFromQueue == ScriptInterpreterState.RUNNING) {
                  getRequestQueue().poll();
                  requestFromQueue = getRequestQueue().peek();
               }
            } else {
               processing = false;
            }
         }

      } catch (Exception ex) {
         // Exceptions rethrown by executeOneScriptLine end up here and queue
         // TERMINATED_WITH_ERROR.
         logStackTrace(ex);
         setState(ScriptInterpreterState.TERMINATED_WITH_ERROR);
      }
   }

   void processBlocked() {
      setEnteredState(ScriptInterpreterState.BLOCKED);
   }

   void processSuspended() {
      setEnteredState(ScriptInterpreterState.SUSPENDED);
   }

   /**
    * Persistent doesn't need to do anything.
    */
   void processPersistanted() {
      setEnteredState(ScriptInterpreterState.PERSISTANTED);
   }

   void processTerminated() {

      // The context decides whether this termination belongs to a subscript whose parent
      // continues; only when it does not is TERMINATED recorded as the entered state.
      boolean goon = getInterpreterContext().endSubscript(this);

      if (!goon) {
         setEnteredState(ScriptInterpreterState.TERMINATED);
      }

      // continueRun reads this flag right after the request is handled.
      setTerminatedButGoOnForParentScript(goon);
   }

   void processTerminatedWithError() {
      setEnteredState(ScriptInterpreterState.TERMINATED_WITH_ERROR);
   }

   /**
    * Every state other than the two terminated ones counts as running, including BLOCKED and
    * SUSPENDED.
    */
   public boolean isRunning() {
      return (getScriptState() != ScriptInterpreterState.TERMINATED)
               && (getScriptState() != ScriptInterpreterState.TERMINATED_WITH_ERROR);
   }

   public void shutdown() {
      setState(ScriptInterpreterState.TERMINATED);
   }

   /**
    * Only enqueues; the current state changes when the interpreting loop handles the request.
    */
   public void setState(@SuppressWarnings("hiding") ScriptInterpreterState newState) {
      try {
         getRequestQueue().add(newState);
      } catch (Exception ex) {
         logError(LogMessages.PARSING_ERROR, ex);
      }
   }

   private void setEnteredState(ScriptInterpreterState newState) {
      setScriptState(newState);
   }

   /**
    * checkFlowControl runs before any handler is loaded, so a script with bad flow control leaves
    * the handlers as they were.
    */
   public void preparseScript() throws FailedToParseScriptException {

      ScriptLinesForBlock blockLinesHolder;
      ScriptLinesForJump jumpLinesHolder;
      InvoqScript invoqScript = getInterpreterContext().getInvoqScript();

      blockLinesHolder = invoqScript.getScriptLinesForBlock();
      jumpLinesHolder = invoqScript.getScriptLinesForJump();

      // this will throws a failtoparse script exception if not ok
      blockLinesHolder.checkFlowControl();

      getScriptIfHandler().setScriptLines(blockLinesHolder);

      getScriptWhileHandler().setScriptLines(blockLinesHolder);

      // restore the exception handlers and gosub lines of the current jump
      // call stack entry, if any
      getScriptSubHandler().setScriptLines(jumpLinesHolder);
      // The exceptions and gosub lines of the top jump call stack entry are restored, which the
      // restore path in interpret relies on.
      if (!getInterpreterContext().getJumpCallStack().isEmpty()) {
         getScriptSubHandler().setExceptionHandled(getInterpreterContext().peekJumpCallStack().getExceptions());
         getScriptSubHandler().setScriptGoSubLines(getInterpreterContext().peekJumpCallStack().getLines());
      }
   }

   public void moveToEndForLoop() {
      int line = getScriptWhileHandler().getNextForEndLine(getInterpreterContext().getCurrentLine());
      getInterpreterContext().setCurrentLine(line + 1);
   }

   /**
    * Returns false only when findCurrentLine reports the end of the script; blank lines only
    * advance the current line.
    */
   private boolean executeOneScriptLine() throws Exception { // NOSONAR
      boolean finished = true;
      String line = "";
      int currentLine = 0;

      try {
         currentLine = findCurrentLine();

         if (currentLine < 0) {
            finished = false;
         } else {
            line = getExecutionScript().get(currentLine - 1).toString();

            if (StringUtility.isEmptyString(line)) {
               getInterpreterContext().setCurrentLine(getInterpreterContext().getCurrentLine() + 1);
            } else {
               parseOneLine(line, currentLine);
            }
         }

         return finished;
      } catch (Exception ex) {
         // Logs the failing line number and text, then rethrows so processRunning queues
         // TERMINATED_WITH_ERROR.
         logError(LogMessages.INTER_EXECUTE_ERROR, currentLine, line.trim(), ex.toString());
         throw ex;
      }
   }

   private int findCurrentLine() {
      int currentLine = getInterpreterContext().getCurrentLine();

      if (currentLine > getExecutionScript().size()) {
         if (getScriptSubHandler().isEndScript()) {
            setState(ScriptInterpreterState.TERMINATED);
            currentLine = -1;
         } else {
            currentLine = getScriptSubHandler().getReturnNextLine();
            getInterpreterContext().setCurrentLine(currentLine);
         }
      }
      return currentLine;
   }

   private void parseOneLine(String line, int currentLine) throws FailedToParseScriptException {

      try {

         logDebug(LogMessages.INTER_RUN_LINE, line);

         // now we parse
         getScriptParser().parseLine(line);

         // and execute the resulting statement(s)
         // NOTE: this is where all of the actual 'work' gets done...
         AbstractStatementProcessor processor = getScriptParser().getProcessor();
         // A line the parser cannot map to a processor is raised here, so it goes through the same
         // exception handling below.
         if (processor == null) {
            throw new FailedToParseScriptException(logString(LogMessages.INTER_UNKNOWN_STATEMENT_ERROR,
                     line));
         }

         // that means we are ok
         processor.process(this);

      } catch (Exception ex) {
         // A result of zero or more is a handler line: execution resumes on the next line and the
         // matched exception is stored as the variable named exception. Exactly -1 means no
         // handler. Any other negative value is rethrown wrapped.
         int exceptionHandlerLineNum = getScriptSubHandler().getExceptionNextLine(ex);
         if (exceptionHandlerLineNum >= 0) {
            logDebug(LogMessages.INTER_EXECUTE_EXPECTED_ERROR, currentLine, line.trim(),
                     ex.toString());
            // skip to exception handler
            getInterpreterContext().setCurrentLine(exceptionHandlerLineNum + 1);
            // capture in exception state object
            ScriptObjectImpl exObj = new ScriptObjectImpl("exception",
                     getScriptSubHandler().getMatchedException());
            // and add to the call stack
            getInterpreterContext().addObjectVariable(exObj);
         } else if (exceptionHandlerLineNum != -1) {
            throw new FailedToParseScriptException(ex);
         } else
         // no handler: terminate the script
         {
            logInfo(LogMessages.INTER_EXECUTE_EXPECTED_ERROR, currentLine, line.trim(),
                     ex.toString());
            // processRunning sees this request on its next peek and stops executing lines.
            setState(ScriptInterpreterState.TERMINATED);
         }
      }
   }

   public void wakeupInterpreters(Set<String> ids) {
      getInterpreterContext().wakeupInterpreters(ids);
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
    * Synchronized so the state can be read from threads other than the one running the loop.
    */
   synchronized ScriptInterpreterState getScriptState() {
      return currentState;
   }

   private synchronized void setScriptState(ScriptInterpreterState scriptState) {
      currentState = scriptState;
   }

   /**
    * Creates a context on first use and wires it into the parser and node variable the same way
    * setInterpreterContext does.
    */
   InterpreterContext getInterpreterContext() {
      if (interpreterContext == null) {
         interpreterContext = new InterpreterContext();
         getScriptParser().setContextContainer(getInterpreterContext());
         getNodeVariable().setInterpreterContext(getInterpreterContext());
      }
      return interpreterContext;
   }

   /**
    * @return the scriptSubHandler
    */
   public ScriptSubHandler getScriptSubHandler() {
      return scriptSubHandler;
   }

   /**
    * @return the scriptIfHandler
    */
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

   private void setTerminatedButGoOnForParentScript(boolean terminatedButGoonForParentScript) {
      this.terminatedButGoOnForParentScript = terminatedButGoonForParentScript;
   }

   static Timer getTimer() {
      return timer;
   }

   public void persist() {
      getInterpreterContext().save();
   }

   /**
    * Purges the shared timer even when this task has nothing pending.
    */
   public synchronized void cancelTimerTask() {
      if (timerTask != null) {
         timerTask.cancel();
      }
      getTimer().purge();
   }

   public Map<String, ScriptObject> getAllScriptObjects() {
      return getInterpreterContext().getObjectRepository().getAllScriptObjects();
   }
}
