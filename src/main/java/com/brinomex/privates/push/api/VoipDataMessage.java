/*
 * Carries a VoIP message's id, app key, extra data and platform byte, which are set through
 * chainable setters, and passes it between Android components as a Parcelable. writeToParcel
 * writes the four fields in a fixed order, and the Parcel constructor, reached through CREATOR,
 * reads them back in that same order, so the two must change together.
 */
package com.brinomex.privates.push.api;

import android.os.Parcel;
import android.os.Parcelable;

public class VoipDataMessage implements Parcelable {

    private String messageId = null;
    private String appkey = null;
    private String extraData = null;
    /**
     * Stays 0 unless set, and is parcelled as a single byte.
     */
    private byte platform = 0x0;

    public VoipDataMessage() {

    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them; any mismatch would shift
     * values into the wrong fields.
     */
    public VoipDataMessage(Parcel parcel) {
        this.messageId = parcel.readString();
        this.appkey = parcel.readString();
        this.extraData = parcel.readString();
        this.platform = parcel.readByte();
    }

    public int describeContents() {
        return 0;
    }

    public String getAppkey() {
        return appkey;
    }

    public String getExtraData() {
        return extraData;
    }

    public String getMessageId() {
        return messageId;
    }

    public byte getPlatform() {
        return platform;
    }

    /**
     * Returns this so calls can be chained, e.g. new
     * VoipDataMessage().setAppkey(k).setPlatform((byte) 1).
     */
    public VoipDataMessage setAppkey(String appkey) {
        this.appkey = appkey;
        return this;
    }

    public VoipDataMessage setExtraData(String extraData) {
        this.extraData = extraData;
        return this;
    }

    public VoipDataMessage setMessageId(String messageId) {
        this.messageId = messageId;
        return this;
    }

    public VoipDataMessage setPlatform(byte platform) {
        this.platform = platform;
        return this;
    }

    /**
     * Puts each field on its own indented line inside braces; a null string prints as null.
     */
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("\n{");
        builder.append("\n  messageId=").append(this.messageId).append(",");
        builder.append("\n  appkey=").append(this.appkey).append(",");
        builder.append("\n  extraData=").append(this.extraData).append(",");
        builder.append("\n  platform=").append(this.platform).append("");
        builder.append("\n}");
        return builder.toString();
    }

    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(this.messageId);
        parcel.writeString(this.appkey);
        parcel.writeString(this.extraData);
        parcel.writeByte(this.platform);
    }

    public static final Creator<VoipDataMessage> CREATOR = new Creator<VoipDataMessage>() {
        public VoipDataMessage createFromParcel(Parcel parcel) {
            return new VoipDataMessage(parcel);
        }

        public VoipDataMessage[] newArray(int size) {
            return new VoipDataMessage[size];
        }
    };
}
