package unnamed;
import java.awt.Image;
import java.awt.Rectangle;

public class BitmapOrderRenderer extends Thread implements OrderHandler, OrderSink {

	public byte[] buffer;
	public int offset;
	public int screenWidth, screenHeight;
	public Image screenImage;
	public long startTime = System.currentTimeMillis();
	public int screenBpp;
	public CountingLock paintLock;
	public CountingLock drawLock;
	public CountingLock updateLock;
	public CountingLock bufferLock = new CountingLock(1);
	public Rectangle clipBounds;
	public byte[] temp;
	public boolean fgBrushApplied;
	public byte[] scratch;
	public int secondaryOrderLevel;
	public static int screenStride;
	public boolean running;
	public boolean deltaCoords, boundsEnabled, extendedFlag, hasNoFlags, boundsDone;
	public String[] errorMessages;
	public int bitIndex;
	public int primaryOrder;
	public int patLeft, patTop, patWidth, patHeight;
	public int cursorX, cursorY, highDimensionAclen1, highDimensionY;
	public int colIndex, memCacheId;
	public int mIndex, nIndex;
	public byte rop2;
	public byte rop;
	public byte patColor0, patColor1;
	public int drawX, drawWidth, drawY, drawHeight;
	public int srcX, srcY;
	public int brushStyle2, hatchIndex, brushOriginX;
	public int brushFore, brushOriginY, brushBack;
	public int boundsLeft, boundsTop, boundsRight, boundsBottom;
	public byte[] brushPattern;

	public final byte[] hatchPattern0;
	public final byte[] hatchPattern1;
	public final byte[] hatchPattern2;
	public final byte[] hatchPattern3;
	public final byte[] hatchPattern4;
	public final byte[] hatchPattern5;

	public int[][] bitmapCacheKeys;
	public int[][] cacheHeights;
	public int debugLevel;
	public static byte[] screenBuffer;

	private int parseOrders(final byte[] data, final int orderStart, final int orderLength) {

		buffer = data;
		offset = orderStart;

		if (debugLevel > 9) {
			System.out.println("UpdateOrders");
		}
		// skip padding
		offset += 2;
		// number of orders
		int numberOrders = joinBytesLittleEndian(buffer[offset++], buffer[offset++]);

		if (debugLevel > 9) {
			System.out.println("NumberOfOrders= " + numberOrders);

		}
		// skip padding
		offset += 2;

		for (int i = 0; i < numberOrders; i++) {
			if (debugLevel > 5) {
				System.out.println("ORDER No. " + i);
			}
			if (debugLevel > 6) {
				printHex(buffer, offset, 5 * debugLevel);
			}
			// get the control flags
			if (((buffer[offset] & 1) == 0)) {
				if (debugLevel > 1) {
					System.out.println("NO STANDARD");
				}
				if (debugLevel > 9) {
					printHex(buffer, offset, buffer.length - offset);
				}
			}
			boolean secondary;
			if (((buffer[offset] & 2) != 0)) {
				secondary = true;
			} else {
				secondary = false;
			}
			if (((buffer[offset] & 4) != 0)) {
				boundsEnabled = true;
			} else {
				boundsEnabled = false;
			}
			boolean isPrimaryType;
			if (((buffer[offset] & 8) != 0)) {
				isPrimaryType = true;
			} else {
				isPrimaryType = false;
			}
			if (((buffer[offset] & 0x10) != 0)) {
				deltaCoords = true;
			} else {
				deltaCoords = false;
			}
			if (((buffer[offset] & 0x20) != 0)) {
				boundsDone = true;
			} else {
				boundsDone = false;
			}
			if (((buffer[offset] & 0x40) != 0)) {
				hasNoFlags = true;
			} else {
				hasNoFlags = false;
			}
			if (((buffer[offset] & ~0x7f) != 0)) {
				extendedFlag = true;
			} else {
				extendedFlag = false;
			}
			offset++; // increase after flag detection
			if (isPrimaryType) {
				primaryOrder = unsignedByteValue(buffer[offset++]);
			}

			if (secondary) {
				final int boffset = 8
										+ joinBytesLittleEndian(buffer[offset++], buffer[offset++]);
				offset += 2; // skip flags
				final int boundsType = unsignedByteValue(buffer[offset++]);
				switch (boundsType) {
					case 0:
						offset = cacheBitmap(buffer, offset, boffset, false);
						break;
					case 1:
						offset = cacheColorTable(buffer, offset, boffset);
						break;
					case 2:
						offset = cacheBitmap(buffer, offset, boffset, true);
						break;
					case 3:
						offset = skipGlyphOrder(buffer, offset, boffset);
						break;
					default:
						if (debugLevel > 1) {
							System.out.println("unknown secondary order");
						}
						if (debugLevel > 9) {
							printHex(buffer, offset, buffer.length - offset);
						}
						return 1;
				}
			} 

			// primary order
			else {
				if (debugLevel > 9) {
					System.out
						.println("PrimaryOrdersType is " + primaryOrder);
				}
				switch (primaryOrder) {
					case 0:
						offset = destBlt();
						break;
					case 1:
						offset = patBlt();
						break;
					case 2:
						offset = screenBlt();
						break;
					case 5:
						System.out.println("Warning: Text");
						offset = skipText(buffer, offset, deltaCoords,
							boundsEnabled, hasNoFlags, extendedFlag,
							orderLength);
						break;
					case 6:
						System.out.println("Warning: ExtendedText");
						offset = readFlags(buffer, offset, deltaCoords, boundsEnabled,
								hasNoFlags, extendedFlag, orderLength,
									true);
						break;
					case 7:
						System.out.println("Warning: Frame");
						offset = skipFrame(buffer, offset, deltaCoords, boundsEnabled,
								hasNoFlags,
								extendedFlag, orderLength);
						break;
					case 8:
						System.out.println("Warning: Rectangle");
						offset = skipRectangle(buffer, offset, deltaCoords, boundsEnabled,
								hasNoFlags, extendedFlag, orderLength);
						break;
					case 9:
						System.out.println("Warning: Line");
						offset = drawLine();
						break;
					case 10:
						offset = drawOpaqueRectangle();
						break;
					case 11:
						offset = saveRestoreDesktop();
						break;
					case 13:
						offset = memoryBlt();
						break;
					case 14:
						offset = memory3WayBlt();
						break;
					case 22:
						System.out.println("WARNING: PL");
						offset = readEncodingHeader();
						break;
					case 27:
						System.out.println("WARNING: GI");
						printHex(buffer, offset, buffer.length - offset);
						break;
					case 28:
						System.out.println("WARNING: UT");
						printHex(buffer, offset, buffer.length - offset);
						offset = readFlags(buffer, offset, deltaCoords, boundsEnabled,
								hasNoFlags, extendedFlag, orderLength,
								false);
						break;
					case 29:
						System.out.println("Warning: ExtendedText");
						printHex(buffer, offset, buffer.length - offset);
						offset = readFlags(buffer, offset, deltaCoords, boundsEnabled,
								hasNoFlags, extendedFlag, orderLength,
								false);
						break;
					case 30:
						System.out.println("Warning: LongText");
						printHex(buffer, offset, buffer.length - offset);
						break;
					case 31:
						System.out
							.println("Warning: ExtendedLongText");
						printHex(buffer, offset, buffer.length - offset);
						break;
					case 32:
						System.out.println("Warning: DesktopOrigin");
						offset = skipDesktopOrigin();
						break;
					default:
						System.out.println("unknown primary order Number "
											+ primaryOrder);
						return 1;
				}
			}
		}
		if (debugLevel > 9) {
			System.out.println("All orders handled");
		}
		return 0;
	}

	// Reads the bounding rectangle of an order; returns the new offset
	private int parseBounds(byte[] mbuffer, int moffset) {
		// 1 byte of bound flags

		int left = 0, top = 0, right = 0, bottom = 0, newip = 0, wip = 0, hip = 0, lip = 0;
		if (debugLevel > 9) {
			System.out.println("gettin' bounds");
		}
		boolean hasLeft, hasTop, hasRight, hasBottom, hasLeftDelta, hasTopDelta, hasRightDelta, hasBottomDelta;
		if (((mbuffer[moffset] & 1) != 0)) {
			hasLeft = true;
		} else {
			hasLeft = false;
		}
		if (((mbuffer[moffset] & 2) != 0)) {
			hasTop = true;
		} else {
			hasTop = false;
		}
		if (((mbuffer[moffset] & 4) != 0)) {
			hasRight = true;
		} else {
			hasRight = false;
		}
		if (((mbuffer[moffset] & 8) != 0)) {
			hasBottom = true;
		} else {
			hasBottom = false;
		}
		if (((mbuffer[moffset] & 0x10) != 0)) {
			hasLeftDelta = true;
		} else {
			hasLeftDelta = false;
		}
		if (((mbuffer[moffset] & 0x20) != 0)) {
			hasTopDelta = true;
		} else {
			hasTopDelta = false;
		}
		if (((mbuffer[moffset] & 0x40) != 0)) {
			hasRightDelta = true;
		} else {
			hasRightDelta = false;
		}
		if (((mbuffer[moffset] & ~0x7f) != 0)) {
			hasBottomDelta = true;
		} else {
			hasBottomDelta = false;
		}
		moffset++;

		if (hasLeft) {
			left = joinBytesLittleEndian(mbuffer[moffset++], mbuffer[moffset++]);
			boundsLeft = left;
		}
		if (hasLeftDelta) {
			lip = mbuffer[moffset++];
			boundsLeft += lip;
		}
		if (hasTop) {
			top = joinBytesLittleEndian(mbuffer[moffset++], mbuffer[moffset++]);
			boundsTop = top;
		}
		if (hasTopDelta) {
			top = mbuffer[moffset++];
			
			boundsTop += top;
		}
		if (hasRight) {
			right = joinBytesLittleEndian(mbuffer[moffset++], mbuffer[moffset++]);
			boundsRight = right;
		}
		if (hasRightDelta) {
			wip = mbuffer[moffset++];
			boundsRight += wip;
		}
		if (hasBottom) {
			bottom = joinBytesLittleEndian(mbuffer[moffset++], mbuffer[moffset++]);
			boundsBottom = bottom;
		}
		if (hasBottomDelta) {
			bottom = mbuffer[moffset++];
			boundsBottom += bottom;
		}
		if (debugLevel > 9) {
			System.out.println("BOUNDS ARE: " + boundsLeft + " " + boundsTop + " "
								+ boundsRight + " " + boundsBottom);
		}
		return moffset;
	}

	// Destination Blt order
	private int destBlt() {
		try {
			byte deltaLeft = 0;
			byte deltaTop = 0;

			boolean hasLeft = false;
			boolean hasTop = false;
			boolean hasWidth = false;
			boolean hasHeight = false;
			boolean hasRop = false;

			if (debugLevel > 4) {
				System.out.print("DestinationBlt");

				if (boundsEnabled) {
					System.out.println("BOUNDS");
				} else {
					System.out.println();
				}

			}
			if (!hasNoFlags) {
				if (((buffer[offset] & 1) != 0)) {
					hasLeft = true;
				}
				if (((buffer[offset] & 2) != 0)) {
					hasTop = true;
				}
				if (((buffer[offset] & 4) != 0)) {
					hasWidth = true;
				}
				if (((buffer[offset] & 8) != 0)) {
					hasHeight = true;
				}
				if (((buffer[offset] & 0x10) != 0)) {
					hasRop = true;
				}
				offset++;
			}
			if (boundsEnabled && !boundsDone) {
				offset = parseBounds(buffer, offset);
			}
			if (!deltaCoords) {
				if (hasLeft) {
					cursorX = joinBytesLittleEndian(buffer[offset++], buffer[offset++]);
				}
				if (hasTop) {
					cursorY = joinBytesLittleEndian(buffer[offset++], buffer[offset++]);
				}
				if (hasWidth) {
					highDimensionAclen1 = joinBytesLittleEndian(buffer[offset++], buffer[offset++]);
				}
				if (hasHeight) {
					highDimensionY = joinBytesLittleEndian(buffer[offset++], buffer[offset++]);
				}

			} else {
				if (hasLeft) {
					deltaLeft = buffer[offset++];
					cursorX += deltaLeft;
				}
				if (hasTop) {
					deltaTop = buffer[offset++];
					cursorY += deltaTop;
				}
				if (hasWidth) {
					highDimensionAclen1 += buffer[offset++];
				}
				if (hasHeight) {
					highDimensionY += buffer[offset++];
				}
			}
			if (hasRop) {
				rop = buffer[offset++];
			}
			if (debugLevel > 9) {
				System.out.println("ROP= " + rop);
				System.out.println("LTWH=" + cursorX + " " + cursorY + " "
									+ highDimensionAclen1 + " " + highDimensionY);
			}
			Rectangle destBounds = new Rectangle(cursorX, cursorY, highDimensionAclen1,
								highDimensionY);
			if (boundsEnabled) {
				destBounds = destBounds.intersection(new Rectangle(boundsLeft, boundsTop,
								boundsRight - boundsLeft + 1, boundsBottom
										- boundsTop + 1));
			}
			destBounds = destBounds.intersection(clipBounds);
			drawWidth = destBounds.width;
			drawHeight = destBounds.height;
			drawX = destBounds.x;
			drawY = destBounds.y;

			// invert the destination
			if (rop == 85) {
				int counter = 0;
				for (int i = 0; i < drawHeight; i++) {
					counter = (drawY + i) * screenStride + drawX;
					for (int j = 0; j < drawWidth; j++) {
						screenBuffer[counter] = (byte) ~screenBuffer[counter];
						counter++;
					}
				}
			} else {
				switch (rop) {
					case 0x0: // fill with 0
						byte[] cache = new byte[drawWidth];
						int counter = drawY * screenStride + drawX;
						for (int i = 0; i < drawHeight; i++) {

							System.arraycopy(cache, 0, screenBuffer, counter,
									drawWidth);
							counter += screenStride;
						}
						break;
					case 0xffffffff: // fill with -1
						cache = new byte[drawWidth];
						for (int i = 0; i < drawWidth; i++) {
							cache[i] = (byte) 0xffffffff;
						}
						counter = drawY * screenStride + drawX;
						for (int i = 0; i < drawHeight; i++) {
							System.arraycopy(cache, 0, screenBuffer, counter,
									drawWidth);
							counter += screenStride;
						}
						break;
					default:
						System.out
							.println("Warning: unknown ROP " + rop + " in DstBlt");
				}
			}

		} catch (ArrayIndexOutOfBoundsException ae) {
			if (debugLevel > 1) {
				System.out.println("ARRAY INDEX EXC in DesBlt");
				System.out.println("m,n,SourceX,Y,LTWH,rl,cl" + mIndex
									+ " " + nIndex + " " + srcX + " " + srcY);
				System.out.println(drawX + " " + drawY + " " + drawWidth + " " + drawHeight
									+ " " + bitmapCacheKeys[memCacheId][colIndex]
									+ " " + cacheHeights[memCacheId][colIndex]);

				reportError(972, errorMessages);

			}
		} catch (Exception e) {

			if (debugLevel > 1) {
				System.out.println(e + "in DesBlt");
			}
			reportError(973, null);
		}
		updateBounds();
		return offset;
	}

	// Pattern Blt order
	private int patBlt() {
		try {
			if (debugLevel > 4) {
				System.out.print("Pattern Blt");

				if (boundsEnabled) {
					System.out.println("BOUNDS");
				} else {
					System.out.println();
				}
			}
			boolean hasPatLeft, hasPatTop, hasPatWidth, hasPatHeight, hasColor0, hasColor1, hasBrushStyle,
									hasRop, hasBrushFore, hasBrushBack, hasHatch, hasPattern;
			hasPatLeft = hasPatTop = hasPatWidth = hasPatHeight = hasColor0 = hasColor1 = hasBrushStyle = hasRop = hasBrushFore = hasBrushBack = hasHatch = hasPattern = false;

			if (!extendedFlag) {
				if (((buffer[offset] & 1) != 0)) {
					hasPatLeft = true;
				}
				if (((buffer[offset] & 2) != 0)) {
					hasPatTop = true;
				}
				if (((buffer[offset] & 4) != 0)) {
					hasPatWidth = true;
				}
				if (((buffer[offset] & 8) != 0)) {
					hasPatHeight = true;
				}
				if (((buffer[offset] & 0x10) != 0)) {
					hasRop = true;
				}
				if (((buffer[offset] & 0x20) != 0)) {
					hasColor0 = true;
				}
				if (((buffer[offset] & 0x40) != 0)) {
					hasColor1 = true;
				}
				if (((buffer[offset] & ~0x7f) != 0)) {
					hasBrushFore = true;
				}
				offset++;
				if (!hasNoFlags) {
					if (((buffer[offset] & 1) != 0)) {
						hasBrushBack = true;
					}
					if (((buffer[offset] & 2) != 0)) {
						hasBrushStyle = true;
					}
					if (((buffer[offset] & 4) != 0)) {
						hasHatch = true;
					}
					if (((buffer[offset] & 8) != 0)) {
						hasPattern = true;
					}
					offset++;
				}
			}
			if (boundsEnabled && !boundsDone) {
				offset = parseBounds(buffer, offset);
			}

			if (!deltaCoords) {
				if (hasPatLeft) {
					patLeft = joinBytesLittleEndian(buffer[offset++], buffer[offset++]);
				}
				if (hasPatTop) {
					patTop = joinBytesLittleEndian(buffer[offset++], buffer[offset++]);
				}
				if (hasPatWidth) {
					patWidth = joinBytesLittleEndian(buffer[offset++], buffer[offset++]);
				}
				if (hasPatHeight) {
					patHeight = joinBytesLittleEndian(buffer[offset++], buffer[offset++]);
				}

			} else {
				if (hasPatLeft) {
					patLeft += buffer[offset++];
				}
				if (hasPatTop) {
					patTop += buffer[offset++];
				}
				if (hasPatWidth) {
					patWidth += buffer[offset++];
				}
				if (hasPatHeight) {
					patHeight += buffer[offset++];
				}
			}
			if (hasRop) {
				rop2 = buffer[offset++];
			}
			if (debugLevel > 9) {
				System.out.println("ROP= " + rop2);
				System.out.println("PAT: LTWH=" + patLeft + " " + patTop + " "
									+ patWidth + " " + patHeight);
			}

			// each color is followed by 2 skipped bytes
			if (hasColor0) {
				patColor1 = buffer[offset++];
				offset += 2;
			}
			if (hasColor1) {
				patColor0 = buffer[offset++];
				offset += 2;
			}

			if (hasBrushFore) {
				brushFore = unsignedByteValue(buffer[offset++]);
			}
			if (hasBrushBack) {
				brushBack = unsignedByteValue(buffer[offset++]);
			}
			if (hasBrushStyle) {
				brushStyle2 = unsignedByteValue(buffer[offset++]);
			}
			if (debugLevel > 9) {
				System.out.println("Brush: " + brushFore + " " + brushBack);
			}

			if (debugLevel > 9) {
				System.out.println("Style is " + brushStyle2);
			}

			if (brushStyle2 == 3) {
				if (hasHatch) {
					brushPattern[0] = buffer[offset++];
				}
			} else {
				if (hasHatch) {
					hatchIndex = unsignedByteValue(buffer[offset++]);
				}
			}

			// remaining 7 bytes of the brush pattern
			if (hasPattern) {
				if (debugLevel > 9) {
					System.out
						.println("PAT:now getting new BrushPattern");
				}
				System.arraycopy(buffer, offset, brushPattern, 1, 7);
				offset += 7;
			}

			Rectangle destBounds = new Rectangle(patLeft, patTop, patWidth, patHeight);

			if (boundsEnabled) {
				destBounds = destBounds.intersection(new Rectangle(boundsLeft, boundsTop,
								boundsRight - boundsLeft + 1, boundsBottom
										- boundsTop + 1));
			}
			destBounds = destBounds.intersection(clipBounds);
			drawWidth = destBounds.width;
			drawHeight = destBounds.height;
			drawX = destBounds.x;
			drawY = destBounds.y;

			if (debugLevel > 9) {
				System.out.println("Brush: " + brushOriginX + " "
									+ this.brushOriginY);
			}

			byte[] brushData = new byte[8];
			switch (brushStyle2) {
				case 0:
					break;
				case 1:
					return offset;
				case 2:
					switch (hatchIndex) {
						case 0:
							for (int i = 0; i < 8; i++) {
								brushData[i] = hatchPattern0[i];
							}
							break;
						case 1:
							for (int i = 0; i < 8; i++) {
								brushData[i] = hatchPattern1[i];
							}
							break;
						case 2:
							for (int i = 0; i < 8; i++) {
								brushData[i] = hatchPattern2[i];
							}
							break;
						case 3:
							for (int i = 0; i < 8; i++) {
								brushData[i] = hatchPattern3[i];
							}
							break;
						case 4:
							for (int i = 0; i < 8; i++) {
								brushData[i] = hatchPattern4[i];
							}
							break;
						case 5:
							for (int i = 0; i < 8; i++) {
								brushData[i] = hatchPattern5[i];
							}
							break;
						default:
							if (debugLevel > 5) {
								System.out
									.println("Hatch Number "
												+ hatchIndex
												+ " unknown");
							}
							return 1;
					}
					break;
				case 3:
					System.arraycopy(brushPattern, 0, brushData, 0, 8);
					break;
				default:
					if (debugLevel > 1) {
						System.out.println("Error occured in " + "PatternBltStyle");
					}
					return 1;
			}
			rotateBitPlanes(brushData, (drawX - brushOriginX) % 8,
								(drawY - this.brushOriginY) % 8);
			int numRowFill = (drawWidth + 7) / 8;
			int numColFill = (drawHeight + 7) / 8;
			if (debugLevel > 9) {
				System.out.println("NumRowFill= " + numRowFill + " NumColFill= "
									+ numColFill);
				System.out.println("blowupBrush");
			}
			// expand the 8x8 brush into 8 rows of numRowFill tiles
			byte[] brushImg = new byte[64 * numRowFill];
			for (int i = 0; i < 8; i++) {
				int s = 8 * numRowFill * i;
				for (int m = 0; m < 8; m++) {
					if (((brushData[i] & ~0x7f) != 0)) {
						for (int h = s; h < numRowFill * 8 + s; h += 8) {

							brushImg[h] = patColor1;
						}
					} else {
						for (int h = s; h < numRowFill * 8 + s; h += 8) {

							brushImg[h] = patColor0;
						}
					}
					brushData[i] = (byte) (brushData[i] << 1);
					s++;
				}
			}
			if (debugLevel > 9) {
				System.out.println("drawBrush");
			}
			// draw all full bands of 8 rows
			int destCounter = 0;
			int sourceCounter = 0;
			int counterWi = numRowFill * 8;
			for (int m = 0; m < numColFill - 1; m++) {
				destCounter = (drawY + m * 8) * screenStride + drawX;

				sourceCounter = 0;
				for (int i = 0; i < 8; i++) {

					for (int k = 0; k < (drawWidth); k++) {
						screenBuffer[destCounter] = (byte) applyRop3(rop2, screenBuffer[destCounter],
											0, brushImg[sourceCounter++]);
						destCounter++;
					}
					destCounter += (screenStride - drawWidth);
					sourceCounter += (counterWi - drawWidth);

				} // end row
			}

			// remaining rows

			if (debugLevel > 9) {
				System.out.println("1st loop done");
			}
			int last = 8 * (numColFill - 1);
			destCounter = (drawY + last) * screenStride + drawX;

			sourceCounter = 0;
			for (int m = 0; m < drawHeight - last; m++) {

				for (int i = 0; i < drawWidth; i++) {
					screenBuffer[destCounter] = (byte) applyRop3(rop2, screenBuffer[destCounter],
										0, brushImg[sourceCounter++]);
					destCounter++;
				}
				destCounter += (screenStride - drawWidth);
				sourceCounter += (counterWi - drawWidth);

			}

		} catch (ArrayIndexOutOfBoundsException ae) {
			if (debugLevel > 1) {
				System.out
					.println("ArrayIndExc: T,i,m,n,L"
								+ drawY + " " + this.bitIndex + " " + mIndex + " " + nIndex
								+ " " + drawX);
			}
			reportError(974, errorMessages);
		} catch (Exception e) {
			if (debugLevel > 1) {
				System.out.println(e + " in PatBlt");
			}
			reportError(975, null);
		}

		updateBounds();
		return offset;
	}


}
