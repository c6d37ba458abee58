import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.midlet.MIDlet;

import org.microemu.app.Headless;

/**
 * Starts GameMidlet on MicroEmulator's headless device, as the README's start command does in a
 * window, and reaches into the screens for the tests: their private fields and methods, the keys
 * and the pixels on the screen.
 */
final class Emulator {
    static MusicSettingCanvas canvas;

    private Emulator() {
    }

    /** Starts the MIDlet once per test JVM; it opens on the sound choice. */
    static synchronized MusicSettingCanvas start() {
        if (canvas == null) {
            Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
                    "--resizableDevice", "240", "320", "GameMidlet"});
            canvas = (MusicSettingCanvas)get(GameMidlet.gm, "canvas");
        }
        return canvas;
    }

    /** Ends the sound choice's own loop, so that a test can run a later screen on the canvas. */
    static Graphics takeOver() {
        start();
        set(canvas, "stopped", Boolean.TRUE);
        try {
            ((Thread)get(canvas, "thread")).join(5000);
        }
        catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        return (Graphics)call(canvas, GameCanvas.class, "getGraphics");
    }

    /** Hands a key press to the screen that runs on its own thread and waits until it is read. */
    static void press(int key) {
        canvas.keyPressed(key);
        waitFor(new Condition() {
            public boolean holds() {
                return canvas.pendingKey == 0;
            }
        }, 2000);
    }

    static boolean destroyed() {
        return ((Boolean)get(GameMidlet.gm, MIDlet.class, "destroyed")).booleanValue();
    }

    /** The colour at (x, y) of what the canvas last drew, as 0xRRGGBB. */
    static int pixel(int x, int y) {
        Image screen = (Image)get(canvas, GameCanvas.class, "offscreenBuffer");
        int[] rgb = new int[1];
        screen.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }

    interface Condition {
        boolean holds();
    }

    static void waitFor(Condition condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            try {
                Thread.sleep(10);
            }
            catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    static Object get(Object target, String name) {
        return get(target, target.getClass(), name);
    }

    static Object get(Object target, Class<?> owner, String name) {
        try {
            Field field = owner.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(target);
        }
        catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static int getInt(Object target, String name) {
        return ((Number)get(target, name)).intValue();
    }

    static void set(Object target, String name, Object value) {
        set(target, target.getClass(), name, value);
    }

    static void set(Object target, Class<?> owner, String name, Object value) {
        try {
            Field field = owner.getDeclaredField(name);
            field.setAccessible(true);
            if (field.getType() == short.class) {
                field.setShort(target, ((Number)value).shortValue());
            } else {
                field.set(target, value);
            }
        }
        catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static Object call(Object target, String name, Object... args) {
        return call(target, target.getClass(), name, args);
    }

    static Object call(Object target, Class<?> owner, String name, Object... args) {
        try {
            for (Method method : owner.getDeclaredMethods()) {
                if (method.getName().equals(name) && method.getParameterTypes().length == args.length) {
                    method.setAccessible(true);
                    return method.invoke(target, args);
                }
            }
            throw new NoSuchMethodException(name);
        }
        catch (java.lang.reflect.InvocationTargetException e) {
            throw new RuntimeException(e.getCause());
        }
        catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
