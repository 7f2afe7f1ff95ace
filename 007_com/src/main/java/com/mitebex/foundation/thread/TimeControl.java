package com.mitebex.foundation.thread;

public class TimeControl
{
	/** The last time we slept. */
	private long time;
	
	/** The last time we were blocked. */
	private long blockTime;
	
	/** 
	 * The time that needs to elapse to cause us to pause.
	 */
	private int pauseTime;
	
	/**
	 * Default constructor with a pause time of 500.
	 */
	public TimeControl()
	{
		this(500);
	}
	
	/**
	 * Constructor to specify the block pause time.
	 * @param pauseTime the pause time to set.
	 */
	public TimeControl(int pauseTime)
	{
		this.time = TimeControl.currentTime();
		this.blockTime = TimeControl.currentTime();
		this.setPauseTime(pauseTime);
	}
	
	/**
	 * Should be called on each tick through a loop.  It will
	 * pause the thread to avoid burning CPU if appropriate.
	 */
	public void tick()
	{
		//If we are blocked, then reset the time that we were paused.
		//The idea is that if we are past the pause time waiting on
		//a time so we don't want to just yield all the time.
		if(TimeControl.currentTime() -  this.getBlockTime() > this.getPauseTime())
		{
			this.resetTime();
		}
		//Reset the blocked time since we just got done waiting.
		this.resetBlockTime();
		
		//If we haven't clocked in a while, then we should yield here and 
		//allow something else to run.
		if(TimeControl.currentTime() - this.getTime() > this.getPauseTime())
		{
			Thread.yield();
			this.resetTime();
		}
	}
	
	/**
	 * Simple shortcut method to get the current time from the system.
	 * @return the current time.
	 */
	private static long currentTime()
	{
		return System.currentTimeMillis();
	}

	/**
	 * @return the time
	 */
	private long getTime()
	{
		return this.time;
	}

	/**
	 * @return the blockTime
	 */
	private long getBlockTime()
	{
		return this.blockTime;
	}

	/**
	 * @return the pauseTime
	 */
	private int getPauseTime()
	{
		return this.pauseTime;
	}

	/**
	 * @param pauseTime the pauseTime to set
	 */
	public void setPauseTime(int pauseTime)
	{
		this.pauseTime = pauseTime;
	}
	
	/**
	 * Resets the basic time.
	 */
	public void resetTime()
	{
		this.time = TimeControl.currentTime();
	}
	
	/**
	 * Allows the users to reset the block time.
	 */
	public void resetBlockTime()
	{
		this.blockTime = TimeControl.currentTime();
	}
}
