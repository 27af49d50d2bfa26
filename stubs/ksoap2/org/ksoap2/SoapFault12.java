// Stand-in for the ksoap2 class org.ksoap2.SoapFault12: a SOAP 1.2 Fault (Code/Reason/Node/Role/Detail).
package org.ksoap2;

import java.io.IOException;

import org.kxml2.kdom.Node;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class SoapFault12 extends SoapFault {

    public String role;

    public String node;

    public SoapFault12() {
    }

    /**
     * Reads a SOAP 1.2 Fault element: faultcode = Code/Value, faultstring = Reason/Text. The parser
     * is left on the tag that follows the Fault's end tag.
     */
    @Override
    public void parse(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, SoapEnvelope.ENV2003, "Fault");
        while (parser.nextTag() == XmlPullParser.START_TAG) {
            String name = parser.getName();
            if (name.equals("Detail")) {
                detail = new Node();
                parser.next();
                detail.parse(parser);
            } else if (name.equals("Code")) {
                faultcode = readInner(parser, "Value");
            } else if (name.equals("Reason")) {
                faultstring = readInner(parser, "Text");
            } else if (name.equals("Node")) {
                node = parser.nextText();
                faultactor = node;
            } else if (name.equals("Role")) {
                role = parser.nextText();
            } else {
                throw new RuntimeException("unexpected tag:" + name);
            }
            parser.require(XmlPullParser.END_TAG, SoapEnvelope.ENV2003, name);
        }
        parser.require(XmlPullParser.END_TAG, SoapEnvelope.ENV2003, "Fault");
        parser.nextTag();
    }

    /** Text of the first child named wanted (other children are skipped); ends on the parent's end tag. */
    private static String readInner(XmlPullParser parser, String wanted) throws IOException, XmlPullParserException {
        String text = null;
        while (parser.nextTag() == XmlPullParser.START_TAG) {
            if (text == null && parser.getName().equals(wanted)) {
                text = parser.nextText();
            } else {
                SoapSerializationEnvelope.skipToEnd(parser);
            }
        }
        return text;
    }
}
