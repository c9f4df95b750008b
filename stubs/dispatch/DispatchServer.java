/*
 * Stand-in for the company's dispatch server (the server that commands the drivers' devices; it
 * is not rebuilt here). It serves the start command and the tests, on 127.0.0.1 only, and speaks
 * the client's line protocol with the client's own encodings
 * (ActivityStateHelper). Every answer comes from the request and from the state kept here.
 *
 * Units: pick-up points and vehicle positions (RD,V,OK fields 11/12, the QD,D tail, QZ,PC1,
 * RP,R and RP,DP) are DmsConverter millis, i.e. degrees * 60000, signed, as Act_pedidos2 reads
 * them with DmsConverter.setMillis. Route points in the budget JSON are decimal degrees. Order
 * times (RP,R) are epoch milliseconds.
 */
package dispatch;

import com.fensavel.gael_clientes.ActivityStateHelper;

import javax.imageio.ImageIO;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.*;
import java.text.Normalizer;
import java.time.*;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.concurrent.*;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.*;

import static java.nio.charset.StandardCharsets.US_ASCII;
import static java.nio.charset.StandardCharsets.UTF_8;

public class DispatchServer {

    /** When set, every login is answered RL,n,UPDATE,<updateUrl>. */
    public volatile String updateUrl;
    /** When true, nothing is answered or sent (lines are still recorded). */
    public volatile boolean silent;
    /** When false, QZ,PA answers that budgets are not available. */
    public volatile boolean budgets = true;
    /** When true, the login asks for the pick-up address as one free text (calle_s). */
    public volatile boolean simpleStreets;
    /** When true, QZ,PC1 is answered QUEUE first and the route comes with the QZ,PCA1 poll. */
    public volatile boolean queueBudget;
    /** Phones or session ids whose addresses are refused (RD,V,BAD) or locked (RD,V,LOCKED). */
    public final Set<String> bad = ConcurrentHashMap.newKeySet();
    public final Set<String> locked = ConcurrentHashMap.newKeySet();
    /** Order → car assigned, assigned → car at the door, at the door → trip finished (ms). */
    public volatile long assignDelayMs = 3000, arriveDelayMs = 15000, finishDelayMs = 60000;

    /** An order as stored here. Points are DmsConverter millis, time is epoch ms. */
    public static class Order {
        public int id;
        public String session, status = "Pendiente", address, options, message;
        public long lat, lng, time, vehLat, vehLng;
        public String movil = "", model = "", driver = "", score = "";
        public boolean rated;
    }

    /** A street (or a place, a complete address) with its point for number 0 and its step per number. */
    record Street(String code, String name, String locality, int loc, boolean place,
                  double lat, double lng, double dLat, double dLng) {
    }

    /** What an address text reads as: a point and its text, the streets it could be, or an error. */
    static final class Place {
        String code = "", number = "", corner = "", text = "", error;
        List<Street> choices;
        long lat, lng;
    }

    static final double LAT = -34.6037, LNG = -58.3816;
    static final List<Street> STREETS = List.of(
            new Street("101", "San Martin", "Centro", 1, false, LAT, LNG, 0, -1e-5),
            new Street("102", "San Martin Norte", "Norte", 2, false, LAT + 0.02, LNG, 0, -1e-5),
            new Street("103", "Belgrano", "Centro", 1, false, LAT - 0.004, LNG, 0, -1e-5),
            new Street("104", "Rivadavia", "Centro", 1, false, LAT + 0.004, LNG, 0, -1e-5),
            new Street("105", "Mitre", "Centro", 1, false, LAT, LNG + 0.004, -1e-5, 0),
            new Street("106", "Sarmiento", "Centro", 1, false, LAT, LNG - 0.004, -1e-5, 0),
            new Street("107", "Moreno", "Norte", 2, false, LAT + 0.02, LNG + 0.004, -1e-5, 0),
            new Street("108", "Avenida Colon", "Norte", 2, false, LAT + 0.024, LNG, 0, -1e-5),
            new Street("109", "Terminal de Omnibus", "Centro", 1, true, LAT - 0.008, LNG - 0.006, 0, 0));
    static final String[] MODELS = {"Fiat Cronos", "Chevrolet Onix", "Renault Logan", "Toyota Etios"};
    static final String[] DRIVERS = {"Juan Perez", "Maria Gomez", "Carlos Diaz", "Laura Fernandez"};
    static final String MAP_CODE = "65534";

    private final int port;
    private ServerSocket server;
    private final List<Conn> conns = new CopyOnWriteArrayList<>();
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "dispatch-timer");
        t.setDaemon(true);
        return t;
    });
    private final Random random = new Random();
    private final AtomicInteger nextMsg = new AtomicInteger(1);
    private final Map<String, String> codes = new HashMap<>();      // phone → code
    private final Map<String, String> sessions = new HashMap<>();   // session id → phone
    private final Map<Integer, Order> orders = new LinkedHashMap<>();
    private final Map<String, String> queued = new HashMap<>();     // QUEUE token → PC1 answer
    private final List<String> ratings = new ArrayList<>();
    private final List<String> received = Collections.synchronizedList(new ArrayList<>());
    private volatile String lastChat = "";
    private int nextOrder = 1;

    /** Port 1902 is the app's; 0 takes any free port. */
    public DispatchServer(int port) {
        this.port = port;
    }

    public static void main(String[] args) throws Exception {
        new DispatchServer(1902).start();
        System.out.println("Servidor de despacho de prueba en 127.0.0.1:1902");
        Thread.currentThread().join();
    }

    public void start() throws IOException {
        server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port));
        Thread accept = new Thread(() -> {
            try {
                while (true) {
                    Conn c = new Conn(server.accept());
                    conns.add(c);
                    c.start();
                }
            } catch (IOException ignored) {
                // closed by stop()
            }
        }, "dispatch-accept");
        accept.setDaemon(true);
        accept.start();
    }

    public void stop() {
        try {
            server.close();
        } catch (IOException ignored) {
        }
        dropConnections();
        timer.shutdownNow();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    /** Closes every open client connection; the server keeps listening. */
    public void dropConnections() {
        for (Conn c : conns) {
            c.close();
        }
    }

    /** Makes a session id known, as a verification does. */
    public synchronized void addSession(String sessionId) {
        sessions.putIfAbsent(sessionId, "");
    }

    /** The code sent to that phone, or null. */
    public synchronized String codeFor(String phone) {
        return codes.get(phone);
    }

    public synchronized List<Order> orders() {
        return new ArrayList<>(orders.values());
    }

    /** Each rating as received: the text after "QC,<n>,C,". */
    public synchronized List<String> ratings() {
        return new ArrayList<>(ratings);
    }

    /** The text of the last chat message received, type letter first (e.g. "THola"). */
    public String lastChat() {
        return lastChat;
    }

    /** Every line received, decoded. */
    public List<String> received() {
        synchronized (received) {
            return new ArrayList<>(received);
        }
    }

    /** Sends a line to every connection logged in with that session. */
    public void sendTo(String sessionId, String line) {
        for (Conn c : conns) {
            if (c.session.equals(sessionId)) {
                c.send(line);
            }
        }
    }

    /** Ends an order's trip: it leaves the open list and can be rated. */
    public synchronized boolean finishOrder(int id) {
        Order o = orders.get(id);
        if (o == null) {
            return false;
        }
        o.status = "Finalizado";
        return true;
    }

    // --- requests ---

    synchronized void handle(Conn c, String line) {
        received.add(line);
        System.out.println("<- " + line);
        if (silent) {
            return;
        }
        String[] f = line.split(",(?=([^\"]*\"[^\"]*\")*[^\"]*$)", -1);
        String cmd = f[0].toUpperCase(Locale.US);
        if (cmd.equals("QK")) {
            c.send("RK");
            return;
        }
        if (cmd.length() != 2 || cmd.charAt(0) != 'Q') {
            return; // the client's acks (RR/RN/RZ/RK) and anything else
        }
        String sub = field(f, 2).toUpperCase(Locale.US);
        String key = cmd.equals("QL") ? "QL" : cmd + "," + sub;
        c.send("R" + cmd.charAt(1) + "," + field(f, 1) + "," + reply(c, key, sub, f));
    }

    /** The answer after "R?,<n>,". */
    private String reply(Conn c, String key, String sub, String[] f) {
        switch (key) {
            case "QL": {
                String sid = field(f, 2);
                if (updateUrl != null) {
                    return "UPDATE," + updateUrl;
                }
                if (!sessions.containsKey(sid)) {
                    return "BADID";
                }
                c.session = sid;
                return "OK," + ActivityStateHelper.encodePayload(loginJson());
            }
            case "QR,R": {
                String phone = field(f, 3).replaceFirst("^_", "");
                if (!phone.matches("\\d{6,15}")) {
                    return "R,ERR," + b64("El número " + phone + " no es válido.");
                }
                String code = codes.computeIfAbsent(phone, k -> String.valueOf(10000 + random.nextInt(90000)));
                System.out.println("SMS para " + phone + ": código " + code);
                return "R,OK";
            }
            case "QR,V": {
                String phone = field(f, 3).replaceFirst("^_", ""), code = codes.get(phone);
                if (code == null || !code.equals(field(f, 4).trim())) {
                    return "V,BAD";
                }
                String sid = UUID.randomUUID().toString().replace("-", "");
                sessions.put(sid, phone);
                return "V,OK," + sid;
            }
            case "QD,S":
                return "S,OK," + suggestions(fold(field(f, 3)), field(f, 4), field(f, 5));
            case "QD,V":
                return validate(c, f);
            case "QD,D":
                return placeOrder(c, f);
            case "QP,R": {
                StringBuilder sb = new StringBuilder();
                int count = 0;
                for (Order o : orders.values()) {
                    if (o.session.equals(c.session) && !o.status.equals("Finalizado")) {
                        count++;
                        sb.append(',').append(o.id).append(',').append(o.status).append(',').append(o.address)
                                .append(',').append(o.time).append(',').append(o.lat).append(',').append(o.lng)
                                .append(',').append(o.model).append(',').append(o.driver).append(',').append(o.movil);
                    }
                }
                return "R,OK," + count + ",9" + sb;
            }
            case "QP,C": {
                Order o = order(field(f, 3));
                if (o == null) {
                    return "C,ERR";
                }
                if (o.status.equals("Finalizado")) {
                    return "C,STRERR,El viaje ya finalizó.";
                }
                orders.remove(o.id);
                return "C,OK";
            }
            case "QP,DP": {
                Order o = order(field(f, 3));
                if (o == null) {
                    return "DP,ERR";
                }
                if (o.status.equals("Asignado")) {
                    o.vehLat += (o.lat - o.vehLat) / 4;
                    o.vehLng += (o.lng - o.vehLng) / 4;
                }
                return "DP,OK," + o.id + "," + o.address + "," + o.vehLat + "," + o.vehLng;
            }
            case "QP,F": {
                Order o = order(field(f, 3));
                if (o == null || o.driver.isEmpty()) {
                    return "F,ERR";
                }
                String query = "D=" + URLEncoder.encode(ActivityStateHelper.encodeBytes(photo(o)), UTF_8);
                return "F,OK,," + ActivityStateHelper.encodePayload(query);
            }
            case "QC,L":
                return ratingList(c);
            case "QC,C": {
                Order o = order(field(f, 3));
                if (o == null || !o.status.equals("Finalizado")) {
                    return "C,2";
                }
                ratings.add(String.join(",", Arrays.copyOfRange(f, 3, f.length)));
                o.rated = true;
                o.score = field(f, 4);
                return "C,1";
            }
            case "QC,I": {
                Order o = order(field(f, 3));
                String text = o == null ? "No encontramos el viaje " + field(f, 3) + "."
                        : "Viaje " + o.id + " del " + date(o.time) + " desde " + o.address
                        + (o.movil.isEmpty() ? "." : " en el móvil " + o.movil + " (" + o.model + "), chofer " + o.driver + ".");
                return "I," + ActivityStateHelper.encodePayload(text);
            }
            case "QZ,PA":
                return budgets ? "PA,OK" : "PA,NO," + ActivityStateHelper.encodePayload("Presupuestos no disponibles");
            case "QZ,PC1": {
                String answer = route(c, f);
                if (!queueBudget) {
                    return "PC1," + answer;
                }
                String token = "T" + nextMsg.getAndIncrement();
                queued.put(token, answer);
                return "PC1,QUEUE," + token;
            }
            case "QZ,PCA1": {
                String answer = queued.remove(field(f, 4));
                return "PC1," + (answer != null ? answer : "ERR," + b64("La consulta del presupuesto ya no está disponible."));
            }
            case "QZ,MSGVR": {
                String vr = field(f, 3);
                String text = new String(ActivityStateHelper.decodeBytes(field(f, 5)), UTF_8);
                lastChat = text;
                String answer = text.startsWith("G") ? "Recibí tu ubicación."
                        : "Recibido: " + (text.length() > 1 ? text.substring(1) : "");
                int id = nextMsg.getAndIncrement();
                timer.schedule(() -> c.send("QZ," + id + ",MSGVR," + vr + "," + b64("T" + answer) + "," + b64("D" + id + "," + vr)),
                        1, TimeUnit.SECONDS);
                return "MSGVR,OK," + vr + "," + field(f, 6);
            }
            case "QZ,DBG":
                return "DBG,OK";
            default:
                return sub + ",ERR";
        }
    }

    private String loginJson() {
        return "{\"v\":1,\"loc\":1,\"lstr\":\"Localidad\",\"lselstr\":\"Localidad\","
                + "\"locdata\":[{\"n\":\"Centro\",\"c\":1},{\"n\":\"Norte\",\"c\":2}],"
                + "\"osm\":\"http://127.0.0.1:9/tiles/\",\"def_lat\":\"" + LAT + "\",\"def_lng\":\"" + LNG + "\","
                + "\"def_zoom\":15,\"pres\":1,\"chat\":1,\"loca\":1,\"ticket\":1,\"baulgde\":1,\"silla\":1,"
                + "\"autogde\":1,\"cambio\":1,\"mascota\":1,\"genero\":1,"
                + "\"medios_pago\":\"" + b64("Efectivo|Visa|Mastercard|MercadoPago") + "\","
                + "\"ley_mapa\":\"" + b64("Mové el mapa hasta el lugar donde te buscamos.") + "\",\"calle_s\":" + (simpleStreets ? 1 : 0) + "}";
    }

    /** "<count>,5,items…" of the streets whose name holds the text; with a street code, its corners. */
    private String suggestions(String text, String code, String loc) {
        StringBuilder sb = new StringBuilder();
        int count = 0;
        for (Street s : STREETS) {
            if (!fold(s.name).contains(text) || !loc.isEmpty() && !loc.equals(String.valueOf(s.loc))
                    || !code.isEmpty() && (s.code.equals(code) || s.place)) {
                continue;
            }
            count++;
            sb.append(',').append(s.name).append(',').append(s.code).append(s.place ? ",1," : ",0,")
                    .append(s.locality).append(',').append(s.loc);
        }
        return count + ",5" + sb;
    }

    /** QD,V in its three layouts: 3 text, 4 street code, 5 number, 6 corner code, 8 locality, 9 B64 extra. */
    private String validate(Conn c, String[] f) {
        String phone = sessions.getOrDefault(c.session, "");
        if (locked.contains(c.session) || locked.contains(phone)) {
            return "V,LOCKED,Tu cuenta está bloqueada. Comunicate con la empresa.";
        }
        if (bad.contains(c.session) || bad.contains(phone)) {
            return "V,BAD,NOAUT,No podemos tomar pedidos desde tu número. Comunicate con la empresa.";
        }
        String code = field(f, 4), text = field(f, 3);
        String[] extra = new String(ActivityStateHelper.decodeBytes(field(f, 9)), UTF_8).split("\\|");
        boolean point = extra.length >= 2 && isLong(extra[0]) && isLong(extra[1]);
        Place p;
        if (point && (code.equals(MAP_CODE) || text.isEmpty())) {
            p = new Place();
            p.code = MAP_CODE;
            p.text = "Ubicación en el mapa";
            p.lat = Long.parseLong(extra[0]);
            p.lng = Long.parseLong(extra[1]);
        } else if (code.equals(MAP_CODE)) {
            return "V,ERR," + b64("No pudimos leer tu ubicación en el mapa.");
        } else {
            p = resolve(code, text, field(f, 5), field(f, 6), field(f, 8));
        }
        if (p.error != null) {
            return "V,ERR," + b64(p.error);
        }
        if (p.choices != null) {
            StringBuilder sb = new StringBuilder("V,ERR1," + p.choices.size() + ",5");
            for (Street s : p.choices) {
                sb.append(',').append(s.name).append(p.number.isEmpty() ? "" : " " + p.number).append(" (").append(s.locality)
                        .append("),").append(s.code).append(',').append(p.number).append(',').append(p.corner).append(',');
            }
            return sb.toString();
        }
        c.lastAddress = p.text;
        String warn = "0";
        int open = 0;
        for (Order o : orders.values()) {
            if (!o.status.equals("Finalizado")) {
                open++;
                if (o.session.equals(c.session) && o.address.equals(ascii(p.text))) {
                    warn = "2";
                } else if (o.session.equals(c.session) && warn.equals("0")) {
                    warn = "1";
                }
            }
        }
        boolean place = !p.code.equals(MAP_CODE) && byCode(p.code).place;
        String note = place ? "<b>Atención:</b> el móvil te espera en la parada de taxis." : "";
        String extras = p.code.equals(MAP_CODE) ? ActivityStateHelper.encodePayload("{\"s_text_edit\":1,\"s_text_hint\":\""
                + b64("Ej.: casa de rejas verdes") + "\",\"s_txtDirText\":\"" + b64("Contanos dónde te buscamos:") + "\"}") : "";
        return "V,OK," + p.code + "," + p.number + "," + p.text + "," + warn + "," + (3 + 2 * open) + " minutos,,"
                + p.corner + "," + p.lat + "," + p.lng + "," + b64(note) + "," + extras;
    }

    /** Reads an address: street code or text (a trailing number in the text is the number), number, corner code. */
    private Place resolve(String code, String text, String number, String corner, String loc) {
        Place p = new Place();
        text = text.replaceAll("\\(.*\\)", " ").trim();
        Matcher m = Pattern.compile("^(.*?)\\s+(\\S*\\d\\S*)$").matcher(text);
        if (m.matches()) {
            text = m.group(1).trim();
            if (number.isEmpty() || number.equals("-")) {
                number = m.group(2);
            }
        }
        if (number.equals("-")) {
            number = "";
        }
        Street s;
        if (!code.isEmpty()) {
            s = byCode(code);
            if (s == null) {
                p.error = "No conocemos la calle indicada.";
                return p;
            }
        } else {
            if (text.isEmpty()) {
                p.error = "Te faltó indicarnos la calle.";
                return p;
            }
            List<Street> found = new ArrayList<>();
            for (Street st : STREETS) {
                if (fold(st.name).contains(fold(text)) && (loc.isEmpty() || loc.equals("-1") || loc.equals(String.valueOf(st.loc)))) {
                    found.add(st);
                }
            }
            if (found.isEmpty()) {
                p.error = "No encontramos la calle \"" + text + "\".";
                return p;
            }
            if (found.size() > 1) {
                p.choices = found;
                p.number = number.matches("\\d{1,5}") ? number : "";
                p.corner = corner;
                return p;
            }
            s = found.get(0);
        }
        p.code = s.code;
        if (s.place) {
            p.text = s.name;
            p.lat = millis(s.lat);
            p.lng = millis(s.lng);
            return p;
        }
        Street c = corner.isEmpty() ? null : byCode(corner.split("\\|")[0]);
        if (number.isEmpty() && c != null) {
            p.corner = c.code;
            p.text = s.name + " y " + c.name;
            p.lat = millis(s.dLat == 0 ? s.lat : c.lat);
            p.lng = millis(s.dLng == 0 ? s.lng : c.lng);
            return p;
        }
        if (number.isEmpty()) {
            p.error = "Te faltó indicarnos la altura de " + s.name + ".";
            return p;
        }
        if (!number.matches("\\d{1,5}")) {
            p.error = "La altura \"" + number + "\" no es válida.";
            return p;
        }
        int n = Integer.parseInt(number);
        p.number = number;
        p.corner = c == null ? "" : c.code;
        p.text = s.name + " " + n;
        p.lat = millis(s.lat + n * s.dLat);
        p.lng = millis(s.lng + n * s.dLng);
        return p;
    }

    /** QD,D: 3 street code, 4 number, 5 options, 6 driver message, 7 corner code, 9 lat|lng|B64(text). */
    private String placeOrder(Conn c, String[] f) {
        String code = field(f, 3), options = field(f, 5), message = field(f, 6);
        String[] tail = field(f, 9).split("\\|", -1);
        for (String t : options.split("\\*")) {
            if (!t.isEmpty() && !t.matches("TI|B|M|S|C=\\d+(\\.\\d+)?|MA=\\w+|TARJ=(VISA|MAST|MERC)|GEN=[FM0]|AG=\\d{12}")) {
                return "D,ERR1,La opción " + ascii(t) + " del pedido no es válida.";
            }
        }
        if (message.toUpperCase(Locale.ROOT).contains("RECHAZAR")) {
            return "D,ERR1,La central rechazó tu pedido.";
        }
        Order o = new Order();
        if (code.equals(MAP_CODE)) {
            o.address = "Ubicacion en el mapa";
        } else {
            Place p = resolve(code, "", field(f, 4), field(f, 7), "");
            if (p.error != null || code.isEmpty()) {
                return "D,ERR1,No pudimos leer la dirección de origen.";
            }
            o.address = ascii(p.text);
            o.lat = p.lat;
            o.lng = p.lng;
        }
        if (tail.length >= 2 && isLong(tail[0]) && isLong(tail[1])) {
            o.lat = Long.parseLong(tail[0]);
            o.lng = Long.parseLong(tail[1]);
        }
        o.id = nextOrder++;
        o.session = c.session;
        o.options = options;
        o.message = message;
        o.time = System.currentTimeMillis();
        Matcher ag = Pattern.compile("AG=(\\d{12})").matcher(options); // a scheduled order: its time
        if (ag.find()) {
            o.time = LocalDateTime.parse(ag.group(1), DateTimeFormatter.ofPattern("uuuuMMddHHmm"))
                    .atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
        }
        orders.put(o.id, o);
        timer.schedule(() -> advance(o), assignDelayMs, TimeUnit.MILLISECONDS);
        return "D,OK";
    }

    /** Moves an order on: pending → car assigned (QN,N), assigned → car at the door (QN,D), → finished. */
    private synchronized void advance(Order o) {
        if (orders.get(o.id) != o) {
            return; // cancelled
        }
        if (o.status.equals("Pendiente")) {
            o.status = "Asignado";
            o.movil = String.valueOf(10 + o.id * 7 % 90);
            o.model = MODELS[o.id % MODELS.length];
            o.driver = DRIVERS[o.id % DRIVERS.length];
            o.vehLat = o.lat + 600; // 0.01 degrees away
            o.vehLng = o.lng + 600;
        } else if (o.status.equals("Asignado")) {
            o.status = "Llegando";
            o.vehLat = o.lat;
            o.vehLng = o.lng;
        } else {
            o.status = "Finalizado";
            return;
        }
        boolean assigned = o.status.equals("Asignado");
        sendTo(o.session, "QN," + nextMsg.getAndIncrement() + (assigned ? ",N," : ",D,") + o.address + "," + o.movil);
        timer.schedule(() -> advance(o), assigned ? arriveDelayMs : finishDelayMs, TimeUnit.MILLISECONDS);
    }

    /** RC,L: the session's finished trips. */
    private String ratingList(Conn c) {
        StringBuilder r = new StringBuilder();
        for (Order o : orders.values()) {
            if (o.session.equals(c.session) && o.status.equals("Finalizado")) {
                r.append(r.length() == 0 ? "" : ",").append("{\"vr\":").append(o.id)
                        .append(",\"d\":\"").append(url(date(o.time))).append("\",\"m\":\"").append(o.score)
                        .append("\",\"md\":\"").append(url("Desde " + o.address)).append("\",\"ch\":\"").append(url("App"))
                        .append("\",\"fv\":").append(dosDate(o.time)).append(",\"c\":").append(o.rated ? 1 : 0).append('}');
            }
        }
        if (r.length() == 0) {
            return "L,1";
        }
        String json = "{\"mint\":1,\"maxt\":5,\"calif_notas\":\"" + url("Excelente|Muy bueno|Bueno|Regular|Malo")
                + "\",\"r\":[" + r + "]}";
        return "L,2," + ActivityStateHelper.encodePayload(json);
    }

    /** QZ,PC1: 4 lat, 5 lng (millis), 6 street code, 7 number, 8 corner code, 9 text, 10 corner text. */
    private String route(Conn c, String[] f) {
        if (!isLong(field(f, 4)) || !isLong(field(f, 5))) {
            return "ERR," + b64("No conocemos el punto de partida.");
        }
        Place p = resolve(field(f, 6), field(f, 9), field(f, 7), field(f, 8), "");
        if (p.choices != null) {
            p.error = "La dirección de destino tiene varias interpretaciones. Elegila de la lista.";
        }
        if (p.error != null) {
            return "ERR," + b64(p.error);
        }
        double sLat = Long.parseLong(field(f, 4)) / 60000.0, sLng = Long.parseLong(field(f, 5)) / 60000.0;
        double eLat = p.lat / 60000.0, eLng = p.lng / 60000.0;
        double[][] pts = {{sLat, sLng}, {(sLat + eLat) / 2, sLng}, {eLat, sLng}, {eLat, (sLng + eLng) / 2}, {eLat, eLng}};
        double dist = 0;
        for (int i = 1; i < pts.length; i++) {
            dist += metres(pts[i - 1], pts[i]);
        }
        long time = Math.round(dist / (30 / 3.6));
        long amount = 500 + Math.round(dist / 1000 * 350 / 10) * 10;
        String json = "{\"dirInicio\":\"" + b64(c.lastAddress) + "\",\"dirFin\":\"" + b64(p.text) + "\","
                + String.format(Locale.US, "\"slat\":%.6f,\"slng\":%.6f,\"elat\":%.6f,\"elng\":%.6f,", sLat, sLng, eLat, eLng)
                + "\"polylines\":\"" + b64(polyline(pts)) + "\",\"dist\":" + Math.round(dist) + ",\"time\":" + time
                + ",\"imp\":" + amount + ",\"nota_p\":\""
                + b64("Llegás en unos <b>#M</b> si el tránsito acompaña.<br>El importe es aproximado.") + "\"}";
        return "OK," + b64(json);
    }

    // --- helpers ---

    private Order order(String id) {
        return id.matches("\\d{1,9}") ? orders.get(Integer.parseInt(id)) : null;
    }

    private static Street byCode(String code) {
        for (Street s : STREETS) {
            if (s.code.equals(code)) {
                return s;
            }
        }
        return null;
    }

    /** A CSV field as the client reads it: surrounding quotes removed, "" past the end. */
    static String field(String[] f, int i) {
        if (i >= f.length) {
            return "";
        }
        String s = f[i];
        return s.length() >= 2 && s.startsWith("\"") && s.endsWith("\"") ? s.substring(1, s.length() - 1) : s;
    }

    static boolean isLong(String s) {
        return s.matches("-?\\d{1,15}");
    }

    static long millis(double degrees) {
        return Math.round(degrees * 60000);
    }

    static String b64(String text) {
        return ActivityStateHelper.encodeBytes(text.getBytes(UTF_8));
    }

    static String url(String text) {
        return URLEncoder.encode(text, UTF_8);
    }

    /** Plain ASCII without accents, commas or quotes, for plain fields. */
    static String ascii(String text) {
        return Normalizer.normalize(text, Normalizer.Form.NFD).replaceAll("\\p{M}", "").replaceAll("[^\\x20-\\x7e]|[,\"]", " ");
    }

    static String fold(String text) {
        return ascii(text).toLowerCase(Locale.ROOT).trim();
    }

    static String date(long time) {
        return DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm").format(LocalDateTime.ofInstant(Instant.ofEpochMilli(time), ZoneId.systemDefault()));
    }

    /** DOS packed date and time, as CliSrv.parseServerDate reads it. */
    static long dosDate(long time) {
        LocalDateTime t = LocalDateTime.ofInstant(Instant.ofEpochMilli(time), ZoneId.systemDefault());
        return ((long) (t.getYear() - 1980) << 25) | (t.getMonthValue() << 21) | (t.getDayOfMonth() << 16)
                | (t.getHour() << 11) | (t.getMinute() << 5) | (t.getSecond() / 2);
    }

    static double metres(double[] a, double[] b) {
        double dLat = Math.toRadians(b[0] - a[0]), dLng = Math.toRadians(b[1] - a[1]);
        double h = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(a[0])) * Math.cos(Math.toRadians(b[0])) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(h));
    }

    /** The encoded polyline format (precision 1e5) that Act_solicitar2.decodePolyline reads. */
    static String polyline(double[][] pts) {
        StringBuilder sb = new StringBuilder();
        long lastLat = 0, lastLng = 0;
        for (double[] pt : pts) {
            long lat = Math.round(pt[0] * 1e5), lng = Math.round(pt[1] * 1e5);
            for (long v : new long[]{lat - lastLat, lng - lastLng}) {
                v = v < 0 ? ~(v << 1) : v << 1;
                while (v >= 0x20) {
                    sb.append((char) ((0x20 | (v & 0x1f)) + 63));
                    v >>= 5;
                }
                sb.append((char) (v + 63));
            }
            lastLat = lat;
            lastLng = lng;
        }
        return sb.toString();
    }

    /** The driver's photo: a coloured square with a white head-and-shoulders figure, as PNG. */
    static byte[] photo(Order o) {
        BufferedImage img = new BufferedImage(96, 96, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(Color.HSBtoRGB(o.id * 0.17f % 1, 0.5f, 0.8f)));
        g.fillRect(0, 0, 96, 96);
        g.setColor(Color.WHITE);
        g.fillOval(30, 14, 36, 36);
        g.fillOval(14, 56, 68, 64);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "png", out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }

    /** One client connection: reads lines, answers through handle, writes ASCII or 'A'+encoded lines. */
    private final class Conn extends Thread {
        final Socket socket;
        volatile String session = "";
        String lastAddress = "";

        Conn(Socket socket) {
            super("dispatch-client");
            this.socket = socket;
            setDaemon(true);
        }

        @Override
        public void run() {
            try (InputStream in = new BufferedInputStream(socket.getInputStream())) {
                StringBuilder sb = new StringBuilder();
                int b;
                while ((b = in.read()) != -1) {
                    if (b == '\n') {
                        String line = sb.toString();
                        sb.setLength(0);
                        if (line.startsWith("A")) {
                            line = ActivityStateHelper.decode(line.substring(1));
                        }
                        if (!line.isEmpty()) {
                            handle(this, line);
                        }
                    } else if (b != '\r') {
                        sb.append((char) b);
                    }
                }
            } catch (IOException ignored) {
                // connection closed
            } finally {
                conns.remove(this);
                close();
            }
        }

        synchronized void send(String line) {
            if (silent || socket.isClosed()) {
                return;
            }
            System.out.println("-> " + line);
            String out = line.chars().allMatch(ch -> ch < 128) ? line : "A" + ActivityStateHelper.encode(line);
            try {
                OutputStream os = socket.getOutputStream();
                os.write((out + "\n").getBytes(US_ASCII));
                os.flush();
            } catch (IOException ignored) {
                // the reader ends the connection
            }
        }

        void close() {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }
}
