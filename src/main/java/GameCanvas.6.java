import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// J2ME Canvas 游戏主类
// 游戏的核心逻辑、渲染和交互都在这个类里
public class GameCanvas extends Canvas implements Runnable {

    static final byte KEY_RIGHT = 5;
    static final byte JUMP = 13;
    static final byte ATTACK = 19;
    static final byte LIMIT_TWENTYTWO = 22;
    static final byte HURT = 25;
    static final byte KNOCKDOWN = 27;
    static final byte GUARD = 2;
    static final byte CROUCH = 13;
    static final byte DEFEND = 20;

    // 绘图用的图形对象
    Graphics graphics;

    // 游戏资源图片缓存
    Image[] backgrounds = new Image[27];
    Image[] npcImages = new Image[8];
    Image[] hudImages2 = new Image[12];
    Image[] effectImages2 = new Image[17];
    Image[] itemImages = new Image[48];
    Image[] itemTextImages = new Image[40];

    // 特效图片
    Image[] animImages = new Image[4];
    Image[] aniImages = new Image[6];

    // 动画相关
    int frameIndex;  // 当前帧索引
    int animTick = 0;  // 动画计时器
    int gameState;  // 游戏状态机

    // 输入和关卡信息
    int keyCode;  // 当前按下的按键
    int stage = 0;  // 当前关卡
    int stageIndex;  // 关卡配置索引
    int autoMode2;
    int enemyCount = 4;  // 敌人数量
    int finishedCount = 0;  // 已完成数量

    // 场景宽度
    int screenWidth = 352;

    // 游戏角色
    public GameState player;  // 玩家
    public Actor[] actors = new Actor[4];  // 敌人数组

    // 布局和渲染辅助
    int columns = 2;
    int anchor = 33;
    int anchor2 = 3;
    int groundY = 160;  // 地面Y坐标
    int textHeight;
    boolean paused = false;

    // 界面相关
    int counter2;
    byte mode2;
    int cursor = 0;
    int cameraX = 0;  // 摄像机X坐标
    int scrollY = 0;  // 垂直滚动
    int bonus = 0;
    /**
     * Dialog step 0 to 4, or 5 while the round runs.
     */
    int fadeTimer2;  // 对话/流程步骤
    boolean minigameDone = false;  // 小游戏标志
    /**
     * Round index, 0 to 14.
     */
    byte miniMapRow = 0;  // 当前比赛轮次索引
    byte dialogIndex = 0;
    int selectedIndex = 0;
    String[] labels;  // 文本标签
    int[] counters = new int[20];  // 计数器数组
    boolean gameActive;
    boolean loaded;

    // 效果相关
    int messageTimer = 0;
    int bossPhase = -1;
    int timer = 0;
    int comboCount;

    // 选择和技能
    int[] choiceStates = new int[4];
    byte currentSkill = -1;

    // 按键缓冲
    int bufferedKey;

    // 状态标志
    byte aliveEnemies = 0;
    /**
     * [0] selects the drawing variant and [1] is its world x.
     */
    int[] endingFlags = new int[2];

    // 淡入淡出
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

    protected void paintBackground(int mode) {
        // 除特定状态外每帧推进动画计时
        if (player.state != 21 && gameState != 18) {
            animTick++;
        }

        switch (mode) {
            case 0:
                graphics.setColor(0xC7F2E7);
                graphics.fillRect(0, -15, 176, 120);
                for (int x = 0; x < 18; x++) {
                    // 18 tiles of 11 px cover 198 px, enough for the 176 px view plus the shift of
                    // up to 10 px from cameraX % 11.
                    graphics.drawImage(backgrounds[5], 11 * x - cameraX % 11, 105 + scrollY, 0);
                }
                for (int x = 0; x < 4; x++) {
                    graphics.drawImage(backgrounds[3], 20 * x - cameraX, 117 + scrollY, 0);
                }
                graphics.drawImage(backgrounds[1], 72 - cameraX, 125 + scrollY, 0);
                for (int x = 0; x < 14; x++) {
                    graphics.drawImage(backgrounds[2], 150 + 20 * x - cameraX, 116 + scrollY, 0);
                }
                drawImageRotated(backgrounds[1], 429 - cameraX, 125 + scrollY, 0, 1);
                for (int x = 0; x < 5; x++) {
                    graphics.drawImage(backgrounds[3], 505 + 20 * x - cameraX, 117 + scrollY, 0);
                }
                for (int x = 0; x < 2; x++) {
                    graphics.drawImage(backgrounds[0], x * 342 + 60 - cameraX, 24 + scrollY + 40, 0);
                    drawImageRotated(backgrounds[0], x * 342 + 60 + 57 - cameraX, 24 + scrollY + 40, 0, 1);
                }
                for (int x = 0; x < 2; x++) {
                    for (int y = 0; y < 7; y++) {
                        graphics.drawImage(backgrounds[6], x * 335 + 17 * y - cameraX - 4, 120 + scrollY, 0);
                    }
                    for (int y = 0; y < 6; y++) {
                        graphics.drawImage(backgrounds[7], x * 335 + 9 + 17 * y - cameraX - 4, 125 + scrollY, 0);
                    }
                    for (int y = 0; y < 7; y++) {
                        graphics.drawImage(backgrounds[6], x * 335 + 150 + 17 * y - cameraX - 4, 120 + scrollY, 0);
                    }
                    for (int y = 0; y < 6; y++) {
                        graphics.drawImage(backgrounds[7], x * 335 + 150 + 9 + 17 * y - cameraX - 4, 125 + scrollY, 0);
                    }
                }
                break;
            case 1:
                graphics.setColor(0xC7F2E7);
                graphics.fillRect(0, -15, 176, 150);
                // For stage 6 with autoMode2 1, two rows part from world x 400 as bonus grows. The
                // two seam pieces show only once bonus exceeds 2.
                if (this.stage == 6 && this.autoMode2 == 1) {
                    graphics.drawImage(backgrounds[2], 364 - cameraX - 36, 120 + 15 + scrollY, 0);
                    graphics.drawImage(backgrounds[2], 364 - cameraX + 36, 120 + 15 + scrollY, 0);
                    for (int i0 = 0; i0 < 6; i0++) {
                        graphics.drawImage(backgrounds[0], i0 * 67 - this.bonus - cameraX - 2, 120 + 15 + scrollY, 0);
                    }
                    for (int i0 = 0; i0 < 6; i0++) {
                        graphics.drawImage(backgrounds[0], 400 + i0 * 67 + this.bonus - cameraX - 4, 120 + 15 + scrollY, 0);
                    }
                    if (this.bonus > 2) {
                        graphics.drawImage(backgrounds[3], 400 - cameraX - this.bonus - 49 + 9, 120 + 15 + scrollY, 0);
                        graphics.drawImage(backgrounds[4], 400 - cameraX + this.bonus - 9 - 4, 120 + 15 + scrollY, 0);
                    }
                } else {
                    for (int i0 = 0; i0 < 4; i0++) {
                        // 4 tiles of 67 px cover the 176 px view plus one tile of scroll.
                        graphics.drawImage(backgrounds[0], i0 * 67 - cameraX % 67, 120 + 15 + scrollY, 0);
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
                    fillRect(0x010E66, 0, 0 - 15, 176, 80);
                    fillRect(0x1A2881, 0, 80, 176, 30);
                    fillRect(0x5058C8, 0, 110, 176, 22);
                } else {
                    fillRect(0xFC70F6, 0, 0 - 15, 176, 80);
                    fillRect(0xFB99FF, 0, 80, 176, 30);
                    fillRect(0xF0DAFF, 0, 110, 176, 22);
                }
                for (int i0 = 0; i0 < 10; i0++) {
                    drawImageRotated(backgrounds[1], 0 - (cameraX % 20) + 20 * i0, 147 + scrollY, 0, 0);
                    drawImageRotated(backgrounds[0], 0 - (cameraX % 20) + 20 * i0, 147 - 56 + scrollY, 0, 0);
                }
                break;
            case 2:
            case 5:
            case 7:
            case 14:
                if (stageIndex == 7) {
                    fillRect(0x8AB8FF, 0, 0 - 15, 176, 70);
                    fillRect(0xA2C9FF, 0, 70, 176, 30);
                    fillRect(0xE8F5FF, 0, 100, 176, 20);
                } else {
                    fillRect(0x3A3192, 0, 0 - 15, 176, 70);
                    fillRect(0x4F42CE, 0, 70, 176, 30);
                    fillRect(0x5058C8, 0, 100, 176, 20);
                }
                for (int i0 = 0; i0 < 3; i0++) {
                    drawImageRotated(backgrounds[1], -cameraX % 92 + 92 * i0, 75 + scrollY, 0, 0);
                    drawImageRotated(backgrounds[1], 46 - cameraX % 92 + 92 * i0, 75 + scrollY, 0, 1);
                }
                for (int i0 = 0; i0 < 10; i0++) {
                    graphics.drawImage(backgrounds[0], -cameraX % 20 + 20 * i0, 105 + scrollY, 0);
                }
                if (stageIndex == 5) {
                    if (stage == 2) drawAnimIcon(350, groundY - 32, 0);
                }
                if (stageIndex == 2) {
                    if (stage == 0 || stage == 3) {
                        // Alternates backgrounds 2 and 3 on each tick.
                        drawImageRotated(backgrounds[(animTick) % 2 + 2], 140 - cameraX, 186 + scrollY, this.anchor, 0);
                    }
                }
                break;
            case 15:
            case 10:
                if (this.stageIndex == 10) {
                    fillRect(0x8870FC, 0, 0 - 15, 176, 80);
                    fillRect(0xA399FF, 0, 80, 176, 30);
                    fillRect(0xDAE4FF, 0, 110, 176, 22);
                } else {
                    fillRect(0x010E66, 0, 0, 176, 80);
                    fillRect(0x1A2881, 0, 80, 176, 30);
                    fillRect(0x5058C8, 0, 110, 176, 22);
                }
                for (int i0 = 0; i0 < 10; i0++) {
                    drawImageRotated(backgrounds[0], 0 - (cameraX % 20) + 20 * i0, 147 + scrollY, 0, 0);
                    drawImageRotated(backgrounds[4], 0 - (cameraX % 20) + 20 * i0, 147 - 56 + scrollY, 0, 0);
                }
                for (int i0 = 0; i0 < 5; i0++) {
                    drawImageRotated(backgrounds[1], -cameraX % 50 + 50 * i0, 136 + scrollY, 0, 0);
                }
                if (this.stage == 8) {
                    // Widens the scene for stage 8. Nothing in this method sets it back.
                    this.screenWidth = 800;
                    // With a width of 800, this draws (800 - 134) / 50 + 1 = 14 tiles between the
                    // two end pieces.
                    for (int i0 = 0; i0 < (screenWidth - 134) / 50 + 1; i0++) {
                        graphics.drawImage(backgrounds[2], i0 * 50 + 77 - 12 - cameraX, 147 + scrollY, 0);
                    }
                    drawImageRotated(backgrounds[3], 64 - 12 - cameraX, 147 - 2 + scrollY, 0, 0);
                    drawImageRotated(backgrounds[3], screenWidth - 65 - 12 - cameraX, 147 - 2 + scrollY, 0, 1);
                    drawImageRotated(backgrounds[0], screenWidth - 54 - cameraX, 147 + scrollY, 0, 0);
                }
                break;
            case 17:
            case 12:
            case 16:
                fillRect(0x010E66, 0, 0 - 15, 176, 80);
                fillRect(0x041374, 0, 80, 176, 30);
                fillRect(0x061683, 0, 110, 176, 22);
                for (int i0 = 0; i0 < 7; i0++) {
                    drawImageRotated(backgrounds[3], -cameraX % 30 + 30 * i0, 94 + scrollY, 0, 0);
                }
                for (int i0 = 0; i0 < 10; i0++) {
                    drawImageRotated(backgrounds[0], 0 - (cameraX % 20) + 20 * i0, 147 - 3 + scrollY, 0, 0);
                }
                break;
        }

        this.drawRoundHeader();
        if (mode == 8 || mode == 12 || mode == 16) {
            // Alternates backgrounds 9 and 10 every two ticks, placed 25 px from the scene's right
            // end.
            graphics.drawImage(backgrounds[(animTick / 2) % 2 + 9], screenWidth - 25 - cameraX, groundY - 10,
                    this.anchor);
        }
    }

    protected void paintOverlay(int layer) {
        switch (layer) {
            case 1:
                // messageTimer 0 means off. Positive values count up each frame and reset to 0 at
                // 1000. A negative value is neither counted nor reset, so it keeps drawing.
                if (messageTimer == 0) return;
                if (messageTimer > 0 && messageTimer < 1000) {
                    messageTimer++;
                } else if (messageTimer >= 1000) {
                    messageTimer = 0;
                }
                for (int x = 0; x < 6; x++) {
                    for (int y = 0; y < 7; y++) {
                        graphics.drawImage(backgrounds[1], -cameraX % 40 + 40 * x - 10 * (animTick %
                                2), 40 * y - 40 + 20 * (animTick % 2) + scrollY, 0);
                    }
                }
                break;
            case 0:
                // && binds tighter than ||, so a positive endingFlags[0] alone is enough to draw.
                // Otherwise timer must be 20 to 29, baseStats[0] must be -2 and comboCount above
                // 6.
                if (timer / 10 == 2 && player.baseStats[0] == -2 && comboCount > 6 || endingFlags[0] > 0) {
                    // The sheet holds two frames side by side. frameIndex % 2 picks the half, and
                    // the transform alternates 0 and 2, the MIDP Sprite mirror value, so the
                    // figure flips on every other frame.
                    graphics.drawRegion(animImages[3], animImages[3].getWidth() / 2 * (frameIndex % 2), 0,
                            animImages[3].getWidth() / 2, animImages[3].getHeight(), 2 * ((frameIndex + 1) % 2),
                            580 - cameraX, groundY + 10 - animImages[3].getHeight(), 0);
                }
                break;
        }
        // Layer 1 returns early when messageTimer is 0, so this block is then skipped for that
        // layer too.
        if (layer > 0 && endingFlags[0] > 0 && comboCount > 6) {
            if (endingFlags[0] == 1) {
                graphics.drawRegion(animImages[3], animImages[3].getWidth() / 2 * (frameIndex % 2), 0,
                        animImages[3].getWidth() / 2, animImages[3].getHeight(), 2 * ((frameIndex + 1) % 2),
                        endingFlags[1] - cameraX, groundY + 10 - animImages[3].getHeight(), 0);
            } else {
                // This variant mirrors on the opposite frames and shifts left by one frame width,
                // so endingFlags[1] marks its right edge rather than its left.
                graphics.drawRegion(animImages[3], animImages[3].getWidth() / 2 * (frameIndex % 2), 0,
                        animImages[3].getWidth() / 2, animImages[3].getHeight(), 2 * (frameIndex % 2),
                        endingFlags[1] - animImages[3].getWidth() / 2 - cameraX, groundY + 10 - animImages[3].getHeight(),
                        0);
            }
        }

    }

    void updateMenuInput() {
        // fadeTimer2 0 to 4 are dialog steps read by the keys below. 5 means the round is running,
        // and keys then go to handleKeys.
        if (fadeTimer2 < 5) {
            switch (keyCode) {
                case 8:
                case 53:// 5
                    minigameDone = true;
                    // With bossPhase above 4, the confirm key walks steps 0 and 1 to reach 2.
                    // Otherwise it only takes step 0 to 1.
                    if (bossPhase > 4 && fadeTimer2 < 2 || bossPhase < 5 && fadeTimer2 < 1) {
                        fadeTimer2++;
                        break;
                    } else if (fadeTimer2 == 4) {
                        gameState = 16;
                        labels = null;
                        clearMapData();
                        gameActive = false;
                        loaded = false;
                        fadeTimer2 = 0;
                    } else if (fadeTimer2 == 3) {
                        fadeTimer2 = 5;
                        gameActive = true;
                        loaded = true;
                        player.direction = 0;
                        player.posX = 50;
                        dialogIndex = 0;
                        selectedIndex = 0;
                        miniMapRow = 0;
                        loadStage();
                        fadeTimer = 0;
                        break;
                    }
                    break;
                case 49:// 1
                    // Step 2 of the bossPhase-above-4 dialog: entry needs item 36. If it is held,
                    // it is used up and the dialog goes to 3. If not, it goes to 4, whose confirm
                    // returns to state 16.
                    if (bossPhase > 4 && fadeTimer2 == 2) {
                        int itemIndex = -1;
                        for (int i = 0; i < player.itemCount; i++) {
                            if (player.items[i] == 36) itemIndex = i;
                        }
                        if (itemIndex > -1) {
                            // Removes the entry by moving the last one into its slot, so item
                            // order is not kept. items holds two parallel blocks, the id at i and
                            // its paired value at i + itemCapacity, and both move together. The
                            // loop above keeps the last slot holding item 36.
                            player.items[itemIndex] = player.items[player.itemCount - 1];
                            player.items[itemIndex + player.itemCapacity] = player.items[player.itemCount - 1 + player.itemCapacity];
                            player.items[player.itemCount - 1 + player.itemCapacity] = 0;
                            player.itemCount = player.itemCount - 1;
                            fadeTimer2 = 3;
                            break;
                        } else {
                            fadeTimer2 = 4;
                            break;
                        }
                    } else if (bossPhase < 5 && fadeTimer2 == 1) {
                        // Short dialog: key 1 starts the round from x 500 facing direction 1,
                        // where step 3 starts from x 50.
                        fadeTimer2 = 5;
                        gameActive = true;
                        loaded = true;
                        player.direction = 0;
                        loadStage();
                        player.direction = 1;
                        player.posX = 500;
                        dialogIndex = 0;
                        selectedIndex = 0;
                        miniMapRow = 0;
                        loadStage();
                        fadeTimer = 0;
                        break;
                    }
                    break;
                case 50:// 2
                    if (bossPhase > 4 && fadeTimer2 == 2 || bossPhase < 5 && fadeTimer2 == 1) {
                        labels = null;
                        gameState = 16;
                        clearMapData();
                        gameActive = false;
                        loaded = false;
                        fadeTimer2 = 0;
                    }
                    break;
                default:
                    break;
            }
        } else {
            this.handleKeys();
        }
    }

    void runRoundFrame() {
        // Everything in the round is drawn 15 px lower, and the fills starting at y -15 cover that
        // top band. The matching translate(0, -15) at the end must run on every path, so no return
        // may be added in between.
        graphics.translate(0, 15);
        playActionSound(stageIndex);
        paintBackground(0);
        // Puts the HUD image at the left edge when direction is 1 and at the right edge when it is
        // 0. With a 40 px image that is x 0 or x 136 of the 176 px view.
        int offset = (1 - this.player.direction) * (176 - hudImages2[3].getWidth());
        if (fadeTimer2 < 5) {
            drawCharacters();
            updateAnimation();
            drawFadeBar(65);
            drawImageRotated(hudImages2[3], offset, 155, 36, this.player.direction);
        }
        if (fadeTimer2 == 0) {
            for (int i = 0; i < 3; i++) {
                // The long dialog uses labels 0 to 2 here, the short one 18 to 20.
                if (bossPhase >= 5) {
                    drawTextAt(0x602D0F, labels[i], 5, 155 + (textHeight + 2) * i + 5, 0);
                } else {
                    drawTextAt(0x602D0F, labels[i + 18], 5, 155 + (textHeight + 2) * i + 5, 0);
                }
            }
        } else if (fadeTimer2 == 4) {
            choiceStates[3] = this.player.direction;
            for (int i = 0; i < 3; i++) {
                drawTextAt(0x602D0F, labels[12 + i], 5, 155 + (textHeight + 2) * i + 5, 0);
            }
        } else if (fadeTimer2 < 5) {
            for (int i = 0; i < 3; i++) {
                if (bossPhase > 4) {
                    // The long dialog uses labels 3 to 11, three per step. The short one always
                    // uses 21 to 23. Step 4 uses 12 to 14.
                    drawTextAt(0x602D0F, labels[3 * fadeTimer2 + i], 5, 155 + (textHeight + 2) * i + 5, 0);
                } else {
                    drawTextAt(0x602D0F, labels[21 + i], 5, 155 + (textHeight + 2) * i + 5, 0);
                }
            }
        } else if (fadeTimer2 == 5) {
            // Clamping and refresh are skipped while the player is in state 5, 6 or 7 with
            // frameIndex from 1 to 21.
            if (player.state != 5 && player.state != 6 && player.state != 7 || frameIndex <= 0 || frameIndex >= 22) {
                // 限制玩家在场地范围内
                if (player.posX <= 30) {
                    // Player x is kept within 30 to 570.
                    player.posX = 30;
                } else if (player.posX >= 570) {
                    player.posX = 570;
                }
                refreshDisplay();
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
                updateMonster2(i);
            }
            for (int i = 0; i < enemyCount; i++) {
                drawPickup(i);
            }
            updateAnimation();
            // Below phase 5, hp and sp are refilled every frame, so the player cannot run out in
            // these rounds.
            if (bossPhase < 5) {
                player.hp = player.maxHp;
                player.sp = player.maxSp;
            } else {
                updatePickupDisplay();
            }
            for (int i = 0; i < enemyCount; i++) {
                drawActorSprites(i);
            }
            drawPartyBar();
            drawComboText();
            showLevelUpAnimation();
            drawHud();
            updateStateMachine();
            if (selectedIndex == 0 && finishedCount == enemyCount) {
                if (bossPhase < 5) {
                    player.posX = 480;
                    player.direction = 0;
                    // 88 is half the 176 px view, so the player appears 10 px right of centre. x
                    // 480 gives cameraX 382.
                    cameraX = player.posX - 88 - 10;
                    fadeTimer2 = 4;
                    fadeTimer = 0;
                    dialogIndex = 0;
                    selectedIndex = 0;
                    clearMapData();
                    labels = null;
                    loadImageSet(npcImages, "npc", 0, 7, 0);
                    gameState = 16;
                    gameActive = false;
                    loaded = false;
                    player.state = 0;
                    frameIndex = 0;
                } else {
                    selectedIndex = 1;
                }
            } else if (selectedIndex > 0 && finishedCount == enemyCount) {
                // From here on, selectedIndex counts frames of the end-of-round sequence.
                selectedIndex++;
                // Only rounds whose miniMapRow % 3 is 2 (rows 2, 5, 8, 11 and 14) end with the
                // chest sequence after their last wave.
                if (dialogIndex == miniMapRow % 3 && miniMapRow % 3 == 2) {
                    if (selectedIndex == 2) {
                        loadImageSet(aniImages, "ani11", 0, 5, 0);
                    } else if (selectedIndex < 9) {
                        // selectedIndex 3 to 8 draws aniImages 5 down to 0, which plays the six
                        // frames loaded at step 2 in reverse.
                        drawImageRotated(aniImages[8 - selectedIndex], 300 - cameraX, groundY - 25, anchor2, 0);
                    } else if (selectedIndex == 9) {
                        spawnEnemy(17, 0);
                        unloadImages(aniImages);
                        actors[0].posX = 300;
                        actors[0].posY = groundY;
                        actors[0].spriteId = 46;
                        actors[0].frameIndex = 0;
                        loadImageSet(itemImages, "Item", 40, 40, 40);
                        selectedIndex = 0;
                        dialogIndex = 3;
                    }
                } else if (dialogIndex == 3) {
                    if (selectedIndex == 2) {
                        actors[0].spriteId = 46;
                        actors[0].posY = groundY - 3;
                        actors[0].state = 102;
                        actors[1].spriteId = randomInt(1, 29);
                        actors[2].spriteId = randomInt(29, 35);
                        loadImageSet(itemImages, "Item", actors[1].spriteId, actors[1].spriteId, actors[1].spriteId);
                        loadImageSet(itemTextImages, "ItemT", actors[1].spriteId, actors[1].spriteId, actors[1].spriteId);
                        loadImageSet(itemImages, "Item", actors[2].spriteId, actors[2].spriteId, actors[2].spriteId);
                        loadImageSet(itemTextImages, "ItemT", actors[2].spriteId, actors[2].spriteId, actors[2].spriteId);
                        actors[3].spriteId = 40;
                        // This grows with the round: row 2 gives 200, row 14 gives 800.
                        actors[3].speed = miniMapRow * 50 + 100;
                        for (int i = 1; i < enemyCount; i++) {
                            actors[i].posX = actors[0].posX - 28 + 14 * i;
                            actors[i].posY = actors[0].posY - 20;
                            actors[i].state = 102;
                            actors[i].active = 0;
                        }
                    } else if (selectedIndex < 8) {
                        // 奖品向两侧弹出
                        for (int i = 1; i < enemyCount; i++) {
                            // Positions add up frame by frame, so the steps grow: prize 1 moves
                            // left 7 px times k, prize 2 right 6 px times k, prize 3 right 9 px
                            // times k.
                            if (i == 1) {
                                actors[i].posX = actors[i].posX - (selectedIndex - 2) * (10 - 3 * i);
                            } else {
                                actors[i].posX = actors[i].posX + (selectedIndex - 2) * (3 * i);
                            }
                            // Height above the chest for k = selectedIndex - 2 from 1 to 5 is 30,
                            // 60, 90, 60, 30: the subtracted term is 0 for k below 3, 2 for k = 4
                            // and 4 for k = 5, so the prizes rise and fall in an arc.
                            actors[i].posY = actors[0].posY
                                    - (selectedIndex - 2 - (selectedIndex - 2) % 3 * ((selectedIndex - 2) / 3) * 2) * 30;
                        }
                    } else {
                        dialogIndex = 4;
                        selectedIndex = 0;
                        for (int i = 1; i < enemyCount; i++) {
                            actors[i].posY = groundY - 10;
                        }
                    }
                } else if (dialogIndex == 4 || dialogIndex == miniMapRow % 3 && selectedIndex > 30) {
                    // The round is shown as miniMapRow + 1, so rows 0 to 14 read 1 to 15.
                    drawLabel(new StringBuffer().append("\u7b2c").append(miniMapRow + 1)
                            .append("\u8f6e\u6bd4\u8d5b\u7684\u80dc\u5229\uff01").toString(), 88, 58);
                }
                // After 50 frames, either the next wave of this round is loaded or the round is
                // over.
                if (selectedIndex > 50) {
                    selectedIndex = 0;
                    if (dialogIndex != miniMapRow % 3 && dialogIndex != 4) {
                        dialogIndex++;
                        loadStage();
                    } else {
                        player.direction = 0;
                        fadeTimer = 0;
                        player.state = 0;
                        frameIndex = 0;
                        // Row 14 is the last round, so it returns to state 16 instead of starting
                        // another.
                        if (miniMapRow == 14) {
                            clearMapData();
                            unloadImages(itemTextImages);
                            unloadImages(itemImages);
                            labels = null;
                            loadImageSet(npcImages, "npc", 0, 7, 0);
                            player.posX = 480;
                            cameraX = player.posX - 88 - 10;
                            fadeTimer2 = 0;
                            dialogIndex = 0;
                            gameState = 16;
                            gameActive = false;
                            loaded = false;
                        } else {
                            gameState = 8;
                            // The old labels are dropped before loading, so both arrays are not
                            // held at the same time.
                            labels = null;
                            labels = loadStrings("MiniGame");
                            dialogIndex = 0;
                            player.posX = 50;
                            miniMapRow++;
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
        graphics.translate(0, -15);
    }
}
