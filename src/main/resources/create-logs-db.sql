-- The runs database (SqliteStorageDriver). Run on every connection, so every statement is idempotent.
CREATE TABLE IF NOT EXISTS Metadata (
    property TEXT PRIMARY KEY,
    value    TEXT
);

CREATE TABLE IF NOT EXISTS SuiteRun (
    id          INTEGER PRIMARY KEY AUTOINCREMENT,
    projectName TEXT,
    startTime   TEXT NOT NULL,
    runSource   TEXT
);

CREATE TABLE IF NOT EXISTS SingleRun (
    id         INTEGER PRIMARY KEY AUTOINCREMENT,
    suiteRunId INTEGER,
    startTime  TEXT NOT NULL,
    duration   TEXT,
    result     TEXT CHECK( result IN ('OK','FAIL','ERROR','SUCCESS','SKIP','TERMINATED') ),
    FOREIGN KEY(suiteRunId) REFERENCES SuiteRun(id)
);

CREATE TABLE IF NOT EXISTS EventSelection (
    id          INTEGER PRIMARY KEY AUTOINCREMENT,
    singleRunId INTEGER,
    eventName   TEXT,
    eventData   TEXT,
    bEvent      TEXT NOT NULL,
    FOREIGN KEY(singleRunId) REFERENCES SingleRun(id)
);

CREATE TABLE IF NOT EXISTS ActuationRecord (
    id                          INTEGER PRIMARY KEY AUTOINCREMENT,
    eventSelectionId            INTEGER,
    actuatorName                TEXT,
    result                      TEXT CHECK( result IN ('OK','FAIL','ERROR','SUCCESS','SKIP','TERMINATED') ) NOT NULL,
    remarks                     TEXT,
    actuationProblemDescription TEXT,
    FOREIGN KEY(eventSelectionId) REFERENCES EventSelection(id)
);

CREATE TABLE IF NOT EXISTS LoggedArtifacts (
    id                INTEGER PRIMARY KEY AUTOINCREMENT,
    actuationRecordId INTEGER,
    singleRunId       INTEGER,
    title             TEXT,
    mimeType          TEXT,
    FOREIGN KEY(actuationRecordId) REFERENCES ActuationRecord(id),
    FOREIGN KEY(singleRunId) REFERENCES SingleRun(id)
);

CREATE TABLE IF NOT EXISTS ScriptRecord (
    id          INTEGER PRIMARY KEY AUTOINCREMENT,
    suiteRunId  INTEGER,
    singleRunId INTEGER,
    headline    TEXT NOT NULL,
    script      TEXT,
    exitCode    INTEGER,
    result      TEXT CHECK( result IN ('OK','FAIL','ERROR','SUCCESS','SKIP') ) NOT NULL,
    FOREIGN KEY(suiteRunId) REFERENCES SuiteRun(id),
    FOREIGN KEY(singleRunId) REFERENCES SingleRun(id)
);
