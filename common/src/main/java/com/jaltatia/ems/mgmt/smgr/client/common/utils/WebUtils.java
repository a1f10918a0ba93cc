/*
 * Works out this host's fully qualified name and the security server URL from system properties or
 * the network interfaces, and breaks a server name into the candidate domains it belongs to.
 * getLocalHost prefers a property, then the first name from getLocalFqdnList, then the local
 * host's canonical name; the last two both go through getDotStrippedCanonicalHostName, whose cache
 * of reverse lookups is static and shared by all threads. extractPossibleDomains strips leading
 * labels until isTopLevelDomain, which uses isRegisteredTopDomain, reports a suffix.
 */
package com.jaltatia.ems.mgmt.smgr.client.common.utils;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class WebUtils {

	public static final String DNS_DELIMITER = ".";

	public static final ThreadLocal<HttpServletRequest> HTTP_SERVLET_REQUEST = new ThreadLocal<HttpServletRequest>();

	public static final ThreadLocal<HttpServletResponse> HTTP_SERVLET_RESPONSE = new ThreadLocal<HttpServletResponse>();

	//find the pattern for at least one character
	public static final Pattern NOT_IP_ADDRESS = Pattern.compile("[a-zA-Z]+");
	//matches names with at least three labels, e.g. host.domain.tld
	public static final Pattern NOT_HOSTNAME = Pattern.compile("\\.[\\w|-]+\\.");
	private static final Logger LOGGER = Logger.getLogger(WebUtils.class);

	/**
	 * Filled on first lookup per address and never emptied here; a concurrent map lets threads
	 * read and add entries without extra locking.
	 */
	private static Map<InetAddress, String> ipToFqdn = new ConcurrentHashMap<>();
	
	private WebUtils instance=new WebUtils();
	
	/**
	 * Private constructor.
	 */
	private WebUtils() {
		
	}
	public WebUtils getInstance(){
		return instance;
	}

	
	/**
	 * Returns null, not an empty URL, when the property is unset, so callers must check the
	 * result.
	 */
	public static String getSecurityServer() {
		final String securityServer = System.getProperty("security.server.fqdn");
		if (null != securityServer) {
			return "https://" + securityServer;
		}
		return null;
	}



	public static String getLocalHost() {
		String result = "";
		final String systemPropertyFqdn = System.getProperty("security.client.fqdn");
		// An empty property counts as unset and falls through to interface discovery.
		if (StringUtils.hasText(systemPropertyFqdn)) {
			result = systemPropertyFqdn;
		} else {
			List<String> fqdnList = getLocalFqdnList();
			if (!fqdnList.isEmpty()) {
				// Takes the first match in interface enumeration order; if a lookup fails, the
				// canonical name comes back as a bare IPv4 address, which has no letters and is
				// skipped by the format check.
				result = fqdnList.get(0);
			} else {
				try {
					result = getDotStrippedCanonicalHostName(
							InetAddress.getLocalHost());
				} catch (UnknownHostException e) {
					// Reached only when no property is set and no interface gave a usable name.
					throw new IllegalStateException(e);
				}
			}
		}
		
		return result;

	}


	/**
	 * Find all local addresses whose canonical host name looks like an fqdn.
	 * @return the lower-cased fqdn names of the local addresses
	 */
	public static List<String> getLocalFqdnList() {
		final List<String> fqdnListOfLocal = new ArrayList<>();
		try {
			final Enumeration<NetworkInterface> networkInterfaces = NetworkInterface
					.getNetworkInterfaces();
			while (networkInterfaces.hasMoreElements()) {
				final NetworkInterface nic = networkInterfaces.nextElement();
				final Enumeration<InetAddress> inetAddresses = nic
						.getInetAddresses();
				while (inetAddresses.hasMoreElements()) {
					final InetAddress inetAddress = inetAddresses.nextElement();
					final String dotStrippedCanonicalHostName = getDotStrippedCanonicalHostName(inetAddress);
					if(isValidFqdnFormat(dotStrippedCanonicalHostName)){
						fqdnListOfLocal.add(dotStrippedCanonicalHostName.toLowerCase());
					}
				}
			}
		} catch (final SocketException e) {
			// Names gathered before the failure are still returned, so the list may be partial or
			// empty.
			LOGGER.error("Can not get all network cards.", e);			
		}
		return fqdnListOfLocal;
	}

	public static String getDotStrippedCanonicalHostName(
			final InetAddress inetAddress) {
		//cache the canonical host names for inetAddress so the lookup is done only once per address
		String canonicalHostName;
		if(ipToFqdn.containsKey(inetAddress)){
			canonicalHostName = ipToFqdn.get(inetAddress);
		}else{
			canonicalHostName = inetAddress.getCanonicalHostName();
			
			ipToFqdn.put(inetAddress, canonicalHostName);
		}
		String dotStrippedCanonicalHostName=canonicalHostName;
		// Absolute names such as "host.example.com." lose the root dot so they compare equal to
		// the plain form.
		if(canonicalHostName.endsWith(DNS_DELIMITER)){
			dotStrippedCanonicalHostName= canonicalHostName.substring(0, canonicalHostName.length() - 1);
		}
		return dotStrippedCanonicalHostName;
	}
	
	public static boolean isValidFqdnFormat(final String fqdnString) {
		return NOT_IP_ADDRESS.matcher(fqdnString).find() &&
				NOT_HOSTNAME.matcher(fqdnString).find();
	}

	public static List<String> extractPossibleDomains(final String serverFqdn) {
		String subDomain;
		final ArrayList<String> domainNames = new ArrayList<String>();
		// Strip the right most period added by DNS.
		if (serverFqdn.endsWith(DNS_DELIMITER)) {
			// Only the trailing dot is dropped; the fallback at 393 still adds the unstripped
			// input.
			subDomain = serverFqdn.substring(0, serverFqdn.lastIndexOf(DNS_DELIMITER));
		} else {
			subDomain = serverFqdn;
		}

		// For "host.example.com" this adds "host.example.com" and "example.com", then stops at
		// "com". For "host.com.au" it stops at "com.au", giving one entry.
		while (!WebUtils.isTopLevelDomain(subDomain)) {
			domainNames.add(subDomain);
			subDomain = subDomain.substring(subDomain.indexOf(DNS_DELIMITER) + 1);
		}
		if (domainNames.size() == 0) {
			domainNames.add(serverFqdn);
		}

		return domainNames;
	}

	public static boolean isTopLevelDomain(final String subDomain) {
		boolean isTopLevelDomain = false;
		// The split is at the first dot only, so the result is null or exactly two parts, and the
		// second part holds every later label.
		final String[] domainComponents = StringUtils.split(subDomain, DNS_DELIMITER);

		// A single token is likely a top-level domain (e.g., localhost) or a sub-domain (e.g., mgt). Return true.
		if (domainComponents != null && domainComponents.length > 1) {
			final int maxNumCharCountryTld = 2;
			final int maxNumComponentsInTld = 2;
			if (domainComponents.length > maxNumComponentsInTld) {
				isTopLevelDomain = false;
			} else {
				int lastComponentLength = domainComponents[domainComponents.length - 1].length();
				String firstComponent = domainComponents[0];

				// "com.au" counts as a top-level domain (registered first part, second part of two
				// characters); "example.com" does not.
				if (lastComponentLength <= maxNumCharCountryTld && WebUtils.isRegisteredTopDomain(firstComponent)) {
					isTopLevelDomain = true;
				}
			}
		} else {
			// A name with no dot, such as "localhost", ends the domain walk.
			isTopLevelDomain = true;
		}
		return isTopLevelDomain;
	}

	public static boolean isRegisteredTopDomain(final String subDomain) {
		final String[] topleveldomains = { "biz", "com", "info", "name", "net", "org", "pro", "aero", "asia", "cat",
				"coop", "edu", "gov", "int", "jobs", "mil", "mobi", "museum", "tel", "travel", "arpa", "nato",
				"example", "invalid", "localhost", "test", "bitnet", "csnet", "local", "root", "uucp", "onion", "exit" };
		final List<String> topLevelDomainList = new ArrayList<String>();
		Collections.addAll(topLevelDomainList, topleveldomains);
		// Matching is case-sensitive, so "COM" is not recognised.
		return topLevelDomainList.contains(subDomain);
	}
}
