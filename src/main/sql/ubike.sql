-- YouBike 站點與河濱公園 (台北車站附近), SQLite.java 讀取 station / park 兩表.
-- _ID 由 0 起, 與 UbikeDataAPI 回傳 products 的順序相同.
CREATE TABLE android_metadata (locale TEXT);
INSERT INTO android_metadata VALUES ('zh_TW');

CREATE TABLE station (
	_ID INTEGER PRIMARY KEY,
	name TEXT,
	latitude DOUBLE,
	longitude DOUBLE,
	park INTEGER,
	bike INTEGER,
	address TEXT,
	distance DOUBLE
);
INSERT INTO station VALUES (0, '捷運台北車站(M8出口)', 25.046254, 121.517532, 20, 18, '中正區忠孝西路一段/館前路口', 0);
INSERT INTO station VALUES (1, '捷運善導寺站(1號出口)', 25.044719, 121.523083, 16, 14, '中正區忠孝東路一段/紹興北街口', 0);
INSERT INTO station VALUES (2, '捷運台大醫院站(4號出口)', 25.041790, 121.516320, 12, 10, '中正區公園路/常德街口', 0);
INSERT INTO station VALUES (3, '二二八和平公園', 25.040590, 121.514960, 14, 16, '中正區凱達格蘭大道3號', 0);
INSERT INTO station VALUES (4, '捷運北門站(2號出口)', 25.049230, 121.510540, 10, 12, '大同區塔城街/忠孝西路口', 0);
INSERT INTO station VALUES (5, '捷運西門站(3號出口)', 25.042400, 121.508100, 22, 18, '萬華區中華路一段/漢中街口', 0);
INSERT INTO station VALUES (6, '華山文創園區', 25.044180, 121.529490, 18, 20, '中正區八德路一段1號', 0);
INSERT INTO station VALUES (7, '捷運中山站(2號出口)', 25.052330, 121.520380, 20, 16, '中山區南京西路/中山北路口', 0);
INSERT INTO station VALUES (8, '捷運雙連站(2號出口)', 25.057640, 121.520730, 14, 12, '大同區民生西路/承德路口', 0);

CREATE TABLE park (
	_ID INTEGER PRIMARY KEY,
	park TEXT,
	location TEXT,
	latitude DOUBLE,
	longitude DOUBLE,
	distance DOUBLE
);
INSERT INTO park VALUES (0, '延平河濱公園', '大同區環河北路一段(大稻埕碼頭)', 25.056460, 121.508260, 0);
INSERT INTO park VALUES (1, '馬場町紀念公園', '萬華區水源路/青年路口', 25.025100, 121.507600, 0);
INSERT INTO park VALUES (2, '華中河濱公園', '萬華區華中橋旁(新店溪畔)', 25.022990, 121.497620, 0);
INSERT INTO park VALUES (3, '古亭河濱公園', '中正區水源路(中正橋下)', 25.017900, 121.521900, 0);
INSERT INTO park VALUES (4, '大佳河濱公園', '中山區濱江街(大直橋旁)', 25.074300, 121.533700, 0);
INSERT INTO park VALUES (5, '美堤河濱公園', '中山區大直(基隆河畔)', 25.077870, 121.548920, 0);
