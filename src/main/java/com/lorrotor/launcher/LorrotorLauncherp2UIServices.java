/*
 * Wraps p2's UIServices so that repository logins reuse the credentials of an authenticated
 * monsoon session, and otherwise passes each prompt to the wrapped services. Certificate trust
 * decisions always go to the wrapped instance.
 */
package com.lorrotor.launcher;

import com.lorrotor.model.persistence.IMonsoon;
import com.lorrotor.model.services.ILorrotorCredentials;

import java.security.cert.Certificate;

import org.eclipse.equinox.p2.core.UIServices;

public class LorrotorLauncherp2UIServices extends UIServices {

	/**
	 * Receives every prompt this class does not answer itself; it is dereferenced without a null
	 * check.
	 */
	private UIServices defaultUIServices;

	public LorrotorLauncherp2UIServices(UIServices uiServices) {
		this.defaultUIServices = uiServices;
	}

	@Override
	public AuthenticationInfo getUsernamePassword(String location) {
		// Needs the launcher plugin to be started, because getDefault() is null before start and
		// after stop.
		IMonsoon monsoon = LorrotorLauncher.getDefault().getMonsoon();
		if (monsoon.isAuthenticated()) {
			ILorrotorCredentials credentials = monsoon.getCredentials();
			// The false third argument tells p2 not to save these credentials.
			return new AuthenticationInfo(credentials.getUserName(),
					credentials.getPassword(), false);
		}
		return defaultUIServices.getUsernamePassword(location);
	}

	@Override
	public AuthenticationInfo getUsernamePassword(String location,
			AuthenticationInfo previousInfo) {

		IMonsoon monsoon = LorrotorLauncher.getDefault().getMonsoon();
		// previousInfo reaches only the delegate; an authenticated session answers with its own
		// credentials regardless.
		if (monsoon.isAuthenticated()) {
			ILorrotorCredentials credentials = monsoon.getCredentials();
			return new AuthenticationInfo(credentials.getUserName(),
					credentials.getPassword(), false);
		}
		return defaultUIServices.getUsernamePassword(location, previousInfo);
	}

	@Override
	public TrustInfo getTrustInfo(Certificate[][] untrustedChain,
			String[] unsignedDetail) {
		return defaultUIServices.getTrustInfo(untrustedChain, unsignedDetail);
	}
}
