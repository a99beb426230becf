package app.utils;

/**
 * Các hằng số liên quan đến file.
 *
 */
public final class Files
{

    private Files() {}// Chống khởi tạo lớp.

    /** M3U8 file extension (ví dụ {@code adid.m3u8}) */
    public static final String EXT_M3U8 = ".m3u8";

}
