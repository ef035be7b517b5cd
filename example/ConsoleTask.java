/*
 * Runs a task that serves an admin console over the network, with this class as the handler of an
 * AdminConnectionManager started in init. Its callbacks do four things: check each login against a
 * shared MockUserContainer and open an AdminSession holding the user and client IP, answer
 * commands, hand back the session's last command for a repeat, and log each logout.
 */
import com.bradera.admin.AdminConnectionHandler;
import com.bradera.admin.AdminConnectionManager;
import com.bradera.admin.AdminSession;
import com.bradera.framework.task.Option;
import com.bradera.framework.user.UserPrototype;
import com.bradera.task.AbstractTask;
import com.bradera.util.Security;
import com.bradera.util.user.MockUserContainer;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.util.Map;

/**
 * A command-line task with an admin console: run it with -PORT=9999, then "nc -C localhost 9999" (or telnet),
 * log in as admin/admin and type "md5 <text>". An empty line repeats the last command. The log is ./logs/ConsoleTask.log.
 */
public class ConsoleTask extends AbstractTask implements AdminConnectionHandler {
	public static final String OPTION_PORT = "-PORT";
	/**
	 * Static, so all connections share one user store.
	 */
	private static final MockUserContainer USERS = new MockUserContainer();
	// set by init(), which AbstractTask's constructor calls: so no initializer here
	private AdminConnectionManager manager;

	public ConsoleTask(String[] args) {
		super(args);
	}

	public static void main(String[] args) {
		new ConsoleTask(args).start();
	}

	@Override
	protected void initOptions(Map<String, Option> options) {
		super.initOptions(options);
		// The Integer default is what init's cast to Integer relies on.
		options.put(OPTION_PORT, new Option("<AdminConsolePort>", "-PORT=9999", 9999));
	}

	@Override
	public void init() {
		try {
			manager = new AdminConnectionManager(this, (Integer) getOption(OPTION_PORT), 1, "UTF-8");
			manager.start();
		} catch (Exception e) {
			// init declares no checked exception, so any failure to build or start the manager is
			// rethrown unchecked with its cause kept.
			throw new IllegalStateException("admin console not started: " + e, e);
		}
	}

	@Override
	public void run() {
		System.out.println("Admin console on port " + getOption(OPTION_PORT) + ", log in as admin/admin");
	}

	@Override
	public void onCommand(String command) {
		getLogger().info("COMMAND", command);
	}

	public String getDesc() {
		return "ConsoleTask admin console. Commands: md5 <text>; an empty line repeats the last one.";
	}

	public void log(String message) {
		getLogger().info("ADMIN", message);
	}

	public Object createSession(InetAddress address, String user, String password) throws Exception {
		UserPrototype u = USERS.getUserByLoginName(user);
		// An unknown name and a wrong password give the same message.
		if (u == null || !u.getLoginPassword().equals(password)) {
			throw new Exception("Login incorrect");
		}
		// Checked only after the password matches, so this message needs the right password.
		if (!u.isEnabled()) {
			throw new Exception("User " + user + " is disabled");
		}
		AdminSession session = new AdminSession();
		session.setUser(user);
		session.setIp(address.getHostAddress());
		log("login " + user + " from " + session.getIp());
		return session;
	}

	public String handleCommand(Object session, String command, InputStream is, OutputStream os) throws Exception {
		((AdminSession) session).setCachedCommand(command);
		// The command is cached before it is dispatched, so an unknown command also becomes the
		// previous one.
		onCommand(command);
		// Case sensitive and needs the space: "md5 abc" hashes "abc", while "md5" alone or "MD5
		// abc" is an unknown command.
		if (command.startsWith("md5 ")) {
			return Security.md5(command.substring(4));
		}
		return "unknown command: " + command;
	}

	public String getPreviousCommand(Object session) {
		return ((AdminSession) session).getCachedCommand();
	}

	public void closeSession(Object session) {
		// A null session is skipped and nothing is logged.
		if (session != null) {
			AdminSession s = (AdminSession) session;
			log("logout " + s.getUser() + " from " + s.getIp());
		}
	}
}
