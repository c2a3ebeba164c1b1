package com.talrifen.java.xapi.license;

import com.talrifen.java.xapi.license.A.E;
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
 * {@kr
 * 엔터프라이즈 버전 사용을 위한 시리얼 정보를 관리하는 클래스. 
 * }
 */
public class License
{
    private Log log = LogFactory.getLog(License.class);
    
    public static final int TYPE_SERVER = 0;
    public static final int TYPE_CLIENT = 1;
    public static final int TYPE_TOOL   = 2;
    
    public static final String KEY_LICENSE_VERSION          = "license.version";
    public static final String KEY_PRODUCT_NAME             = "product.name";
    public static final String KEY_PRODUCT_VERSION          = "product.version";
    public static final String KEY_PRODUCT_FUNCTION         = "product.function";
    public static final String KEY_PRODUCT_FUNCTION_BINARY  = "product.function.binary";
    public static final String KEY_PRODUCT_LICENSE_TYPE     = "product.licenseType";
    public static final String KEY_CUSTOMER_NAME            = "customer.name";
    public static final String KEY_CUSTOMER_DEVELOPER_COUNT = "customer.developerCount";
    public static final String KEY_CUSTOMER_DOMAIN          = "customer.rootDomain";
    public static final String KEY_CUSTOMER_TARGET_PLATFORM = "customer.targetPlatform";
    public static final String KEY_DATE_ACTIVATION          = "date.activation";
    public static final String KEY_DATE_TERM                = "date.term";
    public static final String KEY_DATE_TERM_UNIT           = "date.term.unit";
    public static final String KEY_SERVER_CPU_CORE_COUNT    = "server.cpuCoreCount";
    public static final String KEY_SERVER_IP_ADDRESS        = "server.ipAddress";
    public static final String KEY_SERIAL_KEY               = "key";

    public static final String PRODUCT_TALRIFEN_PLATFORM     = "talrifen platform";
    public static final String PRODUCT_XPOP                 = "X-POP";
    public static final String PRODUCT_XPUSH                = "X-PUSH";
    public static final String PRODUCT_XUP                  = "X-UP";
    public static final String PRODUCT_NEXUP                = "Nex-UP";
    public static final String PRODUCT_NEXALAP              = "NexaLAP";
    
    private static long defaultActivationTime = 0;
    private static long defaultExpiredTime    = 0;
    
    static {
        Calendar cal = Calendar.getInstance();
        cal.set(2999, 11, 31, 23, 59, 59);
        defaultActivationTime = cal.getTime().getTime();
        cal.set(1970, 0, 1, 0, 0, 0);
        defaultExpiredTime = cal.getTime().getTime();
    }
    
    private Map properties;
    
    private boolean initializedTime;
    
    private boolean isLimitByTime;
    private long activationTime;
    private long expireTime;
    private long loggedTime;
    
    private boolean initializedFunction;

    private String product;
    private int function;
    
    private boolean frozen;
    
    private static final String EXPIRATION_PREFIX = PlatformGlobals.getStringProperty("platform.license.expiration.log.prefix", "");
    private static LicenseExpirationHandlerProvider handlerProvider = null;
    
    static {
        handlerProvider = PlatformCompatibilityUtils.loadLicenseExpirationHandlerProvider();
    }
    
    public License()
    {
        this.properties = new HashMap();
    }
    
    /**
     * {@kr
     * 현재 프로세스에 적재된 {@code License} 객체를 반환한다.
     * @return Returns the {@code License}
     * }
     */
    public static License getInstance()
    {
        return E.C();
    }
    
    /**
     * {@kr
     * 현재 프로세스에 적재된 {@code License} 객체를 반환한다.
     * 
     * @param type the license type(TYPE_SERVER, TYPE_CLIENT, , TYPE_TOOL)
     * @return Returns the {@code License}
     * }
     */
    public static License getInstance(int type)
    {
        return E.B(type);
    }
    
    public static License load(final int type) throws InvalidLicenseException
    {
        return E.A(type);
    }
    
    public static License load(final int type, final URL url) throws InvalidLicenseException
    {
        return E.A(type, url);
    }
    
    public static License load(final int type, final String filename) throws InvalidLicenseException
    {
        return E.A(type, filename);
    }
    
    public static License load(final int type, final InputStream in) throws InvalidLicenseException
    {
        return E.A(type, in);
    }
    
    public static License load(final int type, final Properties properties) throws InvalidLicenseException
    {
        return E.A(type, properties);
    }
    
    public static boolean isLoaded()
    {
        return E.B();
    }
    
    public String getLicenseVersion()
    {
        return this.getFeature(KEY_LICENSE_VERSION);
    }
    
    public String getProductName()
    {
        return this.getFeature(KEY_PRODUCT_NAME);
    }
    
    public void setProductName(String productName)
    {
        this.addFeature(KEY_PRODUCT_NAME, productName);
    }
    
    public String getProductVersion()
    {
        return this.getFeature(KEY_PRODUCT_VERSION);
    }
    
    public void setProductVersion(String productVersion)
    {
        this.addFeature(KEY_PRODUCT_VERSION, productVersion);
    }
    
    public String getCustomerName()
    {
        return this.getFeature(KEY_CUSTOMER_NAME);
    }
    
    public void setCustomerName(String customerName)
    {
        this.addFeature(KEY_CUSTOMER_NAME, customerName);
    }
    
    public String getCustomerDomain()
    {
        return this.getFeature(KEY_CUSTOMER_DOMAIN);
    }
    
    public void setCustomerDomain(String customerDomain)
    {
        this.addFeature(KEY_CUSTOMER_DOMAIN, customerDomain);
    }
    
    public String getServerIpAddress()
    {
        return this.getFeature(KEY_SERVER_IP_ADDRESS);
    }
    
    public void setServerIpAddress(String serverIpAddress)
    {
        this.addFeature(KEY_SERVER_IP_ADDRESS, serverIpAddress);
    }
    
    public String getSerialKey()
    {
        return this.getFeature(KEY_SERIAL_KEY);
    }
    
    public void setSerialKey(String serialKey)
    {
        this.addFeature(KEY_SERIAL_KEY, serialKey);
    }
    
    public String getFeature(String name)
    {
        Object val = this.properties.get(name);
        return (String) val;
    }
    
    public void addFeature(String name, String value)
    {
        this.checkFreeze();
        this.properties.put(name, value);
    }
    
    public String removeFeature(String name)
    {
        this.checkFreeze();
        
        Object value = this.properties.remove(name);
        
        return (String) value;
    }
    
    public boolean isValidTime()
    {
        if (!this.frozen)
        {
            return false;
        }
        
        if (!this.initializedTime)
        {
            this.initializeTime();
            this.initializedTime = true;
        }
        
        if (this.isLimitByTime)
        {
            final long now = this.getCurrentTime();
            
            if (log.isTraceEnabled())
            {
                log.trace(StringUtils.normalizeSpace("isValidTime(): now=" + now + ", expireTime=" + this.expireTime));
            }
            
            final long remains = this.expireTime - now;
            
            // 만료 30일 전부터 경고하며, 경고 로그는 최대 1시간에 한 번 남긴다.
            if (remains < 30L * 24 * 60 * 60 * 1000)
            {
                if (remains <= 0L)
                {
                    if (log.isErrorEnabled())
                    {
                        log.error(StringUtils.normalizeSpace(EXPIRATION_PREFIX + " The license has expired."));
                    }
                    
                    if (handlerProvider != null)
                    {
                        if (handlerProvider.getLicenseExpirationHandler() != null)
                        {
                            handlerProvider.getLicenseExpirationHandler().expired();
                        }
                    }
                }
                else
                {
                    if (now - this.loggedTime >= 3600000)
                    {
                        final int remainDays = (int) (remains / 1000 / 60 / 60 / 24);
                        
                        if (log.isWarnEnabled())
                        {
                            log.warn(StringUtils.normalizeSpace(EXPIRATION_PREFIX + " The license is " + remainDays + " days left."));
                        }
                        
                        if (handlerProvider != null)
                        {
                            if (handlerProvider.getLicenseExpirationHandler() != null)
                            {
                                handlerProvider.getLicenseExpirationHandler().warn(remainDays);
                            }
                        }
                        
                        this.loggedTime = now;
                    }
                }
            }
            
            // 활성 시각 이전과 만료 시각 이후로 각각 7일의 유예를 둔다.
            return now >= this.activationTime - 7L * 24 * 60 * 60 * 1000 && now < this.expireTime + 7L * 24 * 60 * 60 * 1000;
        }
        
        return true;
    }
    
    public boolean isFunctionSupported(String productName, final int functionCode)
    {
        if (!this.isValidTime()) return false;
        
        if (!this.initializedFunction)
        {
            this.initializeFunction();
            this.initializedFunction = true;
        }
        
        if (!product.equals(productName))
        {
            return false;
        }
        
        if (function == 0)
        {
            return true;
        }
        
        if (log.isTraceEnabled())
        {
            log.trace(StringUtils.normalizeSpace("isFunctionSupported(): function=" + Integer.toBinaryString(function) + ", functionCode=" + Integer.toBinaryString(functionCode) + ", (function & functionCode)=" + Integer.toBinaryString(function & functionCode)));
        }
        
        return (this.function & functionCode) == functionCode;
    }
    
    public boolean isFunctionSupported(String productName, BitSet functionBitSet)
    {
        int count = functionBitSet.size();
        if (count > 16)
        {
            count = 16;
        }
        
        int functionCode = 0;
        for (int i = 0; i < count; i++)
        {
            if (functionBitSet.get(i))
            {
                functionCode = functionCode + (int) Math.pow(2, i);
            }
        }
        
        if (log.isTraceEnabled())
        {
            log.trace(StringUtils.normalizeSpace("isFunctionSupported(): functionBitSet=" + functionBitSet + ", functionCode=" + functionCode));
        }
        
        return this.isFunctionSupported(productName, functionCode);
    }
    
    public void freeze()
    {
        this.frozen = true;
    }
    
    public boolean isLimitByTime()
    {
        String licenseType = this.getFeature(KEY_PRODUCT_LICENSE_TYPE);
        
        if (log.isTraceEnabled())
        {
            log.trace(StringUtils.normalizeSpace("isLimitByTime(): licenseType=" + licenseType));
        }
        
        return this.isLimitByMonth(licenseType) || this.isLimitByYear(licenseType);
    }
    
    public long getActivationTime()
    {
        String dateStr = this.getFeature(KEY_DATE_ACTIVATION);
        
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        
        try
        {
            Date date = format.parse(dateStr);
            
            if (log.isTraceEnabled())
            {
                log.trace(StringUtils.normalizeSpace("getActivationTime(): date=" + date + ", dateStr=" + dateStr));
            }
            
            return date.getTime();
        }
        catch (ParseException ex)
        {
            if (log.isErrorEnabled())
            {
                log.error("Could not parse date", ex);
            }
            
            return License.defaultActivationTime;
        }
    }
    
    public long getExpireTime()
    {
        return this.getExpireTime(this.getActivationTime());
    }
    
    long getCurrentTime()
    {
        return System.currentTimeMillis();
    }
    
    private void initializeTime()
    {
        this.isLimitByTime = this.isLimitByTime();
        
        this.activationTime = this.getActivationTime();
        this.expireTime = this.getExpireTime(this.activationTime);
        
        this.loggedTime = 0L;
        
        if (log.isTraceEnabled())
        {
            log.trace(StringUtils.normalizeSpace("initializeTime(): isLimitByTime=" + this.isLimitByTime + ", activationTime=" + new Date(this.activationTime) + ", expireTime=" + new Date(this.expireTime)));
        }
    }
    
    private boolean isLimitByMonth(String licenseType)
    {
        if (licenseType == null)
        {
            return false;
        }
        
        return licenseType.indexOf("TimeByMonth") != -1;
    }
    
    private boolean isLimitByYear(String licenseType)
    {
        if (licenseType == null)
        {
            return false;
        }
        
        return licenseType.indexOf("TimeByYear") != -1;
    }
    
    private long getExpireTime(long activationTime)
    {
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date(activationTime));
        
        String termStr = this.getFeature(KEY_DATE_TERM);
        try
        {
            int term = Integer.parseInt(termStr);
            String licenseType = this.getFeature(KEY_PRODUCT_LICENSE_TYPE);
            
            if (this.isLimitByMonth(licenseType))
            {
                cal.add(2, term);
            }
            else
            {
                cal.add(1, term);
            }
            
            return cal.getTime().getTime();
        }
        catch (NumberFormatException ex)
        {
            if (log.isErrorEnabled())
            {
                log.error("Could not parse int", ex);
            }
            
            return License.defaultExpiredTime;
        }
    }
    
    private void initializeFunction()
    {
        this.product = this.getProduct();
        this.function = this.getFunction();
    }
    
    private String getProduct()
    {
        return this.getFeature(KEY_PRODUCT_NAME);
    }
    
    private int getFunction()
    {
        String functionStr = this.getFeature(KEY_PRODUCT_FUNCTION_BINARY);
        
        int function = Integer.parseInt(functionStr, 2);
        
        if (log.isTraceEnabled())
        {
            log.trace(StringUtils.normalizeSpace("getFunction(): function=" + Integer.toBinaryString(function) + ", functionStr=" + functionStr));
        }
        
        return function;
    }
    
    private void checkFreeze()
    {
        if (this.frozen)
        {
            throw new IllegalStateException("License is frozen");
        }
    }

}
