package com.galvitix.electroserver.transactions;

import com.galvitix.electroserver.entities.Room;

/**
 * The outcome of a room creation: a code and, once created, the room.
 */
public class CreateRoomResults {
	public static final int ROOM_CREATED = 0;
	public static final int ROOM_ALREADY_EXISTS = 1;
	public static final int ROOM_NOT_CREATED = 2;

	private int code;
	private Room room;

	public CreateRoomResults(int code, Room room) {
		this.code = code;
		this.room = room;
	}

	public int getCode() {
		return code;
	}

	public Room getRoom() {
		return room;
	}
}
