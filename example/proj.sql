-- The H2 source "proj" (in memory): projects and their tasks; project leads are employees of "hr".
-- The H2 URL runs this script on every connection (INIT=RUNSCRIPT), so it only creates what is missing.
CREATE TABLE IF NOT EXISTS proj (id INTEGER PRIMARY KEY, pname VARCHAR(20) NOT NULL, lead INTEGER, budget DOUBLE)
  AS SELECT * FROM (VALUES (1, 'X', 1, 100.0), (2, 'Y', 3, 250.5), (3, 'Z', 9, 80.0));
CREATE TABLE IF NOT EXISTS task (id INTEGER PRIMARY KEY, proj INTEGER REFERENCES proj(id), title VARCHAR(20), hours INTEGER)
  AS SELECT * FROM (VALUES (1, 1, 'plan', 10), (2, 1, 'build', 30), (3, 2, 'test', 5));
