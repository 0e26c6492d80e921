package com.lorrotor.launcher.internal;

import com.lorrotor.launcher.LorrotorLauncher;
import com.lorrotor.launcher.ui.ILicenseHandler;
import com.lorrotor.model.ISlice;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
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
import org.eclipse.equinox.p2.planner.IPlanner;
import org.eclipse.equinox.p2.planner.IProfileChangeRequest;
import org.eclipse.equinox.p2.planner.ProfileInclusionRules;
import org.eclipse.equinox.p2.query.CompoundQueryable;
import org.eclipse.equinox.p2.query.IQueryResult;
import org.eclipse.equinox.p2.query.QueryUtil;

/**
 * Reconciles a p2 profile against IUs resolved from the update site repositories. Requested IUs
 * become strict roots flagged LORROTOR_MANAGED_IU, managed roots no longer requested are removed, and
 * roots without the flag stay as optional roots.
 */
public class RepositoryProfileReconciler extends AbstractProfileReconciler {

	/**
	 * Profile property key set to "true" on IUs installed by this class and on the profile itself.
	 * getNonLorrotorManagedRoots uses it to decide which roots may be removed.
	 */
	public static final String LORROTOR_MANAGED_IU = "lorrotor.managed.iu"; //$NON-NLS-1$

	public RepositoryProfileReconciler(IProvisioningAgent provisioningAgent,
			URI[] metadataRepositories, URI[] artifactRepositories,
			File bundlePool, ILicenseHandler licenseHandler) {
		super(provisioningAgent, metadataRepositories, artifactRepositories,
				bundlePool, licenseHandler);
	}

	@Override
	public IStatus reconcile(String lorrotorProfileId,
			IVersionedId[] installables, IVersionedId[] optional,
			ISlice slice, IProgressMonitor monitor) {
		// 20 ticks in total: 1 for building the composite repository and 19 for installing.
		SubMonitor sub = SubMonitor.convert(monitor, 20);

		CompoundQueryable<IInstallableUnit> compositeRepos = createMetadataCompositeRepository(
				metadataRepositories, sub.newChild(1));

		// Ids that match nothing in the repositories are dropped without an error, so the install
		// can go ahead with fewer units than requested.
		Collection<IInstallableUnit> units = createIUs(installables, optional,
				compositeRepos);

		return installIU(lorrotorProfileId, units, slice,
				sub.newChild(19));
	}

	/**
	 * Installs a set of IUs into a profile. Lorrotor managed roots that are no
	 * longer among the children are removed; roots not managed by Lorrotor are
	 * kept as optional roots.
	 * 
	 * @param lorrotorProfile
	 *            the id of the profile to install the IUs into.
	 * @param children
	 *            a list of root IUs to install.
	 * @param slice
	 *            the slice being provisioned.
	 * @param monitor
	 *            a progress monitor to monitor the provisioning process, may
	 *            be null.
	 * @return The error status if any, or OK.
	 */
	private IStatus installIU(String lorrotorProfile,
			Collection<IInstallableUnit> children, ISlice slice,
			IProgressMonitor monitor) {
		// Of the 25 ticks, 1 goes to the root query, 1 to planning and 20 to the engine.
		SubMonitor subMonitor = SubMonitor.convert(monitor,
				"Installing / Updating", 25);

		IProfileRegistry profileRegistry = (IProfileRegistry) agent
				.getService(IProfileRegistry.SERVICE_NAME);
		// drop cached profiles so the current profile state is read
		if (profileRegistry instanceof SimpleProfileRegistry)
			((SimpleProfileRegistry) profileRegistry).resetProfiles();

		// The lookup uses the id derived by LaunchExecutor.generateP2ProfileId, not lorrotorProfile
		// as passed in.
		IProfile profile = profileRegistry.getProfile(LaunchExecutor.generateP2ProfileId(lorrotorProfile));
		if (profile == null) {
			try {
				profile = createProfile(lorrotorProfile, profileRegistry);
			} catch (ProvisionException e) {
				// TODO: localize error message
				e.printStackTrace();
				return new Status(Status.ERROR, "com.lorrotor.launcher", //$NON-NLS-1$
						"Could not create a p2 profile", e);
			}
		}

		IEngine engine = (IEngine) agent.getService(IEngine.SERVICE_NAME);
		IPlanner planner = (IPlanner) agent.getService(IPlanner.SERVICE_NAME);

		IStatus status = Status.OK_STATUS;

		// Only IUs whose root property is "true" count as old roots. Their dependencies are never
		// named in the request.
		Set<IInstallableUnit> oldRoots = profile.query(
				new IUProfilePropertyQuery("org.eclipse.equinox.p2.type.root", //$NON-NLS-1$
						Boolean.TRUE.toString()), subMonitor.newChild(1))
				.toSet();
		// don't delete any non lorrotor managed roots.
		Collection<IInstallableUnit> nonLorrotorManagedRoots = getNonLorrotorManagedRoots(profile, oldRoots);

		// we should not delete whatever was in oldRoots and is now in
		// children
		oldRoots.removeAll(children);
		// Example: old roots {A managed, B managed, C unmanaged} and children {A, D} leave
		// oldRoots = {B}. B is removed, C is re-added as optional, and A and D are strict roots.
		oldRoots.removeAll(nonLorrotorManagedRoots);

		IProfileChangeRequest changeRequest = planner
				.createChangeRequest(profile);

		ProvisioningContext pc = new ProvisioningContext(agent);
		pc.setMetadataRepositories(metadataRepositories);
		pc.setArtifactRepositories(artifactRepositories);

		// prepare all new roots for installation
		for (IInstallableUnit iInstallableUnit : children) {
			changeRequest.add(iInstallableUnit);
			// With a strict rule, planning fails if the IU cannot be installed, instead of leaving
			// it out.
			changeRequest.setInstallableUnitInclusionRules(iInstallableUnit,
					ProfileInclusionRules
							.createStrictInclusionRule(iInstallableUnit));
			changeRequest.setInstallableUnitProfileProperty(iInstallableUnit,
					LORROTOR_MANAGED_IU, Boolean.TRUE.toString());
			changeRequest.setInstallableUnitProfileProperty(iInstallableUnit,
					"org.eclipse.equinox.p2.type.root", Boolean.TRUE.toString()); //$NON-NLS-1$
		}

		// prepare all old roots to be uninstalled
		for (IInstallableUnit iInstallableUnit : oldRoots) {
			// The property values are reset as well, so the IU no longer counts as a managed root.
			changeRequest.remove(iInstallableUnit);
			changeRequest.setInstallableUnitProfileProperty(iInstallableUnit,
					LORROTOR_MANAGED_IU, Boolean.FALSE.toString());
			changeRequest.setInstallableUnitProfileProperty(iInstallableUnit,
					"org.eclipse.equinox.p2.type.root", Boolean.FALSE.toString()); //$NON-NLS-1$
		}

		// With an optional rule, the planner may drop a conflicting unmanaged root instead of
		// failing the plan. These roots keep the root flag but never get LORROTOR_MANAGED_IU.
		for (IInstallableUnit iInstallableUnit : nonLorrotorManagedRoots) {
			changeRequest.add(iInstallableUnit);
			changeRequest
					.setInstallableUnitInclusionRules(iInstallableUnit,
							ProfileInclusionRules
									.createOptionalInclusionRule(iInstallableUnit));
			changeRequest.setInstallableUnitProfileProperty(iInstallableUnit,
					"org.eclipse.equinox.p2.type.root", Boolean.TRUE.toString()); //$NON-NLS-1$

		}

		IProvisioningPlan finalPlan = planner.getProvisioningPlan(
				changeRequest, pc, subMonitor.newChild(1));
		status = finalPlan.getStatus();

		// Any plan status below ERROR goes on to the license check and the engine. An ERROR plan
		// status is logged and returned without performing anything.
		if (status.getSeverity() != IStatus.ERROR) {
			// This is set on the plan, so the profile is marked managed only once the engine
			// performs the plan.
			if (!Boolean.parseBoolean(profile.getProperty(LORROTOR_MANAGED_IU))) {
				finalPlan.setProfileProperty(LORROTOR_MANAGED_IU,
						Boolean.TRUE.toString());
			}

			// Only units added by the plan are offered for license acceptance. Kept or removed
			// units are not.
			Collection<IInstallableUnit> ius = finalPlan.getAdditions()
					.query(QueryUtil.createIUAnyQuery(),
							new NullProgressMonitor()).toUnmodifiableSet();

			// do we want to ask user, or install without confirmation ?
			boolean licenseAccept = true;
			// Only the value "true" skips the dialog. Boolean.parseBoolean returns false for a
			// missing (null) property, so the default is to ask.
			boolean skipLicense = Boolean.parseBoolean(LorrotorLauncher
					.getDefault().getContext()
					.getProperty("lorrotor.skip.license")); //$NON-NLS-1$
			if (!skipLicense) {
				boolean hasLicenses = false;
				for (IInstallableUnit unit : ius) {
					if (unit.getLicenses() != null
							&& !unit.getLicenses().isEmpty()) {
						hasLicenses = true;
						break;
					}
				}
				// The handler is called only when at least one added unit has a non-null,
				// non-empty license collection.
				if (hasLicenses) // only display the dialog if there are
									// licenses to show
					licenseAccept = licenseHandler.userAcceptsLicense(ius,
							finalPlan);
			}

			if (licenseAccept) {

				// run every default phase, including the trust check
				IPhaseSet defaultPhaseSet = PhaseSetFactory
						.createDefaultPhaseSet();

				// Slice and place ids are recorded through the same plan, so they change only when
				// the engine performs it.
				finalPlan.setProfileProperty(
						"lorrotor.slice.version", slice //$NON-NLS-1$
								.getSliceID().getID());
				finalPlan.setProfileProperty(
						"lorrotor.place.id", slice //$NON-NLS-1$
								.getPlaceId().getID());
				status = engine.perform(finalPlan, defaultPhaseSet,
						subMonitor.newChild(20));

			} else {
				// licenses declined
				status = Status.CANCEL_STATUS;
			}
		}

		// Cancel statuses are logged too, including declined licenses.
		if (!status.isOK())
			LorrotorLauncher.getDefault().getLog().log(status);
		return status;
	}

	/**
	 * 
	 * @param profile
	 *            the profile for which to filter IUs.
	 * @param roots
	 *            the set of roots
	 * @return a new collection of all IUs that are not lorrotor managed.
	 */
	private Collection<IInstallableUnit> getNonLorrotorManagedRoots(
			IProfile profile, Collection<IInstallableUnit> roots) {
		Collection<IInstallableUnit> results = new ArrayList<IInstallableUnit>();
		for (IInstallableUnit iu : roots) {
			// A missing property or any value other than "true" counts as not managed.
			if (!Boolean.parseBoolean(profile.getInstallableUnitProperty(iu,
					LORROTOR_MANAGED_IU))) {
				results.add(iu);
			}
		}
		return results;
	}

	/**
	 * Resolves installables / optional IUs into IInstallableUnits.
	 * 
	 * @param installables
	 *            array of required IDs and versions.
	 * @param optional
	 *            array of optional IDs and versions.
	 * @param compositeRepos
	 *            a composite repository to query IUs from.
	 * @return collection of IUs
	 */
	private Collection<IInstallableUnit> createIUs(
			IVersionedId[] installables, IVersionedId[] optional,
			CompoundQueryable<IInstallableUnit> compositeRepos) {
		// A set, so an IU resolved from both installables and optional is installed once.
		Collection<IInstallableUnit> units = new HashSet<IInstallableUnit>();
		for (IVersionedId installable : installables) {
			// An empty version means the newest available: IUs are filtered by id and then only
			// the latest is kept. Any other version must match exactly.
			if (installable.getVersion().equals(Version.emptyVersion)) {
				IQueryResult<IInstallableUnit> queryResult = compositeRepos
						.query(QueryUtil.createPipeQuery(
								QueryUtil.createIUQuery(installable.getId()),
								QueryUtil.createLatestIUQuery()),
								new NullProgressMonitor());

				// Only the first match is taken, and an id with no match adds nothing.
				if (!queryResult.isEmpty())
					units.add(queryResult.iterator().next());
			} else {
				IQueryResult<IInstallableUnit> queryResult = compositeRepos
						.query(QueryUtil.createIUQuery(installable.getId(),
								installable.getVersion()),
								new NullProgressMonitor());
				if (!queryResult.isEmpty())
					units.add(queryResult.iterator().next());
			}
		}

		// resolve optional IUs
		for (IVersionedId installable : optional) {
			// Optional ids resolve the same way into the same set, so after this method they are
			// indistinguishable from installables.
			if (installable.getVersion().equals(Version.emptyVersion)) {
				IQueryResult<IInstallableUnit> queryResult = compositeRepos
						.query(QueryUtil.createPipeQuery(
								QueryUtil.createIUQuery(installable.getId()),
								QueryUtil.createLatestIUQuery()),
								new NullProgressMonitor());

				if (!queryResult.isEmpty()) {
					units.add(queryResult.iterator().next());
				}
			} else {
				IQueryResult<IInstallableUnit> queryResult = compositeRepos
						.query(QueryUtil.createIUQuery(installable.getId(),
								installable.getVersion()),
								new NullProgressMonitor());
				if (!queryResult.isEmpty())
					units.add(queryResult.iterator().next());
			}
		}

		// platform IDE older than 3.5 also gets the latest SDK IDE
		Collection<IInstallableUnit> sdkUnits = new HashSet<IInstallableUnit>();
		for (IInstallableUnit iInstallableUnit : units) {
			if (iInstallableUnit.getId().equals("org.eclipse.platform.ide")) { //$NON-NLS-1$

				// Example: a platform IDE at 3.4.2 also brings in the newest org.eclipse.sdk.ide,
				// while 3.5.0 or later adds nothing.
				if (iInstallableUnit.getVersion().compareTo(
						Version.parseVersion("3.5.0")) < 0) { //$NON-NLS-1$
					IQueryResult<IInstallableUnit> platformIDE = compositeRepos
							.query(QueryUtil.createLatestQuery(QueryUtil
									.createIUQuery("org.eclipse.sdk.ide")), //$NON-NLS-1$
									new NullProgressMonitor());
					if (!platformIDE.isEmpty()) {
						sdkUnits.add(platformIDE.iterator().next());
					}
				}
			}
		}
		// Collected separately and added only after the loop, because units cannot be changed
		// while it is being iterated.
		units.addAll(sdkUnits);
		return units;
	}
}
