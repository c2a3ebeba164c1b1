/*
 * Static helpers that create temporary files and discover pluggable implementations at runtime
 * through the standard ServiceLoader mechanism. The five loader methods share one pattern: they
 * build a ServiceLoader for an interface, take the first provider it finds and return it. If no
 * provider is registered, they return null instead of throwing. Nothing is cached between calls,
 * so callers must check for null.
 */
package com.talrifen.java.xapi.util;

import com.talrifen.java.xapi.data.DataConvertProvider;
import com.talrifen.java.xapi.license.LicenseExpirationHandlerProvider;
import com.talrifen.java.xapi.tx.PlatformUtils.PlatformEncoderFactory;
import com.talrifen.java.xapi.tx.PlatformUtils.PlatformFileHandlerFactory;
import com.talrifen.java.xapi.tx.StreamLog.StreamLogFileFactory;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Iterator;
import java.util.ServiceLoader;

public class PlatformCompatibilityUtils
{
    /**
     * The private constructor stops instantiation, so the class is used only through its static
     * methods.
     */
    private PlatformCompatibilityUtils() {
    }

    // ------------------------------------------------------------------------
    //  1. Temp File
    // ------------------------------------------------------------------------
    public static final File createTempFile(String prefix, String suffix) throws IOException {
        // The empty file is created on disk in the default temporary directory, with a generated
        // name between prefix and suffix (a null suffix gives ".tmp"). Nothing here deletes it, so
        // the caller owns its cleanup.
        return Files.createTempFile(prefix, suffix).toFile();
    }

    // ------------------------------------------------------------------------
    //  2. Platform Encoder
    // ------------------------------------------------------------------------
    public static final PlatformEncoderFactory loadPlatformEncoderFactory() {
        PlatformEncoderFactory platformEncoderFactory = null;

        // ServiceLoader.load(Class) searches with the current thread's context class loader, so
        // which providers are visible depends on the calling thread.
        ServiceLoader<PlatformEncoderFactory> loader = ServiceLoader.load(PlatformEncoderFactory.class);
        Iterator<PlatformEncoderFactory> iterator = loader.iterator();
        // Only the first provider in discovery order is taken; any others are ignored, and
        // classpath order decides which one wins. If none is registered the null set above is
        // returned.
        if (iterator.hasNext()) {
            // next() instantiates the provider, so a bad registration surfaces here as a
            // ServiceConfigurationError that this method does not catch.
            platformEncoderFactory = iterator.next();
        }

        return platformEncoderFactory;
    }
    
    // ------------------------------------------------------------------------
    //  3. PlatformFileHandler
    // ------------------------------------------------------------------------
    public static final PlatformFileHandlerFactory loadPlatformFileHandlerFactory() {
        PlatformFileHandlerFactory platformFileHandlerFactory = null;

        // Each call builds a fresh loader, so repeated calls return new provider instances rather
        // than a shared one.
        ServiceLoader<PlatformFileHandlerFactory> loader = ServiceLoader.load(PlatformFileHandlerFactory.class);
        Iterator<PlatformFileHandlerFactory> iterator = loader.iterator();
        if (iterator.hasNext()) {
            platformFileHandlerFactory = iterator.next();
        }

        return platformFileHandlerFactory;
    }
    
    // ------------------------------------------------------------------------
    //  4. StreamLogFileFactory
    // ------------------------------------------------------------------------
    public static final StreamLogFileFactory loadStreamLogFileFactory() {
        StreamLogFileFactory streamLogFileFactory = null;

        // Same first-provider-or-null lookup as the encoder factory.
        ServiceLoader<StreamLogFileFactory> loader = ServiceLoader.load(StreamLogFileFactory.class);
        Iterator<StreamLogFileFactory> iterator = loader.iterator();
        if (iterator.hasNext()) {
            streamLogFileFactory = iterator.next();
        }

        return streamLogFileFactory;
    }
    
    // ------------------------------------------------------------------------
    //  5. DataConvertProvider
    // ------------------------------------------------------------------------
    public static final DataConvertProvider loadDataConvertProvider() {
        DataConvertProvider dataConvertProvider = null;

        // Same first-provider-or-null lookup as the encoder factory.
        ServiceLoader<DataConvertProvider> loader = ServiceLoader.load(DataConvertProvider.class);
        Iterator<DataConvertProvider> iterator = loader.iterator();
        if (iterator.hasNext()) {
            dataConvertProvider = iterator.next();
        }

        return dataConvertProvider;
    }
    
    // ------------------------------------------------------------------------
    //  6. LicenseExpirationHandlerProvider
    // ------------------------------------------------------------------------
    public static final LicenseExpirationHandlerProvider loadLicenseExpirationHandlerProvider() {
        LicenseExpirationHandlerProvider handlerProvider = null;

        // Same lookup pattern; a missing provider again yields null.
        ServiceLoader<LicenseExpirationHandlerProvider> loader = ServiceLoader.load(LicenseExpirationHandlerProvider.class);
        Iterator<LicenseExpirationHandlerProvider> iterator = loader.iterator();
        if (iterator.hasNext()) {
        	LicenseExpirationHandlerProvider provider = iterator.next();
            handlerProvider = provider;
        }

        return handlerProvider;
    }
}
