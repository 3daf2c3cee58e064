/*
 * Static helpers for Android bitmaps. They build a bitmap from a packed int array and draw a
 * source into a rectangle, either stretched or fitted and aligned. They also save bitmaps as
 * compressed files, render any drawable into a bitmap, load resources, resize, and start frame
 * animations in an ImageView. The methods share no state and can be called in any order. saveJpeg
 * is the only one that calls another.
 */
package app.hpt;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.DrawableWrapper;
import android.os.Build;
import android.util.Log;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;

public class BitmapUtils
{

    /** Create bitmap from int array. 32bpp, ARGB, but first two values are width and height */
    public static Bitmap createBitmapFromArgb(int pArgb[])
    {
        // Element 0 is the width and element 1 the height. Pixels start at index 2, one row per
        // width values.
        if (pArgb == null || pArgb.length < 2) return null;
        int width = pArgb[0], height = pArgb[1];
        // For example, a 3x2 image needs at least 3*2+2 = 8 ints, otherwise null is returned.
        if (width > 0 && height > 0 && pArgb.length >= width*height+2)
        {
            return Bitmap.createBitmap(pArgb, 2, width, width, height, Bitmap.Config.ARGB_8888);
        }
        return null;
    }

    /** Draw scaled bitmap to target bitmap */
    public static void drawScaled(Bitmap pSrc, Bitmap pTarget, Rect dst, int scaleMode)
    {
        if (pSrc == null || pTarget == null) return;

        int srcw = pSrc.getWidth(), srch = pSrc.getHeight();
        // Using abs keeps the size positive even if dst has its corners swapped.
        int reqw = Math.abs(dst.right - dst.left), reqh = Math.abs(dst.bottom - dst.top);
        Canvas canvas = new Canvas(pTarget);
        Rect src = new Rect(0, 0, srcw, srch);
        // Mode 0 stretches the whole source over dst. Any other value keeps the aspect ratio: 1
        // aligns top-left, 3 aligns bottom-right, and anything else centers.
        if (scaleMode != 0) // fit
        {
            float aspect = srcw/(float)srch;
            // The width is first fitted to the full height, and a rounding overshoot of one pixel
            // is pulled back. For a 640x480 source in a 200x100 rect, neww = round(100*1.333) =
            // 133 and newh = 100. Centered, that gives x = 33 and y = 0.
            int neww = Math.round(reqh * aspect);
            if (neww == reqw+1) neww = reqw;
            int newh = reqh;
            // If the source is too wide, the width is fitted instead. For 640x480 into 100x100,
            // neww = 100 and newh = 75, so the centered y is 12.
            if (neww > reqw)
            {
                neww = reqw;
                newh = Math.round(reqw / aspect);
                if (newh == reqh+1) newh = reqh;
            }
            int x = 0, y = 0;
            if (scaleMode == 1) // left
            {
                x = 0; y = 0;
            }
            else if (scaleMode == 3) // right
            {
                x = reqw - neww; y = reqh - newh;
            }
            else // center
            {
                x = (reqw - neww)/2; y = (reqh - newh)/2;
            }
            dst = new Rect(dst.left + x, dst.top + y, dst.left + x+neww, dst.top + y+newh);
        }

        // draw the thing
        canvas.drawBitmap(pSrc, src, dst, new Paint(Paint.ANTI_ALIAS_FLAG));
    }

    /** Save bitmap to file. Returns true if successful */
    public static boolean saveBitmap(Bitmap pBitmap, String folder, String fileName, Bitmap.CompressFormat format, int quality)
    {
        if (pBitmap == null || folder == null || folder.isEmpty() || fileName == null || fileName.isEmpty()) return false;
        try
        {
            File f = new File(folder, fileName);
            // The stream is opened before the inner try, so the finally block closes only a stream
            // that exists.
            FileOutputStream out = new FileOutputStream(f);
            try
            {
                pBitmap.compress(format, quality, out);
                out.flush();
            }
            finally
            {
                out.close();
            }
            // Makes the file readable by all users, not only the owner.
            f.setReadable(true, false);
            return true;
        }
        catch (Exception e)
        {
            // Any failure, including failing to create the file, is logged and ends as false.
            Log.e("HptGraphics", "Exception occured when exporting bitmap (" + fileName + "): "+e.toString());
        }
        return false;
    }

    /** Save bitmap to file as JPEG. Returns true if successful */
    public static boolean saveJpeg(Bitmap pBitmap, String folder, String fileName)
    {
        return saveBitmap(pBitmap, folder, fileName, Bitmap.CompressFormat.JPEG, 95);
    }

    /** Convert drawable to bitmap */
    public static Bitmap toBitmap(Drawable drawable)
    {
        // A bitmap-backed drawable hands back its own bitmap, not a new one.
        if (drawable instanceof BitmapDrawable && ((BitmapDrawable)drawable).getBitmap() != null) return ((BitmapDrawable)drawable).getBitmap();
        Bitmap bmp = null;
        // Drawables with no intrinsic size, which report -1, are rendered into a 1x1 bitmap.
        if (drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0)
            bmp = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        else
            bmp = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888); // Single color bitmap will be created of 1x1 pixel
        Canvas canvas = new Canvas(bmp);
        // This changes the bounds of the caller's drawable as a side effect.
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bmp;
    }

    /** Returns application's resource bitmap by id */
    public static Bitmap loadResourceBitmap(Context pContext, int resId)
    {
        try
        {
            return BitmapFactory.decodeResource(pContext.getResources(), resId);
        }
        catch (Exception e)
        {
            Log.e("HptGraphics", "Exception occured when getting bitmap for resource: "+e.toString());
            return null;
        }
    }

    /** Scale bitmap to required size. If keepAspect is true, size is not exact but proportions are kept */
    public static Bitmap scaleBitmap(Bitmap src, int reqWidth, int reqHeight, boolean keepAspect)
    {
        int width = src.getWidth(), height = src.getHeight();
        float aspectRatio = width / (float) height;
        if (keepAspect)
        {
            // Shrinks one requested side so the result fits inside the box. For 400x200 into
            // 100x100, adjustedWidth = 200 > 100, so reqHeight = 50 and the result is 100x50.
            // Casts truncate.
            int adjustedWidth = (int)(aspectRatio * reqHeight);
            if (adjustedWidth > reqWidth)
                reqHeight = (int)(reqWidth / aspectRatio);
            else
                reqWidth = adjustedWidth;
        }
        float scaleWidth = reqWidth / (float)width;
        float scaleHeight = reqHeight / (float)height;

        Matrix m = new Matrix();
        m.postScale(scaleWidth, scaleHeight);
        // With filtering off, scaling uses nearest-pixel sampling.
        Bitmap resized = Bitmap.createBitmap(src, 0, 0, width, height, m, false);
        // The source is recycled here unless it is itself returned, so callers must not use it after this call.
        if (resized != src) src.recycle();
        return resized;
    }

    /** Start animated drawable animation */
    public static void startAnimations(ImageView pImageView)
    {
        // DrawableWrapper needs API 23, so older devices do nothing here.
        if (Build.VERSION.SDK_INT < 23) return;
        try
        {
            Drawable drawable = pImageView.getDrawable();
            // Only one level of wrapping is removed before the AnimationDrawable check.
            if (drawable instanceof DrawableWrapper)
                drawable = ((DrawableWrapper)drawable).getDrawable();
            if (drawable instanceof AnimationDrawable)
            {
                AnimationDrawable tst = (AnimationDrawable) drawable;
                tst.start();
            }
        } catch (Exception e) { /* SKIP errors here */ }
    }
}
