/*
 * Refreshes the device's rules from the server. The download goes into a private temp file. When
 * the server reports a new version tag, the download replaces the current rules file, with the old
 * file kept aside under a backup name. The new rules are then loaded. On success the backup is
 * deleted and the new tag is saved. If the rules are invalid, the old file is put back.
 * IOExceptions are logged and not rethrown.
 */
package com.zalsavo.faar.service.rules;

import android.content.Context;

import com.qlabs.profileengine.InvalidRuleException;
import com.zalsavo.faar.service.UrlBuilder;
import com.zalsavo.gojira.core.DeviceInfoProvider;
import com.zalsavo.gojira.engine.DeviceRegistry;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RulesUpdater implements HttpProcessor
{

	private static final Logger logger = LoggerFactory.getLogger(RulesUpdater.class);

	private final Context context;
	private final DeviceRegistry ruleLoader;
	private final RulesDownloader downloader;
	private final UrlBuilder serverUrls;
	private final DeviceInfoProvider ruleSettings;

	public RulesUpdater(Context context, DeviceRegistry ruleLoader, RulesDownloader downloader, UrlBuilder serverUrls,
	                    DeviceInfoProvider ruleSettings)
	{
		this.context = context;
		this.ruleLoader = ruleLoader;
		this.downloader = downloader;
		this.serverUrls = serverUrls;
		this.ruleSettings = ruleSettings;
	}

	@Override
	public final void updateRules()
	{

		String url = serverUrls.buildTrimmedUrl("rules") + "?platform=" + "android";

		String etag = ruleSettings.getEtag();
		try
		{
			// Download new rules to a temp file
			FileOutputStream tempOutput = openTempFile("tempdownloadrules");
			try
			{
				String newEtag = downloader.downloadRules(url, etag, tempOutput);

				// If the old tag is "abc" and the server sends no Etag, the downloader returns
				// "abc" and nothing is replaced. A returned "def" triggers the swap.
				boolean shouldReplace = newEtag != null && !"".equals(newEtag) && !newEtag.equals(etag);

				if (shouldReplace)
				{
					String rulesPath = ruleSettings.getExternalRulesPath();

					if (rulesPath == null)
					{
						// Creates the rules file in the app's private storage
						openTempFile("externalrule").close();
						rulesPath = context.getFileStreamPath("externalrule").getAbsolutePath();
					}

					// Keeps only the last path segment. For example, "/data/files/externalrule"
					// becomes "externalrule". The moves then use that name inside the app's files
					// directory.
					String rulesFileName = rulesPath.substring(rulesPath.lastIndexOf("/") + 1, rulesPath.length());

					// The current file is renamed aside before the download takes its place, so an
					// invalid download can be rolled back. Both moves are in private storage, so the
					// rules are loaded from there.
					moveFile(rulesFileName, "orginalrenamedrules");
					moveFile("tempdownloadrules", rulesFileName);

					try
					{
						// The rules are loaded before the backup is deleted and the tag is saved.
						// If loading fails, the stored tag stays old and the next run downloads
						// again.
						ruleLoader.loadRules(context.getFileStreamPath(rulesFileName).getAbsolutePath());
						context.getFileStreamPath("orginalrenamedrules").delete();
						ruleSettings.setEtag(newEtag);
					}
					catch (InvalidRuleException e)
					{
						logger.error("Received invalid rules from server. Reverting back to old rules file", e);
						// The rejected download is deleted first so that the backup can be renamed
						// back into its place.
						context.getFileStreamPath(rulesFileName).delete();
						moveFile("orginalrenamedrules", rulesFileName);						
					}
				}
				else
				{
					logger.debug("Did not receive new rules from server");
					logger.debug("Not replacing existing rules file");
					// The unused download is removed, so the temp file never lingers when the tag
					// is unchanged.
					context.getFileStreamPath("tempdownloadrules").delete();
				}
			}
			finally
			{
				// Closing a FileOutputStream that the downloader already closed has no further
				// effect.
				tempOutput.close();
			}
		}
		catch (IOException e)
		{
			logger.error("Failed to download rules file", e);
		}
	}

	private void moveFile(String from, String to)
	{
		// Both names resolve inside the app's private files directory, so this is a rename within
		// one directory.
		context.getFileStreamPath(from).renameTo(context.getFileStreamPath(to));
	}

	private FileOutputStream openTempFile(String inFileName)
	{
		FileOutputStream tempOutput = null;
		try
		{
			tempOutput = this.context.openFileOutput(inFileName, Context.MODE_PRIVATE);
		}
		catch (FileNotFoundException inException)
		{
			// The exception is printed, and null is returned to the caller.
			inException.printStackTrace();
		}
		return tempOutput;
	}
}
