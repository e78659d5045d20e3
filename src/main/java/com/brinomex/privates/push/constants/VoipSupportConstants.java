/*
 * Integer codes for VoIP support: 0 means unknown, 1 unsupported and 2 supported.
 */
package com.brinomex.privates.push.constants;

public interface VoipSupportConstants {

    int VOIP_STATUS_UNKNOWN = 0x0;
    int VOIP_STATUS_UNSUPPORTED = 0x1;
    int VOIP_STATUS_SUPPORTED = 0x2;
}
