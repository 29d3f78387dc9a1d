import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class GameCanvas extends Canvas implements Runnable {
    static final byte MODE_TWO = 2;
    Image[] heroImages = new Image[44];
    Image[] hudImages2 = new Image[12];
    Image[][] tileImages = new Image[21][];
    Image[] effectImages2 = new Image[17];
    Image[] effectImages = new Image[16];
    int frameIndex;
    int stage = 0;
    int stageIndex;
    int autoMode2;
    int bottomCode;
    int screenWidth = 352;
    public GameState player;
    public Actor[] actors = new Actor[4];
    int anchor = 33;
    int anchor2 = 3;
    int groundY = 160;
    int combo;
    int counter2;
    byte gameMode;
    byte mode2;
    int cameraX = 0;
    byte dialogIndex = 0;
    int chosenTarget;
    int bossPhase = -1;
    int answerCode = 0;
    boolean[] keyDown = new boolean[6];
    /**
     * There are 8 target slots, each holding {x, y, state}.
     */
    int[][] targets = new int[8][3];
    final byte[] ringSizes = {8, 15, 35};
    int[] bonuses = new int[5];
    /**
     * This table is indexed by actor state, so it maps states 0..25 to a row of actorFrameData.
     */
    final byte[] actorSpriteIds = {0, 1, 1, 2, 3, 4, 4, 4, 5, 6, 7, 8, 8, 8, 8, 9, 0, 10, 18, 11, 12, 13, 14, 15, 16, 17};
    byte[][] actorFrameData;

    public void saveState(final int value) {
        // Pack the game state into 74 ints and keep it as record 1 of the store.
        final int[] values = new int[74];
        values[0] = this.player.armor;
        values[1] = this.player.heightValue;
        values[2] = this.player.exp2;
        values[3] = this.player.maxStamina;
        values[4] = this.player.numItems;
        values[5] = this.player.coins;
        values[6] = this.player.strength;
        values[7] = this.player.defense;
        values[8] = this.player.agility;
        values[9] = this.player.flags;
        values[10] = this.player.dropCount;
        for (int i = 0; i < 10; ++i) {
            values[11 + i] = this.player.inventory[i];
        }
        values[21] = this.player.special;
        for (int i = 0; i < 4; ++i) {
            values[22 + i] = this.player.baseStats[i];
        }
        for (int i = 0; i < 4; ++i) {
            values[26 + i] = this.player.jumpStats[i];
        }
        for (int i = 0; i < 8; ++i) {
            values[30 + i] = this.player.potionLevels[i];
        }
        values[38] = this.player.attackPower;
        values[39] = this.player.dashTimer;
        values[40] = this.autoMode2;
        values[41] = this.bottomCode;
        values[42] = this.stageIndex;
        values[43] = this.stage;
        values[44] = this.bossPhase;
        values[45] = this.chosenTarget;
        // Only the first 4 of the 6 key flags are saved, stored as 1 or 0.
        for (int i = 0; i < 4; ++i) {
            if (this.keyDown[i]) {
                values[46 + i] = 1;
            }
            else {
                values[46 + i] = 0;
            }
        }
        values[50] = value;
        for (int i = 0; i < 10; ++i) {
            values[51 + i] = this.player.inventory[i + 10];
        }
        values[61] = this.answerCode;
        values[62] = this.combo;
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

    void placeTargets(final int mode, final int x, final int y, final int index) {
        int count = 0;
        int dir = 1;
        final int baseX = x;
        final int baseY = y;
        if (this.actors[index].facing != 0) {
            dir = -1;
        }
        // Mode 0 fires 1 target, mode 1 fires 5 and anything higher fires 7. A negative mode fires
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
        final int playerX = this.player.playerX;
        final int maxHp = this.player.maxHp;
        for (int t = 0; t < count; ++t) {
            // Offsets are read in (x, y) pairs, so targetOffsets needs at least 2*count entries. A
            // nonzero facing mirrors x around playerX. For example, offset 20, hp 5, dir -1 and
            // playerX 100 give x = 85.
            this.targets[t][0] = (this.targetOffsets[2 * t] - this.player.hp) * dir + playerX;
            this.targets[t][1] = this.targetOffsets[2 * t + 1] - this.player.hp + maxHp;
            this.targets[t][2] = 1;
        }
    }

    void updateTargets(final int index) {
        final int stepX = 30;
        final int stepY = 30;
        int dir = 1;
        if (this.actors[index].facing != 0) {
            dir = -1;
        }
        for (int slot = 0; slot < 8; ++slot) {
            if (this.targets[slot][2] == 1) {
                final int[] array = this.targets[slot];
                final int n = 0;
                array[n] += stepX * dir;
                final int[] array2 = this.targets[slot];
                final int n2 = 1;
                array2[n2] += stepY;
                // A moving target hits when it is within 15 + rank/2 px horizontally and 20 +
                // exp/2 px vertically of (playerX, maxHp). The hit snaps it onto that point and
                // switches it to state 2.
                if (Math.abs(this.targets[slot][0] - this.player.playerX) < 15 + this.player.rank / 2 && Math.abs(this.targets[slot][1] - this.player.maxHp) < 20 + this.player.exp / 2) {
                    this.targets[slot][1] = this.player.maxHp - this.player.exp / 2;
                    this.targets[slot][0] = this.player.playerX;
                    this.targets[slot][2] = 2;
                    this.toggleDirection(index);
                    this.player.state = 3;
                    this.player.maxHp = this.player.hp;
                    this.frameIndex = 0;
                    int extraDamage = 0;
                    if (this.player.baseStats[2] >= 8) {
                        // armorTable holds 5 entries per stat level, and entry 1 of the level is
                        // added. The table must be longer than baseStats[2]*5+1.
                        extraDamage = this.armorTable[this.player.baseStats[2] * 5 + 1];
                    }
                    if (this.player.baseStats[3] >= 12) {
                        extraDamage += this.armorTable[this.player.baseStats[3] * 5 + 1];
                    }
                    // Damage taken is the actor's armor minus ammo scaled by bonuses[1] percent,
                    // minus the stat bonus. With armor 50, ammo 20, bonuses[1] 25 and no extra,
                    // that is 50 - 20*125/100 = 25. Any result of 0 or less becomes 5, so a hit
                    // always costs at least 5.
                    this.player.mana = this.actors[index].armor - this.player.ammo * (100 + this.bonuses[1]) / 100 - extraDamage;
                    if (this.player.mana <= 0) {
                        this.player.mana = 5;
                    }
                    this.player.maxStamina = this.player.maxStamina - this.player.mana;
                }
                // This runs even after a hit in the same call. Anything at or below groundY, or
                // within 20 px above it, snaps to the ground and stops. With groundY 160, a target
                // at y 141 snaps, but one at 140 keeps falling.
                if (this.targets[slot][1] >= this.groundY || Math.abs(this.targets[slot][1] - this.groundY) < 20) {
                    this.targets[slot][1] = this.groundY;
                    this.targets[slot][2] = 2;
                }
            }
            else {
                // The third column holds the slot's state: 0 is empty, 1 is moving, and 2..5 step
                // one animation frame per call. Once a slot reaches 6 it stays there and is no
                // longer drawn.
                if (this.targets[slot][2] <= 1) {
                    continue;
                }
                if (this.targets[slot][2] >= 6) {
                    continue;
                }
                final int[] array3 = this.targets[slot];
                final int n5 = 2;
                ++array3[n5];
            }
        }
    }

    void drawTargets(int parity, final int index) {
        // Positions advance before drawing, so each frame shows the targets after this step's
        // movement and hit checks.
        this.updateTargets(index);
        int flip = parity;
        for (int slot = 0; slot < 8; ++slot) {
            if (this.targets[slot][2] == 1) {
                Image image;
                if (this.actors[index].type == 11) {
                    image = this.tileImages[11][36];
                }
                else {
                    image = this.effectImages2[9];
                    // Moving targets that are not from type 11 are drawn with the opposite flip to
                    // the actor.
                    flip = (parity + 1) % 2;
                }
                this.drawImageRotated(image, this.targets[slot][0] - this.cameraX, this.targets[slot][1], this.anchor, flip);
            }
            else if (this.targets[slot][2] > 1 && this.targets[slot][2] < 6) {
                Image image;
                if (this.actors[index].type == 11) {
                    // An impact state s from 2 to 5 selects image base + s - 1: tiles 37..40 for
                    // type 11, effect images 10..13 otherwise.
                    image = this.tileImages[11][36 + this.targets[slot][2] - 1];
                }
                else {
                    image = this.effectImages2[9 + this.targets[slot][2] - 1];
                }
                this.drawImageRotated(image, this.targets[slot][0] - this.cameraX, this.targets[slot][1], this.anchor, 0);
            }
            Object o = null;
        }
    }

    void drawActor(final int index, final int layer) {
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
                            this.drawImageRotated(this.heroImages[26], this.actors[index].posX - this.cameraX + 5 * dirX, this.actors[index].posY - 2, this.anchor, flip);
                            break;
                        }
                        if (this.actors[index].frameIndex == 23) {
                            this.drawImageRotated(this.heroImages[26], this.actors[index].posX - this.cameraX + 33 * dirX, this.actors[index].posY - 2, this.anchor, flip);
                            break;
                        }
                        if (this.actors[index].frameIndex == 24) {
                            this.drawImageRotated(this.heroImages[26], this.actors[index].posX - this.cameraX + 46 * dirX, this.actors[index].posY - 2, this.anchor, flip);
                        }
                        break;
                    }
                    this.drawImageRotated(this.heroImages[22], this.actors[index].posX - this.cameraX - 7 * dirX, this.actors[index].posY - 40, this.anchor, flip);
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
                        this.drawImageRotated(this.effectImages[9], this.actors[index].posX + (1 - 2 * this.actors[index].facing) * 5 - this.cameraX, this.actors[index].posY - 25, this.anchor2, this.actors[index].facing);
                        this.drawHLine(16777215, this.actors[index].posX + (1 - 2 * this.actors[index].facing) * 1 - this.cameraX, this.actors[index].posY - 25, 90);
                        break;
                    }
                    if (this.actors[index].frameIndex == 2) {
                        this.drawCircle(16723916, this.actors[index].posX + (1 - 2 * this.actors[index].facing) * 35 - this.cameraX, this.actors[index].posY - 37, 70);
                        this.fillCircleOutlined(16723916, 16777215, this.actors[index].posX + (1 - 2 * this.actors[index].facing) * 10 - this.cameraX, this.actors[index].posY - 28, 30);
                        this.fillCircleOutlined(16723916, 16739754, this.actors[index].posX + (1 - 2 * this.actors[index].facing) * 1 - this.cameraX, this.actors[index].posY - 25, 20);
                        this.drawImageRotated(this.effectImages[10], this.actors[index].posX + (1 - 2 * this.actors[index].facing) * 5 - this.cameraX, this.actors[index].posY - 25, this.anchor2, this.actors[index].facing);
                        this.drawHLine(16777215, this.actors[index].posX + (1 - 2 * this.actors[index].facing) * 50 - this.cameraX, this.actors[index].posY - 25, 30);
                        this.drawHLine(16777215, this.actors[index].posX - (1 - 2 * this.actors[index].facing) * 35 - this.cameraX, this.actors[index].posY - 25, 30);
                        break;
                    }
                    if (this.actors[index].frameIndex == 3) {
                        this.drawCircle(16761566, this.actors[index].posX + (1 - 2 * this.actors[index].facing) * 20 - this.cameraX, this.actors[index].posY - 37, 40);
                        this.drawCircle(16711797, this.actors[index].posX - (1 - 2 * this.actors[index].facing) * 17 - this.cameraX, this.actors[index].posY - 8, 64);
                        this.fillCircleOutlined(16723916, 16777215, this.actors[index].posX + (1 - 2 * this.actors[index].facing) * 10 - this.cameraX, this.actors[index].posY - 28, 30);
                        this.fillCircleOutlined(16723916, 16739754, this.actors[index].posX + (1 - 2 * this.actors[index].facing) * 1 - this.cameraX, this.actors[index].posY - 25, 20);
                        this.drawImageRotated(this.effectImages[9], this.actors[index].posX + (1 - 2 * this.actors[index].facing) * 5 - this.cameraX, this.actors[index].posY - 25, this.anchor2, this.actors[index].facing);
                        this.drawHLine(16777215, this.actors[index].posX + (1 - 2 * this.actors[index].facing) * 70 - this.cameraX, this.actors[index].posY - 25, 20);
                        this.drawHLine(16777215, this.actors[index].posX - (1 - 2 * this.actors[index].facing) * 45 - this.cameraX, this.actors[index].posY - 25, 20);
                        break;
                    }
                    if (this.actors[index].frameIndex == 4) {
                        this.drawCircle(16761566, this.actors[index].posX + (1 - 2 * this.actors[index].facing) * 20 - this.cameraX, this.actors[index].posY - 37, 40);
                        this.drawCircle(16711797, this.actors[index].posX - (1 - 2 * this.actors[index].facing) * 17 - this.cameraX, this.actors[index].posY - 8, 64);
                        this.fillCircleOutlined(16723916, 16777215, this.actors[index].posX + (1 - 2 * this.actors[index].facing) * 10 - this.cameraX, this.actors[index].posY - 28, 30);
                        this.fillCircleOutlined(16723916, 16739754, this.actors[index].posX + (1 - 2 * this.actors[index].facing) * 1 - this.cameraX, this.actors[index].posY - 25, 20);
                        this.drawImageRotated(this.effectImages[9], this.actors[index].posX + (1 - 2 * this.actors[index].facing) * 5 - this.cameraX, this.actors[index].posY - 25, this.anchor2, this.actors[index].facing);
                        break;
                    }
                    if (this.actors[index].frameIndex == 5) {
                        this.drawCircle(16761566, this.actors[index].posX - (1 - 2 * this.actors[index].facing) * 5 - this.cameraX, this.actors[index].posY - 17, 50);
                        this.fillCircleOutlined(16723916, 16739754, this.actors[index].posX + (1 - 2 * this.actors[index].facing) * 13 - this.cameraX, this.actors[index].posY - 27, 20);
                        this.drawImageRotated(this.effectImages[9], this.actors[index].posX + (1 - 2 * this.actors[index].facing) * 5 - this.cameraX, this.actors[index].posY - 25, this.anchor2, this.actors[index].facing);
                        this.drawStrokedLine(16777215, this.actors[index].posX + (1 - 2 * this.actors[index].facing) * 50 - this.cameraX, this.actors[index].posY - 75, this.actors[index].posX + (1 - 2 * this.actors[index].facing) * 25 - this.cameraX, this.actors[index].posY - 45, 0);
                        this.drawStrokedLine(16777215, this.actors[index].posX - (1 - 2 * this.actors[index].facing) * 20 - this.cameraX, this.actors[index].posY - 5, this.actors[index].posX - (1 - 2 * this.actors[index].facing) * 40 - this.cameraX, this.actors[index].posY + 15, 0);
                        break;
                    }
                    if (this.actors[index].frameIndex == 6) {
                        this.drawCircle(16711797, this.actors[index].posX + (1 - 2 * this.actors[index].facing) * 22 - this.cameraX, this.actors[index].posY - 32, 64);
                        this.fillCircleOutlined(16723916, 16777215, this.actors[index].posX + (1 - 2 * this.actors[index].facing) * 6 - this.cameraX, this.actors[index].posY - 20, 30);
                        this.drawCircle(16761566, this.actors[index].posX - (1 - 2 * this.actors[index].facing) * 5 - this.cameraX, this.actors[index].posY - 15, 50);
                        this.fillCircleOutlined(16723916, 16739754, this.actors[index].posX + (1 - 2 * this.actors[index].facing) * 20 - this.cameraX, this.actors[index].posY - 23, 20);
                        this.drawImageRotated(this.effectImages[9], this.actors[index].posX + (1 - 2 * this.actors[index].facing) * 10 - this.cameraX, this.actors[index].posY - 23, this.anchor2, this.actors[index].facing);
                        this.drawStrokedLine(16777215, this.actors[index].posX + (1 - 2 * this.actors[index].facing) * 67 - this.cameraX, this.actors[index].posY - 43, this.actors[index].posX + (1 - 2 * this.actors[index].facing) * 37 - this.cameraX, this.actors[index].posY - 30, 0);
                        this.drawStrokedLine(16777215, this.actors[index].posX - (1 - 2 * this.actors[index].facing) * 23 - this.cameraX, this.actors[index].posY - 10, this.actors[index].posX - (1 - 2 * this.actors[index].facing) * 50 - this.cameraX, this.actors[index].posY + 0, 0);
                        break;
                    }
                    if (this.actors[index].frameIndex == 7) {
                        this.drawCircle(16711797, this.actors[index].posX + (1 - 2 * this.actors[index].facing) * 17 - this.cameraX, this.actors[index].posY - 23, 64);
                        this.fillCircleOutlined(16723916, 16739754, this.actors[index].posX + (1 - 2 * this.actors[index].facing) * 4 - this.cameraX, this.actors[index].posY - 22, 20);
                        this.drawImageRotated(this.effectImages[9], this.actors[index].posX + (1 - 2 * this.actors[index].facing) * 22 - this.cameraX, this.actors[index].posY - 23, this.anchor2, this.actors[index].facing);
                        this.drawImageRotated(this.effectImages[10], this.actors[index].posX + (1 - 2 * this.actors[index].facing) * 10 - this.cameraX, this.actors[index].posY - 23, this.anchor2, this.actors[index].facing);
                        this.drawHLine(16777215, this.actors[index].posX + (1 - 2 * this.actors[index].facing) * 60 - this.cameraX, this.actors[index].posY - 25, 20);
                        this.drawHLine(16777215, this.actors[index].posX - (1 - 2 * this.actors[index].facing) * 35 - this.cameraX, this.actors[index].posY - 25, 30);
                        break;
                    }
                    if (this.actors[index].frameIndex == 8) {
                        this.drawCircle(16711797, this.actors[index].posX + (1 - 2 * this.actors[index].facing) * 17 - this.cameraX, this.actors[index].posY - 23, 64);
                        this.drawImageRotated(this.effectImages[10], this.actors[index].posX + (1 - 2 * this.actors[index].facing) * 22 - this.cameraX, this.actors[index].posY - 23, this.anchor2, this.player.facing);
                        this.drawHLine(16777215, this.actors[index].posX + (1 - 2 * this.actors[index].facing) * 70 - this.cameraX, this.actors[index].posY - 25, 15);
                        this.drawHLine(16777215, this.actors[index].posX - (1 - 2 * this.actors[index].facing) * 45 - this.cameraX, this.actors[index].posY - 25, 15);
                        break;
                    }
                    if (this.actors[index].frameIndex == 9) {
                        this.drawImageRotated(this.effectImages[10], this.actors[index].posX + (1 - 2 * this.actors[index].facing) * 22 - this.cameraX, this.actors[index].posY - 23, this.anchor2, this.actors[index].facing);
                        break;
                    }
                    break;
                }
                case 3: {
                    if (this.actors[index].frameIndex < 2) {
                        this.drawImageRotated(this.effectImages[1 + this.actors[index].frameIndex], this.actors[index].posX - this.cameraX, this.actors[index].posY - this.player.exp / 2, this.anchor2, flip);
                    }
                    // The score number rises 10 px per frame above the actor, further lifted by
                    // deathTimer.
                    this.drawClippedImage(this.actors[index].posX - this.cameraX, this.actors[index].posY - this.actors[index].deathTimer - this.actors[index].frameIndex * 10, this.effectImages[0], 80, 0, 11, 10);
                    this.drawNumber(this.effectImages[0], this.actors[index].bonus2, this.actors[index].posX - this.cameraX + 8, this.actors[index].posY - this.actors[index].deathTimer - this.actors[index].frameIndex * 10, 8, 8, 10, 0);
                    break;
                }
                case 5:
                case 6:
                case 7: {
                    if (this.actors[index].frameIndex == 1 && this.actors[index].frameIndex == 6) {
                        this.drawImageRotated(this.heroImages[20], this.actors[index].posX - this.cameraX - 17 * dirX, this.actors[index].posY - 13, this.anchor, flip);
                        break;
                    }
                    if (this.actors[index].frameIndex == 2 && this.actors[index].frameIndex == 7) {
                        this.drawImageRotated(this.heroImages[21], this.actors[index].posX - this.cameraX + 40 * dirX, this.actors[index].posY - 16, this.anchor, flip);
                        break;
                    }
                    if (this.actors[index].frameIndex == 12) {
                        this.drawImageRotated(this.heroImages[23], this.actors[index].posX - this.cameraX + 35 * dirX, this.actors[index].posY, this.anchor, flip);
                        break;
                    }
                    if (this.actors[index].frameIndex == 13) {
                        this.drawImageRotated(this.heroImages[24], this.actors[index].posX - this.cameraX + 35 * dirX, this.actors[index].posY, this.anchor, flip);
                    }
                    break;
                }
            }
        }
        else if (layer == 2) {
            switch (this.actors[index].state) {
                case 12: {
                    this.drawTargets(flip, index);
                    break;
                }
                case 11: {
                    // ringOffsets[1] is read as triples of image offset, x offset and y offset. y
                    // does not use posY: it sweeps frameIndex*360/13 plus the offset, so frame 6
                    // starts at 166.
                    for (int k = 0; k < this.ringOffsets[1].length / 3; ++k) {
                        this.drawImageRotated(this.tileImages[11][33 + this.ringOffsets[1][k * 3]], this.actors[index].posX - this.cameraX + this.ringOffsets[1][k * 3 + 1] * dirX, this.actors[index].frameIndex * 360 / 13 + this.ringOffsets[1][k * 3 + 2], this.anchor, flip);
                    }
                    break;
                }
                case 13: {
                    // Each frame selects its own triple from orbOffsets[1], and x also advances 7
                    // px per frame toward the facing side.
                    this.drawImageRotated(this.tileImages[11][42 + this.orbOffsets[1][this.actors[index].frameIndex * 3]], this.actors[index].posX - this.cameraX + (this.orbOffsets[1][this.actors[index].frameIndex * 3 + 1] + 7 * this.actors[index].frameIndex) * dirX, this.actors[index].posY + this.orbOffsets[1][this.actors[index].frameIndex * 3 + 2], this.anchor, flip);
                    break;
                }
                case 14: {
                    this.drawImageRotated(this.tileImages[11][50 + this.actors[index].frameIndex % 2], this.actors[index].posX - this.cameraX, this.actors[index].posY + 10, this.anchor, 0);
                    break;
                }
            }
        }
    }

    protected void updateActor(final int index) {
        int flip = 0;
        int offsetA = 0;
        int offsetB = 0;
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
            // the table when drawActor reads it for the last frame.
            frameCount = this.orbOffsets[1].length / 3 - 1;
            frame = 0;
        }
        else if (this.actors[index].state == 14) {
            // State 14 lasts ringSizes[1] frames, which is 15.
            frameCount = this.ringSizes[1];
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
        else if (this.actors[index].posX > this.screenWidth) {
            // A right-edge overshoot is not clamped to screenWidth but pulled back 25 px inside
            // it, mirroring the left margin: with screenWidth 352 the actor lands at 327.
            this.actors[index].posX = this.screenWidth - 25;
        }
        // A shadow is drawn at ground level while the actor is airborne. On the ground it is drawn
        // only for body images 6 and 29, shifted 6 px forward.
        if (this.actors[index].posY < this.groundY) {
            this.drawImageRotated(this.heroImages[27], this.actors[index].posX - this.cameraX, this.groundY, this.anchor, 0);
        }
        else if (this.actorFrameData[frameSet][frame * 9] == 6 || this.actorFrameData[frameSet][frame * 9] == 29) {
            this.drawImageRotated(this.heroImages[27], this.actors[index].posX + (1 - 2 * this.actors[index].facing) * 6 - this.cameraX, this.groundY, this.anchor, 0);
        }
        this.drawActor(index, 0);
        // When byte 8 is 1 the overlay is drawn before the body, so it sits behind it. When it is
        // 0 it is drawn after, in front. Any other value draws no overlay.
        if (this.actorFrameData[frameSet][frame * 9 + 8] == 1) {
            this.drawImageRotated(this.heroImages[this.actorFrameData[frameSet][frame * 9 + 4]], this.actors[index].posX + shiftX - this.cameraX, this.actors[index].posY + shiftY, this.anchor, (flip + this.actorFrameData[frameSet][frame * 9 + 7]) % 2);
        }
        this.drawImageRotated(this.tileImages[11][this.actorFrameData[frameSet][frame * 9]], this.actors[index].posX - this.cameraX, this.actors[index].posY, this.anchor, flip);
        if (this.actorFrameData[frameSet][frame * 9 + 8] == 0) {
            this.drawImageRotated(this.heroImages[this.actorFrameData[frameSet][frame * 9 + 4]], this.actors[index].posX + shiftX - this.cameraX, this.actors[index].posY + shiftY, this.anchor, (flip + this.actorFrameData[frameSet][frame * 9 + 7]) % 2);
        }
        this.drawActor(index, 1);
        this.drawActorGauge(index);
        final Actor[] array = this.actors;
        ++array[index].frameIndex;
        // Wrapping the cycle also puts the actor back on the ground. This undoes whatever y steps
        // the frames accumulated.
        if (this.actors[index].frameIndex >= frameCount) {
            this.actors[index].frameIndex = 0;
            this.actors[index].posY = this.groundY;
            // Once state 21 finishes, the horizontal distance to the player picks the next attack.
            // Under 85 gives 14, under 100 gives 11, under 160 gives 13, otherwise 12 with five
            // targets. At distance 120, for example, the actor switches to state 13.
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
                    this.placeTargets(1, this.player.playerX, this.player.maxHp, index);
                }
            }
            else {
                this.actors[index].state = 0;
            }
        }
    }

    class Frame {
        int index;
        int duration;
        int offsetX;
        int offsetY;
        int anchor;
        int transform;
        Image image;
    }

    class Effect {
        int kind;
        int x;
        int y;
        int speedX;
        int speedY;
        int timer;
        int frame;
        int life;
        int flags2;
    }
}
