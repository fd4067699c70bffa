/*
 * Builds and memoizes per-category cache configurations that assign each head and body data key to
 * one of three thread groups: main, the WA looper, or sync. create wraps a category in a new
 * WaCache. updateCacheConfig first looks the config up in that cache by a key built from the
 * category and the strategy's class. On a miss it asks the caller's strategy and
 * WaSystemDataHelper to fill key-to-thread maps, sorts the entries into three WaConfigItem
 * objects, and stores the result back in the cache. The system split is computed once and kept in
 * static arrays that every later call reuses.
 */
package com.uc.base.wa.cache;

import android.util.Log;

import com.uc.base.wa.config.WaConfigItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class WaCacheCreater {
	
	/**
	 * These six arrays are the system key split per thread group, filled on the first build and
	 * never reset, so later changes to the system strategy are not picked up.
	 */
	private static String[] gSystemMainThreadHeadConfig = null;
	private static String[] gSystemCacheThreadHeadConfig = null;
	private static String[] gSystemSyncThreadHeadConfig = null;
	private static String[] gSystemMainThreadBodyConfig = null;
	private static String[] gSystemCacheThreadBodyConfig = null;
	private static String[] gSystemSyncThreadBodyConfig = null;
	
	/**
	 * The key joins the category and the strategy's canonical class name, so "ev" with strategy
	 * class a.b.S gives "ev#a.b.S", and a null strategy gives just "ev". For an anonymous class
	 * getCanonicalName returns null, giving "ev#null".
	 */
	private static String genConfigKey(String category, WaOperStrategyInterface waThreadStrategy) {
		if (waThreadStrategy == null) {
			return category;
		} else {
			String className = waThreadStrategy.getClass().getCanonicalName();
			return (new StringBuilder(category))
				.append("#").append(className).toString();
		}
	}
	
	public static WaCacheInterface create(String category) {
		return new WaCache(category);
	}
	
	public static WaCacheConfig updateCacheConfig(String category, WaCacheInterface cacheInterface
			, WaOperStrategyInterface waThreadStrategy) 
	{
		// A null cache fails the instanceof check too, so both null arguments log a stack trace
		// and return null.
		if (!(cacheInterface instanceof WaCache)
				|| category == null) {
			Log.e("gzm_wa_WaCacheCreater", "", new Throwable());
			return null;
		}
		
		WaCache cache = (WaCache)cacheInterface;
		String configKey = genConfigKey(category, waThreadStrategy);
		// Configs are memoized per key inside the cache, so the strategy callbacks run only on the
		// first request for a key.
		WaCacheConfig config = cache.getWaCacheConfig(configKey);
		if (config != null) {
			return config;
		}
		
		HashMap<String, Integer> headOperaMap = null;
		HashMap<String, Integer> bodyOperaMap = null;
		if (waThreadStrategy != null) {
			headOperaMap = new HashMap<String, Integer>();
			waThreadStrategy.initHeadOperationsStrategy(headOperaMap);
			bodyOperaMap = new HashMap<String, Integer>();		
			// The body map is seeded with the head entries before the body strategy runs, so the
			// body config also lists head keys, and a body entry overrides the thread chosen for
			// the same head key.
			waThreadStrategy.initHeadOperationsStrategy(bodyOperaMap);
			waThreadStrategy.initBodyOperationsStrategy(bodyOperaMap);
		}
		HashMap<String, Integer> systemHeadOperaMap = new HashMap<String, Integer>();
		WaSystemDataHelper.getInstance().initHeadOperationsStrategy(systemHeadOperaMap);
		HashMap<String, Integer> systemBodyOperaMap = new HashMap<String, Integer>();
		WaSystemDataHelper.getInstance().initHeadOperationsStrategy(systemBodyOperaMap);
		WaSystemDataHelper.getInstance().initBodyOperationsStrategy(systemBodyOperaMap);
		
		WaConfigItem mainThreadJobConfig = new WaConfigItem();
		WaConfigItem cacheThreadJobConfig = new WaConfigItem();
		WaConfigItem syncThreadJobConfig = new WaConfigItem();
		
		ArrayList<String> mainThreadCategory = null;
		ArrayList<String> waThreadCategory = null;
		ArrayList<String> syncThreadCategory = null;
		// The zero-length array only supplies the element type to toArray.
		String []retStr = new String[0];
		if (headOperaMap != null) {
			mainThreadCategory = new ArrayList<String>();
			waThreadCategory = new ArrayList<String>();
			syncThreadCategory = new ArrayList<String>();
			Map.Entry<String, Integer>[] headOperaSet = headOperaMap.entrySet().toArray(new Map.Entry[0]);
			for (int i = 0; i < headOperaSet.length; i++) {
				// Any value other than THREAD_MAIN or THREAD_WA goes to the sync group, including
				// unknown numbers. For example, {a:0, b:1, c:2, d:7} yields main [a], wa [b] and
				// sync [c, d].
				if ((headOperaSet[i].getValue()).intValue() == WaOperStrategyInterface.THREAD_MAIN) {
					mainThreadCategory.add(headOperaSet[i].getKey());
				} else if ((headOperaSet[i].getValue()).intValue() == WaOperStrategyInterface.THREAD_WA) {
					waThreadCategory.add(headOperaSet[i].getKey());
				} else {
					syncThreadCategory.add(headOperaSet[i].getKey());
				}
			}
			mainThreadJobConfig.buildHeadConfig(mainThreadCategory.toArray(retStr));
			cacheThreadJobConfig.buildHeadConfig(waThreadCategory.toArray(retStr));
			syncThreadJobConfig.buildHeadConfig(syncThreadCategory.toArray(retStr));
		}
		
		if (bodyOperaMap != null) {
			mainThreadCategory = new ArrayList<String>();
			waThreadCategory = new ArrayList<String>();
			syncThreadCategory = new ArrayList<String>();
			Map.Entry<String, Integer>[] bodyOperaSet = bodyOperaMap.entrySet().toArray(new Map.Entry[0]);
			for (int i = 0; i < bodyOperaSet.length; i++) {
				if ((bodyOperaSet[i].getValue()).intValue() == WaOperStrategyInterface.THREAD_MAIN) {
					mainThreadCategory.add(bodyOperaSet[i].getKey());
				} else if ((bodyOperaSet[i].getValue()).intValue() == WaOperStrategyInterface.THREAD_WA) {
					waThreadCategory.add(bodyOperaSet[i].getKey());
				} else {
					syncThreadCategory.add(bodyOperaSet[i].getKey());
				}
			}
			mainThreadJobConfig.buildBodyConfig(mainThreadCategory.toArray(retStr));
			cacheThreadJobConfig.buildBodyConfig(waThreadCategory.toArray(retStr));
			syncThreadJobConfig.buildBodyConfig(syncThreadCategory.toArray(retStr));
		}
		
		// This map is created just above, so this block always runs.
		if (systemHeadOperaMap != null) {
			// The split is rebuilt only while one of the arrays is null. toArray never returns
			// null, so after the first pass all three arrays are set.
			if (gSystemMainThreadHeadConfig == null 
					|| gSystemCacheThreadHeadConfig == null
					|| gSystemSyncThreadHeadConfig == null) {
				mainThreadCategory = new ArrayList<String>();
				waThreadCategory = new ArrayList<String>();
				syncThreadCategory = new ArrayList<String>();
				Map.Entry<String, Integer>[] systemHeadOperaSet = systemHeadOperaMap.entrySet().toArray(new Map.Entry[0]);
				for (int i = 0; i < systemHeadOperaSet.length; i++) {
					if ((systemHeadOperaSet[i].getValue()).intValue() == WaOperStrategyInterface.THREAD_MAIN) {
						mainThreadCategory.add(systemHeadOperaSet[i].getKey());
					} else if ((systemHeadOperaSet[i].getValue()).intValue() == WaOperStrategyInterface.THREAD_WA) {
						waThreadCategory.add(systemHeadOperaSet[i].getKey());
					} else {
						syncThreadCategory.add(systemHeadOperaSet[i].getKey());
					}					
				}
				gSystemMainThreadHeadConfig = mainThreadCategory.toArray(retStr);
				gSystemCacheThreadHeadConfig = waThreadCategory.toArray(retStr);
				gSystemSyncThreadHeadConfig = syncThreadCategory.toArray(retStr);
			}
			mainThreadJobConfig.buildSystemHeadConfig(gSystemMainThreadHeadConfig);
			cacheThreadJobConfig.buildSystemHeadConfig(gSystemCacheThreadHeadConfig);
			syncThreadJobConfig.buildSystemHeadConfig(gSystemSyncThreadHeadConfig);
		}
		
		if (systemBodyOperaMap != null) {
			if (gSystemMainThreadBodyConfig == null
					|| gSystemCacheThreadBodyConfig == null
					|| gSystemSyncThreadBodyConfig == null) {
				mainThreadCategory = new ArrayList<String>();
				waThreadCategory = new ArrayList<String>();
				syncThreadCategory = new ArrayList<String>();
				Map.Entry<String, Integer>[] systemBodyOperaSet = systemBodyOperaMap.entrySet().toArray(new Map.Entry[0]);
				for (int i = 0; i < systemBodyOperaSet.length; i++) {
					if ((systemBodyOperaSet[i].getValue()).intValue() == WaOperStrategyInterface.THREAD_MAIN) {
						mainThreadCategory.add(systemBodyOperaSet[i].getKey());
					} else if ((systemBodyOperaSet[i].getValue()).intValue() == WaOperStrategyInterface.THREAD_WA) {
						waThreadCategory.add(systemBodyOperaSet[i].getKey());
					} else {
						syncThreadCategory.add(systemBodyOperaSet[i].getKey());
					}						
				}
				gSystemMainThreadBodyConfig = mainThreadCategory.toArray(retStr);
				gSystemCacheThreadBodyConfig = waThreadCategory.toArray(retStr);
				gSystemSyncThreadBodyConfig = syncThreadCategory.toArray(retStr);
			}
			mainThreadJobConfig.buildSystemBodyConfig(gSystemMainThreadBodyConfig);
			cacheThreadJobConfig.buildSystemBodyConfig(gSystemCacheThreadBodyConfig);
			syncThreadJobConfig.buildSystemBodyConfig(gSystemSyncThreadBodyConfig);
		}
		
		config = new WaCacheConfig();
		// Empty thread groups are left unset, so the config's getters can return null;
		// WaFsmCore.updateData returns early on null.
		if (!mainThreadJobConfig.isEmpty()) {
			config.setMainThreadJobConfig(mainThreadJobConfig);
		}
    	if (!cacheThreadJobConfig.isEmpty()) {
    		config.setCacheThreadJobConfig(cacheThreadJobConfig);
    	}
    	if (!syncThreadJobConfig.isEmpty()) {
    		config.setSyncThreadJobConfig(syncThreadJobConfig);
    	}
    	
    	// The config is stored under configKey so the next call with the same category and
    	// strategy class returns it from the cache lookup.
    	cache.initWaCacheConfig(configKey, config);
		return config;
	}
}
