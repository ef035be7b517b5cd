/*
 * Finds a user by id, login name or email.
 */
package com.bradera.framework.user;

public interface UserContainer {
	UserPrototype getUserById(String id);

	UserPrototype getUserByLoginName(String loginName);

	UserPrototype getUserByEmail(String email);
}
