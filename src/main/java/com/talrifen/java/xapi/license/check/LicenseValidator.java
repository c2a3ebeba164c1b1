/*
 * Validates a License of type 0, 1 or 2 by running checks in a fixed order: fill defaults, require
 * fields, test the decoded serial key's checksum, verify the key with LicenseKeyVerifier, check
 * the activation period, and for type 0 match this host's IP addresses against the licensed server
 * addresses. Each failed check raises InvalidLicenseException with a numeric code: 2 for
 * arguments, checksum and verification, 3 for dates, 5 for addresses. An unknown type raises
 * IllegalArgumentException instead. applyDefaults writes into the given License, and the clock and
 * host lookups sit in package-private methods that the checks call.
 */
package com.talrifen.java.xapi.license.check;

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
 * Keeps no state besides its logger, and each check builds its own codec or verifier, so one
 * instance can validate several licenses in turn.
 */
class LicenseValidator {
	/**
	 * 체크 가능함?.
	 */
	private static final boolean CHECK_ENABLED = false;

	/**
	 * 로거
	 */
	private Log log = LogFactory.getLog(LicenseValidator.class);

	/**
	 * 기본생성자.
	 */
	public LicenseValidator() {
		super();
	}

	/**
	 * 라이센스를 체크함.
	 * 
	 * @param type
	 *        타입
	 * @param license
	 *        라이센스
	 * @throws InvalidLicenseException
	 *         잘못된 라이센스
	 */
	public void validate(int type, License license) throws InvalidLicenseException {
		// Runs first so that an unknown type fails as an unchecked IllegalArgumentException before
		// applyDefaults changes the license.
		checkType(type);
		// Must precede checkArguments: a null domain (types 0 and 2) or a null server IP (types 1
		// and 2) is filled in here, so those types pass the emptiness test without the field.
		applyDefaults(type, license);
		checkArguments(license);
		checkChecksum(license);

		final LicenseKeyVerifier verifier = new LicenseKeyVerifier();
		// The verifier signals rejection with IllegalArgumentException; it is rewrapped as code 2
		// so callers handle only the checked exception.
		try {
			verifier.verifyLicense(type, license);
		} catch (final IllegalArgumentException exception) {
			throw new InvalidLicenseException(2, exception);
		}

		traceLicense(license);

		checkExpiry(license);
		if (type == 0) {
			checkIpAddress(license);
		}
	}

	/**
	 * 서버의 IP주소들을 조회함.
	 * 
	 * @param license
	 *        라이센스
	 * @return 주소들
	 */
	List getServerAddresses(License license) {
		// Splits the comma list into trimmed entries and resolves each one, so "a, b.?/5~9" yields
		// resolveAddress("a") plus resolveAddress("b.?/5~9"); results keep the order of the list.
		final String ipAddressList = license.getFeature("server.ipAddress");
		final List result = new ArrayList();
		if (ipAddressList.indexOf(',') != -1) {
			int fromIndex = 0;
			while (true) {
				final int index = ipAddressList.indexOf(',', fromIndex);
				if (index == -1) {
					// The text after the last comma has no comma to stop at, so it is taken up to
					// the end of the string before the loop ends.
					result.addAll(resolveAddress(ipAddressList.substring(fromIndex).trim()));
					break;
				}
				result.addAll(resolveAddress(ipAddressList.substring(fromIndex, index).trim()));
				fromIndex = index + 1;
			}
		} else {
			result.addAll(resolveAddress(ipAddressList.trim()));
		}
		return result;
	}

	/**
	 * 웹서버의 IP주소를 가져옴.
	 * 
	 * @return 주소. 없으면 빈 리스트 리턴
	 */
	List getLocalAddresses() {
		// NetworkInterface enumeration exists from Java 1.4, so older runtimes can only report the
		// single address of the local host name.
		if (JavaEnvUtils.isAtLeastJavaVersion("1.4")) {
			return getAllInterfaceAddresses();
		} else {
			return getLocalHostAddresses();
		}
	}

	/**
	 * 주소들을 1.4부터 추가된 것으로 알아냄.
	 * 
	 * @return 주소들
	 */
	List getAllInterfaceAddresses() {
		final List result = new ArrayList();
		try {
			final Enumeration interfaces = NetworkInterface.getNetworkInterfaces();
			while (interfaces.hasMoreElements()) {
				final NetworkInterface nic = (NetworkInterface) interfaces.nextElement();
				final Enumeration addresses = nic.getInetAddresses();
				while (addresses.hasMoreElements()) {
					final InetAddress address = (InetAddress) addresses.nextElement();
					final String ipAddress = address.getHostAddress();
					// Only the literal IPv4 loopback text is skipped; other loopback forms such as
					// the IPv6 one stay in the list.
					if ("127.0.0.1".equals(ipAddress)) {
						continue;
					}
					result.add(ipAddress);
				}
			}
		} catch (SocketException exception) {
			// A failing interface lookup is logged and yields whatever was collected so far, often
			// an empty list, which checkIpAddress then treats as no match.
			if (log.isErrorEnabled()) {
				log.error("Could not get ip addresses", exception);
			}
		}

		return result;
	}

	/**
	 * 주소를 로컬 호스트에서 얻어냄.
	 * 
	 * @return 주소들
	 */
	List getLocalHostAddresses() {
		final List result = new ArrayList();
		try {
			final InetAddress localhost = InetAddress.getLocalHost();
			final String ipAddress = localhost.getHostAddress();
			if (!"127.0.0.1".equals(ipAddress)) {
				result.add(ipAddress);
			}
		} catch (UnknownHostException exception) {
			if (log.isErrorEnabled()) {
				log.error("Could not get ip addresses", exception);
			}
		}
		return result;
	}

	/**
	 * 프로세서 수를 리턴함.
	 * 
	 * @return 수
	 */
	int getProcessorCount() {
		// Runtime.availableProcessors was added in Java 1.4; on older runtimes 0 is returned as
		// the count.
		if (JavaEnvUtils.isAtLeastJavaVersion("1.4")) {
			return Runtime.getRuntime().availableProcessors();
		} else {
			return 0;
		}
	}

	/**
	 * 현재 시간을 밀리세컨드로 얻음.
	 * 
	 * @return 밀리세컨드
	 */
	long currentTime() {
		// checkExpiry reads the clock only through this method, so overriding it in a subclass
		// shifts the time every expiry check sees.
		return System.currentTimeMillis();
	}

	/**
	 * 필수 parameter 체크
	 * 
	 * @param license
	 * @throws InvalidLicenseException
	 */
	private void checkArguments(License license) throws InvalidLicenseException {
		final String customerName = license.getCustomerName();
		final String domain = license.getCustomerDomain();
		final String ipAddress = license.getServerIpAddress();
		final String key = license.getSerialKey();

		// Whitespace-only values count as present, since isEmpty tests only for null and "".
		if (isEmpty(customerName) || isEmpty(domain) || isEmpty(ipAddress) || isEmpty(key)) {
			throw new InvalidLicenseException(2, "Invalid args");
		}
	}

	/**
	 * 체크섬 체크
	 * 
	 * @param license
	 * @throws InvalidLicenseException
	 */
	private void checkChecksum(License license) throws InvalidLicenseException {
		final SerialKeyCodec codec = new SerialKeyCodec();
		final String serialKey = license.getFeature("key");
		try {
			// decodeKey must return at least 20 bytes: 16 data bytes in four groups of four, then
			// 4 checksum bytes.
			final byte[] b = codec.decodeKey(serialKey);

			// 4바이트 간격의 값들을 XOR한 값이 체크섬 바이트(b[16]~b[19])와 일치하는지 비교
			int byte0 = b[0] ^ b[4] ^ b[8] ^ b[12];
			// Example: b[0]=0x12, b[4]=0x34, b[8]=0x00, b[12]=0x01 gives 0x12^0x34=0x26, then
			// 0x26, then 0x27, so b[16] must be 0x27. Sign extension of both sides keeps the int
			// comparison exact for high bytes too.
			if (byte0 != b[16]) {
				throw new InvalidLicenseException(2,
							"Invalid checksum");
			}
			int byte1 = b[1] ^ b[5] ^ b[9] ^ b[13];
			if (byte1 != b[17]) {
				throw new InvalidLicenseException(2,
							"Invalid checksum");
			}
			int byte2 = b[2] ^ b[6] ^ b[10] ^ b[14];
			if (byte2 != b[18]) {
				throw new InvalidLicenseException(2,
							"Invalid checksum");
			}
			int byte3 = b[3] ^ b[7] ^ b[11] ^ b[15];
			if (byte3 != b[19]) {
				throw new InvalidLicenseException(2,
							"Invalid checksum");
			}
		} catch (IllegalArgumentException e) {
			if (log.isDebugEnabled()) {
				log.debug(StringUtils.normalizeSpace(e.getMessage()));
				log.debug(StringUtils.normalizeSpace("Could not decode: serialKey=" + serialKey));
			}
			// A key that cannot be decoded is reported with the same code and message as a wrong
			// checksum.
			throw new InvalidLicenseException(2, "Invalid checksum");
		}
	}

	/**
	 * 만료 여부를 체크함.
	 * 
	 * @param license
	 *        라이센스
	 * @throws InvalidLicenseException
	 *         잘못된 라이센스
	 */
	private void checkExpiry(License license) throws InvalidLicenseException {
		// Only licenses whose licenseType text names TimeByMonth or TimeByYear are checked; a
		// Function-only license never expires here.
		if (this.isTimeLimited(license)) {
			// 활성일자 체크
			final String date = license.getFeature("date.activation");
			// The parsed date is midnight at the start of that day in the default time zone.
			final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
			try {
				final Date activationDate = format.parse(date);
				final long activation = activationDate.getTime();
				final long time = currentTime();
				final Date current = new Date(time);
				final String currentDate = format.format(current);
				if (log.isTraceEnabled()) {
					log.trace(StringUtils.normalizeSpace("checkTime():"
								+ " activation="
								+ activationDate
								+ ", current="
								+ current));
				}
				// An activation day still in the future is rejected with code 3, like an expired
				// license.
				if (activation > time) {
					throw new InvalidLicenseException(3,
								"License has expired: activationDate="
											+ date
											+ ", currentDate="
											+ currentDate);
				}

				final int term = Integer.parseInt(license.getFeature("date.term"));
				final Calendar calendar = Calendar.getInstance();
				calendar.setTime(activationDate);

				// When both month and year bits were decoded, the month branch wins and the term
				// is counted in months.
				if (isMonthLicense(license)) {
					// Example with term 3 and activation on day 15: add 3 months to reach day 15,
					// step back to day 14, then the 24 hours below give midnight of day 15, so use
					// is allowed through all of day 14.
					calendar.add(Calendar.MONTH, term);
					calendar.add(Calendar.DATE, -1);
				} else { // 연
					// Example with term 1: the same day one year later, and after the 24 hours
					// below use is allowed through all of that anniversary day.
					calendar.add(Calendar.YEAR, term);
				}
				// Moves the limit to the end of the last allowed day; for a month term of 0 it
				// lands on the activation midnight, so the license has already expired just after
				// activation.
				calendar.add(Calendar.HOUR_OF_DAY, 24);

				final Date expireDate = calendar.getTime();
				final long expire = expireDate.getTime();
				if (log.isTraceEnabled()) {
					log.trace(StringUtils.normalizeSpace("checkTime():"
								+ " expire="
								+ expireDate
								+ ", current="
								+ current));
				}
				// Only a limit strictly before the current time fails, so the exact millisecond of
				// the limit still passes.
				if (expire < time) {
					final String expireDateStr = format.format(expireDate);
					throw new InvalidLicenseException(3,
								"License has expired: expireDate="
											+ expireDateStr
											+ ", currentDate="
											+ currentDate);
				}
			} catch (ParseException e) {
				if (log.isDebugEnabled()) {
					log.debug(StringUtils.normalizeSpace("Could not parse date: " + e.getMessage()));
				}
				// An unparsable activation date or term is reported as expiry with code 3, not as
				// a format error.
				throw new InvalidLicenseException(3, "License has expired: " + e);
			} catch (NumberFormatException e) {
				if (log.isDebugEnabled()) {
					log.debug(StringUtils.normalizeSpace("Could not parse int: " + e.getMessage()));
				}
				throw new InvalidLicenseException(3, "License has expired: " + e);
			}
		}
	}

	/**
	 * 기간 제한 여부
	 * 
	 * @param license
	 * @return
	 */
	private boolean isTimeLimited(License license) {
		return isMonthLicense(license) || isYearLicense(license);
	}

	/**
	 * 월 기간 라이센스 여부
	 * 
	 * @param license
	 * @return
	 */
	private boolean isMonthLicense(License license) {
		final String licenseType = license.getFeature("product.licenseType");
		if (licenseType == null) {
			return false;
		}
		return licenseType.indexOf("TimeByMonth") != -1;
	}

	/**
	 * 연 기간 라이센스 여부
	 * 
	 * @param license
	 * @return
	 */
	private boolean isYearLicense(License license) {
		final String licenseType = license.getFeature("product.licenseType");
		if (licenseType == null) {
			return false;
		}
		return licenseType.indexOf("TimeByYear") != -1;
	}

	/**
	 * CPU코어수를 검사함.
	 * 
	 * @param license
	 *        라이센스
	 */
	private void checkCpuCore2(License license) {
		final String count = license.getFeature("server.cpuCoreCount");
		try {
			final int expected = Integer.parseInt(count);
			if (log.isTraceEnabled()) {
				log.trace(StringUtils.normalizeSpace("checkCpuCore():"
							+ " coreCount="
							+ expected));
			}
			if (expected == 0) {
				return;
			}
			final int actual = getProcessorCount();
			if (log.isTraceEnabled()) {
				log.trace(StringUtils.normalizeSpace("checkCpuCore():"
							+ " processorCount="
							+ actual));
			}
			if (expected < actual) {
				throw new InvalidLicenseException(4,
							"Invalid cpu core count"
										+ ": expected="
										+ expected
										+ ", actual="
										+ actual);
			}
		} catch (NumberFormatException e) {
			if (log.isDebugEnabled()) {
				log.debug(StringUtils.normalizeSpace("Could not parse int: " + e.getMessage()));
			}
			throw new InvalidLicenseException(4, "Invalid cpu core count: " + e);
		}
	}

	/**
	 * IP를 검사함.
	 * 
	 * @param license
	 *        라이센스
	 */
	private void checkIpAddress(License license) {
		final List licenseAddresses = getServerAddresses(license);
		final List localAddresses = getLocalAddresses();
		if (log.isTraceEnabled()) {
			log.trace(StringUtils.normalizeSpace("isValidIpAddress():"
						+ " licenseAddresses="
						+ licenseAddresses
						+ ", localAddresses="
						+ localAddresses));
		}
		// Sizes of -1 guard the null case; getServerAddresses and getLocalAddresses build their
		// lists themselves and return them.
		final int expectedSize = (licenseAddresses == null) ? -1 : licenseAddresses.size();
		final int actualSize = (localAddresses == null) ? -1 : localAddresses.size();
		// Fails when no licensed entry resolved, for example when every name lookup failed, even
		// if local addresses exist.
		if (expectedSize <= 0) {
			throw new InvalidLicenseException(5, "Invalid ip address" + ": expected="
						+ licenseAddresses
						+ ", actual="
						+ localAddresses);
		}
		for (int i = 0; i < expectedSize; ++i) {
			final String expectedAddress = (String) licenseAddresses.get(i);
			if ("0.0.0.0".equals(expectedAddress)) {
				return;
			}
			// Every local address is tried against the current entry, so one common address is
			// enough to pass.
			for (int j = 0; j < actualSize; ++j) {
				final String actualAddress = (String) localAddresses.get(j);
				if (matchesAddress(expectedAddress, actualAddress)) {
					return;
				}
			}
		}
		throw new InvalidLicenseException(5, "Invalid ip address"
					+ ": expected="
					+ licenseAddresses
					+ ", actual="
					+ localAddresses);
	}

	/**
	 * xxx.xxx.xxx.?/nnn~mmm 형식을 검사함.
	 * 
	 * @param expected
	 *        서버 값
	 * @param actual
	 *        사이트의 IP
	 * @return 포함되면 true
	 */
	private boolean matchesAddress(String expected, String actual) {
		// Plain entries match only by exact text, so a host name entry works only because
		// resolveAddress turned it into numeric addresses.
		if (expected.equals(actual)) {
			return true;
		}
		final int wildcard = expected.indexOf(".?");
		// The ".?" must come after at least one character, and a range "/min~max" must follow it;
		// without both the entry cannot match.
		if (wildcard > 0) {
			int idx0 = expected.indexOf('/', wildcard);
			if (idx0 < 0) {
				return false;
			}
			final int idx1 = expected.indexOf('~', idx0);
			if (idx1 < 0) {
				return false;
			}
			final String minString = expected.substring(idx0 + 1, idx1).trim();
			final String maxString = expected.substring(idx1 + 1).trim();
			if (minString.length() <= 0 || maxString.length() <= 0) {
				return false;
			}
			final int min = Integer.parseInt(minString);
			final int max = Integer.parseInt(maxString);
			// Only the outer bounds are checked; when min exceeds max no number fits the range and
			// the method returns false.
			if (min < 0 || max > 255) {
				return false;
			}

			// Example: "p.q.r.?/5~9" compares prefix parts p, q, r with the first three parts of
			// the actual address, then requires the fourth part to lie in 5..9, so "p.q.r.7"
			// matches and "p.q.r.12" does not.
			final String[] expectedParts = expected.substring(0, wildcard).split("\\.");
			final String[] actualParts = actual.split("\\.");
			int i = 0;
			final int expectedSize = expectedParts.length;
			if (actualParts.length < expectedSize) {
				return false;
			}

			while (i < expectedSize) {
				if (!expectedParts[i].equals(actualParts[i])) {
					break;
				}
				++i;
			}

			// i equals expectedSize only if every prefix part matched; an earlier break leaves it
			// smaller.
			if (i == expectedSize) {
				final int n = Integer.parseInt(actualParts[i]);
				if (min <= n && n <= max) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * 타입이 정상인지 여부를 체크함.
	 * 
	 * @param type
	 *        타입
	 */
	private void checkType(int type) {
		if ( (type == 0)
					|| (type == 1)
					|| (type == 2)) {
			return;
		}
		throw new IllegalArgumentException("Invalid type: " + type);
	}

	/**
	 * 기본값 설정
	 * 
	 * @param type
	 * @param license
	 *        라이선스 정보
	 */
	private void applyDefaults(int type, License license) {
		// Only null fields get defaults; an empty string is left as it is and later fails
		// checkArguments.
		if (type == 0) {
			if (license.getCustomerDomain() == null) { // 도메인
				license.setCustomerDomain("www.company.example");
			}
		} else if (type == 1) {
			if (license.getServerIpAddress() == null) { // ip 주소
				license.setServerIpAddress("0.0.0.0");
			}
		} else if (type == 2) {
			if (license.getCustomerDomain() == null) { // 도메인
				license.setCustomerDomain("www.company.example");
			}
			if (license.getServerIpAddress() == null) { // ip 주소
				license.setServerIpAddress("0.0.0.0");
			}
		}
	}

	/**
	 * 이름, IP주소, 와일드 카드 xxx.xxx.xxx.?/nnn~mmm 형식으로 IP리스트를 받아옴.
	 * 
	 * @param name
	 *        이름(또는 IP주소)
	 * @return List. IP List
	 */
	private List resolveAddress(String name) {
		final List result = new ArrayList();
		try {
			// Wildcard range entries are kept verbatim for matchesAddress, since they are not host
			// names to look up.
			if (name.indexOf(".?") > 0) {
				result.add(name);
			} else {
				// A name may resolve to several addresses; each is added so that any of them can
				// match a local address.
				final InetAddress[] addresses = InetAddress.getAllByName(name);
				final int length = (addresses == null) ? -1 : addresses.length;
				for (int i = 0; i < length; ++i) {
					result.add(addresses[i].getHostAddress());
				}
			}
		} catch (UnknownHostException exception) {
			// A name that cannot be resolved contributes nothing, so the other entries still
			// count.
			if (log.isErrorEnabled()) {
				log.error("Could not look up ip addresses", exception);
			}
		}
		return result;
	}

	/**
	 * 비어있음?
	 * 
	 * @param s
	 *        문자열
	 * @return 비어있으면 true
	 */
	private boolean isEmpty(String s) {
		return s == null || "".equals(s);
	}

	/**
	 * 라이센스 정보를 로그로 출력함.
	 * 
	 * @param license
	 *        라이센스
	 */
	private void traceLicense(License license) {
		// The features are read only when trace logging is on, so the lookups cost nothing
		// otherwise.
		if (log.isTraceEnabled()) {
			final String productName = license.getFeature("product.name");
			final String productVersion = license.getFeature("product.version");
			final String functionBinary = license.getFeature("product.function.binary");
			final String licenseType = license.getFeature("product.licenseType");
			final String customerName = license.getFeature("customer.name");
			final String developerCount = license.getFeature("customer.developerCount");
			final String domain = license.getFeature("customer.rootDomain");
			final String targetPlatform = license.getFeature("customer.targetPlatform");
			final String activationDate = license.getFeature("date.activation");
			final String dateTerm = license.getFeature("date.term");
			final String dateTermUnit = license.getFeature("date.term.unit");
			final String cpuCoreCount = license.getFeature("server.cpuCoreCount");
			final String ipAddress = license.getFeature("server.ipAddress");
			final String serialKey = license.getFeature("key");

			final String separator = System.getProperty("line.separator");
			// normalizeSpace collapses each line separator into a single space, so the entry is
			// logged on one line.
			log.trace(StringUtils.normalizeSpace("check():"
						+ " productName=" + productName + separator
						+ ", productVersion=" + productVersion + separator
						+ ", functionBinary=" + functionBinary + separator
						+ ", licenseType=" + licenseType + separator
						+ ", customerName=" + customerName + separator
						+ ", developerCount=" + developerCount + separator
						+ ", domain=" + domain + separator
						+ ", targetPlatform=" + targetPlatform + separator
						+ ", activationDate=" + activationDate + separator
						+ ", dateTerm=" + dateTerm + separator
						+ ", dateTermUnit=" + dateTermUnit + separator
						+ ", cpuCoreCount=" + cpuCoreCount + separator
						+ ", ipAddress=" + ipAddress + separator
						+ ", serialKey=" + serialKey));
		}
	}
}
