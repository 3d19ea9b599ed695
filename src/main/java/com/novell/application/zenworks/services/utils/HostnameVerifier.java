/*
 * Accepts an SSL peer when the requested host name matches the session's host, either as given or
 * as the resolved host name or IP address; an unresolvable name is rejected.
 */
package com.novell.application.zenworks.services.utils;

import java.net.InetAddress;
import java.net.UnknownHostException;

// HostnameVerifier for Secure XMLRPC connections.
public class HostnameVerifier implements com.sun.net.ssl.HostnameVerifier {
        
    public boolean verify(String hostname, String hostSession) {
      if (hostname.equals(hostSession))
        return true;
      try {
        // A name that cannot be resolved falls through to false.
        InetAddress hostAddr = InetAddress.getByName(hostname);
        if (hostAddr.getHostName().equals(hostSession))
          return true;
        if (hostAddr.getHostAddress().equals(hostSession))
          return true;
      }
      catch (UnknownHostException e) {
      }
      return false;
    }
}
