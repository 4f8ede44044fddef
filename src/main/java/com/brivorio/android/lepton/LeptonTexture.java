package com.brivorio.android.lepton;

/**
 * A texture that images are loaded into.
 */
public class LeptonTexture {
    /**
     * ASTC sets this from the alpha flag in the image header.
     */
    public boolean hasAlpha;
}
