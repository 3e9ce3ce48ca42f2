/*
 * Stand-in for the app's XML web service (the real one can't be had): a small working server on
 * localhost:18080, the port and paths that the app's *_url strings name. It answers what the
 * app's parsers read, computed from the request and from the data files in stubs/server-data
 * (places, agents, crop managers, comments, station forecasts, country bounds). Users are kept in
 * memory. An error is <xmlresponse><error>reason</error></xmlresponse>.
 * Alone: mvn -q test-compile exec:java -Dexec.mainClass=pl.jalnenor.inovameteo.stubs.server.MeteoServer -Dexec.classpathScope=test
 */
package pl.jalnenor.inovameteo.stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

public class MeteoServer {

    public static final int PORT = 18080;
    private static final double STATION_RANGE = 2;
    private static final Pattern EMAIL = Pattern.compile("[A-Za-z0-9_.+-]+@[A-Za-z0-9_.-]+\\.[A-Za-z]{2,}");
    private static final Pattern WHOLE_NUMBER = Pattern.compile("[0-9]+");
    private static final String[] WEATHER_FIELDS = {"Weather_icon_of_the_Morning",
        "Weather_icon_of_the_Afternoon", "Weather_icon_of_the_Night", "Tmin", "Tmax",
        "Ground_temperature", "Ground_frost", "Sunshine_hours", "Rainfall",
        "Probability_of_precipitation", "Wind_direction", "Wind_speed_m_s", "Air_pressure"};

    private static HttpServer server;

    private final List<String[]> places = table("places.csv");
    private final List<String[]> countries = table("countries.csv");
    private final List<String[]> agents = table("agents.csv");
    private final List<String[]> cropManagers = table("cropmanagers.csv");
    private final List<String[]> comments = table("comments.csv");
    private final List<String[]> stations = table("stations.csv");
    private final byte[] terms = read("terms.html");
    private final Map<String, User> users = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();

    private static final class User {
        final String email;
        final String zipCode;
        final String hash;
        volatile boolean active;

        User(String email, String zipCode, String hash) {
            this.email = email;
            this.zipCode = zipCode;
            this.hash = hash;
        }
    }

    /**
     * Starts the server once; a server already listening on the port (started by another
     * class loader of the same run) is left to answer.
     */
    public static synchronized void start() throws IOException {
        if (server != null) {
            return;
        }
        try {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
        } catch (BindException alreadyRunning) {
            return;
        }
        MeteoServer meteo = new MeteoServer();
        server.createContext("/", meteo::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        start();
        System.out.println("Listening on http://localhost:" + PORT + "/");
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        String path = exchange.getRequestURI().getPath();
        String type = "text/xml; charset=utf-8";
        String body;
        switch (path) {
            case "/register": body = register(query); break;
            case "/user": body = user(query.get("h")); break;
            case "/activate": body = activate(query.get("h")); type = "text/plain; charset=utf-8"; break;
            case "/cropmanagers": body = cropManagers(); break;
            case "/localagents": body = localAgents(query.get("z")); break;
            case "/comments": body = comments(query.get("z")); break;
            case "/weather": body = weather(query.get("lat"), query.get("lon")); break;
            case "/zipcode": body = zipCode(query.get("z")); break;
            case "/coordinates": body = coordinates(query.get("lat"), query.get("lng")); break;
            case "/terms": body = null; type = "text/html; charset=utf-8"; break;
            default: body = error("Nieznane zapytanie");
        }
        byte[] bytes = body == null ? terms : body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private String register(Map<String, String> q) {
        String email = q.getOrDefault("e", "");
        String zip = q.getOrDefault("z", "");
        if (!EMAIL.matcher(email).matches()) {
            return error("Niepoprawny adres e-mail");
        }
        if (place(zip) == null) {
            return error("Nieznany kod pocztowy " + zip);
        }
        if (!q.getOrDefault("t", "").matches("[123]")) {
            return error("Niepoprawny rodzaj upraw");
        }
        if (!WHOLE_NUMBER.matcher(q.getOrDefault("a", "")).matches() || Long.parseLong(q.get("a")) <= 0) {
            return error("Niepoprawny areał");
        }
        for (User user : users.values()) {
            if (user.email.equalsIgnoreCase(email)) {
                return error("Adres e-mail jest już zarejestrowany");
            }
        }
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        StringBuilder hash = new StringBuilder();
        for (byte b : bytes) {
            hash.append(String.format("%02x", b));
        }
        User user = new User(email, zip, hash.toString());
        users.put(user.hash, user);
        return xml(userXml(user));
    }

    private String user(String hash) {
        User user = hash == null ? null : users.get(hash);
        return user == null ? error("Nieznany użytkownik") : xml(userXml(user));
    }

    /**
     * What the activation link in the reminder mail opens.
     */
    private String activate(String hash) {
        User user = hash == null ? null : users.get(hash);
        if (user == null) {
            return "Nieznany użytkownik";
        }
        user.active = true;
        return "Konto " + user.email + " jest aktywne";
    }

    private static String userXml(User user) {
        return "<uzytkownik>" + element("hash", user.hash) + element("zipCode", user.zipCode)
                + element("active", user.active ? "1" : "0") + "</uzytkownik>";
    }

    private String cropManagers() {
        StringBuilder out = new StringBuilder();
        for (String[] m : cropManagers) {
            out.append("<crop_manager>").append(element("imie", m[0])).append(element("nazwisko", m[1]))
                    .append(element("stanowisko", m[2])).append(element("telefon_kom", m[3]))
                    .append("</crop_manager>");
        }
        return xml(out.toString());
    }

    private String localAgents(String zip) {
        String[] place = place(zip);
        if (place == null) {
            return error("Nieznany kod pocztowy " + zip);
        }
        StringBuilder out = new StringBuilder();
        for (String[] a : agents) {
            if (a[0].equals(place[4])) {
                out.append("<przedstawiciel>").append(element("imie", a[1])).append(element("nazwisko", a[2]))
                        .append(element("telefon_kom", a[3])).append(element("email", a[4]))
                        .append("</przedstawiciel>");
            }
        }
        return xml(out.toString());
    }

    private String comments(String zip) {
        String[] place = place(zip);
        if (place == null) {
            return error("Nieznany kod pocztowy " + zip);
        }
        StringBuilder out = new StringBuilder();
        for (String[] c : comments) {
            if (c[0].equals(place[4])) {
                out.append("<komentarz id=\"").append(escape(c[1])).append("\">")
                        .append(element("komentarz_text", c[3])).append(element("data_modyfikacji", c[2]))
                        .append("</komentarz>");
            }
        }
        return xml(out.toString());
    }

    /**
     * The forecast of the station nearest the point, one pogoda a day from today; a point with no
     * station within STATION_RANGE degrees gets an answer with no forecast.
     */
    private String weather(String lat, String lon) {
        double[] point = point(lat, lon);
        if (point == null) {
            return error("Niepoprawne współrzędne");
        }
        String[] nearest = nearest(stations, 1, point);
        if (distance(nearest, 1, point) > STATION_RANGE * STATION_RANGE) {
            return xml("");
        }
        LocalDate today = LocalDate.now();
        StringBuilder out = new StringBuilder("<prognoza>");
        for (String[] day : stations) {
            if (day[0].equals(nearest[0])) {
                out.append("<pogoda>").append(element("Date", today.plusDays(Integer.parseInt(day[3]))
                        .format(DateTimeFormatter.BASIC_ISO_DATE)));
                for (int i = 0; i < WEATHER_FIELDS.length; i++) {
                    out.append(element(WEATHER_FIELDS[i], day[4 + i]));
                }
                out.append("</pogoda>");
            }
        }
        return out.append("</prognoza>").toString();
    }

    private String zipCode(String zip) {
        String[] place = place(zip);
        if (place == null) {
            return error("Nieznany kod pocztowy " + zip);
        }
        return xml("<geo>" + element("lat", place[2]) + element("lng", place[3]) + element("city", place[1])
                + "</geo>");
    }

    private String coordinates(String lat, String lng) {
        double[] point = point(lat, lng);
        if (point == null) {
            return error("Niepoprawne współrzędne");
        }
        String[] place = nearest(places, 2, point);
        String country = "";
        for (String[] c : countries) {
            if (point[0] >= Double.parseDouble(c[1]) && point[0] <= Double.parseDouble(c[2])
                    && point[1] >= Double.parseDouble(c[3]) && point[1] <= Double.parseDouble(c[4])) {
                country = c[0];
                break;
            }
        }
        return xml("<zipcode>" + element("zipcode", place[0]) + element("city", place[1]) + "</zipcode>"
                + "<country>" + element("country", country) + "</country>");
    }

    private String[] place(String zip) {
        for (String[] p : places) {
            if (p[0].equals(zip)) {
                return p;
            }
        }
        return null;
    }

    /**
     * The row whose coordinates (at columns latColumn, latColumn + 1) lie nearest the point.
     */
    private static String[] nearest(List<String[]> rows, int latColumn, double[] point) {
        String[] best = null;
        for (String[] row : rows) {
            if (best == null || distance(row, latColumn, point) < distance(best, latColumn, point)) {
                best = row;
            }
        }
        return best;
    }

    /**
     * The square of the distance in degrees of latitude.
     */
    private static double distance(String[] row, int latColumn, double[] point) {
        double dLat = Double.parseDouble(row[latColumn]) - point[0];
        double dLon = (Double.parseDouble(row[latColumn + 1]) - point[1]) * Math.cos(Math.toRadians(point[0]));
        return dLat * dLat + dLon * dLon;
    }

    private static double[] point(String lat, String lon) {
        try {
            double[] point = {Double.parseDouble(lat), Double.parseDouble(lon)};
            return Math.abs(point[0]) <= 90 && Math.abs(point[1]) <= 180 ? point : null;
        } catch (NullPointerException | NumberFormatException e) {
            return null;
        }
    }

    private static String xml(String content) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><xmlresponse>" + content + "</xmlresponse>";
    }

    private static String error(String reason) {
        return xml(element("error", reason));
    }

    private static String element(String name, String value) {
        return "<" + name + ">" + escape(value) + "</" + name + ">";
    }

    private static String escape(String value) {
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> query = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return query;
    }

    private static List<String[]> table(String name) {
        List<String[]> rows = new ArrayList<>();
        try (BufferedReader in = new BufferedReader(new InputStreamReader(open(name), StandardCharsets.UTF_8))) {
            int columns = 0;
            for (String line; (line = in.readLine()) != null; ) {
                if (line.startsWith("#")) {
                    columns = line.split(";").length;
                } else if (!line.isBlank()) {
                    rows.add(line.split(";", columns));
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException(name, e);
        }
        return rows;
    }

    private static byte[] read(String name) {
        try (InputStream in = open(name)) {
            return in.readAllBytes();
        } catch (IOException e) {
            throw new IllegalStateException(name, e);
        }
    }

    private static InputStream open(String name) {
        InputStream in = MeteoServer.class.getResourceAsStream("/server/" + name);
        if (in == null) {
            throw new IllegalStateException("no data file " + name);
        }
        return in;
    }
}
