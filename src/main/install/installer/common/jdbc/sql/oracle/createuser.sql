-- Run by SQLBuilder/SQLPackager on the admin (dba) connection; $...$ are SQLBuilder's tokens.
-- What the login account may do in its database.

-- privileges
GRANT CREATE SESSION, CREATE TABLE, CREATE SEQUENCE, CREATE VIEW TO "$USER_DATABASE_TELVIRO_ACCOUNT$";
