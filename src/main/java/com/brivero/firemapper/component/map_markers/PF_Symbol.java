/*
 * Renders a drawable resource into a marker bitmap with optional scaling, tint, rotation snapped
 * to 22.5° steps, and a blurred shadow, caching results in one static map shared by all callers.
 * Only fully rendered results are cached; plain decodes and the fallback image are returned
 * uncached.
 */
package com.brivero.firemapper.component.map_markers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;

import com.brivero.firemapper.R;

import java.util.WeakHashMap;

public class PF_Symbol {


    /**
     * Weak keys are boxed Integers, so an entry can be dropped once nothing else references its
     * key, and a later call may render again.
     */
    private static final WeakHashMap<Integer, Bitmap> _cache = new WeakHashMap<>();

    public static Bitmap getImage(Context context, String resourceName, float scale, int tintColor, int shadowColor, int rotate) {
        // Resolves the drawable by name in the app's own package, then renders it.
        int resId = context.getResources().getIdentifier(resourceName, "drawable", context.getPackageName());
        return getImage(context, resId, scale, tintColor, shadowColor, rotate);
    }

    public static Bitmap getImage(Context context, int resId, float scale, int tint, int shadowColor, int angle) {

        // Snap the angle to 22.5 degree steps
        angle = (int) (Math.round(angle / 22.5) * 22.5) % 360;

        int cacheKey = resId;
        // The scale takes part in the key to about four decimal places. Tint and shadow colour are
        // each multiplied by 31 before being added together with the angle.
        cacheKey = cacheKey * 31 + (int) (scale * 10001);
        cacheKey = cacheKey * 31 + tint * 31 + shadowColor * 31 + angle;

        Bitmap cachedImage = _cache.get(cacheKey);
        if (cachedImage != null) {
            return cachedImage; // Return cached image
        }

        Bitmap rawImage = BitmapFactory.decodeResource(context.getResources(), resId);
        // An undecodable resource gets the point0 drawable, with no scaling, tint or caching.
        if (rawImage == null) {
            // MARKER NOT FOUND on device.
            return BitmapFactory.decodeResource(context.getResources(), R.drawable.point0);
        }

        boolean isTinted = tint != 0;
        boolean isShadow = shadowColor != 0;
        boolean rotated = angle != 0;
        // A shadow forces the scaled path because the canvas grows to make room for the blur.
        boolean scaled = scale != 1F || isShadow;
        if (!isTinted && !isShadow && !rotated && !scaled) {
            return rawImage;
        }
        int shadowRadias = 0;
        if (isShadow) {
            // For example, a 48 px wide image gets an 8 px radius, so a 48×48 image becomes 64×64;
            // at scale 0.5 that is 32×32, truncated to int.
            shadowRadias = rawImage.getWidth() / 6;
        }
        int newWidth = rawImage.getWidth() + shadowRadias * 2;
        int newHeight = rawImage.getHeight() + shadowRadias * 2;

        newWidth *= scale;
        newHeight *= scale;

        Bitmap outImage = Bitmap.createBitmap(newWidth, newHeight, Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(outImage);

        final Matrix matrix = new Matrix();
        if (rotated) {
            // Net effect: each point is shifted by minus (half size plus shadow radius), rotated,
            // and shifted back, so the rotation pivots at (width/2 + radius, height/2 + radius) of
            // the raw image.
            matrix.postTranslate(-shadowRadias, -shadowRadias);
            matrix.preTranslate(-rawImage.getWidth() / 2f, -rawImage.getHeight() / 2f);
            matrix.postRotate(angle);
            matrix.postTranslate(rawImage.getWidth() / 2f, rawImage.getHeight() / 2f);
            matrix.postTranslate(shadowRadias, shadowRadias);
        }

        if (scaled) {
            matrix.postScale(scale, scale);
        }

        int[] offset = new int[2];
        if (isShadow) {
            Paint paintShadow = new Paint();
            paintShadow.setMaskFilter(new BlurMaskFilter(shadowRadias, BlurMaskFilter.Blur.NORMAL));
            // extractAlpha returns the blurred alpha mask and writes into offset where that mask
            // sits relative to the raw image; the offset is reused below to line the image up with
            // its shadow.
            Bitmap alphaImageShadow = rawImage.extractAlpha(paintShadow, offset);

            Paint shadow = new Paint();
            shadow.setColor(shadowColor);
            canvas.drawBitmap(alphaImageShadow, matrix, shadow);
            // Drawing the mask twice makes the shadow darker.
            canvas.drawBitmap(alphaImageShadow, matrix, shadow);
        }

        Paint paint = new Paint();
        if (isTinted) {
            // Each colour channel becomes 0.3 × (R + G + B) plus 95% of the tint's channel, with
            // alpha unchanged. For example, a white pixel gives 229.5 plus 0.95 × the tint value,
            // clamped to 255; a black pixel gives just the scaled tint.
            float[] colorTransform =
                    {
                            0.3f, 0.3f, 0.3f, 0, Color.red(tint) * 0.95f,
                            0.3f, 0.3f, 0.3f, 0, Color.green(tint) * 0.95f,
                            0.3f, 0.3f, 0.3f, 0, Color.blue(tint) * 0.95f,
                            0, 0, 0, 1, 0
                    };
            ColorMatrix colorMatrix = new ColorMatrix(colorTransform);
            paint.setColorFilter(new ColorMatrixColorFilter(colorMatrix));
        }
        // Applied before the other transforms, it moves the image by the negative of the shadow
        // mask's offset; without a shadow the offset stays zero.
        matrix.preTranslate(-offset[0], -offset[1]);
        canvas.drawBitmap(rawImage, matrix, paint);
        _cache.put(cacheKey, outImage);
        // The raw decode is recycled once it has been drawn into the output bitmap.
        rawImage.recycle();
        return outImage;
    }
}
