/*
 * Runs submitted callables on one cached thread pool, created on the first getInstance call and
 * shared after that, and returns each task's Future so the caller can wait on it or cancel it.
 */
package util;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * One executor for the library's background work.
 */
public class FutureThreadPool {

	private static FutureThreadPool instance = null;

	private final ExecutorService executor = Executors.newCachedThreadPool();

	private FutureThreadPool()
	{

	}

	public static FutureThreadPool getInstance()
	{
		if(null == instance)
		{
			instance = new FutureThreadPool();
		}
		return(instance);
	}

	public <T> Future<T> executeTask(Callable<T> task)
	{
		return executor.submit(task);
	}
}
