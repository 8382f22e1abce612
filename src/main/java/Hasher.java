/**
 * MD5 (RFC 1321) of a text, returned as 32 lower-case hex digits. The text is taken as one
 * Windows-1252 byte per character, the same bytes sendCommand puts on the wire.
 */
public class Hasher
{

    /**
     * Rotation amounts, four per round; step i uses SHIFTS[(i >> 4) * 4 + (i & 3)], so step 5 in
     * round 0 rotates by 12.
     */
    private static final int SHIFTS[] = {
        7, 12, 17, 22, 5, 9, 14, 20, 4, 11, 16, 23, 6, 10, 15, 21
    };
    /**
     * Additive constants, one per step, indexed directly by the step number i from 0 to 63.
     */
    private static final int SINES[] = {
        0xd76aa478, 0xe8c7b756, 0x242070db, 0xc1bdceee, 0xf57c0faf, 0x4787c62a, 0xa8304613, 0xfd469501,
        0x698098d8, 0x8b44f7af, 0xffff5bb1, 0x895cd7be, 0x6b901122, 0xfd987193, 0xa679438e, 0x49b40821,
        0xf61e2562, 0xc040b340, 0x265e5a51, 0xe9b6c7aa, 0xd62f105d, 0x02441453, 0xd8a1e681, 0xe7d3fbc8,
        0x21e1cde6, 0xc33707d6, 0xf4d50d87, 0x455a14ed, 0xa9e3e905, 0xfcefa3f8, 0x676f02d9, 0x8d2a4c8a,
        0xfffa3942, 0x8771f681, 0x6d9d6122, 0xfde5380c, 0xa4beea44, 0x4bdecfa9, 0xf6bb4b60, 0xbebfbc70,
        0x289b7ec6, 0xeaa127fa, 0xd4ef3085, 0x04881d05, 0xd9d4d039, 0xe6db99e5, 0x1fa27cf8, 0xc4ac5665,
        0xf4292244, 0x432aff97, 0xab9423a7, 0xfc93a039, 0x655b59c3, 0x8f0ccc92, 0xffeff47d, 0x85845dd1,
        0x6fa87e4f, 0xfe2ce6e0, 0xa3014314, 0x4e0811a1, 0xf7537e82, 0xbd3af235, 0x2ad7d2bb, 0xeb86d391
    };
    private static final char HEX[] = {
        '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'
    };

    public String hash(String text)
    {
        int len = text.length();
        // Padding: one 0x80 byte, zeros up to 56 mod 64, then the bit length as 8 little-endian
        // bytes. "abc" (3 bytes) becomes one 64-byte block.
        int total = (len + 8 >> 6) + 1 << 6;
        // total is the smallest multiple of 64 that holds the text, the 0x80 byte and 8 length
        // bytes: len 55 gives 64, len 56 gives (64 >> 6) + 1 << 6 = 128.
        byte data[] = new byte[total];
        for(int i = 0; i < len; i++)
        {
            // One byte per character, so len is also the byte count that the length field below
            // records.
            data[i] = Windows1252Codec.toCp1252Byte(text.charAt(i));
        }

        data[len] = (byte) 0x80;
        // Widened to long before shifting, so the bit count of a long text does not overflow int.
        long bits = (long) len << 3;
        for(int i = 0; i < 8; i++)
        {
            data[total - 8 + i] = (byte) (int) (bits >>> 8 * i);
        }

        // Chaining words start at the RFC 1321 initial values and carry from each block into the
        // next.
        int a0 = 0x67452301;
        int b0 = 0xefcdab89;
        int c0 = 0x98badcfe;
        int d0 = 0x10325476;
        int x[] = new int[16];
        for(int block = 0; block < total; block += 64)
        {
            for(int i = 0; i < 16; i++)
            {
                int p = block + (i << 2);
                // Little-endian word assembly; & 0xff stops a negative byte from sign-extending
                // over the higher bytes.
                x[i] = data[p] & 0xff | (data[p + 1] & 0xff) << 8 | (data[p + 2] & 0xff) << 16 | (data[p + 3] & 0xff) << 24;
            }

            int a = a0;
            int b = b0;
            int c = c0;
            int d = d0;
            for(int i = 0; i < 64; i++)
            {
                int f;
                int g;
                int round = i >> 4;
                if(round == 0)
                {
                    f = b & c | ~b & d;
                    g = i;
                } else if(round == 1)
                {
                    f = d & b | ~d & c;
                    // Round 1 reads the block words in a permuted order: step 16 takes word 81 &
                    // 15 = 1, and step 17 takes word 6.
                    g = 5 * i + 1 & 15;
                } else if(round == 2)
                {
                    f = b ^ c ^ d;
                    g = 3 * i + 5 & 15;
                } else
                {
                    f = c ^ (b | ~d);
                    g = 7 * i & 15;
                }
                int sum = a + f + SINES[i] + x[g];
                int shift = SHIFTS[(round << 2) + (i & 3)];
                // The registers rotate, and b gets the rotated sum added to its old value; c must
                // take b before the addition.
                a = d;
                d = c;
                c = b;
                b += sum << shift | sum >>> 32 - shift;
            }

            a0 += a;
            b0 += b;
            c0 += c;
            d0 += d;
        }

        // The digest is a0..d0, each written low byte first.
        StringBuffer hex = new StringBuffer(32);
        int words[] = {
            a0, b0, c0, d0
        };
        for(int w = 0; w < 4; w++)
        {
            for(int i = 0; i < 4; i++)
            {
                // Bytes come out low first, so a0 = 0x67452301 would print as "01234567".
                int v = words[w] >>> 8 * i & 0xff;
                hex.append(HEX[v >> 4]);
                hex.append(HEX[v & 15]);
            }

        }

        return hex.toString();
    }
}
