/*
 * Extracts zip archives, either from an app asset or from a file, into a target directory,
 * streaming each entry through a buffer. Both extractors check each entry's canonical path with
 * isInsideDir. If an entry name would land outside the target, for example through ../ segments,
 * they close the stream and throw an IOException.
 */
package com.obvovik.utils;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ZipUtils {
	// 从assets解压文件
	public static void unzipFromAssets(Context c, String assetPath, String outPath, boolean force) throws IOException {
		int size;
		File outpathfile = new File(outPath);
		if (!outpathfile.exists())
			outpathfile.mkdirs();
		InputStream is = c.getAssets().open(assetPath);
		ZipInputStream zipis = new ZipInputStream(is);
		ZipEntry entry = zipis.getNextEntry();
		// A 1 MiB buffer is reused for every entry.
		final int MAX_BUF = 1048576;
		byte[] buf = new byte[MAX_BUF];
		while (entry != null) {
			if (entry.isDirectory()) {
				File file = new File(outPath + File.separator + entry.getName());
				if (!isInsideDir(outpathfile, file)) {
					zipis.close();
					throw new IOException("Zip entry outside target dir: " + entry.getName());
				}
				if (force || !file.exists())
					file.mkdir();
			} else {
				File file = new File(outPath + File.separator + entry.getName());
				if (!isInsideDir(outpathfile, file)) {
					zipis.close();
					throw new IOException("Zip entry outside target dir: " + entry.getName());
				}
				if (force || !file.exists()) {
					file.createNewFile();
					FileOutputStream fos = new FileOutputStream(file);
					// read returns data only up to the end of the current entry, so this loop
					// copies exactly one entry.
					while ((size = zipis.read(buf)) > 0) {
						fos.write(buf, 0, size);
					}
					fos.close();
				}
			}
			entry = zipis.getNextEntry();
		}
		zipis.close();
	}

	// 解压zip文件
	public static void unzipFile(File srcZip, String desDir) throws FileNotFoundException, IOException {
		// A trailing slash lets entry names be appended directly to form child paths.
		if (!desDir.endsWith("/")) {
			desDir += "/";
		}

		ZipInputStream inZip = new ZipInputStream(new FileInputStream(srcZip));
		ZipEntry zipEntry;
		String szName = "";
		while ((zipEntry = inZip.getNextEntry()) != null) {
			szName = zipEntry.getName();
			File curFile = new File(desDir + szName);
			if (!isInsideDir(new File(desDir), curFile)) {
				inZip.close();
				throw new IOException("Zip entry outside target dir: " + szName);
			}
			File parent = curFile.getParentFile();
			// All missing parent levels are created.
			if (!parent.exists()) {
				parent.mkdirs();
			}

			if (zipEntry.isDirectory()) {
				if (!curFile.exists()) {
					curFile.mkdir();
				}
			} else {
				// Existing files are always overwritten here, unlike unzipFromAssets with force
				// false.
				if (!curFile.exists()) {
					curFile.createNewFile();
				}

				FileOutputStream out = new FileOutputStream(curFile);
				byte[] byteBuffer = new byte[1024];
				int nBytes;
				while ((nBytes = inZip.read(byteBuffer)) > 0) {
					out.write(byteBuffer, 0, nBytes);
				}

				out.flush();
				out.close();
			}
		}
		inZip.close();
	}

	private static boolean isInsideDir(File dir, File file) throws IOException {
		String dirPath = dir.getCanonicalPath();
		String filePath = file.getCanonicalPath();
		// Canonical paths resolve .. segments and symbolic links before the comparison. Appending
		// the separator stops a sibling with the same prefix from passing: with dir /out, /out2/x
		// fails while /out/x passes.
		return filePath.equals(dirPath) || filePath.startsWith(dirPath.endsWith(File.separator) ? dirPath : dirPath + File.separator);
	}

}
