/*
 * Sends queued data to the fleet backend over SOAP and removes what was delivered. kind picks the
 * queue. With 0, payload is a MessageToFsDao and each MessageToFs row goes out as its own request.
 * With any other value, payload is a GpsReadingDao and all readings go out in one request. Each
 * call unwraps a Notification holding a list and builds a ksoap2 request with the credentials from
 * driver.preferences.store. It sends the request through soapClient, turns a SoapFault reply into
 * an exception, and wraps any error in ConfigException so the error leaves accept.
 */
package app.driver.ui;

import android.os.Build;

import java.util.List;

import app.data.checkin.MessageToFs;
import app.data.checkin.MessageToFsDao;
import app.data.payload.GpsReading;
import app.data.payload.GpsReadingDao;
import app.fleet.SoapClient;
import io.reactivex.rxjava3.core.Notification;
import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.schedulers.Schedulers;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import ssd.android.FSDriver;
import ssd.android.befordring.BefordringsStatus;
import ssd.android.befordring.CancelReasonType;
import ssd.android.delrute.BeskedTilFS;
import ssd.android.preferences.AppPreferences;

/**
 * Sends the queued rows that the DAO emits and deletes each row once the backend has it. A failed
 * send throws, so the rows stay queued and the pipeline retries them later.
 */
public final class FleetMessageSender implements Consumer<Object> {
    /**
     * 0 selects the message queue; any other value selects the GPS queue.
     */
    public final int kind;
    public final FSDriver driver;
    public final SoapClient soapClient;
    public final Object payload;
    public FleetMessageSender(FSDriver driver, SoapClient soapClient, Object payload, int kind) {
        this.kind = kind;
        this.driver = driver;
        this.soapClient = soapClient;
        this.payload = payload;
    }

    /**
     * Blocks the calling thread until each delete it starts has finished.
     */
    @Override public void accept(Object o) throws ConfigException {
        switch (kind) {
            case 0: {
                MessageToFsDao messageDao = (MessageToFsDao)payload;
                Notification<?> notification = (Notification<?>) o;
                List rows = (List) notification.getValue();
                // getValue is null for error and completion notifications, so those, like an empty
                // list, send nothing.
                if (rows == null || rows.isEmpty()) break;
                for (MessageToFs m : (List<MessageToFs>) rows) {
                    AppPreferences preferences = driver.preferences.store;
                    // A row with befordringsId 0 is a plain message and uses the simple method.
                    // Any other id ties the row to a trip and uses the full method with the trip
                    // fields below.
                    String methodName = m.befordringsId == 0 ? "PutSimpleMessagesToFleetSched" : "PutMessagesToFleetSched";
                    Object soapResponse;
                    try {
                        SoapObject request = new SoapObject("", methodName);
                        SoapClient.addProperty(request, "GSMNumber", preferences.gsmNumber.value);
                        SoapClient.addProperty(request, "Username", preferences.accountName.value);
                        SoapClient.addProperty(request, "key", preferences.password.value);
                        SoapObject message = new SoapObject("", "TFSMessage");
                        SoapClient.addProperty(message, "BeskedVersion", "bv1");
                        SoapClient.addProperty(message, "GSMNumber", preferences.gsmNumber.value);
                        int befordringsId = m.befordringsId;
                        BeskedTilFS besked = m.beskedTilFS;
                        if (befordringsId != 0) {
                            SoapClient.addProperty(message, "StopType", m.stopType.toString());
                            int delruteId = m.delruteId;
                            // A DelruteId of 0 is left out rather than sent as 0.
                            if (delruteId != 0) {
                                SoapClient.addProperty(message, "DelruteId", delruteId);
                            }
                            SoapClient.addProperty(message, "BefordringsId", m.befordringsId);
                            SoapClient.addProperty(message, "Besked", besked.toString());
                            BefordringsStatus status = m.befordringsStatus;
                            if (status != null) {
                                SoapClient.addProperty(message, "BefordringStatus", status.toString());
                            }
                            CancelReasonType reason = m.cancelReasonType;
                            if (reason != null) {
                                SoapClient.addProperty(message, "CancelReasonType", reason.toString());
                                // Free text is sent only for the crAndet reason, cut to 1024
                                // characters.
                                if (CancelReasonType.crAndet == m.cancelReasonType) {
                                    SoapClient.addTruncatedProperty(message, "CancelReasonText", m.cancelReason, 1024);
                                }
                            }
                            // Trip messages are stamped with responseTime, plain ones with
                            // timestamp.
                            SoapClient.addDateProperty(message, "BeskedTidsStempel", m.responseTime);
                        } else {
                            SoapClient.addProperty(message, "Besked", besked.toString());
                            SoapClient.addDateProperty(message, "BeskedTidsStempel", m.timestamp);
                        }
                        GpsReading position = m.location;
                        // Without a stored position, all GPS fields are left out of the message.
                        if (position != null) {
                            SoapClient.addProperty(message, "Latitude", Double.toString(position.latitude));
                            SoapClient.addProperty(message, "Longitude", Double.toString(position.longitude));
                            SoapClient.addProperty(message, "Accuracy", Double.toString(position.accuracy));
                            SoapClient.addProperty(message, "Speed", Double.toString(position.speed));
                            SoapClient.addProperty(message, "SpeedAccuracy", Double.toString(position.speedAccuracy));
                            SoapClient.addProperty(message, "Bearing", Double.toString(position.bearing));
                            SoapClient.addProperty(message, "BearingAccuracy", Double.toString(position.bearingAccuracy));
                            SoapClient.addProperty(message, "Altitude", Double.toString(position.altitude));
                            SoapClient.addProperty(message, "AltitudeAccuracy", Double.toString(position.altitudeAccuracy));
                            SoapClient.addDateProperty(message, "GPSTidsStempel", position.time);
                        }
                        // Both strings are cut to the given lengths. For example, a release of
                        // "13" on SDK 33 gives "13 (33)", well under 200.
                        SoapClient.addTruncatedProperty(message, "FSDriverVersion", soapClient.driverVersion, 10);
                        SoapClient.addTruncatedProperty(message, "AndroidVersion",
                                SoapClient.androidRelease + " (" + Build.VERSION.SDK_INT + ")", 200);
                        // Messages wraps exactly one TFSMessage, because each row gets its own
                        // request.
                        SoapObject messages = new SoapObject("", "Messages");
                        messages.properties.addElement(message);
                        request.properties.addElement(messages);
                        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
                        // dotNet makes ksoap2 serialize the request in the form a .NET service
                        // expects.
                        envelope.dotNet = true;
                        envelope.bodyOut = request;
                        // The last argument is false here. The GPS branch passes true for batches
                        // of more than 20 readings.
                        soapClient.sendSoapRequest(methodName, envelope, preferences, false);
                        // bodyIn holds the parsed reply. A SoapFault in it is thrown, so the catch
                        // below wraps it like any other error.
                        soapResponse = envelope.bodyIn;
                        if (soapResponse instanceof SoapFault) {
                            throw (SoapFault) soapResponse;
                        }
                    }
                    catch (Exception e) {
                        // The message names the SOAP method and the cause. Throwing stops the
                        // loop: this row and all later ones stay queued, while rows already sent
                        // in this call stay deleted.
                        throw new ConfigException(new StringBuilder("sendBesked: ").append(methodName).append("\r\nException: ")
                                .append(e.getMessage()).toString(), e);
                    }
                    // A null reply neither throws nor deletes, so the row stays queued and the
                    // loop moves on. For a non-null reply, blockingSubscribe waits on this thread
                    // for the delete, which runs on the io scheduler. Its error handler ignores a
                    // failed delete, so that row would be sent again later.
                    if (soapResponse != null) {
                        // The row is deleted before the next one is sent, so a later failure or a
                        // new emission of the queue does not send it again.
                        messageDao.delete(m)
                                .doOnSuccess(new ResultLogger(4))
                                .map(new IntFunction(4))
                                .subscribeOn(Schedulers.io())
                                .blockingSubscribe(v -> {}, e -> {});
                    }
                }
                break;
            }
            default: {
                GpsReadingDao gpsReadingDao = (GpsReadingDao)payload;
                String methodName = "PutGPSToFleetSched";
                Notification<?> notification = (Notification<?>) o;
                List readings = (List) notification.getValue();
                // As in the message branch, a notification with no value or no readings sends
                // nothing.
                if (readings == null || readings.isEmpty()) break;
                AppPreferences preferences = driver.preferences.store;
                Object soapResponse;
                try {
                    SoapObject request = new SoapObject("", methodName);
                    SoapClient.addProperty(request, "GSMNumber", preferences.gsmNumber.value);
                    SoapClient.addProperty(request, "Username", preferences.accountName.value);
                    SoapClient.addProperty(request, "key", preferences.password.value);
                    SoapObject gpsMessages = new SoapObject("", "GPSMessages");
                    // Every reading becomes one TFSGPSMessage under GPSMessages, so the whole list
                    // goes out in a single request.
                    for (GpsReading reading : (List<GpsReading>) readings) {
                        SoapObject message = new SoapObject("", "TFSGPSMessage");
                        SoapClient.addProperty(message, "Latitude", Double.toString(reading.latitude));
                        SoapClient.addProperty(message, "Longitude", Double.toString(reading.longitude));
                        SoapClient.addProperty(message, "Accuracy", Double.toString(reading.accuracy));
                        SoapClient.addProperty(message, "Speed", Double.toString(reading.speed));
                        SoapClient.addProperty(message, "SpeedAccuracy", Double.toString(reading.speedAccuracy));
                        SoapClient.addProperty(message, "Bearing", Double.toString(reading.bearing));
                        SoapClient.addProperty(message, "BearingAccuracy", Double.toString(reading.bearingAccuracy));
                        SoapClient.addProperty(message, "Altitude", Double.toString(reading.altitude));
                        SoapClient.addProperty(message, "AltitudeAccuracy", Double.toString(reading.altitudeAccuracy));
                        SoapClient.addDateProperty(message, "GPSTidsStempel", reading.time);
                        gpsMessages.properties.addElement(message);
                    }
                    request.properties.addElement(gpsMessages);
                    SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
                    envelope.dotNet = true;
                    envelope.bodyOut = request;
                    // More than 20 readings counts as a large batch: 21 readings pass true, while
                    // 20 pass false.
                    boolean largeBatch = readings.size() > 20;
                    soapClient.sendSoapRequest(methodName, envelope, preferences, largeBatch);
                    soapResponse = envelope.bodyIn;
                    if (soapResponse instanceof SoapFault) {
                        throw (SoapFault) soapResponse;
                    }
                }
                catch (Exception e) {
                    // On failure nothing is deleted, so the whole batch stays queued and is sent
                    // together again.
                    throw new ConfigException("sendGPSOpdateringer: PutGPSToFleetSched\r\nException: " + e.getMessage(), e);
                }
                // After a non-null reply, the full list is deleted in one call. As above, a failed
                // delete is ignored, and a null reply keeps the readings queued.
                if (soapResponse != null) {
                    gpsReadingDao.delete(readings)
                            .doOnSuccess(new ResultLogger(3))
                            .map(new IntFunction(3))
                            .subscribeOn(Schedulers.io())
                            .blockingSubscribe(v -> {}, e -> {});
                }
                break;
            }
        }
    }
}
