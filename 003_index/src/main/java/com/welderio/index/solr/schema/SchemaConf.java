/*
 * Builds a configuration folder for one collection. It creates the folder, copies the classpath
 * conf/ resources into it (from the jar entries when they are packaged, otherwise as a directory),
 * and then has SchemaConfGenerator rewrite the copied schema.xml with the given fields.
 * createTempConfigurationFolder returns the folder path, which dropTempConfigurationFolder can
 * later delete. A new generator is made and stored on each create call.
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
    static class FileUtilsAdded extends FileUtils {
        /**
         * Copies the entries under conf/ of the jar containing {@code jarFile}
         * into {@code destination}.
         */
        public static void jarCopyDirectory(File jarFile, File destination) throws IOException {
            if (!destination.isDirectory())
                throw new IOException("Destination is not a directory.");

            logger.debug("jarPath " + jarFile.getPath());
            // Keeps the path up to and including ".jar", dropping the inner entry part; for
            // example "/opt/app.jar!/conf" becomes "/opt/app.jar".
            String jarPath = jarFile.getPath().substring(0,
                    jarFile.getPath().lastIndexOf(".jar") + 4);
            logger.debug("striped jarPath " + jarPath);

            String osName = System.getProperty("os.name");
            // Removes a leading "file:" in case the path still carries one; on Windows the
            // backslash that follows it is removed too.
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
                if (name.startsWith("conf/")) {
                    // Strips "conf/" so entries land directly under destination, for example
                    // "conf/schema.xml" becomes "schema.xml".
                    name = name.replaceAll("conf/", "");

                    // Directory entries are recreated with mkdirs, while file entries are written
                    // to destination/name, whose parent directory must already exist.
                    if (entry.isDirectory()) {
                        new File(destination, name).mkdirs();
                    } else {
                        InputStream in = jar.getInputStream(entry);
                        FileOutputStream os = new FileOutputStream(new File(destination, name));

                        // The finally block closes both streams even when the copy throws.
                        try {
                            IOUtils.copy(in, os);
                        } finally {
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

    private String tempConfDir = null;

    private SchemaConfGenerator schemaGenerator;

    /**
     * With this constructor tempConfDir stays null, so the folder is placed under the classpath
     * root.
     */
    public SchemaConf(String collectionName) {
        super();
        this.collectionName = collectionName;
    }

    public SchemaConf(String collectionName, String tempConfDir) {
        super();
        this.collectionName = collectionName;
        this.tempConfDir = tempConfDir;
    }

    public String createTempConfigurationFolder(List<Field> fields) throws IOException {
        this.schemaGenerator = new SchemaConfGenerator(this.collectionName, fields);

        // Without tempConfDir the folder is placed in the classpath root directory, named after the
        // collection.
        File tempConfFolder = new File((tempConfDir == null) ? new File(FileUtils.toFile(this.getClass()
                .getResource("/")), this.collectionName).getPath() : tempConfDir + "//"
                + this.collectionName);
        logger.debug(tempConfFolder.getPath());
        // mkdirs also creates any missing parents, and an existing folder is reused.
        tempConfFolder.mkdirs();
        URL resource = this.getClass().getResource("/conf");
        // A "jar" protocol means conf/ is packed in a jar; any other URL is copied as a directory
        // on disk.
        if (resource != null && resource.getProtocol().equals("jar")) {
            // the jar URL's path is itself a file URL, percent-encoded like any other
            FileUtilsAdded.jarCopyDirectory(FileUtils.toFile(new URL(this.getClass().getResource("/conf")
                    .getPath())), tempConfFolder);
        } else {
            FileUtilsAdded.copyDirectory(FileUtils.toFile(this.getClass().getResource("/conf")),
                    tempConfFolder);
        }
        // Must run after the copy, because the generator reads and rewrites the copied schema.xml.
        this.schemaGenerator.generateSchema(tempConfFolder);
        return tempConfFolder.getPath();
    }

    public void dropTempConfigurationFolder(String confDir) throws IOException {
        // Deletes the folder and everything under it.
        FileUtils.deleteDirectory(new File(confDir));
    }
}
