/*
 * Checks a script line by line without running it and reports the first line that cannot be
 * parsed. Each non-blank trimmed line goes through the shared preparser, and its resulting action
 * is recorded against its 1-based line number: label actions go to the jump table, all other
 * actions go to the block lines. Any exception from a line is rethrown as a
 * FailedToParseScriptException naming that line's number and text. Flow control is checked over
 * the whole recorded block only after every line has parsed.
 */
package com.mitebex.foundation.interpreter.invoqscript.processor;

import com.mitebex.foundation.FoundationObject;
import com.mitebex.foundation.interpreter.LogMessages;
import com.mitebex.foundation.interpreter.invoqscript.exceptions.FailedToExecuteScriptException;
import com.mitebex.foundation.interpreter.invoqscript.exceptions.FailedToParseScriptException;
import com.mitebex.foundation.interpreter.invoqscript.parser.ScriptPreparser;
import com.mitebex.foundation.interpreter.services.ScriptVerifyService;
import com.mitebex.foundation.utility.StringUtility;

import java.util.ArrayList;
import java.util.List;

public class ScriptVerifyServiceImpl extends FoundationObject implements
		ScriptVerifyService {

	// Encoded string table, decoded once when the class is loaded
	private static final String[] TEXT = { decode(""), decode(""), decode(""), decode("") };

	private final ScriptPreparser scriptPreparser = new ScriptPreparser();

	private final ScriptIfHandler scriptIfHandler = new ScriptIfHandler();

	private final ScriptSubHandler scriptSubHandler = new ScriptSubHandler();

	private final ScriptWhileHandler scriptWhileHandler = new ScriptWhileHandler();

	@Override
	public void verify(String script) throws FailedToParseScriptException {
		// An empty script is rejected before it is split into lines.
		if (StringUtility.isEmptyString(script)) {
			throw new FailedToExecuteScriptException(
					logString(LogMessages.SCRIPT_EMPTY_ERROR));
		}

		final ScriptUtility utils = new ScriptUtility();
		final List<String> lines = utils.scriptStringToArray(script);

		final ScriptLinesForBlock scriptLines = new ScriptLinesForBlock();
		final ScriptLinesForJump scriptLabels = new ScriptLinesForJump();
		// The jump table is linked to the block lines, so labels and actions are recorded against
		// the same set of lines.
		scriptLabels.setBlockLines(scriptLines);

		// The preparser is a field reused on every call, so its imported classes are reset to a
		// fresh empty list and imports from an earlier verify do not carry over.
		this.getScriptPreparser().setImportedClasses(
				new ArrayList<>());

		for (int idx = 0; idx < lines.size(); idx++) {

			final String lineString = lines.get(idx).toString().trim();

			if (!StringUtility.isEmptyString(lineString)) {
				try {
					this.getScriptPreparser().parseLine(lineString);
					final String action = this.getScriptPreparser()
							.getResultAction();

					// Add any labels along with lines that the label is
					// associated with
					if (!StringUtility.isEmptyString(action) && action.equalsIgnoreCase(TEXT[2])) {
						scriptLabels.addLabel(idx + 1, this
								.getScriptPreparser().getEvalVariable());
					} else if (!StringUtility.isEmptyString(action)) {
						// Add any other lines that have an action associated
						// with them
						scriptLines.addScriptFunction(idx + 1, this
								.getScriptPreparser().getResultAction().trim());
					}

				} catch (Exception e) {
					// If the message contains the TEXT[3] marker, only the text after it is kept
					// and the error label switches from TEXT[1] to TEXT[0]. For example, a
					// 3-character marker found at index 5 leaves the message starting at index 8.
					String message = e.getMessage(), errorString = TEXT[1];
					final int start = message
							.indexOf(TEXT[3]);
					if (start >= 0) {
						message = message.substring(start
								+ TEXT[3].length());
						errorString = TEXT[0];
					}
					throw new FailedToParseScriptException(
							logString(
									LogMessages.INTER_EXECUTE_FORMAT_ERROR,
									(idx + 1), lineString.trim(), errorString,
									message));
				}
			}
		}
		// Mismatched blocks can only be detected once all lines are recorded, so this runs after
		// the loop.
		scriptLines.checkFlowControl();
	}

	private ScriptPreparser getScriptPreparser() {
		return this.scriptPreparser;
	}

	public ScriptSubHandler getScriptSubHandler() {
		return this.scriptSubHandler;
	}

	public ScriptIfHandler getScriptIfHandler() {
		return this.scriptIfHandler;
	}

	public ScriptWhileHandler getScriptWhileHandler() {
		return this.scriptWhileHandler;
	}

	/**
	 * Each character is XORed with a five-value key that cycles by position. Input shorter than
	 * two characters first has its first character XORed with 0x2f. The result is interned.
	 */
	private static String decode(String encoded) {
		final char[] key = { 12, 51, 74, 71, 47 };
		final char[] chars = encoded.toCharArray();
		if (chars.length < 2) {
			chars[0] ^= 0x2f;
		}
		for (int i = 0; i < chars.length; i++) {
			chars[i] ^= key[i % 5];
		}
		return new String(chars).intern();
	}

}
