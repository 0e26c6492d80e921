package com.lorrotor.launcher.internal;

import com.lorrotor.launcher.ui.ILicenseHandler;

import java.io.File;
import java.net.URI;

import org.eclipse.equinox.p2.core.IProvisioningAgent;

/**
 * Creates a profile reconciler based on the requested type.
 * 
 */
public class ProfileReconcilerFactory {

	/**
	 * Types of profile reconcilers.
	 */
	public enum ReconcilerType {
		Repository,
		Installed,
		Lorrotor6
	};

	/**
	 * Creates a profile reconciler based on the requested type.
	 * 
	 * @param provisioningAgent
	 *            agent to use.
	 * @param metadataRepositories
	 *            update site metadata repositories
	 * @param artifactRepositories
	 *            update site artifact repositories
	 * @param bundlePool
	 *            the bundle pool where the installed bundles will reside.
	 * @param reconcilerType
	 *            type of reconciler to use; unknown types fall back to the
	 *            installed reconciler.
	 * @param licenseHandler
	 *            Handler to use if a user dialog comes up for a license.
	 * @return the requested profile reconciler.
	 */
	public static IProfileReconciler createProfileReconciler(
			IProvisioningAgent provisioningAgent, URI[] metadataRepositories,
			URI[] artifactRepositories, File bundlePool, ReconcilerType reconcilerType, ILicenseHandler licenseHandler) {
		// A null reconcilerType throws NullPointerException here, because switching on an enum
		// dereferences it. Only non-null values can reach the default branch.
		switch (reconcilerType) {
		case Repository:
			return new RepositoryProfileReconciler(provisioningAgent,
					metadataRepositories, artifactRepositories, bundlePool, licenseHandler);
		case Installed:
			return new InstalledProfileReconciler(provisioningAgent,
					metadataRepositories, artifactRepositories, bundlePool, licenseHandler);
		case Lorrotor6:
			return new Lorrotor6ProfileReconciler(provisioningAgent,
					metadataRepositories, artifactRepositories, bundlePool, licenseHandler);
		// Every current constant has its own case above. This branch runs only for a constant
		// added to ReconcilerType without a case, which then gets the installed reconciler.
		default:
			return new InstalledProfileReconciler(provisioningAgent,
					metadataRepositories, artifactRepositories, bundlePool, licenseHandler);
		}
	}
}
