import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas implements Runnable {

    static final byte KEY_RIGHT = 5;
    static final byte KNOCKDOWN = 27;
    static final byte DEFEND = 20;

    Graphics graphics;
    Font font;
    Image[] hudImages = new Image[19];
    Image[] heroImages = new Image[44];
    Image[] propertyImages = new Image[22];
    Image[] hudImages2 = new Image[12];

    Image[] effectImages2 = new Image[17];

    Image[] itemImages = new Image[48];
    Image[] itemTextImages = new Image[40];
    Image[] backgroundImages = new Image[2];
    Image[] textImages = new Image[37];
    int animTick = 0;
    int gameState;
    int cost;
    int keyCode;

    public GameState player;
    int anchor2 = 3;

    int textHeight;
    byte savedState;
    int scrollY = 0;
    byte dialogIndex = 0;
    String[] labels;

    int choice;
    int shopSel;
    int cursor2;
    int cursorCol;
    int dirty;
    int animY;
    int[] selection = new int[3];
    int[] counters = new int[20];
    int dialogStep2 = 0;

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
        int height;
        int duration;
        int hp;
        int attack;
        int column;
        int y;
        int exp;
        int flags;
        int timer;
    }

    void handleInput() {
        int keyCode;

        keyCode = this.keyCode;

        if (choice == 0) {

            if (keyCode == 49 || keyCode == 50) {
                if (player.flags >= 1000) {

                    // Keys '1' and '2' (codes 49 and 50) become choice 1 (combine) or 2 (inlay).
                    // The fee comes out of player.flags before any pick is made.
                    this.choice = keyCode - 48;
                    player.flags -= 1000;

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
                    this.savedState = (byte) this.gameState;
                    this.gameState = 29;
                }
            } else if (keyCode == 51) {
                unloadImages(this.propertyImages);
                unloadImages(this.backgroundImages);
                this.labels = null;
                this.gameState = 16;
                this.choice = 0;
            }
        } else if (choice == 1 || choice == 2) {
            if (keyCode == -7) {
                unloadImages(this.propertyImages);
                unloadImages(this.backgroundImages);
                unloadImages(this.itemTextImages);
                unloadImages(this.itemImages);
                unloadImages(this.textImages);
                this.labels = null;
                loadImageSet(this.heroImages, "Hero", 0, 32, 0);
                this.gameState = 16;
                this.choice = 0;
                this.animY = 0;
            } else if (shopSel == 0) {

                // Each action accepts both a Canvas game action (FIRE 8, LEFT 2, DOWN 6, UP 1,
                // RIGHT 5) and a numeric key. The grid is 4 wide, so up and down step by 4.
                switch (keyCode) {
                    case 8:
                    case 53:
                        if (shopSel == 6 || shopSel == 7) {
                            this.gameState = 16;
                            unloadImages(this.propertyImages);
                            unloadImages(this.backgroundImages);
                            unloadImages(this.itemTextImages);
                            unloadImages(this.itemImages);
                            unloadImages(this.textImages);
                            loadImageSet(this.heroImages, "Hero", 0, 32, 0);
                            choice = 0;
                            this.animY = 0;
                        } else {

                            // dirty counts the picks made so far, and selection holds their
                            // inventory indexes, not their kinds. Picking the same entry twice
                            // shows message 2 instead of confirming.
                            if (dirty == 0) {
                                selection[0] = counters[cursor2];
                                dirty = 1;
                                if (choice == 3) {
                                    cursor2 = 0;
                                }
                            } else if (dirty == 1) {
                                if (selection[0] == counters[cursor2]) {
                                    this.shopSel = 2;
                                } else {

                                    selection[1] = counters[cursor2];
                                    dirty = 2;
                                }
                                if (dirty == 2) {
                                    this.shopSel = 1;
                                }
                            }
                        }
                        break;
                    case 2:
                    case 52:
                        this.cursor2 -= 1;
                        break;
                    case 6:
                    case 56:
                        this.cursor2 += 4;
                        break;
                    case 1:
                    case 50:
                        this.cursor2 -= 4;
                        break;
                    case 5:
                    case 54:
                        this.cursor2 += 1;
                        break;
                }
            } else if (this.shopSel == 1) {

                // '2' drops both picks by resetting dirty, so the player must choose again from
                // the first slot.
                if (keyCode == 49) {
                    this.shopSel = 3;
                    this.animY = 0;
                } else if (keyCode == 50) {
                    this.shopSel = 0;
                    this.dirty = 0;
                }
            } else if (this.shopSel == 2) {
                if (keyCode == 8 || keyCode == 53) {
                    this.shopSel = 0;
                }
            } else if (this.shopSel >= 4) {
                if (keyCode == 8 || keyCode == 53) {
                    if (this.shopSel == 4) {

                        player.inventory[selection[0]] = selection[2];

                        // Removes the second pick by moving the last item into its slot. dropCount
                        // is decremented first so that it indexes that last item. Both halves of
                        // the entry move, and only the companion half of the old last slot is
                        // cleared.
                        player.dropCount--;
                        player.inventory[selection[1]] = player.inventory[player.dropCount];
                        player.inventory[selection[1]
                                + player.inventorySize] = player.inventory[player.dropCount + player.inventorySize];
                        player.inventory[player.dropCount + player.inventorySize] = 0;
                    } else if (this.shopSel == 5) {

                        // On failure both picks are consumed. The last two items fill their slots,
                        // and the count drops by 2 only after both moves, because the indexes
                        // depend on it.
                        player.inventory[selection[0]] = player.inventory[player.dropCount - 1];
                        player.inventory[selection[0]
                                + player.inventorySize] = player.inventory[player.dropCount - 1
                                        + player.inventorySize];
                        player.inventory[player.dropCount - 1 + player.inventorySize] = 0;

                        player.inventory[selection[1]] = player.inventory[player.dropCount - 2];
                        player.inventory[selection[1]
                                + player.inventorySize] = player.inventory[player.dropCount - 2
                                        + player.inventorySize];
                        player.inventory[player.dropCount - 2 + player.inventorySize] = 0;
                        player.dropCount -= 2;
                    } else if (this.shopSel == 6 || shopSel == 7) {
                        // An empty list (6 or 7) is the only exit here that gives back the 1000
                        // taken at the menu.
                        player.flags += 1000;
                    }
                    this.labels = null;
                    this.gameState = 16;
                    unloadImages(this.propertyImages);
                    unloadImages(this.backgroundImages);
                    unloadImages(this.itemTextImages);
                    unloadImages(this.itemImages);
                    unloadImages(this.textImages);
                    loadImageSet(this.heroImages, "Hero", 0, 32, 0);
                    this.choice = 0;
                    this.animY = 0;
                }
            }
        } else if (choice == 3 && (keyCode == 8 || keyCode == 53)) {
            this.gameState = 16;
            unloadImages(this.backgroundImages);
            unloadImages(this.propertyImages);
            this.labels = null;
            this.choice = 0;
            this.animY = 0;
        }

        // dialogStep2 is the list length counted during the last draw. The lower clamp runs
        // second, so an empty list leaves cursor2 at 0 rather than -1.
        if (cursor2 >= dialogStep2) {
            cursor2 = dialogStep2 - 1;
        }
        if (cursor2 < 0) {
            cursor2 = 0;
        }

        // The grid shows 8 cells and scrolls by one row. cursorCol is the row offset, either 0 or
        // 1, switched when the cursor reaches the third row or returns to the first.
        if (cursorCol == 0 && cursor2 >= 8) {
            cursorCol = 1;
        } else if (cursorCol == 1 && cursor2 < 4) {
            cursorCol = 0;
        }
    }

    void drawScreen2() {
        // Everything below is drawn 15 pixels lower. The matching translate at the end must stay
        // paired, or later painting is shifted.
        graphics.translate(0, 15);

        // combination table: two item kinds (offset by 16) and the kind they combine into
        byte[] iItemTypeStat = { 0, 0, 5, 0, 1, 6, 0, 2, 7, 0, 3, 8, 0, 4, 9, 1, 0, 5, 1, 1, 6, 1, 2, 7, 1, 3, 8, 1, 4,
                9, 2, 0, 7, 2, 1, 7, 2, 2, 7, 2, 3, 8, 2, 4, 9, 3, 0, 8,
                3, 1, 8, 3, 2, 8, 3, 3, 8, 3, 4, 9, 4, 0, 9, 4, 1, 9, 4, 2, 9, 4, 3, 9, 4,
                4, 9, 3, 5, 12, 3, 6, 10, 5, 1, 8, 5, 3, 12, 6, 3, 10, 6, 10, 11, 10,
                6, 11, };

        int startX = -5;
        int yOffset = -5;
        dialogStep2 = 0;
        paintBackground(0);
        // Assumes facing is 0 or 1. Facing 1 puts the icon at x 0, and facing 0 puts it flush with
        // the right edge of the 176-pixel screen.
        int iconX = (1 - player.facing) * (176 - hudImages2[2].getWidth());
        if (choice == 0) {
            drawCharacters();
            updateAnimation();
            int top = 155;
            int height = textHeight + 2;

            // This local array shadows the labels field, which is still used for the other
            // screens.
            String[] labels = {
                    "一次手续费1000元.", "1.合成 2.镶嵌 3.取消"
            };

            drawFadeBar(65);
            for (int i = 0; i < 2; i++) {
                drawTextAt(0x602D0F, labels[i], 3, height * i + top + 3, 0);
            }

            drawImageRotated(hudImages2[2], iconX, 155, 36, player.facing);
        } else {
            if (choice == 3) {
                drawCharacters();
                updateAnimation();
                drawPanel(0xFFFADD, 0xC9A56B, (176 - font.stringWidth(labels[0]) - 10) / 2,
                        (220 - textHeight - 10) / 2, font.stringWidth(labels[0]) + 10, textHeight + 10);
                drawText(0x000000, labels[0], 88, (220 - textHeight - 10) / 2 + 5, 0x11);

            } else {
                drawPanel(0xFFFADD, 0xC9A56B, 0, 0, 176, 220);

                for (int k = 0; k < 3; k++) {
                    graphics.drawImage(propertyImages[19], startX + 40 + k * 60, yOffset + 40, anchor2);

                }

                drawClippedImage((startX + 40 + 0 + 27), (yOffset + 40 - 5), propertyImages[18], 79, 0, 7, 10);
                drawClippedImage((startX + 40 + 60 + 27), (yOffset + 40 - 5), propertyImages[18], 86, 0, 7, 10);
                graphics.drawImage(propertyImages[20], startX + 40 + dirty * 60, yOffset + 40, anchor2);

                drawStrokedLine(0xC9A56B, startX + 10 + 5, yOffset + 10 + 60, 176 - startX - 10 + 5,
                        yOffset + 10 + 60, 1);

                for (int k = 0; k < 8; k++) {
                    graphics.drawImage(propertyImages[19], k % 4 * 40 + startX + 40, k / 4 * 45 + yOffset + 10 + 85,
                            anchor2);

                }

                drawStrokedLine(0xC9A56B, startX + 10 + 5, yOffset + 10 + 155, 176 - startX - 10 + 5,
                        yOffset + 10 + 155, 1);
                // The candidate list is rebuilt on every frame. counters maps a list position to
                // an inventory index, and an empty list switches to message 6 or 7.
                if (choice == 1) {
                    for (int k = 0; k < player.dropCount; k++) {
                        if (player.inventory[k] > 15 && player.inventory[k] < 29) {
                            counters[dialogStep2] = k;
                            dialogStep2++;
                        }
                    }
                    if (dialogStep2 == 0) {
                        shopSel = 6;
                    }
                } else if (choice == 2) {

                    // The first inlay pick lists kinds below 16 whose companion value is below 15.
                    // Later picks list kinds 16 to 28.
                    if (dirty == 0) {
                        for (int k = 0; k < player.dropCount; k++) {
                            if (player.inventory[k] < 16 && player.inventory[k
                                    + player.inventorySize] < 15) {
                                counters[dialogStep2] = k;
                                dialogStep2++;
                            }

                        }
                        if (dialogStep2 == 0) {
                            shopSel = 7;
                        }
                    } else if (dirty >= 1) {
                        for (int k = 0; k < player.dropCount; k++) {
                            if (player.inventory[k] > 15 && player.inventory[k] < 29) {
                                counters[dialogStep2] = k;
                                dialogStep2++;
                            }
                        }
                        if (dialogStep2 == 0) {
                            shopSel = 6;
                        }
                    }

                }

                for (int k = 0; k < dialogStep2; k++) {
                    // Only list positions inside the 8-cell window are drawn. For example, with
                    // cursorCol 1, position 5 becomes cell 1: column 1 and row 0, at x startX +
                    // 80.
                    if (k - cursorCol * 4 < 0 || k - cursorCol * 4 >= 8 * (1)) {
                        continue;
                    }
                    graphics.drawImage(itemImages[player.inventory[counters[k]]],
                            (k - cursorCol * 4) % (4) * 40 + startX + 40, (k - cursorCol * 4) / (4) * 45 + yOffset + 10
                                    + 85,
                            anchor2);

                }
                graphics.drawImage(backgroundImages[1], (cursor2 - cursorCol * 4) % (4) * 40 + startX + 40,
                        (cursor2 - cursorCol * 4) / (4) * 45 + yOffset + 10 + 85, anchor2);
                // With one candidate already picked and no other entries, no distinct second pick
                // exists, so this shows message 6.
                if (choice == 1 && dirty == 1 && dialogStep2 == 1) {
                    shopSel = 6;
                }
                // With more than 8 entries an arrow appears: up when scrolled down a row, down
                // when not.
                if (dialogStep2 > 8) {
                    if (cursorCol == 1) {
                        drawClippedImage((176 - startX - 15), (yOffset + 10 + 60 + 3), hudImages[10], 12, 0, 9, 9);

                    } else if (cursorCol == 0) {
                        drawClippedImage((176 - startX - 15), (yOffset + 10 + 155 - 6), hudImages[10], 21, 0, 9, 9);

                    }
                }
                for (int k = 0; k < dirty; k++) {

                    graphics.drawImage(itemImages[player.inventory[selection[k]]], startX + 40 + k * 60, yOffset + 40,
                            anchor2);
                }
                // Guards the counters lookup, because with an empty list counters[cursor2] would
                // refer to a stale entry.
                if (dialogStep2 != 0) {

                    if (player.inventory[counters[cursor2]] < 16) {

                        drawImageRotated(itemTextImages[player.inventory[counters[cursor2]]], startX + 25,
                                yOffset + 10 + 150 + 20, 0, 0);

                        // itemStats holds 5 values per kind. For kinds below 16 the first value is
                        // shown if positive, otherwise the second, and the fifth is shown beside
                        // them.
                        if (itemStats[player.inventory[counters[cursor2]] * 5] > 0) {
                            drawImageRotated(textImages[11], startX + 25,
                                    yOffset + 10 + 150 + 20 + 15, 0, 0);
                            drawNumber(propertyImages[18],
                                    itemStats[player.inventory[counters[cursor2]] * 5],
                                    startX + 25 + 30,
                                    yOffset + 10 + 150 + 20 + 15 + 2, 7, 7,
                                    9, 0);
                        } else {
                            drawImageRotated(textImages[11], startX + 25,
                                    yOffset + 10 + 150 + 20 + 15, 0, 0);
                            drawNumber(propertyImages[18],
                                    itemStats[player.inventory[counters[cursor2]] * 5 + 1],
                                    startX + 25 + 30,
                                    yOffset + 10 + 150 + 20 + 15 + 2, 7, 7,
                                    9, 0);
                        }

                        drawImageRotated(textImages[7], startX + 25 + 65,
                                yOffset + 10 + 150 + 20 + 15, 0, 0);
                        drawNumber(propertyImages[18],
                                itemStats[player.inventory[counters[cursor2]] * 5 + 4],
                                startX + 25 + 30 + 65,
                                yOffset + 10 + 150 + 20 + 15 + 2, 7, 7,
                                9, 0);
                    } else if (player.inventory[counters[cursor2]] < 21) {

                        drawImageRotated(itemTextImages[player.inventory[counters[cursor2]]], startX + 25,
                                yOffset + 10 + 150 + 20, 0, 0);
                        for (int row = 0; row < 5; row++) {
                            if (itemStats[player.inventory[counters[cursor2]] * 5 + row] > 0) {
                                drawImageRotated(textImages[29 + row], startX + 25,
                                        yOffset + 10 + 150 + 20 + 15, 0, 0);
                                drawNumber(propertyImages[18],
                                        itemStats[player.inventory[counters[cursor2]] * 5 + row],
                                        startX + 25 + 30,
                                        yOffset + 10 + 150 + 20 + 15 + 2, 7, 7,
                                        9, 0);

                            }
                        }
                    } else if (player.inventory[counters[cursor2]] < 27) {
                        int iNum = 0;
                        drawImageRotated(itemTextImages[player.inventory[counters[cursor2]]], startX + 25,
                                yOffset + 10 + 150 + 20, 0, 0);
                        for (int row = 0; row < 5; row++) {
                            if (itemStats[player.inventory[counters[cursor2]] * 5 + row] > 0) {
                                // Positive stats alternate between two columns 65 pixels apart.
                                // Kinds 27 and 28 instead step 55 pixels per stat.
                                drawImageRotated(textImages[29 + row], startX + 25 + 65 * (iNum % 2),
                                        yOffset + 10 + 150 + 20 + 15, 0, 0);
                                drawNumber(propertyImages[18],
                                        itemStats[player.inventory[counters[cursor2]] * 5 + row],
                                        startX + 25 + 30 + 65 * (iNum % 2),
                                        yOffset + 10 + 150 + 20 + 15 + 2, 7, 7,
                                        9, 0);
                                iNum++;

                            }
                        }
                    } else if (player.inventory[counters[cursor2]] < 29) {
                        int iNum = 0;
                        drawImageRotated(itemTextImages[player.inventory[counters[cursor2]]], startX + 25,
                                yOffset + 10 + 150 + 20, 0, 0);
                        for (int row = 0; row < 5; row++) {
                            if (itemStats[player.inventory[counters[cursor2]] * 5 + row] > 0) {
                                drawImageRotated(textImages[29 + row], startX + 25 + 55 * (iNum),
                                        yOffset + 10 + 150 + 20 + 15, 0, 0);
                                drawNumber(propertyImages[18],
                                        itemStats[player.inventory[counters[cursor2]] * 5 + row],
                                        startX + 25 + 30 + 55 * (iNum),
                                        yOffset + 10 + 150 + 20 + 15 + 2, 7, 7,
                                        9, 0);
                                iNum++;

                            }
                        }
                    }
                }
                if (shopSel == 1) {
                    drawPanel(0xFFFADD, 0xC9A56B, (176 - font.stringWidth(labels[2]) - 10) / 2,
                            (220 - textHeight * 2 - 10) / 2, font.stringWidth(labels[2]) + 10,
                            textHeight * 2 + 10);
                    drawText(0x000000, labels[2], 88, (220 - textHeight * 2 - 10) / 2 + 3, 0x11);
                    drawText(0x000000, labels[3], 88, (220 - textHeight * 2 - 10) / 2 + textHeight + 5, 0x11);
                } else if (shopSel >= 2) {
                    String label = labels[1];
                    if (shopSel == 2) {
                        label = labels[1];
                    } else if (shopSel == 3) {
                        label = labels[4];
                        // animY counts frames, so the result is decided on the 21st frame after
                        // confirming.
                        animY++;
                        if (animY > 20) {
                            // The outcome is decided here while drawing, not in the input handler.
                            // Combining starts as failure (5) and becomes success (4) only when
                            // the roll is below 50 and a recipe matches.
                            if (choice == 1) {
                                shopSel = 5;
                                if (randomInt(1, 100) < 50) {
                                    for (int id = 0; id < iItemTypeStat.length / 3; id++) {
                                        // Pairs are ordered: the first pick must match the first
                                        // kind of a triple and the second pick the second kind, so
                                        // a reversed pair finds no recipe and stays a failure. For
                                        // example, kinds 16 then 17 match the triple 0, 1, 6 and
                                        // give kind 22.
                                        if (iItemTypeStat[3 * id] + 16 == player.inventory[selection[0]] && iItemTypeStat[3 * id + 1] + 16 == player.inventory[selection[1]]) {
                                            selection[2] = iItemTypeStat[3 * id + 2] + 16;
                                            shopSel = 4;
                                            break;
                                        }
                                    }
                                }
                            } else if (choice == 2) {
                                if (randomInt(1, 100) < 50) {
                                    shopSel = 5;
                                } else {
                                    // On an inlay success the equipment keeps its kind as the
                                    // result, and the picked piece's kind goes into the
                                    // equipment's companion slot at inventorySize plus its index.
                                    // The slot picked as the piece is removed on confirm.
                                    selection[2] = player.inventory[selection[0]];
                                    player.inventory[
                                            player.inventorySize
                                                    + selection[0]] = player.inventory[selection[1]];
                                    shopSel = 4;
                                }
                            }
                            animY = 0;
                        }
                    } else if (shopSel == 4) {
                        label = (labels[5]);
                        // The result blinks by drawing only on even ticks. Item image 47 is laid
                        // over equipment kinds below 16.
                        if (animTick % 2 == 0) {
                            graphics.drawImage(itemImages[selection[2]], startX + 40 + 120, yOffset + 40,
                                    anchor2);
                            if (selection[2] < 16) {

                                graphics.drawImage(itemImages[47], startX + 40 + 120, yOffset + 40,
                                        anchor2);
                            }
                        }
                    } else if (shopSel == 5) {
                        label = (labels[6]);
                    } else if (shopSel == 6) {
                        label = (labels[7]);
                    } else if (shopSel == 7) {
                        label = (labels[8]);
                    }
                    // Centres a panel 10 pixels wider than the text. For example, text 100 wide
                    // gives x = (176 - 110) / 2 = 33.
                    drawPanel(0xFFFADD, 0xC9A56B, (176 - font.stringWidth(label) - 10) / 2,
                            (220 - textHeight - 10) / 2, font.stringWidth(label) + 10, textHeight + 10);
                    drawText(0x000000, label, 88, (220 - textHeight - 10) / 2 + 5, 0x11);
                }
            }
        }
        graphics.translate(0, -15);
    }
}
