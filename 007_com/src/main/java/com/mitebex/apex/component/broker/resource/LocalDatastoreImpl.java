/*
 * Keeps a local disk cache of voice-recording resource items in step with a resource service, and
 * pushes files found only on disk back to it. Files live under the directory named by the
 * phone-engine configuration parameter, in one directory per resource set, each named from the
 * recording file name plus an optional version part. The two updateCachedDatastore methods write
 * newer versions, delete items marked with version -1, and record each cached item in
 * resourcesInDB. They also move lastAnalyzed forward, so only the first call reads every set.
 * scanLocalDatastore then walks only the directories recorded this way, so it finds nothing until
 * an update has run.
 */
package com.mitebex.apex.component.broker.resource;

import com.mitebex.apex.component.node.NodeSubcomponentImpl;
import com.mitebex.apex.exceptions.TelviRoInvalidArgumentException;
import com.mitebex.apex.model.config.Configuration;
import com.mitebex.apex.model.config.ConfigurationParameter;
import com.mitebex.apex.model.config.ConfigurationParameterKey;
import com.mitebex.apex.model.resource.ResourceCategoryType;
import com.mitebex.apex.model.resource.ResourceItem;
import com.mitebex.apex.model.resource.ResourceSet;
import com.mitebex.apex.services.ResourceServiceImpl;
import com.mitebex.apex.services.node.ResourceService;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class LocalDatastoreImpl extends NodeSubcomponentImpl implements
		LocalDatastore {
	private ResourceService resourceService;
	/**
	 * Null until the inner updateCachedDatastore has cached at least one item; afterwards it holds
	 * the newest getLastUpdated seen, and the public update switches to fetching only items
	 * changed since then.
	 */
	private Date lastAnalyzed = null;
	// The local storage is keyed by the set directory, and the item identifiers
	// are the contained items.
	private Map<String, HashSet<ResourceIdentifier>> resourcesInDB = new ConcurrentHashMap<String, HashSet<ResourceIdentifier>>();
	// Scrambled message texts, restored through xorChars and sigToString.
	private static final String[] strings = { sigToString(xorChars("")),
		sigToString(xorChars("")), sigToString(xorChars("")),
		sigToString(xorChars("")), sigToString(xorChars("")),
		sigToString(xorChars("")), sigToString(xorChars("")),
		sigToString(xorChars("")) };

	public LocalDatastoreImpl() {
	}

	public ResourceService getResourceService() {
		return resourceService;
	}

	public void setResourceService(ResourceService resourceService) {
		this.resourceService = resourceService;
	}

	/**
	 * @see com.mitebex.apex.component.broker.resource.LocalDatastore#saveOrUpdateResource(com.mitebex.apex.component.broker.resource.ResourceIdentifier)
	 */
	public void saveOrUpdateResource(ResourceIdentifier resIdent) {
		ensureValid();

		// The item comes from the resource service, not from the identifier alone; its detail and
		// value supply the directory, file name and bytes written below.
		ResourceItem resItem = getResourceService().getResourceItemByIdentifier(
			resIdent);
		String rootPath = getResourceRootURL(resIdent.getCategoryType());
		if (rootPath.length() == 0) {
			logError(LogMessages.LOCAL_DATASTORE_FAILURE,
					new Object[] { strings[0] });
		}

		File rootDir = new File(rootPath, strings[1]);
		File setDir = resItem.getSourceDatastoreDirectory(rootDir);

		if (!createOrValidateDir(setDir)) {
			logError(LogMessages.LOCAL_DATASTORE_FAILURE, new Object[] { strings[2]
					+ setDir.getAbsolutePath() });
			return;
		}

		saveOrUpdateResourceFileItem(setDir, resItem);
	}

	/**
	 * Only VOICE_RECORDINGS items are removed; other categories return silently once the root path
	 * check passes. Every file version matching the item's recording name is deleted, and the set
	 * directory is created first if it is missing.
	 */
	public void removeResource(ResourceCategoryType catType, ResourceItem resItem) {	
		ensureValid();

		String rootPath = getResourceRootURL(catType);
		if (rootPath.length() == 0) {
			logError(LogMessages.LOCAL_DATASTORE_FAILURE,
					new Object[] { strings[0] });
			return;
		}

		if (!catType.equals(ResourceCategoryType.VOICE_RECORDINGS)) {
			// remove only supported for versioned resources - voice recordings
			return;
		}

		File rootDir = new File(rootPath, strings[1]);
		File setDir = resItem.getSourceDatastoreDirectory(rootDir);

		if (!createOrValidateDir(setDir)) {
			logError(LogMessages.LOCAL_DATASTORE_FAILURE, new Object[] { strings[2]
					+ setDir.getAbsolutePath() });
			return;
		}

		removeResourceFileItem(setDir, resItem);
	}

	/**
	 * Update the Cached Datastore with the versions in the Resource Service.
	 * 
	 * @param resourceCategoryType
	 * @return Highest item version of the last processed item collection.
	 */
	public long updateCachedDatastore(ResourceCategoryType resourceCategoryType) {
		// Stays 0 for any category other than VOICE_RECORDINGS, and when the root path is not
		// configured.
		long maxVersion = 0;
		Iterator<ResourceSet> setIter; 
		ensureValid();

		if (resourceCategoryType.equals(ResourceCategoryType.VOICE_RECORDINGS)) {
			String rootPath = getResourceRootURL(resourceCategoryType);
			if (rootPath.length() == 0) {
				logError(LogMessages.LOCAL_DATASTORE_FAILURE,
						new Object[] { strings[0] });
				return maxVersion;
			}

			File rootDir = new File(rootPath, strings[1]);
			if (lastAnalyzed == null) {
				// Grab all items from DB to update local cache
				setIter = getResourceService()
						.getResourceCategoryByType(resourceCategoryType)
						.getSets().iterator();
				// maxVersion is overwritten for each set rather than combined: sets whose highest
				// versions are 5 and then 2 return 2, the value of the last set processed.
				while (setIter.hasNext()) {
					maxVersion = 
						updateCachedDatastore(rootDir, setIter.next().getItems());
				}
			} else {
				// Grab only the recently changed items from the DB to update
				// local cache
				maxVersion = updateCachedDatastore(rootDir, getResourceService()
						.getResourceItemUpdatedSince(lastAnalyzed));
			}
		}

		return maxVersion;
	}

	/**
	 * This is a shared internal method that updates for all items.
	 * 
	 * @param rootDir
	 * @param items
	 * @return Highest version of the cached items.
	 */
	long updateCachedDatastore(File rootDir, Collection<ResourceItem> items) {
		// A null collection or one with no cacheable items returns 0; items whose detail is not
		// cacheable are skipped without touching disk or the tally.
		long maxVersion = 0;

	   if (items != null) {
			Iterator<ResourceItem> itemIter = items.iterator();
			while (itemIter.hasNext()) {
				ResourceItem item = itemIter.next();
				if (item.getDetail().isCacheable()) {
					File setDir = item.getSourceDatastoreDirectory(rootDir);
					if (!createOrValidateDir(setDir)) {
						logError(LogMessages.LOCAL_DATASTORE_FAILURE,
						        new Object[] { strings[2]
										+ setDir.getAbsolutePath() });
						continue;
					}

					// Check if this is a deletion - in which case skip to the next item.
					if (item.getVersion() == -1) {
						removeResourceFileItem(setDir, item);
						continue;
					}

					updateCachedResourceFileItem(setDir, item);
					
					this.updateResourcesInDBTally(setDir, item);

					if (item.getVersion() > maxVersion)
						maxVersion = item.getVersion();

					// Only later timestamps replace lastAnalyzed, so it always holds the newest
					// update time seen in any call.
					if (lastAnalyzed == null || lastAnalyzed.before(item.
							getLastUpdated()))
						lastAnalyzed = item.getLastUpdated();
				}
			}
		}

		return maxVersion;
	}

	/**
	 * Add a ResourceIdentifier to the list of items contained in the local disk
	 * storage. resourcesInDB is keyed by the Local Storage Directory - so for
	 * example "c:/Jobs/CachedResource/PhoneEngine/1234/0567".
	 * 
	 * @param setDir
	 *            - Absolute Set Directory that contains the item. In resource
	 *            example, it would be ...VoiceRecordings/changing greeting.
	 * @param resItem
	 *            - The ResourceIdentifier to add to the local storage.
	 */
	ResourceIdentifier updateResourcesInDBTally(File setDir,
			ResourceItem resItem) {
		// A fresh identifier is built from the item each time; duplicates collapse because the set
		// keeps one entry for equal identifiers.
		ResourceIdentifier resourceToAdd;
		resourceToAdd = new ResourceIdentifier(resItem);
		resourceToAdd.setResourceItemType(resItem.getDetail()
				.getResourceItemType());
		String key = setDir.getAbsolutePath();
		HashSet<ResourceIdentifier> dbSet = resourcesInDB.get(key);
		if (dbSet == null) {
			dbSet = new LinkedHashSet<ResourceIdentifier>();
			resourcesInDB.put(key, dbSet);
		}

		dbSet.add(resourceToAdd);

		return resourceToAdd;
	}

	public void scanLocalDatastore(ResourceCategoryType resourceCategoryType) {
		ensureValid();

		if (resourceCategoryType.equals(ResourceCategoryType.VOICE_RECORDINGS)) {
			Iterator<String> keys = resourcesInDB.keySet().iterator();
			while (keys.hasNext()) {
				String key = keys.next();
				File dbDir = new File(key);
				scanLocalDatastoreSet(dbDir);
			}
		}
	}

	/**
	 * Each file whose upper-cased name ends with strings[5] is decoded back to an item identifier.
	 * The identifier is rebuilt from the category, set type, domain and item type of the first
	 * tallied entry. If the tally does not contain it, the file's bytes are sent to the resource
	 * service as a new or updated item. A file the service rejects as an invalid argument is
	 * deleted from disk.
	 */
	private void scanLocalDatastoreSet(File dbDir) {
		// This is a specific function for VOICE_RECORDING items.
		// Get the parts of the filename.
		File resourceFile;
		HashSet<ResourceIdentifier> resSet;
		for (String dbEntry : dbDir.list(new 
				FileSuffixLastUpdateFilter(strings[5]))) {
			String[] resFilenameParts = ResourceVersioning.fileDecode(dbEntry);
			String itemIdentifier = ResourceServiceImpl
					.decodeRecordingFileName(resFilenameParts[0]) + strings[5];

			resourceFile = null;
			resSet = resourcesInDB.get(dbDir.getAbsolutePath());
			// An empty or missing tally for the directory means no template exists, so files in it
			// are left alone.
			if (resSet != null && resSet.size() > 0) {
				ResourceIdentifier modelItem = resSet.iterator().next();

				ResourceIdentifier resourceToCheck = new ResourceIdentifier();
				resourceToCheck.setCategoryType(modelItem.getCategoryType());
				resourceToCheck.setSetType(modelItem.getSetType());
				resourceToCheck.setDomain(modelItem.getDomain());
				resourceToCheck.setResourceItemType(modelItem
						.getResourceItemType());
				resourceToCheck.setItemIdentifier(itemIdentifier);
				if (!resSet.contains(resourceToCheck)) {
					resourceFile = new File(dbDir, dbEntry);
					byte[] fileData = getFileData(resourceFile);
					// getFileData returns null after a read failure, which skips the upload for
					// that file only.
					if (fileData != null) {
						try {
							getResourceService().saveOrUpdateResourceItem(
									resourceToCheck, fileData);
						} catch (TelviRoInvalidArgumentException error) {
							logError(
								LogMessages.INVALID_DATA_IN_LOCAL_DATASTORE,
								new Object[] { error.getMessage() });
							resourceFile.delete();
						}
					}
				}
			}
		}
	}

	private String getResourceRootURL(ResourceCategoryType resourceCategoryType) {
		// An empty string signals that no root is available, either for other categories or when
		// the parameter or its value is null; callers test for length 0.
		String rootPath = "";

		if (resourceCategoryType
				.equals(ResourceCategoryType.VOICE_RECORDINGS)) {
			ConfigurationParameter parm = getConfiguration().get(
					ConfigurationParameterKey.PHONE_ENGINE_DIRECTORY);
			if (parm != null && parm.getValue() != null) {
				rootPath = parm.getValue();
			}
		}

		return rootPath;
	}

	/**
	 * Store the resource item in the set directory when no cached file exists
	 * or the item is newer than the cached versions.
	 * 
	 * @param setDir
	 * @param resourceItem
	 */
	private void updateCachedResourceFileItem(File setDir,
			ResourceItem resourceItem) {

		// -1 means no cached file exists for the item, and an unversioned file counts as version
		// 0. Example: files with version parts "" and "3" give 0 and then 3, so an item at version
		// 4 is written and one at version 3 is not. A version part that is not a number makes
		// Long.parseLong throw NumberFormatException, which is not caught here.
		long version = -1;
		for (String existingFile : setDir.list(new FileItemFilter(
				ResourceServiceImpl.buildRecordingFileName(resourceItem
						.getDetail().getResourceIdentifier())))) {
			String[] existingFileParts = ResourceVersioning
					.fileDecode(existingFile);
			if (existingFileParts[1].length() == 0) {
				if (version == -1)
					version = 0;
				continue;
			}
			long existingVersion = Long.parseLong(existingFileParts[1]);
			if (existingVersion > version) {
				version = existingVersion;
			}
		}

		String[] newFileParts = ResourceVersioning
				.fileSplitSuffix(resourceItem.getDetail()
						.getResourceIdentifier());
		newFileParts[0] = ResourceServiceImpl
				.buildRecordingFileName(newFileParts[0]);

		String newFileName = "";
		// With no cached file, the item is written under its own version whatever that is,
		// including 0, which is encoded into the name here.
		if (version == -1) {
			newFileName = ResourceVersioning.fileEncode(newFileParts[0],
					String.valueOf(resourceItem.getVersion()),
					newFileParts[1]);
		} else {
			if (resourceItem.getVersion() > version) {
				newFileName = ResourceVersioning.fileEncode(newFileParts[0],
						String.valueOf(resourceItem.getVersion()),
						newFileParts[1]);
			}
		}

		if (newFileName.length() > 0) {
			storeResourceItem(new File(setDir.getAbsoluteFile(), newFileName)
					.getAbsolutePath(),
					resourceItem.getValue().getValueInBytes());
		}

	}

	/**
	 * Save a resource item as a versioned or non-versioned file in the
	 * specified set directory.
	 * 
	 * @param setDir
	 *            <b>File</b> - the directory to store the versioned file.
	 * @param resourceItem
	 *            <b>ResourceItem</b> - that contains the item to save.
	 */
	private void saveOrUpdateResourceFileItem(File setDir,
			ResourceItem resourceItem) {
		logDebug(LogMessages.UPDATING_ITEM_IN_CACHE, 
				new Object[] { resourceItem.getDetail().getResourceIdentifier() });

		// Any matching file lifts this to at least 0, so an item at version 0 is written only when
		// no file for it exists. Example: an empty directory leaves -1, and a version-0 item is
		// stored under the plain recording name with no version part.
		long existingVersion = -1;
		for (String existingFile : setDir.list(new FileItemFilter(
				ResourceServiceImpl.buildRecordingFileName(resourceItem
						.getDetail().getResourceIdentifier())))) {
			if (existingVersion < 0L) existingVersion = 0L;
			String[] existingFileParts = ResourceVersioning
					.fileDecode(existingFile);
			if (existingFileParts[1].length() > 0) {
				long fileVersion = Long.parseLong(existingFileParts[1]);
				if (fileVersion > existingVersion) {
					existingVersion = fileVersion;
				}
			}
		}

		String[] resourceFileParts = ResourceVersioning
				.fileSplitSuffix(resourceItem.getDetail()
						.getResourceIdentifier());

		if (resourceItem.getVersion() > existingVersion) {
			String newFileName;
			if (resourceItem.getVersion() == 0) {
				newFileName = ResourceServiceImpl
						.buildRecordingFileName(resourceItem.getDetail()
								.getResourceIdentifier());
			} else {
				newFileName = ResourceVersioning.fileEncode(ResourceServiceImpl
						.buildRecordingFileName(resourceFileParts[0]), 
						resourceItem.getVersion().toString(),
						resourceFileParts[1]);
			}
		    storeResourceItem(
		    		new File(setDir.getAbsoluteFile(), newFileName)
		    				.getAbsolutePath(),
		    		resourceItem.getValue().getValueInBytes());
		}
	}

	private void removeResourceFileItem(File setDir, ResourceItem resItem) {
		String[] existingFiles = setDir.list(new FileItemFilter(
				ResourceServiceImpl.buildRecordingFileName(resItem
					.getDetail().getResourceIdentifier())));
		// A null listing, which File.list returns when the path cannot be listed, or no matching
		// files, ends the call without logging.
		if (existingFiles == null || existingFiles.length <= 0) return;
		logDebug(LogMessages.REMOVING_ITEM_FROM_CACHE, 
				new Object[] {resItem.getDetail().getResourceIdentifier()});
		for (String oldFile : existingFiles) {
			File fileToDelete = new File(setDir.getPath(), oldFile);
			try {
				// File.delete reports ordinary failure by returning false, which is not checked;
				// the catch only sees runtime exceptions such as SecurityException.
				fileToDelete.delete();
			} catch (Exception error) {
				logError(LogMessages.LOCAL_DATASTORE_FAILURE, 
					new Object[] {strings[4] + fileToDelete.getAbsolutePath()
					+ strings[3] + error.toString()});
			}
		}
	}
	
	private boolean createOrValidateDir(File theDir) {
		// The mkdirs result is ignored; isDirectory alone decides, and it is also false when the
		// path exists as a regular file.
		if (!theDir.exists())
			theDir.mkdirs();

		return theDir.isDirectory();
	}

	private void storeResourceItem(String fileName, byte[] fileValue) {
		File fileToWrite = new File(fileName);
		DataOutputStream dataOutStream = null;
		try {
			// FileOutputStream truncates an existing file of the same name, so a rewrite replaces
			// the old bytes.
			dataOutStream = new DataOutputStream(
				new FileOutputStream(fileToWrite));
			dataOutStream.write(fileValue, 0, fileValue.length);
		} catch (IOException error) {
			logError(LogMessages.LOCAL_DATASTORE_FAILURE, new Object[] {strings[6]
				+ fileName + strings[3] + error.toString()});
		} finally {
			// Closing in finally releases the file handle even after a failed write; a close error
			// is logged separately from the write error.
			try {
				if (dataOutStream != null)
					dataOutStream.close();
			} catch (IOException error) {
				logError(LogMessages.LOCAL_DATASTORE_FAILURE,
					new Object[] { strings[7] + error.toString() });
			}
		}
	}

	private byte[] getFileData(File resourceFile) {
		byte[] fileData = null;

		DataInputStream fileStream = null;
		try {
			fileStream = new DataInputStream(new FileInputStream(resourceFile));
			fileData = new byte[fileStream.available()];
			fileStream.readFully(fileData);
		} catch (IOException error) {
			logError(LogMessages.FAILED_TO_ACCESS_RESOURCE,
					new Object[] { resourceFile.getName() });
		} finally {
			try {
				if (fileStream != null) {
					fileStream.close();
				}
			} catch (Exception error) {
				// a failed close does not affect the data already read
			}
		}
		return fileData;
	}

	@SuppressWarnings("unchecked")
	public List<Object> registerRequired() {
		// Declares the node configuration as the one dependency this component needs before
		// getConfiguration can be used.
		return createRequiredList(new Object[] { getConfiguration() });
	}

	public Configuration getConfiguration() {
		return getNodeComponentContext().getConfiguration();
	}

	private class FileSuffixLastUpdateFilter implements FilenameFilter {
		private String suffix = null;

		private FileSuffixLastUpdateFilter(String suffix) {
			this.suffix = suffix;
		}

		/**
		 * Only the name is upper-cased, so matching ignores case only when the suffix is itself
		 * upper case; a null suffix rejects every name.
		 */
		public boolean accept(File dir, String name) {
			if (suffix == null || !name.toUpperCase().endsWith(suffix)) {
				return false;
			}

			return true;
		}
	}
	
	// Second step of restoring a scrambled string: XOR each character with a
	// five-value key chosen by its position.
	private static String sigToString(char[] chars) {
		StringBuilder builder = new StringBuilder(new String(chars));

		for (int index = 0; index < builder.length(); index++) {
			// The key repeats every five positions, so index 7 gives 7 % 5 = 2 and is XORed with
			// '|'. Applying the same XOR again restores the input, and the result is interned so
			// equal texts share one instance.
			switch(index % 5) {
			case 0:
				builder.setCharAt(index, (char)(builder.charAt(index) ^ 'S'));
				break;
			case 1:
				builder.setCharAt(index, (char)(builder.charAt(index) ^ 2));
				break;
			case 2:
				builder.setCharAt(index, (char)(builder.charAt(index) ^ '|'));
				break;
			case 3:
				builder.setCharAt(index, (char)(builder.charAt(index) ^ '6'));
				break;
			default:
				builder.setCharAt(index, (char)(builder.charAt(index) ^ '>'));
			}
		}

		return builder.toString().intern();
	}
	
	// First step of restoring a scrambled string: single-character values
	// get an extra XOR.
	private static char[] xorChars(String text) {
		char[] chars = text.toCharArray();

		// Case 0 has no break and falls into the return, so a one-character array is XORed with 62
		// once before being handed back; longer arrays come back unchanged.
		switch(chars.length < 2?0:1) {
			case 0:
				chars[0] ^= 62;
			case 1:
			default:
				return chars;
		}
	}

}
