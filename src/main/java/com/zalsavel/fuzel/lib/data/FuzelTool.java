/*
 * Carries a tool's name, description and tag list across Android Parcels. writeToParcel writes the
 * three fields in a fixed order, and CREATOR rebuilds an instance through the private constructor,
 * which reads them back in that same order.
 */
package com.zalsavel.fuzel.lib.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public class FuzelTool implements Parcelable {

    /**
     * Android looks up a public static field named CREATOR to unparcel this type, so it must keep
     * this name and signature.
     */
    public static final Parcelable.Creator<FuzelTool> CREATOR = new Parcelable.Creator<FuzelTool>() {
        public FuzelTool createFromParcel(Parcel in) {
            return new FuzelTool(in);
        }
        public FuzelTool[] newArray(int size) {
            return new FuzelTool[size];
        }
    };

    private String name;

    private String description;

    private List<String> tags;

    /**
     * Reads must follow writeToParcel's order exactly: string, string, string list. Reordering
     * either side makes fields take each other's bytes.
     */
    private FuzelTool(Parcel in) {
        name = in.readString();
        description = in.readString();
        tags = in.createStringArrayList();
    }

    public FuzelTool(String name, String description, List<String> tags) {
        this.name = name;
        this.description = description;
        this.tags = tags;
    }

    @Override
    public int describeContents() {
        // 0 because no file descriptors are written into the parcel.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(description);
        // Always written so the reader's createStringArrayList stays aligned
        dest.writeStringList(tags);
    }
}
