package com.talrifen.java.xapi.license.check;

import com.talrifen.java.xapi.license.License;

import java.io.UnsupportedEncodingException;

import kr.or.kisa.seed.Seed;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Class generating License keys from license information
 * <br/><br/>
 * License 정보를 기반으로 encode/decode key를 생성하는 클래스<br/>
 *
 */
class LicenseKeyGenerator {
    /** Logger */
    private Log log = LogFactory.getLog(LicenseKeyGenerator.class);

    /**  Define hash reverse exponents  */
    private static final int[] exponents = { 97, 221, 193, 69, 123, 190, 237, 215 };

    /** for Decryption : Define hash moduli      */
    private static final int[] moduli     = { 123, 190, 237, 215, 97, 221, 193, 69 };

    public LicenseKeyGenerator() {
    }

    /**
     * Generate encode key through server information
     * <br/><br/>
     * Server 정보를 통해 encode key 생성
     *
     * @param customer license information (Service Container)
     * @return byte[]
     */
    public byte[] getServerUserKey2(License customer) {
        String name = customer.getCustomerName();
        String ipAddress = customer.getServerIpAddress();
        if (log.isTraceEnabled()) {
            log.trace(StringUtils.normalizeSpace(
                    "getServerUserKey(): name="+name+", ipAddress="+ipAddress));
        }

        if (name == null) {
            throw new IllegalArgumentException("No name specified");
        }
        if (ipAddress == null) {
            throw new IllegalArgumentException("No ip address specified");
        }

        byte[] nameBytes, domainBytes = null, nameHash, ipHash;

        // Only name
        try {
            nameBytes = toKeyBytes(name);
        } catch (UnsupportedEncodingException e) {
            throw new IllegalArgumentException(e.getMessage());
        }

        try {
            if ("1.1".equals(customer.getLicenseVersion()) || "1.2".equals(customer.getLicenseVersion())) {
                // 1.1(1.2)
                // The IP list is hashed chunk by chunk
                domainBytes = computeChunkHashes(ipAddress);
            } else  {
                // Other versions: the UTF-16LE bytes of the IP list, 32 bytes long
                domainBytes = encodeIpAddress(ipAddress);
            }
        } catch (UnsupportedEncodingException e) {
            throw new IllegalArgumentException(e.getMessage());
        }

        nameHash = compressBytes(nameBytes, 8);
        ipHash = compressBytes(domainBytes, 8);

        byte[] userKey = new byte[16];

        // IP hash first, then name hash
        System.arraycopy(ipHash, 0, userKey, 0, 8);
        System.arraycopy(nameHash, 0, userKey, 8, 8);

        return userKey;
    }

    /**
     * Generate encode key through client domain information
     * <br/><br/>
     * CLient Domain 정보를 통해 encode key 생성
     *
     * @param customer   license information
     * @return byte[]
     */
    public byte[] getClientUserKey2(License customer) {
        String name = customer.getCustomerName();
        String domain = customer.getCustomerDomain();
        if (log.isTraceEnabled()) {
            log.trace(StringUtils.normalizeSpace(
                    "getClientUserKey(): name="+name+", domain="+domain));
        }

        if (name == null) {
            throw new IllegalArgumentException("No name specified");
        }
        if (domain == null) {
            throw new IllegalArgumentException("No domain specified");
        }

        byte[] nameBytes = null, domainBytes, nameHash, ipHash;

        // Only name
        try {
            nameBytes = toKeyBytes(name);
        } catch (UnsupportedEncodingException e) {
            throw new IllegalArgumentException(e.getMessage());
        }

        try {
            domainBytes = encodeDomain(domain);
        } catch (UnsupportedEncodingException e) {
            throw new IllegalArgumentException(e.getMessage());
        }

        nameHash = compressBytes(nameBytes, 8);
        ipHash = compressBytes(domainBytes, 8);

        byte[] userKey = new byte[16];
        // Domain hash first, then name hash
        System.arraycopy(ipHash, 0, userKey, 0, 8);
        System.arraycopy(nameHash, 0, userKey, 8, 8);

        return userKey;
    }

    /**
     * Generate round key through server information
     * <br/><br/>
     * Server 정보를 통해 round key 생성
     *
     * @param customer  License information
     * @return int[]
     */
    public int[] getServerRoundKeys(License customer) {

        byte[] userKey = getServerUserKey2(customer);
        // To encrypt the info, SEED encryption is transformed into a binary the Serial Key
        int[] encRoundKeys = new int[32];
        // key expand for encryption : roundKeys return value
        Seed.SeedRoundKey(encRoundKeys, userKey);

        return encRoundKeys;
    }

    /**
     * Generate round key through client domain information
     * <br/><br/>
     * CLient Domain 정보를 통해 round key 생성
     *
     * @param customer   License information
     * @return int[]
     */
    public int[] getClientRoundKeys(License customer) {

        byte[] userKey = getClientUserKey2(customer);
        // To encrypt the info, SEED encryption is transformed into a binary the Serial Key
        int[] encRoundKeys = new int[32];
        // key expand for encryption : roundKeys return value
        Seed.SeedRoundKey(encRoundKeys, userKey);

        return encRoundKeys;
    }

    /**
     * Pow Operation.
     * <br/><br/>
     *
     * Modular exponentiation of the unsigned byte value: base^exp mod m.
     *
     * @param base  byte taken as unsigned value
     * @param exp   exponent
     * @param m     modulus
     * @return      base^exp mod m
     */
    int modPow(byte base, int exp, int m) {
        int result = 1;
        int a = 0xFF & base;
        while (exp != 0) {
            if ((exp & 1) > 0) {
                result = result * a % m;
            }
            a = a % m * (a % m) % m;
            exp >>= 1;
        }
        return result;
    }

    /**
     * To Compression 32byte (Max Encode byte) array to e.g. 8byte
     * <br/><br/>
     *
     * @param digest    The encripted byte of License info
     * @param size      the many of byte array
     * @return          the byte of Array
     */
    byte[] compressBytes(byte[] digest, int size) {
        if (size > 8) {
            size = 8;
        } else if (size < 2) {
            size = 2;
        }
        byte[] juice = new byte[size];

        int[] exp = exponents;
        int[] mod = moduli;

        int len = 32;
        for (int i = 0;i < len;i++) {
            int k = i % size;
            juice[k] += modPow(digest[(i + 0) % len], exp[k], mod[k]);
            juice[k] += modPow(digest[(i + 1) % len], exp[k], mod[k]);
            juice[k] += modPow(digest[(i + 2) % len], exp[k], mod[k]);
            juice[k] += modPow(digest[(i + 3) % len], exp[k], mod[k]);
        }

        return juice;
    }

    /**
     * license feature by encoding byte array
     * <br/><br/>
     *
     * @param s String
     * @return   the byte of Array
     * @throws UnsupportedEncodingException UTF-16LE encoding exceptio
     */
    private byte[] toKeyBytes(String s) throws UnsupportedEncodingException {
        return encodeUtf16(s, 32);
    }

    /**
     * Divide into 32 pieces and hash to Decrease the byte length
     * <br/><br/>
     *
     * It is compressed to 32 bytes to fit into the input buffer.
     *
     * @param s   String
     * @return    the byte of Array
     * @throws UnsupportedEncodingException UTF-16LE encoding exceptio
     */
    private byte[] computeChunkHashes(String s) throws UnsupportedEncodingException {
        byte[] digest = encodeUtf16(s, -1); // Value with UTF-16 encoding applied

        int stop = s.length() * 2;

        int total = 32;
        int len = digest.length;
        int chunkSize = len / total + 1;
        int oddSkip = chunkSize > 1 && (chunkSize & 1) > 0 ? 1 : 0;

        byte chunk[] = new byte[total];
        byte buffer[] = new byte[total];

        // Buffer that hashes data
        int index = 0;
        for (int bufferIndex = 0; bufferIndex < total; bufferIndex++) {
            int limit = bufferIndex * chunkSize;
                if (limit >= stop) {
                break;
            }

            if (chunkSize < 2) {
                    buffer[bufferIndex] = digest[limit];
                } else {
                int end = bufferIndex * chunkSize;

                int chunkIndex = 0;

                if (oddSkip != 0 && (bufferIndex & 1) > 0) {
                    --end;
                }

                end++;
                if (bufferIndex + 1 == total && end < stop) {
                    end = stop;
                }

                while (index < end) {
                    if (digest[index] != 0) {
                        chunk[chunkIndex++] = digest[index];
                    }
                    index++;
                }
                chunk[chunkIndex]   = 0;

                int hashValue = djb2Hash(chunk);
                buffer[bufferIndex] += hashValue;
                index = end;
            }
        }

        return buffer;
    }

    /**
     * Method by hashing bytes
     * <br/><br/>
     * @param chunk byte array
     * @return      hash value
     */
    private int djb2Hash(byte chunk[]) {
        int hash = 5381;
        int index = 0;

        int c = (0xFF & chunk[index++]);
        while (c != 0) {
            hash = ((hash << 5) + hash) + c;
            c = (0xFF & chunk[index++]);
        }

        return hash;
    }

    /**
     * By processing the server information by encoding the IP, their value by using
     * <br/><br/>
     * 서버정보에 해당하는 IP를 인코딩하여 처리하여 그값을 이용한다.
     *
     * @param s License information(String) for Server
     * @return byte[]
     * @throws UnsupportedEncodingException UTF-16LE encoding exceptio
     */

    private byte[] encodeIpAddress(String s) throws UnsupportedEncodingException {
        if (s.indexOf(',') == -1) {
            // Only one IP
            return encodeUtf16(s, 32);
        }

        int len = s.length();
        byte[] digest = encodeUtf16(s, -1);
        int limit = digest.length/32 + 1;
        byte buffer[] = new byte[32];
        for (int i = 0; i < buffer.length; i++) {
            int index = i * limit;
            if (index > len) {
                break;
            }
            buffer[i] = digest[index];
        }

        return buffer;
    }

    /**
     * By processing the domain server information by encoding the hash using the results
     * <br/><br/>
     * Client의 도메인정보를 인코딩하여 해시하여 그 결과를 이용한다.
     *

     * @param s Client License information (String) for Domain
     * @return byte[]
     * @throws UnsupportedEncodingException UTF-16LE encoding exceptio
     */

    private byte[] encodeDomain(String s) throws UnsupportedEncodingException {
        return encodeUtf16(s, 32);
    }

    /**
     * String Encoder UTF-16LE
     * <br/><br/>
     *
     * Encode by extracting chunksize array
     *
     * @param s  String Encoding Target
     * @param chunkSize  byte Array size
     * @return byte[]
     * @throws UnsupportedEncodingException UTF-16LE encoding exception
     */
    private byte[] encodeUtf16(String s, int chunkSize) throws UnsupportedEncodingException {
        byte digest[] = s.getBytes("UTF-16LE");
        int len = digest.length;

        if (chunkSize < 0) {
            return digest;
        } else if (len > chunkSize) {
            byte result[] = new byte[chunkSize];
            System.arraycopy(digest, 0, result, 0, chunkSize);
            return result;
        } else if (len < chunkSize) {
            byte result[] = new byte[chunkSize];
            System.arraycopy(digest, 0, result, 0, len);
            return result;
        } else {
            return digest;
        }
    }
}
