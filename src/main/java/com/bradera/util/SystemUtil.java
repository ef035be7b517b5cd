package com.bradera.util;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.concurrent.TimeUnit;

public class SystemUtil
{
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

			// get standard err stream
			errStream = process.getErrorStream();
			errReader = new InputStreamReader(errStream);
			errBuffer = new BufferedReader(errReader);
			String line = null;
			while ((line = errBuffer.readLine()) != null)
				errString = errString + line;
			command.setStdErr(errString);

			// get standard out stream
			outStream = process.getInputStream();
			outReader = new InputStreamReader(outStream);
			outBuffer = new BufferedReader(outReader);
			while ((line = outBuffer.readLine()) != null)
				outString = outString + line;
			command.setStdOut(outString);

			// process wait for timeout
			process.waitFor(timeout, TimeUnit.MILLISECONDS);

			// get exit value
			command.setExitValue(process.exitValue());

			// get system time, end execute command
			command.setEnd(System.currentTimeMillis());

		}
		catch (Exception e)
		{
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
