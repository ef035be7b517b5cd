/*
 * Mutable holder for a login's user, password and address plus one cached command string; every
 * field starts null and has a plain getter and setter with no checks.
 */
package com.bradera.admin;

public class AdminSession
{
  private String user = null;
  private String password = null;
  private String ip = null;
  private String cachedCommand = null;

  public String getUser()
  {
    return user;
  }

  public void setUser(String user)
  {
    this.user = user;
  }

  public String getPassword()
  {
    return password;
  }

  public void setPassword(String password)
  {
    this.password = password;
  }

  public String getIp()
  {
    return ip;
  }

  public void setIp(String ip)
  {
    this.ip = ip;
  }

  public String getCachedCommand()
  {
    return cachedCommand;
  }

  public void setCachedCommand(String cachedCommand)
  {
    this.cachedCommand = cachedCommand;
  }
}
