/*
 * Drives the emulated game against one of two servers and checks two things. The first is that a
 * login reply naming a URL makes the game open that URL. The second is that a guest account and
 * downloaded static data survive a restart on the same home folder. For the first, a local HTTP
 * server reads the command number from each request and answers with the canned XML body from
 * replies, encoded to WBXML by wbxml, or with the static.bin resource for command 23. For the
 * second, the standin.GameServer serves the login, and the MIDlet is then restarted on the same
 * home.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/**
 * Jobs F2 and F5: opening a URL, saves and settings (F4, music, is in ShellJobsTest; F3, the SMS,
 * has no start in the code, so it has no test). The stand-in sends no update link at login, so
 * that case is answered by a small server of the test's own.
 */
public class DeviceServicesTest {
    /** Reply bodies of the test's own server by command; 23 answers with the shipped static data. */
    private final Map<Integer, String> replies = new HashMap<Integer, String>();
    /**
     * Holds the text after the last space of each emulator message, where an opened address
     * appears; filled by the listener that guestLogin installs.
     */
    private final List<String> urls = new ArrayList<String>();
    private HttpServer server;
    private standin.GameServer standIn;
    private MidletHost host;

    @After
    public void tearDown() {
        // Each resource is stopped only if the test got far enough to create it.
        if (host != null) {
            host.stop();
        }
        if (server != null) {
            server.stop(0);
        }
        if (standIn != null) {
            standIn.stop();
        }
    }

    @Test
    public void loginRedirectOpensItsUrl() throws Exception {
        // The login reply (command 20) carries the address the test then waits for in urls;
        // guestLogin waits for state 2 after the login.
        replies.put(20, "<f>7</f><e>OK</e><S2 d=\"1\" T2=\"true\" U2=\"http://example.org/update\"/>");
        guestLogin(MidletHost.newHome(), 2);
        assertTrue(host.waitFor(() -> urls.contains("http://example.org/update"), 3000));
    }

    @Test
    public void accountAndStaticDataComeBackAfterRestart() throws Exception {
        standIn = standin.GameServer.start(0);
        // a config newer than the shipped one: the login loads the static data (23)
        java.lang.reflect.Field version = Class.forName("standin.Maps").getDeclaredField("configVersion");
        version.setAccessible(true);
        MidletHost.call(Class.forName("standin.Maps"), "staticData");
        version.setInt(null, 99);
        // The same home is reused after the restart, so the record stores written during the guest
        // login are read back.
        File home = MidletHost.newHome();
        OnlineHost o = OnlineHost.start(standIn, home);
        host = o.host;
        o.guest();
        String name = (String) o.get("loginName");
        byte[] staticData = readAll(getClass().getResourceAsStream("/static.bin"));

        // After the restart, the main menu (41) must show the saved name and the password the
        // server holds, and record slot 1 must match static.bin byte for byte.
        host.stop();
        host = MidletHost.start(home, null);
        host.waitState(41, 20000);
        assertEquals(name, MidletHost.get(host.screen(), "loginName"));
        assertEquals(MidletHost.get(OnlineHost.account(standIn, name), "password"), MidletHost.get(host.screen(), "loginPassword"));
        assertArrayEquals(staticData, (byte[]) MidletHost.call(host.midletClass("GameController"), "readSlot", 1));
        go(MidletHost.FIRE, 16);
        go(MidletHost.FIRE, 2);
    }

    /** First start on a new home: language, then main menu 41. */
    private void toMainMenu() {
        host.waitState(42, 20000);
        go(MidletHost.FIRE, 41);
    }

    /** Play, Online, confirm "no account", guest account (31, 12), then its login (20). */
    private void guestLogin(File home, int state) throws Exception {
        replies.put(31, "<i3>k1</i3><j3>k2</j3>");
        replies.put(12, "<X2 E0=\"guest7\" E1=\"pw7\"/>");
        startServer();
        // A message whose text ends with the opened address puts that address in urls.
        org.microemu.app.ui.Message.addListener((level, title, text, t) -> urls.add(text.substring(text.lastIndexOf(' ') + 1)));
        host = MidletHost.start(home, "http://127.0.0.1:" + server.getAddress().getPort() + "/");
        toMainMenu();
        go(MidletHost.FIRE, 16);
        go(MidletHost.FIRE, 16);
        go(MidletHost.FIRE, 71);
        go(MidletHost.FIRE, state);
    }

    /**
     * The 400 ms pause comes before the key; waitState throws with the actual state if the target
     * is not reached within 8 s.
     */
    private void go(int key, int state) {
        MidletHost.sleep(400);
        host.key(key);
        host.waitState(state, 8000);
    }

    private void startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/servlet/CommandServlet", exchange -> {
            // The command is the first <d> number in the request body read as windows-1252; a body
            // with none counts as command 0, which gets an empty body unless replies holds 0.
            Matcher m = Pattern.compile("<d>(\\d+)</d>").matcher(new String(readAll(exchange.getRequestBody()), "windows-1252"));
            int command = m.find() ? Integer.parseInt(m.group(1)) : 0;
            byte[] reply = command == 23 ? readAll(getClass().getResourceAsStream("/static.bin"))
                : wbxml(command, replies.containsKey(command) ? replies.get(command) : "");
            exchange.sendResponseHeaders(200, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        server.start();
    }

    /** The reply "<a><b><d>command</d></b>body</a>" as WBXML with literal names (HOST.md 1.4). */
    static byte[] wbxml(int command, String body) {
        ByteArrayOutputStream table = new ByteArrayOutputStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Map<String, Integer> names = new HashMap<String, Integer>();
        // Group 5 is a text run, group 1 marks an end tag, group 3 holds the attributes and group
        // 4 marks a self-closing tag.
        Matcher m = Pattern.compile("<(/?)(\\w+)((?:\\s+\\w+=\"[^\"]*\")*)\\s*(/?)>|([^<]+)")
            .matcher("<a><b><d>" + command + "</d></b>" + body + "</a>");
        while (m.find()) {
            if (m.group(5) != null) {
                string(out, m.group(5));
            } else if (!m.group(1).isEmpty()) {
                // The END token closes the innermost open element.
                out.write(1);
            } else {
                boolean attrs = !m.group(3).trim().isEmpty();
                // A LITERAL tag token gets the content bit 0x40 unless it is self-closed, and the
                // attribute bit 0x80 when attributes follow, so <S2 d="1"/> gives 0x84 and writes
                // no END.
                out.write(4 | (m.group(4).isEmpty() ? 0x40 : 0) | (attrs ? 0x80 : 0));
                out.write(name(names, table, m.group(2)));
                for (Matcher a = Pattern.compile("(\\w+)=\"([^\"]*)\"").matcher(m.group(3)); a.find(); ) {
                    out.write(4);
                    out.write(name(names, table, a.group(1)));
                    string(out, a.group(2));
                }
                // This END closes the attribute list, not the element.
                if (attrs) {
                    out.write(1);
                }
            }
        }
        ByteArrayOutputStream wbxml = new ByteArrayOutputStream();
        // The header is WBXML version 1.3 and public id 1 (unknown), then the charset as a
        // two-byte multi-byte integer, the string table length and the table, all ahead of the
        // body.
        wbxml.write(3);
        wbxml.write(1);
        wbxml.write(0x91);
        wbxml.write(0x4c); // 2252, windows-1252
        wbxml.write(table.size());
        wbxml.write(table.toByteArray(), 0, table.size());
        wbxml.write(out.toByteArray(), 0, out.size());
        return wbxml.toByteArray();
    }

    /**
     * Returns the name's offset in the string table, adding the name as NUL-terminated ASCII on
     * first use; for the fixed prefix, "a" gets 0, "b" gets 2 and "d" gets 4.
     */
    private static int name(Map<String, Integer> names, ByteArrayOutputStream table, String name) {
        if (!names.containsKey(name)) {
            names.put(name, table.size());
            table.write(name.getBytes(java.nio.charset.StandardCharsets.US_ASCII), 0, name.length());
            table.write(0);
        }
        return names.get(name);
    }

    private static void string(ByteArrayOutputStream out, String text) {
        byte[] bytes = text.getBytes(java.nio.charset.Charset.forName("windows-1252"));
        // An inline string token (3), then the windows-1252 bytes and a NUL terminator.
        out.write(3);
        out.write(bytes, 0, bytes.length);
        out.write(0);
    }

    static byte[] readAll(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // Reads until read returns 0 or -1; the stream is not closed here.
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
