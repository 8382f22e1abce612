import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/**
 * A turn on the battle map of a quick game (map 2082: side 0 at the left with bases 1,5 / 2,5 /
 * 2,6, side 1 at the right, neutral cities between): moving, attacking, capturing, buying, undo,
 * the war report, the unit keys and panning, and the computer's turn.
 */
public class BattleTurnTest {
    private MidletHost h;

    @After
    public void stop() {
        if (h != null) {
            h.stop();
        }
    }

    private Object logic() {
        return MidletHost.get(Offline.battle(h), "logic");
    }

    private int hp(Object unit) {
        return Offline.num(unit, "hp");
    }

    private int cursor(String axis) {
        return Offline.num(Offline.battle(h), "selectedTile." + axis);
    }

    /** Cities owned by the side. */
    private int cities(int side) {
        int count = 0;
        for (Object[] column : (Object[][]) MidletHost.get(Offline.battle(h), "tiles")) {
            for (Object cell : column) {
                count += Offline.num(cell, "owner") == side && (Boolean) MidletHost.get(cell, "kind.isCity") ? 1 : 0;
            }
        }
        return count;
    }

    @Test
    public void aUnitMovesAndAttacksThenTheComputerPlaysAndTheTurnBringsIncome() throws Exception {
        h = Offline.toMainMenu(MidletHost.newHome());
        Offline.quickGame(h);
        // keys: Z twice puts the cursor on the unit at 2,6; fire, right, fire moves it; fire ends its action
        h.key('Z');
        h.key('Z');
        assertEquals(2, cursor("x"));
        assertEquals(6, cursor("y"));
        h.key(MidletHost.FIRE);
        h.key(MidletHost.RIGHT);
        h.key(MidletHost.FIRE);
        assertNull(Offline.unitAt(h, 2, 6));
        Object mover = Offline.unitAt(h, 3, 6);
        assertNotNull(mover);
        h.key(MidletHost.FIRE);
        assertTrue(!(Boolean) MidletHost.call(mover, "canAct"));
        // taps: the unit at 2,4 attacks an enemy put beside it (action popup: move, attack, cancel)
        MidletHost.call(logic(), "placeUnit", Offline.pos(h, 7, 5), Offline.pos(h, 3, 4));
        Object enemy = Offline.unitAt(h, 3, 4);
        Object attacker = Offline.unitAt(h, 2, 4);
        Offline.tapCell(h, 2, 4);
        assertEquals(1, Offline.sub(h));
        h.key(MidletHost.DOWN);
        h.key(MidletHost.FIRE);
        h.waitFor(() -> hp(enemy) < 10 && hp(attacker) < 10, 3000);
        assertTrue(hp(enemy) < 10);
        assertTrue(hp(attacker) < 10);
        // U: the computer moves and buys, then side 0 gets 100 per city it owns
        int gold = Offline.gold(h, 0);
        int computerUnits = 0;
        for (Object unit : Offline.units(h)) {
            computerUnits += Offline.num(unit, "level") == 1 ? 1 : 0;
        }
        long start = System.currentTimeMillis();
        Offline.playRound(h);
        assertEquals(0, Offline.num(Offline.battle(h), "activeSlot"));
        assertTrue(System.currentTimeMillis() - start < 60000);
        assertEquals(gold + 100 * cities(0), Offline.gold(h, 0));
        int after = 0;
        for (Object unit : Offline.units(h)) {
            after += Offline.num(unit, "level") == 1 ? 1 : 0;
        }
        assertTrue(after > computerUnits);
    }

    @Test
    public void aBaseIsCapturedWhenTheCapturingSideHasItsNextTurn() throws Exception {
        h = Offline.toMainMenu(MidletHost.newHome());
        assertNotNull(Offline.hotSeat(h));
        Object city = Offline.cell(h, 4, 5);
        assertEquals(-1, Offline.num(city, "owner"));
        // the infantry at 2,6 walks onto the neutral city; its follow-up popup starts with capture
        Offline.tapCell(h, 2, 6);
        Offline.tapCell(h, 4, 5);
        Object unit = Offline.unitAt(h, 4, 5);
        assertNotNull(unit);
        assertEquals(5, ((byte[]) MidletHost.get(logic(), "actionCodes"))[0]);
        h.key(MidletHost.FIRE);
        assertEquals(1, ((Byte) MidletHost.call(unit, "getCaptureTurns")).intValue());
        assertEquals(-1, Offline.num(city, "owner"));
        int cities = cities(0);
        Offline.passTurn(h);
        assertEquals(-1, Offline.num(city, "owner"));
        Offline.passTurn(h);
        assertEquals(0, Offline.num(Offline.battle(h), "activeSlot"));
        assertEquals(0, Offline.num(city, "owner"));
        assertEquals(cities + 1, cities(0));
    }

    private Object list() {
        return MidletHost.get(Offline.battle(h), "subScreen");
    }

    @Test
    public void unitsAreBoughtAtABaseUnlessTheGoldIsShortAndTheLastPurchaseCanBeUndone() throws Exception {
        h = Offline.toMainMenu(MidletHost.newHome());
        Offline.quickGame(h);
        // the empty base 1,5 opens the build list (mode 0); fire buys its first unit (75)
        Offline.tapCell(h, 1, 5);
        assertEquals(0, Offline.num(list(), "mode"));
        h.key(MidletHost.FIRE);
        assertNull(list());
        assertEquals(225, Offline.gold(h, 0));
        assertEquals(1, Offline.num(Offline.unitAt(h, 1, 5), "type.typeId"));
        // left soft key: the undo question (57); fire takes the purchase back
        h.key(MidletHost.LEFT_SOFT);
        assertEquals(57, Offline.num(Offline.battle(h), "dialogKind"));
        h.key(MidletHost.FIRE);
        assertEquals(300, Offline.gold(h, 0));
        assertNull(Offline.unitAt(h, 1, 5));
        // with 50 gold the purchase is refused with a message (t86)
        MidletHost.set(Offline.seats(h)[0], "offset", 50);
        Offline.tapCell(h, 1, 5);
        h.key(MidletHost.FIRE);
        assertTrue((Boolean) MidletHost.get(Offline.battle(h), "messageOpen"));
        assertEquals(50, Offline.gold(h, 0));
        assertNull(Offline.unitAt(h, 1, 5));
        h.key(MidletHost.FIRE);
        h.key(MidletHost.RIGHT_SOFT);
        h.waitFor(() -> list() == null, 2000);
        // an enemy unit, tapped twice, opens the unit encyclopedia (mode 1); fire shows the next race
        MidletHost.call(logic(), "placeUnit", Offline.pos(h, 7, 5), Offline.pos(h, 3, 5));
        Offline.tapCell(h, 3, 5);
        Offline.tapCell(h, 3, 5);
        assertEquals(1, Offline.num(list(), "mode"));
        int category = Offline.num(list(), "category");
        h.key(MidletHost.FIRE);
        assertTrue(category != Offline.num(list(), "category"));
        // a press of a direction key moves one row
        int row = Offline.num(list(), "selectedIndex");
        h.key(MidletHost.DOWN);
        assertEquals(row + 1, Offline.num(list(), "selectedIndex"));
    }

    @Test
    public void unitKeysPanningAndTheWarReport() throws Exception {
        h = Offline.toMainMenu(MidletHost.newHome());
        Offline.quickGame(h);
        // Z and M: next and previous own unit (the cursor starts on the base 1,5)
        h.key('Z');
        h.key('Z');
        assertEquals("2,6", cursor("x") + "," + cursor("y"));
        h.key('M');
        assertEquals("1,6", cursor("x") + "," + cursor("y"));
        // a drag of more than 75 px pans the map the other way
        Object view = MidletHost.get(Offline.battle(h), "mapView");
        int scroll = Offline.num(view, "scrollX");
        h.drag(200, 200, 60, 200);
        h.waitFor(() -> Offline.num(view, "scrollX") > scroll, 2000);
        assertTrue(Offline.num(view, "scrollX") > scroll);
        // R and the report button (56) open the war report
        h.key('R');
        assertEquals(4, Offline.sub(h));
        assertEquals(4, Offline.num(Offline.battle(h), "menuChoice"));
        h.key(MidletHost.RIGHT_SOFT);
        h.waitFor(() -> Offline.sub(h) == 0, 2000);
        Object button = MidletHost.call(MidletHost.get(h.screen(), "infoButtons"), "get", 2);
        assertEquals(56, Offline.num(button, "kind"));
        MidletHost.sleep(300);
        h.tap(Offline.num(button, "x") + 10, Offline.num(button, "y") + Offline.num(button, "height") / 2);
        h.waitFor(() -> Offline.sub(h) == 4, 2000);
        assertEquals(4, Offline.sub(h));
    }
}
