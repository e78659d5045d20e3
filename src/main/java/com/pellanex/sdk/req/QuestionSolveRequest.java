/*
 * Mutable settings for a question-solving request. codec and format default to "raw",
 * pictureFormat to "jpeg", debugEnable to true and tts to false, and scene options live in the
 * attached QuestionToolkitInfo.
 */
package com.pellanex.sdk.req;

public class QuestionSolveRequest
{

    /**
     * These are candidate values for type, but setType accepts any string, and type stays null
     * until it is set.
     */
    public static final String TYPE_MULTI_START = "multi_start";

    public static final String TYPE_STOP = "stop";

    private String codec = "raw";

    private String contextId;

    /**
     * Defaults to 0 until setDialogId is called.
     */
    private int dialogId;

    private boolean debugEnable = true;

    private String format = "raw";

    private String pictureFormat = "jpeg";

    /**
     * Stays null until set, because no default instance is created.
     */
    private QuestionToolkitInfo toolkitInfo;

    private boolean tts = false;

    private String type;

    public String getCodec()
    {
        return codec;
    }

    public String getContextId()
    {
        return contextId;
    }

    public int getDialogId()
    {
        return dialogId;
    }

    public String getFormat()
    {
        return format;
    }

    public String getPictureFormat()
    {
        return pictureFormat;
    }

    public QuestionToolkitInfo getToolkitInfo()
    {
        return toolkitInfo;
    }

    public String getType()
    {
        return type;
    }

    public boolean isDebugEnable()
    {
        return debugEnable;
    }

    public boolean isTts()
    {
        return tts;
    }

    public void setCodec(final String codec)
    {
        this.codec = codec;
    }

    public void setContextId(final String contextId)
    {
        this.contextId = contextId;
    }

    public void setDebugEnable(final boolean debugEnable)
    {
        this.debugEnable = debugEnable;
    }

    public void setDialogId(final int dialogId)
    {
        this.dialogId = dialogId;
    }

    public void setFormat(final String format)
    {
        this.format = format;
    }

    public void setPictureFormat(final String pictureFormat)
    {
        this.pictureFormat = pictureFormat;
    }

    public void setToolkitInfo(final QuestionToolkitInfo toolkitInfo)
    {
        this.toolkitInfo = toolkitInfo;
    }

    public void setTts(final boolean tts)
    {
        this.tts = tts;
    }

    public void setType(final String type)
    {
        this.type = type;
    }
}
