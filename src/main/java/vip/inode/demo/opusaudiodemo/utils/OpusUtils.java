/*
 * Wraps native Opus decoding, where createDecoder returns a handle that decode uses and
 * destroyDecoder later releases.
 */
package vip.inode.demo.opusaudiodemo.utils;

public final class OpusUtils {

    public static OpusUtils instance;

    //创建解码器
    public final native long createDecoder(int sampleRate, int channel);

    //销毁解码器
    public final native void destroyDecoder(long decoder);


    //解码
    public final native int decode(long decoder, byte[] inBytes, short[] pcm);

}
