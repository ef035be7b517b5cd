/*
 * a plain mutable holder: each getter returns exactly what its setter stored, with no checks, so
 * every field reads null, or false for enabled, until it is set.
 */
package com.bradera.util.user;

import com.bradera.framework.user.UserPrototype;

/** a user as MockUserContainer holds it. */
public class User implements UserPrototype {
	private String id;
	private String name;
	private String loginName;
	/**
	 * stored as given by setLoginPassword and returned unchanged by getLoginPassword.
	 */
	private String loginPassword;
	private String groupId;
	private String email;
	/**
	 * a new user reads false here until setEnabled(true) is called.
	 */
	private boolean enabled;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getLoginName() {
		return loginName;
	}

	public void setLoginName(String loginName) {
		this.loginName = loginName;
	}

	public String getLoginPassword() {
		return loginPassword;
	}

	public void setLoginPassword(String loginPassword) {
		this.loginPassword = loginPassword;
	}

	public String getGroupId() {
		return groupId;
	}

	public void setGroupId(String groupId) {
		this.groupId = groupId;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
}
