// Stand-in for the JSON library's com.ibm.json.java.JSONObject, which can't be had here:
// a HashMap that hands parsing and writing to json-simple.
package com.ibm.json.java;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONValue;
import org.json.simple.parser.ContainerFactory;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class JSONObject extends HashMap<String, Object>
{
	// Nested objects and arrays come back as JSONObject and JSONArray
	private static final ContainerFactory CONTAINERS = new ContainerFactory()
	{
		@SuppressWarnings("rawtypes")
		public Map createObjectContainer()
		{
			return new JSONObject();
		}

		@SuppressWarnings("rawtypes")
		public List creatArrayContainer()
		{
			return new JSONArray();
		}
	};

	public static JSONObject parse(String text) throws IOException
	{
		Object parsed;
		try
		{
			parsed = new JSONParser().parse(text, CONTAINERS);
		}
		catch (ParseException e)
		{
			throw new IOException("Invalid JSON: " + e, e);
		}
		if (!(parsed instanceof JSONObject))
			throw new IOException("Not a JSON object: " + text);
		return (JSONObject) parsed;
	}

	public String serialize() throws IOException
	{
		return JSONValue.toJSONString(this);
	}

	@Override
	public String toString()
	{
		return JSONValue.toJSONString(this);
	}
}
