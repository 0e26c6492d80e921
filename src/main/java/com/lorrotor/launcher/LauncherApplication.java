/*
 * Starts a profile installation as the Equinox application entry point. start creates the SWT
 * display and an OpenDocument listener, then fills args from the command line. It sets up proxy
 * settings, the error reporter and a p2 agent on the shared data area, and on macOS waits briefly
 * for a profile path to arrive as an opened document. It then settles the server address in the
 * LORROTOR_MONSOON_SERVER system property and may self-update the launcher and exit for a restart.
 * Finally it either launches an existing installation directly or provisions one through a
 * LocalProfileHelper on a background thread while the UI thread pumps events. The args list is
 * state shared by the listener, the flag checks, slice selection, helper creation and the restart
 * arguments, and the protected handle methods are hooks with simple defaults that a subclass can
 * override.
 */
package com.lorrotor.launcher;

import com.lorrotor.client.common.util.BundlePoolLocation;
import com.lorrotor.client.common.util.IInstallChangeCheck;
import com.lorrotor.client.common.util.IResourceChangeChecker;
import com.lorrotor.client.common.util.InstallChangeCheck;
import com.lorrotor.client.common.util.ResourceChangeChecker;
import com.lorrotor.launcher.internal.LaunchExecutor;
import com.lorrotor.launcher.internal.LicenseHandler;
import com.lorrotor.launcher.internal.Lorrotor6Utils;
import com.lorrotor.launcher.internal.util.ApplicationArgsUtil;
import com.lorrotor.launcher.internal.util.PathUtil;
import com.lorrotor.launcher.internal.util.SplashManagerUtil;
import com.lorrotor.launcher.ui.ErrorReporter;
import com.lorrotor.launcher.ui.IErrorReporter;
import com.lorrotor.launcher.ui.ILicenseHandler;
import com.lorrotor.launcher.ui.LocalProfileHelper;
import com.lorrotor.lib.Joiner;
import com.lorrotor.lib.net.ProxyUtil;
import com.lorrotor.model.ILocalProfile;
import com.lorrotor.model.ISlice;
import com.lorrotor.model.ILorrotorConfiguration;
import com.lorrotor.model.ILorrotorInstallable;
import com.lorrotor.model.ILorrotorProfile;
import com.lorrotor.model.persistence.IMonsoon;
import com.lorrotor.model.persistence.IMonsoonTeamDB;
import com.lorrotor.model.persistence.Monsoon;
import com.lorrotor.model.persistence.OfflineException;
import com.lorrotor.yim.core.install.p2.Activator;
import com.lorrotor.yim.core.install.p2.P2AgentFactory;
import com.lorrotor.yim.core.install.p2.P2CacheRemover;
import com.lorrotor.yim.core.util.PlatformUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.internal.net.ProxySelector;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.eclipse.equinox.p2.core.IProvisioningAgent;
import org.eclipse.equinox.p2.core.ProvisionException;
import org.eclipse.equinox.p2.core.UIServices;
import org.eclipse.equinox.p2.engine.IEngine;
import org.eclipse.equinox.p2.engine.IProfile;
import org.eclipse.equinox.p2.engine.IProfileRegistry;
import org.eclipse.equinox.p2.engine.IProvisioningPlan;
import org.eclipse.equinox.p2.engine.ProvisioningContext;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.operations.ProvisioningJob;
import org.eclipse.equinox.p2.operations.ProvisioningSession;
import org.eclipse.equinox.p2.operations.UpdateOperation;
import org.eclipse.equinox.p2.planner.IPlanner;
import org.eclipse.equinox.p2.planner.IProfileChangeRequest;
import org.eclipse.equinox.p2.query.QueryUtil;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.DeviceData;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleException;

/**
 * Main Launcher Application
 */
public class LauncherApplication implements IApplication {

    /**
     * Result code that start treats, together with UNKNOWN_EXCEPTION, as failed provisioning,
     * answered by a fallback launch of an existing installation or by an error message.
     */
    public static int INSTALLATION_FAILED = -1;

    /**
     * Negative like INSTALLATION_FAILED, so neither can equal EXIT_OK, whose value is the integer
     * 0.
     */
    public static int UNKNOWN_EXCEPTION = -2;

    /**
     * Used in launch error messages when the server configuration has no feedback URI, gives an
     * empty one, or cannot be read because the client is offline.
     */
    public static final String OFFLINE_FEEDBACK_LOCATION = "http://launcher-vendor.example/feedback"; //$NON-NLS-1$

    /**
     * Opened in the system browser by openLorrotorHomepage through the open command.
     */
    public static final String MAC_SELFUPDATE_URL = "http://www.launcher-vendor.example/update";

    /**
     * Handles SWT OpenDocument events, through which macOS delivers files opened from the desktop.
     * Until start closes the window, the first event that names a valid profile adds its path to
     * args. Events after that go to handleOpenProfilePostLaunch.
     */
    private final class OpenDocListener implements Listener {

        /**
         * Stays true until one path has been accepted or start calls setAcceptArguments(false)
         * after its wait loop.
         */
        private boolean acceptArguments = true;

        public void handleEvent(Event event) {
            LorrotorLauncher.log("OpenDoc event received: " + event.text); //$NON-NLS-1$
            List<String> candidate = new ArrayList<String>();
            candidate.add(event.text);
            // Wraps the single path in a list so that the validation used for the command line
            // also decides whether this file is a profile. Null means it is not one.
            IPath found = ApplicationArgsUtil.findValidProfilePath(candidate);
            if (found == null) {
                LorrotorLauncher.log("Could not open file '" + event.text //$NON-NLS-1$
                        + "'. No Lorrotor profile identifiable.");
                return;
            }
            if (this.acceptArguments) {
                // Cleared before the add, so at most one opened document is ever appended to args.
                this.acceptArguments = false;
                LauncherApplication.this.args.add(found.toFile().getPath());
                // Makes a successful self-update on macOS end with a message asking the user to
                // restart the profile, instead of returning EXIT_RESTART.
                pathByOpenDoc = true;
            } else {
                handleOpenProfilePostLaunch(found.toFile());
            }
        }

        public void setAcceptArguments(boolean value) {
            this.acceptArguments = value;
        }
    }

    /**
     * Created by initializeErrorReportingUI. ensureConfiguration,
     * launchExistingInstallationOffline and slice or profile resolution report through it, so it
     * must be set before any of them run.
     */
    protected IErrorReporter errorReporter;

    private OpenDocListener openDocListener;

    /**
     * Command line arguments plus at most one path taken from an OpenDocument event.
     */
    private List<String> args = new ArrayList<String>();

    /**
     * Agent for the launcher's own installation. It is set only when a self-update is attempted.
     */
    private IProvisioningAgent selfAgent;

    /**
     * Agent rooted at the shared p2 data area. It is handed to the provisioning helper and used by
     * checkProfileChanged to find the p2 profile on the useLorrotor6 path.
     */
    private IProvisioningAgent managingAgent;

    /**
     * Set only by OpenDocListener when it adds a path to args.
     */
    boolean pathByOpenDoc = false;

    /**
     * Returns EXIT_OK, EXIT_RESTART or the code from handleProvisionAndLaunch or handleLaunchYim.
     * The order of the early steps matters: the display and listener must exist before events are
     * pumped, args must be filled before the profile path is sought, and the managing agent must
     * exist before checkProfileChanged uses it.
     */
    public Object start(IApplicationContext context) throws Exception {
        System.out.println("Starting Launcher: " + LorrotorLauncher.getDefault().getLauncherVersion()); //$NON-NLS-1$
        LorrotorLauncher.startClock();

        // Creating the display and listener before anything else lets an OpenDocument event sent
        // at startup reach args.
        this.processOpenDocEvent();

        LorrotorLauncher.log("Lorrotor Launcher Version: " //$NON-NLS-1$
                + LorrotorLauncher.getDefault().getLauncherVersion());

        // Flags such as -clean, -clear, -debug and -experimental are read from args later, so args
        // must be filled here.
        this.processCommandline(context);
        this.initializeProxySupport();
        this.startEquinoxBundles();

        /*
         * Always initialize UI first to get nice error messages
         */
        this.initializeErrorReportingUI();

        // When this is null, ensureConfiguration shows an error and throws
        // IllegalArgumentException, so start ends before any agent is created.
        URI lorrotorLauncherp2DataArea = Activator.getDefault().getLorrotorLauncherp2DataArea();

        /*
         * Make sure all configuration is available
         */
        this.ensureConfiguration("lorrotor.pool.p2.data.area", lorrotorLauncherp2DataArea); //$NON-NLS-1$

        this.setupManagingAgent(lorrotorLauncherp2DataArea);

        // On OSX the profile path may arrive later through an OpenDocument event.
        IPath profile = ApplicationArgsUtil.findValidProfilePath(this.args);
        // On macOS up to 30 tries are made, each pumping one UI event and sleeping 50 ms, so the
        // wait is at least 1.5 seconds when no path arrives. On other platforms the loop is
        // skipped.
        int tries = 1;
        while (profile == null && "macosx".equals(Platform.getOS()) && tries <= 30) { //$NON-NLS-1$
            Display.getCurrent().readAndDispatch();
            Thread.sleep(50);
            profile = ApplicationArgsUtil.findValidProfilePath(this.args);
            tries++;
        }
        // From here on, late OpenDocument events go to handleOpenProfilePostLaunch instead of
        // args.
        this.openDocListener.setAcceptArguments(false);

        // A MONSOON_URI in the profile file overrides any LORROTOR_MONSOON_SERVER already set.
        // selectMonsoonServer is asked only when the property is still unset, and start exits
        // quietly with EXIT_OK when no server is known after both.
        if (profile != null) {
            String monsoonURI = this.lookupMonsoonURI(profile);
            if (monsoonURI != null) {
                System.setProperty("LORROTOR_MONSOON_SERVER", monsoonURI);
            }
        }

        if (System.getProperty("LORROTOR_MONSOON_SERVER") == null) {
            String monsoonServer = this.selectMonsoonServer();
            if (monsoonServer != null) {
                System.setProperty("LORROTOR_MONSOON_SERVER", monsoonServer);
            }
        }

        if (System.getProperty("LORROTOR_MONSOON_SERVER") == null) {
            return IApplication.EXIT_OK;
        }

        IMonsoon monsoon = LorrotorLauncher.getDefault().getMonsoon();
        // The connection state fixed here decides whether the login check, the self-update and the
        // cache check run at all, and which launch branch is taken.
        boolean connected = monsoon.ping();

        ILocalProfile localProfile = null;
        LocalProfileHelper helper = null;

        // The first lookup passes showError false, so it shows no dialogs before the self-update
        // check. The lookup after login repeats it and shows errors only when connected.
        localProfile = this.determineLocalProfile(monsoon, profile, connected, false);

        /*
         * Check if the Launcher needs to be update. This will restart the launcher.
         */
        if (this.selfUpdateLauncher(connected, monsoon)) {
            // Stores the joined args in eclipse.exitdata, so the restarted launcher gets the same
            // arguments.
            this.setupRestartArguments(context);

            // On macOS, when the profile came through an OpenDocument event, the user is asked to
            // restart the profile and start returns EXIT_OK. In every other case it returns
            // EXIT_RESTART.
            if (pathByOpenDoc && "macosx".equals(Platform.getOS())) {
                MessageBox messageBox = new MessageBox(getShell(Display.getDefault()));
                messageBox.setText("Lorrotor Launcher");
                messageBox
                        .setMessage("The Lorrotor Launcher has been successfully updated. Please dismiss this dialog and restart your Lorrotor Profile.");
                messageBox.open();
                return IApplication.EXIT_OK;
            } else {
                return IApplication.EXIT_RESTART;
            }
        }
        
        LorrotorLauncher.stopClock("Pre Login:");

        /*
         * Check if we are logged in
         */
        if (connected) {
            // The base hook always returns true. When an override returns false, start ends with
            // EXIT_OK before any launch.
            if (!this.handleCheckUserLogin(monsoon.getConfiguration(), localProfile)) {
                return IApplication.EXIT_OK;
            }
        }
        
        LorrotorLauncher.stopClock("Post Login:");

        // The showError argument equals connected, so profile errors are shown only when the
        // server can be reached.
        localProfile = this.determineLocalProfile(monsoon, profile, connected, connected);
        // Records the -clean flag and the -debug options for the runtime that is about to be
        // launched.
        LorrotorLauncher.getDefault().getLaunchedRuntimeConfiguration()
                .setShouldStartWithCleanInstall(this.hasCleanInstallationFlag());
        LorrotorLauncher.getDefault().getLaunchedRuntimeConfiguration().setDebugOptions(this.getDebugOptions());

        if (localProfile != null) {

            /*
             * If the "clear" option was specified, clear the metadata cache and the profile's
             * cache file
             */
            if (this.hasClearCacheFlag()) {
                // Runs before installExists and checkUnchanged, so the cache check reads a profile
                // cache file that has just been deleted.
                this.clearCache(localProfile);
            }

            // isCached can be true only when connected, because checkUnchanged returns false when
            // offline.
            boolean installExists = this.installExists(localProfile);
            boolean isCached = this.checkUnchanged(localProfile, monsoon, connected);
            String splashVersion = this.getSplashVersion(localProfile);

            // Cached and connected, or installed but offline: launch directly. Not installed and
            // offline: explain why and stop. Otherwise, connected with a changed or missing
            // installation: pick a slice and build a helper to provision.
            if (isCached || (installExists && !connected)) {
                this.launchExistingInstallationOffline(localProfile, installExists, connected,
                        splashVersion);
                return IApplication.EXIT_OK;
            } else if (!installExists && !connected) {
                MessageBox messageBox = new MessageBox(getShell(Display.getDefault()));
                messageBox.setText("Lorrotor Launcher");
                messageBox
                        .setMessage("The selected Lorrotor profile was never started before. An internet connection is required to start profiles the first time.\n\nA Lorrotor profile is a description of components that make up your application. On the first start-up the actual components are downloaded from the internet.");
                messageBox.open();
                return IApplication.EXIT_OK;
            } else {
                ISlice slice = this.selectSliceToUse(localProfile, monsoon);
                helper = this.handleGetWizardHelper(this.managingAgent, localProfile, monsoon, this.args,
                        slice);
            }
        } else if (this.hasClearCacheFlag()) {
            // With no profile, the -clear flag still empties the metadata cache.
            P2CacheRemover.clearMetadataCache();
        }

        // helper is non-null only when provisioning is needed. With no local profile, start falls
        // through to handleLaunchYim.
        if (helper != null) {
            Shell shell = this.getShell(Display.getDefault());
            File workspace = this.handleGetWorkspace(localProfile);
            LorrotorLauncher.stopClock("Launcing wizard");

            int result = this.handleProvisionAndLaunch(helper, shell, workspace);
            // The base handleProvisionAndLaunch always returns EXIT_OK, so the fallback below runs
            // only for overrides that return INSTALLATION_FAILED or UNKNOWN_EXCEPTION. Any other
            // code is returned unchanged.
            if (result == EXIT_OK.intValue()) {
                return result;
            } else if (result == LauncherApplication.INSTALLATION_FAILED
                    || result == LauncherApplication.UNKNOWN_EXCEPTION) {
                // The connection is checked again because it may have changed while provisioning
                // ran.
                boolean stillConnected = monsoon.ping();
                boolean installExists = LaunchExecutor.installationExists(localProfile);
                String splashVersion = this.getSplashVersion(localProfile);

                // An installation that exists is launched without the server, whatever the
                // connection state.
                if (installExists) {
                    this.launchExistingInstallationOffline(localProfile, installExists, false, splashVersion);
                    return IApplication.EXIT_OK;
                } else if (!stillConnected) {
                    MessageBox messageBox = new MessageBox(getShell(Display.getDefault()));
                    messageBox.setText("Lorrotor Launcher");
                    messageBox
                            .setMessage("The selected Lorrotor profile was never started before. An internet connection is required to start profiles the first time.\n\nA Lorrotor profile is a description of components that make up your application. On the first start-up the actual components are downloaded from the internet.");
                    messageBox.open();
                } else {
                    // The server's feedback URI replaces the default only when it is non-empty. An
                    // OfflineException keeps the default.
                    String feedbackLocation = OFFLINE_FEEDBACK_LOCATION;
                    try {
                        if (monsoon != null && monsoon.getConfiguration().getFeedbackURI() != null) {
                            String feedbackText = monsoon.getConfiguration().getFeedbackURI()
                                    .toString();
                            if (feedbackText != null && feedbackText.length() > 0) {
                                feedbackLocation = feedbackText;
                            }
                        }
                    } catch (OfflineException ex) {
                        // just use default FeedBackLocation
                    }
                    ErrorReporter reporter = new ErrorReporter();
                    reporter.showError("Could not launch installation.\n\n" + "Please notify us at "
                            + feedbackLocation + " with the profile you were trying to start.");
                }
            }
            // A failure code is returned to the platform even when the fallback launch succeeded.
            return result;
        } else {
            // The display is disposed after handleLaunchYim returns or throws. In start this is
            // the only path that disposes it.
            Display display = Display.getDefault();
            try {
                return this.handleLaunchYim(display);
            } finally {
                if (display != null && !display.isDisposed()) {
                    display.dispose();
                }
            }
        }
    }

    /**
     * Uses the first argument that starts with -debug. For example, -debug:address=5005 yields
     * address=5005, while a bare -debug, an empty -debug: or a prefix such as -debugX yields the
     * default socket options on port 1044. Returns null when no argument matches.
     */
    private String getDebugOptions() {
        for (String arg : this.args) {
            if (!arg.startsWith("-debug"))
                continue;
            if (arg.startsWith("-debug:")) {
                String debugArgs = arg.substring("-debug:".length());
                if (debugArgs.isEmpty())
                    debugArgs = "transport=dt_socket,server=y,suspend=n,address=1044";
                return debugArgs;
            }
            return "transport=dt_socket,server=y,suspend=n,address=1044";
        }
        return null;
    }

    /**
     * Hook asked only when no server property is set. The base version returns null, which makes
     * start exit with EXIT_OK.
     */
    protected String selectMonsoonServer() {
        return null;
    }

    /**
     * Returns the first quoted value on a line containing MONSOON_URI. For example, the line
     * "MONSOON_URI": "srv", is trimmed, loses its trailing comma, is cut after its first colon and
     * trimmed again to "srv", and srv is returned. Matching lines with unquoted values are skipped
     * and the scan goes on. Returns null when no line qualifies or when reading fails, after
     * printing the stack trace.
     */
    private String lookupMonsoonURI(IPath profile) {
        File file = profile.toFile();
        FileReader reader = null;
        try {
            reader = new FileReader(file);
            BufferedReader bufferedReader = new BufferedReader(reader);
            // The entry's line and its value are trimmed, so spaces around either are allowed.
            String line = bufferedReader.readLine();
            while (line != null) {
                if (line.contains("MONSOON_URI")) {
                    line = line.trim();
                    // When the line has no colon the index is -1, so the value becomes the whole
                    // line, which cannot be quoted at both ends unless the whole line is, and is
                    // then skipped.
                    int colonIndex = line.indexOf(':');
                    if (line.endsWith(",")) //$NON-NLS-1$
                    {
                        line = line.substring(0, line.length() - 1);
                    }
                    String value = line.substring(colonIndex + 1, line.length()).trim();
                    if (value.startsWith("\"") && value.endsWith("\"")) //$NON-NLS-1$ //$NON-NLS-2$
                    {
                        return value.substring(1, value.length() - 1);
                    }
                }
                line = bufferedReader.readLine();
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    // ignore
                }
            }
        }
        return null;
    }

    /**
     * Provisions and launches the given profile with no cache or offline checks: a slice is chosen
     * and a helper is always built. Returns 0 for a null profile, otherwise the result of
     * handleProvisionAndLaunch.
     */
    public Integer launchLocalProfile(ILocalProfile localProfile) {
        if (localProfile != null) {
            IMonsoon monsoon = LorrotorLauncher.getDefault().getMonsoon();

            Shell shell = this.getShell(Display.getDefault());
            File workspace = this.handleGetWorkspace(localProfile);
            LorrotorLauncher.stopClock("Launcing wizard");

            ISlice slice = this.selectSliceToUse(localProfile, monsoon);

            LocalProfileHelper helper = this.handleGetWizardHelper(this.managingAgent, localProfile, monsoon,
                    this.args, slice);
            return this.handleProvisionAndLaunch(helper, shell, workspace);
        }
        return 0;
    }

    /**
     * Removes the listener only while the display is alive, since a disposed display cannot take
     * the call.
     */
    public void stop() {
        Display display = Display.getDefault();
        if (display != null && !display.isDisposed()) {
            display.removeListener(SWT.OpenDocument, this.openDocListener);
        }
    }

    /**
     * Creates a new application-modal shell on each call. Dialogs, the error reporter and the
     * splash are each parented to their own shell.
     */
    protected Shell getShell(Display display) {
        return new Shell(display, SWT.DIALOG_TRIM | SWT.MIN | SWT.RESIZE | SWT.APPLICATION_MODAL);
    }

    /**
     * Hook called only when connected. The base version allows every user.
     */
    protected boolean handleCheckUserLogin(ILorrotorConfiguration config, ILocalProfile localProfile) {
        return true;
    }

    protected ILicenseHandler handleGetLicenseHandler() {
        return new LicenseHandler();
    }

    /**
     * Hook for the provisioning helper. The helper keeps the args list given here, and may also
     * read the chosen slice and the managing agent.
     */
    @SuppressWarnings("static-method")
    protected LocalProfileHelper handleGetWizardHelper(IProvisioningAgent agent,
            ILocalProfile localProfile, IMonsoon monsoon, List<String> args, ISlice slice) {
        return new LocalProfileHelper(agent, localProfile, monsoon, args, slice);
    }

    /**
     * The base version gives no workspace, so null is passed on to the helper and to
     * LaunchExecutor.doLaunch.
     */
    protected File handleGetWorkspace(ILocalProfile localProfile) {
        return null;
    }

    /**
     * Runs when no local profile was found. The base version does nothing and returns EXIT_OK.
     */
    protected Integer handleLaunchYim(Display display) {
        return IApplication.EXIT_OK;
    }

    /**
     * Receives profiles opened through OpenDocument after start has stopped taking arguments. The
     * base version ignores them.
     */
    protected void handleOpenProfilePostLaunch(File file) {
    }

    /**
     * Sets lorrotor.skip.license, opens the splash shell, then runs update calculation and the
     * launch runnable on a new thread while this thread pumps UI events. The loop ends only once
     * the splash shell is disposed, and the worker disposes the splash manager in its finally
     * block. Always returns EXIT_OK.
     */
    protected Integer handleProvisionAndLaunch(final LocalProfileHelper helper, final Shell parent,
            final File workspace) {
        System.setProperty("lorrotor.skip.license", "true");
        // Create Shell and splash
        final SplashManagerUtil splashManager = new SplashManagerUtil(parent);
        Shell shell = splashManager.getShell();
        final IProgressMonitor monitor = splashManager.getMonitor();
        shell.open();

        // provision and launch in the background
        final Runnable op = new Runnable() {
            public void run() {
                try {
                    // The 100 units are split as 25 for calculating updates and 75 for running the
                    // launch.
                    SubMonitor subMonitor = SubMonitor.convert(monitor, 100);
                    // setPerformUpdate(true) is called before calculateUpdates, so updates are
                    // calculated with performing enabled.
                    helper.setPerformUpdate(true);
                    helper.calculateUpdates(true, subMonitor.newChild(25));

                    ILicenseHandler licenseHandler = LauncherApplication.this.handleGetLicenseHandler();
                    IExecutorWithProgress operation = helper.getLaunchRunnable(licenseHandler, workspace);
                    operation.run(subMonitor.newChild(75));
                } finally {
                    /*
                     * Dispose the splash manager
                     */
                    splashManager.dispose();
                }
            }
        };

        // start and runs in new thread
        new Thread(op).start();

        // wait for shell to be destroyed
        while (!shell.isDisposed()) {
            // Sleeps when no event is pending, so waiting for the worker does not spin the CPU.
            if (!shell.getDisplay().readAndDispatch()) {
                shell.getDisplay().sleep();
            }
        }

        return IApplication.EXIT_OK;
    }

    /**
     * Asked before a launcher self-update unless lorrotor.auto.self.update is true. Returning
     * false cancels the update.
     */
    protected boolean handleRequestPermissionToUpdate(URI launcherRepo, IProvisioningAgent agent,
            IProfile profile, File cacheFile) {
        return true;
    }

    /**
     * The base version reports no pending self-update.
     */
    protected boolean handleHasSelfUpdatePending(IResourceChangeChecker checker) {
        return false;
    }

    /**
     * Final so subclasses keep the same cache location. A save failure is logged only and does not
     * stop the caller.
     */
    protected final void saveLauncherCache() {
        File cacheFile = this.getLauncherCacheFile();
        try {
            IResourceChangeChecker checker = ResourceChangeChecker.getInstance(cacheFile);
            checker.save();
        } catch (IOException e) {
            LorrotorLauncher.log("Could not save Launcher cache file '" //$NON-NLS-1$
                    + cacheFile.getAbsolutePath() + "'", e); //$NON-NLS-1$
        }
    }

    /**
     * Reads the splashVersion stored in the profile's cache file. Returns null when the file
     * cannot be read, and a stored value that is absent is passed on as the checker gives it.
     */
    protected String getSplashVersion(ILocalProfile localProfile) {
        File cacheFile = PathUtil.getCacheFilePath(localProfile).toFile();

        try {
            IResourceChangeChecker checker = ResourceChangeChecker.getInstance(cacheFile);
            return checker.getPreviousValue("splashVersion");
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Joins args with single spaces, so ["-clean", "/p/a.prof"] becomes "-clean /p/a.prof". A path
     * that contains spaces is not quoted.
     */
    private void setupRestartArguments(IApplicationContext context) {

        // add user command line arguments
        String argList = Joiner.join(" ", this.args); //$NON-NLS-1$
        LorrotorLauncher.log("Restarting with " + argList); //$NON-NLS-1$
        System.setProperty("eclipse.exitdata", argList); //$NON-NLS-1$
    }

    /**
     * Shows the error before throwing, so the user sees it even though the exception ends start.
     */
    private void ensureConfiguration(String name, Object value) {
        if (value == null) {
            String msg = "'" + name + "' is not configured."; //$NON-NLS-1$ //$NON-NLS-2$
            this.errorReporter.showError(msg);
            throw new IllegalArgumentException(msg);
        }
    }

    /**
     * Launches from the shared bundle pool without provisioning. Every exception, including the
     * IllegalArgumentException for a null profile, is caught here, logged and shown with a
     * feedback address, so callers never receive it.
     */
    protected void launchExistingInstallationOffline(ILocalProfile localProfile, boolean installExists,
            boolean connected, String splashVersion) {
        try {
            if (localProfile == null) {
                String msg = "No valid lorrotor profile specified"; //$NON-NLS-1$
                this.errorReporter.showError(msg);
                throw new IllegalArgumentException(msg);
            }

            // Both flags false means there is nothing cached and no server to provision from, so
            // only a message is shown.
            if (!connected && !installExists) {
                String msg = "Can not start in offline mode. Profile must be started once to become available in the cache."; //$NON-NLS-1$
                this.errorReporter.showError(msg);
                return;
            }

            File bundlePool = BundlePoolLocation.getBundlePool();
            File workspace = this.handleGetWorkspace(localProfile);
            LaunchExecutor.doLaunch(bundlePool, localProfile, workspace, this.args, splashVersion, false,
                    null);
        } catch (Exception launchingException) {
            IMonsoon monsoon = LorrotorLauncher.getDefault().getMonsoon();
            // Uses the same rules as start for choosing the feedback address.
            String feedbackLocation = OFFLINE_FEEDBACK_LOCATION;
            try {
                if (monsoon != null && monsoon.getConfiguration().getFeedbackURI() != null) {
                    String feedbackText = monsoon.getConfiguration().getFeedbackURI().toString();
                    if (feedbackText != null && feedbackText.length() > 0) {
                        feedbackLocation = feedbackText;
                    }
                }
            } catch (OfflineException ex) {
                // just use default FeedBackLocation
            }

            String message = "Could not launch installation.\n\nPlease notify us at " + feedbackLocation
                    + " with the profile you were trying to start.";

            LorrotorLauncher.log(message, launchingException);
            this.errorReporter.showError(message);

        }
    }

    /**
     * Returns true only when connected and every check passes: a valid cache file, an unchanged
     * profile and no remaining optional updates. If a check throws, the result built up so far is
     * returned; for example, an exception in the profile check returns only the outcome of the
     * cache file check.
     */
    private boolean checkUnchanged(ILocalProfile localProfile, IMonsoon monsoon, boolean connected)
            throws IOException, MalformedURLException
    {
        if (localProfile == null) {
            return false;
        }
        if (!connected) {
            return false;
        }
        boolean result = true;
        File cacheFile = PathUtil.getCacheFilePath(localProfile).toFile();
        IResourceChangeChecker checker = ResourceChangeChecker.getInstance(cacheFile);

        // Resolving the slice here also saves it as the preferred slice, even when the profile
        // turns out to be unchanged.
        ISlice repoSlice = this.selectSliceToUse(localProfile, monsoon);

        try {
            // &= evaluates every check in turn, so a false early result does not skip the later
            // checks or the save below.
            result &= checker.isCacheFileValid();

            result &= !this.checkProfileChanged(checker, localProfile, monsoon);
            result &= !this.hasPendingUpdates(checker, repoSlice);
            ILorrotorProfile yProfile = localProfile.getLorrotorProfile();
            // Describes the installation by place, slice, update strategy, experimental flag and
            // component ids. When this differs from the stored description it is saved for the
            // next run, but it does not change the result.
            IInstallChangeCheck description = new InstallChangeCheck(yProfile.getPlaceID().getID(),
                    yProfile.getSliceID().getID(), yProfile.getUpdateStrategy().name(),
                    yProfile.getFollowExperimental(), this.getComponentIds(yProfile.getComponents()));
            if (checker.checkChanged(description)) {
                checker.save();
            }
        } catch (Exception exc) {
            LorrotorLauncher.log("Could not check for changed Repository", exc); //$NON-NLS-1$
        }
        return result;
    }

    /**
     * Keeps the order of the components, and duplicate ids stay as given.
     */
    private String[] getComponentIds(List<ILorrotorInstallable> components) {
        List<String> result = new ArrayList<String>();
        for (ILorrotorInstallable installable : components) {
            result.add(installable.getId());
        }
        return result.toArray(new String[result.size()]);
    }

    /**
     * Overridable so a subclass can decide whether an installation counts as present.
     */
    protected boolean installExists(ILocalProfile localProfile) {
        return LaunchExecutor.installationExists(localProfile);
    }

    /**
     * Skipped when lorrotor.launcher.skip.launcher.updates is true or when offline. The
     * lorrotor.launcher.update.site system property replaces the repository given by the server. An
     * OfflineException while reading the server configuration means no update.
     */
    private boolean selfUpdateLauncher(boolean connected, IMonsoon monsoon)
            throws ProvisionException, URISyntaxException, IOException {
        // Parses with Boolean.parseBoolean, so an absent property counts as false and updates are
        // not skipped.
        boolean skipLauncherUpdates = Boolean.parseBoolean(LorrotorLauncher.getDefault().getContext()
                .getProperty("lorrotor.launcher.skip.launcher.updates"));
        if (!skipLauncherUpdates && connected) {
            URI launcherUpdateRepository;
            try {
                launcherUpdateRepository = monsoon.getConfiguration().getLauncherRepositoryURI();
                // The override is applied only after the server URI has been read, so an
                // OfflineException still returns false even when the property is set.
                if (System.getProperty("lorrotor.launcher.update.site") != null) {
                    launcherUpdateRepository = new URI(System.getProperty("lorrotor.launcher.update.site"));
                }
            } catch (OfflineException e) {
                return false;
            }
            // The self agent is created only here, which performLauncherUpdate needs because it
            // builds its session from this.selfAgent.
            this.setupSelfAgent();
            return this.performLauncherUpdate(launcherUpdateRepository, this.selfAgent);
        } else {
            return false;
        }
    }

    private void processCommandline(IApplicationContext context) {
        // Appended to any path an OpenDocument event may already have added, so that path can come
        // first in args.
        this.args.addAll(Arrays.<String> asList(ApplicationArgsUtil.getArgs(context)));
    }

    /**
     * The single readAndDispatch call handles at most one pending event. Later events are picked
     * up by the wait loop in start or by later event pumping.
     */
    private void processOpenDocEvent() throws InterruptedException {
        Display display = this.createDisplay();
        this.openDocListener = new OpenDocListener();
        if (display != null) {
            display.addListener(SWT.OpenDocument, this.openDocListener);
            display.readAndDispatch();
        }
    }

    /**
     * Reuses the display already bound to this thread, if any. lorrotor.debug.swt turns on SWT
     * resource tracking. The thread priority ends up at 6, below Thread.MAX_PRIORITY.
     */
    private Display createDisplay() {
        // SWT uses the app name only when it is set before the display is created.
        Display.setAppName("Lorrotor"); //$NON-NLS-1$

        Display newDisplay = Display.getCurrent();
        if (newDisplay == null) {
            boolean debug = Boolean.parseBoolean(LorrotorLauncher.getDefault().getContext()
                    .getProperty("lorrotor.debug.swt"));
            // Tracking and debug make SWT record resource allocations, which is useful for finding
            // leaked handles.
            if (debug) {
                DeviceData data = new DeviceData();
                data.tracking = true;
                data.debug = true;
                newDisplay = new Display(data);
            } else {
                newDisplay = new Display();
            }
        }

        // Turns off SWT warning messages for this display.
        newDisplay.setWarnings(false);
        int defaultPriority = 6;
        Thread.currentThread().setPriority(Math.min(Thread.MAX_PRIORITY, defaultPriority));
        return newDisplay;
    }

    /**
     * Starts each installed bundle with this symbolic name. A BundleException propagates and ends
     * start.
     */
    private void startEquinoxBundles() throws BundleException {
        Bundle[] bundles = LorrotorLauncher.getDefault().getContext().getBundles();

        for (Bundle bundle : bundles) {
            if ("org.eclipse.equinox.frameworkadmin.equinox".equals(bundle.getSymbolicName())) { //$NON-NLS-1$
                bundle.start();
            }
        }
    }

    /**
     * A missing stored value gives false, because Boolean.valueOf(null) is false. Only "true", in
     * any letter case, reports pending updates.
     */
    private boolean hasPendingUpdates(IResourceChangeChecker checker, ISlice repoSlice) {
        String value = checker.getPreviousValue("optional.updates.remain");
        return Boolean.valueOf(value);
    }

    /**
     * Wraps the agent's existing UIServices and registers the wrapper under the same service name,
     * so p2 requests for user interaction made through this agent go to the wrapper.
     */
    private void setupManagingAgent(URI location) throws ProvisionException {
        this.managingAgent = P2AgentFactory.getP2AgentFactory().getProvisioningAgent(location);
        UIServices uiServices = (UIServices) this.managingAgent.getService(UIServices.SERVICE_NAME);

        LorrotorLauncherp2UIServices lorrotorLauncherp2UIServices = new LorrotorLauncherp2UIServices(uiServices);
        this.managingAgent.registerService(UIServices.SERVICE_NAME, lorrotorLauncherp2UIServices);
    }

    /**
     * Sets up the launcher's own agent with the same UIServices wrapping as the managing agent.
     */
    private void setupSelfAgent() throws ProvisionException {
        this.selfAgent = P2AgentFactory.getP2AgentFactory().getProvisioningAgent(
                P2AgentFactory.LOCATION_SELF);
        UIServices uiServices = (UIServices) this.selfAgent.getService(UIServices.SERVICE_NAME);

        LorrotorLauncherp2UIServices lorrotorLauncherp2UIServices = new LorrotorLauncherp2UIServices(uiServices);
        this.selfAgent.registerService(UIServices.SERVICE_NAME, lorrotorLauncherp2UIServices);
    }

    /**
     * Returns true only when an update was applied without error, which tells start to restart.
     * Returns false when there is no repository, registry or self profile. Saves the launcher
     * cache both when nothing needs updating and after a successful update, and shows an error
     * when the update fails.
     */
    private boolean performLauncherUpdate(URI launcherRepo, IProvisioningAgent agent)
            throws URISyntaxException {
        if (launcherRepo == null) {
            return false;
        }

        IProfileRegistry profileRegistry = (IProfileRegistry) agent
                .getService(IProfileRegistry.SERVICE_NAME);
        if (profileRegistry == null) {
            return false;
        }

        IProfile profile = profileRegistry.getProfile(IProfileRegistry.SELF);
        if (profile == null) {
            return false;
        }

        File cacheFile = this.getLauncherCacheFile();
        IPlanner planner = (IPlanner) agent.getService(IPlanner.SERVICE_NAME);

        IProfileChangeRequest changeRequest = planner.createChangeRequest(profile);
        // Removes the STRICT inclusion rule from every unit except the two product units, so the
        // update operation below may replace those units. The resulting plan is performed at once,
        // before the user is asked about updating.
        Iterator<IInstallableUnit> iterator = profile.query(QueryUtil.createIUAnyQuery(),
                new NullProgressMonitor()).iterator();
        while (iterator.hasNext()) {
            IInstallableUnit iu = iterator.next();
            if (!"com.lorrotor.yim.ui.launcher.product".equals(iu.getId())
                    && !"com.lorrotor.launcher.product".equals(iu.getId())) {

                String installableUnitProperty = profile.getInstallableUnitProperty(iu,
                        "org.eclipse.equinox.p2.internal.inclusion.rules");
                if ("STRICT".equals(installableUnitProperty)) {
                    changeRequest.removeInstallableUnitProfileProperty(iu,
                            "org.eclipse.equinox.p2.internal.inclusion.rules");
                }
            }
        }
        ProvisioningContext context = new ProvisioningContext(agent);
        // Both metadata and artifacts come only from the launcher repository.
        context.setMetadataRepositories(new URI[] { launcherRepo });
        context.setArtifactRepositories(new URI[] { launcherRepo });

        IProvisioningPlan plan = planner.getProvisioningPlan(changeRequest, context,
                new NullProgressMonitor());
        IEngine engine = (IEngine) agent.getService(IEngine.SERVICE_NAME);

        engine.perform(plan, new NullProgressMonitor());

        ProvisioningSession session = new ProvisioningSession(this.selfAgent);
        UpdateOperation operation = new UpdateOperation(session);
        operation.setProvisioningContext(context);
        // Resolving first lets an up-to-date launcher return early without opening a progress
        // dialog.
        IStatus status = operation.resolveModal(new NullProgressMonitor());

        if (status.getCode() == UpdateOperation.STATUS_NOTHING_TO_UPDATE) {
            this.saveLauncherCache();
            return false;
        }

        // A cancelled resolution returns false without saving the cache, so the next start checks
        // again.
        if (status.getSeverity() == IStatus.CANCEL) {
            return false;
        }

        // Unless lorrotor.auto.self.update is true, handleRequestPermissionToUpdate must approve. The
        // base hook always approves.
        if (status.getSeverity() != IStatus.ERROR) {
            boolean autoUpdate = Boolean.parseBoolean(LorrotorLauncher.getDefault().getContext()
                    .getProperty("lorrotor.auto.self.update"));
            if (!autoUpdate && !this.handleRequestPermissionToUpdate(launcherRepo, agent, profile, cacheFile)) {
                return false;
            }

            status = this.runUpdateJob(operation);

            if (status.getSeverity() == IStatus.CANCEL) {
                return false;
            }
        }

        // After the job, success saves the cache and returns true, and an ERROR from either step
        // shows a message and returns false.
        if (status.getCode() == UpdateOperation.STATUS_NOTHING_TO_UPDATE) {
            this.saveLauncherCache();
            return false;
        } else if (status.getSeverity() != IStatus.ERROR) {
            this.saveLauncherCache();
            return true;
        } else if (status.getSeverity() == IStatus.ERROR) {
            // Notify user if launcher can not be updated at this time
            ErrorReporter reporter = new ErrorReporter();
            reporter.showError("Could not update the Lorrotor Launcher at this time.");
        }

        return false;
    }

    /**
     * Returns an OK status with the nothing-to-update code whether or not the browser opens, so a
     * caller would treat this as no update at all. A failure to open the browser is logged only.
     */
    private IStatus openLorrotorHomepage() {

        IStatus status = new Status(IStatus.OK, "com.lorrotor.launcher", UpdateOperation.STATUS_NOTHING_TO_UPDATE,
                "No self-update on mac", null);
        try {
            Runtime.getRuntime().exec(new String[] { "open", MAC_SELFUPDATE_URL });
        } catch (IOException caught) {
            LorrotorLauncher.log("Could not open browser", caught);
        }
        return status;
    }

    /**
     * Runs the update job in a forked dialog that cannot be cancelled. The array lets the inner
     * class store the job status, and its starting ERROR status is returned when the dialog throws
     * before the job finishes, so performLauncherUpdate reports that as a failure.
     */
    private IStatus runUpdateJob(final UpdateOperation operation) {
        ProgressMonitorDialog progressMonitorDialog = new ProgressMonitorDialog(this
                .getShell(Display.getDefault()));
        final IStatus[] statusResult = new IStatus[] {new Status(IStatus.ERROR, "com.lorrotor.launcher", "")};
        try {
            progressMonitorDialog.run(true, false, new IRunnableWithProgress() {

                @Override
                public void run(IProgressMonitor monitor) throws InvocationTargetException,
                        InterruptedException {
                    try {
                        monitor.setTaskName("Updating the Lorrotor Launcher");
                        SubMonitor subMonitor = SubMonitor.convert(monitor, 10);
                        ProvisioningJob job = operation.getProvisioningJob(null);
                        statusResult[0] = job.runModal(subMonitor.newChild(10));
                    } finally {
                        monitor.done();
                    }
                }
            });
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return statusResult[0];
    }

    /**
     * Removes a leading file: from the configuration area and appends cache.xml. For example,
     * file:/opt/app/configuration/ becomes /opt/app/configuration/cache.xml.
     */
    private File getLauncherCacheFile() {
        String value = System.getProperty("osgi.configuration.area"); //$NON-NLS-1$
        if (value != null && value.startsWith("file:")) //$NON-NLS-1$
        {
            value = value.substring(5);
        }
        IPath stateLocation = new Path(value);
        return stateLocation.append("cache.xml").toFile();
    }

    /**
     * The reporter is parented to its own modal shell, created on the current default display.
     */
    private void initializeErrorReportingUI() {
        this.errorReporter = new ErrorReporter(this.getShell(Display.getDefault()));
    }

    /**
     * Matches -clean exactly, so -clean=true or -CLEAN do not count.
     */
    private boolean hasCleanInstallationFlag() {

        for (String arg : this.args) {
            if ("-clean".equals(arg)) //$NON-NLS-1$
            {
                return true;
            }
        }
        return false;

    }

    /**
     * Matches -clear exactly, in the same way as the -clean check.
     */
    private boolean hasClearCacheFlag() {
        for (Iterator<String> iterator = this.args.iterator(); iterator.hasNext();) {
            String arg = iterator.next();
            if ("-clear".equals(arg)) //$NON-NLS-1$
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Empties the p2 metadata cache and deletes the profile's cache file, so the next
     * checkUnchanged finds no valid cache and the profile is provisioned again.
     */
    private void clearCache(ILocalProfile localProfile) {
        P2CacheRemover.clearMetadataCache();
        /*
         * Delete the profile's cache file if it exists
         */
        if (localProfile != null) {
            File cacheFile = PathUtil.getCacheFilePath(localProfile).toFile();
            if (cacheFile.isFile()) {
                cacheFile.delete();
            }
        }
    }

    /**
     * Returns true when the profile must be provisioned again. The Lorrotor 6 path counts a missing
     * p2 profile as changed. Otherwise changed stays true unless a stored content_hash exists, the
     * content hash matches, and the stored slice id and slice fragment id both match the current
     * slice. Any exception is logged and leaves the last value set, which starts as true.
     */
    private boolean checkProfileChanged(IResourceChangeChecker checker, ILocalProfile profile,
            IMonsoon monsoon) throws IOException, MalformedURLException {

        // On this path the decision rests only on the p2 profile held by the managing agent and on
        // Lorrotor6Utils. The content hash and slice checks below are not used.
        if (Lorrotor6Utils.useLorrotor6(profile.getProfileID(), profile.getTeamID())) {
            IProfileRegistry profileRegistry = (IProfileRegistry) this.managingAgent
                    .getService(IProfileRegistry.SERVICE_NAME);
            IProfile p2Profile = profileRegistry.getProfile(LaunchExecutor.generateP2ProfileId(profile
                    .getProfileID()));
            if (p2Profile == null) {
                return true;
            }
            return !Lorrotor6Utils.isProfileUpToDate(profile.getLorrotorProfile(), checker, p2Profile,
                    this.managingAgent);
        } else {
            boolean changed = true;
            try {
                // An empty stored content_hash means there is nothing to compare against, so the
                // profile counts as changed.
                if (checker.getPreviousValue("content_hash").isEmpty() == false) {
                    InputStream stream = null;
                    try {
                        // A shared profile is read from its team database. When that read raises
                        // OfflineException, stream stays null and the hash check still runs.
                        if (profile.getShared()) {
                            try {
                                IMonsoonTeamDB teamDB = monsoon.getTeamDB(profile.getTeamID());
                                stream = teamDB.readDocument(profile.getLorrotorProfile().getId(), true);
                            } catch (OfflineException ex) {
                                changed = true;
                            }
                        } else {
                            stream = new FileInputStream(profile.getFile());
                        }
                        changed = checker.checkHashChanged("content_hash", stream, false);
                        if (changed == false) {
                            this.selectSliceToUse(profile, monsoon);
                            ISlice currentSlice = this.selectSliceToUse(profile, monsoon);
                            String previousSlice = checker.getPreviousValue("previousSlice");
                            String previousSliceFragment = checker.getPreviousValue("previousSliceFragment");
                            // The slice comparison needs both a current slice and a stored slice
                            // id. When either is missing, the profile counts as changed.
                            if (currentSlice != null && previousSlice != null) {
                                changed = !previousSlice.equals(currentSlice.getSliceID().getID());
                                // The fragment is compared only when the current slice has one. A
                                // current fragment with no stored fragment counts as a change.
                                if (changed == false && currentSlice.getSliceFragment() != null) {
                                    if (previousSliceFragment != null) {
                                        changed = !previousSliceFragment.equals(currentSlice.getSliceFragment()
                                                .getSliceID().getID());
                                    } else {
                                        changed = true;
                                    }
                                }
                            } else {
                                changed = true;
                            }
                        }
                    } finally {
                        if (stream != null) {
                            stream.close();
                        }
                    }
                } else {
                    changed = true;
                }
            } catch (Exception ex) {
                LorrotorLauncher.log("Could not check for changed profile", ex);
            }
            return changed;
        }
    }

    /**
     * The -experimental argument is passed to slice resolution. Each call also saves the result as
     * the preferred slice, including when the result is null.
     */
    private ISlice selectSliceToUse(ILocalProfile localProfile, IMonsoon monsoon) {
        ISlice result = new LocalProfileDeterminer(this.errorReporter).resolveSlice(localProfile, monsoon,
                this.args.contains("-experimental"));
        PlatformUtil.getInstance().savePreferredSlice(result);
        return result;
    }

    /**
     * When showError is false, errors go to a reporter that ignores them, so profile resolution
     * can run without showing any dialog.
     */
    private ILocalProfile determineLocalProfile(IMonsoon monsoon, IPath profile, boolean connected,
            boolean showError) {

        if (showError) {
            return new LocalProfileDeterminer(this.errorReporter).determineLocalProfile(monsoon, connected,
                    profile, showError);
        } else {
            IErrorReporter nullErrorReporter = new IErrorReporter() {
                @Override
                public void showError(String message) {
                }
            };

            return new LocalProfileDeterminer(nullErrorReporter).determineLocalProfile(monsoon, connected,
                    profile, showError);
        }
    }

    /**
     * The HTTP and HTTPS settings are applied in separate try blocks, so a failure in the first
     * does not skip the second. Failures are only printed and startup goes on.
     */
    private void initializeProxySupport() {
        String defaultProvider = ProxySelector.getDefaultProvider();
        LorrotorLauncher.log("Proxy Support in '" + defaultProvider + "' Mode"); //$NON-NLS-1$ //$NON-NLS-2$

        ProxyUtil proxyUtil = new ProxyUtil();
        try {
            proxyUtil.applyHttpCommandLineProxySettings(Monsoon.getMonsoonURIFromSystemProperty());
        } catch (Exception caught) {
            caught.printStackTrace();
        }

        try {
            proxyUtil.applyHttpsCommandLineProxySettings();
        } catch (Exception caught) {
            caught.printStackTrace();
        }
    }

}
