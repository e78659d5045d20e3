package com.pellanex.sdk.req;

/** An app the GUI agent may operate, as the caller lists it. */
public class GuiAppInfo {
}
