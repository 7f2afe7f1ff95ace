-- Run by SQLBuilder/SQLPackager on the login (telviro) connection after createdb.sql and createuser.sql:
-- records the installed version that DatabaseUtilities.checkInstalledState compares with database.version.
INSERT INTO RELEASE_HISTORY (DB_VERSION, DESCRIPTION, STATUS, CURRENT_PKG, CURRENT_STMT) VALUES ('$USER_CURRENT_DATABASE_VERSION$', '$USER_CURRENT_DATABASE_VERSION_DESCRIPTION$', 'INSTALLED', 0, 0);
