import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

// Main game canvas: image loading, music, shop and dialog screens, and the intro and title animations.
public class GameCanvas extends Canvas implements Runnable {

	final static byte KEY_UP = 1;
	final static byte MODE_MAX = 15;
	Graphics graphics;
	Font font;

	Image backgrounds[] = new Image[27];
	Image hudImages[] = new Image[19];
	Image heroImages[] = new Image[44];
	Image comboImages[] = new Image[17];
	Image popupImages[] = new Image[16];
	Image propertyImages[] = new Image[22];
	Image npcImages[] = new Image[8];
	Image hudImages2[] = new Image[12];
	Image[][] tileImages = new Image[21][];
	Image[] effectImages2 = new Image[17];

	Image[] effectImages = new Image[16];
	Image[] itemImages = new Image[48];
	Image[] itemTextImages = new Image[40];
	Image[] playerImages = new Image[4];
	Image[] backgroundImages = new Image[2];
	Image[] textImages = new Image[37];
	Image[] animImages = new Image[4];
	Image[] aniImages = new Image[6];

	Image storyImage;

	int tick;
	int gameState;
	int cost;
	int keyCode;
	int stage = 0;
	int stageIndex;

	public GameState player;
	public Actor[] actors = new Actor[4];
	public Effect[] effects = new Effect[2];

	int columns = 2;
	int volume = 4;
	int currentTrack = 10;

	int anchor = 33;
	int textHeight;
	int counter2;

	Player musicPlayer;
	int frames;

	int pageIndex = 0;

	byte menuReturnState;
	byte gameMode;
	byte savedState;

	static byte lastMenu;

	byte heroIndex;
	short[] heroStats = { 37, 63, 84, 80, 0, -1, 74, 22, 77, 1, 2, 26, 30, 47, 7, 42, 0, 100, 37, 12, 50, 47, 70, 40,
			9, 113, 44, 145, 60, 11, 37, 93, 95, 112, 10 };
	boolean[] options = new boolean[7];
	boolean needSave = false;

	int frame = 0;
	int cursor = 0;
	byte dialogIndex = 0;
	int dirty;
	int animY;
	int dialogStep2 = 0;
	int step;

	int dashCharge = 0;
	byte selectedIndex = -1;
	int[][] records = new int[32][3];
	byte[][][] mapData = new byte[20][][];
	int[] sequence = null;
	int gameFlag = 0;

	class Frame {

		int left;
		int top;
		int width;
		int height;
		int index;
		int duration;
		Image image;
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

	void clearMapData() {
		for (int i = 0; i < 20; i++) {
			mapData[i] = (byte[][]) null;
		}

		for (int i = 0; i < tileImages.length; i++) {

			unloadImages(tileImages[i]);
			tileImages[i] = null;
		}
	}

	void unloadAllImages() {
		unloadImages(heroImages);
		unloadImages(itemImages);
		unloadImages(hudImages2);
		unloadImages(npcImages);
		unloadImages(playerImages);
		unloadImages(backgroundImages);
		unloadImages(textImages);
		unloadImages(itemTextImages);
		unloadImages(propertyImages);
		unloadImages(animImages);
		unloadImages(effectImages2);
		unloadImages(backgrounds);
		unloadImages(aniImages);
		for (int i = 0; i < 20; i++) {
			mapData[i] = (byte[][]) null;
		}
		// Unlike in clearMapData, the tile arrays are emptied here but stay allocated.
		for (int i = 0; i < tileImages.length; i++) {
			unloadImages(tileImages[i]);

		}


		System.gc();

	}

	void loadBattleImages(int nextState) {
		counter2 = 0;
		storyImage = null;
		// State 4 makes loadImageSet count and repaint progress. The caller's state comes back
		// only after all four sets have loaded.
		gameState = 4;


		loadImageSet(heroImages, "Hero", 0, 32, 0);

		loadImageSet(effectImages, "effort", 0, 15, 0);

		loadImageSet(playerImages, "sHero", 0, 3, 0);

		loadImageSet(effectImages2, "skill", 0, 6, 0);


		gameState = nextState;

		storyImage = null;
	}

	void drawLoadingScreen() {
		int total = 60;
		cost = 4;
		fillRect(0xefc098, 0, 0, 176, 220);

		drawText(0x5d2d07, "载入中...", 176 / 2, 220 / 2 - 20, 17);

		for (int i = 0; i < 10; i++) {
			drawImageRotated(hudImages[8], 28 + 12 * i, 110, 0, 0);
		}

		// loadBattleImages loads 33 + 16 + 4 + 7 = 60 images, which matches total. After 30 loads,
		// 30 * 10 / 60 = 5 of the 10 segments are lit.
		for (int i = 0; i < (counter2 * 10) / total; i++) {
			drawImageRotated(hudImages[15], 28 + 12 * i, 110, 0, 0);

		}
	}

	// Each image in a .mpng pack is a 16-bit little-endian length followed by the image bytes.
	public void loadImageSet(Image[] images, String name, int startIndex, int endIndex, int skipCount) {
		int savedColumns = columns;
		// columns stays 5 for the whole load and is restored afterwards, even after an exception,
		// because the catch is empty.
		columns = 5;
		System.gc();
		try {
			InputStream stream = getClass()
					.getResourceAsStream(new StringBuffer().append("res/").append(name).append(".mpng").toString());
			for (int i = 0; i < skipCount; i++) {
				int padding = 0;
				stream.skip(stream.read() | stream.read() << 8);
			}

			// Both ends are inclusive, so "Hero" 0..32 fills 33 slots. Entries before startIndex
			// must be listed in skipCount, which reads past them by their length prefix.
			for (int i = startIndex; i <= endIndex; i++) {
				int padding = 0;
				int size = stream.read() | stream.read() << 8;
				byte[] data = new byte[size];
				stream.read(data, 0, size);
				// The slot is cleared first, so a failed decode leaves null here. The catch below
				// ends the whole load silently, and the slots after this one keep their earlier
				// content.
				images[i] = null;
				images[i] = Image.createImage(data, 0, size);
				Object marker = null;
				// Only while gameState is 4 does each image advance counter2 and force an
				// immediate repaint, which is what moves the loading bar.
				if (gameState == 4) {
					counter2++;
					repaint();
					serviceRepaints();
				}
			}

			stream.close();
			Object marker = null;
		} catch (Exception ex) {
		}
		columns = savedColumns;
	}

	void unloadImages(Image[] images) {
		if (images == null) {
			return;
		}
		for (int i = 0; i < images.length; i++) {
			images[i] = null;
		}
	}

	public void playMusic(int track) {
		// Volume 0 mutes by never creating a player, and it leaves currentTrack unchanged.
		if (volume == 0) {
			return;
		}
		try {
			// currentTrack 10 means no player. stopMusic resets it to 10, so the next call builds
			// a fresh player.
			if (track != currentTrack) {
				stopMusic();
				// Tracks 0 to 6 come from N.mid. Every track of 7 and above plays the same 7.wav.
				if (track < 7) {
					musicPlayer = Manager.createPlayer(getClass().getResourceAsStream(
							new StringBuffer().append("/res/").append(track).append(".mid").toString()), "audio/midi");
				} else {
					musicPlayer = Manager.createPlayer(getClass().getResourceAsStream("/res/7.wav"), "audio/x-wav");
				}
			} else if (musicPlayer.getState() == 400) {
				// 400 is Player.STARTED: the track is already playing
				return;
			}
			// The level is volume * 20, so the default volume 4 gives 80 on the 0 to 100 scale.
			musicPlayer.prefetch();
			((VolumeControl) musicPlayer.getControl("VolumeControl")).setLevel(volume * 20);
			// Tracks 1 to 5 loop forever. All other tracks play once.
			if (track > 0 && track < 6) {
				musicPlayer.setLoopCount(-1);
			} else {
				musicPlayer.setLoopCount(1);
			}
			musicPlayer.start();
		} catch (Exception ex) {
		}
		// This is set even when creation threw, so a repeated call with this track goes to the
		// getState check instead of building a new player.
		currentTrack = track;
	}

	public void stopMusic() {
		try {
			// Only a started player is stopped. close runs in either state.
			if (musicPlayer.getState() == 400) {
				musicPlayer.stop();
			}
			musicPlayer.close();
			musicPlayer = null;
			currentTrack = 10;
		} catch (Exception ex) {
		}
	}

	public void releasePlayer() {
		try {
			musicPlayer = null;
		} catch (Exception ex) {
		}
	}

	public final void playStageMusic(int area) {
		// Any actor in state 8 to 11 overrides the area tune with track 3. All four actor slots
		// must be non-null.
		for (int i = 0; i < 4; i++) {
			if (actors[i].state > 7 && actors[i].state < 12) {
				playMusic(3);
				return;
			}
		}
		switch (area) {
			case 0:
				playMusic(1);
				break;
			case 1:
			case 2:
			case 4:
			case 5:
			case 7:
			case 10:
			case 14:
			case 15:
				playMusic(4);
				break;
			case 3:
			case 6:
			case 8:
			case 9:
			case 11:
			case 13:
			case 16:
			case 17:
				playMusic(2);
				break;
			// Areas 12 and 18 or above stop the music.
			default:
				stopMusic();
				break;
		}
	}

	public void navigateMenu() {
		// These codes are Canvas game actions (1 UP, 6 DOWN, 8 FIRE) plus the digit keys '2', '5'
		// and '8'. frames is the cursor over four options and wraps at both ends: up from 0 gives
		// 3, down from 3 gives 0.
		switch (keyCode) {
			case -7:
				gameState = menuReturnState;
				break;

			case -6:
			case 8:
			case 53:
				// The cases follow the order of drawMainMenu's menuItems, which frames also
				// indexes.
				switch (frames) {
					case 0:
						// 先存储当前状态，再设置新状态
						gameMode = 7;
						savedState = (byte) gameState;
						gameState = 28;
						break;
					case 1:
						gameMode = 8;
						savedState = (byte) gameState;
						gameState = 28;
						break;
					case 2:
						savedState = (byte) gameState;
						gameState = 30;
						break;
					case 3:
						gameState = menuReturnState;
						break;
				}
				break;

			case KEY_UP:
			case 50:
				frames = --frames;
				if (frames < 0) {
					frames = 3;
				}
				break;

			case 6:
			case 56:
				frames = ++frames % 4;
				break;
		}
	}

	protected void changePage() {
		switch (keyCode) {
			case -7:
				gameState = savedState;
				break;

			case KEY_UP:
			case 2:
			case 50:
			case 52:
				pageIndex--;
				if (pageIndex < 0) {
					pageIndex = 0;
				}
				break;

			case 5:
			case 6:
			case 54:
			case 56:
				pageIndex++;
				// The clamp to 0..4 matches drawItemShop, which shows four of its 20 lines per
				// page. Page 4 reads shopNames[16..19].
				if (pageIndex > 4) {
					pageIndex = 4;
				}
				break;
		}
	}

	public void handleActionKey() {
		switch (gameMode) {
			case 0:
			case 1:
			case 8:
			case 12:
				switch (keyCode) {
					case 8:
					case 53:
						if (curFrame.index == 3) {
							curFrame.index = 0;
							gameState = savedState;
						}

						break;

					case 49:
						if (curFrame.index == 0) {
							curFrame.index = 0;
							if (gameMode == 0) {
								// player.flags is the balance charged here, and it must exceed the
								// cost. Exactly 3000 is not enough and leads to state 29.
								if (player.flags > 3000) {
									player.flags = player.flags - 3000;
									saveState(cost);
									needSave = true;
									gameState = 17;
								} else {
									gameState = 29;
								}
							} else if (gameMode == 8) {
								if (player.flags > 1500) {
									// At most 20 slots are allowed. A full inventory switches to
									// mode 9 without charging.
									if (player.inventorySize < 20) {
										player.inventorySize = player.inventorySize + 1;
										player.flags = player.flags - 1500;
										gameMode = 11;
									} else {
										gameMode = 9;
									}
								} else {
									gameState = 29;
								}
							} else if (gameMode == 1) {
								if (player.flags > 2000) {
									player.maxStamina = player.maxLevel;
									player.numItems = player.maxItems;
									player.flags = player.flags - 2000;
									releaseResources();
									gameState = 16;
									restartLevel();
									clearMapData();
									unloadImages(popupImages);
								} else {
									gameState = 29;
								}
							} else if (gameMode == 12) {
								if (player.flags > 3000) {
									player.maxStamina = player.maxLevel;
									player.numItems = player.maxItems;
									// Only on these stages, reviving inside these x ranges moves
									// the player to the range's far edge and sets maxHp to 220.
									if (stageIndex == 1 && stage == 6 && player.playerX < 450 && player.playerX > 350) {
										player.maxHp = 220;
										player.playerX = 450;
									}
									if (stageIndex == 2 && stage == 3 && player.playerX < 190 && player.playerX > 100) {
										player.maxHp = 220;
										player.playerX = 190;
									}
									if (stageIndex == 10 && stage == 8) {
										restartLevel();
									}
									player.flags = player.flags - 3000;
									if (stageIndex == 0 && stage == 0) {
										gameState = 8;
									} else {
										gameState = 9;
									}
									unloadImages(popupImages);
								} else {
									gameState = 29;
								}
							}
						}
						break;

					case 50:
						if (curFrame.index == 0) {
							curFrame.index = 0;
							gameState = savedState;
						}
						break;
				}
				break;

			case 2:
			case 3:
			case 4:
			case 5:
			case 6:
			case 7:
				switch (keyCode) {
					case -7:
					case 50:
						if (curFrame.index == 0) {
							curFrame.index = 0;
							gameState = savedState;
						}
						return;

					case -6:
					case 49:
						if (curFrame.index == 0) {
							new Frame();
						}
						return;

					case 8:
					case 53:
						if (curFrame.index == 3) {
							curFrame.index = 0;
							gameState = savedState;
						}
						return;

					default:
						return;
				}

			case 9:
			case 10:
			case 11:
			case 13:
				break;

			default:
				return;
		}
		// Back and confirm keys close the popup once it is idle
		switch (keyCode) {
			case -7:
			case -6:
			case 8:
			case 53:
				if (curFrame.index == 0) {
					curFrame.index = 0;
					gameState = savedState;
				}
				break;
		}
	}

	public void drawItemShop() {
		String shopNames[] = { "金钱购买说明：", "金钱不够了？极", "品装备得不到？", "快来购买金钱吧", "[SAMPLE分享]",
				"可免费获得", "5000金钱！", "背包购买说明：", "身上能带的物品", "太少？感觉背包", "不够用吗？快来",
				"购买背包吧！", "1500金钱购买１", "个背包,１个背", "包可以增加１格", "负重！最多可以", "购买10个背包！",
				"", "", "" };
		drawPanel(0xfffadd, 0xc9a56b, 8, 50, 160, 130);
		for (int i = 0; i < 4; i++) {
			drawText(0, shopNames[i + pageIndex * 4], 176 / 2, 70 + i * 20, 17);
		}
		graphics.drawString(new StringBuffer().append("- ").append(pageIndex + 1).append("/").append(5).append(" -")
				.toString(), 176 / 2, 150, 17);
		if (pageIndex > 0) {
			drawText(0, "<<", 176 / 2 - 50, 150, 17);
		}
		if (pageIndex < 4) {
			drawText(0, ">>", 176 / 2 + 50, 150, 17);
		}
	}

	public void drawMainMenu() {
		String menuTitle = "金钱不足";
		String menuItems[] = { "购买5000金钱", "购买背包", "购买说明", "退出" };
		drawPanel(0xfffadd, 0xc9a56b, 8, 50, 160, 130);
		drawText(0xff0000, menuTitle, 176 / 2, 54, 17);
		for (int i = 0; i < menuItems.length; i++) {
			drawText(0, menuItems[i], 176 / 2, 70 + i * 20 + 4, 17);
		}
		drawText(0xff, menuItems[frames], 176 / 2, 70 + frames * 20 + 4, 17);
	}

	public void drawDialog() {
		String dialogText[] = { "保存游戏需要花费3000金钱.", "回村复活需要花费2000金钱.", "开启地图[SAMPLE分享]",
				"开启这个特技[SAMPLE分享]", "是否确定？", "连接中请稍等", "连接失败！", "获得5000金钱[SAMPLE分享]",
				"购买１个背包需要花费1500游戏金币.", "背包以达上限，不能再购买！", "激活成功！您获得：5000金钱！",
				"激活成功！您获得：1个背包，负重+1", "原地复活需要花费3000金钱,是否确认?", "背包负重不足?" };

		drawPanel(0xfffadd, 0xc9a56b, 8, 50, 160, 130);
		if (curFrame.index == 0) {
			int offset = 0;
			// Messages of these modes are split over three lines of seven characters
			byte splitMode = 0;
			// splitMode starts at 0, so mode 0 also counts as split. Its 15-character text leaves
			// a lone "." on the third line.
			if (gameMode == 3 || gameMode == 7 || gameMode == 8 || gameMode == 10 || gameMode == 11
					|| gameMode == 12) {
				splitMode = gameMode;
			}
			// dialogText is indexed by gameMode, so modes run 0 to 13 and every text needs at
			// least 7 characters.
			drawText(0, dialogText[gameMode].substring(0, 7), 176 / 2, 70, 17);
			drawText(0, dialogText[gameMode].substring(7, gameMode == splitMode ? 14 : dialogText[gameMode].length()),
					176 / 2, 90, 17);
			// The result-only modes 9, 10, 11 and 13 omit the confirm prompt.
			if (gameMode != 9 && gameMode != 10 && gameMode != 11 && gameMode != 13) {
				int yOffset = 20;
				drawText(0, dialogText[4], 176 / 2, 110 + yOffset, 17);

				drawText(0, "1.是  2.否", 176 / 2, 130 + yOffset, 17);
			}
			if (gameMode == splitMode) {
				int yOffset = 20;
				drawText(0, dialogText[gameMode].substring(14), 176 / 2, 110, 17);
			}
		} else if (curFrame.index == 1) {
			drawText(0, dialogText[5], 176 / 2, 105, 17);
		} else if (curFrame.index == 3) {
			drawText(0, dialogText[6], 176 / 2, 105, 17);
		} else if (curFrame.index == 2) {
			if (gameMode == 2) {
				// heroStats holds five shorts per hero, and offset 4 is the stage to open. For
				// example, hero 1 reads heroStats[9].
				stageIndex = heroStats[heroIndex * 5 + 4];
				selectStage(heroStats[heroIndex * 5 + 4]);
				gameFlag = 1;
				saveSkills();
			} else if (gameMode == 3) {
				gameState = savedState;
				player.potionLevels[cursor] = 0;
				System.out.println(new StringBuffer().append("PPTY_inpageSel==").append(cursor).toString());
				saveSkills();
			} else if (gameMode == 7) {
				// After 5000 is credited, mode 10 shows the success text on the next draw.
				player.flags = player.flags + 5000;
				gameMode = 10;
			} else if (gameMode == 9 || gameMode == 10 || gameMode == 11 || gameMode == 13) {
				gameState = savedState;
			}
			// Each result is applied once, then the dialog returns to its idle prompt.
			curFrame.index = 0;
		}
		lastMenu = gameMode;
	}

	public void drawIntro() {

		tick++;
		// Splash timeline: ticks 1 to 19 show the first logo on white, 20 to 39 the second on
		// white, and 40 to 54 the third on black.
		if (tick < 20) {
			graphics.setColor(0xffffff);
			graphics.fillRect(0, 0, 176, 220);
			graphics.drawImage(comboImages[0], (176 - comboImages[0].getWidth()) / 2,
					(220 - comboImages[0].getHeight()) / 2, 0);
		} else if (tick < 40) {
			graphics.setColor(0xffffff);
			graphics.fillRect(0, 0, 176, 220);
			graphics.drawImage(comboImages[1], (176 - comboImages[1].getWidth()) / 2,
					(220 - comboImages[1].getHeight()) / 2, 0);
		} else if (tick < 55) {
			graphics.setColor(0x0);
			graphics.fillRect(0, 0, 176, 220);
			graphics.drawImage(comboImages[2], (176 - comboImages[2].getWidth()) / 2,
					(220 - comboImages[2].getHeight()) / 2, 0);
		} else if (tick == 55) {
			// The frame at tick 55 draws nothing. It swaps the splash images for the 14 menu
			// images and loads the popups and the font.
			unloadImages(comboImages);

			loadImageSet(comboImages, "menu", 0, 13, 0);
			loadImageSet(popupImages, "popup", 0, 15, 0);
			// The font is the system face, plain style, small size.
			font = Font.getFont(0, 0, 8);
			graphics.setFont(font);
			textHeight = font.getHeight();
		} else if (tick > 55) {
			graphics.setColor(0x0);
			graphics.fillRect(0, 0, 176, 220);

			drawText(0xffffff, "是否开启音乐?", 176 / 2, 220 / 2 - 20, 33);

			// Anchor 36 is the bottom-left corner and 40 the bottom-right, for the soft-key
			// labels. 33 centres text above its point.
			drawText(0xffffff, "是", 0, 220 - 2, 36);

			drawText(0xffffff, "否", 176, 220 - 2, 40);
		}
	}

	public void drawTitleAnimation() {

		tick++;
		int centerX = (176 - comboImages[0].getWidth()) / 2;
		int centerY = (220 - comboImages[0].getHeight()) / 2;
		graphics.drawImage(comboImages[0], centerX, centerY, 0);

		if (tick < 10) {
			// The image slides in from the right by 35 px per tick: offset 186 at tick 1, -94 at
			// tick 9.
			drawImageRotated(comboImages[1], 221 - 35 * tick + centerX, centerY, 0, 0);
		} else {

			drawImageRotated(comboImages[1], (176 - comboImages[1].getWidth()) / 2 + centerX, centerY, 0, 0);
		}

		if (tick >= 13 && tick < 19) {

			// The image drops 16 px per tick, from 0 at tick 13 to 80 at tick 18, then holds at
			// 80. It blinks off at ticks 20 and 23.
			drawImageRotated(comboImages[2], 176 / 2 + centerX, (tick - 13) * 16 + centerY, anchor, 0);

		} else if (tick == 19 || tick == 21 || tick == 22 || tick > 23) {

			drawImageRotated(comboImages[2], 176 / 2 + centerX, 80 + centerY, anchor, 0);

		}
		// The prompt shows two ticks on and two off: at ticks 28 to 29, 32 to 33 and so on.
		if (tick < 50 && tick > 25 && tick / 2 % 2 == 0) {
			drawImageRotated(comboImages[4], 176 / 2 + centerX, 180 + centerY, anchor, 0);
		}

		// Pulling tick back from 50 to 30 keeps the prompt blinking until the state changes
		// elsewhere.
		if (tick == 50) {
			tick = 30;
		}
		if (tick > 50 && tick % 2 == 0) {
			drawImageRotated(comboImages[4], 176 / 2 + centerX, 180 + centerY, anchor, 0);
		}

		if (tick >= 60) {
			tick = 0;
			gameState = 2;
		}
	}

}
