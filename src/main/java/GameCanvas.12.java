import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class GameCanvas extends Canvas implements Runnable {
    static final byte DIE = 28;
    static final byte GUARD = 2;
    static final byte MAX_LEVEL = 11;
    Image[] backgrounds = new Image[27];
    Image[] hudImages = new Image[19];
    Image[] heroImages = new Image[44];
    Image[] popupImages = new Image[16];
    Image[] propertyImages = new Image[22];
    Image[] npcImages = new Image[8];
    Image[] hudImages2 = new Image[12];
    Image[][] tileImages = new Image[21][];
    Image[] itemImages = new Image[48];
    Image[] itemTextImages = new Image[40];
    Image[] textImages = new Image[37];
    Image[] animImages = new Image[4];
    Image storyImage;
    int frameIndex;
    int cameraX2;
    int gameState;
    int cost;
    int keyCode;
    int autoMode = 1;
    int stage = 0;
    int stageIndex;
    int autoMode2;
    int bottomCode;
    int screenWidth = 352;
    public Hero player;
    public Actor boss;
    public Actor[] actors = new Actor[4];
    public Effect[] effects = new Effect[2];
    public Frame[] particles = new Frame[8];
    int columns = 2;
    int slotCount = 4;
    int difficulty = 1;
    int groundY = 160;
    boolean running = true;
    int combo;
    int counter2;
    int frames;
    byte mode2;
    boolean[] unlocked = new boolean[7];
    int frame = 0;
    int cursor = 0;
    int cameraX = 0;
    int scrollY = 0;
    int bonus = 0;
    int fadeTimer2;
    byte dialogIndex = 0;
    String[] labels;
    int animY;
    boolean gameActive;
    boolean loaded;
    int dialogStep;
    int chosenTarget;
    int counter = 0;
    int bossPhase = -1;
    int answerCode = 0;
    boolean[] keyDown = new boolean[6];
    int[] choiceStates = new int[4];
    int animLimit = 0;
    int anchorX = 0;
    byte animPhase = 0;
    byte animStage = 0;
    int dashCharge = 0;
    /**
     * There are three entries per skill slot (8 × 3 = 24). handleKeys reads the first of each
     * triple.
     */
    int[] levelThresholds = {15, 20, 30, 15, 35, 50, 10, 30, 50, 15, 30, 45, 10, 20, 40, 10, 20, 30, 20, 20, 20, 20, 20, 20};
    byte currentSkill = -1;
    int collisionCount = 0;
    int bufferedKey;
    int[] bonuses = new int[5];
    byte attackState = 0;
    int fadeTimer = 12;

    class Frame {
        int left;
        int top;
        int width;
        int height;
        int index;
        int duration;
        Image image;
    }

    class Hero {
        int facing;
        int playerX;
        int maxHp;
        int hp;
        int state;
        int heightValue;
        int exp2;
        int maxLevel;
        int maxEnergy;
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

    protected void handleKeys() {
        if (this.keyCode == 0) {
            return;
        }
        // keyCode mixes Canvas game actions (1 UP, 2 LEFT, 5 RIGHT, 8 FIRE) with key codes: 42
        // '*', 50 '2', 52 '4', 53 '5', 54 '6', 55 '7', 56 '8' and 57 '9'. Negative values are
        // device-specific keys.
        switch (this.keyCode) {
            case -7:
                stopMusic();
                // cost holds the state that was active before the switch.
                this.cost = this.gameState;
                this.gameState = 11;
                break;
            case -6:
                this.labels = null;
                stopMusic();
                this.cost = this.gameState;
                this.gameState = 17;
                loadImageSet(this.popupImages, "popup", 0, 15, 0);
                break;
            case 42:
                stopMusic();
                this.cost = this.gameState;
                this.frame = 0;
                unloadImages(this.heroImages);
                loadImageSet(this.itemImages, "Item", 0, 47, 0);
                for (int i = 39; i < 45; i++) this.itemImages[i] = null;
                this.itemImages[46] = null;
                loadImageSet(this.itemTextImages, "ItemT", 0, 35, 0);
                loadImageSet(this.textImages, "text", 0, 36, 0);
                loadImageSet(this.propertyImages, "Ppty", 0, 21, 0);
                this.gameState = 15;
                break;
            case 55:
                // Step back to the previous non-empty skill slot
                if (this.player.slotCount >= 0 && this.player.state != 21 && (this.player.state < 10 || this.player.state > 17)) {
                    // Adding slotCount before subtracting keeps the result non-negative, so
                    // direction -1 becomes 6 with 8 slots. The search checks that slot first, then
                    // walks backwards and wraps. If every slot is empty, direction keeps the
                    // stepped value and anchorX is left as it was.
                    this.player.direction = (byte) ((this.player.direction + this.player.slotCount - 1) % this.player.slotCount);
                    for (int slot = this.player.slotCount; slot > 0; slot--) {
                        if (this.player.equipSlots[(this.player.direction + slot) % this.player.slotCount] > 0) {
                            this.player.direction = (byte) ((this.player.direction + slot) % this.player.slotCount);
                            this.anchorX = 0;
                            break;
                        }
                    }
                }
                break;
            case 57:
                // Step forward to the next non-empty skill slot
                if (this.player.slotCount >= 0 && this.player.state != 21 && (this.player.state < 10 || this.player.state > 17)) {
                    // Direction -1 steps to 0. The search checks that slot first, then moves
                    // forward and wraps, so 7 is followed by 0 with 8 slots.
                    this.player.direction = (byte) (++this.player.direction % this.player.slotCount);
                    for (int i = 0; i < this.player.slotCount; i++) {
                        if (this.player.equipSlots[(this.player.direction + i) % this.player.slotCount] > 0) {
                            this.player.direction = (byte) ((this.player.direction + i) % this.player.slotCount);
                            this.anchorX = 0;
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
            case 1:
            case 50:
                // In state 26, each up press takes 5 off frameIndex. Once it drops below 0 the
                // player moves to state 8 with hp and maxHp reset to groundY.
                if (this.player.state == 26) {
                    this.frameIndex -= 5;
                    if (this.frameIndex < 0) {
                        this.player.state = 8;
                        this.player.maxHp = this.player.hp = groundY;
                        this.frameIndex = 0;
                    }
                    break;
                }
                if (this.player.state != 8 && this.player.state != 9) {
                    this.player.state = 8;
                    this.frameIndex = 0;
                }
                break;

            case 2:
            case 52:
                this.autoMode = 0;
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

            case 5:
            case 54:
                this.autoMode = 0;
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

            case 8:
            case 53:
                if (this.player.state == 26) break;

                // On stages 8, 12 and 16 the fire key only acts near screenWidth - 40, when facing that point
                if (this.stageIndex == 8 || this.stageIndex == 12 || this.stageIndex == 16) {
                    if (Math.abs(this.player.playerX - this.screenWidth + 40) < 60
                            && ((this.player.facing == 0 && this.player.playerX < this.screenWidth - 40)
                            || (this.player.facing == 1 && this.player.playerX > this.screenWidth - 40))) {
                        if (this.stageIndex == 8) this.bossPhase = 37;
                        else if (this.stageIndex == 12 || this.stageIndex == 16) {
                            // bossPhase 54 needs keyDown[0], [1] and [2] all set. Once it is 54,
                            // this code never lowers it back to 53.
                            if (this.keyDown[0] && this.keyDown[1] && this.keyDown[2]) this.bossPhase = 54;
                            else if (this.bossPhase != 54) this.bossPhase = 53;
                        }
                        this.gameState = 19;
                        this.dialogStep = 10;
                    }
                    break;
                }

                if (!this.running) break;

                if (this.player.isCasting) {
                    loadImageSet(this.heroImages, "Hero", 0, 5, 0);
                    this.player.isMoving = true;
                    this.player.isCasting = false;
                }

                // Fire releases a skill charged by key 56. Without an animStage, only the charge
                // and the buffered key are dropped.
                if (this.anchorX > 0 && this.player.state != 8) {
                    this.bufferedKey = 0;
                    this.anchorX = 0;
                    if (this.animStage != 0) {
                        this.animPhase = this.animStage;
                        this.player.state = 21;
                        this.frameIndex = 0;
                    }
                } else if (this.collisionCount == 1) {
                    int target = findCollidedActor();
                    // Guard applies only when dropCount has reached inventorySize and the collided
                    // actor's actionCode is below 38. Every other single collision gives state 22.
                    if (this.player.dropCount >= this.player.inventorySize
                            && target > -1
                            && this.actors[target].actionCode < 38) {
                        if (this.animY == 0) this.animY = 1;
                        this.attackState = GUARD;
                    } else {
                        this.player.state = 22;
                        this.frameIndex = 0;
                    }
                } else if (this.player.baseStats[this.cursor] > -1) {
                    if (this.player.state == 8 && this.dashCharge == 0 && this.frameIndex > 0 && this.frameIndex < 9) {
                        this.player.state = 9;
                        // The dash charge depends on the frame of state 8 that fire lands on.
                        // Frames 1-3 give 9 - frameIndex (8, 7 or 6) and frames 4-8 give
                        // frameIndex, so the charge is always 4 to 8.
                        if (this.frameIndex < 4) this.dashCharge = 9 - this.frameIndex;
                        else this.dashCharge = this.frameIndex;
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

            case 56:
                // Charging needs a selected, non-empty slot, bossPhase under 56 and a state other
                // than 8. Slot 5 also needs baseStats[0] set and slot 7 needs maxHp equal to
                // groundY. numItems must reach the slot's entry at direction * 3, e.g. slot 2
                // reads levelThresholds[6] = 10.
                if (this.running && this.bossPhase < 56
                        && this.player.state != 8
                        && this.player.direction >= 0
                        && this.player.equipSlots[this.player.direction] != 0
                        && (this.player.direction != 5 || this.player.baseStats[0] >= 0)
                        && (this.player.direction != 7 || this.player.maxHp == groundY)
                        && this.player.numItems >= this.levelThresholds[this.player.direction * 3]) {
                    // The slot's tier sets the charge length: tier 1 gives 10, tier 2 gives 30,
                    // tier 3 gives 60. The tier is 1 to 3 here, since equipSlots only holds 0 to 3
                    // and 0 is excluded above.
                    this.animLimit = (new byte[]{1, 3, 6})[this.player.equipSlots[this.player.direction] - 1] * 10;
                    this.anchorX = 1;
                }
                break;
        }
    }

    void loadBackgrounds() {
        unloadImages(this.backgrounds);
        unloadImages(this.npcImages);
        unloadImages(this.hudImages2);
        unloadImages(this.animImages);

        // Entering state 16 or 8 drops hero frames from index 33 up and clears the current skill.
        if (this.gameState == 16 || this.gameState == 8) {
            for (int i = 33; i < this.heroImages.length; i++) {
                this.heroImages[i] = null;
            }
            this.currentSkill = -1;
            loadImageSet(this.backgrounds, "bg0", 0, 7, 0);

            if (this.gameState == 16) {
                loadImageSet(this.animImages, "door", 0, 3, 0);
                loadImageSet(this.npcImages, "npc", 0, 7, 0);
            }
            loadImageSet(this.hudImages2, "talk", 0, 3, 0);
            loadImageSet(this.hudImages2, "talk", 10, 10, 10);
            return;
        }

        if (this.gameState == 6) {
            loadImageSet(this.backgrounds, "bg6", 0, 8, 0);
            return;
        }

        // Stages 2 to 5 also get door frames.
        if (this.stageIndex > 1 && this.stageIndex < 6) {
            loadImageSet(this.animImages, "door", 0, 3, 0);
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
            this.gameActive = true;
            this.loaded = true;
            this.player.isMoving = true;
        } else if (this.gameState == 16) {
            // isMoving keeps its value once bossPhase reaches 5 or keyDown[1] is set.
            if (this.bossPhase < 5 && !this.keyDown[1]) this.player.isMoving = false;
            this.gameActive = false;
            this.loaded = false;
            this.stageIndex = 0;
            this.stage = 0;
            for (int i = 0; i < 4; i++) {
                this.choiceStates[i] = 0;
            }
            for (int i = 0; i < 2; i++) {
                this.effects[i] = null;
            }
            loadStage();
            for (int i = 0; i < 17; i++) {
                unloadImages(this.tileImages[i]);
            }
            for (int i = 0; i < 8; i++) {
                this.particles[i] = null;
            }
            // When called from restartLevel, this width is replaced by setupArena.
            this.screenWidth = 600;
        } else if (this.gameState == 12) {
            this.gameActive = true;
            this.loaded = true;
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
        // setupArena then read.
        resetForState();
        for (int i = 0; i < 17; i++) {
            unloadImages(this.tileImages[i]);
        }
        loadBackgrounds();
        setupArena();
        this.player.maxHp = this.player.hp = groundY;
        this.player.state = 0;
        this.frameIndex = 0;
    }

    protected void setupArena() {
        System.gc();
        Thread.yield();
        this.player.hp = this.groundY;
        this.effects[0] = null;
        this.effects[1] = null;
        for (int i = 0; i < 8; i++) {
            this.particles[i] = null;
        }
        // screenWidth sets the fire-key point in handleKeys. It is 528 for stage 3 with bottomCode
        // 3, 800 for stage 6 with bottomCode 6 or more, 600 for stageIndex 0, and 352 otherwise.
        // Each case applies only when autoMode2 is 1.
        if (this.stage == 3 && this.bottomCode == 3 && this.autoMode2 == 1) {
            this.screenWidth = 528;
            this.screenWidth = 528;
        } else if (this.stage == 6 && this.bottomCode >= 6 && this.autoMode2 == 1) {
            this.screenWidth = 800;
            // bonus is only assigned on the stage-6 layout.
            if (this.bossPhase >= 11) this.bonus = 50;
            else this.bonus = 0;
        } else if (this.stageIndex == 0) {
            this.screenWidth = 600;
        } else {
            this.screenWidth = 352;
            this.screenWidth = 352;
        }
        this.running = true;
        loadStage();
    }

    protected void resetPlayer() {
        this.scrollY = 0;
        this.cameraX = 0;
        this.player.hp = this.player.maxHp = groundY;
        this.player.facing = 0;
        this.player.rank = 50;
        this.player.exp = 48;
        this.player.armor = 0;
        Hero hero = this.player;
        // These match loadGame's formulas at heightValue 1 with no strength or agility.
        this.player.maxStamina = 150;
        hero.maxLevel = 150;
        Hero hero1 = this.player;
        this.player.numItems = 100;
        hero1.maxEnergy = 100;
        this.player.flags = 0;
        this.player.exp2 = 0;
        this.player.heightValue = 1;
        this.player.maxJumps = 4;
        this.player.ammo = 3;
        this.player.coins = 0;
        this.player.strength = 0;
        this.player.defense = 0;
        this.player.agility = 0;
        this.player.dropCount = 0;
        for (int i = 0; i < 10; i++) {
            this.player.inventory[i] = 0;
        }
        // -1 marks an empty entry. handleKeys needs baseStats[cursor] > -1 to fire and
        // baseStats[0] >= 0 to charge slot 5.
        this.player.baseStats[0] = -1;
        this.player.baseStats[1] = -1;
        this.player.baseStats[2] = -1;
        this.player.baseStats[3] = -1;
        for (int i = 0; i < 4; i++) {
            this.player.jumpStats[i] = 0;
        }
        for (int i = 0; i < 8; i++) {
            this.player.equipSlots[i] = 0;
            this.player.potionLevels[i] = -1;
        }
        loadSkills();
        this.player.armor = 0;
        this.player.attackPower = 0;
        this.player.dashTimer = 0;
        this.player.inventorySize = 10;
        this.player.special = 0;
        this.player.slotCount = 8;
        // -1 means no slot is selected, so key 56 does nothing until keys 55 or 57 step to 6 or 0.
        this.player.direction = -1;
        this.player.mana = 0;
        for (int i = 0; i < 6; i++) {
            this.keyDown[i] = false;
        }
        this.player.slotCount = 8;
        for (int i = 0; i < 7; i++) {
            this.unlocked[i] = false;
        }
        // Only the first two entries start unlocked.
        this.unlocked[0] = true;
        this.unlocked[1] = true;
        this.frameIndex = 0;
        this.player.state = 0;
        this.player.isMoving = false;
        this.player.isCasting = false;
        this.player.combo = 0;
        this.frameIndex = 0;
        for (int i = 0; i < 4; i++) {
            if (this.player.jumpStats[i] > 15) {
                for (int k = 0; k < 5; k++) {
                    this.bonuses[k] = 0;
                }
            }
        }
        this.bossPhase = 0;
        this.dialogStep = 0;
        this.chosenTarget = 0;
        this.autoMode2 = 0;
        this.bottomCode = 0;
        this.stageIndex = 0;
        this.stage = 0;
        this.combo = 0;
        this.cameraX2 = 0;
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
                // Any exception leaves slotCount, columns and difficulty as they were.
                this.slotCount = values[0];
                this.columns = values[1];
                this.difficulty = values[2];
            }
            store.closeRecordStore();
        } catch (Exception ex) {
        }
    }

    public void saveSettings() {
        int[] values = new int[3];
        values[0] = this.slotCount;
        values[1] = this.columns;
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
        this.player.heightValue = values[1];
        this.player.exp2 = values[2];
        this.player.maxStamina = values[3];
        this.player.numItems = values[4];
        this.player.coins = values[5];
        this.player.strength = values[6];
        this.player.defense = values[7];
        this.player.agility = values[8];
        this.player.flags = values[9];
        this.player.dropCount = values[10];
        for (int j = 0; j < 10; j++) {
            this.player.inventory[j] = values[11 + j];
        }
        this.player.special = values[21];
        for (int j = 0; j < 4; j++) {
            this.player.baseStats[j] = values[22 + j];
        }
        for (int j = 0; j < 4; j++) {
            this.player.jumpStats[j] = values[26 + j];
        }
        // The tier comes from the level: below 1 gives 0, 1-2 gives 1, 3-5 gives 2, and 6 or more
        // gives 3. For example, level 4 gives tier 2. Keys 55 and 57 skip slots whose tier is 0.
        for (int j = 0; j < 8; j++) {
            this.player.potionLevels[j] = values[30 + j];
            if (this.player.potionLevels[j] < 1) {
                this.player.equipSlots[j] = 0;
            } else if (this.player.potionLevels[j] < 3) {
                this.player.equipSlots[j] = 1;
            } else if (this.player.potionLevels[j] < 6) {
                this.player.equipSlots[j] = 2;
            } else if (this.player.potionLevels[j] >= 6) {
                this.player.equipSlots[j] = 3;
            }
        }
        this.player.attackPower = values[38];
        this.player.dashTimer = values[39];
        this.autoMode2 = values[40];
        this.bottomCode = values[41];
        this.stageIndex = values[42];
        this.stage = values[43];
        this.bossPhase = values[44];
        this.chosenTarget = values[45];
        for (int j = 0; j < 4; j++) {
            // Only a stored 1 counts as set. keyDown[4] and [5] are not stored; they are set when
            // bossPhase is above 4 or keyDown[0] is set.
            if (values[46 + j] == 1) {
                this.keyDown[j] = true;
            } else {
                this.keyDown[j] = false;
            }
        }
        if (this.bossPhase > 4 || this.keyDown[0]) {
            this.keyDown[5] = true;
            this.keyDown[4] = true;
        }
        this.gameState = values[50];
        for (int j = 0; j < 10; j++) {
            this.player.inventory[j + 10] = values[51 + j];
        }
        this.answerCode = values[61];
        this.combo = values[62];
        for (int j = 10; j < 20; j++) {
            this.player.inventory[j] = values[53 + j];
        }
        this.player.inventorySize = values[73];
        this.player.maxJumps = 4;
        this.player.ammo = 3;
        this.player.facing = 0;
        this.player.playerX = 70;
        this.player.maxHp = groundY;
        this.player.hp = groundY;
        this.player.state = 0;
        this.player.exp = 45;
        this.player.rank = 48;
        this.player.inventorySize = values[73];
        this.player.slotCount = 8;
        this.player.direction = 0;
        this.player.isMoving = true;
        this.player.isCasting = false;
        this.player.combo = 0;
        this.player.mana = 0;
        // Caps grow by 7 for each height level above 1 and by 7 for each strength or agility
        // point. For example, heightValue 3 with strength 2 gives 150 + 14 + 14 = 178. At
        // heightValue 1 with no points they are 150 and 100, the same values resetPlayer sets.
        this.player.maxLevel = 150 + (this.player.heightValue - 1) * 7 + 7 * this.player.strength;
        this.player.maxEnergy = 100 + (this.player.heightValue - 1) * 7 + 7 * this.player.agility;
        this.frameIndex = 0;
        for (int j = 0; j < 4; j++) {
            if (this.player.jumpStats[j] > 15) {
                for (int k = 0; k < 5; k++) {
                    // Each id above 15 takes five entries starting at 5 * id, so 16 reads 80 to
                    // 84. A later slot overwrites an earlier one.
                    this.bonuses[k] = itemBonusTable[5 * this.player.jumpStats[j] + k];
                }
            }
        }
        // Only entries 0 to 5 are cleared, so unlocked[6] keeps its value going into
        // updateUnlocks.
        for (int j = 0; j < 6; j++) {
            this.unlocked[j] = false;
        }
        updateUnlocks();
        // A bossPhase of 55 or more is pinned to 55 with stage 9.
        if (this.bossPhase >= 55) {
            this.stage = 9;
            this.bossPhase = 55;
        }
        // A save made in state 8 resumes with the game active and both fade timers set.
        if (this.gameState == 8) {
            this.fadeTimer2 = 5;
            this.gameActive = true;
            this.loaded = true;
            this.fadeTimer = 0;
        }
        return i;
    }

}
