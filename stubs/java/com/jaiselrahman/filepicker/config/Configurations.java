/*
 * Replacement for the jaiselrahman FilePicker (com.jaiselrahman.filepicker): the picker's options,
 * handed to FilePickerActivity as the "CONFIGS" extra.
 */
package com.jaiselrahman.filepicker.config;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Only four picker options exist here; the FilePicker library's Configurations also has options
 * such as showing videos, audio and other files, and preselected files.
 */
public class Configurations implements Parcelable {
    private final boolean showImages;
    private final boolean singleChoiceMode;
    private final boolean skipZeroSizeFiles;
    private final int maxSelection;

    private Configurations(Builder builder) {
        showImages = builder.showImages;
        singleChoiceMode = builder.singleChoiceMode;
        skipZeroSizeFiles = builder.skipZeroSizeFiles;
        maxSelection = builder.maxSelection;
    }

    protected Configurations(Parcel in) {
        showImages = in.readInt() != 0;
        singleChoiceMode = in.readInt() != 0;
        skipZeroSizeFiles = in.readInt() != 0;
        maxSelection = in.readInt();
    }

    public boolean isShowImages() {
        return showImages;
    }

    public boolean isSingleChoiceMode() {
        return singleChoiceMode;
    }

    public boolean isSkipZeroSizeFiles() {
        return skipZeroSizeFiles;
    }

    public int getMaxSelection() {
        return maxSelection;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(showImages ? 1 : 0);
        dest.writeInt(singleChoiceMode ? 1 : 0);
        dest.writeInt(skipZeroSizeFiles ? 1 : 0);
        dest.writeInt(maxSelection);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Configurations> CREATOR = new Creator<Configurations>() {
        @Override
        public Configurations createFromParcel(Parcel in) {
            return new Configurations(in);
        }

        @Override
        public Configurations[] newArray(int size) {
            return new Configurations[size];
        }
    };

    public static class Builder {
        private boolean showImages = true;
        private boolean singleChoiceMode;
        private boolean skipZeroSizeFiles;
        private int maxSelection = Integer.MAX_VALUE;

        public Builder setShowImages(boolean showImages) {
            this.showImages = showImages;
            return this;
        }

        public Builder setSingleChoiceMode(boolean singleChoiceMode) {
            this.singleChoiceMode = singleChoiceMode;
            return this;
        }

        public Builder setSkipZeroSizeFiles(boolean skipZeroSizeFiles) {
            this.skipZeroSizeFiles = skipZeroSizeFiles;
            return this;
        }

        public Builder setMaxSelection(int maxSelection) {
            this.maxSelection = maxSelection;
            return this;
        }

        public Configurations build() {
            return new Configurations(this);
        }
    }
}
