/*
 * Holds JDBC connection settings as named attributes in the inherited attribute store, with typed
 * getters and setters for the driver, URL, user and password keys. The constructor also stores the
 * URL under "NAME", and toString renders every stored attribute.
 */
package com.bradera.db.jdbc;

import com.bradera.framework.db.AbstractDbConfig;

import java.util.Set;

public class JdbcDbConfig extends AbstractDbConfig{
	public static final String ATTR_DRIVER = "DRIVER";
	public static final String ATTR_URL = "URL";
	public static final String ATTR_USER = "USER";
	public static final String ATTR_PASSWORD = "PASSWORD";
	
	public JdbcDbConfig(){
		// Passes null for all four settings, so each key, plus NAME, is set with a null value.
		this(null, null, null, null);
	}
	public JdbcDbConfig(String driver, String url, String user, String password){
		// The URL is stored a second time as the NAME attribute, so later changes through setUrl
		// do not update NAME.
		setAttribute("NAME", url);
		setAttribute(ATTR_DRIVER, driver);
		setAttribute(ATTR_URL, url);
		setAttribute(ATTR_USER, user);
		setAttribute(ATTR_PASSWORD, password);
	}
	public String getDriver() {
		return getAttibuteValue(ATTR_DRIVER);
	}
	public void setDriver(String driver) {
		setAttribute(ATTR_DRIVER, driver);
	}
	public String getUrl() {
		return getAttibuteValue(ATTR_URL);
	}
	public void setUrl(String url) {
		setAttribute(ATTR_URL, url);
	}
	public String getUser() {
		return getAttibuteValue(ATTR_USER);
	}
	public void setUser(String user) {
		setAttribute(ATTR_USER, user);
	}
	public String getPassword() {
		return getAttibuteValue(ATTR_PASSWORD);
	}
	public void setPassword(String password) {
		setAttribute(ATTR_PASSWORD, password);
	}
	public String toString(){
		String result = "";
		// The double cast reinterprets the key set as Set<String> without a check. Pairs appear in
		// that set's iteration order, each as (KEY:value), for example (USER:x).
		for(String key : (Set<String>) (Set) getAttributes().keySet()){
			result = result + "(" + key + ":" + getAttibuteValue(key) + ")";
		}
		return result;
	}
}
