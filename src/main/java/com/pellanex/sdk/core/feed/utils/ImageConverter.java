/*
 * Decodes an image file, scales it to a caller-given size or to 320x240, and writes a raw file of
 * a 4-byte little-endian header followed by 2-byte little-endian RGB565 pixels in row order. Every
 * public entry point ends in saveWithHeader, which packs width, height and the format code into
 * the header and then passes the bitmap to writePixelData. Pixels are read back as ARGB ints
 * through getPixel and cut to 5-6-5 bits by convertToRGB565, so the bytes written follow the same
 * encoding whatever Bitmap config came before.
 */
package com.pellanex.sdk.core.feed.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

//CHECKSTYLE:OFF
public class ImageConverter {
    // 目标格式参数
    private static final int LV_COLOR_FORMAT = 0x12;

    /**
     * 缩放图片并转换为RGB565格式，添加文件头后保存
     */
    public static void convertRgb565WithHeader(String inputPath, String outputPath,
            int widthIn, int heightIn) throws IOException {
        Bitmap bitmap;
        bitmap = BitmapFactory.decodeFile(inputPath);
        if (bitmap == null) { // 检查图片解码结果
            throw new IOException("无法解码输入图片");
        }
        try {
            // Stretches the image to exactly widthIn x heightIn with filtering, so the aspect
            // ratio is not preserved.
            Bitmap scaled = Bitmap.createScaledBitmap(bitmap, widthIn, heightIn, true);
            scaled = scaled.copy(Bitmap.Config.RGB_565, false);
            saveWithHeader(scaled, new File(outputPath));
        } finally {
            bitmap.recycle(); // 释放解码得到的Bitmap
        }
    }

    /**
     * 压缩和转换图片为320x240的RGB565格式并添加文件头
     */
    public static void convertWithHeader2(String inputPath, String outputPath) throws IOException {
        Bitmap bitmap;

        // 使用优化配置解码图片
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The bounds-only pass fills only outWidth/outHeight and allocates no pixels, so
        // calculateInSampleSize can pick a downsampling factor before the real decode.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(inputPath, options);

        // 计算最优inSampleSize (防止内存不足)
        options.inSampleSize = calculateInSampleSize(options, 320, 240);
        // This must be cleared again, or the second decode would also return no bitmap and the
        // method would throw.
        options.inJustDecodeBounds = false;
        options.inPreferredConfig = Bitmap.Config.RGB_565; // 显式要求RGB565
        options.inDither = true; // 启用抖动优化

        bitmap = BitmapFactory.decodeFile(inputPath, options);

        if (bitmap == null) {
            throw new IOException("无法解码输入图片");
        }

        try {
            // 阶段1: 高质量缩放（使用过滤）
            Bitmap result = highQualityScale(bitmap, 320, 240);

            // 阶段2: 颜色格式转换 + 抗锯齿
            result = applyAntiAliasing(result);

            // 写入文件
            saveWithHeader(result, new File(outputPath));
        } finally {
            bitmap.recycle();
        }
    }

    // 计算缩放系数的辅助方法
    private static int calculateInSampleSize(
            BitmapFactory.Options options,
            int reqWidth,
            int reqHeight
    ) {
        // 原始图片的尺寸
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        // For example, a 1280x960 source with 320x240 requested gives halves of 640x480; the loop
        // doubles to 2 and then 4, and stops when 640/4 = 160 < 320, so a 320x240 decode results.
        // A source that is no larger than the request in either dimension keeps 1.
        if (height > reqHeight || width > reqWidth) {

            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            // 计算最大的inSampleSize值，该值是2的幂，并且保持高度和宽度大于请求的高度和宽度
            while ((halfHeight / inSampleSize) >= reqHeight
                    && (halfWidth / inSampleSize) >= reqWidth) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }

    /**
     * 高质量图片缩放
     */
    private static Bitmap highQualityScale(Bitmap src, int dstWidth, int dstHeight) {
        Matrix matrix = new Matrix();
        // The scale factors map the source exactly onto dstWidth x dstHeight, so a source with
        // another aspect ratio is stretched.
        matrix.postScale((float) dstWidth / src.getWidth(), (float) dstHeight / src.getHeight());

        // 使用高质量Paint
        Paint paint = new Paint();
        paint.setFilterBitmap(true);
        paint.setAntiAlias(true);

        return Bitmap.createBitmap(
                src, 0, 0, src.getWidth(), src.getHeight(),
                matrix, true // 启用过滤
        );
    }

    /**
     * 颜色质量优化（抗锯齿）
     */
    private static Bitmap applyAntiAliasing(Bitmap src) {
        // 创建带抗锯齿的Paint
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setDither(true); // 启用抖动

        // 创建目标Bitmap
        Bitmap dest = Bitmap.createBitmap(
                src.getWidth(),
                src.getHeight(),
                Bitmap.Config.RGB_565
        );

        // Drawing onto a new RGB_565 bitmap with dithering quantizes the colors with dither rather
        // than plain truncation; the result is a new bitmap and src is left as it is.
        Canvas canvas = new Canvas(dest);
        canvas.drawBitmap(src, 0, 0, paint); // 应用抗锯齿绘制

        return dest;
    }

    /**
     * 缩放图片并添加自定义文件头后保存
     */
    public static void createScaledFile(String inputPath, String outputPath,
            int widthIn, int heightIn) throws IOException {
        Bitmap bitmap;
        // 解码图片
        bitmap = BitmapFactory.decodeFile(inputPath);
        if (bitmap == null) { // 检查图片解码结果
            throw new IOException("无法解码输入图片");
        }
        try {
            // 缩放到指定尺寸
            Bitmap scaled = Bitmap.createScaledBitmap(bitmap, widthIn, heightIn, true);
            // 保存输出文件
            saveWithHeader(scaled, new File(outputPath));
        } finally {
            bitmap.recycle(); // 释放解码得到的Bitmap
        }
    }

    /**
     * 保存带头部信息的RGB565文件
     */
    private static void saveWithHeader(Bitmap bitmap, File outputFile) throws IOException {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();

        // 准备头部数据
        int header = createHeaderValue(width, height);
        // The header int goes out as four little-endian bytes, so a 320x240 file starts 12 00 05
        // 1E and is followed by width*height*2 pixel bytes.
        byte[] headerBytes = ByteBuffer.allocate(4)
                .order(ByteOrder.LITTLE_ENDIAN)
                .putInt(header)
                .array();

        // 写入文件
        try (FileOutputStream fos = new FileOutputStream(outputFile)) {
            fos.write(headerBytes);
            writePixelData(bitmap, fos);
        }
    }

    /**
     * 构建头部值
     */
    private static int createHeaderValue(int width, int height) {
        // The format code sits below bit 10, the width in bits 10-20 and the height in bits 21-31;
        // 320x240 gives 0x50000 | 0x1E000000 | 0x12 = 0x1E050012. A dimension above 2047 spills
        // out of its 11-bit field.
        return (width << 10) | (height << 21) | LV_COLOR_FORMAT;
    }

    /**
     * 写入像素数据为RGB565格式
     */
    private static void writePixelData(Bitmap bitmap, OutputStream os) throws IOException {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();

        // 优化数组分配
        ByteBuffer buffer = ByteBuffer.allocate(width * height * 2);

        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int pixel = bitmap.getPixel(x, y);
                // Pure red gives 0xF800; the swapped short is 0x00F8, which the big-endian buffer
                // writes as 00 F8, the little-endian order of 0xF800.
                short rgb565 = convertToRGB565(pixel);
                // 交换高低字节，按小端序写出
                buffer.putShort((short) ((rgb565 << 8) | ((rgb565 >> 8) & 0xFF)));
            }
        }
        os.write(buffer.array()); // 单次写入
    }

    /**
     * 转换像素为RGB565格式
     */
    private static short convertToRGB565(int pixel) {
        // Keeps the top 5 red, 6 green and 5 blue bits of the ARGB int and drops alpha; for
        // example, 0xFFFF8040 gives r=31, g=32, b=8, which pack to 0xFC08.
        int r = (pixel >> 19) & 0x1F;
        int g = (pixel >> 10) & 0x3F;
        int b = (pixel >> 3) & 0x1F;
        return (short) ((r << 11) | (g << 5) | b);
    }
}
//CHECKSTYLE:ON
