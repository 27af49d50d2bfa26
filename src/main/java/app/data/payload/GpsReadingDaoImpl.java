/*
 * Implements the GPS reading DAO over Room by hand. The constructor builds two statement adapters
 * once; each holds its SQL and binds a reading's fields into it. observeAll wraps a raw SELECT in
 * RxRoom's table-watching observable. insert and delete run their adapter inside a transaction
 * each time the returned Completable or Single is subscribed. The column order in the insert SQL
 * must match the bind indices, and the column names read in observeAll must match the table.
 */
package app.data.payload;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SimpleSQLiteQuery;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.List;

import app.data.RxRoom;
import app.dynamite.compat.DynamiteSupport;
import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.Single;
import ssd.android.system.FSDriverDatabase;

/**
 * Room access to the GPSReading table, written by hand like MessageToFsDaoImpl.
 */
public final class GpsReadingDaoImpl implements GpsReadingDao {
    /**
     * Used by both adapters and by the query. The table name given to RxRoom must match the one in
     * the SQL, or invalidations never reach the observer.
     */
    public final RoomDatabase database;

    public final EntityInsertionAdapter<GpsReading> insertAdapter;
    public final EntityDeletionOrUpdateAdapter<GpsReading> deleteAdapter;

    public GpsReadingDaoImpl(FSDriverDatabase database) {
        this.database = database;
        this.insertAdapter = new EntityInsertionAdapter<GpsReading>(database) {
            @Override
            public String createQuery() {
                // nullif(?, 0) lets the database assign the uid of a new reading.
                return "INSERT OR ABORT INTO `GPSReading` (`uid`,`positionTime`,`latitude`,`longitude`,`accuracy`,`speed`,`speedAccuracy`,`bearing`,`bearingAccuracy`,`altitude`,`altitudeAccuracy`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement statement, GpsReading entity) {
                // A nonzero uid is written as given. Under OR ABORT, a clash with an existing row
                // aborts the statement and the insert fails.
                statement.bindLong(1, entity.uid);
                // time is the only nullable field: a null Date is stored as SQL NULL, otherwise as
                // epoch milliseconds.
                if (entity.time == null) {
                    statement.bindNull(2);
                } else {
                    statement.bindLong(2, entity.time.getTime());
                }
                statement.bindDouble(3, entity.latitude);
                statement.bindDouble(4, entity.longitude);
                // The float fields are widened to double for binding and read back with getFloat,
                // so values round-trip unchanged.
                statement.bindDouble(5, entity.accuracy);
                statement.bindDouble(6, entity.speed);
                statement.bindDouble(7, entity.speedAccuracy);
                statement.bindDouble(8, entity.bearing);
                statement.bindDouble(9, entity.bearingAccuracy);
                statement.bindDouble(10, entity.altitude);
                statement.bindDouble(11, entity.altitudeAccuracy);
            }
        };
        this.deleteAdapter = new EntityDeletionOrUpdateAdapter<GpsReading>(database) {
            @Override
            public String createQuery() {
                // Only uid identifies the row, so every other field of the passed reading is
                // ignored.
                return "DELETE FROM `GPSReading` WHERE `uid` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement statement, GpsReading entity) {
                statement.bindLong(1, entity.uid);
            }
        };
    }

    @Override
    public Observable<List<GpsReading>> observeAll() {
        // Oldest first, re-run after every change of GPSReading.
        return RxRoom.createObservable(database, new String[]{"GPSReading"}, () -> {
            final Cursor cursor = DBUtil.query(database,
                    new SimpleSQLiteQuery("SELECT * FROM GPSReading ORDER BY positionTime"), false, null);
            try {
                // Indexes are looked up once by name, and a missing column throws before any row
                // is read.
                final int uid = CursorUtil.getColumnIndexOrThrow(cursor, "uid");
                final int positionTime = CursorUtil.getColumnIndexOrThrow(cursor, "positionTime");
                final int latitude = CursorUtil.getColumnIndexOrThrow(cursor, "latitude");
                final int longitude = CursorUtil.getColumnIndexOrThrow(cursor, "longitude");
                final int accuracy = CursorUtil.getColumnIndexOrThrow(cursor, "accuracy");
                final int speed = CursorUtil.getColumnIndexOrThrow(cursor, "speed");
                final int speedAccuracy = CursorUtil.getColumnIndexOrThrow(cursor, "speedAccuracy");
                final int bearing = CursorUtil.getColumnIndexOrThrow(cursor, "bearing");
                final int bearingAccuracy = CursorUtil.getColumnIndexOrThrow(cursor, "bearingAccuracy");
                final int altitude = CursorUtil.getColumnIndexOrThrow(cursor, "altitude");
                final int altitudeAccuracy = CursorUtil.getColumnIndexOrThrow(cursor, "altitudeAccuracy");
                // Presized to the row count. An empty table gives an empty list, which is still
                // emitted.
                final List<GpsReading> result = new ArrayList<GpsReading>(cursor.getCount());
                while (cursor.moveToNext()) {
                    final GpsReading item = new GpsReading();
                    item.uid = cursor.getInt(uid);
                    // A NULL positionTime is passed on as null instead of being read as 0 by
                    // getLong.
                    item.time = DynamiteSupport.toDate(cursor.isNull(positionTime) ? null : cursor.getLong(positionTime));
                    item.latitude = cursor.getDouble(latitude);
                    item.longitude = cursor.getDouble(longitude);
                    item.accuracy = cursor.getFloat(accuracy);
                    item.speed = cursor.getFloat(speed);
                    item.speedAccuracy = cursor.getFloat(speedAccuracy);
                    item.bearing = cursor.getFloat(bearing);
                    item.bearingAccuracy = cursor.getFloat(bearingAccuracy);
                    item.altitude = cursor.getDouble(altitude);
                    item.altitudeAccuracy = cursor.getFloat(altitudeAccuracy);
                    result.add(item);
                }
                return result;
            } finally {
                // Closed in finally, so the cursor is released even when reading a row throws.
                cursor.close();
            }
        });
    }

    @Override
    public Completable insert(GpsReading reading) {
        // Nothing runs until subscription, and every subscription inserts the reading again.
        return Completable.fromCallable(() -> {
            database.beginTransaction();
            try {
                insertAdapter.insert(reading);
                // Marked successful only after the insert returns. If it throws, endTransaction
                // rolls back and the Completable signals the error.
                database.setTransactionSuccessful();
            } finally {
                database.endTransaction();
            }
            return null;
        });
    }

    @Override
    public Single<Integer> delete(List<GpsReading> readings) {
        // Matches on uid, so the readings must be those read through observeAll.
        return Single.fromCallable(() -> {
            database.beginTransaction();
            try {
                // handleMultiple runs the delete once per reading and adds up the changed rows. A
                // reading whose uid matches no row adds 0, so an empty list gives 0 and the count
                // can be smaller than the list.
                final int count = deleteAdapter.handleMultiple(readings);
                database.setTransactionSuccessful();
                return count;
            } finally {
                database.endTransaction();
            }
        });
    }
}
