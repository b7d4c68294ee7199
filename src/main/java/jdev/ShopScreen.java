/*
 * A shop menu screen that draws a scrolling list of entries and an optional two-row sub-panel, and
 * turns key presses into purchases. The constructor stores a row height and a visible-row count in
 * the inherited layout array, and paint uses them to choose which rows to show around selection.
 * handleKey moves either selection or selectedIndex, depending on inSub, runs the chosen entry's
 * purchase checks and clears keys. It then sets bit 0 of main.dirty; paint resets dirty to 0 only
 * while MenuScreen.active is true.
 */
package jdev;

import javax.microedition.lcdui.Graphics;

public final class ShopScreen extends GameScreen
{
	
    private static int sequence = 0;
	/**
	 * Holds an ItemDialog only for the length of its show() call, then goes back to null.
	 */
	private ItemDialog dialog;
	
	/**
	 * Cursor row inside the sub-panel (0 or 1); it moves only while inSub is nonzero and resets to
	 * 0 on the back key.
	 */
	private int selectedIndex;
	
	/**
	 * Added to the screen centre's x, and textOffsetY to each row's y, when placing row
	 * backgrounds, labels and arrows.
	 */
	private int textOffsetX;
	
	private int textOffsetY;
	public ShopScreen(GameCanvas game)
	{
		super(game);
        // The inherited game field is replaced by the canvas's util object, whose sprites, texts,
        // purchased and cooldowns arrays the rest of the class reads.
        this.game = game.util;
		// The 8 pixels taken off here match the 8-pixel top margin paint adds before the first
		// row.
		int areaHeight = getAreaHeight(7, 20, 7, 21, true) - 8;
		maxVisible = 10;
		// layout[2]: row height, layout[1]: number of visible rows
		layout[2] = (byte)(areaHeight / maxVisible);
		// Example: a 200-pixel area gives 200/10=20, which is raised to 26, so 200/26=7 rows fit;
		// a 300-pixel area keeps 30 and fits 10 rows.
		if(layout[2] < 26)
			layout[2] = 26;
		layout[1] = (byte)(areaHeight / layout[2]);
		if(layout[1] > maxVisible)
			layout[1] = (byte)maxVisible;
		selectedIndex = 0;
		textOffsetX = 25;
		textOffsetY = 10;
	}
	
	final void paint(Graphics g)
	{
		int cursorX = -1;
		int cursorY = -1;
		short x[] = game.getAnchor(null, game.sprites, TextUtil.screenWidth / 2, TextUtil.screenHeight / 2, 7, 20);
		short y1[] = game.getAnchor(null, game.sprites, TextUtil.screenWidth / 2, TextUtil.screenHeight / 2, 7, 21);
		byte offset = layout[1];
		// Scrolls so the selected row is the last one shown. With 7 rows and selection 9, start is
		// 3 and rows 3..9 are drawn; with selection 2 the result is negative and start clamps to
		// 0.
		int start = selection - offset + 1;
		if(start < 0)
			start = 0;
		int y = x[1] + 8;
		byte num = layout[2];
		for(int i = 0; i < offset; i++)
		{
			// Stays within 0..9 because start+i never exceeds max(selection, offset-1).
			int index = (i + start) % maxVisible;
			game.drawSprite(g, game.sprites, TextUtil.screenWidth / 2 + textOffsetX, y + textOffsetY, 12, -1, null);
			// Labels come from the newline-separated texts[2], so it needs at least maxVisible
			// lines.
			String s[] = TextUtil.split(game.texts[2], '\n');
			TextUtil.drawText(s[index], TextUtil.screenWidth / 2 + textOffsetX - TextUtil.font.stringWidth(s[index]) / 2, y + 3 + textOffsetY, g, 65535, 3481451, 20);
			if(index == this.selection)
			{
				cursorX = TextUtil.screenWidth / 2 + 30 + 10;
				cursorY = y + 10 + 2;
			}
			y += num;
		}

		// The cursor is drawn only when the selected row was among the visible rows.
		if(MenuScreen.active && cursorX != -1 && cursorY != -1)
		{
			// Example: ticks 0..5 give 1,1,2,2,3,3, a 1 to 3 pixel bob. It is frozen at 0 while a
			// sub-panel is open.
			int offsetAnim = main.ticks[0] / 2 % 3 + 1;
			if(inSub != 0)
				offsetAnim = 0;
			game.drawSprite(g, game.cursorSprite, cursorX + offsetAnim, cursorY + offsetAnim, 5, 2, null);
		}
		if(inSub > 0)
		{
			game.drawPanel(g, TextUtil.screenWidth / 2 - 70 - 5, TextUtil.screenHeight / 2 - 48, 150, 96, 16777215, 16, 16, 0, 5, 3);
			for(int i = 0; i < 2; i++)
			{
				game.drawSprite(g, game.sprites, TextUtil.screenWidth / 2 + textOffsetX, TextUtil.screenHeight / 2 - 48 + i * 30 + 15 + textOffsetY, 12, -1, null);
				// inSub 1 or 2 selects texts[13] or texts[14] as the two labels.
				String s[] = TextUtil.split(game.texts[13 + inSub - 1], '\n');
				TextUtil.drawText(s[i], TextUtil.screenWidth / 2 + textOffsetX - TextUtil.font.stringWidth(s[i]) / 2, TextUtil.screenHeight / 2 - 48 + i * 30 + 15 + 3 + textOffsetY, g, 65535, 3481451, 20);
				if(i == selectedIndex)
				{
					cursorX = TextUtil.screenWidth / 2 + 30 + 10;
					cursorY = TextUtil.screenHeight / 2 - 48 + i * 30 + 15 + 10 + 2;
				}
			}

			if(cursorX != -1 && cursorY != -1)
			{
				int offsetAnim = main.ticks[0] / 2 % 3 + 1;
				game.drawSprite(g, game.cursorSprite, cursorX + offsetAnim, cursorY + offsetAnim, 5, 2, null);
			}
			drawBox(g, TextUtil.screenWidth / 2 - 70, TextUtil.screenHeight / 2 + 48, 3);
		}
		// When the menu is inactive, paint returns before drawing the arrows and leaves main.dirty
		// set.
		if(!MenuScreen.active)
		{
			return;
		} else
		{
			game.drawSprite(g, game.arrowSprite, TextUtil.screenWidth / 2 + textOffsetX - 4, x[1] - 2 + textOffsetY, 4, 2, null);
			game.drawSprite(g, game.arrowSprite, TextUtil.screenWidth / 2 + textOffsetX - 4, y1[1] - 10 + textOffsetY, 4, 3, null);
			short pos[] = game.getAnchor(null, game.sprites, TextUtil.screenWidth / 2, TextUtil.screenHeight / 2, 7, 18);
			game.drawSprite(g, game.cursorSprite, pos[0] - 10, pos[1], 5, 0, null);
			short pos1[] = game.getAnchor(null, game.sprites, TextUtil.screenWidth / 2, TextUtil.screenHeight / 2, 7, 21);
			game.drawSprite(g, game.cursorSprite, pos1[0] - 5, pos1[1], 5, 1, null);
			main.dirty = 0;
			return;
		}
	}
	
	final void handleKey(int key, int count)
	{
		switch(key)
		{			
		// The back key closes an open sub-panel first; only from the main list does it deactivate
		// the menu.
		case -7:
			if(inSub == 0)
				MenuScreen.active = false;
			else
			{
				selectedIndex = 0;
				inSub = 0;
			}
			game.clearKeys();
			break;

		case -6:
		case -5:
		case 53:
			// Confirm keys act only on the main list; with a sub-panel open they just clear keys.
			if(inSub == 0)
				switch(selection)
				{
				case 0:
					// purchased[0]==2 marks this entry as owned. Otherwise it needs an expired
					// cooldown and a passing checkScript, and a message appears only when it is
					// already owned.
					if(game.purchased[0] != 2 && game.cooldowns[2] <= 0 && main.checkScript(0, " IF1", 1, -1))
					{
						game.purchased[0] = 2;
						dialog = new ItemDialog(main);
						dialog.show();
						dialog = null;
					} else if(game.purchased[0] == 2)
						MessageDispatcher.getDialog(main).show("Dĩ nhiên Mua nộ khí lễ gói", null, 2);
					break;

				case 1:
					if(game.purchased[1] != 4 && game.cooldowns[0] <= 0 && main.checkScript(2, " IF3", 1, -1))
					{
						game.purchased[1] = 4;
						dialog = new ItemDialog(main);
						dialog.show();
						dialog = null;
					} else if(game.purchased[1] == 4)
						MessageDispatcher.getDialog(main).show("Trước mắt kinh nghiệm bội số đã vì 5 lần", null, 2);
					break;

				case 2:
					// Repeatable: each success adds 50000 gold, capped at 999999 after the
					// achievement update.
					if(game.cooldowns[1] <= 0 && main.checkScript(8, " IF9", 1, -1))
					{
						game.cooldowns[1] = 0;
						dialog = new ItemDialog(main);
						dialog.show();
						dialog = null;
						main.player.gold += 50000;
						main.updateAchievement(3, true);
						if(main.player.gold > 999999)
							main.player.gold = 999999;
					}
					break;

				case 3:
					// At 99 or above nothing is sold, and the message appears only at exactly 99.
					if(main.player.state[5] >= 99)
					{
						if(main.player.state[5] == 99)
						{
							MessageDispatcher.getDialog(main).show("Đẳng cấp Dĩ nhiên tối cao", null, 2);
						}
					} else if(game.cooldowns[7] <= 0 && main.checkScript(7, " IF8", 1, 7))
					{
						game.cooldowns[7] = 0;
						int levels;
						// The level count grows with each purchase: 2 when purchased[2] is 0, 4
						// when it is 1. Each pass adds the gap between experience[1] and
						// experience[0].
						for(int j = 0; j < (levels = 2 * (game.purchased[2] + 1)); j++)
                        {
							main.player.addExperience(main.player.experience[1] - main.player.experience[0], true);
                        }
						
                        game.purchased[2]++;
						dialog = new ItemDialog(main);
						dialog.show();
						dialog = null;
					}
					break;

				case 4:
					if(game.purchased[3] == 1)
					{
						MessageDispatcher.getDialog(main).show("Dĩ nhiên Mua", null, 2);
					} else if(game.purchased[3] == 0 && game.cooldowns[10] <= 0 && main.checkScript(15, " IF16", 1, 10))
					{
						game.purchased[3] = 1;
						dialog = new ItemDialog(main);
						dialog.show();
						dialog = null;
					}
					break;

				case 5:
					// The player confirms before the gold check, so a refusal costs nothing. Each
					// success adds 14 bag slots, with no limit on repeats.
					if(MessageDispatcher.getDialog(main).confirm("Pha\u0309i chăng cần yêu cầu tốn 15000 ngân lượng Mua mở rộng 14 ô chứa ba lô", 0))
						if(main.player.gold >= 15000)
						{
							main.player.gold -= 15000;
							main.player.bagSlots += 14;
							MessageDispatcher.getDialog(main).show("Mua thành công!", null, 2);
						} else
						{
							MessageDispatcher.getDialog(main).show("Ngân lượng chưa đủ!", null, 2);
						}
					break;

				case 6:
					// At rank 1 or below the entry is locked, and a message shows only if it is
					// not yet owned.
					if(main.player.rank <= 1)
					{
						if(game.purchased[7] != 1)
							MessageDispatcher.getDialog(main).show("Này công năng sẽ ở nội Dung cốt truyện mở ra phía sau c\u01a1\u0309i m\u01a1\u0309", null, 2);
						break;
					}
					if(game.purchased[7] != 1 && game.cooldowns[8] <= 0 && main.checkScript(11, " IF12", 1, 8))
					{
						game.purchased[7] = 1;
						dialog = new ItemDialog(main);
						dialog.show();
						dialog = null;
						MessageDispatcher.getDialog(main).show(main.texts[104], null, 2);
					} else if(game.purchased[7] == 1)
						MessageDispatcher.getDialog(main).show("Đã Mua tọa kỵ", null, 2);
					break;

				case 7:
					// This entry only shows the locked message, at rank 1 or below; above that it
					// does nothing.
					if(main.player.rank > 1)
						break;
					MessageDispatcher.getDialog(main).show("Này công năng sẽ ở nội Dung cốt truyện mở ra phía sau c\u01a1\u0309i m\u01a1\u0309", null, 2);
					break;

				case 8:
					// A one-time unlock: once purchased[4] is 1, later presses only show a message
					// and never charge again.
					if(game.purchased[4] == 1)
						MessageDispatcher.getDialog(main).show("Đã Mua bảo rương giải khóa", null, 2);
					else if(MessageDispatcher.getDialog(main).confirm("Pha\u0309i chăng cần yêu cầu tốn 15000 ngân lượng Mua bảo rương giải khóa", 0))
						if(main.player.gold >= 15000)
						{
							main.player.gold -= 15000;
							game.purchased[4] = 1;
							dialog = new ItemDialog(main);
							dialog.show();
							dialog = null;
							MessageDispatcher.getDialog(main).show("Mua thành công!", null, 2);
						} else
						{
							MessageDispatcher.getDialog(main).show("Ngân lượng chưa đủ!", null, 2);
						}
					break;

				case 9:
					break;

				default:
					break;
				}
			game.clearKeys();
			break;

		case -4:
		case -3:
		case -2:
		case -1:
		case 50:
		case 52:
		case 54:
		case 56:
			// The main list wraps over maxVisible (10) rows; the sub-panel has 2.
			if(inSub == 0)
				selection = (byte)TextUtil.moveCursor(selection, maxVisible, key, 6);
			else
				selectedIndex = (byte)TextUtil.moveCursor(selectedIndex, 2, key, 6);
			game.clearKeys();
			break;

		default:
			break;
		}
		// Every key, even an unhandled one, flags the screen for repaint.
		main.dirty |= 1;
	}
	
}
