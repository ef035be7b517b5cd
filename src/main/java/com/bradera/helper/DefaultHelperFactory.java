package com.bradera.helper;

import com.bradera.db.jdbc.JdbcDbHelper;
import com.bradera.email.StandardEmailHelper;
import com.bradera.framework.cache.CachePrototype;
import com.bradera.framework.db.DbHelper;
import com.bradera.framework.email.EmailHelperPrototype;
import com.bradera.framework.helper.HelperFactory;
import com.bradera.framework.i18n.MsgHelper;
import com.bradera.framework.mq.MqHelper;
import com.bradera.framework.sms.SmsHelperPrototype;
import com.bradera.framework.util.ClsHelper;
import com.bradera.i18n.StandardMessageHelper;
import com.bradera.mq.amqp.AmqpMqHelper;
import com.bradera.sms.DummySmsHelper;
import com.bradera.util.DefaultClsHelper;

/**
 * default helper factory, and can return all individual helper object.
 */
public class DefaultHelperFactory implements HelperFactory {
	/**
	 * Protected so a subclass can preset or replace a helper; a non-null field is returned as is.
	 */
	protected DbHelper dbHelper = null;
	protected MqHelper mqHelper = null;
	protected ClsHelper clsHelper = null;
	protected MsgHelper msgHelper = null;
	protected SmsHelperPrototype smsHelper = null;
	protected EmailHelperPrototype emailHelper = null;
	
	/** get database engine helper, the default implementation by using JDBC. */
	public DbHelper getDbHelper() {
		// Created on first request and reused afterwards. No init is called here.
		if (dbHelper == null)
			dbHelper = new JdbcDbHelper();
		return dbHelper;
	}

	/** get MQ helper, the default implementation by using AMQP. */
	public MqHelper getMqHelper() {
		if (mqHelper == null)
			mqHelper = new AmqpMqHelper();
		return mqHelper;
	}

	/** get class helper. */
	public ClsHelper getClsHelper() {
		if (clsHelper == null)
			clsHelper = new DefaultClsHelper();
		return clsHelper;
	}
	
	/** get message helper. */
	public MsgHelper getMsgHelper() {
		if (msgHelper == null)
			msgHelper = new StandardMessageHelper();
		return msgHelper;
	}
	
	/** get SMS helper, the default implementation does nothing (dummy). */
	public SmsHelperPrototype getSmsHelper() {
		// The default SMS helper sends nothing.
		if (smsHelper == null)
			smsHelper = new DummySmsHelper();
		return smsHelper;
	}
	
	/** get Email helper, the default implementation for standard SMTP. */
	public EmailHelperPrototype getEmailHelper() {
		if (emailHelper == null)
			emailHelper = new StandardEmailHelper();
		return emailHelper;
	}
	
	/** get cache helper, the default implementation provides none. */
	public CachePrototype getCacheHelper() {
		// Always null, so callers must cope with no cache unless a subclass overrides this.
		return null;
	}
}
