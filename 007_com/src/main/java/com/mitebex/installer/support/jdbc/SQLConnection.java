package com.mitebex.installer.support.jdbc;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

/**
 ***************************************************************************************************************
 * THIS CLASS IS NOT THREAD-SAFE.
 * SQLConnection objects should be created and used by the same thread.
 ***************************************************************************************************************
 */
public class SQLConnection
{
    /**
     * CONNECTION_CLOSED marks "no open connection". connect() only accepts it when already closed,
     * where it returns without doing anything; anywhere else it throws.
     */
    public enum ConnectionType { CONNECTION_CLOSED, CONNECTION_DBA, CONNECTION_TELVIRO };
    
    private Connection	        connection		= null;
    private ConnectionType 	    conType         = ConnectionType.CONNECTION_CLOSED;
    private String		        dbaAccount		= null;
    private String		        dbaPassword		= null;
    private String		        loginAccount	= null;
    private String              loginPassword	= null;
    private DriverContext       context			= null;
       
    /**
     * The driver is loaded before the first connect. Passing CONNECTION_CLOSED leaves the object
     * closed with no Connection created, since connect() returns early on a matching type.
     */
    public SQLConnection(
                    DriverContext context, 
                    String dbaAccount, 
                    String dbaPassword, 
                    String loginAccount, 
                    String loginPassword,
                    ConnectionType initialConnection ) throws Exception
    {
        this.context = context;
        this.dbaAccount = dbaAccount;
        this.dbaPassword = dbaPassword;
        this.loginAccount = loginAccount;
        this.loginPassword = loginPassword;
        
        // Load our database driver.
        context.load();
        
        // Create the requested connection.
        this.connect( initialConnection );
    }
    
    /**
     * Calling this again once closed does nothing. The state only becomes CLOSED after
     * Connection.close() returns, so if that close throws, the old type is kept.
     */
    public void close() throws Exception
    {
    	if( this.conType == ConnectionType.CONNECTION_CLOSED )
    	{
    		return;
    	}
    	
        this.connection.close();
        this.conType = ConnectionType.CONNECTION_CLOSED;
    }
    
    /**
     * Each type has its own credentials. Asking for the current type reuses the open connection.
     * Asking for another type closes it and logs in again, which also closes any statements or
     * result sets handed out earlier.
     */
    protected void connect( ConnectionType connectionType ) throws Exception
    {
    	String userid = null;
    	String password = null;
    	
    	// This check runs before the switch, so a CLOSED request while already closed never
    	// reaches the throw below.
    	if( this.conType == connectionType )
    	{
    		return;
    	}
    	
    	// Determine which credentials to use based on the connection type.
    	switch( connectionType )
    	{
    		case CONNECTION_CLOSED:
    			{
	    			throw new Exception( "Invalid connection type specified." );
    			}
    			
		    case CONNECTION_DBA:
		    	{
		    		userid = this.dbaAccount;
		    		password = this.dbaPassword;
		    		break;
		    	}
	
		    case CONNECTION_TELVIRO:
		    	{
		    		userid = this.loginAccount;
		    		password = this.loginPassword;
		    		break;
		    	}
    	}
    	
    	// Ensure any current connection is closed.
    	this.close();
    	
    	// Configure the properties for the connection and establish it.
        Properties props = new Properties();
        
        props.put( "user", userid);
        props.put( "password", password );
        
        // Let the driver fall back to a Clob for strings that are too long.
        props.put( "SetBigStringTryClob", "true" );
	    
	    // If this fails, the state is already CLOSED from the close() above, so a later connect()
	    // retries instead of reusing a dead connection.
	    this.connection = DriverManager.getConnection( context.getConnectString(), props );
	    this.conType = connectionType;
	    
    }
    
    /**
     * executeStatement - Accepts both regular statements (CREATE TABLE, etc.) and
     * prepared statements (UPDATE, INSERT, etc.) and uses the correct call 
     * to execute the statement against the database.
     */
    protected Statement executeStatement( Statement statement, String sqlString ) throws Exception
    {
        // Check to see if this is a PreparedStatement to use the correct
        // call for executing it.
        if( statement instanceof PreparedStatement )
        {
            // Execute our prepared statement.
            ((PreparedStatement)statement).execute();
        }
        else
        {
            // Execute our statement.
            statement.execute( sqlString );
        }
        
        return statement;
    }

    /**
     * The requested connection type is switched to first. Returns null when the statement says it
     * should not run. With isDeferClose true the returned Statement stays open and the caller must
     * close it; otherwise it is already closed. Tracking happens only for statements without
     * parameters and with a tracking statement given.
     */
    protected Statement execute( SQLStatement sqlStatement, String trackingStatement, ConnectionType connectionType, boolean isDeferClose ) throws Exception
    {
    	// Ensure we have the correct connection open for this statement.
    	this.connect( connectionType );
    	
    	if( ! sqlStatement.isShouldExecute(this))
    	{
    		return null;
    	}
    	
    	// Create our statement object.
        Statement statement = null;
     
        try
        {
            // Get the statement object.
        	String stmt = sqlStatement.getStatement().trim();
        	
        	// Need to create and add parameters to create a prepared statement, otherwise we
        	// create a standard statement.
        	if( sqlStatement.getParameters() != null ) {
        	    statement = connection.prepareStatement( stmt );
        	    sqlStatement.setParameters( ((PreparedStatement)statement) );
        	} else {
                statement = connection.createStatement();
        	}

        	// Check to see if we are tracking this operation.
        	if( sqlStatement.getParameters() == null && sqlStatement.isTracking() && trackingStatement != null )
        	{        	    
        		// Check to see if we are tracking via batch update support.
        		if( sqlStatement.isTrackable() )
        		{
        		    // The batch uses the untrimmed statement text, while the other paths use the
        		    // trimmed copy.
        		    statement.addBatch(sqlStatement.getStatement());
        		    statement.addBatch(trackingStatement);
        		    statement.executeBatch();
        		}
        		else
        		{
					// These run in order, so the tracking record is written only if the statement
					// itself succeeds; an exception skips it.
					executeStatement( statement, stmt );
					executeStatement( statement, trackingStatement );
        		}
            }
        	else
        	{
        		// No tracking specified, execute the command directly.
        	    executeStatement( statement, stmt );
        	}
        }
        catch( SQLException ex )
        {
            // Pass along any failure in the execution of this statement with the
            // statement text appended to the message.
        	SQLException newEx = new SQLException( ex.getMessage() + sqlStatement.getStatement(), ex.getSQLState(), ex.getErrorCode() );
            // The statement text is appended straight after the driver message with no separator.
            // SQL state and vendor error code are kept.
            throw newEx;
        }
        finally
        {
            // Close the statement object unless the caller needs it.
        	if( statement != null && ! isDeferClose )
        	{
        		statement.close();
        	}
        }
        
        return statement;
    }
    
    public void execute( SQLStatement sqlStatement, ConnectionType connectionType ) throws Exception
    { this.execute( sqlStatement, null, connectionType, false ); }
    
    /**
     * The tracking record marks statement stmt of package pkg as done for versionTo. It runs after
     * the statement, in the same batch when the statement is trackable.
     */
    public void execute( String versionTo, int pkg, int stmt, SQLStatement sqlStatement, ConnectionType connectionType ) throws Exception
    {
    	// Append a tracking statement, if need be to our call.
    	String trackingStatement = this.buildReleaseRecord( versionTo, pkg, stmt );
    	
        this.execute( sqlStatement, trackingStatement, connectionType, false );
    }
    
    /**
     * For example version "5.1", pkg 3, stmt 7 gives: UPDATE RELEASE_HISTORY SET CURRENT_PKG = 3,
     * CURRENT_STMT = 7 WHERE DB_VERSION = '5.1'
     */
    protected String buildReleaseRecord( String version, int pkg, int stmt )
    {
		// Build an SQL statement for the release_history table.
        return "UPDATE RELEASE_HISTORY" +
        		" SET CURRENT_PKG = " + pkg + ", " +
        		"CURRENT_STMT = " + stmt + " " +
        		"WHERE DB_VERSION = '" + version + "'" ; 
    }
    
    /**
     * Returns null when the statement is skipped. The statement is left open; close the result
     * set's statement when done. A later switch of connection type also closes it.
     */
    public ResultSet executeWithResults( SQLStatement sqlStatement, ConnectionType connectionType ) throws Exception
    {
        ResultSet results = null;
    	
        Statement stmt = this.execute( sqlStatement, null, connectionType, true );
        
        if( stmt != null ) {
            results = stmt.getResultSet(); 
        }
        
        return results;

    }
    
    /**
     * Besides checking for a closed connection, this runs a query against RELEASE_HISTORY. It
     * returns false when that table is missing or any SQLException occurs.
     */
    public boolean isOpenAndValid() {
        boolean result = false;

        Statement statement = null;
        
        try {
            // If the connection is not closed continue
            // and try running a statement against it.
            if (connection != null && !connection.isClosed()) {
                statement = connection.createStatement();
                statement.execute("select COUNT(*) as resultSize from RELEASE_HISTORY");
                result = true;
            } 
        } catch (SQLException e) { } finally {
            try {
                if( statement != null ) { statement.close(); } 
            } catch( SQLException e ) {}
        }

        return result;
    }
    
    public Connection getConnection() throws Exception
    { return this.connection; }
    
    public ConnectionType getCurrentConnectionType() { return this.conType; }
}
