package com.talrifen.java.xapi.license.internal;

import com.talrifen.java.xapi.license.License;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This is the class to decode a license.
 * <p>
 *   It reads the bytes of the decoded serial key in the license file
 *   to gets the product feature information.
 * </p>
 */
@SuppressWarnings("nls")
class LicenseDecoder {

    private Log log = LogFactory.getLog(LicenseDecoder.class);

    /**
     * Entry n holds n zeros, 0 to 16. setFunctions uses it to left-pad a binary string to 16
     * digits.
     */
    private static final String[] ZERO_PADDING = {
        "",
        "0",
        "00",
        "000",
        "0000",
        "00000",
        "000000",
        "0000000",
        "00000000",
        "000000000",
        "0000000000",
        "00000000000",
        "000000000000",
        "0000000000000",
        "00000000000000",
        "000000000000000",
        "0000000000000000"
    };

    public LicenseDecoder() {
    }

    /**
     * Creates {@link License} object with the decoded serial key
     * and turns on the specified characteristic.
     * @param type the type of license
     * @param customerName the customer name
     * @param customerDomain the customer domain
     * @param localIpAddress the server local ip address
     * @param decoded the decoded serial key
     * @return new {@link License} object
     */
    public License createLicense(int type, String customerName, String customerDomain, String localIpAddress, byte[] decoded) {
        License license = new License();
        license.setCustomerName(customerName);
        license.setCustomerDomain(customerDomain);
        license.setServerIpAddress(localIpAddress);
        
        License decodedLicense = decodeLicense(type, license, decoded);
        
        return decodedLicense;
    }

    /**
     * Reads the bytes of the decoded serial key and updates the license with the result.
     * @param  type    the type of license
     * @param  license {@link License} object
     * @param  decoded the decoded serial key
     * @return the updated {@link License} object
     */
    public License decodeLicense(int type, License license, byte[] decoded) {
        // The type decides what bytes 8-9 mean: CPU core count for 0, developer count for 1 and 2.
        // Any other type is rejected. decoded needs at least 14 bytes, since indices up to 13 are
        // read; a shorter array throws ArrayIndexOutOfBoundsException.
        if (type == 0) {
            
            decodeStandard(license, decoded);
            
        } else if (type == 1 || type == 2) { // 평가판 로직도 같음
            
            decodeExtended(license, decoded);
        } else {
            
            throw new IllegalArgumentException("Invalid type: "+type);
        }

        return license;
    }

    /**
     * Reads the bytes of the decoded serial key and updates {@link License} with the result.
     * @param license {@link License} object
     * @param decoded the decoded serial key
     * @return the updated {@link License} object
     */
    private License decodeStandard(License license, byte[] decoded) {

        // setProductName must run before setFunctions, which refuses to work without
        // "product.name".
        setProductName(license, 0, decoded);
        setLicenseType(license, 0, decoded);
        setVersion(license, 1, decoded);
        setActivationDate2(license, 5, decoded); // activation date
        setCpuCoreCount(license, 8, decoded);    // cpu core count
        
        // update
        // byte[10]
        setTerm(license, 10, decoded);
        // byte[11]
        setTargetPlatforms(license, 11, decoded);
        // function
        // byte[12..13]
        setFunctions(license, 12, decoded);

        return license;
    }

    /**
     * Reads the bytes of the decoded serial key and updates {@link License} with the result.
     * @param license {@link License} object
     * @param decoded the decoded serial key
     * @return the updated {@link License} object
     */
    private License decodeExtended(License license, byte[] decoded) {
        
        setProductName(license, 0, decoded);
        
        setLicenseType(license, 0, decoded);
        
        setVersion(license, 1, decoded);
        
        setActivationDate2(license, 5, decoded); // activation date
        
        // byte[8]
        setDeveloperCount(license, 8, decoded); // developer count
        
        // update
        // byte[10]
        setTerm(license, 10, decoded); // license term
        
        // byte[11]
        setTargetPlatforms(license, 11, decoded);
        
        // function
        // byte[12..13]
        setFunctions(license, 12, decoded);

        return license;
    }



    // ################################# productName #######################################

    /**
     * Sets up the product name with the specified byte.
     * @param license {@link License} object
     * @param index byte array index
     * @param decoded the decoded serial key
     */
    private void setProductName(License license, int index, byte[] decoded) {
        // Byte 0 is shared: bits 4-6 select the product and the low nibble carries the license
        // type. The top bit is ignored. An unknown product value throws and aborts the whole
        // decode.
        license.addFeature("product.name", toProductName( (byte) (decoded[index] & 0x70) ));
    }

    /**
     * Converts the specified byte into a string regard to a product type and returns.
     * @param productByte the byte of product type
     * @return the product name of string type
     */
    private String toProductName(byte productByte) {
        if ( productByte == 0x50 ) {
            return "talrifen platform";
        } else if ( productByte == 0x20 ) {
            return "X-POP";
        } else if ( productByte == 0x30 ) {
            return "X-PUSH";
        } else if ( productByte == 0x40 ) {
            return "X-UP";
        } else if ( productByte == 0x60 ) {
            return "Nex-UP";
        } else {
            throw new IllegalArgumentException("Invalid product: 0x"+Integer.toHexString(productByte));
        }
    }



    // ################################# licenseType #######################################

    /**
     * Sets up the license type with the specified byte.
     * @param license {@link License} object
     * @param index byte array index
     * @param decoded the decoded serial key
     */
    private void setLicenseType(License license, int index, byte[] decoded) {
        // Only bits 0x01, 0x02 and 0x04 are named. Example: 0x03 gives "Function,TimeByMonth", and
        // 0 gives an empty string. If both time bits are set, the "year" addFeature call comes
        // after the "month" one.
        byte licenseTypeByte = (byte) (decoded[index] & 0x0F);
        
        StringBuffer sb = new StringBuffer();
        
        if ((licenseTypeByte & 0x01) > 0) {
            sb.append("Function");
        }
        if ((licenseTypeByte & 0x02) > 0) {
            if (sb.length() > 0) {
                sb.append(",");
            }
            sb.append("TimeByMonth");
            
            license.addFeature("date.term.unit", "month");
        }
        if ((licenseTypeByte & 0x04) > 0) {
            if (sb.length() > 0) {
                sb.append(",");
            }
            sb.append("TimeByYear");
            
            license.addFeature("date.term.unit", "year");
            
        }
        
        license.addFeature("product.licenseType", sb.toString());
    }



    // ################################# version #######################################

    /**
     * Sets up the version with the specified byte.
     * @param license {@link License} object
     * @param index byte array index
     * @param decoded the decoded serial key
     */
    private void setVersion(License license, int index, byte[] decoded) {
        // Little-endian unsigned 16 bits. The 0xFF00 mask drops the sign extension of the shifted
        // byte. Example: 0x34, 0x12 gives 0x1234 = 4660, and 0xFF, 0xFF gives 65535 rather than a
        // negative number.
        int version = (decoded[index] & 0xFF) + ((decoded[index + 1] << 8) & 0xFF00);

        license.addFeature("product.version", String.valueOf(version));
    }



    // ################################# activationDate #######################################

    /**
     * Sets up the activation date with the specified byte.
     * @param license {@link License} object
     * @param index byte array index
     * @param decoded the decoded serial key
     */
    private void setActivationDate2(License license, int index, byte[] decoded) {
        if ( log.isTraceEnabled() ) {
            log.trace(StringUtils.normalizeSpace("setActivationDate():, b[index]=0x"+Integer.toHexString(decoded[index])+", b[index + 1]=0x="+Integer.toHexString(decoded[index + 1])+", b[index + 2]=0x="+Integer.toHexString(decoded[index + 2])));
        }
        // The year is 12 bits: all of the first byte plus the high nibble of the second. The month
        // is that byte's low nibble, and the day is the whole third byte. Example: 0x76, 0xC1,
        // 0x09 gives year 0x76C = 1900, month 1, day 9, which the year check below rejects.
        int year  = ((decoded[index] & 0xFF) << 4) | ((decoded[index + 1] & 0xF0) >> 4);
        int month = (decoded[index + 1] & 0x0F);
        int day   = ((decoded[index + 2])) & 0xFF;

        if ( log.isTraceEnabled() ) {
            log.trace(StringUtils.normalizeSpace("setActivationDate():, year="+year+", month="+month+", day="+day));
        }

        // valid check
        if (year <= 1900 || year >= 4000) {
            throw new IllegalArgumentException("Invalid activation year: "+year);
        }
        if (month <= 0 || month > 12) {
            throw new IllegalArgumentException("Invalid activation month: "+month);
        }
        if (day <= 0 || day > 31) {
            throw new IllegalArgumentException("Invalid activation day: "+day);
        }

        StringBuffer sb = new StringBuffer();
        sb.append(year);
        sb.append('-');
        // Zero-padding keeps the yyyy-MM-dd shape; month 5, day 9 is written "-05-09".
        if (month < 10) { sb.append('0'); }
        sb.append(month);
        sb.append('-');
        if (day < 10) { sb.append('0'); }
        sb.append(day);

        license.addFeature("date.activation", sb.toString());
    }



    // ################################# targetPlatform #######################################

    /**
     * Sets up the target platforms with the specified byte.
     * @param license {@link License} object
     * @param index byte array index
     * @param decoded the decoded serial key
     */
    private void setTargetPlatforms(License license, int index, byte[] decoded) {
        // Example: 0x05 gives "Windows,WindowsPhone8", and 0 gives an empty string.
        byte targetPlatformByte = (byte) (decoded[index] & 0x0F);

        StringBuffer sb = new StringBuffer();

        String[] targetPlatforms = {"Windows", "WindowsRT", "WindowsPhone8", "macOS", "iOS", "Android"};
        byte[] platformByte = {1, 2, 4, 8, 16, 32};

        for (int i = 0; i < platformByte.length; i++) {
            byte pf = platformByte[i];
            if ((targetPlatformByte & pf) > 0) {
                if (sb.length() > 0) {
                    sb.append(',');
                }
                sb.append(targetPlatforms[i]);
            }
        }
        license.addFeature("customer.targetPlatform", sb.toString());
    }



    // ################################# functionBinary  #######################################

    /**
     * Sets up the functions with the specified bytes.
     * @param license {@link License} object
     * @param index byte array index
     * @param decoded the decoded serial key
     */
    private void setFunctions(License license, int index, byte[] decoded) {
        // This depends on setProductName having run earlier in the same decode.
        if (license.getFeature("product.name") == null) {
            throw new IllegalArgumentException("No product specified");
        }

        // Example: bytes 0x03, 0x00 give 3, whose binary "11" is padded to "0000000000000011".
        // That value names "Runtime,WebBrowser". The padding index stays within 0-15, because
        // toBinaryString(0) is "0".
        int functionBinary = (decoded[index] & 0xff) + ((decoded[index + 1] << 8) & 0xFF00);
        
        String functionsB = Integer.toBinaryString(functionBinary);
        int paddingSize = 16 - functionsB.length();
        functionsB = ZERO_PADDING[paddingSize] + functionsB;
   
        license.addFeature("product.function.binary", functionsB);
        
        // function Names.
        StringBuffer sb = new StringBuffer();

        String[] funcs = {"Runtime", "WebBrowser"};
        byte[] funcBytes = {1, 2};

        for (int i = 0; i < funcBytes.length; i++) {
            if ( (functionBinary & funcBytes[i]) > 0 ) {
                if (sb.length() > 0) { sb.append(','); }
                sb.append(funcs[i]);
            }
        }

        license.addFeature("product.function", sb.toString());
    }



    // ################################# cpuCoreCount #######################################

    /**
     * Sets up the cpu core count with the specified byte.
     * @param license {@link License} object
     * @param index byte array index
     * @param decoded the decoded serial key
     */
    private void setCpuCoreCount(License license, int index, byte[] decoded) {
        int cpuCoreCount = (decoded[index] & 0xFF) + ((decoded[index + 1] << 8) & 0xFF00);

        license.addFeature("server.cpuCoreCount", String.valueOf(cpuCoreCount));
    }



    // ################################# developerCount #######################################

    /**
     * Sets up the developer count with the specified byte.
     * @param license {@link License} object
     * @param index byte array index
     * @param decoded the decoded serial key
     */
    private void setDeveloperCount(License license, int index, byte[] decoded) {
        int developerCount = (decoded[index] & 0xFF) + ((decoded[index + 1] << 8) & 0xFF00);

        license.addFeature("customer.developerCount", String.valueOf(developerCount));
    }



    // ################################# term #######################################

    /**
     * Sets up the term with the spedified byte.
     * @param license {@link License} object
     * @param index byte array index
     * @param decoded the decoded serial key
     */
    private void setTerm(License license, int index, byte[] decoded) {
        // Unsigned, 0-255. The unit comes from the "date.term.unit" feature that setLicenseType
        // may set.
        int term = (decoded[index] & 0xFF);

        license.addFeature("date.term", String.valueOf(term));
    }

}
