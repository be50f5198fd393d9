/*
 * Computes a file's CRC32 by streaming it through an 8 KB buffer.
 */
package net.dradebex.android.forumrunner.utils;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.CRC32;

public class ChecksumCRC32 {
	/** The CRC32 of the file at path, or -1 when it cannot be read. */
	public static long doChecksum(String path) {
		CRC32 crc = new CRC32();
		byte[] buffer = new byte[8192];
		try {
			InputStream in = new FileInputStream(path);
			try {
				for (int n; (n = in.read(buffer)) > 0;) {
					crc.update(buffer, 0, n);
				}
			} finally {
				in.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
			// A real CRC32 lies between 0 and 2^32 - 1, so -1 cannot be mistaken for a checksum.
			return -1;
		}
		return crc.getValue();
	}
}
