import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class UrlMenu
{
	public static String resourcePath;
	public static int entryCount;
	public static int[] entryOffsets;
	public static byte[][] entryData;
	public static int readPos;
	private static byte[][] charMetrics;
	private static int lineHeight;
	private static Image[] images;
	public static int imageIndex;
	public static int[] lineWidths;
	public static int textHeight;
	public static int maxLineWidth;
	public static int charSpacing = 0;
	public static int lineSpacing = 0;
	public static boolean skipDraw;
	public static byte[] textBytes;
	public static short[] textEnds;
	public static int animFrame;
	public static boolean arrowLeftOn;
	public static boolean arrowRightOn;
	public static String selectedUrl = null;
	public static boolean enabled;
	public static int returnState;
	public static boolean urlChosen = false;
	public static int state;
	public static int selectedItem;
	public static int cursor;
	public static int introTimer;
	public static int introLength;
	public static int itemCount;
	public static int[] itemIds;
	public static Image[] icons;
	public static Image[] itemIcons;
	public static Image[][] subIcons;
	public static String[][] subUrlKeys;
	public static int[][] subUrlIndex;
	public static int sub3Count;
	public static int sub4Count;
	public static int subGroup;
	public static int subCount;
	public static int subIconBase;
	public static int visibleRows;
	public static int scrollTop;
	public static int subCursor;
	public static String[] urls;
	public static boolean hasUrl;
	public static boolean hasSelection;
	public static boolean hasSubMenu;
	public static int highlightIcon;
	public static int highlightWidth;
	public static int highlightHeight;
	public static int highlightX;
	public static int highlightY;
	public static String title;
	
	private static void fillGradient(Graphics paramGraphics, int paramInt1, int paramInt2, int paramInt3, int paramInt4, int paramInt5, int paramInt6)
	{
	    // Colours are 0xRRGGBB and must be non-negative, since the red shift is not masked.
	    int i = paramInt5 >> 16;
	    int j = paramInt5 >> 8 & 0xFF;
	    int k = paramInt5 & 0xFF;
	    int m = paramInt6 >> 16;
	    int n = paramInt6 >> 8 & 0xFF;
	    int i1 = paramInt6 & 0xFF;
	    if (paramInt2 + paramInt4 > 320) {
	        paramInt4 = 320 - paramInt2;
	    }
	    if (paramInt1 + paramInt3 > 240) {
	        paramInt3 = 240 - paramInt1;
	    }
	    int i2 = 0;
	    int i3 = m - i;
	    int i4 = n - j;
	    int i5 = i1 - k;
	    
	    int i6 = i;
	    int i7 = j;
	    int i8 = k;
	    int i9 = 0;
	    // Rows fade from the first colour toward the second until row 160, then fade back. For
	    // example, 0 to 250 blue gives 125 at both row 80 and row 240.
	    for (i2 = paramInt2; i2 < paramInt2 + paramInt4; i2++)
	    {
	        if (i2 < 160)
	        {
	            i9 = i2;
	        }
	        else if (i2 == 160)
	        {
	            i9 = 0;
	            i6 = m;
	            i7 = n;
	            i8 = i1;
	        }
	        else
	        {
	            i9 = 160 - i2;
	        }
	        paramGraphics.setColor(i6 + i3 * i9 / 160, i7 + i4 * i9 / 160, i8 + i5 * i9 / 160);
	        paramGraphics.drawLine(paramInt1, i2, paramInt1 + paramInt3, i2);
	    }
	}
	private static void drawProgressBar(Graphics paramGraphics, int paramInt1, int paramInt2, int paramInt3, int paramInt4)
	{
	    int i = 6;
	    if (paramInt3 > paramInt4) {
	        paramInt3 = paramInt4;
	    }
	    int j = (240 - paramInt2) / 2;
	    paramGraphics.setColor(16777215);
	    paramGraphics.drawRect(j, paramInt1, paramInt2, i);
	    paramGraphics.setColor(16711680);
	    // The fill is clamped to the maximum. For example, width 180 with 5 of 11 gives 1 +
	    // 176*5/11 = 81 px.
	    paramGraphics.fillRect(j + 1 + 1, paramInt1 + 1 + 1, 1 + (paramInt2 - 2 - 2) * paramInt3 / paramInt4, i - 3);
	}
	
	// Reads the offset table of a packed resource file; optionally keeps all entries in memory.
	private static boolean loadData(String paramString, boolean paramBoolean)
	{
	    clearData();
	    resourcePath = paramString;
	    try
	    {
	        System.gc();
	        InputStream localInputStream = "a".getClass().getResourceAsStream(paramString);
	        System.gc();
	        // The header is a little-endian u16 count, then count little-endian u32 offsets. A
	        // missing resource gives a null stream, so the read throws and false is returned.
	        entryCount = (localInputStream.read() & 0xFF);
	        entryCount += ((localInputStream.read() & 0xFF) << 8);
	        entryOffsets = new int[entryCount];
	        for (int i = 0; i < entryCount; i++)
	        {
	            entryOffsets[i] = (localInputStream.read() & 0xFF);
	            entryOffsets[i] += ((localInputStream.read() & 0xFF) << 8);
	            entryOffsets[i] += ((localInputStream.read() & 0xFF) << 16);
	            entryOffsets[i] += ((localInputStream.read() & 0xFF) << 24);
	        }
	        if (paramBoolean)
	        {
	            entryData = new byte[entryCount][];
	            // Entries are read one after another, so they must be stored back to back in
	            // offset order. Zero-length entries stay null.
	            for (int i = 0; i < entryCount - 1; i++)
	            {
	                int j = 0;
	                if ((j = entryOffsets[(i + 1)] - entryOffsets[i]) > 0)
	                {
	                    entryData[i] = new byte[j];
	                    localInputStream.read(entryData[i]);
	                }
	            }
	        }
	        localInputStream.close();
	        System.gc();
	    }
	    catch (Exception localException)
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
	private static byte[] readEntry(int paramInt, boolean paramBoolean)
	{
	    byte[] arrayOfByte = null;
	    InputStream localInputStream = null;
	    // The final offset only marks the end of the last entry, so valid indexes run from 0 to
	    // entryCount-2. After clearData, entryCount is 0 and every index is rejected.
	    if ((paramInt < 0) || (paramInt >= entryCount - 1)) {
	        return null;
	    }
	    int i = 0;
	    if ((i = entryOffsets[(paramInt + 1)] - entryOffsets[paramInt]) == 0) {
	        return null;
	    }
	    if (entryData != null) {
	        if (paramBoolean)
	        {
	            arrayOfByte = new byte[i];
	            System.arraycopy(entryData, paramInt, arrayOfByte, 0, i);
	            return arrayOfByte;
	        }
	        // Returns the cached array itself, not a copy, so changes made by callers persist.
	        return entryData[paramInt];
	    }
	    try
	    {
	        localInputStream = null;
	        (localInputStream = "a".getClass().getResourceAsStream(resourcePath)).skip(2 + 4 * entryCount + entryOffsets[paramInt]);
	        arrayOfByte = new byte[i];
	        localInputStream.read(arrayOfByte);
	        localInputStream.close();
	    }
	    catch (Exception localException) {}
	    System.gc();
	    return arrayOfByte;
	}
	private static int readUnsignedShort(byte[] paramArrayOfByte)
	{
	    return (paramArrayOfByte[(readPos++)] & 0xFF) + ((paramArrayOfByte[(readPos++)] & 0xFF) << 8);
	}
	private static byte readByte(byte[] paramArrayOfByte)
	{
	    return (byte)(paramArrayOfByte[(readPos++)] & 0xFF);
	}
	private static Image readImage(byte[] paramArrayOfByte)
	{
	    int i = readUnsignedShort(paramArrayOfByte);
	    
	    Image localImage = Image.createImage(paramArrayOfByte, readPos, i);
	    readPos += i;
	    return localImage;
	}
	// Replaces one colour of the PNG's PLTE chunk and rewrites that chunk's CRC.
	private static Image recolorPng(byte[] paramArrayOfByte, int paramInt1, int paramInt2, int paramInt3, int paramInt4)
	{
	    int i = 0;
	    for (int j = paramInt1; (i == 0) && (j < paramInt1 + paramInt2); j++) {
	        if (((paramArrayOfByte[j] & 0xFF) == 80) && ((paramArrayOfByte[(j + 1)] & 0xFF) == 76) && ((paramArrayOfByte[(j + 2)] & 0xFF) == 84) && ((paramArrayOfByte[(j + 3)] & 0xFF) == 69)) {
	            i = j;
	        }
	    }
	    // The four bytes before the chunk type hold the chunk's data length, big-endian. A PLTE
	    // chunk must lie inside the given range, or the index above stays 0 and this read goes out
	    // of bounds.
	    int k = ((paramArrayOfByte[(i - 4)] << 24 & 0xFF000000) + (paramArrayOfByte[(i - 3)] << 16 & 0xFF0000) + (paramArrayOfByte[(i - 2)] << 8 & 0xFF00) + (paramArrayOfByte[(i - 1)] << 0 & 0xFF));
	    
	    // Palette entry n starts 3*n bytes after the type field. The colour is written as R, G, B
	    // from 0xRRGGBB and changes the caller's array in place.
	    paramArrayOfByte[(i + 4 + 3 * paramInt3)] = ((byte)((paramInt4 & 0xFF0000) >> 16));
	    paramArrayOfByte[(i + 4 + 3 * paramInt3 + 1)] = ((byte)((paramInt4 & 0xFF00) >> 8));
	    paramArrayOfByte[(i + 4 + 3 * paramInt3 + 2)] = ((byte)(paramInt4 & 0xFF));
	    
	    byte[] arrayOfByte = new byte[4 + k];
	    // The CRC covers the chunk type and data (4 + length bytes) but not the length field.
	    System.arraycopy(paramArrayOfByte, i, arrayOfByte, 0, 4 + k);
	    
	    long[] arrayOfLong = new long[256];
	    for (int m = 0; m < 256; m++)
	    {
	        long l1 = m;
	        for (int n = 0; n < 8; n++)
	        {
	            if ((l1 & 1L) == 1L) {
	                // Reflected CRC-32 table with polynomial 0xEDB88320, as PNG requires. A stale
	                // CRC can make the image fail to decode.
	                l1 = 3988292384L ^ l1 >> 1;
	            } else {
	                l1 >>= 1;
	            }
	        }
	        arrayOfLong[m] = l1;
	    }
	    long l2 = 4294967295L;
	    for (int i1 = 0; i1 < arrayOfByte.length; i1++) {
	        l2 = arrayOfLong[((int)(l2 ^ arrayOfByte[i1]) & 0xFF)] ^ l2 >> 8;
	    }
	    long l3 = l2 ^ 0xFFFFFFFFL;
	    
	    // The new CRC is stored big-endian right after the chunk data.
	    paramArrayOfByte[(i + 4 + k)] = ((byte)(int)((l3 & 0xFF000000) >> 24));
	    paramArrayOfByte[(i + 4 + k + 1)] = ((byte)(int)((l3 & 0xFF0000) >> 16));
	    paramArrayOfByte[(i + 4 + k + 2)] = ((byte)(int)((l3 & 0xFF00) >> 8));
	    paramArrayOfByte[(i + 4 + k + 3)] = ((byte)(int)((l3 & 0xFF) >> 0));
	    System.gc();
	    return Image.createImage(paramArrayOfByte, paramInt1, paramInt2);
	}
	private static void drawTextEntry(int paramInt1, Graphics paramGraphics, int paramInt2, int paramInt3, int paramInt4)
	{
	    // Each entry's text runs from the previous end to its own end minus 1, so the one byte
	    // before each end is never drawn. An entry of length 0 draws nothing.
	    int i = paramInt1 == 0 ? 0 : textEnds[(paramInt1 - 1)] & 0xFFFF;
	    int j = 0;
	    if ((j = (textEnds[paramInt1] & 0xFFFF) - i - 1) == 0) {
	        return;
	    }
	    drawTextBlock(textBytes, i, j, paramGraphics, paramInt2, paramInt3, paramInt4);
	}
	
	// Measures the lines of the text, then draws them with the bitmap font unless only measuring.
	private static void drawTextBlock(byte[] paramArrayOfByte, int paramInt1, int paramInt2, Graphics paramGraphics, int paramInt3, int paramInt4, int paramInt5)
	{
	    int i = 0;
	    int j = 0;
	    int k = 0;
	    lineWidths[i] = 0;
	    maxLineWidth = 0;
	    for (j = paramInt1; j < paramInt1 + paramInt2; j++) {
	        // Byte 10 starts a new line, with at most 6 lines counted. Bytes 0 and 1 add no width.
	        if (((k = paramArrayOfByte[j] & 0xFF) == 10) && (i < 6))
	        {
	            lineWidths[i] -= charSpacing;
	            if (lineWidths[i] > maxLineWidth) {
	                maxLineWidth = lineWidths[i];
	            }
	            lineWidths[(++i)] = 0;
	        }
	        else if ((k != 0) && (k != 1))
	        {
	            lineWidths[i] += charMetrics[k][2] + charSpacing;
	        }
	    }
	    // Removes the spacing added after the last glyph. For example, three glyphs 5 px wide with
	    // spacing 1 measure 3*6-1 = 17.
	    lineWidths[i] -= charSpacing;
	    if (lineWidths[i] > maxLineWidth) {
	        maxLineWidth = lineWidths[i];
	    }
	    // For example, 3 lines with lineHeight 12 and lineSpacing 2 give 3*12 + 2*2 = 40.
	    textHeight = (i + 1) * lineHeight + i * lineSpacing;
	    // Measuring uses the Graphics argument only after this return, so layoutItem can pass
	    // null. The flag covers one call only.
	    if (skipDraw)
	    {
	        skipDraw = false;
	        return;
	    }
	    int m = 0;
	    
	    int n = paramInt4 + lineSpacing * i / 2;
	    // Anchor bits follow Graphics: 0x20 bottom and 0x2 vertical centre here, 0x8 right and 0x1
	    // horizontal centre for each line.
	    if ((paramInt5 & 0x20) != 0) {
	        n -= textHeight;
	    } else if ((paramInt5 & 0x2) != 0) {
	        n -= textHeight >> 1;
	    }
	    int i1 = 1;
	    int i2 = paramInt3;
	    for (int i3 = paramInt1; i3 < paramInt1 + paramInt2; i3++)
	    {
	        k = paramArrayOfByte[i3] & 0xFF;
	        if (i1 != 0)
	        {
	            i2 = paramInt3;
	            if ((paramInt5 & 0x8) != 0) {
	                i2 -= lineWidths[m];
	            } else if ((paramInt5 & 0x1) != 0) {
	                i2 -= (lineWidths[m] >> 1);
	            }
	            i1 = 0;
	        }
	        if ((k == 10) && (m < 6))
	        {
	            n += lineHeight + lineSpacing;
	            m++;
	            i1 = 1;
	        }
	        else if (k == 0)
	        {
	            // Byte 0 is followed by an index byte that chooses the glyph atlas (images) for
	            // the rest of the text.
	            imageIndex = (paramArrayOfByte[(++i3)] & 0xFF);
	        }
	        else
	        {
	            // Each glyph is clipped to its own cell so drawRegion shows only that part of the
	            // atlas.
	            paramGraphics.setClip(i2, n, charMetrics[k][2], charMetrics[k][3]);
	            paramGraphics.drawRegion(images[imageIndex], charMetrics[k][0], charMetrics[k][1], charMetrics[k][2], charMetrics[k][3], 0, i2, n, 20);
	            i2 += charMetrics[k][2] + charSpacing;
	        }
	    }
	    // Restores the full 240x320 clip and the default atlas so the next drawing is not
	    // affected.
	    paramGraphics.setClip(0, 0, 240, 320);
	    imageIndex = 0;
	}
	
	public static void init()
	{
	    enabled = loadData("/dataIGP", false);
	    if (enabled) {
	        loadUrls();
	    }
	    introLength = 11;
	}
	private static void loadUrls()
	{
	    String[] arrayOfString1 = { "URL-RF07", "URL-MDPL", "URL-DOND", "URL-SPORTS", "URL-OPERATOR" };
	    
	    String[][] arrayOfString2 = { { "URL-WH-ASP3", "URL-WH-SCDA", "URL-WH-CCUN", "URL-WH" }, { "URL-BS-BBRK", "URL-BS-RRRA", "URL-BS-MMN", "URL-BS" } };
	    
	    itemCount = 0;
	    itemIds = new int[7];
	    urls = new String[7];
	    subUrlKeys = new String[2][];
	    subUrlIndex = new int[2][];
	    subUrlKeys[0] = new String[4];
	    subUrlIndex[0] = new int[4];
	    subUrlKeys[1] = new String[4];
	    subUrlIndex[1] = new int[4];
	    int i = 0;
	    int j = 0;
	    int n;
	    for (int k = 0; k < 7; k++)
	    {
	        int m = 0;
	        // Items 3 and 4 are submenus built from a group of keys. Items whose key is missing,
	        // empty, DEL or NO are left out, and the submenu is listed only if at least one
	        // remains.
	        if ((k == -1) || (k == 3) || (k == 4))
	        {
	            m = k == 4 ? 1 : 0;
	            j = 0;
	            for (n = 0; n < arrayOfString2[m].length; n++)
	            {
	                String str;
	                if (((str = ((MIDlet)GloftCRIK.instance).getAppProperty(arrayOfString2[m][n])) != null) && ((str = str.trim()).length() != 0) && (str.toUpperCase().compareTo("DEL") != 0) && (str.toUpperCase().compareTo("NO") != 0))
	                {
	                    subUrlKeys[m][j] = str;
	                    subUrlIndex[m][(j++)] = n;
	                }
	            }
	            if (j > 0)
	            {
	                itemIds[(itemCount++)] = k;
	                if (k == 3) {
	                    sub3Count = j;
	                }
	                if (k == 4) {
	                    sub4Count = j;
	                }
	            }
	        }
	        else
	        {
	            // Keys are used in order for items 0, 1, 2, 5 and 6.
	            urls[k] = ((MIDlet)GloftCRIK.instance).getAppProperty(arrayOfString1[(i++)]);
	            // A missing or empty value still lists the item with no URL, except for item 5,
	            // which is dropped.
	            if ((urls[k] == null) || (urls[k].length() == 0))
	            {
	                urls[k] = null;
	                if (k != 5) {
	                    itemIds[(itemCount++)] = k;
	                }
	            }
	            else
	            {
	                urls[k] = urls[k].trim();
	                // DEL drops the item. NO keeps it without a URL for every item except 5, which
	                // is dropped instead.
	                if (urls[k].toUpperCase().compareTo("DEL") != 0) {
	                    if ((k == 6) || (k != 5))
	                    {
	                        itemIds[(itemCount++)] = k;
	                        if (urls[k].toUpperCase().compareTo("NO") == 0) {
	                            urls[k] = null;
	                        }
	                    }
	                    else if (urls[k].toUpperCase().compareTo("NO") != 0)
	                    {
	                        itemIds[(itemCount++)] = k;
	                    }
	                    else
	                    {
	                        urls[k] = null;
	                    }
	                }
	            }
	        }
	    }
	    enabled = itemCount > 0;
	}
	
	public static void setTitle(String paramString)
	{
	    title = paramString;
	    introTimer = -1;
	    state = 0;
	    cursor = 0;
	    // Requires at least one listed item, so call this only while enabled. It also allocates
	    // lineWidths, which every text call needs.
	    selectedItem = itemIds[0];
	    scrollTop = (subCursor = imageIndex = 0);
	    lineWidths = new int[6];
	}
	private static boolean hasItem(int paramInt)
	{
	    boolean bool = false;
	    for (int i = 0; i < itemCount; i++) {
	        if (itemIds[i] == paramInt)
	        {
	            bool = true;
	            break;
	        }
	    }
	    return bool;
	}
	private static void loadStage(int paramInt)
	{
	    // Stages 6 to 11 map to items 1 to 6. They are skipped when that item is not listed, and
	    // they first set the placeholder icons[6], so stage 4 must come earlier.
	    int i = paramInt - 5;
	    int j = 0;
	    int k = 0;
	    int m = 0;
	    
	    readPos = 0;
	    if ((i > 0) && (i < 7))
	    {
	        if (!hasItem(i)) {
	            return;
	        }
	        itemIcons[i] = icons[6];
	    }
	    byte[] arrayOfByte;
	    switch (paramInt)
	    {
	    case 0: 
	        icons = new Image[8];
	        itemIcons = new Image['\007'];
	        subIcons = new Image[2][];
	        subIcons[0] = new Image[4];
	        subIcons[1] = new Image[4];
	        break;
	    case 1: 
	        // Keeps every entry in memory, so later readEntry calls return the cached arrays
	        // without reopening the resource.
	        loadData("/dataIGP", true);
	        break;
	    case 2: 
	        arrayOfByte = readEntry(0, false);
	        // Layout of entry 0: 2 skipped bytes, u16 text length, the text, a skipped u16, a u16
	        // count, then count-1 end offsets. The last end is the text length.
	        readPos += 2;
	        
	        int n = readUnsignedShort(arrayOfByte);
	        textBytes = new byte[n];
	        System.arraycopy(arrayOfByte, readPos, textBytes, 0, n);
	        readPos += n;
	        readUnsignedShort(arrayOfByte);
	        
	        int i1 = arrayOfByte[(readPos++)] & 0xFF | (arrayOfByte[(readPos++)] & 0xFF) << 8;
	        
	        textEnds = new short[i1];
	        for (int i2 = 0; i2 < i1 - 1; i2++)
	        {
	            textEnds[i2] = ((short)((arrayOfByte[(readPos++)] & 0xFF) + ((arrayOfByte[(readPos++)] & 0xFF) << 8)));
	        }
	        textEnds[(i1 - 1)] = ((short)n);
	        break;
	    case 3: 
	        images = new Image['\002'];
	        
	        charMetrics = new byte[256][4];
	        
	        arrayOfByte = readEntry(1, false);
	        int i3 = readUnsignedShort(arrayOfByte);
	        
	        // Rewinds so readImage reads the same length prefix again and leaves readPos after the
	        // image.
	        readPos = 0;
	        images[0] = readImage(arrayOfByte);
	        // Must run after images[0] is built, because recolorPng rewrites these bytes. The
	        // image data starts at offset 2, after its length prefix, and palette entry 1 becomes
	        // 0xFF0000.
	        images[1] = recolorPng(arrayOfByte, 2, i3, 1, 16711680);
	        // Each glyph record is 5 bytes: a character code followed by x, y, width and height in
	        // the atlas.
	        int i4 = readUnsignedShort(arrayOfByte) / 5;
	        for (int i5 = 0; i5 < i4; i5++)
	        {
	            int i6 = readByte(arrayOfByte) & 0xFF;
	            // Metrics are kept as signed bytes, so atlas coordinates and sizes above 127 would
	            // read as negative.
	            charMetrics[i6][0] = readByte(arrayOfByte);
	            charMetrics[i6][1] = readByte(arrayOfByte);
	            charMetrics[i6][2] = readByte(arrayOfByte);
	            charMetrics[i6][3] = readByte(arrayOfByte);
	            lineHeight = charMetrics[i6][3] > lineHeight ? charMetrics[i6][3] : lineHeight;
	        }
	        break;
	    case 4: 
	        arrayOfByte = readEntry(2, false);
	        for (i1 = 0; i1 < 8; i1++) {
	            icons[i1] = readImage(arrayOfByte);
	        }
	        break;
	    case 5: 
	    case 6: 
	    case 7: 
	        arrayOfByte = readEntry(3 + i, false);
	        itemIcons[i] = readImage(arrayOfByte);
	        break;
	    case 10: 
	        arrayOfByte = readEntry(8, false);
	        itemIcons[5] = readImage(arrayOfByte);
	        break;
	    // Falls through into case 9 on purpose, with group 0 and entry 6. Case 9 then switches to
	    // group 1 and entry 7.
	    case 8: 
	        k = 3;
	        m = 6;
	    case 9: 
	        if (paramInt == 9)
	        {
	            j = 1;
	            k = 3;
	            m = 7;
	        }
	        arrayOfByte = readEntry(m, false);
	        for (i1 = 0; i1 < k; i1++) {
	            subIcons[j][i1] = readImage(arrayOfByte);
	        }
	        // The fourth sub icon is always the shared icons[7], so stage 4 must already have run.
	        subIcons[j][i1] = icons[7];
	        break;
	    case 13: 
	        clearData();
	    }
	}
	private static void release(boolean paramBoolean)
	{
	    if (paramBoolean)
	    {
	        clearData();
	        charMetrics = null;
	        images = null;
	        for (int i = 0; i < 8; i++) {
	            icons[i] = null;
	        }
	        icons = null;
	    }
	    // Per-item icons are always cleared. Passing true also drops the fonts, text, icons and
	    // loaded data.
	    for (int i = 0; i < 7; i++) {
	        itemIcons[i] = null;
	    }
	    if (paramBoolean) {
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
	    if (paramBoolean) {
	        subIcons = null;
	    }
	    if (paramBoolean)
	    {
	        textEnds = null;
	        textBytes = null;
	        lineWidths = null;
	        title = null;
	    }
	    System.gc();
	}
	
	// Advances the loading sequence or handles a key press; returns true once the menu is closed.
	public static boolean handleKey(int paramInt)
	{
	    if (!enabled) {
	        return true;
	    }
	    switch (state)
	    {
	    case 0: 
	        // Keys are ignored while loading. Each call runs one stage, stages 0 through 11
	        // starting from introTimer -1, then lays out the first item.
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
	        switch (paramInt)
	        {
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
	            if (paramInt == 4) {
	                if (cursor++ == itemCount - 1) {
	                    cursor = 0;
	                }
	                arrowRightOn = true;
	            }
	            
	            scrollTop = (subCursor = 0);
	            layoutItem();
	            break;
	        case 1: 
	            if (subCursor <= 0) {
	                break;
	            }
	            subCursor -= 1;
	            if (subCursor - scrollTop < 0) {
	                scrollTop -= 1;
	            }
	            break;
	        case 2: 
	            if (subCursor >= subCount - 1) {
	                break;
	            }
	            subCursor++;
	            // visibleRows is set during paint, so scrolling follows the last drawn frame.
	            // scrollTop keeps subCursor inside the visible window.
	            if (subCursor - scrollTop >= visibleRows) {
	                scrollTop += 1;
	            }
	            break;
	        case 6: 
	            state = 3;
	            break;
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
	        // Reached on the first call after back is pressed; everything is freed and true
	        // reports that the menu is closed.
	        release(true);
	        return true;
	    case 4: 
	        switch (paramInt)
	        {
	        case 5: 
	            String str = urls[selectedItem];
	            if (hasSubMenu) {
	                str = subUrlKeys[subGroup][subCursor];
	            }
	            selectedUrl = str;
	            // Only records the choice here; opening selectedUrl is left to the caller.
	            urlChosen = true;
	            break;
	        case 6: 
	            state = returnState;
	        }
	        break;
	    }
	    return false;
	}
	private static void layoutItem()
	{
	    selectedItem = itemIds[cursor];
	    hasSubMenu = (selectedItem == 3) || (selectedItem == 4);
	    hasUrl = urls[selectedItem] != null;
	    if (selectedItem == 3)
	    {
	        subGroup = 0;
	        subCount = sub3Count;
	        subIconBase = 10;
	        hasSubMenu = true;
	    }
	    if (selectedItem == 4)
	    {
	        subGroup = 1;
	        subCount = sub4Count;
	        subIconBase = 14;
	        hasSubMenu = true;
	    }
	    hasSelection = (hasUrl) || (hasSubMenu);
	    
	    highlightIcon = 8;
	    if (selectedItem < 3) {
	        highlightIcon += 1;
	    }
	    // Only measure the text so the highlight box can be sized
	    skipDraw = true;
	    // Entry 9 is measured for items 0 to 2 and entry 8 for the others.
	    drawTextEntry(highlightIcon, null, 0, 0, 3);
	    
	    highlightWidth = (maxLineWidth + 4);
	    highlightHeight = (textHeight - 2 + 2);
	    // For example, maxLineWidth 100 gives width 104 and x = 120 - 52 = 68. Items 3 and up are
	    // placed 40 px above the bottom.
	    highlightX = (120 - highlightWidth / 2);
	    highlightY = (160 - highlightHeight / 2);
	    if (selectedItem >= 3) {
	        highlightY = (320 - highlightHeight - 40);
	    }
	}
	public static void paint(Graphics paramGraphics)
	{
	    paramGraphics.setClip(0, 0, 240, 320);
	    if (!enabled) {
	        return;
	    }
	    switch (state)
	    {
	    case 0: 
	        paramGraphics.setColor(0);
	        paramGraphics.fillRect(0, 0, 240, 320);
	        drawProgressBar(paramGraphics, 320 / 2, 180, introTimer, introLength);
	        paramGraphics.setColor(16777215);
	        paramGraphics.setFont(Font.getFont(0, 1, 0));
	        paramGraphics.drawString(title, 120, 155, 32 + 1);
	        break;
	    case 1: 
	        drawBackground(paramGraphics);
	        if (hasSelection) {
	            paramGraphics.drawImage(icons[5], 2, 320 - 2, 32 | 0x4);
	        }
	        paramGraphics.drawImage(icons[4], 240 - 2, 320 - 2, 32 + 8);
	        
	        int i = 0;
	        int j = 0;
	        int k = 16 | 0x1;
	        boolean bool = itemIcons[selectedItem] != null;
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
	            drawTextEntry(7, paramGraphics, 120, 320 / 2, 0x2 | 0x1);
	        }
	        else if (hasSubMenu)
	        {
	            i = 10;
	            j = 35;
	        }
	        if (bool) {
	            paramGraphics.drawImage(itemIcons[selectedItem], 120, i, 16 | 0x1);
	        }
	        drawTextEntry(selectedItem, paramGraphics, 120, j, k);
	        if (hasSubMenu)
	        {
	            // Row height is at least two text lines or the first sub icon's height, plus 6 px.
	            // For example, a height of 24 gives 30, and 4 rows start at (320-120)/2 = 100.
	            int m = Math.max(2 * lineHeight, subIcons[subGroup][subUrlIndex[subGroup][0]].getHeight()) + 6;
	            
	            visibleRows = Math.min(subCount, 4);
	            int i1 = (320 - visibleRows * m) / 2;
	            int i2 = 0;
	            if (visibleRows < subCount)
	            {
	                if (subCursor > 0) {
	                    drawArrow(paramGraphics, 120, i1 - 8, 16, 65535, true, false);
	                }
	                if (subCursor < subCount - 1) {
	                    drawArrow(paramGraphics, 120, i1 + visibleRows * m + 8, 16, 65535, true, true);
	                }
	            }
	            i2 = i1;
	            for (int i3 = scrollTop; i3 < scrollTop + visibleRows; i3++)
	            {
	                int i4 = subUrlIndex[subGroup][i3];
	                int i5 = i2 + m / 2;
	                paramGraphics.drawImage(subIcons[subGroup][i4], 27, i5, 0x2 | 0x4);
	                drawTextEntry(subIconBase + i4, paramGraphics, 27 + subIcons[subGroup][i4].getWidth() + 2, i5 - 1, 0x2 | 0x4);
	                
	                i2 = i5 + m / 2;
	            }
	            int n = subCursor - scrollTop;
	            // The selection box is inset 3 px inside its row and drawn twice to get a 2-pixel
	            // border.
	            i2 = i1 + m * n + 3;
	            int i3 = m - 6;
	            paramGraphics.setColor(16711680);
	            paramGraphics.drawRect(24, i2, 240 - 24 - 24, i3);
	            
	            paramGraphics.drawRect(24 - 1, i2 - 1, 240 - 24 - 24 + 2, i3 + 2);
	        }
	        // Blinks: shown during the second half of each second.
	        if ((hasUrl) && (System.currentTimeMillis() % 1000L > 500L))
	        {
	            paramGraphics.setColor(16711680);
	            paramGraphics.fillRect(highlightX, highlightY, highlightWidth, highlightHeight);
	            drawTextEntry(highlightIcon, paramGraphics, 120, highlightY - 1, 17);
	        }
	        if (itemCount <= 1) {
	            break;
	        }
	        // Horizontal bounce offset for the side arrows
	        i = Math.abs(Math.abs((int)System.currentTimeMillis()) / 50 % 14 - 7) - 3;
	        // x/50 % 14 runs 0 to 13, giving offsets from -3 to 4 with a 700 ms period.
	        j = 1;
	        k = 3;
	        if (arrowLeftOn)
	        {
	            j = 0;
	            
	            animFrame += 1;
	        }
	        paramGraphics.drawImage(icons[j], 2 + i, 320 / 2, 4 | 0x2);
	        if (arrowRightOn)
	        {
	            k = 2;
	            
	            animFrame += 1;
	        }
	        paramGraphics.drawImage(icons[k], 240 - 2 - i, 320 / 2, 0x8 | 0x2);
	        // The pressed arrow images stay for about 5 frames, then both revert.
	        if (animFrame <= 4) {
	            break;
	        }
	        arrowLeftOn = (arrowRightOn = false);
	        
	        animFrame = 0;
	        break;
	    case 4: 
	        drawBackground(paramGraphics);
	        
	        drawTextEntry(18, paramGraphics, 240 / 2, 320 / 2, 0x2 | 0x1);
	        drawTextEntry(20, paramGraphics, 240 - 1, 320 - 1, 0x20 | 0x8);
	        
	        drawTextEntry(19, paramGraphics, 1, 320 - 1, 0x20 | 0x4);
	    }
	}
	
	private static void drawBackground(Graphics paramGraphics)
	{
	    int i = 0;
	    int j = 250;
	    if (selectedItem == 5)
	    {
	        i = 5405;
	        j = 31625;
	    }
	    fillGradient(paramGraphics, 0, 0, 240, 320, i, j);
	}
	private static void drawArrow(Graphics paramGraphics, int paramInt1, int paramInt2, int paramInt3, int paramInt4, boolean paramBoolean1, boolean paramBoolean2)
	{
	    int i = paramBoolean2 ? -1 : 1;
	    // Forces an odd size so the triangle has a centre pixel. The inner triangle is shifted 1
	    // px and narrowed 2 px to leave a white border.
	    if (paramInt3 % 2 == 0) {
	        paramInt3 += -1;
	    }
	    paramGraphics.setColor(16777215);
	    if (paramBoolean1) {
	        paramGraphics.fillTriangle(paramInt1, paramInt2, paramInt1 - (paramInt3 >> 1), paramInt2 + i * (paramInt3 >> 1), paramInt1 + (paramInt3 >> 1), paramInt2 + i * (paramInt3 >> 1));
	    } else {
	        paramGraphics.fillTriangle(paramInt1, paramInt2, paramInt1 - i * (paramInt3 >> 1), paramInt2 - (paramInt3 >> 1), paramInt1 - i * (paramInt3 >> 1), paramInt2 + (paramInt3 >> 1));
	    }
	    paramGraphics.setColor(paramInt4);
	    if (paramBoolean1) {
	        paramGraphics.fillTriangle(paramInt1, paramInt2 + i, paramInt1 - (paramInt3 >> 1) + 2, paramInt2 + i * (paramInt3 >> 1) - i, paramInt1 + (paramInt3 >> 1) - 2, paramInt2 + i * (paramInt3 >> 1) - i);
	    } else {
	        paramGraphics.fillTriangle(paramInt1 - i, paramInt2, paramInt1 - i * (paramInt3 >> 1) + i, paramInt2 - (paramInt3 >> 1) + 2, paramInt1 - i * (paramInt3 >> 1) + i, paramInt2 + (paramInt3 >> 1) - 2);
	    }
	}
}
