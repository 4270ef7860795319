-- 停車場資料庫樣本 (car_parking.db)：臺北車站附近幾座停車場與板橋車站一座 (座標、車位數為約略值)。
-- App 讀 Traffic_CarParking (欄位順序即 CarParking_SQLite 的 SELECT * 讀取順序)；
-- City：10 臺北市、22 新北市；Type：1 有即時剩餘車位、2 無即時資訊。
-- 各停車場目前剩餘車位在後端替身 (stubs/server/backend/data/car_parking_space.json，同樣的 Id、City)。
-- PRAGMA user_version 即 CarParking_SQLite 的 DATABASE_VERSION。
PRAGMA user_version = 2;

CREATE TABLE Traffic_CarParking (
	Id TEXT,
	City INTEGER,
	Latitude REAL,
	Longitude REAL,
	Area TEXT,
	Name TEXT,
	Type TEXT,
	Summary TEXT,
	Address TEXT,
	Telephone TEXT,
	Payex TEXT,
	ServiceTime TEXT,
	TotalCar INTEGER,
	TotalMotor INTEGER,
	TotalBike INTEGER
);

INSERT INTO Traffic_CarParking VALUES ('001', 10, 25.04820, 121.51680, '中正區', '臺北車站地下停車場', '1', '地下3層，小型車停車場', '臺北市中正區北平西路3號', '02-23713558', '小型車計時每小時50元', '00:00:00~23:59:59', 580, 0, 0);
INSERT INTO Traffic_CarParking VALUES ('002', 10, 25.04950, 121.51700, '大同區', '京站停車場', '1', '京站時尚廣場地下停車場，汽機車', '臺北市大同區承德路一段1號', '02-25582929', '小型車計時每小時60元，機車計次20元', '00:00:00~23:59:59', 370, 300, 0);
INSERT INTO Traffic_CarParking VALUES ('003', 10, 25.04610, 121.51490, '中正區', '新光摩天大樓停車場', '1', '地下4層，小型車停車場', '臺北市中正區忠孝西路一段66號', '02-23895599', '小型車計時每小時60元', '07:00:00~23:00:00', 220, 0, 0);
INSERT INTO Traffic_CarParking VALUES ('004', 10, 25.04110, 121.51880, '中正區', '臺大醫院停車場', '1', '地下2層，汽機車', '臺北市中正區常德街1號', '02-23123456', '小型車計時每小時40元，機車計次20元', '00:00:00~23:59:59', 400, 200, 0);
INSERT INTO Traffic_CarParking VALUES ('005', 10, 25.04910, 121.51780, '大同區', '臺北車站北側機車停車場', '1', '平面機車停車場', '臺北市大同區市民大道一段', '02-27256000', '機車計次20元', '00:00:00~23:59:59', 0, 1200, 0);
INSERT INTO Traffic_CarParking VALUES ('006', 10, 25.04230, 121.51180, '中正區', '國軍英雄館停車場', '2', '平面停車場，汽機車', '臺北市中正區長沙街一段20號', '02-23319166', '小型車計時每小時40元，機車計次10元', '07:00:00~22:00:00', 120, 80, 0);
INSERT INTO Traffic_CarParking VALUES ('007', 10, 25.04900, 121.52050, '中正區', '市民大道大客車停車場', '1', '平面大型車停車場', '臺北市中正區市民大道一段', '02-27256000', '大型車計時每小時100元', '00:00:00~23:59:59', 30, 0, 0);
INSERT INTO Traffic_CarParking VALUES ('101', 22, 25.01410, 121.46350, '板橋區', '板橋車站地下停車場', '1', '地下3層，汽機車', '新北市板橋區縣民大道二段7號', '02-29601234', '小型車計時每小時30元，機車計次20元', '00:00:00~23:59:59', 600, 400, 0);
