/*
 * Checks the hand-written MD5, SHA-1 and RC4 against the JDK's MessageDigest and Cipher, the RSA
 * step on the client random against BigInteger, and the keys, MAC and key update of CryptoEngine
 * and CipherChannel against a rebuild from JDK primitives. All inputs come from one Random seeded
 * with 3, so every run sees the same bytes. CryptoEngine holds its keys in static fields, so
 * keys() reads them after runRounds and before the next derivation.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

/** The security primitives against the JDK, and the RDP keys against MS-RDPBCGR 5.3.5-5.3.7. */
public class SecurityTest
{
	/**
	 * A fixed seed makes a failure repeatable; the bytes a test gets still depend on which tests
	 * ran before it.
	 */
	static final Random RANDOM = new Random(3);

	static byte[] bytes(int n)
	{
		byte[] b = new byte[n];
		RANDOM.nextBytes(b);
		return b;
	}

	/**
	 * Hashes the parts as one message, in the order given.
	 */
	static byte[] hash(String algorithm, byte[]... parts) throws Exception
	{
		MessageDigest digest = MessageDigest.getInstance(algorithm);
		for (byte[] part : parts)
			digest.update(part);
		return digest.digest();
	}

	static byte[] rc4(byte[] key, byte[] data) throws Exception
	{
		// ARCFOUR is the JDK's name for RC4.
		Cipher rc4 = Cipher.getInstance("ARCFOUR");
		rc4.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "ARCFOUR"));
		return rc4.doFinal(data);
	}

	@Test
	public void digestsAndRc4MatchTheJdk() throws Exception
	{
		byte[] data = bytes(300);
		// Lengths 0 to 200 cover empty input and several crossings of the 64-byte block boundary.
		for (int length = 0; length <= 200; length++) {
			// MD5 in pieces of 12 bytes as CryptoEngine feeds it, SHA-1 in pieces of 7
			int[] md5 = new int[24];
			Md5Digest.init(md5);
			int[] sha1 = new int[24];
			Sha1Digest mixer = new Sha1Digest();
			mixer.reset(sha1);
			for (int ofs = 0; ofs < length; ofs += 12)
				Md5Digest.update(md5, data, ofs, Math.min(12, length - ofs));
			for (int ofs = 0; ofs < length; ofs += 7)
				mixer.update(sha1, data, ofs, Math.min(7, length - ofs));
			byte[] out = new byte[20];
			Md5Digest.finish(md5, out, 0);
			// MD5 fills only the first 16 of the 20 bytes.
			assertArrayEquals(hash("MD5", Arrays.copyOf(data, length)), Arrays.copyOf(out, 16));
			mixer.digest(sha1, out, 0);
			assertArrayEquals(hash("SHA-1", Arrays.copyOf(data, length)), out);
		}
		for (int keyLength = 8; keyLength <= 16; keyLength += 8) {
			byte[] key = bytes(keyLength), box = new byte[258], out = new byte[data.length];
			Rc4 rc4 = new Rc4();
			// The same box goes to every crypt call, so the keystream carries on across the 7-byte
			// pieces and must equal one JDK pass.
			rc4.keySchedule(box, key, 0, keyLength);
			for (int ofs = 0; ofs < data.length; ofs += 7)
				rc4.crypt(data, ofs, Math.min(7, data.length - ofs), out, ofs, box);
			assertArrayEquals(rc4(key, data), out);
		}
	}

	/** Two threads hashing their own messages into their own state arrays at the same time */
	@Test
	public void sha1InTwoThreadsAtOnce() throws Exception
	{
		// The barrier starts both threads together, so their 20000 rounds overlap; each counts the
		// digests that differ from the JDK's.
		CyclicBarrier start = new CyclicBarrier(2);
		Callable<Integer> task = () -> {
			byte[] data = bytes(100), expected = hash("SHA-1", data), out = new byte[20];
			int wrong = 0;
			start.await();
			for (int i = 0; i < 20000; i++) {
				int[] state = new int[24];
				Sha1Digest mixer = new Sha1Digest();
				mixer.reset(state);
				mixer.update(state, data, 0, data.length);
				mixer.digest(state, out, 0);
				if (!Arrays.equals(expected, out))
					wrong++;
			}
			return wrong;
		};
		ExecutorService two = Executors.newFixedThreadPool(2);
		try {
			for (Future<Integer> wrong : two.invokeAll(Arrays.asList(task, task)))
				assertEquals(0, (int) wrong.get());
		} finally {
			two.shutdown();
		}
	}

	/** The client random sent to the server: x^e mod n, little-endian in 64 bytes, over what is left from before. */
	@Test
	public void clientRandomEncryptionMatchesBigInteger() throws Exception
	{
		BigInteger modulus;
		// Only a product of exactly 512 bits is taken: toByteArray then gives 65 bytes with a
		// leading sign byte of 0, which copyOfRange(1, 65) drops to leave n big-endian in 64
		// bytes.
		do
			modulus = BigInteger.probablePrime(256, RANDOM).multiply(BigInteger.probablePrime(256, RANDOM));
		while (modulus.bitLength() != 512);
		byte[] n = Arrays.copyOfRange(modulus.toByteArray(), 1, 65), result = new byte[64];
		// The exponents alternate by i % 2: 65537 written big-endian, and the signing key
		// exponent.
		byte[][] exponents = {{0, 1, 0, 1}, DataTables.signingKeyExponent};
		// The loop runs until two results have at most 504 bits, that is, a zero top byte, since
		// result is reused without clearing and those high bytes must still come out as zero.
		for (int i = 0, shorter = 0; shorter < 2; i++) {
			byte[] random = bytes(32), exponent = exponents[i % 2];
			assertEquals(0, RdpClient.rsaExchange(random, 32, n, exponent, result, 64));
			BigInteger expected = new BigInteger(1, random).modPow(new BigInteger(1, exponent), modulus);
			if (expected.bitLength() <= 504)
				shorter++;
			byte[] little = new byte[64];
			// Least significant byte first; the loop stops at zero, so the high bytes stay 0.
			for (int j = 0; expected.signum() != 0; j++, expected = expected.shiftRight(8))
				little[j] = expected.byteValue();
			assertArrayEquals(little, result);
		}
	}

	@Test
	public void keys40Bit() throws Exception
	{
		keys(1, 8);
	}

	@Test
	public void keys128Bit() throws Exception
	{
		keys(2, 16);
	}

	static byte[] concat(byte[]... parts)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] part : parts)
			out.write(part, 0, part.length);
		return out.toByteArray();
	}

	/** SaltedHash(S, I) three times, with I = A, BB, CCC or X, YY, ZZZ (5.3.5.1) */
	static byte[] hashes(byte[] secret, char letter, byte[] client, byte[] server) throws Exception
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int i = 1; i <= 3; i++) {
			byte[] label = new byte[i];
			Arrays.fill(label, (byte) (letter + i - 1));
			out.write(hash("MD5", secret, hash("SHA-1", label, secret, client, server)));
		}
		return out.toByteArray();
	}

	/** 128 bits as they are, or 0xD1269E + Last40Bits(First64Bits(key)) for 40-bit (5.3.5.2) */
	static byte[] sized(byte[] key, int size)
	{
		// For 8 bytes the salt overwrites bytes 0-2, leaving the last 5 bytes (40 bits) of key
		// material.
		key = Arrays.copyOf(key, size);
		if (size == 8)
			System.arraycopy(new byte[] {(byte) 0xD1, 0x26, (byte) 0x9E}, 0, key, 0, 3);
		return key;
	}

	void keys(int method, int size) throws Exception
	{
		// Both randoms are 32 bytes; the first 24 of each make the pre-master secret.
		byte[] client = bytes(32), server = bytes(32);
		// as RdpClient.connect calls it (its parameter names are the other way round)
		CryptoEngine.runRounds(server, client, Arrays.copyOf(server, 24), Arrays.copyOf(client, 24), false, method);
		// Each hashes() call gives 3 × 16 = 48 bytes: the master secret from labels A, BB, CCC,
		// then the key blob from X, YY, ZZZ.
		byte[] master = hashes(concat(Arrays.copyOf(client, 24), Arrays.copyOf(server, 24)), 'A', client, server);
		byte[] blob = hashes(master, 'X', client, server);
		// Blob bytes 0-15 give the MAC key; 16-31 and 32-47, hashed with both randoms, give the
		// decrypt and encrypt keys, each cut to size.
		byte[] mac = sized(blob, size);
		byte[] decrypt = sized(hash("MD5", Arrays.copyOfRange(blob, 16, 32), client, server), size);
		byte[] encrypt = sized(hash("MD5", Arrays.copyOfRange(blob, 32, 48), client, server), size);
		assertEquals(size, CryptoEngine.decryptKey.size);
		assertArrayEquals(decrypt, Arrays.copyOf(CryptoEngine.decryptKey.data, size));
		assertArrayEquals(encrypt, Arrays.copyOf(CryptoEngine.encryptKey.data, size));

		// MAC (5.3.6.1) over data longer than a hash block
		byte[] data = bytes(150), signature = new byte[8];
		assertEquals(0, CryptoEngine.cryptChunk(data, 0, data.length, signature, 0, false));
		// The length is 4 bytes little-endian; 150 fits in the first.
		byte[] length = {(byte) data.length, 0, 0, 0};
		byte[] sha = hash("SHA-1", mac, DataTables.pad1, length, data);
		assertArrayEquals(Arrays.copyOf(hash("MD5", mac, DataTables.pad2, sha), 8), signature);

		// key update (5.3.7.1): the sending channel's packet 4097 goes with the new key
		CipherChannel send = new CipherChannel(2);
		send.setKey(CryptoEngine.encryptKey);
		// 4096 packets go with the original key, so the next one must trigger the update.
		for (int i = 0; i < 4096; i++)
			send.process(data, 0, 10, new byte[10], 0);
		// The temporary key is MD5(key, pad2, SHA-1(key, pad1, key)) cut to size, then
		// RC4-encrypted with itself and salted again for 40-bit.
		byte[] temp = Arrays.copyOf(hash("MD5", encrypt, DataTables.pad2, hash("SHA-1", encrypt, DataTables.pad1, encrypt)), size);
		byte[] updated = sized(rc4(temp, temp), size);
		byte[] out = new byte[data.length];
		send.process(data, 0, data.length, out, 0);
		// The new key starts a fresh RC4 stream, so one JDK pass over data must match.
		assertArrayEquals(rc4(updated, data), out);
	}
}
