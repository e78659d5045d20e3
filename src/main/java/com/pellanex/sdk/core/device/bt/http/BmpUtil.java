/*
 * Writes an Android Bitmap either as an 8-bit paletted BMP file or as raw RGB_565 pixels behind a
 * four-byte header, through one lazily created shared instance. saveBmpWith8 takes one byte per
 * pixel, flips and pads the rows with addBMP_8, then joins the 14-byte file header, 40-byte info
 * header, 1024-byte grey palette and pixel data into one array for a single write. saveRGB565
 * copies the RGB_565 pixels into a buffer and prepends the header from getBinHeader. Write errors
 * are printed, not thrown, and the stream is closed in finally.
 */
package com.pellanex.sdk.core.device.bt.http;

import android.graphics.Bitmap;

import com.pellanex.sdk.common.utils.ByteTools;
import com.pellanex.sdk.utils.LogUtils;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

public class BmpUtil {
    private static BmpUtil INSTANCE;

    /**
     * 添加BMP图像文件头
     * @param w     -- 图像数据长度
     * @param h     -- 信息头与调色板长度
     * @return
     */
    private byte[] addBMPImageHeader(int w, int h){
        // l is the whole file size and the pixel offset is h + 14; in saveBmpWith8 h is 40 + 1024
        // = 1064, so the offset is 1078 and a 4x2 image gives 8 + 1064 + 14 = 1086 bytes.
        int l = w + h + 14;
        byte[] wb = ByteTools.little_intToByte(l,4);
        // The pixel data follows this header, the info header and the palette.
        byte[] ob = ByteTools.little_intToByte(h + 14,4);
        byte[] imgHeader = {
                'B',
                'M',
                wb[0],
                wb[1],
                wb[2],
                wb[3],
                0x00,0x00,
                0x00,0x00,
                ob[0],ob[1],ob[2],ob[3]
        };
        return imgHeader;
    }

    /**
     * 添加图像头
     * @param w     -- 图像宽度
     * @param h     -- 图像高度
     * @return
     */
    private byte[] addBMPImageInfosHeader(int w, int h){
        byte[] wb = ByteTools.little_intToByte(w,4);
        byte[] hb = ByteTools.little_intToByte(h,4);
        // 0x0B13 in the resolution fields is 2835 pixels per metre; bit count 8 with a colour
        // count of zero means the full 256-entry table follows.
        byte[] imgHeader = {(byte)0x28,(byte)0x00,(byte)0x00,(byte)0x00,      //此结构体的大小
                wb[0],wb[1],wb[2],wb[3],    //图像的宽
                hb[0],hb[1],hb[2],hb[3],    //图像的高
                (byte)0x01,(byte)0x00,  //必须是1
                (byte)0x08,(byte)0x00,  //颜色数 8的倍数
                (byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,    //压缩说明
                (byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,    //用字节数表示的点阵数据大小
                (byte)0x13,(byte)0x0B,(byte)0x00,(byte)0x00,    //用象素/米表示的水平分辨率
                (byte)0x13,(byte)0x0B,(byte)0x00,(byte)0x00,    //用象素/米表示的垂直分辨率
                (byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,    //用于设置调色板中颜色的数
                (byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00};   //指定重要的颜色数
        return imgHeader;
    }
    /**
     * 添加图像头,调色板 8bit 8*32=256
     * @param w     -- 图像宽度
     * @param h     -- 图像高度
     * @return
     */
    private byte[] addBMPImageInfosHeaderTable(int w, int h){
        byte []infosHeaderTable = new byte[1024];
        // Entry i holds grey level i in blue, green and red, so index 0 shows black and 255 white;
        // the fourth byte of each entry is 0xFF.
        for(int i=0;i<256;i++){
            infosHeaderTable[4*i] = (byte)i; //b
            infosHeaderTable[4*i+1] = (byte)i; //g
            infosHeaderTable[4*i+2] = (byte)i; //r
            infosHeaderTable[4*i+3] = (byte)0xFF;
        }
        return infosHeaderTable;
    }


    private byte[] getBinHeader(int w, int h){
        byte[] wb = ByteTools.int2Bytes(w, 2);
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < wb.length; i++) {
            sb.append(ByteTools.byteToBit(wb[i]));
        }
        LogUtils.debug("getBinHeader","" + sb);
        // Drops the first five characters of the width's bit string and reverses the rest.
        StringBuffer sb2= new StringBuffer(sb.substring(5, sb.length())).reverse();
        LogUtils.debug("getBinHeader","wStr--" + sb2);

        byte[] hb = ByteTools.int2Bytes(h, 2);
        StringBuffer hsb = new StringBuffer();
        for (int i = 0; i < hb.length; i++) {
            hsb.append(ByteTools.byteToBit(hb[i]));
        }
        LogUtils.debug("getBinHeader","" + hsb);
        StringBuffer hb2= new StringBuffer(hsb.substring(5, hsb.length())).reverse();
        LogUtils.debug("getBinHeader","hStr--" + hb2);

        // The header bits are two zero characters, then the reversed width bits, then the reversed
        // height bits; the three 8-character slices below need at least 24 characters or substring
        // throws.
        StringBuffer sb3 = new StringBuffer("00");
        sb3.append(sb2);
        sb3.append(hb2);
        LogUtils.debug("getBinHeader","head2--" + sb3);

        // Each 8-character slice is reversed back before bitToByte, and the byte 0x04 leads the
        // three packed bytes.
        byte[] imgHeader = {
                (byte)0x04, //表示二进制类型
                ByteTools.bitToByte(new StringBuffer(sb3.substring(0, 8)).reverse().toString()),
                ByteTools.bitToByte(new StringBuffer(sb3.substring(8, 16)).reverse().toString()),
                ByteTools.bitToByte(new StringBuffer(sb3.substring(16, 24)).reverse().toString())
        };
        LogUtils.debug("getBinHeader","head--" + ByteTools.byteArrToHex(imgHeader) );
        return imgHeader;
    }


    private byte[] addBMP_8(byte[] bi, int w, int h){
        int preIndex = bi.length-1;
        LogUtils.debug("BmpUtil","addBMP_8 input length = "+bi.length);
        // Each row is padded to a multiple of four bytes.
        int stride = (w + 3) / 4 * 4;
        // Rows are padded to a multiple of four bytes, e.g. w 5 gives stride 8 and h 2 gives a
        // 16-byte buffer.
        int infoLen = stride*h;
        byte[] newBi = new byte[infoLen];
        int index = 0;
        // i is the last index of each source row, from the bottom row up, and j copies that row
        // left to right; with w 5 and h 2, bi[5..9] goes to 0..4, then bi[0..4] to 8..12. Rows are
        // counted from bi.length, not h.
        for(int i=preIndex;i>=w-1;i-=w){
            for(int j=i-w+1;j<=i;j++){
                newBi[index] = bi[j];
                index = index+1;
            }
            // Skips the padding bytes, which stay zero.
            index = index + stride - w;
        }
        return newBi;
    }

    /**
     * Creates the instance on the first call and returns that same one afterwards.
     */
    public static BmpUtil getInstance(){
        if(INSTANCE == null){
            INSTANCE = new BmpUtil();
        }
        return INSTANCE;
    }

    /**
     * rgb888 to rgb565 点阵信息
     *
     * @param r
     * @param g
     * @param b
     * @return
     */
    private int gui_color_rgb565(byte r, byte g, byte b) {

        // Keeps the top 5, 6 and 5 bits of red, green and blue; r 0xFF, g 0x80, b 0x10 gives
        // 0xF800 | 0x400 | 0x02 = 0xFC02. Masking after each byte is widened drops its sign bits.
        int rgb565 = 0;
        //r 左移8， g 左移3   b右移3
        rgb565 = ((r & 0xf8) << 8) | ((g & 0xfc) << 3) | ((b & 0xf8) >> 3);
        return rgb565;
    }
    /**  3 *************bitmap 转换 bmp图片文本文件********************/

    /**
     *   mono_8bit
     *
     * */
    public void saveBmpWith8(Bitmap bitmap,String bmpPath){
        FileOutputStream out = null;
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int []pixels = new int[w*h];

        Bitmap bm = bitmap.copy(Bitmap.Config.ARGB_8888,true);
        bm.getPixels(pixels,0,w,0,0,w,h);
        byte []bi = new byte[w*h];

        for(int i=0;i<w*h;i++){
            // Keeps only the top byte of each ARGB pixel, the alpha, as the palette index, so with
            // the grey table an opaque pixel comes out white and a fully transparent one black.
            bi[i] = (byte)(pixels[i]>>24);
        }

        bi = addBMP_8(bi,w,h);

        //调色板
        byte []infosHeaderTable = addBMPImageInfosHeaderTable(w,h);
        //头信息
        byte[] infosHeader = addBMPImageInfosHeader(w,h);
        //总文件头
        byte[] bmpHeader = addBMPImageHeader(bi.length,infosHeader.length+infosHeaderTable.length);

        byte[] bmpByte=new byte[bmpHeader.length+infosHeader.length+infosHeaderTable.length+bi.length];

        System.arraycopy( bmpHeader, 0, bmpByte, 0, bmpHeader.length );
        System.arraycopy( infosHeader, 0, bmpByte, bmpHeader.length, infosHeader.length );
        System.arraycopy( infosHeaderTable, 0, bmpByte, bmpHeader.length+infosHeader.length, infosHeaderTable.length );
        System.arraycopy( bi, 0, bmpByte, bmpHeader.length+infosHeader.length+infosHeaderTable.length, bi.length );

        try {
                out = new FileOutputStream(bmpPath);

                out.write(bmpByte);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try{
                if (out != null) {
                    out.close();
                }
            }catch (IOException io){
                io.printStackTrace();
            }
        }
    }
    /**
     * 写到rgb565
     *
     * @param bitmap
     * @param binPath
     */
    public void saveRGB565(Bitmap bitmap, String binPath) {
        int h = 0;
        int w = 0;
        h = bitmap.getHeight();
        w = bitmap.getWidth();
        FileOutputStream out = null;
        Bitmap mBitmap = null;
        byte[] mPixel = null;

        mBitmap = bitmap.copy(Bitmap.Config.RGB_565, true);
        int bw = mBitmap.getWidth();
        int bh = mBitmap.getHeight();
        // The buffer holds exactly two bytes per pixel; copyPixelsToBuffer fills it in the
        // bitmap's own order, top row first, with no row flip, unlike the BMP writers.
        ByteBuffer buffer = ByteBuffer.allocate(bh * bw * 2);
        mBitmap.copyPixelsToBuffer(buffer);
        mPixel = buffer.array();

        byte[] header =  getBinHeader(w, h);

        mPixel = ByteTools.addBytes(header,mPixel);

        try {
            out = new FileOutputStream(binPath);
            out.write(mPixel);

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
