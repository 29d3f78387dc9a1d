import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas implements Runnable {
	static final byte MAX_ID = 27;
	Graphics graphics;
	Image[] comboImages = new Image[17];
	Image[] menuImages = new Image[12];
	Image[][] tileImages = new Image[21][];
	Image[] effectImages2 = new Image[17];
	Image[] effectImages = new Image[16];
	Image[] itemImages = new Image[48];
	Image[] itemTextImages = new Image[40];
	int frameIndex;
	int gameState;
	int stageIndex;
	int enemyCount = 4;
	int screenWidth = 352;
	public GameState player;
	/**
	 * actors, actorFlags, cameraX2 and logoY are all indexed by actor slot, so enemyCount must not
	 * exceed 4.
	 */
	public Monster[] actors = new Monster[4];
	int anchor = Graphics.BOTTOM | Graphics.HCENTER;
	int anchor2 = Graphics.HCENTER | Graphics.VCENTER;
	int groundY = 160;
	int textHeight;
	boolean forbidControl = false;
	byte menuLevel;
	byte menuOption;
	int tickCount = 0;
	int cameraX = 0;
	int hudOffset;
	byte selectedIndex = 0;
	int selectedIndex3 = 0;
	String[] creditlevels2;
	int animY;
	int[] actorFlags = new int[4];
	int dialogStep;
	int bonusScore;
	int counter = 0;
	int bossPhase = -1;
	int cursor = 0;
	byte attackState = 0;
	int coinReward = 0;
	int[] cameraX2 = new int[4];
	int[] logoY = new int[4];
	byte[][][] animTable = new byte[20][][];
	int uv = 12;

	class Frame {
		int left;
		int top;
		int width;
		int height;
		int duration;
		int index;
		Image image;
	}

	class Effect {
		int flags;
		int attack2;
		int hp;
		int attack;
		int exp;
		int flags2;
		int column;
		int timer;
		int y;
	}

	class Monster {
		int posX;
		int posY;
		int facing;
		int state;
		int attack;
		int attackCount2;
		int animState;
		int type;
		int actionChance;
		int attackCount;
		int bonus;
		int dashSpeed;
		int aggroRange;
		int frameIndex;
		int attackDamage;
		int agility;
		int aggression;
		int actionId;
		int width;
		int deathTimer;
		int extra;
		int bodyDamage;
		int damage;
		int attackOffset;
		int bonus2;
		int armor;
		int fallSpeed;
		int baseX;
		byte alive;
	}

	void updatePickupDisplay() {
		// animY counts ticks for the full-backpack panel: it slides up over ticks 1 to 4 (only in
		// state 9), holds at y 160 until 24, slides down until 29 and clears at 30. Example: tick
		// 2 gives y 175.
		if (this.animY > 0) {
			this.animY += 1;
			if (this.animY < 5 && this.gameState == 9) {
				this.drawPanel(16775901, 13215083, 48, 185 - 5 * this.animY, 80, this.textHeight + 10);
				this.drawText(0, "\u80cc\u5305\u5df2\u6ee1.", 88, 185 - 5 * this.animY + 5, Graphics.TOP | Graphics.HCENTER);
			} else if (this.animY < 25) {
				this.drawPanel(16775901, 13215083, 48, 160, 80, this.textHeight + 10);
				this.drawText(0, "\u80cc\u5305\u5df2\u6ee1.", 88, 165, Graphics.TOP | Graphics.HCENTER);
			} else if (this.animY < 30) {
				this.drawPanel(16775901, 13215083, 48, 185 + 5 * (this.animY - 25), 80, this.textHeight + 10);
				this.drawText(0, "\u80cc\u5305\u5df2\u6ee1.", 88, 185 + 5 * (this.animY - 25) + 5, Graphics.TOP | Graphics.HCENTER);
			} else if (this.animY == 30) {
				this.animY = 0;
			}
		} else if (this.gameState != 24 || this.attackState == 0) {
			return;
		}
		// Pickup banner: frames 4 to 6 slide the text in from x 275 to 95 while the item rises
		// from y 188 to 172, frame 7 holds at 164, and frames 8 and 9 move it off.
		if (this.attackState == 1 || this.attackState == 3) {
			this.player.state = 22;
			// Blocks the drawing thread for 800 ms, holding the banner on screen before it leaves.
			if (this.frameIndex == 8) {
				try {
					Thread.sleep(800);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			if (this.frameIndex < 7) {
				this.drawText(13041899, "\u83b7\u5f97\u7269\u54c1!", 275 - 90 * (this.frameIndex - 4), 110, Graphics.BOTTOM | Graphics.HCENTER);
				this.graphics.drawImage(this.comboImages[0], 88, 220 - 8 * this.frameIndex, this.anchor2);
				// Values of 50 and above carry a coin amount offset by 100; lower values index
				// itemTextImages, so they must stay below 40.
				if (this.coinReward >= 50) {
					this.drawText(0, "\u91d1\u5e01 " + (this.coinReward - 100), 88, 220 - 8 * this.frameIndex - this.textHeight / 2,
							Graphics.TOP | Graphics.HCENTER);
				} else
					this.graphics.drawImage(this.itemTextImages[this.coinReward], 88, 220 - 8 * this.frameIndex, this.anchor2);
			} else if (this.frameIndex == 7) {
				this.drawText(13041899, "\u83b7\u5f97\u7269\u54c1!", 88, 110, Graphics.BOTTOM | Graphics.HCENTER);
				this.graphics.drawImage(this.comboImages[0], 88, 164, this.anchor2);
				if (this.coinReward >= 50) {
					this.drawText(0, "\u91d1\u5e01 " + (this.coinReward - 100), 88, 164 - this.textHeight / 2, Graphics.TOP | Graphics.HCENTER);
				} else
					this.graphics.drawImage(this.itemTextImages[this.coinReward], 88, 164, this.anchor2);
			} else if (this.frameIndex < 10) {
				this.drawText(13041899, "\u83b7\u5f97\u7269\u54c1!", 88 - 55 * (this.frameIndex - 8), 110, Graphics.BOTTOM | Graphics.HCENTER);
				this.graphics.drawImage(this.comboImages[0], 88, 164 + 5 * (this.frameIndex - 8), this.anchor2);
				if (this.coinReward >= 50) {
					this.drawText(0, "\u91d1\u5e01 " + (this.coinReward - 100), 88, 164 + 5 * (this.frameIndex - 8) - this.textHeight / 2,
							Graphics.TOP | Graphics.HCENTER);
				} else
					this.graphics.drawImage(this.itemTextImages[this.coinReward], 88, 164 + 5 * (this.frameIndex - 8), this.anchor2);
			} else if (this.frameIndex == 10) {
				// Frame 10 ends the banner. Mode 3 saves bossPhase into counter and hands over to
				// state 19; stage 0 opens state 8.
				if (this.attackState == 3) {
					this.counter = this.bossPhase;
					this.bossPhase = 64;
					this.gameState = 19;
					this.dialogStep = 10;
				} else if (this.stageIndex == 0) {
					this.gameState = 8;
					this.creditlevels2 = this.loadStrings("MiniGame");
					this.selectedIndex3 = 0;
					if (this.bossPhase < 5) {
						this.player.posX = 480;
						this.player.facing = 0;
						// With posX 480 the camera lands at 382, which puts the player 98 px from
						// the left edge.
						this.cameraX = this.player.posX - 88 - 10;
						this.hudOffset = 4;
						this.uv = 0;
					}
				} else {
					this.gameState = 9;
				}
				this.player.state = 0;
				this.frameIndex = 0;
				this.attackState = 0;
				this.unloadImages(this.comboImages);
				this.coinReward = 0;
			}
		}
	}

	protected int findCollidedActor() {
		// Pickup needs the player on the ground or in state 0 or 22; state 22 widens the reach by
		// 10 px on each side.
		if (this.player.posY != this.groundY && this.player.state != 0 && this.player.state != 22)
			return -1;
		int attackRange = 0;
		if (this.player.state == 22)
			attackRange = 10;
		for (int i = 0; i < this.enemyCount; i++)
			if (this.actors[i] != null && this.actors[i].state == 102 && this.actors[i].type >= 0 && this.actors[i].actionId > 0
					&& this.actors[i].actionId <= 40)
				if (this.player.facing == 1 && this.player.posX - this.actors[i].posX >= -attackRange
						&& this.player.posX - this.actors[i].posX < 40 + attackRange || this.player.facing == 0 && this.actors[i].posX - this.player.posX >= -attackRange
								&& this.actors[i].posX - this.player.posX < 40 + attackRange) {
					// Item 40 carries a coin amount in extra, encoded with an offset of 100
					if (this.actors[i].actionId == 40)
						this.coinReward = this.actors[i].extra + 100;
					else
						this.coinReward = this.actors[i].actionId;
					return i;
				}

		return -1;
	}

	protected void drawPickup(int k) {
		int[] aPlayerType2 = { -9, 11, 6, 13, 8, -10, -7, -12, 0, 0 };
		if (this.gameState != 9 && this.gameState != 19 && this.gameState != 18 && this.gameState != 8 && this.gameState != 18 && this.gameState != 25 && this.gameState != 24)
			return;
		if (this.actors[k] == null || this.actors[k].type < 0 || this.actors[k].actionId <= 0) {
			return;
		}
		if (this.actors[k].state != 102)
			return;

		// Changes the item's stored position, not only where it is drawn: with width 352 an x
		// above 327 becomes 322.
		if (this.actors[k].posX < 25) {
			this.actors[k].posX = 30;
		} else if (this.actors[k].posX > this.screenWidth - 25) {
			this.actors[k].posX = this.screenWidth - 30;
		}

		this.drawImageRotated(this.itemImages[this.actors[k].actionId], this.actors[k].posX - this.cameraX, this.actors[k].posY, this.anchor, 0);
		for (int i = 0; i < 5; i++) {
		}
	}

	protected void drawActorGauge(int k) {
		if (this.actors[k].state == 4 || this.actors[k].type == 14 || this.actors[k].type == 19)
			return;
		int color[] = { 9371648, 14417920, 15892016, 14417920 };
		int t0 = 0;
		int w2 = 0;
		int t = 0;
		int t1 = 0;
		int t2 = 0;
		int curHP = this.actors[k].attackCount2;
		int hudWidth = 28;
		int hudHeight = 3;
		if (this.actors[k].type > 7 && this.actors[k].type < 12 || this.actors[k].type == 17) {
			hudWidth = 47;
			hudHeight = 4;
		}
		// The bar hangs off the actor's back edge: facing 1 puts its right end 2 px inside the
		// right edge (posX + width/2 - hudWidth - 2), facing 0 starts it at posX - width/2.
		int x2 = this.actors[k].posX + (2 * this.actors[k].facing - 1) * this.actors[k].width / 2 - this.actors[k].facing * (hudWidth + 2) - this.cameraX;
		int y2 = this.actors[k].posY - this.actors[k].deathTimer - 15;
		this.fillRect(0, x2, y2, hudWidth, hudHeight);
		if (curHP < 0)
			curHP = 0;
		// animState is the full-health value and must not be zero. Example: attackCount2 30,
		// animState 60, hudWidth 28 gives a 14 px red fill, drawn only when wider than 1 px.
		if (curHP * hudWidth / this.actors[k].animState > 1)
			this.fillRect(16711680, x2, y2, curHP * hudWidth / this.actors[k].animState, hudHeight);
		// Any health above zero keeps a 1 px red mark, so a nearly dead actor never shows an empty
		// bar.
		if (curHP > 0)
			this.fillRect(16711680, x2, y2, 1, hudHeight);
	}

	protected void updateActor2(int k) {
		if (this.actors[k] == null || this.actors[k].type < 0)
			return;
		if (this.gameState != 17 && this.gameState != 9 && this.gameState != 19 && this.gameState != 18 && this.gameState != 8 && this.gameState != 22
				&& this.gameState != 24 && this.gameState != 25)
			return;
		// States 100 and above are pickups, which drawPickup handles.
		if (this.actors[k].state >= 100)
			return;
		// attack keeps the last non-zero state after the actor has returned to 0.
		if (this.actors[k].state != 0)
			this.actors[k].attack = this.actors[k].state;

		if (this.actors[k].type == 11) {
			this.updateActor(k);
			return;
		}
		int vFlipFlag = 0;
		int p = 0;
		int frameId = 0;

		int stopUpdatingPos = 1;

		// Actors hold their position while the player is in states 10, 11, 12 or 21 or the game is in state 25 or 18
		if (this.actors[k].state != 3 && this.actors[k].state != 4) {
			if (this.player.state != 10 && this.player.state != 11 && this.player.state != 12 && this.player.state != 21 && this.gameState != 25
					&& this.gameState != 18)
				stopUpdatingPos = 0;
		} else
			stopUpdatingPos = 0;
		if (this.actors[k].facing == 0)
			vFlipFlag = 1;
		switch (this.actors[k].state) {
		case 0:
			p = 0;
			break;
		case 1:
			p = 1;
			break;
		case 2:
			p = 1;
			break;
		case 3:
			p = 2;
			break;
		case 4:
			p = 3;
			break;
		case 5:
			p = 4;
			break;
		case 6:
			p = 7;
			break;
		case 7:
			p = 8;
			break;
		case 9:
			p = 5;
			break;
		case 16:
			p = 1;
			break;
		case 19:
			p = 6;
			break;
		case 21:
			p = 6;
			break;
		case 22:
			p = 8;
			break;
		case 23:
			p = 9;
			break;
		case 26:
			p = 10;
			break;
		}

		int frame = this.actors[k].frameIndex;
		int frameCount;
		// State 21 runs for 15 ticks and alternates between its first two frames
		if (this.actors[k].state == 21) {
			frameCount = 15;
			if (this.actors[k].frameIndex >= 5 && (this.actors[k].frameIndex <= 6 || this.actors[k].frameIndex >= 12))
				frame = 1;
			else
				frame = 0;
		} else
			frameCount = this.animTable[this.actors[k].type][p].length / 3;

		// A frame index left over from a longer animation is reset before it is used to index the
		// table.
		if (this.actors[k].frameIndex >= frameCount) {
			frame = 0;
			this.actors[k].frameIndex = 0;
		}

		// Table dx moves the actor toward +x when facing 0 and -x when facing 1; state 16 takes
		// the opposite direction.
		if (stopUpdatingPos == 0) {
			if (this.actors[k].state == 16 && this.actors[k].facing == 0) {
				this.actors[k].posX -= this.animTable[this.actors[k].type][p][frame * 3 + 1];
			} else if (this.actors[k].state == 16 && this.actors[k].facing == 1) {
				this.actors[k].posX += this.animTable[this.actors[k].type][p][frame * 3 + 1];
			} else if (this.actors[k].facing == 0) {
				this.actors[k].posX += this.animTable[this.actors[k].type][p][frame * 3 + 1];
			} else {
				this.actors[k].posX -= this.animTable[this.actors[k].type][p][frame * 3 + 1];
			}
			this.actors[k].posY = this.actors[k].posY + this.animTable[this.actors[k].type][p][frame * 3 + 2];
		}
		if (this.gameState == 9) {
			if (this.actors[k].posX < this.actors[k].width / 2)
				this.actors[k].posX = this.actors[k].width / 2 + 10;
			else if (this.actors[k].posX > this.screenWidth - (this.actors[k].width / 2))
				this.actors[k].posX = this.screenWidth - (this.actors[k].width / 2) - 10;
		}
		if (this.actors[k].posY > this.groundY)
			this.actors[k].posY = this.groundY;

		// The frame only advances when movement is allowed, so a held actor also freezes its
		// animation.
		if (stopUpdatingPos == 0)
			this.actors[k].frameIndex++;

		// When an animation ends the actor drops back to its rest height. State 21 goes on to
		// state 6, state 7 repeats, and every other state returns to 0.
		if (this.actors[k].frameIndex >= frameCount) {
			this.actors[k].frameIndex = 0;
			if (this.actors[k].type != 14 || this.actors[k].state != 7)
				this.actors[k].posY = this.groundY - this.actors[k].attackOffset;
			if (this.actors[k].state == 21) {
				this.actors[k].state = 6;
				if (this.actors[k].type == 4 || this.actors[k].type == 5)
					this.loadImageSet(this.effectImages2, "skill3", 9, 16, 0);
			} else if (this.actors[k].state != 7) {
				this.actors[k].state = 0;
			}
			this.actors[k].bonus2 = 0;
		}
		if (this.actors[k].posY < this.groundY) {
			this.drawImageRotated(this.effectImages[11], this.actors[k].posX - this.cameraX, this.groundY - 3, this.anchor, 0);
		}
		this.drawImageRotated(this.tileImages[this.actors[k].type][this.animTable[this.actors[k].type][p][frame * 3]], this.actors[k].posX - this.cameraX,
				this.actors[k].posY - 3, this.anchor, vFlipFlag);
		this.drawActorGauge(k);
		this.drawActorEffects(k);
		if (this.actors[k].state == 3) {
			int itemExist = 1;

			if (frame < 3 && this.actors[k].type != 14 && this.actors[k].type != 8)
				this.drawImageRotated(this.effectImages[itemExist + frame / 2], this.actors[k].posX - this.cameraX, this.actors[k].posY - this.actors[k].deathTimer
						/ 2, this.anchor2, vFlipFlag);

			if (this.actors[k].bonus2 > 0) {
				this.drawClippedImage(this.actors[k].posX - this.cameraX - 8, this.actors[k].posY - this.actors[k].deathTimer - this.actors[k].frameIndex * 10,
						this.effectImages[0], 80, 0, 11, 10);
				this.drawNumber(this.effectImages[0], this.actors[k].bonus2, this.actors[k].posX - this.cameraX, this.actors[k].posY - this.actors[k].deathTimer
						- this.actors[k].frameIndex * 10, 8, 8, 10, 0);

			} else if (this.actors[k].type != 19)
				this.drawText(0xff0000, "\u514d\u75ab", this.actors[k].posX - this.cameraX, this.actors[k].posY - this.actors[k].deathTimer - this.actors[k].frameIndex * 10,
						Graphics.BOTTOM | Graphics.HCENTER);
		}
	}

	void drawActorEffects(int k) {
		int b = 0;
		int vFlipFlag3 = -1;
		if (this.actors[k].facing != 1) {
			b = 1;
			vFlipFlag3 = 1;
		}

		if (this.actors[k].alive > 0) {
			if (this.actors[k].type == 0 && (this.actors[k].baseX == 2 || this.actors[k].baseX == 5)) {
				if (this.actors[k].baseX == 2) {
					// Types 0 and 1 with baseX 2 pause 500 ms on the last countdown tick. baseX 5
					// or 6 stops the count while in state 9, and baseX 9 counts only in state 0.
					if (this.actors[k].alive == 1) {
						try {
							Thread.sleep(500);
						} catch (Exception e) {
						}
					}
					this.actors[k].alive--;
				} else if (this.actors[k].baseX == 5)
					if (this.actors[k].state != 9)
						this.actors[k].alive--;
			} else if (this.actors[k].type == 1 && (this.actors[k].baseX == 2 || this.actors[k].baseX == 6)) {
				if (this.actors[k].baseX == 2) {
					if (this.actors[k].alive == 1) {
						try {
							Thread.sleep(500);
						} catch (Exception e) {
						}
					}
					this.actors[k].alive--;
				} else if (this.actors[k].baseX == 6)
					if (this.actors[k].state != 9)
						this.actors[k].alive--;
			} else if (this.actors[k].baseX == 9 && this.actors[k].state == 0 || this.actors[k].baseX != 9)
				this.actors[k].alive--;
		} else if (this.actors[k].state == 21) {
			int posX2 = this.actors[k].posX;
			int posY2 = this.actors[k].posY - this.actors[k].deathTimer / 2;
			if (this.actors[k].type == 3) {
				posY2 = this.actors[k].posY - 10;
			}
			// Anchor 10 is VCENTER|RIGHT and 6 is VCENTER|LEFT, so the plain copy and the mirrored
			// copy meet at the same point and form one symmetric effect that cycles through 6
			// images.
			this.drawImageRotated(this.effectImages2[this.actors[k].frameIndex % 6], posX2 - this.cameraX, posY2, 10, 0);
			this.drawImageRotated(this.effectImages2[this.actors[k].frameIndex % 6], posX2 - this.cameraX, posY2, 6, 1);
		}
		if (this.partTable[this.actors[k].type].length <= this.actors[k].frameIndex)
			return;

		if (this.actors[k].state != 5 && this.actors[k].state != 9)
			return;

		// Each part is (image, dx, dy, origin mode)
		for (int i = 0; i < this.partTable[this.actors[k].type][this.actors[k].frameIndex].length / 4; i++) {
			// Origin modes 0 to 3 overwrite this actor's cameraX2 and logoY; mode 4 keeps the x
			// left from an earlier part or call. A sign set by mode 2 or 3 also carries over to
			// the parts after it.
			if (this.partTable[this.actors[k].type][this.actors[k].frameIndex][i * 4 + 3] == 0) {
				this.cameraX2[k] = this.actors[k].posX;
				this.logoY[k] = this.groundY;
			} else if (this.partTable[this.actors[k].type][this.actors[k].frameIndex][i * 4 + 3] == 1) {
				this.cameraX2[k] = this.actors[k].posX;
				this.logoY[k] = this.actors[k].posY;
			} else if (this.partTable[this.actors[k].type][this.actors[k].frameIndex][i * 4 + 3] == 2) {
				this.cameraX2[k] = this.player.posX;
				vFlipFlag3 = 1 - 2 * this.player.facing;
				this.logoY[k] = this.groundY;
			} else if (this.partTable[this.actors[k].type][this.actors[k].frameIndex][i * 4 + 3] == 3) {
				this.cameraX2[k] = this.player.posX;
				vFlipFlag3 = 1 - 2 * this.actors[k].facing;
				this.logoY[k] = this.groundY;
			} else if (this.partTable[this.actors[k].type][this.actors[k].frameIndex][i * 4 + 3] == 4) {
				this.logoY[k] = this.groundY;
			}

			this.drawImageRotated(this.tileImages[this.actors[k].type][this.partTable[this.actors[k].type][this.actors[k].frameIndex][i * 4]],
					this.cameraX2[k] + this.partTable[this.actors[k].type][this.actors[k].frameIndex][i * 4 + 1] * vFlipFlag3 - this.cameraX,
					this.logoY[k] + this.partTable[this.actors[k].type][this.actors[k].frameIndex][i * 4 + 2], this.anchor, b);
		}
	}

	void drawActorSprites(int k) {
		int b = 0;
		if (this.actors[k].facing != 1)
			b = 1;

		// The factor 1 - 2 * facing is +1 for facing 0 and -1 for facing 1. The start point is
		// fixed at frame 0, and the shot then moves 15 px per frame.
		if (this.actors[k].type == 1 && this.actors[k].state == 6) {
			if (this.actors[k].frameIndex == 0)
				this.cameraX2[k] = this.actors[k].posX + 20 * (1 - 2 * this.actors[k].facing);
			else if (this.actors[k].frameIndex > 0)
				this.drawImageRotated(this.tileImages[1][10], this.cameraX2[k] - this.cameraX + this.actors[k].frameIndex * 15 * (1 - 2 * this.actors[k].facing), this.groundY, this.anchor,
						b);

		} else if (this.actors[k].type == 3 && this.actors[k].state == 6) {
			// Falls 15 px per frame and is pinned to the ground from frame 4 on.
			int temp = this.actors[k].posY + this.actors[k].frameIndex * 15;
			if (this.actors[k].frameIndex > 3)
				temp = this.groundY;
			this.drawImageRotated(this.tileImages[3][9], this.actors[k].posX - this.cameraX + (this.actors[k].frameIndex * 10 + 25) * (1 - 2 * this.actors[k].facing), temp,
					this.anchor, b);
		} else if (this.actors[k].type == 4 && this.actors[k].state == 6)
			this.drawImageRotated(this.effectImages2[9 + this.effectTable[0][this.actors[k].frameIndex * 3]], this.actors[k].posX - this.cameraX
					+ this.effectTable[0][this.actors[k].frameIndex * 3 + 1] * (1 - 2 * this.actors[k].facing), this.groundY + this.effectTable[0][this.actors[k].frameIndex * 3 + 2],
					this.anchor, b);

		else if (this.actors[k].type == 5 && this.actors[k].state == 6) {
			this.drawImageRotated(this.effectImages2[9 + this.effectTable[1][this.actors[k].frameIndex * 3]], this.actors[k].posX - this.cameraX
					+ (this.effectTable[1][this.actors[k].frameIndex * 3 + 1] + 7 * this.actors[k].frameIndex) * (1 - 2 * this.actors[k].facing), this.groundY
					+ this.effectTable[1][this.actors[k].frameIndex * 3 + 2], this.anchor, b);
		} else if (this.actors[k].type == 5 && this.actors[k].state == 7) {
			// Drains the player and feeds the actor while this state lasts
			this.player.stamina -= 3;
			this.actors[k].attackCount2 += 3;
			this.player.state = 23;
			this.frameIndex = this.actors[k].frameIndex;
			this.drawImageRotated(this.tileImages[5][1 + (this.actors[k].frameIndex + 1) % 2], this.actors[k].posX - this.cameraX, this.actors[k].posY - 3, this.anchor, b);
		} else if (this.actors[k].type == 8 && this.actors[k].state == 6) {
			if (this.actors[k].frameIndex >= 3 && this.actors[k].frameIndex <= 16) {
				// Fourteen rows of five column heights, one row for each of frames 3 to 16. Each
				// column is 13 px per step, clipped from a 14 px wide image, and the columns sit
				// 15 px apart starting 65 px ahead.
				byte xx2[] = { 0, 0, 1, 0, 1, 1, 0, 2, 1, 2, 2, 1, 3, 1, 3, 3, 2, 4, 2, 4, 3, 2, 3, 3, 4, 4, 3, 2, 2, 3,
						4, 3, 1, 3, 3, 3, 4, 1, 4, 2, 2, 4, 0, 3, 1, 1, 2, 0, 2, 0, 0, 2, 1, 2, 1, 1, 1, 1, 2, 0, 1, 0,
						0, 2, 1, 0, 0, 0, 1, 0 };
				int cx2 = this.actors[k].frameIndex - 3;
				for (int i = 0; i < 5; i++)
					if (xx2[cx2 * 5 + i] > 0) {
						this.drawClippedImage(this.actors[k].posX - this.cameraX + (65 + i * 15) * (1 - 2 * this.actors[k].facing), this.groundY - 2 - 13 * xx2[cx2 * 5 + i],
								this.tileImages[8][6], 0, 0, 14, 13 * xx2[cx2 * 5 + i]);
					}

			}
		} else if (this.actors[k].type == 9 && this.actors[k].state == 6) {
			if (this.actors[k].frameIndex < 8)
				for (int i = 0; i < this.partTable[9][this.actors[k].frameIndex].length / 4; i++)
					this.drawImageRotated(this.tileImages[9][this.partTable[9][this.actors[k].frameIndex][i * 4]], this.actors[k].posX
							+ this.partTable[9][this.actors[k].frameIndex][i * 4 + 1] * (1 - 2 * this.actors[k].facing) - this.cameraX, this.actors[k].posY
							+ this.partTable[9][this.actors[k].frameIndex][i * 4 + 2], this.anchor, b);
			else if (this.actors[k].frameIndex < 11) {
				// Frames 8 to 10 move the shot 10 px outward and 15 px down per frame, starting 80
				// px above the ground.
				int x2 = 100 + (this.actors[k].frameIndex - 8) * 10;
				int y2 = this.groundY - 80;
				this.drawImageRotated(this.tileImages[9][10], this.actors[k].posX - this.cameraX + x2 * (1 - 2 * this.actors[k].facing),
						y2 + (this.actors[k].frameIndex - 8) * 15, this.anchor2, b);
			} else {

				byte xx2[] = { 0, 0, 30, 60, 70, 20 };
				// Rows of four images, one row per piece, picked by frameIndex - 11, so this only
				// holds for frames 11 to 14.
				byte xx3[] = { 10, 24, 25, 12, 24, 25, 9, 11, 10, 10, 24, 25 };
				for (int i = 0; i < 3; i++)
					this.drawImageRotated(this.tileImages[9][xx3[i * 4 + this.actors[k].frameIndex - 11]],
							this.actors[k].posX - this.cameraX + (120 - xx2[i * 2]) * (1 - 2 * this.actors[k].facing), this.groundY - 90 + xx2[i * 2 + 1], this.anchor2, b);
			}
		} else if (this.actors[k].type == 10 && this.actors[k].state == 6) {
			// Fixes the target on the player's x at frame 2 and strikes there from frame 3 on.
			if (this.actors[k].frameIndex == 2)
				this.cameraX2[k] = this.player.posX;
			if (this.actors[k].frameIndex > 2)
				this.drawImageRotated(this.tileImages[10][10], this.cameraX2[k] - this.cameraX, this.groundY + 7, this.anchor, b);
		}
	}

	public void drawTextAt(int c, String s, int x1, int y1, int anchor124) {
		this.drawText(c, s, x1, y1, anchor124);
	}

	/**
	 * Solid outer border with a dotted border 2 px inside it; the stroke is set back to SOLID so
	 * later drawing is not dotted.
	 */
	void drawPanel(int p1, int p2, int x, int y, int w, int h) {
		this.graphics.setColor(p1);
		this.graphics.fillRect(x, y, w, h);
		this.graphics.setColor(p2);
		this.graphics.setStrokeStyle(Graphics.SOLID);
		this.graphics.drawRect(x, y, w - 1, h - 1);
		this.graphics.setStrokeStyle(Graphics.DOTTED);
		this.graphics.drawRect(x + 2, y + 2, w - 5, h - 5);
		this.graphics.setStrokeStyle(Graphics.SOLID);
	}

	public void drawStrokedLine(int col, int x1, int y1, int x2, int y2, int strokeStyle) {
		this.graphics.setColor(col);
		this.graphics.setStrokeStyle(strokeStyle);
		this.graphics.drawLine(x1, y1, x2, y2);
		// Restores SOLID so the chosen stroke does not leak into later drawing.
		this.graphics.setStrokeStyle(Graphics.SOLID);
	}

	public void drawLine(int col, int x1, int y1, int x2, int y2) {
		this.graphics.setColor(col);
		this.graphics.drawLine(x1, y1, x2, y2);
	}

	public void drawText(int c, String s, int x, int y, int align) {
		this.graphics.setColor(c);
		this.graphics.drawString(s, x, y, align);
	}
}
