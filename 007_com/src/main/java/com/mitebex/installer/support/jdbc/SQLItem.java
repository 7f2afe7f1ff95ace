/*
 * SQLItem describes one script entry. Path and file name are required, and the user and type each
 * default when null and must match one of two values, ignoring case. The if, unless and track
 * strings are stored as given; only track is interpreted, by isTracking.
 */
package com.mitebex.installer.support.jdbc;

public class SQLItem
{
    // User types
	public static final String USER_DBA = "admin";
	public static final String USER_LOGIN = "telviro";
	
	// File types.
	public static final String TYPE_SQL = "sql";
	public static final String TYPE_XML = "xml";
	
	private String path = null;
	private String file = null;
	private String user = null;
	private String type = null;
	private String iftest = null;
	private String unless = null;
	private String track = null;
	
	public SQLItem( String path, String filename ) throws Exception
	{ this( path, filename, USER_LOGIN, TYPE_XML, null, null, null ); }
	
	public SQLItem( String path, String file, String user, String type, String iftest, String unless, String track ) throws Exception
	{
	    // Check for missing arguments.
	    if (path == null) {
	        throw new Exception("Path is a required attribute.");
	    }
	    
	    if (file == null) {
	        throw new Exception("Filename is a required attribute.");
	    }
	    
	    // Default the user if none was specified.
	    if (user == null) {
	        user = SQLItem.USER_LOGIN;
	    }
	    
	    if (type == null) {
	        type = SQLItem.TYPE_SQL;
	    }
	    
	    // Check to see if we received a valid user or type.
		if( user.compareToIgnoreCase( SQLItem.USER_DBA ) != 0 && user.compareToIgnoreCase( SQLItem.USER_LOGIN ) != 0 )
		{
			throw new Exception( "Invalid user attribute : " + user );
		}
		
		if( type.compareToIgnoreCase( SQLItem.TYPE_SQL ) != 0 && type.compareToIgnoreCase( SQLItem.TYPE_XML ) != 0 )
		{
			throw new Exception( "Invalid type attribute : " + type );
		}
		
		this.path = path;
		this.file = file;
		this.user = user;
		this.type = type;
		this.iftest = iftest;
		this.unless = unless;
		this.track = track;
	}
	
	public String getIf() {
	    return iftest;
	}
	
	public String getUnless() {
	    return unless;
	}
	
	public String getPath()
	{ return this.path; }
	
	public String getFile()
	{ return this.file; }
	
	public String getUser()
	{ return this.user.toLowerCase(); }
	
	public String getType()
	{ return this.type.toLowerCase(); }
	
    public boolean isTracking()
    {
    	// A missing track attribute means tracking is on; any other value, such as "no", turns it
    	// off.
    	if( track == null || 
    		track.equalsIgnoreCase( "yes" ) || 
    		track.equalsIgnoreCase( "on" ) ||
    		track.equalsIgnoreCase( "true" ) )
    	{
    		return true;
    	}
    	
    	return false;
    }	
	
}
