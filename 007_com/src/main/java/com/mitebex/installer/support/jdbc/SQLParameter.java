package com.mitebex.installer.support.jdbc;

import java.sql.PreparedStatement;

/**
 * An SQLParameter object supplies a parameter value 
 * for a SQL statement parameter.
 */
public abstract class SQLParameter {
	
	/**
	 * Subclasses set their value on stmt at the given position.
	 */
	abstract void setParameter(int position, PreparedStatement stmt) throws Exception;
}
