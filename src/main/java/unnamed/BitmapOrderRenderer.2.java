package unnamed;
import java.awt.Image;
import java.awt.Rectangle;
import java.io.BufferedOutputStream;
import java.io.IOException;

public class BitmapOrderRenderer extends Thread implements DataTables, PduConstants {

	public byte[] inputBuffer;
	public int inputOffset;
	public int inputLength;
	public int inputEnd;
	public Image screenImage;
	public byte[] scratchBuffer = new byte[120];
	public long startTime = System.currentTimeMillis();
	public int channelId;
	public CipherChannel bitmapSurface;
	public CipherChannel ctrlChannel;
	public CipherChannel bitBuffer = new CipherChannel(1);
	public Rectangle clipBounds;
	public byte[] bitmapData;
	public byte[] cacheBmpData;
	public int frameNumber;
	public int maxWidth;
	public int maxHeight;
	public int osMinorType;
	public int compressionType;
	public int depth;
	public int orderDescriptor;
	public int ackCount2;
	public int textFlags;
	public int orderCount;
	public int bitmapCacheFlags;
	public int userId;
	public int sharedId;
	public static int screenStride;
	public static int desktopHeight;
	public boolean useCompression;
	public boolean useCompressionHeader;
	public boolean bitmapFlagA;
	public boolean bitmapFlagB;
	public boolean bitmapFlagC;
	public boolean bitmapFlagD;
	public boolean bitmapFlagE;
	public boolean orderFlagA;
	public boolean orderFlagB;
	public boolean orderFlagC;
	public boolean orderFlagD;
	public boolean orderFlagE;
	public boolean orderFlagF;
	public boolean orderFlagG;
	public boolean orderFlagH;
	public boolean orderFlagI;
	public boolean orderFlagJ;
	public boolean orderFlagK;
	public boolean orderSupportA;
	public boolean orderSupportB;
	public boolean orderSupportC;
	public boolean orderSupportD;
	public boolean activationFlagA;
	public boolean activationFlagB;
	public boolean activationFlagC;
	public boolean activationFlagD;
	public boolean controlFlagA;
	public boolean controlFlagB;
	public boolean pointerFlag;
	public boolean orderFlagL;
	public boolean deltaCoords;
	public boolean inputsSent;
	public int lastPduLength;
	public String[] errorMessages2;
	public ScreenPanel screenPanel;
	public byte[][] frameHeaders;
	public int[][] pointerCacheSizes;
	public static int[][] pointerCacheIndex;
	public long timestamp;
	public byte[][] colorCacheEntries;
	public byte[][][] bitmapCache;
	public int[][] bitmapCacheKeys;
	public int[][] cacheHeights;
	public int bitmapCache0Count;
	public int bitmapCache1Count;
	public int bitmapCache2Count;
	public int bitmapCache0Flags;
	public int bitmapCache1Flags;
	public int bitmapCache2Flags;
	public byte[] desktopSaveBuffer;
	public boolean encryptionEnabled;
	public int debugLevel;
	public BufferedOutputStream out;
	public static byte[] screenBuffer;

	private int parseDemandActive(byte[] shareData, int off) {
		int capabilityLength, capsCount, desktopSaveSize, skip, i;

		off++;
		userId = joinBytesLittleEndian(shareData[off++], shareData[off++]);
		sharedId = readInt32(shareData, off);
		off += 4;
		capabilityLength = joinBytesLittleEndian(shareData[off++], shareData[off++]);
		joinBytesLittleEndian(shareData[off++], shareData[off++]);
		byte[] sourceDescriptor = new byte[capabilityLength];
		for (i = 0; i < capabilityLength; i++) {
			sourceDescriptor[i] = shareData[off++];
		}
		capsCount = joinBytesLittleEndian(shareData[off++], shareData[off++]);
		off += 2;

		for (i = 0; i < capsCount; i++) {
			if (shareData[off + 1] != 0) {
				return 1;
			}
			switch (shareData[off]) {
			case 1:
				if (debugLevel > 9) {
					System.out.println("general Caps");
				}
				off += 4;
				maxWidth = joinBytesLittleEndian(shareData[off++], shareData[off++]);
				maxHeight = joinBytesLittleEndian(shareData[off++], shareData[off++]);
				if ((joinBytesLittleEndian(shareData[off++], shareData[off++]) != 512)) {
					return 1;
				}
				off += 2;
				osMinorType = joinBytes(shareData[off++], shareData[off++]);
				off += 2;
				if (joinBytesLittleEndian(shareData[off], shareData[off + 1]) > 1) return 1;
				if (joinBytesLittleEndian(shareData[off++], shareData[off++]) == 1) {
					useCompression = true;
				} else {
					useCompression = false;
				}
				if (joinBytesLittleEndian(shareData[off], shareData[off + 1]) > 1) {
					return 1;
				}
				if (joinBytesLittleEndian(shareData[off++], shareData[off++]) == 1) {
					useCompressionHeader = true;
				} else {
					useCompressionHeader = false;
				}
				compressionType = joinBytesLittleEndian(shareData[off++], shareData[off++]);
				off += 2;
				break;

			case 2:
				if (debugLevel > 9) {
					System.out.println("bmp Caps");
				}
				off += 4;
				depth = joinBytesLittleEndian(shareData[off++], shareData[off++]);
				if (joinBytesLittleEndian(shareData[off], shareData[off + 1]) > 1) {
					return 1;
				}
				if (joinBytesLittleEndian(shareData[off++], shareData[off++]) == 1) {
					bitmapFlagA = true;
				} else {
					bitmapFlagA = false;
				}
				if (joinBytesLittleEndian(shareData[off], shareData[off + 1]) > 1) {
					return 1;
				}
				if (joinBytesLittleEndian(shareData[off++], shareData[off++]) == 1) {
					bitmapFlagB = true;
				} else {
					bitmapFlagB = false;
				}
				if (joinBytesLittleEndian(shareData[off], shareData[off + 1]) > 1) {
					return 1;
				}
				if (joinBytesLittleEndian(shareData[off++], shareData[off++]) == 1) {
					bitmapFlagC = true;
				} else {
					bitmapFlagC = false;
				}
				screenStride = joinBytesLittleEndian(shareData[off++], shareData[off++]);
				desktopHeight = joinBytesLittleEndian(shareData[off++], shareData[off++]);
				if (debugLevel > 4) {
					System.out.println(screenStride);
				}
				off += 2;
				if (screenStride < 0 || desktopHeight < 0
						|| (long) (screenStride + 1) * (long) (desktopHeight + 1) > Integer.MAX_VALUE) {
					return 1;
				}
				clipBounds = new Rectangle(0, 0, screenStride, desktopHeight);

				screenImage = screenPanel.createImage(screenStride, desktopHeight);
				if (debugLevel > 9) {
					System.out.println("creating buffer");
				}
				screenBuffer = new byte[(screenStride + 1) * (desktopHeight + 1)];
				if (debugLevel > 9) {
					System.out.println("Buffer created");
				}
				if (joinBytesLittleEndian(shareData[off], shareData[off + 1]) > 1)
					return 1;
				if (joinBytesLittleEndian(shareData[off++], shareData[off++]) == 1) {
					bitmapFlagD = true;
				} else {
					bitmapFlagD = false;
				}

				if (joinBytesLittleEndian(shareData[off++], shareData[off++]) == 1) {
					bitmapFlagE = true;
				}

				off += 6;
				break;

			case 3:

				if (debugLevel > 9) {
					System.out.println("order Caps");
				}
				off += 4;
				off += 16;
				off += 4;
				orderDescriptor = joinBytesLittleEndian(shareData[off++], shareData[off++]);
				ackCount2 = joinBytesLittleEndian(shareData[off++], shareData[off++]);
				off += 2;
				textFlags = joinBytesLittleEndian(shareData[off++], shareData[off++]);
				orderCount = joinBytesLittleEndian(shareData[off++], shareData[off++]);
				bitmapCacheFlags = joinBytesLittleEndian(shareData[off++], shareData[off++]);

				if (shareData[off++] == 1) {
					orderFlagA = true;
				}
				if (shareData[off++] == 1) {
					orderFlagB = true;
				}
				if (shareData[off++] == 1) {
					orderFlagC = true;
				}
				if (shareData[off++] == 1) {
					orderFlagD = true;
				}
				if (shareData[off++] == 1) {
					orderFlagL = true;
				}
				if (shareData[off++] == 1) {
					orderFlagE = true;
				}
				if (shareData[off++] == 1) {
					orderFlagF = true;
				}
				if (shareData[off++] == 1) {
					orderFlagG = true;
				}
				if (shareData[off++] == 1) {
					orderFlagH = true;
				}
				if (shareData[off++] == 1) {
					orderFlagI = true;
				}
				if (shareData[off++] == 1) {
					orderFlagJ = true;
				}
				if (shareData[off++] == 1) {
					orderFlagK = true;
				}
				off += 20;

				byte temp1 = (byte) (unsignedByteValue(shareData[off++]));
				if ((temp1 & ~0x7f) != 0) {
					orderSupportA = true;
				}
				if ((temp1 & 0x20) != 0) {
					orderSupportB = true;
				}
				if ((temp1 & 0x01) != 0) {
					orderSupportC = true;
				}

				byte temp2 = (byte) (unsignedByteValue(shareData[off++]));
				if ((temp2 & 0x20) != 0) {
					orderSupportD = true;
				}

				off += 6;
				desktopSaveSize = readInt32(shareData, off);
				off += 4;
				if (desktopSaveSize < 0) {
					return 1;
				}
				if (debugLevel > 9) {
					System.out.println("creating DesktopSave...");
				}
				desktopSaveBuffer = new byte[desktopSaveSize];
				if (debugLevel > 9) {
					System.out.println("created DesktopSave");
				}
				off += 4;
				off += 4;
				break;

			case 4:

				if (debugLevel > 9) {
					System.out.println("bmpCache Caps");
				}
				off += 4;
				off += 24;
				bitmapCache0Count = joinBytesLittleEndian(shareData[off++], shareData[off++]);
				bitmapCache[0] = new byte[bitmapCache0Count][];
				bitmapCacheKeys[0] = new int[bitmapCache0Count];
				cacheHeights[0] = new int[bitmapCache0Count];

				bitmapCache0Flags = joinBytesLittleEndian(shareData[off++], shareData[off++]);
				bitmapCache1Count = joinBytesLittleEndian(shareData[off++], shareData[off++]);
				bitmapCache[1] = new byte[bitmapCache1Count][];
				bitmapCacheKeys[1] = new int[bitmapCache1Count];
				cacheHeights[1] = new int[bitmapCache1Count];
				bitmapCache1Flags = joinBytesLittleEndian(shareData[off++], shareData[off++]);
				bitmapCache2Count = joinBytesLittleEndian(shareData[off++], shareData[off++]);
				bitmapCache[2] = new byte[bitmapCache2Count][];
				bitmapCacheKeys[2] = new int[bitmapCache2Count];
				cacheHeights[2] = new int[bitmapCache2Count];
				bitmapCache2Flags = joinBytesLittleEndian(shareData[off++], shareData[off++]);
				break;

			case 5:

				if (debugLevel > 9) {
					System.out.println("control Caps");
				}
				off += 4;

				if (joinBytesLittleEndian(shareData[off++], shareData[off++]) == 1) {
					controlFlagA = true;
				}
				if (joinBytesLittleEndian(shareData[off], shareData[off + 1]) > 1) {
					return 1;
				}
				if (joinBytesLittleEndian(shareData[off++], shareData[off++]) == 1) {
					controlFlagB = true;
				} else {
					controlFlagB = false;
				}
				joinBytesLittleEndian(shareData[off++], shareData[off++]);
				joinBytesLittleEndian(shareData[off++], shareData[off++]);
				break;

			case 7:

				if (debugLevel > 9) {
					System.out.println("activation Caps");
				}
				off += 4;
				if (joinBytesLittleEndian(shareData[off], shareData[off + 1]) > 1) {
					return 1;
				}
				if (joinBytesLittleEndian(shareData[off++], shareData[off++]) == 1) {
					activationFlagA = true;
				} else {
					activationFlagA = false;
				}
				if (joinBytesLittleEndian(shareData[off], shareData[off + 1]) > 1) {
					return 1;
				}
				if (joinBytesLittleEndian(shareData[off++], shareData[off++]) == 1) {
					activationFlagB = true;
				} else {
					activationFlagB = false;
				}
				if (joinBytesLittleEndian(shareData[off], shareData[off + 1]) > 1) {
					return 1;
				}
				if (joinBytesLittleEndian(shareData[off++], shareData[off++]) == 1) {
					activationFlagC = true;
				} else {
					activationFlagC = false;
				}
				if (joinBytesLittleEndian(shareData[off], shareData[off + 1]) > 1) {
					return 1;
				}
				if (joinBytesLittleEndian(shareData[off++], shareData[off++]) == 1) {
					activationFlagD = true;
				} else {
					activationFlagD = false;
				}
				break;

			case 8:

				if (debugLevel > 9) {
					System.out.println("pointer Caps");
				}
				off += 4;
				if (joinBytesLittleEndian(shareData[off], shareData[off + 1]) > 1) {
					return 1;
				}

				if (joinBytesLittleEndian(shareData[off++], shareData[off++]) == 1) {
					pointerFlag = true;
				} else {
					pointerFlag = false;
				}
				joinBytesLittleEndian(shareData[off++], shareData[off++]);
				frameHeaders = new byte[20][];
				pointerCacheSizes = new int[20][];
				pointerCacheIndex = new int[20][6];
				break;

			case 9:
				if (debugLevel > 9) {
					System.out.println("share Caps");
				}
				off += 4;
				readInt32(shareData, off);
				off += 4;
				break;

			case 10:

				if (debugLevel > 9) {
					System.out.println("ColorCache Caps");
				}
				off += 4;
				colorCacheEntries = new byte[joinBytesLittleEndian(shareData[off++], shareData[off++])][];

				off += 2;
				break;

			case 13: {
				if (debugLevel > 9) {
					System.out.println("Cap. 13, data are..");
					printHex(shareData, off, shareData.length - off);
				}

				off += 2;
				skip = joinBytesLittleEndian(shareData[off++], shareData[off++]) - 4;
				off += skip;
			}
			break;
			case 14:
				off += 2;
				skip = joinBytesLittleEndian(shareData[off++], shareData[off++]) - 4;
				off += skip;

				break;

			case 18:
				off += 2;
				skip = joinBytesLittleEndian(shareData[off++], shareData[off++]) - 4;
				off += skip;
				break;

			default:
				off += 2;
				skip = joinBytesLittleEndian(shareData[off++], shareData[off++]) - 4;
				off += skip;
				break;
			}
		}

		int result;
		if (debugLevel > 9) {
			System.out.println("now ConfirmActivePDU");
		}
		if ((result = sendConfirmActive()) != 0) {
			if (debugLevel > 1) {
				System.out.println("ERR " + result);
			}
			return result;
		}

		if (debugLevel > 9) {
			System.out.println("now call SendSyncPDU");
		}
		if ((result = sendSyncPdu()) != 0) {
			return result;
		}

		if (debugLevel > 9) {
			System.out.println("now call SendCtrlPDU(4)");
		}
		if ((result = sendControlPdu(4)) != 0) {
			return result;
		}

		if (debugLevel > 9) {
			System.out.println("now call SendCtrlPDU(1)");
		}
		if ((result = sendControlPdu(1)) != 0) {
			return result;
		}

		if (debugLevel > 9) {
			System.out.println("now call SendInputs");
		}
		if (!inputsSent) {
			if ((result = sendHandshake()) != 0) {
				return result;
			}
			inputsSent = true;
		}

		if (debugLevel > 9) {
			System.out.println("now call SendAvailableFonts");
		}
		if ((result = sendFontPdu()) != 0) {
			return result;
		}

		try {
			out.flush();
		}
		catch (IOException err) {
			if (debugLevel > 1) {
				System.out.println("Err while flushing");
			}
			reportError(971, null);
		}

		return 0;
	}

	private int handleReqActive(byte[] req, int off) {
		if (debugLevel > 1) {
			System.out.println("WARNING: ReqActive PDU N.Y.I. !!!");
		}
		return 0;
	}



	private int sendConfirmActive() {
		int packetlen;
		int p2len;
		int totalLength;
		int offset;
		if (debugLevel > 9) {
			System.out.println("ConfirmActivePDU");
		}
		p2len = PduConstants.GENERAL_CAPS.length + PduConstants.BITMAP_CAPS.length + PduConstants.ORDER_CAPS.length +
				PduConstants.BITMAP_CAPS.length + PduConstants.BMPCACHE_CAPS.length + PduConstants.CONTROL_CAPS.length +
				PduConstants.ACTIVATION_CAPS.length + PduConstants.ACTIVATION_CAPS.length +
				PduConstants.POINTER_CAPS.length + PduConstants.SHARE_CAPS.length + PduConstants.COLORCACHE_CAPS.length +
				PduConstants.INPUT_CAPS.length + PduConstants.FONT_CAPS.length +
				PduConstants.HOST_SUPPORT_CAPS.length + 4;
		packetlen = p2len + PduConstants.SOURCE_DESCRIPTOR.length + 28;

		KeyBlock kb = new KeyBlock();
		if (RdpClient.encodeBerLength(kb, packetlen) != 0)
			return 1;
		totalLength = packetlen + kb.size + 13;

		byte[] p = new byte[totalLength];

		offset = RdpClient.buildConnectRequest(totalLength, p, packetlen, false);
		p[offset - 4] |= 0x30;
		offset += 8;
		writeUint16Swapped(p2len + PduConstants.SOURCE_DESCRIPTOR.length + 16, p, offset);
		offset += 2;
		p[offset++] = 19;
		offset++;
		writeUint16Swapped(channelId + 1, p, offset);
		offset += 2;
		// share id
		if (writeInt32(sharedId, p, offset) != 0)
			return 1;
		offset += 4;
		if (writeUint16Swapped(userId, p, offset) != 0)
			return 1;
		offset += 2;
		// source descriptor length
		if (writeUint16Swapped(PduConstants.SOURCE_DESCRIPTOR.length, p, offset) != 0)
			return 1;
		offset += 2;
		// combined capabilities length
		if (writeUint16Swapped(p2len, p, offset) != 0)
			return 1;
		offset += 2;
		// source descriptor - should be 'M','S','T','S','C',0
		p[offset++] = 'M';
		p[offset++] = 'S';
		p[offset++] = 'T';
		p[offset++] = 'S';
		p[offset++] = 'C';
		p[offset++] = 0;
		// number of capabilities
		writeUint16Swapped(13, p, offset);
		offset += 2;
		offset += 2;
		System.arraycopy(this.bitmapData, 0, p, offset, 384);
		if (encryptionEnabled) {
			RdpClient.traceHex(p, true);
		}
		if (CryptoEngine.cryptChunk(p, 25 + kb.size, totalLength
				- 25 - kb.size, p, 17 + kb.size, false) != 0) {
			if (debugLevel > 1) {
				System.out.println("Error while hashing");
			}
			reportError(969, errorMessages2);
		}
		bitmapSurface.process(p, 25 + kb.size, totalLength - 25 - kb.size, p,
				25 + kb.size);
		try {
			out.write(p, 0, totalLength);
		}
		catch (IOException err) {
			return 311;
		}

		return 0;
	}

	private int handleDeactivateOther(byte[] data, int off) {
		if (debugLevel > 1) {
			System.out.println("WARNING: Deactivate Other PDU N.Y.I. !!!");
			if (debugLevel > 9) {
				printHex(data, off, data.length - off);
			}
		}
		return 0;
	}

	private int handleDeactivateSelf(byte[] data, int off) {
		if (debugLevel > 1) {
			System.out.println("WARNING: Deactivate Self PDU N.I.Y. !!!");
			if (debugLevel > 9) {
				printHex(data, off, data.length - off);
			}
		}
		return 0;
	}

	private int handleDeactivateAll(byte[] data, int off) {
		if (debugLevel > 1) {
			System.out.println("Deactivate All PDU");
		}
		if (debugLevel > 9) {
			printHex(data, off, data.length - off);
		}
		Object released = null;
		screenBuffer = null;
		System.gc();
		try {
			sleep(500);
		}
		catch (InterruptedException err) {
			;
		}
		return 0;
	}

	private int handleDataPdu(byte[] data, int off) {
		off++;
		if ((joinBytesLittleEndian(data[off++], data[off++]) != channelId - 1))
			return 1;
		off += 4;
		off += 1;
		off += 1;
		lastPduLength = joinBytesLittleEndian(data[off++], data[off++]);
		switch (data[off]) {
		case 0x02:
			handleUpdatePdu(data, off + 4, lastPduLength);
			break;

		case 0x1b:
			handlePointerPdu(data, off + 4, lastPduLength);
			break;

		case 0x14:
			handleControlPdu(data, off + 4, lastPduLength);
			break;

		case 0x1f:
			handleSynchronization(data, off + 4, lastPduLength);
			break;

		case 0x07:
		case 0x28:
			if (debugLevel > 1) {
				System.out.println("FontAssign PDU");
			}
			break;

		case 0x22:
			handleBeep(data, off + 4, lastPduLength);
			break;

		case 0x26:
			if (debugLevel > 1) {
				System.out.println("PDU2: " + 0x26);

			}
			break;

		default:
			if (debugLevel > 1) {
				System.out.println("WARNING: PDU2-Type: " + data[off] + " N.Y.I.");
			}
			if (debugLevel > 9) {
				printHex(data, 0, data.length);
			}
			break;
		}
		return 0;
	}
	private int handleUpdatePdu(byte[] data, int off, int length) {
		if (debugLevel > 9) {
			System.out.println("UpdatePDU");
		}
		switch (data[off]) {
		case 0:
			return parseOrders(data, off + 2, length);
		case 1:
			return updateBitmap(data, off + 2);
		case 2:
			return updatePalette(data, off + 2);
		case 3:
			return updateSynchronize(data, off + 2, length);
		}
		return 1;

	}


}
