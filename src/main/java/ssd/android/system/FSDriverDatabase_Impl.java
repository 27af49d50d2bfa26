/*
 * Implements the Room database over a SQLite open helper holding two tables, MessageToFS and
 * GPSReading. createOpenHelper wraps a schema delegate for version 1 in a RoomOpenHelper. The
 * delegate creates or drops both tables, checks the stored column definitions against the expected
 * ones, and starts invalidation tracking when the file opens. The invalidation tracker watches the
 * same two table names, and clearAllTables empties both in one transaction. Each DAO accessor
 * builds its implementation lazily, at most once per database object, using double-checked locking
 * on this.
 */
package ssd.android.system;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;

import androidx.room.util.TableInfo;

import app.data.checkin.MessageToFsDao;
import app.data.checkin.MessageToFsDaoImpl;
import app.data.payload.GpsReadingDao;
import app.data.payload.GpsReadingDaoImpl;

import androidx.sqlite.db.SupportSQLiteOpenHelper;

import androidx.sqlite.db.SupportSQLiteDatabase;

import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The raw new HashMap(21) and new HashMap(11) in onValidateSchema are unchecked conversions, and
 * this annotation silences those warnings.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class FSDriverDatabase_Impl extends FSDriverDatabase {
  // Stored in the database by Room; a database written under another schema hash fails to open.
  private static final String IDENTITY_HASH = "9c1e5f0b7d2a4e8f3b6c0d1a2e4f5a7b";

  // Null until gpsReadingDao() first runs. It is volatile so that a thread reading it outside the
  // lock sees a fully constructed instance.
  public volatile GpsReadingDaoImpl gpsReadingDao;

  // Null until messageToFsDao() first runs, and volatile for the same unlocked read as
  // gpsReadingDao.
  public volatile MessageToFsDaoImpl messageToFsDao;

  // Room calls this with the builder's configuration. The returned helper opens the file named by
  // configuration.name, and the RoomOpenHelper below is its callback, so table creation,
  // validation and the open hook run through the delegate.
  @Override
  public final SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // The 1 passed to Delegate is the schema version this code describes.
    final RoomOpenHelper _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(SupportSQLiteDatabase db) {
        // uid is the autoincrement key, and apart from uid only delruteId and befordringsId are
        // NOT NULL. The ten loc_ columns repeat the GPSReading column set with a loc_ prefix but
        // are all nullable, so a message row can be stored without any location values.
        db.execSQL("CREATE TABLE IF NOT EXISTS `MessageToFS` (`uid` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `beskedTilFS` TEXT, `timestamp` INTEGER, `delruteId` INTEGER NOT NULL, `befordringsId` INTEGER NOT NULL, `stopType` TEXT, `befordringsStatus` TEXT, `cancelReasonType` TEXT, `cancelReason` TEXT, `responseTime` INTEGER, `loc_uid` INTEGER, `loc_positionTime` INTEGER, `loc_latitude` REAL, `loc_longitude` REAL, `loc_accuracy` REAL, `loc_speed` REAL, `loc_speedAccuracy` REAL, `loc_bearing` REAL, `loc_bearingAccuracy` REAL, `loc_altitude` REAL, `loc_altitudeAccuracy` REAL)");
        // Every reading column except positionTime is NOT NULL here, unlike its loc_ copy in
        // MessageToFS. Any change to these definitions must be matched in onValidateSchema, or the
        // open fails validation.
        db.execSQL("CREATE TABLE IF NOT EXISTS `GPSReading` (`uid` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `positionTime` INTEGER, `latitude` REAL NOT NULL, `longitude` REAL NOT NULL, `accuracy` REAL NOT NULL, `speed` REAL NOT NULL, `speedAccuracy` REAL NOT NULL, `bearing` REAL NOT NULL, `bearingAccuracy` REAL NOT NULL, `altitude` REAL NOT NULL, `altitudeAccuracy` REAL NOT NULL)");
      }

      // Removes both tables with all their rows. IF EXISTS lets the call succeed when either table
      // is absent.
      @Override
      public void dropAllTables(SupportSQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS `MessageToFS`");
        db.execSQL("DROP TABLE IF EXISTS `GPSReading`");
      }

      // Nothing extra runs after the tables are first created, so no seed rows are inserted.
      @Override
      public void onCreate(SupportSQLiteDatabase db) {
      }

      // The opened database is kept in the inherited mDatabase field before the tracker is
      // initialised on it.
      @Override
      public void onOpen(SupportSQLiteDatabase db) {
        // Starts the invalidation tracker, so watched queries see later changes.
        mDatabase = db;
        internalInitInvalidationTracker(db);
      }

      // Builds the expected TableInfo for each table and compares it with TableInfo.read on the
      // live file. The first mismatch returns an invalid result whose message prints both
      // definitions, and the database is not used. MessageToFS is checked first, so a GPSReading
      // mismatch is only reported once MessageToFS matches.
      @Override
      public final RoomOpenHelper.ValidationResult onValidateSchema(
          SupportSQLiteDatabase db) {
        // Sized for the 21 MessageToFS columns. In each Column, the boolean is the NOT NULL flag
        // and the number is the primary-key position, which is 1 only for uid.
        final HashMap<String, TableInfo.Column> _columnsMessageToFS = new HashMap(21);
        _columnsMessageToFS.put("uid", new TableInfo.Column("uid", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMessageToFS.put("beskedTilFS", new TableInfo.Column("beskedTilFS", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMessageToFS.put("timestamp", new TableInfo.Column("timestamp", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // delruteId and befordringsId have notNull true, mirroring their NOT NULL in
        // createAllTables. A change in one place without the other makes validation fail.
        _columnsMessageToFS.put("delruteId", new TableInfo.Column("delruteId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMessageToFS.put("befordringsId", new TableInfo.Column("befordringsId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMessageToFS.put("stopType", new TableInfo.Column("stopType", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMessageToFS.put("befordringsStatus", new TableInfo.Column("befordringsStatus", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMessageToFS.put("cancelReasonType", new TableInfo.Column("cancelReasonType", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMessageToFS.put("cancelReason", new TableInfo.Column("cancelReason", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMessageToFS.put("responseTime", new TableInfo.Column("responseTime", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMessageToFS.put("loc_uid", new TableInfo.Column("loc_uid", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMessageToFS.put("loc_positionTime", new TableInfo.Column("loc_positionTime", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMessageToFS.put("loc_latitude", new TableInfo.Column("loc_latitude", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMessageToFS.put("loc_longitude", new TableInfo.Column("loc_longitude", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMessageToFS.put("loc_accuracy", new TableInfo.Column("loc_accuracy", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMessageToFS.put("loc_speed", new TableInfo.Column("loc_speed", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMessageToFS.put("loc_speedAccuracy", new TableInfo.Column("loc_speedAccuracy", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMessageToFS.put("loc_bearing", new TableInfo.Column("loc_bearing", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMessageToFS.put("loc_bearingAccuracy", new TableInfo.Column("loc_bearingAccuracy", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMessageToFS.put("loc_altitude", new TableInfo.Column("loc_altitude", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMessageToFS.put("loc_altitudeAccuracy", new TableInfo.Column("loc_altitudeAccuracy", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // The expected table has no foreign keys and no indices, so both sets are empty.
        final HashSet<TableInfo.ForeignKey> _foreignKeysMessageToFS = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesMessageToFS = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoMessageToFS = new TableInfo("MessageToFS", _columnsMessageToFS, _foreignKeysMessageToFS, _indicesMessageToFS);
        // Reads the table's definition as it exists in the opened file, for comparison with the
        // expected one.
        final TableInfo _existingMessageToFS = TableInfo.read(db, "MessageToFS");
        if (! _infoMessageToFS.equals(_existingMessageToFS)) {
          // The message names the table and the entity class it maps to, followed by the expected
          // and found definitions, so a schema drift can be read off directly.
          return new RoomOpenHelper.ValidationResult(false, "MessageToFS(ssd.android.befordring.MessageToFS).\n"
                  + " Expected:\n" + _infoMessageToFS + "\n"
                  + " Found:\n" + _existingMessageToFS);
        }
        // Sized for the 11 GPSReading columns. Every column except positionTime is notNull true,
        // matching the NOT NULL columns created above.
        final HashMap<String, TableInfo.Column> _columnsGPSReading = new HashMap(11);
        _columnsGPSReading.put("uid", new TableInfo.Column("uid", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGPSReading.put("positionTime", new TableInfo.Column("positionTime", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGPSReading.put("latitude", new TableInfo.Column("latitude", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGPSReading.put("longitude", new TableInfo.Column("longitude", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGPSReading.put("accuracy", new TableInfo.Column("accuracy", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGPSReading.put("speed", new TableInfo.Column("speed", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGPSReading.put("speedAccuracy", new TableInfo.Column("speedAccuracy", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGPSReading.put("bearing", new TableInfo.Column("bearing", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGPSReading.put("bearingAccuracy", new TableInfo.Column("bearingAccuracy", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGPSReading.put("altitude", new TableInfo.Column("altitude", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGPSReading.put("altitudeAccuracy", new TableInfo.Column("altitudeAccuracy", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysGPSReading = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesGPSReading = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoGPSReading = new TableInfo("GPSReading", _columnsGPSReading, _foreignKeysGPSReading, _indicesGPSReading);
        final TableInfo _existingGPSReading = TableInfo.read(db, "GPSReading");
        if (! _infoGPSReading.equals(_existingGPSReading)) {
          return new RoomOpenHelper.ValidationResult(false, "GPSReading(ssd.android.gps.GPSReading).\n"
                  + " Expected:\n" + _infoGPSReading + "\n"
                  + " Found:\n" + _existingGPSReading);
        }
        // Both tables matched, so the result is valid and carries no message.
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, IDENTITY_HASH);
    // Copies the context and file name from the Room configuration and installs the RoomOpenHelper
    // as the callback, so its create, open and validation logic runs when the file is opened.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(
        configuration.context).name(configuration.name).callback(_openCallback).build();
    // The factory supplied in the Room configuration decides which SQLite helper implementation
    // backs the database.
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  // Observes both tables by name. There are no shadow tables or views, so both maps are empty.
  // These names must match the tables created above, or change notifications for a table never
  // reach its observers.
  @Override
  public final InvalidationTracker createInvalidationTracker() {
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "MessageToFS","GPSReading");
  }

  // Neither DAO needs a type converter, so each DAO class maps to an empty list.
  @Override
  public final Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    _typeConvertersMap.put(MessageToFsDao.class, Collections.emptyList());
    _typeConvertersMap.put(GpsReadingDao.class, Collections.emptyList());
    return _typeConvertersMap;
  }

  // Returns a fresh empty set because no auto-migration specs are required.
  @Override
  public final Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    final HashSet<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends AutoMigrationSpec>>();
    return _autoMigrationSpecsSet;
  }

  // There are no auto-migrations, so the spec map argument is not read.
  @Override
  public final List<Migration> getAutoMigrations(
      Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecsMap) {
    return Arrays.asList();
  }

  // Deletes every row of both tables but keeps the tables themselves. assertNotMainThread rejects
  // calls made from the main thread before any work starts.
  @Override
  public void clearAllTables() {
    super.assertNotMainThread();
    // The writable database is fetched before the transaction begins; the two DELETE statements
    // then run on it.
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // Both deletes share one transaction. If either statement throws, setTransactionSuccessful
      // is skipped and endTransaction rolls back, leaving both tables as they were.
      super.beginTransaction();
      _db.execSQL("DELETE FROM `MessageToFS`");
      _db.execSQL("DELETE FROM `GPSReading`");
      super.setTransactionSuccessful();
    } finally {
      // Runs in finally so the transaction is closed on success and on failure. Without the
      // successful mark, this rolls the deletes back.
      super.endTransaction();
    }
  }

  // On the fast path, an unlocked read returns the cached DAO. The second null check inside
  // synchronized(this) stops two threads that both saw null from each creating an instance, so one
  // GpsReadingDaoImpl is shared by all callers of this database.
  @Override
  public final GpsReadingDao gpsReadingDao() {
    if (gpsReadingDao != null) {
      return gpsReadingDao;
    } else {
      synchronized(this) {
        if(gpsReadingDao == null) {
          gpsReadingDao = new GpsReadingDaoImpl(this);
        }
        return gpsReadingDao;
      }
    }
  }

  // Uses the same double-checked locking as gpsReadingDao(). Both accessors lock on this database
  // object, so the first creation of one DAO briefly blocks the first creation of the other.
  @Override
  public final MessageToFsDao messageToFsDao() {
    if (messageToFsDao != null) {
      return messageToFsDao;
    } else {
      synchronized(this) {
        if(messageToFsDao == null) {
          messageToFsDao = new MessageToFsDaoImpl(this);
        }
        return messageToFsDao;
      }
    }
  }
}
