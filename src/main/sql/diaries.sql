-- The database that Databases copies from the assets on the first start. The build makes
-- diaries-en.sqlite from this file, and diaries.sqlite from it and diaries-ja.sql.

CREATE TABLE diarybooks (
    _id INTEGER PRIMARY KEY AUTOINCREMENT,
    globalid CHAR(60) NOT NULL UNIQUE,
    title TEXT,
    coverid CHAR(60),
    pagebgid CHAR(60),
    passwd TEXT
);

-- registed is written as Databases.sqlDateFormat; an import that leaves it out gets the time now.
CREATE TABLE friends (
    _id INTEGER PRIMARY KEY AUTOINCREMENT,
    diarybookid CHAR(60) NOT NULL,
    globalid CHAR(50),
    name TEXT,
    mailaddr TEXT,
    registed TEXT NOT NULL DEFAULT (datetime('now', 'localtime'))
);

CREATE TABLE diarypages (
    _id INTEGER PRIMARY KEY AUTOINCREMENT,
    globalid CHAR(60) NOT NULL UNIQUE,
    diarybookid CHAR(60) NOT NULL,
    has_picture INTEGER,
    has_sound INTEGER,
    latitude REAL,
    longitude REAL
);

CREATE TABLE diarypage_histories (
    _id INTEGER PRIMARY KEY AUTOINCREMENT,
    diarypageid CHAR(60) NOT NULL,
    writerid CHAR(50),
    writername TEXT,
    editdate TEXT NOT NULL
);

CREATE TABLE diarypage_words (
    _id INTEGER PRIMARY KEY AUTOINCREMENT,
    diarypageid CHAR(60) NOT NULL,
    word TEXT
);

-- A page is as old as its first edit and as new as its last.
CREATE VIEW diarypages_view AS
    SELECT p._id, p.globalid, p.diarybookid, p.has_picture, p.has_sound, p.latitude, p.longitude,
        min(h.editdate) AS start_date, max(h.editdate) AS last_date
    FROM diarypages p LEFT JOIN diarypage_histories h ON h.diarypageid = p.globalid
    GROUP BY p.globalid;

CREATE VIEW diarybooks_view AS
    SELECT b._id, b.globalid, b.title, b.coverid, b.pagebgid, b.passwd,
        count(p.globalid) AS pages, min(p.start_date) AS start_date, max(p.last_date) AS last_date
    FROM diarybooks b LEFT JOIN diarypages_view p ON p.diarybookid = b.globalid
    GROUP BY b.globalid;

-- One row for each edit of a page, for search by writer and date.
CREATE VIEW diarypage_search_view AS
    SELECT h._id, p.globalid, p.diarybookid, h.writerid, h.writername, h.editdate,
        strftime('%Y/%m/%d %H:%M', h.editdate) AS editdate_str
    FROM diarypages p JOIN diarypage_histories h ON h.diarypageid = p.globalid;

-- The stock, filled again from the providers at every start.
CREATE TABLE covers (_id INTEGER PRIMARY KEY AUTOINCREMENT, globalid CHAR(60) NOT NULL UNIQUE, provider TEXT NOT NULL, comment TEXT);
CREATE TABLE pagebgs (_id INTEGER PRIMARY KEY AUTOINCREMENT, globalid CHAR(60) NOT NULL UNIQUE, provider TEXT NOT NULL, comment TEXT);
CREATE TABLE balloons (_id INTEGER PRIMARY KEY AUTOINCREMENT, globalid CHAR(60) NOT NULL UNIQUE, provider TEXT NOT NULL, comment TEXT,
    left INTEGER, top INTEGER, right INTEGER, bottom INTEGER, color INTEGER, noback INTEGER);
CREATE TABLE seals (_id INTEGER PRIMARY KEY AUTOINCREMENT, globalid CHAR(60) NOT NULL UNIQUE, provider TEXT NOT NULL, comment TEXT,
    byuser INTEGER NOT NULL DEFAULT 0);
CREATE TABLE ribbons (_id INTEGER PRIMARY KEY AUTOINCREMENT, globalid CHAR(60) NOT NULL UNIQUE, provider TEXT NOT NULL, comment TEXT);
CREATE TABLE stamps (_id INTEGER PRIMARY KEY AUTOINCREMENT, globalid CHAR(60) NOT NULL UNIQUE, provider TEXT NOT NULL, comment TEXT);
CREATE TABLE seal_templates (_id INTEGER PRIMARY KEY AUTOINCREMENT, globalid CHAR(60) NOT NULL UNIQUE, provider TEXT NOT NULL, comment TEXT);
CREATE TABLE page_templates (_id INTEGER PRIMARY KEY AUTOINCREMENT, globalid CHAR(60) NOT NULL UNIQUE, provider TEXT NOT NULL, comment TEXT);

-- The user's own seals: the template and the picture's place under it.
CREATE TABLE original_seals (
    _id INTEGER PRIMARY KEY AUTOINCREMENT,
    globalid CHAR(60) NOT NULL UNIQUE,
    comment TEXT,
    seal_template CHAR(60),
    trans_x REAL,
    trans_y REAL,
    scale_x REAL,
    scale_y REAL,
    angle REAL
);

-- The sample book and its page; StartupActivity lays the page's files from sampledata.scb.
INSERT INTO diarybooks (globalid, title, coverid, pagebgid, passwd)
    VALUES ('0000000000000000_0000000000000000_0000000000000000__10000001', 'Sample book', '0000000000000000_0000000000000000_0000000000000000__30000010', '0000000000000000_0000000000000000_0000000000000000__40000010', NULL);
INSERT INTO friends (diarybookid, globalid, name, mailaddr, registed)
    VALUES ('0000000000000000_0000000000000000_0000000000000000__10000001', '0000000000000000_0000000000000000_0000000000000000', 'Scrapbook', NULL, '2012-04-01 12:00:00');
INSERT INTO diarypages (globalid, diarybookid, has_picture, has_sound, latitude, longitude)
    VALUES ('0000000000000000_0000000000000000_0000000000000000__20000001', '0000000000000000_0000000000000000_0000000000000000__10000001', 1, 0, NULL, NULL);
INSERT INTO diarypage_histories (diarypageid, writerid, writername, editdate)
    VALUES ('0000000000000000_0000000000000000_0000000000000000__20000001', '0000000000000000_0000000000000000_0000000000000000', 'Scrapbook', '2012-04-01 12:00:00');
INSERT INTO diarypage_words (diarypageid, word) VALUES ('0000000000000000_0000000000000000_0000000000000000__20000001', 'Welcome to your scrapbook!');
