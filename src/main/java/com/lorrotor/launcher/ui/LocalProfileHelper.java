/*
 * Works out, for one local profile, which installable units to install, update, keep or remove,
 * and builds the LaunchExecutor that starts the client. It compares the p2 profile in the agent's
 * registry with the metadata repositories of a chosen slice. The constructor disables every
 * repository the agent already knows. calculateUpdates picks the slice and fills the four IU sets,
 * and getLaunchRunnable, updatesPending and getNonCriticalUpdates then read them. Before any call
 * the sets are empty and proposedSlice is used. The last used slice comes from p2 profile
 * properties or, failing those, from a cache file that getLaunchRunnable rewrites with the slice
 * it launches.
 */
package com.lorrotor.launcher.ui;

import com.lorrotor.client.common.model.ClusterLocations;
import com.lorrotor.client.common.util.BundlePoolLocation;
import com.lorrotor.client.common.util.IResourceChangeChecker;
import com.lorrotor.client.common.util.ResourceChangeChecker;
import com.lorrotor.launcher.IExecutorWithProgress;
import com.lorrotor.launcher.LauncherException;
import com.lorrotor.launcher.LorrotorLauncher;
import com.lorrotor.launcher.internal.LaunchExecutor;
import com.lorrotor.launcher.internal.Lorrotor6Utils;
import com.lorrotor.launcher.internal.util.PathUtil;
import com.lorrotor.metadata.RepoLocations;
import com.lorrotor.model.ILocalProfile;
import com.lorrotor.model.ISlice;
import com.lorrotor.model.ILorrotorInstallable;
import com.lorrotor.model.ILorrotorProfile;
import com.lorrotor.model.Place;
import com.lorrotor.model.PlaceID;
import com.lorrotor.model.Slice;
import com.lorrotor.model.SliceID;
import com.lorrotor.model.SliceReference;
import com.lorrotor.model.persistence.IMonsoon;
import com.lorrotor.model.persistence.PlaceIO;
import com.lorrotor.yim.core.util.ClusterLocationsExtractor;
import com.lorrotor.yim.core.util.PlatformUtil;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.equinox.p2.core.IProvisioningAgent;
import org.eclipse.equinox.p2.core.ProvisionException;
import org.eclipse.equinox.p2.engine.IProfile;
import org.eclipse.equinox.p2.engine.IProfileRegistry;
import org.eclipse.equinox.p2.engine.query.IUProfilePropertyQuery;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.query.CompoundQueryable;
import org.eclipse.equinox.p2.query.IQueryResult;
import org.eclipse.equinox.p2.query.IQueryable;
import org.eclipse.equinox.p2.query.QueryUtil;
import org.eclipse.equinox.p2.repository.artifact.IArtifactRepositoryManager;
import org.eclipse.equinox.p2.repository.metadata.IMetadataRepository;
import org.eclipse.equinox.p2.repository.metadata.IMetadataRepositoryManager;
import org.osgi.framework.Version;

/**
 * The profile helper implements the logic to figure out which updates to
 * install, update, or remove.
 *
 */
public class LocalProfileHelper {

	/**
	 * The p2 profile id, the install path and the cache file path are all derived from this
	 * profile.
	 */
	private ILocalProfile localProfile;
	private final IMonsoon monsoon;

	/**
	 * Latest slice versions of components that are not yet in the p2 profile; when not installing
	 * everything, getLaunchRunnable passes on only their ids.
	 */
	private Set<IInstallableUnit> iusToInstall = new HashSet<IInstallableUnit>();
	/**
	 * Slice versions of installed components whose version differs from the installed one; only
	 * updatesPending and getNonCriticalUpdates read this set.
	 */
	private Collection<IInstallableUnit> iusToUpdate = new HashSet<IInstallableUnit>();
	/**
	 * Installed components missing from the slice, plus roots that are neither a component, an
	 * extra IU nor the top-level IU; getRemovedIUs hands out this same set.
	 */
	private Set<IInstallableUnit> iusToRemove = new HashSet<IInstallableUnit>();
	/**
	 * Ids of installed components also present in the slice, updated or not; they become the
	 * existing roots of the LaunchExecutor.
	 */
	private Collection<String> iusToMaintain = new HashSet<String>();

	/**
	 * Starts true when the install directory is missing; computeUpdates sets it true when no p2
	 * profile exists, and otherwise replaces it with the context property. When true,
	 * getLaunchRunnable passes every component id with feature-group appending.
	 */
	private boolean installEverything;

	private IProvisioningAgent agent;

	private final List<String> args;

	private final ISlice proposedSlice;
	/**
	 * Defaults to true and changes only through setPerformUpdate; calculateUpdates uses its own
	 * parameter instead, while getLaunchRunnable reads this field to choose the kind of executor.
	 */
	private boolean performUpdate = true;
	/**
	 * Null until calculateUpdates runs, and getSlice then falls back to proposedSlice.
	 */
	private ISlice selectedSlice = null;


	/**
	 * Constructor.
	 *
	 * @param agent
	 * @param localProfile
	 * @param monsoon
	 * @param args
	 * @param proposedSlice
	 */
	public LocalProfileHelper(IProvisioningAgent agent, ILocalProfile localProfile, IMonsoon monsoon, List<String> args, ISlice proposedSlice) {
		this.monsoon = monsoon;
		this.localProfile = localProfile;
		this.args = args;
		this.proposedSlice = proposedSlice;
		this.installEverything = !installExists(localProfile);
		this.agent = agent;
		if (localProfile == null)
			throw new IllegalArgumentException("profilePath can not be null.");

		/* disable all known repositories */

		IMetadataRepositoryManager metadataManager = (IMetadataRepositoryManager) agent.getService(IMetadataRepositoryManager.SERVICE_NAME);
		// Metadata and artifact repositories of every kind are disabled in the agent's managers;
		// computeUpdates later loads the slice repositories explicitly by URI.
		for (URI uri : metadataManager.getKnownRepositories(IMetadataRepositoryManager.REPOSITORIES_ALL))
			metadataManager.setEnabled(uri, false);

		IArtifactRepositoryManager artifactManager = (IArtifactRepositoryManager) agent.getService(IArtifactRepositoryManager.SERVICE_NAME);
		for (URI uri : artifactManager.getKnownRepositories(IArtifactRepositoryManager.REPOSITORIES_ALL))
			artifactManager.setEnabled(uri, false);
	}

	/**
	 * Compute updates.
	 *
	 * @param performUpdate
	 * @param monitor
	 */
	public void calculateUpdates(boolean performUpdate, IProgressMonitor monitor) {
		try {
			// Ten ticks: one after reading the place id, four after loading the profile and five
			// handed to computeUpdates.
			final SubMonitor subMonitor = SubMonitor.convert(monitor, 10);
			final PlaceID placeId = localProfile.getLorrotorProfile().getPlaceID();
			subMonitor.worked(1);
			subMonitor.setTaskName("Loading existing profile");
			final IProfile profile = getProfile();
			subMonitor.worked(4);
			subMonitor.setTaskName("Computing updates");
			// The slice choice, traced. If the slice changed and an update is wanted,
			// proposedSlice is used. If it changed but no update is wanted, the last used slice is
			// used, so last 4.1 with proposed 4.2 stays on 4.1. If it is unchanged, proposedSlice
			// already equals the last used slice.
			final boolean newSliceAvailable = hasSliceChanged(proposedSlice, profile);
			final boolean useNewSlice = newSliceAvailable && performUpdate ;
			final ISlice sliceToUse;
			if (useNewSlice)
				sliceToUse = proposedSlice;
			else if (newSliceAvailable)
				sliceToUse = getLastUsedSlice(placeId, profile);
			else
				sliceToUse = proposedSlice;
			this.selectedSlice = sliceToUse;
			// Clearing first stops a second call from carrying over IUs; with performUpdate false
			// the sets stay empty and updatesPending returns false.
			iusToMaintain.clear();
			iusToRemove.clear();
			iusToInstall.clear();
			iusToUpdate.clear();
			if (performUpdate)
				computeUpdates(this.selectedSlice, profile, subMonitor.newChild(5));
		} catch (IOException e) {
			LorrotorLauncher.log("Could not calculate updates", e);
			// The IOException is logged, then rethrown unchecked as a LauncherException.
			throw new LauncherException(e);
		}
	}

	/**
	 * @return <code>true</code> if there are updates, installs or removals pending;
	 * <code>false</code> otherwise
	 */
	public boolean updatesPending() {
		// iusToMaintain is left out because keeping an installed root is not a change.
		if (iusToUpdate.isEmpty() && iusToRemove.isEmpty() && iusToInstall.isEmpty())
			return false;
		else
			return true;
	}

	/**
	 * Returns a runnable for launching the Lorrotor client.
	 *
	 * @param licenseHandler
	 * @param workspace
	 * @return a IExecutorWithProgress to launch the client
	 */
	public IExecutorWithProgress getLaunchRunnable(ILicenseHandler licenseHandler, final File workspace) {
		final ISlice slice = getSlice();
		final List<ILorrotorInstallable> allComponents = new ArrayList<ILorrotorInstallable>();
		// Extra installables and the profile components together decide the cluster locations,
		// from which the slice's metadata and artifact repository URIs are computed.
		allComponents.addAll(LaunchExecutor.getExtraLorrotorInstallables());
		allComponents.addAll(localProfile.getLorrotorProfile().getComponents());

		final ClusterLocations clusters = ClusterLocationsExtractor.extractClusterLocations(
			localProfile.getLorrotorProfile(), allComponents, slice, monsoon
		);

		RepoLocations repos = new RepoLocations(clusters, PlatformUtil.getInstance());
		URI[] metadataRepos = repos.computeMetadataRepos(slice);
		URI[] artifactRepos = repos.computeArtifactRepos(slice);

		final boolean appendFeatureGroup;
		String[] installables;
		// For an existing install, only the ids of IUs missing from the profile are sent, and
		// duplicate ids collapse in the set.
		if (!installEverything) {
			Set<String> iusToInstallIds = new HashSet<String>();
			appendFeatureGroup = false;
			for (IInstallableUnit iu : iusToInstall)
				iusToInstallIds.add(iu.getId());
			installables = iusToInstallIds.toArray(new String[iusToInstallIds.size()]);
		} else {
			// For a fresh install, every component id is sent; if reading the components throws,
			// installables stays an empty array and the launch goes ahead.
			appendFeatureGroup = true;
			installables = new String[0];

			/*
			 * Pass the components that are needed to compute the features required
			 */
			try {
				final ILorrotorProfile data = localProfile.getLorrotorProfile();
				final List<ILorrotorInstallable> components = data.getComponents();

				Set<String> iusToInstallIds = new HashSet<String>();
				for (ILorrotorInstallable each : components)
					iusToInstallIds.add(each.getId());
				installables = iusToInstallIds.toArray(new String[iusToInstallIds.size()]);
			} catch (Exception e) {
				LorrotorLauncher.log("Could not retrieve list of components", e);
			}
		}

		String[] existingRoots = iusToMaintain.toArray(new String[iusToMaintain.size()]);
		// Stays true when the cache file cannot be opened; otherwise it is computed before the new
		// slice values are written to the cache.
		boolean newSlice = true;
		try {
			File cacheFile = PathUtil.getCacheFilePath(localProfile).toFile();
			IResourceChangeChecker checker = ResourceChangeChecker.getInstance(cacheFile);

			newSlice = hasSliceChanged(slice, getProfile());
			checker.setValue("previousSlice", slice.getSliceID().getID());
			checker.setValue("previousPlace",slice.getPlaceId().getID());
			// An empty string is stored when the slice has no fragment, so a fragment id left by
			// an earlier slice is overwritten.
			if (slice.getSliceFragment() != null)
				checker.setValue("previousSliceFragment",slice.getSliceFragment().getSliceID().getID());
			else
				checker.setValue("previousSliceFragment", "");
		} catch (IOException e) {
			e.printStackTrace();
		}

		String splashVersion = getSplashVersion();
		LaunchExecutor result = null;
		// With updates on, the executor gets the repositories, installables and roots; otherwise
		// it only launches what is already in the bundle pool.
		if (performUpdate) {
			result = new LaunchExecutor(agent,slice, metadataRepos, artifactRepos,
					BundlePoolLocation.getBundlePool(), installables, existingRoots,
					localProfile.getLorrotorProfile().getId(),
					localProfile.getTeamID(), newSlice,
					splashVersion , args, licenseHandler
			);
			result.setLocalProfile(localProfile);
			result.setWorkspace(workspace);
			result.setAppendFeatureGroup(appendFeatureGroup);
		} else {
			result = new LaunchExecutor(BundlePoolLocation.getBundlePool(), localProfile, workspace,args, splashVersion);
		}


		// Records under "optional.updates.remain" whether updates are still pending; an
		// IOException is ignored so a runnable is still returned.
		if (localProfile != null) {
			File cacheFile = PathUtil.getCacheFilePath(localProfile).toFile();
			IResourceChangeChecker checker;
			try {
				checker = ResourceChangeChecker.getInstance(cacheFile);
				checker.setValue("optional.updates.remain",Boolean.toString(updatesPending()));
			} catch (IOException e) {
				// ignore
			}
		}
		return result;
	}

	/**
	 * @return the version of the installed org.eclipse.platform IU, or
	 * <code>null</code> if there is none
	 */
	private String getSplashVersion() {
		IProfile profile = getProfile();
		if (profile != null) {
			// If several IUs share this id, the version of the first one the iterator yields is
			// returned.
			IQueryResult<IInstallableUnit> query = profile.query(QueryUtil.createIUQuery("org.eclipse.platform"), new NullProgressMonitor());
			if (!query.isEmpty()) {
				return query.iterator().next().getVersion().toString();
			}
		}
		return null;
	}

	/**
	 * @return a collection of IInstallableUnits that are optional updates.
	 */
	public Collection<IInstallableUnit> getNonCriticalUpdates() {
		// Installs come first, then updates, copied into a new list, so later changes to the sets
		// do not show in the returned view.
		ArrayList<IInstallableUnit> result = new ArrayList<IInstallableUnit>(iusToUpdate.size() + iusToInstall.size());
		for (IInstallableUnit iu : iusToInstall)
			result.add(iu);

		for (IInstallableUnit iu : iusToUpdate)
			result.add(iu);

		return Collections.unmodifiableCollection(result);
	}

	/**
	 * Get the p2 profile of the Lorrotor profile.
	 *
	 * @return the p2 profile
	 */
	public IProfile getProfile() {
		IProfileRegistry profileRegistry = (IProfileRegistry) agent.getService(IProfileRegistry.SERVICE_NAME);
		// The p2 profile id is derived from the Lorrotor profile id. The registry returns null when
		// no such profile exists.
		return profileRegistry.getProfile(LaunchExecutor.generateP2ProfileId(localProfile.getLorrotorProfile().getId()));
	}

	/**
	 * Returns the removed IUs.
	 *
	 * @return the removed IUs
	 */
	public Collection<IInstallableUnit> getRemovedIUs() {
		// The set is cleared and refilled by each calculateUpdates, so holders of it see the
		// latest result.
		return iusToRemove;
	}

	/**
	 * Tells if we will install everything
	 * @return <code>true</code> if we install everything;
	 * 		<code>false</code> otherwise
	 */
	public boolean isInstallEverything() {
		return installEverything;
	}
	private void computeUpdates(ISlice newSlice, IProfile profile,
			IProgressMonitor monitor) {

		// Only the profile components are used here, without the extra installables that
		// getLaunchRunnable adds.
		ClusterLocations clusters = ClusterLocationsExtractor
				.extractClusterLocations(localProfile.getLorrotorProfile(),
						localProfile.getLorrotorProfile().getComponents(),
						newSlice, monsoon);
		boolean lorrotorManagedProfile = false;

		final RepoLocations repos = new RepoLocations(clusters, PlatformUtil.getInstance());
		final URI[] distributionURIs = repos.computeMetadataRepos(newSlice);

		final SubMonitor submonitor = SubMonitor.convert(monitor,"Calculating updates",4);

		// The preferred slice is saved before the null-profile check, so it is recorded for new
		// installations too.
		PlatformUtil.getInstance().savePreferredSlice(newSlice);
		if (profile == null) {
			// new installation
			installEverything = true;
			submonitor.worked(4);
			return;
		}

		// When this profile-level flag is set, only IUs flagged lorrotor.managed.iu are ever
		// removed.
		lorrotorManagedProfile = Boolean.parseBoolean(profile.getProperty("lorrotor.managed.iu"));

		String value = LorrotorLauncher.getDefault().getContext().getProperty("lorrotor.force.install.everything");
		// Boolean.valueOf(null) is false, so an absent property turns install-everything off for
		// an existing profile.
		installEverything = Boolean.valueOf(value);
		submonitor.worked(1);

		try {
			final IMetadataRepositoryManager metadataRepoManager = (IMetadataRepositoryManager) agent.getService(IMetadataRepositoryManager.SERVICE_NAME);
			Collection<IMetadataRepository> repositories = new ArrayList<IMetadataRepository> ();
			// One repository that fails to load aborts the whole calculation; the outer catch
			// wraps the LauncherException once more.
			for (URI uri : distributionURIs) {
				IMetadataRepository repo;
				try {
					repo = metadataRepoManager.loadRepository(uri, new NullProgressMonitor());
					repositories.add(repo);
				} catch (ProvisionException e1) {
					LorrotorLauncher.log("Failed to load repository: " + uri);
					throw new LauncherException(e1);
				}
			}

			// The loaded repositories are queried as one, so a component is found in whichever
			// repository holds it.
			IQueryable<IInstallableUnit> sliceRepository = new CompoundQueryable(repositories.toArray(new IQueryable[repositories.size()]));
			submonitor.worked(1);

			final ILorrotorProfile data = localProfile.getLorrotorProfile();
			// Each component is classified in turn. If it is not installed but is in the slice,
			// the latest version is installed. If it is in neither, it is ignored. If it is
			// installed and the slice version differs, it is updated and kept as a root. If the
			// versions are equal, it is only kept. If it is installed but absent from the slice,
			// it is removed, unless the profile is Lorrotor-managed and this IU is not marked
			// managed.
			for (ILorrotorInstallable feature : data.getComponents()) {
				String featureId = feature.getId();
				IQueryResult<IInstallableUnit> profileQueryResult = profile.query(QueryUtil.createIUQuery(featureId), new NullProgressMonitor());
				if (profileQueryResult.isEmpty()) {
					IQueryResult<IInstallableUnit> queryResult = sliceRepository.query(QueryUtil
							.createIUQuery(featureId), new NullProgressMonitor());
					Set<IInstallableUnit> iuInSlice = queryResult.toUnmodifiableSet();
					if (!iuInSlice.isEmpty()) {
						IInstallableUnit inDist = getLatest(iuInSlice.toArray(new IInstallableUnit[iuInSlice.size()]));
						iusToInstall.add(inDist);
					}
					continue;
				}

				// Only the first installed IU with this id is compared, even if several versions
				// are installed.
				IInstallableUnit iuInInstallation = profileQueryResult.iterator().next();

				IQueryResult<IInstallableUnit> queryResult = sliceRepository.query(QueryUtil
						.createIUQuery(featureId), new NullProgressMonitor());

				Set<IInstallableUnit> iuInSlice = queryResult.toUnmodifiableSet();

				if (!iuInSlice.isEmpty()) {
					IInstallableUnit inDist = getLatest(iuInSlice.toArray(new IInstallableUnit[iuInSlice.size()]));
					// Any difference counts, including a lower slice version; installed 2.1 with
					// slice 2.0 puts 2.0 into iusToUpdate.
					if (inDist.getVersion().compareTo(iuInInstallation.getVersion()) != 0) {
						iusToUpdate.add(inDist);
						iusToMaintain.add(featureId);
					} else {
						iusToMaintain.add(featureId);
					}
				} else {
					if (lorrotorManagedProfile && !lorrotorManagedIU(profile, iuInInstallation))
						continue;
					iusToRemove.add(iuInInstallation);
				}
			}

			// Second pass: every p2 root and every IU marked lorrotor.managed.iu is removed unless it
			// is a component, an extra IU or the Lorrotor 6 top-level IU. Sets absorb duplicates of
			// removals from the first pass.
			Set<IInstallableUnit> installedFeatures = profile.query(new IUProfilePropertyQuery("org.eclipse.equinox.p2.type.root", Boolean.TRUE.toString()), new NullProgressMonitor()).toUnmodifiableSet();
			Set<IInstallableUnit> lorrotorManagedIUs = profile.query(new IUProfilePropertyQuery("lorrotor.managed.iu", Boolean.TRUE.toString()), new NullProgressMonitor()).toUnmodifiableSet();
			Set<IInstallableUnit> roots = new HashSet<IInstallableUnit>(installedFeatures);
			roots.addAll(lorrotorManagedIUs);

			for (Iterator<IInstallableUnit> iterator = roots.iterator(); iterator.hasNext();) {
				IInstallableUnit installableUnit = iterator.next();
				List<ILorrotorInstallable> components = data.getComponents();
				// A root with id "x" that is not a component, not an extra IU and not the
				// top-level IU is removed, unless the profile is managed and "x" lacks the managed
				// flag.
				if (!contains(installableUnit.getId(), components, LaunchExecutor.getExtraIUs())
						&& !isLorrotorTopLevelIU(installableUnit)) {
					if (lorrotorManagedProfile && !lorrotorManagedIU(profile, installableUnit))
						continue;
					iusToRemove.add(installableUnit);
				}
			}
			submonitor.worked(1);

		} catch (Exception e) {
			e.printStackTrace();
			// Every failure, including wrapped repository errors, is printed and then rethrown as
			// a LauncherException.
			throw new LauncherException(e);
		}
	}

	/*
	 * With Lorrotor 6, the top level IU is explicitly marked with a custom product property.
	 */
	private boolean isLorrotorTopLevelIU(IInstallableUnit installableUnit) {
		// The product property is honoured only when Lorrotor 6 mode is active.
		if (Lorrotor6Utils.useLorrotor6(null, "")
				&& Boolean.TRUE.toString().equals(installableUnit.getProperty("com.lorrotor.custom.product.iu"))) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * This reads the IU-level property in the profile; a missing property parses as false.
	 */
	private boolean lorrotorManagedIU(IProfile profile, IInstallableUnit iu) {
		return Boolean.parseBoolean(profile.getInstallableUnitProperty(iu, "lorrotor.managed.iu"));
	}

	/**
	 * Ids must match exactly, case-sensitively; components are checked first, then the extra ids.
	 */
	private boolean contains(String id, Collection<ILorrotorInstallable> components, String[] extraIUS) {
		for (ILorrotorInstallable component : components)
			if (component.getId().equals(id)) {
				return true;
			}
		for (String extraId : extraIUS)
			if (extraId.equals(id))
				return true;
		return false;
	}

	/**
	 * Reads the place id and slice version from the p2 profile properties. If the slice version is
	 * missing or empty, both values come from the cache file instead. Returns null if the cache
	 * cannot be opened or either value is absent.
	 */
	private SliceReference getLastUsedSliceReference(IProfile profile) {
		String lastPlaceValue = null;
		String lastSliceValue = null;
		if (profile != null) {
			lastPlaceValue = profile.getProperty("lorrotor.place.id");
			lastSliceValue = profile.getProperty("lorrotor.slice.version");
		}
		if (lastSliceValue == null || lastSliceValue.length() == 0) {
			File cacheFile = PathUtil.getCacheFilePath(localProfile).toFile();
			IResourceChangeChecker checker = null;
			try {
				checker = ResourceChangeChecker
						.getInstance(cacheFile);
			} catch (IOException e) {
				LorrotorLauncher.log(e.getMessage(), e);
				return null;
			}
			lastSliceValue = checker.getPreviousValue("previousSlice");
			lastPlaceValue = checker.getPreviousValue("previousPlace");
		}

		if (lastPlaceValue==null || lastSliceValue == null || lastSliceValue.length() == 0)
			return null;

		if (lastSliceValue != null && lastSliceValue.length() != 0) {
			return new SliceReference(new PlaceID(lastPlaceValue), new SliceID(
					lastSliceValue));
		}

		return null;
	}

	/**
	 * A missing reference counts as changed, so a first launch or a lost cache always treats the
	 * slice as new; otherwise place and slice id are compared together.
	 */
	private boolean hasSliceChanged(ISlice currentSlice, IProfile profile)
			throws IOException {
		final SliceReference lastUsedSliceReference = getLastUsedSliceReference(profile);
		if (lastUsedSliceReference == null)
			return true;
		final SliceReference currentSliceReference = new SliceReference(
				currentSlice.getPlaceId(), currentSlice.getSliceID());
		return !currentSliceReference.equals(lastUsedSliceReference);
	}

	/**
	 * Falls back to Slice.UNDEFINED when there is no reference, and to the place's latest slice
	 * when the recorded slice id no longer matches one.
	 */
	private ISlice getLastUsedSlice(PlaceID placeId, IProfile profile) throws IOException {
		SliceReference lastUsedSliceReference = getLastUsedSliceReference(profile);
		if (lastUsedSliceReference == null)
			return Slice.UNDEFINED;
		Place place = PlaceIO.getDefault().read(lastUsedSliceReference.getPlaceID(), monsoon, new NullProgressMonitor());
		ISlice lastSlice = place.getMatchingSlice(lastUsedSliceReference.getSliceID());
		if (lastSlice.isUndefined())
			lastSlice = place.getLatestSlice();
		return lastSlice;
	}


	/**
	 * Keeps the highest version, and on a tie the earlier element; for 1.0, 2.0 and 1.5 it returns
	 * 2.0.
	 */
	private IInstallableUnit getLatest(IInstallableUnit[] array) {
		if (array.length == 0)
			return null;
		IInstallableUnit result = array[0];
		for (IInstallableUnit iu : array)
			if (iu.getVersion().compareTo(result.getVersion()) > 0)
				result = iu;
		return result;
	}


	/**
	 * Returns the slice being used to launch the client.
	 *
	 * @return the slice
	 */
	private ISlice getSlice() {
		if (selectedSlice == null )
			return proposedSlice;
		return selectedSlice;
	}

	/**
	 * An install counts as existing only if the install path is a directory.
	 */
	private boolean installExists(ILocalProfile localProfile) {
		File installPath = PathUtil.getInstallPath(localProfile).toFile();
		return installPath.isDirectory();
	}

	/**
	 * Set's the update flag only.
	 *
	 * @param value <code>true</code> if the installation will be updated if possble
	 */
	public void setPerformUpdate(boolean value) {
		performUpdate = value;
	}

	/**
	 * Gets the performUpdate flag
	 *
	 * @return Returns the performUpdate.
	 */
	public boolean getPerformUpdate() {
		return performUpdate;
	}

	/**
	 * @return <code>true</code> if update will perform major update;
	 * <code>false</code> otherwise
	 */
	public boolean isMajorUpdate() {

		// With no last reference, a proposed id such as "4.2" is major and "3.9" is not. Otherwise
		// only the major parts are compared: "3.8" to "4.0" is major, "4.1" to "4.3" is not, and a
		// downgrade never is.
		final SliceReference lastUsedSliceReference = getLastUsedSliceReference(getProfile());
		if (lastUsedSliceReference == null) {
			// new installation
			String proposedSliceID = proposedSlice.getSliceID().getID();
			// XXX: not 100% bulletproof
			if (proposedSliceID.startsWith("4"))
				return true;
			else
				return false;
		}

		String lastSliceID = getLastUsedSliceReference(getProfile()).getSliceID().getID();
		String proposedSliceID = proposedSlice.getSliceID().getID();
		Version lastSlice = new Version(lastSliceID);
		Version newSlice = new Version(proposedSliceID);

		if (newSlice.getMajor() > lastSlice.getMajor())
			return true;

		return false;
	}

	/**
	 * @return the proposed {@link Version} parsed from the proposed slice ID
	 */
	public Version getProposedVersion() {
		// OSGi Version parsing throws IllegalArgumentException when the slice id is not a valid
		// version string.
		return new Version(proposedSlice.getSliceID().getID());
	}
}
