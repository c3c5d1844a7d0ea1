/*
 * Prepares a per-collection Solr configuration folder on local disk. It copies the bundled /conf
 * resources into a new folder, then has SchemaConfGenerator rewrite schema.xml there with the
 * given fields. The copy works whether /conf is a plain classpath directory or sits inside a jar;
 * the jar case goes through FileUtilsAdded. dropTempConfigurationFolder deletes such a folder
 * again.
 */
package com.welderio.index.solr.schema;

import com.welderio.index.handler.schema.bean.Field;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SchemaConf {

    /**
     * Adds a jar-aware copy to commons-io FileUtils, whose copyDirectory only reads from real
     * directories.
     */
    static class FileUtilsAdded extends FileUtils {

        public static void jarCopyDirectory(File jarFile,
                File destination) throws IOException {

            if (!destination.isDirectory()) {

                throw new IOException("Destination is not a directory.");
            }
            logger.debug("jarPath " + jarFile.getPath());
            // Keeps the path up to and including ".jar"; for example "file:/opt/app.jar!/conf"
            // becomes "file:/opt/app.jar", and then "/opt/app.jar" once the prefix is stripped
            // below.
            String jarPath = jarFile.getPath().substring(0, jarFile.getPath().lastIndexOf(".jar") + 4);
            logger.debug("striped jarPath " + jarPath);
            // strip the "file:" prefix of the jar URL path
            String osName = System.getProperty("os.name");
            if (osName.startsWith("Windows")) {
                jarPath = jarPath.replace("file:\\", "");
            } else {
                jarPath = jarPath.replace("file:", "");
            }
            logger.debug("striped jarPath " + jarPath);
            JarFile jar = new JarFile(new File(jarPath));
            Enumeration<JarEntry> entries = jar.entries();
            while (entries.hasMoreElements()) {
                JarEntry entry = entries.nextElement();
                String name = entry.getName();
                // copy only the entries of the conf folder in the jar
                if (name.startsWith("conf/")) {
                    // Strips the prefix so entries land directly in destination:
                    // "conf/lang/stop.txt" becomes "lang/stop.txt", and the "conf/" entry itself
                    // becomes an empty name that maps to destination. replaceAll removes every
                    // occurrence of "conf/", not just the leading one.
                    name = name.replaceAll("conf/", "");
                    if (entry.isDirectory()) {
                        new File(destination, name).mkdirs();
                    } else {
                        // A file entry needs its parent folder to exist already, created from an
                        // earlier directory entry.
                        final InputStream in = jar.getInputStream(entry);
                        final FileOutputStream os = new FileOutputStream(
                                new File(destination, name));
                        try {

                            IOUtils.copy(in, os);

                        } finally {
                            // Both streams are closed even if the copy fails, while the jar itself
                            // is closed only after the loop finishes.
                            os.close();
                            in.close();
                        }

                    }
                }
            }
            jar.close();
        }
    }
	
	private static final Log logger = LogFactory.getLog(SchemaConf.class);
	private String collectionName;
	/**
	 * Null means the folder is created under the classpath root.
	 */
	private String tempConfDir = null;
	private SchemaConfGenerator schemaGenerator;

	public SchemaConf(String collectionName) {
		this.collectionName = collectionName;
	}

	public SchemaConf(String collectionName, String tempConfDir) {
		this.collectionName = collectionName;
		this.tempConfDir = tempConfDir;
	}

	public String createTempConfigurationFolder(List<Field> fields) throws IOException {

		// Kept in a field, but used only within this call.
		schemaGenerator = new SchemaConfGenerator(collectionName, fields);
		
        // With no tempConfDir the folder is created in the classpath root, named after the
        // collection; otherwise it is tempConfDir plus "//" plus the collection name.
        File tempConfFolder = new File(
                tempConfDir == null ? new File(getClass().getResource("/").getPath(), collectionName).getPath() : tempConfDir
                        + "//" + collectionName);
		logger.debug(tempConfFolder.getPath());
		// mkdirs does not fail when the folder already exists, so files already in it are
		// overwritten by the copy.
		tempConfFolder.mkdirs();

        URL resource = getClass().getResource("/conf");
        // A "jar" protocol means /conf is inside a jar and cannot be opened as a File, so its
        // entries are read through JarFile instead.
        if (resource != null && resource.getProtocol().equals("jar")) {
            FileUtilsAdded.jarCopyDirectory(new File(getClass().getResource("/conf").getPath()), tempConfFolder);
        } else {
            FileUtils.copyDirectory(new File(getClass().getResource("/conf").getPath()), tempConfFolder);
        }

		// Runs after the copy because it edits the copied schema.xml in place.
		schemaGenerator.generateSchema(tempConfFolder);
		return tempConfFolder.getPath();
	}

	public void dropTempConfigurationFolder(String confDir) throws IOException {
		// Deletes the folder and everything in it; confDir is normally the path returned by
		// createTempConfigurationFolder.
		FileUtils.deleteDirectory(new File(confDir));
	}

}
