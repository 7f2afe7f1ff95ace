package com.mitebex.apex.database;

import com.mitebex.apex.dao.TelviRoDataSource;
import com.mitebex.apex.exceptions.TelviRoDatabaseAccessException;
import com.mitebex.apex.exceptions.TelviRoUnsupportedDatabaseException;

import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.DataSource;

import org.apache.commons.dbcp.BasicDataSource;
import org.hibernate.SessionFactory;
import org.springframework.orm.hibernate3.SessionFactoryUtils;

/**
 * UNSUPPORTED returns null from every method and is never returned by getDBType. Databases that
 * match no keyword or prefix throw TelviRoUnsupportedDatabaseException instead.
 */
public enum TelviRoSupportedDBMS
{
    ORACLE
    {
        @Override
        public String getDriverKeyword()
        {
            return "Oracle";
        }

        @Override
        public String getPrefix()
        {
            return "oracle";
        }

        @Override
        public String getSessionIdQuery()
        {
            return "select sys_context('USERENV','SID') from dual";
        }
    },
    SQLSERVER
    {
        @Override
        public String getDriverKeyword()
        {
            return "SQL Server";
        }

        @Override
        public String getPrefix()
        {
            return "sqlserver";
        }

        @Override
        public String getSessionIdQuery()
        {
            return "SELECT @@SPID";
        }
    },
    DB2
    {
        @Override
        public String getDriverKeyword()
        {
            return "DB2";
        }

        @Override
        public String getPrefix()
        {
            return "db2";
        }

        @Override
        public String getSessionIdQuery()
        {
            return "select application_id() from sysibm.sysdummy1";
        }
    },
    POSTGRES
    {
        @Override
        public String getDriverKeyword()
        {
            return "PostgreSQL";
        }

        @Override
        public String getPrefix()
        {
            return "postgres";
        }

        @Override
        public String getSessionIdQuery()
        {
            return "select pg_backend_pid()";
        }
    },
    UNSUPPORTED
    {
        @Override
        public String getDriverKeyword()
        {
            return null;

        }

        @Override
        public String getPrefix()
        {
            return null;

        }

        @Override
        public String getSessionIdQuery()
        {
            return null;

        }
    };

    public abstract String getDriverKeyword();

    public abstract String getPrefix();

    public abstract String getSessionIdQuery();

    /**
     * Returns the database type based upon the jdbc/data source result of getDatabaseProductName().
     * 
     * @param connection
     *            Opened jdbc/data source connection
     * @return DBMS
     */
    public static TelviRoSupportedDBMS getDBType(Connection connection)
    {
        try
        {
            String dbName = connection.getMetaData().getDatabaseProductName();
            // Matching is a case-sensitive substring test on the product name, tried in
            // declaration order. The first match wins, so reordering these checks can change the
            // result for names that contain more than one keyword.
            if ( dbName.contains( ORACLE.getDriverKeyword() ) )
            {
                return ORACLE;
            }
            if ( dbName.contains( SQLSERVER.getDriverKeyword() ) )
            {
                return SQLSERVER;
            }
            if ( dbName.contains( DB2.getDriverKeyword() ) )
            {
                return DB2;
            }
            if ( dbName.contains( POSTGRES.getDriverKeyword() ) )
            {
                return POSTGRES;
            }

            throw new TelviRoUnsupportedDatabaseException( "Database not supported: " + dbName );
        }
        catch (SQLException e)
        {
            throw new TelviRoDatabaseAccessException( e );
        }
    }

    /**
     * Determine the database management system based upon it's connection url
     * 
     * 
     * @param connectionString
     *            database connection string
     * @return database management system
     */
    public static TelviRoSupportedDBMS getDBType(String connectionString)
    {

        if ( connectionString.contains( ORACLE.getPrefix() ) )
        {
            return ORACLE;
        }

        if ( connectionString.contains( SQLSERVER.getPrefix() ) )
        {
            return SQLSERVER;
        }

        if ( connectionString.contains( DB2.getPrefix() ) )
        {
            return DB2;
        }

        if ( connectionString.contains( POSTGRES.getPrefix() ) )
        {
            return POSTGRES;
        }

        throw new TelviRoUnsupportedDatabaseException( "Database not supported: " + connectionString );
    }

    /**
     * Returns the database type for an TelviRo {@link SessionFactory}.
     * 
     * @param sessionFactory
     *            {@code SessionFactory}
     * @return The {@code TelviRoSupportedDBMS} configured for the {@code sessionFactory}.
     * @throws TelviRoUnsupportedDatabaseException
     *             If the {@code sessionFactory} corresponds to an unsupported database.
     */
    public static TelviRoSupportedDBMS getDBType(SessionFactory sessionFactory)
    {
        // The type comes from the DataSource's configured URL, so no connection is opened.
        DataSource dataSource = SessionFactoryUtils.getDataSource( sessionFactory );

        return getDBType( dataSource );
    }

    public static TelviRoSupportedDBMS getDBType(DataSource dataSource)
    {
        String databaseURL;
        // Only BasicDataSource and TelviRoDataSource are handled. Any other DataSource type
        // fails the cast with a ClassCastException.
        if ( dataSource instanceof BasicDataSource )
        {
            databaseURL = ( (BasicDataSource) dataSource ).getUrl();
        }
        else
        {
            databaseURL = ( (TelviRoDataSource) dataSource ).getUrl();
        }
        return getDBType( databaseURL );
    }
}
