-- Stand-in for the chat server's MySQL database: the part of its user table that the app and
-- the XMPP stand-in (ChatServer) read. An account is a row: INSERT INTO ofuser VALUES ('+911234', 'secret');
CREATE DATABASE IF NOT EXISTS openfire;
CREATE TABLE IF NOT EXISTS openfire.ofuser (username VARCHAR(64) PRIMARY KEY, plainPassword VARCHAR(64) NOT NULL);
CREATE USER IF NOT EXISTS 'myuser'@'localhost' IDENTIFIED BY 'DB_PASSWORD';
CREATE USER IF NOT EXISTS 'myuser'@'127.0.0.1' IDENTIFIED BY 'DB_PASSWORD';
GRANT ALL ON openfire.* TO 'myuser'@'localhost';
GRANT ALL ON openfire.* TO 'myuser'@'127.0.0.1';
