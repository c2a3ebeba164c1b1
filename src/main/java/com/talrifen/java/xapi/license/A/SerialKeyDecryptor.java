/*
 * Decrypts a license's serial key with the SEED block cipher. Round keys come from
 * UserKeyGenerator, built from the license's own customer fields, and the decrypted 16-byte block
 * is passed on with the type and license for further handling.
 */
package com.talrifen.java.xapi.license.A;

import com.talrifen.java.xapi.license.License;

import kr.or.kisa.seed.Seed;

class SerialKeyDecryptor
{    
    static final byte BYTE_80 = 80;
    static final byte BYTE_32 = 32;
    static final byte BYTE_48 = 48;
    static final byte BYTE_64 = 64;
    static final byte BYTE_96 = 96;
    
    static final int INT_131 = 131;
    static final byte BYTE_0 = 0;
    static final byte BYTE_1 = 1;
    static final byte BYTE_2 = 2;
    static final byte BYTE_4 = 4;
    
    static final byte BYTE_1_2 = 1;
    static final byte BYTE_2_2 = 2;
    
    static final byte BYTE_1_3 = 1;
    static final byte BYTE_2_3 = 2;
    static final byte BYTE_4_2 = 4;
    static final byte BYTE_8 = 8;
    static final byte BYTE_16 = 16;
    static final byte BYTE_32_2 = 32;
    
    
    public SerialKeyDecryptor()
    {
    }
    
    public void decryptSerialKey(final int type, final License license)
    {
        // Only the three license types are accepted; any other value fails before any key material
        // is built.
        if (type != License.TYPE_SERVER && type != License.TYPE_CLIENT && type != License.TYPE_TOOL)
        {
            throw new IllegalArgumentException("Invalid type: " + type);
        }
        
        UserKeyGenerator userKeyGenerator = new UserKeyGenerator();
        
        // TYPE_CLIENT and TYPE_TOOL both use client round keys, so only servers use the IP-based
        // key. Missing name, IP or domain errors surface here, before the serial key itself is
        // checked.
        final int[] roundKeys = type == License.TYPE_SERVER ? userKeyGenerator.getServerRoundKeys(license) : userKeyGenerator.getClientRoundKeys(license);
        final String serialKey = license.getSerialKey();
        
        if (serialKey == null)
        {
            throw new IllegalArgumentException("No serial key specified");
        }
        
        final byte[] encBytes = new B().B(serialKey);
        // SEED works on 128-bit blocks, so exactly one 16-byte block is decrypted.
        final byte[] decBytes = new byte[16];

        Seed.SeedDecrypt(encBytes, roundKeys, decBytes);
        
        new G().A(type, license, decBytes);
    }
        

}
