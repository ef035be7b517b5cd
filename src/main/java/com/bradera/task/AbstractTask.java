/*
 * Base for tasks that run as threads. The constructor reads NAME=VALUE command-line arguments into
 * registered options and prints their usage. It then builds a log4j rolling-file logger from -LOG,
 * opens a database pool from -DB and finally calls the subclass's init. Subclasses add their own
 * options by overriding initOptions and implement init, run and onCommand. The logger, pool and
 * option map belong to each instance and are exposed through getters and setters; the pool stays
 * null when the database cannot be opened.
 */
package com.bradera.task;

import com.bradera.db.jdbc.JdbcDbConfig;
import com.bradera.db.jdbc.JdbcDbPoolConfig;
import com.bradera.framework.db.DatabaseHelper;
import com.bradera.framework.db.DbConnectionPool;
import com.bradera.framework.db.DbException;
import com.bradera.framework.helper.Helper;
import com.bradera.framework.logger.Logger;
import com.bradera.framework.task.Option;
import com.bradera.framework.task.Task;
import com.bradera.helper.DefaultHelperFactory;
import com.bradera.logger.Log4JLogger;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Level;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.RollingFileAppender;

public abstract class AbstractTask extends Thread implements Task {
	static {
		if (Helper.Factory == null) {
			Helper.setFactory(new DefaultHelperFactory());
		}
	}

	public static final String OPTION_LOG = "-LOG";
	public static final String OPTION_DB = "-DB";

	private Logger logger = null;
	private DbConnectionPool dbConnPool = null;
	private Map<String, Option> options = new HashMap<String, Option>();

	/**
	 * The constructor calls this before readOptions, so only keys placed here are filled from the
	 * arguments. An override that skips super leaves -DB and -LOG unregistered, and the logger
	 * then falls back to its defaults.
	 */
	protected void initOptions(Map<String, Option> options) {
		options.put(OPTION_DB, new Option("<DatabaseDriver>,<DatabaseConnectionUrl>,<DatabaseUser>,<DatabasePassword>,<DatabaseMaxConnections>,<DatabaseKeepAliveSQL>", "", null));
		options.put(OPTION_LOG, new Option("<LogFilePath>,<PatternLayout>,<MaxFileSize>,<MaxBackupIndex>,<Encoding>,<LogLevel>", "-LOG=./logs/XXX.log,%d [%t] %-5p %c- %m%n,1MB,100,UTF-8,I", null));
	}

	/**
	 * Splits each argument at its first '=', e.g. -DB=a,b=c gives key -DB and value a,b=c.
	 * Arguments with no '=' or starting with it are skipped, unknown keys are ignored, and a
	 * repeated key keeps its last value.
	 */
	protected void readOptions(String[] args) {
		int idx = -1;
		String key = null;
		String value = null;

		for (int i = 0; i < args.length; i++) {
			if (args[i] != null && (idx = args[i].indexOf("=")) > 0) {
				key = args[i].substring(0, idx);
				value = args[i].substring(idx + 1);

				Option opt = null;
				if ((opt = options.get(key)) != null) {
					opt.setValue(value);
				}
			}
		}
	}

	/**
	 * Prints every registered option in the hash map's iteration order; an unset value prints as
	 * null.
	 */
	protected void printUsage() {
		System.out.println("Usage:");
		for (String key : options.keySet()) {
			Option opt = options.get(key);
			String value = opt.getValue() + "";
			// For -DB=drv,url,user,pw,5 the printed value is drv,url,user,*****,5.
			if (OPTION_DB.equals(key)) {
				// the database password (fourth field) is not shown
				value = value.replaceFirst("^((?:[^,]*,){3})[^,]*", "$1*****");
			}
			System.out.println(key + "=" + value);
			System.out.println("\tDescription: " + opt.getDescription());
			System.out.println("\tExample: " + opt.getExample());
			System.out.println("\tDefault: " + opt.getDefaultValue());
		}
	}

	/**
	 * Each step needs the one before it: options must be registered before they are read, and the
	 * logger must exist before a database failure is logged. init runs last, with both in place.
	 * init is called before the subclass constructor body and its field initializers have run, so
	 * subclass fields still hold their default values inside it.
	 */
	public AbstractTask(String[] args) {
		initOptions(options);
		readOptions(args);
		printUsage();
		logger = createLogger((String) getOption(OPTION_LOG));

		try {
			String[] dbInfos = null;

			String inputStr = (String) getOption(OPTION_DB);
			if (inputStr != null) {
				dbInfos = inputStr.split(",");
			}

			// Missing, null or empty fields fall back to these defaults, e.g. -DB=drv,url,user,pw
			// gives maxConnections 1 and an empty keep-alive SQL.
			String dbDriver = (String) getArgument(dbInfos, 0, "");
			String dbUrl = (String) getArgument(dbInfos, 1, "");
			String dbUser = (String) getArgument(dbInfos, 2, "");
			String dbPwd = (String) getArgument(dbInfos, 3, "");
			int maxConnections = (Integer) getArgument(dbInfos, 4, 1);
			String keepAliveSql = (String) getArgument(dbInfos, 5, "");
			this.dbConnPool = DatabaseHelper.openPool(new JdbcDbConfig(dbDriver, dbUrl, dbUser, dbPwd), new JdbcDbPoolConfig(maxConnections, keepAliveSql));
		} catch (DbException e) {
			this.logger.info("INIT", "Database Not Available");
			this.logger.info(this.getClass().getSimpleName(), e + "");
		}

		init();
	}

	/**
	 * Splits -LOG by commas and fills gaps with defaults named after the concrete class, e.g.
	 * ./logs/MyTask.log. It then attaches a rolling file appender to the log4j root logger.
	 */
	private final Logger createLogger(String inputStr) {
		String[] logInfos = null;

		if (inputStr != null) {
			logInfos = inputStr.split(",");

		}
		System.out.println(logInfos + ", " + (logInfos != null ? logInfos.length : 0));

		String outputLogFile = (String) getArgument(logInfos, 0, "./logs/" + this.getClass().getSimpleName() + ".log");
		String logLayoutPattern = (String) getArgument(logInfos, 1, "%d [%t] %-5p %c- %m%n");
		String sizeOfFiles = (String) getArgument(logInfos, 2, "1MB");
		int totalNoOfLogFiles = (Integer) getArgument(logInfos, 3, 100);
		String encoding = (String) getArgument(logInfos, 4, "UTF-8");
		String logLevel = (String) getArgument(logInfos, 5, "I");
		System.out.println("(" + outputLogFile + "," + logLayoutPattern + "," + sizeOfFiles + "," + totalNoOfLogFiles + "," + encoding + "," + logLevel + ")");

		@SuppressWarnings("deprecation")
		PatternLayout log4jLayout = new PatternLayout(logLayoutPattern);
		try {
			RollingFileAppender rfa = new RollingFileAppender(log4jLayout, outputLogFile);
			rfa.setName(this.getClass().getSimpleName());
			rfa.setMaxFileSize(sizeOfFiles);
			rfa.setMaxBackupIndex(totalNoOfLogFiles);
			rfa.setEncoding(encoding);
			rfa.activateOptions();
			org.apache.log4j.Logger.getRootLogger().addAppender(rfa);
			// The letters are checked in the order I, D, A, E, F, T, W, and each one found
			// overrides the level set before it, so the last match wins. For example, ID gives
			// DEBUG and IW gives WARN; with no known letter the root level is left as it was.
			if (logLevel.indexOf("I") >= 0) {
				org.apache.log4j.Logger.getRootLogger().setLevel(Level.INFO);
			}
			if (logLevel.indexOf("D") >= 0) {
				org.apache.log4j.Logger.getRootLogger().setLevel(Level.DEBUG);
			}
			if (logLevel.indexOf("A") >= 0) {
				org.apache.log4j.Logger.getRootLogger().setLevel(Level.ALL);
			}
			if (logLevel.indexOf("E") >= 0) {
				org.apache.log4j.Logger.getRootLogger().setLevel(Level.ERROR);
			}
			if (logLevel.indexOf("F") >= 0) {
				org.apache.log4j.Logger.getRootLogger().setLevel(Level.FATAL);
			}
			if (logLevel.indexOf("T") >= 0) {
				org.apache.log4j.Logger.getRootLogger().setLevel(Level.TRACE);
			}
			if (logLevel.indexOf("W") >= 0) {
				org.apache.log4j.Logger.getRootLogger().setLevel(Level.WARN);
			}
		} catch (Exception e) {
			// Setup errors are only printed, and a Log4JLogger is still returned, so the task
			// starts even when the log file cannot be opened.
			e.printStackTrace();
		}

		return new Log4JLogger(this.getClass().getSimpleName(), false);
	}

	/**
	 * Reads field idx of a split option, converted to the type of defaultValue. The default comes
	 * back when the array is null, too short or holds null, when a String field is empty, or when
	 * an Integer or Double field will not parse; any other default type always yields the default.
	 * String.split drops trailing empty fields, so "a,b,," has length 2 and fields 2 and 3 also
	 * take defaults.
	 */
	private static Object getArgument(String[] parameters, int idx, Object defaultValue) {
		if (parameters == null || idx >= parameters.length || parameters[idx] == null) {
			return defaultValue;
		}

		if (defaultValue instanceof String) {
			return (parameters[idx].isEmpty() ? defaultValue : parameters[idx]);
		} else if (defaultValue instanceof Integer) {
			try {
				return Integer.parseInt(parameters[idx]);
			} catch (Exception e) {
				return defaultValue;
			}
		} else if (defaultValue instanceof Double) {
			try {
				return Double.parseDouble(parameters[idx]);
			} catch (Exception e) {
				return defaultValue;
			}
		}

		return defaultValue;
	}

	public abstract void init();

	public abstract void onCommand(String command);

	@Override
	public abstract void run();

	@Override
	public Logger getLogger() {
		return this.logger;
	}

	@Override
	public void setLogger(Logger logger) {
		this.logger = logger;
	}

	@Override
	public DbConnectionPool getDbConnPool() {
		return dbConnPool;
	}

	public void setDbConnPool(DbConnectionPool dbConnPool) {
		this.dbConnPool = dbConnPool;
	}

	@Override
	public Map<String, Option> getOptions() {
		return this.options;
	}

	/**
	 * Converts the stored text to the type of the option's default value (Integer, Float, Long or
	 * Double), throwing NumberFormatException on bad text. With no value set it returns the
	 * default; for an unregistered key or a null map it returns null.
	 */
	@Override
	public Object getOption(String key) {
		if (this.options != null) {
			if (this.options.get(key) != null) {
				if (this.options.get(key).getValue() != null) {
					if (options.get(key).getDefaultValue() instanceof Integer) {
						return Integer.parseInt(options.get(key).getValue() + "");
					} else if (options.get(key).getDefaultValue() instanceof Float) {
						return Float.parseFloat(options.get(key).getValue() + "");
					} else if (options.get(key).getDefaultValue() instanceof Long) {
						return Long.parseLong(options.get(key).getValue() + "");
					} else if (options.get(key).getDefaultValue() instanceof Double) {
						return Double.parseDouble(options.get(key).getValue() + "");
					} else {
						return options.get(key).getValue();
					}
				} else {
					return this.options.get(key).getDefaultValue();
				}
			}
		}
		return null;
	}

	/**
	 * Replacing the map affects only later getOption calls, because the arguments were already
	 * read into the old map.
	 */
	public void setOptions(Map<String, Option> options) {
		this.options = options;
	}
}
