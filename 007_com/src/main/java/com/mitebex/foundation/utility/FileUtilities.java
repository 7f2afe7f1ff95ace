/*
 * Wraps common file-system tasks in static methods that first hand their arguments to Validator
 * checks and turn parser and encoding failures into IOException after passing them to
 * ExceptionLogging together with a join point built once in the static initializer. readXStream
 * builds on loadXML, read builds on getFileReader, and delete builds on listFiles, which filters
 * names through RegexFilter. Error text for listing and deletion comes from a Resources bundle
 * made in the same initializer and is filled with the affected absolute path by MessageFormat.
 * Every method depends on that initializer having finished.
 */
package com.mitebex.foundation.utility;

import com.mitebex.foundation.log.ExceptionLogging;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.channels.FileChannel;
import java.text.MessageFormat;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * loads xml file, opens file readers and writers, copies files, lists files
 * in a directory, deletes files or directories
 * 
 */
public class FileUtilities {
	/**
	 * Looked up under the name in strings[3]; only listFiles and delete read messages from it.
	 */
	private static final Resources resources;

	private static final String KEY_CANNOTLISTFILES;

	private static final String KEY_CANNOTDELETEFILE;

	private static final String KEY_CANNOTDELETEDIR;

	/**
	 * Each join point ties a logged exception to the method that caught it, so the logging call
	 * names its source.
	 */
	private static final JoinPoint.EnclosingStaticPart jpLoadXML;
	private static final JoinPoint.EnclosingStaticPart jpReadXStream;
	private static final JoinPoint.EnclosingStaticPart jpGetFileReader;
	private static final JoinPoint.EnclosingStaticPart jpGetFileWriter;
	private static final JoinPoint.EnclosingStaticPart jpGetXStreamFileWriter;

	/**
	 * Index 0 is the name pattern delete lists a directory with, 1 the class the Factory
	 * describes, 2 the Factory's first argument and 3 the bundle name.
	 */
	private static final String[] strings;

	static {
		KEY_CANNOTDELETEFILE = decode("");
		KEY_CANNOTDELETEDIR = decode("");
		KEY_CANNOTLISTFILES = decode("");

		strings = new String[4];
		strings[0] = decode("");
		strings[1] = decode("");
		strings[2] = decode("");
		strings[3] = decode("");

		// Class.forName may fail; rethrowing as ExceptionInInitializerError stops the class from
		// loading with its final fields unset.
		try {
			Factory factory = new Factory(strings[2], Class
					.forName(strings[1]));
			jpLoadXML = factory.makeESJP(decode(""), factory.makeMethodSig(
					"", decode(""), strings[1], decode(""), decode(""),
					decode(""), decode("")), 64);
			jpReadXStream = factory.makeESJP(decode(""), factory
					.makeMethodSig("", decode(""), strings[1], decode(""),
							decode(""), decode(""), decode("")), 107);
			jpGetFileReader = factory.makeESJP(decode(""), factory
					.makeMethodSig("", decode(""), strings[1], decode(""),
							decode(""), decode(""), decode("")), 124);
			jpGetFileWriter = factory.makeESJP(decode(""), factory
					.makeMethodSig("", decode(""), strings[1], decode(""),
							decode(""), decode(""), decode("")), 141);
			jpGetXStreamFileWriter = factory.makeESJP(decode(""), factory
					.makeMethodSig("", decode(""), strings[1], decode(""),
							decode(""), decode(""), decode("")), 190);
			resources = new Resources(new String[] { strings[3] });
		} catch (ClassNotFoundException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	/**
	 * Parses the whole file into a DOM and returns only its root element, so callers see a single
	 * exception type, IOException, which carries only the message of the original error.
	 */
	public static Element loadXML(File xmlFile) throws IOException {
		Validator.filePath(xmlFile);

		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory
					.newInstance();
			// external entities and external DTDs are not resolved
			factory.setFeature(
					"http://xml.org/sax/features/external-general-entities",
					false);
			factory.setFeature(
					"http://xml.org/sax/features/external-parameter-entities",
					false);
			factory.setFeature(
					"http://apache.org/xml/features/nonvalidating/load-external-dtd",
					false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			return builder.parse(xmlFile).getDocumentElement();
		} catch (SAXException e) {
			ExceptionLogging.aspectOf()
					.ajc$before$com_mitebex_foundation_log_ExceptionLogging$1$23f96d85(
							e, jpLoadXML);
			throw new IOException(e.getMessage());
		} catch (ParserConfigurationException e) {
			ExceptionLogging.aspectOf()
					.ajc$before$com_mitebex_foundation_log_ExceptionLogging$1$23f96d85(
							e, jpLoadXML);
			throw new IOException(e.getMessage());
		}
	}

	/**
	 * Returns the whole file as one string decoded with the given charset; the reader is closed in
	 * finally even when reading fails.
	 */
	public static String read(File inFile, String encoding) throws IOException {
		Validator.filePath(inFile);
		Validator.nonempty(encoding);

		// Opened outside the try, because if opening fails there is nothing yet to close.
		BufferedReader reader = getFileReader(inFile, encoding);

		try {
			return TextUtilities.read(reader);
		} finally {
			reader.close();
		}
	}

	public static String readXStream(File inFile) throws IOException {
		Validator.filePath(inFile);

		// getFirstChild may be any node type, including a whitespace text node before the first
		// element; a root with no children gives the empty string.
		Node node = FileUtilities.loadXML(inFile).getFirstChild();
		if (node != null) {
			try {
				return TextUtilities.getXMLSubtree(node);
			} catch (Exception e) {
				ExceptionLogging.aspectOf()
						.ajc$before$com_mitebex_foundation_log_ExceptionLogging$1$23f96d85(
								e, jpReadXStream);
				throw new IOException(e.getMessage());
			}
		} else {
			return "";
		}
	}

	/**
	 * The caller owns the returned reader and must close it, which also closes the file stream.
	 */
	public static BufferedReader getFileReader(File inFile, String encoding)
			throws IOException {
		Validator.filePath(inFile);
		Validator.nonempty(encoding);

		FileInputStream in = new FileInputStream(inFile);

		// An unknown charset name makes InputStreamReader throw UnsupportedEncodingException, an
		// IOException, so the already open stream is closed here before rethrowing.
		try {
			return new BufferedReader(new InputStreamReader(in, encoding));
		} catch (IOException e) {
			ExceptionLogging.aspectOf()
					.ajc$before$com_mitebex_foundation_log_ExceptionLogging$1$23f96d85(
							e, jpGetFileReader);
			in.close();
			throw e;
		}
	}

	public static BufferedWriter getFileWriter(File outFile, String encoding)
			throws IOException {
		Validator.notDirPath(outFile);
		Validator.nonempty(encoding);

		// Creating the stream creates or truncates the file, so an unsupported encoding still
		// leaves an empty file behind.
		FileOutputStream out = new FileOutputStream(outFile);

		try {
			return new BufferedWriter(new OutputStreamWriter(out, encoding));
		} catch (IOException e) {
			ExceptionLogging.aspectOf()
					.ajc$before$com_mitebex_foundation_log_ExceptionLogging$1$23f96d85(
							e, jpGetFileWriter);
			out.close();
			throw e;
		}
	}

	/**
	 * Same open, wrap and close-on-failure steps as getFileWriter, but the result is an
	 * XStreamWriter that also receives the encoding name, application identifier and map name.
	 */
	public static BufferedWriter getXStreamFileWriter(File outFile,
			String encoding, String applicationIdentifier, String mapName)
			throws IOException {
		Validator.notDirPath(outFile);
		Validator.nonempty(encoding);
		Validator.nonempty(applicationIdentifier);
		Validator.nonempty(mapName);

		FileOutputStream out = new FileOutputStream(outFile);

		try {
			return new XStreamWriter(new OutputStreamWriter(out, encoding),
					encoding, applicationIdentifier, mapName);
		} catch (IOException e) {
			ExceptionLogging.aspectOf()
					.ajc$before$com_mitebex_foundation_log_ExceptionLogging$1$23f96d85(
							e, jpGetXStreamFileWriter);
			out.close();
			throw e;
		}
	}

	/**
	 * Copies through file channels, asking for inFile.length() bytes starting at position 0 of the
	 * input.
	 */
	public static void copy(File inFile, File outFile) throws IOException {
		Validator.filePath(inFile);
		Validator.notDirPath(outFile);

		FileInputStream in = null;
		FileOutputStream out = null;
		FileChannel inChannel = null;
		FileChannel outChannel = null;

		try {
			in = new FileInputStream(inFile);
			out = new FileOutputStream(outFile);
			inChannel = in.getChannel();
			outChannel = out.getChannel();
			inChannel.transferTo(0, inFile.length(), outChannel);
		} finally {
			if (outChannel != null)
				outChannel.close();
			if (inChannel != null)
				inChannel.close();
			if (out != null)
				out.close();
			if (in != null)
				in.close();
		}
	}

	/**
	 * Copies one byte per read call until end of stream; the input stream is not closed here and
	 * stays with the caller.
	 */
	public static void copy(InputStream in, File outFile) throws IOException {
		Validator.nonnull(in);
		Validator.notDirPath(outFile);

		FileOutputStream out = new FileOutputStream(outFile);

		try {
			int c;
			while ((c = in.read()) != -1)
				out.write(c);
		} finally {
			out.close();
		}
	}

	public static File[] listFiles(File dir, String pattern) throws IOException {
		Validator.dirPath(dir);
		Validator.nonempty(pattern);

		// File.listFiles returns null when the directory cannot be read, and an empty array for an
		// empty directory, so only null is an error.
		File files[] = dir.listFiles(new RegexFilter(pattern));
		if (files == null) {
			String message = resources.getString(KEY_CANNOTLISTFILES);
			throw new IOException(MessageFormat.format(message, dir
					.getAbsolutePath()));
		}

		return files;
	}

	/**
	 * Returns false when nothing exists at the path and true once it is removed; any failed
	 * removal throws instead of returning false.
	 */
	public static boolean delete(File f) throws IOException {
		Validator.nonnull(f);

		if (!f.exists())
			return false;

		// Anything that exists but is not a regular file goes down the directory branch.
		if (f.isFile()) {
			if (f.delete()) {
				return true;
			} else {
				String message = resources.getString(KEY_CANNOTDELETEFILE);
				throw new IOException(MessageFormat.format(message, f
						.getAbsolutePath()));
			}
		} else {
			// Entries are removed depth first before the directory itself; if any entry remains,
			// the directory delete fails and the message names the directory.
			File[] files = listFiles(f, strings[0]);

			for (int i = 0; i < files.length; i++)
				delete(files[i]);

			if (f.delete()) {
				return true;
			} else {
				String message = resources.getString(KEY_CANNOTDELETEDIR);
				throw new IOException(MessageFormat.format(message, f
						.getAbsolutePath()));
			}
		}
	}

	/**
	 * Decodes an obfuscated string constant.
	 */
	private static String decode(String encoded) {
		// Each character is XORed with a key picked by its position.
		char[] array = encoded.toCharArray();

		// A one-character input gets an extra XOR before the loop, so it passes through two keys.
		if (array.length == 1)
			array[0] ^= 0x59;

		for (int i = 0; i < array.length; i++) {
			int key;
			// The keys repeat every five characters; index 7 gives 7 % 5 = 2 and so the third key.
			switch (i % 5) {
			case 0:
				key = 89;
				break;
			case 1:
				key = 96;
				break;
			case 2:
				key = 80;
				break;
			case 3:
				key = 103;
				break;
			default:
				key = 89;
				break;
			}
			array[i] = (char) (array[i] ^ key);
		}

		// Interning makes equal results share one instance.
		return new String(array).intern();
	}
}
