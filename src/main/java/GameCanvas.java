import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

public class GameCanvas extends Canvas implements Runnable
{
	static final byte KEY_SOFT_LEFT = -6;

	static final byte KEY_SOFT_RIGHT = -7;

	/**
	 * Values in this set are compared with gameState in the notify handlers and with player.state
	 * in keyReleased. paint switches on the same numbers as literals.
	 */
	static final byte IDLE = 0;

	static final byte WALK_LEFT = 1;

	static final byte WALK_RIGHT = 2;

	static final byte GAME_STORY = 3;

	static final byte STATE_WALK = 4;

	static final byte KEY_RIGHT = 5;

	static final byte stateCutscene = 6;

	static final byte SCREEN_SETTINGS = 7;

	static final byte GAME_ARENA = 8;

	static final byte GAME_STAGE = 9;

	static final byte STATE_ITEM = 10;

	static final byte GAME_PAUSED = 11;

	static final byte STATE_LAND = 12;

	static final byte JUMP = 13;

	static final byte STATE_CLIMB = 14;

	static final byte VIEW_OFFSET_Y = 15;

	static final byte STATE_TALK = 16;

	static final byte CHECKPOINT = 17;

	static final byte STATE_SHOP = 18;

	static final byte ATTACK = 19;

	static final byte STATE_ENDING = 20;

	static final byte STATE_MENU = 21;

	static final byte PICKUP = 22;

	static final byte STATE_PAUSE = 24;

	static final byte GAME_ITEM_FETCH = 25;

	static final byte KNOCKDOWN = 27;

	static final byte DIE = 28;

	static final byte STATE_VICTORY = 29;

	static final byte STATE_GAMEOVER = 30;

	static boolean debugMode = false;

	int tickCount;
	int mapWidth;

	/**
	 * This set overlaps the one above from 0. GAME_EXIT (13) is the value that ends the run loop.
	 */
	static final byte SCREEN_TITLE = 0;
	static final byte SCREEN_MENU = 1;
	static final byte GUARD = 2;
	static final byte SCREEN_OPTIONS = 3;
	static final byte SCREEN_HELP = 4;
	static final byte SCREEN_GAME = 5;
	static final byte SCREEN_PAUSE = 6;
	static final byte SCREEN_RESULT = 7;
	static final byte SCREEN_SHOP = 8;
	static final byte SCREEN_ENDING = 9;
	static final byte SCREEN_SLOT = 10;
	static final byte MAX_LEVEL = 11;
	static final byte SCREEN_DIALOG = 12;
	static final byte GAME_EXIT = 13;
	static final byte SCREEN_LOAD = 14;
	static final byte MODE_MAX = 15;
	static final byte SCREEN_STORY = 16;
	static final byte SCREEN_SELECT = 17;
	static final byte SCREEN_CREDITS = 18;
	static final byte SCREEN_MAP = 19;
	static final byte DEFEND = 20;
	static final byte SCREEN_INTRO = 21;
	static final byte SCREEN_HEROES = 22;
	static final byte SCREEN_ITEMS = 23;
	static final byte SCREEN_SAVE = 26;

	// 画面尺寸
	static final int PANEL_WIDTH = 176;
	static final int PANEL_HEIGHT = 220;

	MainMidlet midlet;
	Graphics graphics;
	Font font;
	Thread gameThread;
	Image[] backgrounds = new Image[27];
	Image[] hudImages = new Image[19];
	Image[] heroImages = new Image[44];
	Image[] comboImages = new Image[17];
	Image[] popupImages = new Image[16];
	Image[] propertyImages = new Image[22];
	Image[] npcImages = new Image[8];
	Image[] portraitImages = new Image[12];
	Image[][] enemyImages = new Image[21][];
	Image[] effectImages2 = new Image[17];
	Image[] effectImages = new Image[16];
	Image[] itemImages = new Image[48];
	Image[] itemTextImages = new Image[40];
	Image[] playerImages = new Image[4];
	Image[] backgroundImages = new Image[2];
	Image[] textImages = new Image[37];
	Image[] buttonImages = new Image[8];
	Image[] doorImages = new Image[4];
	Image[] aniImages = new Image[6];
	Image storyImage;
	Image titleImage;
	int frameIndex;
	int animTick = 0;
	int sceneTick;
	int gameState;
	int returnState;
	int keyCode;
	int walkKeyReleased = 1;
	Random random;
	int stageStep = 0;
	int stageIndex;
	int furthestStage;
	int furthestStep;
	int enemyCount = 4;
	int finishedCount = 0;
	int menuDepth = 0;
	/**
	 * 352 is twice PANEL_WIDTH.
	 */
	int stageWidth = 352;
	public Hero player;
	public Monster boss;
	public Monster[] actors = new Monster[4];
	public Effect[] platforms = new Effect[2];
	public Frame[] particles = new Frame[8];
	int gameSpeed = 2;
	int volume = 4;
	int currentMusic = 10;
	int difficulty = 1;
	/**
	 * DEFAULT_ANCHOR is a compile-time constant (33), so it can be used here before its
	 * declaration.
	 */
	int bottomCenterAnchor = DEFAULT_ANCHOR;
	int centerAnchor = 3;
	int groundY = 160;
	int shakeX;
	int shakeY;
	int textHeight;
	boolean skillsEnabled = true;
	int bestCombo;
	MonsterData enemyTemplates = new MonsterData();
	boolean cheatMode = false;
	long frameStart;
	boolean canRepaint = true;
	int loadedImageCount;
	Player musicPlayer;
	int noGoldCursor;
	int pageIndex = 0;
	byte noGoldReturnState;
	byte gameMode;
	byte mode2;
	static byte lastMenu;
	int menuCursor;
	String[] textLines;
	int settingsRow;
	int helpPage = 0;
	byte regionIndex;
	short[] regionTable = {37, 63, 84, 80, 0, -1, 74, 22, 77, 1, 2, 26, 30, 47, 7, 42, 0, 100, 37, 12, 50, 47, 70, 40, 9, 113, 44, 145, 60, 11, 37, 93, 95, 112, 10};
	boolean[] unlocked = new boolean[7];
	boolean savedNoticeShown = false;
	short[] itemStats = {
			6, 0, 900, 90, 1, 8, 0,
			3000, 300, 20, 10, 0, 6000, 600, 30, 20, 0,
			9000, 900, 55, 4, 0, 1100, 110, 1, 10, 0,
			2000, 200, 5, 15, 0, 3000, 300, 25, 25, 0,
			4000, 400, 40, 0,
			2, 900, 90, 1, 0, 5, 3000, 300, 5, 0,
			8, 6000, 600, 25, 0, 10, 9000, 900, 55, 0,
			4, 500, 50, 1, 0, 6, 1000, 100, 5, 0,
			10, 2000, 200, 20, 0, 12, 4000, 400, 40,
			5, 0, 0, 0, 0, 0, 0, 0, 0, 5,
			0, 5, 0, 0, 0, 0, 0, 0, 5, 0,
			0, 0, 5, 0, 0, 10, 0, 0, 8, 0,
			0, 10, 15, 0, 0, 0, 0, 0, 10, 10,
			15, 0, 0, 0, 15, 0, 10, 0, 0, 12,
			0, 0, 15, 0, 18, 0, 18, 30, 0, 25,
			18, 0, 0, 30, 25, 60, 0,
			1100, 100, 1, 10, 45,
			2000, 100, 17, 120, 50,
			3000, 100, 16, 10, 35,
			4000, 100, 13, 125, 45,
			900, 100, 15, 10, 20,
			3000, 100, 6, 115, 30,
			6000, 100, 7
	};

	int propertyTab = 0;
	int blinkCounter = 0;
	int cursor = 0;
	int scrollOffset = 0;
	byte propertyFocus = 0;
	int cameraX = 0;
	int shakeOffset = 0;
	int riftWidth = 0;
	int arenaStep;
	boolean minigameDone = false;
	byte arenaRound = 0;
	byte arenaWave = 0;
	int roundEndTimer = 0;
	String[] labels;
	int compoundMode;
	int compoundStep;
	int listCursor;
	int cursorCol;
	int dirty;
	int animY;
	int[] selection = new int[3];
	int[] listSlots = new int[20];
	int listLength = 0;
	int menuMode;
	Image cursorIcon;
	int[] barPositions = {9, 35, 24, 34, 40, 37, 54, 41, 37, 7, 56, 8, 73, 6, 92, 37, 105, 12, 115, 33};
	boolean hudVisible;
	boolean skillBarVisible;
	int hiddenSlots = 0;
	int[] exitTarget = new int[4];
	int questItemX = 0;
	String[][] talkScripts = new String[66][];
	int riftTimer = 0;
	int eventTick = 0;
	int eventStep;
	int chosenTarget;
	int talkLine = 0;
	int savedStoryPhase = 0;
	int storyPhase = -1;
	byte[] spawnCodes = {34, 38, 27, 26, 5, 24, 14, 39, 30, 37, 9, 19, 8, 10, 16, 22, 6, 22, 0, 22, 12, 18, 26, 24, 24, 23, 14, 15, 24, 24, 24, 24, 26, 17, 21, 17, 8, 20};
	int questState = 0;
	int talkLineFrames = 0;
	int doorTick;
	boolean[] storyFlags = new boolean[6];
	int[] npcFacing = new int[4];
	int[] frameOffsets = {0, 0, 3, 8, 3, 11, 3, 13, 3, 20, 3, 8, 3, 11, 3, 13};
	int chargeLimit = 0;
	int skillCharge = 0;
	byte castLevel = 0;
	byte chargeLevel = 0;
	int runResumeFrame = 0;
	int[] skillMpCosts = {15, 20, 30, 15, 35, 50, 10, 30, 50, 15, 30, 45, 10, 20, 40, 10, 20, 30, 20, 20, 20, 20, 20, 20};
	int[][] enemyShots = new int[8][3];
	static final byte DEFAULT_ANCHOR = 33;
	byte currentSkill = -1;
	final byte[] cloudPattern = {4, 50, -55, 4, 45, -80, 4, 45, -80, 5, 16, -35, 5, 16, -35, 5, 16, -35};
	final int[][] attackRanges = {
			{2, 50, -5, 2, 25, -50, 2, 65, -90, 1, 30, 0, 1, 40, -60},
			{2, 70, -20, 2, 35, 0, 2, 105, 10, 0, 45, -70, 0, 95, -60, 1, 40, 10, 1, 80, 20, 1, 70, -55, 1, 100, -65},
			{1, 70, -190, 1, 35, -75, 1, 120, 105, 1, 210, -150, 1, 185, 10, 1, 170, 0, 0, 15, -195, 2, 130, -185, 0, 205, -240, 2, 60, -125, 0, 170, -90, 2, 105, -35, 0, 225, -20, 0, 35, 10, 0, 80, -290, 2, 105, -335, 0, 225, -350, 0, 35, -355}
	};
	int[][] heroShots = new int[32][3];
	final int[] jumpHeights = {
			0, 0, -65, -40, -25, -70, -90, -95, -165, -120, -130, -200, -200, -220, -80, -255,
			-260, -140, -210, -40, -140, -25, -25, -190, -110, -330, -300, -310, -200, -385, -420, -325,
			-400, -400, -465, -440, -425, -470, -490, -495, -565, -520, -530, -600, -600, -620, -480, -655,
			-620, -640, -510, -540, -500, -565, -525, -590, -610, -630, -650, -710, -700, -785, -820, -825,
			-820, -840, -710, -740, -700, -765, -825, -790, -810, -830, -850, -910, -900, -985, -920, -925
	};
	final byte[][] frameSequences = {
			{2, 70, 0, 1, 70, 0, 4, 70, 0, 5, 70, 0, 4, 70, 0, 5, 70, 0, 4, 70, 0, 5, 70, 0, 1, 70, 0, 2, 70, 0},
			{2, 70, 0, 1, 70, 0, 4, 70, 0, 5, 70, 0, 6, 70, 0, 7, 70, 0, 6, 70, 0, 7, 70, 0, 5, 70, 0, 4, 70, 0, 0, 70, 20, 3, 70, -10, 2, 70, 0},
			{2, 70, 0, 1, 70, 0, 4, 70, 0, 6, 70, 0, 7, 70, 0, 6, 70, 0, 7, 70, 0, 6, 70, 0, 7, 70, 0, 6, 70, 0, 4, 70, 0, 0, 70, 20, 3, 70, -10, 2, 70, 0}
	};
	final byte[] castFrameCounts = {8, 15, 35};
	final byte[] animData = {
			22, -33, -48, 1, 23, -44, 8, 1, 24, -42, 20, 1, 25, 13, 28, 0, 23, 33, 6, 0, 24, 25, 0, 0, 22, -33, -48, 1, 23, -44, 8, 1, 24, -42, 20, 1, 25, 13, 28, 0,
			-1, 0, -30, -1, 33, -5, 30, 0, 33, -6, 20, 0, 33, -10, 30, 0, -1, 0, 0, 0, 22, 4, -37, 0, 37, 0, 40, 0, 38, 0, 30, 0, 39, 0, 10, 0, 40, 0, -7, 0, 23, 30, 35, 0, 23, 30, 35, 0, 24, 32, 35, 0, 24, 32, 35, 0,
			-1, 0, 0, 0, -1, 0, 0, 0, -1, 0, 0, 0, -1, 0, 0, 0, -1, 0, 0, 0
	};
	int collisionCount = 0;
	int bufferedKey;
	int[] particleOffsets = {-72, -84, -48, -120, -33, -95, 0, -112, 15, -115, 32, -90, 50, -102, 74, -64};
	int[] positionTable = {180, 13, 215, 37, 267, 50, 302, 25, 325, 10, 365, 13, 150, 13, 247, 25, 275, 13, 310, 47, 337, 37, 400, 13};
	int hitCombo = 0;
	int comboShowTimer = 0;
	int praiseTimer = 0;
	int[] bonuses = new int[5];
	int pendingExp;
	int levelUpTimer;
	byte pickupResult = 0;
	int pickupReward = 0;
	short[][][] attackParts = {
			new short[0][], new short[0][], new short[0][], new short[0][], new short[0][], new short[0][],
			{new short[0], new short[0], new short[0], new short[0], {7, 60, 0, 0}, {7, 75, 0, 0}, {7, 90, 0, 0}, {8, 105, 0, 0}},
			{new short[0], {10, 15, -5, 1}, {4, 15, -5, 1}, {5, 15, -5, 1}, {6, 14, -3, 1}, {6, 15, -3, 1, 7, 30, 1, 1}, {6, 14, -3, 1, 7, 30, 1, 1, 8, 40, 12, 1}, {6, 15, -3, 1, 8, 40, 12, 1, 9, 70, 25, 1}, {6, 14, -3, 1, 7, 30, 1, 1, 8, 40, 12, 1}, {6, 15, -3, 1, 8, 40, 12, 1, 9, 70, 25, 1}, {6, 14, -3, 1, 9, 70, 25, 1}},
			new short[0][],
			{new short[0], new short[0], new short[0], {19, 25, -35, 1}, {19, 25, -35, 1, 20, 20, -35, 1}, {21, 30, -35, 1}, {22, 25, -35, 1}, {23, 25, -40, 1}, {10, -40, -45, 3}, {10, -40, -45, 4, 10, -20, -25, 4, 10, 0, -35, 4}, {10, -40, -45, 4, 10, -20, -25, 4, 24, 0, -35, 4}, {10, -40, -25, 4, 24, -20, 0, 4, 25, 0, -35, 4}, {24, -40, -25, 4, 25, -20, 0, 4, 24, 0, -35, 4}, {25, -40, -25, 4, 24, -20, 0, 4, 24, 0, -35, 4}},
			{{12, 100, -95, 0}, {12, 100, -85, 0}, {12, 100, -75, 0}, {12, 100, -75, 0, 12, 115, -65, 0}, {12, 100, -65, 0, 12, 115, -55, 0}, {12, 100, -55, 0, 12, 115, -55, 0}, {12, 100, -45, 0, 12, 115, -50, 0}, {12, 100, -35, 0, 12, 115, -25, 0}, {12, 100, -15, 0, 12, 115, -15, 0}, {12, 100, -5, 0}, {12, 100, 5, 0}, {12, 100, 15, 0}, {12, 100, 25, 0}},
			new short[0][], new short[0][], new short[0][], new short[0][], new short[0][], new short[0][], new short[0][],
			{{6, 15, 10, 1}, {6, 25, 10, 1, 6, 40, 30, 1}, {6, 30, 15, 1, 7, 40, 35, 1}, {7, 30, 15, 1, 8, 45, 35, 1}, {7, 40, 15, 1, 8, 45, 35, 1}, {8, 40, 15, 1}},
			new short[0][], new short[0][]
	};
	int[] shotOriginX = new int[4];
	int[] shotOriginY = new int[4];
	byte aliveEnemies = 0;
	short[] goldDropRanges = {10, 20, 20, 50, 50, 90, 90, 130, 130, 150, 160, 200};
	byte[] stageScript = {
			1, 7, 2, 1, 38,
			1, 9, 0, 8, 38,
			7, 4, 3, 2, 38,
			9, 3, 3, 4, 38,
			9, 10, 0, 9, 0,
			10, 5, 3, 3, 38,
			11, 5, 2, 4, 38,
			11, 10, 0, 10, 0,
			17, 2, 2, 4, 38,
			17, 8, 3, 5, 38,
			17, 9, 0, 11, 0
	};
	byte[] questItemSpawns = {
			6, 1, 0, 0,
			6, 1, 0, 1,
			6, 1, 0, 2,
			13, 0, 0, 0,
			14, 0, 0, 1,
			15, 3, 2, 2
	};
	byte[][] stageDropItems = {
			{16, 17, 18, 19, 20, 40},
			{16, 17, 18, 19, 20, 40},
			{16, 17, 18, 19, 20, 40},
			{16, 17, 18, 19, 20, 40},
			{16, 17, 18, 19, 20, 40},
			{16, 17, 18, 19, 20, 40}
	};
	byte[] enemyImageCounts = {7, 11, 13, 10, 11, 9, 9, 18, 7, 28, 13, 52, 10, 2, 3, 2, 2, 3, 9, 3, 3};
	short[][] exitTable = {
			new short[0], {10, 250, 0, 0, 50}, {0, 250, 3, 3, 150, 3, 250, 4, 1, 150}, {0, 200, 5, 0, 150, 2, 200, 5, 0, 150}, {0, 180, 5, 1, 150}, new short[0], new short[0], {6, 250, 8, 0, 60}, {0, 60, 7, 6, 250}, {10, 250, 0, 0, 50}, {10, 250, 11, 0, 50}, {11, 250, 0, 0, 50}, {0, 100, 13, 3, 50}, {0, 250, 14, 3, 250, 3, 60, 12, 0, 100, 5, 250, 15, 3, 250}, {3, 250, 13, 0, 250}, {0, 60, 16, 0, 60, 3, 250, 13, 5, 250}, {0, 100, 15, 0, 50}, new short[0]
	};
	byte[][] stageEnemyTypes;
	byte[] stageStepCounts = {1, 11, 4, 4, 3, 3, 0, 7, 1, 11, 11, 12, 1, 6, 4, 4, 1, 10};
	final byte[] actorSpriteIds = {0, 1, 1, 2, 3, 4, 4, 4, 5, 6, 7, 8, 8, 8, 8, 9, 0, 10, 18, 11, 12, 13, 14, 15, 16, 17};
	byte[][][] enemyActions = new byte[20][][];
	byte[][] actorFrameData;
	int[] sinTable = null;
	int[] cosTable = null;
	int irisStep = 16;
	int[] exitMarker = new int[2];
	int transitionTick = 0;
	int transitionMode = 0;
	int fadeTimer = 12;
	int gameFlag = 0;
	class Monster
	{
		int posX;
		int posY;
		int facing;
		int state;
		int lastState;
		int hp;
		int maxHp;
		int type;
		int actionChance;
		int attackPower;
		int aggression;
		int agility;
		int damage;
		int frameIndex;
		int attackReach;
		int aggroRange;
		int expReward;
		int actionId;
		int width;
		int height;
		int dropGold;
		int bodyDamage;
		int level;
		int hoverHeight;
		int lastDamage;
		int knockbackX;
		int fallStep;
		int effectKind;
		byte effectTimer;


	}

	/**
	 * The enemy templates, one row a type (0 to 19), read by spawnEnemy and the hit code.
	 */
	class MonsterData
	{
		/**
		 * Eleven values a type, at type * 11 + k: 0 attack reach, 1 health, 2 attack power,
		 * 3 agility, 4 experience, 5 level, 6 height above the ground, 7 body damage, 8 width,
		 * 9 height of the head, 10 aggression (a chance in percent).
		 */
		int[] stats = {
				30, 40, 10, 0, 10, 1, 0, 0, 30, 50, 30,
				30, 50, 12, 0, 15, 2, 0, 0, 30, 50, 30,
				30, 60, 14, 1, 20, 3, 0, 0, 30, 50, 30,
				30, 70, 16, 1, 25, 4, 0, 0, 30, 50, 30,
				30, 80, 18, 2, 30, 5, 0, 0, 30, 50, 30,
				30, 90, 20, 2, 35, 6, 0, 0, 30, 50, 30,
				30, 100, 22, 3, 40, 7, 0, 0, 30, 50, 30,
				30, 110, 24, 3, 45, 8, 0, 0, 30, 50, 30,
				30, 120, 26, 4, 50, 9, 0, 0, 30, 50, 30,
				30, 130, 28, 4, 55, 10, 0, 0, 30, 50, 30,
				30, 140, 30, 5, 60, 11, 0, 0, 30, 50, 30,
				30, 150, 32, 5, 65, 12, 0, 0, 30, 50, 30,
				30, 160, 34, 6, 70, 13, 0, 0, 30, 50, 30,
				30, 170, 36, 6, 75, 14, 0, 0, 30, 50, 30,
				30, 180, 38, 7, 80, 15, 0, 0, 30, 50, 30,
				30, 190, 40, 7, 85, 16, 0, 0, 30, 50, 30,
				30, 200, 42, 8, 90, 17, 0, 0, 30, 50, 30,
				30, 210, 44, 8, 95, 18, 0, 0, 30, 50, 30,
				30, 220, 46, 9, 100, 19, 0, 0, 30, 50, 30,
				30, 230, 48, 9, 105, 20, 0, 0, 30, 50, 30
		};
		/**
		 * The distance at which each type starts its special move.
		 */
		int[] ranges = {80, 80, 80, 80, 80, 80, 80, 80, 80, 80, 80, 80, 80, 80, 80, 80, 80, 80, 80, 80};
		/**
		 * Added to a skill's damage, six skills a type at type * 6 + skill - 1; -100 marks a type the
		 * skill cannot hurt.
		 */
		int[] typeDamage = new int[20 * 6];
		/**
		 * A skill's damage, three phases a skill at (skill - 1) * 3 + phase - 1.
		 */
		int[] baseDamage = {10, 15, 20, 10, 15, 20, 15, 20, 25, 15, 20, 25, 20, 25, 30, 20, 25, 30};
	}

	class Hero
	{
		int facing;
		int playerX;
		int playerY;
		int floorY;
		int state;
		int level;
		int exp;
		int maxHp;
		int maxMp;
		int hp;
		int mp;
		int baseAttack;
		int baseDefense;
		int strength;
		int vitality;
		int defense;
		int spirit;
		int gold;
		int height;
		int width;
		int[] inventory = new int[40];
		int itemCount;
		int inventorySize = 10;
		int slotCount = 8;
		int questItemCount;
		byte selectedSkill;
		int[] equippedItems = new int[4];
		int[] equippedInlays = new int[4];
		int[] skillGrades = new int[8];
		int[] skillLevels  = new int[8];
		int armor;
		boolean weaponShown;
		boolean specialMode;
		int specialModeTicks;
		int statPoints;
		int skillPoints;
		int lastDamage;
	}

	class Frame
	{
		int x;
		int y;
		int width;
		int height;
		int yOffset;
		int falling;
		Image image;
	}

	class Effect
	{

		int x;
		int y;
		int flip;
		int m_tick;
		int m_frameCount;
		int swingPhase;
		int centerX;
		int hitState;
		int speed;

	}

	public GameCanvas(MainMidlet midlet)
	{
		super.setFullScreenMode(true);
		this.midlet = midlet;
		textHeight = 16;
		loadSettings();
		loadImageSet(comboImages, "logo", 0, 3, 0);
		actorFrameData = loadByteTable("HAction");
		stageEnemyTypes = loadByteTable("Map_Enemys");
		// The thread is started last, after settings, the logo images and both byte tables are
		// loaded.
		startThread();
	}

	public void startThread()
	{
		// A second call while a thread exists does nothing. gameThread is not cleared in this
		// code, so only one thread is started.
		if (gameThread == null)
		{

			gameThread = new Thread(this);
			gameThread.start();
		}
	}

	public void run()
	{
		// player, actors and random are created here on the game thread, not in the constructor,
		// so they are null until run has started.
		gameState = 0;
		player = new Hero();
		// enemyCount starts at 4, the length of actors. A larger count would index past the array.
		for (int i = 0; i < enemyCount; i++) {
			actors[i] = new Monster();
		}
		random = new Random();
		loadImageSet(hudImages, "Hp", 0, 18, 0);
		// The loop ends only when gameState becomes GAME_EXIT (13). The player is released before the
		// MIDlet reports itself destroyed.
		while (gameState != GAME_EXIT)
		{
			// frameStart first holds the start time and is then overwritten with the milliseconds
			// this iteration took.
			frameStart = System.currentTimeMillis();
			// canRepaint is false while paint runs, so no new repaint is queued on top of one
			// still drawing.
			if (canRepaint)
			{
				repaint();
			}
			frameStart = System.currentTimeMillis() - frameStart;
			try
			{
				// Each frame is padded out to (5 - gameSpeed) * 10 + 100 ms. With gameSpeed at 2 that
				// is 130 ms, about 7.7 frames per second. A frame that already took longer gets no
				// sleep.
				if (frameStart < (5 - gameSpeed) * 10 + 100)
				{
					Thread.sleep(((5 - gameSpeed) * 10 + 100) - frameStart);
				}
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
		releasePlayer();
		midlet.notifyDestroyed();
	}

	protected void keyRepeated(int keyCode)
	{
	}


	protected void keyReleased(int keyCode)
	{
		walkKeyReleased = 1;
		// Releasing a key ends only player states 1 and 2, and resets the animation frame. Other
		// states run on until their own code ends them.
		if (player.state == WALK_LEFT || player.state == WALK_RIGHT)
		{
			player.state = 0;
			frameIndex = 0;
		}
	}


	protected void showNotify()
	{
		walkKeyReleased = 1;
		// On return, states 1 to 3 restart track 0. hideNotify stops music whatever the state.
		if (gameState == 1 || gameState == 2)
		{
			playMusic(0);
		}

		if (gameState == GAME_STORY)
		{
			playMusic(0);
		}


		// When coming back while paused, the game is updated once and the pause label is drawn
		// over it.
		if (gameState == GAME_PAUSED)
		{
			updateGame();
			drawLabel("暂停", 88, 110);
			repaint();
		}
	}

	protected void hideNotify()
	{
		stopMusic();
		// && binds tighter than ||, so arenaStep == 5 is checked only for state 8. State 9 always
		// pauses unless returnState is 4. Pausing moves to state 11, which paint draws as the pause
		// label.
		if (returnState != 4 && (gameState == GAME_STAGE || gameState == GAME_ARENA && arenaStep == 5))
		{
			gameState = GAME_PAUSED;
			emptyHook();
		}
	}

	protected synchronized void keyPressed(int keyCode)
	{
		// Keys are dropped while paint is running, so dispatchKey never changes state in the
		// middle of a draw.
		if (!canRepaint)
		{
			return;
		}
		// Negative codes are device specific and are mapped to game actions. The two soft keys
		// (-6, -7) and all non-negative codes are passed on raw, so dispatchKey can still tell
		// the soft keys apart.
		if (keyCode < 0 && keyCode != KEY_SOFT_LEFT && keyCode != KEY_SOFT_RIGHT)
		{
			this.keyCode = getGameAction(keyCode);
		}
		else
		{
			this.keyCode = keyCode;
		}
		dispatchKey();
	}

	protected void paint(Graphics graphics)
	{
		this.graphics = graphics;
		canRepaint = false;

		System.out.println("GameState==" + gameState);
		// Cases are the literal state numbers. States 13, 23 and 26 have no case and draw nothing
		// here.
		switch (gameState)
		{
			case 0:
				drawIntro();
				break;

			case 1:
				drawTitleAnimation();
				break;

			case 2:
				// returnState is set to 2 on every frame drawn in state 2. hideNotify pauses only when
				// returnState is not 4.
				returnState = 2;
				drawMainMenu();
				break;

			case 3:
				drawStoryScroll();
				break;

			case 4:
				drawLoadingScreen();
				break;

			case 5:
				drawHelpPage();
				paintEmpty(this.graphics);
				break;

			case 6:
				drawRegionSelect();
				break;

			case 7:
				drawSettingsScreen();
				paintEmpty(this.graphics);
				break;

			case 8:
				runRoundFrame();
				break;

			case 9:
				updateGame();
				playStageMusic(stageIndex);
				break;

			case 10:
				drawAboutScreen();
				paintEmpty(this.graphics);
				break;

			case 11:
				// 88 and 110 are half of PANEL_WIDTH 176 and PANEL_HEIGHT 220, which puts the
				// label at the panel centre.
				drawLabel("暂停", 88, 110);
				break;

			case 12:
				updateGame();
				break;

			case 14:
				drawEndingText();
				break;

			case 15:
				drawPropertyMenu();
				break;

			case 16:
				updateGame();
				playStageMusic(stageIndex);
				break;

			case 17:
				drawGameMenu();
				break;

			case 18:
			// States 18 and 24 share one branch. Stage index 0 runs the round frame, and any other
			// stage updates the game.
			case 24:
				if (stageIndex != 0)
				{
					updateGame();
				}
				else
				{
					runRoundFrame();
				}
				break;

			case 19:
				drawStoryEvent();
				break;

			case 20:
				drawCompoundScreen();
				break;

			case 21:
				drawShopScreen();
				break;

			case 22:
				drawDeathMenu();
				break;

			case 25:
				updateGame();
				break;

			case 27:
				updateStageChange();
				break;

			case 28:
				drawDialog();
				break;

			case 29:
				drawNoGoldMenu();
				break;

			case 30:
				drawPurchaseHelp();
				break;

			default:
				break;
		}
		// Soft keys are refreshed after every state, including those with no case.
		drawSoftKeyLabels();
		canRepaint = true;
	}

	// 释放资源
	void releaseResources()
	{
		platforms[0] = null;
		platforms[1] = null;
		// The bound 8 is the length of particles. Each image reference is dropped before its
		// particle.
		for (int i = 0; i < 8; i++)
		{
			if (particles[i] != null)
			{
				particles[i].image = null;
				particles[i] = null;
			}
		}
		// Only the outer entries are cleared. Each row array is released as a whole, whatever its
		// length.
		for (int i = 0; i < enemyImages.length; i++)
		{
			enemyImages[i] = null;
		}
	}

	Frame curFrame = new Frame();

	void clearMapData() {
		for (int i = 0; i < 20; i++) {
			enemyActions[i] = null;
		}

		for (int i = 0; i < enemyImages.length; i++) {

			unloadImages(enemyImages[i]);
			enemyImages[i] = null;
		}
	}

	void unloadAllImages() {
		unloadImages(heroImages);
		unloadImages(itemImages);
		unloadImages(portraitImages);
		unloadImages(npcImages);
		unloadImages(playerImages);
		unloadImages(backgroundImages);
		unloadImages(textImages);
		unloadImages(itemTextImages);
		unloadImages(propertyImages);
		unloadImages(doorImages);
		unloadImages(effectImages2);
		unloadImages(backgrounds);
		unloadImages(aniImages);
		for (int i = 0; i < 20; i++) {
			enemyActions[i] = null;
		}
		// Unlike in clearMapData, the tile arrays are emptied here but stay allocated.
		for (int i = 0; i < enemyImages.length; i++) {
			unloadImages(enemyImages[i]);

		}


		System.gc();

	}

	void loadBattleImages(int nextState) {
		loadedImageCount = 0;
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
		returnState = 4;
		fillRect(0xefc098, 0, 0, PANEL_WIDTH, PANEL_HEIGHT);

		drawText(0x5d2d07, "载入中...", PANEL_WIDTH / 2, PANEL_HEIGHT / 2 - 20, Graphics.TOP | Graphics.HCENTER);

		for (int i = 0; i < 10; i++) {
			drawImageRotated(hudImages[8], 28 + 12 * i, 110, 0, 0);
		}

		// loadBattleImages loads 33 + 16 + 4 + 7 = 60 images, which matches total. After 30 loads,
		// 30 * 10 / 60 = 5 of the 10 segments are lit.
		for (int i = 0; i < (loadedImageCount * 10) / total; i++) {
			drawImageRotated(hudImages[15], 28 + 12 * i, 110, 0, 0);

		}
	}

	// Each image in a .mpng pack is a 16-bit little-endian length followed by the image bytes.
	public void loadImageSet(Image[] images, String name, int startIndex, int endIndex, int skipCount) {
		int savedSpeed = gameSpeed;
		// gameSpeed stays 5 for the whole load and is restored afterwards, even after an exception,
		// because the catch is empty.
		gameSpeed = 5;
		System.gc();
		try {
			InputStream stream = getClass()
					.getResourceAsStream("res/" + name + ".mpng");
			for (int i = 0; i < skipCount; i++) {
				stream.skip(stream.read() | stream.read() << 8);
			}

			// Both ends are inclusive, so "Hero" 0..32 fills 33 slots. Entries before startIndex
			// must be listed in skipCount, which reads past them by their length prefix.
			for (int i = startIndex; i <= endIndex; i++) {
				int size = stream.read() | stream.read() << 8;
				byte[] data = new byte[size];
				new DataInputStream(stream).readFully(data, 0, size);
				// The slot is cleared first, so a failed decode leaves null here. The catch below
				// ends the whole load silently, and the slots after this one keep their earlier
				// content.
				images[i] = null;
				images[i] = Image.createImage(data, 0, size);
				// Only while gameState is 4 does each image advance loadedImageCount and force an
				// immediate repaint, which is what moves the loading bar.
				if (gameState == 4) {
					loadedImageCount++;
					repaint();
					serviceRepaints();
				}
			}

			stream.close();
		} catch (Exception ex) {
		}
		gameSpeed = savedSpeed;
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
		// Volume 0 mutes by never creating a player, and it leaves currentMusic unchanged.
		if (volume == 0) {
			return;
		}
		try {
			// currentMusic 10 means no player. stopMusic resets it to 10, so the next call builds
			// a fresh player.
			if (track != currentMusic) {
				stopMusic();
				// Tracks 0 to 6 come from N.mid. Every track of 7 and above plays the same 7.wav.
				if (track < 7) {
					musicPlayer = Manager.createPlayer(getClass().getResourceAsStream(
							"/res/" + track + ".mid"), "audio/midi");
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
		currentMusic = track;
	}

	public void stopMusic() {
		try {
			// Only a started player is stopped. close runs in either state.
			if (musicPlayer.getState() == 400) {
				musicPlayer.stop();
			}
			musicPlayer.close();
			musicPlayer = null;
			currentMusic = 10;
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

	public void handleNoGoldMenuKey() {
		// These codes are Canvas game actions (1 UP, 6 DOWN, 8 FIRE) plus the digit keys '2', '5'
		// and '8'. noGoldCursor is the cursor over four options and wraps at both ends: up from 0 gives
		// 3, down from 3 gives 0.
		switch (keyCode) {
			case KEY_SOFT_RIGHT:
				gameState = noGoldReturnState;
				break;

			case KEY_SOFT_LEFT:
			case FIRE:
			case KEY_NUM5:
				// The cases follow the order of drawNoGoldMenu's menuItems, which noGoldCursor also
				// indexes.
				switch (noGoldCursor) {
					case 0:
						// 先存储当前状态，再设置新状态
						gameMode = 7;
						mode2 = (byte) gameState;
						gameState = 28;
						break;
					case 1:
						gameMode = 8;
						mode2 = (byte) gameState;
						gameState = 28;
						break;
					case 2:
						mode2 = (byte) gameState;
						gameState = 30;
						break;
					case 3:
						gameState = noGoldReturnState;
						break;
				}
				break;

			case UP:
			case KEY_NUM2:
				noGoldCursor--;
				if (noGoldCursor < 0) {
					noGoldCursor = 3;
				}
				break;

			case DOWN:
			case KEY_NUM8:
				noGoldCursor = (noGoldCursor + 1) % 4;
				break;
		}
	}

	protected void handlePurchaseHelpKey() {
		switch (keyCode) {
			case KEY_SOFT_RIGHT:
				gameState = mode2;
				break;

			case UP:
			case LEFT:
			case KEY_NUM2:
			case KEY_NUM4:
				pageIndex--;
				if (pageIndex < 0) {
					pageIndex = 0;
				}
				break;

			case RIGHT:
			case DOWN:
			case KEY_NUM6:
			case KEY_NUM8:
				pageIndex++;
				// The clamp to 0..4 matches drawPurchaseHelp, which shows four of its 20 lines per
				// page. Page 4 reads helpLines[16..19].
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
						if (curFrame.yOffset == 3) {
							curFrame.yOffset = 0;
							gameState = mode2;
						}

						break;

					case 49:
						if (curFrame.yOffset == 0) {
							curFrame.yOffset = 0;
							if (gameMode == 0) {
								// player.gold is the balance charged here, and it must exceed the
								// cost. Exactly 3000 is not enough and leads to state 29.
								if (player.gold > 3000) {
									player.gold = player.gold - 3000;
									saveGame(returnState);
									savedNoticeShown = true;
									gameState = 17;
								} else {
									gameState = 29;
								}
							} else if (gameMode == 8) {
								if (player.gold > 1500) {
									// At most 20 slots are allowed. A full inventory switches to
									// mode 9 without charging.
									if (player.inventorySize < 20) {
										player.inventorySize = player.inventorySize + 1;
										player.gold = player.gold - 1500;
										gameMode = 11;
									} else {
										gameMode = 9;
									}
								} else {
									gameState = 29;
								}
							} else if (gameMode == 1) {
								if (player.gold > 2000) {
									player.hp = player.maxHp;
									player.mp = player.maxMp;
									player.gold = player.gold - 2000;
									releaseResources();
									gameState = 16;
									restartLevel();
									clearMapData();
									unloadImages(popupImages);
								} else {
									gameState = 29;
								}
							} else if (gameMode == 12) {
								if (player.gold > 3000) {
									player.hp = player.maxHp;
									player.mp = player.maxMp;
									// Only on these stages, reviving inside these x ranges moves
									// the player to the range's far edge and sets playerY to 220.
									if (stageIndex == 1 && stageStep == 6 && player.playerX < 450 && player.playerX > 350) {
										player.playerY = 220;
										player.playerX = 450;
									}
									if (stageIndex == 2 && stageStep == 3 && player.playerX < 190 && player.playerX > 100) {
										player.playerY = 220;
										player.playerX = 190;
									}
									if (stageIndex == 10 && stageStep == 8) {
										restartLevel();
									}
									player.gold = player.gold - 3000;
									if (stageIndex == 0 && stageStep == 0) {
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
						if (curFrame.yOffset == 0) {
							curFrame.yOffset = 0;
							gameState = mode2;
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
						if (curFrame.yOffset == 0) {
							curFrame.yOffset = 0;
							gameState = mode2;
						}
						return;

					case -6:
					case 49:
						if (curFrame.yOffset == 0) {
							curFrame.yOffset = 1;
							new Thread() {
								public void run() {
									curFrame.yOffset = Billing.request(gameMode) ? 2 : 3;
								}
							}.start();
						}
						return;

					case 8:
					case 53:
						if (curFrame.yOffset == 3) {
							curFrame.yOffset = 0;
							gameState = mode2;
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
				if (curFrame.yOffset == 0) {
					curFrame.yOffset = 0;
					gameState = mode2;
				}
				break;
		}
	}

	public void drawPurchaseHelp() {
		String helpLines[] = { "金钱购买说明：", "金钱不够了？极", "品装备得不到？", "快来购买金钱吧", "[SAMPLE分享]",
				"可免费获得", "5000金钱！", "背包购买说明：", "身上能带的物品", "太少？感觉背包", "不够用吗？快来",
				"购买背包吧！", "1500金钱购买１", "个背包,１个背", "包可以增加１格", "负重！最多可以", "购买10个背包！",
				"", "", "" };
		drawPanel(0xfffadd, 0xc9a56b, 8, 50, 160, 130);
		for (int i = 0; i < 4; i++) {
			drawText(0, helpLines[i + pageIndex * 4], PANEL_WIDTH / 2, 70 + i * 20, Graphics.TOP | Graphics.HCENTER);
		}
		graphics.drawString("- " + (pageIndex + 1) + "/" + 5 + " -", PANEL_WIDTH / 2, 150, Graphics.TOP | Graphics.HCENTER);
		if (pageIndex > 0) {
			drawText(0, "<<", PANEL_WIDTH / 2 - 50, 150, Graphics.TOP | Graphics.HCENTER);
		}
		if (pageIndex < 4) {
			drawText(0, ">>", PANEL_WIDTH / 2 + 50, 150, Graphics.TOP | Graphics.HCENTER);
		}
	}

	public void drawNoGoldMenu() {
		String menuTitle = "金钱不足";
		String menuItems[] = { "购买5000金钱", "购买背包", "购买说明", "退出" };
		drawPanel(0xfffadd, 0xc9a56b, 8, 50, 160, 130);
		drawText(0xff0000, menuTitle, PANEL_WIDTH / 2, 54, Graphics.TOP | Graphics.HCENTER);
		for (int i = 0; i < menuItems.length; i++) {
			drawText(0, menuItems[i], PANEL_WIDTH / 2, 70 + i * 20 + 4, Graphics.TOP | Graphics.HCENTER);
		}
		drawText(0xff, menuItems[noGoldCursor], PANEL_WIDTH / 2, 70 + noGoldCursor * 20 + 4, Graphics.TOP | Graphics.HCENTER);
	}

	public void drawDialog() {
		String dialogText[] = { "保存游戏需要花费3000金钱.", "回村复活需要花费2000金钱.", "开启地图[SAMPLE分享]",
				"开启这个特技[SAMPLE分享]", "是否确定？", "连接中请稍等", "连接失败！", "获得5000金钱[SAMPLE分享]",
				"购买１个背包需要花费1500游戏金币.", "背包以达上限，不能再购买！", "激活成功！您获得：5000金钱！",
				"激活成功！您获得：1个背包，负重+1", "原地复活需要花费3000金钱,是否确认?", "背包负重不足?" };

		drawPanel(0xfffadd, 0xc9a56b, 8, 50, 160, 130);
		if (curFrame.yOffset == 0) {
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
		} else if (curFrame.yOffset == 1) {
			drawText(0, dialogText[5], 176 / 2, 105, 17);
		} else if (curFrame.yOffset == 3) {
			drawText(0, dialogText[6], 176 / 2, 105, 17);
		} else if (curFrame.yOffset == 2) {
			if (gameMode == 2) {
				// regionTable holds five shorts per region, and offset 4 is the stage to open. For
				// example, region 1 reads regionTable[9].
				stageIndex = regionTable[regionIndex * 5 + 4];
				selectStage(regionTable[regionIndex * 5 + 4]);
				gameFlag = 1;
				saveSkills();
			} else if (gameMode == 3) {
				gameState = mode2;
				player.skillLevels[cursor] = 0;
				System.out.println(new StringBuffer().append("PPTY_inpageSel==").append(cursor).toString());
				saveSkills();
			} else if (gameMode == 7) {
				// After 5000 is credited, mode 10 shows the success text on the next draw.
				player.gold = player.gold + 5000;
				gameMode = 10;
			} else if (gameMode == 9 || gameMode == 10 || gameMode == 11 || gameMode == 13) {
				gameState = mode2;
			}
			// Each result is applied once, then the dialog returns to its idle prompt.
			curFrame.yOffset = 0;
		}
		lastMenu = gameMode;
	}

	public void drawIntro() {

		sceneTick++;
		// Splash timeline: ticks 1 to 19 show the first logo on white, 20 to 39 the second on
		// white, and 40 to 54 the third on black.
		if (sceneTick < 20) {
			graphics.setColor(0xffffff);
			graphics.fillRect(0, 0, PANEL_WIDTH, PANEL_HEIGHT);
			graphics.drawImage(comboImages[0], (PANEL_WIDTH - comboImages[0].getWidth()) / 2,
					(PANEL_HEIGHT - comboImages[0].getHeight()) / 2, 0);
		} else if (sceneTick < 40) {
			graphics.setColor(0xffffff);
			graphics.fillRect(0, 0, PANEL_WIDTH, PANEL_HEIGHT);
			graphics.drawImage(comboImages[1], (PANEL_WIDTH - comboImages[1].getWidth()) / 2,
					(PANEL_HEIGHT - comboImages[1].getHeight()) / 2, 0);
		} else if (sceneTick < 55) {
			graphics.setColor(0x0);
			graphics.fillRect(0, 0, PANEL_WIDTH, PANEL_HEIGHT);
			graphics.drawImage(comboImages[2], (PANEL_WIDTH - comboImages[2].getWidth()) / 2,
					(PANEL_HEIGHT - comboImages[2].getHeight()) / 2, 0);
		} else if (sceneTick == 55) {
			// The frame at tick 55 draws nothing. It swaps the splash images for the 14 menu
			// images and loads the popups and the font.
			unloadImages(comboImages);

			loadImageSet(comboImages, "menu", 0, 13, 0);
			loadImageSet(popupImages, "popup", 0, 15, 0);
			// The font is the system face, plain style, small size.
			font = Font.getFont(0, 0, 8);
			graphics.setFont(font);
			textHeight = font.getHeight();
		} else if (sceneTick > 55) {
			graphics.setColor(0x0);
			graphics.fillRect(0, 0, PANEL_WIDTH, PANEL_HEIGHT);

			drawText(0xffffff, "是否开启音乐?", PANEL_WIDTH / 2, PANEL_HEIGHT / 2 - 20, Graphics.BOTTOM | Graphics.HCENTER);

			// Anchor 36 is the bottom-left corner and 40 the bottom-right, for the soft-key
			// labels. 33 centres text above its point.
			drawText(0xffffff, "是", 0, PANEL_HEIGHT - 2, Graphics.BOTTOM | Graphics.LEFT);

			drawText(0xffffff, "否", PANEL_WIDTH, PANEL_HEIGHT - 2, Graphics.BOTTOM | Graphics.RIGHT);
		}
	}

	public void drawTitleAnimation() {

		sceneTick++;
		int originX = (PANEL_WIDTH - comboImages[0].getWidth()) / 2;
		int originY = (PANEL_HEIGHT - comboImages[0].getHeight()) / 2;
		graphics.drawImage(comboImages[0], originX, originY, 0);

		if (sceneTick < 10) {
			// The image slides in from the right by 35 px per tick: offset 186 at tick 1, -94 at
			// tick 9.
			drawImageRotated(comboImages[1], 221 - 35 * sceneTick + originX, originY, 0, 0);
		} else {

			drawImageRotated(comboImages[1], (PANEL_WIDTH - comboImages[1].getWidth()) / 2 + originX, originY, 0, 0);
		}

		if (sceneTick >= 13 && sceneTick < 19) {

			// The image drops 16 px per tick, from 0 at tick 13 to 80 at tick 18, then holds at
			// 80. It blinks off at ticks 20 and 23.
			drawImageRotated(comboImages[2], PANEL_WIDTH / 2 + originX, (sceneTick - 13) * 16 + originY, bottomCenterAnchor, 0);

		} else if (sceneTick == 19 || sceneTick == 21 || sceneTick == 22 || sceneTick > 23) {

			drawImageRotated(comboImages[2], PANEL_WIDTH / 2 + originX, 80 + originY, bottomCenterAnchor, 0);

		}
		// The prompt shows two ticks on and two off: at ticks 28 to 29, 32 to 33 and so on.
		if (sceneTick < 50 && sceneTick > 25 && sceneTick / 2 % 2 == 0) {
			drawImageRotated(comboImages[4], PANEL_WIDTH / 2 + originX, 180 + originY, bottomCenterAnchor, 0);
		}

		// Pulling sceneTick back from 50 to 30 keeps the prompt blinking until the state changes
		// elsewhere.
		if (sceneTick == 50) {
			sceneTick = 30;
		}
		if (sceneTick > 50 && sceneTick % 2 == 0) {
			drawImageRotated(comboImages[4], PANEL_WIDTH / 2 + originX, 180 + originY, bottomCenterAnchor, 0);
		}

		if (sceneTick >= 60) {
			sceneTick = 0;
			gameState = 2;
		}
	}

    void drawMainMenu() {
        // The counter skips from 9 straight to 16, so values 10 to 15 are only seen after
        // handleMainMenuKey sets 10 when the cursor moves.
        if (sceneTick == 9) {
            sceneTick = 16;
        } else {
            ++sceneTick;
        }

        int originX = (PANEL_WIDTH - comboImages[0].getWidth()) / 2;
        int originY = (PANEL_HEIGHT - comboImages[0].getHeight()) / 2;
        graphics.drawImage(comboImages[0], originX, originY, 0);
        drawImageRotated(comboImages[1], (PANEL_WIDTH - comboImages[1].getWidth()) / 2
                + originX, originY, 0, 0);
        drawImageRotated(comboImages[2], 88 + originX, 60 + 20 + originY, bottomCenterAnchor, 0);

        // While the counter is below 5 the bar rises 13 px per frame. At 0 it sits at 240 +
        // originY, and at 4 at 188 + originY.
        if (sceneTick < 5) {
            drawImageRotated(comboImages[5], 3, PANEL_HEIGHT - sceneTick * 13
                            + originY + 20,
                    0, 0);
            drawImageRotated(comboImages[5], 88, PANEL_HEIGHT - sceneTick * 13
                            + originY + 20,
                    0, 1);
            drawImageRotated(comboImages[7 + menuCursor],
                    (PANEL_WIDTH - comboImages[7 + menuCursor].getWidth()) / 2, PANEL_HEIGHT
                            - sceneTick * 13 + originY + 22 + 20, 0,
                    0);

        } else {
            drawImageRotated(comboImages[5], 3, 165, 0, 0);
            drawImageRotated(comboImages[5], 88, 165, 0, 1);
            drawImageRotated(comboImages[7 + menuCursor],
                    (PANEL_WIDTH - comboImages[7 + menuCursor].getWidth()) / 2, 187,
                    0, 0);
        }
        // Wrapping 40 back to 20 keeps the idle counter looping through 20 to 39, so it never
        // reaches 50 or 70 by itself. Only a selection in handleMainMenuKey, which sets 50 or 69,
        // leads on to the action at 70.
        if (sceneTick == 40) {
            sceneTick = 20;
        }

        // For the first two items, frames 51 to 69 drop a 3 by 2 grid of tiles 25 px per frame.
        // The y offset is (sceneTick - 50) * 25 - 200, which is -175 at 51 and 275 at 69. Other
        // items jump to 69 and skip this.
        if (menuCursor < 2 && sceneTick > 50 && sceneTick < 70) {
            for (int i = 0; i < 3; i++) {
                for (int j = 0; j < 2; ++j) {
                    drawImageRotated(comboImages[6], 5 + i * 80, j * 80
                                    + ((i + j) % 2) * 15 + (sceneTick - 50) * 25 - 200,
                            0, 0);
                }
            }
        }
        if (sceneTick == 70) {
            stopMusic();


            switch (menuCursor) {
                case 0:
                    unloadImages(comboImages);
                    unloadImages(popupImages);

                    resetPlayer();

                    try {
                        storyImage = null;
                        storyImage = Image.createImage("/res/story.png");
                    } catch (Exception ex) {
                    }
                    gameState = 3;
                    textLines = loadStrings("s_story");
                    playMusic(0);
                    break;
                case 1:
                    unloadImages(comboImages);
                    unloadImages(popupImages);

                    try {
                        storyImage = null;
                        storyImage = Image.createImage("/res/story.png");
                    } catch (Exception ex) {
                    }

                    // A result of 0 from loadGame is treated as having no save, so a fresh game
                    // with the story is started instead.
                    if (loadGame() == 0) {

                        resetPlayer();
                        gameState = 3;
                        textLines = loadStrings("s_story");
                        playMusic(0);
                    } else {
                        loadBattleImages(gameState);
                        storyImage = null;
                        restartLevel();

                    }
                    break;
                case 2:
                    // Saving gameState in returnState lets the settings, about and help screens return
                    // here. The settings and help exits go back to returnState only when it is 2 and use
                    // 17 otherwise.
                    returnState = gameState;
                    gameState = 7;

                    emptyHook();
                    break;
                case 3:
                    returnState = gameState;
                    textLines = loadStrings("About");
                    gameState = 10;

                    emptyHook();
                    break;
                case 4:
                    returnState = gameState;
                    this.helpPage = 0;

                    textLines = loadStrings("Help");
                    gameState = 5;

                    emptyHook();
                    break;

                case 5:
                    try {
                        midlet.platformRequest("http://wap.game.example");
                    } catch (Exception ex) {
                    }
                    break;
                case 6:
                    gameState = GAME_EXIT;
                    break;


                default:
                    break;
            }
            sceneTick = 0;
        }
    }
 void handleMainMenuKey() {
        // Keys are ignored from frame 50 on, so the selection transition cannot be interrupted.
        if (sceneTick < 50) {
            switch (keyCode) {
                case KEY_SOFT_LEFT:
                case FIRE:
                case KEY_NUM5:
                    if (menuCursor < 2) {
                        sceneTick = 50;

                    } else {
                        sceneTick = 69;
                    }
                    break;
                case UP:
                case LEFT:
                    --menuCursor;
                    if (menuCursor < 0) {
                        menuCursor = 6;
                    }
                    sceneTick = 10;
                    break;
                case RIGHT:
                case DOWN:

                    // The menu has 7 entries, 0 to 6, and wraps in both directions.
                    menuCursor = (menuCursor + 1) % 7;
                    sceneTick = 10;
                    break;
            }
        }
    }

    void goBackToMenu() {
        switch (keyCode) {
            case KEY_SOFT_RIGHT:
            case KEY_SOFT_LEFT:
            case FIRE:
            case KEY_NUM5:
                playMusic(7);
                gameState = 2;
                textLines = null;
                break;
        }
    }

    void drawAboutScreen() {
        drawPanel(0xFFF4CA, 0x9A6C0B, 0, 0, PANEL_WIDTH, PANEL_HEIGHT);

        for (int e = 0; e < 4; e++) {
            // The four corners sit at x 10 or 146 and y 10 or 185. The last argument is e / 2, so
            // the right-hand corners are drawn mirrored.
            drawImageRotated(popupImages[14], 10 + (e / 2) * 136,
                    10 + (e % 2) * 175, 0, e / 2);
        }
        // Entries 2 and 3 are skipped, and entries 4 to 7 move up into rows 2 to 5. textLines
        // needs at least 8 entries.
        for (int e = 0; e < 8; e++) {
            if (e < 2) {
                drawText(0x000000, textLines[e], 25, 20 + e * 18, 0);
            } else if (e > 3) {
                drawText(0x000000, textLines[e], 25, 20 + (e - 2) * 18, 0);

            }
        }

    }
void drawStoryScroll() {
        graphics.drawImage(storyImage, 0, 0, 0);
        ++sceneTick;
        int[] textColors = {0xDEC887, 0x97722C, 0x4D442C};

        int charsPerLine = 8;
        int startX = 25;
        int textColor = 0;
        int framesPerPage = 70;
        // Each page lasts 70 frames and its index is sceneTick / 70. Text wraps at 8 chars per
        // line, so a 20-char string gives 3 lines: 0-7, 8-15 and 16-19.
        int linesOnPage = textLines[(sceneTick / framesPerPage)].length() / charsPerLine + 1;

        // the text fades in and out at the start and end of each page
        if (sceneTick % framesPerPage >= 4
                && sceneTick % framesPerPage <= framesPerPage - 5) {
            if (sceneTick % framesPerPage >= 6
                    && sceneTick % framesPerPage <= framesPerPage - 7) {
                if (sceneTick % framesPerPage >= 8
                        && sceneTick % framesPerPage <= framesPerPage - 9) {
                    ;
                } else {
                    textColor = textColors[2];
                }
            } else {
                textColor = textColors[1];
            }
        } else {
            textColor =  textColors[0];
        }
        // Text is drawn only for phases 3 to 67.
        if (sceneTick % framesPerPage > 2 && sceneTick % framesPerPage < framesPerPage - 2) {
            for (int line = 0; line < linesOnPage; line++) {
                // The last line takes the rest of the string and stops the loop. This also covers
                // a length that is an exact multiple of 8.
                if (textLines[(sceneTick / framesPerPage)].length() <= charsPerLine * (line + 1)) {
                    drawText(textColor, textLines[(sceneTick / framesPerPage)].substring(line * charsPerLine,
                            textLines[(sceneTick / framesPerPage)].length()), startX, line
                            * (textHeight + 5) + 70, 0);
                    break;
                }
                drawText(textColor, textLines[(sceneTick / framesPerPage)].substring(line * charsPerLine, charsPerLine
                        * line + charsPerLine), startX, line * (textHeight + 5)
                        + 70, 0);
            }
        }
        // The story ends one frame before the counter would index past the last page (pages * 70 -
        // 1). The new-game setup follows, and every actor slot up to enemyCount is marked with
        // type -1.
        if (sceneTick >= textLines.length * framesPerPage - 1) {
            textLines = null;
            sceneTick = 0;


            gameState = 16;
            minigameDone = false;
            clearMapData();
            resetForState();

            loadBackgrounds();
            player.playerX = 70;
            storyImage = null;
            loadBattleImages(gameState);
            stageWidth = 600;

            for (int i = 0; i < enemyCount; ++i) {
                actors[i].type = -1;
            }
        }
    }

    void skipScrollPage() {
        switch (keyCode) {
            case FIRE:
            case KEY_NUM5:
                // The jump goes to 2 frames before the next page boundary, so the page fades out
                // at once. For example, 85 becomes 138. The fixed 70 has to match framesPerPage in
                // drawStoryScroll. It only applies after phase 10 and before frame 490.
                if (sceneTick < 70 * 7 && sceneTick % (70) > 10) {
                    sceneTick = (sceneTick / (70) + 1) * (70) - 2;
                }

        }
    }
void drawSettingsScreen() {

        drawPanel(0xFFF4CA, 0x9A6C0B, 0, 0, PANEL_WIDTH, PANEL_HEIGHT);
        drawImageRotated(popupImages[9], 88, 56 - 30, bottomCenterAnchor, 0);

        for (int g = 0; g < 4; ++g) {
            drawImageRotated(popupImages[14], 10 + (g / 2) * 136,
                    10 + (g % 2) * 175, 0, g / 2);
            drawImageRotated(popupImages[10 + g], (80 - 35) + (g % 2) * 90,
                    (105 - 25) + (g / 2) * 65, bottomCenterAnchor, 0);
        }
        for (int g = 0; g < 5; g++) {

            // Each bar has 5 grey slots at x = 65 + 10 * g. The dark segments drawn after them
            // show volume (0 to 5) on the upper bar and gameSpeed (1 to 5) on the lower bar.
            fillRect(0xC3AA7B, (100
                            + 10 * (g)) - 35, 65, 7,
                    15);
            fillRect(0xC3AA7B, (100
                            + 10 * (g)) - 35, 130, 7,
                    15);

        }
        for (int g = 0; g < volume; ++g) {
            fillRect(0x684003, (100 + 10 * g) - 35, 65, 7,
                    15);
        }

        for (int g = 0; g < gameSpeed; ++g) {
            fillRect(0x684003, (100 + 10 * g) - 35, 130, 7,
                    15);
        }
        // The cursor y is 76 for row 0 and 141 for row 1, level with the two bars.
        drawImageRotated(popupImages[8], 20, 105 - 25
                        + settingsRow * 65 - 4, bottomCenterAnchor, 1);
    }
void handleSettingsKey() {
        switch (keyCode) {
            case KEY_SOFT_RIGHT:
                playMusic(7);
                if (returnState != 2) {

                    gameState = 17;
                } else {
                    gameState = returnState;
                }

                // Settings are saved on every exit through -7.
                saveSettings();

                break;
            case UP:
            case KEY_NUM2:
                playMusic(7);
                // There are two rows, so up and down both toggle between 0 and 1.
                settingsRow = (settingsRow + 1) % 2;
                break;
            case LEFT:
            case KEY_NUM4:
                playMusic(7);
                if (settingsRow == 0) {
                    // Adding 5 modulo 6 steps down through 0 to 5 with wraparound, so 0 becomes 5.
                    volume = (volume + 5) % 6;

                    break;
                } else if (settingsRow == 1) {
                    // gameSpeed stays within 1 to 5. Stepping down from 1 wraps to 5, and stepping
                    // up with (gameSpeed % 5) + 1 takes 5 back to 1.
                    if (gameSpeed > 1) {
                        --gameSpeed;
                    } else {
                        gameSpeed = 5;
                    }
                    break;
                } else if (settingsRow == 2) {
                    difficulty = (difficulty + 1) % 2;
                    break;
                }
                break;
            case RIGHT:
            case FIRE:
            case KEY_NUM5:
            case KEY_NUM6:
                if (settingsRow == 0) {
                    volume = (volume + 1) % 6;
                }
                 else if (settingsRow == 1) {
                    gameSpeed = (gameSpeed % 5) + 1;
                }
                playMusic(7);
                break;
            case DOWN:
            case KEY_NUM8:
                playMusic(7);
                settingsRow = (settingsRow + 1) % 2;
                break;
        }
    }

    void drawHelpPage() {


        drawPanel(0xFFF4CA, 0x9A6C0B, 0, 0, PANEL_WIDTH, PANEL_HEIGHT);

        for (int e = 0; e < 4; e++) {
            drawImageRotated(popupImages[14], 10 + (e / 2) * 136,
                    10 + (e % 2) * 175, 0, e / 2);
        }

        // 操作说明
        for (int e = 0; e < 8; e++) {
            if(helpPage == 2 && e==5){
                drawText(0x000000, "数字键[5]：施放吟唱", 15, 25 + e * 18 + 15, 0);
            }
            else{
                // Each page shows 8 lines, so pages 0 to 9 need 80 entries in textLines.
                drawText(0x000000, textLines[e + helpPage * 8], 15,
                    25 + e * 18 + 15, 0);
            }

        }
        graphics.drawString((helpPage + 1) + "/" + 10, 88, 213, Graphics.BOTTOM | Graphics.HCENTER);
    }
        protected void turnHelpPage() {
        switch (keyCode) {
            case KEY_SOFT_RIGHT:
                playMusic(7);
                if (returnState != 2) {
                    gameState = 17;
                } else {
                    gameState = returnState;
                }

                textLines = null;
                break;
            case UP:
            case LEFT:
                playMusic(7);
                // Paging clamps at 0 and 9 and does not wrap.
                --helpPage;
                if (helpPage < 0) {
                    helpPage = 0;
                }
                break;
            case RIGHT:
            case DOWN:
            case FIRE:
                playMusic(7);
                ++helpPage;
                if (helpPage > 9) {
                    helpPage = 9;
                    break;
                }
                break;

        }

    }



void handleEndingKey() {

        switch (keyCode) {
            case FIRE:
            case KEY_NUM5:
                textLines = null;
                unloadAllImages();
                loadImageSet(comboImages, "menu", 0, 13, 0);
                loadImageSet(popupImages, "popup", 0, 0xF, 0);
                currentSkill = -1;
                releaseResources();
                resetPlayer();
                gameState = 2;
                break;

        }
    }

    void drawEndingText() {
        graphics.drawImage(storyImage, 0, 0, 0);
        // textLines must hold at least 10 entries here.
        for (int i = 0; i < 10; i++) {
            drawText(0x000000, textLines[i], 17, 15 + i * 18, 0);
        }
    }

    void drawRegionSelect() {

        playMusic(5);
        ++animTick;
        int labelShiftX = 0;

        int mapX = (PANEL_WIDTH - backgrounds[0].getWidth()) / 2;
        int mapY= (PANEL_HEIGHT - backgrounds[0].getHeight()) / 2;

        fillRect(0x92, 0, 0, PANEL_WIDTH, PANEL_HEIGHT);
        String [] names={ "精灵村","耳语森林", "银杏平原","约束之地", "人鱼之森", "珊瑚怪滩", "许愿山谷","无法进入"};
        // 取文字宽度，防止标签移出屏幕
        if ( (mapX+regionTable[regionIndex*5+2])-font.stringWidth(names[0])/2-5<0) {
            labelShiftX = font.stringWidth(names[0])/2+10-mapX-regionTable[regionIndex*5+2];
        }
        if ( (mapX+regionTable[regionIndex*5+2])+font.stringWidth(names[0])/2+5 >PANEL_WIDTH) {
            labelShiftX = PANEL_WIDTH-font.stringWidth(names[0])/2-10-mapX-regionTable[regionIndex*5+2];
        }
        graphics.drawImage(backgrounds[0], mapX, mapY, 0);
        // 闪烁区域
        if ((animTick / 2) % 2 == 0) {
            // regionTable holds 5 entries per region. Entries 0-1 offset the highlight image,
            // entries 2-3 place the marker and label, and entry 4 is the stage id passed to
            // selectStage.
            graphics.drawImage(backgrounds[2+regionIndex], mapX+ regionTable[regionIndex*5], mapY+
                regionTable[regionIndex*5+1], 0);
        }
        graphics.drawImage(backgrounds[1], mapX+regionTable[regionIndex*5+2], mapY +
          regionTable[regionIndex*5+3]+15+ (animTick / 2) % 2, bottomCenterAnchor);
          // 绘制名字
        drawLabel(names[regionIndex], labelShiftX + (mapX+regionTable[regionIndex*5+2]), mapY +
            regionTable[regionIndex*5+3] + (animTick / 2) % 2-20);
        // The extra label on a locked region blinks in 4-frame steps.
        if(unlocked[regionIndex] == false){
            if (((animTick / 4) % 2) == 0) {
                drawLabel(names[7], labelShiftX + (mapX+regionTable[regionIndex*5+2]), mapY +
                 regionTable[regionIndex*5+3] +  (animTick / 2) % 2-20);
            }
        }
     }

 void handleRegionSelectKey() {
        switch (keyCode) {

            case LEFT:
            case KEY_NUM4:
                --regionIndex;
                if (regionIndex < 0) {
                    regionIndex = 6;
                }
                break;
            case RIGHT:
            case KEY_NUM6:
                regionIndex = (byte) ((regionIndex + 1) % 7);
                break;
            case FIRE:
            case KEY_NUM5:
            // Region 3 opens state 28 in mode 2 only when furthestStage is 11 and storyPhase is exactly
            // 52. When gameFlag is not 0 this key does nothing here.
            if(regionIndex==3&&furthestStage==11&&storyPhase== 52){
                if(gameFlag==0){
                    gameMode=2;
                    mode2 = (byte) gameState;
                    gameState = 28;
                }
            break;
            }
                stageIndex =  regionTable[regionIndex*5+4];

            // The override changes stageIndex only. selectStage still receives the stage id from
            // the table.
            if(regionIndex==3&&storyPhase>= 54){
                stageIndex = 17;
            }

                selectStage( regionTable[regionIndex*5+4] );

                break;
        }
    }
    /**
     * Regions 0 and 1 are always open. Each other region opens once storyPhase or furthestStage reaches
     * its threshold, and nothing here locks a region again.
     */
    void updateUnlocks() {
        unlocked[0] = true;
        unlocked[1] = true;

        if(storyPhase >= 35){
            unlocked[2] = true;
         }
        if(storyPhase >= 37){
            unlocked[4] = true;
         }
        if(storyPhase >= 42){
            unlocked[6] = true;
         }
        if(storyPhase >= 52){
            unlocked[3] = true;
         }
        if(furthestStage >= 11){
            unlocked[5] = true;
         }
    }
 void selectStage(int stageId) {

        updateUnlocks();
          // Stage id 0 skips the unlock check. For a locked region gameState stays unchanged, but
          // returnState is still overwritten below.
          if (stageId == 0) {
                gameState = 16;
                clearMapData();
                player.facing = 0;
                loadBackgrounds();
             resetForState();
 } else {
if( unlocked[regionIndex] ){
    gameState = 9;
                 // With stage 17 and storyPhase at 55 or above, progress is rewound to phase 54
                 // before the level restarts.
                 if(stageIndex == 17&&storyPhase>=55){
                     stageStep = 9;
                     storyPhase = 54;
                     eventStep = 10;
                 }
                restartLevel();
}

            }
        returnState = gameState;
    }


 protected void handleGameMenuKey()  {
                // the "saved" notice is closed with the select key
                if( savedNoticeShown){
                    if( (keyCode == KEY_NUM5)||(keyCode == FIRE)){
                        savedNoticeShown = false;
                    }
                    return;
                }

switch (keyCode) {
            case KEY_SOFT_RIGHT:
                gameState = returnState;
                unloadImages(popupImages);
                    break;
case KEY_SOFT_LEFT:
         case FIRE:
                switch (menuCursor) {
                    case 0:
                        gameState = returnState;
                        unloadImages(popupImages);
                        break;
                    case 1:
                        noGoldReturnState = (byte) gameState;
            gameMode = 0;
           mode2 = (byte) gameState;
           gameState = 28;
                        break;
                    case 2:
                    settingsRow = 0;

                        gameState = 7;
                        break;
                    case 3:
                        helpPage = 0;

                        textLines = loadStrings("Help");
                        gameState = 5;
                        break;
                    case 4:
                        unloadAllImages();
                        releaseResources();
                        currentSkill = -1;


                        loadImageSet(comboImages, "menu", 0, 0xD, 0);
                        gameState = 2;
                        menuCursor = 1;
                        break;
                }
                break;
case UP:
                playMusic(7);
                --menuCursor;
                if (menuCursor < 0) {
                    menuCursor = 4;
                }
                break;
case DOWN:
                playMusic(7);
                // The in-game menu has 5 entries that wrap both ways.
                menuCursor = (menuCursor + 1) % 5;
                break;
        }
    }

    void drawGameMenu() {
        // The whole screen is drawn 15 px lower. The translate at the end must undo it, or later
        // frames would drift.
        graphics.translate(0, VIEW_OFFSET_Y);
        paintBackground(stageIndex);
                if (arenaStep != 5) {
            drawCharacters();
        }


        for (int i = 0; i < enemyCount; ++i) {
            drawPickup(i);
        }
        updateAnimation();
        drawExitMarkers();



        drawHud();
        paintOverlay(stageIndex);
        updateRiftEvent();
        drawSkillBar();
        for (int e = 0; e < 5; e++) {
            drawImageRotated(popupImages[7], 19 + 12, 50 + 15 + 22 * e, centerAnchor, 0);
            drawImageRotated(popupImages[2 + e], 19 + 12, 50 + 15 + 22 * e, centerAnchor, 0);
        }
        drawImageRotated(popupImages[8], 19 + 52, 50 + 15 + 22 * menuCursor,
                centerAnchor, 0);
        if (savedNoticeShown) {
            drawLabel("保存完毕.", 88, 110);
        }

        graphics.translate(0, -VIEW_OFFSET_Y);
    }

    void handleDeathMenuKey() {
                switch (keyCode) {
            case KEY_SOFT_LEFT:
            case FIRE:
            case KEY_NUM5:
                switch (menuCursor) {
                    case 0:
                        gameMode = 12;

                        mode2 = (byte) gameState;
                        gameState = 28;
                        break;
                    case 1:
                        gameMode = 1;

                        mode2 = (byte) gameState;
                        gameState = 28;
                        break;
                    case 2:
                         

                        releaseResources();

                        resetForState();

                        unloadAllImages();

                        releaseResources();
                        loadImageSet(comboImages, "menu", 0, 0xD, 0);

                        currentSkill = -1;

                        gameState = 2;
                        break;
                }
                break;

            case UP:
            case DOWN:
            case KEY_NUM2:
            case KEY_NUM8:
                // Both up and down advance through the 3 items, wrapping after item 2.
                menuCursor = (menuCursor + 1) % 3;
                break;
        }
    }

    void drawDeathMenu() {
        graphics.translate(0, VIEW_OFFSET_Y);
        paintBackground(stageIndex);
                // The player's state and animation frame are forced on every frame while this menu
                // is open.
                player.state = 4;


        frameIndex = 10;

        updateAnimation();
        drawExitMarkers();

        paintOverlay(stageIndex);
        drawHud();

        drawSkillBar();



        currentSkill = -1;
        for (int e = 0; e < 3; e++) {
            drawImageRotated(popupImages[7], 19 + 69, 50 + 35 + 22 * e, centerAnchor, 0);
            if (e == 2) {
                // The third row uses popupImages[15] in place of popupImages[2].
                drawImageRotated(popupImages[15], 19 + 69, 50 + 35 + 22 * e, centerAnchor, 0);
            } else {
                drawImageRotated(popupImages[e], 19 + 69, 50 + 35 + 22 * e, centerAnchor, 0);
            }
        }
        drawImageRotated(popupImages[8], 19 + 109, 50 + 35 + 22 * menuCursor,
                centerAnchor, 0);
        graphics.translate(0, -VIEW_OFFSET_Y);
    }

	void drawPropertyMenu()
	{
		// Shifts all drawing down 15 px. The final translate takes it back off, so the order of
		// the two must be kept.
		graphics.translate(0, VIEW_OFFSET_Y);
		paintBackground(stageIndex);
		int y = 0;
		int lineHeight=12;
		if (propertyFocus==0)
			blinkCounter++;
		// Centres the panel on a 176x220 screen. The same width and height figures recur below.
		int leftMargin=(PANEL_WIDTH-propertyImages[0].getWidth())/2;
		y=(PANEL_HEIGHT-propertyImages[0].getHeight()-propertyImages[1].getHeight())/2;
		for (int i=0;i<7;++i)
			graphics.drawImage(propertyImages[1], leftMargin+i*propertyImages[1].getWidth()+2, y, 0);// 第一行装饰
		y+=propertyImages[1].getHeight();
		graphics.drawImage(propertyImages[0], leftMargin, y, 0);//主选项菜单条

		// Tabs 0 and 6 are aligned to the panel edges. Other tabs sit at frame*tileWidth-4, so tab
		// 3 is at leftMargin+3*tileWidth-4.
		int frameX, frameY;
		// 选中高亮按钮
		if (propertyTab==0)
			frameX=leftMargin+2;
		else if (propertyTab==6)
			frameX=leftMargin+7*propertyImages[1].getWidth()-propertyImages[2].getWidth()+2;
		else
			frameX=leftMargin+propertyTab*propertyImages[1].getWidth()-4;
		frameY=y+3;
		graphics.drawImage(propertyImages[2], frameX, frameY-propertyImages[2].getHeight(), 0);
		// Images 3 to 9 and 10 to 16 are two variants per tab, chosen by the parity of
		// blinkCounter. The counter only advances while propertyFocus is 0, so the blink freezes once a tab is
		// entered.
		graphics.drawImage(propertyImages[3+propertyTab+blinkCounter%2*7], frameX+propertyImages[2].getWidth()/2, frameY-propertyImages[2].getHeight()/2+2, centerAnchor);
		if (propertyTab!=1)
			drawImageRotated(textImages[propertyTab], leftMargin+20, frameY+11, 0, 0);// 选项文字
		y=frameY+lineHeight+10;

		if (propertyTab==0)
		{
			// Slot w sits in column w/2 and row w%2, 40 px apart across and 47 px down. Slot 3 is
			// column 1, row 1.
			for (int w=0;w<4;++w)
			{
				//画格子背景
				graphics.drawImage(propertyImages[19], leftMargin+40*(w/2)+30, y+w%2*47+35-10, centerAnchor);
			}
			if (propertyFocus==1)
			{
				graphics.drawImage(propertyImages[20], leftMargin+40*(cursor/2)+30, y+cursor%2*47+35-10, centerAnchor);//选中框
			}

			//画道具图标
			for (int w=0;w<4;++w)
			{
				//有道具的时候画道具
				if (player.equippedItems[w]>=0)
					graphics.drawImage(itemImages[player.equippedItems[w]], leftMargin+40*(w/2)+30, y+w%2*47+35-10, centerAnchor);
				// An equippedInlays value of 16 or more adds the clock overlay on top of the item.
				if (player.equippedInlays[w]>=16)
					graphics.drawImage(itemImages[47], leftMargin+40*(w/2)+30, y+w%2*47+35-10, centerAnchor);//时钟
			}
			fillRoundRect(15712408, leftMargin+92, y-10, PANEL_WIDTH-leftMargin-leftMargin-92-10, 110, 10, 8);
			drawDottedRoundRect(16775901, leftMargin+93, y-10+1, PANEL_WIDTH-leftMargin-leftMargin-92-10-4, 107, 10, 8);
			if (propertyFocus==1&&player.equippedItems[cursor]>=0)
			{
				drawImageRotated(itemTextImages[player.equippedItems[cursor]], leftMargin+105, y+10-13, 0, 0);//道具说明
				if (player.equippedItems[cursor]>=16&&player.equippedItems[cursor]!=29)
				{
					if (player.equippedItems[cursor]>29&&player.equippedItems[cursor]<36)
					{
						// itemStats holds five values per item id, at id*5 to id*5+4. A value of 100
						// or more switches the label to textImages[9], and only the remainder mod
						// 100 is drawn, so 115 shows as 15.
						if (itemStats[player.equippedItems[cursor]*5]<100)
							drawImageRotated(textImages[11], leftMargin+97, y+12+0, 0, 0);
						else
							drawImageRotated(textImages[9], leftMargin+97, y+12+0, 0, 0);
						drawNumber(propertyImages[18], itemStats[player.equippedItems[cursor]*5]%100, PANEL_WIDTH-leftMargin-15, y+12+0+2, 7, 7, 9, 1);
						if (itemStats[player.equippedItems[cursor]*5+1]<100)
							drawImageRotated(textImages[12], leftMargin+97, y+12+14, 0, 0);
						else
							drawImageRotated(textImages[9], leftMargin+97, y+12+14, 0, 0);
						drawNumber(propertyImages[18], itemStats[player.equippedItems[cursor]*5+1]%100, PANEL_WIDTH-leftMargin-15, y+12+14+2, 7, 7, 9, 1);
					}
				}
				else
				{
					if (cursor<2)
						drawImageRotated(textImages[11], leftMargin+97, y+12+0, 0, 0);
					else
						drawImageRotated(textImages[12], leftMargin+97, y+12+0, 0, 0);
					drawNumber(propertyImages[18], itemStats[player.equippedItems[cursor]*5+cursor/2], PANEL_WIDTH-leftMargin-15, y+12+0+2, 7, 7, 9, 1);
					drawImageRotated(textImages[7], leftMargin+97, y+12+14, 0, 0);
					drawNumber(propertyImages[18], itemStats[player.equippedItems[cursor]*5+4], PANEL_WIDTH-leftMargin-15, y+12+14+2, 7, 7, 9, 1);
				}
				if (player.equippedInlays[cursor]>15)
				{
					drawImageRotated(itemTextImages[player.equippedInlays[cursor]], leftMargin+105, y+18+28, 0, 0);//追加说明
					int line=0;
					for (int k=0;k<5;k++)
					{
						if (itemStats[player.equippedInlays[cursor]*5+k]>0)
						{
							drawImageRotated(textImages[29+k], leftMargin+97, y+18+(3+line)*14, 0, 0);
							drawNumber(propertyImages[18], itemStats[player.equippedInlays[cursor]*5+k], PANEL_WIDTH-leftMargin-15, y+18+(3+line)*14+2, 7, 7, 9, 1);
							line++;
						}
					}
				}
			}
			drawNumber(effectImages[0], 1, leftMargin+7, y+114-lineHeight+2, 8, 8, 10, 0);
			drawImageRotated(textImages[35], leftMargin+17, y+114-lineHeight, 0, 0);
			drawNumber(effectImages[0], 3, leftMargin+50, y+114-lineHeight+2, 8, 8, 10, 0);
			drawImageRotated(textImages[2], leftMargin+60, y+114-lineHeight, 0, 0);
		}
		else if (propertyTab==1)
		{
			// The stats tab starts 10 px higher than the other tabs.
			y=y-10;
			if (propertyFocus==1)
			{
				// Highlights the selected right-hand row. Those rows are 24 px apart, while the
				// left column uses 21 px.
				fillRect(15712408, 88, y+cursor*24, 88-leftMargin-25+2, 13);
				if (player.statPoints>0)
				{
					drawNumber(effectImages[0], 1, PANEL_WIDTH-leftMargin-10, y+cursor*24+2, 7, 8, 10, 1);
					drawClippedImage(PANEL_WIDTH-leftMargin-10-14, y+cursor*24+2, propertyImages[18], 79, 0, 7, 9);
				}
			}

			for (int i=0;i<6;++i)
			{
				drawImageRotated(textImages[7+i], leftMargin+12, y+i*21, 0, 0);
			}
			for (int i=0;i<4;++i)
			{
				drawImageRotated(textImages[13+i], 90, y+i*24, 0, 0);
			}
			drawImageRotated(textImages[1], 90, y+105, 0, 0);
			drawStrokedLine(13215083, leftMargin+80, y-5, leftMargin+80, PANEL_HEIGHT-(PANEL_HEIGHT-propertyImages[0].getHeight()-propertyImages[1].getHeight())/2-10, 1);
			drawStrokedLine(13215083, leftMargin+80, y+96-(24-lineHeight)/2, PANEL_WIDTH-leftMargin-10, y+96-(24-lineHeight)/2, 1);
			// maxHp and maxMp are recomputed on every paint of this tab. Example:
			// level 3 and vitality 2 give 150+14+14 = 178.
			player.maxHp=150+(player.level-1)*7+7*player.vitality;
			// 165 and 175 are 33*5 and 35*5, the first stat of items 33 and 35. Their bonus counts
			// only while each sits in its own slot.
			if (player.equippedItems[2]==33)
				player.maxHp=player.maxHp+itemStats[165]%100;
			if (player.equippedItems[3]==35)
				player.maxHp=player.maxHp+itemStats[175]%100;
			player.maxMp=100+(player.level-1)*7+7*player.spirit;
			drawNumber(propertyImages[18], player.level, leftMargin+80-3, y+0+2, 7, 7, 9, 1);
			drawNumber(propertyImages[18], player.exp, leftMargin+80-3, y+21+2, 7, 7, 9, 1);
			drawNumber(propertyImages[18], player.maxHp, leftMargin+80-3, y+42+2, 7, 7, 9, 1);
			drawNumber(propertyImages[18], player.maxMp, leftMargin+80-3, y+63+2, 7, 7, 9, 1);
			int attackTotal=0;
			if (player.equippedItems[0]>=0||player.equippedItems[0]==29)
			{
				attackTotal=itemStats[player.equippedItems[0]*5];
				if (player.equippedInlays[0]>16)
					attackTotal=attackTotal*(100+itemStats[player.equippedInlays[0]*5+3])/100;
			}
			if (player.equippedItems[1]>=4&&player.equippedItems[1]<=7||player.equippedItems[1]==30)
			{
				if (player.equippedInlays[1]>16)
					attackTotal+=itemStats[player.equippedItems[1]*5]*(100+itemStats[player.equippedInlays[1]*5+3])/100;
				else
					attackTotal+=itemStats[player.equippedItems[1]*5];
			}
			if (player.equippedItems[1]==30)
				attackTotal+=itemStats[player.equippedItems[1]*5];
			if (player.equippedItems[2]==32)
				attackTotal+=itemStats[player.equippedItems[2]*5];
			if (player.equippedItems[3]==34)
				attackTotal+=itemStats[player.equippedItems[3]*5];
			// strength adds one point per 5, with integer division, so 14 strength add 2.
			drawNumber(propertyImages[18], attackTotal+player.baseAttack+player.strength/5, leftMargin+80-3, y+84+2, 7, 7, 9, 1);
			int defenseTotal=0;
			if (player.equippedItems[2]>=8&&player.equippedItems[2]<=11||player.equippedItems[2]==32||player.equippedItems[2]==33)
			{
				defenseTotal=itemStats[player.equippedItems[2]*5+1];
				if (player.equippedInlays[2]>=16)
					defenseTotal=defenseTotal*(100+itemStats[player.equippedInlays[2]*5+1])/100;
			}
			if (player.equippedItems[3]>=12&&player.equippedItems[3]<=15||player.equippedItems[3]==34||player.equippedItems[3]==35)
			{
				if (player.equippedInlays[3]>=16)
					defenseTotal+=itemStats[player.equippedItems[3]*5+1]*(100+itemStats[player.equippedInlays[3]*5+1])/100;
				else
					defenseTotal+=itemStats[player.equippedItems[3]*5+1];
			}
			if (player.equippedItems[1]==30||player.equippedItems[1]==31)
				defenseTotal+=itemStats[player.equippedItems[1]*5+1];
			// defense adds one point per 5, rounded down.
			drawNumber(propertyImages[18], defenseTotal+player.baseDefense+player.defense/5, leftMargin+80-3, y+105+2, 7, 7, 9, 1);
			drawNumber(propertyImages[18], player.strength, PANEL_WIDTH-leftMargin-25, y+0+2, 7, 7, 9, 1);
			drawNumber(propertyImages[18], player.vitality, PANEL_WIDTH-leftMargin-25, y+24+2, 7, 7, 9, 1);
			drawNumber(propertyImages[18], player.defense, PANEL_WIDTH-leftMargin-25, y+48+2, 7, 7, 9, 1);
			drawNumber(propertyImages[18], player.spirit, PANEL_WIDTH-leftMargin-25, y+72+2, 7, 7, 9, 1);
			if (player.statPoints>0)
			{
				drawNumber(effectImages[0], player.statPoints, PANEL_WIDTH-leftMargin-12, y+105+2, 9, 8, 10, 1);
			}
			else
			{
				drawNumber(propertyImages[18], player.statPoints, PANEL_WIDTH-leftMargin-12, y+105+2, 7, 7, 9, 1);
			}
		}
		else if (propertyTab==2)
		{
			int y1=y-3;
			for (int i=0;i<2;++i)
			{
				graphics.drawImage(propertyImages[19], leftMargin+30, y1+50*i+30, centerAnchor);
			}
			if (propertyFocus==1)
			{
				graphics.drawImage(propertyImages[20], leftMargin+30, y1+50*scrollOffset+30, centerAnchor);
			}

			// scrollOffset is the screen row (0 or 1) of the cursor item, so row scrollOffset+i
			// shows item cursor+i. With cursor 5 on row 1, items 4 and 5 are visible. Starting at
			// 1-inventorySize covers every possible offset.
			for (int i=1-player.inventorySize;i<2;++i)
			{
				if (scrollOffset+i>=0&&scrollOffset+i<2)
				{
					// The slot number is shown 1-based.
					drawText(10120203, ""+(cursor+i+1), leftMargin+30, y1+50*(scrollOffset+i)+30-lineHeight/2, Graphics.TOP | Graphics.HCENTER);
					if (cursor+i<player.itemCount)
					{
						graphics.drawImage(itemImages[player.inventory[cursor+i]], leftMargin+30, y1+50*(scrollOffset+i)+30, centerAnchor);
						if (player.inventory[cursor+i]>=16&&player.inventory[cursor+i]!=29)
						{
							if (player.inventory[cursor+i]<21)
							{
								drawImageRotated(itemTextImages[player.inventory[cursor+i]], leftMargin+60, y1+50*(scrollOffset+i)+60-45, 0, 0);
								for (int j=0;j<5;++j)
								{
									if (itemStats[player.inventory[cursor+i]*5+j]>0)
									{
										drawImageRotated(textImages[29+j], leftMargin+60, y1+50*(scrollOffset+i)+60-30, 0, 0);
										drawNumber(propertyImages[18], itemStats[player.inventory[cursor+i]*5+j], leftMargin+60+30, y1+50*(scrollOffset+i)+60-30+2, 7, 7, 9, 0);
									}
								}
								drawImageRotated(textImages[36], leftMargin+60+50, y1+50*(scrollOffset+i)+60-45, 0, 0);
							}
							else if (player.inventory[cursor+i]<27)
							{
								int m=0;
								drawImageRotated(itemTextImages[player.inventory[cursor+i]], leftMargin+60, y1+50*(scrollOffset+i)+60-45, 0, 0);
								for (int j=0;j<5;++j)
								{
									if (itemStats[player.inventory[cursor+i]*5+j]>0)
									{
										drawImageRotated(textImages[29+j], leftMargin+50*(m%2)+60, y1+50*(scrollOffset+i)+60-15*(2-m/2), 0, 0);
										drawNumber(propertyImages[18], itemStats[player.inventory[cursor+i]*5+j], leftMargin+60+50*(m%2)+30, y1+50*(scrollOffset+i)+60-15*(2-m/2)+2, 7, 7, 9, 0);
										m++;
									}
								}
								drawImageRotated(textImages[36], leftMargin+60+50, y1+50*(scrollOffset+i)+60-45, 0, 0);
							}
							else if (player.inventory[cursor+i]<29)
							{
								int m=0;
								drawImageRotated(itemTextImages[player.inventory[cursor+i]], leftMargin+60, y1+50*(scrollOffset+i)+60-45, 0, 0);
								for (int j=0;j<5;++j)
								{
									if (itemStats[player.inventory[cursor+i]*5+j]>0)
									{
										drawImageRotated(textImages[29+j], leftMargin+50*((m+1)%2)+60, y1+50*(scrollOffset+i)+60-15*(3-(m+1)/2), 0, 0);
										drawNumber(propertyImages[18], itemStats[player.inventory[cursor+i]*5+j], leftMargin+60+50*((m+1)%2)+30, y1+50*(scrollOffset+i)+60-15*(3-(m+1)/2)+2, 7, 7, 9, 0);
										m++;
									}
								}
								drawImageRotated(textImages[36], leftMargin+60+50, y1+50*(scrollOffset+i)+60-45, 0, 0);
							}
							else if (player.inventory[cursor+i]<36)
							{
								if (itemStats[player.inventory[cursor+i]*5]<100)
									drawImageRotated(textImages[11], leftMargin+60+50, y1+50*(scrollOffset+i)+60-45, 0, 0);
								else
									drawImageRotated(textImages[9], leftMargin+60+50, y1+50*(scrollOffset+i)+60-45, 0, 0);
								drawNumber(propertyImages[18], itemStats[player.inventory[cursor+i]*5]%100, leftMargin+60+50+30, y1+50*(scrollOffset+i)+60-45+2, 7, 7, 9, 0);
								drawImageRotated(textImages[12], leftMargin+60, y1+50*(scrollOffset+i)+60-30, 0, 0);
								drawNumber(propertyImages[18], itemStats[player.inventory[cursor+i]*5+1], leftMargin+60+30, y1+50*(scrollOffset+i)+60-30+2, 7, 7, 9, 0);
								drawImageRotated(textImages[7], leftMargin+60+50, y1+50*(scrollOffset+i)+60-30, 0, 0);
								drawNumber(propertyImages[18], itemStats[player.inventory[cursor+i]*5+4], leftMargin+60+50+30, y1+50*(scrollOffset+i)+60-30+2, 7, 7, 9, 0);
							}
							else
							{
								drawImageRotated(itemTextImages[player.inventory[cursor+i]], leftMargin+60, y1+50*(scrollOffset+i)+60-45, 0, 0);
							}
						}
						else
						{
							drawImageRotated(itemTextImages[player.inventory[cursor+i]], leftMargin+60, y1+50*(scrollOffset+i)+60-45, 0, 0);
							// The entry inventorySize places after a slot holds that slot's
							// add-on id. Above 15 it gets the clock overlay and its own text.
							if (player.inventory[cursor+i+player.inventorySize]>15)
							{
								graphics.drawImage(itemImages[47], leftMargin+30, y1+50*(scrollOffset+i)+30, centerAnchor);//时钟
								drawClippedImage(leftMargin+87, y1+50*(scrollOffset+i)+60-45+2, propertyImages[18], 79, 0, 6, 9);
								drawImageRotated(itemTextImages[player.inventory[cursor+i+player.inventorySize]], leftMargin+95, y1+50*(scrollOffset+i)+60-45, 0, 0);
							}
							if (itemStats[player.inventory[cursor+i]*5]>0)
							{
								drawImageRotated(textImages[11], leftMargin+60, y1+50*(scrollOffset+i)+60-30, 0, 0);
								drawNumber(propertyImages[18], itemStats[player.inventory[cursor+i]*5], leftMargin+60+30, y1+50*(scrollOffset+i)+60-30+2, 7, 7, 9, 0);
							}
							else
							{
								drawImageRotated(textImages[12], leftMargin+60, y1+50*(scrollOffset+i)+60-30, 0, 0);
								drawNumber(propertyImages[18], itemStats[player.inventory[cursor+i]*5+1], leftMargin+60+30, y1+50*(scrollOffset+i)+60-30+2, 7, 7, 9, 0);
							}
							drawImageRotated(textImages[7], leftMargin+60+50, y1+50*(scrollOffset+i)+60-30, 0, 0);
							drawNumber(propertyImages[18], itemStats[player.inventory[cursor+i]*5+4], leftMargin+60+50+30, y1+50*(scrollOffset+i)+60-30+2, 7, 7, 9, 0);
						}

						// The chain overlay shows when ids below 16, or from 29 to 35, need a
						// level (stat 4) above player.level. It always shows for ids 16 to 28 and
						// 36 and up.
						if (player.inventory[cursor+i]<16&&player.level<itemStats[player.inventory[cursor+i]*5+4]
								||player.inventory[cursor+i]>28&&player.inventory[cursor+i]<36&&player.level<itemStats[player.inventory[cursor+i]*5+4]
								||player.inventory[cursor+i]>=36||player.inventory[cursor+i]>=16&&player.inventory[cursor+i]<=28)
							graphics.drawImage(itemImages[45], leftMargin+30, y1+50*(scrollOffset+i)+30, centerAnchor);//锁链

						drawImageRotated(itemTextImages[player.inventory[cursor+i]], leftMargin+60, y1+50*(scrollOffset+i)+60-45, 0, 0);
					}
					drawStrokedLine(13215083, leftMargin+55, y1+50*(scrollOffset+i)+50, PANEL_WIDTH-leftMargin-10, y1+50*(scrollOffset+i)+50, 1);
				}
			}
			if (cursor>1)
				drawClippedImage(leftMargin+30-4, y1+3, hudImages[10], 12, 0, 9, 9);
			if (cursor<player.inventorySize-1)
				drawClippedImage(leftMargin+30-4, y1+50+52, hudImages[10], 21, 0, 9, 9);
			if (player.itemCount>0)
			{
				drawNumber(effectImages[0], 1, leftMargin+35, y1+117-lineHeight+2, 8, 8, 10, 0);
				drawImageRotated(textImages[34], leftMargin+45, y1+117-lineHeight, 0, 0);
				drawNumber(effectImages[0], 3, leftMargin+85, y1+117-lineHeight+2, 8, 8, 10, 0);
				drawImageRotated(textImages[35], leftMargin+95, y1+117-lineHeight, 0, 0);
			}
		}
		else if (propertyTab==3)
		{
			// This tab forces mode back to 0, so no selection state is kept here.
			propertyFocus=0;
			if (player.skillGrades[0]==0)
			{
				propertyFocus=0;
				graphics.drawImage(hudImages[12], leftMargin+35, y+30, centerAnchor);
				graphics.drawImage(hudImages[0], leftMargin+35, y+30, centerAnchor);
				drawText(10120203, "同伴还未找到！", leftMargin+50, y+36, Graphics.TOP | Graphics.LEFT);
			}
			else
			{
				drawText(10120203, "艾米", leftMargin+35, y+10, Graphics.TOP | Graphics.HCENTER);
				graphics.drawImage(hudImages[11], leftMargin+35, y+40, centerAnchor);
				graphics.drawImage(hudImages[0], leftMargin+35, y+40, centerAnchor);
				graphics.drawImage(textImages[17], leftMargin+70, y+40, 0);
				// The companion level is (player.level-1)/3+1. Player level 7 gives level 3, shown
				// with the value 21*3+30 = 93.
				drawNumber(propertyImages[18], 21*((player.level-1)/3+1)+30, leftMargin+130, y+40+2, 7, 7, 9, 0);
				drawImageRotated(textImages[7], leftMargin+20, y+60, 0, 0);
				drawNumber(propertyImages[18], (player.level-1)/3+1, leftMargin+47, y+60+2, 7, 7, 9, 0);
				drawText(10120203, "自动回复等级:10", 88, y+90, Graphics.TOP | Graphics.HCENTER);
			}
			drawStrokedLine(13215083, leftMargin+10, y+80, PANEL_WIDTH-leftMargin-10, y+80, 1);
		}
		else if (propertyTab==4)
		{
			int x=leftMargin+2;
			// Keeps the cursor row within the three visible rows and the cursor from 1 to
			// volume-1, so slot 0 is never listed.
			if (scrollOffset<0)
				scrollOffset=0;
			else if (scrollOffset>2)
				scrollOffset=2;
			if (cursor<1)
			{
				cursor=1;
			}
			else if (cursor>player.slotCount-1)
				cursor=player.slotCount-1;

			graphics.drawImage(textImages[7], x+110, y+10, bottomCenterAnchor);
			drawClippedImage(x+140-12, y+10-13, textImages[1], 24, 0, 26, 13);
			for (int i=0;i<3;++i)
			{
				graphics.drawImage(hudImages[11], x+30, y+30*i+20, centerAnchor);
			}
			if (propertyFocus==1)
			{
				graphics.drawImage(hudImages[12], x+30, y+30*scrollOffset+20, centerAnchor);
				fillRect(15712408, x+50, y+30*scrollOffset+20-lineHeight/2-2, 93, lineHeight+4);
				if (player.skillPoints>0)
				{
					drawNumber(effectImages[0], 1, PANEL_WIDTH-x-14, y+30*scrollOffset+20-lineHeight/2+1, 7, 8, 10, 0);
					drawClippedImage(PANEL_WIDTH-x-15-7, y+30*scrollOffset+20-lineHeight/2+1, propertyImages[18], 79, 0, 7, 9);
				}
			}

			// Row scrollOffset+i shows slot cursor+i, and only rows 0 to 2 are drawn.
			for (int i=1-player.slotCount;i<3;++i)
			{
				if (scrollOffset+i>=0&&scrollOffset+i<3)
				{
					graphics.drawImage(hudImages[cursor+i], x+30, y+30*(scrollOffset+i)+20, centerAnchor);
					graphics.drawImage(textImages[21+cursor+i], x+55, y+30*(scrollOffset+i)+20-lineHeight/2, 0);
					drawNumber(propertyImages[18], player.skillGrades[cursor+i], x+110, y+30*(scrollOffset+i)+20-lineHeight/2+2, 7, 7, 9, 1);
					drawNumber(propertyImages[18], player.skillLevels[cursor+i], x+140, y+30*(scrollOffset+i)+20-lineHeight/2+2, 7, 7, 9, 1);
				}
			}
			drawStrokedLine(13215083, x+35, y+60+36, PANEL_WIDTH-x-10, y+60+36, 1);
			// Arrows appear only when slots above or below are scrolled out of view.
			if (cursor-scrollOffset>1)
				drawClippedImage(x+30-4, y+1, hudImages[10], 12, 0, 9, 9);
			if (cursor<player.slotCount+scrollOffset-3)
				drawClippedImage(x+30-4, y+60+35, hudImages[10], 21, 0, 9, 9);

			drawImageRotated(textImages[1], x+80, y+100, 0, 0);
			if (player.skillPoints>0)
			{
				drawNumber(effectImages[0], player.skillPoints, PANEL_WIDTH-x-17, y+100+2, 9, 8, 10, 1);
			}
			else
			{
				drawNumber(propertyImages[18], player.skillPoints, PANEL_WIDTH-x-17, y+100+2, 7, 7, 9, 0);
			}
		}
		else if (propertyTab==5)
		{
			// This tab forces mode back to 0 and has no selection.
			propertyFocus=0;
			// 12 empty cells in a 4x3 grid at a 35 px pitch. The first player.questItemCount cells are
			// then filled.
			for (int i=0;i<12;++i)
			{
				graphics.drawImage(propertyImages[21], leftMargin+i%4*35+30, y+i/4*35+20, centerAnchor);
			}
			for (int i=0;i<player.questItemCount;++i)
			{
				graphics.drawImage(itemImages[38], leftMargin+i%4*35+30, y+i/4*35+20, centerAnchor);
			}
		}
		else if (propertyTab==6)
		{
			String[] quests={
				"杀死树怪",
				"找'卡米尔'",
				"杀死人鱼",
				"降温的原因",
				"杀死冰精灵",
				"最后的约束",
			};
			// Worked example: questState 32 gives lastQuest 2 (the third quest) and questStatus 2,
			// so all three entries are listed and all are marked done. A value below 10 gives
			// lastQuest -1, and the tab returns before drawing anything.
			int lastQuest=questState/10-1;
			int questStatus=questState%10;
			if (lastQuest<0)
				return;
			// Clamps the cursor and row so they never point past the latest quest.
			if (cursor>lastQuest)
			{
				cursor=lastQuest;
			}
			if (scrollOffset>lastQuest)
			{
				scrollOffset=lastQuest;
			}
			if (propertyFocus<2)
			{
				drawStrokedLine(13215083, leftMargin+10, y+8, PANEL_WIDTH-leftMargin-10, y+8, 1);
				if (propertyFocus==1)
				{
					// Each quest row is 2*(lineHeight+3) = 30 px tall, and up to three rows are
					// visible.
					fillRect(15712408, leftMargin+10, y+11+scrollOffset*2*(lineHeight+3), PANEL_WIDTH-2*leftMargin-20, 2*(lineHeight+3)-2);
				}
				// Row scrollOffset+i shows quest cursor+i. Entries past lastQuest are skipped.
				for (int i=0-lastQuest;i<3;++i)
				{
					if (scrollOffset+i>=0&&scrollOffset+i<3&&cursor+i<lastQuest+1)
					{
						drawStrokedLine(13215083, leftMargin+10, y+10+(scrollOffset+i+1)*2*(lineHeight+3), PANEL_WIDTH-leftMargin-10,
								y+10+(scrollOffset+i+1)*2*(lineHeight+3), 1);
						// Names shorter than 8 characters fit on one line.
						if (quests[cursor+i].length()<8)
							drawText(10120203, ""+(cursor+i+1)+"."+quests[cursor+i], leftMargin+10, (scrollOffset+i)*2*(lineHeight+3)+y+10+(lineHeight+3)/2, 0);
						else
						{
							// 较长的任务名分两行显示
							drawText(10120203, quests[cursor+i].substring(0, 6), leftMargin+10, (scrollOffset+i)*2*(lineHeight+3)+y+10+3, 0);
							drawText(10120203, quests[cursor+i].substring(6), leftMargin+20, (scrollOffset+i)*2*(lineHeight+3)+y+10+lineHeight+3, 0);
						}
						// Quests before the latest one always show as done. The latest one shows
						// as done only when its status digit is 2.
						if (cursor+i<=lastQuest&&(cursor+i<lastQuest||questStatus==2))
						{
							drawText(10120203, "完成", PANEL_WIDTH-leftMargin-10, 2*(scrollOffset+i)*(lineHeight+3)+y+10+lineHeight+1, Graphics.TOP | Graphics.RIGHT);
						}
					}
				}
				if (cursor-scrollOffset>0)
					drawClippedImage(88, y+1, hudImages[10], 12, 0, 9, 9);
				if (cursor<lastQuest+scrollOffset-1)
					drawClippedImage(88, 6*(lineHeight+3)+y+10+lineHeight-6, hudImages[10], 21, 0, 9, 9);
			}
		}
		graphics.translate(0, -VIEW_OFFSET_Y);
	}

	protected void handlePropertyMenuKey() {
		// Star or soft key -7 closes the menu from any mode. It frees the menu image sets, reloads
		// hero and effect images and restores the state saved in returnState.
		if (keyCode == KEY_STAR || keyCode == KEY_SOFT_RIGHT) {
			unloadImages(propertyImages);
			unloadImages(itemTextImages);
			unloadImages(itemImages);
			unloadImages(textImages);
			loadStageItemImages(stageIndex);
			currentSkill = -1;
			loadImageSet(heroImages, "Hero", 0, 32, 0);
			loadImageSet(effectImages, "effort", 0, 15, 0);
			gameState = returnState;
			
			scrollOffset = 0;
			cursor = 0;
			propertyFocus = 0;
		} else if (propertyFocus == 0) {
			switch (keyCode) {
			case KEY_SOFT_RIGHT:
			case KEY_STAR:
				unloadImages(propertyImages);
				unloadImages(itemTextImages);
				unloadImages(itemImages);
				unloadImages(textImages);
				loadStageItemImages(stageIndex);
				currentSkill = -1;
				loadImageSet(heroImages, "Hero", 0, 32, 0);
				loadImageSet(effectImages, "effort", 0, 15, 0);
				gameState = returnState;
				scrollOffset = 0;
				cursor = 0;
				break;
			case LEFT:
			case KEY_NUM4:
				propertyTab--;
				if (propertyTab < 0) {
					propertyTab = 6;
				}
				scrollOffset = 0;
				cursor = 0;
				if (propertyTab == 6) {
					cursor = 7;
					scrollOffset = 2;
				}
				break;
			case RIGHT:
			case KEY_NUM6:
				// Tabs run 0..6 and wrap both ways. Tab 6 opens scrolled to cursor 7.
				propertyTab = (propertyTab + 1) % 7;
				scrollOffset = 0;
				cursor = 0;
				if (propertyTab == 6) {
					cursor = 7;
					scrollOffset = 2;
				}
				break;
			case DOWN:
			case KEY_NUM8:
				propertyFocus = 1;
				break;
			}
		} else if (propertyFocus == 1) {
			switch (propertyTab) {
			case 0:
				switch (keyCode) {
				case UP:
				case KEY_NUM2:
					// Equipment is a 2x2 grid with cursor = column*2 + row, so cursor%2 is the row
					// and cursor/2 the column. Up from the top row returns to the tab bar.
					if (cursor % 2 > 0) {
						cursor--;
					} else {
						propertyFocus = 0;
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
					player.equippedItems[cursor] = -1;
					player.equippedInlays[cursor] = -1;
					break;
				case KEY_NUM3:
					// Inventory ids sit at [0, capacity) and their values at the same index plus
					// inventorySize. Moving to the bag is refused once it holds 10 items.
					if (player.itemCount >= 10)
						break;
					player.inventory[player.itemCount] = player.equippedItems[cursor];
					player.inventory[player.itemCount + player.inventorySize] = player.equippedInlays[cursor];
					player.equippedItems[cursor] = -1;
					player.equippedInlays[cursor] = -1;
					player.itemCount++;
					break;
				}
				break;
			case 1:
				switch (keyCode) {
				case UP:
				case KEY_NUM2:
					cursor--;
					if (cursor < 0) {
						propertyFocus = 0;
						cursor = 0;
					}
					break;
				case DOWN:
				case KEY_NUM8:
					cursor = (cursor + 1) % 4;
					break;
				case FIRE:
				case KEY_NUM5:
					if (player.statPoints == 0) {
						break;
					}
					player.statPoints--;
					if (cursor == 0) {
						player.strength++;
					} else if (cursor == 1) {
						player.vitality++;
					} else if (cursor == 2) {
						player.defense++;
					} else if (cursor == 3) {
						player.spirit++;
					}
					break;
				}
				break;
			case 2:
				switch (keyCode) {
				case UP:
				case KEY_NUM2:
					if (cursor == 0) {
						propertyFocus = 0;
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
					if (cursor > player.itemCount - 1) {
						break;
					} else if (((player.inventory[cursor] < 16) && (player.level >= itemStats[player.inventory[cursor] * 5 + 4]))
							|| ((player.inventory[cursor] > 28 && player.inventory[cursor] < 36) && (player.level >= itemStats[player.inventory[cursor] * 5 + 4]))) {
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
						previousId = player.equippedItems[slot];
						previousValue = player.equippedInlays[slot];
						player.equippedItems[slot] = player.inventory[cursor];
						player.equippedInlays[slot] = player.inventory[cursor + player.inventorySize];
						if (previousId >= 0) {
							player.inventory[cursor] = previousId;
							player.inventory[cursor + player.inventorySize] = previousValue;
						} else {
							// With the slot empty, the last bag entry fills the hole, so bag order
							// is not kept.
							player.inventory[cursor] = player.inventory[player.itemCount - 1];
							player.inventory[cursor + player.inventorySize] = player.inventory[player.itemCount - 1 + player.inventorySize];
							player.inventory[player.itemCount - 1 + player.inventorySize] = 0;
							player.itemCount--;
						}
					}
					break;
				case KEY_NUM3:
					if (cursor > player.itemCount - 1) {
						break;
					}
					// Item 37 cannot be dropped.
					if (player.inventory[cursor] == 37) {
						break;
					}
					if (player.itemCount > cursor + 1) {
						player.inventory[cursor] = player.inventory[player.itemCount - 1];
						player.inventory[cursor + player.inventorySize] = player.inventory[player.itemCount - 1 + player.inventorySize];
						player.inventory[player.itemCount - 1 + player.inventorySize] = 0;
					}
					player.itemCount--;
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
				if (cursor > player.inventorySize - 1) {
					cursor = player.inventorySize - 1;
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
						propertyFocus = 0;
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
					if (storyFlags[0]) {
						storyFlags[5] = true;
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
				if (cursor > player.slotCount - 1) {
					cursor = player.slotCount - 1;
				}
				break;
			case 6:
				switch (keyCode) {
				case UP:
				case KEY_NUM2:
					if (cursor == 0) {
						propertyFocus = 0;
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

	protected void drawExitMarkers() {
		// Markers appear only once every enemy is finished.
		if (finishedCount < enemyCount) {
			return;
		}
		// Exit rows are groups of 5 ints: [0] is the step, [1] the world x.
		for (int i = 0; i < exitTable[stageIndex].length / 5; i++) {
			if (exitTable[stageIndex][i * 5] == stageStep) {
				if (stageIndex > 1 && stageIndex < 5) {
					drawImageRotated(doorImages[3], exitTable[stageIndex][i * 5 + 1] - cameraX, groundY + 5, centerAnchor, 4 + animTick % 2);
				} else {
					drawImageRotated(effectImages[3 + animTick % 3], exitTable[stageIndex][i * 5 + 1] - cameraX, groundY - 100, centerAnchor, 0);
				}
			}
		}
	}

	void setPlatform(int i, int hitState, int centerX, int x, int y, int swingPhase, int flip) {
		// An empty platform slot is left untouched.
		if (platforms[i] == null) {
			return;
		}
		platforms[i].hitState = hitState;
		platforms[i].centerX = centerX;
		platforms[i].x = x;
		platforms[i].y = y;
		platforms[i].swingPhase = swingPhase;
		platforms[i].flip = flip;
	}

	void updatePlatforms() {
		for (int i = 0; i < 1; i++) {
			if (platforms[i] == null) {
				continue;
			}
			if (((stageIndex == 1) || (stageIndex == 7))) {
				// A hit needs the player in an attack state on an active frame, with the platform
				// within 1..77 px ahead in the facing direction and within 35 px vertically. hitState values
				// of 2 or more mean a hit is already playing.
				if ((((player.state == 5 || player.state == 6 || player.state == 7)
						&& (frameIndex == 2 || frameIndex == 3 || frameIndex == 7 || frameIndex == 8 || (frameIndex > 11 && frameIndex < 15) || (frameIndex > 22 && frameIndex < 26)))
						|| (player.state == 9 && (frameIndex == 3 || frameIndex == 4)))
						&& ((player.facing == 1 && player.playerX - platforms[i].x > 0 && player.playerX - platforms[i].x < 78) || (player.facing == 0 && platforms[i].x - player.playerX > 0 && platforms[i].x - player.playerX < 78))
						&& Math.abs(platforms[i].y - player.playerY) < 35 && platforms[i].hitState < 2) {
					platforms[i].hitState = 2;
					// Pushes the platform away from the player: facing 0 adds 10 px, facing 1
					// subtracts 10. The swing centre centerX moves 7 px and is clamped to
					// 50..stageWidth-50 (50..302 at 352).
					platforms[i].x += (1 - 2 * player.facing) * 10;
					platforms[i].centerX += (1 - 2 * player.facing) * 7;
					if (platforms[i].centerX > stageWidth - 50) {
						platforms[i].centerX = stageWidth - 50;
					} else if (platforms[i].centerX < 50) {
						platforms[i].centerX = 50;
					}
				} else if (platforms[i].hitState > 4) {
					platforms[i].hitState = 1;
				}
			} else if ((stageIndex == 10) && (stageStep == 8)) {
				platforms[i].hitState = 0;
				platforms[0].x = platforms[i].centerX;
				if (platforms[0].y == -15 + groundY) {
					if (!(player.state == 21 || gameState == 18 || (player.state == 10) || (player.state == 11) || (player.state == 12) || (player.state == 21) || gameState == 25 || gameState == 22)) {
						if (gameState == 17) {
							platforms[0].centerX += 0;
						} else {
							platforms[0].centerX += platforms[0].speed;
						}
					}
					// In story phase 49 the platform stops at stageWidth-70 (282).
					if (storyPhase == 49 && platforms[i].centerX > stageWidth - 70) {
						platforms[i].centerX = stageWidth - 70;
					}
				}
				// Past stageWidth-5 (347) the platform is removed and the player is dropped back
				// to the ground. The return also skips the standing check below, which would
				// otherwise dereference the removed slot.
				if (platforms[0].centerX > stageWidth - 5) {
					platforms[0] = null;
					player.floorY = groundY;
					return;
				}
			}
			if (player.floorY == platforms[i].y - 12 && player.playerY == platforms[i].y - 12 && Math.abs(player.playerX - platforms[i].x) < 20) {
				platforms[0].y = groundY - 15;
			} else {
				platforms[0].y = groundY - 25;
			}
		}
	}

	void alignPlayer() {
		for (int i = 0; i < 1; i++) {
			if (platforms[i] == null) {
				continue;
			}
			if (player.floorY == groundY && player.state != 4 && player.playerY > platforms[i].y) {
				if (Math.abs(player.playerX - platforms[i].x) < 45) {
					if (player.playerX < platforms[i].x) {
						// A grounded player below the platform top is kept 45 px to either side.
						// An exactly equal x is not pushed.
						player.playerX = platforms[i].x - 45;
					} else if (player.playerX > platforms[i].x) {
						player.playerX = platforms[i].x + 45;
					}
				}
			} else if (player.floorY == groundY && Math.abs(player.playerX - platforms[i].x) < 45 && (player.state == 8 || player.state == 15)) {
				if (player.playerY < platforms[i].y && Math.abs(player.playerY - platforms[i].y) < 25 && Math.abs(player.playerX - platforms[i].x) < 25) {
					// Landing from states 8 or 15 within 25 px puts the floor 12 px above the
					// platform top and snaps x to its centre.
					player.floorY = platforms[i].y - 12;
					player.playerX = platforms[i].x;
					player.state = 0;
					frameIndex = 0;
				}
			} else if (player.floorY != groundY && Math.abs(player.playerX - platforms[i].x) < 20) {
				if (player.state == 1 || player.state == 2 || player.state == 7) {
					player.floorY = groundY;
					// Steps the player 20 px off the platform, behind its facing: facing 1 lands
					// at platform x-20, facing 0 at x+20.
					player.playerX = platforms[i].x - (2 * player.facing - 1) * 20;
				} else {
					player.floorY = platforms[i].y - 12;
					player.playerX = platforms[i].x;
				}
			} else if (Math.abs(player.playerX - platforms[i].x) > 20 || (player.state == 15)) {
				player.floorY = groundY;
			}
		}
		if (player.state == 8 && frameIndex >= 9) {
			// Holds frame 8 of the fall until the player is within 45 px of the floor, then lands.
			if (player.playerY < player.floorY && Math.abs(player.playerY - player.floorY) > 45) {
				frameIndex = 8;
			} else {
				player.playerY = player.floorY;
			}
		} else if (player.state == 15 && frameIndex == 27 && player.playerY < player.floorY && Math.abs(player.playerY - groundY) > 30) {
			frameIndex = 26;
		}
		// The states listed here are not pinned to floorY. Every other state is snapped onto it
		// each tick.
		if (((((player.state != 8 && player.state != 25) && player.state != 9) && player.state != 4) && player.state != 3) && player.state != 18 && player.state != 20 && player.state != 19 && player.state != 15 && player.playerY != 400 && player.playerY != player.floorY) {
			player.playerY = player.floorY;
		}
	}

	protected void drawPlatforms() {
		updatePlatforms();
		for (int i = 0; i < 2; i++) {
			if (platforms[i] == null)  {
				continue;
			}
			if (platforms[0].hitState >= 2) {
				drawImageRotated(effectImages[14], platforms[i].x - cameraX, platforms[i].y, bottomCenterAnchor, platforms[i].flip);
				drawImageRotated(effectImages[1 + platforms[i].hitState - 2], (player.facing * 2 - 1) * 16 + platforms[i].x - cameraX, platforms[i].y - 12, centerAnchor, 0);
				platforms[i].hitState++;
			} else {
				drawImageRotated(effectImages[12 + animTick / 2 % 2], platforms[i].x - cameraX, platforms[i].y, bottomCenterAnchor, platforms[i].flip);
			}
			if (platforms[i].hitState == 1) {
				if (!(player.state == 21 || gameState == 18 || (player.state == 10) || (player.state == 11) || (player.state == 12) || (player.state == 13) || (player.state == 14) || gameState == 25 || gameState == 17 || gameState == 22)) {
					platforms[i].swingPhase++;
				}
			}
			// Keeps swingPhase in 0..99. The next line turns it into a triangle wave around centerX: swingPhase=0 gives
			// centerX+50, swingPhase=49 gives centerX-48, swingPhase=50 gives centerX-50, swingPhase=99 gives centerX+48.
			platforms[i].swingPhase %= 100;
			// swings back and forth around the base position over a 100-tick cycle
			platforms[i].x = platforms[i].centerX + 50 - (platforms[i].swingPhase - platforms[i].swingPhase % 50 * (platforms[i].swingPhase / 50) * 2) * 2;
			// updatePlatforms runs before this at the start of each draw, so from the second frame
			// on, the stage 10/8 platform advances centerX by 2 per tick.
			platforms[i].speed = 2;
		}
	}

    protected void paintBackground(int area) {
        // 除特定状态外每帧推进动画计时
        if (player.state != 21 && gameState != 18) {
            animTick++;
        }

        switch (area) {
            case 0:
                graphics.setColor(0xC7F2E7);
                graphics.fillRect(0, -15, PANEL_WIDTH, 120);
                for (int x = 0; x < 18; x++) {
                    // 18 tiles of 11 px cover 198 px, enough for the 176 px view plus the shift of
                    // up to 10 px from cameraX % 11.
                    graphics.drawImage(backgrounds[5], 11 * x - cameraX % 11, 105 + shakeOffset, 0);
                }
                for (int x = 0; x < 4; x++) {
                    graphics.drawImage(backgrounds[3], 20 * x - cameraX, 117 + shakeOffset, 0);
                }
                graphics.drawImage(backgrounds[1], 72 - cameraX, 125 + shakeOffset, 0);
                for (int x = 0; x < 14; x++) {
                    graphics.drawImage(backgrounds[2], 150 + 20 * x - cameraX, 116 + shakeOffset, 0);
                }
                drawImageRotated(backgrounds[1], 429 - cameraX, 125 + shakeOffset, 0, 1);
                for (int x = 0; x < 5; x++) {
                    graphics.drawImage(backgrounds[3], 505 + 20 * x - cameraX, 117 + shakeOffset, 0);
                }
                for (int x = 0; x < 2; x++) {
                    graphics.drawImage(backgrounds[0], x * 342 + 60 - cameraX, 24 + shakeOffset + 40, 0);
                    drawImageRotated(backgrounds[0], x * 342 + 60 + 57 - cameraX, 24 + shakeOffset + 40, 0, 1);
                }
                for (int x = 0; x < 2; x++) {
                    for (int y = 0; y < 7; y++) {
                        graphics.drawImage(backgrounds[6], x * 335 + 17 * y - cameraX - 4, 120 + shakeOffset, 0);
                    }
                    for (int y = 0; y < 6; y++) {
                        graphics.drawImage(backgrounds[7], x * 335 + 9 + 17 * y - cameraX - 4, 125 + shakeOffset, 0);
                    }
                    for (int y = 0; y < 7; y++) {
                        graphics.drawImage(backgrounds[6], x * 335 + 150 + 17 * y - cameraX - 4, 120 + shakeOffset, 0);
                    }
                    for (int y = 0; y < 6; y++) {
                        graphics.drawImage(backgrounds[7], x * 335 + 150 + 9 + 17 * y - cameraX - 4, 125 + shakeOffset, 0);
                    }
                }
                break;
            case 1:
                graphics.setColor(0xC7F2E7);
                graphics.fillRect(0, -15, PANEL_WIDTH, 150);
                // For stage 6 with furthestStage 1, two rows part from world x 400 as riftWidth grows. The
                // two seam pieces show only once riftWidth exceeds 2.
                if (this.stageStep == 6 && this.furthestStage == 1) {
                    graphics.drawImage(backgrounds[2], 364 - cameraX - 36, 120 + 15 + shakeOffset, 0);
                    graphics.drawImage(backgrounds[2], 364 - cameraX + 36, 120 + 15 + shakeOffset, 0);
                    for (int i = 0; i < 6; i++) {
                        graphics.drawImage(backgrounds[0], i * 67 - this.riftWidth - cameraX - 2, 120 + 15 + shakeOffset, 0);
                    }
                    for (int i = 0; i < 6; i++) {
                        graphics.drawImage(backgrounds[0], 400 + i * 67 + this.riftWidth - cameraX - 4, 120 + 15 + shakeOffset, 0);
                    }
                    if (this.riftWidth > 2) {
                        graphics.drawImage(backgrounds[3], 400 - cameraX - this.riftWidth - 49 + 9, 120 + 15 + shakeOffset, 0);
                        graphics.drawImage(backgrounds[4], 400 - cameraX + this.riftWidth - 9 - 4, 120 + 15 + shakeOffset, 0);
                    }
                } else {
                    for (int i = 0; i < 4; i++) {
                        // 4 tiles of 67 px cover the 176 px view plus one tile of scroll.
                        graphics.drawImage(backgrounds[0], i * 67 - cameraX % 67, 120 + 15 + shakeOffset, 0);
                    }
                }
                break;
            case 4:
            case 9:
            case 11:
            case 13:
            case 3:
            case 8:
                if (stageIndex == 8 || stageIndex == 9 || stageIndex == 11) {
                    fillRect(0x010E66, 0, 0 - 15, PANEL_WIDTH, 80);
                    fillRect(0x1A2881, 0, 80, PANEL_WIDTH, 30);
                    fillRect(0x5058C8, 0, 110, PANEL_WIDTH, 22);
                } else {
                    fillRect(0xFC70F6, 0, 0 - 15, PANEL_WIDTH, 80);
                    fillRect(0xFB99FF, 0, 80, PANEL_WIDTH, 30);
                    fillRect(0xF0DAFF, 0, 110, PANEL_WIDTH, 22);
                }
                for (int i = 0; i < 10; i++) {
                    drawImageRotated(backgrounds[1], 0 - (cameraX % 20) + 20 * i, 147 + shakeOffset, 0, 0);
                    drawImageRotated(backgrounds[0], 0 - (cameraX % 20) + 20 * i, 147 - 56 + shakeOffset, 0, 0);
                }
                break;
            case 2:
            case 5:
            case 7:
            case 14:
                if (stageIndex == 7) {
                    fillRect(0x8AB8FF, 0, 0 - 15, PANEL_WIDTH, 70);
                    fillRect(0xA2C9FF, 0, 70, PANEL_WIDTH, 30);
                    fillRect(0xE8F5FF, 0, 100, PANEL_WIDTH, 20);
                } else {
                    fillRect(0x3A3192, 0, 0 - 15, PANEL_WIDTH, 70);
                    fillRect(0x4F42CE, 0, 70, PANEL_WIDTH, 30);
                    fillRect(0x5058C8, 0, 100, PANEL_WIDTH, 20);
                }
                for (int i = 0; i < 3; i++) {
                    drawImageRotated(backgrounds[1], -cameraX % 92 + 92 * i, 75 + shakeOffset, 0, 0);
                    drawImageRotated(backgrounds[1], 46 - cameraX % 92 + 92 * i, 75 + shakeOffset, 0, 1);
                }
                for (int i = 0; i < 10; i++) {
                    graphics.drawImage(backgrounds[0], -cameraX % 20 + 20 * i, 105 + shakeOffset, 0);
                }
                if (stageIndex == 5) {
                    if (stageStep == 2) drawDoor(350, groundY - 32, 0);
                }
                if (stageIndex == 2) {
                    if (stageStep == 0 || stageStep == 3) {
                        // Alternates backgrounds 2 and 3 on each tick.
                        drawImageRotated(backgrounds[(animTick) % 2 + 2], 140 - cameraX, 186 + shakeOffset, this.bottomCenterAnchor, 0);
                    }
                }
                break;
            case 15:
            case 10:
                if (this.stageIndex == 10) {
                    fillRect(0x8870FC, 0, 0 - 15, PANEL_WIDTH, 80);
                    fillRect(0xA399FF, 0, 80, PANEL_WIDTH, 30);
                    fillRect(0xDAE4FF, 0, 110, PANEL_WIDTH, 22);
                } else {
                    fillRect(0x010E66, 0, 0 - 15, PANEL_WIDTH, 95);
                    fillRect(0x1A2881, 0, 80, PANEL_WIDTH, 30);
                    fillRect(0x5058C8, 0, 110, PANEL_WIDTH, 22);
                }
                for (int i = 0; i < 10; i++) {
                    drawImageRotated(backgrounds[0], 0 - (cameraX % 20) + 20 * i, 147 + shakeOffset, 0, 0);
                    drawImageRotated(backgrounds[4], 0 - (cameraX % 20) + 20 * i, 147 - 56 + shakeOffset, 0, 0);
                }
                for (int i = 0; i < 5; i++) {
                    drawImageRotated(backgrounds[1], -cameraX % 50 + 50 * i, 136 + shakeOffset, 0, 0);
                }
                if (this.stageStep == 8) {
                    // Widens the scene for stage 8. Nothing in this method sets it back.
                    this.stageWidth = 800;
                    // With a width of 800, this draws (800 - 134) / 50 + 1 = 14 tiles between the
                    // two end pieces.
                    for (int i = 0; i < (stageWidth - 134) / 50 + 1; i++) {
                        graphics.drawImage(backgrounds[2], i * 50 + 77 - 12 - cameraX, 147 + shakeOffset, 0);
                    }
                    drawImageRotated(backgrounds[3], 64 - 12 - cameraX, 147 - 2 + shakeOffset, 0, 0);
                    drawImageRotated(backgrounds[3], stageWidth - 65 - 12 - cameraX, 147 - 2 + shakeOffset, 0, 1);
                    drawImageRotated(backgrounds[0], stageWidth - 54 - cameraX, 147 + shakeOffset, 0, 0);
                }
                break;
            case 17:
            case 12:
            case 16:
                fillRect(0x010E66, 0, 0 - 15, PANEL_WIDTH, 80);
                fillRect(0x041374, 0, 80, PANEL_WIDTH, 30);
                fillRect(0x061683, 0, 110, PANEL_WIDTH, 22);
                for (int i = 0; i < 7; i++) {
                    drawImageRotated(backgrounds[3], -cameraX % 30 + 30 * i, 94 + shakeOffset, 0, 0);
                }
                for (int i = 0; i < 10; i++) {
                    drawImageRotated(backgrounds[0], 0 - (cameraX % 20) + 20 * i, 147 - 3 + shakeOffset, 0, 0);
                }
                break;
        }

        this.drawPlatforms();
        if (area == 8 || area == 12 || area == 16) {
            // Alternates backgrounds 9 and 10 every two ticks, placed 25 px from the scene's right
            // end.
            graphics.drawImage(backgrounds[(animTick / 2) % 2 + 9], stageWidth - 25 - cameraX, groundY - 10,
                    this.bottomCenterAnchor);
        }
    }

    protected void paintOverlay(int area) {
        switch (area) {
            case 1:
                // riftTimer 0 means off. Positive values count up each frame and reset to 0 at
                // 1000. A negative value is neither counted nor reset, so it keeps drawing.
                if (riftTimer == 0) return;
                if (riftTimer > 0 && riftTimer < 1000) {
                    riftTimer++;
                } else if (riftTimer >= 1000) {
                    riftTimer = 0;
                }
                for (int x = 0; x < 6; x++) {
                    for (int y = 0; y < 7; y++) {
                        graphics.drawImage(backgrounds[1], -cameraX % 40 + 40 * x - 10 * (animTick %
                                2), 40 * y - 40 + 20 * (animTick % 2) + shakeOffset, 0);
                    }
                }
                break;
            case 0:
                // && binds tighter than ||, so a positive exitMarker[0] alone is enough to draw.
                // Otherwise questState must be 20 to 29, equippedItems[0] must be -2 and doorTick above
                // 6.
                if (questState / 10 == 2 && player.equippedItems[0] == -2 && doorTick > 6 || exitMarker[0] > 0) {
                    // The sheet holds two frames side by side. frameIndex % 2 picks the half, and
                    // the transform alternates 0 and 2, the MIDP Sprite mirror value, so the
                    // figure flips on every other frame.
                    graphics.drawRegion(doorImages[3], doorImages[3].getWidth() / 2 * (frameIndex % 2), 0,
                            doorImages[3].getWidth() / 2, doorImages[3].getHeight(), 2 * ((frameIndex + 1) % 2),
                            580 - cameraX, groundY + 10 - doorImages[3].getHeight(), 0);
                }
                break;
        }
        // Layer 1 returns early when riftTimer is 0, so this block is then skipped for that
        // layer too.
        if (area > 0 && exitMarker[0] > 0 && doorTick > 6) {
            if (exitMarker[0] == 1) {
                graphics.drawRegion(doorImages[3], doorImages[3].getWidth() / 2 * (frameIndex % 2), 0,
                        doorImages[3].getWidth() / 2, doorImages[3].getHeight(), 2 * ((frameIndex + 1) % 2),
                        exitMarker[1] - cameraX, groundY + 10 - doorImages[3].getHeight(), 0);
            } else {
                // This variant mirrors on the opposite frames and shifts left by one frame width,
                // so exitMarker[1] marks its right edge rather than its left.
                graphics.drawRegion(doorImages[3], doorImages[3].getWidth() / 2 * (frameIndex % 2), 0,
                        doorImages[3].getWidth() / 2, doorImages[3].getHeight(), 2 * (frameIndex % 2),
                        exitMarker[1] - doorImages[3].getWidth() / 2 - cameraX, groundY + 10 - doorImages[3].getHeight(),
                        0);
            }
        }

    }

    void handleArenaKey() {
        // arenaStep 0 to 4 are dialog steps read by the keys below. 5 means the round is running,
        // and keys then go to handleStageKey.
        if (arenaStep < 5) {
            switch (keyCode) {
                case FIRE:
                case KEY_NUM5:// 5
                    minigameDone = true;
                    // With storyPhase above 4, the confirm key walks steps 0 and 1 to reach 2.
                    // Otherwise it only takes step 0 to 1.
                    if (storyPhase > 4 && arenaStep < 2 || storyPhase < 5 && arenaStep < 1) {
                        arenaStep++;
                        break;
                    } else if (arenaStep == 4) {
                        gameState = 16;
                        labels = null;
                        clearMapData();
                        hudVisible = false;
                        skillBarVisible = false;
                        arenaStep = 0;
                    } else if (arenaStep == 3) {
                        arenaStep = 5;
                        hudVisible = true;
                        skillBarVisible = true;
                        player.facing = 0;
                        player.playerX = 50;
                        arenaWave = 0;
                        roundEndTimer = 0;
                        arenaRound = 0;
                        loadStage();
                        fadeTimer = 0;
                        break;
                    }
                    break;
                case KEY_NUM1:// 1
                    // Step 2 of the storyPhase-above-4 dialog: entry needs item 36. If it is held,
                    // it is used up and the dialog goes to 3. If not, it goes to 4, whose confirm
                    // returns to state 16.
                    if (storyPhase > 4 && arenaStep == 2) {
                        int itemIndex = -1;
                        for (int i = 0; i < player.itemCount; i++) {
                            if (player.inventory[i] == 36) itemIndex = i;
                        }
                        if (itemIndex > -1) {
                            // Removes the entry by moving the last one into its slot, so item
                            // order is not kept. inventory holds two parallel blocks, the id at i and
                            // its paired value at i + inventorySize, and both move together. The
                            // loop above keeps the last slot holding item 36.
                            player.inventory[itemIndex] = player.inventory[player.itemCount - 1];
                            player.inventory[itemIndex + player.inventorySize] = player.inventory[player.itemCount - 1 + player.inventorySize];
                            player.inventory[player.itemCount - 1 + player.inventorySize] = 0;
                            player.itemCount = player.itemCount - 1;
                            arenaStep = 3;
                            break;
                        } else {
                            arenaStep = 4;
                            break;
                        }
                    } else if (storyPhase < 5 && arenaStep == 1) {
                        // Short dialog: key 1 starts the round from x 500 facing 1,
                        // where step 3 starts from x 50.
                        arenaStep = 5;
                        hudVisible = true;
                        skillBarVisible = true;
                        player.facing = 0;
                        loadStage();
                        player.facing = 1;
                        player.playerX = 500;
                        arenaWave = 0;
                        roundEndTimer = 0;
                        arenaRound = 0;
                        loadStage();
                        fadeTimer = 0;
                        break;
                    }
                    break;
                case KEY_NUM2:// 2
                    if (storyPhase > 4 && arenaStep == 2 || storyPhase < 5 && arenaStep == 1) {
                        labels = null;
                        gameState = 16;
                        clearMapData();
                        hudVisible = false;
                        skillBarVisible = false;
                        arenaStep = 0;
                    }
                    break;
                default:
                    break;
            }
        } else {
            this.handleStageKey();
        }
    }

    void runRoundFrame() {
        // Everything in the round is drawn 15 px lower, and the fills starting at y -15 cover that
        // top band. The matching translate(0, -VIEW_OFFSET_Y) at the end must run on every path, so no return
        // may be added in between.
        graphics.translate(0, VIEW_OFFSET_Y);
        playStageMusic(stageIndex);
        paintBackground(0);
        // Puts the HUD image at the left edge when facing is 1 and at the right edge when it is
        // 0. With a 40 px image that is x 0 or x 136 of the 176 px view.
        int portraitX = (1 - this.player.facing) * (PANEL_WIDTH - portraitImages[3].getWidth());
        if (arenaStep < 5) {
            drawCharacters();
            updateAnimation();
            drawBottomPanel(65);
            drawImageRotated(portraitImages[3], portraitX, 155, Graphics.BOTTOM | Graphics.LEFT, this.player.facing);
        }
        if (arenaStep == 0) {
            for (int i = 0; i < 3; i++) {
                // The long dialog uses labels 0 to 2 here, the short one 18 to 20.
                if (storyPhase >= 5) {
                    drawTextAt(0x602D0F, labels[i], 5, 155 + (textHeight + 2) * i + 5, 0);
                } else {
                    drawTextAt(0x602D0F, labels[i + 18], 5, 155 + (textHeight + 2) * i + 5, 0);
                }
            }
        } else if (arenaStep == 4) {
            npcFacing[3] = this.player.facing;
            for (int i = 0; i < 3; i++) {
                drawTextAt(0x602D0F, labels[12 + i], 5, 155 + (textHeight + 2) * i + 5, 0);
            }
        } else if (arenaStep < 5) {
            for (int i = 0; i < 3; i++) {
                if (storyPhase > 4) {
                    // The long dialog uses labels 3 to 11, three per step. The short one always
                    // uses 21 to 23. Step 4 uses 12 to 14.
                    drawTextAt(0x602D0F, labels[3 * arenaStep + i], 5, 155 + (textHeight + 2) * i + 5, 0);
                } else {
                    drawTextAt(0x602D0F, labels[21 + i], 5, 155 + (textHeight + 2) * i + 5, 0);
                }
            }
        } else if (arenaStep == 5) {
            // Clamping and refresh are skipped while the player is in state 5, 6 or 7 with
            // frameIndex from 1 to 21.
            if (player.state != 5 && player.state != 6 && player.state != 7 || frameIndex <= 0 || frameIndex >= 22) {
                // 限制玩家在场地范围内
                if (player.playerX <= 30) {
                    // Player x is kept within 30 to 570.
                    player.playerX = 30;
                } else if (player.playerX >= 570) {
                    player.playerX = 570;
                }
                updateCamera();
            }
            // This is reset each frame, so the round only ends when the calls below count every
            // one of the enemyCount actors in the same frame.
            finishedCount = 0;
            for (int i = 0; i < enemyCount; i++) {
                aliveEnemies = 0;
                // Enemies are kept between half their width and 560.
                if (actors[i].posX < actors[i].width / 2) {
                    actors[i].posX = actors[i].width / 2;
                } else if (actors[i].posX > 560) {
                    actors[i].posX = 560;
                }
                updateEnemyAI(i);
                updateMonster(i);
                checkMonsterContact(i);
            }
            for (int i = 0; i < enemyCount; i++) {
                drawPickup(i);
            }
            updateAnimation();
            // Below phase 5, hp and mp are refilled every frame, so the player cannot run out in
            // these rounds.
            if (storyPhase < 5) {
                player.hp = player.maxHp;
                player.mp = player.maxMp;
            } else {
                updatePickupDisplay();
            }
            for (int i = 0; i < enemyCount; i++) {
                drawMonsterShots(i);
            }
            drawSkillBar();
            drawComboText();
            showLevelUpAnimation();
            drawHud();
            updateStateMachine();
            if (roundEndTimer == 0 && finishedCount == enemyCount) {
                if (storyPhase < 5) {
                    player.playerX = 480;
                    player.facing = 0;
                    // 88 is half the 176 px view, so the player appears 10 px right of centre. x
                    // 480 gives cameraX 382.
                    cameraX = player.playerX - 88 - 10;
                    arenaStep = 4;
                    fadeTimer = 0;
                    arenaWave = 0;
                    roundEndTimer = 0;
                    clearMapData();
                    labels = null;
                    loadImageSet(npcImages, "npc", 0, 7, 0);
                    gameState = 16;
                    hudVisible = false;
                    skillBarVisible = false;
                    player.state = 0;
                    frameIndex = 0;
                } else {
                    roundEndTimer = 1;
                }
            } else if (roundEndTimer > 0 && finishedCount == enemyCount) {
                // From here on, roundEndTimer counts frames of the end-of-round sequence.
                roundEndTimer++;
                // Only rounds whose arenaRound % 3 is 2 (rows 2, 5, 8, 11 and 14) end with the
                // chest sequence after their last wave.
                if (arenaWave == arenaRound % 3 && arenaRound % 3 == 2) {
                    if (roundEndTimer == 2) {
                        loadImageSet(aniImages, "ani11", 0, 5, 0);
                    } else if (roundEndTimer < 9) {
                        // roundEndTimer 3 to 8 draws aniImages 5 down to 0, which plays the six
                        // frames loaded at step 2 in reverse.
                        drawImageRotated(aniImages[8 - roundEndTimer], 300 - cameraX, groundY - 25, centerAnchor, 0);
                    } else if (roundEndTimer == 9) {
                        spawnEnemy(17, 0);
                        unloadImages(aniImages);
                        actors[0].posX = 300;
                        actors[0].posY = groundY;
                        actors[0].actionId = 46;
                        actors[0].frameIndex = 0;
                        loadImageSet(itemImages, "Item", 40, 40, 40);
                        roundEndTimer = 0;
                        arenaWave = 3;
                    }
                } else if (arenaWave == 3) {
                    if (roundEndTimer == 2) {
                        actors[0].actionId = 46;
                        actors[0].posY = groundY - 3;
                        actors[0].state = 102;
                        actors[1].actionId = randomInt(1, 29);
                        actors[2].actionId = randomInt(29, 35);
                        loadImageSet(itemImages, "Item", actors[1].actionId, actors[1].actionId, actors[1].actionId);
                        loadImageSet(itemTextImages, "ItemT", actors[1].actionId, actors[1].actionId, actors[1].actionId);
                        loadImageSet(itemImages, "Item", actors[2].actionId, actors[2].actionId, actors[2].actionId);
                        loadImageSet(itemTextImages, "ItemT", actors[2].actionId, actors[2].actionId, actors[2].actionId);
                        actors[3].actionId = 40;
                        // This grows with the round: row 2 gives 200, row 14 gives 800.
                        actors[3].dropGold = arenaRound * 50 + 100;
                        for (int i = 1; i < enemyCount; i++) {
                            actors[i].posX = actors[0].posX - 28 + 14 * i;
                            actors[i].posY = actors[0].posY - 20;
                            actors[i].state = 102;
                            actors[i].effectKind = 0;
                        }
                    } else if (roundEndTimer < 8) {
                        // 奖品向两侧弹出
                        for (int i = 1; i < enemyCount; i++) {
                            // Positions add up frame by frame, so the steps grow: prize 1 moves
                            // left 7 px times k, prize 2 right 6 px times k, prize 3 right 9 px
                            // times k.
                            if (i == 1) {
                                actors[i].posX = actors[i].posX - (roundEndTimer - 2) * (10 - 3 * i);
                            } else {
                                actors[i].posX = actors[i].posX + (roundEndTimer - 2) * (3 * i);
                            }
                            // Height above the chest for k = roundEndTimer - 2 from 1 to 5 is 30,
                            // 60, 90, 60, 30: the subtracted term is 0 for k below 3, 2 for k = 4
                            // and 4 for k = 5, so the prizes rise and fall in an arc.
                            actors[i].posY = actors[0].posY
                                    - (roundEndTimer - 2 - (roundEndTimer - 2) % 3 * ((roundEndTimer - 2) / 3) * 2) * 30;
                        }
                    } else {
                        arenaWave = 4;
                        roundEndTimer = 0;
                        for (int i = 1; i < enemyCount; i++) {
                            actors[i].posY = groundY - 10;
                        }
                    }
                } else if (arenaWave == 4 || arenaWave == arenaRound % 3 && roundEndTimer > 30) {
                    // The round is shown as arenaRound + 1, so rows 0 to 14 read 1 to 15.
                    drawLabel("\u7b2c" + (arenaRound + 1) + "\u8f6e\u6bd4\u8d5b\u7684\u80dc\u5229\uff01", 88, 58);
                }
                // After 50 frames, either the next wave of this round is loaded or the round is
                // over.
                if (roundEndTimer > 50) {
                    roundEndTimer = 0;
                    if (arenaWave != arenaRound % 3 && arenaWave != 4) {
                        arenaWave++;
                        loadStage();
                    } else {
                        player.facing = 0;
                        fadeTimer = 0;
                        player.state = 0;
                        frameIndex = 0;
                        // Row 14 is the last round, so it returns to state 16 instead of starting
                        // another.
                        if (arenaRound == 14) {
                            clearMapData();
                            unloadImages(itemTextImages);
                            unloadImages(itemImages);
                            labels = null;
                            loadImageSet(npcImages, "npc", 0, 7, 0);
                            player.playerX = 480;
                            cameraX = player.playerX - 88 - 10;
                            arenaStep = 0;
                            arenaWave = 0;
                            gameState = 16;
                            hudVisible = false;
                            skillBarVisible = false;
                        } else {
                            gameState = 8;
                            // The old labels are dropped before loading, so both arrays are not
                            // held at the same time.
                            labels = null;
                            labels = loadStrings("MiniGame");
                            arenaWave = 0;
                            player.playerX = 50;
                            arenaRound++;
                            unloadImages(itemTextImages);
                            unloadImages(itemImages);
                            loadStage();
                        }
                    }
                }
            }
        }
        this.drawTransition(1);
        // Undoes the 15 px shift made at the start of the method.
        graphics.translate(0, -VIEW_OFFSET_Y);
    }

    void handleCompoundKey() {
        if (compoundMode == 0) {

            if (keyCode == KEY_NUM1 || keyCode == KEY_NUM2) {
                if (player.gold >= 1000) {

                    // Keys '1' and '2' (codes 49 and 50) become compoundMode 1 (combine) or 2 (inlay).
                    // The fee comes out of player.gold before any pick is made.
                    this.compoundMode = keyCode - KEY_NUM0;
                    player.gold -= 1000;

                    unloadImages(heroImages);
                    loadImageSet(itemImages, "Item", 0, 47, 0);
                    // Entries 36 to 44 and 46 are released right after loading. Entry 47 stays
                    // because it is drawn as an overlay on equipment results.
                    for (int u = 36; u < 45; u++) {
                        itemImages[u] = null;
                    }
                    itemImages[46] = null;
                    loadImageSet(itemTextImages, "ItemT", 0, 35, 0);
                    loadImageSet(this.textImages, "text", 0, 36, 0);
                } else {

                    // Keeps the current state so it can be restored after the insufficient-funds
                    // state 29.
                    this.noGoldReturnState = (byte) this.gameState;
                    this.gameState = 29;
                }
            } else if (keyCode == KEY_NUM3) {
                unloadImages(this.propertyImages);
                unloadImages(this.backgroundImages);
                this.labels = null;
                this.gameState = 16;
                this.compoundMode = 0;
            }
        } else if (compoundMode == 1 || compoundMode == 2) {
            if (keyCode == KEY_SOFT_RIGHT) {
                unloadImages(this.propertyImages);
                unloadImages(this.backgroundImages);
                unloadImages(this.itemTextImages);
                unloadImages(this.itemImages);
                unloadImages(this.textImages);
                this.labels = null;
                loadImageSet(this.heroImages, "Hero", 0, 32, 0);
                this.gameState = 16;
                this.compoundMode = 0;
                this.animY = 0;
            } else if (compoundStep == 0) {

                // Each action accepts both a Canvas game action (FIRE 8, LEFT 2, DOWN 6, UP 1,
                // RIGHT 5) and a numeric key. The grid is 4 wide, so up and down step by 4.
                switch (keyCode) {
                    case FIRE:
                    case KEY_NUM5:
                        if (compoundStep == 6 || compoundStep == 7) {
                            this.gameState = 16;
                            unloadImages(this.propertyImages);
                            unloadImages(this.backgroundImages);
                            unloadImages(this.itemTextImages);
                            unloadImages(this.itemImages);
                            unloadImages(this.textImages);
                            loadImageSet(this.heroImages, "Hero", 0, 32, 0);
                            compoundMode = 0;
                            this.animY = 0;
                        } else {

                            // dirty counts the picks made so far, and selection holds their
                            // inventory indexes, not their kinds. Picking the same entry twice
                            // shows message 2 instead of confirming.
                            if (dirty == 0) {
                                selection[0] = listSlots[listCursor];
                                dirty = 1;
                                if (compoundMode == 3) {
                                    listCursor = 0;
                                }
                            } else if (dirty == 1) {
                                if (selection[0] == listSlots[listCursor]) {
                                    this.compoundStep = 2;
                                } else {

                                    selection[1] = listSlots[listCursor];
                                    dirty = 2;
                                }
                                if (dirty == 2) {
                                    this.compoundStep = 1;
                                }
                            }
                        }
                        break;
                    case LEFT:
                    case KEY_NUM4:
                        this.listCursor -= 1;
                        break;
                    case DOWN:
                    case KEY_NUM8:
                        this.listCursor += 4;
                        break;
                    case UP:
                    case KEY_NUM2:
                        this.listCursor -= 4;
                        break;
                    case RIGHT:
                    case KEY_NUM6:
                        this.listCursor += 1;
                        break;
                }
            } else if (this.compoundStep == 1) {

                // '2' drops both picks by resetting dirty, so the player must choose again from
                // the first slot.
                if (keyCode == KEY_NUM1) {
                    this.compoundStep = 3;
                    this.animY = 0;
                } else if (keyCode == KEY_NUM2) {
                    this.compoundStep = 0;
                    this.dirty = 0;
                }
            } else if (this.compoundStep == 2) {
                if (keyCode == FIRE || keyCode == KEY_NUM5) {
                    this.compoundStep = 0;
                }
            } else if (this.compoundStep >= 4) {
                if (keyCode == FIRE || keyCode == KEY_NUM5) {
                    if (this.compoundStep == 4) {

                        if (compoundMode == 2) {
                            player.inventory[player.inventorySize + selection[0]] = player.inventory[selection[1]];
                        }
                        player.inventory[selection[0]] = selection[2];

                        // Removes the second pick by moving the last item into its slot. itemCount
                        // is decremented first so that it indexes that last item. Both halves of
                        // the entry move, and only the companion half of the old last slot is
                        // cleared.
                        player.itemCount--;
                        player.inventory[selection[1]] = player.inventory[player.itemCount];
                        player.inventory[selection[1]
                                + player.inventorySize] = player.inventory[player.itemCount + player.inventorySize];
                        player.inventory[player.itemCount + player.inventorySize] = 0;
                    } else if (this.compoundStep == 5) {

                        // On failure both picks are consumed. The last two items fill their slots,
                        // the later pick first, and the count drops by 2 only after both moves,
                        // because the indexes depend on it.
                        if (selection[0] < selection[1]) {
                            int first = selection[0];
                            selection[0] = selection[1];
                            selection[1] = first;
                        }
                        player.inventory[selection[0]] = player.inventory[player.itemCount - 1];
                        player.inventory[selection[0]
                                + player.inventorySize] = player.inventory[player.itemCount - 1
                                        + player.inventorySize];
                        player.inventory[player.itemCount - 1 + player.inventorySize] = 0;

                        player.inventory[selection[1]] = player.inventory[player.itemCount - 2];
                        player.inventory[selection[1]
                                + player.inventorySize] = player.inventory[player.itemCount - 2
                                        + player.inventorySize];
                        player.inventory[player.itemCount - 2 + player.inventorySize] = 0;
                        player.itemCount -= 2;
                    } else if (this.compoundStep == 6 || compoundStep == 7) {
                        // An empty list (6 or 7) is the only exit here that gives back the 1000
                        // taken at the menu.
                        player.gold += 1000;
                    }
                    this.labels = null;
                    this.gameState = 16;
                    unloadImages(this.propertyImages);
                    unloadImages(this.backgroundImages);
                    unloadImages(this.itemTextImages);
                    unloadImages(this.itemImages);
                    unloadImages(this.textImages);
                    loadImageSet(this.heroImages, "Hero", 0, 32, 0);
                    this.compoundMode = 0;
                    this.animY = 0;
                }
            }
        } else if (compoundMode == 3 && (keyCode == FIRE || keyCode == KEY_NUM5)) {
            this.gameState = 16;
            unloadImages(this.backgroundImages);
            unloadImages(this.propertyImages);
            this.labels = null;
            this.compoundMode = 0;
            this.animY = 0;
        }

        // listLength is the list length counted during the last draw. The lower clamp runs
        // second, so an empty list leaves listCursor at 0 rather than -1.
        if (listCursor >= listLength) {
            listCursor = listLength - 1;
        }
        if (listCursor < 0) {
            listCursor = 0;
        }

        // The grid shows 8 cells and scrolls by one row. cursorCol is the row offset, either 0 or
        // 1, switched when the cursor reaches the third row or returns to the first.
        if (cursorCol == 0 && listCursor >= 8) {
            cursorCol = 1;
        } else if (cursorCol == 1 && listCursor < 4) {
            cursorCol = 0;
        }
    }

    void drawCompoundScreen() {
        // Everything below is drawn 15 pixels lower. The matching translate at the end must stay
        // paired, or later painting is shifted.
        graphics.translate(0, VIEW_OFFSET_Y);

        // combination table: two item kinds (offset by 16) and the kind they combine into
        byte[] recipes = { 0, 0, 5, 0, 1, 6, 0, 2, 7, 0, 3, 8, 0, 4, 9, 1, 0, 5, 1, 1, 6, 1, 2, 7, 1, 3, 8, 1, 4,
                9, 2, 0, 7, 2, 1, 7, 2, 2, 7, 2, 3, 8, 2, 4, 9, 3, 0, 8,
                3, 1, 8, 3, 2, 8, 3, 3, 8, 3, 4, 9, 4, 0, 9, 4, 1, 9, 4, 2, 9, 4, 3, 9, 4,
                4, 9, 3, 5, 12, 3, 6, 10, 5, 1, 8, 5, 3, 12, 6, 3, 10, 6, 10, 11, 10,
                6, 11, };

        int startX = -5;
        int yOffset = -5;
        listLength = 0;
        paintBackground(0);
        // Assumes facing is 0 or 1. Facing 1 puts the icon at x 0, and facing 0 puts it flush with
        // the right edge of the 176-pixel screen.
        int portraitX = (1 - player.facing) * (PANEL_WIDTH - portraitImages[2].getWidth());
        if (compoundMode == 0) {
            drawCharacters();
            updateAnimation();
            int top = 155;
            int height = textHeight + 2;

            // This local array shadows the labels field, which is still used for the other
            // screens.
            String[] labels = {
                    "一次手续费1000元.", "1.合成 2.镶嵌 3.取消"
            };

            drawBottomPanel(65);
            for (int i = 0; i < 2; i++) {
                drawTextAt(0x602D0F, labels[i], 3, height * i + top + 3, 0);
            }

            drawImageRotated(portraitImages[2], portraitX, 155, Graphics.BOTTOM | Graphics.LEFT, player.facing);
        } else {
            if (compoundMode == 3) {
                drawCharacters();
                updateAnimation();
                drawPanel(0xFFFADD, 0xC9A56B, (PANEL_WIDTH - font.stringWidth(labels[0]) - 10) / 2,
                        (PANEL_HEIGHT - textHeight - 10) / 2, font.stringWidth(labels[0]) + 10, textHeight + 10);
                drawText(0x000000, labels[0], 88, (PANEL_HEIGHT - textHeight - 10) / 2 + 5, Graphics.TOP | Graphics.HCENTER);

            } else {
                drawPanel(0xFFFADD, 0xC9A56B, 0, 0, PANEL_WIDTH, PANEL_HEIGHT);

                for (int k = 0; k < 3; k++) {
                    graphics.drawImage(propertyImages[19], startX + 40 + k * 60, yOffset + 40, centerAnchor);

                }

                drawClippedImage((startX + 40 + 0 + 27), (yOffset + 40 - 5), propertyImages[18], 79, 0, 7, 10);
                drawClippedImage((startX + 40 + 60 + 27), (yOffset + 40 - 5), propertyImages[18], 86, 0, 7, 10);
                graphics.drawImage(propertyImages[20], startX + 40 + dirty * 60, yOffset + 40, centerAnchor);

                drawStrokedLine(0xC9A56B, startX + 10 + 5, yOffset + 10 + 60, PANEL_WIDTH - startX - 10 + 5,
                        yOffset + 10 + 60, 1);

                for (int k = 0; k < 8; k++) {
                    graphics.drawImage(propertyImages[19], k % 4 * 40 + startX + 40, k / 4 * 45 + yOffset + 10 + 85,
                            centerAnchor);

                }

                drawStrokedLine(0xC9A56B, startX + 10 + 5, yOffset + 10 + 155, PANEL_WIDTH - startX - 10 + 5,
                        yOffset + 10 + 155, 1);
                // The candidate list is rebuilt on every frame. listSlots maps a list position to
                // an inventory index, and an empty list switches to message 6 or 7.
                if (compoundMode == 1) {
                    for (int k = 0; k < player.itemCount; k++) {
                        if (player.inventory[k] > 15 && player.inventory[k] < 29) {
                            listSlots[listLength] = k;
                            listLength++;
                        }
                    }
                    if (listLength == 0) {
                        compoundStep = 6;
                    }
                } else if (compoundMode == 2) {

                    // The first inlay pick lists kinds below 16 whose companion value is below 15.
                    // Later picks list kinds 16 to 28.
                    if (dirty == 0) {
                        for (int k = 0; k < player.itemCount; k++) {
                            if (player.inventory[k] < 16 && player.inventory[k
                                    + player.inventorySize] < 15) {
                                listSlots[listLength] = k;
                                listLength++;
                            }

                        }
                        if (listLength == 0) {
                            compoundStep = 7;
                        }
                    } else if (dirty >= 1) {
                        for (int k = 0; k < player.itemCount; k++) {
                            if (player.inventory[k] > 15 && player.inventory[k] < 29) {
                                listSlots[listLength] = k;
                                listLength++;
                            }
                        }
                        if (listLength == 0) {
                            compoundStep = 6;
                        }
                    }

                }

                for (int k = 0; k < listLength; k++) {
                    // Only list positions inside the 8-cell window are drawn. For example, with
                    // cursorCol 1, position 5 becomes cell 1: column 1 and row 0, at x startX +
                    // 80.
                    if (k - cursorCol * 4 < 0 || k - cursorCol * 4 >= 8 * (1)) {
                        continue;
                    }
                    graphics.drawImage(itemImages[player.inventory[listSlots[k]]],
                            (k - cursorCol * 4) % (4) * 40 + startX + 40, (k - cursorCol * 4) / (4) * 45 + yOffset + 10
                                    + 85,
                            centerAnchor);

                }
                graphics.drawImage(backgroundImages[1], (listCursor - cursorCol * 4) % (4) * 40 + startX + 40,
                        (listCursor - cursorCol * 4) / (4) * 45 + yOffset + 10 + 85, centerAnchor);
                // With one candidate already picked and no other entries, no distinct second pick
                // exists, so this shows message 6.
                if (compoundMode == 1 && dirty == 1 && listLength == 1) {
                    compoundStep = 6;
                }
                // With more than 8 entries an arrow appears: up when scrolled down a row, down
                // when not.
                if (listLength > 8) {
                    if (cursorCol == 1) {
                        drawClippedImage((PANEL_WIDTH - startX - 15), (yOffset + 10 + 60 + 3), hudImages[10], 12, 0, 9, 9);

                    } else if (cursorCol == 0) {
                        drawClippedImage((PANEL_WIDTH - startX - 15), (yOffset + 10 + 155 - 6), hudImages[10], 21, 0, 9, 9);

                    }
                }
                for (int k = 0; k < dirty; k++) {

                    graphics.drawImage(itemImages[player.inventory[selection[k]]], startX + 40 + k * 60, yOffset + 40,
                            centerAnchor);
                }
                // Guards the listSlots lookup, because with an empty list listSlots[listCursor] would
                // refer to a stale entry.
                if (listLength != 0) {

                    if (player.inventory[listSlots[listCursor]] < 16) {

                        drawImageRotated(itemTextImages[player.inventory[listSlots[listCursor]]], startX + 25,
                                yOffset + 10 + 150 + 20, 0, 0);

                        // itemStats holds 5 values per kind. For kinds below 16 the first value is
                        // shown if positive, otherwise the second, and the fifth is shown beside
                        // them.
                        if (itemStats[player.inventory[listSlots[listCursor]] * 5] > 0) {
                            drawImageRotated(textImages[11], startX + 25,
                                    yOffset + 10 + 150 + 20 + 15, 0, 0);
                            drawNumber(propertyImages[18],
                                    itemStats[player.inventory[listSlots[listCursor]] * 5],
                                    startX + 25 + 30,
                                    yOffset + 10 + 150 + 20 + 15 + 2, 7, 7,
                                    9, 0);
                        } else {
                            drawImageRotated(textImages[11], startX + 25,
                                    yOffset + 10 + 150 + 20 + 15, 0, 0);
                            drawNumber(propertyImages[18],
                                    itemStats[player.inventory[listSlots[listCursor]] * 5 + 1],
                                    startX + 25 + 30,
                                    yOffset + 10 + 150 + 20 + 15 + 2, 7, 7,
                                    9, 0);
                        }

                        drawImageRotated(textImages[7], startX + 25 + 65,
                                yOffset + 10 + 150 + 20 + 15, 0, 0);
                        drawNumber(propertyImages[18],
                                itemStats[player.inventory[listSlots[listCursor]] * 5 + 4],
                                startX + 25 + 30 + 65,
                                yOffset + 10 + 150 + 20 + 15 + 2, 7, 7,
                                9, 0);
                    } else if (player.inventory[listSlots[listCursor]] < 21) {

                        drawImageRotated(itemTextImages[player.inventory[listSlots[listCursor]]], startX + 25,
                                yOffset + 10 + 150 + 20, 0, 0);
                        for (int row = 0; row < 5; row++) {
                            if (itemStats[player.inventory[listSlots[listCursor]] * 5 + row] > 0) {
                                drawImageRotated(textImages[29 + row], startX + 25,
                                        yOffset + 10 + 150 + 20 + 15, 0, 0);
                                drawNumber(propertyImages[18],
                                        itemStats[player.inventory[listSlots[listCursor]] * 5 + row],
                                        startX + 25 + 30,
                                        yOffset + 10 + 150 + 20 + 15 + 2, 7, 7,
                                        9, 0);

                            }
                        }
                    } else if (player.inventory[listSlots[listCursor]] < 27) {
                        int iNum = 0;
                        drawImageRotated(itemTextImages[player.inventory[listSlots[listCursor]]], startX + 25,
                                yOffset + 10 + 150 + 20, 0, 0);
                        for (int row = 0; row < 5; row++) {
                            if (itemStats[player.inventory[listSlots[listCursor]] * 5 + row] > 0) {
                                // Positive stats alternate between two columns 65 pixels apart.
                                // Kinds 27 and 28 instead step 55 pixels per stat.
                                drawImageRotated(textImages[29 + row], startX + 25 + 65 * (iNum % 2),
                                        yOffset + 10 + 150 + 20 + 15, 0, 0);
                                drawNumber(propertyImages[18],
                                        itemStats[player.inventory[listSlots[listCursor]] * 5 + row],
                                        startX + 25 + 30 + 65 * (iNum % 2),
                                        yOffset + 10 + 150 + 20 + 15 + 2, 7, 7,
                                        9, 0);
                                iNum++;

                            }
                        }
                    } else if (player.inventory[listSlots[listCursor]] < 29) {
                        int iNum = 0;
                        drawImageRotated(itemTextImages[player.inventory[listSlots[listCursor]]], startX + 25,
                                yOffset + 10 + 150 + 20, 0, 0);
                        for (int row = 0; row < 5; row++) {
                            if (itemStats[player.inventory[listSlots[listCursor]] * 5 + row] > 0) {
                                drawImageRotated(textImages[29 + row], startX + 25 + 55 * (iNum),
                                        yOffset + 10 + 150 + 20 + 15, 0, 0);
                                drawNumber(propertyImages[18],
                                        itemStats[player.inventory[listSlots[listCursor]] * 5 + row],
                                        startX + 25 + 30 + 55 * (iNum),
                                        yOffset + 10 + 150 + 20 + 15 + 2, 7, 7,
                                        9, 0);
                                iNum++;

                            }
                        }
                    }
                }
                if (compoundStep == 1) {
                    drawPanel(0xFFFADD, 0xC9A56B, (PANEL_WIDTH - font.stringWidth(labels[2]) - 10) / 2,
                            (PANEL_HEIGHT - textHeight * 2 - 10) / 2, font.stringWidth(labels[2]) + 10,
                            textHeight * 2 + 10);
                    drawText(0x000000, labels[2], 88, (PANEL_HEIGHT - textHeight * 2 - 10) / 2 + 3, Graphics.TOP | Graphics.HCENTER);
                    drawText(0x000000, labels[3], 88, (PANEL_HEIGHT - textHeight * 2 - 10) / 2 + textHeight + 5, Graphics.TOP | Graphics.HCENTER);
                } else if (compoundStep >= 2) {
                    String label = labels[1];
                    if (compoundStep == 2) {
                        label = labels[1];
                    } else if (compoundStep == 3) {
                        label = labels[4];
                        // animY counts frames, so the result is decided on the 21st frame after
                        // confirming.
                        animY++;
                        if (animY > 20) {
                            // The outcome is decided here while drawing, not in the input handler.
                            // Combining starts as failure (5) and becomes success (4) only when
                            // the roll is below 50 and a recipe matches.
                            if (compoundMode == 1) {
                                compoundStep = 5;
                                if (randomInt(1, 100) < 50) {
                                    for (int id = 0; id < recipes.length / 3; id++) {
                                        // Pairs are ordered: the first pick must match the first
                                        // kind of a triple and the second pick the second kind, so
                                        // a reversed pair finds no recipe and stays a failure. For
                                        // example, kinds 16 then 17 match the triple 0, 1, 6 and
                                        // give kind 22.
                                        if (recipes[3 * id] + 16 == player.inventory[selection[0]] && recipes[3 * id + 1] + 16 == player.inventory[selection[1]]) {
                                            selection[2] = recipes[3 * id + 2] + 16;
                                            compoundStep = 4;
                                            break;
                                        }
                                    }
                                }
                            } else if (compoundMode == 2) {
                                if (randomInt(1, 100) < 50) {
                                    compoundStep = 5;
                                } else {
                                    // On an inlay success the equipment keeps its kind as the
                                    // result. On confirm the picked piece's kind goes into the
                                    // equipment's companion slot at inventorySize plus its index,
                                    // and the slot picked as the piece is removed.
                                    selection[2] = player.inventory[selection[0]];
                                    compoundStep = 4;
                                }
                            }
                            animY = 0;
                        }
                    } else if (compoundStep == 4) {
                        label = (labels[5]);
                        // The result blinks by drawing only on even ticks. Item image 47 is laid
                        // over equipment kinds below 16.
                        if (animTick % 2 == 0) {
                            graphics.drawImage(itemImages[selection[2]], startX + 40 + 120, yOffset + 40,
                                    centerAnchor);
                            if (selection[2] < 16) {

                                graphics.drawImage(itemImages[47], startX + 40 + 120, yOffset + 40,
                                        centerAnchor);
                            }
                        }
                    } else if (compoundStep == 5) {
                        label = (labels[6]);
                    } else if (compoundStep == 6) {
                        label = (labels[7]);
                    } else if (compoundStep == 7) {
                        label = (labels[8]);
                    }
                    // Centres a panel 10 pixels wider than the text. For example, text 100 wide
                    // gives x = (176 - 110) / 2 = 33.
                    drawPanel(0xFFFADD, 0xC9A56B, (PANEL_WIDTH - font.stringWidth(label) - 10) / 2,
                            (PANEL_HEIGHT - textHeight - 10) / 2, font.stringWidth(label) + 10, textHeight + 10);
                    drawText(0x000000, label, 88, (PANEL_HEIGHT - textHeight - 10) / 2 + 5, Graphics.TOP | Graphics.HCENTER);
                }
            }
        }
        graphics.translate(0, -VIEW_OFFSET_Y);
    }

    void drawShopScreen() {
        // The whole screen is drawn VIEW_OFFSET_Y px lower, and the translate at the end undoes it. No
        // return may be placed between the two.
        graphics.translate(0, VIEW_OFFSET_Y);
        // With facing 1 the portrait sits at x 0; with facing 0 it is pushed to the right edge, so
        // a 36 px image lands at x 140.
        int portraitX = ((1 - player.facing) * (PANEL_WIDTH - (portraitImages[1].getWidth())));
        // Centers the panel on the 176x220 screen.
        int panelX = (PANEL_WIDTH - (propertyImages[0].getWidth())) / 2;
        int panelY = ((PANEL_HEIGHT) - (propertyImages[0].getHeight())) / 2;
        paintBackground(0);
        // menuMode 1, 2 and 5 to 7 draw the shop panel; 0, 3 and 4 draw the characters instead.
        if ((this.menuMode == 1) || (this.menuMode == 2) || (this.menuMode > 4)) {
            drawHatch(0, 0, 0, PANEL_WIDTH, PANEL_HEIGHT);
            graphics.drawImage(propertyImages[0], panelX, panelY, 0);
            graphics.drawImage(backgroundImages[0], panelX + 0xA, panelY - 0x17, 0);
            graphics.drawImage(cursorIcon, panelX + 0x15, (panelY - 0x17) + 0x8, 0);
        } else {
            drawCharacters();
            updateAnimation();
            drawBottomPanel(0x41);
        }
        if (this.menuMode == 0) {
            drawTextAt(6302991, this.labels[3], 5, (0x9B + (this.textHeight * 0)) + 5, 0);
            drawTextAt(6302991, this.labels[4], 5, (0x9B + ((this.textHeight + 2) * 1)) + 5, 0);

            drawImageRotated(this.portraitImages[1], portraitX, 0xAA, Graphics.BOTTOM | Graphics.LEFT, this.player.facing);
        } else if (this.menuMode == 3) {
            drawTextAt(6302991, this.labels[5], 5, (0x9B + (this.textHeight * 1)) + 5, 0);

            drawImageRotated(this.portraitImages[1], portraitX, 0x9B, Graphics.BOTTOM | Graphics.LEFT, this.player.facing);
        } else if (this.menuMode == 4) {
            drawTextAt(6302991, this.labels[6], 5, (0x9B + (this.textHeight * 0)) + 5, 0);
            drawTextAt(6302991, this.labels[7], 5, (0x9B + ((this.textHeight + 2) * 1)) + 5, 0);

            drawImageRotated(this.portraitImages[1], portraitX, 0x9B, Graphics.BOTTOM | Graphics.LEFT, this.player.facing);
        } else if ((this.menuMode == 2) || (this.menuMode == 7)) {

            for (int i = 0; i < 2; i++ ) {
                graphics.drawImage(propertyImages[19], panelX + 40, panelY + (i * 50) + 35, this.centerAnchor);
                drawStrokedLine(13215083, panelX + 70, (panelY + (i * 50)) + 60, (PANEL_WIDTH - panelX) - 10, (panelY + (i * 50)) + 60, 1);
            }
            graphics.drawImage(propertyImages[20], panelX + 40, panelY + (this.cursorCol * 50) + 35, this.centerAnchor);
            // collect the inventory slots that can be sold
            int i = 0;
            // Builds listSlots as a map from list position to inventory slot, keeping only slots
            // below itemCount whose item id is under 0x24. handleShopKey sells the slot
            // listSlots[listCursor] recorded by the last draw, so the filter here decides what can be
            // sold.
            for (int j = 0; j < this.player.itemCount; j++ ) {
                if (this.player.inventory[j] < 0x24) {
                    this.listSlots[i] = j;
                    i++;
                }
            }
            if (this.listCursor < 0) {
                this.listCursor = 0;
            }
            if (this.listCursor > i - 1) {
                this.listCursor = i - 1;
            }
            // With one or no entries the cursor is forced onto the top row.
            if (i <= 1) {
                this.cursorCol = 0;
            }
            // animY carries the sellable count to handleShopKey, where zero turns key 1 into message
            // state 7.
            this.animY = i;
            // Offsets k run from 1 - i up to 1 so that, wherever the cursor sits in a list of i
            // entries, the entries one row above and below it are reached. Only offsets landing on
            // screen row 0 or 1 are drawn. With no sellable items listCursor ends at -1 and no offset
            // passes the row test.
            for (int k = 1 - i; k < 2; k++ ) {
                if (((this.cursorCol + k) >= 0) && ((this.cursorCol + k) < 2) && ((this.cursorCol + k) < i)) {
                    graphics.drawImage(itemImages[player.inventory[this.listSlots[this.listCursor + k]]], panelX + 40, panelY + (((this.cursorCol + k) * 50) + 35), centerAnchor);
                    int l = 0;
                    // Ids 0x10 to 0x1C show only a name, drawn 15 px lower, and sell at a fixed
                    // price: 100 below 0x15, otherwise 50.
                    if ((player.inventory[this.listSlots[this.listCursor + k]] >= 0x10) &&
                            ((player.inventory[this.listSlots[this.listCursor + k]] <= 0x1C) || (player.inventory[this.listSlots[this.listCursor + k]] >= 0x24))) {
                        drawImageRotated(itemTextImages[player.inventory[this.listSlots[this.listCursor + k]]], (panelX + 75) - (7),
                                ((panelY + (((this.cursorCol + k) * 50)) + 59) - 30), 0, 0);
                    } else {
                        drawImageRotated(itemTextImages[player.inventory[this.listSlots[this.listCursor + k]]], (panelX + 75) - (7), ((panelY + (((this.cursorCol + k) * 50)) + 59) - 45), 0, 0);
                        // The slot at the same index plus inventorySize holds a second item id
                        // attached to this one. Ids above 0xF there add the overlay image, its
                        // name and a fixed price to the row. Example: attachment 0x12 gives 100,
                        // so an item whose stat 3 is 30 shows 130.
                        if (player.inventory[this.listSlots[this.listCursor + k] + player.inventorySize] > 0xF) {
                            if (player.inventory[this.listSlots[this.listCursor + k] + player.inventorySize] < 0x15) {
                                l = 100;
                            } else if (player.inventory[this.listSlots[this.listCursor + k] + player.inventorySize] < 0x1B) {
                                l = 50;
                            } else if (player.inventory[this.listSlots[this.listCursor + k] + player.inventorySize] < 0x1D) {
                                l = 50;
                            }
                            graphics.drawImage(this.itemImages[47], panelX + 40,
                                    panelY + (((this.cursorCol + k) * 50) + 35), this.centerAnchor);
                            this.drawClippedImage((panelX + 102) - (7),
                                    (((panelY + (((this.cursorCol + k) * 50)) + 59) - 45) + 2),
                                    this.propertyImages[18], 79, 0, 6, 9);
                            this.drawImageRotated(this.itemTextImages[this.player.inventory[this.listSlots[this.listCursor + k] + this.player.inventorySize]],
                                    (panelX + 109) - (7), (panelY + (((this.cursorCol + k) * 50)) + 59) - 45, 0, 0);
                        }
                        if (player.inventory[this.listSlots[this.listCursor + k]] < 0x10) {
                            // itemStats holds five values per id. A positive stat 0 is shown with
                            // label 11, otherwise stat 1 with label 12; stat 2 is the buy price,
                            // stat 3 the sell value and stat 4 the value under label 7.
                            if (this.itemStats[this.player.inventory[this.listSlots[this.listCursor + k]] * 5] > 0) {
                                this.drawImageRotated(this.textImages[11], (panelX + 75) - (7),
                                        ((panelY + (((this.cursorCol + k) * 50)) + 60) - 30), 0, 0);
                                this.drawNumber(this.propertyImages[18], this.itemStats[this.player.inventory[this.listSlots[this.listCursor + k]] * 5],
                                        ((panelX + 75) + 30) - (7), ((panelY + (((this.cursorCol + k) * 50)) + 60) - 30) + 2, 0x7, 0x7, 0x9, 0);
                            } else {
                                this.drawImageRotated(this.textImages[12],
                                        (panelX + 75) - (7), (panelY + (((this.cursorCol + k) * 50)) + 60) - 30, 0, 0);
                                this.drawNumber(this.propertyImages[18], this.itemStats[(this.player.inventory[this.listSlots[this.listCursor + k]] * 5) + 1],
                                        (((panelX + 75) + 30) - (7)), (((panelY + (((this.cursorCol + k) * 50) + 60)) - 30) + 2), 0x7, 0x7, 0x9, 0);
                            }
                        } else {
                            // For ids from 0x10 upward, a stat 0 above 100 selects label 9 instead
                            // of 11, and only the remainder is printed. For example, 125 prints 25
                            // under label 9.
                            if (this.itemStats[this.player.inventory[this.listSlots[this.listCursor + k]] * 5] > 100) {
                                this.drawImageRotated(this.textImages[9], (panelX + 75) - (7), (panelY + (((this.cursorCol + k) * 50)) + 60) - 30, 0, 0);
                            } else {
                                this.drawImageRotated(this.textImages[11], (panelX + 75) - (7), (panelY + (((this.cursorCol + k) * 50)) + 60) - 30, 0, 0);
                            }
                            this.drawNumber(this.propertyImages[18], this.itemStats[this.player.inventory[this.listSlots[this.listCursor + k]] * 5] % 100,
                                    (((panelX + 75) + 30) - (7)), (((panelY + (((this.cursorCol + k) * 50)) + 60) - 30) + 2), 0x7, 0x7, 0x9, 0);
                            this.drawImageRotated(this.textImages[12], ((panelX + 75) - (7)) + 45,
                                    ((panelY + (((this.cursorCol + k) * 50)) + 60) - 30), 0, 0);
                            this.drawNumber(this.propertyImages[18], this.itemStats[(this.player.inventory[this.listSlots[this.listCursor + k]] * 5) + 1],
                                    ((((panelX + 75) + 30) - (7)) + 45), (((panelY + (((this.cursorCol + k) * 50)) + 60) - 30) + 2), 0x7, 0x7, 0x9, 0);
                        }
                        this.drawImageRotated(this.textImages[7], (panelX + 75) - (7), (panelY + (((this.cursorCol + k) * 50)) + 60) - 15, 0, 0);
                        this.drawNumber(this.propertyImages[18], this.itemStats[(this.player.inventory[this.listSlots[this.listCursor + k]] * 5) + 4],
                                (((panelX + 75) + 30) - (7)), (((panelY + (((this.cursorCol + k) * 50)) + 60) - 15) + 2), 0x7, 0x7, 0x9, 0);
                    }
                    if ((this.player.inventory[this.listSlots[this.listCursor + k]] >= 0x10) &&
                            ((this.player.inventory[this.listSlots[this.listCursor + k]] <= 0x1C) || (this.player.inventory[this.listSlots[this.listCursor + k]] >= 0x24))) {
                        if (this.player.inventory[this.listSlots[this.listCursor + k]] < 0x15) {
                            l = 100;
                        } else if (this.player.inventory[this.listSlots[this.listCursor + k]] < 0x1B) {
                            l = 50;
                        } else if (this.player.inventory[this.listSlots[this.listCursor + k]] < 0x1D) {
                            l = 50;
                        }
                    } else {
                        l += this.itemStats[(this.player.inventory[this.listSlots[this.listCursor + k]] * 5) + 3];
                    }
                    this.drawNumber(this.propertyImages[18], l, (panelX + 155) - (7),
                            ((panelY + (((this.cursorCol + k) * 50)) + 50)), 0x8, 0x7, 0x9, 1);
                }
            }
            // The up arrow shows while the top visible row is not entry 0. The down arrow shows
            // while entries exist past the bottom row; for example, 5 items with listCursor 2 on row
            // 0 gives 2 < 3.
            if ((this.listCursor - this.cursorCol) > 0) {
                this.drawClippedImage((panelX + 40) - (4), panelY + 7, this.hudImages[10], 12, 0, 9, 9);
            }
            if (this.listCursor < ((i + this.cursorCol) - 2)) {
                this.drawClippedImage((panelX + 40) - (4), panelY + 0x6c, this.hudImages[10], 0x15, 0, 9, 9);
            }
            // player.gold is the balance that prices are taken from in handleShopKey.
            this.drawNumber(this.propertyImages[18], this.player.gold, (panelX + 155) - (7),
                    ((panelY + 130)), 0x8, 0x7, 0x9, 1);
            // Without sellable items only the exit hint is shown.
            if (i > 0) {
                this.drawText(10120203, "1.卖 3.退出", 88,
                        ((panelY + 130)) - this.textHeight + 9, Graphics.TOP | Graphics.RIGHT);
            } else {
                this.drawText(10120203, "3.退出", 88,
                        ((panelY + 130)) - this.textHeight + 9, Graphics.TOP | Graphics.RIGHT);
            }
        } else if ((this.menuMode == 1) || (this.menuMode == 5) || (this.menuMode == 6)) {
            for (int i = 0; i < 2; i++ ) {

                graphics.drawImage(propertyImages[19], panelX + 40, panelY + (i * 50) + 35, this.centerAnchor);
                drawStrokedLine(13215083, panelX + 70, (panelY + (i * 50)) + 60, (PANEL_WIDTH - panelX) - 10, (panelY + (i * 50)) + 60, 1);
            }
            graphics.drawImage(propertyImages[20], panelX + 40, panelY + (this.cursorCol * 50) + 35, this.centerAnchor);
            // The buy list always has 21 entries, ids 0 to 20. listCursor is kept from 1 to 20, so
            // entry 0 appears only as the row above the cursor.
            int i = 0x15;
            if (this.listCursor < 1) {
                this.listCursor = 1;
            }
            if (this.listCursor > i - 1) {
                this.listCursor = i - 1;
            }
            for (int j = 1 - i; j < 2; j++ ) {
                if (((this.cursorCol + j) >= 0) && ((this.cursorCol + j) < 2)) {
                    this.graphics.drawImage(this.itemImages[this.listCursor + j], panelX + 40,
                            panelY + (((this.cursorCol + j) * 50) + 35), this.centerAnchor);
                    // Prices are a flat 1000 for ids above 0xF, 100000 for id 0 when equippedItems[0]
                    // is -2, and stat 2 otherwise. handleShopKey tests the same three cases when
                    // buying, so both places must agree.
                    if ((this.listCursor + j) > 0xF) {
                        this.drawNumber(this.propertyImages[18], 1000, (panelX + 155) - (4),
                                ((panelY + (((this.cursorCol + j) * 50)) + 50)), 0x8, 0x7, 0x9, 1);
                    } else if ((this.player.equippedItems[0] == -2) && ((this.listCursor + j) == 0)) {
                        this.drawNumber(this.propertyImages[18], 100000, (panelX + 155) - (4),
                                ((panelY + (((this.cursorCol + j) * 50)) + 50)), 0x8, 0x7, 0x9, 1);
                    } else {
                        this.drawNumber(this.propertyImages[18], this.itemStats[((this.listCursor + j) * 5) + 2],
                                (panelX + 155) - (7), ((panelY + (((this.cursorCol + j) * 50)) + 50)), 0x8, 0x7, 0x9, 1);
                    }
                    this.drawImageRotated(this.itemTextImages[this.listCursor + j], (panelX + 75) - (7),
                            ((panelY + (((this.cursorCol + j) * 50)) + 59) - 45), 0, 0);
                    if ((this.listCursor + j) < 0x10) {
                        if (this.itemStats[(this.listCursor + j) * 5] > 0) {
                            this.drawImageRotated(this.textImages[11], (panelX + 75) - (7),
                                    ((panelY + (((this.cursorCol + j) * 50)) + 60) - 30), 0, 0);
                            this.drawNumber(this.propertyImages[18], this.itemStats[(this.listCursor + j) * 5],
                                    (((panelX + 75) + 30) - (7)), (((panelY + (((this.cursorCol + j) * 50) + 60)) - 30) + 2), 0x7, 0x7, 0x9, 0);
                        } else {
                            this.drawImageRotated(this.textImages[12],
                                    (panelX + 75) - (7), (panelY + (((this.cursorCol + j) * 50)) + 60) - 30, 0, 0);
                            this.drawNumber(this.propertyImages[18], this.itemStats[((this.listCursor + j) * 5) + 1],
                                    (((panelX + 75) + 30) - (7)), (((panelY + (((this.cursorCol + j) * 50) + 60)) - 30) + 2), 0x7, 0x7, 0x9, 0);
                        }
                        this.drawImageRotated(this.textImages[7], (panelX + 75) - (7),
                                ((panelY + (((this.cursorCol + j) * 50)) + 60) - 15), 0, 0);
                        this.drawNumber(this.propertyImages[18], this.itemStats[((this.listCursor + j) * 5) + 4],
                                (((panelX + 75) + 30) - (7)), ((panelY + (((this.cursorCol + j) * 50)) + 60) - 15) + 2, 0x7, 0x7, 0x9, 0);
                    }
                }
            }
            if ((this.listCursor - this.cursorCol) > 1) {
                this.drawClippedImage((panelX + 40) - (4), panelY + 7, this.hudImages[10], 12, 0, 9, 9);
            }
            if (this.listCursor < ((i + this.cursorCol) - 2)) {
                this.drawClippedImage((panelX + 40) - (4), panelY + 0x6c, this.hudImages[10], 0x15, 0, 9, 9);
            }
            this.drawNumber(this.propertyImages[18], this.player.gold, (panelX + 155) - (7),
                    ((panelY + 130)), 0x8, 0x7, 0x9, 1);
            this.drawText(10120203, "1.买  3.退出", 98,
                    ((panelY + 130)) - this.textHeight + 9, Graphics.TOP | Graphics.RIGHT);
        }
        // menu states above 4 show a message from the labels
        if (this.menuMode > 4) {
            // menuMode 5, 6 and 7 show labels 0, 1 and 2 over the shop panel.
            this.drawLabel(this.labels[this.menuMode - 5], 88, 110);
        }
        graphics.translate(0, (-VIEW_OFFSET_Y));

    }

    /**
     * menuMode 0 chooses buy, sell or leave; 1 is the buy list and 2 the sell list. 3 leaves
     * after a purchase or sale, 4 leaves without one, 5 and 6 are buy messages and 7 the sell
     * message. Any key in 5 to 7 returns to the list.
     */
    void handleShopKey() {
        if (this.menuMode == 0) {
            if (keyCode == KEY_NUM1) {
                this.menuMode = 1;
                // Hero images are released while a list is open and reloaded by key 3 before
                // states 3 and 4, so loads and unloads must stay paired.
                this.unloadImages(this.heroImages);
                this.loadImageSet(this.itemImages, "Item", 0, 0x23, 0);
                this.loadImageSet(this.itemTextImages, "ItemT", 0, 0x23, 0);
                this.loadImageSet(this.textImages, "text", 7, 0x24, 7);
                this.cursorIcon = this.textImages[19];
            } else if (keyCode == KEY_NUM2) {
                this.menuMode = 2;
                this.unloadImages(this.heroImages);
                this.loadImageSet(this.itemImages, "Item", 0, 0x2f, 0);
                // Entries 0x24 to 0x2C and 46 are dropped again. Index 47 is kept for the
                // attachment overlay drawn by the sell list.
                for (int i = 0x24; i < 0x2d; i++ ) {
                    this.itemImages[i] = null;
                }
                this.itemImages[46] = null;
                this.loadImageSet(this.itemTextImages, "ItemT", 0, 0x23, 0);
                this.loadImageSet(this.textImages, "text", 7, 0x24, 7);
                this.cursorIcon = this.textImages[20];
            } else if (keyCode == KEY_NUM3) {
                this.menuMode = 4;
            }
        } else if ((this.menuMode == 3) || (this.menuMode == 4)) {
            if ((keyCode == KEY_NUM5) || (keyCode == FIRE)) {
                this.unloadImages(this.propertyImages);
                this.unloadImages(this.backgroundImages);
                this.labels = null;
                this.gameState = 0x10;
                this.animY = 0;
                this.cursorIcon = null;
            }
        } else if (this.menuMode == 1) {
            if (keyCode == KEY_NUM1) {
                // Checks run in this order: the special price of entry 0, the flat 1000 price, the
                // stat 2 price, then free space. A failed price check other than entry 0 stores
                // the current gameState in noGoldReturnState before switching to 0x1d.
                if ((this.player.equippedItems[0] == -2) && (this.listCursor == 0) && (this.player.gold < 100000)) {
                    this.menuMode = 5;
                } else if ((this.listCursor > 0xF) && (this.player.gold < 1000)) {
                    this.noGoldReturnState = (byte) this.gameState;
                    this.gameState = 0x1d;
                } else if (this.player.gold < this.itemStats[(this.listCursor * 5) + 2]) {
                    this.noGoldReturnState = (byte) this.gameState;
                    this.gameState = 0x1d;
                } else if (this.player.itemCount >= this.player.inventorySize) {
                    this.menuMode = 6;
                } else {
                    // The bought id is appended at itemCount. Its attachment half is not written
                    // here; sales zero it when a slot is freed.
                    this.player.inventory[this.player.itemCount] = this.listCursor;
                    this.player.itemCount++ ;
                    if (this.listCursor > 0xF) {
                        this.player.gold -= 1000;
                    } else {
                        this.player.gold -= this.itemStats[(this.listCursor * 5) + 2];
                    }
                    this.dirty = 1;
                }
            } else if ((keyCode == KEY_NUM2) || (keyCode == UP)) {
                this.listCursor-- ;
                this.cursorCol-- ;
            } else if ((keyCode == KEY_NUM8) || (keyCode == DOWN)) {
                this.listCursor++ ;
                this.cursorCol++ ;
            } else if (keyCode == KEY_NUM3) {
                if (this.dirty == 1) {
                    this.menuMode = 3;
                } else {
                    this.menuMode = 4;
                }
                this.unloadImages(this.itemTextImages);
                this.unloadImages(this.itemImages);
                this.unloadImages(this.textImages);
                this.loadImageSet(this.heroImages, "Hero", 0, 0x20, 0);
            }
        } else if (this.menuMode == 2) {
            if (keyCode == KEY_NUM1) {
                if (this.animY == 0) {
                    this.menuMode = 7;
                } else {
                    // The sale price is the item's own stat 3 for ids below 0x10 and from 0x1D to
                    // 0x23, and a fixed 100 or 50 for 0x10 to 0x1C. Ids from 0x24 leave it at 0,
                    // but the sell list never contains them.
                    short price = 0;
                    if (this.player.inventory[this.listSlots[this.listCursor]] < 0x10) {
                        price = this.itemStats[(this.player.inventory[this.listSlots[this.listCursor]] * 5) + 3];
                    } else if (this.player.inventory[this.listSlots[this.listCursor]] < 0x15) {
                        price = 100;
                    } else if (this.player.inventory[this.listSlots[this.listCursor]] < 0x1B) {
                        price = 50;
                    } else if (this.player.inventory[this.listSlots[this.listCursor]] < 0x1D) {
                        price = 50;
                    } else if (this.player.inventory[this.listSlots[this.listCursor]] < 0x24) {
                        price = this.itemStats[(this.player.inventory[this.listSlots[this.listCursor]] * 5) + 3];
                    }
                    this.player.gold += price;
                    // Removal moves the last entry, with its attachment, into the sold slot and
                    // then zeroes the last attachment. itemCount is decremented first so that it
                    // indexes that last entry. Selling the last entry copies it onto itself and
                    // still clears its attachment.
                    this.player.itemCount-- ;
                    this.player.inventory[this.listSlots[this.listCursor]] = this.player.inventory[this.player.itemCount];
                    this.player.inventory[this.listSlots[this.listCursor] + this.player.inventorySize] = this.player.inventory[this.player.itemCount +
                            this.player.inventorySize];
                    this.player.inventory[this.player.itemCount + this.player.inventorySize] = 0;
                    this.dirty = 1;
                }
            } else if ((keyCode == KEY_NUM2) || (keyCode == UP)) {
                this.listCursor-- ;
                this.cursorCol-- ;
            } else if ((keyCode == KEY_NUM8) || (keyCode == DOWN)) {
                this.listCursor++ ;
                this.cursorCol++ ;
            } else if (keyCode == KEY_NUM3) {
                if (this.dirty == 1) {
                    this.menuMode = 3;
                } else {
                    this.menuMode = 4;
                }
                this.unloadImages(this.itemTextImages);
                this.unloadImages(this.itemImages);
                this.unloadImages(this.textImages);
                this.loadImageSet(this.heroImages, "Hero", 0, 0x20, 0);
            }
        } else if ((this.menuMode == 5) || (this.menuMode == 6)) {
            this.menuMode = 1;
        } else if (this.menuMode == 7) {
            this.menuMode = 2;
        }
        // Two rows are visible, so cursorCol stays 0 or 1. listCursor is limited to the 21 buy ids
        // here and to the list length in drawShopScreen.
        if (this.cursorCol < 0) {
            this.cursorCol = 0;
        } else if (this.cursorCol > 1) {
            this.cursorCol = 1;
        }
        if (this.listCursor < 0) {
            this.listCursor = 0;
        } else if (this.listCursor > 20) {
            this.listCursor = 20;
        }
    }

    void drawHud() {
        // These clamps run even when the HUD is hidden.
        if (this.player.maxHp < this.player.hp) {
            this.player.hp = this.player.maxHp;
        }
        if (this.player.maxMp < this.player.mp) {
            this.player.mp = this.player.maxMp;
        }
        if (!this.hudVisible) {
            return;
        }
        this.graphics.drawImage(this.hudImages[0x10], 0, 8, 0);

        this.graphics.drawImage(this.hudImages[0x11], 0, 0x11, 0);
        // the HP bar blinks once hp drops below a tenth
        if ((this.player.hp >= ((this.player.maxHp * (1)) / (10))) || ((this.animTick % 2) != 0)) {
            this.drawClippedImage(2, 10, this.hudImages[0x12], 0, 0,
                    (((this.player.hp * (0x77)) / (this.player.maxHp))), 0x17);
        }

        // The MP bar spans 0x65 = 101 px at maxMp.
        this.drawClippedImage(2, 0x13, this.hudImages[14], 0, 0,
                (((this.player.mp * 0x65) / (this.player.maxMp))), 0x11);

        for (int i = 0; i < 10; i++) {
            this.drawImageRotated(this.hudImages[8], this.barPositions[2 * i], this.barPositions[(2 * i) + 1],
                    this.centerAnchor, 0);
        }
        // One filled marker is drawn per level * 50 of exp; for example, 250 with
        // level 2 gives 2. The count must stay at most 10 because barPositions holds ten
        // pairs.
        for (int i = 0; i < ((this.player.exp / (this.player.level * 50))); i++) {
            this.drawImageRotated(this.hudImages[15], this.barPositions[2 * i], this.barPositions[(2 * i) + 1],
                    this.centerAnchor, 0);
        }

        // While cheatMode is set, hp, mp and skillPoints are refilled every frame after drawing.
        if (this.cheatMode) {
            this.player.hp = this.player.maxHp;
            this.player.mp = this.player.maxMp;
            this.player.skillPoints = 40;
        }
    }

    void drawSkillBar() {
        this.graphics.translate(0, -VIEW_OFFSET_Y + 3);
        if (!this.skillBarVisible) {
            this.graphics.translate(0, VIEW_OFFSET_Y - 3);
            return;
        }
        int visible = 5;
        // The charge in skillCharge grows by one per frame once started and while below chargeLimit. For
        // a nonzero selectedSkill it also needs mp at the skillMpCosts entry for that
        // selectedSkill and stage; for example, selectedSkill 2, stage 1 reads index 7, which is 30.
        if (((this.skillCharge > 0) && (this.skillCharge < this.chargeLimit) && (this.player.selectedSkill != 0)) && (this.player.mp >= this.skillMpCosts[(this.player.selectedSkill * 3) + this.chargeLevel])) {
            this.skillCharge++ ;
        } else if ((this.skillCharge > 0) && (this.player.selectedSkill == 0) && (this.skillCharge < this.chargeLimit)) {
            this.skillCharge++ ;
        }

        this.drawPanel(16774346, 14063662, 0, 182, PANEL_WIDTH, 220);
        int iconX = 23;
        int iconY = 215;
        // Story phases 56 to 59 show the first five icons in fixed slots and return at once.
        if (((this.storyPhase >= 56) && (this.storyPhase < 60))) {


            for (int i = 0; i < visible; i++) {
                this.graphics.drawImage(this.hudImages[12], (i * 32) + iconX, iconY, this.bottomCenterAnchor);
                this.graphics.drawImage(this.hudImages[i], (i * 32) + iconX, iconY - 1, this.bottomCenterAnchor);
            }
            this.graphics.translate(0, VIEW_OFFSET_Y - 3);
            return;
        } else {
            int j = 0;
            for (int i = 0; i < 8; i++) {
                if (i < visible) {
                    this.graphics.drawImage(this.hudImages[11], ((i % (7)) * 32) + iconX, iconY, this.bottomCenterAnchor);
                }
                // j counts skillLevels entries above zero. When the selection is past the fifth
                // slot and more than five are owned, the row scrolls by the surplus. hiddenSlots
                // resets only for selections below 3 and otherwise keeps its last value.
                if (this.player.skillLevels[i] > 0) {
                    j++ ;
                }
            }
            if (((this.player.selectedSkill > (visible - 1)) && (j > visible))) {
                this.hiddenSlots = j - visible;
            } else if (this.player.selectedSkill < (8 - visible)) {
                this.hiddenSlots = 0;
            }
            if (this.hiddenSlots > 0) {
                this.drawClippedImage(2, 196, this.hudImages[10], 0, 0, 6, 9);
                this.drawClippedImage(166, 196, this.hudImages[10], 36, 0, 6, 9);
            } else {
                this.drawClippedImage(2, 196, this.hudImages[10], 30, 0, 6, 9);
                // With all 8 slots owned, j / 8 is 1 and the right arrow source x becomes 6
                // instead of 36.
                this.drawClippedImage(169, 196, this.hudImages[10], (30 * (1 - (j / 8))) + 6, 0, 6, 9);
            }
            j = 0;
            int selectedPos = -1;
            for (int i = 0; i < 8; i++) {
                // selectedPos ends as the screen position of the selected slot among the icons drawn, or -1
                // when none is drawn up to it.
                if (((((i - this.hiddenSlots) >= 0) && (this.player.skillGrades[i - this.hiddenSlots] > 0) && ((j - this.hiddenSlots) < visible))
                )) {
                    this.graphics.drawImage(this.hudImages[i], (j * 32) + iconX, iconY - 1, this.bottomCenterAnchor);
                    j++ ;
                    if (this.player.selectedSkill >= i) {
                        selectedPos++ ;
                    }
                }
            }
            int chargeFill;
            int chargeSpan;
            // The fill meter restarts each stage: skillCharge 0 to 10 fills over 10, 11 to 30 over 20,
            // and beyond that over 30. For example, skillCharge 20 draws 28 * 10 / 20 = 14 px.
            if (this.skillCharge <= 10) {
                chargeFill = this.skillCharge;
                chargeSpan = 10;
            } else if (this.skillCharge <= 30) {
                chargeFill = this.skillCharge - 10;
                chargeSpan = 20;
            } else {
                chargeFill = this.skillCharge - 30;
                chargeSpan = 30;
            }
            // Stage limits 10, 30 and 60 differ from the fill ranges above, so skillCharge 10 shows a
            // full meter at stage 1.
            if (this.skillCharge < 10) {
                this.chargeLevel = 0;
            } else if (this.skillCharge < 30) {
                this.chargeLevel = 1;
            } else if (this.skillCharge < 60) {
                this.chargeLevel = 2;
            } else {
                this.chargeLevel = 3;
            }
            if ((selectedPos < this.player.slotCount) && (selectedPos >= 0)) {
                this.graphics.drawImage(this.hudImages[0xd], (selectedPos * 32) + iconX, iconY, this.bottomCenterAnchor);
                this.graphics.drawImage(this.hudImages[this.player.selectedSkill], (selectedPos * 32) + iconX, iconY - 6, this.bottomCenterAnchor);
                this.drawClippedImage(((selectedPos * 32) + iconX) - (0x11) + 4, (iconY - 4) - ((28 * chargeFill) / chargeSpan), this.hudImages[9], 0, 0, 0x1b,
                        (28 * chargeFill) / chargeSpan);
                if (this.chargeLevel > 0) {
                    this.drawNumber(this.effectImages[0], this.chargeLevel, ((selectedPos * 32) + iconX) - (0x11) + 4, iconY - 15, 8, 8, 10, 0);
                }
            }
        }
        this.graphics.translate(0, VIEW_OFFSET_Y - 3);
    }

    // screen shake offset from the player's and enemies' current attacks
    void updateScreenShake() {
        // shakeOffset is reset on every call, so the shake lasts only while a trigger holds. State
        // 0x12 never shakes.
        shakeOffset = 0;

        if (this.gameState == 0x12) {
            return;
        }

        // Player states 11, 13, 12 past frame 7, and 15 in frames 9 to 10 and 21 to 22 shake by 2
        // on odd ticks only, which gives an alternating jolt.
        if ((((this.player.state == 11) || ((this.player.state == 12) && (this.frameIndex > 7))) || (this.player.state == 13) || (((this.player.state == 15) && (((this.frameIndex > 8) && (this.frameIndex < 11)) || ((this.frameIndex > 0x14) && (this.frameIndex < 0x17)))))) &&
                ((this.animTick % 2) == 1)) {

            shakeOffset = 2;

        } else if (shakeOffset <= 2) {
            // Any later actor that matches no trigger resets shakeOffset to 0. An earlier actor's
            // shake therefore survives only when every later actor also matches.
            for (int i = 0; i < this.enemyCount; i++ ) {

                // Actors in type 2 or 4 doing state 4 past frame 5 shake by 2 on odd ticks.
                // type 8 with state 5 shakes by 3 on frames 3 and 4.
                if (((this.actors[i].type == 2) || (this.actors[i].type == 4)) && (this.actors[i].state == 4) && (this.actors[i].frameIndex > 5)) {
                    if ((this.animTick % 2) == 1) {
                        shakeOffset = 2;
                    }
                } else if ((this.actors[i].type == 8) && (this.actors[i].state == 5)) {
                    if ((this.actors[i].frameIndex == 3) || (this.actors[i].frameIndex == 4)) {
                        shakeOffset = 3;
                    } else {

                        shakeOffset = 0;
                    }
                } else {
                    shakeOffset = 0;
                }
            }
        } else {
            shakeOffset = 2;
        }
    }

	/**
	 * Scrolls cameraX in steps so the player stays in a dead zone: 34 to 64 px from the left view
	 * edge when facing 0, and 122 to 142 px when facing 1.
	 */
	void updateCamera() {
		int step = 8;
		// On these two stage steps, a player within 25 px of platforms[0].x makes the camera
		// move by platforms[0].speed instead of 8.
		if ((stageIndex == 1 && stageStep == 6) || (stageIndex == 10 && stageStep == 8)) {
			if (platforms[0] != null && Math.abs(player.playerX - platforms[0].x) < 25) {
				step = platforms[0].speed;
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
		// Keeps cameraX within 0..stageWidth - 176; with stageWidth 352 that is 0..176.
		if (cameraX < 0) {
			cameraX = 0;
		} else if (cameraX > stageWidth - PANEL_WIDTH) {
			cameraX = stageWidth - PANEL_WIDTH;
		}
	}

	/**
	 * Besides answering, this clamps playerX to stageWidth - width / 2 whenever the exit stays
	 * closed. updateGame calls it twice per frame, once for the move and once for the arrow.
	 */
	boolean canTravelRight() {
		if (stageIndex == 8 && storyPhase == 37) {
			return true;
		}
		if ((stageIndex == 12 || stageIndex == 16) && storyPhase == 54) {
			return true;
		}
		if (stageIndex == 10 && stageStep == 8) {
			return true;
		}
		// furthestStage and furthestStep hold the furthest stage and step reached. Earlier stages open
		// freely, and the current stage opens up to furthestStep. stageStepCounts[stageIndex] is the
		// step count, so the last step never opens here.
		if (furthestStage > stageIndex) {
			if (stageStep < stageStepCounts[stageIndex] - 1) {
				return true;
			}
		} else if (furthestStage == stageIndex) {
			if (stageStep < furthestStep && stageStep < stageStepCounts[stageIndex] - 1) {
				return true;
			}
		} else {
			// Entering a new stage index records it as the furthest point and then falls through
			// to the enemy checks.
			furthestStage = stageIndex;
			furthestStep = stageStep;
		}
		for (int i = 0; i < enemyCount; i++) {
			// One enemy in state 102 with actionId 37..39 keeps the exit shut even after every
			// enemy is finished.
			if (actors[i].state == 102 && actors[i].actionId >= 37 && actors[i].actionId <= 39) {
				if (player.playerX > stageWidth - player.width / 2) {
					player.playerX = stageWidth - player.width / 2;
				}
				return false;
			}
		}
		if (finishedCount == enemyCount && stageStep < stageStepCounts[stageIndex] - 1) {
			return true;
		}
		if (player.playerX > stageWidth - player.width / 2) {
			player.playerX = stageWidth - player.width / 2;
		}
		return false;
	}

	boolean checkStageChangeExit() {
		// Exits are checked only for stage indexes 2..5. checkIrisExit handles the rest, so
		// both run on stage 5.
		if (stageIndex > 5 || stageIndex < 2) {
			return false;
		}
		for (int index = 0; index < exitTable[stageIndex].length / 5; ++index) {
			// Needs every enemy finished, the player within 10 px of the exit x, and playerY equal
			// to floorY. Only exitTarget[0] and [1] are filled, and gameState becomes 27.
			if (exitTable[stageIndex][index * 5] == stageStep && finishedCount == enemyCount && Math.abs(exitTable[stageIndex][index * 5 + 1] - player.playerX) < 10 && player.playerY == player.floorY) {
				exitTarget[0] = exitTable[stageIndex][index * 5 + 2];
				exitTarget[1] = exitTable[stageIndex][index * 5 + 3];
				transitionMode = 0;
				transitionTick = 0;

				return true;
			}
		}
		return false;
	}

	boolean checkIrisExit() {
		// Stage indexes 2..4 belong to checkStageChangeExit alone.
		if (stageIndex < 5 && stageIndex > 1) {
			return false;
		}
		if (irisStep == 16 || irisStep == 0) {
			// each exit holds 5 entries: step, x, target stage, target step, spawn x
			int index;
			for (index = 0; index < exitTable[stageIndex].length / 5; ++index) {
				// A step reached before (furthestStep > stageStep) opens without clearing enemies
				// again. playerY must be at most groundY - 85, which is 75 with groundY 160.
				if (exitTable[stageIndex][index * 5] == stageStep && (finishedCount == enemyCount || furthestStep > stageStep) && Math.abs(exitTable[stageIndex][index * 5 + 1] - player.playerX) < 20 && player.playerY <= groundY - 85) {
					// Before storyPhase 35, exits on stage 8 lead to stage 7. Stage 12 stays shut
					// before storyPhase 53.
					if (stageIndex == 8 && storyPhase < 35) {
						exitTarget[0] = 7;
						exitTarget[1] = exitTable[stageIndex][index * 5 + 3];
					} else {
						if (stageIndex == 12 && storyPhase < 53) {
							return false;
						}
						exitTarget[0] = exitTable[stageIndex][index * 5 + 2];
						exitTarget[1] = exitTable[stageIndex][index * 5 + 3];
					}
					// The exitTarget layout from here on is: target stage, target step, exit index,
					// spawn x.
					exitTarget[2] = index;
					exitTarget[3] = exitTable[stageIndex][index * 5 + 4];
					irisStep = 0;
					if (exitTarget[0] == 3 || exitTarget[0] == 8 || exitTarget[0] == 12 || exitTarget[0] == 16) {
						skillsEnabled = false;
					} else {
						skillsEnabled = true;
					}
					return true;
				}
			}
			return false;
		} else {
			// When irisStep is neither 16 nor 0, no exit is searched. floorY and playerY are set to
			// 400 and true is returned.
			player.playerY = 400;
			player.floorY = 400;
			return true;
		}
	}

	void updateQuestItemFetch() {
		if (gameState == GAME_ITEM_FETCH && playQuestItemFetch(Math.abs(player.playerX - questItemX), groundY - 15) == 1) {
			gameState = 24;
			pickupReward = 38;
			player.state = PICKUP;
			pickupResult = 1;
			animY = 0;
			frameIndex = 4;
			loadImageSet(comboImages, "combo", 0, 0, 0);
			collisionCount = 0;
			questItemX = 0;
		}
	}

	void updateGame() {
		graphics.translate(0, VIEW_OFFSET_Y);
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
			if (gameState == 9 && canTravelRight() && player.playerX > stageWidth - player.width / 2 && player.facing == 0 && (player.state == 1 || player.state == 2)) {
				// Wraps the player to the left of the next step. With stageWidth 352 and width 40,
				// x 340 becomes 340 - 352 + 20 + 10 = 18.
				player.playerX = player.playerX - stageWidth + player.width / 2 + 10;
				cameraX = 0;
				// Story phases 37 and 54 jump straight to stage 9 or 17 instead of advancing a
				// step. storyFlags is cleared for the new stage.
				if ((stageIndex == 3 || stageIndex == 8) && storyPhase == 37) {
					stageIndex = 9;
					furthestStage = 9;
					stageStep = 0;
					furthestStep = 0;
					for (int i = 0; i < 6; i++) {
						storyFlags[i] = false;
					}
					restartLevel();
				} else {
					if ((stageIndex == 12 || stageIndex == 16) && storyPhase == 54) {
						stageIndex = 17;
						furthestStage = 17;
						stageStep = 0;
						furthestStep = 0;
						for (int i = 0; i < 6; i++) {
							storyFlags[i] = false;
						}
						restartLevel();
					} else {
						stageStep++;
						exitMarker[0] = 0;
						if (furthestStep < stageStep) {
							furthestStep = stageStep;
						}
						setupStep();
					}
				}
			} else if (gameState == 9 && player.playerX < player.width / 2 && player.facing == 1 && (player.state == 1 || player.state == 2)) {
				if (stageIndex == 17 && stageStep == 9) {
					player.playerX = player.width / 2;
				} else {
					// Walking off the left edge loads the previous step with the player and camera
					// at its right end.
					if (stageStep > 0) {
						stageStep--;
						exitMarker[0] = 0;
						setupStep();
						player.playerX = stageWidth - player.width / 2 - 10;
						cameraX = stageWidth - PANEL_WIDTH;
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
							hudVisible = false;
							skillBarVisible = false;
							emptyHook();
							loadBackgrounds();
							return;
						}
						player.playerX = 25;
					}
				}
			}
		}
		updateScreenShake();
		// A script step that fires opens dialog state 19 and skips this frame's drawing.
		if (updateScript() > 0) {
			gameState = 19;
			emptyHook();
			player.state = 0;
			frameIndex = 0;
			eventStep = 10;
			return;
		}
		if (gameState == 9) {
			// Both counts are zeroed here every frame before the per-enemy updates.
			finishedCount = 0;
			aliveEnemies = 0;
			for (int i = 0; i < enemyCount; i++) {
				updateEnemyAI(i);
				updateMonster(i);
				checkMonsterContact(i);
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
			drawMonsterShots(i);
		}
		updateQuestItemFetch();
		updateProjectiles();
		drawExitMarkers();
		drawHud();
		drawComboText();
		showLevelUpAnimation();
		paintOverlay(stageIndex);
		updatePickupDisplay();
		updateRiftEvent();
		drawSkillBar();
		drawTalk();
		if (checkStageChangeExit()) {
			gameState = 27;
		} else if (checkIrisExit()) {
			drawIrisTransition(exitTable[stageIndex][exitTarget[2] * 5 + 1] - cameraX, groundY - 100, 0);
			if (irisStep == 16) {
				stageIndex = exitTarget[0];
				stageStep = exitTarget[1];
				if (stageIndex == 0) {
					gameState = 16;
					emptyHook();
					furthestStep++;
				}
				restartLevel();
				player.playerX = exitTarget[3];
				cameraX = player.playerX - 78;
			}
		}
		updateStateMachine();
		checkExitMarker();
		drawTransition(1);
		// The right-exit arrow blinks, shown for 4 ticks and hidden for 4.
		if (canTravelRight() && (animTick / 4) % 2 == 1) {
			drawImageRotated(effectImages[15], 163, 110, centerAnchor, 0);
		}
		graphics.translate(0, -VIEW_OFFSET_Y);
	}

	protected void updateRiftEvent() {
		// Runs only on stage 1 step 6 as the furthest point reached. riftTimer starts at 1 once
		// the player stands on the floor and is past x 280.
		if (stageStep != 6 || furthestStep != 6 || furthestStage != 1) {
			return;
		}
		if (player.playerY == player.floorY && player.playerX > 280 && riftTimer == 0 && riftWidth == 0) {
			riftTimer = 1;
		}
		if (riftTimer == 0 && riftWidth == 35) {
			return;
		}
		if (riftTimer == 5 || riftTimer == 6) {
			drawHatch(16777215, 0, 0, PANEL_WIDTH, PANEL_HEIGHT);
			if (riftTimer == 5) {
				frameIndex = 0;
				riftWidth = 2;
				player.state = DEFEND;
				for (int i = 0; i < enemyCount; i++) {
					if (actors[i].state < 100) {
						actors[i].state = 3;
					}
					actors[i].lastDamage = 0;
					actors[i].knockbackX = 10;
					actors[i].frameIndex = 0;
				}
			}
		} else if (riftTimer == 7 || riftTimer == 8) {
			if (riftTimer == 8) {
				riftWidth = 15;
			}
			drawHatch(0, 0, 0, PANEL_WIDTH, PANEL_HEIGHT);
			graphics.drawImage(backgrounds[5], 382 - cameraX, 10 + shakeOffset, 0);
		} else if (riftTimer == 9 || riftTimer == 10) {
			if (riftTimer == 10) {
				riftWidth = 30;
			}
			graphics.drawImage(backgrounds[5], 382 - cameraX, 10 + shakeOffset, 0);
		} else if (riftTimer >= 12) {
			riftWidth = 50;
		}
	}

	/**
	 * Runs one step per call. Steps 2..7 draw the effect at range px in front of the player, where
	 * 1 - 2 * facing is +1 for facing 0 and -1 for facing 1.
	 */
	protected int playQuestItemFetch(int range, int y) {
		eventTick++;
		if (eventTick == 2 || eventTick == 4) {
			drawImageRotated(effectImages[8], player.playerX + (1 - 2 * player.facing) * range - cameraX, y, centerAnchor, 0);
		} else if (eventTick >= 3 && eventTick <= 7) {
			drawImageRotated(itemImages[38], player.playerX + (1 - 2 * player.facing) * range - cameraX, y, centerAnchor, 0);
			if (eventTick > 4 && eventTick <= 6) {
				// Steps 5 and 6 draw effectImages 9 and 10.
				drawImageRotated(effectImages[9 + eventTick - 5], player.playerX + (1 - 2 * player.facing) * range - cameraX + (2 * player.facing - 1) * 6, y - 5, centerAnchor, 0);
			}
		} else if (eventTick > 7) {
			player.state = PICKUP;
			frameIndex = 4;
			// After step 7 the image moves back toward the player 15 px per step. It returns 1
			// once, when less than 15 px remain, and resets eventTick. With range 60 that is step
			// 11.
			int interval = range / 15 / 2 + 1;
			drawImageRotated(itemImages[38], player.playerX + (1 - 2 * player.facing) * range + (2 * player.facing - 1) * (eventTick - 7) * 15 - cameraX, y - (eventTick - 7 - (eventTick - 7) % interval * ((eventTick - 7) / interval) * 2) * 10, centerAnchor, 0);
			if (range - (eventTick - 7) * 15 < 15) {
				eventTick = 0;
				player.questItemCount++;
				player.state = 0;
				collisionCount = 0;
				return 1;
			}
		}
		return 0;
	}

	/**
	 * Each branch fires only from one earlier storyPhase, so at most one script step advances per
	 * call. A nonzero result is the new phase and starts dialog.
	 */
	int updateScript() {
		int result = 0;
		if (stageIndex == 1 && stageStep == 3 && storyPhase < 5) {
			storyPhase = 7;
			result = 7;
			if (currentSkill == 3) {
				heroImages[39] = null;
				heroImages[40] = null;
			}
			loadEnemySprites(9);
			// enemyImages[9] must have at least 27 entries after loadEnemySprites(9).
			for (int i = 6; i < 27; i++) {
				enemyImages[9][i] = null;
			}
			loadEnemySprites(17);
			for (int i = 0; i < enemyCount; i++) {
				actors[i].type = -1;
			}
		} else if (stageIndex == 1 && stageStep == 3 && storyPhase == 7 && player.playerX >= 176) {
			storyPhase = 8;
			result = 8;
		} else if (stageIndex == 1 && stageStep == 3 && storyPhase == 8 && actors[0].hp <= 0 && player.playerY == groundY) {
			chosenTarget = 2;
			storyPhase = 9;
			result = 9;
			actors[0].state = 102;
			actors[0].posY = groundY - 3;
		} else if (stageIndex == 1 && stageStep == 6 && storyPhase == 10 && riftTimer == 13 && player.playerX < 358) {
			player.facing = 0;
			storyPhase = 11;
			result = 11;
			eventTick = 0;
		} else if (stageIndex == 1 && stageStep == 6 && storyPhase == 11 && player.playerX > 200 && player.playerX < 350) {
			player.facing = 0;
			storyPhase = 12;
			result = 12;
			eventTick = 0;
		} else if (stageIndex == 1 && stageStep == 9 && storyPhase == 12) {
			storyPhase = 13;
			result = 13;
			loadImageSet(portraitImages, "talk", 5, 5, 5);
			for (int i = 0; i < enemyCount; i++) {
				actors[i].state = 103;
			}
			spawnEnemy(8, 0);
			actors[0].facing = 1;
			player.playerX = 45;
			actors[0].posX = player.playerX + 100;
		} else if (stageIndex == 1 && stageStep == 10 && storyPhase == 13 && player.playerY == player.floorY && actors[0].hp < actors[0].maxHp / 2) {
			storyPhase = 14;
			result = 14;
			Image image = null;
			loadImageSet(portraitImages, "talk", 4, 4, 4);
			loadImageSet(portraitImages, "talk", 10, 10, 10);
			try {
				// If loading fails, heroImages[17] becomes null. storyImage keeps the old image
				// either way.
				image = Image.createImage("/res/wp.png");
			} catch (Exception e) {
			}
			storyImage = heroImages[17];
			heroImages[17] = image;
			player.state = 0;
			frameIndex = 0;
		} else if (stageIndex == 1 && stageStep == 10 && storyPhase == 14 && player.playerY == player.floorY && player.playerX < actors[0].posX - 55 && player.playerX > 412) {
			storyPhase = 15;
			result = 15;
			sceneTick++;
		} else if (player.playerX < 35 && stageIndex == 1 && stageStep == 10 && storyPhase > 12 && storyPhase < 19 && player.facing == 1) {
			// Leaving left during this sequence saves the current phase in savedStoryPhase before jumping
			// to 65.
			savedStoryPhase = storyPhase;
			storyPhase = 65;
			result = 65;
			player.state = 0;
			player.playerY = groundY;
			player.playerX = 38;
		} else if (stageIndex == 1 && stageStep == 10 && storyPhase > 13 && storyPhase < 19 && furthestStage == 1 && furthestStep == 10 && player.playerY == player.floorY && actors[0].hp <= 0) {
			storyPhase = 19;
			result = 19;
			player.state = 0;
			frameIndex = 0;
			loadImageSet(comboImages, "ani1", 0, 3, 0);
			loadImageSet(comboImages, "skill7", 4, 5, 3);
		} else if (stageIndex == 5 && stageStep == 2 && storyPhase < 38 && player.equippedItems[0] == -2) {
			storyPhase = 27;
			result = 27;
			loadImageSet(portraitImages, "talk", 2, 2, 2);
			loadImageSet(portraitImages, "talk", 10, 10, 10);
			spawnEnemy(0, 0);
			spawnEnemy(19, 1);
			actors[0].facing = 0;
			actors[0].posX = 130;
			actors[1].facing = 1;
			actors[1].posX = 170;
			player.playerX = 30;
		} else if (stageIndex == 9 && stageStep == 10 && storyPhase < 38) {
			player.playerX = 50;
			storyPhase = 38;
			result = 38;
			loadImageSet(portraitImages, "talk", 4, 4, 4);
			loadImageSet(portraitImages, "talk", 6, 6, 6);
			loadImageSet(portraitImages, "talk", 10, 10, 10);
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
		} else if (stageIndex == 9 && stageStep == 10 && storyPhase == 39 && actors[0].state == 102) {
			storyPhase = 40;
			result = 40;
			loadImageSet(portraitImages, "talk", 6, 6, 6);
			loadImageSet(portraitImages, "talk", 10, 10, 10);
		} else if (stageIndex == 10 && stageStep == 5 && storyPhase == 42) {
			player.playerX = 50;
			storyPhase = 43;
			result = 43;
			loadImageSet(portraitImages, "talk", 10, 11, 10);
			platforms[0] = new Effect();
			setPlatform(0, 0, 100, 100, groundY - 25, 25, 0);
		} else if (stageIndex == 10 && stageStep == 6 && storyPhase == 43) {
			player.playerX = 50;
			storyPhase = 44;
			result = 44;
			platforms[0] = new Effect();
			loadImageSet(portraitImages, "talk", 10, 11, 10);
			setPlatform(0, 0, 100, 100, groundY - 25, 25, 0);
		} else if (stageIndex == 10 && stageStep == 7 && storyPhase == 44) {
			player.playerX = 50;
			storyPhase = 45;
			result = 45;
			loadImageSet(portraitImages, "talk", 10, 11, 10);
			platforms[0] = new Effect();
			setPlatform(0, 0, 100, 100, groundY - 25, 25, 0);
		} else if (stageIndex == 10 && stageStep == 8 && storyPhase == 45) {
			storyPhase = 46;
			result = storyPhase;
			loadImageSet(portraitImages, "talk", 10, 11, 10);
			platforms[0] = new Effect();
			setPlatform(0, 0, 80, 80, groundY - 25, 25, 0);
			for (int i = 0; i < enemyCount; i++) {
				actors[i].posX = 240 + i * 30;
			}
		} else if (stageIndex == 10 && stageStep == 8 && storyPhase == 46 && player.playerX > 140 && player.playerX < 160) {
			storyPhase = 47;
			result = storyPhase;
			loadImageSet(portraitImages, "talk", 10, 11, 10);
			player.state = 0;
			frameIndex = 0;
		} else if (stageIndex == 10 && stageStep == 8 && storyPhase == 47 && player.playerX > 250 && player.playerX < 270) {
			storyPhase = 48;
			result = storyPhase;
			loadImageSet(portraitImages, "talk", 10, 11, 10);
			player.state = 0;
			frameIndex = 0;
		} else if (stageIndex == 10 && stageStep == 8 && storyPhase == 48 && player.playerX > stageWidth - 75 && player.state == 0) {
			storyPhase = 49;
			loadImageSet(portraitImages, "talk", 10, 11, 10);
			result = storyPhase;
		} else if (stageIndex == 11 && stageStep == 10 && storyPhase == 49) {
			storyPhase = 50;
			result = 50;
			loadImageSet(portraitImages, "talk", 7, 10, 7);
			spawnEnemy(10, 0);
			actors[0].facing = 1;
			actors[0].posX = 160;
			actors[0].posY = groundY - 35;
			player.playerX = 50;
			for (int i = 1; i < enemyCount; i++) {
				actors[i].type = -1;
			}
		} else if (stageIndex == 11 && stageStep == 10 && storyPhase == 50 && actors[0].state == 102) {
			storyPhase = 51;
			result = 51;
			loadImageSet(portraitImages, "talk", 7, 10, 7);
		} else if (stageIndex == 17 && stageStep == 9 && storyPhase == 54) {
			storyPhase = 55;
			result = 55;
			actors[0].posX = 136;
			loadImageSet(portraitImages, "talk", 9, 10, 9);
		} else if (stageIndex == 17 && stageStep == 9 && storyPhase == 55 && actors[0].hp <= 200 && player.state == 0 && ((player.playerX > actors[0].posX && player.facing == 1) || (player.playerX < actors[0].posX && player.facing == 0))) {
			storyPhase = 56;
			result = 56;
			actors[0].state = 0;
			actors[0].frameIndex = 0;
			actors[0].facing = 1 - player.facing;
			// Keeps hp positive so the boss does not start this phase at zero.
			if (actors[0].hp <= 0) {
				actors[0].hp = 100;
			}
			loadImageSet(portraitImages, "talk", 9, 10, 9);
		} else if (stageIndex == 17 && stageStep == 9 && storyPhase >= 56 && actors[0].state > 100) {
			storyPhase = 57;
			result = 57;
			actors[0].posX = player.playerX + (player.facing * 2 - 1) * 100;
			loadImageSet(portraitImages, "talk", 9, 10, 9);
		}
		return result;
	}

    /**
     * Draws one frame and also advances the scripted event selected by storyPhase by one step. Each
     * call moves the script forward, so this must run exactly once per frame. By convention,
     * eventStep 10 and 7 run a lead-in animation, 0 draws the dialog, and other values run the
     * follow-up actions.
     */
    void drawStoryEvent() {
        this.graphics.translate(0, VIEW_OFFSET_Y);
        paintBackground(this.stageIndex);
        for (int i = 0; i < this.enemyCount; i++) {
            drawPickup(i);
        }
        updateAnimation();
        paintOverlay(this.stageIndex);
        drawSkillBar();
        drawHud();
        // scripted events; eventStep selects the step within the current event
        switch (this.storyPhase) {
            case 7:
                // The two characters are drawn only during the lead-in and the dialog. They
                // disappear once the scripted action starts.
                if (this.eventStep == 10 || this.eventStep == 7 || this.eventStep == 0) {
                    drawImageRotated(this.playerImages[0 + (this.animTick % 2)], 206 - this.cameraX, (this.groundY - 120) + (this.animTick % 2), this.bottomCenterAnchor, 0);
                    drawImageRotated(this.enemyImages[9][this.animTick % 2], 322 - this.cameraX, (this.groundY - 40) + (this.animTick % 2), this.bottomCenterAnchor, 0);
                }
                if (this.eventStep == 10 || this.eventStep == 7) {
                    this.eventStep = 7;
                    // The camera pans 8 px per frame. From 0 it needs 22 frames to reach 176.
                    if (this.cameraX < 176) {
                        this.cameraX += 8;
                    } else {
                        this.eventStep = 0;
                        this.eventTick = 0;
                        // The dialog and animation images are loaded once when the pan finishes.
                        // Step 3 unloads them again.
                        loadImageSet(this.portraitImages, "talk", 3, 3, 3);
                        loadImageSet(this.portraitImages, "talk", 6, 6, 6);
                        loadImageSet(this.comboImages, "b", 0, 4, 0);
                        loadImageSet(this.comboImages, "ani11", 5, 10, 0);
                    }
                } else if (this.eventStep == 0) {
                    drawTalk();
                } else if (this.eventStep == 1) {
                    // The test runs before the increment, so the frame that switches to step 2
                    // still draws with eventTick 32.
                    if (this.eventTick > 30) {
                        this.eventStep = 2;
                    }
                    this.eventTick++;
                    if (this.eventTick < 15) {
                        drawImageRotated(this.playerImages[0 + (this.animTick % 2)], 206 - this.cameraX, (this.groundY - 120) + (this.animTick % 2), this.bottomCenterAnchor, 0);
                    }
                    if (this.eventTick < 2) {
                        drawImageRotated(this.enemyImages[9][3 + (this.animTick % 2)], 332 - this.cameraX, (this.groundY - 40) + (this.animTick % 2), this.bottomCenterAnchor, 0);
                    } else if (this.eventTick < 26) {
                        drawImageRotated(this.enemyImages[9][this.animTick % 2], 332 - this.cameraX, (this.groundY - 40) + (this.animTick % 2), this.bottomCenterAnchor, 0);
                    } else {
                        // After step 25 the sprite moves 5 px right per step and is drawn with the
                        // last argument set to 1, unlike the earlier frames.
                        drawImageRotated(this.enemyImages[9][this.animTick % 2], (332 - this.cameraX) + ((this.eventTick - 25) * 5), (this.groundY - 40) + (this.animTick % 2), this.bottomCenterAnchor, 1);
                    }
                    if (this.eventTick > 0 && this.eventTick < 6) {
                        // Vertical offsets for steps 1 to 5 while the item moves 5 px left per
                        // step. It rises to 65 px and ends 20 px below the start height.
                        byte[] jumpOffsets = {35, 65, 35, 0, -20};
                        drawImageRotated(this.itemImages[39], (332 - this.cameraX) - (this.eventTick * 5), (this.groundY - 40) - jumpOffsets[this.eventTick - 1], this.bottomCenterAnchor, 0);
                    } else if (this.eventTick > 5 && this.eventTick < 11) {
                        // Steps 6 to 10 map to comboImages 0 to 4, which were loaded from "b" when
                        // the pan ended.
                        drawImageRotated(this.comboImages[this.eventTick - 6], 276 - this.cameraX, this.groundY, this.bottomCenterAnchor, 0);
                    } else if (this.eventTick > 10 && this.eventTick < 14) {
                        drawImageRotated(this.enemyImages[17][0], 276 - this.cameraX, this.groundY, this.bottomCenterAnchor, 0);
                    } else if (this.eventTick > 13 && this.eventTick < 26) {
                        drawImageRotated(this.itemImages[46], 276 - this.cameraX, this.groundY, this.bottomCenterAnchor, 0);
                    } else if (this.eventTick > 25) {
                        drawImageRotated(this.enemyImages[17][0], 276 - this.cameraX, this.groundY, this.bottomCenterAnchor, 0);
                    }
                    if (this.eventTick > 13 && this.eventTick < 26) {
                        // Steps 14 to 25 map to comboImages 5 to 10, two steps per image. The
                        // sprite drifts 6 px right and 8 px down per step.
                        drawImageRotated(this.comboImages[5 + ((this.eventTick - 14) / 2)], (206 - this.cameraX) + ((this.eventTick - 14) * 6), (this.groundY - 130) + (8 * (this.eventTick - 14)), this.centerAnchor, 0);
                    }
                } else if (this.eventStep == 2) {
                    drawImageRotated(this.enemyImages[17][0], 276 - this.cameraX, this.groundY, this.bottomCenterAnchor, 0);
                    // The pan back lands exactly on 0 only when cameraX is a multiple of 8.
                    // Otherwise the last step takes it below 0.
                    if (this.cameraX > 0) {
                        this.cameraX -= 8;
                    } else {
                        this.eventStep = 3;
                    }
                } else if (this.eventStep == 3) {
                    // This block leaves eventStep at 3, so it repeats on every call while
                    // storyPhase stays 7.
                    this.gameState = 9;
                    spawnEnemy(17, 0);
                    unloadImages(this.enemyImages[9]);
                    unloadImages(this.comboImages);
                    unloadImages(this.portraitImages);
                    this.actors[0].posX = 276;
                    this.actors[0].posY = this.groundY;
                    this.actors[0].actionId = 46;
                    this.actors[0].frameIndex = 0;
                    this.eventStep = 3;
                }
                break;
            case 8:
                if (this.eventStep == 10) {
                    this.eventStep = 0;
                    loadImageSet(this.portraitImages, "talk", 4, 4, 4);
                    break;
                } else if (this.eventStep == 0) {
                    drawTalk();
                    break;
                } else {
                    this.gameState = 9;
                    unloadImages(this.portraitImages);
                    this.eventStep = 0;
                    this.eventTick = 0;
                    break;
                }
            case 9:
                updateCamera();
                if (this.eventStep == 10 || this.eventStep == 7) {
                    this.eventStep = 7;
                    this.eventTick++;
                    if (this.eventTick < 6) {
                        // The lead-in moves the sprite 12 px per step in the facing direction and
                        // raises it 7 px per step. At step 5 it sits 60 px out, the same
                        // horizontal offset as the resting pose drawn from step 6 on.
                        drawImageRotated(this.playerImages[0 + (this.animTick % 2)], (this.actors[0].posX - this.cameraX) + ((1 - (2 * this.player.facing)) * this.eventTick * 12), (this.groundY - 10) - (this.eventTick * 7), this.bottomCenterAnchor, this.player.facing);
                    } else if (this.eventTick >= 6) {
                        // (1 - 2*facing) is +1 for facing 0 and -1 for facing 1, mirroring
                        // offsets. (facing + 1) % 2 draws the sprite turned toward the hero.
                        drawImageRotated(this.playerImages[0 + (this.animTick % 2)], (this.actors[0].posX - this.cameraX) + (60 * (1 - (2 * this.player.facing))), (this.groundY - 55) - (this.animTick % 2), this.bottomCenterAnchor, (this.player.facing + 1) % 2);
                    }
                    if (this.eventTick >= 1 && this.eventTick <= 7) {
                        if (this.eventTick == 1) {
                            this.actors[1].state = 102;
                            this.actors[1].actionId = 4;
                            this.actors[1].posX = this.actors[0].posX;
                            this.actors[1].posY = this.actors[0].posY - 20;
                            this.actors[1].type = 0;
                            this.actors[1].effectKind = 0;
                        } else if (this.eventTick < 7) {
                            // The shift grows with the step: 8, 16, 24, 32, 40 px for steps 2 to
                            // 6, which is 120 px left in total.
                            this.actors[1].posX -= (this.eventTick - 1) * 8;
                            // With n = eventTick - 1 running 1 to 5, the factor n - (n % 3) * ((n
                            // / 3) * 2) gives 1, 2, 3, 2, 1, so the actor rises 25, 50, 75, 50, 25
                            // px above actors[0] and lands in an arc.
                            this.actors[1].posY = this.actors[0].posY - ((this.eventTick - 1) - (((this.eventTick - 1) % 3) * (((this.eventTick - 1) / 3) * 2))) * 25;
                        } else {
                            this.eventTick = 0;
                            this.eventStep = 0;
                            this.actors[1].posY = this.groundY;
                            loadImageSet(this.portraitImages, "talk", 4, 4, 4);
                            loadImageSet(this.portraitImages, "talk", 10, 10, 10);
                        }
                    }
                } else {
                    drawImageRotated(this.playerImages[0 + (this.animTick % 2)], (this.actors[0].posX - this.cameraX) + (60 * (1 - (2 * this.player.facing))), (this.groundY - 55) - (this.animTick % 2), this.bottomCenterAnchor, (this.player.facing + 1) % 2);
                }
                if (this.eventStep == 0) {
                    drawTalk();
                    break;
                } else if (this.eventStep == 1) {
                    this.frameIndex = 0;
                    // The distance measured is from the hero to a point 50 px in front of
                    // actors[0] in the facing direction. The step ends when playQuestItemFetch returns
                    // 1.
                    if (playQuestItemFetch(Math.abs((this.actors[0].posX - this.player.playerX) + ((1 - (2 * this.player.facing)) * 50)), this.groundY - 55) == 1) {
                        this.eventStep = 2;
                    }
                    break;
                } else if (this.eventStep == 2) {
                    this.player.state = 0;
                    this.frameIndex = 0;
                    this.eventStep = 0;
                    // Chains straight into event 10 by setting storyPhase and gameState 19, the
                    // same pair used by the other chained events.
                    this.storyPhase = 10;
                    this.eventTick = 0;
                    this.gameState = 19;
                    break;
                } else {
                    break;
                }
            case 10:
                if (this.eventStep == 0) {
                    drawImageRotated(this.playerImages[0 + (this.animTick % 2)], (this.actors[0].posX - this.cameraX) + (60 * (1 - (2 * this.player.facing))), (this.groundY - 55) - (this.animTick % 2), this.bottomCenterAnchor, (this.player.facing + 1) % 2);
                    drawTalk();
                    break;
                } else if (this.eventStep == 1) {
                    this.eventTick++;
                    // Skill and potion level 0 are forced to 1 on every frame of this step, not
                    // just the first.
                    this.player.skillGrades[0] = 1;
                    this.player.skillLevels[0] = 1;
                    if (this.eventTick == 1) {
                        // The skill frames are loaded only on the first frame of the step, when
                        // eventTick is 1.
                        loadImageSet(this.heroImages, "skill0", 33, 38, 0);
                        this.frameIndex = 0;
                    }
                    this.player.selectedSkill = 0;
                    this.currentSkill = 0;
                    this.player.state = 10;
                    // Treats actorFrameData[7] as 8 entries per frame and stops on the
                    // second-to-last frame. For example, 48 entries make 6 frames, so the skill
                    // ends at frameIndex 4.
                    if (this.frameIndex == (this.actorFrameData[7].length / 8) - 2) {
                        this.eventStep = 2;
                        // Refills hp and mp once the skill animation reaches its
                        // stop frame.
                        this.player.hp = this.player.maxHp;
                        this.player.mp = this.player.maxMp;
                        break;
                    }
                } else if (this.eventStep == 2) {
                    this.eventStep = 0;
                    this.gameState = 9;
                    unloadImages(this.portraitImages);
                    this.skillsEnabled = true;
                    this.eventTick = 0;
                    break;
                }
                break;
            case 11:
                updateCamera();
                updateStateMachine();
                if (this.eventStep == 10 || this.eventStep == 7) {
                    this.eventStep = 7;
                    // platforms[0].hitState stays 0 for the whole event and is set back to 1 only when
                    // event 12 finishes.
                    this.platforms[0].hitState = 0;
                    this.eventTick++;
                    if (this.eventTick < 6) {
                        this.player.facing = 0;
                        // player.floorY is copied into playerY here and compared with groundY in event
                        // 46, so it holds the hero's vertical position.
                        this.player.playerY = this.player.floorY;
                        this.player.state = 2;
                    } else if (this.player.playerX > 345 || this.eventTick == 6) {
                        this.eventTick = 0;
                        this.eventStep = 0;
                        loadImageSet(this.portraitImages, "talk", 10, 10, 10);
                        this.player.state = 0;
                    }
                } else if (this.eventStep == 0) {
                    drawTalk();
                    break;
                } else if (this.eventStep == 1) {
                    this.frameIndex = 0;
                    this.eventStep = 2;
                    break;
                } else if (this.eventStep == 2) {
                    this.player.state = 0;
                    this.frameIndex = 0;
                    this.storyPhase = 12;
                    this.gameState = 19;
                    unloadImages(this.portraitImages);
                    this.eventStep = 7;
                    this.eventTick = 0;
                    break;
                } else {
                    break;
                }
                break;
            case 12:
                this.platforms[0].hitState = 0;
                if (this.eventStep == 10 || this.eventStep == 7) {
                    this.eventStep = 7;
                    this.eventTick++;
                    if (this.eventTick < 6) {
                        drawImageRotated(this.playerImages[0 + (this.animTick % 2)], (this.player.playerX - this.cameraX) + ((1 - (2 * this.player.facing)) * this.eventTick * 12), (this.groundY - 10) - (this.eventTick * 7), this.bottomCenterAnchor, this.player.facing);
                    }
                    if (this.eventTick == 6) {
                        drawImageRotated(this.playerImages[0 + (this.animTick % 2)], (this.player.playerX - this.cameraX) + (60 * (1 - (2 * this.player.facing))), (this.groundY - 55) - (this.animTick % 2), this.bottomCenterAnchor, (this.player.facing + 1) % 2);
                        this.eventTick = 0;
                        this.eventStep = 0;
                        loadImageSet(this.portraitImages, "talk", 4, 4, 4);
                    }
                } else {
                    drawImageRotated(this.playerImages[0 + (this.animTick % 2)], (this.player.playerX - this.cameraX) + (60 * (1 - (2 * this.player.facing))), (this.groundY - 55) - (this.animTick % 2), this.bottomCenterAnchor, (this.player.facing + 1) % 2);
                }
                if (this.eventStep == 0) {
                    drawTalk();
                    break;
                } else if (this.eventStep == 1) {
                    this.frameIndex = 0;
                    this.eventStep = 2;
                    break;
                } else if (this.eventStep == 2) {
                    this.player.state = 0;
                    this.frameIndex = 0;
                    this.eventStep = 0;
                    this.platforms[0].hitState = 1;
                    this.gameState = 9;
                    unloadImages(this.portraitImages);
                    break;
                } else {
                    break;
                }
            case 13:
                if (this.eventStep == 0) {
                    drawTalk();
                    break;
                } else if (this.eventStep == 1) {
                    this.eventStep = 2;
                    break;
                } else if (this.eventStep == 2) {
                    this.eventStep = 0;
                    this.actors[0].actionId = 38;
                    for (int k = 0; k < 3; k++) {
                        // Only the first three entries of storyFlags are cleared. The remaining three
                        // keep their state.
                        this.storyFlags[k] = false;
                    }
                    this.gameState = 9;
                    unloadImages(this.portraitImages);
                    break;
                } else {
                    break;
                }
            case 14:
                if (this.eventStep == 10 || this.eventStep == 7) {
                    this.eventStep = 7;
                    this.eventTick++;
                    if (this.eventTick < 12) {
                        // Swapping storyImage with heroImages[17] on each of steps 1 to 11 makes
                        // the hero frame alternate. Eleven swaps is an odd count, so afterwards
                        // slot 17 keeps the image that was in storyImage, and the former slot-17
                        // image is dropped at step 12.
                        Image swap = this.storyImage;
                        this.storyImage = this.heroImages[17];
                        this.heroImages[17] = swap;
                    } else if (this.eventTick == 12) {
                        this.storyImage = null;
                    } else if (this.eventTick < 18) {
                        drawImageRotated(this.playerImages[0 + (this.animTick % 2)], (this.player.playerX - this.cameraX) + ((1 - (2 * this.player.facing)) * (this.eventTick - 12) * 12), (this.groundY - 10) - ((this.eventTick - 12) * 7), this.bottomCenterAnchor, this.player.facing);
                    } else if (this.eventTick == 18) {
                        drawImageRotated(this.playerImages[0 + (this.animTick % 2)], (this.player.playerX - this.cameraX) + (60 * (1 - (2 * this.player.facing))), (this.groundY - 55) - (this.animTick % 2), this.bottomCenterAnchor, (this.player.facing + 1) % 2);
                        this.eventTick = 0;
                        this.eventStep = 0;
                    }
                } else {
                    drawImageRotated(this.playerImages[0 + (this.animTick % 2)], (this.player.playerX - this.cameraX) + (60 * (1 - (2 * this.player.facing))), (this.groundY - 55) - (this.animTick % 2), this.bottomCenterAnchor, (this.player.facing + 1) % 2);
                }
                if (this.eventStep == 0) {
                    drawTalk();
                    break;
                } else if (this.eventStep == 1) {
                    this.eventStep = 2;
                    break;
                } else if (this.eventStep == 2) {
                    this.eventStep = 0;
                    this.gameState = 9;
                    break;
                } else {
                    break;
                }
            case 15:
            case 16:
            case 17:
            case 18:
                updateCamera();
                if (this.eventStep == 10 || this.eventStep == 7) {
                    this.eventStep = 7;
                    this.eventTick++;
                    if (this.eventTick < 6) {
                        drawImageRotated(this.playerImages[0 + (this.animTick % 2)], (this.player.playerX - this.cameraX) + ((1 - (2 * this.player.facing)) * this.eventTick * 12), (this.groundY - 10) - (this.eventTick * 7), this.bottomCenterAnchor, this.player.facing);
                    }
                    if (this.eventTick == 6) {
                        drawImageRotated(this.playerImages[0 + (this.animTick % 2)], (this.player.playerX - this.cameraX) + (60 * (1 - (2 * this.player.facing))), (this.groundY - 55) - (this.animTick % 2), this.bottomCenterAnchor, (this.player.facing + 1) % 2);
                        this.eventTick = 0;
                        this.eventStep = 0;
                    }
                } else {
                    drawImageRotated(this.playerImages[0 + (this.animTick % 2)], (this.player.playerX - this.cameraX) + (60 * (1 - (2 * this.player.facing))), (this.groundY - 55) - (this.animTick % 2), this.bottomCenterAnchor, (this.player.facing + 1) % 2);
                }
                if (this.eventStep == 0) {
                    drawTalk();
                    break;
                } else if (this.eventStep == 1) {
                    this.eventStep = 2;
                    break;
                } else if (this.eventStep == 2) {
                    this.eventStep = 0;
                    this.gameState = 9;
                    break;
                } else {
                    break;
                }
            case 19:
                if (this.eventStep != 10 && this.eventStep != 7) {
                    if (this.eventStep == 0) {
                        drawImageRotated(this.playerImages[0 + (this.animTick % 2)], (this.player.playerX - this.cameraX) + (60 * (1 - (2 * this.player.facing))), (this.groundY - 55) - (this.animTick % 2), this.bottomCenterAnchor, (this.player.facing + 1) % 2);
                        drawTalk();
                        break;
                    } else if (this.eventStep == 1) {
                        this.eventStep = 2;
                        break;
                    } else if (this.eventStep == 2) {
                        this.eventStep = 0;
                        this.gameState = 9;
                        unloadImages(this.portraitImages);
                    }
                    break;
                }
                this.eventStep = 7;
                this.eventTick++;
                if (this.eventTick < 3) {
                    this.player.state = 5;
                    this.player.playerY = this.player.floorY;
                    // For steps 1 and 2, eventTick % 4 gives animation frames 1 and 2 for both the
                    // hero and actors[0].
                    this.frameIndex = this.eventTick % 4;
                    this.actors[0].state = 4;
                    this.actors[0].frameIndex = this.eventTick % 4;
                } else if (this.eventTick == 3) {
                    this.player.state = 5;
                    this.player.playerY = this.player.floorY;
                    this.frameIndex = 2;
                    // equippedItems[0] is forced to -2 on each frame that needs it, since other code
                    // may change it between frames.
                    this.player.equippedItems[0] = -2;
                    drawImageRotated(this.comboImages[0], (this.player.playerX - this.cameraX) + (18 * (1 - (2 * this.player.facing))), this.player.playerY - 16, this.bottomCenterAnchor, this.player.facing);
                    drawImageRotated(this.heroImages[9], this.player.playerX - this.cameraX, this.player.playerY, this.bottomCenterAnchor, this.player.facing);
                } else if (this.eventTick == 4) {
                    this.player.state = 5;
                    this.player.playerY = this.player.floorY;
                    this.frameIndex = 2;
                    drawImageRotated(this.comboImages[1], (this.player.playerX - this.cameraX) + (20 * (1 - (2 * this.player.facing))), this.player.playerY - 16, this.bottomCenterAnchor, this.player.facing);
                    drawImageRotated(this.comboImages[5], (this.player.playerX - this.cameraX) + (28 * (1 - (2 * this.player.facing))), this.player.playerY - 34, this.centerAnchor, this.player.facing);
                    drawImageRotated(this.heroImages[9], this.player.playerX - this.cameraX, this.player.playerY, this.bottomCenterAnchor, this.player.facing);
                } else if (this.eventTick == 5) {
                    this.player.state = 5;
                    this.player.playerY = this.player.floorY;
                    this.frameIndex = 2;
                    this.player.equippedItems[0] = -2;
                    drawImageRotated(this.comboImages[2], (this.player.playerX - this.cameraX) + (20 * (1 - (2 * this.player.facing))), this.player.playerY - 13, this.bottomCenterAnchor, this.player.facing);
                    drawImageRotated(this.comboImages[4], (this.player.playerX - this.cameraX) + (28 * (1 - (2 * this.player.facing))), this.player.playerY - 34, this.centerAnchor, this.player.facing);
                    drawImageRotated(this.heroImages[9], this.player.playerX - this.cameraX, this.player.playerY, this.bottomCenterAnchor, this.player.facing);
                } else if (this.eventTick == 6) {
                    this.player.state = 5;
                    this.player.playerY = this.player.floorY;
                    this.frameIndex = 2;
                    this.player.equippedItems[0] = -2;
                    drawImageRotated(this.comboImages[3], (this.player.playerX - this.cameraX) + (20 * (1 - (2 * this.player.facing))), this.player.playerY - 13, this.bottomCenterAnchor, this.player.facing);
                    drawImageRotated(this.heroImages[9], this.player.playerX - this.cameraX, this.player.playerY, this.bottomCenterAnchor, this.player.facing);
                } else if (this.eventTick == 7) {
                    this.actors[0].actionId = 46;
                    this.actors[0].posY = this.groundY - 3;
                    this.actors[0].state = 102;
                    this.actors[1].actionId = 19;
                    this.actors[3].actionId = 12;
                    this.actors[2].actionId = 4;
                    for (int i = 1; i < this.enemyCount; i++) {
                        // Actors 1 to 3 start at actors[0].posX - 14, + 0 and + 14. The loop is
                        // bounded by enemyCount, so enemyCount must not exceed the four slots in
                        // actors.
                        this.actors[i].posX = (this.actors[0].posX - 28) + (i * 14);
                        this.actors[i].posY = this.actors[0].posY - 20;
                        this.actors[i].state = 102;
                        this.actors[i].type = 0;
                    }
                    this.player.equippedItems[0] = -2;
                    this.player.state = 0;
                    this.frameIndex = 2;
                    this.player.playerY = this.player.floorY;
                } else if (this.eventTick < 13) {
                    for (int i = 1; i < this.enemyCount; i++) {
                        if (i == 1) {
                            // Actor 1 flies left and the others fly right, at 10 - 2*i px per
                            // step times the step number: 8 for actor 1, 6 for actor 2, 4 for
                            // actor 3.
                            this.actors[i].posX -= (this.eventTick - 7) * (10 - (2 * i));
                        } else {
                            this.actors[i].posX += (this.eventTick - 7) * (10 - (2 * i));
                        }
                        // The same arc formula with n = eventTick - 7 for steps 8 to 12, so each
                        // thrown actor rises 25, 50, 75, 50, 25 px above actors[0].
                        this.actors[i].posY = this.actors[0].posY - ((this.eventTick - 7) - (((this.eventTick - 7) % 3) * (((this.eventTick - 7) / 3) * 2))) * 25;
                    }
                } else {
                    this.eventStep = 0;
                    this.eventTick = 0;
                    for (int i = 1; i < this.enemyCount; i++) {
                        // The thrown actors all come to rest at groundY - 10 after the arc.
                        this.actors[i].posY = this.groundY - 10;
                    }
                    // comboImages are released only after the last frame that draws them, at step
                    // 4 to 6.
                    unloadImages(this.comboImages);
                }
                break;
            case 27:
                if (this.eventStep == 10 || this.eventStep == 7) {
                    this.eventStep = 7;
                    this.eventTick++;
                    if (this.eventTick < 6) {
                        this.actors[0].state = 5;
                        this.actors[1].state = 3;
                    } else {
                        this.actors[0].state = 0;
                        this.actors[1].state = 0;
                        this.actors[1].frameIndex = 0;
                        this.actors[0].frameIndex = 0;
                        this.eventStep = 0;
                        this.eventTick = 0;
                    }
                } else if (this.eventStep == 0) {
                    drawTalk();
                    break;
                } else if (this.eventStep == 1) {
                    this.storyPhase = 28;
                    this.gameState = 19;
                    this.eventStep = 7;
                    break;
                } else {
                    break;
                }
                break;
            case 28:
                if (this.eventStep == 7) {
                    this.eventTick++;
                    if (this.eventTick < 12) {
                        this.actors[0].state = 5;
                        this.actors[1].state = 3;
                    } else {
                        this.actors[0].state = 0;
                        this.actors[1].state = 0;
                        this.eventStep = 0;
                        this.eventTick = 0;
                        this.actors[1].frameIndex = 0;
                        this.actors[0].frameIndex = 0;
                    }
                } else if (this.eventStep == 0) {
                    drawTalk();
                    break;
                } else if (this.eventStep == 1) {
                    this.storyPhase = 29;
                    this.gameState = 19;
                    this.eventStep = 7;
                    break;
                } else {
                    break;
                }
                break;
            case 29:
                if (this.eventStep == 7) {
                    this.eventTick++;
                    if (this.eventTick < 6) {
                        this.actors[0].state = 5;
                        this.actors[1].state = 3;
                    } else {
                        this.actors[0].state = 0;
                        this.actors[1].state = 0;
                        this.eventStep = 0;
                        this.actors[1].frameIndex = 0;
                        this.actors[0].frameIndex = 0;
                    }
                } else if (this.eventStep == 0) {
                    drawTalk();
                    break;
                } else if (this.eventStep == 1) {
                    this.storyPhase = 30;
                    this.gameState = 19;
                    this.eventStep = 7;
                    this.eventTick = 0;
                    break;
                } else {
                    break;
                }
                break;
            case 30:
                if (this.eventStep == 7) {
                    this.eventTick++;
                    if (this.eventTick < 6) {
                        this.actors[0].state = 5;
                        this.actors[1].state = 3;
                    } else {
                        this.actors[0].state = 0;
                        this.actors[1].state = 0;
                        this.eventStep = 0;
                        this.actors[1].frameIndex = 0;
                        this.actors[0].frameIndex = 0;
                    }
                } else if (this.eventStep == 0) {
                    drawTalk();
                    break;
                } else if (this.eventStep == 1) {
                    this.storyPhase = 31;
                    this.gameState = 19;
                    this.eventStep = 0;
                    this.eventTick = 0;
                    break;
                } else {
                    break;
                }
                break;
            case 31:
                if (this.eventStep == 0) {
                    drawTalk();
                    break;
                } else if (this.eventStep == 1) {
                    this.storyPhase = 32;
                    this.gameState = 19;
                    this.eventStep = 7;
                    this.eventTick = 0;
                    break;
                } else {
                    break;
                }
            case 32:
                if (this.eventStep == 7 || this.eventStep == 10) {
                    this.eventStep = 7;
                    this.eventTick++;
                    updateMonster(0);
                    if (this.eventTick < 5) {
                        this.player.state = 2;
                        this.frameIndex %= 4;
                    } else if (this.eventTick == 5) {
                        this.player.state = 13;
                        this.castLevel = 1;
                        loadImageSet(this.heroImages, "skill3", 33, 38, 0);
                        this.player.selectedSkill = 3;
                        this.currentSkill = 3;
                        this.frameIndex = 0;
                    } else if (this.player.state == 0) {
                        // The skill ends when something outside this method returns player.state
                        // to 0. Until then the event stays on this step.
                        this.actors[0].hp = 0;
                        this.eventStep = 0;
                        this.eventTick = 0;
                    }
                } else if (this.eventStep == 0) {
                    this.actors[0].state = 103;
                    drawTalk();
                    break;
                } else if (this.eventStep == 1) {
                    this.storyPhase = 33;
                    this.gameState = 19;
                    this.eventStep = 7;
                    break;
                } else {
                    break;
                }
                break;
            case 33:
                if (this.eventStep == 7) {
                    this.eventTick++;
                    if (this.eventTick < 6) {
                        this.player.equippedItems[0] = 0;
                        this.player.state = 22;
                        this.frameIndex = 4;
                    } else {
                        this.player.state = 0;
                        this.eventStep = 0;
                        this.eventTick = 0;
                    }
                } else if (this.eventStep == 0) {
                    drawTalk();
                    break;
                } else if (this.eventStep == 1) {
                    this.storyPhase = 34;
                    this.gameState = 19;
                    this.eventStep = 10;
                    this.actors[1].state = 103;
                    break;
                } else {
                    break;
                }
                break;
            case 34:
                if (this.eventStep == 0) {
                    drawTalk();
                    break;
                } else if (this.eventStep == 1) {
                    // doorImages[3] holds two frames side by side. frameIndex % 2 picks the half.
                    // The transform alternates between 2 (Sprite.TRANS_MIRROR) and 0 (TRANS_NONE)
                    // on the opposite phase.
                    this.graphics.drawRegion(this.doorImages[3], this.doorImages[3].getWidth() / 2 * (this.frameIndex % 2), 0, this.doorImages[3].getWidth() / 2, this.doorImages[3].getHeight(), 2 * ((this.frameIndex + 1) % 2), 460 - this.cameraX, (this.groundY + 10) - this.doorImages[3].getHeight(), 0);
                    this.frameIndex %= 4;
                    this.player.state = 2;
                    if (this.player.playerX > 350) {
                        this.eventStep = 2;
                    }
                    updateCamera();
                    break;
                } else if (this.eventStep == 2) {
                    this.player.state = 0;
                    // The hero restarts at x 30 in the next area. fadeTimer 0 starts the fade, and
                    // eventStep 10 makes the next event begin with its lead-in.
                    this.player.playerX = 30;
                    this.pickupResult = 0;
                    this.frameIndex = 0;
                    this.gameState = 16;
                    unloadImages(this.portraitImages);
                    resetForState();
                    loadBackgrounds();
                    this.fadeTimer = 0;
                    this.eventStep = 10;
                    this.eventTick = 0;
                    // Keeps the tens and higher digits and sets the last decimal digit to 2. For
                    // example, 37 becomes 32 and 40 becomes 42.
                    this.questState = ((this.questState / 10) * 10) + 2;
                    break;
                } else {
                    break;
                }
            case 36:
            case 53:
                if (this.eventStep == 0) {
                    drawTalk();
                    break;
                } else if (this.eventStep == 1) {
                    this.gameState = 9;
                    this.eventStep = 0;
                    unloadImages(this.portraitImages);
                    break;
                } else {
                    break;
                }
            case 37:
            case 54:
                if (this.eventStep == 0) {
                    drawTalk();
                    break;
                } else if (this.eventStep == 1) {
                    for (int i = 0; i < 3; i++) {
                        this.storyFlags[i] = false;
                    }
                    for (int slot = 0; slot < this.player.inventorySize; slot++) {
                        // Every inventory slot holding item 37 is cleared, and itemCount drops
                        // once per slot removed.
                        if (this.player.inventory[slot] == 37) {
                            this.player.inventory[slot] = 0;
                            this.player.itemCount--;
                        }
                        this.unlocked[4] = true;
                    }
                    unloadImages(this.portraitImages);
                    this.gameState = 9;
                    this.eventStep = 0;
                    break;
                } else {
                    break;
                }
            case 38:
                if (this.eventStep == 0) {
                    drawTalk();
                    break;
                } else if (this.eventStep == 1) {
                    this.eventStep = 2;
                    break;
                } else if (this.eventStep == 2) {
                    this.storyPhase = 39;
                    this.gameState = 19;
                    this.eventStep = 0;
                    break;
                } else {
                    break;
                }
            case 39:
                drawImageRotated(this.playerImages[this.animTick % 2], (this.player.playerX - this.cameraX) - 10, (this.groundY - 55) - (this.animTick % 2), this.bottomCenterAnchor, this.player.facing);
                if (this.eventStep == 0) {
                    drawTalk();
                    break;
                } else if (this.eventStep == 1) {
                    this.actors[0].state = 5;
                    this.actors[0].frameIndex = 2;
                    this.eventStep = 2;
                    break;
                } else if (this.eventStep == 2 && this.actors[0].frameIndex == (this.enemyActions[this.actors[0].type][4].length / 3) - 1) {
                    this.gameState = 9;
                    unloadImages(this.portraitImages);
                    this.eventStep = 0;
                    break;
                }
                break;
            case 40:
                drawImageRotated(this.playerImages[this.animTick % 2], (this.player.playerX - this.cameraX) - 10, (this.groundY - 55) - (this.animTick % 2), this.bottomCenterAnchor, this.player.facing);
                drawImageRotated(this.enemyImages[9][this.animTick % 2], (this.player.playerX - this.cameraX) + ((1 - (2 * this.player.facing)) * 70), (this.groundY - 25) - (this.animTick % 2), this.bottomCenterAnchor, this.player.facing);
                if (this.eventStep == 0) {
                    drawTalk();
                    break;
                } else if (this.eventStep > 0) {
                    if (this.eventStep < 4) {
                        this.eventStep++;
                        // Same drop as in event 51: the item falls 7 px per frame over three
                        // frames, drawn facing the hero.
                        drawImageRotated(this.itemImages[38], (this.player.playerX - this.cameraX) + ((1 - (2 * this.player.facing)) * 70), (this.groundY - 25) + ((this.eventStep - 1) * 7), this.bottomCenterAnchor, (this.player.facing + 1) % 2);
                        break;
                    } else if (this.eventStep == 4) {
                        if (playQuestItemFetch(70, this.groundY - 9) == 1) {
                            this.eventStep = 6;
                            break;
                        }
                    } else if (this.eventStep == 6) {
                        this.storyPhase = 41;
                        this.gameState = 19;
                        this.eventStep = 0;
                        this.eventTick = 0;
                        this.questState = ((this.questState / 10) * 10) + 2;
                        break;
                    }
                }
                break;
            case 41:
                drawImageRotated(this.playerImages[this.animTick % 2], (this.player.playerX - this.cameraX) - 10, (this.groundY - 55) - (this.animTick % 2), this.bottomCenterAnchor, this.player.facing);
                if (this.eventStep == 0) {
                    drawTalk();
                    break;
                } else if (this.eventStep == 1) {
                    this.gameState = 9;
                    unloadImages(this.portraitImages);
                    this.eventStep = 0;
                    break;
                } else {
                    break;
                }
            case 43:
            case 44:
                if (this.eventStep == 0) {
                    drawTalk();
                    this.platforms[0].flip = 0;
                    break;
                } else if (this.eventStep == 1) {
                    this.platforms[0].flip = 1;
                    this.platforms[0].centerX += 10;
                    // centerX advances 10 per frame here until it passes 176.
                    if (this.platforms[0].centerX > 176) {
                        this.eventStep = 2;
                        break;
                    }
                } else if (this.eventStep == 2) {
                    this.gameState = 9;
                    unloadImages(this.portraitImages);
                    this.eventStep = 0;
                    // platforms[0] becomes null. Later events that touch platforms[0] need it set
                    // again before they run.
                    this.platforms[0] = null;
                    break;
                }
                break;
            case 45:
                if (this.eventStep == 10 || this.eventStep == 7) {
                    this.eventStep = 7;
                    this.platforms[0].flip = 1;
                    this.platforms[0].centerX += 10;
                    if (this.platforms[0].x > 176) {
                        this.eventStep = 0;
                    }
                } else if (this.eventStep == 0) {
                    drawTalk();
                    break;
                } else if (this.eventStep == 1) {
                    this.platforms[0].flip = 1;
                    this.platforms[0].centerX += 10;
                    if (this.platforms[0].x > 176) {
                        this.eventStep = 2;
                        break;
                    }
                } else if (this.eventStep == 2) {
                    this.gameState = 9;
                    unloadImages(this.portraitImages);
                    this.eventStep = 0;
                    this.platforms[0] = null;
                    break;
                }
                break;
            case 46:
                if (this.eventStep == 0) {
                    drawTalk();
                    break;
                } else if (this.eventStep == 1) {
                    // The hero walks while more than 45 px from platforms[0].centerX. Within that range
                    // he is pushed 5 px per frame in state 8.
                    if (Math.abs(this.player.playerX - this.platforms[0].centerX) > 45) {
                        if (this.player.state != 2) {
                            // frameIndex restarts only when the state actually changes, so an
                            // animation already running is not reset each frame.
                            this.frameIndex = 0;
                        }
                        this.player.state = 2;
                        break;
                    } else {
                        if (this.player.state != 8) {
                            this.frameIndex = 0;
                        }
                        this.player.playerX += 5;
                        this.player.state = 8;
                        alignPlayer();
                        // Leaving the ground, where floorY no longer equals groundY, ends the step and
                        // marks platforms[0].
                        if (this.player.floorY != this.groundY) {
                            this.eventStep = 2;
                            this.platforms[0].speed = 1;
                            this.platforms[0].flip = 1;
                            break;
                        } else {
                            break;
                        }
                    }
                } else if (this.eventStep == 2) {
                    this.gameState = 9;
                    unloadImages(this.portraitImages);
                    this.eventStep = 0;
                    break;
                } else {
                    break;
                }
            case 47:
                alignPlayer();
                if (this.eventStep == 0) {
                    drawTalk();
                    this.platforms[0].speed = 0;
                    break;
                } else if (this.eventStep == 1) {
                    this.gameState = 9;
                    unloadImages(this.portraitImages);
                    this.platforms[0].speed = 2;
                    this.eventStep = 0;
                    break;
                } else {
                    break;
                }
            case 48:
                alignPlayer();
                if (this.eventStep == 0) {
                    drawTalk();
                    this.platforms[0].speed = 0;
                    break;
                } else if (this.eventStep == 1) {
                    this.gameState = 9;
                    unloadImages(this.portraitImages);
                    this.platforms[0].speed = 3;
                    this.eventStep = 0;
                    break;
                } else {
                    break;
                }
            case 49:
                alignPlayer();
                // In this event eventStep counts down instead of marking an animation. From 10
                // the hero walks at 9, keeps going through 8 to 5, then turns to facing 1 at 4 and
                // the dialog opens. That is 6 frames in all.
                if (this.eventStep > 3) {
                    this.eventStep--;
                    if (this.eventStep == 9) {
                        this.player.state = 2;
                        this.platforms[0].speed = 0;
                        this.player.facing = 0;
                        break;
                    } else if (this.eventStep == 4) {
                        this.player.facing = 1;
                        this.eventStep = 0;
                        break;
                    } else {
                        break;
                    }
                } else if (this.eventStep == 0) {
                    drawTalk();
                    break;
                } else if (this.eventStep == 1) {
                    this.gameState = 9;
                    unloadImages(this.portraitImages);
                    this.platforms[0].flip = 1;
                    this.platforms[0].speed = 4;
                    break;
                } else {
                    break;
                }
            case 50:
                if (this.eventStep == 0) {
                    drawTalk();
                    break;
                } else if (this.eventStep == 1) {
                    this.gameState = 9;
                    unloadImages(this.portraitImages);
                    this.eventStep = 0;
                    break;
                } else {
                    break;
                }
            case 51:
                drawImageRotated(this.enemyImages[10][this.animTick % 3], (this.player.playerX - this.cameraX) + ((1 - (2 * this.player.facing)) * 70), (this.groundY - 35) - (this.animTick % 2), this.bottomCenterAnchor, this.player.facing);
                if (this.eventStep == 0) {
                    drawTalk();
                    break;
                } else if (this.eventStep > 0) {
                    if (this.eventStep < 4) {
                        // Steps 1 to 3 advance to 2 to 4, so the item drops 7, 14 and 21 px below
                        // its start before the hit effect runs at step 4.
                        this.eventStep++;
                        drawImageRotated(this.itemImages[38], (this.player.playerX - this.cameraX) + ((1 - (2 * this.player.facing)) * 70), (this.groundY - 35) + ((this.eventStep - 1) * 7), this.bottomCenterAnchor, (this.player.facing + 1) % 2);
                        break;
                    } else if (this.eventStep == 4) {
                        if (playQuestItemFetch(70, this.groundY - 9) == 1) {
                            this.eventStep = 6;
                            break;
                        }
                    } else if (this.eventStep == 6) {
                        unloadImages(this.portraitImages);
                        this.gameState = 9;
                        this.eventStep = 0;
                        this.questState = ((this.questState / 10) * 10) + 2;
                        break;
                    }
                }
                break;
            case 55:
                if (this.eventStep == 0) {
                    drawTalk();
                    break;
                } else if (this.eventStep == 1) {
                    this.gameState = 9;
                    unloadImages(this.portraitImages);
                    this.eventStep = 0;
                    break;
                } else {
                    break;
                }
            case 56:
                this.actors[0].state = 0;
                if (this.eventStep == 0) {
                    drawTalk();
                    break;
                } else if (this.eventStep == 1) {
                    this.gameState = 9;
                    unloadImages(this.portraitImages);
                    this.eventStep = 0;
                    break;
                } else {
                    break;
                }
            case 57:
                drawImageRotated(this.enemyImages[11][this.animTick % 2], (this.player.playerX - this.cameraX) + ((1 - (2 * this.player.facing)) * 90), this.groundY, this.bottomCenterAnchor, 1 - this.player.facing);
                if (this.eventStep == 0) {
                    drawTalk();
                    break;
                } else if (this.eventStep == 1) {
                    if (playQuestItemFetch(70, this.groundY - 9) == 1) {
                        this.eventStep = 2;
                        break;
                    }
                } else if (this.eventStep > 1 && this.eventStep < 9) {
                    // Steps 2 to 8 hold fadeTimer at 0 for seven frames before the transition
                    // starts at step 9.
                    this.eventStep++;
                    this.fadeTimer = 0;
                    break;
                } else if (this.eventStep == 9) {
                    drawTransition(0);
                    // The ending loads only once fadeTimer has reached exactly 12.
                    if (this.fadeTimer == 12) {
                        this.gameState = 14;
                        this.textLines = loadStrings("s_ending");
                        // All images are released before the story image is created, which leaves
                        // room for it in memory.
                        unloadAllImages();
                        emptyHook();
                        try {
                            // storyImage is cleared before loading, so if createImage throws, the
                            // exception is ignored and storyImage stays null rather than keeping
                            // the previous image.
                            this.storyImage = null;
                            this.storyImage = Image.createImage("/res/story.png");
                        } catch (Exception e) {
                        }
                        this.eventStep = 0;
                        this.questState = ((this.questState / 10) * 10) + 2;
                        break;
                    }
                }
                break;
            case 64:
            case 65:
                if (this.eventStep == 10 || this.eventStep == 7) {
                    this.eventStep = 7;
                    this.eventTick++;
                    if (this.eventTick < 6) {
                        drawImageRotated(this.playerImages[0 + (this.animTick % 2)], (this.player.playerX - this.cameraX) + ((1 - (2 * this.player.facing)) * this.eventTick * 12), (this.groundY - 10) - (this.eventTick * 7), this.bottomCenterAnchor, this.player.facing);
                    }
                    if (this.eventTick == 6) {
                        drawImageRotated(this.playerImages[0 + (this.animTick % 2)], (this.player.playerX - this.cameraX) + (60 * (1 - (2 * this.player.facing))), (this.groundY - 55) - (this.animTick % 2), this.bottomCenterAnchor, (this.player.facing + 1) % 2);
                        this.eventTick = 0;
                        this.eventStep = 0;
                    }
                } else {
                    drawImageRotated(this.playerImages[0 + (this.animTick % 2)], (this.player.playerX - this.cameraX) + (60 * (1 - (2 * this.player.facing))), (this.groundY - 55) - (this.animTick % 2), this.bottomCenterAnchor, (this.player.facing + 1) % 2);
                }
                if (this.eventStep == 0) {
                    drawTalk();
                    break;
                } else {
                    break;
                }
            default:
                break;
        }
        // 10 is the entry value for an event. Events with a lead-in animation turn it into 7 on
        // their first frame. Any event still at 10 here drops straight to its dialog at step 0
        // with talkLine cleared.
        if (this.eventStep == 10) {
            this.eventStep = 0;
            this.talkLine = 0;
        }
        emptyHook();
        this.graphics.translate(0, -VIEW_OFFSET_Y);
    }

    // drawTalk: 对话渲染与剧情推进
    void drawTalk() {
        int phase = storyPhase;
        if (gameState != 12 && gameState != 19) return;
        if (talkScripts[phase] == null)
            talkScripts[phase] = loadStrings("Talk_" + phase);
        // Counts the frames the current line has been shown. advanceDialog ignores keys until this
        // reaches 3.
        talkLineFrames++;

        // The script has run past its last line. Clearing the cache entry makes the next use of
        // this talk number reload it from the resource.
        if (talkScripts[phase].length <= talkLine) { // 对话结束
            talkScripts[phase] = null;
            if (storyPhase < 5) {
                if (storyFlags[1]) {
                    player.weaponShown = true;
                    player.equippedItems[0] = 0;
                    player.equippedItems[2] = 8;
                }
                if (storyPhase == 0) {
                    unloadImages(heroImages);
                    loadImageSet(propertyImages, "Ppty", 0, 21, 0);
                    loadImageSet(textImages, "text", 0, 36, 0);
                    gameState = 15;
                    propertyTab = 4;
                    propertyFocus = 1;
                } else
                    gameState = 16;
            } else if (storyPhase == 63) {
                storyPhase = savedStoryPhase;
                unloadImages(heroImages);
                loadImageSet(propertyImages, "Ppty", 18, 21, 18);
                loadImageSet(backgroundImages, "com", 0, 2, 0);
                loadImageSet(itemImages, "Item", 0, 47, 0);
                for (int i = 36; i < 45; i++)
                    itemImages[i] = null;
                itemImages[46] = null;
                loadImageSet(itemTextImages, "ItemT", 0, 35, 0);
                loadImageSet(textImages, "text", 0, 36, 0);
                gameState = 20;
                labels = loadStrings("s_compound");
                compoundMode = 1;
                listCursor = cursorCol = dirty = 0;
                compoundStep = animY = 0;
            } else if (storyPhase >= 64) {
                storyPhase = savedStoryPhase;
                gameState = 9;
                eventStep = 0;
            } else if (storyPhase > 57) {
                storyPhase = savedStoryPhase;
                gameState = 16;
            } else {
                // The first time a story talk after the opening ends while eventStep is 0, it
                // only sets eventStep and stays in the dialog state. talkLine is reset, so the
                // script plays again from its first line; the next time it ends, the game returns
                // to the scene.
                if (eventStep == 0 && phase > 4)
                    eventStep = 1;
                else
                    gameState = 16;
            }
            talkLine = 0;
            return;
        }
        char[] ch = talkScripts[phase][talkLine].toCharArray();
        if (ch[0] == '/') { // 居中提示框
            // The script line's first four characters are a header and only text from index 4 on
            // is shown. A '/' header draws the text centred in a box on the 176x220 area: a text
            // width of 100 gives a box 110 wide at x = (176 - 100 - 10) / 2 = 33.
            drawPanel(0xfffadd, 0xc9a56b, (PANEL_WIDTH - font.stringWidth(talkScripts[phase][talkLine].substring(4))-10) / 2, (PANEL_HEIGHT - textHeight - 10) / 2, 
                font.stringWidth(talkScripts[phase][talkLine].substring(4)) + 10, textHeight + 10);
            drawText(0, talkScripts[phase][talkLine].substring(4), (PANEL_WIDTH - font.stringWidth(talkScripts[phase][talkLine].substring(4))-10) / 2+5, (PANEL_HEIGHT - textHeight - 10) / 2+5, 0);
            // A second header character of '1' to '9' sets questState so that its tens digit is
            // that digit: '3' gives 31. Other code reads it back as questState / 10. '0' and
            // non-digits leave questState unchanged.
            if (ch[1] - 48 > 0 && ch[1] - 48 <= 9) {
                questState = (ch[1] - 48) * 10 + 1;
            }
        } else {
            // For other lines the first header character picks the speaker portrait: 'a' is 0.
            // portraitImages has 12 slots, so only 'a' to 'l' are valid. The portrait is loaded the
            // first time it is needed.
            int speaker = ch[0] - 97;
            if (portraitImages[speaker] == null)
                loadImageSet(portraitImages, "talk", speaker, speaker, speaker);
            int portraitX;
            // Portrait 10 sits on the side given by player.facing and every other portrait on the
            // opposite side, at x 0 or 176 minus its width. With facing 1 and a 60 px portrait,
            // portrait 10 is at 116 and the others at 0.
            if (speaker == 10)
                portraitX = player.facing * (PANEL_WIDTH - portraitImages[speaker].getWidth());
            else
                portraitX = (1 - player.facing) * (PANEL_WIDTH - portraitImages[speaker].getWidth());
            if (phase == 7 && talkLine == 8)
                drawWrappedText("喋喋不休的家伙，把你关到箱子里好好反", 5, 166, 50);
            else
                drawWrappedText(talkScripts[phase][talkLine].substring(4), 5, 166, 50);
            drawImageRotated(portraitImages[speaker], portraitX, 170, Graphics.BOTTOM | Graphics.LEFT, player.facing);
            // Header characters 'b' to 'm' pass status 0 to 11 to drawAlert, which draws a red "!"
            // for status 1 ('c') only. The second character puts it over the player, the third
            // over the speaker.
            if (ch[1] - 97 > 0 && ch[1] - 97 < 13)
                drawAlert(ch[1] - 97 - 1, player.playerX - cameraX, player.playerY - player.height, -1);
            if (ch[2] - 97 > 0 && ch[2] - 97 < 13) {
                // Speakers 'a' to 'd' are the four scene NPCs, so their icon uses that NPC's image
                // height. Others use actors[0]; during talks 9 to 11 the icon is shifted 60 px, to
                // the right when facing is 0 and to the left when it is 1.
                if (ch[0] - 97 < 4)
                    drawAlert(ch[2] - 97 - 1, 120 * (ch[0] - 97 + 1) + 40 * ((ch[0] - 97) / 2) - cameraX, groundY - npcImages[ch[0] - 97].getHeight() - 2, -1);
                else if (8 < phase && phase < 12)
                    drawAlert(ch[2] - 97 - 1, actors[0].posX - cameraX + 60 * (1 - 2 * player.facing), actors[0].posY - actors[0].height - 30, -1);
                else
                    drawAlert(ch[2] - 97 - 1, actors[0].posX - cameraX, actors[0].posY - actors[0].height, -1);
            }
        }
    }

    // advanceDialog: 推进NPC对话剧情（脚本步进）
    void advanceDialog() {
        // In state 19 with eventStep set, keys are ignored until fadeTimer has counted back up to
        // 12.
        if (eventStep != 0 && gameState == 19 && fadeTimer<12)
            return;
        if (talkLineFrames < 3)
            return;
        // Resetting here means each advance needs another 3 frames, so a held key cannot skip
        // several lines.
        talkLineFrames = 0;
        // The last line of talk 24 is a choice. Key '1' (KEY_NUM1, 49) branches to talk 25 and '2'
        // (50) to talk 26. Any other key is ignored on that line.
        if (storyPhase == 24 && talkLine == talkScripts[24].length - 1) {
            if (keyCode == KEY_NUM1) {
                storyPhase = 25;
                talkLine = 0;
            } else if (keyCode == KEY_NUM2) {
                storyPhase = 26;
                talkLine = 0;
            }
        } else if (keyCode == KEY_NUM5 || keyCode == FIRE || keyCode == KEY_SOFT_LEFT)
            ++talkLine;
    }

    // checkTransitions: 走到场景右端时切换场景或进入小游戏
    void checkTransitions() {
        if (gameState != 16)
            return;
        // In the opening talks, the scene can be left only after all six storyFlags are set.
        // Without them none of the later branches matches, because they need storyPhase above 4 or
        // ending flags.
        if (storyPhase < 5 && gameState == 16 && storyFlags[0] && storyFlags[1] && storyFlags[2] && storyFlags[3] && storyFlags[4] && storyFlags[5]) {
            // The first time the player reaches the right edge, they are held at 540 and the
            // minigame starts. Once it is done, walking past 575 wraps to x 0 and enters state 6.
            if (player.playerX > 540 && !minigameDone) {
                player.playerX = 540;
                gameState = 8;
                labels = loadStrings("MiniGame");
                arenaStep = 0;
                player.state = 0;
                walkKeyReleased = 1;
                player.facing = 1;
                npcFacing[3] = player.facing;
                frameIndex = 0;
            } else if (player.playerX > 575) {
                player.playerX = 0;
                regionIndex = 1;
                gameState = 6;
                emptyHook();
                loadBackgrounds();
            }
        } else if (exitMarker[0] > 0 && player.playerX >= 570) {
            gameState = 27;
            transitionMode = 1;
            transitionTick = 0;
        } else if (storyPhase >= 23 && player.equippedItems[0] == -2 && player.playerX >= 570) {
            gameState = 27;
            transitionMode = 1;
            transitionTick = 0;
            stageWidth = 352;
            exitTarget[0] = 2;
            exitTarget[1] = 1;
        } else if (storyPhase > 4 && player.playerX >= 570) {
            player.playerX = 0;
            regionIndex = 1;
            gameState = 6;
            emptyHook();
            loadBackgrounds();
        }
        // Runs on every call in state 16, including the one that just changed state.
        updateScene();
    }

    // updateScene: checkTransitions 在状态16的每一帧最后调用它，不读取结果；方法体为空。
    void updateScene() {
    }

    // drawDoor: 前几帧播放出现动画，之后在两帧间循环
    void drawDoor(int x, int y, int variant) {
        doorTick++;
        // doorTick values 1 to 5 play intro images 0, 1, 1, 2, 2. After that, image 3 alternates
        // each frame between the last-argument values variant*4 and variant*4+1.
        if (doorTick < 6)
            drawImageRotated(doorImages[doorTick / 2], x - cameraX, y, centerAnchor, 0);
        else
            drawImageRotated(doorImages[3], x - cameraX, y, centerAnchor, doorTick % 2 + variant * 4);
    }

    // drawCharacters: 绘制场景中的NPC及其头顶提示
    void drawCharacters() {
        if (stageIndex != 0 && gameState != 16)
            return;
        if (gameState == 8 && arenaStep == 5)
            return;
        if (gameState == 18)
            return;
        skillCharge = 0;
        if (storyPhase < 5) {
            for (int i = 0; i < 4; i++) {
                // Each NPC switches between image i and image i+4 every 3 ticks. The +i offset
                // staggers neighbours: at animTick 2, NPC 0 shows image 0 and NPC 1 shows image 5.
                // The x positions work out to 120, 240, 400 and 520.
                drawImageRotated(npcImages[i + (animTick + i) / 3 % 2 * 4], 120 + 120 * i + 40 * (i / 2) - cameraX, player.floorY - 10, bottomCenterAnchor, npcFacing[i]);
                // A head icon marks each NPC whose talk flag is not yet set.
                if (!storyFlags[i])
                    drawAlert(1, 120 + 120 * i + 40 * (i / 2) - cameraX, groundY - npcImages[i].getHeight() - 2, -1);
            }
            if (gameState == 16 && !storyFlags[4])
                drawAlert(1, 120 - cameraX, player.floorY - npcImages[0].getHeight() - 2, -1);
        } else if (player.equippedItems[0] == -2) {
            drawImageRotated(npcImages[1 + animTick / 3 % 2 * 4], 120 - cameraX, player.floorY - 10, bottomCenterAnchor, npcFacing[2]);
            drawImageRotated(npcImages[3 + (animTick + 1) / 3 % 2 * 4], 240 - cameraX, player.floorY - 10, bottomCenterAnchor, npcFacing[3]);
            drawImageRotated(npcImages[0 + (animTick + 2) / 3 % 2 * 4], 520 - cameraX, player.floorY - 10, bottomCenterAnchor, npcFacing[0]);
            if (questState / 10 == 2)
                drawDoor(580, groundY - 32, 0);
            else if (questState / 10 == 1)
                drawAlert(1, 520 - cameraX, groundY - npcImages[0].getHeight() - 2, -1);
        } else if (storyPhase >= 5) {
            for (int i = 0; i < 4; i++)
                drawImageRotated(npcImages[i + (animTick + i) / 3 % 2 * 4], 120 + 120 * i + 40 * (i / 2) - cameraX, player.floorY - 10, bottomCenterAnchor, npcFacing[i]);
            if (storyPhase == 34 && questState / 10 == 2 || storyPhase == 41 && questState / 10 == 3 || storyPhase == 51 && questState / 10 == 5)
                drawAlert(1, 120 - cameraX, groundY - npcImages[0].getHeight() - 2, -1);
        }
        drawTransition(1);
    }

    // handleVillageKey: 场景中的按键：左右移动、菜单热键、与NPC交互
    void handleVillageKey() {
        // The first press of KEY_NUM4/LEFT or KEY_NUM6/RIGHT only turns the player and stops them.
        // A press in the direction already faced starts walking. facing 1 is left.
        switch (keyCode) {
            case KEY_NUM4:
            case LEFT:
                walkKeyReleased = 0;
                if (player.facing == 0) {
                    frameIndex = 0;
                    player.facing = 1;
                    player.state = 0;
                } else if (player.state != 1) {
                    frameIndex = 0;
                    player.state = 1;
                }
                break;
            case KEY_NUM6:
            case RIGHT:
                walkKeyReleased = 0;
                if (player.facing == 1) {
                    frameIndex = 0;
                    player.facing = 0;
                    player.state = 0;
                } else if (player.state != 2) {
                    frameIndex = 0;
                    player.state = 2;
                }
                break;
            case KEY_SOFT_LEFT:
                stopMusic();
                returnState = 16;
                gameState = 17;
                loadImageSet(popupImages, "popup", 0, 15, 0);
                break;
            case KEY_STAR:
                stopMusic();
                unloadImages(heroImages);
                loadImageSet(itemImages, "Item", 0, 47, 0);
                // Item slots 39 to 44 and 46 are dropped after loading so they are not shown on
                // this screen.
                for (int i = 39; i < 45; i++)
                    itemImages[i] = null;
                itemImages[46] = null;
                loadImageSet(itemTextImages, "ItemT", 0, 35, 0);
                loadImageSet(textImages, "text", 0, 36, 0);
                loadImageSet(propertyImages, "Ppty", 0, 21, 0);
                returnState = gameState;
                propertyTab = 0;
                gameState = 15;
                break;
        }
        eventStep = 1;
        // Talking needs the player within 45 px of the NPC and facing it. For the NPC at 120 that
        // is x in (75, 120] facing right, or [120, 165) facing left.
        if ((player.facing == 0 && player.playerX > 75 && player.playerX <= 120 || player.facing == 1 && player.playerX < 165 && player.playerX >= 120) && (keyCode == KEY_NUM5 || keyCode == FIRE)) {
            if (storyPhase < 5) {
                returnState = gameState;
                if (!storyFlags[0]) {
                    storyPhase = 0;
                    storyFlags[0] = true;
                    player.questItemCount = 1;
                    player.skillGrades[3] = 1;
                    player.skillLevels[3] = 1;
                    gameState = 12;
                } else if (!storyFlags[4]) {
                    if (storyFlags[5]) {
                        storyPhase = 1;
                        storyFlags[4] = true;
                        gameState = 12;
                    }

                } else {
                    // Repeat visits go to a side talk. savedStoryPhase keeps the current talk number so
                    // that talk can restore it when it ends.
                    savedStoryPhase = storyPhase;
                    storyPhase = 58;
                    gameState = 12;
                }
            } else if (player.equippedItems[0] == -2) {
                loadImageSet(propertyImages, "Ppty", 0, 21, 0);
                for (int i = 3; i < 16; i++)
                    propertyImages[i] = null;
                loadImageSet(backgroundImages, "com", 0, 2, 0);
                npcFacing[1] = player.facing;
                gameState = 21;
                labels = loadStrings("s_shop");
                dirty = menuMode = listCursor = cursorCol = 0;
            } else if (storyPhase == 34) {
                savedStoryPhase = storyPhase;
                storyPhase = 35;
                gameState = 12;
            } else if (storyPhase == 41 && player.questItemCount == 6) {
                gameState = 12;
                storyPhase = 42;
            } else if (storyPhase == 51 && player.questItemCount == 9) {
                gameState = 12;
                storyPhase = 52;
            } else if (storyPhase < 34) {
                savedStoryPhase = storyPhase;
                storyPhase = 58;
                gameState = 12;
            } else if (storyPhase < 42) {
                savedStoryPhase = storyPhase;
                storyPhase = 59;
                gameState = 12;
            } else if (storyPhase < 52) {
                savedStoryPhase = storyPhase;
                storyPhase = 60;
                gameState = 12;
            } else if (storyPhase < 57) {
                savedStoryPhase = storyPhase;
                storyPhase = 62;
                gameState = 12;
            }
            if (player.equippedItems[0] > -2)
                npcFacing[0] = player.facing;
        } else if ((player.facing == 0 && player.playerX > 195 && player.playerX < 240 || player.facing == 1 && player.playerX < 285 && player.playerX >= 240) && (keyCode == KEY_NUM5 || keyCode == FIRE)) {
            if (storyPhase < 5 && !storyFlags[1]) {
                storyPhase = 2;
                returnState = gameState;
                gameState = 12;
                storyFlags[1] = true;
                npcFacing[1] = player.facing;
            } else if (player.equippedItems[0] == -2) {
                npcFacing[3] = player.facing;
                storyPhase = 24;
                returnState = gameState;
                gameState = 12;
            } else {
                loadImageSet(propertyImages, "Ppty", 0, 21, 0);
                for (int i = 3; i < 16; i++)
                    propertyImages[i] = null;
                loadImageSet(backgroundImages, "com", 0, 2, 0);
                gameState = 21;
                labels = loadStrings("s_shop");
                dirty = menuMode = listCursor = cursorCol = 0;
                npcFacing[1] = player.facing;
            }
        } else if ((player.facing == 0 && player.playerX > 355 && player.playerX < 400 || player.facing == 1 && player.playerX < 445 && player.playerX >= 400) && (keyCode == KEY_NUM5 || keyCode == FIRE)) {
            if (storyPhase < 5 && !storyFlags[2]) {
                storyPhase = 3;
                returnState = gameState;
                gameState = 12;
                storyFlags[2] = true;
            } else if (player.equippedItems[0] == -2) {
                return;
            } else if (storyPhase >= 34 && player.equippedItems[0] != -2 && chosenTarget == 2) {
                savedStoryPhase = storyPhase;
                storyPhase = 63;
                returnState = gameState;
                gameState = 12;
                chosenTarget = 3;
            } else {
                loadImageSet(propertyImages, "Ppty", 18, 21, 18);
                loadImageSet(backgroundImages, "com", 0, 2, 0);
                gameState = 20;
                labels = loadStrings("s_compound");
                compoundMode = 0;
                listCursor = cursorCol = dirty = compoundStep = animY = 0;
            }
            npcFacing[2] = player.facing;
        } else if ((player.facing == 0 && player.playerX > 475 && player.playerX < 520 || player.facing == 1 && player.playerX < 565 && player.playerX >= 520) && (keyCode == KEY_NUM5 || keyCode == FIRE)) {
            if (storyPhase < 5 && !storyFlags[3]) {
                storyPhase = 4;
                returnState = gameState;
                gameState = 12;
                storyFlags[3] = true;
            } else if (player.equippedItems[0] == -2) {
                if (questState / 10 == 1) {
                    storyPhase = 23;
                    returnState = gameState;
                    gameState = 12;
                } else {
                    savedStoryPhase = storyPhase;
                    storyPhase = 58;
                    gameState = 12;
                }
                npcFacing[0] = player.facing;
            } else if (storyPhase < 23) {
                savedStoryPhase = storyPhase;
                storyPhase = 62;
                gameState = 12;
            } else if (storyPhase >= 23) {
                gameState = 8;
                labels = loadStrings("MiniGame");
                returnState = gameState;
                arenaStep = 0;
            }
            npcFacing[3] = player.facing;
        }
    }

    // dispatchKey: 按当前状态分发按键
    void dispatchKey() {
        if (keyCode == 0)
            return;
        switch (gameState) {
            case 0: // 标题画面
                // Keys on the title screen are accepted only once sceneTick has passed 55.
                if (sceneTick > 55) {
                    if (keyCode == KEY_SOFT_LEFT) {
                        gameState = 1;
                        sceneTick = 0;
                        volume = 4;
                        saveSettings();
                        playMusic(6);
                    } else if (keyCode == KEY_SOFT_RIGHT) {
                        gameState = 1;
                        sceneTick = 0;
                        volume = 0;
                        saveSettings();
                    }
                }
                break;
            case 1:
                // A key while sceneTick is between 30 and 49 jumps it to 51.
                if (sceneTick >= 30 && sceneTick < 50) {
                    sceneTick = 51;
                    gameSpeed = 5;
                }
                break;
            case 2:
                handleMainMenuKey();
                break;
            case 3:
                skipScrollPage();
                break;
            case 5:
                turnHelpPage();
                break;
            case 6:
                handleRegionSelectKey();
                break;
            case 7:
                handleSettingsKey();
                break;
            case 8:
                handleArenaKey();
                break;
            case 9:
                handleStageKey();
                break;
            case 10:
                if (keyCode == KEY_SOFT_LEFT || keyCode == KEY_SOFT_RIGHT) {
                    gameState = returnState;
                }
                break;
            case 11:
                if (keyCode == KEY_SOFT_RIGHT) {
                    if (stageIndex == 0) {
                        gameState = 8;
                        labels = loadStrings("MiniGame");
                    } else
                        gameState = 9;
                }
                break;
            case 12:
            case 19:
                advanceDialog();
                break;
            case 14:
                handleEndingKey();
                break;
            case 15:
                handlePropertyMenuKey();
                break;
            case 16:
                handleVillageKey();
                break;
            case 17:
                handleGameMenuKey();
                break;
            case 20:
                handleCompoundKey();
                break;
            case 21:
                handleShopKey();
                break;
            case 22:
                handleDeathMenuKey();
                break;
            case 28:
                handleActionKey();
                break;
            case 29:
                handleNoGoldMenuKey();
                break;
            case 30:
                handlePurchaseHelpKey();
                break;
        }
        emptyHook();

        // 重置
        collisionCount = 0;
        // Clearing keyCode makes each press handled exactly once. A keyCode of 0 means no key and
        // is ignored above.
        keyCode = 0;
    }

    protected void handleStageKey() {
        if (this.keyCode == 0) {
            return;
        }
        // keyCode mixes Canvas game actions (1 UP, 2 LEFT, 5 RIGHT, 8 FIRE) with key codes: 42
        // '*', 50 '2', 52 '4', 53 '5', 54 '6', 55 '7', 56 '8' and 57 '9'. Negative values are
        // device-specific keys.
        switch (this.keyCode) {
            case KEY_SOFT_RIGHT:
                stopMusic();
                // returnState holds the state that was active before the switch.
                this.returnState = this.gameState;
                this.gameState = 11;
                break;
            case KEY_SOFT_LEFT:
                this.labels = null;
                stopMusic();
                this.returnState = this.gameState;
                this.gameState = 17;
                loadImageSet(this.popupImages, "popup", 0, 15, 0);
                break;
            case KEY_STAR:
                stopMusic();
                this.returnState = this.gameState;
                this.propertyTab = 0;
                unloadImages(this.heroImages);
                loadImageSet(this.itemImages, "Item", 0, 47, 0);
                for (int i = 39; i < 45; i++) this.itemImages[i] = null;
                this.itemImages[46] = null;
                loadImageSet(this.itemTextImages, "ItemT", 0, 35, 0);
                loadImageSet(this.textImages, "text", 0, 36, 0);
                loadImageSet(this.propertyImages, "Ppty", 0, 21, 0);
                this.gameState = 15;
                break;
            case KEY_NUM7:
                // Step back to the previous non-empty skill slot
                if (this.player.slotCount >= 0 && this.player.state != 21 && (this.player.state < 10 || this.player.state > 17)) {
                    // Adding volume before subtracting keeps the result non-negative, so
                    // selectedSkill -1 becomes 6 with 8 slots. The search checks that slot first, then
                    // walks backwards and wraps. If every slot is empty, selectedSkill keeps the
                    // stepped value and skillCharge is left as it was.
                    this.player.selectedSkill = (byte) ((this.player.selectedSkill + this.player.slotCount - 1) % this.player.slotCount);
                    for (int offset = this.player.slotCount; offset > 0; offset--) {
                        if (this.player.skillGrades[(this.player.selectedSkill + offset) % this.player.slotCount] > 0) {
                            this.player.selectedSkill = (byte) ((this.player.selectedSkill + offset) % this.player.slotCount);
                            this.skillCharge = 0;
                            break;
                        }
                    }
                }
                break;
            case KEY_NUM9:
                // Step forward to the next non-empty skill slot
                if (this.player.slotCount >= 0 && this.player.state != 21 && (this.player.state < 10 || this.player.state > 17)) {
                    // Direction -1 steps to 0. The search checks that slot first, then moves
                    // forward and wraps, so 7 is followed by 0 with 8 slots.
                    this.player.selectedSkill = (byte) (++this.player.selectedSkill % this.player.slotCount);
                    for (int i = 0; i < this.player.slotCount; i++) {
                        if (this.player.skillGrades[(this.player.selectedSkill + i) % this.player.slotCount] > 0) {
                            this.player.selectedSkill = (byte) ((this.player.selectedSkill + i) % this.player.slotCount);
                            this.skillCharge = 0;
                            break;
                        }
                    }
                }
                break;
        }

        // Movement and action keys are ignored in these states. State 26 is not blocked and is
        // handled per key below.
        if (this.player.state >= 10 && this.player.state < 26
                || this.player.state == 9
                || this.player.state == 3
                || this.player.state == 20
                || this.player.state == 18
                || this.player.state == 19
                || this.player.state == 22
                || this.player.state == 4) {
            return;
        }

        switch (this.keyCode) {
            case UP:
            case KEY_NUM2:
                // In state 26, each up press takes 5 off frameIndex. Once it drops below 0 the
                // player moves to state 8 with floorY and playerY reset to groundY.
                if (this.player.state == 26) {
                    this.frameIndex -= 5;
                    if (this.frameIndex < 0) {
                        this.player.state = 8;
                        this.player.playerY = this.player.floorY = groundY;
                        this.frameIndex = 0;
                    }
                    break;
                }
                if (this.player.state != 8 && this.player.state != 9) {
                    this.player.state = 8;
                    this.frameIndex = 0;
                }
                break;

            case LEFT:
            case KEY_NUM4:
                this.walkKeyReleased = 0;
                // facing 1 is left and 0 is right, as the state-26 steps show (left moves x by -5,
                // right by +5). Turning from state 0 keeps state 0, while any other state turns
                // into 1.
                if (this.player.state == 8) {
                    if (this.player.facing == 0) this.player.facing = 1;
                } else if (this.player.state == 26) {
                    if (this.player.facing == 1) this.player.playerX -= 5;
                    else this.player.facing = 1;
                } else if (this.player.facing == 0) {
                    if (this.player.state != 0) this.player.state = 1;
                    else this.player.state = 0;
                    this.player.facing = 1;
                    this.frameIndex = 0;
                } else if (this.player.state == 6) this.player.state = 7;
                else if (this.player.state != 5
                        && this.player.state != 7
                        && this.player.state != 1) {
                    this.frameIndex = 0;
                    this.player.state = 1;
                }
                break;

            case RIGHT:
            case KEY_NUM6:
                this.walkKeyReleased = 0;
                // Mirror of the left key: turning from state 0 keeps 0, otherwise the state
                // becomes 2.
                if (this.player.state == 8) {
                    if (this.player.facing == 1) this.player.facing = 0;
                } else if (this.player.state == 26) {
                    if (this.player.facing == 0) this.player.playerX += 5;
                    else this.player.facing = 0;
                } else if (this.player.facing == 1) {
                    if (this.player.state != 0) this.player.state = 2;
                    else this.player.state = 0;
                    this.player.facing = 0;
                    this.frameIndex = 0;
                } else if (this.player.state == 6) this.player.state = 7;
                else if (this.player.state != 5
                        && this.player.state != 7
                        && this.player.state != 2) {
                    this.frameIndex = 0;
                    this.player.state = 2;
                }
                break;

            case FIRE:
            case KEY_NUM5:
                if (this.player.state == 26) break;

                // On stages 8, 12 and 16 the fire key only acts near stageWidth - 40, when facing that point
                if (this.stageIndex == 8 || this.stageIndex == 12 || this.stageIndex == 16) {
                    if (Math.abs(this.player.playerX - this.stageWidth + 40) < 60
                            && ((this.player.facing == 0 && this.player.playerX < this.stageWidth - 40)
                            || (this.player.facing == 1 && this.player.playerX > this.stageWidth - 40))) {
                        if (this.stageIndex == 8) this.storyPhase = 37;
                        else if (this.stageIndex == 12 || this.stageIndex == 16) {
                            // storyPhase 54 needs storyFlags[0], [1] and [2] all set. Once it is 54,
                            // this code never lowers it back to 53.
                            if (this.storyFlags[0] && this.storyFlags[1] && this.storyFlags[2]) this.storyPhase = 54;
                            else if (this.storyPhase != 54) this.storyPhase = 53;
                        }
                        this.gameState = 19;
                        this.eventStep = 10;
                    }
                    break;
                }

                if (!this.skillsEnabled) break;

                if (this.player.specialMode) {
                    loadImageSet(this.heroImages, "Hero", 0, 5, 0);
                    this.player.weaponShown = true;
                    this.player.specialMode = false;
                }

                // Fire releases a skill charged by key 56. Without a chargeLevel, only the charge
                // and the buffered key are dropped.
                if (this.skillCharge > 0 && this.player.state != 8) {
                    this.bufferedKey = 0;
                    this.skillCharge = 0;
                    if (this.chargeLevel != 0) {
                        this.castLevel = this.chargeLevel;
                        this.player.state = 21;
                        this.frameIndex = 0;
                    }
                } else if (this.collisionCount == 1) {
                    int pickup = findPickupInReach();
                    // The bag-full notice (pickupResult 2) shows only when itemCount has reached inventorySize and the collided
                    // actor's actionId is below 38. Every other single collision gives state 22.
                    if (this.player.itemCount >= this.player.inventorySize
                            && pickup > -1
                            && this.actors[pickup].actionId < 38) {
                        if (this.animY == 0) this.animY = 1;
                        this.pickupResult = 2;
                    } else {
                        this.player.state = 22;
                        this.frameIndex = 0;
                    }
                } else if (this.player.equippedItems[this.cursor] > -1) {
                    if (this.player.state == 8 && this.runResumeFrame == 0 && this.frameIndex > 0 && this.frameIndex < 9) {
                        this.player.state = 9;
                        // The dash charge depends on the frame of state 8 that fire lands on.
                        // Frames 1-3 give 9 - frameIndex (8, 7 or 6) and frames 4-8 give
                        // frameIndex, so the charge is always 4 to 8.
                        if (this.frameIndex < 4) this.runResumeFrame = 9 - this.frameIndex;
                        else this.runResumeFrame = this.frameIndex;
                        this.frameIndex = 0;
                    } else {
                        if (this.player.state == 9 || this.player.state == 8) break;
                        // Fire chains state 5 into 6, and 6 into 7 only after frame 14. Earlier
                        // presses in state 6, and presses in state 7, change nothing.
                        if (this.player.state == 5) this.player.state = 6;
                        else if (this.player.state == 6 && this.frameIndex > 14) this.player.state = 7;
                        else if (this.player.state != 7 && this.player.state != 6) {
                            this.player.state = 5;
                            this.frameIndex = 0;
                        }
                    }
                }
                break;

            case KEY_NUM8:
                // Charging needs a selected, non-empty slot, storyPhase under 56 and a state other
                // than 8. Slot 5 also needs equippedItems[0] set and slot 7 needs playerY equal to
                // groundY. mp must reach the slot's entry at selectedSkill * 3, e.g. slot 2
                // reads skillMpCosts[6] = 10.
                if (this.skillsEnabled && this.storyPhase < 56
                        && this.player.state != 8
                        && this.player.selectedSkill >= 0
                        && this.player.skillGrades[this.player.selectedSkill] != 0
                        && (this.player.selectedSkill != 5 || this.player.equippedItems[0] >= 0)
                        && (this.player.selectedSkill != 7 || this.player.playerY == groundY)
                        && this.player.mp >= this.skillMpCosts[this.player.selectedSkill * 3]) {
                    // The slot's tier sets the charge length: tier 1 gives 10, tier 2 gives 30,
                    // tier 3 gives 60. The tier is 1 to 3 here, since skillGrades only holds 0 to 3
                    // and 0 is excluded above.
                    this.chargeLimit = (new byte[]{1, 3, 6})[this.player.skillGrades[this.player.selectedSkill] - 1] * 10;
                    this.skillCharge = 1;
                }
                break;
        }
    }

    void loadBackgrounds() {
        unloadImages(this.backgrounds);
        unloadImages(this.npcImages);
        unloadImages(this.portraitImages);
        unloadImages(this.doorImages);

        // Entering state 16 or 8 drops hero frames from index 33 up and clears the current skill.
        if (this.gameState == 16 || this.gameState == 8) {
            for (int i = 33; i < this.heroImages.length; i++) {
                this.heroImages[i] = null;
            }
            this.currentSkill = -1;
            loadImageSet(this.backgrounds, "bg0", 0, 7, 0);

            if (this.gameState == 16) {
                loadImageSet(this.doorImages, "door", 0, 3, 0);
                loadImageSet(this.npcImages, "npc", 0, 7, 0);
            }
            loadImageSet(this.portraitImages, "talk", 0, 3, 0);
            loadImageSet(this.portraitImages, "talk", 10, 10, 10);
            return;
        }

        if (this.gameState == 6) {
            loadImageSet(this.backgrounds, "bg6", 0, 8, 0);
            return;
        }

        // Stages 2 to 5 also get door frames.
        if (this.stageIndex > 1 && this.stageIndex < 6) {
            loadImageSet(this.doorImages, "door", 0, 3, 0);
        }

        switch (this.stageIndex) {
            case 0:
                loadImageSet(this.backgrounds, "bg0", 0, 7, 0);
                return;
            case 1:
                loadImageSet(this.backgrounds, "bg1", 0, 0, 0);
                loadImageSet(this.backgrounds, "rain", 1, 5, 0);
                return;
            case 2:
                loadImageSet(this.backgrounds, "npc1", 9, 10, 0);
                loadImageSet(this.backgrounds, "bg2", 2, 3, 2);
                loadImageSet(this.backgrounds, "bg2", 0, 1, 0);
                return;
            case 3:
            case 4:
            case 9:
            case 11:
            case 13:
                loadImageSet(this.backgrounds, "bg4", 0, 1, 0);
                return;
            case 5:
            case 7:
            case 14:
                loadImageSet(this.backgrounds, "bg2", 0, 1, 0);
                return;
            case 8:
                loadImageSet(this.backgrounds, "npc1", 9, 10, 0);
                loadImageSet(this.backgrounds, "bg4", 0, 1, 0);
                return;
            case 10:
            case 15:
                loadImageSet(this.backgrounds, "bg3", 0, 4, 0);
                return;
            case 12:
            case 16:
                // Stages 12 and 16 fall through so they also load the bg5 set used by stage 17.
                loadImageSet(this.backgrounds, "npc1", 9, 10, 0);
            case 17:
                loadImageSet(this.backgrounds, "bg5", 0, 3, 0);
                return;
        }
    }

    protected void resetForState() {
        if (this.gameState == 9) {
            this.hudVisible = true;
            this.skillBarVisible = true;
            this.player.weaponShown = true;
        } else if (this.gameState == 16) {
            // weaponShown keeps its value once storyPhase reaches 5 or storyFlags[1] is set.
            if (this.storyPhase < 5 && !this.storyFlags[1]) this.player.weaponShown = false;
            this.hudVisible = false;
            this.skillBarVisible = false;
            this.stageIndex = 0;
            this.stageStep = 0;
            for (int i = 0; i < 4; i++) {
                this.npcFacing[i] = 0;
            }
            for (int i = 0; i < 2; i++) {
                this.platforms[i] = null;
            }
            loadStage();
            for (int i = 0; i < 17; i++) {
                unloadImages(this.enemyImages[i]);
            }
            for (int i = 0; i < 8; i++) {
                this.particles[i] = null;
            }
            // When called from restartLevel, this width is replaced by setupStep.
            this.stageWidth = 600;
        } else if (this.gameState == 12) {
            this.hudVisible = true;
            this.skillBarVisible = true;
        }
        this.player.state = 0;
        this.player.playerX = 30;
        this.player.facing = 0;
    }

    protected void restartLevel() {
        // The collector gets a chance to reclaim released images before new sets load.
        System.gc();
        Thread.yield();
        this.storyImage = null;
        // This runs first because in state 16 it sets stageIndex to 0, which loadBackgrounds and
        // setupStep then read.
        resetForState();
        for (int i = 0; i < 17; i++) {
            unloadImages(this.enemyImages[i]);
        }
        loadBackgrounds();
        setupStep();
        this.player.playerY = this.player.floorY = groundY;
        this.player.state = 0;
        this.frameIndex = 0;
    }

    protected void setupStep() {
        System.gc();
        Thread.yield();
        this.player.floorY = this.groundY;
        this.platforms[0] = null;
        this.platforms[1] = null;
        for (int i = 0; i < 8; i++) {
            this.particles[i] = null;
        }
        // stageWidth sets the fire-key point in handleStageKey. It is 528 for stage 3 with furthestStep
        // 3, 800 for stage 6 with furthestStep 6 or more, 600 for stageIndex 0, and 352 otherwise.
        // Each case applies only when furthestStage is 1.
        if (this.stageStep == 3 && this.furthestStep == 3 && this.furthestStage == 1) {
            this.stageWidth = 528;
        } else if (this.stageStep == 6 && this.furthestStep >= 6 && this.furthestStage == 1) {
            this.stageWidth = 800;
            // riftWidth is only assigned on the stage-6 layout.
            if (this.storyPhase >= 11) this.riftWidth = 50;
            else this.riftWidth = 0;
        } else if (this.stageIndex == 0) {
            this.stageWidth = 600;
        } else {
            this.stageWidth = 352;
        }
        this.skillsEnabled = true;
        loadStage();
    }

    protected void resetPlayer() {
        this.shakeOffset = 0;
        this.cameraX = 0;
        this.player.floorY = this.player.playerY = groundY;
        this.player.facing = 0;
        this.player.width = 50;
        this.player.height = 48;
        this.player.armor = 0;
        // These match loadGame's formulas at level 1 with no vitality or spirit.
        this.player.hp = 150;
        this.player.maxHp = 150;
        this.player.mp = 100;
        this.player.maxMp = 100;
        this.player.gold = 0;
        this.player.exp = 0;
        this.player.level = 1;
        this.player.baseAttack = 4;
        this.player.baseDefense = 3;
        this.player.strength = 0;
        this.player.vitality = 0;
        this.player.defense = 0;
        this.player.spirit = 0;
        this.player.itemCount = 0;
        for (int i = 0; i < 10; i++) {
            this.player.inventory[i] = 0;
        }
        // -1 marks an empty entry. handleStageKey needs equippedItems[cursor] > -1 to fire and
        // equippedItems[0] >= 0 to charge slot 5.
        this.player.equippedItems[0] = -1;
        this.player.equippedItems[1] = -1;
        this.player.equippedItems[2] = -1;
        this.player.equippedItems[3] = -1;
        for (int i = 0; i < 4; i++) {
            this.player.equippedInlays[i] = 0;
        }
        for (int i = 0; i < 8; i++) {
            this.player.skillGrades[i] = 0;
            this.player.skillLevels[i] = -1;
        }
        loadSkills();
        this.player.armor = 0;
        this.player.statPoints = 0;
        this.player.skillPoints = 0;
        this.player.inventorySize = 10;
        this.player.questItemCount = 0;
        this.player.slotCount = 8;
        // -1 means no slot is selected, so key 56 does nothing until keys 55 or 57 step to 6 or 0.
        this.player.selectedSkill = -1;
        this.player.lastDamage = 0;
        for (int i = 0; i < 6; i++) {
            this.storyFlags[i] = false;
        }
        for (int i = 0; i < 7; i++) {
            this.unlocked[i] = false;
        }
        // Only the first two entries start unlocked.
        this.unlocked[0] = true;
        this.unlocked[1] = true;
        this.frameIndex = 0;
        this.player.state = 0;
        this.player.weaponShown = false;
        this.player.specialMode = false;
        this.player.specialModeTicks = 0;
        for (int i = 0; i < 4; i++) {
            if (this.player.equippedInlays[i] > 15) {
                for (int k = 0; k < 5; k++) {
                    this.bonuses[k] = 0;
                }
            }
        }
        this.storyPhase = 0;
        this.eventStep = 0;
        this.chosenTarget = 0;
        this.furthestStage = 0;
        this.furthestStep = 0;
        this.stageIndex = 0;
        this.stageStep = 0;
        this.bestCombo = 0;
        this.sceneTick = 0;
    }

    public void loadSettings() {
        int[] values = new int[3];
        try {
            // Record 1 is the first record added to a new store, which is where saveSettings
            // writes.
            RecordStore store = RecordStore.openRecordStore("Con_dev", true);
            if (store.getNumRecords() > 0) {
                ByteArrayInputStream input = new ByteArrayInputStream(store.getRecord(1));
                DataInputStream dataIn = new DataInputStream(input);
                for (int i = 0; i < values.length; i++) {
                    values[i] = dataIn.readInt();
                }
                // Any exception leaves volume, gameSpeed and difficulty as they were.
                this.volume = values[0];
                this.gameSpeed = values[1];
                this.difficulty = values[2];
            }
            store.closeRecordStore();
        } catch (Exception ex) {
        }
    }

    public void saveSettings() {
        int[] values = new int[3];
        values[0] = this.volume;
        values[1] = this.gameSpeed;
        values[2] = this.difficulty;
        try {
            RecordStore store = RecordStore.openRecordStore("Con_dev", true);
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            DataOutputStream dataOut = new DataOutputStream(buffer);
            for (int i = 0; i < values.length; i++) {
                dataOut.writeInt(values[i]);
            }
            byte[] data = buffer.toByteArray();
            // Record 1 is overwritten when present. Otherwise addRecord creates it, and on a newly
            // created store that gets id 1, the id both loaders read.
            if (store.getNumRecords() > 0) {
                store.setRecord(1, data, 0, data.length);
            } else {
                store.addRecord(data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    // The save record holds 74 ints; a missing record leaves every value at 0
    public int loadGame() {
        int[] values = new int[74];
        // i ends as the count of ints read: 74 for a full record, 0 with no record or when the
        // store can't be opened, and the failing index when the record runs short. Values not read
        // stay 0.
        int i = 0;
        try {
            RecordStore store = RecordStore.openRecordStore("devil", true);
            if (store.getNumRecords() > 0) {
                ByteArrayInputStream input = new ByteArrayInputStream(store.getRecord(1));
                DataInputStream dataIn = new DataInputStream(input);
                for (i = 0; i < values.length; i++) {
                    values[i] = dataIn.readInt();
                }
            } else {
                i = 0;
            }
            store.closeRecordStore();
        } catch (Exception ex) {
        }
        this.player.armor = values[0];
        this.player.level = values[1];
        this.player.exp = values[2];
        this.player.hp = values[3];
        this.player.mp = values[4];
        this.player.strength = values[5];
        this.player.vitality = values[6];
        this.player.defense = values[7];
        this.player.spirit = values[8];
        this.player.gold = values[9];
        this.player.itemCount = values[10];
        for (int j = 0; j < 10; j++) {
            this.player.inventory[j] = values[11 + j];
        }
        this.player.questItemCount = values[21];
        for (int j = 0; j < 4; j++) {
            this.player.equippedItems[j] = values[22 + j];
        }
        for (int j = 0; j < 4; j++) {
            this.player.equippedInlays[j] = values[26 + j];
        }
        // The tier comes from the level: below 1 gives 0, 1-2 gives 1, 3-5 gives 2, and 6 or more
        // gives 3. For example, level 4 gives tier 2. Keys 55 and 57 skip slots whose tier is 0.
        for (int j = 0; j < 8; j++) {
            this.player.skillLevels[j] = values[30 + j];
            if (this.player.skillLevels[j] < 1) {
                this.player.skillGrades[j] = 0;
            } else if (this.player.skillLevels[j] < 3) {
                this.player.skillGrades[j] = 1;
            } else if (this.player.skillLevels[j] < 6) {
                this.player.skillGrades[j] = 2;
            } else if (this.player.skillLevels[j] >= 6) {
                this.player.skillGrades[j] = 3;
            }
        }
        this.player.statPoints = values[38];
        this.player.skillPoints = values[39];
        this.furthestStage = values[40];
        this.furthestStep = values[41];
        this.stageIndex = values[42];
        this.stageStep = values[43];
        this.storyPhase = values[44];
        this.chosenTarget = values[45];
        for (int j = 0; j < 4; j++) {
            // Only a stored 1 counts as set. storyFlags[4] and [5] are not stored; they are set when
            // storyPhase is above 4 or storyFlags[0] is set.
            if (values[46 + j] == 1) {
                this.storyFlags[j] = true;
            } else {
                this.storyFlags[j] = false;
            }
        }
        if (this.storyPhase > 4 || this.storyFlags[0]) {
            this.storyFlags[5] = true;
            this.storyFlags[4] = true;
        }
        this.gameState = values[50];
        for (int j = 0; j < 10; j++) {
            this.player.inventory[j + 10] = values[51 + j];
        }
        this.questState = values[61];
        this.bestCombo = values[62];
        for (int j = 10; j < 20; j++) {
            this.player.inventory[j] = values[53 + j];
        }
        this.player.inventorySize = values[73];
        this.player.baseAttack = 4;
        this.player.baseDefense = 3;
        this.player.facing = 0;
        this.player.playerX = 70;
        this.player.playerY = groundY;
        this.player.floorY = groundY;
        this.player.state = 0;
        this.player.height = 45;
        this.player.width = 48;
        this.player.slotCount = 8;
        this.player.selectedSkill = 0;
        this.player.weaponShown = true;
        this.player.specialMode = false;
        this.player.specialModeTicks = 0;
        this.player.lastDamage = 0;
        // Caps grow by 7 for each level above 1 and by 7 for each vitality or spirit
        // point. For example, level 3 with vitality 2 gives 150 + 14 + 14 = 178. At
        // level 1 with no points they are 150 and 100, the same values resetPlayer sets.
        this.player.maxHp = 150 + (this.player.level - 1) * 7 + 7 * this.player.vitality;
        this.player.maxMp = 100 + (this.player.level - 1) * 7 + 7 * this.player.spirit;
        this.frameIndex = 0;
        for (int j = 0; j < 4; j++) {
            if (this.player.equippedInlays[j] > 15) {
                for (int k = 0; k < 5; k++) {
                    // Each id above 15 takes five entries starting at 5 * id, so 16 reads 80 to
                    // 84. A later slot overwrites an earlier one.
                    this.bonuses[k] = itemStats[5 * this.player.equippedInlays[j] + k];
                }
            }
        }
        // Only entries 0 to 5 are cleared, so unlocked[6] keeps its value going into
        // updateUnlocks.
        for (int j = 0; j < 6; j++) {
            this.unlocked[j] = false;
        }
        updateUnlocks();
        // A storyPhase of 55 or more is pinned to 55 with stage 9.
        if (this.storyPhase >= 55) {
            this.stageStep = 9;
            this.storyPhase = 55;
        }
        // A save made in state 8 resumes with the game active and both fade timers set.
        if (this.gameState == 8) {
            this.arenaStep = 5;
            this.hudVisible = true;
            this.skillBarVisible = true;
            this.fadeTimer = 0;
        }
        return i;
    }

    public void saveGame(final int state) {
        // Pack the game state into 74 ints and keep it as record 1 of the store.
        final int[] values = new int[74];
        values[0] = this.player.armor;
        values[1] = this.player.level;
        values[2] = this.player.exp;
        values[3] = this.player.hp;
        values[4] = this.player.mp;
        values[5] = this.player.strength;
        values[6] = this.player.vitality;
        values[7] = this.player.defense;
        values[8] = this.player.spirit;
        values[9] = this.player.gold;
        values[10] = this.player.itemCount;
        for (int i = 0; i < 10; ++i) {
            values[11 + i] = this.player.inventory[i];
        }
        values[21] = this.player.questItemCount;
        for (int i = 0; i < 4; ++i) {
            values[22 + i] = this.player.equippedItems[i];
        }
        for (int i = 0; i < 4; ++i) {
            values[26 + i] = this.player.equippedInlays[i];
        }
        for (int i = 0; i < 8; ++i) {
            values[30 + i] = this.player.skillLevels[i];
        }
        values[38] = this.player.statPoints;
        values[39] = this.player.skillPoints;
        values[40] = this.furthestStage;
        values[41] = this.furthestStep;
        values[42] = this.stageIndex;
        values[43] = this.stageStep;
        values[44] = this.storyPhase;
        values[45] = this.chosenTarget;
        // Only the first 4 of the 6 key flags are saved, stored as 1 or 0.
        for (int i = 0; i < 4; ++i) {
            if (this.storyFlags[i]) {
                values[46 + i] = 1;
            }
            else {
                values[46 + i] = 0;
            }
        }
        values[50] = state;
        for (int i = 0; i < 10; ++i) {
            values[51 + i] = this.player.inventory[i + 10];
        }
        values[61] = this.questState;
        values[62] = this.bestCombo;
        // Here i runs 10..19, so this loop writes slots 63..72 with inventory[10..19], the same
        // entries already written to slots 51..60.
        for (int i = 10; i < 20; ++i) {
            values[53 + i] = this.player.inventory[i];
        }
        values[73] = this.player.inventorySize;
        try {
            final RecordStore store = RecordStore.openRecordStore("devil", true);
            final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            final DataOutputStream dataOut = new DataOutputStream(buffer);
            for (int i = 0; i < values.length; ++i) {
                dataOut.writeInt(values[i]);
            }
            final byte[] data = buffer.toByteArray();
            // A new store's first added record gets id 1. That is why later saves overwrite record
            // 1 whenever any record exists.
            if (store.getNumRecords() > 0) {
                store.setRecord(1, data, 0, data.length);
            }
            else {
                store.addRecord(data, 0, data.length);
            }
            store.closeRecordStore();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    void spawnEnemyShots(final int mode, final int x, final int y, final int index) {
        int count = 0;
        int dir = 1;
        if (this.actors[index].facing != 0) {
            dir = -1;
        }
        // Mode 0 fires 1 shot, mode 1 fires 5 and anything higher fires 7. A negative mode fires
        // none. Slots at or past count keep whatever state they had.
        if (mode == 0) {
            count = 1;
        }
        else if (mode == 1) {
            count = 5;
        }
        else if (mode > 1) {
            count = 7;
        }
        final int heroX = this.player.playerX;
        final int heroY = this.player.playerY;
        for (int t = 0; t < count; ++t) {
            // Offsets are read in (x, y) pairs, so positionTable needs at least 2*count entries. A
            // nonzero facing mirrors x around playerX. For example, offset 20, floorY 5, dir -1 and
            // playerX 100 give x = 85.
            this.enemyShots[t][0] = (this.positionTable[2 * t] - this.player.floorY) * dir + heroX;
            this.enemyShots[t][1] = this.positionTable[2 * t + 1] - this.player.floorY + heroY;
            this.enemyShots[t][2] = 1;
        }
    }

    void moveEnemyShots(final int index) {
        final int stepX = 30;
        final int stepY = 30;
        int dir = 1;
        if (this.actors[index].facing != 0) {
            dir = -1;
        }
        for (int slot = 0; slot < 8; ++slot) {
            if (this.enemyShots[slot][2] == 1) {
                this.enemyShots[slot][0] += stepX * dir;
                this.enemyShots[slot][1] += stepY;
                // A moving shot hits when it is within 15 + width/2 px horizontally and 20 +
                // height/2 px vertically of (playerX, playerY). The hit snaps it onto that point and
                // switches it to state 2.
                if (Math.abs(this.enemyShots[slot][0] - this.player.playerX) < 15 + this.player.width / 2 && Math.abs(this.enemyShots[slot][1] - this.player.playerY) < 20 + this.player.height / 2) {
                    this.enemyShots[slot][1] = this.player.playerY - this.player.height / 2;
                    this.enemyShots[slot][0] = this.player.playerX;
                    this.enemyShots[slot][2] = 2;
                    this.faceAttacker(index);
                    this.player.state = 3;
                    this.player.playerY = this.player.floorY;
                    this.frameIndex = 0;
                    int equipDefense = 0;
                    if (this.player.equippedItems[2] >= 8) {
                        // itemStats holds 5 entries per stat level, and entry 1 of the level is
                        // added. The table must be longer than equippedItems[2]*5+1.
                        equipDefense = this.itemStats[this.player.equippedItems[2] * 5 + 1];
                    }
                    if (this.player.equippedItems[3] >= 12) {
                        equipDefense += this.itemStats[this.player.equippedItems[3] * 5 + 1];
                    }
                    // Damage taken is the actor's attackPower minus baseDefense scaled by bonuses[1] percent,
                    // minus the stat bonus. With attackPower 50, baseDefense 20, bonuses[1] 25 and no extra,
                    // that is 50 - 20*125/100 = 25. Any result of 0 or less becomes 5, so a hit
                    // always costs at least 5.
                    this.player.lastDamage = this.actors[index].attackPower - this.player.baseDefense * (100 + this.bonuses[1]) / 100 - equipDefense;
                    if (this.player.lastDamage <= 0) {
                        this.player.lastDamage = 5;
                    }
                    this.player.hp = this.player.hp - this.player.lastDamage;
                }
                // This runs even after a hit in the same call. Anything at or below groundY, or
                // within 20 px above it, snaps to the ground and stops. With groundY 160, a shot
                // at y 141 snaps, but one at 140 keeps falling.
                if (this.enemyShots[slot][1] >= this.groundY || Math.abs(this.enemyShots[slot][1] - this.groundY) < 20) {
                    this.enemyShots[slot][1] = this.groundY;
                    this.enemyShots[slot][2] = 2;
                }
            }
            else {
                // The third column holds the slot's state: 0 is empty, 1 is moving, and 2..5 step
                // one animation frame per call. Once a slot reaches 6 it stays there and is no
                // longer drawn.
                if (this.enemyShots[slot][2] <= 1) {
                    continue;
                }
                if (this.enemyShots[slot][2] >= 6) {
                    continue;
                }
                ++this.enemyShots[slot][2];
            }
        }
    }

    void drawEnemyShots(int actorFlip, final int index) {
        // Positions advance before drawing, so each frame shows the shots after this step's
        // movement and hit checks.
        this.moveEnemyShots(index);
        int flip = actorFlip;
        for (int slot = 0; slot < 8; ++slot) {
            if (this.enemyShots[slot][2] == 1) {
                Image image;
                if (this.actors[index].type == 11) {
                    image = this.enemyImages[11][36];
                }
                else {
                    image = this.effectImages2[9];
                    // Moving shots that are not from type 11 are drawn with the opposite flip to
                    // the actor.
                    flip = (flip + 1) % 2;
                }
                this.drawImageRotated(image, this.enemyShots[slot][0] - this.cameraX, this.enemyShots[slot][1], this.bottomCenterAnchor, flip);
            }
            else if (this.enemyShots[slot][2] > 1 && this.enemyShots[slot][2] < 6) {
                Image image;
                if (this.actors[index].type == 11) {
                    // An impact state s from 2 to 5 selects image base + s - 1: tiles 37..40 for
                    // type 11, effect images 10..13 otherwise.
                    image = this.enemyImages[11][36 + this.enemyShots[slot][2] - 1];
                }
                else {
                    image = this.effectImages2[9 + this.enemyShots[slot][2] - 1];
                }
                this.drawImageRotated(image, this.enemyShots[slot][0] - this.cameraX, this.enemyShots[slot][1], this.bottomCenterAnchor, 0);
            }
        }
    }

    void drawLastBossEffects(final int index, final int layer) {
        // Only type 11 actors draw these overlays. Layer 0 is drawn behind the body and layer 1 in
        // front of it.
        if (this.actors[index].type != 11) {
            return;
        }
        int dirX = 1;
        int flip = 0;
        if (this.actors[index].facing != 0) {
            flip = 1;
            dirX = -1;
        }
        if (layer == 0) {
            switch (this.actors[index].state) {
                case 5:
                case 6:
                case 7: {
                    if (this.actors[index].frameIndex != 10 && this.actors[index].frameIndex != 11) {
                        if (this.actors[index].frameIndex == 22) {
                            this.drawImageRotated(this.heroImages[26], this.actors[index].posX - this.cameraX + 5 * dirX, this.actors[index].posY - 2, this.bottomCenterAnchor, flip);
                            break;
                        }
                        if (this.actors[index].frameIndex == 23) {
                            this.drawImageRotated(this.heroImages[26], this.actors[index].posX - this.cameraX + 33 * dirX, this.actors[index].posY - 2, this.bottomCenterAnchor, flip);
                            break;
                        }
                        if (this.actors[index].frameIndex == 24) {
                            this.drawImageRotated(this.heroImages[26], this.actors[index].posX - this.cameraX + 46 * dirX, this.actors[index].posY - 2, this.bottomCenterAnchor, flip);
                        }
                        break;
                    }
                    this.drawImageRotated(this.heroImages[22], this.actors[index].posX - this.cameraX - 7 * dirX, this.actors[index].posY - 40, this.bottomCenterAnchor, flip);
                    break;
                }
            }
        }
        else if (layer == 1) {
            switch (this.actors[index].state) {
                case 21: {
                    if (this.actors[index].frameIndex == 1) {
                        // (1 - 2*facing) is +1 for facing 0 and -1 for facing 1, so these offsets
                        // mirror with the actor. This only holds while facing is 0 or 1.
                        this.drawCircle(16723916, this.actors[index].posX + (1 - 2 * this.actors[index].facing) * 35 - this.cameraX, this.actors[index].posY - 37, 70);
                        this.fillCircleOutlined(16723916, 16777215, this.actors[index].posX + (1 - 2 * this.actors[index].facing) * 10 - this.cameraX, this.actors[index].posY - 28, 30);
                        this.fillCircleOutlined(16723916, 16739754, this.actors[index].posX + (1 - 2 * this.actors[index].facing) * 1 - this.cameraX, this.actors[index].posY - 25, 20);
                        this.drawImageRotated(this.effectImages[9], this.actors[index].posX + (1 - 2 * this.actors[index].facing) * 5 - this.cameraX, this.actors[index].posY - 25, this.centerAnchor, this.actors[index].facing);
                        this.drawHLine(16777215, this.actors[index].posX + (1 - 2 * this.actors[index].facing) * 1 - this.cameraX, this.actors[index].posY - 25, 90);
                        break;
                    }
                    if (this.actors[index].frameIndex == 2) {
                        this.drawCircle(16723916, this.actors[index].posX + (1 - 2 * this.actors[index].facing) * 35 - this.cameraX, this.actors[index].posY - 37, 70);
                        this.fillCircleOutlined(16723916, 16777215, this.actors[index].posX + (1 - 2 * this.actors[index].facing) * 10 - this.cameraX, this.actors[index].posY - 28, 30);
                        this.fillCircleOutlined(16723916, 16739754, this.actors[index].posX + (1 - 2 * this.actors[index].facing) * 1 - this.cameraX, this.actors[index].posY - 25, 20);
                        this.drawImageRotated(this.effectImages[10], this.actors[index].posX + (1 - 2 * this.actors[index].facing) * 5 - this.cameraX, this.actors[index].posY - 25, this.centerAnchor, this.actors[index].facing);
                        this.drawHLine(16777215, this.actors[index].posX + (1 - 2 * this.actors[index].facing) * 50 - this.cameraX, this.actors[index].posY - 25, 30);
                        this.drawHLine(16777215, this.actors[index].posX - (1 - 2 * this.actors[index].facing) * 35 - this.cameraX, this.actors[index].posY - 25, 30);
                        break;
                    }
                    if (this.actors[index].frameIndex == 3) {
                        this.drawCircle(16761566, this.actors[index].posX + (1 - 2 * this.actors[index].facing) * 20 - this.cameraX, this.actors[index].posY - 37, 40);
                        this.drawCircle(16711797, this.actors[index].posX - (1 - 2 * this.actors[index].facing) * 17 - this.cameraX, this.actors[index].posY - 8, 64);
                        this.fillCircleOutlined(16723916, 16777215, this.actors[index].posX + (1 - 2 * this.actors[index].facing) * 10 - this.cameraX, this.actors[index].posY - 28, 30);
                        this.fillCircleOutlined(16723916, 16739754, this.actors[index].posX + (1 - 2 * this.actors[index].facing) * 1 - this.cameraX, this.actors[index].posY - 25, 20);
                        this.drawImageRotated(this.effectImages[9], this.actors[index].posX + (1 - 2 * this.actors[index].facing) * 5 - this.cameraX, this.actors[index].posY - 25, this.centerAnchor, this.actors[index].facing);
                        this.drawHLine(16777215, this.actors[index].posX + (1 - 2 * this.actors[index].facing) * 70 - this.cameraX, this.actors[index].posY - 25, 20);
                        this.drawHLine(16777215, this.actors[index].posX - (1 - 2 * this.actors[index].facing) * 45 - this.cameraX, this.actors[index].posY - 25, 20);
                        break;
                    }
                    if (this.actors[index].frameIndex == 4) {
                        this.drawCircle(16761566, this.actors[index].posX + (1 - 2 * this.actors[index].facing) * 20 - this.cameraX, this.actors[index].posY - 37, 40);
                        this.drawCircle(16711797, this.actors[index].posX - (1 - 2 * this.actors[index].facing) * 17 - this.cameraX, this.actors[index].posY - 8, 64);
                        this.fillCircleOutlined(16723916, 16777215, this.actors[index].posX + (1 - 2 * this.actors[index].facing) * 10 - this.cameraX, this.actors[index].posY - 28, 30);
                        this.fillCircleOutlined(16723916, 16739754, this.actors[index].posX + (1 - 2 * this.actors[index].facing) * 1 - this.cameraX, this.actors[index].posY - 25, 20);
                        this.drawImageRotated(this.effectImages[9], this.actors[index].posX + (1 - 2 * this.actors[index].facing) * 5 - this.cameraX, this.actors[index].posY - 25, this.centerAnchor, this.actors[index].facing);
                        break;
                    }
                    if (this.actors[index].frameIndex == 5) {
                        this.drawCircle(16761566, this.actors[index].posX - (1 - 2 * this.actors[index].facing) * 5 - this.cameraX, this.actors[index].posY - 17, 50);
                        this.fillCircleOutlined(16723916, 16739754, this.actors[index].posX + (1 - 2 * this.actors[index].facing) * 13 - this.cameraX, this.actors[index].posY - 27, 20);
                        this.drawImageRotated(this.effectImages[9], this.actors[index].posX + (1 - 2 * this.actors[index].facing) * 5 - this.cameraX, this.actors[index].posY - 25, this.centerAnchor, this.actors[index].facing);
                        this.drawStrokedLine(16777215, this.actors[index].posX + (1 - 2 * this.actors[index].facing) * 50 - this.cameraX, this.actors[index].posY - 75, this.actors[index].posX + (1 - 2 * this.actors[index].facing) * 25 - this.cameraX, this.actors[index].posY - 45, 0);
                        this.drawStrokedLine(16777215, this.actors[index].posX - (1 - 2 * this.actors[index].facing) * 20 - this.cameraX, this.actors[index].posY - 5, this.actors[index].posX - (1 - 2 * this.actors[index].facing) * 40 - this.cameraX, this.actors[index].posY + 15, 0);
                        break;
                    }
                    if (this.actors[index].frameIndex == 6) {
                        this.drawCircle(16711797, this.actors[index].posX + (1 - 2 * this.actors[index].facing) * 22 - this.cameraX, this.actors[index].posY - 32, 64);
                        this.fillCircleOutlined(16723916, 16777215, this.actors[index].posX + (1 - 2 * this.actors[index].facing) * 6 - this.cameraX, this.actors[index].posY - 20, 30);
                        this.drawCircle(16761566, this.actors[index].posX - (1 - 2 * this.actors[index].facing) * 5 - this.cameraX, this.actors[index].posY - 15, 50);
                        this.fillCircleOutlined(16723916, 16739754, this.actors[index].posX + (1 - 2 * this.actors[index].facing) * 20 - this.cameraX, this.actors[index].posY - 23, 20);
                        this.drawImageRotated(this.effectImages[9], this.actors[index].posX + (1 - 2 * this.actors[index].facing) * 10 - this.cameraX, this.actors[index].posY - 23, this.centerAnchor, this.actors[index].facing);
                        this.drawStrokedLine(16777215, this.actors[index].posX + (1 - 2 * this.actors[index].facing) * 67 - this.cameraX, this.actors[index].posY - 43, this.actors[index].posX + (1 - 2 * this.actors[index].facing) * 37 - this.cameraX, this.actors[index].posY - 30, 0);
                        this.drawStrokedLine(16777215, this.actors[index].posX - (1 - 2 * this.actors[index].facing) * 23 - this.cameraX, this.actors[index].posY - 10, this.actors[index].posX - (1 - 2 * this.actors[index].facing) * 50 - this.cameraX, this.actors[index].posY + 0, 0);
                        break;
                    }
                    if (this.actors[index].frameIndex == 7) {
                        this.drawCircle(16711797, this.actors[index].posX + (1 - 2 * this.actors[index].facing) * 17 - this.cameraX, this.actors[index].posY - 23, 64);
                        this.fillCircleOutlined(16723916, 16739754, this.actors[index].posX + (1 - 2 * this.actors[index].facing) * 4 - this.cameraX, this.actors[index].posY - 22, 20);
                        this.drawImageRotated(this.effectImages[9], this.actors[index].posX + (1 - 2 * this.actors[index].facing) * 22 - this.cameraX, this.actors[index].posY - 23, this.centerAnchor, this.actors[index].facing);
                        this.drawImageRotated(this.effectImages[10], this.actors[index].posX + (1 - 2 * this.actors[index].facing) * 10 - this.cameraX, this.actors[index].posY - 23, this.centerAnchor, this.actors[index].facing);
                        this.drawHLine(16777215, this.actors[index].posX + (1 - 2 * this.actors[index].facing) * 60 - this.cameraX, this.actors[index].posY - 25, 20);
                        this.drawHLine(16777215, this.actors[index].posX - (1 - 2 * this.actors[index].facing) * 35 - this.cameraX, this.actors[index].posY - 25, 30);
                        break;
                    }
                    if (this.actors[index].frameIndex == 8) {
                        this.drawCircle(16711797, this.actors[index].posX + (1 - 2 * this.actors[index].facing) * 17 - this.cameraX, this.actors[index].posY - 23, 64);
                        this.drawImageRotated(this.effectImages[10], this.actors[index].posX + (1 - 2 * this.actors[index].facing) * 22 - this.cameraX, this.actors[index].posY - 23, this.centerAnchor, this.actors[index].facing);
                        this.drawHLine(16777215, this.actors[index].posX + (1 - 2 * this.actors[index].facing) * 70 - this.cameraX, this.actors[index].posY - 25, 15);
                        this.drawHLine(16777215, this.actors[index].posX - (1 - 2 * this.actors[index].facing) * 45 - this.cameraX, this.actors[index].posY - 25, 15);
                        break;
                    }
                    if (this.actors[index].frameIndex == 9) {
                        this.drawImageRotated(this.effectImages[10], this.actors[index].posX + (1 - 2 * this.actors[index].facing) * 22 - this.cameraX, this.actors[index].posY - 23, this.centerAnchor, this.actors[index].facing);
                        break;
                    }
                    break;
                }
                case 3: {
                    if (this.actors[index].frameIndex < 2) {
                        this.drawImageRotated(this.effectImages[1 + this.actors[index].frameIndex], this.actors[index].posX - this.cameraX, this.actors[index].posY - this.player.height / 2, this.centerAnchor, flip);
                    }
                    // The damage number rises 10 px per frame from the top of the actor, posY - height.
                    this.drawClippedImage(this.actors[index].posX - this.cameraX, this.actors[index].posY - this.actors[index].height - this.actors[index].frameIndex * 10, this.effectImages[0], 80, 0, 11, 10);
                    this.drawNumber(this.effectImages[0], this.actors[index].lastDamage, this.actors[index].posX - this.cameraX + 8, this.actors[index].posY - this.actors[index].height - this.actors[index].frameIndex * 10, 8, 8, 10, 0);
                    break;
                }
                case 5:
                case 6:
                case 7: {
                    if (this.actors[index].frameIndex == 1 || this.actors[index].frameIndex == 6) {
                        this.drawImageRotated(this.heroImages[20], this.actors[index].posX - this.cameraX - 17 * dirX, this.actors[index].posY - 13, this.bottomCenterAnchor, flip);
                        break;
                    }
                    if (this.actors[index].frameIndex == 2 || this.actors[index].frameIndex == 7) {
                        this.drawImageRotated(this.heroImages[21], this.actors[index].posX - this.cameraX + 40 * dirX, this.actors[index].posY - 16, this.bottomCenterAnchor, flip);
                        break;
                    }
                    if (this.actors[index].frameIndex == 12) {
                        this.drawImageRotated(this.heroImages[23], this.actors[index].posX - this.cameraX + 35 * dirX, this.actors[index].posY, this.bottomCenterAnchor, flip);
                        break;
                    }
                    if (this.actors[index].frameIndex == 13) {
                        this.drawImageRotated(this.heroImages[24], this.actors[index].posX - this.cameraX + 35 * dirX, this.actors[index].posY, this.bottomCenterAnchor, flip);
                    }
                    break;
                }
            }
        }
        else if (layer == 2) {
            switch (this.actors[index].state) {
                case 12: {
                    this.drawEnemyShots(flip, index);
                    break;
                }
                case 11: {
                    // attackRanges[1] is read as triples of image offset, x offset and y offset. y
                    // does not use posY: it sweeps frameIndex*360/13 plus the offset, so frame 6
                    // starts at 166.
                    for (int k = 0; k < this.attackRanges[1].length / 3; ++k) {
                        this.drawImageRotated(this.enemyImages[11][33 + this.attackRanges[1][k * 3]], this.actors[index].posX - this.cameraX + this.attackRanges[1][k * 3 + 1] * dirX, this.actors[index].frameIndex * 360 / 13 + this.attackRanges[1][k * 3 + 2], this.bottomCenterAnchor, flip);
                    }
                    break;
                }
                case 13: {
                    // Each frame selects its own triple from frameSequences[1], and x also advances 7
                    // px per frame toward the facing side.
                    this.drawImageRotated(this.enemyImages[11][42 + this.frameSequences[1][this.actors[index].frameIndex * 3]], this.actors[index].posX - this.cameraX + (this.frameSequences[1][this.actors[index].frameIndex * 3 + 1] + 7 * this.actors[index].frameIndex) * dirX, this.actors[index].posY + this.frameSequences[1][this.actors[index].frameIndex * 3 + 2], this.bottomCenterAnchor, flip);
                    break;
                }
                case 14: {
                    this.drawImageRotated(this.enemyImages[11][50 + this.actors[index].frameIndex % 2], this.actors[index].posX - this.cameraX, this.actors[index].posY + 10, this.bottomCenterAnchor, 0);
                    break;
                }
            }
        }
    }

    protected void updateLastBoss(final int index) {
        int flip = 0;
        int frame = this.actors[index].frameIndex;
        int dirSign = 1;
        byte frameSet = this.actorSpriteIds[this.actors[index].state];
        // State 16 reuses frame set 1 with the x steps reversed, so the same animation moves the
        // other way.
        if (this.actors[index].state == 16) {
            frameSet = 1;
            dirSign = -1;
        }
        int frameCount;
        if (this.actors[index].state == 5) {
            frameCount = 5;
        }
        else if (this.actors[index].state == 6) {
            frameCount = 17;
        }
        else if (this.actors[index].state == 11) {
            frameCount = 12;
            frame = 0;
        }
        else if (this.actors[index].state == 12) {
            frameCount = 14;
            frame = 0;
        }
        else if (this.actors[index].state == 13) {
            // The orb table holds one triple per frame. Subtracting 1 keeps frameIndex*3+2 inside
            // the table when drawLastBossEffects reads it for the last frame.
            frameCount = this.frameSequences[1].length / 3 - 1;
            frame = 0;
        }
        else if (this.actors[index].state == 14) {
            // State 14 lasts castFrameCounts[1] frames, which is 15.
            frameCount = this.castFrameCounts[1];
            frame = 0;
        }
        else {
            frameCount = this.actorFrameData[frameSet].length / 9;
        }
        // Each frame takes 9 entries in the frame data table.
        int shiftX = this.actorFrameData[frameSet][9 * frame + 5];
        final byte shiftY = this.actorFrameData[frameSet][9 * frame + 6];
        this.actors[index].posY += this.actorFrameData[frameSet][9 * frame + 2];
        if (this.actors[index].facing == 0) {
            this.actors[index].posX = this.actors[index].posX + this.actorFrameData[frameSet][9 * frame + 1] * dirSign;
        }
        else {
            this.actors[index].posX = this.actors[index].posX - this.actorFrameData[frameSet][9 * frame + 1] * dirSign;
            flip = 1;
            shiftX = 0 - shiftX;
        }
        if (this.actors[index].posX < 25) {
            this.actors[index].posX = 25;
        }
        else if (this.actors[index].posX > this.stageWidth) {
            // A right-edge overshoot is not clamped to stageWidth but pulled back 25 px inside
            // it, mirroring the left margin: with stageWidth 352 the actor lands at 327.
            this.actors[index].posX = this.stageWidth - 25;
        }
        // A shadow is drawn at ground level while the actor is airborne. On the ground it is drawn
        // only for body images 6 and 29, shifted 6 px forward.
        if (this.actors[index].posY < this.groundY) {
            this.drawImageRotated(this.heroImages[27], this.actors[index].posX - this.cameraX, this.groundY, this.bottomCenterAnchor, 0);
        }
        else if (this.actorFrameData[frameSet][frame * 9] == 6 || this.actorFrameData[frameSet][frame * 9] == 29) {
            this.drawImageRotated(this.heroImages[27], this.actors[index].posX + (1 - 2 * this.actors[index].facing) * 6 - this.cameraX, this.groundY, this.bottomCenterAnchor, 0);
        }
        this.drawLastBossEffects(index, 0);
        // When byte 8 is 1 the overlay is drawn before the body, so it sits behind it. When it is
        // 0 it is drawn after, in front. Any other value draws no overlay.
        if (this.actorFrameData[frameSet][frame * 9 + 8] == 1) {
            this.drawImageRotated(this.heroImages[this.actorFrameData[frameSet][frame * 9 + 4]], this.actors[index].posX + shiftX - this.cameraX, this.actors[index].posY + shiftY, this.bottomCenterAnchor, (flip + this.actorFrameData[frameSet][frame * 9 + 7]) % 2);
        }
        this.drawImageRotated(this.enemyImages[11][this.actorFrameData[frameSet][frame * 9]], this.actors[index].posX - this.cameraX, this.actors[index].posY, this.bottomCenterAnchor, flip);
        if (this.actorFrameData[frameSet][frame * 9 + 8] == 0) {
            this.drawImageRotated(this.heroImages[this.actorFrameData[frameSet][frame * 9 + 4]], this.actors[index].posX + shiftX - this.cameraX, this.actors[index].posY + shiftY, this.bottomCenterAnchor, (flip + this.actorFrameData[frameSet][frame * 9 + 7]) % 2);
        }
        this.drawLastBossEffects(index, 1);
        this.drawActorGauge(index);
        ++this.actors[index].frameIndex;
        // Wrapping the cycle also puts the actor back on the ground. This undoes whatever y steps
        // the frames accumulated.
        if (this.actors[index].frameIndex >= frameCount) {
            this.actors[index].frameIndex = 0;
            this.actors[index].posY = this.groundY;
            // Once state 21 finishes, the horizontal distance to the player picks the next attack.
            // Under 85 gives 14, under 100 gives 11, under 160 gives 13, otherwise 12 with five
            // shots. At distance 120, for example, the actor switches to state 13.
            if (this.actors[index].state == 21) {
                if (Math.abs(this.player.playerX - this.actors[index].posX) < 85) {
                    this.actors[index].state = 14;
                }
                else {
                    if (Math.abs(this.player.playerX - this.actors[index].posX) < 100) {
                        this.actors[index].state = 11;
                        return;
                    }
                    if (Math.abs(this.player.playerX - this.actors[index].posX) < 160) {
                        this.actors[index].state = 13;
                        return;
                    }
                    this.actors[index].state = 12;
                    this.spawnEnemyShots(1, this.player.playerX, this.player.playerY, index);
                }
            }
            else {
                this.actors[index].state = 0;
            }
        }
    }

    /**
     * Plays one tick of the hero animation. Each frame in actorFrameData is 9 bytes: 0 body image,
     * 1 x step, 2 y delta, 3 turn flag, 4 weapon image, 5/6 weapon attach point, 7 weapon flip, 8
     * weapon layer.
     */
    protected void updateAnimation() {       // 按主角状态播放并绘制一帧动画
        int flip = 0;   			    //玩家的反转
        int frame = this.frameIndex;   //切换为帧序号
        int extraOffset = 0;          //额外的偏移

        // In state 26 the sprite is cropped 2 px shorter each tick for 25 ticks, then only
        // monsters are drawn.
        if (player.state == 26) {
            if (this.frameIndex < 25) {
                drawImageRotated(this.heroImages[27], player.playerX - cameraX, this.groundY, this.bottomCenterAnchor, 0);   //这个是影子
                graphics.drawRegion(heroImages[32], 0, 0, heroImages[32].getWidth(), heroImages[32].getHeight() - this.frameIndex * 2, player.facing * 2, player.playerX - cameraX, this.groundY, this.bottomCenterAnchor);
                this.frameIndex++;
            }
            //绘制怪物
            for (int i = 0; i < enemyCount; i++) {
                updateAndDrawMonster(i);
            }
            return;
        }
        if (player.state == 8 && walkKeyReleased == 0)    //手动模式下处于跑步状态时偏移量为8
            extraOffset = 8;
        byte frameSet = actorSpriteIds[player.state];   //根据状态获取对应的动作
        int frameCount;
        if (player.state == 5) {
            frameCount = 5;
        } else if (player.state == 6) {
            frameCount = 17;
        } else if (player.state == 11) {
            frameCount = 7 + this.castLevel * 5;
            frame = 0;
        } else if (player.state == 12) {
            frameCount = 5 + this.castLevel * 9;
            frame = 0;
        } else if (player.state == 13) {
            // castLevel must be 1 or more here and in state 14; castFrameCounts allows only 1 to 3.
            frameCount = this.attackRanges[this.castLevel - 1].length / 3;
            frame = 0;
        } else if (player.state == 14) {
            frameCount = castFrameCounts[this.castLevel - 1];
            frame = 0;
        } else {
            frameCount = this.actorFrameData[frameSet].length / 9;
        }
        // A turn flag of -1 toggles facing on every tick that reads it, which is every tick when
        // frame is pinned to 0.
        if (this.actorFrameData[frameSet][9 * frame + 3] == -1)
            player.facing = (player.facing + 1) % 2;   //这个可以理解为转向效果

        int attachX = actorFrameData[frameSet][9 * frame + 5];  //获取附加的点X
        byte attachY = actorFrameData[frameSet][9 * frame + 6]; //获取附加的点

        // playerY is the hero's drawn y; the per-frame delta accumulates until the animation ends
        // and it is reset to floorY.
        player.playerY += actorFrameData[frameSet][9 * frame + 2];
        // The clamp uses the position from before this tick's step, so one step can still cross
        // the edge; gameState 19 lifts the right limit.
        if (player.playerX < player.width / 2)
            player.playerX = player.width / 2;
        else if (player.playerX > stageWidth - player.width / 2 && this.gameState != 19)
            player.playerX = stageWidth - player.width / 2;
        if (player.facing == 0) {    //判断方向
            player.playerX = player.playerX + actorFrameData[frameSet][9 * frame + 1] + extraOffset;
        } else {
            player.playerX = player.playerX - actorFrameData[frameSet][9 * frame + 1] - extraOffset;
            flip = 1;     //反转
            // Mirrors the weapon attach point when facing left.
            attachX = 0 - attachX;
        }
        // A y above floorY means the hero is airborne, so the shadow stays on the ground line.
        if (player.playerY < player.floorY) {   //画影子
            drawImageRotated(this.heroImages[27], player.playerX - cameraX, player.floorY, this.bottomCenterAnchor, 0);
        } else if (this.actorFrameData[frameSet][9 * frame + 0] == 6 || this.actorFrameData[frameSet][9 * frame + 0] == 29) {
            drawImageRotated(this.heroImages[27], player.playerX + (1 - 2 * player.facing) * 6 - cameraX, player.floorY, this.bottomCenterAnchor, 0);
        }
        //画怪物
        for (int i = 0; i < enemyCount; i++) {
            updateAndDrawMonster(i);
        }
        this.drawPlayerSprites(0);
        // Layer byte 1 draws the weapon before the body, 0 after it; no weapon while
        // equippedItems[cursor] is -1.
        if (this.actorFrameData[frameSet][9 * frame + 8] == 1 && player.weaponShown && player.equippedItems[this.cursor] > -1) {   //武器画在主角后面
            drawImageRotated(
                    this.heroImages[this.actorFrameData[frameSet][9 * frame + 4]] 				   //武器动画的图片ID
                    , player.playerX + attachX - cameraX, player.playerY + attachY, this.bottomCenterAnchor, (flip + actorFrameData[frameSet][9 * frame + 7]) % 2);
        }
        drawImageRotated(this.heroImages[this.actorFrameData[frameSet][9 * frame + 0]]              //主角基础动画图片ID
                , player.playerX - cameraX, player.playerY, this.bottomCenterAnchor, flip);


        if (this.actorFrameData[frameSet][9 * frame + 8] == 0 && player.weaponShown && player.equippedItems[this.cursor] > -1) {     //武器画在主角前面
            drawImageRotated(this.heroImages[this.actorFrameData[frameSet][9 * frame + 4]]               //武器动画的图片ID
                    , player.playerX + attachX - cameraX, player.playerY + attachY, this.bottomCenterAnchor, (flip + actorFrameData[frameSet][9 * frame + 7]) % 2);
        }
        this.drawPlayerSprites(1);
        this.drawLastBossEffects(0, 2);
        this.frameIndex++;

        if (player.specialMode) {
            player.specialModeTicks++;
            // Casting lasts 50 ticks per skillGrades[6] level, e.g. level 2 gives 100 ticks.
            if (player.specialModeTicks >= 50 * player.skillGrades[6]) {
                player.specialModeTicks = 0;
                player.weaponShown = true;
                player.specialMode = false;
                this.loadImageSet(this.heroImages, "Hero", 0, 5, 0);
            }
        }
        if (this.frameIndex >= frameCount) {       //动画播放完状态处理
            this.frameIndex = 0;
            if (player.state == 9) {
                player.state = 8;
                // Returns to running at the saved frame; the early return keeps runResumeFrame from
                // being cleared.
                this.frameIndex = this.runResumeFrame;
                return;
            } else if (player.state == 21) {
                player.playerY = player.floorY;
                loadSkill(player.selectedSkill);
                if (player.specialMode && player.selectedSkill != 6) {
                    player.weaponShown = true;
                    player.specialMode = false;
                    player.specialModeTicks = 0;
                } else if (!player.specialMode && player.selectedSkill == 6) {
                    player.weaponShown = false;
                    player.specialMode = true;
                    player.specialModeTicks = 0;
                    player.state = 0;
                }
                if (player.selectedSkill == 2) {
                    spawnHeroShots(this.castLevel - 1, player.playerX + 90 * (1 - player.facing * 2), player.playerY);
                }
                if (player.selectedSkill != 6)
                    player.state = 10 + player.selectedSkill;
                // Cost index is selectedSkill * 3 + castLevel - 1; selectedSkill 1 at castLevel 2 reads index
                // 4, costing 35. Levels 4 and above cost nothing.
                if (player.skillGrades[player.selectedSkill] < 4)
                    player.mp -= this.skillMpCosts[player.selectedSkill * 3 + this.castLevel - 1];
            } else if (((this.gameState == 9) || (this.gameState == 16) || (this.gameState == 8))
                    && walkKeyReleased == 0) {
                player.state = 1;
                player.playerY = player.floorY;
            } else {
                player.state = 0;
                player.playerY = player.floorY;
            }
            this.runResumeFrame = 0;
        }
    }

    void loadSkill(int skill) {   //切换技能图片资源
        byte[] skillImageCounts = {6, 3, 6, 8, 2, 4, 6, 7};      //各技能的图片数量
        // Reloading is skipped for a skill already loaded, or for skill 6 while already casting.
        if (((skill != 6) && (this.currentSkill == skill)) || ((skill == 6) && player.specialMode)) {
            return;      //相同的技能将返回
        }
        // Clears slots 33 to 42; the last slot is kept.
        for (int i = 33; i < this.heroImages.length - 1; i++)          //释放旧的技能图片
        {
            this.heroImages[i] = null;
        }
        // specialMode becomes true for every skill except 6.
        if ((player.specialMode = (skill != 6))) {
            this.loadImageSet(this.heroImages, "Hero", 0, 6, 0);
        }
        if (skill == 6) {
            this.loadImageSet(this.heroImages, "skill" + skill, 0, 5, 0);
        } else {
            this.loadImageSet(this.heroImages, "skill" + skill, 33, 33 + skillImageCounts[player.selectedSkill] - 1, 0);
        }
        // Skill 5 also loads four skill7 images right after its own, e.g. slots 37 to 40.
        if (skill == 5)
            this.loadImageSet(this.heroImages, "skill7", 33 + skillImageCounts[5], 33 + skillImageCounts[5] + 3, 2);
        this.currentSkill = ((byte) skill);
    }

    int findNearestEnemy() {   //自动锁定最近的
        int nearest = -1;
        int nearestX = 500;
        if (player.facing == 1) nearestX = 0;
        for (int i = 0; i < this.enemyCount; i++) {

            // Multiplying by (1 - 2 * facing) flips the sign when facing left, so one set of
            // comparisons means "ahead of the hero and nearer" both ways; 500 and 0 are the far
            // starting bounds. Returns -1 when no living enemy ahead is within 176 px of the
            // camera.
            if ((actors[i].posX * (1 - 2 * player.facing) >= player.playerX * (1 - 2 * player.facing))
                    && (actors[i].type != -1)
                    && (actors[i].state <= 100)
                    && (actors[i].posX - this.cameraX) >= 0 && (actors[i].posX - this.cameraX) <= PANEL_WIDTH
                    && (actors[i].posX * (1 - 2 * player.facing) < nearestX * (1 - 2 * player.facing)))   //确保敌人符合条件
            {    //选择距离英雄最近的敌人
                nearestX = actors[i].posX;
                nearest = i;
            }
        }
        return nearest;
    }

    void spawnHeroShots(int kind, int x, int y) {
        int count = 0;        //特效数量
        int dir = 1;
        int baseX = x;
        int baseY = y;
        if (player.facing != 0) dir = -1;
        // A negative kind spawns nothing.
        if (kind == 0)
            count = 1;
        else if (kind == 1)
            count = 5;
        else if (kind > 1)
            count = 16;
        if (this.findNearestEnemy() > -1) {   //有目标时以目标的坐标为基准
            baseX = this.actors[this.findNearestEnemy()].posX;
            baseY = this.actors[this.findNearestEnemy()].posY;
        }
        for (int k = 0; k < count; k++) {
            // Offsets are pairs, mirrored by facing and taken relative to floorY.
            this.heroShots[k][0] = (this.positionTable[2 * k] - player.floorY) * dir + baseX;
            this.heroShots[k][1] = this.positionTable[2 * k + 1] - player.floorY + baseY;
            this.heroShots[k][2] = 1;
        }
    }

    void moveHeroShots() {    //移动特效并检测命中
        int stepX = 20;
        int stepY = 20;
        int dir = 1;
        if (player.facing != 0) dir = -1;
        // Effect state: 1 flying, 2 to 5 fade frames, 6 and 0 inactive.
        for (int effect = 0; effect < 32; effect++) {
            if (this.heroShots[effect][2] == 1) {     //飞行中的特效
                // Drift uses the hero's current facing, not the facing at spawn.
                this.heroShots[effect][0] = this.heroShots[effect][0] + stepX * dir;
                this.heroShots[effect][1] = this.heroShots[effect][1] + stepY;
                for (int enemy = 0; enemy < this.enemyCount; enemy++) {
                    if ((Math.abs(this.heroShots[effect][0] - this.actors[enemy].posX) < (15 + this.actors[enemy].width / 2))
                            && (Math.abs(this.heroShots[effect][1] - this.actors[enemy].posY) < (20 + this.actors[enemy].height / 2))
                            && (this.actors[enemy].type > -1) && (this.actors[enemy].state < 100)) {
                        this.heroShots[effect][1] = this.actors[enemy].posY - this.actors[enemy].height / 2;   //特效停在敌人头顶
                        this.heroShots[effect][0] = this.actors[enemy].posX;
                        this.heroShots[effect][2] = 2;
                        // This return ends the whole pass, so later effects are not moved this
                        // tick.
                        if (this.actors[enemy].bodyDamage == 2)
                            return;
                        hitMonster(enemy);    //击打怪物
                        // These types are pushed back 7 px against their facing.
                        if (this.actors[enemy].type < 13 || this.actors[enemy].type == 18)
                            this.actors[enemy].posX = this.actors[enemy].posX - (1 - 2 * this.actors[enemy].facing) * 7;
                    }
                }
                // Anything within 20 px of the ground snaps onto it.
                if ((this.heroShots[effect][1] >= this.groundY) || (Math.abs(this.heroShots[effect][1] - this.groundY) < 20)) {       //落到地面
                    this.heroShots[effect][1] = this.groundY;
                    this.heroShots[effect][2] = 2;
                }
            } else if ((this.heroShots[effect][2] > 1) && (this.heroShots[effect][2] < 6)) {    //消失动画的帧
                this.heroShots[effect][2]++;
            }
        }
    }

    void drawHeroShots(int flip) {      //画效果（包括移动、打怪、画子弹）
        if (this.gameState == 18)
            return;
        moveHeroShots();
        for (int i = 0; i < 32; i++) {
            if (this.heroShots[i][2] == 1)
                drawImageRotated(this.heroImages[33], this.heroShots[i][0] - this.cameraX, this.heroShots[i][1], this.bottomCenterAnchor, flip);
            else if ((this.heroShots[i][2] > 1) && (this.heroShots[i][2] < 6))
                drawImageRotated(this.heroImages[33 + this.heroShots[i][2] - 1], this.heroShots[i][0] - this.cameraX, this.heroShots[i][1], this.bottomCenterAnchor, 0);
        }
    }

    void drawPlayerSprites(int layer) {
        // dir is +1 when facing is 0 and -1 otherwise. The (1 - 2 * facing) terms below equal dir
        // only while facing is 0 or 1.
        int dir = 1;
        int flip = 0;
        if (player.facing != 0) {
            flip = 1;
            dir = -1;
        }
        if (layer == 1) {
            switch (player.state) {
                case 3:
                    if (frameIndex < 3 && player.lastDamage > 0) {
                        // For frameIndex 0..2 this picks effectImages 1, 1, 2.
                        drawImageRotated(effectImages[1 + frameIndex / 2], player.playerX - cameraX + (1 - 2 * player.facing) * 5, player.playerY - player.height / 2, centerAnchor, flip);
                    }
                    // The badge and the number beside it rise 10 px per frame from playerY - height.
                    drawClippedImage(player.playerX - cameraX - 8 - 6, player.playerY - player.height - frameIndex * 10, effectImages[0], 80, 0, 11, 10);
                    drawNumber(effectImages[0], player.lastDamage, player.playerX - cameraX - 6, player.playerY - player.height - frameIndex * 10, 8, 8, 10, 0);
                    break;
                case 5:
                case 6:
                case 7:
                    if (frameIndex == 1 || frameIndex == 6) {
                        drawImageRotated(heroImages[20], player.playerX - cameraX - 17 * dir, player.playerY - 13, bottomCenterAnchor, flip);
                    } else if (frameIndex == 2 || frameIndex == 7) {
                        drawImageRotated(heroImages[21], player.playerX - cameraX + 40 * dir, player.playerY - 16, bottomCenterAnchor, flip);
                    } else if (frameIndex == 12) {
                        drawImageRotated(heroImages[23], player.playerX - cameraX + 35 * dir, player.playerY, bottomCenterAnchor, flip);
                    } else if (frameIndex == 13) {
                        drawImageRotated(heroImages[24], player.playerX - cameraX + 35 * dir, player.playerY, bottomCenterAnchor, flip);
                    }
                    break;
                case 8:
                    if (frameIndex == 8) {
                        for (int k = 0; k < 4; k++) {
                            // Four sprites sit at x offsets -23, -15, -7, 1, and k % 2 staggers
                            // them 1 px vertically.
                            drawImageRotated(heroImages[28], player.playerX - cameraX + (k * 8 - 23) * dir, player.playerY + k % 2, bottomCenterAnchor, flip);
                        }
                    } else if (frameIndex == 9) {
                        for (int k = 0; k < 4; k++) {
                            // Offsets are -12, -3, 6, 15, drawn 1 to 2 px higher than the frame-8
                            // row.
                            drawImageRotated(heroImages[28], player.playerX - cameraX + (k * 9 - 12) * dir, player.playerY + k % 2 - 2, bottomCenterAnchor, flip);
                        }
                    }
                    break;
                case 9:
                    if (frameIndex == 3) {
                        drawImageRotated(heroImages[23], player.playerX - cameraX + 30 * dir, player.playerY + 35, bottomCenterAnchor, flip);
                    }
                    break;
                case 10:
                    if (frameIndex == 9) {
                        drawImageRotated(heroImages[33], player.playerX - cameraX, player.playerY, bottomCenterAnchor, flip);
                    } else if (frameIndex == 10) {
                        drawImageRotated(heroImages[34], player.playerX - cameraX, player.playerY + 20, bottomCenterAnchor, flip);
                    } else if (frameIndex == 11) {
                        drawImageRotated(heroImages[35], player.playerX - cameraX, player.playerY, bottomCenterAnchor, flip);
                    }
                    break;
                case 11:
                    // castLevel outside 1..3 draws nothing. The guard also keeps castLevel - 1 a
                    // valid row index.
                    if (castLevel > 3 || castLevel < 1) {
                    } else {
                        int baseX = player.playerX;
                        if (castLevel == 3) {
                            // Phase 3 anchors the offsets to the camera and forces dir to 1, so x
                            // is a fixed screen position that is not mirrored, while flip is still
                            // passed to the image.
                            baseX = cameraX; dir = 1;
                        }
                        for (int k = 0; k < attackRanges[castLevel - 1].length / 3; k++) {
                            // The product is taken before the division, so the fall keeps its
                            // precision: frame 5 gives 1800 / 13 = 138.
                            drawImageRotated(heroImages[33 + attackRanges[castLevel - 1][k * 3]], baseX + attackRanges[castLevel - 1][k * 3 + 1] * dir - cameraX, frameIndex * 360 / 13 + attackRanges[castLevel - 1][k * 3 + 2], bottomCenterAnchor, flip);
                        }
                    }
                    break;
                case 15:
                    if (castLevel < 1) {
                    } else {
                        // Entries are four bytes per frame. An image index of 0 skips the sprite,
                        // and the fourth byte added modulo 2 toggles the mirror.
                        if (animData[frameIndex * 4] > 0) {
                            drawImageRotated(heroImages[animData[frameIndex * 4]], player.playerX + animData[frameIndex * 4 + 1] * dir - cameraX, player.playerY + animData[frameIndex * 4 + 2], bottomCenterAnchor, (flip + animData[frameIndex * 4 + 3]) % 2);
                        }
                        if (frameIndex >= 21 && frameIndex <= 23) {
                            // Frames 21..23 use heroImages 34..36 and effectImages 1, 1, 2. Here
                            // the mirror is the raw facing, not flip.
                            drawImageRotated(heroImages[34 + frameIndex - 21], player.playerX + 38 * (1 - 2 * player.facing) - cameraX, player.playerY + 20, centerAnchor, player.facing);
                            drawImageRotated(effectImages[1 + (frameIndex - 21) / 2], player.playerX + 38 * (1 - 2 * player.facing) - cameraX, player.playerY + 20, centerAnchor, player.facing);
                        }
                        if (frameIndex < 10) {
                            for (int k = 0; k < 3; k++) {
                                // frameIndex % 2 shifts the row by 1 px on alternate frames so it
                                // jitters.
                                drawImageRotated(heroImages[28], player.playerX - cameraX + (frameIndex % 2 + k * 8 - 30) * dir, player.playerY + frameIndex % 2, bottomCenterAnchor, flip);
                            }
                        } else if (frameIndex == 27) {
                            for (int k = 0; k < 4; k++) {
                                drawImageRotated(heroImages[28], player.playerX - cameraX + (k * 8 - 23) * dir, player.playerY + k % 2, bottomCenterAnchor, flip);
                            }
                        } else if (frameIndex == 28) {
                            for (int k = 0; k < 4; k++) {
                                drawImageRotated(heroImages[28], player.playerX - cameraX + (k * 9 - 12) * dir, player.playerY + k % 2 - 2, bottomCenterAnchor, flip);
                            }
                        }
                    }
                    break;
                case 18:
                    // Tile 9 shows on frames 1 and 2, tile 8 otherwise. enemyImages[10] must be
                    // filled first, since new Image[21][] leaves every row null.
                    int k = 8;
                    if (frameIndex == 1 || frameIndex == 2) {
                        k = 9;
                    }
                    // The mirror is 1 - facing, the opposite of the player's own flip.
                    drawImageRotated(enemyImages[10][k], player.playerX + 14 * (1 - 2 * player.facing) - cameraX, player.playerY, bottomCenterAnchor, 1 - player.facing);
                    break;
                case 21:
                    // Frames 1 to 9 build the effect from circles and lines, each offset
                    // multiplied by (1 - 2 * facing) so it mirrors with the player. Frames outside
                    // 1..9 draw nothing.
                    if (frameIndex == 1) {
                        drawCircle(16723916, player.playerX + (1 - 2 * player.facing) * 35 - cameraX, player.playerY - 37, 70);
                        fillCircleOutlined(16723916, 16777215, player.playerX + (1 - 2 * player.facing) * 10 - cameraX, player.playerY - 28, 30);
                        fillCircleOutlined(16723916, 16739754, player.playerX + (1 - 2 * player.facing) * 1 - cameraX, player.playerY - 25, 20);
                        drawImageRotated(effectImages[9], player.playerX + (1 - 2 * player.facing) * 5 - cameraX, player.playerY - 25, centerAnchor, player.facing);
                        drawHLine(16777215, player.playerX + (1 - 2 * player.facing) * 1 - cameraX, player.playerY - 25, 90);
                    } else if (frameIndex == 2) {
                        drawCircle(16723916, player.playerX + (1 - 2 * player.facing) * 35 - cameraX, player.playerY - 37, 70);
                        fillCircleOutlined(16723916, 16777215, player.playerX + (1 - 2 * player.facing) * 10 - cameraX, player.playerY - 28, 30);
                        fillCircleOutlined(16723916, 16739754, player.playerX + (1 - 2 * player.facing) * 1 - cameraX, player.playerY - 25, 20);
                        drawImageRotated(effectImages[10], player.playerX + (1 - 2 * player.facing) * 5 - cameraX, player.playerY - 25, centerAnchor, player.facing);
                        drawHLine(16777215, player.playerX + (1 - 2 * player.facing) * 50 - cameraX, player.playerY - 25, 30);
                        drawHLine(16777215, player.playerX - (1 - 2 * player.facing) * 35 - cameraX, player.playerY - 25, 30);
                    } else if (frameIndex == 3) {
                        drawCircle(16761566, player.playerX + (1 - 2 * player.facing) * 20 - cameraX, player.playerY - 37, 40);
                        drawCircle(16711797, player.playerX - (1 - 2 * player.facing) * 17 - cameraX, player.playerY - 8, 64);
                        fillCircleOutlined(16723916, 16777215, player.playerX + (1 - 2 * player.facing) * 10 - cameraX, player.playerY - 28, 30);
                        fillCircleOutlined(16723916, 16739754, player.playerX + (1 - 2 * player.facing) * 1 - cameraX, player.playerY - 25, 20);
                        drawImageRotated(effectImages[9], player.playerX + (1 - 2 * player.facing) * 5 - cameraX, player.playerY - 25, centerAnchor, player.facing);
                        drawHLine(16777215, player.playerX + (1 - 2 * player.facing) * 70 - cameraX, player.playerY - 25, 20);
                        drawHLine(16777215, player.playerX - (1 - 2 * player.facing) * 45 - cameraX, player.playerY - 25, 20);
                    } else if (frameIndex == 4) {
                        drawCircle(16761566, player.playerX + (1 - 2 * player.facing) * 20 - cameraX, player.playerY - 37, 40);
                        drawCircle(16711797, player.playerX - (1 - 2 * player.facing) * 17 - cameraX, player.playerY - 8, 64);
                        fillCircleOutlined(16723916, 16777215, player.playerX + (1 - 2 * player.facing) * 10 - cameraX, player.playerY - 28, 30);
                        fillCircleOutlined(16723916, 16739754, player.playerX + (1 - 2 * player.facing) * 1 - cameraX, player.playerY - 25, 20);
                        drawImageRotated(effectImages[9], player.playerX + (1 - 2 * player.facing) * 5 - cameraX, player.playerY - 25, centerAnchor, player.facing);
                    } else if (frameIndex == 5) {
                        drawCircle(16761566, player.playerX - (1 - 2 * player.facing) * 5 - cameraX, player.playerY - 17, 50);
                        fillCircleOutlined(16723916, 16739754, player.playerX + (1 - 2 * player.facing) * 13 - cameraX, player.playerY - 27, 20);
                        drawImageRotated(effectImages[9], player.playerX + (1 - 2 * player.facing) * 5 - cameraX, player.playerY - 25, centerAnchor, player.facing);
                        drawStrokedLine(16777215, player.playerX + (1 - 2 * player.facing) * 50 - cameraX, player.playerY - 75, player.playerX + (1 - 2 * player.facing) * 25 - cameraX, player.playerY - 45, 0);
                        drawStrokedLine(16777215, player.playerX - (1 - 2 * player.facing) * 20 - cameraX, player.playerY - 5, player.playerX - (1 - 2 * player.facing) * 40 - cameraX, player.playerY + 15, 0);
                    } else if (frameIndex == 6) {
                        drawCircle(16711797, player.playerX + (1 - 2 * player.facing) * 22 - cameraX, player.playerY - 32, 64);
                        fillCircleOutlined(16723916, 16777215, player.playerX + (1 - 2 * player.facing) * 6 - cameraX, player.playerY - 20, 30);
                        drawCircle(16761566, player.playerX - (1 - 2 * player.facing) * 5 - cameraX, player.playerY - 15, 50);
                        fillCircleOutlined(16723916, 16739754, player.playerX + (1 - 2 * player.facing) * 20 - cameraX, player.playerY - 23, 20);
                        drawImageRotated(effectImages[9], player.playerX + (1 - 2 * player.facing) * 10 - cameraX, player.playerY - 23, centerAnchor, player.facing);
                        drawStrokedLine(16777215, player.playerX + (1 - 2 * player.facing) * 67 - cameraX, player.playerY - 43, player.playerX + (1 - 2 * player.facing) * 37 - cameraX, player.playerY - 30, 0);
                        drawStrokedLine(16777215, player.playerX - (1 - 2 * player.facing) * 23 - cameraX, player.playerY - 10, player.playerX - (1 - 2 * player.facing) * 50 - cameraX, player.playerY + 0, 0);
                    } else if (frameIndex == 7) {
                        drawCircle(16711797, player.playerX + (1 - 2 * player.facing) * 17 - cameraX, player.playerY - 23, 64);
                        fillCircleOutlined(16723916, 16739754, player.playerX + (1 - 2 * player.facing) * 4 - cameraX, player.playerY - 22, 20);
                        drawImageRotated(effectImages[9], player.playerX + (1 - 2 * player.facing) * 22 - cameraX, player.playerY - 23, centerAnchor, player.facing);
                        drawImageRotated(effectImages[10], player.playerX + (1 - 2 * player.facing) * 10 - cameraX, player.playerY - 23, centerAnchor, player.facing);
                        drawHLine(16777215, player.playerX + (1 - 2 * player.facing) * 60 - cameraX, player.playerY - 25, 20);
                        drawHLine(16777215, player.playerX - (1 - 2 * player.facing) * 35 - cameraX, player.playerY - 25, 30);
                    } else if (frameIndex == 8) {
                        drawCircle(16711797, player.playerX + (1 - 2 * player.facing) * 17 - cameraX, player.playerY - 23, 64);
                        drawImageRotated(effectImages[10], player.playerX + (1 - 2 * player.facing) * 22 - cameraX, player.playerY - 23, centerAnchor, player.facing);
                        drawHLine(16777215, player.playerX + (1 - 2 * player.facing) * 70 - cameraX, player.playerY - 25, 15);
                        drawHLine(16777215, player.playerX - (1 - 2 * player.facing) * 45 - cameraX, player.playerY - 25, 15);
                    } else if (frameIndex == 9) {
                        drawImageRotated(effectImages[10], player.playerX + (1 - 2 * player.facing) * 22 - cameraX, player.playerY - 23, centerAnchor, player.facing);
                    }
                    break;
                default:
                    break;
            }
        } else {
            switch (player.state) {
                case 5:
                case 6:
                case 7:
                    if (frameIndex == 10 || frameIndex == 11) {
                        drawImageRotated(heroImages[22], player.playerX - cameraX - 7 * dir, player.playerY - 40, bottomCenterAnchor, flip);
                    } else if (frameIndex == 22) {
                        drawImageRotated(heroImages[26], player.playerX - cameraX + 5 * dir, player.playerY - 2, bottomCenterAnchor, flip);
                    } else if (frameIndex == 23) {
                        drawImageRotated(heroImages[26], player.playerX - cameraX + 33 * dir, player.playerY - 2, bottomCenterAnchor, flip);
                    } else if (frameIndex == 24) {
                        drawImageRotated(heroImages[26], player.playerX - cameraX + 46 * dir, player.playerY - 2, bottomCenterAnchor, flip);
                    }
                    break;
                case 9:
                    if (frameIndex == 1) {
                        drawImageRotated(heroImages[22], player.playerX - cameraX + 2 * dir, player.playerY - 36, bottomCenterAnchor, flip);
                    }
                    break;
                case 10:
                    if (frameIndex < 6) {
                        // The sprite starts 150 px ahead and closes 20 px per frame. With playerY
                        // 160, the drop term is (7 - f) * 100 / 5, which gives y 20 at frame 0 and
                        // y 120 at frame 5.
                        drawImageRotated(heroImages[36], player.playerX - cameraX + (150 - frameIndex * 20) * dir, player.playerY - (7 - frameIndex) * (220 - player.playerY + 40) / 5, bottomCenterAnchor, flip);
                    } else {
                        // Frames 6 to 11 read one triple each, and cloudPattern holds exactly six,
                        // so frameIndex must stay at or below 11 here.
                        drawImageRotated(heroImages[33 + cloudPattern[(frameIndex - 6) * 3]], player.playerX + cloudPattern[(frameIndex - 6) * 3 + 1] * dir - cameraX, player.playerY + cloudPattern[(frameIndex - 6) * 3 + 2], bottomCenterAnchor, flip);
                    }
                    if (frameIndex >= 9) {
                        // This runs inside a draw call yet changes state: from frame 9 on, every
                        // pass through this layer adds 7 * ((level - 1) / 3 + 1) + 10 to
                        // hp, e.g. 17 for level 1 to 3 and 24 for 4 to 6.
                        player.hp += 7 * ((player.level - 1) / 3 + 1) + 10;
                    }
                    break;
                case 12:
                    if (castLevel > 3 || castLevel < 1) {
                    } else {
                        drawHeroShots(flip);
                    }
                    break;
                case 13:
                    if (castLevel > 3 || castLevel < 1) {
                    } else {
                        int step = 0;
                        if (castLevel > 1) {
                            step = 7;
                        }
                        // Phases 2 and 3 add 7 px per frame forward. y is measured from groundY,
                        // not playerY.
                        drawImageRotated(heroImages[33 + frameSequences[castLevel - 1][frameIndex * 3]], player.playerX - cameraX + (frameSequences[castLevel - 1][frameIndex * 3 + 1] + step * frameIndex) * dir, groundY + frameSequences[castLevel - 1][frameIndex * 3 + 2], bottomCenterAnchor, flip);
                    }
                    break;
                case 14:
                    if (castLevel > 3 || castLevel < 1) {
                    } else {
                        byte[] divisors = {2, 2, 2};
                        // Every divisor is 2, so the image alternates between heroImages 33 and
                        // 34, and it is never mirrored.
                        drawImageRotated(heroImages[33 + frameIndex % divisors[castLevel - 1]], player.playerX - cameraX, player.playerY + 10, bottomCenterAnchor, 0);
                    }
                    break;
                case 17:
                    if (castLevel < 1) {
                    } else {
                        byte[] yOffsets = {40, 30, 10, -7};
                        if (frameIndex < 4) {
                            // Only frames 0..3 draw, using heroImages 35..38 raised by the listed
                            // offsets.
                            drawImageRotated(heroImages[35 + frameIndex], player.playerX - cameraX, player.playerY + yOffsets[frameIndex], bottomCenterAnchor, 0);
                        }
                    }
                    break;
            }
        }
    }

    void updateStateMachine() {
            // Frame advance, level check and transitions run before the checks below, which read
            // the updated frameIndex and state.
            alignPlayer();
        checkLevelUp();
        checkTransitions();
        if(gameState == 9) {
        	// In state 9, bufferedKey counts ticks, and every tenth tick applies the bonuses and
        	// resets it.
        	bufferedKey++;
        	// Both bonuses use integer division by 50, so a source value below 50 adds nothing.
        	if(player.level>=27 && bufferedKey>=10) {
        	    player.hp += player.maxHp/50;
        	}
        	if(bufferedKey>=10) {
        	    player.mp += player.maxMp/50;
        		bufferedKey = 0;
        	}
        }
        if(stageIndex ==1 && furthestStage == 1 && stageStep == 9 && furthestStep == 9) {
      	  // actors[0] must exist whenever these stage values hold.
      	  if(actors[0].state >100) {
      		  // This keeps the tens and replaces the last digit with 2, e.g. 37 becomes 32.
      		  questState = questState/10*10+2;
      	  }
        } else if(stageIndex ==1 && furthestStage == 1 && stageIndex == 11 && furthestStage == 11 ) {
      	  if(actors[0].state >100) {
      		  // This adds one to the tens and sets the last digit to 1, e.g. 37 becomes 41.
      		  questState = (questState/10+1)*10+1;
      	  }
        }
      //  check player against actors
        if(collisionCount>2) { gameState = 25;return;}
        // Contact is only tested while the player stands on groundY and is not in state 22; any
        // other case clears the count.
        if(player.playerY == groundY && player.state != 22) {

      	  int pickup = findPickupInReach();
      	  if(pickup>-1) {
      		  for(int i=0;i<enemyCount;i++) {
  		    	// The first actor at state 100 or more, or 60 px or more away, sets collisionCount
  		    	// to 1 and returns, so none of the stage triggers below run on that tick.
  		    	// enemyCount must not exceed actors.length (4).
  		    	if(actors[i].state>=100 || Math.abs(player.playerX - actors[i].posX)>=60){
  				collisionCount=1;return;}
  				collisionCount = 0;
      		  }
      	  }else {collisionCount = 0;}
        }else {
        	collisionCount = 0;
        }

        // Entering state 26 sets floorY to groundY + 300 and restarts the frame count.
        if(stageIndex == 2 && ((stageStep == 0) || (stageStep == 3)) &&
      		  player.state != 26 && player.playerY == groundY && 
      			player.floorY == groundY && player.playerX>110 && player.playerX<170  ){
      	  player.state = 26;
            player.floorY = groundY+300;
            frameIndex = 0;
        } else if(stageStep == 6  && furthestStep>=6 && furthestStage == 1&&
      		  player.playerX>350 && player.playerX<445 && 
		          player.floorY>=groundY && player.state != 19 && player.state != 8 && player.state != 9){
      	  // A trigger inside 350..445 snaps the player into 365..430.
      	  if(player.playerX <365) {
      		  player.playerX = 365;
      	  }else if(player.playerX >430) {
      		  player.playerX = 430;
      	  }
        player.state = 19;
      player.floorY = groundY+300;
      frameIndex = 0;
        } else if(stageStep == 8 && stageIndex == 10 &&
      		  player.playerX>75 && player.playerX<stageWidth-75 && 
		          player.floorY>=groundY && player.state != 19 && player.state != 8 && player.state != 9){
      	  player.state = 19;
      player.floorY = groundY+300;
      frameIndex = 0;
        }
        else if (player.hp <= 0 && player.state == 3 && frameIndex == 3){
        	if(stageStep == 8 && stageIndex ==10) {
          player.state = 19;
        	  player.floorY = groundY+300;
        	}else {
        	  player.playerY = player.floorY = groundY;
        	  player.state = 4;
        	}
        	frameIndex = 0;
        }
        else if((player.hp <= 0 && (player.state == 4 || player.state == 18) && frameIndex == 10)
        		||  (player.state == 19 && frameIndex == 6)
        		||  (stageIndex == 2 && ((stageStep == 0) || (stageStep == 3)) &&
              		  player.state == 26 && frameIndex ==25) ){
        	// Indexes 0..15 fill all 16 slots of popupImages before state 22 shows them.
        	loadImageSet(popupImages,"popup",0,15,0);

            // noGoldReturnState records 22, and frameIndex is set to 6 instead of 0.
            gameState = 22;noGoldReturnState = (byte) gameState;player.floorY = groundY;
            emptyHook();player.hp = 0;frameIndex = 6;
            menuCursor = 0;
        }
        else if(stageStep == 10 && furthestStep == 10 && furthestStage == 1 && 
             		  actors[0].state<100 && player.playerX<30 && storyPhase>13){
      	  // While actors[0] is below state 100 and storyPhase is past 13, the player cannot go left
      	  // of x 30.
      	  player.playerX = 30;
         }
    }

    /**
     * 处理怪物与玩家之间的碰撞、攻击命中以及拾取判定。
     */
    void checkMonsterContact(int monsterIndex) {
        if (actors[monsterIndex].type < 0 || player.state == 3 || player.state == 4 || player.state == 26 || (player.state >= 11 && player.state <= 21)) {
            return;
        }

        // This runs before the pickup test. If it sets state 3, the state 22 pickup is skipped for
        // this call.
        checkProjectileHit();

        // type==14 的怪物接触玩家时激活全部粒子
        if (Math.abs(player.playerX - actors[monsterIndex].posX) < (player.width + actors[monsterIndex].width) / 2
                && actors[monsterIndex].type == 14) {
            // This fires only while particle 0 has yOffset 0, and it sets yOffset 1 on every particle,
            // so it cannot fire again until yOffset is cleared. When particle 0 exists, all 8 slots
            // must be non-null.
            if (particles[0] != null && particles[0].yOffset == 0) {
                for (int k = 0; k < 8; k++) {
                    particles[k].yOffset = 1;
                }
                player.state = 3;
                player.lastDamage = 100;
                // Contact with type 14 costs a fixed 100, so hp 300 becomes 200.
                player.hp = player.hp - player.lastDamage;
                frameIndex = 0;
                actors[monsterIndex].state = 3;
            }
        }

        // 拾取物品
        if (player.state == 22 && frameIndex == 2 && monsterIndex == findPickupInReach()) {
            if (actors[monsterIndex].actionId == 38) {
                player.questItemCount++;
            } else if (actors[monsterIndex].actionId == 40) {
                player.gold = player.gold + actors[monsterIndex].dropGold;
                pickupResult = 1;
            } else if (actors[monsterIndex].actionId == 38) {
                pickupResult = 1;
            } else {
                // 背包已满
                if (player.itemCount >= player.inventorySize) {
                    animY = 1;
                    pickupResult = 2;
                    if (stageIndex > 0) {
                        gameState = 9;
                    } else {
                        gameState = 8;
                    }
                    return;
                }
                if (player.itemCount < player.inventorySize) {
                    // itemCount is the next free slot, so it stays at most inventorySize.
                    player.inventory[player.itemCount] = actors[monsterIndex].actionId;
                    player.itemCount++;
                    // 按当前场景与阶段设置对应标志
                    if (actors[monsterIndex].actionId == 37) {
                        // questItemSpawns has 4 bytes per entry, giving 24 / 4 = 6 entries. The first
                        // entry matching stageIndex and stage wins. Its fourth byte indexes
                        // storyFlags, which has 6 slots.
                        for (int t = 0; t < questItemSpawns.length / 4; t++) {
                            if (questItemSpawns[4 * t] == stageIndex && questItemSpawns[4 * t + 1] == stageStep) {
                                storyFlags[questItemSpawns[4 * t + 3]] = true;
                                break;
                            }
                        }
                    }
                    pickupResult = 1;
                }
            }
            if (pickupResult != 2) {
                animY = 0;
                actors[monsterIndex].actionId = 0;
                // Any state above 100 makes later calls stop at the state > 100 check.
                actors[monsterIndex].state = 103;
            }
            gameState = 24;
            loadImageSet(comboImages, "combo", 0, 0, 0);
            return;
        }

        if (actors[monsterIndex].state > 100) {
            return;
        }

        // 每种怪物两项：攻击生效的起止帧
        int[] attackFrameRanges = {1, 4, 4, 7, 2, 6, 5, 9, 4, 4, 2, 3, 4, 7, 5, 9, 2, 3, 10, 13, 8, 13, 0, 0, 2, 6, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 5, 0, 0, 0, 0};
        // This table is used while the actor is in state 9. It differs from the normal table only
        // for type 0 (5 to 8) and type 3 (1 to 4).
        int[] specialAttackFrameRanges = {5, 8, 4, 7, 2, 6, 1, 4, 4, 4, 2, 3, 4, 7, 5, 9, 2, 3, 10, 13, 8, 13, 0, 0, 2, 6, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 5, 0, 0, 0, 0};

        if (!player.specialMode && actors[monsterIndex].type != 8 && actors[monsterIndex].lastState == 0) {
            if (actors[monsterIndex].posY == groundY && actors[monsterIndex].hp > 0
                    && Math.abs(actors[monsterIndex].posX - player.playerX) < 20 + actors[monsterIndex].width / 2) {
                if (actors[monsterIndex].type < 13 || actors[monsterIndex].type == 18) {
                    // A player in state 8 or 15 near the actor's posY - height turns the actor
                    // to state 2 or 16, depending on side. It resets the actor's frame and skips
                    // all hit checks for this call.
                    if (Math.abs(actors[monsterIndex].posY - actors[monsterIndex].height - player.playerY) < 25
                            && (player.state == 8 || player.state == 15)) {
                        if (player.playerX > actors[monsterIndex].posX) {
                            actors[monsterIndex].state = 2;
                        } else {
                            actors[monsterIndex].state = 16;
                        }
                        actors[monsterIndex].frameIndex = 0;
                        return;
                    }
                    // 玩家与怪物接触时的相互移动修正
                    if (player.playerY == groundY && (player.state == 5 || player.state == 6 || player.state == 7 || player.state == 3
                            || (actors[monsterIndex].state == 5 && actors[monsterIndex].frameIndex < attackFrameRanges[2 * actors[monsterIndex].type])
                            || (actors[monsterIndex].state == 9 && actors[monsterIndex].frameIndex < specialAttackFrameRanges[2 * actors[monsterIndex].type]))) {
                        if (actors[monsterIndex].type < 13 || actors[monsterIndex].type == 18) {
                            if (actors[monsterIndex].posX - player.playerX < 0) {
                                actors[monsterIndex].posX = actors[monsterIndex].posX - 5;
                            } else {
                                actors[monsterIndex].posX = actors[monsterIndex].posX + 5;
                            }
                        } else {
                            player.playerX = actors[monsterIndex].posX + (player.facing * 2 - 1) * (20 + actors[monsterIndex].width / 2);
                        }
                    } else if (player.playerY == groundY
                            && (actors[monsterIndex].state != 5 || actors[monsterIndex].frameIndex < attackFrameRanges[2 * actors[monsterIndex].type] || actors[monsterIndex].frameIndex > attackFrameRanges[2 * actors[monsterIndex].type + 1])
                            && (actors[monsterIndex].state != 9 || actors[monsterIndex].frameIndex < specialAttackFrameRanges[2 * actors[monsterIndex].type] || actors[monsterIndex].frameIndex > specialAttackFrameRanges[2 * actors[monsterIndex].type + 1])) {
                        if (actors[monsterIndex].posX - player.playerX > 0) {
                            player.playerX = player.playerX - 5;
                        } else {
                            player.playerX = player.playerX + 5;
                        }
                    }
                }
            }
        }

        // Only states 4, 5, 6, 7, 9, 11, 12, 13 and 14 can hurt the player.
        if (actors[monsterIndex].state != 4 && actors[monsterIndex].state != 5 && actors[monsterIndex].state != 9
                && actors[monsterIndex].state != 6 && actors[monsterIndex].state != 7 && actors[monsterIndex].state != 11
                && actors[monsterIndex].state != 12 && actors[monsterIndex].state != 13 && actors[monsterIndex].state != 14) {
            return;
        }

        int[] activeRanges = attackFrameRanges;
        if (actors[monsterIndex].state == 9) {
            activeRanges = specialAttackFrameRanges;
        }

        // In state 4, types 2, 4 and 7 hit after frame 6 within 60 px at any height.
        if (actors[monsterIndex].state == 4) {
            if ((actors[monsterIndex].type == 2 || actors[monsterIndex].type == 4 || actors[monsterIndex].type == 7)
                    && actors[monsterIndex].frameIndex > 6 && Math.abs(player.playerX - actors[monsterIndex].posX) < 60) {
                player.state = 3;
            }
        } else if (actors[monsterIndex].type != 11 && actors[monsterIndex].state == 6) {
            if (actors[monsterIndex].type == 1) {
                // The factor 1 - 2 * facing is +1 for facing 0 and -1 for facing 1. The reach
                // moves 15 px per frame from shotOriginX, so shotOriginX 100 at frame 3 with facing 1 checks x
                // 55.
                if (actors[monsterIndex].frameIndex > 0 && Math.abs(shotOriginX[monsterIndex] + actors[monsterIndex].frameIndex * 15 * (1 - 2 * actors[monsterIndex].facing) - player.playerX) < 40
                        && player.playerY > groundY - 20) {
                    player.state = 3;
                }
            } else if (actors[monsterIndex].type == 3) {
                // Reach is 25 + 10 * frame in the facing direction, so posX 100 at frame 2 with
                // facing 0 checks x 145 with a 35 px window.
                if (Math.abs(actors[monsterIndex].posX + (actors[monsterIndex].frameIndex * 10 + 25) * (1 - 2 * actors[monsterIndex].facing) - player.playerX) < 35
                        && player.playerY > groundY - 35) {
                    player.state = 3;
                }
            } else if (actors[monsterIndex].type == 4) {
                // frameSequences rows hold 3 values per frame, and the middle one is the horizontal
                // offset.
                if (Math.abs(actors[monsterIndex].posX + frameSequences[0][actors[monsterIndex].frameIndex * 3 + 1] * (1 - 2 * actors[monsterIndex].facing) - player.playerX) < 50) {
                    player.state = 3;
                }
            } else if (actors[monsterIndex].type == 5) {
                if (Math.abs(actors[monsterIndex].posX + (frameSequences[1][actors[monsterIndex].frameIndex * 3 + 1] + 7 * actors[monsterIndex].frameIndex) * (1 - 2 * actors[monsterIndex].facing) - player.playerX) < 50) {
                    player.state = 3;
                }
            } else if (actors[monsterIndex].type == 8) {
                if (actors[monsterIndex].frameIndex > 3 && Math.abs(actors[monsterIndex].posY - player.playerY) < 50
                        && Math.abs(actors[monsterIndex].posX - player.playerX) < 145) {
                    player.state = 3;
                }
            } else if (actors[monsterIndex].type == 9) {
                // The hit zone is a band: farther than 75 px and nearer than 140 px.
                if (actors[monsterIndex].frameIndex > 11 && Math.abs(actors[monsterIndex].posX - player.playerX) < 140
                        && Math.abs(actors[monsterIndex].posX - player.playerX) > 75) {
                    player.state = 3;
                }
            } else if (actors[monsterIndex].type == 10) {
                // This checks only height, so any x is hit.
                if (actors[monsterIndex].frameIndex > 2 && Math.abs(player.playerY - groundY) < 15) {
                    player.state = 3;
                }
            }
        } else {
            // 不同敌种的命中判定
            switch (actors[monsterIndex].type) {
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 8:
                case 12:
                    if (Math.abs(actors[monsterIndex].posX - player.playerX) < (player.width + actors[monsterIndex].width) / 2
                            && Math.abs(actors[monsterIndex].posY - player.playerY) < 45
                            && actors[monsterIndex].frameIndex >= activeRanges[2 * actors[monsterIndex].type]
                            && actors[monsterIndex].frameIndex <= activeRanges[2 * actors[monsterIndex].type + 1]) {
                        player.state = 3;
                        // effectTimer is set to 10 for every type in this case. effectKind changes only for
                        // types 0 and 1.
                        if (actors[monsterIndex].effectKind == 2 && actors[monsterIndex].state == 9) {
                            if (actors[monsterIndex].type == 0) {
                                actors[monsterIndex].effectKind = 5;
                            } else if (actors[monsterIndex].type == 1) {
                                actors[monsterIndex].effectKind = 6;
                            }
                            actors[monsterIndex].effectTimer = 10;
                        }
                    }
                    break;
                case 6:
                    if (actors[monsterIndex].frameIndex >= activeRanges[2 * actors[monsterIndex].type]
                            && actors[monsterIndex].frameIndex <= activeRanges[2 * actors[monsterIndex].type + 1]
                            && Math.abs(groundY - player.playerY) < 40
                            && Math.abs(actors[monsterIndex].posX - player.playerX) < (player.width + actors[monsterIndex].width) / 2 + attackParts[actors[monsterIndex].type][actors[monsterIndex].frameIndex][1]) {
                        player.state = 3;
                    }
                    break;
                case 7:
                case 18:
                    // The player must be in front of the actor: to the right for facing 0, to the
                    // left for facing 1. The checks read the third-from-last and second-from-last
                    // entries of the frame box, so box rows may differ in length but need at least
                    // 3 entries.
                    if (actors[monsterIndex].frameIndex >= activeRanges[2 * actors[monsterIndex].type]
                            && actors[monsterIndex].frameIndex <= activeRanges[2 * actors[monsterIndex].type + 1]
                            && ((player.playerX > actors[monsterIndex].posX && actors[monsterIndex].facing == 0)
                            || (player.playerX < actors[monsterIndex].posX && actors[monsterIndex].facing == 1))
                            && actors[monsterIndex].posY + attackParts[actors[monsterIndex].type][actors[monsterIndex].frameIndex][attackParts[actors[monsterIndex].type][actors[monsterIndex].frameIndex].length - 2] >= player.playerY - player.height
                            && Math.abs(actors[monsterIndex].posX - player.playerX) < (player.width + actors[monsterIndex].width) / 2 + attackParts[actors[monsterIndex].type][actors[monsterIndex].frameIndex][attackParts[actors[monsterIndex].type][actors[monsterIndex].frameIndex].length - 3]) {
                        player.playerY = player.floorY;
                        player.state = 3;
                    }
                    break;
                case 9:
                    if (actors[monsterIndex].frameIndex >= activeRanges[2 * actors[monsterIndex].type]
                            && actors[monsterIndex].frameIndex <= activeRanges[2 * actors[monsterIndex].type + 1]) {
                        player.state = 3;
                    }
                    break;
                case 10:
                    // This case sets state 18, not 3. The damage block then sets frameIndex to 1.
                    if (Math.abs(player.playerX - actors[monsterIndex].posX) > 85
                            && Math.abs(player.playerX - actors[monsterIndex].posX) < 130
                            && ((player.playerX > actors[monsterIndex].posX && actors[monsterIndex].facing == 0)
                            || (player.playerX < actors[monsterIndex].posX && actors[monsterIndex].facing == 1))
                            && Math.abs(player.playerY - groundY + attackParts[actors[monsterIndex].type][actors[monsterIndex].frameIndex][2]) < 25) {
                        player.state = 18;
                    }
                    break;
                case 11:
                    switch (actors[monsterIndex].state) {
                        case 5:
                        case 6:
                        case 7:
                            if (((actors[monsterIndex].posX <= player.playerX && actors[monsterIndex].facing == 0)
                                    || (actors[monsterIndex].posX >= player.playerX && actors[monsterIndex].facing == 1))
                                    && Math.abs(actors[monsterIndex].posX - player.playerX) < 75
                                    && Math.abs(actors[monsterIndex].posY - player.playerY) < 30) {
                                // Hits happen only on frames 2, 3, 7, 8, 12, 13 and 22 to 25. The
                                // last window also shoves the player 8 px in the facing direction.
                                if (actors[monsterIndex].frameIndex == 2 || actors[monsterIndex].frameIndex == 3
                                        || actors[monsterIndex].frameIndex == 7 || actors[monsterIndex].frameIndex == 8) {
                                    player.state = 3;
                                } else if (actors[monsterIndex].frameIndex > 11 && actors[monsterIndex].frameIndex < 14) {
                                    player.state = 3;
                                } else if (actors[monsterIndex].frameIndex > 20 && actors[monsterIndex].frameIndex < 26) {
                                    player.state = 3;
                                    player.playerX = player.playerX + (1 - 2 * actors[monsterIndex].facing) * 8;
                                }
                            }
                            break;

                        case 11:
                            // 多段攻击：每 3 个一组（类型、横向偏移、纵向偏移）
                            for (int r = 0; r < attackRanges[1].length / 3; r++) {
                                int pieceWidth = 0;
                                int pieceHeight = 0;
                                if (attackRanges[1][r * 3] == 0) {
                                    pieceWidth = 30;
                                    pieceHeight = 70;
                                } else if (attackRanges[1][r * 3] == 2) {
                                    pieceWidth = 20;
                                    pieceHeight = 50;
                                }
                                if (Math.abs(actors[monsterIndex].posX + attackRanges[1][r * 3 + 1] * (1 - 2 * actors[monsterIndex].facing) - player.playerX) < (pieceWidth + player.width) / 2
                                        && ((actors[monsterIndex].frameIndex * 360 / 13 + attackRanges[1][r * 3 + 2] >= player.playerY - player.height
                                        && actors[monsterIndex].frameIndex * 360 / 13 + attackRanges[1][r * 3 + 2] <= player.playerY)
                                        || (actors[monsterIndex].frameIndex * 360 / 13 + attackRanges[1][r * 3 + 2] - pieceHeight >= player.playerY - player.height
                                        && actors[monsterIndex].frameIndex * 360 / 13 + attackRanges[1][r * 3 + 2] - pieceHeight <= player.playerY))) {
                                    player.state = 3;
                                }
                            }
                            break;

                        case 13:
                            {
                                int[] reachHeights = {50, 45, 0, 0, 60, 65, 90, 95, 110, 120};
                                int hitWidth = 40;
                                // The first value of the frameSequences[1] triple must lie between
                                // 0 and 9 to index reachHeights.
                                int reachHeight = reachHeights[frameSequences[1][actors[monsterIndex].frameIndex * 3]];
                                if (Math.abs(actors[monsterIndex].posX + (frameSequences[1][actors[monsterIndex].frameIndex * 3 + 1] + actors[monsterIndex].frameIndex * 7) * (1 - 2 * actors[monsterIndex].facing) - player.playerX) < (hitWidth + player.width) / 2
                                        && groundY - reachHeight <= player.playerY) {
                                    player.state = 3;
                                }
                            }
                            break;
                        case 14:
                            // This reaches 60 + width / 2 at any height.
                            if (Math.abs(player.playerX - actors[monsterIndex].posX) < 60 + player.width / 2) {
                                player.state = 3;
                            }
                            break;
                    }
                    break;
            }
        }

        // 命中后伤害计算与状态切换
        if (player.state == 3 || player.state == 4 || player.state == 18) {
            int equipDefense = 0;
            if (player.equippedItems[2] >= 8) {
                // itemStats holds 5 values per item, and offset 1 is the value used here.
                // An equippedInlays item scales it by a percentage, so 20 with a bonus of 50 gives 20 *
                // 150 / 100 = 30, truncated.
                equipDefense = itemStats[player.equippedItems[2] * 5 + 1];
                if (player.equippedInlays[2] >= 16) {
                    equipDefense = equipDefense * (100 + itemStats[player.equippedInlays[2] * 5 + 1]) / 100;
                }
            }
            if (player.equippedItems[3] >= 12) {
                if (player.equippedInlays[3] >= 16) {
                    equipDefense += itemStats[player.equippedItems[3] * 5 + 1] * (100 + itemStats[player.equippedInlays[3] * 5 + 1]) / 100;
                } else {
                    equipDefense += itemStats[player.equippedItems[3] * 5 + 1];
                }
            }
            if (player.equippedItems[1] == 30 || player.equippedItems[1] == 31) {
                equipDefense += itemStats[player.equippedItems[1] * 5 + 1];
            }
            // Damage is attackPower minus (baseDefense + defense / 5 + equipDefense), and a result of zero or less
            // becomes 5. For example, attackPower 40, baseDefense 10, defense 52 and equipDefense 6 give 40 - 26 =
            // 14.
            player.lastDamage = actors[monsterIndex].attackPower - (player.baseDefense + player.defense / 5 + equipDefense);
            if (player.lastDamage <= 0) {
                player.lastDamage = 5;
            }
            player.hp = player.hp - player.lastDamage;
            player.playerY = player.floorY;
            faceAttacker(monsterIndex);
            frameIndex = 0;
            if (player.state == 18) {
                frameIndex = 1;
            }
            // A hit stores hitCombo - 2 as the best. A timeout in drawComboText stores the full
            // count.
            if (bestCombo < hitCombo - 2) {
                bestCombo = hitCombo - 2;
            }
            hitCombo = 0;
            walkKeyReleased = 1;
            // Once hp reaches 0 or less, the actor is set to effectKind 9 and effectTimer 20.
            if (player.hp <= 0) {
                actors[monsterIndex].effectKind = 9;
                actors[monsterIndex].effectTimer = 20;
            }
        }
    }

    /**
     * 检查粒子与玩家的碰撞
     */
    void checkProjectileHit() {
        // Only the first active, colliding particle counts, because the loop breaks.
        for (int i = 0; i < 8; i++) {
            if (particles[i] != null && Math.abs(player.playerX - particles[i].x) < (player.width + particles[i].width - 10) / 2
                    && Math.abs(particles[i].y - player.playerY) < player.height
                    && particles[i].yOffset == 1) {
                player.state = 3;
                player.lastDamage = 10;
                player.hp = player.hp - player.lastDamage;
                frameIndex = 0;
                if (particles[i].falling == 1) {
                    // A frame of 240 is past 200, so updateProjectiles draws it at y 0 until frame
                    // passes 1000 and wraps to 0.
                    particles[i].y = 240;
                    particles[i].yOffset = 1;
                }
                break;
            }
        }
    }

    /**
     * 更新并绘制粒子
     */
    void updateProjectiles() {
        for (int i = 0; i < 8; i++) {
            if (particles[i] != null) {
                if (particles[i].falling == 1) {
                    particles[i].y = particles[i].y + 10;
                    if (particles[i].yOffset == 1 && particles[i].y > 200) {
                        drawImageRotated(particles[i].image, particles[i].x - cameraX + animTick % 2, 0, centerAnchor, 0);
                    }
                    if (particles[i].y > 1000) {
                        particles[i].y = 0;
                    }
                    if (particles[i].y < 200) {
                        drawImageRotated(particles[i].image, particles[i].x - cameraX, particles[i].y, centerAnchor, 0);
                    }
                } else if (particles[i].falling == 0) {
                    // A rising particle wraps to 220 below 0. At 220, 210 and 200 it is hidden, so
                    // it reappears at 190.
                    particles[i].y = particles[i].y - 10;
                    if (particles[i].y < 0) {
                        particles[i].y = PANEL_HEIGHT;
                    }
                    if (particles[i].y < 200 && particles[i].yOffset == 1) {
                        drawImageRotated(particles[i].image, particles[i].x + animTick % 2 - cameraX, particles[i].y, centerAnchor, 0);
                    }
                }
            }
        }
    }

    /**
     * 绘制连击文字与鼓励特效
     */
    void drawComboText() {
        if (hitCombo < 3) {
            return;
        }
        comboShowTimer++;
        drawText(0xFF0000, "" + hitCombo + " 连击", 174, 70, Graphics.BOTTOM | Graphics.RIGHT);
        // Praise starts only at multiples of 10 and only while comboShowTimer is between 1 and 6.
        if (hitCombo > 2 && hitCombo % 10 == 0 && praiseTimer == 0 && comboShowTimer < 7) {
            praiseTimer = 1;
        }
        if (praiseTimer > 0) {
            praiseTimer++;
            if (praiseTimer == 5) {
                try {
                    // This blocks the calling thread for 300 ms on praise step 5.
                    Thread.sleep(300L);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (praiseTimer < 4) {
                // The x position is 275 at step 2 and 185 at step 3. Step 1 is never drawn because
                // the timer is incremented first.
                drawText(0xC60700, "棒极了！", 275 - 90 * (praiseTimer - 2), 110, Graphics.BOTTOM | Graphics.HCENTER);
            } else if (praiseTimer == 4) {
                drawText(0xC60700, "棒极了！", 88, 110, Graphics.BOTTOM | Graphics.HCENTER);
            } else if (praiseTimer < 7) {
                // The x position is 33 at step 5 and -22 at step 6. Step 7 ends the effect.
                drawText(0xC60700, "棒极了！", 88 - 55 * (praiseTimer - 4), 110, Graphics.BOTTOM | Graphics.HCENTER);
            } else if (praiseTimer == 7) {
                praiseTimer = 0;
            }
        }
        // After 15 frames at 3 or more hits, the best combo is updated and the count is cleared.
        if (comboShowTimer == 15) {
            comboShowTimer = 0;
            if (bestCombo < hitCombo) {
                bestCombo = hitCombo;
            }
            hitCombo = 0;
        }
    }

    /**
     * Applies one hit from the player's current move to a monster. It sets the damage in lastDamage,
     * puts the monster in state 3 and sets its knockback. Types 17 and 20 can only be hurt by
     * states 5, 6, 7 and 9. Any other move just flinches them for zero damage.
     */
    void hitMonster(int monsterIndex)
    {
        int multiplier = 100;
        // Knockback sign comes from the monster's own facing: facing 0 gives -6, facing 1 gives
        // +6. Later branches may replace the magnitude but keep this sign rule.
        int knockbackX = 6 * (actors[monsterIndex].facing * 2 - 1);
        int fallStep = 0;
        
        if ((actors[monsterIndex].type != 17 && actors[monsterIndex].type != 20)
                || player.state == 5 || player.state == 9 || player.state == 6
                || player.state == 7)
        {
            if (player.state == 5 || player.state == 6 || player.state == 7 
                    || player.state == 9 || (player.state == 15 && frameIndex > 1 && frameIndex < 10))
            {
                if (player.state == 5 || player.state == 6
                        || player.state == 7)
                {
                    // Only frames 23 and 24 of these moves knock the monster back, and then 13 px
                    // at a time. Earlier hits hold it in place.
                    if (frameIndex > 22 && frameIndex < 25)
                        knockbackX = 13 * (actors[monsterIndex].facing * 2 - 1);
                    else
                        knockbackX = 0;
                    
                    if (actors[monsterIndex].type != 0
                            && actors[monsterIndex].type != 2)
                    {
                        if (actors[monsterIndex].type == 7)
                        {
                            actors[monsterIndex].lastDamage = 5;
                        } else
                        {
                            int equipAttack = 0;
                            
                            if (player.equippedItems[0] >= 0)
                            {
                                equipAttack = itemStats[player.equippedItems[0] * 5];
                                if (player.equippedInlays[0] >= 16)
                                {
                                    equipAttack = equipAttack
                                            * (100 + itemStats[(player.equippedInlays[0] * 5) + 3]) / 100;
                                }
                            }
                            
                            // In this path only equippedItems[1] values 4..7 add to the sum. The path
                            // for state 9 and 15 accepts any value from 4 up.
                            if (player.equippedItems[1] >= 4
                                    && player.equippedItems[1] <= 7)
                            {
                                if (player.equippedInlays[1] >= 16)
                                {
                                    equipAttack += itemStats[player.equippedItems[1] * 5]
                                            * (100 + itemStats[(player.equippedInlays[1] * 5) + 3]) / 100;
                                } else
                                    equipAttack += itemStats[player.equippedItems[1] * 5];
                            }
                            
                            if (player.equippedItems[1] == 30)
                                equipAttack += itemStats[player.equippedItems[1] * 5];
                            if (player.equippedItems[2] == 32)
                                equipAttack += itemStats[player.equippedItems[2] * 5];
                            if (player.equippedItems[3] == 34)
                                equipAttack += itemStats[player.equippedItems[3] * 5];
                            
                            // Damage is (baseAttack + strength/5 + equipAttack) * multiplier / 100, less
                            // agility scaled by (100 - bonuses[0])%. Example: 20 + 50/5 + 15 = 45
                            // at multiplier 100, agility 10 and bonuses[0] 20, gives 45 - 8 = 37
                            // before the random adjustment.
                            actors[monsterIndex].lastDamage = (player.baseAttack
                                    + player.strength / 5 + equipAttack)
                                    * multiplier
                                    / 100
                                    - actors[monsterIndex].agility
                                    * (100 - bonuses[0]) / 100;
                            
                            actors[monsterIndex].lastDamage -= randomInt(1, 5);
                            actors[monsterIndex].lastDamage += 2;
                            
                            // The floor of 2 means this path always deals some damage, however
                            // high the monster's agility is.
                            if (actors[monsterIndex].lastDamage < 2)
                                actors[monsterIndex].lastDamage = 2;
                        }
                    } else
                        actors[monsterIndex].lastDamage = 2;
                } else
                {
                    if (actors[monsterIndex].type == 2
                            || actors[monsterIndex].type == 7)
                        actors[monsterIndex].lastDamage = -2;
                    else
                    {
                        if (actors[monsterIndex].type == 3)
                            multiplier = 150;
                        
                        int equipAttack = 0;
                        
                        if (player.equippedItems[0] >= 0)
                        {
                            equipAttack = itemStats[player.equippedItems[0] * 5];
                            if (player.equippedInlays[0] >= 16)
                            {
                                equipAttack = equipAttack
                                        * (100 + itemStats[(player.equippedInlays[0] * 5) + 3]) / 100;
                            }
                        }
                        
                        if (player.equippedItems[1] >= 4)
                        {
                            if (player.equippedInlays[1] >= 16)
                            {
                                equipAttack += itemStats[player.equippedItems[1] * 5]
                                        * (100 + itemStats[(player.equippedInlays[1] * 5) + 3]) / 100;
                            } else
                                equipAttack += itemStats[player.equippedItems[1] * 5];
                        }
                        
                        if (player.equippedItems[1] == 30)
                            equipAttack += itemStats[player.equippedItems[1] * 5];
                        
                        if (player.equippedItems[2] == 32)
                            equipAttack += itemStats[player.equippedItems[2] * 5];
                        
                        if (player.equippedItems[3] == 34)
                            equipAttack += itemStats[player.equippedItems[3] * 5];
                        
                        actors[monsterIndex].lastDamage = (player.baseAttack
                                + player.strength / 5 + equipAttack)
                                * multiplier
                                / 100
                                - actors[monsterIndex].agility
                                * (100 - bonuses[0]) / 100;
                        
                        actors[monsterIndex].lastDamage -= randomInt(1, 5);
                        actors[monsterIndex].lastDamage += 2;
                        
                        if (actors[monsterIndex].lastDamage < 2)
                            actors[monsterIndex].lastDamage = 2;
                    }
                }
            } else
            {
                switch (player.state)
                {
                    case 11:
                        fallStep = 5;
                        break;
                    case 12:
                        knockbackX = 5 * (actors[monsterIndex].facing * 2 - 1);
                        break;
                    case 13:
                        knockbackX = 0;
                        break;
                    case 14:
                        knockbackX = 15 * (actors[monsterIndex].facing * 2 - 1);
                        break;
                }
                
                // -100 in the table marks a monster type that this move cannot hurt
                if (enemyTemplates.typeDamage[actors[monsterIndex].type * 6
                        + player.selectedSkill - 1] == -100)
                    actors[monsterIndex].lastDamage = 0;
                
                else if (player.selectedSkill > 0)
                {
                    actors[monsterIndex].lastDamage = enemyTemplates.baseDamage[(player.selectedSkill - 1)
                            * 3 + (castLevel - 1)]
                            + enemyTemplates.typeDamage[actors[monsterIndex].type
                                    * 6 + player.selectedSkill - 1];
                }
            }
            
            if (actors[monsterIndex].type < 13)
            {
                hitCombo++;
                comboShowTimer = 1;
            }
            
            // This monster takes no damage on this stage while actors[1] is still active (state
            // below 100).
            if (actors[monsterIndex].type == 9 && stageIndex == 9
                    && actors[1].state < 100)
            {
                actors[monsterIndex].lastDamage = 0;
            }
            
            // hp is the monster's remaining health. Every damage path above only sets
            // lastDamage, and this line applies it.
            actors[monsterIndex].hp -= actors[monsterIndex].lastDamage;
            actors[monsterIndex].frameIndex = 0;
            // stats holds 11 values per type, and the last one sets the aggression after a
            // hit.
            actors[monsterIndex].aggression = enemyTemplates.stats[actors[monsterIndex].type * 11 + 10] / 2 + 10;
            actors[monsterIndex].state = 3;
            actors[monsterIndex].knockbackX = knockbackX;
            actors[monsterIndex].fallStep = fallStep;
            actors[monsterIndex].effectKind = 0;
            
            // Types 13 and up, except 18, keep their position and are never turned, unless the
            // player is in state 13.
            if (actors[monsterIndex].type >= 13
                    && actors[monsterIndex].type != 18)
            {
                if (player.state != 13)
                {
                    actors[monsterIndex].knockbackX = 0;
                    actors[monsterIndex].fallStep = 0;
                }
            } else
            {
                faceTarget(monsterIndex);
            }
        } else
        {
            actors[monsterIndex].state = 3;
            actors[monsterIndex].lastDamage = 0;
        }
    }
    
    void awardKillExp(int monsterIndex)
    {
        int expGain = 0;
        
        // the reward shrinks once the player outlevels the monster
        if (player.level <= actors[monsterIndex].level)
            expGain = actors[monsterIndex].expReward;
        
        else if (player.level > actors[monsterIndex].level)
        {
            // The reward drops by the level gap times (2 * monster level + 5). Example:
            // expReward 100, monster level 3, player level 5 gives 100 - 2 * 11 = 78. A result
            // of zero or less is dropped.
            expGain = actors[monsterIndex].expReward
                    - (player.level - actors[monsterIndex].level)
                    * (2 * actors[monsterIndex].level + 5);
        }
        
        if (expGain > 0)
            pendingExp += expGain;
        
        // Experience only goes into exp while it stays below the level threshold of level *
        // 500. Otherwise it stays in pendingExp until checkLevelUp runs.
        if (player.exp + pendingExp < player.level * 500)
        {
            player.exp += pendingExp;
            pendingExp = 0;
        }
    }
    
    void checkLevelUp()
    {
        // Levelling is held back while a combo is running and while gameState is 25. This keeps
        // the level-up screen from cutting into either.
        if (comboShowTimer > 0 || gameState == 25)
            return;
        
        if (player.exp + pendingExp >= player.level * 500
                && player.state <= 2)
        {
            pendingExp += player.exp;
            player.exp = 0;
            player.level++;
            // Maximums grow 7 per level plus 7 per stat point. Example: level 3 with vitality 4
            // gives 150 + 14 + 28 = 192.
            player.maxHp = 150 + (player.level - 1) * 7 + 7
                    * player.vitality;
            player.maxMp = 100 + (player.level - 1) * 7 + 7
                    * player.spirit;
            // The current values are refilled to the new maximums.
            player.hp = player.maxHp;
            player.mp = player.maxMp;
            player.statPoints += 5;
            
            // level was already incremented, so the extra point is given on levels 3, 5, 7
            // and so on. This matches the skill point text in showLevelUpAnimation.
            if (player.level % 2 == 1)
                player.skillPoints += 1;
            
            gameState = 18;
            // These images are released with unloadImages when the animation ends at levelUpTimer 37.
            loadImageSet(comboImages, "combo", 1, 5, 1);
            levelUpTimer = 1;
        }
    }
    
    /**
     * Draws one tick of the level-up sequence for levelUpTimer 1..36 and then hands control to the next
     * game state. levelUpTimer 1..6 slides the headline in, 7..29 blinks the bar icons, 30..32 steps
     * through comboImages[1..3], and 33..36 sweeps comboImages[4] right 40 px per tick.
     */
    void showLevelUpAnimation()
    {
        if (levelUpTimer != 0 || gameState == 18)
        {
            frameIndex = 4;
            player.state = 22;
            if (levelUpTimer < 7)
            {
                // barPositions holds 10 x,y pairs, one for each icon slot.
                for (int slot = 0; slot < 10; slot++)
                    drawImageRotated(hudImages[15], barPositions[2 * slot], 
                            barPositions[2 * slot + 1], centerAnchor, 0);
                
            } else if (levelUpTimer < 30)
            {
                for (int slot = 0; slot < 10; slot++)
                {
                    if (levelUpTimer % 2 == 0)
                        drawImageRotated(hudImages[15], barPositions[2 * slot],
                                barPositions[2 * slot + 1], centerAnchor, 0);
                    else
                        drawImageRotated(hudImages[8], barPositions[2 * slot],
                                barPositions[2 * slot + 1], centerAnchor, 0);
                }
            } else if (levelUpTimer < 33)
            {
                for (int slot = 0; slot < 10; slot++)
                {
                    drawImageRotated(comboImages[1 + levelUpTimer - 30],
                            barPositions[2 * slot], 
                            barPositions[2 * slot + 1], centerAnchor, 0);
                }
            } else if (levelUpTimer < 37)
            {
                for (int slot = 0; slot < 10; slot++)
                {
                    drawImageRotated(comboImages[2],
                            barPositions[2 * slot], 
                            barPositions[2 * slot + 1], centerAnchor, 0);
                    
                    drawImageRotated(comboImages[4],
                            50 + ((levelUpTimer - 33)) * 40 + 10 * slot, barPositions[2 * slot + 1],
                                    centerAnchor, 0);
                }
            }
            
            if (levelUpTimer < 7)
            {
                // The text moves 40 px left per tick, from x 300 at levelUpTimer 1 to 100 at levelUpTimer 6. It
                // then rests at 88.
                drawText(0xff9000, "\u7b49\u7ea7\u63d0\u5347", 300 - 40 * (levelUpTimer - 1), 90, Graphics.BOTTOM | Graphics.HCENTER);
            } else if (levelUpTimer == 7)
            {
                drawText(0xff9000, "\u7b49\u7ea7\u63d0\u5347", 88, 90, Graphics.BOTTOM | Graphics.HCENTER);
            } else if (levelUpTimer == 8)
            {
                drawText(0xff9000, "\u7b49\u7ea7\u63d0\u5347", 88, 90, Graphics.BOTTOM | Graphics.HCENTER);
                try
                {
                    // This sleep blocks the calling thread, so the whole game pauses with the
                    // frame on screen.
                    Thread.sleep(100);
                } catch (Exception exception)
                {
                    exception.printStackTrace();
                }
            } else if (levelUpTimer > 7 && levelUpTimer < 33)
            {
                drawText(0xff9000, "\u7b49\u7ea7\u63d0\u5347", 88, 90, Graphics.BOTTOM | Graphics.HCENTER);
            }
            
            if (levelUpTimer > 17 && levelUpTimer < 22)
            {
                drawText(0, "\u7b49\u7ea7", 193 - 40 * (levelUpTimer - 17), 110, Graphics.BOTTOM | Graphics.HCENTER);
                drawText(0xff0000, "" + player.level, 238 - 40 * (levelUpTimer - 17), 110, Graphics.BOTTOM | Graphics.HCENTER);
            } else if (levelUpTimer > 21 && levelUpTimer < 26)
            {
                drawText(0, "\u7b49\u7ea7", 73, 110, Graphics.BOTTOM | Graphics.HCENTER);
                drawText(0xff0000, "" + player.level, 118, 110, Graphics.BOTTOM | Graphics.HCENTER);
            } else if (levelUpTimer > 25 && levelUpTimer < 28)
            {
                drawText(0, "\u7b49\u7ea7", 73 - 70 * (levelUpTimer - 25), 110, Graphics.BOTTOM | Graphics.HCENTER);
                drawText(0xff0000, "" + player.level, 118 - 70 * (levelUpTimer - 25), 110, Graphics.BOTTOM | Graphics.HCENTER);
            }
            
            if (levelUpTimer > 19 && levelUpTimer < 24)
            {
                drawText(0, "\u83b7\u5f97\u80fd\u529b\u70b9\u6570", 73 - 30 * (levelUpTimer - 19), 130, Graphics.BOTTOM | Graphics.HCENTER);
                drawText(0xff0000, "" + 5, 138 - 30 * (levelUpTimer - 19), 130, Graphics.BOTTOM | Graphics.HCENTER);
            } else if (levelUpTimer > 23 && levelUpTimer < 26)
            {
                drawText(0, "\u83b7\u5f97\u80fd\u529b\u70b9\u6570", 73, 130, Graphics.BOTTOM | Graphics.HCENTER);
                drawText(0xff0000, "" + 5, 138, 130, Graphics.BOTTOM | Graphics.HCENTER);
            } else if (levelUpTimer > 25 && levelUpTimer < 28)
            {
                drawText(0, "\u83b7\u5f97\u80fd\u529b\u70b9\u6570", 73 - 50 * (levelUpTimer - 25), 130, Graphics.BOTTOM | Graphics.HCENTER);
                drawText(0xff0000, "" + 5, 138 - 50 * (levelUpTimer - 25), 130, Graphics.BOTTOM | Graphics.HCENTER);
            }
            
            // every second level also grants a skill point
            if (player.level % 2 == 1)
            {
                if (levelUpTimer > 20 && levelUpTimer < 24)
                {
                    drawText(0, "\u83b7\u5f97\u6280\u80fd\u70b9\u6570", 73 - 30 * (levelUpTimer - 20), 150, Graphics.BOTTOM | Graphics.HCENTER);
                    drawText(0xff0000, "" + 1, 138 - 30 * (levelUpTimer - 20), 150, Graphics.BOTTOM | Graphics.HCENTER);
                } else if (levelUpTimer > 23 && levelUpTimer < 26)
                {
                    drawText(0, "\u83b7\u5f97\u6280\u80fd\u70b9\u6570", 73, 150, Graphics.BOTTOM | Graphics.HCENTER);
                    drawText(0xff0000, "" + 1, 138, 150, Graphics.BOTTOM | Graphics.HCENTER);
                } else if (levelUpTimer > 25 && levelUpTimer < 28)
                {
                    drawText(0, "\u83b7\u5f97\u6280\u80fd\u70b9\u6570", 88 + 50 * (levelUpTimer - 25), 150, Graphics.BOTTOM | Graphics.HCENTER);
                    drawText(0xff0000, "" + 1, 138 + 50 * (levelUpTimer - 25), 150, Graphics.BOTTOM | Graphics.HCENTER);
                }
            }
            
            if (levelUpTimer == 25)
            {
                try
                {
                    // This holds the finished summary on screen for two seconds. Game logic on
                    // this thread stops for that time.
                    Thread.sleep(2000);
                } catch (Exception exception)
                {
                    exception.printStackTrace();
                }
            }
            
            levelUpTimer++;
            
            if (levelUpTimer == 37)
            {
                levelUpTimer = 0;
                // exp and pendingExp are both cleared here, so no experience is carried past a
                // level-up.
                player.exp = 0;
                
                // Stage index 0 goes to state 8 and needs the MiniGame strings loaded first.
                if (stageIndex == 0)
                {
                    gameState = 8;
                    labels = loadStrings("MiniGame");
                } else
                    gameState = 9;
                
                player.state = 0;
                frameIndex = 0;
                pendingExp = 0;
                unloadImages(comboImages);
            }
        } else
            return;
    }
    
    void updateMonster(int monsterIndex)
    {
        if (actors[monsterIndex] == null || actors[monsterIndex].type < 0
                || actors[monsterIndex].state > 100)
        {
            // This counts empty, typeless or retired slots on every call, so callers can tell when
            // the wave is cleared.
            finishedCount++;
        } else
        {
            if (stageStep == 6 && furthestStep >= 6 && furthestStage == 1
                    && riftWidth > 0 && actors[monsterIndex].posX > 350
                    && actors[monsterIndex].posX < 445
                    && actors[monsterIndex].posY >= groundY
                    && actors[monsterIndex].state != 19)
            {
                actors[monsterIndex].state = 19;
                actors[monsterIndex].posX = 400;
                actors[monsterIndex].frameIndex = 0;
            } else if (actors[monsterIndex].type == 5
                    && actors[monsterIndex].hp > 0)
            {
                // hp > 0 above keeps this division safe. Example: with maxHp 90, an
                // hp of 30 or less gives 90/30 = 3 > 2, so hoverHeight becomes 10.
                if (actors[monsterIndex].maxHp / actors[monsterIndex].hp > 2)
                {
                    actors[monsterIndex].hoverHeight = 10;
                } else
                {
                    actors[monsterIndex].hoverHeight = 1;
                }
            } else if (player.state == 13
                    && (actors[monsterIndex].type < 13 || actors[monsterIndex].type == 18))
            {
                // monsters caught by the move are carried along with it
                int[] liftHeights = { 50, 45, 0, 0, 60, 65, 90, 95, 110, 120 };
                int carryWidth = 40;
                // frameSequences holds 3 values per frame. The first indexes the height table, and the
                // second is the x offset from the player, mirrored by 1 - 2 * facing. From phase 2
                // on, the point also moves 7 px further each frame.
                int liftHeight = liftHeights[frameSequences[castLevel - 1][frameIndex * 3]];
                int stepOffset = 0;
                
                if (castLevel > 1)
                    stepOffset = 7;
                
                if (Math.abs(player.playerX
                        + (frameSequences[castLevel - 1][frameIndex * 3 + 1] + stepOffset
                                * frameIndex)
                        * (1 - 2 * player.facing)
                        - actors[monsterIndex].posX) < (carryWidth + actors[monsterIndex].width) / 2
                        && groundY - liftHeight <= actors[monsterIndex].posY)
                {
                    // A monster within 20 px of the move point is pinned to it and lifted. One
                    // that is further off is pushed 10 px clear of its half width, with a sideways
                    // push of 6.
                    if (Math.abs(player.playerX
                            + (frameSequences[castLevel - 1][frameIndex * 3 + 1] + stepOffset
                                    * frameIndex)
                            * (1 - 2 * player.facing)
                            - actors[monsterIndex].posX) < carryWidth / 2
                            && actors[monsterIndex].type != 8)
                    {
                        actors[monsterIndex].knockbackX = 0;
                        actors[monsterIndex].posY = groundY - liftHeight;
                        actors[monsterIndex].posX = player.playerX
                                + (frameSequences[castLevel - 1][frameIndex * 3 + 1] + stepOffset
                                        * frameIndex)
                                * (1 - 2 * player.facing);
                    } else if (actors[monsterIndex].posX > player.playerX
                            + (frameSequences[castLevel - 1][frameIndex * 3 + 1] + stepOffset
                                    * frameIndex)
                            * (1 - 2 * player.facing))
                    {
                        actors[monsterIndex].posX = player.playerX
                                + (frameSequences[castLevel - 1][frameIndex * 3 + 1] + stepOffset
                                        * frameIndex)
                                * (1 - 2 * player.facing) + actors[monsterIndex].width / 2
                                + 10;
                        
                        actors[monsterIndex].knockbackX = 6;
                    } else
                    {
                        actors[monsterIndex].posX = player.playerX
                                + (frameSequences[castLevel - 1][frameIndex * 3 + 1] + stepOffset
                                        * frameIndex)
                                * (1 - 2 * player.facing) - actors[monsterIndex].width / 2
                                - 10;
                        
                        actors[monsterIndex].knockbackX = -6;
                    }
                } else if (actors[monsterIndex].type != 3)
                {
                    // A monster outside the carry range falls back to the ground at its own
                    // hoverHeight.
                    actors[monsterIndex].posY = groundY
                            - actors[monsterIndex].hoverHeight;
                }
            }
            
            if (actors[monsterIndex].state == 4 || actors[monsterIndex].state == 3
                    || actors[monsterIndex].hp > 0)
            {
                if (actors[monsterIndex].state == 3)
                {
                    if (actors[monsterIndex].type < 13
                            || actors[monsterIndex].type == 18)
                    {
                        actors[monsterIndex].posX = actors[monsterIndex].posX
                                + actors[monsterIndex].knockbackX;
                    }
                    
                    // The fall stops once the monster is within one step (fallStep) of the
                    // ground, so it never sinks below groundY.
                    if (actors[monsterIndex].posY < groundY
                            - actors[monsterIndex].fallStep)
                    {
                        actors[monsterIndex].posY = actors[monsterIndex].posY
                                + actors[monsterIndex].fallStep;
                    }
                    
                    // Each entry in the enemyActions animations takes 3 bytes per frame. Slot 2 is
                    // the hurt animation and slot 3 is the death animation. The monster only dies
                    // once the hurt animation has played out and its health is gone.
                    if (actors[monsterIndex].frameIndex == enemyActions[actors[monsterIndex].type][2].length / 3 - 1
                            && actors[monsterIndex].hp <= 0)
                    {
                        actors[monsterIndex].state = 4;
                        actors[monsterIndex].frameIndex = 0;
                        
                        if (actors[monsterIndex].type != 4
                                && actors[monsterIndex].type <= 11)
                        {
                            actors[monsterIndex].effectKind = 7;
                            actors[monsterIndex].effectTimer = 8;
                        }
                    }
                } else if (actors[monsterIndex].state == 4
                        && actors[monsterIndex].frameIndex == enemyActions[actors[monsterIndex].type][3].length / 3 - 1)
                {
                    // death animation finished
                    actors[monsterIndex].posY = groundY - 10;
                    
                    // actionIds 41 and 42 reuse the same slot for a follow-up enemy of type 15 or
                    // 16, which stays in play. The new actionId stops the chain from repeating.
                    if (stageIndex != 1 && stageStep != 3 && actors[monsterIndex].actionId == 41)
                    {
                        actors[monsterIndex].type = 15;
                        spawnEnemy(15, monsterIndex);
                        actors[monsterIndex].actionId = 43;
                        return;
                    } else if (actors[monsterIndex].actionId == 42)
                    {
                        actors[monsterIndex].type = 16;
                        spawnEnemy(16, monsterIndex);
                        actors[monsterIndex].actionId = 44;
                        return;
                    } else if (actors[monsterIndex].type == 14)
                    {
                        if (stageStep == 7)
                        {
                            // This rounds questState down to tens, adds ten and sets the last
                            // digit to 1. Example: 23 becomes 31.
                            questState = (questState / 10 + 1) * 10 + 1;
                        }
                        
                        for (int slot = 0; slot < 8; slot++)
                            particles[slot] = null;
                    }
                    
                    actors[monsterIndex].state = 102;
                    actors[monsterIndex].frameIndex = 0;
                    actors[monsterIndex].effectKind = 0;
                    // Moving to state 102 first means this monster is skipped by later hit tests,
                    // so the reward is collected once.
                    awardKillExp(monsterIndex);
                    
                    if (actors[monsterIndex].actionId == 38)
                    {
                        collisionCount = actors[monsterIndex].posX;
                        questItemX = actors[monsterIndex].posX;
                        actors[monsterIndex].actionId = 0;
                        // actionId 38 becomes state 103 and the player is turned toward it.
                        // gameState 25 also holds back checkLevelUp.
                        actors[monsterIndex].state = 103;
                        
                        if (player.playerX > actors[monsterIndex].posX)
                            player.facing = 1;
                        else
                            player.facing = 0;
                        
                        gameState = 25;
                    }
                } else if (actors[monsterIndex].state == 19
                        && actors[monsterIndex].frameIndex >= 5)
                {
                    actors[monsterIndex].frameIndex = 0;
                    actors[monsterIndex].state = 103;
                }
            } else
            {
                // A monster that is not hurt or dying but has no health left goes straight into
                // its death animation.
                actors[monsterIndex].state = 4;
                actors[monsterIndex].frameIndex = 0;
                
                if (actors[monsterIndex].type != 4
                        && actors[monsterIndex].type <= 11)
                {
                    actors[monsterIndex].effectKind = 7;
                    actors[monsterIndex].effectTimer = 8;
                }
            }
            
            // Retired, hurt and dying monsters get no hit test, so a monster cannot be hit again
            // until it leaves state 3.
            if (actors[monsterIndex].state > 100
                    || actors[monsterIndex].state == 3
                    || actors[monsterIndex].state == 4)
            {
                return;
            }
            
            // hit test against the player's current move
            switch (player.state)
            {
                case 5:
                case 6:
                case 7:
                    // The monster must be in front: facing 1 looks toward lower x and facing 0
                    // toward higher x. player.playerY is used as the player's vertical position.
                    if (((actors[monsterIndex].posX <= player.playerX && player.facing == 1) || 
                            (actors[monsterIndex].posX >= player.playerX && player.facing == 0))
                            && Math.abs(actors[monsterIndex].posX - player.playerX) < (player.width
                                    + actors[monsterIndex].width) / 2 + 30
                            && Math.abs(actors[monsterIndex].posY - player.playerY) < 20)
                    {
                        // Only these frames of the move are active. Frames 23..25 are the ones
                        // where hitMonster applies knockback.
                        if (frameIndex == 2 || frameIndex == 3 || frameIndex == 7 || frameIndex == 8)
                        {
                            hitMonster(monsterIndex);
                        } else if (frameIndex > 11 && frameIndex < 15)
                        {
                            hitMonster(monsterIndex);
                        } else if (frameIndex > 22 && frameIndex < 26)
                        {
                            hitMonster(monsterIndex);
                        }
                    }
                    
                    return;
                case 9:
                    // This tests a point 40 px in front of the player against the monster's
                    // horizontal extent and height.
                    if ((player.facing == 0
                            && player.playerX + 40 > actors[monsterIndex].posX - actors[monsterIndex].width / 2
                            && player.playerX + 40 < actors[monsterIndex].posX + actors[monsterIndex].width / 2
                            || player.facing == 1
                            && player.playerX - 40 > actors[monsterIndex].posX - actors[monsterIndex].width / 2
                            && player.playerX - 40 < actors[monsterIndex].posX + actors[monsterIndex].width / 2)
                            && player.playerY + 35 > actors[monsterIndex].posY - actors[monsterIndex].height
                            && (frameIndex == 3 || frameIndex == 4))
                    {
                        hitMonster(monsterIndex);
                    }
                    
                    return;
                case 11:
                    // attackRanges holds 3 values per hit point: kind, x offset and y offset. Every
                    // point that matches calls hitMonster, so overlapping points can deal damage
                    // more than once in a single frame.
                    for (int k = 0; k < attackRanges[castLevel - 1].length / 3; k++)
                    {
                        int pointWidth;
                        int pointHeight;
                        
                        if (attackRanges[castLevel - 1][k * 3] == 0)
                        {
                            pointWidth = 30;
                            pointHeight = 70;
                        } else if (attackRanges[castLevel - 1][k * 3] == 2)
                        {
                            pointWidth = 20;
                            pointHeight = 50;
                        } else
                            pointWidth = pointHeight = 0;
                        
                        int refX = player.playerX;
                        int dir = 1 - 2 * player.facing;
                        
                        // Phase 3 is placed from the camera and is not mirrored by facing.
                        if (castLevel == 3)
                        {
                            refX = cameraX;
                            dir = 1;
                        }
                        
                        // The point's height is frameIndex * 360 / 13 + y offset; for example,
                        // frame 6 gives 166 + offset. Both that height and the height less pointHeight
                        // are tested against the monster's span, from posY - height to posY.
                        if (Math.abs(refX + attackRanges[castLevel - 1][k * 3 + 1] * dir
                                - actors[monsterIndex].posX) < (pointWidth + actors[monsterIndex].width)
                                / 2
                                && (frameIndex * 360 / 13
                                        + attackRanges[castLevel - 1][k * 3 + 2] >= actors[monsterIndex].posY
                                        - actors[monsterIndex].height && frameIndex * 360
                                        / 13 + attackRanges[castLevel - 1][k * 3 + 2] <= actors[monsterIndex].posY || frameIndex * 360
                                        / 13 + attackRanges[castLevel - 1][k * 3 + 2] - pointHeight >= actors[monsterIndex].posY
                                        - actors[monsterIndex].height && frameIndex * 360
                                        / 13 + attackRanges[castLevel - 1][k * 3 + 2] - pointHeight <= actors[monsterIndex].posY))
                        {
                            hitMonster(monsterIndex);
                        }
                    }
                    
                    return;
                case 13:
                    if (actors[monsterIndex].type < 13 || actors[monsterIndex].type == 18)
                    {
                        int[] liftHeights = { 50, 45, 0, 0, 60, 65, 90, 95, 110, 120 };
                        int carryWidth = 40;
                        int liftHeight = liftHeights[frameSequences[castLevel - 1][frameIndex * 3]];
                        int stepOffset = 0;
                        
                        if (castLevel > 1)
                            stepOffset = 7;
                        
                        // This is the same reach test as the carry code above. It only checks that
                        // the monster is at or below the lifted height.
                        if (Math.abs(player.playerX + (frameSequences[castLevel - 1][frameIndex * 3 + 1] + stepOffset * frameIndex) * (1 - 2 * player.facing) - actors[monsterIndex].posX) < (carryWidth + actors[monsterIndex].width) / 2
                                && groundY - liftHeight <= actors[monsterIndex].posY)
                        {
                            hitMonster(monsterIndex);
                        }
                    }
                    
                    return;
                case 14:
                    if (Math.abs(player.playerX - actors[monsterIndex].posX) < 60 + actors[monsterIndex].width / 2
                            && Math.abs(player.playerY - actors[monsterIndex].posY) < 40)
                    {
                        hitMonster(monsterIndex);
                    }
                    
                    return;
                case 15:
                    // Frames 2..9 of this move use the stat-based damage in hitMonster. Frames
                    // 21..24 use the type table instead.
                    if (frameIndex > 1 && frameIndex < 10)
                    {
                        if (Math.abs(player.playerX - actors[monsterIndex].posX) < 30 + (player.width + actors[monsterIndex].width)
                                / 2 && groundY - actors[monsterIndex].posY < 30)
                        {
                            hitMonster(monsterIndex);
                        }
                    } else if (frameIndex > 20 && frameIndex < 25)
                    {
                        // The point is 40 px in front of the player: +40 for facing 0 and -40 for
                        // facing 1.
                        if (Math.abs(player.playerX - (2 * player.facing - 1)
                                * 40 - actors[monsterIndex].posX) < 35)
                        {
                            hitMonster(monsterIndex);
                        }
                    }
            }
        }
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
				this.drawPanel(16775901, 13215083, 48, 160 + 5 * (this.animY - 25), 80, this.textHeight + 10);
				this.drawText(0, "\u80cc\u5305\u5df2\u6ee1.", 88, 160 + 5 * (this.animY - 25) + 5, Graphics.TOP | Graphics.HCENTER);
			} else if (this.animY == 30) {
				this.animY = 0;
			}
		} else if (this.gameState != 24 || this.pickupResult == 0) {
			return;
		}
		// Pickup banner: frames 4 to 6 slide the text in from x 275 to 95 while the item rises
		// from y 188 to 172, frame 7 holds at 164, and frames 8 and 9 move it off.
		if (this.pickupResult == 1 || this.pickupResult == 3) {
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
				this.graphics.drawImage(this.comboImages[0], 88, PANEL_HEIGHT - 8 * this.frameIndex, this.centerAnchor);
				// Values of 50 and above carry a coin amount offset by 100; lower values index
				// itemTextImages, so they must stay below 40.
				if (this.pickupReward >= 50) {
					this.drawText(0, "\u91d1\u5e01 " + (this.pickupReward - 100), 88, PANEL_HEIGHT - 8 * this.frameIndex - this.textHeight / 2,
							Graphics.TOP | Graphics.HCENTER);
				} else
					this.graphics.drawImage(this.itemTextImages[this.pickupReward], 88, PANEL_HEIGHT - 8 * this.frameIndex, this.centerAnchor);
			} else if (this.frameIndex == 7) {
				this.drawText(13041899, "\u83b7\u5f97\u7269\u54c1!", 88, 110, Graphics.BOTTOM | Graphics.HCENTER);
				this.graphics.drawImage(this.comboImages[0], 88, 164, this.centerAnchor);
				if (this.pickupReward >= 50) {
					this.drawText(0, "\u91d1\u5e01 " + (this.pickupReward - 100), 88, 164 - this.textHeight / 2, Graphics.TOP | Graphics.HCENTER);
				} else
					this.graphics.drawImage(this.itemTextImages[this.pickupReward], 88, 164, this.centerAnchor);
			} else if (this.frameIndex < 10) {
				this.drawText(13041899, "\u83b7\u5f97\u7269\u54c1!", 88 - 55 * (this.frameIndex - 8), 110, Graphics.BOTTOM | Graphics.HCENTER);
				this.graphics.drawImage(this.comboImages[0], 88, 164 + 5 * (this.frameIndex - 8), this.centerAnchor);
				if (this.pickupReward >= 50) {
					this.drawText(0, "\u91d1\u5e01 " + (this.pickupReward - 100), 88, 164 + 5 * (this.frameIndex - 8) - this.textHeight / 2,
							Graphics.TOP | Graphics.HCENTER);
				} else
					this.graphics.drawImage(this.itemTextImages[this.pickupReward], 88, 164 + 5 * (this.frameIndex - 8), this.centerAnchor);
			} else if (this.frameIndex == 10) {
				// Frame 10 ends the banner. Mode 3 saves storyPhase into savedStoryPhase and hands over to
				// state 19; stage 0 opens state 8.
				if (this.pickupResult == 3) {
					this.savedStoryPhase = this.storyPhase;
					this.storyPhase = 64;
					this.gameState = 19;
					this.eventStep = 10;
				} else if (this.stageIndex == 0) {
					this.gameState = 8;
					this.labels = this.loadStrings("MiniGame");
					this.roundEndTimer = 0;
					if (this.storyPhase < 5) {
						this.player.playerX = 480;
						this.player.facing = 0;
						// With playerX 480 the camera lands at 382, which puts the player 98 px from
						// the left edge.
						this.cameraX = this.player.playerX - 88 - 10;
						this.arenaStep = 4;
						this.fadeTimer = 0;
					}
				} else {
					this.gameState = 9;
				}
				this.player.state = 0;
				this.frameIndex = 0;
				this.pickupResult = 0;
				this.unloadImages(this.comboImages);
				this.pickupReward = 0;
			}
		}
	}

	protected int findPickupInReach() {
		// Pickup needs the player on the ground or in state 0 or 22; state 22 widens the reach by
		// 10 px on each side.
		if (this.player.playerY != this.groundY && this.player.state != 0 && this.player.state != 22)
			return -1;
		int reachBonus = 0;
		if (this.player.state == 22)
			reachBonus = 10;
		for (int i = 0; i < this.enemyCount; i++)
			if (this.actors[i] != null && this.actors[i].state == 102 && this.actors[i].type >= 0 && this.actors[i].actionId > 0
					&& this.actors[i].actionId <= 40)
				if (this.player.facing == 1 && this.player.playerX - this.actors[i].posX >= -reachBonus
						&& this.player.playerX - this.actors[i].posX < 40 + reachBonus || this.player.facing == 0 && this.actors[i].posX - this.player.playerX >= -reachBonus
								&& this.actors[i].posX - this.player.playerX < 40 + reachBonus) {
					// Item 40 carries a coin amount in dropGold, encoded with an offset of 100
					if (this.actors[i].actionId == 40)
						this.pickupReward = this.actors[i].dropGold + 100;
					else
						this.pickupReward = this.actors[i].actionId;
					return i;
				}

		return -1;
	}

	protected void drawPickup(int k) {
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
		} else if (this.actors[k].posX > this.stageWidth - 25) {
			this.actors[k].posX = this.stageWidth - 30;
		}

		this.drawImageRotated(this.itemImages[this.actors[k].actionId], this.actors[k].posX - this.cameraX, this.actors[k].posY, this.bottomCenterAnchor, 0);
	}

	protected void drawActorGauge(int k) {
		if (this.actors[k].state == 4 || this.actors[k].type == 14 || this.actors[k].type == 19)
			return;
		int curHP = this.actors[k].hp;
		int barWidth = 28;
		int barHeight = 3;
		if (this.actors[k].type > 7 && this.actors[k].type < 12 || this.actors[k].type == 17) {
			barWidth = 47;
			barHeight = 4;
		}
		// The bar hangs off the actor's back edge: facing 1 puts its right end 2 px inside the
		// right edge (posX + width/2 - barWidth - 2), facing 0 starts it at posX - width/2.
		int barX = this.actors[k].posX + (2 * this.actors[k].facing - 1) * this.actors[k].width / 2 - this.actors[k].facing * (barWidth + 2) - this.cameraX;
		int barY = this.actors[k].posY - this.actors[k].height - 15;
		this.fillRect(0, barX, barY, barWidth, barHeight);
		if (curHP < 0)
			curHP = 0;
		// maxHp is the full-health value and must not be zero. Example: hp 30,
		// maxHp 60, barWidth 28 gives a 14 px red fill, drawn only when wider than 1 px.
		if (curHP * barWidth / this.actors[k].maxHp > 1)
			this.fillRect(16711680, barX, barY, curHP * barWidth / this.actors[k].maxHp, barHeight);
		// Any health above zero keeps a 1 px red mark, so a nearly dead actor never shows an empty
		// bar.
		if (curHP > 0)
			this.fillRect(16711680, barX, barY, 1, barHeight);
	}

	protected void updateAndDrawMonster(int k) {
		if (this.actors[k] == null || this.actors[k].type < 0)
			return;
		if (this.gameState != 17 && this.gameState != 9 && this.gameState != 19 && this.gameState != 18 && this.gameState != 8 && this.gameState != 22
				&& this.gameState != 24 && this.gameState != 25)
			return;
		// States 100 and above are pickups, which drawPickup handles.
		if (this.actors[k].state >= 100)
			return;
		// lastState keeps the last non-zero state after the actor has returned to 0.
		if (this.actors[k].state != 0)
			this.actors[k].lastState = this.actors[k].state;

		if (this.actors[k].type == 11) {
			this.updateLastBoss(k);
			return;
		}
		int mirror = 0;
		int p = 0;

		int holdPosition = 1;

		// Actors hold their position while the player is in states 10, 11, 12 or 21 or the game is in state 25 or 18
		if (this.actors[k].state != 3 && this.actors[k].state != 4) {
			if (this.player.state != 10 && this.player.state != 11 && this.player.state != 12 && this.player.state != 21 && this.gameState != 25
					&& this.gameState != 18)
				holdPosition = 0;
		} else
			holdPosition = 0;
		if (this.actors[k].facing == 0)
			mirror = 1;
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
			frameCount = this.enemyActions[this.actors[k].type][p].length / 3;

		// A frame index left over from a longer animation is reset before it is used to index the
		// table.
		if (this.actors[k].frameIndex >= frameCount) {
			frame = 0;
			this.actors[k].frameIndex = 0;
		}

		// Table dx moves the actor toward +x when facing 0 and -x when facing 1; state 16 takes
		// the opposite direction.
		if (holdPosition == 0) {
			if (this.actors[k].state == 16 && this.actors[k].facing == 0) {
				this.actors[k].posX -= this.enemyActions[this.actors[k].type][p][frame * 3 + 1];
			} else if (this.actors[k].state == 16 && this.actors[k].facing == 1) {
				this.actors[k].posX += this.enemyActions[this.actors[k].type][p][frame * 3 + 1];
			} else if (this.actors[k].facing == 0) {
				this.actors[k].posX += this.enemyActions[this.actors[k].type][p][frame * 3 + 1];
			} else {
				this.actors[k].posX -= this.enemyActions[this.actors[k].type][p][frame * 3 + 1];
			}
			this.actors[k].posY = this.actors[k].posY + this.enemyActions[this.actors[k].type][p][frame * 3 + 2];
		}
		if (this.gameState == 9) {
			if (this.actors[k].posX < this.actors[k].width / 2)
				this.actors[k].posX = this.actors[k].width / 2 + 10;
			else if (this.actors[k].posX > this.stageWidth - (this.actors[k].width / 2))
				this.actors[k].posX = this.stageWidth - (this.actors[k].width / 2) - 10;
		}
		if (this.actors[k].posY > this.groundY)
			this.actors[k].posY = this.groundY;

		// The frame only advances when movement is allowed, so a held actor also freezes its
		// animation.
		if (holdPosition == 0)
			this.actors[k].frameIndex++;

		// When an animation ends the actor drops back to its rest height. State 21 goes on to
		// state 6, state 7 repeats, and every other state returns to 0.
		if (this.actors[k].frameIndex >= frameCount) {
			this.actors[k].frameIndex = 0;
			if (this.actors[k].type != 14 || this.actors[k].state != 7)
				this.actors[k].posY = this.groundY - this.actors[k].hoverHeight;
			if (this.actors[k].state == 21) {
				this.actors[k].state = 6;
				if (this.actors[k].type == 4 || this.actors[k].type == 5)
					this.loadImageSet(this.effectImages2, "skill3", 9, 16, 0);
			} else if (this.actors[k].state != 7) {
				this.actors[k].state = 0;
			}
			this.actors[k].lastDamage = 0;
		}
		if (this.actors[k].posY < this.groundY) {
			this.drawImageRotated(this.effectImages[11], this.actors[k].posX - this.cameraX, this.groundY - 3, this.bottomCenterAnchor, 0);
		}
		this.drawImageRotated(this.enemyImages[this.actors[k].type][this.enemyActions[this.actors[k].type][p][frame * 3]], this.actors[k].posX - this.cameraX,
				this.actors[k].posY - 3, this.bottomCenterAnchor, mirror);
		this.drawActorGauge(k);
		this.drawActorEffects(k);
		if (this.actors[k].state == 3) {
			int itemExist = 1;

			if (frame < 3 && this.actors[k].type != 14 && this.actors[k].type != 8)
				this.drawImageRotated(this.effectImages[itemExist + frame / 2], this.actors[k].posX - this.cameraX, this.actors[k].posY - this.actors[k].height
						/ 2, this.centerAnchor, mirror);

			if (this.actors[k].lastDamage > 0) {
				this.drawClippedImage(this.actors[k].posX - this.cameraX - 8, this.actors[k].posY - this.actors[k].height - this.actors[k].frameIndex * 10,
						this.effectImages[0], 80, 0, 11, 10);
				this.drawNumber(this.effectImages[0], this.actors[k].lastDamage, this.actors[k].posX - this.cameraX, this.actors[k].posY - this.actors[k].height
						- this.actors[k].frameIndex * 10, 8, 8, 10, 0);

			} else if (this.actors[k].type != 19)
				this.drawText(0xff0000, "\u514d\u75ab", this.actors[k].posX - this.cameraX, this.actors[k].posY - this.actors[k].height - this.actors[k].frameIndex * 10,
						Graphics.BOTTOM | Graphics.HCENTER);
		}
	}

	void drawActorEffects(int k) {
		int mirror = 0;
		int dirSign = -1;
		if (this.actors[k].facing != 1) {
			mirror = 1;
			dirSign = 1;
		}

		if (this.actors[k].effectTimer > 0) {
			if (this.actors[k].type == 0 && (this.actors[k].effectKind == 2 || this.actors[k].effectKind == 5)) {
				if (this.actors[k].effectKind == 2) {
					// Types 0 and 1 with effectKind 2 pause 500 ms on the last countdown tick. effectKind 5
					// or 6 stops the count while in state 9, and effectKind 9 counts only in state 0.
					if (this.actors[k].effectTimer == 1) {
						try {
							Thread.sleep(500);
						} catch (Exception e) {
						}
					}
					this.actors[k].effectTimer--;
				} else if (this.actors[k].effectKind == 5)
					if (this.actors[k].state != 9)
						this.actors[k].effectTimer--;
			} else if (this.actors[k].type == 1 && (this.actors[k].effectKind == 2 || this.actors[k].effectKind == 6)) {
				if (this.actors[k].effectKind == 2) {
					if (this.actors[k].effectTimer == 1) {
						try {
							Thread.sleep(500);
						} catch (Exception e) {
						}
					}
					this.actors[k].effectTimer--;
				} else if (this.actors[k].effectKind == 6)
					if (this.actors[k].state != 9)
						this.actors[k].effectTimer--;
			} else if (this.actors[k].effectKind == 9 && this.actors[k].state == 0 || this.actors[k].effectKind != 9)
				this.actors[k].effectTimer--;
		} else if (this.actors[k].state == 21) {
			int effectX = this.actors[k].posX;
			int effectY = this.actors[k].posY - this.actors[k].height / 2;
			if (this.actors[k].type == 3) {
				effectY = this.actors[k].posY - 10;
			}
			// Anchor 10 is VCENTER|RIGHT and 6 is VCENTER|LEFT, so the plain copy and the mirrored
			// copy meet at the same point and form one symmetric effect that cycles through 6
			// images.
			this.drawImageRotated(this.effectImages2[this.actors[k].frameIndex % 6], effectX - this.cameraX, effectY, Graphics.VCENTER | Graphics.RIGHT, 0);
			this.drawImageRotated(this.effectImages2[this.actors[k].frameIndex % 6], effectX - this.cameraX, effectY, Graphics.VCENTER | Graphics.LEFT, 1);
		}
		if (this.attackParts[this.actors[k].type].length <= this.actors[k].frameIndex)
			return;

		if (this.actors[k].state != 5 && this.actors[k].state != 9)
			return;

		// Each part is (image, dx, dy, origin mode)
		for (int i = 0; i < this.attackParts[this.actors[k].type][this.actors[k].frameIndex].length / 4; i++) {
			// Origin modes 0 to 3 overwrite this actor's shotOriginX and shotOriginY; mode 4 keeps the x
			// left from an earlier part or call. A sign set by mode 2 or 3 also carries over to
			// the parts after it.
			if (this.attackParts[this.actors[k].type][this.actors[k].frameIndex][i * 4 + 3] == 0) {
				this.shotOriginX[k] = this.actors[k].posX;
				this.shotOriginY[k] = this.groundY;
			} else if (this.attackParts[this.actors[k].type][this.actors[k].frameIndex][i * 4 + 3] == 1) {
				this.shotOriginX[k] = this.actors[k].posX;
				this.shotOriginY[k] = this.actors[k].posY;
			} else if (this.attackParts[this.actors[k].type][this.actors[k].frameIndex][i * 4 + 3] == 2) {
				this.shotOriginX[k] = this.player.playerX;
				dirSign = 1 - 2 * this.player.facing;
				this.shotOriginY[k] = this.groundY;
			} else if (this.attackParts[this.actors[k].type][this.actors[k].frameIndex][i * 4 + 3] == 3) {
				this.shotOriginX[k] = this.player.playerX;
				dirSign = 1 - 2 * this.actors[k].facing;
				this.shotOriginY[k] = this.groundY;
			} else if (this.attackParts[this.actors[k].type][this.actors[k].frameIndex][i * 4 + 3] == 4) {
				this.shotOriginY[k] = this.groundY;
			}

			this.drawImageRotated(this.enemyImages[this.actors[k].type][this.attackParts[this.actors[k].type][this.actors[k].frameIndex][i * 4]],
					this.shotOriginX[k] + this.attackParts[this.actors[k].type][this.actors[k].frameIndex][i * 4 + 1] * dirSign - this.cameraX,
					this.shotOriginY[k] + this.attackParts[this.actors[k].type][this.actors[k].frameIndex][i * 4 + 2], this.bottomCenterAnchor, mirror);
		}
	}

	void drawMonsterShots(int k) {
		int mirror = 0;
		if (this.actors[k].facing != 1)
			mirror = 1;

		// The factor 1 - 2 * facing is +1 for facing 0 and -1 for facing 1. The start point is
		// fixed at frame 0, and the shot then moves 15 px per frame.
		if (this.actors[k].type == 1 && this.actors[k].state == 6) {
			if (this.actors[k].frameIndex == 0)
				this.shotOriginX[k] = this.actors[k].posX + 20 * (1 - 2 * this.actors[k].facing);
			else if (this.actors[k].frameIndex > 0)
				this.drawImageRotated(this.enemyImages[1][10], this.shotOriginX[k] - this.cameraX + this.actors[k].frameIndex * 15 * (1 - 2 * this.actors[k].facing), this.groundY, this.bottomCenterAnchor,
						mirror);

		} else if (this.actors[k].type == 3 && this.actors[k].state == 6) {
			// Falls 15 px per frame and is pinned to the ground from frame 4 on.
			int shotY = this.actors[k].posY + this.actors[k].frameIndex * 15;
			if (this.actors[k].frameIndex > 3)
				shotY = this.groundY;
			this.drawImageRotated(this.enemyImages[3][9], this.actors[k].posX - this.cameraX + (this.actors[k].frameIndex * 10 + 25) * (1 - 2 * this.actors[k].facing), shotY,
					this.bottomCenterAnchor, mirror);
		} else if (this.actors[k].type == 4 && this.actors[k].state == 6)
			this.drawImageRotated(this.effectImages2[9 + this.frameSequences[0][this.actors[k].frameIndex * 3]], this.actors[k].posX - this.cameraX
					+ this.frameSequences[0][this.actors[k].frameIndex * 3 + 1] * (1 - 2 * this.actors[k].facing), this.groundY + this.frameSequences[0][this.actors[k].frameIndex * 3 + 2],
					this.bottomCenterAnchor, mirror);

		else if (this.actors[k].type == 5 && this.actors[k].state == 6) {
			this.drawImageRotated(this.effectImages2[9 + this.frameSequences[1][this.actors[k].frameIndex * 3]], this.actors[k].posX - this.cameraX
					+ (this.frameSequences[1][this.actors[k].frameIndex * 3 + 1] + 7 * this.actors[k].frameIndex) * (1 - 2 * this.actors[k].facing), this.groundY
					+ this.frameSequences[1][this.actors[k].frameIndex * 3 + 2], this.bottomCenterAnchor, mirror);
		} else if (this.actors[k].type == 5 && this.actors[k].state == 7) {
			// Drains the player and feeds the actor while this state lasts
			this.player.hp -= 3;
			this.actors[k].hp += 3;
			this.player.state = 23;
			this.frameIndex = this.actors[k].frameIndex;
			this.drawImageRotated(this.enemyImages[5][1 + (this.actors[k].frameIndex + 1) % 2], this.actors[k].posX - this.cameraX, this.actors[k].posY - 3, this.bottomCenterAnchor, mirror);
		} else if (this.actors[k].type == 8 && this.actors[k].state == 6) {
			if (this.actors[k].frameIndex >= 3 && this.actors[k].frameIndex <= 16) {
				// Fourteen rows of five column heights, one row for each of frames 3 to 16. Each
				// column is 13 px per step, clipped from a 14 px wide image, and the columns sit
				// 15 px apart starting 65 px ahead.
				byte columnHeights[] = { 0, 0, 1, 0, 1, 1, 0, 2, 1, 2, 2, 1, 3, 1, 3, 3, 2, 4, 2, 4, 3, 2, 3, 3, 4, 4, 3, 2, 2, 3,
						4, 3, 1, 3, 3, 3, 4, 1, 4, 2, 2, 4, 0, 3, 1, 1, 2, 0, 2, 0, 0, 2, 1, 2, 1, 1, 1, 1, 2, 0, 1, 0,
						0, 2, 1, 0, 0, 0, 1, 0 };
				int row = this.actors[k].frameIndex - 3;
				for (int i = 0; i < 5; i++)
					if (columnHeights[row * 5 + i] > 0) {
						this.drawClippedImage(this.actors[k].posX - this.cameraX + (65 + i * 15) * (1 - 2 * this.actors[k].facing), this.groundY - 2 - 13 * columnHeights[row * 5 + i],
								this.enemyImages[8][6], 0, 0, 14, 13 * columnHeights[row * 5 + i]);
					}

			}
		} else if (this.actors[k].type == 9 && this.actors[k].state == 6) {
			if (this.actors[k].frameIndex < 8)
				for (int i = 0; i < this.attackParts[9][this.actors[k].frameIndex].length / 4; i++)
					this.drawImageRotated(this.enemyImages[9][this.attackParts[9][this.actors[k].frameIndex][i * 4]], this.actors[k].posX
							+ this.attackParts[9][this.actors[k].frameIndex][i * 4 + 1] * (1 - 2 * this.actors[k].facing) - this.cameraX, this.actors[k].posY
							+ this.attackParts[9][this.actors[k].frameIndex][i * 4 + 2], this.bottomCenterAnchor, mirror);
			else if (this.actors[k].frameIndex < 11) {
				// Frames 8 to 10 move the shot 10 px outward and 15 px down per frame, starting 80
				// px above the ground.
				int shotDx = 100 + (this.actors[k].frameIndex - 8) * 10;
				int startY = this.groundY - 80;
				this.drawImageRotated(this.enemyImages[9][10], this.actors[k].posX - this.cameraX + shotDx * (1 - 2 * this.actors[k].facing),
						startY + (this.actors[k].frameIndex - 8) * 15, this.centerAnchor, mirror);
			} else {

				byte pieceOffsets[] = { 0, 0, 30, 60, 70, 20 };
				// Rows of four images, one row per piece, picked by frameIndex - 11, so this only
				// holds for frames 11 to 14.
				byte pieceImages[] = { 10, 24, 25, 12, 24, 25, 9, 11, 10, 10, 24, 25 };
				for (int i = 0; i < 3; i++)
					this.drawImageRotated(this.enemyImages[9][pieceImages[i * 4 + this.actors[k].frameIndex - 11]],
							this.actors[k].posX - this.cameraX + (120 - pieceOffsets[i * 2]) * (1 - 2 * this.actors[k].facing), this.groundY - 90 + pieceOffsets[i * 2 + 1], this.centerAnchor, mirror);
			}
		} else if (this.actors[k].type == 10 && this.actors[k].state == 6) {
			// Fixes the target on the player's x at frame 2 and strikes there from frame 3 on.
			if (this.actors[k].frameIndex == 2)
				this.shotOriginX[k] = this.player.playerX;
			if (this.actors[k].frameIndex > 2)
				this.drawImageRotated(this.enemyImages[10][10], this.shotOriginX[k] - this.cameraX, this.groundY + 7, this.bottomCenterAnchor, mirror);
		}
	}

	public void drawTextAt(int color, String text, int x, int y, int anchor) {
		this.drawText(color, text, x, y, anchor);
	}

	/**
	 * Solid outer border with a dotted border 2 px inside it; the stroke is set back to SOLID so
	 * later drawing is not dotted.
	 */
	void drawPanel(int fillColor, int borderColor, int x, int y, int w, int h) {
		this.graphics.setColor(fillColor);
		this.graphics.fillRect(x, y, w, h);
		this.graphics.setColor(borderColor);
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

	public void drawText(int color, String text, int x, int y, int anchor) {
		this.graphics.setColor(color);
		this.graphics.drawString(text, x, y, anchor);
	}

    /**
     * The line runs from x - width/2 to x + width/2 inclusive, so width 4 and width 5 both cover 5
     * pixels, x - 2 to x + 2.
     */
    public void drawHLine(int color, int x, int y, int width)
    {
        graphics.setColor(color);
        graphics.drawLine(x - (width / 2), y, x + (width / 2), y);
    }

    public void drawCircle(int color, int x, int y, int size)
    {
        graphics.setColor(color);
        graphics.drawArc(x - (size / 2), y - (size / 2), size, size, 0, 360);
    }

    public void fillCircleOutlined(int outlineColor, int fillColor, int x, int y, int size)
    {
        graphics.setColor(fillColor);
        graphics.fillArc(x - (size / 2), y - (size / 2), size, size, 0, 360);
        // The outline is drawn after the fill so it stays visible on top.
        drawCircle(outlineColor, x, y, size);
    }

    public void drawRect(int color, int x, int y, int width, int height)
    {
        graphics.setColor(color);
        graphics.drawRect(x, y, width, height);
    }

    public void fillRect(int color, int x, int y, int width, int height)
    {
        graphics.setColor(color);
        graphics.fillRect(x, y, width, height);
    }

    // 填充圓角矩形
    public void fillRoundRect(int color, int x, int y, int width, int height, int arcWidth, int arcHeight)
    {
        graphics.setColor(color);
        graphics.fillRoundRect(x, y, width, height, arcWidth, arcHeight);
    }

    // 繪製圓角矩形
    public void drawDottedRoundRect(int color, int x, int y, int width, int height, int arcWidth, int arcHeight)
    {
        graphics.setColor(color);
        graphics.setStrokeStyle(Graphics.DOTTED);
        graphics.drawRoundRect(x, y, width, height, arcWidth, arcHeight);
        // Stroke goes back to SOLID so later draws are not dotted; a caller's earlier stroke style
        // is not kept.
        graphics.setStrokeStyle(Graphics.SOLID);
    }

    /**
     * Shows the width by height region of img starting at (srcX, srcY) at screen point (x, y). The
     * whole image is offset so that region lands under the clip. The clip is then reset to a fixed
     * 176 by 220 area, so a clip set by the caller does not survive this call.
     */
    protected void drawClippedImage(int x, int y, Image img, int srcX, int srcY, int width, int height)
    {
        graphics.setClip(x, y, width, height);
        graphics.drawImage(img, x - srcX, y - srcY, Graphics.LEFT|Graphics.TOP);
        graphics.setClip(0, 0, PANEL_WIDTH, PANEL_HEIGHT);
    }

    /**
     * Draws num from a horizontal digit strip. Digit d is cut from x = d * glyphWidth, glyphWidth
     * wide and glyphHeight tall. pitch is the step between digit positions.
     */
    void drawNumber(Image digits, int num, int x, int yTop, int pitch, int glyphWidth, int glyphHeight, int alignRight)
    {
        int i = 0;

        // alignRight == 0 draws up to five digits left-aligned at x. Each missing leading digit
        // sets i to pull the rest left. For num = 42, pitch = 8, x = 100, i ends at -24,
        // so the tens go at 100 and the ones at 108. Values above 99999 show only their last five
        // digits.
        if(alignRight == 0) {
            if(num > 9999)
                drawClippedImage(x, yTop, digits, (num / 10000 % 10) * glyphWidth, 0, glyphWidth, glyphHeight);
            else i = -pitch;

            if(num > 999 )
                drawClippedImage((x + (1 * pitch)) + i, yTop, digits, (num / 1000 % 10) * glyphWidth, 0, glyphWidth, glyphHeight);
            else i = -(2 * pitch);

            if(num > 99  )
                drawClippedImage((x + (2 * pitch)) + i, yTop, digits, (num / 100 % 10) * glyphWidth, 0, glyphWidth, glyphHeight);
            else i = -(3 * pitch);

            if(num > 9   )
                drawClippedImage((x + (3 * pitch)) + i, yTop, digits, (num / 10 % 10) * glyphWidth, 0, glyphWidth, glyphHeight);
            else i = -(4 * pitch);

            drawClippedImage((x + (4 * pitch)) + i, yTop, digits, (num % 10) * glyphWidth, 0, glyphWidth, glyphHeight);
        }
        else { // alignRight != 0 以 x 為右緣，由個位數向左逐位繪製
            // Draws up to six digits, ones first. For num = 42, pitch = 8, x = 100, the
            // ones go at 92 and the tens at 84. Values above 999999 show only their last six
            // digits.
            drawClippedImage(x - pitch, yTop, digits, (num % 10) * glyphWidth, 0, glyphWidth, glyphHeight);
            if(num > 9       ) drawClippedImage(x - (2 * pitch), yTop, digits, (num / 10 % 10) * glyphWidth, 0, glyphWidth, glyphHeight);
            if(num > 99      ) drawClippedImage(x - (3 * pitch), yTop, digits, (num / 100 % 10) * glyphWidth, 0, glyphWidth, glyphHeight);
            if(num > 999     ) drawClippedImage(x - (4 * pitch), yTop, digits, (num / 1000 % 10) * glyphWidth, 0, glyphWidth, glyphHeight);
            if(num > 9999    ) drawClippedImage(x - (5 * pitch), yTop, digits, (num / 10000 % 10) * glyphWidth, 0, glyphWidth, glyphHeight);
            if(num > 99999   ) drawClippedImage(x - (6 * pitch), yTop, digits, (num / 100000 % 10) * glyphWidth, 0, glyphWidth, glyphHeight);
        }
    }

    /**
     * angle is an index 0 to 7 into the Sprite transforms, not degrees. Any other value leaves
     * transform at 0, which is TRANS_NONE.
     */
    public void drawImageRotated(Image img, int x, int y, int anchor, int angle)
    {
        if (img == null) return;

        int transform = 0;
        if (angle == 0) {
            transform = Sprite.TRANS_NONE;
            graphics.drawImage(img, x, y, anchor);

        } else if (angle == 1) {
            transform = Sprite.TRANS_MIRROR;

        } else if (angle == 2) {
            transform = Sprite.TRANS_ROT90;

        } else if (angle == 3) {
            transform = Sprite.TRANS_ROT180;

        } else if (angle == 4) {
            transform = Sprite.TRANS_ROT270;

        } else if (angle == 5) {
            transform = Sprite.TRANS_MIRROR_ROT90;

        } else if (angle == 6) {
            transform = Sprite.TRANS_MIRROR_ROT180;

        } else if (angle == 7) {
            transform = Sprite.TRANS_MIRROR_ROT270;
        }
        graphics.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor);
    }

    /**
     * Draws the j by k image region relative to an anchor point, at (screenX - x, screenY - y).
     * Angles above 7 are ignored.
     */
    public void drawImageAnchored(Image img, int x, int y, int j, int k, int angle, int screenX, int screenY, int anchor)
    {
        if ((img == null) || (angle > 7)) return;
        int cx = 0;
        int cy = 0;

        // cx and cy are the offsets from the anchor point to the region's top-left corner. An
        // unlisted anchor keeps 0, 0, which is top-left. For TOP|HCENTER with j = 24, the region
        // starts 12 px left of the point.
        switch (anchor) {
            case Graphics.LEFT | Graphics.TOP:
                cx = 0;
                cy = 0;
                break;
            case Graphics.TOP | Graphics.HCENTER:
                cx = j / 2;
                cy = 0;
                break;
            case Graphics.RIGHT | Graphics.TOP:
                cx = j;
                cy = 0;
                break;
            case Graphics.LEFT | Graphics.VCENTER:
                cx = 0;
                cy = k / 2;
                break;
            case Graphics.RIGHT | Graphics.VCENTER:
                cx = j;
                cy = k / 2;
                break;
            case Graphics.LEFT | Graphics.BOTTOM:
                cx = 0;
                cy = k;
                break;
            case Graphics.BOTTOM | Graphics.VCENTER:
                cx = j;
                cy = k / 2;
                break;
            case Graphics.RIGHT | Graphics.BOTTOM:
                cx = j;
                cy = k;
                break;
            case Graphics.BOTTOM | Graphics.HCENTER:
                cx = j / 2;
                cy = k;
                break;
            default: break;
        }
        int x1 = (screenX - x) - cx;
        int y1 = (screenY - y) - cy;
        // The clip limits drawing to the j by k box. The image is passed anchor 0, which MIDP
        // treats as TOP|LEFT, because cx and cy already applied the anchor.
        graphics.setClip(x1, y1, j, k);
        drawImageRotated(img, x1, y1, 0, angle);
        graphics.setClip(0, 0, PANEL_WIDTH, PANEL_HEIGHT);
    }

    /**
     * Acts only on an idle enemy (state 0). When rollChance on its aggression returns 1, the enemy
     * turns to the player and picks an action; otherwise it moves.
     */
    void tryAttack(int n)
    {
        if (actors[n].state == 0) {
            if (rollChance(actors[n].aggression) == 1) {
                faceTarget(n);
                updateEnemyBehavior(n);
            } else moveEnemy(n);
        }
    }

    void updateEnemyAI(int n)
    {
        // State 4 is the grab state set below. An enemy in it gets no AI until its state changes.
        if (actors[n].state == 4) return;

        if (actors[n] != null) {
            // Only types 0 to 19 with state at most 100 get AI. A state above 100 is skipped,
            // which case 6 relies on when it reuses actors[0].
            if (actors[n].type >= 0 && actors[n].state <= 100 && actors[n].type < 20 ) {
                if (actors[n].type >= 13 && actors[n].type < 18 )
                    return;

                // No enemy makes a decision while the player is casting.
                if (player.specialMode)
                    return;
                switch (actors[n].type) {
                    case 0:
                        // Counter for type 0: only while the player is in state 7 at shared frame
                        // 18 or 19, and 46 to 69 px away horizontally.
                        if (player.state == 7 &&
                                frameIndex < 20 && frameIndex > 17 &&
                                Math.abs(player.playerX - actors[n].posX) > 45
                                && Math.abs(player.playerX - actors[n].posX) < 70 && actors[n].state != 9)
                        {
                            if (rollChance(60) == 1) {
                                actors[n].state = 9;
                                actors[n].frameIndex = 3;
                                actors[n].effectKind = 2;
                                actors[n].effectTimer = 2;
                                actors[n].lastState = 9;
                                player.state = 24;
                                // frameIndex is reset to 0 so the player's new state starts from
                                // its first frame.
                                frameIndex = 0;
                            } else {
                                moveEnemy(n);
                                tryAttack(n);
                            }
                        } else {
                            moveEnemy(n);
                            tryAttack(n);
                        }
                        break;
                    case 7:
                        // hp must be nonzero for type 7, because maxHp is divided by
                        // it without the + 1 that types 4 and 5 add. A zero throws
                        // ArithmeticException; the same holds for type 2 below.
                        if (actors[n].state < 3 && ((actors[n].maxHp / actors[n].hp) > 3)) {
                            if (Math.abs(player.playerX - actors[n].posX) < 35) {
                                // The grab snaps the enemy onto the player's X and puts both into
                                // held states: enemy 4, player 3.
                                actors[n].posX = player.playerX;
                                actors[n].state = 4;
                                actors[n].frameIndex = 0;
                                player.state = 3;
                                frameIndex = 0;
                            } else updateEnemyAttackState(n);
                        } else updateEnemyAttackState(n);
                        break;
                    case 3:
                        // For type 3, slot 3 starts state 21 only when it is more than 130 px from
                        // the player, on screen (posX - cameraX strictly between 0 and 176) and
                        // facing the player.
                        if (n == 3) {
                            if (Math.abs(player.playerX - actors[n].posX) > 200)
                                updateEnemyAttackState(n);
                            else if (Math.abs(player.playerX - actors[n].posX) > 130
                                    && (actors[n].posX - cameraX) > 0 && (actors[n].posX - cameraX) < PANEL_WIDTH
                                    && ((actors[n].posX > player.playerX && actors[n].facing == 1)
                                    || (actors[n].posX < player.playerX && actors[n].facing == 0))) {
                                if (rollChance(5) == 1 && actors[n].state == 0 ) {
                                    actors[n].state = 21;
                                    actors[n].frameIndex = 0;
                                } else {
                                    if (actors[n].state != 21 && actors[n].state != 6)
                                        actors[n].state = 0;
                                }
                            } else if (actors[n].state != 21 && actors[n].state != 6)
                                updateEnemyAttackState(n);
                        } else updateEnemyAttackState(n);
                        break;
                    case 5:
                        if (n == 3) {
                            if (Math.abs(player.playerX - actors[n].posX) > 200)
                                tryAttack(n);
                            else if (Math.abs(player.playerX - actors[n].posX) > actors[n].aggroRange
                                    && (actors[n].posX - cameraX) > 0 && (actors[n].posX - cameraX) < PANEL_WIDTH) {
                                if (rollChance(5) == 1 && actors[n].state == 0) {
                                    actors[n].state = 21;
                                    actors[n].frameIndex = 0;
                                } else {
                                    if (actors[n].state != 21 && actors[n].state != 6)
                                        actors[n].state = 0;
                                }
                            } else if (actors[n].state != 21 && actors[n].state != 6)
                                tryAttack(n);
                        } else {
                            if (actors[n].state == 7) {
                                // A holding enemy (state 7) lets go once maxHp / (hp
                                // + 1) drops below 2. It returns to state 5 one pixel above
                                // groundY.
                                if ((actors[n].maxHp / (actors[n].hp + 1)) < 2) {
                                    actors[n].state = 5;
                                    actors[n].frameIndex = 0;
                                    actors[n].hoverHeight = 1;
                                    actors[n].posY = groundY - actors[n].hoverHeight;
                                }
                            } else {
                                if ((actors[n].state == 5 || actors[n].state == 9)
                                        && (actors[n].maxHp / (actors[n].hp + 1)) > 2
                                        && player.state != 23 && Math.abs(player.playerX - actors[n].posX) < 40) {
                                    if (actors[n].facing == player.facing) {
                                        // 1 - facing * 2 turns facing 0 into +1 and facing 1 into
                                        // -1. The enemy goes 8 px ahead of a player facing the
                                        // same way, or 3 px when they face each other; a player
                                        // facing 0 at X 100 gives 108 or 103.
                                        actors[n].posX = player.playerX + 8 * (1 - (player.facing * 2));
                                    } else {
                                        actors[n].posX = player.playerX + 3 * (1 - (player.facing * 2));
                                    }
                                    // While holding, the enemy is raised 6 px above the player's
                                    // Y.
                                    actors[n].posY = player.playerY - 6;
                                    actors[n].state = 7;
                                    actors[n].frameIndex = 0;
                                    player.state = 23;
                                    frameIndex = 0;
                                } else
                                    if (actors[n].state != 7) tryAttack(n);
                            }
                        }
                        break;
                    case 2:
                        if ((actors[n].state == 5 || actors[n].state == 9)
                                && (actors[n].maxHp / actors[n].hp) > 3
                                && Math.abs(player.playerX - actors[n].posX) < 40 ) {
                            actors[n].posX = player.playerX;
                            actors[n].state = 4;
                            actors[n].frameIndex = 5;
                            player.state = 3;
                            frameIndex = 0;
                        } else tryAttack(n);
                        break;
                    case 6:
                        if (n == 3) {
                            if (Math.abs(player.playerX - actors[n].posX) > 200)
                                tryAttack(n);
                            else if (Math.abs(player.playerX - actors[n].posX) > actors[n].aggroRange
                                    && (actors[n].posX - cameraX) > 0 && (actors[n].posX - cameraX) < PANEL_WIDTH) {
                                // Slot 3 of type 6 brings actors[0] back only when its state is
                                // above 100, which this AI skips. actors[0] restarts at state 0
                                // with hp copied from its maxHp.
                                if (rollChance(5) == 1 && actors[n].state == 0 && actors[0].state > 100) {
                                    actors[n].state = 6;
                                    actors[n].frameIndex = 0;
                                    actors[0].state = 0;
                                    actors[0].hp = actors[0].maxHp;
                                    // Places actors[0] 70 px in front of the summoner: posX 200
                                    // facing 0 gives 270, and facing 1 gives 130.
                                    actors[0].posX = actors[n].posX + (1 - 2 * actors[n].facing) * 70;
                                } else {
                                    if (actors[n].state != 21 && actors[n].state != 6)
                                        tryAttack(n);
                                }
                            } else {
                                if (actors[n].state != 21 && actors[n].state != 6)
                                    tryAttack(n);
                            }
                        } else tryAttack(n);
                        break;
                    case 8:
                        if (actors[n].state == 3 && rollChance(5) == 1) {
                            actors[n].state = 6;
                            actors[n].frameIndex = 0;
                        } else if (actors[n].state == 0) {
                            if (rollChance(actors[n].aggression) == 1) {
                                faceTarget(n);
                                if (actors[n].state != 6) {
                                    if (rollChance(3) == 1 && actors[n].state == 0
                                            && Math.abs(player.playerX - actors[n].posX) > actors[n].aggroRange) {
                                        actors[n].state = 6;
                                        actors[n].frameIndex = 0;
                                    } else updateEnemyBehavior(n);
                                }
                            } else moveEnemy(n);
                        }
                        break;
                    case 9:
                        // When the player is within 50 px and near a screen edge (X under 50 or
                        // over stageWidth - 50, i.e. 302), the enemy moves away. It uses state 2
                        // with facing 0 or state 1 with facing 1, the same pairing moveEnemy uses.
                        if ((Math.abs(player.playerX - actors[n].posX) < 50) && actors[n].state != 5 && actors[n].state != 9 && actors[n].state != 6) {
                            if (player.playerX < 50) {
                                actors[n].facing = 0;
                                actors[n].state = 2;
                            } else if (player.playerX > (stageWidth - 50)) {
                                actors[n].facing = 1;
                                actors[n].state = 1;
                            } else moveEnemy(n);
                        } else {
                            if (actors[n].state == 0) {
                                faceTarget(n);
                                // Distance bands: 101 to 149 px may start state 6, while 146 to
                                // 209 or under 100 px may start state 5. At 146 to 149 px, state 6
                                // is tried first.
                                if (rollChance(5) == 1 && Math.abs(player.playerX - actors[n].posX) > 100 && Math.abs(player.playerX - actors[n].posX) < 150 ) {
                                    actors[n].state = 6;
                                    actors[n].frameIndex = 0;
                                } else if (rollChance(5) == 1 &&
                                        ((Math.abs(player.playerX - actors[n].posX) > 145 && Math.abs(player.playerX - actors[n].posX) < 210)
                                                || Math.abs(player.playerX - actors[n].posX) < 100)) {
                                    actors[n].state = 5;
                                    actors[n].frameIndex = 0;
                                }
                                // moveEnemy only acts on state 0 with frameIndex 0, so a state
                                // just set above is left as is.
                                moveEnemy(n);
                            } else {
                                moveEnemy(n);
                                tryAttack(n);
                            }
                        }
                        break;
                    case 10:
                        if (actors[n].state == 0 && Math.abs(player.playerX - actors[n].posX) < 100) {
                            faceTarget(n);
                            if (rollChance(5) == 1) {
                                actors[n].state = 6;
                                actors[n].frameIndex = 0;
                            } else moveEnemy(n);
                        } else {
                            moveEnemy(n);
                            tryAttack(n);
                        }
                        break;
                    case 11:
                        if (rollChance(actors[n].aggression) == 1) {
                            // Player states 10 to 16 force this enemy back to idle with damage
                            // cleared.
                            if (player.state < 10 || player.state >= 17) {
                                if (Math.abs(player.playerX - actors[n].posX) < 75) {
                                    // Within 75 px, the enemy advances one step per roll through
                                    // states 5, 6 and 7.
                                    if (actors[n].state == 5 && rollChance(70) == 1) {
                                        actors[n].state = 6;
                                    } else if (actors[n].state == 6 && rollChance(50) == 1) {
                                        actors[n].state = 7;
                                    } else if (actors[n].state == 0 && rollChance(80) == 1) {
                                        faceTarget(n);
                                        actors[n].state = 5;
                                        actors[n].damage = 0;
                                        actors[n].frameIndex = 0;
                                    } else if (actors[n].state == 21 || !(actors[n].posX < 50 || actors[n].posX > (stageWidth - 50))) {
                                        if (actors[n].state == 0) {
                                            actors[n].state = 16;
                                            actors[n].frameIndex = 0;
                                        }
                                    } else {
                                        actors[n].state = 21;
                                        actors[n].frameIndex = 0;
                                        actors[n].posY = groundY;
                                    }
                                } else {
                                    if (actors[n].state != 21 && actors[n].state == 0 && rollChance(5) == 1) {
                                        faceTarget(n);
                                        actors[n].state = 21;
                                        actors[n].frameIndex = 0;
                                    } else moveEnemy(n);
                                }
                            } else {
                                actors[n].state = 0;
                                actors[n].damage = 0;
                                actors[n].frameIndex = 0;
                            }
                        } else moveEnemy(n);
                        break;
                    case 18:
                        updateEnemyPatrol(n);
                        break;
                    case 4:
                        if ((actors[n].state == 5 || actors[n].state == 9)
                                && (actors[n].maxHp / (actors[n].hp + 1)) > 3
                                && Math.abs(player.playerX - actors[n].posX) < 30 ) {
                            actors[n].posX = player.playerX;
                            actors[n].state = 4;
                            actors[n].frameIndex = 0;
                            player.state = 3;
                            frameIndex = 0;
                            break;
                        }
                        // 未觸發抓取時，落入 case 1 的共用處理
                    case 1:
                        // Type 4 also reaches here after a failed grab. The counter branch below
                        // tests type == 1, so it applies only to type 1.
                        if (n == 3) {
                            if (Math.abs(player.playerX - actors[n].posX) > 90
                                    && (actors[n].posX - cameraX) > 0 && (actors[n].posX - cameraX) < PANEL_WIDTH) {
                                // Slot 3 enters state 21 only when hp is positive.
                                if (rollChance(5) == 1 && actors[n].state == 0 && actors[n].hp > 0) {
                                    actors[n].state = 21;
                                    actors[n].frameIndex = 0;
                                } else if (actors[n].state != 21 && actors[n].state != 6) {
                                    actors[n].state = 0;
                                } else tryAttack(n);
                            } else if (actors[n].state != 21 && actors[n].state != 6)
                                tryAttack(n);
                        } else if (frameIndex == 1 && actors[n].type == 1 && player.state == 8
                                && Math.abs(player.playerX - actors[n].posX) > 65 && Math.abs(player.playerX - actors[n].posX) < 85
                                && actors[n].state != 9) {
                            faceTarget(n);
                            actors[n].state = 9;
                            actors[n].frameIndex = 0;
                            actors[n].effectKind = 2;
                            actors[n].effectTimer = 2;
                            actors[n].lastState = 9;
                            player.state = 25;
                            frameIndex = 0;
                        } else tryAttack(n);
                        break;
                    case 12:
                        updateEnemyAttackState(n);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    void faceTarget(int n)
    {
        // Equal X keeps the current facing; 0 faces right and 1 faces left.
        if (actors[n].posX < player.playerX) actors[n].facing = 0;
        else if (actors[n].posX > player.playerX) actors[n].facing = 1;
    }

    /**
     * Chooses the next movement state for an idle enemy on frame 0. Any other state or frame is
     * left alone.
     */
    void moveEnemy(int n)
    {
        int targetX = 0;

        // When rollChance on level returns 0, the enemy skips this tick.
        if (rollChance(actors[n].level) == 0) return;

        if (actors[n].state == 0 && actors[n].frameIndex == 0) {
            targetX = player.playerX;

            // lastState 3 may start an attack: state 5 for type 11, else state 9. lastState 5 or 9
            // always goes to state 16.
            if (actors[n].lastState == 3 && rollChance(50) == 1) {
                if (actors[n].type == 11)
                    actors[n].state = 5;
                else
                    actors[n].state = 9;
                actors[n].frameIndex = 0;
            } else if (actors[n].lastState == 5 || actors[n].lastState == 9) {
                actors[n].state = 16;
                actors[n].frameIndex = 0;
            } else if (aliveEnemies <= 1) {
                // Far away means more than attackReach + 20 px; with attackReach 6, that is beyond 26
                // px.
                if (Math.abs((actors[n].posX - targetX)) > (actors[n].attackReach + 20)) {
                    // Past stageWidth minus half its width, the enemy always turns back (state
                    // 1). Otherwise rollChance(60) picks walking right (state 2) or state 16.
                    if (actors[n].posX > (stageWidth - (actors[n].width / 2))) {
                        actors[n].state = 1;
                        actors[n].frameIndex = 0;
                    } else if (rollChance(60) == 1) {
                        actors[n].state = 2;
                        actors[n].frameIndex = 0;
                    } else {
                        actors[n].state = 16;
                        actors[n].frameIndex = 0;
                    }
                    actors[n].frameIndex = 0;
                } else if (actors[n].posX > targetX && (actors[n].posX - targetX) < ((player.width + actors[n].width) / 2)
                        || (actors[n].posX < targetX && Math.abs(actors[n].posX - targetX) < ((player.width + actors[n].width) / 2))) {
                    // Contact range is half the sum of both widths, so widths 30 and 20 give 25
                    // px. Only an enemy at least 15 px inside both screen edges adds to
                    // aliveEnemies when it commits; near an edge it commits without counting.
                    if ((actors[n].posX <= (stageWidth - (actors[n].width / 2)) - 15) && (actors[n].posX >= (actors[n].width / 2) + 15)) {
                        if (rollChance(actors[n].aggression) == 0) {
                            actors[n].state = 16;
                        } else {
                            actors[n].damage++;
                            actors[n].state = 0;
                            aliveEnemies++;
                        }
                    } else if (rollChance(actors[n].aggression) == 0) {
                        actors[n].state = 16;
                    } else {
                        actors[n].damage++;
                        actors[n].state = 0;
                    }
                    actors[n].frameIndex = 0;
                } else if ((actors[n].posX + actors[n].attackReach) <= targetX) {
                    actors[n].facing = 0;
                    actors[n].state = 2;
                    actors[n].frameIndex = 0;
                } else if ((actors[n].posX - actors[n].attackReach) > targetX) {
                    actors[n].facing = 1;
                    actors[n].state = 1;
                    actors[n].frameIndex = 0;
                } else {
                    // Within attackReach but outside contact range, the enemy stays idle, commits
                    // and adds to aliveEnemies.
                    if (Math.abs(actors[n].posX - targetX) > ((player.width + actors[n].width) / 2) &&
                            Math.abs(actors[n].posX - targetX) <= actors[n].attackReach) {
                        actors[n].state = 0;
                        actors[n].damage++;
                        aliveEnemies++;
                    }
                }
            }
        }
    }

    void updateEnemyBehavior(int n) {
        // Enemies already in state 9 or 5 keep their action. When more than three enemies are
        // alive, no enemy changes here.
        if (actors[n].state == 9 || actors[n].state == 5 || aliveEnemies > 3)
            return;

        // While the player is in states 10 to 16 or 21, every enemy drops back to state 0 and,
        // except type 14, onto the ground.
        if (player.state >= 10 && player.state < 17 || player.state == 21) {
            actors[n].state = 0;
            actors[n].frameIndex = 0;
            if (actors[n].type != 14)
                actors[n].posY = groundY - actors[n].hoverHeight;
        } else if (Math.abs(actors[n].posX - player.playerX) <= actors[n].attackReach) {
            // Within attackReach of the player, the enemy turns to face them and attacks 15 % of the
            // time. aggroRange is the wider test below.
            if (rollChance(15) == 1)
                actors[n].state = 5;
            faceTarget(n);
            actors[n].damage = 0;
            actors[n].frameIndex = 0;
            // returnState is set even when the roll fails and the state stays unchanged.
            returnState = 5;
            if (actors[n].type == 2)
                actors[n].posY = groundY - actors[n].hoverHeight;
        } else if (Math.abs(actors[n].posX - player.playerX) <= actors[n].aggroRange) {
            if (rollChance(20) == 1)
                actors[n].state = 9;
            if (actors[n].type == 2)
                actors[n].posY = groundY - actors[n].hoverHeight;
            faceTarget(n);

            actors[n].damage = 0;
            actors[n].frameIndex = 0;
            returnState = 9;
        } else
            moveEnemy(n);
    }

    int faceAttacker(int n) {
        // This assumes facing is 0 or 1, and turns the player opposite to enemy n.
        player.facing = (actors[n].facing + 1) % 2;
        return player.facing;
    }

    void updateEnemyPatrol(int n) {
        if (actors[n].state == 3 || actors[n].state == 4 || actors[n].state == 5)
            return;
        // The edges lie 10 pixels plus half the enemy width in from either side of the 352-pixel
        // field.
        if (actors[n].posX >= 352 - actors[n].width / 2 - 10) {
            actors[n].facing = 1;
            actors[n].state = 1;
        } else if (actors[n].posX <= actors[n].width / 2 + 10) {
            actors[n].facing = 0;
            actors[n].state = 2;
        }
        if (Math.abs(actors[n].posX - player.playerX) < actors[n].attackReach &&
                (actors[n].facing == 0 && actors[n].posX < player.playerX || actors[n].facing == 1 && actors[n].posX > player.playerX)) {
            if (rollChance(actors[n].aggression) == 1) {
                actors[n].state = 5;
                actors[n].frameIndex = 0;
            } else
                actors[n].state = 2;
        } else
            actors[n].state = 2;

    }

    /**
     * The sequence runs 3, then 22 if airborne or 23 otherwise, then 26 after eight frames, then
     * 1. At state 23, if hp is zero or below, the enemy goes to state 4 instead.
     */
    void updateEnemyAttackState(int n) {
        if (actors[n].state == 3) {
            if (actors[n].frameIndex == 3) {
                if (actors[n].posY < groundY - 20)
                    actors[n].state = 22;
                else
                    actors[n].state = 23;
                actors[n].frameIndex = 0;
            }
        } else if (actors[n].state == 22) {
            if (actors[n].frameIndex == 5) {
                actors[n].state = 23;
                actors[n].frameIndex = 0;
            }
        } else if (actors[n].state == 23) {
            if (actors[n].hp <= 0) {
                actors[n].state = 4;
                actors[n].effectKind = 7;
                actors[n].effectTimer = 8;
            } else {
                // Until frame 8, the enemy is pulled onto groundY once it is less than 5 pixels
                // above it.
                if (actors[n].frameIndex == 8) {
                    actors[n].state = 26;
                    actors[n].frameIndex = 0;
                } else if (actors[n].posY > groundY - 5)
                    actors[n].posY = groundY;
            }
        } else if (actors[n].state == 26) {
            if (actors[n].frameIndex == 8) {
                actors[n].state = 1;
                actors[n].frameIndex = 0;
            }
        } else {
            // Only states 4 and 5 can reach this return, because state 3 was handled above.
            if (actors[n].state == 3 || actors[n].state == 4 || actors[n].state == 5)
                return;

            if (actors[n].posX >= 352 - actors[n].width / 2 - 10) {
                actors[n].facing = 1;
                actors[n].state = 1;
            } else if (actors[n].posX <= actors[n].width / 2 + 10) {
                actors[n].facing = 0;
                actors[n].state = 2;
            } else {
                if (Math.abs(actors[n].posX - player.playerX) < actors[n].attackReach &&
                        (actors[n].facing == 0 && actors[n].posX < player.playerX || actors[n].facing == 1 && actors[n].posX > player.playerX)) {
                    if (rollChance(actors[n].aggression) == 1) {
                        actors[n].state = 5;
                        actors[n].frameIndex = 0;
                    } else
                        actors[n].state = 2;
                } else
                    actors[n].state = 2;
            }
        }
    }


    public int randomInt(int min, int max) {
        // The result lies in min..max - 1; for example, randomInt(1, 6) gives 1 to 5. If max
        // equals min, the remainder divides by zero. The remainder keeps the sign of nextInt,
        // which is why abs is applied.
        return Math.abs(this.random.nextInt() % (max - min)) + min;
    }

    /** Returns 1 with a chance of the given percent, else 0. */
    int rollChance(int chance) {
        // The value lies in 0..99, so a chance of 0 never succeeds and a chance of 100 or more
        // always does.
        int value = Math.abs(random.nextInt() % 100);
        if (0 <= value && value < chance)
            return 1;
        else
            return 0;
    }

    protected void loadEnemySprites(int templateType) {
        if (templateType < 0) return;
        // The image array is allocated once per type. If the array exists but its first image is
        // null, the set is loaded again into the same array.
        if (enemyImages[templateType] == null)
            enemyImages[templateType] = new Image[enemyImageCounts[templateType]];
        else if (enemyImages[templateType][0] != null)
            return;
        if (templateType == 11) {
            if (templateType == 11) {
                // Type 11 reuses the hero's first 33 images and fills slots 33 to 51 from the
                // skill sets, which matches its count of 52.
                for (int i = 0; i < 33; i++) {
                    enemyImages[templateType][i] = heroImages[i];
                }
                loadImageSet(enemyImages[11], "skill1", 33, 35, 0);
                loadImageSet(enemyImages[11], "skill2", 36, 41, 0);
                loadImageSet(enemyImages[11], "skill3", 42, 49, 0);
                loadImageSet(enemyImages[11], "skill4", 50, 51, 0);
            }
        } else if (templateType != 2 && templateType != 4 && templateType != 7) {
            loadImageSet(enemyImages[templateType], "b" + templateType, 0, enemyImageCounts[templateType] - 1, 0);
        } else {
            // the last five images of these sets are shared ones
            loadImageSet(enemyImages[templateType], "b" + templateType, 0, enemyImageCounts[templateType] - 1 - 5, 0);
            // For type 2 (13 images), this loads b2 into slots 0..7 and the shared set into slots
            // 8..12.
            loadImageSet(enemyImages[templateType], "b", enemyImageCounts[templateType] - 5, enemyImageCounts[templateType] - 1, 0);
        }
    }

    protected void loadStageSprites() {
        for (int n = 0; n < enemyCount; n++) {
            // Each stageEnemyTypes row holds four enemy types per stage, one for each slot.
            loadEnemySprites(stageEnemyTypes[stageIndex][stageStep * 4 + n]);
        }
    }

    protected void spawnEnemy(int type, int n) {
        if (type < 0) {
            actors[n].state = 0;
            return;
        }
        if (enemyActions[type] == null)
            enemyActions[type] = loadByteTable("BOSS0_ACTION_" + type);
        loadEnemySprites(type);
        // With stageWidth at 352, the slots start at x 40, 110, 180 and 250.
        actors[n].posX = stageWidth / 5 * (n + 1) - 30;
        // Template stats are rows of eleven values per type. Offset 6 is also stored as
        // hoverHeight and raises the enemy above the ground by that amount.
        actors[n].posY = groundY - enemyTemplates.stats[type * 11 + 6];
        // Even slots face 1 and odd slots face 0.
        actors[n].facing = (n + 1) % 2;
        actors[n].state = 0;
        actors[n].type = type;
        actors[n].actionChance = 35;
        actors[n].damage = 0;
        actors[n].attackReach = enemyTemplates.stats[type * 11];
        actors[n].aggroRange = enemyTemplates.ranges[type];
        actors[n].maxHp = enemyTemplates.stats[type * 11 + 1];
        actors[n].hp = enemyTemplates.stats[type * 11 + 1];
        actors[n].attackPower = enemyTemplates.stats[type * 11 + 2];
        actors[n].agility = enemyTemplates.stats[type * 11 + 3];
        actors[n].expReward = enemyTemplates.stats[type * 11 + 4];
        actors[n].level = enemyTemplates.stats[type * 11 + 5];
        actors[n].hoverHeight = enemyTemplates.stats[type * 11 + 6];
        actors[n].bodyDamage = enemyTemplates.stats[type * 11 + 7];
        actors[n].width = enemyTemplates.stats[type * 11 + 8];
        actors[n].height = enemyTemplates.stats[type * 11 + 9];
        actors[n].aggression = enemyTemplates.stats[type * 11 + 10];
        actors[n].effectKind = 0;
        actors[n].effectTimer = 0;
        actors[n].frameIndex = 0;
        if (cheatMode) {
            actors[n].maxHp = 10;
            actors[n].hp = 10;
        }

        if (rollChance(5 + bonuses[3]) == 1) {
            for (int k = 0; k < stageDropItems.length; ++k) {
                if (stageDropItems[k][0] == stageIndex) {
                    // Column 0 of each row is the key compared with stageIndex. randomInt starts
                    // at 1, so the key itself is never picked. When no row matches, actionId stays
                    // 0.
                    actors[n].actionId = stageDropItems[k][randomInt(1, stageDropItems[k].length)];
                    break;
                } else
                    actors[n].actionId = 0;
            }

        } else if (rollChance(15) == 1) {
            actors[n].actionId = 40;
        } else if (furthestStage > 1 && rollChance(10) == 1)
            actors[n].actionId = 36;
        else
            actors[n].actionId = 0;
        // Below 60 the pair index is at most 2 * 5 + 1 = 11, the table's last entry. A level
        // of 25 picks the pair 50, 90 and gives 50 to 89.
        if (actors[n].actionId == 40 && player.level < 60)
            actors[n].dropGold = randomInt(goldDropRanges[2 * (player.level / 10)], goldDropRanges[2 * (player.level / 10) + 1]);
        else
            actors[n].dropGold = 0;
    }

    protected void loadStage() {
        int i;
        int m;
        clearMapData();
        // Clearing the action tables makes spawnEnemy load them again for the new stage.
        for (m = 0; m < 20; m++)
            enemyActions[m] = null;
        loadStageItemImages(stageIndex);
        for (m = 0; m < enemyCount; ++m) {
            actors[m].type = stageEnemyTypes[stageIndex][stageStep * 4 + m];
            spawnEnemy(actors[m].type, m);
            // Only positive types get these extras. The second roll runs only when the first
            // fails, so it hits 0.75 * 25 = 18.75 % of the time.
            if (actors[m].type > 0 && rollChance(25) == 1) {
                actors[m].effectKind = 6;
                actors[m].effectTimer = 8;
            } else if (actors[m].type > 0 && rollChance(25) == 1) {
                actors[m].effectKind = 8;
                actors[m].effectTimer = 10;
            } else {
                actors[m].effectKind = 0;
                actors[m].effectTimer = 0;
            }
        }
        if (gameState == 8) {
            if (storyPhase < 5) {
                spawnEnemy(0, 0);
            } else if (storyPhase >= 23) {
                clearMapData();
                byte waveEnemies[][] = loadByteTable("MiniMap_Enemys");
                for (i = 0; i < enemyCount; i++) {
                    actors[i].type = waveEnemies[arenaRound][arenaWave * 4 + i];
                    spawnEnemy(actors[i].type, i);
                    // The first dialog places enemies at 200, 300, 400 and 500. Later dialogs
                    // place them relative to cameraX, spaced 70 apart.
                    if (arenaWave == 0)
                        actors[i].posX = 200 + i * 100;
                    else if (arenaWave != 0) {
                        if (cameraX < 200)
                            actors[i].posX = cameraX + 200 + i * 70;
                        else
                            actors[i].posX = cameraX - i * 70;
                    }
                    actors[i].actionId = 0;
                }
            }
        } else {
            if (furthestStage == 1 && stageStep == 3 && storyPhase >= 7 && storyPhase < 9) {
                clearMapData();
                for (m = 0; m < enemyCount; ++m)
                    actors[m].type = -1;
                spawnEnemy(17, 0);
                actors[0].posX = 246;
                actors[0].actionId = 4;
            } else if (furthestStage == 1 && stageStep == 6) {
                platforms[0] = new Effect();
                setPlatform(0, 0, 400, 400, groundY - 25, 25, 0);
                platforms[0].hitState = 1;
            } else if (stageIndex == 1 && furthestStage == 1 && storyPhase >= 13 && storyPhase < 19 && stageStep == 10) {
                sceneTick = 0;
                for (m = 0; m < enemyCount; ++m)
                    actors[m].type = -1;
                spawnEnemy(17, 0);
                actors[0].posX = 176;
                if (storyPhase > 13)
                    player.playerX = 176;
            } else if (stageIndex == 1 && furthestStage == 1 && storyPhase == 13 && stageStep == 9 && questState % 10 != 2) {
                for (m = 0; m < enemyCount; ++m)
                    actors[m].type = -1;
            } else if (stageIndex == 9 && stageStep == 10 && furthestStep == 10 && furthestStage == 9) {
                for (m = 1; m < enemyCount; ++m)
                    actors[m].type = -1;
                spawnEnemy(18, 1);
                actors[1].posY = groundY - 45;
            } else if (stageIndex == 10 && stageStep == 8) {
                platforms[0] = new Effect();
                setPlatform(0, 0, 80, 80, groundY - 25, 25, 0);
                platforms[0].centerX = 4;
                platforms[0].flip = 1;
                for (m = 0; m < enemyCount; m++) {
                    actors[m].actionId = 0;
                }
            } else if (stageIndex == 11 && furthestStage == 11 && (furthestStep == 4 && stageStep == 4 || furthestStep == 7 && stageStep == 7)) {
                clearMapData();
                for (m = 0; m < enemyCount; ++m)
                    actors[m].type = -1;
                spawnEnemy(14, 0);
                actors[0].posX = 330;
                actors[0].posY = groundY - 10;
                for (m = 0; m < 8; m++) {

                    particles[m] = new Frame();
                    // With groundY at 160, the first frame lands at left 258, top 66.
                    particles[m].x = actors[0].posX + particleOffsets[2 * m];
                    particles[m].y = actors[0].posY + particleOffsets[2 * m + 1];
                    particles[m].yOffset = 0;
                    particles[m].height = 26;
                    particles[m].width = 12;
                    particles[m].image = enemyImages[14][2];
                    particles[m].falling = 0;
                }
            } else if (stageIndex == 17) {
                for (m = 0; m < 8; m++) {
                    particles[m] = new Frame();
                    // 352 / 7 is 50, so the frames sit 50 apart from 50 to 400 and alternate
                    // between backgrounds 1 and 2.
                    particles[m].x = 50 + stageWidth / 7 * m;
                    particles[m].y = m * 100;
                    particles[m].yOffset = 1;
                    particles[m].height = 0;
                    particles[m].width = 7;
                    particles[m].falling = 1;
                    particles[m].image = backgrounds[1 + m % 2];
                }
            }
        }

        // scripted spawns, entries of five: stage index, stage, slot, enemy type, action id
        for (i = 0; i < stageScript.length / 5; i++) {
            if (stageScript[i * 5] == stageIndex && stageScript[i * 5 + 1] == stageStep) {
                // An entry fires only while player.questItemCount is below its index plus 2, and only the
                // first matching entry is used.
                if (player.questItemCount < i + 2) {
                    for (m = 0; m < enemyCount; ++m)
                        actors[m].actionId = 0;
                    spawnEnemy(stageScript[i * 5 + 3], stageScript[i * 5 + 2]);
                    actors[stageScript[i * 5 + 2]].actionId = stageScript[i * 5 + 4];
                    if (stageScript[i * 5 + 3] == 11) {
                        actors[stageScript[i * 5 + 2]].posX = 200;
                    }
                    break;
                }
            }
        }
        for (i = 0; i < questItemSpawns.length / 4; i++) {
            // An entry is skipped once storyFlags at its flag index is set. The spawned type
            // alternates between 15 and 16 with the entry index.
            if (questItemSpawns[i * 4] == stageIndex && questItemSpawns[i * 4 + 1] == stageStep)
                if (!storyFlags[questItemSpawns[i * 4 + 3]]) {
                    spawnEnemy(15 + i % 2, questItemSpawns[i * 4 + 2]);
                    actors[questItemSpawns[i * 4 + 2]].actionId = 37;
                }
        }
    }

    void emptyHook() {
    }

    void drawLabel(String label, int centerX, int centerY) {
        // The panel is the text width plus 10 by the text height plus 10, centred on the given
        // point, with the text inset by 5 pixels.
        this.drawPanel(0xFFFADD, 0xC9A56B, centerX - (font.stringWidth(label) + 10) / 2, centerY - (textHeight + 10) / 2, font.stringWidth(label) + 10, textHeight + 10);
        this.drawText(0, label, centerX - (font.stringWidth(label) + 10) / 2 + 5, centerY - (textHeight + 10) / 2 + 5, 0);
    }

    void drawBottomPanel(int height) {
        // This covers the bottom height rows of the 176 by 220 screen.
        this.fillBox(0, PANEL_HEIGHT - height, PANEL_WIDTH, height, 0xFFFFFF, 96);
    }

    /** Draws up to two lines of nine characters each on a bar at the bottom of the screen. */
    void drawWrappedText(String text, int x, int y, int h) {
        int i;
        int lineCount = 2;
        int charsPerLine = 9;
        int textX = 10;

        // This is the vertical margin that centres two lines. With h at 40 and textHeight at 12 it
        // is 6, so the first line sits at y 189.
        int marginY = (h - (textHeight + 2) * lineCount) / 2;
        drawBottomPanel(h);
        for (i = 0; i < lineCount; i++) {
            // Text longer than 18 characters is cut off after the second line. Text of 9
            // characters or fewer ends after the first line.
            if (text.length() > charsPerLine * (i + 1))
                drawTextAt(0, text.substring(i * charsPerLine, charsPerLine * i + charsPerLine), textX, PANEL_HEIGHT - h + (textHeight + 2) * i + marginY + 3, 0);
            else {
                drawTextAt(0, text.substring(i * charsPerLine, text.length()), textX, PANEL_HEIGHT - h + (textHeight + 2) * i + marginY + 3, 0);
                break;
            }

        }
    }

    /**
     * Covers the screen in black except for a circle around (centerX, centerY) whose radius
     * shrinks (type 0) or grows (otherwise) by one step per call.
     */
    void drawIrisTransition(int centerX, int centerY, int type) {
        // Outside 0..15 nothing is drawn and both tables are released. They are loaded again on
        // the next call that is in range.
        if (irisStep < 0 || irisStep > 15) {
            sinTable = null;
            cosTable = null;
        } else {
            if (sinTable == null)
                sinTable = loadIntTable("sin");
            if (cosTable == null)
                cosTable = loadIntTable("cos");
            // The step is applied before the radius is computed. For example, type 0 with
            // irisStep 4 on entry draws r = 180 - 12 * 5 = 120.
            if (type == 0)
                irisStep++;
            else
                irisStep--;

            int r = 180 - 12 * irisStep;


            graphics.setColor(0);

            // above the circle's bounding box
            graphics.fillRect(0, 0, (centerX - r), centerY - r);
            graphics.fillRect(centerX - r, 0, r * 2, centerY - r);
            graphics.fillRect(centerX + r, 0, PANEL_WIDTH - (centerX + r), centerY - r);

            // left and right of it
            graphics.fillRect(0, centerY - r, centerX - r, r * 2);
            graphics.fillRect(centerX + r, centerY - r, PANEL_WIDTH - (centerX + r), r * 2);

            // below it
            graphics.fillRect(0, centerY + r, centerX - r, PANEL_HEIGHT - (centerY + r));
            graphics.fillRect(centerX - r, centerY + r, r * 2, PANEL_HEIGHT - (centerY + r));
            graphics.fillRect(centerX + r, centerY + r, PANEL_WIDTH - (centerX + r), PANEL_HEIGHT - (centerY + r));

            // inside the box, fill each row outside the circle; the tables hold values scaled by 100000
            for (int i = centerY + r; i > centerY; --i) {
                for (int j = 0; j < 45; ++j) {
                    // Looks for the table segment j whose scaled sine spans row i. Because index j
                    // + 1 reaches 45, each table needs at least 46 entries.
                    if (sinTable[j] * r / 100000 + centerY <= i && sinTable[j + 1] * r / 100000 + centerY > i) {
                        int tmp_x = cosTable[j] * r / 100000;
                        // round to the nearest pixel
                        if (cosTable[j] * r % 100000 / 10000 <= 9 && cosTable[j] * r % 100000 / 10000 >= 5) {
                            // The remainder divided by 10000 is the first dropped decimal digit of
                            // the scaled product, so digits 5 to 9 round away from zero for either
                            // sign.
                            tmp_x++;
                        } else if (cosTable[j] * r % 100000 / 10000 >= -9 && cosTable[j] * r % 100000 / 10000 <= -5) {
                            tmp_x--;
                        }
                        graphics.drawLine(centerX - r, i, centerX - tmp_x, i);
                        graphics.drawLine(centerX + tmp_x, i, centerX + r, i);
                        // Rows above the centre mirror the rows below it, so only the lower half
                        // is searched.
                        graphics.drawLine(centerX - r, centerY * 2 - i, centerX - tmp_x, centerY * 2 - i);
                        graphics.drawLine(centerX + tmp_x, centerY * 2 - i, centerX + r, centerY * 2 - i);
                        break;
                    }
                    // No segment spans this row, so the whole width of the box is filled.
                    if (j == 44) {
                        graphics.drawLine(centerX - r, i, centerX + r, i);
                        graphics.drawLine(centerX - r, centerY * 2 - i, centerX + r, centerY * 2 - i);
                    }
                }
            }
        }
    }

    /** Reads a little-endian int count followed by that many little-endian ints. */
    public int[] loadIntTable(String name) {
        try {
            InputStream is = getClass().getResourceAsStream("/res/" + name + ".b_i");
            int header[] = new int[4];
            header[0] = is.read();
            header[1] = is.read();
            header[2] = is.read();
            header[3] = is.read();
            // The count is little-endian: the bytes 2D 00 00 00 give 45.
            int len = header[0] | header[1] << 8 | header[2] << 16 | header[3] << 24;
            byte buffer[] = new byte[len * 4];
            int table[] = new int[len];

            new DataInputStream(is).readFully(buffer, 0, len * 4);
            // Each byte is masked because Java bytes are signed. Without the mask, a byte above 7F
            // would set the high bits.
            for (int i = 0; i < len; ++i)
                table[i] = (buffer[i * 4 + 3] & 0xFF) << 24 | (buffer[i * 4 + 2] & 0xFF) << 16 | (buffer[i * 4 + 1] & 0xFF) << 8 | buffer[i * 4 + 0] & 0xFF;
            is.close();
            return table;
        } catch (Exception exception) {
            // This is reached when the resource is missing or a read fails, and the caller then
            // gets null.
            exception.printStackTrace();
            return null;
        }
    }

	/**
	 * playerY doubles as a two-way switch between groundY and 400. Reaching the marker raises it,
	 * and the next pass at 400 resets the player and starts state 27.
	 */
	void checkExitMarker() {
		if (exitMarker[0] != 0 && stageIndex != 0) { // 第0关不检测
			if (Math.abs(player.playerX - exitMarker[1]) < 7) {
				if (player.playerY == groundY) {
					player.playerY = 400;
					player.floorY = 400;
				} else if (player.playerY == 400) {
					gameState = 27;
					transitionMode = 1;
					transitionTick = 0;
					player.playerX = 30;
					cameraX = 0;
					player.playerY = groundY;
					player.floorY = groundY;
					emptyHook();
				}
			} else if (player.playerY == 400) {
				gameState = 27;
				transitionMode = 1;
				transitionTick = 0;
				player.playerX = 30;
				cameraX = 0;
				player.playerY = groundY;
				player.floorY = groundY;
				emptyHook();
			}
		}
	}

	/**
	 * Runs once per frame. transitionTick is the frame count, and transitionMode picks the sequence: 0 plays
	 * the stage-to-stage animation, 1 cuts straight to the stage held in exitTarget or back to
	 * stage 0.
	 */
	void updateStageChange() { // 更新状态
		transitionTick++;
		if (transitionMode == 0) { // 进入下一关
			// Phases by frame: 0-13 close over the old stage, 14-22 drop on a black screen, 23-31
			// open on the new stage, then state 9.
			if (transitionTick < 14) {
				paintBackground(stageIndex);
				if (transitionTick < 5) {
					// The sprite is clipped 10 rows shorter each frame: 45 rows at frame 0, 5 at
					// frame 4.
					drawClippedImage(player.playerX - cameraX - heroImages[1].getWidth() / 2, player.floorY - 45 + 10
							* transitionTick, heroImages[1], 0, 0, heroImages[1].getWidth(), 45 - 10 * transitionTick);
				}
				// A fadeTimer above 11 makes drawTransition do nothing, so the closing squares
				// only start at frame 3.
				if (transitionTick < 3) {
					fadeTimer = 12;
				} else if (transitionTick == 3) {
					fadeTimer = 0;
				}
				drawHud();
				paintOverlay(stageIndex);
				drawSkillBar();
				drawTransition(0); // 闭合
			} else if (transitionTick < 23) {
				fillRect(0, 0, 0, PANEL_WIDTH, PANEL_HEIGHT);
				// The stage switches on exactly one frame, while the screen is fully black.
				if (transitionTick == 14) {
					stageIndex = exitTarget[0];
					stageStep = exitTarget[1];
					clearMapData();
					loadBackgrounds();
					fadeTimer = 0;
				}
				// The fall grows with the square of time: frame 18 gives 16*8/2 = 64.
				drawImageRotated(heroImages[12], player.playerX - cameraX, (transitionTick - 14) * (transitionTick - 14) * 8
						/ 2, bottomCenterAnchor, 0);
			} else if (transitionTick < 32) {
				paintBackground(stageIndex);
				drawImageRotated(doorImages[3], player.playerX - cameraX, 44, bottomCenterAnchor, transitionTick % 2 + 4);
				if (transitionTick < 27) {
					// Reveals 10 more rows per frame from frame 23 (10 rows) to frame 26 (40
					// rows).
					drawClippedImage(player.playerX - cameraX - heroImages[12].getWidth() / 2, 15,
							heroImages[12], 0, 44 - 10 * (transitionTick - 22), heroImages[12].getWidth(), 10 * (transitionTick - 22));
				} else {
					// Frame 27 draws at y 70 and frame 31 at 16*7/2+70 = 126.
					drawImageRotated(heroImages[12], player.playerX - cameraX, (transitionTick - 27) * (transitionTick - 27) * 7
							/ 2 + 70, bottomCenterAnchor, 0);
				}
				drawHud();
				paintOverlay(stageIndex);
				drawSkillBar();
				drawTransition(1); // 开启
			} else {
				gameState = 9;
				transitionTick = 0;
			}
		} else if (transitionMode == 1) { // 切换关卡
			// Frame 1 only blacks the screen; the load happens from frame 2.
			if (transitionTick <= 1) {
				fillRect(0, 0, 0, PANEL_WIDTH, PANEL_HEIGHT);
			} else {
				if (stageIndex == 0) { // 进入关卡
					stageIndex = exitTarget[0];
					stageStep = exitTarget[1];
					gameState = 9;
					exitMarker[0] = 0;
					loadBackgrounds();
					loadStage();
					hudVisible = true;
					skillBarVisible = true;
					player.weaponShown = true;
					skillsEnabled = true;
				} else { // 返回第0关
					stageIndex = 0;
					stageStep = 0;
					gameState = 16;
					loadBackgrounds();
				}
				fadeTimer = 0;
				resetForState();
				player.playerX = 30;
				cameraX = 0;
				player.playerY = groundY;
				player.floorY = groundY;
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

	public void drawHatch(int color, int x, int y, int w, int h) { // 每隔2像素画竖线和横线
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
	 * Nothing runs while gameState equals returnState.
	 */
	void loadStageItemImages(int stageKey) {
		if (gameState == returnState) {
			return;
		}
		int found = -1;
		// There is no break, so the last matching row wins.
		for (int row = 0; row < stageDropItems.length; row++) {
			if (stageDropItems[row][0] == stageKey) {
				found = row;
			}
		}
		if (found == -1) {
			loadImageSet(itemImages, "Item", 36, 47, 36);
			loadImageSet(itemTextImages, "ItemT", 36, 39, 36);
		} else {
			loadImageSet(itemImages, "Item", 0, 47, 0);
			loadImageSet(itemTextImages, "ItemT", 0, 39, 0);
			// The middle entries of the row act as bounds. Indices strictly between two neighbours
			// are released, and so is everything after the second-to-last entry up to 35. For
			// {16,17,18,19,20,40} that keeps 0-20 and frees 21-35.
			for (int row = 1; row < stageDropItems[found].length - 2; row++) {
				for (int col = stageDropItems[found][row] + 1; col < stageDropItems[found][row + 1]; col++) {
					itemImages[col] = null;
					itemTextImages[col] = null;
				}
			}
			for (int row = stageDropItems[found][stageDropItems[found].length - 2] + 1; row < 36; row++) {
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
		drawText(16711680, left, 5, 218, Graphics.BOTTOM | Graphics.LEFT);
		drawText(16711680, right, 171, 218, Graphics.BOTTOM | Graphics.RIGHT);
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
				// In state 8 the labels appear only once arenaStep equals 5.
				if (arenaStep == 5) {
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
				// The right label appears only when compoundMode is 1 or 2.
				if (compoundMode != 1 && compoundMode != 2) {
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
		values[0] = player.skillLevels[0];
		values[1] = player.skillLevels[1];
		values[2] = player.skillLevels[2];
		values[3] = player.skillLevels[3];
		values[4] = player.skillLevels[4];
		values[5] = player.skillLevels[5];
		values[6] = player.skillLevels[6];
		values[7] = player.skillLevels[7];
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
				player.skillLevels[0] = values[0];
				player.skillLevels[1] = values[1];
				player.skillLevels[2] = values[2];
				player.skillLevels[3] = values[3];
				player.skillLevels[4] = values[4];
				player.skillLevels[5] = values[5];
				player.skillLevels[6] = values[6];
				player.skillLevels[7] = values[7];
				gameFlag = values[8];
			}
			store.closeRecordStore();
		} catch (Exception e) {}
	}
}
