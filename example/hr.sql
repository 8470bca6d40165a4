-- The HSQLDB source "hr" (in memory): departments and employees.
-- The try runs it in SqlTool on jdbc:hsqldb:mem:hr, then joins the virtual database with \j.
CREATE TABLE dept (id INTEGER PRIMARY KEY, name VARCHAR(20) NOT NULL);
CREATE TABLE emp (id INTEGER PRIMARY KEY, name VARCHAR(20) NOT NULL, dept INTEGER REFERENCES dept(id), salary DECIMAL(8,2));
INSERT INTO dept VALUES (1, 'Sales'), (2, 'Research');
INSERT INTO emp VALUES (1, 'Ann', 1, 5000), (2, 'Bob', 2, 4000), (3, 'Cy', 2, 4500), (4, 'Dee', NULL, 3000);
COMMIT;
\j SA jdbc:unity://example/sources.xml
