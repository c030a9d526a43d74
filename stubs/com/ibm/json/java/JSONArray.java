// Stand-in for the JSON library's com.ibm.json.java.JSONArray, which can't be had here:
// an ArrayList that json-simple writes as a JSON array.
package com.ibm.json.java;

import java.util.ArrayList;

public class JSONArray extends ArrayList<Object>
{
	public JSONArray()
	{
	}

	public JSONArray(int initialCapacity)
	{
		super(initialCapacity);
	}
}
