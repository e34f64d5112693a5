/*
 * Loads a sprite scene stored as one block of big-endian 32-bit words and draws its named entries
 * with MIDP Graphics. Loading reads the header and all words into data, then initTables builds
 * tables for named entries, root node references, per-cell draw state, decoded images and image
 * regions. A caller gets a state array from findEntry and passes it to draw, which runs
 * renderNodes: for each root, updateNode walks the node tree, summing positions on stateStack and
 * evaluating animation keys via applyAnimKeys, then each visible cell is filled or drawn. Offsets
 * stored inside data are byte offsets from dataBase, so they are divided by 4.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteScene {
	/**
	 * The first three words read from the stream; word 0 is checked against a fixed value and word
	 * 2 gives the total byte size.
	 */
	private int[] headerWords = new int[3];

	/**
	 * Index into nodeStates of the cell that updateNode is currently filling.
	 */
	private int nodeIndex;

	/**
	 * Word index of the image table; image records are 8 words, so (address - imageTableBase) / 8
	 * gives an index into images.
	 */
	private int imageTableBase;
	private int dataBase;

	/**
	 * All words of the scene, with the three header words at 0 to 2 so indices match word
	 * positions in the resource.
	 */
	private int[] data;
	/**
	 * One row per root node reference; only column 0, the word address of the reference, is set,
	 * and each named entry owns a consecutive run of rows.
	 */
	private int[][] nodeRefs;
	/**
	 * Per named entry: [0] entry record address, [1] word index of its slot, [2] first nodeRefs
	 * row, [3] root count, [6] animation index starting at -1; findEntry hands out copies of these
	 * rows as draw state.
	 */
	private int[][] namedEntries;
	/**
	 * Draw state per cell, reset before each root: [0],[1] top-left position, [2],[3] values whose
	 * sign selects flips, [4] nonzero for rotation, [5] region offset, [6] fallbackRegions row or
	 * -1, [7] nonzero to skip the cell.
	 */
	private int[][] nodeStates;
	/**
	 * Per region: [0] image index, [1],[2] last drawn position, [3],[4] source x and y, [5],[6]
	 * width and height.
	 */
	private int[][] regionTable;
	/**
	 * Clip rectangles produced by region animation keys: [0] image index, [1],[2] source x and y,
	 * [3],[4] width and height; rows are filled in keyCount order during updateNode.
	 */
	private int[][] fallbackRegions;
	/**
	 * Word sizes of a child node record and of a cell record, read from the entry record at the
	 * start of each renderNodes call.
	 */
	private int childStride;
	private int cellStride;
	private int imageCount;
	private int nodeCount;
	private int nodeTable;
	/**
	 * Stack of 6-word frames, one per tree level being walked: [0],[1] accumulated x and y and [5]
	 * the hidden flag offered to children; stackTop is the word index of the next free frame.
	 */
	private int[] stateStack;
	private int stackTop;
	private int drawCount;
	/**
	 * Next free row in fallbackRegions; reset to 0 for each root.
	 */
	private int keyCount;
	private int currentOffset;
	private Image[] images; // image table
	private InputStream input;
	private DataInputStream dataStream;

	private boolean animated = false; // anim info is enabled?
	private int animCursor; // current Animation Base Point
	private int animTime; // current Animation Time
	private int offsetX; // position offsetX key
	private int offsetY; // position offsetY key
	private int alphaValue;
	private int colorValue;
	private int clipX0 = 0;
	private int clipY0 = 0;
	private int clipX1 = 0;
	private int clipY1 = 0;
	private int hasOffsetX; // flag if offset(X) present
	private int hasOffsetY; // flag if offset(Y) present
	private int hasAlpha;
	private int channelMode;

	/**
	 * Static, so the transform [0] and anchor [1] chosen by setTransform are shared by all
	 * instances and read by the very next drawRegion call.
	 */
	private static int[] drawParams = { 0, 0 };

	/**
	 * Indexed by flipX (0 or 2) + flipY (0 or 4) + rotate (0 or 1), giving the drawRegion
	 * transform for each of the 8 combinations; index 0 stays 0.
	 */
	private static final byte[] transformTable = new byte[8]; // written below
	static {
		transformTable[1] = 6;
		transformTable[2] = 2;
		transformTable[3] = 4;
		transformTable[4] = 1;
		transformTable[5] = 7;
		transformTable[6] = 3;
		transformTable[7] = 5;
	}

	public SpriteScene() {
	}

	public SpriteScene(String resourceName) {
		loadFromBytes(readResource(resourceName), 0);
	}

	/**
	 * Selects animation 0 through state[6] and returns the length stored at word 5 of the entry's
	 * animation table, which is word 5 of animation 0's 8-word record.
	 */
	public final int getAnimLength(int[] state) {
		state[6] = 0;
		int nodeOffset = state[0];
		int animOffset = dataBase + data[nodeOffset + 7] / 4;
		return data[animOffset + 5];
	}

	/**
	 * Resets to animation 0 and wraps the frame counter: with a length of 30, frame 30 is drawn
	 * but frame 31 becomes 0. Exceptions raised while drawing are caught and logged instead of
	 * reaching the caller.
	 */
	public final void draw(Graphics graphics, int[] state) {
		try {
			state[6] = 0;
			int nodeOffset = state[0];
			int animOffset = dataBase + data[nodeOffset + 7] / 4;
			if (state[7] > data[animOffset + 5])
				state[7] = 0;
			renderNodes(state, graphics);
		} catch (Exception e) {
			e.printStackTrace();
			System.out.println("draw in CSE_Core");
		}
	}

	/**
	 * Reads the header, checks its first word, then loads the whole scene into data; returns false
	 * and logs on a wrong first word or any read failure.
	 */
	private boolean readHeader(DataInputStream dataStream_) {
		try {
			dataStream = dataStream_;
			for (int wordIndex = 0; wordIndex < 3; wordIndex++) {
				headerWords[wordIndex] = dataStream.readInt();
				System.out.println(new StringBuffer(String.valueOf(wordIndex))
						.append(",")
						.append(Integer.toHexString(headerWords[wordIndex]))
						.toString());
			}
			if (headerWords[0] != 1197829425) { // magic
				dataStream.close();
				System.out.println("Wrong Word in SP_Header");
				return false;
			}

			int byteSize = headerWords[2];
			// Rounds the byte size up to whole words: 10 bytes gives 3 words.
			int wordCount = (byteSize + 3) / 4;
			data = new int[wordCount];

			// The header words were already consumed from the stream, so they are copied in rather
			// than read again.
			for (int copy = 0; copy < 3; copy++) {
				data[copy] = headerWords[copy];
			}

			for (int copy = 3; copy < wordCount; copy++) {
				data[copy] = dataStream.readInt();
			}

			return true;
		} catch (Exception e) {
			e.printStackTrace();
			System.out.println("readDInputStream()");
			return false;
		}

	}

	/**
	 * Computes nodeStates for the cell of one node, then recurses into its children in order. The
	 * parent frame on stateStack supplies the position children are relative to; when bit 19 of
	 * node word 1 is set, the node also inherits the parent's hidden flag. With animation on, each
	 * node consumes the animation record at animCursor, which the child loop advances 8 words
	 * before every child, so records follow a depth-first, parent-before-child order.
	 */
	private void updateNode(int nodeAddr) {
		int parentX = 0, parentY = 0, parentFlag = 0;
		if (stackTop > 0) { // have parent?
			int parentIndex = stackTop - 6;
			parentX = stateStack[parentIndex + 0];
			parentY = stateStack[parentIndex + 1];
			if ((data[nodeAddr + 1] & 524288) == 524288) {
				parentFlag = stateStack[parentIndex + 5];
			}
		}
		// Word 4 points to the node's cell record; dividing its distance from nodeTable by
		// cellStride gives the nodeStates index.
		currentOffset = dataBase + data[nodeAddr + 4] / 4;
		nodeIndex = (currentOffset - nodeTable) / cellStride;
		int[] dst = nodeStates[nodeIndex]; // cached ref

		int posX, posY; // computed positions
		// Animated offset keys replace the node's own x (word 8) and y (word 9) but are still
		// added to the parent position.
		if (animated) {
			applyAnimKeys(); // process CSE animation
			if (hasOffsetX == 1) {
				posX = parentX + offsetX;
			} else {
				posX = parentX + data[nodeAddr + 8];
			}
			if (hasOffsetY == 1) {
				posY = parentY + offsetY;
			} else {
				posY = parentY + data[nodeAddr + 9];
			}

			// An alpha key of 1 hides this node and offers the flag to inheriting children;
			// otherwise the node is hidden only if it inherited the flag.
			if (hasAlpha == 1) {
				if (alphaValue == 1) {
					dst[7] = 1;
					parentFlag = 1;
				} else if (parentFlag == 1) {
					dst[7] = 1;
				}
			} else if (parentFlag == 1) {
				dst[7] = 1;
			} else {
				dst[7] = 0;
			}
			// Mode 1 stores the key value as the cell's region offset; mode 2 records the keyed
			// clip rectangle, on the image of the cell's first region, as a new fallbackRegions
			// row and points the cell at it.
			if (channelMode == 1) {
				dst[5] = colorValue;
			} else if (channelMode == 2) {
				int regionList = dataBase + data[currentOffset + 5] / 4;
				int regionEntry = dataBase + data[regionList + 0] / 4;
				int imageEntry = dataBase + data[regionEntry + 1] / 4;
				int imageIdx = (imageEntry - imageTableBase) / 8;
				fallbackRegions[keyCount][0] = imageIdx;
				fallbackRegions[keyCount][1] = clipX0;
				fallbackRegions[keyCount][2] = clipY0;
				fallbackRegions[keyCount][3] = clipX1 - clipX0;
				fallbackRegions[keyCount][4] = clipY1 - clipY0;
				dst[6] = keyCount;
				keyCount++;
			} else {
				dst[5] = -1;
			}
		} else {
			posX = parentX + data[nodeAddr + 8];
			posY = parentY + data[nodeAddr + 9];
			dst[7] = 0;
		}

		// The high and low halves of word 2 are subtracted from x and y: 0x00100008 moves the
		// drawn point 16 left and 8 up, while children still use the unshifted position.
		int packedWord = data[nodeAddr + 2];
		dst[0] = posX - (packedWord >> 16 & 0xffff);
		dst[1] = posY - (packedWord & 0xffff);
		// Words 10 to 12 keep only the bits above the low 12; renderNodes looks only at the sign
		// of [2] and [3] and whether [4] is zero.
		dst[2] = data[nodeAddr + 10] >> 12;
		dst[3] = data[nodeAddr + 11] >> 12;
		dst[4] = data[nodeAddr + 12] >> 12;

		int childCount;
		// A frame is pushed only when there are children and popped after all of them, so stackTop
		// returns to its value on entry.
		if ((childCount = data[nodeAddr + 5]) > 0) { // have children
			int idx = stackTop;
			stateStack[idx + 0] = posX;
			stateStack[idx + 1] = posY;
			stateStack[idx + 5] = parentFlag;
			stackTop += 6;

			int childAddr = dataBase + data[nodeAddr + 7] / 4;
			for (int childIdx = 0; childIdx < childCount; childIdx++) {
				animCursor += 8;
				updateNode(childAddr);
				childAddr += childStride;
			}
			stackTop -= 6;
		}
	}

	/**
	 * Compares name with the entry name stored at nameIdx: the top byte of that word is the length
	 * and its lower three bytes the first characters, followed by four characters per word, high
	 * byte first.
	 */
	private boolean matchName(int nameIdx, String name) {
		// literally byte for byte
		byte[] chars = new byte[(data[nameIdx] >> 24 & 0xff) + 3];
		int charIdx = 0;
		for (int bi = 2; bi >= 0; bi--) {
			chars[charIdx++] = (byte) (data[nameIdx] >> bi * 8 & 0xff);
		}
		int thisLen = data[nameIdx] >> 24 & 0xff;
		for (int len = charIdx; len < thisLen; nameIdx++) {
			for (int bi = 3; bi >= 0; bi--) {
				chars[len++] = (byte) (data[nameIdx + 1] >> bi * 8 & 0xff);
			}
		}
		// The buffer holds up to three padding bytes past thisLen; only thisLen bytes form the
		// string.
		String extractedName = new String(chars, 0, thisLen);
		if (name.equals(extractedName))
			return true;
		else
			return false;
	}

	/**
	 * Parses a scene starting offset bytes into resourceBytes, so a scene can sit inside a larger
	 * buffer; image positions later add the same offset.
	 */
	private boolean loadFromBytes(byte[] resourceBytes, int offset) {
		InputStream byteStream = new ByteArrayInputStream(resourceBytes);
		DataInputStream dataInputStream = new DataInputStream(byteStream);
		long skipRemaining = offset;
		try {
			// skip may skip fewer bytes than asked, so it is retried until the offset is consumed,
			// for at most 1000 attempts.
			for (int skipTries = 0; skipTries < 1000; skipTries++)
				if ((skipRemaining -= dataInputStream.skip(skipRemaining)) <= 0L)
					break;
		} catch (Exception e) {
			System.out
					.println((new StringBuffer("CSE init/3 skip() Exception ="))
							.append(e).toString());
		}
		if (!readHeader(dataInputStream)) {
			System.out.println("Err in readSchData");
			return false;
		}
		try {
			dataInputStream.close();
		} catch (Exception exception1) {
		}
		// Tables are built from the byte array itself because images are decoded straight from
		// their byte positions in it.
		return initTables(resourceBytes, offset);
	}

	/**
	 * Reads a class-path resource fully in 256-byte chunks; returns null when the resource is
	 * missing or reading fails.
	 */
	private byte[] readResource(String resourceName) {
		InputStream resourceStream = getClass().getResourceAsStream(
				resourceName);
		if (resourceStream == null)
			return null;
		byte[] bytes;
		try {
			int readCount = 0;
			byte[] buffer = new byte[256];
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			while ((readCount = resourceStream.read(buffer)) >= 0)
				baos.write(buffer, 0, readCount);
			resourceStream.close();
			bytes = baos.toByteArray();
			baos.close();
		} catch (Exception err) {
			System.out.println((new StringBuffer("get_stream Exception = "))
					.append(err).toString());
			return null;
		}
		return bytes;
	}

	/**
	 * Builds all lookup tables from header words: 5 base offset, 6 entry list, 8 entry count, 10
	 * and 11 image count and table, 14 stack depth, 15 cell count, 17 total roots, 20 and 21
	 * region count and table, 23 fallback row count. Returns false if an image fails to decode.
	 */
	private boolean initTables(byte[] resourceBytes, int offset) {
		imageTableBase = 0;
		drawCount = 0;
		imageCount = 0;
		dataBase = 0;
		childStride = 0;
		cellStride = 0;
		nodeCount = 0;
		nodeTable = 0;
		stackTop = 0;
		// dataBase is the word index that all stored byte offsets are relative to.
		dataBase = data[5] / 4;
		nodeRefs = new int[data[17]][];
		int refIndex = 0;
		namedEntries = new int[data[8]][];
		int entryCount = 0;
		// Each entry slot holds one offset word followed by the packed name words read by
		// matchName and getEntryName.
		int entry = data[6] / 4; // entries...first

		for (int it = 0; it < data[8]; it++) {
			namedEntries[entryCount] = new int[8];
			entryCount++;
			namedEntries[entryCount - 1][0] = dataBase + data[entry] / 4;
			namedEntries[entryCount - 1][1] = entry;
			namedEntries[entryCount - 1][2] = refIndex;
			namedEntries[entryCount - 1][3] = data[namedEntries[entryCount - 1][0] + 4];
			namedEntries[entryCount - 1][6] = -1;

			// Root references of this entry are 4 words apart, starting at the offset in word 5 of
			// the entry record.
			int refAddr = dataBase + data[namedEntries[entryCount - 1][0] + 5] / 4;
			for (int k = 0; k < namedEntries[entryCount - 1][3]; k++) {
				nodeRefs[refIndex] = new int[6];
				nodeRefs[refIndex][0] = refAddr;
				refIndex++;
				refAddr += 4;
			}
			// Skips the offset word plus len / 4 + 1 name words: a 5-character name takes 2 words,
			// since the first name word carries the length and 3 characters.
			entry += 1 + ((data[entry + 1] >> 24 & 0xff) / 4 + 1);
		}
		// Six words per level of tree depth, sized from the header's depth word.
		stateStack = new int[data[14] * 6];
		int stateCount = data[15];
		nodeStates = new int[stateCount][];
		for (int ai = 0; ai < stateCount; ai++) {
			nodeStates[ai] = new int[8];
		}

		imageCount = data[10];
		images = new Image[imageCount];

		imageTableBase = dataBase + data[11] / 4;
		int pictureIdx = 0;
		Image bufferImg = null;
		int imageEntry = imageTableBase;
		try {
			// Word 4 of each 8-word image record is the byte position of encoded image data
			// relative to the data area, so imagePos is an absolute index into resourceBytes.
			for (int imageIdx = 0; imageIdx < imageCount; imageIdx++) {
				pictureIdx = data[imageEntry + 4];
				int imagePos = dataBase * 4 + pictureIdx + offset;
				if (resourceBytes == null) {
					System.out.println("Not implement! (1406)");
				} else {
					ByteArrayInputStream imageStream = new ByteArrayInputStream(
							resourceBytes);
					imageStream.skip(imagePos);
					bufferImg = Image.createImage(imageStream);
				}
				images[imageIdx] = bufferImg;
				imageEntry += 8;
			}
		} catch (IOException e) {
			e.printStackTrace();
			System.out
					.println((new StringBuffer(
							"Image.createImage Exception = ")).append(e)
							.toString());
			System.out
					.println((new StringBuffer(
							"Error in init: Image \u306e\u751f\u6210\u51e6\u7406: picture_pos="))
							.append(pictureIdx).toString());
			return false;
		} catch (Exception exception1) {
			exception1.printStackTrace();
			System.out
					.println((new StringBuffer(
							"Error in init: Image \u306e\u751f\u6210\u51e6\u7406: picture_pos="))
							.append(pictureIdx).toString());
			return false;
		}
		// Region records are 4 words: word 1 points to an image record, word 2 packs left (high)
		// and right (low), word 3 top and bottom. Example: word 2 = 0x00100030 gives x 16 and
		// width 32.
		int regionCount = data[20];
		int regionTableOffset = dataBase + data[21] / 4;
		regionTable = new int[regionCount][7];
		for (int ri = 0; ri < regionCount; ri++) {
			int left = data[regionTableOffset + 2] >> 16 & 0xffff;
			int top = data[regionTableOffset + 3] >> 16 & 0xffff;
			int right = data[regionTableOffset + 2] & 0xffff;
			int bottom = data[regionTableOffset + 3] & 0xffff;
			int regionImage = dataBase + data[regionTableOffset + 1] / 4;
			int regionImageIdx = (regionImage - imageTableBase) / 8;
			regionTable[ri][0] = regionImageIdx;
			regionTable[ri][1] = 0;
			regionTable[ri][2] = 0;
			regionTable[ri][3] = left;
			regionTable[ri][4] = top;
			regionTable[ri][5] = right - left;
			regionTable[ri][6] = bottom - top;
			regionTableOffset += 4;
		}
		fallbackRegions = new int[data[23]][5];
		for (int pi = 0; pi < fallbackRegions.length; pi++) {
			for (int col = 0; col < 5; col++)
				fallbackRegions[pi][col] = -1;
		}
		return true;
	}

	/**
	 * Linear search of the named entries by name; returns a new 8-word copy of the matching row,
	 * so the caller can change position, animation and frame fields without touching the table, or
	 * null when no name matches.
	 */
	public final int[] findEntry(String name) {
		for (int i = 0; i < namedEntries.length; i++) {
			int[] entry = namedEntries[i];
			int nameIdx = entry[1] + 1;
			if (matchName(nameIdx, name)) {
				int[] entryCopy = new int[8];
				entryCopy[7] = -1;
				for (int j = 0; j < 8; j++)
					entryCopy[j] = entry[j];
				return entryCopy;
			}
		}
		return null;
	}

	public final int getEntryCount() {
		return data[8];
	}

	/**
	 * Walks the entry list to the requested slot and unpacks its name in the layout matchName
	 * reads; entryIndex must be below getEntryCount, as nothing checks it.
	 */
	public final String getEntryName(int entryIndex) {
		int entryOffset = data[6] / 4;
		// Slot size in words is (len + 8) rounded down to a multiple of 4, divided by 4: for len
		// 5, 13 becomes 12, so 3 words.
		for (int i = 0; i < entryIndex; i++)
			entryOffset += (((data[entryOffset + 1] >> 24 & 0xff) + 4 + 1 + 3) & ~3) / 4;

		int nameLength = data[entryOffset + 1] >> 24 & 0xff;
		byte[] nameBytes = new byte[nameLength + 4];
		entryOffset++;
		nameBytes[0] = (byte) (data[entryOffset] >> 16 & 0xff);
		nameBytes[1] = (byte) (data[entryOffset] >> 8 & 0xff);
		nameBytes[2] = (byte) (data[entryOffset] & 0xff);
		entryOffset++;
		// Copies four bytes per word, so up to three extra bytes may land in the buffer's padding;
		// the string uses only nameLength of them.
		int bi = 3;
		while (bi < nameLength) {
			nameBytes[bi++] = (byte) (data[entryOffset] >> 24 & 0xff);
			nameBytes[bi++] = (byte) (data[entryOffset] >> 16 & 0xff);
			nameBytes[bi++] = (byte) (data[entryOffset] >> 8 & 0xff);
			nameBytes[bi++] = (byte) (data[entryOffset] & 0xff);
			entryOffset++;
		}
		return new String(nameBytes, 0, nameLength);
	}

	/**
	 * Evaluates every channel of the animation record at animCursor for time animTime and leaves
	 * the results in the offset, alpha, colour and clip fields that updateNode reads right after.
	 * Channels are 4 words: type, key count, key table offset, flags; keys are 4 words with the
	 * time in the high half and the interpolation type in the low half of word 0, and the value in
	 * word 1. All outputs are cleared first so an absent channel leaves its flag at 0.
	 */
	private void applyAnimKeys() {
		int channelCount = data[animCursor + 1];
		int channelBase = dataBase + data[animCursor + 2] / 4;

		offsetX = 0;
		offsetY = 0;
		alphaValue = 0;
		colorValue = 0;
		clipX0 = 0;
		clipY0 = 0;
		clipX1 = 0;
		clipY1 = 0;
		hasOffsetX = 0;
		hasOffsetY = 0;
		hasAlpha = 0;
		channelMode = 0;
		for (int chIndex = 0; chIndex < channelCount; chIndex++) {
			int keysCount = data[channelBase + 1];
			int keysBase = dataBase + data[channelBase + 2] / 4;
			int prevValue = 0, value = 0;
			int prevTime = -1, keyType = -1, prevType = -1;
			int channelType = data[channelBase + 0];
			int channelTime = animTime;
			// Flag bit 0 loops the channel: with the first key at 10, the last at 30 and animTime
			// 45, the time used is 10 + 45 % 20 = 15.
			if ((data[channelBase + 3] & 1) == 1) {
				// looping channel: wrap the time into the key range
				int tailKey = data[keysBase + 4 * (keysCount - 1) + 0] >> 16 & 0xffff;
				int headKey = data[keysBase + 0] >> 16 & 0xffff;
				channelTime = headKey + (animTime % (tailKey - headKey));
			}
			// Types 0 and 1 key x and y offsets, 5 the alpha value, 7 the colour or clip region;
			// other types are ignored.
			switch (channelType) {
			case 0:
			case 1: {
				int result = 0;
				int found = 0;
				for (int k = 0; k < keysCount; k++) {
					int keyTime = data[keysBase + 0] >> 16 & 0xffff;
					int interp = data[keysBase + 0] & 0xffff;
					value = data[keysBase + 1];
					// The loop stops at the first key at or after the channel time and decides
					// from it and the previous key.
					if (channelTime < keyTime) {
						if (prevTime == -1) {
							if (interp != 1 && interp != 0)
								break;
							result = value;
							found = 1;
							break;
						}
						// Between two keys the previous key's type decides: type 1 interpolates
						// linearly, so value 10 at time 0 and 30 at time 10 give 20 at time 5;
						// type 0 holds the previous value.
						if (prevTime < channelTime) {
							if (prevType == 1) {
								/* LINEAR */
								result = (value - prevValue)
										* (channelTime - prevTime)
										/ (keyTime - prevTime) + prevValue;
								found = 1;
								break;
							}
							if (prevType == 0) {
								/* HOLD */
								result = prevValue;
								found = 1;
							}
							break;
						}
						System.out
								.println("in setAnimKey : Error no1 \u3053\u3053\u306b\u306f\u6765\u306a\u3044\u306f\u305a");
					} else if (channelTime == keyTime) {
						if (interp != 1 && interp != 0)
							break;
						result = value;
						found = 1;
						break;
					}

					prevTime = keyTime;
					prevType = interp;
					prevValue = value;
					keysBase += 4;
				}
				// Past the last key, or when no rule applied, the last value read is used.
				if (found == 0) {
					result = value;
				}

				if (channelType == 0) {
					offsetX = result;
					hasOffsetX = 1;
					break;
				}
				offsetY = result;
				hasOffsetY = 1;
				break;
			}
			case 5:
				for (int k1 = 0; k1 < keysCount; k1++) {
					int keyTime = data[keysBase + 0] >> 16 & 0xffff;
					// Alpha keys use only the low byte and never interpolate: the earlier key's
					// value holds until the next key's time.
					value = data[keysBase + 1] & 0xff;
					if (channelTime < keyTime) {
						if (prevTime == -1) {
							alphaValue = value;
							hasAlpha = 1;
							break;
						}
						if (prevTime < channelTime) {
							alphaValue = prevValue;
							hasAlpha = 1;
							break;
						}
					} else if (channelTime == keyTime) {
						alphaValue = value;
						hasAlpha = 1;
						break;
					}
					prevTime = keyTime;
					prevValue = value;
					keysBase += 4;
				}

				if (hasAlpha == 0) {
					alphaValue = value;
					hasAlpha = 1;
				}
				break;
			case 7:
				for (int it = 0; it < keysCount; it++) {
					int keyTime = data[keysBase + 0] >> 16 & 0xffff;
					// Here the current key's type, not the previous one's, picks between colour
					// (0) and region (1) handling.
					keyType = data[keysBase + 0] & 0xffff;
					value = data[keysBase + 1];
					if (channelTime < keyTime) {
						if (prevTime == -1) {
							if (keyType == 0) {
								colorValue = value;
								channelMode = 1;
								break;
							}
							if (keyType == 1) {
								// A region key's value indexes the cell's region list; that
								// region's packed corners become the clip rectangle.
								int regionList = dataBase + data[currentOffset + 5] / 4;
								int regionRef = regionList + value;
								int region = dataBase + data[regionRef + 0] / 4;
								clipX0 = data[region + 2] >> 16 & 0xffff;
								clipY0 = data[region + 3] >> 16 & 0xffff;
								clipX1 = data[region + 2] & 0xffff;
								clipY1 = data[region + 3] & 0xffff;
								channelMode = 2;
							}
						} else {
							if (prevTime < channelTime) {
								if (keyType == 0) {
									colorValue = prevValue;
									channelMode = 1;
									break;
								}
								// Between two region keys each clip corner is interpolated
								// linearly from the earlier region to the later one.
								if (keyType == 1) {
									int regionList = dataBase + data[currentOffset + 5] / 4;
									int fromRegion = dataBase + data[regionList + prevValue + 0] / 4;
									int toRegion = dataBase + data[regionList + value + 0] / 4;
									int fromX0 = data[fromRegion + 2] >> 16 & 0xffff;
									int fromY0 = data[fromRegion + 3] >> 16 & 0xffff;
									int fromX1 = data[fromRegion + 2] & 0xffff;
									int fromY1 = data[fromRegion + 3] & 0xffff;
									int toX0 = data[toRegion + 2] >> 16 & 0xffff;
									int toY0 = data[toRegion + 3] >> 16 & 0xffff;
									int toX1 = data[toRegion + 2] & 0xffff;
									int toY1 = data[toRegion + 3] & 0xffff;
									clipX0 = (toX0 - fromX0) * (channelTime - prevTime)
											/ (keyTime - prevTime) + fromX0;
									clipY0 = (toY0 - fromY0) * (channelTime - prevTime)
											/ (keyTime - prevTime) + fromY0;
									clipX1 = (toX1 - fromX1) * (channelTime - prevTime)
											/ (keyTime - prevTime) + fromX1;
									clipY1 = (toY1 - fromY1) * (channelTime - prevTime)
											/ (keyTime - prevTime) + fromY1;
									channelMode = 2;
								}
								break;
							}
							System.out
									.println("in setAnimKey : Error no2 \u3053\u3053\u306b\u306f\u6765\u306a\u3044\u306f\u305a");
						}
					} else if (channelTime == keyTime) {
						if (keyType == 0) {
							colorValue = value;
							channelMode = 1;
							break;
						}
						if (keyType == 1) {
							int regionList = dataBase + data[currentOffset + 5] / 4;
							int regionRef = regionList + value;
							int region = dataBase + data[regionRef + 0] / 4;
							clipX0 = data[region + 2] >> 16 & 0xffff;
							clipY0 = data[region + 3] >> 16 & 0xffff;
							clipX1 = data[region + 2] & 0xffff;
							clipY1 = data[region + 3] & 0xffff;
							channelMode = 2;
						}
						break;
					}
					prevTime = keyTime;
					prevValue = value;
					keysBase += 4;
				}
				// When no key matched, the last key read is applied using its own type.
				if (channelMode == 0) {
					if (keyType == 0) {
						colorValue = value;
						channelMode = 1;
						break;
					}
					if (keyType == 1) {
						int regionList = dataBase + data[currentOffset + 5] / 4;
						int regionRef = regionList + value;
						int region = dataBase + data[regionRef + 0] / 4;
						clipX0 = data[region + 2] >> 16 & 0xffff;
						clipY0 = data[region + 3] >> 16 & 0xffff;
						clipX1 = data[region + 2] & 0xffff;
						clipY1 = data[region + 3] & 0xffff;
						channelMode = 2;
					}
				}
				break;
			default:
				break;
			}
			channelBase += 4;
		}
	}

	/**
	 * Draws one entry for one frame. For each root it resets nodeStates, pushes the state's
	 * position as the root frame, lets updateNode fill the states of the whole tree, then visits
	 * cells in table order and draws those whose type nibble is 1 and that are not hidden. With
	 * animation on, the entry needs one animation record per root, each matching its root's node
	 * count, or drawing stops.
	 */
	private void renderNodes(int[] state, Graphics graphics) {
		keyCount = 0;

		int entryAddr = state[0];
		// Strides are per entry, so they must be set before updateNode uses them.
		cellStride = data[entryAddr + 11] / 4;
		childStride = data[entryAddr + 9] / 4;

		int firstRef = state[2];
		int refCount = state[3];
		animTime = state[7];

		int animIndex = state[6];

		// Animation applies only for an index from 0 up to the value in entry word 6.
		if (animIndex <= data[entryAddr + 6] && animIndex != -1) {
			animated = true;
		} else {
			animated = false;
		}

		int animInfo = 0;
		if (animated) {
			int animTable = dataBase + data[entryAddr + 7] / 4;
			// Animation records are 8 words; word 1 is the root count and word 2 the offset of
			// per-root info, which advances 4 words per root below.
			int animEntry = animTable + animIndex * 8;
			int animNodeCount = data[animEntry + 1];

			if (animNodeCount != refCount) {
				System.out
						.println("in render() AnimationInfo\u306e\u6570\u3068 NodeInfo\u306e\u6570\u304c\u7570\u306a\u308b!!");
				System.out
						.println((new StringBuffer(
								"AnimationInfo\u306e\u6570="))
								.append(data[animEntry + 1]).toString());
				System.out.println((new StringBuffer("NodeInfo\u306e\u6570="))
						.append(refCount).toString());
				return;
			}

			animInfo = dataBase + data[animEntry + 2] / 4;
		}

		for (int refIdx = firstRef; refIdx < firstRef + refCount; refIdx++) {
			// Cells not reached by updateNode keep these defaults: origin, no flips, no rotation,
			// no region override, no fallback row, visible.
			for (int stateIdx = 0; stateIdx < nodeStates.length; stateIdx++) {
				nodeStates[stateIdx][0] = 0;
				nodeStates[stateIdx][1] = 0;
				nodeStates[stateIdx][2] = 1;
				nodeStates[stateIdx][3] = 1;
				nodeStates[stateIdx][4] = 0;
				nodeStates[stateIdx][5] = -1;
				nodeStates[stateIdx][6] = -1;
				nodeStates[stateIdx][7] = 0;
			}
			offsetX = 0;
			offsetY = 0;
			alphaValue = 0;
			colorValue = 0;

			int[] rootRef = nodeRefs[refIdx];
			stackTop = 0;

			if (animated) {
				int rootNode = rootRef[0];
				if (data[animInfo + 1] != data[rootNode + 0]) {
					System.out.println("in render: Error Animation No1 ");
					return;
				}
				animCursor = dataBase + data[animInfo + 2] / 4;
			}

			// rootRef[1] and [2] are never written in this class, so the root starts at the
			// state's position alone.
			stateStack[stackTop + 0] = state[4] + rootRef[1];
			stateStack[stackTop + 1] = state[5] + rootRef[2];
			stackTop += 6;

			int rootNode = rootRef[0];

			int nodes = dataBase + data[rootNode + 1] / 4;
			nodeTable = dataBase + data[rootNode + 2] / 4;
			nodeCount = data[rootNode + 0];
			keyCount = 0;

			updateNode(nodes);

			int cell = nodeTable;
			int regionBase = dataBase + data[21] / 4;
			int regionIdx = 0, fallbackIdx = 0;
			drawCount = 0;

			for (int nodeIdx = 0; nodeIdx < nodeCount; nodeIdx++) {
				int[] nodeState = nodeStates[nodeIdx];
				// Only cells whose word 1 has 1 in its top nibble are drawn; every cell still
				// steps by cellStride.
				if ((data[cell + 1] & 0xf0000000) != 0x10000000
						|| nodeState[7] != 0) {
					cell += cellStride;
				} else {
					int regionOffset = nodeState[5];
					// A region offset of -1 means a solid rectangle: word 6 packs width and
					// height, word 7 the colour; the clip is then reset to a fixed 320 by 320
					// area.
					if (data[cell + 5] == -1) {
						int fillWidth = data[cell + 6] >> 16 & 0xffff;
						int fillHeight = data[cell + 6] & 0xffff;
						graphics.setColor(data[cell + 7]);
						graphics.setClip(nodeState[0], nodeState[1], fillWidth, fillHeight);
						graphics.fillRect(nodeState[0], nodeState[1], fillWidth, fillHeight);
						graphics.setClip(0, 0, 320, 320);
					} else {
						int regionList = dataBase + data[cell + 5] / 4;
						int firstRegion = dataBase + data[regionList + 0] / 4;
						// Negative scale values and nonzero rotation map to 2, 4 and 1 so their
						// sum indexes transformTable.
						int flipX = nodeState[2] < 0 ? 2 : 0;
						int flipY = nodeState[3] < 0 ? 4 : 0;
						int rotate = nodeState[4] != 0 ? 1 : 0;
						setTransform(flipX, flipY, rotate);
						// Without a keyed clip the cell's first region is drawn, or the region at
						// offset nodeState[5] in its list; region records are 4 words, hence the
						// division by 4.
						if (nodeState[6] == -1) {
							regionIdx = (firstRegion - regionBase) / 4;
							if (regionOffset != -1) {
								int region = dataBase + data[regionList + regionOffset + 0] / 4;
								regionIdx = (region - regionBase) / 4;
							}
							int imageIdx = regionTable[regionIdx][0];
							Image image = images[imageIdx];
							regionTable[regionIdx][1] = nodeState[0];
							regionTable[regionIdx][2] = nodeState[1];
							drawCount++;
							graphics.drawRegion(image, regionTable[regionIdx][3],
									regionTable[regionIdx][4],
									regionTable[regionIdx][5],
									regionTable[regionIdx][6], drawParams[0],
									regionTable[regionIdx][1],
									regionTable[regionIdx][2], drawParams[1]);
						} else {
							// Cells with a keyed clip consume fallbackRegions rows in order, one
							// row per such cell.
							regionTable[regionIdx][1] = nodeState[0];
							regionTable[regionIdx][2] = nodeState[1];
							graphics.drawRegion(images[fallbackRegions[fallbackIdx][0]],
									fallbackRegions[fallbackIdx][1],
									fallbackRegions[fallbackIdx][2],
									fallbackRegions[fallbackIdx][3],
									fallbackRegions[fallbackIdx][4], drawParams[0],
									regionTable[regionIdx][1],
									regionTable[regionIdx][2], drawParams[1]);

							fallbackIdx++;
						}
					}
					cell += cellStride;
				}
			}

			// Moves to the next root's animation info, 4 words on.
			if (animated)
				animInfo += 4;
		}

	}

	/**
	 * Picks the transform from the flip and rotate flags and an anchor on the corner matching the
	 * flips: horizontal flip anchors right, vertical flip bottom, so (2, 4, 0) gives index 6 and
	 * BOTTOM | RIGHT.
	 */
	private static void setTransform(int flipX, int flipY, int rotate) {
		drawParams[0] = transformTable[flipX + flipY + rotate];
		if (flipX > 0) {
			if (flipY > 0) {
				drawParams[1] = Graphics.BOTTOM | Graphics.RIGHT;
			} else {
				drawParams[1] = Graphics.TOP | Graphics.RIGHT;
			}
		} else if (flipY > 0) {
			drawParams[1] = Graphics.BOTTOM | Graphics.LEFT;
		} else {
			drawParams[1] = Graphics.TOP | Graphics.LEFT;
		}
	}
}
