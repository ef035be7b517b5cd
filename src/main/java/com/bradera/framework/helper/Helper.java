package com.bradera.framework.helper;

import com.bradera.framework.logger.Logger;

/** the helper factory and logger the library uses. */
public class Helper {
	public static HelperFactory Factory = null;
	public static Logger logger = null;

	public static void setFactory(HelperFactory factory) {
		Factory = factory;
	}
}
