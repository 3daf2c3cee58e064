/*
 * Draws text with a fixed paint into one reusable transparent ARGB bitmap of the size given at
 * construction, using StaticLayout to wrap at a given width and align by option bits.
 * drawTextIntoPixelArray calls drawTextIntoBitmap and copies the result into an int array that
 * carries its own dimensions. Each call overwrites the previous result.
 */
package app.hpt;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

public class RenderText
{
    public static final int Option_HAlignCenter = 1<<0;
    public static final int Option_HAlignRight = 1<<1;

    private int width, height;
    private float textSize;
    private TextPaint paint;
    private Matrix matrix;
    private Bitmap bitmap;
    private Canvas canvas;
    /**
     * Holds width and height in its first two slots, then the ARGB pixels row by row; a 100×20
     * renderer allocates 2002 ints.
     */
    private int[] pixelBuffer;


    public RenderText(int width, int height, float fontSize, boolean fakeBold, boolean antiAliased)
    {
        this.width = width;
        this.height = height;
        this.textSize = fontSize;

        this.pixelBuffer = new int[(width * height) + 2];
        this.bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        this.canvas = new Canvas(this.bitmap);
        this.matrix = new Matrix();

        int flags = Paint.LINEAR_TEXT_FLAG | (fakeBold ? Paint.FAKE_BOLD_TEXT_FLAG : 0);

        this.paint = new TextPaint(flags);
        this.paint.setStyle(Paint.Style.FILL);
        // Opaque black text, drawn over the transparent fill that each draw call erases the bitmap
        // to.
        this.paint.setColor(0xFF000000);
        this.paint.setTextSize(this.textSize);
        this.paint.setAntiAlias(antiAliased);
    }


    public Bitmap drawTextIntoBitmap(String text, int options, int x, int y, int availableWidth, int lineSpacing)
    {
        if ((this.bitmap == null) || (this.canvas == null) || (this.paint == null))
            return null;

        // empty the bitmap
        this.bitmap.eraseColor(0x00000000);

        // Center wins if both alignment bits are set; with neither, the text uses ALIGN_NORMAL.
        Layout.Alignment layoutAlign =
                ((options & Option_HAlignCenter) != 0) ? Layout.Alignment.ALIGN_CENTER
                : ((options & Option_HAlignRight) != 0) ? Layout.Alignment.ALIGN_OPPOSITE
                : Layout.Alignment.ALIGN_NORMAL;

        StaticLayout lay = new StaticLayout(
                text,
                this.paint,
                availableWidth, // breaks line if required
                layoutAlign,
                1.0f, // multiplier for line spacing
                0.0f, // additional px between lines
                false // include font padding in height
                );

        // render text to canvas
        this.canvas.setMatrix(this.matrix);
        // Resetting to the identity matrix first stops translations from earlier calls adding up,
        // so (x, y) is always measured from the bitmap's top-left.
        this.canvas.translate(x, y);
        lay.draw(this.canvas);

        // The same Bitmap object is returned on every call and is overwritten by the next one.
        return this.bitmap;
    }


    public int[] drawTextIntoPixelArray(String text, int options, int x, int y, int availableWidth, int lineSpacing)
    {
        if (this.pixelBuffer == null)
            return null;

        // render text to bitmap
        Bitmap bitmap = this.drawTextIntoBitmap(text, options, x, y, availableWidth, lineSpacing);
        if (bitmap == null)
            return null;

        // Pixels go in from offset 2 with a stride of width, leaving room for the size header set
        // below; the returned array is reused across calls.
        bitmap.getPixels(this.pixelBuffer, 2, this.width, 0, 0, this.width, this.height);

        this.pixelBuffer[0] = this.width;
        this.pixelBuffer[1] = this.height;

        return this.pixelBuffer;
    }
    
}
