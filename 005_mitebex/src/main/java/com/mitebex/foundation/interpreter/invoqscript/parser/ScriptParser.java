package com.mitebex.foundation.interpreter.invoqscript.parser;

import com.mitebex.foundation.FoundationObject;
import com.mitebex.foundation.interpreter.LogMessages;
import com.mitebex.foundation.interpreter.invoqscript.exceptions.FailedToParseScriptException;
import com.mitebex.foundation.interpreter.invoqscript.processor.InterpreterContext;
import com.mitebex.foundation.interpreter.invoqscript.processor.statementprocessor.AbstractStatementProcessor;
import com.mitebex.foundation.interpreter.sablecc.lexer.Lexer;
import com.mitebex.foundation.interpreter.sablecc.lexer.LexerException;
import com.mitebex.foundation.interpreter.sablecc.node.Start;
import com.mitebex.foundation.interpreter.sablecc.parser.Parser;
import com.mitebex.foundation.interpreter.sablecc.parser.ParserException;
import com.mitebex.foundation.log.ExceptionLogging;

import java.io.IOException;
import java.io.PushbackReader;
import java.io.StringReader;
import java.util.ArrayList;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

/**
 * Used to parse script
 *
 */
public class ScriptParser  extends FoundationObject {
    /** The contextContainer */
    private InterpreterContext contextContainer;

    /** Helper object */
    private ScriptParserHelper paserHelper;

    /** the parser evaluator */
    private ParserEvaluator parserEvaluator;

    /** AspectJ static part of the exception handler in parseLine */
    private static final JoinPoint.EnclosingStaticPart ajc$tjp_0;

    /** Decoded names used to build the join point */
    private static final String[] names;

    static {
        try {
            String[] strings = new String[2];
            strings[0] = decode(prepare(""));
            strings[1] = decode(prepare(""));
            names = strings;
            Factory factory = new Factory(names[1], Class.forName(names[0]));
            ajc$tjp_0 = factory.makeESJP(decode(prepare("")),
                    factory.makeMethodSig("", decode(prepare("")), names[0],
                            decode(prepare("")), decode(prepare("")),
                            decode(prepare("")),
                            decode(prepare(""))), 75);
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    {
        contextContainer = null;
    }

    /**
     * Basic Constructor
     */
    public ScriptParser()  {
        setParserEvaluator(new ParserEvaluator());
        setPaserHelper(new ScriptParserHelper());
    }

    /**
     * Initialize the parser by setting up the parser. This method must be called prior to calling
     * parse line.
     *
     * @throws FailedToParseScriptException if the context container is not set
     */
    public void initializeParser() throws FailedToParseScriptException {
        if (getContextContainer() != null) {
            getParserEvaluator().initialize(getContextContainer());
        } else {
            throw new FailedToParseScriptException(logString(LogMessages.CONTEXT_NOT_SET_ERROR));
        }
    }

    /**
     * Parse script line
     *
     * @param line                       single line of the script to be parsed
     * @throws ParserException
     * @throws LexerException
     * @throws IOException
     */
    public void parseLine(String line) throws ParserException, LexerException, IOException {
        Parser parser = null;

        // some preparsing
        line = getPaserHelper().preprocessLine(line);

        try {
            parser = new Parser(new Lexer(new PushbackReader(new StringReader(line + "\n"))));
        } catch (Exception e) {
            ExceptionLogging.aspectOf()
                    .ajc$before$com_mitebex_foundation_log_ExceptionLogging$1$23f96d85(e, ajc$tjp_0);
            throw new RuntimeException(e);
        }

        Start ast = parser.parse();
        ast.apply(getParserEvaluator());
    }

    /**
     * Returns script arguments array
     *
     * @return the array of eval arguments
     */
    public ArrayList<Object> getEvalArguments() {
        return getParserEvaluator().consumeEvalArguments();
    }

    /**
     * Set the context container
     *
     * @param contextContainer	- the context container
     */
    public void setContextContainer(InterpreterContext contextContainer) {
        this.contextContainer = contextContainer;
    }

    /**
     * Returns the statement processor of the parser evaluator
     *
     * @return the processor
     */
    public AbstractStatementProcessor getProcessor() {
        return getParserEvaluator().getProcessor();
    }

    /**
     * Returns the context of the script
     *
     * @return  - the context
     */
    private InterpreterContext getContextContainer() {
        return contextContainer;
    }

    /**
     * Set the parser evaluator
     *
     * @param parserEvaluator	- the parser evaluator
     */
    private void setParserEvaluator(ParserEvaluator parserEvaluator) {
        this.parserEvaluator = parserEvaluator;
        // turn off debug
        getParserEvaluator().setVerbose(false);
    }

    /**
     * Returns the parser evaluator
     *
     * @return parser evaluator
     */
    private ParserEvaluator getParserEvaluator() {
        return parserEvaluator;
    }

    /**
     * Returns helper object
     *
     * @return helper object
     */
    private ScriptParserHelper getPaserHelper() {
        return paserHelper;
    }

    /**
     * Sets helper object
     *
     * @param paserHelper object
     */
    private void setPaserHelper(ScriptParserHelper paserHelper) {
        this.paserHelper = paserHelper;
    }

    /**
     * First decoding step of an obfuscated string literal.
     *
     * @param s - the encoded text
     * @return the partly decoded characters
     */
    private static char[] prepare(String s) {
        char[] chars = s.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 6;
        }
        return chars;
    }

    /**
     * Second decoding step of an obfuscated string literal.
     *
     * @param chars - the partly decoded characters
     * @return the decoded text
     */
    private static String decode(char[] chars) {
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 36;
                    break;
                case 1:
                    key = 47;
                    break;
                case 2:
                    key = 1;
                    break;
                case 3:
                    key = 25;
                    break;
                default:
                    key = 6;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    /**
     * Rethrows any throwable without declaring it.
     *
     * @param thrown - the throwable to rethrow
     * @return never returns normally
     * @throws T the given throwable
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
