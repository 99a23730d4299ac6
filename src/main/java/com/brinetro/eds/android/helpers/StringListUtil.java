package com.brinetro.eds.android.helpers;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of strings kept in one string: each item followed by a newline, a backslash or newline in
 * an item escaped by a backslash ("\\" and "\n").
 */
public class StringListUtil
{
	public static List<String> decode(String s)
	{
		List<String> res = new ArrayList<>();
		if(s == null)
			return res;
		StringBuilder sb = new StringBuilder();
		for(int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			if(c == '\\' && i + 1 < s.length())
			{
				char n = s.charAt(++i);
				sb.append(n == 'n' ? '\n' : n);
			}
			else if(c == '\n')
			{
				res.add(sb.toString());
				sb.setLength(0);
			}
			else
				sb.append(c);
		}
		if(sb.length() > 0)
			res.add(sb.toString());
		return res;
	}

	public static String encode(List<String> list)
	{
		StringBuilder sb = new StringBuilder();
		for(String item: list)
		{
			sb.append(item.replace("\\", "\\\\").replace("\n", "\\n"));
			sb.append('\n');
		}
		return sb.toString();
	}
}
