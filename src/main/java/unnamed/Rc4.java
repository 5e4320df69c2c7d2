/*
 * RC4 stream cipher over a caller-owned state array: two index bytes followed by the 256-byte
 * permutation, so at least 258 bytes. keySchedule fills the permutation from a key and resets both
 * indices. crypt XORs keystream into data and writes the indices back, so successive calls on one
 * array continue a single stream. keySchedule must run on an array before crypt uses it, and the
 * same crypt call both encrypts and decrypts.
 */
package unnamed;

public class Rc4 {

    // rc4 key schedule algorithm
    public void keySchedule(byte _bytes[], byte _key[], int offset, int n) {
        int i = 0;
        int j = 0;
        int tmp;
        // Key bytes run from start up to end and then repeat from start; n must be at least 1,
        // because the wrap test fires only when the index equals offset + n right after an
        // increment. With a 5-byte key at offset 3, indices go 3 to 7 and back to 3.
        int start = offset;
        int end = (offset + n);
        for (i = 0; i < 256; i++) {
            _bytes[2 + i] = (byte) (i & 0xFF);
        }
        // A fresh key starts both stored indices at 0.
        _bytes[0] = 0;
        _bytes[1] = 0;
        i = 0;
        // Unrolled four steps per pass; 256 is a multiple of four, so 64 passes touch each entry
        // once. Each step masks bytes to 0..255 before adding, keeps j in 0..255, and swaps
        // entries i and j through tmp.
        do {
            tmp = _bytes[2 + i];
            j = (j + (_key[offset] & 0xFF) + (tmp & 0xFF)) & 0xFF;
            offset++;
            if (offset == end) {
                offset = start;
            }
            _bytes[2 + i] = _bytes[2 + j];
            _bytes[2 + j] = (byte) tmp;
            tmp = _bytes[2 + (i + 1)];
            j = (j + (_key[offset] & 0xFF) + (tmp & 0xFF)) & 0xFF;
            offset++;
            if (offset == end) {
                offset = start;
            }
            _bytes[2 + (i + 1)] = _bytes[2 + j];
            _bytes[2 + j] = (byte) tmp;
            tmp = _bytes[2 + (i + 2)];
            j = (j + (_key[offset] & 0xFF) + (tmp & 0xFF)) & 0xFF;
            offset++;
            if (offset == end) {
                offset = start;
            }
            _bytes[2 + (i + 2)] = _bytes[2 + j];
            _bytes[2 + j] = (byte) tmp;
            tmp = _bytes[2 + (i + 3)];
            j = (j + (_key[offset] & 0xFF) + (tmp & 0xFF)) & 0xFF;
            offset++;
            if (offset == end) {
                offset = start;
            }
            _bytes[2 + (i + 3)] = _bytes[2 + j];
            _bytes[2 + j] = (byte) tmp;
            i += 4;
        } while (i < 256);

    }

    // rc4 encryption algorithm
    public void crypt(byte _ptin[], int offset, int n, byte _ptout[], int offout, byte rc4_sbox[]) {
        // This early return is required: the loop below handles a byte before any count test, so n
        // = 0 would start counting down from -1.
        if (n == 0) {
            return;
        }
        int x = rc4_sbox[0] & 255;
        int y = rc4_sbox[1] & 255;
        // Eight unrolled steps per pass; the first seven stop through --n in the body and the
        // eighth through the loop condition. For n = 10, the first pass handles eight bytes and
        // leaves n = 2, and the second stops after two more.
        do {
            x = ++x & 255;
            int tmp = rc4_sbox[2 + x] & 255;
            y = (y + tmp) & 255;
            rc4_sbox[2 + x] = rc4_sbox[2 + y];
            rc4_sbox[2 + y] = (byte) tmp;
            // After the swap, S[x] holds the old S[y] and S[y] holds tmp, so the keystream index
            // is (S[x] + S[y]) & 255. Input is read before output is written, so _ptin and _ptout
            // may be one array at the same offset.
            _ptout[offout] = (byte) (_ptin[offset] ^ rc4_sbox[2 + (
                    (tmp + (rc4_sbox[2 + x] & 255)) & 255)]);
            offset++;
            offout++;
            if (--n == 0) {
                break;
            }
            x = ++x & 255;
            tmp = rc4_sbox[2 + x] & 255;
            y = (y + tmp) & 255;
            rc4_sbox[2 + x] = rc4_sbox[2 + y];
            rc4_sbox[2 + y] = (byte) tmp;
            _ptout[offout] = (byte) (_ptin[offset] ^ rc4_sbox[2 + ((tmp
                    + (rc4_sbox[2 + x] & 255)) & 255)]);
            offset++;
            offout++;
            if (--n == 0) {
                break;
            }
            x = ++x & 255;
            tmp = rc4_sbox[2 + x] & 255;
            y = (y + tmp) & 255;
            rc4_sbox[2 + x] = rc4_sbox[2 + y];
            rc4_sbox[2 + y] = (byte) tmp;
            _ptout[offout] = (byte) (_ptin[offset] ^ rc4_sbox[2 + ((tmp
                    + (rc4_sbox[2 + x] & 255)) & 255)]);
            offset++;
            offout++;
            if (--n == 0) {
                break;
            }
            x = ++x & 255;
            tmp = rc4_sbox[2 + x] & 255;
            y = (y + tmp) & 255;
            rc4_sbox[2 + x] = rc4_sbox[2 + y];
            rc4_sbox[2 + y] = (byte) tmp;
            _ptout[offout] = (byte) (_ptin[offset] ^ rc4_sbox[2 + ((tmp
                    + (rc4_sbox[2 + x] & 255)) & 255)]);
            offset++;
            offout++;
            if (--n == 0) {
                break;
            }

            x = ++x & 255;
            tmp = rc4_sbox[2 + x] & 255;
            y = (y + tmp) & 255;
            rc4_sbox[2 + x] = rc4_sbox[2 + y];
            rc4_sbox[2 + y] = (byte) tmp;
            _ptout[offout] = (byte) (_ptin[offset] ^ rc4_sbox[2 + ((tmp
                    + (rc4_sbox[2 + x] & 255)) & 255)]);
            offset++;
            offout++;
            if (--n == 0) {
                break;
            }

            x = ++x & 255;
            tmp = rc4_sbox[2 + x] & 255;
            y = (y + tmp) & 255;
            rc4_sbox[2 + x] = rc4_sbox[2 + y];
            rc4_sbox[2 + y] = (byte) tmp;
            _ptout[offout] = (byte) (_ptin[offset] ^ rc4_sbox[2 + ((tmp
                    + (rc4_sbox[2 + x] & 255)) & 255)]);
            offset++;
            offout++;
            if (--n == 0) {
                break;
            }

            x = ++x & 255;
            tmp = rc4_sbox[2 + x] & 255;
            y = (y + tmp) & 255;
            rc4_sbox[2 + x] = rc4_sbox[2 + y];
            rc4_sbox[2 + y] = (byte) tmp;
            _ptout[offout] = (byte) (_ptin[offset] ^ rc4_sbox[2 + ((tmp
                    + (rc4_sbox[2 + x] & 255)) & 255)]);
            offset++;
            offout++;
            if (--n == 0) {
                break;
            }

            x = ++x & 255;
            tmp = rc4_sbox[2 + x] & 255;
            y = (y + tmp) & 255;
            rc4_sbox[2 + x] = rc4_sbox[2 + y];
            rc4_sbox[2 + y] = (byte) tmp;
            _ptout[offout] = (byte) (_ptin[offset] ^ rc4_sbox[2 + ((tmp
                    + (rc4_sbox[2 + x] & 255)) & 255)]);
            offset++;
            offout++;

        } while (--n != 0);
        // Reached after both the break and the loop exit, so the next call resumes the keystream.
        rc4_sbox[0] = (byte) (x & 255);
        rc4_sbox[1] = (byte) (y & 255);
    }

}
