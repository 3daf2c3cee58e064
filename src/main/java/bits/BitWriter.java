/*
 * Packs bits most-significant first into a byte array that doubles in size as needed. bitPos
 * counts the bits written, and toByteArray rounds up to whole bytes, leaving the unused low bits
 * of the last byte zero.
 */
package bits;

import android.annotation.TargetApi;

import java.util.Arrays;
import java.util.Objects;

@TargetApi(19)
final class BitWriter {
	private byte[] buffer;
	private int bitPos;
	
	public BitWriter() {
		this.buffer = new byte[16];
		this.bitPos = 0;
	}
	
	public byte[] toByteArray() {
		int n = (this.bitPos + 7) / 8;
		return Arrays.copyOf(this.buffer, n);
	}
	
	public int getBitPos() {
		return this.bitPos;
	}
	
	private void ensureCapacity(int length) {
		while (this.buffer.length * 8 < length) {
			this.buffer = Arrays.copyOf(this.buffer, this.buffer.length * 2);
		}
	}
	
	public void append(final BitSource source) {
		Objects.requireNonNull(source);
		this.ensureCapacity(this.bitPos + source.bitLength);
		for (int i = 0; i < source.bitLength; i++) {
			int bit = (source.getByte(i >>> 3) >>> (7 - (i & 7))) & 1;
			this.buffer[this.bitPos >>> 3] |= bit << (7 - (this.bitPos & 7));
			this.bitPos++;
		}
	}
	
	public void writeBits(int val, int len) {
		// val must fit in len bits: val 5 with len 2 fails because 5 >>> 2 is 1. For len 32 the
		// check is skipped, since an int shift by 32 would not shift.
		if (len < 0 || len > 32 || (len < 32 && (val >>> len) != 0))
			throw new IllegalArgumentException("Value out of range");
		ensureCapacity(this.bitPos + len);
		for (int i = len - 1; i >= 0; i--) {
			this.buffer[this.bitPos >>> 3] |= ((val >>> i) & 1) << (7 - (this.bitPos & 7));
			this.bitPos++;
		}
	}
}
