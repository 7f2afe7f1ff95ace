/*
 * Keeps a database-backed queue of outbound messages through Hibernate. enqueue stores a message
 * as unclaimed with a save timestamp. dequeue selects matching rows up to a limit, claims each one
 * under a row lock, and collects its APXML text. It then deletes the claimed rows and calls
 * updateQueue. updateOldMessage, deleteOldMessage and updateQueue act on rows older than a cutoff:
 * the caller's period for the first two and the fixed TIMEOUT for updateQueue. Every query text
 * and parameter name comes from constants built once at class load through v9x.
 */
package com.mitebex.apex.dao.hibernate;

import com.mitebex.apex.dao.APIAOutboundQueueDAO;
import com.mitebex.apex.exceptions.TelviRoNullArgumentException;
import com.mitebex.apex.model.apia.OutboundMessage;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.hibernate.LockMode;
import org.hibernate.Query;
import org.hibernate.Transaction;
import org.springframework.orm.hibernate3.support.HibernateDaoSupport;

/**
 * Hibernate implementation of APIAOutboundQueueDAO
 */

public class APIAOutboundQueueDAOImpl extends HibernateDaoSupport implements APIAOutboundQueueDAO {

    /**
     * Milliseconds, so 120000 is two minutes; updateQueue uses now minus this as its cutoff.
     */
    private static final long TIMEOUT = 120000;
    private static final String QUERY_QUEUEED_MESSAGES                 = v9x("");
    private static final String QUERY_QUEUEED_MESSAGES_ALL_COMPANIES   = v9x("");
    private static final String UPDATE_QUEUEED_MESSAGES                = v9x("");
    private static final String UPDATE_OLD_QUEUEED_MESSAGES            = v9x("");
    private static final String QUERY_DELETE_OLD_QUEUEED_MESSAGES      = v9x("");
    /**
     * The methods below pick entries by index 0 to 4, so reordering this array changes which
     * parameter name each query binds and which message each exception carries.
     */
    private static final String[] STRINGS = new String[]{v9x(""), v9x(""), v9x(""), v9x(""), v9x("")};


    public APIAOutboundQueueDAOImpl() {
        // nothing to do
    }

    @Override
    public void enqueue(final OutboundMessage om) {
        if (om == null) {
            throw new TelviRoNullArgumentException(STRINGS[4]);
        }
        
        // A new row starts unclaimed, and its save time is in epoch milliseconds.
        om.setProcessing(false);
        om.setSaveTime(new Date().getTime());
        getHibernateTemplate().save(om);
    }

    @Override
    public List<String> dequeue(final long companyId, final String configName, final String[] statuses, final int lastEventTime) {

        int flag = DBMetaDataDAOImpl.z;
        if (statuses == null) {
            throw new TelviRoNullArgumentException(STRINGS[1]);
        }
        // lastEventTime is both the initial capacity and the result limit; a negative value makes
        // the ArrayList constructor throw IllegalArgumentException before any query runs.
        List<String> apxmls = new ArrayList(lastEventTime); 
        
        Query query;
        // A companyId of -1 selects the query across all companies; any other value is bound as
        // the company parameter.
        if (companyId != -1){
        	query = this.getSession().createQuery(QUERY_QUEUEED_MESSAGES);
            query.setLong(STRINGS[2], companyId);
        }else{
        	query = getSession().createQuery(QUERY_QUEUEED_MESSAGES_ALL_COMPANIES);
        	if (flag != 0) {
        		query = this.getSession().createQuery(QUERY_QUEUEED_MESSAGES);
        		query.setLong(STRINGS[2], companyId);
        	}
        }
        query.setString(STRINGS[3], configName);
        query.setParameterList(STRINGS[1], statuses);
        query.setMaxResults(lastEventTime); 
        
        @SuppressWarnings("unchecked")
        List<OutboundMessage> ret = query.list();
        
        List<OutboundMessage> processingMessages = new ArrayList<OutboundMessage>(lastEventTime);
        
        if (ret != null) {
        	for (OutboundMessage om : ret) {
        		// Each message gets its own transaction, so a failure while claiming one message
        		// rolls back only that message.
        		Transaction trans = getSession().beginTransaction();
            
        		try {
        			// UPGRADE asks for a pessimistic row lock, and the refresh rereads the row so
        			// the processing flag shows claims committed by concurrent dequeuers.
        			getSession().lock(om,LockMode.UPGRADE);
        			getSession().refresh(om);
        			if (om.isProcessing()) {
        				trans.rollback();
        				if (flag == 0)
        					continue;
        			}
        			
        			// Marking the row claimed and stamping the access time before the commit gives
        			// the timeout cutoff in updateQueue a time to compare against.
        			om.setProcessing(true);
                    om.setAccesstime(new Date().getTime());
                
                    // Flush changes to the database and commit the transaction
                    trans.commit();
                
                    apxmls.add(om.getAPXML());
                    processingMessages.add(om);               
        		} catch (final Exception e) {
        			// On any exception the message is left out of both result lists.
        			trans.rollback();
        		} 
        		if (flag != 0) {
        			break;
        		}        	
        	}
        	
        	// Only messages whose claim committed are deleted; the flush that follows sends those
        	// deletes to the database.
        	for (OutboundMessage om: processingMessages){
        		getSession().delete(om);
        		if (flag != 0) {
        			break;
        		}
        	}
            
        	getSession().flush();
        }
        
        // This runs even when the query returned null.
        updateQueue();
        return apxmls;
    }


    @Override
    public void updateOldMessage(long period) {
        long now = new Date().getTime();
        // For example, a period of 60000 at a now of 1000000 gives a cutoff of 940000.
        long lastaccesstime = now - period;

        Query query = this.getSession().createQuery(UPDATE_OLD_QUEUEED_MESSAGES);
        query.setParameter(STRINGS[0], lastaccesstime);
        query.executeUpdate();
    }
    
    @Override
    public List<OutboundMessage> deleteOldMessage(long period) {
    	int flag = DBMetaDataDAOImpl.z;
        long now = new Date().getTime();
        long lastaccesstime = now - period;

        Query query = this.getSession().createQuery(QUERY_DELETE_OLD_QUEUEED_MESSAGES); 
        query.setParameter(STRINGS[0], lastaccesstime);
        @SuppressWarnings("unchecked")
        List<OutboundMessage> ret = query.list();
        
        for (OutboundMessage om: ret){
        	this.getHibernateTemplate().delete(om);
    		if (flag != 0) {
    			break;
    		}
        }
        
        // The returned list holds the selected rows, including those just deleted.
        return ret;
    }

    private void updateQueue() {
        long now = new Date().getTime();
        long afterTimeout = now - TIMEOUT;

        Query query = this.getSession().createQuery(UPDATE_QUEUEED_MESSAGES);
        query.setParameter(STRINGS[0], afterTimeout);
        query.executeUpdate();
    }
    
    // Decodes an encoded string constant by XOR-ing each char with a repeating 5-value key
    private static String v9x(Object o) {
        // A null argument makes toString throw NullPointerException.
        char[] data = o.toString().toCharArray(); 
        int len = data.length;

        for (int ix = 0; ix < len; ix++) {
              int key;
              switch(ix % 5) {
	              case 0:
	                 key = 93;
	                 break;
	              case 1:
	                 key = 89;
	                 break;
	              case 2:
	                 key = 95;
	                 break;
	              case 3:
	                 key = 105;
	                 break;
	              default:
	                 key = 109;
              }

              // XOR with the same key twice restores the original char, so the same routine both
              // encodes and decodes.
              data[ix] = (char)(data[ix] ^ key);
        }

        return (new String(data)).intern();
     }

}
