/*
 * Wakes a shared lock at a fixed interval: it waits on its own monitor, then calls notifyAll on
 * the lock, so a thread waiting there, such as QueueManager.run, gets a round about every
 * checkInterval ms (2000 by default).
 */
package ralmetix.AndroidHelper.queue;

public class QueueMonitor implements Runnable {

	protected Object lock;
	public QueueMonitor(Object lock)
	{
		this.lock = lock;
	}

	public QueueMonitor(Object lock, long checkInterval)
	{
		this.lock = lock;
		this.checkInterval = checkInterval;
	}
	
	protected long checkInterval = 2000; // milliseconds
	
	public synchronized long getCheckInterval()
	{
		return this.checkInterval;
	}
	
	public synchronized void setCheckInterval(long milliseconds)
	{
		checkInterval = milliseconds;
	}
	
	private boolean finish = false;
	
	@Override
	public void run()
	{
		while(!shouldFinish())
		{
			try
			{
				synchronized (this)
				{
					// wait releases this monitor, so stop() can enter and cut the interval short.
					this.wait(getCheckInterval());
					synchronized (lock)
					{
						lock.notifyAll();	
					}
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}
	
	public void stop()
	{
		synchronized (this)
		{
			finish = true;
			synchronized (this)
			{
				this.notifyAll();
			}
		}
	}

	public synchronized void start()
	{
		finish = false;
	}
	
	public synchronized boolean shouldFinish()
	{
		return finish;
	}
	
}
