/*
 * Because StopListAdapter branches on the ordinal, inserting or reordering constants changes which
 * app opens, while stored names stay valid.
 */
package ssd.android.preferences;

/**
 * Which app the stop-list navigation button opens. StopListAdapter branches on the ordinal:
 * 0 = maps.google.com directions link, 1 = geo: intent (shows the place), 2 = Google Maps
 * turn-by-turn navigation. Stored with toString() and read back with valueOf().
 */
public enum NavigationType {
    ntKlassisk,
    ntModerneIndirekte,
    ntModerneDirekte
}
