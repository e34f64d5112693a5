import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Starts WildTower inside MicroEmulator's headless phone (in-memory record store) and drives its
 * canvas the way a player does: key presses held for a few frames, then released. The game's
 * classes live in MicroEmulator's MIDlet class loader, so they are reached by reflection.
 */
public final class GameDriver {
    public static final int UP = 50, DOWN = 56, LEFT = 52, RIGHT = 54, FIRE = 53;
    public static final int LEFT_SOFT = -6, RIGHT_SOFT = -7;

    public final Object midlet;
    public final Object canvas;

    private GameDriver(Object midlet) throws Exception {
        this.midlet = midlet;
        this.canvas = get(midlet, "canvas");
    }

    /** Starts the MIDlet; the game thread begins at the sound prompt (state -1). */
    public static GameDriver start() throws Exception {
        System.setProperty("java.awt.headless", "true");
        Headless.main(new String[] {"WildTower"});
        long end = System.currentTimeMillis() + 20000;
        while (MIDletBridge.getCurrentMIDlet() == null && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        return new GameDriver(MIDletBridge.getCurrentMIDlet());
    }

    /** Starts WildTower again in the same phone, whose record store keeps what the last run stored. */
    public static GameDriver restart() throws Exception {
        Field instance = Common.class.getDeclaredField("instance");
        instance.setAccessible(true);
        ((Common) instance.get(null)).initMIDlet(true);
        return new GameDriver(MIDletBridge.getCurrentMIDlet());
    }

    /** Starts the MIDlet, answers the sound prompt and waits for the title's main menu. */
    public static GameDriver startToMainMenu(boolean soundOn) throws Exception {
        return start().toMainMenu(soundOn);
    }

    /** Answers the sound prompt of the started MIDlet and waits for the title's main menu. */
    public GameDriver toMainMenu(boolean soundOn) throws Exception {
        waitFor("screenState", -1, 60000);
        // The prompt takes the answer only once its pictures are loaded, so ask until it is taken.
        pressUntil(soundOn ? LEFT_SOFT : RIGHT_SOFT, "screenState", 0, 1);
        waitFor("screenState", 1, 60000);
        pressUntil(FIRE, "menuMode", 1);
        return this;
    }

    /** From the start, a new game with its intro skipped, paged through the village's stories to its menu strip. */
    public static GameDriver startToVillage() throws Exception {
        GameDriver d = startToMainMenu(false);
        d.pressUntil(FIRE, "menuMode", 2);
        d.pressUntil(DOWN, "subMenuIndex", 1);
        d.pressUntil(FIRE, "nextState", 4);
        d.waitFor("screenState", 4, 60000);
        d.pressUntil(LEFT_SOFT, "nextState", 5);
        d.waitFor("screenState", 5, 60000);
        d.pressUntil(FIRE, "subState", 1);
        return d;
    }

    /** From the start to the tower map: GO! on the village's menu strip loads it. */
    public static GameDriver startToTowerMap() throws Exception {
        GameDriver d = startToVillage();
        d.pressUntil(FIRE, "nextState", 6);
        d.waitFor("screenState", 6, 60000);
        return d;
    }

    /** Presses the key until the field holds one of the values; a busy phone can miss a short press. */
    public void pressUntil(int keyCode, String path, int... values) throws Exception {
        for (long end = System.currentTimeMillis() + 60000; System.currentTimeMillis() < end; press(keyCode)) {
            for (int v : values) {
                if (getInt(path) == v) {
                    return;
                }
            }
            sleep(300);
        }
        throw new AssertionError(path + " stayed " + getInt(path) + " after the presses of key " + keyCode);
    }

    /** The phone's display, which hands key events to the shown canvas as the device does. */
    public DisplayAccess display() {
        return MIDletBridge.getMIDletAccess((MIDlet) midlet).getDisplayAccess();
    }

    /** Holds a key for a few frames, then releases it, as a player's press does. */
    public void press(int keyCode) throws Exception {
        display().keyPressed(keyCode);
        sleep(160);
        display().keyReleased(keyCode);
        sleep(110);
    }

    public void sleep(long ms) throws InterruptedException {
        Thread.sleep(ms);
    }

    public int state() throws Exception {
        return getInt("screenState");
    }

    /** Reads a field of the canvas; a dotted path such as "game.selectedTower" follows fields. */
    public Object get(String path) throws Exception {
        Object o = canvas;
        for (String name : path.split("\\.")) {
            o = get(o, name);
        }
        return o;
    }

    public int getInt(String path) throws Exception {
        return ((Number) get(path)).intValue();
    }

    public boolean getBool(String path) throws Exception {
        return ((Boolean) get(path)).booleanValue();
    }

    public void set(String path, Object value) throws Exception {
        int dot = path.lastIndexOf('.');
        Object o = dot < 0 ? canvas : get(path.substring(0, dot));
        field(o.getClass(), path.substring(dot + 1)).set(o, value);
    }

    /** Calls a method of the canvas (or of the object at a dotted path before the last name). */
    public Object call(String path, Object... args) throws Exception {
        int dot = path.lastIndexOf('.');
        Object o = dot < 0 ? canvas : get(path.substring(0, dot));
        String name = path.substring(dot + 1);
        for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                    m.setAccessible(true);
                    return m.invoke(o, args);
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    public void waitFor(String path, int value) throws Exception {
        waitFor(path, value, 10000);
    }

    /** Waits until an int field holds the value; fails with the last value seen. */
    public void waitFor(String path, int value, long timeoutMs) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        while (getInt(path) != value) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError(path + " stayed " + getInt(path) + ", expected " + value);
            }
            Thread.sleep(20);
        }
    }

    private static Object get(Object o, String name) throws Exception {
        return field(o.getClass(), name).get(o);
    }

    private static Field field(Class<?> c, String name) throws Exception {
        for (; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }
}
