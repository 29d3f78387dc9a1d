import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas implements Runnable {
    static final byte IDLE            = 0;
    int timer;
    int frameIndex;

    /**
     * Sizes bound the image indexes used below, e.g. 33 plus a cloudPattern offset of 4 or 5 gives
     * 37 or 38, within 44.
     */
    Image[] heroImages = new Image[44];
    Image[] comboImages = new Image[17];
    Image[] popupImages = new Image[16];
    Image[] hudImages2 = new Image[12];
    Image[][] tileImages = new Image[21][];
    Image[] effectImages = new Image[16];

    // ---- Game state machine ----
    int gameState;

    int stage = 0;
    int stageIndex;
    int autoMode2;
    int bottomCode;
    int cameraX = 0;

    int enemyCount = 4;
    int screenWidth = 352;

    public GameState player;
    public Actor[] actors = new Actor[4];

    // ---- Animation constants and data ----
    int anchor = 33;
    int anchor2 = 3;
    int groundY = 160;

    byte savedState;
    byte mode2;
    int menuCursor;

    byte dialogIndex = 0;
    int bossPhase = -1;
    int answerCode = 0;

    int[] frameOffsets = { 0, 0, 3, 8, 3, 11, 3, 13, 3, 20, 3, 8, 3, 11, 3, 13 };
    byte animPhase = 0;
    // Triples of [image offset from 33, x offset, y offset]
    final byte[] cloudPattern = {
        4, 50, (byte) 201,
        4, 45, (byte) 176,
        4, 45, (byte) 176,
        5, 16, (byte) 221,
        5, 16, (byte) 221,
        5, 16, (byte) 221
    };
    int collisionCount = 0;
    int bufferedKey;

    class Frame { int left, top, width, height, index, duration; Image image; }

    void drawPlayerSprites(int layer) {
        // dir is +1 when facing is 0 and -1 otherwise. The (1 - 2 * facing) terms below equal dir
        // only while facing is 0 or 1.
        int dir = 1;
        int flip = 0;
        if (player.facing != 0) {
            flip = 1;
            dir = -1;
        }
        if (layer == 1) {
            switch (player.state) {
                case 3:
                    if (frameIndex < 3 && player.mana > 0) {
                        // For frameIndex 0..2 this picks effectImages 1, 1, 2.
                        drawImageRotated(effectImages[1 + frameIndex / 2], player.playerX - cameraX + (1 - 2 * player.facing) * 5, player.maxHp - player.exp / 2, anchor2, flip);
                    }
                    // The badge and the number beside it rise 10 px per frame from maxHp - exp.
                    drawClippedImage(player.playerX - cameraX - 8 - 6, player.maxHp - player.exp - frameIndex * 10, effectImages[0], 80, 0, 11, 10);
                    drawNumber(effectImages[0], player.mana, player.playerX - cameraX - 6, player.maxHp - player.exp - frameIndex * 10, 8, 8, 10, 0);
                    break;
                case 5:
                case 6:
                case 7:
                    if (frameIndex == 1 || frameIndex == 6) {
                        drawImageRotated(heroImages[20], player.playerX - cameraX - 17 * dir, player.maxHp - 13, anchor, flip);
                    } else if (frameIndex == 2 || frameIndex == 7) {
                        drawImageRotated(heroImages[21], player.playerX - cameraX + 40 * dir, player.maxHp - 16, anchor, flip);
                    } else if (frameIndex == 12) {
                        drawImageRotated(heroImages[23], player.playerX - cameraX + 35 * dir, player.maxHp, anchor, flip);
                    } else if (frameIndex == 13) {
                        drawImageRotated(heroImages[24], player.playerX - cameraX + 35 * dir, player.maxHp, anchor, flip);
                    }
                    break;
                case 8:
                    if (frameIndex == 8) {
                        for (int k = 0; k < 4; k++) {
                            // Four sprites sit at x offsets -23, -15, -7, 1, and k % 2 staggers
                            // them 1 px vertically.
                            drawImageRotated(heroImages[28], player.playerX - cameraX + (k * 8 - 23) * dir, player.maxHp + k % 2, anchor, flip);
                        }
                    } else if (frameIndex == 9) {
                        for (int k = 0; k < 4; k++) {
                            // Offsets are -12, -3, 6, 15, drawn 1 to 2 px higher than the frame-8
                            // row.
                            drawImageRotated(heroImages[28], player.playerX - cameraX + (k * 9 - 12) * dir, player.maxHp + k % 2 - 2, anchor, flip);
                        }
                    }
                    break;
                case 9:
                    if (frameIndex == 3) {
                        drawImageRotated(heroImages[23], player.playerX - cameraX + 30 * dir, player.maxHp + 35, anchor, flip);
                    }
                    break;
                case 10:
                    if (frameIndex == 9) {
                        drawImageRotated(heroImages[33], player.playerX - cameraX, player.maxHp, anchor, flip);
                    } else if (frameIndex == 10) {
                        drawImageRotated(heroImages[34], player.playerX - cameraX, player.maxHp + 20, anchor, flip);
                    } else if (frameIndex == 11) {
                        drawImageRotated(heroImages[35], player.playerX - cameraX, player.maxHp, anchor, flip);
                    }
                    break;
                case 11:
                    // animPhase outside 1..3 draws nothing. The guard also keeps animPhase - 1 a
                    // valid row index.
                    if (animPhase > 3 || animPhase < 1) {
                    } else {
                        int baseX = player.playerX;
                        if (animPhase == 3) {
                            // Phase 3 anchors the offsets to the camera and forces dir to 1, so x
                            // is a fixed screen position that is not mirrored, while flip is still
                            // passed to the image.
                            baseX = cameraX; dir = 1;
                        }
                        for (int k = 0; k < cu[animPhase - 1].length / 3; k++) {
                            // The product is taken before the division, so the fall keeps its
                            // precision: frame 5 gives 1800 / 13 = 138.
                            drawImageRotated(heroImages[33 + cu[animPhase - 1][k * 3]], baseX + cu[animPhase - 1][k * 3 + 1] * dir - cameraX, frameIndex * 360 / 13 + cu[animPhase - 1][k * 3 + 2], anchor, flip);
                        }
                    }
                    break;
                case 15:
                    if (animPhase < 1) {
                    } else {
                        // Entries are four bytes per frame. An image index of 0 skips the sprite,
                        // and the fourth byte added modulo 2 toggles the mirror.
                        if (cn[frameIndex * 4] > 0) {
                            drawImageRotated(heroImages[cn[frameIndex * 4]], player.playerX + cn[frameIndex * 4 + 1] * dir - cameraX, player.maxHp + cn[frameIndex * 4 + 2], anchor, (flip + cn[frameIndex * 4 + 3]) % 2);
                        }
                        if (frameIndex >= 21 && frameIndex <= 23) {
                            // Frames 21..23 use heroImages 34..36 and effectImages 1, 1, 2. Here
                            // the mirror is the raw facing, not flip.
                            drawImageRotated(heroImages[34 + frameIndex - 21], player.playerX + 38 * (1 - 2 * player.facing) - cameraX, player.maxHp + 20, anchor2, player.facing);
                            drawImageRotated(effectImages[1 + (frameIndex - 21) / 2], player.playerX + 38 * (1 - 2 * player.facing) - cameraX, player.maxHp + 20, anchor2, player.facing);
                        }
                        if (frameIndex < 10) {
                            for (int k = 0; k < 3; k++) {
                                // frameIndex % 2 shifts the row by 1 px on alternate frames so it
                                // jitters.
                                drawImageRotated(heroImages[28], player.playerX - cameraX + (frameIndex % 2 + k * 8 - 30) * dir, player.maxHp + frameIndex % 2, anchor, flip);
                            }
                        } else if (frameIndex == 27) {
                            for (int k = 0; k < 4; k++) {
                                drawImageRotated(heroImages[28], player.playerX - cameraX + (k * 8 - 23) * dir, player.maxHp + k % 2, anchor, flip);
                            }
                        } else if (frameIndex == 28) {
                            for (int k = 0; k < 4; k++) {
                                drawImageRotated(heroImages[28], player.playerX - cameraX + (k * 9 - 12) * dir, player.maxHp + k % 2 - 2, anchor, flip);
                            }
                        }
                    }
                    break;
                case 18:
                    // Tile 9 shows on frames 1 and 2, tile 8 otherwise. tileImages[10] must be
                    // filled first, since new Image[21][] leaves every row null.
                    int k = 8;
                    if (frameIndex == 1 || frameIndex == 2) {
                        k = 9;
                    }
                    // The mirror is 1 - facing, the opposite of the player's own flip.
                    drawImageRotated(tileImages[10][k], player.playerX + 14 * (1 - 2 * player.facing) - cameraX, player.maxHp, anchor, 1 - player.facing);
                    break;
                case 21:
                    // Frames 1 to 9 build the effect from circles and lines, each offset
                    // multiplied by (1 - 2 * facing) so it mirrors with the player. Frames outside
                    // 1..9 draw nothing.
                    if (frameIndex == 1) {
                        drawCircle(16723916, player.playerX + (1 - 2 * player.facing) * 35 - cameraX, player.maxHp - 37, 70);
                        fillCircleOutlined(16723916, 16777215, player.playerX + (1 - 2 * player.facing) * 10 - cameraX, player.maxHp - 28, 30);
                        fillCircleOutlined(16723916, 16739754, player.playerX + (1 - 2 * player.facing) * 1 - cameraX, player.maxHp - 25, 20);
                        drawImageRotated(effectImages[9], player.playerX + (1 - 2 * player.facing) * 5 - cameraX, player.maxHp - 25, anchor2, player.facing);
                        drawHLine(16777215, player.playerX + (1 - 2 * player.facing) * 1 - cameraX, player.maxHp - 25, 90);
                    } else if (frameIndex == 2) {
                        drawCircle(16723916, player.playerX + (1 - 2 * player.facing) * 35 - cameraX, player.maxHp - 37, 70);
                        fillCircleOutlined(16723916, 16777215, player.playerX + (1 - 2 * player.facing) * 10 - cameraX, player.maxHp - 28, 30);
                        fillCircleOutlined(16723916, 16739754, player.playerX + (1 - 2 * player.facing) * 1 - cameraX, player.maxHp - 25, 20);
                        drawImageRotated(effectImages[10], player.playerX + (1 - 2 * player.facing) * 5 - cameraX, player.maxHp - 25, anchor2, player.facing);
                        drawHLine(16777215, player.playerX + (1 - 2 * player.facing) * 50 - cameraX, player.maxHp - 25, 30);
                        drawHLine(16777215, player.playerX - (1 - 2 * player.facing) * 35 - cameraX, player.maxHp - 25, 30);
                    } else if (frameIndex == 3) {
                        drawCircle(16761566, player.playerX + (1 - 2 * player.facing) * 20 - cameraX, player.maxHp - 37, 40);
                        drawCircle(16711797, player.playerX - (1 - 2 * player.facing) * 17 - cameraX, player.maxHp - 8, 64);
                        fillCircleOutlined(16723916, 16777215, player.playerX + (1 - 2 * player.facing) * 10 - cameraX, player.maxHp - 28, 30);
                        fillCircleOutlined(16723916, 16739754, player.playerX + (1 - 2 * player.facing) * 1 - cameraX, player.maxHp - 25, 20);
                        drawImageRotated(effectImages[9], player.playerX + (1 - 2 * player.facing) * 5 - cameraX, player.maxHp - 25, anchor2, player.facing);
                        drawHLine(16777215, player.playerX + (1 - 2 * player.facing) * 70 - cameraX, player.maxHp - 25, 20);
                        drawHLine(16777215, player.playerX - (1 - 2 * player.facing) * 45 - cameraX, player.maxHp - 25, 20);
                    } else if (frameIndex == 4) {
                        drawCircle(16761566, player.playerX + (1 - 2 * player.facing) * 20 - cameraX, player.maxHp - 37, 40);
                        drawCircle(16711797, player.playerX - (1 - 2 * player.facing) * 17 - cameraX, player.maxHp - 8, 64);
                        fillCircleOutlined(16723916, 16777215, player.playerX + (1 - 2 * player.facing) * 10 - cameraX, player.maxHp - 28, 30);
                        fillCircleOutlined(16723916, 16739754, player.playerX + (1 - 2 * player.facing) * 1 - cameraX, player.maxHp - 25, 20);
                        drawImageRotated(effectImages[9], player.playerX + (1 - 2 * player.facing) * 5 - cameraX, player.maxHp - 25, anchor2, player.facing);
                    } else if (frameIndex == 5) {
                        drawCircle(16761566, player.playerX - (1 - 2 * player.facing) * 5 - cameraX, player.maxHp - 17, 50);
                        fillCircleOutlined(16723916, 16739754, player.playerX + (1 - 2 * player.facing) * 13 - cameraX, player.maxHp - 27, 20);
                        drawImageRotated(effectImages[9], player.playerX + (1 - 2 * player.facing) * 5 - cameraX, player.maxHp - 25, anchor2, player.facing);
                        drawStrokedLine(16777215, player.playerX + (1 - 2 * player.facing) * 50 - cameraX, player.maxHp - 75, player.playerX + (1 - 2 * player.facing) * 25 - cameraX, player.maxHp - 45, 0);
                        drawStrokedLine(16777215, player.playerX - (1 - 2 * player.facing) * 20 - cameraX, player.maxHp - 5, player.playerX - (1 - 2 * player.facing) * 40 - cameraX, player.maxHp + 15, 0);
                    } else if (frameIndex == 6) {
                        drawCircle(16711797, player.playerX + (1 - 2 * player.facing) * 22 - cameraX, player.maxHp - 32, 64);
                        fillCircleOutlined(16723916, 16777215, player.playerX + (1 - 2 * player.facing) * 6 - cameraX, player.maxHp - 20, 30);
                        drawCircle(16761566, player.playerX - (1 - 2 * player.facing) * 5 - cameraX, player.maxHp - 15, 50);
                        fillCircleOutlined(16723916, 16739754, player.playerX + (1 - 2 * player.facing) * 20 - cameraX, player.maxHp - 23, 20);
                        drawImageRotated(effectImages[9], player.playerX + (1 - 2 * player.facing) * 10 - cameraX, player.maxHp - 23, anchor2, player.facing);
                        drawStrokedLine(16777215, player.playerX + (1 - 2 * player.facing) * 67 - cameraX, player.maxHp - 43, player.playerX + (1 - 2 * player.facing) * 37 - cameraX, player.maxHp - 30, 0);
                        drawStrokedLine(16777215, player.playerX - (1 - 2 * player.facing) * 23 - cameraX, player.maxHp - 10, player.playerX - (1 - 2 * player.facing) * 50 - cameraX, player.maxHp + 0, 0);
                    } else if (frameIndex == 7) {
                        drawCircle(16711797, player.playerX + (1 - 2 * player.facing) * 17 - cameraX, player.maxHp - 23, 64);
                        fillCircleOutlined(16723916, 16739754, player.playerX + (1 - 2 * player.facing) * 4 - cameraX, player.maxHp - 22, 20);
                        drawImageRotated(effectImages[9], player.playerX + (1 - 2 * player.facing) * 22 - cameraX, player.maxHp - 23, anchor2, player.facing);
                        drawImageRotated(effectImages[10], player.playerX + (1 - 2 * player.facing) * 10 - cameraX, player.maxHp - 23, anchor2, player.facing);
                        drawHLine(16777215, player.playerX + (1 - 2 * player.facing) * 60 - cameraX, player.maxHp - 25, 20);
                        drawHLine(16777215, player.playerX - (1 - 2 * player.facing) * 35 - cameraX, player.maxHp - 25, 30);
                    } else if (frameIndex == 8) {
                        drawCircle(16711797, player.playerX + (1 - 2 * player.facing) * 17 - cameraX, player.maxHp - 23, 64);
                        drawImageRotated(effectImages[10], player.playerX + (1 - 2 * player.facing) * 22 - cameraX, player.maxHp - 23, anchor2, player.facing);
                        drawHLine(16777215, player.playerX + (1 - 2 * player.facing) * 70 - cameraX, player.maxHp - 25, 15);
                        drawHLine(16777215, player.playerX - (1 - 2 * player.facing) * 45 - cameraX, player.maxHp - 25, 15);
                    } else if (frameIndex == 9) {
                        drawImageRotated(effectImages[10], player.playerX + (1 - 2 * player.facing) * 22 - cameraX, player.maxHp - 23, anchor2, player.facing);
                    }
                    break;
                default:
                    break;
            }
        } else {
            switch (player.state) {
                case 5:
                case 6:
                case 7:
                    if (frameIndex == 10 || frameIndex == 11) {
                        drawImageRotated(heroImages[22], player.playerX - cameraX - 7 * dir, player.maxHp - 40, anchor, flip);
                    } else if (frameIndex == 22) {
                        drawImageRotated(heroImages[26], player.playerX - cameraX + 5 * dir, player.maxHp - 2, anchor, flip);
                    } else if (frameIndex == 23) {
                        drawImageRotated(heroImages[26], player.playerX - cameraX + 33 * dir, player.maxHp - 2, anchor, flip);
                    } else if (frameIndex == 24) {
                        drawImageRotated(heroImages[26], player.playerX - cameraX + 46 * dir, player.maxHp - 2, anchor, flip);
                    }
                    break;
                case 9:
                    if (frameIndex == 1) {
                        drawImageRotated(heroImages[22], player.playerX - cameraX + 2 * dir, player.maxHp - 36, anchor, flip);
                    }
                    break;
                case 10:
                    if (frameIndex < 6) {
                        // The sprite starts 150 px ahead and closes 20 px per frame. With maxHp
                        // 160, the drop term is (7 - f) * 100 / 5, which gives y 20 at frame 0 and
                        // y 120 at frame 5.
                        drawImageRotated(heroImages[36], player.playerX - cameraX + (150 - frameIndex * 20) * dir, player.maxHp - (7 - frameIndex) * (220 - player.maxHp + 40) / 5, anchor, flip);
                    } else {
                        // Frames 6 to 11 read one triple each, and cloudPattern holds exactly six,
                        // so frameIndex must stay at or below 11 here. The byte casts are negative
                        // in Java: 201 becomes -55, 176 becomes -80, 221 becomes -35.
                        drawImageRotated(heroImages[33 + cloudPattern[(frameIndex - 6) * 3]], player.playerX + cloudPattern[(frameIndex - 6) * 3 + 1] * dir - cameraX, player.maxHp + cloudPattern[(frameIndex - 6) * 3 + 2], anchor, flip);
                    }
                    if (frameIndex >= 9) {
                        // This runs inside a draw call yet changes state: from frame 9 on, every
                        // pass through this layer adds 7 * ((heightValue - 1) / 3 + 1) + 10 to
                        // maxStamina, e.g. 17 for heightValue 1 to 3 and 24 for 4 to 6.
                        player.maxStamina += 7 * ((player.heightValue - 1) / 3 + 1) + 10;
                    }
                    break;
                case 12:
                    if (animPhase > 3 || animPhase < 1) {
                    } else {
                        drawEffects(flip);
                    }
                    break;
                case 13:
                    if (animPhase > 3 || animPhase < 1) {
                    } else {
                        int step = 0;
                        if (animPhase > 1) {
                            step = 7;
                        }
                        // Phases 2 and 3 add 7 px per frame forward. y is measured from groundY,
                        // not maxHp.
                        drawImageRotated(heroImages[33 + cq[animPhase - 1][frameIndex * 3]], player.playerX - cameraX + (cq[animPhase - 1][frameIndex * 3 + 1] + step * frameIndex) * dir, groundY + cq[animPhase - 1][frameIndex * 3 + 2], anchor, flip);
                    }
                    break;
                case 14:
                    if (animPhase > 3 || animPhase < 1) {
                    } else {
                        byte[] divisors = {2, 2, 2};
                        // Every divisor is 2, so the image alternates between heroImages 33 and
                        // 34, and it is never mirrored.
                        drawImageRotated(heroImages[33 + frameIndex % divisors[animPhase - 1]], player.playerX - cameraX, player.maxHp + 10, anchor, 0);
                    }
                    break;
                case 17:
                    if (animPhase < 1) {
                    } else {
                        byte[] yOffsets = {40, 30, 10, -7};
                        if (frameIndex < 4) {
                            // Only frames 0..3 draw, using heroImages 35..38 raised by the listed
                            // offsets.
                            drawImageRotated(heroImages[35 + frameIndex], player.playerX - cameraX, player.maxHp + yOffsets[frameIndex], anchor, 0);
                        }
                    }
                    break;
            }
        }
    }

    void updateStateMachine() {
            // Frame advance, level check and transitions run before the checks below, which read
            // the updated frameIndex and state.
            updateFrame();
        checkLevelUp();
        checkTransitions();
        if(gameState == 9) {
        	// In state 9, bufferedKey counts ticks, and every tenth tick applies the bonuses and
        	// resets it.
        	bufferedKey++;
        	// Both bonuses use integer division by 50, so a source value below 50 adds nothing.
        	if(player.heightValue>=27 && bufferedKey>=10) {
        	    player.maxStamina += player.maxLevel/50;
        	}
        	if(bufferedKey>=10) {
        	    player.numItems += player.fieldF/50;
        		bufferedKey = 0;
        	}
        }
        if(stageIndex ==1 && autoMode2 == 1 && stage == 9 && bottomCode == 9) {
      	  // actors[0] must exist whenever these stage values hold.
      	  if(actors[0].state >100) {
      		  // This keeps the tens and replaces the last digit with 2, e.g. 37 becomes 32.
      		  answerCode = (int)(answerCode/10)*10+2;
      	  }
        } else if(stageIndex ==1 && autoMode2 == 1 && stageIndex == 11 && autoMode2 == 11 ) {
      	  if(actors[0].state >100) {
      		  // This adds one to the tens and sets the last digit to 1, e.g. 37 becomes 41.
      		  answerCode = ((int)(answerCode/10)+1)*10+1;
      	  }
        }
      //  check player against actors
        if(collisionCount>2) { gameState = 25;return;}
        // Contact is only tested while the player stands on groundY and is not in state 22; any
        // other case clears the count.
        if(player.maxHp == groundY && player.state != 22) {

      	  int eat = findCollidedActor();
      	  if(eat>-1) {
      		  for(int i=0;i<enemyCount;i++) {
  		    	// The first actor at state 100 or more, or 60 px or more away, sets collisionCount
  		    	// to 1 and returns, so none of the stage triggers below run on that tick.
  		    	// enemyCount must not exceed actors.length (4).
  		    	if(actors[i].state>=100 || Math.abs(player.playerX - actors[i].posX)>=60){
  				collisionCount=1;return;}
  				collisionCount = 0;
      		  }
      	  }else {collisionCount = 0;}
        }else {
        	collisionCount = 0;
        }

        // Entering state 26 sets hp to groundY + 300 and restarts the frame count.
        if(stageIndex == 2 && ((stage == 0) || (stage == 3)) &&
      		  player.state != 26 && player.maxHp == groundY && 
      			player.hp == groundY && player.playerX>110 && player.playerX<170  ){
      	  player.state = 26;
            player.hp = groundY+300;
            frameIndex = 0;
        } else if(stage == 6  && bottomCode>=6 && autoMode2 == 1&&
      		  player.playerX>350 && player.playerX<445 && 
		          player.hp>=groundY && player.state != 19 && player.state != 8 && player.state != 9){
      	  // A trigger inside 350..445 snaps the player into 365..430.
      	  if(player.playerX <365) {
      		  player.playerX = 365;
      	  }else if(player.playerX >430) {
      		  player.playerX = 430;
      	  }
        player.state = 19;
      player.hp = groundY+300;
      frameIndex = 0;
        } else if(stage == 8 && stageIndex == 10 &&
      		  player.playerX>75 && player.playerX<screenWidth-75 && 
		          player.hp>=groundY && player.state != 19 && player.state != 8 && player.state != 9){
      	  player.state = 19;
      player.hp = groundY+300;
      frameIndex = 0;
        }
        else if (player.maxStamina <= 0 && player.state == 3 && frameIndex == 3){
        	if(stage == 8 && stageIndex ==10) {
          player.state = 19;
        	  player.hp = groundY+300;
        	}else {
        	  player.maxHp = player.hp = groundY;
        	  player.state = 4;
        	}
        	frameIndex = 0;
        }
        else if((player.maxStamina <= 0 && (player.state == 4 || player.state == 18) && frameIndex == 10)
        		||  (player.state == 19 && frameIndex == 6)
        		||  (stageIndex == 2 && ((stage == 0) || (stage == 3)) &&
              		  player.state == 26 && frameIndex ==25) ){
        	// Indexes 0..15 fill all 16 slots of popupImages before state 22 shows them.
        	loadImageSet(popupImages,"popup",0,15,0);

            // savedState records 22, and frameIndex is set to 6 instead of 0.
            gameState = 22;savedState = (byte) gameState;player.hp = groundY;
            emptyHook();player.maxStamina = 0;frameIndex = 6;
            menuCursor = 0;
        }
        else if(stage == 10 && bottomCode == 10 && autoMode2 == 1 && 
             		  actors[0].state<100 && player.playerX<30 && bossPhase>13){
      	  // While actors[0] is below state 100 and bossPhase is past 13, the player cannot go left
      	  // of x 30.
      	  player.playerX = 30;
         }
    }

}
