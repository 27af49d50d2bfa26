/*
 * Keeps the driver app in step with a SOAP backend, holding one SoapClient, the shared driver
 * object and the timestamps of the last configuration, inbound and outbound checks. The
 * constructor wires these together and starts a background thread that runs ReceiveLoop on this
 * instance. updateConfiguration applies settings changed on the server since lastConfigTime, and
 * reverts settings the reply left out. receiveMessages merges inbound items into fsDriver.ruteList
 * and fsDriver.pendingChanges, prunes entries missing from the reply, and re-reads sent messages
 * to update befordring statuses and check-in records. flushRouteChanges and sendUpdate push local
 * changes outward, the first through each list's handler and the second through the message DAO on
 * an io thread.
 */
package app.driver.ui;

import android.content.Context;
import android.os.Build;
import android.text.format.DateUtils;
import android.util.Pair;

import java.time.Instant;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Vector;

import app.data.checkin.BefordringList;
import app.data.checkin.MessageToFs;
import app.delivery.ui.FlushTask;
import app.delivery.ui.ListUpdateTask;
import app.delivery.ui.RouteList;
import app.fleet.BefordringUpdater;
import app.fleet.SoapClient;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import io.reactivex.rxjava3.schedulers.Schedulers;
import ssd.android.FSDriver;
import ssd.android.R;
import ssd.android.ReceiveLoop;
import ssd.android.befordring.Befordring;
import ssd.android.befordring.BefordringsStopType;
import ssd.android.befordring.CancelReasonType;
import ssd.android.delrute.AendringsBesked;
import ssd.android.delrute.AendringsType;
import ssd.android.delrute.BeskedResultat;
import ssd.android.delrute.BeskedTilFS;
import ssd.android.delrute.DelRute;
import ssd.android.preferences.AppPreferences;
import ssd.android.preferences.ConfigKind;
import ssd.android.preferences.DataType;
import ssd.android.preferences.FSDriverSharedState;
import ssd.android.preferences.Setting;

public final class FleetSync {
    public static final String apkPath = "/apk/fsdriver.apk";
    public static final String versionPath = "/apk/fsdriver.version";

    /**
     * Runs ReceiveLoop on this instance; created and started in the constructor.
     */
    public Thread receiveThread;
    /**
     * Set to true before the receive thread starts.
     */
    public boolean running;
    public final FSDriver fsDriver;
    /**
     * Rebuilt on each receiveMessages pass from the DelruteId of every merged item; local delruter
     * with a positive id that are not in it are pruned.
     */
    public final HashSet<Integer> receivedDelruteIds = new HashSet();
    /**
     * Pairs of (DelruteId, BefordringsId) from the same pass, so a befordring survives pruning
     * only if its pair was received, e.g. (12, 34).
     */
    public final HashSet<Pair<Integer, Integer>> receivedBefordringKeys = new HashSet();
    /**
     * Null means sent messages must be re-read on the next pass; otherwise they are re-read only
     * once the date is no longer today.
     */
    public Date lastOutboundCheck = null;
    /**
     * Sent as the from-time of the inbound request and only moved forward, to the time a pass
     * started.
     */
    public Date lastInboundCheck = null;
    /**
     * Starts at EPOCH on API 26 and up, so the first configuration request asks for every setting;
     * below API 26 it stays null and no from-time is sent.
     */
    public Instant lastConfigTime = null;
    /**
     * Set to EPOCH in the constructor on API 26 and up.
     */
    public Instant lastSyncTime = null;

    /**
     * Built with the app's version name and the SKU string resource.
     */
    public final SoapClient soapClient;
    public final FSDriverSharedState sharedState;

    public FleetSync(final FSDriver fsDriver) {
        // Create the SOAP object
        this.soapClient = new SoapClient(fsDriver.versionInfo.versionName, fsDriver.getResources().getString(R.string.txt_FS_Driver_App_SKU));
        this.fsDriver = fsDriver;
        this.sharedState = new FSDriverSharedState(this.fsDriver);
        this.running = true;
        // The loop gets this instance before the constructor finishes, so fields assigned after
        // start() would still be null when it first runs; start() therefore comes last.
        this.receiveThread = new Thread(new ReceiveLoop(this));
        this.receiveThread.setName("FSDriver Receive");

        // java.time.Instant is only available from API 26, so older devices keep both timestamps
        // null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Nothing has been synchronized yet
            this.lastConfigTime = Instant.EPOCH;
            this.lastSyncTime = Instant.EPOCH;
        }
        // Started only after all fields above are assigned, so the loop never sees a half-built
        // instance.
        this.receiveThread.start();
    }

    /**
     * Returns true only when a setting's value changed or a setting was reset. Returns false when
     * credentials are empty or the server reports failure, and throws ConfigException when the
     * call fails or yields no body.
     */
    public static boolean updateConfiguration(FleetSync fleetSync) throws ConfigException {
        FSDriver fsDriver = fleetSync.fsDriver;
        // Get settings from Preferences

        if ("".equals(fsDriver.preferences.store.accountName.value) || "".equals(fsDriver.preferences.store.password.value)) {
            // Returns without any network call when either credential is empty.
            return false;
        }

        // The time is taken before the request, so server changes made while it runs fall after it
        // and are fetched again next time.
        Instant newConfigTime = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            newConfigTime = Instant.now();
        }

        boolean changedSettings = false;
        AppPreferences appPreferences = fsDriver.preferences.store;
        Instant fraTidspunkt = fleetSync.lastConfigTime;
        SoapClient soapClient = fleetSync.soapClient;
        SoapObject response;
        try {
            SoapObject request = new SoapObject("", "GetConfigurationFraTidspunkt");
            SoapClient.addProperty(request, "Username", appPreferences.accountName.value);
            SoapClient.addProperty(request, "key", appPreferences.password.value);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // On the first call this is EPOCH, so the server sends every setting.
                SoapClient.addDateProperty(request, "FraTimestamp", new Date(fraTidspunkt.toEpochMilli()));
            }
            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            // ksoap2's dotNet flag formats the envelope for a .NET style service.
            envelope.dotNet = true;
            envelope.bodyOut = request;
            soapClient.sendSoapRequest("GetConfigurationFraTidspunkt", envelope, appPreferences, false);
            response = (SoapObject) envelope.bodyIn;
        } catch (Exception e) {
            // Any failure inside the try is wrapped, including a bodyIn that cannot be cast to
            // SoapObject.
            throw new ConfigException("getConfigurationSOAP: GetConfigurationFraTidspunkt\r\nException: " + e.getMessage(), e);
        }
        if (response == null) {
            throw new ConfigException("getConfigurationSOAP: GetConfigurationFraTidspunkt\r\nException: no response", null);
        }

        // The first property is the result object. parseBoolean yields true only for "true" in any
        // case, so anything else returns false without moving lastConfigTime.
        SoapObject result = (SoapObject) response.getProperty(0);
        boolean success = Boolean.parseBoolean(result.getPropertyAsString("Success"));

        if (success) {
            if (!result.hasProperty("Messages")) {
                // A successful reply without Messages raises an unchecked exception rather than
                // ConfigException.
                throw new RuntimeException("illegal property: Messages");
            }
            Vector messages = (Vector) result.getProperty("Messages");
            HashSet<Setting> updatedSettings = new HashSet<>();

            for (int i = 0; i < messages.size(); i++) {
                SoapObject setting = (SoapObject) messages.get(i);
                // Settings with no local key are skipped and never enter updatedSettings.
                Setting existingSetting = fsDriver.preferences.store.settingsByKey.get(BefordringUpdater.getStringProperty(setting, "ConfigName"));
                if (existingSetting == null)
                    continue;

                // Snapshot used by the catch block to roll back a setting whose update fails.
                boolean oldReadOnly = existingSetting.readOnly;
                Object oldValue = existingSetting.value;
                Object oldDefaultValue = existingSetting.defaultValue;
                try {
                    // Enum.valueOf throws on an unknown name, which sends the setting to the
                    // rollback below.
                    ConfigKind configType = Enum.valueOf(ConfigKind.class, BefordringUpdater.getStringProperty(setting, "ConfigType"));
                    DataType dataType = Enum.valueOf(DataType.class, BefordringUpdater.getStringProperty(setting, "DataType"));

                    // managed marks the setting as set by the server; the reset pass below uses
                    // it to find settings to revert.
                    existingSetting.managed = true;
                    existingSetting.readOnly = false;
                    // Only the default is replaced here, so an unlocked setting keeps the user's
                    // value; a data type with no case leaves the default as it was.
                    switch (dataType) {
                        case dtBoolean:
                            existingSetting.defaultValue = Boolean.parseBoolean(setting.getPropertyAsString("BooleanValue"));
                            break;
                        case dtString:
                            existingSetting.defaultValue = BefordringUpdater.getStringProperty(setting, "StringValue");
                            break;
                        case dtInteger:
                            existingSetting.defaultValue = Integer.parseInt(setting.getPropertyAsString("IntegerValue"));
                            break;
                        case dtFloat:
                            existingSetting.defaultValue = Float.parseFloat(setting.getPropertyAsString("FloatValue"));
                            break;
                    }
                    // A locked setting has its value forced to the server default and becomes
                    // read-only.
                    if (ConfigKind.ctLocked.equals(configType)) {
                        existingSetting.value = existingSetting.defaultValue;
                        existingSetting.readOnly = true;
                    }

                    // Saved only when every step above succeeded; a failing save is rolled back in
                    // memory too.
                    fsDriver.savePreference(existingSetting);
                } catch (Exception e) {
                    // Reset to old values
                    existingSetting.readOnly = false;
                    existingSetting.setValue(oldValue);
                    existingSetting.defaultValue = oldDefaultValue;
                    existingSetting.readOnly = oldReadOnly;
                }

                // Only value changes count. For example, a new server default of 10 on an unlocked
                // setting whose value stays 5 leaves changedSettings false.
                if (!oldValue.equals(existingSetting.value)) {
                    changedSettings = true;
                }
                // Added even after a rollback, so the reset pass below leaves it alone.
                updatedSettings.add(existingSetting);
            }

            // Reset all remaining preferences, since they were not refreshed
            for (Setting setting : fsDriver.preferences.store.settingsByKey.values()) {
                // Only settings that were touched before are reset: they are managed, read-only, or
                // their default differs from the initial value.
                if (!updatedSettings.contains(setting) && (setting.managed
                        || setting.readOnly
                        || setting.initialValue != setting.defaultValue)) {
                    // Settings the server no longer sends lose their managed and read-only marks,
                    // and their default goes back to the initial value.
                    boolean oldReadOnly = setting.readOnly;

                    setting.managed = false;
                    setting.readOnly = false;
                    setting.defaultValue = setting.initialValue;
                    // Only a setting that was read-only, that is locked, gets its value reverted;
                    // an unlocked one keeps the user's value.
                    if (oldReadOnly) {
                        setting.value = setting.initialValue;
                    }

                    fsDriver.savePreference(setting);
                    // Each reset counts as a change, even when the value itself stayed the same.
                    changedSettings = true;
                }
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Moved only after a successful reply, so a failed call retries from the same
                // from-time.
                fleetSync.lastConfigTime = newConfigTime;
            }
            return changedSettings;
        }
        return false;
    }

    /**
     * Returns true when delruter were added, changed or removed, so the caller can redraw.
     */
    public static boolean receiveMessages(FleetSync fleetSync, Context context) throws ConfigException {
        FSDriver fsDriver = fleetSync.fsDriver;

        // Skip entire method, if GSM number is not set
        if (fsDriver.preferences.store.gsmNumber.value.equals("")) {
            // Without a GSM number no request is made and nothing is pruned.
            return false;
        }

        boolean refreshGUI = false;
        // Starts as no new messages, so an empty reply skips the pruning step below and does not
        // wipe the local list.
        BeskedResultat beskedResultat = BeskedResultat.brtINGEN_NYE_BESKEDER;
        if (fsDriver.ready) {
            // Cleared each pass so pruning reflects only this reply.
            fleetSync.receivedDelruteIds.clear();
            fleetSync.receivedBefordringKeys.clear();
            // Taken before the request, so items changed while it runs are fetched again next
            // pass.
            Date syncDate = new Date();

            // receive messages from backend
            // Receive transactions
            Vector items = (Vector) fleetSync.soapClient.createRequest("GetMessagesFromFleetSchedFraTidspunkt", fsDriver.preferences.store, 0, fleetSync.lastInboundCheck).getProperty(0);
            // Process received transactions
            for (int i = 0; i < items.size(); i++) {
                SoapObject itemObject = (SoapObject) items.get(i);

                // process received delrute
                beskedResultat = BeskedResultat.fromString(BefordringUpdater.getStringProperty(itemObject, "BeskedResultat"));
                final ReceiveResult receiveResult;
                // An error result with an empty header is handed to onDelRuteResult and not merged
                // into any delrute.
                if (BefordringUpdater.getStringProperty(itemObject, "DelruteOverskrift").equals("") && (BeskedResultat.brtFEJL == beskedResultat)) {
                    receiveResult = ReceiveResult.FejlBeskedModtaget;
                    // receive order result from backend
                    fsDriver.onDelRuteResult(itemObject, receiveResult);
                    continue;
                } else if (BeskedResultat.brtINGEN_BESKED == beskedResultat) {
                    receiveResult = ReceiveResult.IngenBeskedModtaget;
                    // receive order result from backend
                    fsDriver.onDelRuteResult(itemObject, receiveResult);
                    continue;
                } else if (BeskedResultat.brtINGEN_NYE_BESKEDER == beskedResultat) {
                    // Skipped items never record their ids and never advance lastInboundCheck.
                    continue;
                }

                Pair<Integer, Integer> key = new Pair<Integer, Integer>(Integer.parseInt(itemObject.getPropertyAsString("DelruteId")), Integer.parseInt(itemObject.getPropertyAsString("BefordringsId")));
                fleetSync.receivedDelruteIds.add(key.first);
                fleetSync.receivedBefordringKeys.add(key);

                int delruteId = Integer.parseInt(itemObject.getPropertyAsString("DelruteId"));
                DelRute delrute = null;
                boolean isAendring = false;

                // Find existing delrute in list of all delruter
                for (int j = 0; j < fsDriver.ruteList.size(); j++) {
                    if (fsDriver.ruteList.get(j).getId() == delruteId) {
                        delrute = fsDriver.ruteList.get(j);
                        // Read new delrute into current delrute. The poller on the main thread
                        // takes the changes out of pendingChanges under the same lock.
                        synchronized (fsDriver.pendingChanges) {
                            int oldChangesCount = fsDriver.pendingChanges.size();
                            BefordringUpdater.readDelRute(itemObject, delrute, fsDriver.pendingChanges, context);
                            // A change is detected by growth of the queue, e.g. 3 entries before
                            // and 5 after means readDelRute queued two.
                            isAendring = (oldChangesCount != fsDriver.pendingChanges.size());
                        }
                        break;
                    }
                }
                if (delrute == null) {
                    // Delrute wasn't found in list of all; create new and add to list
                    DelRute newDelrute = new DelRute();
                    LinkedList newChanges = new LinkedList<AendringsBesked>();
                    BefordringUpdater.readDelRute(itemObject, newDelrute, newChanges, context);
                    // Don't keep the changes for new delruter
                    newChanges.clear();

                    fsDriver.ruteList.add(newDelrute);

                    AendringsBesked aendring = new AendringsBesked("Ny delrute",
                            "Ny delrute modtaget: " +
                                    newDelrute.getFraTidspunkt(fsDriver.getBaseContext()) +
                                    ("".equals(newDelrute.getTekst()) ? "" : ", " + newDelrute.getTekst()),
                            newDelrute.getId(), 0,
                            AendringsType.NyDelRute);

                    // add to list of changes
                    synchronized (fsDriver.pendingChanges) {
                        // Put at the head of the queue, before older changes.
                        fsDriver.pendingChanges.addFirst(aendring);
                    }
                    refreshGUI = true;
                } else if (isAendring) {
                    refreshGUI = true;
                }

                // Update last synchronized date
                if (fleetSync.lastInboundCheck == null || fleetSync.lastInboundCheck.before(syncDate)) {
                    fleetSync.lastInboundCheck = syncDate;
                }
            }

            // Pruning runs only when the last item was a real result, because a no-new-messages
            // reply carries no ids to keep.
            if (BeskedResultat.brtINGEN_NYE_BESKEDER != beskedResultat) {
                // Remove the delruter from local list, if they weren't found in the result set
                if (fsDriver.ruteList.size() > 0) {
                    Iterator<DelRute> it = fsDriver.ruteList.iterator();
                    boolean delruterDeleted = false;
                    while (it.hasNext()) {
                        DelRute delrute = it.next();
                        // Delruter and befordringer with id 0 or below are never pruned. For
                        // example, if delrute 12 arrives with befordring 34 only, a local
                        // befordring 35 in delrute 12 is removed.
                        if (!fleetSync.receivedDelruteIds.contains(delrute.getId()) && delrute.getId() > 0) {
                            it.remove();
                            delruterDeleted = true;
                        } else {
                            Iterator<Befordring> befordringer = delrute.getBefordringer().iterator();
                            while (befordringer.hasNext()) {
                                Befordring befordring = befordringer.next();
                                if (!fleetSync.receivedBefordringKeys.contains(new Pair<>(delrute.getId(), befordring.getBefordringsId())) && befordring.getBefordringsId() > 0) {
                                    befordringer.remove();
                                    delruterDeleted = true;
                                }
                            }
                        }
                    }

                    if (delruterDeleted) {
                        refreshGUI = true;
                    }
                }

                // Re-read all sent messages whenever something changed
                if (refreshGUI) {
                    // Any change forces the sent messages below to be re-read.
                    fleetSync.lastOutboundCheck = null;
                }

                // receive sent messages from backend
                if (fleetSync.lastOutboundCheck == null || !DateUtils.isToday(fleetSync.lastOutboundCheck.getTime())) {

                    try {
                        // A null from-time asks for the sent messages without a lower time bound.
                        Vector sentMessages = (Vector) fleetSync.soapClient.createRequest("GetMessagesToFleetSchedForskudt", fsDriver.preferences.store, 0, null).getProperty(0);
                        // process received messages
                        for (int i = 0; i < sentMessages.size(); i++) {
                            SoapObject item = (SoapObject) sentMessages.get(i);
                            BeskedTilFS besked = BeskedTilFS.fromString(BefordringUpdater.getStringProperty(item, "Besked"));
                            switch (besked) {
                                case btfsOpsamlingOK:
                                case btfsOpsamlingForgaeves:
                                case btfsOpsamlingIngenHjemme:
                                case btfsAflaesningOK:
                                case btfsAflaesningUventet: {
                                    int delruteId = Integer.parseInt(item.getPropertyAsString("DelruteId"));
                                    int befordringsId = Integer.parseInt(item.getPropertyAsString("BefordringsId"));
                                    if (delruteId > 0 && befordringsId > 0) {

                                        BefordringsStopType stopType = BefordringsStopType.fromString(BefordringUpdater.getStringProperty(item, "StopType"));
                                        CancelReasonType cancelReasonType = CancelReasonType.fromString(BefordringUpdater.getStringProperty(item, "CancelReasonType"));
                                        String cancelReason = BefordringUpdater.getStringProperty(item, "CancelReasonText");
                                        Date beskedTidsStempel = BefordringUpdater.parseDateProperty(item, "BeskedTidsStempel");
                                        if (beskedTidsStempel != null) {
                                            Calendar cal = new GregorianCalendar();
                                            cal.setTime(beskedTidsStempel);
                                            // A timestamp in or before 1900 is treated as
                                            // unusable, and TidsStempel is used instead.
                                            if (cal.get(Calendar.YEAR) <= 1900) {
                                                beskedTidsStempel = BefordringUpdater.parseDateProperty(item, "TidsStempel");
                                            }
                                        } else {
                                            beskedTidsStempel = BefordringUpdater.parseDateProperty(item, "TidsStempel");
                                        }

                                        // Only the first delrute with the id is searched
                                        DelRute delrute = null;
                                        for (DelRute candidate : fsDriver.ruteList) {
                                            if (candidate.getId() == delruteId) {
                                                delrute = candidate;
                                                break;
                                            }
                                        }
                                        if (delrute != null) {
                                            for (Befordring befordring : delrute.getBefordringer()) {
                                                // The stop type must also match, so only the stop of
                                                // that type receives the status.
                                                if (befordring.getBefordringsId() == befordringsId && befordring.getStopType() == stopType) {
                                                    befordring.setCancelReasonType(cancelReasonType);
                                                    befordring.setCancelReason(cancelReason);
                                                    befordring.setBeskedTilFS(besked);
                                                    befordring.setResponseTime(beskedTidsStempel);
                                                    break;
                                                }
                                            }
                                        }
                                    }
                                    break;
                                }
                                case btfsCheckInd:
                                    Date timeIn = BefordringUpdater.parseDateProperty(item, "BeskedTidsStempel");
                                    fsDriver.checkInRecord.checkIn(timeIn);
                                    break;
                                case btfsCheckUd:
                                    Date timeOut = BefordringUpdater.parseDateProperty(item, "BeskedTidsStempel");
                                    fsDriver.checkInRecord.checkOut(timeOut);
                                    break;
                                default:
                                    break;
                            }
                            // Set per processed message, so an empty reply leaves it null and
                            // forces another read next pass.
                            fleetSync.lastOutboundCheck = Calendar.getInstance().getTime();
                        }
                        // Sorted once, after all check-ins and check-outs are recorded.
                        fsDriver.checkInRecord.sort();

                    } catch (Exception ex) {
                    }
                    // Set even when the block above threw, since its exception is swallowed and
                    // earlier updates stay applied.
                    fsDriver.routesFetched = true;
                }
            }
        }

        // Drop delruter without a valid message
        if (fsDriver.ready &&
                (beskedResultat == BeskedResultat.brtOK ||
                        beskedResultat == BeskedResultat.brtINGEN_NYE_BESKEDER)) {
            // Collected first and removed afterwards, because removing inside the for-each loop
            // would throw ConcurrentModificationException.
            LinkedList<DelRute> removes = new LinkedList();
            for (DelRute delrute : fsDriver.ruteList) {
                if (delrute.getBeskedResultat() == BeskedResultat.brtINGEN_BESKED || delrute.getBeskedResultat() == BeskedResultat.brtFEJL) {
                    removes.add(delrute);
                }
            }

            fsDriver.ruteList.removeAll(removes);
        }
        return refreshGUI;
    }

    public static void flushRouteChanges(FleetSync fleetSync) {
        FSDriver fsDriver = fleetSync.fsDriver;
        // Does nothing until the driver is ready; empty befordring lists are skipped.
        if (fsDriver.ready) {
            RouteList ruteList = fsDriver.ruteList;
            for (int i = 0; i < ruteList.size(); i++) {
                BefordringList befordringer = ruteList.get(i).getBefordringer();
                if (!befordringer.isEmpty()) {
                    FlushTask flushTask = new FlushTask(9, befordringer);
                    // Post through the list's handler while an observer is set
                    if (befordringer.adapter != null) {
                        ListUpdateTask updateTask = new ListUpdateTask(befordringer, 1, flushTask);
                        befordringer.uiHandler.post(updateTask);
                    } else {
                        flushTask.run();
                    }
                }
            }
            if (!ruteList.isEmpty()) {
                // Runs after all flushes are queued or done, and only when routes exist.
                ruteList.restoreSelection();
            }
        }
    }

    /**
     * Stores the message through the message DAO and subscribes to the resulting chain on
     * Schedulers.io().
     */
    public final void sendUpdate(MessageToFs messageToFs) {

        // subscribeOn runs the insert on an io thread, so the caller does not block. The empty
        // error consumer stops RxJava from raising an unhandled-error exception after ResultLogger
        // has seen the error.
        fsDriver.database.messageToFsDao().insert(messageToFs)
                .doOnComplete(new EmptyRunnable())
                .doOnError(new ResultLogger(0))
                .subscribeOn(Schedulers.io())
                .subscribe(() -> {}, e -> {});
    }
}
