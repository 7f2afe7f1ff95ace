/*
 * Hands out ids in blocks on top of Hibernate's SequenceGenerator: each sequence value, the hi, is
 * multiplied by max_lo + 1 and the ids of that block are returned one by one. A new hi is fetched
 * when the block is used up or after ttl seconds. configure must run first to set the block size,
 * the mapped type and the forcing lo. logCheckout records a checked-out value per instance in a
 * log table.
 */
package com.mitebex.apex.dao.hibernate.id;

import java.io.Serializable;
import java.sql.PreparedStatement;
import java.util.Date;
import java.util.Properties;
import java.util.UUID;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.HibernateException;
import org.hibernate.MappingException;
import org.hibernate.cfg.DefaultNamingStrategy;
import org.hibernate.cfg.NamingStrategy;
import org.hibernate.cfg.ObjectNameNormalizer;
import org.hibernate.dialect.Dialect;
import org.hibernate.engine.SessionImplementor;
import org.hibernate.id.IdentifierGenerationException;
import org.hibernate.id.PersistentIdentifierGenerator;
import org.hibernate.id.SequenceGenerator;
import org.hibernate.type.Type;
import org.hibernate.util.PropertiesHelper;

public class LoggedSequeunceHiLoGenerator extends SequenceGenerator {
	
	public static final String DEFAULT_LOG_TABLE_VALUE = "SEQ_ID_CHECKOUTS";
	public static final String LOG_TABLE = "log_table";
	public static final String MAX_LO = "max_lo";
	public static final String TTL = "ttl";
	private String logTable;
	private String sequenceName;
	private int maxLo;
	private int lo;
	private long hi;
	private int ttl;
	private Date validUntil = new Date();
	private Class returnClass;
	/**
	 * Random per configure; tells this instance's rows in the log table apart from those of other
	 * instances sharing the sequence.
	 */
	private UUID instanceUUID;
	private static final Log log = LogFactory.getLog(LoggedSequeunceHiLoGenerator.class);

	public void configure(Type type, Properties params, Dialect d) throws MappingException {
		params.put(PersistentIdentifierGenerator.IDENTIFIER_NORMALIZER,
      new ObjectNameNormalizer() {
				protected boolean isUseQuotedIdentifiersGlobally() {
					return false;
				}
				
				protected NamingStrategy getNamingStrategy() {
					return new DefaultNamingStrategy();
				}
    	}
    );
		
		super.configure(type, params, d);
		maxLo = PropertiesHelper.getInt(MAX_LO, params, 9); // this will hold max_lo+1 ids
		logTable = PropertiesHelper.getString(LOG_TABLE, params, DEFAULT_LOG_TABLE_VALUE);
		// ttl is in seconds; the default 43200 keeps a block for 12 hours.
		ttl = PropertiesHelper.getInt(TTL, params, 43200);
		sequenceName = PropertiesHelper.getString(SequenceGenerator.SEQUENCE, params, "HIBERNATE_SEQUENCE");
		
		lo = maxLo + 1;//forces a new hi value on the first call to generate
		returnClass = type.getReturnedClass();
		instanceUUID = UUID.randomUUID();	
	}

	public synchronized Serializable generate(SessionImplementor session, Object obj) throws HibernateException {
		// With max_lo below 1 there are no blocks: each id is the next sequence value, and a 0 is
		// replaced by the value after it.
		if (maxLo < 1) {
			//zero is never handed out as an id
			long val = ((Number) super.generate(session, obj)).longValue();
			if (val == 0) {
				val = ((Number) super.generate(session, obj)).longValue();
			}
			return createNumber(val, returnClass);
		}
		// A block still holding unused ids is dropped once it expires.
		if (lo > maxLo || (new Date()).after(validUntil)) {
			long hival = ((Number) super.generate(session, obj)).longValue(); 
			// a hi value of zero starts the block at 1 so that zero is never handed out as an id
			lo = hival == 0 ? 1 : 0;
			// With max_lo 9, hival 3 gives hi 30 and ids 30 to 39; the call after 39 sees lo 10
			// and fetches a new hi. hival 0 gives ids 1 to 9.
			hi = hival * (maxLo+1);
			if (log.isDebugEnabled()) {
				log.debug("new hi value: " + hival);
			}
			validUntil = new Date(System.currentTimeMillis() + ttl*1000);
		}
		return createNumber(hi + lo++, returnClass);
	}
	
	/**
	 * Narrows the long to Long, Integer or Short by casting; any other id type, such as
	 * BigInteger, throws.
	 */
	static Number createNumber(long value, Class clazz)	throws IdentifierGenerationException {
		if ( clazz == Long.class ) {
			return new Long(value);
		} else if ( clazz == Integer.class ) {
			return new Integer( (int) value );
		} else if ( clazz == Short.class ) {
			return new Short( (short) value );
		} else {
			throw new IdentifierGenerationException(
				"this id generator generates long, integer, short"
			);
		}
	}
	
	/**
	 * Deletes this instance's earlier row for the sequence, then inserts one with the checked-out
	 * value, block size and ttl, so each instance keeps one row per sequence. Any failure is only
	 * logged, not rethrown.
	 */
	protected void logCheckout(SessionImplementor session, Object obj, long val) {
		PreparedStatement deleteSt = null;
		PreparedStatement updateSt = null;
		try {
			deleteSt = session.getBatcher().prepareStatement("DELETE FROM "+logTable+" WHERE sequence_name=? AND generator=?");
			deleteSt.setString(1, sequenceName);
			deleteSt.setString(2, instanceUUID.toString());
			deleteSt.execute();
			updateSt = session.getBatcher().prepareStatement("INSERT INTO "+logTable +"(generator, sequence_name, checkout, block_size, ttl) VALUES(?, ?, ?, ?, ?)");
			updateSt.setString(1, instanceUUID.toString());
			updateSt.setString(2, sequenceName);
			updateSt.setLong(3, val);
			updateSt.setInt(4, maxLo);
			updateSt.setInt(5, ttl);
			updateSt.execute();
		} catch (Exception ex) {
			log.error("could not log checked out sequence value: " + ex.getMessage());
		} finally {
			// Each close has its own try, so a failure closing one statement still lets the other
			// be closed.
			try {
				deleteSt.close();
			} catch (Exception exx) {};
			try {
				updateSt.close();
			} catch (Exception exx) {};
		}
	}
}
