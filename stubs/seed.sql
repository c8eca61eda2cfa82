-- Seed database of the viewer stand-in's SQL data source StdConnect (RIS_View.CHostFrame runs it at start).
DROP TABLE IF EXISTS EIGENTUEMER;
CREATE TABLE EIGENTUEMER (NAME VARCHAR(80), ORT VARCHAR(80));
INSERT INTO EIGENTUEMER VALUES ('Stadt Musterstadt', 'Musterstadt');
INSERT INTO EIGENTUEMER VALUES ('Forstbetrieb Nord', 'Waldheim');
