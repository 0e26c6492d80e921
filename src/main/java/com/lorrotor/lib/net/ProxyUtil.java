package com.lorrotor.lib.net;

import com.lorrotor.lib.CommandLineUtil;
import com.lorrotor.lib.StringUtil;

import java.net.URI;

/**
 * Turns the launcher's proxy arguments into the process's proxy settings.
 */
public class ProxyUtil {

	/**
	 * "-lorrotor.http.host" and "-lorrotor.http.port". With
	 * "lorrotor.monsoon.connection.neverUseProxy" true, the server's host bypasses the proxy.
	 */
	public void applyHttpCommandLineProxySettings(URI monsoonURI) {
		apply("http");
		if (monsoonURI != null && Boolean.getBoolean("lorrotor.monsoon.connection.neverUseProxy")) {
			String hosts = System.getProperty("http.nonProxyHosts");
			System.setProperty("http.nonProxyHosts",
					StringUtil.looksEmpty(hosts) ? monsoonURI.getHost() : hosts + "|" + monsoonURI.getHost());
		}
	}

	/**
	 * "-lorrotor.https.host" and "-lorrotor.https.port".
	 */
	public void applyHttpsCommandLineProxySettings() {
		apply("https");
	}

	private void apply(String protocol) {
		String host = CommandLineUtil.getCommandLineArgValue("-lorrotor." + protocol + ".host");
		if (!StringUtil.looksEmpty(host)) {
			System.setProperty(protocol + ".proxyHost", host);
			String port = CommandLineUtil.getCommandLineArgValue("-lorrotor." + protocol + ".port");
			if (!StringUtil.looksEmpty(port)) {
				System.setProperty(protocol + ".proxyPort", port);
			}
		}
	}
}
