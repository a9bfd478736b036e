/*
 * Decodes a packed little-endian sprite description into flat arrays of modules (image
 * rectangles), frame modules, frames, animation frames and animations, then builds images from a
 * shared header buffer patched with per-image data blocks. Drawing goes from a sequence to its
 * current animation frame, then to a frame, then to each of the frame's modules, clipped to the
 * module's rectangle in the currently selected image. Per-sequence playback state (current frame,
 * tick counter, repeat and playing flags, anchor) is created after loading and advanced by the
 * draw methods. The same object can also act as a bitmap font, where a character's position in
 * charMap is its glyph's module index in frame 0.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite{

	/**
	 * Module rectangles in the source image, stored as signed bytes; readers mask with 0xff, so
	 * each value is 0 to 255.
	 */
	public int moduleCount;
	public byte[] moduleX;
	public byte[] moduleY;
	public byte[] moduleW;
	public byte[] moduleH;
	public byte[] imageData = null;
	public byte[] imageHeader = null;
	/**
	 * Byte lengths of the two data blocks each image carries in imageData, derived from the colour
	 * count in load.
	 */
	public int imgLenA;
	public int imgLenB;
	public Image[] imgArr = null;
	public byte[] frameModuleCount;
	public short[] frameModuleStart;
	public byte[] frameRects;
	public byte[] fmModule;
	public byte[] fmOffsetX;
	public byte[] fmOffsetY;
	public byte[] fmFlags;
	public byte[] animFrameCount;
	public short[] animFrameStart;
	public byte[] aframeFrame;
	public byte[] aframeTime;
	public byte[] aframeOffsetX;
	public byte[] aframeOffsetY;
	public byte[] aframeFlags;
	public int availImgs;
	public int sequenceCount;

	/**
	 * Per-sequence playback state, indexed by sequence id; these arrays stay null unless load
	 * reached initState with at least one animation.
	 */
	public int[] currSeqFrame;
	public boolean[] isRepeating;
	public boolean[] isPlaying;
	public int[] startX;
	public int[] startY;
	public int[] frameTicks;

	/**
	 * The five-argument load does not read its x and y values.
	 */
	public final void load(byte data[], int offset, boolean buildImages)
	{
		load(data, offset, 0xffffff, 1, buildImages);
	}

	public final void load(byte[] buff, int offset, int x, int y, boolean buildImages){
		
		try{
			System.gc();
			// skip the file header
			offset+=6;
			
			// modules
			moduleCount = ((int)(buff[offset++]&(0xff))|((int)(buff[offset++]&(0xff))<<8));
			// Every count in the format is two bytes, low byte first. Each module is four bytes:
			// x, y, width, height.
			if(moduleCount>0){
				moduleX = new byte[moduleCount];
				moduleY = new byte[moduleCount];
				moduleW = new byte[moduleCount];
				moduleH = new byte[moduleCount];
				for(int i=0;i<moduleCount;i++){
					moduleX[i] = buff[offset++];
					moduleY[i] = buff[offset++];
					moduleW[i] = buff[offset++];
					moduleH[i] = buff[offset++];
				}
			}
			
			// frame modules
			int iFrame;
			// iFrame holds the count for each of the next three sections in turn. Each frame
			// module is four bytes: module index, signed x and y offsets, and flags.
			if((iFrame =((int)(buff[offset++]&(0xff))|((int)(buff[offset++]&(0xff))<<8)))>0){
				fmModule = new byte[iFrame];
				fmOffsetX = new byte[iFrame];
				fmOffsetY = new byte[iFrame];
				fmFlags = new byte[iFrame];
				for(int i=0;i<iFrame;i++){
					fmModule[i] = buff[offset++];
					fmOffsetX[i] = buff[offset++];
					fmOffsetY[i] = buff[offset++];
					fmFlags[i] = buff[offset++];
				}
			}
			
			// frames
			if((iFrame =((int)(buff[offset++]&(0xff))|((int)(buff[offset++]&(0xff))<<8)))>0){
				// Each frame is four bytes: module count, one skipped byte, and a 16-bit start
				// index into the frame-module arrays. Then four bytes per frame are copied into
				// frameRects, so 3 frames take 12 bytes.
				frameModuleCount = new byte[iFrame];
				frameModuleStart = new short[iFrame];
				for(int i=0;i<iFrame;i++){
					frameModuleCount[i] = buff[offset++];
					offset++;
					frameModuleStart[i] = (short) ((int)(buff[offset++]&(0xff))|((int)(buff[offset++]&(0xff))<<8));
				}
				frameRects = new byte[iFrame<<2];
				System.arraycopy(buff, offset, frameRects, 0, frameRects.length);
				offset += frameRects.length;
			}
			
			// animation frames
			if((iFrame =((int)(buff[offset++]&(0xff))|((int)(buff[offset++]&(0xff))<<8)))>0){
				// Each animation frame is five bytes: frame index, duration in ticks, signed x and
				// y offsets, and flags.
				aframeFrame= new byte[iFrame];
				aframeTime= new byte[iFrame];
				aframeOffsetX= new byte[iFrame];
				aframeOffsetY= new byte[iFrame];
				aframeFlags= new byte[iFrame];
				for(int i=0;i<iFrame;i++){
					aframeFrame[i] = buff[offset++];
					aframeTime[i] = buff[offset++];
					aframeOffsetX[i] = buff[offset++];
					aframeOffsetY[i] = buff[offset++];
					aframeFlags[i] = buff[offset++];
				}
			}
			
			// animations
			int seqCount = (((int)(buff[offset++]&(0xff)))|((int)(buff[offset++]&(0xff))<<8));
			sequenceCount = seqCount;
			// Each animation is four bytes: frame count, one skipped byte, and a 16-bit start
			// index into the animation-frame arrays.
			if(seqCount>0){
				animFrameCount = new byte[seqCount];
				animFrameStart = new short[seqCount];
				for(int i=0;i<seqCount;i++){
					animFrameCount[i] = buff[offset++];
					offset++;
					animFrameStart[i] = (short) ((int)(buff[offset++]&(0xff))|((int)(buff[offset++]&(0xff))<<8));
				}
			}
			// A sprite with no modules returns here, so it has no images and no sequence state.
			if(moduleCount<=0){
				System.gc();
				return;
			}
			int imgSize = (short) ((int)(buff[offset++]&(0xff))|((int)(buff[offset++]&(0xff))<<8));
			imageHeader = new byte[imgSize];
			System.arraycopy(buff, offset, imageHeader, 0, imgSize);
			offset+=imgSize;
			
			// Both values are unsigned bytes, so there are at most 255 images with at most 255
			// colours each.
			availImgs = buff[offset++]&(0xff);
			int colorCount = buff[offset++]&(0xff);
			imgArr = new Image[availImgs];
			// A failure while copying the image data is swallowed here, so initState below still
			// runs.
			try{
				// Each image has two data blocks; colorCount 10 gives 34 and 14 bytes, so 3 images
				// need 144 bytes.
				imgLenA = colorCount*3+4;
				imgLenB = colorCount+4;
				int dataSize = (imgLenA+imgLenB)*availImgs;
				imageData = new byte[ dataSize];
				System.arraycopy(buff, offset, imageData, 0, dataSize);
				
				// When set, every image is built now and the raw buffers are dropped, so
				// buildImage cannot build more later.
				if(buildImages){
					for (int i = 0; i < availImgs; i++) {
						buildImage(i, 0, 0, -1);
					}
					imageData = null;
					imageHeader = null;
				}
			}
			catch (Exception err) {
			}
			// Called only after the image section has been read, so every draw method depends on a
			// complete load.
			initState();
			System.gc();
		}
		catch (Exception err) { 
			System.out.println("ASprite.Load()");
			err.printStackTrace();
		}
	}

	/**
	 * Needs imageData and imageHeader to still be present unless sourceIndex is given. A
	 * non-negative sourceIndex shares that slot's Image object.
	 */
	public final void buildImage(int imgID, int centreX, int centreY, int sourceIndex) {
		
		// A Sprite whose load returned early gets an empty image array here.
		if (imgArr == null) {
			imgArr = new Image[availImgs];
		}

		if (sourceIndex >= 0) {
			imgArr[imgID] = imgArr[sourceIndex];
		} else {
			// Blocks for image n start at (imgLenA+imgLenB)*n; with colorCount 10, image 2 starts
			// at 96.
			int srcOff=(imgLenA+imgLenB)*imgID;
			
			// patch this image's two data blocks into the shared image header buffer
			System.arraycopy(imageData,srcOff, imageHeader, 41, imgLenA);
			// Block A sits at header offset 41. Block B follows after 8 header bytes that are left
			// as they are; with colorCount 10 it starts at 83.
			srcOff+=imgLenA;
			System.arraycopy(imageData,srcOff, imageHeader, 41+imgLenA+8, imgLenB);
			
			// createImage decodes the whole patched buffer into a new immutable Image, so the next
			// call may overwrite the blocks.
			imgArr[imgID] = Image.createImage(imageHeader, 0, imageHeader.length);
		}

	}

	/**
	 * After this, buildImage can only share an existing slot through sourceIndex.
	 */
	public final void clearBuffers() {
		imageData = null;
		imageHeader = null;
		System.gc();
	}

	/**
	 * The count is read unsigned, so the result ranges from 0 to 255.
	 */
	public final int getSequenceLength(int sequence) {
		return animFrameCount[sequence] & 0xff;
	}

	/**
	 * Tests the sequence's current animation frame and moves each module by its animation-frame
	 * and frame-module offsets, as drawSequence does. It stops at the first module whose box
	 * Collision.isInsideRect accepts for the point; flags are not considered.
	 */
	public final boolean collides(int sequence, int x, int y, int px, int py) {
		boolean result = false;

		int aframe = animFrameStart[sequence] + currSeqFrame[sequence];
		int frameIndex = aframeFrame[aframe] & 0xff;
		int centreX = 0 - aframeOffsetX[aframe];
		int centreY = 0 - aframeOffsetY[aframe];
		x -= centreX;
		y -= centreY;

		for (int i = 0, count = frameModuleCount[frameIndex] & 0xff; i < count; i++) {
			int fm = frameModuleStart[frameIndex] + i;
			int module = fmModule[fm] & 0xff;

			int trueX = x + fmOffsetX[fm];
			int trueY = y + fmOffsetY[fm];
			int trueW = moduleW[module] & 0xff;
			int trueH = moduleH[module] & 0xff;

			if (Collision.isInsideRect(trueX, trueY, trueW, trueH, px, py)) {
				result = true;

				break;
			}
		}

		return result;
	}

	

	
	/**
	 * The frame flags are masked to their low 4 bits before the XOR with the flags given, since &
	 * binds tighter than ^.
	 */
	public final void drawSequence(Graphics g, int sequence, int frame, int x, int y, int flags, int offX,
			int offY) {
		// The frame is placed at x plus the animation frame's x offset when offX is 0; with x 100
		// and offset -5, gravX is 5 and the frame is drawn at 95.
		int aframe = animFrameStart[sequence] + frame;
		int frameIndex = aframeFrame[aframe] & 0xff;
		int gravX = offX - aframeOffsetX[aframe];
		int gravY = offY - aframeOffsetY[aframe];

		// drawFrame does not read the flags or the offset arguments.
		drawFrame(g, frameIndex, x - gravX, y - gravY, flags ^ aframeFlags[aframe] & 0xf, gravX, gravY);

	}

	/**
	 * Each module is drawn by clipping to its target rectangle and drawing the whole current image
	 * shifted so that the module's source rectangle lands there. The caller's clip is restored at
	 * the end.
	 */
	public final void drawFrame(Graphics g, int frame, int x, int y, int flags, int offX, int offY){
		int count = frameModuleCount[frame] & 0xff;// modules in this frame
		
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipW = g.getClipWidth();
		int clipH = g.getClipHeight();
		int fm = frameModuleStart[frame];

		for (int i = 0; i < count; i++) {
			int module = fmModule[fm] & 0xff;
			int fX = x + fmOffsetX[fm];
			int fY = y + fmOffsetY[fm];
			// setClip replaces the caller's clip rather than intersecting with it, so a module can
			// draw outside that clip until the clip is restored.
			g.setClip(fX, fY, moduleW[module] & 0xff, moduleH[module] & 0xff);
			// With module x 20 and fX 50, the image is drawn at 30, so source column 20 lands at
			// 50; anchor 0 means top-left in MIDP.
			g.drawImage(imgArr[currImg],  fX
						- (moduleX[module] & 0xff), fY
						- (moduleY[module] & 0xff),0);
			fm++;
		}
			

		g.setClip(clipX, clipY, clipW, clipH);
	}

	
	/**
	 * Draws only the given part of the frame. clipRect intersects with the caller's clip instead of
	 * replacing it.
	 */
	public final void paintPartClipped(Graphics g, int frame, int part, int x, int y, int flags, int offX, int offY) {
		// part is the part-th module of the frame; it is not checked against the frame's module
		// count.
		int fm = frameModuleStart[frame]+part;
		int module = fmModule[fm] & 0xff;
		int fX = x + fmOffsetX[fm];
		int fY = y + fmOffsetY[fm];
			
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipW = g.getClipWidth();
		int clipH = g.getClipHeight();
	
		g.clipRect(fX, fY, moduleW[module] & 0xff, moduleH[module] & 0xff);
		g.drawImage(imgArr[currImg],  fX
						- (moduleX[module] & 0xff), fY
						- (moduleY[module] & 0xff),0);

		g.setClip(clipX, clipY, clipW, clipH);
	}

	/**
	 * Image index used by every draw call; it persists between calls, including after drawText
	 * switches it.
	 */
	private int currImg = 0;
	/**
	 * Only the upper bound is clamped: with 2 images, 5 becomes 1, while a negative value is kept.
	 */
	public final void setFrame(int image){
		if((image)<availImgs)
			currImg = image;
		else
			currImg = availImgs-1;
	}
	
	
	public Sprite(){}
	
	public Sprite(String charMap){
		this.charMap=charMap;
	}
	public String charMap=null;
	
	
	/**
	 * indexOf gives -1 for a character not in the map; callers then index moduleW with -1, which
	 * throws into their own catch. A null charMap returns 0.
	 */
	public final int charIndex(char ch){
		try{
			return charMap.indexOf(ch);
		}catch (Exception e) {
		}
		return 0;
		
	}
	/**
	 * Sums glyph widths from moduleW, counting 3 for a space or '^'. With widths 5 and 6, "AB "
	 * measures 14. A character that throws is logged and adds nothing.
	 */
	public final int measureWidth(String mytext){

		char[] myCharArr = mytext.toCharArray();
		int width=0;
		for (int i = mytext.length()-1; i >= 0; i--) {
			try{
				if(myCharArr[i]!=' '&&myCharArr[i]!='^')
					width+=(moduleW[charIndex(myCharArr[i])]&0xff);
				else
					width+=3;
			}
			catch (Exception e){
				System.out.println(""+e.getMessage()+"  "+i+"  "+mytext.length());
				
			}
		}
		
		return width;
	}
	
	/**
	 * Splits the upper-cased, trimmed text into words that keep their trailing space, then fills
	 * lines greedily up to maxWidth pixels. '^' forces a line break.
	 */
	public final String[] wrapText(String text, int maxWidth) {
		// Runs of spaces inside the text become words of a single space, since each split stops at
		// the next space.
		String str;
		str = text.toUpperCase().trim();
		String remaining = str;
		int lastIndex = 0;
		int oldIndex = 0;
		Vector strings = new Vector();
		int spaceIndex = remaining.indexOf(' ');
		// oldIndex stays 0, so only the substring after each space is carried on. lastIndex tracks
		// where the remainder begins in str. For "HI THERE YOU" the words are "HI ", "THERE " and
		// then "YOU".
		while (spaceIndex != -1) {
			lastIndex = lastIndex + spaceIndex+1;
			remaining = remaining.substring(oldIndex);
			strings.addElement(remaining.substring(0, spaceIndex + 1));
			remaining = remaining.substring(spaceIndex + 1);
			spaceIndex = remaining.indexOf(' ');
		}
		strings.addElement(str.substring(lastIndex));
		
		String strs[] = new String[strings.size()];
		strings.copyInto(strs);
		int currentWidth=0;
		int caret=0;
		Vector tempStrings=new Vector();
		StringBuffer strBuff=new  StringBuffer();
		
		// currentWidth counts the line so far plus the current word; when it passes maxWidth, the
		// line is emitted without that word and the word is retried on an empty line.
		for (int i = 0; i < strs.length; i++) {
				currentWidth+=this.measureWidth(strs[i]);
				if(currentWidth>maxWidth){
					if((caret=strs[i].indexOf('^'))==-1){
						// A word wider than maxWidth on an empty line gets a line of its own. The i++
						// here and the i-- below together move on to the next word.
						if(strBuff.length()==0)
						{
							strBuff.append(strs[i]);
							i++;
						}
						tempStrings.addElement(strBuff.toString());
						currentWidth = 0;
					}
					else{
						// If the part before '^' fits, or starts the line, it ends the current line
						// and the rest is retried on a new one.
						if((currentWidth-=this.measureWidth(strs[i].substring(caret+1)))<=maxWidth||strBuff.length()==0){
							strBuff.append(strs[i].substring(0,caret));
							strs[i] = strs[i].substring(caret+1);
						}	
						// The line is emitted even when the part before '^' did not fit, and then
						// the shortened or unchanged word is retried on a new line.
						tempStrings.addElement(strBuff.toString());
					}
					// Decrementing i makes the loop process the same slot again with its updated
					// text.
					i--;
					currentWidth=0;
					strBuff=new StringBuffer();
				}
				else{
					// A fitting word that contains '^' ends the line at the caret; the text after
					// the caret is processed again as a new word.
					if((caret=strs[i].indexOf('^'))!=-1){
						strBuff.append(strs[i].substring(0,caret));
						tempStrings.addElement(strBuff.toString());
						strs[i] = strs[i].substring(caret+1);
						i--;
						currentWidth=0;
						strBuff=new StringBuffer();
					}
					else{
						strBuff.append(strs[i]);
					}
						
				}
		}
		// The last partial line is always added, so the result holds at least one string, which
		// may be empty.
		tempStrings.addElement(strBuff.toString());
		
		String strs_[] = new String[tempStrings.size()];
		tempStrings.copyInto(strs_);
		
		return strs_;
	}
	
	

	/**
	 * Glyphs are drawn left to right, and x advances by each glyph's module width. The first '|'
	 * selects image 1, the second selects image 0, and so on; the selection stays in place after
	 * the call.
	 */
	public final void drawText(Graphics g, String mytext, int stX, int stY) {
		
		int toggle = 0;
		char[] myCharArr = mytext.toCharArray();
		int x = stX;
		int y = stY;
		int glyph = 0;
		int length = mytext.length();
		
		for (int i = 0; i < length; i++) {
			try{
				// '|' switches between the two font images
				if(myCharArr[i]=='|')
					setFrame((++toggle%2));
				else if(myCharArr[i]==' '||myCharArr[i]=='^'){
					x+=3;
				}
				else{
				glyph=charIndex(myCharArr[i]);
				paintPartClipped(g, 0, glyph, x, y, 0, 0, 0);
				x+=moduleW[glyph]&0xff;
				}
				

			}
			catch (Exception e){
			}
		}

	}
	
	/**
	 * RIGHT shifts the text left by its full width and HCENTER by half of it; with width 40 and
	 * stX 100, centring starts at 80. Vertical anchors move the text up by fixed amounts of 7 and
	 * 3.
	 */
	public final void drawTextAnchored(Graphics g, String mytext, int stX, int stY, int anc) {
		
		if ((anc & Graphics.RIGHT) != 0) {
			stX -= measureWidth(mytext);
		} else if ((anc & Graphics.HCENTER) != 0) {
			stX -= (measureWidth(mytext) >> 1);
		}
		if ((anc & Graphics.BOTTOM) != 0) {
			stY -= 7;
		} else if ((anc & Graphics.VCENTER) != 0) {
			stY -= 3;
		}
		drawText(g, mytext, stX, stY);
	}
	
	
	/**
	 * Every sequence starts at frame 0 with no ticks, not repeating and marked as playing.
	 */
	private void initState() {
		if (animFrameCount == null) {
			return;
		}

		currSeqFrame = new int[sequenceCount];
		isRepeating = new boolean[sequenceCount];
		isPlaying = new boolean[sequenceCount];
		startX = new int[sequenceCount];
		startY = new int[sequenceCount];
		frameTicks = new int[sequenceCount];

		for (int i = 0; i < sequenceCount; i++) {
			currSeqFrame[i] = 0;
			isRepeating[i] = false;
			isPlaying[i] = true;
			startX[i] = 0;
			startY[i] = 0;
			frameTicks[i] = 0;
		}

	}

	/**
	 * Each call adds one tick; a frame with duration 3 advances on the third call. Duration 0
	 * holds the frame, and a negative tick count stops advancing. A sequence that does not repeat
	 * can move past its last index, which the draw methods then handle.
	 */
	private void advanceFrame(int seqID) {
		if (frameTicks[seqID] < 0) {
			return;
		}

		int duration = aframeTime[animFrameStart[seqID] + currSeqFrame[seqID]] & 0xff;

		if (duration == 0) {
			return;
		}

		frameTicks[seqID]++;

		if (duration > frameTicks[seqID]) {
			return;
		}

		frameTicks[seqID] = 0;
		currSeqFrame[seqID]++;

		if (currSeqFrame[seqID] >= getSequenceLength(seqID) && isRepeating[seqID]) {
			currSeqFrame[seqID] = 0;
		}

	}

	/**
	 * Returns the ticks counted within the current frame, not the number of completed loops.
	 */
	public final int getCycleCount(int seqID) {
		return frameTicks[seqID];
	}

	/**
	 * Rewinds the sequence, turns repeating off and sets the anchor to (-100, -100).
	 */
	public final void resetSequence(int seqID) {
		setAnchor(seqID, -100, -100);

	}

	public final void setAnchor(int seqID, int anchX, int anchY) {
		setAnimation(seqID, anchX, anchY, false);

	}

	/**
	 * frameTicks is left unchanged.
	 */
	public final void rewind(int seqID) {
		currSeqFrame[seqID] = 0;
		isPlaying[seqID] = true;
	}

	/**
	 * x and y become startX and startY, which drawCurrent reads.
	 */
	public final void setAnimation(int seqID, int x, int y, boolean repeat) {
		rewind(seqID);
		isRepeating[seqID] = repeat;
		startX[seqID] = x;
		startY[seqID] = y;
		isPlaying[seqID] = true;
	}

	/**
	 * A frame outside the sequence is moved to its last one; an empty sequence gives -1.
	 * isFinished then reports true.
	 */
	public final void stopAtEnd(int seqID) {
		if(isPlaying==null)
			return;
		if(!(currSeqFrame[seqID] >= 0 && currSeqFrame[seqID] <= (getSequenceLength(seqID) - 1)))
			currSeqFrame[seqID] = getSequenceLength(seqID) - 1;
		isPlaying[seqID] = false;

	}

	/**
	 * The frame is stored without a bounds check; the draw methods clamp or wrap it later.
	 */
	public final void setSequenceFrame(int seqID, int frame) {
		if(currSeqFrame==null)
			return;
		currSeqFrame[seqID] = frame;
	}

	
	
	/**
	 * With restart set, a finished sequence restarts at frame 0; otherwise it stops on its last
	 * frame. Painting comes before advancing, so each frame is shown at least once.
	 */
	public final void drawSequenceAtAnchor(int seqID, Graphics g, int x, int y, boolean restart ) { 
		
			try{
				if(currSeqFrame==null)
					return;
			if (currSeqFrame[seqID] <= (getSequenceLength(seqID) - 1)) {
				drawSequence(g, seqID, currSeqFrame[seqID], x, y, 0, 0, 0);
				if (isPlaying[seqID]) {
					advanceFrame(seqID);
				}
			} else if (restart) {
				currSeqFrame[seqID] = 0;
				drawSequence(g, seqID, currSeqFrame[seqID], x, y, 0, 0, 0);
			} else {
				
				// Steps back from past the end, and stopAtEnd clamps further if the frame is still
				// out of range.
				currSeqFrame[seqID]--;
				stopAtEnd(seqID);
				drawLastFrame(seqID, g, x, y);
			}
			}
			catch (Exception e) {
				e.printStackTrace();
			}
	

	}
	
	/**
	 * Like drawSequenceAtAnchor, but whether to wrap comes from the sequence's stored repeat flag.
	 */
	public final void updateAnimation(int seqID, Graphics g, int anchX, int anchY ) { 
		if(currSeqFrame==null)
			return;
		if (currSeqFrame[seqID] <= (getSequenceLength(seqID) - 1)) {
			drawSequence(g, seqID, currSeqFrame[seqID], anchX, anchY, 0, 0, 0);
			if (isPlaying[seqID]) {
				advanceFrame(seqID);
			}
		} else 
		{
			if (isRepeating[seqID]) 
			{
				currSeqFrame[seqID] = 0;
				drawSequence(g, seqID, currSeqFrame[seqID], anchX, anchY, 0, 0, 0);
			} 
			else 
			{			
					currSeqFrame[seqID] = getSequenceLength(seqID) - 1;
					stopAtEnd(seqID);
					currSeqFrame[seqID] = Math.abs(currSeqFrame[seqID]);
					drawSequence(g, seqID, currSeqFrame[seqID], anchX, anchY, 0, 0, 0);
			}
		}
	}

	/**
	 * Frames past the end are clamped to the last one. If drawing throws, it retries at frame 0,
	 * and an exception from that retry propagates.
	 */
	public final void drawLastFrame(int seqID, Graphics g, int anchX, int anchY ) {
		try{
			if(currSeqFrame==null)
				return;
		if (currSeqFrame[seqID] > (getSequenceLength(seqID) - 1)) {
			currSeqFrame[seqID] = getSequenceLength(seqID) - 1;
		}
		drawSequence(g, seqID, currSeqFrame[seqID], anchX, anchY, 0, 0, 0);
		}
		catch (Exception e) {
			currSeqFrame[seqID] = 0;
			drawSequence(g, seqID, currSeqFrame[seqID], anchX, anchY, 0, 0, 0);
		}

	}
	/**
	 * Draws at the startX/startY set by setAnimation or setAnchor.
	 */
	public final void drawCurrent(int seqID, Graphics g) {
		try{
			if(currSeqFrame==null)
				return;
		if (currSeqFrame[seqID] > (getSequenceLength(seqID) - 1)) {
			currSeqFrame[seqID] = getSequenceLength(seqID) - 1;
		}
			drawSequence(g, seqID, currSeqFrame[seqID], startX[seqID], startY[seqID], 0, 0, 0);
		}
		catch (Exception e) {
			currSeqFrame[seqID] = 0;
			drawSequence(g, seqID, currSeqFrame[seqID], startX[seqID], startY[seqID], 0, 0, 0);
		}
	}

	/**
	 * Returns true when no sequence state exists. advanceFrame never clears isPlaying, so a
	 * sequence that does not repeat counts as finished only after a draw method has called
	 * stopAtEnd.
	 */
	public final boolean isFinished(int seqID) {
		if(isPlaying==null)
			return true;
		return (!isPlaying[seqID]);
	}


	

}
