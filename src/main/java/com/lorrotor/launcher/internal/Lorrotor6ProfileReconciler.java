package com.lorrotor.launcher.internal;

import com.lorrotor.launcher.LorrotorLauncher;
import com.lorrotor.launcher.ui.ILicenseHandler;
import com.lorrotor.model.ISlice;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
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

public class Lorrotor6ProfileReconciler extends AbstractProfileReconciler {

    public static final String LORROTOR_MANAGED_IU = "lorrotor.managed.iu"; //$NON-NLS-1$

    public Lorrotor6ProfileReconciler(IProvisioningAgent agent, URI[] metadataRepositories, URI[] artifactRepositories,
            File bundlePool, ILicenseHandler licenseHandler) {
        super(agent, metadataRepositories, artifactRepositories, bundlePool, licenseHandler);
    }

    public IStatus reconcile(String lorrotorProfileId, IVersionedId[] installables, IVersionedId[] optional,
            ISlice slice, IProgressMonitor monitor) {
        SubMonitor sub = SubMonitor.convert(monitor, 20);
        CompoundQueryable<IInstallableUnit> compositeRepos = createMetadataCompositeRepository(
                metadataRepositories, sub.newChild(1));
        Collection<IInstallableUnit> rootIUs = getRootIU(compositeRepos);
        return installIU(lorrotorProfileId, rootIUs, getIDs(Arrays.asList(installables)),slice,
                sub.newChild(19));
    }

    private Collection<IInstallableUnit> getRootIU(CompoundQueryable<IInstallableUnit> compositeRepos) {
        return Lorrotor6Utils.getRootIU(compositeRepos);
    }

    // FIXME: improve readability and reduce complexity
    @SuppressWarnings("deprecation")
    private IStatus installIU(String lorrotorProfile, Collection<IInstallableUnit> rootIUs, Set<String> lorrotorComponents,ISlice slice,
            IProgressMonitor monitor) {
        SubMonitor subMonitor = SubMonitor.convert(monitor, "Installing / Updating", 25);

        IProfileRegistry profileRegistry = (IProfileRegistry) agent.getService(IProfileRegistry.SERVICE_NAME);
        // drop cached profiles so the current state is read from the registry
        if (profileRegistry instanceof SimpleProfileRegistry) {
            ((SimpleProfileRegistry) profileRegistry).resetProfiles();
        }
        IProfile profile = profileRegistry.getProfile(LaunchExecutor.generateP2ProfileId(lorrotorProfile));

        // if null create profile
        if (profile == null) {
            try {
                profile = createProfile(lorrotorProfile, profileRegistry);
            } catch (ProvisionException e) {
                e.printStackTrace();
                return new Status(IStatus.ERROR, "com.lorrotor.launcher", "Could not create a p2 profile", e);
            }
        }
        IEngine engine = (IEngine) agent.getService(IEngine.SERVICE_NAME);
        IPlanner planner = (IPlanner) agent.getService(IPlanner.SERVICE_NAME);
        IStatus status = Status.OK_STATUS;

        // get roots IUs
        Set<IInstallableUnit> oldRoots = profile.query(new IUProfilePropertyQuery(
                "org.eclipse.equinox.p2.type.root", Boolean.TRUE.toString()), subMonitor.newChild(1)).toSet(); //$NON-NLS-1$
        Set<IInstallableUnit> oldStrictRoots = profile.query(new IUProfilePropertyQuery(
                "org.eclipse.equinox.p2.internal.inclusion.rules", "STRICT"), subMonitor.newChild(1)) //$NON-NLS-1$
                .toSet();
        oldRoots.addAll(oldStrictRoots);
        // collect all IUs without managed flag
        Collection<IInstallableUnit> nonLorrotorManagedRoots = getNonLorrotorManagedRoots(profile, oldRoots);
        // a new root keeps its strict rule below, so it is not re-added as optional
        nonLorrotorManagedRoots.removeAll(rootIUs);
        // keep only old roots that are not part of the new roots
        oldRoots.removeAll(rootIUs);
        // non managed roots are kept, not removed
        oldRoots.removeAll(nonLorrotorManagedRoots);

        IProfileChangeRequest changeRequest = planner.createChangeRequest(profile);

        ProvisioningContext pc = new ProvisioningContext(agent);
        pc.setMetadataRepositories(metadataRepositories);
        pc.setArtifactRepositories(artifactRepositories);
        for (IInstallableUnit rootIU : rootIUs) {
            changeRequest.add(rootIU);
            changeRequest.setInstallableUnitInclusionRules(rootIU,
                    ProfileInclusionRules.createStrictInclusionRule(rootIU));
            changeRequest.setInstallableUnitProfileProperty(rootIU, LORROTOR_MANAGED_IU,
                    Boolean.TRUE.toString());
            changeRequest.setInstallableUnitProfileProperty(rootIU,
                    "org.eclipse.equinox.p2.type.root", Boolean.TRUE.toString());
        }
        for (IInstallableUnit iInstallableUnit : oldRoots) {
            changeRequest.remove(iInstallableUnit);
            if (!lorrotorComponents.contains(iInstallableUnit.getId())) {
                changeRequest.removeInstallableUnitProfileProperty(iInstallableUnit, LORROTOR_MANAGED_IU);
            }
            changeRequest.removeInstallableUnitProfileProperty(iInstallableUnit,
                    "org.eclipse.equinox.p2.type.root"); //$NON-NLS-1$
            changeRequest.removeInstallableUnitProfileProperty(iInstallableUnit,
                    "org.eclipse.equinox.p2.internal.inclusion.rules"); //$NON-NLS-1$

        }
        // re add non managed roots as optional IUs
        for (IInstallableUnit iInstallableUnit : nonLorrotorManagedRoots) {
            changeRequest.add(iInstallableUnit);
            changeRequest.setInstallableUnitInclusionRules(iInstallableUnit,
                    ProfileInclusionRules.createOptionalInclusionRule(iInstallableUnit));
            changeRequest.setInstallableUnitProfileProperty(iInstallableUnit,
                    "org.eclipse.equinox.p2.type.root", Boolean.TRUE.toString());
        }

        // compute the plan
        IProvisioningPlan finalPlan = planner.getProvisioningPlan(changeRequest, pc,
                subMonitor.newChild(1));
        Set<IInstallableUnit> additions = finalPlan.getAdditions()
                .query(QueryUtil.ALL_UNITS, new NullProgressMonitor()).toUnmodifiableSet();
        Collection<IInstallableUnit> upgradedOldRoots = getUpgradedOldRootIUs(
                additions, oldRoots, rootIUs);
        for (IInstallableUnit iu : upgradedOldRoots) {
            finalPlan.setInstallableUnitProfileProperty(iu, "org.eclipse.equinox.p2.type.root",
                    Boolean.FALSE.toString());
            finalPlan.setInstallableUnitProfileProperty(iu,
                    "org.eclipse.equinox.p2.internal.inclusion.rules", null);
        }
        for (String component : lorrotorComponents) {
            for (IInstallableUnit iu : additions) {
                if (iu.getId().equals(component)) {
                    finalPlan.setInstallableUnitProfileProperty(iu, LORROTOR_MANAGED_IU,
                            Boolean.TRUE.toString());
                }
            }
        }
        status = finalPlan.getStatus();
        if (status.getSeverity() != IStatus.ERROR) {
            if (!Boolean.parseBoolean(profile.getProperty(LORROTOR_MANAGED_IU))) {
                finalPlan.setProfileProperty(LORROTOR_MANAGED_IU, Boolean.TRUE.toString());
            }

            // Gather IUs to show in the license dialog
            Collection<IInstallableUnit> ius = finalPlan.getAdditions()
                    .query(QueryUtil.createIUAnyQuery(), new NullProgressMonitor()).toUnmodifiableSet();
            boolean licenseAccept = true;
            boolean skipLicense = Boolean.parseBoolean(LorrotorLauncher.getDefault().getContext()
                    .getProperty("lorrotor.skip.license"));
            if (!skipLicense) {
                boolean hasLicenses = false;
                for (IInstallableUnit unit : ius) {
                    if (unit.getLicenses() != null && !unit.getLicenses().isEmpty()) {
                        hasLicenses = true;
                        break;
                    }
                }
                if (hasLicenses) {
                    licenseAccept = licenseHandler.userAcceptsLicense(ius, finalPlan);
                }
            }
            if (licenseAccept) {
                // do not perform trust check
                IPhaseSet defaultPhaseSet = PhaseSetFactory.createDefaultPhaseSet();
                String[] phases = new String[defaultPhaseSet.getPhaseIds().length - 1];
                int i = 0;
                for (String phaseId : defaultPhaseSet.getPhaseIds()) {
                    if (!phaseId.equals(PhaseSetFactory.PHASE_CHECK_TRUST)) {
                        phases[i++] = phaseId;
                    }
                }
                finalPlan.setProfileProperty("lorrotor.slice.version",slice.getSliceID().getID());
                finalPlan.setProfileProperty("lorrotor.place.id",slice.getPlaceId().getID());
                
                status = engine.perform(finalPlan, PhaseSetFactory.createPhaseSetIncluding(phases),
                        subMonitor.newChild(20));
            } else {
                status = Status.CANCEL_STATUS;
            }
        }
        // log any errors
        if (!status.isOK()) {
            LorrotorLauncher.getDefault().getLog().log(status);
        }

        return status;
    }

    private Collection<IInstallableUnit> getUpgradedOldRootIUs(
            Collection<IInstallableUnit> additions, Collection<IInstallableUnit> oldRoots,
            Collection<IInstallableUnit> rootIUs) {

        Collection<IInstallableUnit> results = new ArrayList<IInstallableUnit>();

        Set<String> oldRootIDs = getIDs(oldRoots);
        Set<String> newRootIDs = getIDs(rootIUs);
        for (IInstallableUnit addition : additions) {
            if (oldRootIDs.contains(addition.getId()) && !newRootIDs.contains(addition.getId())) {
                results.add(addition);
            }
        }
        return results;
    }

    private Set<String> getIDs(Collection<? extends IVersionedId> ius) {
        Set<String> result = new HashSet<String>();
        for (IVersionedId iu : ius) {
            result.add(iu.getId());
        }
        return result;
    }

    @SuppressWarnings("deprecation")
    private Collection<IInstallableUnit> getNonLorrotorManagedRoots(IProfile profile,
            Collection<IInstallableUnit> roots) {
        Collection<IInstallableUnit> results = new ArrayList<IInstallableUnit>();
        for (IInstallableUnit iu : roots) {
            // FIXME: use the profile query instead
            if (!Boolean.parseBoolean(profile.getInstallableUnitProperty(iu, LORROTOR_MANAGED_IU))) {
                results.add(iu);
            }
        }
        return results;
    }

    private Collection<IInstallableUnit> createIUs(IVersionedId[] installables, IVersionedId[] optional,
            CompoundQueryable<IInstallableUnit> compositeRepos) {
        Collection<IInstallableUnit> units = new HashSet<IInstallableUnit>();
        for (IVersionedId installable : installables) {
            if (installable.getVersion().equals(Version.emptyVersion)) {
                IQueryResult<IInstallableUnit> queryResult = compositeRepos.query(
                        QueryUtil.createPipeQuery(QueryUtil.createIUQuery(installable.getId()),
                                QueryUtil.createLatestIUQuery()), new NullProgressMonitor());
                if (!queryResult.isEmpty()) {
                    units.add(queryResult.iterator().next());
                } 
            } else {
                IQueryResult<IInstallableUnit> queryResult = compositeRepos.query(
                        QueryUtil.createIUQuery(installable.getId(), installable.getVersion()),
                        new NullProgressMonitor());
                if (!queryResult.isEmpty()) {
                    units.add(queryResult.iterator().next());
                } 
            }
        }
        for (IVersionedId installable : optional) {
            if (installable.getVersion().equals(Version.emptyVersion)) {
                IQueryResult<IInstallableUnit> queryResult = compositeRepos.query(
                        QueryUtil.createPipeQuery(QueryUtil.createIUQuery(installable.getId()),
                                QueryUtil.createLatestIUQuery()), new NullProgressMonitor());
                if (!queryResult.isEmpty()) {
                    units.add(queryResult.iterator().next());
                } 
            } else {
                IQueryResult<IInstallableUnit> queryResult = compositeRepos.query(
                        QueryUtil.createIUQuery(installable.getId(), installable.getVersion()),
                        new NullProgressMonitor());
                if (!queryResult.isEmpty()) {
                    units.add(queryResult.iterator().next());
                } 
            }
        }
       // for old version of the platform.ide
        Collection<IInstallableUnit> sdkUnits = new HashSet<IInstallableUnit>();
        for (IInstallableUnit iInstallableUnit : units) {
            if (iInstallableUnit.getId().equals("org.eclipse.platform.ide") && iInstallableUnit.getVersion()
                    .compareTo(Version.parseVersion("3.5.0")) < 0) {
                IQueryResult<IInstallableUnit> platformIDE = compositeRepos.query(QueryUtil
                        .createLatestQuery(QueryUtil.createIUQuery("org.eclipse.sdk.ide")), new NullProgressMonitor());
                if (!platformIDE.isEmpty()) {
                    sdkUnits.add(platformIDE.iterator().next());
                }
            }
        }
        units.addAll(sdkUnits);
        return units; 
    }

}
