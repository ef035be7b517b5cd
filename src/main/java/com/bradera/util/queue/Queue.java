/*
 * Bounded job queue with a cap on concurrent work, all under the instance lock. A job is added
 * with addJob, polled with mayStart or startJob until it moves to the working list, and removed
 * with endJob. HIGH privilege jobs queue ahead of NORMAL ones. A number of worker slots is kept
 * back that only HIGH jobs may use. The timeout getters return expired jobs for the caller to end.
 */
package com.bradera.util.queue;

import java.util.ArrayList;

public class Queue
{
	public static enum Priority
	{
		NORMAL, HIGH,
	};

	private Priority priority;

	private int maxWorkingJob = 0;
	private int maxQueuingJob = 0;
	private ArrayList<Job> queuingJobs = new ArrayList<Job>();
	private ArrayList<Job> workingJobs = new ArrayList<Job>();

	private int maxReservedWorker = 0;

	public Queue(Priority priority, int maxQueuingJob, int maxWorkingJob, int maxReservedWorker)
	{
		setPriority(priority);
		setMaxQueuingJob(maxQueuingJob);

		setMaxWorkingJob(maxWorkingJob);
		setMaxReservedWorker(maxReservedWorker);
	}

	/**
	 * Returns -1 if full; a maxQueuingJob of 0 rejects every job. Otherwise it returns the job's
	 * zero-based position.
	 */
	public synchronized int addJob(Job job)
	{
		if (queuingJobs.size() >= maxQueuingJob)
		{
			return -1; // queue full
		}

		// add queue; high privilege jobs go after the other high privilege jobs
		if (job.getPrivilege() == Job.Privilege.HIGH)
		{
			// Inserts the job before the first non-HIGH job, which keeps HIGH jobs in arrival
			// order. For example, [H1, N1] plus H2 gives [H1, H2, N1] and returns 1.
			int index = queuingJobs.size();
			for (int i = 0; i < queuingJobs.size(); i++)
			{
				if (queuingJobs.get(i).getPrivilege() != Job.Privilege.HIGH)
				{
					index = i;
					break;
				}
			}

			queuingJobs.add(index, job);
		}
		else
		{
			queuingJobs.add(job);
		}

		// update job status
		job.setStatus(Job.Status.ENQUEUE);

		// get queue order
		int order = getJobOrder(job);

		return order;
	}

	public synchronized int getJobOrder(Job job)
	{
		return queuingJobs.indexOf(job);
	}

	/**
	 * Only the head of the queue may start. With maxWorkingJob 5 and maxReservedWorker 2, a NORMAL
	 * job starts only while fewer than 3 are working, and a HIGH job while fewer than 5.
	 */
	public synchronized boolean mayStart(Job job)
	{
		int order = getJobOrder(job);
		if (order == 0)
		{
			if ((job.getPrivilege() == Job.Privilege.HIGH) && (workingJobs.size() < maxWorkingJob))
			{
				return true;
			}
			else if ((job.getPrivilege() != Job.Privilege.HIGH) && (workingJobs.size() < (maxWorkingJob - maxReservedWorker)))
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * The check and the move happen under one lock, so two threads cannot both take the last slot.
	 */
	public synchronized boolean startJob(Job job)
	{
		if (mayStart(job))
		{
			queuingJobs.remove(job);

			workingJobs.add(job);

			job.setStatus(Job.Status.PROCESS);
			return true;
		}
		return false;
	}

	/**
	 * Works for both waiting and working jobs, and returns false if the job is in neither list.
	 */
	public synchronized boolean endJob(Job job)
	{
		if (workingJobs.contains(job))
		{
			workingJobs.remove(job);

			job.setStatus(Job.Status.DEQUEUE);
			return true;
		}
		else if (queuingJobs.contains(job))
		{
			queuingJobs.remove(job);

			job.setStatus(Job.Status.DEQUEUE);
			return true;
		}
		return false;
	}

	public int getMaxWorkingJob()
	{
		return maxWorkingJob;
	}

	public void setMaxWorkingJob(int maxJob)
	{
		this.maxWorkingJob = maxJob;
	}

	public int getQueueLength()
	{
		return queuingJobs.size();
	}

	public int getWorkingLength()
	{
		return workingJobs.size();
	}

	public Priority getPriority()
	{
		return priority;
	}

	public void setPriority(Priority priority)
	{
		this.priority = priority;
	}

	public int getMaxQueuingJob()
	{
		return maxQueuingJob;
	}

	public void setMaxQueuingJob(int maxQueuingJob)
	{
		this.maxQueuingJob = maxQueuingJob;
	}

	/**
	 * Returns a new list and removes nothing; the caller must call endJob on each job to drop it.
	 */
	public synchronized ArrayList<Job> getTimeoutQueuingJobs(long expiredMillis)
	{
		ArrayList<Job> jobs = new ArrayList<Job>();

		long currentTime = System.currentTimeMillis();

		for (int i = 0; i < queuingJobs.size(); i++)
		{
			// job expired
			if ((currentTime - queuingJobs.get(i).getEnqueueTime()) >= expiredMillis)
			{
				jobs.add(queuingJobs.get(i));
			}
		}

		return jobs;
	}

	/**
	 * Age here is measured from the time processing started, not from enqueueing.
	 */
	public synchronized ArrayList<Job> getTimeoutWorkingJobs(long expiredMillis)
	{
		ArrayList<Job> jobs = new ArrayList<Job>();

		long currentTime = System.currentTimeMillis();

		for (int i = 0; i < workingJobs.size(); i++)
		{
			// job expired
			if ((currentTime - workingJobs.get(i).getProcessTime()) >= expiredMillis)
			{
				jobs.add(workingJobs.get(i));
			}
		}

		return jobs;
	}

	public int getMaxReservedWorker()
	{
		return maxReservedWorker;
	}

	public void setMaxReservedWorker(int maxReservedWorker)
	{
		this.maxReservedWorker = maxReservedWorker;
	}

}
