/*
 * Mutable holder for an Opus decode flag and input and output package sizes; nothing here checks
 * or links the values.
 */
package com.pellanex.sdk.req;

public class OpusExtraInfo
{

    /**
     * Stays false, and both sizes stay 0, until the setters are called.
     */
    private boolean decodeOpus;

    private int opusOutputPackageSize;

    private int opusInputPackageSize;

    public int getOpusInputPackageSize()
    {
        return opusInputPackageSize;
    }

    public int getOpusOutputPackageSize()
    {
        return opusOutputPackageSize;
    }

    public boolean isDecodeOpus()
    {
        return decodeOpus;
    }

    public void setDecodeOpus(final boolean decodeOpus)
    {
        this.decodeOpus = decodeOpus;
    }

    public void setOpusInputPackageSize(final int opusInputPackageSize)
    {
        this.opusInputPackageSize = opusInputPackageSize;
    }

    public void setOpusOutputPackageSize(final int opusOutputPackageSize)
    {
        this.opusOutputPackageSize = opusOutputPackageSize;
    }
}
