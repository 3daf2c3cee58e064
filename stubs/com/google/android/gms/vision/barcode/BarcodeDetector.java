// Stand-in for Google Play services' vision library
// (com.google.android.gms.vision.barcode.BarcodeDetector), which is not served: QR codes in a
// frame's bitmap are decoded by com.google.zxing:core.
package com.google.android.gms.vision.barcode;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.SparseArray;

import com.google.android.gms.vision.Frame;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

public class BarcodeDetector {
    public boolean isOperational() {
        return true;
    }

    /** The QR code found in the frame's bitmap at key 0, or an empty array. */
    public SparseArray<Barcode> detect(Frame frame) {
        SparseArray<Barcode> found = new SparseArray<>();
        Bitmap bitmap = frame.getBitmap();
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        try {
            String text = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, pixels)))).getText();
            found.put(0, new Barcode(Barcode.QR_CODE, text));
        } catch (ReaderException e) {
            // no QR code in this frame
        }
        return found;
    }

    public void release() {
    }

    public static class Builder {
        public Builder(Context context) {
        }

        /** Only QR codes are read. */
        public Builder setBarcodeFormats(int formats) {
            return this;
        }

        public BarcodeDetector build() {
            return new BarcodeDetector();
        }
    }
}
