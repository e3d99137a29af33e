package com.fs.arpg;

/**
 * Big-endian reader over a byte array held in memory. Strings use the encoding of
 * DataInputStream.readUTF: an unsigned short byte length, then modified UTF-8.
 */
public final class DataReader {
	public byte[] data;
	public int position;

	public DataReader() {
	}

	public DataReader(byte[] data) {
		setData(data);
	}

	// Starts reading the given array from its first byte.
	public final void setData(byte[] data) {
		this.data = data;
		this.position = 0;
	}

	public final byte readByte() {
		return data[position++];
	}

	public final boolean readBoolean() {
		return data[position++] != 0;
	}

	public final short readShort() {
		// Bytes are masked to stop sign extension; 0x01 0x02 gives 258, 0xff 0x80 gives -128.
		return (short) (((data[position++] & 0xff) << 8) | (data[position++] & 0xff));
	}

	public final int readInt() {
		return ((data[position++] & 0xff) << 24) | ((data[position++] & 0xff) << 16)
				| ((data[position++] & 0xff) << 8) | (data[position++] & 0xff);
	}

	public final String readString() {
		// Length is unsigned, up to 65535 bytes; end is an absolute position.
		int end = (readShort() & 0xffff) + position;
		StringBuffer sb = new StringBuffer();
		while (position < end) {
			int c = data[position++] & 0xff;
			// Three-byte form for leads 0xe0 and up, two-byte for 0xc0 and up; any other byte is
			// one char.
			if (c >= 0xe0) {
				c = ((c & 0x0f) << 12) | ((data[position++] & 0x3f) << 6) | (data[position++] & 0x3f);
			} else if (c >= 0xc0) {
				c = ((c & 0x1f) << 6) | (data[position++] & 0x3f);
			}
			sb.append((char) c);
		}
		return sb.toString();
	}

	/**
	 * No bounds check; reading past the end throws.
	 */
	public final void skip(int n) {
		position += n;
	}
}
