import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Image;

/** Starts GloftASP4 once in MicroEmulator's headless mode and reaches Game's private members. */
final class Emulator {
    private static boolean started;

    private Emulator() {
    }

    static synchronized Game start() throws Exception {
        if (!started) {
            started = true;
            System.setProperty("java.awt.headless", "true");
            Thread t = new Thread(() -> org.microemu.app.Headless.main(new String[] {
                "--resizableDevice", "240", "320", "--appclassloader", "system", "--rms", "memory",
                "GloftASP4", "--propertiesjad", "GloftASP4.jad"}));
            t.setDaemon(true);
            t.start();
        }
        for (int i = 0; i < 200 && GloftASP4.gameScreen == null; i++) {
            Thread.sleep(50);
        }
        return GloftASP4.gameScreen;
    }

    private static Image screen;

    /**
     * Lets the game boot, answering the language and sound prompts with 5, up to the title (16),
     * then stops its loop so that a test runs the frames itself.
     */
    static Game boot() throws Exception {
        Game game = start();
        if (screen == null) {
            Game.paused = false;
            for (int i = 0; i < 600 && Game.state != 16; i++) {
                if (Game.state == 12 || Game.state == 15) {
                    game.keyPressed('5');
                    Thread.sleep(150);
                    game.keyReleased('5');
                }
                Thread.sleep(100);
            }
            Game.paused = true;
            Thread.sleep(300);
            screen = Image.createImage(240, 320);
        }
        call("clearCodes");
        call("clearPointerState");
        return game;
    }

    /**
     * Resumes the MIDlet as the host does: startApp runs on the display's event thread, and sets
     * the canvas current again, which posts its show and hide events behind it.
     */
    static void resumeApp() throws Exception {
        CountDownLatch resumed = new CountDownLatch(1);
        GloftASP4.display.callSerially(() -> {
            GloftASP4.instance.startApp();
            GloftASP4.display.callSerially(resumed::countDown);
        });
        resumed.await(5, TimeUnit.SECONDS);
        Thread.sleep(300);
    }

    /** One frame as drawFrame runs it. */
    static void frame() throws Exception {
        Game.graphics = screen.getGraphics();
        Game.frameCount++;
        call("updateGameState");
        call("updateCodes");
        call("updatePointerEvents");
        Game.screenEntered = Game.screenChanged;
        Game.screenChanged = false;
    }

    static void frames(int count) throws Exception {
        for (int i = 0; i < count; i++) {
            frame();
        }
    }

    /** Digit keys, one after another: each key's release is what the screens act on. */
    static void press(char... keys) throws Exception {
        for (char key : keys) {
            GloftASP4.gameScreen.keyPressed(key);
            frame();
            GloftASP4.gameScreen.keyReleased(key);
            frames(2);
        }
    }

    /** A tap: updatePointerEvents turns it into a key that the screen reads two frames later. */
    static void tap(int x, int y) throws Exception {
        GloftASP4.gameScreen.pointerPressed(x, y);
        frame();
        GloftASP4.gameScreen.pointerReleased(x, y);
        frames(3);
    }

    /** The first frame of a screen just set, which sees its entry flag as drawFrame passes it on. */
    static void entered() throws Exception {
        Game.screenEntered = Game.screenChanged;
        Game.screenChanged = false;
        frame();
    }

    static Object call(String name, Object... args) throws Exception {
        for (Method m : Game.class.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                try {
                    return m.invoke(GloftASP4.gameScreen, args);
                } catch (java.lang.reflect.InvocationTargetException e) {
                    if (e.getCause() instanceof Exception) {
                        throw (Exception) e.getCause();
                    }
                    throw e;
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    static Object get(String name) throws Exception {
        Field f = Game.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    static void set(String name, Object value) throws Exception {
        Field f = Game.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }
}
