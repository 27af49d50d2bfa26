// Stand-in for the ksoap2 class org.ksoap2.HeaderProperty: one HTTP header (name and value).
package org.ksoap2;

public class HeaderProperty {

    /** Header name; null for the HTTP status line. */
    public String name;

    public String value;

    public HeaderProperty(String name, String value) {
        this.name = name;
        this.value = value;
    }
}
