-- Visit plans per employee and day (SEQNO numbers a day's plans), with the GPS position sent on the
-- visit (LAT, LON) and the result (RESULTPUR: the purposes done, ';'-separated; RTIME: when it was
-- registered). CUSTSEQ '0' is a new customer without a code.
CREATE TABLE VISITPLAN(PLANDATE VARCHAR, EMPSEQ VARCHAR, SEQNO INT, CUSTSEQ VARCHAR, CUSTNAME VARCHAR, TIME VARCHAR,
  PLANSAL INT, PLANCOL INT, PURCODE VARCHAR, MEMO VARCHAR, LAT VARCHAR, LON VARCHAR, RESULTPUR VARCHAR, RTIME VARCHAR,
  PRIMARY KEY(PLANDATE, EMPSEQ, SEQNO)) AS SELECT * FROM CSVREAD('${data}/schedule.csv', NULL, 'charset=UTF-8');
