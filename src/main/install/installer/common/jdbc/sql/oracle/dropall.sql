-- Run by SQLBuilder/SQLPackager on the admin (dba) connection; $...$ are SQLBuilder's tokens.
-- Removes what createdb.sql and createuser.sql made.

-- database and login account
DROP USER "$USER_DATABASE_TELVIRO_ACCOUNT$" CASCADE;
DROP TABLESPACE $USER_DATABASE_DB_NAME$ INCLUDING CONTENTS AND DATAFILES;
