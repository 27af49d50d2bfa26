/*
 * Stand-in for the dispatch backend's SOAP service "FleetSchedAPP", as the driver app calls it.
 * It is a stand-in for local runs and tests, not the real service: it serves the routes and
 * settings of one plain-text data file, records what the app sends, and answers in the envelope
 * shape the app's SOAP client reads.
 *
 * Operations: GetConfigurationFraTidspunkt, GetMessagesFromFleetSchedFraTidspunkt,
 * GetMessagesToFleetSchedForskudt, PutMessagesToFleetSched, PutSimpleMessagesToFleetSched,
 * PutGPSToFleetSched (POST to any path). GET .../apk/<file> serves the update files from the apk
 * folder, GET /recorded lists the received messages and GPS readings (one tab-separated line each),
 * GET /calls lists the operations called with their HTTP status.
 *
 * Run: java stubs/backend/ssd/android/stub/FsBackend.java PORT DATAFILE APKDIR [LOGFILE]
 * (PORT 0 = a free port). The app's service URL setting (override_webservice_url) must be
 * serviceUrl(): http://127.0.0.1:PORT/FleetSchedAPP/FleetSchedAPP.dll/soap/IFleetSchedAPP.
 * The data file format is described at the top of stubs/backend/routes.txt. Dates are written in
 * the JVM's default time zone, which must be the device's (Europe/Copenhagen).
 */
package ssd.android.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.xml.parsers.DocumentBuilderFactory;

public final class FsBackend {

    /** One received driver message (TFSMessage) or GPS reading (TFSGPSMessage); a null field was sent as nil. */
    public record Recorded(String operation, String receivedAt, Map<String, String> fields) {
        public String get(String name) {
            return fields.get(name);
        }

        /** receivedAt, operation, then Key=Value for the request's GSMNumber/Username and every message field, tab-separated. */
        public String line() {
            StringBuilder sb = new StringBuilder(receivedAt).append('\t').append(operation);
            fields.forEach((k, v) -> sb.append('\t').append(k).append('=').append(v == null ? "(nil)"
                    : v.replace("\\", "\\\\").replace("\t", "\\t").replace("\r", "\\r").replace("\n", "\\n")));
            return sb.toString();
        }
    }

    private record Driver(String gsm, String user, String key) {}

    private record Route(Map<String, String> fields, int day, List<Map<String, String>> stops) {}

    private record Data(List<Driver> drivers, List<Map<String, String>> config, List<Route> routes) {}

    private record Request(String op, String env, String enc, String xsi, String xsd,
                           Map<String, String> props, List<Map<String, String>> items) {}

    private record Reply(int status, String contentType, String body) {}

    static final String SOAP11 = "http://schemas.xmlsoap.org/soap/envelope/";
    static final String SOAP12 = "http://www.w3.org/2003/05/soap-envelope";
    static final String PATH = "/FleetSchedAPP/FleetSchedAPP.dll/soap/IFleetSchedAPP";
    static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSXXX");
    /** "No planned time": its year is before 1900, so the app shows Tidspunkt instead. */
    static final String NO_TIME = "1899-12-30T00:00:00.000+01:00";
    static final Set<String> ROUTE_KEYS = Set.of("DelruteId", "GSMNumber", "Dag", "DelruteOverskrift", "Besked", "DelruteNote");
    /** The stop fields of a GetMessagesFromFleetSchedFraTidspunkt item, in the order the app reads them. */
    static final List<String> STOP_KEYS = List.of("BefordringsId", "StopType", "Navn", "Mobilitet", "MobilitetsBogstav",
            "Noter", "Destination", "Gade", "Husnr", "Etage", "PostNr", "ByNavn", "Latitude", "Longitude",
            "AdresseLatitude", "AdresseLongitude", "OpsamlingLatitude", "OpsamlingLongitude", "PersonTelefon",
            "DestTelefon", "Tidspunkt", "TidspunktPlan", "BefordringStatus");

    private final Path dataFile;
    private final Path apkDir;
    private final Path logFile;
    private final ZoneId zone = ZoneId.systemDefault();
    private final List<Recorded> recorded = new ArrayList<>();
    private final List<String> calls = new ArrayList<>();
    /** Per GSM number: data generation and day of the last complete route list sent without a day offset. */
    private final Map<String, String> sentFull = new HashMap<>();
    private Data data;
    private String dataSignature;
    private int generation;
    private HttpServer server;
    private ExecutorService executor;

    private FsBackend(Path dataFile, Path apkDir, Path logFile) {
        this.dataFile = dataFile;
        this.apkDir = apkDir;
        this.logFile = logFile;
    }

    public static FsBackend start(int port, Path dataFile, Path apkDir) throws IOException {
        return start(port, dataFile, apkDir, null);
    }

    /** Loads the data file (a bad file fails here) and listens on 127.0.0.1:port (0 = a free port). */
    public static FsBackend start(int port, Path dataFile, Path apkDir, Path logFile) throws IOException {
        FsBackend backend = new FsBackend(dataFile, apkDir, logFile);
        backend.reload();
        backend.server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        backend.executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "FsBackend");
            t.setDaemon(true);
            return t;
        });
        backend.server.setExecutor(backend.executor);
        backend.server.createContext("/", backend::handle);
        backend.server.start();
        return backend;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** The value for the app's service URL setting. */
    public String serviceUrl() {
        return "http://127.0.0.1:" + port() + PATH;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** Every received message and GPS reading, in receive order. */
    public synchronized List<Recorded> recorded() {
        return List.copyOf(recorded);
    }

    /** The messages received by PutMessagesToFleetSched and PutSimpleMessagesToFleetSched. */
    public synchronized List<Recorded> messages() {
        return recorded.stream().filter(r -> !r.operation().equals("PutGPSToFleetSched")).toList();
    }

    public synchronized List<Recorded> gpsReadings() {
        return recorded.stream().filter(r -> r.operation().equals("PutGPSToFleetSched")).toList();
    }

    /** "Operation status" for every SOAP request, in order, e.g. "PutMessagesToFleetSched 403". */
    public synchronized List<String> calls() {
        return List.copyOf(calls);
    }

    public synchronized void clearRecorded() {
        recorded.clear();
        calls.clear();
    }

    /** Re-reads the data file if its time stamp or size changed. A bad file keeps the previous data (and fails at start). */
    public synchronized void reload() throws IOException {
        BasicFileAttributes attributes = Files.readAttributes(dataFile, BasicFileAttributes.class);
        String signature = attributes.lastModifiedTime() + "/" + attributes.size();
        if (signature.equals(dataSignature))
            return;
        try {
            data = parse(Files.readAllLines(dataFile, StandardCharsets.UTF_8));
            generation++;
        } catch (IllegalArgumentException e) {
            if (data == null)
                throw e;
            System.err.println("FsBackend: " + e.getMessage() + " (keeping the previous data)");
        }
        dataSignature = signature;
    }

    // ---------------------------------------------------------------------------------------- data file

    private Data parse(List<String> lines) {
        List<Driver> drivers = new ArrayList<>();
        List<Map<String, String>> config = new ArrayList<>();
        List<Route> routes = new ArrayList<>();
        Route route = null;
        for (int n = 0; n < lines.size(); n++) {
            String line = lines.get(n).strip();
            if (line.isEmpty() || line.startsWith("#"))
                continue;
            int space = line.indexOf(' ');
            String kind = space < 0 ? line : line.substring(0, space);
            Map<String, String> f = new LinkedHashMap<>();
            try {
                for (String part : (space < 0 ? "" : line.substring(space + 1)).split("\\|")) {
                    if (part.isBlank())
                        continue;
                    int eq = part.indexOf('=');
                    if (eq < 0)
                        throw new IllegalArgumentException("expected Key=Value, found '" + part.strip() + "'");
                    f.put(part.substring(0, eq).strip(), part.substring(eq + 1).strip());
                }
                switch (kind) {
                    case "driver" -> {
                        allow(f, Set.of("GSMNumber", "Username", "key"));
                        drivers.add(new Driver(need(f, "GSMNumber"), need(f, "Username"), need(f, "key")));
                    }
                    case "config" -> {
                        allow(f, Set.of("ConfigName", "DataType", "Value", "ConfigType", "Username"));
                        String value = f.get("Value");
                        if (value == null)
                            throw new IllegalArgumentException("missing Value");
                        switch (need(f, "DataType")) {
                            case "dtBoolean" -> f.put("Value", String.valueOf(Boolean.parseBoolean(value)));
                            case "dtInteger" -> Integer.parseInt(value);
                            case "dtFloat" -> Float.parseFloat(value);
                            default -> { }
                        }
                        need(f, "ConfigName");
                        f.putIfAbsent("ConfigType", "ctDefault");
                        config.add(f);
                    }
                    case "route" -> {
                        allow(f, ROUTE_KEYS);
                        Integer.parseInt(need(f, "DelruteId"));
                        if (!f.containsKey("GSMNumber") && drivers.isEmpty())
                            throw new IllegalArgumentException("route needs GSMNumber (or a driver line before it)");
                        f.putIfAbsent("GSMNumber", drivers.isEmpty() ? "" : drivers.get(drivers.size() - 1).gsm());
                        f.putIfAbsent("DelruteOverskrift", "");
                        f.putIfAbsent("Besked", "bffsNormalBefordring");
                        f.putIfAbsent("DelruteNote", "");
                        route = new Route(f, Integer.parseInt(f.getOrDefault("Dag", "0")), new ArrayList<>());
                        routes.add(route);
                    }
                    case "stop" -> {
                        if (route == null)
                            throw new IllegalArgumentException("stop before the first route");
                        allow(f, Set.copyOf(STOP_KEYS));
                        Integer.parseInt(need(f, "BefordringsId"));
                        LocalTime.parse(need(f, "Tidspunkt"));
                        if (!f.getOrDefault("TidspunktPlan", "-").equals("-"))
                            LocalTime.parse(f.get("TidspunktPlan"));
                        f.putIfAbsent("TidspunktPlan", f.get("Tidspunkt"));
                        f.putIfAbsent("StopType", "bstOp");
                        f.putIfAbsent("MobilitetsBogstav", "-");
                        f.putIfAbsent("BefordringStatus", "bsBefordret");
                        for (String c : List.of("Latitude", "Longitude"))
                            f.put(c, String.valueOf(Double.parseDouble(f.getOrDefault(c, "0"))));
                        for (String c : List.of("Adresse", "Opsamling")) {
                            f.put(c + "Latitude", String.valueOf(Double.parseDouble(f.getOrDefault(c + "Latitude", f.get("Latitude")))));
                            f.put(c + "Longitude", String.valueOf(Double.parseDouble(f.getOrDefault(c + "Longitude", f.get("Longitude")))));
                        }
                        route.stops().add(f);
                    }
                    default -> throw new IllegalArgumentException("unknown record '" + kind + "'");
                }
            } catch (RuntimeException e) {
                throw new IllegalArgumentException(dataFile + ":" + (n + 1) + ": " + e.getMessage(), e);
            }
        }
        for (Route r : routes)
            if (r.stops().isEmpty())
                throw new IllegalArgumentException(dataFile + ": route " + r.fields().get("DelruteId") + " has no stop lines");
        return new Data(drivers, config, routes);
    }

    private static void allow(Map<String, String> f, Set<String> keys) {
        for (String k : f.keySet())
            if (!keys.contains(k))
                throw new IllegalArgumentException("unknown key '" + k + "'");
    }

    private static String need(Map<String, String> f, String key) {
        String v = f.get(key);
        if (v == null || v.isEmpty())
            throw new IllegalArgumentException("missing " + key);
        return v;
    }

    // ---------------------------------------------------------------------------------------- HTTP

    private void handle(HttpExchange x) throws IOException {
        try {
            String path = x.getRequestURI().getPath();
            if (x.getRequestMethod().equals("GET")) {
                get(x, path);
                return;
            }
            if (!x.getRequestMethod().equals("POST")) {
                send(x, new Reply(405, "text/plain; charset=utf-8", "only GET and POST\n"));
                return;
            }
            byte[] body = x.getRequestBody().readAllBytes();
            Request request;
            try {
                request = parseRequest(body);
            } catch (Exception e) {
                synchronized (this) {
                    calls.add("? 400");
                }
                send(x, new Reply(400, "text/plain; charset=utf-8", "unreadable SOAP request: " + e.getMessage() + "\n"));
                return;
            }
            Reply reply;
            try {
                reply = answer(request);
            } catch (Exception e) {
                // A Fault would make the app drop a queued message, so Put errors are plain text (the app retries).
                reply = request.op().startsWith("Put") ? new Reply(500, "text/plain; charset=utf-8", "error: " + e + "\n")
                        : fault(request, "Server", String.valueOf(e));
            }
            synchronized (this) {
                calls.add(request.op() + " " + reply.status());
            }
            send(x, reply);
        } finally {
            x.close();
        }
    }

    private void get(HttpExchange x, String path) throws IOException {
        int apk = path.lastIndexOf("/apk/");
        if (path.equals("/recorded") || path.equals("/calls")) {
            StringBuilder sb = new StringBuilder();
            synchronized (this) {
                if (path.equals("/calls"))
                    calls.forEach(c -> sb.append(c).append('\n'));
                else
                    recorded.forEach(r -> sb.append(r.line()).append('\n'));
            }
            send(x, new Reply(200, "text/plain; charset=utf-8", sb.toString()));
        } else if (apk >= 0 && path.substring(apk + 5).matches("[A-Za-z0-9._-]+")
                && Files.isRegularFile(apkDir.resolve(path.substring(apk + 5)))) {
            byte[] bytes = Files.readAllBytes(apkDir.resolve(path.substring(apk + 5)));
            x.getResponseHeaders().set("Content-Type", path.endsWith(".apk") ? "application/vnd.android.package-archive" : "text/plain");
            x.sendResponseHeaders(200, bytes.length == 0 ? -1 : bytes.length);
            try (OutputStream os = x.getResponseBody()) {
                os.write(bytes);
            }
        } else {
            send(x, new Reply(404, "text/plain; charset=utf-8", "not found: " + path + "\n"));
        }
    }

    private static void send(HttpExchange x, Reply reply) throws IOException {
        byte[] bytes = reply.body().getBytes(StandardCharsets.UTF_8);
        x.getResponseHeaders().set("Content-Type", reply.contentType());
        x.sendResponseHeaders(reply.status(), bytes.length);
        try (OutputStream os = x.getResponseBody()) {
            os.write(bytes);
        }
    }

    // ---------------------------------------------------------------------------------------- SOAP

    private static Request parseRequest(byte[] body) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        Document doc = factory.newDocumentBuilder().parse(new ByteArrayInputStream(body));
        Element envelope = doc.getDocumentElement();
        if (!"Envelope".equals(envelope.getLocalName()))
            throw new IllegalArgumentException("no Envelope");
        String env = envelope.getNamespaceURI() == null ? SOAP11 : envelope.getNamespaceURI();
        boolean v12 = env.equals(SOAP12);
        String enc = or(envelope.lookupNamespaceURI("c"), v12 ? "http://www.w3.org/2003/05/soap-encoding" : "http://schemas.xmlsoap.org/soap/encoding/");
        String xsi = or(envelope.lookupNamespaceURI("i"), "http://www.w3.org/2001/XMLSchema-instance");
        String xsd = or(envelope.lookupNamespaceURI("d"), "http://www.w3.org/2001/XMLSchema");
        Element body1 = children(envelope).stream().filter(e -> "Body".equals(e.getLocalName())).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("no Body"));
        Element op = children(body1).stream().findFirst().orElseThrow(() -> new IllegalArgumentException("empty Body"));
        Map<String, String> props = new LinkedHashMap<>();
        List<Map<String, String>> items = new ArrayList<>();
        for (Element property : children(op)) {
            List<Element> wrapped = children(property);
            if (wrapped.isEmpty()) {
                props.put(property.getLocalName(), text(property, xsi));
                continue;
            }
            for (Element message : wrapped) {  // Messages/TFSMessage, GPSMessages/TFSGPSMessage
                Map<String, String> fields = new LinkedHashMap<>();
                for (Element field : children(message))
                    fields.put(field.getLocalName(), text(field, xsi));
                items.add(fields);
            }
        }
        return new Request(op.getLocalName(), env, enc, xsi, xsd, props, items);
    }

    private static List<Element> children(Element parent) {
        List<Element> list = new ArrayList<>();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
            if (n instanceof Element e)
                list.add(e);
        return list;
    }

    private static String text(Element e, String xsi) {
        String nil = e.hasAttributeNS(xsi, "nil") ? e.getAttributeNS(xsi, "nil") : e.getAttributeNS(xsi, "null");
        return nil.equals("true") || nil.equals("1") ? null : e.getTextContent();
    }

    private static String or(String value, String fallback) {
        return value == null ? fallback : value;
    }

    private synchronized Reply answer(Request r) throws IOException {
        reload();
        String gsm = or(r.props().get("GSMNumber"), "");
        String user = or(r.props().get("Username"), "");
        String key = or(r.props().get("key"), "");
        switch (r.op()) {
            case "GetConfigurationFraTidspunkt": {
                // The complete configuration every time: the app resets every setting missing from the list.
                boolean success = authError(null, user, key) == null;
                List<Map<String, String>> items = new ArrayList<>();
                for (Map<String, String> c : success ? data.config() : List.<Map<String, String>>of()) {
                    if (c.containsKey("Username") && !c.get("Username").equals(user))
                        continue;
                    String type = c.get("DataType");
                    Map<String, String> item = new LinkedHashMap<>();
                    item.put("ConfigName", c.get("ConfigName"));
                    item.put("ConfigType", c.get("ConfigType"));
                    item.put("DataType", type);
                    item.put("BooleanValue", type.equals("dtBoolean") ? c.get("Value") : "false");
                    item.put("StringValue", type.equals("dtBoolean") || type.equals("dtInteger") || type.equals("dtFloat") ? "" : c.get("Value"));
                    item.put("IntegerValue", type.equals("dtInteger") ? c.get("Value") : "0");
                    item.put("FloatValue", type.equals("dtFloat") ? c.get("Value") : "0.0");
                    items.add(item);
                }
                StringBuilder sb = new StringBuilder("<return>");
                element(sb, "Success", String.valueOf(success));
                array(sb, "Messages", items);
                return soap(r, sb.append("</return>").toString());
            }
            case "GetMessagesFromFleetSchedFraTidspunkt": {
                int offset = offset(r);
                LocalDate day = LocalDate.now(zone).plusDays(offset);
                String error = authError(gsm, user, key);
                List<Map<String, String>> items = error != null ? List.of(placeholder("brtFEJL", error, day)) : rows(gsm, offset, day);
                String stamp = generation + "@" + day;
                if (error == null && items.isEmpty()) {
                    items = List.of(placeholder("brtINGEN_BESKED", "", day));
                } else if (error == null && offset == 0) {
                    // With FraTimestamp the app holds an earlier list; nothing changed since the last full list sent.
                    if (r.props().get("FraTimestamp") != null && stamp.equals(sentFull.get(gsm)))
                        items = List.of(placeholder("brtINGEN_NYE_BESKEDER", "", day));
                    else
                        sentFull.put(gsm, stamp);
                }
                StringBuilder sb = new StringBuilder();
                array(sb, "return", items);
                return soap(r, sb.toString());
            }
            case "GetMessagesToFleetSchedForskudt": {
                LocalDate day = LocalDate.now(zone).plusDays(offset(r));
                List<Map<String, String>> items = new ArrayList<>();
                for (Recorded m : authError(gsm, user, key) == null ? messages() : List.<Recorded>of()) {
                    Instant at = instant(m.get("BeskedTidsStempel"));
                    if (at == null)
                        at = instant(m.receivedAt());
                    if (!gsm.equals(m.get("GSMNumber")) || !at.atZone(zone).toLocalDate().equals(day))
                        continue;
                    Map<String, String> item = new LinkedHashMap<>();
                    item.put("Besked", or(m.get("Besked"), ""));
                    item.put("DelruteId", or(m.get("DelruteId"), "0"));
                    item.put("BefordringsId", or(m.get("BefordringsId"), "0"));
                    for (String k : List.of("StopType", "BefordringStatus", "CancelReasonType", "CancelReasonText"))
                        item.put(k, or(m.get(k), ""));
                    item.put("BeskedTidsStempel", stamp(at));
                    item.put("TidsStempel", m.receivedAt());
                    items.add(item);
                }
                StringBuilder sb = new StringBuilder();
                array(sb, "return", items);
                return soap(r, sb.toString());
            }
            case "PutMessagesToFleetSched":
            case "PutSimpleMessagesToFleetSched":
            case "PutGPSToFleetSched": {
                String error = authError(gsm, user, key);
                if (error != null)  // not XML and not 2xx: the app keeps the message and sends it again
                    return new Reply(403, "text/plain; charset=utf-8", error + "\n");
                String now = stamp(Instant.now());
                List<Map<String, String>> results = new ArrayList<>();
                for (Map<String, String> item : r.items()) {
                    Map<String, String> fields = new LinkedHashMap<>();
                    fields.put("GSMNumber", gsm);
                    fields.put("Username", user);
                    fields.putAll(item);
                    Recorded rec = new Recorded(r.op(), now, Collections.unmodifiableMap(fields));
                    recorded.add(rec);
                    if (logFile != null)
                        Files.writeString(logFile, rec.line() + "\n", StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
                    String problem = r.op().equals("PutMessagesToFleetSched") ? unknownStop(gsm, item) : "";
                    Map<String, String> result = new LinkedHashMap<>();
                    result.put("Index", String.valueOf(results.size()));
                    result.put("BeskedResultat", problem.isEmpty() ? "brtOK" : "brtFEJL");
                    result.put("FejlBeskrivelse", problem);
                    results.add(result);
                }
                StringBuilder sb = new StringBuilder();
                array(sb, "return", results);
                return soap(r, sb.toString());
            }
            default:
                return fault(r, "Client", "unknown operation " + r.op());
        }
    }

    private int offset(Request r) {
        String value = r.props().get("ForskydMedAntalDage");
        return value == null || value.isBlank() ? 0 : Integer.parseInt(value.strip());
    }

    /** Null when the login is accepted: no driver lines, or a driver line matching GSM number (unless null), account and key. */
    private String authError(String gsm, String user, String key) {
        if (data.drivers().isEmpty())
            return null;
        boolean knownGsm = false;
        for (Driver d : data.drivers()) {
            if (gsm != null && !d.gsm().equals(gsm))
                continue;
            knownGsm = true;
            if (d.user().equals(user) && d.key().equals(key))
                return null;
        }
        return knownGsm ? "Forkert kontonavn eller adgangskode" : "Ukendt GSM-nummer " + gsm;
    }

    /** The stops of the GSM number's routes on that day, one item each: routes by first stop time, stops by time. */
    private List<Map<String, String>> rows(String gsm, int offset, LocalDate day) {
        List<Route> routes = new ArrayList<>();
        for (Route route : data.routes())
            if (route.day() == offset && route.fields().get("GSMNumber").equals(gsm))
                routes.add(route);
        Comparator<Map<String, String>> byTime = Comparator.comparing(s -> LocalTime.parse(s.get("Tidspunkt")));
        routes.sort(Comparator.comparing(route -> route.stops().stream().min(byTime).map(s -> LocalTime.parse(s.get("Tidspunkt"))).orElseThrow()));
        List<Map<String, String>> items = new ArrayList<>();
        for (Route route : routes) {
            List<Map<String, String>> stops = new ArrayList<>(route.stops());
            stops.sort(byTime);
            for (Map<String, String> stop : stops) {
                Map<String, String> item = new LinkedHashMap<>();
                item.put("BeskedResultat", "brtOK");
                item.put("DelruteId", route.fields().get("DelruteId"));
                item.put("DelruteOverskrift", route.fields().get("DelruteOverskrift"));
                item.put("Besked", route.fields().get("Besked"));
                item.put("DelruteNote", route.fields().get("DelruteNote"));
                item.put("FejlBeskrivelse", "");
                for (String k : STOP_KEYS)
                    item.put(k, stop.getOrDefault(k, ""));
                item.put("Tidspunkt", stamp(day.atTime(LocalTime.parse(stop.get("Tidspunkt"))).atZone(zone).toInstant()));
                item.put("TidspunktPlan", stop.get("TidspunktPlan").equals("-") ? NO_TIME
                        : stamp(day.atTime(LocalTime.parse(stop.get("TidspunktPlan"))).atZone(zone).toInstant()));
                items.add(item);
            }
        }
        return items;
    }

    /** An item without a route (error, no routes, nothing new), with every field valid. */
    private Map<String, String> placeholder(String result, String text, LocalDate day) {
        Map<String, String> item = new LinkedHashMap<>();
        item.put("BeskedResultat", result);
        item.put("DelruteId", "0");
        item.put("DelruteOverskrift", "");
        item.put("Besked", "bffsUkendt");
        item.put("DelruteNote", "");
        item.put("FejlBeskrivelse", text);
        for (String k : STOP_KEYS)
            item.put(k, k.endsWith("Latitude") || k.endsWith("Longitude") ? "0.0" : "");
        item.put("BefordringsId", "0");
        item.put("StopType", "bstOp");
        item.put("MobilitetsBogstav", "-");
        item.put("Tidspunkt", stamp(day.atStartOfDay(zone).toInstant()));
        item.put("TidspunktPlan", item.get("Tidspunkt"));
        item.put("BefordringStatus", "bsBefordret");
        return item;
    }

    /** "" when the reported stop is one of the GSM number's stops, else why not. */
    private String unknownStop(String gsm, Map<String, String> message) {
        String delrute = message.get("DelruteId");
        for (Route route : data.routes()) {
            if (!route.fields().get("GSMNumber").equals(gsm) || delrute != null && !route.fields().get("DelruteId").equals(delrute))
                continue;
            for (Map<String, String> stop : route.stops())
                if (stop.get("BefordringsId").equals(message.get("BefordringsId")) && stop.get("StopType").equals(message.get("StopType")))
                    return "";
        }
        return "Ukendt befordring " + message.get("BefordringsId") + "/" + message.get("StopType") + (delrute == null ? "" : " på delrute " + delrute);
    }

    private String stamp(Instant instant) {
        return STAMP.format(instant.atZone(zone));
    }

    /** Parses the app's date text ("...SSS+02:00", "...SSSZ", or without offset as local time); null if unreadable. */
    private Instant instant(String text) {
        if (text == null)
            return null;
        try {
            return OffsetDateTime.parse(text.strip()).toInstant();
        } catch (RuntimeException e) {
            try {
                return LocalDateTime.parse(text.strip()).atZone(zone).toInstant();
            } catch (RuntimeException e2) {
                return null;
            }
        }
    }

    private static void element(StringBuilder sb, String name, String value) {
        if (value == null || value.isEmpty())
            sb.append('<').append(name).append("/>");
        else
            sb.append('<').append(name).append('>').append(escape(value)).append("</").append(name).append('>');
    }

    /** A SOAP-encoded array: c:arrayType with the exact item count, items as structs named "item". */
    private static void array(StringBuilder sb, String name, List<Map<String, String>> items) {
        sb.append('<').append(name).append(" c:arrayType=\"d:anyType[").append(items.size()).append("]\"");
        if (items.isEmpty()) {
            sb.append("/>");
            return;
        }
        sb.append('>');
        for (Map<String, String> item : items) {
            sb.append("<item>");
            item.forEach((k, v) -> element(sb, k, v));
            sb.append("</item>");
        }
        sb.append("</").append(name).append('>');
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** The response envelope, with the namespace URIs the request declared; no Header. */
    private static String envelope(Request r, String body) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><v:Envelope xmlns:v=\"" + escape(r.env()) + "\" xmlns:c=\"" + escape(r.enc())
                + "\" xmlns:i=\"" + escape(r.xsi()) + "\" xmlns:d=\"" + escape(r.xsd()) + "\"><v:Body>" + body + "</v:Body></v:Envelope>";
    }

    private static Reply soap(Request r, String returnElement) {
        return new Reply(200, contentType(r), envelope(r, "<" + r.op() + "Response>" + returnElement + "</" + r.op() + "Response>"));
    }

    private static Reply fault(Request r, String code, String text) {
        String body = r.env().equals(SOAP12)
                ? "<v:Fault><v:Code><v:Value>v:" + (code.equals("Client") ? "Sender" : "Receiver") + "</v:Value></v:Code><v:Reason><v:Text xml:lang=\"en\">"
                        + escape(text) + "</v:Text></v:Reason></v:Fault>"
                : "<v:Fault><faultcode>v:" + code + "</faultcode><faultstring>" + escape(text) + "</faultstring></v:Fault>";
        return new Reply(500, contentType(r), envelope(r, body));
    }

    private static String contentType(Request r) {
        return r.env().equals(SOAP12) ? "application/soap+xml; charset=utf-8" : "text/xml; charset=utf-8";
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 3) {
            System.err.println("usage: java FsBackend.java PORT DATAFILE APKDIR [LOGFILE]");
            System.exit(2);
        }
        FsBackend backend = start(Integer.parseInt(args[0]), Path.of(args[1]), Path.of(args[2]), args.length > 3 ? Path.of(args[3]) : null);
        System.out.println("FsBackend listening; service URL: " + backend.serviceUrl());
        new CountDownLatch(1).await();
    }
}
