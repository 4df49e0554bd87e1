/*
 * Holds one drawer entry's id, title resource, icon text and enabled flag as final fields, and
 * flattens them into a Parcel so the entry can travel in fragment arguments; writeToParcel and the
 * private Parcel constructor handle the four values in the same order.
 */
package com.weltenix.imnotme.ui;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * An entry of the navigation drawer: its id, title, and icon (a Font Awesome glyph). The drawer
 * lists only the enabled items.
 */
public class NevigationItem implements Parcelable {
    public final int id;
    public final int titleResId;
    public final String icon;
    public final boolean enabled;

    public NevigationItem(int id, int titleResId, String icon, boolean enabled) {
        this.id = id;
        this.titleResId = titleResId;
        this.icon = icon;
        this.enabled = enabled;
    }

    private NevigationItem(Parcel in) {
        // The reads follow the write order in writeToParcel (id, title, icon, flag), so reordering
        // either side shifts every later value.
        this(in.readInt(), in.readInt(), in.readString(), in.readInt() != 0);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeInt(titleResId);
        dest.writeString(icon);
        // Stored as 1 or 0; the reader treats any non-zero int as true.
        dest.writeInt(enabled ? 1 : 0);
    }

    public static final Creator<NevigationItem> CREATOR = new Creator<NevigationItem>() {
        @Override
        public NevigationItem createFromParcel(Parcel in) {
            return new NevigationItem(in);
        }

        @Override
        public NevigationItem[] newArray(int size) {
            return new NevigationItem[size];
        }
    };
}
