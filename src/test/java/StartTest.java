/*
 * Drives the game from boot through the sound question, splash and loading into the main menu,
 * checking the screen state, stored settings and loaded images at each step.
 */
import static org.junit.Assert.*;

import java.io.DataInputStream;

import org.junit.Test;

public class StartTest {

    @Test
    public void soundQuestionSplashLoadingThenMainMenu() throws Exception {
        Phone.boot();
        assertEquals(20, GameScreen.screenState);
        Phone.press(Phone.RIGHT_SOFT);
        assertFalse(GameScreen.soundEnabled);
        // The stored settings are read back in write order: first the sound flag, then a byte
        // expected to be 50.
        DataInputStream in = Phone.settings();
        assertFalse(in.readBoolean());
        assertEquals(50, in.readByte());
        assertEquals(1, GameScreen.screenState);
        Phone.press(Phone.FIRE);
        Phone.waitState(2);
        Phone.press(Phone.FIRE);
        Phone.waitState(17);
        Phone.waitState(3);
        assertTrue(GameScreen.spritesLoaded);
        assertNotNull(GameScreen.images[60]);
        // no saved game: the menu starts on "new game"
        assertEquals(1, GameScreen.menuChoice);
    }
}
