import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Stand-in for the "more games" promotion module that the game hands its screen to. It is not
 * the real module: it draws a plain screen with a title and goes back when the player leaves.
 * Its menu entries follow the MIDlet's application properties more_games_status and
 * more_games_url; with more_games_status "ON" the game opens the url itself instead.
 */
final class Device {
    private static MIDlet midlet;
    private static Canvas canvas;
    private static int width;
    private static int height;
    private static String status;
    private static String url;
    private static int state;
    private static String title = "";
    private static boolean paused;
    private static boolean tapped;

    private Device() {
    }

    static void init(MIDlet owner, Canvas screen, int w, int h) {
        midlet = owner;
        canvas = screen;
        width = w;
        height = h;
        status = midlet.getAppProperty("more_games_status");
        url = midlet.getAppProperty("more_games_url");
        state = 0;
    }

    /** The module has something to show: more_games_status is set and is not "OFF". */
    static boolean isEnabled() {
        return status != null && !status.toUpperCase().equals("OFF");
    }

    /** The main menu gets the "more games" entry. */
    static boolean hasOptionalEntries() {
        return isEnabled();
    }

    /** The main menu gets the extended entries too: a url is set as well. */
    static boolean hasExtendedEntries() {
        return isEnabled() && url != null;
    }

    static boolean hasAudio() {
        return hasOptionalEntries();
    }

    static boolean hasTouch() {
        return hasExtendedEntries();
    }

    static void open(String screenTitle, int language) {
        title = screenTitle == null ? "" : screenTitle;
        state = 1;
        tapped = false;
    }

    static void openDefault() {
        open("", 0);
    }

    /** 1 while the module's screen is open, 0 otherwise. */
    static int getState() {
        return state;
    }

    static void paint(Graphics g) {
        if (paused) {
            return;
        }
        g.setClip(0, 0, width, height);
        g.setColor(0x000000);
        g.fillRect(0, 0, width, height);
        g.setColor(0xffffff);
        g.drawString(title, width / 2, 40, Graphics.TOP | Graphics.HCENTER);
        if (url != null) {
            g.drawString(url, width / 2, height / 2, Graphics.TOP | Graphics.HCENTER);
        }
    }

    /**
     * Takes one of the action codes the game maps its keys to (21 up, 32 down, 23 left, 24 right,
     * 25 select, 26 back). Returns true when the player leaves the module's screen.
     */
    static boolean handleKey(int action) {
        if (state == 1 && (action == 25 || action == 26 || tapped)) {
            state = 0;
            tapped = false;
            return true;
        }
        return false;
    }

    static void drawImage(Graphics g, Image image, int x, int y, int anchor) {
        if (image != null) {
            g.drawImage(image, x, y, anchor);
        }
    }

    static void onPress(int x, int y) {
    }

    /** A tap on the module's screen leaves it like the select key, on the next handleKey. */
    static void onRelease(int x, int y) {
        tapped = state == 1;
    }

    static void onDrag(int x, int y) {
    }

    /** Keeps the screen still while the MIDlet is hidden. */
    static void setPaused(boolean hidden) {
        paused = hidden;
    }
}
