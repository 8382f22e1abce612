import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Vector;

import org.junit.After;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/**
 * The rules the online jobs rest on: tag codes, WBXML replies, retries and the commands that are
 * not retried, the 120 s timeout, and the error ids the client acts on (55 kicked, 71 banned).
 */
public class OnlineRulesTest {
    standin.GameServer server;
    HttpServer down;
    OnlineHost o;
    final List<String> posts = new Vector<String>();

    @After
    public void stopAll() {
        if (o != null) {
            o.stop();
        }
        if (server != null) {
            server.stop();
        }
        if (down != null) {
            down.stop(0);
        }
    }

    @Test
    public void tagNamesAndCodesAreEachOthersReverseUpTo571() {
        // the scratch buffers the MIDlet makes at its start
        GameScreen.logBuffer = new StringBuffer();
        GameScreen.textBuffer = new StringBuffer();
        assertEquals("a", ServerProtocol.tagName((short) 0));
        assertEquals("Z", ServerProtocol.tagName((short) 51));
        assertEquals("a0", ServerProtocol.tagName((short) 52));
        assertEquals("Q2", ServerProtocol.tagName((short) 198));
        assertEquals("Z9", ServerProtocol.tagName((short) 571));
        for (short code = 0; code <= 571; code++) {
            assertEquals(code, ServerProtocol.tagCode(ServerProtocol.tagName(code)));
        }
        assertNotEquals(572, ServerProtocol.tagCode(ServerProtocol.tagName((short) 572)));
    }

    @Test
    public void wbxmlRepliesAreReadByTagCode() {
        // <a><b><d>20</d></b><f>17</f><N2 d="5" p="b"+"ob"/><e>(0x80)</e><x/></a>, names from the string table
        byte[] reply = bytes(3, 1, 0x6A, 18, 'a', 0, 'b', 0, 'd', 0, 'f', 0, 'e', 0, 'N', '2', 0, 'p', 0, 'o', 'b', 0,
            0x44, 0, 0x44, 2, 0x44, 4, 3, '2', '0', 0, 1, 1,
            0x44, 6, 3, '1', '7', 0, 1,
            0x84, 10, 4, 4, 3, '5', 0, 4, 13, 3, 'b', 0, 0x83, 15, 1,
            0x44, 8, 3, 0x80, 0, 1,
            0x05, 1);
        WbxmlParser parser = new WbxmlParser();
        parser.setInput(reply);
        parser.nextSkippingWhitespace();
        assertTrue(parser.findStartTag((short) 0) != -1);
        String id = null, text = null, error = null, param = null;
        List<String> others = new Vector<String>();
        for (int token = parser.nextSkippingWhitespace(); !parser.isEndTagNamed(token, (short) 0); token = parser.nextSkippingWhitespace()) {
            if (parser.isStartTagNamed(token, (short) 5)) {
                parser.nextContent();
                id = parser.getText();
            } else if (parser.isStartTagNamed(token, (short) 195)) {
                error = parser.getAttributeValue((short) 3);
                param = parser.getAttributeValue((short) 15);
            } else if (parser.isStartTagNamed(token, (short) 4)) {
                parser.nextContent();
                text = parser.getText();
            } else if (token == 2) {
                others.add(parser.getName());
            }
        }
        // a tag that is not LITERAL has no name
        assertEquals("[b, d, null]", others.toString());
        assertEquals("17", id);
        assertEquals("5", error);
        assertEquals("bob", param);
        assertEquals("\u20ac", text);
    }

    static byte[] bytes(int... values) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int v : values) {
            out.write(v);
        }
        return out.toByteArray();
    }

    /** A server on a free port that counts the posts by command and answers each with the status, or not at all (0). */
    int downServer(int status) throws Exception {
        down = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        down.createContext("/servlet/CommandServlet", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), "windows-1252");
            posts.add(body.replaceAll(".*?<d>(\\d+)</d>.*", "$1"));
            if (status == 0) {
                MidletHost.sleep(20000);
            }
            exchange.sendResponseHeaders(status == 0 ? 500 : status, -1);
            exchange.close();
        });
        down.start();
        return down.getAddress().getPort();
    }

    static OnlineHost start(int port) throws Exception {
        return OnlineHost.start(port, MidletHost.newHome());
    }

    @Test
    public void aServerDownGivesTheNetworkErrorAfterFivePostsButLoginOnceAndRetryWorksOnceItIsUp() throws Exception {
        int port = downServer(500);
        o = start(port);
        o.online();
        // login (20) is not posted again
        o.row(1);
        o.waitState(2, 2000);
        o.settle();
        o.type(0, "alice");
        o.type(1, "secret");
        o.press(3);
        assertEquals("T280", o.dialog(3));
        assertEquals("[20]", posts.toString());
        o.host.key(MidletHost.RIGHT_SOFT);
        o.waitState(2, 2000);
        o.settle();
        o.host.key(MidletHost.RIGHT_SOFT);
        o.waitState(16, 2000);
        o.settle();
        o.row(0);
        o.host.key(MidletHost.FIRE);
        o.waitState(71, 2000);
        o.settle();
        // the guest account's challenge (31) is posted five times
        posts.clear();
        o.row(0);
        o.dialog(3);
        assertEquals("[31, 31, 31, 31, 31]", posts.toString());
        for (int cmd : new int[] {1, 9, 20}) {
            assertEquals("command " + cmd, false, MidletHost.call(o.get("server"), "isRetryable", (byte) cmd));
        }
        // the server comes up: Retry posts the challenge again and the account is made
        down.stop(0);
        down = null;
        server = standin.GameServer.start(port);
        o.host.key(MidletHost.FIRE);
        o.waitState(4, 5000);
    }

    @Test
    public void aRequestUnansweredFor120SecondsFailsWithoutRetry() throws Exception {
        o = start(downServer(0));
        o.online();
        o.row(0);
        assertTrue(o.host.waitFor(() -> posts.size() == 1, 3000));
        MidletHost.sleep(1000);
        assertEquals(1, ((Number) o.get("server.netState")).intValue());
        // the clock of the request in flight reaches 120 s
        MidletHost.set(o.get("server"), "waitedMs", 120000);
        assertEquals("T280", o.dialog(3));
        assertEquals(1, posts.size());
    }

    @Test
    public void aKickedPlayerGoesToTheLoginFormAndABannedOneToTheLobby() throws Exception {
        server = standin.GameServer.start(0);
        int bob = OnlineHost.guestAccount(server);
        o = OnlineHost.start(server, MidletHost.newHome());
        o.guest();
        o.startGameWith(server, bob);
        // the other player boots this one, whose turn time has run out (8); the next poll is refused with 55
        MidletHost.set(OnlineHost.game(server, 1), "turnBegan", 0L);
        OnlineHost.post(server, "<a><b><d>8</d><f>" + bob + "</f><e>0</e></b><g><n>1</n><l1>" + o.get("playerId") + "</l1></g></a>");
        MidletHost.set(o.screen, "turnCounter", 500);
        o.waitState(2, 5000);
        assertEquals(null, o.get("battleView"));
        // banned (71) in the next game: back to the lobby, the battle dropped
        o.press(3);
        o.waitState(4, 5000);
        o.settle();
        o.startGameWith(server, bob);
        MidletHost.set(OnlineHost.account(server, (String) o.get("loginName")), "banned", true);
        o.waitState(4, 5000);
        assertEquals(null, o.get("battleView"));
    }
}
