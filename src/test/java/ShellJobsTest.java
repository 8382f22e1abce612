import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.util.MIDletSystemProperties;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;

/**
 * Jobs A1-A9 of the shell (start-up, pause and exit, language, options, help, about), each driven
 * from a fresh start as a new user would, with keys and the pointer (rules: ShellRulesTest).
 */
public class ShellJobsTest {
    // main menu rows without stored credentials
    static final int PLAY = 0, OPTIONS = 1, HELP = 2, ABOUT = 3, EXIT = 4;

    static final ByteArrayOutputStream LOG = new ByteArrayOutputStream();
    static final List<Integer> VIBRATIONS = new Vector<Integer>();
    MidletHost host;

    static {
        // the host's log: everything still goes to the console as well
        System.setOut(new PrintStream(new Tee(System.out), true));
        System.setErr(new PrintStream(new Tee(System.err), true));
    }

    static final class Tee extends OutputStream {
        final OutputStream out;
        Tee(OutputStream out) { this.out = out; }
        public void write(int b) {
            synchronized (LOG) { LOG.write(b); }
            try { out.write(b); } catch (Exception e) { }
        }
    }

    @Before
    public void clearLog() {
        synchronized (LOG) { LOG.reset(); }
    }

    /** Ends the MIDlet and waits for its game thread, so nothing of it reaches the next start. */
    static void stop(MidletHost h) {
        Object screen = h.screen();
        h.stop();
        if (screen != null && screen.getClass().getName().equals("GameScreen")) {
            h.waitFor(() -> !(Boolean) MidletHost.get(screen, "running"), 2000);
        }
    }

    @After
    public void noExceptionInLog() {
        if (host != null) {
            stop(host);
        }
        MIDletSystemProperties.setProperty("microedition.platform", "MicroEmulator");
        String log;
        synchronized (LOG) { log = LOG.toString(); }
        for (String line : log.split("\n")) {
            // the machine has no sound device: that is the host's, not the game's
            if ((line.contains("Exception") || line.contains("Error:")) && !line.contains("Midi") && !line.contains("No line matching")) {
                throw new AssertionError("host log: " + line);
            }
        }
    }

    static void settle() {
        MidletHost.sleep(300); // a new screen drops keys for 100 ms
    }

    static Object menu(MidletHost h) {
        return MidletHost.get(h.screen(), "activeMenu");
    }

    static int selected(MidletHost h) {
        return (Integer) MidletHost.get(menu(h), "selectedIndex");
    }

    /** Moves the list selection down to row with the key, then fires. */
    static void choose(MidletHost h, int row) {
        for (int i = 0; i < 10 && selected(h) != row; i++) {
            h.key(MidletHost.DOWN);
        }
        assertEquals(row, selected(h));
        h.key(MidletHost.FIRE);
    }

    /** A first start: the language list, the chosen table, then the main menu. */
    static MidletHost firstRun(File home, int language) {
        MidletHost h = start(home);
        h.waitState(42, 20000);
        settle();
        choose(h, language);
        h.waitState(41, 5000);
        settle();
        return h;
    }

    static MidletHost start(File home) {
        try {
            MidletHost h = MidletHost.start(home, null);
            countVibrations();
            return h;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Keeps the length of each vibration the game asks the device for. */
    static void countVibrations() {
        final Device real = DeviceFactory.getDevice();
        DeviceFactory.setDevice((Device) Proxy.newProxyInstance(Device.class.getClassLoader(), new Class[] {Device.class}, (p, m, a) -> {
            if (m.getName().equals("vibrate")) {
                VIBRATIONS.add((Integer) a[0]);
            }
            return m.invoke(real, a);
        }));
    }

    static int track(MidletHost h) {
        return (Integer) MidletHost.get(h.screen(), "resources.audio.currentTrack");
    }

    static boolean flag(MidletHost h, String path) {
        return (Boolean) MidletHost.get(h.screen(), path);
    }

    // ---- jobs ----

    @Test
    public void launchCountsUpToTheLanguageListThenTheMainMenu() throws Exception {
        host = MidletHost.start(MidletHost.newHome(), null);
        List<Integer> progress = new Vector<Integer>();
        host.waitFor(() -> {
            int step = (Integer) MidletHost.get(host.screen(), "gameState.modeC");
            if (progress.isEmpty() || progress.get(progress.size() - 1) != step) {
                progress.add(step);
            }
            return host.state() == 42;
        }, 20000);
        assertTrue("loading steps " + progress, progress.size() > 3 && progress.get(progress.size() - 1) == 720);
        settle();
        host.key(MidletHost.FIRE);
        host.waitState(35, 2000);
        host.waitState(41, 3000);
        settle();
        assertEquals(5, MidletHost.get(menu(host), "itemCount"));
    }

    @Test
    public void pauseAndResumeKeepTheScreenAndItsMusicAndExitAsksFirst() throws Exception {
        host = firstRun(MidletHost.newHome(), 0);
        choose(host, OPTIONS);
        host.waitState(36, 2000);
        int music = track(host);
        assertNotEquals(-1, music);
        host.pause();
        assertTrue("music stops", host.waitFor(() -> track(host) == -1, 2000));
        int row = selected(host);
        host.key(MidletHost.DOWN);
        assertEquals("keys are dropped while hidden", row, selected(host));
        host.resume();
        assertTrue("music again", host.waitFor(() -> track(host) == music, 2000));
        assertEquals(36, host.state());
        host.key(MidletHost.RIGHT_SOFT);
        host.waitState(41, 2000);
        settle();
        Object screen = host.screen();
        choose(host, EXIT);
        host.waitState(37, 2000);
        assertEquals(75, ((Number) MidletHost.get(screen, "dialogType")).intValue());
        // the press confirms: the MIDlet may be gone before the key is released
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(MidletHost.FIRE);
        assertTrue("MIDlet ended", host.waitFor(() -> host.screen() != screen, 3000));
        assertEquals(79, ((Number) MidletHost.get(screen, "currentState")).intValue());
        host = null;
    }

    @Test
    public void languageChosenOnTheFirstRunHoldsAndOptionsChangeIt() throws Exception {
        // on this device model Options have no vibration row: the language is their third row
        MIDletSystemProperties.setProperty("microedition.platform", "Nokia7390");
        File home = MidletHost.newHome();
        host = firstRun(home, 1);
        stop(host);
        host = start(home);
        host.waitState(41, 20000);
        assertEquals(1, MidletHost.get(host.screen(), "textSet"));
        settle();
        choose(host, OPTIONS);
        host.waitState(36, 2000);
        settle();
        choose(host, 2);
        host.waitState(42, 2000);
        settle();
        assertEquals(1, selected(host));
        choose(host, 2);
        host.waitState(36, 2000);
        stop(host);
        host = start(home);
        host.waitState(41, 20000);
        assertEquals(2, MidletHost.get(host.screen(), "textSet"));
        assertTrue(((Number) MidletHost.call(MidletHost.get(host.screen(), "textTable"), "size")).intValue() > 761);
    }

    @Test
    public void soundVibrationAndToggleChangeWhatRunsAndHoldAfterARestart() throws Exception {
        File home = MidletHost.newHome();
        host = firstRun(home, 0);
        choose(host, OPTIONS);
        host.waitState(36, 2000);
        settle();
        choose(host, 0);
        assertTrue("music stops", host.waitFor(() -> track(host) == -1, 2000));
        assertFalse(flag(host, "resources.menuEnabled"));
        VIBRATIONS.clear();
        choose(host, 1);
        assertFalse(flag(host, "vibrationOn"));
        assertTrue("no buzz when switched off", VIBRATIONS.isEmpty());
        choose(host, 1);
        assertEquals("a buzz when switched on", "[300]", VIBRATIONS.toString());
        choose(host, 1);
        boolean toggle = flag(host, "vibrateOn");
        choose(host, 2);
        assertEquals(!toggle, flag(host, "vibrateOn"));
        stop(host);
        VIBRATIONS.clear();
        host = start(home);
        host.waitState(41, 20000);
        MidletHost.sleep(500);
        VIBRATIONS.clear();
        assertFalse(flag(host, "resources.menuEnabled"));
        assertEquals(-1, track(host));
        assertFalse(flag(host, "vibrationOn"));
        assertEquals(!toggle, flag(host, "vibrateOn"));
        MidletHost.call(host.screen(), "onPhaseChange");
        assertTrue("vibration off: no buzz on the turn", VIBRATIONS.isEmpty());
    }

    @Test
    public void helpTopicsOpenTheirPagesWhichScroll() throws Exception {
        host = firstRun(MidletHost.newHome(), 0);
        String[] texts = (String[]) MidletHost.get(host.screen(), "textTable.texts");
        choose(host, HELP);
        host.waitState(58, 2000);
        for (int topic = 0; topic < 6; topic++) {
            // a page longer than the screen, so that it can scroll
            StringBuffer page = new StringBuffer();
            for (int line = 0; line < 40; line++) {
                page.append("line ").append(line).append("<br>");
            }
            texts[454 + topic] = page.toString();
            settle();
            choose(host, topic);
            host.waitState(65, 2000);
            assertEquals(texts[731 + topic], MidletHost.get(host.screen(), "pageTitle"));
            settle();
            host.key(MidletHost.DOWN);
            assertTrue("topic " + topic + " scrolls", ((Number) MidletHost.get(host.screen(), "scrollOffset")).intValue() > 0);
            host.key(MidletHost.RIGHT_SOFT);
            host.waitState(58, 2000);
            assertEquals(topic, selected(host));
        }
        // with the pointer: a tap on a topic opens it, a tap on the right soft key goes back
        settle();
        Object first = ((Object[]) MidletHost.get(host.screen(), "dialogItems.items"))[0];
        host.tap((Integer) MidletHost.get(first, "x") + 5, (Integer) MidletHost.get(first, "y") + 5);
        host.waitState(65, 2000);
        settle();
        host.tap(200, 300);
        host.waitState(58, 2000);
        host.tap(200, 300);
        host.waitState(41, 2000);
    }

    @Test
    public void aboutShowsItsTimedPageAndGoesBack() throws Exception {
        host = firstRun(MidletHost.newHome(), 0);
        choose(host, ABOUT);
        host.waitState(40, 2000);
        // the page paints again once it has shown for half a second
        assertTrue(host.waitFor(() -> flag(host, "delayedRepaintDone"), 2000));
        // its title is the menu entry's; no text id names its text, so it shows the JAD's name, version and vendor
        String[] texts = (String[]) MidletHost.get(host.screen(), "textTable.texts");
        assertEquals(texts[113], MidletHost.get(host.screen(), "pageTitle"));
        assertEquals("War\n1.0.0\nDevelopers", MidletHost.get(host.screen(), "messageText"));
        settle();
        host.key(MidletHost.RIGHT_SOFT);
        host.waitState(41, 2000);
    }
}
