/*
 * Two static helpers expand ZIP archives into a directory: one streams an archive bundled in the
 * app's assets, and the other reads a ZIP file on disk through ZipFile. Both join the target
 * directory and the entry name to build output paths, create any missing parent directories, and
 * turn an IOException into a logged false return.
 */
package com.dallalin.ralmevio.util;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

public class ZipUtils {

    // 将assets中的zip解压到磁盘
    // Returns false if reading or writing failed partway.
    public static boolean extractAssetZip(Context context, String filePath, String targetDir, boolean overwrite){
        // Example: filePath "m.zip" holding "a/b.txt" with targetDir "/t" writes /t/a/b.txt.
        try {
            // 1. 新建目录
            File dirFile = new File(targetDir);
            if(!dirFile.exists()){
                dirFile.mkdirs();
            }

            // 2. 打开assets中的zip
            InputStream zipStream = context.getAssets().open(filePath);

            // 3. 解压
            ZipInputStream zis = new ZipInputStream(zipStream);
            ZipEntry entry = zis.getNextEntry();

            File file;
            int count = 0;
            // One 1 MiB buffer is reused for every entry.
            byte buf[] = new byte[1024 * 1024];
            while (entry != null){
                if(entry.isDirectory()){
                    file = new File(targetDir + File.separator + entry.getName());
                    // With overwrite false, existing directories and files are left as they are;
                    // getNextEntry skips the data of entries that were not read.
                    if(overwrite || !file.exists()){
                        file.mkdir();
                    }
                }else {
                    file = new File(targetDir + File.separator + entry.getName());
                    if(overwrite || !file.exists()){
                        // An entry may sit in a folder that has no entry of its own.
                        file.getParentFile().mkdirs();
                        file.createNewFile();
                        FileOutputStream fos = new FileOutputStream(file);
                        // ZipInputStream.read returns only the current entry's bytes and -1 at
                        // that entry's end, so this loop copies exactly one file.
                        while ((count = zis.read(buf)) > 0){
                            fos.write(buf, 0, count);
                        }
                        fos.close();
                    }
                }
                entry = zis.getNextEntry();
            }
            // Closing the ZipInputStream also closes the asset stream it wraps.
            zis.close();
        } catch (IOException err){
            err.printStackTrace();
            return false;
        }
        return true;
    }

    // Returns false if the archive could not be read or an entry not written.
    public static boolean unzip(String zipFileName, String outputDirectory) {
        try {
            ZipFile zipFile = new ZipFile(zipFileName);
            // Unlike extractAssetZip, there is no overwrite option: every file entry is written,
            // replacing any existing file.
            Enumeration<?> enu = zipFile.entries();
            while (enu.hasMoreElements()) {
                ZipEntry zipEntry = (ZipEntry) enu.nextElement();

                String name = zipEntry.getName();
                String outPath = outputDirectory + "/" + name;

                if (zipEntry.isDirectory()) {
                    File file = new File(outPath);
                    if (!file.exists()){
                        file.mkdirs();
                    }
                    continue;
                }

                // ZIP entry names use "/", so the text before the last "/" is the parent
                // directory; "a/b/c.txt" under "/out" gives "/out/a/b".
                String outDirectoryPath = outPath.substring(0, outPath.lastIndexOf("/"));
                File outDirectoryFile = new File(outDirectoryPath);
                if (!outDirectoryFile.exists()){
                    outDirectoryFile.mkdirs();
                }
                BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(outputDirectory + "/" + name));
                InputStream in = new BufferedInputStream(zipFile.getInputStream(zipEntry));
                byte[] buf = new byte[1024];

                // read returns -1 only at the end of this entry's data, ending the copy.
                int len = in.read(buf);
                while (len != -1) {
                    out.write(buf, 0, len);
                    len = in.read(buf);
                }

                out.close();
                in.close();
            }
            zipFile.close();
        } catch (IOException err) {
            err.printStackTrace();
            return false;
        }
        return true;
    }
}
