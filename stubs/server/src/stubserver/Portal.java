// Stand-in for the platform's servers: the portal's HTTP API (login, module catalog, bundles, feedback, attachments, chat favourites, admin push).
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/** The portal's HTTP API; what clients post is kept in memory for the run and served back. */
final class Portal {
    /** Path prefix of URL.BASE ("http://portal.example/"): the API paths sit right under the root. */
    static final String PREFIX = "/";
    /** DES key of the login password: the first 8 bytes of the app's package name. */
    static final String PACKAGE = "com.zaldara.amp.android";
    static final long TOKEN_LIFE = 24L * 3600 * 1000;

    private final StubServer srv;
    private final HttpServer http;
    private final ExecutorService pool;
    /** token → {user, expires}. */
    private final Map<String, Object[]> tokens = new LinkedHashMap<>();
    private final List<Map<String, Object>> feedbacks = new ArrayList<>();
    private final List<Map<String, Object>> devices = new ArrayList<>();
    private final List<Object> monitorLogs = new ArrayList<>();
    private final List<Map<String, Object>> audios = new ArrayList<>();
    /** Uploaded files by id: {name, bytes}. */
    private final Map<String, Object[]> files = new LinkedHashMap<>();
    /** Collected friends: userId (user@service) → jid → {jid, username, sex, status}. */
    private final Map<String, Map<String, Map<String, Object>>> collected = new LinkedHashMap<>();
    private int seq;

    Portal(StubServer srv, int port) throws IOException {
        this.srv = srv;
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        pool = Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "portal"); t.setDaemon(true); return t; });
        http.setExecutor(pool);
        http.createContext("/", x -> {
            try {
                handle(x);
            } catch (Exception e) {
                e.printStackTrace();
                send(x, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            } finally {
                x.close();
            }
        });
        http.start();
    }

    int port() { return http.getAddress().getPort(); }

    void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    private synchronized void handle(HttpExchange x) throws Exception {
        String path = x.getRequestURI().getRawPath();
        if (!path.startsWith(PREFIX)) { send(x, 404, "text/plain", new byte[0]); return; }
        List<String> p = new ArrayList<>();
        for (String s : path.substring(PREFIX.length()).split("/")) if (!s.isEmpty()) p.add(URLDecoder.decode(s, "UTF-8"));
        String route = p.size() > 1 ? p.get(0) + "/" + p.get(1) : p.isEmpty() ? "" : p.get(0);
        boolean post = x.getRequestMethod().equals("POST");
        Map<String, String> f = new LinkedHashMap<>();
        Map<String, Object[]> up = new LinkedHashMap<>();
        form(f, x.getRequestURI().getRawQuery());
        if (post) body(x, f, up);

        if (post && route.equals("oa/login")) login(x, f);
        else if (post && route.equals("devices/register")) {
            Map<String, Object> d = new LinkedHashMap<>(f);
            d.put("registeredAt", StubServer.now(System.currentTimeMillis()));
            devices.add(d);
            json(x, status("success"));
        } else if (!post && route.equals("devices") ) {
            List<Object> l = new ArrayList<>();
            for (Map<String, Object> d : devices) if (p.size() < 2 || p.get(1).equals(d.get("appIdentifier"))) l.add(d);
            json(x, l);
        } else if (route.equals("monitor/logs")) {
            if (post) monitorLogs.addAll((List<?>) Json.parse(f.getOrDefault("postString", "[]")));
            json(x, post ? status("success") : monitorLogs);
        } else if (!p.isEmpty() && p.get(0).equals("feedbacks")) feedback(x, p, f, post);
        else if (post && p.size() == 3 && route.equals("storage/attachments") && p.get(2).equals("upload")) {
            String id = up.isEmpty() ? null : store(up.values().iterator().next());
            if (id == null) send(x, 400, "text/plain", "no file".getBytes(StandardCharsets.UTF_8));
            else json(x, map("id", id));
        } else if (!post && p.size() == 3 && route.equals("storage/attachments")) attachment(x, p.get(2));
        else if (!post && p.size() == 4 && route.equals("announce/service")) {
            for (Object a : (List<?>) srv.readJson("announcements.json"))
                if (p.get(3).equals(String.valueOf(StubServer.cast(a).get("id")))) { json(x, a); return; }
            send(x, 404, "application/json", "{\"message\":\"no such announcement\"}".getBytes(StandardCharsets.UTF_8));
        } else if (route.equals("chat/show") && p.size() == 3) {
            json(x, new ArrayList<>(collected.getOrDefault(p.get(2), Map.of()).values()));
        } else if (post && route.equals("chat/save")) {
            Map<String, Object> c = new LinkedHashMap<>();
            for (String k : new String[] {"jid", "username", "sex", "status"}) c.put(k, f.getOrDefault(k, ""));
            collected.computeIfAbsent(f.getOrDefault("userId", ""), k -> new LinkedHashMap<>()).put(f.get("jid"), c);
            json(x, status("success"));
        } else if (route.equals("chat/delete") && p.size() == 4) {
            Map<String, Map<String, Object>> m = collected.get(p.get(2));
            json(x, status(m != null && m.remove(p.get(3)) != null ? "success" : "failed"));
        } else if (route.equals("m/audiorecord")) {
            if (!post) { json(x, audios); return; }
            Map<String, Object> a = new LinkedHashMap<>();
            Object[] file = up.get("audio") != null ? up.get("audio") : up.isEmpty() ? null : up.values().iterator().next();
            a.put("id", file == null ? null : store(file));
            a.put("fileName", file == null ? null : file[0]);
            a.put("deviceId", f.get("deviceId"));
            a.put("token", f.get("token"));
            a.put("createdAt", StubServer.now(System.currentTimeMillis()));
            audios.add(a);
            json(x, map("status", "success", "id", a.get("id")));
        } else if (!post && p.size() == 3 && p.get(0).equals("apps") && p.get(2).equals("modules")) json(x, srv.readJson("modules.json"));
        else if (!post && p.size() == 3 && p.get(0).equals("apps") && p.get(2).equals("update")) {
            Map<String, Object> app = StubServer.cast(srv.readJson("app.json"));
            String host = x.getRequestHeaders().getFirst("Host");
            json(x, map("version", app.get("version"), "build", app.get("build"),
                    "url", "http://" + (host != null ? host : "127.0.0.1:" + port()) + PREFIX + "storage/attachments/" + app.get("file")));
        } else if (!post && route.equals("example/json")) json(x, srv.readJson("example.json"));
        else if (post && route.equals("admin/push")) json(x, map("sent", srv.push(f.get("to"), f.getOrDefault("body", ""))));
        else if (!post && route.equals("admin/online")) json(x, new ArrayList<>(srv.online()));
        else send(x, 404, "text/plain", ("no such path: " + path).getBytes(StandardCharsets.UTF_8));
    }

    private void login(HttpExchange x, Map<String, String> f) throws IOException {
        String name = f.getOrDefault("username", "").trim().toLowerCase();
        Map<String, Object> u = srv.users.get(name);
        if (u == null) { json(x, map("message", "用户不存在")); return; }
        String pass = f.getOrDefault("password", "");
        if ("true".equals(f.get("encrypt"))) pass = decrypt(pass);
        if (!u.get("password").equals(pass)) { json(x, map("message", "用户名或密码错误")); return; }
        String token = UUID.randomUUID().toString().replace("-", "");
        long expires = System.currentTimeMillis() + TOKEN_LIFE;
        tokens.put(token, new Object[] {name, expires});
        json(x, map("userName", name, "token", token, "expertDate", StubServer.now(expires),
                "zhName", u.get("zhName"), "sex", u.get("sex"), "phone", u.get("phone")));
    }

    /** Undoes LoginActivity.encryptString: Base64 of DES/CBC/PKCS5Padding, IV 1..8. Gives null when it fails. */
    static String decrypt(String b64) {
        try {
            // A form body that was not URL-encoded turns '+' into ' '; Base64.DEFAULT adds line breaks.
            byte[] enc = Base64.getDecoder().decode(b64.replace(' ', '+').replaceAll("\\s", ""));
            Cipher c = Cipher.getInstance("DES/CBC/PKCS5Padding");
            c.init(Cipher.DECRYPT_MODE, SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(PACKAGE.getBytes(StandardCharsets.UTF_8))),
                    new IvParameterSpec(new byte[] {1, 2, 3, 4, 5, 6, 7, 8}));
            return new String(c.doFinal(enc), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    /** The user of a live token, or null. */
    private String user(String token) {
        Object[] t = tokens.get(token);
        return t == null || (Long) t[1] < System.currentTimeMillis() ? null : (String) t[0];
    }

    private void feedback(HttpExchange x, List<String> p, Map<String, String> f, boolean post) throws IOException {
        String app = post ? f.get("appIdentifier") : p.size() > 1 ? p.get(1) : null;
        String user = user(post ? f.get("token") : p.size() > 2 ? p.get(2) : "");
        if (user == null) { send(x, 400, "text/plain", "token expired".getBytes(StandardCharsets.UTF_8)); return; }
        if (!post) {
            List<Object> l = new ArrayList<>();
            for (Map<String, Object> fb : feedbacks) if (fb.get("appIdentifier").equals(app) && fb.get("userName").equals(user)) l.add(fb);
            json(x, l);
            return;
        }
        String content = f.getOrDefault("content", "").trim();
        if (content.isEmpty()) { json(x, map("status", "failed", "message", "内容为空")); return; }
        String t = StubServer.now(System.currentTimeMillis());
        feedbacks.add(map("id", String.valueOf(++seq), "appIdentifier", app, "userName", user, "content", content,
                "createdAt", t, "modifiedAt", t, "reply", ""));
        json(x, status("success"));
    }

    private String store(Object[] file) {
        String id = "att" + (++seq);
        files.put(id, file);
        return id;
    }

    /** An uploaded file, a module bundle zipped from data/bundles/<identifier>/, or a file from data/files/. */
    private void attachment(HttpExchange x, String id) throws IOException {
        Object[] up = files.get(id);
        if (up != null) {
            x.getResponseHeaders().add("Content-Disposition", "attachment; filename=\"" + up[0] + "\"");
            send(x, 200, "application/octet-stream", (byte[]) up[1]);
            return;
        }
        for (Object m : (List<?>) srv.readJson("modules.json")) {
            Map<String, Object> mod = StubServer.cast(m);
            File dir = new File(srv.data, "bundles/" + mod.get("identifier"));
            if (id.equals(mod.get("bundle")) && dir.isDirectory()) {
                ByteArrayOutputStream bo = new ByteArrayOutputStream();
                try (ZipOutputStream z = new ZipOutputStream(bo)) { zip(z, dir, ""); }
                send(x, 200, "application/zip", bo.toByteArray());
                return;
            }
        }
        File f = new File(srv.data, "files/" + id);
        if (f.isFile()) send(x, 200, "application/octet-stream", Files.readAllBytes(f.toPath()));
        else send(x, 404, "text/plain", ("no attachment " + id).getBytes(StandardCharsets.UTF_8));
    }

    private static void zip(ZipOutputStream z, File dir, String prefix) throws IOException {
        File[] list = dir.listFiles();
        Arrays.sort(list);
        for (File f : list) {
            if (f.isDirectory()) { zip(z, f, prefix + f.getName() + "/"); continue; }
            z.putNextEntry(new ZipEntry(prefix + f.getName()));
            z.write(Files.readAllBytes(f.toPath()));
            z.closeEntry();
        }
    }

    // ---- request bodies ----

    private static void form(Map<String, String> f, String raw) throws IOException {
        if (raw == null || raw.isEmpty()) return;
        for (String kv : raw.split("&")) {
            int e = kv.indexOf('=');
            if (e < 0) f.put(URLDecoder.decode(kv, "UTF-8"), "");
            else f.put(URLDecoder.decode(kv.substring(0, e), "UTF-8"), URLDecoder.decode(kv.substring(e + 1), "UTF-8"));
        }
    }

    /** Form fields into f; multipart file parts into up (field name → {file name, bytes}), plain parts into f. */
    private static void body(HttpExchange x, Map<String, String> f, Map<String, Object[]> up) throws IOException {
        byte[] b = x.getRequestBody().readAllBytes();
        String type = String.valueOf(x.getRequestHeaders().getFirst("Content-Type"));
        int bi = type.indexOf("boundary=");
        if (!type.startsWith("multipart/") || bi < 0) { form(f, new String(b, StandardCharsets.UTF_8).trim()); return; }
        byte[] delim = ("--" + type.substring(bi + 9).split(";")[0].replace("\"", "").trim()).getBytes(StandardCharsets.ISO_8859_1);
        int at = indexOf(b, delim, 0);
        while (at >= 0) {
            int start = at + delim.length;
            if (start + 1 < b.length && b[start] == '-' && b[start + 1] == '-') break;
            int next = indexOf(b, delim, start);
            if (next < 0) break;
            int head = indexOf(b, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            String headers = new String(b, start, head - start, StandardCharsets.UTF_8);
            int end = next >= 2 && b[next - 2] == '\r' ? next - 2 : next;
            byte[] content = Arrays.copyOfRange(b, head + 4, Math.max(head + 4, end));
            String name = param(headers, "name"), file = param(headers, "filename");
            if (file != null) up.put(name, new Object[] {new File(file).getName(), content});
            else if (name != null) f.put(name, new String(content, StandardCharsets.UTF_8));
            at = next;
        }
    }

    private static String param(String headers, String key) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("[; ]" + key + "=\"([^\"]*)\"").matcher(headers);
        return m.find() ? m.group(1) : null;
    }

    private static int indexOf(byte[] b, byte[] s, int from) {
        outer:
        for (int i = from; i <= b.length - s.length; i++) {
            for (int j = 0; j < s.length; j++) if (b[i + j] != s[j]) continue outer;
            return i;
        }
        return -1;
    }

    // ---- answers ----

    static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    private static Map<String, Object> status(String s) { return map("status", s); }

    private static void json(HttpExchange x, Object o) throws IOException {
        send(x, 200, "application/json;charset=UTF-8", Json.write(o).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange x, int code, String type, byte[] body) throws IOException {
        x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) try (OutputStream o = x.getResponseBody()) { o.write(body); }
    }
}
