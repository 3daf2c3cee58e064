package bits;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.zxing.WriterException;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.google.zxing.qrcode.encoder.ByteMatrix;
import com.google.zxing.qrcode.encoder.Encoder;

/**
 * A QR code symbol for a text; the symbol itself is made by com.google.zxing:core.
 */
public final class QrCode {
	public enum ErrorCorrection {
		MEDIUM(ErrorCorrectionLevel.M);

		final ErrorCorrectionLevel level;

		ErrorCorrection(ErrorCorrectionLevel level) {
			this.level = level;
		}
	}

	private final ByteMatrix modules;

	private QrCode(ByteMatrix modules) {
		this.modules = modules;
	}

	/**
	 * Throws IllegalArgumentException when the text does not fit in any QR version.
	 */
	public static QrCode encode(String text, ErrorCorrection ecl) {
		try {
			return new QrCode(Encoder.encode(text, ecl.level).getMatrix());
		} catch (WriterException e) {
			throw new IllegalArgumentException(e);
		}
	}

	/**
	 * Dark modules black on white, each scale x scale pixels, inside a white border of border
	 * modules on every side.
	 */
	public Bitmap toBitmap(int scale, int border) {
		int size = (this.modules.getWidth() + 2 * border) * scale;
		int[] pixels = new int[size * size];
		for (int y = 0; y < size; y++) {
			for (int x = 0; x < size; x++) {
				int mx = x / scale - border, my = y / scale - border;
				boolean dark = mx >= 0 && my >= 0 && mx < this.modules.getWidth() && my < this.modules.getHeight()
					&& this.modules.get(mx, my) == 1;
				pixels[y * size + x] = dark ? Color.BLACK : Color.WHITE;
			}
		}
		return Bitmap.createBitmap(pixels, size, size, Bitmap.Config.ARGB_8888);
	}
}
