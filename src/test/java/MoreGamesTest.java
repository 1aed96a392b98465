/*
 * Boots the game, walks the main-menu cursor with 8 to the row with text id 169 and confirms with
 * 5. It then runs up to 20 frames for state 6, where Device reports 1. A 5 there and up to 400
 * frames bring back menu 17 and Device state 0.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** "More games" from the main menu opens the promotion module's screen, and leaving it comes back. */
public class MoreGamesTest {

    @Test
    public void theMenuEntryOpensTheModuleAndBackReturnsToTheMenu() throws Exception {
        Emulator.boot();
        Emulator.call("setScreen", 17);
        Emulator.entered();
        int row = 0;
        while (Game.activeItemIds[row] != 169) {
            row++;
        }
        for (int i = 0; i < row; i++) {
            Emulator.press('8');
        }
        Emulator.press('5');
        for (int i = 0; i < 20 && Game.state != 6; i++) {
            Emulator.frame();
        }
        assertEquals(6, Game.state);
        assertEquals(1, Device.getState());
        Emulator.press('5');
        for (int i = 0; i < 400 && Game.state != 17; i++) {
            Emulator.frame();
        }
        assertEquals(17, Game.state);
        assertEquals(0, Device.getState());
    }
}
