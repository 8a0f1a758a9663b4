import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class MainCanvas extends GameCanvas implements Runnable {
	public static int[] intTable;
	public static int state;
	public static int subState;
	public static int stateTimer;
	public static byte[] resourceData = new byte[91291];
	public static int resourceOffset;
	public static Image[] images = new Image[225];
	public static int imageCount;
	public static int frameCount = 0;
	public static Font smallFont = Font.getFont(64, 0, 8);
	public static int keyState;
	public static int pressedKey = -1;
	public static int releasedKey = -1;
	public static Graphics bufferGraphics = null;
	public static int heldKeys;
	public static int newKeys;
	public static int frameDelta;
	public static boolean needsRedraw;
	public static byte[] byteData;
	public static short[] shortData;
	public static boolean stateFlag;
	public static boolean optionFlag;
	public static boolean isLoading2;
	public static DataInputStream dataInput;
	public static int[] intSlots = new int[20];
	public static boolean dirty;
	public static Graphics drawGraphics;
	public static boolean frameReady;
	public static boolean inGame;
	public static boolean gameStarted;
	public static boolean hidden;
	public static boolean firstFrame;
	public static boolean dirty2;
	public static Thread gameThread;
	public static MainCanvas instance;
	public static String defaultName;
	/**
	 * Non-negative entries start 6-short word records (start, length, x, y, width, height). A
	 * negative single entry is a font tag -(n+1) or a color tag -(n+1+16383). About 200 words fit;
	 * more throws ArrayIndexOutOfBoundsException.
	 */
	public static short[] commands = new short[1200];
	/**
	 * Y of each laid-out line; the first entry is always 0. At most 200 lines.
	 */
	public static short[] lineStarts = new short[200];
	/**
	 * Four shorts per image (image index, x, y, height), so at most 20 images.
	 */
	public static short[] cellLayout = new short[80];
	public static int commandCount;
	public static int moveIndex;
	public static int boardWidth;
	public static int lineCount;
	public static int checkFlag;
	public static int textHeight;
	public static int cursorX2;
	public static int comboCount2;
	public static int fadeAlpha;
	public static int maxSelection;
	public static int flashTimer2;
	public static int panelWidth;
	public static int panelHeight;
	public static String currentTitle;
	public static boolean savedFlag;
	public static int dialogX;
	public static int dialogY;
	public static int dialogWidth;
	public static int dialogHeight;
	public static int drawX;
	public static int drawY;
	public static int maxLineWidth;
	public static int selectionX;
	public static int currentPageIdx;
	public static boolean laidOut;
	public static String currentMessage;
	public static int maxChars;
	public static String currentHint;
	public static boolean editing;
	public static int inputLimit;
	public static int lastKeyIndex;
	public static int lastKeyTime;
	public static int cycleIndex;
	public static byte[] iconBytes;
	public static byte[] keyChars;
	public static boolean finished;
	public static Random random2;
	public static byte[] extraData;

	/**
	 * Lays out text into commands, cellLayout and lineStarts. width bounds each line; maxLines is
	 * a visible height in pixels, not a line count. With format set, the arguments are also kept
	 * in the panel fields.
	 */
	private static void layoutText(int pageNum, int alignMode, String text, int width, int maxLines, boolean format, boolean useAlign) {
		currentPageIdx = 0;
		lineCount = 0;
		int loadingTime = (int) System.currentTimeMillis();
		laidOut = false;
		if (format) {
			comboCount2 = pageNum;
			flashTimer2 = alignMode;
			panelWidth = width;
			panelHeight = maxLines;
			currentTitle = text;
			savedFlag = useAlign;
		}
		cursorX2 = pageNum;
		defaultName = null;
		defaultName = text;
		checkFlag = maxLines;
		commandCount = 0;
		boardWidth = 0;
		maxLineWidth = 0;
		int commandIndex = 0;
		int pos = 0;
		int itemX = 0;
		int lineY = 0;
		int fontH = fontHeight(alignMode);
		int spaceWidth = stringWidth(alignMode, " ");
		int lineHeight = 0;
		// 0 = left, 1 = right, 2 = centered
		int align = useAlign ? 2 : 0;
		lineStarts[0] = 0;
		int lineStartCount = 1;
		int cursorX = 0;
		int rightEdge = width;
		int layoutIndex = 0;
		int wrapLeft = 0;
		int wrapRight = rightEdge;
		int imageBottom = -1;
		int vAlignLayoutStart = 0;
		int hAlignLayoutStart = 0;
		int wordWidth = 0;
		int vAlignCommandStart = 0;
		int alignChanged = 0;
		int hAlignCommandStart = 0;
		int lineStartX = 0;
		int lineEndX = 0;
		int nextAlign = align;
		int textLength = text.length();
		while (pos < textLength) {
			// During long layouts outside a running game, shows the loading screen at most every
			// 250 ms.
			if ((!inGame || !gameStarted && inGame) && (int) (System.currentTimeMillis() - loadingTime) > 250) {
				showLoading();
				loadingTime = (int) System.currentTimeMillis();
			}
			char ch = text.charAt(pos);
			pos++;
			int lineBreak = 0;
			int newLine = 0;
			switch (ch) {
				case '\n':
					if (lineY < imageBottom - lineHeight) {
						lineY = imageBottom - lineHeight;
					}
					imageBottom = -1;
					lineBreak = 1;
					newLine = 1;
					break;
				// control codes followed by a decimal number and ':'
				case '\u0013':
				case '\u0019':
				case '\u001b':
				case '\u001c': {
					int tagStart = pos - 1;
					int tagValue = 0;
					// The number must end with ':', otherwise charAt runs past the end and throws.
					for (; text.charAt(pos) != ':'; pos++) {
						tagValue = tagValue * 10 + (text.charAt(pos) - 48);
					}
					pos++;
					if (ch != '\u0019' && ch != '\u001c') {
						if (ch == '\u001b') {
							// color change
							commands[commandIndex++] = (short) -(tagValue + 1 + 16383);
							break;
						}
						// font change
						commands[commandIndex++] = (short) -(tagValue + 1);
						spaceWidth = stringWidth(alignMode = fontForIndex(tagValue), " ");
						fontH = fontHeight(alignMode);
						if (cursorX == lineStartX) {
							lineHeight = fontH;
						}
						break;
					}
					// image size packed as width << 16 | height
					int packedSize = imageSize(tagValue);
					int imageWidth = packedSize >> 16 & 0xFFFF;
					int imageHeight = packedSize & 0xFFFF;
					if (ch == '\u0019') {
						// image inside the line
						itemX = cursorX;
						// An image that overflows but would fit on an empty line moves to the next
						// line by rewinding to its tag. One wider than the whole width is placed
						// anyway.
						if ((cursorX += imageWidth) > rightEdge && width >= imageWidth) {
							pos = tagStart;
							lineBreak = 1;
							break;
						}
						cellLayout[layoutIndex++] = (short) tagValue;
						cellLayout[layoutIndex++] = (short) itemX;
						cellLayout[layoutIndex++] = (short) lineY;
						cellLayout[layoutIndex++] = (short) imageHeight;
						if (lineHeight < imageHeight) {
							lineHeight = imageHeight;
						}
						lineEndX = cursorX;
						if (pos == textLength) {
							lineBreak = 1;
						}
						break;
					}
					// floating image, only placed at the start of a line
					if (cursorX == 0) {
						switch (align) {
							case 0:
								itemX = 0;
								wrapLeft = imageWidth;
								cursorX = imageWidth;
								break;
							case 1: {
								int imageLeft = width - imageWidth;
								itemX = imageLeft;
								wrapRight = imageLeft;
								rightEdge = imageLeft;
								break;
							}
							case 2:
								itemX = (width - imageWidth) / 2;
								lineHeight = imageHeight;
								lineBreak = 1;
								newLine = 1;
								// Adds a line start for every font height the centered image
								// covers, so scrolling can stop inside it.
								for (int y = fontH; y < imageHeight; y += fontH) {
									lineStarts[lineStartCount] = (short) (lineY + y);
									lineStartCount++;
								}
								break;
							default:
								break;
						}
						lineStartX = cursorX;
						// Text keeps wrapping beside the image until lineY passes this bottom, 2
						// px below it.
						imageBottom = lineY + imageHeight + 2;
						cellLayout[layoutIndex++] = (short) tagValue;
						cellLayout[layoutIndex++] = (short) itemX;
						cellLayout[layoutIndex++] = (short) lineY;
						cellLayout[layoutIndex++] = (short) imageHeight;
						vAlignLayoutStart = layoutIndex;
						hAlignLayoutStart = layoutIndex;
						break;
					}
					lineBreak = 1;
					newLine = 1;
					pos = tagStart;
					break;
				}
				// alignment change
				case '\u0014':
				case '\u0015':
				case '\u0016':
					alignChanged = 1;
					// 0x14, 0x15 and 0x16 give 0, 1 and 2.
					nextAlign = ch - 20;
					if (useAlign && align == 1 && nextAlign == 0 && cursorX > lineStartX) {
						lineBreak = 1;
					}
					if (align == 2 && nextAlign != 2 && cursorX > lineStartX) {
						lineBreak = 1;
					}
					break;
				case ' ':
					if (cursorX > lineStartX) {
						cursorX += spaceWidth;
					}
					// A run of spaces counts once, and a space at the line start adds nothing.
					for (; pos < textLength && text.charAt(pos) == ' '; pos++) {}
					break;
				default: {
					pos--;
					int wordStart = pos;
					int lastFit = -1;
					int available = rightEdge - cursorX;
					int breakAfter = 0;
					int lineWidth = wrapRight - wrapLeft;
					// Space-separated words are gathered into one record while they fit, and
					// lastFit remembers where the last fitting word ended. Any other delimiter
					// ends the scan.
					for (; pos <= textLength; pos++) {
						int next;
						if ((next = pos == textLength ? -1 : (int) text.charAt(pos)) == 32 || next == 10 || next == 9
								|| next >= 19 && next <= 28 || next == -1) {
							int fullWidth;
							if ((fullWidth = stringWidth(alignMode, text.substring(wordStart, pos))) > available) {
								if (lastFit >= 0) {
									pos = lastFit;
									// The overflowing word goes to the next line. If that word
									// fits a full line, the line also breaks right after this
									// record.
									if (next == 32 && fullWidth - wordWidth < lineWidth) {
										breakAfter = 1;
									}
									break;
								}
								// Nothing fit yet: a word that fits a full line but not the rest
								// of this one moves whole to the next line.
								if (available < lineWidth && fullWidth < lineWidth) {
									pos = wordStart;
									lineBreak = 1;
									break;
								}
								// the word is wider than a line: split it where it stops fitting
								pos = wordStart + 1;
								int partWidth;
								int fitWidth = partWidth = stringWidth(alignMode, text.substring(wordStart, pos));
								for (; partWidth < available; partWidth = stringWidth(alignMode, text.substring(wordStart, pos))) {
									pos++;
									fitWidth = partWidth;
								}
								wordWidth = fitWidth;
								// If not even one character fits, the line breaks when it is
								// partly used. Otherwise one character is taken anyway, so layout
								// always advances.
								if (wordStart == --pos) {
									if (partWidth < lineWidth) {
										lineBreak = 1;
										break;
									}
									pos++;
									wordWidth = stringWidth(alignMode, text.substring(wordStart, pos));
								}
								break;
							}
							lastFit = pos;
							wordWidth = fullWidth;
							if (next != 32) {
								// Trailing spaces before a delimiter are left out of the record
								// and its width.
								for (; text.charAt(pos - 1) == ' '; pos--) {}
								int trimmedWidth = 0;
								if (pos > wordStart) {
									trimmedWidth = stringWidth(alignMode, text.substring(wordStart, pos));
								}
								wordWidth = trimmedWidth;
								break;
							}
						}
					}
					if (lineBreak == 0) {
						itemX = cursorX;
						lineEndX = cursorX += wordWidth;
						commands[commandIndex++] = (short) wordStart;
						commands[commandIndex++] = (short) (pos - wordStart);
						commands[commandIndex++] = (short) itemX;
						commands[commandIndex++] = (short) lineY;
						commands[commandIndex++] = (short) wordWidth;
						commands[commandIndex++] = (short) fontH;
						if (breakAfter != 0) {
							lineBreak = 1;
						}
						if (lineHeight < fontH) {
							lineHeight = fontH;
						}
					}
					break;
				}
			}
			if (pos == textLength) {
				lineBreak = 1;
			}
			// horizontal alignment of the finished segment
			if (alignChanged != 0 || lineBreak != 0) {
				if (maxLineWidth < cursorX) {
					maxLineWidth = cursorX;
				}
				if (align != 0) {
					// Example: rightEdge 100 and lineEndX 61 give a shift of 39, or 20 when
					// centered (half, rounded up).
					int shift = rightEdge - lineEndX;
					if (align == 2) {
						shift = (shift + 1) / 2;
					}
					while (hAlignCommandStart < commandIndex) {
						if (commands[hAlignCommandStart] >= 0) {
							commands[hAlignCommandStart + 2] += shift;
							hAlignCommandStart += 6;
							continue;
						}
						hAlignCommandStart++;
					}
					for (; hAlignLayoutStart < layoutIndex; hAlignLayoutStart += 4) {
						cellLayout[hAlignLayoutStart + 1] += shift;
					}
					if (align == 1) {
						maxLineWidth = rightEdge;
						cursorX = lineStartX;
						// The right-aligned segment keeps the right part, so later text on this
						// line must stay to its left.
						rightEdge = lineStartX + shift;
					} else if (nextAlign == 1) {
						cursorX = lineEndX;
					} else {
						cursorX = lineStartX;
						rightEdge -= lineEndX;
					}
				} else {
					hAlignCommandStart = commandIndex;
					hAlignLayoutStart = layoutIndex;
				}
				lineStartX = cursorX;
				alignChanged = 0;
				align = nextAlign;
			}
			// vertical centering inside the finished line
			if (lineBreak != 0) {
				while (vAlignCommandStart < commandIndex) {
					if (commands[vAlignCommandStart] >= 0) {
						// Centers each item in the line height: a line of 20 with a font of 12
						// moves the item down 4.
						commands[vAlignCommandStart + 3] += (lineHeight - commands[vAlignCommandStart + 5]) / 2;
						vAlignCommandStart += 6;
						continue;
					}
					vAlignCommandStart++;
				}
				for (; vAlignLayoutStart < layoutIndex; vAlignLayoutStart += 4) {
					cellLayout[vAlignLayoutStart + 2] += (lineHeight - cellLayout[vAlignLayoutStart + 3]) / 2;
				}
				lineY += lineHeight;
				if (newLine != 0) {
					lineY += 0;
				}
				lineHeight = fontH;
				// Below the floating image the full width returns; beside it the wrap margins
				// still apply.
				if (lineY > imageBottom) {
					cursorX = 0;
					rightEdge = width;
					wrapLeft = 0;
					wrapRight = width;
				} else {
					cursorX = wrapLeft;
					rightEdge = wrapRight;
				}
				lineStartX = cursorX;
				lineEndX = cursorX;
				lineStarts[lineStartCount] = (short) lineY;
				lineStartCount++;
			}
		}
		// Extends the text height so a floating image taller than the remaining text is fully
		// counted.
		while (lineY <= imageBottom) {
			lineY += fontH;
			lineStarts[lineStartCount] = (short) lineY;
			lineStartCount++;
		}
		textHeight = lineY;
		commandCount = commandIndex;
		moveIndex = layoutIndex;
		lineCount = lineStartCount;
		// first line from which the rest of the text fits into the visible height
		while (lineStartCount > 1) {
			lineStartCount--;
			if (lineStarts[lineCount - 1] - lineStarts[lineStartCount - 1] > maxLines) {
				lineStartCount++;
				break;
			}
		}
		boardWidth = lineStartCount;
		laidOut = true;
		isLoading2 = false;
	}

	/**
	 * Draws the text laid out by layoutText, starting at line startLine and within checkFlag
	 * pixels of height. Does nothing until a layout has finished.
	 */
	private static void drawTextLines(int fontKey, int destX, int destY, int startLine) {
		if (!laidOut) {
			return;
		}
		int color = drawGraphics.getColor();
		int baseFontKey = fontKey;
		int commandIndex = 0;
		short clipTop = lineStarts[startLine];
		while (commandIndex < commandCount) {
			if (commands[commandIndex] >= 0) {
				int relY;
				// Only words fully inside the visible height are drawn. Records follow line order,
				// so the first word below the area ends the loop.
				if ((relY = commands[commandIndex + 3] - clipTop) >= 0 && relY <= checkFlag - commands[commandIndex + 5]) {
					int baseY = relY + destY;
					int destX2 = destX + commands[commandIndex + 2];
					short start = commands[commandIndex];
					drawFontString(fontKey, defaultName.substring(start, start + commands[commandIndex + 1]), destX2, baseY, 20);
				} else if (relY >= 0) {
					break;
				}
				commandIndex += 6;
				continue;
			}
			int value;
			if ((value = -commands[commandIndex] - 1) < 16383) {
				// Tags are applied even around hidden words so later words get the right font and
				// color. Index 0 restores the starting font or color.
				fontKey = value == 0 ? baseFontKey : fontForIndex(value);
			} else {
				value -= 16383;
				drawGraphics.setColor(value == 0 ? color : colorForIndex(value));
			}
			commandIndex++;
		}
		for (int layoutIndex = 0; layoutIndex < moveIndex; layoutIndex += 4) {
			int relY;
			if ((relY = cellLayout[layoutIndex + 2] - clipTop) >= -cellLayout[layoutIndex + 3] && relY < checkFlag) {
				int imageX = destX + cellLayout[layoutIndex + 1];
				drawInlineImage(cellLayout[layoutIndex], imageX, relY + destY);
			} else if (relY >= 0) {
				break;
			}
		}
		// Restores the caller's color after any color tags.
		drawGraphics.setColor(color);
	}

	/**
	 * Lays out s inside the padded box, then fits the dialog* rectangle to the content when
	 * modFlags is set. Bits 1 and 2 trim the left and right sides; bits 4 and 8 trim top and
	 * bottom, only when fadeAlpha is 1. Padding is added back at the end.
	 */
	private static void drawTextBox(int fontKey, String s, int left, int top, int width, int height, int paddingX, int paddingY, int modFlags, boolean forceRedraw) {
		prepareText(fontKey, s, width - (paddingX << 1), height - (paddingY << 1), forceRedraw);
		dialogX = left + paddingX;
		dialogY = top + paddingY;
		dialogWidth = width - (paddingX << 1);
		dialogHeight = height - (paddingY << 1);
		drawX = dialogX;
		drawY = dialogY;
		int contentHeight;
		if ((contentHeight = textHeight) < dialogHeight) {
			drawY = drawY + (dialogHeight >> 1) - (contentHeight >> 1);
		}
		if (modFlags != 0) {
			if (fadeAlpha == 1) {
				int verticalSpare = height - (paddingY << 1) - contentHeight;
				if ((modFlags & 4) != 0 && (modFlags & 8) != 0) {
					dialogY += verticalSpare >> 1;
					dialogHeight -= verticalSpare;
				} else if ((modFlags & 4) != 0) {
					drawY = dialogY + dialogHeight - contentHeight;
					dialogY = drawY;
					dialogHeight = contentHeight;
				} else if ((modFlags & 8) != 0) {
					drawY = dialogY;
					dialogHeight = contentHeight;
				}
			}
			int horizontalSpare = width - (paddingX << 1) - maxLineWidth;
			// Example: 40 px spare with both bits moves x by 20 and takes 40 off the width.
			if ((modFlags & 1) != 0 && (modFlags & 2) != 0) {
				dialogX += horizontalSpare >> 1;
				dialogWidth -= horizontalSpare;
			} else if ((modFlags & 1) != 0) {
				dialogX += horizontalSpare >> 1;
				dialogWidth -= horizontalSpare >> 1;
			} else if ((modFlags & 2) != 0) {
				dialogWidth -= horizontalSpare >> 1;
			}
		}
		dialogX -= paddingX;
		dialogY -= paddingY;
		dialogWidth += paddingX << 1;
		dialogHeight += paddingY << 1;
		selectionX = fontKey;
		currentPageIdx = 0;
	}

	/**
	 * Key 2 moves currentPageIdx forward and key 4 moves it back, clamped to 0..maxSelection.
	 * Returns false only when clamped.
	 */
	private static boolean stepSelection(int keyCode) {
		if (keyCode == 2 && ++currentPageIdx > maxSelection) {
			currentPageIdx = maxSelection;
			return false;
		}
		if (keyCode == 4 && --currentPageIdx < 0) {
			currentPageIdx = 0;
			return false;
		}
		return true;
	}

	/**
	 * Scrolls by a page. Key 1 jumps to the last line still within checkFlag pixels of the current
	 * top, or moves one line if that is the current line. Key 3 goes back as far as one page
	 * allows. Returns false when nothing moves.
	 */
	private static boolean moveSelectionLine(int keyCode) {
		if (keyCode == 1) {
			for (int line = currentPageIdx + 1; line < lineCount; line++) {
				if (lineStarts[line] - lineStarts[currentPageIdx] > checkFlag) {
					line--;
					if (currentPageIdx != line) {
						currentPageIdx = line;
					} else {
						currentPageIdx++;
					}
					return true;
				}
			}
		}
		if (keyCode == 3) {
			if (currentPageIdx == 0) {
				return false;
			}
			int startIdx = currentPageIdx;
			do {
				if (currentPageIdx <= 0) {
					currentPageIdx = 0;
					return true;
				}
				currentPageIdx--;
			} while (lineStarts[startIdx] - lineStarts[currentPageIdx] <= checkFlag);
			currentPageIdx++;
			if (startIdx == currentPageIdx) {
				currentPageIdx--;
			}
			return true;
		}
		return false;
	}

	/**
	 * Runs a modal text entry loop on the calling thread until entry finishes or gameThread is
	 * cleared, then returns the text. keyChars holds the characters and iconBytes the start of
	 * each key's range in it.
	 */
	private static String editText(String title, String currentValue, int maxChars, int inputType) {
		currentHint = title;
		MainCanvas.maxChars = maxChars;
		keyChars = readChunk(0, 0, 51, (byte[]) null);
		iconBytes = readChunk(0, 51, 11, (byte[]) null);
		inputLimit = inputType;
		if (currentValue == null) {
			currentMessage = "";
		} else {
			currentMessage = currentValue;
		}
		cycleIndex = 0;
		editing = true;
		finished = false;
		lastKeyIndex = -1;
		lastKeyTime = frameDelta;
		boolean wasStarted = gameStarted;
		// gameStarted stays cleared during entry and is restored afterwards.
		gameStarted = false;
		resetKeys();
		firstFrame = true;
		dirty2 = true;
		while (!finished && gameThread != null) {
			while (hidden) {
				try {
					Thread.sleep(100L);
				} catch (Exception e) {}
				if (gameThread == null) {
					break;
				}
			}
			updateTiming();
			processKeys();
			if (gameThread == null) {
				break;
			}
			instance.requestRepaint();
			// wait until the frame has been painted
			do {
				dirty = false;
				try {
					Thread.yield();
				} catch (Exception e) {}
			} while (!frameReady || dirty);
			firstFrame = false;
		}
		keyChars = null;
		iconBytes = null;
		editing = false;
		gameStarted = wasStarted;
		return currentMessage;
	}

	private static void handleKey(int keyCode) {
		if (keyMatches(keyCode, 26)) {
			lastKeyIndex = -1;
			return;
		}
		int keyIndex;
		if ((keyIndex = digitIndex(keyCode)) != -1) {
			// repeated presses of the same key within a second cycle through its characters
			if (lastKeyIndex == keyIndex && frameDelta - lastKeyTime < 1000) {
				// Key k cycles from keyChars[iconBytes[k]] up to just before iconBytes[k+1], then
				// wraps to the first character.
				if (++cycleIndex == iconBytes[keyIndex + 1] - iconBytes[keyIndex]) {
					cycleIndex = 0;
				}
				if (currentMessage.length() > 0) {
					currentMessage = currentMessage.substring(0, currentMessage.length() - 1);
				}
				currentMessage = new StringBuffer().append(currentMessage).append((char) keyChars[iconBytes[keyIndex] + cycleIndex]).toString();
			} else if (lastKeyIndex != keyIndex || frameDelta - lastKeyTime >= 1000) {
				cycleIndex = 0;
				// At the limit, a new character replaces the last one instead of lengthening the
				// text.
				if (currentMessage.length() == inputLimit) {
					currentMessage = currentMessage.substring(0, currentMessage.length() - 1);
				}
				currentMessage = new StringBuffer().append(currentMessage).append((char) keyChars[iconBytes[keyIndex] + cycleIndex]).toString();
			}
			lastKeyTime = frameDelta;
			lastKeyIndex = keyIndex;
			return;
		}
		if (keyMatches(keyCode, 196622)) {
			finished = true;
			return;
		}
		if (keyMatches(keyCode, 9)) {
			if (currentMessage.length() > 0) {
				currentMessage = currentMessage.substring(0, currentMessage.length() - 1);
				cycleIndex = 0;
				needsRedraw = true;
			}
			lastKeyTime = frameDelta;
			lastKeyIndex = -1;
		}
	}

	/**
	 * Draws partHeight bands going from colorUp to colorDown; partHeight must not be zero. Skips
	 * rectangles fully off a 240x320 area.
	 */
	private static void fillGradientRect(int x, int y, int width, int height, int colorUp, int colorDown, int partHeight) {
		if (x >= 240 || x + width < 0 || y >= 320 || y + height < 0 || width < 0 || height < 0) {
			return;
		}
		// 8-bit fixed point
		int step = (height << 8) / partHeight;
		// Example: height 100 with partHeight 8 gives a step of 3200 (12.5 px) and bands of 13 px.
		// The extra pixel covers rounding gaps.
		int bandHeight = (step >> 8) + 1;
		int redUp = colorUp >> 16 & 0xff;
		int greenUp = colorUp >> 8 & 0xff;
		int blueUp = colorUp & 0xff;
		int redStep = ((colorDown >> 16 & 0xff) - redUp << 8) / partHeight;
		int greenStep = ((colorDown >> 8 & 0xff) - greenUp << 8) / partHeight;
		int blueStep = ((colorDown & 0xff) - blueUp << 8) / partHeight;
		int red = redUp << 8;
		int green = greenUp << 8;
		int blue = blueUp << 8;
		for (int fixedY = y << 8; fixedY < y + height << 8; fixedY += step) {
			if (fixedY >> 8 >= 320) {
				break;
			}
			drawGraphics.setColor(red << 8 & 0xff0000 | green & 0xff00 | blue >> 8 & 0xff);
			drawGraphics.fillRect(x, fixedY >> 8, width, bandHeight);
			red += redStep;
			green += greenStep;
			blue += blueStep;
		}
	}

	/**
	 * Mixes in color2 by ppQuality/256, so 0 gives color1 and 256 gives color2. Red and blue share
	 * one multiply because each product fits in the 16 bits between them; green is done apart.
	 */
	private static int blendColor(int color1, int color2, int ppQuality) {
		return (((color1 & 0xff00ff) * (256 - ppQuality) + (color2 & 0xff00ff) * ppQuality) & 0xff00ff00 | ((color1 & 0xff00) * (256 - ppQuality) + (color2 & 0xff00) * ppQuality) & 0xff0000) >> 8;
	}

	private static int abs(int arg) {
		if (arg < 0)
			return -arg;
		else
			return arg;
	}

	private static int randomNonNegative() {
		if (random2 == null)
			random2 = new Random();
		return abs(random2.nextInt());
	}

	/**
	 * Width in drawText's glyph set: a digit takes its frame width, '.' and ':' take 12, ',' 6 and
	 * a space 4. Other characters count zero and are never drawn. Must stay in step with drawText.
	 */
	private static int measureText(String paramString) {
		int i = 0;
		for (int index = 0; index < paramString.length(); index++) {
			char arg = paramString.charAt(index);
			int space = (arg == ' ') ? 1 : 0;
			if ((arg >= '0') && (arg <= '9'))
				i += frameWidth(147 + (arg - 48));
			else if (arg == '.')
				i += 12;
			else if (arg == ',')
				i += 6;
			else if (arg == ':')
				i += 12;
			else {
				if (space != 0)
					i += 4;
			}
			if ((space == 0) && (index < paramString.length() - 1))
				i += 0;
		}
		return i;
	}

	private static void drawText(String text, int x, int y, int align) {
		y += 19;
		int textWidth = measureText(text);
		if ((align & 8) != 0)
			x -= textWidth;
		else if ((align & 1) != 0)
			x -= textWidth >> 1;
		// Glyphs are drawn with anchor 36 (LEFT | BOTTOM), so the 19 px shift lets y act as the
		// top. BOTTOM (0x20) cancels it and VCENTER (2) keeps 10 px.
		if ((align & 0x20) != 0)
			y -= 19;
		else if ((align & 2) != 0)
			y -= 9;
		for (int i = 0; i < text.length(); i++) {
			int fix = -1;
			char arg = text.charAt(i);
			if ((arg >= '0') && (arg <= '9')) {
				fix = 147 + (arg - 48);
				textWidth = frameWidth(fix);
			} else if (arg == ' ') {
				x += 4;
			} else if (arg == '.') {
				fix = 157;
				textWidth = 12;
			} else if (arg == ',') {
				fix = 158;
				textWidth = 6;
			} else if (arg == ':') {
				fix = 159;
				textWidth = 12;
			}
			if (fix != -1) {
				drawFrame(fix, x, y, 36, 0);
				x += textWidth;
			}
		}
	}

	private static int max(int a, int b) {
		if (a > b)
			return a;
		else
			return b;
	}

	private static int min(int a, int b) {
		if (a < b)
			return a;
		else
			return b;
	}

	private static int absoluteValue(int n) {
		return (n < 0 ? -n : n);
	}

	/**
	 * Fixed point with 12 fraction bits (4096 = 1.0). Each factor loses its low 6 bits to keep the
	 * product in range: 4096 * 4096 gives 64 * 64 = 4096.
	 */
	private static int fixedMul(int a, int b) {
		return (a >> 6) * (b >> 6);
	}

	/**
	 * Same format: 8192 / 4096 gives 128 << 6 = 8192, i.e. 2.0.
	 */
	private static int fixedDiv(int a, int b) {
		return (a << 6) / b << 6;
	}

	/**
	 * Moves pos by a fraction speed (12 fraction bits) of the distance plus delta, and lands on
	 * target instead of passing it. Example: pos 0, target 4096, speed 2048 and delta 100 give
	 * 2148.
	 */
	private static int moveTowards(int pos, int target, int speed, int delta) {
		int diff;
		int d = ((diff = target - pos) >> 6) * (speed >> 6);
		int moved;
		if (diff < 0) {
			if ((moved = d - delta) < diff)
				return target;
		} else if ((moved = d + delta) > diff)
			return target;
		return pos + moved;
	}
}
