package com.brinetro.eds.fs.fat;

/**
 * The layout of a FAT volume: the cluster table and the cluster size.
 */
public interface DiskGeometry
{
	/**
	 * @return the file allocation table, one entry a cluster (0 = free)
	 */
	int[] getClusterTable();
	int getBytesPerSector();
	int getSectorsPerCluster();
}
