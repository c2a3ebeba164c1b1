package com.talrifen.java.xapi.license.check;

/**
 * License key encoded by Encode Class
 * <br/><br/>
 * License key를 인코딩/디코딩 하는 클래스
 *
 */
class SerialKeyCodec {

    // the array for character converting
    private static final char[] ALPHABET = new char[] {'1', 'U', '3', 'P', 'W', 'E', '8', 'S',
            'K', 'Q', 'A', 'C', 'X', 'R', '4', '2', 'H', '6', 'F', 'B', 'T', 'G', 'Z',
            'J', '5', 'Y', 'D', 'V', 'N', '9', '7', 'M'};

    public SerialKeyCodec() {
    }

    /**
     * Convert key bytes to character string
     * <br/><br/>
     * 20 byte key를 33자리 문자열로 인코딩한다.
     *
     * @param bytes byte array
     * @return encode text
     */
    public String encodeKey(byte[] bytes) {
        validateKeyBytes(bytes);

        char[] alphabet = ALPHABET;
        int position;
        char[] chars = new char[33];

        int chk = 0;
        int ptr = 0;
        int ptr2 = 0;
        int ptr3 = 0;
        ptr = (bytes[16] << 8 & '\uff00' | bytes[17] << 0 & 0xFF) << 16 |
            (bytes[18] << 8 & '\uff00' | bytes[19] << 0 & 0xFF);
        for (int i = 0; i < 16; ++i) {
            position = (bytes[i] >> 4 & 0xF | (ptr & 1) << 4);
            chars[ptr3++] = alphabet[position];
            chk ^= position;
            ptr2 = ptr >> 1;
            position = (bytes[i] & 0xF | (ptr2 & 1) << 4);
            chars[ptr3++] = alphabet[position];
            chk ^= position;
            ptr = ptr2 >> 1;
        }
        position = chk;

        chars[32] = alphabet[position & 0x1F];

        return new String(chars);
    }

    /**
     * Convert a 33 character key string back to its 20 key bytes, verifying the trailing checksum character
     * <br/><br/>
     * 33자리 문자열을 20 byte key로 디코딩한다.
     *
     * @param str encoded key string
     * @return key bytes
     */
    public byte[] decodeKey(String str) {
        validateKeyString(str);

        char[] alphabet = ALPHABET;
        int i = 0;
        int b2, pos;
        byte[] bytes = new byte[20];

        char[] chars = str.toCharArray();
        char chk = 0;
        int ptr = 0;
        for (int p = 32; p >= 0; --p) {
            pos = -1;
            for (i = 0; i < 32; ++i) {
                if (chars[p] == alphabet[i]) {
                    ptr = ptr << 1 | (i < 16 ? 0 : 1);
                    pos = i & 0xF;
                    break;
                }
            }
            if (pos == -1) {
                throw new IllegalArgumentException("Invalid pos: " + pos);
            }
            if (p == 32) {
                chk = (char)((ptr != 0 ? 16 : 0) | pos);
                ptr = 0;
                continue;
            }
            bytes[p / 2] = (byte)(bytes[p / 2] | pos << (p % 2 == 0 ? 4 : 0));
        }

        bytes[16] = (byte)(ptr >> 24 & 0xFF);
        bytes[17] = (byte)(ptr >> 16 & 0xFF);
        bytes[18] = (byte)(ptr >> 8 & 0xFF);
        bytes[19] = (byte)(ptr >> 0 & 0xFF);

        char secondChk = 0;
        for (int p = 0; p < 16; ++p) {
            secondChk ^= (bytes[p] >> 4 & 0xF | (ptr & 1) << 4);
            b2 = ptr >> 1;
            secondChk ^= (bytes[p] & 0xF | (b2 & 1) << 4);
            ptr = b2 >> 1;
        }

        if (chk != secondChk) {
            throw new IllegalArgumentException("Invalid checksum: checksum=0x" + Integer.toHexString(chk) + ", secondChecksum=0x" + Integer.toHexString(secondChk));
        }

        return bytes;
    }

    /**
     * Validate length of byte. This has to be 20 bytes.
     * <br/><br/>
     * Byte의 길이를 Valid체크한다. 20 byte여야 한다.
     *
     * @param bytes the byte of encode(암호화) String
     */
    private void validateKeyBytes(byte[] bytes) {
        if (bytes == null) {
            throw new IllegalArgumentException("Invalid encode bytes: " + bytes);
        }
        if (bytes.length != 20) {
            throw new IllegalArgumentException("Invalid encode bytes: " + bytes.length);
        }
    }

    /**
     * Validate length of decode(decode) target String
     * <br/><br/>
     * decode(복호화) 대상문자열의 길이에 대한 Valid 체크
     *
     * @param str the target String for decoding(복호화)
     */
    private void validateKeyString(String str) {
        if (str == null) {
            throw new IllegalArgumentException("Invalid decode string: " + str);
        }
        if (str.length() != 33) {
            throw new IllegalArgumentException("Invalid decode string: " + str.length());
        }
    }
}
