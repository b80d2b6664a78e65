-- Schema and rows for the Oracle layer on the H2 stand-in (MODE=Oracle); procedures are Java aliases
CREATE TABLE emp(id NUMBER(10) PRIMARY KEY, name VARCHAR2(40), dept NUMBER(4), pay NUMBER(10,2), hired DATE, active CHAR(1));
INSERT INTO emp VALUES(1, 'ann', 10, 1500.5, TO_DATE('2024-05-06 07:08:09', 'yyyy-MM-dd HH24:mi:ss'), 'T');
INSERT INTO emp VALUES(2, 'bob', 10, 1200, TO_DATE('2024-05-07', 'yyyy-MM-dd'), 'T');
INSERT INTO emp VALUES(3, 'cid', 20, 900, TO_DATE('2023-01-02', 'yyyy-MM-dd'), 'F');
INSERT INTO emp VALUES(4, 'dan', 20, 2100, TO_DATE('2022-03-04', 'yyyy-MM-dd'), 'T');
INSERT INTO emp VALUES(5, 'eve', 30, 1800, TO_DATE('2021-06-07', 'yyyy-MM-dd'), 'T');
INSERT INTO emp VALUES(6, 'fay', 30, 1100, TO_DATE('2020-08-09', 'yyyy-MM-dd'), 'F');
INSERT INTO emp VALUES(7, 'gus', 10, 1300, TO_DATE('2019-10-11', 'yyyy-MM-dd'), 'T');
CREATE ALIAS p_dept FOR 'com.brirazo.orcl123.OraProcs.pDept';
CREATE ALIAS p_pay FOR 'com.brirazo.orcl123.OraProcs.pPay';
CREATE ALIAS p_arr FOR 'com.brirazo.orcl123.OraProcs.pArr';
