import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas implements Runnable {

	static final byte IDLE = 0;
	static final byte KEY_RIGHT = 5;
	static final byte ROWS = 12;

	Image heroImages[] = new Image[44];
	Image propertyImages[] = new Image[22];
	Image hudImages2[] = new Image[12];
	Image effectImages[] = new Image[16];
	Image itemImages[] = new Image[48];
	Image itemTextImages[] = new Image[40];
	Image textImages[] = new Image[37];
	Image animImages[] = new Image[4];

	int frameIndex;
	int animTick = 0;
	int gameState;
	int cost;
	int keyCode;
	int stage = 0;
	int stageIndex;

	int enemyCount = 4;
	int finishedCount = 0;
	/* background */
	int screenWidth = 352;

	public GameState player;

	public Effect[] effects = new Effect[2];

	/* anchor: HCENTER | BOTTOM */
	int baseY = 33;
	/* anchor: HCENTER | VCENTER */
	int anchor2 = 3;
	int groundY = 160;

	/* ui */
	byte gameMode;
	byte mode2;

	boolean toggles[] = new boolean[7];

	/* menu */
	int frame = 0;
	int cursor = 0;
	int scrollOffset = 0;
	byte mode = 0;

	int cameraX = 0;
	int scrollY = 0;
	int bossPhase = -1;

	boolean keyDown[] = new boolean[6];

	byte currentSkill = -1;

	class Frame {
		int left;
		int top;
		int width;
		int height;
		int index;
		int duration;
		Image image;
	}

	protected void handleMenuKey() {
		// Star or soft key -7 closes the menu from any mode. It frees the menu image sets, reloads
		// hero and effect images and restores the state saved in cost.
		if (keyCode == KEY_STAR || keyCode == -7) {
			unloadImages(propertyImages);
			unloadImages(itemTextImages);
			unloadImages(itemImages);
			unloadImages(textImages);
			clearSlots(stageIndex);
			currentSkill = -1;
			loadImageSet(heroImages, "Hero", 0, 32, 0);
			loadImageSet(effectImages, "effort", 0, 15, 0);
			gameState = cost;
			
			scrollOffset = 0;
			cursor = 0;
			mode = 0;
		} else if (mode == 0) {
			switch (keyCode) {
			case -7:
			case KEY_STAR:
				unloadImages(propertyImages);
				unloadImages(itemTextImages);
				unloadImages(itemImages);
				unloadImages(textImages);
				clearSlots(stageIndex);
				currentSkill = -1;
				loadImageSet(heroImages, "Hero", 0, 32, 0);
				loadImageSet(effectImages, "effort", 0, 15, 0);
				gameState = cost;
				scrollOffset = 0;
				cursor = 0;
				break;
			case LEFT:
			case KEY_NUM4:
				frame = --frame;
				if (frame < 0) {
					frame = 6;
				}
				scrollOffset = 0;
				cursor = 0;
				if (frame == 6) {
					cursor = 7;
					scrollOffset = 2;
				}
				break;
			case RIGHT:
			case KEY_NUM6:
				// Tabs run 0..6 and wrap both ways. Tab 6 opens scrolled to cursor 7.
				frame = ++frame % 7;
				scrollOffset = 0;
				cursor = 0;
				if (frame == 6) {
					cursor = 7;
					scrollOffset = 2;
				}
				break;
			case DOWN:
			case KEY_NUM8:
				mode = 1;
				break;
			}
		} else if (mode == 1) {
			switch (frame) {
			case 0:
				switch (keyCode) {
				case UP:
				case KEY_NUM2:
					// Equipment is a 2x2 grid with cursor = column*2 + row, so cursor%2 is the row
					// and cursor/2 the column. Up from the top row returns to the tab bar.
					if (cursor % 2 > 0) {
						cursor--;
					} else {
						mode = 0;
					}
					break;
				case DOWN:
				case KEY_NUM8:
					if (cursor % 2 == 0) {
						cursor++;
					}
					break;
				case LEFT:
				case KEY_NUM4:
					if (cursor / 2 > 0) {
						cursor = cursor - 2;
					}
					break;
				case RIGHT:
				case KEY_NUM6:
					if (cursor / 2 == 0) {
						cursor = cursor + 2;
					}
					break;
				case KEY_NUM1:
					player.equippedIds[cursor] = -1;
					player.equippedValues[cursor] = -1;
					break;
				case KEY_NUM3:
					// Inventory ids sit at [0, capacity) and their values at the same index plus
					// inventoryCapacity. Moving to the bag is refused once it holds 10 items.
					if (player.inventoryCount >= 10)
						break;
					player.inventory[player.inventoryCount] = player.equippedIds[cursor];
					player.inventory[player.inventoryCount + player.inventoryCapacity] = player.equippedValues[cursor];
					player.equippedIds[cursor] = -1;
					player.equippedValues[cursor] = -1;
					player.inventoryCount++;
					break;
				}
				break;
			case 1:
				switch (keyCode) {
				case UP:
				case KEY_NUM2:
					cursor = --cursor;
					if (cursor < 0) {
						mode = 0;
						cursor = 0;
					}
					break;
				case DOWN:
				case KEY_NUM8:
					cursor = ++cursor % 4;
					break;
				case FIRE:
				case KEY_NUM5:
					if (player.statPoints == 0) {
						break;
					}
					player.statPoints--;
					if (cursor == 0) {
						player.firstStat++;
					} else if (cursor == 1) {
						player.secondStat++;
					} else if (cursor == 2) {
						player.thirdStat++;
					} else if (cursor == 3) {
						player.fourthStat++;
					}
					break;
				}
				break;
			case 2:
				switch (keyCode) {
				case UP:
				case KEY_NUM2:
					if (cursor == 0) {
						mode = 0;
						return;
					}
					cursor--;
					scrollOffset--;
					break;
				case DOWN:
				case KEY_NUM8:
					cursor++;
					scrollOffset++;
					break;
				case KEY_NUM1:
					if (cursor > player.inventoryCount - 1) {
						break;
					} else if (((player.inventory[cursor] < 16) && (player.level >= itemTable[player.inventory[cursor] * 5 + 4]))
							|| ((player.inventory[cursor] > 28 && player.inventory[cursor] < 36) && (player.level >= itemTable[player.inventory[cursor] * 5 + 4]))) {
						int previousId = 0;
						int previousValue = 0;
						int slot = 0;
						if (player.inventory[cursor] < 16) {
							// Four ids per slot, for example id 9 goes to slot 2.
							slot = player.inventory[cursor] / 4;
						} else if (player.inventory[cursor] == 29) {
							slot = 0;
						} else if (player.inventory[cursor] == 30 || player.inventory[cursor] == 31) {
							slot = 1;
						} else if (player.inventory[cursor] == 32 || player.inventory[cursor] == 33) {
							slot = 2;
						} else if (player.inventory[cursor] == 34 || player.inventory[cursor] == 35) {
							slot = 3;
						}
						previousId = player.equippedIds[slot];
						previousValue = player.equippedValues[slot];
						player.equippedIds[slot] = player.inventory[cursor];
						player.equippedValues[slot] = player.inventory[cursor + player.inventoryCapacity];
						if (previousId >= 0) {
							player.inventory[cursor] = previousId;
							player.inventory[cursor + player.inventoryCapacity] = previousValue;
						} else {
							// With the slot empty, the last bag entry fills the hole, so bag order
							// is not kept.
							player.inventory[cursor] = player.inventory[player.inventoryCount - 1];
							player.inventory[cursor + player.inventoryCapacity] = player.inventory[player.inventoryCount - 1 + player.inventoryCapacity];
							player.inventory[player.inventoryCount - 1 + player.inventoryCapacity] = 0;
							player.inventoryCount--;
						}
					}
					break;
				case KEY_NUM3:
					if (cursor > player.inventoryCount - 1) {
						break;
					}
					// Item 37 cannot be dropped.
					if (player.inventory[cursor] == 37) {
						break;
					}
					if (player.inventoryCount > cursor + 1) {
						player.inventory[cursor] = player.inventory[player.inventoryCount - 1];
						player.inventory[cursor + player.inventoryCapacity] = player.inventory[player.inventoryCount - 1 + player.inventoryCapacity];
						player.inventory[player.inventoryCount - 1 + player.inventoryCapacity] = 0;
					}
					player.inventoryCount--;
					break;
				}
				if (scrollOffset < 0) {
					scrollOffset = 0;
				} else {
					if (scrollOffset > 1) {
						scrollOffset = 1;
					}
				}
				if (cursor < 0) {
					cursor = 0;
					break;
				}
				if (cursor > player.inventoryCapacity - 1) {
					cursor = player.inventoryCapacity - 1;
				}
				break;
			case 4:
				if (cursor == 0) {
					cursor = 1;
				}
				switch (keyCode) {
				case UP:
				case KEY_NUM2:
					if (cursor == 1) {
						mode = 0;
						return;
					}
					cursor--;
					scrollOffset--;
					break;
				case DOWN:
				case KEY_NUM8:
					cursor++;
					scrollOffset++;
					break;
				case FIRE:
				case KEY_NUM5:
					// A negative level means locked. It opens state 28 and keeps the current state
					// in mode2.
					if (player.skillLevels[cursor] < 0) {
						gameMode = 3;
						mode2 = (byte) gameState;
						gameState = 28;
					} else if (player.skillPoints > 0) {
						// Skills 0..5 level up to 6. Skills 6 and above are unlocked once, from 0
						// to 1.
						if ((cursor < 6) && (player.skillLevels[cursor] < 6)) {
							player.skillLevels[cursor]++;
							player.skillPoints--;
						} else if ((cursor > 5) && (player.skillLevels[cursor] == 0)) {
							player.skillLevels[cursor] = 1;
							player.skillPoints--;
						}
						// Grades map level 0 to 0, 1..2 to 1, 3..5 to 2 and 6 to 3.
						if (player.skillLevels[cursor] < 1) {
							player.skillGrades[cursor] = 0;
						} else if (player.skillLevels[cursor] < 3) {
							player.skillGrades[cursor] = 1;
						} else if (player.skillLevels[cursor] < 6) {
							player.skillGrades[cursor] = 2;
						} else if (player.skillLevels[cursor] == 6) {
							player.skillGrades[cursor] = 3;
						}
					}
					if (keyDown[0]) {
						keyDown[KEY_RIGHT] = true;
						player.selectedSkill = (byte) cursor;
					}
					break;
				}
				if (scrollOffset < 0) {
					scrollOffset = 0;
				} else {
					if (scrollOffset > 2) {
						scrollOffset = 2;
					}
				}
				// Skill entry 0 is never selectable.
				if (cursor < 1) {
					cursor = 1;
					break;
				}
				if (cursor > player.skillCount - 1) {
					cursor = player.skillCount - 1;
				}
				break;
			case 6:
				switch (keyCode) {
				case UP:
				case KEY_NUM2:
					if (cursor == 0) {
						mode = 0;
						return;
					}
					cursor--;
					scrollOffset--;
					break;
				case DOWN:
				case KEY_NUM8:
					cursor++;
					scrollOffset++;
					break;
				}
				if (scrollOffset < 0) {
					scrollOffset = 0;
				} else {
					if (scrollOffset > 2) {
						scrollOffset = 2;
					}
				}
				if (cursor < 0) {
					cursor = 0;
				}
				break;
			}
		}
	}




	protected void drawAlert(int status, int x, int y, int h) {
		if (status == 1) {
			drawText(0xFF0000, "!", x, y, Graphics.HCENTER | Graphics.BOTTOM);
		}
	}

	protected void drawMarkers() {
		// Markers appear only once every enemy is finished.
		if (finishedCount < enemyCount) {
			return;
		}
		// Spawn rows are groups of 5 ints: [0] is the stage, [1] the world x.
		for (int i = 0; i < spawnTable[stageIndex].length / 5; i++) {
			if (spawnTable[stageIndex][i * 5] == stage) {
				if (stageIndex > 1 && stageIndex < 5) {
					drawImageRotated(animImages[3], spawnTable[stageIndex][i * 5 + 1] - cameraX, groundY + 5, anchor2, 4 + animTick % 2);
				} else {
					drawImageRotated(effectImages[3 + animTick % 3], spawnTable[stageIndex][i * 5 + 1] - cameraX, groundY - 100, anchor2, 0);
				}
			}
		}
	}

	void setEffect(int i, int flags, int exp, int flags2, int attack2, int y, int hp) {
		// An empty effect slot is left untouched.
		if (effects[i] == null) {
			return;
		}
		effects[i].flags = flags;
		effects[i].exp = exp;
		effects[i].flags2 = flags2;
		effects[i].attack2 = attack2;
		effects[i].y = y;
		effects[i].hp = hp;
	}

	void updateEffects() {
		for (int i = 0; i < 1; i++) {
			if (effects[i] == null) {
				continue;
			}
			if (((stageIndex == 1) || (stageIndex == 7))) {
				// A hit needs the player in an attack state on an active frame, with the platform
				// within 1..77 px ahead in the facing direction and within 35 px vertically. Flags
				// of 2 or more mean a hit is already playing.
				if ((((player.flags2 == 5 || player.flags2 == 6 || player.flags2 == 7)
						&& (frameIndex == 2 || frameIndex == 3 || frameIndex == 7 || frameIndex == 8 || (frameIndex > 11 && frameIndex < 15) || (frameIndex > 22 && frameIndex < 26)))
						|| (player.flags2 == 9 && (frameIndex == 3 || frameIndex == 4)))
						&& ((player.facing == 1 && player.x - effects[i].flags2 > 0 && player.x - effects[i].flags2 < 78) || (player.facing == 0 && effects[i].flags2 - player.x > 0 && effects[i].flags2 - player.x < 78))
						&& Math.abs(effects[i].attack2 - player.y) < 35 && effects[i].flags < 2) {
					effects[i].flags = 2;
					// Pushes the platform away from the player: facing 0 adds 10 px, facing 1
					// subtracts 10. The swing centre exp moves 7 px and is clamped to
					// 50..screenWidth-50 (50..302 at 352).
					effects[i].flags2 += (1 - 2 * player.facing) * 10;
					effects[i].exp += (1 - 2 * player.facing) * 7;
					if (effects[i].exp > screenWidth - 50) {
						effects[i].exp = screenWidth - 50;
					} else if (effects[i].exp < 50) {
						effects[i].exp = 50;
					}
				} else if (effects[i].flags > 4) {
					effects[i].flags = 1;
				}
			} else if ((stageIndex == 10) && (stage == 8)) {
				effects[i].flags = 0;
				effects[0].flags2 = effects[i].exp;
				if (effects[0].attack2 == -15 + groundY) {
					if (!(player.flags2 == 21 || gameState == 18 || (player.flags2 == 10) || (player.flags2 == 11) || (player.flags2 == 12) || (player.flags2 == 21) || gameState == 25 || gameState == 22)) {
						if (gameState == 17) {
							effects[0].exp += 0;
						} else {
							effects[0].exp += effects[0].timer;
						}
					}
					// In boss phase 49 the platform stops at screenWidth-70 (282).
					if (bossPhase == 49 && effects[i].exp > screenWidth - 70) {
						effects[i].exp = screenWidth - 70;
					}
				}
				// Past screenWidth-5 (347) the platform is removed and the player is dropped back
				// to the ground. The return also skips the standing check below, which would
				// otherwise dereference the removed slot.
				if (effects[0].exp > screenWidth - 5) {
					effects[0] = null;
					player.floorY = groundY;
					return;
				}
			}
			if (player.floorY == effects[i].attack2 - 12 && player.y == effects[i].attack2 - 12 && Math.abs(player.x - effects[i].flags2) < 20) {
				effects[0].attack2 = groundY - 15;
			} else {
				effects[0].attack2 = groundY - 25;
			}
		}
	}

	void alignPlayer() {
		for (int i = 0; i < 1; i++) {
			if (effects[i] == null) {
				continue;
			}
			if (player.floorY == groundY && player.flags2 != 4 && player.y > effects[i].attack2) {
				if (Math.abs(player.x - effects[i].flags2) < 45) {
					if (player.x < effects[i].flags2) {
						// A grounded player below the platform top is kept 45 px to either side.
						// An exactly equal x is not pushed.
						player.x = effects[i].flags2 - 45;
					} else if (player.x > effects[i].flags2) {
						player.x = effects[i].flags2 + 45;
					}
				}
			} else if (player.floorY == groundY && Math.abs(player.x - effects[i].flags2) < 45 && (player.flags2 == 8 || player.flags2 == 15)) {
				if (player.y < effects[i].attack2 && Math.abs(player.y - effects[i].attack2) < 25 && Math.abs(player.x - effects[i].flags2) < 25) {
					// Landing from states 8 or 15 within 25 px puts the floor 12 px above the
					// platform top and snaps x to its centre.
					player.floorY = effects[i].attack2 - 12;
					player.x = effects[i].flags2;
					player.flags2 = 0;
					frameIndex = 0;
				}
			} else if (player.floorY != groundY && Math.abs(player.x - effects[i].flags2) < 20) {
				if (player.flags2 == 1 || player.flags2 == 2 || player.flags2 == 7) {
					player.floorY = groundY;
					// Steps the player 20 px off the platform, behind its facing: facing 1 lands
					// at platform x-20, facing 0 at x+20.
					player.x = effects[i].flags2 - (2 * player.facing - 1) * 20;
				} else {
					player.floorY = effects[i].attack2 - 12;
					player.x = effects[i].flags2;
				}
			} else if (Math.abs(player.x - effects[i].flags2) > 20 || (player.flags2 == 15)) {
				player.floorY = groundY;
			}
		}
		if (player.flags2 == 8 && frameIndex >= 9) {
			// Holds frame 8 of the fall until the player is within 45 px of the floor, then lands.
			if (player.y < player.floorY && Math.abs(player.y - player.floorY) > 45) {
				frameIndex = 8;
			} else {
				player.y = player.floorY;
			}
		} else if (player.flags2 == 15 && frameIndex == 27 && player.y < player.floorY && Math.abs(player.y - groundY) > 30) {
			frameIndex = 26;
		}
		// The states listed here are not pinned to floorY. Every other state is snapped onto it
		// each tick.
		if (((((player.flags2 != 8 && player.flags2 != 25) && player.flags2 != 9) && player.flags2 != 4) && player.flags2 != 3) && player.flags2 != 18 && player.flags2 != 20 && player.flags2 != 19 && player.flags2 != 15 && player.y != 400 && player.y != player.floorY) {
			player.y = player.floorY;
		}
	}

	protected void drawEffectSprites() {
		updateEffects();
		for (int i = 0; i < 2; i++) {
			if (effects[i] == null)  {
				continue;
			}
			if (effects[0].flags >= 2) {
				drawImageRotated(effectImages[14], effects[i].flags2 - cameraX, effects[i].attack2, baseY, effects[i].hp);
				drawImageRotated(effectImages[1 + effects[i].flags - 2], (player.facing * 2 - 1) * 16 + effects[i].flags2 - cameraX, effects[i].attack2 - 12, anchor2, 0);
				effects[i].flags++;
			} else {
				drawImageRotated(effectImages[12 + animTick / 2 % 2], effects[i].flags2 - cameraX, effects[i].attack2, baseY, effects[i].hp);
			}
			if (effects[i].flags == 1) {
				if (!(player.flags2 == 21 || gameState == 18 || (player.flags2 == 10) || (player.flags2 == 11) || (player.flags2 == 12) || (player.flags2 == 13) || (player.flags2 == 14) || gameState == 25 || gameState == 17 || gameState == 22)) {
					effects[i].y++;
				}
			}
			// Keeps y in 0..99. The next line turns it into a triangle wave around exp: y=0 gives
			// exp+50, y=49 gives exp-48, y=50 gives exp-50, y=99 gives exp+48.
			effects[i].y %= 100;
			// swings back and forth around the base position over a 100-tick cycle
			effects[i].flags2 = effects[i].exp + 50 - (effects[i].y - effects[i].y % 50 * (effects[i].y / 50) * 2) * 2;
			// updateEffects runs before this at the start of each draw, so from the second frame
			// on, the stage 10/8 platform advances exp by 2 per tick.
			effects[i].timer = 2;
		}
	}
}
