/*
 * Runs an external command and returns a Command record holding its text output, exit code, timing
 * and any error, instead of throwing. Standard error is read on a second thread while the calling
 * thread reads standard output. After both are drained, the process gets the timeout to exit.
 */
package com.bradera.util;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class SystemUtil
{
	/**
	 * Result record filled in by exec; start and end are epoch milliseconds.
	 */
	public static class Command
	{
		protected String cmd = "";
		protected String stdErr = "";
		protected String stdOut = "";
		protected int exitValue = 0;
		protected long start = 0;
		protected long end = 0;
		protected Exception exception = null;

		public String getCmd()
		{
			return cmd;
		}

		public void setCmd(String cmd)
		{
			this.cmd = cmd;
		}

		public String getStdErr()
		{
			return stdErr;
		}

		public void setStdErr(String stdErr)
		{
			this.stdErr = stdErr;
		}

		public String getStdOut()
		{
			return stdOut;
		}

		public void setStdOut(String stdOut)
		{
			this.stdOut = stdOut;
		}

		public int getExitValue()
		{
			return exitValue;
		}

		public void setExitValue(int exitValue)
		{
			this.exitValue = exitValue;
		}

		public long getStart()
		{
			return start;
		}

		public void setStart(long start)
		{
			this.start = start;
		}

		public long getEnd()
		{
			return end;
		}

		public void setEnd(long end)
		{
			this.end = end;
		}

		public Exception getException()
		{
			return exception;
		}

		public void setException(Exception exception)
		{
			this.exception = exception;
		}

	}

	/**
	 * Runtime.exec splits the string on whitespace and starts no shell, so pipes and quoting are
	 * not interpreted. The timeout starts only after standard output reaches end of stream, so it
	 * does not bound time spent producing output.
	 */
	public static Command exec(String cmd, long timeout)
	{
		InputStream errStream = null;
		InputStreamReader errReader = null;
		BufferedReader errBuffer = null;
		String errString = "";

		InputStream outStream = null;
		InputStreamReader outReader = null;
		BufferedReader outBuffer = null;
		String outString = "";

		Command command = new Command();
		command.setCmd(cmd);

		// start execute command
		try
		{
			command.setStart(System.currentTimeMillis());

			Process process = Runtime.getRuntime().exec(cmd);

			// get standard err stream, in a thread of its own: a command that fills
			// the standard out pipe must not wait on a reader that waits on standard err
			errStream = process.getErrorStream();
			errReader = new InputStreamReader(errStream);
			errBuffer = new BufferedReader(errReader);
			// The lambda needs effectively final references, so the reader and buffer are copied
			// here.
			final BufferedReader errLines = errBuffer;
			final StringBuilder errText = new StringBuilder();
			Thread errThread = new Thread(() -> {
				try
				{
					String errLine = null;
					while ((errLine = errLines.readLine()) != null)
						errText.append(errLine).append("\n");
				}
				catch (Exception de)
				{}
			});
			errThread.start();
			String line = null;

			// get standard out stream
			outStream = process.getInputStream();
			outReader = new InputStreamReader(outStream);
			outBuffer = new BufferedReader(outReader);
			// readLine strips line terminators, and a "\n" is added after every line, including a
			// last line that had none. Bytes are decoded with the platform default charset.
			while ((line = outBuffer.readLine()) != null)
				outString = outString + line + "\n";
			command.setStdOut(outString);
			// Joining makes errText complete and visible to this thread before it is read.
			errThread.join();
			errString = errText.toString();
			command.setStdErr(errString);

			// process wait for timeout; a command still running then is stopped
			if (!process.waitFor(timeout, TimeUnit.MILLISECONDS))
			{
				// The TimeoutException is caught below, so a timed-out command keeps exitValue 0
				// and end 0, with the exception set.
				process.destroyForcibly();
				throw new TimeoutException("Command still running after " + timeout + " ms: " + cmd);
			}

			// get exit value
			command.setExitValue(process.exitValue());

			// get system time, end execute command
			command.setEnd(System.currentTimeMillis());

		}
		catch (Exception e)
		{
			// Any failure is only recorded, so callers must check getException before trusting
			// exitValue or output.
			command.setException(e);
		}
		finally
		{
			try
			{
				if (outBuffer != null)
					outBuffer.close();
			}
			catch (Exception de)
			{}

			try
			{
				if (outReader != null)
					outReader.close();
			}
			catch (Exception de)
			{}

			try
			{
				if (outStream != null)
					outStream.close();
			}
			catch (Exception de)
			{}

			try
			{
				if (errBuffer != null)
					errBuffer.close();
			}
			catch (Exception de)
			{}

			try
			{
				if (errReader != null)
					errReader.close();
			}
			catch (Exception de)
			{}

			try
			{
				if (errStream != null)
					errStream.close();
			}
			catch (Exception de)
			{}
		}

		return command;
	}
}
