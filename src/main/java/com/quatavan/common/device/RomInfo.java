package com.quatavan.common.device;

import android.os.Environment;
import android.os.StatFs;

import java.io.File;

public class RomInfo {

	/**
	 * Internal memory
	 */
	public static long getTotalInternalMemorySize() {
		File path = Environment.getDataDirectory();
		StatFs stat = new StatFs(path.getPath());
		long blockSize = stat.getBlockSizeLong();
		long totalBlocks = stat.getBlockCountLong();
		// Bytes, e.g. 1,000,000 blocks of 4096 bytes give 4,096,000,000. Both factors are long, so
		// the product does not overflow int.
		return totalBlocks * blockSize;
	}

	/**
	 * Internal available memory
	 */
	public static long getAvailRomMemroy() {
		// Get memory path
		File path = Environment.getDataDirectory();
		// It is used to obtain system memory related information
		StatFs stat = new StatFs(path.getPath());
		long blockSize = stat.getBlockSizeLong();
		// Counts only blocks available to the app, which can be fewer than the free blocks.
		long availableBlocks = stat.getAvailableBlocksLong();
		return availableBlocks * blockSize;
	}

	/**
	 * SDCard memory
	 *
	 * @return sd card total size data[0], sd card remaining size data[1]
	 */
	public static long[] getSDCardMemory() {
		// Both entries stay 0 when storage isn't mounted, so 0 can mean unavailable rather than
		// full.
		long[] data = new long[2];
		long totalBlocks = 0;
		long availableBlocks = 0;
		long blockSize = 0;
		String sDCardStatus = Environment.getExternalStorageState();
		// Determine if the SDCard is mounted
		if (Environment.MEDIA_MOUNTED.equals(sDCardStatus)) {
			File pathFile = Environment.getExternalStorageDirectory();
			StatFs statfs = new StatFs(pathFile.getPath());
			// Obtain the size information of data blocks in the sDCard file system
			blockSize = statfs.getBlockSizeLong();// Size of each data block in the file system
			totalBlocks = statfs.getBlockCountLong();// Get the total number of data blocks in the file system
			availableBlocks = statfs.getAvailableBlocksLong();// Get the number of remaining free data blocks
			data[0] = (totalBlocks * blockSize);
			data[1] = (availableBlocks * blockSize);
		}
		return data;
	}
}
