/*
 * Holds one parsed script. Text from a string, a file reader or a byte stream becomes a
 * ScriptDocument. extractDocData copies its identifier entries, description, imports and lines
 * into fields, and preparse splits the lines into jump labels and block functions. Each of the
 * three loaders runs that same sequence and refuses to run once the initialized flag is set, so an
 * instance is filled only once. Callers later read the resulting ScriptLinesForBlock and
 * ScriptLinesForJump, and the jump structure holds a reference to the block structure. A static
 * string table, unmasked at class load by toChars and decode, supplies the keys and the action
 * name these steps compare against.
 */
package com.mitebex.foundation.interpreter.invoqscript.script;

import com.mitebex.foundation.FoundationObject;
import com.mitebex.foundation.interpreter.LogMessages;
import com.mitebex.foundation.interpreter.invoqscript.exceptions.FailedToParseScriptDocumentException;
import com.mitebex.foundation.interpreter.invoqscript.exceptions.FailedToParseScriptException;
import com.mitebex.foundation.interpreter.invoqscript.exceptions.InvalidScriptDocumentException;
import com.mitebex.foundation.interpreter.invoqscript.parser.ScriptPreparser;
import com.mitebex.foundation.interpreter.invoqscript.processor.ScriptLinesForBlock;
import com.mitebex.foundation.interpreter.invoqscript.processor.ScriptLinesForJump;
import com.mitebex.foundation.utility.StringUtility;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * InvoqScript interface implementation
 */
public class InvoqScriptImpl extends FoundationObject implements InvoqScript {

	/**
	 * Used when the document has no run-level entry, because extractDocData overwrites runLevel
	 * only when that entry exists.
	 */
	private static final int DEFAULT_RUN_LEVEL = 0;
	
	private String scriptId;
	private String version;
	private String category;
	private String name;
	private String description;
	private int runLevel = DEFAULT_RUN_LEVEL;
        
        /**
         * Set only after a loader finishes extraction and preparse without throwing. A failure
         * leaves it false so a later load can try again, though fields assigned before the failure
         * keep their values.
         */
        private boolean initialized;
	
	/**
	 * Replaced by the document's line list during extraction. A list index plus one is the line
	 * number used in preparse and in its error messages.
	 */
	private List<String> executionScript = new ArrayList<String>();
	private List<String> importedClasses = new ArrayList<String>();
	
	/**
	 * Built by preparse and assigned together with the jump structure only after every line has
	 * parsed, so a parse failure leaves any previous pair in place.
	 */
	private ScriptLinesForBlock scriptLinesForBlock;
	private ScriptLinesForJump scriptLinesForJump;

	/**
	 * String table, stored encoded and decoded on class load
	 */
	private static final String[] STRINGS = {
		decode(toChars("")),
		decode(toChars("")),
		decode(toChars("")),
		decode(toChars("")),
		decode(toChars("")),
		decode(toChars(""))
	};

	/**
	 * {@inheritDoc}
	 */
	public void initialize(String content) throws FailedToParseScriptDocumentException, InvalidScriptDocumentException {
            // Makes loading one-shot: a second call on the same instance fails before any field is
            // touched.
            if (isInitialized()) {
                throw new InvalidScriptDocumentException(logString(LogMessages.SCRIPT_SET_TWICE_ERROR));
            }
            ScriptDocument scriptDocument = new ScriptDocument();
            scriptDocument.setContent(content);
            extractDocData(scriptDocument);
            preparse();
            setInitialized(true);
        }
        
    /**
     * Reads the whole reader in 4096-char chunks and keeps line endings exactly as read. It then
     * runs the same extract, preparse and mark sequence as initialize.
     */
    public void setScript(FileReader fileReader) throws FailedToParseScriptDocumentException, InvalidScriptDocumentException {
        final int BUF_SIZE = 4096;
        char[] buffer = new char[BUF_SIZE];
        int count;
        StringBuffer stringBuffer = new StringBuffer();
        
        if (isInitialized()) {
            throw new InvalidScriptDocumentException(logString(LogMessages.SCRIPT_SET_TWICE_ERROR));
        }
        try {
            // read returns -1 at end of input. Only count chars are appended because a chunk may
            // be partial, e.g. a 5000-char file gives 4096 then 904.
            while ((count = fileReader.read(buffer)) != -1) {
                stringBuffer.append(buffer, 0, count);
            }
        } catch (IOException e) {
            // The IOException becomes the parse-failure type with its text in the message, so
            // callers handle one exception type for both read and parse problems.
            throw new FailedToParseScriptDocumentException(logString(LogMessages.SCRIPT_FAIL_TO_READ_ERROR, e.toString()));
        }
        ScriptDocument scriptDocument = new ScriptDocument();
        scriptDocument.setContent(stringBuffer.toString());
        extractDocData(scriptDocument);
        preparse();
        setInitialized(true);
    }
        
    /**
     * Set script
     * 
     * @param bufferedInputStream Buffered input stream
     * @throws FailedToParseScriptDocumentException If failed to parse script document
     * @throws InvalidScriptDocumentException If invalid script document
     */
    public void setScript(BufferedInputStream bufferedInputStream)
            throws FailedToParseScriptDocumentException, InvalidScriptDocumentException {
        StringBuffer stringBuffer = new StringBuffer();
        
        if (isInitialized()) {
            throw new InvalidScriptDocumentException(logString(LogMessages.SCRIPT_SET_TWICE_ERROR));
        }
        try {
            // InputStreamReader without a charset uses the platform default. readLine strips \n,
            // \r or \r\n, and a plain newline is re-added after each line, so every line read ends
            // the same way.
            BufferedReader reader = new BufferedReader(new InputStreamReader(bufferedInputStream));
            String s = null;

            while ((s = reader.readLine()) != null) {
                stringBuffer.append(s);
                stringBuffer.append("\n");
            }
        } catch (IOException e) {
            throw new FailedToParseScriptDocumentException(logString(LogMessages.SCRIPT_FAIL_TO_READ_ERROR, e.toString()));
        }
        ScriptDocument scriptDocument = new ScriptDocument();
        scriptDocument.setContent(stringBuffer.toString());
        extractDocData(scriptDocument);
        preparse();
        setInitialized(true);
    }

	/**
	 * Extract document data from the document object
	 * 
	 * @param scriptDocument Script document
	 * @throws InvalidScriptDocumentException If invalid script document
	 */
	private void extractDocData(ScriptDocument scriptDocument) throws InvalidScriptDocumentException {
		// The identifier entries are checked in a fixed order (id, version, category, name), and
		// the first missing one decides which error is raised. The keys come from the string
		// table.
		Hashtable identifier = scriptDocument.getIdentifier();
		
		if (!identifier.containsKey(STRINGS[3])) {
			throw new InvalidScriptDocumentException(logString(LogMessages.SCRIPT_MISSING_ID_ERROR));
		}
		setScriptId((String) identifier.get(STRINGS[3]));
		
		if (!identifier.containsKey(STRINGS[2])) {
			throw new InvalidScriptDocumentException(logString(LogMessages.SCRIPT_MISSING_VERSION_ERROR));
		}
		setVersion((String) identifier.get(STRINGS[2]));
		
		if (!identifier.containsKey(STRINGS[1])) {
			throw new InvalidScriptDocumentException(logString(LogMessages.SCRIPT_MISSING_CATEGORY_ERROR));
		}
		setCategory((String) identifier.get(STRINGS[1]));
		
		if (!identifier.containsKey(STRINGS[4])) {
			throw new InvalidScriptDocumentException(logString(LogMessages.SCRIPT_MISSING_NAME_ERROR));
		}
		setName((String) identifier.get(STRINGS[4]));
		
		// The run level is optional, but its value must parse as a decimal int. For example, "2"
		// sets 2, while "high" throws NumberFormatException, which is caught here and reported as
		// an invalid run level.
		if (identifier.containsKey(STRINGS[5])) {
			try {
				setRunLevel(Integer.parseInt((String) identifier.get(STRINGS[5])));
			} catch (Exception e) {
				throw new InvalidScriptDocumentException(logString(LogMessages.SCRIPT_INVALID_RUNLEVEL_ERROR));
			}
		}
		
		setDescription(scriptDocument.getDescription());
		setImportedClasses(scriptDocument.getImportedClasses());
		setExecutionScript(scriptDocument.getScript());
		
		// The check runs after assignment, so an empty script still leaves its list set on this
		// instance while the exception stops initialization.
		if (getExecutionScript().size() == 0) {
			throw new InvalidScriptDocumentException(logString(LogMessages.SCRIPT_MISSING_SCRIPT_ERROR));
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void setScriptId(String scriptId) {
		this.scriptId = scriptId;
	}

	/**
	 * {@inheritDoc}
	 */
	public String getScriptId() {
		return scriptId;
	}

	/**
	 * {@inheritDoc}
	 */
	public void setVersion(String version) {
		this.version = version;
	}

	/**
	 * {@inheritDoc}
	 */
	public String getVersion() {
		return version;
	}

	/**
	 * {@inheritDoc}
	 */
	public void setCategory(String category) {
		this.category = category;
	}

	/**
	 * {@inheritDoc}
	 */
	public String getCategory() {
		return category;
	}

	/**
	 * {@inheritDoc}
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * {@inheritDoc}
	 */
	public String getName() {
		return name;
	}

	/**
	 * {@inheritDoc}
	 */
	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * {@inheritDoc}
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * Get the lines of the execution script
	 * 
	 * @return A list of script lines
	 */
	public List<String> getExecutionScript() {
		return executionScript;
	}
	
	/**
	 * Get all imported classes to this script
	 * 
	 * @return A list of imported classes
	 */
	public List<String> getImportedClasses() {
            return importedClasses;
        }
	
	/**
	 * Add a class to the list of imported classes for this script
	 * 
	 * @param className Class name
	 */
	public void addImportedClass(String className) {
            // Duplicates are ignored through a linear contains check, so adding the same name
            // twice keeps one entry.
            if (!getImportedClasses().contains(className)) {
                getImportedClasses().add(className);
            }
        }
	
	/**
	 * Set the list of imported classes for this script
	 * 
	 * @param importedClasses List of imported classes
	 */
	private void setImportedClasses(List<String> importedClasses) {
            // Stores the given list itself, so later addImportedClass calls add to that same list
            // object.
            this.importedClasses = importedClasses;
        }

	/**
	 * {@inheritDoc}
	 */
	public void setExecutionScript(List<String> executionScript) {
		this.executionScript = executionScript;
	}
	
	/**
	 * {@inheritDoc}
	 */
	public int getRunLevel() {
		return runLevel;
	}

	/**
	 * {@inheritDoc}
	 */
	public void setRunLevel(int runLevel) {
		this.runLevel = runLevel;
	}
	
	/**
	 * Preparse the script and convert them into two blocks: one for block functions, one for jump labels
	 */
	public void preparse() {
            // The preparser is given the import list before the first parseLine call.
            ScriptPreparser scriptPreparser = new ScriptPreparser();
            List<String> listBeforeBlockParsed = getExecutionScript(); 
            
            ScriptLinesForBlock scriptLinesForBlock = new ScriptLinesForBlock();
            ScriptLinesForJump scriptLinesForJump = new ScriptLinesForJump();
            scriptLinesForJump.setBlockLines(scriptLinesForBlock);
            
            scriptPreparser.setImportedClasses(getImportedClasses());
            
            for (int i = 0; i < listBeforeBlockParsed.size(); i++) {
                String line = listBeforeBlockParsed.get(i).toString().trim();
			
                if (!StringUtility.isEmptyString(line)) {
                    try {
                        scriptPreparser.parseLine(line);
                        
                        String resultAction = scriptPreparser.getResultAction();
                        // A result action equal, ignoring case, to the first table string marks a
                        // label. The line number and the preparser's eval variable go to the jump
                        // table, and the line gets no block function.
                        if (!StringUtility.isEmptyString(resultAction) &&
                                resultAction.equalsIgnoreCase(STRINGS[0])) {
                            scriptLinesForJump.addLabel(i + 1, scriptPreparser.getEvalVariable());
                            // Label lines are not added as block functions
                            continue;
                        }
                        // Any other non-empty action is stored trimmed under its one-based line
                        // number. Lines whose action is empty are dropped.
                        if (!StringUtility.isEmptyString(resultAction)) {
                            scriptLinesForBlock.addScriptFunction(i + 1, scriptPreparser.getResultAction().trim());
                        }
                    } catch (Exception e) {
                        // Any exception from parsing a line is rethrown with the line number, the
                        // trimmed text and the cause message, so processing stops at the first bad
                        // line.
                        throw new FailedToParseScriptException(logString(LogMessages.INTER_EXECUTE_ERROR, (i + 1), line.trim(), e.getMessage()));
                    }
                }
            }
            this.scriptLinesForBlock = scriptLinesForBlock;
            this.scriptLinesForJump = scriptLinesForJump;
        }

	/**
	 * {@inheritDoc}
	 */
	public ScriptLinesForBlock getScriptLinesForBlock() {
            // Before initialization, preparse runs over whatever execution script is set at that
            // moment. That may be the initial empty list, which gives empty structures. Because
            // the flag stays false, every such call parses again.
            if (!isInitialized()) {
                preparse();
            }
            return scriptLinesForBlock;
	}
	
	/**
	 * {@inheritDoc}
	 */
	public ScriptLinesForJump getScriptLinesForJump() {
            // Same lazy preparse as the block getter, so both structures come from the same
            // rebuild when the instance is not yet initialized.
            if (!isInitialized()) {
                preparse();
            }
            return scriptLinesForJump;
	}

    /**
     * {@inheritDoc}
     */
    public boolean isInitialized() {
        return initialized;
    }

    /**
     * Set the initialized flag to indicate that the script has been properly set
     * 
     * @param initialized true = script has been set, false = script has not been set
     */
    private void setInitialized(boolean initialized) {
        this.initialized = initialized;
    }

    /**
     * First step of decoding a string table entry
     * 
     * @param s Encoded string
     * @return Characters of the string, the single character of a one-character string masked
     */
    private static char[] toChars(String s) {
        // Masks only a one-character string, with 0x2b. Longer strings pass through unchanged to
        // decode.
        char[] chars = s.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x2b;
        }
        return chars;
    }

    /**
     * Second step of decoding a string table entry: masks each character with a rotating key
     * 
     * @param chars Characters to decode
     * @return Decoded, interned string
     */
    private static String decode(char[] chars) {
        // Each char is XORed with a key chosen by its position modulo 5 from 45, 97, 31, 27 and
        // 43. For example, position 6 gives 6 % 5 = 1, so the key is 97.
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 45;
                    break;
                case 1:
                    key = 97;
                    break;
                case 2:
                    key = 31;
                    break;
                case 3:
                    key = 27;
                    break;
                default:
                    key = 43;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        // Interning makes each table entry the canonical instance of its string.
        return new String(chars).intern();
    }
}
