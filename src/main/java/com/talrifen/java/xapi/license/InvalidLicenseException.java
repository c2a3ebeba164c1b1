package com.talrifen.java.xapi.license;

import com.talrifen.java.xapi.util.JavaEnvUtils;

/**
 * RuntimeException thrown when the license format is not valid due to KEY generation rules<br/>
 * or when the current date does not fall within the issuance/expiry dates.
 * <br/><br/>
 * 유효하지 않은 라이선스 형식 
 * KEY생성식에 맞지않거나, 만료일을 벗어난 경우 발생한다.
 */
public class InvalidLicenseException extends RuntimeException
{
    /**
     * This is the Serial identifier version.
     * <br/><br/>
     * Serial식별 버전
     */
    private static final long serialVersionUID = 5198133818309898834L;
    /** License Frozen 0 */
    public static final int LICENSE_FROZEN = 0;
    /** License Not Found 1 */
    public static final int LICENSE_NOT_FOUND = 1;
    /** License Incorrect2 */
    public static final int INVALID_KEY = 2;
    /** The license has expired. 3 */
    public static final int LICENSE_EXPIRED = 3;
    /** Invalid Cpu Core Count */
    public static final int INVALID_CPU_CORE_COUNT = 4;
    /** Invalid Ip Address */
    public static final int INVALID_IP_ADDRESS = 5;

    /** Thrown License Type */
    private int type;

    /**
     * InvalidLicenseException constructor
     * <br/><br/>
     * InvalidLicenseException 생성자
     * 
     * @param type  예외 라이선스 타입 정보 <br/>(Encoding decoding key check error / Expired) 
     */
    public InvalidLicenseException(int type)
    {
        this.type = type;
    }

    /**
     * InvalidLicenseException constructor
     * <br/><br/>
     * InvalidLicenseException 생성자
     * 
     * @param type      예외 라이선스 타입 정보
     * @param message   에러내용
     */
    public InvalidLicenseException(int type, String message)
    {
        super(message);
        this.type = type;
    }

    /**
     * InvalidLicenseException constructor
     * <br/><br/>
     * InvalidLicenseException 생성자
     * 
     * @param type      예외 라이선스 타입 정보 <br/>(Encoding decoding key check error / Expired) 
     * @param cause     Throwable 예외
     */
    public InvalidLicenseException(int type, Throwable cause)
    {
        this(type);
        if (JavaEnvUtils.isAtLeastJavaVersion("1.4")) {
            initCause(cause);
        }
    }

    /**
     * InvalidLicenseException constructor
     * <br/><br/>
     * InvalidLicenseException 생성자
     * 
     * @param type      예외 라이선스 타입 정보 <br/>(Encoding decoding key check error / Expired)
     * @param message   에러내용         
     * @param cause     Throwable 예외
     */
    public InvalidLicenseException(int type, String message, Throwable cause)
    {
        this(type, message);
        if (JavaEnvUtils.isAtLeastJavaVersion("1.4")) {
            initCause(cause);
        }
    }

    /**
     * Get License Type
     * <br/><br/>
     * 라이선스 타입 조회
     * 
     * @return 라이선스 타입 정보
     */
    public int getType()
    {
        return type;
    }

    /**
     * Set License Type
     * <br/><br/>
     * 라이선스 타입 정보 설정
     * 
     * @param type 라이선스 타입 정보
     */
    public void setType(int type)
    {
        this.type = type;
    }
}
