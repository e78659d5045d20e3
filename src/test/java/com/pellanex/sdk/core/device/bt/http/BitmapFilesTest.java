package com.pellanex.sdk.core.device.bt.http;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Color;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The BMP writers: headers as BMP readers take them, rows bottom-up and padded to four bytes. */
@RunWith(RobolectricTestRunner.class)
public class BitmapFilesTest {
  private static Bitmap bitmap(int... colors) {
    Bitmap bitmap = Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888);
    bitmap.setPixels(colors, 0, 3, 0, 0, 3, 2);
    return bitmap;
  }

  private static ByteBuffer read(File file) throws Exception {
    return ByteBuffer.wrap(Files.readAllBytes(file.toPath())).order(ByteOrder.LITTLE_ENDIAN);
  }

  @Test
  public void anEightBitBmpHasItsPaletteBeforeThePaddedRows() throws Exception {
    File file = File.createTempFile("mono", ".bmp");
    BmpUtil.getInstance().saveBmpWith8(bitmap(Color.argb(10, 0, 0, 0), Color.argb(20, 0, 0, 0), Color.argb(30, 0, 0, 0),
        Color.argb(40, 0, 0, 0), Color.argb(50, 0, 0, 0), Color.argb(60, 0, 0, 0)), file.getPath());
    ByteBuffer bmp = read(file);
    assertEquals(1078 + 8, bmp.getInt(2));
    assertEquals(1078, bmp.getInt(10));
    assertEquals(3, bmp.getInt(18));
    assertEquals(2, bmp.getInt(22));
    assertEquals(8, bmp.getShort(28));
    assertArrayEquals(new byte[] {40, 50, 60, 0, 10, 20, 30, 0}, Arrays.copyOfRange(bmp.array(), 1078, bmp.capacity()));
  }

  @Test
  public void sixteenAndTwentyFourBitBmpsHoldWhatTheirHeadersSay() throws Exception {
    File file = File.createTempFile("hicolor", ".bmp");
    BitmapConvertor.getInstance().save16Bmp2(bitmap(Color.RED, Color.GREEN, Color.BLUE, Color.WHITE, Color.BLACK, Color.RED), file.getPath());
    ByteBuffer bmp = read(file);
    assertEquals(16, bmp.getShort(28));
    assertEquals(54 + 16, bmp.capacity());
    // X1R5G5B5, the bottom row first, each row padded to 8 bytes.
    short[] pixels = new short[8];
    ((ByteBuffer) bmp.position(54)).asShortBuffer().get(pixels);
    assertArrayEquals(new short[] {0x7FFF, 0, 0x7C00, 0, 0x7C00, 0x03E0, 0x001F, 0}, pixels);
    BitmapConvertor.getInstance().save16Bmp(bitmap(Color.RED, Color.GREEN, Color.BLUE, Color.WHITE, Color.BLACK, Color.RED), file.getPath());
    bmp = read(file);
    assertEquals(24, bmp.getShort(28));
    assertEquals(54 + 2 * 12, bmp.capacity());
  }
}
