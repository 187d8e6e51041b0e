/* Stand-in for the company's share server: HTTPS on 127.0.0.1:19877 with the certificate in
 * stubs/server/server.p12 (the one res/raw/melreza_server holds). Companies, members, urgent items
 * and shared documents live in memory. create, join, claimcode and claim hand out member keys;
 * every other path needs X-Phone and X-Key of a member of ?code= and answers what it received.
 * It also builds (aapt, jarsigner) and serves the update APK; /activate always refuses. */
package com.melreza.office;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ShareServer {
    static final int PORT = 19877;
    /** The release the update APK carries; above the installed 115. */
    static final int UPDATE_CODE = 116;
    static final String UPDATE_NAME = "1.4.101";
    private static final String PASS = "changeit";
    private static final String[] SEEN = {"X-Phone", "X-Key", "X-Claim", "Range", "Content-Type"};

    private static HttpsServer server;
    private static File apk;
    private static byte[] apkBytes;
    private static final SecureRandom RND = new SecureRandom();
    /** company code -> member phone -> key */
    private static final Map<String, Map<String, String>> companies = new HashMap<>();
    /** company code + " " + phone -> claim code from /claimcode */
    private static final Map<String, String> claims = new HashMap<>();
    /** company code + " " + phone -> urgent items put for that member */
    private static final Map<String, JSONArray> urgent = new HashMap<>();
    /** company code + " " + name -> {mime, data} */
    private static final Map<String, JSONObject> docs = new HashMap<>();
    private static final List<JSONObject> received = new ArrayList<>();

    private ShareServer() {}

    static File stubsDir() { return new File(System.getProperty("stubs.dir", "stubs")); }

    /** Starts the server once; later calls do nothing. */
    static synchronized void start() {
        if (server != null) return;
        try {
            apk = buildApk(new File(stubsDir().getAbsoluteFile().getParentFile(), "target/share-server"));
            apkBytes = Files.readAllBytes(apk.toPath());
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keyStore(), PASS.toCharArray());
            SSLContext tls = SSLContext.getInstance("TLS");
            tls.init(kmf.getKeyManagers(), null, null);
            HttpsServer s = HttpsServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
            s.setHttpsConfigurator(new HttpsConfigurator(tls));
            s.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "share-server");
                t.setDaemon(true);
                return t;
            }));
            s.createContext("/", ShareServer::handle);
            s.start();
            server = s;
        } catch (Exception e) {
            throw new IllegalStateException("share server stand-in: " + e, e);
        }
    }

    private static KeyStore keyStore() throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(new File(stubsDir(), "server/server.p12"))) {
            ks.load(in, PASS.toCharArray());
        }
        return ks;
    }

    /** The server's certificate, which also signs the update APK. */
    static X509Certificate certificate() {
        try { return (X509Certificate) keyStore().getCertificate("server"); }
        catch (Exception e) { throw new IllegalStateException(e); }
    }

    static File apk() { return apk; }

    /** A colleague assigns an urgent item to the member phone of company code; /ping lists it. */
    static synchronized void assign(String code, String phone, JSONObject item) {
        urgent.computeIfAbsent(code + " " + phone, k -> new JSONArray()).put(item);
    }

    /** The requests received since the last take: method, path, query, headers, body. */
    static synchronized List<JSONObject> take() {
        List<JSONObject> out = new ArrayList<>(received);
        received.clear();
        return out;
    }

    /** Makes the update APK in dir once: a manifest and a release note packed by aapt, signed by jarsigner. */
    private static File buildApk(File dir) throws Exception {
        File out = new File(dir, "update-" + UPDATE_CODE + ".apk");
        if (out.isFile()) return out;
        dir.mkdirs();
        File manifest = new File(dir, "AndroidManifest.xml"), unsigned = new File(dir, "unsigned.apk");
        File assets = new File(dir, "assets");
        assets.mkdirs();
        Files.write(new File(assets, "release.txt").toPath(), (UPDATE_NAME + "\n").getBytes(StandardCharsets.UTF_8));
        Files.write(manifest.toPath(), ("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
                + "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\"\n"
                + "    package=\"com.melreza.office\" android:versionCode=\"" + UPDATE_CODE + "\""
                + " android:versionName=\"" + UPDATE_NAME + "\">\n"
                + "  <uses-sdk android:minSdkVersion=\"23\" android:targetSdkVersion=\"34\" />\n"
                + "  <application android:label=\"Melreza Office\" />\n"
                + "</manifest>\n").getBytes(StandardCharsets.UTF_8));
        run("aapt", "package", "-f", "-M", manifest.getPath(), "-A", assets.getPath(),
                "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", unsigned.getPath());
        File tmp = new File(dir, "signed.tmp");
        run("jarsigner", "-keystore", new File(stubsDir(), "server/server.p12").getPath(), "-storetype", "PKCS12",
                "-storepass", PASS, "-signedjar", tmp.getPath(), unsigned.getPath(), "server");
        if (!tmp.renameTo(out)) throw new IOException("cannot move " + tmp);
        return out;
    }

    private static void run(String... cmd) throws Exception {
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String log = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (p.waitFor() != 0) throw new IOException(String.join(" ", cmd) + ": " + log);
    }

    private static void handle(HttpExchange x) throws IOException {
        try {
            String path = x.getRequestURI().getPath(), query = x.getRequestURI().getRawQuery();
            byte[] in = x.getRequestBody().readAllBytes();
            String body = new String(in, StandardCharsets.UTF_8);
            JSONObject seen = new JSONObject().put("method", x.getRequestMethod()).put("path", path)
                    .put("query", query == null ? "" : query).put("body", body);
            JSONObject hs = new JSONObject();
            for (String h : SEEN) if (x.getRequestHeaders().getFirst(h) != null) hs.put(h, x.getRequestHeaders().getFirst(h));
            seen.put("headers", hs);
            synchronized (ShareServer.class) { received.add(seen); }
            if ("/app/apk".equals(path)) { sendApk(x); return; }
            JSONObject r;
            int status = 200;
            synchronized (ShareServer.class) {
                r = answer(x, path, params(query), body);
            }
            if (!r.optBoolean("ok")) status = r.optInt("status", 400);
            r.remove("status");
            reply(x, status, r.toString().getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8");
        } catch (Exception e) {
            reply(x, 500, ("{\"ok\":false,\"error\":\"" + e.getClass().getSimpleName() + "\"}").getBytes(StandardCharsets.UTF_8),
                    "application/json; charset=utf-8");
        } finally {
            x.close();
        }
    }

    private static JSONObject answer(HttpExchange x, String path, Map<String, String> q, String body) throws Exception {
        String code = q.getOrDefault("code", "");
        Map<String, String> members = companies.get(code);
        if ("/app/latest".equals(path)) {
            return new JSONObject().put("ok", true).put("code", UPDATE_CODE).put("name", UPDATE_NAME)
                    .put("size", apkBytes.length).put("sha256", sha256(apkBytes));
        }
        if ("/activate".equals(path)) return fail(403, "license");
        if ("/create".equals(path)) {
            String phone = obj(body).optString("phone", "").trim();
            if (phone.length() == 0) return fail(400, "phone");
            do code = newCode(); while (companies.containsKey(code));
            companies.put(code, members = new HashMap<>());
            return keyFor(members, code, phone);
        }
        if ("/join".equals(path)) {
            String phone = obj(body).optString("phone", "").trim();
            if (members == null) return fail(404, "no_company");
            if (phone.length() == 0) return fail(400, "phone");
            if (members.containsKey(phone)) return fail(409, "member");
            return keyFor(members, code, phone);
        }
        if ("/claim".equals(path)) {
            String phone = header(x, "X-Phone"), claim = header(x, "X-Claim");
            if (members == null) return fail(404, "no_company");
            if (claim.length() == 0 || !claim.equals(claims.get(code + " " + phone))) return fail(403, "claim");
            claims.remove(code + " " + phone);
            return keyFor(members, code, phone);
        }
        // every other path: a member of the company named by ?code=
        String phone = header(x, "X-Phone"), key = header(x, "X-Key");
        if (members == null || key.length() == 0 || !key.equals(members.get(phone))) return fail(401, "auth");
        if ("/claimcode".equals(path)) {
            String who = q.getOrDefault("phone", "").trim();
            if (who.length() == 0) return fail(400, "phone");
            String c = String.format("%06d", RND.nextInt(1000000));
            claims.put(code + " " + who, c);
            return new JSONObject().put("ok", true).put("phone", who).put("claim", c);
        }
        if ("/ping".equals(path)) {
            JSONArray items = urgent.get(code + " " + phone);
            return new JSONObject().put("ok", true).put("urgent", items == null ? new JSONArray() : items);
        }
        if ("/doc/push".equals(path)) {
            JSONObject d = obj(body);
            String name = q.getOrDefault("name", "");
            if (name.length() == 0 || d.optString("data").length() == 0) return fail(400, "doc");
            docs.put(code + " " + name, new JSONObject().put("mime", d.optString("mime")).put("data", d.optString("data")));
            return new JSONObject().put("ok", true).put("name", name);
        }
        if ("/doc/pull".equals(path)) {
            JSONObject d = docs.get(code + " " + q.getOrDefault("name", ""));
            if (d == null) return fail(404, "no_doc");
            return new JSONObject().put("ok", true).put("name", q.get("name")).put("mime", d.optString("mime"))
                    .put("data", d.optString("data"));
        }
        String query = x.getRequestURI().getRawQuery();
        return new JSONObject().put("ok", true).put("method", x.getRequestMethod()).put("path", path)
                .put("query", query == null ? "" : query).put("member", phone).put("body", body);
    }

    private static JSONObject keyFor(Map<String, String> members, String code, String phone) throws Exception {
        byte[] b = new byte[16];
        RND.nextBytes(b);
        String key = HexFormat.of().formatHex(b);
        members.put(phone, key);
        return new JSONObject().put("ok", true).put("code", code).put("phone", phone).put("key", key);
    }

    private static String newCode() {
        String abc = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 6; i++) sb.append(abc.charAt(RND.nextInt(abc.length())));
        return sb.toString();
    }

    private static JSONObject fail(int status, String error) throws Exception {
        return new JSONObject().put("ok", false).put("error", error).put("status", status);
    }

    private static JSONObject obj(String s) {
        try { return new JSONObject(s); } catch (Exception e) { return new JSONObject(); }
    }

    private static String header(HttpExchange x, String name) {
        String v = x.getRequestHeaders().getFirst(name);
        return v == null ? "" : v.trim();
    }

    private static Map<String, String> params(String query) {
        Map<String, String> m = new HashMap<>();
        if (query == null) return m;
        for (String kv : query.split("&")) {
            int eq = kv.indexOf('=');
            if (eq > 0) m.put(URLDecoder.decode(kv.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(kv.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return m;
    }

    /** The update APK, from the offset a "Range: bytes=N-" asks for (206), else whole (200). */
    private static void sendApk(HttpExchange x) throws IOException {
        byte[] all = apkBytes;
        String range = x.getRequestHeaders().getFirst("Range");
        boolean ranged = range != null && range.matches("bytes=\\d+-");
        int from = ranged ? Integer.parseInt(range.substring(6, range.length() - 1)) : 0;
        if (ranged && from >= all.length) {
            x.getResponseHeaders().set("Content-Range", "bytes */" + all.length);
            reply(x, 416, new byte[0], "application/octet-stream");
            return;
        }
        if (ranged) x.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (all.length - 1) + "/" + all.length);
        x.getResponseHeaders().set("Accept-Ranges", "bytes");
        ByteArrayOutputStream part = new ByteArrayOutputStream();
        part.write(all, from, all.length - from);
        reply(x, ranged ? 206 : 200, part.toByteArray(), "application/vnd.android.package-archive");
    }

    private static void reply(HttpExchange x, int status, byte[] b, String type) throws IOException {
        x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(status, b.length == 0 ? -1 : b.length);
        if (b.length > 0) {
            try (OutputStream o = x.getResponseBody()) { o.write(b); }
        }
    }

    static String sha256(byte[] b) throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(b));
    }
}
