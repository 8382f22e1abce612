import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Jobs E0-E4 (online battle) against the stand-in. The other player is a second client whose
 * requests are posted to the same server; this client sees its moves by polling.
 */
public class OnlineBattleTest {
    standin.GameServer server;
    OnlineHost o;
    int bob;

    @Before
    public void startGame() throws Exception {
        server = standin.GameServer.start(0);
        bob = OnlineHost.guestAccount(server);
        o = OnlineHost.start(server, MidletHost.newHome());
        o.guest();
        o.startGameWith(server, bob, 2);
    }

    @After
    public void stopAll() {
        o.stop();
        server.stop();
    }

    Object battle() {
        return o.get("battleView");
    }

    /** The unit on a cell, or null. */
    Object unitAt(int x, int y) {
        for (Object u : (Vector<?>) MidletHost.get(battle(), "unitList")) {
            Object at = MidletHost.call(u, "position");
            if (((Number) MidletHost.get(at, "x")).intValue() == x && ((Number) MidletHost.get(at, "y")).intValue() == y) {
                return u;
            }
        }
        return null;
    }

    int side() {
        return ((Number) MidletHost.get(battle(), "activeSlot")).intValue();
    }

    /** The battle menu (right soft key), then a row of it by its text. */
    void menu(String... rows) {
        o.host.waitFor(() -> {
            o.host.key(MidletHost.RIGHT_SOFT);
            return ((Number) MidletHost.get(battle(), "screenState")).intValue() == 2;
        }, 3000);
        for (String row : rows) {
            o.settle();
            o.battleRow(row);
        }
    }

    /** The unit under the cursor: its menu, move (T89), the target cell by that key, confirm (T102). */
    void move(int key) {
        o.host.key(MidletHost.FIRE);
        o.host.key(MidletHost.FIRE);
        o.host.key(key);
        o.host.key(MidletHost.FIRE);
        o.host.key(MidletHost.FIRE);
        MidletHost.sleep(1000);
    }

    @Test
    public void aTurnIsSentAndTheOtherPlayersTurnComesBackByPolling() throws Exception {
        Object unit = unitAt(2, 6);
        Object second = unitAt(1, 6);
        assertNotNull("the first unit of seat 0", unit);
        // auto-refresh every 10 s (battle options)
        menu("T711", "T394");
        o.settle();
        o.battleRow("10 ");
        assertEquals(10000, MidletHost.get(o.screen, "turnCounter"));
        o.host.key(MidletHost.RIGHT_SOFT);
        o.host.key(MidletHost.RIGHT_SOFT);
        o.settle();
        // two confirmed moves: the unit one cell right, the one of 1,6 one cell down
        move(MidletHost.RIGHT);
        assertEquals(unit, unitAt(3, 6));
        o.host.key(MidletHost.LEFT);
        o.host.key(MidletHost.LEFT);
        move(MidletHost.DOWN);
        assertEquals(second, unitAt(1, 7));
        // the end of the turn sends both in one turn (9)
        endTurn();
        Object game = OnlineHost.game(server, 1);
        assertEquals(1, MidletHost.get(game, "turn"));
        List<?> turns = (List<?>) MidletHost.get(game, "turns");
        assertEquals(1, turns.size());
        assertEquals("both moves are stored", 2, ((List<?>) ((Object[]) turns.get(0))[1]).size());
        // the other player's client loads the turn (32) and gets both
        Object reply = MidletHost.call(Class.forName("standin.Tag"), "readWbxml",
            OnlineHost.post(server, "<a><b><d>32</d><f>" + bob + "</f><e>0</e></b><g><n>1</n></g></a>"));
        assertEquals(2, ((List<?>) MidletHost.call(MidletHost.call(reply, "find", "S1"), "all", "M2")).size());
        // the other player moves its unit from 8,5 to 8,6 and ends its turn
        Object enemy = unitAt(8, 5);
        OnlineHost.post(server, "<a><b><d>9</d><f>" + bob + "</f><e>0</e></b><g><n>1</n><l0>0</l0><S1><M2><h1>0</h1><d>3</d>"
            + "<i2><x>8</x><y>5</y></i2><m1><x>8</x><y>6</y></m1></M2></S1></g></a>");
        assertTrue("the poll gives the turn back", o.host.waitFor(() -> side() == 0, 15000));
        assertTrue("the move is replayed", o.host.waitFor(() -> unitAt(8, 6) == enemy, 5000));
        // the game log (29) shows the last turn again
        assertTrue(o.host.waitFor(() -> !(Boolean) MidletHost.get(battle(), "replayMode"), 5000));
        menu("T393", "T639");
        assertTrue("replayed again", o.host.waitFor(() -> (Boolean) MidletHost.get(battle(), "replayMode"), 3000));
        assertTrue(o.host.waitFor(() -> unitAt(8, 6) == enemy && !(Boolean) MidletHost.get(battle(), "replayMode"), 5000));
    }

    @Test
    public void chatGoesToTheOtherPlayerAndItsAnswerComesBack() throws Exception {
        // the other player writes first: the reply to this client's chat carries it
        OnlineHost.post(server, "<a><b><d>25</d><f>" + bob + "</f><e>0</e></b><g><n>1</n><f>" + bob + "</f><p>hi there</p></g></a>");
        o.host.key('C');
        o.settle();
        o.host.key(MidletHost.FIRE);
        o.enterText("hello bob");
        Object bobAccount = ((java.util.Map<?, ?>) MidletHost.get(server, "accounts")).get(bob);
        assertTrue("the other player's inbox", o.host.waitFor(() -> ((List<?>) MidletHost.get(bobAccount, "inbox")).size() == 1, 3000));
        Object message = ((List<?>) MidletHost.get(bobAccount, "inbox")).get(0);
        assertEquals("hello bob", MidletHost.get(message, "text"));
        assertEquals(-1, MidletHost.get(message, "team"));
        Object view = o.get("chatLayout");
        assertTrue("the chat view lists it", o.host.waitFor(() -> String.valueOf(MidletHost.get(view, "text")).contains("> hi there$"), 3000));
    }

    Object seat(int i) {
        return ((Object[]) MidletHost.get(OnlineHost.game(server, 1), "seats"))[i];
    }

    void endTurn() {
        o.host.key('U');
        o.host.key(MidletHost.FIRE);
        assertTrue("sent", o.host.waitFor(() -> side() == 1, 3000));
    }

    @Test
    public void aTimedOutPlayerIsBootedFromTheGameActions() throws Exception {
        endTurn();
        // the other player's three minutes run: skip/boot (T388) is not offered yet
        menu("T393");
        assertEquals(-1, OnlineHost.rowOf(o.get("battleView.commandMenu"), "T388"));
        o.host.key(MidletHost.RIGHT_SOFT);
        o.host.key(MidletHost.RIGHT_SOFT);
        o.settle();
        // they run out: skip/boot is offered
        MidletHost.set(OnlineHost.game(server, 1), "turnBegan", 0L);
        MidletHost.set(battle(), "timerMs", 0L);
        menu("T393");
        o.settle();
        o.battleRow("T388");
        o.settle();
        o.host.key(MidletHost.FIRE);
        assertTrue("booted", o.host.waitFor(() -> MidletHost.get(seat(1), "account") == null, 3000));
        assertTrue(MidletHost.get(OnlineHost.game(server, 1), "kicked").toString().contains(String.valueOf(bob)));
        assertTrue("the turn is back", o.host.waitFor(() -> side() == 0, 3000));
    }

    @Test
    public void surrenderEndsThePlayersPart() throws Exception {
        menu("T393");
        o.settle();
        o.battleRow("T248");
        o.settle();
        o.host.key(MidletHost.FIRE);
        assertTrue("eliminated", o.host.waitFor(() -> ((Number) MidletHost.get(seat(0), "format")).intValue() == 2, 3000));
        assertEquals(true, MidletHost.get(OnlineHost.game(server, 1), "over"));
        // no longer playing: the game actions offer to leave the game (2)
        o.waitState(4, 3000);
        o.settle();
        o.row(0);
        o.waitState(62, 3000);
        o.settle();
        o.host.key(MidletHost.FIRE);
        o.waitState(1, 5000);
        MidletHost.sleep(1000);
        menu("T393");
        o.settle();
        o.battleRow("T242");
        o.settle();
        o.host.key(MidletHost.FIRE);
        assertTrue("left", o.host.waitFor(() -> MidletHost.get(seat(0), "account") == null, 3000));
    }

    /** Waits for the battle's dialog of that kind; Fire closes the news standing over it, then the dialog. */
    void answer(int kind) {
        assertTrue("dialog " + kind, o.host.waitFor(() -> ((Number) MidletHost.get(battle(), "dialogKind")).intValue() == kind, 5000));
        for (int i = 0; i < 3 && Boolean.TRUE.equals(o.get("inDialog")); i++) {
            o.host.key(MidletHost.FIRE);
        }
        o.host.key(MidletHost.FIRE);
    }

    @Test
    public void aDrawOfferIsDeclinedByEndingTheTurnAndAnAcceptedOneEndsTheGame() throws Exception {
        MidletHost.set(o.screen, "turnCounter", 1000);
        OnlineHost.post(server, "<a><b><d>7</d><f>" + bob + "</f><e>0</e></b><g><n>1</n><N1>1</N1><q0>1</q0></g></a>");
        // the poll's response code 2 (a draw is offered to this player): alert 72, under the news of the changed game
        answer(72);
        // the game actions now answer the offer (T729, dialog 62)
        menu("T393");
        assertTrue(OnlineHost.rowOf(o.get("battleView.commandMenu"), "T729") >= 0);
        o.host.key(MidletHost.RIGHT_SOFT);
        o.host.key(MidletHost.RIGHT_SOFT);
        o.settle();
        // ending the turn declines it (7), then sends the turn; the game actions offer a draw again
        endTurn();
        menu("T393");
        o.battleRow("T227");
        // the other player accepts: the game is drawn (response code 4, message 63)
        OnlineHost.post(server, "<a><b><d>7</d><f>" + bob + "</f><e>0</e></b><g><n>1</n><N1>1</N1><q0>1</q0></g></a>");
        answer(63);
        // the poll's s has it loaded again: the end message (65), then the game actions offer to leave it (2)
        assertTrue("the end message", o.host.waitFor(() -> "T663".equals(o.get("headerText")), 8000));
        answer(65);
        menu("T393");
        o.battleRow("T242");
        o.settle();
        o.host.key(MidletHost.FIRE);
        assertTrue("left", o.host.waitFor(() -> MidletHost.get(seat(0), "account") == null, 3000));
    }
}
