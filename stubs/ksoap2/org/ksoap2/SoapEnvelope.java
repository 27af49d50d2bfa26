// Stand-in for the ksoap2 class org.ksoap2.SoapEnvelope (ksoap2-android is not served by Maven Central).
// Only the members the app uses: the SOAP version, the namespaces, the body and the parsed header.
package org.ksoap2;

import org.kxml2.kdom.Element;

/**
 * Unlike ksoap2's SoapEnvelope, this stub has no parse or write methods, so it never reads or
 * writes the Envelope, Header or Body itself.
 */
public class SoapEnvelope {

    public static final int VER11 = 110;

    public static final int VER12 = 120;

    public static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";

    public static final String ENC = "http://schemas.xmlsoap.org/soap/encoding/";

    public static final String ENV2003 = "http://www.w3.org/2003/05/soap-envelope";

    public static final String ENC2003 = "http://www.w3.org/2003/05/soap-encoding";

    public static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";

    public static final String XSD = "http://www.w3.org/2001/XMLSchema";

    /** The body read from the response: a SoapObject (or other value) or a SoapFault. */
    public Object bodyIn;

    /** The body to send. */
    public Object bodyOut;

    /** The element children of the response Header. */
    public Element[] headers;

    public int version;

    public String envNamespace;

    public String encNamespace;

    public String xsiNamespace = XSI;

    public String xsdNamespace = XSD;

    public SoapEnvelope(int version) {
        this.version = version;
        if (version >= VER12) {
            envNamespace = ENV2003;
            encNamespace = ENC2003;
        } else {
            envNamespace = ENV;
            encNamespace = ENC;
        }
    }
}
