package bits;

/**
 * Bits for BitWriter.append: the first bitLength bits of the bytes, most significant bit first.
 */
final class BitSource {
	final int bitLength;
	private final byte[] bytes;

	BitSource(byte[] bytes, int bitLength) {
		this.bytes = bytes;
		this.bitLength = bitLength;
	}

	int getByte(int index) {
		return this.bytes[index] & 0xFF;
	}
}
