// Stand-in for the ksoap2 class org.ksoap2.serialization.PropertyInfo: one named property of a SoapObject.
package org.ksoap2.serialization;

/**
 * ksoap2's PropertyInfo also has getters such as getName and getValue, but this stub has only the
 * public fields.
 */
public class PropertyInfo {

    /** Type hint for readers: any object. */
    public static final PropertyInfo OBJECT_TYPE = new PropertyInfo();

    public String name;

    public Object value;

    /** The property's type, normally a Class (String.class, SoapObject.class, ...). */
    public Object type;

    public PropertyInfo() {
    }

    @Override
    public String toString() {
        return name + " : " + value;
    }
}
