/*
 * Stand-in for the recommendation service, which cannot be had here. It is a small HTTP server on
 * this machine that the app reaches as a proxy (the JVM's http.proxyHost/http.proxyPort), so the
 * code's URLs stay as they are: requests arrive with absolute URLs and are routed on their path.
 * It answers from a plain catalogue file (stubs/recommend_catalogue.txt): the app list, the
 * package-name list, the notice, the log/app-info uploads (kept, decrypted, for tests to read),
 * each app's download (a small zip made here, with Range support) and images (PNGs made here).
 * For the software kit (com.quararex.sdw.woa.recommend) it answers, from the same catalogue, the
 * software list (AppDataList), the detail, the package names and the JSON log upload.
 *
 * Run by itself: java -cp ANDROID_ALL_JAR stubs/com/quararex/stub/StandInServer.java PORT [CATALOGUE]
 * (org.json comes from the android-all jar). Tests call start(0, file) in-process.
 */
package com.quararex.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class StandInServer {
    /** The 3DES key the SDK encrypts its uploads with. */
    static final byte[] UPLOAD_KEY = "REPLACE_WITH_24BYTE_KEY!".getBytes(StandardCharsets.UTF_8);

    interface Route {
        void answer(HttpExchange ex, Map<String, String> params, byte[] body) throws Exception;
    }

    /** One received request: path, query and form parameters. */
    public static final class Request {
        public final String path;
        public final Map<String, String> params;

        Request(String path, Map<String, String> params) {
            this.path = path;
            this.params = params;
        }
    }

    private final HttpServer server;
    /** Catalogue records by section name ("app", "notice", ...), in file order. */
    private final Map<String, List<Map<String, String>>> catalogue;
    /** Exact paths, or prefixes when the key ends with '/'. */
    private final Map<String, Route> routes = new LinkedHashMap<String, Route>();
    private final List<Request> requests = Collections.synchronizedList(new ArrayList<Request>());
    private final List<JSONArray> uploads = Collections.synchronizedList(new ArrayList<JSONArray>());
    private final List<JSONObject> softUploads = Collections.synchronizedList(new ArrayList<JSONObject>());

    private StandInServer(int port, File catalogueFile) throws IOException {
        catalogue = readCatalogue(catalogueFile);
        routes.put("/api/toplistupdatelist", this::appList);
        routes.put("/api/packagelist", this::packageList);
        routes.put("/api/queryNotify", this::notice);
        routes.put("/api/ulog", this::upload);
        routes.put("/apk/", this::apk);
        routes.put("/img/", this::image);
        routes.put("/WirelessOA/api/appmore/applikelist", this::softList);
        routes.put("/services/recommend/toplistupdatelist", this::softList);
        routes.put("/HurrayWirelessOA/api/appmore/appdetail", this::softDetail);
        routes.put("/services/recommend/packagelist", this::softPackageNames);
        routes.put("/services/recommend/apps", this::softUpload);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    public static StandInServer start(int port, File catalogueFile) throws IOException {
        return new StandInServer(port, catalogueFile);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** Requests received so far, oldest first. */
    public List<Request> requests() {
        synchronized (requests) {
            return new ArrayList<Request>(requests);
        }
    }

    /** Uploads to api/ulog that were read, each the decrypted JSON array. */
    public List<JSONArray> uploads() {
        synchronized (uploads) {
            return new ArrayList<JSONArray>(uploads);
        }
    }

    /** The software kit's uploads to services/recommend/apps, each the JSON object sent. */
    public List<JSONObject> softUploads() {
        synchronized (softUploads) {
            return new ArrayList<JSONObject>(softUploads);
        }
    }

    private List<Map<String, String>> records(String section) {
        List<Map<String, String>> list = catalogue.get(section);
        return list == null ? new ArrayList<Map<String, String>>() : list;
    }

    // ---- catalogue: "[section]" starts a record, then "key = value" lines; '#' starts a comment.

    static Map<String, List<Map<String, String>>> readCatalogue(File file) throws IOException {
        Map<String, List<Map<String, String>>> sections = new LinkedHashMap<String, List<Map<String, String>>>();
        Map<String, String> record = null;
        for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            if (line.startsWith("[") && line.endsWith("]")) {
                record = new LinkedHashMap<String, String>();
                sections.computeIfAbsent(line.substring(1, line.length() - 1).trim(),
                        k -> new ArrayList<Map<String, String>>()).add(record);
            } else if (record != null && line.indexOf('=') > 0) {
                int i = line.indexOf('=');
                record.put(line.substring(0, i).trim(), line.substring(i + 1).trim());
            }
        }
        return sections;
    }

    // ---- dispatch

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            byte[] body = readAll(ex.getRequestBody());
            Map<String, String> params = new LinkedHashMap<String, String>();
            parseForm(ex.getRequestURI().getRawQuery(), params);
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
                parseForm(new String(body, StandardCharsets.UTF_8), params);
            }
            requests.add(new Request(path, params));
            Route route = null;
            for (Map.Entry<String, Route> e : routes.entrySet()) {
                String key = e.getKey();
                if (key.endsWith("/") ? path.startsWith(key) : path.equals(key)) {
                    route = e.getValue();
                    break;
                }
            }
            if (route == null) {
                send(ex, 404, "text/plain", "no such path".getBytes(StandardCharsets.UTF_8));
            } else {
                route.answer(ex, params, body);
            }
        } catch (Exception e) {
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    static void parseForm(String text, Map<String, String> into) {
        if (text == null || text.isEmpty()) {
            return;
        }
        for (String pair : text.split("&")) {
            int i = pair.indexOf('=');
            String k = i < 0 ? pair : pair.substring(0, i);
            String v = i < 0 ? "" : pair.substring(i + 1);
            into.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
    }

    // ---- routes

    /** api/toplistupdatelist: records with "list = top" go to topData, the rest to others. */
    private void appList(HttpExchange ex, Map<String, String> params, byte[] body) throws Exception {
        JSONArray top = new JSONArray();
        JSONArray others = new JSONArray();
        for (Map<String, String> app : records("app")) {
            JSONObject jo = new JSONObject();
            for (Map.Entry<String, String> e : app.entrySet()) {
                String k = e.getKey();
                if (k.equals("list") || k.equals("bytes")) {
                    continue;
                }
                boolean number = k.equals("appDownNum") || k.equals("appPkgVersionCode") || k.equals("appSortNO");
                jo.put(k, number ? (Object) Integer.valueOf(e.getValue()) : e.getValue());
            }
            ("top".equals(app.get("list")) ? top : others).put(jo);
        }
        sendJson(ex, new JSONObject().put("topData", top).put("others", others));
    }

    /** api/packagelist: the package names of all catalogue apps. */
    private void packageList(HttpExchange ex, Map<String, String> params, byte[] body) throws Exception {
        JSONArray data = new JSONArray();
        for (Map<String, String> app : records("app")) {
            data.put(new JSONObject().put("appPkgName", app.get("appPkgName")));
        }
        sendJson(ex, new JSONObject().put("data", data));
    }

    /** api/queryNotify: the catalogue's notice, with text only when it is newer than the caller's timestamp. */
    private void notice(HttpExchange ex, Map<String, String> params, byte[] body) throws Exception {
        List<Map<String, String>> list = records("notice");
        if (list.isEmpty()) {
            sendJson(ex, new JSONObject().put("resultCode", 1));
            return;
        }
        Map<String, String> n = list.get(list.size() - 1);
        long theirs = 0;
        try {
            theirs = Long.parseLong(params.get("timestamp"));
        } catch (Exception e) {
            // no or unreadable timestamp: everything is new
        }
        boolean fresh = Long.parseLong(n.get("timestamp")) > theirs;
        sendJson(ex, new JSONObject().put("resultCode", 0).put("timestamp", n.get("timestamp"))
                .put("msg", fresh ? n.get("msg") : "").put("url", fresh ? n.get("url") : ""));
    }

    /** api/ulog: gzip of 3DES(JSON array). returnCode 0 when read, 1 otherwise. */
    private void upload(HttpExchange ex, Map<String, String> params, byte[] body) throws Exception {
        JSONArray json;
        try {
            byte[] plain = decrypt(readAll(new GZIPInputStream(new ByteArrayInputStream(body))));
            json = new JSONArray(new String(plain, StandardCharsets.UTF_8));
        } catch (Exception e) {
            sendJson(ex, new JSONObject().put("returnCode", 1));
            return;
        }
        uploads.add(json);
        sendJson(ex, new JSONObject().put("returnCode", 0));
    }

    /** /apk/NAME: the zip of the app (or [update] package) whose appDownPath ends with this path, whole or from a Range start. */
    private void apk(HttpExchange ex, Map<String, String> params, byte[] body) throws Exception {
        String path = ex.getRequestURI().getPath();
        Map<String, String> app = null;
        List<Map<String, String>> all = new ArrayList<Map<String, String>>(records("app"));
        all.addAll(records("update"));
        for (Map<String, String> a : all) {
            String down = a.get("appDownPath");
            if (down != null && down.endsWith(path)) {
                app = a;
            }
        }
        if (app == null) {
            send(ex, 404, "text/plain", "no such file".getBytes(StandardCharsets.UTF_8));
            return;
        }
        byte[] zip = makeZip(app);
        long from = 0;
        String range = ex.getRequestHeaders().getFirst("Range");
        if (range != null && range.startsWith("bytes=")) {
            String spec = range.substring(6);
            from = Long.parseLong(spec.substring(0, spec.indexOf('-')));
            if (from >= zip.length) {
                ex.getResponseHeaders().set("Content-Range", "bytes */" + zip.length);
                send(ex, 416, "text/plain", new byte[0]);
                return;
            }
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (zip.length - 1) + "/" + zip.length);
        }
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        ex.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
        ex.sendResponseHeaders(range == null ? 200 : 206, zip.length - from);
        // "rate" (bytes a second) paces the transfer like a slow line; without it all goes at once.
        int rate = Integer.parseInt(app.getOrDefault("rate", "0"));
        int step = rate > 0 ? Math.max(1, rate / 20) : zip.length;
        for (int i = (int) from; i < zip.length; i += step) {
            ex.getResponseBody().write(zip, i, Math.min(step, zip.length - i));
            ex.getResponseBody().flush();
            if (rate > 0) {
                Thread.sleep(50);
            }
        }
    }

    /** /img/...png: a small PNG in a colour that follows from the path; screenshots (/img/shot/) are portrait. */
    private void image(HttpExchange ex, Map<String, String> params, byte[] body) throws Exception {
        String path = ex.getRequestURI().getPath();
        int rgb = path.hashCode() & 0xFFFFFF;
        send(ex, 200, "image/png", path.startsWith("/img/shot/") ? makePng(32, 48, rgb) : makePng(48, 48, rgb));
    }

    // ---- the software kit

    /** The fields the kit's list parser reads with getString; the catalogue's value, else "". */
    private static final String[] SOFT_FIELDS = {"appDesc", "appid", "appName", "appPicturePath", "appRatingLevel",
            "appSize", "appSortNO", "appState", "appVersion", "appIconPath", "appPkgName", "appPkgVersionName",
            "appPkgVersionCode", "appLanguage", "appDownPath", "appCreateTime", "appscreenshoturl", "appDownNum",
            "appType", "appauthor", "appImgType"};

    private static JSONObject softWare(Map<String, String> app) throws Exception {
        JSONObject jo = new JSONObject();
        for (String k : SOFT_FIELDS) {
            jo.put(k, app.getOrDefault(k, ""));
        }
        return jo;
    }

    /**
     * The software list: {"update":"0|1","AppDataList":[...]}, so the flag is the text's 12th character.
     * The flag is 1 when an [update] package is newer than the caller's versioncode.
     */
    private void softList(HttpExchange ex, Map<String, String> params, byte[] body) throws Exception {
        int theirs = 0;
        try {
            theirs = Integer.parseInt(params.get("versioncode"));
        } catch (Exception e) {
            // none sent
        }
        String update = "0";
        for (Map<String, String> u : records("update")) {
            if (Integer.parseInt(u.get("appPkgVersionCode")) > theirs) {
                update = "1";
            }
        }
        JSONArray list = new JSONArray();
        for (Map<String, String> app : records("app")) {
            list.put(softWare(app));
        }
        sendJson(ex, new JSONObject().put("update", update).put("AppDataList", list));
    }

    /** The detail of ?appid=, 404 for an unknown id. */
    private void softDetail(HttpExchange ex, Map<String, String> params, byte[] body) throws Exception {
        for (Map<String, String> app : records("app")) {
            if (app.get("appid").equals(params.get("appid"))) {
                sendJson(ex, softWare(app));
                return;
            }
        }
        send(ex, 404, "text/plain", "no such app".getBytes(StandardCharsets.UTF_8));
    }

    /** The package names of all catalogue apps, '|' separated. */
    private void softPackageNames(HttpExchange ex, Map<String, String> params, byte[] body) throws Exception {
        List<String> names = new ArrayList<String>();
        for (Map<String, String> app : records("app")) {
            names.add(app.get("appPkgName"));
        }
        send(ex, 200, "text/plain; charset=utf-8", String.join("|", names).getBytes(StandardCharsets.UTF_8));
    }

    /** A JSON object, kept; returnCode 0 when read, 1 otherwise. */
    private void softUpload(HttpExchange ex, Map<String, String> params, byte[] body) throws Exception {
        try {
            softUploads.add(new JSONObject(new String(body, StandardCharsets.UTF_8)));
        } catch (Exception e) {
            sendJson(ex, new JSONObject().put("returnCode", 1));
            return;
        }
        sendJson(ex, new JSONObject().put("returnCode", 0));
    }

    // ---- made in code

    static byte[] makeZip(Map<String, String> app) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(out);
        // Fixed entry times keep the bytes the same between requests, so a resumed download fits.
        zip.putNextEntry(entry("AndroidManifest.txt"));
        zip.write(("package=" + app.get("appPkgName") + "\nversionCode=" + app.get("appPkgVersionCode") + "\n")
                .getBytes(StandardCharsets.UTF_8));
        zip.putNextEntry(entry("assets/payload.bin"));
        byte[] payload = new byte[Integer.parseInt(app.getOrDefault("bytes", "4096"))];
        new Random(app.get("appid").hashCode()).nextBytes(payload);
        zip.write(payload);
        zip.close();
        return out.toByteArray();
    }

    private static ZipEntry entry(String name) {
        ZipEntry e = new ZipEntry(name);
        e.setTime(1325376000000L);
        return e;
    }

    static byte[] makePng(int w, int h, int rgb) throws IOException {
        byte[] raw = new byte[h * (1 + 3 * w)];
        for (int y = 0, i = 0; y < h; y++) {
            raw[i++] = 0;
            for (int x = 0; x < w; x++) {
                raw[i++] = (byte) (rgb >> 16);
                raw[i++] = (byte) (rgb >> 8);
                raw[i++] = (byte) rgb;
            }
        }
        Deflater deflater = new Deflater();
        deflater.setInput(raw);
        deflater.finish();
        ByteArrayOutputStream idat = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        while (!deflater.finished()) {
            idat.write(buf, 0, deflater.deflate(buf));
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        png.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
        writeInt(ihdr, w);
        writeInt(ihdr, h);
        ihdr.write(new byte[] {8, 2, 0, 0, 0});
        chunk(png, "IHDR", ihdr.toByteArray());
        chunk(png, "IDAT", idat.toByteArray());
        chunk(png, "IEND", new byte[0]);
        return png.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        writeInt(out, data.length);
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        out.write(t);
        out.write(data);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        writeInt(out, (int) crc.getValue());
    }

    private static void writeInt(OutputStream out, int v) throws IOException {
        out.write(new byte[] {(byte) (v >>> 24), (byte) (v >>> 16), (byte) (v >>> 8), (byte) v});
    }

    static byte[] decrypt(byte[] data) throws Exception {
        Cipher cipher = Cipher.getInstance("DESede/ECB/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(UPLOAD_KEY, "DESede"));
        return cipher.doFinal(data);
    }

    // ---- plumbing

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static void sendJson(HttpExchange ex, JSONObject json) throws IOException {
        send(ex, 200, "application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] data) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
        ex.getResponseBody().write(data);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        File file = new File(args.length > 1 ? args[1] : "stubs/recommend_catalogue.txt");
        StandInServer s = start(port, file);
        System.out.println("Stand-in server on 127.0.0.1:" + s.port() + " with " + file
                + "; point http.proxyHost/http.proxyPort at it.");
    }
}
