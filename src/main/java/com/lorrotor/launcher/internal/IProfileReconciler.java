package com.lorrotor.launcher.internal;

import com.lorrotor.model.ISlice;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.metadata.IVersionedId;

/**
 * Reconciles a p2 profile, identified by its lorrotor profile id, against the units a slice asks for.
 */
public interface IProfileReconciler {
	/**
	 * Property key for saving the place id under the p2 profile.
	 */
	public static final String PROP_PLACE_ID = "lorrotor.place.id";

	/**
	 * Property key for saving the slice id under the p2 profile.
	 */
	public static final String PROP_SLICE_VERSION = "lorrotor.slice.version";

	IStatus reconcile(String lorrotorProfileId, IVersionedId[] installables, ISlice slice,
			IProgressMonitor monitor);

	/**
	 * Optional ids are reconciled just like required ones.
	 */
	IStatus reconcile(String lorrotorProfileId, IVersionedId[] installables, IVersionedId[] optional, ISlice slice,
			IProgressMonitor monitor);

	IInstallableUnit getPlatform(String lorrotorProfileId);
}
