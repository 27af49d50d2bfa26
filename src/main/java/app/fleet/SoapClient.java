/*
 * Builds SOAP 1.1 requests carrying account credentials and posts them with HttpURLConnection,
 * serialising the envelope itself with KXmlSerializer and parsing the reply back into the same
 * envelope. createRequest fills a SoapObject, wraps it in a .NET-style envelope and calls
 * sendSoapRequest. sendSoapRequest writes the envelope bytes, sets headers, and sends them with
 * fixed-length streaming. It then inspects response headers for size and gzip before parsing
 * Header, Body and Fault into envelope.headers and envelope.bodyIn. The envelope is the shared
 * state: bodyOut goes in and bodyIn comes out for createRequest to return; instances hold only two
 * header values.
 */
package app.fleet;

import android.annotation.SuppressLint;
import android.os.Build;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.Vector;
import java.util.zip.GZIPInputStream;

import org.kxml2.kdom.Element;

import org.ksoap2.transport.HttpResponseException;

import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;

import org.ksoap2.HeaderProperty;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.ksoap2.SoapFault12;

import app.driver.ui.ConfigException;

import org.kxml2.kdom.Node;

import org.kxml2.io.KXmlParser;
import org.kxml2.io.KXmlSerializer;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import ssd.android.preferences.AppPreferences;

/**
 * Builds SOAP requests and posts them over HTTP to the configured web service.
 */
public final class SoapClient {

    /**
     * SDK level plus device model, computed once at class load and sent as the FSAndroidVersion
     * header.
     */
    public static final String deviceInfo = Build.VERSION.SDK_INT + " [" + Build.MODEL + "]";

    public static final String androidRelease = Build.VERSION.RELEASE;

    /** The built-in endpoint, used when the service URL setting is blank. */
    public static final String DEFAULT_URL = "https://service.example/FleetSchedAPP/FleetSchedAPP.dll/soap/IFleetSchedAPP";

    /**
     * Sent as the FSDriverVersion header on every request.
     */
    public final String driverVersion;

    /**
     * Sent as the FSConfig header on every request.
     */
    public final String config;

    public SoapClient(String driverVersion, String config) {
        this.driverVersion = driverVersion;
        this.config = config;
    }

    /**
     * Every property is typed as String.class whatever the value's class, so an Integer such as
     * the day offset is written as a string. Properties serialise in the order they are added.
     */
    public static void addProperty(SoapObject soapRequest, String name, Object value) {
        PropertyInfo property = new PropertyInfo();
        property.name = name;
        property.value = value;
        property.type = String.class;
        soapRequest.properties.addElement(property);
    }

    public static void addTruncatedProperty(SoapObject soapRequest, String name, String value, int maxlen) {
        PropertyInfo property = new PropertyInfo();
        property.name = name;
        // Keeps the first maxlen characters, so "abcdef" with maxlen 4 becomes "abcd"; null passes
        // through unchanged.
        if (value != null && value.length() > maxlen) {
            property.value = value.substring(0, maxlen);
        } else
            property.value = value;
        property.type = String.class;
        soapRequest.properties.addElement(property);
    }

    @SuppressLint("SimpleDateFormat")
    public static void addDateProperty(SoapObject soapRequest, String name, Date value) {
        PropertyInfo property = new PropertyInfo();
        property.name = name;
        SimpleDateFormat format;
        // API 24+ writes local time with a numeric offset. Older versions convert to UTC and
        // append a literal Z, so both forms encode the same instant.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX");
        } else {
            format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
        }
        property.value = format.format(value);
        property.type = String.class;
        soapRequest.properties.addElement(property);
    }

    /**
     * Properties are added in a fixed order, with ForskydMedAntalDage only when the offset is
     * non-zero and FraTimestamp only when it is non-null on API 24+. Any exception, including a
     * ClassCastException when bodyIn is a SoapFault, becomes a ConfigException naming the request,
     * offset and timestamp. The result is null when the reply had no body.
     */
    public final SoapObject createRequest(String requestName, AppPreferences settings, int dageFraIdag, Date fraTimestamp) throws ConfigException {
        try {
            try {
                SoapObject soapRequest = new SoapObject("", requestName);
                addProperty(soapRequest, "GSMNumber", settings.gsmNumber.value);
                addProperty(soapRequest, "Username", settings.accountName.value);
                addProperty(soapRequest, "key", settings.password.value);
                addProperty(soapRequest, "BeskedVersion", "bv1");
                if (dageFraIdag != 0)
                    addProperty(soapRequest, "ForskydMedAntalDage", dageFraIdag);
                if (fraTimestamp != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                    addDateProperty(soapRequest, "FraTimestamp", fraTimestamp);

                SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
                // With dotNet set, the body element is written without a namespace prefix and gets
                // an explicit xmlns attribute instead.
                envelope.dotNet = true;
                envelope.bodyOut = soapRequest;

                sendSoapRequest(requestName, envelope, settings, fraTimestamp == null);
                return (SoapObject) envelope.bodyIn;
            } catch (Exception e) {
                throw new ConfigException(
                        "getSOAP: " + requestName + ", antalDageForskudt=" + dageFraIdag + ", lastUpdate=" + fraTimestamp +
                                "\r\n" + "Exception: " + e.getMessage(), e);
            }
        } catch (Throwable e) {
            throw e;
        }
    }

    public final void sendSoapRequest(String soapAction, SoapSerializationEnvelope envelope, AppPreferences settings, boolean fullUpdate) throws IOException, XmlPullParserException {
        // The setting is used as written unless it is blank after trimming, in which case
        // DEFAULT_URL is used; the value must be a String for the cast.
        String url = "".equals(((String) settings.overrideWebserviceUrl.value).trim()) ? DEFAULT_URL : (String) settings.overrideWebserviceUrl.value;

        Map<String, String> namespaces = new HashMap<>();

        // The action is a fixed URN prefix followed by "#" and the request name.
        soapAction = "urn:FleetSchedAPPIntf-IFleetSchedAPP#".concat(soapAction);

        List<HeaderProperty> headers = new ArrayList<>();
        headers.add(new HeaderProperty("FSUser", settings.accountName.value));
        headers.add(new HeaderProperty("FSGSM", settings.gsmNumber.value));
        headers.add(new HeaderProperty("FSDriverVersion", this.driverVersion));
        headers.add(new HeaderProperty("FSConfig", this.config));
        headers.add(new HeaderProperty("FSAndroidVersion", deviceInfo));
        // Custom headers are applied after the "gzip" header below, so for non-full updates this
        // empty value replaces it.
        if (!fullUpdate)
            headers.add(new HeaderProperty("Accept-Encoding", ""));

        if (soapAction == null) {
            soapAction = "\"\"";
        }

        final byte[] requestData;

        {
            ByteArrayOutputStream bos = new ByteArrayOutputStream(256 * 1024);
            bos.write("".getBytes());

            KXmlSerializer xmlSerializer = new KXmlSerializer();

            final String encoding = "UTF-8";

            Iterator<String> prefixes = namespaces.keySet().iterator();
            xmlSerializer.setOutput(bos, encoding);
            while (prefixes.hasNext()) {
                String key = prefixes.next();
                xmlSerializer.setPrefix(key, namespaces.get(key));
            }

            String xsiNamespace = envelope.xsiNamespace;
            String xsdNamespace = envelope.xsdNamespace;
            String encNamespace = envelope.encNamespace;
            // Prefixes must be bound before the first startTag so that they are declared on the
            // Envelope element.
            xmlSerializer.setPrefix("i", xsiNamespace);
            xmlSerializer.setPrefix("d", xsdNamespace);
            xmlSerializer.setPrefix("c", encNamespace);

            String prefix = "v";
            xmlSerializer.setPrefix(prefix, envelope.envNamespace);
            String envNamespace = envelope.envNamespace;
            xmlSerializer.startTag(envNamespace, "Envelope");
            // An empty Header element is always written.
            xmlSerializer.startTag(envNamespace, "Header");
            xmlSerializer.endTag(envNamespace, "Header");
            xmlSerializer.startTag(envNamespace, "Body");

            if (envelope.bodyOut != null) {
                // multiRef is reset to hold only bodyOut before writing; info[0] and info[1]
                // supply the namespace and name of the body element.
                envelope.multiRef = new Vector<>();
                envelope.multiRef.addElement(envelope.bodyOut);
                Object[] info = envelope.getInfo(null, envelope.bodyOut);
                xmlSerializer.startTag(envelope.dotNet ? "" : (String) info[0], (String) info[1]);
                if (envelope.dotNet) {
                    xmlSerializer.attribute(null, "xmlns", (String) info[0]);
                }

                // With adornments, the body gets an id, defaulting to "o0", and root="1" in the
                // encoding namespace.
                if (envelope.addAdornments) {
                    String id = (String) info[2];
                    if (id == null) {
                        id = "o0";
                    }

                    xmlSerializer.attribute(null, "id", id);
                    xmlSerializer.attribute(encNamespace, "root", "1");
                }

                envelope.writeElement(xmlSerializer, envelope.bodyOut, null, info[3]);
                xmlSerializer.endTag(envelope.dotNet ? "" : (String) info[0], (String) info[1]);
            }

            xmlSerializer.endTag(envNamespace, "Body");
            xmlSerializer.endTag(envNamespace, "Envelope");
            xmlSerializer.flush();
            // A CRLF follows the envelope; requestData is taken only after it, because its length
            // becomes Content-Length.
            bos.write(0x0d);
            bos.write(0x0a);
            bos.flush();
            requestData = bos.toByteArray();
        }

        URL serviceUrl = new URL(url);
        HttpURLConnection conn = (HttpURLConnection) serviceUrl.openConnection();
        conn.setUseCaches(false);
        conn.setDoOutput(true);
        conn.setDoInput(true);
        // Connect and read each time out after 20 seconds.
        conn.setConnectTimeout(20000);
        conn.setReadTimeout(20000);

        conn.setRequestProperty("User-Agent", "ksoap2-android/2.6.0+;version=3.6.4");

        // SOAPAction is sent only for SOAP 1.1; SOAP 1.2 instead uses the application/soap+xml
        // content type.
        if (envelope.version != SoapEnvelope.VER12) {
            conn.setRequestProperty("SOAPAction", soapAction);
        }

        conn.setRequestProperty("Content-Type", envelope.version == SoapEnvelope.VER12 ? "application/soap+xml;charset=utf-8" : "text/xml;charset=utf-8");
        conn.setRequestProperty("Accept-Encoding", "gzip");

        // Pass the headers provided by the user along with the call
        for (int i = 0; i < headers.size(); i++) {
            HeaderProperty header = headers.get(i);
            conn.setRequestProperty(header.name, header.value);

        }

        boolean gZippedContent = false;

        conn.setRequestMethod("POST");
        conn.setRequestProperty("Content-Length", "" + requestData.length);

        int contentLength = requestData.length;

        // Fixed-length streaming requires exactly this many bytes to be written below, or the
        // connection fails.
        conn.setFixedLengthStreamingMode(contentLength);

        // Send SOAP request.
        OutputStream os = conn.getOutputStream();

        os.write(requestData, 0, requestData.length);
        os.flush();
        os.close();

        int status = conn.getResponseCode();

        boolean xmlResponse = false;
        // contentLength is reused as the read buffer size. It starts at 8192, is replaced by a
        // numeric Content-Length, and falls back to 8192 when that value is unparseable or absent.
        // A Content-Length of 0 leads to no stream at all.
        contentLength = 8192;
        InputStream is;
        try {
            List<HeaderProperty> headerPropertyList = new ArrayList<>();
            for (Map.Entry<String, List<String>> field : conn.getHeaderFields().entrySet()) {
                for (String value : field.getValue())
                    headerPropertyList.add(new HeaderProperty(field.getKey(), value));
            }

            for (int i = 0; i < headerPropertyList.size(); ++i) {
                HeaderProperty header = headerPropertyList.get(i);
                if (header.name != null) {
                    if (header.name.equalsIgnoreCase("content-length") && header.value != null) {
                        try {
                            contentLength = Integer.parseInt(header.value);
                        } catch (NumberFormatException e) {
                            contentLength = 8192;
                        }
                    }

                    if (header.name.equalsIgnoreCase("Content-Type") && header.value.contains("xml")) {
                        xmlResponse = true;
                    }

                    if (header.name.equalsIgnoreCase("Content-Encoding") && header.value.equalsIgnoreCase("gzip")) {
                        gZippedContent = true;
                    }
                }
            }

            // HttpResponseException is an IOException, so it lands in the catch below. That
            // handler opens the error stream and rethrows only when the reply is not XML, which
            // lets an XML error body, such as a SOAP Fault, still be parsed.
            if (status != HttpURLConnection.HTTP_OK && status != HttpURLConnection.HTTP_ACCEPTED) {
                throw new HttpResponseException("HTTP request failed, HTTP status: " + status, status);
            }

            if (contentLength > 0) {
                // When Content-Encoding is gzip, the body is read through a GZIPInputStream.
                if (gZippedContent) {
                    is = new BufferedInputStream(conn.getInputStream(), contentLength);

                    try {
                        is = (GZIPInputStream) is;
                    } catch (ClassCastException e) {
                        is = new GZIPInputStream(is);
                    }
                } else {
                    is = new BufferedInputStream(conn.getInputStream(), contentLength);
                }
            } else {
                is = null;
            }
        } catch (IOException e) {
            if (contentLength > 0) {
                if (gZippedContent) {
                    is = new BufferedInputStream(conn.getErrorStream(), contentLength);

                    try {
                        is = (GZIPInputStream) is;
                    } catch (ClassCastException cce) {
                        is = new GZIPInputStream(is);
                    }
                } else {
                    is = new BufferedInputStream(conn.getErrorStream(), contentLength);
                }
            } else {
                is = null;
            }

            if (e instanceof HttpResponseException && !xmlResponse) {
                conn.disconnect();
                throw e;
            }
        }

        // With no body, the method returns leaving bodyIn unchanged.
        if (is == null) {
            conn.disconnect();
            return;
        }

        KXmlParser parser = new KXmlParser();
        // Namespace processing must be on for the getNamespace() comparisons with envNamespace
        // below.
        parser.setFeature("http://xmlpull.org/v1/doc/features.html#process-namespaces", true);

        parser.setInput(is, null);
        parser.nextTag();
        // Throws XmlPullParserException unless the first tag is Envelope in the envelope
        // namespace.
        parser.require(XmlPullParser.START_TAG, envelope.envNamespace, "Envelope");
        parser.getAttributeValue(envelope.envNamespace, "encodingStyle");
        parser.nextTag();

        if (parser.getEventType() == XmlPullParser.START_TAG
                && parser.getNamespace().equals(envelope.envNamespace)
                && parser.getName().equals("Header")) {
            parser.nextTag();
            Node headerList = new Node();
            headerList.parse(parser);
            // Non-null Element children are counted first so the headers array has the exact size,
            // then copied in a second pass; text nodes are skipped.
            int headerCount = 0;
            for (int i = 0; i < headerList.getChildCount(); i++) {
                Object header = headerList.getElement(i);
                if (header != null)
                    headerCount++;
            }
            envelope.headers = new Element[headerCount];
            headerCount = 0;
            for (int i = 0; i < headerList.getChildCount(); i++) {
                Element header = headerList.getElement(i);
                if (header != null)
                    envelope.headers[headerCount++] = header;
            }
            parser.require(XmlPullParser.END_TAG, envelope.envNamespace, "Header");
            parser.nextTag();
        }
        parser.require(XmlPullParser.START_TAG, envelope.envNamespace, "Body");

        parser.getAttributeValue(envelope.envNamespace, "encodingStyle");
        envelope.bodyIn = null;

        parser.nextTag();

        if (parser.getEventType() == XmlPullParser.START_TAG
                && parser.getNamespace().equals(envelope.envNamespace)
                && parser.getName().equals("Fault")) {
            SoapFault fault;
            // A Fault is parsed as SoapFault for versions below 1.2, otherwise as SoapFault12, and
            // is stored as bodyIn.
            if (envelope.version < SoapEnvelope.VER12)
                fault = new SoapFault();
            else
                fault = new SoapFault12();

            fault.parse(parser);
            envelope.bodyIn = fault;
        } else {
            while (parser.getEventType() == XmlPullParser.START_TAG) {
                String root = parser.getAttributeValue(envelope.encNamespace, "root");
                Object body = envelope.readObject(parser, null, -1, parser.getNamespace(), parser.getName(), PropertyInfo.OBJECT_TYPE);
                // bodyIn becomes the first body child unless a child has root="1", and a later
                // root="1" child overrides it. For children A and then B with root="1", the result
                // is B.
                if ("1".equals(root) || envelope.bodyIn == null)
                    envelope.bodyIn = body;
                parser.nextTag();
            }
        }
        // Mismatched closing tags throw here, before the stream is closed and the connection
        // released.
        parser.require(XmlPullParser.END_TAG, envelope.envNamespace, "Body");
        parser.nextTag();
        parser.require(XmlPullParser.END_TAG, envelope.envNamespace, "Envelope");
        is.close();
        conn.disconnect();
    }
}
