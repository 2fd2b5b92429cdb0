/*
 * Holds one string value and carries it through an Android Parcel, writing and reading that single
 * string in the same slot.
 */
package net.r401.yaruorss.data.model;

import android.os.Parcel;
import android.os.Parcelable;

/*

Action データクラス

 */

public class Action implements Parcelable {
    public String value;

    public Action() {
        this.value = "";
    }

    /**
     * Rebuilds the value from the next string in the Parcel, the one writeToParcel put there.
     */
    public Action(Parcel in) {
        value = in.readString();
    }

    public static final Creator<Action> CREATOR = new Creator<Action>() {
        @Override
        public Action createFromParcel(Parcel in) {
            return new Action(in);
        }

        @Override
        public Action[] newArray(int size) {
            return new Action[size];
        }
    };

    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        dest.writeString(value);
    }
}
