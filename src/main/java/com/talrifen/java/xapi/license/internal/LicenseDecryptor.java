package com.talrifen.java.xapi.license.internal;

import com.talrifen.java.xapi.license.License;

import kr.or.kisa.seed.Seed;

/**
 * Decrypts a serial key and passes the data on to the license decoder.
 */
class LicenseDecryptor {

    static final byte HIGH_MARK = 80;
    static final byte SPACE_CHAR = 0x20;
    static final byte ZERO_CHAR = '0';
    static final byte AT_CHAR = '@';
    static final byte BACKTICK_CHAR = '`';

    static final byte NONE = 0x00;
    static final byte ONE = 1;
    static final byte TWO = 2;
    static final byte FOUR = 4;

    static final byte ONE_BIT = 0x01;
    static final byte TWO_BIT = 0x02;

    static final byte ONE_FLAG = 0x01;
    static final byte TWO_FLAG = 0x02;
    static final byte FOUR_FLAG = 0x04;
    static final byte EIGHT_FLAG = 0x08;
    static final byte SIXTEEN_FLAG = 0x10;
    static final byte THIRTY_TWO_FLAG = 0x20;

    public LicenseDecryptor() {
    }

    /**
     * Start the license decryption. The type determines whether
     * the serial key is decrypted using the server or client id.
     */
    public void applyLicense(int keyType, License license) {

        if (keyType != 0 && keyType != 1 && keyType != 2) {
            throw new IllegalArgumentException("Invalid type: " + keyType);
        }

        int[] roundKeys;
        byte[] roundKeyBuffer;
        LicenseDecoder decoder;

        // Derive the round keys from the client/server id
        LicenseKeyDeriver lk = new LicenseKeyDeriver();
        
        // KISA SEED Algorithm round keys
        roundKeys = (keyType == 0) ? lk.getServerRoundKeys(license) :
                                     lk.getClientRoundKeys(license);

        String key = license.getSerialKey();
        if (key == null) {
            throw new IllegalArgumentException("No serial key specified");
        }

        // decode the serial key text into bytes
        KeyDecoder kd = new KeyDecoder();
        byte[] keyBytes = kd.decode(key);
        
        // final decrypted serial bytes
        roundKeyBuffer = new byte[16];
        // KISA SEED Algorithm decryption
        Seed.SeedDecrypt(keyBytes, roundKeys, roundKeyBuffer);
        

        // the roundKeyBuffer contains the contents of the license
        // now apply the decoder.
        decoder = new LicenseDecoder();
        decoder.decode(keyType, license, roundKeyBuffer);
    }

}
