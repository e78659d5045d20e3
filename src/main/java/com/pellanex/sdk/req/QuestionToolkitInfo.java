/*
 * Optional settings attached to a question-solving request: scene, user prompt, response image
 * flags, target language and image sizes.
 */
package com.pellanex.sdk.req;

public class QuestionToolkitInfo
{

    /**
     * Nothing here checks the scene against the QuestionSolveScene values.
     */
    private String scene;

    private String userPrompt;

    /**
     * Every Boolean and Integer field starts as null, so "unset" can be told apart from false or
     * 0. Unboxing a getter's result therefore needs a null check first, or it throws
     * NullPointerException.
     */
    private Boolean imageResp;

    private Boolean imageRespAll;

    private String targetLanguage;

    /**
     * The widths, heights and font size have no range or unit checks here.
     */
    private Integer respImageWidth;

    private Integer respImageFontSize;

    private Integer createImageWidth;

    private Integer createImageHeight;

    public Integer getCreateImageHeight()
    {
        return createImageHeight;
    }

    public Integer getCreateImageWidth()
    {
        return createImageWidth;
    }

    public Boolean getImageResp()
    {
        return imageResp;
    }

    public Boolean getImageRespAll()
    {
        return imageRespAll;
    }

    public Integer getRespImageFontSize()
    {
        return respImageFontSize;
    }

    public Integer getRespImageWidth()
    {
        return respImageWidth;
    }

    public String getScene()
    {
        return scene;
    }

    public String getTargetLanguage()
    {
        return targetLanguage;
    }

    public String getUserPrompt()
    {
        return userPrompt;
    }

    public void setCreateImageHeight(final Integer createImageHeight)
    {
        this.createImageHeight = createImageHeight;
    }

    public void setCreateImageWidth(final Integer createImageWidth)
    {
        this.createImageWidth = createImageWidth;
    }

    public void setImageResp(final Boolean imageResp)
    {
        this.imageResp = imageResp;
    }

    public void setImageRespAll(final Boolean imageRespAll)
    {
        this.imageRespAll = imageRespAll;
    }

    public void setRespImageFontSize(final Integer respImageFontSize)
    {
        this.respImageFontSize = respImageFontSize;
    }

    public void setRespImageWidth(final Integer respImageWidth)
    {
        this.respImageWidth = respImageWidth;
    }

    public void setScene(final String scene)
    {
        this.scene = scene;
    }

    public void setTargetLanguage(final String targetLanguage)
    {
        this.targetLanguage = targetLanguage;
    }

    public void setUserPrompt(final String userPrompt)
    {
        this.userPrompt = userPrompt;
    }
}
