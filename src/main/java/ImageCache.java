/*
 * Holds one large mutable record: parallel per-slot buffers, offset and index arrays, vectors of
 * encoded image bytes beside decoded Image objects, and several flag bytes tested through
 * StringUtil.hasFlag. Capacity is grown on demand by ensureSlots, growArrays and appendShort. They
 * allocate larger arrays, fill them with a default, and copy the old contents to the front. reset
 * puts most of these fields back to their starting values. However, a record whose
 * StringUtil.getCacheId is 999 is left untouched by reset(false), releaseImages and
 * releaseVectors. getImage decodes images lazily from imageData and falls back to
 * StringUtil.placeholderImage.
 */
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class ImageCache {
	String name;
	byte[] title;

	boolean loaded;
	byte flagBits;
	Descriptor descriptor;

	byte state;

	int frameCount;
	int cursor, index;
	int lastIndex;
	int position;

	short mode;
	short prevMode;

	byte status;
	int bgColor;
	int version;

	ByteStream outStream;
	byte[] outData;
	ByteStream outStream2;
	byte[] outData2;

	short sizeCount;
	short sizeMarker;

	byte[] byteBufA, byteBufB;
	short[] shortBufA;
	int[] intBufA;
	short[] shortBufB;

	int[] intBufB;
	short[] shortBufC;
	int[] intBufC;

	int[] intBufD;
	short[] shortBufD;
	short[] shortBufE;
	short[] shortBufF;

	public Hashtable resources;
	public Hashtable resourcesBackup;

	short firstIndex;
	short[] slotIndices;
	Object[] slotValues;

	short minCapacity;
	short lastSlot;

	int[] offsetsA;
	int[] offsetsB;
	short[] offsetsC;

	short offsetCount;
	short offsetBase;

	Vector imageData;
	Vector images;
	Vector extraVector;

	short[] indexArray;
	short[] indexArrayB;

	Vector pendingList;
	byte[] pendingBytes;
	byte pendingFlag;

	byte releaseFlags;

	short nextId;
	byte ownerFlags;
	Vector vectorA, frames;

	byte mask;
	byte defaultMode;
	byte defaultSetting;

	short[] shortTable;
	short[] bounds;

	Sprite2 handler;
	public Vector listeners;

	public int maxSize;
	public short pivotX, pivotY;
	public int rotation;
	public short spanA, spanB, spanC;
	public Vector events;
	public Vector overlays;
	public Image icon;
	public byte[] iconData;
	public Vector imageLoaders;

	int scrollY, targetScrollY, height, font, pivotOffset, jumpTarget = -1;
	byte repaintFlags, tabFocus;
	short layoutAnchor = -1;
	short[] viewSize, colorIndex, pivotWidths;
	int[] rowColors, pivotHeights;
	Vector texts;

	/**
	 * Sets the same starting values that reset later restores for most fields. However, state
	 * starts at exactly 2, whereas reset only ORs in bit 2.
	 */
	public ImageCache() {
		this.name = null;
		this.title = null;

		this.loaded = false;
		this.flagBits = 0;
		this.descriptor = null;

		this.state = 2;

		this.frameCount = 0;
		this.cursor = this.index = 0;
		this.lastIndex = -1;
		this.position = 0;

		this.mode = -1;
		this.prevMode = -1;

		this.status = 0;
		bgColor = 0xBBFFFFFF;
		this.version = 0;
		this.outStream = null;
		this.outData = null;
		this.outStream2 = null;
		this.outData2 = null;
		this.sizeCount = 0;
		this.sizeMarker = -1;
		byteBufA = byteBufB = null;
		this.shortBufA = null;
		this.intBufA = null;
		this.shortBufB = null;

		this.intBufB = null;
		this.shortBufC = null;
		this.intBufC = null;
		this.intBufD = null;
		this.shortBufD = null;
		this.shortBufE = null;
		this.shortBufF = null;
		resources = new Hashtable();
		resourcesBackup = null;
		this.firstIndex = -1;
		this.slotIndices = new short[10];
		this.slotValues = new Object[10];
		this.minCapacity = 0;
		this.lastSlot = -1;

		this.offsetsA = null;
		this.offsetsB = null;
		this.offsetsC = null;
		this.offsetCount = 0;
		this.offsetBase = 0;
		this.imageData = null;
		this.images = null;
		this.extraVector = null;
		this.indexArray = null;
		this.indexArrayB = null;
		this.pendingList = null;
		this.pendingBytes = null;
		this.pendingFlag = 0;
		this.releaseFlags = 0;
		this.nextId = 0;
		this.ownerFlags = 0;
		this.vectorA = null;
		this.frames = null;
		this.mask = 0;
		this.defaultMode = 3;
		// Is 0 when BrowserConfig reports images enabled, and 1 otherwise.
		this.defaultSetting = (byte) (BrowserConfig.imagesEnabled() ? 0 : 1);
		this.shortTable = null;
		this.bounds = null;
		this.handler = null;
		this.listeners = null;
		this.maxSize = -1;
		this.pivotX = this.pivotY = -1;
		this.rotation = 0;
		this.spanA = this.spanB = this.spanC = -1;

		this.events = new Vector();
		this.overlays = null;
		this.icon = null;
		this.iconData = null;
		this.imageLoaders = null;
	}

	/**
	 * Allocates the pair on the first call and overwrites it in place on later calls. Both values
	 * are narrowed to short.
	 */
	public final void setBounds(final int x, final int y) {
		if (this.bounds == null)
			this.bounds = new short[] { (short) x, (short) y };
		else {
			this.bounds[0] = (short) x;
			this.bounds[1] = (short) y;
		}
	}

	public final boolean hasTabBar() {
		// Needs ownerFlags bit 1, the same bit isPaused tests, plus a non-empty frames vector.
		return this.isPaused() && this.frames != null && !this.frames.isEmpty();
	}

	public final boolean showsTabBar() {
		// Is false until setBounds has stored a positive y value, and is always false while nextId
		// is 1023.
		return this.nextId != 1023 && this.bounds != null && this.bounds[1] > 0;
	}

	public final boolean canScrollTabs() {
		return this.hasTabBar();
	}

	// a modal list wraps its focus around; one without a focusable element has nothing to wrap to
	public final boolean wrapsSelection() {
		// The nextId test sits in the loop condition, so for any other nextId the body never runs
		// and the method returns false.
		for (int i = 0; this.nextId == 1023 && i < this.sizeCount; ++i) {
			if (StringUtil.isFocusable(this.byteBufA[i], this.byteBufB[i])) {
				return true;
			}
		}
		return false;
	}

	public final void addFlag(final int i) {
		// ORs bits into flagBits without clearing any. Bit 4 is the one isCached reads.
		this.flagBits |= i;
	}

	public final boolean isCached() {
		return StringUtil.hasFlag(this.flagBits, 4);
	}

	/**
	 * ownerFlags uses bit 1 for isPaused, 2 for hasOwner, 4 for isRepeating and 8 for isFinished.
	 */
	public final boolean isPaused() {
		return StringUtil.hasFlag(this.ownerFlags, 1);
	}

	public final boolean hasMultipleFrames() {
		return this.frames != null && this.frames.size() > 1;
	}

	public final boolean hasOwner() {
		return StringUtil.hasFlag(this.ownerFlags, 2) && this.handler != null;
	}

	public final boolean isRepeating() {
		return StringUtil.hasFlag(this.ownerFlags, 4);
	}

	public final boolean isFinished() {
		return StringUtil.hasFlag(this.ownerFlags, 8);
	}

	/**
	 * Links both ways: sets owner bit 2 here and points the handler's imageCache back at this
	 * record. hasOwner then needs both the bit and a non-null handler.
	 */
	public final void setHandler(final Sprite2 handler) {
		this.ownerFlags |= 2;
		this.handler = handler;
		this.handler.imageCache = this;
	}

	/**
	 * With status bit 1 set, each stream is copied out with toByteArray, closed and dropped. An
	 * exception on the first stream skips the second one, and the exception is discarded.
	 */
	public final void flushStreams() {
		if (StringUtil.hasFlag(this.status, 1))
			try {
				if (this.outStream != null) {
					this.outData = this.outStream.toByteArray();
					this.outStream.close();
					this.outStream = null;
				}
				if (this.outStream2 != null) {
					this.outData2 = this.outStream2.toByteArray();
					this.outStream2.close();
					this.outStream2 = null;
				}
			} catch (final Exception exception) {
				/**
				 * ignored
				 */
			}
		else {
			// Without status bit 1, the data fields take each stream's getBuffer result and the
			// streams stay open.
			if (this.outStream != null)
				this.outData = this.outStream.getBuffer();
			if (this.outStream2 != null)
				this.outData2 = this.outStream2.getBuffer();
		}
	}

	/**
	 * Returns without change when i does not exceed minCapacity. Otherwise the three offset arrays
	 * are replaced by arrays of length i, with the new slots filled with -1.
	 */
	public final void growArrays(final int i) {
		if (i <= this.minCapacity)
			return;
		this.offsetsA = newIntArray(this.offsetsA, i, -1);
		this.offsetsB = newIntArray(this.offsetsB, i, -1);
		this.offsetsC = newShortArray(this.offsetsC, i, -1);
		System.gc();
	}

	/**
	 * Any other object type, including null, gives null. Copying min(i, length) elements lets the
	 * array shrink as well as grow; for example, an int[8] resized to 5 keeps its first five
	 * values.
	 */
	static final Object resizeArray(final Object object, final int i, int fill) {
		Object resized = null;
		if (object instanceof byte[])
			resized = new byte[i];
		else if (object instanceof short[])
			resized = new short[i];
		else if (object instanceof int[])
			resized = new int[i];
		else if (object instanceof long[])
			resized = new long[i];
		if (resized == null)
			return null;
		int length = object instanceof byte[] ? ((byte[]) object).length : object instanceof short[] ? ((short[]) object).length
				: object instanceof int[] ? ((int[]) object).length : ((long[]) object).length;
		try {
			// If the copy fails, the trace is printed and the new, still zero-filled array is
			// returned.
			System.arraycopy(object, 0, resized, 0, Math.min(i, length));
		} catch (Exception exception) {
			exception.printStackTrace();
		}
		return resized;
	}

	private static int[] newIntArray(final int[] ints, final int i, final int fill) {
		final int[] result;
		// Every slot is set to -1 before the old values are copied into the front.
		StringUtil.fillInts(result = new int[i], -1);
		if (ints != null)
			System.arraycopy(ints, 0, result, 0, ints.length);
		return result;
	}

	public static final short[] newShortArray(final short[] shorts, final int i, final int fill) {
		final short[] result = new short[i];
		// New Java arrays already hold zeros, so filling is skipped when the fill value is 0.
		if (fill != 0)
			StringUtil.fillShorts(result, (short) fill);
		if (shorts != null)
			System.arraycopy(shorts, 0, result, 0, shorts.length);
		return result;
	}

	private static byte[] newByteArray(final byte[] bytes, final int i, final byte fill) {
		final byte[] result;
		StringUtil.fillBytes(result = new byte[i], (byte) -1);
		if (bytes != null)
			System.arraycopy(bytes, 0, result, 0, bytes.length);
		return result;
	}

	/**
	 * Returns early when i does not exceed sizeCount. Otherwise all twelve per-slot arrays grow to
	 * i entries together so that they stay index-aligned, and System.gc is asked to reclaim the
	 * arrays they replace.
	 */
	public final void ensureSlots(final int i) {
		if (i <= this.sizeCount)
			return;
		this.byteBufA = newByteArray(this.byteBufA, i, (byte) -1);
		this.byteBufB = newByteArray(this.byteBufB, i, (byte) -1);
		this.shortBufA = newShortArray(this.shortBufA, i, -1);
		this.intBufA = newIntArray(this.intBufA, i, -1);
		this.shortBufB = newShortArray(this.shortBufB, i, -1);

		this.intBufB = newIntArray(this.intBufB, i, -1);
		this.shortBufC = newShortArray(this.shortBufC, i, -1);
		this.intBufC = newIntArray(this.intBufC, i, -1);
		this.intBufD = newIntArray(this.intBufD, i, -1);
		this.shortBufD = newShortArray(this.shortBufD, i, -1);
		this.shortBufE = newShortArray(this.shortBufE, i, -1);
		// This is the only per-slot array whose new entries start at 0 instead of -1.
		this.shortBufF = newShortArray(this.shortBufF, i, 0);
		System.gc();
	}

	/**
	 * Needs indexArrayB and indexArray to be non-null, and reset sets both to null.
	 */
	public final void appendShort(final int i) {
		// Both arrays double together when the count reaches indexArrayB's length. For example,
		// with length 8 and offsetCount 8, both grow to 16, the value lands at index 8, and
		// offsetCount becomes 9.
		if (this.offsetCount == this.indexArrayB.length) {
			this.indexArrayB = newShortArray(this.indexArrayB, this.indexArrayB.length << 1, -1);
			this.indexArray = newShortArray(this.indexArray, this.indexArray.length << 1, -1);
		}
		this.indexArrayB[this.offsetCount++] = (short) i;
	}

	/**
	 * Leaves a record with cache id 999 untouched. The bool argument is not read.
	 */
	public final void releaseImages(final boolean bool) {
		if (StringUtil.getCacheId(this) == 999)
			return;
		this.icon = null;
		this.iconData = null;
		// Elements are set to null but the vector keeps its size, so indices still line up with
		// imageData and getImage can decode again.
		clearVector(this.images);
	}

	/**
	 * Bit 2 of releaseFlags makes this a single release: once it is set, later calls do nothing,
	 * and reset does not clear it.
	 */
	public final void releaseVectors(final boolean bool) {
		if (StringUtil.hasFlag(this.releaseFlags, 2)) {

		} else if (StringUtil.getCacheId(this) == 999) {

		} else {
			this.releaseFlags |= 2;
			clearVector(this.imageData);

		}
	}

	private static void clearVector(final Vector vector) {
		if (vector != null && vector.size() != 0) {
			final int size = vector.size();
			for (int i = 0; i < size; i++)
				vector.setElementAt(null, i);
		}
	}

	/**
	 * Passing true resets even a record with cache id 999. The return value is -1 when the reset
	 * is skipped and 0 when it runs.
	 */
	public final int reset(final boolean bool) {
		if (!bool && StringUtil.getCacheId(this) == 999)
			return -1;
		this.name = null;
		this.title = null;
		this.loaded = false;
		this.position = 0;
		this.mode = -1;
		bgColor = 0xBBFFFFFF;
		this.version = 0;

		// If close throws, the assignment after it is skipped, so the stream reference stays set
		// and only the data field is cleared.
		if (this.outStream != null) {
			try {
				this.outStream.close();
				this.outStream = null;
			} catch (Exception exception) {
			}
		}
		this.outData = null;
		if (this.outStream2 != null) {
			try {
				this.outStream2.close();
				this.outStream2 = null;
			} catch (Exception exception) {
			}
		}
		this.outData2 = null;
		this.sizeCount = 0;
		this.sizeMarker = -1;
		this.byteBufB = this.byteBufA = null;
		this.shortBufA = null;
		this.intBufA = null;
		this.shortBufB = null;
		this.intBufB = null;
		this.shortBufC = null;
		this.intBufC = null;
		this.intBufD = null;
		this.shortBufD = null;
		this.shortBufE = null;
		this.shortBufF = null;
		this.firstIndex = -1;
		this.slotIndices = null;
		this.slotIndices = new short[10];
		this.slotValues = null;
		this.slotValues = new Object[10];
		this.minCapacity = 0;
		this.lastSlot = -1;
		this.offsetsA = null;
		this.offsetsB = null;
		this.offsetsC = null;
		this.offsetCount = 0;
		this.offsetBase = 0;
		this.texts = null;
		this.rowColors = this.pivotHeights = null;
		this.colorIndex = this.pivotWidths = null;
		// These release calls run before images and imageData are nulled, so the elements inside
		// the existing vectors are cleared first.
		this.releaseImages(false);
		this.releaseVectors(false);
		this.images = null;
		this.imageData = null;
		this.extraVector = null;
		this.indexArrayB = null;
		this.indexArray = null;
		this.pendingList = null;
		this.pendingBytes = null;
		this.vectorA = null;
		this.listeners = null;
		this.status = (byte) 0;
		this.events = null;
		this.events = new Vector();
		this.overlays = null;
		// resources is public, so clearing the old table empties it for any other holder before a
		// fresh table replaces it.
		this.resources.clear();
		this.resources = new Hashtable();
		this.index = this.cursor = 0;
		// mode was set to -1 earlier in this method, so prevMode also becomes -1.
		this.prevMode = this.mode;
		// Sets bit 2 but keeps any other state bits, unlike the constructor's plain assignment of
		// 2.
		this.state |= 2;
		this.icon = null;
		this.iconData = null;
		if (this.imageLoaders != null) {
			this.imageLoaders.removeAllElements();
			this.imageLoaders = null;
		}
		StringUtil.flushCaches();
		return 0;
	}

	public final void setName(final String string) {
		this.name = string;
		if (this.descriptor != null)
			this.descriptor.name = this.name;
	}

	/**
	 * An already decoded Image at i is returned directly. Otherwise the bytes at i are decoded
	 * each time, and the result is not stored back into images.
	 */
	public final Image getImage(final int i) {
		Image image = null;
		try {
			if ((image = (Image) this.images.elementAt(i)) == null) {
				byte[] bytes;
				if ((bytes = (byte[]) this.imageData.elementAt(i)) != null)
					try {
						image = Image.createImage(bytes, 0, bytes.length);
					} catch (Exception exception) {
						// Bytes that fail to decode are dropped, so later calls for this index go
						// straight to the placeholder.
						this.imageData.setElementAt(null, i);
					}
			}
		} catch (Throwable throwable) {
			/**
			 * ignored
			 */
		}
		// Also reached when a vector is null or i is out of range, because the outer catch
		// swallows that Throwable.
		if (image == null)
			return StringUtil.placeholderImage;
		return image;
	}
}
