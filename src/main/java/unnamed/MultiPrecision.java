package unnamed;

public final class MultiPrecision
{
    // Number of significant bits in each 4-bit value.
    public static final byte[] nibbleBitCounts = { 0, 1, 2, 2, 3, 3, 3, 3, 4, 4, 4, 4, 4, 4, 4, 4 };

    public static BigNum create(int size)
    {
        // Allocate the structure.

        BigNum n = new BigNum();
        if (n == null)
            return null;

        // Set values.

        n.capacity = size;
        n.length = 0;
        n.sign = 0;

        if (size != 0)
        {
            n.digits = new byte[size];
            if (n.digits == null)
            {
                n.capacity = 0;
                n.length = 0;
            }
        }
        else
            n.digits = null;

        return n;
    }

    public static int clear(BigNum n)
    {
        if (n == null)
            return 1;

        if (n.digits != null)
        {
            byte[] digits = n.digits;
            int capacity = n.capacity;
            int j = 0;
            do { digits[j++] = 0; } while (j < capacity);
        }

        return 1;
    }

    public static int resize(BigNum n, int newsize)
    {
        if (n.capacity != 0)
        {
            if (newsize != 0)
            {
                byte[] newDigits;
                newDigits = new byte[newsize];
                if (newDigits != null)
                {
                    int copyCount = n.capacity;
                    int fillStart = copyCount;
                    if (copyCount > newsize)
                    {
                        copyCount = newsize;
                        fillStart = 0;
                    }

                    for (int i = copyCount; i-- > 0;)
                        newDigits[i] = n.digits[i];

                    if (fillStart != 0)
                    {
                        int fillSize = newsize - fillStart;
                        int fillIndex = fillStart;
                        do { newDigits[fillIndex++] = 0; } while (--fillSize != 0);
                    }

                    n.digits = newDigits;
                    n.capacity = newsize;

                    if (n.length > newsize)
                    {
                        int newLength = newsize;

                        int i = newsize - 1;  // Number of digits - 1: Eliminate leading zeros.
                        while (newDigits[i--] == 0)
                        {
                            if (--newLength == 0)
                                break;
                        }
                        n.length = newLength; // Normalize number of digits
                    }

                    return 1;
                }
                else
                {
                    n.length = 0;
                    n.sign = 0;
                    return -1;
                }
            }
            else
            {
                n.digits = null;
                n.capacity = 0;
                n.length = 0;
                n.sign = 0;
                return 1;
            }
        }

        n.digits = new byte[newsize];
        if (n.digits == null)
            return -1;

        int i = newsize;
        byte[] digits = n.digits;
        do { --i; digits[i] = 0; } while (i != 0);
        n.capacity = newsize;

        return 1;
    }

    public static int assign(BigNum dst, BigNum src)
    {
        if (src.length > dst.capacity)
        {
            int result = resize(dst, src.length);
            if (result <= 0)
                return (result);
        }

        dst.length = src.length;
        dst.sign = src.sign;

        if (src.length == 0)
            return 1;

        int index = src.length;
        byte[] srcDigits = src.digits;
        byte[] dstDigits = dst.digits;

        do { --index; dstDigits[index] = srcDigits[index];} while (index != 0);

        return 1;
    }



    public static int compare(BigNum a, BigNum b)
    {
        int aDigitCount = a.length;
        int bDigitCount = b.length;

        if (aDigitCount > bDigitCount)
            return 1;

        if (aDigitCount < bDigitCount)
            return -1;

        if (aDigitCount == 0)
            return 0;

        byte[] aDigits = a.digits;
        byte[] bDigits = b.digits;

        do
        {
            --aDigitCount;

            if ((aDigits[aDigitCount] & 0xFF) > (bDigits[aDigitCount] & 0xFF))
                return 1;

            if ((aDigits[aDigitCount] & 0xFF) < (bDigits[aDigitCount] & 0xFF))
                return -1;

        } while (aDigitCount != 0);

        return 0;
    }

    public static int isZero(BigNum n)
    {
        if (n.length == 0 || (n.length == 1 && n.digits[0] == 0))
            return -1;

        return 0;
    }

    public static int shiftLeft(BigNum dst, BigNum src, int bits)
    {

        // Determine number of digits that must be shifted.

        int srcLength = src.length;

        // Determine result length. If the output is not big enough, abort the
      // operation.

        int numberDigits = bits >> 3 & 0x1fffffff, // Number of whole bytes to shift
        // Number of bits left to shift

        trailingBits = bits & 0x07;

        int leadingBitIndex = MultiPrecision.bitLength(src.digits[srcLength - 1]);

        int resultLength = srcLength + numberDigits;
        if (trailingBits + leadingBitIndex > 8)
            ++resultLength;

        if ((dst.capacity < resultLength) && (MultiPrecision.resize(dst, resultLength) != 1))
            return -1;

        byte[] resultDigits = dst.digits;
        byte[] srcDigits = src.digits;
        int resultIndex = numberDigits;

        dst.length = resultLength;
        dst.sign = src.sign;

        if (trailingBits == 0)
            MultiPrecision.copyBytesAtOffset(srcLength, resultDigits, resultIndex, srcDigits);
        else
            MultiPrecision.shiftLeftBits(trailingBits, resultDigits, resultIndex, srcLength, srcDigits);

        while (resultIndex != 0)
            resultDigits[--resultIndex] = 0;

        return 1;
    }



  /*
   * Shift a number to the right.
   */

    public static int shiftRight(BigNum dst, BigNum src, int bits)
    {
        int sourceIndex = src.length;

        // A zero source gives zero.

        if (MultiPrecision.isZero(src) == -1)
        {
            dst.length = 0;
            dst.sign = 0;
            return 1;
        }

        // Determine number of digits that must be shifted.

        int numberDigits = bits >> 3 & 0x1fffffff, // Number of whole bytes to drop

        numberBits = bits & 0x07;   // Number of bits to drop

        int leadingBitIndex = MultiPrecision.bitLength(src.digits[sourceIndex - 1]);
        if (numberDigits >= sourceIndex || (numberDigits == sourceIndex - 1 && numberBits >= leadingBitIndex))
        {
            dst.length = 0;
            dst.sign = 0;
            return 1;
        }

        // Store the length and sign of the result.

        int resultLength = sourceIndex - numberDigits;
        dst.length = resultLength;
        dst.sign = src.sign;

        // If the destination is not the same as the source, then we must make sure
      // it is large enough.

        if ((dst != src) && (dst.capacity < resultLength) && (MultiPrecision.resize(dst, resultLength) != 1))
            return -1;

        // Normal operation.

        byte[] resultDigits = dst.digits;
        byte[] srcDigits = src.digits;

        if (numberBits == 0)
        {
            // Copy digits.

            MultiPrecision.copyBytes(resultLength, resultDigits, srcDigits, numberDigits);
        }
        else
        {
            MultiPrecision.shiftRightBits(numberBits, resultDigits, resultLength, srcDigits, numberDigits);

            // If the most significant digit of the result is zero, then skip it.

            if (resultDigits[resultLength - 1] == 0)
                --dst.length;
        }

        return 1;
    }


    private static int subtractMultiple(
    int length,
    byte[] dst,
    int dstIndex,
    byte[] src,
    byte mulDigit)
    {

        // Retain starting positions for the second stage of the operation.

        int retainedLength = length,
        retainedDstIndex = dstIndex;

        // Subtract the input multiplied by the multiplier from the destination.

        int srcIndex = 0;

        short multRes = 0,
        carry = 0;

        byte mulDigitWord = mulDigit;

        do
        {
            /*
       * Multiply the next digit by mulDigit, add the high byte of the previous
       * product, and subtract the low byte from the destination with borrow.
       */

            multRes = (short)((short)((src[srcIndex++] & 0xff) * (mulDigitWord & 0xff)) + (multRes >> 8 & 0xff));
            carry = (short)((dst[dstIndex] & 0xFF) - (multRes & 0xFF) + (carry >> 8));
            dst[dstIndex++] = (byte)carry;

        } while (--length != 0);

        carry = (short)((dst[dstIndex] & 0xFF) - ((multRes >> 8) & 0xFF) + (carry >> 8));
        dst[dstIndex] = (byte)carry;
        if (((carry >> 8) & 0xff) == 0)
            return 0;

        // The result went negative: add the source back once.

        int dstIndex2 = retainedDstIndex;
        int srcIndex2 = 0;

        short sum = 0;

        do
        {
            sum = (short)((dst[dstIndex2] & 0xFF) + (src[srcIndex2++] & 0xFF) + ((sum >> 8) & 0xff));
            dst[dstIndex2++] = (byte)sum;

        } while (--retainedLength != 0);

        dst[dstIndex2] = (byte)((dst[dstIndex2] & 0xFF) + ((sum >> 8) & 0xff));

        return 1;
    }

    private static void divideByByte(int numberDigits, byte[] quotient,
    byte[] remainder, byte[] dividend, byte divisor)
    {
        short result;
        short accumulator = 0;

        if (quotient != null)   // Produce quotient and remainder
        {
            do
            {
                --numberDigits;

                result = (short)((accumulator << 8) | (dividend[numberDigits] & 0xFF));
                quotient[numberDigits] = (byte)((result & 0xFFFF) / (divisor & 0xFF));
                accumulator = (short)((result & 0xFFFF) % (divisor & 0xFF));

            } while (numberDigits != 0);

            if (remainder != null)
                remainder[0] = (byte)accumulator;
        }
        else   // Produce just remainder
        {
            do
            {
                --numberDigits;

                result = (short)((accumulator << 8) | (dividend[numberDigits] & 0xFF));
                accumulator = (short)((result & 0xFFFF) % (divisor & 0xFF));

            } while (numberDigits != 0);

            remainder[0] = (byte)accumulator;
        }
    }


    public static int bitLength(byte number)
    {
        int lengthInBits;
        short bitAccumulator;
        byte nibble;

        // Zero has no bits.

        short val = (short)((short)number & 0xff);
        if (number == 0)
            return 0;

        // Scan the nibbles from the top until a non-zero one is found.

        lengthInBits = 2;
        bitAccumulator = val;

        do
        {
            --lengthInBits;
            bitAccumulator <<= 4;
            nibble = (byte)((bitAccumulator >> 8) & 0xF);

        } while (nibble == 0);

        return MultiPrecision.nibbleBitCounts[nibble] + lengthInBits * 4;
    }


    public static int multiply(BigNum dst, BigNum multiplicand, BigNum multiplier)
    {

        // A zero operand gives a zero result.

        int multiplicandLength = multiplicand.length;
        int multiplierLength = multiplier.length;

        if ((multiplicandLength <= 0 || multiplierLength <= 0) &&
        (multiplicandLength == 0 ||
        multiplierLength == 0 ||
        (multiplicandLength == 1 &&
        multiplicand.digits[0] == 0) ||
        (multiplierLength == 1 &&

        multiplier.digits[0] == 0)))
        {
            dst.length = 0;
            return 1;
        }

        // The inner loop runs over the longer operand. Make sure that the
      // destination is large enough.

        int resultLength,
        shorterLength,
        longerLength,
        longerIndex,
        shorterIndex,
        i,
        j;

        byte[] longerNumber,
        shorterNumber;

        if (multiplicandLength >= multiplierLength)
        {
            shorterNumber = multiplier.digits;
            shorterLength = multiplierLength;

            longerNumber = multiplicand.digits;
            longerLength = multiplicandLength;
        }
        else
        {
            shorterNumber = multiplicand.digits;
            shorterLength = multiplicandLength;

            longerNumber = multiplier.digits;
            longerLength = multiplierLength;
        }

        resultLength = multiplicandLength + multiplierLength;

        if ((dst.capacity < resultLength) && (MultiPrecision.resize(dst, resultLength) != 1))
            return -1;

        // Fetch value of first digit of the shorter factor.

        byte[] dstDigits = dst.digits;
        byte multiplicitor = shorterNumber[0];

        // Multiply longest number by first digit. This initializes the
      // destination.

        i = longerLength;
        j = 0;
        short carry = 0;
        do
        {
            carry += (short)((longerNumber[j] & 0xFF) * (multiplicitor & 0xFF));

            dstDigits[j++] = (byte)carry;
            carry = (short)((carry >> 8) & 0xff);

        } while (--i != 0);

        dstDigits[j] = (byte)carry;

        // Add the products of the remaining digits of the shorter factor,
      // each shifted by its digit position.

        for (i = i + 1; i < shorterLength; i++)
        {
            multiplicitor = shorterNumber[i];

            shorterIndex = i;
            longerIndex = 0;
            carry = 0;

            do
            {
                carry += (short)((longerNumber[longerIndex] & 0xFF) * (multiplicitor & 0xFF)) +
                (short)(dstDigits[shorterIndex] & 0xFF);

                dstDigits[shorterIndex++] = (byte)carry;
                carry = (short)((carry >> 8) & 0xff);

            } while (++longerIndex < longerLength);

            dstDigits[shorterIndex] = (byte)carry;
        }

        // Reduce length if the most significant digit is zero.

        if ((carry & 0xFF) == 0)
            --resultLength;

        dst.length = resultLength;
        return 1;
    }



    public static int divide(BigNum quotient, BigNum numerator, BigNum denominator)
    {
        // Stores numerator mod denominator in quotient.

        BigNum tempQuotient = null;
        BigNum normalizedDenominator;
        int result;

        byte[] normalizedDenominatorDigits;
        byte normalizedDenominatorDigit0;
        byte normalizedDenominatorDigit1;

        // First check for division by zero.

        if (MultiPrecision.isZero(denominator) == -1)
            return -2;

        // If the numerator is equal to the denominator, then the remainder is zero.

        result = MultiPrecision.compare(numerator, denominator);
        if (result == 0)
        {
            quotient.length = 0;
            return 1;
        }

        // If the numerator is less than the denominator, then the remainder is
      // the numerator.

        if (result == -1)
        {
            if (quotient != numerator)
                return (MultiPrecision.assign(quotient, numerator));

            return 1;
        }

        int numeratorLength = numerator.length;
        int quotientLength = denominator.length;

        // If the length of the denominator is one, then we can do an easy
      // operation.

        if (quotientLength == 1)
        {
            if ((quotient.capacity == 0) &&
            ((quotient.digits = new byte[1]) == null))
                return -1;

            byte[] quotientDigits = quotient.digits;

            quotient.length = 1;
            MultiPrecision.divideByByte(numeratorLength, null, quotientDigits, numerator.digits,
                denominator.digits[0]);

            if (quotientDigits[0] == 0)
                quotient.length = 0;

            return 1;
        }

        // Normalize so that the leading bit of the denominator is set: both
      // the denominator and the numerator are shifted left by the same number
      // of bits, and the remainder is shifted back at the end.

        int quotientDigitCount = numeratorLength - quotientLength,
        sourceByteIndex,
        highBitsInByte,
        normalizedDenominatorIndex;

        byte[] denominatorDigits = denominator.digits;

        // Compute how much we must shift the denominator digit left so that its
      // leading bit is set.

        if (((short)denominatorDigits[quotientLength - 1] & 0xFF) < 0x80)
        {
            highBitsInByte = 8 - MultiPrecision.bitLength(denominatorDigits[quotientLength - 1]);
            normalizedDenominator = MultiPrecision.create(quotientLength);

            if (normalizedDenominator == null)
                return -1;

            MultiPrecision.shiftLeft(normalizedDenominator, denominator, highBitsInByte);
            normalizedDenominatorDigits = normalizedDenominator.digits;
        }
        else
        {
            highBitsInByte = 0;
            normalizedDenominator = null;
            normalizedDenominatorDigits = denominatorDigits;
        }

        normalizedDenominatorIndex = quotientLength - 1;
        normalizedDenominatorDigit0 = normalizedDenominatorDigits[normalizedDenominatorIndex--];
        normalizedDenominatorDigit1 = normalizedDenominatorDigits[normalizedDenominatorIndex];

      /*
       * The normalized numerator needs an extra digit when the bits of its most
       * significant digit plus the shift reach a full byte.
       */

        int numerDigit1Bits = MultiPrecision.bitLength(numerator.digits[numeratorLength - 1]);
        int originalNumeratorLength = numeratorLength;

        if (numerDigit1Bits + highBitsInByte >= 8)
        {
            ++numeratorLength;
            ++quotientDigitCount;
        }

        if ((tempQuotient = MultiPrecision.create(numeratorLength)) == null)
            return -1;

        byte[] quotientDigits = tempQuotient.digits;

        // Copy the numerator into the work buffer, normalized. If it got an
      // extra digit, that digit is cleared first.

        if (numeratorLength != originalNumeratorLength)
        {
            quotientDigits[originalNumeratorLength] = 0;
            MultiPrecision.shiftLeft(tempQuotient, numerator, highBitsInByte);
        }
        else
        {
            if (highBitsInByte == 0)
                MultiPrecision.assign(tempQuotient, numerator);
            else
                MultiPrecision.shiftLeft(tempQuotient, numerator, highBitsInByte);
        }

        // For each quotient digit, estimate it from the top digits and
      // subtract that multiple of the denominator from the work buffer.

        int currentDividendDigitIndex = numeratorLength,
        currentQuotientDigitIndex = quotientDigitCount;

        do
        {
            --currentDividendDigitIndex;
            --currentQuotientDigitIndex;

            short quotientEstimate = (short)(((short)quotientDigits[currentDividendDigitIndex] & 0xFF) << 8
            | (short)quotientDigits[currentDividendDigitIndex - 1] & 0xFF);

            // Compute the quotient digit, then check to see if it's too big.

            short divisorByteValue = (short)((short)normalizedDenominatorDigit0 & 0xFF);
            short quotientDigitEstimate = (short)((quotientEstimate & 0xFFFF) / divisorByteValue);
            short remainder = (short)((quotientEstimate & 0xFFFF) % divisorByteValue);

            if ((quotientDigitEstimate == 0x100) ||
            ((quotientDigitEstimate * (normalizedDenominatorDigit1 & 0xFF) & 0xFFFF) >
                        (((remainder << 8) & 0xFFFF)
                    | quotientDigits[currentDividendDigitIndex - 2] & 0xFF)))
            {
                --quotientDigitEstimate;
                remainder += (short)normalizedDenominatorDigit0 & 0xFF;

                if ((remainder < 0x100) &&
                ((quotientDigitEstimate == 0x100) ||
                ((quotientDigitEstimate * (normalizedDenominatorDigit1 & 0xFF) & 0xFFFF) >
                            (((remainder << 8) & 0xFFFF)
                        | quotientDigits[currentDividendDigitIndex - 2] & 0xFF))))
                    --quotientDigitEstimate;
            }

            // Now, subtract the denominator multiplied by the quotient digit.

            if (subtractMultiple(quotientLength, quotientDigits,
                    currentQuotientDigitIndex, normalizedDenominatorDigits,
                    (byte)quotientDigitEstimate) != 0)
                --quotientDigitEstimate;

        } while (currentQuotientDigitIndex != 0);

        numeratorLength = tempQuotient.length;

        sourceByteIndex = numeratorLength - 1;

        // Eliminate leading zero digits.

        while (quotientDigits[sourceByteIndex--] == 0)
        {
            if (--numeratorLength == 0)
                break;
        }

        tempQuotient.length = numeratorLength;

        if (numeratorLength == 0)
        {
            result = 1;
            quotient.length = 0;
        }
        else if (highBitsInByte == 0)
            result = MultiPrecision.assign(quotient, tempQuotient);
        else
            result = MultiPrecision.shiftRight(quotient, tempQuotient, highBitsInByte);

        return result;
    }



    public static int square(BigNum dst, BigNum src)
    {
        int outerIndex,
        i,
        j,
        outerLength;

        byte[] srcDigits = src.digits;
        byte[] dstDigits;
        byte outerMultDigit;

        int requiredLength = src.length * 2;

        // Normalize size of the result.

        if ((dst.capacity < requiredLength) &&
        (MultiPrecision.resize(dst, requiredLength) != 1))
            return -1;

        dst.length = requiredLength;
        if (src.length == 0)
            return 1;

        dstDigits = dst.digits;

        // Clear the lowest and the highest digit of the result.

        dstDigits[0] = 0;
        dstDigits[requiredLength - 1] = 0;

        outerLength = src.length - 1;

        short mulResLow,
        mulResHigh,
        carry,
        carry2;

        byte carry1;

        if (outerLength != 0)
        {
            // First row: the lowest source digit times every higher digit.

            carry = 0;
            carry1 = 0;
            outerMultDigit = srcDigits[0];

            i = outerLength;
            j = 1;

            do
            {
                mulResLow = (short)((srcDigits[j] & 0xFF) * (outerMultDigit & 0xFF));
                carry2 = (short)((mulResLow & 0xFF) + carry + (carry1 & 0xFF));
                mulResHigh = (short)(((mulResLow >> 8) & 0xff) + ((carry2 >> 8) & 0xff));
                carry1 = (byte)(mulResHigh >> 8);
                dstDigits[j++] = (byte)(carry2 & 0xFF);
                carry = (short)(mulResHigh & 0xFF);
            } while (--i != 0);

            carry = (short)(carry + carry1);
            dstDigits[j++] = (byte)carry;
            dstDigits[j] = (byte)(carry >> 8);

            if (--outerLength != 0)
            {
                // Remaining rows: each digit times every higher digit.

                int rowStart = 3;
                outerIndex = 1;

                do
                {
                    outerMultDigit = srcDigits[outerIndex++];

                    int queue2 = outerIndex;
                    int queue = rowStart;
                    rowStart += 2;
                    i = outerLength;

                    carry1 = 0;
                    carry2 = 0;

                    do
                    {
                        mulResLow = (short)((srcDigits[queue2++] & 0xFF)
                        * (outerMultDigit & 0xFF));

                        carry = (short)((mulResLow & 0xFF) + (carry2 & 0xff) + (dstDigits[queue] & 0xFF)
                        + carry1);
                        mulResHigh = (short)(((mulResLow >> 8) & 0xff) + ((carry >> 8) & 0xff));
                        carry1 = (byte)((mulResHigh >> 8) & 0xff);
                        dstDigits[queue++] = (byte)(carry & 0xFF);
                        carry2 = (short)(mulResHigh & 0xFF);

                    } while (--i != 0);

                    carry = (short)((carry2 & 0xff) + (dstDigits[queue] & 0xFF) + (carry1 & 0xff));
                    dstDigits[queue++] = (byte)carry;
                    dstDigits[queue] = (byte)(carry >> 8);

                } while (--outerLength != 0);
            }

            // Every cross product occurs twice: shift the result left by one
          // bit.

            carry = 0;
            i = requiredLength - 1;
            j = 1;

            do
            {
                carry = (short)(((short)dstDigits[j] & 0xFF) << 1 | (carry >> 8) & 1);
                dstDigits[j++] = (byte)carry;

            } while (--i != 0);
        }

        // Add the squares of the single digits on the diagonal.

        carry1 = 0;

        outerIndex = 0;
        j = 0;

        i = src.length;
        do
        {
            mulResLow = (short)((srcDigits[outerIndex] & 0xFF)
            * (srcDigits[outerIndex++] & 0xFF));

            carry = (short)((mulResLow & 0xFF) + (dstDigits[j] & 0xFF)
            + (carry1 & 0xFF));

            dstDigits[j++] = (byte)(carry & 0xff);
            carry2 = (short)(((mulResLow >> 8) & 0xff) + ((carry >> 8) & 0xff) + (dstDigits[j] & 0xFF));
            carry1 = (byte)(carry2 >> 8);
            dstDigits[j++] = (byte)carry2;

        } while (--i != 0);

        // Reduce output length if most significant byte is zero.

        if (dstDigits[j - 1] == 0)
            --dst.length;

        return 1;
    }

    public static int multiplyMod(BigNum dst, BigNum multiplicand,
    BigNum multiplicitor, BigNum mod)
    {
        int result;
        BigNum tempDst;

        if (mod.length == 0)
            return -2;

        if ((tempDst = MultiPrecision.create(multiplicand.length +
        multiplicitor.length)) == null)
            return -1;

        result = (multiplicand == multiplicitor) ?
        MultiPrecision.square(tempDst, multiplicand) :
        MultiPrecision.multiply(tempDst, multiplicand, multiplicitor);

        if (result == 1)
            result = MultiPrecision.divide(dst, tempDst, mod);

        return result;
    }


    public static int modPow(BigNum res, BigNum base, BigNum power, BigNum mod)
    {
        int result,
        numberExpansions = 0,
        numberMultiplications = 0,
        numberSquares = 0,
        digitIndex = 0,
        windowBase,
        j,
        powerBits,
        bitIndex = 0,
        windowSize = 0;

        boolean usedSquare = false;

        BigNum[] expMult = new BigNum[1 << (6 - 1)];
        BigNum temp;
        byte[] powerDigits = null;
        byte digitMask = 0;

        // A zero modulus is rejected.

        int length = mod.length;
        if (length == 0 || (length == 1 && mod.digits[0] == 0))
            return -2;

        // Leave room for one more digit when the top bit of the modulus is set.
        if ((mod.digits[length - 1] & (byte)0x80) != 0)
            ++length;

        setup:
        {
            if ((res.capacity >= length) ||
            ((result = MultiPrecision.resize(res, length)) == 1))
            {
                // Subsequent operations assume the result is initialized to a one.

                res.length = 1;
                res.digits[0] = 1;

                // The base reduced by the modulus becomes the first expMult[].

                if ((expMult[0] = MultiPrecision.create(length)) == null)
                {
                    result = -1;
                }
                else
                {
                    ++numberExpansions;

                    if ((result = MultiPrecision.divide(expMult[0], base, mod)) == 1)
                    {
                        powerDigits = power.digits;
                        digitIndex = power.length - 1;

                        // A zero exponent gives one.

                        if ((powerBits = digitIndex * 8 + MultiPrecision.bitLength(powerDigits[digitIndex])) == 0)
                            return 1;

                        bitIndex = powerBits - 1;
                        digitMask = (byte)(1 << ((powerBits - 1) & 0x7));

                        windowSize = powerBits > 196 ?
                        powerBits > 538 ?
                                6 :
                                        5 :
                        (powerBits > 69 ? 4 :
                        (powerBits > 24 ? 3 :
                        (powerBits > 8 ? 2 : 1)));

                        // Precompute the odd powers base^1, base^3, ... needed by the
                      // sliding window.

                        if (windowSize != 1)
                        {
                            if ((temp = MultiPrecision.create(length)) == null)
                            {
                                result = -1;
                                break setup;
                            }

                            if ((result = MultiPrecision.multiplyMod(temp, expMult[0], expMult[0], mod)) != 1)
                                break setup;

                            windowBase = (1 << (windowSize - 1)) - 1;
                            j = 1;

                            do
                            {
                                if ((expMult[j] = MultiPrecision.create(length)) == null)
                                {
                                    result = -1;
                                    break;
                                }

                                ++numberExpansions;

                                if ((result = MultiPrecision.multiplyMod(expMult[j], expMult[j - 1], temp, mod)) != 1)
                                    break;

                                ++j;
                            } while (--windowBase != 0);
                        }

                        if (result != 1)
                            return result;
                    }
                }
            }
        }

        while (true)
        {
            if ((powerDigits[digitIndex] & digitMask) != 0)
            {
                // Collect a window of at most windowSize bits that starts and
              // ends with a set bit.

                byte windowMask = (byte)((short)(digitMask & 0xFF) >> 1);
                if (windowMask == 0)
                {
                    windowMask = (byte)0x80;
                    --digitIndex;
                }

                int windowLength = 0;
                int fixedWindowBits = 1;
                int digitIndex2 = digitIndex;
                byte windowMask2 = windowMask;

                for (int i = 1; i < windowSize && bitIndex - i >= 0; i++)
                {
                    if ((powerDigits[digitIndex] & windowMask) != 0)
                    {
                        fixedWindowBits = (fixedWindowBits << (i - windowLength)) | 1;

                        windowLength = i;

                        digitIndex2 = digitIndex;
                        windowMask2 = (byte)((short)(windowMask & 0xFF) >> 1);

                        if (windowMask2 == 0)
                        {
                            windowMask2 = (byte)0x80;
                            digitIndex2--;
                        }
                    }

                    windowMask = (byte)((short)(windowMask & 0xFF) >> 1);

                    if (windowMask == 0)
                    {
                        windowMask = (byte)0x80;
                        --digitIndex;
                    }
                }

                digitMask = windowMask2;
                digitIndex = digitIndex2;

                // Square once per window bit, then multiply by the window's power.

                int squaresLeft = windowLength + 1;

                while ((result = MultiPrecision.multiplyMod(res, res, res, mod)) == 1)
                {
                    ++numberSquares;

                    if (--squaresLeft == 0)
                        break;
                }

                if (squaresLeft == 0 &&
                (result = MultiPrecision.multiplyMod(res, res, expMult[fixedWindowBits >> 1], mod)) == 1)
                {
                    ++numberMultiplications;

                    usedSquare = true;

                    if ((bitIndex -= windowLength + 1) < 0)
                        return result;

                    continue;
                }

                return result;
            }

            if (usedSquare)
            {
                if ((result = MultiPrecision.multiplyMod(res, res, res, mod)) != 1)
                    return result;

                ++numberSquares;
            }

            // Move on to the next lower bit.

            digitMask = (byte)((short)(digitMask & 0xFF) >> 1);
            if (digitMask == 0)
            {
                digitMask = (byte)0x80;
                --digitIndex;
            }

            if (--bitIndex < 0)
                return result;
        }
    }


     private static void copyBytes(int count, byte[] destArr,
     byte[] sourceArr, int sourceOffset)
     {
         int destOffset = 0;
         do { destArr[destOffset++] = sourceArr[sourceOffset++]; } while (--count != 0);
     }

     private static void copyBytesAtOffset(int count, byte[] destArr,
     int destOffset, byte[] sourceArr)
     {
         do { destArr[--count + destOffset] = sourceArr[count]; } while (count != 0);
     }

     private static void shiftLeftBits(int count, byte[] destArr,
     int destOffset, int sourceLength, byte[] sourceArr)
     {
         int reverseCount = 8 - count;

         int sourceOffset = sourceLength - 1;
         destOffset += sourceLength;

         // Mask for the bits that move into the next higher digit.
         byte highBitValue = (byte)~(255 << count);

         byte carry = (byte)((byte)(sourceArr[sourceOffset] >> reverseCount) & highBitValue);
         byte highBits = (byte)(sourceArr[sourceOffset--] << count);

         if (carry != 0)   // Only store a new top digit when bits are carried into it
             destArr[destOffset] = carry;
         --destOffset;

         if (--sourceLength != 0)
         {
             do
             {
                 byte lowBits = (byte)((byte)(sourceArr[sourceOffset] >> reverseCount) & highBitValue);

                 destArr[destOffset--] = (byte)(highBits | lowBits);
                 highBits = (byte)(sourceArr[sourceOffset--] << count);

             } while (--sourceLength != 0);
         }

         destArr[destOffset] = highBits;
     }

     private static void shiftRightBits(int count, byte[] destArr,
     int length, byte[] sourceArr, int sourceOffset)
     {
         int reverseCount = 8 - count;
         int destOffset = 0;

         // Mask for the bits that remain after the shift.
         byte highBitValue = (byte)~(255 << reverseCount);
         byte leastResultSig = (byte)(sourceArr[sourceOffset++] >> count & highBitValue);

         if (--length != 0)
         {
             do
             {
                 byte nextDigit = sourceArr[sourceOffset++];
                 byte mostResultSig = (byte)(nextDigit >> count & highBitValue);

                 destArr[destOffset++] = (byte)(nextDigit << reverseCount | leastResultSig);
                 leastResultSig = mostResultSig;

             } while (--length != 0);
         }

         // Save the last byte.

         destArr[destOffset] = leastResultSig;
     }


    public static int toBytes(byte[] arr, int offset, int[] bufferSize, BigNum n,
    int padSign)
    {
        int destStartIndex = offset;
        int destRemainingSize = bufferSize[0];

        if ((arr == null) || (n == null))
            return 0;

        if (destRemainingSize == 0)
            return -5;   // special return for buffer too small

        int byteLength = n.length;

        // Handle special case of zero value.

        if (byteLength == 0)
        {
            arr[offset++] = 0x00;
            bufferSize[0] = 1;
            return 1;
        }

        // If the high bit is set and padSign is requested, be sure there is
      // room for a leading zero.

        byte[] sourceArr = n.digits;

        int digitCount = byteLength - 1;
        int leadingDigit = sourceArr[digitCount];

        if (padSign == 0 || (leadingDigit & 0x80) == 0)
        {
            if (byteLength > destRemainingSize)
                return -1;    // Number is too large

            do { arr[offset++] = sourceArr[digitCount--]; } while (--byteLength != 0);
        }
        else
        {
            arr[offset++] = 0;
            if (--destRemainingSize < byteLength)
                return -1;    // Number is too large

            do { arr[offset++] = sourceArr[digitCount--]; } while (--byteLength != 0);
        }

        bufferSize[0] = (int)(offset - destStartIndex);
        return 1;
    }

    public static int fromBytes(BigNum destOperand, byte[] arr, int srcStartIndex, int byteCount)
    {
        int arrayIndex = 0;

          if (destOperand == null)
              return 0;

         // Insure that number has enough space set up for resulting operation.

        int length = byteCount;

        int result;
        if ((destOperand.capacity < length) &&
        ((result = MultiPrecision.resize(destOperand, length)) != 1))
            return result;

        destOperand.sign = 0;
        destOperand.length = length;

        // Make sure there's some data.

        if (byteCount == 0)
            return 1;

        // The input is most significant byte first; digits are stored least
      // significant first, so the bytes are copied in reverse order.

        byte[] destArr = destOperand.digits;
        int startIndex = srcStartIndex + byteCount - 1;

        --length;
        int topIndex = length;

        for (; length != 0; --length)
            destArr[arrayIndex++] = arr[startIndex--];

        destArr[arrayIndex] = arr[startIndex];

        // Drop leading zero digits.

        for (; topIndex != 0 && destArr[topIndex] == 0; --topIndex)
            --destOperand.length;

        return 1;
    }
}
