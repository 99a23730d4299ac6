/*
 * Reads and edits the fields of a FAT short entry kept in raw, all little-endian as FAT stores
 * them. getName prefers the long name and falls back to the 8.3 name. encodeDate and decodeDate
 * convert the packed FAT date and time, and isAt compares entries by location, not content.
 */
package com.brinetro.eds.fs.fat;

import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.Date;

/**
 * One directory entry: the 32-byte short entry, the long name read from its LFN slots and where
 * it lies (the first cluster of the directory holding it, the slot of the short entry and the
 * number of LFN slots before it).
 */
class DirEntry
{
	static final int ATTR_READ_ONLY = 0x01;
	static final int ATTR_VOLUME_ID = 0x08;
	static final int ATTR_DIRECTORY = 0x10;
	static final int ATTR_ARCHIVE = 0x20;
	static final int ATTR_LONG_NAME = 0x0F;

	/**
	 * The root has no short entry on disk, so only its attribute and cluster are set, and isAt
	 * never matches it.
	 */
	static DirEntry makeRoot(int rootCluster)
	{
		DirEntry e = new DirEntry();
		e.isRoot = true;
		e.raw[11] = ATTR_DIRECTORY;
		e.setFirstCluster(rootCluster);
		return e;
	}

	final byte[] raw = new byte[32];
	String longName;
	int dirCluster;
	int slot;
	int lfnCount;
	boolean isRoot;

	String getName()
	{
		if(isRoot)
			return "";
		return longName != null ? longName : getShortName();
	}

	String getShortName()
	{
		byte[] b = raw.clone();
		// A leading 0x05 stands for a name starting with 0xE5, since 0xE5 in that byte marks a
		// deleted entry. The clone leaves raw unchanged.
		if(b[0] == 0x05)
			b[0] = (byte) 0xE5;
		String base = new String(b, 0, 8, StandardCharsets.ISO_8859_1).trim();
		String ext = new String(b, 8, 3, StandardCharsets.ISO_8859_1).trim();
		// Bits 0x08 and 0x10 of byte 12 ask for a lower-case base and extension.
		if((raw[12] & 0x08) != 0)
			base = base.toLowerCase();
		if((raw[12] & 0x10) != 0)
			ext = ext.toLowerCase();
		return ext.isEmpty() ? base : base + "." + ext;
	}

	boolean isDirectory()
	{
		return (raw[11] & ATTR_DIRECTORY) != 0;
	}

	int getFirstCluster()
	{
		// The high word is at offset 20 and the low word at 26, so 0x00012345 splits into 0x0001
		// and 0x2345.
		return (u16(raw, 20) << 16) | u16(raw, 26);
	}

	void setFirstCluster(int cluster)
	{
		put16(raw, 20, cluster >>> 16);
		put16(raw, 26, cluster & 0xFFFF);
	}

	long getSize()
	{
		return u32(raw, 28);
	}

	void setSize(long size)
	{
		put32(raw, 28, size);
	}

	Date getModifiedDate()
	{
		return decodeDate(u16(raw, 24), u16(raw, 22));
	}

	void setModifiedDate(Date date)
	{
		int[] dt = encodeDate(date);
		put16(raw, 24, dt[0]);
		put16(raw, 22, dt[1]);
		// Offset 18 takes the same date value.
		put16(raw, 18, dt[0]);
	}

	void setCreatedDate(Date date)
	{
		int[] dt = encodeDate(date);
		// Byte 13 holds the creation time's fine part, which is cleared here.
		raw[13] = 0;
		put16(raw, 16, dt[0]);
		put16(raw, 14, dt[1]);
	}

	boolean isAt(DirEntry other)
	{
		return !isRoot && !other.isRoot && dirCluster == other.dirCluster && slot == other.slot;
	}

	static Date decodeDate(int date, int time)
	{
		Calendar c = Calendar.getInstance();
		c.clear();
		if(date == 0)
			c.set(1980, Calendar.JANUARY, 1, 0, 0, 0);
		else
			c.set(1980 + (date >> 9), ((date >> 5) & 0x0F) - 1, date & 0x1F, time >> 11, (time >> 5) & 0x3F, (time & 0x1F) * 2);
		return c.getTime();
	}

	/**
	 * @return {date, time} in the FAT form, local time, two-second steps
	 */
	static int[] encodeDate(Date date)
	{
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		int year = c.get(Calendar.YEAR);
		// Earlier years are stored as the first day of 1980, the earliest FAT date.
		if(year < 1980)
			return new int[]{(1 << 5) | 1, 0};
		// Seven bits of year offset reach 127, so later years are clamped.
		if(year > 2107)
			year = 2107;
		int d = ((year - 1980) << 9) | ((c.get(Calendar.MONTH) + 1) << 5) | c.get(Calendar.DAY_OF_MONTH);
		// Halving drops odd seconds, so 59 is stored as 29 and reads back as 58.
		int t = (c.get(Calendar.HOUR_OF_DAY) << 11) | (c.get(Calendar.MINUTE) << 5) | (c.get(Calendar.SECOND) / 2);
		return new int[]{d, t};
	}

	static int u16(byte[] b, int off)
	{
		return (b[off] & 0xFF) | ((b[off + 1] & 0xFF) << 8);
	}

	static long u32(byte[] b, int off)
	{
		// Two unsigned words make the size, which ranges up to 2^32-1.
		return (u16(b, off) | ((long) u16(b, off + 2) << 16)) & 0xFFFFFFFFL;
	}

	static void put16(byte[] b, int off, int v)
	{
		b[off] = (byte) v;
		b[off + 1] = (byte) (v >>> 8);
	}

	static void put32(byte[] b, int off, long v)
	{
		put16(b, off, (int) (v & 0xFFFF));
		put16(b, off + 2, (int) ((v >>> 16) & 0xFFFF));
	}
}
