package com.google.atap.tango.dataset;

import java.io.File;

/**
 * A recorded dataset: the folder named by its UUID inside a base directory, as DatasetEncoder
 * and DatasetMuxer record it.
 */
public class TangoDataset {
    private final String mBaseDirectory;
    private final String mUUID;

    /**
     * Neither argument is checked; a null UUID makes getDatasetPath throw a NullPointerException.
     */
    public TangoDataset(String baseDirectory, String uuid) {
        mBaseDirectory = baseDirectory;
        mUUID = uuid;
    }

    public String getUUID() {
        return mUUID;
    }

    public String getBaseDirectory() {
        return mBaseDirectory;
    }

    /**
     * @return the dataset's folder, base directory / UUID.
     */
    public String getDatasetPath() {
        // Joined with the platform separator: base "/data" and UUID "abc" give "/data/abc".
        return new File(mBaseDirectory, mUUID).getPath();
    }
}
