/*
 * Replacement for the jaiselrahman FilePicker (com.jaiselrahman.filepicker): one picked file, with
 * its name, path, content Uri, size in bytes and MIME type.
 */
package com.jaiselrahman.filepicker.model;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Only five properties exist here; the library's MediaFile also carries fields such as the media
 * type, dimensions and duration.
 */
public class MediaFile implements Parcelable {
    private final String name;
    private final String path;
    private final Uri uri;
    private final long size;
    private final String mimeType;

    public MediaFile(String name, String path, Uri uri, long size, String mimeType) {
        this.name = name;
        this.path = path;
        this.uri = uri;
        this.size = size;
        this.mimeType = mimeType;
    }

    protected MediaFile(Parcel in) {
        this(in.readString(), in.readString(), in.readParcelable(Uri.class.getClassLoader()), in.readLong(),
                in.readString());
    }

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }

    public Uri getUri() {
        return uri;
    }

    public long getSize() {
        return size;
    }

    public String getMimeType() {
        return mimeType;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(path);
        dest.writeParcelable(uri, flags);
        dest.writeLong(size);
        dest.writeString(mimeType);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<MediaFile> CREATOR = new Creator<MediaFile>() {
        @Override
        public MediaFile createFromParcel(Parcel in) {
            return new MediaFile(in);
        }

        @Override
        public MediaFile[] newArray(int size) {
            return new MediaFile[size];
        }
    };
}
