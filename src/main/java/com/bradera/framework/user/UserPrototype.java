/*
 * A user with mutable identity, login, group, email and enabled state; ConsoleTask compares its
 * login password and checks isEnabled at login.
 */
package com.bradera.framework.user;

public interface UserPrototype {
	String getId();

	void setId(String id);

	String getName();

	void setName(String name);

	String getLoginName();

	void setLoginName(String loginName);

	String getLoginPassword();

	void setLoginPassword(String loginPassword);

	String getGroupId();

	void setGroupId(String groupId);

	String getEmail();

	void setEmail(String email);

	boolean isEnabled();

	void setEnabled(boolean enabled);
}
