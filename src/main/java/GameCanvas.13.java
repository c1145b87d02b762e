import java.io.ByteArrayInputStream;
import java.util.Calendar;
import java.util.TimeZone;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Layout, Runnable
{
	private static String currentText;
	private static short[] glyphWidths;
	private static long frameTime;
	private static String secondaryText;
	private static int mainState;
	private static int subState;
	private static int menuIndex;
	private static int menuTop;
	private static int cursorX;
	private static int cursorY;
	private static int scrollOffset;
	private static int scrollStep;
	private static int tickCount;
	private static int tickLimit;
	private static int areaWidth;
	private static int areaHeight;
	private static int drawOffsetX;
	private static int savedClipX;
	private static int savedClipY;
	private static int savedClipHeight;
	private static int savedClipWidth;
	private static int[] listValues;
	private static int[] listOffsets;
	private static int[] listLimits;
	private static boolean isPaused;
	private static boolean isLoading;
	private static long delayMillis;
	private static boolean needsRepaint;
	private static boolean cooldownActive;
	private static boolean effectCooldownActive;
	private static long effectDelayMs;
	private static int[] levelValues;
	private static byte[][] aModArray;
	private static int[][] tileMap;
	private static int[][] tileFlags;
	private static int animTick;
	private static Animator animator;
	private static int panelX;
	private static int panelY;
	private static int panelWidth;
	private static int panelHeight;
	private static int panelFrame;
	private static int panelTimer;
	private static int panelState;
	private static boolean hasBonus;
	private static int menuX;
	private static int menuY;
	private static int menuWidth;
	private static int menuHeight;
	private static int menuFrame;
	private static int menuTimer;
	private static int menuState;
	private static long lastFrameTime;
	private static long frameTimeMillis;
	private static int moveToNext2;
	private static int msgY;
	private static int msgX;
	private static int moveToNext;
	private static int mTime2;
	private static int[] playerScores;
	private static boolean ctrlHeld;
	private static boolean currentTrackIsPlaying;
	private static int resourceState;
	private static String nameText;
	public static Sprite[] sprites;
	private static int gameMode;
	private static int activeTab;
	private static long lastFrameTime2;
	private static Player midiPlayer;
	private static int currentTrack;
	private static byte[][] trackData;
	private static boolean firstTrackPlayed;
	private static int[] musicInFightScreen;
	private static int screenId;
	private static int originScreen;
	private static int previousKey;
	private static int[] itemTypes;
	private static int[] frameCounters;
	private static long[] channelStarts;
	private static boolean[] channelActive;
	private static int scoreIndex;
	private static int hintTicks;
	private static int lastKeyCode;
	private static int lastTextWidth;
	private static int lastTextHeight;
	private static String[] modeLabels;
	private static boolean drawEnabled;
	private static String messageA;
	private static String fallbackText;
	private static int labelCount;
	private static RecordStore recordStore;
	private static RecordEnumeration recordEnumeration;
	private static byte[] saveData2;
	private static boolean allUnlocked;
	private static boolean busyFlag;
	public static Graphics screenGraphics = null;
	private static int frameDelta;

	public static void fillGradient(Graphics g, int pX, int pY, int width, int pH, int length, int color1, int color2, int segment)
	{
	    int r0 = (color1>>16)&0xff;
	    int g0 = (color1>>8)&0xff;
	    int b0 = color1&0xff;
	    int r1 = (color2>>16)&0xff;
	    int g1 = (color2>>8)&0xff;
	    int b1 = color2&0xff;
	    int dr = (r1 - r0)<<12;
	    int dg = (g1 - g0)<<12;
	    int db = (b1 - b0)<<12;
	    int outDR = dr / 32;
	    int outDG = dg / 32;
	    int outDB = db / 32;
	    int recordedY0 = 0;
	    // Always 32 bands of 5 pixels (20480 in 12-bit fixed point), 128 pixels wide
	    for (int i = 0; i < 32; i ++)
	    {
	        // Colours are interpolated in 12-bit fixed point so the 32 steps keep fractional
	        // precision; for a 0 to 255 red channel the step is (255<<12)/32 = 32640, about 7.97
	        // per band.
	        int newR = (r0<<12) + outDR * i;
	        int newG = (g0<<12) + outDG * i;
	        int newB = (b0<<12) + outDB * i;
	        g.setColor((ceilFixed12(newR) & 0xff) << 16 | (ceilFixed12(newG) & 0xff) << 8 | ceilFixed12(newB) & 0xff);
	        // Each band runs from the previous band's end to 20480*(i+1), so band heights come out
	        // of the same fixed-point grid with no gaps; pX, pY, width, pH, length and segment do
	        // not affect what is drawn.
	        g.fillRect(ceilFixed12(0), ceilFixed12(recordedY0), 128, ceilFixed12(0 + 20480 * (i + 1) - recordedY0));
	        recordedY0 = 0 + 20480 * (i + 1);
	    }
	}

	private static void renderScreen()
	{
        // The tab index is shifted by one so activeTab -1 maps to case 1; tab -1 falls through to
        // frame 0 only when gameMode is 3, and any tab outside -1..3 also draws frame 0.
        switch (activeTab+1)
        {
        case 0x01:
                if (gameMode!=0x3)
                {
                    drawSpriteFrame(screenGraphics, 0, 0x1);
                    return;
                }
            break;
        case 0x02:
                drawSpriteFrame(screenGraphics, 0, 0x2);
            return;
        case 0x03:
                drawSpriteFrame(screenGraphics, 0, 0x3);
            return;
        case 0x04:
                drawSpriteFrame(screenGraphics, 0, 0x4);
            return;
        default:
            break;
        }
        drawSpriteFrame(screenGraphics, 0, 0x0);
    }

	private static void loadResources()
	{
		try
		{
	        // Exactly 28 tracks are read in order from resource "/1"; if any read throws, later
	        // entries stay null and playMusic on them fails inside its own catch.
	        trackData = new byte [28][];
	        selectResource("/1");
	        for (int i = 0; i < 28; i++)
	        {
	        	trackData[i] = readResourceBytesAt(i);
	        }
	        resetResource();
	    }
		catch (Exception e)
	    {
	        e.printStackTrace();
	    }
	    return ;
	}

	private static boolean isPlayingTrack(int theTrack)
	{
	    if (midiPlayer == null) { return false; }
	    // If respective track is playing
	    boolean mTmp0 = ((currentTrack == theTrack)&&(midiPlayer.getState()==400));
	    if (mTmp0) { return true; }
	    return false;
	}

	private static void playMusic(int theTrack, int theBGM)
	{
		// With both flags off no music is ever started.
		if (!ctrlHeld && !currentTrackIsPlaying) { return ; }
		boolean keyAmount = false;
		for (int i = 0; i < musicInFightScreen.length; i++)
		{
			if (musicInFightScreen[i] == theTrack)
			{
				keyAmount = true;
				break;
			}
		}
		if (!keyAmount) { return ; } // Specified track not available
		if (!currentTrackIsPlaying)
		{
			// When currentTrackIsPlaying is off, the first request of any listed track is let
			// through once; after that, tracks 1..9 are refused.
			if (!firstTrackPlayed) {firstTrackPlayed=true;}
			else
			{
				boolean first = (theTrack>=0x1);
				boolean second = (theTrack<=0x9);
				if (first && second) {return ;}
			}
		}
		boolean trackGE10fil = (theTrack>=0xA);
		boolean trackLT28 = (theTrack<=0x1B);
		// Tracks 10..27 need ctrlHeld; currentTrackIsPlaying alone is not enough for them.
		if (!ctrlHeld && trackGE10fil && trackLT28) {return ;}
		boolean cAnd = (currentTrack>=0x1)&&(currentTrack<=0x9);
		// Do not interrupt another playing track in the 1..9 range
		if (theTrack!=currentTrack && cAnd && midiPlayer!=null && midiPlayer.getState()==400) {return ;}
		// Asking again for the current track restarts it only if its player has stopped; a
		// still-running one is left alone.
		if (theTrack==currentTrack && midiPlayer != null)
		{
			if (midiPlayer.getState()==400) { return ; }
			stopMusic();
		}
		else if (currentTrack>=0) { stopMusic(); }
	    try
	    {
	        midiPlayer = Manager.createPlayer(new ByteArrayInputStream(trackData[theTrack]), "audio/midi");
	        midiPlayer.realize();
	        midiPlayer.setLoopCount(0x1);
	        midiPlayer.start();
	        // currentTrack is only updated after start succeeds, so a failed start leaves the old
	        // number with midiPlayer possibly pointing at the new, unstarted player.
	        currentTrack = theTrack;
	    }
	    catch (Exception ex)
	    {
	        ex.printStackTrace();
	    }
	}

	private static void stopTrack(int theTrack)
	{
		if (theTrack < 0) { return ; }
		stopMusic();
	}

	private static void stopMusic()
	{
		try
		{
			if (midiPlayer==null) {return ;}
			midiPlayer.close();
	        // Clearing the reference lets isPlayingTrack and playMusic treat a closed player as
	        // absent.
	        midiPlayer = null;
	    }
	    catch (Exception ex)
	    {
	        ex.printStackTrace();
	    }
	}

	private static void playXiaoZhongMusic(int theTrack)
	{
		if (!ctrlHeld) { return ; }
		playMusic(theTrack, 0x1);
	}

	private static void playShopMusic(int theTrack)
	{
		if (!currentTrackIsPlaying && theTrack!=0x0009) { return ; }
		playMusic(theTrack, 0x1);
	}

	private static void playTrackIfEnabled(int theTrack)
	{
		if (currentTrackIsPlaying && theTrack>=0)
		{
			playMusic(theTrack, 0x1);
		}
	}

	private static void decayTimers()
	{
		int i = 0;
		while (i<channelStarts.length)
		{
			if (channelActive[i])
			{
				// Channel timers count down by the last frame's elapsed time and are clamped at
				// zero, so an inactive channel keeps its value untouched.
				channelStarts[i] = channelStarts[i] - (long)frameDelta;
				if (channelStarts[i]<0)
				{channelStarts[i] = 0;}
			}
			i = i + 1;
		}
	}

	private static int getCurrentCounter()
	{
		return frameCounters[scoreIndex];
	}

	private static void resetCurrentCounter()
	{
		frameCounters[scoreIndex] = 0;
	}

	/**
	 * The screen change is only recorded here; pollInput applies it, so stack changes happen at
	 * one point per frame instead of in the middle of input handling.
	 */
	private static void setPendingAction(int code)
	{
		hintTicks= 1;
		lastKeyCode = code;
		busyFlag = true;
	}

	private static void hideMessage(int code)
	{
		hintTicks = 2;
		lastKeyCode = code;
		// hasBonus is only recomputed on entry to screen 10, and only when arriving from another
		// screen; it becomes true when the previous screen was 12, 25 or 33.
		if (10==lastKeyCode)
		{
			if (originScreen!=10)
			{
				hasBonus = false;
			}
			if (originScreen!=10)
			{
				hasBonus = originScreen==12||originScreen==25||originScreen==33;
			}
		}
		busyFlag = true;
	}

	private static void setPendingRedraw()
	{
		hintTicks = 3;
		busyFlag = true;
	}

	private static void queueState(int code)
	{
		hintTicks = 4;
		lastKeyCode = code;
	}

	private static void pollInput()
	{
		// Pending input is cleared before any pending screen change is applied, so keys held
		// during the switch do not act on the new screen.
		if (hintTicks!=0)
		{
			clearInput();
		}
		if (hintTicks==1) {
			pushScreen(lastKeyCode);
		}
		if (hintTicks==2) {
			pushScreenKeep(lastKeyCode);
		}
		if (hintTicks==3) {
			popScreen();
		}
		if (hintTicks==4) {
			resetStack(lastKeyCode);
		}
		if (hintTicks==5) {
			resetStack(((int[]) null)[0]);
			if (((Object[]) null).length>0) {
				int i = 1;
				while (i<((Object[]) null).length) {
					pushScreenKeep(((int[]) null)[i]);
					i = i + 1;
				}
			}
		}
		// Resetting to 0 makes each queued request apply once; a later request before the poll
		// overwrites an earlier one.
		hintTicks = 0;
	}

	private static void pushScreen(int screen)
	{
		// pushScreen replaces the top entry in place, while pushScreenKeep below adds a new entry;
		// both reset the new top's frame counter.
		previousKey = screenId;
		screenId = screen;
		itemTypes[scoreIndex] = screenId;
		frameCounters[scoreIndex] = 0;
		enterScreen();
		lastFrameTime2 = System.currentTimeMillis();
	}

	private static void pushScreenKeep(int screen)
	{
		previousKey = screenId;
		screenId = screen;
		// No bound is checked: itemTypes and frameCounters must be sized for the deepest stack
		// used.
		scoreIndex = scoreIndex + 1;
		itemTypes[scoreIndex] = screenId;
		frameCounters[scoreIndex] = 0;
		enterScreen();
		lastFrameTime2 = System.currentTimeMillis();
	}

	private static void popScreen()
	{
		previousKey = screenId;
		// Popping with scoreIndex already 0 would index -1, so callers must keep at least one
		// entry below the top.
		scoreIndex = scoreIndex-1;
		screenId = itemTypes[scoreIndex];
		busyFlag = true;
	}

	private static void resetStack(int screen)
	{
		// Every entry down to the bottom gets leaveScreen, and the bottom one is then overwritten
		// by pushScreen rather than popped.
		while (scoreIndex>=0)
		{
			leaveScreen();
			if (scoreIndex==0)
			{break ;}
			popScreen();
		}
		pushScreen(screen);
	}

	// Returns the screen below the top of the stack
	private static int popValue()
	{
		scoreIndex = scoreIndex-1;
		// screenId is set to the lower entry only briefly and restored from the top entry before
		// returning, so callers see the stack unchanged.
		int value = screenId = itemTypes[scoreIndex];
		scoreIndex = scoreIndex+1;
		screenId = itemTypes[scoreIndex];
		return value;
	}

	private static int popValueChecked()
	{
		scoreIndex = scoreIndex-1;
		int value = screenId = itemTypes[scoreIndex];
		// The lower screen is painted while screenId points to it, letting the top screen draw
		// over the screen beneath it.
		paintScreen();
		scoreIndex = scoreIndex+1;
		screenId = itemTypes[scoreIndex];
		return value;

	}

	private static void drawScrollingText(String str, int theX, int theY, int strWidth, int wdTop, int flags)
	{
		sprites[0].measureString(str, null);
		int strHorBrokenSpanAmount = Sprite.lastWidth;
		int textLocUpEdge = flags&0xf0;
		// The first drawText call runs with drawing off, only to go through the alignment logic;
		// the width comes from measureString.
		drawEnabled = false;
		drawText(str, theX, theY, flags);
		drawEnabled = true;
		int strHorLeftEdge = theX-strHorBrokenSpanAmount;
		int strHorRightEdge = theX+strWidth;
		// Check whether need scrolling
		if (strHorBrokenSpanAmount<=strWidth)
		{
			drawText(str, theX, theY, flags);
			return;
		}
		// Scrolling text on edge left and right
		int strHorWidthLeftOver = strHorRightEdge - (int)(frameTime%(strHorRightEdge - strHorLeftEdge));
		// Save Original
		savedClipX = screenGraphics.getClipX();
		savedClipY = screenGraphics.getClipY();
		savedClipHeight = screenGraphics.getClipHeight();
		savedClipWidth = screenGraphics.getClipWidth();
		int btnX = theX;
		if (textLocUpEdge ==0x10)
		{
			// With centred vertical flag 0x10 the clip box is shifted half its width left so it
			// stays centred on theX.
			btnX = theX-strWidth/0x2; // 居中
		}
		setClipRect(screenGraphics, btnX, theY-5, strWidth, wdTop+5);
		drawText(str, strHorWidthLeftOver, theY, flags);
		// Height and width are passed in each other's places when restoring the clip, so the old
		// clip only comes back exactly when it was square.
		setClipRect(screenGraphics, savedClipX, savedClipY, savedClipHeight, savedClipWidth);
	}

	private static String replaceFirst(String toReplace, String toFind, String replaceBy)
	{
		int indexHead = toReplace.indexOf(toFind);
		if (indexHead<0) {return toReplace;}
		// Remove
		String strL = toReplace.substring(0, indexHead);
		String strR = "";
		// When the match ends the string, the right part stays empty instead of calling substring
		// at the end index.
		if (indexHead + toFind.length()<toReplace.length())
			strR = toReplace.substring(indexHead+toFind.length(), toReplace.length());
		String result = new StringBuffer().append(strL).append(replaceBy).append(strR).toString();
		return result;
	}

	private static String expandTemplate(String toReplace)
	{
		String textTemplate = toReplace;
		String strPlayerName = nameText;
		textTemplate = replaceFirst(textTemplate, modeLabels[0], strPlayerName);
		// Find the lowest score
		int index = -1;
		// Starts at Integer.MAX_VALUE so the first score always becomes the lowest; for equal
		// scores the earliest index wins, and an empty array leaves index -1, reading string 41.
		int lowest = 2147483647;
		for (int i=0; i<playerScores.length; i++)
		{
			int score = playerScores[i];
			boolean mmc = (lowest>score);
			if (mmc)
			{
				index = i;
				lowest = score;
			}
		}
		int indexName0 = saveData2[399];
		int indexName1 = saveData2[400];
		String strScoreMax = readString(index+42);
		if (strScoreMax==null)
		{
			// Missing strings are inserted as the literal word "null" so the placeholder is still
			// replaced.
			strScoreMax = "null";
		}
		String supreme = modeLabels[1];
		textTemplate = replaceFirst(textTemplate, supreme, strScoreMax);
		String mFind = modeLabels[2];
		String mCut = readString(indexName0);
		if (mCut == null)
		{
			mCut = "null";
		}
		textTemplate = replaceFirst(textTemplate, mFind, mCut);
		String mFindA = modeLabels[3];
		String mCutB =readString(indexName1);
	     if (mCutB == null)
	     {
	         mCutB = "null";
	     }
	     textTemplate = replaceFirst(textTemplate, mFindA, mCutB);
	     return textTemplate;
	}

	private static void drawText(String str, int X, int Y, int flags)
	{

		int horLoc = flags&0xf;
		int vertLoc = flags&0xf0;
		int theAlignment = 4;
		// drawText maps vertical flag 0x20 to BOTTOM (8), 0x10 to TOP (1), 0x30 to 3, and anything
		// else to 4; horizontal 1 and 2 become 0 and 3 becomes 1.
		if (vertLoc==0x20)
			theAlignment=8;
		else if (vertLoc==0x10)
			theAlignment=1;
		else if (vertLoc==0x30)
			theAlignment=3;
		if (!drawEnabled)
			return ;
		boolean first = (horLoc!=1);
		boolean second = (horLoc!=2);
		if (first&&second)
		{
			boolean third = (horLoc==3);
			if (third) {horLoc=1;}
		}
		else {horLoc=0;}
		sprites[0].setAlignment(horLoc);
		sprites[0].drawString(screenGraphics, str, X, Y, theAlignment);
	}

	private static int measureText(String textToMeasure, int flags)
	{
		drawEnabled = false;
		drawStyledText(textToMeasure, 0, 0, flags, 0x7FFFFFFF);
		drawEnabled = true;
		return lastTextWidth;
	}

	private static int measureTextBounded(String textToMeasure, int flags, int maxWidthAvail)
	{
		drawEnabled = false;
		drawStyledText(textToMeasure, 0, 0, flags, maxWidthAvail);
		drawEnabled = true;
		return lastTextHeight;
	}

	private static void drawStyledText(String str, int theX, int theY, int flags, int maxWidthAvail)
	{
		if(str==null){return;}
		int horAlignment = flags&0xf;
		int vertAlignment = flags&0xf0;
		int theAlignment = 4;
		if (vertAlignment ==0x20)
			theAlignment=8;
		else if (vertAlignment == 0x10)
			theAlignment=1;
		if (horAlignment!=1&&horAlignment!=2)
		{
			if (horAlignment == 0x3)
			{
				horAlignment = 1;
			}
		}
		else
		{
			horAlignment = 0;
		}
		sprites[0].setAlignment(horAlignment);
		String str0 = str;
		currentText = str0;
		// A 4-pixel margin is kept from the wrap width; wrapLines returns the line count in
		// element 0 and the widest line in element 2.
		int widthLimits = maxWidthAvail-4;
		glyphWidths = sprites[0].wrapLines(currentText, widthLimits, false);
	     // Height is lines times line height plus the gaps between them, e.g. 3 lines of 12 with
	     // spacing 2 give 36 + 4 = 40.
	     lastTextHeight = (glyphWidths[0]*sprites[0].lineHeight)+((glyphWidths[0]-1)*sprites[0].lineSpacing);
	     lastTextWidth = glyphWidths[2];
	     if (drawEnabled)
	     {
	    	 String str1 = currentText;
	    	 short [] arrWidths = glyphWidths;
	    	 sprites[0].drawWrappedString(screenGraphics, str1, arrWidths, theX, theY, 0, 999, 0x10|theAlignment,-1);
	     }
	     return;
	}

	private static void addMessage(String msg)
	{
		// Only the first two messages are kept separately; every later one overwrites
		// fallbackText.
		if (labelCount == 0)
		{
			messageA = msg;
		}
		else
		{
			fallbackText = msg;
		}
        labelCount++;
	}

	private static void initSaveData()
	{
		byte kept396 = 0;
		byte kept397 = 0;
		boolean savedBefore = hasSaveData();
		lastFrameTime = 0;
		frameTimeMillis = System.currentTimeMillis();
		mTime2 = 0;
		if (saveData2!=null)
		{
			// Bytes 396, 397 and 676 are copied out before the buffer is recreated so they survive
			// a reset of save data.
			kept396 = saveData2[396];
			kept397 = saveData2[397];
		}
		byte kept676 = 0;
		if (saveData2!=null)
		{
			kept676 = saveData2[676];
		}
		nameText = "";
		cooldownActive = false;
		effectCooldownActive = false;
		// The save record is always 3000 bytes; getRecord in saveGame reads into this buffer, so a
		// stored record larger than it would fail.
		saveData2 = new byte[3000];
		if (savedBefore)
		{
			saveData2[1] = 1;
		}
		saveData2[302] = 2;
		saveData2[304] = 2;
		saveData2[306] = 2;
		saveData2[309] = 2;
		saveData2[312] = 2;
		saveData2[102] = 70;
		saveData2[110] = 100;
		saveData2[393] = 0;
		saveData2[396] = kept396;
		saveData2[397] = kept397;
		saveData2[676] = kept676;
		saveData2[679] = -1;
		saveData2[680] = -1;
		int i = 0;
		// 27 bytes starting at 402 (402..428) are set to 7.
		while (i<0x1b){
			saveData2[i+402] = 7;
			i = i+1;
		}
		updateClock();
		loadRecentScores();
	}

	private static void updateClock()
	{
		Calendar c = Calendar.getInstance(TimeZone.getDefault());
		// Calendar fields 1, 2, 5, 10, 9 and 12 are YEAR, MONTH (0-based), DAY_OF_MONTH, HOUR,
		// AM_PM and MINUTE.
		short yr = (short)c.get(1);
		int mo = c.get(2);
		int da = c.get(5);
		int knb = c.get(0xa);
		int ap = c.get(0x9);
		int knbNxt = computeDayIndex(knb, ap);
		int mi = c.get(0xc);
		// The date is compared before the new one is written, so byte 312 reflects the stored date
		// against today.
		compareSaveDate();
		writeShort(saveData2, 287, yr);
		saveData2[289] = (byte)mo;
		saveData2[290] = (byte)da;
		saveData2[291] = (byte)knbNxt;
		saveData2[292] = (byte)mi;
		return;
	}

	// Converts a 12-hour clock hour and AM/PM flag to a 24-hour clock hour
	private static int computeDayIndex(int knb, int ap)
	{
		// 12 PM stays 12 and 12 AM becomes 0; e.g. 3 PM gives 15.
		if (knb==12&&ap==1)
			{return knb;}
		else if (knb==12&&ap==0x0)
			{return 0x0;}
		else if (ap == 1)
			{return knb+12;}
		return knb;
	}

	private static int compareSaveDate()
	{
		int nowDay = 30;
		int nowYear = 365;
		Calendar c = Calendar.getInstance(TimeZone.getDefault());
		int yr = c.get(1);
		int mo = c.get(2);
		int da = c.get(5);
		// Day count approximates months as 30 and years as 365 days; it is only used to order
		// dates, so the values do not need to be exact.
		int totalDays = yr*nowYear+mo*nowDay+da;
		// Get Saved Date of Saved
		int yr1 = readShort(saveData2, 287);
		int mo1 = saveData2[289];
		int da1 = saveData2[290];
		int totalDays1 = yr1*nowYear+mo1*nowDay+da1;
		if (totalDays<totalDays1)
		{
			saveData2[312] = 0;
			return 0;
		}
		else if (totalDays>totalDays1)
		{
			saveData2[312] = 2;
			return 2;
		}
		else
			return saveData2[312];
	}

	private static boolean isTimeLimitReached(int mode)
	{
		int nowDay = 30;
		int nowHour = 60;
		int nowMinute = 60;
		int nowYear = 365;
		Calendar c = Calendar.getInstance(TimeZone.getDefault());
		int yrNow = c.get(1);
		int moNow = c.get(2);
		int daNow = c.get(5);
		int knbNow = c.get(10);
		int apNow = c.get(9);
		int knbNxtNow = computeDayIndex(knbNow, apNow);
		int miNow = c.get(12);
		int seNow = c.get(13);
		int totalDaysNow = yrNow*nowYear+moNow*nowDay+daNow;
		// Seconds since midnight, e.g. 14:05:09 gives (14*60+5)*60+9 = 50709.
		int totalSecElapsedToday = (knbNxtNow*nowHour+miNow)*nowMinute+seNow;
		short yr2 = readShort(saveData2, 293);
		byte mo2 = saveData2[295];
		byte da2 = saveData2[296];
		byte hr2 = saveData2[297];
		byte min2 = saveData2[298];
		byte sec2 = saveData2[299];
		if (mode==1)
		{
			yr2 = readShort(saveData2, 669);
			mo2 = saveData2[671];
			da2 = saveData2[672];
			hr2 = saveData2[673];
			min2 = saveData2[674];
			sec2 = saveData2[675];
		}
		int totalSecElapsedSaved = (hr2*nowHour+min2)*nowMinute+sec2;
		int totalDaysSaved = yr2*nowYear+mo2*nowDay+da2;
		// An unset year 0 or allUnlocked skips every check, clears the cooldown flag and allows
		// the action.
		boolean booleanTmp = (yr2!=0&&!allUnlocked);
		if (booleanTmp)
		{
			if (yrNow==yr2&&moNow==mo2&&daNow== da2)
			{
				// On the same calendar day, an hour difference over 5 allows the action right
				// away, before the seconds are compared.
				if (knbNxtNow-hr2>5)
				{
					return true;
				}
			}
			if (totalDaysNow<totalDaysSaved)
			{
				return true;
			}
			else if (totalDaysNow==totalDaysSaved)
			{
				if (totalSecElapsedToday<totalSecElapsedSaved)
				{
					return true;
				}
				else if (totalSecElapsedToday-totalSecElapsedSaved>=21600)
				{
					return true;
				}
				else if (totalSecElapsedToday-totalSecElapsedSaved>=0&&totalSecElapsedToday-totalSecElapsedSaved<21600)
				{
						if(mode==1){
							// The remaining wait is kept in milliseconds, e.g. 1000 seconds passed
							// gives (21600-1000)*1000 = 20600000.
							effectDelayMs=(21600-(totalSecElapsedToday-totalSecElapsedSaved))*1000;
							effectCooldownActive = true;
						}
						else{
							delayMillis=(21600-(totalSecElapsedToday-totalSecElapsedSaved))*1000;
							cooldownActive = true;
						}
					return false;
				}
			}
			else if (totalDaysNow>totalDaysSaved)
			{
				// Only a day number exactly one higher adds 86400 seconds; any larger jump, or a
				// change of month, allows the action.
				if (daNow-da2!= 1)
				{
					return true;
				}
				else if (totalSecElapsedToday+86400<totalSecElapsedSaved)
				{
				}
				else if (totalSecElapsedToday+86400-totalSecElapsedSaved>=21600)
				{
					return true;
				}
				else
				{
					if(mode==1){
						effectDelayMs=(21600-(totalSecElapsedToday+86400-totalSecElapsedSaved))*1000;
						effectCooldownActive = true;
					}
					else{
						delayMillis=(21600-(totalSecElapsedToday+86400-totalSecElapsedSaved))*1000;
						cooldownActive=true;
					}
					return false;

				}
			}
			return false;
		}
		if (mode == 1)
		{effectCooldownActive = false;}
		else
		{cooldownActive = false;}
		return true;
	}

	private static void setSaveShort(int index, int value)
	{
		// Slot n is a 16-bit value at byte 224+2n, so slot 3 is at bytes 230..231.
		writeShort(saveData2, 224 + (index<<1), (short)value);
	}

	private static int getSaveShort(int index)
	{
		return readShort(saveData2, 224 + (index<<1));
	}

	private static void pushHistory()
	{
		int MAX_HISTORY = 0x8;
		int offsetAnchor = 0x3;
		int pkLen = 0x4;
		int entryLen = 0xc;
		// On screen 0x45 the newest history entry is overwritten in place instead of adding a new
		// one.
		int boolInHistory = (screenId == 0x45)?1:0;
		if (boolInHistory == 1)
		{
			// Save score
			int i = 0;
			while (i<pkLen)
			{
				if (saveData2[99]==0)
				{
					// Entries are 12 bytes starting at byte 3, each holding four 16-bit scores in
					// its first 8 bytes; byte 99 counts the entries stored.
					writeShort(saveData2, offsetAnchor+(saveData2[99]*entryLen+(i<<1)), (short)playerScores[i]);
				}
				else
				{
					writeShort(saveData2, offsetAnchor+((saveData2[99]-1)*entryLen+(i<<1)), (short)playerScores[i]);
				}
				i = i+1;
			}
		}
		else if (saveData2[99]>=MAX_HISTORY)
		{
			// When full, the count is pinned at 8, the entries are shifted down by one and the new
			// scores go in the last slot, so the oldest entry is dropped.
			saveData2[99] = (byte)MAX_HISTORY;
			int i = 0;
			// Move Existing ones to older position
			while (i<pkLen)
			{
				// Only entries 1..4 are moved into 0..3, so with 8 entries stored the older
				// entries past index 4 are not shifted.
				System.arraycopy(saveData2, offsetAnchor+((i+1)*entryLen), saveData2, offsetAnchor+(i*entryLen), entryLen);
				i = i+1;
			}
			// Save Score
			i = 0;
			while (i<pkLen)
			{
				writeShort(saveData2, offsetAnchor+((saveData2[99]-1)*entryLen+(i<<1)), (short)playerScores[i]);
				i = i+1;
			}
		}
		else
		{
			// Save Score
			int i = 0;
			while (i<pkLen)
			{
				writeShort(saveData2, offsetAnchor+(saveData2[99]*entryLen+(i<<1)), (short)playerScores[i]);
				i = i+1;
			}
			saveData2[99]++;
		}
	}

	private static void incrementLaunchCount()
	{
		saveData2[232]++;
	}

	private static boolean isFirstLaunch()
	{
		if (saveData2[232]==0)
		{
			return true;
		}
		return false;
	}

	private static void loadRecentScores()
	{
		int pkLen = 0x4;
		int entryLen = 0xc;
		int offsetAnchor = 0x3;
		playerScores = new int[pkLen];
		int i = 0;
		while (i<pkLen)
		{
			if (saveData2[99]==0)
			{
				// With no history stored, entry 0 is read, which is zero in fresh data.
				playerScores[i] = readShort(saveData2, offsetAnchor+(saveData2[99]*entryLen+(i<<1)));
			}
			else
			{
				playerScores[i] = readShort(saveData2, offsetAnchor+((saveData2[99]-1)*entryLen+(i<<1)));
			}
			i = i+1;
		}
	}

	private static void loadMatrix()
	{
		int tempX = 0x3;
		int tempY = 0xc;
		int baseOffset = 0xeb;
		// A 12 by 3 table is read row by row from bytes 235..270.
		aModArray = new byte[tempY][tempX];
		int i = 0;
		while (i<tempY)
		{
			int j = 0;
			while (j<tempX)
			{
				aModArray[i][j] = saveData2[baseOffset+(i*tempX+j)];
				j = j+1;
			}
			i = i+1;
		}
	}

	static  void saveGame(boolean processMode)
	{
		// Open Local Storage
	    try
	    {
	        recordStore = RecordStore.openRecordStore("BC4", true);
	        recordEnumeration = recordStore.enumerateRecords(null, null, false);
	        // If no record
	        if (recordEnumeration.hasNextElement()==false)
	        {
	        	// Then initialize record
	            initSaveData();
	            recordStore.addRecord(saveData2, 0, saveData2.length);
	        }
	        if (processMode==true)
	        {
	        	updateClock();
	            long delayMs = lastFrameTime+System.currentTimeMillis()-frameTimeMillis;
	            // The play time is stored little-endian over eight bytes, 530..537.
	            saveData2[530] = (byte)(delayMs&0xFF);
	            saveData2[531] = (byte)(delayMs>>>8&0xFF);
	            saveData2[532] = (byte)(delayMs>>>16&0xFF);
	            saveData2[533] = (byte)(delayMs>>>24&0xFF);
	            saveData2[534] = (byte)((int)(delayMs>>>32 & 0xFF));
	            saveData2[535] = (byte)((int)(delayMs >>> 40 & 0xFF));
	            saveData2[536] = (byte)((int)(delayMs >>> 48 & 0xFF));
	            saveData2[537] = (byte)((int)(delayMs >>> 56 & 0xFF));

	            if (recordEnumeration.hasNextElement())
	            {
	            	// Write saveData2 into the record
	                int recordID = recordEnumeration.nextRecordId();
	                recordStore.setRecord(recordID, saveData2, 0, saveData2.length);
	            }
	        }
	        else
	        {
	        	// Load the stored record
	            if (recordEnumeration.hasNextElement())
	            {
	            	// Read into saveData2
	                int recordID = recordEnumeration.nextRecordId();
	                recordStore.getRecord(recordID, saveData2, 0);
	                msgY = readShort(saveData2, 287);
	                msgX = saveData2[289];
	                moveToNext = saveData2[290];
	                moveToNext2 = readShort(saveData2,279);
	                mTime2 = readShort(saveData2, 300);
	                // No saved date yet: use today
	                if (msgY==0)
	                {
	                	Calendar c = Calendar.getInstance(TimeZone.getDefault());
				        msgY = c.get(1);
				        msgX = c.get(2);
				        moveToNext = c.get(5);

	                }
	                if (moveToNext2==0)
	                {
	                	// The first-run date at bytes 279..282 is only filled the first time, and
	                	// from the last saved date.
	                	moveToNext2 = msgY;
					    writeShort(saveData2, 279, (short)msgY);
					    saveData2[281] = (byte)msgX;
					    saveData2[282] = (byte)moveToNext;
	                }
	                updateClock();
	                loadRecentScores();
	                loadMatrix();
	            }
	        }
	        // Close and destroy
	        recordStore.closeRecordStore();
	        recordEnumeration.destroy();
	        recordEnumeration = null;
	        recordStore = null;
	    }
	    catch (Exception ex)
	    {
	    }
	    return ;
	}

}
