/*
 * Runs tasks on one shared cached thread pool, reached through instance(); submit returns at once.
 */
package com.hg.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 在线程池中执行任务.
 */
public class Dispatcher {

	public interface Task {
		void run() throws Exception;
	}

	private static Dispatcher instance = new Dispatcher();

	private ExecutorService pool = Executors.newCachedThreadPool();

	public static Dispatcher instance() {
		return instance;
	}

	public void submit(final Task task) {
		pool.execute(new Runnable() {
			public void run() {
				try {
					task.run();
				} catch (Exception e) {
					// A failing task is only logged; the caller learns nothing of it.
					HgLogger.error(e);
				}
			}
		});
	}
}
