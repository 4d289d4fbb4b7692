/*
 * A plain stand-in of the game's server, for running and testing the client here: the real server
 * (the servlet at the JAD's Servlet-URL) is not rebuilt. It answers each request type of
 * RecordCodec.typeTable in the form the client reads: a WBXML status document written with kXML2
 * and ProtocolTags' tables, or, for 72, the binary blocks. Menus come from /menus.txt and cards
 * from /cards.txt (stubs/data). Accounts live in memory, and also in a file when main is given one
 * (Java serialization, read at start, written after each request). Start: main [port [file]], port
 * 18095 by default.
 */
package stubs;

import app.data2.PayloadBuilder;
import app.data2.RecordCodec;
import app.protocol.ProtocolTags;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.*;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import javax.imageio.ImageIO;
import org.kxml2.io.KXmlParser;
import org.kxml2.wap.Wbxml;
import org.kxml2.wap.WbxmlSerializer;
import org.xmlpull.v1.XmlPullParser;

public class StandInServer {
    public static final int DEFAULT_PORT = 18095;

    /** One request as received; payloadOk tells whether its payload matched. */
    public static class Request {
        public final int type;
        public final long time;
        public final String receiver, line, input, text;
        public final boolean payloadOk;

        Request(int type, long time, String receiver, String line, String input, String text, boolean ok) {
            this.type = type; this.time = time; this.receiver = receiver;
            this.line = line; this.input = input; this.text = text; this.payloadOk = ok;
        }

        public String toString() {
            return type + " " + receiver + " line=" + line + " input=" + input + " text=" + text + (payloadOk ? "" : " BAD PAYLOAD");
        }
    }

    /** A message or a diary entry. */
    public static class Msg implements Serializable {
        public final int id;
        public final String from;
        public volatile String text;
        public volatile boolean isNew;

        Msg(int id, String from, String text, boolean isNew) {
            this.id = id; this.from = from; this.text = text; this.isNew = isNew;
        }
    }

    /** An account, keyed by phone; password is null until its first login (64). */
    public static class Account implements Serializable {
        public final String id;
        public volatile String password, nickname;
        public volatile byte[] cert;
        public volatile int xp;
        public final List<Msg> messages = new CopyOnWriteArrayList<>(), diary = new CopyOnWriteArrayList<>();
        public final List<String> friends = new CopyOnWriteArrayList<>();
        /** Question ranges (-19 node id) and services (-28 token) chosen; absent: the data's default. */
        public final Map<Integer, Boolean> ranges = new ConcurrentHashMap<>();
        public final Map<String, Boolean> services = new ConcurrentHashMap<>();
        /** Card sequence -> level, from the last 73. */
        public final Map<Integer, Integer> levels = new ConcurrentHashMap<>();
        /** The last deck dealt (71): rows of cards.txt. */
        public volatile List<String[]> deck = new ArrayList<>();

        Account(String id) {
            this.id = id;
            nickname = "新手" + id.substring(Math.max(0, id.length() - 4));
        }
    }

    public final List<Request> received = Collections.synchronizedList(new ArrayList<Request>());
    public final Map<String, Account> accounts = new ConcurrentHashMap<>();
    public boolean verbose;
    private final List<String[]> menus = rows("/menus.txt"), cards = rows("/cards.txt");
    private final HttpServer http;
    private final SecureRandom random = new SecureRandom();
    private int nextId = 5000;
    private File file;
    private static byte[] png;

    public StandInServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::exchange);
    }

    public static StandInServer start(int port) throws IOException {
        StandInServer s = new StandInServer(port);
        s.start();
        return s;
    }

    public void start() { http.start(); }

    public void stop() { http.stop(0); }

    /** The bound port (useful with port 0). */
    public int port() { return http.getAddress().getPort(); }

    public Account account(String id) { return accounts.computeIfAbsent(id, Account::new); }

    public static void main(String[] args) throws IOException {
        StandInServer s = new StandInServer(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
        s.verbose = true;
        if (args.length > 1) s.keepIn(new File(args[1]));
        s.start();
        System.out.println("stand-in server on http://127.0.0.1:" + s.port() + "/");
    }

    /** Reads the accounts and the next message id from f when it is there; they are written to it after each request. */
    @SuppressWarnings("unchecked")
    private synchronized void keepIn(File f) throws IOException {
        file = f;
        if (f.isFile()) try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(f))) {
            accounts.putAll((Map<String, Account>) in.readObject());
            nextId = in.readInt();
        } catch (ClassNotFoundException e) {
            throw new IOException(e);
        }
    }

    private synchronized void save() throws IOException {
        if (file == null) return;
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
            out.writeObject(accounts);
            out.writeInt(nextId);
        }
    }

    private void exchange(HttpExchange ex) throws IOException {
        ByteArrayOutputStream in = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = ex.getRequestBody().read(buf)) > 0; ) in.write(buf, 0, n);
        byte[] reply;
        try {
            reply = handle(in.toByteArray());
            save();
        } catch (Exception e) {
            if (verbose) e.printStackTrace();
            reply = fail("格式錯誤");
        }
        ex.getResponseHeaders().set("Content-Type", "application/vnd.wap.wbxml");
        ex.sendResponseHeaders(200, reply.length);
        ex.getResponseBody().write(reply);
        ex.close();
    }

    private synchronized byte[] handle(byte[] body) throws IOException {
        Vector v = RecordCodec.splitRecords(body);
        byte[][] c = new byte[7][];
        for (int i = 0; i < 7; i++) c[i] = (byte[]) v.elementAt(i);
        String receiver = str(c[0]), line = str(c[4]), input = str(c[5]), text = str(c[6]);
        int type = RecordCodec.typeCodeFor(str(c[3]));
        Account a = accounts.get(type == 64 ? line : receiver);
        boolean known = a != null && a.password != null;
        byte[] key = (type == 64 ? "king" : known ? a.password : "").getBytes(StandardCharsets.UTF_8);
        boolean ok = Arrays.equals(c[2], PayloadBuilder.buildPayload(type == 64 ? null : known ? a.cert : null, key, c[1], c[3], c[4], c[5], c[6]));
        Request r = new Request(type, RecordCodec.readLong(c[1]), receiver, line, input, text, ok);
        received.add(r);
        if (verbose) System.out.println(r);

        String err = type < 0 ? "不明的要求" : type != 64 && !known ? "帳號不存在,請重新登入"
            : !ok ? (type == 64 ? "資料驗證失敗" : "密碼錯誤,請重新登入")
            : type == 64 && known && !a.password.equals(input) ? "密碼錯誤" : null;
        if (err != null) return fail(err);

        String msg = "";
        List<String[]> tree = null;
        switch (type) {
            case 64:
                if (!known) firstLogin(a = account(line), input);
                a.cert = new byte[8 + random.nextInt(9)];
                random.nextBytes(a.cert);
                return status("1", "", a, true, true, null, null);
            case 65:
                return status("1", "", a, true, false, null, null);
            case 66:
                a.nickname = input;
                a.password = text;
                msg = "已更改";
                break;
            case 67:
                tree = list(a, num(line), line.equals("-27") && input.startsWith("11") ? -27 : num(input), text);
                if (tree == null) return fail("查無此項目");
                break;
            case 68:
                if (!text.isEmpty()) {
                    a.diary.add(new Msg(nextId++, a.id, text, false));
                    String[] kv = input.split(",");
                    for (int i = 0; i + 1 < kv.length; i += 2) {
                        int f = kv[i + 1].equals("1") ? num(kv[i]) - 1000 : -1;
                        if (kv[i].equals("all")) for (String p : a.friends) deliver(p, a.id, text);
                        else if (f >= 0 && f < a.friends.size()) deliver(a.friends.get(f), a.id, text);
                    }
                }
                msg = "已送出";
                break;
            case 69:
                String[] kv = input.split(",");
                for (int i = 0; i + 1 < kv.length; i += 2) {
                    int id = num(kv[i]);
                    if (line.equals("-18")) a.ranges.put(id, kv[i + 1].equals("1"));
                    else if (kv[i + 1].equals("1")) {
                        a.messages.removeIf(m -> m.id == id);
                        a.diary.removeIf(m -> m.id == id);
                    }
                }
                break;
            case 71:
                a.deck = new ArrayList<>(cards.subList(0, Math.max(1, Math.min(cards.size(), num(input) > 0 ? num(input) : 3))));
                return status("1", "", a, false, false, null, a.deck);
            case 72:
                return blocks(a.deck);
            case 73:
                String[] p = input.split(",");
                if (p.length > 1) a.xp = num(p[1]);
                for (int i = 2; i + 1 < p.length; i += 2) a.levels.put(num(p[i]), num(p[i + 1]));
                break;
            case 74:
                Msg entry = null;
                for (Msg m : a.diary) if (String.valueOf(m.id).equals(line)) entry = m;
                if (entry != null) entry.text = text;
                else if (!input.isEmpty()) deliver(input, a.id, text);
                msg = "已寄出";
                break;
            case 75:
                String phone = input.matches("\\d{10}") ? input : null;
                for (String[] n : menus) if (phone == null && n[1].equals(input) && n[5].matches("\\d{10}")) phone = n[5];
                if (phone == null) return fail("手機號碼錯誤");
                if (!phone.equals(a.id) && !a.friends.contains(phone)) a.friends.add(phone);
                msg = "已加為好友";
                break;
            case 77:
                if (text.matches("\\d{10}")) deliver(text, a.id, a.nickname + "推薦你一起來學習不累!");
                msg = "已寄出推薦";
                break;
            case 78:
            case 79:
                a.services.put(input, type == 78);
                msg = type == 78 ? "已申請" : "已取消";
                break;
            default: // 70 cc, 76 fd: only logged
        }
        return status("1", msg, a, false, false, tree, null);
    }

    private void firstLogin(Account a, String password) {
        a.password = password;
        String f = "0911000111";
        if (!a.id.equals(f)) a.friends.add(f);
        a.messages.add(new Msg(nextId++, f, "歡迎加入!有空一起挑戰吧。", false));
        a.messages.add(new Msg(nextId++, f, "今天的成語題好難,你答對幾題?", true));
        a.diary.add(new Msg(nextId++, a.id, "今天開始用學習不累,加油!", false));
    }

    private void deliver(String to, String from, String text) {
        account(to).messages.add(new Msg(nextId++, from, text, true));
    }

    /** The 67 list: the node itself, then its children; null for an unknown node. */
    private List<String[]> list(Account a, int type, int id, String query) {
        List<String[]> l = new ArrayList<>();
        for (String[] n : menus) if (num(n[1]) == id && num(n[2]) == type) { l.add(n); break; }
        if (l.isEmpty()) return null;
        if (id == -2) for (Msg m : a.messages) {
            l.add(node(m.id, m.isNew ? -6 : -7, m.text, m.from, ""));
            m.isNew = false;
        }
        if (id == -15) for (Msg m : a.diary) l.add(node(m.id, -16, m.text, a.id, ""));
        if (id == -8 || id == -10) for (int i = 0; i < a.friends.size(); i++) {
            String f = a.friends.get(i);
            l.add(new String[] {"", "" + (1000 + i), "-9", account(f).nickname + " " + f, "", f, "false"});
        }
        for (String[] n : menus) {
            if (!n[0].equals("" + id) || id == -25 && !query.isEmpty() && !(n[3] + n[4]).contains(query)) continue;
            Boolean chosen = n[2].equals("-19") ? a.ranges.get(num(n[1])) : n[2].equals("-28") ? a.services.get(n[5]) : null;
            l.add(chosen == null ? n : new String[] {n[0], n[1], n[2], n[3], n[4], n[5], chosen.toString()});
        }
        return l;
    }

    private static String[] node(int id, int type, String text, String msbn, String subscribed) {
        return new String[] {"", "" + id, "" + type, text.length() > 8 ? text.substring(0, 8) + "…" : text, text, msbn, subscribed};
    }

    private byte[] fail(String why) throws IOException {
        return status("0", why, null, false, false, null, null);
    }

    /** A status document holding, as asked, the profile, a fresh cert, a ctree and a deck. */
    private byte[] status(String rcode, String rmsg, Account a, boolean profile, boolean cert, List<String[]> tree, List<String[]> deck) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        WbxmlSerializer s = serializer(out);
        tag(s, "status", "rcode", rcode, "rmsg", rmsg);
        if (profile) {
            int unread = 0;
            for (Msg m : a.messages) if (m.isNew) unread++;
            tag(s, "profile", "gid", "user", "nickname", a.nickname, "daysremain", "30", "numnewmsgs", "" + unread,
                "nummsgs", "" + a.messages.size(), "numfrndra", "" + a.friends.size(), "numfrndla", "20", "numfrndba", "0", "xp", "" + a.xp);
            s.endTag(null, "profile");
        }
        if (cert) opaque(s, "cert", a.cert);
        if (tree != null) {
            int n = tree.size();
            tag(s, "ctree", "qty", "" + n);
            String[] root = tree.get(0);
            tag(s, "element", "address", root[1], "type", root[2], "title", root[3], "pindex", n > 1 ? "1" : null);
            s.endTag(null, "element");
            for (int k = 1; k < n; k++) {
                String[] e = tree.get(k);
                tag(s, "element", "address", e[1], "type", e[2], "title", e[3], "lindex", "" + (k - 1), "rindex", k + 1 < n ? "" + (k + 1) : "-1",
                    "msbn", e[5], "detail", e[4], "subscribed", e[6]);
                s.endTag(null, "element");
            }
            s.endTag(null, "ctree");
        }
        if (deck != null) {
            tag(s, "deck", "qty", "" + deck.size());
            for (String[] c : deck) {
                String[] candidates = c[5].split(";");
                tag(s, "card", "address", c[0], "type", "1", "numcandidates", "" + candidates.length, "answer", c[2]);
                opaque(s, "question", doc(c[4]));
                opaque(s, "hint", doc(c[3]));
                for (int i = 0; i < candidates.length; i++) {
                    tag(s, "candidate", "index", "" + i);
                    s.text(candidates[i]);
                    s.endTag(null, "candidate");
                }
                s.endTag(null, "card");
            }
            s.endTag(null, "deck");
        }
        s.endTag(null, "status");
        s.endDocument();
        return out.toByteArray();
    }

    /** A question or hint text: the markup of cards.txt inside P, as WBXML. */
    private static byte[] doc(String markup) throws IOException {
        try {
            KXmlParser p = new KXmlParser();
            p.setInput(new StringReader("<P>" + markup + "</P>"));
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            WbxmlSerializer s = serializer(out);
            for (int e = p.next(); e != XmlPullParser.END_DOCUMENT; e = p.next()) {
                if (e == XmlPullParser.START_TAG) {
                    s.startTag(null, p.getName());
                    for (int i = 0; i < p.getAttributeCount(); i++) s.attribute(null, p.getAttributeName(i), p.getAttributeValue(i));
                } else if (e == XmlPullParser.TEXT) s.text(p.getText());
                else if (e == XmlPullParser.END_TAG) s.endTag(null, p.getName());
            }
            s.endDocument();
            return out.toByteArray();
        } catch (org.xmlpull.v1.XmlPullParserException e) {
            throw new IOException(e);
        }
    }

    /** The 72 reply: a leading int, then per card a PNG (or nothing) and an empty blob. */
    private static byte[] blocks(List<String[]> deck) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(out);
        d.writeInt(deck.size());
        for (String[] c : deck) {
            byte[] pic = c[1].equals("1") ? png() : new byte[0];
            d.writeInt(pic.length);
            d.write(pic);
            d.writeInt(0);
        }
        return out.toByteArray();
    }

    private static synchronized byte[] png() throws IOException {
        if (png == null) {
            BufferedImage img = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = img.createGraphics();
            g.setColor(Color.WHITE);
            g.fillRect(0, 0, 40, 30);
            g.setColor(Color.RED);
            g.fillOval(8, 3, 24, 24);
            g.dispose();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(img, "png", out);
            png = out.toByteArray();
        }
        return png;
    }

    private static WbxmlSerializer serializer(OutputStream out) throws IOException {
        WbxmlSerializer s = new WbxmlSerializer();
        // kXML2 2.3.0 files the part after a string's last space in its string table at a char
        // offset, which is wrong after non-ASCII text: "新手0111 0911000111" then "0911000111" reads
        // back as "111 0911000111". With nothing kept in the table, each string is written anew.
        try {
            Field table = WbxmlSerializer.class.getDeclaredField("stringTable");
            table.setAccessible(true);
            table.set(s, new Hashtable<Object, Object>() {
                public synchronized Object put(Object key, Object value) { return null; }
            });
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        s.setTagTable(0, ProtocolTags.elementNames);
        s.setAttrStartTable(0, ProtocolTags.attributeNames);
        s.setAttrValueTable(0, ProtocolTags.valueStrings);
        s.setOutput(out, "UTF-8");
        s.startDocument("UTF-8", null);
        return s;
    }

    /** Starts a tag with the attributes given as name, value pairs; null or empty values are left out. */
    private static void tag(WbxmlSerializer s, String name, String... attributes) throws IOException {
        s.startTag(null, name);
        for (int i = 0; i < attributes.length; i += 2)
            if (attributes[i + 1] != null && (attributes[i + 1].length() > 0 || name.equals("status")))
                s.attribute(null, attributes[i], attributes[i + 1]);
    }

    private static void opaque(WbxmlSerializer s, String name, byte[] data) throws IOException {
        s.startTag(null, name);
        s.writeWapExtension(Wbxml.OPAQUE, data);
        s.endTag(null, name);
    }

    private static List<String[]> rows(String resource) {
        List<String[]> rows = new ArrayList<>();
        try (BufferedReader r = new BufferedReader(new InputStreamReader(StandInServer.class.getResourceAsStream(resource), StandardCharsets.UTF_8))) {
            for (String l; (l = r.readLine()) != null; )
                if (!l.startsWith("#") && !l.trim().isEmpty()) rows.add(l.split("\\|", -1));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return rows;
    }

    private static String str(byte[] b) { return new String(b, StandardCharsets.UTF_8); }

    private static int num(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return Integer.MIN_VALUE;
        }
    }
}
