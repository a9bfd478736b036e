/*
 * Runs a full-screen 240x320 menu of external links. It reads which items to show, and their URLs,
 * from application properties. During an intro it loads its text, bitmap font and icons from a
 * packed resource file, one stage per call. After that the user can browse items, scroll sub-lists
 * and confirm a URL. All state is static and shared by handleKey and paint: init and then setTitle
 * must run first, handleKey drives both loading and key input, and paint draws whatever state
 * handleKey left behind.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class UrlMenu
{
	public static String resourcePath;
	public static int entryCount;
	/**
	 * Entry i spans entryOffsets[i] up to entryOffsets[i+1] within the data area that follows the
	 * table, so the last offset only marks the end and the usable entries are 0 to entryCount-2.
	 */
	public static int[] entryOffsets;
	public static byte[][] entryData;
	/**
	 * Shared read cursor into the current entry's bytes; readUnsignedShort, readByte and readImage
	 * all advance it.
	 */
	public static int readPos;
	private static byte[][] charMetrics;
	private static int lineHeight;
	private static Image[] images;
	public static int imageIndex;
	/**
	 * Per-line pixel widths filled by drawTextBlock; it is allocated with six slots in setTitle,
	 * so text can only be measured after setTitle.
	 */
	public static int[] lineWidths;
	public static int textHeight;
	public static int maxLineWidth;
	public static int charSpacing = 0;
	public static int lineSpacing = 0;
	/**
	 * One-shot flag: the next drawTextBlock call only measures, then clears this flag.
	 */
	public static boolean skipDraw;
	public static byte[] textBytes;
	/**
	 * Cumulative end offsets into textBytes; each entry's last byte is a separator that
	 * drawTextEntry leaves out.
	 */
	public static short[] textEnds;
	public static int animFrame;
	public static boolean arrowLeftOn;
	public static boolean arrowRightOn;
	public static String selectedUrl = null;
	public static boolean enabled;
	public static int returnState;
	public static boolean urlChosen = false;
	/**
	 * 0 loads stages behind a progress bar, 1 browses items, 3 releases and closes on the next
	 * handleKey call, 4 asks for confirmation of the chosen URL.
	 */
	public static int state;
	public static int selectedItem;
	public static int cursor;
	public static int introTimer;
	public static int introLength;
	public static int itemCount;
	/**
	 * Item numbers (0 to 6) in display order; only the first itemCount slots are valid, and cursor
	 * indexes this array.
	 */
	public static int[] itemIds;
	public static Image[] icons;
	public static Image[] itemIcons;
	public static Image[][] subIcons;
	public static String[][] subUrlKeys;
	/**
	 * For each found sub-URL, the position of its property key (0 to 3); that position picks both
	 * the sub icon and the text entry subTextBase + position.
	 */
	public static int[][] subUrlIndex;
	public static int sub3Count;
	public static int sub4Count;
	public static int subGroup;
	public static int subCount;
	public static int subTextBase;
	/**
	 * Set by paint from subCount (at most 4) and read by handleKey when scrolling down, so a paint
	 * must happen before scrolling works.
	 */
	public static int visibleRows;
	public static int scrollTop;
	public static int subCursor;
	public static String[] urls;
	public static boolean hasUrl;
	public static boolean hasSelection;
	public static boolean hasSubMenu;
	public static int highlightEntry;
	public static int highlightWidth;
	public static int highlightHeight;
	public static int highlightX;
	public static int highlightY;
	public static String title;
	
	/**
	 * Draws one horizontal line per row. The colour goes from edgeColor toward centreColor down to
	 * row 160, then back toward edgeColor. Because the blend uses the absolute row number, the
	 * gradient is centred on the screen and not on the rectangle.
	 */
	private static void fillGradient(Graphics g, int x, int y, int width, int height, int edgeColor, int centreColor)
	{
	    int edgeRed = edgeColor >> 16;
	    int edgeGreen = edgeColor >> 8 & 0xFF;
	    int edgeBlue = edgeColor & 0xFF;
	    int centreRed = centreColor >> 16;
	    int centreGreen = centreColor >> 8 & 0xFF;
	    int centreBlue = centreColor & 0xFF;
	    // Clamps the rectangle to the 240x320 screen.
	    if (y + height > 320) {
	        height = 320 - y;
	    }
	    if (x + width > 240) {
	        width = 240 - x;
	    }
	    int row = 0;
	    int redDelta = centreRed - edgeRed;
	    int greenDelta = centreGreen - edgeGreen;
	    int blueDelta = centreBlue - edgeBlue;
	    
	    int baseRed = edgeRed;
	    int baseGreen = edgeGreen;
	    int baseBlue = edgeBlue;
	    int step = 0;
	    for (row = y; row < y + height; row++)
	    {
	        if (row < 160)
	        {
	            // Example with y = 0: row 80 gives step 80, so each channel lies halfway between
	            // edge and centre.
	            step = row;
	        }
	        else if (row == 160)
	        {
	            step = 0;
	            baseRed = centreRed;
	            baseGreen = centreGreen;
	            baseBlue = centreBlue;
	        }
	        else
	        {
	            // A negative step subtracts from the centre colour. Row 240 gives -80, which is
	            // halfway back to the edge colour, so the lower half mirrors the upper half.
	            step = 160 - row;
	        }
	        g.setColor(baseRed + redDelta * step / 160, baseGreen + greenDelta * step / 160, baseBlue + blueDelta * step / 160);
	        g.drawLine(x, row, x + width, row);
	    }
	}
	/**
	 * Draws a centred outlined bar whose inner fill grows with value/max; value is capped at max.
	 */
	private static void drawProgressBar(Graphics g, int y, int width, int value, int max)
	{
	    int height = 6;
	    if (value > max) {
	        value = max;
	    }
	    int x = (240 - width) / 2;
	    g.setColor(16777215);
	    g.drawRect(x, y, width, height);
	    g.setColor(16711680);
	    // The fill is inset 2 px from the outline and is at least 1 px wide. For width 180 and
	    // value = max it is 1 + 176 = 177 px; for value 0 it is 1 px.
	    g.fillRect(x + 1 + 1, y + 1 + 1, 1 + (width - 2 - 2) * value / max, height - 3);
	}
	
	// Reads the offset table of a packed resource file; optionally keeps all entries in memory.
	private static boolean loadData(String path, boolean cacheAll)
	{
	    // Drops any previous table first, so a failed load leaves entryCount 0 and readEntry
	    // returns null for every index.
	    clearData();
	    resourcePath = path;
	    try
	    {
	        System.gc();
	        InputStream in = "a".getClass().getResourceAsStream(path);
	        System.gc();
	        // File layout: a little-endian 16-bit entry count, then one little-endian 32-bit
	        // offset per entry, then the entry bytes.
	        entryCount = (in.read() & 0xFF);
	        entryCount += ((in.read() & 0xFF) << 8);
	        entryOffsets = new int[entryCount];
	        for (int i = 0; i < entryCount; i++)
	        {
	            entryOffsets[i] = (in.read() & 0xFF);
	            entryOffsets[i] += ((in.read() & 0xFF) << 8);
	            entryOffsets[i] += ((in.read() & 0xFF) << 16);
	            entryOffsets[i] += ((in.read() & 0xFF) << 24);
	        }
	        if (cacheAll)
	        {
	            entryData = new byte[entryCount][];
	            // Entries are read back to back from the stream, so this relies on the data area
	            // starting at offsets[0] and holding the entries in order; zero-length entries
	            // stay null.
	            for (int i = 0; i < entryCount - 1; i++)
	            {
	                int length = 0;
	                if ((length = entryOffsets[(i + 1)] - entryOffsets[i]) > 0)
	                {
	                    entryData[i] = new byte[length];
	                    in.read(entryData[i]);
	                }
	            }
	        }
	        in.close();
	        System.gc();
	    }
	    catch (Exception e)
	    {
	        return false;
	    }
	    return true;
	}
	private static void clearData()
	{
	    resourcePath = null;
	    entryOffsets = null;
	    entryData = null;
	    entryCount = 0;
	    System.gc();
	}
	private static byte[] readEntry(int index, boolean copy)
	{
	    byte[] data = null;
	    InputStream in = null;
	    // The last index is refused because its length would need an offset beyond the table.
	    if ((index < 0) || (index >= entryCount - 1)) {
	        return null;
	    }
	    int length = 0;
	    if ((length = entryOffsets[(index + 1)] - entryOffsets[index]) == 0) {
	        return null;
	    }
	    // Cached bytes from loadData(path, true) are used when present; otherwise the resource is
	    // reopened for each call.
	    if (entryData != null) {
	        if (copy)
	        {
	            data = new byte[length];
	            System.arraycopy(entryData, index, data, 0, length);
	            return data;
	        }
	        return entryData[index];
	    }
	    try
	    {
	        in = null;
	        (in = "a".getClass().getResourceAsStream(resourcePath)).skip(2 + 4 * entryCount + entryOffsets[index]);
	        data = new byte[length];
	        in.read(data);
	        in.close();
	    }
	    catch (Exception e) {}
	    System.gc();
	    return data;
	}
	/**
	 * Reads a little-endian 16-bit value at readPos and moves readPos on by 2.
	 */
	private static int readUnsignedShort(byte[] data)
	{
	    return (data[(readPos++)] & 0xFF) + ((data[(readPos++)] & 0xFF) << 8);
	}
	private static byte readByte(byte[] data)
	{
	    return (byte)(data[(readPos++)] & 0xFF);
	}
	/**
	 * Reads a 16-bit length prefix followed by that many image bytes, and leaves readPos just past
	 * the image.
	 */
	private static Image readImage(byte[] data)
	{
	    int length = readUnsignedShort(data);
	    
	    Image image = Image.createImage(data, readPos, length);
	    readPos += length;
	    return image;
	}
	// Replaces one colour of the PNG's PLTE chunk and rewrites that chunk's CRC.
	private static Image recolorPng(byte[] png, int offset, int length, int paletteIndex, int color)
	{
	    int typePos = 0;
	    // Scans for the four chunk-type bytes; the loop stops at the first match, and typePos
	    // stays 0 if none is found.
	    for (int pos = offset; (typePos == 0) && (pos < offset + length); pos++) {
	        if (((png[pos] & 0xFF) == 80) && ((png[(pos + 1)] & 0xFF) == 76) && ((png[(pos + 2)] & 0xFF) == 84) && ((png[(pos + 3)] & 0xFF) == 69)) {
	            typePos = pos;
	        }
	    }
	    // The big-endian chunk data length sits in the four bytes just before the type.
	    int chunkLength = ((png[(typePos - 4)] << 24 & 0xFF000000) + (png[(typePos - 3)] << 16 & 0xFF0000) + (png[(typePos - 2)] << 8 & 0xFF00) + (png[(typePos - 1)] << 0 & 0xFF));
	    
	    // Palette data starts right after the 4 type bytes with 3 bytes per entry, so palette
	    // index 1 is patched at typePos + 7 to typePos + 9.
	    png[(typePos + 4 + 3 * paletteIndex)] = ((byte)((color & 0xFF0000) >> 16));
	    png[(typePos + 4 + 3 * paletteIndex + 1)] = ((byte)((color & 0xFF00) >> 8));
	    png[(typePos + 4 + 3 * paletteIndex + 2)] = ((byte)(color & 0xFF));
	    
	    // PNG's CRC covers the chunk type and data but not the length field, hence the copy
	    // starting at typePos with 4 + chunkLength bytes.
	    byte[] chunk = new byte[4 + chunkLength];
	    System.arraycopy(png, typePos, chunk, 0, 4 + chunkLength);
	    
	    long[] crcTable = new long[256];
	    for (int n = 0; n < 256; n++)
	    {
	        long c = n;
	        for (int bit = 0; bit < 8; bit++)
	        {
	            if ((c & 1L) == 1L) {
	                c = 3988292384L ^ c >> 1;
	            } else {
	                c >>= 1;
	            }
	        }
	        crcTable[n] = c;
	    }
	    // Table-driven CRC-32: it starts with all bits set, processes one byte per table lookup,
	    // and inverts the result at the end.
	    long crc = 4294967295L;
	    for (int i = 0; i < chunk.length; i++) {
	        crc = crcTable[((int)(crc ^ chunk[i]) & 0xFF)] ^ crc >> 8;
	    }
	    long crcValue = crc ^ 0xFFFFFFFFL;
	    
	    // The CRC is stored big-endian straight after the chunk data.
	    png[(typePos + 4 + chunkLength)] = ((byte)((crcValue & 0xFF000000) >> 24));
	    png[(typePos + 4 + chunkLength + 1)] = ((byte)((crcValue & 0xFF0000) >> 16));
	    png[(typePos + 4 + chunkLength + 2)] = ((byte)((crcValue & 0xFF00) >> 8));
	    png[(typePos + 4 + chunkLength + 3)] = ((byte)((crcValue & 0xFF) >> 0));
	    System.gc();
	    // The palette change is made in place in png, so any later image decoded from this array
	    // also shows the new colour.
	    return Image.createImage(png, offset, length);
	}
	private static void drawTextEntry(int entry, Graphics g, int x, int y, int anchor)
	{
	    // Entry 0 starts at 0, and every other entry starts at the previous end. For example, ends
	    // {6, 10} give entry 1 the bytes 6 to 8 (length 10 - 6 - 1 = 3).
	    int start = entry == 0 ? 0 : textEnds[(entry - 1)] & 0xFFFF;
	    int length = 0;
	    if ((length = (textEnds[entry] & 0xFFFF) - start - 1) == 0) {
	        return;
	    }
	    drawTextBlock(textBytes, start, length, g, x, y, anchor);
	}
	
	// Measures the lines of the text, then draws them with the bitmap font unless only measuring.
	private static void drawTextBlock(byte[] text, int offset, int length, Graphics g, int x, int y, int anchor)
	{
	    int lastLine = 0;
	    int pos = 0;
	    int ch = 0;
	    lineWidths[lastLine] = 0;
	    maxLineWidth = 0;
	    for (pos = offset; pos < offset + length; pos++) {
	        // Byte 10 ends a line. Its width loses one trailing spacing, the width is compared
	        // against maxLineWidth, and the next line starts at 0.
	        if (((ch = text[pos] & 0xFF) == 10) && (lastLine < 6))
	        {
	            lineWidths[lastLine] -= charSpacing;
	            if (lineWidths[lastLine] > maxLineWidth) {
	                maxLineWidth = lineWidths[lastLine];
	            }
	            lineWidths[(++lastLine)] = 0;
	        }
	        else if ((ch != 0) && (ch != 1))
	        {
	            // Byte 0 is followed by an image-index byte. Since only indices 0 and 1 exist,
	            // leaving bytes 0 and 1 out also keeps that index byte from adding width.
	            lineWidths[lastLine] += charMetrics[ch][2] + charSpacing;
	        }
	    }
	    // The final line is closed here, because text does not have to end with a newline.
	    lineWidths[lastLine] -= charSpacing;
	    if (lineWidths[lastLine] > maxLineWidth) {
	        maxLineWidth = lineWidths[lastLine];
	    }
	    // Example: two lines with lineHeight 10 and lineSpacing 2 give 2*10 + 1*2 = 22.
	    textHeight = (lastLine + 1) * lineHeight + lastLine * lineSpacing;
	    // Measuring mode returns before g is touched, so callers may pass a null Graphics.
	    if (skipDraw)
	    {
	        skipDraw = false;
	        return;
	    }
	    int line = 0;
	    
	    // Vertical anchoring uses Graphics flags: BOTTOM (0x20) lifts the block by its full height
	    // and VCENTER (0x2) by half of it.
	    int lineY = y + lineSpacing * lastLine / 2;
	    if ((anchor & 0x20) != 0) {
	        lineY -= textHeight;
	    } else if ((anchor & 0x2) != 0) {
	        lineY -= textHeight >> 1;
	    }
	    int lineStart = 1;
	    int glyphX = x;
	    for (int drawPos = offset; drawPos < offset + length; drawPos++)
	    {
	        ch = text[drawPos] & 0xFF;
	        // Horizontal anchoring is applied once per line from that line's measured width: RIGHT
	        // (0x8) shifts by the full width, HCENTER (0x1) by half.
	        if (lineStart != 0)
	        {
	            glyphX = x;
	            if ((anchor & 0x8) != 0) {
	                glyphX -= lineWidths[line];
	            } else if ((anchor & 0x1) != 0) {
	                glyphX -= (lineWidths[line] >> 1);
	            }
	            lineStart = 0;
	        }
	        if ((ch == 10) && (line < 6))
	        {
	            lineY += lineHeight + lineSpacing;
	            line++;
	            lineStart = 1;
	        }
	        else if (ch == 0)
	        {
	            // Switches the font sheet for the glyphs that follow: 0 is the plain sheet and 1
	            // the recoloured copy.
	            imageIndex = (text[(++drawPos)] & 0xFF);
	        }
	        else
	        {
	            // Clips to the glyph cell so that drawRegion shows only this character's part of
	            // the font sheet.
	            g.setClip(glyphX, lineY, charMetrics[ch][2], charMetrics[ch][3]);
	            g.drawRegion(images[imageIndex], charMetrics[ch][0], charMetrics[ch][1], charMetrics[ch][2], charMetrics[ch][3], 0, glyphX, lineY, 20);
	            glyphX += charMetrics[ch][2] + charSpacing;
	        }
	    }
	    // Restores the full-screen clip and the plain sheet, so the next text starts unaffected.
	    g.setClip(0, 0, 240, 320);
	    imageIndex = 0;
	}
	
	public static void init()
	{
	    // Reads only the offset table here, as a check that the resource is present; the entries
	    // are cached later by loading stage 1.
	    enabled = loadData("/dataIGP", false);
	    if (enabled) {
	        loadUrls();
	    }
	    // handleKey runs loading stages 0 to introLength, one per call, before opening the menu.
	    introLength = 11;
	}
	/**
	 * Builds itemIds, urls and the sub-URL lists from application properties and enables the menu
	 * only if at least one item qualifies.
	 */
	private static void loadUrls()
	{
	    String[] itemKeys = { "URL-RF07", "URL-MDPL", "URL-DOND", "URL-SPORTS", "URL-OPERATOR" };
	    
	    String[][] subMenuKeys = { { "URL-WH-ASP3", "URL-WH-SCDA", "URL-WH-CCUN", "URL-WH" }, { "URL-BS-BBRK", "URL-BS-RRRA", "URL-BS-MMN", "URL-BS" } };
	    
	    itemCount = 0;
	    itemIds = new int[7];
	    urls = new String[7];
	    subUrlKeys = new String[2][];
	    subUrlIndex = new int[2][];
	    subUrlKeys[0] = new String[4];
	    subUrlIndex[0] = new int[4];
	    subUrlKeys[1] = new String[4];
	    subUrlIndex[1] = new int[4];
	    int nextKey = 0;
	    int found = 0;
	    int keyIndex;
	    for (int item = 0; item < 7; item++)
	    {
	        int group = 0;
	        // Items 3 and 4 are sub-menus that use groups 0 and 1. The item is listed only if at
	        // least one of its four keys has a value that is not blank, DEL or NO
	        // (case-insensitive).
	        if ((item == -1) || (item == 3) || (item == 4))
	        {
	            group = item == 4 ? 1 : 0;
	            found = 0;
	            for (keyIndex = 0; keyIndex < subMenuKeys[group].length; keyIndex++)
	            {
	                String value;
	                if (((value = GloftCRIK.instance.getAppProperty(subMenuKeys[group][keyIndex])) != null) && ((value = value.trim()).length() != 0) && (value.toUpperCase().compareTo("DEL") != 0) && (value.toUpperCase().compareTo("NO") != 0))
	                {
	                    subUrlKeys[group][found] = value;
	                    subUrlIndex[group][(found++)] = keyIndex;
	                }
	            }
	            if (found > 0)
	            {
	                itemIds[(itemCount++)] = item;
	                if (item == 3) {
	                    sub3Count = found;
	                }
	                if (item == 4) {
	                    sub4Count = found;
	                }
	            }
	        }
	        else
	        {
	            // Items 0, 1, 2, 5 and 6 use itemKeys in that order, so item 5 reads the fourth
	            // key and item 6 the fifth.
	            urls[item] = GloftCRIK.instance.getAppProperty(itemKeys[(nextKey++)]);
	            // A missing or empty value still lists the item without a URL, except for item 5.
	            if ((urls[item] == null) || (urls[item].length() == 0))
	            {
	                urls[item] = null;
	                if (item != 5) {
	                    itemIds[(itemCount++)] = item;
	                }
	            }
	            else
	            {
	                urls[item] = urls[item].trim();
	                // DEL removes the item. Otherwise every item except 5 is listed, and NO keeps
	                // it listed but with no URL.
	                if (urls[item].toUpperCase().compareTo("DEL") != 0) {
	                    if ((item == 6) || (item != 5))
	                    {
	                        itemIds[(itemCount++)] = item;
	                        if (urls[item].toUpperCase().compareTo("NO") == 0) {
	                            urls[item] = null;
	                        }
	                    }
	                    else if (urls[item].toUpperCase().compareTo("NO") != 0)
	                    {
	                        // Item 5 is listed only when it has a real URL.
	                        itemIds[(itemCount++)] = item;
	                    }
	                    else
	                    {
	                        urls[item] = null;
	                    }
	                }
	            }
	        }
	    }
	    enabled = itemCount > 0;
	}
	
	/**
	 * Resets the menu into loading state 0. It needs itemCount > 0 because itemIds[0] is read.
	 */
	public static void setTitle(String text)
	{
	    title = text;
	    // Starts at -1 so that the first handleKey call runs loading stage 0.
	    introTimer = -1;
	    state = 0;
	    cursor = 0;
	    selectedItem = itemIds[0];
	    scrollTop = (subCursor = imageIndex = 0);
	    lineWidths = new int[6];
	}
	private static boolean hasItem(int item)
	{
	    boolean bool = false;
	    for (int i = 0; i < itemCount; i++) {
	        if (itemIds[i] == item)
	        {
	            bool = true;
	            break;
	        }
	    }
	    return bool;
	}
	/**
	 * Performs one loading step, chosen by stage number. Stages 5 to 11 map to items 0 to 6.
	 */
	private static void loadStage(int stage)
	{
	    int item = stage - 5;
	    int group = 0;
	    int iconCount = 0;
	    int iconEntry = 0;
	    
	    readPos = 0;
	    // For items 1 to 6, a listed item gets the generic icons[6] as a placeholder, and an
	    // unlisted one skips the stage entirely. Stages 6, 7 and 10 then overwrite that
	    // placeholder.
	    if ((item > 0) && (item < 7))
	    {
	        if (!hasItem(item)) {
	            return;
	        }
	        itemIcons[item] = icons[6];
	    }
	    byte[] data;
	    switch (stage)
	    {
	    case 0: 
	        icons = new Image[8];
	        itemIcons = new Image[7];
	        subIcons = new Image[2][];
	        subIcons[0] = new Image[4];
	        subIcons[1] = new Image[4];
	        break;
	    case 1: 
	        loadData("/dataIGP", true);
	        break;
	    case 2: 
	        // Entry 0 layout: 2 skipped bytes, the text length and bytes, one ignored 16-bit
	        // value, the entry count, then count-1 end offsets.
	        data = readEntry(0, false);
	        readPos += 2;
	        
	        int textLength = readUnsignedShort(data);
	        textBytes = new byte[textLength];
	        System.arraycopy(data, readPos, textBytes, 0, textLength);
	        readPos += textLength;
	        readUnsignedShort(data);
	        
	        int count = data[(readPos++)] & 0xFF | (data[(readPos++)] & 0xFF) << 8;
	        
	        textEnds = new short[count];
	        for (int end = 0; end < count - 1; end++)
	        {
	            textEnds[end] = ((short)((data[(readPos++)] & 0xFF) + ((data[(readPos++)] & 0xFF) << 8)));
	        }
	        // The final end is not stored in the entry; it is taken as the text length.
	        textEnds[(count - 1)] = ((short)textLength);
	        break;
	    case 3: 
	        images = new Image[2];
	        
	        charMetrics = new byte[256][4];
	        
	        data = readEntry(1, false);
	        int pngLength = readUnsignedShort(data);
	        
	        // The length was read only to give recolorPng its size, so the cursor is rewound for
	        // readImage to read the same prefix.
	        readPos = 0;
	        images[0] = readImage(data);
	        // Palette index 1 is replaced in place after images[0] has already been decoded, so
	        // only images[1] shows the new colour.
	        images[1] = recolorPng(data, 2, pngLength, 1, 16711680);
	        // Glyph records are 5 bytes each: code, x, y, width and height within the font sheet.
	        int glyphCount = readUnsignedShort(data) / 5;
	        for (int glyph = 0; glyph < glyphCount; glyph++)
	        {
	            int code = readByte(data) & 0xFF;
	            charMetrics[code][0] = readByte(data);
	            charMetrics[code][1] = readByte(data);
	            charMetrics[code][2] = readByte(data);
	            charMetrics[code][3] = readByte(data);
	            // The line height becomes the tallest glyph height seen.
	            lineHeight = charMetrics[code][3] > lineHeight ? charMetrics[code][3] : lineHeight;
	        }
	        break;
	    case 4: 
	        data = readEntry(2, false);
	        for (count = 0; count < 8; count++) {
	            icons[count] = readImage(data);
	        }
	        break;
	    case 5: 
	    case 6: 
	    case 7: 
	        // Entries 3, 4 and 5 hold the icons for items 0, 1 and 2.
	        data = readEntry(3 + item, false);
	        itemIcons[item] = readImage(data);
	        break;
	    case 10: 
	        data = readEntry(8, false);
	        itemIcons[5] = readImage(data);
	        break;
	    case 8: 
	        iconCount = 3;
	        iconEntry = 6;
	    case 9: 
	        if (stage == 9)
	        {
	            group = 1;
	            iconCount = 3;
	            iconEntry = 7;
	        }
	        // Entries 6 and 7 each hold three sub-icons for group 0 or 1.
	        data = readEntry(iconEntry, false);
	        for (count = 0; count < iconCount; count++) {
	            subIcons[group][count] = readImage(data);
	        }
	        // The fourth sub-icon slot reuses shared icon 7.
	        subIcons[group][count] = icons[7];
	        break;
	    case 13: 
	        clearData();
	    }
	}
	/**
	 * With all false, only the item and sub-icon slots are cleared and the arrays are kept. With
	 * true, the resource table, font, text and icon arrays are dropped as well.
	 */
	private static void release(boolean all)
	{
	    if (all)
	    {
	        clearData();
	        charMetrics = null;
	        images = null;
	        for (int i = 0; i < 8; i++) {
	            icons[i] = null;
	        }
	        icons = null;
	    }
	    for (int i = 0; i < 7; i++) {
	        itemIcons[i] = null;
	    }
	    if (all) {
	        itemIcons = null;
	    }
	    for (int i = 0; i < subIcons.length; i++)
	    {
	        if (subIcons[i] == null) {
	            continue;
	        }
	        for (int j = 0; j < subIcons[i].length; j++) {
	            subIcons[i][j] = null;
	        }
	    }
	    if (all) {
	        subIcons = null;
	    }
	    if (all)
	    {
	        textEnds = null;
	        textBytes = null;
	        lineWidths = null;
	        title = null;
	    }
	    System.gc();
	}
	
	// Advances the loading sequence or handles a key press; returns true once the menu is closed.
	public static boolean handleKey(int key)
	{
	    if (!enabled) {
	        return true;
	    }
	    switch (state)
	    {
	    case 0: 
	        // introTimer is compared before it is incremented. Starting from -1, this runs stages
	        // 0 to 11 over twelve calls, and the thirteenth call lays out the first item and
	        // enters state 1.
	        if (introTimer++ >= introLength)
	        {
	            layoutItem();
	            
	            state = 1;
	        }
	        else
	        {
	            loadStage(introTimer);
	        }
	        break;
	    case 1: 
	        switch (key)
	        {
	        // Key 3 moves the cursor back, wrapping from 0 to the last item, flags the left arrow
	        // flash, then falls through to the shared reset below.
	        case 3: 
	            if (itemCount <= 1) {
	                break;
	            }
	            if (cursor-- == 0) {
	                cursor = (itemCount - 1);
	            }
	            arrowLeftOn = true;
	        case 4: 
	            if (itemCount <= 1) {
	                break;
	            }
	            if (key == 4) {
	                // Key 4 moves the cursor forward, wrapping from the last item to 0.
	                if (cursor++ == itemCount - 1) {
	                    cursor = 0;
	                }
	                arrowRightOn = true;
	            }
	            
	            // Changing item resets the sub-list to its first row.
	            scrollTop = (subCursor = 0);
	            layoutItem();
	            break;
	        case 1: 
	            // Key 1 moves the sub-selection up and scrolls the window when the selection would
	            // leave its top.
	            if (subCursor <= 0) {
	                break;
	            }
	            subCursor -= 1;
	            if (subCursor - scrollTop < 0) {
	                scrollTop -= 1;
	            }
	            break;
	        case 2: 
	            // Key 2 moves down. The window scrolls once the selection reaches visibleRows rows
	            // below scrollTop.
	            if (subCursor >= subCount - 1) {
	                break;
	            }
	            subCursor++;
	            if (subCursor - scrollTop >= visibleRows) {
	                scrollTop += 1;
	            }
	            break;
	        case 6: 
	            state = 3;
	            break;
	        // Key 5 asks for confirmation only when the chosen item or sub-row has a URL. The
	        // current state is saved so that key 6 can come back to it.
	        case 5: 
	            String str = urls[selectedItem];
	            if (hasSubMenu) {
	                str = subUrlKeys[subGroup][subCursor];
	            }
	            if (str != null)
	            {
	                returnState = state;
	                
	                state = 4;
	            }
	            break;
	        }
	        break;
	    case 3: 
	        // Reached on the call after state 3 was set.
	        release(true);
	        return true;
	    case 4: 
	        switch (key)
	        {
	        case 5: 
	            String str = urls[selectedItem];
	            if (hasSubMenu) {
	                str = subUrlKeys[subGroup][subCursor];
	            }
	            // Publishes the chosen URL; the menu stays in state 4.
	            selectedUrl = str;
	            urlChosen = true;
	            break;
	        case 6: 
	            state = returnState;
	        }
	        break;
	    }
	    return false;
	}
	/**
	 * Derives the flags for the item under the cursor and sizes the blinking highlight box from
	 * text entry 9 (items 0 to 2) or entry 8 (other items).
	 */
	private static void layoutItem()
	{
	    selectedItem = itemIds[cursor];
	    hasSubMenu = (selectedItem == 3) || (selectedItem == 4);
	    hasUrl = urls[selectedItem] != null;
	    if (selectedItem == 3)
	    {
	        subGroup = 0;
	        subCount = sub3Count;
	        subTextBase = 10;
	        hasSubMenu = true;
	    }
	    if (selectedItem == 4)
	    {
	        subGroup = 1;
	        subCount = sub4Count;
	        subTextBase = 14;
	        hasSubMenu = true;
	    }
	    hasSelection = (hasUrl) || (hasSubMenu);
	    
	    highlightEntry = 8;
	    if (selectedItem < 3) {
	        highlightEntry += 1;
	    }
	    // Only measure the text so the highlight box can be sized
	    skipDraw = true;
	    drawTextEntry(highlightEntry, null, 0, 0, 3);
	    
	    // Adds 2 px of padding on each side. For example, a 60 px line gives width 64 at x = 120 -
	    // 32 = 88.
	    highlightWidth = (maxLineWidth + 4);
	    highlightHeight = (textHeight - 2 + 2);
	    highlightX = (120 - highlightWidth / 2);
	    highlightY = (160 - highlightHeight / 2);
	    // Items 3 and up place the box 40 px above the bottom edge instead of at the screen
	    // centre.
	    if (selectedItem >= 3) {
	        highlightY = (320 - highlightHeight - 40);
	    }
	}
	public static void paint(Graphics g)
	{
	    g.setClip(0, 0, 240, 320);
	    if (!enabled) {
	        return;
	    }
	    switch (state)
	    {
	    case 0: 
	        g.setColor(0);
	        g.fillRect(0, 0, 240, 320);
	        // The bar runs from introTimer -1 up to introLength, and drawProgressBar caps any
	        // value above it.
	        drawProgressBar(g, 320 / 2, 180, introTimer, introLength);
	        g.setColor(16777215);
	        g.setFont(Font.getFont(0, 1, 0));
	        g.drawString(title, 120, 155, 32 + 1);
	        break;
	    case 1: 
	        drawBackground(g);
	        if (hasSelection) {
	            // Anchors use Graphics flags: 32|4 is bottom-left and 32+8 is bottom-right.
	            g.drawImage(icons[5], 2, 320 - 2, 32 | 0x4);
	        }
	        g.drawImage(icons[4], 240 - 2, 320 - 2, 32 + 8);
	        
	        int i = 0;
	        int j = 0;
	        int k = 16 | 0x1;
	        boolean hasIcon = itemIcons[selectedItem] != null;
	        // Items 0 to 2 place their centred text below the icon, half of (15 + icon height)
	        // under the screen centre.
	        if ((selectedItem == 0) || (selectedItem == 1) || (selectedItem == 2))
	        {
	            i = 15;
	            j = 320 / 2 + (15 + itemIcons[selectedItem].getHeight()) / 2;
	            k = 0x2 | 0x1;
	        }
	        if (selectedItem == 5)
	        {
	            i = 10;
	            j = 320 / 2;
	            k = 0x2 | 0x1;
	        }
	        else if (selectedItem == 6)
	        {
	            i = 10;
	            j = 35;
	            drawTextEntry(7, g, 120, 320 / 2, 0x2 | 0x1);
	        }
	        else if (hasSubMenu)
	        {
	            i = 10;
	            j = 35;
	        }
	        if (hasIcon) {
	            g.drawImage(itemIcons[selectedItem], 120, i, 16 | 0x1);
	        }
	        drawTextEntry(selectedItem, g, 120, j, k);
	        if (hasSubMenu)
	        {
	            // Row height is the larger of two text lines or the first found sub-icon, plus 6
	            // px of margin. For example, with lineHeight 12, rows are 30 px, and four rows
	            // start at (320 - 120) / 2 = 100.
	            int rowHeight = Math.max(2 * lineHeight, subIcons[subGroup][subUrlIndex[subGroup][0]].getHeight()) + 6;
	            
	            visibleRows = Math.min(subCount, 4);
	            int listTop = (320 - visibleRows * rowHeight) / 2;
	            int rowY = 0;
	            // The scroll arrows appear only when the list has more rows than fit, and each one
	            // only while there is more to reach in its direction.
	            if (visibleRows < subCount)
	            {
	                if (subCursor > 0) {
	                    drawArrow(g, 120, listTop - 8, 16, 65535, true, false);
	                }
	                if (subCursor < subCount - 1) {
	                    drawArrow(g, 120, listTop + visibleRows * rowHeight + 8, 16, 65535, true, true);
	                }
	            }
	            rowY = listTop;
	            for (int i3 = scrollTop; i3 < scrollTop + visibleRows; i3++)
	            {
	                int sub = subUrlIndex[subGroup][i3];
	                int rowCentre = rowY + rowHeight / 2;
	                g.drawImage(subIcons[subGroup][sub], 27, rowCentre, 0x2 | 0x4);
	                drawTextEntry(subTextBase + sub, g, 27 + subIcons[subGroup][sub].getWidth() + 2, rowCentre - 1, 0x2 | 0x4);
	                
	                rowY = rowCentre + rowHeight / 2;
	            }
	            int selectedRow = subCursor - scrollTop;
	            // The selection frame is inset 3 px inside its row and drawn twice, 1 px apart, to
	            // make a 2 px outline.
	            rowY = listTop + rowHeight * selectedRow + 3;
	            int i3 = rowHeight - 6;
	            g.setColor(16711680);
	            g.drawRect(24, rowY, 240 - 24 - 24, i3);
	            
	            g.drawRect(24 - 1, rowY - 1, 240 - 24 - 24 + 2, i3 + 2);
	        }
	        // Blinks: the box is shown only during the second half of each second of wall-clock
	        // time.
	        if ((hasUrl) && (System.currentTimeMillis() % 1000L > 500L))
	        {
	            g.setColor(16711680);
	            g.fillRect(highlightX, highlightY, highlightWidth, highlightHeight);
	            drawTextEntry(highlightEntry, g, 120, highlightY - 1, 17);
	        }
	        if (itemCount <= 1) {
	            break;
	        }
	        // Horizontal bounce offset for the side arrows
	        i = Math.abs(Math.abs((int)System.currentTimeMillis()) / 50 % 14 - 7) - 3;
	        // Icon 1 and icon 3 are the idle left and right arrows; a flagged press shows icons 0
	        // and 2 instead.
	        j = 1;
	        k = 3;
	        if (arrowLeftOn)
	        {
	            j = 0;
	            
	            animFrame += 1;
	        }
	        // The offset i runs from -3 to 4 and back every 700 ms; the two arrows move in mirror
	        // image.
	        g.drawImage(icons[j], 2 + i, 320 / 2, 4 | 0x2);
	        if (arrowRightOn)
	        {
	            k = 2;
	            
	            animFrame += 1;
	        }
	        g.drawImage(icons[k], 240 - 2 - i, 320 / 2, 0x8 | 0x2);
	        // A press highlight lasts about five paint calls; then both flags and the counter are
	        // reset.
	        if (animFrame <= 4) {
	            break;
	        }
	        arrowLeftOn = (arrowRightOn = false);
	        
	        animFrame = 0;
	        break;
	    case 4: 
	        drawBackground(g);
	        
	        // The confirmation screen shows three text entries: 18 centred, 20 at the bottom right
	        // and 19 at the bottom left.
	        drawTextEntry(18, g, 240 / 2, 320 / 2, 0x2 | 0x1);
	        drawTextEntry(20, g, 240 - 1, 320 - 1, 0x20 | 0x8);
	        
	        drawTextEntry(19, g, 1, 320 - 1, 0x20 | 0x4);
	    }
	}
	
	/**
	 * Uses a different gradient pair for item 5; every other item shares the default pair.
	 */
	private static void drawBackground(Graphics g)
	{
	    int edgeColor = 0;
	    int centreColor = 250;
	    if (selectedItem == 5)
	    {
	        edgeColor = 5405;
	        centreColor = 31625;
	    }
	    fillGradient(g, 0, 0, 240, 320, edgeColor, centreColor);
	}
	/**
	 * Draws a triangle in a fixed outer colour, then a smaller triangle in the given colour inside
	 * it, which leaves a border. Vertical arrows point up, or down when flipped.
	 */
	private static void drawArrow(Graphics g, int x, int y, int size, int color, boolean vertical, boolean flipped)
	{
	    int dir = flipped ? -1 : 1;
	    // An even size is reduced by one so that the halves are equal; for example, 16 becomes 15
	    // with a half-size of 7.
	    if (size % 2 == 0) {
	        size += -1;
	    }
	    g.setColor(16777215);
	    if (vertical) {
	        g.fillTriangle(x, y, x - (size >> 1), y + dir * (size >> 1), x + (size >> 1), y + dir * (size >> 1));
	    } else {
	        g.fillTriangle(x, y, x - dir * (size >> 1), y - (size >> 1), x - dir * (size >> 1), y + (size >> 1));
	    }
	    g.setColor(color);
	    if (vertical) {
	        // The inner triangle starts 1 px inside the tip and 2 px inside each base corner.
	        g.fillTriangle(x, y + dir, x - (size >> 1) + 2, y + dir * (size >> 1) - dir, x + (size >> 1) - 2, y + dir * (size >> 1) - dir);
	    } else {
	        g.fillTriangle(x - dir, y, x - dir * (size >> 1) + dir, y - (size >> 1) + 2, x - dir * (size >> 1) + dir, y + (size >> 1) - 2);
	    }
	}
}
