package com.bradera.util.user;

import com.bradera.framework.user.UserContainer;
import com.bradera.framework.user.UserPrototype;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A mock up class for <code>UserContainer</code> interface.
 */
public class MockUserContainer implements UserContainer {

    protected Map<String, UserPrototype> userIds;

    protected Map<String, UserPrototype> userLoginNames;

    protected Map<String, UserPrototype> userEmails;

    protected List<UserPrototype> users = new ArrayList<UserPrototype>();

    /**
     * Creates a new instance of this class.
     */
    public MockUserContainer () {
        userIds         = new HashMap<String, UserPrototype>();
        userLoginNames  = new HashMap<String, UserPrototype>();
        userEmails      = new HashMap<String, UserPrototype>();

        // The get(0), get(1) and get(2) calls below depend on this add order.
        users.add(new User());
        users.get(0).setId("0");
        users.get(0).setName("admin");
        users.get(0).setLoginName("admin");
        users.get(0).setLoginPassword("admin");
        users.get(0).setGroupId("admin");
        users.get(0).setEnabled(true);

        users.add(new User());
        users.get(1).setId("1");
        users.get(1).setName("1");
        users.get(1).setLoginName("1");
        users.get(1).setLoginPassword("1");
        users.get(1).setGroupId("user");
        users.get(1).setEnabled(true);

        users.add(new User());
        users.get(2).setId("2");
        users.get(2).setName("2");
        users.get(2).setLoginName("2");
        users.get(2).setLoginPassword("2");
        users.get(2).setGroupId("user");
        // A disabled user is still indexed, so lookups return it and callers must check the
        // enabled flag themselves.
        users.get(2).setEnabled(false);

        int i;

        // Indexes are built only after every field is set, because a key changed after its put is
        // not re-keyed and the old key would still match.
        for (i = 0; i < users.size(); i ++) {
            userIds.put(users.get(i).getId(), users.get(i));
            userLoginNames.put(users.get(i).getLoginName(), users.get(i));
            // No user here is given an email, so this index holds whatever getEmail returns for
            // each one; users sharing a key leave only the last one put.
            userEmails.put(users.get(i).getEmail(), users.get(i));
        }
    }

    /**
     * Finds a user by its id.
     *
     * @param   id          The id of the user to find.
     *
     * @return  The <code>UserPrototype</code> instance associated with
     *          the <code>id</code> specified.
     *          <code>null</code> if there is no such user.
     */
    public UserPrototype getUserById (String id) {
        return userIds.get(id);
    }

    /**
     * Finds a user by its login name.
     *
     * @param   loginName   The login name of the user to find.
     *
     * @return  The <code>UserPrototype</code> instance associated with
     *          the <code>loginName</code> specified.
     *          <code>null</code> if there is no such user.
     */
    public UserPrototype getUserByLoginName (String loginName) {
        return userLoginNames.get(loginName);
    }

    /**
     * Finds a user by its email address.
     *
     * @param   email       The email address of the user to find.
     *
     * @return  The <code>UserPrototype</code> instance associated with
     *          the <code>email</code> specified.
     *          <code>null</code> if there is no such user.
     */
    public UserPrototype getUserByEmail (String email) {
        // An unknown email yields null.
        return userEmails.get(email);
    }
}
