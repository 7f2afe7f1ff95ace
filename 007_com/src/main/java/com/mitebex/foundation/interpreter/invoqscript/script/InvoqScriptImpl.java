package com.mitebex.foundation.interpreter.invoqscript.script;

import com.mitebex.foundation.FoundationObject;
import com.mitebex.foundation.interpreter.LogMessages;
import com.mitebex.foundation.interpreter.invoqscript.exceptions.FailedToParseScriptDocumentException;
import com.mitebex.foundation.interpreter.invoqscript.exceptions.FailedToParseScriptException;
import com.mitebex.foundation.interpreter.invoqscript.exceptions.InvalidScriptDocumentException;
import com.mitebex.foundation.interpreter.invoqscript.parser.ScriptPreparser;
import com.mitebex.foundation.interpreter.invoqscript.processor.ScriptLinesForBlock;
import com.mitebex.foundation.interpreter.invoqscript.processor.ScriptLinesForJump;
import com.mitebex.foundation.log.ExceptionLogging;
import com.mitebex.foundation.utility.StringUtility;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

/**
 * Implementor for the InvoqScript object
 *
 */
public class InvoqScriptImpl extends FoundationObject implements InvoqScript {

    /*
    * Constants
    */
    private static final int DEFAULT_RUN_LEVEL = 0;

    /*
     * Variables
     */
    private String scriptId;
    private String version;
    private String category;
    private String name;
    private String description;
    private int runLevel = DEFAULT_RUN_LEVEL;
    private boolean initialized;
    private List<String> executionScript = new ArrayList<String>();
    private List<String> importedClasses = new ArrayList<String>();

    private ScriptLinesForBlock scriptLinesForBlock;

    private ScriptLinesForJump scriptLinesForJump;

    private static final JoinPoint.EnclosingStaticPart ajc$tjp_0;
    private static final JoinPoint.EnclosingStaticPart ajc$tjp_1;
    private static final JoinPoint.EnclosingStaticPart ajc$tjp_2;
    private static final JoinPoint.EnclosingStaticPart ajc$tjp_3;

    private static final String[] decodedStrings;


    public void initialize(String stringScript)
            throws FailedToParseScriptDocumentException, InvalidScriptDocumentException {

        if (isInitialized()) {
            throw new InvalidScriptDocumentException(logString(LogMessages.SCRIPT_SET_TWICE_ERROR));
        }

        ScriptDocument scriptDoc = new ScriptDocument();

        scriptDoc.setContent(stringScript);

        // assign the data from the document to the object
        extractDocData(scriptDoc);

        // preparse all lines within the script so that we can
        // quickly traverse through lines to process them
        preparse();

        setInitialized(true);

    }

    public void setScript(FileReader scriptFileReader)
            throws FailedToParseScriptDocumentException, InvalidScriptDocumentException {

        if (isInitialized()) {
            throw new InvalidScriptDocumentException(logString(LogMessages.SCRIPT_SET_TWICE_ERROR));
        }

        // read the the whole script
        StringBuffer temp = new StringBuffer();
        char cbuf[] = new char[4096];
        int n;

        try {
            while ((n = scriptFileReader.read(cbuf)) != -1)
                temp.append(cbuf, 0, n);
        } catch (IOException e) {
            ExceptionLogging.aspectOf()
                    .ajc$before$com_mitebex_foundation_log_ExceptionLogging$1$23f96d85(e, ajc$tjp_0);
            throw new FailedToParseScriptDocumentException(
                    logString(LogMessages.SCRIPT_FAIL_TO_READ_ERROR, e.toString()));
        }

        ScriptDocument scriptDoc = new ScriptDocument();

        scriptDoc.setContent(temp.toString());

        // assign the data from the document to the object
        extractDocData(scriptDoc);

        // preparse all lines within the script so that we can
        // quickly traverse through lines to process them
        preparse();

        setInitialized(true);

    }

    public void setScript(BufferedInputStream stringScript)
            throws FailedToParseScriptDocumentException, InvalidScriptDocumentException {

        if (isInitialized()) {
            throw new InvalidScriptDocumentException(logString(LogMessages.SCRIPT_SET_TWICE_ERROR));
        }

        // read the the whole script
        StringBuffer temp = new StringBuffer();

        String line = "";

        try {

            BufferedReader br = new BufferedReader(new InputStreamReader(stringScript));
            boolean eofFlag = false;

            while (!eofFlag ||line != null) {
                if ((line = br.readLine()) == null) {
                    break;
                } else {

                    temp.append(line);
                    temp.append("\n");
                }
            }

        } catch (IOException e) {
            ExceptionLogging.aspectOf()
                    .ajc$before$com_mitebex_foundation_log_ExceptionLogging$1$23f96d85(e, ajc$tjp_1);
            throw new FailedToParseScriptDocumentException(
                    logString(LogMessages.SCRIPT_FAIL_TO_READ_ERROR, e.toString()));
        }

        ScriptDocument scriptDoc = new ScriptDocument();

        scriptDoc.setContent(temp.toString());

        // assign the data from the document to the object
        extractDocData(scriptDoc);

        // preparse all lines within the script so that we can
        // quickly traverse through lines to process them
        preparse();

        setInitialized(true);

    }

    private void extractDocData(ScriptDocument doc)
            throws InvalidScriptDocumentException {
        // get the identifier information
        Hashtable identifier = doc.getIdentifier();

        // get the id of the script
        if (!identifier.containsKey(decodedStrings[4])) {
            throw new InvalidScriptDocumentException(logString(LogMessages.SCRIPT_MISSING_ID_ERROR));
        }
        this.setScriptId((String) identifier.get(decodedStrings[4]));

        // get version of the script
        if (!identifier.containsKey(decodedStrings[3])) {
            throw new InvalidScriptDocumentException(logString(LogMessages.SCRIPT_MISSING_VERSION_ERROR));
        }
        this.setVersion((String) identifier.get(decodedStrings[3]));

        // get category of the script
        if (!identifier.containsKey(decodedStrings[1])) {
            throw new InvalidScriptDocumentException(logString(LogMessages.SCRIPT_MISSING_CATEGORY_ERROR));
        }
        this.setCategory((String) identifier.get(decodedStrings[1]));

        // get the name of the script
        if (!identifier.containsKey(decodedStrings[0])) {
            throw new InvalidScriptDocumentException(logString(LogMessages.SCRIPT_MISSING_NAME_ERROR));
        }
        this.setName((String) identifier.get(decodedStrings[0]));

        // get the run level of the script
        if (identifier.containsKey(decodedStrings[2])) {
            try {
                this.setRunLevel(Integer.parseInt(
                        (String) identifier.get(decodedStrings[2])));
            } catch (Exception e) {
                ExceptionLogging.aspectOf()
                        .ajc$before$com_mitebex_foundation_log_ExceptionLogging$1$23f96d85(e, ajc$tjp_2);
                throw new InvalidScriptDocumentException(
                        logString(LogMessages.SCRIPT_INVALID_RUNLEVEL_ERROR));
            }
        }

        // get the description of the script. This is optional
        this.setDescription(doc.getDescription());

        // imported classes
        this.setImportedClasses(doc.getImportedClasses());

        // set the execution script
        this.setExecutionScript(doc.getScript());

        // if the script is empty then throw an exception
        // because we cannot process ZERO lines of code
        if (getExecutionScript().size() == 0) {
            throw new InvalidScriptDocumentException(logString(LogMessages.SCRIPT_MISSING_SCRIPT_ERROR));
        }
    }

    public void setScriptId(String scriptId) {
        this.scriptId = scriptId;
    }

    public String getScriptId() {
        return this.scriptId;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getVersion() {
        return version;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getCategory() {
        return category;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }

    public List<String> getExecutionScript() {
        return this.executionScript;
    }

    /**
     * @return The list of imported classes
     */
    public List<String> getImportedClasses() {
        return this.importedClasses;
    }

    public void addImportedClass(String className) {

        // make sure that we do not add duplicates
        if (!getImportedClasses().contains(className)) {
            getImportedClasses().add(className);
        }
    }

    private void setImportedClasses(List<String> classes) {
        this.importedClasses = classes;
    }

    public void setExecutionScript(List<String> executionScript) {
        this.executionScript = executionScript;
    }

    public int getRunLevel() {
        return runLevel;
    }

    public void setRunLevel(int runLevel) {
        this.runLevel = runLevel;
    }

    /**
     * This method will parse the lines within the script so that we
     * can quickly identify which lines are for block assignment and which
     * lines are jump labels, so that the script can be quickly processed
     * by the Processor objects.
     */
    public void preparse() {
        ScriptPreparser preparser = new ScriptPreparser();

        List<String> lines = getExecutionScript();
        ScriptLinesForBlock blockLines = new ScriptLinesForBlock();
        ScriptLinesForJump jumpLines = new ScriptLinesForJump();
        jumpLines.setBlockLines(blockLines);
        preparser.setImportedClasses(this.getImportedClasses());

        // loop through the script to get the lines for block assignment
        for (int index = 0; index < lines.size(); index++) {
            String line = lines.get(index).toString().trim();

            // skip over empty strings. do not let the script
            // fail because of a rogue line that has no code
            if (StringUtility.isEmptyString(line)) {
                continue;
            }

            try {
                // extract the line to check which line
                // it belong to in our grammar
                preparser.parseLine(line);

                // check to see whether we have a valid result
                String resultActionLabel = preparser.getResultAction();

                // set the Jump label only. This means it is a mark
                if (!StringUtility.isEmptyString(resultActionLabel)
                        && resultActionLabel.equalsIgnoreCase(
                        decodedStrings[5])) {

                    jumpLines.addLabel(index + 1, preparser.getEvalVariable());

                } else if (!StringUtility.isEmptyString(resultActionLabel)) {
                    blockLines.addScriptFunction(index + 1,
                            preparser.getResultAction().trim());
                }

            } catch (Exception e) {
                ExceptionLogging.aspectOf()
                        .ajc$before$com_mitebex_foundation_log_ExceptionLogging$1$23f96d85(e, ajc$tjp_3);
                throw new FailedToParseScriptException(
                        logString(LogMessages.INTER_EXECUTE_ERROR, index + 1,
                                line.trim(), e.getMessage()));
            }
        }

        // set the data to the script object
        this.scriptLinesForBlock = blockLines;
        this.scriptLinesForJump = jumpLines;
    }

    /**
     * Get the scripts that have been identified for block assignments.
     *
     * @return The ScriptLineForBlock object
     */
    public ScriptLinesForBlock getScriptLinesForBlock() {
        // make sure the script has been preparsed
        if (!isInitialized()) {
            preparse();
        }
        return this.scriptLinesForBlock;
    }

    /**
     * Get the scripts that have been identified for jump assignments
     *
     * @return The ScriptLinesForJump object
     */
    public ScriptLinesForJump getScriptLinesForJump() {
        // make sure the script has been preparsed
        if (!isInitialized()) {
            preparse();
        }
        return this.scriptLinesForJump;
    }

    /**
     * Determine whether this script has been processed or not
     *
     * @return True if the script has successfully been initialized, otherwise false
     */
    public boolean isInitialized() {
        return this.initialized;
    }

    /**
     * Private method to set the status of this script.
     */
    private void setInitialized(boolean flag) {
        this.initialized = flag;
    }

    static {
        decodedStrings = new String[]{decodeString(charsOf("")),
                decodeString(charsOf("")),
                decodeString(charsOf("")),
                decodeString(charsOf("")),
                decodeString(charsOf("")),
                decodeString(charsOf("")),
                decodeString(charsOf("")),
                decodeString(charsOf(""))};
        try {
            Factory tmp_factory = new Factory(decodedStrings[6], Class.forName(decodedStrings[7]));
            Factory ajc$tmp_factory = tmp_factory;

            ajc$tjp_0 = ajc$tmp_factory.makeESJP("", tmp_factory.makeMethodSig("", "", decodedStrings[7], "", "", "", ""), 0x0000006d);
            ajc$tjp_1 = ajc$tmp_factory.makeESJP("", tmp_factory.makeMethodSig("", "", decodedStrings[7], "", "", "", ""), 0x00000090);
            ajc$tjp_2 = ajc$tmp_factory.makeESJP("", tmp_factory.makeMethodSig("", "", decodedStrings[7], "", "", "", ""), 0x000000b3);
            ajc$tjp_3 = ajc$tmp_factory.makeESJP("", tmp_factory.makeMethodSig("", "", decodedStrings[7], "", "", "", ""), 0x00000167);
        } catch (ClassNotFoundException e) {
            throw new ExceptionInInitializerError(e);
        }

    }

    private static char[] charsOf(String source) {
        char[] chars = source.toCharArray();

        if (chars.length < 2 && chars.length != 0) {
            // single-character strings have their first character masked as well
            chars[0] ^= 32;
        }
        return (char[]) chars;
    }

    /**
     * Decodes the characters with a rotating five-value XOR key.
     */
    private static String decodeString(char[] chars) {
        for (int index = 0; index < chars.length; index++) {
            int key;

            switch (index % 5) {
                case 0:
                    key = 72;
                    break;
                case 1:
                    key = 97;
                    break;
                case 2:
                    key = 4;
                    break;
                case 3:
                    key = 107;
                    break;
                default:
                    key = 32;
            }

            chars[index] = (char) (chars[index] ^ key);
        }
        return new String((char[]) chars).intern();
    }


}
