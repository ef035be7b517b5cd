/*
 * Checks a user's password against an LDAP directory and reads one attribute of an entry, using
 * contexts that createContext builds fresh for each call. Validation searches under the base DN
 * for the entry whose attribute matches the user name and takes the first match's full DN. It then
 * binds as that DN with the given password, either by reconnecting the same context or by opening
 * a second one. Only the context factory and authentication type come from Config, and every
 * failure reaches callers as AuthenticationException.
 */
package com.bradera.auth;

import com.bradera.framework.auth.Authentication;
import com.bradera.framework.auth.AuthenticationException;
import com.bradera.framework.config.Config;
import com.bradera.framework.logger.Logger;
import com.bradera.logger.StandardOutLogger;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.Control;
import javax.naming.ldap.InitialLdapContext;

public class OpenLdapAuthentication implements Authentication
{ 
  public static final String OPENLDAP_CONTEXT_FACTORY            = "OpenLdapContextFactory";
  public static final String OPENLDAP_SECURITY_AUTHENTICATION    = "OpenLdapSecurityAuthentication";

  public static final String DEFAULT_CONTEXT_FACTORY             = "com.sun.jndi.ldap.LdapCtxFactory";
  public static final String DEFAULT_SECURITY_AUTHENTICATION     = "simple";

  private String url; //ldap server
  private String baseDn; //root dn
  private String principal; //user dn
  private String credentials; //password
  
  private Logger logger;

  private Control[] controls = null;

  private String contextFactory = DEFAULT_CONTEXT_FACTORY;
  private String securityAuthentication = DEFAULT_SECURITY_AUTHENTICATION;

  public OpenLdapAuthentication(String url, String baseDn)
  {
    this(url, baseDn, null, null, null, null);
  }

  public OpenLdapAuthentication(String url, String baseDn, String principal, String credentials)
  {
    this(url, baseDn, principal, credentials, null, null);
  }

  public OpenLdapAuthentication(String url, String baseDn, String principal, String credentials, 
                          Config config, Logger logger)
  {
    this.url = url;
    this.baseDn = baseDn;
    this.principal = principal;
    this.credentials = credentials;
    this.logger = logger;
    if(this.logger == null)
      this.logger = new StandardOutLogger();
    if(config != null)
    {
      contextFactory = config.get(OPENLDAP_CONTEXT_FACTORY, contextFactory);
      securityAuthentication = config.get(OPENLDAP_SECURITY_AUTHENTICATION, securityAuthentication);
    }
    this.logger.info(getClass().getSimpleName(), "Config: " + OPENLDAP_CONTEXT_FACTORY + 
                     "=" + contextFactory);
    this.logger.info(getClass().getSimpleName(), "Config: " + OPENLDAP_SECURITY_AUTHENTICATION + 
                     "=" + securityAuthentication);
    this.logger.info(getClass().getSimpleName(), "LdapAuthentication(" + url +"," + baseDn +"," +
                     principal + "," + (credentials != null ? "****" : null) + "," + config + "," + logger + ")");
  }

  /**
   * Builds a new environment on each call from url alone, so the base DN is given as the search
   * name rather than being part of the provider URL.
   */
  private Context createContext() throws Exception
  {
    Hashtable<String,String> env = new Hashtable<String,String>();
    env.put(Context.INITIAL_CONTEXT_FACTORY, contextFactory);
    env.put(Context.PROVIDER_URL, url);
    env.put(Context.SECURITY_AUTHENTICATION, securityAuthentication);
    Context ctx = null;
    // With a principal an InitialLdapContext is created, which validate later reconnects as the
    // user; without one an anonymous InitialDirContext is returned.
    if((principal != null) && !principal.isEmpty())
    {
      env.put(Context.SECURITY_PRINCIPAL, principal);
      env.put(Context.SECURITY_CREDENTIALS, credentials);
      ctx = new InitialLdapContext(env, null);
    }
    else
    {
      ctx = new InitialDirContext(env);
    }
    return ctx;
  }

  public void validate(String userName, String password) throws AuthenticationException
  {
    // Matches the user name against the uid attribute with no extra filter.
    validate(userName, password, "uid", "");
  }

  public void validate(String userName, String password, String attrName, String extraFilter)
    throws AuthenticationException
  {
    // Empty values are refused, including the password, since a simple bind with an empty password
    // is unauthenticated.
    if((url == null) || url.isEmpty() || (baseDn == null) || baseDn.isEmpty() || 
       (userName == null) || userName.isEmpty() || (password == null) || password.isEmpty())
    {
      throw new AuthenticationException("Null or Empty Parameter Exception");
    }
    Context ctx = null;
    try 
    { 
      ctx = createContext();
      SearchControls constraints = new SearchControls();
      constraints.setSearchScope(SearchControls.SUBTREE_SCOPE );
      // User u1 gives (uid=u1); the extra filter goes inside the AND and must be empty or a
      // complete parenthesized filter.
      String filter = "(" + attrName + "=" + escapeFilterValue(userName) + ")";
      logger.trace("validate", "use baseDn " + baseDn + " to search " + filter);
      NamingEnumeration<SearchResult> ne = ((DirContext)ctx).search(baseDn, "(&" + filter + extraFilter + ")", constraints);
      String userDn = null;
      // Only the first match is used; getNameInNamespace gives its full DN rather than one
      // relative to the base.
      if(ne.hasMore())
      {
        SearchResult sr = ne.next();
        userDn = sr.getNameInNamespace();
        logger.trace("validate", "user dn: [" + userDn + "]");
      }
      else
      {
        // Caught below and rethrown as a new AuthenticationException carrying this message.
        throw new AuthenticationException(filter + " Not Found");
      }
      ne.close(); // else it holds the connection open past ctx.close()

      if(ctx instanceof InitialLdapContext)
      {
        // Replacing the identity in the environment and reconnecting binds again on this context
        // as the found user; a wrong password makes reconnect throw.
        ctx.addToEnvironment(Context.SECURITY_PRINCIPAL, userDn);
        ctx.addToEnvironment(Context.SECURITY_CREDENTIALS, password);
        ((InitialLdapContext)ctx).reconnect(null);
      }
      else //InitialDirContext
      {
        // The anonymous context is not rebound, so a separate context binds as the user and is
        // closed at once; its creation is the password check.
        Hashtable<String, String> authenv = new Hashtable<String, String>();
        authenv.put(Context.INITIAL_CONTEXT_FACTORY, contextFactory);
        authenv.put(Context.PROVIDER_URL, url);
        authenv.put(Context.SECURITY_AUTHENTICATION, securityAuthentication);
        authenv.put(Context.SECURITY_PRINCIPAL, userDn);
        authenv.put(Context.SECURITY_CREDENTIALS, password);
      
        InitialDirContext iDirC = new InitialDirContext(authenv);
        iDirC.close();
      }
    } 
    catch(Exception e) 
    {
      // fillInStackTrace returns e itself after resetting its stack trace to this point, so the
      // cause's trace starts in this method.
      throw new AuthenticationException(e.getMessage(), e.fillInStackTrace());
    } 
    finally
    {
      // Close failures are only printed, so they never replace the outcome of validate.
      if (ctx != null )
      {
        try
        {
          ctx.close();
        }
        catch (NamingException e1)
        {
          e1.printStackTrace();
        }
      }
    }
  }

  public String lookup(String rattr, String attValue, String attr) throws AuthenticationException
  {
    if((url == null) || url.isEmpty() || (baseDn == null) || baseDn.isEmpty() || 
       (rattr == null) || rattr.isEmpty() || (attValue == null) || attValue.isEmpty())
    {
      throw new AuthenticationException("Null or Empty Parameter Exception");
    }
    Context ctx = null;
    try 
    { 
      ctx = createContext();
      SearchControls constraints = new SearchControls();
      constraints.setSearchScope(SearchControls.SUBTREE_SCOPE );
      // Only the wanted attribute and the matched one are requested; the first value of attr on
      // the first matching entry is returned.
      constraints.setReturningAttributes(new String[]{attr, rattr}); 
      String filter = "(" + rattr + "=" + escapeFilterValue(attValue) + ")";
      NamingEnumeration<SearchResult> ne = ((DirContext)ctx).search(baseDn, filter, 
                                                   constraints);
      if(ne.hasMore())
      {
        SearchResult sr = ne.next();
        ne.close();
        // If the entry lacks attr, get returns null and the call fails with a NullPointerException
        // that the catch wraps; the return still runs the finally block that closes the context.
        return (String)sr.getAttributes().get(attr).get();
      }
    } 
    catch(Exception e) 
    {
      throw new AuthenticationException(e.getMessage(), e.fillInStackTrace());
    }
    finally
    {
      if (ctx != null )
      {
        try
        {
          ctx.close();
        }
        catch (NamingException e1)
        {
          e1.printStackTrace();
        }
      }
    }
    // Reached only when the search found no entry.
    throw new AuthenticationException("(" + rattr + "=" + attValue + ") Not Found");
  }

  // escapes the characters that have a meaning inside an LDAP search filter
  private static String escapeFilterValue(String value)
  {
    if(value == null)
      return null;
    // Same escaping as the search filter rules require: a\b becomes a\5cb.
    StringBuilder sb = new StringBuilder();
    for(char ch : value.toCharArray())
    {
      switch(ch)
      {
        case '\\': sb.append("\\5c"); break;
        case '*':  sb.append("\\2a"); break;
        case '(':  sb.append("\\28"); break;
        case ')':  sb.append("\\29"); break;
        case '\0': sb.append("\\00"); break;
        default:   sb.append(ch);
      }
    }
    return sb.toString();
  }
}
