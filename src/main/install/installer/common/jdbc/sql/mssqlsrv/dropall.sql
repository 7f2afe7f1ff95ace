-- Run by SQLBuilder/SQLPackager on the admin (dba) connection; $...$ are SQLBuilder's tokens.
-- Removes what createdb.sql and createuser.sql made.

-- database and login account
USE master;
DROP DATABASE $USER_DATABASE_DB_NAME$;
EXEC sp_droplogin '$USER_DATABASE_TELVIRO_ACCOUNT$';
