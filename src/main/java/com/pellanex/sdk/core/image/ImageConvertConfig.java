package com.pellanex.sdk.core.image;

/**
 * 图像转换配置类
 */
public class ImageConvertConfig {

    /**
     * 目标图片宽度
     */
    public int targetWidth;

    /**
     * 目标图片高度
     */
    public int targetHeight;

}
