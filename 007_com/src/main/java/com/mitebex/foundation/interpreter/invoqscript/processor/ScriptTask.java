/*
 * Runs one script as a state machine fed by a bounded request queue. Callers enqueue
 * ScriptInterpreterState values through setState, and interpreting takes them one at a time, runs
 * each against this task and asks continueRun whether to keep looping. While RUNNING,
 * processRunning executes script lines one by one through findCurrentLine, parseOneLine and the
 * parser's statement processor, and it yields as soon as another request is waiting at the head of
 * the queue. preparseScript must run before lines execute, because it hands the block and jump
 * line tables to the If, While and Sub handlers. Blocked or suspended non-persistent scripts are
 * rescheduled through a Timer shared by all instances.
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

/**
 * ScriptTask. Queue堆内の要求を順番に処理する。
 *
 */
public class ScriptTask extends FoundationObject {

	/**
	 * 要求を待っている時間[秒]
	 */
	private static final int POLLING_FREQUENCY = 1;

	/**
	 * スクリプトの最初の行
	 */
	private static final int FIRST_LINE = 1;

	/**
	 * イベントキューのデフォルト容量
	 */
	private static final int DEFAULT_EVENT_QUEUE_CAPICITY = 16;

	/**
	 * 難読化された文字列を復元したもの
	 */
	private static final String[] TEXTS = { decode(""), decode("") };

	/**
	 * 要求キュー
	 */
	private final BlockingQueue<ScriptInterpreterState> requestQueue = new LinkedBlockingQueue<ScriptInterpreterState>(
			DEFAULT_EVENT_QUEUE_CAPICITY);

	/**
	 * スクリプトインタプリタのステート
	 */
	private ScriptInterpreterState currentState;

	/**
	 * InterpreterContext
	 */
	private InterpreterContext interpreterContext;

	/**
	 * ScriptParser
	 */
	private final ScriptParser scriptParser = new ScriptParser();

	/**
	 * フロー制御（If/Sub/While）の処理クラス。すべて委譲しています。
	 */
	private final ScriptIfHandler scriptIfHandler = new ScriptIfHandler();
	private final ScriptSubHandler scriptSubHandler = new ScriptSubHandler();
	private final ScriptWhileHandler scriptWhileHandler = new ScriptWhileHandler();
	/**
	 * Receives the same context as the parser, both in setInterpreterContext and in the lazy
	 * creation inside getInterpreterContext.
	 */
	private final NodeVariable nodeVariable = new NodeVariable();

	/**
	 * Set by processTerminated from the context's endSubscript result; while true, continueRun
	 * keeps the loop alive after a TERMINATED request.
	 */
	private boolean terminatedButGoOnForParentScript = false;

	/**
	 * One static Timer thread serves every ScriptTask, so cancelled tasks are purged after each
	 * cancel to clear them from its shared queue.
	 */
	private static final Timer timer = new Timer();

	/**
	 * Guarded by this object's monitor in continueRun and cancelTimerTask; scheduling a new task
	 * first cancels the old one, so at most one is pending per ScriptTask.
	 */
	private InterpreterTimerTask timerTask;

	/**
	 * インタプリタのコンテキストを設定する
	 * @param interpreterContext - コンテキスト
	 */
	public void setInterpreterContext(final InterpreterContext interpreterContext) {
		ensureValidParameter(interpreterContext);
		this.interpreterContext = interpreterContext;

		// The parser and the variable node must work on the same context as this task, so both are
		// rewired whenever it is replaced.
		getScriptParser().setContextContainer(getInterpreterContext());
		getNodeVariable().setInterpreterContext(getInterpreterContext());
	}

	/**
	 * スクリプトの解析、実行を開始する
	 * @param persistent スクリプトの永続性 true：永続化スクリプト false：非永続化スクリプト
	 * @return スクリプトのステータス
	 * @throws ScriptInterpreterException スクリプトの解釈に失敗した場合
	 */
	@SuppressExceptionLogging
	public ScriptInterpreterState interpret(final boolean persistent)
			throws ScriptInterpreterException {

		// persistentがtrueの場合、サブルーチンを検索する
		// Persistentでない場合、１行目からとりたいので、currentLineを保存しておく
		if (persistent) {
			try {
				final int currentLine = getInterpreterContext()
						.getCurrentLine();
				// スクリプトを上から全体検索し、サブルーチンの設定を行う
				getInterpreterContext().setCurrentLine(FIRST_LINE);
				// 後続のスクリプトに関わるサブルーチン部分の設定
				preparseScript();
				// サブルーチンの処理に影響されない様に
				getInterpreterContext().setCurrentLine(currentLine);
				setState(ScriptInterpreterState.RUNNING);
			} catch (final InvalidCallStackException e) {
				logError(LogMessages.PARSING_ERROR, e);
				setState(ScriptInterpreterState.TERMINATED_WITH_ERROR);
			}
		} else {
			// A non-persistent script starts at INITIALIZED, whose handling preparses the script
			// and then positions execution after the main label.
			setState(ScriptInterpreterState.INITIALIZED);
		}
		// Blocks the caller until the request loop ends and returns the last recorded state.
		return interpreting();
	}

	/**
	 * RequestQueueより{@link ScriptInterpreterState}を一つ取り出し、取り出した{@link ScriptInterpreterState}が処理すべきことを実行する。
	 * 処理を続けない状態になるまで、要求を待ちながら繰り返し実行する。
	 * @return スクリプトのステータス - 処理を終えた時点におけるのステータス
	 */
	private ScriptInterpreterState interpreting() {

		try {
			while (true) {
				// Waits up to one second per poll; an empty poll just loops again, so the loop
				// only ends through continueRun returning false or an exception.
				final ScriptInterpreterState nextState = requestQueue.poll(
						POLLING_FREQUENCY, TimeUnit.SECONDS);
				if (nextState == null) {
					continue;
				}
				if (getInterpreterContext() == null) {
					logDebug(LogMessages.STATE_TRACE, nextState.toString(), getInterpreterId(), TEXTS[1]);
				}else{
					logDebug(LogMessages.STATE_TRACE, nextState.toString(), getInterpreterId(), getInterpreterContext().getRunningScriptNames());
				}

				nextState.process(this);
				// The decision is based on the request just processed, not on currentState.
				if (!continueRun(nextState)) {
					break;
				}
			}
		} catch (final Exception e) {
			// Any failure, including an interrupt during poll, records TERMINATED_WITH_ERROR
			// directly in currentState rather than enqueueing it, since the loop is already over.
			logError(LogMessages.PARSING_ERROR, e);
			setScriptState(ScriptInterpreterState.TERMINATED_WITH_ERROR);
		}

		// Runs on every exit path, so no timer task scheduled earlier stays pending after the loop
		// stops.
		cancelTimerTask();

		return getScriptState();
	}

	/**
	 * 処理を続けるか否かの判定
	 * @param nextState スクリプト状態
	 * @return trueの時続ける
	 */
	private boolean continueRun(ScriptInterpreterState nextState) {
		// TERMINATED ends the loop unless the subscript flag asks to keep serving this task.
		if(nextState == ScriptInterpreterState.TERMINATED){
			if(isTerminatedButGoOnForParentScript()){
				return true;
			}
			return false;
		} else if (nextState == ScriptInterpreterState.BLOCKED
				|| nextState == ScriptInterpreterState.SUSPENDED) {
			// A persistent script leaves the loop on BLOCKED or SUSPENDED so that interpret
			// returns; a non-persistent one stays in the loop and schedules a timer task.
			if (isPersistant()) {
				return false;
			}
			// A cancelled TimerTask cannot be scheduled again, so a fresh InterpreterTimerTask
			// replaces any pending one.
			synchronized (this) {
				if (timerTask != null) {
					timerTask.cancel();
					getTimer().purge();
				}
				timerTask = new InterpreterTimerTask();
				timerTask.setTask(this);
			}
			// Timer.schedule takes the context's sleep time as a delay in milliseconds.
			getTimer()
					.schedule(timerTask, getInterpreterContext().getSleepTime());
			return true;
		}
		// Any other request, such as TERMINATED_WITH_ERROR or PERSISTANTED, ends the loop.
		return (nextState == ScriptInterpreterState.RUNNING || nextState == ScriptInterpreterState.INITIALIZED);
	}

	/**
	 * 初期状態を処理する
	 */
	@SuppressExceptionLogging
	void processInitialized() {
		setEnteredState(ScriptInterpreterState.INITIALIZED);
		getInterpreterContext().setCurrentLine(FIRST_LINE);
		try {
			// スクリプトを上から全体検索し、後続のスクリプトに関わるサブルーチン部分の設定
			preparseScript();
			// メインラベルの行を飛ばすため+1する
			getInterpreterContext().setCurrentLine(
					getScriptSubHandler().foundMainLabelLine() + 1);
			setState(ScriptInterpreterState.RUNNING);
		} catch (final FailedToParseScriptException e) {
			// Only the exception message is logged before error termination is enqueued.
			logError(LogMessages.PREPROCESSOR_ERROR, e.getMessage());
			setState(ScriptInterpreterState.TERMINATED_WITH_ERROR);
		}
	}

	/**
	 * スクリプトを動かすためのメソッド
	 * スクリプトが”実行中”の時に処理する
	 */
	@SuppressExceptionLogging
	void processRunning() {
		setEnteredState(ScriptInterpreterState.RUNNING);
		try {
			// スクリプトを実行する前に、パーサーの初期化を行う
			getScriptParser().initializeParser();
			ScriptInterpreterState topState = null;
			boolean rerun = true;
			while (rerun) {
				// The head is only peeked, so any waiting request stays in the queue for
				// interpreting to take.
				topState = getRequestQueue().peek();
				if (topState == null) {
					// Lines run while the queue is empty; a false result, which means the script
					// has ended, stops the loop.
					rerun = executeOneScriptLine();
				} else if (topState == ScriptInterpreterState.RUNNING) {
					// 先頭に溜まったRUNNING要求を取り除く
					boolean first = true;
					while (true) {
						if (!first) {
							getRequestQueue().poll();
						} else {
							first = false;
						}
						topState = getRequestQueue().peek();
						if (topState != null
								&& topState == ScriptInterpreterState.RUNNING) {
							continue;
						}
						break;
					}
				} else {
					// Another request is waiting, for example TERMINATED from shutdown, so control
					// returns to interpreting, which processes it.
					rerun = false;
				}
			}
		} catch (final Exception exception) {
			// Exceptions rethrown by executeOneScriptLine end here and enqueue error termination.
			logStackTrace(exception);
			setState(ScriptInterpreterState.TERMINATED_WITH_ERROR);
		}
	}

	/**
	 * ブロック状態を処理する
	 */
	void processBlocked() {
		// Only records the state; continueRun decides whether a timer task is scheduled.
		setEnteredState(ScriptInterpreterState.BLOCKED);
	}

	/**
	 * 中断状態を処理する
	 */
	void processSuspended() {
		setEnteredState(ScriptInterpreterState.SUSPENDED);
	}

	/**
	 * 　永続化状態を処理する
	 */
	void processPersistanted() {
		setEnteredState(ScriptInterpreterState.PERSISTANTED);
	}

	/**
	 * 終了状態を処理する
	 */
	void processTerminated() {
		// subscriptの終了の場合は、親スクリプトの処理を続けるかを確認する。
		boolean isOne = getInterpreterContext().endSubscript(this);
		// When endSubscript returns true, no TERMINATED is recorded and the flag keeps the request
		// loop running.
		if(!isOne){
			setEnteredState(ScriptInterpreterState.TERMINATED);
		}
		setTerminatedButGoOnForParentScript(isOne);
	}

	/**
	 * エラーによる終了状態を処理する
	 */
	void processTerminatedWithError() {
		setEnteredState(ScriptInterpreterState.TERMINATED_WITH_ERROR);
	}

	/**
	 * スクリプト実行中か否かの判定をする
	 * @return スクリプト実行中であるか否かの結果 true：実行中 false：実行していない
	 */
	public boolean isRunning() {
		// Also true when no state has been entered yet and currentState is still null.
		return (getScriptState() != ScriptInterpreterState.TERMINATED && getScriptState() != ScriptInterpreterState.TERMINATED_WITH_ERROR);
	}

	/**
	 * スクリプト(Thread)を終了させる。
	 */
	public void shutdown() {
		// Only enqueues the request; processRunning sees it before the next line, so the current
		// line still finishes.
		setState(ScriptInterpreterState.TERMINATED);
	}

	/**
	 * インタプリタの状態を設定する
	 * @param state - 実行状態
	 */
	public void setState(final ScriptInterpreterState state) {
		try {
			// add on a full queue, which holds 16 entries, throws IllegalStateException; that is
			// logged and the request is dropped.
			getRequestQueue().add(state);
		} catch (final Exception e) {
			logError(LogMessages.PARSING_ERROR, e);
		}
	}

	/**
	 * インタプリタの実行状態を設定する
	 * @param state - 実行状態
	 */
	private void setEnteredState(final ScriptInterpreterState state) {
		setScriptState(state);
	}

	/**
	 * スクリプトのサブルーチン部分の情報保持しておく。
	 * @throws FailedToParseScriptException スクリプトの実行情報のパースに失敗した場合
	 */
	@SuppressExceptionLogging
	public void preparseScript() throws FailedToParseScriptException {

		final InvoqScript targetScript = getInterpreterContext().getInvoqScript();

		final ScriptLinesForBlock scriptLinesForBlock = targetScript
				.getScriptLinesForBlock();
		final ScriptLinesForJump scriptLinesForJump = targetScript
				.getScriptLinesForJump();

		// The handlers receive the line tables only if this check returns without throwing.
		scriptLinesForBlock.checkFlowControl();

		getScriptIfHandler().setScriptLines(scriptLinesForBlock);
		getScriptWhileHandler().setScriptLines(scriptLinesForBlock);
		getScriptSubHandler().setScriptLines(scriptLinesForJump);

		// Inside a jump call, the Sub handler takes its handled exceptions and gosub lines from
		// the top frame of the jump call stack.
		if (!getInterpreterContext().getJumpCallStack().isEmpty()) {
			getScriptSubHandler().setExceptionHandled(
			getInterpreterContext().peekJumpCallStack().getExceptions());
			getScriptSubHandler().setScriptGoSubLines(
			getInterpreterContext().peekJumpCallStack().getLines());
		}
	}

	/**
	 * 現在行をforループの終了行の次の行へ移動する
	 */
	public void moveToEndForLoop() {
		final int nextLine = getScriptWhileHandler().getNextForEndLine(getInterpreterContext().getCurrentLine());
		getInterpreterContext().setCurrentLine(nextLine + 1);
	}

	/**
	 * スクリプトの一行を取り出して実行させる
	 * @return スクリプトを実行したか否か</br> true：実行した false：実行できなかった
	 */
	@SuppressExceptionLogging
	private boolean executeOneScriptLine() throws Exception {

		// Initialized up front so that the error log in the catch has values even if the failure
		// happens before they are assigned.
		int lineNumber = 0;
		String ovalue = "";

		try {
			lineNumber = findCurrentLine();
			// A negative line means findCurrentLine has already enqueued TERMINATED.
			if (lineNumber < 0) {
				return false;
			}

			// Script lines are numbered from 1, while the list is indexed from 0.
			ovalue = getExecutionScript().get(lineNumber - 1).toString();
			// A blank line is skipped but still counts as executed, so processRunning keeps going.
			if (StringUtility.isEmptyString(ovalue)) {
				getInterpreterContext().setCurrentLine(
						getInterpreterContext().getCurrentLine() + 1);
				return true;
			}

			parseOneLine(ovalue, lineNumber);

			return true;
		} catch (final Exception e) {
			logError(LogMessages.INTER_EXECUTE_ERROR, lineNumber, ovalue.trim(), e.toString());
			// Rethrown so that processRunning enqueues TERMINATED_WITH_ERROR.
			throw e;
		}
	}

	/**
	 * 実行する行を確認する
	 * @return 実行する行（スクリプト終了の場合は-1）
	 */
	private int findCurrentLine() {
		int forwardLine = getInterpreterContext().getCurrentLine();

		// Past the last line, either the script ends or execution continues at the line the Sub
		// handler gives for returning from a gosub.
		if (forwardLine > getExecutionScript().size()) {
			// 終了モードの確認
			if (getScriptSubHandler().isEndScript()) {
				setState(ScriptInterpreterState.TERMINATED);
				return -1;
			}
			// Gosubリストの最後のコマンドを取り出してそれが指している行に設定する
			forwardLine = getScriptSubHandler().getReturnNextLine();
			getInterpreterContext().setCurrentLine(forwardLine);
		}
		return forwardLine;
	}

	/**
	 * 一行を引数にとってパースするメソッド
	 * @param line_buffer 一行
	 * @param lineNumber 行数
	 * @throws FailedToParseScriptException パースに失敗した場合
	 */
	@SuppressExceptionLogging
	private void parseOneLine(final String line_buffer, final int lineNumber)
			throws FailedToParseScriptException {

		try {

			logDebug(LogMessages.INTER_RUN_LINE, line_buffer);
			// スクリプトを実行する
			getScriptParser().parseLine(line_buffer);
			final AbstractStatementProcessor processor = getScriptParser()
					.getProcessor();
			// No processor means the parser recognized no statement in the line.
			if (processor == null) {
				throw new FailedToParseScriptException(logString(
						LogMessages.INTER_UNKNOWN_STATEMENT_ERROR, line_buffer));
			}
			// 解析中のステートメントの種類を特定し、処理ルーチンを呼び出し、その実行結果を取得する
			processor.process(this);

		} catch (final Exception e) {

			final int nextLine = getScriptSubHandler().getExceptionNextLine(e);

			if (nextLine >= 0) {
				logDebug(LogMessages.INTER_EXECUTE_EXPECTED_ERROR, lineNumber,
						line_buffer.trim(), e.toString());
				getInterpreterContext().setCurrentLine(nextLine + 1);
				final ScriptObjectImpl errorObj = new ScriptObjectImpl(TEXTS[0],
						getScriptSubHandler().getMatchedException());
				getInterpreterContext().addObjectVariable(errorObj);
				return;
			}

			if (nextLine == -1) {
				logInfo(LogMessages.INTER_EXECUTE_EXPECTED_ERROR, lineNumber,
						line_buffer.trim(), e.toString());
				setState(ScriptInterpreterState.TERMINATED);
				return;
			}
			throw new FailedToParseScriptException(e);
		}

	}

	/**
	 * 引数の名前リストを元に、待っているBlockedスクリプトをWakeupさせる
	 * @param sCriptNames スクリプトの名前セット
	 */
	public void wakeupInterpreters(Set<String> sCriptNames) {
		getInterpreterContext().wakeupInterpreters(sCriptNames);
	}

	/**
	 * 実行時のスクリプト文字列リストを取得する
	 * @return スクリプトのリスト
	 */
	private List<String> getExecutionScript() {
		return getInterpreterContext().getExecutionScript();
	}

	/**
	 * スクリプトインタプリターの状態を取得する
	 */
	protected ScriptInterpreterState getInterpreterState() {
		return getScriptState();
	}

	/**
	 * 要求キューを取得する
	 * @see requestQueue
	 * @return 要求キュー
	 */
	private BlockingQueue<ScriptInterpreterState> getRequestQueue() {
		return requestQueue;
	}

	/**
	 * スクリプト解析クラスを取得する
	 * @return  スクリプト解析クラス
	 */
	private ScriptParser getScriptParser() {
		return scriptParser;
	}

	/**
	 * 現在の状態を取得する
	 * @see ScriptInterpreterState
	 * @return 現在の状態
	 */
	synchronized ScriptInterpreterState getScriptState() {
		return currentState;
	}

	/**
	 * 現在の状態を設定する
	 * @param currentState 現在の状態
	 */
	private synchronized void setScriptState(
			final ScriptInterpreterState currentState) {
		this.currentState = currentState;
	}

	/**
	 * InterpreterContextを取得する
	 * @return InterpreterContext
	 */
	InterpreterContext getInterpreterContext() {
		// Created on first use and wired into the parser and the variable node in the same way as
		// setInterpreterContext, so this method never returns null.
		if (null == interpreterContext) {
			interpreterContext = new InterpreterContext();
			getScriptParser().setContextContainer(getInterpreterContext());
			getNodeVariable().setInterpreterContext(getInterpreterContext());
		}
		return interpreterContext;
	}

	/**
	 * サブルーチン処理クラスを取得する
	 * @return サブルーチン処理クラス
	 */
	public ScriptSubHandler getScriptSubHandler() {
		return scriptSubHandler;
	}

	/**
	 * If処理クラスを取得する
	 * @return If処理クラス
	 */
	public ScriptIfHandler getScriptIfHandler() {
		return scriptIfHandler;
	}

	/**
	 * While/For処理クラスを取得する
	 * @return While/For処理クラス
	 */
	public ScriptWhileHandler getScriptWhileHandler() {
		return scriptWhileHandler;
	}

	private NodeVariable getNodeVariable() {
		return nodeVariable;
	}

	public String getInterpreterId() {
		return getInterpreterContext().getInterpreterId();
	}

	/**
	 * スクリプトの永続性を取得する。
	 * @return スクリプトの永続性<br/>true：永続化　false：非永続化
	 */
	public boolean isPersistant(){
		return getInterpreterContext().isPersistent();
	}

	private boolean isTerminatedButGoOnForParentScript() {
		return terminatedButGoOnForParentScript;
	}

	private void setTerminatedButGoOnForParentScript(
			boolean terminatedButGoOnForParentScript) {
		this.terminatedButGoOnForParentScript = terminatedButGoOnForParentScript;
	}

	/**
	 * @return the timer
	 */
	static Timer getTimer() {
		// Shared by every instance, as is the InterpreterTimerTask scheduling done in continueRun.
		return timer;
	}

	/**
	 * スクリプトに紐付くオブジェクトの永久化
	 */
	public void persist(){
		// Delegates saving to the context.
		getInterpreterContext().save();
	}

	/**
	 * Timerをキャンセルする。
	 */
	public synchronized void cancelTimerTask(){
		if(timerTask != null){
			timerTask.cancel();
		}
		// Purging runs even when no task was scheduled.
		getTimer().purge();
	}

	/**
	 * スクリプトの保持する全インプリメントオブジェクトを取得する。
	 * @return オブジェクトを保持する{@code Map}
	 */
	public Map<String, ScriptObject> getAllScriptObjects(){
		return getInterpreterContext().getObjectRepository().getAllScriptObjects();
	}

	/**
	 * 難読化された文字列を復元する
	 * @param encoded 難読化された文字列
	 * @return 復元した文字列
	 */
	private static String decode(final String encoded) {
		// Each character is XORed with a key taken from a five-step cycle by its index, and a
		// one-character input gets an extra XOR first; the result is interned so that equal
		// results share one instance.
		final char[] chars = encoded.toCharArray();
		if (chars.length == 1) {
			chars[0] ^= 0x50;
		}
		for (int i = 0; i < chars.length; i++) {
			final int key;
			switch (i % 5) {
			case 0:
				key = 119;
				break;
			case 1:
				key = 102;
				break;
			case 2:
				key = 103;
				break;
			case 3:
				key = 5;
				break;
			default:
				key = 80;
				break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}
}
