import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class MainCanvas extends GameCanvas implements Runnable
{
  // Global mutable state declared as statics (used heavily across the class).
  public static int[] workTable;
  public static int gameState;
  public static final byte[] IEND_TAG = "IEND".getBytes();
  public static byte[] resourceData = new byte[91291];
  public static int fontIndex;
  public static Image[] sprites = new Image[225];
  public static int screen = 0;
  public static int stage = 1;
  public static int tick;
  public static Font textFont = Font.getFont(64, 0, 8);
  public static int score;
  public static int selectedItem = -1;
  public static int highlightedItem = -1;
  public static int menuTop;
  public static int menuCount;
  public static int scrollY;
  public static int scrollX;
  public static int keyState;
  public static int keyRepeat;
  public static int lastKey;
  public static int combo;
  public static int level;
  public static int timeLeft;
  public static int bonus;
  public static int moves;
  public static int[] softKeys = new int[4];
  public static byte[] mapdata;
  public static short[] menuFlags;
  public static int[] chainCells;
  public static int chainStart;
  public static String[] textsByIndex = new String[204];
  public static int[] highScores = new int[20];
  public static int pauseCount = 0;
  public static Graphics drawGraphics;
  public static boolean paused = false;
  public static DataOutputStream saveStream;
  public static ByteArrayInputStream loadBuffer;
  public static DataInputStream loadStream;
  public static boolean soundOn;
  public static boolean vibrationOn;
  public static int menuMode;
  public static Object lock = new Object();
  public static boolean menuOpen;
  public static boolean actionPending;
  public static int menuCursor;
  public static int[] modeAvailable = new int[5];
  public static int[] stats = new int[9];
  public static int modeIndex;
  public static int menuDepth;
  public static int pendingAction;
  public static int dialogId;
  public static int[] randomTable;
  public static String[] menuItems;
  public static short[] scoreTable = new short[80];
  public static int bestScore;
  public static int chainScore;
  public static int playTime;
  public static String statusText;
  public static String playerName;
  public static byte[] labelData;
  public static byte[] boardData;
  public static int[] colorTable;
  public static byte[] recordData;
  public static int[] scoreBuffer;
  public static int dropCount;
  public static String[] messages;
  public static int viewX;
  public static int viewY;
  public static int viewWidth;
  public static int viewHeight;
  public static int viewOffset;
  public static String titleText;
  public static int messageTimer;
  public static int clearedCount;
  public static int remainingCount;
  public static int targetCount;
  public static int cellWidth;
  public static int cellHeight2;
  public static int comboCount;
  public static int settingLevel;
  // Effect table, 7 ints per slot: type, start time, duration, cell, argument, offset, velocity
  public static int[] boxIndexes;
  public static int cursor;
  public static boolean rowFlip;
  public static boolean continueMode;
  public static int totalChained;
  public static int nowTick;

  /**
   * Returns the base index of a free 7-int slot, one whose type is 0. When none is free the table
   * doubles. The new half is zero-filled, so the slot at oldSize is free. The table must start
   * with a nonzero multiple of 7 in length.
   */
  private static int allocInt()
  {
    int oldSize = boxIndexes.length;
    for(int i = 0; i < oldSize; i += 7) //* search free box position
      if(boxIndexes[i] == 0) return i;
    int[] boxIndexesOld = boxIndexes;
    boxIndexes = new int[oldSize * 2];
    for(int i = 0; i < oldSize; i++) boxIndexes[i] = boxIndexesOld[i];
    boxIndexesOld = null;
    return oldSize;
  }
  /**
   * Only the type is zeroed and the other fields keep old values, so each add method must write
   * every field its effect later reads.
   */
  private static void clearInt(int pos)
  {
    boxIndexes[pos] = 0;
  }
  private static void clearInt2()
  {
    for(int i = 0, s = boxIndexes.length; i < s; i += 7)
      boxIndexes[i] = 0;
  }
  private static void updateEffects(int timeDif, int fps)
  {
    int posMax = boxIndexes.length;
    for(int i = 0; i < posMax; i += 7)
    {
      if(boxIndexes[i] == 0) continue;
      // A duration of 0 means unlimited. A timed effect is freed once start plus duration reaches
      // timeDif.
      if(boxIndexes[i + 2] != 0 && boxIndexes[i + 1] + boxIndexes[i + 2] <= timeDif)
      {
        clearInt(i);
        continue;
      }
      switch(boxIndexes[i])
      {
        case 5:
          if(boxIndexes[i + 2] == 0) //* unlimited: rise
          {
            // Offset is fixed point with 12 fractional bits, and the pull toward 51200 (12.5
            // pixels) shrinks as the offset nears it. From rest with fps 100 the velocity gains
            // 512.
            boxIndexes[i + 6] += ((51200 - boxIndexes[i + 5]) * fps) / 10000;
            if(boxIndexes[i + 6] > 1024) boxIndexes[i + 6] = 1024; //* speed limit
          }
          else //* timed: fall back
            boxIndexes[i + 6] -= fps * 10;
          boxIndexes[i + 5] += boxIndexes[i + 6];
          break;
        case 6:
          // Velocity grows by fps*5 each update, and drawEffects subtracts offset >> 12 from y, so
          // the label speeds upward.
          boxIndexes[i + 6] += fps * 5;
          boxIndexes[i + 5] += boxIndexes[i + 6];
          break;
        case 11: // Wave
          boxIndexes[i + 4] += fps;
          // Every 136 units of accumulated fps the offset steps by the velocity and reverses at
          // magnitude 2. From 0 with velocity -1 it runs 0,-1,-2,-1,0,1,2,1. The loop catches up
          // after a long frame.
          while(boxIndexes[i + 4] >= 136)
          {
            boxIndexes[i + 4] -= 136;
            boxIndexes[i + 5] += boxIndexes[i + 6];
            if(absoluteValue(boxIndexes[i + 5]) >= 2) boxIndexes[i + 6] = -boxIndexes[i + 6];
          }
          break;
      }
    }
  }
  private static void refreshEffect(int type, int timeDif, int time)
  {
    int posMax = boxIndexes.length;
    for(int i = 0; i < posMax; i += 7)
    {
      if(boxIndexes[i] == type)
      {
        // Time 0 removes matching effects. Otherwise they end at timeDif + time, unless already
        // timed to end later, and unlimited effects always become timed.
        if(time == 0) clearInt(i);
        else if(boxIndexes[i + 2] == 0 || boxIndexes[i + 1] + boxIndexes[i + 2] < timeDif + time)
          boxIndexes[i + 2] = timeDif + time - boxIndexes[i + 1];
      }
    }
  }
  private static void refreshEffectsUntil(int timeDif)
  {
    // Flash, ring and wave are dropped at once, while +1 counters get 512 more units to sink.
    refreshEffect(1, timeDif, 0); //* flash
    refreshEffect(2, timeDif, 0); //* ring
    refreshEffect(5, timeDif, 512); //* +1
    refreshEffect(11, timeDif, 0); //* Wave
  }
  private static void addFlashEffect(int spr, int pos)
  {
    // pos becomes the start time and spr the cell, as in the pulse, ring, blink and glow helpers.
    int offset = allocInt();
    boxIndexes[offset] = 1; //* flash
    boxIndexes[offset + 1] = pos;
    boxIndexes[offset + 2] = 512;
    boxIndexes[offset + 3] = spr;
  }
  private static void addPulseEffect(int spr, int pos)
  {
    int offset = allocInt();
    boxIndexes[offset] = 7;
    boxIndexes[offset + 1] = pos;
    boxIndexes[offset + 2] = 512;
    boxIndexes[offset + 3] = spr;
  }
  private static void addRingEffect(int spr, int pos)
  {
    int offset = allocInt();
    boxIndexes[offset] = 2; //* ring
    boxIndexes[offset + 1] = pos;
    boxIndexes[offset + 2] = 512;
    boxIndexes[offset + 3] = spr;
  }
  private static void addBlinkEffect(int no, int pos)
  {
    int offset = allocInt();
    boxIndexes[offset] = 3; //* blink
    boxIndexes[offset + 1] = pos;
    boxIndexes[offset + 2] = 512;
    boxIndexes[offset + 3] = no;
  }
  private static void addGlowEffect(int spr, int pos)
  {
    int offset = allocInt();
    boxIndexes[offset] = 4; //* Glow to Cross
    boxIndexes[offset + 1] = pos;
    boxIndexes[offset + 2] = 512;
    boxIndexes[offset + 3] = spr;
  }
  private static void addLabelEffect(int spr, int pos, int b)
  {
    int offset = allocInt();
    boxIndexes[offset] = 10; //* label
    // b is the start time, spr the cell and pos the argument for labelSprite.
    boxIndexes[offset + 1] = b;
    boxIndexes[offset + 2] = 128;
    boxIndexes[offset + 3] = spr;
    boxIndexes[offset + 4] = pos;
  }
  private static void addScoreEffect(int spr, int pos, int num)
  {
    // Here spr is the start time and pos the cell. Running +1 counters switch to a 512-unit
    // fall-back first. A new one is added only when num exceeds 1.
    refreshEffect(5, spr, 512);
    if(num > 1)
    {
      int offset = allocInt();
      boxIndexes[offset] = 5; //* +1
      boxIndexes[offset + 1] = spr;
      boxIndexes[offset + 2] = 0; //* unlimited
      boxIndexes[offset + 3] = pos;
      boxIndexes[offset + 4] = num;
      boxIndexes[offset + 5] = 0;
      boxIndexes[offset + 6] = 0;
    }
  }
  private static void addComboEffect(int spr, int pos, int num)
  {
    int offset = allocInt();
    boxIndexes[offset] = 6; //* combo
    boxIndexes[offset + 1] = spr;
    boxIndexes[offset + 2] = 1024;
    boxIndexes[offset + 3] = pos;
    boxIndexes[offset + 4] = num;
    boxIndexes[offset + 5] = 0;
    boxIndexes[offset + 6] = 0;
  }
  private static void addFallEffect(int spr, int pos)
  {
    int offset = allocInt();
    boxIndexes[offset] = 8; //* Fall
    boxIndexes[offset + 1] = spr;
    boxIndexes[offset + 2] = 512;
    boxIndexes[offset + 3] = pos;
    boxIndexes[offset + 5] = 0;
    boxIndexes[offset + 6] = 0;
  }
  private static void addTransformEffect(int spr, int[] intArray, int time, int color)
  {
    int offset = allocInt();
    boxIndexes[offset] = 9; //* transform
    boxIndexes[offset + 1] = spr;
    boxIndexes[offset + 2] = time;
    // A cell of -1 makes drawEffects skip the cell-to-pixel step and leave x and y at 0.
    boxIndexes[offset + 3] = -1;
    // The color lands in the argument field, which drawEffects passes to drawSpriteBurst as the
    // spawn step.
    boxIndexes[offset + 4] = color;
    // Each pair is packed as high and low 16 bits. Values must lie in 0..65535, or the low half
    // spills into the high half.
    boxIndexes[offset + 5] = (intArray[0] << 16) | intArray[1];
    boxIndexes[offset + 6] = (intArray[2] << 16) | intArray[3];
  }
  private static void addWaveEffect(int no)
  {
    int offset = allocInt();
    boxIndexes[offset] = 11; //* Wave
    boxIndexes[offset + 1] = nowTick;
    boxIndexes[offset + 2] = 0; //* unlimited
    boxIndexes[offset + 3] = no;
    boxIndexes[offset + 4] = 0;
    boxIndexes[offset + 5] = 0;
    boxIndexes[offset + 6] = -1; //* Vector
  }
  private static void removeWaveEffect(int no)
  {
    for (int i = 0, max = boxIndexes.length; i < max; i += 7)
    {
      if (boxIndexes[i] == 11 && boxIndexes[i + 3] == no) // Wave
      {
        clearInt(i);
        return;
      }
    }
  }
  private static void drawEffects(int timeDif, int mode)
  {
    int posMax = boxIndexes.length;
    for(int i = 0; i < posMax; i += 7)
    {
      int mode2;
      if((mode2 = boxIndexes[i]) == 0) continue; //* free slot
      int elapsed = timeDif - boxIndexes[i + 1];
      // A start time in the future keeps the effect hidden until it arrives.
      if(elapsed < 0) continue; //* Not Show

      int time = boxIndexes[i + 2];
      int boxPos = boxIndexes[i + 3];
      int x = 0, y = 0;
      if(boxPos >= 0)
      {
        // Cells number row*10 + column, and odd columns sit 12 pixels lower. Cell 37 gives x = 175
        // + cellWidth, y = 87 + cellHeight2.
        int dy = boxIndexes[i + 3] % 10;
        y = (boxIndexes[i + 3] / 10) * 25 + (dy & 1) * 12 + cellHeight2;
        x = dy * 25 + cellWidth;
      }

      int ex;
      switch(mode)
      {
        case 0:
          int aniNo;
          switch(mode2)
          {
            case 1: //* Flash
              // The clamp holds the last frame when elapsed equals time, which can be drawn before
              // updateEffects frees the slot.
              if((aniNo = elapsed * 6 / time) >= 6) aniNo = 5;
              drawFrame(113 + aniNo, x - 7, y - 7, 0, 0);
              break;
            case 7: //* Pulse
              drawFrame(91 + (elapsed * 7 / time), x, y, 0, 0);
              break;
            case 2: //* Ring
              // ex runs from -4 to 2, so the ring starts 4 pixels inside the cell and ends 2
              // outside.
              ex = (elapsed * 6 / time) - 4; // ring width
              drawGraphics.setColor(0xffffff);
              drawGraphics.drawRect(x - ex, y - ex, 25 + (ex * 2), 25 + (ex * 2));
              drawGraphics.setColor(0xffff00);
              drawGraphics.drawRect(x - ex + 1, y - ex + 1, 25 + (ex * 2) - 2, 25 + (ex * 2) - 2);
              break;
            case 3: //* Blink
              ex = elapsed * 12 / time;
              drawFrameOffset(78, x + 1, y + 1, 0, 24, 12 - ex, 0, ex); // open
              drawFrameOffset(78, x + 1, y + 1 + 12 + ex, 0, 24, 12 - ex, 0, 12); // close
              break;
            case 10: //* label
              ex = elapsed * 24 / time;
              drawFrameOffset(labelSprite(boxIndexes[i + 4]), x, y + ex, 0, 24, 24 - ex, 0, 0); // label
              break;
            case 4: //* Circle of Light
              if((aniNo = 7 * elapsed / time) >= 7) aniNo = 6;
              if(aniNo < 3) drawFrame(128 + (mapdata[3] / 10 - 1), x - 2, y - 2, 0, 0); // halo
              drawFrame(98 + aniNo, x - 5, y - 5, 0, 0); // Circle of Light
              break;
          }
          break;
        case 1:
          switch(mode2)
          {
            case 8: //* fall
              // The seed mixes start time and cell, so each falling particle keeps the same spot
              // on every frame. Masking to 27 bits keeps it non-negative, so both remainders stay
              // in 0..24.
              int seed = (1103515245 * ((((boxIndexes[i + 1] + boxPos) << 9)) + (boxIndexes[i + 1] << 1)) + 12345) & 0x7ffffff;
              int ax = x + (seed >> 8) % 25;
              int ay = y + ((seed % 25) - (boxIndexes[i + 5] >> 12));
              // The frame index assumes the 512-unit duration set by addFallEffect.
              drawFrame(119 + (elapsed * 6 / 512), ax, ay, 3, 0);
              break;
          }
          break;
        case 2:
          switch(mode2)
          {
            case 5: //* add 1
              y -= (boxIndexes[i + 5] >> 12);
              x += 13;
              drawText(new StringBuffer(".").append(boxIndexes[i + 4]).toString(), x, y, 17);
              break;
            case 6: //* add combo 1
              y -= (boxIndexes[i + 5] >> 12);
              String str = new StringBuffer().append(":").append(formatNumber(boxIndexes[i + 4])).toString();
              ex = measureText(str) / 2;
              // Keeps the centred text inside the 240-pixel screen width.
              if((x += 13) <= ex)
                x = ex + 1;
              else if(x + ex >= 240)
                x = 240 - (ex + 1);
              drawText(str, x, y, 17);
              break;
            case 11: // Wave
              if (pieceKind(pieceAt(boxPos)) < 2) break;
              x += 13;
              y += 13;
              drawFrame(125, x, y + (boxIndexes[i + 5]), 3, 0); // wing
              break;
          }
          break;
        case 3:
          if(mode2 == 9) //* transform
          {
            drawSpriteBurst((boxIndexes[i + 5] >> 16) & 0xffff, boxIndexes[i + 5] & 0xffff, (boxIndexes[i + 6] >> 16) & 0xffff, boxIndexes[i + 6] & 0xffff, boxIndexes[i + 4], elapsed, time, 0, 0);
          }
          break;
      } 
    }
  }
  private static void drawSpriteBurst(int x, int y, int rangeX, int rangeY, int step, int elapsed, int duration, int speedX, int speedY)
  {
    int seed = 0;
    int t = 0;
    drawGraphics.setColor(0xffffff);
    for(; t < elapsed; t += step)
    {
      // The seed restarts at zero on each call, so particles reappear in the same places every
      // frame. One particle spawns per step units, so step must be above zero or the loop never
      // ends.
      seed = 1103515245 * seed + 12345 & 0x7ffffff;
      // A particle lives 512 units and is drawn only if it also dies before the whole duration.
      // rangeX and rangeY must be nonzero for the remainders below.
      if(t + 512 > elapsed && t + 512 < duration) //* particle still alive
      {
        int age = elapsed - t;
        int px = x + (seed >> 8) % rangeX + age * speedX / 1000;
        int py = y + seed % rangeY + age * speedY / 1000;
        drawFrame(119 + age * 6 / 512, px, py, 3, 0);
      }
    }
  }
  private static void drawAnimatedText(String str, int font, int setNo, int pos, int time, boolean isLabel)
  {
    if(pos < 0) return;
    int offset;
    int h = fontHeight(font);
    int y = 160 + setNo * (h >> 1);
    if(isLabel) y -= pos / 100; //* Jump Up
    int len = str.length();
    int size = textWidth(font, str);
    int an = time - 200 - 200; //* Fade-out start
    int x = (240 - size) >> 1;
    for(int i = 0; i < len; i++)
    {
      // Character i starts 200*i/len units later, so the last lags almost 200 behind the first.
      int val = pos - ((i * 200) / len); //* Appearance difference
      String tmp = str.substring(i, i + 1); //* 1 character
      int size2 = textWidth(font, tmp);
      if(val > 0 && val < time)
      {
        offset = 0xe3de95; //* Fade-in Color
        if(val < 200) //* Fade-in
        {
          // The clip reveals the character left to right in step with val while it fades from
          // black to white.
          setClipRect(x, 0, (size2 * val) / 200, 320); //* Only 1 Character
          offset = blendColor(0x000000, 0xffffff, (val * 256) / 200);
        }
        else if(val > an) //* Fade-out
        {
          int out = val - an;
          setClipRect(x + (size2 * out) / 200, 0, size2, 320); //* Only 1 Character
          offset = blendColor(0xe3de95, 0x000000, (out * 256) / 200);
        }
        else if(val < 400) //* Fade-in Color
          offset = blendColor(0xffffff, 0xe3de95, ((val - 200) * 256) / 200);
        // The shadow goes first, offset by an eighth of the font height, so the coloured glyph
        // covers it.
        drawGraphics.setColor(0x000000);
        drawFontText(font, tmp, x + (h >> 3), y + (h >> 3), 20);
        drawGraphics.setColor(offset);
        drawFontText(font, tmp, x, y, 20);
        setClipRect(0, 0, 240, 320);
      }
      x += size2;
    }
  }
  private static boolean isConfirmKey(int key)
  {
    if(isKeyHit(key, 83)) return true;
    boolean hit = false;
    if(isKeyHit(key, 131080) || isKeyHit(key, 8)) hit = true;
    return hit;
  }
  private static boolean isDecreaseKey(int key)
  {
    if(isKeyHit(key, 131076)) return true;
    return false;
  }
  private static boolean isIncreaseKey(int key)
  {
    if(isKeyHit(key, 131078)) return true;
    return false;
  }
  private static void checkSoftKeys(int key)
  {
    if(isKeyHit(key, 131072))
    {
      handleCommand(3);
      return;
    }
    if(isKeyHit(key, 131074)) handleCommand(1);
  }
  private static int offsetCursor(int dx, int dy)
  {
    return cursor + dx + dy * 10;
  }
  private static int stepTarget(int dx, int dy, boolean flip)
  {
    if(dy != 0) return cursor + dy * 10;
    int from = cursor;
    // dx of 1 gives direction 2, or 1 when flipped. dx of -1 gives 4, or 5 when flipped.
    int dir = 3 - dx;
    int shift = 0;
    if(flip) shift = dx;
    return neighborCell(from, dir - shift);
  }
  private static boolean isSelectable(int cell)
  {
    byte piece = pieceAt(cell);
    if(isChaining())
    {
      int last = chainCell(-1);
      if(isMatchable(piece) && (cell == last || isAdjacent(cell, last)))
        return !isInChain(cell, 1);
      return false;
    }
    boolean selectable = false;
    if(piece >= 1) selectable = true;
    return selectable;
  }
  private static boolean trySelect(int cell)
  {
    if(canAddToChain(cell))
    {
      addToChain(cell);
      return true;
    }
    return false;
  }
  private static void confirmCursor()
  {
    if(isChaining())
    {
      // Confirming on the last cell of a chain of two or more submits it. A failed extension
      // elsewhere cancels the chain.
      if(cursor == chainCell(-1) && chainLength() >= 2) submitChain();
      else if(!trySelect(cursor)) cancelChain();
      return;
    }
    if(canAddToChain(cursor)) addToChain(cursor);
  }
  private static void finishSelection(boolean commit)
  {
    if(isChaining())
    {
      if(commit) finishChain();
      else
      {
        // Cancelling returns the cursor to the first chain cell. If a chain is still active
        // afterwards, the cursor follows its last cell.
        cursor = chainCell(0);
        cancelChain();
      }
      if(isChaining()) cursor = chainCell(-1);
    }
  }
  private static void moveCursor(int target)
  {
    if(isChaining())
    {
      if(trySelect(target)) cursor = target;
      return;
    }
    cursor = target;
  }
  private static boolean scanLine(int dx, int dy)
  {
    int pos = cursor;
    // Steps by dx + dy*10 over 9 rows of 10 cells, stops at row ends and jumps to the first
    // selectable cell.
    while(pos >= 0 && pos < 90)
    {
      int col;
      if((col = pos % 10) == 0 && dx < 0) return false;
      if(col >= 9 && dx > 0) return false;
      int row;
      if((row = pos / 10) < 0 || row >= 9) return false;
      if(isSelectable(pos += dx + dy * 10))
      {
        moveCursor(pos);
        return true;
      }
    }
    return false;
  }
  private static void moveCursorBy(int dx, int dy, boolean force)
  {
    if(!force && isChaining()) return;
    int target = stepTarget(dx, dy, rowFlip);
    int parity = cursor % 10 & 1;
    int found = -1;
    if(isSelectable(target)) found = target;
    else if(dx != 0)
    {
      // The other diagonal is tried with the flag inverted. If that cell is empty and no chain is
      // active, a scan jumps the gap.
      rowFlip = !rowFlip;
      int alt;
      if(isSelectable(alt = stepTarget(dx, dy, rowFlip))) found = alt;
      else if(pieceAt(alt) == 0 && !isChaining() && scanLine(dx, 0)) return;
    }
    else if(dy != 0)
    {
      if(pieceAt(target) == 0 && !isChaining() && scanLine(dx, dy)) return;
      dx = dy;
      // From an odd column moving up, rowShift is 0, so cursor-1 and cursor+1 are tried.
      int rowShift = dy < 0 ? parity - 1 : parity; //* odd columns sit half a cell lower
      for(int i = 0; i < 2; i++)
      {
        int cell;
        if(isSelectable(cell = offsetCursor(dx, rowShift)))
        {
          found = cell;
          break;
        }
        dx = -dx;
      }
    }
    if(found >= 0)
    {
      moveCursor(found);
      // The flag ends inverse to the one that found the cell. A vertical move that fell back to a
      // diagonal toggles it too, since dx now holds dy.
      if(dx != 0) rowFlip = !rowFlip;
    }
  }
  private static boolean scanDirection(int dir)
  {
    int pos = cursor;
    while(pos >= 0 && pos < 90)
    {
      int col;
      if((col = pos % 10) == 0 && (dir == 4 || dir == 5)) return false;
      if(col >= 8 && (dir == 1 || dir == 2)) return false;
      int row;
      if((row = pos / 10) < 0 || row >= 9) return false;
      // Empty cells are skipped, and the first occupied but unselectable cell stops the scan.
      if(isSelectable(pos = neighborCell(pos, dir)))
      {
        moveCursor(pos);
        return true;
      }
      if(pieceAt(pos) != 0) return false;
    }
    return false;
  }
  private static void moveCursorDirection(int dir, boolean force)
  {
    if(!force && isChaining()) return;
    int next = neighborCell(cursor, dir);
    if(!tryMoveDirection(dir))
    {
      // An empty neighbour starts a scan over the gap. Otherwise the two flanking directions are
      // tried, and a successful try moves the cursor.
      if(pieceAt(next) == 0)
      {
        scanDirection(dir);
        return;
      }
      //* stepping back onto the previous chain cell ends the chain
      if(!tryMoveDirection((dir + 1) % 6) && !tryMoveDirection((dir + 5) % 6) && chainLength() > 1 && next == chainCell(-2))
        finishSelection(true);
    }
  }
  private static boolean tryMoveDirection(int dir)
  {
    int cell;
    if(isSelectable(cell = neighborCell(cursor, dir)))
    {
      moveCursor(cell);
      return true;
    }
    return false;
  }
  private static void resetCursor()
  {
    // Starts at cell 44 and wraps over all 90 cells. It returns only once some piece from 2 to 10
    // has a state other than 3 or 4.
    int cell = 44;
    while(true)
    {
      byte piece;
      byte state = pieceState(piece = pieceAt(cell));
      if(piece >= 2 && piece <= 10 && state != 3 && state != 4)
      {
        cursor = cell;
        return;
      }
      if(++cell >= 90) cell = 0;
    }
  }
  private static void refreshMenu()
  {
    refreshOptions();
    updateMenuState();
  }
  private static void handleMenuEnter(int id)
  {
    if(id == 0) openDialog(0, 0);
  }
  private static void handleMenuSelect(int id)
  {
    // Ids are checked independently, not as alternatives. Id 16 sets continueMode and id 1 clears
    // it.
    if(id == 1 || id == 16)
    {
      boolean cont = false;
      if(id == 16) cont = true;
      continueMode = cont;
      actionPending = true;
    }
    if(id == 11)
    {
      actionPending = true;
      loadGame();
    }
    if(id == 22)
    {
      openHelp();
      actionPending = true;
    }
    if(id == 18)
    {
      clearScores();
      resetProgress();
      // updateMenuState runs last so the flag reflects the cleared data.
      resetBoard();
      updateMenuState();
    }
  }
  private static void updateMenuState()
  {
    // 0 when saved data exists, 2 otherwise. menuFlags needs more than 395 entries.
    menuFlags[395] = (short)(hasSaveData() ? 0 : 2);
  }
  private static void closeMenu()
  {
    menuOpen = false;
    closeOverlay();
    // With the current mode unavailable, only the frame is drawn and the pending action is left in
    // place.
    if(modeAvailable[modeIndex] == 0)
    {
      drawFrame(30, 120, 4, 17, 0);
      return;
    }
    if(pendingAction != -1) applyPending();
  }
  private static String menuText(int id)
  {
    if(id == 1)
    {
      // Id 1 reads its text from record 0 between prepareRecord and endRecord, and other ids get
      // an empty string.
      prepareRecord(0);
      String str = readRecordText();
      endRecord();
      return str;
    }
    return "";
  }
  private static void handleMenuInit(int id)
  {
    if(id == 7) applySetting(0);
  }
  private static void handleMenuExit(int id)
  {
    if(id == 7) saveSettings();
    changeScreen(-1, 5);
  }
  private static void handleMenuKeys(int key, int id)
  {
    if(id == 7)
    {
      if(isDecreaseKey(key))
      {
        // The level stays within 0..5 and is reapplied even at a limit.
        if(--settingLevel < 0) settingLevel = 0;
        applySetting(settingLevel);
      }
      else if(isIncreaseKey(key))
      {
        if(++settingLevel > 5) settingLevel = 5;
        applySetting(settingLevel);
      }
    }
    if(isKeyHit(key, 9)) handleBack();
    checkSoftKeys(key);
  }
  private static String menuTitle(int id)
  {
    if(id == 18) return textsByIndex[23];
    return null;
  }
  private static void handleMenuResult(int id)
  {
    if(id == 1) totalChained += chainLength();
  }
}
