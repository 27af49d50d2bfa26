/*
 * Declares the Room database and its two abstract DAO accessors, which FSDriverDatabase_Impl
 * implements.
 */
package ssd.android.system;

import androidx.room.RoomDatabase;

import app.data.checkin.MessageToFsDao;
import app.data.payload.GpsReadingDao;

public abstract class FSDriverDatabase extends RoomDatabase {
    public abstract GpsReadingDao gpsReadingDao();
    public abstract MessageToFsDao messageToFsDao();
}
