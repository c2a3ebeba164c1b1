package com.talrifen.java.xapi.license.internal;

import com.talrifen.java.xapi.license.InvalidLicenseException;
import com.talrifen.java.xapi.license.License;
import com.talrifen.java.xapi.util.JavaEnvUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This is the class to load and manage {@link License}.
 */
@SuppressWarnings("nls")
public class LicenseLoader {

    /** The file name of license file. */
    private static final String LICENSE_FILE_NAME = "TalrifenN_server_license.xml"; //$NON-NLS-1$

    /** The messeage(log) when license file load. */
    public static List loadMessages = new ArrayList();

    /** The {@link License} object. */
    private static License license = null;

    /**
     * Gets the {@link License} object.
     * @return the {@link License} object
     */
    public static License getLicense() {
        return license;
    }

    /**
     * Gets or loads the {@link License} object.
     * @param  type    the type of license
     * @return the {@link License} object
     */
    public static License getOrLoadLicense(int type) {
        // The first successful load is cached, and later calls return it without rereading the
        // file, whatever type they pass. A failed load leaves the field null, so the next call
        // tries again. InvalidLicenseException must be unchecked for this method to compile
        // without a throws clause, so the failure reaches the caller.
        if (license == null) {
            license = loadLicense(type);
        }

        return license;
    }

    /**
     * Loads the {@link License} object.
     * @param  type    the type of license
     * @return the {@link License} object
     * @throws InvalidLicenseException if invalid license
     */
    public static License loadLicense(int type) throws InvalidLicenseException {
        // Cleared first so the messages describe only this attempt and do not pile up across
        // reloads.
        loadMessages.clear();

        String licenseFileName = LICENSE_FILE_NAME;

        URL url = null;
        InvalidLicenseException invalidLicenseException = null;

        // JAR FILE 폴더에 라이센스 파일이 있는지 확인
        url = findLicenseInJarDir(licenseFileName);
        // The directory holding the jar is searched before the classpath. A file there that fails
        // to load does not end the search; its exception is kept for the final report.
        if (url != null) {
            try {
                license = loadLicenseFromUrl(type, url);
                return license;
            } catch (InvalidLicenseException e) {
                invalidLicenseException = e;
                final String msg = "Invalid license: jarResource="+url; //$NON-NLS-1$
                Log log = LogFactory.getLog(LicenseLoader.class);
                if ( log.isWarnEnabled() ) {
                    log.warn(StringUtils.normalizeSpace(msg), e);
                }
                loadMessages.add("WARN "+msg+", ex="+e.getMessage());
            }
        }

        // classpath에 있는지 확인
        url = findLicenseOnClasspath(licenseFileName);
        if (url != null) {
            // A failure here is not caught and propagates directly, replacing any error remembered
            // from the jar directory.
            license = loadLicenseFromUrl(type, url);
            return license;
        }

        // When neither location gave a usable file, the jar-directory error wins over a generic
        // "not found". This way the caller learns why the file that did exist was rejected.
        if (invalidLicenseException == null) {
            throw new InvalidLicenseException(1, "License not found"); //$NON-NLS-1$
        } else {
            throw invalidLicenseException;
        }
    }

    /**
     * Loads {@link License} object from url.
     * @param  type  the type of license
     * @param  url   the url of the license
     * @return the created {@link License} object
     * @throws InvalidLicenseException if invalid license
     */
    public static License loadLicenseFromUrl(int type, URL url) throws InvalidLicenseException {
        Log log = LogFactory.getLog(LicenseLoader.class);
        if ( log.isTraceEnabled() ) {
            log.trace(StringUtils.normalizeSpace("load(): url="+url));
        }

        // 라이센스 로드
        InputStream inputStream = null;
        try {
            // The stream is closed in finally on every path. A close failure is only logged, so it
            // never hides the load result or exception.
            inputStream = url.openStream();

            license = loadLicenseFromStream(type, inputStream);
        } catch (IOException e) {
            // Missing or unreadable resources surface as InvalidLicenseException with code 1, the
            // same code used for "License not found".
            throw new InvalidLicenseException(1, e.getMessage());
        } catch (InvalidLicenseException e) {
            throw e;
        } finally {
            if ( inputStream != null ) {
                try { inputStream.close(); } catch (IOException e) {
                    if ( log.isErrorEnabled() ) {
                        log.error(e.getMessage());
                    }
                }
            }
        }

        // loadLicenseFromStream already stored this object in the static field on success.
        return license;
    }

    /**
     * Loads {@link License} object from file.
     * @param  type     the type of license
     * @param  filename the filename of the license
     * @return the created {@link License} object
     * @throws InvalidLicenseException if invalid license
     */
    public static License loadLicenseFromFile(int type, String filename) throws InvalidLicenseException {
        Log log = LogFactory.getLog(LicenseLoader.class);
        if ( log.isTraceEnabled() ) {
            log.trace(StringUtils.normalizeSpace("load(): filename="+filename));
        }

        FileInputStream fis = null;
        try {
            // A relative filename resolves against the process working directory.
            fis = new FileInputStream(filename);

            license = loadLicenseFromStream(type, fis);
        } catch (IOException e) {
            throw new InvalidLicenseException(1, e.getMessage());
        } catch (InvalidLicenseException e) {
            throw e;
        } finally {
            if ( fis != null ) {
                try {
                    fis.close();
                } catch (IOException e) {
                    if ( log.isErrorEnabled() ) {
                        log.error(e.getMessage());
                    }
                }
            }
        }
        return license;
    }

    /**
     * Loads {@link License} object form {@link InputStream}.
     * @param  type        the type of license
     * @param  inputStream the {@link InputStream} object
     * @return the created {@link License} object
     * @throws InvalidLicenseException if invalid license
     */
    public static License loadLicenseFromStream(int type, InputStream inputStream) throws InvalidLicenseException {
        // This local shadows the static field, which is why the field is written below through the
        // class name.
        License license = null;

        try {
            LicenseXmlParser parser = new LicenseXmlParser();
            license = parser.loadFromStream(inputStream);
        } catch (IOException e) {
            throw new InvalidLicenseException(1, e.getMessage());
        }

        // Order matters: parse, validate, freeze, then publish. The static field is only replaced
        // after validation passes, so a failed load leaves any earlier license in place. The
        // stream is not closed here; the caller owns it.
        LicenseValidator validator = new LicenseValidator();
        validator.validate(type, license);

        license.freeze();

        // success
        LicenseLoader.license = license;

        return license;
    }

    /**
     * Loads and creates {@link License} object from {@link Properties}.
     * @param  type  the type of license
     * @param  props {@link Properties}
     * @return the created {@link License} object
     * @throws InvalidLicenseException if invalid license
     */
    public static License loadLicenseFromProperties(int type, Properties props) throws InvalidLicenseException {
        // Properties.getProperty returns null for absent keys, so missing entries reach the
        // validator as nulls.
        License license = new License();
        license.setCustomerName( props.getProperty("customer.name") ); //$NON-NLS-1$
        license.setCustomerDomain( props.getProperty("customer.rootDomain") ); //$NON-NLS-1$
        license.setServerIpAddress( props.getProperty("server.ipAddress") ); //$NON-NLS-1$
        license.setSerialKey( props.getProperty("key") ); //$NON-NLS-1$

        LicenseValidator validator = new LicenseValidator();
        validator.validate(type, license);

        license.freeze();

        // success
        LicenseLoader.license = license;

        return license;
    }

    /**
     * Gets whether the {@link License} object is loaded or not.
     * @return <code>true</code> if {@link License} object is loaded, otherwise <code>false</code>
     */
    public static boolean isLicenseLoaded() {
        return license != null;
    }



    /**
     * Finds license file in JAR directory.
     * @param  licenseFileName the license file name
     * @return the URL of the license file in JAR directory, otherwise <code>null</code>
     */
    private static URL findLicenseInJarDir(String licenseFileName) {
        // The resource path of License itself, e.g. "com/talrifen/java/xapi/license/License.class".
        // Its URL reveals which jar the class came from.
        String licenseClassPathFile = License.class.getName().replace('.', '/') + ".class";
        URL urlResource = License.class.getClassLoader().getResource(licenseClassPathFile);

        Log log = LogFactory.getLog(LicenseLoader.class);
        if ( log.isDebugEnabled() ) {
            log.debug(StringUtils.normalizeSpace("getJarLocationResource(): path="+licenseClassPathFile+", url="+urlResource));
        }
        String protocol = urlResource.getProtocol();
        String urlFile = urlResource.getFile();

        String file = urlFile;

        // Percent escapes such as %20 must be decoded, or File will not find paths with spaces.
        // The two-argument form names the charset; if decoding fails, the still-encoded string is
        // used.
        if ( JavaEnvUtils.isAtLeastJavaVersion("1.4") ) {
            try {
                file = URLDecoder.decode(file, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                if ( log.isErrorEnabled() ) {
                    log.error(StringUtils.normalizeSpace("Could not decode filename: urlFile="+urlFile), e);
                }
            }
        } else {
            file = URLDecoder.decode(file);
        }


        if ( log.isDebugEnabled() ) {
            log.debug(StringUtils.normalizeSpace("getJarLocationResource(): protocol="+protocol+", file="+file+", urlFile="+urlFile));
        }

        // Worked example: "file:/app/lib/a.jar!/com/.../License.class" gives start 5 and stops at
        // "!/". The path is "/app/lib/a.jar", so the license is looked for as
        // "/app/lib/TalrifenN_server_license.xml".
        int start = file.startsWith("file:") ? "file:".length() : 0;
        int separatorIndex = file.indexOf("!/", start);
        if (separatorIndex < 0) {
            // When class path contains "jar" followed by something other than "!/"
            separatorIndex = file.indexOf(".jar/", start);

            if (separatorIndex > 0) {
                // Adding 4 keeps ".jar" in the path and drops only the "/" after it.
                separatorIndex += 4;
            }
        }
        // With neither marker, as for classes loaded from a plain directory, no jar directory is
        // searched and null is returned without a message.
        if (separatorIndex > 0) {

            String filePath = file.substring(start, separatorIndex);
            File jarFile = new File(filePath);

            // locate license file
            File licenseFile = new File(jarFile.getParent(), licenseFileName);

            boolean exists = licenseFile.exists();

            if ( log.isDebugEnabled() ) {
                log.debug(StringUtils.normalizeSpace("getJarLocationResource(): jarFile="+jarFile+", licenseFile="+licenseFile+", licenseExists="+exists));
            }

            if (exists) {
                try {
                    // A MalformedURLException is treated like a missing file, so the caller goes
                    // on to the classpath.
                    URL res = licenseFile.toURL();

                    if ( log.isInfoEnabled() ) {
                        log.info(StringUtils.normalizeSpace("Loaded license file in JAR dir: path="+licenseFile.getAbsolutePath()));
                    }
                    loadMessages.add("INFO Loaded license file in JAR dir: path="+licenseFile.getAbsolutePath());

                    return res;
                } catch (MalformedURLException e) {
                    final String msg = "Could not find license file in JAR dir: "; //$NON-NLS-1$

                    if ( log.isInfoEnabled() ) {
                        log.info(StringUtils.normalizeSpace(msg+e.getMessage())); //$NON-NLS-1$
                    }
                    loadMessages.add("INFO "+msg+e.getMessage());
                    // ignore
                }
            } else {
                final String msg = "Could not find license file in JAR dir: path="+licenseFile.getAbsolutePath(); //$NON-NLS-1$

                if ( log.isInfoEnabled() ) {
                    log.info(StringUtils.normalizeSpace(msg));
                }
                loadMessages.add("INFO "+msg);
            }
        }

        return null;
    }

    /**
     * Finds license file on class path.
     * @param licenseFileName the license file name
     */
    private static URL findLicenseOnClasspath(String licenseFileName) {
        // classpath에 있는지 확인
        ClassLoader contextClassLoader = Thread.currentThread().getContextClassLoader();
        Log log = LogFactory.getLog(LicenseLoader.class);
        try {
            // The thread context class loader is used here, which can differ from the loader that
            // loaded License. Any Throwable, including a null context loader, is logged and turns
            // into "not found".
            URL url = contextClassLoader.getResource(licenseFileName);
            if ( log.isDebugEnabled() ) {
                log.debug(StringUtils.normalizeSpace("getClasspathResource(): url="+url));
            }

            // Computed only for the log and message text; it does not affect the lookup.
            String classpath = getClassPathString();

            if (url == null) {
                String msg = "Could not find license file in CLASSPATH: class path="; //$NON-NLS-1$
                if ( log.isInfoEnabled() ) {
                    log.info(StringUtils.normalizeSpace(msg+ classpath)); //$NON-NLS-1$
                }
                loadMessages.add("INFO "+msg+classpath);
            } else {
                String msg = "Loaded license file in CLASSPATH: class path="; //$NON-NLS-1$

                if ( log.isInfoEnabled() ) {
                    log.info(StringUtils.normalizeSpace(msg+ classpath)); //$NON-NLS-1$
                    log.info(StringUtils.normalizeSpace("Loaded license file in CLASSPATH: url="+url)); //$NON-NLS-1$
                }
                loadMessages.add("INFO "+msg+classpath);
                loadMessages.add("INFO Loaded license file in CLASSPATH: url="+url);
            }
            return url;
        } catch (Throwable e) {
            String msg = "Could not find license file in CLASSPATH: "; //$NON-NLS-1$
            if ( log.isInfoEnabled() ) {
                log.info(StringUtils.normalizeSpace(msg + e.getMessage())); //$NON-NLS-1$
            }
            loadMessages.add("INFO "+msg + e.getMessage());
            return null;
        }
    }

    /**
     * Gets class path to {@link String}.
     * @return class path to {@link String}
     */
    private static String getClassPathString() {
        String classpath = "";

        ClassLoader contextClassLoader = Thread.currentThread().getContextClassLoader();

        // URLClassLoader entries are joined with the platform separator. For example, "file:/a/"
        // and "file:/b.jar" become "file:/a/:file:/b.jar" where the separator is ':'. Other
        // loaders fall back to the java.class.path property.
        if ( contextClassLoader instanceof URLClassLoader ) {
            String pathSep = System.getProperty("path.separator");
            StringBuffer sb = new StringBuffer();
            
            URL[] urls = ((URLClassLoader)contextClassLoader).getURLs();
            int len = urls == null ? 0 : urls.length;
            for (int i = 0; i < len; ++i) {
                if ( i > 0 ) {
                    sb.append(pathSep);
                }
                sb.append(urls[i]);
            }
            classpath = sb.toString();
        } else {
            classpath = System.getProperty("java.class.path"); //$NON-NLS-1$
        }

        return classpath;
    }

}
