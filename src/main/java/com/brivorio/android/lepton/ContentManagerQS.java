package com.brivorio.android.lepton;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Loads content files.
 */
public class ContentManagerQS {

    /**
     * @param fromFiles true to read path from the file system, false from the app's assets.
     * @return the file's bytes, or null when it is not there.
     */
    static byte[] loadFileBytes(String path, boolean fromFiles) {
        // A missing file or asset throws an IOException here, which is turned into null.
        try (InputStream in = fromFiles ? new FileInputStream(path)
                : Lepton.context.getAssets().open(path)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            // read returns -1 at the end of the stream; with a non-empty buffer it never returns
            // 0.
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } catch (IOException e) {
            // Missing files and read errors both give null, so callers cannot tell them apart.
            return null;
        }
    }
}
