-- Schema for the bundled asset "com.selriro.churchapp.sqlite"
-- (opened by com.cyreza.base.AiDb; copied from assets on first run).
-- The build makes the asset from this file (pom.xml, python3's sqlite3).
-- 15 tables, no rows: AiDb.checkDatabaseForV2 empties config_lookup on a fresh install, and the
-- first sync copies the content server's rows in.

BEGIN TRANSACTION;

-- Key/value settings. No primary key on purpose: the initial sync copies this table first
-- with INSERT ... SELECT, and a failed copy stops every table after it.
-- lookup_value must be TEXT: navcolor such as '003366' would lose its leading zeros under
-- NUMERIC/INTEGER affinity.
CREATE TABLE config_lookup (
    lookup_key    TEXT,
    lookup_value  TEXT
);

-- Navigation sections. id is inserted as NULL (SFAppData.addSection) and read back through
-- ROWID (AiDb.getLastIdFromTable), so it must alias the rowid.
-- parent_id holds the PARENT'S external_id (0 = top level), not its local id.
CREATE TABLE ondevice_sections (
    id              INTEGER PRIMARY KEY,
    sf_tag          TEXT,
    display_label   TEXT,
    ui_location     INTEGER,
    position_index  INTEGER,
    last_update     INTEGER,
    external_id     INTEGER,
    titles_enabled  INTEGER,
    layout          INTEGER,
    parent_id       INTEGER
);

-- Per-section key/value data (thumbnail, thumbnailorigin, icon, icon_selected).
-- ondevice_section_data_id = ondevice_sections.id (local id).
CREATE TABLE ondevice_section_meta (
    ondevice_section_data_id  INTEGER,
    meta_key                  TEXT,
    meta_value                TEXT
);

-- Content items (posts, newsletters, playlists, sermons, inbox items, calendars, links...).
-- id: insertBlank (INSERT NULL + last_insert_rowid) and getLastIdFromTable (ROWID).
-- DEFAULT 0 on parent_id is deliberate (the one thing beyond primary keys): rows made by
-- insertBlank / saveMetaData / saveLinkData never set parent_id, yet SFPostModel,
-- SFNewsletterModel and getContentForSectionId(...,0) filter on "parent_id = 0".
CREATE TABLE section_content (
    id                   INTEGER PRIMARY KEY,
    ondevice_section_id  INTEGER,
    parent_id            INTEGER DEFAULT 0,
    position_index       INTEGER,
    content              TEXT,
    last_update          INTEGER
);

-- Per-content key/value data. meta_value must be TEXT: the code compares it both quoted
-- (meta_value = '123') and unquoted (meta_value = 123); only TEXT affinity makes both match.
CREATE TABLE section_content_meta (
    section_content_id  INTEGER,
    meta_key            TEXT,
    meta_value          TEXT
);

-- Link tables (all ids are local ids).
CREATE TABLE post_to_section (
    post_section_content_id  INTEGER,
    ondevice_section_id      INTEGER
);

CREATE TABLE playlist_to_section (
    playlist_section_content_id  INTEGER,
    ondevice_section_id          INTEGER
);

CREATE TABLE sermon_to_playlist (
    sermon_section_content_id    INTEGER,
    playlist_section_content_id  INTEGER
);

-- Bible data.
-- bible_versions.id: insertBlank("bible_versions","id") in SFAppData.addBibleVersion.
CREATE TABLE bible_versions (
    id             INTEGER PRIMARY KEY,
    abbreviation   TEXT,
    full_name      TEXT,
    copyright      TEXT,
    sync_version   INTEGER,
    language       TEXT,
    api_provider   TEXT,
    api_key        TEXT,
    path           TEXT,
    is_downloaded  INTEGER,
    access_time    INTEGER
);

-- id is given explicitly (the book's "order"); the primary key also stops the duplicate
-- inserts of SFAppData.addBibleVersion's nested loop.
CREATE TABLE bible_books (
    id            INTEGER PRIMARY KEY,
    abbreviation  TEXT,
    full_name     TEXT
);

-- Optional alternative (not used): PRIMARY KEY (version_id, book_id).
CREATE TABLE bible_version_to_book (
    version_id    INTEGER,
    book_id       INTEGER,
    last_chapter  INTEGER,
    book_order    INTEGER
);

-- id is never written by addPathToBibleAccessHistory, but is copied by the initial sync.
CREATE TABLE bible_access_history (
    id           INTEGER PRIMARY KEY,
    path         TEXT,
    access_time  INTEGER
);

-- Local content hashes. sync_object_id is NOT unique (theme, sections and inbox all use 0),
-- so it must not be a primary key.
CREATE TABLE sync_objects (
    sync_object_id  INTEGER,
    hash_value      TEXT,
    object_type     TEXT
);

-- Applied update scripts (AiDb.getCurrentVersion / recordSchemaVersion).
CREATE TABLE schema_versions (
    version_number  INTEGER,
    update_time     INTEGER
);

-- Template table used by com.cyreza.base.ObjectTemplate / AiICs.
CREATE TABLE ObjectTemplate (
    id           INTEGER PRIMARY KEY,
    string_data  TEXT,
    int_data     INTEGER,
    active       INTEGER
);

COMMIT;
