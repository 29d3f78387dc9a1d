import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas implements Runnable
{
    static final byte KEY_UP = 1;
    static final byte KEY_RIGHT = 5;
    static final byte JUMP = 13;
    static final byte HURT = 25;
    static final byte KNOCKDOWN = 27;
    static final byte GUARD = 2;
    static final byte DEFEND = 20;
    Image[] hudImages = new Image[19];
    Image[] comboImages = new Image[17];
    Image[] hudImages2 = new Image[12];
    Image[] animImages = new Image[4];
    int frameIndex;
    int gameState;
    Random random;
    int stage = 0;
    int stageIndex;
    int autoMode2;
    int bottomCode;
    int finishedCount = 0;
    public GameState player;
    public Monster[] actors = new Monster[4];
    public Frame[] particles = new Frame[8];
    int columns = 2;
    int anchor2 = 3;
    int groundY = 160;
    int textHeight;
    MonsterData enemyTemplates = new MonsterData();
    boolean paused = false;
    byte mode2;
    int cameraX = 0;
    int scrollY = 0;
    int bonus = 0;
    String[] labels;
    int[] barPositions = { 9, 35, 24, 34, 40, 37, 54, 41, 37, 7, 56, 8, 73, 6, 92, 37, 105, 12, 115, 33 };
    int[] hitCounts = new int[4];
    int lastHitX = 0;
    int answerCode = 0;
    int[] frameOffsets = { 0, 0, 3, 8, 3, 11, 3, 13, 3, 20, 3, 8, 3, 11, 3, 13 };
    
    int anchorX = 0;
    byte animPhase = 0;
    int collisionCount = 0;
    int comboCount2 = 0;
    int comboTimer2 = 0;
    int[] bonuses = new int[5];
    int pendingScore;
    int timer;
    byte[][][] bossActions = new byte[20][][];
    
    /**
     * Applies one hit from the player's current move to a monster. It sets the damage in bonus2,
     * puts the monster in state 3 and sets its knockback. Types 17 and 20 can only be hurt by
     * states 5, 6, 7 and 9. Any other move just flinches them for zero damage.
     */
    void hitMonster(int monsterIndex)
    {
        int multiplier = 100;
        // Knockback sign comes from the monster's own facing: facing 0 gives -6, facing 1 gives
        // +6. Later branches may replace the magnitude but keep this sign rule.
        int speed = 6 * (actors[monsterIndex].facing * 2 - 1);
        int extra = 0;
        
        if ((actors[monsterIndex].type != 17 && actors[monsterIndex].type != 20)
                || player.state == 5 || player.state == 9 || player.state == 6
                || player.state == 7)
        {
            if (player.state == 5 || player.state == 6 || player.state == 7 
                    || player.state == 9 || (player.state == 15 && frameIndex > 1 && frameIndex < 10))
            {
                if (player.state == 5 || player.state == 6
                        || player.state == 7)
                {
                    // Only frames 23 and 24 of these moves knock the monster back, and then 13 px
                    // at a time. Earlier hits hold it in place.
                    if (frameIndex > 22 && frameIndex < 25)
                        speed = 13 * (actors[monsterIndex].facing * 2 - 1);
                    else
                        speed = 0;
                    
                    if (actors[monsterIndex].type != 0
                            && actors[monsterIndex].type != 2)
                    {
                        if (actors[monsterIndex].type == 7)
                        {
                            actors[monsterIndex].bonus2 = 5;
                        } else
                        {
                            int sum = 0;
                            
                            if (player.baseStats[0] >= 0)
                            {
                                sum = skillValues[player.baseStats[0] * 5];
                                if (player.jumpStats[0] >= 16)
                                {
                                    sum = sum
                                            * (100 + skillValues[(player.jumpStats[0] * 5) + 3]) / 100;
                                }
                            }
                            
                            // In this path only baseStats[1] values 4..7 add to the sum. The path
                            // for state 9 and 15 accepts any value from 4 up.
                            if (player.baseStats[1] >= 4
                                    && player.baseStats[1] <= 7)
                            {
                                if (player.jumpStats[1] >= 16)
                                {
                                    sum += skillValues[player.baseStats[1] * 5]
                                            * (100 + skillValues[(player.jumpStats[1] * 5) + 3]) / 100;
                                } else
                                    sum += skillValues[player.baseStats[1] * 5];
                            }
                            
                            if (player.baseStats[1] == 30)
                                sum += skillValues[player.baseStats[1] * 5];
                            if (player.baseStats[2] == 32)
                                sum += skillValues[player.baseStats[2] * 5];
                            if (player.baseStats[3] == 34)
                                sum += skillValues[player.baseStats[3] * 5];
                            
                            // Damage is (maxJumps + coins/5 + skill sum) * multiplier / 100, less
                            // agility scaled by (100 - bonuses[0])%. Example: 20 + 50/5 + 15 = 45
                            // at multiplier 100, agility 10 and bonuses[0] 20, gives 45 - 8 = 37
                            // before the random adjustment.
                            actors[monsterIndex].bonus2 = (player.maxJumps
                                    + player.coins / 5 + sum)
                                    * multiplier
                                    / 100
                                    - actors[monsterIndex].agility
                                    * (100 - bonuses[0]) / 100;
                            
                            actors[monsterIndex].bonus2 -= randomInt(1, 5);
                            actors[monsterIndex].bonus2 += 2;
                            
                            // The floor of 2 means this path always deals some damage, however
                            // high the monster's agility is.
                            if (actors[monsterIndex].bonus2 < 2)
                                actors[monsterIndex].bonus2 = 2;
                        }
                    } else
                        actors[monsterIndex].bonus2 = 2;
                } else
                {
                    if (actors[monsterIndex].type == 2
                            || actors[monsterIndex].type == 7)
                        actors[monsterIndex].bonus2 = -2;
                    else
                    {
                        if (actors[monsterIndex].type == 3)
                            multiplier = 150;
                        
                        int sum = 0;
                        
                        if (player.baseStats[0] >= 0)
                        {
                            sum = skillValues[player.baseStats[0] * 5];
                            if (player.jumpStats[0] >= 16)
                            {
                                sum = sum
                                        * (100 + skillValues[(player.jumpStats[0] * 5) + 3]) / 100;
                            }
                        }
                        
                        if (player.baseStats[1] >= 4)
                        {
                            if (player.jumpStats[1] >= 16)
                            {
                                sum += skillValues[player.baseStats[1] * 5]
                                        * (100 + skillValues[(player.jumpStats[1] * 5) + 3]) / 100;
                            } else
                                sum += skillValues[player.baseStats[1] * 5];
                        }
                        
                        if (player.baseStats[1] == 30)
                            sum += skillValues[player.baseStats[1] * 5];
                        
                        if (player.baseStats[2] == 32)
                            sum += skillValues[player.baseStats[2] * 5];
                        
                        if (player.baseStats[3] == 34)
                            sum += skillValues[player.baseStats[3] * 5];
                        
                        actors[monsterIndex].bonus2 = (player.maxJumps
                                + player.coins / 5 + sum)
                                * multiplier
                                / 100
                                - actors[monsterIndex].agility
                                * (100 - bonuses[0]) / 100;
                        
                        actors[monsterIndex].bonus2 -= randomInt(1, 5);
                        actors[monsterIndex].bonus2 += 2;
                        
                        if (actors[monsterIndex].bonus2 < 2)
                            actors[monsterIndex].bonus2 = 2;
                    }
                }
            } else
            {
                switch (player.state)
                {
                    case 11:
                        extra = 5;
                        break;
                    case 12:
                        speed = 5 * (actors[monsterIndex].facing * 2 - 1);
                        break;
                    case 13:
                        speed = 0;
                        break;
                    case 14:
                        speed = 15 * (actors[monsterIndex].facing * 2 - 1);
                        break;
                }
                
                // -100 in the table marks a monster type that this move cannot hurt
                if (enemyTemplates.typeDamage[actors[monsterIndex].type * 6
                        + player.direction - 1] == -100)
                    actors[monsterIndex].bonus2 = 0;
                
                else if (player.direction > 0)
                {
                    actors[monsterIndex].bonus2 = enemyTemplates.baseDamage[(player.direction - 1)
                            * 3 + (animPhase - 1)]
                            + enemyTemplates.typeDamage[actors[monsterIndex].type
                                    * 6 + player.direction - 1];
                }
            }
            
            if (actors[monsterIndex].type < 13)
            {
                comboCount2++;
                comboTimer2 = 1;
            }
            
            // This monster takes no damage on this stage while actors[1] is still active (state
            // below 100).
            if (actors[monsterIndex].type == 9 && stageIndex == 9
                    && actors[1].state < 100)
            {
                actors[monsterIndex].bonus2 = 0;
            }
            
            // attackCount2 is the monster's remaining health. Every damage path above only sets
            // bonus2, and this line applies it.
            actors[monsterIndex].attackCount2 -= actors[monsterIndex].bonus2;
            actors[monsterIndex].frameIndex = 0;
            // typeStats holds 11 values per type, and the last one sets the aggression after a
            // hit.
            actors[monsterIndex].aggression = enemyTemplates.typeStats[actors[monsterIndex].type * 11 + 10] / 2 + 10;
            actors[monsterIndex].state = 3;
            actors[monsterIndex].bonus = speed;
            actors[monsterIndex].dashSpeed = extra;
            actors[monsterIndex].baseX = 0;
            
            // Types 13 and up, except 18, keep their position and are never turned, unless the
            // player is in state 13.
            if (actors[monsterIndex].type >= 13
                    && actors[monsterIndex].type != 18)
            {
                if (player.state != 13)
                {
                    actors[monsterIndex].bonus = 0;
                    actors[monsterIndex].dashSpeed = 0;
                }
            } else
            {
                faceTarget(monsterIndex);
            }
        } else
        {
            actors[monsterIndex].state = 3;
            actors[monsterIndex].bonus2 = 0;
        }
    }
    
    void collectReward(int monsterIndex)
    {
        int bonusScore = 0;
        
        // the reward shrinks once the player outlevels the monster
        if (player.heightValue <= actors[monsterIndex].attackCount)
            bonusScore = actors[monsterIndex].attackDamage;
        
        else if (player.heightValue > actors[monsterIndex].attackCount)
        {
            // The reward drops by the level gap times (2 * monster level + 5). Example:
            // attackDamage 100, monster level 3, player level 5 gives 100 - 2 * 11 = 78. A result
            // of zero or less is dropped.
            bonusScore = actors[monsterIndex].attackDamage
                    - (player.heightValue - actors[monsterIndex].attackCount)
                    * (2 * actors[monsterIndex].attackCount + 5);
        }
        
        if (bonusScore > 0)
            pendingScore += bonusScore;
        
        // Experience only goes into exp2 while it stays below the level threshold of heightValue *
        // 500. Otherwise it stays in pendingScore until checkLevelUp runs.
        if (player.exp2 + pendingScore < player.heightValue * 500)
        {
            player.exp2 += pendingScore;
            pendingScore = 0;
        }
    }
    
    void checkLevelUp()
    {
        // Levelling is held back while a combo is running and while gameState is 25. This keeps
        // the level-up screen from cutting into either.
        if (comboTimer2 > 0 || gameState == 25)
            return;
        
        if (player.exp2 + pendingScore >= player.heightValue * 500
                && player.state <= 2)
        {
            pendingScore += player.exp2;
            player.exp2 = 0;
            player.heightValue++;
            // Maximums grow 7 per level plus 7 per stat point. Example: level 3 with strength 4
            // gives 150 + 14 + 28 = 192.
            player.maxLevel = 150 + (player.heightValue - 1) * 7 + 7
                    * player.strength;
            player.maxEnergy = 100 + (player.heightValue - 1) * 7 + 7
                    * player.agility;
            // The current values are refilled to the new maximums.
            player.maxStamina = player.maxLevel;
            player.numItems = player.maxEnergy;
            player.attackPower += 5;
            
            // heightValue was already incremented, so the extra point is given on levels 3, 5, 7
            // and so on. This matches the skill point text in showLevelUpAnimation.
            if (player.heightValue % 2 == 1)
                player.dashTimer += 1;
            
            gameState = 18;
            // These images are released with unloadImages when the animation ends at timer 37.
            loadImageSet(comboImages, "combo", 1, 5, 1);
            timer = 1;
        }
    }
    
    /**
     * Draws one tick of the level-up sequence for timer 1..36 and then hands control to the next
     * game state. timer 1..6 slides the headline in, 7..29 blinks the bar icons, 30..32 steps
     * through comboImages[1..3], and 33..36 sweeps comboImages[4] right 40 px per tick.
     */
    void showLevelUpAnimation()
    {
        if (timer != 0 || gameState == 18)
        {
            frameIndex = 4;
            player.state = 22;
            int offsetY = 0;
            
            if (timer < 7)
            {
                // barPositions holds 10 x,y pairs, one for each icon slot.
                for (int slot = 0; slot < 10; slot++)
                    drawImageRotated(hudImages[15], barPositions[2 * slot], 
                            barPositions[2 * slot + 1] + offsetY, anchor2, 0);
                
            } else if (timer < 30)
            {
                for (int slot = 0; slot < 10; slot++)
                {
                    if (timer % 2 == 0)
                        drawImageRotated(hudImages[15], barPositions[2 * slot],
                                barPositions[2 * slot + 1] + offsetY, anchor2, 0);
                    else
                        drawImageRotated(hudImages[8], barPositions[2 * slot],
                                barPositions[2 * slot + 1] + offsetY, anchor2, 0);
                }
            } else if (timer < 33)
            {
                for (int slot = 0; slot < 10; slot++)
                {
                    drawImageRotated(comboImages[1 + timer - 30],
                            barPositions[2 * slot], 
                            barPositions[2 * slot + 1] + offsetY, anchor2, 0);
                }
            } else if (timer < 37)
            {
                for (int slot = 0; slot < 10; slot++)
                {
                    drawImageRotated(comboImages[2],
                            barPositions[2 * slot], 
                            barPositions[2 * slot + 1] + offsetY, anchor2, 0);
                    
                    drawImageRotated(comboImages[4],
                            50 + ((timer - 33)) * 40 + 10 * slot, barPositions[2 * slot + 1] + offsetY,
                                    anchor2, 0);
                }
            }
            
            if (timer < 7)
            {
                // The text moves 40 px left per tick, from x 300 at timer 1 to 100 at timer 6. It
                // then rests at 88.
                drawText(0xff9000, "\u7b49\u7ea7\u63d0\u5347", 300 - 40 * (timer - 1), 90, 33);
            } else if (timer == 7)
            {
                drawText(0xff9000, "\u7b49\u7ea7\u63d0\u5347", 88, 90, 33);
            } else if (timer == 8)
            {
                drawText(0xff9000, "\u7b49\u7ea7\u63d0\u5347", 88, 90, 33);
                try
                {
                    // This sleep blocks the calling thread, so the whole game pauses with the
                    // frame on screen.
                    Thread.sleep(100);
                } catch (Exception exception)
                {
                    exception.printStackTrace();
                }
            } else if (timer > 7 && timer < 33)
            {
                drawText(0xff9000, "\u7b49\u7ea7\u63d0\u5347", 88, 90, 33);
            }
            
            if (timer > 17 && timer < 22)
            {
                drawText(0, "\u7b49\u7ea7", 193 - 40 * (timer - 17), 110, 33);
                drawText(0xff0000, "" + player.heightValue, 238 - 40 * (timer - 17), 110, 33);
            } else if (timer > 21 && timer < 26)
            {
                drawText(0, "\u7b49\u7ea7", 73, 110, 33);
                drawText(0xff0000, "" + player.heightValue, 118, 110, 33);
            } else if (timer > 25 && timer < 28)
            {
                drawText(0, "\u7b49\u7ea7", 73 - 70 * (timer - 25), 110, 33);
                drawText(0xff0000, "" + player.heightValue, 118 - 70 * (timer - 25), 110, 33);
            }
            
            if (timer > 19 && timer < 24)
            {
                drawText(0, "\u83b7\u5f97\u80fd\u529b\u70b9\u6570", 73 - 30 * (timer - 19), 130, 33);
                drawText(0xff0000, "" + 5, 138 - 30 * (timer - 19), 130, 33);
            } else if (timer > 23 && timer < 26)
            {
                drawText(0, "\u83b7\u5f97\u80fd\u529b\u70b9\u6570", 73, 130, 33);
                drawText(0xff0000, "" + 5, 138, 130, 33);
            } else if (timer > 25 && timer < 28)
            {
                drawText(0, "\u83b7\u5f97\u80fd\u529b\u70b9\u6570", -50 * (timer - 25), 130, 33);
                drawText(0xff0000, "" + 5, 138 - 50 * (timer - 25), 130, 33);
            }
            
            // every second level also grants a skill point
            if (player.heightValue % 2 == 1)
            {
                if (timer > 20 && timer < 24)
                {
                    drawText(0, "\u83b7\u5f97\u6280\u80fd\u70b9\u6570", 73 - 30 * (timer - 20), 150, 33);
                    drawText(0xff0000, "" + 1, 138 - 30 * (timer - 20), 150, 33);
                } else if (timer > 23 && timer < 26)
                {
                    drawText(0, "\u83b7\u5f97\u6280\u80fd\u70b9\u6570", 73, 150, 33);
                    drawText(0xff0000, "" + 1, 138, 150, 33);
                } else if (timer > 25 && timer < 28)
                {
                    drawText(0, "\u83b7\u5f97\u6280\u80fd\u70b9\u6570", 88 + 50 * (timer - 25), 150, 33);
                    drawText(0xff0000, "" + 1, 138 + 50 * (timer - 25), 150, 33);
                }
            }
            
            if (timer == 25)
            {
                try
                {
                    // This holds the finished summary on screen for two seconds. Game logic on
                    // this thread stops for that time.
                    Thread.sleep(2000);
                } catch (Exception exception)
                {
                    exception.printStackTrace();
                }
            }
            
            timer++;
            
            if (timer == 37)
            {
                timer = 0;
                // exp2 and pendingScore are both cleared here, so no experience is carried past a
                // level-up.
                player.exp2 = 0;
                
                // Stage index 0 goes to state 8 and needs the MiniGame strings loaded first.
                if (stageIndex == 0)
                {
                    gameState = 8;
                    labels = loadStrings("MiniGame");
                } else
                    gameState = 9;
                
                player.state = 0;
                frameIndex = 0;
                pendingScore = 0;
                unloadImages(comboImages);
            }
        } else
            return;
    }
    
    void updateMonster(int monsterIndex)
    {
        if (actors[monsterIndex] == null || actors[monsterIndex].type < 0
                || actors[monsterIndex].state > 100)
        {
            // This counts empty, typeless or retired slots on every call, so callers can tell when
            // the wave is cleared.
            finishedCount++;
        } else
        {
            if (stage == 6 && bottomCode >= 6 && autoMode2 == 1
                    && bonus > 0 && actors[monsterIndex].posX > 350
                    && actors[monsterIndex].posX < 445
                    && actors[monsterIndex].posY >= groundY
                    && actors[monsterIndex].state != 19)
            {
                actors[monsterIndex].state = 19;
                actors[monsterIndex].posX = 400;
                actors[monsterIndex].frameIndex = 0;
            } else if (actors[monsterIndex].type == 5
                    && actors[monsterIndex].attackCount2 > 0)
            {
                // attackCount2 > 0 above keeps this division safe. Example: with animState 90, an
                // attackCount2 of 30 or less gives 90/30 = 3 > 2, so attackOffset becomes 10.
                if (actors[monsterIndex].animState / actors[monsterIndex].attackCount2 > 2)
                {
                    actors[monsterIndex].attackOffset = 10;
                } else
                {
                    actors[monsterIndex].attackOffset = 1;
                }
            } else if (player.state == 13
                    && (actors[monsterIndex].type < 13 || actors[monsterIndex].type == 18))
            {
                // monsters caught by the move are carried along with it
                int[] offsets = { 50, 45, 0, 0, 60, 65, 90, 95, 110, 120 };
                int range = 40;
                int baseY = -100;
                // moveData holds 3 values per frame. The first indexes the height table, and the
                // second is the x offset from the player, mirrored by 1 - 2 * facing. From phase 2
                // on, the point also moves 7 px further each frame.
                int reach = offsets[moveData[animPhase - 1][frameIndex * 3]];
                int stepOffset = 0;
                
                if (animPhase > 1)
                    stepOffset = 7;
                
                if (Math.abs(player.playerX
                        + (moveData[animPhase - 1][frameIndex * 3 + 1] + stepOffset
                                * frameIndex)
                        * (1 - 2 * player.facing)
                        - actors[monsterIndex].posX) < (range + actors[monsterIndex].width) / 2
                        && groundY - reach <= actors[monsterIndex].posY)
                {
                    // A monster within 20 px of the move point is pinned to it and lifted. One
                    // that is further off is pushed 10 px clear of its half width, with a sideways
                    // push of 6.
                    if (Math.abs(player.playerX
                            + (moveData[animPhase - 1][frameIndex * 3 + 1] + stepOffset
                                    * frameIndex)
                            * (1 - 2 * player.facing)
                            - actors[monsterIndex].posX) < range / 2
                            && actors[monsterIndex].type != 8)
                    {
                        actors[monsterIndex].bonus = 0;
                        actors[monsterIndex].posY = groundY - reach;
                        actors[monsterIndex].posX = player.playerX
                                + (moveData[animPhase - 1][frameIndex * 3 + 1] + stepOffset
                                        * frameIndex)
                                * (1 - 2 * player.facing);
                    } else if (actors[monsterIndex].posX > player.playerX
                            + (moveData[animPhase - 1][frameIndex * 3 + 1] + stepOffset
                                    * frameIndex)
                            * (1 - 2 * player.facing))
                    {
                        actors[monsterIndex].posX = player.playerX
                                + (moveData[animPhase - 1][frameIndex * 3 + 1] + stepOffset
                                        * frameIndex)
                                * (1 - 2 * player.facing) + actors[monsterIndex].width / 2
                                + 10;
                        
                        actors[monsterIndex].bonus = 6;
                    } else
                    {
                        actors[monsterIndex].posX = player.playerX
                                + (moveData[animPhase - 1][frameIndex * 3 + 1] + stepOffset
                                        * frameIndex)
                                * (1 - 2 * player.facing) - actors[monsterIndex].width / 2
                                - 10;
                        
                        actors[monsterIndex].bonus = -6;
                    }
                } else if (actors[monsterIndex].type != 3)
                {
                    // A monster outside the carry range falls back to the ground at its own
                    // attackOffset.
                    actors[monsterIndex].posY = groundY
                            - actors[monsterIndex].attackOffset;
                }
            }
            
            if (actors[monsterIndex].state == 4 || actors[monsterIndex].state == 3
                    || actors[monsterIndex].attackCount2 > 0)
            {
                if (actors[monsterIndex].state == 3)
                {
                    if (actors[monsterIndex].type < 13
                            || actors[monsterIndex].type == 18)
                    {
                        actors[monsterIndex].posX = actors[monsterIndex].posX
                                + actors[monsterIndex].bonus;
                    }
                    
                    // The fall stops once the monster is within one step (dashSpeed) of the
                    // ground, so it never sinks below groundY.
                    if (actors[monsterIndex].posY < groundY
                            - actors[monsterIndex].dashSpeed)
                    {
                        actors[monsterIndex].posY = actors[monsterIndex].posY
                                + actors[monsterIndex].dashSpeed;
                    }
                    
                    // Each entry in the bossActions animations takes 3 bytes per frame. Slot 2 is
                    // the hurt animation and slot 3 is the death animation. The monster only dies
                    // once the hurt animation has played out and its health is gone.
                    if (actors[monsterIndex].frameIndex == bossActions[actors[monsterIndex].type][2].length / 3 - 1
                            && actors[monsterIndex].attackCount2 <= 0)
                    {
                        actors[monsterIndex].state = 4;
                        actors[monsterIndex].frameIndex = 0;
                        
                        if (actors[monsterIndex].type != 4
                                && actors[monsterIndex].type <= 11)
                        {
                            actors[monsterIndex].baseX = 7;
                            actors[monsterIndex].alive = 8;
                        }
                    }
                } else if (actors[monsterIndex].state == 4
                        && actors[monsterIndex].frameIndex == bossActions[actors[monsterIndex].type][3].length / 3 - 1)
                {
                    // death animation finished
                    actors[monsterIndex].posY = groundY - 10;
                    
                    // actionIds 41 and 42 reuse the same slot for a follow-up enemy of type 15 or
                    // 16. The new actionId stops the chain from repeating.
                    if (stageIndex != 1 && stage != 3 && actors[monsterIndex].actionId == 41)
                    {
                        actors[monsterIndex].type = 15;
                        spawnEnemy(15, monsterIndex);
                        actors[monsterIndex].actionId = 43;
                    } else if (actors[monsterIndex].actionId == 42)
                    {
                        actors[monsterIndex].type = 16;
                        spawnEnemy(16, monsterIndex);
                        actors[monsterIndex].actionId = 44;
                    } else if (actors[monsterIndex].type == 14)
                    {
                        if (stage == 7)
                        {
                            // This rounds answerCode down to tens, adds ten and sets the last
                            // digit to 1. Example: 23 becomes 31.
                            answerCode = (answerCode / 10 + 1) * 10 + 1;
                        }
                        
                        for (int slot = 0; slot < 8; slot++)
                            particles[slot] = null;
                    }
                    
                    actors[monsterIndex].state = 102;
                    actors[monsterIndex].frameIndex = 0;
                    actors[monsterIndex].baseX = 0;
                    // Moving to state 102 first means this monster is skipped by later hit tests,
                    // so the reward is collected once.
                    collectReward(monsterIndex);
                    
                    if (actors[monsterIndex].actionId == 38)
                    {
                        collisionCount = actors[monsterIndex].posX;
                        lastHitX = actors[monsterIndex].posX;
                        actors[monsterIndex].actionId = 0;
                        // actionId 38 becomes state 103 and the player is turned toward it.
                        // gameState 25 also holds back checkLevelUp.
                        actors[monsterIndex].state = 103;
                        
                        if (player.playerX > actors[monsterIndex].posX)
                            player.facing = 1;
                        else
                            player.facing = 0;
                        
                        gameState = 25;
                    }
                } else if (actors[monsterIndex].state == 19
                        && actors[monsterIndex].frameIndex >= 5)
                {
                    actors[monsterIndex].frameIndex = 0;
                    actors[monsterIndex].state = 103;
                }
            } else
            {
                // A monster that is not hurt or dying but has no health left goes straight into
                // its death animation.
                actors[monsterIndex].state = 4;
                actors[monsterIndex].frameIndex = 0;
                
                if (actors[monsterIndex].type != 4
                        && actors[monsterIndex].type <= 11)
                {
                    actors[monsterIndex].baseX = 7;
                    actors[monsterIndex].alive = 8;
                }
            }
            
            // Retired, hurt and dying monsters get no hit test, so a monster cannot be hit again
            // until it leaves state 3.
            if (actors[monsterIndex].state > 100
                    || actors[monsterIndex].state == 3
                    || actors[monsterIndex].state == 4)
            {
                return;
            }
            
            // hit test against the player's current move
            switch (player.state)
            {
                case 5:
                case 6:
                case 7:
                    // The monster must be in front: facing 1 looks toward lower x and facing 0
                    // toward higher x. player.baseX is used as the player's vertical position.
                    if (((actors[monsterIndex].posX <= player.playerX && player.facing == 1) || 
                            (actors[monsterIndex].posX >= player.playerX && player.facing == 0))
                            && Math.abs(actors[monsterIndex].posX - player.playerX) < (player.rank
                                    + actors[monsterIndex].width) / 2 + 30
                            && Math.abs(actors[monsterIndex].posY - player.baseX) < 20)
                    {
                        // Only these frames of the move are active. Frames 23..25 are the ones
                        // where hitMonster applies knockback.
                        if (frameIndex == 2 || frameIndex == 3 || frameIndex == 7 || frameIndex == 8)
                        {
                            hitMonster(monsterIndex);
                        } else if (frameIndex > 11 && frameIndex < 15)
                        {
                            hitMonster(monsterIndex);
                        } else if (frameIndex > 22 && frameIndex < 26)
                        {
                            hitMonster(monsterIndex);
                        }
                    }
                    
                    return;
                case 9:
                    // This tests a point 40 px in front of the player against the monster's
                    // horizontal extent. deathTimer is used as the monster's height.
                    if ((player.facing == 0
                            && player.playerX + 40 > actors[monsterIndex].posX - actors[monsterIndex].width / 2
                            && player.playerX + 40 < actors[monsterIndex].posX + actors[monsterIndex].width / 2
                            || player.facing == 1
                            && player.playerX - 40 > actors[monsterIndex].posX - actors[monsterIndex].width / 2
                            && player.playerX - 40 < actors[monsterIndex].posX + actors[monsterIndex].width / 2)
                            && player.baseX + 35 > actors[monsterIndex].posY - actors[monsterIndex].deathTimer
                            && (frameIndex == 3 || frameIndex == 4))
                    {
                        hitMonster(monsterIndex);
                    }
                    
                    return;
                case 11:
                    // attackData holds 3 values per hit point: kind, x offset and y offset. Every
                    // point that matches calls hitMonster, so overlapping points can deal damage
                    // more than once in a single frame.
                    for (int k = 0; k < attackData[animPhase - 1].length / 3; k++)
                    {
                        int unusedA = 0;
                        int unusedB = 0;
                        int halfRange;
                        int window;
                        
                        if (attackData[animPhase - 1][k * 3] == 0)
                        {
                            halfRange = 30;
                            window = 70;
                        } else if (attackData[animPhase - 1][k * 3] == 2)
                        {
                            halfRange = 20;
                            window = 50;
                        } else
                            halfRange = (int)(window = 0);
                        
                        int refX = player.playerX;
                        int dir = 1 - 2 * player.facing;
                        
                        // Phase 3 is placed from the camera and is not mirrored by facing.
                        if (animPhase == 3)
                        {
                            refX = cameraX;
                            dir = 1;
                        }
                        
                        // The point's height is frameIndex * 360 / 13 + y offset; for example,
                        // frame 6 gives 166 + offset. Both that height and the height less window
                        // are tested against the monster's span, from posY - deathTimer to posY.
                        if (Math.abs(refX + attackData[animPhase - 1][k * 3 + 1] * dir
                                - actors[monsterIndex].posX) < (halfRange + actors[monsterIndex].width)
                                / 2
                                && (frameIndex * 360 / 13
                                        + attackData[animPhase - 1][k * 3 + 2] >= actors[monsterIndex].posY
                                        - actors[monsterIndex].deathTimer && frameIndex * 360
                                        / 13 + attackData[animPhase - 1][k * 3 + 2] <= actors[monsterIndex].posY || frameIndex * 360
                                        / 13 + attackData[animPhase - 1][k * 3 + 2] - window >= actors[monsterIndex].posY
                                        - actors[monsterIndex].deathTimer && frameIndex * 360
                                        / 13 + attackData[animPhase - 1][k * 3 + 2] - window <= actors[monsterIndex].posY))
                        {
                            hitMonster(monsterIndex);
                        }
                    }
                    
                    return;
                case 13:
                    if (actors[monsterIndex].type < 13 || actors[monsterIndex].type == 18)
                    {
                        int[] offsets = { 50, 45, 0, 0, 60, 65, 90, 95, 110, 120 };
                        int range = 40;
                        int baseY = -100;
                        int reach = offsets[moveData[animPhase - 1][frameIndex * 3]];
                        int stepOffset = 0;
                        
                        if (animPhase > 1)
                            stepOffset = 7;
                        
                        // This is the same reach test as the carry code above. It only checks that
                        // the monster is at or below the lifted height.
                        if (Math.abs(player.playerX + (moveData[animPhase - 1][frameIndex * 3 + 1] + stepOffset * frameIndex) * (1 - 2 * player.facing) - actors[monsterIndex].posX) < (range + actors[monsterIndex].width) / 2
                                && groundY - reach <= actors[monsterIndex].posY)
                        {
                            hitMonster(monsterIndex);
                        }
                    }
                    
                    return;
                case 14:
                    if (Math.abs(player.playerX - actors[monsterIndex].posX) < 60 + actors[monsterIndex].width / 2
                            && Math.abs(player.baseX - actors[monsterIndex].posY) < 40)
                    {
                        hitMonster(monsterIndex);
                    }
                    
                    return;
                case 15:
                    // Frames 2..9 of this move use the stat-based damage in hitMonster. Frames
                    // 21..24 use the type table instead.
                    if (frameIndex > 1 && frameIndex < 10)
                    {
                        if (Math.abs(player.playerX - actors[monsterIndex].posX) < 30 + (player.rank + actors[monsterIndex].width)
                                / 2 && groundY - actors[monsterIndex].posY < 30)
                        {
                            hitMonster(monsterIndex);
                        }
                    } else if (frameIndex > 20 && frameIndex < 25)
                    {
                        // The point is 40 px in front of the player: +40 for facing 0 and -40 for
                        // facing 1.
                        if (Math.abs(player.playerX - (2 * player.facing - 1)
                                * 40 - actors[monsterIndex].posX) < 35)
                        {
                            hitMonster(monsterIndex);
                        }
                    }
            }
        }
    }
    
    class Frame
    {
        int left;
        int top;
        int width;
        int height;
        int index;
        int duration;
        Image image;
    }
    
    /**
     * A monster's state value sets how it is handled. 3 means hurt, 4 means dying, and 19 is the
     * stage 6 state. Values above 100 are retired and skipped by updateMonster.
     */
    class Monster
    {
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
}
