package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Glyph images come from the sheet's frames. Each entry in colors gets its own page of 100 cached
 * images, and a full page evicts its least recently used image.
 */
public final  class BitmapFont extends SppSheet
{

	/** Count of characters in this font */
	private int charCount;

	private int maxCharWidth;

	/** 
	 * Height of the single line.
	 */
	private int lineHeight;

	/** Width of the space character */
	private int spaceWidth;

	/** The default char spacing */
	private int charSpacing;

	/**
	 * Set of char ranges in this font. First array stores start (inclusive) of the
	 * ranges, the second stores end (inclusive).
	 */
	private char[] rangeStarts;
	private char[] rangeEnds;

	/** Advances of the characters in this font */
	private byte[] advances;

	/**
	 * This stores range of font characters, chars between two ranges are skipped
	 * to avoid space loss. This is two dimensional array, the first dimension is
	 * the array of ranges, the second dimension is indices of the numbers in the
	 * font (=index of the image in the Image collection of SPP sheet).
	 */
	private short[][] glyphIndices;
	private int pageCount;
	
	private Image[][] imageCache;

	/**
	 * Use stamps come from nextUseStamp. A value of -1 marks a slot that has never been filled.
	 */
	private short[][] lastUsed;
	private short[][] cachedChar;

	/**
	 * For each page and glyph index, this holds the cache slot containing that glyph, or -1 if
	 * none. A byte is enough because slots run from 0 to 99.
	 */
	private byte[][] cacheSlot;

	private int useCounter = 0;

	private int[] colors;
	
	/** Largest advance among the characters of this font */
	private int maxAdvance = 0;

	/**
	 * extraHeader is read in a fixed order: char count, two skipped shorts, max width, line
	 * height, space width and spacing bytes, then the range table. Throws IOException when the
	 * sheet has no extra header.
	 */
	public BitmapFont(String path, int[] colors) throws IOException
	{

		super(path);
		
		System.out.println("Loading font from file: " + path + "...");

		if (extraHeader == null)
		{
			throw new IOException("Font metadata not found");
		}

		ByteArrayInputStream stream = new ByteArrayInputStream(extraHeader);
		DataInputStream dataStream = new DataInputStream(stream);

		charCount = dataStream.readShort();
		
		this.colors = colors;
		this.pageCount = colors.length;

		System.out.println("Character count: " + charCount);

		// Two values that are skipped
		dataStream.readShort();
		dataStream.readShort();
		maxCharWidth = dataStream.readShort();
		lineHeight = dataStream.readShort();
		spaceWidth = dataStream.readByte();
		charSpacing = dataStream.readByte();

		imageCache = new Image[pageCount][100];
		lastUsed = new short[pageCount][100];
		cachedChar = new short[pageCount][100];
		cacheSlot = new byte[pageCount][charCount];

		for (int i = 0; i < 100; i++)
		{
			for (int j = 0; j < pageCount; j++)
			{
				imageCache[j][i] = null;
				lastUsed[j][i] = cachedChar[j][i] = -1;
			}
		}
		
		short rangeCount = dataStream.readShort();
		rangeStarts = new char[rangeCount];
		rangeEnds = new char[rangeCount];
		advances = new byte[charCount];
		
		glyphIndices = new short[rangeCount][];

		int charNumber = 0;
		byte advance;
		
		maxAdvance = 0;
		for (int i = 0; i < rangeCount; i++)
		{
			// Read ranges first
			char start = rangeStarts[i] = dataStream.readChar();
			char end = rangeEnds[i] = dataStream.readChar();
			int rangeLength = end - start + 1;

			// Prepare array for the indices in this range
			short[] ranges = glyphIndices[i] = new short[rangeLength];

			// Read advances
			for (int si = 0; si < rangeLength; si++)
			{
				// Read advance and add it to the array
				advances[charNumber] = advance = dataStream.readByte();
				// Register bigger advance if the new advance
				// exceeds the currently stored one
				if (advance > maxAdvance)
				{
					maxAdvance = advance;
				}

				for (int j = 0; j < pageCount; j++)
				{
					cacheSlot[j][charNumber] = -1;
				}

				// Glyph indices continue across ranges in file order, so ranges 'A'-'C' and
				// 'a'-'b' get indices 0..2 and 3..4. The advances array uses the same numbering.
				ranges[si] = (short) charNumber++;
			}
		}
	}

	/**
	 * Returns index of the character in this font, -1 if it is not supported
	 */
	private int findGlyph(char ch)
	{
		// The first matching range wins, and lookup cost grows with the number of ranges.
		for (int i = 0; i < rangeStarts.length; i++)
		{
			char start = rangeStarts[i];
			char end = rangeEnds[i];
			if (ch >= start && ch <= end)
			{ // If the required character is inside this range
				return glyphIndices[i][ch - start];
			}
		}
		return -1;
	}

	private char indexToChar(int index)
	{
		int counter = 0;
		for (int i = 0; i < rangeStarts.length; i++)
		{
			char start = rangeStarts[i];
			char end = rangeEnds[i];
			int rangeLength = end - start + 1;

			if (index < counter + rangeLength)
			{ // If the required character is inside this range
				return (char)(start + index - counter);
			}
			counter += rangeLength;
		}
		// An index past the last range yields char 0.
		return 0;
	}

	private Image getGlyphImage(int index, int colorIndex)
	{
		Image loadedImage;
		byte cslot = cacheSlot[colorIndex][index]; 
		if (cslot == -1)
		{ 
			// Image is not in cache, load it
			// Find bottom image and unload it
			int slot = -1;
			short slotStamp = -1;
			// An empty slot is taken at once. Otherwise the slot with the smallest stamp is
			// chosen, and among equal stamps the lowest index.
			for (int i = 0; i < 100; i++)
			{
				if (imageCache[colorIndex][i] == null)
				{ // This record is
					// unused
					slot = i;
					break;
				}
				short stamp = lastUsed[colorIndex][i];
				if (slot == -1 || slotStamp > stamp)
				{ // Select bottom record
					slot = i;
					slotStamp = stamp;
				}
			}

			// Unload another char
			if (cachedChar[colorIndex][slot] != -1)
			{
				cacheSlot[colorIndex][cachedChar[colorIndex][slot]] = -1;
				System.out.println("WARNING: Loading character index " + index + " UNLOADING OTHER CHAR \"" + indexToChar(cachedChar[colorIndex][slot]) + "\"");
			}

			lastUsed[colorIndex][slot] = nextUseStamp();
			cachedChar[colorIndex][slot] = (short) index;

			try
			{
				loadedImage = imageCache[colorIndex][slot] = getFrame(index, colors[colorIndex], true, 0);
			}
			catch (OutOfMemoryError e)
			{
				System.out.println("WARNING: Trying to processing out of memory error");
				clearBuffer(-1);
				System.gc();
				// clearBuffer emptied this slot's record too
				lastUsed[colorIndex][slot] = nextUseStamp();
				cachedChar[colorIndex][slot] = (short) index;
				loadedImage = imageCache[colorIndex][slot] = getFrame(index, colors[colorIndex], true, 0);
			}

			cacheSlot[colorIndex][index] = (byte) slot;
		}
		else
		{ 
			// Image is loaded
			lastUsed[colorIndex][cslot] = nextUseStamp();
			loadedImage = imageCache[colorIndex][cslot];
		}

		return loadedImage;
	}

	private short nextUseStamp()
	{
		// At Short.MAX_VALUE all stamps drop to 0 and counting restarts at 1, so stamps never
		// overflow a short. The relative order of older uses is lost.
		if (useCounter >= Short.MAX_VALUE)
		{
			for (int i = 0; i < pageCount; i++)
			{
				for (int j = 0; j < 100; j++) {
					lastUsed[i][j] = 0;
				}
			}
			useCounter = 1;
		}
		else
		{
			useCounter++;
		}

		return (short) useCounter;
	}

	public final void drawString(Graphics g, String str, int position, int y, int colorIndex)
	{
		int cp = position;
		char ch;
		for (int i = 0; i < str.length(); i++)
		{
			ch = str.charAt(i);
			if (ch != ' ')
			{
				int index = findGlyph(ch);
				if (index != -1)
				{
					byte advance = advances[index];

					// Drawing
					Image img = getGlyphImage(index, colorIndex);

					if (img != null)
					{
						// Shifts the frame left by half its spare width. For example, maxCharWidth
						// 10 with advance 6 draws 2 px left of the pen position.
						g.drawImage(img, cp - (maxCharWidth - advance) / 2, y, Graphics.LEFT | Graphics.TOP);
					}
					cp += advance + charSpacing;
				}
				else
				{
					// Any char outside the ranges, other than the space, aborts the whole string.
					throw new IllegalArgumentException("Can't find character: U+" + Integer.toHexString(ch) + "'" + ch + "'");
				}
			}
			else
			{
				cp += spaceWidth + charSpacing;
			}
		}
	}

	public final void drawChars(Graphics g, char[] chars, int position, int y, int colorIndex, int offset, int length)
	{
		int cp = position;
		char ch;

		// offset plus length must stay within chars.
		for (int j = 0; j < length; j++)
		{
			ch = chars[offset + j];
			if (ch != ' ')
			{
				int index = findGlyph(ch); // Index of character in advances

				if (index != -1)
				{
					byte advance = advances[index];
					g.drawImage(getGlyphImage(index, colorIndex), cp - (maxCharWidth - advance) / 2, y,
							Graphics.LEFT | Graphics.TOP);
					cp += advance + charSpacing;
				}
				else
				{
					throw new IllegalArgumentException("Can't find character: U+" + Integer.toHexString(ch) + "'" + ch + "'");
				}
			}
			else
			{
				cp += spaceWidth + charSpacing;
			}
		}
	}

	public final int getStringWidth(String str)
	{
		return getStringWidth(str, 0, str.length());
	}

	public final int getStringWidth(String str, int offset, int charCount)
	{
		int width = 0;
		char ch;
		for (int i = 0; i < charCount; i++)
		{

			ch = str.charAt(i + offset);
			if (ch != ' ')
			{
				int index = findGlyph(ch);
				if (index != -1)
				{
					width += advances[index] + charSpacing;
				}
				else
				{
					throw new IllegalArgumentException("Can't find character: U+" + Integer.toHexString(ch) + "'" + ch + "'");
				}
			}
			else
			{
				width += spaceWidth + charSpacing;
			}
		}

		// The spacing after the last char is dropped. Advances 5 and 6 with spacing 1 give 13 - 1
		// = 12. Empty input returns 0.
		if (width > charSpacing)
		{
			width -= charSpacing;
		}

		return width;
	}

	public final int getCharsWidth(char[] chars, int offset, int charCount)
	{
		int width = 0;
		char ch;
		for (int i = 0; i < charCount; i++)
		{
			ch = chars[offset + i];
			if (ch != ' ')
			{
				int index = findGlyph(ch);
				if (index != -1)
				{
					width += advances[index] + charSpacing;
				}
				else
				{
					throw new IllegalArgumentException("Can't find character: U+" + Integer.toHexString(ch) + "'" + ch + "'");
				}
			}
			else
			{
				width += spaceWidth + charSpacing;
			}
		}

		// Follows the same trailing-spacing rule as getStringWidth.
		if (width > charSpacing)
		{
			width -= charSpacing;
		}

		return width;
	}

	public final int getCharWidth(char ch)
	{
		if (ch != ' ')
		{
			int index = findGlyph(ch);
			if (index != -1)
			{
				return advances[index];
			}
			throw new IllegalArgumentException("Can't find character: U+" + Integer.toHexString(ch) + "'" + ch + "'");
		}
		else
		{
			return spaceWidth;
		}
	}

	public final int getFrameHeight()
	{
		return lineHeight;
	}
	
	private void clearPage(int pageNumber)
	{
		for (int i = 0; i < 100; i++)
		{
			imageCache[pageNumber][i] = null;
			lastUsed[pageNumber][i] = cachedChar[pageNumber][i] = -1;
		}

		// Reset image cache entries
		for (int i = 0; i < charCount; i++)
		{
			cacheSlot[pageNumber][i] = -1;
		}
	}
	
	/**
	 * Pass -1 to clear every page.
	 */
	private void clearBuffer(int except)
	{

		System.out.println("Clear font buffer except of color " + except);
		for (int i = 0; i < pageCount; i++)
		{
			if (i != except)
			{
				clearPage(i);
			}
		}
	}

	public final int getCharSpacing()
	{
		return charSpacing;
	}
}
