package com.galvitix.electroserver.plugins;

/**
 * Raised when a plugin fails. The room and user it failed for are added to the message once they
 * are known.
 */
public class PluginException extends Exception {

    /**
     * Both stay null until set, and only set ones are added to the message.
     */
    private String roomName;
    private String userName;

    public PluginException(String msg) {
        super(msg);
    }

    public PluginException(String msg, Throwable cause) {
        super(msg, cause);
    }

    public void setRoomName(String roomName) {
        this.roomName = roomName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    /**
     * With both set this gives, for example, "failed, room=lobby, user=u1"; with neither it is the
     * plain message.
     */
    public String getMessage() {
        String message = super.getMessage();
        if (roomName != null) {
            message += ", room=" + roomName;
        }
        if (userName != null) {
            message += ", user=" + userName;
        }
        return message;
    }

}
