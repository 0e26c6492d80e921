/*
 * Shared base for reconcilers that keep a p2 profile in step with requested installable units. It
 * holds the provisioning agent, the metadata and artifact repository locations, the bundle pool
 * and the license handler that subclasses use. Each public method finds the p2 profile by passing
 * the lorrotor profile id through LaunchExecutor.generateP2ProfileId, and getPlatform and
 * installOptionalComponents expect that profile to exist already. createProfile registers a new
 * profile whose install folder comes from PathUtil and whose cache is the bundle pool.
 * createMetadataCompositeRepository joins the metadata repositories into one queryable that is
 * used to pick the newest unit for an id.
 */
package com.lorrotor.launcher.internal;

import com.lorrotor.launcher.LorrotorLauncher;
import com.lorrotor.launcher.internal.util.PathUtil;
import com.lorrotor.launcher.ui.ILicenseHandler;
import com.lorrotor.model.ISlice;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.equinox.internal.p2.core.helpers.ServiceHelper;
import org.eclipse.equinox.internal.p2.director.ProfileChangeRequest;
import org.eclipse.equinox.internal.p2.metadata.RequiredCapability;
import org.eclipse.equinox.p2.core.IProvisioningAgent;
import org.eclipse.equinox.p2.core.ProvisionException;
import org.eclipse.equinox.p2.engine.IEngine;
import org.eclipse.equinox.p2.engine.IProfile;
import org.eclipse.equinox.p2.engine.IProfileRegistry;
import org.eclipse.equinox.p2.engine.IProvisioningPlan;
import org.eclipse.equinox.p2.engine.ProvisioningContext;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.metadata.IRequirement;
import org.eclipse.equinox.p2.metadata.IVersionedId;
import org.eclipse.equinox.p2.metadata.VersionRange;
import org.eclipse.equinox.p2.planner.IPlanner;
import org.eclipse.equinox.p2.planner.IProfileChangeRequest;
import org.eclipse.equinox.p2.query.CompoundQueryable;
import org.eclipse.equinox.p2.query.IQueryResult;
import org.eclipse.equinox.p2.query.IQueryable;
import org.eclipse.equinox.p2.query.QueryUtil;
import org.eclipse.equinox.p2.repository.metadata.IMetadataRepository;
import org.eclipse.equinox.p2.repository.metadata.IMetadataRepositoryManager;
import org.eclipse.osgi.service.environment.EnvironmentInfo;

public abstract class AbstractProfileReconciler implements
		IProfileReconciler {
	/**
	 * Repository locations used twice: to build the composite query source, and in provisioning
	 * contexts to limit where the planner and engine look for metadata and artifacts.
	 */
	protected final URI[] metadataRepositories;
	protected final URI[] artifactRepositories;
	/**
	 * Shared bundle pool directory. It becomes each profile's cache, and PathUtil derives each
	 * profile's install folder from it.
	 */
	protected final File bundlePool;
	protected final IProvisioningAgent agent;
	protected final ILicenseHandler licenseHandler;

	public AbstractProfileReconciler(IProvisioningAgent agent, URI[] metadataRepositories, URI[] artifactRepositories, File bundlePool,
			ILicenseHandler licenseHandler) {
		this.agent = agent;
		this.metadataRepositories = metadataRepositories;
		this.artifactRepositories = artifactRepositories;
		this.bundlePool = bundlePool;
		this.licenseHandler = licenseHandler;
	}

	/**
	 * Returns the first installed unit with id org.eclipse.platform from the p2 profile, or null
	 * when the profile holds none. If several versions are installed, which one comes first
	 * depends on the query result's iteration order.
	 */
	public IInstallableUnit getPlatform(String lorrotorProfileId) {
		// filter query for 'o.e.platform'
		IProfileRegistry profileRegistry = (IProfileRegistry) agent.getService(IProfileRegistry.SERVICE_NAME);
		// The profile is queried without a null check, so it must already be registered.
		IProfile profile = profileRegistry.getProfile(LaunchExecutor.generateP2ProfileId(lorrotorProfileId));
		IQueryResult<IInstallableUnit> queryResult = profile
				.query(QueryUtil.createIUQuery("org.eclipse.platform"),
						new NullProgressMonitor());
		if (!queryResult.isEmpty()) {
			return queryResult.iterator().next();
		}
		return null;
	}

	/**
	 * Passes an empty optional array, so only the required installables are reconciled.
	 */
	public IStatus reconcile(String lorrotorProfileId, IVersionedId[] installables, ISlice slice, IProgressMonitor monitor) {
		return reconcile(lorrotorProfileId, installables, new IVersionedId[0], slice, monitor);
	}

	/**
	 * Adds the newest repository version of each requested id to the existing profile as an extra
	 * requirement, plans the change, and performs it unless planning failed. Of 5 work units, 1
	 * goes to loading repositories, 1 to planning and 3 to performing. Ids that no repository
	 * offers are left out silently, and the requested versions are ignored in favour of the
	 * latest.
	 */
	public IStatus installOptionalComponents(String lorrotorProfileId, Collection<IVersionedId> toInstall, IProgressMonitor monitor) {
		SubMonitor sub = SubMonitor.convert(monitor,
				"Installing Optional Components",
				5);
		IProfileRegistry profileRegistry = (IProfileRegistry) agent.getService(IProfileRegistry.SERVICE_NAME);
		IProfile profile = profileRegistry.getProfile(LaunchExecutor.generateP2ProfileId(lorrotorProfileId));
		IPlanner planner = (IPlanner) agent.getService(IPlanner.SERVICE_NAME);
		IProfileChangeRequest changeRequest = new ProfileChangeRequest(profile);
		List<IRequirement> extraRequirements = new ArrayList<IRequirement>();
		CompoundQueryable<IInstallableUnit> compositeRepos = createMetadataCompositeRepository(
				metadataRepositories, sub.newChild(1));
		for (IVersionedId versionedId : toInstall) {
			IQueryResult<IInstallableUnit> queryResult =
					compositeRepos.query(QueryUtil.createPipeQuery(QueryUtil.createIUQuery(versionedId.getId()), QueryUtil.createLatestIUQuery()),new NullProgressMonitor());
			if(!queryResult.isEmpty()) {
				IInstallableUnit iu = queryResult.iterator().next();
				// The requirement in the p2 IU namespace pins the exact version found: for 1.2.0
				// the range is [1.2.0, 1.2.0], with both ends inclusive.
				extraRequirements.add(new RequiredCapability("org.eclipse.equinox.p2.iu", iu.getId(), new VersionRange(iu.getVersion(), true, iu.getVersion(), true), null, true, false));
			}
		}
		// Extra requirements are laid on top of the profile's current contents rather than
		// replacing them.
		changeRequest.addExtraRequirements(extraRequirements);
		ProvisioningContext pc = new ProvisioningContext(agent);
		pc.setArtifactRepositories(artifactRepositories);
		pc.setMetadataRepositories(metadataRepositories);
		IProvisioningPlan plan = planner.getProvisioningPlan(changeRequest, pc, sub.newChild(1));
		// check result
		IStatus status = plan.getStatus();
		// Only an ERROR plan is withheld from the engine. Warning and info plans still proceed,
		// and the engine's status then replaces the plan's.
		if (status.getSeverity() != IStatus.ERROR) {
			IEngine engine = (IEngine) agent.getService(IEngine.SERVICE_NAME);
			status = engine.perform(plan, sub.newChild(3));
		}
		sub.done();
		return status;
	}

	/**
	 * Registers a profile under the given id with the running OSGi environment, but without the
	 * install folder and cache properties that createProfile sets.
	 */
	protected IProfile createTempProfile(String id,
			IProfileRegistry profileRegistry) throws ProvisionException {
		Map<String, String> properties = new HashMap<String, String>();
		// set the OSGi environment.
		EnvironmentInfo info = (EnvironmentInfo) ServiceHelper.getService(
				LorrotorLauncher.getDefault().getContext(),
				EnvironmentInfo.class.getName());
		// Builds a comma-separated environment string from the running framework's values, e.g.
		// osgi.os=linux,osgi.ws=gtk,osgi.arch=x86_64,osgi.nl=en_US.
		String env = new StringBuilder().append("osgi.os=").append(info.getOS())
				.append(",").append("osgi.ws=").append(info.getWS())
				.append(",").append("osgi.arch=").append(info.getOSArch())
				.append(",").append("osgi.nl=").append(info.getNL()).toString();

		properties.put(IProfile.PROP_ENVIRONMENTS, env);
		properties.put(IProfile.PROP_NAME, "Eclipse IDE");
		properties.put("org.eclipse.update.install.features", Boolean.TRUE
				.toString());
		return profileRegistry.addProfile(id, properties);
	}

	/**
	 * Registers the p2 profile for a lorrotor profile id under the generated p2 id, with its own
	 * install folder and the shared bundle pool as cache. addProfile may throw ProvisionException,
	 * which callers must handle.
	 */
	protected IProfile createProfile(String lorrotorProfileID,
			IProfileRegistry profileRegistry) throws ProvisionException {
		Map<String, String> properties = new HashMap<String, String>();
		// Paths are stored in portable form with forward slashes, so the stored value does not
		// depend on the platform's separator.
		properties.put(IProfile.PROP_INSTALL_FOLDER, new Path(
				PathUtil.getInstallLocation(bundlePool, lorrotorProfileID))
				.toPortableString());
		properties.put(IProfile.PROP_CACHE, new Path(bundlePool
				.getAbsolutePath()).toPortableString());

		// set the OSGi environment.
		EnvironmentInfo info = (EnvironmentInfo)ServiceHelper.getService(LorrotorLauncher.getDefault().getContext(), EnvironmentInfo.class.getName());
		String env = new StringBuilder()
			.append("osgi.os=").append(info.getOS()).append(",") //$NON-NLS-1$ //$NON-NLS-2$
			.append("osgi.ws=").append(info.getWS()).append(",") //$NON-NLS-1$ //$NON-NLS-2$
			.append("osgi.arch=").append(info.getOSArch()).append(",") //$NON-NLS-1$ //$NON-NLS-2$
			.append("osgi.nl=").append(info.getNL()).toString(); //$NON-NLS-1$

		properties.put(IProfile.PROP_ENVIRONMENTS, env);
		properties.put(IProfile.PROP_NAME, "Eclipse IDE");
		properties.put("org.eclipse.update.install.features", Boolean.TRUE.toString());
		return profileRegistry.addProfile(LaunchExecutor.generateP2ProfileId(lorrotorProfileID), properties);
	}

	/**
	 * Loads each URI through the metadata repository manager, one work unit per URI, and joins
	 * those that loaded into one CompoundQueryable. A repository that throws ProvisionException is
	 * skipped, so if none loads, the result is an empty compound that answers every query with
	 * nothing.
	 */
	CompoundQueryable<IInstallableUnit> createMetadataCompositeRepository(URI[] repositories, IProgressMonitor monitor) {
		SubMonitor sub = SubMonitor.convert(monitor, "Loading Repositories", repositories.length);
		sub.setTaskName("Loading Repositories");
		List<IQueryable<IInstallableUnit>> repos = new ArrayList<IQueryable<IInstallableUnit>>();
		for (URI uri : repositories) {
			IMetadataRepository repository = null;
			try {
				// The task name shows which repository is loading, since a single load can take
				// long.
				sub.setTaskName("Loading " + uri.toString());
				repository = ((IMetadataRepositoryManager)agent.getService(IMetadataRepositoryManager.SERVICE_NAME)).loadRepository(uri,
						sub.newChild(1));
			} catch (ProvisionException e) {
				// skip repositories that cannot be loaded
				continue;
			}
			repos.add(repository);
		}
		// A raw IQueryable array is needed here because Java cannot create generic arrays.
		return new CompoundQueryable<IInstallableUnit>(
				repos.toArray(new IQueryable[repos.size()]));
	}
}
