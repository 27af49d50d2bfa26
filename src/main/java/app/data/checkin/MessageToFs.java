/*
 * Carries one message between the app and the table. It is written by MessageToFsInsertAdapter and
 * rebuilt by QueryAllCallable. The message and location are fixed at construction, and every other
 * field is set afterwards.
 */
package app.data.checkin;

import java.util.Date;

import app.data.payload.GpsReading;
import ssd.android.befordring.BefordringsStatus;
import ssd.android.befordring.BefordringsStopType;
import ssd.android.befordring.CancelReasonType;
import ssd.android.delrute.BeskedTilFS;

// Row of the MessageToFS table; the location is stored in columns prefixed with "loc_".
public class MessageToFs {
    public int uid;

    public final BeskedTilFS beskedTilFS;

    public Date timestamp;

    public final GpsReading location;

    public int delruteId;

    public int befordringsId;

    public BefordringsStopType stopType;

    public BefordringsStatus befordringsStatus;

    public CancelReasonType cancelReasonType;

    public String cancelReason;

    public Date responseTime;

    public MessageToFs(GpsReading location, BeskedTilFS msg) {
        beskedTilFS = msg;
        this.location = location;
        // Stamped with the creation time; QueryAllCallable replaces it with the stored value after
        // construction.
        timestamp = new Date(System.currentTimeMillis());
    }
}
