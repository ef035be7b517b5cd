/*
 * Hands out one helper per service: database, queue, class, message, SMS, email and cache;
 * DatabaseHelper fetches its helper from the instance set in Helper.Factory.
 */
package com.bradera.framework.helper;

import com.bradera.framework.cache.CachePrototype;
import com.bradera.framework.db.DbHelper;
import com.bradera.framework.email.EmailHelperPrototype;
import com.bradera.framework.i18n.MsgHelper;
import com.bradera.framework.mq.MqHelper;
import com.bradera.framework.sms.SmsHelperPrototype;
import com.bradera.framework.util.ClsHelper;

public interface HelperFactory {
	DbHelper getDbHelper();

	MqHelper getMqHelper();

	ClsHelper getClsHelper();

	MsgHelper getMsgHelper();

	SmsHelperPrototype getSmsHelper();

	EmailHelperPrototype getEmailHelper();

	CachePrototype getCacheHelper();
}
