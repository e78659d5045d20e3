package com.pellanex.sdk.api;

import com.pellanex.sdk.req.GuiAppInfo;
import com.pellanex.sdk.req.GuiControlRequest;

import java.util.List;

public interface IGuiControlManager {
    /**
     * Creates a request bound to the manager's current config.
     *
     * @return request instance
     */
    GuiControlRequest createRequest();

    /**
     * Sends a request.
     *
     * @param request request to send
     * @param callback request callback
     */
    void send(GuiControlRequest request, IGuiControlCallback callback);

    /**
     * Replaces the current config.
     *
     * @param config complete replacement configuration
     */
    void setGuiConfig(GuiControlConfig config);

    /**
     * Starts a first-round request.
     */
    void start(String transcription, String unifiedId,
            String topN, String appList, List<GuiAppInfo> apps, IGuiControlCallback callback);

    /**
     * Starts a first-round request with the provided app inventory.
     */
    void start(String transcription, String appList, List<GuiAppInfo> apps, IGuiControlCallback callback);

    /**
     * Continues a previous round.
     */
    void next(String previousStep, IGuiControlCallback callback);

    /**
     * Continues a previous round.
     */
    void next(String previousStep, String previousToolKey, IGuiControlCallback callback);

    /**
     * Continues a previous round.
     */
    void next(String previousStep, String previousToolKey, String msgId, IGuiControlCallback callback);

    /**
     * Continues a previous round.
     */
    void next(String previousStep, String interactionId, String previousToolKey,
            String msgId, IGuiControlCallback callback);

    /**
     * Continues a previous round with the provided app inventory.
     */
    void next(String previousStep, String appList, List<GuiAppInfo> apps, IGuiControlCallback callback);

    /**
     * Continues a previous round with the provided app inventory.
     */
    void next(String previousStep, String previousToolKey, String msgId,
            String appList, List<GuiAppInfo> apps, IGuiControlCallback callback);

    /**
     * Resets the session.
     */
    void reset(IGuiControlCallback callback);

    /**
     * Closes the connection.
     */
    void close();
}
