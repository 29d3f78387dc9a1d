import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas implements Runnable {

    static final byte STATE_ATTACK = 11;
    static final byte JUMP = 13;
    static final byte KNOCKDOWN = 27;
    static final byte GUARD = 2;

    Graphics g;               // 画笔
    Image[] Image_hero = new Image[44];   // 主角图片资源

    Image[] Image_Menu2 = new Image[12];
    Image[] Image_skill = new Image[4];
    int frameIndex;
    int gameState;
    int cost;

    int autoMode = 1;
    int enemyCount = 4;          //敌人的个数
    int screenWidth = 352;
    public GameState player;                   //游戏主角
    public Monster[] actors = new Monster[4];  //怪物数组对象
    int anchor = Graphics.BOTTOM | Graphics.HCENTER;   // 绘图锚点
    int groundY = 160;                   //地面的高度
    byte gameMode;
    int cursor = 0;

    int cameraX = 0;    //游戏镜头的X坐标
    byte dialogIndex = 0;
    int[] counters = new int[20];             // 计数
    int[] hitCounts = new int[4];
    int comboState = 0;
    int anchorX = 0;
    byte animPhase = 0;
    int dashCharge = 0;
    int[] levelThresholds = {15, 20, 30, 15, 35, 50, 10, 30, 50, 15, 30, 45, 10, 20, 40, 10, 20, 30, 20, 20, 20, 20, 20, 20};   //各技能各等级的消耗
    byte currentSkill = -1;    // 当前的技能
    int[][] effects2 = new int[32][3];
    final byte[] ringSizes = {8, 15, 35};

    int timer;
    byte attackState = 0;
    final byte[] actorSpriteIds = {0, 1, 1, 2, 3, 4, 4, 4, 5, 6, 7, 8, 8, 8, 8, 9, 0, 10, 18, 11, 12, 13, 14, 15, 16, 17};   //主角状态对应的动作数据序号
    byte[][] actorFrameData;   //每帧 9 个字节的动作数据


    class Frame {
        int left;
        int top;
        int width;
        int height;
        int index;
        int duration;
        Image image;
    }

    class Monster {
        int posX;
        int posY;
        int facing;
        int state;
        int attack;
        int attackCount2;
        int animState;
        int type;                //-1 表示不存在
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


    /**
     * Plays one tick of the hero animation. Each frame in actorFrameData is 9 bytes: 0 body image,
     * 1 x step, 2 y delta, 3 turn flag, 4 weapon image, 5/6 weapon attach point, 7 weapon flip, 8
     * weapon layer.
     */
    protected void updateAnimation() {       // 按主角状态播放并绘制一帧动画
        int flip = 0;   			    //玩家的反转
        int spare1 = 0;
        int spare2 = 0;
        int frame = this.frameIndex;   //切换为帧序号
        int extraOffset = 0;          //额外的偏移

        // In state 26 the sprite is cropped 2 px shorter each tick for 25 ticks, then only
        // monsters are drawn.
        if (player.state == 26) {
            if (this.frameIndex < 25) {
                drawImageRotated(this.Image_hero[27], player.playerX - cameraX, this.groundY, this.anchor, 0);   //这个是影子
                g.drawRegion(Image_hero[32], 0, 0, Image_hero[32].getWidth(), Image_hero[32].getHeight() - this.frameIndex * 2, player.facing * 2, player.playerX - cameraX, this.groundY, this.anchor);
                this.frameIndex++;
            }
            //绘制怪物
            for (int i = 0; i < enemyCount; i++) {
                updateActor2(i);
            }
            return;
        }
        if (player.state == 8 && autoMode == 0)    //手动模式下处于跑步状态时偏移量为8
            extraOffset = 8;
        byte id = actorSpriteIds[player.state];   //根据状态获取对应的动作
        int frameCount;
        if (player.state == 5) {
            frameCount = 5;
        } else if (player.state == 6) {
            frameCount = 17;
        } else if (player.state == 11) {
            frameCount = 7 + this.animPhase * 5;
            frame = 0;
        } else if (player.state == 12) {
            frameCount = 5 + this.animPhase * 9;
            frame = 0;
        } else if (player.state == 13) {
            // animPhase must be 1 or more here and in state 14; ringSizes allows only 1 to 3.
            frameCount = this.spawnPatterns[this.animPhase - 1].length / 3;
            frame = 0;
        } else if (player.state == 14) {
            frameCount = ringSizes[this.animPhase - 1];
            frame = 0;
        } else {
            frameCount = this.actorFrameData[id].length / 9;
        }
        // A turn flag of -1 toggles facing on every tick that reads it, which is every tick when
        // frame is pinned to 0.
        if (this.actorFrameData[id][9 * frame + 3] == -1)
            player.facing = (player.facing + 1) % 2;   //这个可以理解为转向效果

        int attachX = actorFrameData[id][9 * frame + 5];  //获取附加的点X
        byte attachY = actorFrameData[id][9 * frame + 6]; //获取附加的点

        // maxHp is the hero's drawn y; the per-frame delta accumulates until the animation ends
        // and it is reset to anchorX.
        player.maxHp += actorFrameData[id][9 * frame + 2];
        // The clamp uses the position from before this tick's step, so one step can still cross
        // the edge; gameState 19 lifts the right limit.
        if (player.playerX < player.r / 2)
            player.playerX = player.r / 2;
        else if (player.playerX > screenWidth - player.r / 2 && this.gameState != 19)
            player.playerX = screenWidth - player.r / 2;
        if (player.facing == 0) {    //判断方向
            player.playerX = player.playerX + actorFrameData[id][9 * frame + 1] + extraOffset;
        } else {
            player.playerX = player.playerX - actorFrameData[id][9 * frame + 1] - extraOffset;
            flip = 1;     //反转
            // Mirrors the weapon attach point when facing left.
            attachX = 0 - attachX;
        }
        // A y above anchorX means the hero is airborne, so the shadow stays on the ground line.
        if (player.maxHp < player.anchorX) {   //画影子
            drawImageRotated(this.Image_hero[27], player.playerX - cameraX, player.anchorX, this.anchor, 0);
        } else if (this.actorFrameData[id][9 * frame + 0] == 6 || this.actorFrameData[id][9 * frame + 0] == 29) {
            drawImageRotated(this.Image_hero[27], player.playerX + (1 - 2 * player.facing) * 6 - cameraX, player.anchorX, this.anchor, 0);
        }
        //画怪物
        for (int i = 0; i < enemyCount; i++) {
            updateActor2(i);
        }
        this.drawPlayerSprites(0);
        // Layer byte 1 draws the weapon before the body, 0 after it; no weapon while
        // baseStats[cursor] is -1.
        if (this.actorFrameData[id][9 * frame + 8] == 1 && player.isMoving && player.baseStats[this.cursor] > -1) {   //武器画在主角后面
            drawImageRotated(
                    this.Image_hero[this.actorFrameData[id][9 * frame + 4]] 				   //武器动画的图片ID
                    , player.playerX + attachX - cameraX, player.maxHp + attachY, this.anchor, (flip + actorFrameData[id][9 * frame + 7]) % 2);
        }
        drawImageRotated(this.Image_hero[this.actorFrameData[id][9 * frame + 0]]              //主角基础动画图片ID
                , player.playerX - cameraX, player.maxHp, this.anchor, flip);


        if (this.actorFrameData[id][9 * frame + 8] == 0 && player.isMoving && player.baseStats[this.cursor] > -1) {     //武器画在主角前面
            drawImageRotated(this.Image_hero[this.actorFrameData[id][9 * frame + 4]]               //武器动画的图片ID
                    , player.playerX + attachX - cameraX, player.maxHp + attachY, this.anchor, (flip + actorFrameData[id][9 * frame + 7]) % 2);
        }
        this.drawPlayerSprites(1);
        this.drawActor(0, 2);
        this.frameIndex++;

        if (player.isCasting) {
            player.combo++;
            // Casting lasts 50 ticks per equipSlots[6] level, e.g. level 2 gives 100 ticks.
            if (player.combo >= 50 * player.equipSlots[6]) {
                player.combo = 0;
                player.isMoving = true;
                player.isCasting = false;
                this.loadImageSet(this.Image_hero, "Hero", 0, 5, 0);
            }
        }
        if (this.frameIndex >= frameCount) {       //动画播放完状态处理
            this.frameIndex = 0;
            if (player.state == 9) {
                player.state = 8;
                // Returns to running at the saved frame; the early return keeps dashCharge from
                // being cleared.
                this.frameIndex = this.dashCharge;
                return;
            } else if (player.state == 21) {
                player.maxHp = player.anchorX;
                loadSkill(player.direction);
                if (player.isCasting && player.direction != 6) {
                    player.isMoving = true;
                    player.isCasting = false;
                    player.combo = 0;
                } else if (!player.isCasting && player.direction == 6) {
                    player.isMoving = false;
                    player.isCasting = true;
                    player.combo = 0;
                    player.state = 0;
                }
                if (player.direction == 2) {
                    spawnEffects(this.animPhase - 1, player.playerX + 90 * (1 - player.facing * 2), player.maxHp);
                }
                if (player.direction != 6)
                    player.state = 10 + player.direction;
                // Cost index is direction * 3 + animPhase - 1; direction 1 at phase 2 reads index
                // 4, costing 35. Levels 4 and above cost nothing.
                if (player.equipSlots[player.direction] < 4)
                    player.numItems -= this.levelThresholds[player.direction * 3 + this.animPhase - 1];
            } else if (((this.gameState == 9) || (this.gameState == 16) || (this.gameState == 8))
                    && autoMode == 0) {
                player.state = 1;
                player.maxHp = player.anchorX;
            } else {
                player.state = 0;
                player.maxHp = player.anchorX;
            }
            this.dashCharge = 0;
        }
    }

    void loadSkill(int skill) {   //切换技能图片资源
        byte[] skillWidths = {6, 3, 6, 8, 2, 4, 6, 7};      //各技能的图片数量
        // Reloading is skipped for a skill already loaded, or for skill 6 while already casting.
        if (((skill != 6) && (this.currentSkill == skill)) || ((skill == 6) && player.isCasting)) {
            return;      //相同的技能将返回
        }
        // Clears slots 33 to 42; the last slot is kept.
        for (int i = 33; i < this.Image_hero.length - 1; i++)          //释放旧的技能图片
        {
            this.Image_hero[i] = null;
        }
        // isCasting becomes true for every skill except 6.
        if ((player.isCasting = (skill != 6))) {
            this.loadImageSet(this.Image_hero, "Hero", 0, 6, 0);
        }
        if (skill == 6) {
            this.loadImageSet(this.Image_hero, "skill" + skill, 0, 5, 0);
        } else {
            this.loadImageSet(this.Image_hero, "skill" + skill, 33, 33 + skillWidths[player.direction] - 1, 0);
        }
        // Skill 5 also loads four skill7 images right after its own, e.g. slots 37 to 40.
        if (skill == 5)
            this.loadImageSet(this.Image_hero, "skill7", 33 + skillWidths[5], 33 + skillWidths[5] + 3, 2);
        this.currentSkill = ((byte) skill);
    }

    int findNearestEnemy() {   //自动锁定最近的
        int nearest = -1;
        int nearestX = 500;
        if (player.facing == 1) nearestX = 0;
        for (int i = 0; i < this.enemyCount; i++) {

            // Multiplying by (1 - 2 * facing) flips the sign when facing left, so one set of
            // comparisons means "ahead of the hero and nearer" both ways; 500 and 0 are the far
            // starting bounds. Returns -1 when no living enemy ahead is within 176 px of the
            // camera.
            if ((actors[i].posX * (1 - 2 * player.facing) >= player.playerX * (1 - 2 * player.facing))
                    && (actors[i].type != -1)
                    && (actors[i].state <= 100)
                    && (actors[i].posX - this.cameraX) >= 0 && (actors[i].posX - this.cameraX) <= 176
                    && (actors[i].posX * (1 - 2 * player.facing) < nearestX * (1 - 2 * player.facing)))   //确保敌人符合条件
            {    //选择距离英雄最近的敌人
                nearestX = actors[i].posX;
                nearest = i;
            }
        }
        return nearest;
    }

    void spawnEffects(int kind, int x, int y) {
        int count = 0;        //特效数量
        int dir = 1;
        int baseX = x;
        int baseY = y;
        if (player.facing != 0) dir = -1;
        // A negative kind spawns nothing.
        if (kind == 0)
            count = 1;
        else if (kind == 1)
            count = 5;
        else if (kind > 1)
            count = 16;
        if (this.findNearestEnemy() > -1) {   //有目标时以目标的坐标为基准
            baseX = this.actors[this.findNearestEnemy()].posX;
            baseY = this.actors[this.findNearestEnemy()].posY;
        }
        for (int k = 0; k < count; k++) {
            // Offsets are pairs, mirrored by facing and taken relative to anchorX.
            this.effects2[k][0] = (this.spawnOffsets[2 * k] - player.anchorX) * dir + baseX;
            this.effects2[k][1] = this.spawnOffsets[2 * k + 1] - player.anchorX + baseY;
            this.effects2[k][2] = 1;
        }
    }

    void moveEffects() {    //移动特效并检测命中
        int stepX = 20;
        int stepY = 20;
        int dir = 1;
        if (player.facing != 0) dir = -1;
        // Effect state: 1 flying, 2 to 5 fade frames, 6 and 0 inactive.
        for (int effect = 0; effect < 32; effect++) {
            if (this.effects2[effect][2] == 1) {     //飞行中的特效
                // Drift uses the hero's current facing, not the facing at spawn.
                this.effects2[effect][0] = this.effects2[effect][0] + stepX * dir;
                this.effects2[effect][1] = this.effects2[effect][1] + stepY;
                for (int enemy = 0; enemy < this.enemyCount; enemy++) {
                    if ((Math.abs(this.effects2[effect][0] - this.actors[enemy].posX) < (15 + this.actors[enemy].width / 2))
                            && (Math.abs(this.effects2[effect][1] - this.actors[enemy].posY) < (20 + this.actors[enemy].deathTimer / 2))
                            && (this.actors[enemy].type > -1) && (this.actors[enemy].state < 100)) {
                        this.effects2[effect][1] = this.actors[enemy].posY - this.actors[enemy].deathTimer / 2;   //特效停在敌人头顶
                        this.effects2[effect][0] = this.actors[enemy].posX;
                        this.effects2[effect][2] = 2;
                        // This return ends the whole pass, so later effects are not moved this
                        // tick.
                        if (this.actors[enemy].bodyDamage == 2)
                            return;
                        hitMonster(enemy);    //击打怪物
                        // These types are pushed back 7 px against their facing.
                        if (this.actors[enemy].type < 13 || this.actors[enemy].type == 18)
                            this.actors[enemy].posX = this.actors[enemy].posX - (1 - 2 * this.actors[enemy].facing) * 7;
                    }
                }
                // Anything within 20 px of the ground snaps onto it.
                if ((this.effects2[effect][1] >= this.groundY) || (Math.abs(this.effects2[effect][1] - this.groundY) < 20)) {       //落到地面
                    this.effects2[effect][1] = this.groundY;
                    this.effects2[effect][2] = 2;
                }
            } else if ((this.effects2[effect][2] > 1) && (this.effects2[effect][2] < 6)) {    //消失动画的帧
                this.effects2[effect][2]++;
            }
        }
    }

    void drawEffects(int flip) {      //画效果（包括移动、打怪、画子弹）
        if (this.gameState == 18)
            return;
        moveEffects();
        for (int i = 0; i < 32; i++) {
            if (this.effects2[i][2] == 1)
                drawImageRotated(this.Image_hero[33], this.effects2[i][0] - this.cameraX, this.effects2[i][1], this.anchor, flip);
            else if ((this.effects2[i][2] > 1) && (this.effects2[i][2] < 6))
                drawImageRotated(this.Image_hero[33 + this.effects2[i][2] - 1], this.effects2[i][0] - this.cameraX, this.effects2[i][1], this.anchor, 0);
        }
    }
}
