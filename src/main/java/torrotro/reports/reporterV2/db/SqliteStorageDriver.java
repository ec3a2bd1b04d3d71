/*
 * Keeps test-run reports in a SQLite database under the project's internal location, and writes
 * script output and logged artifacts as files under the artifacts location. The constructor opens
 * the connection, runs the creation script, then checks the version stored in the Metadata table
 * and migrates older databases in place. Writes follow a fixed hierarchy: addSuite, addRun,
 * addEvent and actuationPerformed each record the id of the row they insert, and later calls
 * attach their rows to those most recent ids, so callers must invoke them in that order. Reads
 * rebuild the same tree: a full run load pulls events, then each event's actuations, then each
 * actuation's artifacts with their file paths. Files are named after row ids by pathForArtifact,
 * so readers find them again from the database alone.
 */
package torrotro.reports.reporterV2.db;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import torrotro.AdaptiveOut;
import torrotro.Main;
import torrotro.TorrotroException;
import torrotro.configs.RunOptions;
import torrotro.reports.LoggerArtifact;
import torrotro.util.DateTimeUtils;
import torrotro.util.FileUtils;
import torrotro.util.ResourceUtils;

public class SqliteStorageDriver implements StorageDriver {

	public static final String DB_NAME = "runs-db.db";
	/**
	 * Version this code writes into Metadata. A stored value that differs from it must appear in
	 * isValidVersion, or opening the database fails.
	 */
	private static final String DB_VERSION = "2.1.3";
	private static final String DB_CREATION_SCRIPT = "create-logs-db.sql";
	private Connection connection;
	private final RunOptions opts;
	/**
	 * Ids of the most recently inserted suite, run, event and actuation rows. They are null until
	 * the matching add method runs, and each new insert overwrites them, so one driver tracks one
	 * current path through the hierarchy at a time.
	 */
	private Integer suiteRunId;
	private Integer singleRunId;
	private Integer eventSelectionId;
	private Integer actuationRecordId;

	/**
	 * SQLExceptions and RuntimeExceptions raised while opening are wrapped after the connection is
	 * closed. A TorrotroException from createConnection passes through unchanged.
	 */
	public SqliteStorageDriver(final RunOptions opts) throws TorrotroException {
		this.opts = opts;

		try {
			// The database file lives in the internal location; artifact files go to a separate
			// artifacts location, see pathForArtifact.
			Path baseDir = opts.getLocation(RunOptions.ProjectLocation.Internal);
			this.createConnection(baseDir);
		} catch (SQLException | RuntimeException e) {
			close();
			throw new TorrotroException("Exception while opening report database", e);
		}
	}

	private void createConnection(final Path baseDir) throws TorrotroException, SQLException {
		if (!Files.exists(baseDir)) {
			try {
				Files.createDirectories(baseDir);
			} catch (IOException e) {
				throw new TorrotroException("Failed to create directory " + baseDir);
			}
		}

		// The SQLite JDBC URL points at a file named DB_NAME inside baseDir.
		String connectionString = "jdbc:sqlite:" + baseDir.resolve(DB_NAME);
		connection = DriverManager.getConnection(connectionString);

		// The creation script runs on every open, before the version check, so the Metadata table
		// can be read on the next step.
		if (connection != null) {
			connection.getMetaData();
			this.createDatabase();
		}

		// An empty string means there was no version row or the query failed; the database is then
		// treated as new and only stamped with the current version.
		String dbValue = this.getDbVersion();
		if ("".equals(dbValue)) {
			this.setDbVersion();
		} else if (!dbValue.equals(DB_VERSION)) {
			if (isValidVersion(dbValue)) {
				// Versions are compared as strings, which orders the listed versions correctly
				// because each part is one digit. Migrations are cumulative: stored "2.0.1" passes
				// all three checks, "2.0.2" skips only the remarks column, and "2.1.2" runs only
				// updateActuationTable. After that the current version is written.
				if (dbValue.compareTo("2.0.1") <= 0) {    //if db version is number 2.0.1 or less, then add Remarks to DB
					addRemarksToActuationRecord();
				}
				if (dbValue.compareTo("2.0.2") <= 0) {
					addScriptTable();
				}
				if (dbValue.compareTo("2.1.2") <= 0) {
					updateActuationTable();
				}
				this.setDbVersion();
			} else {
				// The connection is closed here because the constructor does not catch
				// TorrotroException.
				close();
				throw new TorrotroException("Runs DB version is different from " + DB_VERSION + ". Please delete directory " + baseDir);
			}
		}
	}

	/**
	 * Each step uses the no-argument path of executeSqlCommand, so a failing step is logged as a
	 * warning and the remaining steps still run.
	 */
	private void updateActuationTable() {
		//the column type is changed by copying the values through a temporary column
		executeSqlCommand("ALTER TABLE ActuationRecord RENAME COLUMN actuatorName to tmp");
		// SQLite cannot change a column's type directly. The new TEXT column is added under the
		// old name, filled by casting the renamed values, and then the temporary column is
		// dropped.
		executeSqlCommand("ALTER TABLE ActuationRecord ADD COLUMN actuatorName TEXT");
		executeSqlCommand("UPDATE ActuationRecord SET actuatorName = CAST(tmp as TEXT)");
		executeSqlCommand("ALTER TABLE ActuationRecord DROP COLUMN tmp");
		//change default value ('') to NULL
		executeSqlCommand("UPDATE ActuationRecord SET actuatorName=NULL WHERE actuatorName = \"\"");
	}

	/**
	 * Only these stored versions have a migration path; any other non-empty version makes the
	 * constructor fail with a request to delete the directory.
	 */
	private boolean isValidVersion(String dbValue) {
		return List.of("2.0.1", "2.0.2", "2.1.2", "2.1.3").contains(dbValue);
	}

	private void addRemarksToActuationRecord() {
		executeSqlCommand("ALTER TABLE ActuationRecord ADD remarks TEXT");
	}

	private void addScriptTable() {
		// IF NOT EXISTS makes this harmless when the table already exists. The CHECK constraint
		// limits result to the listed values, so inserting any other result string fails, and
		// because script inserts pass arguments, that failure surfaces as a RuntimeException.
		String addTable = """
				CREATE TABLE IF NOT EXISTS ScriptRecord (
				id            INTEGER PRIMARY KEY AUTOINCREMENT,
				suiteRunId    INTEGER,
				singleRunId   INTEGER,
				headline      TEXT NOT NULL,
				script        TEXT,
				exitCode      INTEGER,
				result        TEXT CHECK( result IN ('OK','FAIL','ERROR', 'SUCCESS', 'SKIP') ) NOT NULL,
				FOREIGN KEY(suiteRunId) REFERENCES SuiteRun(id)
				FOREIGN KEY(singleRunId) REFERENCES SingleRun(id)
				);""";
		executeSqlCommand(addTable);
	}

	private void setDbVersion() {
		// Passing one argument sends this through the prepared-statement path, so a failure here
		// throws instead of only being logged.
		executeSqlCommand("INSERT OR REPLACE INTO Metadata (property, value) VALUES ('version',?)", DB_VERSION);
	}

	@Override
	public String getDbVersion() {
		// Returns the value of the first matching row, or "" when there is no row or the query
		// fails, for example when Metadata does not exist.
		try (PreparedStatement pstmt = connection.prepareStatement("SELECT value from Metadata WHERE property = 'version'")) {
			ResultSet rs = pstmt.executeQuery();

			if (rs.next()) {
				return rs.getString("value");
			}
		} catch (SQLException e) {
			Main.log.fine("Failed to get the sqlite Database version");
		}
		return "";
	}

	@Override
	public void createDatabase() {
		String createString = ResourceUtils.readString(DB_CREATION_SCRIPT);
		executeSqlCommand(createString);
	}

	/**
	 * Two error policies: without arguments the SQL runs as a plain statement and failures are
	 * logged with -1 returned, which schema and migration commands rely on; with arguments,
	 * failures throw RuntimeException. The return value is last_insert_rowid(), which after an
	 * UPDATE still reports the last insert on this connection, not a count of affected rows.
	 */
	private int executeSqlCommand(String sql, Object... args) {
		if (args.length == 0) {
			try (Statement stmt = connection.createStatement()) {
				stmt.executeUpdate(sql);
				return lastInsertedEntry();
			} catch (SQLException e) {
				Main.log.warn(String.format("Failed to execute sql command <%s>: %s", sql, e.getMessage()));
				return -1;
			}
		} else {
			try (PreparedStatement pstmt = connection.prepareStatement(sql)) {
				// Placeholders are bound by position, starting at 1. A LocalDateTime is stored as
				// text in DateTimeUtils format, which the readers parse back. An argument of any
				// other type, or null, matches no branch, so nothing is bound for its position.
				for (int i = 0; i < args.length; i++) {
					Object arg = args[i];
					if (arg instanceof Integer) {
						pstmt.setInt(i + 1, (Integer) arg);
					} else if (arg instanceof Long) {
						pstmt.setLong(i + 1, (Long) arg);
					} else if (arg instanceof LocalDateTime) {
						pstmt.setString(i + 1, DateTimeUtils.DATE_TIME_FORMATTER.format((LocalDateTime) arg));
					} else if (arg instanceof String) {
						pstmt.setString(i + 1, (String) arg);
					}
				}
				pstmt.executeUpdate();
				return lastInsertedEntry();
			} catch (SQLException e) {
				throw new RuntimeException(String.format("Failed to execute sql command <%s>: %s", sql, e.getMessage()), e);
			}
		}
	}

	/**
	 * last_insert_rowid() is tracked per connection by SQLite. It is 0 before any insert on this
	 * connection, and this method returns -1 if the query fails.
	 */
	private Integer lastInsertedEntry() {
		String sqlCommand = "SELECT last_insert_rowid()";

		try (Statement statement = connection.createStatement()) {
			statement.execute(sqlCommand);
			ResultSet result = statement.getResultSet();

			return result.next() ? result.getInt("last_insert_rowid()") : -1;
		} catch (SQLException e) {
			return -1;
		}
	}

	@Override
	public void addSuite(SuiteRunEntry suiteRunEntry) {
		// The new id becomes the parent for later addRun, addSuiteScript and endRun calls.
		suiteRunId = executeSqlCommand("INSERT INTO SuiteRun (projectName, startTime, runSource) VALUES (?,?,?)", suiteRunEntry.getProjectName(), suiteRunEntry.getStartTime(), suiteRunEntry.getRunSource());
	}

	@Override
	public void addRun(SingleRunEntry singleRunEntry) {
		singleRunId = executeSqlCommand("INSERT INTO SingleRun (suiteRunId, startTime) VALUES (?,?)", suiteRunId, singleRunEntry.getStartTime());
	}

	@Override
	public void addSuiteScript(ScriptRecordEntry scriptRecordEntry) {
		// addSuite must run first, because the row and its output file are both keyed by the suite
		// id.
		if (suiteRunId == null) {
            throw new RuntimeException(String.format("fail save script before starting new test. Script info: key:%s, script:%s", scriptRecordEntry.getHeadline(), scriptRecordEntry.getScript()));
        }
		int scriptRecordId = executeSqlCommand("INSERT INTO ScriptRecord (suiteRunId, headline, script, exitCode, result) VALUES (?,?,?,?,?)", suiteRunId, scriptRecordEntry.getHeadline(), scriptRecordEntry.getScript(), scriptRecordEntry.getExitCode(), scriptRecordEntry.getResult().toString());

        //try to create script file, and save output
		Path scriptPath = this.pathForArtifact(suiteRunId, null, "script-" + scriptRecordId, "text/plain");
        createDirectories(scriptPath);
        try {
            Files.write(scriptPath, scriptRecordEntry.getOutput());
        } catch (IOException iox) {
            Main.log.warn(String.format("Cannot write suite script output: %s, of run: %d", iox.getMessage(), singleRunId));
        }
	}

	@Override
	public void addSingleRunScript(ScriptRecordEntry scriptRecordEntry) {
		// Requires addRun first. The row carries both the suite id and the run id, so its file
		// sits under <suite>/<run>/.
		if (singleRunId == null) {
			throw new RuntimeException(String.format("call save script before starting new test. Script info: key:%s, script:%s", scriptRecordEntry.getHeadline(), scriptRecordEntry.getScript()));
		}
		int scriptRecordId = executeSqlCommand("INSERT INTO ScriptRecord (suiteRunId, singleRunId, headline, script, exitCode, result) VALUES (?,?,?,?,?,?)", suiteRunId, singleRunId, scriptRecordEntry.getHeadline(), scriptRecordEntry.getScript(), scriptRecordEntry.getExitCode(), scriptRecordEntry.getResult().toString());
		//try to create script file, and save output
        Path scriptPath = this.pathForArtifact(suiteRunId, singleRunId, "script-" + scriptRecordId, "text/plain");
        createDirectories(scriptPath);
        try {
            Files.write(scriptPath, scriptRecordEntry.getOutput());
        } catch (IOException iox) {
            Main.log.warn(String.format("Cannot write suite script output: %s, of run: %d", iox.getMessage(), singleRunId));
        }
    }

    @Override
    public void addEvent(EventSelectionEntry event) {
        // Attaches the event to the current run and remembers its id for actuationPerformed.
        eventSelectionId = executeSqlCommand("INSERT INTO EventSelection (singleRunId, eventName, eventData, bEvent) VALUES (?,?,?,?)", singleRunId, event.getEventName(), event.getEventData(), event.getbEvent());
    }

    @Override
    public void actuationPerformed(ActuationRecordEntry record) {
        // Attaches the actuation to the latest event and remembers its id for addLoggedArtifacts.
        actuationRecordId = executeSqlCommand("INSERT INTO ActuationRecord (eventSelectionId, actuatorName, result, remarks, actuationProblemDescription) VALUES (?,?,?,?,?)", eventSelectionId, record.getActuatorName(), record.getResult().toString(), record.getRemarks(), record.getActuationProblemDescription());
    }

    @Override
    public void endRun(SingleRunEntry singleRun) {
        // Only duration and result come from the argument; the row is chosen by the driver's
        // current run and suite ids. The Duration is stored in its ISO-8601 text form, for example
        // PT1M30S, which the readers turn back with Duration::parse.
        executeSqlCommand("UPDATE SingleRun SET duration = ?, result = ? WHERE id = ? AND suiteRunId = ?", singleRun.getDuration().toString(), singleRun.getResult().toString(), singleRunId, suiteRunId);
    }

    @Override
    public LoggedArtifactsEntry addLoggedArtifacts(LoggerArtifact artifact) {
        // The entry is tied to the current actuation and run. Its database id becomes the file
        // name, so artifact 42 is written to <artifacts>/<suite>/<run>/42 plus the suffix for its
        // MIME type. A failed write is only logged, and the entry is still returned.
        LoggedArtifactsEntry retVal = new LoggedArtifactsEntry(actuationRecordId, singleRunId, artifact.getArtifactsTitle(), artifact.getMimeType());
        int artifactId = executeSqlCommand("INSERT INTO LoggedArtifacts (actuationRecordId, singleRunId, title, mimeType) VALUES (?,?,?,?)", actuationRecordId, singleRunId, retVal.getTitle(), retVal.getMimeType());
        retVal.setId(artifactId);
        Path artifactPath = this.pathForArtifact(this.suiteRunId, this.singleRunId, String.valueOf(artifactId), artifact.getMimeType());
        createDirectories(artifactPath);
        try {
            Files.write(artifactPath, artifact.getContent());
        } catch (IOException iox) {
            Main.log.warn(String.format("Cannot write artifact: %s, of run: %d", iox.getMessage(), singleRunId));
        }
        return retVal;
    }

    /**
     * Creates only the parent directories of the file. A failure is logged, and the following
     * write then fails and is logged separately.
     */
    private static void createDirectories(Path filePath) {
        Path parent = filePath.getParent();
        if(!Files.exists(parent)) {
            try {
                Files.createDirectories(parent);
            } catch (IOException iox) {
                Main.log.error("Failed to create artifact directory: " + parent.toAbsolutePath().normalize()).logError(iox);
            }
        }
    }

    @Override
    public List<SuiteRunEntry> getAllSuites() {
        List<SuiteRunEntry> result = new ArrayList<>();

        try (Statement stmt = connection.createStatement()) {
            String sqlQuery = "SELECT * FROM SuiteRun";
            ResultSet rs = stmt.executeQuery(sqlQuery);
            while (rs.next()) {
                // startTime must be in the same DateTimeUtils format that the insert path writes,
                // or parsing throws.
                SuiteRunEntry suiteRunEntry = new SuiteRunEntry(rs.getInt("id"), rs.getString("projectName"), LocalDateTime.parse(rs.getString("startTime"), DateTimeUtils.DATE_TIME_FORMATTER), rs.getString("runSource"));
                suiteRunEntry.setScriptsRecord(this.loadSuiteScriptTrace(suiteRunEntry.getId()));
                result.add(suiteRunEntry);
            }
        } catch(SQLException e) {
            // Read errors here propagate as RuntimeException, while getAllRuns logs them and
            // returns an empty list.
            throw new RuntimeException("Failed to read the test suites: " + e.getMessage(), e);
        }
        return result;
    }

    @Override
    public List<SingleRunEntry> getAllRuns(int suiteId) {
        List<SingleRunEntry> result = new ArrayList<>();
        try(Statement stmt = connection.createStatement()) {
        	String sqlQuery = "SELECT * FROM SingleRun WHERE suiteRunId=" + suiteId;
        	ResultSet rs = stmt.executeQuery(sqlQuery);
        	while (rs.next()) {
        		// A NULL duration belongs to a run that never reached endRun; it is read as
        		// Duration.ZERO.
        		Optional<String> optionalDuration = Optional.ofNullable(rs.getString("duration"));
				Duration duration = optionalDuration.map(Duration::parse).orElse(Duration.ZERO);
                result.add(new SingleRunEntry(rs.getInt("id"), rs.getInt("suiteRunId"), LocalDateTime.parse(rs.getString("startTime"), DateTimeUtils.DATE_TIME_FORMATTER), duration, rs.getString("result")));
            }
        } catch(Exception e) {
        	Main.log.fine("failed to read run from test suite: " + suiteId + " because: " + e.getMessage());
            return new ArrayList<>();
        }
        return result;
    }

    @Override
    public SingleRunEntry getFullRun(int singleRunId) {
        SingleRunEntry retVal = null;
        try(Statement stmt = connection.createStatement()) {
            String sqlQuery = "SELECT * FROM SingleRun WHERE id=" + singleRunId;
            ResultSet rs = stmt.executeQuery(sqlQuery);
            while (rs.next()) {
                Optional<String> optionalDuration = Optional.ofNullable(rs.getString("duration"));
				Duration duration = optionalDuration.map(Duration::parse).orElse(Duration.ZERO);
                retVal = new SingleRunEntry(rs.getInt("id"), rs.getInt("suiteRunId"), LocalDateTime.parse(rs.getString("startTime"), DateTimeUtils.DATE_TIME_FORMATTER), duration, rs.getString("result"));
                retVal.setEvents(this.loadRunTrace(retVal.getSuiteRunId(), retVal.getId(), true));
                retVal.setScriptsRecord(this.loadRunScriptTrace(retVal.getId()));
            }
        } catch(SQLException e) {
            Main.log.log(AdaptiveOut.Level.Fine, e);
        }
        return retVal;
    }


    @Override
    public List<EventSelectionEntry> getRunTrace(int singleRunId) {
        // Loads events only, without their actuations, so no suite id is needed for artifact
        // paths.
        return this.loadRunTrace(null, singleRunId, false);
    }

    @Override
    public List<LoggedArtifactsEntry> getAllArtifacts(int suiteId, int runId, int actuationRecordId) {
        List<LoggedArtifactsEntry> result = new ArrayList<>();
        try(Statement stmt = connection.createStatement()) {
            String sqlQuery = "SELECT * FROM LoggedArtifacts WHERE actuationRecordId=" + actuationRecordId + " ORDER BY id ASC";
            ResultSet rs = stmt.executeQuery(sqlQuery);
            while (rs.next()) {
                LoggedArtifactsEntry lie = new LoggedArtifactsEntry(rs.getInt("id"), rs.getInt("actuationRecordId"), rs.getInt("singleRunId"), rs.getString("title"), rs.getString("mimeType"));
                lie.setPath(this.pathForArtifact(suiteId, runId, String.valueOf(lie.getId()), lie.getMimeType()));
                result.add(lie);
            }
        } catch(SQLException e) {
        	Main.log.fine("Error getting artifact list from DB: " + e.getMessage());
            return new ArrayList<>();
        }
        return result;
    }

    @Override
    public void close() {
        try {
            if ((this.connection != null) && (!this.connection.isClosed())) {
                this.connection.close();
            }
        } catch (SQLException e) {
            Main.log.warn(String.format("Failed to close database connection for database : %s", DB_NAME));
        }
    }

    @Override
    public SuiteRunMetadata getSuiteRunMd(final int suiteId) {
              SuiteRunMetadata retVal = new SuiteRunMetadata();

        retVal.setId(suiteId);

        List<SingleRunEntry> runs = this.getAllRuns(suiteId);

        retVal.setRunCount(runs.size());
        retVal.setDuration(runs.stream().map(r -> r.getDuration()).reduce(Duration.ZERO, (d1, d2) -> d1.plus(d2)));

        runs.stream().map(r -> r.getResult()).forEach(retVal::incResult);

        try (Statement stmt = connection.createStatement();
             ResultSet rs = stmt.executeQuery("select sr.id as id, count(*) as count from SingleRun sr inner join EventSelection es on sr.id=es.singleRunId where sr.suiteRunId=" + suiteId + " group by sr.id;")) {
            while (rs.next()) retVal.setEventCount(rs.getInt("id"), rs.getInt("count"));

        } catch (SQLException se) {
            Main.log.logError(se);
        }

        return retVal;
    }

    /**
     * suiteId is passed through only for building artifact paths in a full load.
     */
    private List<EventSelectionEntry> loadRunTrace(Integer suiteId, Integer singleRunId, boolean isFullLoad) {
        List<EventSelectionEntry> result = new ArrayList<>();
        try(Statement stmt = connection.createStatement()) {
            String sqlQuery = "SELECT * FROM EventSelection WHERE singleRunId=" + singleRunId + " ORDER BY id ASC";
            ResultSet rs = stmt.executeQuery(sqlQuery);
            while (rs.next()) {
                EventSelectionEntry ese = new EventSelectionEntry(rs.getInt("id"), rs.getInt("singleRunId"), rs.getString("eventName"), rs.getString("eventData"), rs.getString("bEvent"));
                if(isFullLoad) ese.setActuations(this.getAllActuation(suiteId, singleRunId, ese.getId(), true));
                result.add(ese);
            }
        } catch(SQLException e) {
            throw new RuntimeException("Failed to read the events of run " + singleRunId + ": " + e.getMessage(), e);
        }
        return result;
    }

    private List<ScriptRecordEntry> loadSuiteScriptTrace(Integer suiteRunId) {
        String sqlQuery = "SELECT * FROM ScriptRecord WHERE suiteRunId=" + suiteRunId + " ORDER BY id ASC";
        return loadScriptTrace(sqlQuery);
    }

    private List<ScriptRecordEntry> loadRunScriptTrace(Integer singleRunId) {
        String sqlQuery = "SELECT * FROM ScriptRecord WHERE singleRunId=" + singleRunId + " ORDER BY id ASC";
        return loadScriptTrace(sqlQuery);
    }

    private List<ScriptRecordEntry> loadScriptTrace(String sqlQuery) {
		List<ScriptRecordEntry> result = new ArrayList<>();
		try(Statement stmt = connection.createStatement()) {
			ResultSet rs = stmt.executeQuery(sqlQuery);
			while (rs.next()) {
				// getInt reads SQL NULL as 0, so 0 is mapped back to null to mark a suite-level
				// script. This decides whether the rebuilt path includes a run directory, matching
				// how the script was written. AUTOINCREMENT ids start at 1, so a real run id is
				// never 0.
				Integer singleRunId = rs.getInt("singleRunId") != 0 ? rs.getInt("singleRunId") : null;
				ScriptRecordEntry sre = new ScriptRecordEntry(rs.getInt("id"), rs.getInt("suiteRunId"), singleRunId, rs.getString("headline"), rs.getString("script"), rs.getInt("exitCode"), rs.getString("result"));
				sre.setPath(this.pathForArtifact(sre.getSuiteRunId(), singleRunId, "script-" + sre.getId(), "text/plain"));
				result.add(sre);
			}
		} catch(SQLException e) {
			throw new RuntimeException("Failed to read the scripts: " + e.getMessage(), e);
		}
		return result;
	}

    @Override
    public List<ActuationRecordEntry> getAllActuations(int eventId) {
        return this.getAllActuation(null, null, eventId, false);
    }

    private List<ActuationRecordEntry> getAllActuation(Integer suiteId, Integer runId, int eventId, boolean isFullLoad) {
        List<ActuationRecordEntry> result = new ArrayList<>();
        try(Statement stmt = connection.createStatement()) {
            String sqlQuery = "SELECT * FROM ActuationRecord WHERE eventSelectionId=" + eventId + " ORDER BY id ASC";
            ResultSet rs = stmt.executeQuery(sqlQuery);
            while (rs.next()) {
                ActuationRecordEntry are = new ActuationRecordEntry(rs.getInt("id"), rs.getInt("eventSelectionId"), rs.getString("actuatorName"), rs.getString("result"), rs.getString("remarks"), rs.getString("actuationProblemDescription") );
                // The suite and run ids are used only to rebuild the file paths of the loaded
                // artifacts.
                if(isFullLoad) are.setArtifactsEntries(this.getAllArtifacts(suiteId, runId, are.getId()));
                result.add(are);
            }
        } catch(SQLException e) {
            throw new RuntimeException("Failed to read the actuations of event " + eventId + ": " + e.getMessage(), e);
        }
        return result;
    }

    /**
     * Builds <artifacts>/<suite>[/<run>]/<filename><suffix>; the run directory appears only for
     * run-level files. suite is unboxed by Integer.toString, so it must not be null.
     */
    private Path pathForArtifact(Integer suite, Integer runId, String filename, String mimeType) {
        Path path = this.opts.getLocation(RunOptions.ProjectLocation.Artifacts).resolve(Integer.toString(suite));
        if(runId != null) {
            path = path.resolve(Integer.toString(runId));
        }
        return path.resolve(String.format("%s%s", filename, FileUtils.mimeTypeToSuffix(mimeType)));
    }
}
