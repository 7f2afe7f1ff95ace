-- Run by SQLBuilder/SQLPackager on the admin (dba) connection; $...$ are SQLBuilder's tokens.
-- What the login account may do in its database.

-- privileges
EXEC sp_addrolemember 'db_owner', '$USER_DATABASE_TELVIRO_ACCOUNT$';
