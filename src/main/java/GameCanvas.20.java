import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas implements Runnable {
    final static byte KEY_LEFT = 2;
    final static byte KEY_RIGHT = 5;
    final static byte JUMP = 13;
    final static byte ATTACK = 19;
    final static byte GUARD = 2;

    Graphics graphics;
    Font font;
    Image[] backgrounds = new Image[27];
    Image[] hero = new Image[44];
    Image[] hudImages2 = new Image[12];
    Image[][] tileImages = new Image[21][];
    Image[] effectImages2 = new Image[17];
    int x;
    int gameState;
    int lastEnemyAction;
    Random random;
    int stage = 0;
    int stageIndex;
    int autoMode2;
    int targetStage;
    int enemyCount = 4;
    int screenWidth = 352;

    public GameState player;
    public Monster[] actors = new Monster[4];
    public Effect[] effect = new Effect[2];
    public Frame[] frames = new Frame[8];

    int groundY = 160;
    int textHeight;

    EnemyData enemyTemplates = new EnemyData();

    boolean paused = false;
    int counter2;
    byte mode2;
    boolean[] stageFlags = new boolean[7];
    int cameraX = 0;
    int counter = 0;
    byte miniMapRow = 0;
    byte dialogIndex = 0;
    int[] values = new int[20];
    int[] slotValues = new int[4];
    int selection;
    int bossPhase = -1;
    int tick = 0;
    boolean[] keyDown = new boolean[6];
    byte animationIndex = -1;
    /** x/y offset pairs of the eight frames placed around the enemy in slot 0 */
    int[] particleOffsets = {-72, -84, -48, -120, -33, -95, 0, -112, 15, -115, 32, -90, 50, -102, 74, -64};
    int[] bonuses = new int[5];
    byte aliveEnemies = 0;
    /** min/max pairs for the random extra value, one pair per ten points of the player's height value */
    short[] spawnRangeTable = {10, 20, 20, 50, 50, 90, 90, 130, 130, 150, 160, 200};
    /** entries of four: stage index, stage, slot, flag index */
    byte[] comboTable = {6, 1, 0, 0, 6, 1, 0, 1, 6, 1, 0, 2, 13, 0, 0, 0, 14, 0, 0, 1, 15, 3, 2, 2};
    byte[][] enemyTypesPerStage = {{16, 17, 18, 19, 20, 40}, {16, 17, 18, 19, 20, 40}, {16, 17, 18, 19, 20, 40},
            {16, 17, 18, 19, 20, 40}, {16, 17, 18, 19, 20, 40}, {16, 17, 18, 19, 20, 40}};
    /** number of images per sprite set */
    byte[] costs = {7, 11, 13, 10, 11, 9, 9, 18, 7, 28, 13, 52, 10, 2, 3, 2, 2, 3, 9, 3, 3};
    byte[][] stageSprites;
    byte[][][] bossActions = new byte[20][][];

    class Frame {
        int index;
        int width;
        int height;
        Image image;
        int left;
        int top;
        int duration;
    }

    class Effect {
        int flags2;
        int column;
        int hp;
        int attack2;
        int timer;
        int y;
        int attack;
        int flags;
        int exp;
    }

    class Monster {
        int posX;
        int posY;

        byte alive;

        int type;
        int facing;
        int state;
        int actionChance;
        int attack;
        int damage;
        int fallSpeed;
        int aggroRange;
        int attackCount;


        int bonus;
        int bonus2;

        int frameIndex;
        int animState;
        int width;
        int baseX;
        int deathTimer;
        int actionId;
        int aggression;

        int armor;
        int agility;
        int extra;
        int attackOffset;

        int bodyDamage;
        int attackDamage;

        int attackCount2;

        int dashSpeed;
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
                actors[n].posY = groundY - actors[n].attackOffset;
        } else if (Math.abs(actors[n].posX - player.playerX) <= actors[n].fallSpeed) {
            // Within fallSpeed of the player, the enemy turns to face them and attacks 15 % of the
            // time. aggroRange is the wider test below.
            if (rollChance(15) == 1)
                actors[n].state = 5;
            faceTarget(n);
            actors[n].damage = 0;
            actors[n].frameIndex = 0;
            // lastEnemyAction is set even when the roll fails and the state stays unchanged.
            lastEnemyAction = 5;
            if (actors[n].type == 2)
                actors[n].posY = groundY - actors[n].attackOffset;
        } else if (Math.abs(actors[n].posX - player.playerX) <= actors[n].aggroRange) {
            if (rollChance(20) == 1)
                actors[n].state = 9;
            if (actors[n].type == 2)
                actors[n].posY = groundY - actors[n].attackOffset;
            faceTarget(n);

            actors[n].damage = 0;
            actors[n].frameIndex = 0;
            lastEnemyAction = 9;
        } else
            moveEnemy(n);
    }

    int toggleDirection(int n) {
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
        if (Math.abs(actors[n].posX - player.playerX) < actors[n].fallSpeed &&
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
     * 1. At state 23, if attackCount2 is zero or below, the enemy goes to state 4 instead.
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
            if (actors[n].attackCount2 <= 0) {
                actors[n].state = 4;
                actors[n].baseX = 7;
                actors[n].alive = 8;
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
                if (Math.abs(actors[n].posX - player.playerX) < actors[n].fallSpeed &&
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
        if (tileImages[templateType] == null)
            tileImages[templateType] = new Image[costs[templateType]];
        else if (tileImages[templateType][0] != null)
            return;
        if (templateType == 11) {
            if (templateType == 11) {
                // Type 11 reuses the hero's first 33 images and fills slots 33 to 51 from the
                // skill sets, which matches its count of 52.
                for (int i = 0; i < 33; i++) {
                    tileImages[templateType][i] = hero[i];
                }
                loadImageSet(tileImages[11], "skill1", 33, 35, 0);
                loadImageSet(tileImages[11], "skill2", 36, 41, 0);
                loadImageSet(tileImages[11], "skill3", 42, 49, 0);
                loadImageSet(tileImages[11], "skill4", 50, 51, 0);
            }
        } else if (templateType != 2 && templateType != 4 && templateType != 7) {
            loadImageSet(tileImages[templateType], "b" + templateType, 0, costs[templateType] - 1, 0);
        } else {
            // the last five images of these sets are shared ones
            loadImageSet(tileImages[templateType], "b" + templateType, 0, costs[templateType] - 1 - 5, 0);
            // For type 2 (13 images), this loads b2 into slots 0..7 and the shared set into slots
            // 8..12.
            loadImageSet(tileImages[templateType], "b", costs[templateType] - 5, costs[templateType] - 1, 0);
        }
    }

    protected void loadStageSprites() {
        for (int n = 0; n < enemyCount; n++) {
            // Each stageSprites row holds four enemy types per stage, one for each slot.
            loadEnemySprites(stageSprites[stageIndex][stage * 4 + n]);
        }
    }

    protected void spawnEnemy(int type, int n) {
        if (type < 0) {
            actors[n].state = 0;
            return;
        }
        if (bossActions[type] == null)
            bossActions[type] = loadByteTable("BOSS0_ACTION_" + type);
        loadEnemySprites(type);
        // With screenWidth at 352, the slots start at x 40, 110, 180 and 250.
        actors[n].posX = screenWidth / 5 * (n + 1) - 30;
        // Template stats are rows of eleven values per type. Offset 6 is also stored as
        // attackOffset and raises the enemy above the ground by that amount.
        actors[n].posY = groundY - enemyTemplates.stats[type * 11 + 6];
        // Even slots face 1 and odd slots face 0.
        actors[n].facing = (n + 1) % 2;
        actors[n].state = 0;
        actors[n].type = type;
        actors[n].actionChance = 35;
        actors[n].damage = 0;
        actors[n].fallSpeed = enemyTemplates.stats[type * 11];
        actors[n].aggroRange = enemyTemplates.ranges[type];
        actors[n].animState = enemyTemplates.stats[type * 11 + 1];
        actors[n].attackCount2 = enemyTemplates.stats[type * 11 + 1];
        actors[n].armor = enemyTemplates.stats[type * 11 + 2];
        actors[n].agility = enemyTemplates.stats[type * 11 + 3];
        actors[n].attackDamage = enemyTemplates.stats[type * 11 + 4];
        actors[n].attackCount = enemyTemplates.stats[type * 11 + 5];
        actors[n].attackOffset = enemyTemplates.stats[type * 11 + 6];
        actors[n].bodyDamage = enemyTemplates.stats[type * 11 + 7];
        actors[n].width = enemyTemplates.stats[type * 11 + 8];
        actors[n].deathTimer = enemyTemplates.stats[type * 11 + 9];
        actors[n].aggression = enemyTemplates.stats[type * 11 + 10];
        actors[n].baseX = 0;
        actors[n].alive = 0;
        actors[n].frameIndex = 0;
        if (paused) {
            actors[n].animState = 10;
            actors[n].attackCount2 = 10;
        }

        if (rollChance(5 + bonuses[3]) == 1) {
            for (int k = 0; k < enemyTypesPerStage.length; ++k) {
                if (enemyTypesPerStage[k][0] == stageIndex) {
                    // Column 0 of each row is the key compared with stageIndex. randomInt starts
                    // at 1, so the key itself is never picked. When no row matches, actionId stays
                    // 0.
                    actors[n].actionId = enemyTypesPerStage[k][randomInt(1, enemyTypesPerStage[k].length)];
                    break;
                } else
                    actors[n].actionId = 0;
            }

        } else if (rollChance(15) == 1) {
            actors[n].actionId = 40;
        } else if (autoMode2 > 1 && rollChance(10) == 1)
            actors[n].actionId = 36;
        else
            actors[n].actionId = 0;
        // Below 60 the pair index is at most 2 * 5 + 1 = 11, the table's last entry. A heightValue
        // of 25 picks the pair 50, 90 and gives 50 to 89.
        if (actors[n].actionId == 40 && player.heightValue < 60)
            actors[n].extra = randomInt(spawnRangeTable[2 * (player.heightValue / 10)], spawnRangeTable[2 * (player.heightValue / 10) + 1]);
        else
            actors[n].extra = 0;
    }

    protected void loadStage() {
        int i;
        int m;
        clearMapData();
        // Clearing the action tables makes spawnEnemy load them again for the new stage.
        for (m = 0; m < 20; m++)
            bossActions[m] = (byte[][]) null;
        clearSlots(stageIndex);
        for (m = 0; m < enemyCount; ++m) {
            actors[m].type = stageSprites[stageIndex][stage * 4 + m];
            spawnEnemy(actors[m].type, m);
            // Only positive types get these extras. The second roll runs only when the first
            // fails, so it hits 0.75 * 25 = 18.75 % of the time.
            if (actors[m].type > 0 && rollChance(25) == 1) {
                actors[m].baseX = 6;
                actors[m].alive = 8;
            } else if (actors[m].type > 0 && rollChance(25) == 1) {
                actors[m].baseX = 8;
                actors[m].alive = 10;
            } else {
                actors[m].baseX = 0;
                actors[m].alive = 0;
            }
        }
        if (gameState == 8) {
            if (bossPhase < 5) {
                spawnEnemy(0, 0);
            } else if (bossPhase >= 23) {
                clearMapData();
                byte ttt[][] = loadByteTable("MiniMap_Enemys");
                for (i = 0; i < enemyCount; i++) {
                    actors[i].type = ttt[miniMapRow][dialogIndex * 4 + i];
                    spawnEnemy(actors[i].type, i);
                    // The first dialog places enemies at 200, 300, 400 and 500. Later dialogs
                    // place them relative to cameraX, spaced 70 apart.
                    if (dialogIndex == 0)
                        actors[i].posX = 200 + i * 100;
                    else if (dialogIndex != 0) {
                        if (cameraX < 200)
                            actors[i].posX = cameraX + 200 + i * 70;
                        else
                            actors[i].posX = cameraX - i * 70;
                    }
                    actors[i].actionId = 0;
                }
                ttt = null;
            }
        } else {
            if (autoMode2 == 1 && stage == 3 && bossPhase >= 7 && bossPhase < 9) {
                clearMapData();
                for (m = 0; m < enemyCount; ++m)
                    actors[m].type = -1;
                spawnEnemy(17, 0);
                actors[0].posX = 246;
                actors[0].actionId = 4;
            } else if (autoMode2 == 1 && stage == 6) {
                effect[0] = new Effect();
                setupEffect(0, 0, 400, 400, groundY - 25, 25, 0);
                effect[0].flags = 1;
            } else if (stageIndex == 1 && autoMode2 == 1 && bossPhase >= 13 && bossPhase < 19 && stage == 10) {
                x = 0;
                for (m = 0; m < enemyCount; ++m)
                    actors[m].type = -1;
                spawnEnemy(17, 0);
                actors[0].posX = 176;
                if (bossPhase > 13)
                    player.playerX = 176;
            } else if (stageIndex == 1 && autoMode2 == 1 && bossPhase == 13 && stage == 9 && tick % 10 != 2) {
                for (m = 0; m < enemyCount; ++m)
                    actors[m].type = -1;
            } else if (stageIndex == 9 && stage == 10 && targetStage == 10 && autoMode2 == 9) {
                for (m = 1; m < enemyCount; ++m)
                    actors[m].type = -1;
                spawnEnemy(18, 1);
                actors[1].posY = groundY - 45;
            } else if (stageIndex == 10 && stage == 8) {
                effect[0] = new Effect();
                setupEffect(0, 0, 80, 80, groundY - 25, 25, 0);
                effect[0].exp = 4;
                effect[0].hp = 1;
                for (m = 0; m < enemyCount; m++) {
                    actors[m].actionId = 0;
                }
            } else if (stageIndex == 11 && autoMode2 == 11 && (targetStage == 4 && stage == 4 || targetStage == 7 && stage == 7)) {
                clearMapData();
                for (m = 0; m < enemyCount; ++m)
                    actors[m].type = -1;
                spawnEnemy(14, 0);
                actors[0].posX = 330;
                actors[0].posY = groundY - 10;
                for (m = 0; m < 8; m++) {

                    frames[m] = new Frame();
                    // With groundY at 160, the first frame lands at left 258, top 66.
                    frames[m].left = actors[0].posX + particleOffsets[2 * m];
                    frames[m].top = actors[0].posY + particleOffsets[2 * m + 1];
                    frames[m].index = 0;
                    frames[m].height = 26;
                    frames[m].width = 12;
                    frames[m].image = tileImages[14][2];
                    frames[m].duration = 0;
                }
            } else if (stageIndex == 17) {
                for (m = 0; m < 8; m++) {
                    frames[m] = new Frame();
                    // 352 / 7 is 50, so the frames sit 50 apart from 50 to 400 and alternate
                    // between backgrounds 1 and 2.
                    frames[m].left = 50 + screenWidth / 7 * m;
                    frames[m].top = m * 100;
                    frames[m].index = 1;
                    frames[m].height = 0;
                    frames[m].width = 7;
                    frames[m].duration = 1;
                    frames[m].image = backgrounds[1 + m % 2];
                }
            }
        }

        // scripted spawns, entries of five: stage index, stage, slot, enemy type, action id
        for (i = 0; i < specialSpawns.length / 5; i++) {
            if (specialSpawns[i * 5] == stageIndex && specialSpawns[i * 5 + 1] == stage) {
                // An entry fires only while player.special is below its index plus 2, and only the
                // first matching entry is used.
                if (player.special < i + 2) {
                    for (m = 0; m < enemyCount; ++m)
                        actors[m].actionId = 0;
                    spawnEnemy(specialSpawns[i * 5 + 3], specialSpawns[i * 5 + 2]);
                    actors[specialSpawns[i * 5 + 2]].actionId = specialSpawns[i * 5 + 4];
                    if (specialSpawns[i * 5 + 3] == 11) {
                        actors[specialSpawns[i * 5 + 2]].posX = 200;
                    }
                    break;
                }
            }
        }
        for (i = 0; i < comboTable.length / 4; i++) {
            // An entry is skipped once keyDown at its flag index is set. The spawned type
            // alternates between 15 and 16 with the entry index.
            if (comboTable[i * 4] == stageIndex && comboTable[i * 4 + 1] == stage)
                if (!keyDown[comboTable[i * 4 + 3]]) {
                    spawnEnemy(15 + i % 2, comboTable[i * 4 + 2]);
                    actors[comboTable[i * 4 + 2]].actionId = 37;
                }
        }
    }

    void emptyHook() {
    }

    void drawLabel(String label, int arrowX, int arrowY) {
        // The panel is the text width plus 10 by the text height plus 10, centred on the given
        // point, with the text inset by 5 pixels.
        this.drawPanel(0xFFFADD, 0xC9A56B, arrowX - (font.stringWidth(label) + 10) / 2, arrowY - (textHeight + 10) / 2, font.stringWidth(label) + 10, textHeight + 10);
        this.drawText(0, label, arrowX - (font.stringWidth(label) + 10) / 2 + 5, arrowY - (textHeight + 10) / 2 + 5, 0);
    }

    void drawFadeBar(int height) {
        // This covers the bottom height rows of the 176 by 220 screen.
        this.fillBox(0, 220 - height, 176, height, 0xFFFFFF, 96);
    }

    /** Draws up to two lines of nine characters each on a bar at the bottom of the screen. */
    void drawWrappedText(String text, int x, int y, int h) {
        int i;
        int line_num = 2;
        int row_num = 9;
        int pos = 10;

        // This is the vertical margin that centres two lines. With h at 40 and textHeight at 12 it
        // is 6, so the first line sits at y 189.
        int height = (h - (textHeight + 2) * line_num) / 2;
        drawFadeBar(h);
        for (i = 0; i < line_num; i++) {
            // Text longer than 18 characters is cut off after the second line. Text of 9
            // characters or fewer ends after the first line.
            if (text.length() > row_num * (i + 1))
                drawTextAt(0, text.substring(i * row_num, row_num * i + row_num), pos, 220 - h + (textHeight + 2) * i + height + 3, 0);
            else {
                drawTextAt(0, text.substring(i * row_num, text.length()), pos, 220 - h + (textHeight + 2) * i + height + 3, 0);
                break;
            }

        }
    }

    int[] sinTable = null;
    int[] cosTable = null;


    /**
     * Covers the screen in black except for a circle around (x, y) whose radius
     * shrinks (type 0) or grows (otherwise) by one step per call.
     */
    void drawIrisTransition(int x, int y, int type) {
        int n2 = 0;
        int a = 0;
        int n3 = 0;
        int n4 = 0;
        int tan = 0;
        int defLeft = 0;

        // Outside 0..15 nothing is drawn and both tables are released. They are loaded again on
        // the next call that is in range.
        if (triggerResult < 0 || triggerResult > 15) {
            sinTable = null;
            cosTable = null;
        } else {
            if (sinTable == null)
                sinTable = loadIntTable("sin");
            if (cosTable == null)
                cosTable = loadIntTable("cos");
            // The step is applied before the radius is computed. For example, type 0 with
            // triggerResult 4 on entry draws r = 180 - 12 * 5 = 120.
            if (type == 0)
                triggerResult++;
            else
                triggerResult--;

            int r = 180 - 12 * triggerResult;
            int centerX = x;
            int centerY = y;


            graphics.setColor(0);

            // above the circle's bounding box
            graphics.fillRect(0, 0, (centerX - r), centerY - r);
            graphics.fillRect(centerX - r, 0, r * 2, centerY - r);
            graphics.fillRect(centerX + r, 0, 176 - (centerX + r), centerY - r);

            // left and right of it
            graphics.fillRect(0, centerY - r, centerX - r, r * 2);
            graphics.fillRect(centerX + r, centerY - r, 176 - (centerX + r), r * 2);

            // below it
            graphics.fillRect(0, centerY + r, centerX - r, 220 - (centerY + r));
            graphics.fillRect(centerX - r, centerY + r, r * 2, 220 - (centerY + r));
            graphics.fillRect(centerX + r, centerY + r, 176 - (centerX + r), 220 - (centerY + r));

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

            is.read(buffer, 0, len * 4);
            // Each byte is masked because Java bytes are signed. Without the mask, a byte above 7F
            // would set the high bits.
            for (int i = 0; i < len; ++i)
                table[i] = (buffer[i * 4 + 3] & 0xFF) << 24 | (buffer[i * 4 + 2] & 0xFF) << 16 | (buffer[i * 4 + 1] & 0xFF) << 8 | buffer[i * 4 + 0] & 0xFF;
            header = null;
            is.close();
            is = null;
            return table;
        } catch (Exception exception) {
            // This is reached when the resource is missing or a read fails, and the caller then
            // gets null.
            exception.printStackTrace();
            return null;
        }
    }

    /**
     * This starts outside 0..15, so the iris transition draws nothing until it is set into range.
     */
    int triggerResult = 16;
}
