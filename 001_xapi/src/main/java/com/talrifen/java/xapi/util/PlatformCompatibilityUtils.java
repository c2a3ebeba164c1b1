package com.talrifen.java.xapi.util;

import com.talrifen.java.xapi.data.DataConvertProvider;
import com.talrifen.java.xapi.tx.PlatformUtils;
import com.talrifen.java.xapi.tx.StreamLog;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Iterator;
import java.util.ServiceLoader;

/**
 * @desc		For Compatible.
 */
public class PlatformCompatibilityUtils
{
    private PlatformCompatibilityUtils(){};

    /**
     * The file is created in the default temporary directory. Deleting it is the caller's job.
     */
    public static final File createTempFile(String prefix, String suffix) throws IOException
    {
		return Files.createTempFile(prefix, suffix).toFile();
    }

    /**
     * Returns the first provider ServiceLoader finds through the thread context class loader, or
     * null if there is none. Any further providers are ignored. The same rule applies to the
     * loaders below.
     */
    public static final PlatformUtils.PlatformEncoderFactory loadPlatformEncoderFactory()
    {
		PlatformUtils.PlatformEncoderFactory factory = null;
		Iterator itr = ServiceLoader.load(PlatformUtils.PlatformEncoderFactory.class).iterator();
		if ( itr.hasNext() )
		{
			factory = (PlatformUtils.PlatformEncoderFactory)itr.next();
		}
		return factory;
    }

	public static final PlatformUtils.PlatformFileHandlerFactory loadPlatformFileHandlerFactory()
	{
		PlatformUtils.PlatformFileHandlerFactory factory = null;
		Iterator itr = ServiceLoader.load(PlatformUtils.PlatformFileHandlerFactory.class).iterator();
		if ( itr.hasNext() )
		{
			factory = (PlatformUtils.PlatformFileHandlerFactory)itr.next();
		}
		return factory;
	}

	public static final StreamLog.StreamLogFileFactory loadStreamLogFileFactory()
	{
		StreamLog.StreamLogFileFactory factory = null;
		Iterator itr = ServiceLoader.load(StreamLog.StreamLogFileFactory.class).iterator();
		if ( itr.hasNext() )
		{
			factory = (StreamLog.StreamLogFileFactory)itr.next();
		}
		return factory;
	}

	public static final DataConvertProvider loadDataConvertProvider()
	{
		DataConvertProvider provider = null;
		Iterator itr = ServiceLoader.load(DataConvertProvider.class).iterator();
		if ( itr.hasNext() )
		{
			provider = (DataConvertProvider)itr.next();
		}
		return provider;
	}
}
