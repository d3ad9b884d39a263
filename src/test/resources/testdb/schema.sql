-- Test database of the shared fixture (testdb.TestDatabase): the application's own tables
-- behind the resource collections "content" and "users".
CREATE TABLE CONTENT (
  ID VARCHAR(32) PRIMARY KEY,
  TITLE VARCHAR(100),
  CATEGORY VARCHAR(32),
  AUDIENCE VARCHAR(32),
  PRIORITY INT,
  PRICE DOUBLE,
  PUBLISHED TIMESTAMP
);
INSERT INTO CONTENT VALUES ('c1', 'Match report', 'sports', 'all', 3, 10.0, TIMESTAMP '2026-01-10 00:00:00');
INSERT INTO CONTENT VALUES ('c2', 'Season tickets', 'sports', 'gold', 1, 120.0, TIMESTAMP '2026-02-01 00:00:00');
INSERT INTO CONTENT VALUES ('c3', 'New album', 'music', 'all', 2, 15.0, TIMESTAMP '2026-03-05 00:00:00');
INSERT INTO CONTENT VALUES ('c4', 'Concert VIP', 'music', 'gold', 1, 90.0, TIMESTAMP '2026-04-12 00:00:00');
INSERT INTO CONTENT VALUES ('c5', 'Morning brief', 'news', 'all', 5, 0.0, TIMESTAMP '2026-05-20 00:00:00');
INSERT INTO CONTENT VALUES ('c6', 'Market outlook', 'news', 'silver', 4, 5.0, TIMESTAMP '2026-06-30 00:00:00');
CREATE TABLE USERS (
  ID VARCHAR(32) PRIMARY KEY,
  NAME VARCHAR(100),
  AGE INT,
  STATUS VARCHAR(32),
  CITY VARCHAR(64),
  INTEREST VARCHAR(32)
);
INSERT INTO USERS VALUES ('alice', 'Alice', 34, 'gold', 'Paris', 'sports');
INSERT INTO USERS VALUES ('bob', 'Bob', 19, 'silver', 'Rome', 'music');
INSERT INTO USERS VALUES ('carol', 'Carol', 52, 'gold', 'Rome', 'news');
