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

import java.io.IOException;
import java.io.PushbackReader;
import java.io.StringReader;
import java.util.ArrayList;

/**
 * This class provides the implementation of the sablecc parser that will be used to facilitate the 
 * Interpreter/ parser of the script
 */
public class ScriptParser extends FoundationObject {
	
	private ScriptParserHelper 	paserHelper;
    private ParserEvaluator 	parserEvaluator;
    private InterpreterContext  contextContainer = null; 
    
    public ScriptParser() {
        this.setParserEvaluator(new ParserEvaluator());
        this.setPaserHelper(new ScriptParserHelper());
    }
    /**
     * This method will intialize the parser evaluator with the 
     * context container
     * @throws FailedToParseScriptException 
     */
    public void initializeParser() 
    throws FailedToParseScriptException {
        // Set the context container 
        if (this.getContextContainer() == null) {
            throw new FailedToParseScriptException(logString(LogMessages.CONTEXT_NOT_SET_ERROR));
        }
        this.getParserEvaluator().initialize(this.getContextContainer());
    }
    /**
     * This method allows the process to take a line and 
     * tokenize that line and then process the line that 
     * was passed to the parser.
     * @param line the line to parse.
     * @throws ParserException 
     * @throws LexerException 
     * @throws IOException 
     */
    public void parseLine(String line) 
    throws ParserException, LexerException, IOException {
        Parser parser = null;
        Lexer lexer = null;
        // Preprocess the line before it is tokenized
        String evaluatedString = this.getPaserHelper().preprocessLine(line);
        // Now Create the parser.

        try {
	        lexer = new Lexer(new PushbackReader( new StringReader(evaluatedString + "\n")));
	        parser = new Parser(lexer);        
        } catch (Exception e) {
        	throw new RuntimeException(e);
        }
        // Create the parse tree
        Start tree = parser.parse();        
        tree.apply(this.getParserEvaluator());        
    }
    /**
     * This method will return an arraylist that will be delivered back into 
     * the execute logic so that it can be used to do the actual evaluation 
     * of the expression that is returned from the parse tree.
     * 
     * @return an arraylist of strings or objects that will be used to apply 
     * the evaluated expression that was created during the parse process.
     */
    public ArrayList<Object> getEvalArguments() {
        return this.getParserEvaluator().consumeEvalArguments();
    }
    /**
     * Sets the context container for the Interpeter that will be used 
     * by the parser script to determine based on the methods in the 
     * parser to determine where the variable is and handle that 
     * situation 
     * 
     * @param contextContainer the InterpreterContext 
     */
    public void setContextContainer(InterpreterContext contextContainer) {        
        this.contextContainer = contextContainer;
    } 
    /**
     * Allows the user to access the processor that was used in 
     * the processing of the string
     * 
     * @return the statement processor
     */
    public AbstractStatementProcessor getProcessor() {
        return this.getParserEvaluator().getProcessor();
    }
    
    // The following methods provide the getter/setter implementation 
    //------------------------------------------------------------------------
    private InterpreterContext getContextContainer() {
        return contextContainer;
    }
    private void setParserEvaluator(ParserEvaluator parserEvaluator) {
        this.parserEvaluator = parserEvaluator;
        this.getParserEvaluator().setVerbose(false);
    }
    private ParserEvaluator getParserEvaluator() {
        return parserEvaluator;
    }
    private ScriptParserHelper getPaserHelper() {
        return paserHelper;
    }
    private void setPaserHelper(ScriptParserHelper paserHelper) {
        this.paserHelper = paserHelper;
    }
}
