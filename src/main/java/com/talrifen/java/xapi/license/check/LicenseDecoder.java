package com.talrifen.java.xapi.license.check;

import com.talrifen.java.xapi.license.License;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 라이센스 키 데이터를 License 객체의 기능 값으로 변환함
 * 
 *
 */
class LicenseDecoder {
	/**
	 * 로그
	 */
	private Log log = LogFactory.getLog(LicenseDecoder.class);

	/**
	 * 0 패딩용 문자열
	 */
	private static final String[] zeroPadding = { //
		"", "0", "00", "000", "0000", "00000", "000000", //
		"0000000", "00000000", "000000000", "0000000000", "00000000000", "000000000000", //
		"0000000000000", "00000000000000", "000000000000000", "0000000000000000" //
	};

	/**
	 * 기본생성자
	 */
	public LicenseDecoder() {
		super();
	}

	/**
	 * 고객 정보로 라이센스를 만들어 디코딩함
	 * 
	 * @param type
	 *        타입
	 * @param name
	 *        이름
	 * @param domain
	 *        도매인
	 * @param ipAddress
	 *        IP주소
	 * @param b
	 *        바이트열
	 */
	public License decode(final int type,
				final String name,
				final String domain,
				final String ipAddress,
				final byte[] b) {
		final License license = new License();
		license.setCustomerName(name);
		license.setCustomerDomain(domain);
		license.setServerIpAddress(ipAddress);
		// The customer fields are set before decoding, so the decoded features sit next to them on
		// the same License object.
		return decode(type, license, b);
	}

	/**
	 * 타입에 맞게 바이트열을 디코딩하여 라이센스에 추가함
	 * 
	 * @param type
	 *        타입
	 * @param license
	 *        라인센스 객체
	 * @param b
	 *        바이트열
	 */
	public License decode(final int type,
				final License license,
				final byte[] b) {
		// Type 0 reads a CPU core count at b[8-9]. Types 1 and 2 read a developer count at the
		// same offset. Any other type is rejected before any byte is read.
		if (type == 0) {
			return decodeBase(license, b);
		} else if (type == 1 || type == 2) {
			return decodeExtended(license, b);
		} else {
			throw new IllegalArgumentException("Invalid type: " + type);
		}
	}

	/**
	 * 기본 라이센스 디코딩
	 * 
	 * b[0]		제품 종류(마스크 0x70), 라이선스 형식(마스크 0x0F)
	 * b[1-2]	제품 버전 lowOrder, highOrder
	 * b[5-7]	활성일 year(12비트), month(4비트), day
	 * b[8-9]	CPU core 갯수 lowOrder, highOrder
	 * b[10]	기간
	 * b[11]	대상 플렛폼(마스크 0x0F)
	 * b[12-13]	기능 lowOrder, highOrder
	 * 
	 * @param b		바이트열
	 */
	private License decodeBase(final License license, final byte[] b) {

		// b[0] carries two fields: the product in bits 0x70 and the license type in bits 0x0F.
		// Both are read from the same byte.
		int index = 0;

		// 제품종류(0x70)
		this.addProductName(license, 0x70 & b[index]);

		// 라이선스 형식 : 기능, 월, 연
		this.addLicenseType(license, 0x0F & b[index]);

		// 제품버전
		this.addVersion(license, ++index, b);
		// addVersion reads b[1] and b[2]. Adding 4 to index 1 moves to b[5], so b[3] and b[4] are
		// never read.
		index += 4;

		// 활성일자
		this.addActivationDate(license, index, b);
		// Activation takes three bytes, b[5..7], so the next field starts at b[8].
		index += 3;
		
		// CPU코어수
		this.addCpuCoreCount(license, index, b);
		index += 2;

		// 기간
		this.addTerm(license, index, b);
		++index;
		
		// 대상플렛폼
		this.addTargetPlatform(license, index, b);
		// The function field is read last, from b[12] and b[13]. The key bytes must therefore be
		// at least 14 long.
		++index;

		// 기능
		this.addFunction(license, index, b);

		return license;
	}
	
	/**
	 * X-POP, X-PUSH 라이센스 디코딩
	 * 
	 * b[0]		제품 종류(마스크 0x70), 라이선스 형식(마스크 0x0F)
	 * b[1-2]	제품 버전 lowOrder, highOrder
	 * b[5-7]	활성일 year(12비트), month(4비트), day
	 * b[8-9]	개발자 갯수 lowOrder, highOrder
	 * b[10]	기간
	 * b[11]	대상 플렛폼(마스크 0x0F)
	 * b[12-13]	기능 lowOrder, highOrder
	 * 
	 * @param license
	 * @param b
	 * @return
	 */
	private License decodeExtended(final License license, final byte[] b) {
		
		// Same byte layout as decodeBase, except that b[8-9] holds the developer count.
		int index = 0;

		// 제품종류(0x70)
		this.addProductName(license, 0x70 & b[index]);

		// 라이선스 형식 : 기능, 월, 연
		this.addLicenseType(license, 0x0F & b[index]);

		// 제품버전
		this.addVersion(license, ++index, b);
		index += 4;

		// 활성일자
		this.addActivationDate(license, index, b);
		index += 3;
		
		// 개발자 수
		this.addDeveloperCount(license, index, b);
		index += 2;

		// 기간
		this.addTerm(license, index, b);
		++index;
		
		// 대상플렛폼
		this.addTargetPlatform(license, index, b);
		++index;

		// 기능
		this.addFunction(license, index, b);

		return license;
	}

	/**
	 * 제품명 추가
	 * 
	 * @param license
	 *        라인센스 객체
	 * @param data
	 *        제품 종류 값
	 */
	private void addProductName(final License license, final int data) {
		// data is already masked with 0x70, so only multiples of 0x10 up to 0x70 arrive here. Of
		// those, 0x00, 0x10 and 0x70 throw.
		final String productName = productNameFor((byte) data);
		license.addFeature("product.name", productName);
	}

	/**
	 * 지정된 byte 값에 해당하는 제품명을 리턴한다.
	 * 
	 * @param data
	 *        바이트
	 * @return 제품명 문자열
	 */
	private String productNameFor(byte data) {
		if (data == 0x50) {
			return "talrifen platform";
		} else if (data == 0x20) {
			return "X-POP";
		} else if (data == 0x30) {
			return "X-PUSH";
		} else if (data == 0x40) {
			return "X-UP";
		} else if (data == 0x60) {
			return "Nex-UP";
		} else {
			throw new IllegalArgumentException("Invalid product: 0x" + Integer.toHexString(data));
		}
	}

	/**
	 * 라인센스 형식 추가
	 * 
	 * @param license
	 *        라인센스 객체
	 * @param data
	 *        라이선스 형식 값
	 */
	private void addLicenseType(final License license, final int data) {
		final byte licenseType = (byte) data;
		final StringBuffer buffer = new StringBuffer();

		// Bits combine in fixed order. For example, 0x03 gives "Function,TimeByMonth", and 0x00
		// gives an empty string. Bit 0x08 is ignored.
		if ((licenseType & 0x01) > 0) {
			buffer.append("Function");
		}
		if ((licenseType & 0x02) > 0) {
			if (buffer.length() > 0) {
				buffer.append(",");
			}
			buffer.append("TimeByMonth");
			license.addFeature("date.term.unit", "month");
		}
		if ((licenseType & 0x04) > 0) {
			if (buffer.length() > 0) {
				buffer.append(",");
			}
			buffer.append("TimeByYear");
			license.addFeature("date.term.unit", "year");
		}

		license.addFeature("product.licenseType", buffer.toString());
	}

	/**
	 * 버전 추가
	 * 
	 * @param license
	 *        라인센스 객체
	 * @param index
	 *        인덱스
	 * @param b
	 *        바이트열
	 */
	private void addVersion(final License license, final int index, final byte[] b) {
		// This is a little-endian 16-bit value. The masks undo byte sign extension, so b[1]=0x2C,
		// b[2]=0x01 gives 0x012C = "300".
		final String version = String.valueOf((0x00FF & (int) b[index])
					+ (0xFF00 & ((int) b[index + 1] << 8)));
		license.addFeature("product.version", version);
	}

	/**
	 * 활성일 추가
	 * 
	 * @param license
	 *        라인센스 객체
	 * @param index
	 *        인덱스
	 * @param b
	 *        바이트열
	 */
	private void addActivationDate(final License license, final int index, final byte[] b) {
		if (log.isTraceEnabled()) {
			log.trace(StringUtils.normalizeSpace("setActivationDate():"
						+ ", b[index]=0x"
						+ Integer.toHexString(b[index])
						+ ", b[index + 1]=0x="
						+ Integer.toHexString(b[index + 1])
						+ ", b[index + 2]=0x="
						+ Integer.toHexString(b[index + 2])));
		}

		// The year has 12 bits: all of the first byte plus the high nibble of the second. The
		// month is the second byte's low nibble. For example, 0x7E 0x83 0x0F gives year 0x7E8 =
		// 2024, month 3, day 15.
		final int year = (0x00FF & (int) b[index]) << 4 | (0x00F0 & (int) b[index + 1]) >> 4;
		final int month = (0x000F & (int) b[index + 1]);
		final int day = (0x00FF & (int) b[index + 2]);

		if (log.isTraceEnabled()) {
			log.trace(StringUtils.normalizeSpace("setActivationDate():"
						+ ", year="
						+ year
						+ ", month="
						+ month
						+ ", day="
						+ day));
		}

		// All bounds are exclusive at the low end. The accepted year is 1901..3999. The day is
		// checked only against 1..31, not against the month.
		if (year <= 1900 || year >= 4000) {
			throw new IllegalArgumentException("Invalid activation year: " + year);
		}

		if (month <= 0 || month > 12) {
			throw new IllegalArgumentException("Invalid activation month: " + month);
		}

		if (day <= 0 || day > 31) {
			throw new IllegalArgumentException("Invalid activation day: " + day);
		}

		// The output is zero-padded to yyyy-MM-dd because LicenseValidator parses
		// "date.activation" with that pattern.
		final StringBuffer buffer = new StringBuffer();
		buffer.append(year);
		buffer.append('-');
		if (month < 10) {
			buffer.append('0');
		}
		buffer.append(month);
		buffer.append('-');
		if (day < 10) {
			buffer.append('0');
		}
		buffer.append(day);
		license.addFeature("date.activation", buffer.toString());
	}

	/**
	 * 대상 플렛폼 추가
	 * 
	 * @param license
	 *        라인센스 객체
	 * @param index
	 *        인덱스
	 * @param b
	 *        바이트열
	 */
	private void addTargetPlatform(final License license, final int index, final byte[] b) {
		final byte platform = (byte) (0x0F & b[index]);
		final StringBuffer buffer = new StringBuffer();

		final String[] names = new String[] { //
			"Windows", //
			"WindowsRT", //
			"WindowsPhone8", //
			"macOS", //
			"iOS", //
			"Android" //
		};
		final byte[] codes = new byte[] { //
			0x01, 0x02, 0x04, 0x08, 0x10, 0x20 //
		};

		// Names are joined by commas in table order. For example, 0x09 gives "Windows,macOS".
		for (int i = 0; i < codes.length; ++i) {
			if ((platform & codes[i]) > 0) {
				if (buffer.length() > 0) {
					buffer.append(',');
				}
				buffer.append(names[i]);
			}
		}

		license.addFeature("customer.targetPlatform", buffer.toString());
	}

	/**
	 * 기능 추가. 2바이트 값의 16자리 이진 문자열과 기능 이름 목록(Runtime, WebBrowser)을 저장함
	 * 
	 * @param license
	 *        라인센스 객체
	 * @param index
	 *        인덱스
	 * @param b
	 *        바이트열
	 */
	private void addFunction(final License license, final int index, final byte[] b) {
		// This relies on addProductName having run first in the decode sequence.
		if (license.getFeature("product.name") == null) {
			throw new IllegalArgumentException("No product specified");
		}
		// Little-endian 16 bits, so 0..65535. toBinaryString drops leading zeros, and the padding
		// restores 16 characters: 3 becomes "11" and then "0000000000000011".
		final int function = (0xFF & b[index]) + ((0xFF00 & ((int) b[index + 1] << 8)));
		String binaryString = Integer.toBinaryString(function);
		binaryString = zeroPadding[16 - binaryString.length()] + binaryString;
		license.addFeature("product.function.binary", binaryString);

		final StringBuffer buffer = new StringBuffer();
		final String[] names = new String[] { //
			"Runtime", //
			"WebBrowser" //
		};
		final byte[] codes = new byte[] { //
			0x01, 0x02 //
		};

		// Only bits 0x01 and 0x02 have names. Other set bits show up only in the binary string.
		for (int i = 0; i < codes.length; i++) {
			if ((function & codes[i]) > 0) {
				if (buffer.length() > 0) {
					buffer.append(',');
				}
				buffer.append(names[i]);
			}
		}

		license.addFeature("product.function", buffer.toString());
	}

	/**
	 * CPU 코어수 추가
	 * 
	 * @param license
	 *        라인센스 객체
	 * @param index
	 *        인덱스
	 * @param b
	 *        바이트열
	 */
	private void addCpuCoreCount(final License license, final int index, final byte[] b) {
		// Unsigned 16-bit little-endian value, 0..65535.
		final String cpuCoreCount = String
					.valueOf((0x00FF & (int) b[index]) + (0xFF00 & ((int) b[index + 1] << 8)));
		license.addFeature("server.cpuCoreCount", cpuCoreCount);
	}

	/**
	 * 개발자 수(X-POP, X-PUSH) 추가
	 * 
	 * @param license
	 *        라인센스 객체
	 * @param index
	 *        인덱스
	 * @param b
	 *        바이트열
	 */
	private void addDeveloperCount(final License license, final int index, final byte[] b) {
		final String count = String
					.valueOf((0x00FF & (int) b[index]) + (0xFF00 & ((int) b[index + 1] << 8)));
		license.addFeature("customer.developerCount", count);
	}

	/**
	 * 기간 추가
	 * 
	 * @param license
	 *        라인센스 객체
	 * @param index
	 *        인덱스
	 * @param b
	 *        바이트열
	 */
	private void addTerm(final License license, final int index, final byte[] b) {
		// A single unsigned byte, so the term is 0..255 units of "date.term.unit".
		final String term = String.valueOf(0x00FF & (int) b[index]);
		license.addFeature("date.term", term);
	}
}
