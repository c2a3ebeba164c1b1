/*
 * Static helper that creates a new ProductInfo on each call and passes it the servlet request and
 * response to initialize.
 */
package com.talrifen.java.xapi.util;

import com.talrifen.java.xapi.license.A.ProductInfo;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class PlatformInit {
	/**
	 * The private constructor keeps this class from being instantiated.
	 */
	private PlatformInit(){};

	public static void initProductInfo(HttpServletRequest httpReq, HttpServletResponse httpRes){
		ProductInfo info = new ProductInfo();
		info.initialize(httpReq, httpRes);
	}
}
