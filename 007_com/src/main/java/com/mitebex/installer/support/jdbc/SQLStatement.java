/*
 * Turns one SQL script statement into an object that carries the text after token substitution,
 * optional bind parameters and a readable progress message. The constructor stores the text and
 * applies each SQLToken in turn. It then tests the result against an ordered chain of anchored
 * regular expressions, and the first full match builds the message from the captured names.
 * setParameters later copies the stored parameters into a JDBC PreparedStatement. isTrackable
 * looks for certain prefixes in the message, and isTracking reports the flag given at
 * construction.
 */
package com.mitebex.installer.support.jdbc;

import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Instances are not changed after construction except through subclasses, which can reach the
 * protected parameters field and override the protected hooks.
 */
public class SQLStatement {

    /**
     * Set exactly once by resolveAction at the end of construction, so it is never null for a
     * fully built instance; it holds either a matched message or ACTION_UNRESOLVED.
     */
    private String action = null;
    /**
     * Holds the text after token replacement, keeping its original case; only the copy used for
     * matching is uppercased.
     */
    private String statement = null;
    /**
     * May be null when a constructor without parameters was used; setParameters then refuses to
     * run.
     */
    protected SQLParameter[] parameters = null;
    /**
     * Only stored and reported by isTracking; nothing in this class changes behaviour based on it.
     */
    private boolean track = false;



    /**
     * Every pattern is matched against the trimmed, uppercased statement, so keywords are written
     * in upper case here and captured names come out upper case. Group 1 takes only word
     * characters, so for UPDATE S.T SET X=1 it captures S, not S.T.
     */
    private static final String REGEX_UPDATE ="^[\\s]*UPDATE[\\s]+([\\w]+).*$";
    private static final String REGEX_INSERT_INTO ="^[\\s]*INSERT[\\s]+INTO[\\s]+([\\w]+).*$";
    private static final String REGEX_SET_IDENTITY_INSERT ="^[\\s]*SET[\\s]+IDENTITY_INSERT[\\s]+([\\w]+).*$";
    private static final String REGEX_USE_DATABASE ="^[\\s]*USE[\\s]+([\\w]+).*$";
    private static final String REGEX_DROP_DATABASE ="^[\\s]*DROP[\\s]+DATABASE[\\s]+([\\w]+).*$";
    private static final String REGEX_CREATE_SEQUENCE = "^[\\s]*CREATE[\\s]+SEQUENCE[\\s]+([\\w]+).*$";
    private static final String REGEX_CREATE_VIEW ="^[\\s]*CREATE[\\s]+VIEW[\\s]+([\\w]+).*$";
    private static final String REGEX_CREATE_DATABASE ="^[\\s]*CREATE[\\s]+DATABASE[\\s]+([\\w]+).*$";
    private static final String REGEX_CREATE_TABLE ="^[\\s]*CREATE[\\s]+TABLE[\\s]+([\\w]+).*$";
    /**
     * The login and role procedures require the name to be enclosed in single quotes directly
     * after the procedure name; an unquoted name falls through to later patterns.
     */
    private static final String REGEX_DROP_LOGIN ="^[\\s]*EXEC[\\s]+SP_DROPLOGIN[\\s]+'([\\w]+)'.*$";
    private static final String REGEX_ADD_LOGIN ="^[\\s]*EXEC[\\s]+SP_ADDLOGIN[\\s]+'([\\w]+)'.*$";
    private static final String REGEX_GRANT_DBACCESS ="^[\\s]*EXEC[\\s]+SP_GRANTDBACCESS[\\s]+'([\\w]+)'.*$";
    private static final String REGEX_ADD_ROLEMEMBER ="^[\\s]*EXEC[\\s]+SP_ADDROLEMEMBER[\\s]+'([\\w]+)'.*$";
    private static final String REGEX_DROP_TABLESPACE ="^[\\s]*DROP[\\s]+TABLESPACE[\\s]+([\\w]+).*$";
    private static final String REGEX_CREATE_TABLESPACE ="^[\\s]*CREATE[\\s]+TABLESPACE[\\s]+([\\w]+).*$";
    /**
     * The Oracle user patterns need the user name in double quotes: for DROP USER "APP" CASCADE,
     * group 1 is APP.
     */
    private static final String REGEX_DROP_USER ="^[\\s]*DROP[\\s]+USER[\\s]+\"([\\w]+)\".*$";
    private static final String REGEX_CREATE_USER_SQLSERVER ="^[\\s]*EXEC[\\s]+sp_addlogin[\\s]+'([\\w]+)'.*$";
    private static final String REGEX_CREATE_USER_ORACLE ="^[\\s]*CREATE[\\s]+USER[\\s]+\"([\\w]+)\".*$";
    private static final String REGEX_ALTER_TABLE ="^[\\s]*ALTER[\\s]+TABLE[\\s]+([\\w]+).*$";
    private static final String REGEX_TRUNCATE_TABLE ="^[\\s]*TRUNCATE[\\s]+TABLE[\\s]+([\\w]+).*$";
    private static final String REGEX_CREATE_UNIQUE_INDEX ="^[\\s]*CREATE[\\s]+UNIQUE[\\s]+INDEX[\\s]+([\\w]+).*$";
    private static final String REGEX_CREATE_INDEX ="^[\\s]*CREATE[\\s]+INDEX[\\s]+([\\w]+).*$";
    private static final String REGEX_ALTER_INDEX ="^[\\s]*ALTER[\\s]+INDEX[\\s]+([\\w]+).*$";
    private static final String REGEX_TRIGGER_ORACLE = "^[\\s]*CREATE[\\s]+OR[\\s]+REPLACE[\\s]+TRIGGER[\\s]+([\\w]+).*$";
    private static final String REGEX_TRIGGER_SQLSERVER = "^[\\s]*CREATE[\\s]+TRIGGER[\\s]+([\\w]+).*$";
    /**
     * The greedy .* places the capture on the last double-quoted name, which must close the
     * statement: for GRANT SELECT ON T TO "APP", group 1 is APP.
     */
    private static final String REGEX_GRANT = "^[\\s]*GRANT[\\s]+.*\"([\\w]+)\"[\\s]*$";
    /**
     * Group 1 is the table and group 2 is the comment text. The greedy (.+) runs to the last
     * quote, so for COMMENT ON TABLE T IS 'Orders' the message becomes Adding comment 'ORDERS' to
     * table T.
     */
    private static final String REGEX_COMMENT_TABLE ="^[\\s]*COMMENT[\\s]+ON[\\s]+TABLE[\\s]+([\\w]+)[\\s]+IS[\\s]+'(.+)'.*$";
    private static final String REGEX_COMMENT_COLUMN ="^[\\s]*COMMENT[\\s]+ON[\\s]+COLUMN[\\s]+([\\w]+).([\\w]+)[\\s]+IS[\\s]+'(.+)'.*$";
    private static final String REGEX_DROP_TRIGGER ="^[\\s]*DROP[\\s]+TRIGGER[\\s]+([\\w]+).*$";
    private static final String REGEX_DROP_VIEW ="^[\\s]*DROP[\\s]+VIEW[\\s]+([\\w]+).*$";
    private static final String REGEX_DROP_TABLE ="^[\\s]*DROP[\\s]+TABLE[\\s]+([\\w]+).*$";
    private static final String REGEX_DROP_INDEX ="^[\\s]*DROP[\\s]+INDEX[\\s]+([\\w]+).*$";
    private static final String REGEX_CREATE_PROCEDURE ="^[\\s]*CREATE[\\s]+PROCEDURE[\\s]+([\\w]+).*$";
    private static final String REGEX_CREATE_PROCEDURE_ORACLE ="^[\\s]*CREATE[\\s]+OR[\\s]+REPLACE[\\s]+PROCEDURE[\\s]+([\\w]+).*$";
    /**
     * CALL and EXECUTE forms share one message; resolveAction tries them together in a single
     * branch.
     */
    private static final String REGEX_EXECUTE_PROCEDURE_1 ="^[\\s]*CALL[\\s]+([\\w]+).*$";
    private static final String REGEX_EXECUTE_PROCEDURE_2 ="^[\\s]*EXECUTE[\\s]+([\\w]+).*$";
    private static final String REGEX_DROP_PROCEDURE ="^[\\s]*DROP[\\s]+PROCEDURE[\\s]+([\\w]+).*$";
    /**
     * Matches a bare SP_RENAME with no leading EXEC; group 1 is the old name and group 2 the new
     * one.
     */
    private static final String REGEX_RENAME_OBJECT ="^[\\s]*SP_RENAME[\\s]+([\\w]+)[\\s]*,[\\s]*([\\w]+).*$";
    /**
     * Requires WHERE directly after the table name, so DELETE FROM T WHERE ... does not match,
     * because T follows FROM instead of WHERE.
     */
    private static final String REGEX_DELETE_ROW ="^[\\s]*DELETE[\\s]+([\\w]+)[\\s]+WHERE.*$";
    /**
     * For SELECT COUNT(*) FROM ORDERS WHERE X=1, group 1 is ORDERS; the name after the last FROM
     * that is followed by whitespace wins because the earlier .* is greedy.
     */
    private static final String REGEX_SELECT_COUNT ="^[\\s]*SELECT[\\s]+COUNT[\\s]*\\(\\*\\).*[\\s]+FROM[\\s]+([\\w]+).*$";
    /**
     * Matches a block that starts with BEGIN and ends with END, with or without a final semicolon;
     * there is no capture group, so the message carries no name.
     */
    private static final String REGEX_ANONYMOUS_BLOCK1 ="^[\\s]*BEGIN[\\s].*[\\s]END;??[\\s]*$";
    private static final String REGEX_ANONYMOUS_BLOCK2 ="^[\\s]*DECLARE[\\s].*[\\s]END;??[\\s]*$";

    /**
     * Message prefixes; resolveAction appends the captured name and then ACTION_TRAILING_PERIOD.
     */
    private static final String ACTION_UPDATE = "Updating table ";
    private static final String ACTION_INSERT_INTO = "Inserting record into table ";
    private static final String ACTION_SET_IDENTITY_INSERT = "Setting identity insert ";
    private static final String ACTION_USE_DATABASE = "Using database ";
    private static final String ACTION_DROP_DATABASE = "Dropping database ";
    private static final String ACTION_CREATE_SEQUENCE = "Creating sequence ";
    private static final String ACTION_CREATE_VIEW = "Creating view ";
    private static final String ACTION_CREATE_DATABASE = "Creating database ";
    private static final String ACTION_CREATE_TABLE = "Creating table ";
    private static final String ACTION_DROP_LOGIN = "Dropping login ";
    private static final String ACTION_ADD_LOGIN = "Adding login ";
    private static final String ACTION_GRANT_DBACCESS = "Granting DB Access to ";
    private static final String ACTION_ADD_ROLEMEMBER = "Adding role member ";
    private static final String ACTION_DROP_TABLESPACE = "Dropping tablespace ";
    private static final String ACTION_CREATE_TABLESPACE = "Creating tablespace ";
    private static final String ACTION_DROP_USER = "Dropping user ";
    private static final String ACTION_CREATE_USER = "Creating user ";
    private static final String ACTION_ALTER_TABLE = "Altering table ";
    private static final String ACTION_TRUNCATE_TABLE = "Truncating table ";
    private static final String ACTION_CREATE_UNIQUE_INDEX = "Creating unique index ";
    private static final String ACTION_CREATE_INDEX = "Creating index ";
    private static final String ACTION_ALTER_INDEX = "Altering index ";
    private static final String ACTION_TRIGGER = "Creating or updating trigger ";
    private static final String ACTION_GRANT = "Assigning security priviledges to ";
    private static final String ACTION_COMMENT_TABLE1 = "Adding comment '";
    private static final String ACTION_COMMENT_TABLE2 = "' to table ";
    private static final String ACTION_COMMENT_COLUMN1 = "Adding comment '";
    private static final String ACTION_COMMENT_COLUMN2 = "' to column ";
    private static final String ACTION_COMMENT_COLUMN3 = " of table ";
    private static final String ACTION_DROP_TRIGGER = "Dropping trigger ";
    private static final String ACTION_DROP_VIEW = "Dropping view ";
    private static final String ACTION_DROP_TABLE = "Dropping table ";
    private static final String ACTION_DROP_INDEX = "Dropping index ";
    private static final String ACTION_CREATE_PROCEDURE = "Creating procedure ";
    private static final String ACTION_EXECUTE_PROCEDURE = "Executing procedure ";
    private static final String ACTION_DROP_PROCEDURE = "Dropping procedure ";
    private static final String ACTION_DELETE_ROW_1 = "Deleting row(s) from table ";
    private static final String ACTION_RENAME_OBJECT_1 = "Renaming object ";
    private static final String ACTION_RENAME_OBJECT_2 = " to ";
    private static final String ACTION_SELECT_COUNT = "Counting records in: ";
    private static final String ACTION_ANONYMOUS_BLOCK = "Executing anonymous SQL block";
    /**
     * Already ends with a period, so resolveAction uses it as it is, without adding
     * ACTION_TRAILING_PERIOD.
     */
    private static final String ACTION_UNRESOLVED = "Executing SQL Statement.";
    private static final String ACTION_TRAILING_PERIOD = ".";


    /**
     * SQLStatement
     * @param statement
     */
    public SQLStatement( String statement, boolean track ) {
        // Passes null tokens, so no substitution happens, and null parameters.
        this( statement, null, null, track);
    }


    /**
     * SQLStatement
     * @param statement
     * @param tokens
     */
    public SQLStatement( String statement, SQLToken[] tokens, boolean track ) {
        // Applies the tokens but keeps parameters null.
        this( statement, tokens, null, track );
    }


    /**
     * SQLStatement
     * @param statement
     * @param parameters
     */
    public SQLStatement( String statement, SQLParameter[] parameters, boolean track ) {
        // Leaves the text as given, with no tokens, and keeps the parameters.
        this( statement, null, parameters, track );
    }


    /**
     *
     * @param statement
     * @param tokens
     * @param parameters
     */
    public SQLStatement( String statement, SQLToken[] tokens, SQLParameter[] parameters, boolean track ) {
        // The statement must be stored before tokenReplacement, which rewrites this field, and
        // replacement must come before resolveAction so the patterns see the final text. Both
        // hooks are overridable and run during construction, before any subclass field
        // initializers.
        this.statement = statement;
        this.parameters = parameters;
        this.track = track;

        // Perform any token replacements if any
        tokenReplacement( tokens );

        // Resolve
        resolveAction();
    }


    /**
     * findMatch
     * @param regex
     * @return
     */
    protected String[] findMatch( String regex ) {
        // Returns null when the whole statement does not match. On a match it returns group 0, the
        // full uppercased trimmed text, at index 0, so captured names start at index 1. The
        // statement must not be null.
        ArrayList<String> groups = new ArrayList<String>();

        // Patterns are compiled on every call without DOTALL, so '.' does not cross line breaks; a
        // line break inside a part matched by .* makes the pattern fail, although [\s] parts do
        // accept line breaks.
        Pattern pattern = Pattern.compile( regex );
        // Example: update orders set x=1 becomes UPDATE ORDERS SET X=1, which REGEX_UPDATE matches
        // with group 1 ORDERS, giving Updating table ORDERS.
        Matcher matcher = pattern.matcher( statement.toUpperCase().trim() );
        boolean found = matcher.matches();

        if( found == false ) return null;

        // Uses <= because groupCount excludes group 0; for REGEX_RENAME_OBJECT that returns three
        // entries.
        for( int i=0; i<=matcher.groupCount(); i++ ) {
            groups.add( matcher.group( i ) );
        }

        return groups.toArray( new String[0] );
    }


    /**
     * isShouldExecute
     * @param sqlConnection
     * @return
     */
    public boolean isShouldExecute( SQLConnection sqlConnection ) throws Exception {
        // Ignores the connection and always answers true here.
        return true;
    }


    /**
     * resolveAction
     */
    protected void resolveAction() {
        // Each test reassigns groups, so inside a branch it holds the captures of the pattern that
        // matched; the first matching pattern in this chain decides the message.
        String[] groups = (String[])null;
        if( (groups = findMatch( REGEX_UPDATE ) ) != null ) {
            action = ACTION_UPDATE + groups[1] + ACTION_TRAILING_PERIOD;
        }
        else if( (groups = findMatch( REGEX_INSERT_INTO ) ) != null ) {
            action = ACTION_INSERT_INTO + groups[1] + ACTION_TRAILING_PERIOD;
        }
        else if( (groups = findMatch( REGEX_SET_IDENTITY_INSERT ) ) != null ) {
            action = ACTION_SET_IDENTITY_INSERT +groups[1] + ACTION_TRAILING_PERIOD;
        }
        else if( (groups = findMatch( REGEX_USE_DATABASE ) ) != null ) {
            action = ACTION_USE_DATABASE + groups[1] + ACTION_TRAILING_PERIOD;
        }
        else if( (groups = findMatch( REGEX_DROP_DATABASE ) ) != null ) {
            action = ACTION_DROP_DATABASE + groups[1] + ACTION_TRAILING_PERIOD;
        }
        else if( (groups = findMatch( REGEX_CREATE_SEQUENCE ) ) != null ) {
            action = ACTION_CREATE_SEQUENCE + groups[1] + ACTION_TRAILING_PERIOD;
        }
        else if( (groups = findMatch( REGEX_CREATE_VIEW ) ) != null ) {
            action = ACTION_CREATE_VIEW + groups[1] + ACTION_TRAILING_PERIOD;
        }
        else if( (groups = findMatch( REGEX_CREATE_DATABASE ) ) != null ) {
            action = ACTION_CREATE_DATABASE + groups[1] + ACTION_TRAILING_PERIOD;
        }
        else if( (groups = findMatch( REGEX_CREATE_TABLE ) ) != null ) {
            action = ACTION_CREATE_TABLE + groups[1] + ACTION_TRAILING_PERIOD;
        }
        else if( (groups = findMatch( REGEX_DROP_LOGIN ) ) != null ) {
            action = ACTION_DROP_LOGIN + groups[1] + ACTION_TRAILING_PERIOD;
        }
        else if( (groups = findMatch( REGEX_ADD_LOGIN ) ) != null ) {
            action = ACTION_ADD_LOGIN + groups[1] + ACTION_TRAILING_PERIOD;
        }
        else if( (groups = findMatch( REGEX_GRANT_DBACCESS ) ) != null ) {
            action = ACTION_GRANT_DBACCESS + groups[1] + ACTION_TRAILING_PERIOD;
        }
        else if( (groups = findMatch( REGEX_ADD_ROLEMEMBER ) ) != null ) {
            action = ACTION_ADD_ROLEMEMBER + groups[1] + ACTION_TRAILING_PERIOD;
        }
        else if( (groups = findMatch( REGEX_DROP_TABLESPACE ) ) != null ) {
            action = ACTION_DROP_TABLESPACE + groups[1] + ACTION_TRAILING_PERIOD;
        }
        else if( (groups = findMatch( REGEX_CREATE_TABLESPACE ) ) != null ) {
            action = ACTION_CREATE_TABLESPACE + groups[1] + ACTION_TRAILING_PERIOD;
        }
        else if( (groups = findMatch( REGEX_DROP_USER ) ) != null ) {
            action = ACTION_DROP_USER + groups[1] + ACTION_TRAILING_PERIOD;
        }
        else if( (groups = findMatch( REGEX_CREATE_USER_SQLSERVER ) ) != null ) {
            action = ACTION_CREATE_USER + groups[1] + ACTION_TRAILING_PERIOD;
        }
        else if( (groups = findMatch( REGEX_CREATE_USER_ORACLE ) ) != null ) {
            action = ACTION_CREATE_USER + groups[1] + ACTION_TRAILING_PERIOD;
        }
        else if( (groups = findMatch( REGEX_ALTER_TABLE ) ) != null ) {
            action = ACTION_ALTER_TABLE + groups[1] + ACTION_TRAILING_PERIOD;
        }
        else if( (groups = findMatch( REGEX_TRUNCATE_TABLE ) ) != null ) {
            action = ACTION_TRUNCATE_TABLE + groups[1] + ACTION_TRAILING_PERIOD;
        }
        else if( (groups = findMatch( REGEX_CREATE_UNIQUE_INDEX ) ) != null ) {
            action = ACTION_CREATE_UNIQUE_INDEX + groups[1] + ACTION_TRAILING_PERIOD;
        }
        else if( (groups = findMatch( REGEX_CREATE_INDEX ) ) != null ) {
            action = ACTION_CREATE_INDEX + groups[1] + ACTION_TRAILING_PERIOD;
        }
        else if( (groups = findMatch( REGEX_ALTER_INDEX ) ) != null ) {
            action = ACTION_ALTER_INDEX + groups[1] + ACTION_TRAILING_PERIOD;
        }
        else if( (groups = findMatch( REGEX_TRIGGER_ORACLE ) ) != null ) {
            action = ACTION_TRIGGER + groups[1] + ACTION_TRAILING_PERIOD;
        }
        else if( (groups = findMatch( REGEX_TRIGGER_SQLSERVER ) ) != null ) {
            action = ACTION_TRIGGER + groups[1] + ACTION_TRAILING_PERIOD;
        }
        else if( (groups = findMatch( REGEX_GRANT ) ) != null ) {
            action = ACTION_GRANT + groups[1] + ACTION_TRAILING_PERIOD;
        }
        else if( (groups = findMatch( REGEX_COMMENT_TABLE ) ) != null ) {
            // WARN: Reversed indexes
            action = ACTION_COMMENT_TABLE1 + groups[2] + ACTION_COMMENT_TABLE2 + groups[1] + ACTION_TRAILING_PERIOD;
        }
        else if( (groups = findMatch( REGEX_COMMENT_COLUMN ) ) != null ) {
            // NOTE: Reversed indexes
            action = ACTION_COMMENT_COLUMN1 + groups[3] + ACTION_COMMENT_COLUMN2 + groups[2] + ACTION_COMMENT_COLUMN3 + groups[1] + ACTION_TRAILING_PERIOD;
        }
        else if( (groups = findMatch( REGEX_DROP_TRIGGER ) ) != null ) {
            action = ACTION_DROP_TRIGGER + groups[1] + ACTION_TRAILING_PERIOD;
        }
        else if( (groups = findMatch( REGEX_DROP_VIEW ) ) != null ) {
            action = ACTION_DROP_VIEW + groups[1] + ACTION_TRAILING_PERIOD;
        }
        else if( (groups = findMatch( REGEX_DROP_TABLE ) ) != null ) {
            action = ACTION_DROP_TABLE + groups[1] + ACTION_TRAILING_PERIOD;
        }
        else if( (groups = findMatch( REGEX_DROP_INDEX ) ) != null ) {
            action = ACTION_DROP_INDEX + groups[1] + ACTION_TRAILING_PERIOD;
        }
        else if( (groups = findMatch( REGEX_CREATE_PROCEDURE ) ) != null ) {
            action = ACTION_CREATE_PROCEDURE + groups[1] + ACTION_TRAILING_PERIOD;
        }
        else if( (groups = findMatch( REGEX_CREATE_PROCEDURE_ORACLE ) ) != null ) {
            action = ACTION_CREATE_PROCEDURE + groups[1] + ACTION_TRAILING_PERIOD;
        }
        else if( (groups = findMatch( REGEX_EXECUTE_PROCEDURE_1 ) ) != null ||
                    (groups = findMatch( REGEX_EXECUTE_PROCEDURE_2 ) ) != null ) {
            action = ACTION_EXECUTE_PROCEDURE + groups[1] + ACTION_TRAILING_PERIOD;
        }
        else if( (groups = findMatch( REGEX_DROP_PROCEDURE ) ) != null ) {
            action = ACTION_DROP_PROCEDURE + groups[1] + ACTION_TRAILING_PERIOD;
        }
        else if( (groups = findMatch( REGEX_DELETE_ROW) ) != null )  {
            action = ACTION_DELETE_ROW_1 + groups[1] + ACTION_TRAILING_PERIOD;
        }
        else if( (groups = findMatch( REGEX_RENAME_OBJECT ) ) != null )  {
            // Example: SP_RENAME OLD_T, NEW_T gives Renaming object OLD_T to NEW_T.
            action = ACTION_RENAME_OBJECT_1 + groups[1] + ACTION_RENAME_OBJECT_2 + groups[2] + ACTION_TRAILING_PERIOD;
        }
        else if( (groups = findMatch( REGEX_SELECT_COUNT) ) != null ) {
             action = ACTION_SELECT_COUNT + groups[1] + ACTION_TRAILING_PERIOD;
        }
        else if( (groups = findMatch( REGEX_ANONYMOUS_BLOCK1) ) != null
                    || (groups = findMatch( REGEX_ANONYMOUS_BLOCK2) ) != null ) {
            // The block patterns have no capture group, so only the fixed message is used.
            action = ACTION_ANONYMOUS_BLOCK + ACTION_TRAILING_PERIOD;
        } else {
            // Set before printing so that toString shows the fallback message next to the
            // statement on standard output.
            action = ACTION_UNRESOLVED ;
            System.out.println( toString() );
        }
    }


    /**
     * getAction
     * @return
     */
    public String getAction() {
        return action;
    }


    /**
     * getStatement
     * @return
     */
    public String getStatement() {
        // Returns the text after token replacement, in its original case.
        return statement;
    }


    /**
     * getParameters
     * @return
     */
    public SQLParameter[] getParameters() {
        return parameters;
    }


    /**
     * tokenReplacement
     * @param tokens
     */
    protected void tokenReplacement( SQLToken[] tokens ) {
        // Null means no substitution. Tokens run in array order, each on the output of the one
        // before: with A to B and then B to C, an A ends up as C.
        if( tokens == null ) return;
        for( int i=0; i<tokens.length; i++ ) statement = tokens[i].replaceAll( statement );
    }


    /**
     * toString
     * @return
     */
    @Override
    public String toString() {
        return "Action[" + action + "] Statement[" + statement + "]";
    }


    /**
     *
     * @param statement
     * @throws Exception
     */
    public void setParameters( PreparedStatement statement ) throws Exception {
        // Both the statement and the stored parameters must be non-null, and each fails with a
        // plain Exception. Array entry i goes to JDBC position i + 1.
        if( statement == null ) throw new Exception( "PreparedStatement object is null." );
        if( parameters == null ) throw new Exception( "SQLStatement has no parameters." );

        // Set all parameters on the PreparedStatement instance
        for( int i=0; i< parameters.length; i++ ) parameters[i].setParameter( (i + 1), statement ); // NOTE: The first parameter position starts at one
    }


    /**
     * isTracking
     * @return
     */
    public boolean isTracking() { return track; }


    /**
     * isTrackable
     * @return
     */
    public boolean isTrackable() {
        // Uses a substring search on the message. Creating or updating a trigger, creating a view,
        // and any message containing Creating procedure count as not trackable; Dropping trigger
        // or Executing procedure do not contain those prefixes and stay trackable.
        if(	(action.indexOf( ACTION_TRIGGER.toString() ) == -1) &&
            (action.indexOf( ACTION_CREATE_VIEW.toString() ) == -1) &&
            (action.indexOf( ACTION_CREATE_PROCEDURE.toString() ) == -1) ) {
                return true;
        }
        return false;
    }
}
