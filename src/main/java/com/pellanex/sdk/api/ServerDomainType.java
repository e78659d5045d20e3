/*
 * Chooses between the domestic and the overseas server domain.
 */
package com.pellanex.sdk.api;

public enum ServerDomainType {

    /**
     * 国内
     */
    DOMESTIC,

    /**
     * 国外
     */
    OVERSEAS;
}
