/*
 * Installs or updates a product profile through p2 and then starts the installed product as a
 * separate process. The provisioning constructor picks a profile reconciler. launch() then
 * reconciles the p2 profile against the required, selected, existing and optional installable
 * units. On macOS it then rewrites the launcher ini so it points at the platform launcher library,
 * reads the splash version from the platform unit and calls doLaunch. The fast-mode constructor
 * skips provisioning and goes straight to doLaunch. doLaunch builds the command line from the
 * environment, the profile's configurations and system properties, starts the process, drains its
 * output and records profile hashes in a cache file.
 */
package com.lorrotor.launcher.internal;

import com.lorrotor.client.common.util.CSLUtil;
import com.lorrotor.client.common.util.IResourceChangeChecker;
import com.lorrotor.client.common.util.ResourceChangeChecker;
import com.lorrotor.launcher.IExecutorWithProgress;
import com.lorrotor.launcher.LaunchedRTConfiguration;
import com.lorrotor.launcher.LauncherException;
import com.lorrotor.launcher.LorrotorLauncher;
import com.lorrotor.launcher.internal.util.ApplicationArgsUtil;
import com.lorrotor.launcher.internal.util.LaunchCommand;
import com.lorrotor.launcher.internal.util.PathUtil;
import com.lorrotor.launcher.ui.ErrorReporter;
import com.lorrotor.launcher.ui.ILicenseHandler;
import com.lorrotor.lib.CommandLineUtil;
import com.lorrotor.lib.StringUtil;
import com.lorrotor.lib.io.IOUtil;
import com.lorrotor.model.ILocalProfile;
import com.lorrotor.model.ISlice;
import com.lorrotor.model.ILorrotorInstallable;
import com.lorrotor.model.ILorrotorProfile;
import com.lorrotor.model.ILorrotorProfileConfiguration;
import com.lorrotor.model.LaunchingData;
import com.lorrotor.model.LorrotorInstallable;
import com.lorrotor.model.persistence.IMonsoon;
import com.lorrotor.model.persistence.IMonsoonTeamDB;
import com.lorrotor.model.persistence.Monsoon;
import com.lorrotor.model.persistence.OfflineException;
import com.lorrotor.yim.core.YimPlugin;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.equinox.p2.core.IProvisioningAgent;
import org.eclipse.equinox.p2.engine.IProfile;
import org.eclipse.equinox.p2.engine.IProfileRegistry;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.metadata.IVersionedId;
import org.eclipse.equinox.p2.metadata.Version;
import org.eclipse.equinox.p2.metadata.VersionedId;
import org.eclipse.equinox.p2.metadata.expression.IMatchExpression;
import org.eclipse.equinox.p2.query.IQueryResult;
import org.eclipse.equinox.p2.query.QueryUtil;
import org.eclipse.osgi.service.environment.EnvironmentInfo;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleException;

/**
 * This class runs the P2 update process.
 *
 */
// TODO refactor and split in different classes
@SuppressWarnings("restriction")
public class LaunchExecutor implements IExecutorWithProgress {

  /**
   * System property name; when it parses as true in this VM, doLaunch passes it on to the child VM
   * as a -D argument set to true.
   */
  public static final String NEVER_USE_PROXY = "lorrotor.monsoon.connection.neverUseProxy";
  
  /**
   * Overrides the launcher name only when getLauncherName is still left with DEFAULT_LAUNCHER_NAME
   * after reading the profile configurations.
   */
  private static final String DEFAULT_LAUNCHER_NAME_PROPERTY = "lorrotor.eclipse.launcher.name";

  /**
   * Base name of the executable; on macOS it also gives the .app bundle and .icns names, e.g.
   * Eclipse.app and Eclipse.icns.
   */
  private static final String DEFAULT_LAUNCHER_NAME = "eclipse";
  
  /**
   * Passed to reconcile as optional roots, each paired with the empty version, and reported by
   * getExtraIUs and getExtraLorrotorInstallables.
   */
  private static final String[] optionalIDs = new String[] {
    "com.lorrotor.yim.feature.group", 
  };
  
  /**
   * Always-installed roots, unless the lorrotor.product property replaces them in getRequiredIUs.
   */
  private static final String[] requiredIDs = new String[] {
    "org.eclipse.platform.ide",
  };

  /**
   * Null in fast mode; the provisioning constructor rejects empty arrays for both repository
   * fields.
   */
  private final URI[] metadataRepositories;
  private final URI[] artifactRepositories;
  /**
   * Selected feature ids; read only on the provisioning path (logging and convertInstallableIds),
   * so it stays null in fast mode.
   */
  private String[] installableIds;
  private File workspace;
  /**
   * Changed through setAppendFeatureGroup and reported in the launch log.
   */
  private boolean appendFeatureGroup = true;
  private final File bundlePool;
  /**
   * Takes precedence over lorrotorProfile in getLorrotorProfileId; doLaunch dereferences it, so it
   * must be set before a launch reaches doLaunch.
   */
  private ILocalProfile localProfile;
  private final List<String> args;
  /**
   * Profile id given to the provisioning constructor, used only when localProfile is null.
   */
  private final String lorrotorProfile;
  /**
   * Ids of roots already in the profile; convertInstallableIds appends them after the selected
   * features so reconcile keeps them.
   */
  private final String[] existingRoots;
  private final IProvisioningAgent agent; 
  /**
   * Created only by the provisioning constructor, so only the non-fast branch of launch may use
   * it.
   */
  private IProfileReconciler profileReconciler;
  /**
   * After a successful reconcile this is replaced by the platform unit's version, which may be
   * null.
   */
  private String splashVersion;
  private final ISlice slice;
  /**
   * True only through the fast-mode constructor; it selects the direct-launch branch of launch.
   */
  private boolean fastMode = false;
  
  /**
   * Folder inside a macOS .app bundle that holds the executable and its ini, e.g.
   * Eclipse.app/Contents/MacOS/eclipse.ini.
   */
  private static final String MAC_EXECUTABLE_SUFFIX = "/Contents/MacOS/";

  /**
   * Resources folder relative to the Contents/MacOS working folder; used for the Dock icon in
   * native-executable mode.
   */
  private static final String MAC_RELATIVE_RESOURCE_PATH = "../Resources";

  /**
   * Fast-mode constructor: launch calls doLaunch directly, so the repository, agent, slice and
   * reconciler fields are left null.
   */
  public LaunchExecutor(File bundlePool, ILocalProfile localProfile, 
    File workspace, List<String> argsList, String splashVersion) {
    super();
    this.bundlePool = bundlePool;
    this.localProfile = localProfile;
    this.workspace = workspace;
    this.args = argsList;  
    this.splashVersion = splashVersion;
    this.lorrotorProfile = null; // not needed
    this.slice = null; // not needed
    this.metadataRepositories = null; // not needed
    this.existingRoots = null; // not needed
    this.artifactRepositories = null; // not needed
    this.agent = null; // not needed
    // Makes launch skip reconciliation and pass deleteCacheOnExit as false, so no hashes are
    // recorded.
    this.fastMode = true;
  }

  public LaunchExecutor(IProvisioningAgent agent,
                        ISlice slice,
                        URI[] metadataRepositories, 
                        URI[] artifactRepositories, 
                        File bundlePool, 
                        String[] installableIds, 
                        String[] existingRoots,
                        String lorrotorProfile,
                        String teamID,
                        boolean shared,
                        String splashVersion, 
              List<String> argsList,
              ILicenseHandler licenseHandler) {
    super();
    this.agent = agent;
    this.slice = slice;
    this.splashVersion = splashVersion;  
    this.args = argsList;
    // These checks run before any repository field is set; a null array fails here with
    // NullPointerException instead.
    if (metadataRepositories.length == 0) {
      throw new IllegalArgumentException("At least one metadata repository must be specified.");
    }
    if (artifactRepositories.length == 0) {
      throw new IllegalArgumentException("At least one artifact repository must be specified.");
    }
    this.metadataRepositories = metadataRepositories;
    this.artifactRepositories = artifactRepositories;
    this.bundlePool = bundlePool;
    this.installableIds = installableIds;
    this.lorrotorProfile = lorrotorProfile;
    this.existingRoots = existingRoots;
    
    // Both reconciler kinds get the same agent, repositories, pool and license handler; only the
    // type, decided from the profile id and team id, differs.
    if (Lorrotor6Utils.useLorrotor6(lorrotorProfile, teamID)) {
    	profileReconciler = 
    	ProfileReconcilerFactory.createProfileReconciler(agent, metadataRepositories,
                artifactRepositories, bundlePool,
                ProfileReconcilerFactory.ReconcilerType.Lorrotor6, licenseHandler);
    } else {
	    profileReconciler = 
	    		ProfileReconcilerFactory.createProfileReconciler(agent, metadataRepositories,
	                artifactRepositories, bundlePool,
	                ProfileReconcilerFactory.ReconcilerType.Repository, licenseHandler);
    }
    
  }
  
  /**
   * Lets this executor run under a host that supplies a progress monitor; all work happens in
   * launch.
   */
  public void run(IProgressMonitor monitor) {
    launch(monitor);
  }

  /**
   * Runs on the calling thread, and any launch failure ends in an error dialog rather than an
   * exception to the caller. The provisioning branch reconciles first; the fast branch only
   * launches.
   */
  public void launch(IProgressMonitor monitor) {
    if (!fastMode) {
      LorrotorLauncher.log("Launching P2\n===================\n");
      LorrotorLauncher.log("metadata: " + CSLUtil.createCSL(metadataRepositories));
      LorrotorLauncher.log("artifacts: " + CSLUtil.createCSL(artifactRepositories));
      LorrotorLauncher.log("bundlePool: " + bundlePool);
      LorrotorLauncher.log("workspace: " + workspace);
      LorrotorLauncher.log("installables (" + installableIds.length + "): " + CSLUtil.createCSL(installableIds));
      LorrotorLauncher.log("appendFeatureGroup: " + appendFeatureGroup);
      if (localProfile != null && localProfile.getFile() != null) {
        LorrotorLauncher.log("LocalProfile: " + localProfile.getFile());
      }
      LorrotorLauncher.log("profile: " + getLorrotorProfileId());
      
      // All ten work units go to the reconcile call below.
      SubMonitor sub = SubMonitor.convert(monitor, "Installing / Updating", 10);
  
      try {
        try {
          
          // Each optional id is wrapped as a VersionedId with Version.emptyVersion, in the order
          // of getOptionalIUs.
          String[] optionalIUs = getOptionalIUs();
          IVersionedId[] optional = new IVersionedId[optionalIUs.length];
          int i = 0;
          for (String optionalIU : optionalIUs) {
            optional[i++] = new VersionedId(optionalIU, Version.emptyVersion);
          }
          
          // Reconciles the p2 profile for the current profile id against the required, selected
          // and existing roots, with the optional units and slice passed alongside.
          IStatus reconcileStatus = profileReconciler.reconcile(getLorrotorProfileId(),
                        convertInstallableIds(), 
                        optional, 
                        slice, 
                        sub);
          // A cancel from the monitor or a CANCEL status stops quietly, with no error dialog;
          // other severities carry on to the launch.
          if (checkCancel(monitor) || reconcileStatus.getSeverity() == IStatus.CANCEL)
            return;
          
          // Must follow reconcile, because the launcher ini and the launcher fragment are looked
          // up in the installed profile and install location.
          setLauncherLibrary();
          splashVersion = getSplashVersion(getLorrotorProfileId());
          
        } catch (Exception installException) {
          installException.printStackTrace();
          throw new LauncherException(installException);
        }
    
        // Second cancel check, so a cancel during the launcher patch still prevents starting the
        // process.
        if (checkCancel(monitor))
          return;
        
        // Passes deleteCacheOnExit as true, so doLaunch records the profile hashes after starting
        // the process.
        doLaunch(bundlePool, localProfile, workspace, args, splashVersion, true, slice);
      } catch (Exception launchException) {
    	IMonsoon monsoon = LorrotorLauncher.getDefault().getMonsoon();
    	String feedbackLocation = "http://feedback.example/launcher";
        try {
          if (monsoon != null && monsoon.getConfiguration().getFeedbackURI() != null) {
          	String feedbackText = monsoon.getConfiguration().getFeedbackURI().toString();
          	if (feedbackText != null && feedbackText.length() > 0) {
          		feedbackLocation = feedbackText;
          	}
          }
        } catch (OfflineException e) {
          // todo indicate offline mode
        }
          showError("Could not launch installation.\n\nPlease notify us at " + 
        		  feedbackLocation +  
        		  " with the profile you were trying to start.");
      }
    } else {
      // Fast path: uses the splash version given to the constructor and passes false for
      // deleteCacheOnExit, so no hash recording or cache save happens.
      try {
        doLaunch( bundlePool, localProfile, workspace, args, splashVersion,
            false, slice);
      } catch (Exception launchException) {
        IMonsoon monsoon = LorrotorLauncher.getDefault().getMonsoon();
        String feedbackLocation = "http://feedback.example/launcher";
        try {
          if (monsoon != null && monsoon.getConfiguration().getFeedbackURI() != null) {
            String feedbackText = monsoon.getConfiguration().getFeedbackURI().toString();
            if (feedbackText != null && feedbackText.length() > 0) {
              feedbackLocation = feedbackText;
            }
          }
        } catch (OfflineException e) {
          // todo indicate offline mode
        }
        showError("Could not launch installation.\n\nPlease notify us at " + 
            feedbackLocation +  
            " with the profile you were trying to start.");
    }
    }
  }

  /**
   * Returns the version string of the profile's platform unit, or null when the reconciler finds
   * none; doLaunch then gets a null splash version.
   */
  private String getSplashVersion(String lorrotorProfileID) {
	IInstallableUnit platform = profileReconciler.getPlatform(lorrotorProfileID);
	if (platform != null) {
	  return platform.getVersion().toString();
	}
	return null;
  }

  /**
   * Reports the monitor's cancel flag; launch calls it after reconcile and again before starting
   * the process.
   */
  private boolean checkCancel(IProgressMonitor monitor) {
    if (monitor.isCanceled()) {
      return true;
    } else {
      return false;
    }
  }
  
  /**
   * Maps a null exception message to an empty string so callers can concatenate it.
   */
  private String extractMessage(Exception installException) {
    String result = installException.getMessage();
    if (result == null) {
      result = "";
    }
    return result;
  }

  /**
   * Builds a new ErrorReporter for each message.
   */
  private void showError(String message) {
    ErrorReporter errRep = new ErrorReporter();
    errRep.showError(message);
  }


  
  /**
   * The local profile's id wins, then the constructor's profile id, else an empty string; e.g.
   * with localProfile null and lorrotorProfile "p1" the result is "p1".
   */
  private String getLorrotorProfileId() {
    if (localProfile != null) {
      return localProfile.getLorrotorProfile().getId();
    } else if (lorrotorProfile != null) {
      return lorrotorProfile;
    }
    return "";
  }

  
  /**
   * Takes effect for the next launch, since launch reads the field when it runs.
   */
  public void setWorkspace(File workspace) {
    this.workspace = workspace;
  }
  
  
  
  /**
   * Also changes the result of getLorrotorProfileId and the launcher name used by
   * setLauncherLibrary.
   */
  public void setLocalProfile(ILocalProfile localProfile) {
    this.localProfile = localProfile;
  }
  
  /**
   * Only acts on macOS. It returns without changes when the ini or the launcher library folder is
   * missing, and otherwise rewrites the ini in place. It needs the provisioning agent, so it only
   * runs on the provisioning path.
   */
  private void setLauncherLibrary() throws IOException {
    EnvironmentInfo environmentInfo = (EnvironmentInfo) YimPlugin.getOSGiService(EnvironmentInfo.class.getName());
    
    if (!isMac(environmentInfo)) {
      return;
    }
    
    // The launcher name fixes both the .app folder and the ini file name.
    String launcherName = getLauncherName(localProfile);
    
    File launcherIni = findLauncherIni(
        getLorrotorProfileId(), launcherName);
    
    if (launcherIni == null || !launcherIni.isFile()) {
      return;
    }
    
    IPath libLocation = findLauncherLibrary(getLorrotorProfileId());
    
    if (libLocation == null || !libLocation.toFile().exists()) {
      return;
    }
    
    extendEclipseIni(launcherIni, libLocation);
  }

  /**
   * Looks up the p2 profile whose id comes from generateP2ProfileId, then returns the first unit
   * whose id contains the launcher id but is not the bare launcher bundle and has a non-empty
   * filter. That platform fragment is resolved inside the pool; e.g. id
   * org.eclipse.equinox.launcher.cocoa.macosx at version 1.0.0 gives
   * <pool>/plugins/org.eclipse.equinox.launcher.cocoa.macosx_1.0.0.
   */
  @SuppressWarnings("unchecked")
  private IPath findLauncherLibrary(String lorrotorProfileId) {
    
    IProfileRegistry profileRegistry = 
      (IProfileRegistry) agent.getService(IProfileRegistry.SERVICE_NAME);
    String p2ProfileId = generateP2ProfileId(lorrotorProfileId);
    IProfile profile = profileRegistry.getProfile(p2ProfileId);
    
    if (profile == null) return null;

    IQueryResult<IInstallableUnit> result = 
      profile.query(QueryUtil.createIUAnyQuery(), new NullProgressMonitor());

    Collection<IInstallableUnit> set = result.toSet();
    boolean matches = false;
    for (IInstallableUnit iu : set) {
      if (iu.getId().contains("org.eclipse.equinox.launcher")) {

        IMatchExpression<IInstallableUnit> iuFilter = (IMatchExpression<IInstallableUnit>) iu.getFilter();
        // Units without a filter cannot be platform fragments, so they are skipped.
        if (iuFilter  == null) continue;
        String filter = iuFilter.toString();
        // the platform specific launcher fragment, not the launcher bundle itself
        matches = (!"org.eclipse.equinox.launcher".equals(iu.getId()) &&
                    filter != null && !"".equals(filter));
        if (matches) {
          return new Path(bundlePool.getAbsolutePath())
            .append("plugins")
            .append(iu.getId() + "_" + iu.getVersion());
        }
      }
    }
    
    return null;
  }

  /**
   * Rewrites the ini so it starts with --launcher.library and the library path and ends with the
   * small-fonts flag. E.g. lines [-startup, x, -vmargs] become [--launcher.library, <lib>,
   * -startup, x, -vmargs, -Dorg.eclipse.swt.internal.carbon.smallFonts].
   */
  private void extendEclipseIni(File launcherIni, IPath libLocation)
      throws FileNotFoundException, IOException {
    OutputStream out = null;
    try {
      String lineSeparator = System.getProperty("line.separator");
      
      String launcherIniContent = IOUtil.readContent(launcherIni);
      
      // Lines are split on this VM's line separator and written back with the same separator, in
      // UTF-8.
      String[] lines = launcherIniContent.split(lineSeparator);
      
      List<String> list = new ArrayList<String>(Arrays.asList(lines));
      
      // Lines added by an earlier launch are taken out first, so they are not added twice.
      int previous = list.indexOf("--launcher.library");
      if (previous != -1) {
        list.subList(previous, previous + 2).clear();
      }
      // List.remove(Object) drops only the first occurrence, which is the one appended by an
      // earlier launch.
      list.remove("-Dorg.eclipse.swt.internal.carbon.smallFonts");
      
      // The value is inserted first and the flag second, so the flag ends up above its value at
      // index 0.
      list.add(0, libLocation.toOSString());
      list.add(0, "--launcher.library");
      
      list.add("-Dorg.eclipse.swt.internal.carbon.smallFonts");
      
      // Opening the stream truncates the file; a failure while closing is ignored.
      out = new FileOutputStream(launcherIni);
      
      for (String line : list) {
        out.write(
            (line + lineSeparator).getBytes("UTF-8"));
      }
    } finally {
      if (out != null) {
        try {
          out.close();
        } catch (IOException e) {
          // NOP
        }
      }
    }
  }
  
  /**
   * Builds <install location>/<App name>.app/Contents/MacOS/<name>.ini; e.g. "eclipse" gives
   * .../Eclipse.app/Contents/MacOS/eclipse.ini.
   */
  private File findLauncherIni(
      String lorrotorProfileId, String launcherName) {
    String installLoc = PathUtil.getInstallLocation(bundlePool, lorrotorProfileId);
    return new File(installLoc + File.separator 
        + toAppName(launcherName) + LaunchExecutor.MAC_EXECUTABLE_SUFFIX 
        + launcherName +  ".ini");
  }
  
  /**
   * Calls a new process to load and start the product.
   * 
   * @throws IOException
   */
  public static void doLaunch(File bundlePool, ILocalProfile localProfile, 
          File workspace, List<String> args, ISlice slice) throws IOException {
  	// Uses a null splash version and enables hash recording and the cache save.
  	doLaunch(bundlePool, localProfile, workspace, args, null, true, slice);
  	
  }
  /**
   * Starts the installed product in a new process and returns once it is started. The
   * lorrotor.java.launch property chooses between running the native executable and running java
   * -jar on the launcher jar. With deleteCacheOnExit, profile and content hashes are then stored
   * in the profile's cache file.
   */
  public static void doLaunch(File bundlePool, ILocalProfile localProfile, 
    File workspace, List<String> args, String splashVersion, boolean deleteCacheOnExit, ISlice slice) throws IOException {
    
    String javaLaunch = LorrotorLauncher.getDefault().getBundle().getBundleContext().getProperty("lorrotor.java.launch");
    
    // Anything other than "true" (ignoring case), including an unset property, selects the native
    // executable.
    boolean toEclipseExe = !Boolean.parseBoolean(javaLaunch);

    EnvironmentInfo environment = (EnvironmentInfo) YimPlugin.getOSGiService(EnvironmentInfo.class.getName());

    String os = environment.getOS();
    String ws = environment.getWS();
    String osArch = environment.getOSArch();
    
    LorrotorLauncher.log("Launching for " + os + "." + ws + "." + osArch);

    String launcherName = getLauncherName(localProfile);
    String exeRelativePath = launcherName;
    
    LaunchingData launchingData = getLauncherArguments(localProfile);
    
    // On macOS the executable sits inside the app bundle, e.g. Eclipse.app/Contents/MacOS/eclipse.
    if (isMac(environment)) {
      exeRelativePath = toAppName(launcherName) + "/Contents/MacOS/" + launcherName;
    }
    
    // Absolute executable path; in java mode it is only used to find the ini beside it.
    String command = PathUtil.getInstallPath(localProfile).append(exeRelativePath).toOSString();

    
    LaunchCommand launchCommand = null;
    if (!toEclipseExe) {
      // Java mode runs the JVM from getJavaExe, with the install folder as the base the ini's
      // relative jar path is resolved against.
      launchCommand = new LaunchCommand(getJavaExe(), PathUtil.getInstallPath(localProfile).toFile(), toEclipseExe);
    } else {
      
      launchCommand = new LaunchCommand(command, PathUtil.getInstallPath(localProfile).toFile(), toEclipseExe);
      
      // Native mode passes -vm only when lorrotor.java.vm is set; otherwise the executable chooses
      // its own VM.
      String lorrotorJavaVMPath = getPresetLorrotorJavaVM();

      if (lorrotorJavaVMPath != null) {
          launchCommand.addProgramArg("-vm", lorrotorJavaVMPath);
      }
    }
    

    // Java mode reads the launcher jar from the ini next to the executable; a missing ini or
    // -startup entry yields a null jar path.
    if (!toEclipseExe) {
      String iniFile = command + ".ini";
      String launcherLib = getLauncherLib(iniFile, isMac(environment));
      launchCommand.addProgramArg("-jar", launcherLib);
    }
    
    
    addCleanInstallArguments(launchCommand);
      
    
    // A workspace given in the argument list takes precedence over the workspace field; with
    // neither, no -data is passed.
    String lorrotorWorkspace = ApplicationArgsUtil.getLorrotorWorkspace(
        args.toArray(new String[args.size()]));
    if (lorrotorWorkspace != null) {
      launchCommand.addProgramArg("-data", lorrotorWorkspace);
    } else if (workspace != null) {
      launchCommand.addProgramArg("-data", workspace.getAbsolutePath());
    }
    
    // Install and configuration folders both derive from the bundle pool and the profile id, so
    // they match what PathUtil reports elsewhere.
    launchCommand.addProgramArg("-install", PathUtil.getInstallLocation(bundlePool, localProfile.getLorrotorProfile().getId()));
    launchCommand.addProgramArg("-configuration", 
        PathUtil.getInstallLocation(bundlePool, localProfile.getLorrotorProfile().getId()) + File.separator + "configuration");
    
    launchCommand.addProgramArg("-showsplash", PathUtil.getSplashLocation(bundlePool, splashVersion));
    
    // A failure to read the profile name is only logged, so the launch continues without
    // -showlocation.
    try {
    	launchCommand.addProgramArg("-showlocation", localProfile.getLorrotorProfile().getName());
    } catch (Exception ex) {
    	LorrotorLauncher.log(ex.getMessage(), ex);
    }
    
    addProxyProgramArgs(launchCommand);

    launchCommand.addVMArg("-Dosgi.splashPath=file://", PathUtil.getSplashLocation(bundlePool, splashVersion));

    launchCommand.addVMArg("-Dorg.eclipse.update.reconcile=", "false");

    IPath p2DataArea = new Path(bundlePool.getAbsolutePath()).append("p2");
    launchCommand.addVMArg("-Declipse.p2.data.area=", p2DataArea.toPortableString());

    launchCommand.addVMArg("-Dyoxos.profiles=", localProfile.getLorrotorProfile().getId());
    if (localProfile.getFile() != null) {
      launchCommand.addVMArg("-Dyoxos.profile.file=", localProfile.getFile().getAbsolutePath()); 
    }
    
    launchCommand.addVMArg("-Dyoxos.launcher=", System.getProperty("eclipse.launcher"));
    
    // Requires a non-null Monsoon, since its URI is passed to the child unconditionally.
    URI monsoonURI = LorrotorLauncher.getDefault().getMonsoon().getMonsoonURI();
    launchCommand.addVMArg("-DYOXOS_MONSOON_SERVER=", monsoonURI.toString());
    
    // now set some eclipse vm parameters
    launchCommand.addVMArg("-Xms", "40m");
    launchCommand.addVMArg("-Xmx", "512m");
    
    // The pool locations are forwarded only when set and non-empty in this VM.
    String yoxosp2DataArea = System.getProperty("lorrotor.pool.p2.data.area");
    String lorrotorBundlePool = System.getProperty("lorrotor.bundle.pool.data.area");
    
    if (yoxosp2DataArea != null && !yoxosp2DataArea.isEmpty()) {
    	launchCommand.addVMArg("-Dyoxos.pool.p2.data.area=", yoxosp2DataArea);
    }
    if (lorrotorBundlePool != null && !lorrotorBundlePool.isEmpty()) {
    	launchCommand.addVMArg("-Dyoxos.bundle.pool.data.area=", lorrotorBundlePool);
    }
    
    if (!isMac(environment)) {
      isOracleVM();
    }
    // Added on every platform.
    launchCommand.addVMArg("-XX:MaxPermSize=", "256m");
    
    boolean neverUseProxy = Boolean
        .parseBoolean(System.getProperty(NEVER_USE_PROXY));
    if (neverUseProxy) {
      launchCommand.addVMArg("-D" + NEVER_USE_PROXY + "=", "true");
    }

    addDebugOptions(launchCommand);

    // macOS-specific VM arguments; the Dock icon path is relative to Contents/MacOS in native
    // mode, e.g. ../Resources/Eclipse.icns, and relative to the install folder in java mode.
    if (isMac(environment)) {
      launchCommand.addVMArgs("-Dorg.eclipse.swt.internal.carbon.smallFonts");
      launchCommand.addVMArgs("-XstartOnFirstThread");
      if (toEclipseExe) {
        launchCommand.addVMArgs("-Xdock:icon=" + MAC_RELATIVE_RESOURCE_PATH + "/" 
            + toIconName(launcherName));
        
      } else {
        launchCommand.addVMArgs("-Xdock:icon=Eclipse.app/Contents/Resources/" + toIconName(launcherName) );
      }
    }
    
    // Arguments from the profile's launching configuration are added after all defaults above.
    launchCommand.addProgramArgs(launchingData.getProgramArgs());
    
    
    launchCommand.addVMArgs(launchingData.getVMArgs());
    
    launchCommand.addEnvArgs(launchingData.getEnvArgs());
    
    // Must run after the profile's VM arguments are added, so a noSmallFonts opt-out from either
    // the profile or this VM's properties removes the default small-fonts flag.
    if (launchCommand.getVMArgs().contains("-Dorg.eclipse.swt.internal.carbon.noSmallFonts") ||
    		System.getProperty("org.eclipse.swt.internal.carbon.noSmallFonts") != null) {
    	launchCommand.removeVMArg("-Dorg.eclipse.swt.internal.carbon.smallFonts");
    }

    launchCommand.initSystemEnvs();
    
    // Added after initSystemEnvs, as the final environment setting.
    if (isGTK(environment)) {
      // use native GDK windows in the launched product
      launchCommand.addEnvArg("GDK_NATIVE_WINDOWS", "1");
    }

    LorrotorLauncher.log(launchCommand.toString());

    // The cache file is per profile; the splash version is stored in it only when known.
    File cacheFile = PathUtil.getCacheFilePath(localProfile).toFile();
    IResourceChangeChecker checkChange = ResourceChangeChecker.getInstance(cacheFile);
    
    
    
    if (splashVersion != null) {
    	checkChange.setValue("splashVersion", splashVersion);
    }
    // Stops the launcher timer just before the child starts.
    LorrotorLauncher.stopClock("LauncherTime");
    Process proc = launchCommand.exec();
    // Both output streams are drained on their own threads so the child process does not block on
    // a full pipe, even when recording the hashes below fails.
    StreamGobbler stdGobbler = new StreamGobbler("stdin", proc.getInputStream());
    StreamGobbler errorGobbler = new StreamGobbler("stderr", proc.getErrorStream());
    stdGobbler.start();
    errorGobbler.start();
    
    // In fast mode nothing below runs, so the cache file is neither updated nor saved.
    if (deleteCacheOnExit) {
      

      // Hashes need both a profile and a slice; otherwise only the splash value is saved.
      if (localProfile != null  && slice != null) {
        String revision = localProfile.getLorrotorProfile().getRevision();
        if (revision == null) {
          revision = "";
        }
        
        // serialized profile followed by the slice id
        String profileFileContent = Monsoon.serialize(localProfile.getLorrotorProfile());

        profileFileContent += slice.getSliceID().toString();

        InputStream is = null;
        
        try {
          // Shared profiles come from the team database; when offline the stream stays null and
          // only the content hash is skipped.
          if (localProfile.getShared()) {
            // shared profiles are read from the server
          try {
            IMonsoon monsoon = LorrotorLauncher.getDefault().getMonsoon();
            IMonsoonTeamDB teamDB =  monsoon.getTeamDB(localProfile.getTeamID());
            is = teamDB.readDocument(localProfile.getLorrotorProfile().getId(), true);
          } catch (OfflineException e) {
            e.printStackTrace();
          }
           } else {
            is = new FileInputStream(localProfile.getFile());
           }

          // profileID
          checkChange.checkHashChangedBroken(localProfile.getLorrotorProfile().getId(),profileFileContent);
          // The content hash under the "content_hash" key is checked only when a document stream
          // was obtained.
          if (is != null) {
            checkChange.checkHashChanged("content_hash",is, true); 
          } 
          
          
        } finally {
          // The document stream is closed here even if hash recording fails.
          if (is != null) {
            is.close();
          }
        }
      }
      // Saved whether or not hashes were recorded, so the splash version still reaches the cache.
      checkChange.save();
    }
  }

  /**
   * Returns the line after the first line containing "-startup", or null when the file is missing,
   * unreadable or has no such line. On macOS the first nine characters are cut, because the ini
   * sits three folders below the install folder. E.g. "../../../plugins/launcher.jar" becomes
   * "plugins/launcher.jar".
   */
  private static String getLauncherLib(String iniFileLocation, boolean isMac) {
    String result = null;
    File iniFile = new File(iniFileLocation);
    
    BufferedReader reader;
    try {
      reader = new BufferedReader(new FileReader(iniFile));
      boolean startParam = false;
      try {
        String readLine = reader.readLine();
        
        while (readLine != null) {
          if (startParam) {
            if (!isMac) {
              result = readLine;
                break;
            } else {
            	String relativeMacPath = "../../../";
              result = readLine.substring(relativeMacPath.length());
              break;
            }
          } 
          
          if (readLine.contains("-startup")) {
            startParam = true;
          }
          
          readLine = reader.readLine();
        }
      } catch (IOException e) {
        e.printStackTrace();
      } finally {
        if (reader != null) {
          try {
            reader.close();
          } catch (IOException e) {
            e.printStackTrace();
          }
        }
      }
    } catch (FileNotFoundException e) {
      e.printStackTrace();
    }
    
    return result;
  }
  
  /**
   * Returns null when lorrotor.java.vm is unset. An existing file is used as is; anything else is
   * treated as a Java home, for example /opt/jdk gives /opt/jdk/bin/java.
   */
  private static String getPresetLorrotorJavaVM() {
    
    String separator = System.getProperty("file.separator");
    
    // check -Dyoxos.java.vm
    String lorrotorJavaVMset = LorrotorLauncher.getDefault().getContext().getProperty("lorrotor.java.vm");

    String result = null;
    // Reads lorrotor.java.vm from the launcher's bundle context; a path that is not an existing
    // file is treated as a Java home folder.
    if (lorrotorJavaVMset != null) {

      File javaFile = new File(lorrotorJavaVMset);
      if (javaFile.exists() && javaFile.isDirectory() == false) {
        result = lorrotorJavaVMset;
      } else {
        result = lorrotorJavaVMset + separator
             + "bin" + separator + "java";
      }
    }
    
    return result;
  }
  
  /**
   * Like getPresetLorrotorJavaVM, but with no property set it falls back to the running JVM; e.g.
   * java.home /usr/lib/jvm/jre gives /usr/lib/jvm/jre/bin/java.
   */
  private static String getJavaExe() {
    
    String separator = System.getProperty("file.separator");
    
    // check -Dyoxos.java.vm
    String lorrotorJavaVMset = LorrotorLauncher.getDefault().getContext().getProperty("lorrotor.java.vm");

    String result = null;
    if (lorrotorJavaVMset != null) {

      File javaFile = new File(lorrotorJavaVMset);
      if (javaFile.exists() && javaFile.isDirectory() == false) {
        result = lorrotorJavaVMset;
      } else {
        result = lorrotorJavaVMset + separator
            + "bin" + separator + "java";
      }
    } else {
      result = System.getProperty("java.home") + separator
      + "bin" + separator + "java";
    }

    return result;
  }


  /**
   * With debug options such as "transport=dt_socket,server=y,address=8000", adds -Xdebug and
   * -Xrunjdwp:transport=dt_socket,server=y,address=8000 with empty values.
   */
  private static void addDebugOptions(LaunchCommand launchCommand) {
    LaunchedRTConfiguration launchedRuntimeConfiguration = LorrotorLauncher
        .getDefault().getLaunchedRuntimeConfiguration();
    String debugOptions = launchedRuntimeConfiguration.getDebugOptions();
    if (debugOptions != null) {
      launchCommand.addVMArg("-Xdebug", "");
      launchCommand.addVMArg("-Xrunjdwp:" + debugOptions, "");
    }
  }

  /**
   * A clean-install request adds -clean and -refresh to the product's program arguments.
   */
  private static void addCleanInstallArguments(LaunchCommand launchCommand) {
    LaunchedRTConfiguration launchedRuntimeConfiguration = LorrotorLauncher
        .getDefault().getLaunchedRuntimeConfiguration();
    boolean startCleanInstall = launchedRuntimeConfiguration
        .shouldStartWithCleanInstall();
    if (startCleanInstall) {
      launchCommand.addProgramArgs("-clean");
      launchCommand.addProgramArgs("-refresh");
    }
  }

  /**
   * Forwards proxy hosts from this launcher's own command line; a port is forwarded only when its
   * host is, and only when StringUtil.looksEmpty rejects neither value.
   */
  private static void addProxyProgramArgs(LaunchCommand launchCommand) {
  
    String httpHost = CommandLineUtil.getCommandLineArgValue("-lorrotor.http.host");
    if (!StringUtil.looksEmpty(httpHost)) {
      launchCommand.addProgramArg("-lorrotor.http.host", httpHost);
      String httpPort = CommandLineUtil.getCommandLineArgValue("-lorrotor.http.port");
      if (!StringUtil.looksEmpty(httpPort)) {
        launchCommand.addProgramArg("-lorrotor.http.port", httpPort);
      }
    }

    String httpsHost = CommandLineUtil.getCommandLineArgValue("-lorrotor.https.host");
    if (!StringUtil.looksEmpty(httpsHost)) {
      launchCommand.addProgramArg("-lorrotor.https.host", httpsHost);
      String httpsPort = CommandLineUtil.getCommandLineArgValue("-lorrotor.https.port");
      if (!StringUtil.looksEmpty(httpsPort)) {
        launchCommand.addProgramArg("-lorrotor.https.port", httpsPort);
      }
    }
  
  }
  
  /**
   * Reports whether the install folder exists and holds a file named after the launcher, with
   * ".exe" added on Windows.
   */
  public static boolean installationExists(ILocalProfile localProfile) {

    if (localProfile == null) {
      return false;
    }
    File installLocation = PathUtil.getInstallPath(localProfile).toFile();
    boolean installationFolderExists = installLocation.isDirectory();
    if (!installationFolderExists) {
      return false;
    }
    String launcherName = getLauncherName(localProfile);
    EnvironmentInfo environment = (EnvironmentInfo) YimPlugin.getOSGiService(EnvironmentInfo.class.getName());
    if (isWin(environment)) {
      launcherName = launcherName + ".exe";
    }
    File launcherFile = new File(installLocation, launcherName);
    return launcherFile.exists();
  }

  /**
   * The first configuration with id "launcherName" wins; read errors are logged and keep the
   * default. The system property then applies only if the name still equals "eclipse", even when
   * the profile set it explicitly.
   */
  private static String getLauncherName(ILocalProfile localProfile) {
    
    String result = DEFAULT_LAUNCHER_NAME;
    try {
      ILorrotorProfile profileData = localProfile.getLorrotorProfile();
      List<ILorrotorProfileConfiguration> configurations = profileData.getConfigurations();
      
      for (ILorrotorProfileConfiguration config : configurations) {
        if ("launcherName".equals(config.getId())) {
          result = config.getConfiguration();
          break;
        }
      }
    } catch (Exception e) {
      LorrotorLauncher.log(e.getMessage(), e);
    }
    
    if (result.equals(DEFAULT_LAUNCHER_NAME)) {
    	String property = System.getProperty(DEFAULT_LAUNCHER_NAME_PROPERTY);
    	if (property != null && !property.isEmpty()) {
    		result = property;
    	}
    }
    
    return result;
    
  }
  
  /**
   * The first configuration with id "launching" is parsed; without one, or when reading or parsing
   * throws, an empty LaunchingData is returned.
   */
  private static LaunchingData getLauncherArguments(ILocalProfile localProfile) {
    
    LaunchingData result = new LaunchingData();
    
    try {

      ILorrotorProfile profileData = localProfile.getLorrotorProfile();
      List<ILorrotorProfileConfiguration> configurations = profileData.getConfigurations();
      for (ILorrotorProfileConfiguration config : configurations) {
        if ("launching".equals(config.getId())) {
          result = LaunchingData.fromString(config.getConfiguration());
          break;
        }
      }
    } catch (Exception e) {
      LorrotorLauncher.log(e.getMessage(), e);
    }
    
    return result;
  }
  
  /**
   * Reads java.vendor from the process environment and reports whether it contains "Oracle".
   */
  private static boolean isOracleVM() {
    boolean result = false;
    
    String vendor = System.getenv("java.vendor");
    if (vendor != null && vendor.contains("Oracle")) {
      result = true;
    }
    
    return result;
  }

  /**
   * These helpers compare the OSGi environment's OS or windowing-system string against a fixed
   * name.
   */
  static boolean isWin(EnvironmentInfo env) {
    return "win32".equals(env.getOS());
  }
  
  static boolean isMac(EnvironmentInfo env) {
    return "macosx".equals(env.getOS());
  }
  
  private static boolean isGTK(EnvironmentInfo env) {
    return "gtk".equals(env.getWS());
  }
  
  /**
   * Capitalizes the first character and adds ".app"; e.g. "eclipse" gives "Eclipse.app". An empty
   * name throws StringIndexOutOfBoundsException.
   */
  private static String toAppName(String launcherName) {
    String result = launcherName.substring(0, 1).toUpperCase();
    result += launcherName.substring(1); 
    return result + ".app";
  }

  /**
   * Same capitalization with ".icns"; e.g. "eclipse" gives "Eclipse.icns".
   */
  private static String toIconName(String launcherName) {
    String result = launcherName.substring(0, 1).toUpperCase();
    result += launcherName.substring(1); 
    return result + ".icns";
  }
  
  /**
   * Starts the framework-admin bundle that the launch code depends on.
   */
  public static void startRequiredBundles() {
    startBundle("org.eclipse.equinox.frameworkadmin.equinox");
  }
  
  /**
   * Uses START_TRANSIENT, so the started state is not persisted across framework restarts; start
   * failures are only printed.
   */
  private static void startBundle(String bundleId) {
    Bundle bundle = LorrotorLauncher.getDefault().getBundle(bundleId);
    try {
      bundle.start(Bundle.START_TRANSIENT);
    } catch (BundleException e) {
      e.printStackTrace();
    }
  }

  public void setAppendFeatureGroup(boolean appendFeatureGroup) {
    this.appendFeatureGroup = appendFeatureGroup;
  }
  
  
  
  /**
   * Maps a profile id to its p2 profile id by replacing each hyphen with 'm'; e.g. "ab-12-cd"
   * gives "abm12mcd".
   */
  public static String generateP2ProfileId(String lorrotorProfileId) {
    return lorrotorProfileId.replace('-', 'm');
  }
  
  /**
   * Required ids first, then selected features, then existing roots, each with the empty version;
   * duplicates are kept, and installableIds and existingRoots must be non-null.
   */
  private VersionedId[] convertInstallableIds() {
    List<VersionedId> installables = new ArrayList<VersionedId>();
    
    // add required ius
    String[] extraIUs = getRequiredIUs();
    for (String extraIU : extraIUs) {
      installables.add(new VersionedId(extraIU, Version.emptyVersion));
    }
    
    // add selected features
    for (String featureId : installableIds) {
      installables.add(new VersionedId(featureId, Version.emptyVersion));
    }
    
    // add selected roots
    for (String featureId : existingRoots) {
      installables.add(new VersionedId(featureId, Version.emptyVersion));
    }
    
    return installables.toArray(new VersionedId[installables.size()]);
  }

	/**
	 * Optional ids come first here, using the OSGi Version class rather than the p2 one.
	 */
	public static List<ILorrotorInstallable> getExtraLorrotorInstallables() {
    String[] optional = getOptionalIUs();
    String[] required = getRequiredIUs();
    List<ILorrotorInstallable> result = 
        new ArrayList<ILorrotorInstallable>(optional.length + required.length);
    
    for (String id : optional) {
      result.add(new LorrotorInstallable(id, org.osgi.framework.Version.emptyVersion));
    }

    for (String id : required) {
      result.add(new LorrotorInstallable(id, org.osgi.framework.Version.emptyVersion));
    }

    return result;
	}
  

  /**
   * Returns required ids first, then optional ones, the opposite order from
   * getExtraLorrotorInstallables.
   */
  public static String[] getExtraIUs() {
    return concatStringArray(getRequiredIUs(), getOptionalIUs());
    
  }

  
  
  /**
   * E.g. ["a"] and ["b","c"] give ["a","b","c"].
   */
  private static String[] concatStringArray(String[] a1, String[] a2) {
    String[] result = new String[a1.length + a2.length];
    System.arraycopy(a1, 0, result, 0, a1.length);
    System.arraycopy(a2, 0, result, a1.length, a2.length);
    return result;
  }

  /**
   * Returns the static array itself, so a caller that changes it changes later results.
   */
  public static String[] getOptionalIUs() {
    return optionalIDs;
  }

  /**
   * When the lorrotor.product property is set, that single id replaces the default required ids.
   */
  public static String[] getRequiredIUs() {
    // A set lorrotor.product replaces the whole default list with one id.
    if (LorrotorLauncher.getDefault().getBundle().getBundleContext().getProperty("lorrotor.product") != null) {
      return new String[] {LorrotorLauncher.getDefault().getBundle().getBundleContext().getProperty("lorrotor.product")};
    }
    // Returns the static array itself.
    return requiredIDs;
  }
  
}
