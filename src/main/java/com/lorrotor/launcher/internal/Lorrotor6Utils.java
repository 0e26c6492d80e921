/*
 * Decides whether a profile launches in Lorrotor 6 mode and, for Lorrotor 6 profiles, whether the
 * installed p2 profile is still current against the profile's remote repository. isProfileUpToDate
 * first compares a stored repository timestamp with the newest Last-Modified date got by HEAD
 * requests against the repository's index files. Only when that check is inconclusive does it load
 * the metadata repository and compare root installable units by their update descriptors. After
 * that comparison the current timestamp is written back through the change checker, so the next
 * launch compares against it.
 */
package com.lorrotor.launcher.internal;

import com.lorrotor.client.common.util.IResourceChangeChecker;
import com.lorrotor.launcher.LorrotorLauncher;
import com.lorrotor.model.ILorrotorProfile;
import com.lorrotor.model.persistence.IMonsoon;
import com.lorrotor.model.persistence.Monsoon;
import com.lorrotor.model.persistence.monsoon.IMonsoonContext;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.Locale;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.impl.client.DefaultHttpClient;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.URIUtil;
import org.eclipse.equinox.p2.core.IProvisioningAgent;
import org.eclipse.equinox.p2.core.ProvisionException;
import org.eclipse.equinox.p2.engine.IProfile;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.query.IQuery;
import org.eclipse.equinox.p2.query.IQueryable;
import org.eclipse.equinox.p2.query.QueryUtil;
import org.eclipse.equinox.p2.repository.artifact.IArtifactRepository;
import org.eclipse.equinox.p2.repository.artifact.IArtifactRepositoryManager;
import org.eclipse.equinox.p2.repository.metadata.IMetadataRepository;
import org.eclipse.equinox.p2.repository.metadata.IMetadataRepositoryManager;

/**
 * Helpers that decide between the Lorrotor 5 and Lorrotor 6 launch modes and check whether a Lorrotor 6
 * profile repository has changed since the last launch.
 */
public class Lorrotor6Utils {

	/**
	 * Index file names probed in this order under the repository URI; getLastModified stops
	 * sending requests after the first one that yields a positive date.
	 */
	private static String[] REPOSITORY_FORMAT_TYPES = { "content.jar", "content.xml", "compositeContent.jar", "compositeContent.xml", "site.xml" };

	/**
	 * IU property whose value "true" marks a root unit; getRootIU queries both the installed
	 * profile and the remote repository for it.
	 */
	public static final String PROP_LORROTOR_TOP_LEVEL_IU = "com.lorrotor.custom.product.iu";

	public static final String LORROTOR_6_MODE = "lorrotor6";

	public static final String LORROTOR_5_MODE = "lorrotor5";


	/**
	 * This method decide what the launch mode of the Client is.
	 */
	public static boolean useLorrotor6(String profileID, String defaultProfileTeam) {

		// Precedence is the all-zero profile id, then the system property, then the team. The
		// property can therefore never force Lorrotor 6 for that profile id, and any other property
		// value falls through to the team check.
		String lorrotorClientMode = System.getProperty("lorrotor.mode");

		// the default profile id always uses the old mode
		if (profileID != null && profileID.equals("00000000")) {
			return false;
		}

		// mode set explicitly via the "lorrotor.mode" system property
		if (lorrotorClientMode != null && lorrotorClientMode.equalsIgnoreCase(LORROTOR_6_MODE)) {
			return true;
		}
		if (lorrotorClientMode != null && lorrotorClientMode.equalsIgnoreCase(LORROTOR_5_MODE)) {
			return false;
		}

		// any team other than userdata uses Lorrotor 6
		if (defaultProfileTeam != null && !defaultProfileTeam.equals("userdata")) {
			return true;
		}
		// A null team or the "userdata" team falls back to Lorrotor 5.
		return false;

	}

	/**
	 * Reports up to date at once when the stored timestamp is at least the current one and the
	 * current one is positive; a current value of 0 means no date could be read, so the IU
	 * comparison decides instead.
	 */
	public static boolean isProfileUpToDate(ILorrotorProfile lorrotorProfile, IResourceChangeChecker changeChecker, IProfile p2Profile, IProvisioningAgent agent) {

		long previousTimestamp = Lorrotor6Utils.getPreviousTimestamp(changeChecker);
		long currentTimestamp = Lorrotor6Utils.getRepositoryTimestamp(lorrotorProfile);

		// Example: stored 1000 and current 1000 returns true here; stored 1000 and current 0 falls
		// through to the IU comparison.
		if (previousTimestamp >= currentTimestamp && currentTimestamp > 0) {
			return true;
		}

		try {
			Collection<IInstallableUnit> existingRoots = getRootIU(p2Profile);
			Collection<IInstallableUnit> newRoots = getRootIU(getMetadataRepository(lorrotorProfile, agent));

			// With no root units on either side there is nothing to compare, so the profile is
			// treated as outdated.
			if (existingRoots.isEmpty() || newRoots.isEmpty()) {
				return false;
			}

			// Up to date only when no new root declares itself an update of an installed root.
			return !updateExists(existingRoots, newRoots);
		} catch (ProvisionException e) {
			// A repository that cannot be loaded also counts as outdated.
			return false;
		} finally {
			// Runs for every outcome of the IU comparison, including the exception path, so the
			// current timestamp (0 when no date was found) becomes the stored value; the early
			// return above skips this and leaves the stored value unchanged.
			changeChecker.setValue("previousProfileRepositoryTimestamp", currentTimestamp + "");
			try {
				// A failed save is swallowed, so the next launch may compare against the older
				// value again.
				changeChecker.save();
			} catch (IOException ignore) {
			}
		}
	}

	/**
	 * Checks every pair of new and existing roots and returns at the first new root whose update
	 * descriptor covers an existing root; roots without a descriptor never count as updates.
	 */
	private static boolean updateExists(Collection<IInstallableUnit> existingRoots, Collection<IInstallableUnit> newRoots) {
		for (IInstallableUnit newRoot : newRoots) {
			for (IInstallableUnit existingRoot : existingRoots) {
				if (newRoot.getUpdateDescriptor() != null && newRoot.getUpdateDescriptor().isUpdateOf(existingRoot)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Builds host, team path, "profile" and id; the host comes from the LORROTOR_MONSOON_SERVER
	 * system property and gets a trailing slash if missing. Example: host "base/", team "t1", id
	 * "p" gives base/team/t1/profile/p, while team userdata gives base/userdata/profile/p. Returns
	 * null if the URI cannot be parsed.
	 */
	public static URI getRepository(ILorrotorProfile lorrotorProfile) {
		String monsoonHost = System.getProperty("LORROTOR_MONSOON_SERVER");
		String teamID = lorrotorProfile.getTeam();
		String profileID = lorrotorProfile.getId();

		URI repositoryURI = null;

		try {
			if (!monsoonHost.endsWith("/")) {
				monsoonHost = monsoonHost + "/";
			}

			if (!teamID.equals("userdata")) {
				teamID = "team/" + teamID;
			}

			repositoryURI = new URI(monsoonHost + teamID + "/profile/" + profileID);

		} catch (URISyntaxException e) {
			e.printStackTrace();
		}

		return repositoryURI;
	}

	public static IMetadataRepository getMetadataRepository(ILorrotorProfile lorrotorProfile, IProvisioningAgent agent) throws ProvisionException {
		// Both repository loaders resolve the URI through getRepository, so metadata and artifacts
		// are read from the same profile location.
		IMetadataRepositoryManager metadataRepositoryManager = (IMetadataRepositoryManager) agent.getService(IMetadataRepositoryManager.SERVICE_NAME);
		return metadataRepositoryManager.loadRepository(getRepository(lorrotorProfile), new NullProgressMonitor());
	}

	public static IArtifactRepository getArtifactRepository(ILorrotorProfile lorrotorProfile, IProvisioningAgent agent) throws ProvisionException {
		IArtifactRepositoryManager artifactRepositoryManager = (IArtifactRepositoryManager) agent.getService(IArtifactRepositoryManager.SERVICE_NAME);
		return artifactRepositoryManager.loadRepository(getRepository(lorrotorProfile), new NullProgressMonitor());
	}

	public static Collection<IInstallableUnit> getRootIU(IQueryable<IInstallableUnit> repository) {
		// Matches units whose top-level property equals the string "true"; it takes any
		// IQueryable, so it serves both an installed IProfile and a loaded metadata repository.
		IQuery<IInstallableUnit> query = QueryUtil.createIUPropertyQuery(Lorrotor6Utils.PROP_LORROTOR_TOP_LEVEL_IU, Boolean.TRUE.toString());

		// An empty set means no root unit was found.
		return repository.query(query, new NullProgressMonitor()).toUnmodifiableSet();
	}

	private static long getRepositoryTimestamp(ILorrotorProfile lorrotorProfile) {
		return getLastModified(getRepository(lorrotorProfile));
	}

	private static long getPreviousTimestamp(IResourceChangeChecker cache) {
		try {
			String previousValue = cache.getPreviousValue("previousProfileRepositoryTimestamp");
			// Non-numeric text, or null, makes parseLong throw NumberFormatException, so such
			// values yield 0 and the stored timestamp counts as never set.
			return Long.parseLong(previousValue);
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/**
	 * Probes each index file in order and stops requesting once one has a positive date; the
	 * remaining slots stay 0. Example: content.jar gives 0, content.xml gives 500, so requests
	 * stop, the array is [0,500,0,0,0] and orderResult moves 500 to the front. Returns 0 when no
	 * file has a date.
	 */
	private static long getLastModified(URI uri) {
		boolean isDateAvailable = false;
		long[] modifiedDates = new long[REPOSITORY_FORMAT_TYPES.length];

		int counter = 0;
		for (String repositoryFormat : REPOSITORY_FORMAT_TYPES) {
			if (!isDateAvailable) {
				long modified = getLastModifiedInternal(URIUtil.append(uri, "/" + repositoryFormat));
				modifiedDates[counter++] = modified;
				if (modified > 0) {
					isDateAvailable = true;
				}
			} else {
				modifiedDates[counter++] = 0;
			}
		}

		return orderResult(modifiedDates)[0];

	}

	private static long getLastModifiedInternal(URI uri) {

		// Borrows an HTTP client configured for the Monsoon server from the launcher's Monsoon
		// context; the cast requires the Monsoon implementation class.
		IMonsoon monsoon = LorrotorLauncher.getDefault().getMonsoon();
		URI monsoonURI = monsoon.getMonsoonURI();
		IMonsoonContext context = ((Monsoon) monsoon).getContext();
		DefaultHttpClient httpclient = context.getHttpClient().getHttpClient(monsoonURI, context);
		try {
			// HEAD fetches only the headers, which is enough to read Last-Modified.
			HttpHead request = new HttpHead(uri);
			HttpResponse response = httpclient.execute(request);
			Header[] headers = response.getHeaders("Last-Modified");
			long[] modifiedTimes = getLastModified(headers);
			// Takes the newest of possibly several Last-Modified headers.
			return modifiedTimes[0];
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// release the client
			if (httpclient != null) {
				// The client is handed back to the context on success and on error alike.
				context.getHttpClient().releaseHttpClient(httpclient);
			}
		}
		// Reached only after a protocol or I/O error, which is reported as no date.
		return 0;

	}

	private static long[] getLastModified(Header[] headers) {

		if (headers == null || headers.length == 0) {
			// A one-element zero array lets callers read index 0 without a length check.
			return new long[1];
		}

		long[] result = new long[headers.length];

		int counter = 0;
		for (Header header : headers) {
			long dateValue = getDateAsLong(header.getValue());
			result[counter++] = dateValue;
		}

		return orderResult(result);
	}

	private static long getDateAsLong(String value) {
		try {
			// Parses the HTTP date layout with English day and month names regardless of the
			// default locale; unparseable values give 0.
			Date date = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.ENGLISH).parse(value);
			return date.getTime();
		} catch (ParseException e) {
			return 0;
		}
	}

	/**
	 * Moves the largest value to index 0 by swapping whenever a bigger one is seen; the array is
	 * changed in place, the rest is not sorted and callers read only index 0. Example: [3,7,5]
	 * becomes [7,3,5].
	 */
	static long[] orderResult(long[] result) {
		for (int i = 0; i < result.length; i++) {
			if (result[0] < result[i]) {
				swap(result, 0, i);
			}
		}

		return result;
	}

	private static void swap(long[] result, int i, int j) {
		long tmp = result[i];
		result[i] = result[j];
		result[j] = tmp;
	}

}
