/*
 * Stand-in for the company's REST API server (retro/Api.kt, retro/UrlApi.kt), which can't be had.
 * It serves the tests and the start command, on loopback (127.0.0.1) only, and computes every
 * answer from the JSON files in its data directory (users, locations, assets, companies, resim.png)
 * and from the request. The licence/expiry check (/api/getAccessCheck) is always refused: its
 * expiry date is always in the past, and nothing here can make it pass.
 */
package apistub;

import com.google.gson.*;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ApiServer {
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");
    private static final Locale TR = new Locale("tr");
    private final Gson gson = new Gson();
    private final int requestedPort;
    private final File dataDir;
    private JsonArray users = new JsonArray(), locations = new JsonArray(), assets = new JsonArray();
    private JsonObject companies = new JsonObject();
    private byte[] image;
    private boolean loaded;
    private HttpServer server;
    private ExecutorService executor;

    /** port 0 picks any free port. Data that fails to load leaves the server empty and
     *  /api/VeritabaniBaglantiKontrol answering false. */
    public ApiServer(int port, File dataDir) {
        this.requestedPort = port;
        this.dataDir = dataDir;
        try {
            users = read("users.json").getAsJsonArray();
            locations = read("locations.json").getAsJsonArray();
            assets = read("assets.json").getAsJsonArray();
            companies = read("companies.json").getAsJsonObject();
            image = Files.readAllBytes(new File(dataDir, "resim.png").toPath());
            loaded = true;
        } catch (Exception e) {
            System.err.println("apistub: data not loaded from " + dataDir + ": " + e);
        }
    }

    /** Starts one on the given port (0 = any) with the data dir of -Dapistub.data, for tests. */
    public static ApiServer launch(int port) throws IOException {
        ApiServer s = new ApiServer(port, new File(System.getProperty("apistub.data", "stubs/server/data")));
        s.start();
        return s;
    }

    public static void main(String[] args) throws IOException {
        ApiServer s = launch(Integer.getInteger("apistub.port", 8089));
        System.out.println("apistub: listening on " + s.baseUrl());
    }

    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), requestedPort), 0);
        executor = Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "apistub"); t.setDaemon(true); return t; });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        if (server != null) server.stop(0);
        if (executor != null) executor.shutdownNow();
    }

    public int getPort() { return server.getAddress().getPort(); }

    public String baseUrl() { return "http://127.0.0.1:" + getPort(); }

    private JsonElement read(String name) throws IOException {
        try (Reader r = Files.newBufferedReader(new File(dataDir, name).toPath(), StandardCharsets.UTF_8)) {
            return gson.fromJson(r, JsonElement.class); // null (empty file) fails the load
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            // The raw target, since URI reads "//api/..." (base URL ending in "/") as a host.
            String target = ex.getRequestURI().toString();
            int qi = target.indexOf('?');
            String path = (qi < 0 ? target : target.substring(0, qi)).replaceAll("/{2,}", "/");
            Map<String, String> q = query(qi < 0 ? null : target.substring(qi + 1));
            boolean get = "GET".equals(ex.getRequestMethod());
            if (get && path.equals("/api/ServisYoluGetir")) servisYolu(ex, q.getOrDefault("firmaAd", ""));
            else if (get && path.equals("/api/VeritabaniBaglantiKontrol")) send(ex, 200, new JsonPrimitive(loaded));
            else if ("POST".equals(ex.getRequestMethod()) && path.equals("/api/Login")) login(ex);
            else if (get && path.equals("/api/getAccessCheck")) accessCheck(ex, intParam(q, "kullId", 0));
            else if (get && path.equals("/api/makine")) { if (authorized(ex)) makine(ex, q); }
            else if (get && path.equals("/api/lokasyon")) { if (authorized(ex)) send(ex, 200, gson.toJsonTree(lokasyonMap().values())); }
            else if (get && path.matches("/api/Resim/-?\\d+")) resim(ex, Long.parseLong(path.substring(11)));
            else error(ex, 404, "Bulunamadı: " + ex.getRequestMethod() + " " + path);
        } catch (NumberFormatException e) {
            error(ex, 400, "Geçersiz sayı: " + e.getMessage());
        } catch (Exception e) {
            error(ex, 500, "Sunucu hatası: " + e);
        } finally {
            ex.close();
        }
    }

    private void servisYolu(HttpExchange ex, String key) throws IOException {
        for (Map.Entry<String, JsonElement> c : companies.entrySet()) {
            if (key.trim().isEmpty() || !fold(c.getKey()).equals(fold(key.trim()))) continue;
            List<String> urls = new ArrayList<>();
            // Every {self} in a company's URLs becomes this server's own base URL, so the app's
            // later calls come back to the stub.
            for (JsonElement e : c.getValue().getAsJsonArray()) urls.add(e.getAsString().replace("{self}", baseUrl()));
            send(ex, 200, new JsonPrimitive(String.join(" ", urls)));
            return;
        }
        error(ex, 404, "Firma anahtarı bulunamadı: " + key);
    }

    private void login(HttpExchange ex) throws IOException {
        JsonObject body;
        try (Reader r = new InputStreamReader(ex.getRequestBody(), StandardCharsets.UTF_8)) {
            JsonElement e = gson.fromJson(r, JsonElement.class);
            body = e != null && e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
        } catch (RuntimeException e) {
            error(ex, 400, "Geçersiz kullanıcı bilgisi");
            return;
        }
        JsonObject user = findUser(str(body, "KLL_KOD"), str(body, "KLL_SIFRE"));
        JsonObject reply = user == null ? new JsonObject() : user.deepCopy();
        // An unknown code or password still gets status 200 here, and TB_KULLANICI_ID 0 is the
        // only sign of failure.
        if (user == null) reply.addProperty("TB_KULLANICI_ID", 0);
        reply.remove("LISANS_BITIS_TARIHI"); // internal: only the access check reads it
        send(ex, 200, reply);
    }

    /** Always refused: the expiry is the user's stored licence date, but never later than yesterday. */
    private void accessCheck(HttpExchange ex, int userId) throws IOException {
        LocalDateTime limit = LocalDateTime.now().minusDays(1).withNano(0), expiry = limit;
        String apiVer = "1.0";
        for (JsonElement e : users) {
            JsonObject u = e.getAsJsonObject();
            if (u.get("TB_KULLANICI_ID").getAsInt() != userId) continue;
            LocalDateTime d = u.has("LISANS_BITIS_TARIHI") ? LocalDateTime.parse(str(u, "LISANS_BITIS_TARIHI"), DATE) : limit;
            // Example: a stored date two years back becomes the expiry, while a date next year is
            // ignored and the expiry stays yesterday.
            if (d.isBefore(limit)) expiry = d;
            if (u.has("apiVer")) apiVer = str(u, "apiVer");
        }
        JsonObject reply = new JsonObject();
        reply.addProperty("BITIS_TARIHI", expiry.format(DATE));
        reply.addProperty("API_VERSIYON", apiVer);
        send(ex, 200, reply);
    }

    private void makine(HttpExchange ex, Map<String, String> q) throws IOException {
        String prm = q.getOrDefault("prm", "").trim();
        boolean barcode = Boolean.parseBoolean(q.get("b"));
        int lokasyonId = intParam(q, "lokasyonID", -1);
        Map<Integer, JsonObject> lok = lokasyonMap();
        List<JsonObject> found = new ArrayList<>();
        for (JsonElement e : assets) {
            JsonObject a = e.getAsJsonObject();
            String kod = str(a, "MKN_KOD");
            // A barcode search (b=true) needs the exact MKN_KOD, while a text search with an empty
            // prm matches every asset.
            boolean match = barcode ? kod.equals(prm)
                    : prm.isEmpty() || fold(kod).contains(fold(prm)) || fold(str(a, "MKN_TANIM")).contains(fold(prm));
            int aLok = a.has("MKN_LOKASYON_ID") ? a.get("MKN_LOKASYON_ID").getAsInt() : 0;
            if (!match || (lokasyonId != -1 && aLok != lokasyonId)) continue;
            JsonObject out = a.deepCopy();
            JsonObject l = lok.getOrDefault(aLok, new JsonObject());
            out.addProperty("MKN_LOKASYON", str(l, "LOK_TANIM"));
            out.addProperty("MKN_TAM_LOKASYON", str(l, "LOK_TUM_YOL"));
            found.add(out);
        }
        found.sort(Comparator.comparingInt(a -> a.get("TB_MAKINE_ID").getAsInt()));
        // Both bounds are clamped to the result. With 10 matches, ilkDeger 8 and sonDeger 20 give
        // items 8 and 9, and a sonDeger below ilkDeger gives an empty list.
        int from = Math.max(0, Math.min(intParam(q, "ilkDeger", 0), found.size()));
        int to = Math.max(from, Math.min(intParam(q, "sonDeger", Integer.MAX_VALUE), found.size()));
        send(ex, 200, gson.toJsonTree(found.subList(from, to)));
    }

    /** Locations by id, in file order, each with LOK_TUM_YOL computed from the parent chain. */
    private Map<Integer, JsonObject> lokasyonMap() {
        Map<Integer, JsonObject> byId = new LinkedHashMap<>();
        for (JsonElement e : locations) byId.put(e.getAsJsonObject().get("TB_LOKASYON_ID").getAsInt(), e.getAsJsonObject());
        Map<Integer, JsonObject> out = new LinkedHashMap<>();
        for (Map.Entry<Integer, JsonObject> en : byId.entrySet()) {
            List<String> names = new ArrayList<>();
            JsonObject cur = en.getValue();
            // The size bound ends a parent cycle in the data file after one more name than there
            // are locations.
            while (cur != null && names.size() <= byId.size()) {
                names.add(0, str(cur, "LOK_TANIM"));
                cur = byId.get(cur.has("LOK_ANA_LOKASYON_ID") ? cur.get("LOK_ANA_LOKASYON_ID").getAsInt() : 0);
            }
            JsonObject l = en.getValue().deepCopy();
            l.addProperty("LOK_TUM_YOL", String.join("/", names));
            out.put(en.getKey(), l);
        }
        return out;
    }

    private void resim(HttpExchange ex, long id) throws IOException {
        boolean known = false;
        // Every id found here gets the same resim.png bytes.
        for (JsonElement e : users) known |= e.getAsJsonObject().has("resimId") && e.getAsJsonObject().get("resimId").getAsLong() == id;
        for (JsonElement e : assets) {
            JsonObject a = e.getAsJsonObject();
            known |= a.has("ResimVarsayilanID") && a.get("ResimVarsayilanID").getAsLong() == id;
            if (a.has("ResimIDleri")) for (JsonElement r : a.getAsJsonArray("ResimIDleri")) known |= r.getAsLong() == id;
        }
        if (!known || image == null) { error(ex, 404, "Resim bulunamadı: " + id); return; }
        ex.getResponseHeaders().set("Content-Type", "image/png");
        ex.sendResponseHeaders(200, image.length);
        try (OutputStream o = ex.getResponseBody()) { o.write(image); }
    }

    /** Authorization: Basic base64(kod:sifre) of a stored user, else a 401 reply. */
    private boolean authorized(HttpExchange ex) throws IOException {
        String h = ex.getRequestHeaders().getFirst("Authorization");
        if (h != null && h.regionMatches(true, 0, "Basic ", 0, 6)) {
            try {
                String pair = new String(Base64.getDecoder().decode(h.substring(6).trim()), StandardCharsets.UTF_8);
                int c = pair.indexOf(':');
                if (c >= 0 && findUser(pair.substring(0, c), pair.substring(c + 1)) != null) return true;
            } catch (IllegalArgumentException notBase64) { /* falls through to 401 */ }
        }
        ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"apistub\"");
        error(ex, 401, "Yetkisiz erişim: kullanıcı kodu veya şifre hatalı");
        return false;
    }

    private JsonObject findUser(String kod, String sifre) {
        for (JsonElement e : users) {
            JsonObject u = e.getAsJsonObject();
            // An empty code never matches, so a user stored with an empty KLL_KOD can't log in or
            // pass authorized().
            if (!kod.isEmpty() && kod.equals(str(u, "KLL_KOD")) && sifre.equals(str(u, "KLL_SIFRE"))) return u;
        }
        return null;
    }

    private static String str(JsonObject o, String name) {
        JsonElement e = o.get(name);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    /** Case-insensitive form that treats I, İ, ı and i alike. */
    private static String fold(String s) { return s.toLowerCase(TR).replace('ı', 'i'); }

    private static int intParam(Map<String, String> q, String name, int def) {
        String v = q.get(name);
        return v == null || v.trim().isEmpty() ? def : Integer.parseInt(v.trim());
    }

    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String part : raw.split("&")) {
            if (part.isEmpty()) continue;
            int eq = part.indexOf('=');
            String k = eq < 0 ? part : part.substring(0, eq), v = eq < 0 ? "" : part.substring(eq + 1);
            q.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
        }
        return q;
    }

    private void error(HttpExchange ex, int status, String message) throws IOException {
        JsonObject o = new JsonObject();
        o.addProperty("message", message);
        send(ex, status, o);
    }

    private void send(HttpExchange ex, int status, JsonElement body) throws IOException {
        byte[] bytes = gson.toJson(body).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream o = ex.getResponseBody()) { o.write(bytes); }
    }
}
