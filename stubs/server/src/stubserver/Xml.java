// Stand-in for the platform's servers (portal and XMPP): the XML elements of the XMPP stand-in and a small reader for an XMPP stream.
package stubserver;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** An XML element: name (with its prefix), attributes in order, children (Xml or String text). */
final class Xml {
    final String name;
    final Map<String, String> attrs = new LinkedHashMap<>();
    final List<Object> kids = new ArrayList<>();

    Xml(String name) { this.name = name; }

    Xml attr(String k, String v) { if (v != null) attrs.put(k, v); return this; }

    String attr(String k) { return attrs.get(k); }

    Xml add(Object kid) { kids.add(kid); return this; }

    /** Adds a child element and returns the child. */
    Xml sub(String name) { Xml c = new Xml(name); kids.add(c); return c; }

    Xml child(String name) {
        for (Object k : kids) if (k instanceof Xml && ((Xml) k).name.equals(name)) return (Xml) k;
        return null;
    }

    List<Xml> children(String nameOrNull) {
        List<Xml> l = new ArrayList<>();
        for (Object k : kids) if (k instanceof Xml && (nameOrNull == null || ((Xml) k).name.equals(nameOrNull))) l.add((Xml) k);
        return l;
    }

    /** The first child element, whatever its name. */
    Xml first() { List<Xml> l = children(null); return l.isEmpty() ? null : l.get(0); }

    String text() {
        StringBuilder b = new StringBuilder();
        for (Object k : kids) if (k instanceof String) b.append(k);
        return b.toString();
    }

    String childText(String name) { Xml c = child(name); return c == null ? null : c.text(); }

    @Override public String toString() {
        StringBuilder b = new StringBuilder("<").append(name);
        for (Map.Entry<String, String> a : attrs.entrySet()) b.append(' ').append(a.getKey()).append("=\"").append(esc(a.getValue())).append('"');
        if (kids.isEmpty()) return b.append("/>").toString();
        b.append('>');
        for (Object k : kids) b.append(k instanceof Xml ? k.toString() : esc((String) k));
        return b.append("</").append(name).append('>').toString();
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;");
    }

    static String unesc(String s) {
        if (s.indexOf('&') < 0) return s;
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            int semi = c == '&' ? s.indexOf(';', i) : -1;
            if (semi < 0) { b.append(c); continue; }
            String e = s.substring(i + 1, semi);
            if (e.equals("lt")) b.append('<');
            else if (e.equals("gt")) b.append('>');
            else if (e.equals("amp")) b.append('&');
            else if (e.equals("quot")) b.append('"');
            else if (e.equals("apos")) b.append('\'');
            else if (e.startsWith("#x")) b.appendCodePoint(Integer.parseInt(e.substring(2), 16));
            else if (e.startsWith("#")) b.appendCodePoint(Integer.parseInt(e.substring(1)));
            else b.append('&').append(e).append(';');
            i = semi;
        }
        return b.toString();
    }

    /**
     * Reads an XMPP stream: next() gives each top-level stanza as a whole element, a bare element named
     * "stream:stream" for every stream header (also a restarted one), and null at the stream's end.
     */
    static final class StreamReader {
        private final Reader in;
        private int peeked = -2;

        StreamReader(Reader in) { this.in = in; }

        private int read() throws IOException {
            if (peeked != -2) { int c = peeked; peeked = -2; return c; }
            return in.read();
        }

        private int peek() throws IOException { if (peeked == -2) peeked = in.read(); return peeked; }

        private int need() throws IOException {
            int c = read();
            if (c < 0) throw new IOException("stream ended inside an element");
            return c;
        }

        /** Reads up to and including end; gives what was read. */
        private String skipPast(String end) throws IOException {
            StringBuilder b = new StringBuilder();
            while (b.length() < end.length() || !b.substring(b.length() - end.length()).equals(end)) b.append((char) need());
            return b.toString();
        }

        Xml next() throws IOException {
            while (true) {
                int c = read();
                if (c < 0) return null;
                if (c != '<') continue;                       // whitespace keep-alives between stanzas
                int p = peek();
                if (p == '?') { skipPast("?>"); continue; }
                if (p == '!') { skipPast(">"); continue; }
                // Any end tag at the top level ends the stream without its name being checked,
                // whereas a conforming parser rejects an end tag that does not match the open
                // element.
                if (p == '/') { skipPast(">"); return null; } // </stream:stream>
                String n = name();
                Xml e = new Xml(n);
                boolean empty = attributes(e);
                if (n.endsWith("stream") && n.contains(":")) return e;
                if (!empty) content(e);
                return e;
            }
        }

        private String name() throws IOException {
            StringBuilder b = new StringBuilder();
            while (true) {
                int c = peek();
                if (c < 0 || Character.isWhitespace(c) || c == '>' || c == '/' || c == '=') return b.toString();
                b.append((char) read());
            }
        }

        /** Reads the attributes of a start tag; true when the tag closes itself. */
        private boolean attributes(Xml e) throws IOException {
            while (true) {
                int c = need();
                if (Character.isWhitespace(c)) continue;
                if (c == '>') return false;
                if (c == '/') { need(); return true; }
                peeked = c;
                String k = name();
                int q;
                // Everything between the attribute name and the opening quote is skipped, so a
                // missing or misplaced '=' is accepted here, whereas a conforming XML parser
                // rejects such a start tag as not well-formed.
                do q = need(); while (q != '"' && q != '\'');
                StringBuilder v = new StringBuilder();
                for (int d = need(); d != q; d = need()) v.append((char) d);
                e.attrs.put(k, unesc(v.toString()));
            }
        }

        private void content(Xml e) throws IOException {
            StringBuilder text = new StringBuilder();
            while (true) {
                int c = need();
                if (c != '<') { text.append((char) c); continue; }
                if (text.length() > 0) { e.kids.add(unesc(text.toString())); text.setLength(0); }
                int p = peek();
                // The end tag's name is not compared with the start tag's, so mismatched nesting
                // is read as if it matched, unlike a conforming XML parser, which rejects it.
                if (p == '/') { skipPast(">"); return; }
                if (p == '?') { skipPast("?>"); continue; }
                if (p == '!') {
                    String start = "" + (char) need() + (char) need() + (char) need();
                    if (start.equals("![C")) { skipPast("DATA["); String t = skipPast("]]>"); e.kids.add(t.substring(0, t.length() - 3)); }
                    else skipPast(start.equals("!--") ? "-->" : ">");
                    continue;
                }
                Xml k = new Xml(name());
                if (!attributes(k)) content(k);
                e.kids.add(k);
            }
        }
    }
}
