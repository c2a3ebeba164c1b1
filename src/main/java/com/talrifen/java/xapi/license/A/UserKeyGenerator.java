/*
 * Builds the 16-byte SEED user key for a license and expands it into 32 SEED round keys. The
 * server key puts an IP-address part in bytes 0-7 and the customer name in bytes 8-15. The client
 * key puts the domain first and the name second. Each part starts as UTF-16LE bytes, either padded
 * or cut to 32 bytes or hashed per segment. It is then squeezed to 8 bytes by fold, which sums
 * modPow terms using the paired EXPONENTS and MODULI tables.
 */
package com.talrifen.java.xapi.license.A;

import com.talrifen.java.xapi.license.License;

import java.io.UnsupportedEncodingException;

import kr.or.kisa.seed.Seed;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

class UserKeyGenerator
{
    private Log log = LogFactory.getLog(UserKeyGenerator.class);

    /**
     * Indexed by output position in fold, so its eight entries match fold's maximum size of 8;
     * MODULI holds the same values shifted four positions.
     */
    private static final int[] EXPONENTS = new int[]{
        97, 221, 193, 69, 123, 190, 237, 215,
    };

    private static final int[] MODULI = new int[]{
        123, 190, 237, 215, 97, 221, 193, 69,
    };
    
    public UserKeyGenerator()
    {
    }
    
    /**
     * A null name or IP throws IllegalArgumentException. A license version that Float.parseFloat
     * cannot read throws NumberFormatException, which is not caught here.
     */
    public byte[] getServerUserKey(final License license)
    {
        final String customerName = license.getCustomerName();
        final String serverIpAddress = license.getServerIpAddress();
        
        if (log.isTraceEnabled())
        {
            log.trace(StringUtils.normalizeSpace("getServerUserKey(): name=" + customerName + ", ipAddress=" + serverIpAddress));
        }
        
        if (customerName == null)
        {
            throw new IllegalArgumentException("No name specified");
        }
        
        if (serverIpAddress == null)
        {
            throw new IllegalArgumentException("No ip address specified");
        }
        
        byte[] nameKeyBytes = null;
        byte[] ipAddressKeyBytes = null;
        
        try
        {
            nameKeyBytes = this.toKeyBytes(customerName);
        }
        catch (UnsupportedEncodingException e)
        {
            throw new IllegalArgumentException(e.getMessage());
        }
        
        try
        {
            // A version of "1.0" or lower takes ipToKeyBytes; "1.1" or "2" takes hashSegments.
            if (Float.parseFloat(license.getLicenseVersion()) > 1.0)
            {
                ipAddressKeyBytes = this.hashSegments(serverIpAddress);
            }
            else
            {
                ipAddressKeyBytes = this.ipToKeyBytes(serverIpAddress);
            }
        }
        catch (UnsupportedEncodingException e)
        {
            throw new IllegalArgumentException(e.getMessage());
        }
        
        // fold reads exactly 32 input bytes; every branch above yields a 32-byte array, which
        // keeps that precondition.
        nameKeyBytes = this.fold(nameKeyBytes, 8);
        ipAddressKeyBytes = this.fold(ipAddressKeyBytes, 8);
        
        byte[] key = new byte[16];
        
        System.arraycopy(ipAddressKeyBytes, 0, key, 0, 8);
        System.arraycopy(nameKeyBytes, 0, key, 8, 8);
        
        return key;
    }
    
    public byte[] getClientUserKey(final License license)
    {
        final String customerName = license.getCustomerName();
        final String customerDomain = license.getCustomerDomain();
        
        if (log.isTraceEnabled())
        {
            log.trace(StringUtils.normalizeSpace("getClientUserKey(): name=" + customerName + ", domain=" + customerDomain));
        }
        
        if (customerName == null)
        {
            throw new IllegalArgumentException("No name specified");
        }
        
        if (customerDomain == null)
        {
            throw new IllegalArgumentException("No domain specified");
        }
        
        byte[] nameKeyBytes = null;
        byte[] domainKeyBytes = null;
        
        try
        {
            nameKeyBytes = this.toKeyBytes(customerName);
        }
        catch (UnsupportedEncodingException e)
        {
            throw new IllegalArgumentException(e.getMessage());
        }
        
        try
        {
            domainKeyBytes = this.toDomainKeyBytes(customerDomain);
        }
        catch (UnsupportedEncodingException e)
        {
            throw new IllegalArgumentException(e.getMessage());
        }
        
        nameKeyBytes = this.fold(nameKeyBytes, 8);
        domainKeyBytes = this.fold(domainKeyBytes, 8);
        
        byte[] key = new byte[16];
        
        System.arraycopy(domainKeyBytes, 0, key, 0, 8);
        System.arraycopy(nameKeyBytes, 0, key, 8, 8);
        
        return key;
    }
    
    /**
     * SEED's key schedule expands the 16-byte user key into 32 ints, two per round for 16 rounds.
     */
    public int[] getServerRoundKeys(final License license)
    {
        byte[] userKey = this.getServerUserKey(license);
        
        final int[] roundKeys = new int[32];
        Seed.SeedRoundKey(roundKeys, userKey);
        
        return roundKeys;
    }
    
    public int[] getClientRoundKeys(final License license)
    {
        byte[] userKey = this.getClientUserKey(license);
        
        final int[] roundKeys = new int[32];
        Seed.SeedRoundKey(roundKeys, userKey);
        
        return roundKeys;
    }
    
    /**
     * Square-and-multiply with the base read unsigned (0..255). Example: base 3, exp 5, m 7 gives
     * result 3, then x becomes 2 and then 4, and 3*4%7 = 5, which matches 243 % 7. Because x and
     * result stay below m, products stay within int range.
     */
    int modPow(final byte base, int exp, final int m)
    {
        int result = 1;
        int x = base & 255;
        
        while (exp != 0)
        {
            if ((exp & 1) > 0)
            {
                result = result * x % m;
            }
            
            x = x % m * (x % m) % m;
            exp >>= 1;
        }
        
        return result;
    }

    // Folds 32 input bytes into size bytes (clamped to 2..8).
    byte[] fold(final byte[] b, int size)
    {
        // Output size is clamped to 2..8, so idx never exceeds the eight-entry tables.
        if (size > 8)
        {
            size = 8;
        }
        else if (size < 2)
        {
            size = 2;
        }
        
        final byte[] result = new byte[size];
        
        final int[] e = UserKeyGenerator.EXPONENTS;
        final int[] m = UserKeyGenerator.MODULI;
        
        // Position i % size receives four terms for input bytes i..i+3, wrapping at 32. With size
        // 8, each output byte gathers 16 terms.
        for (int i = 0; i < 32; i++)
        {
            int idx = i % size;
            // The byte += keeps only the low 8 bits, so sums wrap modulo 256.
            result[idx] += this.modPow(b[(i + 0) % 32], e[idx], m[idx]);
            result[idx] += this.modPow(b[(i + 1) % 32], e[idx], m[idx]);
            result[idx] += this.modPow(b[(i + 2) % 32], e[idx], m[idx]);
            result[idx] += this.modPow(b[(i + 3) % 32], e[idx], m[idx]);
        }
        
        return result;
    }
    
    /**
     * UTF-16LE bytes, cut or zero-padded to exactly 32.
     */
    private byte[] toKeyBytes(String s) throws UnsupportedEncodingException
    {
        return this.toUtf16LeBytes(s, 32);
    }
    
    // Splits the UTF-16LE bytes into up to 32 segments and adds the djb2 hash of each one's non-zero bytes.
    private byte[] hashSegments(String s) throws UnsupportedEncodingException
    {
        final int L = 32;
        
        final byte[] utf16leBytes = this.toUtf16LeBytes(s, -1);
        final int utf16leBytesLen = utf16leBytes.length;
        final int utf16LeLen = s.length() * 2;
        final int n = utf16leBytesLen;
        // Stride between segment ends. For example, 40 bytes gives 40/32+1 = 2, and anything under
        // 32 bytes gives 1.
        final int segmentsLen = n / L + 1;
        final byte[] segments = new byte[L];
        final byte[] tmp = new byte[L];
        boolean skip = false;
        
        // For an odd stride above 1, each odd segment ends one byte earlier.
        if (segmentsLen > 1 && (segmentsLen & 1) > 0)
        {
            skip = true;
        }
        
        int l = 0;
        int k = 0;
        
        for (int i = 0; i < L; i++)
        {
            int j = i * segmentsLen;
            
            // Segments past the end of the input stay zero.
            if (j >= utf16LeLen)
            {
                break;
            }
            
            // With stride 1, each segment is simply input byte i; no hashing happens.
            if (segmentsLen < 2)
            {
                segments[i] = utf16leBytes[j];
                continue;
            }
            
            if (skip && (i & 1) > 0)
            {
                j--;
            }
            
            j++;
            
            // The last segment takes any bytes left over to the end of the input.
            if (i + 1 == L)
            {
                if (j < utf16LeLen)
                {
                    j = utf16LeLen;
                }
            }
            
            k = 0;
            
            // Copies only the non-zero bytes between l and j, so the zero high bytes of ASCII
            // characters drop out. With stride 2, segment 0 takes byte 0, segment 1 takes bytes
            // 1-2, and so on.
            while (l < j)
            {
                if (utf16leBytes[l] != 0)
                {
                    tmp[k++] = utf16leBytes[l];
                }
                
                l++;
            }
            
            // Terminates tmp so djb2 stops here and does not read stale bytes from a longer
            // earlier segment.
            tmp[k] = 0;
            // segments[i] starts at zero, so it ends up holding the low 8 bits of the hash.
            segments[i] += this.djb2(tmp);
            
            l = j;
        }
        
        return segments;
    }

    /**
     * Computes hash*33 + c over unsigned bytes up to the first zero, starting at 5381. An input
     * whose first byte is zero returns 5381. The array must contain a zero byte.
     */
    private int djb2(byte[] bs)
    {
        int hash = 5381;
        int i = 0, c;
        
        c = 255 & bs[i++];
        
        while (c != 0)
        {
            hash = ((hash << 5) + hash) + c;
            c = 255 & bs[i++];
        }
        
        return hash;
    }

    /**
     * Without a comma this behaves like toKeyBytes.
     */
    private byte[] ipToKeyBytes(String s) throws UnsupportedEncodingException
    {
        if (s.indexOf(',') == -1)
        {
            return this.toUtf16LeBytes(s, 32);
        }
        
        final int L = 32;
        
        final int ipLen = s.length();
        final byte[] utf16leSegments = this.toUtf16LeBytes(s, -1);
        final int segmentsLen = utf16leSegments.length;
        final int n = segmentsLen;
        // Sampling stride. Every stride-th byte is taken, bounded by the character count rather
        // than the byte count. For 15 characters (30 bytes), the stride is 1 and bytes 0-15 are
        // copied.
        final int skip = n / L + 1;
        final byte[] segments = new byte[L];
        
        for (int i = 0; i < L; i++)
        {
            int j = i * skip;
            
            if (j > ipLen)
            {
                break;
            }
            
            segments[i] = utf16leSegments[j];
        }
        
        return segments;
    }

    private byte[] toDomainKeyBytes(String s) throws UnsupportedEncodingException
    {
        return this.toUtf16LeBytes(s, 32);
    }

    /**
     * A negative size returns every byte. Otherwise the result is cut or zero-padded to size.
     * UTF-16LE writes no byte-order mark, so each char takes two bytes.
     */
    private byte[] toUtf16LeBytes(String s, int size) throws UnsupportedEncodingException
    {
        byte[] utf16le = s.getBytes("UTF-16LE");
        int utf16leLen = utf16le.length;
        
        if (size < 0)
        {
            return utf16le;
        }
        
        if (utf16leLen > size)
        {
            final byte[] keyBytes = new byte[size];
            System.arraycopy(utf16le, 0, keyBytes, 0, size);
            
            return keyBytes;
        }
        
        if (utf16leLen < size)
        {
            final byte[] keyBytes = new byte[size];
            System.arraycopy(utf16le, 0, keyBytes, 0, utf16leLen);
            
            return keyBytes;
        }
        
        return utf16le;
    }
}
