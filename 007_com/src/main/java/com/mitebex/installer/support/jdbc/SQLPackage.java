package com.mitebex.installer.support.jdbc;

import com.mitebex.installer.support.io.FileUtils;
import com.mitebex.installer.support.jdbc.statementconditions.ExistsCondition;
import com.mitebex.installer.support.jdbc.statementconditions.StatementCondition;
import com.mitebex.installer.support.xml.JDOMDocument;

import java.util.ArrayList;
import java.util.Iterator;

import org.jdom.Element;

/**
 * Holds the ordered statements of one file. The "sql" type (any case) is split line by line; any
 * other type is read as XML.
 */
public class SQLPackage
{
    private static final String CONDITIONS_TAG             = "conditions";
    private static final String EXISTS_TAG                 = "exists";
   private SQLStatement[] statements = null;
    
    private String          filePath = null;
    private String          fileName = null;
    private String          user = null;
    private String          type = null;
    private boolean         track = false;
    
    /**
     * Every pattern is used with matches() on an upper-cased line, so each must match the whole
     * line and matching ignores case. COMMIT lines are dropped rather than run.
     */
    private final static String REGEX_COMMIT                       = "^[\\s]*COMMIT[\\s]*;[\\s]*$";
    private final static String REGEX_COMMENT                      = "^[\\s]*--.*$";
    private final static String REGEX_BLOCK_COMMENT_START          = "^[\\s]*/[*].*$";
    private final static String REGEX_BLOCK_COMMENT_END            = "^[\\s]*[*]/.*$";
    private final static String REGEX_WHITESPACE                   = "^[\\s]*$";
    /**
     * A statement ends only at a line whose last non-blank character is ";". "A; B" on one line
     * stays a single statement.
     */
    private final static String REGEX_STATEMENT_END                = "^.*;[\\s]*$";
    /**
     * Blocks end at a line ending in "/", so an "END;" line alone does not close a trigger or
     * procedure.
     */
    private final static String REGEX_BLOCK_END                    = "^.*/[\\s]*$";
    private final static String REGEX_STATEMENT_REMOVAL            = "[\\s]";
    /**
     * Characters are replaced with a space rather than deleted, so tabs and newlines inside a line
     * become single spaces.
     */
    private final static String REGEX_BLOCK_REMOVAL                = "[\\s/]";
    private final static String REGEX_BLOCK_TRIGGER                = "^[\\s]*CREATE[\\s]+(?:OR[\\s]+REPLACE[\\s]+)?(?:TRIGGER)[\\s]+([\\w]+).*$";
    private final static String REGEX_BLOCK_PROCEDURE              = "^[\\s]*CREATE[\\s]+(?:OR[\\s]+REPLACE[\\s]+)?(?:PROCEDURE)[\\s]+([\\w]+).*$";
    private final static String REGEX_BLOCK_FUNCTION               = "^[\\s]*CREATE[\\s]+(?:OR[\\s]+REPLACE[\\s]+)?(?:FUNCTION)[\\s]+([\\w]+).*$";
    /**
     * BEGIN and DECLARE start a block only when they stand alone on their line.
     */
    private final static String REGEX_BLOCK_ANONYMOUS              = "^[\\s]*BEGIN[\\s]*$";
    private final static String REGEX_BLOCK_ANONYMOUS_DECLARE      = "^[\\s]*DECLARE[\\s]*$";
    
    private final static String STR_SINGLE_SPACE                   = " ";
    
    public final static int INT_GROUPID_1                            = 1;
    
    public SQLPackage( String filePath, String fileName, String user, String type, boolean track, SQLToken[] tokens ) throws Exception
    {
        // Save the parameters
        this.filePath = filePath;
        this.fileName = fileName;
        this.user = user;
        this.type = type;
        this.track = track;
        
        // Any type other than "sql" (ignoring case) is parsed as XML.
        if( this.type.compareToIgnoreCase( SQLItem.TYPE_SQL ) == 0 )
        {
	        // Load and separate all the SQL statements in the SQL file.
	        this.statements = this.separateQueries(
	                                    FileUtils.stringArrayFromFile( 
	                                                filePath, 
	                                                fileName, 
	                                                "UTF-8" ),
	                                    tokens );
	    }
	    else
	    {
	        // Load and separate all the SQL statements in the XML file.
	        this.statements = this.separateXMLQueries( tokens );
	    }
    }
    
    public SQLPackage( String filePath, String fileName, String user, String type, boolean track ) throws Exception
    { this( filePath, fileName, user, type, track, null ); }
    
    public SQLPackage( String filePath, String fileName, String user, boolean track ) throws Exception
    { this( filePath, fileName, user, SQLItem.TYPE_SQL, track, null ); }
    
    public int getStatementCount()
    { return this.statements.length; }
    
    public SQLStatement getStatement( int index ) throws Exception
    {
        // Validate the index.
        if( index >= this.statements.length )
        {
            throw new Exception( "Invalid statement index." );
        }
        
        // Return the statement.
        return this.statements[index];
    }    
    
    /**
     * Lines are matched in upper case, but the appended text keeps the original case. rawSQL is
     * rewritten in place. Lines opening or closing a block comment are dropped whole, along with
     * everything between them. Example: "CREATE TABLE T (" then "  ID INT);" becomes "CREATE TABLE
     * T ( ID INT) ", because the trimmed semicolon line loses its leading spaces. Text left
     * without a terminator at the end of the file still becomes a final statement.
     */
    protected SQLStatement[] separateQueries( String[] rawSQL, SQLToken[] tokens )
    {
        // Create an ArrayList to hold the SQL statements found in the SQL file and an instance of the StringBuffer class for building our queries.
        ArrayList<SQLStatement> statementList = new ArrayList<SQLStatement>();
        StringBuffer statement = new StringBuffer();

        // Holds whether or not we are dealing with a full block statement depending on the syntax used.
        boolean isBlock = false;

        // Holds whether or not we are dealing with a block of comments.
        boolean inBlockComment = false;
        
        // Iterate through the string array and reduce it to a list of SQL statements.
        for( int i = 0; i < rawSQL.length; i++ )
        {
            // Convert the line to upper case for case insensitive comparisons.
            String sql = rawSQL[i].toUpperCase();
            
            // Ensure we are not dealing with a block comment or a standard commit statement.
            if( sql.matches( REGEX_BLOCK_COMMENT_START ) )
            {
                // Mark that we have entered a block comment, unless it also closes on this line.
                inBlockComment = !sql.matches( "^[\\s]*/[*].*[*]/.*$" );
            }
            else if( sql.matches( REGEX_BLOCK_COMMENT_END ) || ( inBlockComment && sql.contains( "*/" ) ) )
            {
                // Mark that we have exited a block comment.
                inBlockComment = false;
            }
            else if( sql.matches( REGEX_COMMIT )
                    || sql.matches( REGEX_COMMENT )
                    || sql.matches( REGEX_WHITESPACE )
                    || inBlockComment )
            {
                // Skip this passed this line, for irrelevant and comment content.
                continue;
            }
            else
            {
                // Check to see if this line is the start of a non free standing statement.
                if( ! isBlock && (
                            sql.matches( REGEX_BLOCK_TRIGGER )
                         || sql.matches( REGEX_BLOCK_PROCEDURE )
                         || sql.matches( REGEX_BLOCK_FUNCTION )
                         || sql.matches( REGEX_BLOCK_ANONYMOUS)
                         || sql.matches( REGEX_BLOCK_ANONYMOUS_DECLARE)))
                {
                    // This is a part of block statement, i.e. a trigger or function definition.
                    isBlock = true;
                }
                
                // Check to see if this is a block statement.
                if( isBlock )
                {
                    // Replace whitespace and slashes in the line with single spaces.
                    rawSQL[i] = rawSQL[i].replaceAll( REGEX_BLOCK_REMOVAL, STR_SINGLE_SPACE );
                }
                else
                {
                    // Clean all whitespace from this line of the SQL statement to be executed.
                    rawSQL[i] = rawSQL[i].replaceAll( REGEX_STATEMENT_REMOVAL, STR_SINGLE_SPACE );
                    
                    // If the statement ends in a semi-colon remove it.
                    if( rawSQL[i].trim().endsWith( ";" ) )
                    {
                        // Remove the last semi-colon.
                        rawSQL[i] = rawSQL[i].trim().substring( 0, rawSQL[i].trim().length() - 1 );
                    }
                }
                
                // Tack this line to the end of the current statement.
                statement.append( rawSQL[i] + STR_SINGLE_SPACE );
                
                // See if this line indicates the end of the current statement.
                if( (isBlock && sql.matches(REGEX_BLOCK_END))
                            || (!isBlock && sql.matches(REGEX_STATEMENT_END)) )
                {
                    // This is the end of the statement.
                    statementList.add( new SQLStatement( 
                                statement.toString(), 
                                tokens, 
                                null,
                                this.isTracking() ) );
                    
                    // Clear out the statement now that we are done with it.
                    statement.delete( 0, statement.length() );
                    
                    // Set to false here no matter what just in case this was a one line block, i.e. DECLARE \n foo := 42 /
                    isBlock = false;
                }
            }
        }

        // Check to make sure we got everything.
        if( statement.length() > 0 )
        {
            // Append any lingering SQL statement data to the list.
            statementList.add( new SQLStatement(
                        statement.toString(),
                        tokens, 
                        null,
                        this.isTracking() ) );
        }

        // Return the List of statements.
        return statementList.toArray( new SQLStatement[0] );        
    }
    
    /**
     * Each sql-execute element becomes exactly one statement, with its text taken unsplit. Only
     * the first conditions element is read, and only its exists children; other condition tags are
     * ignored.
     */
    protected SQLStatement[] separateXMLQueries( SQLToken[] tokens ) throws Exception
    {
        // Create an ArrayList to hold the SQL statements found in the XML file.
        ArrayList<SQLStatement> statementList = new ArrayList<SQLStatement>();

        // Open the XML document.
        JDOMDocument document = new JDOMDocument( FileUtils.normalizePath( this.filePath ) + fileName );
        
        Element root, execute;
        
        // Retrieve the sql-execute elements in the file.
        root = document.getRootElement();
        Iterator executes = root.getChildren( "sql-execute" ).iterator();
        while( executes.hasNext() )
        {
            String statement;
            ArrayList<StatementCondition> statementConditions = new ArrayList<StatementCondition>();
            ArrayList<SQLParameter> parameterList = new ArrayList<SQLParameter>();
            
        	execute = (Element) executes.next();
        	statement = execute.getText();
        	
        	// Retrieve all parameters for this statement.
        	Iterator parameters = execute.getChildren( "sql-param" ).iterator();
        	while( parameters.hasNext() )
        	{
        	    Element parameter = (Element)parameters.next();
        	    
        	    // A parameter of any type other than clob throws here, which aborts loading the
        	    // whole package.
        	    parameterList.add( createParameter( parameter.getText(), parameter.getAttributeValue( "type" ) ) );
        	}
        	
        	// Retrieve any conditional statements for this statement.
            Iterator conditionsIter = execute.getChildren( CONDITIONS_TAG ).iterator();
            if(conditionsIter.hasNext()){
                Element conditions = (Element)conditionsIter.next();
                Element conditionElm;
                for ( Object o : conditions.getChildren() ) {
                    conditionElm = (Element)o;
                    if ( conditionElm.getName().equals( EXISTS_TAG) ) {
                        StatementCondition sc = ExistsCondition.buildCondition( conditionElm );
                        if ( sc != null ) {
                            statementConditions.add( sc );
                        }
                    }
                }
            }
            
            // Get the parameter array for this statement. Null means there are no parameters in this statement.
            SQLParameter[] params = parameterList.size() == 0 ? null : parameterList.toArray( new SQLParameter[0] ); 
            SQLStatement stmt;
            
            // Conditional statements are built without the tokens, unlike plain ones.
            if ( statementConditions.size() > 0 ) {
                stmt = new ConditionalSQLStatement(
                        statement,
                        params,
                        statementConditions,
                        this.isTracking() ); 
            } else {
                stmt = new SQLStatement( 
                        statement, 
                        tokens,
                        params,
                        this.isTracking() );
            }
            
            // Add this statement to our ArrayList of statements.
            statementList.add( stmt );
        }
        
        // Return the List of statements.
        return statementList.toArray( new SQLStatement[0] );
    }
    
    protected SQLParameter createParameter( String value, String type ) throws Exception
    {
        // Determine which type of SQLParameter to create.
        if( type.compareToIgnoreCase("clob") == 0 )
        {
            return new ClobParameter( value );
        }
        
        // Throw an exception if we have an unknown parameter type.
        throw new Exception( "Unrecognized sql-param item." );
    }
    
    public String getFilePath()
    { return this.filePath; }
    
    public String getFileName()
    { return this.fileName; }
    
    /**
     * Lower-cased so it matches SQLItem.USER_DBA or USER_LOGIN whatever case was given.
     */
    public String getUser()
    { return this.user.toLowerCase(); }
    
    public boolean isTracking()
    { return this.track; }
}
