import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The rules the battle jobs rest on, on the battle a quick game builds (map 2082): combat,
 * movement costs, who may capture, transports and silencing.
 */
public class BattleRulesTest {
    private MidletHost h;
    private Object logic;

    @Before
    public void start() throws Exception {
        h = Offline.toMainMenu(MidletHost.newHome());
        Offline.quickGame(h);
        logic = MidletHost.get(Offline.battle(h), "logic");
    }

    @After
    public void stop() {
        h.stop();
    }

    private Object pos(int x, int y) throws Exception {
        return Offline.pos(h, x, y);
    }

    private void place(int x, int y, int toX, int toY) throws Exception {
        MidletHost.call(logic, "placeUnit", pos(x, y), pos(toX, toY));
    }

    /** The last command the engine queued for the action being built. */
    private Object lastAction() {
        return ((Vector) MidletHost.get(logic, "pendingActions")).lastElement();
    }

    private boolean reachable(Object unit, int x, int y) {
        Vector moves = new Vector();
        MidletHost.call(logic, "computeMoves", unit, moves);
        for (Object p : moves) {
            if (Offline.num(p, "x") == x && Offline.num(p, "y") == y) {
                return true;
            }
        }
        return false;
    }

    private void terrain(int x, int y, int kind) throws Exception {
        Object kinds = MidletHost.get(h.midletClass("MapData"), "stageTypes");
        MidletHost.set(Offline.cell(h, x, y), "kind", ((Object[]) kinds)[kind]);
    }

    @Test
    public void damageIsRolledPerHitPointAndOnlyADefenderInRangeStrikesBack() throws Exception {
        // 5 % per point of attack over defence, from 50 %, once per hit point
        assertEquals(10, ((Short) MidletHost.call(logic, "rollDamage", (short) 10, (short) 20, (short) 0, (short) 0, (short) 0, (short) 0, (short) 0, (short) 0)).intValue());
        assertEquals(0, ((Short) MidletHost.call(logic, "rollDamage", (short) 10, (short) 0, (short) 0, (short) 20, (short) 0, (short) 0, (short) 0, (short) 0)).intValue());
        assertEquals(550, ((Short) MidletHost.call(logic, "estimateDamage", (short) 10, (short) 6, (short) 0, (short) 5, (short) 0, (short) 0, (short) 0, (short) 0)).intValue());
        // the artillery at 0,5 (range 2-3) fires at an enemy two cells away: no answer
        place(7, 5, 2, 5);
        assertTrue((Boolean) MidletHost.call(logic, "attackAt", pos(0, 5), pos(2, 5)));
        assertEquals(0, Offline.num(lastAction(), "value"));
        assertTrue(Offline.num(lastAction(), "targetValue") > 0);
        // the infantry at 2,6 attacks an adjacent enemy, which strikes back
        place(8, 5, 3, 6);
        assertTrue((Boolean) MidletHost.call(logic, "attackAt", pos(2, 6), pos(3, 6)));
        assertTrue(Offline.num(lastAction(), "value") > 0);
        assertTrue(Offline.num(lastAction(), "targetValue") > 0);
    }

    @Test
    public void movesCostWhatTheTerrainAsksAndEnemiesBlockTheirCells() throws Exception {
        Object infantry = Offline.unitAt(h, 2, 6);
        assertTrue(reachable(infantry, 3, 6));
        // tier 0 on terrain kind 3 pays 3, its whole move; kind 4 is closed to it
        terrain(3, 6, 3);
        assertTrue(reachable(infantry, 3, 6));
        terrain(3, 6, 4);
        assertFalse(reachable(infantry, 3, 6));
        terrain(3, 6, 0);
        place(7, 5, 3, 6);
        assertFalse(reachable(infantry, 3, 6));
    }

    @Test
    public void onlyACapturingUnitIsOfferedTheCapture() throws Exception {
        // the unit of 1,6 cannot capture: no capture (5) in its action menu on the neutral city 4,5
        place(1, 6, 4, 5);
        MidletHost.call(logic, "buildActionMenu", pos(4, 5));
        for (byte code : (byte[]) MidletHost.get(logic, "actionCodes")) {
            assertTrue(code != 5);
        }
        // the infantry on the neutral city 3,1 can
        place(2, 6, 3, 1);
        MidletHost.call(logic, "buildActionMenu", pos(3, 1));
        assertEquals(5, ((byte[]) MidletHost.get(logic, "actionCodes"))[1]);
    }

    @Test
    public void aUnitBoardsTheUpperLayerAndLandsOnlyOnAFreeCell() throws Exception {
        Object carrier = Offline.unitAt(h, 2, 4);
        assertTrue((Boolean) MidletHost.call(logic, "boardAt", pos(2, 4)));
        Object upper = Offline.pos(h, 2, 4);
        MidletHost.set(upper, "flagged", true);
        assertSame(carrier, MidletHost.call(logic, "getUnitAt", upper));
        assertNull(Offline.unitAt(h, 2, 4));
        // another unit below keeps it up
        place(1, 4, 2, 4);
        assertFalse((Boolean) MidletHost.call(logic, "landAt", upper));
        place(2, 4, 3, 4);
        assertTrue((Boolean) MidletHost.call(logic, "landAt", upper));
        assertSame(carrier, Offline.unitAt(h, 2, 4));
    }

    @Test
    public void silencingStunsTheUnitsAroundAndTheSilencerWaitsBeforeItsNextUse() throws Exception {
        // the unit of 1,6 offers move, attack and silence (10) with an enemy infantry beside it
        place(8, 5, 1, 7);
        Object enemy = Offline.unitAt(h, 1, 7);
        Object silencer = Offline.unitAt(h, 1, 6);
        MidletHost.call(logic, "buildActionMenu", pos(1, 6));
        assertTrue(java.util.Arrays.toString((byte[]) MidletHost.get(logic, "actionCodes")).startsWith("[3, 4, 10, "));
        assertTrue((Boolean) MidletHost.call(logic, "silenceAt", pos(1, 6)));
        int stun = Offline.num(enemy, "stunTurns");
        assertEquals(Offline.num(silencer, "type.armor") + 1, stun);
        assertEquals(2, Offline.num(silencer, "silenceTurns"));
        // the stun counts down on the stunned side's turns only
        MidletHost.call(logic, "tickEffects", enemy, (short) 0);
        assertEquals(stun, Offline.num(enemy, "stunTurns"));
        MidletHost.call(logic, "tickEffects", enemy, (short) 1);
        assertEquals(stun - 1, Offline.num(enemy, "stunTurns"));
    }
}
