/*
 * Checks that choosing main-menu entry 5 leaves the game: screenState drops to 0 and the current
 * MIDlet is no longer GameMidlet.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {

    @Test
    public void exitEndsTheMidlet() throws Exception {
        Phone.mainMenu();
        assertTrue(MIDletBridge.getCurrentMIDlet() instanceof GameMidlet);
        Phone.choose(5);
        assertEquals(0, GameScreen.screenState);
        // the phone is back at its launcher
        assertFalse(MIDletBridge.getCurrentMIDlet() instanceof GameMidlet);
    }
}
