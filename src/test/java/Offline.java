import java.io.File;
import java.util.Vector;

/**
 * Steps of the offline jobs that several tests take: the menus from the start, the battle's
 * objects, cells and units, taps on cells.
 */
final class Offline {
    private Offline() {
    }

    /** Starts the MIDlet and goes on to the main menu (41), choosing the language on a first run. */
    static MidletHost toMainMenu(File home) throws Exception {
        MidletHost h = MidletHost.start(home, null);
        h.waitFor(() -> h.state() == 42 || h.state() == 41, 20000);
        MidletHost.sleep(300);
        if (h.state() == 42) {
            h.key(MidletHost.FIRE);
        }
        h.waitState(41, 5000);
        MidletHost.sleep(300);
        return h;
    }

    /** From the main menu: Play, then the entry of the play menu (without a stored game: 0 online, 1 campaign, 2 quick, 3 custom). */
    static void play(MidletHost h, int entry) {
        h.key(MidletHost.FIRE);
        h.waitState(16, 3000);
        for (int i = 0; i < entry; i++) {
            h.key(MidletHost.DOWN);
        }
        h.key(MidletHost.FIRE);
        MidletHost.sleep(500);
    }

    /** Quick game from the main menu at the first difficulty; the battle's map is shown. */
    static Object quickGame(MidletHost h) {
        play(h, 2);
        h.waitState(81, 3000);
        h.key(MidletHost.FIRE);
        return toMap(h);
    }

    /** Waits for the battle and closes the report the battle starts with (battle sub-state 4). */
    static Object toMap(MidletHost h) {
        h.waitState(1, 10000);
        h.waitFor(() -> sub(h) == 4, 5000);
        for (int i = 0; i < 4 && sub(h) != 0; i++) {
            h.key(MidletHost.FIRE);
            h.waitFor(() -> sub(h) == 0, 1500);
        }
        // the battle takes input once its first frames have run
        h.waitFor(() -> num(h.midletClass("TurnController"), "startupFrames") >= 13, 3000);
        return battle(h);
    }

    /** U arms the end of the turn; FIRE skips its countdown. */
    static void endTurn(MidletHost h) {
        for (int i = 0; i < 3 && num(battle(h), "moveDelay") <= 0; i++) {
            h.key('U');
        }
        h.key(MidletHost.FIRE);
    }

    static Object battle(MidletHost h) {
        return MidletHost.get(h.screen(), "battleView");
    }

    static int sub(MidletHost h) {
        Object battle = battle(h);
        return battle == null ? -1 : ((Number) MidletHost.get(battle, "screenState")).intValue();
    }

    static int num(Object target, String path) {
        return ((Number) MidletHost.get(target, path)).intValue();
    }

    static Object[] seats(MidletHost h) {
        return (Object[]) MidletHost.get(battle(h), "frames");
    }

    static Object cell(MidletHost h, int x, int y) {
        return ((Object[][]) MidletHost.get(battle(h), "tiles"))[x][y];
    }

    /** The ground unit on a cell, or null. */
    static Object unitAt(MidletHost h, int x, int y) {
        return MidletHost.get(cell(h, x, y), "unitA");
    }

    static String at(Object unit) {
        Object p = MidletHost.get(unit, "position");
        return MidletHost.get(p, "x") + "," + MidletHost.get(p, "y");
    }

    static Vector units(MidletHost h) {
        return (Vector) MidletHost.get(battle(h), "unitList");
    }

    static int gold(MidletHost h, int side) {
        return num(seats(h)[side], "offset");
    }

    /** Taps the middle of a cell as the map shows it now. */
    static void tapCell(MidletHost h, int x, int y) {
        Object b = battle(h);
        Object view = MidletHost.get(b, "mapView");
        int w = num(b, "tileWidth");
        int th = num(b, "tileHeight");
        int sx = x * w + (y % 2 > 0 ? w >> 1 : 0) - num(view, "scrollX") + num(b, "baseX");
        int sy = (y * th * 3 >> 2) - num(view, "scrollY") + num(b, "baseY");
        h.tap(sx + w / 2, sy + th / 2);
    }

    /** A new GridPosition of the MIDlet. */
    static Object pos(MidletHost h, int x, int y) throws Exception {
        return h.midletClass("GridPosition").getConstructor(int.class, int.class, boolean.class).newInstance(x, y, false);
    }

    /** Ends side 0's turn; the computer plays until side 0 has its turn again. */
    static void playRound(MidletHost h) {
        endTurn(h);
        h.waitFor(() -> num(battle(h), "activeSlot") != 0, 8000);
        h.waitFor(() -> num(battle(h), "activeSlot") == 0 && num(battle(h), "mode") == 2, 60000);
    }

    /**
     * Custom game from the main menu on the first map for two people: the switch of the two-side
     * form (46) turns the computer into a second person.
     */
    static Object hotSeat(MidletHost h) {
        play(h, 3);
        h.waitState(33, 3000);
        h.waitFor(() -> !(Boolean) MidletHost.get(h.screen(), "inDialog"), 5000);
        h.key(MidletHost.FIRE);
        h.waitState(46, 3000);
        MidletHost.sleep(500);
        h.key(MidletHost.DOWN);
        h.key(MidletHost.DOWN);
        h.key(MidletHost.FIRE);
        boolean computer = (Boolean) MidletHost.get(h.screen(), "versusMode");
        h.key(MidletHost.LEFT_SOFT);
        return computer ? null : toMap(h);
    }

    /** In a game of two people: ends the side's turn and hands the device to the other. */
    static void passTurn(MidletHost h) {
        int side = num(battle(h), "activeSlot");
        endTurn(h);
        h.waitFor(() -> sub(h) == 8, 8000);
        MidletHost.sleep(300);
        h.key(MidletHost.FIRE);
        h.waitFor(() -> sub(h) == 0 && num(battle(h), "activeSlot") != side, 3000);
    }
}
