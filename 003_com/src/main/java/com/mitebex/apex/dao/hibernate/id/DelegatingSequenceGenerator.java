/*
 * Hands identifier generation to one of two Hibernate generators chosen in configure from the
 * dialect: the hi/lo LoggedSequeunceHiLoGenerator where sequences exist, otherwise
 * SequenceStyleGenerator. configure must run before any other method, since each of them reads the
 * delegate it sets. Schema strings and the generator key come straight from the delegate, and
 * generate converts the SequenceStyleGenerator's values to the mapped id type.
 */
package com.mitebex.apex.dao.hibernate.id;

import java.io.Serializable;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.HibernateException;
import org.hibernate.MappingException;
import org.hibernate.cfg.DefaultNamingStrategy;
import org.hibernate.cfg.NamingStrategy;
import org.hibernate.cfg.ObjectNameNormalizer;
import org.hibernate.dialect.Dialect;
import org.hibernate.engine.SessionImplementor;
import org.hibernate.id.Configurable;
import org.hibernate.id.PersistentIdentifierGenerator;
import org.hibernate.id.enhanced.SequenceStyleGenerator;
import org.hibernate.type.Type;
import org.hibernate.util.PropertiesHelper;

public class DelegatingSequenceGenerator implements PersistentIdentifierGenerator, Configurable {

	/**
	 * Mapped id type, set in configure; generate converts SequenceStyleGenerator values to it.
	 */
	private Class returnClass;
	private PersistentIdentifierGenerator delegate;
	private static final Log log = LogFactory.getLog(DelegatingSequenceGenerator.class);

	public void configure(Type type, Properties params, Dialect dialect) throws MappingException {
		returnClass = type.getReturnedClass();
		if (dialect.supportsSequences()) {
			delegate = new LoggedSequeunceHiLoGenerator();
			log.debug("Using LoggedSequeunceHiLoGenerator");
		} else {
			delegate = new SequenceStyleGenerator();
			// The increment comes from max_lo, default 999, and the sequence name from the
			// sequence parameter, default hibernate_sequence, so one set of mapping parameters
			// serves both generators.
			params.put(SequenceStyleGenerator.INCREMENT_PARAM, PropertiesHelper.getString(LoggedSequeunceHiLoGenerator.MAX_LO,	params, "999"));
			params.put(SequenceStyleGenerator.SEQUENCE_PARAM, PropertiesHelper.getString("sequence", params,"hibernate_sequence"));
			// Names are normalized without global quoting and with the default naming strategy.
			params.put(PersistentIdentifierGenerator.IDENTIFIER_NORMALIZER, new ObjectNameNormalizer(){

														protected boolean isUseQuotedIdentifiersGlobally() {
															return false;
														}

														protected NamingStrategy getNamingStrategy() {
															return new DefaultNamingStrategy();
														}
														
													}
			           );
			log.debug("Using SequenceStyleGenerator");
		}
		((Configurable)this.delegate).configure(type, params, dialect);
	}

	public synchronized Serializable generate(SessionImplementor session, Object obj) throws HibernateException {
		Serializable value = this.delegate.generate(session, obj);
		// The hi/lo delegate already returns the mapped type through createNumber, so only the
		// other delegate's value is converted, e.g. a Long 5 becomes an Integer 5 for an int id.
		if(delegate.getClass().equals(SequenceStyleGenerator.class)){
			return LoggedSequeunceHiLoGenerator.createNumber(((Number)value).longValue(), returnClass);
		}
		return value;
	}

	public String[] sqlCreateStrings(Dialect dialect) throws HibernateException {
		return this.delegate.sqlCreateStrings(dialect);
	}

	public String[] sqlDropStrings(Dialect dialect) throws HibernateException {
		return this.delegate.sqlDropStrings(dialect);
	}
	
	public Object generatorKey(){
		return this.delegate.generatorKey();
	}
	
	public Class getReturnClass() {
		return returnClass;
	}

	PersistentIdentifierGenerator getDelegate() {
		return delegate;
	}
}
