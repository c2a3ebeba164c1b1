package com.talrifen.java.xapi.tx;

/**
 * <p>파일 불러오기 및 생성하기 위한 파일핸들러팩토리 </p>
 *
 * <p>파일의 경로명을 가지고 파일을 가져오기 위한 PlatformFileHandler 객체를 생성한다. </p>
 *
 */
public class DefaultPlatformFileHandlerFactory implements PlatformUtils.PlatformFileHandlerFactory {

	public PlatformUtils.PlatformFileHandler getPlatformFileHandler(String path) {
		// Each call returns a new handler, and nothing is cached.
		return new DefaultPlatformFileHandler(path);
	}
}
