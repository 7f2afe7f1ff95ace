package com.mitebex.foundation.component.communication.jms;

import com.mitebex.foundation.exceptions.FoundationNullArgumentException;
import com.mitebex.foundation.utility.JMSUtility;

import jakarta.jms.Connection;
import jakarta.jms.ConnectionFactory;
import jakarta.jms.JMSException;

/**
 * Hands every caller the same connection from the factory.
 */
public class SingleConnectionProvider implements ConnectionProvider {
   
   /******************************************************************************
    ********************* C O N S T R U C T O R S ********************************
    ******************************************************************************/
   public SingleConnectionProvider(ConnectionFactory factory) {
      if (factory == null)
         throw new FoundationNullArgumentException("factory");
      this.setFactory(factory);
   }
   
   /******************************************************************************
    *************************** M E T H O D S ************************************
    ******************************************************************************/
   @Override
   public synchronized Connection getConnection() throws JMSException {
      // Synchronized so concurrent callers share one connection; it is created lazily on the first
      // request and again after a failure cleared it.
      if (this.getConn() == null)
         this.setConn(this.getFactory().createConnection());
      return this.getConn();
   }
   
   @Override
   public synchronized void connectionFailed(Connection conn) {
      if (conn == null)
         throw new FoundationNullArgumentException("conn");
      
      // Identity check: a failure reported for a connection already replaced leaves the current
      // one open.
      if (conn == this.getConn()) {
         JMSUtility.closeQuietly(conn);
         this.setConn(null);
      }
   }
   
   /**
    * The shared connection stays open after use; only connectionFailed closes and drops it.
    */
   @Override
   public void connectionComplete(Connection conn) {
      // No-op.
   }
   
   /******************************************************************************
    *********************** H E L P E R   M E T H O D S **************************
    ******************************************************************************/
   private void setFactory(ConnectionFactory factory) {
      assert(factory != null);
      this.factory = factory;
   }
   
   private void setConn(Connection conn) {
      this.conn = conn;
   }
   
   private ConnectionFactory getFactory() {
      assert(this.factory != null);
      return this.factory;
   }
   
   private Connection getConn() {
      return this.conn;
   }
   
   /******************************************************************************
    *********************** I N S T A N C E   F I E L D S ************************
    ******************************************************************************/
   private ConnectionFactory factory;
   private Connection conn;
}
