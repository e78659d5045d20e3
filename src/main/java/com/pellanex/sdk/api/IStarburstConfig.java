/*
 * Paired setters and getters for three on/off sync switches: text, emotion and earbuds switching.
 */
package com.pellanex.sdk.api;

public interface IStarburstConfig {

    /**
     * 文本联动
     */
    void setEnableTextSync(boolean enable);

    /**
     * 文本联动
     */
    boolean getEnableTextSync();

    /**
     * 表情联动
     */
    void setEnableEmotionSync(boolean enable);

    /**
     * 表情联动
     */
    boolean getEnableEmotionSync();

    /**
     * 耳机切换联动
     */
    void setEnableEarbudsSwitchSync(boolean enable);

    /**
     * 耳机切换联动
     */
    boolean getEnableEarbudsSwitchSync();
}
