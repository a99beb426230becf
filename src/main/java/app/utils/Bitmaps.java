package app.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.text.TextUtils;

/**
 * Bitmap utilities, workarounds.
 *
 */
public final class Bitmaps
{

    private Bitmaps() {}// Cannot instantiate this.

    /**
     * Returns the minimum number of bytes that can be used to store this bitmap's pixels.
     * This is a workaround around for Android below 4.4. In version 4.4 (API level 19) and
     * later, you can use {@link Bitmap#getAllocationByteCount()} to simply get it done.
     * In below versions, we have to workaround with {@link Bitmap#getByteCount()}.
     * Also, even {@link Bitmap#getByteCount()} isn't available for devices below Honeycomb MR1
     * (API level 12). We need to return the estimate value instead.
     * Note that this method never returns negative.
     *
     * @param bitmap bitmap.
     * @return the minimum number of bytes required to store this bitmap's pixels, or {@code 0} if
     * bitmap is {@code null}.
     */
    public static int getByteCount(Bitmap bitmap)
    {
        // Checks run newest API first: KitKat uses the allocation size, Honeycomb MR1 the byte
        // count, older devices an estimate of width times height times bytes per pixel.
        return bitmap == null
                ? 0
                : Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                ? bitmap.getAllocationByteCount()
                : Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1
                ? bitmap.getByteCount()
                : bitmap.getWidth() * bitmap.getHeight() * getBytesPerPixel(bitmap.getConfig());
    }

    /**
     * Returns the number of bytes per pixel for the given config. This is for making an estimate
     * number on devices below Honeycomb MR1.
     *
     * @param config bitmap config.
     * @return actually the value in {@code [1; 4]}, or {@code 0} if config is {@code null},
     * never returns negative.
     */
    public static int getBytesPerPixel(Bitmap.Config config)
    {
        // Any config not listed here, such as ALPHA_8, counts as 1 byte per pixel.
        return config == null
                ? 0
                : config == Bitmap.Config.ARGB_8888
                ? 4
                : config == Bitmap.Config.RGB_565 || config == Bitmap.Config.ARGB_4444
                ? 2
                : 1;
    }

    /**
     * Checks if {@code pathName} contains a valid bitmap.
     *
     * @param pathName path to file.
     * @return {@code true} if {@code pathName} contains a valid bitmap, {@code false} otherwise.
     */
    public static boolean isValidBitmap(String pathName)
    {
        if (TextUtils.isEmpty(pathName))
            return false;

        final BitmapFactory.Options options = new BitmapFactory.Options();
        // Only the bounds are decoded, so no pixel memory is allocated for the check.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(pathName, options);
        // A file that is missing or cannot be decoded leaves the out sizes unset, not positive, so
        // it is reported as invalid.
        if (options.outHeight <= 0 || options.outWidth <= 0)
            return false;
        return true;
    }

}
