import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Set;
import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Jobs D1-D14 (online lobby, games and community) against the stand-in: the screens reached and
 * what the server then holds. Other players are accounts made on the same server.
 */
public class OnlineLobbyTest {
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

    void lobby() throws Exception {
        o = OnlineHost.start(server, MidletHost.newHome());
        o.guest();
    }

    Object me() {
        return OnlineHost.account(server, (String) o.get("loginName"));
    }

    List<?> rows() {
        return (Vector<?>) o.get("screenRenderer.rowItems");
    }

    /** Opens the popup of the selected player row and chooses an entry of it. */
    void popup(String entry) {
        o.host.key(MidletHost.FIRE);
        o.settle();
        o.row(OnlineHost.rowOf(o.get("activeMenu"), entry));
    }

    @Test
    public void rankingPagesProfileAndFriends() throws Exception {
        for (int i = 0; i < 11; i++) {
            OnlineHost.guestAccount(server);
        }
        lobby();
        o.row(4);
        o.waitState(12, 2000);
        o.settle();
        o.row(2);
        o.waitState(24, 3000);
        assertEquals(10, rows().size());
        assertEquals(2, o.get("tabCount"));
        o.settle();
        // the second page (18, g1 1)
        o.host.key(MidletHost.RIGHT);
        assertTrue(o.host.waitFor(() -> rows().size() == 2 && o.state() == 24, 3000));
        assertEquals(1, o.get("counter"));
        o.settle();
        Object row = rows().get(0);
        String name = (String) MidletHost.get(row, "name");
        // the player's profile (15)
        popup("T404");
        o.waitState(15, 3000);
        assertEquals(name, MidletHost.get(o.host.midletClass("ScreenRenderer"), "selectedRecord.name"));
        o.host.key(MidletHost.RIGHT_SOFT);
        o.waitState(24, 3000);
        o.settle();
        // add as a friend (27), then the friends list (17) and remove (28)
        popup("T311");
        assertTrue(o.host.waitFor(() -> ((Set<?>) MidletHost.get(me(), "friends")).size() == 1, 3000));
        o.waitState(24, 3000);
        o.settle();
        o.host.key(BACK);
        o.waitState(12, 2000);
        o.settle();
        o.row(1);
        o.waitState(23, 3000);
        assertEquals(1, rows().size());
        assertEquals(name, MidletHost.get(rows().get(0), "name"));
        o.settle();
        popup("T365");
        assertTrue(o.host.waitFor(() -> ((Set<?>) MidletHost.get(me(), "friends")).isEmpty(), 3000));
        assertTrue(o.host.waitFor(() -> rows().isEmpty() && o.state() == 23, 3000));
    }

    /** A game of that player on the map of that code, with the seats (j0) besides the creator's. */
    static void newGame(standin.GameServer server, int by, String name, int minutes, int map, String seats) {
        OnlineHost.post(server, "<a><b><d>1</d><f>" + by + "</f><e>0</e></b><g><u>" + name + "</u><z1>" + map + "</z1><K1>" + minutes
            + "</K1><s2>0</s2><h0>" + seats + "</h0></g></a>");
    }

    @Test
    public void openGamesAreFilteredShownWithTheirSeatsAndJoined() throws Exception {
        int bob = OnlineHost.guestAccount(server);
        newGame(server, bob, "Slow game", 1440, 5, "<j0><B1>0</B1></j0>");
        newGame(server, bob, "Fast game", 10, 5, "<j0><B1>0</B1></j0>");
        lobby();
        o.row(2);
        o.waitState(19, 3000);
        assertEquals(2, ((Vector<?>) o.get("entries")).size());
        o.settle();
        // the filter popup, on its entry that sends no filter: games of 10 minutes a turn (10, q3 3)
        o.host.key(MidletHost.LEFT_SOFT);
        o.settle();
        assertEquals(5, MidletHost.get(o.get("activeMenu"), "selectedIndex"));
        o.row(3);
        assertTrue(o.host.waitFor(() -> o.state() == 19 && ((Vector<?>) o.get("entries")).size() == 1, 3000));
        assertEquals("Fast game", String.valueOf(((Vector<?>) o.get("entries")).get(0)));
        o.settle();
        // its seats (51); fire on bob's shows the map (3, 70), Back returns to them
        o.keyTo(MidletHost.FIRE, 51);
        Object[] seats = (Object[]) o.get("screenRenderer.mainList.frames");
        assertEquals("guest" + bob, MidletHost.get(seats[0], "image.name"));
        o.keyTo(MidletHost.FIRE, 1);
        assertEquals(true, o.get("battleView.multiplayer"));
        MidletHost.sleep(1000); // the map takes keys after its first frames
        o.keyTo(MidletHost.RIGHT_SOFT, 51);
        // the open seat, taken with the second race (52, then 4 with the seat)
        o.host.key(MidletHost.DOWN);
        o.keyTo(MidletHost.FIRE, 52);
        o.host.key(MidletHost.RIGHT);
        o.host.key(MidletHost.LEFT_SOFT);
        o.dialog(39);
        Object seat = ((Object[]) MidletHost.get(OnlineHost.game(server, 2), "seats"))[1];
        assertEquals(me(), MidletHost.get(seat, "account"));
        assertEquals(2, MidletHost.get(seat, "race"));
    }

    @Test
    public void theMapOfAGameWhoseFirstSeatIsOpenIsShownAndItsSeatsStayTheirs() throws Exception {
        int bob = OnlineHost.guestAccount(server);
        int carol = OnlineHost.guestAccount(server);
        // bob's game, which carol joins and bob then leaves: its first seat is open
        newGame(server, bob, "Left", 1440, 8, "<j0><B1>0</B1></j0><j0><B1>0</B1></j0>");
        OnlineHost.post(server, "<a><b><d>4</d><f>" + carol + "</f><e>0</e></b><g><n>1</n><x2>3</x2><N1>1</N1></g></a>");
        OnlineHost.post(server, "<a><b><d>2</d><f>" + bob + "</f><e>0</e></b><g><n>1</n></g></a>");
        lobby();
        o.row(2);
        o.waitState(19, 3000);
        o.settle();
        MidletHost.call(o.host.screen(), "paint", javax.microedition.lcdui.Image.createImage(240, 320).getGraphics());
        // its seats (51); fire on carol's shows the map (3, 70) from her seat, Back returns to them unchanged
        o.keyTo(MidletHost.FIRE, 51);
        o.host.key(MidletHost.DOWN);
        o.keyTo(MidletHost.FIRE, 1);
        assertEquals(true, o.get("battleView.multiplayer"));
        MidletHost.sleep(1000);
        o.keyTo(MidletHost.RIGHT_SOFT, 51);
        Object[] seats = (Object[]) o.get("screenRenderer.mainList.frames");
        assertEquals(carol, MidletHost.get(seats[1], "image.id"));
    }

    @Test
    public void theReservedSeatIsAnsweredAndATakenOneKickedOnTheSeatScreens() throws Exception {
        int bob = OnlineHost.guestAccount(server);
        int carol = OnlineHost.guestAccount(server);
        lobby();
        int me = (Integer) o.get("playerId");
        // bob's game with a seat reserved for this player, and this player's own, whose first open seat carol takes
        newGame(server, bob, "Bob's", 1440, 8, "<j0><B1>0</B1></j0><j0><B1>1</B1><u>guest" + me + "</u></j0>");
        newGame(server, me, "Mine", 1440, 8, "<j0><B1>0</B1></j0><j0><B1>0</B1></j0>");
        OnlineHost.post(server, "<a><b><d>4</d><f>" + carol + "</f><e>0</e></b><g><n>2</n><x2>3</x2><N1>1</N1></g></a>");
        o.row(0);
        o.waitState(62, 3000);
        // the news of both games
        o.dialog(48);
        while (o.host.waitFor(() -> Boolean.TRUE.equals(o.get("inDialog")), 1000)) {
            o.host.key(MidletHost.RIGHT_SOFT);
        }
        // bob's game waits for players: its seats (51), the reserved one answered (59, then 4 without a seat)
        o.keyTo(MidletHost.FIRE, 51);
        o.host.key(MidletHost.DOWN);
        o.host.key(MidletHost.DOWN);
        o.keyTo(MidletHost.FIRE, 59);
        o.host.key(MidletHost.LEFT_SOFT);
        o.dialog(39);
        Object[] seats = (Object[]) MidletHost.get(OnlineHost.game(server, 1), "seats");
        assertEquals(1, MidletHost.get(seats[2], "format"));
        // back to my games: the own game's taken seat is kicked (t323, 8) and shows open again
        o.keyTo(MidletHost.FIRE, 59);
        o.keyTo(MidletHost.RIGHT_SOFT, 51);
        o.keyTo(MidletHost.RIGHT_SOFT, 62);
        o.host.key(MidletHost.DOWN);
        o.keyTo(MidletHost.FIRE, 51);
        o.host.key(MidletHost.DOWN);
        o.host.key(MidletHost.LEFT_SOFT);
        seats = (Object[]) MidletHost.get(OnlineHost.game(server, 2), "seats");
        Object seat = seats[1];
        assertTrue(o.host.waitFor(() -> MidletHost.get(seat, "account") == null && o.state() == 51, 3000));
        assertEquals(null, MidletHost.get(((Object[]) o.get("screenRenderer.mainList.frames"))[1], "image"));
    }

    @Test
    public void aPlayerOfAListIsChallengedToANewGame() throws Exception {
        int bob = OnlineHost.guestAccount(server);
        lobby();
        o.row(4);
        o.waitState(12, 2000);
        o.settle();
        o.row(2);
        o.waitState(24, 3000);
        o.settle();
        // rows: bob, then this player
        popup("T761");
        o.mapForm(3000);
        // the form shows the seat as it is sent
        assertEquals("guest" + bob, MidletHost.get(((Vector<?>) o.get("gameState.items")).get(10), "text"));
        o.host.key(MidletHost.LEFT_SOFT);
        o.dialog(40);
        Object game = OnlineHost.game(server, 1);
        Object seat = ((Object[]) MidletHost.get(game, "seats"))[1];
        assertEquals("guest" + bob, MidletHost.get(MidletHost.get(seat, "account"), "name"));
        assertEquals(0, MidletHost.get(seat, "format"));
    }

    @Test
    public void aFriendIsAddedByNameOnScreens72And55AndScreen60Polls() throws Exception {
        int bob = OnlineHost.guestAccount(server);
        lobby();
        o.row(4);
        o.waitState(12, 2000);
        o.settle();
        o.row(5);
        o.waitState(72, 2000);
        o.settle();
        o.type(0, "guest" + bob);
        o.press(1);
        assertTrue(o.host.waitFor(() -> ((Set<?>) MidletHost.get(me(), "friends")).contains(bob), 3000));
        o.waitState(72, 3000);
        o.settle();
        o.press(2);
        o.waitState(12, 2000);
        o.settle();
        o.row(4);
        o.waitState(60, 2000);
        long seen = (Long) MidletHost.get(me(), "seen");
        MidletHost.set(o.screen, "turnCounter", 500);
        assertTrue("polled", o.host.waitFor(() -> (Long) MidletHost.get(me(), "seen") > seen, 3000));
        // the account's friends list (54): add one by name (55), then back to the list
        int carol = OnlineHost.guestAccount(server);
        o.keyTo(BACK, 12);
        o.keyTo(BACK, 4);
        o.rowTo(5, 11);
        o.rowTo(1, 54);
        o.keyTo(MidletHost.LEFT_SOFT, 55);
        o.type(0, "guest" + carol);
        o.press(1);
        assertTrue(o.host.waitFor(() -> ((Set<?>) MidletHost.get(me(), "friends")).contains(carol), 3000));
        o.waitState(55, 3000);
        o.settle();
        o.host.key(MidletHost.RIGHT_SOFT);
        assertTrue(o.host.waitFor(() -> o.state() == 54 && rows().size() == 2, 3000));
    }
}
