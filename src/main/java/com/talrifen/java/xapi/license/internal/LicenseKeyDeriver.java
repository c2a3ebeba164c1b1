/*
 * Turns license fields into the 16-byte user key and the 32-entry round-key array used for SEED
 * decryption. A 32-byte buffer built from the customer name is folded to 8 bytes by foldKey, which
 * sums modular powers of the bytes using the two constant tables. A second 32-byte buffer, built
 * from the server address or from the customer domain, is folded the same way. The address or
 * domain half becomes bytes 0–7 of the user key and the name half becomes bytes 8–15. The
 * round-key methods then expand this user key with Seed.SeedRoundKey.
 */
package com.talrifen.java.xapi.license.internal;

import com.talrifen.java.xapi.license.License;

import kr.or.kisa.seed.Seed;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Derives the symmetric key used to decrypt the serial key
 * from the data in the license.
 */
class LicenseKeyDeriver {

    private Log log = LogFactory.getLog(getClass());

    /**
     * Exponent for each output position in foldKey, indexed by counter % count; only the first
     * count entries are used.
     */
    private static final int[] firstKeyTable =  {
        'a', 0xDD, 0xC1, 0x45, '{', 0xBE, 0xED, 0xD7 
    };

    /**
     * Modulus for the same output position, paired index by index with firstKeyTable.
     */
    private static final int[] secondKeyTable =  {
        '{', 0xBE, 0xED, 0xD7, 'a', 0xDD, 0xC1, 0x45 
    };

    public LicenseKeyDeriver() {
    }

    /**
     * Entry function for getting the server user key.
     */
    public byte[] getServerUserKey2(License license) {

        byte[] part1;
        byte[] part2;

        String name = license.getCustomerName();
        String address = license.getServerIpAddress();

        if (log.isTraceEnabled()) {
            log.trace(StringUtils.normalizeSpace("getServerUserKey(): name=" + name + ", ipAddress=" + address));
        }

        if (name == null) {
            throw new IllegalArgumentException("No name specified");
        }
        if (address == null) {
            throw new IllegalArgumentException("No ip address specified");
        }

        part1 = part2 = null;

        // UTF-16LE is a charset every JVM must support, so this catch only turns the checked
        // exception into an unchecked one.
        try {
            part1 = nameBytes(name);
        } catch (java.io.UnsupportedEncodingException ex) {
            throw new IllegalArgumentException(ex.getMessage());
        }

        // Versions 1.1 and 1.2 hash the address into 32 bytes; any other version, including a null
        // one, goes through ipAddressBytes.
        try {
            if ("1.1".equals(license.getLicenseVersion()) ||
                "1.2".equals(license.getLicenseVersion())) {
                part2 = hashAddress(address);
            }
            else {
                part2 = ipAddressBytes(address);
            } 
        } catch (java.io.UnsupportedEncodingException ex) {
            throw new IllegalArgumentException(ex.getMessage());
        }

        // Each 32-byte part shrinks to 8 bytes, so the two halves together give the 16 bytes SEED
        // expects as a user key.
        byte[] result1 = foldKey(part1, 8);
        byte[] result2 = foldKey(part2, 8);

        byte[] result = new byte[16];

        // Byte order matters: bytes 0–7 hold the folded address part and bytes 8–15 hold the
        // folded name part.
        System.arraycopy(result2, 0, result, 0, 8);
        System.arraycopy(result1, 0, result, 8, 8);

        return result;
    }

    /**
     * Entry function for getting the client user key.
     */
    public byte[] getClientUserKey2(License license) {

        byte[] part1;
        byte[] part2;

        String name = license.getCustomerName();
        String domain = license.getCustomerDomain();

        if (log.isTraceEnabled()) {
            log.trace(StringUtils.normalizeSpace("getClientUserKey(): name=" + name + ", domain=" + domain));
        }

        if (name == null) {
            throw new IllegalArgumentException("No name specified");
        }
        if (domain == null) {
            throw new IllegalArgumentException("No domain specified");
        }

        part1 = part2 = null;

        try {
            part1 = nameBytes(name);
        } catch (java.io.UnsupportedEncodingException ex) {
            throw new IllegalArgumentException(ex.getMessage());
        }

        try {
            part2 = domainBytes(domain);
        } catch (java.io.UnsupportedEncodingException ex) {
            throw new IllegalArgumentException(ex.getMessage());
        }

        // Same layout as the server key, with the domain part taking the address part's place in
        // bytes 0–7.
        byte[] result1 = foldKey(part1, 8);
        byte[] result2 = foldKey(part2, 8);

        byte[] result = new byte[16];

        System.arraycopy(result2, 0, result, 0, 8);
        System.arraycopy(result1, 0, result, 8, 8);

        return result;
    }

    /**
     * SEED expands the 16-byte user key into 32 round-key ints, which LicenseDecryptor passes to
     * Seed.SeedDecrypt.
     */
    public int[] getServerRoundKeys(License license) {
        byte[] userKey = getServerUserKey2(license);
        int[] roundKeys = new int[32];
        Seed.SeedRoundKey(roundKeys, userKey);
        return roundKeys;
    }

    public int[] getClientRoundKeys(License license) {
        byte[] userKey = getClientUserKey2(license);
        int[] roundKeys = new int[32];
        Seed.SeedRoundKey(roundKeys, userKey);
        return roundKeys;
    }

    /**
     * Square-and-multiply modular power with the byte read as unsigned. For example, modPow(3, 5,
     * 7): bit 1 gives result 3 and value 2; bit 0 gives value 4; bit 1 gives result 12 % 7 = 5,
     * which matches 243 % 7.
     */
    int modPow(byte plainText, int prime, int modulus) {
        int value = plainText & 0xFF;
        int exponent = prime;
        int result = 1;

        do {
            if (exponent == 0)  {
                break;
            }

            if ((exponent & 0x1) > 0) {
                result = (result * value) % modulus;
            }

            value = (value % modulus) * (value % modulus) % modulus;
            exponent >>= 1;
        } while(true);

        return result;
    }

    /**
     * Each pass adds four modular powers into output[counter % count]. With count 8, the 32 passes
     * visit each slot four times, so each output byte is the byte-truncated sum of 16 terms.
     * Indices wrap with % 32, so pass 31 reads key bytes 31, 0, 1 and 2. The key must hold at
     * least 32 bytes, and every caller here passes exactly 32.
     */
    byte[] foldKey(byte[] key, int byteCount) {
        byte[] output;
        // Clamps the length to 2..8 to stay within the 8-entry tables; for example, 12 becomes 8
        // and 1 becomes 2.
        int count = byteCount > 8? 8 : byteCount < 2? 2 : byteCount;
        int[] primes = firstKeyTable;
        int[] mods = secondKeyTable;
        int counter;
        output = new byte[count];
        for (counter = 0; counter < 32; ++counter) {
            // Compound assignment narrows the int sum back to a byte, so totals wrap modulo 256.
            output[counter%count] += modPow(key[(counter + 0)%32],
                                            primes[ (counter % count)],
                                            mods[ (counter % count)]);

            output[counter%count] += modPow(key[(counter + 1)%32],
                                            primes[ (counter % count)],
                                            mods[ (counter % count)]);

            output[counter%count] += modPow(key[(counter + 2)%32],
                                            primes[ (counter % count)],
                                            mods[ (counter % count)]);

            output[counter%count] +=  modPow(key[(counter + 3)%32],
                                            primes[ (counter % count)],
                                            mods[ (counter % count)]);
        }

        return  output;
    }

    /**
     * 32 bytes keeps the first 16 UTF-16 code units of the name; shorter names are zero-padded.
     */
    private byte[] nameBytes(String name) throws java.io.UnsupportedEncodingException {
        return toUtf16Padded(name, 32);
    }

    /**
     * Compresses the address's UTF-16LE bytes into 32 bytes. Short input is copied byte for byte.
     * Longer input is cut into consecutive chunks, and each chunk's non-zero bytes are hashed with
     * djb2Hash into one output byte.
     */
    private byte[] hashAddress(String address) throws java.io.UnsupportedEncodingException {

        byte[] input;
        int inputLen;

        byte[] output = new byte[32];
        byte[] temp = new byte[32];
        boolean skipLast = false;
        int inputIdx = 0;
        int charsPerByte = 0;

        // A negative size returns the full unpadded encoding, so the chunk size below can depend
        // on the real length.
        input = toUtf16Padded(address, -1);

        inputLen = address.length() * 2;
        // Below 32 input bytes (fewer than 16 characters) this is 1 and the bytes are copied;
        // 32–63 bytes gives 2, 64–95 gives 3, and so on.
        charsPerByte = (input.length / 32) + 1;
        skipLast = false;
        // When the chunk size is odd and above 1, odd positions start one byte earlier.
        if (charsPerByte > 1 && (charsPerByte & 0x1) > 0) {
            skipLast = true;
        }
        inputIdx = 0;
        // Example: a 20-character address gives 40 bytes and a chunk size of 2. The chunks then
        // end at 1, 3, 5, … 39, and the loop stops at byteAddr 20, leaving output[20..31] zero.
        for (int byteAddr = 0; byteAddr < 32; ++byteAddr) {
            int inputAddr = byteAddr * charsPerByte;
            if (inputAddr >= inputLen) {
                break;
            }

            if (charsPerByte < 2) {
                output[byteAddr] = input[inputAddr];
            } else {
                int len = 0;
                if (skipLast && (byteAddr & 0x1) > 0) {
                    inputAddr -= 1;
                }

                inputAddr += 1;

                // At the last output position, all remaining input joins the final chunk.
                if ((byteAddr + 1) == 32 && inputAddr < inputLen) {

                    inputAddr = inputLen;
                }

                // collect the non-zero bytes of this chunk as a zero-terminated string
                for (; inputIdx < inputAddr; ++inputIdx) {
                    if (input[inputIdx] != 0) {
                        temp[len++] = input[inputIdx];
                    }

                }

                // Terminates the chunk, because djb2Hash stops at the first zero byte.
                temp[len] = 0;
                // Compound assignment keeps only the low byte of the int hash; output starts
                // zeroed, so this stores that byte.
                output[byteAddr] += djb2Hash(temp);
                inputIdx = inputAddr;

            }

        }

        return output;
    }

    /**
     * Computes hash * 33 + c over unsigned bytes until a zero byte. For example, the single byte
     * 0x31 gives 5381 * 33 + 49 = 177622.
     */
    private int djb2Hash(byte[] str) {
        int hash = 5381;
        int idx = 0;
        int c = str[idx++] & 0xFF;
        while(c != 0) {
            hash = ((hash << 5) + hash) + c;
            c = str[idx++] & 0xFF;
        }
        return hash;
    }

    private byte[] ipAddressBytes(String address) throws java.io.UnsupportedEncodingException {
        byte[] input;
        int inputLen;
        byte[] output;
        byte[] temp;
        // A single address without a comma is used exactly like a name: UTF-16LE, padded or cut to
        // 32 bytes.
        if (address.indexOf(',') == -1) {
            return toUtf16Padded(address, 32) ;
        } else {
            inputLen = address.length();
            input = toUtf16Padded(address, -1) ;

            output = new byte[32];
            int charsPerByte = (input.length / 32) + 1;

            for (int idx = 0; idx < 32; ++idx) {
                int next = idx*charsPerByte;
                if (next > inputLen) {
                    break;
                }
                output[idx] = input[next];
            }

            temp = output;
        }

        byte[] result = temp;

        return  result;
    }

    private byte[] domainBytes(String domain) throws java.io.UnsupportedEncodingException {
        return toUtf16Padded(domain, 32);
    }

    /**
     * UTF-16LE without a byte-order mark gives two bytes per code unit, so "ab" becomes 61 00 62
     * 00. A negative size returns those bytes as they are; any other size truncates or zero-pads
     * them to exactly size bytes.
     */
    private byte[] toUtf16Padded(String input, int size) throws java.io.UnsupportedEncodingException {
        byte[] output = input.getBytes("UTF-16LE");

        int len = output.length;
        byte[] temp;
        if (size <  0) {
            temp = output;
        } else  if (len > size) {
            temp = new byte[size];
            System.arraycopy(output, 0, temp, 0, size);
        } else  if (len < size) {
            temp = new byte[ size];
            System.arraycopy(output, 0, temp, 0, len);
        } else {
            temp = output;
        }

        output = temp;
        return  output;
    }
}
