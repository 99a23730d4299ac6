package com.brinetro.eds;

import java.util.Arrays;
import java.util.List;

/**
 * The container formats the program creates and opens.
 */
public class ContainerTypes
{
	public static final ContainerType TRUECRYPT = new ContainerType("tc", "TrueCrypt", "TRUE", 0x0700, 2000, 1000, false, "RIPEMD-160", "SHA-512", "Whirlpool");
	public static final ContainerType VERACRYPT = new ContainerType("vc", "VeraCrypt", "VERA", 0x010b, 655331, 500000, true, "SHA-512", "Whirlpool", "SHA-256", "RIPEMD-160");

	/**
	 * @return the formats; the position in the list is the format's radio button id
	 */
	public static List<ContainerType> getSupportedTypes()
	{
		return Arrays.asList(TRUECRYPT, VERACRYPT);
	}
}
