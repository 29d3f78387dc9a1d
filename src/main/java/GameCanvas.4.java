import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas implements Runnable
{
	Graphics g;
	Image[] hudImages=new Image[19];
	Image[] propertyImages=new Image[22];
	Image[] hudImages2=new Image[12];
	Image[] effectImages2=new Image[17];
	Image[] effectImages=new Image[16];
	Image[] itemImages=new Image[48];
	Image[] itemTextImages=new Image[40];
	Image[] textImages=new Image[37];
	int backgroundIndex;
	public Player player;
	int anchor=33;
	int anchor2=3;
	int frame=0;
	int blinkCounter=0;
	int cursor=0;
	int scrollOffset=0;
	byte mode=0;
	int[] scratchValues=new int[20];
	// 十位减一为最新任务的序号，个位为该任务的状态（2 表示完成）
	int questState=0;

	class Frame
	{
		int left,top,width,height,index,duration;
		Image image;
	}

	class Effect
	{
		int flags2;
		int attack2;
		int hp;
		int attack;
		int column;
		int y;
		int exp;
		int flags;
		int timer;
	}

	void paintMenu()
	{
		// Shifts all drawing down 15 px. The final translate takes it back off, so the order of
		// the two must be kept.
		g.translate(0, 15);
		paintBackground(backgroundIndex);
		int y = 0;
		int typeBarHeight=12;
		if (mode==0)
			blinkCounter++;
		// Centres the panel on a 176x220 screen. The same width and height figures recur below.
		int leftMargin=(176-propertyImages[0].getWidth())/2;
		y=(220-propertyImages[0].getHeight()-propertyImages[1].getHeight())/2;
		for (int i=0;i<7;++i)
			g.drawImage(propertyImages[1], leftMargin+i*propertyImages[1].getWidth()+2, y, 0);// 第一行装饰
		y+=propertyImages[1].getHeight();
		g.drawImage(propertyImages[0], leftMargin, y, 0);//主选项菜单条

		// Tabs 0 and 6 are aligned to the panel edges. Other tabs sit at frame*tileWidth-4, so tab
		// 3 is at leftMargin+3*tileWidth-4.
		int frameX, frameY;
		// 选中高亮按钮
		if (frame==0)
			frameX=leftMargin+2;
		else if (frame==6)
			frameX=leftMargin+7*propertyImages[1].getWidth()-propertyImages[2].getWidth()+2;
		else
			frameX=leftMargin+frame*propertyImages[1].getWidth()-4;
		frameY=y+3;
		g.drawImage(propertyImages[2], frameX, frameY-propertyImages[2].getHeight(), 0);
		// Images 3 to 9 and 10 to 16 are two variants per tab, chosen by the parity of
		// blinkCounter. The counter only advances in mode 0, so the blink freezes once a tab is
		// entered.
		g.drawImage(propertyImages[3+frame+blinkCounter%2*7], frameX+propertyImages[2].getWidth()/2, frameY-propertyImages[2].getHeight()/2+2, anchor2);
		if (frame!=1)
			drawImageRotated(textImages[frame], leftMargin+20, frameY+11, 0, 0);// 选项文字
		y=frameY+typeBarHeight+10;

		if (frame==0)
		{
			// Slot w sits in column w/2 and row w%2, 40 px apart across and 47 px down. Slot 3 is
			// column 1, row 1.
			for (int w=0;w<4;++w)
			{
				//画格子背景
				g.drawImage(propertyImages[19], leftMargin+40*(w/2)+30, y+w%2*47+35-10, anchor2);
			}
			if (mode==1)
			{
				g.drawImage(propertyImages[20], leftMargin+40*(cursor/2)+30, y+cursor%2*47+35-10, anchor2);//选中框
			}

			//画道具图标
			for (int w=0;w<4;++w)
			{
				//有道具的时候画道具
				if (player.baseStats[w]>=0)
					g.drawImage(itemImages[player.baseStats[w]], leftMargin+40*(w/2)+30, y+w%2*47+35-10, anchor2);
				// A jumpStats value of 16 or more adds the clock overlay on top of the item.
				if (player.jumpStats[w]>=16)
					g.drawImage(itemImages[47], leftMargin+40*(w/2)+30, y+w%2*47+35-10, anchor2);//时钟
			}
			fillRoundRectColor(15712408, leftMargin+92, y-10, 176-leftMargin-leftMargin-92-10, 110, 10, 8);
			drawRoundRectColor(16775901, leftMargin+93, y-10+1, 176-leftMargin-leftMargin-92-10-4, 107, 10, 8);
			if (mode==1&&player.baseStats[cursor]>=0)
			{
				drawImageRotated(itemTextImages[player.baseStats[cursor]], leftMargin+105, y+10-13, 0, 0);//道具说明
				if (player.baseStats[cursor]>=16&&player.baseStats[cursor]!=29)
				{
					if (player.baseStats[cursor]>29&&player.baseStats[cursor]<36)
					{
						// stats holds five values per item id, at id*5 to id*5+4. A value of 100
						// or more switches the label to textImages[9], and only the remainder mod
						// 100 is drawn, so 115 shows as 15.
						if (stats[player.baseStats[cursor]*5]<100)
							drawImageRotated(textImages[11], leftMargin+97, y+12+0, 0, 0);
						else
							drawImageRotated(textImages[9], leftMargin+97, y+12+0, 0, 0);
						drawNumber(propertyImages[18], stats[player.baseStats[cursor]*5]%100, 176-leftMargin-15, y+12+0+2, 7, 7, 9, 1);
						if (stats[player.baseStats[cursor]*5+1]<100)
							drawImageRotated(textImages[12], leftMargin+97, y+12+14, 0, 0);
						else
							drawImageRotated(textImages[9], leftMargin+97, y+12+14, 0, 0);
						drawNumber(propertyImages[18], stats[player.baseStats[cursor]*5+1]%100, 176-leftMargin-15, y+12+14+2, 7, 7, 9, 1);
					}
				}
				else
				{
					if (cursor<2)
						drawImageRotated(textImages[11], leftMargin+97, y+12+0, 0, 0);
					else
						drawImageRotated(textImages[12], leftMargin+97, y+12+0, 0, 0);
					drawNumber(propertyImages[18], stats[player.baseStats[cursor]*5+cursor/2], 176-leftMargin-15, y+12+0+2, 7, 7, 9, 1);
					drawImageRotated(textImages[7], leftMargin+97, y+12+14, 0, 0);
					drawNumber(propertyImages[18], stats[player.baseStats[cursor]*5+4], 176-leftMargin-15, y+12+14+2, 7, 7, 9, 1);
				}
				if (player.jumpStats[cursor]>15)
				{
					drawImageRotated(itemTextImages[player.jumpStats[cursor]], leftMargin+105, y+18+28, 0, 0);//追加说明
					int line=0;
					for (int k=0;k<5;k++)
					{
						if (stats[player.jumpStats[cursor]*5+k]>0)
						{
							drawImageRotated(textImages[29+k], leftMargin+97, y+18+(3+line)*14, 0, 0);
							drawNumber(propertyImages[18], stats[player.jumpStats[cursor]*5+k], 176-leftMargin-15, y+18+(3+line)*14+2, 7, 7, 9, 1);
							line++;
						}
					}
				}
			}
			drawNumber(effectImages[0], 1, leftMargin+7, y+114-typeBarHeight+2, 8, 8, 10, 0);
			drawImageRotated(textImages[35], leftMargin+17, y+114-typeBarHeight, 0, 0);
			drawNumber(effectImages[0], 3, leftMargin+50, y+114-typeBarHeight+2, 8, 8, 10, 0);
			drawImageRotated(textImages[2], leftMargin+60, y+114-typeBarHeight, 0, 0);
		}
		else if (frame==1)
		{
			// The stats tab starts 10 px higher than the other tabs.
			y=y-10;
			if (mode==1)
			{
				// Highlights the selected right-hand row. Those rows are 24 px apart, while the
				// left column uses 21 px.
				fillHighlight(15712408, 88, y+cursor*24, 88-leftMargin-25+2, 13);
				if (player.attackPower>0)
				{
					drawNumber(effectImages[0], 1, 176-leftMargin-10, y+cursor*24+2, 7, 8, 10, 1);
					drawClippedImage(176-leftMargin-10-14, y+cursor*24+2, propertyImages[18], 79, 0, 7, 9);
				}
			}

			for (int i=0;i<6;++i)
			{
				drawImageRotated(textImages[7+i], leftMargin+12, y+i*21, 0, 0);
			}
			for (int i=0;i<4;++i)
			{
				drawImageRotated(textImages[13+i], 90, y+i*24, 0, 0);
			}
			drawImageRotated(textImages[1], 90, y+105, 0, 0);
			drawStrokedLine(13215083, leftMargin+80, y-5, leftMargin+80, 220-(220-propertyImages[0].getHeight()-propertyImages[1].getHeight())/2-10, 1);
			drawStrokedLine(13215083, leftMargin+80, y+96-(24-typeBarHeight)/2, 176-leftMargin-10, y+96-(24-typeBarHeight)/2, 1);
			// maxLevel and maxEnergy are recomputed on every paint of this tab. Example:
			// heightValue 3 and strength 2 give 150+14+14 = 178.
			player.maxLevel=150+(player.heightValue-1)*7+7*player.strength;
			// 165 and 175 are 33*5 and 35*5, the first stat of items 33 and 35. Their bonus counts
			// only while each sits in its own slot.
			if (player.baseStats[2]==33)
				player.maxLevel=player.maxLevel+stats[165]%100;
			if (player.baseStats[3]==35)
				player.maxLevel=player.maxLevel+stats[175]%100;
			player.maxEnergy=100+(player.heightValue-1)*7+7*player.agility;
			drawNumber(propertyImages[18], player.heightValue, leftMargin+80-3, y+0+2, 7, 7, 9, 1);
			drawNumber(propertyImages[18], player.exp2, leftMargin+80-3, y+21+2, 7, 7, 9, 1);
			drawNumber(propertyImages[18], player.maxLevel, leftMargin+80-3, y+42+2, 7, 7, 9, 1);
			drawNumber(propertyImages[18], player.maxEnergy, leftMargin+80-3, y+63+2, 7, 7, 9, 1);
			int w=0;
			if (player.baseStats[0]>=0||player.baseStats[0]==29)
			{
				w=stats[player.baseStats[0]*5];
				if (player.jumpStats[0]>16)
					w=w*(100+stats[player.jumpStats[0]*5+3])/100;
			}
			if (player.baseStats[1]>=4&&player.baseStats[1]<=7||player.baseStats[1]==30)
			{
				if (player.jumpStats[1]>16)
					w+=stats[player.baseStats[1]*5]*(100+stats[player.jumpStats[1]*5+3])/100;
				else
					w+=stats[player.baseStats[1]*5];
			}
			if (player.baseStats[1]==30)
				w+=stats[player.baseStats[1]*5];
			if (player.baseStats[2]==32)
				w+=stats[player.baseStats[2]*5];
			if (player.baseStats[3]==34)
				w+=stats[player.baseStats[3]*5];
			// coins adds one point per 5, with integer division, so 14 coins add 2.
			drawNumber(propertyImages[18], w+player.maxJumps+player.coins/5, leftMargin+80-3, y+84+2, 7, 7, 9, 1);
			int s=0;
			if (player.baseStats[2]>=8&&player.baseStats[2]<=11||player.baseStats[2]==32||player.baseStats[2]==33)
			{
				s=stats[player.baseStats[2]*5+1];
				if (player.jumpStats[2]>=16)
					s=s*(100+stats[player.jumpStats[2]*5+1])/100;
			}
			if (player.baseStats[3]>=12&&player.baseStats[3]<=15||player.baseStats[3]==34||player.baseStats[3]==35)
			{
				if (player.jumpStats[3]>=16)
					s+=stats[player.baseStats[3]*5+1]*(100+stats[player.jumpStats[3]*5+1])/100;
				else
					s+=stats[player.baseStats[3]*5+1];
			}
			if (player.baseStats[1]==30||player.baseStats[1]==31)
				s+=stats[player.baseStats[1]*5+1];
			// defense adds one point per 5, rounded down.
			drawNumber(propertyImages[18], s+player.ammo+player.defense/5, leftMargin+80-3, y+105+2, 7, 7, 9, 1);
			drawNumber(propertyImages[18], player.coins, 176-leftMargin-25, y+0+2, 7, 7, 9, 1);
			drawNumber(propertyImages[18], player.strength, 176-leftMargin-25, y+24+2, 7, 7, 9, 1);
			drawNumber(propertyImages[18], player.defense, 176-leftMargin-25, y+48+2, 7, 7, 9, 1);
			drawNumber(propertyImages[18], player.agility, 176-leftMargin-25, y+72+2, 7, 7, 9, 1);
			if (player.attackPower>0)
			{
				drawNumber(effectImages[0], player.attackPower, 176-leftMargin-12, y+105+2, 9, 8, 10, 1);
			}
			else
			{
				drawNumber(propertyImages[18], player.attackPower, 176-leftMargin-12, y+105+2, 7, 7, 9, 1);
			}
		}
		else if (frame==2)
		{
			int y1=y-3;
			for (int i=0;i<2;++i)
			{
				g.drawImage(propertyImages[19], leftMargin+30, y1+50*i+30, anchor2);
			}
			if (mode==1)
			{
				g.drawImage(propertyImages[20], leftMargin+30, y1+50*scrollOffset+30, anchor2);
			}

			// scrollOffset is the screen row (0 or 1) of the cursor item, so row scrollOffset+i
			// shows item cursor+i. With cursor 5 on row 1, items 4 and 5 are visible. Starting at
			// 1-inventoryCapacity covers every possible offset.
			for (int i=1-player.inventoryCapacity;i<2;++i)
			{
				if (scrollOffset+i>=0&&scrollOffset+i<2)
				{
					// The slot number is shown 1-based.
					drawText(10120203, ""+(cursor+i+1), leftMargin+30, y1+50*(scrollOffset+i)+30-typeBarHeight/2, 17);
					if (cursor+i<player.itemCount)
					{
						g.drawImage(itemImages[player.inventory[cursor+i]], leftMargin+30, y1+50*(scrollOffset+i)+30, anchor2);
						if (player.inventory[cursor+i]>=16&&player.inventory[cursor+i]!=29)
						{
							if (player.inventory[cursor+i]<21)
							{
								drawImageRotated(itemTextImages[player.inventory[cursor+i]], leftMargin+60, y1+50*(scrollOffset+i)+60-45, 0, 0);
								for (int j=0;j<5;++j)
								{
									if (stats[player.inventory[cursor+i]*5+j]>0)
									{
										drawImageRotated(textImages[29+j], leftMargin+60, y1+50*(scrollOffset+i)+60-30, 0, 0);
										drawNumber(propertyImages[18], stats[player.inventory[cursor+i]*5+j], leftMargin+60+30, y1+50*(scrollOffset+i)+60-30+2, 7, 7, 9, 0);
									}
								}
								drawImageRotated(textImages[36], leftMargin+60+50, y1+50*(scrollOffset+i)+60-45, 0, 0);
							}
							else if (player.inventory[cursor+i]<27)
							{
								int m=0;
								drawImageRotated(itemTextImages[player.inventory[cursor+i]], leftMargin+60, y1+50*(scrollOffset+i)+60-45, 0, 0);
								for (int j=0;j<5;++j)
								{
									if (stats[player.inventory[cursor+i]*5+j]>0)
									{
										drawImageRotated(textImages[29+j], leftMargin+50*(m%2)+60, y1+50*(scrollOffset+i)+60-15*(2-m/2), 0, 0);
										drawNumber(propertyImages[18], stats[player.inventory[cursor+i]*5+j], leftMargin+60+50*(m%2)+30, y1+50*(scrollOffset+i)+60-15*(2-m/2)+2, 7, 7, 9, 0);
										m++;
									}
								}
								drawImageRotated(textImages[36], leftMargin+60+50, y1+50*(scrollOffset+i)+60-45, 0, 0);
							}
							else if (player.inventory[cursor+i]<29)
							{
								int m=0;
								drawImageRotated(itemTextImages[player.inventory[cursor+i]], leftMargin+60, y1+50*(scrollOffset+i)+60-45, 0, 0);
								for (int j=0;j<5;++j)
								{
									if (stats[player.inventory[cursor+i]*5+j]>0)
									{
										drawImageRotated(textImages[29+j], leftMargin+50*((m+1)%2)+60, y1+50*(scrollOffset+i)+60-15*(3-(m+1)/2), 0, 0);
										drawNumber(propertyImages[18], stats[player.inventory[cursor+i]*5+j], leftMargin+60+50*((m+1)%2)+30, y1+50*(scrollOffset+i)+60-15*(3-(m+1)/2)+2, 7, 7, 9, 0);
										m++;
									}
								}
								drawImageRotated(textImages[36], leftMargin+60+50, y1+50*(scrollOffset+i)+60-45, 0, 0);
							}
							else if (player.inventory[cursor+i]<36)
							{
								if (stats[player.inventory[cursor+i]*5]<100)
									drawImageRotated(textImages[11], leftMargin+60+50, y1+50*(scrollOffset+i)+60-45, 0, 0);
								else
									drawImageRotated(textImages[9], leftMargin+60+50, y1+50*(scrollOffset+i)+60-45, 0, 0);
								drawNumber(propertyImages[18], stats[player.inventory[cursor+i]*5]%100, leftMargin+60+50+30, y1+50*(scrollOffset+i)+60-45+2, 7, 7, 9, 0);
								drawImageRotated(textImages[12], leftMargin+60, y1+50*(scrollOffset+i)+60-30, 0, 0);
								drawNumber(propertyImages[18], stats[player.inventory[cursor+i]*5+1], leftMargin+60+30, y1+50*(scrollOffset+i)+60-30+2, 7, 7, 9, 0);
								drawImageRotated(textImages[7], leftMargin+60+50, y1+50*(scrollOffset+i)+60-30, 0, 0);
								drawNumber(propertyImages[18], stats[player.inventory[cursor+i]*5+4], leftMargin+60+50+30, y1+50*(scrollOffset+i)+60-30+2, 7, 7, 9, 0);
							}
							else
							{
								drawImageRotated(itemTextImages[player.inventory[cursor+i]], leftMargin+60, y1+50*(scrollOffset+i)+60-45, 0, 0);
							}
						}
						else
						{
							drawImageRotated(itemTextImages[player.inventory[cursor+i]], leftMargin+60, y1+50*(scrollOffset+i)+60-45, 0, 0);
							// The entry inventoryCapacity places after a slot holds that slot's
							// add-on id. Above 15 it gets the clock overlay and its own text.
							if (player.inventory[cursor+i+player.inventoryCapacity]>15)
							{
								g.drawImage(itemImages[47], leftMargin+30, y1+50*(scrollOffset+i)+30, anchor2);//时钟
								drawClippedImage(leftMargin+87, y1+50*(scrollOffset+i)+60-45+2, propertyImages[18], 79, 0, 6, 9);
								drawImageRotated(itemTextImages[player.inventory[cursor+i+player.inventoryCapacity]], leftMargin+95, y1+50*(scrollOffset+i)+60-45, 0, 0);
							}
							if (stats[player.inventory[cursor+i]*5]>0)
							{
								drawImageRotated(textImages[11], leftMargin+60, y1+50*(scrollOffset+i)+60-30, 0, 0);
								drawNumber(propertyImages[18], stats[player.inventory[cursor+i]*5], leftMargin+60+30, y1+50*(scrollOffset+i)+60-30+2, 7, 7, 9, 0);
							}
							else
							{
								drawImageRotated(textImages[12], leftMargin+60, y1+50*(scrollOffset+i)+60-30, 0, 0);
								drawNumber(propertyImages[18], stats[player.inventory[cursor+i]*5+1], leftMargin+60+30, y1+50*(scrollOffset+i)+60-30+2, 7, 7, 9, 0);
							}
							drawImageRotated(textImages[7], leftMargin+60+50, y1+50*(scrollOffset+i)+60-30, 0, 0);
							drawNumber(propertyImages[18], stats[player.inventory[cursor+i]*5+4], leftMargin+60+50+30, y1+50*(scrollOffset+i)+60-30+2, 7, 7, 9, 0);
						}

						// The chain overlay shows when ids below 16, or from 29 to 35, need a
						// level (stat 4) above heightValue. It always shows for ids 16 to 28 and
						// 36 and up.
						if (player.inventory[cursor+i]<16&&player.heightValue<stats[player.inventory[cursor+i]*5+4]
								||player.inventory[cursor+i]>28&&player.inventory[cursor+i]<36&&player.heightValue<stats[player.inventory[cursor+i]*5+4]
								||player.inventory[cursor+i]>=36||player.inventory[cursor+i]>=16&&player.inventory[cursor+i]<=28)
							g.drawImage(itemImages[45], leftMargin+30, y1+50*(scrollOffset+i)+30, anchor2);//锁链

						drawImageRotated(itemTextImages[player.inventory[cursor+i]], leftMargin+60, y1+50*(scrollOffset+i)+60-45, 0, 0);
					}
					drawStrokedLine(13215083, leftMargin+55, y1+50*(scrollOffset+i)+50, 176-leftMargin-10, y1+50*(scrollOffset+i)+50, 1);
				}
			}
			if (cursor>1)
				drawClippedImage(leftMargin+30-4, y1+3, hudImages[10], 12, 0, 9, 9);
			if (cursor<player.inventoryCapacity-1)
				drawClippedImage(leftMargin+30-4, y1+50+52, hudImages[10], 21, 0, 9, 9);
			if (player.itemCount>0)
			{
				drawNumber(effectImages[0], 1, leftMargin+35, y1+117-typeBarHeight+2, 8, 8, 10, 0);
				drawImageRotated(textImages[34], leftMargin+45, y1+117-typeBarHeight, 0, 0);
				drawNumber(effectImages[0], 3, leftMargin+85, y1+117-typeBarHeight+2, 8, 8, 10, 0);
				drawImageRotated(textImages[35], leftMargin+95, y1+117-typeBarHeight, 0, 0);
			}
		}
		else if (frame==3)
		{
			// This tab forces mode back to 0, so no selection state is kept here.
			mode=0;
			if (player.equipSlots[0]==0)
			{
				mode=0;
				g.drawImage(hudImages[12], leftMargin+35, y+30, anchor2);
				g.drawImage(hudImages[0], leftMargin+35, y+30, anchor2);
				drawText(10120203, "同伴还未找到！", leftMargin+50, y+36, 20);
			}
			else
			{
				drawText(10120203, "艾米", leftMargin+35, y+10, 17);
				g.drawImage(hudImages[11], leftMargin+35, y+40, anchor2);
				g.drawImage(hudImages[0], leftMargin+35, y+40, anchor2);
				g.drawImage(textImages[17], leftMargin+70, y+40, 0);
				// The companion level is (heightValue-1)/3+1. heightValue 7 gives level 3, shown
				// with the value 21*3+30 = 93.
				drawNumber(propertyImages[18], 21*((player.heightValue-1)/3+1)+30, leftMargin+130, y+40+2, 7, 7, 9, 0);
				drawImageRotated(textImages[7], leftMargin+20, y+60, 0, 0);
				drawNumber(propertyImages[18], (player.heightValue-1)/3+1, leftMargin+47, y+60+2, 7, 7, 9, 0);
				drawText(10120203, "自动回复等级:10", 88, y+90, 17);
			}
			drawStrokedLine(13215083, leftMargin+10, y+80, 176-leftMargin-10, y+80, 1);
		}
		else if (frame==4)
		{
			int x=leftMargin+2;
			// Keeps the cursor row within the three visible rows and the cursor from 1 to
			// slotCount-1, so slot 0 is never listed.
			if (scrollOffset<0)
				scrollOffset=0;
			else if (scrollOffset>2)
				scrollOffset=2;
			if (cursor<1)
			{
				cursor=1;
			}
			else if (cursor>player.slotCount-1)
				cursor=player.slotCount-1;

			g.drawImage(textImages[7], x+110, y+10, anchor);
			drawClippedImage(x+140-12, y+10-13, textImages[1], 24, 0, 26, 13);
			for (int i=0;i<3;++i)
			{
				g.drawImage(hudImages[11], x+30, y+30*i+20, anchor2);
			}
			if (mode==1)
			{
				g.drawImage(hudImages[12], x+30, y+30*scrollOffset+20, anchor2);
				fillHighlight(15712408, x+50, y+30*scrollOffset+20-typeBarHeight/2-2, 93, typeBarHeight+4);
				if (player.dashTimer>0)
				{
					drawNumber(effectImages[0], 1, 176-x-14, y+30*scrollOffset+20-typeBarHeight/2+1, 7, 8, 10, 0);
					drawClippedImage(176-x-15-7, y+30*scrollOffset+20-typeBarHeight/2+1, propertyImages[18], 79, 0, 7, 9);
				}
			}

			// Row scrollOffset+i shows slot cursor+i, and only rows 0 to 2 are drawn.
			for (int i=1-player.slotCount;i<3;++i)
			{
				if (scrollOffset+i>=0&&scrollOffset+i<3)
				{
					g.drawImage(hudImages[cursor+i], x+30, y+30*(scrollOffset+i)+20, anchor2);
					g.drawImage(textImages[21+cursor+i], x+55, y+30*(scrollOffset+i)+20-typeBarHeight/2, 0);
					drawNumber(propertyImages[18], player.equipSlots[cursor+i], x+110, y+30*(scrollOffset+i)+20-typeBarHeight/2+2, 7, 7, 9, 1);
					drawNumber(propertyImages[18], player.potionLevels[cursor+i], x+140, y+30*(scrollOffset+i)+20-typeBarHeight/2+2, 7, 7, 9, 1);
				}
			}
			drawStrokedLine(13215083, x+35, y+60+36, 176-x-10, y+60+36, 1);
			// Arrows appear only when slots above or below are scrolled out of view.
			if (cursor-scrollOffset>1)
				drawClippedImage(x+30-4, y+1, hudImages[10], 12, 0, 9, 9);
			if (cursor<player.slotCount+scrollOffset-3)
				drawClippedImage(x+30-4, y+60+35, hudImages[10], 21, 0, 9, 9);

			drawImageRotated(textImages[1], x+80, y+100, 0, 0);
			if (player.dashTimer>0)
			{
				drawNumber(effectImages[0], player.dashTimer, 176-x-17, y+100+2, 9, 8, 10, 1);
			}
			else
			{
				drawNumber(propertyImages[18], player.dashTimer, 176-x-17, y+100+2, 7, 7, 9, 0);
			}
		}
		else if (frame==5)
		{
			// This tab forces mode back to 0 and has no selection.
			mode=0;
			// 12 empty cells in a 4x3 grid at a 35 px pitch. The first player.special cells are
			// then filled.
			for (int i=0;i<12;++i)
			{
				g.drawImage(propertyImages[21], leftMargin+i%4*35+30, y+i/4*35+20, anchor2);
			}
			for (int i=0;i<player.special;++i)
			{
				g.drawImage(itemImages[38], leftMargin+i%4*35+30, y+i/4*35+20, anchor2);
			}
		}
		else if (frame==6)
		{
			String[] quests={
				"杀死树怪",
				"找'卡米尔'",
				"杀死人鱼",
				"降温的原因",
				"杀死冰精灵",
				"最后的约束",
			};
			// Worked example: questState 32 gives lastQuest 2 (the third quest) and questStatus 2,
			// so all three entries are listed and all are marked done. A value below 10 gives
			// lastQuest -1, and the tab returns before drawing anything.
			int lastQuest=questState/10-1;
			int questStatus=questState%10;
			if (lastQuest<0)
				return;
			// Clamps the cursor and row so they never point past the latest quest.
			if (cursor>lastQuest)
			{
				cursor=lastQuest;
			}
			if (scrollOffset>lastQuest)
			{
				scrollOffset=lastQuest;
			}
			if (mode<2)
			{
				drawStrokedLine(13215083, leftMargin+10, y+8, 176-leftMargin-10, y+8, 1);
				if (mode==1)
				{
					// Each quest row is 2*(typeBarHeight+3) = 30 px tall, and up to three rows are
					// visible.
					fillHighlight(15712408, leftMargin+10, y+11+scrollOffset*2*(typeBarHeight+3), 176-2*leftMargin-20, 2*(typeBarHeight+3)-2);
				}
				// Row scrollOffset+i shows quest cursor+i. Entries past lastQuest are skipped.
				for (int i=0-lastQuest;i<3;++i)
				{
					if (scrollOffset+i>=0&&scrollOffset+i<3&&cursor+i<lastQuest+1)
					{
						drawStrokedLine(13215083, leftMargin+10, y+10+(scrollOffset+i+1)*2*(typeBarHeight+3), 176-leftMargin-10,
								y+10+(scrollOffset+i+1)*2*(typeBarHeight+3), 1);
						// Names shorter than 8 characters fit on one line.
						if (quests[cursor+i].length()<8)
							drawText(10120203, ""+(cursor+i+1)+"."+quests[cursor+i], leftMargin+10, (scrollOffset+i)*2*(typeBarHeight+3)+y+10+(typeBarHeight+3)/2, 0);
						else
						{
							// 较长的任务名分两行显示
							drawText(10120203, quests[cursor+i].substring(0, 6), leftMargin+10, (scrollOffset+i)*2*(typeBarHeight+3)+y+10+3, 0);
							drawText(10120203, quests[cursor+i].substring(6), leftMargin+20, (scrollOffset+i)*2*(typeBarHeight+3)+y+10+typeBarHeight+3, 0);
						}
						// Quests before the latest one always show as done. The latest one shows
						// as done only when its status digit is 2.
						if (cursor+i<=lastQuest&&(cursor+i<lastQuest||questStatus==2))
						{
							drawText(10120203, "完成", 176-leftMargin-10, 2*(scrollOffset+i)*(typeBarHeight+3)+y+10+typeBarHeight+1, 24);
						}
					}
				}
				if (cursor-scrollOffset>0)
					drawClippedImage(88, y+1, hudImages[10], 12, 0, 9, 9);
				if (cursor<lastQuest+scrollOffset-1)
					drawClippedImage(88, 6*(typeBarHeight+3)+y+10+typeBarHeight-6, hudImages[10], 21, 0, 9, 9);
			}
		}
		g.translate(0, -15);
	}
}
