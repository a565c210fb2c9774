// Stands in for the app's backend (test code, not part of the app): a small REST server on 127.0.0.1 that
// answers exactly the calls the app makes, under /mobile-api or /api, with its state in memory. Cities, users,
// events, properties and image-search results come from seed.json beside this file.
package backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

import static backend.Store.o;

public class BackendServer {

    private static final List<String> LISTS = Arrays.asList("active-chat-lines", "requested-chat-lines", "chat-lines",
            "requested-chat-lines-by-user", "blocked");

    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private HttpServer http;
    private ExecutorService pool;
    private Store store;
    private Events events;
    private People people;
    private Stays stays;

    /** Binds 127.0.0.1 on a free port and loads the seed. */
    public void start() throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        store = new Store(getUrl(), readSeed());
        events = new Events(store);
        people = new People(store);
        stays = new Stays(store);
        http.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                serve(exchange);
            }
        });
        pool = Executors.newCachedThreadPool();
        http.setExecutor(pool);
        http.start();
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + getPort();
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    // ---- for tests: the same logic the HTTP calls run ----

    /** A signed-in account: user id and access token. */
    public static class Account {
        public final int id;
        public final String token, email;

        Account(int id, String token, String email) {
            this.id = id;
            this.token = token;
            this.email = email;
        }
    }

    /** One call as the app makes it, e.g. call("POST", "/mobile-api/events/5/join/7/?t=" + token);
     *  form fields as name, value pairs. Answers the JSON reply. */
    public String call(String method, String pathAndQuery, String... form) {
        int q = pathAndQuery.indexOf('?');
        StringBuilder body = new StringBuilder();
        for (int i = 0; i + 1 < form.length; i += 2)
            body.append(i == 0 ? "" : "&").append(encode(form[i])).append('=').append(encode(form[i + 1]));
        Request r = new Request(method, q < 0 ? pathAndQuery : pathAndQuery.substring(0, q),
                q < 0 ? null : pathAndQuery.substring(q + 1), "application/x-www-form-urlencoded",
                body.toString().getBytes(StandardCharsets.UTF_8));
        Object reply = reply(r);
        return gson.toJson(reply == null ? unknown(r) : reply);
    }

    /** A new account made by the sign-up call. */
    public Account createUser(String email, String password, String firstName, String lastName) {
        return account(call("POST", "/mobile-api/sign-up/", "email", email, "password", password,
                "firstName", firstName, "lastName", lastName));
    }

    /** Signs an existing (e.g. seeded) account in with e-mail and password. */
    public Account signIn(String email, String password) {
        return account(call("POST", "/mobile-api/sign-in/", "loginType", "iceberg", "email", email, "password", password));
    }

    /** An event made by the create call (date yyyy-MM-dd, time HH:mm, public, at the city's centre); answers its id. */
    public int createEvent(String token, int cityId, String description, String date, String time, boolean approval) {
        String json = call("POST", "/mobile-api/events/?t=" + token, "description", description, "date", date,
                "time", time, "location", "City centre", "lat", "48.8566", "lng", "2.3522", "privacy", "public",
                "approval", approval ? "1" : "0", "city", String.valueOf(cityId));
        return Integer.parseInt(data(json).get("eventId").getAsString());
    }

    private static Account account(String json) {
        JsonObject d = data(json);
        return new Account(d.get("id").getAsInt(), d.get("accessToken").getAsString(), d.get("email").getAsString());
    }

    private static JsonObject data(String json) {
        JsonObject o = JsonParser.parseString(json).getAsJsonObject();
        if (o.get("error").getAsBoolean())
            throw new IllegalStateException(json);
        return o.getAsJsonObject("data");
    }

    // ---- HTTP ----

    private void serve(HttpExchange x) throws IOException {
        try {
            byte[] body = read(x.getRequestBody());
            URI uri = x.getRequestURI();
            String path = uri.getRawPath();
            byte[] out;
            int status = 200;
            String type = "application/json; charset=utf-8";
            if (path.startsWith("/images/") || path.startsWith("/assets/")) {
                synchronized (store) {
                    out = store.images.get(path);
                }
                type = out == null ? "image/png" : URLConnection.guessContentTypeFromName(path);
                out = out == null ? placeholder(path) : out;
            } else {
                Request r = new Request(x.getRequestMethod(), path, uri.getRawQuery(),
                        x.getRequestHeaders().getFirst("Content-Type"), body);
                Object reply = reply(r);
                if (reply == null) {
                    status = 404;
                    reply = unknown(r);
                }
                out = gson.toJson(reply).getBytes(StandardCharsets.UTF_8);
            }
            x.getResponseHeaders().set("Content-Type", type == null ? "application/octet-stream" : type);
            x.sendResponseHeaders(status, out.length);
            OutputStream os = x.getResponseBody();
            os.write(out);
            os.close();
        } finally {
            x.close();
        }
    }

    /** The reply to a call, an error reply, or null for a call the app never makes. */
    private Object reply(Request r) {
        synchronized (store) {
            try {
                return route(r);
            } catch (Store.ApiError e) {
                return o("error", true, "tag", e.tag, "message", e.getMessage());
            } catch (RuntimeException e) {
                e.printStackTrace();
                return o("error", true, "tag", "invalid-user-data-structure", "message", "Invalid structure of user's data.");
            }
        }
    }

    private static Object unknown(Request r) {
        return o("error", true, "tag", "not-found", "message", "No such call: " + r.method + " /" + String.join("/", r.seg) + "/");
    }

    private Object route(Request r) {
        Events e = events;
        People p = people;
        Stays b = stays;
        if (r.is("POST", "sign-up")) return p.signUp(r);
        if (r.is("POST", "sign-in")) return p.signIn(r);
        if (r.is("POST", "reset-password")) return p.resetPassword(r);
        if (r.is("POST", "sign-out")) return p.signOut(r);
        if (r.is("GET", "events")) return e.list(r);
        if (r.is("POST", "events")) return e.create(r);
        if (r.is("GET", "events", "#")) return e.get(r);
        if (r.is("DELETE", "events", "#")) return e.cancel(r);
        if (r.is("POST", "events", "#", "comments")) return e.comment(r);
        if (r.is("POST|DELETE", "events", "#", "join", "#")) return e.join(r);
        if (r.is("POST", "events", "#", "participant", "#", "accept|reject")) return e.answer(r);
        if (r.is("POST", "events", "#", "privacy", "approval|commenting")) return e.privacy(r);
        if (r.is("POST", "events", "#", "key-moments")) return e.addMoment(r);
        if (r.is("DELETE", "events", "#", "key-moments", "#")) return e.deleteMoment(r);
        if (r.is("POST", "events", "#", "ratings", "#")) return e.rate(r);
        if (r.is("POST", "user-reports")) return e.report(r);
        if (r.is("GET", "profiles", "#")) return p.profile(r);
        if (r.is("POST", "users", "#")) return p.update(r);
        if (r.is("GET", "users", "#", "events")) return e.mine(r);
        if (r.is("GET", "users", "#", "bookings")) return b.bookings(r);
        if (r.is("GET", "users", "#", "bookings", "#")) return b.booking(r);
        if (r.is("GET|POST|DELETE", "users", "#", "notifications")) return p.notifications(r);
        if (r.is("PUT", "users", "#", "notifications", "#")) return p.dismiss(r);
        if (r.is("GET", "users", "#", "notifications-settings")) return p.settings(r);
        if (r.is("POST|PUT|DELETE", "users", "#", "chat-lines", "#")) return p.answer(r);
        if (r.is("DELETE", "users", "#", "chatlines", "all", "participants", "#")) return p.deleteWith(r);
        if (r.is("GET", "users", "#", "*") && LISTS.contains(r.seg.get(2))) return p.lists(r);
        if (r.is("POST|DELETE", "users", "#", "block", "#")) return p.block(r);
        if (r.is("POST", "users", "#", "line", "#")) return p.request(r);
        if (r.is("POST|DELETE", "users", "#", "ignore", "#")) return p.ignore(r);
        if (r.is("POST", "chatlines", "delete")) return p.delete(r);
        if (r.is("GET", "chatlines", "#", "#")) return p.chatLines(r);
        if (r.is("POST", "chatlines", "#", "messages")) return p.messages(r);
        if (r.is("POST", "chatlines", "#", "message")) return p.send(r);
        if (r.is("POST", "chatlines", "#", "end")) return p.end(r);
        if (r.is("GET", "properties")) return b.search(r);
        if (r.is("GET", "properties", "#")) return b.property(r);
        if (r.is("GET", "properties", "#", "rooms")) return b.rooms(r);
        if (r.is("POST", "properties", "#", "bookings")) return b.book(r);
        if (r.is("GET", "active-cities")) return b.activeCities(r);
        if (r.is("GET", "cities")) return b.cities(r);
        if (r.is("GET", "image-search")) return b.imageSearch(r);
        return null;
    }

    /** A photo the seed names but no file holds: a small image of one colour, each path its own. */
    private static byte[] placeholder(String path) throws IOException {
        boolean square = path.contains("/avatars/") || path.contains("-thumb");
        BufferedImage image = new BufferedImage(square ? 96 : 320, square ? 96 : 200, BufferedImage.TYPE_INT_RGB);
        Graphics g = image.getGraphics();
        g.setColor(Color.getHSBColor(new Random(path.hashCode()).nextFloat(), 0.45f, 0.6f));
        g.fillRect(0, 0, image.getWidth(), image.getHeight());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /** seed.json from the test classpath when it is copied there, else from the source tree (Maven runs in the project root). */
    private static String readSeed() throws IOException {
        InputStream in = BackendServer.class.getResourceAsStream("seed.json");
        return new String(read(in != null ? in : new FileInputStream("stubs/server/backend/seed.json")), StandardCharsets.UTF_8);
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; )
            out.write(buffer, 0, n);
        in.close();
        return out.toByteArray();
    }

    private static String encode(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
