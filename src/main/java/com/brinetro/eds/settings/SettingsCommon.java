/*
 * Holds a single checked exception type with no message or data of its own.
 */
package com.brinetro.eds.settings;

public class SettingsCommon
{
	public static class InvalidSettingsPassword extends Exception
	{
		private static final long serialVersionUID = 1L;
	}
}
