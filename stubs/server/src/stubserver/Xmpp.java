// Stand-in for the platform's servers: the XMPP server (domain chat.example) that carries chat between users and pushes to devices.
package stubserver;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * A small XMPP server for Smack 3.2.1 clients, one thread per connection, no TLS: in-band registration,
 * SASL PLAIN (+ bind, session) and jabber:iq:auth, rosters (shared groups from data/roster.json plus the
 * items clients add, kept for the run), subscriptions, presence, message routing (queued while the
 * receiver is offline), vCards, the shared-group query and user search at search.chat.example.
 */
final class Xmpp {
    static final String DOMAIN = StubServer.DOMAIN, SEARCH = "search." + DOMAIN;
    static final String STANZAS = "urn:ietf:params:xml:ns:xmpp-stanzas";
    static final Set<String> SUBSCRIPTIONS = Set.of("subscribe", "subscribed", "unsubscribe", "unsubscribed");

    private final StubServer srv;
    private final ServerSocket server;
    /** Account passwords by local name: the data users (chatPassword), then the device accounts registered in-band. */
    private final Map<String, String> accounts = new LinkedHashMap<>();
    /** Shared groups: name → member local names. */
    private final Map<String, List<String>> shared = new LinkedHashMap<>();
    /** Roster items clients added: owner → contact bare JID → item. */
    private final Map<String, Map<String, Item>> rosters = new LinkedHashMap<>();
    /** Bound sessions by local name. */
    private final Map<String, List<Conn>> sessions = new LinkedHashMap<>();
    /** Stanzas waiting for an offline account. */
    private final Map<String, List<Xml>> waiting = new LinkedHashMap<>();
    /** vCards clients stored. */
    private final Map<String, Xml> vcards = new LinkedHashMap<>();
    private final Set<Conn> all = new LinkedHashSet<>();
    private int ids;

    static final class Item {
        String name, sub = "none";
        boolean ask;
        final List<String> groups = new ArrayList<>();
    }

    Xmpp(StubServer srv, int port) throws IOException {
        this.srv = srv;
        for (Map.Entry<String, Map<String, Object>> u : srv.users.entrySet())
            accounts.put(u.getKey(), (String) u.getValue().getOrDefault("chatPassword", u.getKey()));
        for (Map.Entry<String, Object> g : StubServer.cast(srv.readJson("roster.json")).entrySet()) {
            List<String> members = new ArrayList<>();
            for (Object m : (List<?>) g.getValue()) members.add(((String) m).toLowerCase());
            shared.put(g.getKey(), members);
        }
        server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        Thread t = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Conn c = new Conn(server.accept());
                    synchronized (this) { all.add(c); }
                    Thread ct = new Thread(c, "xmpp-conn");
                    ct.setDaemon(true);
                    ct.start();
                } catch (IOException e) {
                    // closed
                }
            }
        }, "xmpp-accept");
        t.setDaemon(true);
        t.start();
    }

    int port() { return server.getLocalPort(); }

    synchronized void stop() {
        try { server.close(); } catch (IOException ignored) { }
        for (Conn c : new ArrayList<>(all)) c.close();
    }

    synchronized Set<String> online() { return new TreeSet<>(sessions.keySet()); }

    synchronized int push(String to, String body) {
        List<String> targets = new ArrayList<>();
        if (to != null && !to.trim().isEmpty()) targets.add(local(to.trim()));
        else for (String a : sessions.keySet()) if (!srv.users.containsKey(a)) targets.add(a);
        for (String a : targets) {
            Xml m = new Xml("message").attr("id", "push" + (++ids)).attr("type", "chat")
                    .attr("from", StubServer.ADMIN + "@" + DOMAIN).attr("to", a + "@" + DOMAIN);
            m.sub("body").add(body);
            deliver(a, null, m);
        }
        return targets.size();
    }

    // ---- addresses ----

    static String local(String jid) {
        int at = jid.indexOf('@');
        String l = at < 0 ? jid : jid.substring(0, at);
        int sl = l.indexOf('/');
        return (sl < 0 ? l : l.substring(0, sl)).toLowerCase();
    }

    static String domain(String jid) {
        String s = jid.substring(jid.indexOf('@') + 1);
        int sl = s.indexOf('/');
        return (sl < 0 ? s : s.substring(0, sl)).toLowerCase();
    }

    static String resource(String jid) { int sl = jid.indexOf('/'); return sl < 0 ? null : jid.substring(sl + 1); }

    static String bare(String local) { return local + "@" + DOMAIN; }

    // ---- routing (callers hold the lock) ----

    /** Sends a stanza to a session of local (the one with the resource, else every available one, else every bound one); queues it when there is none. */
    private void deliver(String local, String res, Xml stanza) {
        List<Conn> l = sessions.getOrDefault(local, List.of());
        boolean sent = false;
        for (Conn c : l) if (res != null && res.equals(c.resource)) { c.send(stanza.toString()); return; }
        // Presence priority is never read, so every available session receives a stanza sent to
        // the bare JID, including one that announced a negative priority; RFC 6121 forbids a
        // server to deliver such messages to negative-priority resources.
        for (Conn c : l) if (c.available) { c.send(stanza.toString()); sent = true; }
        if (!sent) for (Conn c : l) { c.send(stanza.toString()); sent = true; }    // bound but no presence sent yet
        if (!sent && (stanza.name.equals("message") || SUBSCRIPTIONS.contains(String.valueOf(stanza.attr("type")))))
            waiting.computeIfAbsent(local, k -> new ArrayList<>()).add(stanza);
    }

    private void toAllSessions(String local, String xml) { for (Conn c : sessions.getOrDefault(local, List.of())) c.send(xml); }

    // ---- rosters ----

    private String displayName(String local) {
        Map<String, Object> u = srv.users.get(local);
        return u != null && u.get("zhName") != null ? (String) u.get("zhName") : local;
    }

    /** The roster of owner: shared-group members (subscription both) merged with the items the owner added. */
    private Map<String, Item> roster(String owner) {
        Map<String, Item> r = new LinkedHashMap<>();
        for (Map.Entry<String, List<String>> g : shared.entrySet()) {
            if (!g.getValue().contains(owner)) continue;
            for (String m : g.getValue()) {
                if (m.equals(owner)) continue;
                Item it = r.computeIfAbsent(bare(m), k -> new Item());
                it.name = displayName(m);
                it.sub = "both";
                it.groups.add(g.getKey());
            }
        }
        for (Map.Entry<String, Item> e : rosters.getOrDefault(owner, Map.of()).entrySet()) {
            Item own = e.getValue(), it = r.get(e.getKey());
            if (it == null) { r.put(e.getKey(), own); continue; }
            Item m = new Item();
            m.name = own.name != null ? own.name : it.name;
            m.sub = "both";
            m.groups.addAll(it.groups);
            for (String g : own.groups) if (!m.groups.contains(g)) m.groups.add(g);
            r.put(e.getKey(), m);
        }
        return r;
    }

    private static Xml itemXml(String jid, Item it) {
        Xml x = new Xml("item").attr("jid", jid).attr("name", it.name).attr("subscription", it.sub);
        if (it.ask && !it.sub.equals("both") && !it.sub.equals("to")) x.attr("ask", "subscribe");
        for (String g : it.groups) x.sub("group").add(g);
        return x;
    }

    private Item own(String owner, String contactBare) {
        return rosters.computeIfAbsent(owner, k -> new LinkedHashMap<>()).computeIfAbsent(contactBare, k -> new Item());
    }

    /** Roster push of one item (or its removal) to every session of owner. */
    private void rosterPush(String owner, String contactBare) {
        Item it = roster(owner).get(contactBare);
        if (it == null) { it = new Item(); it.sub = "remove"; }
        Xml iq = new Xml("iq").attr("type", "set").attr("id", "push" + (++ids));
        iq.sub("query").attr("xmlns", "jabber:iq:roster").add(itemXml(contactBare, it));
        toAllSessions(owner, iq.toString());
    }

    private static String change(String sub, String from, String to) {
        return sub.equals(from) ? to : sub;
    }

    private boolean subscribed(String owner, String contactBare, String... subs) {
        Item it = roster(owner).get(contactBare);
        return it != null && List.of(subs).contains(it.sub);
    }

    /** A subscription presence from local `from` to bare JID `to`, with the roster changes it makes on both sides. */
    private void subscription(String from, String to, String type) {
        String t = local(to), fb = bare(from), tb = bare(t);
        if (!domain(to).equals(DOMAIN) || !accounts.containsKey(t)) return;
        Xml p = new Xml("presence").attr("type", type).attr("from", fb).attr("to", tb);
        switch (type) {
            case "subscribe":
                if (subscribed(t, fb, "from", "both")) { subscription(t, fb, "subscribed"); return; }
                own(from, tb).ask = true;
                rosterPush(from, tb);
                deliver(t, null, p);
                return;
            case "subscribed": {
                Item mine = own(from, tb), theirs = own(t, fb);
                mine.sub = change(change(mine.sub, "none", "from"), "to", "both");
                theirs.sub = change(change(theirs.sub, "none", "to"), "from", "both");
                theirs.ask = false;
                rosterPush(from, tb);
                rosterPush(t, fb);
                deliver(t, null, p);
                for (Conn c : sessions.getOrDefault(from, List.of())) if (c.available) deliver(t, null, c.presenceFrom());
                return;
            }
            case "unsubscribe":
            case "unsubscribed": {
                boolean cancel = type.equals("unsubscribed");    // cancel: from stops t seeing from's presence
                Item mine = own(from, tb), theirs = own(t, fb);
                mine.sub = cancel ? change(change(mine.sub, "from", "none"), "both", "to") : change(change(mine.sub, "to", "none"), "both", "from");
                theirs.sub = cancel ? change(change(theirs.sub, "to", "none"), "both", "from") : change(change(theirs.sub, "from", "none"), "both", "to");
                mine.ask = cancel && mine.ask;
                theirs.ask = !cancel && theirs.ask;
                rosterPush(from, tb);
                rosterPush(t, fb);
                deliver(t, null, p);
            }
        }
    }

    // ---- vCards, search ----

    private Xml vcard(String local) {
        if (vcards.containsKey(local)) return vcards.get(local);
        Xml v = new Xml("vCard").attr("xmlns", "vcard-temp");
        Map<String, Object> u = srv.users.get(local);
        if (u == null) return v;
        String zh = String.valueOf(u.get("zhName"));
        v.sub("FN").add(zh);
        Xml n = v.sub("N");
        n.sub("FAMILY").add(zh.substring(0, Math.min(1, zh.length())));
        n.sub("GIVEN").add(zh.substring(Math.min(1, zh.length())));
        n.sub("MIDDLE").add(String.valueOf(u.get("sex")));
        v.sub("NICKNAME").add(local);
        Xml tel = v.sub("TEL");
        tel.sub("WORK");
        tel.sub("CELL");
        tel.sub("NUMBER").add(String.valueOf(u.get("phone")));
        return v;
    }

    private static Xml field(Xml parent, String var, String type, String label, String value) {
        Xml f = parent.sub("field").attr("var", var).attr("type", type).attr("label", label);
        if (value != null) f.sub("value").add(value);
        return f;
    }

    private Xml search(Xml query) {
        Xml q = new Xml("query").attr("xmlns", "jabber:iq:search");
        Xml in = query.child("x");
        if (in == null) {
            Xml x = q.sub("x").attr("xmlns", "jabber:x:data").attr("type", "form");
            x.sub("title").add("用户搜索");
            x.sub("instructions").add("输入要搜索的用户名或姓名");
            field(x, "FORM_TYPE", "hidden", null, "jabber:iq:search");
            field(x, "search", "text-single", "Search", null);
            field(x, "Username", "boolean", "Username", "1");
            field(x, "Name", "boolean", "Name", "1");
            return q;
        }
        String text = "";
        boolean byUser = false, byName = false;
        for (Xml f : in.children("field")) {
            String v = f.childText("value") == null ? "" : f.childText("value").trim();
            String var = f.attr("var");
            if ("search".equals(var)) text = v.toLowerCase();
            if ("Username".equals(var)) byUser = v.equals("1") || v.equals("true");
            if ("Name".equals(var)) byName = v.equals("1") || v.equals("true");
        }
        if (!byUser && !byName) byUser = true;
        Xml x = q.sub("x").attr("xmlns", "jabber:x:data").attr("type", "result");
        field(x, "FORM_TYPE", "hidden", null, "jabber:iq:search");
        Xml rep = x.sub("reported");
        field(rep, "jid", "text-single", "JID", null);
        field(rep, "Username", "text-single", "Username", null);
        field(rep, "Name", "text-single", "Name", null);
        for (String a : srv.users.keySet()) {                          // people, not device accounts
            String name = displayName(a);
            boolean hit = text.equals("*") || byUser && a.contains(text) || byName && name.toLowerCase().contains(text);
            if (!hit) continue;
            Xml item = x.sub("item");
            field(item, "jid", null, null, bare(a));
            field(item, "Username", null, null, a);
            field(item, "Name", null, null, name);
        }
        return q;
    }

    // ---- one connection ----

    final class Conn implements Runnable {
        private final Socket socket;
        private final Writer out;
        String user, resource;
        boolean authed, available;
        Xml presence;

        Conn(Socket s) throws IOException {
            socket = s;
            out = new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8);
        }

        String jid() { return bare(user) + "/" + resource; }

        Xml presenceFrom() {
            Xml p = new Xml("presence");
            if (presence != null) { p.attrs.putAll(presence.attrs); p.kids.addAll(presence.kids); }
            p.attrs.remove("to");
            return p.attr("from", jid());
        }

        void send(String xml) {
            synchronized (out) {
                try {
                    out.write(xml);
                    out.flush();
                } catch (IOException e) {
                    close();
                }
            }
        }

        void close() {
            try { socket.close(); } catch (IOException ignored) { }
        }

        @Override public void run() {
            try {
                Xml.StreamReader in = new Xml.StreamReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
                for (Xml e = in.next(); e != null; e = in.next()) {
                    synchronized (Xmpp.this) { handle(e); }
                }
                send("</stream:stream>");
            } catch (IOException e) {
                // connection gone
            } catch (RuntimeException e) {
                e.printStackTrace();
            } finally {
                synchronized (Xmpp.this) { gone(); }
                close();
            }
        }

        private void gone() {
            all.remove(this);
            if (user != null && resource != null) {
                List<Conn> l = sessions.get(user);
                if (l != null && l.remove(this) && l.isEmpty()) sessions.remove(user);
                if (available) { available = false; broadcast(new Xml("presence").attr("type", "unavailable").attr("from", jid())); }
            }
        }

        private void handle(Xml e) {
            if (e.name.endsWith(":stream")) { header(); return; }
            if (e.name.equals("auth") && !authed) { sasl(e); return; }
            if (e.name.equals("iq")) iq(e);
            else if (resource == null) return;
            else if (e.name.equals("presence")) presence(e);
            else if (e.name.equals("message")) message(e);
        }

        private void header() {
            StringBuilder b = new StringBuilder("<?xml version='1.0' encoding='UTF-8'?><stream:stream xmlns=\"jabber:client\" "
                    + "xmlns:stream=\"http://etherx.jabber.org/streams\" from=\"" + DOMAIN + "\" id=\"s" + (++ids) + "\" version=\"1.0\"><stream:features>");
            if (!authed) b.append("<mechanisms xmlns=\"urn:ietf:params:xml:ns:xmpp-sasl\"><mechanism>PLAIN</mechanism></mechanisms>"
                    + "<auth xmlns=\"http://jabber.org/features/iq-auth\"/><register xmlns=\"http://jabber.org/features/iq-register\"/>");
            else b.append("<bind xmlns=\"urn:ietf:params:xml:ns:xmpp-bind\"/><session xmlns=\"urn:ietf:params:xml:ns:xmpp-session\"/>");
            send(b.append("</stream:features>").toString());
        }

        /** SASL PLAIN: authzid NUL authcid NUL password. */
        private void sasl(Xml e) {
            String[] parts = new String(Base64.getDecoder().decode(e.text().trim()), StandardCharsets.UTF_8).split("\0", -1);
            String name = parts.length == 3 ? local(parts[1]) : null;
            // The authzid in parts[0] is never examined, so any value is accepted; an RFC 4616
            // server checks that the authenticated identity may act as the authzid it names.
            if ("PLAIN".equals(e.attr("mechanism")) && name != null && parts[2].equals(accounts.get(name))) {
                user = name;
                authed = true;
                send("<success xmlns=\"urn:ietf:params:xml:ns:xmpp-sasl\"/>");
            } else send("<failure xmlns=\"urn:ietf:params:xml:ns:xmpp-sasl\"><not-authorized/></failure>");
        }

        private void bind(String res) {
            resource = res == null || res.isEmpty() ? "r" + (++ids) : res;
            for (Conn old : new ArrayList<>(sessions.getOrDefault(user, List.of())))
                if (old.resource.equals(resource)) {
                    old.send("<stream:error><conflict xmlns=\"urn:ietf:params:xml:ns:xmpp-streams\"/></stream:error></stream:stream>");
                    old.gone();
                    old.close();
                }
            sessions.computeIfAbsent(user, k -> new ArrayList<>()).add(this);
        }

        private Xml result(Xml iq) {
            Xml r = new Xml("iq").attr("type", "result").attr("id", iq.attr("id"));
            if (iq.attr("to") != null) r.attr("from", iq.attr("to"));
            return r.attr("to", resource != null ? jid() : null);
        }

        private void error(Xml iq, String code, String type, String condition) {
            Xml r = new Xml("iq").attr("type", "error").attr("id", iq.attr("id")).attr("from", iq.attr("to"));
            if (resource != null) r.attr("to", jid());
            for (Xml k : iq.children(null)) r.add(k);
            r.sub("error").attr("code", code).attr("type", type).sub(condition).attr("xmlns", STANZAS);
            send(r.toString());
        }

        private void iq(Xml iq) {
            String to = iq.attr("to"), type = iq.attr("type");
            Xml q = iq.first();
            String ns = q == null ? "" : String.valueOf(q.attr("xmlns"));
            boolean get = "get".equals(type), set = "set".equals(type);
            if (ns.equals("jabber:iq:register")) { register(iq, q, get); return; }
            if (ns.equals("jabber:iq:auth") && resource == null) { auth(iq, q, get); return; }
            if (!authed) { error(iq, "401", "auth", "not-authorized"); return; }
            if (to != null && !to.equals(DOMAIN) && !(local(to).equals(user) && domain(to).equals(DOMAIN) && resource(to) == null) && !to.equals(SEARCH)) {
                String t = local(to);
                if (domain(to).equals(DOMAIN) && !accounts.containsKey(t)) {
                    if (get || set) error(iq, "404", "cancel", "item-not-found");
                    return;
                }
                if (domain(to).equals(DOMAIN) && accounts.containsKey(t) && ns.equals("vcard-temp") && resource(to) == null && get) {
                    send(result(iq).add(vcard(t)).toString());
                    return;
                }
                List<Conn> l = sessions.getOrDefault(t, List.of());
                for (Conn c : l) if (resource(to) != null && resource(to).equals(c.resource)) {
                    iq.attr("from", jid());
                    c.send(iq.toString());
                    return;
                }
                if (get || set) error(iq, "503", "cancel", "service-unavailable");
                return;
            }
            if (!get && !set) return;                                        // results and errors to the server
            if (ns.equals("urn:ietf:params:xml:ns:xmpp-bind") && set && resource == null) {
                bind(q.childText("resource"));
                Xml r = result(iq);
                r.sub("bind").attr("xmlns", ns).sub("jid").add(jid());
                send(r.toString());
            } else if (resource == null) error(iq, "401", "auth", "not-authorized");
            else if (ns.equals("urn:ietf:params:xml:ns:xmpp-session")) send(result(iq).toString());
            else if (ns.equals("jabber:iq:search") && SEARCH.equals(to)) send(result(iq).add(search(q)).toString());
            else if (ns.equals("jabber:iq:roster")) rosterIq(iq, q, get);
            else if (ns.equals("vcard-temp")) {
                if (set) vcards.put(user, q);
                send((get ? result(iq).add(vcard(user)) : result(iq)).toString());
            } else if (ns.equals("http://www.jivesoftware.org/protocol/sharedgroup") && get) {
                Xml g = new Xml("sharedgroup").attr("xmlns", ns);
                for (Map.Entry<String, List<String>> e : shared.entrySet()) if (e.getValue().contains(user)) g.sub("group").add(e.getKey());
                send(result(iq).add(g).toString());
            } else if (ns.equals("http://jabber.org/protocol/disco#info") && get) {
                Xml d = new Xml("query").attr("xmlns", ns);
                if (SEARCH.equals(to)) {
                    d.sub("identity").attr("category", "directory").attr("type", "user").attr("name", "User Search");
                    d.sub("feature").attr("var", "jabber:iq:search");
                } else d.sub("identity").attr("category", "server").attr("type", "im").attr("name", "stand-in");
                send(result(iq).add(d).toString());
            } else if (ns.equals("urn:xmpp:ping")) send(result(iq).toString());
            else error(iq, "503", "cancel", "service-unavailable");
        }

        private void register(Xml iq, Xml q, boolean get) {
            if (get) {
                Xml r = new Xml("query").attr("xmlns", "jabber:iq:register");
                r.sub("instructions").add("选择用户名和密码");
                if (user != null) { r.sub("registered"); r.sub("username").add(user); } else r.sub("username");
                r.sub("password");
                send(result(iq).add(r).toString());
                return;
            }
            String name = q.childText("username"), pass = q.childText("password");
            if (user != null && q.child("remove") == null && pass != null) { accounts.put(user, pass); send(result(iq).toString()); return; }
            if (name == null || name.trim().isEmpty() || pass == null) { error(iq, "406", "modify", "not-acceptable"); return; }
            name = name.trim().toLowerCase();
            if (accounts.containsKey(name)) { error(iq, "409", "cancel", "conflict"); return; }
            accounts.put(name, pass);
            send(result(iq).toString());
        }

        /** Non-SASL login (jabber:iq:auth): plain password. */
        private void auth(Xml iq, Xml q, boolean get) {
            if (get) {
                Xml r = new Xml("query").attr("xmlns", "jabber:iq:auth");
                r.sub("username").add(String.valueOf(q.childText("username")));
                r.sub("password");
                r.sub("resource");
                send(result(iq).add(r).toString());
                return;
            }
            String name = local(String.valueOf(q.childText("username")));
            if (!String.valueOf(q.childText("password")).equals(accounts.get(name))) { error(iq, "401", "auth", "not-authorized"); return; }
            user = name;
            authed = true;
            // A missing resource is accepted here and a generated one is bound, whereas XEP-0078
            // has the server refuse a jabber:iq:auth set that lacks username, password or resource
            // with not-acceptable.
            bind(q.childText("resource"));
            send(result(iq).toString());
        }

        private void rosterIq(Xml iq, Xml q, boolean get) {
            if (get) {
                Xml r = new Xml("query").attr("xmlns", "jabber:iq:roster");
                for (Map.Entry<String, Item> e : roster(user).entrySet()) r.add(itemXml(e.getKey(), e.getValue()));
                send(result(iq).add(r).toString());
                return;
            }
            // Every item in one roster set is applied and pushed in turn, whereas RFC 6121
            // requires a roster set to carry exactly one item and has the server answer any other
            // count with bad-request.
            for (Xml it : q.children("item")) {
                String jid = it.attr("jid");
                if (jid == null) continue;
                String cb = jid.contains("@") ? bare(local(jid)) : jid;
                if ("remove".equals(it.attr("subscription"))) {
                    Map<String, Item> mine = rosters.computeIfAbsent(user, k -> new LinkedHashMap<>());
                    Item old = mine.get(cb);
                    if (old != null && !old.sub.equals("none")) {
                        if (old.sub.equals("to") || old.sub.equals("both")) subscription(user, cb, "unsubscribe");
                        if (old.sub.equals("from") || old.sub.equals("both")) subscription(user, cb, "unsubscribed");
                    }
                    // Removing a contact that is not among the owner's added items still ends in a
                    // result, whereas RFC 6121 has the server answer removal of an item not in the
                    // roster with item-not-found.
                    mine.remove(cb);
                } else {
                    Item m = own(user, cb);
                    m.name = it.attr("name");
                    m.groups.clear();
                    for (Xml g : it.children("group")) m.groups.add(g.text());
                }
                rosterPush(user, cb);
            }
            send(result(iq).toString());
        }

        private void presence(Xml p) {
            String to = p.attr("to"), type = p.attr("type");
            if (SUBSCRIPTIONS.contains(String.valueOf(type))) {
                if (to != null) subscription(user, to, type);
                return;
            }
            if ("probe".equals(type) || "error".equals(type)) return;
            if (to != null) {                                               // directed presence
                p.attr("from", jid());
                if (domain(to).equals(DOMAIN)) deliver(local(to), resource(to), p);
                return;
            }
            boolean first = !available;
            available = !"unavailable".equals(type);
            presence = p;
            broadcast(presenceFrom());
            if (!available || !first) return;
            for (Map.Entry<String, Item> e : roster(user).entrySet()) {      // contacts' presence to this session
                if (!e.getValue().sub.equals("to") && !e.getValue().sub.equals("both")) continue;
                for (Conn c : sessions.getOrDefault(local(e.getKey()), List.of())) if (c.available) send(c.presenceFrom().attr("to", jid()).toString());
            }
            for (Conn c : sessions.getOrDefault(user, List.of())) if (c != this && c.available) send(c.presenceFrom().attr("to", jid()).toString());
            List<Xml> w = waiting.remove(user);
            if (w != null) for (Xml s : w) send(s.toString());
        }

        /** This session's presence to the contacts allowed to see it and to the user's other sessions. */
        private void broadcast(Xml p) {
            for (Map.Entry<String, Item> e : roster(user).entrySet()) {
                if (!e.getValue().sub.equals("from") && !e.getValue().sub.equals("both")) continue;
                for (Conn c : sessions.getOrDefault(local(e.getKey()), List.of())) if (c.available) c.send(p.attr("to", c.jid()).toString());
            }
            for (Conn c : sessions.getOrDefault(user, List.of())) if (c != this && c.available) c.send(p.attr("to", c.jid()).toString());
        }

        private void message(Xml m) {
            String to = m.attr("to");
            if (to == null) return;
            m.attr("from", jid());
            if (domain(to).equals(DOMAIN) && accounts.containsKey(local(to))) deliver(local(to), resource(to), m);
        }
    }
}
