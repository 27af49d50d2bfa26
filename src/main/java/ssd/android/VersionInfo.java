/*
 * Plain holder with one public mutable field, null until assigned.
 */
package ssd.android;

/**
 * holds the version name of the application
 */
public class VersionInfo {
    public String versionName;
}
