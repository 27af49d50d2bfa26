// Stand-in for the ksoap2 class org.ksoap2.serialization.SoapPrimitive: a text value read from an
// element without a known xsi:type.
package org.ksoap2.serialization;

public class SoapPrimitive {

    public final String namespace;

    public final String name;

    public final String value;

    public SoapPrimitive(String namespace, String name, String value) {
        this.namespace = namespace;
        this.name = name;
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }
}
