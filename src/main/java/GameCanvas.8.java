import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas implements Runnable {


    static final byte KEY_RIGHT_IDX = 5;
    static final byte FONT_SIZE = 15;
    static final byte ACT_HURT = 25;
    static final byte ACT_KNOCKDOWN = 27;
    static final byte ACT_DEFEND = 20;

    Image[] hudImages = new Image[19];
    Image[] heroImages = new Image[44];
    Image[] propertyImages = new Image[22];
    Image[] hudImages2 = new Image[12];
    Image[] effectImages2 = new Image[17];
    Image[] effectImages = new Image[16];
    Image[] itemImages = new Image[48];
    Image[] itemTextImages = new Image[40];
    Image[] backgroundImages = new Image[2];
    Image[] textImages = new Image[37];

    int frameIndex;
    int animTick = 0;
    int gameState;
    int keyCode;
    int bottomCode;

    int enemyCount = 4;
    public Actor[] actors = new Actor[4];

    class Actor { int x; int y; int baseX; int action; int direction; int width; int type; int animState; int armor;
        int agility; int damage; int attackDamage; int attackCount; int frameIndex; int fallSpeed; int alive; int actionChance;
        int aggroRange; int bodyDamage; int attackCount2; int extra; int deathTimer; int damageFlag; int dashSpeed; int timer;
        int state; int actionId; int stateTimer; byte kind; }

    int columns = 2;
    int anchor = Graphics.BOTTOM | Graphics.HCENTER;

    class Effect { int frameIdx; int timer; int col; int row; int x; int y; int life; int dirIdx; int imgIdx; }
    class Frame { int x; int y; int w; int h; int col; int duration; Image image; }
    Graphics graphics;

    int anchor2 = Graphics.HCENTER | Graphics.VCENTER;
    int textHeight;
    int cursorPage;
    int dirty;
    int cursor2;
    String[] labels;
    int animY;
    int[] counters = new int[0x14];
    int menuState;
    Image cursorIcon;
    /**
     * Ten x,y pairs, read as [2 * i] and [2 * i + 1] by drawHud for marker i.
     */
    int[] barPositions = {0x09, 0x23, 0x18, 0x22, 0x28, 0x25, 0x36, 0x29, 0x25, 0x07, 0x38, 0x08, 0x49, 0x06, 0x5C, 0x25, 0x69, 0x0C, 0x73, 0x21};
    public GameState player;
    boolean gameActive;
    boolean loaded;
    int hiddenSlots = 0;
    int[] auxValues = new int[4];
    int bossPhase = -1;
    int animLimit = 0;
    int anchorX = 0;
    byte animStage = 0;
    byte[] costs = {0x07, 0x0B, 0x0D, 0x0A, 0x0B, 0x09, 0x09, 0x12, 0x07, 0x1C, 0x0D, 0x34, 0x0A, 0x02, 0x03, 0x02, 0x02, 0x03, 0x09, 0x03, 0x03};

    void drawScreen() {
        // The whole screen is drawn FONT_SIZE px lower, and the translate at the end undoes it. No
        // return may be placed between the two.
        graphics.translate(0, FONT_SIZE);
        // With facing 1 the portrait sits at x 0; with facing 0 it is pushed to the right edge, so
        // a 36 px image lands at x 140.
        int ax = ((1 - player.facing) * (176 - (hudImages2[1].getWidth())));
        // Centers the panel on the 176x220 screen.
        int bx = (176 - (propertyImages[0].getWidth())) / 2;
        int by = ((220) - (propertyImages[0].getHeight())) / 2;
        paintBackground(0);
        // States 1, 2 and 5 to 7 draw the shop panel; 0, 3 and 4 draw the characters instead.
        if ((this.menuState == 1) || (this.menuState == 2) || (this.menuState > 4)) {
            drawRectOutline(0, 0, 0, 176, 220);
            graphics.drawImage(propertyImages[0], bx, by, 0);
            graphics.drawImage(backgroundImages[0], bx + 0xA, by - 0x17, 0);
            graphics.drawImage(cursorIcon, bx + 0x15, (by - 0x17) + 0x8, 0);
        } else {
            drawCharacters();
            updateAnimation();
            drawFadeBar(0x41);
        }
        if (this.menuState == 0) {
            drawTextAt(6302991, this.labels[3], 5, (0x9B + (this.textHeight * 0)) + 5, 0);
            drawTextAt(6302991, this.labels[4], 5, (0x9B + ((this.textHeight + 2) * 1)) + 5, 0);

            drawImageRotated(this.hudImages2[1], ax, 0xAA, 0x24, this.player.facing);
        } else if (this.menuState == 3) {
            drawTextAt(6302991, this.labels[5], 5, (0x9B + (this.textHeight * 1)) + 5, 0);

            drawImageRotated(this.hudImages2[1], ax, 0x9B, 0x24, this.player.facing);
        } else if (this.menuState == 4) {
            drawTextAt(6302991, this.labels[6], 5, (0x9B + (this.textHeight * 0)) + 5, 0);
            drawTextAt(6302991, this.labels[7], 5, (0x9B + ((this.textHeight + 2) * 1)) + 5, 0);

            drawImageRotated(this.hudImages2[1], ax, 0x9B, 0x24, this.player.facing);
        } else if ((this.menuState == 2) || (this.menuState == 7)) {

            for (int i = 0; i < 2; i++ ) {
                graphics.drawImage(propertyImages[19], bx + 40, by + (i * 50) + 35, this.anchor2);
                drawStrokedLine(13215083, bx + 70, (by + (i * 50)) + 60, (176 - bx) - 10, (by + (i * 50)) + 60, 1);
            }
            graphics.drawImage(propertyImages[20], bx + 40, by + (this.cursorPage * 50) + 35, this.anchor2);
            // collect the inventory slots that can be sold
            int i = 0;
            // Builds counters as a map from list position to inventory slot, keeping only slots
            // below dropCount whose item id is under 0x24. handleKey2 sells the slot
            // counters[cursor2] recorded by the last draw, so the filter here decides what can be
            // sold.
            for (int j = 0; j < this.player.dropCount; j++ ) {
                if (this.player.inventory[j] < 0x24) {
                    this.counters[i] = j;
                    i++;
                }
            }
            if (this.cursor2 < 0) {
                this.cursor2 = 0;
            }
            if (this.cursor2 > i - 1) {
                this.cursor2 = i - 1;
            }
            // With one or no entries the cursor is forced onto the top row.
            if (i <= 1) {
                this.cursorPage = 0;
            }
            // animY carries the sellable count to handleKey2, where zero turns key 1 into message
            // state 7.
            this.animY = i;
            // Offsets k run from 1 - i up to 1 so that, wherever the cursor sits in a list of i
            // entries, the entries one row above and below it are reached. Only offsets landing on
            // screen row 0 or 1 are drawn. With no sellable items cursor2 ends at -1 and no offset
            // passes the row test.
            for (int k = 1 - i; k < 2; k++ ) {
                if (((this.cursorPage + k) >= 0) && ((this.cursorPage + k) < 2) && ((this.cursorPage + k) < i)) {
                    graphics.drawImage(itemImages[player.inventory[this.counters[this.cursor2 + k]]], bx + 40, by + (((this.cursorPage + k) * 50) + 35), anchor2);
                    int l = 0;
                    // Ids 0x10 to 0x1C show only a name, drawn 15 px lower, and sell at a fixed
                    // price: 100 below 0x15, otherwise 50.
                    if ((player.inventory[this.counters[this.cursor2 + k]] >= 0x10) &&
                            ((player.inventory[this.counters[this.cursor2 + k]] <= 0x1C) || (player.inventory[this.counters[this.cursor2 + k]] >= 0x24))) {
                        drawImageRotated(itemTextImages[player.inventory[this.counters[this.cursor2 + k]]], (bx + 75) - (7),
                                ((by + (((this.cursorPage + k) * 50)) + 59) - 30), 0, 0);
                    } else {
                        drawImageRotated(itemTextImages[player.inventory[this.counters[this.cursor2 + k]]], (bx + 75) - (7), ((by + (((this.cursorPage + k) * 50)) + 59) - 45), 0, 0);
                        // The slot at the same index plus inventorySize holds a second item id
                        // attached to this one. Ids above 0xF there add the overlay image, its
                        // name and a fixed price to the row. Example: attachment 0x12 gives 100,
                        // so an item whose stat 3 is 30 shows 130.
                        if (player.inventory[this.counters[this.cursor2 + k] + player.inventorySize] > 0xF) {
                            if (player.inventory[this.counters[this.cursor2 + k] + player.inventorySize] < 0x15) {
                                l = 100;
                            } else if (player.inventory[this.counters[this.cursor2 + k] + player.inventorySize] < 0x1B) {
                                l = 50;
                            } else if (player.inventory[this.counters[this.cursor2 + k] + player.inventorySize] < 0x1D) {
                                l = 50;
                            }
                            graphics.drawImage(this.itemImages[47], bx + 40,
                                    by + (((this.cursorPage + k) * 50) + 35), this.anchor2);
                            this.drawClippedImage((bx + 102) - (7),
                                    (((by + (((this.cursorPage + k) * 50)) + 59) - 45) + 2),
                                    this.propertyImages[18], 79, 0, 6, 9);
                            this.drawImageRotated(this.itemTextImages[this.player.inventory[this.counters[this.cursor2 + k] + this.player.inventorySize]],
                                    (bx + 109) - (7), (by + (((this.cursorPage + k) * 50)) + 59) - 45, 0, 0);
                        }
                        if (player.inventory[this.counters[this.cursor2 + k]] < 0x10) {
                            // itemStats holds five values per id. A positive stat 0 is shown with
                            // label 11, otherwise stat 1 with label 12; stat 2 is the buy price,
                            // stat 3 the sell value and stat 4 the value under label 7.
                            if (this.itemStats[this.player.inventory[this.counters[this.cursor2 + k]] * 5] > 0) {
                                this.drawImageRotated(this.textImages[11], (bx + 75) - (7),
                                        ((by + (((this.cursorPage + k) * 50)) + 60) - 30), 0, 0);
                                this.drawNumber(this.propertyImages[18], this.itemStats[this.player.inventory[this.counters[this.cursor2 + k]] * 5],
                                        ((bx + 75) + 30) - (7), ((by + (((this.cursorPage + k) * 50)) + 60) - 30) + 2, 0x7, 0x7, 0x9, 0);
                            } else {
                                this.drawImageRotated(this.textImages[12],
                                        (bx + 75) - (7), (by + (((this.cursorPage + k) * 50)) + 60) - 30, 0, 0);
                                this.drawNumber(this.propertyImages[18], this.itemStats[(this.player.inventory[this.counters[this.cursor2 + k]] * 5) + 1],
                                        (((bx + 75) + 30) - (7)), (((by + (((this.cursorPage + k) * 50) + 60)) - 30) + 2), 0x7, 0x7, 0x9, 0);
                            }
                        } else {
                            // For ids from 0x10 upward, a stat 0 above 100 selects label 9 instead
                            // of 11, and only the remainder is printed. For example, 125 prints 25
                            // under label 9.
                            if (this.itemStats[this.player.inventory[this.counters[this.cursor2 + k]] * 5] > 100) {
                                this.drawImageRotated(this.textImages[9], (bx + 75) - (7), (by + (((this.cursorPage + k) * 50)) + 60) - 30, 0, 0);
                            } else {
                                this.drawImageRotated(this.textImages[11], (bx + 75) - (7), (by + (((this.cursorPage + k) * 50)) + 60) - 30, 0, 0);
                            }
                            this.drawNumber(this.propertyImages[18], this.itemStats[this.player.inventory[this.counters[this.cursor2 + k]] * 5] % 100,
                                    (((bx + 75) + 30) - (7)), (((by + (((this.cursorPage + k) * 50)) + 60) - 30) + 2), 0x7, 0x7, 0x9, 0);
                            this.drawImageRotated(this.textImages[12], ((bx + 75) - (7)) + 45,
                                    ((by + (((this.cursorPage + k) * 50)) + 60) - 30), 0, 0);
                            this.drawNumber(this.propertyImages[18], this.itemStats[(this.player.inventory[this.counters[this.cursor2 + k]] * 5) + 1],
                                    ((((bx + 75) + 30) - (7)) + 45), (((by + (((this.cursorPage + k) * 50)) + 60) - 30) + 2), 0x7, 0x7, 0x9, 0);
                        }
                        this.drawImageRotated(this.textImages[7], (bx + 75) - (7), (by + (((this.cursorPage + k) * 50)) + 60) - 15, 0, 0);
                        this.drawNumber(this.propertyImages[18], this.itemStats[(this.player.inventory[this.counters[this.cursor2 + k]] * 5) + 4],
                                (((bx + 75) + 30) - (7)), (((by + (((this.cursorPage + k) * 50)) + 60) - 15) + 2), 0x7, 0x7, 0x9, 0);
                    }
                    if ((this.player.inventory[this.counters[this.cursor2 + k]] >= 0x10) &&
                            ((this.player.inventory[this.counters[this.cursor2 + k]] <= 0x1C) || (this.player.inventory[this.counters[this.cursor2 + k]] >= 0x24))) {
                        if (this.player.inventory[this.counters[this.cursor2 + k]] < 0x15) {
                            l = 100;
                        } else if (this.player.inventory[this.counters[this.cursor2 + k]] < 0x1B) {
                            l = 50;
                        } else if (this.player.inventory[this.counters[this.cursor2 + k]] < 0x1D) {
                            l = 50;
                        }
                    } else {
                        l += this.itemStats[(this.player.inventory[this.counters[this.cursor2 + k]] * 5) + 3];
                    }
                    this.drawNumber(this.propertyImages[18], l, (bx + 155) - (7),
                            ((by + (((this.cursorPage + k) * 50)) + 50)), 0x8, 0x7, 0x9, 1);
                }
            }
            // The up arrow shows while the top visible row is not entry 0. The down arrow shows
            // while entries exist past the bottom row; for example, 5 items with cursor2 2 on row
            // 0 gives 2 < 3.
            if ((this.cursor2 - this.cursorPage) > 0) {
                this.drawClippedImage((bx + 40) - (4), by + 7, this.hudImages[10], 12, 0, 9, 9);
            }
            if (this.cursor2 < ((i + this.cursorPage) - 2)) {
                this.drawClippedImage((bx + 40) - (4), by + 0x6c, this.hudImages[10], 0x15, 0, 9, 9);
            }
            // player.flags is the balance that prices are taken from in handleKey2.
            this.drawNumber(this.propertyImages[18], this.player.flags, (bx + 155) - (7),
                    ((by + 130)), 0x8, 0x7, 0x9, 1);
            // Without sellable items only the exit hint is shown.
            if (i > 0) {
                this.drawText(10120203, "1.卖 3.退出", 88,
                        ((by + 130)) - this.textHeight + 9, 0x18);
            } else {
                this.drawText(10120203, "3.退出", 88,
                        ((by + 130)) - this.textHeight + 9, 0x18);
            }
        } else if ((this.menuState == 1) || (this.menuState == 5) || (this.menuState == 6)) {
            for (int i = 0; i < 2; i++ ) {

                graphics.drawImage(propertyImages[19], bx + 40, by + (i * 50) + 35, this.anchor2);
                drawStrokedLine(13215083, bx + 70, (by + (i * 50)) + 60, (176 - bx) - 10, (by + (i * 50)) + 60, 1);
            }
            graphics.drawImage(propertyImages[20], bx + 40, by + (this.cursorPage * 50) + 35, this.anchor2);
            // The buy list always has 21 entries, ids 0 to 20. cursor2 is kept from 1 to 20, so
            // entry 0 appears only as the row above the cursor.
            int i = 0x15;
            if (this.cursor2 < 1) {
                this.cursor2 = 1;
            }
            if (this.cursor2 > i - 1) {
                this.cursor2 = i - 1;
            }
            for (int j = 1 - i; j < 2; j++ ) {
                if (((this.cursorPage + j) >= 0) && ((this.cursorPage + j) < 2)) {
                    this.graphics.drawImage(this.itemImages[this.cursor2 + j], bx + 40,
                            by + (((this.cursorPage + j) * 50) + 35), this.anchor2);
                    // Prices are a flat 1000 for ids above 0xF, 100000 for id 0 when baseStats[0]
                    // is -2, and stat 2 otherwise. handleKey2 tests the same three cases when
                    // buying, so both places must agree.
                    if ((this.cursor2 + j) > 0xF) {
                        this.drawNumber(this.propertyImages[18], 1000, (bx + 155) - (4),
                                ((by + (((this.cursorPage + j) * 50)) + 50)), 0x8, 0x7, 0x9, 1);
                    } else if ((this.player.baseStats[0] == -2) && ((this.cursor2 + j) == 0)) {
                        this.drawNumber(this.propertyImages[18], 100000, (bx + 155) - (4),
                                ((by + (((this.cursorPage + j) * 50)) + 50)), 0x8, 0x7, 0x9, 1);
                    } else {
                        this.drawNumber(this.propertyImages[18], this.itemStats[((this.cursor2 + j) * 5) + 2],
                                (bx + 155) - (7), ((by + (((this.cursorPage + j) * 50)) + 50)), 0x8, 0x7, 0x9, 1);
                    }
                    this.drawImageRotated(this.itemTextImages[this.cursor2 + j], (bx + 75) - (7),
                            ((by + (((this.cursorPage + j) * 50)) + 59) - 45), 0, 0);
                    if ((this.cursor2 + j) < 0x10) {
                        if (this.itemStats[(this.cursor2 + j) * 5] > 0) {
                            this.drawImageRotated(this.textImages[11], (bx + 75) - (7),
                                    ((by + (((this.cursorPage + j) * 50)) + 60) - 30), 0, 0);
                            this.drawNumber(this.propertyImages[18], this.itemStats[(this.cursor2 + j) * 5],
                                    (((bx + 75) + 30) - (7)), (((by + (((this.cursorPage + j) * 50) + 60)) - 30) + 2), 0x7, 0x7, 0x9, 0);
                        } else {
                            this.drawImageRotated(this.textImages[12],
                                    (bx + 75) - (7), (by + (((this.cursorPage + j) * 50)) + 60) - 30, 0, 0);
                            this.drawNumber(this.propertyImages[18], this.itemStats[((this.cursor2 + j) * 5) + 1],
                                    (((bx + 75) + 30) - (7)), (((by + (((this.cursorPage + j) * 50) + 60)) - 30) + 2), 0x7, 0x7, 0x9, 0);
                        }
                        this.drawImageRotated(this.textImages[7], (bx + 75) - (7),
                                ((by + (((this.cursorPage + j) * 50)) + 60) - 15), 0, 0);
                        this.drawNumber(this.propertyImages[18], this.itemStats[((this.cursor2 + j) * 5) + 4],
                                (((bx + 75) + 30) - (7)), ((by + (((this.cursorPage + j) * 50)) + 60) - 15) + 2, 0x7, 0x7, 0x9, 0);
                    }
                }
            }
            if ((this.cursor2 - this.cursorPage) > 1) {
                this.drawClippedImage((bx + 40) - (4), by + 7, this.hudImages[10], 12, 0, 9, 9);
            }
            if (this.cursor2 < ((i + this.cursorPage) - 2)) {
                this.drawClippedImage((bx + 40) - (4), by + 0x6c, this.hudImages[10], 0x15, 0, 9, 9);
            }
            this.drawNumber(this.propertyImages[18], this.player.flags, (bx + 155) - (7),
                    ((by + 130)), 0x8, 0x7, 0x9, 1);
            this.drawText(10120203, "1.买  3.退出", 98,
                    ((by + 130)) - this.textHeight + 9, 0x18);
        }
        // menu states above 4 show a message from the labels
        if (this.menuState > 4) {
            // States 5, 6 and 7 show labels 0, 1 and 2 over the shop panel.
            this.drawLabel(this.labels[this.menuState - 5], 88, 110);
        }
        graphics.translate(0, (-FONT_SIZE));

    }

    /**
     * Read as direction * 3 + animStage in drawPartyBar, three thresholds per direction for eight
     * directions.
     */
    int[] levelThresholds = {
            0x0F, 0x14, 0x1E, 0x0F, 0x23, 0x32, 10, 0x1E, 50,
            0x0F, 0x1E, 0x2D, 10, 20, 40, 10, 20, 0x1E,
            0x14, 20, 20, 20, 20, 20
    };

    int bufferedKey;
    boolean paused = false;
    byte savedState;
    int scrollY = 0;

    /**
     * menuState 0 chooses buy, sell or leave; 1 is the buy list and 2 the sell list. 3 leaves
     * after a purchase or sale, 4 leaves without one, 5 and 6 are buy messages and 7 the sell
     * message. Any key in 5 to 7 returns to the list.
     */
    void handleKey2() {
        if (this.menuState == 0) {
            if (keyCode == KEY_NUM1) {
                this.menuState = 1;
                // Hero images are released while a list is open and reloaded by key 3 before
                // states 3 and 4, so loads and unloads must stay paired.
                this.unloadImages(this.heroImages);
                this.loadImageSet(this.itemImages, "Item", 0, 0x23, 0);
                this.loadImageSet(this.itemTextImages, "ItemT", 0, 0x23, 0);
                this.loadImageSet(this.textImages, "text", 7, 0x24, 7);
                this.cursorIcon = this.textImages[19];
            } else if (keyCode == KEY_NUM2) {
                this.menuState = 2;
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
                this.menuState = 4;
            }
        } else if ((this.menuState == 3) || (this.menuState == 4)) {
            if ((keyCode == KEY_NUM5) || (keyCode == FIRE)) {
                this.unloadImages(this.propertyImages);
                this.unloadImages(this.backgroundImages);
                this.labels = null;
                this.gameState = 0x10;
                this.animY = 0;
                this.cursorIcon = null;
            }
        } else if (this.menuState == 1) {
            if (keyCode == KEY_NUM1) {
                // Checks run in this order: the special price of entry 0, the flat 1000 price, the
                // stat 2 price, then free space. A failed price check other than entry 0 stores
                // the current gameState in savedState before switching to 0x1d.
                if ((this.player.baseStats[0] == -2) && (this.cursor2 == 0) && (this.player.flags < 100000)) {
                    this.menuState = 5;
                } else if ((this.cursor2 > 0xF) && (this.player.flags < 1000)) {
                    this.savedState = (byte) this.gameState;
                    this.gameState = 0x1d;
                } else if (this.player.flags < this.itemStats[(this.cursor2 * 5) + 2]) {
                    this.savedState = (byte) this.gameState;
                    this.gameState = 0x1d;
                } else if (this.player.dropCount >= this.player.inventorySize) {
                    this.menuState = 6;
                } else {
                    // The bought id is appended at dropCount. Its attachment half is not written
                    // here; sales zero it when a slot is freed.
                    this.player.inventory[this.player.dropCount] = this.cursor2;
                    this.player.dropCount++ ;
                    if (this.cursor2 > 0xF) {
                        this.player.flags -= 1000;
                    } else {
                        this.player.flags -= this.itemStats[(this.cursor2 * 5) + 2];
                    }
                    this.dirty = 1;
                }
            } else if ((keyCode == KEY_NUM2) || (keyCode == UP)) {
                this.cursor2-- ;
                this.cursorPage-- ;
            } else if ((keyCode == KEY_NUM8) || (keyCode == DOWN)) {
                this.cursor2++ ;
                this.cursorPage++ ;
            } else if (keyCode == KEY_NUM3) {
                if (this.dirty == 1) {
                    this.menuState = 3;
                } else {
                    this.menuState = 4;
                }
                this.unloadImages(this.itemTextImages);
                this.unloadImages(this.itemImages);
                this.unloadImages(this.textImages);
                this.loadImageSet(this.heroImages, "Hero", 0, 0x20, 0);
            }
        } else if (this.menuState == 2) {
            if (keyCode == KEY_NUM1) {
                if (this.animY == 0) {
                    this.menuState = 7;
                } else {
                    // The sale price is the item's own stat 3 for ids below 0x10 and from 0x1D to
                    // 0x23, and a fixed 100 or 50 for 0x10 to 0x1C. Ids from 0x24 leave it at 0,
                    // but the sell list never contains them.
                    short i = 0;
                    if (this.player.inventory[this.counters[this.cursor2]] < 0x10) {
                        i = this.itemStats[(this.player.inventory[this.counters[this.cursor2]] * 5) + 3];
                    } else if (this.player.inventory[this.counters[this.cursor2]] < 0x15) {
                        i = 100;
                    } else if (this.player.inventory[this.counters[this.cursor2]] < 0x1B) {
                        i = 50;
                    } else if (this.player.inventory[this.counters[this.cursor2]] < 0x1D) {
                        i = 50;
                    } else if (this.player.inventory[this.counters[this.cursor2]] < 0x24) {
                        i = this.itemStats[(this.player.inventory[this.counters[this.cursor2]] * 5) + 3];
                    }
                    this.player.flags += i;
                    // Removal moves the last entry, with its attachment, into the sold slot and
                    // then zeroes the last attachment. dropCount is decremented first so that it
                    // indexes that last entry. Selling the last entry copies it onto itself and
                    // still clears its attachment.
                    this.player.dropCount-- ;
                    this.player.inventory[this.counters[this.cursor2]] = this.player.inventory[this.player.dropCount];
                    this.player.inventory[this.counters[this.cursor2] + this.player.inventorySize] = this.player.inventory[this.player.dropCount +
                            this.player.inventorySize];
                    this.player.inventory[this.player.dropCount + this.player.inventorySize] = 0;
                    this.dirty = 1;
                }
            } else if ((keyCode == KEY_NUM2) || (keyCode == UP)) {
                this.cursor2-- ;
                this.cursorPage-- ;
            } else if ((keyCode == KEY_NUM8) || (keyCode == DOWN)) {
                this.cursor2++ ;
                this.cursorPage++ ;
            } else if (keyCode == KEY_NUM3) {
                if (this.dirty == 1) {
                    this.menuState = 3;
                } else {
                    this.menuState = 4;
                }
                this.unloadImages(this.itemTextImages);
                this.unloadImages(this.itemImages);
                this.unloadImages(this.textImages);
                this.loadImageSet(this.heroImages, "Hero", 0, 0x20, 0);
            }
        } else if ((this.menuState == 5) || (this.menuState == 6)) {
            this.menuState = 1;
        } else if (this.menuState == 7) {
            this.menuState = 2;
        }
        // Two rows are visible, so cursorPage stays 0 or 1. cursor2 is limited to the 21 buy ids
        // here and to the list length in drawScreen.
        if (this.cursorPage < 0) {
            this.cursorPage = 0;
        } else if (this.cursorPage > 1) {
            this.cursorPage = 1;
        }
        if (this.cursor2 < 0) {
            this.cursor2 = 0;
        } else if (this.cursor2 > 20) {
            this.cursor2 = 20;
        }
    }

    void drawHud() {
        // These clamps run even when the HUD is hidden.
        if (this.player.maxLevel < this.player.maxStamina) {
            this.player.maxStamina = this.player.maxLevel;
        }
        if (this.player.maxNumItems < this.player.numItems) {
            this.player.numItems = this.player.maxNumItems;
        }
        if (!this.gameActive) {
            return;
        }
        int offsetY = 0;

        this.graphics.drawImage(this.hudImages[0x10], 0, offsetY + 8, 0);

        this.graphics.drawImage(this.hudImages[0x11], 0, offsetY + 0x11, 0);
        // the stamina bar blinks once it drops below a tenth
        if ((this.player.maxStamina >= ((this.player.maxLevel * (1)) / (10))) || ((this.animTick % 2) != 0)) {
            this.drawClippedImage(2, offsetY + 10, this.hudImages[0x12], 0, 0,
                    (((this.player.maxStamina * (0x77)) / (this.player.maxLevel))), 0x17);
        }

        // The item bar spans 0x65 = 101 px at maxNumItems.
        this.drawClippedImage(2, offsetY + 0x13, this.hudImages[14], 0, 0,
                (((this.player.numItems * 0x65) / (this.player.maxNumItems))), 0x11);

        for (int i = 0; i < 10; i++) {
            this.drawImageRotated(this.hudImages[8], this.barPositions[2 * i], offsetY + this.barPositions[(2 * i) + 1],
                    this.anchor2, 0);
        }
        // One filled marker is drawn per heightValue * 50 of exp2; for example, 250 with
        // heightValue 2 gives 2. The count must stay at most 10 because barPositions holds ten
        // pairs.
        for (int i = 0; i < ((this.player.exp2 / (this.player.heightValue * 50))); i++) {
            this.drawImageRotated(this.hudImages[15], this.barPositions[2 * i], offsetY + this.barPositions[(2 * i) + 1],
                    this.anchor2, 0);
        }

        // While paused, stamina, items and dashTimer are refilled every frame after drawing.
        if (this.paused) {
            this.player.maxStamina = this.player.maxLevel;
            this.player.numItems = this.player.maxNumItems;
            this.player.dashTimer = 40;
        }
    }

    void drawPartyBar() {
        this.graphics.translate(0, -FONT_SIZE + 3);
        if (!this.loaded) {
            return;
        }
        int visible = 5;
        // The charge in anchorX grows by one per frame once started and while below animLimit. For
        // a nonzero direction it also needs numItems at the levelThresholds entry for that
        // direction and stage; for example, direction 2, stage 1 reads index 7, which is 30.
        if (((this.anchorX > 0) && (this.anchorX < this.animLimit) && (this.player.direction != 0)) && (this.player.numItems >= this.levelThresholds[(this.player.direction * 3) + this.animStage])) {
            this.anchorX++ ;
        } else if ((this.anchorX > 0) && (this.player.direction == 0) && (this.anchorX < this.animLimit)) {
            this.anchorX++ ;
        }

        this.drawPanel(16774346, 14063662, 0, 182, 176, 220);
        int i1;
        int i2;
        // Boss phases 56 to 59 show the first five icons in fixed slots and return at once.
        if (((this.bossPhase >= 56) && (this.bossPhase < 60))) {


            for (int i = 0; i < visible; i++) {
                i1 = 23;
                i2 = 215;
                this.graphics.drawImage(this.hudImages[12], (i * 32) + i1, i2, this.anchor);
                this.graphics.drawImage(this.hudImages[i], (i * 32) + i1, i2 - 1, this.anchor);
            }
            return;
        } else {
            int j = 0;
            for (int i = 0; i < 8; i++) {
                i1 = 23;
                i2 = 215;
                if (i < visible) {
                    this.graphics.drawImage(this.hudImages[11], ((i % (7)) * 32) + i1, i2, this.anchor);
                }
                // j counts potionLevels entries above zero. When the selection is past the fifth
                // slot and more than five are owned, the row scrolls by the surplus. hiddenSlots
                // resets only for selections below 3 and otherwise keeps its last value.
                if (this.player.potionLevels[i] > 0) {
                    j++ ;
                }
            }
            if (((this.player.direction > (visible - 1)) && (j > visible))) {
                this.hiddenSlots = j - visible;
            } else if (this.player.direction < (8 - visible)) {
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
            int k = -1;
            for (int i = 0; i < 8; i++) {
                i1 = 23;
                i2 = 215;
                // k ends as the screen position of the selected slot among the icons drawn, or -1
                // when none is drawn up to it.
                if (((((i - this.hiddenSlots) >= 0) && (this.player.equipSlots[i - this.hiddenSlots] > 0) && ((j - this.hiddenSlots) < visible))
                )) {
                    this.graphics.drawImage(this.hudImages[i], (j * 32) + i1, i2 - 1, this.anchor);
                    j++ ;
                    if (this.player.direction >= i) {
                        k++ ;
                    }
                }
            }
            int l = 0;
            int i4 = 60;
            int i5;
            int i6;
            // The fill meter restarts each stage: anchorX 0 to 10 fills over 10, 11 to 30 over 20,
            // and beyond that over 30. For example, anchorX 20 draws 28 * 10 / 20 = 14 px.
            if (this.anchorX <= 10) {
                i5 = this.anchorX;
                i6 = 10;
            } else if (this.anchorX <= 30) {
                i5 = this.anchorX - 10;
                i6 = 20;
            } else {
                i5 = this.anchorX - 30;
                i6 = 30;
            }
            // Stage limits 10, 30 and 60 differ from the fill ranges above, so anchorX 10 shows a
            // full meter at stage 1.
            if (this.anchorX < 10) {
                this.animStage = 0;
            } else if (this.anchorX < 30) {
                this.animStage = 1;
            } else if (this.anchorX < 60) {
                this.animStage = 2;
            } else {
                this.animStage = 3;
            }
            if ((k < this.player.slotCount) && (k >= 0)) {
                i1 = 23;
                i2 = 215;
                this.graphics.drawImage(this.hudImages[0xd], (k * 32) + i1, i2, this.anchor);
                this.graphics.drawImage(this.hudImages[this.player.direction], (k * 32) + i1, i2 - 6, this.anchor);
                this.drawClippedImage(((k * 32) + i1) - (0x11) + 4, (i2 - 4) - ((28 * i5) / i6), this.hudImages[9], 0, 0, 0x1b,
                        (28 * i5) / i6);
                if (this.animStage > 0) {
                    this.drawNumber(this.effectImages[0], this.animStage, ((k * 32) + i1) - (0x11) + 4, i2 - 15, 8, 8, 10, 0);
                }
            }
        }
        this.graphics.translate(0, -FONT_SIZE + 3);
    }

    // screen shake offset from the player's and enemies' current attacks
    void updateActionMode() {
        // scrollY is reset on every call, so the shake lasts only while a trigger holds. State
        // 0x12 never shakes.
        scrollY = 0;

        if (this.gameState == 0x12) {
            return;
        }

        // Player states 11, 13, 12 past frame 7, and 15 in frames 9 to 10 and 21 to 22 shake by 2
        // on odd ticks only, which gives an alternating jolt.
        if ((((this.player.state == 11) || ((this.player.state == 12) && (this.frameIndex > 7))) || (this.player.state == 13) || (((this.player.state == 15) && (((this.frameIndex > 8) && (this.frameIndex < 11)) || ((this.frameIndex > 0x14) && (this.frameIndex < 0x17)))))) &&
                ((this.animTick % 2) == 1)) {

            scrollY = 2;

        } else if (scrollY <= 2) {
            // Any later actor that matches no trigger resets scrollY to 0. An earlier actor's
            // shake therefore survives only when every later actor also matches.
            for (int i = 0; i < this.enemyCount; i++ ) {

                // Actors in animState 2 or 4 doing action 4 past frame 5 shake by 2 on odd ticks.
                // animState 8 with action 5 shakes by 3 on frames 3 and 4.
                if (((this.actors[i].animState == 2) || (this.actors[i].animState == 4)) && (this.actors[i].action == 4) && (this.actors[i].frameIndex > 5)) {
                    if ((this.animTick % 2) == 1) {
                        scrollY = 2;
                    }
                } else if ((this.actors[i].animState == 8) && (this.actors[i].action == 5)) {
                    if ((this.actors[i].frameIndex == 3) || (this.actors[i].frameIndex == 4)) {
                        scrollY = 3;
                    } else {

                        scrollY = 0;
                    }
                } else {
                    scrollY = 0;
                }
            }
        } else {
            scrollY = 2;
        }
    }

}
