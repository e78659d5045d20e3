/*
 * Builds one GUI-control step request and keeps its image fields and screenshotUrl consistent with
 * each other. The static factories set type to start, next or reset, then fill in the instruction,
 * image and app list. setImage stores the image type, format and data, and derives screenshotUrl
 * through buildScreenshotUrl. The start and next overloads that take a plain screenshot string
 * take the image path first, then let applyLegacyScreenshot reclassify the string by its prefix.
 * Gson skips transient fields by default, so screenshotUrl is the only field that carries the
 * image in the JSON.
 */
package com.pellanex.sdk.req;

import com.google.gson.annotations.SerializedName;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GuiControlRequest
{
    /**
     * setImage and buildScreenshotUrl compare the image type with this exact, case-sensitive
     * literal, and only this type gets a data URI built.
     */
    public static final String IMAGE_TYPE_BASE64 = "base64";

    /**
     * Any image type other than base64 behaves like this one: the data is copied into
     * screenshotUrl unchanged.
     */
    public static final String IMAGE_TYPE_HTTP = "http";

    public static final String TYPE_NEXT = "next";

    public static final String TYPE_RESET = "reset";

    public static final String TYPE_START = "start";

    @SerializedName("additionalInfo")
    private String additionalInfo;

    private String additionalInstruction;

    /**
     * setAppList turns null into an empty list, so every factory-built request carries an app
     * list, while a bare constructor leaves it null.
     */
    @SerializedName("appList")
    private List<GuiAppInfo> appList;

    @SerializedName("device")
    private String device;

    /**
     * Holds the raw image payload. For base64 it can be bare data while screenshotUrl holds the
     * wrapped data URI.
     */
    private transient String imageData;

    private transient String imageFormat;

    private transient String imageType;

    private String instruction;

    @SerializedName("maxRound")
    private Integer maxRound;

    /**
     * Holds extra entries in insertion order. Only setParameter and removeParameter change it, and
     * Gson does not write it.
     */
    private final transient Map<String, Object> parameters = new LinkedHashMap<>();

    @SerializedName("screenshotUrl")
    private String screenshotUrl;

    private String type;

    public GuiControlRequest()
    {
    }

    private void applyLegacyScreenshot(String screenshotUrl)
    {
        if (screenshotUrl == null)
        {
            return;
        }
        if ((!screenshotUrl.startsWith("http://")) && (!screenshotUrl.startsWith("https://")))
        {
            if (screenshotUrl.startsWith("data:image/"))
            {
                // The search for ';' starts at 11, the length of "data:image/". For
                // "data:image/png;base64,AAAA" the semicolon is at 14 and the comma at 21, which
                // gives format "png" and data "AAAA".
                int semicolonIndex = screenshotUrl.indexOf(';', 11);
                int commaIndex = screenshotUrl.indexOf(',');
                String inferredFormat = null;
                // A semicolon at 11, or no semicolon, leaves the format null, because this path
                // has no jpeg fallback.
                if (semicolonIndex > 11)
                {
                    inferredFormat = screenshotUrl.substring(11, semicolonIndex);
                }
                this.imageType = IMAGE_TYPE_BASE64;
                this.imageFormat = inferredFormat;
                // Without a comma the whole string becomes the data, and the original data URI is
                // kept as screenshotUrl rather than rebuilt.
                this.imageData = commaIndex >= 0 ? screenshotUrl.substring(commaIndex + 1) : screenshotUrl;
                this.screenshotUrl = screenshotUrl;
                return;
            }
            // For bare base64, setImage fills in jpeg, so "AAAA" gives screenshotUrl
            // "data:image/jpeg;base64,AAAA".
            this.setImage(IMAGE_TYPE_BASE64, null, screenshotUrl);
            return;
        }
        this.setImage(IMAGE_TYPE_HTTP, null, screenshotUrl);
    }

    /**
     * Null data gives null. Only base64 data that does not already start with data:image/ is
     * wrapped as data:image/<format>;base64,<data>, using jpeg when the format is null or empty;
     * everything else is returned unchanged.
     */
    private String buildScreenshotUrl(String imageType, String imageFormat, String imageData)
    {
        String actualFormat;
        String actualType;
        if (imageData == null)
        {
            return null;
        }
        actualType = imageType;
        if ("base64".equals(actualType) && 
            !imageData.startsWith("data:image/"))
        {
            actualFormat = imageFormat;
            if (imageFormat == null || imageFormat.length() == 0)
            {
                actualFormat = "jpeg";
            }
            return String.format("data:image/%s;%s,%s", new Object[] {
                actualFormat, "base64", imageData
            });
        } else
        {
            return imageData;
        }
    }

    public static GuiControlRequest create()
    {
        return new GuiControlRequest();
    }

    public static GuiControlRequest next(String screenshotUrl, String instruction)
    {
        return next(screenshotUrl, instruction, null);
    }

    /**
     * First sets the string as an http image, then applyLegacyScreenshot corrects the type, format
     * and data from the string itself. A null string leaves the data and screenshotUrl null.
     */
    public static GuiControlRequest next(String screenshotUrl, String instruction, List<GuiAppInfo> appList)
    {
        GuiControlRequest request = nextWithImage(IMAGE_TYPE_HTTP, null, screenshotUrl, instruction, appList);
        request.applyLegacyScreenshot(screenshotUrl);
        return request;
    }

    public static GuiControlRequest nextWithImage(String imageType, String imageFormat, String imageData, String instruction)
    {
        return nextWithImage(imageType, imageFormat, imageData, instruction, null);
    }

    public static GuiControlRequest nextWithImage(String imageType, String imageFormat, String imageData, String instruction, List<GuiAppInfo> appList)
    {
        GuiControlRequest request = new GuiControlRequest();
        request.setType(TYPE_NEXT);
        request.setImage(imageType, imageFormat, imageData);
        request.setInstruction(instruction);
        request.setAppList(appList);
        return request;
    }

    /**
     * Sets only the type, so the instruction, image and appList stay null.
     */
    public static GuiControlRequest reset()
    {
        GuiControlRequest request = new GuiControlRequest();
        request.setType(TYPE_RESET);
        return request;
    }

    public static GuiControlRequest start(String instruction, String screenshotUrl, List<GuiAppInfo> appList)
    {
        GuiControlRequest request = startWithImage(instruction, IMAGE_TYPE_HTTP, null, screenshotUrl, appList);
        request.applyLegacyScreenshot(screenshotUrl);
        return request;
    }

    public static GuiControlRequest startWithImage(String instruction, String imageType, String imageFormat, String imageData, List<GuiAppInfo> appList)
    {
        GuiControlRequest request = new GuiControlRequest();
        request.setType(TYPE_START);
        request.setInstruction(instruction);
        request.setImage(imageType, imageFormat, imageData);
        request.setAppList(appList);
        return request;
    }

    public String getAdditionalInfo()
    {
        return this.additionalInfo;
    }

    public String getAdditionalInstruction()
    {
        return this.additionalInstruction;
    }

    public List<GuiAppInfo> getAppList()
    {
        return this.appList;
    }

    public String getDevice()
    {
        return this.device;
    }

    public String getImageData()
    {
        return this.imageData;
    }

    public String getImageFormat()
    {
        return this.imageFormat;
    }

    public String getImageType()
    {
        return this.imageType;
    }

    public String getInstruction()
    {
        return this.instruction;
    }

    public Integer getMaxRound()
    {
        return this.maxRound;
    }

    /**
     * Returns a read-only view of the live map, so later setParameter calls show through it, and
     * writing to the view throws UnsupportedOperationException.
     */
    public Map<String, Object> getParameters()
    {
        return Collections.unmodifiableMap(this.parameters);
    }

    public String getScreenshotUrl()
    {
        return this.screenshotUrl;
    }

    public String getType()
    {
        return this.type;
    }

    public void removeParameter(String key)
    {
        if (key != null)
        {
            this.parameters.remove(key);
        }
    }

    public void setAdditionalInfo(String additionalInfo)
    {
        this.additionalInfo = additionalInfo;
    }

    public void setAdditionalInstruction(String additionalInstruction)
    {
        this.additionalInstruction = additionalInstruction;
    }

    /**
     * Null becomes the immutable Collections.emptyList(), which cannot be added to later.
     */
    public void setAppList(List<GuiAppInfo> apps)
    {
        if (apps == null)
        {
            apps = Collections.emptyList();
        }
        this.appList = apps;
    }

    public void setDevice(String device)
    {
        this.device = device;
    }

    /**
     * Defaults a null or empty format to jpeg only for base64, then recomputes screenshotUrl. For
     * example, ("base64", null, "AAAA") gives format "jpeg" and "data:image/jpeg;base64,AAAA", and
     * ("http", null, url) gives url.
     */
    public void setImage(String imageType, String imageFormat, String imageData)
    {
        String actualFormat;
        String actualType;
        this.imageType = imageType;
        actualType = imageType;
        actualFormat = imageFormat;
        if ("base64".equals(actualType) && (imageFormat == null || imageFormat.length() == 0))
        {
            actualFormat = "jpeg";
        }
        this.imageFormat = actualFormat;
        this.imageData = imageData;
        this.screenshotUrl = buildScreenshotUrl(actualType, actualFormat, imageData);
    }

    /**
     * This setter and the two that follow change one field each and leave screenshotUrl as it was.
     */
    public void setImageData(String imageData)
    {
        this.imageData = imageData;
    }

    public void setImageFormat(String imageFormat)
    {
        this.imageFormat = imageFormat;
    }

    public void setImageType(String imageType)
    {
        this.imageType = imageType;
    }

    public void setInstruction(String instruction)
    {
        this.instruction = instruction;
    }

    public void setMaxRound(Integer maxRound)
    {
        this.maxRound = maxRound;
    }

    /**
     * A null or empty key is ignored, and a null value removes the key, so the map never holds
     * null values.
     */
    public void setParameter(String key, Object value)
    {
        if (key != null && key.length() != 0)
        {
            if (value == null)
            {
                this.parameters.remove(key);
                return;
            }
            this.parameters.put(key, value);
        }
    }

    /**
     * Leaves imageType, imageFormat and imageData untouched, so they may no longer match the URL.
     */
    public void setScreenshotUrl(String screenshotUrl)
    {
        this.screenshotUrl = screenshotUrl;
    }

    public void setType(String type)
    {
        this.type = type;
    }
}
