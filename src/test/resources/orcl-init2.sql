-- Second database of the cluster group: same table, other rows
CREATE TABLE emp(id NUMBER(10) PRIMARY KEY, name VARCHAR2(40), dept NUMBER(4), pay NUMBER(10,2), hired DATE, active CHAR(1));
INSERT INTO emp VALUES(11, 'abe', 10, 1000, TO_DATE('2024-01-01', 'yyyy-MM-dd'), 'T');
INSERT INTO emp VALUES(12, 'cal', 10, 1600, TO_DATE('2024-02-02', 'yyyy-MM-dd'), 'T');
INSERT INTO emp VALUES(13, 'zed', 20, 700, TO_DATE('2024-03-03', 'yyyy-MM-dd'), 'F');
