import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GloftASP4 extends MIDlet {

    // Static References
    static GloftASP4 instance;
    static Display display = null;
    static Game gameScreen = null;

    public GloftASP4() {
        instance = this;
    }

    public final void startApp() {
        if (display == null) {
            display = Display.getDisplay(this);
        }
        // Game and its thread are built only once; after a pause, startApp reuses them and calls
        // onResume instead of starting a second thread.
        if (gameScreen == null) {
            gameScreen = new Game();
            display.setCurrent(gameScreen);
            new Thread(gameScreen).start();
        } else {
            display.setCurrent(gameScreen);
            Game.onResume();
        }
        Game.paused = false;
    }

    public final void pauseApp() {
        Game.onPause();
        // Clears both held-key slots so no key stays pressed after resume.
        Game.keyBuffer[0] = Game.keyBuffer[1] = 0;
    }

    public final void destroyApp(boolean unconditional) {
        if (gameScreen != null) {
            Game.quit();
        }
        notifyDestroyed();
    }
}
