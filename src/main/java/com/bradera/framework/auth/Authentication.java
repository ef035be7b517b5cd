package com.bradera.framework.auth;

/** checks a user's credentials against a directory. */
public interface Authentication {
	void validate(String uid, String pwd) throws AuthenticationException;

	void validate(String uid, String pwd, String attrName, String extraFilter) throws AuthenticationException;

	/** the value of attr of the entry whose rattr is attValue. */
	String lookup(String rattr, String attValue, String attr) throws AuthenticationException;
}
