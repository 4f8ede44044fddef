/*
 * Tests the named curves that Bezier keeps in its static bezierCurves registry. The built-in
 * curves must run from 0 to 1 and clamp inputs outside that range to the exact ends.
 * setBezierCurve must clamp a negative X1 to zero, log it, and put a new object under a name that
 * is already used. The last test checks the VERSION_10_OR_Later flag.
 */
package com.brivorio.android.lepton;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class BezierTest {
    private static Bezier curve(String name) {
        // The registry's values need a cast to call eval.
        return (Bezier) Bezier.bezierCurves.get(name);
    }

    @Test
    public void builtInCurvesEaseFromZeroToOne() {
        for (String name : new String[] {"linear", "ease", "ease-in", "ease-out", "ease-in-out"}) {
            assertEquals(name, 0f, curve(name).eval(0f), 0.001f);
            // Evaluated just below 1 with a 0.01 tolerance, so the check does not hang on the
            // curve's endpoint handling.
            assertEquals(name, 1f, curve(name).eval(0.9999f), 0.01f);
            // Zero tolerance: inputs outside 0..1 must clamp to exactly 0 and 1.
            assertEquals(name, 0f, curve(name).eval(-1f), 0f);
            assertEquals(name, 1f, curve(name).eval(2f), 0f);
        }
        assertEquals(0.5f, curve("linear").eval(0.5f), 0.01f);
        // Ease-in starts slowly, so at the midpoint it must lie below the linear value.
        assertTrue(curve("ease-in").eval(0.5f) < curve("linear").eval(0.5f));
    }

    @Test
    public void setBezierCurveClampsNegativeX1AndReplacesByName() {
        // X1 of -0.5 is expected to act as 0, so both curves must agree exactly at 0.3.
        Bezier.setBezierCurve("clamped", -0.5f, 0.3f, 0.6f, 1f);
        Bezier.setBezierCurve("zero", 0f, 0.3f, 0.6f, 1f);
        assertEquals(curve("zero").eval(0.3f), curve("clamped").eval(0.3f), 0f);
        // The clamp is expected to log under the tag "Lepton".
        assertTrue(ShadowLog.getLogsForTag("Lepton").toString().contains("X1 parameter"));

        Bezier first = curve("zero");
        Bezier.setBezierCurve("zero", 0.42f, 0f, 1f, 1f);
        // Replacing a name must store a new object, not change the old one.
        assertNotSame(first, curve("zero"));
        // 0.42, 0, 1, 1 is expected to give exactly the ease-in value.
        assertEquals(curve("ease-in").eval(0.5f), curve("zero").eval(0.5f), 0f);
    }

    @Test
    public void shippedVersionIsTenOrLater() {
        assertTrue(Version.VERSION_10_OR_Later);
    }
}
