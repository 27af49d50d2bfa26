// Stand-in for the ksoap2 class org.ksoap2.serialization.SoapObject: a named structure whose
// children are PropertyInfo elements or nested SoapObjects added directly.
package org.ksoap2.serialization;

import java.util.Vector;

/**
 * Unlike ksoap2's SoapObject, this stub does not implement KvmSerializable and keeps no
 * attributes. It also lacks helpers such as getPropertySafely.
 */
public class SoapObject {

    public final String namespace;

    public final String name;

    /** Children in document order: PropertyInfo or nested SoapObject. */
    public final Vector<Object> properties = new Vector<>();

    public SoapObject(String namespace, String name) {
        this.namespace = namespace;
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public String getNamespace() {
        return namespace;
    }

    /** Adds a property; its type is the class of the value (Object for null). */
    public SoapObject addProperty(String name, Object value) {
        PropertyInfo pi = new PropertyInfo();
        pi.name = name;
        pi.value = value;
        pi.type = value == null ? Object.class : value.getClass();
        properties.addElement(pi);
        return this;
    }

    /** Adds a nested SoapObject as a child of its own. */
    public SoapObject addSoapObject(SoapObject soapObject) {
        properties.addElement(soapObject);
        return this;
    }

    public boolean hasProperty(String name) {
        return propertyIndex(name) != null;
    }

    /** The value of the first property with that name; throws if there is none. */
    public Object getProperty(String name) {
        Integer index = propertyIndex(name);
        if (index == null)
            throw new RuntimeException("illegal property: " + name);
        return getProperty(index);
    }

    /** Index of the first PropertyInfo child with that name, or null. */
    public Integer propertyIndex(String name) {
        for (int i = 0; i < properties.size(); i++) {
            Object o = properties.elementAt(i);
            if (o instanceof PropertyInfo && name.equals(((PropertyInfo) o).name))
                return i;
        }
        return null;
    }

    /** The value of the child at index: a PropertyInfo's value, or a nested SoapObject itself. */
    public Object getProperty(int index) {
        Object o = properties.elementAt(index);
        return o instanceof PropertyInfo ? ((PropertyInfo) o).value : o;
    }

    public String getPropertyAsString(String name) {
        return getProperty(name).toString();
    }

    public int getPropertyCount() {
        return properties.size();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(name).append('{');
        for (Object o : properties) {
            if (o instanceof PropertyInfo)
                sb.append(((PropertyInfo) o).name).append('=').append(((PropertyInfo) o).value).append("; ");
            else
                sb.append(o).append("; ");
        }
        return sb.append('}').toString();
    }
}
