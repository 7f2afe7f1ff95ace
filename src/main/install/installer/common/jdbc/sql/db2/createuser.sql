-- Run by SQLBuilder/SQLPackager on the admin (dba) connection; $...$ are SQLBuilder's tokens.
-- What the login account may do in its database.

-- privileges
GRANT CONNECT ON DATABASE TO USER $USER_DATABASE_TELVIRO_ACCOUNT$;
GRANT DBADM ON DATABASE TO USER $USER_DATABASE_TELVIRO_ACCOUNT$;
