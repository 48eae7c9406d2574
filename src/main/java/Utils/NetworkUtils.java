/*
 * Network helpers: listing active physical interfaces, configuring the JVM-wide proxy system
 * properties and default Authenticator from the application settings, and logging HTTP response
 * headers. configureProxy changes process-wide state, so its effect reaches HTTP connections
 * opened after it runs, not those already open.
 */
package Utils;

import Syncronization.Settings;

import java.io.IOException;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;

public final class NetworkUtils {
	
	/**
	 * Display names of interfaces that are up, not loopback and not virtual (sub-interfaces); the
	 * list is empty if none qualify.
	 */
	public static ArrayList<String> getNetworkInterfaceNames() throws SocketException {
	    
	    NetworkInterface ni;
	    Enumeration<NetworkInterface> nis;
	    ArrayList<String> niList = new ArrayList<String>();
	        
	    nis =  NetworkInterface.getNetworkInterfaces();
	    while (nis.hasMoreElements()) {
	        ni = nis.nextElement();
	        
	        if (ni.isUp() && !ni.isLoopback() && !ni.isVirtual()) {
	        	niList.add(ni.getDisplayName());
	        }
	        
	    }
	    
	    return niList;
	    
	}
	
	/**
	 * Configure proxy server for outgoing HTTP and HTTPS calls
	 * @param settings app settings
	 * @param serverUri target URI used to look up the system proxy
	 */
	public static void configureProxy(Settings settings, String serverUri) {
		// With the proxy off, both protocols get proxySet false and lose their host, port, user
		// and password properties. System proxy lookup is turned off and the default Authenticator
		// is cleared.
		if (!settings.isProxyEnabled()) {
			Properties props = System.getProperties();
			// reset proxy settings
			for (String key: new String[]{"http", "https"}) {	
				props.put(key + ".proxySet", "false");
	    		props.remove(key + ".proxyHost");
	    		props.remove(key + ".proxyPort");
	    		props.remove(key + ".proxyUser");
	    		props.remove(key + ".proxyPassword");
			}
			// disable system proxies
    		props.put("java.net.useSystemProxies", "false");
			Authenticator.setDefault(null);
			return;
		}
		
		Properties props = System.getProperties();

		for (String key: new String[]{"http", "https"}) {	
			
			// enable proxy for the protocol
			props.put(key + ".proxySet", "true");
			
			String host = "";
			int port = 0;
	    	// Uses the OS proxy configuration by asking the default ProxySelector for serverUri.
	    	// The last HTTP proxy with a socket address wins; if none qualifies, host stays empty
	    	// and port stays 0.
	    	if (settings.isProxyUseIE()) {
	    		// take proxy settings from the system
	    		props.put("java.net.useSystemProxies", "true");
	    		try {
	    			List<Proxy> proxies = ProxySelector.getDefault().select(new URI(serverUri));
		    		for (Proxy proxy : proxies) {
				        if (proxy.type() == Proxy.Type.HTTP) {
				            if (proxy.address() instanceof InetSocketAddress) {
				                InetSocketAddress addr = (InetSocketAddress) proxy.address(); 
			                	host = addr.getHostName();
			                	port = addr.getPort();
			                	
				            }
				        }
				    }
	    		} catch (URISyntaxException e) {
	    			e.printStackTrace();
	    		}
    		} else {
    			// Manual mode: host and port come directly from the settings.
    			props.remove("java.net.useSystemProxies");
    			host = settings.getProxyServer();
    			port = settings.getProxyPort();
    		}
			
			// apply proxy settings to http and https protocols
			props.put(key + ".proxyHost", host);
			// The same host and port are written for both http and https.
			props.put(key + ".proxyPort", String.valueOf(port));
		}
		
		// apply username and password for HTTP authentication if needed
		if (settings.isProxyUseAuth()) {
			try {
				Authenticator.setDefault(new ProxyAuthenticator(settings.getProxyUsername(), settings.getProxyPassword()));
			} catch (Exception e) {
			}
		}
	}
	
	private static Logger logger = Logger.getLogger("mainlogger");
	
	public static void init() throws IOException {
	}
	
	/**
	 * Logs all headers as one debug entry: entries are joined by "; " and each entry's values are
	 * bracketed. The status line has a null key and so appears without a name, e.g. "[HTTP/1.1 200
	 * OK]; Content-Type:[text/html]".
	 */
	public static void logResponseHeaders(HttpURLConnection connection) {
		Map<String, List<String>> resp = connection.getHeaderFields();
		if (resp == null || resp.size() <= 0) {
			return;
		}
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, List<String>> header : resp.entrySet()) {
			if (sb.length() > 0) {
				sb.append("; ");
			}
			if (header.getKey() != null) {
				sb.append(header.getKey() + ":");
			}
			sb.append("[");
			for (int i = 0; i < header.getValue().size(); i++) {
				if (i > 0) {
					sb.append(", ");
				}
				sb.append(header.getValue().get(i));
			}
			sb.append("]");
		}
		logger.debug("Response headers: " + sb);
	}
	
	/**
	 * Answers every authentication request the JVM routes to the default Authenticator with the
	 * same fixed username and password.
	 */
	public static final class ProxyAuthenticator extends Authenticator {
    	
		private String username = "";
		private String password = "";
		
		
        public ProxyAuthenticator(String username, String password) {
			this.username = username;
			this.password = password;
		}


		@Override
        protected final PasswordAuthentication getPasswordAuthentication() {
            return new PasswordAuthentication(username, password.toCharArray());
        }
        
    };

}
