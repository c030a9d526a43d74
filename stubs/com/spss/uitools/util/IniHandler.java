// Stand-in for the host application's IniHandler, which can't be had here:
// reads an ini file of [sections] and key=value lines.
package com.spss.uitools.util;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Map;

public class IniHandler
{
	private final Map<String, LinkedList<String>> values = new HashMap<String, LinkedList<String>>();
	private final boolean ignoreCase;

	private IniHandler(boolean ignoreCase)
	{
		this.ignoreCase = ignoreCase;
	}

	// Returns the file's contents, or null when the file can't be read
	public static IniHandler loadIniFile(String path, boolean ignoreCase, String encoding)
	{
		IniHandler ini = new IniHandler(ignoreCase);
		try
		{
			String section = "";
			for (String line : Files.readAllLines(Paths.get(path), Charset.forName(encoding)))
			{
				line = line.trim();
				int equals = line.indexOf('=');
				if (line.startsWith("[") && line.endsWith("]"))
					section = line.substring(1, line.length() - 1).trim();
				else if (equals > 0 && !line.startsWith(";") && !line.startsWith("#"))
					ini.add(section, line.substring(0, equals).trim(), line.substring(equals + 1).trim());
			}
		}
		catch (IOException e)
		{
			return null;
		}
		return ini;
	}

	private String name(String section, String key)
	{
		String name = section + "\n" + key;
		return ignoreCase ? name.toLowerCase(Locale.ENGLISH) : name;
	}

	private void add(String section, String key, String value)
	{
		LinkedList<String> list = values.get(name(section, key));
		if (list == null)
		{
			list = new LinkedList<String>();
			values.put(name(section, key), list);
		}
		list.add(value);
	}

	// Returns the values of the key in the section, an empty list when there are none
	public LinkedList<String> getPrivateProfileString(String section, String key)
	{
		LinkedList<String> list = values.get(name(section, key));
		return (list == null) ? new LinkedList<String>() : new LinkedList<String>(list);
	}
}
