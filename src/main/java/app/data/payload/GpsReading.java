/*
 * Plain holder for one location fix. It is filled either field by field, as when read back from
 * the database, or copied from an Android Location.
 */
package app.data.payload;

import android.location.Location;
import android.os.Build;

import java.util.Date;

/**
 * one GPS fix, stored in the table GPSReading and embedded in MessageToFS as the loc_ columns
 */
public class GpsReading {
    /**
     * Zero for a reading that has not been stored yet; the insert SQL turns 0 into NULL.
     */
    public int uid;
    public Date time;
    public double latitude;
    public double longitude;
    public float accuracy;
    public float speed;
    public float speedAccuracy;
    public float bearing;
    public float bearingAccuracy;
    public double altitude;
    public float altitudeAccuracy;

    public GpsReading() {
    }

    /**
     * The speed, bearing and vertical accuracy getters exist only from API 26 (O), so on older
     * devices those three fields stay 0.
     */
    public GpsReading(Location location) {
        time = new Date(location.getTime());
        latitude = location.getLatitude();
        longitude = location.getLongitude();
        accuracy = location.getAccuracy();
        speed = location.getSpeed();
        bearing = location.getBearing();
        altitude = location.getAltitude();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            speedAccuracy = location.getSpeedAccuracyMetersPerSecond();
            bearingAccuracy = location.getBearingAccuracyDegrees();
            altitudeAccuracy = location.getVerticalAccuracyMeters();
        }
    }
}
