/*
 * Lazily creates one cached thread pool and hands the same instance to every caller.
 */
package com.zenvitor.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The shared pool for background work. It is unbounded, because screens run polling loops on it
 * for as long as they are open.
 */
public class ThreadPoolProxyFactory {

	private static ExecutorService normalPool;

	/**
	 * It is synchronized so that two concurrent first calls cannot create two pools.
	 */
	public static synchronized ExecutorService getNormalThreadPoolProxy() {
		if (normalPool == null) {
			normalPool = Executors.newCachedThreadPool();
		}
		return normalPool;
	}
}
