/*
 * Zips a single file next to itself, unpacks a zip archive into a folder, and deletes files or
 * folder trees recursively. zip and unZip both stream in 1024-byte chunks and rethrow any failure
 * after removing output they created. They close their streams in nested finally blocks, so the
 * inner streams close even if closing the outer one fails.
 */
package com.bradera.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class FileUtil {
    public static void zip(String filePath) throws Exception {
        FileInputStream fis = null;
        FileOutputStream fos = null;
        ZipOutputStream zos = null;
        File zippedFile = null;

        try {
            File fileToZip = new File(filePath);
            String filename = fileToZip.getName();
            String absolutePath = fileToZip.getAbsolutePath();
            // For /tmp/a.log the archive is /tmp/a.zip, and for /tmp/README it is /tmp/README.zip.
            // Only a dot past index 0 counts as an extension, so a name such as .bashrc becomes
            // .bashrc.zip.
            int extIdx = filename.lastIndexOf(".");
            // the archive is the file's path with its extension, if any, replaced by zip
            String zippedPath = absolutePath.substring(0, absolutePath.length() - filename.length() + (extIdx > 0 ? extIdx : filename.length())) + ".zip";

            byte[] buffer = new byte[1024];

            fis = new FileInputStream(fileToZip);
            zippedFile = new File(zippedPath);
            fos = new FileOutputStream(zippedFile);
            zos = new ZipOutputStream(fos);
            // The entry holds only the file name, so unpacking does not recreate the source
            // folders.
            ZipEntry ze = new ZipEntry(filename);
            zos.putNextEntry(ze);

            int len;
            while ((len = fis.read(buffer)) != -1) {
                zos.write(buffer, 0, len);
            }
        } catch (Exception e) {
            // Removes the partial archive before rethrowing; removeFile ignores a null file, which
            // covers a failure before the archive object was made.
            removeFile(zippedFile);
            throw e;
        } finally {
            try {
                if (zos != null) {
                    // closeEntry runs before close. Closing the zip stream also closes fos, and
                    // closing fos a second time has no effect.
                    zos.closeEntry();
                    zos.close();
                }
            } finally {
                if (fos != null) {
                    fos.close();
                }
                if (fis != null) {
                    fis.close();
                }
            }
        }
    }

    public static void unZip(String extractFolderPath, String filePath) throws Exception {
        FileInputStream fis = null;
        ZipInputStream zis = null;
        FileOutputStream fos = null;
        byte[] buffer = new byte[1024];

        if (extractFolderPath == null || extractFolderPath.isEmpty()) {
            // With no folder given, entries go to the archive's own folder.
            extractFolderPath = (new File(filePath)).getAbsoluteFile().getParent();
        }

        File destDir = new File(extractFolderPath);
        // on error only a destination folder made here is removed again
        boolean destDirCreated = false;

        if (!destDir.exists()) {
            destDirCreated = destDir.mkdirs();
        }

        try {
            fis = new FileInputStream(filePath);
            zis = new ZipInputStream(fis);
            String destDirPath = destDir.getCanonicalPath();
            // The trailing separator stops a sibling such as /out2 from passing the prefix test
            // for /out.
            String destDirPrefix = destDirPath.endsWith(File.separator) ? destDirPath : destDirPath + File.separator;
            ZipEntry ze = zis.getNextEntry();

            while (ze != null) {
                String fileName = ze.getName();
                File newFile = new File(extractFolderPath + File.separator + fileName);
                String newFilePath = newFile.getCanonicalPath();

                // Each entry's canonical path must stay inside the destination: ../x extracted to
                // /out resolves to /x and is rejected before anything is written for it.
                if (!newFilePath.equals(destDirPath) && !newFilePath.startsWith(destDirPrefix)) {
                    throw new Exception("Entry Is Outside Destination Folder: " + fileName);
                }

                if (ze.isDirectory()) {
                    File f = new File(newFile.getAbsolutePath());

                    if (!f.exists() && !f.mkdirs()) {
                        throw new Exception("Can Not Create Destination Folder");
                    }
                } else {
                    // Parent folders are made for entries whose directory entry was not listed,
                    // and an existing file is overwritten.
                    newFile.getParentFile().mkdirs();
                    newFile.createNewFile();

                    fos = new FileOutputStream(newFile);
                    int len;

                    while ((len = zis.read(buffer)) > 0) {
                        fos.write(buffer, 0, len);
                    }

                    fos.flush();
                    fos.close();
                }

                zis.closeEntry();
                ze = zis.getNextEntry();
            }
        } catch (Exception e) {
            if (destDirCreated) {
                removeFile(destDir);
            }
            throw e;
        } finally {
            try {
                if (zis != null) {
                    zis.closeEntry();
                    zis.close();
                }
            } finally {
                if (fis != null) {
                    fis.close();
                }
                if (fos != null) {
                    fos.close();
                }
            }
        }
    }

    /**
     * Deletes depth-first so each folder is empty before its own delete. Delete results are not
     * checked, so a file that cannot be removed stays without any error.
     */
    public static void removeFile(File file) {
        if (file == null || !file.exists()) {
            return;
        }

        if (file.isDirectory()) {
            for (File f : file.listFiles()) {
                removeFile(f);
            }
            file.delete();
        } else {
            file.delete();
        }
    }
}
