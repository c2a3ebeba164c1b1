/*
 * Verifies a license's serial key: the key text is turned into bytes by SerialKeyCodec, decrypted
 * with SEED under round keys derived from the license, and the resulting 16-byte block is passed
 * to LicenseDecoder together with the type.
 */
package com.talrifen.java.xapi.license.check;

import com.talrifen.java.xapi.license.License;

import kr.or.kisa.seed.Seed;

class LicenseKeyVerifier {

	// --- Constants ---

	static final byte MARK_LICENSE =		(byte)0x50;
	static final byte MARK_BASE =			(byte)0x20;
	static final byte MARK_JAVA =			(byte)0x30;
	static final byte MARK_GAMMA =			(byte)0x40;
	static final byte MARK_QUANTUM =		(byte)0x60;

	static final byte MODE_NONE =			(byte)0x00;
	static final byte MODE_ONE =			(byte)0x01;
	static final byte MODE_TWO =			(byte)0x02;

	static final byte FLAG_MASK_4 =			(byte)0x04;
	static final byte FLAG_ONE =			(byte)0x01;
	static final byte FLAG_TWO =			(byte)0x02;

	static final byte BIT_ONE =				(byte)0x1;
	static final byte BIT_TWO =				(byte)0x2;
	static final byte BIT_FOUR =			(byte)0x4;
	static final byte BIT_EIGHT =			(byte)0x8;
	static final byte BIT_SIXTEEN =			(byte)0x10;
	static final byte BIT_THIRTYTWO =		(byte)0x20;

	// --- Public methods ---

	/**
	 * Constructor.
	 */
	public LicenseKeyVerifier() {

		// empty

	}

	/**
	 * Verify license.
	 * @param type
	 * 	License type.
	 * @param license
	 * 	License object.
	 */
	public void verifyLicense(int type, License license) {

		// Only types 0, 1 and 2 pass, and the check runs before any round keys are generated.
		if (type != 0 &&
			type != 1 &&
			type != 2) {
			throw new IllegalArgumentException("Invalid type: "+ type);
		}

		// Generate round keys (type 0 uses server keys)
		LicenseKeyGenerator keyGen = new LicenseKeyGenerator();
		// Types 1 and 2 both take the client round keys.
		int[] rk = (type == 0)?
			keyGen.getServerRoundKeys(license) :
			keyGen.getClientRoundKeys(license);

		// Verify properties
		String serialKey = license.getSerialKey();
		// Round keys are already derived at this point, so key generation runs even when the
		// serial key turns out to be missing.
		if (serialKey == null) {
			throw new IllegalArgumentException("No serial key specified");
		}
		SerialKeyCodec codec = new SerialKeyCodec();
		byte[] encoded = codec.decodeKey(serialKey);
		// SEED works on 128-bit blocks, so a single block is decrypted into this buffer.
		byte[] decoded = new byte[16];
		Seed.SeedDecrypt(encoded, rk, decoded);
		LicenseDecoder decoder = new LicenseDecoder();
		decoder.decode(type, license, decoded);

	}

}
