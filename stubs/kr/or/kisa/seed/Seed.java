package kr.or.kisa.seed;

import org.bouncycastle.crypto.engines.SEEDEngine;
import org.bouncycastle.crypto.params.KeyParameter;

/**
 * Stand-in for the SEED block cipher class (RFC 4269) that the license check calls. That class is
 * served by no package registry, so this one has only the two members the code calls, and does the
 * SEED decryption through BouncyCastle's SEEDEngine. It has no encrypt method, as nothing calls one.
 * SEEDEngine keeps its expanded round keys private, so the int[] that the callers pass around as
 * "round keys" is an opaque handle here: it holds the 16-byte user key in its first four ints.
 */
public class Seed {

	/**
	 * Stores the 16-byte user key, big-endian, in roundKey[0..3]; the callers never read it.
	 */
	public static void SeedRoundKey(int[] roundKey, byte[] userKey) {
		for (int i = 0; i < 4; i++) {
			roundKey[i] = (userKey[4 * i] & 0xFF) << 24 | (userKey[4 * i + 1] & 0xFF) << 16
					| (userKey[4 * i + 2] & 0xFF) << 8 | (userKey[4 * i + 3] & 0xFF);
		}
	}

	/**
	 * Decrypts the 16-byte block at input[0..15] into output[0..15] with the key held in roundKey.
	 */
	public static void SeedDecrypt(byte[] input, int[] roundKey, byte[] output) {
		byte[] userKey = new byte[16];
		for (int i = 0; i < 16; i++) {
			userKey[i] = (byte) (roundKey[i / 4] >>> (24 - 8 * (i % 4)));
		}
		SEEDEngine engine = new SEEDEngine();
		engine.init(false, new KeyParameter(userKey));
		engine.processBlock(input, 0, output, 0);
	}
}
