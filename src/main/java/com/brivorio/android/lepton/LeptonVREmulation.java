package com.brivorio.android.lepton;

/**
 * VR emulation state.
 */
public class LeptonVREmulation {
    /**
     * The emulated roll, in radians.
     */
    public static double PSI_RAD = 0;
}
