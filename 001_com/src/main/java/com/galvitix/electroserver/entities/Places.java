package com.galvitix.electroserver.entities;

import com.galvitix.electroserver.plugins.AbstractPlugin;
import com.galvitix.electroserver.plugins.PluginException;
import com.galvitix.electroserver.utilities.XmlHelper;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Registry of zones and server-level plugins. Zone and plugin maps are synchronized individually;
 * compound steps lock on the zone map, and room membership changes lock on this object.
 */
public class Places
{
	private Logger logger;
	private Map zones = Collections.synchronizedMap(new HashMap());
	private Map plugins = Collections.synchronizedMap(new HashMap());

	public Places(String name)
	{
		logger = Logger.getLogger(name);
		logger.fine("Places created");
	}

	public Places()
	{
		this(Places.class.getName());
	}

	/**
	 * Skips doNotSendTo by reference. When ignoreUpdatable is false, rooms whose isUpdatable() is
	 * false are also skipped. A null doNotSendTo excludes nothing.
	 */
	private void doSendMessageToZone(Zone zone, String message, Room doNotSendTo, boolean ignoreUpdatable)
	{
		Room[] r = zone.getRooms();
		for (int i = 0; i < r.length; i++)
		{
			Room sendTo = r[i];
			if (sendTo == doNotSendTo)
			{
				continue;
			}
			if (!ignoreUpdatable)
			{
				if (sendTo.isUpdatable() == false)
				{
					continue;
				}
			}
			sendMessageToRoom(sendTo, message);
		}
	}

	/**
		Call to send a message to every room in a Zone.  Works like a simple broadcaster.
		@param zone The Zone to send to
		@param message The message
		@param everyRoom If true, send to every room regardless of Updatable status, if false
		then send to only "updatable" rooms.
	*/
	public void sendMessageToZone(Zone zone, String message, boolean everyRoom)
	{
		// The everyRoom flag is passed as ignoreUpdatable, so true reaches every room and false
		// reaches only updatable rooms.
		doSendMessageToZone(zone, message, null, everyRoom);
	}

	/**
		Call to send a message to all rooms in a Zone, except the specified Room.  Use this if a user is both
		in a Room and a Zone and wants to broadcast to all other Rooms in the Zone in which they dont belong.
		@param zone The Zone to send to
		@param message The message
		@param doNotSendTo The room to NOT send to
		@param everyRoom If true, send to every room regardless of Updatable status, if false
		then send to only "updatable" rooms.
	*/
	public void sendMessageToOtherRoomsInZone(Zone zone, String message, Room doNotSendTo, boolean everyRoom)
	{
		doSendMessageToZone(zone, message, doNotSendTo, everyRoom);
	}

	/**
		Call to broadcast a message to a Room.
		@param room The Room to send to
		@param message The message
	*/
	public void sendMessageToRoom(Room room, String message)
	{
		// getUsers returns a snapshot array, so users joining or leaving during the loop do not
		// disturb it.
		User[] u = room.getUsers();
		for (int i = 0; i < u.length; i++)
		{
			User sendTo = u[i];
			sendTo.sendMessage(message);
		}

	}

	public String[] getAllZoneNames()
	{
		synchronized (zones)
		{
			// Sizing and copying happen under the map lock so the key count cannot change between
			// the two steps.
			String[] names = new String[zones.size()];
			zones.keySet().toArray(names);
			return names;
		}
	}

	public boolean zoneExists(String name)
	{
		return zones.containsKey(name);
	}

	public Zone getZoneByName(String name)
	{
		return (Zone) zones.get(name);
	}

	public Zone getOrCreateZone(String name)
	{
		// The lookup and the insert share one lock so two callers cannot each create a zone with
		// the same name.
		synchronized (zones)
		{
			Zone z = getZoneByName(name);
			if (z == null)
			{
				z = new Zone(name);
				addZone(z);
			}
			return z;
		}
	}

	public void addZone(Zone zone)
	{
		// The zone is keyed by its current name; a zone with the same name replaces the earlier
		// one.
		zones.put(zone.getName(), zone);
	}

	public void removeZone(Zone zone)
	{
		// The zone is removed by value, so this works even if its key and name no longer match.
		// Only the first matching entry is removed.
		zones.values().remove(zone);
	}

	public AbstractPlugin getPluginByName(String name)
	{
		return (AbstractPlugin) plugins.get(name);
	}

	public void addPlugin(AbstractPlugin plugin)
	{
		plugins.put(plugin.getName(), plugin);
	}

	/**
	 * Joining the current room is rejected before anything changes. Otherwise the old room is left
	 * first, then the full room list is sent if the new room is updatable, and only then is the
	 * user entered.
	 */
	public synchronized void joinRoom(Room room, User user)
	{
		Room oldRoom = user.getRoom();
		String currentRoomName = null;
		if (room == oldRoom)
		{
			user.sendMessage(XmlHelper.CANT_JOIN_SAME_ROOM);
			return;
		}
		try
		{
			if (oldRoom != null)
			{
				currentRoomName = oldRoom.getName();
				leaveRoom(oldRoom, user);
			}

			// This overwrites the old room's name, so a PluginException from leaving is reported
			// under the new room's name.
			currentRoomName = room.getName();

			if (room.isUpdatable())
			{
				sendFullRoomList(room.getZone(), user);
			}
			enterRoom(room, user);
		}
		catch (PluginException e)
		{
			// This will be a plugin if room variable, or custom plugin
			e.setRoomName(currentRoomName);
			e.setUserName(user.getName());
			logger.log(Level.SEVERE, e.getMessage(), e);
		}

	}
	/**
	 * The user's room is cleared only if leaving succeeds. If a plugin throws, the user still
	 * points at the room even though removeUser may already have dropped them.
	 */
	public synchronized void leave(User user)
	{
		Room room = user.getRoom();
		if (room != null)
		{
			try
			{
				leaveRoom(room, user);
				user.setRoom(null);
			}
			catch (PluginException e)
			{
				// This will be a plugin if room variable, or custom plugin
				e.setRoomName(room.getName());
				e.setUserName(user.getName());
				logger.log(Level.SEVERE, e.getMessage(), e);
			}
		}

	}

	/**
	 * The other occupants are told of the join before the user is added, so the newcomer does not
	 * receive their own join notice.
	 */
	private void enterRoom(Room room, User user) throws PluginException
	{
		if (room.isUserListEnabled())
		{
			sendMessageToRoom(room, XmlHelper.buildUserJoinedXml(room, user));
		}
		room.addUser(user);
		user.setRoom(room);

		String xml = XmlHelper.buildEnterRoomXml(room);
		user.sendMessage(xml);
		if (!room.isHidden())
		{
			sendPartialRoomUpdateToZone(room.getZone(), room, null);
		}
	}

	/**
	 * Departure order: deletion notices for the user's non-persistent variables go out while the
	 * user is still present, then the user is removed, then the zone is updated. An empty
	 * non-persistent room is destroyed, and the zone is dropped if it has no rooms left.
	 */
	private void leaveRoom(Room room, User user) throws PluginException
	{
		Zone oldZone = room.getZone();

		// Delete non-persistent user room variables
		String[] vnames = room.getUserVariableNames(user);
		for (int n = 0; n < vnames.length; n++)
		{
			RoomVariable v = room.getRoomVariable(vnames[n]);
			if (v != null && v.isPersistent() == false)
			{
				sendMessageToRoom(room, XmlHelper.buildUpdateRoomVariableXml(v, "Delete"));
			}
		}

		// Remove user.
		room.removeUser(user);

		// Now notify other users
		if (room.isHidden())
		{
			// if it's hidden send a fake sendRemoveRoomUpdate to only the user that left
			sendRemoveRoomUpdateToUser(oldZone, room, user);
		}
		else
		{
			// The leaving user is passed as the extra recipient because they are no longer in the
			// room and would otherwise miss the update.
			sendPartialRoomUpdateToZone(oldZone, room, user);
		}
		if (room.getNumberOfUsers() == 0)
		{
			if (!room.isPersistent())
			{
				if (!room.isHidden())
				{
					sendRemoveRoomUpdate(oldZone, room, user);
				}
				// destroy room.
				room.destroy();
				oldZone.removeRoom(room);
			}
			// Runs even when the room is persistent, but the zone is removed only if its room
			// count is zero.
			removeZoneIfEmpty(oldZone);

		}
		else
		{
			sendUserLeave(user, room);
			if (room.isNumbered())
			{
				sendUserRenumber(room, user);
			}
			if (!room.isUpdatable())
			{
				sendFullRoomList(oldZone, user);
			}
		}

	}
	private void removeZoneIfEmpty(Zone zone)
	{
		// The count check and the removal happen under the zone map lock, matching
		// getOrCreateZone.
		synchronized (zones)
		{
			if (zone.getNumberOfRooms() == 0)
			{
				removeZone(zone);
			}
		}
	}

	private void sendUserRenumber(Room room, User user)
	{
		sendMessageToRoom(room, XmlHelper.buildRenumberRoomXml(room.getUsers()));
	}

	private void sendUserLeave(User user, Room room)
	{
		if (room.isUserListEnabled())
		{
			String name = user.getName();
			String xml = XmlHelper.buildUserLeftXml(name);
			sendMessageToRoom(room, xml);
		}
	}

	/*
	 * Sends a partial room update to the given zone, and to the given user if not null.
	 */
	public synchronized void sendPartialRoomUpdateToZone(Zone zone, Room room, User sendToUser)
	{
		String roomName = room.getName();
		String description = room.getDescription();
		int userCount = room.getNumberOfUsers();
		int maxUsers = room.getCapacity();
		boolean hasPassword = room.isPasswordProtected();

		String result =
			XmlHelper.buildPartialRoomUpdateXml(
				zone.getName(),
				zone.getNumberOfUsers(),
				roomName,
				description,
				userCount,
				maxUsers,
				hasPassword);
		// Only updatable rooms receive the partial update.
		sendMessageToZone(zone, result, false);
		if (sendToUser != null)
		{
			sendToUser.sendMessage(result);
		}
	}

	private void doSendRemoveRoomUpdate(
		Zone zone,
		Room room,
		User sendToUser,
		boolean sendToOtherRoomsInZone,
		boolean onlyToUser)
	{
		String roomName = room.getName();
		String result = XmlHelper.buildRemoveRoomUpdateXml(zone.getName(), zone.getNumberOfUsers(), roomName);
		if (sendToUser != null)
		{
			sendToUser.sendMessage(result);
		}
		// When onlyToUser is true, the room update reaches only sendToUser, which is how hidden
		// rooms stay invisible to everyone else.
		if (onlyToUser)
		{
			return;
		}
		if (sendToOtherRoomsInZone)
		{
			sendMessageToOtherRoomsInZone(zone, result, room, false);
		}
		else
		{
			sendMessageToZone(zone, result, false);
		}
	}

	/**
	 * sendRemoveRoomUpdate is sent to every updatable room in the zone, and to the given user if not null.
	 */
	public synchronized void sendRemoveRoomUpdate(Zone zone, Room room, User lastUserInRoom)
	{
		doSendRemoveRoomUpdate(zone, room, lastUserInRoom, false, false);
	}

	/*
	 * This message is sent to every room but this room.
	 */
	public synchronized void sendRemoveRoomUpdateToOtherRooms(Zone zone, Room room)
	{
		doSendRemoveRoomUpdate(zone, room, null, true, false);
	}

	/*
	 * This message is sent to a single recipient. Used when leaving a hidden room
	 */
	private synchronized void sendRemoveRoomUpdateToUser(Zone zone, Room room, User user)
	{
		doSendRemoveRoomUpdate(zone, room, user, false, true);
	}

	private void doSendCreateRoomUpdate(Zone zone, Room room, boolean toOtherRoomsOnly)
	{
		String result =
			XmlHelper.buildCreateRoomUpdateXml(
				zone.getName(),
				zone.getNumberOfUsers(),
				room.getName(),
				room.getDescription(),
				room.getNumberOfUsers(),
				room.getCapacity(),
				room.isPasswordProtected());
		if (toOtherRoomsOnly)
		{
			sendMessageToOtherRoomsInZone(zone, result, room, false);
		}
		else
		{
			sendMessageToZone(zone, result, false);
		}
	}

	/**
	 * Sends the create room update to every updatable room in the zone.
	 */
	public synchronized void sendCreateRoomUpdate(Zone zone, Room room)
	{
		doSendCreateRoomUpdate(zone, room, false);
	}

	public void sendCreateRoomUpdateToOtherRooms(Zone zone, Room room)
	{
		doSendCreateRoomUpdate(zone, room, true);
	}

	public synchronized void sendFullRoomList(Zone zone, User user)
	{
		String result = XmlHelper.buildEnterZoneXml(zone);
		user.sendMessage(result);
	}

	public String toString()
	{
		int zones = 0;
		int rooms = 0;
		int users = 0;
		synchronized (this.zones)
		{
			zones = this.zones.size();
			// Iterating the values view of a synchronized map requires holding the map's lock,
			// which this block does.
			for (Iterator itr = this.zones.values().iterator(); itr.hasNext();)
			{
				Zone z = (Zone) itr.next();
				rooms += z.getNumberOfRooms();
				users += z.getNumberOfUsers();
			}
		}
		StringBuffer sb = new StringBuffer();
		sb.append("zones=").append(zones);
		sb.append(", total rooms=").append(rooms);
		sb.append(", total users=").append(users);
		return sb.toString();
	}
}
