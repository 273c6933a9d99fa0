/*
 * Paints a dark diagonal gradient over the whole bounds, then a faint red-tinted copy of a bundled
 * bitmap near the right edge. The constructor decodes the image once and builds the tinted copy,
 * and draw reuses it for every frame. setAlpha scales both layers, while setColorFilter affects
 * only the bitmap layer.
 */
package com.prineto.player;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;

final class BrandedBackground extends Drawable
{
    private final Bitmap logo;
    private final GradientDrawable gradient;
    private final Paint paint;
    /**
     * Overall opacity from 0 to 255, shared by the gradient and the logo layer.
     */
    private int alpha = 255;

    BrandedBackground(Resources resources)
    {
        gradient = new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[]{
                Color.rgb(9, 12, 18),
                Color.rgb(16, 22, 33)
        });
        paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        Bitmap source = BitmapFactory.decodeResource(resources, R.drawable.bulldog);
        logo = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
        int[] pixels = new int[source.getWidth() * source.getHeight()];
        source.getPixels(pixels, 0, source.getWidth(), 0, 0, source.getWidth(), source.getHeight());
        for (int i = 0; i < pixels.length; i++)
        {
            int pixel = pixels[i];
            int red = Color.red(pixel);
            int green = Color.green(pixel);
            int blue = Color.blue(pixel);
            // Redness is how far red exceeds the stronger of green and blue; for example (200, 80,
            // 50) gives 120, and any grey or blue pixel gives 0 and so becomes fully transparent.
            int redness = Math.max(0, red - Math.max(green, blue));
            // Keep only the red detail, recoloured in a solid red with matching opacity.
            pixels[i] = Color.argb(Color.alpha(pixel) * redness / 255, 0xE1, 0x16, 0x2E);
        }
        logo.setPixels(pixels, 0, source.getWidth(), 0, 0, source.getWidth(), source.getHeight());
    }

    @Override
    public void draw(Canvas canvas)
    {
        Rect bounds = getBounds();
        gradient.setBounds(bounds);
        gradient.setAlpha(alpha);
        gradient.draw(canvas);

        // The logo is as wide as possible without going over 63% of the bounds width, or over 88%
        // of the bounds height once scaled; for 1920x1080 bounds and a 400x300 logo, min(1209.6,
        // 1267.2) gives a width of 1209.6 and a height of 907.2.
        float width = Math.min(bounds.width() * 0.63f,
                bounds.height() * 0.88f * logo.getWidth() / logo.getHeight());
        float height = logo.getHeight() * width / logo.getWidth();
        // The logo sits 4.5% in from the right edge, centred slightly below the vertical middle.
        float right = bounds.right - bounds.width() * 0.045f;
        float centerY = bounds.top + bounds.height() * 0.56f;
        // The logo is drawn at about a tenth of the overall alpha: 255 gives 26 and 128 gives 13.
        paint.setAlpha(alpha * 26 / 255);
        canvas.drawBitmap(logo, null, new RectF(right - width, centerY - height / 2f,
                right, centerY + height / 2f), paint);
    }

    @Override
    public void setAlpha(int alpha)
    {
        this.alpha = alpha;
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter)
    {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity()
    {
        // Reported as translucent because the gradient alpha and the logo's transparent pixels
        // both let content below show through.
        return PixelFormat.TRANSLUCENT;
    }
}
