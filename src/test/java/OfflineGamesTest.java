/*
 * Drives the MIDlet through MidletHost and the Offline helpers to check the offline games from end
 * to end: each test presses keys through the menus, then reads the MIDlet's fields by reflection
 * to check maps, units, gold, saved slots and dialog kinds. Tests that restart keep the same home
 * directory, so only what the MIDlet stored survives a stop and a new start. The field h holds the
 * running host, and every test assigns it before stop() closes it. Most steps wait on a state with
 * a timeout, or sleep briefly, because a screen takes keys only after it settles.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.After;
import org.junit.Test;

/**
 * The offline games from the main menu: quick, custom, continue, campaign, hot-seat, and leaving
 * a battle through its game menu.
 */
public class OfflineGamesTest {
    /**
     * The latest host. Tests that restart replace it, so the one closed after the test is the
     * newest.
     */
    private MidletHost h;

    @After
    public void stop() {
        // Null when the first toMainMenu call failed before h was ever assigned.
        if (h != null) {
            h.stop();
        }
    }

    /**
     * Opens the battle menu and waits for sub-state 2. It then moves down entry rows from the top
     * and confirms. The tests use 3 for restart, 4 for quit to menu and 5 for exit. The sleep lets
     * the chosen entry's question appear before the caller reads dialogKind or messageOpen.
     */
    private void openBattleMenu(int entry) {
        h.key(MidletHost.RIGHT_SOFT);
        h.waitFor(() -> Offline.sub(h) == 2, 3000);
        for (int i = 0; i < entry; i++) {
            h.key(MidletHost.DOWN);
        }
        h.key(MidletHost.FIRE);
        MidletHost.sleep(300);
    }

    private boolean saved(int slot) {
        // The slot is passed as a byte, matching the byte slot the quick-game tests check as slot
        // 0.
        return (Boolean) MidletHost.call(MidletHost.get(h.screen(), "gameState"), "hasSavedGame", (byte) slot);
    }

    @Test
    public void quickGameIsStoredOnQuitAndAskedForBeforeItIsOverwritten() throws Exception {
        h = Offline.toMainMenu(MidletHost.newHome());
        Offline.quickGame(h);
        Class<?> data = h.midletClass("MapData");
        // assertEquals compares the two as objects, so the map id and the looked-up score must
        // also have the same boxed type.
        assertEquals(MidletHost.call(data, "lookupScore", (byte) 0, 0), MidletHost.get(h.screen(), "gameState.gameMapId"));
        assertEquals(10, Offline.units(h).size());
        assertEquals(300, Offline.gold(h, 0));
        // a unit moves, then the game menu's "quit to menu" (entry 4) asks and stores the battle
        Offline.tapCell(h, 2, 6);
        Offline.tapCell(h, 3, 6);
        h.key(MidletHost.FIRE);
        openBattleMenu(4);
        // Quitting asks first. FIRE confirms, returns to the main menu and leaves slot 0 filled.
        assertTrue((Boolean) MidletHost.get(Offline.battle(h), "messageOpen"));
        h.key(MidletHost.FIRE);
        h.waitState(41, 3000);
        assertTrue(saved(0));
        // a second quick game (entry 3 now that Continue is listed) asks before it overwrites it
        Offline.play(h, 3);
        // The overwrite question is dialog 59. Accepting it clears slot 0 as soon as state 81
        // appears, before the new battle exists.
        assertTrue((Boolean) MidletHost.get(h.screen(), "inDialog"));
        assertEquals(59, Offline.num(h.screen(), "dialogType"));
        h.key(MidletHost.FIRE);
        h.waitState(81, 3000);
        assertFalse(saved(0));
        h.key(MidletHost.FIRE);
        Offline.toMap(h);
        // A unit stands on 2,6 again and none on 3,6, so the new battle started from the map and
        // not from the stored move.
        assertNotNull(Offline.unitAt(h, 2, 6));
        assertNull(Offline.unitAt(h, 3, 6));
    }

    private int page() {
        // The first item of gameState.items is the map chooser. Its selected value is what the
        // battle later reports as mapId.
        Object form = ((java.util.Vector) MidletHost.get(h.screen(), "gameState.items")).elementAt(0);
        return (Integer) MidletHost.call(form, "getSelectedValue");
    }

    @Test
    public void customGamePlaysTheChosenMapWithTheChosenRace() throws Exception {
        h = Offline.toMainMenu(MidletHost.newHome());
        Offline.play(h, 3);
        h.waitState(33, 3000);
        h.waitFor(() -> !(Boolean) MidletHost.get(h.screen(), "inDialog"), 5000);
        int first = page();
        h.key(MidletHost.RIGHT);
        int chosen = page();
        // The choice must differ from the default, or the test could not tell a chosen map from
        // the first one.
        assertTrue(chosen != first);
        h.key(MidletHost.FIRE);
        h.waitState(46, 3000);
        MidletHost.sleep(500);
        // RIGHT changes a choice on the two-side form, and LEFT_SOFT starts the battle. The seat
        // asserts below show the two seats set up differently.
        h.key(MidletHost.RIGHT);
        h.key(MidletHost.LEFT_SOFT);
        Object battle = Offline.toMap(h);
        assertEquals(chosen, Offline.num(battle, "mapId"));
        Object[] seats = Offline.seats(h);
        assertEquals(2, Offline.num(seats[0], "kind"));
        assertEquals(1, Offline.num(seats[1], "kind"));
        assertNull(MidletHost.get(seats[0], "image.alliance"));
        assertNotNull(MidletHost.get(seats[1], "image.alliance"));
    }


    /** Every unit as "type@cell:hp/side", sorted. */
    private String unitState() {
        // The TreeSet sorts the entries and drops duplicates, so two snapshots compare equal
        // whatever order unitList holds. The level field is printed as the side, as wipeOut also
        // reads it.
        java.util.TreeSet<String> all = new java.util.TreeSet<>();
        for (Object unit : Offline.units(h)) {
            all.add(" " + MidletHost.get(unit, "type.typeId") + "@" + Offline.at(unit) + ":" + MidletHost.get(unit, "hp") + "/" + MidletHost.get(unit, "level"));
        }
        return all.toString();
    }

    @Test
    public void continueComesBackToTheSameRoundAfterARestart() throws Exception {
        File home = MidletHost.newHome();
        h = Offline.toMainMenu(home);
        Offline.quickGame(h);
        Offline.tapCell(h, 2, 6);
        Offline.tapCell(h, 3, 6);
        h.key(MidletHost.FIRE);
        // After the move and one full round, roundCount is 2, and a type-1 unit is expected on
        // 3,6.
        Offline.playRound(h);
        Object battle = Offline.battle(h);
        assertEquals(2, Offline.num(battle, "roundCount"));
        int gold = Offline.gold(h, 0);
        String units = unitState();
        assertTrue(units, units.contains(" 1@3,6:"));
        openBattleMenu(4);
        h.key(MidletHost.FIRE);
        h.waitState(41, 3000);
        // Stopping and restarting on the same home means the restored battle can only come from
        // storage.
        h.stop();
        h = Offline.toMainMenu(home);
        h.key(MidletHost.FIRE);
        h.waitState(16, 3000);
        // A stored game adds Continue, which makes five play-menu entries. FIRE on the top entry
        // continues the game.
        assertEquals(5, Offline.num(h.screen(), "activeMenu.itemCount"));
        h.key(MidletHost.FIRE);
        battle = Offline.toMap(h);
        // The round, the active side, side 0's gold and every unit's snapshot match the state
        // before quitting.
        assertEquals(2, Offline.num(battle, "roundCount"));
        assertEquals(0, Offline.num(battle, "activeSlot"));
        assertEquals(gold, Offline.gold(h, 0));
        assertEquals(units, unitState());
    }

    /** Closes the messages a mission starts with. */
    private void toMissionMap() {
        h.waitState(1, 10000);
        h.waitFor(() -> Offline.num(h.midletClass("TurnController"), "startupFrames") >= 13, 3000);
        // Unlike Offline.toMap, this waits for the startup frames first. It then presses FIRE up
        // to eight times, 400 ms apart, while the sub-state is not 0 or a message is open, because
        // a mission can open several texts in a row.
        for (int i = 0; i < 8 && (Offline.sub(h) != 0 || (Boolean) MidletHost.get(Offline.battle(h), "messageOpen")); i++) {
            MidletHost.sleep(400);
            h.key(MidletHost.FIRE);
        }
        assertEquals(0, Offline.sub(h));
        MidletHost.sleep(300);
    }

    /** Takes every unit and city of the side away, the way a lost battle leaves it. */
    private void wipeOut(int side) {
        Object logic = MidletHost.get(Offline.battle(h), "logic");
        // The loop walks a toArray snapshot, so removals through logic do not disturb the
        // iteration.
        for (Object unit : Offline.units(h).toArray()) {
            if (Offline.num(unit, "level") == side) {
                MidletHost.call(logic, "removeUnit", unit);
            }
        }
        for (Object[] column : (Object[][]) MidletHost.get(Offline.battle(h), "tiles")) {
            for (Object cell : column) {
                if (Offline.num(cell, "owner") == side) {
                    // 1 - side swaps 0 and 1. The owner field holds a short, so the value is cast
                    // before it is set.
                    MidletHost.set(cell, "owner", (short) (1 - side));
                }
            }
        }
    }

    @Test
    public void aWonMissionUnlocksTheNextOneAndIsStored() throws Exception {
        File home = MidletHost.newHome();
        h = Offline.toMainMenu(home);
        final Class<?> data = h.midletClass("MapData");
        Offline.play(h, 1);
        h.waitState(81, 3000);
        h.key(MidletHost.FIRE);
        toMissionMap();
        assertEquals(0, Offline.num(data, "currentIndex"));
        assertTrue(((java.util.Vector) MidletHost.get(Offline.battle(h), "textLayouts")).size() > 0);
        // the mission's objective (won battle) is not met during play, only by the battle's end
        Object quest = ((Object[]) MidletHost.get(data, "itemList"))[0];
        // Before the battle ends, tryFinish reports false and the quest stays at index 0.
        assertFalse((Boolean) MidletHost.call(quest, "tryFinish", Offline.battle(h)));
        assertEquals(0, ((Byte) MidletHost.call(quest, "currentIndex")).intValue());
        wipeOut(1);
        Offline.endTurn(h);
        // With side 1 wiped out, ending the turn ends the battle: messageType 3 appears, the quest
        // index drops to -1, and levelIndex moves to 1.
        assertTrue(h.waitFor(() -> Offline.num(Offline.battle(h), "messageType") == 3, 10000));
        assertEquals(-1, ((Byte) MidletHost.call(quest, "currentIndex")).intValue());
        assertEquals(1, Offline.num(data, "levelIndex"));
        // the mission's result, then its closing text
        MidletHost.sleep(500);
        h.key(MidletHost.FIRE);
        assertTrue(h.waitFor(() -> Offline.num(Offline.battle(h), "messageType") == 2, 3000));
        MidletHost.sleep(500);
        h.key(MidletHost.FIRE);
        // The one-second sleep after currentIndex reaches 1 gives the MIDlet time before the host
        // stops.
        h.waitFor(() -> Offline.num(data, "currentIndex") == 1, 5000);
        MidletHost.sleep(1000);
        h.stop();
        // after a restart the campaign goes on with the second mission
        h = Offline.toMainMenu(home);
        Class<?> restarted = h.midletClass("MapData");
        assertEquals(1, Offline.num(restarted, "levelIndex"));
        Offline.play(h, 1);
        // With levelIndex 1, the campaign entry leads to state 66 instead of the 81 seen on the
        // first run.
        h.waitState(66, 3000);
        h.key(MidletHost.FIRE);
        toMissionMap();
        assertEquals(1, Offline.num(restarted, "currentIndex"));
        Object second = ((Object[]) MidletHost.get(restarted, "itemList"))[1];
        // The second mission plays the map that the second itemList entry names in its index
        // field.
        assertEquals(Offline.num(second, "index"), Offline.num(Offline.battle(h), "mapId"));
    }

    @Test
    public void aLostMissionOffersARetryThenALowerDifficulty() throws Exception {
        h = Offline.toMainMenu(MidletHost.newHome());
        Offline.play(h, 1);
        h.waitState(81, 3000);
        // DOWN selects the second difficulty, which the battle reports as difficulty 1.
        h.key(MidletHost.DOWN);
        h.key(MidletHost.FIRE);
        // Each pass loses by wiping side 0: messageType 3, then dialog 58, then FIRE retries.
        // After the first two losses the dialog closes to kind 0, and the mission restarts at
        // difficulty 1.
        for (int lost = 1; lost <= 3; lost++) {
            toMissionMap();
            assertEquals(1, Offline.num(Offline.battle(h), "difficulty"));
            wipeOut(0);
            Offline.endTurn(h);
            assertTrue(h.waitFor(() -> Offline.num(Offline.battle(h), "messageType") == 3, 15000));
            MidletHost.sleep(500);
            h.key(MidletHost.FIRE);
            assertTrue(h.waitFor(() -> Offline.num(Offline.battle(h), "dialogKind") == 58, 3000));
            MidletHost.sleep(500);
            h.key(MidletHost.FIRE);
            if (lost < 3) {
                h.waitFor(() -> Offline.num(Offline.battle(h), "dialogKind") == 0, 5000);
            }
        }
        // after the third loss in a row the retry offers the difficulty below
        h.waitFor(() -> Offline.num(Offline.battle(h), "dialogKind") == 67, 3000);
        assertEquals(67, Offline.num(Offline.battle(h), "dialogKind"));
        MidletHost.sleep(500);
        h.key(MidletHost.FIRE);
        toMissionMap();
        assertEquals(0, Offline.num(Offline.battle(h), "difficulty"));
    }

    @Test
    public void twoPeopleTakeTurnsOnOneDevice() throws Exception {
        h = Offline.toMainMenu(MidletHost.newHome());
        // the switch of the two-side form turns the computer into a second person
        Object battle = Offline.hotSeat(h);
        // hotSeat returns null when versusMode stayed true, so a non-null battle means the switch
        // took effect.
        assertNotNull(battle);
        assertFalse((Boolean) MidletHost.get(h.screen(), "versusMode"));
        Offline.endTurn(h);
        // Ending side 0's turn shows sub-state 8 with side 1 active. FIRE hands over and returns
        // to sub-state 0 with playerId 2 and mode 2.
        h.waitFor(() -> Offline.sub(h) == 8, 8000);
        assertEquals(8, Offline.sub(h));
        assertEquals(1, Offline.num(battle, "activeSlot"));
        MidletHost.sleep(300);
        h.key(MidletHost.FIRE);
        h.waitFor(() -> Offline.sub(h) == 0, 3000);
        assertEquals(2, Offline.num(h.screen(), "playerId"));
        assertEquals(2, Offline.num(battle, "mode"));
    }

    @Test
    public void restartAndExitFromTheBattleMenuAskFirst() throws Exception {
        File home = MidletHost.newHome();
        h = Offline.toMainMenu(home);
        Offline.quickGame(h);
        Object first = Offline.battle(h);
        Offline.tapCell(h, 2, 6);
        Offline.tapCell(h, 3, 6);
        h.key(MidletHost.FIRE);
        // restart (entry 3): its question, then the same map from its start
        openBattleMenu(3);
        // Restart asks with dialog 32. Confirming builds a new battle object, which the wait
        // detects by identity against first.
        assertEquals(32, Offline.num(first, "dialogKind"));
        h.key(MidletHost.FIRE);
        h.waitFor(() -> Offline.battle(h) != null && Offline.battle(h) != first, 5000);
        Object again = Offline.toMap(h);
        assertEquals(Offline.num(first, "mapId"), Offline.num(again, "mapId"));
        assertNotNull(Offline.unitAt(h, 2, 6));
        assertNull(Offline.unitAt(h, 3, 6));
        // exit (entry 5): its question; the battle is stored and the program ends
        openBattleMenu(5);
        // Exit asks with dialog 31. Confirming leaves GameScreen, and after a restart slot 0 holds
        // the battle.
        assertEquals(31, Offline.num(again, "dialogKind"));
        h.key(MidletHost.FIRE);
        assertTrue(h.waitFor(() -> h.screen() == null || !h.screen().getClass().getName().equals("GameScreen"), 5000));
        h.stop();
        h = Offline.toMainMenu(home);
        assertTrue(saved(0));
    }
}
