import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Runs the MIDlet in MicroEmulator's headless host, as the player's phone would, and reaches the
 * game's state by reflection: the host's own class loader holds the game's classes, and only
 * through it are the MIDlet's resources found. Each test class gets its own JVM (see pom.xml).
 */
final class Host {

    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    private static ClassLoader loader;

    static void start() throws Exception {
        if (loader != null) return;
        Headless.main(new String[] {"--appclasspath", "target/classes", "--propertiesjad", "target/gloftcrik.jad", "GloftCRIK"});
        loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
    }

    /** Starts the MIDlet again in this JVM, as after a quit: fresh classes, the same (memory) record stores. */
    static void restart() throws Exception {
        ((Common) field(Common.class, "instance").get(null)).initMIDlet(true);
        loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
    }

    static Object canvas() throws Exception {
        return get("GloftCRIK", "mainScreen");
    }

    static Field field(Class<?> c, String name) throws Exception {
        for (; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
            }
        }
        throw new NoSuchFieldException(name);
    }

    /** A static field of a game class, or a field of a game object. */
    static Object get(Object classNameOrObject, String name) throws Exception {
        if (classNameOrObject instanceof String) return field(loader.loadClass((String) classNameOrObject), name).get(null);
        return field(classNameOrObject.getClass(), name).get(classNameOrObject);
    }

    static void set(Object classNameOrObject, String name, Object value) throws Exception {
        if (classNameOrObject instanceof String) field(loader.loadClass((String) classNameOrObject), name).set(null, value);
        else field(classNameOrObject.getClass(), name).set(classNameOrObject, value);
    }

    static int getInt(Object classNameOrObject, String name) throws Exception {
        return ((Number) get(classNameOrObject, name)).intValue();
    }

    /** Calls a method by name and argument count, static (class name) or on a game object. */
    static Object call(Object classNameOrObject, String name, Object... args) throws Exception {
        Class<?> c = classNameOrObject instanceof String ? loader.loadClass((String) classNameOrObject) : classNameOrObject.getClass();
        Object target = classNameOrObject instanceof String ? null : classNameOrObject;
        for (; c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                    m.setAccessible(true);
                    return m.invoke(target, args);
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    static int screen() throws Exception {
        return getInt("CricketCanvas", "currentScreen");
    }

    static int subState() throws Exception {
        return getInt("CricketCanvas", "currentSubState");
    }

    /** A key press and release, each held until a frame of the game's loop has taken it. */
    static void press(int keyCode) throws Exception {
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        display.keyPressed(keyCode);
        // The host delivers the key on its event thread; then a frame takes it into keysHeld.
        waitFor(1000, () -> getInt("CricketCanvas", "keysDown") != 0 || getInt("CricketCanvas", "keysHeld") != 0);
        waitFor(2000, () -> getInt("CricketCanvas", "keysHeld") != 0 || getInt("CricketCanvas", "keysDown") == 0);
        display.keyReleased(keyCode);
        waitFor(2000, () -> getInt("CricketCanvas", "keysHeld") == 0);
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    /** Waits up to ms milliseconds for the condition; returns whether it came true. */
    static boolean waitFor(long ms, Condition c) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            if (c.holds()) return true;
            Thread.sleep(20);
        }
        return c.holds();
    }

    static boolean waitForState(long ms, final int screen, final int subState) throws Exception {
        return waitFor(ms, new Condition() {
            public boolean holds() throws Exception {
                return screen() == screen && subState() == subState;
            }
        });
    }
}
