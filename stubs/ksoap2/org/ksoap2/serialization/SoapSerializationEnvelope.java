// Stand-in for the ksoap2 class org.ksoap2.serialization.SoapSerializationEnvelope: writes the
// children of a SoapObject body as SOAP-encoded XML and reads response elements back into
// SoapObject / SoapPrimitive / Vector / String / Integer / Long / Boolean values.
package org.ksoap2.serialization;

import java.io.IOException;
import java.util.HashMap;
import java.util.Vector;

import org.ksoap2.SoapEnvelope;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * ksoap2's SoapSerializationEnvelope also has getResponse, setOutputSoapObject, addMapping and
 * addTemplate, but this stub has none of them. Callers therefore set bodyOut and read bodyIn
 * themselves, and no classes can be mapped to XML types.
 */
public class SoapSerializationEnvelope extends SoapEnvelope {

    /** Writes elements without namespace prefixes (the body element declares xmlns). */
    public boolean dotNet;

    /** Puts id and root attributes on the body element. */
    public boolean addAdornments = true;

    /** The objects written in this body. */
    public Vector<Object> multiRef;

    /** Elements read with an id attribute: the value, or the chain of references still waiting for it. */
    private final HashMap<String, Object> idMap = new HashMap<>();

    /** A property (owner + index) that named an id not read yet. */
    private static final class FwdRef {
        FwdRef next;
        Object owner;
        int index;
    }

    public SoapSerializationEnvelope(int version) {
        super(version);
    }

    /**
     * The qualified type of a value: {namespace, name, id, marshal}. A SoapObject gives its own
     * namespace and name; other values give their XML Schema type.
     */
    public Object[] getInfo(Object type, Object instance) {
        if (instance instanceof SoapObject) {
            SoapObject so = (SoapObject) instance;
            return new Object[]{so.getNamespace(), so.getName(), null, null};
        }
        if (!(type instanceof Class) || type == Object.class)
            type = instance == null ? Object.class : instance.getClass();
        if (type == Vector.class)
            return new Object[]{encNamespace, "Array", null, null};
        String name = "string";
        if (type == Integer.class)
            name = "int";
        else if (type == Long.class)
            name = "long";
        else if (type == Boolean.class)
            name = "boolean";
        else if (type == Double.class)
            name = "double";
        else if (type == Float.class)
            name = "float";
        return new Object[]{xsdNamespace, name, null, null};
    }

    /** Writes the content of element: for a SoapObject its children, otherwise the value's text. */
    public void writeElement(XmlSerializer writer, Object element, PropertyInfo type, Object marshal) throws IOException {
        if (element instanceof SoapObject) {
            SoapObject so = (SoapObject) element;
            for (Object child : so.properties) {
                String namespace;
                String name;
                Object value;
                Object childType;
                if (child instanceof PropertyInfo) {
                    PropertyInfo pi = (PropertyInfo) child;
                    namespace = "";
                    name = pi.name;
                    value = pi.value;
                    childType = pi.type;
                } else {
                    namespace = ((SoapObject) child).getNamespace();
                    name = ((SoapObject) child).getName();
                    value = child;
                    childType = SoapObject.class;
                }
                String ns = dotNet || namespace == null ? "" : namespace;
                writer.startTag(ns, name);
                if (value == null) {
                    writer.attribute(xsiNamespace, version >= VER12 ? "nil" : "null", "true");
                } else {
                    Object[] info = getInfo(childType, value);
                    writer.attribute(xsiNamespace, "type", qualifiedName(writer, (String) info[0], (String) info[1]));
                    writeElement(writer, value, null, info[3]);
                }
                writer.endTag(ns, name);
            }
        } else if (element instanceof Vector) {
            // ksoap2 writes a SOAP-ENC:arrayType attribute giving the item type and count, but
            // this stub never writes one. The array is marked only by the xsi:type Array, which is
            // written when the Vector is a property value.
            for (Object item : (Vector<?>) element) {
                writer.startTag("", "item");
                if (item == null) {
                    writer.attribute(xsiNamespace, version >= VER12 ? "nil" : "null", "true");
                } else {
                    Object[] info = getInfo(null, item);
                    writer.attribute(xsiNamespace, "type", qualifiedName(writer, (String) info[0], (String) info[1]));
                    writeElement(writer, item, null, info[3]);
                }
                writer.endTag("", "item");
            }
        } else {
            writer.text(element.toString());
        }
    }

    private static String qualifiedName(XmlSerializer writer, String namespace, String name) {
        if (namespace == null || namespace.length() == 0)
            return name;
        String prefix = writer.getPrefix(namespace, true);
        return prefix == null || prefix.length() == 0 ? name : prefix + ":" + name;
    }

    /**
     * Reads the element the parser is on and leaves the parser on its end tag. owner and index say
     * where the value goes, so that an href to an element read later can be filled in then.
     */
    public Object readObject(XmlPullParser parser, Object owner, int index, String namespace, String name, PropertyInfo expected) throws IOException, XmlPullParserException {
        String href = parser.getAttributeValue(null, "href");
        if (href != null) {
            if (owner == null)
                throw new RuntimeException("href at root level");
            String refId = href.substring(1);
            Object known = idMap.get(refId);
            Object result = null;
            if (known == null || known instanceof FwdRef) {
                FwdRef ref = new FwdRef();
                ref.next = (FwdRef) known;
                ref.owner = owner;
                ref.index = index;
                idMap.put(refId, ref);
            } else {
                result = known;
            }
            skipToEnd(parser);
            parser.require(XmlPullParser.END_TAG, null, name);
            return result;
        }

        String id = parser.getAttributeValue(null, "id");
        String nil = parser.getAttributeValue(xsiNamespace, "nil");
        if (nil == null)
            nil = parser.getAttributeValue(xsiNamespace, "null");
        Object result;
        if ("true".equals(nil) || "1".equals(nil)) {
            result = null;
            skipToEnd(parser);
        } else {
            // The expected argument is never read here. An element with no xsi:type, or with a
            // type other than Array and the four listed XML Schema types, always goes to
            // readUnknown, whereas ksoap2 first looks for classes registered with addMapping.
            String type = parser.getAttributeValue(xsiNamespace, "type");
            String typeNamespace = null;
            String typeName = null;
            if (type != null) {
                int cut = type.indexOf(':');
                typeName = type.substring(cut + 1);
                typeNamespace = parser.getNamespace(cut == -1 ? "" : type.substring(0, cut));
            }
            if (parser.getAttributeValue(encNamespace, "arrayType") != null
                    || (encNamespace.equals(typeNamespace) && "Array".equals(typeName))) {
                result = readVector(parser);
            } else if (xsdNamespace.equals(typeNamespace) && "string".equals(typeName)) {
                result = parser.nextText();
            } else if (xsdNamespace.equals(typeNamespace) && "int".equals(typeName)) {
                result = Integer.valueOf(parser.nextText().trim());
            } else if (xsdNamespace.equals(typeNamespace) && "long".equals(typeName)) {
                result = Long.valueOf(parser.nextText().trim());
            } else if (xsdNamespace.equals(typeNamespace) && "boolean".equals(typeName)) {
                String text = parser.nextText().trim();
                result = "true".equalsIgnoreCase(text) || "1".equals(text);
            } else {
                result = readUnknown(parser, namespace, name);
            }
        }
        parser.require(XmlPullParser.END_TAG, null, name);

        if (id != null)
            resolveReference(id, result);
        return result;
    }

    /** Text only: SoapPrimitive; child elements: SoapObject with one property per child; empty: empty SoapObject. */
    private Object readUnknown(XmlPullParser parser, String namespace, String name) throws IOException, XmlPullParserException {
        StringBuilder text = new StringBuilder();
        int event = parser.next();
        while (event == XmlPullParser.TEXT) {
            text.append(parser.getText());
            event = parser.next();
        }
        if (event == XmlPullParser.END_TAG) {
            if (text.length() == 0)
                return new SoapObject(namespace, name);
            return new SoapPrimitive(namespace, name, text.toString());
        }
        SoapObject so = new SoapObject(namespace, name);
        while (event == XmlPullParser.START_TAG) {
            String childName = parser.getName();
            Object value = readObject(parser, so, so.properties.size(), parser.getNamespace(), childName, null);
            so.addProperty(childName, value);
            event = parser.nextTag();
        }
        return so;
    }

    /** Every child element is one item, read by readObject. */
    private Vector<Object> readVector(XmlPullParser parser) throws IOException, XmlPullParserException {
        Vector<Object> vector = new Vector<>();
        int event = parser.nextTag();
        while (event == XmlPullParser.START_TAG) {
            Object item = readObject(parser, vector, vector.size(), parser.getNamespace(), parser.getName(), null);
            vector.addElement(item);
            event = parser.nextTag();
        }
        return vector;
    }

    /** Stores the value read under its id and fills in the properties that referred to it earlier. */
    @SuppressWarnings("unchecked")
    private void resolveReference(String id, Object value) {
        Object known = idMap.get(id);
        for (FwdRef ref = known instanceof FwdRef ? (FwdRef) known : null; ref != null; ref = ref.next) {
            if (ref.owner instanceof SoapObject) {
                PropertyInfo pi = (PropertyInfo) ((SoapObject) ref.owner).properties.elementAt(ref.index);
                pi.value = value;
                pi.type = value == null ? Object.class : value.getClass();
            } else {
                ((Vector<Object>) ref.owner).setElementAt(value, ref.index);
            }
        }
        idMap.put(id, value);
    }

    /** Skips the rest of the current element, nested elements included; ends on its end tag. */
    public static void skipToEnd(XmlPullParser parser) throws IOException, XmlPullParserException {
        int depth = 1;
        while (depth > 0) {
            int event = parser.next();
            if (event == XmlPullParser.START_TAG)
                depth++;
            else if (event == XmlPullParser.END_TAG)
                depth--;
        }
    }
}
