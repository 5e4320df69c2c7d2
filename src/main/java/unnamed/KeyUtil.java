/*
 * Manages sets of multi-precision numbers held in KeySlots and checks a padded signature block
 * with them. allocKeys creates all eight slots and returns either a complete set or null, freeing
 * any partial set. freeKeys clears each present slot through MultiPrecision and then drops the
 * references. decodeSignature raises the signature to the exponent slot modulo the modulus slot
 * and checks the block type and padding of the result. It then copies the remaining bytes to the
 * caller and zeroes its working buffer before returning 0 or a numeric error code.
 */
package unnamed;

public class KeyUtil {

    public static byte digestInfoHeader[] = new byte[]{(byte) 48, (byte) 32,
        (byte) 48, (byte) 12, (byte) 6, (byte) 8, (byte) 42, (byte) 134,
        (byte) 72, (byte) 134, (byte) 247, (byte) 13, (byte) 2, (byte) -1,
        (byte) 5, (byte) 0, (byte) 4, (byte) 16};

    public static byte algorithmIdHeader[] = new byte[]{(byte) 48, (byte) 33,
        (byte) 48, (byte) 11, (byte) 6, (byte) 5, (byte) 43, (byte) 14,
        (byte) 3, (byte) 2, (byte) 26, (byte) 5, (byte) 0, (byte) 4,
        (byte) 20};

    private static void clearKeys(KeySlots _keys) {
        _keys.modulus = null;
        _keys.exponent = null;
        _keys.slot3 = null;
        _keys.slot4 = null;
        _keys.slot5 = null;
        _keys.slot6 = null;
        _keys.slot7 = null;
        _keys.slot8 = null;
    }

    /**
     * Accepts null or a partly filled set, so allocKeys can pass it whatever it built before a
     * failure.
     */
    public static void freeKeys(KeySlots _keys) {
        if (_keys == null) {
            return;
        }
        // free slots & clear references
        if (_keys.modulus != null) {
            MultiPrecision.clear(_keys.modulus);
        }
        if (_keys.exponent != null) {
            MultiPrecision.clear(_keys.exponent);
        }
        if (_keys.slot3 != null) {
            MultiPrecision.clear(_keys.slot3);
        }
        if (_keys.slot4 != null) {
            MultiPrecision.clear(_keys.slot4);
        }
        if (_keys.slot5 != null) {
            MultiPrecision.clear(_keys.slot5);
        }
        if (_keys.slot6 != null) {
            MultiPrecision.clear(_keys.slot6);
        }
        if (_keys.slot7 != null) {
            MultiPrecision.clear(_keys.slot7);
        }
        if (_keys.slot8 != null) {
            MultiPrecision.clear(_keys.slot8);
        }
        clearKeys(_keys);
    }


    public static KeySlots allocKeys(int size1, int size2, int size3, int size4, int size5) {

        int ok = 0;
        KeySlots keys = new KeySlots();
        if (keys == null) {
            return null;
        }
        clearKeys(keys);

        // Slots are created in order and the chain stops at the first null; slot6 reuses size4
        // while slot7 and slot8 reuse size5.
        if ((keys.modulus = MultiPrecision.create(size1)) != null
                && (keys.exponent = MultiPrecision.create(size2)) != null
                && (keys.slot3 = MultiPrecision.create(size3)) != null
                && (keys.slot4 = MultiPrecision.create(size4)) != null
                && (keys.slot5 = MultiPrecision.create(size5)) != null
                && (keys.slot6 = MultiPrecision.create(size4)) != null
                && (keys.slot7 = MultiPrecision.create(size5)) != null
                && (keys.slot8 = MultiPrecision.create(size5)) != null) {
            ok = 1;
        }
        // free keys if allocation failed
        if (ok == 1) {
            return keys;
        } else {
            KeyUtil.freeKeys(keys);
            return null;
        }
    }

    /**
     * Lengths travel in one-element arrays: _signatureLength must equal the modulus length or 107
     * comes back before anything is allocated, and _decryptedSignatureLength receives the number
     * of bytes copied, for which _decryptedSignature must have room.
     */
    public static int decodeSignature(int[] _signatureLength, byte _signature[],
                                      int offset, byte _decryptedSignature[], int _decryptedSignatureLength[],
                                      KeySlots _keys) {
        int error = 0;
        int i = 0;
        int outlen[] = new int[1];
        BigNum signature = null;
        BigNum encryptedSignature = null;
        int padValue;
        int padLength;
        int maxPadLength;
        int digestLength;
        int digestOffset;

        // The modulus length is the byte count for reading the signature, for converting the
        // result back and for sizing the scratch buffer.
        int ol = _keys.modulus.length;
        if (_signatureLength[0] != ol) {
            return 107;
        }

        byte localEncryptedSignature[] = new byte[ol];
        if (localEncryptedSignature == null) {
            return 1;
        }

        // allocate big nums
        signature = MultiPrecision.create(ol);
        encryptedSignature = MultiPrecision.create(ol);
        // Every failure below sets error and either falls through or breaks out of this labelled
        // block, so the erase step at the end runs on every path past the length check.
        decode:
        if (signature == null || encryptedSignature == null) {
            error = 3;
        } else {
            // copy signature to MPI
            if (MultiPrecision.fromBytes(signature, _signature, offset, ol)
                    != 1) {
                error = 4;
            } else // modexp ---> s = sig ** e mod n
            if (MultiPrecision.modPow(encryptedSignature, signature,
                    _keys.exponent, _keys.modulus) != 1) {
                error = 5;
            } else {
                outlen[0] = ol;
                if (MultiPrecision.toBytes(localEncryptedSignature, 0, outlen,
                        encryptedSignature, 0) != 1) {
                    error = 7;
                } else {
                    // verify encrypted signature format
                    i = 0;
                    // The first byte of the converted result is the block type and must be 0 or 1;
                    // type 0 pads with zero bytes.
                    if (localEncryptedSignature[i] != 0
                            && localEncryptedSignature[i] != 1) {
                        error = 105;
                    } else {
                        padValue = localEncryptedSignature[i++];
                        // block type 1 pads with 0xFF bytes (signed: -1)
                        if (padValue == 1) {
                            padValue = -1;
                        }
                        maxPadLength = ol - 2;
                        padLength = 0;
                        // Counts pad bytes up to ol - 2; for type 0 the run simply ends at the
                        // first non-zero byte and no separator is checked.
                        while (localEncryptedSignature[i] == padValue) {
                            i++;
                            padLength++;
                            if (padLength >= maxPadLength) {
                                break;
                            }
                        }

                        // is optional pad byte present ?
                        if (padValue == -1) {
                            // Type 1 needs a zero separator after the pad run: a run filling all
                            // ol - 2 bytes leaves no room for one (110), a non-zero byte there
                            // gives 102, and the separator is counted in padLength.
                            if (padLength == maxPadLength) {
                                error = 110;
                                break decode;
                            }
                            if (localEncryptedSignature[i++] != 0) {
                                error = 102;
                                break decode;
                            }
                            padLength++;
                        }

                        // At least nine bytes of padding are required. The copied length is ol - 2
                        // - padLength: with ol 64 and padLength 45 (44 pad bytes plus the
                        // separator), 17 bytes are copied starting at index 46.
                        if (padLength < 9) {
                            error = 103;
                        } else {
                            digestLength = maxPadLength - padLength;
                            _decryptedSignatureLength[0] = digestLength;
                            digestOffset = 0;
                            while (digestLength > 0) {
                                _decryptedSignature[digestOffset++] = localEncryptedSignature[i++];
                                digestLength--;
                            }
                        }
                    }
                }
            }
        }

        // erase local data
        do {
            localEncryptedSignature[--ol] = 0;
        } while (ol != 0);

        return error;

    }

}
