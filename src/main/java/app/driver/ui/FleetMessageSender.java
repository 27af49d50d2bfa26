package app.driver.ui;

import java.util.List;
import java.util.Objects;

import app.data.checkin.MessageToFs;
import app.data.checkin.MessageToFsDao;
import app.data.payload.GpsReading;
import app.data.payload.GpsReadingDao;
import app.fleet.SoapClient;
import app.reactive.Notification2;
import app.reactive.Scheduler;
import functions.Consumer;
import mappers.IntFunction;
import notifications.NotificationValues;
import observers.CallbackObserver;
import scheduling.SchedulerPool;
import singles.ObservableDoOnSuccess;
import singles.ObservableMap;
import singles.ObservableSubscribeOn;
import singles.SingleResult;
import soap.SoapEnvelope;
import soap.SoapNode;
import ssd.android.FSDriver;
import ssd.android.befordring.BefordringsStatus;
import ssd.android.befordring.CancelReasonType;
import ssd.android.delrute.BeskedTilFS;
import ssd.android.preferences.AppPreferences;
import text.TextBuilder;

public final class FleetMessageSender implements Consumer {
    public final int kind;
    public final FSDriver driver;
    public final SoapClient messageBuilder;
    public final Object payload;
    public FleetMessageSender(FSDriver driver, SoapClient messageBuilder, Object payload, int kind) {
        this.kind = kind;
        this.driver = driver;
        this.messageBuilder = messageBuilder;
        this.payload = payload;
    }

    @Override public void accept(Object o) {
        final FSDriver app = driver;
        final SoapClient messageBuilder = this.messageBuilder;
        final Object payload = this.payload;
        switch (kind) {
            case 0: {
                MessageToFsDao messageEntityDao = (MessageToFsDao)payload;
                Notification2 sos = (Notification2)o;
                int debugMode = FSDriver.DEBUG_MODE;
                Object value = sos.value;
                List kooo = (List) (value != null && !(value instanceof NotificationValues.ErrorValue) ? value : null);
                if (kooo == null || kooo.isEmpty()) break;
                for (MessageToFs m : (List<MessageToFs>) kooo) {
                    AppPreferences pc = app.preferences.settings;
                    String methodName = m.befordringsId == 0 ? "PutSimpleMessagesToFleetSched" : "PutMessagesToFleetSched";
                    Object soapResponse;
                    try {
                        SoapNode request = new SoapNode("", methodName);
                        SoapClient.addProperty(request, "GSMNumber", pc.gsmNumber.value);
                        SoapClient.addProperty(request, "Username", pc.username.value);
                        SoapClient.addProperty(request, "key", pc.key.value);
                        SoapNode message = new SoapNode("", "TFSMessage");
                        SoapClient.addProperty(message, "BeskedVersion", "bv1");
                        SoapClient.addProperty(message, "GSMNumber", pc.gsmNumber.value);
                        int befordringsId = m.befordringsId;
                        BeskedTilFS besked = m.besked;
                        if (befordringsId != 0) {
                            SoapClient.addProperty(message, "StopType", m.stopType.toString());
                            int delruteId = m.delruteId;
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
                                if (CancelReasonType.crAndet == m.cancelReasonType) {
                                    SoapClient.addTruncated(message, "CancelReasonText", m.cancelReasonText, 1024);
                                }
                            }
                            SoapClient.addTimestamp(message, "BeskedTidsStempel", m.statusTimestamp);
                        } else {
                            SoapClient.addProperty(message, "Besked", besked.toString());
                            SoapClient.addTimestamp(message, "BeskedTidsStempel", m.messageTimestamp);
                        }
                        GpsReading position = m.position;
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
                            SoapClient.addTimestamp(message, "GPSTidsStempel", position.timestamp);
                        }
                        SoapClient.addTruncated(message, "FSDriverVersion", messageBuilder.appVersion, 10);
                        SoapClient.addTruncated(message, "AndroidVersion",
                                SoapClient.androidRelease + " (" + messageBuilder.androidSdk + ")", 200);
                        SoapNode messages = new SoapNode("", "Messages");
                        messages.children.addElement(message);
                        request.children.addElement(messages);
                        SoapEnvelope envelope = new SoapEnvelope();
                        envelope.dotNet = true;
                        envelope.bodyOut = request;
                        messageBuilder.call(methodName, envelope, pc, false);
                        soapResponse = envelope.bodyIn;
                    }
                    catch (Exception e) {
                        throw new ConfigException(TextBuilder.build("sendBesked: ", methodName, "\r\nException: ")
                                .append(e.getMessage()).toString(), e);
                    }
                    if (soapResponse != null) {
                        SingleResult pgl1 = messageEntityDao.insertAndReturnId(m);
                        ResultLogger logger = new ResultLogger(4);
                        ObservableDoOnSuccess o1 = new ObservableDoOnSuccess<>(pgl1, logger);
                        IntFunction mapper = new IntFunction(4);
                        ObservableMap o2 = new ObservableMap<>(o1, mapper);
                        Scheduler scheduler = SchedulerPool.io;
                        Objects.requireNonNull(scheduler, "scheduler is null");
                        ObservableSubscribeOn o3 = new ObservableSubscribeOn<>(o2, scheduler);
                        o3.subscribe(new CallbackObserver<>());
                    }
                }
                break;
            }
            default: {
                GpsReadingDao gpsLocationEntityDao = (GpsReadingDao)payload;
                String METHOD_NAME1 = "PutGPSToFleetSched";
                Notification2 sos1 = (Notification2)o;
                int debugMode = FSDriver.DEBUG_MODE;
                Object value = sos1.value;
                List koo = (List) (value != null && !(value instanceof NotificationValues.ErrorValue) ? value : null);
                if (koo == null || koo.isEmpty()) break;
                AppPreferences pc = app.preferences.settings;
                Object soapResponse1;
                try {
                    SoapNode request = new SoapNode("", METHOD_NAME1);
                    SoapClient.addProperty(request, "GSMNumber", pc.gsmNumber.value);
                    SoapClient.addProperty(request, "Username", pc.username.value);
                    SoapClient.addProperty(request, "key", pc.key.value);
                    SoapNode gpsMessages = new SoapNode("", "GPSMessages");
                    for (GpsReading reading : (List<GpsReading>) koo) {
                        SoapNode message = new SoapNode("", "TFSGPSMessage");
                        SoapClient.addProperty(message, "Latitude", Double.toString(reading.latitude));
                        SoapClient.addProperty(message, "Longitude", Double.toString(reading.longitude));
                        SoapClient.addProperty(message, "Accuracy", Double.toString(reading.accuracy));
                        SoapClient.addProperty(message, "Speed", Double.toString(reading.speed));
                        SoapClient.addProperty(message, "SpeedAccuracy", Double.toString(reading.speedAccuracy));
                        SoapClient.addProperty(message, "Bearing", Double.toString(reading.bearing));
                        SoapClient.addProperty(message, "BearingAccuracy", Double.toString(reading.bearingAccuracy));
                        SoapClient.addProperty(message, "Altitude", Double.toString(reading.altitude));
                        SoapClient.addProperty(message, "AltitudeAccuracy", Double.toString(reading.altitudeAccuracy));
                        SoapClient.addTimestamp(message, "GPSTidsStempel", reading.timestamp);
                        gpsMessages.children.addElement(message);
                    }
                    request.children.addElement(gpsMessages);
                    SoapEnvelope envelope = new SoapEnvelope();
                    envelope.dotNet = true;
                    envelope.bodyOut = request;
                    boolean largeBatch = koo.size() > 20;
                    messageBuilder.call(METHOD_NAME1, envelope, pc, largeBatch);
                    soapResponse1 = envelope.bodyIn;
                }
                catch (Exception e) {
                    throw new ConfigException("sendGPSOpdateringer: PutGPSToFleetSched\r\nException: " + e.getMessage(), e);
                }
                if (soapResponse1 != null) {
                    SingleResult pgl1 = gpsLocationEntityDao.insertAll(koo);
                    ResultLogger aa = new ResultLogger(3);
                    ObservableDoOnSuccess o1 = new ObservableDoOnSuccess<>(pgl1, aa);
                    IntFunction mapper = new IntFunction(3);
                    ObservableMap o2 = new ObservableMap<>(o1, mapper);
                    Scheduler ii = SchedulerPool.io;
                    Objects.requireNonNull(ii, "scheduler is null");
                    ObservableSubscribeOn o3 = new ObservableSubscribeOn<>(o2, ii);
                    o3.subscribe(new CallbackObserver<>());
                }
                break;
            }
        }
    }
}
