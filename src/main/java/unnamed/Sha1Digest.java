/*
 * Computes a SHA-1 digest over a message fed in pieces, keeping everything except the per-block
 * working variables in an int[24] array owned by the caller. A caller runs reset on the array,
 * then any number of update calls, then digest, which writes 20 bytes and zeroes the whole array,
 * so the same array needs reset again before the next message. update packs incoming bytes
 * big-endian into the block words and calls transformBlock each time 64 bytes have gathered.
 * digest adds the padding and the bit count and runs the last one or two blocks. transformBlock
 * runs four stage methods in a fixed order, and they hand the working values to each other through
 * the class's static fields.
 */
package unnamed;

/**
 * SHA-1 over a caller-held int[24] state: words 0-15 buffer the current block,
 * 16-20 hold the digest, 21-22 the message length in bits (low, high) and
 * 23 the number of bytes buffered in the current block.
 */
public class Sha1Digest {
	/**
	 * Working variables of the compression steps, shared by every instance and thread because they
	 * are static; transformBlock holds the class's lock, so one block at a time uses them. roundOne loads five of them from the digest words, and each later stage
	 * continues from the values the previous one left, so they only hold meaningful data between
	 * the stage calls inside one transformBlock. Six names carry five values: each step stores its
	 * result in the name whose value the previous step consumed, so which name holds which value
	 * shifts by one per step.
	 */
	public static int workA;
	public static int workB;
	public static int workC;
	public static int workD;
	public static int workE;
	public static int workF;
	
	/**
	 * Runs the first 20 of the 80 compression steps on the block in state[0..15], starting from
	 * the digest words state[16..20]. Each step adds the next schedule word, the stage constant,
	 * the newest value rotated left by 5 and the choose function (c ^ d) & b ^ d, which takes each
	 * bit from c where b is 1 and from d where b is 0. It then rotates the value two places older
	 * right by 2.
	 */
	private static void roundOne (final int[] state) {
		workA = state[16];
    workB = state[17];
    workC = state[18];
    workD = state[19];
    workE = state[20];
    
    // The new value is the block word plus the oldest working value, the stage constant, rotl(a,5)
    // and the choose function. In x << 5 | x >> 27 & 31 the & 31 drops the copies of the sign bit
    // that Java's arithmetic >> shifts in, so only the top five bits wrap round. The & 0xFFFFFFFF
    // leaves an int unchanged.
    workF = state[0] + workE + 1518500249 + ((workA << 5 | workA >> 27 & 31) & 0xFFFFFFFF) + ((workC ^ workD) & workB ^ workD);
    // Rotates right by 2, the same as left by 30. The mask 1073741823 keeps only the 30 low bits
    // of the shifted value, clearing sign extension, and the two bits shifted out go back in at
    // the top. For workB = 3 this gives 0 | 3 << 30 = 0xC0000000.
    workB =  workB >> 2 & 1073741823 | (workB & 3) << 30 & 0xFFFFFFFF;
    // The first 16 steps read the block words state[0..15] in order, unchanged. Each result lands
    // in the name that the previous step freed.
    workE = state[1] + workD + 1518500249 + ((workF << 5 | workF >> 27 & 31) & 0xFFFFFFFF) + ((workB ^ workC) & workA ^ workC);
    workA = workA >> 2 & 1073741823 | (workA & 3) << 30 & 0xFFFFFFFF;
    workD = state[2] + workC + 1518500249 + ((workE << 5 | workE >> 27 & 31) & 0xFFFFFFFF) + ((workA ^ workB) & workF ^ workB);
    workF = workF >> 2 & 1073741823 | (workF & 3) << 30 & 0xFFFFFFFF;
    workC = state[3] + workB + 1518500249 + ((workD << 5 | workD >> 27 & 31) & 0xFFFFFFFF) + ((workF ^ workA) & workE ^ workA);
    workE = workE >> 2 & 1073741823 | (workE & 3) << 30 & 0xFFFFFFFF;
    workB = state[4] + workA + 1518500249 + ((workC << 5 | workC >> 27 & 31) & 0xFFFFFFFF) + ((workE ^ workF) & workD ^ workF);
    workD = workD >> 2 & 1073741823 | (workD & 3) << 30 & 0xFFFFFFFF;
    workA = state[5] + workF + 1518500249 + ((workB << 5 | workB >> 27 & 31) & 0xFFFFFFFF) + ((workD ^ workE) & workC ^ workE);
    workC = workC >> 2 & 1073741823 | (workC & 3) << 30 & 0xFFFFFFFF;
    workF = state[6] + workE + 1518500249 + ((workA << 5 | workA >> 27 & 31) & 0xFFFFFFFF) + ((workC ^ workD) & workB ^ workD);
    workB = workB >> 2 & 1073741823 | (workB & 3) << 30 & 0xFFFFFFFF;
    workE = state[7] + workD + 1518500249 + ((workF << 5 | workF >> 27 & 31) & 0xFFFFFFFF) + ((workB ^ workC) & workA ^ workC);
    workA = workA >> 2 & 1073741823 | (workA & 3) << 30 & 0xFFFFFFFF;
    workD = state[8] + workC + 1518500249 + ((workE << 5 | workE >> 27 & 31) & 0xFFFFFFFF) + ((workA ^ workB) & workF ^ workB);
    workF = workF >> 2 & 1073741823 | (workF & 3) << 30 & 0xFFFFFFFF;
    workC = state[9] + workB + 1518500249 + ((workD << 5 | workD >> 27 & 31) & 0xFFFFFFFF) + ((workF ^ workA) & workE ^ workA);
    workE = workE >> 2 & 1073741823 | (workE & 3) << 30 & 0xFFFFFFFF;
    workB = state[10] + workA + 1518500249 + ((workC << 5 | workC >> 27 & 31) & 0xFFFFFFFF) + ((workE ^ workF) & workD ^ workF);
    workD = workD >> 2 & 1073741823 | (workD & 3) << 30 & 0xFFFFFFFF;
    workA = state[11] + workF + 1518500249 + ((workB << 5 | workB >> 27 & 31) & 0xFFFFFFFF) + ((workD ^ workE) & workC ^ workE);
    workC = workC >> 2 & 1073741823 | (workC & 3) << 30 & 0xFFFFFFFF;
    workF = state[12] + workE + 1518500249 + ((workA << 5 | workA >> 27 & 31) & 0xFFFFFFFF) + ((workC ^ workD) & workB ^ workD);
    workB = workB >> 2 & 1073741823 | (workB & 3) << 30 & 0xFFFFFFFF;
    workE = state[13] + workD + 1518500249 + ((workF << 5 | workF >> 27 & 31) & 0xFFFFFFFF) + ((workB ^ workC) & workA ^ workC);
    workA = workA >> 2 & 1073741823 | (workA & 3) << 30 & 0xFFFFFFFF;
    workD = state[14] + workC + 1518500249 + ((workE << 5 | workE >> 27 & 31) & 0xFFFFFFFF) + ((workA ^ workB) & workF ^ workB);
    workF = workF >> 2 & 1073741823 | (workF & 3) << 30 & 0xFFFFFFFF;
    workC = state[15] + workB + 1518500249 + ((workD << 5 | workD >> 27 & 31) & 0xFFFFFFFF) + ((workF ^ workA) & workE ^ workA);
    workE = workE >> 2 & 1073741823 | (workE & 3) << 30 & 0xFFFFFFFF;
    // From step 16 the schedule word is built in place. The word 16 positions back is replaced by
    // the XOR of the words 3, 8, 14 and 16 back, rotated left by 1. For t = 16 these are slots 13,
    // 8, 2 and 0, so state[0..15] works as a ring of the last 16 schedule words and the input
    // block is overwritten.
    workB = state[0] ^ state[2] ^ state[8] ^ state[13];
    // Rotation left by 1; the & 1 keeps only the old top bit from the arithmetic shift.
    workB = workB << 1 | workB >> 31 & 1;
    state[0] = workB & 0xFFFFFFFF;
    // The new schedule word is stored before use so that later schedule steps read it. Here +=
    // adds the rest of the step sum onto the schedule word already held in workB.
    workB += workA + 1518500249 + ((workC << 5 | workC >> 27 & 31) & 0xFFFFFFFF) + ((workE ^ workF) & workD ^ workF);
    workD = workD >> 2 & 1073741823 | (workD & 3) << 30 & 0xFFFFFFFF;
    workA = state[1] ^ state[3] ^ state[9] ^ state[14];
    workA = workA << 1 | workA >> 31 & 1;
    state[1] = workA & 0xFFFFFFFF;
    workA += workF + 1518500249 + ((workB << 5 | workB >> 27 & 31) & 0xFFFFFFFF) + ((workD ^ workE) & workC ^ workE);
    workC = workC >> 2 & 1073741823 | (workC & 3) << 30 & 0xFFFFFFFF;
    workF = state[2] ^ state[4] ^ state[10] ^ state[15];
    workF = workF << 1 | workF >> 31 & 1;
    state[2] = workF & 0xFFFFFFFF;
    workF += workE + 1518500249 + ((workA << 5 | workA >> 27 & 31) & 0xFFFFFFFF) + ((workC ^ workD) & workB ^ workD);
    workB = workB >> 2 & 1073741823 | (workB & 3) << 30 & 0xFFFFFFFF;
    workE = state[3] ^ state[5] ^ state[11] ^ state[0];
    workE = workE << 1 | workE >> 31 & 1;
    state[3] = (workE & 0xFFFFFFFF);
    workE += workD + 1518500249 + ((workF << 5 | workF >> 27 & 31) & 0xFFFFFFFF) + ((workB ^ workC) & workA ^ workC);
    workA = workA >> 2 & 1073741823 | (workA & 3) << 30 & 0xFFFFFFFF;
	}
	
	/**
	 * Runs steps 20 to 39 with the same schedule and rotations as roundOne, but the step function
	 * is the XOR of the three middle values and a different stage constant is added. It reads the
	 * working fields exactly as roundOne left them, so it must run straight after roundOne on the
	 * same state.
	 */
	private static void roundTwo (final int[] state) {
    // Slot 4 holds the word 16 steps back. XOR with slots 6, 12 and 1 gives the next schedule
    // word, continuing the ring index pattern i, i+2, i+8, i+13 mod 16.
    workD = state[4] ^ state[6] ^ state[12] ^ state[1];
    workD = workD << 1 | workD >> 31 & 1;
    state[4] = workD & 0xFFFFFFFF;
    workD += workC + 1859775393 + ((workE << 5 | workE >> 27 & 31) & 0xFFFFFFFF) + (workF ^ workA ^ workB);
    workF = workF >> 2 & 1073741823 | (workF & 3) << 30 & 0xFFFFFFFF;
    workC = state[5] ^ state[7] ^ state[13] ^ state[2];
    workC = workC << 1 | workC >> 31 & 1;
    state[5] = workC & 0xFFFFFFFF;
    workC += workB + 1859775393 + ((workD << 5 | workD >> 27 & 31) & 0xFFFFFFFF) + (workE ^ workF ^ workA);
    workE = workE >> 2 & 1073741823 | (workE & 3) << 30 & 0xFFFFFFFF;
    workB = state[6] ^  state[8] ^ state[14] ^ state[3];
    workB = workB << 1 | workB >> 31 & 1;
    state[6] = workB & 0xFFFFFFFF;
    workB += workA + 1859775393 + ((workC << 5 | workC >> 27 & 31) & 0xFFFFFFFF) + (workD ^ workE ^ workF);
    workD = workD >> 2 & 1073741823 | (workD & 3) << 30 & 0xFFFFFFFF;
    workA = state[7] ^ state[9] ^ state[15] ^ state[4];
    workA = workA << 1 | workA >> 31 & 1;
    state[7] = workA & 0xFFFFFFFF;
    workA += workF + 1859775393 + ((workB << 5 | workB >> 27 & 31) & 0xFFFFFFFF) + (workC ^ workD ^ workE);
    workC = workC >> 2 & 1073741823 | (workC & 3) << 30 & 0xFFFFFFFF;
    workF = state[8] ^ state[10] ^ state[0] ^ state[5];
    workF = workF << 1 | workF >> 31 & 1;
    state[8] = workF & 0xFFFFFFFF;
    workF += workE + 1859775393 + ((workA << 5 | workA >> 27 & 31) & 0xFFFFFFFF) + (workB ^ workC ^ workD);
    workB = workB >> 2 & 1073741823 | (workB & 3) << 30 & 0xFFFFFFFF;
    workE = state[9] ^ state[11] ^ state[1] ^ state[6];
    workE = workE << 1 | workE >> 31 & 1;
    state[9] = workE & 0xFFFFFFFF;
    workE += workD + 1859775393 + ((workF << 5 | workF >> 27 & 31) & 0xFFFFFFFF) + (workA ^ workB ^ workC);
    workA = workA >> 2 & 1073741823 | (workA & 3) << 30 & 0xFFFFFFFF;
    workD = state[10] ^ state[12] ^ state[2] ^ state[7];
    workD = workD << 1 | workD >> 31 & 1;
    state[10] = workD & 0xFFFFFFFF;
    workD += workC + 1859775393 + ((workE << 5 | workE >> 27 & 31) & 0xFFFFFFFF) + (workF ^ workA ^ workB);
    workF = workF >> 2 & 1073741823 | (workF & 3) << 30 & 0xFFFFFFFF;
    workC = state[11] ^ state[13] ^ state[3] ^ state[8];
    workC = workC << 1 | workC >> 31 & 1;
    state[11] = workC & 0xFFFFFFFF;
    workC += workB + 1859775393 + ((workD << 5 | workD >> 27 & 31) & 0xFFFFFFFF) + (workE ^ workF ^ workA);
    workE = workE >> 2 & 1073741823 | (workE & 3) << 30 & 0xFFFFFFFF;
    workB = state[12] ^ state[14] ^ state[4] ^ state[9];
    workB = workB << 1 | workB >> 31 & 1;
    state[12] = workB & 0xFFFFFFFF;
    workB += workA + 1859775393 + ((workC << 5 | workC >> 27 & 31) & 0xFFFFFFFF) + (workD ^ workE ^ workF);
    workD = workD >> 2 & 1073741823 | (workD & 3) << 30 & 0xFFFFFFFF;
    workA = state[13] ^ state[15] ^ state[5] ^ state[10];
    workA = workA << 1 | workA >> 31 & 1;
    state[13] = workA & 0xFFFFFFFF;
    workA += workF + 1859775393 + ((workB << 5 | workB >> 27 & 31) & 0xFFFFFFFF) + (workC ^ workD ^ workE);
    workC = workC >> 2 & 1073741823 | (workC & 3) << 30 & 0xFFFFFFFF;
    workF = state[14] ^ state[0] ^ state[6] ^ state[11];
    workF = workF << 1 | workF >> 31 & 1;
    state[14] = workF & 0xFFFFFFFF;
    workF += workE + 1859775393 + ((workA << 5 | workA >> 27 & 31) & 0xFFFFFFFF) + (workB ^ workC ^ workD);
    workB = workB >> 2 & 1073741823 | (workB & 3) << 30 & 0xFFFFFFFF;
    workE = state[15] ^ state[1] ^ state[7] ^ state[12];
    workE = workE << 1 | workE >> 31 & 1;
    state[15] = workE & 0xFFFFFFFF;
    workE += workD + 1859775393 + ((workF << 5 | workF >> 27 & 31) & 0xFFFFFFFF) + (workA ^ workB ^ workC);
    workA = workA >> 2 & 1073741823 | (workA & 3) << 30 & 0xFFFFFFFF;
    workD = state[0] ^ state[2] ^ state[8] ^ state[13];
    workD = workD << 1 | workD >> 31 & 1;
    state[0] = workD & 0xFFFFFFFF;
    workD += workC + 1859775393 + ((workE << 5 | workE >> 27 & 31) & 0xFFFFFFFF) + (workF ^ workA ^ workB);
    workF = workF >> 2 & 1073741823 | (workF & 3) << 30 & 0xFFFFFFFF;
    workC = state[1] ^ state[3] ^ state[9] ^ state[14];
    workC = workC << 1 | workC >> 31 & 1;
    state[1] = workC & 0xFFFFFFFF;
    workC += workB + 1859775393 + ((workD << 5 | workD >> 27 & 31) & 0xFFFFFFFF) + (workE ^ workF ^ workA);
    workE = workE >> 2 & 1073741823 | (workE & 3) << 30 & 0xFFFFFFFF;
    workB = state[2] ^ state[4] ^ state[10] ^ state[15];
    workB = workB << 1 | workB >> 31 & 1;
    state[2] = workB & 0xFFFFFFFF;
    workB += workA + 1859775393 + ((workC << 5 | workC >> 27 & 31) & 0xFFFFFFFF) + (workD ^ workE ^ workF);
    workD = workD >> 2 & 1073741823 | (workD & 3) << 30 & 0xFFFFFFFF;
    workA = state[3] ^ state[5] ^ state[11] ^ state[0];
    workA = workA << 1 | workA >> 31 & 1;
    state[3] = workA & 0xFFFFFFFF;
    workA += workF + 1859775393 + ((workB << 5 | workB >> 27 & 31) & 0xFFFFFFFF) + (workC ^ workD ^ workE);
    workC = workC >> 2 & 1073741823 | (workC & 3) << 30 & 0xFFFFFFFF;
    workF = state[4] ^ state[6] ^ state[12] ^ state[1];
    workF = workF << 1 | workF >> 31 & 1;
    state[4] = workF & 0xFFFFFFFF;
    workF += workE + 1859775393 + ((workA << 5 | workA >> 27 & 31) & 0xFFFFFFFF) + (workB ^ workC ^ workD);
    workB = workB >> 2 & 1073741823 | (workB & 3) << 30 & 0xFFFFFFFF;
    workE = state[5] ^ state[7] ^ state[13] ^ state[2];
    workE = workE << 1 | workE >> 31 & 1;
    state[5] = workE & 0xFFFFFFFF;
    workE += workD + 1859775393 + ((workF << 5 | workF >> 27 & 31) & 0xFFFFFFFF) + (workA ^ workB ^ workC);
    workA = workA >> 2 & 1073741823 | (workA & 3) << 30 & 0xFFFFFFFF;
    workD = state[6] ^ state[8] ^ state[14] ^ state[3];
    workD = workD << 1 | workD >> 31 & 1;
    state[6] = workD & 0xFFFFFFFF;
    workD += workC + 1859775393 + ((workE << 5 | workE >> 27 & 31) & 0xFFFFFFFF) + (workF ^ workA ^ workB);
    workF = workF >> 2 & 1073741823 | (workF & 3) << 30 & 0xFFFFFFFF;
    workC = state[7] ^ state[9] ^ state[15] ^ state[4];
    workC = workC << 1 | workC >> 31 & 1;
    state[7] = workC & 0xFFFFFFFF;
    workC += workB + 1859775393 + ((workD << 5 | workD >> 27 & 31) & 0xFFFFFFFF) + (workE ^ workF ^ workA);
    workE = workE >> 2 & 1073741823 | (workE & 3) << 30 & 0xFFFFFFFF;
	}
	
	/**
	 * Runs steps 40 to 59 with the majority function d & e | (d | e) & f, which sets a bit
	 * wherever at least two of the three inputs have it, and the third stage constant. That
	 * constant is written as a negative int literal.
	 */
	private static void roundThree (final int[] state) {
    workB = state[8] ^ state[10] ^ state[0] ^ state[5];
    workB = workB << 1 | workB >> 31 & 1;
    state[8] = workB & 0xFFFFFFFF;
    // Adding the negative literal equals adding its unsigned 32-bit value, because int addition
    // wraps modulo 2^32.
    workB += workA-1894007588 + ((workC << 5 | workC >> 27 & 31) & 0xFFFFFFFF) + (workD & workE | (workD | workE) & workF);
    workD = workD >> 2 & 1073741823 | (workD & 3) << 30 & 0xFFFFFFFF;
    workA = state[9] ^ state[11] ^ state[1] ^ state[6];
    workA = workA << 1 | workA >> 31 & 1;
    state[9] = workA & 0xFFFFFFFF;
    workA += workF-1894007588 + ((workB << 5 | workB >> 27 & 31) & 0xFFFFFFFF) + (workC & workD | (workC | workD) & workE);
    workC = workC >> 2 & 1073741823 | (workC & 3) << 30 & 0xFFFFFFFF;
    workF = state[10] ^ state[12] ^ state[2] ^ state[7];
    workF = workF << 1 | workF >> 31 & 1;
    state[10] = workF & 0xFFFFFFFF;
    workF += workE-1894007588 + ((workA << 5 | workA >> 27 & 31) & 0xFFFFFFFF) + (workB & workC | (workB | workC) & workD);
    workB = workB >> 2 & 1073741823 | (workB & 3) << 30 & 0xFFFFFFFF;
    workE = state[11] ^ state[13] ^ state[3] ^ state[8];
    workE = workE << 1 | workE >> 31 & 1;
    state[11] = workE & 0xFFFFFFFF;
    workE += workD-1894007588 + ((workF << 5 | workF >> 27 & 31) & 0xFFFFFFFF) + (workA & workB | (workA | workB) & workC);
    workA = workA >> 2 & 1073741823 | (workA & 3) << 30 & 0xFFFFFFFF;
    workD = state[12] ^ state[14] ^ state[4] ^ state[9];
    workD = workD << 1 | workD >> 31 & 1;
    state[12] = workD & 0xFFFFFFFF;
    workD += workC-1894007588 + ((workE << 5 | workE >> 27 & 31) & 0xFFFFFFFF) + (workF & workA | (workF | workA) & workB);
    workF = workF >> 2 & 1073741823 | (workF & 3) << 30 & 0xFFFFFFFF;
    workC = state[13] ^ state[15] ^ state[5] ^ state[10];
    workC = workC << 1 | workC >> 31 & 1;
    state[13] = workC & 0xFFFFFFFF;
    workC += workB-1894007588 + ((workD << 5 | workD >> 27 & 31) & 0xFFFFFFFF) + (workE & workF | (workE | workF) & workA);
    workE = workE >> 2 & 1073741823 | (workE & 3) << 30 & 0xFFFFFFFF;
    workB = state[14] ^ state[0] ^ state[6] ^ state[11];
    workB = workB << 1 | workB >> 31 & 1;
    state[14] = workB & 0xFFFFFFFF;
    workB += workA-1894007588 + ((workC << 5 | workC >> 27 & 31) & 0xFFFFFFFF) + (workD & workE | (workD | workE) & workF);
    workD = workD >> 2 & 1073741823 | (workD & 3) << 30 & 0xFFFFFFFF;
    workA = state[15] ^ state[1] ^ state[7] ^ state[12];
    workA = workA << 1 | workA >> 31 & 1;
    state[15] = workA & 0xFFFFFFFF;
    workA += workF-1894007588 + ((workB << 5 | workB >> 27 & 31) & 0xFFFFFFFF) +(workC & workD | (workC | workD) & workE);
    workC = workC >> 2 & 1073741823 | (workC & 3) << 30 & 0xFFFFFFFF;
    workF = state[0] ^ state[2] ^ state[8] ^ state[13];
    workF = workF << 1 | workF >> 31 & 1;
    state[0] = workF & 0xFFFFFFFF;
    workF += workE-1894007588 + ((workA << 5 | workA >> 27 & 31) & 0xFFFFFFFF) + (workB & workC | (workB | workC) & workD);
    workB = workB >> 2 & 1073741823 | (workB & 3) << 30 & 0xFFFFFFFF;
    workE = state[1] ^ state[3] ^ state[9] ^ state[14];
    workE = workE << 1 | workE >> 31 & 1;
    state[1] = workE & 0xFFFFFFFF;
    workE += workD-1894007588 + ((workF << 5 | workF >> 27 & 31) & 0xFFFFFFFF) + (workA & workB | (workA | workB) & workC);
    workA = workA >> 2 & 1073741823 | (workA & 3) << 30 & 0xFFFFFFFF;
    workD = state[2] ^ state[4] ^ state[10] ^ state[15];
    workD = workD << 1 | workD >> 31 & 1;
    state[2] = workD & 0xFFFFFFFF;
    workD += workC-1894007588 + ((workE << 5 | workE >> 27 & 31) & 0xFFFFFFFF) + (workF & workA | (workF | workA) & workB);
    workF = workF >> 2 & 1073741823 | (workF & 3) << 30 & 0xFFFFFFFF;
    workC = state[3] ^ state[5] ^ state[11] ^ state[0];
    workC = workC << 1 | workC >> 31 & 1;
    state[3] = workC & 0xFFFFFFFF;
    workC += workB-1894007588 + ((workD << 5 | workD >> 27 & 31) & 0xFFFFFFFF) + (workE & workF | (workE | workF) & workA);
    workE = workE >> 2 & 1073741823 | (workE & 3) << 30 & 0xFFFFFFFF;
    workB = state[4] ^ state[6] ^ state[12] ^ state[1];
    workB = workB << 1 | workB >> 31 & 1;
    state[4] = workB & 0xFFFFFFFF;
    workB += workA -1894007588 + ((workC << 5 | workC >> 27 & 31) & 0xFFFFFFFF) + (workD & workE | (workD | workE) & workF);
    workD = workD >> 2 & 1073741823 | (workD & 3) << 30 & 0xFFFFFFFF;
    workA = state[5] ^ state[7] ^ state[13] ^ state[2];
    workA = workA << 1 | workA >> 31 & 1;
    state[5] = workA & 0xFFFFFFFF;
    workA += workF-1894007588 + ((workB << 5 | workB >>27&31) & 0xFFFFFFFF) +(workC & workD | (workC | workD) & workE);
    workC = workC >> 2 & 1073741823 | (workC & 3) << 30 & 0xFFFFFFFF;
    workF = state[6] ^ state[8] ^ state[14] ^ state[3];
    workF = workF << 1 | workF >> 31 & 1;
    state[6] = workF & 0xFFFFFFFF;
    workF += workE-1894007588 + ((workA << 5 | workA >> 27 & 31) & 0xFFFFFFFF) + (workB & workC | (workB | workC) & workD);
    workB = workB >> 2 & 1073741823 | (workB & 3) << 30 & 0xFFFFFFFF;
    workE = state[7] ^ state[9] ^ state[15] ^ state[4];
    workE = workE << 1 | workE >> 31 & 1;
    state[7] = workE & 0xFFFFFFFF;
    workE += workD-1894007588 + ((workF << 5 | workF >> 27 & 31) & 0xFFFFFFFF) + (workA & workB | (workA | workB) & workC);
    workA = workA >> 2 & 1073741823 | (workA & 3) << 30 & 0xFFFFFFFF;
    workD = state[8] ^ state[10] ^ state[0] ^ state[5];
    workD = workD << 1 | workD >> 31 & 1;
    state[8] = workD & 0xFFFFFFFF;
    workD += workC-1894007588 + ((workE << 5 | workE >> 27 & 31) & 0xFFFFFFFF) + (workF & workA | (workF | workA) & workB);
    workF = workF >> 2 & 1073741823 | (workF & 3) << 30 & 0xFFFFFFFF;
    workC = state[9] ^ state[11] ^ state[1] ^ state[6];
    workC = workC << 1 | workC >> 31 & 1;
    state[9] = workC & 0xFFFFFFFF;
    workC += workB-1894007588 + ((workD << 5 | workD >> 27&31) & 0xFFFFFFFF) + (workE & workF | (workE | workF) & workA);
    workE = workE >> 2 & 1073741823 | (workE & 3) << 30 & 0xFFFFFFFF;
    workB = state[10] ^ state[12] ^ state[2] ^ state[7];
    workB = workB << 1 | workB >> 31 & 1;
    state[10] = workB & 0xFFFFFFFF;
    workB += workA-1894007588 + ((workC << 5 | workC >>27&31) & 0xFFFFFFFF) + (workD & workE | (workD | workE) & workF);
    workD = workD >> 2 & 1073741823 | (workD & 3) << 30 & 0xFFFFFFFF;
    workA = state[11] ^ state[13] ^ state[3] ^ state[8];
    workA = workA << 1 | workA >> 31 & 1;
    state[11] = workA & 0xFFFFFFFF;
    workA += workF-1894007588 + ((workB << 5 | workB >> 27&31) & 0xFFFFFFFF) +(workC & workD | (workC | workD) & workE);
    workC = workC >> 2 & 1073741823 | (workC & 3) << 30 & 0xFFFFFFFF;
	}
	
	/**
	 * Runs steps 60 to 79 with XOR as the step function and the fourth constant, then folds the
	 * working values back into the digest words state[16..20].
	 */
	private static void roundFour (final int[] state) {
    workF = state[12] ^ state[14] ^state[4] ^ state[9];
    workF = workF << 1 | workF >>31&1;
    state[12] = workF & 0xFFFFFFFF;
    // This stage re-reads the freshly stored word from state[12] and assigns with = instead of +=.
    // The result is the same, because state[12] was just set from workF.
    workF = state[12] + workE-899497514 +((workA << 5 | workA >>27&31) & 0xFFFFFFFF) + (workB ^workC ^ workD);
    workB = workB >> 2 & 1073741823 | (workB & 3) << 30 & 0xFFFFFFFF;
    workE = state[13] ^ state[15] ^ state[5] ^ state[10];
    workE = workE << 1 | workE >> 31 & 1;
    state[13] = workE & 0xFFFFFFFF;
    workE = state[13] + workD-899497514 +((workF << 5 | workF >>27&31) & 0xFFFFFFFF) + (workA ^ workB ^ workC);
    workA = workA >> 2 & 1073741823 | (workA & 3) << 30 & 0xFFFFFFFF;
    workD = state[14] ^ state[0] ^ state[6] ^ state[11];
    workD = workD << 1 | workD >> 31 & 1;
    state[14] = workD & 0xFFFFFFFF;
    workD = state[14] + workC-899497514 +((workE << 5 | workE >>27&31) & 0xFFFFFFFF) + (workF ^ workA ^ workB);
    workF = workF >> 2 & 1073741823 | (workF & 3) << 30 & 0xFFFFFFFF;
    workC = state[15] ^ state[1] ^ state[7] ^ state[12];
    workC = workC << 1 | workC >> 31 & 1;
    state[15] = workC & 0xFFFFFFFF;
    workC = state[15] + workB-899497514 +((workD << 5 | workD >>27&31) & 0xFFFFFFFF) + (workE ^ workF ^ workA);
    workE = workE >> 2 & 1073741823 | (workE & 3) << 30 & 0xFFFFFFFF;
    workB = state[0] ^ state[2] ^ state[8] ^ state[13];
    workB = workB << 1 | workB >> 31 & 1;
    state[0] = workB & 0xFFFFFFFF;
    workB = state[0] + workA-899497514 +((workC << 5 | workC >>27&31) & 0xFFFFFFFF) + (workD ^ workE ^ workF);
    workD = workD >> 2 & 1073741823 | (workD & 3) << 30 & 0xFFFFFFFF;
    workA = state[1] ^ state[3] ^ state[9] ^ state[14];
    workA = workA << 1 | workA >> 31 & 1;
    state[1] = (workA & 0xFFFFFFFF);
    workA = state[1] + workF-899497514 +((workB << 5 | workB >>27&31) & 0xFFFFFFFF) + (workC ^ workD ^ workE);
    workC = workC >> 2 & 1073741823 | (workC & 3) << 30 & 0xFFFFFFFF;
    workF = state[2] ^ state[4] ^ state[10] ^ state[15];
    workF = workF << 1 | workF >> 31 & 1;
    state[2] = (workF & 0xFFFFFFFF);
    workF = state[2] + workE-899497514 +((workA << 5 | workA >>27&31) & 0xFFFFFFFF) + (workB ^ workC ^ workD);
    workB = workB >> 2 & 1073741823 | (workB & 3) << 30 & 0xFFFFFFFF;
    workE = state[3] ^ state[5] ^ state[11] ^ state[0];
    workE = workE << 1 | workE >> 31 & 1;
    state[3] = (workE & 0xFFFFFFFF);
    workE = state[3] + workD-899497514 +((workF << 5 | workF >>27&31) & 0xFFFFFFFF) + (workA ^ workB ^ workC);
    workA = workA >> 2 & 1073741823 | (workA & 3) << 30 & 0xFFFFFFFF;
    workD = state[4] ^ state[6] ^ state[12] ^ state[1];
    workD = workD << 1 | workD >> 31 & 1;
    state[4] = workD & 0xFFFFFFFF;
    workD = state[4] + workC-899497514 +((workE << 5 | workE >>27&31) & 0xFFFFFFFF) + (workF ^ workA ^ workB);
    workF = workF >> 2 & 1073741823 | (workF & 3) << 30 & 0xFFFFFFFF;
    workC = state[5] ^ state[7] ^ state[13] ^ state[2];
    workC = workC << 1 | workC >> 31 & 1;
    state[5] = workC & 0xFFFFFFFF;
    workC = state[5] + workB-899497514 +((workD << 5 | workD >>27&31) & 0xFFFFFFFF) + (workE ^ workF ^ workA);
    workE = workE >> 2 & 1073741823 | (workE & 3) << 30 & 0xFFFFFFFF;
    workB = state[6] ^ state[8] ^ state[14] ^ state[3];
    workB = workB << 1 | workB >> 31 & 1;
    state[6] = workB & 0xFFFFFFFF;
    workB = state[6] + workA-899497514 +((workC << 5 | workC >>27&31) & 0xFFFFFFFF) + (workD ^ workE ^ workF);
    workD = workD >> 2 & 1073741823 | (workD & 3) << 30 & 0xFFFFFFFF;
    workA = state[7] ^ state[9] ^ state[15] ^ state[4];
    workA = workA << 1 | workA >> 31 & 1;
    state[7] = workA & 0xFFFFFFFF;
    workA = state[7] + workF-899497514 +((workB << 5 | workB >>27&31) & 0xFFFFFFFF) +(workC ^ workD ^ workE);
    workC = workC >> 2 & 1073741823 | (workC & 3) << 30 & 0xFFFFFFFF;
    workF = state[8] ^ state[10] ^ state[0] ^ state[5];
    workF = workF << 1 | workF >> 31 & 1;
    state[8] = workF & 0xFFFFFFFF;
    workF = state[8] + workE-899497514 +((workA << 5 | workA >>27&31) & 0xFFFFFFFF) + (workB ^ workC ^ workD);
    workB = workB >> 2 & 1073741823 | (workB & 3) << 30 & 0xFFFFFFFF;
    workE = state[9] ^ state[11] ^ state[1] ^ state[6];
    workE = workE << 1 | workE >> 31 & 1;
    state[9] = workE & 0xFFFFFFFF;
    workE = state[9] + workD - 899497514 +((workF<<5|workF>>27&31) & 0xFFFFFFFF) + (workA ^ workB ^ workC);
    workA = workA >> 2 & 1073741823 | (workA & 3) << 30 & 0xFFFFFFFF;
    workD = state[10] ^ state[12] ^ state[2] ^ state[7];
    workD = workD << 1 | workD >> 31 & 1;
    state[10] = workD & 0xFFFFFFFF;
    workD = state[10] + workC-899497514 +((workE << 5 | workE >>27&31) & 0xFFFFFFFF) + (workF ^ workA ^ workB);
    workF = workF >> 2 & 1073741823 | (workF & 3) << 30 & 0xFFFFFFFF;
    workC = state[11] ^ state[13] ^ state[3] ^ state[8];
    workC = workC << 1 | workC >> 31 & 1;
    state[11] = workC & 0xFFFFFFFF;
    workC = state[11] + workB-899497514 +((workD << 5|workD >>27&31) & 0xFFFFFFFF) + (workE ^ workF ^ workA);
    workE = workE >> 2 & 1073741823 | (workE & 3) << 30 & 0xFFFFFFFF;
    workB = state[12] ^ state[14] ^ state[4] ^ state[9];
    workB = workB << 1 | workB >> 31 & 1;
    state[12] = workB & 0xFFFFFFFF;
    workB = state[12] + workA-899497514 +((workC << 5 | workC >>27&31) & 0xFFFFFFFF) + (workD ^ workE ^ workF);
    workD = workD >> 2 & 1073741823 | (workD & 3) << 30 & 0xFFFFFFFF;
    workA = state[13] ^ state[15] ^ state[5] ^ state[10];
    workA = workA << 1 | workA >> 31 & 1;
    state[13] = workA & 0xFFFFFFFF;
    workA = state[13] + workF-899497514 +((workB << 5 | workB >>27&31) & 0xFFFFFFFF) + (workC ^ workD ^ workE);
    workC = workC >> 2 & 1073741823 | (workC & 3) << 30 & 0xFFFFFFFF;
    workF = state[14] ^ state[0] ^ state[6] ^ state[11];
    workF = workF << 1 | workF >> 31 & 1;
    state[14] = workF & 0xFFFFFFFF;
    workF = state[14] + workE-899497514 +((workA << 5 | workA >>27&31) & 0xFFFFFFFF) + (workB ^ workC ^ workD);
    workB = workB >> 2 & 1073741823 | (workB & 3) << 30 & 0xFFFFFFFF;
    workE = state[15]^ state[1] ^ state[7] ^ state[12];
    workE = workE << 1 | workE >> 31 & 1;
    state[15] = workE & 0xFFFFFFFF;
    workE = state[15] + workD-899497514 +((workF << 5 | workF >>27&31) & 0xFFFFFFFF) + (workA ^ workB ^ workC);
    workA = workA >> 2 & 1073741823 | (workA & 3) << 30 & 0xFFFFFFFF;
    // After 80 steps the five values sit in workE, workF, workA, workB and workC, in that order,
    // because each step shifts them one name along. Each is added to its digest word with wrapping
    // int addition.
    state[16] = (state[16] + workE & 0xFFFFFFFF);
    state[17] = (state[17] + workF & 0xFFFFFFFF);
    state[18] = (state[18] + workA & 0xFFFFFFFF);
    state[19] = (state[19] + workB & 0xFFFFFFFF);
    state[20] = (state[20] + workC & 0xFFFFFFFF);
	}
	
	/**
	 * Compresses one 64-byte block held in state[0..15] into the digest words state[16..20]. The
	 * four stages must run in this order because each continues from the working fields the
	 * previous one left. Afterwards state[0..15] holds schedule words rather than the input block,
	 * so the block cannot be read back. It is synchronized because those fields are static.
	 */
	private static synchronized void transformBlock (final int[] state) {
		roundOne(state);
		roundTwo(state);
		roundThree(state);
		roundFour(state);
	}
	
	/**
	 * Loads the five SHA-1 starting words into state[16..20] and clears the bit count and the
	 * buffered-byte count. Words 0-15 are left untouched; with state[23] at 0 the next update or
	 * digest starts writing at word 0. The array must have at least 24 elements.
	 */
	public void reset (final int[] state) {
    state[16] = 1732584193;
    state[17] = -271733879;
    state[18] = -1732584194;
    state[19] = 271733878;
    state[20] = -1009589776;
    state[21] = 0;
    state[22] = 0;
    state[23] = 0;
	}

	/**
	 * Appends length bytes of data, starting at offset, to the message. It first adds the length
	 * in bits to the 64-bit counter. It then tops up any partly filled block, compresses every
	 * whole 64-byte block straight from data, and copies the remaining 0-63 bytes into
	 * state[0..15]. Bytes are packed big-endian: the first byte of each group of four goes to bits
	 * 24-31. data must hold at least offset + length bytes, or an ArrayIndexOutOfBoundsException
	 * is thrown.
	 */
	public void update(final int[] state, final byte[] data, int offset, int length) {
    // A zero length returns before anything changes, so the counters and the buffer stay as they
    // were.
    if(length == 0)
      return;

    // 64-bit message length in bits, low word in state[21], high word in state[22]
    int oldLowBits = state[21];
    // length << 3 is the byte count times 8. Bits shifted past bit 31 are lost here and added to
    // the high word below.
    int newLowBits = oldLowBits + (length << 3) & 0xFFFFFFFF;

    // Compares the unsigned top 16 bits of the new and old low words and counts a smaller new top
    // half as a carry. For example, old 0xFFFF0000 plus 0x00010000 gives 0, whose top half 0 is
    // below 0xFFFF, so the high word gains 1.
    if((newLowBits >> 16 & 0xffff) < (oldLowBits >> 16 & 0xffff))
      state[22]++;

    // Bits 29-31 of length are the part of length * 8 that does not fit in 32 bits. For length =
    // 536870912 (2^29) the low word gains 0 and this line adds 1.
    state[22] += length >> 29 & 7;
    state[21] = newLowBits;

    int pos = offset;

    if(state[23] != 0) {
      // complete the partially filled block first
      int buffered = (short) state[23] & 0x7f;
      // word is the block word holding the next free byte.
      int word = buffered >> 2;
      // byteInWord is how many bytes of that word are already used.
      int byteInWord = state[23] & 3;

      // The new bytes still leave the block short of 64, so they are only buffered and the method
      // returns without compressing.
      if(state[23] + length < 64) {
        state[23] += length;

        // All new bytes fit in the current word. Example: 5 bytes buffered and 2 new ones give
        // word 1 and byteInWord 1. The first byte goes to bits 16-23 and the second to bits 8-15,
        // and state[23] is now 7.
        if(byteInWord + length < 4) {
          // partial starts from the current word so that cases 1 and 2 keep the bytes already
          // buffered in it.
          int partial = state[word];
          // Cases fall through on purpose: entry is at the first free byte position, and each case
          // places one byte and stops when length runs out. Case 0 assigns instead of OR-ing,
          // because a word with no buffered bytes has nothing to keep. byteInWord 3 cannot reach
          // here, since 3 + length < 4 would need length 0.
          switch(byteInWord) {
          case 0:
              partial = (((short)data[pos++]&0xFF)<<8<<16);
              if (--length == 0)
                break;

          case 1:
              partial |= (((short)data[pos++]&0xFF)<<16);
              if(--length == 0)
                break;

          case 2:
              partial |= (((short)data[pos++]&0xFF)<<8)&0xFFFF;
          }
          state[word] = partial;
        } else {
          // state[23] was already raised by length, so filled is the buffered total after this
          // call. It fixes how many whole words and trailing bytes to write. Example: 5 buffered
          // plus 10 new gives 15. Word 1 takes 3 bytes, word 2 takes 4, and word 3 takes the last
          // 3 in its top three bytes.
          int filled = state[23] & 0xff;
          int filledTail = filled & 3;
          int filledWords = filled >> 2;

          int value = state[word];
          // Completes the current word: entry at byteInWord, then fall-through to case 3, fills
          // every remaining byte of it.
          switch(byteInWord) {
          case 0:
            value = (((short)data[pos++]&0xFF)<<8<<16);

          case 1:
            value |= (((short)data[pos++]&0xFF)<<16);

          case 2:
            value |= (((short)data[pos++]&0xFF)<<8)&0xFFFF;

          case 3:
            value |= ((short)data[pos++]&0xFF)&0xFFFF;
            break;
          }

          state[word++] = value;

          for( ; word < filledWords; word++) {
            // Reads four bytes big-endian. The (short) cast followed by & 0xFF turns each signed
            // byte into 0-255 before shifting, so negative bytes do not smear ones into the higher
            // positions.
            value = ((short)data[pos+3] & 0xFF) & 0xFFFF  | (((short)data[pos+2]&0xFF)<<8)&0xFFFF | (((short)data[pos+1]&0xFF)<<16) | (((short)data[pos]&0xFF)<<8<<16);
            pos += 4;

            state[word] = value;
          }

          // Trailing bytes go to the top of the next word and its low bytes stay 0. A later update
          // or digest relies on this when it ORs further bytes into the same word.
          if(filledTail != 0) {
            value = 0;

            switch(filledTail) {
            case 3:
              // Case 3 assigns, so the word starts from 0, then falls through so that cases 2 and
              // 1 add the earlier bytes above it.
              value = (((short)data[pos+2]&0xFF)<<8)&0xFFFF;

            case 2:
              value |= (((short)data[pos+1]&0xFF)<<16);

            case 1:
              value |= (((short)data[pos]&0xFF)<<8<<16);
            }

            state[word] = value;
          }
        }
        return;
      }

      // From here the block fills up: the current word is completed, the following words up to 15
      // are read whole, and the block is compressed.
      int value = state[word];
      switch(byteInWord) {
      case 0:
        value = (((short)data[pos++]&0xFF)<<8<<16);

      case 1:
          value |= (((short)data[pos++]&0xFF)<<16);

      case 2:
          value |= (((short)data[pos++]&0xFF)<<8)&0xFFFF;

      case 3:
          value |= ((short)data[pos++]&0xFF)&0xFFFF;
          break;
      }

      state[word++] = value;

      for( ; word < 16; word++) {
        value = ((short)data[pos+3]&0xFF)&0xFFFF | (int)(((short)data[pos+2]&0xFF)<<8)&0xFFFF | (((short)data[pos+1]&0xFF)<<16) | (((short)data[pos]&0xFF)<<8<<16);
          pos += 4;

        state[word] = value;
      }

      // state[23] still holds the count from before this call, so 64 - state[23] is how many of
      // the new bytes went into the block. Example: 60 buffered and 10 new bytes put 4 into word
      // 15, leaving length 6 for the loops below.
      length -= 64 - state[23];
      transformBlock(state);
      // Cleared after the transform so that the tail code below starts writing at word 0.
      state[23] = 0;
    }

    // Whole blocks are copied straight from data into state[0..15] and compressed at once, without
    // passing through state[23].
    for( ; length >= 64; length -= 64) {
      int index = 0;
      // Four iterations of four unrolled reads fill words 0 to 15 in order.
      for(int remaining = 4; remaining != 0; remaining--) {
        int value = ((short)data[pos+3]&0xFF)&0xFFFF | (int)(((short)data[pos+2]&0xFF)<<8)&0xFFFF | (((short)data[pos+1]&0xFF)<<16) | (((short)data[pos]&0xFF)<<8<<16);
          pos += 4;

        state[index++] = value;
        value = ((short)data[pos+3]&0xFF)&0xFFFF | (int)(((short)data[pos+2]&0xFF)<<8)&0xFFFF | (((short)data[pos+1]&0xFF)<<16) | (((short)data[pos]&0xFF)<<8<<16);
          pos += 4;

        state[index++] = value;
        value = ((short)data[pos+3]&0xFF)&0xFFFF | (int)(((short)data[pos+2]&0xFF)<<8)&0xFFFF | (((short)data[pos+1]&0xFF)<<16) | (((short)data[pos]&0xFF)<<8<<16);
          pos += 4;

        state[index++] = value;
        value = ((short)data[pos+3]&0xFF)&0xFFFF | (int)(((short)data[pos+2]&0xFF)<<8)&0xFFFF | (((short)data[pos+1]&0xFF)<<16) | (((short)data[pos]&0xFF)<<8<<16);
          pos += 4;

        state[index++] = value;
      }

      // Compressing overwrites state[0..15] with schedule words; the next block or the tail
      // replaces them.
      transformBlock(state);
    }
    // buffer the remaining bytes for the next call
    state[23] = (length & 0xFF);

    // length is now below 64. For 6 bytes left, one whole word goes to state[0] and two bytes go
    // to the top of state[1], and state[23] is 6.
    int tailWords = length >> 2;
    int tailBytes = length & 3;

    int word;
    for(word = 0; word < tailWords; word++) {
      int value = ((short)data[pos+3]&0xFF)&0xFFFF | (int)(((short)data[pos+2]&0xFF)<<8)&0xFFFF | (((short)data[pos+1]&0xFF)<<16) | (((short)data[pos]&0xFF)<<8<<16);
        pos += 4;
      state[word] = value;
    }

    if(tailBytes != 0) {
      int value = 0;
      // Same fall-through packing as in the partial branch: the last byte read goes lowest, and
      // the unused low bytes stay 0.
      switch(tailBytes) {
      case 3:
        value = (int)(((short)data[pos+2]&0xFF)<<8)&0xFFFF;

      case 2:
        value |= (((short)data[pos+1]&0xFF)<<16);

      case 1:
        value |= (((short)data[pos]&0xFF)<<8<<16);
      }

      state[word] = value;
    }
	}

	/**
	 * Finishes the message. It appends the 0x80 byte and zero padding after the buffered bytes,
	 * stores the 64-bit bit count in words 14 and 15, and compresses. It then writes the five
	 * digest words as 20 big-endian bytes to data[offset..offset+19]. The whole state array is
	 * zeroed afterwards, so it must be reset before reuse.
	 */
	public void digest(final int[] state, final byte[] data, final int offset) {
    // Only pad[0] is nonzero (-128 is the byte 0x80), so each case below puts a single 0x80 byte
    // at the first free byte position of the current word.
    byte[] pad = new byte[] {-128,0,0,0};
    int buffered = state[23];

    int word = buffered >> 2;

    int value = state[word];
    // Example: 5 bytes buffered gives word 1 and case 1, which puts 0x80 in bits 16-23, right
    // after the buffered byte. An empty message gives word 0 and case 0, so word 0 becomes
    // 0x80000000 and the rest of the block holds only zeros and the length.
    switch(buffered&3) {
    case 0:
      // Case 0 assigns, so any old contents of a word with no buffered bytes are replaced.
      value = ((short)pad[3]&0xFF)&0xFFFF | (int)(((short)pad[2]&0xFF)<<8)&0xFFFF | (((short)pad[1]&0xFF)<<16) | (((short)pad[0]&0xFF)<<8<<16);
      break;

    case 1:
        value |= ((short)pad[2]&0xFF)&0xFFFF | (int)(((short)pad[1]&0xFF)<<8)&0xFFFF | (((short)pad[0]&0xFF)<<16);
      break;

    case 2:
        value |= ((short)pad[1]&0xFF)&0xFFFF | (int)(((short)pad[0]&0xFF)<<8)&0xFFFF;
      break;

    case 3:
        value |= (((short)pad[0]&0xFF)&0xFFFF);
      break;

    default:
        break;
    }

    // word now points past the padding byte. Every word after it up to the length must be zero.
    state[word++] = value;

    // no room left for the length words: pad out and process an extra block
    if(state[23] >= 56) {
      // With 56 to 63 buffered bytes the padding byte lands in word 14 or 15, where the length
      // must go. The remaining words are zeroed, and word = 0 makes the next block all zeros apart
      // from the length.
      for(; word < 16; word++)
        state[word] = 0;

      // This compression takes the padded data block; the length goes into a second block.
      transformBlock(state);
      word = 0;
    }

    // Zeroes from the first word after the padding, or from word 0 after an extra block. With 55
    // buffered bytes the pad fills word 13, so this loop does nothing.
    for( ; word < 14; word++)
      state[word] = 0;

    // The high word of the bit count goes first, so words 14 and 15 form a big-endian 64-bit
    // length.
    state[14] = state[22];
    state[15] = state[21];

    // Compresses the final block; state[16..20] now holds the digest.
    transformBlock(state);

    // Each digest word is written high byte first. & ~0 keeps all bits, and the (byte) cast keeps
    // the low eight.
    data[offset + 3] = (byte)(state[16]& ~0);
    data[offset + 2] = (byte)((state[16] >> 8)& ~0);
    data[offset + 1] = (byte)((state[16] >> 16)& ~0);
    data[offset] = (byte)((state[16] >> 24)& ~0);

    data[offset + 4 + 3] = (byte)(state[17]& ~0);
    data[offset + 4 + 2] = (byte)((state[17] >> 8)& ~0);
    data[offset + 4 + 1] = (byte)((state[17] >> 16)& ~0);
    data[offset + 4] = (byte)((state[17] >> 24)& ~0);

    data[offset + 8 + 3] = (byte)(state[18]& ~0);
    data[offset + 8 + 2] = (byte)((state[18] >> 8)& ~0);
    data[offset + 8 + 1] = (byte)((state[18] >> 16)& ~0);
    data[offset + 8] = (byte)((state[18] >> 24)& ~0);

    data[offset + 12 + 3] = (byte)(state[19]& ~0);
    data[offset + 12 + 2] = (byte)((state[19] >> 8)& ~0);
    data[offset + 12 + 1] = (byte)((state[19] >> 16)& ~0);
    data[offset + 12] = (byte)((state[19] >> 24)& ~0);

    data[offset + 16 + 3] = (byte)(state[20]& ~0);
    data[offset + 16 + 2] = (byte)((state[20] >> 8)& ~0);
    data[offset + 16 + 1] = (byte)((state[20] >> 16)& ~0);
    data[offset + 16] = (byte)((state[20] >> 24)& ~0);

    // Clears all 24 words after the output has been copied out, so neither the digest nor any
    // message bytes remain in the caller's array.
    int index = 0;
    do {
      state[index] = 0;
    } while(++index < 24);
	}
}
