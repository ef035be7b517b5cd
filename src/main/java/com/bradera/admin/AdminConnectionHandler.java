/*
 * Callbacks a text admin console relies on: a banner, logging, turning a login into a session
 * object, running commands, recalling the last command and closing the session.
 */
package com.bradera.admin;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;

public interface AdminConnectionHandler
{
  String getDesc();
  void log(String message);
  Object createSession(InetAddress address, String user, String password) throws Exception;
  String handleCommand(Object session, String command, InputStream is, OutputStream os) throws Exception;//process command
  String getPreviousCommand(Object session);
  void closeSession(Object session);
}
