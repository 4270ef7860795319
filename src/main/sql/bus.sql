-- 公車資料庫樣本 (bus.db)：臺北車站附近的幾條路線，去程(goBack 0)與回程(goBack 1)各一份站序。
-- App 讀 bus_route / bus_stop；後端替身另讀 bus_schedule (發車時刻) 與 bus_car (車輛) 算出到站時間。
-- PRAGMA user_version 為此資料的版本，與後端替身 Traffic_UpdateCheck 的 Traffic_stop VersionCode (stubs/server/backend/data/app.json) 相同。
PRAGMA user_version = 2;

CREATE TABLE bus_route (
	routeID TEXT PRIMARY KEY,
	city TEXT,
	routeZh TEXT,
	departureZh TEXT,
	destinationZh TEXT,
	pathAttributeId TEXT,
	pathAttributeZh TEXT
);

CREATE TABLE bus_stop (
	stopID TEXT,
	routeID TEXT,
	goBack TEXT,
	SeqNo INTEGER,
	stopZh TEXT,
	Lat REAL,
	Lon REAL,
	city TEXT
);

-- firstBus/lastBus：起點發車時刻 (HH:MM)，headway：班距(分)，stopMinutes：每站行駛(分)，days：營運星期 (0=日)
CREATE TABLE bus_schedule (
	routeID TEXT,
	goBack TEXT,
	firstBus TEXT,
	lastBus TEXT,
	headway INTEGER,
	stopMinutes INTEGER,
	days TEXT
);

-- 依發車順序輪流出車；lowFloor 1 為低地板
CREATE TABLE bus_car (
	routeID TEXT,
	goBack TEXT,
	plate TEXT,
	lowFloor INTEGER
);

INSERT INTO bus_route VALUES ('10307', '10', '307', '撫遠街', '板橋前站', '10307', '307');
INSERT INTO bus_route VALUES ('10262', '10', '262', '民生社區', '中和', '10262', '262');
INSERT INTO bus_route VALUES ('10911', '10', '忠孝幹線', '南港', '新莊', '10911', '忠孝幹線');
INSERT INTO bus_route VALUES ('22965', '22', '965', '板橋', '金瓜石', '22965', '965');

-- 307 去程 撫遠街 → 板橋前站
INSERT INTO bus_stop VALUES ('30701', '10307', '0', 1, '撫遠街', 25.05585, 121.57083, '10');
INSERT INTO bus_stop VALUES ('30702', '10307', '0', 2, '捷運善導寺站', 25.04461, 121.52329, '10');
INSERT INTO bus_stop VALUES ('30703', '10307', '0', 3, '臺北車站(忠孝)', 25.04630, 121.51690, '10');
INSERT INTO bus_stop VALUES ('30704', '10307', '0', 4, '北門', 25.04768, 121.51145, '10');
INSERT INTO bus_stop VALUES ('30705', '10307', '0', 5, '捷運西門站', 25.04198, 121.50798, '10');
INSERT INTO bus_stop VALUES ('30706', '10307', '0', 6, '板橋前站', 25.01418, 121.46405, '10');
-- 307 回程 板橋前站 → 撫遠街
INSERT INTO bus_stop VALUES ('30711', '10307', '1', 1, '板橋前站', 25.01432, 121.46422, '10');
INSERT INTO bus_stop VALUES ('30712', '10307', '1', 2, '捷運西門站', 25.04215, 121.50815, '10');
INSERT INTO bus_stop VALUES ('30713', '10307', '1', 3, '北門', 25.04790, 121.51160, '10');
INSERT INTO bus_stop VALUES ('30714', '10307', '1', 4, '臺北車站(忠孝)', 25.04655, 121.51740, '10');
INSERT INTO bus_stop VALUES ('30715', '10307', '1', 5, '捷運善導寺站', 25.04482, 121.52310, '10');
INSERT INTO bus_stop VALUES ('30716', '10307', '1', 6, '撫遠街', 25.05600, 121.57068, '10');

-- 262 去程 民生社區 → 中和
INSERT INTO bus_stop VALUES ('26201', '10262', '0', 1, '民生社區', 25.05840, 121.55957, '10');
INSERT INTO bus_stop VALUES ('26202', '10262', '0', 2, '捷運中山站', 25.05262, 121.52045, '10');
INSERT INTO bus_stop VALUES ('26203', '10262', '0', 3, '臺北車站(忠孝)', 25.04641, 121.51772, '10');
INSERT INTO bus_stop VALUES ('26204', '10262', '0', 4, '捷運臺大醫院站', 25.04120, 121.51618, '10');
INSERT INTO bus_stop VALUES ('26205', '10262', '0', 5, '捷運中正紀念堂站', 25.03263, 121.51825, '10');
INSERT INTO bus_stop VALUES ('26206', '10262', '0', 6, '捷運永安市場站', 25.00290, 121.51104, '10');
-- 262 回程 中和 → 民生社區
INSERT INTO bus_stop VALUES ('26211', '10262', '1', 1, '捷運永安市場站', 25.00305, 121.51120, '10');
INSERT INTO bus_stop VALUES ('26212', '10262', '1', 2, '捷運中正紀念堂站', 25.03280, 121.51842, '10');
INSERT INTO bus_stop VALUES ('26213', '10262', '1', 3, '捷運臺大醫院站', 25.04140, 121.51635, '10');
INSERT INTO bus_stop VALUES ('26214', '10262', '1', 4, '臺北車站(忠孝)', 25.04660, 121.51790, '10');
INSERT INTO bus_stop VALUES ('26215', '10262', '1', 5, '捷運中山站', 25.05280, 121.52062, '10');
INSERT INTO bus_stop VALUES ('26216', '10262', '1', 6, '民生社區', 25.05858, 121.55975, '10');

-- 忠孝幹線 去程 南港 → 新莊
INSERT INTO bus_stop VALUES ('91101', '10911', '0', 1, '南港車站', 25.05300, 121.60660, '10');
INSERT INTO bus_stop VALUES ('91102', '10911', '0', 2, '捷運善導寺站', 25.04465, 121.52345, '10');
INSERT INTO bus_stop VALUES ('91103', '10911', '0', 3, '臺北車站(忠孝)', 25.04633, 121.51705, '10');
INSERT INTO bus_stop VALUES ('91104', '10911', '0', 4, '北門', 25.04770, 121.51130, '10');
INSERT INTO bus_stop VALUES ('91105', '10911', '0', 5, '捷運新莊站', 25.03610, 121.45240, '10');
-- 忠孝幹線 回程 新莊 → 南港
INSERT INTO bus_stop VALUES ('91111', '10911', '1', 1, '捷運新莊站', 25.03625, 121.45258, '10');
INSERT INTO bus_stop VALUES ('91112', '10911', '1', 2, '北門', 25.04793, 121.51175, '10');
INSERT INTO bus_stop VALUES ('91113', '10911', '1', 3, '臺北車站(忠孝)', 25.04657, 121.51755, '10');
INSERT INTO bus_stop VALUES ('91114', '10911', '1', 4, '捷運善導寺站', 25.04485, 121.52325, '10');
INSERT INTO bus_stop VALUES ('91115', '10911', '1', 5, '南港車站', 25.05318, 121.60678, '10');

-- 965 去程 板橋 → 金瓜石 (新北市)
INSERT INTO bus_stop VALUES ('96501', '22965', '0', 1, '板橋公車站', 25.01445, 121.46360, '22');
INSERT INTO bus_stop VALUES ('96502', '22965', '0', 2, '捷運西門站', 25.04205, 121.50830, '22');
INSERT INTO bus_stop VALUES ('96503', '22965', '0', 3, '中山堂', 25.04300, 121.51020, '22');
INSERT INTO bus_stop VALUES ('96504', '22965', '0', 4, '臺北車站(忠孝)', 25.04636, 121.51720, '22');
INSERT INTO bus_stop VALUES ('96505', '22965', '0', 5, '捷運善導寺站', 25.04468, 121.52360, '22');
INSERT INTO bus_stop VALUES ('96506', '22965', '0', 6, '金瓜石', 25.10710, 121.85760, '22');
-- 965 回程 金瓜石 → 板橋
INSERT INTO bus_stop VALUES ('96511', '22965', '1', 1, '金瓜石', 25.10725, 121.85775, '22');
INSERT INTO bus_stop VALUES ('96512', '22965', '1', 2, '捷運善導寺站', 25.04488, 121.52340, '22');
INSERT INTO bus_stop VALUES ('96513', '22965', '1', 3, '臺北車站(忠孝)', 25.04662, 121.51770, '22');
INSERT INTO bus_stop VALUES ('96514', '22965', '1', 4, '中山堂', 25.04318, 121.51038, '22');
INSERT INTO bus_stop VALUES ('96515', '22965', '1', 5, '捷運西門站', 25.04222, 121.50848, '22');
INSERT INTO bus_stop VALUES ('96516', '22965', '1', 6, '板橋公車站', 25.01460, 121.46375, '22');

INSERT INTO bus_schedule VALUES ('10307', '0', '05:30', '22:30', 8, 4, '0123456');
INSERT INTO bus_schedule VALUES ('10307', '1', '05:40', '22:40', 8, 4, '0123456');
INSERT INTO bus_schedule VALUES ('10262', '0', '05:50', '22:50', 12, 5, '0123456');
INSERT INTO bus_schedule VALUES ('10262', '1', '06:00', '23:00', 12, 5, '0123456');
INSERT INTO bus_schedule VALUES ('10911', '0', '06:00', '23:00', 10, 6, '0123456');
INSERT INTO bus_schedule VALUES ('10911', '1', '06:00', '23:00', 10, 6, '0123456');
INSERT INTO bus_schedule VALUES ('22965', '0', '06:00', '21:00', 30, 10, '0123456');
INSERT INTO bus_schedule VALUES ('22965', '1', '06:30', '21:30', 30, 10, '0123456');

INSERT INTO bus_car VALUES ('10307', '0', 'KKA-3071', 1);
INSERT INTO bus_car VALUES ('10307', '0', 'KKA-3072', 0);
INSERT INTO bus_car VALUES ('10307', '0', 'KKA-3073', 1);
INSERT INTO bus_car VALUES ('10307', '1', 'KKA-3075', 1);
INSERT INTO bus_car VALUES ('10307', '1', 'KKA-3076', 0);
INSERT INTO bus_car VALUES ('10307', '1', 'KKA-3077', 0);
INSERT INTO bus_car VALUES ('10262', '0', 'EAL-2621', 0);
INSERT INTO bus_car VALUES ('10262', '0', 'EAL-2622', 1);
INSERT INTO bus_car VALUES ('10262', '1', 'EAL-2625', 1);
INSERT INTO bus_car VALUES ('10262', '1', 'EAL-2626', 0);
INSERT INTO bus_car VALUES ('10911', '0', 'KKB-9111', 1);
INSERT INTO bus_car VALUES ('10911', '0', 'KKB-9112', 1);
INSERT INTO bus_car VALUES ('10911', '1', 'KKB-9115', 1);
INSERT INTO bus_car VALUES ('10911', '1', 'KKB-9116', 0);
INSERT INTO bus_car VALUES ('22965', '0', 'FAB-9651', 0);
INSERT INTO bus_car VALUES ('22965', '1', 'FAB-9655', 1);
