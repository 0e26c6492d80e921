package com.lorrotor.launcher.ui;

import java.util.Collection;

import org.eclipse.equinox.p2.engine.IProvisioningPlan;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;

/**
 * Interface for components able to solicit an agreement for license from the user.
 */
public interface ILicenseHandler {

	/**
	 * Ask users to accept/decline license agreement
	 * @return true if the user accepts the license, false otherwise
	 */
	boolean userAcceptsLicense(Collection<IInstallableUnit> ius, IProvisioningPlan plan);

}
