/*
 * Turns a bitmap into a circular image: it optionally scales the bitmap to a desired width keeping
 * its aspect ratio, optionally draws an overlay bitmap at its top-left corner, then paints a
 * circle filled with the result onto a new ARGB_8888 bitmap. When a border is set, a disk in the
 * border color is drawn first, and the smaller image circle leaves a ring around it. An
 * out-of-memory error triggers garbage collection and a limited retry.
 */
package com.nostra13.universalimageloader.core.process;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.Log;

public class CircledBitmapProcessor implements BitmapProcessor  {

    private int borderWidth = 0; // 边框宽度
    private Integer borderColor = null; // 边框颜色
    private int desiredWidth = 0;
    private int desiredHeight = 0;
    private Bitmap overlayBitmap = null;
    /**
     * Every call on this instance shares this counter, so the retry budget is spent across calls
     * and is not reset for each image.
     */
    private int count = 3; //尝试次数

    public CircledBitmapProcessor() {
    }


    public CircledBitmapProcessor(int borderWidth, Integer borderColor, int desiredWidth, int desiredHeight, Bitmap overlayBitmap) {
        this.borderWidth = borderWidth;
        this.borderColor = borderColor;
        this.desiredWidth = desiredWidth;
        this.desiredHeight = desiredHeight;
        this.overlayBitmap = overlayBitmap;
    }

    @Override
    public Bitmap process(Bitmap bitmap) {

        if(bitmap == null) {
            Log.e("TEST","makeCircleBitmap: bitmap is null");
            return null;
        }
        Bitmap bmp = bitmap;
        int bmpWidth = bitmap.getWidth();
        int bmpHeight = bitmap.getHeight();

        try {
            if( (desiredWidth>0) && (desiredHeight>0) ) {
                // The scale comes from the width alone: a 200x300 source with desired 100x100
                // becomes 100x150, and the 100x100 output canvas crops it. If scaling runs out of
                // memory, the original bitmap and its dimensions are kept.
                float widthScale = 100.0f *desiredWidth/bmpWidth/100.0f;
                int height = (int)(bitmap.getHeight() * widthScale);
                int width = (int)(bitmap.getWidth() * widthScale);
                bmp = Bitmap.createScaledBitmap(bitmap, width, height, true);
                // 尺寸
                bmpWidth = desiredWidth;
                bmpHeight = desiredHeight;
            }
        } catch (OutOfMemoryError e) {
            System.gc();
        }

        Bitmap outputBitmap = null;
        try {
            // 缩放叠加层
            if(overlayBitmap != null) {
                Bitmap bmOverlay = Bitmap.createBitmap(bmp.getWidth(), bmp.getHeight(), bmp.getConfig());
                Canvas canvas = new Canvas(bmOverlay);
                // Without a desired width the overlay is scaled to the image's own width.
                float widthScale = 100.0f *(desiredWidth > 0 ? desiredWidth : bmp.getWidth())/overlayBitmap.getWidth()/100.0f;
                int height = (int)(overlayBitmap.getHeight() * widthScale);
                int width = (int)(overlayBitmap.getWidth() * widthScale);
                Bitmap overlay = Bitmap.createScaledBitmap(overlayBitmap, width, height, true);
                canvas.drawBitmap(bmp, new Matrix(), null);
                canvas.drawBitmap(overlay, new Matrix(), null);
                bmp = bmOverlay;
            }

            outputBitmap = Bitmap.createBitmap(bmpWidth, bmpHeight, Bitmap.Config.ARGB_8888);
            Paint paint = new Paint();

            if(borderWidth > 0) {
                paint.setStrokeWidth(borderWidth);
            }
            if (borderColor != null) {
                paint.setColor(borderColor);
            }

            //抗锯齿
            paint.setAntiAlias(true);
            Canvas canvas = new Canvas(outputBitmap);

            // 描边
            if(borderWidth > 0 && borderColor != null) {
                // Paint's default style is fill, so this is a solid disk of radius width/2, and
                // the stroke width set above does not shape it.
                canvas.drawCircle(bmpWidth/2, bmpHeight/2, bmpWidth/2, paint);
            }


            BitmapShader shader = new BitmapShader(bmp,
                    Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            Paint paint2 = new Paint();
            paint2.setAntiAlias(true);
            paint2.setShader(shader);

            // The radius always uses half the width, even for non-square output. With a border of
            // 4 on a 100-wide image, the radius is 46, leaving a 4-pixel ring.
            canvas.drawCircle(bmpWidth/2, bmpHeight/2, bmpWidth/2-borderWidth, paint2);

        }catch (OutOfMemoryError e) {
            System.gc();
            // The retry uses the current intermediate bitmap. Once the count is used up, null is
            // returned.
            if(count-- >0)  // retry
                outputBitmap = process(bmp);
        }

        return outputBitmap;
    }



}
