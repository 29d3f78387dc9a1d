import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class GameCanvas
        extends Canvas
        implements Runnable {

    static final byte KEY_SOFT_LEFT = -6;
    static final byte KEY_UP = 1;
    static final byte KEY_RIGHT = 5;
    static final byte ACTION_IDLE3 = 7;
    static final byte JUMP = 13;
    static final byte ATTACK = 19;
    static final byte HURT = 25;
    static final byte KNOCKDOWN = 27;
    static final byte DIE = 28;
    static final byte KEY_LEFT = 2;
    static final byte MAX_LEVEL = 11;
    static final byte SCREEN_LOAD = 14;
    static final byte SCREEN_STORY = 16;
    static final byte SCREEN_SELECT = 17;
    static final byte DEFEND = 20;
    MainMidlet owner;
    Graphics graphics;
    Font font;
    Image[] backgrounds = new Image[27];
    Image[] hudImages = new Image[19];
    Image[] comboImages = new Image[17];
    Image[] popupImages = new Image[16];
    Image[] glossImages = new Image[12];
    Image storyImage;
    int animFrameIndex;
    int animTick = 0;
    int cameraX2;
    int gameState;
    int cost;
    int keyCode;
    int stage = 0;
    int stageIndex;
    int autoMode2;
    int enemyCount = 4;
    int screenWidth = 352;
    public GameState player;
    public Actor boss;
    public Actor[] actors = new Actor[4];
    int columns = 2;
    int slotCount = 4;
    int currentMusic = 10;
    int difficulty = 1;
    int anchor = 33;
    int anchor2 = 3;
    int textHeight;
    int sceneParam;
    byte savedState;
    byte gameMode;
    byte mode2;
    int menuCursor;
    String[] textLines;
    int settingsRow;
    int helpPage = 0;
    byte heroIndex;
    short[] heroStats = {37, 63, 84, 80, 0, -1, 74, 22, 77, 1, 2, 26, 30, 47, 7, 42, 0, 100, 37, 12, 50, 47, 70, 40, 9, 113, 44, 145, 60, 11, 37, 93, 95, 112, 10};
    boolean[] unlocked = new boolean[7];
    boolean needSave = false;
    int frames;
    boolean minigameDone = false;
    int counter;
    int tickCount;
    int[] values = new int[20];
    int offset = 0;
    int dialogStep;
    int step = 0;
    int bossPhase = -1;
    byte phase = 0;
    static final byte ANCHOR_BOTTOM_CENTER = 33;
    byte cmdStrategy = -1;
    int cursorX;
    int cursorY;
    byte status = 0;
    int delay = 0;
    byte flag = 0;
    int gameFlag = 0;

    class Sprite {
        int x;
        int y;
        int width;
        int height;
        int frame;
        int type;
        Image image;
    }

    void runIntroScene() {
        // The counter skips from 9 straight to 16, so values 10 to 15 are only seen after
        // moveMenuCursor sets 10 when the cursor moves.
        if (cameraX2 == 9) {
            cameraX2 = 16;
        } else {
            ++cameraX2;
        }

        int origin_x = (176 - comboImages[0].getWidth()) / 2;
        int origin_y = (220 - comboImages[0].getHeight()) / 2;
        graphics.drawImage(comboImages[0], origin_x, origin_y, 0);
        drawImageRotated(comboImages[1], (176 - comboImages[1].getWidth()) / 2
                + origin_x, origin_y, 0, 0);
        drawImageRotated(comboImages[2], 88 + origin_x, 60 + 20 + origin_y, anchor, 0);

        // While the counter is below 5 the bar rises 13 px per frame. At 0 it sits at 240 +
        // origin_y, and at 4 at 188 + origin_y.
        if (cameraX2 < 5) {
            drawImageRotated(comboImages[5], 3, 220 - cameraX2 * 13
                            + origin_y + 20,
                    0, 0);
            drawImageRotated(comboImages[5], 88, 220 - cameraX2 * 13
                            + origin_y + 20,
                    0, 1);
            drawImageRotated(comboImages[7 + menuCursor],
                    (176 - comboImages[7 + menuCursor].getWidth()) / 2, 220
                            - cameraX2 * 13 + origin_y + 22 + 20, 0,
                    0);

        } else {
            drawImageRotated(comboImages[5], 3, 165, 0, 0);
            drawImageRotated(comboImages[5], 88, 165, 0, 1);
            drawImageRotated(comboImages[7 + menuCursor],
                    (176 - comboImages[7 + menuCursor].getWidth()) / 2, 187,
                    0, 0);
        }
        // Wrapping 40 back to 20 keeps the idle counter looping through 20 to 39, so it never
        // reaches 50 or 70 by itself. Only a selection in moveMenuCursor, which sets 50 or 69,
        // leads on to the action at 70.
        if (cameraX2 == 40) {
            cameraX2 = 20;
        }

        // For the first two items, frames 51 to 69 drop a 3 by 2 grid of tiles 25 px per frame.
        // The y offset is (cameraX2 - 50) * 25 - 200, which is -175 at 51 and 275 at 69. Other
        // items jump to 69 and skip this.
        if (menuCursor < 2 && cameraX2 > 50 && cameraX2 < 70) {
            for (int i = 0; i < 3; i++) {
                for (int j = 0; j < 2; ++j) {
                    drawImageRotated(comboImages[6], 5 + i * 80, j * 80
                                    + ((i + j) % 2) * 15 + (cameraX2 - 50) * 25 - 200,
                            0, 0);
                }
            }
        }
        if (cameraX2 == 70) {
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
                    // Saving gameState in cost lets the settings, about and help screens return
                    // here. The settings and help exits go back to cost only when it is 2 and use
                    // 17 otherwise.
                    cost = gameState;
                    gameState = 7;

                    emptyHook();
                    break;
                case 3:
                    cost = gameState;
                    textLines = loadStrings("About");
                    gameState = 10;

                    emptyHook();
                    break;
                case 4:
                    cost = gameState;
                    this.helpPage = 0;

                    textLines = loadStrings("Help");
                    gameState = 5;

                    emptyHook();
                    break;

                case 5:
                    try {
                        ((MIDlet) owner).platformRequest("http://wap.game.example");
                    } catch (Exception ex) {
                    }
                    break;
                case 6:
                    gameState = 13;
                    break;


                default:
                    break;
            }
            cameraX2 = 0;
        }
    }
 void moveMenuCursor() {
        // Keys are ignored from frame 50 on, so the selection transition cannot be interrupted.
        if (cameraX2 < 50) {
            switch (keyCode) {
                case KEY_SOFT_LEFT:
                case FIRE:
                case KEY_NUM5:
                    if (menuCursor < 2) {
                        cameraX2 = 50;

                    } else {
                        cameraX2 = 69;
                    }
                    break;
                case KEY_UP:
                case KEY_LEFT:
                    --menuCursor;
                    if (menuCursor < 0) {
                        menuCursor = 6;
                    }
                    cameraX2 = 10;
                    break;
                case KEY_RIGHT:
                case DOWN:

                    // The menu has 7 entries, 0 to 6, and wraps in both directions.
                    menuCursor = (menuCursor + 1) % 7;
                    cameraX2 = 10;
                    break;
            }
        }
    }

    void goBackToMenu() {
        switch (keyCode) {
            case -7:
            case KEY_SOFT_LEFT:
            case FIRE:
            case KEY_NUM5:
                playMusic(7);
                gameState = 2;
                textLines = null;
                break;
        }
    }

    void drawTextPanel() {
        drawPanel(0xFFF4CA, 0x9A6C0B, 0, 0, 176, 220);

        for (int e = 0; e < 4; e++) {
            // The four corners sit at x 10 or 146 and y 10 or 185. The last argument is e / 2, so
            // the right-hand corners are drawn with rotation mode 1.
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
        ++cameraX2;
        int[] textColors = {0xDEC887, 0x97722C, 0x4D442C};

        int charsPerLine = 8;
        int startX = 25;
        int textColor = 0;
        int pageHeight = 70;
        // Each page lasts 70 frames and its index is cameraX2 / 70. Text wraps at 8 chars per
        // line, so a 20-char string gives 3 lines: 0-7, 8-15 and 16-19.
        int linesOnPage = textLines[(cameraX2 / pageHeight)].length() / charsPerLine + 1;

        // the text fades in and out at the start and end of each page
        if (cameraX2 % pageHeight >= 4
                && cameraX2 % pageHeight <= pageHeight - 5) {
            if (cameraX2 % pageHeight >= 6
                    && cameraX2 % pageHeight <= pageHeight - 7) {
                if (cameraX2 % pageHeight >= 8
                        && cameraX2 % pageHeight <= pageHeight - 9) {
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
        if (cameraX2 % pageHeight > 2 && cameraX2 % pageHeight < pageHeight - 2) {
            for (int line = 0; line < linesOnPage; line++) {
                // The last line takes the rest of the string and stops the loop. This also covers
                // a length that is an exact multiple of 8.
                if (textLines[(cameraX2 / pageHeight)].length() <= charsPerLine * (line + 1)) {
                    drawText(textColor, textLines[(cameraX2 / pageHeight)].substring(line * charsPerLine,
                            textLines[(cameraX2 / pageHeight)].length()), startX, line
                            * (textHeight + 5) + 70, 0);
                    break;
                }
                drawText(textColor, textLines[(cameraX2 / pageHeight)].substring(line * charsPerLine, charsPerLine
                        * line + charsPerLine), startX, line * (textHeight + 5)
                        + 70, 0);
            }
        }
        // The story ends one frame before the counter would index past the last page (pages * 70 -
        // 1). The new-game setup follows, and every actor slot up to enemyCount is marked with
        // type -1.
        if (cameraX2 >= textLines.length * pageHeight - 1) {
            textLines = null;
            cameraX2 = 0;


            gameState = 16;
            minigameDone = false;
            prepareNewGame();
            resetForState();

            loadBackgrounds();
            player.playerX = 70;
            storyImage = null;
            loadBattleImages(gameState);
            screenWidth = 600;

            for (int triggerId = 0; triggerId < enemyCount; ++triggerId) {
                actors[triggerId].type = -1;
            }
        }
    }

    void skipScrollPage() {
        switch (keyCode) {
            case FIRE:
            case KEY_NUM5:
                // The jump goes to 2 frames before the next page boundary, so the page fades out
                // at once. For example, 85 becomes 138. The fixed 70 has to match pageHeight in
                // drawStoryScroll. It only applies after phase 10 and before frame 490.
                if (cameraX2 < 70 * 7 && cameraX2 % (70) > 10) {
                    cameraX2 = (cameraX2 / (70) + 1) * (70) - 2;
                }

        }
    }
void drawSettingsScreen() {

        drawPanel(0xFFF4CA, 0x9A6C0B, 0, 0, 176, 220);
        drawImageRotated(popupImages[9], 88, 56 - 30, anchor, 0);

        for (int g = 0; g < 4; ++g) {
            drawImageRotated(popupImages[14], 10 + (g / 2) * 136,
                    10 + (g % 2) * 175, 0, (int)(g / 2));
            drawImageRotated(popupImages[10 + g], (80 - 35) + (g % 2) * 90,
                    (105 - 25) + (g / 2) * 65, anchor, 0);
        }
        for (int g = 0; g < 5; g++) {

            // Each bar has 5 grey slots at x = 65 + 10 * g. The dark segments drawn after them
            // show slotCount (0 to 5) on the upper bar and columns (1 to 5) on the lower bar.
            fillRect(0xC3AA7B, (100
                            + 10 * (g)) - 35, 65, 7,
                    15);
            fillRect(0xC3AA7B, (100
                            + 10 * (g)) - 35, 130, 7,
                    15);

        }
        for (int g = 0; g < slotCount; ++g) {
            fillRect(0x684003, (100 + 10 * g) - 35, 65, 7,
                    15);
        }

        for (int g = 0; g < columns; ++g) {
            fillRect(0x684003, (100 + 10 * g) - 35, 130, 7,
                    15);
        }
        // The cursor y is 76 for row 0 and 141 for row 1, level with the two bars.
        drawImageRotated(popupImages[8], 20, 105 - 25
                        + settingsRow * 65 - 4, anchor, 1);
    }
void handleSettingsKey() {
        switch (keyCode) {
            case -7:
                playMusic(7);
                if (cost != 2) {

                    gameState = 17;
                } else {
                    gameState = cost;
                }

                // Settings are saved on every exit through -7.
                saveSettings();

                break;
            case KEY_UP:
            case KEY_NUM2:
                playMusic(7);
                // There are two rows, so up and down both toggle between 0 and 1.
                settingsRow = (settingsRow + 1) % 2;
                break;
            case KEY_LEFT:
            case KEY_NUM4:
                playMusic(7);
                if (settingsRow == 0) {
                    // Adding 5 modulo 6 steps down through 0 to 5 with wraparound, so 0 becomes 5.
                    slotCount = (slotCount + 5) % 6;

                    break;
                } else if (settingsRow == 1) {
                    // columns stays within 1 to 5. Stepping down from 1 wraps to 5, and stepping
                    // up with (columns % 5) + 1 takes 5 back to 1.
                    if (columns > 1) {
                        --columns;
                    } else {
                        columns = 5;
                    }
                    break;
                } else if (settingsRow == 2) {
                    difficulty = (difficulty + 1) % 2;
                    break;
                }
                break;
            case KEY_RIGHT:
            case FIRE:
            case KEY_NUM5:
            case KEY_NUM6:
                if (settingsRow == 0) {
                    slotCount = (slotCount + 1) % 6;
                }
                 else if (settingsRow == 1) {
                    columns = (columns % 5) + 1;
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


        drawPanel(0xFFF4CA, 0x9A6C0B, 0, 0, 176, 220);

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
        graphics.drawString((helpPage + 1) + "/" + 10, 88, 213, 33);
    }
        protected void turnHelpPage() {
        switch (keyCode) {
            case -7:
                playMusic(7);
                if (cost != 2) {
                    gameState = 17;
                } else {
                    gameState = cost;
                }

                textLines = null;
                break;
            case KEY_UP:
            case KEY_LEFT:
                playMusic(7);
                // Paging clamps at 0 and 9 and does not wrap.
                --helpPage;
                if (helpPage < 0) {
                    helpPage = 0;
                }
                break;
            case KEY_RIGHT:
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



void openMainMenu() {

        switch (keyCode) {
            case FIRE:
            case KEY_NUM5:
                textLines = null;
                unloadGame();
                loadImageSet(comboImages, "menu", 0, 13, 0);
                loadImageSet(popupImages, "popup", 0, 0xF, 0);
                cmdStrategy = -1;
                releaseResources();
                resetPlayer();
                gameState = 2;
                break;

        }
    }

    void drawTextLines() {
        graphics.drawImage(storyImage, 0, 0, 0);
        // textLines must hold at least 10 entries here.
        for (int i = 0; i < 10; i++) {
            drawText(0x000000, textLines[i], 17, 15 + i * 18, 0);
        }
    }

    void drawRegionSelect() {

        playMusic(5);
        ++animTick;
        int skillF = 0;

        int m = (176 - backgrounds[0].getWidth()) / 2;
        int n= (220 - backgrounds[0].getHeight()) / 2;

        fillRect(0x92, 0, 0, 176, 220);
        String [] names={ "精灵村","耳语森林", "银杏平原","约束之地", "人鱼之森", "珊瑚怪滩", "许愿山谷","无法进入"};
        // 获取图片宽 防止移出屏幕
        if ( (m+heroStats[heroIndex*5+2])-font.stringWidth(names[0])/2-5<0) {
            skillF = font.stringWidth(names[0])/2+10-m-heroStats[heroIndex*5+2];
        }
        if ( (m+heroStats[heroIndex*5+2])+font.stringWidth(names[0])/2+5 >176) {
            skillF = 176-font.stringWidth(names[0])/2-10-m+heroStats[heroIndex*5+2];
        }
        graphics.drawImage(backgrounds[0], m, n, 0);
        // 闪烁区域
        if ((animTick / 2) % 2 == 0) {
            // heroStats holds 5 entries per region. Entries 0-1 offset the highlight image,
            // entries 2-3 place the marker and label, and entry 4 is the stage id passed to
            // selectStage.
            graphics.drawImage(backgrounds[2+heroIndex], m+ heroStats[heroIndex*5], n+
                heroStats[heroIndex*5+1], 0);
        }
        graphics.drawImage(backgrounds[1], m+heroStats[heroIndex*5+2], n +
          heroStats[heroIndex*5+3]+15+ (animTick / 2) % 2, anchor);
          // 绘制名字
        drawLabel(names[heroIndex], skillF + (m+heroStats[heroIndex*5+2]), n +
            heroStats[heroIndex*5+3] + (animTick / 2) % 2-20);
        // The extra label on a locked region blinks in 4-frame steps.
        if(unlocked[heroIndex] == false){
            if (((animTick / 4) % 2) == 0) {
                drawLabel(names[7], skillF + (m+heroStats[heroIndex*5+2]), n +
                 heroStats[heroIndex*5+3] +  (animTick / 2) % 2-20);
            }
        }
     }

 void handleSelectKey() {
        switch (keyCode) {

            case KEY_LEFT:
            case KEY_NUM4:
                --heroIndex;
                if (heroIndex < 0) {
                    heroIndex = 6;
                }
                break;
            case KEY_RIGHT:
            case KEY_NUM6:
                // The pre-increment writes heroIndex before the modulo is stored, so 6 wraps to 0.
                heroIndex = 
                (byte) ( ( ++heroIndex % 7) );
                break;
            case FIRE:
            case KEY_NUM5:
            // Region 3 opens state 28 in mode 2 only when autoMode2 is 11 and bossPhase is exactly
            // 52. When gameFlag is not 0 this key does nothing here.
            if(heroIndex==3&&autoMode2==11&&bossPhase== 52){
                if(gameFlag==0){
                    gameMode=2;
                    mode2 = (byte) gameState;
                    gameState = 28;
                }
            break;
            }
                stageIndex =  heroStats[heroIndex*5+4];

            // The override changes stageIndex only. selectStage still receives the stage id from
            // the table.
            if(heroIndex==3&&bossPhase>= 54){
                stageIndex = 17;
            }

                selectStage( heroStats[heroIndex*5+4] );

                break;
        }
    }
    /**
     * Regions 0 and 1 are always open. Each other region opens once bossPhase or autoMode2 reaches
     * its threshold, and nothing here locks a region again.
     */
    void updateUnlocks() {
        unlocked[0] = true;
        unlocked[1] = true;

        if(bossPhase >= 35){
            unlocked[2] = true;
         }
        if(bossPhase >= 37){
            unlocked[4] = true;
         }
        if(bossPhase >= 42){
            unlocked[6] = true;
         }
        if(bossPhase >= 52){
            unlocked[3] = true;
         }
        if(autoMode2 >= 11){
            unlocked[5] = true;
         }
    }
 void selectStage(int stageId) {

        updateUnlocks();
          // Stage id 0 skips the unlock check. For a locked region gameState stays unchanged, but
          // cost is still overwritten below.
          if (stageId == 0) {
                gameState = 16;
                clearMapData();
                player.facing = 0;
                loadBackgrounds();
             resetForState();
 } else {
if( unlocked[heroIndex] ){
    gameState = 9;
                 // With stage 17 and bossPhase at 55 or above, progress is rewound to phase 54
                 // before the level restarts.
                 if(stageIndex == 17&&bossPhase>=55){
                     stage = 9;
                     bossPhase = 54;
                     dialogStep = 10;
                 }
                restartLevel();
}

            }
        cost = gameState;
    }


 protected void handleMainKey()  {
                // the "saved" notice is closed with the select key
                if( needSave){
                    if( (keyCode == KEY_NUM5)||(keyCode == FIRE)){
                        needSave = false;
                    }
                    return;
                }

switch (keyCode) {
            case -7:
                gameState = cost;
                unloadImages(popupImages);
                    break;
case KEY_SOFT_LEFT:
         case FIRE:
                switch (menuCursor) {
                    case 0:
                        gameState = cost;
                        unloadImages(popupImages);
                        break;
                    case 1:
                        savedState = (byte) gameState;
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
                        unloadGame();
                        releaseResources();
                        cmdStrategy = -1;


                        loadImageSet(comboImages, "menu", 0, 0xD, 0);
                        gameState = 2;
                        menuCursor = 1;
                        break;
                }
                break;
case KEY_UP:
                playMusic(7);
                --menuCursor;
                if (menuCursor < 0) {
                    menuCursor = 4;
                }
                break;
case DOWN:
                playMusic(7);
                // The pause menu has 5 entries that wrap both ways.
                menuCursor = ++menuCursor % 5;
                break;
        }
    }

    void drawOptionsMenu() {
        // The whole screen is drawn 15 px lower. The translate at the end must undo it, or later
        // frames would drift.
        graphics.translate(0, 15);
        paintBackground(stageIndex);
                if (frames != 5) {
            drawCharacters();
        }


        for (int action = 0; action < enemyCount; ++action) {
            drawPickup(action);
        }
        updateAnimation();
        drawActors();



        drawHud();
        paintOverlay(stageIndex);
        updateEnding();
        drawPartyBar();
        for (int e = 0; e < 5; e++) {
            drawImageRotated(popupImages[7], 19 + 12, 50 + 15 + 22 * e, anchor2, 0);
            drawImageRotated(popupImages[2 + e], 19 + 12, 50 + 15 + 22 * e, anchor2, 0);
        }
        drawImageRotated(popupImages[8], 19 + 52, 50 + 15 + 22 * menuCursor,
                anchor2, 0);
        if (needSave) {
            drawLabel("保存完毕.", 88, 110);
        }

        graphics.translate(0, -15);
    }

    void handleOptionSelect() {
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

                        unloadGame();

                        releaseResources();
                        loadImageSet(comboImages, "menu", 0, 0xC, 0);

                        cmdStrategy = -1;

                        gameState = 2;
                        break;
                }
                break;

            case KEY_UP:
            case DOWN:
            case KEY_NUM2:
            case KEY_NUM8:
                // Both up and down advance through the 3 items, wrapping after item 2.
                menuCursor = (menuCursor + 1) % 3;
                break;
        }
    }

    void drawSlotMenu() {
        graphics.translate(0, 15);
        paintBackground(stageIndex);
                // The player's state and animation frame are forced on every frame while this menu
                // is open.
                player.state = 4;


        animFrameIndex = 10;

        updateAnimation();
        drawActors();

        paintOverlay(stageIndex);
        drawHud();

        drawPartyBar();



        cmdStrategy = -1;
        for (int e = 0; e < 3; e++) {
            drawImageRotated(popupImages[7], 19 + 69, 50 + 35 + 22 * e, anchor2, 0);
            if (e == 2) {
                // The third row uses popupImages[15] in place of popupImages[2].
                drawImageRotated(popupImages[15], 19 + 69, 50 + 35 + 22 * e, anchor2, 0);
            } else {
                drawImageRotated(popupImages[e], 19 + 69, 50 + 35 + 22 * e, anchor2, 0);
            }
        }
        drawImageRotated(popupImages[8], 19 + 109, 50 + 35 + 22 * menuCursor,
                anchor2, 0);
        graphics.translate(0, -15);
    }

}
