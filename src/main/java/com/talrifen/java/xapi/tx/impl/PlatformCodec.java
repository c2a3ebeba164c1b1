package com.talrifen.java.xapi.tx.impl;

import com.talrifen.java.xapi.util.PlatformGlobals;

/**
 * encode expects a non-null value; the only caller checks for null first.
 */
class PlatformCodec
{
    // 문자열의 0x0000 문자 변환 여부를 조회하기 위한 property key
    private static final String CONVERSION_NULL_CHAR_KEY = "platform.tx.DataSerializer.conversion.nullchar";
    // 변환 대상 null character
    private static final char NULL_CHAR = 0x0000;
    // 0x0000 문자를 대체할 문자를 조회하기 위한 property key
    private static final String CONVERSION_NULL_CHAR_REPLACE_CHAR_KEY = "platform.tx.DataSerializer.conversion.nullchar.replacechar";

    // 속성정보 : 원본자료에 0x0000이 존재하는 경우 변환 처리 여부 
    private boolean isConversionNullChar;
    // 속성정보 : 원본자료에 0x0000이 존재하는 경우 변환 대체 문자
    private char nullCharReplaceChar; 

    /**
     * Settings are read once, here; the replacement applies only when the property is true.
     */
    public PlatformCodec() 
    {
        init();
    }

    /***
     * value 문자열에서 0x0000 문자를 전역 property에 설정된 문자로 변경한다.
     * 
     * @param value 변환할 문자열
     * @return 변경된 문자열 데이터
     */
    public String encode( String value )
    {
        // 0x0000을 properties로 설정된 문자로 변경
        if ( isConversionNullChar )
            value = value.replace( NULL_CHAR, nullCharReplaceChar );

        return value;
    }

    // 기본 설정 값 초기화
    private void init()
    {
        // 0x0000 변환 여부와 대체 문자를 전역 설정에서 조회
        isConversionNullChar = PlatformGlobals.getBooleanProperty( CONVERSION_NULL_CHAR_KEY, false );
        // The default replacement character is '.', used when the property is not set.
        nullCharReplaceChar = PlatformGlobals.getCharProperty( CONVERSION_NULL_CHAR_REPLACE_CHAR_KEY, '.' );
    }
}
