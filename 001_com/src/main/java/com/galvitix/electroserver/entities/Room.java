/*
 * Holds one room's state: the users in it, its room variables keyed by name and its plugins keyed
 * by name, each in a synchronized collection, plus flags for visibility, numbering, capacity and
 * password. The protected addUser and removeUser change the user set and then notify plugins
 * through RunPluginHelper. removeUser also drops the leaving user's non-persistent variables and,
 * in a numbered room, renumbers the users who remain. destroy runs the plugins' destroy hook
 * before it clears every collection. The array getters return snapshots taken while holding that
 * collection's lock.
 */
package com.galvitix.electroserver.entities;

import com.galvitix.electroserver.plugins.AbstractPlugin;
import com.galvitix.electroserver.plugins.PluginException;
import com.galvitix.electroserver.plugins.utilities.RunPluginHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Room
{
	private String name;
	private Zone zone;
	private String description = null;
	private boolean persistent;
	private boolean hidden = false;
	private boolean floodingFilterEnabled = true;
	private boolean updatable = true;
	private boolean numbered = false;
	private boolean userListEnabled = true;
	private int nextNumber = 0;
	/**
	 * A capacity of -1 means no limit; isFull treats it that way.
	 */
	private int capacity = -1;
	private String password = null;
	private boolean userVariablesEnabled = true;
	/**
	 * Keyed by variable name, so adding a variable whose name is already present replaces the old
	 * one.
	 */
	private Map variables = Collections.synchronizedMap(new HashMap());
	private Set users = Collections.synchronizedSet(new HashSet());
	private Map plugins = Collections.synchronizedMap(new HashMap());

	public Room(String name, Zone zone)
	{
		this.name = name;
		this.zone = zone;
	}

	/**
	 * Plugins are told to destroy before the maps are cleared; if runDestroy throws, the clearing
	 * steps below do not run.
	 */
	public void destroy() throws PluginException
	{
		pluginDestroy();
		plugins.clear();
		users.clear();
		variables.clear();
		nextNumber = 0;
	}

	public String getName()
	{
		return name;
	}

	public Zone getZone()
	{
		return zone;
	}

	public int getNumberOfUsers()
	{
		return users.size();
	}

	public User[] getUsers()
	{
		// Holding the lock keeps size() and toArray consistent; otherwise an add between them
		// would make toArray return a new array that is discarded, and the short array would be
		// returned.
		synchronized (users)
		{
			User[] u = new User[users.size()];
			users.toArray(u);
			return u;
		}
	}

	/**
	 * Add a user to the room and notify all plugins
	 */
	protected synchronized void addUser(User user) throws PluginException
	{
		// The user is in the set before plugins are notified, so if a plugin throws, the user
		// stays added.
		users.add(user);
		pluginUserEnter(user.getName(), user.getNumber());
	}

	/**
	 * Remove a user from the room and notify all plugins
	 * 
	 */
	protected synchronized void removeUser(User user) throws PluginException
	{
		// Plugins get the user's number before renumbering, so they see the number the user held
		// in this room.
		users.remove(user);
		pluginUserExit(user.getName(), user.getNumber());
		clearUserVariables(user);
		if (isNumbered())
		{
			renumberUsers();
		}

	}

	private void clearUserVariables(User user)
	{
		String[] names = getUserVariableNames(user);
		for (int n = 0; n < names.length; n++)
		{
			deleteRoomVariable(names[n]);
		}

	}

	/**
	 * Returns only non-persistent variables whose owner name equals this user's name; variables
	 * with a null owner never match.
	 */
	protected String[] getUserVariableNames(User user)
	{
		String name = user.getName();
		RoomVariable[] all = getRoomVariables();
		List names = new ArrayList();
		for (int n = 0; n < all.length; n++)
		{
			RoomVariable r = all[n];
			String n2 = r.getUserName();
			if (n2 != null && n2.equals(name) && r.isPersistent() == false)
			{
				names.add(r.getName());
			}
		}
		String[] s = new String[names.size()];
		names.toArray(s);
		return s;
	}

	/**
	 * Gives 0, 1, 2 and so on to numbered users only, in HashSet iteration order rather than join
	 * order. For example, three numbered users and one unnumbered user get 0, 1 and 2, and
	 * nextNumber becomes 3. If no user is numbered, nextNumber is left unchanged.
	 */
	private void renumberUsers()
	{
		User[] u = getUsers();
		int number = 0;
		for (int i = 0; i < u.length; i++)
		{
			User user = u[i];
			if (user.isNumbered())
			{
				user.setNumber(number);
				number++;
				setNextNumber(number);
			}
		}
	}
	public void setPersistent(boolean val)
	{
		persistent = val;
	}

	public boolean isPersistent()
	{
		return persistent;
	}

	public boolean isNumbered()
	{
		return numbered;
	}

	public void setNumbered(boolean val)
	{
		numbered = val;
	}

	public void setNextNumber(int number)
	{
		nextNumber = number;
	}

	/**
	 * Returns the current value and then advances it; with nextNumber 3 this returns 3 and leaves
	 * 4.
	 */
	public int getNextNumber()
	{
		int num = nextNumber;
		nextNumber++;
		return num;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;

		if (description == null)
		{
			return;
		}
		// Only the local copy is trimmed, so "  lobby " is stored untrimmed, while a blank or
		// whitespace-only value is stored as null.
		description = description.trim();
		if (description.length() == 0)
		{
			this.description = null;
		}
	}

	public int getCapacity()
	{
		return capacity;
	}

	public void setCapacity(int capacity)
	{
		this.capacity = capacity;
	}

	public boolean isFull()
	{
		// For example, with capacity 2 the room is full at 2 users; with -1 it is never full.
		return (capacity != -1) && (users.size() >= capacity);
	}

	public boolean isHidden()
	{
		return hidden;
	}

	public void setHidden(boolean hidden)
	{
		this.hidden = hidden;
	}

	public boolean isUpdatable()
	{
		return updatable;
	}

	public void setUpdatable(boolean updatable)
	{
		this.updatable = updatable;
	}

	public boolean isPasswordProtected()
	{
		return password != null;
	}

	public boolean passwordValid(String password)
	{
		// With no password set, any input is accepted, including null. Otherwise, null or empty
		// input is rejected, and anything else must match exactly, case included.
		if (this.password == null)
		{
			return true;
		}
		else if (password == null || password.length() == 0)
		{
			return false;
		}
		else
		{
			return password.equals(this.password);
		}
	}

	public void setPassword(String val)
	{
		password = val;
		// An empty string is stored as null, which leaves the room without password protection.
		if (val != null && val.length() == 0)
		{
			password = null;
		}
	}

	public boolean isFloodingFilterEnabled()
	{
		return floodingFilterEnabled;
	}

	public void setFloodFilteringEnabled(boolean floodingFilterEnabled)
	{
		this.floodingFilterEnabled = floodingFilterEnabled;
	}

	public boolean areUserVariablesEnabled()
	{
		return userVariablesEnabled;
	}

	public void setUserVariablesEnabled(boolean userVariablesEnabled)
	{
		this.userVariablesEnabled = userVariablesEnabled;
	}

	public RoomVariable getRoomVariable(String name)
	{
		return (RoomVariable) variables.get(name);
	}

	public void addRoomVariable(RoomVariable var)
	{
		variables.put(var.getName(), var);
	}

	public void deleteRoomVariable(String name)
	{
		variables.remove(name);
	}

	public void updateRoomVariable(RoomVariable var)
	{
		// The check and the put happen under the map's lock so no other thread can insert between
		// them. An existing locked variable is kept, and the new one is dropped without notice.
		synchronized (variables)
		{
			RoomVariable old = (RoomVariable) variables.get(var.getName());
			if (old != null && old.isLocked())
			{
				return;
			}
			else
			{
				variables.put(var.getName(), var);
			}
		}
	}
	/**
	 * Obtains a list of RoomVariable instances. This is a snapshot.
	 * @return A list of RoomVariable instances.
	 */
	public RoomVariable[] getRoomVariables()
	{
		synchronized (variables)
		{
			RoomVariable[] v = new RoomVariable[variables.size()];
			variables.values().toArray(v);
			return v;
		}
	}
	public AbstractPlugin getPluginByName(String name)
	{
		return (AbstractPlugin) plugins.get(name);
	}

	public void addPlugin(AbstractPlugin plugin)
	{
		plugins.put(plugin.getName(), plugin);
	}

	private void pluginUserEnter(String username, int userNumber) throws PluginException
	{
		Collection c = plugins.values();
		// An unmodifiable view of the live plugin values, not a copy, so the helper cannot change
		// the map.
		Collection c2 = Collections.unmodifiableCollection(c);
		RunPluginHelper.runUserEnter(c2, username, userNumber);
	}

	private void pluginUserExit(String username, int userNumber) throws PluginException
	{
		Collection c = plugins.values();
		Collection c2 = Collections.unmodifiableCollection(c);
		RunPluginHelper.runUserExit(c2, username, userNumber);
	}

	private void pluginDestroy() throws PluginException
	{
		Collection c = plugins.values();
		Collection c2 = Collections.unmodifiableCollection(c);
		RunPluginHelper.runDestroy(c2);
	}

	/**
	 * @return Returns the userListEnabled.
	 */
	public boolean isUserListEnabled()
	{
		return userListEnabled;
	}
	/**
	 * @param userListEnabled The userListEnabled to set.
	 */
	public void setUserListEnabled(boolean userListEnabled)
	{
		this.userListEnabled = userListEnabled;
	}

	public String getPassword()
	{
		return password;
	}
}
