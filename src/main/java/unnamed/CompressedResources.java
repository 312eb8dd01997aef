/*
 * Reads a packed resource archive from the classpath and serves its entries by name, as raw bytes
 * or as decoded text. The constructor parses a 12-byte header and a name index into parallel
 * arrays of names, lengths and offsets, and can also load the whole data block; loaded records
 * whether this succeeded. getBytes and getString both find an entry with indexOf and cut its slice
 * out of data. getBytes also unpacks, with decompressLzss, entries whose first four bytes match
 * headerA.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;

public class CompressedResources {

    /**
     * Parallel arrays indexed by entry number: names holds the name bytes, entryLengths the stored
     * size and entryOffsets the start of the entry within data, not within the file.
     */
    private byte[][] names;
    private short[] entryLengths;
    public int[] entryOffsets;
    private byte[] data;
    private int indexSize;
    private int count;
    private int totalSize;
    public boolean loaded = false;

    public CompressedResources(String path, boolean loadData) {
        try {
            // The header is three big-endian ints: total file size, index size in bytes and entry
            // count. The index bytes follow, then the data block.
            DataInputStream is = new DataInputStream("o".getClass().getResourceAsStream(path));
            byte[] buffer = new byte[4];

            is.readFully(buffer);
            totalSize = readInt(buffer);

            is.readFully(buffer);
            indexSize = readInt(buffer);

            is.readFully(buffer);
            count = readInt(buffer);

            byte[] indexData = new byte[indexSize];
            is.readFully(indexData);

            names = new byte[count][];
            entryOffsets = new int[count];
            entryLengths = new short[count];

            int start = 0;
            int index = 0;
            int offset = 0;

            // Index records are separated by byte 0xD; each is a 4-byte length followed by the
            // name, and the last record ends at the last index byte instead of a separator.
            // Records of four bytes or fewer are not stored.
            for (int i = 0, j = 0, lengthBuffer; i < indexData.length; i++) {
                if (indexData[i] == 0xD || i == indexData.length - 1) {
                    if ((i - start - 4) > 0) {
                        lengthBuffer = indexData[start];
                        // The length is built big-endian and then narrowed to short, so
                        // entryLengths keeps only its low 16 bits.
                        entryLengths[index] = (short) ((lengthBuffer << 24)
                                | (indexData[start + 1] << 16)
                                | (indexData[start + 2] << 8)
                                | (indexData[start + 3] & 0xFF));
                        // Offsets are running sums of earlier lengths: with lengths 100, 40 and 7
                        // the entries start at 0, 100 and 140 in data.
                        entryOffsets[index] = offset;

                        offset += entryLengths[index];
                        lengthBuffer = i - start - 4;
                        names[index] = new byte[lengthBuffer];
                        for (j = 0; j < lengthBuffer; j++) {
                            names[index][j] = indexData[start + 4 + j];
                        }

                        start = i + 1;
                        index++;
                    }
                }
            }

            if (loadData) {
                // The data block is the rest of the file after the 12 header bytes and the index;
                // for example, totalSize 5000 with indexSize 188 leaves 4800 bytes. With loadData
                // false, data stays null and only the index can be used.
                data = new byte[totalSize - indexSize - 12];
                is.readFully(data);
            }

            is.close();

            System.gc();

            this.loaded = true;
        } catch (Exception e) {
            // Any failure while opening or reading, including a missing resource, leaves loaded
            // false; the arrays may then be partly built or null.
            this.loaded = false;
        }
    }

    /**
     * Combines four bytes big-endian, masking each to 0..255, so 0x00 0x00 0x01 0x2C gives 300.
     */
    private int readInt(byte[] buffer) {
        return ((buffer[0] & 0xFF) << 24)
                | ((buffer[1] & 0xFF) << 16)
                | ((buffer[2] & 0xFF) << 8)
                | (buffer[3] & 0xFF);
    }

    /**
     * Decodes the entry's slice of data with decodeUtf; the entry must exist and data must have
     * been loaded.
     */
    public String getString(String name) {
        int index = indexOf(name);
        int offset = entryOffsets[index];
        short length = entryLengths[index];
        return decodeUtf(data, offset, length);
    }

    /**
     * length counts bytes and each byte yields at most one char, so the char array cannot be
     * outgrown.
     */
    public static String decodeUtf(byte[] buffer, int start, int length) {
        char[] chars = new char[length * 2];//起码是2倍
        int bufferIndex = 0;
        int charIndex = 0;

        while (bufferIndex < length) {
            char ch;
try{
            // A lead byte with the high bit set starts a 3-byte sequence when bit 0x20 is also
            // set, and a 2-byte one otherwise. For example, E4 B8 AD gives
            // (0x4<<12)+(0x38<<6)+0x2D = 0x4E2D. Bytes below 0x80 map directly.
            if ((buffer[bufferIndex + start] & 0x80) != 0) {
                if ((buffer[bufferIndex + start] & 0x20) != 0) {
                    ch = (char) (((buffer[bufferIndex + start] & 0xF) << 12) +
                            ((buffer[bufferIndex + 1 + start] & 0x3F) << 6) +
                            (buffer[bufferIndex + 2 + start] & 0x3F));
                    bufferIndex += 3;
                } else {
                    ch = (char) (((buffer[bufferIndex + start] & 0x1F) << 6) +
                            (buffer[bufferIndex + 1 + start] & 0x3F));
                    bufferIndex += 2;
                }
            } else {
                ch = (char) (buffer[bufferIndex + start]);
                bufferIndex++;
            }
            chars[charIndex++] = ch;
        }catch(Exception e){
             e.printStackTrace();
             break;
        }
        }

        // Skips the first decoded char, the byte-order mark that every script starts with.
        return charIndex > 0 ? new String(chars, 1, charIndex - 1) : "";
    }

    /**
     * Returns a copy of the entry, unpacked when its first four bytes equal headerA; returns null
     * when the name is not found.
     */
    public byte[] getBytes(String name) {
        int index = indexOf(name);

        if (index < 0 || index >= entryLengths.length) {
            new NullPointerException("没有找到该文件");
            return null;
        }

        byte[] bytes = new byte[entryLengths[index]];
       System.arraycopy(data, entryOffsets[index], bytes, 0, bytes.length);   
       int compressionFlag = 0;    
      ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
       ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            byte[] flagBytes = new byte[4];
            bais.read(flagBytes);

            // compressionFlag ends as 0 when all four header bytes equal headerA, as 2 when only
            // the last byte differs and equals headerB[3], and as 1 otherwise. Only 0 leads to
            // decompression, so flags 1 and 2 return the copied bytes unchanged, header included.
            for (int i = 2; i >= 0; i--) {
                if (flagBytes[i] != headerA[i]) {
                    compressionFlag = 1;
                }
            }
            if (compressionFlag == 0 && flagBytes[3] != headerA[3]) {
                if (flagBytes[3] == headerB[3]) {
                    compressionFlag = 2;
                } else {
                    compressionFlag = 1;
                }
            }
            if (compressionFlag == 0) {
                // The stream has already consumed the four header bytes, so only the payload after
                // them is decompressed.
                decompressLzss(bais, baos, 0, 1);
                bytes = baos.toByteArray();
            }

            baos.close();
            bais.close();
        } catch (Exception e) {
           e.printStackTrace();
        }
         return bytes;
    }

    /**
     * Linear search; returns the first matching entry, or -1 for null or an unknown name.
     */
    public int indexOf(String name) {
        if (name == null) {
            return -1;
        }

      byte[] nameBytes = name.getBytes();
        for (int i = 0; i < entryOffsets.length; i++) {
            if (entryMatches(i, nameBytes)) {
                return i;
            }
        }

        return -1;
    }

    private boolean entryMatches(int index, byte[] nameBytes) {
        // The lookup name carries one leading byte that is not stored: "/a.png" matches a stored
        // "a.png", because its first byte is skipped and the remaining five are compared.
        if (names[index].length != nameBytes.length - 1) {
            return false;
        }

        for (int i = 1; i < nameBytes.length; i++) {
            if (names[index][i - 1] != nameBytes[i]) {
                return false;
            }
        }

        return true;
    }

    public static final byte[] headerA = new byte[]{
        10, 11, 12, 33
    };
    public static final byte[] headerB = new byte[]{
        10, 11, 12, 46
    };
    public static final byte[] pltSignature = new byte[]{
        80, 76, 84, 69
    }; //PLTE

    /**
     * LZSS decoder with a 4096-byte ring buffer and matches of up to 18 bytes; output goes to os,
     * and the result is the number of bytes written, or -1 when none were.
     */
    public static int decompressLzss(ByteArrayInputStream is, ByteArrayOutputStream os, int lengthBuffer, int lengthEncode) {
        int N = 0x1000; // buffer size
        int F = 18; // lookahead buffer size
        int THRESHOLD = 2;

        int i = 0, j = 0, k = 0, r = 0, c;
        int mode = 0;
        int flags = 0;
        int written = 0;

        // Positions are masked to N - 1, so writes wrap within the first 4096 bytes.
        byte[] text_buf = new byte[N + F - 1];

        if (mode == 0) {
            // Output starts at ring position N - F, which is 4078; unfilled ring bytes read as
            // zero because Java zero-initializes the array.
            r = N - F;
            flags = 0;
        }
        while (true) {
            // mode 2 copies one byte of a back-reference per pass: it reads ring offset i + k,
            // appends that byte at r and repeats until k passes j.
            if (mode == 2 && k <= j) {
                c = text_buf[((i + k) & (N - 1))];
                text_buf[r++] = (byte) c;
                os.write((byte) c);
                lengthBuffer++;
                r &= (N - 1);
                k++;
                written++;
            } else {
                if (((flags >>>= 1) & 0x100) == 0) {
                    if ((c = is.read()) == -1) {
                        break;
                    }
                    // Each flag byte governs the next eight items, low bit first: 1 means a
                    // literal, 0 a back-reference. OR-ing in 0xff00 puts ones above it, so after
                    // eight shifts bit 0x100 is clear and a new flag byte is read.
                    flags = c | 0xff00; // uses higher byte cleverly
                } // to count eight

                if ((flags & 1) == 1) {
                    if ((c = is.read()) == -1) {
                        break;
                    }

                    text_buf[r++] = (byte) c;
                    r &= (N - 1);

                    os.write((byte) c);
                    lengthBuffer++;
                    written++;

                    mode = 1;
                } else {
                    if ((i = is.read()) == -1) {
                        break;
                    }
                    if ((j = is.read()) == -1) {
                        break;
                    }
                    // A reference holds a 12-bit position and a 4-bit length. Bytes 0x34 0x12 give
                    // position 0x134 and j = 2 + 2 = 4; since k runs 0..j, five bytes are copied,
                    // so lengths span 3 to 18.
                    i = i | ((j & 0xf0) << 4);
                    j = (j & 0x0f) + THRESHOLD;

                    k = 0;
                    mode = 2;
                }
            }

        }
        // End of input at any point stops decoding, and a partly read reference is dropped.
        if (written == 0) {
            written = -1;
        }

        return written;
    }

}
