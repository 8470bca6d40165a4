/*
 * Opens the driver's input files and closes them quietly. getStream prefers a file on disk and
 * falls back to a class path resource of the same name. The password variant wraps that stream in
 * EncryptDecrypt's decrypting stream, while the overload with explicit key settings always
 * refuses. The path helpers return a directory either resolved to an absolute path or cut from the
 * text as written.
 */
package unity.io;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import unity.jdbc.UnityDriver;
import unity.util.EncryptDecrypt;

/**
 * Opens and closes the files the driver reads: sources and schema files, plain or encrypted with
 * a password, and the temporary files of the join operators.
 */
public class FileManager {

    /**
     * Opens a file, or else a class path resource of that name.
     * @throws FileNotFoundException if there is neither
     */
    public static InputStream getStream(String name) throws IOException {
        File file = new File(name);
        // An existing file takes precedence over a class path resource with the same name.
        if (file.isFile()) return new BufferedInputStream(new FileInputStream(file));
        InputStream in = FileManager.class.getClassLoader().getResourceAsStream(name);
        if (in == null) throw new FileNotFoundException(name);
        return new BufferedInputStream(in);
    }

    /**
     * Opens a file encrypted with the password by EncryptDecrypt and returns its decrypted data.
     * The connection properties are not needed to decrypt.
     */
    public static InputStream getDecryptedStream(String name, String password, Properties info) throws IOException {
        // The info argument is not used.
        return new EncryptDecrypt(password).getDecryptStream(getStream(name));
    }

    /**
     * Decrypting the resources the driver hides from readers is not supported: this always fails.
     */
    public static InputStream getDecryptedStream(InputStream in, String password, String keyFactoryAlgorithm, String keyAlgorithm,
            int iterations, int keyBits, String transformation) throws IOException {
        // Every argument is ignored.
        throw new IOException(UnityDriver.i18n.getString("FileManager.HiddenResource"));
    }

    /**
     * Returns the absolute directory of a file, without a trailing separator.
     */
    public static String getPath(String fileName) {
        // For a bare name such as x.xml the parent is the current working directory; for a root
        // path getParent gives null.
        return new File(fileName).getAbsoluteFile().getParent();
    }

    /**
     * Returns the directory part of a path as written, without a trailing separator ("." if none).
     */
    public static String getPathNoCorrect(String fileName) {
        // Either separator counts: a/b\c.txt gives a/b, c.txt gives ".", and /x gives an empty
        // string because the separator sits at index 0.
        int index = Math.max(fileName.lastIndexOf('/'), fileName.lastIndexOf('\\'));
        return index < 0 ? "." : fileName.substring(0, index);
    }

    /**
     * Opens a file for reading.
     */
    public static BufferedInputStream openInputFile(String fileName) throws IOException {
        return new BufferedInputStream(new FileInputStream(fileName));
    }

    /**
     * Closes a file opened by openInputFile; null is ignored.
     */
    public static void closeFile(BufferedInputStream file) throws IOException {
        if (file != null) file.close();
    }

    /**
     * Closes a stream, ignoring null and any error.
     */
    public static void closeStream(InputStream in) {
        try {
            // Close failures are swallowed, so cleanup code never has to handle them.
            if (in != null) in.close();
        } catch (IOException e) {
        }
    }
}
