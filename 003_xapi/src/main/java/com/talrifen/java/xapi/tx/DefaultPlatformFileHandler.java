package com.talrifen.java.xapi.tx;

import java.io.File;

/**
 * <p>파일 불러오기 및 생성하기 위한 파일 핸들러</p>
 *
 * <p>파일의 경로명을 가지고 파일을 가져올 때 유용하다.</p>
 *
 *
 */
public class DefaultPlatformFileHandler implements PlatformUtils.PlatformFileHandler {

	private File target;

	/**
	 * 파일경로를 지정하여 파일 핸들러 생성
	 * @param path 특정한 경로를 가진 파일을 대상으로한다.
	 */
	public DefaultPlatformFileHandler(String path) {
		// The path is not checked here, so the file need not exist until the caller uses it.
		target = new File(path);
	}

	/** @see PlatformUtils.PlatformFileHandler#toFile() */
	public File toFile() {
		return target;
	}
}
