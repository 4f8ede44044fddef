/*
 * Tests ASTC header parsing on in-memory bytes and on a file, checking the size, the alpha flag,
 * the mipmap load and the rejection of an unknown block sign. The image helper builds the smallest
 * buffer the tests need. The static LEPTON_VIEWER flag, which one test raises to read from the
 * file system, is put back after each test.
 */
package com.brivorio.android.lepton;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ASTCTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * A 10x10 image in 5x5 blocks (block sign 0x1D) with two mipmap levels, 64 and 16 bytes,
     * after a 52-byte header and 16 more header bytes that hold the alpha flag.
     */
    private static byte[] image(int sign) {
        // 148 bytes in all: the 68 header bytes, then the 64- and 16-byte levels, which are left
        // as zeros.
        ByteBuffer data = ByteBuffer.allocate(68 + 64 + 16).order(ByteOrder.LITTLE_ENDIAN);
        // Little-endian ints at fixed offsets: the sign, width 10, height 10, two levels and the
        // value 16.
        data.putInt(8, sign).putInt(24, 10).putInt(28, 10).putInt(44, 2).putInt(48, 16);
        // The byte that the tests expect to be read as hasAlpha.
        data.put(66, (byte) 1);
        return data.array();
    }

    @After
    public void clear() {
        // Static, so a value left by readsFilesAndRejectsUnknownBlocks would change later tests.
        Lepton.LEPTON_VIEWER = false;
    }

    @Test
    public void loadsEveryMipmapLevel() {
        // ASTCbytesAllocated is a shared static counter, so the test checks that load leaves it
        // where it was, not that it is zero.
        long allocated = ASTC.ASTCbytesAllocated;
        LeptonTexture texture = new LeptonTexture();
        ASTC astc = new ASTC(texture, "image.astc", image(0x1D));
        assertEquals(10, astc.width);
        assertEquals(10, astc.height);
        assertTrue(astc.hasAlpha);
        assertTrue(texture.hasAlpha);

        astc.load();
        assertFalse(astc.error);
        assertNull(astc.imageData);
        assertEquals(allocated, ASTC.ASTCbytesAllocated);

        // A fresh instance, because after load the first one's imageData is already null.
        ASTC nonPOT = new ASTC(texture, "image.astc", image(0x1D));
        nonPOT.loadNonPOT(16, 16);
        assertFalse(nonPOT.error);
    }

    @Test
    public void readsFilesAndRejectsUnknownBlocks() throws Exception {
        File file = folder.newFile("image.astc");
        Files.write(file.toPath(), image(0x1D));
        // With the flag set and no byte array given, init is expected to read the path from the
        // file system.
        Lepton.LEPTON_VIEWER = true;
        ASTC fromFile = new ASTC(null, file.getPath(), null);
        fromFile.init();
        assertTrue(fromFile.found);
        assertEquals(10, fromFile.width);

        // A missing file must give found false, not an exception.
        ASTC missing = new ASTC(null, new File(folder.getRoot(), "missing.astc").getPath(), null);
        missing.init();
        assertFalse(missing.found);

        // An unknown block sign is expected to set error in the constructor, before any init or
        // load.
        ASTC unknown = new ASTC(null, "unknown.astc", image(0x10));
        assertTrue(unknown.error);
    }
}
