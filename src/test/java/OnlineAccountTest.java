import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.List;
import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Jobs C1-C9 (online account and session) against the stand-in server: what the client reaches and
 * what the server then holds.
 */
public class OnlineAccountTest {
    static final int BACK = -8;
    standin.GameServer server;
    OnlineHost o;

    @Before
    public void startServer() throws Exception {
        server = standin.GameServer.start(0);
    }

    @After
    public void stopAll() {
        if (o != null) {
            o.stop();
        }
        server.stop();
    }

    Object field(Object account, String name) {
        return MidletHost.get(account, name);
    }

    @Test
    public void guestAccountComesFromTheChallengeAndLogsInAtOnce() throws Exception {
        File home = MidletHost.newHome();
        o = OnlineHost.start(server, home);
        o.guest();
        String name = (String) o.get("loginName");
        Object account = OnlineHost.account(server, name);
        assertNotNull("the server made the account " + name, account);
        assertEquals(true, field(account, "guest"));
        assertEquals(true, field(account, "loggedIn"));
        assertEquals(field(account, "id"), o.get("playerId"));
        assertEquals(field(account, "password"), o.get("loginPassword"));
        // kept: after a restart the login form holds the account, and logs in
        o.stop();
        o = OnlineHost.start(server, home);
        o.online();
        o.waitState(2, 2000);
        o.press(3);
        o.waitState(4, 5000);
    }

    @Test
    public void registerSendsTheFormAndItsChoices() throws Exception {
        register("alice", "secret");
        Object alice = OnlineHost.account(server, "alice");
        assertEquals("secret", field(alice, "password"));
        assertEquals("a@b.c", field(alice, "title"));
        assertEquals(0, field(alice, "status"));
        assertEquals(2, field(alice, "race"));
        assertEquals(false, field(alice, "guest"));
        assertEquals(true, field(alice, "loggedIn"));
        assertEquals("alice", o.get("loginName"));
    }

    /**
     * A new client: the register form (7) from the online menu, filled (password twice, mail, motto,
     * lobby toggle off, the second race) and sent without a name, which the server refuses; the form
     * comes back as it was sent, and with the name it is sent again: the lobby (4).
     */
    void register(String name, String password) throws Exception {
        o = OnlineHost.start(server, MidletHost.newHome());
        o.online();
        o.row(2);
        o.waitState(7, 2000);
        o.settle();
        o.type(1, password);
        o.type(2, password);
        o.type(3, "a@b.c");
        o.type(4, "hello");
        o.press(5);
        o.focus(6);
        o.host.key(MidletHost.RIGHT);
        o.press(((Number) o.get("fieldCount")).intValue() - 1);
        assertEquals("T2 ", o.dialog(5));
        // the state-3 painter draws the form from pendingEvents under the alert
        assertEquals(password, field(((List<?>) o.get("gameState.pendingEvents")).get(1), "text"));
        o.keyTo(MidletHost.FIRE, 7);
        o.type(0, name);
        o.press(((Number) o.get("fieldCount")).intValue() - 1);
        o.waitState(4, 5000);
        o.settle();
    }

    @Test
    public void backAsksBeforeLogoutAndLoginChecksItsFields() throws Exception {
        o = OnlineHost.start(server, MidletHost.newHome());
        o.guest();
        String name = (String) o.get("loginName");
        String password = (String) o.get("loginPassword");
        o.host.key(BACK);
        o.waitState(39, 2000);
        o.host.key(MidletHost.RIGHT_SOFT);
        o.waitState(4, 2000);
        o.settle();
        o.host.key(BACK);
        o.waitState(39, 2000);
        o.host.key(MidletHost.FIRE);
        o.waitState(41, 5000);
        assertEquals(false, field(OnlineHost.account(server, name), "loggedIn"));
        o.settle();
        o.online();
        o.waitState(2, 2000);
        // empty fields are refused by the client: no request
        o.type(1, "");
        o.press(3);
        assertEquals("T78", o.dialog(4));
        o.host.key(MidletHost.FIRE);
        o.type(0, "");
        o.press(3);
        assertEquals("T77", o.dialog(4));
        o.host.key(MidletHost.FIRE);
        assertEquals(0, ((Number) o.get("server.netState")).intValue());
        // a wrong password is refused by the server, with its error text (1, the name for #)
        o.type(0, name);
        o.type(1, "wrong");
        o.press(3);
        assertEquals("T1 " + name, o.dialog(5));
        o.host.key(MidletHost.FIRE);
        o.waitState(2, 2000);
        o.type(1, password);
        o.press(3);
        o.waitState(4, 5000);
        assertEquals(true, field(OnlineHost.account(server, name), "loggedIn"));
    }

    @Test
    public void passwordReminderGoesToTheServer() throws Exception {
        o = OnlineHost.start(server, MidletHost.newHome());
        o.guest();
        String name = (String) o.get("loginName");
        o.host.key(BACK);
        o.waitState(39, 2000);
        o.host.key(MidletHost.FIRE);
        o.waitState(41, 5000);
        o.settle();
        o.online();
        o.press(2);
        o.waitState(84, 2000);
        o.settle();
        o.type(0, "nobody");
        o.type(1, "x@y.z");
        o.press(2);
        assertEquals("T3 nobody", o.dialog(5));
        o.host.key(MidletHost.FIRE);
        o.waitState(84, 2000);
        o.settle();
        o.type(0, name);
        o.type(1, "x@y.z");
        o.press(2);
        assertEquals("T355", o.dialog(70));
        assertEquals("x@y.z", field(OnlineHost.account(server, name), "reminderMail"));
    }

    @Test
    public void editAccountLoadsTheFormAndSavesIt() throws Exception {
        register("bob", "pw");
        o.row(5);
        o.waitState(11, 2000);
        o.settle();
        o.row(2);
        o.waitState(10, 5000);
        o.settle();
        List<?> form = (Vector<?>) o.get("gameState.items");
        assertEquals("bob", field(form.get(0), "text"));
        assertEquals("a@b.c", field(form.get(3), "text"));
        assertEquals(1, field(form.get(8), "selectedIndex"));
        o.type(4, "new motto");
        o.press(6);
        o.press(((Number) o.get("fieldCount")).intValue() - 1);
        assertEquals("T283", o.dialog(8));
        Object bob = OnlineHost.account(server, "bob");
        assertEquals("new motto", field(bob, "motto"));
        assertEquals("pw", field(bob, "password"));
        assertEquals(2, field(bob, "race"));
        assertEquals(true, field(bob, "active"));
        // the form shows what was saved, so saving again keeps it; a name changed alone is sent
        o.keyTo(MidletHost.FIRE, 10);
        o.type(0, "bobby");
        o.press(((Number) o.get("fieldCount")).intValue() - 1);
        assertEquals("T283", o.dialog(8));
        assertEquals(true, field(bob, "active"));
        assertEquals("bobby", field(bob, "name"));
    }

    @Test
    public void theSessionKeepsAliveAndShowsTheServersNewsWithTheirLink() throws Exception {
        List<String> opened = new Vector<String>();
        org.microemu.app.ui.Message.addListener((level, title, text, t) -> opened.add(text.substring(text.lastIndexOf(' ') + 1)));
        int bob = OnlineHost.guestAccount(server);
        // heartbeats (30) every second while idle in the lobby
        MidletHost.set(server, "heartbeatSeconds", 1);
        o = OnlineHost.start(server, MidletHost.newHome());
        o.guest();
        Object me = OnlineHost.account(server, (String) o.get("loginName"));
        long seen = (Long) field(me, "seen");
        assertTrue("heartbeat", o.host.waitFor(() -> (Long) field(me, "seen") > seen, 3000));
        // another player invites this one: the next reply carries the news (Q2)
        OnlineHost.post(server, "<a><b><d>1</d><f>" + bob + "</f><e>0</e></b><g><u>Duel</u><z1>5</z1><K1>1440</K1><s2>0</s2>"
            + "<h0><j0><B1>1</B1><u>" + o.get("loginName") + "</u></j0></h0></g></a>");
        assertTrue(o.dialog(48).endsWith(" - Duel: changed"));
        // it stays until answered, while heartbeats fall due
        MidletHost.sleep(1500);
        o.dialog(48);
        assertTrue(opened.isEmpty());
        o.host.key(MidletHost.FIRE);
        assertTrue("the link opened", o.host.waitFor(() -> opened.contains("http://127.0.0.1:" + server.port() + "/game/1"), 3000));
    }
}
