/*
 * Holds one room variable: its name and value, a locked flag that makes Room.updateRoomVariable
 * refuse to replace it, a persistent flag, and an owning user name. The owner is null when there
 * is none; otherwise Room uses it to find and drop a departing user's non-persistent variables.
 */
package com.galvitix.electroserver.entities;

public class RoomVariable
{
	private String name;
	private String value;
	private boolean locked;
	private boolean persistent;
	private String userName = null;
	public RoomVariable(String name, String value, boolean locked, boolean persistent, String userName)
	{
		this.name = name;
		this.value = value;
		this.locked = locked;
		this.persistent = persistent;
		this.userName = userName;
	}
	public String getName()
	{
		return name;
	}

	public String getValue()
	{
		return value;
	}

	public String getUserName()
	{
		return userName;
	}

	public boolean isLocked()
	{
		return locked;
	}

	public boolean isPersistent()
	{
		return persistent;
	}

	public String toString()
	{
		return "RoomVariable, Persistent = "
			+ isPersistent()
			+ ", Locked = "
			+ isLocked()
			+ " Name = "
			+ getName()
			+ ", value = "
			+ getValue();
	}
}
