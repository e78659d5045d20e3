/*
 * Rebuilds an ApiFeatureRequest from a SafeParcel-encoded parcel. The object header gives the end
 * position, then each field header is read and routed by id: 1 to a typed list of Feature, 2 to a
 * boolean, 3 and 4 to strings, and anything else is skipped. Absent fields stay null or false, a
 * repeated id keeps the last value, and ensureAtEnd checks that reading stopped exactly at the
 * end.
 */
package request;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.Feature;
import com.google.android.gms.common.moduleinstall.internal.ApiFeatureRequest;

import java.util.ArrayList;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class ApiFeatureRequestCreator implements Parcelable.Creator {
    @Override 
    public final Object createFromParcel(Parcel parcel) {
        int end = SafeParcelReader.validateObjectHeader(parcel);
        ArrayList list = null;
        String fourthField = null;
        boolean flag = false;
        String thirdField = null;
        while (parcel.dataPosition() < end) {
            int readInt = parcel.readInt();
            // The char cast keeps the low 16 bits as the field id, so 0x00040003 gives 3; the full
            // int still goes to each reader call.
            char fieldId = (char) readInt;
            if (fieldId != 1) {
                if (fieldId != 2) {
                    if (fieldId != 3) {
                        if (fieldId != 4) {
                            SafeParcelReader.skipUnknownField(parcel, readInt);
                        } else {
                            fourthField = SafeParcelReader.createString(parcel, readInt);
                        }
                    } else {
                        thirdField = SafeParcelReader.createString(parcel, readInt);
                    }
                } else {
                    flag = SafeParcelReader.readBoolean(parcel, readInt);
                }
            } else {
                list = SafeParcelReader.createTypedList(parcel, readInt, Feature.CREATOR);
            }
        }
        SafeParcelReader.ensureAtEnd(parcel, end);
        return new ApiFeatureRequest(list, flag, thirdField, fourthField);
    }

    @Override 
    public final Object[] newArray(int size) {
        return new ApiFeatureRequest[size];
    }
}
