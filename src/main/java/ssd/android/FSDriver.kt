package ssd.android

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.net.ConnectivityManager
import android.os.Build
import android.os.Bundle
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.room.Room
import io.reactivex.rxjava3.schedulers.Schedulers

import java.util.Calendar
import java.util.Date
import java.util.LinkedList

import org.ksoap2.serialization.SoapObject

import ssd.android.delrute.CheckInRecord

import app.data.payload.GpsReading
import app.data.payload.LocationUpdater

import app.data.checkin.MessageToFs

import app.delivery.ui.RouteList

import app.fleet.BefordringUpdater

import app.driver.ui.CrashRestartHandler
import app.driver.ui.FleetSync
import app.driver.ui.ResultLogger
import app.driver.ui.EmptyRunnable
import app.driver.ui.PermissionHelper
import app.driver.ui.ReceiveResult


import ssd.android.befordring.Befordring
import ssd.android.delrute.AendringsBesked
import ssd.android.delrute.BeskedResultat
import ssd.android.delrute.BeskedTilFS
import ssd.android.delrute.DelRute
import ssd.android.preferences.HistoryPrefsStore
import ssd.android.preferences.Setting
import ssd.android.preferences.SharedPrefsStore
import ssd.android.system.FSDriverDatabase

open class FSDriver : Application(), LocationListener {

    // transient variables ---------------------------------------------------------------------------------------------------------

    @JvmField val pendingChanges: LinkedList<AendringsBesked> = LinkedList<AendringsBesked>()

    /**
     * This is null before onCreate and false right after it.
     */
    @JvmField var ready: Boolean? = null

    // when set (and enabled in the preferences), location updates are stored in the database
    @JvmField var tracking = false

    /**
     * the main activity of this application
     */
    @JvmField var activity: FSDriverActivity? = null

    /**
     * the current activity, used e.g. for permission checks and toasts
     */
    @JvmField var currentActivity: Activity? = null

    /**
     * list of route entries
     */
    @JvmField var ruteList: RouteList? = null

    @JvmField var checkInRecord: CheckInRecord? = null

    /**
     * sends route messages to FS
     */
    @JvmField var sender: FleetSync? = null

    /**
     * preferences store for the whole application
     */
    @JvmField var preferences: SharedPrefsStore? = null

    /**
     * persistent store of recent change messages
     */
    @JvmField var changeHistory: HistoryPrefsStore? = null

    /**
     * holds the version name of the application
     */
    @JvmField var versionInfo: VersionInfo? = null

    /**
     * utility class for retrieving location updates
     */
    @JvmField var locationUpdater: LocationUpdater? = null

    /**
     * last location received
     */
    @JvmField var lastLocation: Location? = null

    /**
     * database instance for local db
     */
    @JvmField var database: FSDriverDatabase? = null

    @JvmField var routesFetched = false

    /**
     * network change notifications, registered on api 24+
     */
    @JvmField var networkCallback: ConnectivityCallback? = null

    /**
     * flags set when the app is first started
     */
    @JvmField val startupFlags = StartupFlags()

    @JvmField val subscriptions: LinkedList<Any> = LinkedList<Any>()

    //---------------------------------------------------------------------------------------------------------------------------------

    companion object {
        const val REQUEST_CODE = 0
        @JvmField var DEBUG_MODE = 0
        @JvmField var IS_DEBUG = 0
        @JvmField var logLevel = 0
        @JvmField var layoutRetries = 0
    }

    /**
     * constructor for application - sets startup defaults and the crash handler
     */
    init {
        // These flags default to false. They are set here, before onCreate runs.
        startupFlags.locationEnabled = true
        startupFlags.backgroundEnabled = true

        // install the handler for uncaught exceptions
        Thread.setDefaultUncaughtExceptionHandler(CrashRestartHandler(this))
    }

    /**
     * add today's change messages to the persistent history
     *
     * @param recentChanges change messages to add
     */
    fun addRecentChanges(recentChanges: LinkedList<AendringsBesked>) {
        // start of today (00:00:01)
        val startOfToday = Calendar.getInstance() // Defaults to 'now'
        startOfToday.set(Calendar.HOUR_OF_DAY, 0)
        startOfToday.set(Calendar.MINUTE, 0)
        startOfToday.set(Calendar.SECOND, 1)

        // keep only entries from today
        for (change in recentChanges) {
            // Only entries strictly after the cutoff are kept. The milliseconds are not reset, so
            // at 14:30:12.437 the cutoff is today 00:00:01.437. Entries from earlier days and from
            // the first second of today are dropped.
            if (change.tidspunkt.after(startOfToday.time)) {
                changeHistory!!.entries.add(change)
            }
        }

        // save to persistent store updated entries
        changeHistory!!.saveHistory()
    }

    /**
     * Returns the last location received; if there is none yet and a location permission is granted,
     * falls back to the last known location of the GPS provider.
     * @param activity where to pop up a toast if permission fails.
     * @return the last location received or the last known GPS location, if any.
     */
    fun findLastLocation(activity: Activity?): Location? {
        if (lastLocation == null && activity != null) {
            for (p in arrayOf<String>(
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION
            )) {
                // Below API 23, permissions are granted at install, so no check is made and the
                // first permission in the array leads straight to the lookup. If none is granted,
                // the loop ends and null is returned.
                if (Build.VERSION.SDK_INT >= 23 &&
                    ContextCompat.checkSelfPermission(activity, p) != PackageManager.PERMISSION_GRANTED
                ) {
                    continue
                }
                var lastKnownLocation: Location?
                try {
                    // A SecurityException here shows a toast on the given activity and treats the
                    // location as unknown.
                    lastKnownLocation = locationUpdater!!.locationManager.getLastKnownLocation(
                        LocationManager.GPS_PROVIDER
                    )
                } catch (se: SecurityException) {
                    // User does not permit the app to use location services
                    Toast.makeText(
                        activity,
                        "Permission for Location Service not granted!",
                        Toast.LENGTH_LONG
                    ).show()
                    lastKnownLocation = null
                }
                // lastLocation was null on entry, so this returns the last known GPS location. The
                // first granted permission ends the loop, so the GPS lookup runs at most once.
                return lastLocation ?: lastKnownLocation
            }
        }
        return lastLocation
    }

    /**
     * update the first route entry without a message (or with an error), or add a new one, then refresh the main activity
     *
     * @param delrute_id id of the delrute
     * @param brt_result result of the message
     * @param fejl_beskrivelse error description, used as text unless there was no message
     * @param note note of the entry
     * @param receiveResult handed to the main activity
     */
    fun updateDelRute(
        delrute_id: Int,
        brt_result: BeskedResultat?,
        fejl_beskrivelse: String?,
        note: String?,
        receiveResult: ReceiveResult?
    ) {
        // maintain route list
        if (ruteList != null) {
            var rutelist_entry: DelRute? = null

            // find the first entry without a message or with an error
            for (r in ruteList!!) {
                // The first entry with no message or an error is reused, so repeated results do
                // not grow the list. A new entry is only created when every entry already has a
                // result.
                if (BeskedResultat.brtINGEN_BESKED == r.beskedResultat ||
                    BeskedResultat.brtFEJL == r.beskedResultat
                ) {
                    rutelist_entry = r
                    break
                }
            }
            if (rutelist_entry == null) {
                rutelist_entry = DelRute()
                // New entries go to the head of the list, not the end.
                ruteList!!.addFirst(rutelist_entry)
            }
            rutelist_entry.id = delrute_id
            rutelist_entry.beskedResultat = brt_result
            // For brtINGEN_BESKED a fixed text replaces fejl_beskrivelse. For every other result,
            // including null, fejl_beskrivelse is used as it is.
            if (brt_result === BeskedResultat.brtINGEN_BESKED) {
                rutelist_entry.tekst = this.getString(R.string.fs_no_recent_update)
            } else {
                rutelist_entry.tekst = fejl_beskrivelse
            }
            rutelist_entry.note = note
        }

        //--- refresh route stop gui after delrute change
        activity!!.messageState = receiveResult
        activity!!.requestRefresh()
        //---
    }

    /**
     * handles the result of a delrute message
     *
     * @param delrute_result result received
     * @param receiveResult handed to the main activity
     */
    fun onDelRuteResult(delrute_result: SoapObject, receiveResult: ReceiveResult?) {
        // Any exception is swallowed, such as a missing property, a non-numeric DelruteId, or a
        // null main activity. The route list may already have been changed when the exception
        // happens.
        try {
            updateDelRute(
                delrute_result.getPropertyAsString("DelruteId").toInt(),
                BeskedResultat.fromString(
                    BefordringUpdater.getStringProperty(
                        delrute_result, "BeskedResultat"
                    )
                ),
                BefordringUpdater.getStringProperty(delrute_result, "FejlBeskrivelse"), "", receiveResult
            )
        } catch (ex: Exception) {
            // results that cannot be handled are ignored
        }
    }

    /**
     * request location updates for the given listener if a location permission is granted
     *
     * @param context context to check the permissions with
     * @param listener receiver of the location updates
     * @param permissionHelper permission helper
     */
    fun requestLocationUpdates(
        context: Context,
        listener: LocationListener,
        permissionHelper: PermissionHelper
    ) {
        // register listener for location updates
        val permissions = arrayOf(
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_BACKGROUND_LOCATION
        )
        if (PermissionHelper.hasAnyPermission(context, permissions)) {
            // locationUpdater is only dereferenced when the permission check passes.
            locationUpdater!!.startUpdates(context, listener)
        }
    }

    /**
     * store a setting in the main shared preferences
     *
     * @param setting setting to store
     */
    fun <T> savePreference(setting: Setting<T>) {
        val store = preferences!!
        try {
            // This writes to the file "ssd.android.FSDriver.main.prefs", which is private to the
            // app. Any failure is ignored, so the setting is then silently not stored.
            val prefs = store.context.getSharedPreferences(
                "ssd.android.FSDriver.main.prefs",
                Context.MODE_PRIVATE
            )
            val editor = prefs.edit()
            SharedPrefsStore.putEntry(editor, setting)
            // apply() commits to memory at once and writes to disk asynchronously.
            editor.apply()
        } catch (e: Exception) { /* nosee */
        }
    }

    /**
     * send message to fs backend on befordring state, with the response time set to now
     *
     * @param befordring befordring to report
     * @param beskedTilFS message to send
     */
    fun sendBefordring(befordring: Befordring, beskedTilFS: BeskedTilFS) {
        befordring.beskedTilFS = beskedTilFS
        // This is set before the message is built, so the message and the befordring carry the
        // same response time.
        befordring.responseTime = Date(System.currentTimeMillis())

        // construct fs route msg change
        // The location may be null when no location permission is granted and none has been
        // received yet.
        val location = findLastLocation(currentActivity)
        val gpsReading = if (location != null) GpsReading(location) else null
        sender!!.sendUpdate(
            MessageToFs(
                gpsReading,
                befordring.beskedTilFS
            ).apply {
                // Without a delRute, delruteId keeps the default value of MessageToFs.
                if (befordring.delRute != null) {
                    this.delruteId = befordring.delRute.id
                }
                this.befordringsId = befordring.befordringsId
                this.stopType = befordring.stopType
                this.befordringsStatus = befordring.befordringsStatus
                this.cancelReasonType = befordring.cancelReasonType
                this.cancelReason = befordring.cancelReason
                this.responseTime = befordring.responseTime
            })
    }

    /**
     * creates the database, reads the version and registers the network callback
     */
    override fun onCreate() {
        super.onCreate()

        // Room opens the database lazily, on first access, so building it here does no disk work.
        database = Room.databaseBuilder(this, FSDriverDatabase::class.java, "fsdriverdatabase").build()
        ready = false

        versionInfo = VersionInfo().apply {
            this.versionName = "UNKNOWN"
        }
        try {
            val packageManager = packageManager

            val packageInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES)
            // If the package lookup fails, the version stays "UNKNOWN".
            versionInfo!!.versionName = packageInfo.versionName
        } catch (e: PackageManager.NameNotFoundException) { /* version stays "UNKNOWN" */
        }

        // network change notifications are only available on api 24+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // registerDefaultNetworkCallback exists only from API 24, which is why this is
            // guarded.
            networkCallback = ConnectivityCallback(
                this
            )
            val connectivityManager = getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
            connectivityManager.registerDefaultNetworkCallback(networkCallback!!)
        }
    }

    /**
     * called when the location values change
     *
     * @param location new location
     */
    override fun onLocationChanged(location: Location) {
        if (location != null) {
            lastLocation = location

            // lastLocation is updated for every non-null location. The database write needs both
            // the tracking flag and the useGpsReadings preference.
            if (tracking && preferences!!.store.useGpsReadings.value!!) {
                // store location in the database in the background
                database!!.gpsReadingDao().insert(GpsReading(location))
                    .doOnComplete(EmptyRunnable())
                    .doOnError(ResultLogger(0))
                    .subscribeOn(Schedulers.io())
                    .subscribe({}, {})
            }
        }
    }

    override fun onProviderDisabled( provider: String) {}

    override fun onProviderEnabled( provider: String) {}

    override fun onStatusChanged( provider: String, status: Int, extras: Bundle?) {}

    override fun onConfigurationChanged( config: Configuration) {
        super.onConfigurationChanged(config)
    }

    /**
     * unregister the network callback on quitting application
     */
    override fun onTerminate() {
        // This uses the same API level guard as the registration in onCreate, so the callback is
        // unregistered only when it was registered.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            val connectivityManager = getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
            connectivityManager.unregisterNetworkCallback(networkCallback!!)
        }
        super.onTerminate()
    }

    inner class StartupFlags {
        var locationEnabled = false
        var backgroundEnabled = false
    }
}
