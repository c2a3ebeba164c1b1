package com.talrifen.java.xapi.license;

import com.talrifen.java.xapi.license.check.LicenseLoader;
import com.talrifen.java.xapi.util.PlatformCompatibilityUtils;
import com.talrifen.java.xapi.util.PlatformGlobals;

import java.io.InputStream;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.BitSet;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Talrifen License Information
 * <br/><br/>
 * Talrifen 제품 라이선스 정보를 표현하는 클래스
 * 라이선스 정보는 반드시 다음의 정보를 포함하고 있어야 한다.<br/>
 * - 제품정보       (License.KEY_PRODUCT_NAME) <br/>
 * - 회사정보       (License.KEY_CUSTOMER_NAME) <br/>
 * - 활성, 만료일   (License.KEY_DATE_ACTIVATION, License.KEY_DATE_TERM)<br/>
 * - 서버IP 정보    (License.KEY_SERVER_IP_ADDRESS)<br/>
 *  - 도메인(웹/모바일)<br/>
 *  - 서버/클라이언트 구분
 */
@SuppressWarnings("unchecked")
public class License {

    private Log log = LogFactory.getLog(License.class);

    /** License TYPE SERVER */
    public static final int TYPE_SERVER = 0;
    /** License TYPE CLIENT */
    public static final int TYPE_CLIENT = 1;
    /** License TYPE TOOL   */
    public static final int TYPE_TOOL   = 2;

    /** Key definition License Version */
    public static final String KEY_LICENSE_VERSION  = "license.version";
    /** Key definition Product Name */
    public static final String KEY_PRODUCT_NAME     = "product.name";
    /** Key definition Product Version */
    public static final String KEY_PRODUCT_VERSION  = "product.version";
    /** Key definition Product Function */
    public static final String KEY_PRODUCT_FUNCTION = "product.function";
    /** Key definition Product Detail Function */
    public static final String KEY_PRODUCT_FUNCTION_BINARY = "product.function.binary";
    /** Key definition Product License Type */
    public static final String KEY_PRODUCT_LICENSE_TYPE    = "product.licenseType";

    /** Key definition Customer Name */
    public static final String KEY_CUSTOMER_NAME     = "customer.name";
    /** Key definition Customer Developer Count */
    public static final String KEY_CUSTOMER_DEVELOPER_COUNT = "customer.developerCount";
    /** Key definition Customer Domain */
    public static final String KEY_CUSTOMER_DOMAIN   = "customer.rootDomain";
    /** Key definition Customer Target Platform (Web, Mobile)*/
    public static final String KEY_CUSTOMER_TARGET_PLATFORM    = "customer.targetPlatform";

    /** Key definition Date Activation  */
    public static final String KEY_DATE_ACTIVATION = "date.activation";
    /** Key definition Date Term  */
    public static final String KEY_DATE_TERM       = "date.term";
    /** Key definition Date Term Unit  */
    public static final String KEY_DATE_TERM_UNIT  = "date.term.unit";

    /** Key definition Server Cpu Core Count */
    public static final String KEY_SERVER_CPU_CORE_COUNT   = "server.cpuCoreCount";
    /** Key definition Server Ip Address */
    public static final String KEY_SERVER_IP_ADDRESS       = "server.ipAddress";

    /** Key definition Encrypted Serial Key */
    public static final String KEY_SERIAL_KEY = "key";

    // Product Description
    /** Key definition Talrifen Product Name Platform */
    public static final String PRODUCT_TALRIFEN_PLATFORM = "talrifen platform";
    /** Key definition X-POP Product Name */
    public static final String PRODUCT_XPOP    = "X-POP";
    /** Key definition X-PUSH Product Name */
    public static final String PRODUCT_XPUSH   = "X-PUSH";
    /** Key definition X-UP Product Name  */
    public static final String PRODUCT_XUP     = "X-UP";
    /** Key definition NEX-UP Product Name */
    public static final String PRODUCT_NEXUP   = "Nex-UP";

    /** Default Activation Date  default 2999-12-31 23:59:59 */
    private static long defaultActivationTime = 0L;
    /** Default Expired Date default 1970-01-01 00:00:00 */
    private static long defaultExpiredTime    = 0L;

    static {
        Calendar cal = Calendar.getInstance();
        cal.set(2999, 11, 31, 23, 59, 59);
        defaultActivationTime = cal.getTime().getTime();

        cal.set(1970, 0, 1, 0, 0, 0);
        defaultExpiredTime = cal.getTime().getTime();
    }

    /** Prefix of the expiration log messages */
    private static final String EXPIRATION_PREFIX = PlatformGlobals.getStringProperty("platform.license.expiration.log.prefix", "");
    /** Provider of the handler told of the license expiration, or null when none is registered */
    private static LicenseExpirationHandlerProvider handlerProvider = null;

    static {
        handlerProvider = PlatformCompatibilityUtils.loadLicenseExpirationHandlerProvider();
    }

    /** License Information Key/Value */
    private Map properties = new HashMap();

    // 시간관련
    /** All properties initialized time boolean value */
    private boolean initializedTime;
    /** license Time check boolean value */
    private boolean isLimitByTime;
    /** license 활성일 time */
    private long activationTime;
    /** license 만료일 date */
    private long expireTime;
    /** last time the expiration warning was given */
    private long loggedTime;

    // 기능관련
    /** all properties initialized function boolean value */
    private boolean initializedFunction;
    /** talrifen platform Product */
    private String product;
    /** function type Integer value */
    private int function;

    /**
     * To prevent these values ​​from being modified thereafter, use the freeze() method
     * <br/><br/>
     * 값이 수정되지 않도록 frozen시킨다.
     */
    private boolean frozen;

    /**
     * Get Default License Instance
     * <br/><br/>
     * 설정된 Properties파일에서 Loading된 License Instance를 가져온다.<br/>
     *
     * @return  License Instance
     * @throws InvalidLicenseException Invalid License Exception
     */
    public static License getInstance() {
        return LicenseLoader.getLicense();
    }

    /**
     * By target, get another instance of the current or already loaded License Instance<br/>
     * <br/>
     * License Instance Type별 license를 생성 및 반환한다.<br/>
     *
     * @param target (TYPE_CLIENT, TYPE_TOOL)
     * @return License Instance
     * @throws InvalidLicenseException Invalid License Exception
     */
    public static License getInstance(int target) {
        return LicenseLoader.getOrLoadLicense(target);
    }

    /**
     * Other than the constructor that directly assigns the attribute value, it can only be obtained through a static method<br/>
     * <br/>
     * 생성자는 속성값을 직접 할당받는 생성자 외에는 static메서드를 통해서만 얻을 수 있다.<br/>
     *
     * @param target Target Type (TYPE_CLIENT, TYPE_TOOL)
     * @return License Instance
     */
    public static License load(int target) throws InvalidLicenseException {
        return LicenseLoader.loadLicense(target);
    }

    /**
     * Load_from_Url The load is performed and the License instance is returned<br/>
     * <br/>
     * target업무에 따른 Url의 License를 Loading하고 License Instance를 반환한다.<br/>
     *
     * @param target    Target Type (TYPE_CLIENT, TYPE_TOOL)
     * @param url           License URL Resource
     * @return License Instance
     */
    public static License load(int target, URL url)
            throws InvalidLicenseException {
        return LicenseLoader.loadFromUrl(target, url);
    }

    /**
     * Load_from_File The load is performed and the License instance is returned<br/>
     * <br/>
     * target업무에 따른 File의 License를 loading하고 License Instance를 반환한다..<br/>
     *
     * @param target    Target Type (TYPE_CLIENT, TYPE_TOOL)
     * @param fileName  license location's file
     * @return License Instance
     */
    public static License load(int target, String fileName)
            throws InvalidLicenseException {
        return LicenseLoader.loadFromFile(target, fileName);
    }

    /**
     * Load_from_InputStream The load is performed and the License instance is returned<br/>
     * <br/>
     * target업무에 따른 InputStream의 License를 loading하고 License Instance를 반환한다..<br/>
     *
     * @param target    Target Type (TYPE_CLIENT, TYPE_TOOL)
     * @return License Instance
     */
    public static License load(int target, InputStream in)
            throws InvalidLicenseException {
        return LicenseLoader.loadFromStream(target, in);
    }

    /**
     * Load_from_Properties The load is performed and the License instance is returned<br/>
     * <br/>
     * target업무에 따른 Properties의 License를 Loading하고 License Instance를 반환한다..<br/>
     *
     * @param target        Target Type (TYPE_CLIENT, TYPE_TOOL)
     * @param properties    License Key/Value information
     * @return License Instance
     */
    public static License load(int target, Properties properties)
            throws InvalidLicenseException {
        return LicenseLoader.loadFromProperties(target, properties);
    }

    /**
     * is a boolean type to see if the content is loaded<br/>
     * <br/>
     * License가 Loading된 license content인지 boolean값으로 반환한다.
     * @return boolean
     */
    public static boolean isLoaded() {
        return LicenseLoader.isLoaded();
    }

    /**
     * Get License version
     * <br/><br/>
     * License 버전 정보를 반환한다.<br/>
     * @return String
     */
    public String getLicenseVersion() {
        return getFeature(KEY_LICENSE_VERSION);
    }

    /**
     * Get Product Name
     * <br/><br/>
     * 제품 정보를 반환한다.
     * @return String
     */
    public String getProductName() {
        return getFeature(KEY_PRODUCT_NAME);
    }

    /**
     * setup Product Name
     * <br/><br/>
     * 제품 정보를 설정한다.
     * @param productName Product Name String Value
     */
    public void setProductName(String productName) {
        addFeature(KEY_PRODUCT_NAME, productName);
    }

    /**
     * Get Product Version
     * <br/><br/>
     * 제품 버전을 반환한다.<br/>
     * @return String
     */
    public String getProductVersion() {
        return getFeature(KEY_PRODUCT_VERSION);
    }

    /**
     * setup Product Version
     * <br/><br/>
     * 제품 버전을 설정한다.<br/>
     * @param productVersion String Value
     */
    public void setProductVersion(String productVersion) {
        addFeature(KEY_PRODUCT_VERSION, productVersion);
    }

    /**
     * Get Product Customer
     * <br/><br/>
     * 라이선스 적용 대상 조회 (Service Container operated server)
     * @return String
     */
    public String getCustomerName() {
        return getFeature(KEY_CUSTOMER_NAME);
    }

    /**
     * setup Product Customer
     * <br/><br/>
     * 라이선스 적용 대상 설정 (Service Container operated server)
     * @param customerName String Value
     */
    public void setCustomerName(String customerName) {
        addFeature(KEY_CUSTOMER_NAME, customerName);
    }

    /**
     * Get Customer Domain
     * <br/><br/>
     * 도메인 정보 조회
     * @return String
     */
    public String getCustomerDomain() {
        return getFeature(KEY_CUSTOMER_DOMAIN);
    }

    /**
     * setup Customer Domain
     * <br/><br/>
     * 도메인 정보 설정
     * @param customerDomain String Value
     */
    public void setCustomerDomain(String customerDomain) {
        addFeature(KEY_CUSTOMER_DOMAIN, customerDomain);
    }

    /**
     * Get Server Ip Adress
     * <br/><br/>
     * Server Ip Adress를 조회한다.
     * @return String
     */
    public String getServerIpAddress() {
        return getFeature(KEY_SERVER_IP_ADDRESS);
    }

    /**
     * setup Server IP Address
     * <br/><br/>
     * Server IP Address를 설정한다.
     * @param serverIpAddress String Value
     */
    public void setServerIpAddress(String serverIpAddress) {
        addFeature(KEY_SERVER_IP_ADDRESS, serverIpAddress);
    }

    /**
     * Get License Serial Key
     * <br/><br/>
     * Encryption된 Serial Key를 반환한다.
     * @return String
     */
    public String getSerialKey() {
        return getFeature(KEY_SERIAL_KEY);
    }

    /**
     * setup Serial Key
     * Encryption된 Serial Key를 설정한다.
     * @param serialKey String Value
     */
    public void setSerialKey(String serialKey) {
        addFeature(KEY_SERIAL_KEY, serialKey);
    }

    /**
     * Get Talrifen Product License Feature
     * <br/><br/>
     * Talrifen 제품 라이선스 세부설정을 반환한다.
     * @param key key name
     * @return value
     */
    public String getFeature(String key) {
        return (String)properties.get(key);
    }

    /**
     * Add Talrifen Product License Feature
     * <br/><br/>
     * Talrifen Product License Feature 추가
     * @param key key name
     * @param value value
     */
    public void addFeature(String key, String value) {
        checkFreeze();
        properties.put(key, value);
    }

    /**
     * Delete Talrifen Product License Feature by exist Key
     * <br/><br/>
     * key Value를 기준으로 기존의 License Feature를 삭제한다
     * @param key key name
     * @return value
     */
    public String removeFeature(String key) {
        checkFreeze();
        return (String)properties.remove(key);
    }

    /**
     * activationDate/expirationDate check
     * <br/><br/>
     * activationDate/expirationDate check
     * @return boolean
     */
    public boolean isValidTime() {
        if (!frozen) {
            return false;
        }

        if (!initializedTime) {
            initializeTime();
            initializedTime = true;
        }

        if (isLimitByTime) {
            long now = getCurrentTime();
            if (log.isTraceEnabled()) {
                log.trace(StringUtils.normalizeSpace(
                        "isValidTime(): now="+now+", expireTime="+expireTime));
            }
            long diff = expireTime - now;
            // a month before the expiration the handler is warned, at most once an hour
            if (diff < 30 * 24 * 60 * 60L * 1000L) {   // a month
                if (diff <= 0L) {
                    if (log.isErrorEnabled()) {
                        log.error(StringUtils.normalizeSpace(EXPIRATION_PREFIX + " The license has expired."));
                    }
                    if (handlerProvider != null && handlerProvider.getLicenseExpirationHandler() != null) {
                        handlerProvider.getLicenseExpirationHandler().expired();
                    }
                } else if (now - loggedTime >= 60 * 60 * 1000L) {   // an hour
                    int remainDays = (int) (diff/1000/60/60/24);
                    if (log.isWarnEnabled()) {
                        log.warn(StringUtils.normalizeSpace(EXPIRATION_PREFIX + " The license is " +
                                remainDays + " days left."));
                    }
                    if (handlerProvider != null && handlerProvider.getLicenseExpirationHandler() != null) {
                        handlerProvider.getLicenseExpirationHandler().warn(remainDays);
                    }
                    loggedTime = now;
                }
            }
            return now >= activationTime && now < expireTime;
        }

        return true;
    }

    /**
     * Check basic license information
     *  - Product Name
     *  - Function
     * <br/><br/>
     * 기본 라이선스 정보 확인
     *  - 제품 이름
     *  - 기능
     *
     * @param product Product Name
     * @param function Function Code
     * @return boolean
     */
    public boolean isFunctionSupported(String product, int function) {
        if (isValidTime()) {
            if (!initializedFunction) {
                initializeFunction();
                initializedFunction = true;
            }

            if (this.product.equals(product)) {
                if (this.function == 0) {
                    return true;
                }
                if (log.isTraceEnabled()) {
                    log.trace(StringUtils.normalizeSpace(
                            "isFunctionSupported(): function="+Integer.toBinaryString(this.function)
                            +", functionCode="+Integer.toBinaryString(function)
                            +", (function & functionCode)="+Integer.toBinaryString(this.function & function)));
                }
                return (this.function & function) == function;
            }
        }

        return false;
    }

    /**
     * Check basic license information
     *  - Product Name
     *  - Function BitSet
     * <br/><br/>
     * 기본 라이선스 정보 확인
     *  - 제품 이름
     *  - 기능 BitSet
     *
     * @param product Product Name
     * @param functionBitSet Function BitSet
     * @return boolean
     */
    public boolean isFunctionSupported(String product, BitSet functionBitSet) {

        int bitLen = functionBitSet.size();
        if (bitLen > 16) {
            bitLen = 16;
        }
        int functionCode = 0;
        for (int i = 0; i < bitLen; i++) {
            if (functionBitSet.get(i)) {
                functionCode += (int) Math.pow(2, i);
            }
        }

        if (log.isTraceEnabled()) {
            log.trace(StringUtils.normalizeSpace(
                    "isFunctionSupported(): functionBitSet="
                    +functionBitSet+", functionCode="+functionCode));
        }
        return isFunctionSupported(product, functionCode);
    }

    /**
     * Freeze the inserted information so that it can not be changed
     * <br/><br/>
     * 삽입된 정보를 변화될 수 없도록 Freeze 시킨다.
     */
    public void freeze() {
        frozen = true;
    }

    /**
     * is limit By time check
     *  - LicenseType check
     *      -> isLimitByMonth
     *      -> isLimitByYear
     * <br/><br/>
     * 라이선스 타입이 월/년 단위 기간 제한인지 여부를 반환
     * @return boolean
     */
    public boolean isLimitByTime() {
        String licenseType = getFeature(KEY_PRODUCT_LICENSE_TYPE);
        if (log.isTraceEnabled()) {
            log.trace(StringUtils.normalizeSpace(
                    "isLimitByTime(): licenseType="+licenseType));
        }
        return isLimitByMonth(licenseType) || isLimitByYear(licenseType);
    }

    /**
     * Get Activation Date
     * <br/><br/>
     * getActivation Time millisecond of activation date
     * <br/><br/>
     * @return ms
     */
    public long getActivationTime() {
        String dateStr = getFeature(KEY_DATE_ACTIVATION);
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
        try {
            Date date = df.parse(dateStr);
            if (log.isTraceEnabled()) {
                log.trace(StringUtils.normalizeSpace(
                        "getActivationTime(): date="+date+", dateStr="+dateStr));
            }
            return date.getTime();
        } catch (ParseException e) {
            if (log.isErrorEnabled()) {
                log.error("Could not parse date", e);
            }
            return defaultActivationTime;
        }
    }

    /**
     * Get Expiration Date
     * <br/><br/>
     * getExpire Time millisecond of expiration date
     * <br/><br/>
     * @return ms
     */
    public long getExpireTime() {
        return getExpireTime(getActivationTime());
    }

    /**
     * Return the current time
     * <br/><br/>
     * 현재 시간
     *
     * @return System.currentTimeMillis();
     */
    long getCurrentTime() {
        return System.currentTimeMillis();
    }

    /**
     * 라이선스 기간 제한 여부, 활성일, 만료일 초기화
     * <br/><br/>
     */
    //라이선스 획득일, 만료일 getActivationTime()
    private void initializeTime() {
        isLimitByTime = isLimitByTime();
        activationTime = getActivationTime();
        expireTime = getExpireTime(activationTime);
        if (log.isTraceEnabled()) {
            log.trace(StringUtils.normalizeSpace(
                    "initializeTime(): isLimitByTime="+isLimitByTime
                    +", activationTime="+new Date(activationTime)
                    +", expireTime="+new Date(expireTime)));
        }
    }

    /**
     * expiration check by Month
     * <br/><br/>
     * @param licenseType the license type's target
     * @return  true if the license term is counted in months
     */
    private boolean isLimitByMonth(String licenseType) {
        if (licenseType == null) {
            return false;
        }
        return licenseType.indexOf("TimeByMonth") != -1;
    }

    /**
     * expiration check by Year
     * <br/><br/>
     * @param licenseType the license type's target
     * @return  true if the license term is counted in years
     */
    private boolean isLimitByYear(String licenseType) {
        if (licenseType == null) {
            return false;
        }
        return licenseType.indexOf("TimeByYear") != -1;
    }

    /**
     * license expire time
     * <br/><br/>
     * @param activationTime the activation date
     * @return  the expiration of date
     */
    private long getExpireTime(long activationTime) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date(activationTime));

        String termStr = getFeature(KEY_DATE_TERM);
        try {
            int term = Integer.parseInt(termStr);
            String licenseType = getFeature(KEY_PRODUCT_LICENSE_TYPE);
            if (isLimitByMonth(licenseType)) {
                cal.add(Calendar.MONTH, term);
            } else {
                cal.add(Calendar.YEAR, term);
            }

            return cal.getTime().getTime();
        } catch (NumberFormatException e) {
            if (log.isErrorEnabled()) {
                log.error("Could not parse int", e);
            }
            return defaultExpiredTime;
        }
    }

    /**
     * All functions initializing
     * <br/><br/>
     * 라이선스에 대한 기능 설정 초기화
     */

    private void initializeFunction() {
        product = getProduct();
        function = getFunction();
    }

    /**
     * license product name
     * <br/><br/>
     * @return product name
     */
    private String getProduct() {
        return getFeature(KEY_PRODUCT_NAME);
    }

    /**
     * get license feature 's function
     * <br/><br/>
     * @return  the function code parsed from its binary string
     */
    private int getFunction() {
        String functionStr = getFeature(KEY_PRODUCT_FUNCTION_BINARY);   // Function code info
        int function = Integer.parseInt(functionStr, 2);
        if (log.isTraceEnabled()) {
            log.trace(StringUtils.normalizeSpace(
                    "getFunction(): function="+Integer.toBinaryString(function)+", functionStr="+functionStr));
        }
        return function;
    }

    /**
     * Check flag by license attribute setting executed
     * <br/><br/>
     * 라이선스 속성 설정시 Flag 체크여부
     */
    private void checkFreeze() {
        if (frozen) {
            throw new IllegalStateException("License is frozen");
        }
    }
}
