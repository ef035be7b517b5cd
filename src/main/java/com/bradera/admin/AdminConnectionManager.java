/*
 * Runs a line-oriented admin console over TCP. One thread accepts sockets while a semaphore caps
 * how many sessions run at once, and each accepted socket gets its own thread. That thread echoes
 * input byte by byte and asks for a login and password up to three times. It hands them to the
 * handler to create a session, then loops reading CR-terminated command lines and writing back the
 * handler's results. The handler supplies the banner, logging, commands and session cleanup, and
 * each permit taken before accept is given back when the connection's thread ends.
 */
package com.bradera.admin;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.Semaphore;

public class AdminConnectionManager extends Thread
{
  private ServerSocket serverSocket;
  /**
   * Cleared by stopNow from another thread; volatile so the accept loop sees the change.
   */
  private volatile boolean running;
  private int port = 0;
  private String encoding = null;
  private AdminConnectionHandler handler = null;
  private Semaphore conns = null; // at most numConns connections at once

  public AdminConnectionManager(AdminConnectionHandler handler, int port, int numConns, String encoding) throws IOException
  {
    super("AdminConnectionManager");
    running = false;
    this.handler = handler;
    this.port = port;
    this.encoding = encoding;
    // numConns is the permit count; with 2, a third client is not accepted until one of the first
    // two connections ends and releases its permit.
    this.conns = new Semaphore(numConns);
    log("AdminConnectionManager: Port = " + port);
    // Binding here means a port already in use fails the constructor with IOException, before the
    // thread is started.
    serverSocket = new ServerSocket(port);
  }

  public void run()
  {
    running = true;
    try
    {
      // Exits once stopNow clears running or closes the socket; each doConnect call handles one
      // client.
      while (running && !serverSocket.isClosed())
	    {
        doConnect();
	    }
      serverSocket.close();
    }
    catch (IOException e)
    {
  	  log("AdminConnectionManager.run() Exception " + e);
    }
  }

  public void doConnect()
  {
	  // The permit is taken before accept and, on success, belongs to the new connection thread,
	  // which releases it in its finally block; the catch below releases it when no thread was
	  // started.
	  conns.acquireUninterruptibly();
	  try
    {
	    log("AdminConnectionManager: wait for connection...");
	    // Blocks until a client connects; stopNow closing the socket makes this throw, and the
	    // catch turns that into a log entry.
	    Socket socket = serverSocket.accept();
	    log("AdminConnectionManager: socket got!");
	    ConnectionThread t = new ConnectionThread(socket);
	    t.start();
    }
    catch (IOException e)
    {
	  	conns.release();
	  	log("AdminConnectionManager.run() Exception " + e);
    }
  }

  public void stopNow() throws Exception
  {
    // Setting the flag before closing keeps the loop from calling doConnect again once the pending
    // accept fails.
    running = false;
    serverSocket.close();
  }

  private void log(String message)
  {
    if(handler != null)
      handler.log(message);
   }

  final class ConnectionThread extends Thread
  {
    private Socket socket;
    private InputStream input;
    private OutputStream output;

    public ConnectionThread(Socket socket) 
    {
      super("AdminConnectionThread");
      this.socket = null;
	    this.socket = socket;
	    this.input = null;
	    this.output = null;
	    if(socket != null)
	      log("AdminConnectionThread: new connection []!");
	    else
        log("AdminConnectionThread: connection from [unknown host]!");
    }

    /**
     * Sends backspace, space, backspace so the terminal steps back, blanks the last echoed
     * character and steps back again.
     */
    private void erase(OutputStream output) throws IOException
    {
      if(output != null)
      {
        output.write(8);
        output.write(' ');
        output.write(8);
        output.flush();
      }
    }

    public final void run()
    {
      input = null;
      output = null;
      Object session = null;
      try
      {
		    input = socket.getInputStream();
		    output = socket.getOutputStream();

        // Command buffer: at most 100 bytes per line are stored, one byte per received character.
        byte bytes[] = new byte[100];
		    String desc = "\r\n" + handler.getDesc() + "\r\n";
	      // With no encoding the platform default charset is used; every message written below
	      // makes the same choice.
	      output.write(encoding == null?desc.getBytes():desc.getBytes(encoding));
	      output.flush();

        // Up to three login attempts; only a session failure from the handler counts as one, while
        // end of input or an overlong name or password closes the connection.
        int loginCount = 0;
        boolean loginIn = false;
        int len = 0;
        int c = 0;
        logins:
        while(loginCount < 3)
        {
  		    byte[] login = encoding == null?"\r\nLogin: ".getBytes():"\r\nLogin: ".getBytes(encoding);
  	      output.write(login);
  	      output.flush();
  	      String user = "";
  	      len = 0;
  	      login:
  		    while( (c=input.read()) >= 0 )
  		    {
            // Enter ends the name; the following byte, expected to be the line feed of CR LF, is
            // read and dropped.
            if(c == '\r')
            {
            	input.read();
              loginIn = true;
              break login;
            }
            else if(c == 8)
            {
              if(user.length() > 0)
                user = user.substring(0, user.length() - 1);
              erase(output);
              len--;
            }
            else
            {
              // len counts typed characters; a name over 100 characters ends the connection.
              len++;
              if(len > 100)
              {
                String m = "User name is too large!\r\n";
                output.write(encoding == null?m.getBytes():m.getBytes(encoding));
                output.flush();
                return;
              }
              user += (char)c;
              output.write(c);
              output.flush();
            }
  		    }
  		    if(loginIn)
          {
            String password = "\r\nPassword: ";
            output.write(encoding == null?password.getBytes():password.getBytes(encoding));
            output.flush();
            String pass = "";
            len = 0;
            // Reset so the flag now means a session was created; if input ends before Enter it
            // stays false and the connection closes.
            loginIn = false;
            while( (c=input.read()) >= 0 )
            {
              if(c == '\r')
              {
                input.read();
                try 
                {
                  // Any exception from the handler is a rejected login: its message is shown and
                  // the outer loop prompts for a login again.
                  session = handler.createSession(socket.getInetAddress(), user, pass);
                  loginIn = true;
                  break;
                }
                catch(Exception e)
                {
                  String m = "\r\n" + e.getMessage();
                  m += "\r\n";
                  output.write(encoding == null?m.getBytes():m.getBytes(encoding));
                  output.flush();
                  loginCount++;
                  continue logins;
                }
              }
              else if(c == 8)
              {
                if(pass.length() > 0)
                  pass = pass.substring(0, pass.length() - 1);
                erase(output);
                len--;
              }
              else
              {
                len++;
                if(len > 100)
                {
                  String m = "Password is too large!\r\n";
                  output.write(encoding == null?m.getBytes():m.getBytes(encoding));
                  output.flush();
                  return;
                }
                pass += (char)c;
                output.write('*');
                output.flush();
              }
            }
            if(!loginIn)
              return;
          }
      	  else
      	    return;
          break;
        }

        // After three rejected attempts the loop ends with no session, so the connection closes.
        if(!loginIn)
          return;

        String cmd = "\r\nWelcome!\r\n\r\n" + "COMMAND>";
        output.write(encoding == null?cmd.getBytes():cmd.getBytes(encoding));
        output.flush();

        len = 0;
        while( (c=input.read()) >= 0)
  	    {
  	      if(c == '\r')
  	      {
  	        input.read();
            output.write('\r');
            output.write('\n');
  	        output.flush();
  	        // Only the first len bytes form the command; the buffer is reused and len reset for
  	        // the next line.
  	        cmd = encoding == null?new String(bytes, 0, len):new String(bytes, 0, len, encoding);
  	        String prev;
  	        len = 0;
  	        // An empty line repeats the handler's previous command for this session, when it has
  	        // one.
  	        if((cmd.equals("")) && ((prev = handler.getPreviousCommand(session)) != null))
  	          cmd = prev;
            String result;
            // The handler may use the raw streams itself; a null result writes nothing before the
            // next prompt.
            if((result = handler.handleCommand(session, cmd, input, output)) != null)
            {
	          output.write(encoding == null?result.getBytes():result.getBytes(encoding));
              output.flush();
            }
            output.write(encoding == null?"\r\nCOMMAND>".getBytes():"\r\nCOMMAND>".getBytes(encoding));
            output.flush();
          }
  	      else if(c == 8)
  	      {
  	      	if(len > 0) len--;
            erase(output);
          }
          else
          {
          	output.write(c);
  	        output.flush();
  	        // The character is echoed before the check, so the 101st character of a line is shown
  	        // and then the connection ends.
  	        if(len >= bytes.length)
  	        {
  	          String info = "Command too large! Bye!\n";
		      	  output.write(encoding == null?info.getBytes():info.getBytes(encoding));
  	          output.flush();
              return;
  	        }
  	        bytes[len++] = (byte)c;
	        }
  	    }
  	  }
      catch (Exception e)
      {
  	  	log("AdminConnectionManager: " + e);
      }
      finally
      {
      	if(socket != null)
    	    log("AdminConnection Manager: administrator disconnected ()");
        try { input.close(); } catch(Exception e) {}
        try { output.close(); } catch(Exception e) {}
		    try { socket.close(); } catch(Exception e) {}
        // Releasing the permit lets the accept loop take another client; the handler then closes
        // the session, which is still null if no login succeeded.
        conns.release();
        if(handler != null) handler.closeSession(session);
      }
    }
  }
}
