/*
 * Wraps one open ZipFile for the object's whole life. Entries can be tested for, read as UTF-8
 * text, listed, or copied to a path, and close releases the file, so callers must call it once
 * done. Name lookups for reading go through getEntry, which turns a missing name into
 * FileNotFoundException instead of a null.
 */
package com.misarel.android;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import com.misarel.android.utils.FileUtils;

import org.apache.commons.io.IOUtils;

/**
 * Reads entries of a zip file, such as the APK, and writes them out.
 */
public class ZipExtractor {

    private final ZipFile zipFile;

    public ZipExtractor(String path) throws IOException {
        this(new File(path));
    }

    public ZipExtractor(File file) throws IOException {
        zipFile = new ZipFile(file);
    }

    public boolean exists(String name) {
        return zipFile.getEntry(name) != null;
    }

    public String extractFileToString(String name) throws IOException {
        // getEntry throws before any stream opens, so a missing name leaves nothing to close.
        InputStream in = zipFile.getInputStream(getEntry(name));
        try {
            return IOUtils.toString(in, StandardCharsets.UTF_8);
        } finally {
            in.close();
        }
    }

    /**
     * Throws an IOException when the zip has no entry of that name.
     */
    public void extractFile(String name, String targetPath) throws IOException {
        extractFile(getEntry(name), targetPath);
    }

    /**
     * A folder entry makes the folder; a file entry is written to targetPath.
     */
    public void extractFile(ZipEntry entry, String targetPath) throws IOException {
        if (entry.isDirectory()) {
            // Folders are made together with their parents, and nothing is read from the zip for
            // them.
            FileUtils.ensureFolder(new File(targetPath));
            return;
        }
        // The nested finally blocks close the output before the input, and the input still closes
        // if opening targetPath fails. The target's parent folder must already exist, because
        // FileOutputStream does not create it.
        InputStream in = zipFile.getInputStream(entry);
        try {
            OutputStream out = new FileOutputStream(targetPath);
            try {
                IOUtils.copy(in, out);
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }

    public Enumeration<? extends ZipEntry> entries() {
        return zipFile.entries();
    }

    public void close() throws IOException {
        zipFile.close();
    }

    private ZipEntry getEntry(String name) throws FileNotFoundException {
        ZipEntry entry = zipFile.getEntry(name);
        if (entry == null) {
            throw new FileNotFoundException("No entry '" + name + "' in " + zipFile.getName());
        }
        return entry;
    }
}
