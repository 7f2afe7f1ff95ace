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
import com.mitebex.foundation.log.ExceptionLogging;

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

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

/**
 * the local datastore component
 */
public class LocalDatastoreImpl extends NodeSubcomponentImpl implements
		LocalDatastore {
	private ResourceService resourceService;

	public ResourceService getResourceService() {
		return resourceService;
	}

	public void setResourceService(ResourceService aValue) {
		this.resourceService = aValue;
	}

	/**
	 * the last analyzed date
	 */
	private Date lastAnalyzed = null;

	/**
	 * cached item data tally
	 */
	private Map<String, HashSet<ResourceIdentifier>> resourcesInDB = new ConcurrentHashMap<String, HashSet<ResourceIdentifier>>();

	/**
	 * updates one cached item set
	 * 
	 * @param resourceIdentifier
	 *            identifier of the resource item just committed to database
	 */
	public void saveOrUpdateResource(ResourceIdentifier resourceIdentifier) {
		// make sure the component is in a usable state
		ensureValid();

		ResourceItem resourceItem = getResourceService().getResourceItemByIdentifier(resourceIdentifier);

		// validate
		String recordingRoot = this
				.getResourceRootURL(resourceIdentifier.getCategoryType());
		if (recordingRoot.length() == 0) {
			this.logError(LogMessages.LOCAL_DATASTORE_FAILURE,
					new Object[] { strings[1] });
			return;
		}

		// see if target location exists
		File dir = resourceItem.getSourceDatastoreDirectory(new File(
				recordingRoot, strings[2]));

		if (!this.createOrValidateDir(dir)) {
			this.logError(LogMessages.LOCAL_DATASTORE_FAILURE,
					new Object[] { strings[0]
					+ dir.getAbsolutePath() });

			return;
		}

		this.saveOrUpdateResourceFileItem(dir, resourceItem);
	}

	/**
	 * removes one cached item
	 * 
	 * @param categoryType
	 *            category of the resource item
	 * @param anItem
	 *            resource item to be removed from the cache
	 */
	public void removeResource(ResourceCategoryType categoryType, ResourceItem anItem) {

		// make sure the component is in a usable state
		ensureValid();

		// validate
		String recordingRoot = this.getResourceRootURL(categoryType);
		if (recordingRoot.length() == 0) {
			this.logError(LogMessages.LOCAL_DATASTORE_FAILURE,
					new Object[] { strings[1] });
			return;
		}

		if (categoryType.equals(ResourceCategoryType.VOICE_RECORDINGS)) {
			// see if target location exists
			File dir = anItem
					.getSourceDatastoreDirectory(new File(recordingRoot,
							strings[2]));

			if (!this.createOrValidateDir(dir)) {
				this.logError(LogMessages.LOCAL_DATASTORE_FAILURE,
						new Object[] { strings[0]
						+ dir.getAbsolutePath() });

				return;
			}

			this.removeResourceFileItem(dir, anItem);
	    }
	}

	/**
	 * synchronize resource cache directories without any client requests
	 * 
	 * @param categoryType
	 *            the resource category to synchronize
	 * 
	 * @return highest change version so client can know most recent update id
	 */
	public long updateCachedDatastore(ResourceCategoryType categoryType) {
		long highestVersion = 0;

		// make sure the component is in a usable state
		ensureValid();

		if (categoryType.equals(ResourceCategoryType.VOICE_RECORDINGS)) {
			// validate
			String recordingRoot = this.getResourceRootURL(categoryType);
			if (recordingRoot.length() == 0) {
				this.logError(LogMessages.LOCAL_DATASTORE_FAILURE,
						new Object[] { strings[1] });

				return highestVersion;
			}

			// see if target location exists
			File dir = new File(recordingRoot, strings[2]);

			// if first time through, get all resource items
			// of all resource sets
			if (this.lastAnalyzed == null) {
				// iterate through sets
				Iterator<ResourceSet> sets = getResourceService()
						.getResourceCategoryByType(categoryType).getSets()
						.iterator();

				while (sets.hasNext()) {
					ResourceSet set = sets.next();

					// make sure we pick up the highest version
					highestVersion = Math.max(highestVersion,
							this.updateCachedDatastore(dir, set.getItems()));
				}
			} else {
				// normal "incremental" update
				Collection<ResourceItem> items = getResourceService()
						.getResourceItemUpdatedSince(this.lastAnalyzed);
				highestVersion = this.updateCachedDatastore(dir, items);
			}
	    }

    return highestVersion;
  }

	/**
	 * synchronize a collection of resource items with the cached data stored in
	 * the target directory
	 * 
	 * @param aDirectory
	 *            the target directory.
	 * @param items
	 *            the collection of returned resource items.
	 * @return the highest version among the cached items
	 */
	long updateCachedDatastore(File aDirectory, Collection<ResourceItem> items) {
		long highestVersion = 0;

    if (items != null) {
		Iterator<ResourceItem> iter = items.iterator();
	    while (iter.hasNext()) {
		    ResourceItem item = (ResourceItem) iter.next();

			// filter out non-cacheable resource items
			if (item.getDetail().isCacheable()) {
				// build source fragment for this resource item
				File dir = item.getSourceDatastoreDirectory(aDirectory);

				if (!this.createOrValidateDir(dir)) {
					this.logError(LogMessages.LOCAL_DATASTORE_FAILURE,
							new Object[] { strings[0]
							+ dir.getAbsolutePath() });

				    continue;
			    }

		    if (item.getVersion().longValue() == -1) {
					// remove local datastore
					this.removeResourceFileItem(dir, item);
			    continue;
		    }

				// actually update record in cache
				this.updateCachedResourceFileItem(dir, item);

				this.updateResourcesInDBTally(dir, item);

				// set high water mark
				if (item.getVersion() > highestVersion) {
					highestVersion = item.getVersion().longValue();
			    }

				if (this.lastAnalyzed == null
						|| this.lastAnalyzed.before(item.getLastUpdated())) {
					this.lastAnalyzed = item.getLastUpdated();
			    }
		    }
	    }
    }

		// set calculated value
		return (highestVersion);
	}

	/**
	 * updates internal item version table
	 * 
	 * @param aDirectory
	 *            the target data directory
	 * @param anItem
	 *            the item to be tallied
	 */
	ResourceIdentifier updateResourcesInDBTally(File aDirectory,
			ResourceItem anItem) {
		// tally
		ResourceIdentifier resourceIdentifier = new ResourceIdentifier(anItem);
		resourceIdentifier.setResourceItemType(anItem.getDetail().getResourceItemType());

		String key = aDirectory.getAbsolutePath();

		// set version
		HashSet<ResourceIdentifier> set = this.resourcesInDB.get(key);
	    if (set == null) {
			// new entry
			set = new LinkedHashSet<ResourceIdentifier>();
			this.resourcesInDB.put(key, set);
	    }

		set.add(resourceIdentifier);

		return resourceIdentifier;
	}

	/**
	 * scans every tallied cache directory for files unknown to the resource
	 * service
	 */
	public void scanLocalDatastore(ResourceCategoryType categoryType) {
		ensureValid();

		if (categoryType.equals(ResourceCategoryType.VOICE_RECORDINGS)) {
			Iterator<String> iter = this.resourcesInDB.keySet().iterator();
	    while (iter.hasNext()) {
		    String key = iter.next();
		    this.scanLocalDatastoreSet(new File(key));
	    }
    }
  }
  
  /**
	 * iterates through a directory, submitting files that are not yet tallied
	 * to the resource service
	 * 
	 * @param aDirectory
	 *            the directory whose file contents to validate
	 */
	private void scanLocalDatastoreSet(File aDirectory) {
		FilenameFilter filtered = new FileSuffixLastUpdateFilter(this,
				strings[7]);

		// iterate through gamut of collected files in directory
		String[] files = aDirectory.list(filtered);

		for (int ix = 0; ix < files.length; ix++) {
			String[] nameAndVersion = ResourceVersioning
					.fileDecode(files[ix]);

			String nameOnly = nameAndVersion[0];

			// decode name
			nameOnly = ResourceServiceImpl
					.decodeRecordingFileName(nameOnly);

			nameOnly += strings[7];

			// see if in db
			HashSet<ResourceIdentifier> set = this.resourcesInDB
					.get(aDirectory.getAbsolutePath());

			if (set != null && set.size() > 0) {
				ResourceIdentifier sampleResourceIdentifier = set.iterator().next();
				ResourceIdentifier viewingResourceIdentifier = new ResourceIdentifier();
				viewingResourceIdentifier.setCategoryType(sampleResourceIdentifier.getCategoryType());
				viewingResourceIdentifier.setSetType(sampleResourceIdentifier.getSetType());
				viewingResourceIdentifier.setDomain(sampleResourceIdentifier.getDomain());
				viewingResourceIdentifier.setResourceItemType(sampleResourceIdentifier.getResourceItemType());
				viewingResourceIdentifier.setItemIdentifier(nameOnly);

				if (!set.contains(viewingResourceIdentifier)) {
					// not in db, attempt to submit to resource service
					File file = new File(aDirectory, files[ix]);
					byte[] data = getFileData(file);
				    if (data != null) {
					    try {
							getResourceService()
									.saveOrUpdateResourceItem(viewingResourceIdentifier, data);
					    } catch (TelviRoInvalidArgumentException failed) {
							ExceptionLogging.aspectOf()
									.ajc$before$com_mitebex_foundation_log_ExceptionLogging$1$23f96d85(
											failed, joinPoint0);
							this.logError(
									LogMessages.INVALID_DATA_IN_LOCAL_DATASTORE,
									new Object[] { failed.getMessage() });
							file.delete();
					    }
				    }
			    }
		    }
	    }
  }

  private String getResourceRootURL(ResourceCategoryType categoryType) {
    String recordingRoot = "";
    if (categoryType.equals(ResourceCategoryType.VOICE_RECORDINGS)) {
      // validate
			ConfigurationParameter param = (ConfigurationParameter) getConfiguration()
          .get(ConfigurationParameterKey.PHONE_ENGINE_DIRECTORY);
      if (param != null && param.getValue() != null) {
		recordingRoot = param.getValue();
      }
    }
    return recordingRoot;
  }

  /**
	 * updates the specified resource item file in the notification cache
	 * directory
	 * 
	 * @param aDirectory
	 *            the cached data target directory.
	 * @param anItem
	 *            the resource set item whose version is expected to be written
	 *            to the local datastore.
	 */
	private void updateCachedResourceFileItem(File aDirectory,
			ResourceItem anItem) {
		// get a list of all previous identifiers of these items
		long highestMinorVersion = -1;

		String[] listing = aDirectory
				.list(new FileItemFilter(
						ResourceServiceImpl.buildRecordingFileName(anItem
								.getDetail().getResourceIdentifier())));
		if (listing.length > 0) {
			for (int ix = 0; ix < listing.length; ix++) {
				String[] nameAndVersion = ResourceVersioning
						.fileDecode(listing[ix]);

				// this file has no minor version
				if (nameAndVersion[1].length() == 0) {
					if (highestMinorVersion != -1) {
						continue;
					}

					// 0 is the lowest version
					highestMinorVersion = 0;
					continue;
				}

				long minorVersion = Long.parseLong(nameAndVersion[1]);
				if (minorVersion > highestMinorVersion) {
					highestMinorVersion = minorVersion;
				}
			}
		}

		String filename = "";

		String[] nameAndVersion = ResourceVersioning.fileSplitSuffix(anItem
				.getDetail().getResourceIdentifier());

		nameAndVersion[0] = ResourceServiceImpl
				.buildRecordingFileName(nameAndVersion[0]);

		if (highestMinorVersion == -1) {
			// create new, otherwise update existing
			filename = ResourceVersioning.fileEncode(nameAndVersion[0],
					String.valueOf(anItem.getVersion()), nameAndVersion[1]);
		} else {
			if (anItem.getVersion() > highestMinorVersion) {
				filename = ResourceVersioning.fileEncode(nameAndVersion[0],
						String.valueOf(anItem.getVersion()), nameAndVersion[1]);
			}
		}

		if (filename.length() > 0) {
			// create target
			String filepath = new File(aDirectory.getAbsoluteFile(), filename)
					.getAbsolutePath();

			storeResourceItem(filepath, anItem.getValue().getValueInBytes());
	    }
		// XXX else this is unwelcome situation, don't make any
		// assumptions on the filesystem
  }

  /**
	 * adds/updates the specified resource item file in the cached resource item
	 * directory
	 * 
	 * @param aDirectory
	 *            the cached data target directory.
	 * @param anItem
	 *            the resource set item whose version is expected to be written
	 *            to the local datastore.
	 */
	private void saveOrUpdateResourceFileItem(File aDirectory,
			ResourceItem anItem) {
		// check memory version against filesystem version before
		// updating filesystem to make sure no decrease in version
    logDebug(LogMessages.UPDATING_ITEM_IN_CACHE, new Object[] {anItem.getDetail().getResourceIdentifier()});

    // get a list of all previous identifiers of these items
		long highestMinorVersion = -1;

		String[] listing = aDirectory
				.list(new FileItemFilter(
						ResourceServiceImpl.buildRecordingFileName(anItem
								.getDetail().getResourceIdentifier())));
		if (listing.length > 0) {
			highestMinorVersion = 0;
			for (int ix = 0; ix < listing.length; ix++) {
				String[] nameAndVersion = ResourceVersioning
						.fileDecode(listing[ix]);

				// this file has minor version
				if (nameAndVersion[1].length() > 0) {
					long minorVersion = Long.parseLong(nameAndVersion[1]);
					if (minorVersion > highestMinorVersion) {
						highestMinorVersion = minorVersion;
					}
				}
			}
		}

		String[] nameAndVersion = ResourceVersioning.fileSplitSuffix(anItem
				.getDetail().getResourceIdentifier());
		if (anItem.getVersion() > highestMinorVersion) {
			// special case for items published as version 0
			String filename = "";
			if (anItem.getVersion().longValue() == 0) {
				// only create v0 files if they do not already exist

				filename = ResourceServiceImpl
						.buildRecordingFileName(anItem.getDetail()
								.getResourceIdentifier());
			} else {
				filename = ResourceVersioning
						.fileEncode(ResourceServiceImpl
								.buildRecordingFileName(nameAndVersion[0]),
								anItem.getVersion().toString(),
								nameAndVersion[1]);
			}

			// create target
			String filepath = new File(aDirectory.getAbsoluteFile(), filename)
					.getAbsolutePath();

			storeResourceItem(filepath, anItem.getValue().getValueInBytes());
		}
		// XXX else this is unwelcome situation, don't make any
		// assumptions on the filesystem
  }

  /**
	 * will remove all matching files
	 * 
	 * @param aDirectory
	 *            the cached data target directory
	 * @param anItem
	 *            the resource set item whose files are to be removed
	 */
	private void removeResourceFileItem(File aDirectory, ResourceItem anItem) {
		// get a list of all versions of these items
		File targetDirectory = aDirectory;
		String[] listing = targetDirectory
				.list(new FileItemFilter(
						ResourceServiceImpl.buildRecordingFileName(anItem
								.getDetail().getResourceIdentifier())));

    // validate listing of matching files first
	if (listing != null && listing.length > 0) {
			this.logDebug(LogMessages.REMOVING_ITEM_FROM_CACHE, new Object[] {
					anItem.getDetail().getResourceIdentifier() });

			for (int ix = 0; ix < listing.length; ix++) {
				// delete them one by one
				File filename = new File(targetDirectory.getPath(), listing[ix]);
			try {
					filename.delete();
			} catch (Exception cantDelete) {
					// log and continue with the remaining files
					ExceptionLogging.aspectOf()
							.ajc$before$com_mitebex_foundation_log_ExceptionLogging$1$23f96d85(
									cantDelete, joinPoint1);
					this.logError(LogMessages.LOCAL_DATASTORE_FAILURE,
							new Object[] { strings[3]
							+ filename.getAbsolutePath() + strings[4]
							+ cantDelete.toString() });
			}
		}
    }
  }

  /**
	 * creates the directory, as necessary, and returns the results of
	 * isDirectory()
	 * 
	 * @param aDirectory
	 *            the path whose representation is checked
	 * @return if path exists and is a directory
	 */
	private boolean createOrValidateDir(File aDirectory) {
		if (!aDirectory.exists()) {
			aDirectory.mkdirs();
		}

		return aDirectory.isDirectory();
	}

	/**
	 * file utility method stores file representation of specified byte array to
	 * local disk under specified path
	 * 
	 * @param aPath
	 *            the local file path to create or write to
	 * @param aData
	 *            the data that will be written to filespace presentation
	 */
	private void storeResourceItem(String aPath, byte[] aData) {
		File file = new File(aPath);

		DataOutputStream outputStream = null;

		try {
			outputStream = new DataOutputStream(new FileOutputStream(file));
			outputStream.write(aData, 0, aData.length);
		} catch (IOException iox) {
			ExceptionLogging.aspectOf()
					.ajc$before$com_mitebex_foundation_log_ExceptionLogging$1$23f96d85(
							iox, joinPoint2);
			logError(LogMessages.LOCAL_DATASTORE_FAILURE,
					new Object[] { strings[5]
							+ aPath + strings[4]
							+ iox.toString() });
		} finally {
			try {
				if (outputStream != null) {
					outputStream.close();
				}
			} catch (IOException iox) {
				ExceptionLogging.aspectOf()
						.ajc$before$com_mitebex_foundation_log_ExceptionLogging$1$23f96d85(
								iox, joinPoint2);
				logError(LogMessages.LOCAL_DATASTORE_FAILURE,
						new Object[] { strings[6]
								+ iox.toString() });
			}
		}
	}

	/**
	 * file utility method reads specified file from local disk and returns its
	 * byte array representation
	 * 
	 * @param aFile
	 *            the local file to be read into memory
	 * @return the byte array representation of this file, or <code>null</code>
	 *         it some error occures
	 */
	private byte[] getFileData(File aFile) {
		byte[] data = null;

		DataInputStream inputStream = null;

		try {
			inputStream = new DataInputStream(new FileInputStream(aFile));
			int len = inputStream.available();
			data = new byte[len];
			inputStream.readFully(data);
		} catch (IOException ex) {
			ExceptionLogging.aspectOf()
					.ajc$before$com_mitebex_foundation_log_ExceptionLogging$1$23f96d85(
							ex, joinPoint3);
			this.logError(LogMessages.FAILED_TO_ACCESS_RESOURCE,
					new Object[] { aFile.getName() });
		} finally {
			try {
				if (inputStream != null)
					inputStream.close();
			} catch (Exception ex) {
				ExceptionLogging.aspectOf()
						.ajc$before$com_mitebex_foundation_log_ExceptionLogging$1$23f96d85(
								ex, joinPoint3);
			}
		}

		return data;
	}

	/**
	 * function for adding or registering the activites that generate events
	 * that need or interest this particular component
	 */
	public List<Object> registerRequired() {
		return createRequiredList(new Object[] { getConfiguration() });
	}

	/**
	 * Returns the configuration object associated with this component.
	 * 
	 * @return the configuration object associated with this component.
	 */
	public Configuration getConfiguration() {
		return this.getNodeComponentContext().getConfiguration();
  }

	private final static String[] strings;
	static {
		String[] buffer = new String[10];
		buffer[0] = xorToString(xorToChars(""));
		buffer[1] = xorToString(xorToChars(""));
		buffer[2] = xorToString(xorToChars(""));
		buffer[3] = xorToString(xorToChars(""));
		buffer[4] = xorToString(xorToChars(""));
		buffer[5] = xorToString(xorToChars(""));
		buffer[6] = xorToString(xorToChars(""));
		buffer[7] = xorToString(xorToChars(""));
		buffer[8] = xorToString(xorToChars(""));
		buffer[9] = xorToString(xorToChars(""));
		strings = buffer;
	}

	private static final JoinPoint.EnclosingStaticPart joinPoint0;
	private static final JoinPoint.EnclosingStaticPart joinPoint1;
	private static final JoinPoint.EnclosingStaticPart joinPoint2;
	private static final JoinPoint.EnclosingStaticPart joinPoint3;
	static {
		try {
			Factory factory = new Factory(strings[9],
					Class.forName(strings[8]));
			joinPoint0 = factory.makeESJP(xorToString(xorToChars("")),
					factory.makeMethodSig("", xorToString(xorToChars("")),
							strings[8], xorToString(xorToChars("")),
							xorToString(xorToChars("")), "",
							xorToString(xorToChars(""))), 272);
			joinPoint1 = factory.makeESJP(xorToString(xorToChars("")),
					factory.makeMethodSig("", xorToString(xorToChars("")),
							strings[8], xorToString(xorToChars("")),
							xorToString(xorToChars("")), "",
							xorToString(xorToChars(""))), 448);
			joinPoint2 = factory.makeESJP(xorToString(xorToChars("")),
					factory.makeMethodSig("", xorToString(xorToChars("")),
							strings[8], xorToString(xorToChars("")),
							xorToString(xorToChars("")), "",
							xorToString(xorToChars(""))), 489);
			joinPoint3 = factory.makeESJP(xorToString(xorToChars("")),
					factory.makeMethodSig("", xorToString(xorToChars("")),
							strings[8], xorToString(xorToChars("")),
							xorToString(xorToChars("")), "",
							xorToString(xorToChars(""))), 535);
		} catch (Throwable t) {
			throw LocalDatastoreImpl.<RuntimeException> rethrow(t);
		}
	}

	/**
	 * first step of the string constant decoding: a single character is
	 * xor-ed on its own
	 */
	private static char[] xorToChars(String value) {
		char[] chars = value.toCharArray();
		if (chars.length == 1) {
			chars[0] ^= 0x62;
		}
		return chars;
	}

	/**
	 * second step of the string constant decoding: every character is xor-ed
	 * with a key chosen by its position
	 */
	private static String xorToString(char[] chars) {
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
			case 0:
				key = 98;
				break;
			case 1:
				key = 93;
				break;
			case 2:
				key = 70;
				break;
			case 3:
				key = 85;
				break;
			default:
				key = 98;
				break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}

	/**
	 * rethrows any throwable without wrapping it
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
