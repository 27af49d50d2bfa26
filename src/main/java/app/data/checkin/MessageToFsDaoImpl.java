/*
 * Implements the message DAO on Room. The constructor builds the insert and delete adapters that
 * InsertMessageCallable and DeleteMessageCallable read back from this object, and observeAll pairs
 * a timestamp-ordered query with QueryAllCallable. The static converters turn stored enum names
 * back into constants for QueryAllCallable and invert the switches in
 * MessageToFsInsertAdapter.bindColumns, so both sides must list the same names. Insert and delete
 * are lazy: nothing touches the database until the returned Rx object is subscribed, and each
 * subscription runs its own transaction.
 */
package app.data.checkin;

import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;

import java.util.List;

import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.Single;

import app.data.RxRoom;

import ssd.android.befordring.BefordringsStatus;
import ssd.android.befordring.BefordringsStopType;
import ssd.android.befordring.CancelReasonType;
import ssd.android.delrute.BeskedTilFS;
import ssd.android.system.FSDriverDatabase;

@SuppressWarnings({"unchecked", "deprecation"})
public final class MessageToFsDaoImpl implements MessageToFsDao {
    // Shared by every callable for its transactions and queries.
    public final RoomDatabase database;

    // Each adapter holds a compiled statement; the callables acquire it per call and release it in
    // a finally block.
    public final MessageToFsInsertAdapter insertAdapter;
    public final MessageToFsDeleteAdapter deleteAdapter;

    // Both adapters are built on the same database as the field above, so their statements run
    // inside the callables' transactions on it.
    public MessageToFsDaoImpl(FSDriverDatabase database) {
        this.database = database;
        this.insertAdapter = new MessageToFsInsertAdapter(this, database);
        this.deleteAdapter = new MessageToFsDeleteAdapter(database, 0);
        // The delete-all statement is created but not kept.
        new MessageToFsDeleteAllQuery(database);
    }

    @Override
    public Observable<List<MessageToFs>> observeAll() {
        // The query has no placeholders, hence 0 arguments; the statement object goes to
        // QueryAllCallable, which holds it for every re-run.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM MessageToFS ORDER BY timestamp", 0);
        // The table name tells RxRoom which table the observable depends on; each run of
        // QueryAllCallable produces a fresh list.
        return RxRoom.createObservable(database, new String[]{"MessageToFS"}, new QueryAllCallable(this, _statement));
    }

    @Override
    public Single<Integer> delete(MessageToFs object) {
        // Emits the number of rows deleted, which is 0 when no row has the entity's uid.
        return Single.fromCallable(new DeleteMessageCallable(this, object));
    }

    @Override
    public Completable insert(MessageToFs object) {
        // Completes when the row is written, or errors if the insert aborts, for example on a
        // constraint conflict.
        return Completable.fromCallable(new InsertMessageCallable(this, object));
    }

    // Maps a stored beskedTilFS name to its constant, and null maps to null. The switch is
    // case-sensitive: "btfsCheckUd" gives BeskedTilFS.btfsCheckUd, while "BTFSCHECKUD" falls to
    // default.
    public static BeskedTilFS toBeskedTilFS(MessageToFsDaoImpl messageToFsDaoImpl, String msg) {
        final BeskedTilFS beskedTilFS;
        if (msg == null) {
            beskedTilFS = null;
        } else {
            switch (msg) {
                case "btfsCheckInd": {
                    beskedTilFS = BeskedTilFS.btfsCheckInd;
                    break;
                }
                case "btfsCheckUd": {
                    beskedTilFS = BeskedTilFS.btfsCheckUd;
                    break;
                }
                case "btfsRingTilChauffoer": {
                    beskedTilFS = BeskedTilFS.btfsRingTilChauffoer;
                    break;
                }
                case "btfsOpsamlingIngenHjemme": {
                    beskedTilFS = BeskedTilFS.btfsOpsamlingIngenHjemme;
                    break;
                }
                case "btfsAflaesningOK": {
                    beskedTilFS = BeskedTilFS.btfsAflaesningOK;
                    break;
                }
                case "btfsOpsamlingForgaeves": {
                    beskedTilFS = BeskedTilFS.btfsOpsamlingForgaeves;
                    break;
                }
                case "btfsOpsamlingOK": {
                    beskedTilFS = BeskedTilFS.btfsOpsamlingOK;
                    break;
                }
                case "btfsUkendt": {
                    beskedTilFS = BeskedTilFS.btfsUkendt;
                    break;
                }
                case "btfsAflaesningUventet": {
                    beskedTilFS = BeskedTilFS.btfsAflaesningUventet;
                    break;
                }
                // A name not listed throws IllegalArgumentException, which propagates out of
                // QueryAllCallable.call and fails that read.
                default: {
                    throw new IllegalArgumentException("Can't convert value to enum, unknown value: " + msg);
                }
            }
        }
        return beskedTilFS;
    }

    // Same scheme for stop types: null gives null, the three known names give their constants, and
    // anything else throws.
    static BefordringsStopType toStopType(MessageToFsDaoImpl messageToFsDaoImpl,
                                          String stopType) {
        final  BefordringsStopType befordringsStopType;
        if (stopType == null) {
            befordringsStopType = null;
        } else {
            switch (stopType) {
                case "bstBefordring": {
                    befordringsStopType = BefordringsStopType.bstBefordring;
                    break;
                }
                case "bstAf": {
                    befordringsStopType = BefordringsStopType.bstAf;
                    break;
                }
                case "bstOp": {
                    befordringsStopType = BefordringsStopType.bstOp;
                    break;
                }
                default: {
                    throw new IllegalArgumentException("Can't convert value to enum, unknown value: " + stopType);
                }
            }
        }
        return befordringsStopType;
    }

    // Same scheme for statuses; QueryAllCallable checks the column for NULL before calling, so the
    // null branch is not reached from there.
    static BefordringsStatus toBefordringsStatus(MessageToFsDaoImpl messageToFsDaoImpl,
                                                 String statusName) {
        final BefordringsStatus befordringsStatus;
        if (statusName == null) {
            befordringsStatus = null;
        } else {
            switch (statusName) {
                case "bsForgaeves": {
                    befordringsStatus = BefordringsStatus.bsForgaeves;
                    break;
                }
                case "bsAfbestilt": {
                    befordringsStatus = BefordringsStatus.bsAfbestilt;
                    break;
                }
                case "bsBefordret": {
                    befordringsStatus = BefordringsStatus.bsBefordret;
                    break;
                }
                default: {
                    throw new IllegalArgumentException("Can't convert value to enum, unknown value: " + statusName);
                }
            }
        }
        return befordringsStatus;
    }

    // Same scheme for cancel reasons. Unlike status and stop type, QueryAllCallable passes the
    // column value straight in, so this null branch is what turns a NULL cancelReasonType into
    // null.
    public static CancelReasonType toCancelReasonType(MessageToFsDaoImpl messageToFsDaoImpl,
                                                      String typeName) {
        final CancelReasonType cancelReasonType;
        if (typeName == null) {
            cancelReasonType = null;
        } else {
            switch (typeName) {
                case "crAflystTlf": {
                    cancelReasonType = CancelReasonType.crAflystTlf;
                    break;
                }
                case "crVilEjMed": {
                    cancelReasonType = CancelReasonType.crVilEjMed;
                    break;
                }
                case "crGlemtAfbestilling": {
                    cancelReasonType = CancelReasonType.crGlemtAfbestilling;
                    break;
                }
                case "crIngenHjemme": {
                    cancelReasonType = CancelReasonType.crIngenHjemme;
                    break;
                }
                case "crIkkeKlar": {
                    cancelReasonType = CancelReasonType.crIkkeKlar;
                    break;
                }
                case "crSyg": {
                    cancelReasonType = CancelReasonType.crSyg;
                    break;
                }
                case "crAndet": {
                    cancelReasonType = CancelReasonType.crAndet;
                    break;
                }
                case "crUkendt": {
                    cancelReasonType = CancelReasonType.crUkendt;
                    break;
                }
                case "crBorgerIndlagt": {
                    cancelReasonType = CancelReasonType.crBorgerIndlagt;
                    break;
                }
                default: {
                    throw new IllegalArgumentException("Can't convert value to enum, unknown value: " + typeName);
                }
            }
        }
        return cancelReasonType;
    }
}
