/*
 * Is called from a bundle that ServicesIT installs into a running Equinox. apply points the pool
 * area and server at the arguments, then drives the launcher plugin, the update helper and an
 * installed-profile reconciler against the profile file. Each outcome becomes a string under a
 * fixed key in a sorted map, and the test compares these strings as exact text. Any exception
 * stops the run, so keys after the failing step are missing and only "error" tells why.
 */
package com.lorrotor.launcher.it;

import com.lorrotor.client.common.util.BundlePoolLocation;
import com.lorrotor.launcher.LorrotorLauncher;
import com.lorrotor.launcher.internal.AbstractProfileReconciler;
import com.lorrotor.launcher.internal.LaunchExecutor;
import com.lorrotor.launcher.internal.LicenseHandler;
import com.lorrotor.launcher.internal.ProfileReconcilerFactory;
import com.lorrotor.launcher.ui.LocalProfileHelper;
import com.lorrotor.metadata.RepoLocations;
import com.lorrotor.model.ILocalProfile;
import com.lorrotor.model.ILorrotorInstallable;
import com.lorrotor.model.ISlice;
import com.lorrotor.model.persistence.IMonsoon;
import com.lorrotor.yim.core.YimPlugin;
import com.lorrotor.yim.core.install.p2.Activator;
import com.lorrotor.yim.core.install.p2.P2AgentFactory;
import com.lorrotor.yim.core.model.SliceUtil;
import com.lorrotor.yim.core.profile.LocalProfileFactory;
import com.lorrotor.yim.core.util.ClusterLocationsExtractor;
import com.lorrotor.yim.core.util.PlatformUtil;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.Function;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.equinox.p2.core.IProvisioningAgent;
import org.eclipse.equinox.p2.engine.IProfile;
import org.eclipse.equinox.p2.engine.IProfileRegistry;
import org.eclipse.equinox.p2.engine.query.IUProfilePropertyQuery;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.metadata.IVersionedId;
import org.eclipse.equinox.p2.metadata.Version;
import org.eclipse.equinox.p2.metadata.VersionedId;
import org.eclipse.equinox.p2.query.QueryUtil;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;

/**
 * Runs inside the launcher's Equinox, in a bundle that requires the launcher bundle, and calls
 * the services that another bundle uses. Arguments: the pool, the profile file, the server.
 */
public class ServicesCheck implements Function<String[], Map<String, String>> {

	/**
	 * Uses a TreeSet, so the text does not depend on query order and identical "id version" pairs
	 * collapse; the set's toString gives, for example, "[a 1.0.0, b 2.0.0]".
	 */
	static String ids(Collection<IInstallableUnit> units) {
		TreeSet<String> result = new TreeSet<String>();
		for (IInstallableUnit unit : units) {
			result.add(unit.getId() + " " + unit.getVersion());
		}
		return result.toString();
	}

	public Map<String, String> apply(String[] args) {
		Map<String, String> result = new TreeMap<String, String>();
		try {
			// ServicesIT expects "[a,  b]", which is Arrays.toString of {"a", " b"}, so the
			// PROFILES value "a, b" comes back split at the comma with the leading space kept.
			System.setProperty("lorrotor.bundle.pool.data.area", args[0]);
			System.setProperty("LORROTOR_MONSOON_SERVER", args[2]);
			System.setProperty("PROFILES", "a, b");
			LorrotorLauncher launcher = LorrotorLauncher.getDefault();
			result.put("preselected", Arrays.toString(launcher.getPreselectedProfileIds()));
			result.put("bundle", launcher.getBundle("org.eclipse.swt").getSymbolicName());
			StringBuilder widths = new StringBuilder();
			// Joins the widths with spaces and trims the trailing one; ServicesIT expects "256 128
			// 48 32 16".
			for (Image image : LorrotorLauncher.getShellImages(Display.getDefault())) {
				widths.append(image.getBounds().width).append(' ');
			}
			result.put("images", widths.toString().trim());

			// The helper, the reconciler and the later profile queries all share this one agent,
			// so the queries see what the reconciler changed.
			IProvisioningAgent agent = P2AgentFactory.getP2AgentFactory()
					.getProvisioningAgent(Activator.getDefault().getLorrotorLauncherp2DataArea());
			IMonsoon monsoon = YimPlugin.getOperationManager().getMonsoon();
			ILocalProfile profile = LocalProfileFactory.read(new File(args[1]), monsoon, true);
			ISlice slice = SliceUtil.resolveSlice(profile, monsoon, false);
			LocalProfileHelper helper = new LocalProfileHelper(agent, profile, monsoon, new ArrayList<String>(), slice);
			// The getters are read only after calculateUpdates, and four of them are joined in a
			// fixed order; for example, "true false true 2.0.0" reads as pending, not
			// install-everything, major, proposed 2.0.0.
			helper.calculateUpdates(true, new NullProgressMonitor());
			result.put("helper", helper.updatesPending() + " " + helper.isInstallEverything() + " " + helper.isMajorUpdate()
					+ " " + helper.getProposedVersion());
			result.put("updates", ids(helper.getNonCriticalUpdates()));
			result.put("removed", ids(helper.getRemovedIUs()));

			// The launcher's extra installables come first and the profile's components follow.
			// The cluster locations of this list become the slice's metadata repositories, and the
			// reconciler gets them as both its metadata and its artifact sources.
			List<ILorrotorInstallable> components = new ArrayList<ILorrotorInstallable>(
					LaunchExecutor.getExtraLorrotorInstallables());
			components.addAll(profile.getLorrotorProfile().getComponents());
			URI[] repos = new RepoLocations(ClusterLocationsExtractor.extractClusterLocations(profile.getLorrotorProfile(),
					components, slice, monsoon), PlatformUtil.getInstance()).computeMetadataRepos(slice);
			AbstractProfileReconciler reconciler = (AbstractProfileReconciler) ProfileReconcilerFactory.createProfileReconciler(
					agent, repos, repos, BundlePoolLocation.getBundlePool(),
					ProfileReconcilerFactory.ReconcilerType.Installed, new LicenseHandler());
			String id = profile.getProfileID();
			// Both wanted roots carry Version.emptyVersion, and nothing is passed for removal; the
			// entry joins the status with the root IUs the p2 profile holds afterwards.
			IVersionedId[] wanted = { new VersionedId("org.eclipse.platform.ide", Version.emptyVersion),
					new VersionedId("com.lorrotor.sample.editor", Version.emptyVersion) };
			result.put("reconcile", reconciler.reconcile(id, wanted, new IVersionedId[0], slice, new NullProgressMonitor()).isOK()
					+ " " + roots(agent, id));
			// After installing the optional viewer, queries the same p2 profile for any viewer IU,
			// so the entry shows which version was installed.
			result.put("optional", reconciler.installOptionalComponents(id,
					Arrays.<IVersionedId> asList(new VersionedId("com.lorrotor.sample.viewer", Version.emptyVersion)),
					new NullProgressMonitor()).isOK() + " " + ids(profile(agent, id).query(
							QueryUtil.createIUQuery("com.lorrotor.sample.viewer"),
							new NullProgressMonitor()).toUnmodifiableSet()));
		} catch (Exception e) {
			e.printStackTrace();
			// Keeps only the exception's toString; ServicesIT checks "error" before any other key.
			result.put("error", e.toString());
		}
		return result;
	}

	/**
	 * Converts the Lorrotor profile id to its p2 profile id with
	 * LaunchExecutor.generateP2ProfileId before asking the agent's registry.
	 */
	static IProfile profile(IProvisioningAgent agent, String id) {
		return ((IProfileRegistry) agent.getService(IProfileRegistry.SERVICE_NAME))
				.getProfile(LaunchExecutor.generateP2ProfileId(id));
	}

	/**
	 * Selects the IUs whose p2 root property is "true", so the result lists the installed roots
	 * and not their dependencies.
	 */
	static String roots(IProvisioningAgent agent, String id) {
		return ids(profile(agent, id).query(new IUProfilePropertyQuery("org.eclipse.equinox.p2.type.root", "true"),
				new NullProgressMonitor()).toUnmodifiableSet());
	}
}
