import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Main game canvas.
 *
 * Handles the main game loop, rendering and stage scripting.
 */
public class GameCanvas extends Canvas implements Runnable {

	static final byte KEY_SOFT_LEFT = -6;

	static final byte KEY_RIGHT = 5;

	static final byte JUMP = 13;

	static final byte CHECKPOINT = 17;

	static final byte ATTACK = 19;

	static final byte LIMIT_TWENTYTWO = 22;

	static final byte HURT = 25;

	static final byte KNOCKDOWN = 27;

	int stateTimer;
	static final byte GUARD = 2;

	/**
	 * Shares value 13 with JUMP, so a check against either matches the same state.
	 */
	static final byte CROUCH = 13;

	static final byte DEFEND = 20;

	Graphics graphics;

	Image[] backgrounds = new Image[27];

	Image[] hudImages = new Image[19];

	Image[] heroImages = new Image[44];

	Image[] comboImages = new Image[17];

	Image[] hudImages2 = new Image[12];

	Image[][] tileImages = new Image[21][];

	Image[] effectImages2 = new Image[17];

	Image[] effectImages = new Image[16];

	Image[] itemImages = new Image[48];

	Image storyImage;

	int frameIndex;

	int animTick = 0;

	int cameraX2;

	int gameState;

	int cost;

	int stage = 0;

	int stageIndex;

	int autoMode2;

	int furthestStep;

	int enemyCount = 4;

	int finishedCount = 0;

	int screenWidth = 352;

	public Hero player;

	public Monster[] actors = new Monster[4];

	public Effect[] effects = new Effect[2];

	int anchor = 33;

	int anchor2 = 3;

	int groundY = 160;

	int textHeight;

	boolean running = true;

	boolean paused = false;

	byte gameMode;

	int cursor = 0;

	int cameraX = 0;

	int scrollY = 0;

	int bonus = 0;

	int animY;

	int[] counters = new int[20];

	boolean gameActive;

	boolean loaded;

	int[] hitCounts = new int[4];

	int lastHitX = 0;

	int messageTimer = 0;

	int stepCount = 0;

	int dialogStep;

	int chosenTarget;

	int counter = 0;

	int bossPhase = -1;

	int dropCounter = 0;

	boolean[] keyDown = new boolean[6];

	int anchorX = 0;

	int dashCharge = 0;

	byte currentSkill = -1;

	int collisionCount = 0;

	int bufferedKey;

	byte attackState = 0;

	int coinReward = 0;

	byte aliveEnemies = 0;

	byte[] costs = { 0x07, 0x0b, 0x0d, 0x0a, 0x0b, 0x09, 0x09, 0x12, 0x07, 0x1c, 0x0d, 0x34, 0x0a, 0x02, 0x03, 0x02, 0x02, 0x03, 0x09, 0x03, 0x03 };

	/**
	 * Step count per stage index. Its 18 entries cover stage indexes 0..17.
	 */
	byte[] hitHeights = { 0x01, 0x0b, 0x04, 0x04, 0x03, 0x03, 0x00, 0x07, 0x01, 0x0b, 0x0b, 0x0c, 0x01, 0x06, 0x04, 0x04, 0x01, 0x0a };

	int triggerResult = 16;

	int[] endingFlags = new int[2];

	int comboTimer = 0;

	int cooldown = 0;

	class Hero {
		int facing;

		int playerX;

		int maxHp;

		int hp;

		int state;

		int heightValue;

		int exp2;

		int maxLevel;

		int fieldF;

		int maxStamina;

		int numItems;

		int maxJumps;

		int ammo;

		int coins;

		int strength;

		int defense;

		int agility;

		int flags;

		int exp;

		int rank;

		int[] inventory = new int[40];

		int dropCount;

		int inventorySize = 10;

		int slotCount = 8;

		int special;

		byte direction;

		int[] baseStats = new int[4];

		int[] jumpStats = new int[4];

		int[] equipSlots = new int[8];

		int[] potionLevels = new int[8];

		int armor;

		boolean isMoving;

		boolean isCasting;

		int combo;

		int attackPower;

		int dashTimer;

		int mana;
	}

	class Monster {
		int posX;

		int posY;

		int facing;

		int state;

		int attack;

		int framesLeft;

		int animState;

		int type;

		int actionChance;

		int armor;

		int aggression;

		int agility;

		int damage;

		int frameIndex;

		int fallSpeed;

		int aggroRange;

		int attackDamage;

		int actionId;

		int width;

		int deathTimer;

		int extra;

		int bodyDamage;

		int attackCount;

		int attackOffset;

		int bonus2;

		int bonus;

		int dashSpeed;

		int baseX;

		byte alive;
	}

	class Effect {
		int flags2;

		int attack2;

		int hp;

		int attack;

		int column;

		int y;

		int exp;

		int flags;

		int timer;
	}

	class Frame {
		int top;

		int left;

		int width;

		int height;

		int index;

		int duration;

		Image image;
	}

	/**
	 * Scrolls cameraX in steps so the player stays in a dead zone: 34 to 64 px from the left view
	 * edge when facing 0, and 122 to 142 px when facing 1.
	 */
	void updateCamera() {
		int step = 8;
		// On these two stage steps, a player within 25 px of effects[0].flags2 makes the camera
		// move by effects[0].timer instead of 8.
		if ((stageIndex == 1 && stage == 6) || (stageIndex == 10 && stage == 8)) {
			if (effects[0] != null && Math.abs(player.playerX - effects[0].flags2) < 25) {
				step = effects[0].timer;
			}
		}
		if (player.playerX <= 44) {
			cameraX = 0;
		} else if (player.playerX - cameraX > 64 && player.facing == 0) {
			cameraX += step;
		} else if (player.playerX - cameraX < 34 && player.facing == 0) {
			cameraX -= step;
		} else if (player.playerX - cameraX > 142 && player.facing == 1) {
			cameraX += step;
		} else if (player.playerX - cameraX < 122 && player.facing == 1) {
			cameraX -= step;
		}
		// Keeps cameraX within 0..screenWidth - 176; with screenWidth 352 that is 0..176.
		if (cameraX < 0) {
			cameraX = 0;
		} else if (cameraX > screenWidth - 176) {
			cameraX = screenWidth - 176;
		}
	}

	/**
	 * Besides answering, this clamps playerX to screenWidth - rank / 2 whenever the exit stays
	 * closed. updateGame calls it twice per frame, once for the move and once for the arrow.
	 */
	boolean canTravelRight() {
		if (stageIndex == 8 && bossPhase == 37) {
			return true;
		}
		if ((stageIndex == 12 || stageIndex == 16) && bossPhase == 54) {
			return true;
		}
		if (stageIndex == 10 && stage == 8) {
			return true;
		}
		// autoMode2 and furthestStep hold the furthest stage and step reached. Earlier stages open
		// freely, and the current stage opens up to furthestStep. hitHeights[stageIndex] is the
		// step count, so the last step never opens here.
		if (autoMode2 > stageIndex) {
			if (stage < hitHeights[stageIndex] - 1) {
				return true;
			}
		} else if (autoMode2 == stageIndex) {
			if (stage < furthestStep && stage < hitHeights[stageIndex] - 1) {
				return true;
			}
		} else {
			// Entering a new stage index records it as the furthest point and then falls through
			// to the enemy checks.
			autoMode2 = stageIndex;
			furthestStep = stage;
		}
		for (int i = 0; i < enemyCount; i++) {
			// One enemy in state 102 with actionId 37..39 keeps the exit shut even after every
			// enemy is finished.
			if (actors[i].state == 102 && actors[i].actionId >= 37 && actors[i].actionId <= 39) {
				if (player.playerX > screenWidth - player.rank / 2) {
					player.playerX = screenWidth - player.rank / 2;
				}
				return false;
			}
		}
		if (finishedCount == enemyCount && stage < hitHeights[stageIndex] - 1) {
			return true;
		}
		if (player.playerX > screenWidth - player.rank / 2) {
			player.playerX = screenWidth - player.rank / 2;
		}
		return false;
	}

	boolean checkTrigger() {
		// Exits are checked only for stage indexes 2..5. checkTriggerBounds handles the rest, so
		// both run on stage 5.
		if (stageIndex > 5 || stageIndex < 2) {
			return false;
		}
		for (int index = 0; index < stageExits[stageIndex].length / 5; ++index) {
			// Needs every enemy finished, the player within 10 px of the exit x, and maxHp equal
			// to hp. Only hitCounts[0] and [1] are filled, and gameState becomes 27.
			if (stageExits[stageIndex][index * 5] == stage && finishedCount == enemyCount && Math.abs(stageExits[stageIndex][index * 5 + 1] - player.playerX) < 10 && player.maxHp == player.hp) {
				hitCounts[0] = stageExits[stageIndex][index * 5 + 2];
				hitCounts[1] = stageExits[stageIndex][index * 5 + 3];
				cooldown = 0;
				comboTimer = 0;

				return true;
			}
		}
		return false;
	}

	boolean checkTriggerBounds() {
		// Stage indexes 2..4 belong to checkTrigger alone.
		if (stageIndex < 5 && stageIndex > 1) {
			return false;
		}
		if (triggerResult == 16 || triggerResult == 0) {
			// each exit holds 5 entries: step, x, target stage, target step, spawn x
			int index;
			for (index = 0; index < stageExits[stageIndex].length / 5; ++index) {
				// A step reached before (furthestStep > stage) opens without clearing enemies
				// again. maxHp must be at most groundY - 85, which is 75 with groundY 160.
				if (stageExits[stageIndex][index * 5] == stage && (finishedCount == enemyCount || furthestStep > stage) && Math.abs(stageExits[stageIndex][index * 5 + 1] - player.playerX) < 20 && player.maxHp <= groundY - 85) {
					// Before bossPhase 35, exits on stage 8 lead to stage 7. Stage 12 stays shut
					// before bossPhase 53.
					if (stageIndex == 8 && bossPhase < 35) {
						hitCounts[0] = 7;
						hitCounts[1] = stageExits[stageIndex][index * 5 + 3];
					} else {
						if (stageIndex == 12 && bossPhase < 53) {
							return false;
						}
						hitCounts[0] = stageExits[stageIndex][index * 5 + 2];
						hitCounts[1] = stageExits[stageIndex][index * 5 + 3];
					}
					// The hitCounts layout from here on is: target stage, target step, exit index,
					// spawn x.
					hitCounts[2] = index;
					hitCounts[3] = stageExits[stageIndex][index * 5 + 4];
					triggerResult = 0;
					if (hitCounts[0] == 3 || hitCounts[0] == 8 || hitCounts[0] == 12 || hitCounts[0] == 16) {
						running = false;
					} else {
						running = true;
					}
					return true;
				}
			}
			return false;
		} else {
			// When triggerResult is neither 16 nor 0, no exit is searched. hp and maxHp are set to
			// 400 and true is returned.
			player.maxHp = 400;
			player.hp = 400;
			return true;
		}
	}

	void checkCombo() {
		if (gameState == HURT && playHitEffect(Math.abs(player.playerX - lastHitX), groundY - 15) == 1) {
			gameState = 24;
			coinReward = 38;
			player.state = LIMIT_TWENTYTWO;
			attackState = 1;
			animY = 0;
			frameIndex = 4;
			loadImageSet(comboImages, "combo", 0, 0, 0);
			collisionCount = 0;
			lastHitX = 0;
		}
	}

	void updateGame() {
		graphics.translate(0, 15);
		// The wall and camera logic is skipped while player.state is 5..7 and frameIndex is within
		// 1..21.
		if ((gameState == 9 || gameState == 16) && ((player.state != 5 && player.state != 6 && player.state != 7) || frameIndex <= 0 || frameIndex >= 22)) {
			// Stage 0 has its own bounds: x stays in 30..580 and cameraX in 0..424.
			if (stageIndex == 0) {
				if (player.playerX <= 30) {
					player.playerX = 30;
				} else if (player.playerX >= 580) {
					player.playerX = 580;
				}
				if (player.playerX <= 78) {
					cameraX = 0;
				} else if (player.playerX >= 522) {
					cameraX = 424;
				} else if (player.playerX - cameraX < 78) {
					cameraX -= 8;
				} else if (player.playerX - cameraX > 97) {
					cameraX += 8;
				}
			} else {
				updateCamera();
			}
			if (gameState == 9 && canTravelRight() && player.playerX > screenWidth - player.rank / 2 && player.facing == 0 && (player.state == 1 || player.state == 2)) {
				// Wraps the player to the left of the next step. With screenWidth 352 and rank 40,
				// x 340 becomes 340 - 352 + 20 + 10 = 18.
				player.playerX = player.playerX - screenWidth + player.rank / 2 + 10;
				cameraX = 0;
				// Boss phases 37 and 54 jump straight to stage 9 or 17 instead of advancing a
				// step. keyDown is cleared so held keys do not carry into the new stage.
				if ((stageIndex == 3 || stageIndex == 8) && bossPhase == 37) {
					stageIndex = 9;
					autoMode2 = 9;
					stage = 0;
					furthestStep = 0;
					for (int i = 0; i < 6; i++) {
						keyDown[i] = false;
					}
					restartLevel();
				} else {
					if ((stageIndex == 12 || stageIndex == 16) && bossPhase == 54) {
						stageIndex = 17;
						autoMode2 = 17;
						stage = 0;
						furthestStep = 0;
						for (int i = 0; i < 6; i++) {
							keyDown[i] = false;
						}
						restartLevel();
					} else {
						stage++;
						endingFlags[0] = 0;
						if (furthestStep < stage) {
							furthestStep = stage;
						}
						setupArena();
					}
				}
			} else if (gameState == 9 && player.playerX < player.rank / 2 && player.facing == 1 && (player.state == 1 || player.state == 2)) {
				if (stageIndex == 17 && stage == 9) {
					player.playerX = player.rank / 2;
				} else {
					// Walking off the left edge loads the previous step with the player and camera
					// at its right end.
					if (stage > 0) {
						stage--;
						endingFlags[0] = 0;
						setupArena();
						player.playerX = screenWidth - player.rank / 2 - 10;
						cameraX = screenWidth - 176;
					} else {
						// At step 0 of these stages, leaving goes to state 6 and frees heroImages
						// from index 33 on. Other stages stop the player at x 25.
						if (stageIndex == 1 || stageIndex == 7 || stageIndex == 9 || stageIndex == 10 || stageIndex == 11 || stageIndex == 17) {
							gameState = 6;
							clearMapData();
							for (int i = 33; i < heroImages.length; i++) {
								heroImages[i] = null;
							}
							currentSkill = -1;
							gameActive = false;
							loaded = false;
							emptyHook();
							loadBackgrounds();
							return;
						}
						player.playerX = 25;
					}
				}
			}
		}
		updateActionMode();
		// A script step that fires opens dialog state 19 and skips this frame's drawing.
		if (updateScript() > 0) {
			gameState = 19;
			emptyHook();
			player.state = 0;
			frameIndex = 0;
			dialogStep = 10;
			return;
		}
		if (gameState == 9) {
			// Both counts are zeroed here every frame before the per-enemy updates.
			finishedCount = 0;
			aliveEnemies = 0;
			for (int i = 0; i < enemyCount; i++) {
				updateEnemyAI(i);
				updateMonster(i);
				updateMonster2(i);
			}
		}
		// Draw order is paint order: later calls cover earlier ones, so the HUD and overlays come
		// after the actors.
		paintBackground(stageIndex);
		drawCharacters();
		for (int i = 0; i < enemyCount; i++) {
			drawPickup(i);
		}
		updateAnimation();
		for (int i = 0; i < enemyCount; i++) {
			drawActorSprites(i);
		}
		checkCombo();
		updateProjectiles();
		updateSpecials();
		drawHud();
		drawComboText();
		showLevelUpAnimation();
		paintOverlay(stageIndex);
		updatePickupDisplay();
		updateEnding();
		drawPartyBar();
		drawDialog2();
		if (checkTrigger()) {
			gameState = 27;
		} else if (checkTriggerBounds()) {
			drawIrisTransition(stageExits[stageIndex][hitCounts[2] * 5 + 1] - cameraX, groundY - 100, 0);
			if (triggerResult == 16) {
				stageIndex = hitCounts[0];
				stage = hitCounts[1];
				if (stageIndex == 0) {
					gameState = 16;
					emptyHook();
					furthestStep++;
				}
				restartLevel();
				player.playerX = hitCounts[3];
				cameraX = player.playerX - 78;
			}
		}
		updateStageEffects();
		checkHit();
		drawTransition(1);
		// The right-exit arrow blinks, shown for 4 ticks and hidden for 4.
		if (canTravelRight() && (animTick / 4) % 2 == 1) {
			drawImageRotated(effectImages[15], 163, 110, anchor2, 0);
		}
		graphics.translate(0, -15);
	}

	protected void updateEnding() {
		// Runs only on stage 1 step 6 as the furthest point reached. messageTimer starts at 1 once
		// the player has full hp and is past x 280.
		if (stage != 6 || furthestStep != 6 || autoMode2 != 1) {
			return;
		}
		if (player.maxHp == player.hp && player.playerX > 280 && messageTimer == 0 && bonus == 0) {
			messageTimer = 1;
		}
		if (messageTimer == 0 && bonus == 35) {
			return;
		}
		if (messageTimer == 5 || messageTimer == 6) {
			drawRectOutline(16777215, 0, 0, 176, 220);
			if (messageTimer == 5) {
				frameIndex = 0;
				bonus = 2;
				player.state = DEFEND;
				for (int i = 0; i < enemyCount; i++) {
					if (actors[i].state < 100) {
						actors[i].state = 3;
					}
					actors[i].bonus2 = 0;
					actors[i].bonus = 10;
					actors[i].frameIndex = 0;
				}
			}
		} else if (messageTimer == 7 || messageTimer == 8) {
			if (messageTimer == 8) {
				bonus = 15;
			}
			drawRectOutline(0, 0, 0, 176, 220);
			graphics.drawImage(backgrounds[5], 382 - cameraX, 10 + scrollY, 0);
		} else if (messageTimer == 9 || messageTimer == 10) {
			if (messageTimer == 10) {
				bonus = 30;
			}
			graphics.drawImage(backgrounds[5], 382 - cameraX, 10 + scrollY, 0);
		} else if (messageTimer >= 12) {
			bonus = 50;
		}
	}

	/**
	 * Runs one step per call. Steps 2..7 draw the effect at range px in front of the player, where
	 * 1 - 2 * facing is +1 for facing 0 and -1 for facing 1.
	 */
	protected int playHitEffect(int range, int y) {
		stepCount++;
		if (stepCount == 2 || stepCount == 4) {
			drawImageRotated(effectImages[8], player.playerX + (1 - 2 * player.facing) * range - cameraX, y, anchor2, 0);
		} else if (stepCount >= 3 && stepCount <= 7) {
			drawImageRotated(itemImages[38], player.playerX + (1 - 2 * player.facing) * range - cameraX, y, anchor2, 0);
			if (stepCount > 4 && stepCount <= 6) {
				// Steps 5 and 6 draw effectImages 9 and 10.
				drawImageRotated(effectImages[9 + stepCount - 5], player.playerX + (1 - 2 * player.facing) * range - cameraX + (2 * player.facing - 1) * 6, y - 5, anchor2, 0);
			}
		} else if (stepCount > 7) {
			player.state = LIMIT_TWENTYTWO;
			frameIndex = 4;
			// After step 7 the image moves back toward the player 15 px per step. It returns 1
			// once, when less than 15 px remain, and resets stepCount. With range 60 that is step
			// 11.
			int interval = range / 15 / 2 + 1;
			drawImageRotated(itemImages[38], player.playerX + (1 - 2 * player.facing) * range + (2 * player.facing - 1) * (stepCount - 7) * 15 - cameraX, y - (stepCount - 7 - (stepCount - 7) % interval * ((stepCount - 7) / interval) * 2) * 10, anchor2, 0);
			if (range - (stepCount - 7) * 15 < 15) {
				stepCount = 0;
				player.special++;
				player.state = 0;
				collisionCount = 0;
				return 1;
			}
		}
		return 0;
	}

	/**
	 * Each branch fires only from one earlier bossPhase, so at most one script step advances per
	 * call. A nonzero result is the new phase and starts dialog.
	 */
	int updateScript() {
		int result = 0;
		if (stageIndex == 1 && stage == 3 && bossPhase < 5) {
			bossPhase = 7;
			result = 7;
			if (currentSkill == 3) {
				heroImages[39] = null;
				heroImages[40] = null;
			}
			loadEnemySprites(9);
			// tileImages[9] must have at least 27 entries after loadEnemySprites(9).
			for (int i = 6; i < 27; i++) {
				tileImages[9][i] = null;
			}
			loadEnemySprites(17);
			for (int i = 0; i < enemyCount; i++) {
				actors[i].type = -1;
			}
		} else if (stageIndex == 1 && stage == 3 && bossPhase == 7 && player.playerX >= 176) {
			bossPhase = 8;
			result = 8;
		} else if (stageIndex == 1 && stage == 3 && bossPhase == 8 && actors[0].framesLeft <= 0 && player.maxHp == groundY) {
			chosenTarget = 2;
			bossPhase = 9;
			result = 9;
			actors[0].state = 102;
			actors[0].posY = groundY - 3;
		} else if (stageIndex == 1 && stage == 6 && bossPhase == 10 && messageTimer == 13 && player.playerX < 358) {
			player.facing = 0;
			bossPhase = 11;
			result = 11;
			stepCount = 0;
		} else if (stageIndex == 1 && stage == 6 && bossPhase == 11 && player.playerX > 200 && player.playerX < 350) {
			player.facing = 0;
			bossPhase = 12;
			result = 12;
			stepCount = 0;
		} else if (stageIndex == 1 && stage == 9 && bossPhase == 12) {
			bossPhase = 13;
			result = 13;
			loadImageSet(hudImages2, "talk", 5, 5, 5);
			for (int i = 0; i < enemyCount; i++) {
				actors[i].state = 103;
			}
			spawnEnemy(8, 0);
			actors[0].facing = 1;
			player.playerX = 45;
			actors[0].posX = player.playerX + 100;
		} else if (stageIndex == 1 && stage == 10 && bossPhase == 13 && player.maxHp == player.hp && actors[0].framesLeft < actors[0].animState / 2) {
			bossPhase = 14;
			result = 14;
			Image image = null;
			loadImageSet(hudImages2, "talk", 4, 4, 4);
			loadImageSet(hudImages2, "talk", 10, 10, 10);
			try {
				// If loading fails, heroImages[17] becomes null. storyImage keeps the old image
				// either way.
				image = Image.createImage("/res/wp.png");
			} catch (Exception e) {
			}
			storyImage = heroImages[17];
			heroImages[17] = image;
			Object o = null;
			player.state = 0;
			frameIndex = 0;
		} else if (stageIndex == 1 && stage == 10 && bossPhase == 14 && player.maxHp == player.hp && player.playerX < actors[0].posX - 55 && player.playerX > 412) {
			bossPhase = 15;
			result = 15;
			cameraX2++;
		} else if (player.playerX < 35 && stageIndex == 1 && stage == 10 && bossPhase > 12 && bossPhase < 19 && player.facing == 1) {
			// Leaving left during this sequence saves the current phase in counter before jumping
			// to 65.
			counter = bossPhase;
			bossPhase = 65;
			result = 65;
			player.state = 0;
			player.maxHp = groundY;
			player.playerX = 38;
		} else if (stageIndex == 1 && stage == 10 && bossPhase > 13 && bossPhase < 19 && autoMode2 == 1 && furthestStep == 10 && player.maxHp == player.hp && actors[0].framesLeft <= 0) {
			bossPhase = 19;
			result = 19;
			player.state = 0;
			frameIndex = 0;
			loadImageSet(comboImages, "ani1", 0, 3, 0);
			loadImageSet(comboImages, "skill7", 4, 5, 3);
		} else if (stageIndex == 5 && stage == 2 && bossPhase < 38 && player.baseStats[0] == -2) {
			bossPhase = 27;
			result = 27;
			loadImageSet(hudImages2, "talk", 2, 2, 2);
			loadImageSet(hudImages2, "talk", 10, 10, 10);
			spawnEnemy(0, 0);
			spawnEnemy(19, 1);
			actors[0].facing = 0;
			actors[0].posX = 130;
			actors[1].facing = 1;
			actors[1].posX = 170;
			player.playerX = 30;
		} else if (stageIndex == 9 && stage == 10 && bossPhase < 38) {
			player.playerX = 50;
			bossPhase = 38;
			result = 38;
			loadImageSet(hudImages2, "talk", 4, 4, 4);
			loadImageSet(hudImages2, "talk", 6, 6, 6);
			loadImageSet(hudImages2, "talk", 10, 10, 10);
			spawnEnemy(9, 0);
			actors[0].facing = 1;
			actors[0].posX = 160;
			actors[0].posY = groundY - 25;
			// Other slots are cleared first, and slot 1 is then refilled by spawnEnemy. Keep this
			// order.
			for (int i = 1; i < enemyCount; i++) {
				actors[i].type = -1;
			}
			spawnEnemy(18, 1);
			actors[1].posY = groundY - 45;
		} else if (stageIndex == 9 && stage == 10 && bossPhase == 39 && actors[0].state == 102) {
			bossPhase = 40;
			result = 40;
			loadImageSet(hudImages2, "talk", 6, 6, 6);
			loadImageSet(hudImages2, "talk", 10, 10, 10);
		} else if (stageIndex == 10 && stage == 5 && bossPhase == 42) {
			player.playerX = 50;
			bossPhase = 43;
			result = 43;
			loadImageSet(hudImages2, "talk", 10, 11, 10);
			effects[0] = new Effect();
			spawnHitbox(0, 0, 100, 100, groundY - 25, 25, 0);
		} else if (stageIndex == 10 && stage == 6 && bossPhase == 43) {
			player.playerX = 50;
			bossPhase = 44;
			result = 44;
			effects[0] = new Effect();
			loadImageSet(hudImages2, "talk", 10, 11, 10);
			spawnHitbox(0, 0, 100, 100, groundY - 25, 25, 0);
		} else if (stageIndex == 10 && stage == 7 && bossPhase == 44) {
			player.playerX = 50;
			bossPhase = 45;
			result = 45;
			loadImageSet(hudImages2, "talk", 10, 11, 10);
			effects[0] = new Effect();
			spawnHitbox(0, 0, 100, 100, groundY - 25, 25, 0);
		} else if (stageIndex == 10 && stage == 8 && bossPhase == 45) {
			bossPhase = 46;
			result = bossPhase;
			loadImageSet(hudImages2, "talk", 10, 11, 10);
			effects[0] = new Effect();
			spawnHitbox(0, 0, 80, 80, groundY - 25, 25, 0);
			for (int i = 0; i < enemyCount; i++) {
				actors[i].posX = 240 + i * 30;
			}
		} else if (stageIndex == 10 && stage == 8 && bossPhase == 46 && player.playerX > 140 && player.playerX < 160) {
			bossPhase = 47;
			result = bossPhase;
			loadImageSet(hudImages2, "talk", 10, 11, 10);
			player.state = 0;
			frameIndex = 0;
		} else if (stageIndex == 10 && stage == 8 && bossPhase == 47 && player.playerX > 250 && player.playerX < 270) {
			bossPhase = 48;
			result = bossPhase;
			loadImageSet(hudImages2, "talk", 10, 11, 10);
			player.state = 0;
			frameIndex = 0;
		} else if (stageIndex == 10 && stage == 8 && bossPhase == 48 && player.playerX > screenWidth - 75 && player.state == 0) {
			bossPhase = 49;
			loadImageSet(hudImages2, "talk", 10, 11, 10);
			result = bossPhase;
		} else if (stageIndex == 11 && stage == 10 && bossPhase == 49) {
			bossPhase = 50;
			result = 50;
			loadImageSet(hudImages2, "talk", 7, 10, 7);
			spawnEnemy(10, 0);
			actors[0].facing = 1;
			actors[0].posX = 160;
			actors[0].posY = groundY - 35;
			player.playerX = 50;
			for (int i = 1; i < enemyCount; i++) {
				actors[i].type = -1;
			}
		} else if (stageIndex == 11 && stage == 10 && bossPhase == 50 && actors[0].state == 102) {
			bossPhase = 51;
			result = 51;
			loadImageSet(hudImages2, "talk", 7, 10, 7);
		} else if (stageIndex == 17 && stage == 9 && bossPhase == 54) {
			bossPhase = 55;
			result = 55;
			actors[0].posX = 136;
			loadImageSet(hudImages2, "talk", 9, 10, 9);
		} else if (stageIndex == 17 && stage == 9 && bossPhase == 55 && actors[0].framesLeft <= 200 && player.state == 0 && ((player.playerX > actors[0].posX && player.facing == 1) || (player.playerX < actors[0].posX && player.facing == 0))) {
			bossPhase = 56;
			result = 56;
			actors[0].state = 0;
			actors[0].frameIndex = 0;
			actors[0].facing = 1 - player.facing;
			// Keeps framesLeft positive so the boss does not start this phase at zero.
			if (actors[0].framesLeft <= 0) {
				actors[0].framesLeft = 100;
			}
			loadImageSet(hudImages2, "talk", 9, 10, 9);
		} else if (stageIndex == 17 && stage == 9 && bossPhase >= 56 && actors[0].state > 100) {
			bossPhase = 57;
			result = 57;
			actors[0].posX = player.playerX + (player.facing * 2 - 1) * 100;
			loadImageSet(hudImages2, "talk", 9, 10, 9);
		}
		return result;
	}
}
