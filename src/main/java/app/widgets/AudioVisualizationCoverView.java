/*
 * Builds a round, glow-edged cover bitmap from an image at a content URI, and draws a view whose
 * background is three soft radial gradients tinted from the theme accent color. drawCenterCircle
 * is a standalone static helper that reads its sizes from dimension resources and returns a new
 * bitmap, or null when the image cannot be opened or decoded. onDraw builds the layered gradient
 * background once on its first call, caches it in a field, and then resizes and redraws that same
 * drawable on every later pass.
 */
package app.widgets;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.net.Uri;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

import app.App;
import app.R;

import bratania.android.go.Go;
import bratania.android.res.Ru;
import bratania.android.underdogs.NonNull;
import bratania.android.underdogs.Nullable;

import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

public class AudioVisualizationCoverView extends View
{

    /**
     * Creates input {@code bitmapUri} into a circle, scale it to size specified
     * in {@code audio_visualization_view__center_circle__radius}, and return a
     * {@link Bitmap}.
     *
     * @param context
     *            the context.
     * @param bitmapUri
     *            {@link android.content.ContentResolver content URI} to open a
     *            {@code bitmap} which will be drawn on center circle.
     * @return a {@link Bitmap} or {@code null}.
     */
    @Nullable
    public static Bitmap drawCenterCircle(@NonNull Context context, @NonNull Uri bitmapUri)
    {
        // Both locals start as null so the finally block and the later null check can run whether
        // or not the open and decode succeed.
        InputStream is = null;
        Bitmap orgBmp = null;
        try
        {
            is = context.getContentResolver().openInputStream(bitmapUri);
            // The inner try closes the stream even if decoding throws, and the outer catch handles
            // an IOException from opening or closing; in either failure case the method returns
            // null and draws nothing.
            try
            {
                orgBmp = BitmapFactory.decodeStream(is);
            } finally
            {
                if (is != null)
                    is.close();
            }
            if (orgBmp == null)
                return null;
        } catch (IOException ex)
        {
            GO.e(ex);
            return null;
        }
        final Resources resources = context.getResources();
        final float radius = resources.getDimension(R.dimen.audio_visualization_view__center_circle__radius);
        final float circleStroke = resources.getDimension(R.dimen.audio_visualization_view__center_circle__stroke);
        // The square side is rounded up so the whole circle fits; a radius of 50.4 px gives a 101
        // px bitmap.
        final int bmpSize = (int) Math.ceil(2 * radius);
        Bitmap bmpRet = Bitmap.createBitmap(bmpSize, bmpSize, Bitmap.Config.ARGB_8888);
        Canvas canvasRet = new Canvas(bmpRet);
        final Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.argb(102, 255, 255, 255));
        // The blur on this filled disc, sized by the stroke dimension, produces the soft white
        // halo around the picture.
        paint.setMaskFilter(new BlurMaskFilter(circleStroke, BlurMaskFilter.Blur.NORMAL));
        canvasRet.drawCircle(radius, radius, radius - circleStroke, paint);
        final Path path = new Path();
        path.addCircle(radius, radius, radius - circleStroke, Path.Direction.CW);
        // The canvas is saved before clipping so that restore can remove the circular clip before
        // the outer ring is drawn; without it the ring would be cut off.
        canvasRet.save();
        canvasRet.clipPath(path);
        // Dividing by the longer side makes the image fit inside the square and keep its aspect
        // ratio; with bmpSize 100 and a 400x200 image, the factor is 4, the size becomes 100x50,
        // and the destination rect is (0, 25, 100, 75), centred and then clipped to the circle.
        float scaleFactor = (float) Math.max(orgBmp.getWidth(), orgBmp.getHeight()) / bmpSize;
        final float scaledWidth = orgBmp.getWidth() / scaleFactor, scaledHeight = orgBmp.getHeight() / scaleFactor;
        // The blur is cleared so the photo itself stays sharp.
        paint.setMaskFilter(null);
        paint.setAlpha(240);
        canvasRet.drawBitmap(orgBmp, null,
                new RectF((bmpSize - scaledWidth) / 2, (bmpSize - scaledHeight) / 2, (bmpSize + scaledWidth) / 2,
                        (bmpSize + scaledHeight) / 2), paint);
        // The source bitmap is recycled only after it has been drawn; any use of orgBmp after this
        // line would fail.
        orgBmp.recycle();
        canvasRet.restore();
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(circleStroke);
        paint.setColor(Color.argb(240, 255, 255, 255));
        // With the stroke centred on the path, a radius of radius - 1.5 * stroke puts the ring's
        // outer edge at radius - stroke, which is the edge of the clip.
        canvasRet.drawCircle(radius, radius, radius - 1.5f * circleStroke, paint);
        return bmpRet;
    }// drawCenterCircle()

    public AudioVisualizationCoverView(Context context)
    {
        super(context);
    }// AudioVisualizationCoverView()

    public AudioVisualizationCoverView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }// AudioVisualizationCoverView()

    public AudioVisualizationCoverView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }// AudioVisualizationCoverView()

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public AudioVisualizationCoverView(Context context, AttributeSet attrs, int defStyle, int defStyleRes)
    {
        super(context, attrs, defStyle, defStyleRes);
    }// AudioVisualizationCoverView()

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        // The background is built lazily and only once, so the accent color and the random value
        // are captured on the first draw and stay the same on every redraw after that.
        if (background == null)
        {
            final int accentColor = Ru.getAttrColor(getContext(), R.attr.colorAccent, Color.WHITE);
            final int accentRed = Color.red(accentColor), accentGreen = Color.green(accentColor), accentBlue = Color
                    .blue(accentColor);
            // Magic numbers to draw circles
            final float r1 = new Random().nextFloat();
            final int[] colors = { Color.argb(66, accentRed, accentGreen, accentBlue),//
                    Color.argb(150, accentRed, accentGreen, accentBlue),//
                    Color.argb(44, 255, 255, 255) };
            // Each row holds the centre x fraction, the centre y fraction, and the radius as a
            // fraction of the smaller side; for a 400x200 view, the first gradient is centred at
            // (60, r1 * 200) with radius 50.
            final float[][] magics = { { 0.15f, r1, 0.25f }, { 0.5f, 0.5f, 0.45f }, { 0.8f, 1 - r1, 0.1f } };
            final Drawable[] drawables = new Drawable[magics.length];
            for (int i = 0; i < drawables.length; i++)
            {
                final int color = colors[i];
                final float[] details = magics[i];
                drawables[i] = new ShapeDrawable(new RectShape());
                ((ShapeDrawable) drawables[i]).setShaderFactory(new ShapeDrawable.ShaderFactory() {

                    @Override
                    public Shader resize(int width, int height)
                    {
                        // resize is called with the current bounds, so the gradients scale
                        // whenever setBounds changes the size; each one fades from its color to
                        // the same RGB at zero alpha, and CLAMP keeps the area beyond the radius
                        // transparent.
                        return new RadialGradient(width * details[0], height * details[1], Math.min(width, height)
                                * details[2], color, Color.argb(0, Color.red(color), Color.green(color),
                                Color.blue(color)), Shader.TileMode.CLAMP);
                    }
                });
            }
            background = new LayerDrawable(drawables);
        }
        // Bounds are reset on every draw so the cached drawable follows size changes of the view.
        background.setBounds(0, 0, getWidth(), getHeight());
        background.draw(canvas);
    }// onDraw()

    private Drawable background;

    /**
     * Within this class it is used only on drawCenterCircle's IOException path.
     */
    private static final Go GO = App.newGo("AudioVisualizationCoverView");
}
