import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.LayerManager;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.lcdui.game.TiledLayer;
import javax.microedition.rms.RecordStore;

public final class GameScreen extends GameCanvas implements Runnable {

	public static Image logo;
	public static Image[] images = new Image[61];
	public static Sprite[] sprites = null;
	public int frameCounter2 = 0;
	public static int charSpacing;
	public static int digitHeight;
	public static int lineHeight = font.getBaselinePosition() + 2;
	public static int screenState;
	public static int frameCounter3;
	public static int frameDelay = 3000;
	private static long lastFrameTime = 0;
	public static int gameAction = 9999;
	public static int gameTick = 0;
	public static boolean paused = false;
	public static int bonus2 = 0;
	public static boolean fireHeld;
	public static boolean leftKeyPressed;
	public static boolean downHeld;
	public int offsetX = 0;
	public int cameraY = 0;
	public static RecordStore recordStore = null;
	public static RecordStore recordStore2 = null;
	public Vector messages = new Vector();
	public GameScene currentScene = null;

	public static int mapCols2;
	public static int mapRows2;
	public static byte[][] levelMaps = (byte[][]) null;
	public LayerManager layerManager;
	public TiledLayer tileLayer;

	// -1979 marks a free slot in the effect and tower arrays
	public static int[] effectTypes = new int[50];
	public static int[] effectXs = new int[50];
	public static int[] effectYs = new int[50];
	public static int[] effectAges = new int[50];
	public static int[] effectLifetimes = new int[50];
	public static int cursor = 0;

	public static int lives;
	public static int armor;
	public static int countB;
	public static int costA;
	public static int costB;

	public static int[] actorX = new int[200];
	public static int[] actorY = new int[200];
	public static int[] bulletSpeed = new int[200];
	public static int[] bulletType = new int[200];
	public static int[] bulletTimer = new int[200];
	public static int[] enemyX = new int[200];
	public static int[] actorFrame = new int[200];
	public static int[] enemyType2 = new int[200];
	public static int[] damage = new int[200];
	public static int[] enemyTimer = new int[200];
	public static int[] itemX = new int[200];
	public static int[] itemY = new int[200];
	public static int[] itemType = new int[200];
	public static int[] itemValue = new int[200];
	public static int[] delay = new int[200];
	public static boolean[] bulletActive = new boolean[200];
	public static int[] barPattern = { 1, 0, 0, 1, 0, 0, 1, 0, 0, 0, 1, 0, 0,
			0, 0, 1 };
	public static Sprite[] towerSprites = new Sprite[200];
	public static int[] drawOrder = new int[200];
	public static int selectedIndex;
	public static int mode;
	public static int cellSize;
	public static int ammo;
	public static int panelY;
	public static int combo;
	public static int hudHeight;
	public static int maxIndex;
	public static Image cursorImage = null;
	public static int gameDepth;
	public static int scrollX;
	public static int scrollY;
	public static int budget;
	public static int comboCount2;
	public static int bonusTimer;
	public static int activeUnits;

	public static byte[] enemyDirection = new byte[40];
	public static int mapCols;
	public static int mapHeightTiles;
	public static int mapPixelWidth;
	public static int mapHeight;
	public static int hudHeight3 = 14;
	public static int[] itemCostTable = new int[15];
	public static int[] itemLevelTable = new int[15];
	public static int actionType;
	public static boolean hasPlayed;

	public final String getUnitName(int index) {
		switch (index) {
		case 0:
			return getCachedString("34");
		case 1:
			return getCachedString("33");
		case 2:
			return getCachedString("32");
		case 3:
			return getCachedString("31");
		case 4:
			return getCachedString("30");
		case 5:
			return getCachedString("29");
		case 6:
			return getCachedString("28");
		case 7:
			return getCachedString("27");
		case 8:
			return getCachedString("26");
		case 9:
			return getCachedString("25");
		case 10:
			return getCachedString("51");
		case 11:
			return getCachedString("24");
		case 12:
			return getCachedString("23");
		default:
			return null;
		}
	}

	public final void showCanvas() {
		Display.getDisplay(GameMidlet.instance).setCurrent(this);
		currentScene = null;
		collectGarbage();
		actionType = 4;
		finishLoading();
	}

	private static void clearMap() {
		levelMaps = (byte[][]) null;
		collectGarbage();
	}

	private static void resizeMap(int width, int height) {
		mapPixelWidth = width;
		mapHeight = height;
		// one grid cell per 20 pixels, rounded
		mapCols2 = (mapPixelWidth + 10) / 20;
		mapRows2 = (mapHeight + 10) / 20;
		clearMap();
		levelMaps = new byte[mapCols2][mapRows2];
	}

	private static void setMapCell(int x, int y, byte value) {
		if (x < 0) {
			return;
		}
		if (y < 0) {
			return;
		}
		if (x >= mapCols2) {
			return;
		}
		if (y >= mapRows2) {
			return;
		}
		levelMaps[x][y] = value;
	}

	private static boolean containsCell(int x, int y, int w, int h, byte value) {
		if (x < 0) {
			return false;
		}
		if (y < 0) {
			return false;
		}
		if (x >= mapCols2) {
			return false;
		}
		if (y >= mapRows2) {
			return false;
		}
		for (int currentX = x; currentX < x + w; currentX++) {
			for (int currentY = y; currentY < y + h; currentY++) {
				if (levelMaps[currentX][currentY] == value) {
					return true;
				}
			}
		}
		return false;
	}

	private void resetLayers() {
		tileLayer = null;
		layerManager = null;
		collectGarbage();
	}

	private void loadLevel(int level) {
		try {
			resetLayers();
			layerManager = new LayerManager();
			InputStream is = this.getClass().getResourceAsStream(
					new StringBuffer().append("/").append(level).append(".b")
							.toString());
			DataInputStream dataInputStream = new DataInputStream(is);
			char numLayers = dataInputStream.readChar();
			mapCols = dataInputStream.readChar();
			mapHeightTiles = dataInputStream.readChar();
			resizeMap(mapCols * 20, mapHeightTiles * 20);
			int id = 0;
			for (int layer = 0; layer < numLayers; layer++) {
				char type = dataInputStream.readChar();
				switch (layer) {
				case 0:
					id = dataInputStream.readChar();
					tileLayer = new TiledLayer(mapCols, mapHeightTiles,
							images[0], 20, 20);
					for (int x = 0; x < mapCols; x++) {
						for (int y = 0; y < mapHeightTiles; y++) {
							char tile = dataInputStream.readChar();
							if (tile != 0) {
								tileLayer.setCell(x, y, tile);
							}
						}
					}
					break;
				case 1:
					int h = mapHeightTiles;
					int w = mapCols;
					byte value = 0;
					for (int y = 0; y < h; y++) {
						for (int x = 0; x < w; x++) {
							value = dataInputStream.readByte();
							setMapCell(x, y, value);
						}
					}
					break;
				case 2:
					short num1 = dataInputStream.readShort();
					for (int i = 0; i < num1; i++) {
						char wavenum = dataInputStream.readChar();
						int costvalue = dataInputStream.readInt();
						itemCostTable[wavenum] = costvalue;
						int fastflag = dataInputStream.readInt();
						itemLevelTable[wavenum] = fastflag;
					}
					short num2 = dataInputStream.readShort();
					for (int j = 0; j < num2; j++) {
						byte delay = (byte) dataInputStream.readChar();
						char timeout = dataInputStream.readChar();
						char itemdata1 = dataInputStream.readChar();
						byte itemcounter = (byte) dataInputStream.readChar();
						byte itemdelay = (byte) dataInputStream.readChar();
						byte groupCount = (byte) dataInputStream.readChar();
						addWaveEntry(timeout, itemdata1, delay, itemcounter,
								itemdelay, groupCount);
					}
					break;
				}
			}
			layerManager.append(tileLayer);
		} catch (Exception e) {
		}
	}

	private static void clearEffects() {
		fillEmpty(effectTypes);
	}

	private static int countActiveEffects() {
		int res = 0;
		for (int i = 49; i >= 0; i--) {
			if (!((effectTypes[i] == -1979) || (effectTypes[i] == 2))) {
				res++;
			}
		}
		return res;
	}

	private static void addEffect(int type, int x, int y, int memo, int max) {
		int i = findFreeSlot(effectTypes);
		if (i == -1) {
			return;
		}
		effectTypes[i] = type;
		effectXs[i] = x;
		effectYs[i] = y;
		effectLifetimes[i] = max;
		// a negative age delays the effect's first frame
		effectAges[i] = (-memo);
	}

	private static void updateEffects() {
		cursor++;
		if ((cursor * 40) % 120 == 0) {
			for (int i = 0; i < 50; i++) {
				if (effectTypes[i] != -1979) {
					effectAges[i]++;
					if (effectAges[i] >= effectLifetimes[i]) {
						effectTypes[i] = -1979;
					}
				}
			}
			cursor = 0;
		}
	}

	private static void paintEffects(Graphics g) {
		for (int i = 0; i < 50; i++) {
			if (effectTypes[i] != -1979 && effectAges[i] >= 0) {
				switch (effectTypes[i]) {
				case 0:
					if (overlapsView(effectXs[i], effectYs[i], 40, 22)) {
						sprites[34].setFrame(effectAges[i] % 2);
						sprites[34].setPosition(effectXs[i] - scrollX,
								effectYs[i] - scrollY + hudHeight3);
						sprites[34].paint(g);
					}
					break;
				case 1:
					if (overlapsView(effectXs[i], effectYs[i], 20, 17)) {
						sprites[12].setFrame(effectAges[i] % 4);
						sprites[12].setPosition(effectXs[i] - scrollX,
								effectYs[i] - scrollY + hudHeight3);
						sprites[12].paint(g);
					}
					break;
				case 2:
					if (overlapsView(effectXs[i], effectYs[i], 11, 8)) {
						sprites[14].setFrame(effectAges[i] % 4);
						sprites[14].setPosition(effectXs[i] - scrollX,
								effectYs[i] - scrollY + hudHeight3);
						sprites[14].paint(g);
					}
					break;
				case 3:
					if (overlapsView(effectXs[i], effectYs[i], 13, 8)) {
						sprites[32].setFrame(effectAges[i] % 2);
						sprites[32].setPosition(effectXs[i] - scrollX,
								effectYs[i] - scrollY + hudHeight3);
						sprites[32].paint(g);
					}
					break;
				case 4:
					if (overlapsView(effectXs[i], effectYs[i], 15, 9)) {
						sprites[30].setFrame(effectAges[i] % 2);
						sprites[30].setPosition(effectXs[i] - scrollX,
								effectYs[i] - scrollY + hudHeight3);
						sprites[30].paint(g);
					}
					break;
				case 5:
					if (overlapsView(effectXs[i], effectYs[i], 17, 11)) {
						sprites[28].setFrame(effectAges[i] % 2);
						sprites[28].setPosition(effectXs[i] - scrollX,
								effectYs[i] - scrollY + hudHeight3);
						sprites[28].paint(g);
					}
					break;
				case 6:
					if (overlapsView(effectXs[i], effectYs[i], 37, 23)) {
						sprites[26].setFrame(effectAges[i] % 2);
						sprites[26].setPosition(effectXs[i] - scrollX,
								effectYs[i] - scrollY + hudHeight3);
						sprites[26].paint(g);
					}
					break;
				case 7:
					if (overlapsView(effectXs[i], effectYs[i], 39, 25)) {
						sprites[24].setFrame(effectAges[i] % 2);
						sprites[24].setPosition(effectXs[i] - scrollX,
								effectYs[i] - scrollY + hudHeight3);
						sprites[24].paint(g);
					}
					break;
				case 8:
					if (overlapsView(effectXs[i], effectYs[i], 41, 25)) {
						sprites[22].setFrame(effectAges[i] % 2);
						sprites[22].setPosition(effectXs[i] - scrollX,
								effectYs[i] - scrollY + hudHeight3);
						sprites[22].paint(g);
					}
					break;
				}
			}
		}
	}

	private static void initWaveScale() {
		int units = countUnlockedTiers();
		costA = 7;
		costB = 12;
		for (int i = 1; i < units; i++) {
			costA *= 2;
			costB *= 2;
		}
		armor = 0;
		countB = 0;
	}

	private static void clearPending() {
		lives = 0;
		armor = 0;
		countB = 0;
	}

	private static void applyPending() {
		addScore(-(armor * costA));
		addScore(-(countB * costB));
		comboCount2 += armor;
		if (comboCount2 > 100) {
			comboCount2 = 100;
		}
		bonusTimer += countB;
		if (maxIndex < countUnlockedTiers()) {
			hasPlayed = true;
		}
		armor = 0;
		countB = 0;
		screenState = 6;
	}

	private static void resetTowers() {
		fillEmpty(actorX);
		fillEmpty(drawOrder);
		selectedIndex = -1979;
	}

	private static int countUnlockedTiers() {
		int res = 0;
		for (int i = 0; i < barPattern.length; i++) {
			if (bonusTimer / 5 < i) {
				break;
			}
			res += barPattern[i];
		}
		return res;
	}

	private static int getTowerRange(int type, int stage) {
		switch (type) {
		case 0:
			return 20;
		case 1:
			return 40;
		case 2:
		case 3:
			return 20 + 20 * (stage < 2 ? stage + 1 : 2);
		}
		return 20 + 20 * (stage + 1);
	}

	private static int getTowerDamage(int type, int stage) {
		if (stage == 0) {
			switch (type) {
			case 0:
				return 0;
			case 1:
				return 4;
			case 2:
				return 20;
			case 3:
				return 30;
			case 4:
				return 80;
			case 5:
				return 60;
			}
		} else if (stage == 1) {
			switch (type) {
			case 0:
				return 0;
			case 1:
				return 7;
			case 2:
				return 35;
			case 3:
				return 50;
			case 4:
				return 140;
			case 5:
				return 110;
			}
		} else {
			switch (type) {
			case 0:
				return 0;
			case 1:
				return 9;
			case 2:
				return 45;
			case 3:
				return 65;
			case 4:
				return 190;
			case 5:
				return 150;
			}
		}
		return 0;
	}

	private static int getTowerSpeed(int type) {
		switch (type) {
		case 0:
			return 0;
		case 1:
			return 3;
		case 2:
			return 3;
		case 3:
			return 3;
		case 4:
			return 1;
		case 5:
			return 3;
		}
		return 0;
	}

	private static int getTowerCost(int type, int stage) {
		switch (type) {
		case 0:
			return 150;
		case 1:
			return 50 - (5 * stage);
		case 2:
		case 3:
			return 70 - (5 * stage);
		case 4:
			return 80 - (5 * stage);
		case 5:
			return 120 - (5 * stage);
		}
		return 0;
	}

	private static int getUpgradeCost(int type, int stage) {
		switch (type) {
		case 0:
			return 50 * (stage + 1);
		case 1:
			return 20 * (stage + 1);
		case 2:
			return 100 * (stage + 1);
		case 3:
			return 150 * (stage + 1);
		case 4:
			return 400 * (stage + 1);
		case 5:
			return 500 * (stage + 1);
		}
		return 0;
	}

	private static int getBuildCost(int type, int stage) {
		switch (type) {
		case 0:
			return (100 * (stage + 1)) - (10 * stage);
		case 1:
			return 10 * (stage + 1);
		case 2:
			return 20 * (stage + 1);
		case 3:
			return 30 * (stage + 1);
		case 4:
			return 50 * (stage + 1);
		case 5:
			return 55 * (stage + 1);
		}
		return 0;
	}

	private static int getTowerSlot(int type) {
		switch (type) {
		case 0:
			return 0;
		case 2:
			return 1;
		case 3:
			return 2;
		}
		return 3;
	}

	private static int getTowerSize(int type) {
		switch (type) {
		case 0:
			return 4;
		case 1:
			return 6;
		case 2:
			return 8;
		case 3:
			return 7;
		case 4:
			return 5;
		case 5:
			return 3;
		}
		return -1;
	}

	private static int assignTowerSprite(int slot) {
		switch (enemyX[slot]) {
		case 0:
			towerSprites[slot] = sprites[4];
			break;
		case 1:
			towerSprites[slot] = sprites[6];
			break;
		case 2:
			towerSprites[slot] = sprites[8];
			break;
		case 3:
			towerSprites[slot] = sprites[7];
			break;
		case 4:
			towerSprites[slot] = sprites[5];
			break;
		case 5:
			towerSprites[slot] = sprites[3];
			break;
		}
		return -1;
	}

	private String getTowerName(int type) {
		switch (type) {
		case 0:
			return readStringResource("17");
		case 1:
			return readStringResource("16");
		case 2:
			return readStringResource("15");
		case 3:
			return readStringResource("14");
		case 4:
			return readStringResource("13");
		case 5:
			return readStringResource("12");
		}
		return "";
	}

	// keeps the draw order sorted by y so lower towers are painted on top
	private static void insertTowerSorted(int id) {
		int i = countActive(drawOrder);
		drawOrder[i] = id;
		for (int j = i; j > 0; j--) {
			if (actorY[drawOrder[j]] < actorY[drawOrder[j - 1]]) {
				swapElements(drawOrder, j, j - 1);
			}
		}
	}

	private static void removeTower(int id) {
		for (int i = 0; i < 200; i++) {
			if (drawOrder[i] == id) {
				drawOrder[i] = -1979;
			}
		}
		compactArray(drawOrder);
	}

	private static void measureTowerSprite(int slot) {
		bulletSpeed[slot] = towerSprites[slot].getWidth();
		bulletType[slot] = towerSprites[slot].getHeight();
	}

	private byte placeTower(int x, int y, int t) {
		int i = findFreeSlot(actorX);
		if (i == -1) {
			return (byte) 0;
		}
		int buildCost = getBuildCost(t, 0), upgradeCost = getUpgradeCost(t, 0);
		if (activeUnits < buildCost && t != 0) {
			return (byte) 2;
		}
		if (budget < upgradeCost) {
			return (byte) 1;
		}
		enemyX[i] = t;
		actorFrame[i] = 0;
		enemyType2[i] = getTowerRange(enemyX[i], actorFrame[i]);
		damage[i] = getTowerDamage(enemyX[i], actorFrame[i]);
		enemyTimer[i] = getTowerCost(enemyX[i], actorFrame[i]);
		delay[i] = enemyTimer[i];
		itemX[i] = getTowerSpeed(enemyX[i]);
		itemY[i] = buildCost;
		itemType[i] = getTowerSlot(enemyX[i]);
		itemValue[i] = 12;
		bulletActive[i] = false;
		assignTowerSprite(i);
		measureTowerSprite(i);
		actorX[i] = (x + 20) - bulletSpeed[i] / 2;
		actorY[i] = ((y + 20) - bulletType[i] / 2) - 4;
		bulletTimer[i] = 0;
		insertTowerSorted(i);
		addScore(-upgradeCost);
		selectTower(i);
		setMapCell(x / 20, y / 20, (byte) 2);
		setMapCell((x / 20) + 1, y / 20, (byte) 2);
		activeUnits = netValue();
		addEffect(0, ((actorX[i] + bulletSpeed[i] / 2) - 20),
				(((actorY[i] + bulletType[i]) - 11) - 0), 0, 8);
		addEffect(0, ((actorX[i] + bulletSpeed[i] / 2) - 20),
				(((actorY[i] + bulletType[i]) - 11) - 11), 1, 6);
		addEffect(0, ((actorX[i] + bulletSpeed[i] / 2) - 20),
				(((actorY[i] + bulletType[i]) - 11) - 22), 2, 4);
		addEffect(0, ((actorX[i] + bulletSpeed[i] / 2) - 20),
				(((actorY[i] + bulletType[i]) - 11) - 33), 3, 2);
		return (byte) 0;
	}

	private byte upgradeTower(int slot) {
		int buildCost2 = getBuildCost(enemyX[slot], actorFrame[slot] + 1);
		int buildCost = getBuildCost(enemyX[slot], actorFrame[slot]);
		if (activeUnits < buildCost2 - buildCost && enemyX[slot] != 0) {
			return (byte) 2;
		}
		int upgradeCost = (getUpgradeCost(enemyX[slot], actorFrame[slot] + 1) - getUpgradeCost(
				enemyX[slot], actorFrame[slot]));
		if (budget < upgradeCost) {
			return (byte) 1;
		}
		actorFrame[slot]++;
		enemyType2[slot] = getTowerRange(enemyX[slot], actorFrame[slot]);
		damage[slot] = getTowerDamage(enemyX[slot], actorFrame[slot]);
		enemyTimer[slot] = getTowerCost(enemyX[slot], actorFrame[slot]);
		itemX[slot] = getTowerSpeed(enemyX[slot]);
		itemY[slot] = buildCost2;
		addScore(-upgradeCost);
		selectTower(slot);
		activeUnits = netValue();
		addEffect(0, ((actorX[slot] + bulletSpeed[slot] / 2) - 20),
				(((actorY[slot] + bulletType[slot]) - 11) - 0), 0, 8);
		addEffect(0, ((actorX[slot] + bulletSpeed[slot] / 2) - 20),
				(((actorY[slot] + bulletType[slot]) - 11) - 11), 1, 6);
		addEffect(0, ((actorX[slot] + bulletSpeed[slot] / 2) - 20),
				(((actorY[slot] + bulletType[slot]) - 11) - 22), 2, 4);
		addEffect(0, ((actorX[slot] + bulletSpeed[slot] / 2) - 20),
				(((actorY[slot] + bulletType[slot]) - 11) - 33), 3, 2);
		return (byte) 0;
	}

	private static byte sellTower(int slot) {
		if ((enemyX[slot] == 0)
				&& (activeUnits < getBuildCost(enemyX[slot],
						actorFrame[slot]))) {
			return (byte) 2;
		}
		// refund three quarters of the tower's price
		addScore((getUpgradeCost(enemyX[slot], actorFrame[slot]) / 4) * 3);
		setMapCell(
				((actorX[slot] + bulletSpeed[slot] / 2) - 20) / 20,
				(((actorY[slot] + 4) + bulletType[slot] / 2) - 20) / 20,
				(byte) 0);
		setMapCell((actorX[slot] + bulletSpeed[slot] / 2) / 20,
				(((actorY[slot] + 4) + bulletType[slot] / 2) - 20) / 20,
				(byte) 0);
		actorX[slot] = -1979;
		removeTower(slot);
		selectTower(-1979);
		activeUnits = netValue();
		return (byte) 0;
	}

	private static void drawTowerRange(int slot) {
		int r2 = enemyType2[slot];
		while (r2 >= 20) {
			int arc = spawnArc(actorX[slot] + bulletSpeed[slot] / 2,
					actorY[slot] + bulletType[slot] / 2, r2, r2, randomPositive(360), 300 + randomPositive(30), 65280, -1979, true);
			setArcTiming(arc, 2, r2 % 20 == 0 ? -10 : 10);
			setArcOwner(slot, arc);
			r2 -= 10;
		}
	}

	private static void selectTower(int slot) {
		releaseArcsOwnedBy(selectedIndex);
		if (slot != -1979) {
			drawTowerRange(slot);
		}
		selectedIndex = slot;
	}

}
