/*
 * Builds a paged promotional menu for a 128x160 screen from an indexed resource file and from
 * application properties. initialize reads the file's offset table and works out which of seven
 * items are active, and setTitle resets the view. After that, handleKey is called repeatedly: it
 * first runs loadStage once per call for stages 0 to 12, then handles browsing keys. paint draws
 * either the loading progress or the current item, using the same static fields that handleKey
 * updates. Key code 6 switches to an exit state, and the next handleKey call frees everything and
 * returns true.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuScreen
{
	/**
	 * Path given to loadDataFile; readEntry reopens this resource when entries are not held in
	 * memory.
	 */
	static String resourcePath;
	/**
	 * Number of offsets in the header. Entry i spans offsets i to i+1, so only entryCount - 1
	 * entries can be addressed.
	 */
	static int entryCount;
	static int[] entryOffsets;
	static byte[][] entryData;
	/**
	 * Extra horizontal gap added after each glyph in drawText. At -1, each glyph advances one
	 * pixel less than its width.
	 */
	static int SPACE_W = -1;
	/**
	 * Vertical gap between text lines; it is also used to offset the starting y in drawText.
	 */
	static int SPACE_H = -1;
	/**
	 * Read cursor shared by readUnsignedShort, readByte and readImage; loadStage resets it to 0
	 * before every stage.
	 */
	static int readPos;
	/**
	 * For each byte value, the glyph's x, y, width and height inside the font image, stored as
	 * signed bytes.
	 */
	private static byte[][] charRects;
	private static Image[] fontImages;
	private static int maxCharHeight;
	static int imageIndex;
	/**
	 * Width in pixels of each measured line. setTitle allocates 7 slots, one more than the six
	 * line breaks drawText honours.
	 */
	static int[] lineWidths;
	/**
	 * When true, the next drawText call only measures its string and then clears this flag.
	 */
	static boolean layoutPending;
	static int maxLineWidth;
	static int textBlockHeight;
	static byte[] textData;
	/**
	 * End offset into textData of each string; string i starts at the previous end offset.
	 */
	static short[] textEndOffsets;
	static String title;
	static int animationTick;
	static boolean scrollLeftActive;
	static boolean scrollRightActive;
	static String selectedText = null;
	static boolean dataLoaded;
	/**
	 * 0 while loading, 1 while browsing, 3 once exit has been requested.
	 */
	static int screenState;
	static int currentCategory;
	static int listIndex;
	static int loadStep;
	static int totalSteps;
	static int activeCount;
	/**
	 * Item numbers, in ascending order, that passed the checks in readAppProperties; listIndex
	 * indexes this array.
	 */
	static int[] activeItems;
	static Image[] icons;
	static Image[] itemImages;
	static Image[][] subImages;
	/**
	 * For items 3 and 4 (kind 0 and 1), the kept property values are packed at the front.
	 * subPropertyIndexes records each value's original slot so its image and label still match.
	 */
	static String[][] subProperties;
	static int[][] subPropertyIndexes;
	static int subCount3;
	static int subCount4;
	static int scrollStart;
	static int subSelection;
	/**
	 * Property value per item, or null when the item has no link to select.
	 */
	static String[] urlValues;
	static boolean hasUrl;
	static boolean isSubList;
	static int boxTextIndex;
	static int boxWidth;
	static int boxHeight;
	static int boxX;
	static int boxY;

	/**
	 * Draws one horizontal line per row, clamped to the screen. The colour depends on the row's
	 * distance from row 80, not on h. Example: top 0x000000, bottom 0x0000FA: row 40 gives blue
	 * 250*40/80 = 125, and row 120 gives 250 + 250*(-40)/80 = 125.
	 */
	private static void fillGradient( Graphics g, int x, int y, int w, int h, int colorTop, int colorBottom)
	{
		// The red channel is taken without a mask, so the colours are expected to be 24-bit
		// values.
		int redTop = colorTop >> 16;
		int greenTop = (colorTop >> 8) & 0xFF;
		int blueTop = colorTop & 0xFF;

		int redBottom = colorBottom >> 16;
		int greenBottom = (colorBottom >> 8) & 0xFF;
		int blueBottom = colorBottom & 0xFF;

		if (y + h > 160) h = 160 - y;
		if (x + w > 128) w = 128 - x;

		int deltaR = redBottom - redTop;
		int deltaG = greenBottom - greenTop;
		int deltaB = blueBottom- blueTop;

		int drawR = redTop;
		int drawG = greenTop;
		int drawB = blueTop ;

		int inc = 0;

		for(int i = y ; i < (y + h); i++)
		{
			// Above the middle row, the offset from the top colour grows with the row. At row 80
			// the base switches to the bottom colour, and below it the negative offset fades back
			// down.
			if(i<160/2)
			{
				inc=i;
			}
			else if(i == 160/2)
			{
				drawR=redBottom;
				drawG=greenBottom;
				drawB=blueBottom ;
				inc = 0;
			}
			else
			{
				inc = 160/2 - i;
			}
			g.setColor(drawR+deltaR*inc/(160/2), drawG+deltaG*inc/(160/2), drawB+deltaB*inc/(160/2));
			g.drawLine(x, i, x + w , i);
		}
	}

	/**
	 * Centres the bar horizontally. The fill is (innerWidth - 2) * current / total + 1, so with
	 * width 96, current 6 and total 12 it is 92*6/12+1 = 47 pixels. A current below zero can give
	 * a width of zero or less. total must not be zero.
	 */
	private static void drawProgressBar( Graphics g, int y, int width, int current, int total)
	{
		if (current > total) current = total;
		int startX = (128 - width) / 2;
		int border = 1;
		int margin = 1;
		int color1 = 0xFFFFFF;
		int color2 = 0xFF0000;
		int barX = startX;
		int barY = y;
		int barWidth = width;
		int barHeight = 2 * border + 4;
		int innerX = barX + border;
		int innerY = barY + border;
		int innerWidth = barWidth - 2 * border;
		int innerHeight = barHeight - 2 * border;
		int fillWidth = (innerWidth - 2 * margin) * current / total;
		int fillX = innerX + margin;
		int fillY = innerY + margin;
		fillWidth += 1;
		int fillHeight = innerHeight - margin;
		g.setColor(color1);
		g.drawRect(barX, barY, barWidth, barHeight);
		g.setColor(color2);
		g.fillRect(fillX, fillY, fillWidth, fillHeight);
	}

	/**
	 * Header layout: a 2-byte little-endian count, then that many 4-byte little-endian offsets.
	 * The leading slash makes the lookup absolute, so the String class is only a way to reach
	 * getResourceAsStream. Any exception makes this return false.
	 */
	private static boolean loadDataFile( String file, boolean keepEntries)
	{
		resetData();
		resourcePath = file;
		try
		{
			DataInputStream stream = null;
			System.gc();
			stream = new DataInputStream("a".getClass().getResourceAsStream(file));
			System.gc();
			entryCount = stream.read() & 0xFF;
			entryCount += (stream.read() & 0xFF) << 8;
			entryOffsets = new int[entryCount];
			for(int i = 0; i < entryCount; i++)
			{
				entryOffsets[i] = stream.read() & 0xFF;
				entryOffsets[i] += (stream.read() & 0xFF) << 8;
				entryOffsets[i] += (stream.read() & 0xFF) << 16;
				entryOffsets[i] += (stream.read() & 0xFF) << 24;
			}
			// With keepEntries, every entry is held in memory; otherwise readEntry reopens the
			// resource for each entry. Zero-length entries stay null.
			if(keepEntries)
			{
				entryData = new byte[entryCount][];
				int length;
				// Entries are read back to back, straight after the header. This relies on the
				// offsets rising contiguously from the end of the header.
				for(int i = 0; i < entryCount - 1; i++)
				{
					if((length = entryOffsets[i + 1] - entryOffsets[i]) > 0)
					{
						entryData[i] = new byte[length];
						stream.readFully(entryData[i]);
					}
				}
			}
			stream.close();
			stream = null;
			System.gc();
		}
		catch(Exception e)
		{
			return false;
		}
		return true;
	}

	private static void resetData()
	{
		resourcePath = null;
		entryOffsets = null;
		entryData = null;
		entryCount = 0;
		System.gc();
	}

	/**
	 * Returns null for an index outside 0..entryCount-2 and for a zero-length entry. With entries
	 * in memory and copy false, it hands back the shared array. Otherwise it skips the header plus
	 * the offset. Example: with 10 entries and offset 500, it skips 2+40+500 = 542 bytes. Read
	 * errors are swallowed.
	 */
	private static byte[] readEntry( int index, boolean copy)
	{
		if(index < 0 || index >= entryCount - 1)
		{
			return null;
		}
		int length;
		if((length = entryOffsets[index + 1] - entryOffsets[index]) == 0)
		{
			return null;
		}
		if(entryData != null)
		{
			if(copy)
			{
				byte[] arr = new byte[length];
				System.arraycopy(entryData, index, arr, 0, length);
				return arr;
			}
			return entryData[index];
		}
		InputStream stream = null;
		byte[] data = null;
		try
		{
			stream = "a".getClass().getResourceAsStream(resourcePath);
			stream.skip(2 + 4 * entryCount + entryOffsets[index]);
			data = new byte[length];
			new DataInputStream(stream).readFully(data);
			stream.close();
			stream = null;
		}
		catch(Exception e){}
		System.gc();
		return data;
	}

	/**
	 * Little-endian, and Java evaluates left to right, so bytes 0x34 0x12 give 0x1234.
	 */
	private static int readUnsignedShort( byte[] data)
	{
		return (data[readPos++] & 0xFF) + ((data[readPos++] & 0xFF) << 8);
	}

	private static byte readByte( byte[] data)
	{
		return data[readPos++];
	}

	/**
	 * Each image is stored as a 2-byte length followed by that many encoded bytes. readPos ends
	 * just past them.
	 */
	private static Image readImage( byte[] data)
	{
		int size = readUnsignedShort(data);
		Image img = Image.createImage(data, readPos, size);
		readPos += size;
		return img;
	}

	// Replaces one palette colour of an embedded PNG and recomputes the PLTE chunk CRC.
	private static Image createRecoloredImage( byte[] src, int offset, int len, int paletteIndex, int color)
	{
		int plteStart = 0;
		// Scans the range for the tag and keeps the last match.
		for(int i = offset; i < offset + len; i++)
		{
			if((src[i] & 0xff) == 'P' && (src[i + 1] & 0xff) == 'L' && (src[i + 2] & 0xff) == 'T' && (src[i + 3] & 0xff) == 'E')
			{
				plteStart = i;
			}
		}
		// The chunk length sits big-endian in the 4 bytes before the tag; the palette entries
		// follow the tag at 3 bytes each.
		int plteSize = (src[plteStart - 4] << 24 & 0xff000000) + (src[plteStart - 3] << 16 & 0xff0000) + (src[plteStart - 2] << 8 & 0xff00) + (src[plteStart - 1] << 0 & 0xff);
		src[plteStart + 4 + 3 * paletteIndex] = (byte) ((color & 0xff0000) >> 16);
		src[plteStart + 4 + 3 * paletteIndex + 1] = (byte) ((color & 0xff00) >> 8);
		src[plteStart + 4 + 3 * paletteIndex + 2] = (byte) (color & 0xff);
		// The CRC covers the tag plus the chunk data, which is plteSize + 4 bytes, and is written
		// big-endian right after the data.
		byte[] plteBlock = new byte[plteSize + 4];
		System.arraycopy(src, plteStart, plteBlock, 0, plteSize + 4);
		long[] crcTable = new long[256];
		for(int n = 0; n < 256; n++)
		{
			long c = n;
			for(int k = 0; k < 8; k++)
			{
				if((c & 1) == 1)
				{
					c = 0xedb88320L ^ (c >> 1);
				}
				else
				{
					c = (c >> 1);
				}
			}
			crcTable[n] = c;
		}
		long crc = 0xffffffffL;
		for(int n = 0; n < plteBlock.length; n++)
		{
			// Masking after the xor keeps only the low byte, so sign extension of negative bytes
			// has no effect.
			crc = crcTable[(int) (crc ^ plteBlock[n]) & 0xff] ^ (crc >> 8);
		}
		crc = crc ^ 0xffffffffL;
		src[plteStart + 4 + plteSize] = (byte) ((crc & 0xff000000L) >> 24);
		src[plteStart + 4 + plteSize + 1] = (byte) ((crc & 0xff0000L) >> 16);
		src[plteStart + 4 + plteSize + 2] = (byte) ((crc & 0xff00L) >> 8);
		src[plteStart + 4 + plteSize + 3] = (byte) ((crc & 0xffL) >> 0);
		plteBlock = null;
		System.gc();
		// src has been changed in place, so any later decode of these bytes also shows the new
		// colour.
		return Image.createImage(src, offset, len);
	}

	/**
	 * Makes two passes over string index. The first measures line widths and the block height. The
	 * second, skipped while layoutPending is set, draws glyphs from the current font image. Byte
	 * 10 starts a new line, for up to six breaks. Byte 0 selects the font image given by the byte
	 * after it.
	 */
	private static void drawText(int index, Graphics g, int x, int y, int anchor)
	{
		int start = (index == 0) ? 0 : (textEndOffsets[index - 1] & 0xffff);
		int end = textEndOffsets[index] & 0xffff;
		// The last byte of each string is excluded. Example: with end offsets 5 and 12, string 1
		// covers bytes 5 to 10.
		int len = end - start - 1;
		if(len == 0)
		{
			return;
		}
		int lineCount = 0;
		lineWidths[0] = 0;
		maxLineWidth = 0;
		for(int i = start; i < start + len; i++)
		{
			int ch = textData[i] & 0xff;
			if(ch == 10 && lineCount < 6)
			{
				lineWidths[lineCount] = lineWidths[lineCount] - SPACE_W;
				if(lineWidths[lineCount] > maxLineWidth)
				{
					maxLineWidth = lineWidths[lineCount];
				}
				lineWidths[++lineCount] = 0;
			}
			else
			{
				// Bytes 0 and 1 add no width, so neither the selector byte nor the image number
				// that follows it is measured.
				if(ch != 0 && ch != 1)
				{
					lineWidths[lineCount] += charRects[ch][2] + SPACE_W;
				}
			}
		}
		lineWidths[lineCount] = lineWidths[lineCount] - SPACE_W;
		if(lineWidths[lineCount] > maxLineWidth)
		{
			maxLineWidth = lineWidths[lineCount];
		}
		// Example: 3 lines, tallest glyph 8 and SPACE_H -1 give 3*8 + 2*(-1) = 22.
		textBlockHeight = (lineCount + 1) * maxCharHeight + lineCount * SPACE_H;
		if(layoutPending)
		{
			layoutPending = false;
			return;
		}
		int curY = y + SPACE_H * lineCount / 2;
		int lineIdx = 0;
		// BOTTOM lifts the block by its full height, and VCENTER by half.
		if((anchor & Graphics.BOTTOM) != 0)
		{
			curY -= textBlockHeight;
		}
		else if((anchor & Graphics.VCENTER) != 0)
		{
			curY -= textBlockHeight >> 1;
		}
		int curX = x;
		boolean firstOnLine = true;
		for(int i = start; i < start + len; i++)
		{
			int ch = textData[i] & 0xff;
			// Each line's x is set at its first byte from that line's own width, so RIGHT and
			// HCENTER align every line separately.
			if(firstOnLine)
			{
				curX = x;
				if((anchor & Graphics.RIGHT) != 0)
				{
					curX -= lineWidths[lineIdx];
				}
				else if((anchor & Graphics.HCENTER) != 0)
				{
					curX -= lineWidths[lineIdx] >> 1;
				}
				firstOnLine = false;
			}
			if(ch == 10 && lineIdx < 6)
			{
				curY += maxCharHeight + SPACE_H;
				++lineIdx;
				firstOnLine = true;
			}
			else if(ch == 0)
			{
				imageIndex = textData[++i] & 0xff;
			}
			else
			{
				g.setClip(curX, curY, charRects[ch][2], charRects[ch][3]);
				// Anchor 20 is TOP|LEFT.
				g.drawRegion(fontImages[imageIndex], charRects[ch][0], charRects[ch][1], charRects[ch][2], charRects[ch][3], 0, curX, curY, 20);
				curX += charRects[ch][2] + SPACE_W;
			}
		}
		g.setClip(0, 0, 128, 160);
		// Resets the font image so a colour switch does not carry into the next string.
		imageIndex = 0;
	}

	public static void initialize()
	{
		// Only the offset table is read here; stage 1 of loadStage reloads the file with its
		// entries in memory.
		dataLoaded = loadDataFile("/dataIGP", false);
		if(dataLoaded)
		{
			readAppProperties();
		}
		// Index of the last loading stage, 12, which is also the progress bar's total.
		totalSteps = 12;
	}

	/**
	 * Items 0, 1, 2, 5 and 6 take the names in order, because idx advances only in the else
	 * branch. Items 0, 1, 2 and 6 stay active unless their value is DEL; a missing value or NO
	 * leaves them active with a null link. Item 5 is active only with a value other than DEL or
	 * NO. Items 3 and 4 are active when at least one of their three sub-properties is non-blank
	 * and not DEL or NO.
	 */
	private static void readAppProperties()
	{
		String[] names = {"URL-BUBA", "URL-PSOL", "URL-MDPL", "URL-SEXY", "URL-OPERATOR"};
		String[][] subNames = {
				{"URL-WH-RSVE", "URL-WH-BRBO", "URL-WH"},
				{"URL-BS-LMNS", "URL-BS-BBRK", "URL-BS"}
		};
		int i = 0;
		int idx = 0;
		activeCount = 0;
		activeItems = new int[7];
		urlValues = new String[7];
		subProperties = new String[2][];
		subPropertyIndexes = new int[2][];
		subProperties[0] = new String[3];
		subPropertyIndexes[0] = new int[3];
		subProperties[1] = new String[3];
		subPropertyIndexes[1] = new int[3];
		for(i = 0; i < 7; i++)
		{
			if(i == 3 || i == 4)
			{
				int kind = (i == 3) ? 0 : 1;
				int kept = 0;
				for(int j = 0; j < subNames[kind].length; j++)
				{
					String val;
					if((val = GloftSVP.midlet.getAppProperty(subNames[kind][j])) != null && (val = val.trim()).length() != 0 && val.toUpperCase().compareTo("DEL") != 0 && val.toUpperCase().compareTo("NO") != 0)
					{
						subProperties[kind][kept] = val;
						subPropertyIndexes[kind][kept] = j;
						kept++;
					}
				}
				if(i == 3 && kept > 0)
				{
					activeItems[activeCount++] = 3;
					subCount3 = kept;
				}
				if(i == 4 && kept > 0)
				{
					activeItems[activeCount++] = 4;
					subCount4 = kept;
				}
			}
			else
			{
				urlValues[i] = GloftSVP.midlet.getAppProperty(names[idx++]);
				if(!(urlValues[i] == null || urlValues[i].length() == 0))
				{
					urlValues[i] = urlValues[i].trim();
					if(urlValues[i].toUpperCase().compareTo("DEL") != 0)
					{
						if(i == 6)
						{
							activeItems[activeCount++] = i;
						}
						else if(i == 5)
						{
							if(urlValues[i].toUpperCase().compareTo("NO") != 0)
							{
								activeItems[activeCount++] = i;
							}
							else
							{
								urlValues[i] = null;
							}
							continue;
						}
						else
						{
							activeItems[activeCount++] = i;
						}
						if(urlValues[i].toUpperCase().compareTo("NO") == 0)
						{
							urlValues[i] = null;
						}
					}
				}
				else
				{
					urlValues[i] = null;
					if(i != 5)
					{
						activeItems[activeCount++] = i;
					}
				}
			}
		}
		// With no active items the menu is turned off: handleKey returns true and paint draws
		// nothing.
		if(activeCount == 0)
		{
			dataLoaded = false;
			return;
		}
		dataLoaded = true;
	}

	/**
	 * Must follow a successful initialize, because it reads activeItems[0]. loadStep -1 makes the
	 * first handleKey call run stage 0.
	 */
	public static void setTitle( String t)
	{
		title = t;
		loadStep = -1;
		screenState = 0;
		listIndex = 0;
		currentCategory = activeItems[0];
		scrollStart = 0;
		subSelection = 0;
		imageIndex = 0;
		lineWidths = new int[7];
	}

	private static boolean isActive( int idx)
	{
		boolean active = false;
		for(int i = 0; i < activeCount; i++)
		{
			if(activeItems[i] == idx)
			{
				active = true;
				break;
			}
		}
		return active;
	}

	/**
	 * Each stage does one piece of loading so the progress bar advances between calls. Entry map:
	 * 0 text, 1 font, 2 icons, 3 to 5 images for items 0 to 2, 6 and 7 sub-item images for items 3
	 * and 4, 8 image for item 5. Stages for inactive items load nothing.
	 */
	private static void loadStage( int step)
	{
		readPos = 0;
		switch(step)
		{
			case 0:
			{
				icons = new Image[8];
				itemImages = new Image[7];
				subImages = new Image[2][];
				subImages[0] = new Image[3];
				subImages[1] = new Image[3];
				return;
			}
			case 1:
			{
				loadDataFile("/dataIGP", true);
				return;
			}
			case 2:
			{
				// Layout: 2 unused bytes, the text length, the text, 2 more unused bytes, a count,
				// then count - 1 end offsets. The last end offset is set to the text length.
				byte[] data = readEntry(0, false);
				readUnsignedShort(data);
				int textLen = readUnsignedShort(data);
				textData = new byte[textLen];
				System.arraycopy(data, readPos, textData, 0, textLen);
				readPos += textLen;
				readUnsignedShort(data);
				int entryCount = data[readPos++] & 0xff;
				entryCount |= (data[readPos++] & 0xff) << 8;
				textEndOffsets = new short[entryCount];
				for(int i = 0; i < entryCount - 1; i++)
				{
					textEndOffsets[i] = (short) ((data[readPos++] & 0xff) + ((data[readPos++] & 0xff) << 8));
				}
				textEndOffsets[entryCount - 1] = (short) textLen;
				return;
			}
			case 3:
			{
				fontImages = new Image[2];
				charRects = new byte[256][4];
				byte[] data = readEntry(1, false);
				// The font entry starts with its image length. readPos goes back to 0 so readImage
				// reads that same prefix.
				int imgLen = readUnsignedShort(data);
				readPos = 0;
				fontImages[0] = readImage(data);
				// The plain font is decoded first, because recolouring changes data in place and
				// sets palette index 1 to red for the second font.
				fontImages[1] = createRecoloredImage(data, 2, imgLen, 1, 0xFF0000);
				// The glyph table is a byte length followed by 5-byte records: character, x, y,
				// width and height.
				int sets = readUnsignedShort(data) / 5;
				for(int i = 0; i < sets; i++)
				{
					int ch = readByte(data) & 0xff;
					charRects[ch][0] = readByte(data);
					charRects[ch][1] = readByte(data);
					charRects[ch][2] = readByte(data);
					charRects[ch][3] = readByte(data);
					maxCharHeight = (charRects[ch][3] > maxCharHeight) ? charRects[ch][3] : maxCharHeight;
				}
				break;
			}
			case 4:
			{
				// The eight icons are used by paint as follows: 0 and 1 left arrow, 2 and 3 right
				// arrow, 4 and 5 bottom corners, 6 a shared item image, 7 the third sub-item
				// image.
				byte[] data = readEntry(2, false);
				for(int i = 0; i < 8; i++)
				{
					icons[i] = readImage(data);
				}
				break;
			}
			case 5:
			case 6:
			case 7:
			{
				// Stages 5 to 7 map to items 0 to 2 and entries 3 to 5.
				int idx = step - 5;
				if(isActive(idx))
				{
					byte[] data = readEntry(3 + idx, false);
					itemImages[idx] = readImage(data);
					return;
				}
				break;
			}
			case 8:
			case 9:
			{
				int kind = 0;
				int idx = 0;
				int img = 0;
				int e = 0;
				if(step == 8)
				{
					kind = 0;
					idx = 3;
					img = 2;
					e = 6;
				}
				if(step == 9)
				{
					kind = 1;
					idx = 4;
					img = 2;
					e = 7;
				}
				// Items 3 and 4 show icon 6. Their entry holds two sub-item images, and the third
				// slot reuses icon 7.
				if(isActive(idx))
				{
					itemImages[idx] = icons[6];
					byte[] data = readEntry(e, false);
					int i;
					for(i = 0; i < img; i++)
					{
						subImages[kind][i] = readImage(data);
					}
					subImages[kind][i] = icons[7];
					return;
				}
				break;
			}
			case 10:
			{
				if(isActive(5))
				{
					byte[] data = readEntry(8, false);
					itemImages[5] = readImage(data);
					return;
				}
				break;
			}
			case 11:
			{
				// Item 6 always uses icon 6, whether or not it is active.
				itemImages[6] = icons[6];
				return;
			}
			case 12:
			{
				resetData();
				break;
			}
		}
	}

	/**
	 * With releaseAll false, only the image slots are cleared and the arrays are kept. With true,
	 * the font, icons, text and all arrays are dropped as well. itemImages and subImages must not
	 * be null here.
	 */
	private static void unloadResources( boolean releaseAll)
	{
		if(releaseAll)
		{
			resetData();
			charRects = null;
			fontImages = null;
			for(int i = 0; i < 8; i++)
			{
				icons[i] = null;
			}
			icons = null;
		}
		for(int i = 0; i < 7; i++)
		{
			itemImages[i] = null;
		}
		if(releaseAll)
		{
			itemImages = null;
		}
		for(int i = 0; i < subImages.length; i++)
		{
			if(subImages[i] != null)
			{
				for(int j = 0; j < subImages[i].length; j++)
				{
					subImages[i][j] = null;
				}
			}
		}
		if(releaseAll)
		{
			subImages = null;
		}
		if(releaseAll)
		{
			textEndOffsets = null;
			textData = null;
			lineWidths = null;
			title = null;
		}
		System.gc();
	}

	/**
	 * Returns true when the menu is turned off or finished, and false otherwise. While loading,
	 * each call runs one stage whatever the key. While browsing: 1 and 2 move within a sub-list, 3
	 * and 4 cycle through the items, 5 records the selection and 6 requests exit.
	 */
	public static boolean handleKey( int keyCode)
	{
		if(!dataLoaded)
		{
			return true;
		}
		// These two values matter only for items 3 and 4; for any other item isSubList is false.
		int subCount = (currentCategory == 3) ? subCount3 : subCount4;
		int subKind = (currentCategory == 3) ? 0 : 1;
		switch(screenState)
		{
			case 0:
			{
				if(loadStep++ >= totalSteps)
				{
					screenState = 1;
					layoutSelection();
				}
				else
				{
					loadStage(loadStep);
				}
				break;
			}
			case 1:
			{
				switch(keyCode)
				{
					case 1:
					{
						if(isSubList && subSelection > 0)
						{
							--subSelection;
						}
						break;
					}
					case 2:
					{
						if(isSubList && subSelection < subCount - 1)
						{
							++subSelection;
						}
						break;
					}
					case 3:
					case 4:
					{
						if(activeCount > 1)
						{
							if(keyCode == 3)
							{
								// The comparison sees the old value, so with 4 active items index
								// 0 wraps to 3.
								if(listIndex-- == 0)
								{
									listIndex = activeCount - 1;
								}
								scrollLeftActive = true;
							}
							else
							{
								// Right is ignored while the left arrow is still highlighted;
								// paint clears that flag after a few frames.
								if(!scrollLeftActive)
								{
									if(listIndex++ == activeCount - 1)
									{
										listIndex = 0;
									}
									scrollRightActive = true;
								}
							}
							currentCategory = activeItems[listIndex];
							scrollStart = 0;
							subSelection = 0;
							layoutSelection();
						}
						break;
					}
					case 5:
					{
						// This may store null when the item has no link. Sub-list values are
						// packed, so subSelection indexes them directly.
						String val = urlValues[currentCategory];
						if(isSubList)
						{
							val = subProperties[subKind][subSelection];
						}
						selectedText = val;
						break;
					}
					case 6:
					{
						screenState = 3;
						break;
					}
				}
				break;
			}
			case 3:
			{
				unloadResources(true);
				return true;
			}
		}
		return false;
	}

	/**
	 * Measures the box label by running drawText with no Graphics while layoutPending is set.
	 * Label string 9 is used for items 0 to 2 and string 8 for the rest. Example: a width of 50
	 * gives boxWidth 54 and boxX 37. The box is centred at row 80, or for items 3 and above placed
	 * 10 pixels above the bottom.
	 */
	private static void layoutSelection()
	{
		isSubList = currentCategory == 3 || currentCategory == 4;
		hasUrl = urlValues[currentCategory] != null;
		boxTextIndex = (currentCategory < 3) ? 9 : 8;
		layoutPending = true;
		drawText(boxTextIndex, null, 0, 0, 3);
		boxWidth = maxLineWidth + 2 + 2;
		boxHeight = textBlockHeight - 2 + 2;
		boxX = 64 - boxWidth / 2;
		boxY = 160 / 2 - boxHeight / 2;
		if(currentCategory >= 3)
		{
			boxY = 160 - boxHeight - 10;
		}
	}

	/**
	 * State 0 draws the progress bar and title. State 1 draws the gradient, the corner icons, the
	 * item image and text, any sub-list, the flashing box and the bouncing arrows. Other states
	 * draw nothing.
	 */
	public static void paint( Graphics g)
	{
		if(!dataLoaded)
		{
			return;
		}
		int x;
		switch(screenState)
		{
			case 0:
			{
				g.setColor(0x000000);
				g.fillRect(0, 0, 128, 160);
				drawProgressBar(g, 160 / 2, 128 - 32, loadStep, totalSteps);
				g.setColor(0xFFFFFF);
				g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
				g.drawString(title, 128 / 2, 160 / 2 - 5, Graphics.BOTTOM | Graphics.HCENTER);
				break;
			}
			case 1:
			{
				int grad1 = 0x000000;
				int grad2 = 0xfa;
				if(currentCategory == 5)
				{
					grad1 = 0x2B0228;
					grad2 = 0x9E0995;
				}
				fillGradient(g, 0, 0, 128, 160, grad1, grad2);
				if(hasUrl || isSubList)
				{
					g.drawImage(icons[5], 2, 160 - 2, Graphics.LEFT | Graphics.BOTTOM);
				}
				g.drawImage(icons[4], 128 - 2, 160 - 2, Graphics.RIGHT | Graphics.BOTTOM);
				int imageY = 0;
				int textY = 0;
				int anchor = Graphics.TOP | Graphics.HCENTER;
				if(currentCategory == 0 || currentCategory == 1 || currentCategory == 2)
				{
					imageY = 5;
					// Example: an image 40 pixels tall puts the text centre at 80 + 45/2 = 102.
					textY = 80 + (5 + itemImages[currentCategory].getHeight()) / 2;
					anchor = Graphics.VCENTER | Graphics.HCENTER;
				}
				if(currentCategory == 5)
				{
					imageY = 0;
					anchor = Graphics.VCENTER | Graphics.HCENTER;
					textY = 160 / 2 + 10;
				}
				else
				{
					if(currentCategory == 6)
					{
						imageY = 2;
						textY = 20;
						drawText(7, g, 128 / 2, 160 / 2 + 4, Graphics.VCENTER | Graphics.HCENTER);
					}
					else
					{
						if(isSubList)
						{
							imageY = 2;
							textY = 20;
						}
					}
				}
				g.drawImage(itemImages[currentCategory], 128 / 2, imageY, Graphics.TOP | Graphics.HCENTER);
				drawText(currentCategory, g, 128 / 2, textY, anchor);
				if(isSubList)
				{
					int subCount = (currentCategory == 3) ? subCount3 : subCount4;
					int subKind = currentCategory - 3;
					// Sub-item labels are strings 10 to 12 for item 3 and 13 to 15 for item 4,
					// chosen by original slot so hidden sub-properties do not shift them.
					int firstIdx = (currentCategory == 3) ? 10 : 13;
					x = 40;
					// x is used as a y coordinate here: rows are 20 pixels apart with centres at
					// 50, 70, and so on, and each label sits 3 pixels right of its image.
					for(int i = scrollStart; i < scrollStart + subCount; i++)
					{
						int idx = subPropertyIndexes[subKind][i];
						x += 10;
						g.drawImage(subImages[subKind][idx], 24 + 1, x, Graphics.LEFT | Graphics.VCENTER);
						drawText(firstIdx + idx, g, 24 + 1 + subImages[subKind][idx].getWidth() + 3, x - 1, Graphics.LEFT | Graphics.VCENTER);
						x += 10;
					}
					// The selection outline covers its row; subSelection 1 puts its top at 60,
					// around the row centred at 70.
					x = 40 + (20) * (subSelection - scrollStart);
					g.setColor(0xFF0000);
					g.drawRect(24, x, 80, 20);
				}
				// The box is visible only when the millisecond remainder is above 500, so it shows
				// for about half of each second.
				if(hasUrl && System.currentTimeMillis() % 1000 > 500)
				{
					g.setColor(0xFF0000);
					g.fillRect(boxX, boxY, boxWidth, boxHeight);
					drawText(boxTextIndex, g, 128 / 2, boxY - 1, Graphics.TOP|Graphics.HCENTER);
				}
				if(activeCount > 1)
				{
					// t/50 % 14 runs 0 to 13, so x runs from 4 down to -3 and back. Example: 2
					// gives |2-7| - 3 = 2. The two arrows move as mirror images.
					x = Math.abs(Math.abs((int) System.currentTimeMillis()) / 50 % 14 - 7) - 3;
					int arrowLeft = 1;
					int arrowRight = 3;
					// animationTick counts highlighted frames, twice per frame if both arrows are
					// highlighted. Once it passes 4, both highlights end.
					if(scrollLeftActive)
					{
						arrowLeft = 0;
						animationTick++;
					}
					g.drawImage(icons[arrowLeft], 2 + x, 160 / 2, Graphics.LEFT | Graphics.VCENTER);
					if(scrollRightActive)
					{
						arrowRight = 2;
						animationTick++;
					}
					g.drawImage(icons[arrowRight], 128 - 2 - x, 160 / 2, Graphics.RIGHT | Graphics.VCENTER);
					if(animationTick > 4)
					{
						scrollLeftActive = false;
						scrollRightActive = false;
						animationTick = 0;
					}
				}
				break;
			}
		}
	}
}
