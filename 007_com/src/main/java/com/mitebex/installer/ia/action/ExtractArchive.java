package com.mitebex.installer.ia.action;

import com.mitebex.installer.support.io.FileUtils;
import com.mitebex.installer.support.xml.JDOMDocument;
import com.zerog.ia.api.pub.InstallException;
import com.zerog.ia.api.pub.InstallerProxy;
import com.zerog.ia.api.pub.UninstallerProxy;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jdom.Element;

/**
 *  Installer Action which provides XML driven archive extraction.
 *  Rather than rebuilding the installer when you change an archive,
 *  you can extract selected archives.   Config is as follows:
 *
 *    $USER_EXTRACT_ARCHIVE$=name of the XML resource in the installer
 *    <?xml version="1.0"?>
 * <ia-extract-archive>
 *   <extract-archive-item src="resource name" dest="target file"/>
 * </ia-extract-archive>
 */
public class ExtractArchive extends CustomCodeActionCommon {
	
    /** Name of variable which has the name of the resource archive */
	private static final String STR_ARCHIVE_NAME = "$USER_EXTRACT_ARCHIVE$";
    
    /** Name we will use for the archive temporary */
	private static final String STR_ARCHIVE_TEMP = "$INSTALLER_TEMP_DIR$" + "$/$" + "ia-extract-archive.xml";
    
    /** Name of collection items */
	private static final String STR_ARCHIVE_ITEM = "extract-archive-item";
    
    /** Name of source attribute */
	private static final String STR_SRC = "src";	
    
    /** Name of destination attribute */
	private static final String STR_DEST = "dest";		
	
    /**
     * Extract a resource to the given location
     * @param sourceURL Source URL resource
     * @param targetFile Target file on local disk
     */
	public static void extractResource(URL sourceURL, String targetFile) throws java.lang.Exception {
		
		// Check if we have to create directories
		File temp;
		// The parent folder is created first so that FileOutputStream can open the target file.
		temp = new File(FileUtils.getPath(targetFile));
		if (!temp.exists())
			temp.mkdirs();

		// open an output stream for writing
		File f = new File(targetFile);
        InputStream istream = null;
		OutputStream ostream = null;
		try {
            
			// Get rid of the existing one
			if (f.exists()){
				// Any existing target is replaced rather than appended to.
				f.delete();
			}

			// Open the stream
			istream = sourceURL.openStream();
            ostream = new FileOutputStream(f);
            
            // Copy the streams
            FileUtils.copyStream(istream, ostream);

            // Close streams
            ostream.flush(); ostream.close();
			istream.close();
				
		} catch (IOException ioe) {
			// Callers see only an IOException carrying the original message, whatever the failure
			// was.
			throw new IOException(ioe.getMessage());
		} catch (Exception ex) {
			throw new IOException(ex.getMessage());		
        } finally {
            // Runs on both success and failure, so streams opened before an error are still
            // closed.
            if (ostream != null){
                ostream.flush(); ostream.close();
            }
            if (istream != null)
                istream.close();
        }

	}		
	
	/** 
     * Invoked when the installation starts.
	 * @param installerProxy Proxy used to read variables and resources
	 * @throws com.zerog.ia.api.pub.InstallException
	 */
	public void install(InstallerProxy installerProxy) throws InstallException {

		// Clear any previous error
		propertyManager.clearError();
		
		// Read variable
		String archivePath = installerProxy.substitute(STR_ARCHIVE_NAME);
		
		// Grab resource to a temporary location
		String tempPath = installerProxy.substitute(STR_ARCHIVE_TEMP);
		
		// Get file name from id.  If not present - no extraction is supported
		if (archivePath.length() == 0)
			return;
		
		// Failures are printed and recorded, not thrown, so the installation continues.
		try {
		
			// Retrieve the resource
			Logger.getLogger(Logger.GLOBAL_LOGGER_NAME).log(Level.ALL,
				"Retrieving archive resource[" + archivePath + "] to [" + tempPath + "]");
			// The name is looked up among the installer's bundled resources.
			URL resourceURL = installerProxy.getResource(archivePath);
			if (resourceURL == null)
				throw new Exception("Unable to retrieve archive resource [" + archivePath + "].");
			
			// Copy the resource over to file location
			extractResource(resourceURL, tempPath);
			
			// Load from <config> to xml element
			JDOMDocument doc = new JDOMDocument(tempPath);
			// With no root element there is nothing to extract.
			Element root = doc.getDocument().getRootElement();
			if (root == null)
				return;
				
			// The inner handler rethrows unchanged, so every item error reaches the outer handler.
			try {	
				
				// Walk the elements and get the package items
				List packageItems = root.getChildren(STR_ARCHIVE_ITEM);
				Iterator iter = packageItems.iterator();
				// The index exists only for error messages and is 1-based, so the third item is
				// reported as [3].
				for (int index = 0; iter.hasNext(); ++index) {
					Element compTag = (Element) iter.next();
					
					// Get the source and destination of the item
					String src = installerProxy.substitute(compTag.getAttributeValue(STR_SRC));
					String dest = installerProxy.substitute(compTag.getAttributeValue(STR_DEST));
					// An empty src or dest stops the run at that item. Items extracted before it
					// stay on disk.
					if (src.length() == 0)
						throw new Exception (STR_ARCHIVE_ITEM + "[" + (index + 1) + "] missing src= attribute.");
					if (dest.length() == 0)
						throw new Exception (STR_ARCHIVE_ITEM + "[" + (index + 1) + "] missing dest= attribute.");							
					Logger.getLogger(Logger.GLOBAL_LOGGER_NAME).log(Level.ALL,
						"Retrieving archive resource[" + src + "] to [" + dest + "]");
					// Each item's resource is looked up separately. A missing one stops the
					// remaining items.
					resourceURL = installerProxy.getResource(src);
					if (resourceURL == null)
						throw new Exception("Unable to retrieve archive resource [" + src + "].");
					extractResource(resourceURL, dest);					
				}				
			} catch (Exception ex) {
				throw ex;
			}	    		
					
			// The success path ends here without recording an error.
			return;
		}	
		catch (Exception ex) {
			System.out.println(FileUtils.formatError(ex));
			// The cleared error is set again here so later actions can detect the failure.
			propertyManager.logAndSetError(ex);
		}		
	}

	/** 
     * Invoked when the uninstallation starts.
	 * @param uninstallerProxy Proxy used to read variables and resources
	 * @throws com.zerog.ia.api.pub.InstallException
	 */
	public void uninstall(UninstallerProxy uninstallerProxy)
		throws InstallException {
	}

	/**
	 * @see com.zerog.ia.api.pub.CustomCodeAction#getInstallStatusMessage()
	 */
	public String getInstallStatusMessage() {
			return "ExtractArchive";
	}

	/**
	 * @see com.zerog.ia.api.pub.CustomCodeAction#getUninstallStatusMessage()
	 */
	public String getUninstallStatusMessage() {
			return "ExtractArchive";
	}

}
