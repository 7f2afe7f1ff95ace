package com.mitebex.apex.dao;

import com.mitebex.apex.ModelLogMessages;

import java.lang.reflect.Method;
import java.sql.Connection;

import net.sf.cglib.proxy.MethodInterceptor;
import net.sf.cglib.proxy.MethodProxy;

/**
 * Proxy interceptor that calls methods on the wrapped connection object and removes the connection
 * from the list of open connections when the watched method is called.
 * 
 *
 */
public class TelviRoDataSource$CloseConnectionInterceptor implements MethodInterceptor {
  final TelviRoDataSource dataSource;
  
  /**
   * Name of the method that triggers removal of the connection from the usage list.
   */
  private static final String watchedMethodName = decode("");
  
  /**
   * The connection being wrapped by this interceptor.
   */
  private java.sql.Connection connection;
  
  /**
   * @param connection The connection to intercept and wrap with this interceptor.
   */
  public TelviRoDataSource$CloseConnectionInterceptor(TelviRoDataSource telviRoDataSource, java.sql.Connection connection)  {
    super();
    dataSource = telviRoDataSource;
    setConnection(connection);
  }
  
  /* (non-Javadoc)
   * @see net.sf.cglib.proxy.MethodInterceptor#intercept(java.lang.Object, java.lang.reflect.Method, java.lang.Object[], net.sf.cglib.proxy.MethodProxy)
   */
  public Object intercept(Object obj, Method method, Object[] params, MethodProxy methodProxy) throws Throwable {
    if (method.getName().equals(watchedMethodName)) {
      dataSource.logDebug(ModelLogMessages.CLOSED_CONNECTION, Thread.currentThread().getName());
      dataSource.getConnectionUsage().remove(getConnection());
    }
    
    return method.invoke(getConnection(), params);
  }

  /**
   * Gets the connection being wrapped by this interceptor.
   * 
   * @return the connection being wrapped
   */
  private java.sql.Connection getConnection() {
    return connection;
  }

  /**
   * Sets the connection being wrapped by this interceptor.
   * 
   * @param connection the connection to wrap
   */
  private void setConnection(java.sql.Connection connection) {
    this.connection = connection;
  }
  
  /**
   * Decodes an obfuscated string literal.
   */
  private static String decode(java.lang.String str) {
    char[] arrc = str.toCharArray();
    for (int n = 0; n < arrc.length; n++) {
      char c;
      switch (n % 5) {
        case 0:
          c = '\u001c';
          break;
        case 1:
          c = '}';
          break;
        case 2:
          c = '\u001d';
          break;
        case 3:
          c = 'l';
          break;
        default:
          c = '\u0011';
          break;
      }
      arrc[n] = (char)(arrc[n] ^ c);
    }
    return new String(arrc).intern();
  }
}
