// Stand-in for the platform's servers: starts the portal's HTTP API and the XMPP server (chat and push) on 127.0.0.1.
package stubserver;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The platform's servers for runs and tests: {@link #start} them on free ports (0) or given ones, point the app
 * at {@link #baseUrl()} and at 127.0.0.1:{@link #getXmppPort()}, and {@link #stop()} them afterwards.
 * Data files come from the folder named by the system property {@code stubserver.data}, else
 * {@code stubs/server/data} (run from the project root), else {@code data} (run from stubs/server).
 */
public final class StubServer {
    /** The XMPP domain (service name) of every account. */
    public static final String DOMAIN = "chat.example";
    /** The JID prefix pushes come from. */
    public static final String ADMIN = "cube_admin";

    final File data;
    /** Portal users by name (name, password, zhName, sex, phone): they are the chat accounts of the XMPP side too. */
    final Map<String, Map<String, Object>> users = new LinkedHashMap<>();
    private final Portal portal;
    private final Xmpp xmpp;

    private StubServer(File data, int httpPort, int xmppPort) throws IOException {
        this.data = data;
        for (Object u : (List<?>) readJson("users.json")) {
            Map<String, Object> m = cast(u);
            users.put(((String) m.get("name")).toLowerCase(), m);
        }
        xmpp = new Xmpp(this, xmppPort);
        portal = new Portal(this, httpPort);
    }

    public static StubServer start(int httpPort, int xmppPort) {
        return start(httpPort, xmppPort, defaultData());
    }

    public static StubServer start(int httpPort, int xmppPort, File dataDir) {
        try {
            return new StubServer(dataDir, httpPort, xmppPort);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    static File defaultData() {
        String p = System.getProperty("stubserver.data");
        if (p != null) return new File(p);
        File f = new File("stubs/server/data");
        return f.isDirectory() ? f : new File("data");
    }

    public int getHttpPort() { return portal.port(); }

    public int getXmppPort() { return xmpp.port(); }

    /** The portal base the app's URL.BASE should be: http://127.0.0.1:port/ (the paths sit right under it). */
    public String baseUrl() { return "http://127.0.0.1:" + getHttpPort() + Portal.PREFIX; }

    /**
     * Sends a push body as a chat message from cube_admin@chat.example to the account with local name {@code to},
     * or, when {@code to} is null or empty, to every online device account (every account not in users.json).
     * A named account that is offline gets it when it next sends its presence. Gives the number of accounts.
     */
    public int push(String to, String body) { return xmpp.push(to, body); }

    /** Local names of the accounts that are online now (bound to a resource). */
    public Set<String> online() { return xmpp.online(); }

    public void stop() {
        portal.stop();
        xmpp.stop();
    }

    public static void main(String[] args) throws Exception {
        int http = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        int x = args.length > 1 ? Integer.parseInt(args[1]) : 5222;
        StubServer s = start(http, x);
        System.out.println("stand-in servers: portal " + s.baseUrl() + ", XMPP 127.0.0.1:" + s.getXmppPort()
                + " (" + DOMAIN + "), data " + s.data.getAbsolutePath());
        Thread.currentThread().join();
    }

    // ---- helpers shared by both sides ----

    Object readJson(String name) {
        try {
            return Json.parse(new String(Files.readAllBytes(new File(data, name).toPath()), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> cast(Object o) { return (Map<String, Object>) o; }

    static String now(long millis) { return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(millis)); }
}
