/*
 * Draws a soft-key bar along the bottom of a canvas, with optional left and right labels in a
 * bitmap font and an optional centred icon, and turns key presses into commands. setCanvas must be
 * called before layout, and layout before paint, because both read the canvas height and paint
 * uses the widths and positions layout computes. press records which side was hit and when.
 * update, given a later timestamp, fires that side's command once more than 500 ms have passed and
 * then clears the press. Until then, paint draws the pressed side highlighted.
 */
package unnamed;

import torneza.CommandHandler;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SoftKey
{
	
	private String leftText;
	private String rightText;
	
	private int leftCommand;
	private int rightCommand;
	
	private BitmapFont font;
	private CommandHandler listener;
	private int width;
	
	private int height;
	private Canvas canvas;
	private Image icon;
	
	private int reserved1 = 0;
	private int reserved2 = 0;
	private int textColor = 0xFFFFFF;
	private int highlightColor = 0xF7DCB0;
	private boolean reserved3 = false;
	
	
	private int leftWidth;
	private int rightWidth;
	private int leftX;
	private int rightX;
	private int top;
	
	private boolean leftPressed;
	private boolean rightPressed;
	
	private long pressTime;

	
	public SoftKey(String leftText, int leftCommandId, String rightText, int rightCommandId, CommandHandler listener, BitmapFont font, Image icon)
	{
		leftCommand = leftCommandId;
		rightCommand = rightCommandId;
		this.leftText = leftText;
		this.rightText = rightText;
		this.font = font;
		this.listener = listener;
		this.icon = icon;
	}	

	final void setCanvas(Canvas canvas) {
		 this.canvas = canvas;
	}
	
	public final void layout(int screenWidth)
	{
		// When neither label is set, this height is replaced below by the icon height plus
		// padding, so that case needs a non-null icon.
		height = font.getFrameHeight() + GameUtil.getPadding();
		width = screenWidth;
		
		if (leftText != null)
		{
			leftWidth = GameUtil.getPadding() * 2 + font.getStringWidth(leftText);
			leftX = 0;
		}
		
		if (rightText != null)
		{
			rightWidth = GameUtil.getPadding() * 2 + font.getStringWidth(rightText);
			// The right button hugs the right edge: screenWidth 240 and rightWidth 60 give rightX
			// 180.
			rightX = width - rightWidth;
		}
		
		if (leftText == null && rightText == null)
		{
			height = icon.getHeight() + GameUtil.getPadding();
		}
		
		// Half a padding is added back, so the highlight rectangle extends below the canvas bottom
		// by that much.
		top = canvas.getHeight() - height + GameUtil.getPadding() / 2;
	}

	final void paint(Graphics g)
	{
		if (icon != null)
		{
			int x = (width - icon.getWidth()) / 2;
			int y = canvas.getHeight() - height + (height - icon.getHeight()) / 2;
			g.drawImage(icon, x, y, Graphics.TOP | Graphics.LEFT);
		}
		
		int offset;
		
		if (leftText != null)
		{
			// A pressed label is drawn one pixel right and down, over the highlight fill.
			offset = leftPressed ? 1 : 0;
			
			if (leftPressed)
			{
				g.setColor(highlightColor);
				g.fillRect(0, top, leftWidth, height);
			}
				
			font.drawString(g, leftText, GameUtil.getPadding() + offset, top + GameUtil.getPadding() / 2 + offset, 0);
		}
		
		if (rightText != null)
		{
			offset = rightPressed ? 1 : 0;
			
			if (rightPressed)
			{
				g.setColor(highlightColor);
				g.fillRect(rightX, top, rightWidth, height);
			}
				
			font.drawString(g, rightText, rightX + offset + GameUtil.getPadding(), top + GameUtil.getPadding() / 2 + offset, 0);
		}
	}

	public final int getHeight()
	{
		return height;
	}

	final boolean press(int keyCode, long pressTime)
	{
		// Only one side can be pressed at a time; a second press before update clears the first
		// returns false.
		if (!leftPressed && !rightPressed)
		{
			if ((GameUtil.isSoftLeftKey(keyCode) || GameUtil.isFireKey(keyCode) || GameUtil.isSelectKey(keyCode)) && leftText != null)
			{
				leftPressed = true;
				this.pressTime = pressTime;
				return true;
			}
			if (GameUtil.isSoftRightKey(keyCode) && rightText != null)
			{
				rightPressed = true;
				this.pressTime = pressTime;
				return true;
			}
		}
		
		return false;
	}

	final void update(long ts)
	{
		// When neither side is pressed this does nothing; otherwise the left side wins, and each
		// press fires its command once.
		if (ts - pressTime > 500)
		{
			if (leftPressed)
			{
				if (listener != null)
				{
					listener.handleCommand(leftCommand);
				}
			
				leftPressed = false;
			}
			else if (rightPressed)
			{
				if (listener != null)
				{
					listener.handleCommand(rightCommand);
				}
				
				rightPressed = false;
			}
		}
	}
}
