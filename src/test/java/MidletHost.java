import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;

import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/**
 * Starts the MIDlet the way the host does (MicroEmulator's Headless, the JAD, a 240x320 device,
 * file record stores under a home folder of the test's own) and drives it with key and pointer
 * events. The MIDlet's classes come from the host's own class loader, so its objects are read
 * through reflection.
 */
public final class MidletHost {
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    public final File home;

    private MidletHost(File home) {
        this.home = home;
    }

    /** A fresh home folder: no record stores yet. */
    public static File newHome() throws IOException {
        return Files.createTempDirectory("midlet-home").toFile();
    }

    /** Starts the MIDlet with the record stores of home; serverUrl replaces the JAD's server address when not null. */
    public static MidletHost start(File home, String serverUrl) throws Exception {
        MidletHost host = launch(home, serverUrl);
        host.waitFor(() -> host.screen() != null && host.screen().getClass().getName().equals("GameScreen"), 20000);
        return host;
    }

    /** Starts the MIDlet as start does, but returns at once, while the start-up screen still runs. */
    public static MidletHost launch(File home, String serverUrl) throws Exception {
        System.setProperty("user.home", home.getAbsolutePath());
        // MicroEmulator keeps the first home it saw: forget it, so each home has its own record stores
        Field meHome = org.microemu.app.Config.class.getDeclaredField("meHome");
        meHome.setAccessible(true);
        meHome.set(null, null);
        System.setProperty("java.awt.headless", "true");
        File jad = new File(home, "game.jad");
        String text = new String(Files.readAllBytes(new File("game.jad").toPath()), "UTF-8");
        if (serverUrl != null) {
            text = text.replaceAll("ServerAddressHTTP: .*", "ServerAddressHTTP: " + serverUrl);
        }
        try (FileWriter out = new FileWriter(jad)) {
            out.write(text);
        }
        org.microemu.app.Headless.main(new String[] {"--propertiesjad", jad.getPath(), "--rms", "file",
            "--device", "org/microemu/device/resizable/test240x320.xml", "UniWarMIDlet"});
        return new MidletHost(home);
    }

    public Object screen() {
        MIDletAccess access = MIDletBridge.getMIDletAccess();
        return access == null || access.getDisplayAccess() == null ? null : access.getDisplayAccess().getCurrent();
    }

    public int state() {
        return ((Number) get(screen(), "currentState")).intValue();
    }

    /** Waits until the screen reaches the state; fails with the state it is in. */
    public void waitState(int state, long ms) {
        if (!waitFor(() -> state() == state, ms)) {
            throw new AssertionError("state " + state + " expected, was " + state());
        }
    }

    public interface Check {
        boolean holds() throws Exception;
    }

    public boolean waitFor(Check check, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            try {
                if (check.holds()) {
                    return true;
                }
            } catch (Exception e) {
                // not there yet
            }
            sleep(50);
        }
        return false;
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /** Presses and releases a device key, then gives the game loop a few frames. */
    public void key(int code) {
        display().keyPressed(code);
        sleep(120);
        DisplayAccess display = display(); // gone when the press ended the MIDlet
        if (display != null) {
            display.keyReleased(code);
        }
        sleep(200);
    }

    public void tap(int x, int y) {
        display().pointerPressed(x, y);
        sleep(120);
        display().pointerReleased(x, y);
        sleep(200);
    }

    public void drag(int x0, int y0, int x1, int y1) {
        display().pointerPressed(x0, y0);
        for (int i = 1; i <= 5; i++) {
            sleep(60);
            display().pointerDragged(x0 + (x1 - x0) * i / 5, y0 + (y1 - y0) * i / 5);
        }
        sleep(60);
        display().pointerReleased(x1, y1);
        sleep(200);
    }

    public void pause() throws Exception {
        MIDletBridge.getMIDletAccess().pauseApp();
    }

    public void resume() throws Exception {
        MIDletBridge.getMIDletAccess().startApp();
    }

    /** Ends the MIDlet as the host does on exit. */
    public void stop() {
        try {
            MIDletAccess access = MIDletBridge.getMIDletAccess();
            if (access != null) {
                access.destroyApp(true);
            }
        } catch (Exception e) {
            // already ended
        }
        sleep(300);
    }

    /** A field of a MIDlet object, by name; "a.b" follows fields. */
    public static Object get(Object target, String path) {
        Object value = target;
        for (String name : path.split("\\.")) {
            value = readField(value, name);
        }
        return value;
    }

    private static Object readField(Object target, String name) {
        Class<?> type = target instanceof Class ? (Class<?>) target : target.getClass();
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(target instanceof Class ? null : target);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        throw new IllegalArgumentException("no field " + name + " in " + type.getName());
    }

    public static void set(Object target, String name, Object value) {
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(name);
                field.setAccessible(true);
                field.set(target, value);
                return;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        throw new IllegalArgumentException("no field " + name);
    }

    /** Calls a method by name and argument count (static when target is a Class). */
    public static Object call(Object target, String name, Object... args) {
        Class<?> type = target instanceof Class ? (Class<?>) target : target.getClass();
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            for (Method method : c.getDeclaredMethods()) {
                if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                    try {
                        method.setAccessible(true);
                        return method.invoke(target instanceof Class ? null : target, args);
                    } catch (IllegalArgumentException e) {
                        // another overload
                    } catch (ReflectiveOperationException e) {
                        throw new IllegalStateException(e.getCause() != null ? e.getCause() : e);
                    }
                }
            }
        }
        throw new IllegalArgumentException("no method " + name + "/" + args.length + " in " + type.getName());
    }

    /** A class of the running MIDlet, for its statics. */
    public Class<?> midletClass(String name) throws ClassNotFoundException {
        return Class.forName(name, true, screen().getClass().getClassLoader());
    }
}
