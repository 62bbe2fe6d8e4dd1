/*
 * Exposes a release call, a string id and a long running time.
 */
package com.velrivel.database;

public interface ManagedExecutor {

	public void release();

	public String getId();

	public long runningTime();

}
