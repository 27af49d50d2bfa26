/*
 * Turns a MessageToFs into one INSERT OR ABORT row for InsertMessageCallable. Enums become their
 * constant names, Dates become epoch milliseconds, and the location is flattened into the loc_
 * columns, or all of them are set NULL when it is absent. QueryAllCallable and the converters in
 * MessageToFsDaoImpl perform the reverse mapping, so a change to any column's encoding must be
 * made on both sides.
 */
package app.data.checkin;

import androidx.room.EntityInsertionAdapter;
import androidx.sqlite.db.SupportSQLiteStatement;

import app.data.payload.GpsReading;
import ssd.android.system.FSDriverDatabase;

/**
 * Binds one MessageToFs to the 21 placeholders of the insert. Placeholder index n is the n-th
 * column listed in createQuery(), so columns and indices must change together.
 */
public final class MessageToFsInsertAdapter extends EntityInsertionAdapter<MessageToFs> {
    public final MessageToFsDaoImpl dao;

    public MessageToFsInsertAdapter(MessageToFsDaoImpl dao, FSDriverDatabase database) {
        super(database);
        this.dao = dao;
    }

    @Override
    public String createQuery() {
        // nullif(?, 0) stores a bound uid of 0, the default of a new MessageToFs, as NULL so the
        // database supplies the key; any other uid is written as given. OR ABORT makes a
        // constraint conflict fail the statement, so InsertMessageCallable's transaction ends
        // without being marked successful.
        return ("INSERT OR ABORT INTO `MessageToFS` (`uid`,`beskedTilFS`,`timestamp`,`delruteId`,`befordringsId`,`stopType`,`befordringsStatus`,`cancelReasonType`,`cancelReason`,`responseTime`,`loc_uid`,`loc_positionTime`,`loc_latitude`,`loc_longitude`,`loc_accuracy`,`loc_speed`,`loc_speedAccuracy`,`loc_bearing`,`loc_bearingAccuracy`,`loc_altitude`,`loc_altitudeAccuracy`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
    }

    @Override
    public void bind(SupportSQLiteStatement statement, MessageToFs entity) {
        bindColumns(statement, entity);
    }

    public void bindColumns(SupportSQLiteStatement statement, Object entityObject) {
        MessageToFs entity = (MessageToFs) entityObject;
        statement.bindLong(1, entity.uid);
        if (entity.beskedTilFS == null) {
            statement.bindNull(2);
        } else {
            final String _tmp;
            // Each constant is written by its exact name, the same strings
            // MessageToFsDaoImpl.toBeskedTilFS accepts. A constant missing from this switch
            // reaches default and throws, so nothing is inserted.
            switch (entity.beskedTilFS) {
                case btfsUkendt:
                    _tmp = "btfsUkendt";
                    break;
                case btfsRingTilChauffoer:
                    _tmp = "btfsRingTilChauffoer";
                    break;
                case btfsOpsamlingOK:
                    _tmp = "btfsOpsamlingOK";
                    break;
                case btfsOpsamlingForgaeves:
                    _tmp = "btfsOpsamlingForgaeves";
                    break;
                case btfsOpsamlingIngenHjemme:
                    _tmp = "btfsOpsamlingIngenHjemme";
                    break;
                case btfsAflaesningOK:
                    _tmp = "btfsAflaesningOK";
                    break;
                case btfsAflaesningUventet:
                    _tmp = "btfsAflaesningUventet";
                    break;
                case btfsCheckInd:
                    _tmp = "btfsCheckInd";
                    break;
                case btfsCheckUd:
                    _tmp = "btfsCheckUd";
                    break;
                default:
                    throw new IllegalArgumentException("Can't convert enum to string, unknown enum value: " + entity.beskedTilFS);
            }
            statement.bindString(2, _tmp);
        }

        // Dates are stored as epoch milliseconds via getTime: new Date(1500) is written as 1500,
        // and a null timestamp as NULL.
        final Long _tmp_1;
        if (entity.timestamp == null) {
            _tmp_1 = null;
        } else {
            _tmp_1 = entity.timestamp.getTime();
        }
        if (_tmp_1 == null) {
            statement.bindNull(3);
        } else {
            statement.bindLong(3, _tmp_1);
        }
        // The int ids are widened to long, and QueryAllCallable reads them back with getInt.
        statement.bindLong(4, entity.delruteId);
        statement.bindLong(5, entity.befordringsId);
        if (entity.stopType == null) {
            statement.bindNull(6);
        } else {
            final String _tmp;
            // The written names must match MessageToFsDaoImpl.toStopType.
            switch (entity.stopType) {
                case bstOp:
                    _tmp = "bstOp";
                    break;
                case bstAf:
                    _tmp = "bstAf";
                    break;
                case bstBefordring:
                    _tmp = "bstBefordring";
                    break;
                default:
                    throw new IllegalArgumentException("Can't convert enum to string, unknown enum value: " + entity.stopType);
            }
            statement.bindString(6, _tmp);
        }
        if (entity.befordringsStatus == null) {
            statement.bindNull(7);
        } else {
            final String _tmp;
            // The written names must match MessageToFsDaoImpl.toBefordringsStatus.
            switch (entity.befordringsStatus) {
                case bsBefordret:
                    _tmp = "bsBefordret";
                    break;
                case bsAfbestilt:
                    _tmp = "bsAfbestilt";
                    break;
                case bsForgaeves:
                    _tmp = "bsForgaeves";
                    break;
                default:
                    throw new IllegalArgumentException("Can't convert enum to string, unknown enum value: " + entity.befordringsStatus);
            }
            statement.bindString(7, _tmp);
        }
        if (entity.cancelReasonType == null) {
            statement.bindNull(8);
        } else {
            final String _tmp;
            // Nine names, matching the nine cases in MessageToFsDaoImpl.toCancelReasonType.
            switch (entity.cancelReasonType) {
                case crUkendt:
                    _tmp = "crUkendt";
                    break;
                case crIngenHjemme:
                    _tmp = "crIngenHjemme";
                    break;
                case crAflystTlf:
                    _tmp = "crAflystTlf";
                    break;
                case crVilEjMed:
                    _tmp = "crVilEjMed";
                    break;
                case crGlemtAfbestilling:
                    _tmp = "crGlemtAfbestilling";
                    break;
                case crIkkeKlar:
                    _tmp = "crIkkeKlar";
                    break;
                case crBorgerIndlagt:
                    _tmp = "crBorgerIndlagt";
                    break;
                case crSyg:
                    _tmp = "crSyg";
                    break;
                case crAndet:
                    _tmp = "crAndet";
                    break;
                default:
                    throw new IllegalArgumentException("Can't convert enum to string, unknown enum value: " + entity.cancelReasonType);
            }
            statement.bindString(8, _tmp);
        }
        if (entity.cancelReason == null) {
            statement.bindNull(9);
        } else {
            statement.bindString(9, entity.cancelReason);
        }
        // responseTime uses the same millisecond encoding as timestamp.
        final Long _tmp_2;
        if (entity.responseTime == null) {
            _tmp_2 = null;
        } else {
            _tmp_2 = entity.responseTime.getTime();
        }
        if (_tmp_2 == null) {
            statement.bindNull(10);
        } else {
            statement.bindLong(10, _tmp_2);
        }
        final GpsReading _tmpLocation = entity.location;
        // With a location, all eleven loc_ columns are bound, including loc_uid. Even a reading
        // with zeroed coordinates and uid 0 leaves loc_uid non-NULL, so it is rebuilt as a
        // GpsReading on read.
        if (_tmpLocation != null) {
            statement.bindLong(11, _tmpLocation.uid);
            final Long _tmp_3;
            // The reading's time may be null and is then stored as NULL, independently of the
            // other loc_ columns.
            if (_tmpLocation.time == null) {
                _tmp_3 = null;
            } else {
                _tmp_3 = _tmpLocation.time.getTime();
            }
            if (_tmp_3 == null) {
                statement.bindNull(12);
            } else {
                statement.bindLong(12, _tmp_3);
            }
            statement.bindDouble(13, _tmpLocation.latitude);
            statement.bindDouble(14, _tmpLocation.longitude);
            // Float fields are widened to double for binding. The widening is exact, and
            // QueryAllCallable narrows them back with getFloat, so the value round-trips
            // unchanged.
            statement.bindDouble(15, ((double) _tmpLocation.accuracy));
            statement.bindDouble(16, ((double) _tmpLocation.speed));
            statement.bindDouble(17, ((double) _tmpLocation.speedAccuracy));
            statement.bindDouble(18, ((double) _tmpLocation.bearing));
            statement.bindDouble(19, ((double) _tmpLocation.bearingAccuracy));
            statement.bindDouble(20, _tmpLocation.altitude);
            statement.bindDouble(21, ((double) _tmpLocation.altitudeAccuracy));
        } else {
            // With no location, every loc_ column is NULL, the one pattern QueryAllCallable reads
            // back as a null location.
            statement.bindNull(11);
            statement.bindNull(12);
            statement.bindNull(13);
            statement.bindNull(14);
            statement.bindNull(15);
            statement.bindNull(16);
            statement.bindNull(17);
            statement.bindNull(18);
            statement.bindNull(19);
            statement.bindNull(20);
            statement.bindNull(21);
        }
    }
}
