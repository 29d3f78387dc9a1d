import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class GameCanvas extends Canvas implements Runnable{
    static final byte VALUE_5 = 5;
    static final byte VALUE_13 = 13;
    static final byte VALUE_19 = 19;
    static final byte VALUE_27 = 27;
    static final byte VALUE_2 = 2;
    Graphics g;

    Image hudImages2[]    = new Image[12];
    Image effectImages2[] = new Image[17];
    int frameIndex;                   // 畫格Index
    int tick;
    Random random;

    int screenWidth = 352;
    public GameState player;             // 玩家物件
    public Monster actors[] = new Monster[4];    // 怪物
    int cols = 2;
    int groundY = 160;                // 站立時的地面Y
    boolean paused = false;
    byte gameOverFlag;
    int cameraX = 0;                  // 攝影機X
    int scrollY = 0;

    int[] counters = new int[20];
    int[] hitCounts= new int[4];
    int comboTicks= 0;
    int dropCounter = 0;
    int tempX = 0;
    byte countEnemies = 0;

    class Frame{
        int top, left;
        int width, height;
        int idx;
        int delay;
        Image image;
    }

    class Effect{
        int y;
        int height2;
        int column;
        int attack;
        int exp;
        int flags;
        int duration2;
        int hp;
        int timer;
    }

    class Monster {
        int facing;                   // 面向 0右 1左
        int attack;
        int attackCount2;
        int attackCount;
        int attackDamage;
        int attackOffset;
        int animState;
        int type;                     // 類型
        int actionChance;
        int actionId;
        int armor;
        int aggression;
        int state;
        int bonus2;
        int bonus;
        int damage;
        int extra;
        int dashSpeed;
        int agility;
        int bodyDamage;
        int posX;                     // 怪物位置X
        int posY;                     // 怪物位置Y
        int aggroRange;
        int frameIndex;
        int deathTimer;
        int width;                    // 寬度
        byte alive;
        int baseX;
        int fallSpeed;
    }

    /**
     * The line runs from x - width/2 to x + width/2 inclusive, so width 4 and width 5 both cover 5
     * pixels, x - 2 to x + 2.
     */
    public void drawHLine(int color, int x, int y, int width)
    {
        g.setColor(color);
        g.drawLine(x - (width / 2), y, x + (width / 2), y);
    }

    public void drawCircle(int color, int x, int y, int size)
    {
        g.setColor(color);
        g.drawArc(x - (size / 2), y - (size / 2), size, size, 0, 360);
    }

    public void fillCircleOutlined(int outlineColor, int fillColor, int x, int y, int size)
    {
        g.setColor(fillColor);
        g.fillArc(x - (size / 2), y - (size / 2), size, size, 0, 360);
        // The outline is drawn after the fill so it stays visible on top.
        drawCircle(outlineColor, x, y, size);
    }

    public void drawRect(int color, int x, int y, int width, int height)
    {
        g.setColor(color);
        g.drawRect(x, y, width, height);
    }

    public void fillRect(int color, int x, int y, int width, int height)
    {
        g.setColor(color);
        g.fillRect(x, y, width, height);
    }

    // 填充圓角矩形
    public void fillRoundRect(int color, int x, int y, int width, int height, int hSpacing, int vSpacing)
    {
        g.setColor(color);
        g.fillRoundRect(x, y, width, height, hSpacing, vSpacing);
    }

    // 繪製圓角矩形
    public void drawDottedRoundRect(int color, int x, int y, int width, int h, int arcWidth, int arcHeight)
    {
        g.setColor(color);
        g.setStrokeStyle(Graphics.DOTTED);
        g.drawRoundRect(x, y, width, h, arcWidth, arcHeight);
        // Stroke goes back to SOLID so later draws are not dotted; a caller's earlier stroke style
        // is not kept.
        g.setStrokeStyle(Graphics.SOLID);
    }

    /**
     * Shows the width by height region of img starting at (xb, yb) at screen point (xt, yt). The
     * whole image is offset so that region lands under the clip. The clip is then reset to a fixed
     * 176 by 220 area, so a clip set by the caller does not survive this call.
     */
    protected void drawClippedImage(int xt, int yt, Image img, int xb, int yb, int width, int height)
    {
        g.setClip(xt, yt, width, height);
        g.drawImage(img, xt - xb, yt - yb, Graphics.LEFT|Graphics.TOP);
        g.setClip(0, 0, 176, 220);
    }

    /**
     * Draws num from a horizontal digit strip. Digit d is cut from x = d * charHeight, charHeight
     * wide and charWidth tall, so charHeight serves as the glyph width. padding is the step
     * between digit positions.
     */
    void drawNumber(Image numImages, int num, int xCenter, int yTop, int padding, int charHeight, int charWidth, int byt)
    {
        int i = 0;
        int number = xCenter;

        // byt == 0 draws up to five digits left-aligned at xCenter. Each missing leading digit
        // sets i to pull the rest left. For num = 42, padding = 8, xCenter = 100, i ends at -24,
        // so the tens go at 100 and the ones at 108. Values above 99999 show only their last five
        // digits.
        if(byt == 0) {
            if(num > 9999)
                drawClippedImage(number, yTop, numImages, (num / 10000 % 10) * charHeight, 0, charHeight, charWidth);
            else i = -padding;

            if(num > 999 )
                drawClippedImage((number + (1 * padding)) + i, yTop, numImages, (num / 1000 % 10) * charHeight, 0, charHeight, charWidth);
            else i = -(2 * padding);

            if(num > 99  )
                drawClippedImage((number + (2 * padding)) + i, yTop, numImages, (num / 100 % 10) * charHeight, 0, charHeight, charWidth);
            else i = -(3 * padding);

            if(num > 9   )
                drawClippedImage((number + (3 * padding)) + i, yTop, numImages, (num / 10 % 10) * charHeight, 0, charHeight, charWidth);
            else i = -(4 * padding);

            drawClippedImage((number + (4 * padding)) + i, yTop, numImages, (num % 10) * charHeight, 0, charHeight, charWidth);
        }
        else { // byt != 0 以 xCenter 為右緣，由個位數向左逐位繪製
            // Draws up to six digits, ones first. For num = 42, padding = 8, xCenter = 100, the
            // ones go at 92 and the tens at 84. Values above 999999 show only their last six
            // digits.
            drawClippedImage(number - padding, yTop, numImages, (num % 10) * charHeight, 0, charHeight, charWidth);
            if(num > 9       ) drawClippedImage(number - (2 * padding), yTop, numImages, (num / 10 % 10) * charHeight, 0, charHeight, charWidth);
            if(num > 99      ) drawClippedImage(number - (3 * padding), yTop, numImages, (num / 100 % 10) * charHeight, 0, charHeight, charWidth);
            if(num > 999     ) drawClippedImage(number - (4 * padding), yTop, numImages, (num / 1000 % 10) * charHeight, 0, charHeight, charWidth);
            if(num > 9999    ) drawClippedImage(number - (5 * padding), yTop, numImages, (num / 10000 % 10) * charHeight, 0, charHeight, charWidth);
            if(num > 99999   ) drawClippedImage(number - (6 * padding), yTop, numImages, (num / 100000 % 10) * charHeight, 0, charHeight, charWidth);
        }
    }

    /**
     * angle is an index 0 to 7 into the Sprite transforms, not degrees. Any other value leaves
     * transform at 0, which is TRANS_NONE.
     */
    public void drawImageRotated(Image img, int x, int y, int anchor, int angle)
    {
        if (img == null) return;

        int transform = 0;
        if (angle == 0) {
            transform = Sprite.TRANS_NONE;
            g.drawImage(img, x, y, anchor);

        } else if (angle == 1) {
            transform = Sprite.TRANS_MIRROR;

        } else if (angle == 2) {
            transform = Sprite.TRANS_ROT90;

        } else if (angle == 3) {
            transform = Sprite.TRANS_ROT180;

        } else if (angle == 4) {
            transform = Sprite.TRANS_ROT270;

        } else if (angle == 5) {
            transform = Sprite.TRANS_MIRROR_ROT90;

        } else if (angle == 6) {
            transform = Sprite.TRANS_MIRROR_ROT180;

        } else if (angle == 7) {
            transform = Sprite.TRANS_MIRROR_ROT270;
        }
        g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor);
    }

    /**
     * Draws the j by k image region relative to an anchor point, at (screenX - x, screenY - y).
     * Angles above 7 are ignored.
     */
    public void drawImageAnchored(Image img, int x, int y, int j, int k, int angle, int screenX, int screenY, int anchor)
    {
        if ((img == null) || (angle > 7)) return;
        int cx = 0;
        int cy = 0;

        // cx and cy are the offsets from the anchor point to the region's top-left corner. An
        // unlisted anchor keeps 0, 0, which is top-left. For TOP|HCENTER with j = 24, the region
        // starts 12 px left of the point.
        switch (anchor) {
            case Graphics.LEFT | Graphics.TOP:
                cx = 0;
                cy = 0;
                break;
            case Graphics.TOP | Graphics.HCENTER:
                cx = j / 2;
                cy = 0;
                break;
            case Graphics.RIGHT | Graphics.TOP:
                cx = j;
                cy = 0;
                break;
            case Graphics.LEFT | Graphics.VCENTER:
                cx = 0;
                cy = k / 2;
                break;
            case Graphics.RIGHT | Graphics.VCENTER:
                cx = j / 2;
                cy = k / 2;
                break;
            case Graphics.LEFT | Graphics.BOTTOM:
                cx = 0;
                cy = k;
                break;
            case Graphics.BOTTOM | Graphics.VCENTER:
                cx = j;
                cy = k / 2;
                break;
            case Graphics.RIGHT | Graphics.BOTTOM:
                cx = j;
                cy = k;
                break;
            case Graphics.BOTTOM | Graphics.HCENTER:
                cx = j / 2;
                cy = k;
                break;
            default: break;
        }
        int x1 = (screenX - x) - cx;
        int y1 = (screenY - y) - cy;
        // The clip limits drawing to the j by k box. The image is passed anchor 0, which MIDP
        // treats as TOP|LEFT, because cx and cy already applied the anchor.
        g.setClip(x1, y1, j, k);
        drawImageRotated(img, x1, y1, 0, angle);
        g.setClip(0, 0, 176, 220);
    }

    /**
     * Acts only on an idle enemy (state 0). When rollChance on its aggression returns 1, the enemy
     * turns to the player and picks an action; otherwise it moves.
     */
    void tryAttack(int n)
    {
        if (actors[n].state == 0) {
            if (rollChance(actors[n].aggression) == 1) {
                faceTarget(n);
                updateEnemyBehavior(n);
            } else moveEnemy(n);
        }
    }

    void updateEnemyAI(int n)
    {
        // State 4 is the grab state set below. An enemy in it gets no AI until its state changes.
        if (actors[n].state == 4) return;

        if (actors[n] != null) {
            // Only types 0 to 19 with state at most 100 get AI. A state above 100 is skipped,
            // which case 6 relies on when it reuses actors[0].
            if (actors[n].type >= 0 && actors[n].state <= 100 && actors[n].type < 20 ) {
                if (actors[n].type >= 13 && actors[n].type < 18 )
                    return;

                // No enemy makes a decision while the player is casting.
                if (player.isCasting)
                    return;
                switch (actors[n].type) {
                    case 0:
                        // Counter for type 0: only while the player is in state 7 at shared frame
                        // 18 or 19, and 46 to 69 px away horizontally.
                        if (player.state == 7 &&
                                frameIndex < 20 && frameIndex > 17 &&
                                Math.abs(player.playerX - actors[n].posX) > 45
                                && Math.abs(player.playerX - actors[n].posX) < 70 && actors[n].state != 9)
                        {
                            if (rollChance(60) == 1) {
                                actors[n].state = 9;
                                actors[n].frameIndex = 3;
                                actors[n].baseX = 2;
                                actors[n].alive = 2;
                                actors[n].attack = 9;
                                player.state = 24;
                                // frameIndex is reset to 0 so the player's new state starts from
                                // its first frame.
                                frameIndex = 0;
                            } else {
                                moveEnemy(n);
                                tryAttack(n);
                            }
                        } else {
                            moveEnemy(n);
                            tryAttack(n);
                        }
                        break;
                    case 7:
                        // attackCount2 must be nonzero for type 7, because animState is divided by
                        // it without the + 1 that types 4 and 5 add. A zero throws
                        // ArithmeticException; the same holds for type 2 below.
                        if (actors[n].state < 3 && ((actors[n].animState / actors[n].attackCount2) > 3)) {
                            if (Math.abs(player.playerX - actors[n].posX) < 35) {
                                // The grab snaps the enemy onto the player's X and puts both into
                                // held states: enemy 4, player 3.
                                actors[n].posX = player.playerX;
                                actors[n].state = 4;
                                actors[n].frameIndex = 0;
                                player.state = 3;
                                frameIndex = 0;
                            } else updateEnemyAttackState(n);
                        } else updateEnemyAttackState(n);
                        break;
                    case 3:
                        // For type 3, slot 3 starts state 21 only when it is more than 130 px from
                        // the player, on screen (posX - cameraX strictly between 0 and 176) and
                        // facing the player.
                        if (n == 3) {
                            if (Math.abs(player.playerX - actors[n].posX) > 200)
                                updateEnemyAttackState(n);
                            else if (Math.abs(player.playerX - actors[n].posX) > 130
                                    && (actors[n].posX - cameraX) > 0 && (actors[n].posX - cameraX) < 176
                                    && ((actors[n].posX > player.playerX && actors[n].facing == 1)
                                    || (actors[n].posX < player.playerX && actors[n].facing == 0))) {
                                if (rollChance(5) == 1 && actors[n].state == 0 ) {
                                    actors[n].state = 21;
                                    actors[n].frameIndex = 0;
                                } else {
                                    if (actors[n].state != 21 && actors[n].state != 6)
                                        actors[n].state = 0;
                                }
                            } else if (actors[n].state != 21 && actors[n].state != 6)
                                updateEnemyAttackState(n);
                        } else updateEnemyAttackState(n);
                        break;
                    case 5:
                        if (n == 3) {
                            if (Math.abs(player.playerX - actors[n].posX) > 200)
                                tryAttack(n);
                            else if (Math.abs(player.playerX - actors[n].posX) > actors[n].aggroRange
                                    && (actors[n].posX - cameraX) > 0 && (actors[n].posX - cameraX) < 176) {
                                if (rollChance(5) == 1 && actors[n].state == 0) {
                                    actors[n].state = 21;
                                    actors[n].frameIndex = 0;
                                } else {
                                    if (actors[n].state != 21 && actors[n].state != 6)
                                        actors[n].state = 0;
                                }
                            } else if (actors[n].state != 21 && actors[n].state != 6)
                                tryAttack(n);
                        } else {
                            if (actors[n].state == 7) {
                                // A holding enemy (state 7) lets go once animState / (attackCount2
                                // + 1) drops below 2. It returns to state 5 one pixel above
                                // groundY.
                                if ((actors[n].animState / (actors[n].attackCount2 + 1)) < 2) {
                                    actors[n].state = 5;
                                    actors[n].frameIndex = 0;
                                    actors[n].attackOffset = 1;
                                    actors[n].posY = groundY - actors[n].attackOffset;
                                }
                            } else {
                                if ((actors[n].state == 5 || actors[n].state == 9)
                                        && (actors[n].animState / (actors[n].attackCount2 + 1)) > 2
                                        && player.state != 23 && Math.abs(player.playerX - actors[n].posX) < 40) {
                                    if (actors[n].facing == player.facing) {
                                        // 1 - facing * 2 turns facing 0 into +1 and facing 1 into
                                        // -1. The enemy goes 8 px ahead of a player facing the
                                        // same way, or 3 px when they face each other; a player
                                        // facing 0 at X 100 gives 108 or 103.
                                        actors[n].posX = player.playerX + 8 * (1 - (player.facing * 2));
                                    } else {
                                        actors[n].posX = player.playerX + 3 * (1 - (player.facing * 2));
                                    }
                                    // While holding, the enemy is raised 6 px above the player's
                                    // Y.
                                    actors[n].posY = player.playerY - 6;
                                    actors[n].state = 7;
                                    actors[n].frameIndex = 0;
                                    player.state = 23;
                                    frameIndex = 0;
                                } else
                                    if (actors[n].state != 7) tryAttack(n);
                            }
                        }
                        break;
                    case 2:
                        if ((actors[n].state == 5 || actors[n].state == 9)
                                && (actors[n].animState / actors[n].attackCount2) > 3
                                && Math.abs(player.playerX - actors[n].posX) < 40 ) {
                            actors[n].posX = player.playerX;
                            actors[n].state = 4;
                            actors[n].frameIndex = 5;
                            player.state = 3;
                            frameIndex = 0;
                        } else tryAttack(n);
                        break;
                    case 6:
                        if (n == 3) {
                            if (Math.abs(player.playerX - actors[n].posX) > 200)
                                tryAttack(n);
                            else if (Math.abs(player.playerX - actors[n].posX) > actors[n].aggroRange
                                    && (actors[n].posX - cameraX) > 0 && (actors[n].posX - cameraX) < 176) {
                                // Slot 3 of type 6 brings actors[0] back only when its state is
                                // above 100, which this AI skips. actors[0] restarts at state 0
                                // with attackCount2 copied from its animState.
                                if (rollChance(5) == 1 && actors[n].state == 0 && actors[0].state > 100) {
                                    actors[n].state = 6;
                                    actors[n].frameIndex = 0;
                                    actors[0].state = 0;
                                    actors[0].attackCount2 = actors[0].animState;
                                    // Places actors[0] 70 px in front of the summoner: posX 200
                                    // facing 0 gives 270, and facing 1 gives 130.
                                    actors[0].posX = actors[n].posX + (1 - 2 * actors[n].facing) * 70;
                                } else {
                                    if (actors[n].state != 21 && actors[n].state != 6)
                                        tryAttack(n);
                                }
                            } else {
                                if (actors[n].state != 21 && actors[n].state != 6)
                                    tryAttack(n);
                            }
                        } else tryAttack(n);
                        break;
                    case 8:
                        if (actors[n].state == 3 && rollChance(5) == 1) {
                            actors[n].state = 6;
                            actors[n].frameIndex = 0;
                        } else if (actors[n].state == 0) {
                            if (rollChance(actors[n].aggression) == 1) {
                                faceTarget(n);
                                if (actors[n].state != 6) {
                                    if (rollChance(3) == 1 && actors[n].state == 0
                                            && Math.abs(player.playerX - actors[n].posX) > actors[n].aggroRange) {
                                        actors[n].state = 6;
                                        actors[n].frameIndex = 0;
                                    } else updateEnemyBehavior(n);
                                }
                            } else moveEnemy(n);
                        }
                        break;
                    case 9:
                        // When the player is within 50 px and near a screen edge (X under 50 or
                        // over screenWidth - 50, i.e. 302), the enemy moves away. It uses state 2
                        // with facing 0 or state 1 with facing 1, the same pairing moveEnemy uses.
                        if ((Math.abs(player.playerX - actors[n].posX) < 50) && actors[n].state != 5 && actors[n].state != 9 && actors[n].state != 6) {
                            if (player.playerX < 50) {
                                actors[n].facing = 0;
                                actors[n].state = 2;
                            } else if (player.playerX > (screenWidth - 50)) {
                                actors[n].facing = 1;
                                actors[n].state = 1;
                            } else moveEnemy(n);
                        } else {
                            if (actors[n].state == 0) {
                                faceTarget(n);
                                // Distance bands: 101 to 149 px may start state 6, while 146 to
                                // 209 or under 100 px may start state 5. At 146 to 149 px, state 6
                                // is tried first.
                                if (rollChance(5) == 1 && Math.abs(player.playerX - actors[n].posX) > 100 && Math.abs(player.playerX - actors[n].posX) < 150 ) {
                                    actors[n].state = 6;
                                    actors[n].frameIndex = 0;
                                } else if (rollChance(5) == 1 &&
                                        ((Math.abs(player.playerX - actors[n].posX) > 145 && Math.abs(player.playerX - actors[n].posX) < 210)
                                                || Math.abs(player.playerX - actors[n].posX) < 100)) {
                                    actors[n].state = 5;
                                    actors[n].frameIndex = 0;
                                }
                                // moveEnemy only acts on state 0 with frameIndex 0, so a state
                                // just set above is left as is.
                                moveEnemy(n);
                            } else {
                                moveEnemy(n);
                                tryAttack(n);
                            }
                        }
                        break;
                    case 10:
                        if (actors[n].state == 0 && Math.abs(player.playerX - actors[n].posX) < 100) {
                            faceTarget(n);
                            if (rollChance(5) == 1) {
                                actors[n].state = 6;
                                actors[n].frameIndex = 0;
                            } else moveEnemy(n);
                        } else {
                            moveEnemy(n);
                            tryAttack(n);
                        }
                        break;
                    case 11:
                        if (rollChance(actors[n].aggression) == 1) {
                            // Player states 10 to 16 force this enemy back to idle with damage
                            // cleared.
                            if (player.state < 10 || player.state >= 17) {
                                if (Math.abs(player.playerX - actors[n].posX) < 75) {
                                    // Within 75 px, the enemy advances one step per roll through
                                    // states 5, 6 and 7.
                                    if (actors[n].state == 5 && rollChance(70) == 1) {
                                        actors[n].state = 6;
                                    } else if (actors[n].state == 6 && rollChance(50) == 1) {
                                        actors[n].state = 7;
                                    } else if (actors[n].state == 0 && rollChance(80) == 1) {
                                        faceTarget(n);
                                        actors[n].state = 5;
                                        actors[n].damage = 0;
                                        actors[n].frameIndex = 0;
                                    } else if (actors[n].state == 21 || !(actors[n].posX < 50 || actors[n].posX > (screenWidth - 50))) {
                                        if (actors[n].state == 0) {
                                            actors[n].state = 16;
                                            actors[n].frameIndex = 0;
                                        }
                                    } else {
                                        actors[n].state = 21;
                                        actors[n].frameIndex = 0;
                                        actors[n].posY = groundY;
                                    }
                                } else {
                                    if (actors[n].state != 21 && actors[n].state == 0 && rollChance(5) == 1) {
                                        faceTarget(n);
                                        actors[n].state = 21;
                                        actors[n].frameIndex = 0;
                                    } else moveEnemy(n);
                                }
                            } else {
                                actors[n].state = 0;
                                actors[n].damage = 0;
                                actors[n].frameIndex = 0;
                            }
                        } else moveEnemy(n);
                        break;
                    case 18:
                        updateEnemyPatrol(n);
                        break;
                    case 4:
                        if ((actors[n].state == 5 || actors[n].state == 9)
                                && (actors[n].animState / (actors[n].attackCount2 + 1)) > 3
                                && Math.abs(player.playerX - actors[n].posX) < 30 ) {
                            actors[n].posX = player.playerX;
                            actors[n].state = 4;
                            actors[n].frameIndex = 0;
                            player.state = 3;
                            frameIndex = 0;
                            break;
                        }
                        // 未觸發抓取時，落入 case 1 的共用處理
                    case 1:
                        // Type 4 also reaches here after a failed grab. The counter branch below
                        // tests type == 1, so it applies only to type 1.
                        if (n == 3) {
                            if (Math.abs(player.playerX - actors[n].posX) > 90
                                    && (actors[n].posX - cameraX) > 0 && (actors[n].posX - cameraX) < 176) {
                                // Slot 3 enters state 21 only when attackCount2 is positive.
                                if (rollChance(5) == 1 && actors[n].state == 0 && actors[n].attackCount2 > 0) {
                                    actors[n].state = 21;
                                    actors[n].frameIndex = 0;
                                } else if (actors[n].state != 21 && actors[n].state != 6) {
                                    actors[n].state = 0;
                                } else tryAttack(n);
                            } else if (actors[n].state != 21 && actors[n].state != 6)
                                tryAttack(n);
                        } else if (frameIndex == 1 && actors[n].type == 1 && player.state == 8
                                && Math.abs(player.playerX - actors[n].posX) > 65 && Math.abs(player.playerX - actors[n].posX) < 85
                                && actors[n].state != 9) {
                            faceTarget(n);
                            actors[n].state = 9;
                            actors[n].frameIndex = 0;
                            actors[n].baseX = 2;
                            actors[n].alive = 2;
                            actors[n].attack = 9;
                            player.state = 25;
                            frameIndex = 0;
                        } else tryAttack(n);
                        break;
                    case 12:
                        updateEnemyAttackState(n);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    void faceTarget(int n)
    {
        // Equal X keeps the current facing; 0 faces right and 1 faces left.
        if (actors[n].posX < player.playerX) actors[n].facing = 0;
        else if (actors[n].posX > player.playerX) actors[n].facing = 1;
    }

    /**
     * Chooses the next movement state for an idle enemy on frame 0. Any other state or frame is
     * left alone.
     */
    void moveEnemy(int n)
    {
        int cx = 0;
        int centerX = 0;

        // When rollChance on attackCount returns 0, the enemy skips this tick.
        if (rollChance(actors[n].attackCount) == 0) return;

        if (actors[n].state == 0 && actors[n].frameIndex == 0) {
            cx = player.playerX;

            // attack 3 may start an attack: state 5 for type 11, else state 9. attack 5 or 9
            // always goes to state 16.
            if (actors[n].attack == 3 && rollChance(50) == 1) {
                if (actors[n].type == 11)
                    actors[n].state = 5;
                else
                    actors[n].state = 9;
                actors[n].frameIndex = 0;
            } else if (actors[n].attack == 5 || actors[n].attack == 9) {
                actors[n].state = 16;
                actors[n].frameIndex = 0;
            } else if (countEnemies <= 1) {
                // Far away means more than fallSpeed + 20 px; with fallSpeed 6, that is beyond 26
                // px.
                if (Math.abs((actors[n].posX - cx)) > (actors[n].fallSpeed + 20)) {
                    // Past screenWidth minus half its width, the enemy always turns back (state
                    // 1). Otherwise rollChance(60) picks walking right (state 2) or state 16.
                    if (actors[n].posX > (screenWidth - (actors[n].width / 2))) {
                        actors[n].state = 1;
                        actors[n].frameIndex = 0;
                    } else if (rollChance(60) == 1) {
                        actors[n].state = 2;
                        actors[n].frameIndex = 0;
                    } else {
                        actors[n].state = 16;
                        actors[n].frameIndex = 0;
                    }
                    actors[n].frameIndex = 0;
                } else if (actors[n].posX > cx && (actors[n].posX - cx) < ((player.width + actors[n].width) / 2)
                        || (actors[n].posX < cx && Math.abs(actors[n].posX - cx) < ((player.width + actors[n].width) / 2))) {
                    // Contact range is half the sum of both widths, so widths 30 and 20 give 25
                    // px. Only an enemy at least 15 px inside both screen edges adds to
                    // countEnemies when it commits; near an edge it commits without counting.
                    if ((actors[n].posX <= (screenWidth - (actors[n].width / 2)) - 15) && (actors[n].posX >= (actors[n].width / 2) + 15)) {
                        if (rollChance(actors[n].aggression) == 0) {
                            actors[n].state = 16;
                        } else {
                            actors[n].damage++;
                            actors[n].state = 0;
                            countEnemies++;
                        }
                    } else if (rollChance(actors[n].aggression) == 0) {
                        actors[n].state = 16;
                    } else {
                        actors[n].damage++;
                        actors[n].state = 0;
                    }
                    actors[n].frameIndex = 0;
                } else if ((actors[n].posX + actors[n].fallSpeed) <= cx) {
                    actors[n].facing = 0;
                    actors[n].state = 2;
                    actors[n].frameIndex = 0;
                } else if ((actors[n].posX - actors[n].fallSpeed) > cx) {
                    actors[n].facing = 1;
                    actors[n].state = 1;
                    actors[n].frameIndex = 0;
                } else {
                    // Within fallSpeed but outside contact range, the enemy stays idle, commits
                    // and adds to countEnemies.
                    if (Math.abs(actors[n].posX - cx) > ((player.width + actors[n].width) / 2) &&
                            Math.abs(actors[n].posX - cx) <= actors[n].fallSpeed) {
                        actors[n].state = 0;
                        actors[n].damage++;
                        countEnemies++;
                    }
                }
            }
        }
    }
}
