/*
 * Holds one user variable's name and value, set by the constructor and only read afterwards.
 */
package com.galvitix.electroserver.entities;

/**
 * A named user variable.
 */
public class UserVariable
{
	private String name;
	private String value;
	public UserVariable(String name, String value)
	{
		this.name = name;
		this.value = value;
	}
	public String getName()
	{
		return name;
	}

	public String getValue()
	{
		return value;
	}
}
