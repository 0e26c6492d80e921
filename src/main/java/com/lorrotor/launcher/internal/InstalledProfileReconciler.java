/*
 * Brings an installed p2 profile in line with a slice's requested units. It creates the profile
 * when missing, sorts the requested ids against the profile's root units into remove, install and
 * update lists, and then runs an uninstall, an install and an update operation in that order. Each
 * operation resolves a plan through the p2 operations API, using a provisioning context limited to
 * the configured repositories. Install and update plans must pass acceptLicense, and every
 * performed plan goes through executePlan, which also records the slice and place ids on the
 * profile. The three results come back together in one MultiStatus.
 */
package com.lorrotor.launcher.internal;

import com.lorrotor.launcher.LorrotorLauncher;
import com.lorrotor.launcher.ui.ILicenseHandler;
import com.lorrotor.model.ISlice;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.equinox.internal.p2.engine.SimpleProfileRegistry;
import org.eclipse.equinox.p2.core.IProvisioningAgent;
import org.eclipse.equinox.p2.core.ProvisionException;
import org.eclipse.equinox.p2.engine.IEngine;
import org.eclipse.equinox.p2.engine.IPhaseSet;
import org.eclipse.equinox.p2.engine.IProfile;
import org.eclipse.equinox.p2.engine.IProfileRegistry;
import org.eclipse.equinox.p2.engine.IProvisioningPlan;
import org.eclipse.equinox.p2.engine.PhaseSetFactory;
import org.eclipse.equinox.p2.engine.ProvisioningContext;
import org.eclipse.equinox.p2.engine.query.IUProfilePropertyQuery;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.metadata.IVersionedId;
import org.eclipse.equinox.p2.metadata.Version;
import org.eclipse.equinox.p2.metadata.VersionedId;
import org.eclipse.equinox.p2.operations.InstallOperation;
import org.eclipse.equinox.p2.operations.ProvisioningSession;
import org.eclipse.equinox.p2.operations.UninstallOperation;
import org.eclipse.equinox.p2.operations.UpdateOperation;
import org.eclipse.equinox.p2.query.CompoundQueryable;
import org.eclipse.equinox.p2.query.IQueryResult;
import org.eclipse.equinox.p2.query.IQueryable;
import org.eclipse.equinox.p2.query.QueryUtil;

public class InstalledProfileReconciler extends AbstractProfileReconciler {
	public InstalledProfileReconciler(IProvisioningAgent agent, URI[] metadataRepositories, URI[] artifactRepositories,
			File bundlePool, ILicenseHandler licenseHandler) {
		super(agent, metadataRepositories, artifactRepositories, bundlePool, licenseHandler);
	}

	/**
	 * Progress is 5 units: 1 for loading repositories, 1 after grouping, and 1 each for remove,
	 * install and update. When none of the three lists has entries, it returns OK at once without
	 * running any operation.
	 */
	public IStatus reconcile(String lorrotorProfileId, IVersionedId[] installables, IVersionedId[] optional, ISlice slice,
			IProgressMonitor monitor) {
		SubMonitor sub = SubMonitor.convert(monitor, "Installing / Updating", 5);
		IProfileRegistry profileRegistry = (IProfileRegistry) agent.getService(IProfileRegistry.SERVICE_NAME);
		IProfile profile = profileRegistry.getProfile(LaunchExecutor.generateP2ProfileId(lorrotorProfileId));
//		Reset the registry to ensure clean state
		if (profileRegistry instanceof SimpleProfileRegistry) {
			((SimpleProfileRegistry) profileRegistry).resetProfiles();
		}
		// A missing profile is created from the bundle pool settings. If registering it fails, the
		// call stops with an ERROR status and nothing is installed.
		if (profile == null) {
			try {
				profile = createProfile(lorrotorProfileId, profileRegistry);
			} catch (ProvisionException e) {
				e.printStackTrace();
				return new Status(IStatus.ERROR, "com.lorrotor.launcher", "Could not create a p2 profile", e);
			}
		}
		// create source repository from the metadata repositories and load
		// them
		CompoundQueryable<IInstallableUnit> compositeRepos = createMetadataCompositeRepository(metadataRepositories,
				sub.newChild(1));

		// Required ids come first and optional ids after them, and from here on both are treated
		// alike: an optional id that no repository offers is skipped just as a required one would
		// be.
		VersionedId[] allInstallables = new VersionedId[installables.length + optional.length];
		System.arraycopy(installables, 0, allInstallables, 0, installables.length);
		System.arraycopy(optional, 0, allInstallables, installables.length, optional.length);

		List<IInstallableUnit> toUpdate = new ArrayList<IInstallableUnit>();
		List<IInstallableUnit> toInstall = new ArrayList<IInstallableUnit>();
		List<IInstallableUnit> toRemove = new ArrayList<IInstallableUnit>();

		groupIUs(allInstallables, compositeRepos, profile, toUpdate, toInstall, toRemove);
		if (toInstall.isEmpty() && toUpdate.isEmpty() && toRemove.isEmpty()) {
			return Status.OK_STATUS;
		}
		sub.worked(1);
		// Removal runs before install and update, so units dropped from the slice are uninstalled
		// before the new plans are resolved. Each step still runs if an earlier one failed, and
		// every status is kept.
		IStatus removeStatus = removeOldIUs(profile, toRemove, slice, sub.newChild(1));
		IStatus installStatus = installNewIUs(profile, toInstall, slice, sub.newChild(1));
		IStatus updateStatus = updateExistingIUs(profile, toUpdate, slice, sub.newChild(1));
		sub.done();
		// IStatus.OK is passed as the code, not the severity. MultiStatus takes its severity from
		// the worst child, so one failed step makes the whole result an error.
		return new MultiStatus("com.lorrotor.launcher", IStatus.OK, new IStatus[] { removeStatus,
				installStatus, updateStatus }, null, null);
	}

	/**
	 * First, every root unit of the profile (one whose p2 root property is true) whose id matches
	 * none of the requested ids is queued for removal; only ids are compared there. Then each
	 * requested id goes to install when the profile lacks a matching unit, and to update when it
	 * has one. Example: with foo 1.0 installed as root and foo 2.0 requested, foo is not removed
	 * because its id matches; the profile has no foo 2.0, so the repositories are queried and foo
	 * 2.0 joins toInstall. An id found nowhere lands in no list.
	 */
	void groupIUs(IVersionedId[] convertInstallableIds, IQueryable<IInstallableUnit> compositeRepos, IProfile profile,
			List<IInstallableUnit> toUpdate, List<IInstallableUnit> toInstall, List<IInstallableUnit> toRemove) {
		IQueryResult<IInstallableUnit> profileIUs = profile.query(new IUProfilePropertyQuery("org.eclipse.equinox.p2.type.root",
				Boolean.TRUE.toString()), new NullProgressMonitor());
		for (final IInstallableUnit iu : profileIUs) {
			boolean found = false;
			for (IVersionedId candidate : convertInstallableIds) {
				if (candidate.getId().equals(iu.getId())) {
					found = true;
					break;
				}
			}
			if (!found) {
				toRemove.add(iu);
			}
		}
		for (IVersionedId versionedId : convertInstallableIds) {
			IQueryResult<IInstallableUnit> profileQueryResult = profile.query(QueryUtil.createIUQuery(versionedId),
					new NullProgressMonitor());
			if (profileQueryResult.isEmpty()) {
				// An empty version means any version, so the newest unit the repositories offer is
				// taken.
				if (versionedId.getVersion().equals(Version.emptyVersion)) {
					IQueryResult<IInstallableUnit> queryResult = compositeRepos.query(QueryUtil.createPipeQuery(
							QueryUtil.createIUQuery(versionedId.getId()), QueryUtil.createLatestIUQuery()),
							new NullProgressMonitor());
					if (!queryResult.isEmpty()) {
						toInstall.add(queryResult.iterator().next());
					}
				} else {
					// An explicit version must match exactly in the repositories, or the id is
					// skipped.
					IQueryResult<IInstallableUnit> queryResult = compositeRepos.query(QueryUtil.createIUQuery(
							versionedId.getId(), versionedId.getVersion()), new NullProgressMonitor());
					if (!queryResult.isEmpty()) {
						toInstall.add(queryResult.iterator().next());
					}
				}
			} else {
				// The profile already has the unit, so its own copy is passed on: the newest
				// installed one for an empty version, or the exact match otherwise. The update
				// operation searches for newer versions itself.
				if (versionedId.getVersion().equals(Version.emptyVersion)) {
					IQueryResult<IInstallableUnit> queryResult = profile.query(QueryUtil.createPipeQuery(
							QueryUtil.createIUQuery(versionedId.getId()), QueryUtil.createLatestIUQuery()),
							new NullProgressMonitor());
					if (!queryResult.isEmpty()) {
						toUpdate.add(queryResult.iterator().next());
					}
				} else {
					IQueryResult<IInstallableUnit> queryResult = profile.query(QueryUtil.createIUQuery(
							versionedId.getId(), versionedId.getVersion()), new NullProgressMonitor());
					if (!queryResult.isEmpty()) {
						toUpdate.add(queryResult.iterator().next());
					}
				}
			}
		}
	}

	/**
	 * Resolves an install of the given units against the configured repositories, using 1 of its 3
	 * work units for resolution. The plan is performed only if resolution returned OK and the
	 * license check passes; a declined license returns the OK resolution status without installing
	 * anything. Null or empty input returns OK at once.
	 */
	private IStatus installNewIUs(IProfile profile, List<IInstallableUnit> toInstall, ISlice slice,
			IProgressMonitor monitor) {
		SubMonitor sub = SubMonitor.convert(monitor, 3);
		if (toInstall != null && !toInstall.isEmpty()) {
			ProvisioningContext context = new ProvisioningContext(agent);
			context.setArtifactRepositories(artifactRepositories);
			context.setMetadataRepositories(metadataRepositories);
			ProvisioningSession session = new ProvisioningSession(agent);
			InstallOperation installOperation = new InstallOperation(session, toInstall);
			installOperation.setProvisioningContext(context);
			installOperation.setProfileId(profile.getProfileId());
			IStatus status = installOperation.resolveModal(sub.newChild(1));
			if (status.isOK()) {
				if (acceptLicense(installOperation.getProvisioningPlan()))
					status = executePlan(installOperation.getProvisioningPlan(), slice, monitor);
			}
			sub.done();
			return status;
		}
		sub.done();
		return Status.OK_STATUS;
	}

	/**
	 * Writes the slice id and the place id as profile properties into the same plan, so they are
	 * stored only when the engine performs that plan, and then runs the default phase set.
	 */
	private IStatus executePlan(IProvisioningPlan plan, ISlice slice, IProgressMonitor monitor) {
		IEngine engine = (IEngine) agent.getService(IEngine.SERVICE_NAME);
		plan.setProfileProperty(IProfileReconciler.PROP_SLICE_VERSION, slice.getSliceID().getID());
		plan.setProfileProperty(IProfileReconciler.PROP_PLACE_ID, slice.getPlaceId().getID());

		// run all default phases
		IPhaseSet defaultPhaseSet = PhaseSetFactory.createDefaultPhaseSet();
		return engine.perform(plan, defaultPhaseSet, monitor);
	}

	/**
	 * The handler is asked only when some added unit carries a non-empty license. A
	 * "lorrotor.skip.license" framework property of "true" (any case) accepts everything without
	 * asking.
	 */
	private boolean acceptLicense(IProvisioningPlan plan) {
		// Only the units the plan adds are checked and handed to the handler; units already in the
		// profile are not.
		IQueryResult<IInstallableUnit> query = plan.getAdditions().query(QueryUtil.ALL_UNITS, new NullProgressMonitor());
		Collection<IInstallableUnit> ius = query.toUnmodifiableSet();
		boolean licenseAccept = true;
		// An unset property parses as false, so licenses are checked by default.
		boolean skipLicense = Boolean.parseBoolean(LorrotorLauncher.getDefault().getContext().getProperty("lorrotor.skip.license"));
		if (!skipLicense) {
			boolean hasLicenses = false;
			for (IInstallableUnit unit : ius) {
				if (unit.getLicenses() != null && !unit.getLicenses().isEmpty()) {
					hasLicenses = true;
					break;
				}
			}
			if (hasLicenses)
				licenseAccept = licenseHandler.userAcceptsLicense(ius, plan);
		}
		return licenseAccept;
	}

	/**
	 * Follows the same flow as installNewIUs, but through an UpdateOperation built from the
	 * profile's current units. Any resolution status other than OK is returned as is, and nothing
	 * is performed in that case.
	 */
	private IStatus updateExistingIUs(IProfile profile, List<IInstallableUnit> toUpdate, ISlice slice,
			IProgressMonitor monitor) {
		SubMonitor sub = SubMonitor.convert(monitor, 3);
		if (toUpdate != null && !toUpdate.isEmpty()) {
			ProvisioningContext context = new ProvisioningContext(agent);
			context.setArtifactRepositories(artifactRepositories);
			context.setMetadataRepositories(metadataRepositories);
			ProvisioningSession session = new ProvisioningSession(agent);
			UpdateOperation updateOperation = new UpdateOperation(session, toUpdate);
			updateOperation.setProvisioningContext(context);
			updateOperation.setProfileId(profile.getProfileId());
			IStatus status = updateOperation.resolveModal(sub.newChild(1));

			if (status.isOK()) {
				if (acceptLicense(updateOperation.getProvisioningPlan()))
					status = executePlan(updateOperation.getProvisioningPlan(), slice, monitor);
			}
			sub.done();
			return status;
		}
		sub.done();
		return Status.OK_STATUS;
	}

	/**
	 * Uninstalls the units that were dropped from the slice. Unlike install and update, no license
	 * check runs before the plan is performed.
	 */
	private IStatus removeOldIUs(IProfile profile, List<IInstallableUnit> toRemove, ISlice slice,
			IProgressMonitor monitor) {
		SubMonitor sub = SubMonitor.convert(monitor, 3);
		if (toRemove != null && !toRemove.isEmpty()) {
			ProvisioningContext context = new ProvisioningContext(agent);
			context.setArtifactRepositories(artifactRepositories);
			context.setMetadataRepositories(metadataRepositories);
			ProvisioningSession session = new ProvisioningSession(agent);
			UninstallOperation uninstallOperation = new UninstallOperation(session, toRemove);
			uninstallOperation.setProvisioningContext(context);
			uninstallOperation.setProfileId(profile.getProfileId());
			IStatus status = uninstallOperation.resolveModal(sub.newChild(1));
			if (status.isOK())
				status = executePlan(uninstallOperation.getProvisioningPlan(), slice, monitor);
			sub.done();
			return status;
		}
		sub.done();
		return Status.OK_STATUS;
	}
}
