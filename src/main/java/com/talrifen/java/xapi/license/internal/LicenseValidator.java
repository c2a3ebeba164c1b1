/*
 * Checks a License for one of three license types (0, 1 or 2) through a fixed sequence of steps:
 * type check, filling in defaults, required-field check, key checksum, decryption through
 * LicenseDecryptor, trace logging, the activation/term date window and, for type 0 only, a server
 * address check. Each failed step throws InvalidLicenseException with a numeric code: 2 for
 * arguments, key and decryption, 3 for dates, 5 for addresses. The address check compares entries
 * parsed from the license's "server.ipAddress" feature with addresses read from the local network
 * interfaces. The date and address checks get the clock, local addresses and processor count from
 * package-visible methods rather than reading the system inline.
 */
package com.talrifen.java.xapi.license.internal;

import com.talrifen.java.xapi.license.InvalidLicenseException;
import com.talrifen.java.xapi.license.License;
import com.talrifen.java.xapi.util.JavaEnvUtils;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Keeps no state between calls apart from the logger, so one instance can run validate any number
 * of times.
 */
class LicenseValidator {

    private static final boolean verbose = false;

    private Log log = LogFactory.getLog(LicenseValidator.class);

    public LicenseValidator() {
    }

    /**
     * Order matters: applyDefaults must run before checkRequiredArgs, or a type 1 license without
     * an IP, or a type 2 license without a domain or IP, would fail as "Invalid args"; the cheap
     * checksum runs before decryption.
     */
    public void validate(int licenseType, License license) throws InvalidLicenseException {
        // An unknown type escapes as IllegalArgumentException, not as InvalidLicenseException.
        checkType(licenseType);
        applyDefaults(licenseType, license);

        checkRequiredArgs(license);
        checkKeyChecksum(license);

        // A decryption failure reported as IllegalArgumentException is rethrown with the same code
        // 2 as the argument and checksum checks.
        LicenseDecryptor decryptor = new LicenseDecryptor();
        try {
            decryptor.applyLicense(licenseType, license);
        } catch (IllegalArgumentException e) {
            throw new InvalidLicenseException(2, e);
        }

        // Logs the feature values as they stand after applyLicense, and only at trace level.
        logLicense(license);

        checkExpiration(license); // 라이센스 기간 체크.
        if (licenseType == 0) {
            checkIpAddress(license);
        }
    }

    List parseLicenseAddresses(License license) {
        String ipAddressLine = license.getFeature("server.ipAddress");
        List list = new ArrayList();
        if (ipAddressLine.indexOf(',') == -1) {
            list.addAll(resolveIpAddresses(ipAddressLine.trim()));
        } else {
            int beginIndex = 0;
            int index;
            // Each pass takes the text up to the next comma; the entry after the last comma is
            // added after the loop.
            while ((index = ipAddressLine.indexOf(',', beginIndex)) != -1) {
                list.addAll(resolveIpAddresses(ipAddressLine.substring(beginIndex, index).trim()));
                beginIndex = index + 1;
            }
            list.addAll(resolveIpAddresses(ipAddressLine.substring(beginIndex).trim()));
        }
        return list;
    }

    /**
     * On Java 1.4 or later every interface address is collected; older runtimes get only the
     * single local host address.
     */
    List getLocalIpAddresses() {
        List localAddresses;
        if (JavaEnvUtils.isAtLeastJavaVersion("1.4")) {
            localAddresses = enumerateInterfaceAddresses();
        } else {
            localAddresses = getLocalHostAddresses();
        }

        return localAddresses;
    }

    List enumerateInterfaceAddresses() {
        List localAddresses = new ArrayList();
        try {
            Enumeration e = NetworkInterface.getNetworkInterfaces();
            while (e.hasMoreElements()) {
                NetworkInterface netInterface = (NetworkInterface) e.nextElement();
                Enumeration e2 = netInterface.getInetAddresses();
                while (e2.hasMoreElements()) {
                    InetAddress address = (InetAddress) e2.nextElement();
                    String inetAddress = address.getHostAddress();
                    if ("127.0.0.1".equals(inetAddress)) {
                        continue; // skip
                    }
                    localAddresses.add(inetAddress);
                }
            }
        } catch (SocketException e) {
            if (this.log.isErrorEnabled()) {
                this.log.error("Could not get ip addresses", e);
            }
        }
        return localAddresses;
    }

    /**
     * Returns at most one address; an unresolvable local host name gives an empty list.
     */
    List getLocalHostAddresses() {
        List localAddresses = new ArrayList();
        try {
            String inetAddress = InetAddress.getLocalHost().getHostAddress();
            if (!"127.0.0.1".equals(inetAddress)) {
                localAddresses.add(inetAddress);
            }
        } catch (UnknownHostException e) {
            if (this.log.isErrorEnabled()) {
                this.log.error("Could not get ip addresses", e);
            }
        }
        return localAddresses;
    }


    /**
     * Returns 0 on runtimes before 1.4.
     */
    int getProcessorCount() {
        if (JavaEnvUtils.isAtLeastJavaVersion("1.4")) {
            return Runtime.getRuntime().availableProcessors();
        }
        return 0;
    }

    /**
     * checkExpiration reads the clock only through this method.
     */
    long currentTime() {
        return System.currentTimeMillis();
    }

    // ====================================================================================================
    //
    // Helpers
    //
    // ====================================================================================================

    private void checkRequiredArgs(License license) throws InvalidLicenseException {
        String customerName = license.getCustomerName();
        String domain = license.getCustomerDomain();
        String ipAddress = license.getServerIpAddress();
        String serialKey = license.getSerialKey();

        // Null and "" are rejected, but a value of only spaces passes.
        if (isNullOrEmpty(customerName) || isNullOrEmpty(domain) || isNullOrEmpty(ipAddress)
                || isNullOrEmpty(serialKey)) {
            throw new InvalidLicenseException(2, "Invalid args");
        }
    }

    // 라이센스 체크
    private void checkKeyChecksum(License license) throws InvalidLicenseException {
        // The decoded key needs at least 20 bytes: byte 16+j must equal the XOR of bytes j, 4+j,
        // 8+j and 12+j for j from 0 to 3, so bytes 0x01, 0x02, 0x04 and 0x08 at 0, 4, 8 and 12
        // require 0x0F at 16.
        KeyDecoder decoder = new KeyDecoder();
        String key = license.getFeature("key");
        try {
            byte[] bytes = decoder.decode(key);
            // The XOR is computed on sign-extended ints; the cast narrows it back to byte before
            // comparing with the stored byte.
            if ((byte) (bytes[0] ^ bytes[4] ^ bytes[8] ^ bytes[12]) != bytes[16]) {
                throw new InvalidLicenseException(2, "Invalid checksum");
            }
            if ((byte) (bytes[1] ^ bytes[5] ^ bytes[9] ^ bytes[13]) != bytes[17]) {
                throw new InvalidLicenseException(2, "Invalid checksum");
            }
            if ((byte) (bytes[2] ^ bytes[6] ^ bytes[10] ^ bytes[14]) != bytes[18]) {
                throw new InvalidLicenseException(2, "Invalid checksum");
            }
            if ((byte) (bytes[3] ^ bytes[7] ^ bytes[11] ^ bytes[15]) != bytes[19]) {
                throw new InvalidLicenseException(2, "Invalid checksum");
            }
        } catch (IllegalArgumentException e) {
            // A key the decoder rejects is reported as the same "Invalid checksum" error, with
            // details only in the debug log.
            if (this.log.isDebugEnabled()) {
                this.log.debug(StringUtils.normalizeSpace(e.getMessage()));
                this.log.debug(StringUtils.normalizeSpace("Could not decode: serialKey=" + key));
            }
            throw new InvalidLicenseException(2, "Invalid checksum");
        }
    }

    // 정식 라이센스 기간 체크
    private void checkExpiration(License license) throws InvalidLicenseException {
        // Runs only when the license type text contains TimeByMonth or TimeByYear; other licenses
        // never expire here.
        if (isTimeBased(license)) {
            // get value
            String dateString = license.getFeature("date.activation");
            // Parses in the default time zone, so the activation date is local midnight;
            // SimpleDateFormat is lenient by default, so out-of-range fields roll over rather than
            // fail.
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
            try {
                // activation date
                Date date = dateFormat.parse(dateString);
                long activationDate = date.getTime();
                long current = currentTime();
                // date format for message
                Date currentDate = new Date(current); // for message
                String currentDateString = dateFormat.format(currentDate); // for message

                if (this.log.isTraceEnabled()) {
                    this.log.trace(StringUtils.normalizeSpace(
                            "checkTime(): activation=" + date + ", current=" + currentDate));
                }

                // activation date(add 1 week margin)
                if (activationDate - 604800000L > current) {
                    // Reached when activation lies more than one week (604800000 ms) after now;
                    // the message still reads "expired".
                    throw new InvalidLicenseException(3, "License has expired: activationDate="
                            + dateString + ", currentDate=" + currentDateString);
                }

                String dateTermString = license.getFeature("date.term");
                // A missing or non-numeric term throws NumberFormatException, handled below as
                // code 3.
                int dateTerm = Integer.parseInt(dateTermString);
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(date);
                // Monthly wins when the type text contains both markers. Monthly, activation on
                // the 15th with term 3: plus 3 months gives the 15th, minus one day the 14th, plus
                // 24 hours midnight starting the 15th. Calendar clamps month ends, so the 31st
                // plus one month in a 30-day month becomes the 30th.
                if (isMonthlyLicense(license)) {
                    calendar.add(Calendar.MONTH, dateTerm);
                    calendar.add(Calendar.DATE, -1);
                } else {
                    // Yearly has no minus-one-day step, so term 1 from the 15th ends at midnight
                    // after the 15th a year later, one day later than the monthly rule would give.
                    calendar.add(Calendar.YEAR, dateTerm);
                }
                calendar.add(Calendar.HOUR_OF_DAY, 24);
                date = calendar.getTime();
                long expirationAsMillis = date.getTime();
                if (this.log.isTraceEnabled()) {
                    this.log.trace(StringUtils
                            .normalizeSpace("checkTime(): expire=" + date + ", current=" + currentDate));
                }
                // expiration date(add 1 week margin)
                if (expirationAsMillis + 604800000L < current) {
                    // Reached only after the end moment plus a one-week grace has passed.
                    String expireDateString = dateFormat.format(date); // for message
                    throw new InvalidLicenseException(3,
                            "License has expired: expireDate=" + expireDateString + ", currentDate=" + currentDateString);
                }
            } catch (ParseException e) {
                // Parse failures of either date or term are reported as code 3 "License has
                // expired", with the cause only in the text.
                if (this.log.isDebugEnabled()) {
                    this.log.debug(StringUtils.normalizeSpace("Could not parse date: " + e.getMessage()));
                }
                throw new InvalidLicenseException(3,
                        "License has expired: " + e);
            } catch (NumberFormatException e) {
                if (this.log.isDebugEnabled()) {
                    this.log.debug(StringUtils.normalizeSpace("Could not parse int: " + e.getMessage()));
                }
                throw new InvalidLicenseException(3,
                        "License has expired: " + e);
            }
        }
    }

    private boolean isTimeBased(License license) {
        return isMonthlyLicense(license) || isYearlyLicense(license);
    }

    private boolean isMonthlyLicense(License license) {
        String productLicenseType = license.getFeature("product.licenseType");
        if (productLicenseType == null) {
            return false;
        }
        return (productLicenseType.indexOf("TimeByMonth") != -1);
    }

    private boolean isYearlyLicense(License license) {
        String productLicenseType = license.getFeature("product.licenseType");
        if (productLicenseType == null) {
            return false;
        }
        return (productLicenseType.indexOf("TimeByYear") != -1);
    }

    // 서버에 설치된 CPU 코어 체크
    private void checkCpuCore2(License license) {
        // Passes when the licensed core count is 0 or at least the runtime's processor count;
        // licensed 4 on an 8-processor machine fails with code 4. On runtimes before 1.4 the count
        // is 0, so any positive licensed value passes.
        String coreCountString = license.getFeature("server.cpuCoreCount");
        try {
            int coreCount = Integer.parseInt(coreCountString);

            if (this.log.isTraceEnabled()) {
                this.log.trace(StringUtils.normalizeSpace("checkCpuCore(): coreCount=" + coreCount));
            }

            if (coreCount == 0) // skip.
            {
                return;
            }

            int processorCount = getProcessorCount();

            if (this.log.isTraceEnabled()) {
                this.log.trace(StringUtils.normalizeSpace("checkCpuCore(): processorCount=" + processorCount));
            }

            if (coreCount < processorCount) {
                throw new InvalidLicenseException(4, "Invalid cpu core count: expected="
                        + coreCount + ", actual=" + processorCount);
            }
        } catch (NumberFormatException e) {
            if (this.log.isDebugEnabled()) {
                this.log.debug(StringUtils.normalizeSpace("Could not parse int: " + e.getMessage()));
            }
            // A missing or non-numeric core count becomes code 4.
            throw new InvalidLicenseException(4, "Invalid cpu core count: " + e);
        }
    }

    // 아이피 주소 체크.
    private void checkIpAddress(License license) {
        List licenseIpAddressList = parseLicenseAddresses(license);
        List localIpAddressList = getLocalIpAddresses();

        if (this.log.isTraceEnabled()) {
            this.log.trace(StringUtils.normalizeSpace("isValidIpAddress(): licenseAddresses=" + licenseIpAddressList
                    + ", localAddresses=" + localIpAddressList));
        }

        int licenseCount = -1;
        int localCount = -1;
        if (licenseIpAddressList != null) {
            licenseCount = licenseIpAddressList.size();
        }
        if (localIpAddressList != null) {
            localCount = localIpAddressList.size();
        }

        // An empty license list, such as one whose entries all failed to resolve, fails at once
        // with code 5.
        if (licenseCount <= 0) {
            throw new InvalidLicenseException(5, "Invalid ip address: expected="
                    + licenseIpAddressList + ", actual=" + localIpAddressList);
        }

        for (int licenseIdx = 0; licenseIdx < licenseCount; licenseIdx++) {
            String licenseAddress = (String) licenseIpAddressList.get(licenseIdx);
            if ("0.0.0.0".equals(licenseAddress)) {
                return;
            }
            for (int localIdx = 0; localIdx < localCount; localIdx++) {
                String localAddress = (String) localIpAddressList.get(localIdx);
                if (matchesIpAddress(licenseAddress, localAddress)) {
                    return;
                }
            }
        }
        throw new InvalidLicenseException(5, "Invalid ip address: expected="
                + licenseIpAddressList + ", actual=" + localIpAddressList);
    }

    private boolean matchesIpAddress(String licenseAddress, String localAddress) {
        if (licenseAddress.equals(localAddress)) {
            return true;
        }

        int wIdx = licenseAddress.indexOf(".?");

        // The pattern must not start with ".?"; an entry without ".?" can only match exactly.
        if (wIdx > 0) {
            int startIdx = licenseAddress.indexOf('/', wIdx);
            if (startIdx < 0) {
                return false;
            }
            int minusIdx = licenseAddress.indexOf('~', startIdx);
            if (minusIdx < 0) {
                return false;
            }

            String startString = licenseAddress.substring(startIdx + 1, minusIdx).trim();
            String endString = licenseAddress.substring(minusIdx + 1).trim();

            if (startString.length() <= 0 || endString.length() <= 0) {
                return false;
            }

            int start = Integer.parseInt(startString);
            int end = Integer.parseInt(endString);

            // Bounds are checked only as start >= 0 and end <= 255; a start above end simply never
            // matches.
            if (start < 0 || end > 255) {
                return false;
            }

            String[] license = licenseAddress.substring(0, wIdx).split("\\.");
            String[] local = localAddress.split("\\.");
            int licenseCount = license.length;
            int localCount = local.length;
            if (localCount < licenseCount) {
                return false;
            }

            int i = 0;
            // Counts how many leading octets agree, stopping at the first difference.
            while (i < licenseCount) {
                if (license[i].equals(local[i])) {
                    i++;
                    continue;
                }
                break;
            }

            if (i == licenseCount) // address prefix matched
            {
                int localInt = Integer.parseInt(local[i]);

                if (start <= localInt && localInt <= end) {
                    return true;
                }
            }
        }
        return false;
    }

    private void checkType(int type) {
        switch (type) {
            case 0:
            case 1:
            case 2:
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    private void applyDefaults(int type, License license) {
        if (type == 0) {
            if (license.getCustomerDomain() == null) {
                license.setCustomerDomain("www.product-vendor.example");
            }
        } else if (type == 1) {
            if (license.getServerIpAddress() == null) {
                license.setServerIpAddress("0.0.0.0");
            }
        } else if (type == 2) {
            if (license.getCustomerDomain() == null) {
                license.setCustomerDomain("www.product-vendor.example");
            }
            if (license.getServerIpAddress() == null) {
                license.setServerIpAddress("0.0.0.0");
            }
        }
    }

    /**
     * Patterns containing ".?" after the first character are kept verbatim for matchesIpAddress;
     * anything else goes to InetAddress.getAllByName, which returns an address literal as-is and
     * resolves a host name to all its addresses.
     */
    private List resolveIpAddresses(String address) {
        List ipAddresses = new ArrayList();
        try {
            if (address.indexOf(".?") > 0) {
                ipAddresses.add(address);
            } else {
                InetAddress[] addresses = InetAddress.getAllByName(address);
                int count = -1;
                if (addresses != null) {
                    count = addresses.length;
                }
                for (int idx = 0; idx < count; idx++) {
                    ipAddresses.add(addresses[idx].getHostAddress());
                }
            }
        } catch (UnknownHostException e) {
            // An unknown host is logged and contributes nothing to the result.
            if (this.log.isErrorEnabled()) {
                this.log.error("Could not look up ip addresses", e);
            }
        }
        return ipAddresses;
    }

    private boolean isNullOrEmpty(String str) {
        return (str == null || "".equals(str));
    }

    /**
     * Reads every field only when trace is enabled; normalizeSpace collapses the line separators
     * and other whitespace runs to single spaces, so the dump is logged as one line.
     */
    private void logLicense(License license) {
        if (this.log.isTraceEnabled()) {
            String productName = license.getFeature("product.name");
            String productVersion = license.getFeature("product.version");
            String functionBinary = license.getFeature("product.function.binary");
            String licenseType = license.getFeature("product.licenseType");
            String customerName = license.getFeature("customer.name");
            String developerCount = license.getFeature("customer.developerCount");
            String domain = license.getFeature("customer.rootDomain");
            String targetPlatform = license.getFeature("customer.targetPlatform");
            String activationDate = license.getFeature("date.activation");
            String dateTerm = license.getFeature("date.term");
            String dateTermUnit = license.getFeature("date.term.unit");
            String cpuCoreCount = license.getFeature("server.cpuCoreCount");
            String ipAddress = license.getFeature("server.ipAddress");
            String serialKey = license.getFeature("key");

            String lineSeparator = System.getProperty("line.separator");
            this.log.trace(StringUtils.normalizeSpace(
                    "check(): productName=" + productName + lineSeparator + ", productVersion=" + productVersion
                            + lineSeparator + ", functionBinary=" + functionBinary + lineSeparator + ", licenseType="
                            + licenseType + lineSeparator + ", customerName=" + customerName + lineSeparator
                            + ", developerCount=" + developerCount + lineSeparator + ", domain=" + domain
                            + lineSeparator + ", targetPlatform=" + targetPlatform + lineSeparator
                            + ", activationDate=" + activationDate + lineSeparator + ", dateTerm=" + dateTerm
                            + lineSeparator + ", dateTermUnit=" + dateTermUnit + lineSeparator + ", cpuCoreCount="
                            + cpuCoreCount + lineSeparator + ", ipAddress=" + ipAddress + lineSeparator
                            + ", serialKey=" + serialKey));
        }
    }
}
