-- Asset databases src/main/assets/mp3.db, mp3-en.db and mp3-zh.db, made by build/make-db.sh.
-- The schema is the one NovelDatabaseHelper finds before runMigrations: the 'migration' row is
-- 0, so migrateV1..V5 run on the copy (V1 empties recent and adds voice, V3 makes fav_novel,
-- V4 novel_additional, V5 tbl_dictionary). The script first fills temp.lang with the language
-- ('vn', 'en' or 'zh'); the rows below are kept for that language only.

CREATE TABLE options (key TEXT UNIQUE, value TEXT);
CREATE TABLE novel (novel_id TEXT UNIQUE, novel_name TEXT, novel_slug TEXT, image_big TEXT, image_small TEXT,
    artist TEXT, pageviews INTEGER, novel_categories TEXT, novel_status INTEGER, current_playpos INTEGER,
    created_at TEXT, updated_at TEXT);
CREATE TABLE recent_novel AS SELECT * FROM novel WHERE 0;
CREATE UNIQUE INDEX recent_novel_id ON recent_novel(novel_id);
CREATE TABLE download_novel AS SELECT * FROM novel WHERE 0;
CREATE UNIQUE INDEX download_novel_id ON download_novel(novel_id);
CREATE TABLE recent (id TEXT UNIQUE, url TEXT, name TEXT, created_at TEXT, updated_at TEXT, novel_id TEXT,
    volume TEXT, novel_name TEXT);
CREATE TABLE download_song (id TEXT UNIQUE, volume TEXT, name TEXT, url TEXT, novel_id TEXT, novel_name TEXT,
    created_at TEXT DEFAULT CURRENT_TIMESTAMP, updated_at TEXT DEFAULT CURRENT_TIMESTAMP);

INSERT INTO options (key, value) VALUES ('migration', '0');

-- novel_categories is "id," per category (loadNovels matches "%<id>,%"); novel_status 2 = completed.
CREATE TEMP TABLE seed (lang TEXT, novel_id TEXT, novel_name TEXT, novel_slug TEXT, artist TEXT, pageviews INTEGER,
    novel_categories TEXT, novel_status INTEGER, created_at TEXT, updated_at TEXT);
INSERT INTO seed VALUES
    ('vn', '1', 'Sơn Tinh Thủy Tinh', 'son-tinh-thuy-tinh', 'Dân gian', 4210, '40,39,', 2, '2023-01-05 08:00:00', '2024-06-01 08:00:00'),
    ('vn', '3', 'Tấm Cám', 'tam-cam', 'Dân gian', 7650, '40,35,', 2, '2023-03-15 09:00:00', '2024-05-01 08:00:00'),
    ('vn', '5', 'Tu Tiên Ký: Đạo Tâm', 'tu-tien-ky-dao-tam', 'Thanh Vân Tử', 12800, '33,36,', 1, '2024-02-14 07:00:00', '2024-04-01 08:00:00'),
    ('vn', '16', 'Phàm Nhân Nghịch Thiên', 'pham-nhan-nghich-thien', 'Thanh Vân Tử', 15400, '33,', 1, '2024-08-08 08:00:00', '2024-03-01 08:00:00'),
    ('en', '101', 'The Silent Lighthouse', 'the-silent-lighthouse', 'Mara Quill', 9100, '33,36,', 1, '2024-01-05 08:00:00', '2024-06-01 08:00:00'),
    ('en', '102', 'Roads of Ash', 'roads-of-ash', 'Tom Reed', 8800, '36,', 2, '2024-01-04 08:00:00', '2024-05-20 08:00:00'),
    ('en', '103', 'A Garden Under Glass', 'a-garden-under-glass', 'Ivy North', 7600, '33,', 2, '2024-01-03 08:00:00', '2024-05-10 08:00:00'),
    ('zh', '201', '山海灯塔', 'shan-hai-deng-ta', '林川', 9100, '33,36,', 1, '2024-01-05 08:00:00', '2024-06-01 08:00:00'),
    ('zh', '202', '灰烬之路', 'hui-jin-zhi-lu', '周远', 8800, '36,', 2, '2024-01-04 08:00:00', '2024-05-20 08:00:00'),
    ('zh', '203', '玻璃花园', 'bo-li-hua-yuan', '苏禾', 7600, '33,', 2, '2024-01-03 08:00:00', '2024-05-10 08:00:00');

-- Covers are files under src/main/assets/cover (no network needed to show them).
INSERT INTO novel SELECT novel_id, novel_name, novel_slug, 'file:///android_asset/cover/' || novel_id || '.png',
    'file:///android_asset/cover/' || novel_id || '.png', artist, pageviews, novel_categories, novel_status, 0,
    created_at, updated_at FROM seed WHERE lang = (SELECT value FROM temp.lang);

-- The first novel was last played at its second chapter (online position in current_playpos).
INSERT INTO recent_novel SELECT novel_id, novel_name, novel_slug, image_big, image_small, artist, pageviews,
    novel_categories, 0, 1, created_at, '2024-06-02 08:00:00' FROM novel ORDER BY pageviews DESC LIMIT 1;

-- Three chapters a novel (migrateV1 empties this table; the chapter list then fetches them again).
INSERT INTO recent (id, url, name, created_at, updated_at, novel_id, volume, novel_name)
    SELECT novel_id * 1000 + v, 'https://cdn.invalid/cdn/' || novel_slug || '/' || v || '.mp3',
    'Chapter ' || v, created_at, updated_at, novel_id, v, novel_name
    FROM novel, (SELECT 1 AS v UNION ALL SELECT 2 UNION ALL SELECT 3);
