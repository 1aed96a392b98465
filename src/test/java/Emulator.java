import java.lang.reflect.Field;
import java.lang.reflect.Method;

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
                "--resizableDevice", "240", "320", "--appclassloader", "system",
                "GloftASP4", "--propertiesjad", "GloftASP4.jad"}));
            t.setDaemon(true);
            t.start();
        }
        for (int i = 0; i < 200 && GloftASP4.gameScreen == null; i++) {
            Thread.sleep(50);
        }
        return GloftASP4.gameScreen;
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
