/*
 * Reads the header of ASTC texture bytes and uploads the image's mipmap chain to the texture bound
 * to GL_TEXTURE_2D. The constructor stores the given bytes and runs init right away, or init loads
 * them from imagePath later. init reads the size, mipmap count, header length and format code, and
 * looks up the GL format and block size in astcBlocks. load or loadNonPOT then walks the mipmaps
 * from headerSize onward. The static ASTCbytesAllocated grows in init and shrinks after a
 * successful load, which also drops the bytes.
 */
package com.brivorio.android.lepton;

import android.opengl.GLES20;
import android.util.Log;

import java.nio.ByteBuffer;

/**
 * Loader for ASTC (Adaptive Scalable Texture Compression) images.
 */
public class ASTC {
    private static String TAG = "Lepton";

    /**
     * When zero or more, load uploads only mipmap number TEST, as GL level 0, instead of the whole
     * chain.
     */
    public static int TEST = -1;
    // Triples of GL internal format, block width and block height.
    static int astcBlocks[] = {
         0x093B0, 4, 4,
         0x093B1, 5, 4,
         0x093B2, 5, 5,
         0x093B3, 6, 5,
         0x093B4, 6, 6,
         0x093B5, 8, 5,
         0x093B6, 8, 6,
         0x093B7, 8, 8,
         0x093B8, 10, 5,
         0x093B9, 10, 6,
         0x093BA, 10, 8,
         0x093BB, 10, 10,
         0x093BC, 12, 10,
         0x093BD, 12, 12
    };
     
    
    
    
    public boolean loaded;
    public boolean error;
    /**
     * Set by init when bytes are present, from the caller or from the file load.
     */
    public boolean found = false;
    private int texID[] = new int[1];
    private byte temp[] = null;
    public String imageName;
    private String imagePath;
    public byte imageData[];
    private LeptonTexture texture = null;

    public int width, height;
    private int mipmapCount, headerSize, internalFormat;
    public boolean hasAlpha = false;
    /**
     * Sum of image bytes held by all instances; it grows in init and shrinks in load.
     */
    public static long ASTCbytesAllocated;
    private int blockWidth, blockHeight;

    /**
     * Constructor of ASTC image.
     * @param tex Texture this image belongs to.
     * @param textName Name of ASTC image file.
     * @param imageData Image data in ASTC binary format.
     */
    public ASTC(LeptonTexture tex, String textName, byte imageData[]) {
        this.texture = tex;
        imageName = textName;
        imagePath = textName;
        this.imageData = imageData;
        if(imageData!=null) init();
    }

    /**
     * Loads the image data if not yet present and reads its header information.
     */
    public void init() {
        try {
        	if(imageData==null){
        		imageData = ContentManagerQS.loadFileBytes(imagePath, 
        				Lepton.LEPTON_VIEWER || Lepton.INSTART_MODE);
        		found = imageData != null;
        	}else{
	        	found = true;
        	}
        	if(found){
        		int formatCode = headerGetField(8);
        		height = headerGetField(24);
        		width = headerGetField(28);
                mipmapCount = headerGetField(44);
                // The first mipmap's data starts this many bytes into the file, and load and
                // loadNonPOT start reading there.
                headerSize = headerGetField(48)+52;
                // The format code picks a triple in astcBlocks: code 0x1B gives index 0 (0x093B0,
                // 4x4) and 0x1C gives index 3 (0x093B1, 5x4). A code outside the table throws,
                // which the catch below turns into error=true.
                internalFormat = astcBlocks[(formatCode-0x1B)*3];
                blockWidth = astcBlocks[(formatCode-0x1B)*3 + 1];
                blockHeight = astcBlocks[(formatCode-0x1B)*3 + 2];
                loaded = true;
                // The texture's hasAlpha property is overridden
                // if the texture binary file specifies hasAlpha=1
                hasAlpha = headerGetByte(66)==1;
        		if(texture!=null) {
                    texture.hasAlpha = hasAlpha;
                }
                Log.e(TAG, "ASTC image "+imagePath+" found "+
                        "hasAlpha="+hasAlpha+" length="+imageData.length);
        	}
        } catch (Exception ex) {
        	 Log.e(TAG, "Exception "+ex+" on loading file "+imagePath);
        	 error = true;
        }
        // Runs even after a caught exception, so whatever bytes were loaded are still counted.
        if(imageData!=null) ASTCbytesAllocated += imageData.length;
    }
    
    /**
     * Loads the image data kept in memory into the GPU.
     */
    public void load() {
    	if(error) return;
    	// After a successful load imageData is null, so a later call reads the file again through
    	// init.
    	if(imageData==null) init();
    	// Set before the upload so that any exception leaves error true, and later calls then
    	// return at once; it is cleared only after every level is uploaded.
    	error = true;
        int w = width;
        int h = height;
        int pos = headerSize;
        double time = Lepton.getTime();
        try {
            int level = 0;
            for (int i = 0; i < mipmapCount; i++){
                // Rounds each side up to whole blocks of 16 bytes each: 100x60 with 8x8 blocks
                // gives 13*8=104 blocks, or 1664 bytes.
                int size = (((w + blockWidth - 1) / blockWidth) * 
                		((h + blockHeight - 1) / blockHeight)) * 16;
                // 16 bytes minimum per block
                if(size<16) {
                	size = 16;
                }
                // The scratch buffer is reused across levels and replaced only when a level needs
                // more room.
                if(temp==null || temp.length<size) temp = new byte[size];
                // The full-size level is dropped for images wider or taller than 2048, and level
                // is not increased, so the next mipmap becomes GL level 0.
                if(i==0 && LeptonVRImage.DOWNSCALE_BITMAPS_16M &&
                        (this.width>2048 || this.height>2048)){
                    Log.e(TAG, "***** Skip level "+i+" for "+imageName+(this.width+"x"+this.height));
                } else {
                    System.arraycopy(imageData, pos, temp, 0, size);
                    ByteBuffer buf = ByteBuffer.wrap(temp);
                    if(TEST>=0){
                        if(i==TEST) {
                            GLES20.glCompressedTexImage2D(GLES20.GL_TEXTURE_2D, 0,
                                    internalFormat, w, h, 0, size, buf);
                        }
                    } else {
                    	GLES20.glCompressedTexImage2D(GLES20.GL_TEXTURE_2D, level,
                        		internalFormat, w, h, 0, size, buf);
                    	level++;
                    }
                }
                // The position moves on even for a skipped level, so the following levels are read
                // from the right offset.
                pos += size;	// next mipmap level in ASTC file data
                // Halving stops at 1, so small levels stay at least 1x1.
                if(w > 1) w = w / 2;
                if(h > 1) h = h / 2;
            }
            Log.w(TAG, "ASTC Image loaded: "+imagePath+" "+width+"x"+height+" mipmapCount="+mipmapCount+
            		" internalFormat="+Integer.toHexString(internalFormat) +
            		" time="+(Lepton.getTime()-time));
            error = false;
            // Image data and temp buffer are no longer needed once uploaded
            ASTC.ASTCbytesAllocated -= imageData.length;
            imageData = null;
            temp = null;
        } catch(Exception ex) {
        	Log.e(TAG, "Decoding error on ASTC image "
                    +imageName+" Error: "+ex);
            ex.printStackTrace(System.err);
        }
        LeptonRenderer.checkGLError("ASTC POT");
    }

    /**
     * Load non-POT (non power-of-two) ASTC image.
     * @param potWidth New POT width.
     * @param potHeight New POT height.
     */
    public void loadNonPOT(int potWidth, int potHeight) {
    	if(error) return;
    	// Same failure rule as load, but set before init here.
    	error = true;
    	if(imageData==null) init();
    	Log.w(TAG, "Decode non-POT ASTC image "+imageName+" "+width+"x"+height+
    			"  POT:"+potWidth+"x"+potHeight+"  mipmap="+
    	 mipmapCount+" block="+blockWidth+"x"+blockHeight);
        int w = width;
        int h = height;
        int pos = headerSize;
        double time = Lepton.getTime();
        // Allocate the POT texture first, then fill each mipmap with a sub-image
        Log.w(TAG, "Decode non-POT ASTC image call glCompressedTexImage2D");
        // Allocates the full power-of-two texture with no data, and each mipmap is then written
        // into it as a sub-image.
        GLES20.glCompressedTexImage2D(GLES20.GL_TEXTURE_2D, 0,
        		internalFormat, potWidth, potHeight, 0, potWidth*potHeight, null);

        Log.w(TAG, "Decode non-POT ASTC image call glCompressedTexImage2D DONE");
        try {
            for (int i = 0; i < mipmapCount; i++) {
                int size = (((w + 3) / blockWidth) * ((h + 3) / blockHeight)) * 16;
                // 16 bytes minimum per block
                if(size<16) break;
                if(temp==null || temp.length<size) temp = new byte[size];
                System.arraycopy(imageData, pos, temp, 0, size);
                ByteBuffer buf = ByteBuffer.wrap(temp);
                Log.w(TAG, "glCompressedTexSubImage2D mipmap="+i+" size="+size+" "+
                		((potWidth-width)/2)+" "+((potHeight-height)/2)+
                		" "+width+" "+height);
                // The offsets center the image in the larger texture: 1000x600 in 1024x1024 goes
                // at (12, 212).
                GLES20.glCompressedTexSubImage2D(GLES20.GL_TEXTURE_2D,
                		i, (potWidth-width)/2, (potHeight-height)/2, width, height,
                		internalFormat, size, buf);
                pos += size;
                if(w > 1) w = w / 2;
                if(h > 1) h = h / 2;
                Log.w(TAG, "glCompressedTexSubImage2D mipmap="+i+" size="+size+" "+
                		((potWidth-width)/2)+" "+((potHeight-height)/2)+
                		" "+width+" "+height+" DONE");
            }
	            Log.w(TAG, "ASTC Image loaded: "+imagePath+" "+width+"x"+height+" mipmapCount="+mipmapCount+
	            		" internalFormat="+Integer.toHexString(internalFormat) +
	            		" time="+(Lepton.getTime()-time));
            error = false;
        } catch(Exception ex) {
        	Log.e(TAG, "Decoding error on ASTC image "
                    +imageName+" Error: "+ex);
            ex.printStackTrace(System.err);
        }
        LeptonRenderer.checkGLError("ASTC non-POT");
    }

    // Reads a little-endian int at offset i of the file data.
    private int headerGetField(int i) {
        return (imageData[i]&0xFF) |
               (imageData[i+1]&0xFF)<<8  |
               (imageData[i+2]&0xFF)<<16 |
               (imageData[i+3]&0xFF)<<24;
    }
    /**
     * Returns the byte at offset i as an unsigned value from 0 to 255.
     */
    private int headerGetByte(int i) {
        return (imageData[i]&0xFF);
    }

}
