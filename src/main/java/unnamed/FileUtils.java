/*
 * Static helpers for copying, reading, writing, zipping, unzipping, deleting and naming files,
 * plus a total-memory check. Most methods catch their own I/O failures and report them by
 * printing, logging, returning false or returning null, so callers must check results. Only
 * copyRecursively and readTextFile declare checked exceptions. The streaming helpers move data
 * through fixed buffers of 1, 2 or 8 KiB. Unzipping goes through unzipStream, which checks every
 * entry path against the canonical destination, and zipFile walks directories with addToZip.
 */
package unnamed;

import android.app.ActivityManager;
import android.content.Context;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public final class FileUtils {
    /**
     * Total device memory in MiB; 0 means not yet read, so isLowMemory queries the system only
     * until a positive value is cached.
     */
    private static long cachedTotalMemMb = 0;

    /**
     * Copy from one stream to another, closing both when done
     */
    public static void copyStream(InputStream source, OutputStream target) {
        // Reads in 1 KiB chunks until read returns -1. Failures are printed, not thrown, so a
        // caller cannot tell a partial copy from a full one.
        try {
            byte[] buf = new byte[1024];
            int len;
            while ((len = source.read(buf, 0, buf.length)) != -1)
                target.write(buf, 0, len);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Closing here means the caller hands over ownership of both streams.
            try {
                source.close();
                target.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Copy a file from one place to another
     */
    public static void copyFile(File src, File dst) {
        // Copying a file onto itself would truncate it when the output stream opens, before
        // anything is read, so equal absolute paths are a no-op.
        if (src.getAbsolutePath().equals(dst.getAbsolutePath())) return;

        try {
            FileInputStream sourceStream = new FileInputStream(src);
            FileOutputStream outputStream = new FileOutputStream(dst);

            // copyStream closes both streams; a missing source or unwritable target is printed and
            // nothing is copied.
            copyStream(sourceStream, outputStream);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Copy a file synchronously
     */
    public static void copyRecursively(final File source, final File destination) throws IOException {
        if (source.isDirectory()) {
            // mkdir creates only the last level, so the destination's parent must already exist.
            if (!destination.exists()) destination.mkdir();
            String[] children = source.list();
            for (int i = 0; i < source.listFiles().length; i++)
                copyRecursively(new File(source, children[i]), new File(destination, children[i]));
        } else {
            InputStream in = new FileInputStream(source);
            // Nested finally blocks close the input even when opening the output fails, and close
            // the output before the input.
            try {
                OutputStream out = new FileOutputStream(destination);
                try {
                    byte[] buf = new byte[1024];
                    int len;
                    while ((len = in.read(buf)) > 0) out.write(buf, 0, len);
                } finally {
                    out.close();
                }
            } finally {
                in.close();
            }
        }
    }

    public static String readTextFile(String fileName) throws FileNotFoundException {
        BufferedReader reader = new BufferedReader(new FileReader(fileName));
        StringBuilder sb = new StringBuilder();
        String line;
        // Every line, including the last, gets the platform separator appended, so the result ends
        // with it whenever the file is non-empty.
        String newline = System.getProperty("line.separator");

        try {
            while ((line = reader.readLine()) != null) {
                sb.append(line);
                sb.append(newline);
            }
        } catch (IOException e) {
            // A read error is logged and the text read so far is returned; only failing to open
            // the file throws.
            Log.w("SysUtils", "Error happened while reading file", e);
            e.printStackTrace();
        } finally {
            try {
                reader.close();
            } catch (IOException ignored) {
            }
        }

        return sb.toString();
    }

    /**
     * Returns the whole file as bytes, or null if it cannot be opened or read.
     */
    public static byte[] readBytes(String path) {
        File file = new File(path);
        byte[] bytes = null;

        try {
            FileInputStream fileInputStream = new FileInputStream(file);
            try {
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

                int count;
                byte[] buffer = new byte[8192];
                while ((count = fileInputStream.read(buffer)) != -1)
                    byteArrayOutputStream.write(buffer, 0, count);

                bytes = byteArrayOutputStream.toByteArray();
            } finally {
                fileInputStream.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return bytes;
    }

    /**
     * Replaces any existing content of target; failures are logged and not reported to the caller.
     */
    public static void writeTextFile(String content, File target) {
        BufferedWriter writer = null;

        try {
            writer = new BufferedWriter(new FileWriter(target));
            writer.write(content);
            writer.flush();
        } catch (IOException e) {
            Log.w("SysUtils", "Error happened while writing file", e);
            e.printStackTrace();
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    public static String joinPath(String directory, String filename) {
        // Joins with the platform separator; for example "/data" and "a.txt" give "/data/a.txt".
        return new File(directory, filename).getPath();
    }

    /**
     * Extracts each entry under destinationPath and returns true only if the whole stream was
     * processed; on any failure, including an entry that escapes the destination, it returns false
     * and leaves already written files in place.
     */
    private static boolean unzipStream(InputStream inputStream, String destinationPath) {
        ZipInputStream zipInputStream = null;
        BufferedOutputStream bufferedOutputStream = null;
        try {
            zipInputStream = new ZipInputStream(inputStream);
            ZipEntry zipEntry;
            // Canonical form resolves ".." and links, so the prefix test below compares real
            // locations.
            String canonicalDestination = new File(destinationPath).getCanonicalPath();

            while ((zipEntry = zipInputStream.getNextEntry()) != null) {
                String fullPath = joinPath(destinationPath, zipEntry.getName());
                // Reject entries that would end up outside the destination directory
                String canonicalPath = new File(fullPath).getCanonicalPath();
                // Appending the separator keeps a sibling such as "/out2" from passing as inside
                // "/out".
                if (!canonicalPath.equals(canonicalDestination)
                        && !canonicalPath.startsWith(canonicalDestination + File.separator)) {
                    throw new IOException("Zip entry outside of destination: " + zipEntry.getName());
                }
                if (zipEntry.isDirectory()) {
                    ensureDirectory(fullPath);
                } else {
                    File newFile = new File(fullPath);
                    // Parent directories are created for entries whose folders did not appear
                    // earlier in the archive.
                    if (!newFile.exists()) ensureDirectory(newFile.getParent());
                    // An existing file at this path is overwritten.
                    FileOutputStream fileOutputStream = new FileOutputStream(fullPath);
                    bufferedOutputStream = new BufferedOutputStream(fileOutputStream);
                    int readBytes;
                    byte data[] = new byte[8192];
                    while ((readBytes = zipInputStream.read(data, 0, data.length)) >= 0) {
                        bufferedOutputStream.write(data, 0, readBytes);
                    }
                    zipInputStream.closeEntry();
                    bufferedOutputStream.close();
                    // Clearing the reference keeps the finally block from closing this stream a
                    // second time.
                    bufferedOutputStream = null;
                }
            }
            zipInputStream.close();
            return true;
        } catch (Exception ignored) {
            return false;
        } finally {
            if (bufferedOutputStream != null) {
                try {
                    bufferedOutputStream.close();
                } catch (IOException ignored) {
                }
            }
            if (zipInputStream != null) {
                try {
                    zipInputStream.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    public static boolean unzip(String zipFileName, String destinationPath) {
        try {
            // A missing archive also yields false instead of an exception.
            return unzipStream(new FileInputStream(zipFileName), destinationPath);
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Extracts the archive into the directory that contains it, returning false if that parent is
     * not a directory.
     */
    public static boolean unzipToParentDir(final String fileName) {
        File parent = new File(fileName).getParentFile();
        if (parent.isDirectory()) return unzip(fileName, parent.getPath());
        return false;
    }

    /**
     * Writes outputPath as a zip of one file or of a whole directory tree, returning false after
     * printing any failure.
     */
    public static boolean zipFile(final String inputPath, final String outputPath) {
        boolean success = true;
        File input = new File(inputPath);

        try {
            BufferedInputStream bufferedInputStream;
            ZipOutputStream zipOutputStream = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(outputPath)));

            if (!input.isDirectory()) {
                byte[] data = new byte[2048];
                FileInputStream fileInputStream = new FileInputStream(inputPath);
                bufferedInputStream = new BufferedInputStream(fileInputStream, 2048);
                try {
                    // A single file is stored under its name after the last "/", so
                    // "/sdcard/a.jpg" becomes "a.jpg".
                    String[] s = inputPath.split("/");
                    ZipEntry zipEntry = new ZipEntry(s[s.length - 1]);
                    zipOutputStream.putNextEntry(zipEntry);
                    int readBytes;
                    while ((readBytes = bufferedInputStream.read(data, 0, 2048)) != -1) {
                        zipOutputStream.write(data, 0, readBytes);
                    }
                } finally {
                    bufferedInputStream.close();
                }
            } else {
                // Entry names are paths with the parent's length cut off, so they keep the
                // directory's own name; for "/sdcard/photos" the file "/sdcard/photos/x.jpg" is
                // stored as "/photos/x.jpg".
                addToZip(zipOutputStream, input, input.getParent().length());
            }

            zipOutputStream.close();
        } catch (Exception e) {
            success = false;
            e.printStackTrace();
        }

        return success;
    }

    /**
     * Recurses depth-first and adds only files, so an empty directory produces no entry; every
     * name is cut at the same baseLength.
     */
    private static void addToZip(final ZipOutputStream zipOutputStream, final File file, final int baseLength) throws IOException {
        final File[] children = file.listFiles();
        for (File child : children) {
            if (!child.isDirectory()) {
                byte[] data = new byte[2048];
                String relativePath = child.getPath().substring(baseLength);
                FileInputStream inputStream = new FileInputStream(child.getPath());
                BufferedInputStream bufferedInputStream = new BufferedInputStream(inputStream, 2048);
                ZipEntry entry = new ZipEntry(relativePath);
                zipOutputStream.putNextEntry(entry);

                int readBytes;
                while ((readBytes = bufferedInputStream.read(data, 0, 2048)) != -1) {
                    zipOutputStream.write(data, 0, readBytes);
                }
                bufferedInputStream.close();
            } else {
                addToZip(zipOutputStream, child, baseLength);
            }
        }
    }

    public static boolean deleteFile(String fileName) {
        return new File(fileName).delete();
    }

    /**
     * Deletes children first because File.delete fails on a non-empty directory; the result
     * reflects only the final delete of directory itself, which also works when it is a plain
     * file.
     */
    public static boolean deleteRecursively(File directory) {
        if (directory.isDirectory()) {
            File[] files = directory.listFiles();
            for (int i = 0; i < files.length; i++) {
                if (files[i].isDirectory()) {
                    deleteRecursively(files[i]);
                } else {
                    files[i].delete();
                }
            }
        }
        return (directory.delete());
    }

    public static boolean deletePath(final String directory) {
        return deleteRecursively(new File(directory));
    }

    public static String getFileName(final String fullPath) {
        // With no "/" lastIndexOf gives -1, so the whole string is returned; "a/b.png" gives
        // "b.png".
        return fullPath.substring(fullPath.lastIndexOf("/") + 1);
    }

    public static boolean isLowMemory(final Context context) {
        if (cachedTotalMemMb <= 0) {
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
            am.getMemoryInfo(memInfo);
            // 1048576 is bytes per MiB; a 2 GiB device caches 2048 and is not low on memory, the
            // cut-off being 1000 MiB.
            cachedTotalMemMb = (memInfo.totalMem / 1048576L);
        }
        return cachedTotalMemMb <= 1000;
    }

    public static boolean renameFile(String oldName, String newName) {
        File newFile = new File(newName), oldFile = new File(oldName);
        // Returns File.renameTo's result; nothing is thrown on failure.
        return oldFile.renameTo(newFile);
    }

    public static String insertBeforeExtension(String path, String newed) {
        int extensionPos = path.lastIndexOf(".");
        // "photo.jpg" with "_1" gives "photo_1.jpg"; "photo" gives "photo_1".
        if (extensionPos == -1) return path + newed;
        return path.substring(0, extensionPos) + newed + path.substring(extensionPos);
    }

    public static boolean isDirectoryEmpty(String path) {
        String[] list = new File(path).list();
        // list is null when the path is missing or not a directory, which counts as empty here.
        return list == null || list.length == 0;
    }

    public static boolean ensureDirectory(String path) {
        File file = new File(path);
        // True only when this call created the directory; an existing directory or a failed mkdirs
        // both give false.
        return !file.exists() && file.mkdirs();
    }
}
