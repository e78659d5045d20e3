/*
 * Writes an Android Bitmap to a Windows BMP file, either as 16-bit X1R5G5B5 pixels or as 24-bit
 * BGR pixels, through one lazily created shared instance. Each save method copies the bitmap to
 * RGB_565, writes the 14-byte file header and the 40-byte info header field by field through the
 * little-endian writeWord, writeDword and writeLong helpers, then fills a zeroed buffer with
 * bottom-up pixel rows padded to four bytes and writes it in one call. I/O errors are printed, not
 * passed to the caller.
 */
package com.pellanex.sdk.core.device.bt.http;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * @file: BitmapConvertor
 */
public class BitmapConvertor {
    private static BitmapConvertor INSTANCE;

    /**
     * Creates the instance on the first call and returns that same one afterwards.
     */
    public static BitmapConvertor getInstance(){
        if(INSTANCE == null){
            INSTANCE = new BitmapConvertor();
        }
        return INSTANCE;
    }

    // Color_palette用户存储调色板
    // 调色板的起始位置是0x436
    // 颜色格式采用BGR-Quad格式
    // color_palette[0] = B(i);
    // color_palette[1] = G(i);
    // color_palette[2] = R(i);
    // color_palette[3] = 0x00;
    private byte[] Color_palette = new byte[1024];

    // BMP_File_Header用于存储BMP文件头
    // 按照位图文件头结构大小分配空间
    private byte[] BMP_File_Header = new byte[14];// 1+1+4+2+2+4

    // DIB_header用于存储DIB头
    // 即位图信息头结构按,所占空间大小
    private byte[] DIB_header = new byte[40];// 4+4+4+2+2+4+4+4+4+4+4

    // Bitmap_data图像点阵数据缓冲
    private byte Bitmap_Data[] = null;
    /** 1 ***************************将位图以16位BMP格式写入文件* */
    public void save16Bmp2(Bitmap bitmap,String fileName) {
        if (bitmap != null){
            // The copy reduces colours to RGB_565 first; getPixels below still returns them as
            // 32-bit ARGB ints.
            Bitmap bmpScr = bitmap.copy(Bitmap.Config.RGB_565,true);
            int width = bmpScr.getWidth();//width 为位图宽度
            int height = bmpScr.getHeight();//height 为位图高度
            int h;//定义文件每行宽度大小
            int pos = 0;
            int[] mPixels = new int[width * height];
            bmpScr.getPixels(mPixels, 0, width, 0, 0, width, height);//把每行的像素值保存在mPixels中

            FileOutputStream bf = null;
            // Rounding the width up to even makes each row of 2-byte pixels a multiple of four
            // bytes, e.g. width 5 gives h 6 and 12 bytes per row, two of them padding.
            if (width % 2 == 0){
                h = width;
            }else {
                h = width + 1;
            }

            int hadSize = (h  ) * height * 2;//图像数据大小，每个像素2字节
            try{
                //生产bmp的头文件
                File file = new File(fileName);
                if (!file.exists()) {
                    file.createNewFile();
                }

                bf = new FileOutputStream(fileName);
                // 0x4D42 written low byte first yields the characters B then M.
                writeWord(bf, 0x4D42);//BM
                writeDword(bf, 54 + hadSize);//14+sizeof(BITMAPINFOHEADER)=54定位图阵数据在文件的位置，所加的偏移量
                writeWord(bf, 0);//reserved1
                writeWord(bf, 0);//reserved2
                writeDword(bf, 54);//定位图阵数据在文件的位置，所加的偏移量
            //********************下面是BITMAPINFOHEADER大小40
                writeDword(bf, 40);//此位图头文件大小
                writeLong(bf, width);//位图宽度
                writeLong(bf, height);//位图高度
                writeWord(bf, 1);//图像所包含的平面数
                writeWord(bf, 16);//每个像素上的位数1:黑白位图2:4色位图4:16色位图8:256色位图16:16位Hi-color格式24:24位真彩色格式
                writeDword(bf, 0L);//无压缩
                writeDword(bf, hadSize);//此位图数据的大小
                // 2834 pixels per metre is about 72 dots per inch.
                writeLong(bf, 2834L);//X轴每米象素个数
                writeLong(bf, 2834L);//Y轴每米象素个数
                writeDword(bf, 0L);//位图使用的调色板中颜色索引数(0：使用所有的调色板项)
                writeDword(bf, 0L);//有影响的颜色索引数(0：都重要)
            //********************上面是BITMAPINFOHEADER大小40
            //写图像数据，每个像素前进2字节
                byte[] rgbpic = new byte[hadSize];
                // i steps through the last index of each row from the bottom row up, and j walks
                // that row left to right, giving the bottom-up order a positive height needs; e.g.
                // width 3, height 2 visits indices 3 to 5, then 0 to 2.
                for (int i = width * height - 1; i >= width - 1; i-=width){
                    for (int j = i-width+1; j <= i; j++){
                        int mPixel = mPixels[j];
                        // 16 位无压缩 BMP 为 X1R5G5B5：红、绿、蓝各取高 5 位
                        int rgb555 = ((mPixel >> 9) & 0x7C00) | ((mPixel >> 6) & 0x03E0) | ((mPixel >> 3) & 0x001F);
                        // The shifts move red bits 19-23 to 10-14, green 11-15 to 5-9 and blue 3-7
                        // to 0-4; opaque red 0xFFFF0000 gives 0x7C00, stored as 00 7C.
                        rgbpic[pos] = (byte)rgb555;//写数据,低字节
                        rgbpic[pos + 1] = (byte)(rgb555 >> 8);//写数据,高字节
                        pos += 2;
                    }
                    // The skipped bytes stay zero from the array's initial state.
                    pos += (h - width) * 2;//行尾补齐到 4 字节
                }

                bf.write(rgbpic);
                bf.flush();
                bf.close();
                // Recycles both the copy and the caller's bitmap, so the bitmap passed in cannot
                // be drawn or read after a successful save.
                bmpScr.recycle();
                bitmap.recycle();
            }
            catch (FileNotFoundException e){
                e.printStackTrace();
            }catch (IOException e){
                e.printStackTrace();
            }
        }
    }
    /** 1 ***********将位图写入BMP文件,每个像素3字节********* */
    public void save16Bmp(Bitmap bitmap,String fileName) {
        // Writes 24 bits per pixel, three bytes each in blue, green, red order, and recycles
        // neither bitmap.
        if (bitmap != null){
            Bitmap bitmap2 = bitmap.copy(Bitmap.Config.RGB_565,true);
            int width = bitmap2.getWidth();
            int height = bitmap2.getHeight();
            int h;
            int pos = 0;

            // h is the padded row length in bytes: adding width % 4 to width*3 reaches the next
            // multiple of four, e.g. width 5 gives 15 + 1 = 16.
            if (width % 4 == 0){
                h = width*3;
            }else {
                h = (width*3 + width % 4);
            }

            int hadSize = h * height;
            FileOutputStream bf = null;

           try{
                File file = new File(fileName);
                if (!file.exists()) {
                    file.createNewFile();
                }
                bf = new FileOutputStream(fileName);

                writeWord(bf, 0x4D42);//BM
                writeDword(bf, 54 + hadSize);//14+sizeof(BITMAPINFOHEADER)=54定位图阵数据在文件的位置，所加的偏移量
                writeWord(bf, 0);//reserved1
                writeWord(bf, 0);//reserved2
                writeDword(bf, 54);//定位图阵数据在文件的位置，所加的偏移量
            //********************下面是BITMAPINFOHEADER大小40
                writeDword(bf, 40);//此位图头文件大小
                writeLong(bf, width);//位图宽度
                writeLong(bf, height);//位图高度
                writeWord(bf, 1);//图像所包含的平面数
                writeWord(bf, 24);//每个像素上的位数1:黑白位图2:4色位图4:16色位图8:256色位图16:16位Hi-color格式24:24位真彩色格式
                writeDword(bf, 0L);//无压缩
                // A zero image size is allowed for uncompressed BMP; readers derive it from width,
                // height and bit depth.
                writeDword(bf, 0L);//此位图数据的大小关闭
                writeLong(bf, 0L);//X轴每米象素个数
                writeLong(bf, 0L);//Y轴每米象素个数
                writeDword(bf, 0L);//位图使用的调色板中颜色索引数(0：使用所有的调色板项)
                writeDword(bf, 0L);//有影响的颜色索引数(0：都重要)
             //********************上面是BITMAPINFOHEADER大小40
             //写图像数据
                byte[] rgbpic = new byte[hadSize];
                for (int i = 0; i < height;i++){//图像由下而上写入
                    // Source row i lands at row height-1-i of the file, so the top row is written
                    // last; padding bytes past width*3 stay zero.
                    pos = (height - 1 - i) * h;
                    for (int j=0; j<width;j++){
                        int mPixel = bitmap2.getPixel(j, i);
                        //写数据,蓝色 GREEN RED
                        rgbpic[pos++] = (byte) Color.blue(mPixel); //写数据,蓝色
                        rgbpic[pos++] = (byte) Color.green(mPixel); //写数据,绿色
                        rgbpic[pos++] = (byte) Color.red(mPixel); //写数据,红色
                    }
                }
                bf.write(rgbpic);
                bf.flush();
                bf.close();

              }
            catch (FileNotFoundException e){
                e.printStackTrace();
            }catch (IOException e){
                e.printStackTrace();
            }

        }
    }

    /**
     * Writes the low 16 bits of value, low byte first.
     */
    public void writeWord(FileOutputStream stream, int value) throws IOException{
        byte[] b = new byte[2];

        b[0] = (byte) (value & 0xff);
        b[1] = (byte) (value >> 8 & 0xff);

        stream.write(b);
    }

    /**
     * Writes the low 32 bits little-endian, e.g. 54 becomes 36 00 00 00; higher bits of the long
     * are dropped.
     */
    public void writeDword(FileOutputStream stream, long value) throws IOException{
        byte[] b = new byte[4];

        b[0] = (byte) (value & 0xff);
        b[1] = (byte) (value >> 8 & 0xff);
        b[2] = (byte) (value >> 16 & 0xff);
        b[3] = (byte) (value >> 24 & 0xff);

        stream.write(b);
    }

    /**
     * Same byte layout as writeDword; used for the signed header fields such as width, height and
     * resolution.
     */
    public void writeLong(FileOutputStream stream, long value)throws IOException{
        byte[] b = new byte[4];

        b[0] = (byte) (value & 0xff);
        b[1] = (byte) (value >> 8 & 0xff);
        b[2] = (byte) (value >> 16 & 0xff);
        b[3] = (byte) (value >> 24 & 0xff);
        stream.write(b);
    }
}
