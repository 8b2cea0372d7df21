package com.misarel.android.utils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * UTF-8 text files and folders, through commons-io.
 */
public class FileUtils {

    public static void writeStringToFile(File file, String data) throws IOException {
        org.apache.commons.io.FileUtils.writeStringToFile(file, data, StandardCharsets.UTF_8);
    }

    public static String readFileToString(File file) throws IOException {
        return org.apache.commons.io.FileUtils.readFileToString(file, StandardCharsets.UTF_8);
    }

    /**
     * Makes the folder and its parents when missing.
     */
    public static void ensureFolder(File folder) throws IOException {
        org.apache.commons.io.FileUtils.forceMkdir(folder);
    }
}
