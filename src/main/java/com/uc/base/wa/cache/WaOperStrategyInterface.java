/*
 * Lets a caller map each head or body key to the thread that fetches it.
 */
package com.uc.base.wa.cache;

import java.util.HashMap;

public interface WaOperStrategyInterface {
	
	public final int THREAD_MAIN = 0;
	public final int THREAD_WA = 1;
	public final int THREAD_SYNC = 2;
	public final int THREAD_DEFAULT = THREAD_MAIN;
	
	public void initHeadOperationsStrategy(HashMap<String, Integer> map);
		
	public void initBodyOperationsStrategy(HashMap<String, Integer> map);
}
