/*
 * Queue entry that records when it reaches each lifecycle status. Queue moves it from READY to
 * ENQUEUE, PROCESS and then DEQUEUE, and reads the enqueue and process times to find expired jobs.
 * HIGH privilege puts a job ahead of NORMAL ones and lets it use reserved workers.
 */
package com.bradera.util.queue;

public class Job
{
	public static enum Privilege
	{
		NORMAL, HIGH,
	};

	public static enum Status
	{
		READY, ENQUEUE, PROCESS, DEQUEUE,
	};

	private Queue.Priority priority;

	private Status status = Status.READY;
	private Privilege privilege = Privilege.NORMAL;

	/**
	 * A time of -1 means that status has not been reached yet.
	 */
	private long readyTime = -1;
	private long enqueueTime = -1;
	private long processTime = -1;
	private long dequeueTime = -1;

	public Job(Queue.Priority priority)
	{
		setPriority(priority);
		setStatus(Status.READY);
		setPrivilege(Privilege.NORMAL);
	}

	public Status getStatus()
	{
		return status;
	}

	/**
	 * Setting a status again overwrites its earlier time with the current time.
	 */
	public void setStatus(Status status)
	{
		this.status = status;

		if (this.status == Status.READY)
			readyTime = System.currentTimeMillis();
		else if (this.status == Status.ENQUEUE)
			enqueueTime = System.currentTimeMillis();
		else if (this.status == Status.PROCESS)
			processTime = System.currentTimeMillis();
		else if (this.status == Status.DEQUEUE)
			dequeueTime = System.currentTimeMillis();
	}

	public Queue.Priority getPriority()
	{
		return priority;
	}

	public void setPriority(Queue.Priority priority)
	{
		this.priority = priority;
	}

	public long getReadyTime()
	{
		return readyTime;
	}

	public long getEnqueueTime()
	{
		return enqueueTime;
	}

	public long getProcessTime()
	{
		return processTime;
	}

	public long getDequeueTime()
	{
		return dequeueTime;
	}

	public Privilege getPrivilege()
	{
		return privilege;
	}

	public void setPrivilege(Privilege privilege)
	{
		this.privilege = privilege;
	}

}
