import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class GameCanvas extends Canvas implements Runnable {

	class Frame {

		Image image;
		int width;
		int height;
		int index;
		int left;
		int top;
		int duration;
	}

	class Effect {

		int mode;
		int x;
		int y;
		int direction;
		int state;
		int resultState;
		int range;
		int damage;
		int usedTime;
	}

	static final byte KEY_RIGHT = 5;
	static final byte ATTACK = 19;
	static final byte HURT = 25;
	static final byte DIE = 28;

	Graphics graphics; // 当前画板

	Image[] heroImages = new Image[44];
	Image[] hudImages2 = new Image[12];
	Image[] effectImages2 = new Image[17];
	Image[] itemImages = new Image[48];
	Image[] itemTextImages = new Image[40];
	Image[] animImages = new Image[4];
	int tempX;

	int gameState;
	int prevState;

	int stage = 0;

	int stageIndex;

	public Hero player;

	public Monster[] actors = new Monster[4];

	int anchor = 33; // Graphics.HCENTER | Graphics.BOTTOM

	int groundY = 160;
	boolean running = true;

	int combo;

	int counter2;

	byte gameMode;

	byte mode2;

	boolean[] unlocked = new boolean[7];
	int cameraX = 0;

	int fadeTimer2;
	byte dialogIndex = 0;

	int result;

	int[] counters = new int[20];

	boolean gameActive;
	boolean loaded;

	int[] hitCounts = new int[4];

	int lastHitX = 0;

	int answerCode = 0;

	byte currentSkill = -1;

	int bufferedKey;

	byte[][] enemyTypesPerStage = {{16, 17, 18, 19, 20, 40}, {16, 17, 18, 19, 20, 40}, {16, 17, 18, 19, 20, 40},
			{16, 17, 18, 19, 20, 40}, {16, 17, 18, 19, 20, 40}, {16, 17, 18, 19, 20, 40}};

	int[] endingFlags = new int[2];

	int comboTimer = 0;

	int cooldown = 0;

	int fadeTimer = 12;

	int gameFlag = 0;

	/**
	 * maxHp doubles as a two-way switch between groundY and 400. Reaching the marker raises it,
	 * and the next pass at 400 resets the player and starts state 27.
	 */
	void checkHit() {
		if (endingFlags[0] != 0 && stageIndex != 0) { // 第0关不检测
			if (Math.abs(player.playerX - endingFlags[1]) < 7) {
				if (player.maxHp == groundY) {
					player.maxHp = 400;
					player.hp = 400;
				} else if (player.maxHp == 400) {
					gameState = 27;
					cooldown = 1;
					comboTimer = 0;
					player.playerX = 30;
					cameraX = 0;
					player.maxHp = groundY;
					player.hp = groundY;
					emptyHook();
				}
			} else if (player.maxHp == 400) {
				gameState = 27;
				cooldown = 1;
				comboTimer = 0;
				player.playerX = 30;
				cameraX = 0;
				player.maxHp = groundY;
				player.hp = groundY;
				emptyHook();
			}
		}
	}

	/**
	 * Runs once per frame. comboTimer is the frame count, and cooldown picks the sequence: 0 plays
	 * the stage-to-stage animation, 1 cuts straight to the stage held in hitCounts or back to
	 * stage 0.
	 */
	void updateState() { // 更新状态
		comboTimer++;
		if (cooldown == 0) { // 进入下一关
			// Phases by frame: 0-13 close over the old stage, 14-22 drop on a black screen, 23-31
			// open on the new stage, then state 9.
			if (comboTimer < 14) {
				paintBackground(stageIndex);
				if (comboTimer < 5) {
					// The sprite is clipped 10 rows shorter each frame: 45 rows at frame 0, 5 at
					// frame 4.
					drawClippedImage(player.playerX - cameraX - heroImages[1].getWidth() / 2, player.hp - 45 + 10
							* comboTimer, heroImages[1], 0, 0, heroImages[1].getWidth(), 45 - 10 * comboTimer);
				}
				// A fadeTimer above 11 makes drawTransition do nothing, so the closing squares
				// only start at frame 3.
				if (comboTimer < 3) {
					fadeTimer = 12;
				} else if (comboTimer == 3) {
					fadeTimer = 0;
				}
				drawHud();
				paintOverlay(stageIndex);
				drawPartyBar();
				drawTransition(0); // 闭合
			} else if (comboTimer < 23) {
				fillRect(0, 0, 0, 176, 220);
				// The stage switches on exactly one frame, while the screen is fully black.
				if (comboTimer == 14) {
					stageIndex = hitCounts[0];
					stage = hitCounts[1];
					clearMapData();
					loadBackgrounds();
					fadeTimer = 0;
				}
				// The fall grows with the square of time: frame 18 gives 16*8/2 = 64.
				drawImageRotated(heroImages[12], player.playerX - cameraX, (comboTimer - 14) * (comboTimer - 14) * 8
						/ 2, anchor, 0);
			} else if (comboTimer < 32) {
				paintBackground(stageIndex);
				drawImageRotated(animImages[3], player.playerX - cameraX, 44, anchor, comboTimer % 2 + 4);
				if (comboTimer < 27) {
					// Reveals 10 more rows per frame from frame 23 (10 rows) to frame 26 (40
					// rows).
					drawClippedImage(player.playerX - cameraX - heroImages[12].getWidth() / 2, 15,
							heroImages[12], 0, 44 - 10 * (comboTimer - 22), heroImages[12].getWidth(), 10 * (comboTimer - 22));
				} else {
					// Frame 27 draws at y 70 and frame 31 at 16*7/2+70 = 126.
					drawImageRotated(heroImages[12], player.playerX - cameraX, (comboTimer - 27) * (comboTimer - 27) * 7
							/ 2 + 70, anchor, 0);
				}
				drawHud();
				paintOverlay(stageIndex);
				drawPartyBar();
				drawTransition(1); // 开启
			} else {
				gameState = 9;
				comboTimer = 0;
			}
		} else if (cooldown == 1) { // 切换关卡
			// Frame 1 only blacks the screen; the load happens from frame 2.
			if (comboTimer <= 1) {
				fillRect(0, 0, 0, 176, 220);
			} else {
				if (stageIndex == 0) { // 进入关卡
					stageIndex = hitCounts[0];
					stage = hitCounts[1];
					gameState = 9;
					endingFlags[0] = 0;
					loadBackgrounds();
					loadStage();
					gameActive = true;
					loaded = true;
					player.isMoving = true;
					running = true;
				} else { // 返回第0关
					stageIndex = 0;
					stage = 0;
					gameState = 16;
					loadBackgrounds();
				}
				fadeTimer = 0;
				resetForState();
				player.playerX = 30;
				cameraX = 0;
				player.maxHp = groundY;
				player.hp = groundY;
				emptyHook();
			}
		}
	}

	/**
	 * The 9x12 grid of 20 px cells covers 180x240, more than the 176x220 screen. Each call
	 * advances fadeTimer once, and nothing is drawn past 11.
	 */
	public void drawTransition(int mode) {
		if (fadeTimer > 11) {
			return;
		}
		for (int col = 0; col < 9; col++) {
			for (int row = 0; row < 12; row++) {
				if (mode == 0) {
					// The squares grow from each cell centre, 2*fadeTimer wide, so 22 px at step
					// 11 closes every gap.
					fillRect(0, col * 20 + 10 - fadeTimer, row * 20 + 10 - fadeTimer, fadeTimer * 2, fadeTimer * 2);
				} else {
					// The squares shrink toward each cell centre, 20 px at step 0 and 0 px at step
					// 10.
					fillRect(0, col * 20 + fadeTimer, row * 20 + fadeTimer, 20 - fadeTimer * 2, 20 - fadeTimer * 2);
				}
			}
		}
		fadeTimer++;
	}

	public void drawRectOutline(int color, int x, int y, int w, int h) { // 每隔2像素画竖线和横线
		// w=10 draws 5 vertical lines at x, x+2 ... x+8.
		for (int k = 0; k < w / 2; k++) {
			drawStrokedLine(color, x + 2 * k, y, x + 2 * k, y + h, 0);
		}
		for (int k = 0; k < h / 2; k++) {
			drawStrokedLine(color, x, y + 2 * k, x + w, y + 2 * k, 0);
		}
	}

	/**
	 * The last two arguments are ignored.
	 */
	public void fillBox(int x, int y, int w, int h, int reserved1, int reserved2) {
		drawPanel(16775901, 13215083, x, y, w, h);
	}

	/**
	 * Nothing runs while gameState equals prevState.
	 */
	void clearSlots(int itemId) {
		if (gameState == prevState) {
			return;
		}
		int found = -1;
		// There is no break, so the last matching row wins.
		for (int row = 0; row < enemyTypesPerStage.length; row++) {
			if (enemyTypesPerStage[row][0] == itemId) {
				found = row;
			}
		}
		if (found == -1) {
			drawTextAt(itemImages, "Item", 36, 47, 36);
			drawTextAt(itemTextImages, "ItemT", 36, 39, 36);
		} else {
			drawTextAt(itemImages, "Item", 0, 47, 0);
			drawTextAt(itemTextImages, "ItemT", 0, 39, 0);
			// The middle entries of the row act as bounds. Indices strictly between two neighbours
			// are released, and so is everything after the second-to-last entry up to 35. For
			// {16,17,18,19,20,40} that keeps 0-20 and frees 21-35.
			for (int row = 1; row < enemyTypesPerStage[found].length - 2; row++) {
				for (int col = enemyTypesPerStage[found][row] + 1; col < enemyTypesPerStage[found][row + 1]; col++) {
					itemImages[col] = null;
					itemTextImages[col] = null;
				}
			}
			for (int row = enemyTypesPerStage[found][enemyTypesPerStage[found].length - 2] + 1; row < 36; row++) {
				itemImages[row] = null;
				itemTextImages[row] = null;
			}
		}
	}

	/**
	 * File layout: an int count, then count UTF strings. A missing resource or short file returns
	 * null.
	 */
	public String[] loadStrings(String name) {
		try {
			InputStream in = getClass().getResourceAsStream("/res/" + name + ".dat");
			DataInputStream stream = new DataInputStream(in);
			int count = stream.readInt();
			String[] strings = new String[count];
			for (int k = 0; k < count; k++) {
				strings[k] = stream.readUTF();
			}
			stream.close();
			return strings;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * File layout: an int row count, then for each row an int length and that many bytes.
	 */
	public byte[][] loadByteTable(String name) {
		try {
			InputStream in = getClass().getResourceAsStream("/res/" + name + ".dat");
			DataInputStream stream = new DataInputStream(in);
			int count = stream.readInt();
			byte[][] table = new byte[count][];
			for (int row = 0; row < count; row++) {
				int length = stream.readInt();
				table[row] = new byte[length];
				for (int col = 0; col < length; col++) {
					table[row][col] = stream.readByte();
				}
			}
			stream.close();
			return table;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	private void paintEmpty(Graphics g) {}

	private int stringWidth(String s) {
		return graphics.getFont().stringWidth(s);
	}

	void drawSoftKeys(String left, String right) {
		// Anchor 36 is LEFT|BOTTOM and 40 is RIGHT|BOTTOM, pinning the labels to the bottom
		// corners of a 176 px wide screen.
		drawText(16711680, left, 5, 218, 36);
		drawText(16711680, right, 171, 218, 40);
	}

	void drawSoftKeyLabels() {
		switch (gameState) {
			case 0:
			case 1:
			case 3:
			case 6:
			case 14:
				drawSoftKeys("", "");
				break;
			case 2:
				drawSoftKeys("\u786e\u5b9a", "");
				break;
			case 5:
			case 7:
			case 10:
			case 11:
				drawSoftKeys("", "\u8fd4\u56de");
				break;
			case 8:
				// In state 8 the labels appear only once fadeTimer2 equals 5.
				if (fadeTimer2 == 5) {
					drawSoftKeys("\u83dc\u5355", "\u6682\u505c");
				}
				break;
			case 9:
			case 18:
				drawSoftKeys("\u83dc\u5355", "\u6682\u505c");
				break;
			case 12:
			case 19:
			case 21:
			case 22:
			case 24:
			case 25:
				drawSoftKeys("", "");
				break;
			case 15:
				drawSoftKeys("", "\u8fd4\u56de");
				break;
			case 16:
				drawSoftKeys("\u83dc\u5355", "");
				break;
			case 17:
				drawSoftKeys("\u786e\u5b9a", "\u8fd4\u56de");
				break;
			case 20:
				// The right label appears only when result is 1 or 2.
				if (result != 1 && result != 2) {
					drawSoftKeys("", "");
					break;
				}
				drawSoftKeys("", "\u8fd4\u56de");
				break;
			default:
				break;
		}
	}

	/**
	 * Writes 10 ints: slots 0-7, gameFlag, and a last int left 0. loadSkills reads the same order.
	 */
	public void saveSkills() {
		int[] values = new int[10];
		values[0] = player.slotItems[0];
		values[1] = player.slotItems[1];
		values[2] = player.slotItems[2];
		values[3] = player.slotItems[3];
		values[4] = player.slotItems[4];
		values[5] = player.slotItems[5];
		values[6] = player.slotItems[6];
		values[7] = player.slotItems[7];
		values[8] = gameFlag;
		try {
			RecordStore store = RecordStore.openRecordStore("saveskill", true);
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			for (int k = 0; k < values.length; k++) {
				out.writeInt(values[k]);
			}
			byte[] data = bytes.toByteArray();
			if (store.getNumRecords() > 0) {
				// The first record added to an empty store gets id 1.
				store.setRecord(1, data, 0, data.length);
			} else {
				store.addRecord(data, 0, data.length);
			}
			store.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void loadSkills() {
		int[] values = new int[10];
		try {
			RecordStore store = RecordStore.openRecordStore("saveskill", true);
			if (store.getNumRecords() > 0) {
				ByteArrayInputStream bytes = new ByteArrayInputStream(store.getRecord(1));
				DataInputStream in = new DataInputStream(bytes);
				// Values are applied only after all 10 reads succeed, so a broken record leaves
				// the current state untouched.
				for (int k = 0; k < values.length; k++) {
					values[k] = in.readInt();
				}
				player.slotItems[0] = values[0];
				player.slotItems[1] = values[1];
				player.slotItems[2] = values[2];
				player.slotItems[3] = values[3];
				player.slotItems[4] = values[4];
				player.slotItems[5] = values[5];
				player.slotItems[6] = values[6];
				player.slotItems[7] = values[7];
				gameFlag = values[8];
			}
			store.closeRecordStore();
		} catch (Exception e) {}
	}

	class Hero {

		int playerX;
		int maxHp;
		int hp;
		int state;
		int heightValue;
		int exp2;
		int exp;
		int level;
		int maxLevel;
		int[] inventory = new int[40];
		int dropCount;
		int inventorySize = 10;
		int slotCount = 8;
		int special;
		byte direction;
		int[] baseStats = new int[4];
		int[] jumpStats = new int[4];
		int[] equippedItems = new int[8];
		int[] slotItems = new int[8];
		int attackCount;
		boolean isMoving;
		boolean isCasting;
		int combo;
		int attackPower;
		int dashTimer;
		int mana;
		int maxStamina;
		int rank;
		int numItems;
		int maxJumps;
		int ammo;
		int coins;
		int str;
		int defense;
		int agility;
		int flags;
		int facing;
	}

	class Monster {

		int posX;
		int posY;
		int state;
		int type;
		int attack;
		int actionId;
		int attackOffset;
		int deathTimer;
		int attackCount;
		int frameIndex;
		int fallSpeed;
		int armor;
		int aggression;
		int agility;
		byte alive;
		int extra;
		int width;
		int attackCount2;
		int actionChance;
		int facing;
		int animState;
		int damage;
		int aggroRange;
		int attackDamage;
		int bonus2;
		int bonus;
		int baseX;
		int dashSpeed;
		int bodyDamage;
	}

}
