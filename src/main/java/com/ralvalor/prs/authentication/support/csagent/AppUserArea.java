package com.ralvalor.prs.authentication.support.csagent;

/**
 * One row of T_APP_USE_AREA: an app, the type of its use area and the area id.
 */
public class AppUserArea
{
	private String appId;
	private String type;
	private String areaId;

	/**
	 * Holds the three values as given; nothing is checked, so nulls stay null.
	 */
	public AppUserArea(String appId, String type, String areaId)
	{
		this.appId = appId;
		this.type = type;
		this.areaId = areaId;
	}

	public String getType()
	{
		return type;
	}

	public String getAreaId()
	{
		return areaId;
	}
}
