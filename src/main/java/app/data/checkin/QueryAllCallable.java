/*
 * Reads every MessageToFS row from the query it is given and rebuilds each as a MessageToFs,
 * reversing MessageToFsInsertAdapter's encoding. Enum names go back through the MessageToFsDaoImpl
 * converters, millisecond columns through DynamiteSupport.toDate, and the loc_ columns into a
 * GpsReading. One instance serves the observable built by MessageToFsDaoImpl.observeAll, so call
 * may run many times against the same statement, each run opening and closing its own cursor and
 * returning a new list.
 */
package app.data.checkin;

import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.Callable;

import app.data.payload.GpsReading;
import app.dynamite.compat.DynamiteSupport;
import ssd.android.befordring.BefordringsStatus;
import ssd.android.befordring.BefordringsStopType;
import ssd.android.befordring.CancelReasonType;
import ssd.android.delrute.BeskedTilFS;

public final class QueryAllCallable implements Callable<java.util.List<MessageToFs>> {
    public final MessageToFsDaoImpl dao;
    public final RoomSQLiteQuery _statement;

    public QueryAllCallable(MessageToFsDaoImpl dao, RoomSQLiteQuery statement) {
        this.dao = dao;
        this._statement = statement;
    }

    @Override
    public java.util.List<MessageToFs> call() throws Exception {
        // Passing false for maybeCopy and a null CancellationSignal returns the query's cursor
        // without copying it, with no way to cancel the read.
        final Cursor _cursor = DBUtil.query(dao.database, _statement, false, null);
        try {
            // Columns are found by name, so the table's column order does not matter. A missing
            // column makes getColumnIndexOrThrow throw IllegalArgumentException before any row is
            // read.
            final int _cursorIndexOfUid = CursorUtil.getColumnIndexOrThrow(_cursor, "uid");
            final int _cursorIndexOfBeskedTilFS = CursorUtil.getColumnIndexOrThrow(_cursor, "beskedTilFS");
            final int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp");
            final int _cursorIndexOfDelruteId = CursorUtil.getColumnIndexOrThrow(_cursor, "delruteId");
            final int _cursorIndexOfBefordringsId = CursorUtil.getColumnIndexOrThrow(_cursor, "befordringsId");
            final int _cursorIndexOfStopType = CursorUtil.getColumnIndexOrThrow(_cursor, "stopType");
            final int _cursorIndexOfBefordringsStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "befordringsStatus");
            final int _cursorIndexOfCancelReasonType = CursorUtil.getColumnIndexOrThrow(_cursor, "cancelReasonType");
            final int _cursorIndexOfCancelReason = CursorUtil.getColumnIndexOrThrow(_cursor, "cancelReason");
            final int _cursorIndexOfResponseTime = CursorUtil.getColumnIndexOrThrow(_cursor, "responseTime");
            final int _cursorIndexOfLocUid = CursorUtil.getColumnIndexOrThrow(_cursor, "loc_uid");
            final int _cursorIndexOfPositionTime = CursorUtil.getColumnIndexOrThrow(_cursor, "loc_positionTime");
            final int _cursorIndexOfLatitude = CursorUtil.getColumnIndexOrThrow(_cursor, "loc_latitude");
            final int _cursorIndexOfLongitude = CursorUtil.getColumnIndexOrThrow(_cursor, "loc_longitude");
            final int _cursorIndexOfAccuracy = CursorUtil.getColumnIndexOrThrow(_cursor, "loc_accuracy");
            final int _cursorIndexOfSpeed = CursorUtil.getColumnIndexOrThrow(_cursor, "loc_speed");
            final int _cursorIndexOfSpeedAccuracy = CursorUtil.getColumnIndexOrThrow(_cursor, "loc_speedAccuracy");
            final int _cursorIndexOfBearing = CursorUtil.getColumnIndexOrThrow(_cursor, "loc_bearing");
            final int _cursorIndexOfBearingAccuracy = CursorUtil.getColumnIndexOrThrow(_cursor, "loc_bearingAccuracy");
            final int _cursorIndexOfAltitude = CursorUtil.getColumnIndexOrThrow(_cursor, "loc_altitude");
            final int _cursorIndexOfAltitudeAccuracy = CursorUtil.getColumnIndexOrThrow(_cursor, "loc_altitudeAccuracy");
            // Sized to the row count, so the list never grows during the loop.
            final java.util.List<MessageToFs> _result = new ArrayList<MessageToFs>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                final MessageToFs _item;
                final BeskedTilFS _tmpBeskedTilFS;
                // There is no NULL check here: toBeskedTilFS itself maps NULL to null. An unknown
                // name throws, which ends the call after the finally block closes the cursor.
                _tmpBeskedTilFS = MessageToFsDaoImpl.toBeskedTilFS(dao, _cursor.getString(_cursorIndexOfBeskedTilFS));
                final GpsReading _tmpLocation;
                // The location is null only when all eleven loc_ columns are NULL, the pattern the
                // insert adapter writes for a missing location. A row with any one of them set,
                // even just loc_positionTime, yields a GpsReading built from all eleven.
                if (!(_cursor.isNull(_cursorIndexOfLocUid) && _cursor.isNull(_cursorIndexOfPositionTime) && _cursor.isNull(_cursorIndexOfLatitude) && _cursor.isNull(_cursorIndexOfLongitude) && _cursor.isNull(_cursorIndexOfAccuracy) && _cursor.isNull(_cursorIndexOfSpeed) && _cursor.isNull(_cursorIndexOfSpeedAccuracy) && _cursor.isNull(_cursorIndexOfBearing) && _cursor.isNull(_cursorIndexOfBearingAccuracy) && _cursor.isNull(_cursorIndexOfAltitude) && _cursor.isNull(_cursorIndexOfAltitudeAccuracy))) {
                    _tmpLocation = new GpsReading();
                    // loc_uid was written with bindLong but is read back as an int.
                    _tmpLocation.uid = _cursor.getInt(_cursorIndexOfLocUid);
                    final Date _tmpTime;
                    final Long _tmp_1;
                    if (_cursor.isNull(_cursorIndexOfPositionTime)) {
                        _tmp_1 = null;
                    } else {
                        _tmp_1 = _cursor.getLong(_cursorIndexOfPositionTime);
                    }
                    // Only the time column is NULL-checked, so a reading stored without a time
                    // goes to DynamiteSupport.toDate as a null Long.
                    _tmpTime = DynamiteSupport.toDate(_tmp_1);
                    _tmpLocation.time = _tmpTime;
                    _tmpLocation.latitude = _cursor.getDouble(_cursorIndexOfLatitude);
                    _tmpLocation.longitude = _cursor.getDouble(_cursorIndexOfLongitude);
                    _tmpLocation.accuracy = _cursor.getFloat(_cursorIndexOfAccuracy);
                    _tmpLocation.speed = _cursor.getFloat(_cursorIndexOfSpeed);
                    _tmpLocation.speedAccuracy = _cursor.getFloat(_cursorIndexOfSpeedAccuracy);
                    _tmpLocation.bearing = _cursor.getFloat(_cursorIndexOfBearing);
                    _tmpLocation.bearingAccuracy = _cursor.getFloat(_cursorIndexOfBearingAccuracy);
                    _tmpLocation.altitude = _cursor.getDouble(_cursorIndexOfAltitude);
                    _tmpLocation.altitudeAccuracy = _cursor.getFloat(_cursorIndexOfAltitudeAccuracy);
                } else {
                    _tmpLocation = null;
                }
                // The constructor stamps the current time, and the stored timestamp replaces it a
                // few steps below. If that order changed, the list would carry creation times
                // instead of stored ones.
                _item = new MessageToFs(_tmpLocation,_tmpBeskedTilFS);
                _item.uid = _cursor.getInt(_cursorIndexOfUid);
                final Date _tmpTimestamp;
                final Long _tmp_2;
                if (_cursor.isNull(_cursorIndexOfTimestamp)) {
                    _tmp_2 = null;
                } else {
                    _tmp_2 = _cursor.getLong(_cursorIndexOfTimestamp);
                }
                // Stored milliseconds become a Date through the same helper used for the location
                // time.
                _tmpTimestamp = DynamiteSupport.toDate(_tmp_2);
                _item.timestamp = _tmpTimestamp;
                _item.delruteId = _cursor.getInt(_cursorIndexOfDelruteId);
                _item.befordringsId = _cursor.getInt(_cursorIndexOfBefordringsId);
                final BefordringsStopType _tmpStopType;
                // Stop type and status are NULL-checked before conversion, so their converters
                // only see names.
                if (_cursor.isNull(_cursorIndexOfStopType)) {
                    _tmpStopType = null;
                } else {
                    _tmpStopType = MessageToFsDaoImpl.toStopType(dao, _cursor.getString(_cursorIndexOfStopType));
                }
                _item.stopType = _tmpStopType;
                final BefordringsStatus _tmpBefordringsStatus;
                if (_cursor.isNull(_cursorIndexOfBefordringsStatus)) {
                    _tmpBefordringsStatus = null;
                } else {
                    _tmpBefordringsStatus = MessageToFsDaoImpl.toBefordringsStatus(dao, _cursor.getString(_cursorIndexOfBefordringsStatus));
                }
                _item.befordringsStatus = _tmpBefordringsStatus;
                final CancelReasonType _tmpCancelReasonType;
                // Passed straight through, so a NULL cancelReasonType relies on the converter's
                // own null branch.
                _tmpCancelReasonType = MessageToFsDaoImpl.toCancelReasonType(dao, _cursor.getString(_cursorIndexOfCancelReasonType));
                _item.cancelReasonType = _tmpCancelReasonType;
                final String _tmpCancelReason;
                if (_cursor.isNull(_cursorIndexOfCancelReason)) {
                    _tmpCancelReason = null;
                } else {
                    _tmpCancelReason = _cursor.getString(_cursorIndexOfCancelReason);
                }
                _item.cancelReason = _tmpCancelReason;
                final Date _tmpResponseTime;
                final Long _tmp_3;
                // responseTime is decoded the same way; a NULL column gives toDate a null Long.
                if (_cursor.isNull(_cursorIndexOfResponseTime)) {
                    _tmp_3 = null;
                } else {
                    _tmp_3 = _cursor.getLong(_cursorIndexOfResponseTime);
                }
                _tmpResponseTime = DynamiteSupport.toDate(_tmp_3);
                _item.responseTime = _tmpResponseTime;
                // Rows are added in cursor order, which observeAll's ORDER BY timestamp sets.
                _result.add(_item);
            }
            return _result;
        } finally {
            // Runs on success and also when a converter throws mid-loop, so a failed read never
            // leaves the cursor open.
            _cursor.close();
        }
    }

    @Override
    public void finalize() {
        // The statement is kept across repeated call() runs and handed to release() only on
        // finalization.
        _statement.release();
    }
}
