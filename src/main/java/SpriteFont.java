/*
 * Loads a packed binary sprite set, decodes its images, and then draws, animates, hit-tests and
 * lays out text with it. parse reads little-endian tables in a fixed order: image regions, parts
 * that place a region or a nested group at an offset, groups of parts with bounding boxes,
 * animation frames, and sequences of frames. After those come an image template and per-image data
 * blocks. Drawing runs from a sequence frame through drawCell, drawEntry and drawPart to
 * drawImage, XORing flip bits at each level and taking pixels from the image picked by
 * currentFrame through frameOrder. Playback state for each sequence is built only when regions
 * exist, and the play methods advance it one tick per call.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteFont {

  /**
   * Maps a slot, as chosen by setCurrentFrame, to the index in images that drawImage uses; parse
   * starts it as the identity and remapImage repoints one slot.
   */
  public int[] frameOrder;
  public int entryCount;
  /**
   * Per image region: source x and y within the image, read unsigned, with cellWidths and
   * cellHeights giving its size; drawImage skips a region whose width or height is zero.
   */
  public byte[] srcX;
  public byte[] srcY;
  public byte[] cellWidths;
  public byte[] cellHeights;
  /**
   * Raw per-image blocks, paletteBlockSize plus alphaBlockSize bytes each, kept until releaseData
   * or a load with buildImages so setCurrentFrame can decode images later.
   */
  public byte[] imageData = null;
  /**
   * Encoded image template that createFrame patches with one image's blocks before decoding it.
   */
  public byte[] imageBytes = null;
  public int paletteBlockSize;
  public int alphaBlockSize;
  public Image[] images = null;
  /**
   * Per group: number of parts and index of its first part in imageIndex, offsetX, offsetY and
   * cellFlags.
   */
  public byte[] cellCounts;
  public short[] cellStarts;
  /**
   * Four bytes per group: signed x and y, then unsigned width and height of its bounding box, read
   * by computeCellRect, getCellWidth and getCellHeight.
   */
  public byte[] cellData;
  /**
   * Per part: index of an image region, or of a nested group when bit 0x10 of cellFlags is set.
   */
  public byte[] imageIndex;
  public byte[] offsetX;
  public byte[] offsetY;
  /**
   * Per part: the low four bits are XORed into the caller's flip flags; bit 0x10 marks a nested
   * group.
   */
  public byte[] cellFlags;
  /**
   * Per sequence: frame count, read unsigned, and index of its first record in the frame arrays
   * below.
   */
  public byte[] sequenceLengths;
  public short[] entryStarts;
  /**
   * Per frame record: group to draw, ticks to hold it, x and y displacement, and flip bits XORed
   * into the draw flags.
   */
  public byte[] frameIndex;
  public byte[] frameDelays;
  public byte[] dxValues;
  public byte[] dyValues;
  public byte[] flipFlags;
  public int imageCount;
  /**
   * Slot in frameOrder whose image drawImage uses; only setCurrentFrame changes it.
   */
  private int currentFrame;
  /**
   * Glyph order for text: a character's position here is its part index within group 0.
   */
  public String charset = null;
  public int sequenceCount;
  /**
   * Per-sequence playback state set by initSequences: current frame, loop flag, whether it still
   * advances, stored draw anchor, and ticks spent on the current frame; a negative tick count
   * stops advanceFrame.
   */
  public int[] sequencePos;
  public boolean[] loops;
  public boolean[] playing;
  public int[] anchorX;
  public int[] anchorY;
  public int[] frameTicks;
  /**
   * Per-sequence call counter used by playClamped in slow mode.
   */
  public int[] tickCounter;

  public final void load(byte[] data, int offset, boolean buildImages) {
    parse(data, offset, buildImages);
  }

  private void parse(byte[] data, int offset, boolean buildImages) {
    try {
      int pos = offset;
      System.gc();
      // The first six bytes are passed over without being read.
      pos++; // skip
      pos++; // skip
      pos++; // skip
      pos++; // skip
      pos++; // skip
      pos++; // skip
      // Counts are little-endian 16-bit: bytes 0x34, 0x12 give 0x1234, which is 4660. Each region
      // record takes four bytes.
      entryCount = (data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8);
      if (entryCount > 0) {
        srcX = new byte[entryCount];
        srcY = new byte[entryCount];
        cellWidths = new byte[entryCount];
        cellHeights = new byte[entryCount];
        int idx = 0;
        while (idx < entryCount) {
          srcX[idx] = data[pos++];
          srcY[idx] = data[pos++];
          cellWidths[idx] = data[pos++];
          cellHeights[idx] = data[pos++];
          idx++;
        }
      }
      // Part records, four bytes each.
      int entryTotal = (data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8);
      if (entryTotal > 0) {
        imageIndex = new byte[entryTotal];
        offsetX = new byte[entryTotal];
        offsetY = new byte[entryTotal];
        cellFlags = new byte[entryTotal];
        int idx = 0;
        while (idx < entryTotal) {
          imageIndex[idx] = data[pos++];
          offsetX[idx] = data[pos++];
          offsetY[idx] = data[pos++];
          cellFlags[idx] = data[pos++];
          idx++;
        }
      }
      // Group records take four bytes each, one of them unread, and are followed by a four-byte
      // bounding box per group.
      int groupCount = (data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8);
      if (groupCount > 0) {
        cellCounts = new byte[groupCount];
        cellStarts = new short[groupCount];
        int idx = 0;
        while (idx < groupCount) {
          cellCounts[idx] = data[pos++];
          pos++; // skip
          cellStarts[idx] = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
          idx++;
        }
        // Three groups give 12 bytes of cellData.
        groupCount <<= 2;
        cellData = new byte[groupCount];
        idx = 0;
        while (idx < groupCount) {
          cellData[idx] = data[pos++];
          idx++;
        }
      }
      // Frame records, five bytes each.
      int animTotal = (data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8);
      if (animTotal > 0) {
        frameIndex = new byte[animTotal];
        frameDelays = new byte[animTotal];
        dxValues = new byte[animTotal];
        dyValues = new byte[animTotal];
        flipFlags = new byte[animTotal];
        int idx = 0;
        while (idx < animTotal) {
          frameIndex[idx] = data[pos++];
          frameDelays[idx] = data[pos++];
          dxValues[idx] = data[pos++];
          dyValues[idx] = data[pos++];
          flipFlags[idx] = data[pos++];
          idx++;
        }
      }
      // Sequence records, four bytes each with one byte unread.
      int seqTotal = (data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8);
      sequenceCount = seqTotal;
      if (seqTotal > 0) {
        sequenceLengths = new byte[seqTotal];
        entryStarts = new short[seqTotal];
        int idx = 0;
        while (idx < seqTotal) {
          sequenceLengths[idx] = data[pos++];
          pos++; // skip
          entryStarts[idx] = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
          idx++;
        }
      }
      // Without image regions no images or playback state are built, so the play methods return
      // early on their null arrays.
      if (entryCount <= 0) {
        System.gc();
      } else {
        // Length of the image template, then its bytes, then the image count and the colour count
        // as unsigned bytes.
        groupCount = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
        imageBytes = new byte[groupCount];
        System.arraycopy(data, pos, imageBytes, 0, groupCount);
        pos += groupCount;
        imageCount = data[pos++] & 0xff;
        int colorCount = data[pos++] & 0xff;
        images = new Image[imageCount];
        try {
          // Sizes per image; with colorCount 16 the palette block is 52 and the alpha block 20, so
          // each image takes 72 bytes of imageData.
          paletteBlockSize = colorCount * 3 + 4;
          alphaBlockSize = colorCount + 4;
          int dataSize = (paletteBlockSize + alphaBlockSize) * imageCount;
          imageData = new byte[dataSize];
          System.arraycopy(data, pos, imageData, 0, dataSize);
          // With buildImages every image is decoded now and the raw data dropped; otherwise the
          // images stay null and nothing draws until setCurrentFrame decodes one.
          if (buildImages) {
            int idx = 0;
            while (idx < imageCount) {
              createFrame(idx, -1);
              idx++;
            }
            imageData = null;
            imageBytes = null;
          }
        } catch (Exception ex) {}
        // Starts every slot pointing at the image with the same index.
        frameOrder = new int[imageCount];
        int idx = 0;
        while (idx < imageCount) {
          frameOrder[idx] = idx;
          idx++;
        }
        initSequences();
        System.gc();
      }
    } catch (Exception ex) {}
  }

  // Copies this frame's two data blocks into the shared image template and decodes it.
  private void createFrame(int idx, int source) {
    if (images == null) {
      images = new Image[imageCount];
    }
    // A non-negative source shares an already decoded image instead of decoding again.
    if (source >= 0) {
      images[idx] = images[source];
    } else {
      // With the 16-colour sizes, image 2 starts at byte 144 of imageData.
      int base = (paletteBlockSize + alphaBlockSize) * idx;
      // Offsets 41 and 49 + paletteBlockSize are fixed positions in the template, so both blocks
      // must fit inside imageBytes.
      System.arraycopy(imageData, base, imageBytes, 41, paletteBlockSize);
      System.arraycopy(imageData, base + paletteBlockSize, imageBytes, 49 + paletteBlockSize, alphaBlockSize);
      images[idx] = Image.createImage(imageBytes, 0, imageBytes.length);
    }
  }

  /**
   * Decoded images stay usable, but afterwards setCurrentFrame can no longer decode one that is
   * missing.
   */
  public final void releaseData() {
    imageData = null;
    imageBytes = null;
    System.gc();
  }

  public final int getSequenceLength(int seq) {
    return sequenceLengths[seq] & 0xff;
  }

  public final int getWidth(int idx) {
    return cellWidths[idx] & 0xff;
  }

  public final int getHeight(int idx) {
    return cellHeights[idx] & 0xff;
  }

  /**
   * Reads the width byte of a group's bounding box, four bytes per group in cellData.
   */
  public final int getCellWidth(int idx) {
    return cellData[(idx << 2) + 2] & 0xff;
  }

  public final int getCellHeight(int idx) {
    return cellData[(idx << 2) + 3] & 0xff;
  }

  /**
   * Finds frame record entryStarts[seq] + frame and gets its group's bounds. Bit 0x20 of flags
   * adds the frame's displacement, with its sign set by flip bits 1 and 2, and the frame's own
   * flip bits are XORed in before computeCellRect.
   */
  public final void computeFrameBounds(int[] out, int seq, int frame, int xOrigin, int yOrigin, int flags, int dx, int dy) {
    int idx = entryStarts[seq] + frame;
    int cell = frameIndex[idx] & 0xff;
    if ((flags & 0x20) != 0) {
      if ((flags & 1) != 0) {
        dx += dxValues[idx];
      } else {
        dx -= dxValues[idx];
      }
      if ((flags & 2) != 0) {
        dy += dyValues[idx];
      } else {
        dy -= dyValues[idx];
      }
    }
    // The mask binds before the XOR, so only the frame's low four flip bits toggle flags.
    computeCellRect(out, cell, xOrigin, yOrigin, flags ^ flipFlags[idx] & 0xf, dx, dy);
  }

  // Bounds are written in 8-bit fixed point.
  public final void computeCellRect(int[] out, int cell, int xOrigin, int yOrigin, int flags, int dx, int dy) {
    // Output is left, top, right, bottom. With rectX 2, width 10 and dx 0, unflipped x0 is -2, so
    // out[0] is xOrigin + 512; flipped, x0 is 12 and out[0] is xOrigin - 3072. In both cases
    // out[2] is out[0] + 2560.
    int base = cell << 2;
    byte rectX = cellData[base++];
    byte rectY = cellData[base++];
    int width = cellData[base++] & 0xff;
    int height = cellData[base] & 0xff;
    int x0;
    if ((flags & 1) != 0) {
      x0 = dx + (rectX + width);
    } else {
      x0 = dx - rectX;
    }
    int y0;
    if ((flags & 2) != 0) {
      y0 = dy + (rectY + height);
    } else {
      y0 = dy - rectY;
    }
    out[0] = xOrigin - (x0 << 8);
    out[1] = yOrigin - (y0 << 8);
    out[2] = out[0] + (width << 8);
    out[3] = out[1] + (height << 8);
  }

  /**
   * Fills four static tables in CommentaryScreen, one row per frame of the sequence and one entry
   * per part, with the x, y, width and height of the part's image region. Displacements accumulate
   * across frames, so each frame's parts sit relative to the sum of the displacements up to and
   * including that frame.
   */
  public final void buildHitBoxes(int seq) {
    CommentaryScreen.frameTable = new int[getSequenceLength(seq)][];
    CommentaryScreen.cellTable = new int[getSequenceLength(seq)][];
    CommentaryScreen.laneMap = new int[getSequenceLength(seq)][];
    CommentaryScreen.gridTable = new int[getSequenceLength(seq)][];
    int xOffset = 0;
    int yOffset = 0;
    for (int frame = 0; frame < getSequenceLength(seq); frame++) {
      int idx = entryStarts[seq] + frame;
      int cell = frameIndex[idx] & 0xff;
      int dx = 0 - dxValues[idx];
      int dy = 0 - dyValues[idx];
      xOffset -= dx;
      yOffset -= dy;
      int count = cellCounts[cell] & 0xff;
      CommentaryScreen.frameTable[frame] = new int[count];
      CommentaryScreen.cellTable[frame] = new int[count];
      CommentaryScreen.laneMap[frame] = new int[count];
      CommentaryScreen.gridTable[frame] = new int[count];
      for (int part = 0; part < count; part++) {
        int cellIdx = cellStarts[cell] + part;
        int imgIdx = imageIndex[cellIdx] & 0xff;
        int cx = xOffset + offsetX[cellIdx];
        int cy = yOffset + offsetY[cellIdx];
        CommentaryScreen.frameTable[frame][part] = cx;
        CommentaryScreen.cellTable[frame][part] = cy;
        CommentaryScreen.laneMap[frame][part] = cellWidths[imgIdx] & 0xff;
        CommentaryScreen.gridTable[frame][part] = cellHeights[imgIdx] & 0xff;
      }
    }
  }

  /**
   * Tests a point against the parts of the sequence's current frame, shifted by that frame's
   * displacement only. It returns true at the first part whose region rectangle
   * CommentaryScreen.pointInRect accepts; no flip is applied.
   */
  public final boolean collides(int seq, int x, int y, int px, int py) {
    boolean flag = false;
    int idx = entryStarts[seq] + getSequencePos(seq);
    int cell = frameIndex[idx] & 0xff;
    int dy2 = 0;
    int dx2 = 0;
    dx2 = 0 - dxValues[idx];
    dy2 = 0 - dyValues[idx];
    x -= dx2;
    y -= dy2;
    int count = cellCounts[cell] & 0xff;
    for (int part = 0; part < count; part++) {
      int cellIdx = cellStarts[cell] + part;
      int imgIdx = imageIndex[cellIdx] & 0xff;
      if (CommentaryScreen.pointInRect(x + offsetX[cellIdx], y + offsetY[cellIdx], cellWidths[imgIdx] & 0xff, cellHeights[imgIdx] & 0xff, px, py)) {
        flag = true;
        break;
      }
    }
    return flag;
  }

  /**
   * Adds or subtracts the frame's displacement from the origin depending on flip bits 1 and 2,
   * then draws the frame's group with the frame's flip bits XORed in.
   */
  public final void drawCell(Graphics g, int seq, int frame, int x, int y, int flags, int xOrigin, int yOrigin) {
    int idx = entryStarts[seq] + frame;
    int cell = frameIndex[idx] & 0xff;
    int dx;
    int dy;
    if ((flags & 4) != 0) {
      if ((flags & 1) != 0) {
        dx = xOrigin + dxValues[idx];
      } else {
        dx = xOrigin - dxValues[idx];
      }
      if ((flags & 2) != 0) {
        dy = yOrigin + dyValues[idx];
      } else {
        dy = yOrigin - dyValues[idx];
      }
    } else {
      if ((flags & 1) != 0) {
        dx = xOrigin + dxValues[idx];
      } else {
        dx = xOrigin - dxValues[idx];
      }
      if ((flags & 2) != 0) {
        dy = yOrigin + dyValues[idx];
      } else {
        dy = yOrigin - dyValues[idx];
      }
    }
    // The displacement is passed on both as a position shift and as the offX and offY
    // arguments.
    drawEntry(g, cell, x - dx, y - dy, flags ^ flipFlags[idx] & 0xf, dx, dy);
  }

  /**
   * Draws the parts in stored order, so later parts paint over earlier ones; a group with zero
   * parts draws nothing.
   */
  public final void drawEntry(Graphics g, int cell, int dx, int dy, int flags, int offX, int offY) {
    int count = cellCounts[cell] & 0xff;
    for (int part = 0; part < count; part++) {
      drawPart(g, cell, part, dx, dy, flags, offX, offY);
    }
  }

  /**
   * Places one part relative to dx, dy. Bit 4 of flags swaps axes, so the part's x offset moves it
   * vertically. A flipped image part is mirrored about the origin including its size: offset 5
   * with width 8 covers dx+5 to dx+13 unflipped and dx-13 to dx-5 flipped.
   */
  public final void drawPart(Graphics g, int cell, int part, int dx, int dy, int flags, int offX, int offY) {
    int idx = cellStarts[cell] + part;
    int flipState = cellFlags[idx] & 0xff;
    int drawX, drawY;
    int imgIdx = imageIndex[idx] & 0xff;
    if ((flags & 4) != 0) {
      if ((flipState & 0x10) != 0) {
        if ((flags & 1) != 0) {
          drawY = dy - offsetX[idx];
        } else {
          drawY = dy + offsetX[idx];
        }
        if ((flags & 2) != 0) {
          drawX = dx - offsetY[idx];
        } else {
          drawX = dx + offsetY[idx];
        }
      } else {
        if ((flags & 1) != 0) {
          drawY = dy - (offsetX[idx] + (cellWidths[imgIdx] & 0xff));
        } else {
          drawY = dy + offsetX[idx];
        }
        if ((flags & 2) != 0) {
          drawX = dx - (offsetY[idx] + (cellHeights[imgIdx] & 0xff));
        } else {
          drawX = dx + offsetY[idx];
        }
      }
    } else if ((flipState & 0x10) != 0) {
      if ((flags & 1) != 0) {
        drawX = dx - offsetX[idx];
      } else {
        drawX = dx + offsetX[idx];
      }
      if ((flags & 2) != 0) {
        drawY = dy - offsetY[idx];
      } else {
        drawY = dy + offsetY[idx];
      }
    } else {
      if ((flags & 1) != 0) {
        drawX = dx - (offsetX[idx] + (cellWidths[imgIdx] & 0xff));
      } else {
        drawX = dx + offsetX[idx];
      }
      if ((flags & 2) != 0) {
        drawY = dy - (offsetY[idx] + (cellHeights[imgIdx] & 0xff));
      } else {
        drawY = dy + offsetY[idx];
      }
    }
    // A nested group is drawn recursively through drawEntry with the combined flip bits, so its
    // offsets are not widened by a size here.
    if ((flipState & 0x10) != 0) {
      drawEntry(g, imgIdx, drawX, drawY, flags ^ flipState & 0xf, offX, offY);
    } else {
      drawImage(g, imgIdx, drawX, drawY, flags ^ flipState & 0xf);
    }
  }

  /**
   * Draws one image region unflipped into a new mutable image of its size, using the image that
   * currentFrame selects.
   */
  public final Image renderCell(int cell) {
    Image img = Image.createImage(cellWidths[cell] & 0xff, cellHeights[cell] & 0xff);
    drawImage(img.getGraphics(), cell, 0, 0, 0);
    return img;
  }

  /**
   * Points slot newSlot at image oldSlot and drops the image the slot pointed at before.
   */
  public final void remapImage(int newSlot, int oldSlot) {
    images[frameOrder[newSlot]] = null;
    frameOrder[newSlot] = oldSlot;
  }

  /**
   * Draws region idx of the current image at x, y; anchor 0 means top-left. It falls back to slot
   * 0 when currentFrame is past the array or its image is null. Flip bit 1 mirrors horizontally
   * and bit 2 vertically, and both together turn the region by 180 degrees; these are MIDP
   * transforms 2, 1 and 3.
   */
  public final void drawImage(Graphics g, int idx, int x, int y, int flags) {
    int w = cellWidths[idx] & 0xff;
    int h = cellHeights[idx] & 0xff;
    if (w <= 0 || h <= 0) {
      return;
    }
    int sx = srcX[idx] & 0xff;
    int sy = srcY[idx] & 0xff;
    Image img;
    if (images == null) {
      return;
    }
    if (currentFrame < images.length && images[frameOrder[currentFrame]] != null) {
      img = images[frameOrder[currentFrame]];
    } else {
      img = images[frameOrder[0]];
    }
    if (img == null) {
      return;
    }
    if ((flags & 1) != 0) {
      if ((flags & 2) != 0) {
        g.drawRegion(img, sx, sy, w, h, 3, x, y, 0);
      } else {
        g.drawRegion(img, sx, sy, w, h, 2, x, y, 0);
      }
    } else if ((flags & 2) != 0) {
      g.drawRegion(img, sx, sy, w, h, 1, x, y, 0);
    } else {
      g.drawRegion(img, sx, sy, w, h, 0, x, y, 0);
    }
  }

  /**
   * A frame above the image count is clamped to the last image. When the selected image is not
   * decoded, every other image is dropped first and then it is decoded from imageData, which must
   * still be held.
   */
  public final void setCurrentFrame(int frame) {
    if (frame < imageCount) {
      currentFrame = frame;
    } else {
      currentFrame = imageCount - 1;
    }
    if (images[frameOrder[currentFrame]] == null) {
      for (int i = 0; i < images.length; i++) {
        if (frameOrder[i] != frameOrder[currentFrame]) {
          images[frameOrder[i]] = null;
        }
      }
      createFrame(frameOrder[currentFrame], -1);
    }
  }

  public SpriteFont() {}

  public SpriteFont(String text) {
    charset = text;
  }

  /**
   * Position of ch in charset, or -1 when absent; 0 when the lookup throws, as with no charset.
   */
  private int indexOfChar(char ch) {
    try {
      return charset.indexOf(ch);
    } catch (Exception ex) {
      return 0;
    }
  }

  /**
   * Glyphs advance one pixel less than their width, so neighbouring glyphs overlap by one column.
   */
  private int getAdvance(int idx) {
    return getWidth(idx) - 1;
  }

  /**
   * Space and caret add 3, and other characters add width minus one. A character outside charset
   * indexes -1, throws, and also adds 3. With glyph widths 6 and 7, "AB " measures 5 + 6 + 3 = 14.
   */
  public final int measureWidth(String str) {
    char[] chars = str.toCharArray();
    int width = 0;
    for (int i = 0; i < str.length(); i++) {
      try {
        if (chars[i] == ' ' || chars[i] == '^') {
          width += 3;
        } else {
          try {
            width += getAdvance(indexOfChar(chars[i]));
          } catch (Exception ex) {
            width += 3;
          }
        }
      } catch (Exception ex) {}
    }
    return width;
  }

  /**
   * Upper-cases and trims the text, splits it after each space so every word but the last keeps
   * its trailing space, then fills lines greedily up to maxWidth. A caret ends the line: the text
   * before it stays and the rest is processed again as a new word. A word wider than maxWidth on
   * an empty line gets a line to itself. The last line is always added, even when empty.
   */
  public final String[] wrapText(String text, int maxWidth) {
    String upper = text.toUpperCase().trim();
    String remaining = upper;
    int pos = 0;
    Vector tokens = new Vector();
    int space = remaining.indexOf(' ');
    while (space != -1) {
      pos += space + 1;
      tokens.addElement(remaining.substring(0, space + 1));
      remaining = upper.substring(pos);
      space = remaining.indexOf(' ');
    }
    tokens.addElement(upper.substring(pos));
    String[] words = new String[tokens.size()];
    tokens.copyInto(words);
    int lineWidth = 0;
    Vector lines = new Vector();
    StringBuffer line = new StringBuffer();
    int idx = 0;
    // For words measuring 8, 12 and 9 with maxWidth 20, the first two fill exactly 20. The third
    // brings the total to 29, so the line is flushed and that word is retried, becoming the final
    // line.
    while (idx < words.length) {
      lineWidth += measureWidth(words[idx]);
      if (lineWidth <= maxWidth) {
        int caret = words[idx].indexOf('^');
        if (caret != -1) {
          line.append(words[idx].substring(0, caret));
          words[idx] = words[idx].substring(caret + 1);
          lines.addElement(line.toString());
          // Stepping back makes the next pass treat the text after the caret as the next word.
          idx--;
          lineWidth = 0;
          line = new StringBuffer();
        } else {
          line.append(words[idx]);
        }
      } else {
        int caret = words[idx].indexOf('^');
        if (caret != -1) {
          // Line width without the text after the caret; if that fits or the line is empty, the
          // prefix goes on this line and the rest is reprocessed.
          int remainder = lineWidth - measureWidth(words[idx].substring(caret + 1));
          if (remainder <= maxWidth || line.length() == 0) {
            line.append(words[idx].substring(0, caret));
            words[idx] = words[idx].substring(caret + 1);
          }
          lines.addElement(line.toString());
        } else {
          // The extra increment cancels the decrement below, moving past a word placed alone;
          // otherwise the word is retried on a fresh line.
          if (line.length() == 0) {
            line.append(words[idx]);
            idx++;
          }
          lines.addElement(line.toString());
        }
        lineWidth = 0;
        idx--;
        line = new StringBuffer();
      }
      idx++;
    }
    lines.addElement(line.toString());
    String[] result = new String[lines.size()];
    lines.copyInto(result);
    return result;
  }

  /**
   * Draws each character as part glyph of group 0 at x, y with no flip, then advances by width
   * minus one. Space and caret advance 3, '|' is skipped without moving x, and a character that
   * throws is skipped.
   */
  public final void drawText(Graphics g, String text, int x, int y) {
    char[] chars = text.toCharArray();
    for (int i = 0; i < text.length(); i++) {
      try {
        int glyph = indexOfChar(chars[i]);
        if (chars[i] != '|') {
          if (chars[i] == ' ' || chars[i] == '^') {
            x += 3;
          } else {
            drawPart(g, 0, glyph, x, y, 0, 0, 0);
            x += getAdvance(glyph);
          }
        }
      } catch (Exception ex) {}
    }
  }

  /**
   * Every sequence starts at frame 0, playing and not looping, with anchor 0, 0.
   */
  private void initSequences() {
    if (sequenceLengths == null) {
      return;
    }
    sequencePos = new int[sequenceCount];
    loops = new boolean[sequenceCount];
    playing = new boolean[sequenceCount];
    anchorX = new int[sequenceCount];
    anchorY = new int[sequenceCount];
    frameTicks = new int[sequenceCount];
    tickCounter = new int[sequenceCount];
    for (int seq = 0; seq < sequenceCount; seq++) {
      sequencePos[seq] = 0;
      loops[seq] = false;
      playing[seq] = true;
      anchorX[seq] = 0;
      anchorY[seq] = 0;
      frameTicks[seq] = 0;
    }
  }

  /**
   * Counts one tick per call and moves on once the ticks reach the frame's delay, so a delay of 3
   * shows each frame for three calls, and a delay of 0 holds the frame. Past the last frame a
   * looping sequence wraps to 0; otherwise the position is left one past the end for the play
   * methods.
   */
  private void advanceFrame(int seq) {
    if (frameTicks[seq] < 0) {
      return;
    }
    int holdFrames = frameDelays[entryStarts[seq] + sequencePos[seq]] & 0xff;
    if (holdFrames == 0) {
      return;
    }
    frameTicks[seq]++;
    if (holdFrames > frameTicks[seq]) {
      return;
    }
    frameTicks[seq] = 0;
    sequencePos[seq]++;
    if (sequencePos[seq] >= getSequenceLength(seq) && loops[seq]) {
      sequencePos[seq] = 0;
    }
  }

  public final int getTicks(int seq) {
    return frameTicks[seq];
  }

  /**
   * Returns -1 when no sequences were parsed.
   */
  public final int getSequencePos(int seq) {
    if (sequenceLengths == null) {
      return -1;
    }
    return sequencePos[seq];
  }

  /**
   * Starts the sequence, not looping, with its anchor at -100, -100.
   */
  public final void startHidden(int seq) {
    start(seq, -100, -100);
  }

  public final void start(int seq, int anchorX, int anchorY) {
    startAt(seq, anchorX, anchorY, false);
  }

  public final void reset(int seq) {
    sequencePos[seq] = 0;
    playing[seq] = true;
  }

  /**
   * Restarts at frame 0 and replaces the loop flag and the anchor used by drawAnchored.
   */
  public final void startAt(int seq, int anchorX, int anchorY, boolean loop) {
    reset(seq);
    loops[seq] = loop;
    this.anchorX[seq] = anchorX;
    this.anchorY[seq] = anchorY;
    playing[seq] = true;
  }

  /**
   * Stops advancing and moves an out-of-range position onto the last frame, so a length of 4 with
   * position 4 becomes 3. isFinished is true afterwards until reset.
   */
  public final void finish(int seq) {
    if (playing == null) {
      return;
    }
    if (sequencePos[seq] < 0 || sequencePos[seq] > getSequenceLength(seq) - 1) {
      sequencePos[seq] = getSequenceLength(seq) - 1;
    }
    playing[seq] = false;
  }

  /**
   * No range check is made here.
   */
  public final void setSequencePos(int seq, int pos) {
    if (sequencePos == null) {
      return;
    }
    sequencePos[seq] = pos;
  }

  /**
   * Draws the current frame and advances it while playing. Past the last frame, without restart it
   * steps back to the last frame, stops, and draws it; with restart it draws frame 0 and advances
   * on later calls.
   */
  public final void playFrame(int seq, Graphics g, int x, int y, boolean restart) {
    try {
      if (sequencePos == null) {
        return;
      }
      if (sequencePos[seq] <= getSequenceLength(seq) - 1) {
        drawCell(g, seq, sequencePos[seq], x, y, 0, 0, 0);
        if (!playing[seq]) {
          return;
        }
        advanceFrame(seq);
      } else if (!restart) {
        sequencePos[seq]--;
        finish(seq);
        drawLast(seq, g, x, y);
      } else {
        sequencePos[seq] = 0;
        drawCell(g, seq, sequencePos[seq], x, y, 0, 0, 0);
      }
    } catch (Exception ex) {}
  }

  /**
   * Like playFrame, but the loop flag decides between wrapping to frame 0 and stopping on the last
   * frame. Because advanceFrame already wraps looping sequences, the wrap here covers positions
   * set past the end by other calls.
   */
  public final void playLoop(int seq, Graphics g, int x, int y) {
    if (sequencePos == null) {
      return;
    }
    if (sequencePos[seq] <= getSequenceLength(seq) - 1) {
      drawCell(g, seq, sequencePos[seq], x, y, 0, 0, 0);
      if (playing[seq]) {
        advanceFrame(seq);
      }
    } else if (loops[seq]) {
      sequencePos[seq] = 0;
      drawCell(g, seq, sequencePos[seq], x, y, 0, 0, 0);
    } else {
      sequencePos[seq] = getSequenceLength(seq) - 1;
      finish(seq);
      sequencePos[seq] = Math.abs(sequencePos[seq]);
      drawCell(g, seq, sequencePos[seq], x, y, 0, 0, 0);
    }
  }

  /**
   * Draws the current frame with any overrun clamped to the last frame; if drawing throws, it
   * retries frame 0.
   */
  public final void drawLast(int seq, Graphics g, int x, int y) {
    try {
      if (sequencePos == null) {
        return;
      }
      if (sequencePos[seq] > getSequenceLength(seq) - 1) {
        sequencePos[seq] = getSequenceLength(seq) - 1;
      }
      drawCell(g, seq, sequencePos[seq], x, y, 0, 0, 0);
    } catch (Exception ex) {
      sequencePos[seq] = 0;
      drawCell(g, seq, sequencePos[seq], x, y, 0, 0, 0);
    }
  }

  /**
   * As drawLast, but at the anchor stored by start or startAt.
   */
  public final void drawAnchored(int seq, Graphics g) {
    try {
      if (sequencePos == null) {
        return;
      }
      if (sequencePos[seq] > getSequenceLength(seq) - 1) {
        sequencePos[seq] = getSequenceLength(seq) - 1;
      }
      drawCell(g, seq, sequencePos[seq], anchorX[seq], anchorY[seq], 0, 0, 0);
    } catch (Exception ex) {
      sequencePos[seq] = 0;
      drawCell(g, seq, sequencePos[seq], anchorX[seq], anchorY[seq], 0, 0, 0);
    }
  }

  /**
   * True when no playback state exists or finish has stopped the sequence; reaching the last frame
   * alone does not make it true.
   */
  public final boolean isFinished(int seq) {
    if (playing == null) {
      return true;
    }
    if (!playing[seq]) {
      return true;
    }
    return false;
  }

  public final int getLastFrameIndex(int seq) {
    return getSequenceLength(seq) - 1;
  }

  /**
   * Indexes dxValues by the last frame, offset by entryStarts as the sequence's frames are.
   */
  public final int getLastDx(int seq) {
    int idx = entryStarts[seq] + getLastFrameIndex(seq);
    return dxValues[idx];
  }

  public final int getLastDy(int seq) {
    int idx = entryStarts[seq] + getLastFrameIndex(seq);
    return dyValues[idx];
  }

  /**
   * Plays only frames first to last. A position below first jumps to it, so 0 becomes 2 with first
   * 2, and one past last is held on last without advancing.
   */
  public final void playClamped(int seq, Graphics g, int first, int last, int x, int y, boolean slow) {
    if (sequencePos == null) {
      return;
    }
    if (sequencePos[seq] < first) {
      sequencePos[seq] = first;
    }
    if (sequencePos[seq] <= last) {
      drawCell(g, seq, sequencePos[seq], x, y, 0, 0, 0);
      if (playing[seq]) {
        if (!slow) {
          advanceFrame(seq);
        } else {
          // In slow mode each sequence's own counter halves its advance rate.
          tickCounter[seq]++;
          if (tickCounter[seq] >= 2) {
            tickCounter[seq] = 0;
            advanceFrame(seq);
          }
        }
      }
    } else {
      sequencePos[seq] = last;
      drawCell(g, seq, sequencePos[seq], x, y, 0, 0, 0);
    }
  }

  /**
   * Returns every sequence to frame 0 and playing; loop flags, anchors and tick counts are kept.
   */
  public final void resetAll() {
    for (int seq = 0; seq < sequenceCount; seq++) {
      reset(seq);
    }
  }
}
