package bits;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.util.SparseArray;

import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class QrCodeScanTest {
    @Test
    public void sharedTrackCodeScansBackToTheSameText() {
        // TrackActivity shares a track as this QR code; TrackScanActivity reads it back.
        String text = "TRACKADDICT:Test Circuit,1,47.25+,-122.5,47.2501,-122.5012";
        QrCode qr = QrCode.encode(text, QrCode.ErrorCorrection.MEDIUM);
        Bitmap plain = qr.toBitmap(4, 0);
        assertEquals(0, plain.getWidth() % 4);
        assertEquals(plain.getWidth(), plain.getHeight());
        assertEquals(plain.getWidth() + 2 * 5 * 4, qr.toBitmap(4, 5).getWidth());

        BarcodeDetector detector = new BarcodeDetector.Builder(RuntimeEnvironment.getApplication())
                .setBarcodeFormats(Barcode.QR_CODE).build();
        SparseArray<Barcode> found = detector.detect(new Frame.Builder().setBitmap(qr.toBitmap(4, 5)).build());
        assertEquals(1, found.size());
        assertEquals(text, found.valueAt(0).displayValue);

        // A frame without a code gives no barcode.
        Bitmap blank = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        blank.eraseColor(0xFFFFFFFF);
        assertEquals(0, detector.detect(new Frame.Builder().setBitmap(blank).build()).size());
    }
}
