package app.driver.ui;

import java.util.Vector;

import org.ksoap2.serialization.SoapObject;

/**
 * A SOAP request element whose children (properties and nested elements) are added in order.
 */
public final class SoapNode extends SoapObject {
    public final Vector<Object> children = properties;

    public SoapNode(String namespace, String name) {
        super(namespace, name);
    }
}
