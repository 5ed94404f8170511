/*
 * Plays the first maps through Phone's helpers and checks GameScreen's static fields after each
 * step: starting a map, moving the cursor, building, upgrading, selling, shooting, buying between
 * waves, pausing, saving, loading, clearing maps and game over. Fields such as budget, rating,
 * health, score and waveEntry are set by hand to reach a case quickly. Each test begins with
 * Phone.startGame or Phone.mainMenu, which bring the game back from wherever the previous test
 * left it.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class PlayTest {

    /**
     * Holds fire until a game frame reads it, which opens the build panel in mode 0, then steps
     * right once per tower type and builds with fire.
     */
    private static void build(int tower) throws Exception {
        Phone.hold(Phone.FIRE);
        Phone.waitState(21);
        assertEquals(0, GameScreen.mode);
        for (int i = 0; i < tower; i++) {
            Phone.press(Phone.RIGHT);
        }
        Phone.press(Phone.FIRE);
    }

    @Test
    public void newGameShowsTheStartBoxAndTheFirstMapsText() throws Exception {
        Phone.mainMenu();
        // with only the first map open, a new game starts it at once
        GameScreen.maxMap = 0;
        Phone.choose(1);
        Phone.waitState(14);
        Phone.press(Phone.FIRE);
        // The opening text box appears only after fire on the start box, and its text must begin
        // with Welcome.
        assertTrue(Phone.closeText().startsWith("Welcome"));
        Phone.waitState(6);
        assertEquals(0, GameScreen.mapIndex);
        assertEquals(200, GameScreen.budget);
        assertEquals(100, GameScreen.health);
        assertEquals(12, GameScreen.cellCols);
        assertEquals(1, GameScreen.cellMap[5][2]);
        assertEquals(10, GameScreen.pathX[0]);
    }

    @Test
    public void cursorMovesByCellsAndTheViewScrolls() throws Exception {
        Phone.startGame();
        assertEquals(80, GameScreen.anchorX);
        assertEquals(0, GameScreen.scrollX);
        for (int i = 0; i < 3; i++) {
            Phone.hold(Phone.RIGHT);
        }
        // Three holds move anchorX from 80 to 140, so one cell is 20 pixels, and scrollX follows
        // by the same 60.
        assertEquals(140, GameScreen.anchorX);
        assertEquals(60, GameScreen.scrollX);
        // Four more holds would reach 220, but the cursor stops at 200 and the view stops at 64.
        for (int i = 0; i < 4; i++) {
            Phone.hold(Phone.RIGHT);
        }
        // stops at the map's edge, two cells from it
        assertEquals(200, GameScreen.anchorX);
        assertEquals(64, GameScreen.scrollX);
        Phone.hold(Phone.UP);
        assertEquals(60, GameScreen.anchorY);
    }

    @Test
    public void buildTakesMoneyAndPowerAndRefusesWithoutThem() throws Exception {
        Phone.startGame();
        build(1);
        // Type 1 is refused for lack of power because no plant stands yet; the refusal is shown in
        // state 22, then the panel comes back in state 21 so left can pick type 0.
        Phone.waitState(22);
        assertEquals("not enough power", Phone.shownText());
        Phone.waitState(21);
        Phone.press(Phone.LEFT);
        Phone.press(Phone.FIRE);
        Phone.waitState(6);
        // Type 0 takes 50 of the 200, brings power to 100 and fills two cells, [4][4] and [5][4].
        assertEquals(150, GameScreen.budget);
        assertEquals(100, GameScreen.power);
        assertEquals(2, GameScreen.cellMap[4][4]);
        assertEquals(2, GameScreen.cellMap[5][4]);
        Phone.hold(Phone.RIGHT);
        Phone.hold(Phone.RIGHT);
        build(1);
        Phone.waitState(6);
        // Type 1, two cells to the right, costs 20 and uses 10 power: budget 150 to 130, power 100
        // to 90.
        assertEquals(130, GameScreen.budget);
        assertEquals(90, GameScreen.power);
        Phone.hold(Phone.UP);
        // With only 10 left the next type 1 is refused for money, and the left soft key closes the
        // panel without charging anything.
        GameScreen.budget = 10;
        build(1);
        Phone.waitState(22);
        assertEquals("not enough money", Phone.shownText());
        Phone.waitState(21);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitState(6);
        assertEquals(10, GameScreen.budget);
    }

    @Test
    public void upgradeAndSellAtTheirPrices() throws Exception {
        Phone.startGame();
        build(0);
        Phone.waitState(6);
        int tower = GameScreen.selectedIndex;
        Phone.hold(Phone.FIRE);
        Phone.waitState(21);
        // Fire on the cell of an existing tower opens the panel in mode 3, and right moves it to
        // mode 1, the upgrade.
        assertEquals(3, GameScreen.mode);
        Phone.press(Phone.RIGHT);
        Phone.waitState(21);
        assertEquals(1, GameScreen.mode);
        Phone.press(Phone.FIRE);
        Phone.waitState(6);
        assertEquals(1, GameScreen.towerLevel[tower]);
        // The upgrade costs another 50 (150 to 100) and raises the plant's power from 100 to 190.
        assertEquals(100, GameScreen.budget);
        assertEquals(190, GameScreen.power);
        Phone.hold(Phone.FIRE);
        Phone.waitState(21);
        Phone.press(Phone.LEFT);
        assertEquals(4, GameScreen.mode);
        Phone.press(Phone.FIRE);
        Phone.waitState(6);
        // three quarters of the 100 the power plant cost back
        assertEquals(175, GameScreen.budget);
        // Selling also takes away the plant's power and frees its cell.
        assertEquals(0, GameScreen.power);
        assertEquals(-1979, GameScreen.towerX[tower]);
        assertEquals(0, GameScreen.cellMap[4][4]);
    }

    @Test
    public void towersShootEnemiesOfTheirClassAndKillsPay() throws Exception {
        Phone.startGame();
        // Budget and rating are raised so that tower types 0, 3 and 1 can all be built one after
        // another.
        GameScreen.budget = 1000;
        GameScreen.rating = 30;
        build(0);
        Phone.waitState(6);
        Phone.hold(Phone.UP);
        build(3);
        Phone.waitState(6);
        int missile = GameScreen.selectedIndex;
        assertEquals(3, GameScreen.towerType[missile]);
        Phone.hold(Phone.RIGHT);
        Phone.hold(Phone.RIGHT);
        build(1);
        Phone.waitState(6);
        int laser = GameScreen.selectedIndex;
        int money = GameScreen.budget;
        // Every enemy slot gets health 4, so the first hits kill.
        for (int i = 0; i < 40; i++) {
            GameScreen.enemyHealth[i] = 4;
        }
        // Waits up to 600 × 25 ms for a kill, and on each poll checks that no shot slot in use
        // belongs to the missile tower.
        for (int t = 0; t < 600 && GameScreen.score == 0; t++) {
            for (int i = 0; i < 30; i++) {
                // the missile tower hits flying enemies only; the first map has none
                assertFalse(GameScreen.shotType[i] != -1979 && GameScreen.shotTower[i] == missile);
            }
            Thread.sleep(25);
        }
        assertTrue(GameScreen.score > 0);
        // A kill must pay at least 5, and the laser tower still has type 1.
        assertTrue(GameScreen.budget >= money + 5);
        assertEquals(1, GameScreen.towerType[laser]);
    }

    @Test
    public void betweenWavePurchasesAreLimitedAndUnlockATower() throws Exception {
        Phone.startGame();
        // Health 98 leaves room for exactly two health purchases; clearing the enemies ends the
        // wave, and closing its text opens the purchase panel in mode 2.
        GameScreen.health = 98;
        GameScreen.rating = 14;
        GameScreen.budget = 1000;
        Phone.clearEnemies();
        Phone.closeText();
        Phone.waitState(21);
        assertEquals(2, GameScreen.mode);
        int purchaseLimit = GameScreen.purchaseLimit;
        assertTrue(purchaseLimit > 2);
        Phone.press(Phone.DOWN);
        for (int i = 0; i < 4; i++) {
            Phone.press(Phone.RIGHT);
        }
        // health only up to 100
        assertEquals(2, GameScreen.healthBought);
        Phone.press(Phone.UP);
        // On the rating row eight presses stop at the limit minus the two health purchases, so
        // both rows share one limit.
        for (int i = 0; i < 8; i++) {
            Phone.press(Phone.RIGHT);
        }
        // no more than the purchase limit in all
        assertEquals(purchaseLimit - 2, GameScreen.ratingBought);
        for (int i = 0; i < 8; i++) {
            Phone.press(Phone.LEFT);
        }
        assertEquals(0, GameScreen.ratingBought);
        // A budget of 31 covers the two health purchases and one rating purchase (26 in all, going
        // by the 5 left over below), so the second and third right presses are refused.
        GameScreen.budget = 2 * 7 + 12 + 5;
        for (int i = 0; i < 3; i++) {
            Phone.press(Phone.RIGHT);
        }
        // and no more than the money pays
        assertEquals(1, GameScreen.ratingBought);
        Phone.press(Phone.FIRE);
        // The first text box follows the purchase; the second must report the unlock, and after it
        // the build panel offers tower types up to 2.
        Phone.closeText();
        assertEquals(5, GameScreen.budget);
        assertEquals(100, GameScreen.health);
        assertEquals(15, GameScreen.rating);
        assertTrue(Phone.closeText().startsWith("the purchases unlocked"));
        Phone.waitState(6);
        GameScreen.budget = 1000;
        Phone.hold(Phone.FIRE);
        Phone.waitState(21);
        assertEquals(2, GameScreen.maxTowerType);
    }

    @Test
    public void statsPanelOpensAndClosesWithZero() throws Exception {
        Phone.startGame();
        // Key 0 held in play opens the panel in mode 5, and a single press of the same key closes
        // it back to play.
        Phone.hold(Phone.STATS);
        Phone.waitState(21);
        assertEquals(5, GameScreen.mode);
        Phone.press(Phone.STATS);
        Phone.waitState(6);
    }

    @Test
    public void pauseMenuSaveAndContinueRestoresTheGame() throws Exception {
        Phone.startGame();
        build(0);
        Phone.waitState(6);
        int tower = GameScreen.selectedIndex;
        // The budget gets a value that only loading the save can bring back.
        GameScreen.budget = 777;
        Thread.sleep(1500);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitState(18);
        // The pause menu opens on entry 0, and fire on that entry resumes play.
        assertEquals(0, GameScreen.menuChoice);
        Phone.press(Phone.FIRE);
        Phone.waitState(6);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitState(18);
        // Entry 2 leads to state 19, and the back key returns to the pause menu with entry 2 still
        // chosen.
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.FIRE);
        Phone.waitState(19);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitState(18);
        assertEquals(2, GameScreen.menuChoice);
        // Right moves to entry 3, the entry Phone.mainMenu also uses to leave a game; enemy
        // positions and the tower's x are copied just before it is confirmed.
        Phone.press(Phone.RIGHT);
        int[] enemies = (int[]) GameScreen.enemyX.clone();
        int towerX = GameScreen.towerX[tower];
        Phone.press(Phone.FIRE);
        Phone.waitState(3);
        // Back at the main menu entry 0 is chosen; budget and the tower's cell are then spoiled so
        // that only loading can restore them.
        assertEquals(0, GameScreen.menuChoice);
        GameScreen.budget = 0;
        GameScreen.cellMap[4][4] = 0;
        Phone.press(Phone.FIRE);
        Phone.waitState(14);
        // Continuing ends in state 14 with budget, tower position, occupied cell, power and enemy
        // positions all as saved.
        assertEquals(777, GameScreen.budget);
        assertEquals(towerX, GameScreen.towerX[tower]);
        assertEquals(2, GameScreen.cellMap[4][4]);
        assertEquals(100, GameScreen.power);
        // the loaded tower stands once in the draw order
        assertEquals(tower, GameScreen.drawOrder[0]);
        assertEquals(-1979, GameScreen.drawOrder[1]);
        for (int i = 0; i < 40; i++) {
            assertEquals(enemies[i], GameScreen.enemyX[i]);
        }
        Phone.press(Phone.FIRE);
        Phone.waitState(6);
        // restart starts the map afresh
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitState(18);
        GameScreen.menuChoice = 1;
        Phone.press(Phone.FIRE);
        Phone.waitState(14);
        assertEquals(200, GameScreen.budget);
        assertEquals(-1979, GameScreen.towerX[tower]);
    }

    @Test
    public void aClearedMapOpensTheNextAndTheLevelSelectOffersIt() throws Exception {
        Phone.startGame();
        // waveEntry 36 with every enemy cleared finishes map 0, which opens map 1 and moves play
        // to it.
        GameScreen.waveEntry = 36;
        Phone.clearEnemies();
        assertTrue(Phone.closeText().startsWith("Sector 1 is safe"));
        Phone.waitState(14);
        assertEquals(1, GameScreen.mapIndex);
        assertEquals(1, GameScreen.maxMap);
        Phone.press(Phone.FIRE);
        assertTrue(Phone.closeText().startsWith("Map 2"));
        assertEquals(50, GameScreen.pathX[0]);
        // The settings record in RecordStore A is read as a boolean, a byte and a boolean, and the
        // int after them must now be 1, the same as maxMap.
        DataInputStream in = Phone.settings();
        in.readBoolean();
        in.readByte();
        in.readBoolean();
        assertEquals(1, in.readInt());
        Phone.waitState(6);
        // save and quit, then a new game
        Phone.mainMenu();
        // With a second map open, a new game goes to the level select in state 9, where down runs
        // from 0 to 1 and wraps back to 0.
        Phone.choose(1);
        Phone.waitState(9);
        GameScreen.mapIndex = 0;
        Phone.press(Phone.DOWN);
        assertEquals(1, GameScreen.mapIndex);
        Phone.press(Phone.DOWN);
        assertEquals(0, GameScreen.mapIndex);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitState(3);
    }

    @Test
    public void gameOverAndTheLastMapEndInTheHighScores() throws Exception {
        Phone.startGame();
        GameScreen screen = GameMidlet.screen;
        // Score 30000 is above the table's top entry, and health 0 ends the game.
        GameScreen.score = 30000;
        GameScreen.health = 0;
        assertTrue(Phone.closeText().startsWith("The base has fallen"));
        for (int i = 0; i < 200 && screen.currentScene == null; i++) {
            Thread.sleep(25);
        }
        GameScene scene = screen.currentScene;
        assertTrue(scene.entering);
        Phone.waitCurrent(scene);
        // The direct calls come well within a second, so the second 50 cycles key 2 to its second
        // letter; 51 adds key 3's first letter, the right soft key deletes it, and 52 adds key 4's
        // first letter, giving the name bg.
        scene.keyPressed(50);
        scene.keyPressed(50);
        scene.keyPressed(51);
        scene.keyPressed(Phone.RIGHT_SOFT);
        scene.keyPressed(52);
        scene.keyPressed(Phone.LEFT_SOFT);
        assertFalse(scene.entering);
        assertEquals(0, scene.selectedIndex);
        assertEquals("bg", screen.scoreNames.elementAt(0));
        assertEquals(5, screen.scoreValues.size());
        // Confirming rewrites RecordStore B from scratch, so it holds five records and one of them
        // is the new entry.
        RecordStore store = RecordStore.openRecordStore("B", false);
        assertEquals(5, store.getNumRecords());
        boolean saved = false;
        for (int id = 1; id <= 5; id++) {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(id)));
            saved |= in.readUTF().equals("bg") && in.readInt() == 30000;
        }
        store.closeRecordStore();
        assertTrue(saved);
        scene.keyPressed(Phone.LEFT_SOFT);
        Phone.waitState(3);
        // the last map cleared with a score too low for the table: back to the menu
        Phone.startGame();
        // Map 3 with waveEntry 36 ends the game, but score 10 does not enter the full table, so no
        // scene opens and the main menu comes back on entry 1.
        GameScreen.mapIndex = 3;
        GameScreen.score = 10;
        GameScreen.waveEntry = 36;
        Phone.clearEnemies();
        assertTrue(Phone.closeText().startsWith("All sectors are safe"));
        Phone.waitState(3);
        assertNull(screen.currentScene);
        assertEquals(1, GameScreen.menuChoice);
    }
}
