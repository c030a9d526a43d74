/*
 * Models one update answer: a status, the new build's version, the full and patch download URLs
 * and sizes, and an ordered list of history items. Static converters map the server's names to the
 * PlatformType and UpdateStatus enums and back, matching without regard to case and falling back
 * to UNKNOWN. Callers build it with one of two constructors, append history items in order, then
 * read it through getters; only the two URLs can be changed afterwards.
 */
package com.ibm.spss.common.licensing;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 
 * The answer of the license server to a product update check
 *
 */
public class ProductUpdateInfo
{
	/**
	 * Each constant keeps the name the server uses for it, which only the static converters below
	 * read.
	 */
	public enum PlatformType
	{
		WIN32("win32"),
		WIN64("win64"),
		MAC("mac"),
		LINUX("linux"),
		UNKNOWN("");

		private final String serverName;

		PlatformType(String serverName)
		{
			this.serverName = serverName;
		}
	}

	public enum UpdateStatus
	{
		MANDATORY("mandatory"),
		OPTIONAL("optional"),
		UPTODATE("upToDate"),
		UNKNOWN("");

		private final String serverName;

		UpdateStatus(String serverName)
		{
			this.serverName = serverName;
		}
	}

	/**
	 * A non-static inner class, so an item is created from an existing update, e.g. info.new
	 * UpdateHistoryItem("2.0", UpdateStatus.MANDATORY, "Security fix").
	 */
	public class UpdateHistoryItem
	{
		private String version;
		private UpdateStatus status;
		private String description;

		public UpdateHistoryItem(String version, UpdateStatus status, String description)
		{
			this.version = version;
			this.status = status;
			this.description = description;
		}

		public String getVersion()
		{
			return version;
		}

		public UpdateStatus getStatus()
		{
			return status;
		}

		public String getDescription()
		{
			return description;
		}
	}

	private String partNumber;
	private PlatformType os;
	private String language;
	private UpdateStatus updateStatus;
	private String newBuildVersion;
	private String fullBuildURL;
	private String fullBuildSize;
	private String patchBuildURL;
	private String patchBuildSize;
	/**
	 * Created together with the object, so addUpdateHistoryItem works whichever constructor ran;
	 * items keep insertion order.
	 */
	private List<UpdateHistoryItem> updateHistory = new ArrayList<UpdateHistoryItem>();

	public ProductUpdateInfo(String partNumber, PlatformType os, String language, UpdateStatus updateStatus)
	{
		// Leaves the version, both URLs and both sizes null, for answers that carry no new build.
		this(partNumber, os, language, updateStatus, null, null, null, null, null);
	}

	public ProductUpdateInfo(String partNumber, PlatformType os, String language, UpdateStatus updateStatus,
			String newBuildVersion, String fullBuildURL, String fullBuildSize, String patchBuildURL, String patchBuildSize)
	{
		this.partNumber = partNumber;
		this.os = os;
		this.language = language;
		this.updateStatus = updateStatus;
		this.newBuildVersion = newBuildVersion;
		this.fullBuildURL = fullBuildURL;
		this.fullBuildSize = fullBuildSize;
		this.patchBuildURL = patchBuildURL;
		this.patchBuildSize = patchBuildSize;
	}

	//
	// METHOD NAME: 	convertToPlatformType
	// DESCRIPTION: 	Converts the operating system name used by the
	//					license server to a PlatformType
	//
	public static PlatformType convertToPlatformType(String platform)
	{
		// The match ignores case, so "Linux" and "LINUX" both give LINUX; a null or unmatched name
		// fails against every constant and ends at UNKNOWN.
		for (PlatformType type : PlatformType.values())
		{
			if (type.serverName.equalsIgnoreCase(platform))
				return type;
		}
		return PlatformType.UNKNOWN;
	}

	public static String convertPlatformTypeToString(PlatformType platform)
	{
		// A null platform maps to UNKNOWN's server name instead of throwing.
		return (platform == null) ? PlatformType.UNKNOWN.serverName : platform.serverName;
	}

	//
	// METHOD NAME: 	convertToUpdateStatus
	// DESCRIPTION: 	Converts the update status used by the
	//					license server to an UpdateStatus
	//
	public static UpdateStatus convertToUpdateStatus(String status)
	{
		for (UpdateStatus type : UpdateStatus.values())
		{
			// Same matching as convertToPlatformType: "UPTODATE" gives UPTODATE, and anything
			// unmatched gives UNKNOWN.
			if (type.serverName.equalsIgnoreCase(status))
				return type;
		}
		return UpdateStatus.UNKNOWN;
	}

	public void addUpdateHistoryItem(UpdateHistoryItem item)
	{
		updateHistory.add(item);
	}

	public Iterator<UpdateHistoryItem> getUpdateHistoryIterator()
	{
		// Iterates the live list, so adding an item during iteration makes the next call to next
		// throw ConcurrentModificationException.
		return updateHistory.iterator();
	}

	public UpdateStatus getUpdateStatus()
	{
		return updateStatus;
	}

	public String getNewBuildVersion()
	{
		return newBuildVersion;
	}

	public String getFullBuildURL()
	{
		return fullBuildURL;
	}

	public void setFullBuildURL(String fullBuildURL)
	{
		this.fullBuildURL = fullBuildURL;
	}

	public String getFullBuildSize()
	{
		return fullBuildSize;
	}

	public String getPatchBuildURL()
	{
		return patchBuildURL;
	}

	public void setPatchBuildURL(String patchBuildURL)
	{
		this.patchBuildURL = patchBuildURL;
	}
}
