/*
 * Makes copies of a bitmap with corners rounded to a 4-pixel radius. It draws the source, then
 * draws a rounded-rectangle mask composited with DST_IN, so only pixels under the mask survive.
 * Whenever a method draws, it recycles the source and the mask, so callers must use only the
 * returned bitmap afterwards.
 */
package com.obvovik.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;

public class RoundBitmapUtils {
    //宽高都小于128的图片绘制为圆角(ARGB_4444)，更大的图片原样返回
    public static Bitmap roundCornersCompact(Bitmap bitmapSrc) {
        Bitmap bitmapDest = null;
        Bitmap bitmapMask = null;
        Paint paintMask = null;

        if (bitmapSrc == null) {
            return null;
        }

        int srcWidth = bitmapSrc.getWidth();
        int srcHeight = bitmapSrc.getHeight();
        if (srcWidth <= 0 || srcHeight <= 0) {
            return null;
        }

        // If either side is 128 or more, rounding is skipped. A 200x50 input comes back as the
        // same, unrecycled object, while a 100x50 input is rounded.
        if (srcWidth >= 128 || srcHeight >= 128) {
            return bitmapSrc;
        }

        // Any exception here is only logged. The result is then null, or a partly drawn bitmap if
        // the failure came after bitmapDest was created, and the source may stay unrecycled.
        try {

            bitmapMask = Bitmap.createBitmap(srcWidth, srcHeight, Bitmap.Config.ARGB_4444);
            Canvas canvas = new Canvas(bitmapMask);
            paintMask = new Paint(Paint.ANTI_ALIAS_FLAG);
            paintMask.setColor(Color.RED);

            RectF rectf = new RectF(0, 0, srcWidth, srcHeight);
            int nSmallR = 4;
            // Only the mask's alpha matters to DST_IN. Opaque red gives full alpha inside the
            // rounded rectangle and zero in the corners.
            canvas.drawRoundRect(rectf, nSmallR, nSmallR, paintMask);

            paintMask.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));

            bitmapDest = Bitmap.createBitmap(srcWidth, srcHeight, Bitmap.Config.ARGB_4444);
            canvas = new Canvas(bitmapDest);
            canvas.drawBitmap(bitmapSrc, 0, 0, null);
            // The source must already be in bitmapDest, because DST_IN scales the pixels already
            // there by the mask's alpha.
            canvas.drawBitmap(bitmapMask, 0, 0, paintMask);


            // This invalidates the bitmap the caller passed in.
            bitmapSrc.recycle();
            bitmapMask.recycle();
        } catch (Exception e) {
            LogUtils.logInfoAndSave("tt", "CircleImageView failed:" + e.toString());
        }

        return bitmapDest;
    }
    //将图片绘制为圆角(ARGB_8888)
    public static Bitmap roundCorners(Bitmap bitmapSrc) {
        Bitmap bitmapDest = null;
        Bitmap bitmapMask = null;
        Paint paintMask = null;

        if (bitmapSrc == null) {
            return null;
        }

        int srcWidth = bitmapSrc.getWidth();
        int srcHeight = bitmapSrc.getHeight();
        if (srcWidth <= 0 || srcHeight <= 0) {
            return null;
        }

        // These are the same steps as the compact variant, at full ARGB_8888 precision and for any
        // size. There is no catch, so allocation or drawing failures reach the caller.
        bitmapMask = Bitmap.createBitmap(srcWidth, srcHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmapMask);
        paintMask = new Paint(Paint.ANTI_ALIAS_FLAG);
        paintMask.setColor(Color.RED);

        RectF rectf = new RectF(0, 0, srcWidth, srcHeight);
        int nSmallR = 4;
        canvas.drawRoundRect(rectf, nSmallR, nSmallR, paintMask);

        paintMask.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));

        bitmapDest = Bitmap.createBitmap(srcWidth, srcHeight, Bitmap.Config.ARGB_8888);
        canvas = new Canvas(bitmapDest);
        canvas.drawBitmap(bitmapSrc, 0, 0, null);
        canvas.drawBitmap(bitmapMask, 0, 0, paintMask);

        bitmapSrc.recycle();
        bitmapMask.recycle();
        return bitmapDest;
    }
}
