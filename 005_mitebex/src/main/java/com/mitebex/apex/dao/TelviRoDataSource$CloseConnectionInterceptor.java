package com.mitebex.apex.dao;

import com.mitebex.apex.ModelLogMessages;

import java.lang.reflect.Method;
import java.sql.Connection;

import net.sf.cglib.proxy.MethodInterceptor;
import net.sf.cglib.proxy.MethodProxy;

/**
 * Intercepts close operation and removes connection from our locking structure.
 */
public class TelviRoDataSource$CloseConnectionInterceptor implements MethodInterceptor {

    /**
     * Name of the method being intercepted
     */
    private static final String CLOSE_METHOD = unmask("");

    /**
     * Underlying connection for the data source
     */
    private Connection connection;

    /**
     * Parent data source that is producing the connections
     */
    final TelviRoDataSource dataSource;

    /**
     * Constructor
     * 
     * @param dataSource
     *            parent data source for these connections.
     * @param connection
     *            underlying connection to use
     */
    public TelviRoDataSource$CloseConnectionInterceptor(final TelviRoDataSource dataSource, final Connection connection) {
        this.dataSource = dataSource;
        setConnection(connection);
    }

    /**
     * Reverses the character masking applied to the stored string constants.
     * 
     * @param masked masked string
     * @return the plain string
     */
    private static String unmask(final String masked) {
        final char[] chars = masked.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 5) {
                case 0:
                    mask = 28;
                    break;
                case 1:
                    mask = 32;
                    break;
                case 2:
                    mask = 6;
                    break;
                case 3:
                    mask = 125;
                    break;
                default:
                    mask = 98;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }

    /**
     * @see net.sf.cglib.proxy.MethodInterceptor#intercept(java.lang.Object, java.lang.reflect.Method, java.lang.Object[],
     *      net.sf.cglib.proxy.MethodProxy)
     */
    public Object intercept(final Object instance, final Method method, final Object[] params, final MethodProxy proxy) throws Throwable {
        if (method.getName().equals(CLOSE_METHOD)) {
            dataSource.logDebug(ModelLogMessages.CLOSED_CONNECTION, new Object[] { Thread.currentThread().getName() });
            dataSource.getConnectionUsage().remove(getConnection());
        }
        return method.invoke(getConnection(), params);
    }

    /**
     * get underlying connection
     * 
     * @return underlying connection
     */
    private Connection getConnection() {
        return connection;
    }

    /**
     * set underlying connection
     * 
     * @param c
     */
    private void setConnection(final Connection c) {
        this.connection = c;
    }
}
