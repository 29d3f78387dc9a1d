import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

/**
 * 主游戏画布。
 */
public class GameCanvas extends Canvas implements Runnable {

    final static byte STATE_HIT = 2;

    final static byte LIMIT_TWENTYTWO = 22;

    final static byte HURT = 25;

    /** 连击动画使用的图片组 */
    Image[] comboImages = new Image[17];

    Image[] hudImages2 = new Image[12];

    /** 动画帧索引 */
    int frameIndex;

    /** 动画计时 */
    int animTick = 0;

    int gameState;

    int autoMode = 1;

    /** 随机数源 */
    Random random;

    int stage = 0;

    int stageIndex;

    /** 玩家对象 */
    public Player player;

    /** 怪物集合 */
    public Actor[] actors = new Actor[4];

    /** 粒子数组 */
    public Frame[] particles = new Frame[8];

    /** 绘制粒子时使用的锚点 */
    int anchor2 = 3;

    /** 地面基准Y */
    int groundY = 160;

    /** 最高连击数 */
    int combo;

    /** 敌人模板配置 */
    Actor enemyTemplates = new Actor();

    byte mode2;

    /** 全局摄像机偏移 */
    int cameraX = 0;

    int animY;

    boolean[] keyDown = new boolean[6];

    /** 当前连击计数 */
    int comboCount2 = 0;
    /** 连击显示计时 */
    int comboTimer2 = 0;

    /** 连击鼓励文字计时 */
    int praiseTimer = 0;

    /** 拾取结果：1 表示已拾取，2 表示背包已满 */
    byte attackState = 0;

    /** 每个怪物的参考横坐标 */
    int[] lastX = new int[4];

    /** 每 4 个一组：场景索引、阶段、未用、标志索引 */
    byte[] comboTable = {6, 1, 0, 0, 6, 1, 0, 1, 6, 1, 0, 2, 13, 0, 0, 0, 14, 0, 0, 1, 15, 3, 2, 2};

    int cooldown = 0;

    /** 内部类：粒子帧 */
    class Frame {
        int left;
        int top;
        int width;
        int height;
        int index;
        int duration;
        Image image;
    }

    /**
     * 处理怪物与玩家之间的碰撞、攻击命中以及拾取判定。
     */
    void updateMonster2(int monsterIndex) {
        if (actors[monsterIndex].type < 0 || player.state == 3 || player.state == 4 || player.state == 26 || (player.state >= 11 && player.state <= 21)) {
            return;
        }

        // This runs before the pickup test. If it sets state 3, the state 22 pickup is skipped for
        // this call.
        checkProjectileHit();

        // type==14 的怪物接触玩家时激活全部粒子
        if (Math.abs(player.playerX - actors[monsterIndex].posX) < (player.rank + actors[monsterIndex].width) / 2
                && actors[monsterIndex].type == 14) {
            // This fires only while particle 0 has index 0, and it sets index 1 on every particle,
            // so it cannot fire again until index is cleared. When particle 0 exists, all 8 slots
            // must be non-null.
            if (particles[0] != null && particles[0].index == 0) {
                for (int k = 0; k < 8; k++) {
                    particles[k].index = 1;
                }
                player.state = 3;
                player.mana = 100;
                // Contact with type 14 costs a fixed 100, so maxStamina 300 becomes 200.
                player.maxStamina = player.maxStamina - player.mana;
                frameIndex = 0;
                actors[monsterIndex].state = 3;
            }
        }

        // 拾取物品
        if (player.state == 22 && frameIndex == 2 && monsterIndex == findCollidedActor()) {
            if (actors[monsterIndex].actionId == 38) {
                player.special++;
            } else if (actors[monsterIndex].actionId == 40) {
                player.flags = player.flags + actors[monsterIndex].extra;
                attackState = 1;
            } else if (actors[monsterIndex].actionId == 38) {
                attackState = 1;
            } else {
                // 背包已满
                if (player.dropCount >= player.inventorySize) {
                    animY = 1;
                    attackState = 2;
                    if (stageIndex > 0) {
                        gameState = 9;
                    } else {
                        gameState = 8;
                    }
                    return;
                }
                if (player.dropCount < player.inventorySize) {
                    // dropCount is the next free slot, so it stays at most inventorySize.
                    player.inventory[player.dropCount] = actors[monsterIndex].actionId;
                    player.dropCount++;
                    // 按当前场景与阶段设置对应标志
                    if (actors[monsterIndex].actionId == 37) {
                        // comboTable has 4 bytes per entry, giving 24 / 4 = 6 entries. The first
                        // entry matching stageIndex and stage wins. Its fourth byte indexes
                        // keyDown, which has 6 slots.
                        for (int t = 0; t < comboTable.length / 4; t++) {
                            if (comboTable[4 * t] == stageIndex && comboTable[4 * t + 1] == stage) {
                                keyDown[comboTable[4 * t + 3]] = true;
                                break;
                            }
                        }
                    }
                    attackState = 1;
                }
            }
            if (attackState != 2) {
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

        if (!player.isCasting && actors[monsterIndex].type != 8 && actors[monsterIndex].attack == 0) {
            if (actors[monsterIndex].posY == groundY && actors[monsterIndex].attackCount2 > 0
                    && Math.abs(actors[monsterIndex].posX - player.playerX) < 20 + actors[monsterIndex].width / 2) {
                if (actors[monsterIndex].type < 13 || actors[monsterIndex].type == 18) {
                    // A player in state 8 or 15 near the actor's posY - deathTimer turns the actor
                    // to state 2 or 16, depending on side. It resets the actor's frame and skips
                    // all hit checks for this call.
                    if (Math.abs(actors[monsterIndex].posY - actors[monsterIndex].deathTimer - player.maxHp) < 25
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
                    if (player.maxHp == groundY && (player.state == 5 || player.state == 6 || player.state == 7 || player.state == 3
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
                    } else if (player.maxHp == groundY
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
                // moves 15 px per frame from lastX, so lastX 100 at frame 3 with facing 1 checks x
                // 55.
                if (actors[monsterIndex].frameIndex > 0 && Math.abs(lastX[monsterIndex] + actors[monsterIndex].frameIndex * 15 * (1 - 2 * actors[monsterIndex].facing) - player.playerX) < 40
                        && player.maxHp > groundY - 20) {
                    player.state = 3;
                }
            } else if (actors[monsterIndex].type == 3) {
                // Reach is 25 + 10 * frame in the facing direction, so posX 100 at frame 2 with
                // facing 0 checks x 145 with a 35 px window.
                if (Math.abs(actors[monsterIndex].posX + (actors[monsterIndex].frameIndex * 10 + 25) * (1 - 2 * actors[monsterIndex].facing) - player.playerX) < 35
                        && player.maxHp > groundY - 35) {
                    player.state = 3;
                }
            } else if (actors[monsterIndex].type == 4) {
                // attackOffsets rows hold 3 values per frame, and the middle one is the horizontal
                // offset.
                if (Math.abs(actors[monsterIndex].posX + attackOffsets[0][actors[monsterIndex].frameIndex * 3 + 1] * (1 - 2 * actors[monsterIndex].facing) - player.playerX) < 50) {
                    player.state = 3;
                }
            } else if (actors[monsterIndex].type == 5) {
                if (Math.abs(actors[monsterIndex].posX + (attackOffsets[1][actors[monsterIndex].frameIndex * 3 + 1] + 7 * actors[monsterIndex].frameIndex) * (1 - 2 * actors[monsterIndex].facing) - player.playerX) < 50) {
                    player.state = 3;
                }
            } else if (actors[monsterIndex].type == 8) {
                if (actors[monsterIndex].frameIndex > 3 && Math.abs(actors[monsterIndex].posY - player.maxHp) < 50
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
                if (actors[monsterIndex].frameIndex > 2 && Math.abs(player.maxHp - groundY) < 15) {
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
                    if (Math.abs(actors[monsterIndex].posX - player.playerX) < (player.rank + actors[monsterIndex].width) / 2
                            && Math.abs(actors[monsterIndex].posY - player.maxHp) < 45
                            && actors[monsterIndex].frameIndex >= activeRanges[2 * actors[monsterIndex].type]
                            && actors[monsterIndex].frameIndex <= activeRanges[2 * actors[monsterIndex].type + 1]) {
                        player.state = 3;
                        // alive is set to 10 for every type in this case. baseX changes only for
                        // types 0 and 1.
                        if (actors[monsterIndex].baseX == 2 && actors[monsterIndex].subState == 9) {
                            if (actors[monsterIndex].type == 0) {
                                actors[monsterIndex].baseX = 5;
                            } else if (actors[monsterIndex].type == 1) {
                                actors[monsterIndex].baseX = 6;
                            }
                            actors[monsterIndex].alive = 10;
                        }
                    }
                    break;
                case 6:
                    if (actors[monsterIndex].frameIndex >= activeRanges[2 * actors[monsterIndex].type]
                            && actors[monsterIndex].frameIndex <= activeRanges[2 * actors[monsterIndex].type + 1]
                            && Math.abs(groundY - player.maxHp) < 40
                            && Math.abs(actors[monsterIndex].posX - player.playerX) < (player.rank + actors[monsterIndex].width) / 2 + frameBoxes[actors[monsterIndex].type][actors[monsterIndex].frameIndex][1]) {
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
                            && actors[monsterIndex].posY + frameBoxes[actors[monsterIndex].type][actors[monsterIndex].frameIndex][frameBoxes[actors[monsterIndex].type][actors[monsterIndex].frameIndex].length - 2] >= player.maxHp - player.exp
                            && Math.abs(actors[monsterIndex].posX - player.playerX) < (player.rank + actors[monsterIndex].width) / 2 + frameBoxes[actors[monsterIndex].type][actors[monsterIndex].frameIndex][frameBoxes[actors[monsterIndex].type][actors[monsterIndex].frameIndex].length - 3]) {
                        player.maxHp = player.hp;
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
                            && Math.abs(player.maxHp - groundY + frameBoxes[actors[monsterIndex].type][actors[monsterIndex].frameIndex][2]) < 25) {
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
                                    && Math.abs(actors[monsterIndex].posY - player.maxHp) < 30) {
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
                            for (int r = 0; r < hitOffsetTable[player.equipSlots[1] - 1].length / 3; r++) {
                                int xR = 0;
                                int yR = 0;
                                if (hitOffsetTable[player.equipSlots[1] - 1][r * 3] == 0) {
                                    xR = 30;
                                    yR = 70;
                                } else if (hitOffsetTable[player.equipSlots[1] - 1][r * 3] == 2) {
                                    xR = 20;
                                    yR = 50;
                                }
                                if (Math.abs(actors[monsterIndex].posX + hitOffsetTable[player.equipSlots[1] - 1][r * 3 + 1] * (1 - 2 * actors[monsterIndex].facing) - player.playerX) < (xR + player.rank) / 2
                                        && ((actors[monsterIndex].frameIndex * 360 / 13 + hitOffsetTable[player.equipSlots[1] - 1][r * 3 + 2] >= player.maxHp - player.exp
                                        && actors[monsterIndex].frameIndex * 360 / 13 + hitOffsetTable[player.equipSlots[1] - 1][r * 3 + 2] <= player.maxHp)
                                        || (actors[monsterIndex].frameIndex * 360 / 13 + hitOffsetTable[player.equipSlots[1] - 1][r * 3 + 2] - yR >= player.maxHp - player.exp
                                        && actors[monsterIndex].frameIndex * 360 / 13 + hitOffsetTable[player.equipSlots[1] - 1][r * 3 + 2] - yR <= player.maxHp))) {
                                    player.state = 3;
                                }
                            }
                            break;

                        case 13:
                            {
                                int[] ruleCheck = {50, 45, 0, 0, 60, 65, 90, 95, 110, 120};
                                int dX = 40;
                                int dY = -100;
                                // The first value of the attackOffsets[1] triple must lie between
                                // 0 and 9 to index ruleCheck.
                                int amount = ruleCheck[attackOffsets[1][frameIndex * 3]];
                                if (Math.abs(actors[monsterIndex].posX + (attackOffsets[1][actors[monsterIndex].frameIndex * 3 + 1] + actors[monsterIndex].frameIndex * 7) * (1 - 2 * actors[monsterIndex].facing) - player.playerX) < (dX + player.rank) / 2
                                        && groundY - amount <= player.maxHp) {
                                    player.state = 3;
                                }
                            }
                            break;
                        case 14:
                            // This reaches 60 + rank / 2 at any height.
                            if (Math.abs(player.playerX - actors[monsterIndex].posX) < 60 + player.rank / 2) {
                                player.state = 3;
                            }
                            break;
                    }
                    break;
            }
        }

        // 命中后伤害计算与状态切换
        if (player.state == 3 || player.state == 4 || player.state == 18) {
            int addition = 0;
            if (player.baseStats[2] >= 8) {
                // itemStats holds 5 values per item, and offset 1 is the value used here. A
                // jumpStats item scales it by a percentage, so 20 with a bonus of 50 gives 20 *
                // 150 / 100 = 30, truncated.
                addition = itemStats[player.baseStats[2] * 5 + 1];
                if (player.jumpStats[2] >= 16) {
                    addition = addition * (100 + itemStats[player.jumpStats[2] * 5 + 1]) / 100;
                }
            }
            if (player.baseStats[3] >= 12) {
                if (player.jumpStats[3] >= 16) {
                    addition += itemStats[player.baseStats[3] * 5 + 1] * (100 + itemStats[player.jumpStats[3] * 5 + 1]) / 100;
                } else {
                    addition += itemStats[player.baseStats[3] * 5 + 1];
                }
            }
            if (player.baseStats[1] == 30 || player.baseStats[1] == 31) {
                addition += itemStats[player.baseStats[1] * 5 + 1];
            }
            // Damage is armor minus (ammo + defense / 5 + addition), and a result of zero or less
            // becomes 5. For example, armor 40, ammo 10, defense 52 and addition 6 give 40 - 26 =
            // 14.
            player.mana = actors[monsterIndex].armor - (player.ammo + player.defense / 5 + addition);
            if (player.mana <= 0) {
                player.mana = 5;
            }
            player.maxStamina = player.maxStamina - player.mana;
            player.maxHp = player.hp;
            onPlayerHit(monsterIndex);
            frameIndex = 0;
            if (actors[monsterIndex].aggression < enemyTemplates.attackTimings[actors[monsterIndex].type * 11 + 10]) {
                // 自身赋值，无实际效果
                actors[monsterIndex].aggression = actors[monsterIndex].aggression;
            }
            if (player.state == 18) {
                frameIndex = 1;
            }
            // A hit stores comboCount2 - 2 as the best. A timeout in drawComboText stores the full
            // count.
            if (combo < comboCount2 - 2) {
                combo = comboCount2 - 2;
            }
            comboCount2 = 0;
            autoMode = 1;
            // Once maxStamina reaches 0 or less, the actor is set to baseX 9 and alive 20.
            if (player.maxStamina <= 0) {
                actors[monsterIndex].baseX = 9;
                actors[monsterIndex].alive = 20;
            }
        }
    }

    /**
     * 检查粒子与玩家的碰撞
     */
    void checkProjectileHit() {
        // Only the first active, colliding particle counts, because the loop breaks.
        for (int i = 0; i < 8; i++) {
            if (particles[i] != null && Math.abs(player.playerX - particles[i].left) < (player.rank + particles[i].width - 10) / 2
                    && Math.abs(particles[i].top - player.maxHp) < player.exp
                    && particles[i].index == 1) {
                player.state = 3;
                player.mana = 10;
                player.maxStamina = player.maxStamina - player.mana;
                frameIndex = 0;
                if (particles[i].duration == 1) {
                    // A top of 240 is past 200, so updateProjectiles draws it at y 0 until top
                    // passes 1000 and wraps to 0.
                    particles[i].top = 240;
                    particles[i].index = 1;
                }
                break;
            }
        }
    }

    /**
     * 更新并绘制粒子
     */
    void updateProjectiles() {
        int drawX = 0;
        for (int i = 0; i < 8; i++) {
            if (particles[i] != null) {
                if (particles[i].duration == 1) {
                    particles[i].top = particles[i].top + 10;
                    if (particles[i].index == 1 && particles[i].top > 200) {
                        drawImageRotated(particles[i].image, particles[i].left - cameraX + animTick % 2, 0, anchor2, 0);
                    }
                    if (particles[i].top > 1000) {
                        particles[i].top = 0;
                    }
                    if (particles[i].top < 200) {
                        drawImageRotated(particles[i].image, particles[i].left - cameraX, particles[i].top, anchor2, 0);
                    }
                } else if (particles[i].duration == 0) {
                    // A rising particle wraps to 220 below 0. At 220, 210 and 200 it is hidden, so
                    // it reappears at 190.
                    particles[i].top = particles[i].top - 10;
                    if (particles[i].top < 0) {
                        particles[i].top = 220;
                    }
                    if (particles[i].top < 200 && particles[i].index == 1) {
                        drawImageRotated(particles[i].image, particles[i].left + animTick % 2 - cameraX, particles[i].top, anchor2, 0);
                    }
                }
            }
        }
    }

    /**
     * 绘制连击文字与鼓励特效
     */
    void drawComboText() {
        if (comboCount2 < 3) {
            return;
        }
        comboTimer2++;
        drawText(0xFF0000, "" + comboCount2 + " 连击", 174, 70, 40);
        // Praise starts only at multiples of 10 and only while comboTimer2 is between 1 and 6.
        if (comboCount2 > 2 && comboCount2 % 10 == 0 && praiseTimer == 0 && comboTimer2 < 7) {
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
                drawText(0xC60700, "棒极了！", 275 - 90 * (praiseTimer - 2), 110, 33);
            } else if (praiseTimer == 4) {
                drawText(0xC60700, "棒极了！", 88, 110, 33);
            } else if (praiseTimer < 7) {
                // The x position is 33 at step 5 and -22 at step 6. Step 7 ends the effect.
                drawText(0xC60700, "棒极了！", 88 - 55 * (praiseTimer - 4), 110, 33);
            } else if (praiseTimer == 7) {
                praiseTimer = 0;
            }
        }
        // After 15 frames at 3 or more hits, the best combo is updated and the count is cleared.
        if (comboTimer2 == 15) {
            comboTimer2 = 0;
            if (combo < comboCount2) {
                combo = comboCount2;
            }
            comboCount2 = 0;
        }
    }
}
