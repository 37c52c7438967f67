/*
 * Holds one listing entry and carries it across processes in an Android Parcel. writeToParcel
 * writes the seven fields and the private constructor reads them back in the same order, so a
 * field added to one must be added to the other at the same place.
 */
package com.android.tcplugins.FileSystem;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One entry of a listing, as sent to the file manager.
 */
public class PluginItem implements Parcelable {
	public String name = "";
	public String description = null;
	public String info = null;
	public boolean isDirectory = false;
	public long size = 0;
	public long lastModified = 0;
	public int attributes = 0;

	public PluginItem() {
	}

	private PluginItem(Parcel in) {
		name = in.readString();
		description = in.readString();
		info = in.readString();
		// The flag travels as an int, 1 for true, and any non-zero value reads back as true.
		isDirectory = in.readInt() != 0;
		size = in.readLong();
		lastModified = in.readLong();
		attributes = in.readInt();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(name);
		out.writeString(description);
		out.writeString(info);
		out.writeInt(isDirectory ? 1 : 0);
		out.writeLong(size);
		out.writeLong(lastModified);
		out.writeInt(attributes);
	}

	/**
	 * Parcel code finds this static field by name to rebuild single items and arrays.
	 */
	public static final Parcelable.Creator<PluginItem> CREATOR = new Parcelable.Creator<PluginItem>() {
		@Override
		public PluginItem createFromParcel(Parcel in) {
			return new PluginItem(in);
		}

		@Override
		public PluginItem[] newArray(int size) {
			return new PluginItem[size];
		}
	};
}
