import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas implements Runnable {
    // ===== 常量区 =====
    static final byte KEY_UP = 1;
    static final byte stateCutscene = 6;
    static final byte SCREEN_ENDING = 27;
    static final byte GUARD = 2;
    static final byte SCREEN_INFO = 10;
    static final byte SCREEN_TALK = 12;
    static final byte SCREEN_STORY = 16;
    static final byte SCREEN_SELECT = 17;
    static final byte SCREEN_COMPOUND = 20;

    // ===== 字段区 =====
    Font font;
    Image[] heroImages = new Image[44];
    Image[] comboImages = new Image[17];
    Image[] popupImages = new Image[16];  // 弹窗/菜单图片
    Image[] propertyImages = new Image[22]; // 属性/道具图片
    Image[] npcImages = new Image[8];     // NPC图片
    Image[] hudImages2 = new Image[12];   // 对话头像
    Image[] itemImages = new Image[48];   // 道具图片
    Image[] itemTextImages = new Image[40]; // 道具文字图片
    Image[] backgroundImages = new Image[2];
    Image[] textImages = new Image[37];   // 文字图片
    Image[] animImages = new Image[4];    // 动画图片
    int frameIndex;                       // 帧索引
    int animTick = 0;                     // 动画计时
    int cameraX2;
    int gameState;             // 游戏状态
    int cost;                 // 返回时恢复的状态
    int keyCode;                        // 按键码
    int autoMode = 1;                         // 自动模式
    int stageIndex;                // 关卡编号
    int bottomCode;
    int screenWidth = 352;
    public GameState player;  // 玩家对象
    public Monster[] actors = new Monster[4]; // 敌人数组
    int columns = 2;
    int slotCount = 4;
    int anchor = 33;                    // 锚点
    int anchor2 = 3;                    // 锚点2
    int groundY = 160;                  // 地面Y坐标
    int textHeight;                // 文本高度
    int frames;
    byte mode2;
    byte heroIndex;
    boolean[] unlocked = new boolean[7];    // 7个布尔标志数组
    int frame = 0;
    byte mode = 0;
    int cameraX = 0;                    // 摄像机X
    int scrollY = 0;
    int fadeTimer2;
    boolean minigameDone = false;           // 小游戏完成标志
    String[] labels;            // 标签数组
    int choice;
    int shopSel;
    int cursor2;
    int cursorCol;
    int dirty;
    int animY;
    int[] counters = new int[20];
    int menuMode;
    int hiddenSlots = 0;
    int[] hitCounts = new int[4];
    /**
     * Indexed by talk number, so bossPhase must stay within 0..65.
     */
    String[][] talkScripts = new String[66][];    // 对话脚本，按编号缓存
    int dialogStep;
    int chosenTarget;
    int comboState = 0;                  // 当前对话行
    int counter = 0;                        // 保存的对话编号
    int bossPhase = -1;                   // 当前对话编号
    /**
     * The tens digit holds the marker set by a '/' script line; 0 means none.
     */
    int answerCode = 0;                    // 答案码
    int dropCounter = 0;                // 对话停留帧数
    int comboCount;            // 动画帧计数
    boolean[] keyDown = new boolean[6]; // 剧情标志
    int[] choiceStates = new int[4];     // NPC朝向
    int anchorX = 0;
    int dashCharge = 0;
    int collisionCount = 0;
    int timer;
    byte attackState = 0;
    byte aliveEnemies = 0;
    int[] cosTable = null;
    int[] endingFlags = new int[2];               // 结局标志
    int comboTimer = 0;
    int cooldown = 0;
    int fadeTimer = 12;

    // ===== 内部类 =====
    class Frame {
        int width;                      // 宽度
        int left;                      // 左
        int height;                     // 高度
        int index;                      // 索引
        int top;                       // 顶
        int duration;                   // 持续时间
        Image image;                    // 图片
    }

    class Monster {
        int posX;                     // X位置
        int posY;                     // Y位置
        int facing;                   // 朝向
        int state;                    // 状态
        int attack;                   // 攻击
        int attackCount2;     // 攻击计数2
        int animState;           // 动画状态
        int type;                  // 类型
        int actionChance;          // 行动概率
        int armor;                    // 护甲
        int aggression;               // 攻击性
        int agility;                  // 敏捷
        int damage;                   // 伤害
        int frameIndex;               // 帧索引
        int fallSpeed;                // 下落速度
        int aggroRange;               // 仇恨范围
        int attackDamage;             // 攻击力
        int actionId;             // 行动ID
        int width;                    // 宽度
        int deathTimer;                // 死亡计时
        int extra;                    // 额外
        int bodyDamage;               // 身体伤害
        int attackCount;               // 攻击计数
        int attackOffset;             // 攻击偏移
        int bonus2;              // 加成2
        int bonus;               // 加成
        int dashSpeed;                // 冲刺速度
        int baseX;                     // 基准X
        byte alive;                    // 存活
    }

    // drawDialog2: 对话渲染与剧情推进
    void drawDialog2() {
        int phase = bossPhase;
        if (gameState != 12 && gameState != 19) return;
        if (talkScripts[phase] == null)
            talkScripts[phase] = loadStrings(new StringBuffer().append("Talk_").append(phase).toString());
        // Counts the frames the current line has been shown. advanceDialog ignores keys until this
        // reaches 3.
        dropCounter++;

        // The script has run past its last line. Clearing the cache entry makes the next use of
        // this talk number reload it from the resource.
        if (talkScripts[phase].length <= comboState) { // 对话结束
            talkScripts[phase] = null;
            if (bossPhase < 5) {
                if (keyDown[1]) {
                    player.isMoving = true;
                    player.baseStats[0] = 0;
                    player.baseStats[2] = 8;
                }
                if (bossPhase == 0) {
                    unloadImages(heroImages);
                    loadImageSet(propertyImages, "Ppty", 0, 21, 0);
                    loadImageSet(textImages, "text", 0, 36, 0);
                    gameState = 15;
                    frame = 4;
                    mode = 1;
                } else
                    gameState = 16;
            } else if (bossPhase == 63) {
                bossPhase = counter;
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
                choice = 1;
                cursor2 = cursorCol = dirty = 0;
                shopSel = animY = 0;
            } else if (bossPhase >= 64) {
                bossPhase = counter;
                gameState = 9;
                dialogStep = 0;
            } else if (bossPhase > 57) {
                bossPhase = counter;
                gameState = 16;
            } else {
                // The first time a story talk after the opening ends while dialogStep is 0, it
                // only sets dialogStep and stays in the dialog state. comboState is reset, so the
                // script plays again from its first line; the next time it ends, the game returns
                // to the scene.
                if (dialogStep == 0 && phase > 4)
                    dialogStep = 1;
                else
                    gameState = 16;
            }
            comboState = 0;
            return;
        }
        char[] ch = talkScripts[phase][comboState].toCharArray();
        if (ch[0] == '/') { // 居中提示框
            // The script line's first four characters are a header and only text from index 4 on
            // is shown. A '/' header draws the text centred in a box on the 176x220 area: a text
            // width of 100 gives a box 110 wide at x = (176 - 100 - 10) / 2 = 33.
            drawPanel(0xfffadd, 0xc9a56b, (176 - font.stringWidth(talkScripts[phase][comboState].substring(4))-10) / 2, (220 - textHeight - 10) / 2, 
                font.stringWidth(talkScripts[phase][comboState].substring(4)) + 10, textHeight + 10);
            drawText(0, talkScripts[phase][comboState].substring(4), (176 - font.stringWidth(talkScripts[phase][comboState].substring(4))-10) / 2+5, (220 - textHeight - 10) / 2+5, 0);
            // A second header character of '1' to '9' sets answerCode so that its tens digit is
            // that digit: '3' gives 31. Other code reads it back as answerCode / 10. '0' and
            // non-digits leave answerCode unchanged.
            if (ch[1] - 48 > 0 && ch[1] - 48 <= 9) {
                answerCode = (ch[1] - 48) * 10 + 1;
            }
        } else {
            // For other lines the first header character picks the speaker portrait: 'a' is 0.
            // hudImages2 has 12 slots, so only 'a' to 'l' are valid. The portrait is loaded the
            // first time it is needed.
            int idx = ch[0] - 97;
            if (hudImages2[idx] == null)
                loadImageSet(hudImages2, "talk", idx, idx, idx);
            int px = 176 - hudImages2[idx].getWidth();
            int facing;
            // Portrait 10 sits on the side given by player.facing and every other portrait on the
            // opposite side, at x 0 or 176 minus its width. With facing 1 and a 60 px portrait,
            // portrait 10 is at 116 and the others at 0.
            if (idx == 10)
                facing = player.facing * (176 - hudImages2[idx].getWidth());
            else
                facing = (1 - player.facing) * (176 - hudImages2[idx].getWidth());
            if (phase == 7 && comboState == 8)
                drawWrappedText("喋喋不休的家伙，把你关到箱子里好好反", 5, 166, 50);
            else
                drawWrappedText(talkScripts[phase][comboState].substring(4), 5, 166, 50);
            drawImageRotated(hudImages2[idx], facing, 170, 36, player.facing);
            // Header characters 'b' to 'm' draw head icon 0 to 11; 'a' or any other character
            // draws nothing. The second character puts the icon over the player, the third over
            // the speaker.
            if (ch[1] - 97 > 0 && ch[1] - 97 < 13)
                drawHeadIcon(ch[1] - 97 - 1, player.playerX - cameraX, player.maxHp - player.exp, -1);
            if (ch[2] - 97 > 0 && ch[2] - 97 < 13) {
                // Speakers 'a' to 'd' are the four scene NPCs, so their icon uses that NPC's image
                // height. Others use actors[0]; during talks 9 to 11 the icon is shifted 60 px, to
                // the right when facing is 0 and to the left when it is 1.
                if (ch[0] - 97 < 4)
                    drawHeadIcon(ch[2] - 97 - 1, 120 * (ch[0] - 97 + 1) - cameraX, groundY - npcImages[ch[0] - 97].getHeight() - 2, -1);
                else if (8 < phase && phase < 12)
                    drawHeadIcon(ch[2] - 97 - 1, actors[0].posX - cameraX + 60 * (1 - 2 * player.facing), actors[0].posY - actors[0].deathTimer - 30, -1);
                else
                    drawHeadIcon(ch[2] - 97 - 1, actors[0].posX - cameraX, actors[0].posY - actors[0].deathTimer, -1);
            }
        }
    }

    // advanceDialog: 推进NPC对话剧情（脚本步进）
    void advanceDialog() {
        // In state 19 with dialogStep set, keys are ignored until fadeTimer has counted back up to
        // 12.
        if (dialogStep != 0 && gameState == 19 && fadeTimer<12)
            return;
        if (dropCounter < 3)
            return;
        // Resetting here means each advance needs another 3 frames, so a held key cannot skip
        // several lines.
        dropCounter = 0;
        // The last line of talk 24 is a choice. Key '1' (KEY_NUM1, 49) branches to talk 25 and '2'
        // (50) to talk 26. Any other key is ignored on that line.
        if (bossPhase == 24 && comboState == talkScripts[24].length - 1) {
            if (keyCode == 49) {
                bossPhase = 25;
                comboState = 0;
            } else if (keyCode == 50) {
                bossPhase = 26;
                comboState = 0;
            }
        } else if (keyCode == 53 || keyCode == 8 || keyCode == -6)
            ++comboState;
    }

    // checkTransitions: 走到场景右端时切换场景或进入小游戏
    void checkTransitions() {
        if (gameState != 16)
            return;
        // In the opening talks, the scene can be left only after all six keyDown flags are set.
        // Without them none of the later branches matches, because they need bossPhase above 4 or
        // ending flags.
        if (bossPhase < 5 && gameState == 16 && keyDown[0] && keyDown[1] && keyDown[2] && keyDown[3] && keyDown[4] && keyDown[5]) {
            // The first time the player reaches the right edge, they are held at 540 and the
            // minigame starts. Once it is done, walking past 575 wraps to x 0 and enters state 6.
            if (player.playerX > 540 && !minigameDone) {
                player.playerX = 540;
                gameState = 8;
                labels = loadStrings("MiniGame");
                fadeTimer2 = 0;
                player.state = 0;
                autoMode = 1;
                player.facing = 1;
                choiceStates[3] = player.facing;
                frameIndex = 0;
            } else if (player.playerX > 575) {
                player.playerX = 0;
                heroIndex = 1;
                gameState = 6;
                emptyHook();
                loadBackgrounds();
            }
        } else if (endingFlags[0] > 0 && player.playerX >= 570) {
            gameState = 27;
            cooldown = 1;
            comboTimer = 0;
        } else if (bossPhase >= 23 && player.baseStats[0] == -2 && player.playerX >= 570) {
            gameState = 27;
            cooldown = 1;
            comboTimer = 0;
            screenWidth = 352;
            hitCounts[0] = 2;
            hitCounts[1] = 1;
        } else if (bossPhase > 4 && player.playerX >= 570) {
            player.playerX = 0;
            heroIndex = 1;
            gameState = 6;
            emptyHook();
            loadBackgrounds();
        }
        // Runs on every call in state 16, including the one that just changed state.
        updateScene();
    }

    // drawAnimIcon: 前几帧播放出现动画，之后在两帧间循环
    void drawAnimIcon(int x, int y, int variant) {
        comboCount++;
        // comboCount values 1 to 5 play intro images 0, 1, 1, 2, 2. After that, image 3 alternates
        // each frame between the last-argument values variant*4 and variant*4+1.
        if (comboCount < 6)
            drawImageRotated(animImages[comboCount / 2], x - cameraX, y, anchor2, 0);
        else
            drawImageRotated(animImages[3], x - cameraX, y, anchor2, comboCount % 2 + variant * 4);
    }

    // drawCharacters: 绘制场景中的NPC及其头顶提示
    void drawCharacters() {
        if (stageIndex != 0 && gameState != 16)
            return;
        if (gameState == 8 && fadeTimer2 == 5)
            return;
        if (gameState == 18)
            return;
        anchorX = 0;
        if (bossPhase < 5) {
            for (int i = 0; i < 4; i++) {
                // Each NPC switches between image i and image i+4 every 3 ticks. The +i offset
                // staggers neighbours: at animTick 2, NPC 0 shows image 0 and NPC 1 shows image 5.
                // The x positions work out to 120, 240, 400 and 520.
                drawImageRotated(npcImages[i + (animTick + i) / 3 % 2 * 4], 120 + 120 * i + 40 * (i / 2) - cameraX, player.hp - 10, anchor, choiceStates[i]);
                // A head icon marks each NPC whose talk flag is not yet set.
                if (!keyDown[i])
                    drawHeadIcon(1, 120 + 120 * i + 40 * (i / 2) - cameraX, groundY - npcImages[i].getHeight() - 2, -1);
            }
            if (gameState == 16 && !keyDown[4])
                drawHeadIcon(1, 120 - cameraX, player.hp - npcImages[0].getHeight() - 2, -1);
        } else if (player.baseStats[0] == -2) {
            drawImageRotated(npcImages[1 + animTick / 3 % 2 * 4], 120 - cameraX, player.hp - 10, anchor, choiceStates[2]);
            drawImageRotated(npcImages[3 + (animTick + 1) / 3 % 2 * 4], 240 - cameraX, player.hp - 10, anchor, choiceStates[3]);
            drawImageRotated(npcImages[0 + (animTick + 2) / 3 % 2 * 4], 520 - cameraX, player.hp - 10, anchor, choiceStates[0]);
            if (answerCode / 10 == 2)
                drawAnimIcon(580, groundY - 32, 0);
            else if (answerCode / 10 == 1)
                drawHeadIcon(1, 520 - cameraX, groundY - npcImages[0].getHeight() - 2, -1);
        } else if (bossPhase >= 5) {
            for (int i = 0; i < 4; i++)
                drawImageRotated(npcImages[i + (animTick + i) / 3 % 2 * 4], 120 + 120 * i + 40 * (i / 2) - cameraX, player.hp - 10, anchor, choiceStates[i]);
            if (bossPhase == 34 && answerCode / 10 == 2 || bossPhase == 41 && answerCode / 10 == 3 || bossPhase == 51 && answerCode / 10 == 5)
                drawHeadIcon(1, 120 - cameraX, groundY - npcImages[0].getHeight() - 2, -1);
        }
        drawTransition(1);
    }

    // handleKey: 场景中的按键：左右移动、菜单热键、与NPC交互
    void handleKey() {
        // The first press of KEY_NUM4/LEFT or KEY_NUM6/RIGHT only turns the player and stops them.
        // A press in the direction already faced starts walking. facing 1 is left.
        switch (keyCode) {
            case 52:
            case 2:
                autoMode = 0;
                if (player.facing == 0) {
                    frameIndex = 0;
                    player.facing = 1;
                    player.state = 0;
                } else if (player.state != 1) {
                    frameIndex = 0;
                    player.state = 1;
                }
                break;
            case 54:
            case 5:
                autoMode = 0;
                if (player.facing == 1) {
                    frameIndex = 0;
                    player.facing = 0;
                    player.state = 0;
                } else if (player.state != 2) {
                    frameIndex = 0;
                    player.state = 2;
                }
                break;
            case -6:
                stopMusic();
                cost = 16;
                gameState = 17;
                loadImageSet(popupImages, "popup", 0, 15, 0);
                break;
            case 42:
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
                cost = gameState;
                frame = 0;
                gameState = 15;
                break;
        }
        dialogStep = 1;
        // Talking needs the player within 45 px of the NPC and facing it. For the NPC at 120 that
        // is x in (75, 120] facing right, or [120, 165) facing left.
        if ((player.facing == 0 && player.playerX > 75 && player.playerX <= 120 || player.facing == 1 && player.playerX < 165 && player.playerX >= 120) && (keyCode == 53 || keyCode == 8)) {
            if (bossPhase < 5) {
                cost = gameState;
                if (!keyDown[0]) {
                    bossPhase = 0;
                    keyDown[0] = true;
                    player.special = 1;
                    player.equipSlots[3] = 1;
                    player.potionLevels[3] = 1;
                    gameState = 12;
                } else if (!keyDown[4]) {
                    if (keyDown[5]) {
                        bossPhase = 1;
                        keyDown[4] = true;
                        gameState = 12;
                    }

                } else {
                    // Repeat visits go to a side talk. counter keeps the current talk number so
                    // that talk can restore it when it ends.
                    counter = bossPhase;
                    bossPhase = 58;
                    gameState = 12;
                }
            } else if (player.baseStats[0] == -2) {
                loadImageSet(propertyImages, "Ppty", 0, 21, 0);
                for (int i = 3; i < 16; i++)
                    propertyImages[i] = null;
                loadImageSet(backgroundImages, "com", 0, 2, 0);
                choiceStates[1] = player.facing;
                gameState = 21;
                labels = loadStrings("s_shop");
                dirty = menuMode = cursor2 = cursorCol = 0;
            } else if (bossPhase == 34) {
                counter = bossPhase;
                bossPhase = 35;
                gameState = 12;
            } else if (bossPhase == 41 && player.progress == 6) {
                gameState = 12;
                bossPhase = 42;
            } else if (bossPhase == 51 && player.progress == 9) {
                gameState = 12;
                bossPhase = 52;
            } else if (bossPhase < 34) {
                counter = bossPhase;
                bossPhase = 58;
                gameState = 12;
            } else if (bossPhase < 42) {
                counter = bossPhase;
                bossPhase = 59;
                gameState = 12;
            } else if (bossPhase < 52) {
                counter = bossPhase;
                bossPhase = 60;
                gameState = 12;
            } else if (bossPhase < 57) {
                counter = bossPhase;
                bossPhase = 62;
                gameState = 12;
            }
            if (player.baseStats[0] > -2)
                choiceStates[0] = player.facing;
        } else if ((player.facing == 0 && player.playerX > 195 && player.playerX < 240 || player.facing == 1 && player.playerX < 285 && player.playerX >= 240) && (keyCode == 53 || keyCode == 8)) {
            if (bossPhase < 5 && !keyDown[1]) {
                bossPhase = 2;
                cost = gameState;
                gameState = 12;
                keyDown[1] = true;
                choiceStates[1] = player.facing;
            } else if (player.baseStats[0] == -2) {
                choiceStates[3] = player.facing;
                bossPhase = 24;
                cost = gameState;
                gameState = 12;
            } else {
                loadImageSet(propertyImages, "Ppty", 0, 21, 0);
                for (int i = 3; i < 16; i++)
                    propertyImages[i] = null;
                loadImageSet(backgroundImages, "com", 0, 2, 0);
                gameState = 21;
                labels = loadStrings("s_shop");
                dirty = menuMode = cursor2 = cursorCol = 0;
                choiceStates[1] = player.facing;
            }
        } else if ((player.facing == 0 && player.playerX > 355 && player.playerX < 400 || player.facing == 1 && player.playerX < 445 && player.playerX >= 400) && (keyCode == 53 || keyCode == 8)) {
            if (bossPhase < 5 && !keyDown[2]) {
                bossPhase = 3;
                cost = gameState;
                gameState = 12;
                keyDown[2] = true;
            } else if (player.baseStats[0] == -2) {
                return;
            } else if (bossPhase >= 34 && player.baseStats[0] != -2 && chosenTarget == 2) {
                counter = bossPhase;
                bossPhase = 63;
                cost = gameState;
                gameState = 12;
                chosenTarget = 3;
            } else {
                loadImageSet(propertyImages, "Ppty", 18, 21, 18);
                loadImageSet(backgroundImages, "com", 0, 2, 0);
                gameState = 20;
                labels = loadStrings("s_compound");
                choice = 0;
                cursor2 = cursorCol = dirty = shopSel = animY = 0;
            }
            choiceStates[2] = player.facing;
        } else if ((player.facing == 0 && player.playerX > 475 && player.playerX < 520 || player.facing == 1 && player.playerX < 565 && player.playerX >= 520) && (keyCode == 53 || keyCode == 8)) {
            if (bossPhase < 5 && !keyDown[3]) {
                bossPhase = 4;
                cost = gameState;
                gameState = 12;
                keyDown[3] = true;
            } else if (player.baseStats[0] == -2) {
                if (answerCode / 10 == 1) {
                    bossPhase = 23;
                    cost = gameState;
                    gameState = 12;
                } else {
                    counter = bossPhase;
                    bossPhase = 58;
                    gameState = 12;
                }
                choiceStates[0] = player.facing;
            } else if (bossPhase < 23) {
                counter = bossPhase;
                bossPhase = 62;
                gameState = 12;
            } else if (bossPhase >= 23) {
                gameState = 8;
                labels = loadStrings("MiniGame");
                cost = gameState;
                fadeTimer2 = 0;
            }
            choiceStates[3] = player.facing;
        }
    }

    // dispatchState: 按当前状态分发按键
    void dispatchState() {
        if (keyCode == 0)
            return;
        switch (gameState) {
            case 0: // 标题画面
                // Keys on the title screen are accepted only once cameraX2 has passed 55.
                if (cameraX2 > 55) {
                    if (keyCode == -6) {
                        gameState = 1;
                        cameraX2 = 0;
                        slotCount = 4;
                        saveSettings();
                        playMusic(6);
                    } else if (keyCode == -7) {
                        gameState = 1;
                        cameraX2 = 0;
                        slotCount = 0;
                        saveSettings();
                    }
                }
                break;
            case 1:
                // A key while cameraX2 is between 30 and 49 jumps it to 51.
                if (cameraX2 >= 30 && cameraX2 < 50) {
                    cameraX2 = 51;
                    columns = 5;
                }
                break;
            case 2:
                moveMenuCursor();
                break;
            case 3:
                skipScrollPage();
                break;
            case 5:
                turnHelpPage();
                break;
            case 6:
                handleSelectKey();
                break;
            case 7:
                handleSettingsKey();
                break;
            case 8:
                updateMenuInput();
                break;
            case 9:
                handleKeys();
                break;
            case 10:
                if (keyCode == -6 || keyCode == -7) {
                    gameState = cost;
                }
                break;
            case 11:
                if (keyCode == -7) {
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
                openMainMenu();
                break;
            case 15:
                handleItemKey();
                break;
            case 16:
                handleKey();
                break;
            case 17:
                handleMainKey();
                break;
            case 20:
                handleInput();
                break;
            case 21:
                handleKey2();
                break;
            case 22:
                handleOptionSelect();
                break;
            case 28:
                handleActionKey();
                break;
            case 29:
                navigateMenu();
                break;
            case 30:
                changePage();
                break;
        }
        emptyHook();

        // 重置
        collisionCount = 0;
        // Clearing keyCode makes each press handled exactly once. A keyCode of 0 means no key and
        // is ignored above.
        keyCode = 0;
    }

}
