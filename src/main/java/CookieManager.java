/*
 * Keeps an in-memory cookie jar for HTTP connections. receiveCookies parses every Set-Cookie
 * response header with parseSetCookie and files the results through storeCookies. sendCookies asks
 * getCookieHeader for the matching cookies and sets them as the Cookie request header. The shared
 * domains table maps a domain key to a table of path to cookies: host-only cookies use the bare
 * host as key, and cookies with a Domain attribute use a dot-prefixed key. Lookup walks from the
 * host to its parent domains and from the path up to "/", skipping expired entries.
 */
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.HttpConnection;

public final class CookieManager {
	/**
	 * Maps a domain key, with any port removed, to a Hashtable of path to a Vector of Cookie whose
	 * names are unique.
	 */
	Hashtable domains = new Hashtable();

    public final Cookie[] parseSetCookie(String header, String domain) {
    	Cookie cookie = new Cookie();
        String[] attributes = StringUtil.split(header, ";");
        Vector names  = new Vector(1);
        Vector values = new Vector(1);
        
    	for(int i = 0; i < attributes.length; i++) {
    		String attr = attributes[i];
    		int equalsIndex;
    		// Splits at the first '=', so a value may itself contain '='.
    		if ((equalsIndex = attr.indexOf("=")) != -1) {
    			String name  = attr.substring(0, equalsIndex);
    			String value = attr.substring(equalsIndex + 1, attr.length());

    			name  = name  == null ? "" : name.trim();
    			value = value == null ? "" : value.trim();
    			
    			if (!StringUtil.isEmpty(name)) {
    				String lname = name.toLowerCase();
    				if ("path".equals(lname)) {
    					cookie.path = value;
    				} else if ("domain".equals(lname)) {
    					cookie.domain = value;
    				} else if ("expires".equals(lname)) {
    					cookie.expires = StringUtil.parseDate(value);
    				} else if ("max-age".equals(lname)) {
    					int maxAge = StringUtil.parseInt(value);
    					if (maxAge > 0) {
    						// The long literal avoids int overflow, so Max-Age=3600 gives now plus
    						// 3,600,000 ms. Zero or negative values leave maxAgeExpires untouched.
    						cookie.maxAgeExpires = System.currentTimeMillis() + (maxAge * 1000L);
    					}
    				} else if (i == 0 && !"version".equals(lname)) {
    					if (StringUtil.isNotEmpty(name)) {
	    					names.addElement(name);
	    					values.addElement(value);
    					}
    				}
    			}
    		} else if (i == 0 && StringUtil.isNotEmpty(attr)) {
    			names.addElement(attr);
    			values.addElement("");
    		}
    	}
    	
    	// With no Domain attribute the cookie is host-only and keyed by the request host. A Domain
    	// that the host does not match drops the whole header.
    	if (StringUtil.isEmpty(cookie.domain)) {
    		cookie.domain = domain;
    	} else if (!domainMatches(domain, cookie.domain)) {
    		return new Cookie[0];
    	} else if (!cookie.domain.startsWith(".")) {
    		// a domain attribute covers its subdomains, as a dotted key
    		cookie.domain = "." + cookie.domain;
    	}
    	cookie.domain = stripPort(cookie.domain);
    	
    	if (StringUtil.isEmpty(cookie.path)) {
    		cookie.path = "/";
    	}
    	
    	Cookie[] cookies = new Cookie[names.size()];
    	for(int i = 0; i < names.size(); i++) {
    		if (cookies[i] == null) {
    			cookies[i] = new Cookie();
    		}
    		cookies[i].domain  = cookie.domain;	
    		cookies[i].path = cookie.path;
    		cookies[i].expires  = cookie.expires;
    		cookies[i].maxAgeExpires = cookie.maxAgeExpires;
    		cookies[i].name       = (String) names.elementAt(i);
    		cookies[i].value     = (String) values.elementAt(i);
    	}
    	
    	names.removeAllElements();
    	values.removeAllElements();
    	return cookies;
    }

    /**
     * Ignores case and ports, and matches equal names or a host ending in "." plus a domain that
     * contains a dot. Host "a.b.com" matches "b.com" and ".b.com" but not "com", and host "xb.com"
     * does not match "b.com".
     */
    private static boolean domainMatches(String host, String cookieDomain) {
    	if (host == null || cookieDomain == null) {
    		return false;
    	}
    	host = stripPort(host.trim()).toLowerCase();
    	String d = stripPort(cookieDomain.trim()).toLowerCase();
    	if (d.startsWith(".")) {
    		d = d.substring(1);
    	}
    	if (d.length() == 0) {
    		return false;
    	}
    	if (host.equals(d)) {
    		return true;
    	}
    	return d.indexOf('.') != -1 && host.endsWith("." + d);
    }

    /**
     * Cuts at the first ':', so "host:8080" becomes "host"; a null argument throws
     * NullPointerException.
     */
    public static String stripPort(String domain) {
    	int colonIndex;
    	if ((colonIndex = domain.indexOf(':')) != -1) {
    		domain = domain.substring(0, colonIndex);
    	}
    	return domain;
    }

	/**
	 * A cookie replaces the stored one with the same name under the same domain and path. A value
	 * of exactly "deleted" only removes that cookie and adds nothing.
	 */
	public final void storeCookies(Vector setCookies) {
		if (setCookies == null || setCookies.size() == 0) {
			return;
		}		
		
		for (int i = 0; i < setCookies.size(); i++) {
			Cookie[] managedCookies = (Cookie[]) setCookies.elementAt(i); 
	    	for(int j = 0; j < managedCookies.length; j++) {
	    		Cookie cookie = managedCookies[j];
	    		Hashtable paths = null; 
		    	if (domains.containsKey(cookie.domain)) {
		    		paths = (Hashtable) domains.get(cookie.domain);
		    	} else {
		    		paths = new Hashtable();
		    		domains.put(cookie.domain, paths);
		    	}
		    	
		    	if (paths != null) {
			    	Vector pathCookies = null;
			    	if (paths.isEmpty() || !paths.containsKey(cookie.path)) {
			    		pathCookies = new Vector();
			    		paths.put(cookie.path, pathCookies);
			    	} else {
			    		pathCookies = (Vector) paths.get(cookie.path);
			    	}
			    	
					for (int k = 0; k < pathCookies.size(); k++) {
						Cookie existing = (Cookie) pathCookies.elementAt(k);
						if (existing.name.equals(cookie.name)) {
							pathCookies.removeElementAt(k);
							break;
						}
					}
			    	
					if (!"deleted".equals(cookie.value)) {
						pathCookies.addElement(cookie);
					}
		    	}
	    	}
		}
	}

    /**
     * Appends the cookie texts in collection order, then drops the final character of the joined
     * text. When nothing matches, the result is an empty string.
     */
    public final String getCookieHeader(String domain, String path) {
    	Vector cookies = new Vector();  
		if (StringUtil.isEmpty(path)) {
			path = "/";
		}
		domain = stripPort( domain );  
		collectCookies(domain, path, cookies);
		
		StringBuffer sb = new StringBuffer();
		for(int i = 0; i < cookies.size(); i++) {
			Cookie cookie = (Cookie) cookies.elementAt(i);
			sb.append(cookie.toString());
		}
		if (sb.length() > 0) {
			sb.deleteCharAt(sb.length() - 1);
		}
		return sb.toString();
    }
    
    private void collectCookies(String domain, String path, Vector cookies) { 
    	Hashtable paths;
    	// the host's own dotted key, where a domain attribute names the host itself
    	if ((paths = (Hashtable) domains.get("." + domain)) != null && !paths.isEmpty()) {
    		collectFromPath(domain, path, cookies, paths);
    	}
    	
    	while(!domains.isEmpty()) {
            // get cookies stored for this domain
    		if ((paths = (Hashtable) domains.get(domain)) != null && !paths.isEmpty()) {
    			collectFromPath(domain, path, cookies, paths);
    		}
    			
    		// get cookies from domain's parents
    		int dotIndex = (domain.length() > 0 && domain.charAt(0) == '.') ? 1 : 0;
    		if ((dotIndex = domain.indexOf('.', dotIndex)) == -1) {
        		break;
        	} else {
        		domain = domain.substring(dotIndex, domain.length());
        	}
    	}
    }

	/**
	 * Checks the exact path and then each parent, so "/a/b" is followed by "/a" and then "/". A
	 * path without '/' is checked only as given. Expired cookies are skipped but stay in the
	 * store.
	 */
	private void collectFromPath(String domain, String path, Vector injectedCookies, Hashtable paths) {
		while(true) {
    		if (paths.containsKey(path)) {
		    	Vector c = (Vector) paths.get(path);
		    	for (int i = 0; i < c.size(); i++) {
		    		Cookie cookie = (Cookie) c.elementAt(i);
		    		// check expire
		    		long current = System.currentTimeMillis();
		    		if ((cookie.maxAgeExpires > 0 && ((current - cookie.maxAgeExpires) > 0))
		    			|| (cookie.expires > 0 && ((current - cookie.expires) > 0))) {
		    			continue;
		    		}
		    		injectedCookies.addElement( c.elementAt(i) );
		    	}
    		}
    		
    		// get cookies from parent paths
    		if (path.equals("/") || path.length() <= 1 || (path.lastIndexOf('/') == -1)) {
    			break;
    		}
    		path = (path.lastIndexOf('/') == 0 ? "/" : path.substring(0, path.lastIndexOf('/')));
		}
	}

	/**
	 * Reads header keys by index until getHeaderFieldKey returns null and matches "set-cookie" in
	 * any case. If reading the headers fails, none of them are stored.
	 */
	public final void receiveCookies(String domain, String path, HttpConnection conn) {
		Vector receivedCookies = new Vector();
		try {
			String key;
			for (int i = 0; (key = conn.getHeaderFieldKey( i )) != null; i++) {
				if (key.length() == 0) {
					continue;
				}
		        if ("set-cookie".equals( key.toLowerCase() )) {
		        	Cookie[] cookie = parseSetCookie(conn.getHeaderField( i ), domain);
		        	if (cookie != null) {
		        		receivedCookies.addElement(cookie);
		        	}
		        }
			}
			storeCookies( receivedCookies );
		} catch (Throwable t) {
			// do nothing
		}
	}

	/**
	 * Must run before the request is sent, because HttpConnection accepts request properties only
	 * then. No header is set when no cookie matches.
	 */
	public final void sendCookies(String domain, String path, HttpConnection conn) {
		try {
			String header = getCookieHeader(domain, path);
	        if (StringUtil.isNotEmpty(header)) {
	            conn.setRequestProperty("Cookie" , header);
	        }
		} catch (Throwable t) {
			// do nothing
		}
	}
}
