/*
 * Reads the members of a group by calling the retrieve_members database function through a JDBC
 * template created with a caller-supplied UUID, and maps each row into a RetrievedGroupMember.
 * cancelGroupRecipientQuery calls cancel_user_query with a command UUID and the data source's user
 * name, and returns the boolean the function returns. If the member query fails with a resource
 * failure, the failure is logged as a cancelled query and the list built so far is returned
 * instead of throwing. getDBUserName chooses how to read the user name according to the data
 * source's class.
 */
package com.mitebex.apex.dao.hibernate;

import com.mitebex.apex.dao.TelviRoDataSource;
import com.mitebex.apex.dao.GroupMembersDAO;
import com.mitebex.apex.dao.datasource.QuabeLorRoutingDataSource;
import com.mitebex.apex.dao.jdbc.CustomConnectionJdbcTemplate;
import com.mitebex.apex.dao.jdbc.SpringJDBCDAOImpl;
import com.mitebex.apex.model.PersonStatus;
import com.mitebex.apex.model.RecipientCategory;

import java.security.InvalidParameterException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.sql.rowset.serial.SerialArray;

import org.apache.commons.dbcp.BasicDataSource;
import org.springframework.dao.DataAccessException;
import org.springframework.dao.DataAccessResourceFailureException;
import org.springframework.jdbc.core.PreparedStatementCreator;
import org.springframework.jdbc.core.ResultSetExtractor;
import org.springframework.jdbc.support.rowset.SqlRowSet;

public class GroupMembersDAOImpl extends SpringJDBCDAOImpl implements GroupMembersDAO {

	/**
	 * Holds one row from retrieve_members; each field is filled from the column of the same
	 * meaning in findRecipientsFromGroupId.
	 */
	public static class RetrievedGroupMember{
		private java.lang.Long recipientId;
		private RecipientCategory recipientCat;
		private String name;
		private String contactName;
		private PersonStatus personStatus;
		private Boolean isPersonDeleted;
		private SerialArray chain;
		
		
		public SerialArray getChain() {
			return chain;
		}


		public void setChain(SerialArray chain) {
			this.chain = chain;
		}


		public Long getRecipientId() {
			return recipientId;
		}


		public void setRecipientId(Long recipientId) {
			this.recipientId = recipientId;
		}


		public RecipientCategory getRecipientCat() {
			return recipientCat;
		}


		public void setRecipientCat(RecipientCategory recipientCat) {
			this.recipientCat = recipientCat;
		}


		public String getName() {
			return name;
		}


		public void setName(String name) {
			this.name = name;
		}


		public String getContactName() {
			return contactName;
		}


		public void setContactName(String contactName) {
			this.contactName = contactName;
		}

		public PersonStatus getPersonStatus() {
			return personStatus;
		}


		public void setPersonStatus(PersonStatus personStatus) {
			this.personStatus = personStatus;
		}


		public Boolean getIsPersonDeleted() {
			return isPersonDeleted;
		}


		public void setIsPersonDeleted(Boolean isPersonDeleted) {
			this.isPersonDeleted = isPersonDeleted;
		}
		
		
	}
	/**
	 * The :groupId placeholder is replaced as text before the query runs; it is not bound as a
	 * JDBC parameter.
	 */
	private static final String GET_GROUP_MEMBERS = "select * from retrieve_members(array[:groupId]) as members";

	/**
	 * Takes two positional parameters: the command UUID and the database user name.
	 */
	private static final String CANCEL_QUERY = "select * from cancel_user_query(?,?)";

	
		
    @Override
    public List<RetrievedGroupMember> findRecipientsFromGroupId(long groupId,  String UUID) {

		List<RetrievedGroupMember> returnVal = new ArrayList<RetrievedGroupMember>();
		
		// The UUID is checked before any query because it is passed to
		// CustomConnectionJdbcTemplate and logged if the query is cancelled.
		if (UUID == null || UUID.length() == 0)
			throw new InvalidParameterException("UUID cannot be empty or NULL");
		
		try {
			
			
			// groupId is a long, so the substitution inserts only digits. For example, 42 gives
			// "select * from retrieve_members(array[42]) as members".
			String strGroupIdSql = (GET_GROUP_MEMBERS.replaceFirst(":groupId",Long.toString(groupId)));
			
			// A new template is created for each call so that this query carries the given UUID.
			SqlRowSet results = new CustomConnectionJdbcTemplate(
				getDataSource(),  UUID).queryForRowSet(strGroupIdSql);
			
	
			while (results.next()){
				
				RetrievedGroupMember dto = new RetrievedGroupMember();
				
				// SQL NULL in recipient_id is read as 0.
				dto.setRecipientId(results.getLong("recipient_id"));
				
				// valueOf throws for a null or unknown category name. That exception is not a
				// DataAccessResourceFailureException, so it propagates to the caller.
				dto.setRecipientCat(RecipientCategory.valueOf(results.getString("recipient_cat")));

				dto.setName(results.getString("name"));
				
				dto.setContactName(results.getString("contact_name"));
				
                String personStat = results.getString("person_status");
				// A null person_status leaves personStatus null instead of failing in valueOf.
				if (personStat != null)
				dto.setPersonStatus(PersonStatus.valueOf(personStat));
				
				// SQL NULL in person_deleted is read as false.
				dto.setIsPersonDeleted(results.getBoolean("person_deleted"));

				// The cast requires the chain value to be a SerialArray and throws
				// ClassCastException otherwise.
				SerialArray arr = (SerialArray) results.getObject("chain");
				
				dto.setChain(arr);

				returnVal.add(dto);

			}
			
		}catch (DataAccessResourceFailureException psqle){
			
			// Only resource failures are caught. The list returned is whatever was built before
			// the failure, which is empty if the query itself failed.
			logger.warn("Query cancelled - UUID = " + UUID + " : "  + psqle.getMessage());
		}
		return returnVal;
	
	}

	@Override
	public Boolean cancelGroupRecipientQuery(final String cmdUUID) {
		
		logger.debug("cancelReport (" + cmdUUID + ") userName ==> " + getDBUserName());
		
		PreparedStatementCreator creator = new PreparedStatementCreator() {
			public PreparedStatement createPreparedStatement(Connection con) throws SQLException {
				
				PreparedStatement pstmt = con.prepareStatement(CANCEL_QUERY);
	    		
		    	pstmt.setObject(1, cmdUUID);
		    	// When the data source type is not recognised, getDBUserName supplies an empty
		    	// string here.
		    	pstmt.setObject(2, getDBUserName());
	    		return pstmt;
			}
	    };
	    
	    try{
	       return getJdbcTemplate().query(creator, new ResultSetExtractor<Boolean>() {
				
				@Override
				public Boolean extractData(ResultSet rs) throws SQLException, DataAccessException {
		
					// A result with no row counts as false.
					Boolean rv = rs.next() ? rs.getBoolean(1) : false;
					
					logger.debug("cancelReport: (" + cmdUUID + "): returned :" +  rv);
					
					rs.close();
					
					return rv;
				}
			});

	    	
	    }catch(Exception e){
	    	
    		// Any failure is logged and reported as false, so callers cannot tell it apart from
    		// the function returning false.
    		logger.error("cancelReport failed" + e.getMessage());
	    	
	    	return false;
	    }
	}

/**================================================================================
 * 	getDBUserName
 * 
 *	Return the username of the data source
 *	using the class of the data source since 
 *	there is no generic way of obtaining the username
 * ================================================================================
 */
	
	public String getDBUserName(){
		
		// The checks run in order and the first matching data source class decides how the user
		// name is read.
		if (getDataSource() instanceof BasicDataSource){
			return ((BasicDataSource)getDataSource()).getUsername();
		}
		else if(getDataSource() instanceof TelviRoDataSource){
			return ((TelviRoDataSource)getDataSource()).getUsername();
		}
		else if(getDataSource() instanceof QuabeLorRoutingDataSource){
			return ((QuabeLorRoutingDataSource)getDataSource()).getUsername();
		}
		else {
			
			logger.warn("Do not know how to get db user name from ds:" + getDataSource().getClass().getName() );
			// Unrecognised data source types produce an empty user name after a warning.
			return "";
		}
	}

}
