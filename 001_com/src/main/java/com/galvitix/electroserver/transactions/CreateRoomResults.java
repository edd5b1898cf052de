/*
 * Wraps one of three result codes from CreateRoomTransaction.createRoom: created, name already
 * taken, or room not built.
 */
package com.galvitix.electroserver.transactions;

/**
 * The outcome of a room creation.
 */
public class CreateRoomResults {
	public static final int ROOM_CREATED = 0;
	public static final int ROOM_ALREADY_EXISTS = 1;
	public static final int ROOM_NOT_CREATED = 2;

	private int code;

	public CreateRoomResults(int code) {
		this.code = code;
	}

	public int getCode() {
		return code;
	}
}
