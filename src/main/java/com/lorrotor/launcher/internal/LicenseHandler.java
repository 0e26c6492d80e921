/*
 * Accepts every license without asking: it returns true whatever units or plan it receives.
 */
package com.lorrotor.launcher.internal;

import com.lorrotor.launcher.ui.ILicenseHandler;

import java.util.Collection;

import org.eclipse.equinox.p2.engine.IProvisioningPlan;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;

public class LicenseHandler implements ILicenseHandler {

	@Override
	public boolean userAcceptsLicense(Collection<IInstallableUnit> ius, IProvisioningPlan plan) {
		return true;
	}

}
