import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.After;
import org.junit.Test;

/**
 * The rules the shell jobs rest on: device and letter keys to game key numbers, the lifecycle
 * commands hide and show, and the text table.
 */
public class ShellRulesTest {
    MidletHost host;

    @After
    public void stop() {
        if (host != null) {
            ShellJobsTest.stop(host);
        }
    }

    /** Through a method handle: Method.invoke fails after 15 calls on a class of the MIDlet's loader. */
    static Object invoke(Object target, Class<?> type, String name, int arg) throws Throwable {
        Method m = type.getDeclaredMethod(name, int.class);
        m.setAccessible(true);
        return MethodHandles.lookup().unreflect(m).bindTo(target).invoke(arg);
    }

    @Test
    public void keyCodesMapToTheGameKeyNumbers() throws Throwable {
        host = ShellJobsTest.firstRun(MidletHost.newHome(), 0);
        Object screen = host.screen();
        Class<?> canvas = host.midletClass("GameCanvas");
        int[][] device = {{MidletHost.UP, 1}, {MidletHost.DOWN, 6}, {MidletHost.LEFT, 2}, {MidletHost.RIGHT, 5},
            {MidletHost.FIRE, 8}, {MidletHost.LEFT_SOFT, 27}, {MidletHost.RIGHT_SOFT, 28}, {-8, 7}, {'0', 16}, {'9', 25}};
        for (int[] k : device) {
            assertEquals("device key " + k[0], k[1], invoke(screen, canvas, "deviceKey", k[0]));
        }
        String letters = "IJKLijklCMRUZPQpq";
        int[] numbers = {18, 20, 24, 22, 18, 20, 24, 22, 16, 19, 3, 25, 17, 29, 27, 29, 27};
        Class<?> game = host.midletClass("GameScreen");
        for (int i = 0; i < letters.length(); i++) {
            assertEquals("letter " + letters.charAt(i), numbers[i], invoke(screen, game, "mapKeyCode", letters.charAt(i)));
        }
        assertEquals("Enter is fire", 8, invoke(screen, game, "mapKeyCode", 10));
        assertEquals("A is no game key", 0, invoke(screen, game, "mapKeyCode", 'A'));
        // K moves down the list as the down key does, once per press
        host.key('K');
        assertEquals(1, ShellJobsTest.selected(host));
        host.key(MidletHost.DOWN);
        assertEquals(2, ShellJobsTest.selected(host));
    }

    @Test
    public void lifecycleCommandsHideAndShow() throws Exception {
        host = ShellJobsTest.firstRun(MidletHost.newHome(), 0);
        Object screen = host.screen();
        Field paused = host.midletClass("GameCanvas").getDeclaredField("paused");
        paused.setAccessible(true);
        MidletHost.call(screen, "requestCommand", 1);
        assertTrue(host.waitFor(() -> paused.getBoolean(screen), 1000));
        // keys are dropped while hidden
        host.key(MidletHost.DOWN);
        assertEquals(0, ShellJobsTest.selected(host));
        MidletHost.call(screen, "requestCommand", 2);
        assertTrue(host.waitFor(() -> !paused.getBoolean(screen), 1000));
        host.key(MidletHost.DOWN);
        assertEquals(1, ShellJobsTest.selected(host));
        assertEquals(41, host.state());
    }

    static byte[] table(String... texts) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(texts.length);
        for (String t : texts) {
            out.writeUTF(t);
        }
        return bytes.toByteArray();
    }

    static ResourceReader2 reader(byte[] data, int size) throws Exception {
        ResourceReader2 r = new ResourceReader2(new DataInputStream(new ByteArrayInputStream(data)), size);
        r.load();
        return r;
    }

    @Test
    public void textTableGivesTextsByIdAndEmptyTextOutsideIt() throws Exception {
        byte[] data = table("zero", "Ünï", "");
        ResourceReader2 r = reader(data, data.length);
        assertEquals("zero", r.getString(0));
        assertEquals("Ünï", r.lookup(1));
        assertEquals("", r.get(3));
        assertEquals("", r.getText(-1));
        // a table cut short keeps nothing, a too short entry is not read
        byte[] cut = new byte[data.length - 2];
        System.arraycopy(data, 0, cut, 0, cut.length);
        assertEquals(0, reader(cut, cut.length).size());
        assertEquals(0, reader(data, 1).size());
    }
}
