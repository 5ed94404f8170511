/*
 * Drives the main menu, options, instructions and high-score screens with Phone's key presses and
 * checks GameScreen's static menu fields after each press. The @Before step returns to the main
 * menu first, so every test starts from state 3 wherever the previous test stopped.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

public class MenusTest {

    @Before
    public void atMainMenu() throws Exception {
        Phone.mainMenu();
    }

    @Test
    public void mainMenuCyclesAndSkipsContinueWithoutASave() throws Exception {
        // Left from entry 1 wraps to 5, and right from 5 comes back to 1 rather than 0, so entry 0
        // is passed over here.
        GameScreen.menuChoice = 1;
        Phone.press(Phone.LEFT);
        assertEquals(5, GameScreen.menuChoice);
        Phone.press(Phone.RIGHT);
        assertEquals(1, GameScreen.menuChoice);
        Phone.press(Phone.RIGHT);
        assertEquals(2, GameScreen.menuChoice);
    }

    @Test
    public void optionsChangeSaveAndBackRestoresTheSaved() throws Exception {
        Phone.choose(3);
        Phone.waitState(10);
        // Starting two steps short of each end checks both clamps: two right presses from 95 stop
        // at 100, and two left presses from 5 stop at 0.
        GameScreen.optionIndex = 2;
        GameScreen.volume = 95;
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.RIGHT);
        assertEquals(100, GameScreen.volume);
        GameScreen.volume = 5;
        Phone.press(Phone.LEFT);
        Phone.press(Phone.LEFT);
        assertEquals(0, GameScreen.volume);
        Phone.press(Phone.UP);
        Phone.press(Phone.UP);
        assertEquals(0, GameScreen.optionIndex);
        boolean vibration = GameScreen.vibrationEnabled;
        Phone.press(Phone.FIRE);
        assertEquals(!vibration, GameScreen.vibrationEnabled);
        // the right soft key saves and returns to the main menu on "options"
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitState(3);
        assertEquals(3, GameScreen.menuChoice);
        // changes left with the back key are dropped for the saved ones
        Phone.choose(3);
        Phone.waitState(10);
        // Volume and vibration are set by hand to differ from what was saved, so the back key has
        // to restore volume 0 and the toggled vibration from the save.
        GameScreen.volume = 40;
        GameScreen.vibrationEnabled = vibration;
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitState(3);
        assertEquals(0, GameScreen.volume);
        assertEquals(!vibration, GameScreen.vibrationEnabled);
    }

    @Test
    public void instructionsPageAndGoBack() throws Exception {
        Phone.choose(2);
        Phone.waitState(13);
        GameScreen screen = GameMidlet.screen;
        assertTrue(screen.pageCount > 1);
        assertEquals(0, screen.pageIndex);
        Phone.press(Phone.DOWN);
        assertEquals(1, screen.pageIndex);
        Phone.press(Phone.UP);
        // The second up press finds page 0 already shown and stays there instead of wrapping to
        // the last page.
        Phone.press(Phone.UP);
        assertEquals(0, screen.pageIndex);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitState(3);
        assertEquals(2, GameScreen.menuChoice);
    }

    @Test
    public void highScoresShowTheTableAndBackReturns() throws Exception {
        Phone.choose(4);
        GameScreen screen = GameMidlet.screen;
        // currentScene is polled for up to 200 × 25 ms after the fire press, and only then is the
        // display checked for the scene.
        for (int i = 0; i < 200 && screen.currentScene == null; i++) {
            Thread.sleep(25);
        }
        GameScene scene = screen.currentScene;
        assertNotNull(scene);
        Phone.waitCurrent(scene);
        assertFalse(scene.entering);
        assertEquals(5, screen.scoreValues.size());
        assertEquals(20000, ((Integer) screen.scoreValues.elementAt(0)).intValue());
        // The key goes to the scene directly, and closing must clear currentScene before
        // keyPressed returns, because the next line checks it at once.
        scene.keyPressed(Phone.LEFT_SOFT);
        assertNull(screen.currentScene);
        Phone.waitCurrent(screen);
        Phone.waitState(3);
        assertEquals(4, GameScreen.menuChoice);
    }
}
