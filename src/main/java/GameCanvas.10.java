import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas implements Runnable {

    static final byte IDLE = 0;
    static final byte STATE_HIT = 2;
    static final byte KEY_RIGHT = 5;
    static final byte JUMP = 13;
    static final byte ATTACK = 19;
    static final byte HURT = 25;
    static final byte KNOCKDOWN = 27;
    static final byte DIE = 28;
    /**
     * Shares the value 2 with STATE_HIT, so the two cannot be told apart within one field.
     */
    static final byte GUARD = 2;
    /**
     * Shares the value 13 with JUMP, so the two cannot be told apart within one field.
     */
    static final byte CROUCH = 13;
    static final byte DEFEND = 20;
    Graphics graphics;
    Image[] heroImages = new Image[44];
    Image[] comboImages = new Image[17];
    Image[] hudImages2 = new Image[12];
    Image[][] tileImages = new Image[21][];
    Image[] effectImages2 = new Image[17];
    Image[] itemImages = new Image[48];
    Image[] playerImages = new Image[4];
    Image[] animImages = new Image[4];
    Image storyImage;
    int frameIndex;
    int animTick = 0;
    int gameState;
    int stageIndex;
    int enemyCount = 4;
    public GameState player;
    /**
     * Four slots. Loops bounded by enemyCount index this array, so enemyCount must stay at or
     * below 4.
     */
    public Monster[] actors = new Monster[4];
    public Effect[] effects = new Effect[2];
    /**
     * 33 equals Graphics.HCENTER | Graphics.BOTTOM.
     */
    int anchor = 33;
    /**
     * 3 equals Graphics.HCENTER | Graphics.VCENTER.
     */
    int anchor2 = 3;
    int groundY = 160;
    boolean running = true;
    boolean paused = false;
    int counter2;
    byte gameMode;
    String[] textLines;
    boolean[] unlocked = new boolean[7];
    int cameraX = 0;
    int scrollY = 0;
    byte dialogIndex = 0;
    int animY;
    int[] counters = new int[20];
    int[] hitCounts = new int[4];
    int stepCount = 0;
    int dialogStep;
    int comboState = 0;
    int bossPhase = -1;
    int answerCode = 0;
    boolean[] keyDown = new boolean[6];
    int anchorX = 0;
    byte animPhase = 0;
    int dashCharge = 0;
    byte currentSkill = -1;
    byte attackState = 0;
    /**
     * Indexed by actor type, then action. Each action row stores 3 entries per frame.
     */
    byte[][][] bossActions = new byte[20][][];
    byte[][] actorFrameData;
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

    /**
     * Draws one frame and also advances the scripted event selected by bossPhase by one step. Each
     * call moves the script forward, so this must run exactly once per frame. By convention,
     * dialogStep 10 and 7 run a lead-in animation, 0 draws the dialog, and other values run the
     * follow-up actions.
     */
    void drawScene() {
        this.graphics.translate(0, 15);
        paintBackground(this.stageIndex);
        for (int i = 0; i < this.enemyCount; i++) {
            drawPickup(i);
        }
        updateAnimation();
        paintOverlay(this.stageIndex);
        drawPartyBar();
        drawHud();
        // scripted events; dialogStep selects the step within the current event
        switch (this.bossPhase) {
            case 7:
                // The two characters are drawn only during the lead-in and the dialog. They
                // disappear once the scripted action starts.
                if (this.dialogStep == 10 || this.dialogStep == 7 || this.dialogStep == 0) {
                    drawImageRotated(this.playerImages[0 + (this.animTick % 2)], 206 - this.cameraX, (this.groundY - 120) + (this.animTick % 2), this.anchor, 0);
                    drawImageRotated(this.tileImages[9][this.animTick % 2], 322 - this.cameraX, (this.groundY - 40) + (this.animTick % 2), this.anchor, 0);
                }
                if (this.dialogStep == 10 || this.dialogStep == 7) {
                    this.dialogStep = 7;
                    // The camera pans 8 px per frame. From 0 it needs 22 frames to reach 176.
                    if (this.cameraX < 176) {
                        this.cameraX += 8;
                    } else {
                        this.dialogStep = 0;
                        this.stepCount = 0;
                        // The dialog and animation images are loaded once when the pan finishes.
                        // Step 3 unloads them again.
                        loadImageSet(this.hudImages2, "talk", 3, 3, 3);
                        loadImageSet(this.hudImages2, "talk", 6, 6, 6);
                        loadImageSet(this.comboImages, "b", 0, 4, 0);
                        loadImageSet(this.comboImages, "ani11", 5, 10, 0);
                    }
                } else if (this.dialogStep == 0) {
                    drawDialog2();
                } else if (this.dialogStep == 1) {
                    // The test runs before the increment, so the frame that switches to step 2
                    // still draws with stepCount 32.
                    if (this.stepCount > 30) {
                        this.dialogStep = 2;
                    }
                    this.stepCount++;
                    if (this.stepCount < 15) {
                        drawImageRotated(this.playerImages[0 + (this.animTick % 2)], 206 - this.cameraX, (this.groundY - 120) + (this.animTick % 2), this.anchor, 0);
                    }
                    if (this.stepCount < 2) {
                        drawImageRotated(this.tileImages[9][3 + (this.animTick % 2)], 332 - this.cameraX, (this.groundY - 40) + (this.animTick % 2), this.anchor, 0);
                    } else if (this.stepCount < 26) {
                        drawImageRotated(this.tileImages[9][this.animTick % 2], 332 - this.cameraX, (this.groundY - 40) + (this.animTick % 2), this.anchor, 0);
                    } else {
                        // After step 25 the sprite moves 5 px right per step and is drawn with the
                        // last argument set to 1, unlike the earlier frames.
                        drawImageRotated(this.tileImages[9][this.animTick % 2], (332 - this.cameraX) + ((this.stepCount - 25) * 5), (this.groundY - 40) + (this.animTick % 2), this.anchor, 1);
                    }
                    if (this.stepCount > 0 && this.stepCount < 6) {
                        // Vertical offsets for steps 1 to 5 while the item moves 5 px left per
                        // step. It rises to 65 px and ends 20 px below the start height.
                        byte[] jumpOffsets = {35, 65, 35, 0, -20};
                        drawImageRotated(this.itemImages[39], (332 - this.cameraX) - (this.stepCount * 5), (this.groundY - 40) - jumpOffsets[this.stepCount - 1], this.anchor, 0);
                    } else if (this.stepCount > 5 && this.stepCount < 11) {
                        // Steps 6 to 10 map to comboImages 0 to 4, which were loaded from "b" when
                        // the pan ended.
                        drawImageRotated(this.comboImages[this.stepCount - 6], 276 - this.cameraX, this.groundY, this.anchor, 0);
                    } else if (this.stepCount > 10 && this.stepCount < 14) {
                        drawImageRotated(this.tileImages[17][0], 276 - this.cameraX, this.groundY, this.anchor, 0);
                    } else if (this.stepCount > 13 && this.stepCount < 26) {
                        drawImageRotated(this.itemImages[46], 276 - this.cameraX, this.groundY, this.anchor, 0);
                    } else if (this.stepCount > 25) {
                        drawImageRotated(this.tileImages[17][0], 276 - this.cameraX, this.groundY, this.anchor, 0);
                    }
                    if (this.stepCount > 13 && this.stepCount < 26) {
                        // Steps 14 to 25 map to comboImages 5 to 10, two steps per image. The
                        // sprite drifts 6 px right and 8 px down per step.
                        drawImageRotated(this.comboImages[5 + ((this.stepCount - 14) / 2)], (206 - this.cameraX) + ((this.stepCount - 14) * 6), (this.groundY - 130) + (8 * (this.stepCount - 14)), this.anchor2, 0);
                    }
                } else if (this.dialogStep == 2) {
                    drawImageRotated(this.tileImages[17][0], 276 - this.cameraX, this.groundY, this.anchor, 0);
                    // The pan back lands exactly on 0 only when cameraX is a multiple of 8.
                    // Otherwise the last step takes it below 0.
                    if (this.cameraX > 0) {
                        this.cameraX -= 8;
                    } else {
                        this.dialogStep = 3;
                    }
                } else if (this.dialogStep == 3) {
                    // This block leaves dialogStep at 3, so it repeats on every call while
                    // bossPhase stays 7.
                    this.gameState = 9;
                    loadTileImages(17, 0);
                    unloadImages(this.tileImages[9]);
                    unloadImages(this.comboImages);
                    unloadImages(this.hudImages2);
                    this.actors[0].posX = 276;
                    this.actors[0].posY = this.groundY;
                    this.actors[0].actionId = 46;
                    this.actors[0].frameIndex = 0;
                    this.dialogStep = 3;
                }
                break;
            case 8:
                if (this.dialogStep == 10) {
                    this.dialogStep = 0;
                    loadImageSet(this.hudImages2, "talk", 4, 4, 4);
                    break;
                } else if (this.dialogStep == 0) {
                    drawDialog2();
                    break;
                } else {
                    this.gameState = 9;
                    unloadImages(this.hudImages2);
                    this.dialogStep = 0;
                    this.stepCount = 0;
                    break;
                }
            case 9:
                advanceHero();
                if (this.dialogStep == 10 || this.dialogStep == 7) {
                    this.dialogStep = 7;
                    this.stepCount++;
                    if (this.stepCount < 6) {
                        // The lead-in moves the sprite 12 px per step in the facing direction and
                        // raises it 7 px per step. At step 5 it sits 60 px out, the same
                        // horizontal offset as the resting pose drawn from step 6 on.
                        drawImageRotated(this.playerImages[0 + (this.animTick % 2)], (this.actors[0].posX - this.cameraX) + ((1 - (2 * this.player.facing)) * this.stepCount * 12), (this.groundY - 10) - (this.stepCount * 7), this.anchor, this.player.facing);
                    } else if (this.stepCount >= 6) {
                        // (1 - 2*facing) is +1 for facing 0 and -1 for facing 1, mirroring
                        // offsets. (facing + 1) % 2 draws the sprite turned toward the hero.
                        drawImageRotated(this.playerImages[0 + (this.animTick % 2)], (this.actors[0].posX - this.cameraX) + (60 * (1 - (2 * this.player.facing))), (this.groundY - 55) - (this.animTick % 2), this.anchor, (this.player.facing + 1) % 2);
                    }
                    if (this.stepCount >= 1 && this.stepCount <= 7) {
                        if (this.stepCount == 1) {
                            this.actors[1].state = 102;
                            this.actors[1].actionId = 4;
                            this.actors[1].posX = this.actors[0].posX;
                            this.actors[1].posY = this.actors[0].posY - 20;
                            this.actors[1].type = 0;
                            this.actors[1].baseX = 0;
                        } else if (this.stepCount < 7) {
                            // The shift grows with the step: 8, 16, 24, 32, 40 px for steps 2 to
                            // 6, which is 120 px left in total.
                            this.actors[1].posX -= (this.stepCount - 1) * 8;
                            // With n = stepCount - 1 running 1 to 5, the factor n - (n % 3) * ((n
                            // / 3) * 2) gives 1, 2, 3, 2, 1, so the actor rises 25, 50, 75, 50, 25
                            // px above actors[0] and lands in an arc.
                            this.actors[1].posY = this.actors[0].posY - ((this.stepCount - 1) - (((this.stepCount - 1) % 3) * (((this.stepCount - 1) / 3) * 2))) * 25;
                        } else {
                            this.stepCount = 0;
                            this.dialogStep = 0;
                            this.actors[1].posY = this.groundY;
                            loadImageSet(this.hudImages2, "talk", 4, 4, 4);
                            loadImageSet(this.hudImages2, "talk", 10, 10, 10);
                        }
                    }
                } else {
                    drawImageRotated(this.playerImages[0 + (this.animTick % 2)], (this.actors[0].posX - this.cameraX) + (60 * (1 - (2 * this.player.facing))), (this.groundY - 55) - (this.animTick % 2), this.anchor, (this.player.facing + 1) % 2);
                }
                if (this.dialogStep == 0) {
                    drawDialog2();
                    break;
                } else if (this.dialogStep == 1) {
                    this.frameIndex = 0;
                    // The distance measured is from the hero to a point 50 px in front of
                    // actors[0] in the facing direction. The step ends when playHitEffect returns
                    // 1.
                    if (playHitEffect(Math.abs((this.actors[0].posX - this.player.playerX) + ((1 - (2 * this.player.facing)) * 50)), this.groundY - 55) == 1) {
                        this.dialogStep = 2;
                    }
                    break;
                } else if (this.dialogStep == 2) {
                    this.player.state = 0;
                    this.frameIndex = 0;
                    this.dialogStep = 0;
                    // Chains straight into event 10 by setting bossPhase and gameState 19, the
                    // same pair used by the other chained events.
                    this.bossPhase = 10;
                    this.stepCount = 0;
                    this.gameState = 19;
                    break;
                } else {
                    break;
                }
            case 10:
                if (this.dialogStep == 0) {
                    drawImageRotated(this.playerImages[0 + (this.animTick % 2)], (this.actors[0].posX - this.cameraX) + (60 * (1 - (2 * this.player.facing))), (this.groundY - 55) - (this.animTick % 2), this.anchor, (this.player.facing + 1) % 2);
                    drawDialog2();
                    break;
                } else if (this.dialogStep == 1) {
                    this.stepCount++;
                    // Skill and potion level 0 are forced to 1 on every frame of this step, not
                    // just the first.
                    this.player.skillLevels[0] = 1;
                    this.player.potionLevels[0] = 1;
                    if (this.stepCount == 1) {
                        // The skill frames are loaded only on the first frame of the step, when
                        // stepCount is 1.
                        loadImageSet(this.heroImages, "skill0", 33, 38, 0);
                        this.frameIndex = 0;
                    }
                    this.player.direction = 0;
                    this.currentSkill = 0;
                    this.player.state = 10;
                    // Treats actorFrameData[7] as 8 entries per frame and stops on the
                    // second-to-last frame. For example, 48 entries make 6 frames, so the skill
                    // ends at frameIndex 4.
                    if (this.frameIndex == (this.actorFrameData[7].length / 8) - 2) {
                        this.dialogStep = 2;
                        // Refills maxStamina and numItems once the skill animation reaches its
                        // stop frame.
                        this.player.maxStamina = this.player.maxLevel;
                        this.player.numItems = this.player.maxItems;
                        break;
                    }
                } else if (this.dialogStep == 2) {
                    this.dialogStep = 0;
                    this.gameState = 9;
                    unloadImages(this.hudImages2);
                    this.running = true;
                    this.stepCount = 0;
                    break;
                }
                break;
            case 11:
                advanceHero();
                updateStateMachine();
                if (this.dialogStep == 10 || this.dialogStep == 7) {
                    this.dialogStep = 7;
                    // effects[0].flags stays 0 for the whole event and is set back to 1 only when
                    // event 12 finishes.
                    this.effects[0].flags = 0;
                    this.stepCount++;
                    if (this.stepCount < 6) {
                        this.player.facing = 0;
                        // player.hp is copied into spriteY here and compared with groundY in event
                        // 46, so it holds the hero's vertical position.
                        this.player.spriteY = this.player.hp;
                        this.player.state = 2;
                    } else if (this.player.playerX > 345 || this.stepCount == 6) {
                        this.stepCount = 0;
                        this.dialogStep = 0;
                        loadImageSet(this.hudImages2, "talk", 10, 10, 10);
                        this.player.state = 0;
                    }
                } else if (this.dialogStep == 0) {
                    drawDialog2();
                    break;
                } else if (this.dialogStep == 1) {
                    this.frameIndex = 0;
                    this.dialogStep = 2;
                    break;
                } else if (this.dialogStep == 2) {
                    this.player.state = 0;
                    this.frameIndex = 0;
                    this.bossPhase = 12;
                    this.gameState = 19;
                    unloadImages(this.hudImages2);
                    this.dialogStep = 7;
                    this.stepCount = 0;
                    break;
                } else {
                    break;
                }
                break;
            case 12:
                this.effects[0].flags = 0;
                if (this.dialogStep == 10 || this.dialogStep == 7) {
                    this.dialogStep = 7;
                    this.stepCount++;
                    if (this.stepCount < 6) {
                        drawImageRotated(this.playerImages[0 + (this.animTick % 2)], (this.player.playerX - this.cameraX) + ((1 - (2 * this.player.facing)) * this.stepCount * 12), (this.groundY - 10) - (this.stepCount * 7), this.anchor, this.player.facing);
                    }
                    if (this.stepCount == 6) {
                        drawImageRotated(this.playerImages[0 + (this.animTick % 2)], (this.player.playerX - this.cameraX) + (60 * (1 - (2 * this.player.facing))), (this.groundY - 55) - (this.animTick % 2), this.anchor, (this.player.facing + 1) % 2);
                        this.stepCount = 0;
                        this.dialogStep = 0;
                        loadImageSet(this.hudImages2, "talk", 4, 4, 4);
                    }
                } else {
                    drawImageRotated(this.playerImages[0 + (this.animTick % 2)], (this.player.playerX - this.cameraX) + (60 * (1 - (2 * this.player.facing))), (this.groundY - 55) - (this.animTick % 2), this.anchor, (this.player.facing + 1) % 2);
                }
                if (this.dialogStep == 0) {
                    drawDialog2();
                    break;
                } else if (this.dialogStep == 1) {
                    this.frameIndex = 0;
                    this.dialogStep = 2;
                    break;
                } else if (this.dialogStep == 2) {
                    this.player.state = 0;
                    this.frameIndex = 0;
                    this.dialogStep = 0;
                    this.effects[0].flags = 1;
                    this.gameState = 9;
                    unloadImages(this.hudImages2);
                    break;
                } else {
                    break;
                }
            case 13:
                if (this.dialogStep == 0) {
                    drawDialog2();
                    break;
                } else if (this.dialogStep == 1) {
                    this.dialogStep = 2;
                    break;
                } else if (this.dialogStep == 2) {
                    this.dialogStep = 0;
                    this.actors[0].actionId = 38;
                    for (int k = 0; k < 3; k++) {
                        // Only the first three entries of keyDown are cleared. The remaining three
                        // keep their state.
                        this.keyDown[k] = false;
                    }
                    this.gameState = 9;
                    unloadImages(this.hudImages2);
                    break;
                } else {
                    break;
                }
            case 14:
                if (this.dialogStep == 10 || this.dialogStep == 7) {
                    this.dialogStep = 7;
                    this.stepCount++;
                    // obj is never read.
                    Object obj = null;
                    if (this.stepCount < 12) {
                        // Swapping storyImage with heroImages[17] on each of steps 1 to 11 makes
                        // the hero frame alternate. Eleven swaps is an odd count, so afterwards
                        // slot 17 keeps the image that was in storyImage, and the former slot-17
                        // image is dropped at step 12.
                        Image byteToImage = this.storyImage;
                        this.storyImage = this.heroImages[17];
                        this.heroImages[17] = byteToImage;
                        obj = null;
                    } else if (this.stepCount == 12) {
                        this.storyImage = null;
                    } else if (this.stepCount < 18) {
                        drawImageRotated(this.playerImages[0 + (this.animTick % 2)], (this.player.playerX - this.cameraX) + ((1 - (2 * this.player.facing)) * (this.stepCount - 12) * 12), (this.groundY - 10) - ((this.stepCount - 12) * 7), this.anchor, this.player.facing);
                    } else if (this.stepCount == 18) {
                        drawImageRotated(this.playerImages[0 + (this.animTick % 2)], (this.player.playerX - this.cameraX) + (60 * (1 - (2 * this.player.facing))), (this.groundY - 55) - (this.animTick % 2), this.anchor, (this.player.facing + 1) % 2);
                        this.stepCount = 0;
                        this.dialogStep = 0;
                    }
                } else {
                    drawImageRotated(this.playerImages[0 + (this.animTick % 2)], (this.player.playerX - this.cameraX) + (60 * (1 - (2 * this.player.facing))), (this.groundY - 55) - (this.animTick % 2), this.anchor, (this.player.facing + 1) % 2);
                }
                if (this.dialogStep == 0) {
                    drawDialog2();
                    break;
                } else if (this.dialogStep == 1) {
                    this.dialogStep = 2;
                    break;
                } else if (this.dialogStep == 2) {
                    this.dialogStep = 0;
                    this.gameState = 9;
                    break;
                } else {
                    break;
                }
            case 15:
            case 16:
            case 17:
            case 18:
                advanceHero();
                if (this.dialogStep == 10 || this.dialogStep == 7) {
                    this.dialogStep = 7;
                    this.stepCount++;
                    if (this.stepCount < 6) {
                        drawImageRotated(this.playerImages[0 + (this.animTick % 2)], (this.player.playerX - this.cameraX) + ((1 - (2 * this.player.facing)) * this.stepCount * 12), (this.groundY - 10) - (this.stepCount * 7), this.anchor, this.player.facing);
                    }
                    if (this.stepCount == 6) {
                        drawImageRotated(this.playerImages[0 + (this.animTick % 2)], (this.player.playerX - this.cameraX) + (60 * (1 - (2 * this.player.facing))), (this.groundY - 55) - (this.animTick % 2), this.anchor, (this.player.facing + 1) % 2);
                        this.stepCount = 0;
                        this.dialogStep = 0;
                    }
                } else {
                    drawImageRotated(this.playerImages[0 + (this.animTick % 2)], (this.player.playerX - this.cameraX) + (60 * (1 - (2 * this.player.facing))), (this.groundY - 55) - (this.animTick % 2), this.anchor, (this.player.facing + 1) % 2);
                }
                if (this.dialogStep == 0) {
                    drawDialog2();
                    break;
                } else if (this.dialogStep == 1) {
                    this.dialogStep = 2;
                    break;
                } else if (this.dialogStep == 2) {
                    this.dialogStep = 0;
                    this.gameState = 9;
                    break;
                } else {
                    break;
                }
            case 19:
                if (this.dialogStep != 10 && this.dialogStep != 7) {
                    if (this.dialogStep == 0) {
                        drawImageRotated(this.playerImages[0 + (this.animTick % 2)], (this.player.playerX - this.cameraX) + (60 * (1 - (2 * this.player.facing))), (this.groundY - 55) - (this.animTick % 2), this.anchor, (this.player.facing + 1) % 2);
                        drawDialog2();
                        break;
                    } else if (this.dialogStep == 1) {
                        this.dialogStep = 2;
                        break;
                    } else if (this.dialogStep == 2) {
                        this.dialogStep = 0;
                        this.gameState = 9;
                        unloadImages(this.hudImages2);
                    }
                    break;
                }
                this.dialogStep = 7;
                this.stepCount++;
                if (this.stepCount < 3) {
                    this.player.state = 5;
                    this.player.spriteY = this.player.hp;
                    // For steps 1 and 2, stepCount % 4 gives animation frames 1 and 2 for both the
                    // hero and actors[0].
                    this.frameIndex = this.stepCount % 4;
                    this.actors[0].state = 4;
                    this.actors[0].frameIndex = this.stepCount % 4;
                } else if (this.stepCount == 3) {
                    this.player.state = 5;
                    this.player.spriteY = this.player.hp;
                    this.frameIndex = 2;
                    // baseStats[0] is forced to -2 on each frame that needs it, since other code
                    // may change it between frames.
                    this.player.baseStats[0] = -2;
                    drawImageRotated(this.comboImages[0], (this.player.playerX - this.cameraX) + (18 * (1 - (2 * this.player.facing))), this.player.spriteY - 16, this.anchor, this.player.facing);
                    drawImageRotated(this.heroImages[9], this.player.playerX - this.cameraX, this.player.spriteY, this.anchor, this.player.facing);
                } else if (this.stepCount == 4) {
                    this.player.state = 5;
                    this.player.spriteY = this.player.hp;
                    this.frameIndex = 2;
                    drawImageRotated(this.comboImages[1], (this.player.playerX - this.cameraX) + (20 * (1 - (2 * this.player.facing))), this.player.spriteY - 16, this.anchor, this.player.facing);
                    drawImageRotated(this.comboImages[5], (this.player.playerX - this.cameraX) + (28 * (1 - (2 * this.player.facing))), this.player.spriteY - 34, this.anchor2, this.player.facing);
                    drawImageRotated(this.heroImages[9], this.player.playerX - this.cameraX, this.player.spriteY, this.anchor, this.player.facing);
                } else if (this.stepCount == 5) {
                    this.player.state = 5;
                    this.player.spriteY = this.player.hp;
                    this.frameIndex = 2;
                    this.player.baseStats[0] = -2;
                    drawImageRotated(this.comboImages[2], (this.player.playerX - this.cameraX) + (20 * (1 - (2 * this.player.facing))), this.player.spriteY - 13, this.anchor, this.player.facing);
                    drawImageRotated(this.comboImages[4], (this.player.playerX - this.cameraX) + (28 * (1 - (2 * this.player.facing))), this.player.spriteY - 34, this.anchor2, this.player.facing);
                    drawImageRotated(this.heroImages[9], this.player.playerX - this.cameraX, this.player.spriteY, this.anchor, this.player.facing);
                } else if (this.stepCount == 6) {
                    this.player.state = 5;
                    this.player.spriteY = this.player.hp;
                    this.frameIndex = 2;
                    this.player.baseStats[0] = -2;
                    drawImageRotated(this.comboImages[3], (this.player.playerX - this.cameraX) + (20 * (1 - (2 * this.player.facing))), this.player.spriteY - 13, this.anchor, this.player.facing);
                    drawImageRotated(this.heroImages[9], this.player.playerX - this.cameraX, this.player.spriteY, this.anchor, this.player.facing);
                } else if (this.stepCount == 7) {
                    this.actors[0].actionId = 46;
                    this.actors[0].posY = this.groundY - 3;
                    this.actors[0].state = 102;
                    this.actors[1].actionId = 19;
                    this.actors[3].actionId = 12;
                    this.actors[2].actionId = 4;
                    for (int k2 = 1; k2 < this.enemyCount; k2++) {
                        // Actors 1 to 3 start at actors[0].posX - 14, + 0 and + 14. The loop is
                        // bounded by enemyCount, so enemyCount must not exceed the four slots in
                        // actors.
                        this.actors[k2].posX = (this.actors[0].posX - 28) + (k2 * 14);
                        this.actors[k2].posY = this.actors[0].posY - 20;
                        this.actors[k2].state = 102;
                        this.actors[k2].type = 0;
                    }
                    this.player.baseStats[0] = -2;
                    this.player.state = 0;
                    this.frameIndex = 2;
                    this.player.spriteY = this.player.hp;
                } else if (this.stepCount < 13) {
                    for (int k3 = 1; k3 < this.enemyCount; k3++) {
                        if (k3 == 1) {
                            // Actor 1 flies left and the others fly right, at 10 - 2*k3 px per
                            // step times the step number: 8 for actor 1, 6 for actor 2, 4 for
                            // actor 3.
                            this.actors[k3].posX -= (this.stepCount - 7) * (10 - (2 * k3));
                        } else {
                            this.actors[k3].posX += (this.stepCount - 7) * (10 - (2 * k3));
                        }
                        // The same arc formula with n = stepCount - 7 for steps 8 to 12, so each
                        // thrown actor rises 25, 50, 75, 50, 25 px above actors[0].
                        this.actors[k3].posY = this.actors[0].posY - ((this.stepCount - 7) - (((this.stepCount - 7) % 3) * (((this.stepCount - 7) / 3) * 2))) * 25;
                    }
                } else {
                    this.dialogStep = 0;
                    this.stepCount = 0;
                    for (int k4 = 1; k4 < this.enemyCount; k4++) {
                        // The thrown actors all come to rest at groundY - 10 after the arc.
                        this.actors[k4].posY = this.groundY - 10;
                    }
                    // comboImages are released only after the last frame that draws them, at step
                    // 4 to 6.
                    unloadImages(this.comboImages);
                }
                break;
            case 27:
                if (this.dialogStep == 10 || this.dialogStep == 7) {
                    this.dialogStep = 7;
                    this.stepCount++;
                    if (this.stepCount < 6) {
                        this.actors[0].state = 5;
                        this.actors[1].state = 3;
                    } else {
                        this.actors[0].state = 0;
                        this.actors[1].state = 0;
                        this.actors[1].frameIndex = 0;
                        this.actors[0].frameIndex = 0;
                        this.dialogStep = 0;
                        this.stepCount = 0;
                    }
                } else if (this.dialogStep == 0) {
                    drawDialog2();
                    break;
                } else if (this.dialogStep == 1) {
                    this.bossPhase = 28;
                    this.gameState = 19;
                    this.dialogStep = 7;
                    break;
                } else {
                    break;
                }
                break;
            case 28:
                if (this.dialogStep == 7) {
                    this.stepCount++;
                    if (this.stepCount < 12) {
                        this.actors[0].state = 5;
                        this.actors[1].state = 3;
                    } else {
                        this.actors[0].state = 0;
                        this.actors[0].state = 0;
                        this.dialogStep = 0;
                        this.stepCount = 0;
                        this.actors[1].frameIndex = 0;
                        this.actors[0].frameIndex = 0;
                    }
                } else if (this.dialogStep == 0) {
                    drawDialog2();
                    break;
                } else if (this.dialogStep == 1) {
                    this.bossPhase = 29;
                    this.gameState = 19;
                    this.dialogStep = 7;
                    break;
                } else {
                    break;
                }
                break;
            case 29:
                if (this.dialogStep == 7) {
                    this.stepCount++;
                    if (this.stepCount < 6) {
                        this.actors[0].state = 5;
                        this.actors[1].state = 3;
                    } else {
                        this.actors[0].state = 0;
                        this.actors[0].state = 0;
                        this.dialogStep = 0;
                        this.actors[1].frameIndex = 0;
                        this.actors[0].frameIndex = 0;
                    }
                } else if (this.dialogStep == 0) {
                    drawDialog2();
                    break;
                } else if (this.dialogStep == 1) {
                    this.bossPhase = 30;
                    this.gameState = 19;
                    this.dialogStep = 7;
                    this.stepCount = 0;
                    break;
                } else {
                    break;
                }
                break;
            case 30:
                if (this.dialogStep == 7) {
                    this.stepCount++;
                    if (this.stepCount < 6) {
                        this.actors[0].state = 5;
                        this.actors[1].state = 3;
                    } else {
                        this.actors[0].state = 0;
                        this.actors[1].state = 0;
                        this.dialogStep = 0;
                        this.actors[1].frameIndex = 0;
                        this.actors[0].frameIndex = 0;
                    }
                } else if (this.dialogStep == 0) {
                    drawDialog2();
                    break;
                } else if (this.dialogStep == 1) {
                    this.bossPhase = 31;
                    this.gameState = 19;
                    this.dialogStep = 0;
                    this.stepCount = 0;
                    break;
                } else {
                    break;
                }
                break;
            case 31:
                if (this.dialogStep == 0) {
                    drawDialog2();
                    break;
                } else if (this.dialogStep == 1) {
                    this.bossPhase = 32;
                    this.gameState = 19;
                    this.dialogStep = 7;
                    this.stepCount = 0;
                    break;
                } else {
                    break;
                }
            case 32:
                if (this.dialogStep == 7 || this.dialogStep == 10) {
                    this.dialogStep = 7;
                    this.stepCount++;
                    updateMonster(0);
                    if (this.stepCount < 5) {
                        this.player.state = 2;
                        this.frameIndex %= 4;
                    } else if (this.stepCount == 5) {
                        this.player.state = 13;
                        this.animPhase = (byte) 1;
                        loadImageSet(this.heroImages, "skill3", 33, 38, 0);
                        this.player.direction = 3;
                        this.currentSkill = (byte) 3;
                        this.frameIndex = 0;
                    } else if (this.player.state == 0) {
                        // The skill ends when something outside this method returns player.state
                        // to 0. Until then the event stays on this step.
                        this.actors[0].attackCount2 = 0;
                        this.dialogStep = 0;
                        this.stepCount = 0;
                    }
                } else if (this.dialogStep == 0) {
                    this.actors[0].state = 103;
                    drawDialog2();
                    break;
                } else if (this.dialogStep == 1) {
                    this.bossPhase = 33;
                    this.gameState = 19;
                    this.dialogStep = 7;
                    break;
                } else {
                    break;
                }
                break;
            case 33:
                if (this.dialogStep == 7) {
                    this.stepCount++;
                    if (this.stepCount < 6) {
                        this.player.baseStats[0] = 0;
                        this.player.state = 22;
                        this.frameIndex = 4;
                    } else {
                        this.player.state = 0;
                        this.dialogStep = 0;
                        this.stepCount = 0;
                    }
                } else if (this.dialogStep == 0) {
                    drawDialog2();
                    break;
                } else if (this.dialogStep == 1) {
                    this.bossPhase = 34;
                    this.gameState = 19;
                    this.dialogStep = 10;
                    this.actors[1].state = 103;
                    break;
                } else {
                    break;
                }
                break;
            case 34:
                if (this.dialogStep == 0) {
                    drawDialog2();
                    break;
                } else if (this.dialogStep == 1) {
                    // animImages[3] holds two frames side by side. frameIndex % 2 picks the half.
                    // The transform alternates between 2 (Sprite.TRANS_MIRROR) and 0 (TRANS_NONE)
                    // on the opposite phase.
                    this.graphics.drawRegion(this.animImages[3], this.animImages[3].getWidth() / 2 * (this.frameIndex % 2), 0, this.animImages[3].getWidth() / 2, this.animImages[3].getHeight(), 2 * ((this.frameIndex + 1) % 2), 460 - this.cameraX, (this.groundY + 10) - this.animImages[3].getHeight(), 0);
                    this.frameIndex %= 4;
                    this.player.state = 2;
                    if (this.player.playerX > 350) {
                        this.dialogStep = 2;
                    }
                    advanceHero();
                    break;
                } else if (this.dialogStep == 2) {
                    this.player.state = 0;
                    // The hero restarts at x 30 in the next area. fadeTimer 0 starts the fade, and
                    // dialogStep 10 makes the next event begin with its lead-in.
                    this.player.playerX = 30;
                    this.attackState = (byte) 0;
                    this.frameIndex = 0;
                    this.gameState = 16;
                    unloadImages(this.hudImages2);
                    resetForState();
                    loadBackgrounds();
                    this.fadeTimer = 0;
                    this.dialogStep = 10;
                    this.stepCount = 0;
                    // Keeps the tens and higher digits and sets the last decimal digit to 2. For
                    // example, 37 becomes 32 and 40 becomes 42.
                    this.answerCode = ((this.answerCode / 10) * 10) + 2;
                    break;
                } else {
                    break;
                }
            case 36:
            case 53:
                if (this.dialogStep == 0) {
                    drawDialog2();
                    break;
                } else if (this.dialogStep == 1) {
                    this.gameState = 9;
                    this.dialogStep = 0;
                    unloadImages(this.hudImages2);
                    break;
                } else {
                    break;
                }
            case 37:
            case 54:
                if (this.dialogStep == 0) {
                    drawDialog2();
                    break;
                } else if (this.dialogStep == 1) {
                    for (int k5 = 0; k5 < 3; k5++) {
                        this.keyDown[k5] = false;
                    }
                    for (int k6 = 0; k6 < this.player.inventorySize; k6++) {
                        // Every inventory slot holding item 37 is cleared, and dropCount drops
                        // once per slot removed.
                        if (this.player.inventory[k6] == 37) {
                            this.player.inventory[k6] = 0;
                            this.player.dropCount--;
                        }
                        this.unlocked[4] = true;
                    }
                    unloadImages(this.hudImages2);
                    this.gameState = 9;
                    this.dialogStep = 0;
                    break;
                } else {
                    break;
                }
            case 38:
                if (this.dialogStep == 0) {
                    drawDialog2();
                    break;
                } else if (this.dialogStep == 1) {
                    this.dialogStep = 2;
                    break;
                } else if (this.dialogStep == 2) {
                    this.bossPhase = 39;
                    this.gameState = 19;
                    this.dialogStep = 0;
                    break;
                } else {
                    break;
                }
            case 39:
                drawImageRotated(this.playerImages[this.animTick % 2], (this.player.playerX - this.cameraX) - 10, (this.groundY - 55) - (this.animTick % 2), this.anchor, this.player.facing);
                if (this.dialogStep == 0) {
                    drawDialog2();
                    break;
                } else if (this.dialogStep == 1) {
                    this.actors[0].state = 5;
                    this.actors[0].frameIndex = 2;
                    this.dialogStep = 2;
                    break;
                } else if (this.dialogStep == 2 && this.actors[0].frameIndex == (this.bossActions[this.actors[0].type][4].length / 3) - 1) {
                    this.gameState = 9;
                    unloadImages(this.hudImages2);
                    this.dialogStep = 0;
                    break;
                }
                break;
            case 40:
                drawImageRotated(this.playerImages[this.animTick % 2], (this.player.playerX - this.cameraX) - 10, (this.groundY - 55) - (this.animTick % 2), this.anchor, this.player.facing);
                drawImageRotated(this.tileImages[9][this.animTick % 2], (this.player.playerX - this.cameraX) + ((1 - (2 * this.player.facing)) * 70), (this.groundY - 25) - (this.animTick % 2), this.anchor, this.player.facing);
                if (this.dialogStep == 0) {
                    drawDialog2();
                    break;
                } else if (this.dialogStep > 0) {
                    if (this.dialogStep < 4) {
                        this.dialogStep++;
                        // Same drop as in event 51: the item falls 7 px per frame over three
                        // frames, drawn facing the hero.
                        drawImageRotated(this.itemImages[38], (this.player.playerX - this.cameraX) + ((1 - (2 * this.player.facing)) * 70), (this.groundY - 25) + ((this.dialogStep - 1) * 7), this.anchor, (this.player.facing + 1) % 2);
                        break;
                    } else if (this.dialogStep == 4) {
                        if (playHitEffect(70, this.groundY - 9) == 1) {
                            this.dialogStep = 6;
                            break;
                        }
                    } else if (this.dialogStep == 6) {
                        this.bossPhase = 41;
                        this.gameState = 19;
                        this.dialogStep = 0;
                        this.stepCount = 0;
                        this.answerCode = ((this.answerCode / 10) * 10) + 2;
                        break;
                    }
                }
                break;
            case 41:
                drawImageRotated(this.playerImages[this.animTick % 2], (this.player.playerX - this.cameraX) - 10, (this.groundY - 55) - (this.animTick % 2), this.anchor, this.player.facing);
                if (this.dialogStep == 0) {
                    drawDialog2();
                    break;
                } else if (this.dialogStep == 1) {
                    this.gameState = 9;
                    unloadImages(this.hudImages2);
                    this.dialogStep = 0;
                    break;
                } else {
                    break;
                }
            case 43:
            case 44:
                if (this.dialogStep == 0) {
                    drawDialog2();
                    this.effects[0].hp = 0;
                    break;
                } else if (this.dialogStep == 1) {
                    this.effects[0].hp = 1;
                    this.effects[0].exp += 10;
                    // exp serves as a counter here and advances 10 per frame. From 0 it passes 176
                    // after 18 frames, at 180.
                    if (this.effects[0].exp > 176) {
                        this.dialogStep = 2;
                        break;
                    }
                } else if (this.dialogStep == 2) {
                    this.gameState = 9;
                    unloadImages(this.hudImages2);
                    this.dialogStep = 0;
                    // effects[0] becomes null. Later events that touch effects[0] need it set
                    // again before they run.
                    this.effects[0] = null;
                    break;
                }
                break;
            case 45:
                if (this.dialogStep == 10 || this.dialogStep == 7) {
                    this.dialogStep = 7;
                    this.effects[0].hp = 1;
                    this.effects[0].exp += 10;
                    if (this.effects[0].flags2 > 176) {
                        this.dialogStep = 0;
                    }
                } else if (this.dialogStep == 0) {
                    drawDialog2();
                    break;
                } else if (this.dialogStep == 1) {
                    this.effects[0].hp = 1;
                    this.effects[0].exp += 10;
                    if (this.effects[0].flags2 > 176) {
                        this.dialogStep = 2;
                        break;
                    }
                } else if (this.dialogStep == 2) {
                    this.gameState = 9;
                    unloadImages(this.hudImages2);
                    this.dialogStep = 0;
                    this.effects[0] = null;
                    break;
                }
                break;
            case 46:
                if (this.dialogStep == 0) {
                    drawDialog2();
                    break;
                } else if (this.dialogStep == 1) {
                    // The hero walks while more than 45 px from effects[0].exp. Within that range
                    // he is pushed 5 px per frame in state 8.
                    if (Math.abs(this.player.playerX - this.effects[0].exp) > 45) {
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
                        updateHero();
                        // Leaving the ground, where hp no longer equals groundY, ends the step and
                        // marks effects[0].
                        if (this.player.hp != this.groundY) {
                            this.dialogStep = 2;
                            this.effects[0].timer = 1;
                            this.effects[0].hp = 1;
                            break;
                        } else {
                            break;
                        }
                    }
                } else if (this.dialogStep == 2) {
                    this.gameState = 9;
                    unloadImages(this.hudImages2);
                    this.dialogStep = 0;
                    break;
                } else {
                    break;
                }
            case 47:
                updateHero();
                if (this.dialogStep == 0) {
                    drawDialog2();
                    this.effects[0].timer = 0;
                    break;
                } else if (this.dialogStep == 1) {
                    this.gameState = 9;
                    unloadImages(this.hudImages2);
                    this.effects[0].timer = 2;
                    this.dialogStep = 0;
                    break;
                } else {
                    break;
                }
            case 48:
                updateHero();
                if (this.dialogStep == 0) {
                    drawDialog2();
                    this.effects[0].timer = 0;
                    break;
                } else if (this.dialogStep == 1) {
                    this.gameState = 9;
                    unloadImages(this.hudImages2);
                    this.effects[0].timer = 3;
                    this.dialogStep = 0;
                    break;
                } else {
                    break;
                }
            case 49:
                updateHero();
                // In this event dialogStep counts down instead of marking an animation. From 10
                // the hero walks at 9, keeps going through 8 to 5, then turns to facing 1 at 4 and
                // the dialog opens. That is 6 frames in all.
                if (this.dialogStep > 3) {
                    this.dialogStep--;
                    if (this.dialogStep == 9) {
                        this.player.state = 2;
                        this.effects[0].timer = 0;
                        this.player.facing = 0;
                        break;
                    } else if (this.dialogStep == 4) {
                        this.player.facing = 1;
                        this.dialogStep = 0;
                        break;
                    } else {
                        break;
                    }
                } else if (this.dialogStep == 0) {
                    drawDialog2();
                    break;
                } else if (this.dialogStep == 1) {
                    this.gameState = 9;
                    unloadImages(this.hudImages2);
                    this.effects[0].hp = 1;
                    this.effects[0].timer = 4;
                    break;
                } else {
                    break;
                }
            case 50:
                if (this.dialogStep == 0) {
                    drawDialog2();
                    break;
                } else if (this.dialogStep == 1) {
                    this.gameState = 9;
                    unloadImages(this.hudImages2);
                    this.dialogStep = 0;
                    break;
                } else {
                    break;
                }
            case 51:
                drawImageRotated(this.tileImages[10][this.animTick % 3], (this.player.playerX - this.cameraX) + ((1 - (2 * this.player.facing)) * 70), (this.groundY - 35) - (this.animTick % 2), this.anchor, this.player.facing);
                if (this.dialogStep == 0) {
                    drawDialog2();
                    break;
                } else if (this.dialogStep > 0) {
                    if (this.dialogStep < 4) {
                        // Steps 1 to 3 advance to 2 to 4, so the item drops 7, 14 and 21 px below
                        // its start before the hit effect runs at step 4.
                        this.dialogStep++;
                        drawImageRotated(this.itemImages[38], (this.player.playerX - this.cameraX) + ((1 - (2 * this.player.facing)) * 70), (this.groundY - 35) + ((this.dialogStep - 1) * 7), this.anchor, (this.player.facing + 1) % 2);
                        break;
                    } else if (this.dialogStep == 4) {
                        if (playHitEffect(70, this.groundY - 9) == 1) {
                            this.dialogStep = 6;
                            break;
                        }
                    } else if (this.dialogStep == 6) {
                        unloadImages(this.hudImages2);
                        this.gameState = 9;
                        this.dialogStep = 0;
                        this.answerCode = ((this.answerCode / 10) * 10) + 2;
                        break;
                    }
                }
                break;
            case 55:
                if (this.dialogStep == 0) {
                    drawDialog2();
                    break;
                } else if (this.dialogStep == 1) {
                    this.gameState = 9;
                    unloadImages(this.hudImages2);
                    this.dialogStep = 0;
                    break;
                } else {
                    break;
                }
            case 56:
                this.actors[0].state = 0;
                if (this.dialogStep == 0) {
                    drawDialog2();
                    break;
                } else if (this.dialogStep == 1) {
                    this.gameState = 9;
                    unloadImages(this.hudImages2);
                    this.dialogStep = 0;
                    break;
                } else {
                    break;
                }
            case 57:
                drawImageRotated(this.tileImages[11][this.animTick % 2], (this.player.playerX - this.cameraX) + ((1 - (2 * this.player.facing)) * 90), this.groundY, this.anchor, 1 - this.player.facing);
                if (this.dialogStep == 0) {
                    drawDialog2();
                    break;
                } else if (this.dialogStep == 1) {
                    if (playHitEffect(70, this.groundY - 9) == 1) {
                        this.dialogStep = 2;
                        break;
                    }
                } else if (this.dialogStep > 1 && this.dialogStep < 9) {
                    // Steps 2 to 8 hold fadeTimer at 0 for seven frames before the transition
                    // starts at step 9.
                    this.dialogStep++;
                    this.fadeTimer = 0;
                    break;
                } else if (this.dialogStep == 9) {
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
                        this.dialogStep = 0;
                        this.answerCode = ((this.answerCode / 10) * 10) + 2;
                        break;
                    }
                }
                break;
            case 64:
            case 65:
                if (this.dialogStep == 10 || this.dialogStep == 7) {
                    this.dialogStep = 7;
                    this.stepCount++;
                    if (this.stepCount < 6) {
                        drawImageRotated(this.playerImages[0 + (this.animTick % 2)], (this.player.playerX - this.cameraX) + ((1 - (2 * this.player.facing)) * this.stepCount * 12), (this.groundY - 10) - (this.stepCount * 7), this.anchor, this.player.facing);
                    }
                    if (this.stepCount == 6) {
                        drawImageRotated(this.playerImages[0 + (this.animTick % 2)], (this.player.playerX - this.cameraX) + (60 * (1 - (2 * this.player.facing))), (this.groundY - 55) - (this.animTick % 2), this.anchor, (this.player.facing + 1) % 2);
                        this.stepCount = 0;
                        this.dialogStep = 0;
                    }
                } else {
                    drawImageRotated(this.playerImages[0 + (this.animTick % 2)], (this.player.playerX - this.cameraX) + (60 * (1 - (2 * this.player.facing))), (this.groundY - 55) - (this.animTick % 2), this.anchor, (this.player.facing + 1) % 2);
                }
                if (this.dialogStep == 0) {
                    drawDialog2();
                    break;
                } else {
                    break;
                }
            default:
                break;
        }
        // 10 is the entry value for an event. Events with a lead-in animation turn it into 7 on
        // their first frame. Any event still at 10 here drops straight to its dialog at step 0
        // with comboState cleared.
        if (this.dialogStep == 10) {
            this.dialogStep = 0;
            this.comboState = 0;
        }
        emptyHook();
        this.graphics.translate(0, 15);
    }
}
