/*
 * Bundles the server, People and Places services with the timeout message and the two timeout
 * lengths so that timeout handling can receive them as one object. Every field is set only in the
 * constructor. schedule passes the runnable and time straight to
 * NioServer.scheduleSynchronousCallback and returns its TimerTask, which the caller can keep to
 * cancel the timeout.
 */
package com.galvitix.electroserver.entities;

import java.util.TimerTask;

import org.fennonix.protoplex.nioimpl.server.NioServer;

/**
	Holds the settings and services needed for login and idle timeouts, and schedules
	timeout callbacks through the NIO server.
*/
public class TimeoutInfo
{
	private NioServer nioServer;
	private People people;
	private Places places;
	private String timeoutMessage;
	private long noLoginTimeout;
	private long idleTimeout;

	public TimeoutInfo(
		NioServer nioServer,
		People people,
		Places places,
		String timeoutMessage,
		long noLoginTimeout,
		long idleTimeout)
	{
		this.nioServer = nioServer;
		this.people = people;
		this.places = places;
		this.timeoutMessage = timeoutMessage;
		this.noLoginTimeout = noLoginTimeout;
		this.idleTimeout = idleTimeout;
	}

	public TimerTask schedule(Runnable runnable, long time)
	{
		return nioServer.scheduleSynchronousCallback(runnable, time);
	}

	public People getPeople()
	{
		return people;
	}
	public Places getPlaces()
	{
		return places;
	}
	public String getTimeoutMessage()
	{
		return timeoutMessage;
	}
	public long getNoLoginTimeout()
	{
		return noLoginTimeout;
	}
	public long getIdleTimeout()
	{
		return idleTimeout;
	}

}
