-- Point and incentive rates of the point pages: points are a percent of the slip total (sales and
-- returns per item, collections per kind); incentives are won per point (sales: one rate; collections:
-- the rate of the highest band whose collection rate, in percent, the employee reached).
CREATE TABLE POINTRATE(ITEMSEQ VARCHAR PRIMARY KEY, RATE DECIMAL(5,2));
INSERT INTO POINTRATE VALUES('5001', 2.0), ('5002', 1.0), ('5003', 1.0), ('5004', 1.5), ('5005', 2.5), ('5006', 0.5),
  ('5007', 3.0), ('5008', 1.0);
CREATE TABLE COLPOINTRATE(COLDIV VARCHAR PRIMARY KEY, RATE DECIMAL(5,2));
INSERT INTO COLPOINTRATE VALUES('8017001', 2.0), ('8017002', 0.5), ('8017003', 1.5), ('8017004', 1.0), ('8017005', 1.0);
CREATE TABLE INCENTIVERATE(KIND VARCHAR, MINRATE DECIMAL(6,1), RATE DECIMAL(5,2));
INSERT INTO INCENTIVERATE VALUES('S', 0, 0.5), ('C', 0, 0), ('C', 50, 0.5), ('C', 80, 1.0), ('C', 100, 1.2);
