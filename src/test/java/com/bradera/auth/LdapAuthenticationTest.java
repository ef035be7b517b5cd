/*
 * Starts an in-memory UnboundID LDAP server holding two people and checks OpenLdapAuthentication
 * and ADAuthentication against it. Each class is tested both with a service bind and with only URL
 * and base. Open connections are counted from the server's access log, so the test can check that
 * validate and lookup release their connections. Other tests cover right and wrong passwords,
 * unknown users, escaping of filter characters, extra filters, lookup, and reading settings from a
 * config.
 */
package com.bradera.auth;

import static org.junit.Assert.*;

import com.bradera.config.MapConfig;
import com.bradera.framework.auth.Authentication;
import com.bradera.framework.auth.AuthenticationException;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import java.net.InetAddress;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class LdapAuthenticationTest {
	/**
	 * SVC and SVC_PW are registered as extra bind credentials, so the service bind works without a
	 * directory entry for it.
	 */
	private static final String BASE = "dc=example,dc=com", SVC = "cn=svc," + BASE, SVC_PW = "svcpw";
	private static InMemoryDirectoryServer ds;
	private static String url;
	private static final AtomicInteger open = new AtomicInteger(); // connections the server holds open

	@BeforeClass
	public static void start() throws Exception {
		InMemoryDirectoryServerConfig c = new InMemoryDirectoryServerConfig(BASE);
		// A null schema turns off schema checking, which lets inetOrgPerson entries carry
		// sAMAccountName.
		c.setSchema(null);
		c.addAdditionalBindCredentials(SVC, SVC_PW);
		c.setAccessLogHandler(new Handler() {
			public void publish(LogRecord r) {
				// A log line containing " CONNECT " adds one and one containing " DISCONNECT "
				// takes one away; other lines leave the count alone.
				open.addAndGet(r.getMessage().contains(" DISCONNECT ") ? -1 : r.getMessage().contains(" CONNECT ") ? 1 : 0);
			}
			public void flush() {}
			public void close() {}
		});
		// The server listens on loopback only. The port comes from the ldap.port system property,
		// and 0 means any free port.
		c.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getLoopbackAddress(),
				Integer.getInteger("ldap.port", 0), null));
		ds = new InMemoryDirectoryServer(c);
		ds.add("dn: " + BASE, "objectClass: domain", "dc: example");
		ds.add("dn: ou=people," + BASE, "objectClass: organizationalUnit", "ou: people");
		// Each user gets uid, an AD-style sAMAccountName of "ad-" plus the uid, a mail address,
		// and the password "pw-" plus the uid; for example bob has ad-bob and pw-bob.
		for (String u : new String[] {"alice", "bob"})
			ds.add("dn: uid=" + u + ",ou=people," + BASE, "objectClass: inetOrgPerson", "uid: " + u, "cn: " + u, "sn: " + u,
					"sAMAccountName: ad-" + u, "mail: " + u + "@example.com", "userPassword: pw-" + u);
		ds.startListening();
		url = "ldap://localhost:" + ds.getListenPort();
	}

	@AfterClass
	public static void stop() {
		ds.shutDown(true);
	}

	private static Authentication[] ldaps() {
		// Index 0 is built with the service account, index 1 with only URL and base.
		return new Authentication[] {new OpenLdapAuthentication(url, BASE, SVC, SVC_PW), new OpenLdapAuthentication(url, BASE)};
	}

	private static Authentication[] ads() throws Exception {
		return new Authentication[] {new ADAuthentication(url + "/", BASE, SVC, SVC_PW), new ADAuthentication(url + "/", BASE)};
	}

	private static AuthenticationException fails(Authentication a, String uid, String pw) {
		return assertThrows(AuthenticationException.class, () -> a.validate(uid, pw));
	}

	@Test
	public void ldapValidatesRightPasswordOnly() throws Exception {
		for (Authentication a : ldaps()) {
			a.validate("alice", "pw-alice");
			// A wrong password must surface as the framework exception, with JNDI's
			// AuthenticationException as its cause.
			assertTrue(fails(a, "alice", "pw-bob").getCause() instanceof javax.naming.AuthenticationException);
			// An unknown user must give a message that names the search filter that found nothing.
			assertTrue(fails(a, "carol", "pw-alice").getMessage().contains("(uid=carol) Not Found"));
		}
	}

	@Test
	public void ldapEmptyPasswordThrowsBeforeSearch() {
		assertEquals("Null or Empty Parameter Exception", fails(ldaps()[1], "alice", "").getMessage());
	}

	@Test
	public void ldapFilterIsEscaped() {
		// A bare "*" or an injected ")(uid=*" must match no entry, so the uid has to reach the
		// filter escaped.
		for (String uid : new String[] {"*", "alice)(uid=*"})
			assertTrue(fails(ldaps()[1], uid, "pw-alice").getMessage().endsWith("Not Found"));
	}

	@Test
	public void ldapLookupGivesAttribute() throws Exception {
		Authentication a = ldaps()[0];
		assertEquals("bob@example.com", a.lookup("uid", "bob", "mail"));
		assertTrue(assertThrows(AuthenticationException.class, () -> a.lookup("uid", "carol", "mail")).getMessage()
				.contains("Not Found"));
	}

	@Test
	public void adValidatesRightPasswordOnly() throws Exception {
		for (Authentication a : ads()) {
			a.validate("ad-bob", "pw-bob");
			assertTrue(fails(a, "ad-bob", "pw-alice").getCause() instanceof javax.naming.AuthenticationException);
			assertTrue(fails(a, "ad-carol", "pw-bob").getMessage().contains("Not Found"));
		}
	}

	@Test
	public void extraFilterNarrowsTheSearch() throws Exception {
		for (Authentication a : new Authentication[] {ldaps()[1], ads()[1]}) {
			// The AD variant searches sAMAccountName with "ad-" names; the OpenLDAP variant
			// searches uid.
			String attr = a instanceof ADAuthentication ? "sAMAccountName" : "uid", u = a instanceof ADAuthentication ? "ad-bob" : "bob";
			// The extra filter is combined with the user search: bob's own mail lets the check
			// pass, and a mail nobody has gives Not Found.
			a.validate(u, "pw-bob", attr, "(mail=bob@example.com)");
			assertTrue(assertThrows(AuthenticationException.class, () -> a.validate(u, "pw-bob", attr, "(mail=x)")).getMessage()
					.contains("Not Found"));
		}
	}

	@Test
	public void ldapClosesItsConnections() throws Exception {
		// Takes a baseline before the calls; the failed lookup is included, so closing on the
		// error path is checked too.
		int before = open.get();
		ldaps()[1].validate("alice", "pw-alice");
		Authentication a = ldaps()[0];
		a.lookup("uid", "bob", "mail");
		assertThrows(AuthenticationException.class, () -> a.lookup("uid", "carol", "mail"));
		// Disconnects are logged by the server after the client returns, so the count is polled
		// for up to 30 × 100 ms = 3 s.
		for (int i = 0; i < 30 && open.get() > before; i++)
			Thread.sleep(100);
		assertTrue(open.get() + " open, " + before + " before", open.get() <= before);
	}

	@Test
	public void adReadsItsConfig() throws Exception {
		MapConfig config = new MapConfig();
		// Switches the AD search attribute to uid, so alice can be found by uid even though the
		// service credentials are null.
		config.set(ADAuthentication.AD_VALIDATE_ATTRNAME, "uid");
		new ADAuthentication(url + "/", BASE, null, null, config, null).validate("alice", "pw-alice");
	}

	/**
	 * AD lookup is expected to throw UnsupportedOperationException rather than search.
	 */
	@Test(expected = UnsupportedOperationException.class)
	public void adLookupIsUnsupported() throws Exception {
		ads()[1].lookup("uid", "bob", "mail");
	}
}
