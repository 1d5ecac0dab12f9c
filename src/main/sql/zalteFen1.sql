-- The prebuilt database that Database copies from the app's assets: the mosques with their
-- coordinates, and each mosque's iqama times for every day, stored under the year 2000.
CREATE TABLE mosque (_id INTEGER PRIMARY KEY, lmmosquename TEXT, lmaddress TEXT, lmcity TEXT,
    lmstate TEXT, lmzip TEXT, lmcountry TEXT, lmtimezone TEXT, latitude REAL, longitude REAL);
INSERT INTO mosque VALUES
    (1, 'Muslim Community Association', '3003 Scott Blvd', 'Santa Clara', 'CA', '95054', 'USA', 'America/Los_Angeles', 37.38, -121.96),
    (2, 'Al Medina Education Center', '5445 Central Ave #3', 'Newark', 'CA', '94560', 'USA', 'America/Los_Angeles', 37.53, -122.03),
    (3, 'Al Noor', '1755 Catherine Street', 'Santa Clara', 'CA', '95050', 'USA', 'America/Los_Angeles', 37.35, -121.95),
    (4, 'Islamic Center of Fremont', '4039 Irvington Ave', 'Fremont', 'CA', '94538', 'USA', 'America/Los_Angeles', 37.52, -121.96),
    (5, 'Islamic Society of East Bay', '33330 Peace Terrace', 'Fremont', 'CA', '94555', 'USA', 'America/Los_Angeles', 37.58, -122.06),
    (6, 'Masjid Ul Haqq', '228 N Ellsworth Ave', 'San Mateo', 'CA', '94401', 'USA', 'America/Los_Angeles', 37.57, -122.32),
    (7, 'Muslim Community Center of East Bay', '5724 W Las Positas Blvd', 'Pleasanton', 'CA', '94588', 'USA', 'America/Los_Angeles', 37.69, -121.90),
    (8, 'SBIA Evergreen', '325 North 3rd Street', 'San Jose', 'CA', '95112', 'USA', 'America/Los_Angeles', 37.34, -121.89),
    (9, 'San Ramon Valley Islamic Center', '2232 Camino Ramon', 'San Ramon', 'CA', '94583', 'USA', 'America/Los_Angeles', 37.77, -121.97),
    (10, 'South Bay Islamic Association', '325 North 3rd Street', 'San Jose', 'CA', '95112', 'USA', 'America/Los_Angeles', 37.34, -121.89),
    (11, 'West Valley Muslim Association', '12370 Saratoga Sunnyvale Rd', 'Saratoga', 'CA', '95070', 'USA', 'America/Los_Angeles', 37.28, -122.03),
    (12, 'Yaseen Foundation', '621 Masonic Way', 'Belmont', 'CA', '94002', 'USA', 'America/Los_Angeles', 37.52, -122.28);

-- Times are 24-hour "HH:mm"; each mosque holds its iqama two minutes per id after the first one.
CREATE TABLE prayerschedule (_id INTEGER PRIMARY KEY, lmdate TEXT, lmmosqueid INTEGER,
    lmfajr TEXT, lmsunrise TEXT, lmdhuhr TEXT, lmasr TEXT, lmmaghrib TEXT, lmisha TEXT);
WITH RECURSIVE day(d) AS (
    SELECT '2000-01-01' UNION ALL SELECT date(d, '+1 day') FROM day WHERE d < '2000-12-31'),
month(m, fajr, sunrise, dhuhr, asr, maghrib, isha) AS (VALUES
    (1, '06:15', '07:22', '12:30', '15:15', '17:20', '18:45'),
    (2, '06:00', '07:05', '12:30', '15:40', '17:50', '19:10'),
    (3, '06:00', '07:15', '13:30', '16:45', '19:15', '20:30'),
    (4, '05:45', '06:40', '13:30', '17:00', '19:40', '21:00'),
    (5, '05:15', '06:10', '13:30', '17:15', '20:05', '21:30'),
    (6, '05:00', '05:50', '13:30', '17:30', '20:30', '21:50'),
    (7, '05:15', '06:05', '13:30', '17:30', '20:30', '21:50'),
    (8, '05:40', '06:30', '13:30', '17:15', '20:00', '21:20'),
    (9, '06:00', '06:55', '13:30', '16:45', '19:20', '20:40'),
    (10, '06:15', '07:20', '13:15', '16:15', '18:40', '20:00'),
    (11, '06:00', '06:55', '12:30', '15:00', '17:05', '18:30'),
    (12, '06:15', '07:15', '12:30', '15:00', '17:00', '18:30'))
INSERT INTO prayerschedule (lmdate, lmmosqueid, lmfajr, lmsunrise, lmdhuhr, lmasr, lmmaghrib, lmisha)
SELECT d, _id, strftime('%H:%M', fajr, shift), strftime('%H:%M', sunrise, shift),
    strftime('%H:%M', dhuhr, shift), strftime('%H:%M', asr, shift),
    strftime('%H:%M', maghrib, shift), strftime('%H:%M', isha, shift)
FROM day JOIN month ON m = CAST(strftime('%m', d) AS INTEGER)
CROSS JOIN (SELECT _id, ((_id - 1) * 2) || ' minutes' AS shift FROM mosque);
