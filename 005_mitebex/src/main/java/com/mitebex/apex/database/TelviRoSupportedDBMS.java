/*
 * Lists the database products the code recognises. Each gives a lowercase prefix and a driver
 * keyword. UNSUPPORTED returns a null prefix and inherits the empty driver keyword from the base
 * method.
 */
package com.mitebex.apex.database;

public enum TelviRoSupportedDBMS {
    ORACLE {
        public String getPrefix() { return "oracle"; }
        public String getDriverKeyword() { return "Oracle"; }
    },
    SQLSERVER {
        public String getPrefix() { return "sqlserver"; }
        public String getDriverKeyword() { return "SQL Server"; }
    },
    DB2 {
        public String getPrefix() { return "db2"; }
        public String getDriverKeyword() { return "DB2"; }
    },
    UNSUPPORTED {
        public String getPrefix() { return null; }
    };
    
    public abstract String getPrefix();
    public String getDriverKeyword() { return ""; }
}
