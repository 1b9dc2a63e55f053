/*
 * Loads a sheet of equally sized frames from a resource or stream and turns each frame into an
 * Image, with optional recoloring and fading. After a three-byte signature check, the header gives
 * the frame size and count, and a byte block shared by all frames along with each frame's own
 * extra length. It also gives spans of 3-byte color entries and an alpha region. loadPixels builds
 * one buffer in which each frame is a copy of the shared block followed by its own bytes, so each
 * slice can be passed to Image.createImage. getFrame rewrites the color entries and alpha bytes
 * inside one frame's copy, starting from the untouched shared block. It recomputes the CRC-32
 * stored after each region and remembers the last settings per frame, so repeated calls skip the
 * work.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public class SppSheet {
    private static byte[] signature = new byte[]{'S', 'P', 'P'};
    private String resourceName;
    /**
     * Bytes of the optional header extension, read only when its length is positive, and kept for
     * subclasses.
     */
    protected byte[] extraHeader;
    private short frameWidth;
    private short frameHeight;
    private short frameCount;
    private byte[] pixels;
    /**
     * Frame i occupies frameOffsets[i] up to frameOffsets[i] + frameDataSize + frameDataLengths[i]
     * in pixels.
     */
    private int[] frameDataLengths;
    private int[] frameOffsets;
    /**
     * Start of the color entries inside the shared block. The four bytes before them and the
     * four-byte checksum after them belong to the same checked region.
     */
    private int pixelOffset;
    /**
     * The checksum covers spanWidth entries; spanStarts and spanLengths list the runs of entry
     * indices that tinting rewrites.
     */
    private short spanWidth;
    private short spanCount;
    private int[] spanStarts;
    private int[] spanLengths;
    private int frameDataSize;
    /**
     * The shared block as read; it is not written after loading, so every tint or fade starts from
     * the original bytes.
     */
    private byte[] rawData;
    private int alphaOffset = 0;
    private int alphaLength = 0;
    private int totalDataSize = 0;
    private int headerSize = 0;
    /**
     * Per-frame record of the tint and fade currently written into pixels, used to skip requests
     * that change nothing.
     */
    private boolean[] blendedFlags;
    private boolean[] alphaFlags;
    private int[] cachedBlend;
    private int[] cachedAlpha;
    private static int[] crcTable = new int[256];
    /**
     * A single running CRC shared by every sheet; it must be reset to -1 before each checksum.
     */
    private static int crcRegister = -1;

    static {
        for (int i = 0; i < 256; i++) {
            int c = i;
            for (int k = 0; k < 8; k++) {
                if ((c & 1) == 1) {
                    c = 0xEDB88320 ^ (c >>> 1);
                } else {
                    c >>>= 1;
                }
                crcTable[i] = c;
            }
        }
    }

    /**
     * For subclasses that fill the fields themselves; no data is read.
     */
    protected SppSheet() {
    }

    /**
     * Reads a sheet from a stream positioned at the signature; read errors become
     * IllegalArgumentException.
     */
    public SppSheet(InputStream in) {
        this.resourceName = "";
        try {
            DataInputStream din = readHeader(in);
            loadPixels(din, -1);
        } catch (IOException ioe) {
            ioe.printStackTrace();
            throw new IllegalArgumentException(ioe.getMessage());
        }
    }

    /**
     * Opens the named resource through this class, and a missing file or read error becomes
     * IllegalArgumentException. The stream from readHeader goes straight to loadPixels, so the
     * header is read only once.
     */
    public SppSheet(String resourceName) {
        this.resourceName = resourceName;
        try {
            DataInputStream din = readHeader(null);
            loadPixels(din, -1);
        } catch (IOException ioe) {
            throw new IllegalArgumentException(ioe.getMessage());
        }
    }

    /**
     * Reads every header field and leaves the stream at the start of the shared block.
     */
    private DataInputStream readHeader(InputStream in) throws IOException {
        if (in == null) {
            in = getClass().getResourceAsStream(this.resourceName);
        }
        if (in == null) {
            throw new IOException("File not found: " + this.resourceName);
        }
        DataInputStream din = new DataInputStream(in);
        for (int i = 0; i < signature.length; i++) {
            if (din.readUnsignedByte() != signature[i]) {
                throw new IOException("Bad SPP file signature: " + this.resourceName);
            }
        }
        // Read as a signed short; only a positive length allocates extraHeader.
        short headerLength = din.readShort();
        if (headerLength > 0) {
            this.extraHeader = new byte[headerLength];
            din.readFully(this.extraHeader);
        }
        this.frameCount = din.readShort();
        this.frameWidth = din.readShort();
        this.frameHeight = din.readShort();
        // Two bytes that are read and discarded.
        din.readShort();
        this.frameDataLengths = new int[this.frameCount];
        this.frameOffsets = new int[this.frameCount];
        this.blendedFlags = new boolean[this.frameCount];
        this.alphaFlags = new boolean[this.frameCount];
        this.cachedBlend = new int[this.frameCount];
        this.cachedAlpha = new int[this.frameCount];
        this.frameDataSize = din.readInt();
        int frameTotal = 0;
        for (int i = 0; i < this.frameCount; i++) {
            this.frameOffsets[i] = frameTotal;
            short dataLen = din.readShort();
            this.frameDataLengths[i] = dataLen;
            // Each frame adds the shared block plus its own length.
            frameTotal += this.frameDataSize + dataLen;
            this.blendedFlags[i] = false;
            this.alphaFlags[i] = false;
        }
        this.pixelOffset = din.readInt();
        this.spanWidth = din.readShort();
        this.spanCount = din.readShort();
        this.spanStarts = new int[this.spanCount];
        this.spanLengths = new int[this.spanCount];
        for (int i = 0; i < this.spanCount; i++) {
            this.spanStarts[i] = din.readShort();
            this.spanLengths[i] = din.readShort();
        }
        this.alphaOffset = din.readInt();
        this.alphaLength = din.readInt();
        this.totalDataSize = frameTotal;
        // The fixed fields add up to 33 bytes: 3 for the signature, 2 each for header length,
        // frame count, width, height and the skipped short, 4 each for frameDataSize and
        // pixelOffset, 2 each for spanWidth and spanCount, and 4 each for alphaOffset and
        // alphaLength. Example: 4 frames and 2 spans with no extension give 33 + 8 + 8 = 49.
        this.headerSize = headerLength + 33 + (this.frameCount * 2) + (this.spanCount * 4);
        return din;
    }

    /**
     * With a stream, reading continues where readHeader stopped. With null, it reopens the
     * resource and skips headerSize bytes, looping because skip may skip fewer than asked.
     */
    private void loadPixels(InputStream in, int firstFrame) throws IOException {
        if (in == null) {
            in = getClass().getResourceAsStream(this.resourceName);
            if (in == null) {
                throw new IOException("File not found: " + this.resourceName);
            }
            long toSkip = this.headerSize;
            while (toSkip > 0) {
                toSkip -= in.skip(toSkip);
            }
        }
        System.out.println("Preload: " + this.resourceName);
        this.rawData = new byte[this.frameDataSize];
        this.pixels = new byte[this.totalDataSize];
        // readFully loops where one read returns fewer bytes than asked for.
        DataInputStream din = new DataInputStream(in);
        din.readFully(this.rawData, 0, this.frameDataSize);
        int frameOffset = 0;
        for (int i = 0; i < this.frameCount; i++) {
            int dataLength = this.frameDataLengths[i];
            // Example: frameDataSize 1000 and frame lengths 200 and 300 put frame 0 at 0 and frame
            // 1 at 1200, each starting with a copy of the shared block; totalDataSize is 2500.
            System.arraycopy(this.rawData, 0, this.pixels, frameOffset, this.frameDataSize);
            din.readFully(this.pixels, this.frameDataSize + frameOffset, dataLength);
            frameOffset += this.frameDataSize + dataLength;
        }
        in.close();
    }

    /**
     * Returns a new Image for the frame. It first rewrites the frame's color entries when the tint
     * request differs from the last one for that frame, and its alpha bytes when the fade level
     * differs. The edits are made in place in pixels and last until the next differing request.
     */
    public final Image getFrame(int frameIndex, int tintColor, boolean applyTint, int fadeLevel) {
        // Counts as changed when tinting turns on or off, or stays on with a different color.
        boolean tintChanged = (this.blendedFlags[frameIndex] ^ applyTint) || (this.blendedFlags[frameIndex] && applyTint && tintColor != this.cachedBlend[frameIndex]);
        boolean fadeChanged = (this.alphaFlags[frameIndex] ^ (fadeLevel > 0)) || (this.alphaFlags[frameIndex] && fadeLevel > 0 && fadeLevel != this.cachedAlpha[frameIndex]);
        int offset = this.frameOffsets[frameIndex];
        int length = this.frameDataLengths[frameIndex] + this.frameDataSize;
        if (tintChanged) {
            if (applyTint) {
                int scale = 1;
                // A nonzero top byte selects blending, with that byte as a weight on the tint
                // color; a zero top byte writes the color's low 24 bits flat.
                boolean tinting = (tintColor & 0xFF000000) != 0;
                if (tinting) {
                    scale = tintColor >>> 24;
                }
                int r = ((tintColor >>> 16) & 255) * scale;
                int g = ((tintColor >>> 8) & 255) * scale;
                int b = (tintColor & 255) * scale;
                for (int span = 0; span < this.spanCount; span++) {
                    int src = this.pixelOffset + this.spanStarts[span] * 3;
                    int dst = offset + src;
                    int count = this.spanLengths[span];
                    for (int k = 0; k < count; k++) {
                        if (tinting) {
                            int red = this.rawData[src++] & 255;
                            int green = this.rawData[src++] & 255;
                            int blue = this.rawData[src++] & 255;
                            // how strongly the entry leans to magenta decides how much tint it takes
                            int amount = Math.min(red, blue) - green;
                            if (amount < 0) {
                                amount = 0;
                            }
                            // Example: top byte 10 and red 255 give r 2550; an entry of 200, 40,
                            // 220 has amount 160 and becomes 174, 15, 22.
                            int rOut = ((red - amount) * (256 - amount) >>> 8) + (r * amount / 10 >>> 8);
                            int bOut = ((blue - amount) * (256 - amount) >>> 8) + (b * amount / 10 >>> 8);
                            int gOut = (green * (256 - amount) >>> 8) + (g * amount / 10 >>> 8);
                            if (rOut > 255) {
                                rOut = 255;
                            }
                            if (rOut < 0) {
                                rOut = 0;
                            }
                            if (gOut > 255) {
                                gOut = 255;
                            }
                            if (gOut < 0) {
                                gOut = 0;
                            }
                            if (bOut > 255) {
                                bOut = 255;
                            }
                            if (bOut < 0) {
                                bOut = 0;
                            }
                            this.pixels[dst++] = (byte) rOut;
                            this.pixels[dst++] = (byte) gOut;
                            this.pixels[dst++] = (byte) bOut;
                        } else {
                            this.pixels[dst++] = (byte) r;
                            this.pixels[dst++] = (byte) g;
                            this.pixels[dst++] = (byte) b;
                        }
                    }
                }
                // refresh the CRC stored after the patched bytes
                crcRegister = -1;
                // The checksum covers the four bytes before the entries and all spanWidth entries.
                updateCrc(this.pixels, offset + this.pixelOffset - 4, (this.spanWidth * 3) + 4);
                int crcOff = offset + this.pixelOffset + (this.spanWidth * 3);
                // Final inversion, then stored big-endian in the four bytes after the entries.
                int crc = crcRegister ^ (-1);
                this.pixels[crcOff++] = (byte) (crc >> 24);
                this.pixels[crcOff++] = (byte) (crc >>> 16);
                this.pixels[crcOff++] = (byte) (crc >>> 8);
                this.pixels[crcOff] = (byte) crc;
            } else {
                // Without tint, copies back the original entries and their original checksum:
                // spanWidth*3 bytes plus the four that follow.
                System.arraycopy(this.rawData, this.pixelOffset, this.pixels, offset + this.pixelOffset, (this.spanWidth * 3) + 4);
            }
            this.blendedFlags[frameIndex] = applyTint;
            this.cachedBlend[frameIndex] = tintColor;
        }
        if (fadeChanged) {
            // Fades from the original alpha bytes in rawData, so successive levels do not
            // compound.
            int src = this.alphaOffset;
            int dst = offset + src;
            for (int k = 0; k < this.alphaLength; k++) {
                int alpha = this.rawData[src] & 255;
                src++;
                // Example: fadeLevel 500 turns 200 into 100. Level 0 restores the unfaded value.
                this.pixels[dst] = (byte) (fadeLevel > 0 ? (alpha * fadeLevel) / 1000 : alpha);
                dst++;
            }
            crcRegister = -1;
            // Same checksum layout as the color region: the four bytes before, then alphaLength
            // bytes, then the stored CRC.
            updateCrc(this.pixels, offset + this.alphaOffset - 4, this.alphaLength + 4);
            int crcOff = offset + this.alphaOffset + this.alphaLength;
            int crc = crcRegister ^ (-1);
            this.pixels[crcOff++] = (byte) (crc >> 24);
            this.pixels[crcOff++] = (byte) (crc >>> 16);
            this.pixels[crcOff++] = (byte) (crc >>> 8);
            this.pixels[crcOff] = (byte) crc;
            this.alphaFlags[frameIndex] = fadeLevel > 0;
            this.cachedAlpha[frameIndex] = fadeLevel;
        }
        // Decodes the frame's slice as a new Image on every call.
        return Image.createImage(this.pixels, offset, length);
    }

    /**
     * One table step per byte; callers reset crcRegister to -1 before the run and invert it
     * afterwards.
     */
    private static void updateCrc(byte[] data, int offset, int length) {
        for (int i = 0; i < length; i++) {
            crcRegister = crcTable[(crcRegister ^ data[offset + i]) & 255] ^ (crcRegister >>> 8);
        }
    }

    public final int getFrameWidth() {
        return this.frameWidth;
    }

    public int getFrameHeight() {
        return this.frameHeight;
    }
}
