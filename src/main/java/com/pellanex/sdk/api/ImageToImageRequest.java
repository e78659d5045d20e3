/*
 * Mutable request holder for an image-to-image job, as taken by
 * ITextToImageManager.startImageToImage. Each setter stores its value and returns this, so calls
 * chain: new ImageToImageRequest().setScene(SCENE_EDIT_PICTURES).setPrompt(p).
 */
package com.pellanex.sdk.api;

public class ImageToImageRequest {
    /**
     * The only scene constant defined here. The scene field itself is a free string.
     */
    public static final String SCENE_EDIT_PICTURES = "edit_pictures";

    private String scene;
    private String userId;
    private String prompt;
    /**
     * Holds the source image as Base64 text, not as raw bytes.
     */
    private String imageBase64Data;
    /**
     * Defaults to "png" when the caller never sets a format.
     */
    private String pictureFormat = "png";
    /**
     * Width and height start at 0 until they are set. The setters do no range checks.
     */
    private int width;
    private int height;
    /**
     * Defaults to one image per request.
     */
    private int count = 1;

    public String getScene() {
        return scene;
    }

    public ImageToImageRequest setScene(String scene) {
        this.scene = scene;
        return this;
    }

    public String getUserId() {
        return userId;
    }

    public ImageToImageRequest setUserId(String userId) {
        this.userId = userId;
        return this;
    }

    public String getPrompt() {
        return prompt;
    }

    public ImageToImageRequest setPrompt(String prompt) {
        this.prompt = prompt;
        return this;
    }

    public String getImageBase64Data() {
        return imageBase64Data;
    }

    public ImageToImageRequest setImageBase64Data(String imageBase64Data) {
        this.imageBase64Data = imageBase64Data;
        return this;
    }

    public String getPictureFormat() {
        return pictureFormat;
    }

    public ImageToImageRequest setPictureFormat(String pictureFormat) {
        this.pictureFormat = pictureFormat;
        return this;
    }

    public int getWidth() {
        return width;
    }

    public ImageToImageRequest setWidth(int width) {
        this.width = width;
        return this;
    }

    public int getHeight() {
        return height;
    }

    public ImageToImageRequest setHeight(int height) {
        this.height = height;
        return this;
    }

    public int getCount() {
        return count;
    }

    public ImageToImageRequest setCount(int count) {
        this.count = count;
        return this;
    }
}
