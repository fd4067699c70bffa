/*
 * Buffers log rows per category and writes them to disk. Each instance joins the static
 * gWaCacheSet when constructed, sorted by level. uploadOrPutData runs a WaFsmCore whose finishing
 * task either uploads one merged line at once, when a callback is given, or appends the row to
 * mBodyData and bumps gTotalSize. notifyUpdated then posts update to the wa thread once a category
 * or the global count reaches its limit. update and flush pass head, rows and temporary body to
 * WaModel.save and reset them, taking the set lock before any instance lock.
 */
package com.uc.base.wa.cache;

import android.util.Log;

import com.uc.base.wa.WaEntry;
import com.uc.base.wa.adapter.WaAdapterHelper;
import com.uc.base.wa.config.WaConfig;
import com.uc.base.wa.model.WaModel;
import com.uc.base.wa.net.WaNet;
import com.uc.base.wa.thread.WaThreadHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicInteger;

public class WaCache implements WaCacheInterface, //
		Comparable<WaCache> {
	private static final boolean DEBUG = false;
	
	private static final String TAG = "gzm_wa_WaCache";

	private static TreeSet<WaCache> gWaCacheSet = new TreeSet<WaCache>();

	/**
	 * Shared placeholder stored by initWaCacheConfig for null or empty configs, so a lookup can
	 * tell initialised-as-empty (non-null) from never-initialised (null).
	 */
	private static final WaCacheConfig gEmptyWaCacheConfig = new WaCacheConfig();
	
	final private String mCategory;

	private ArrayList<HashMap<String, String>> mBodyData;//日志体数据
	private HashMap<String, String> mHeadData; //日志头数据
	private WaTmpBody mTmpBodyData;

	private WaConfig mConfig;
	/**
	 * Start times in milliseconds keyed by name, created on the first pushTime.
	 */
	private HashMap<String, Long> mTimes;
	
	private HashMap<String, WaCacheConfig> mWaCacheConfigMap;

	/**
	 * Time of this cache's last save, 0 until the first, so the age check in update treats a
	 * never-saved cache as very old.
	 */
	private long mLastSaveTime;
	/**
	 * Cached body rows across all caches: raised by one per appended row, lowered by the row count
	 * when a category is disabled, and lowered by the size WaModel.save returns after a save.
	 */
	private static final AtomicInteger gTotalSize = new AtomicInteger();
	private static int mI;
	
	WaCache(String category) {
		mCategory = category;
		
		mConfig = WaConfig.getInstance(mCategory);
		if(mConfig == null) {
			WaAdapterHelper.getInstance().assertFail(null);
		}
		
		// Adding runs compareTo, which reads this category's WaConfig level, so that config has to
		// exist by now.
		synchronized(gWaCacheSet) {
			gWaCacheSet.add(this);
		}
	}
	
	public void onStop() {
		
	}

	@Override
	public String toString() {
		return mCategory;
	}
	
	/**
	 * Disables each cached category named in the set and enables all others. Disabled caches drop
	 * their unsaved head, rows and temporary body without writing them, and the global count falls
	 * by the dropped rows.
	 */
	public static void setDisableWaCategoryIds(Set<String> disableWaCategorys) {
		synchronized(gWaCacheSet) {
			for(WaCache waCache : gWaCacheSet) {
				if(disableWaCategorys.contains(waCache.mCategory)) {
					waCache.mConfig.setDisable(true);
					
					synchronized(waCache) {
						if(waCache.mBodyData != null) {
							gTotalSize.addAndGet(-waCache.mBodyData.size());
						}
						waCache.mHeadData = null;
						waCache.mBodyData = null;
						waCache.mTmpBodyData = null;
					}
					//only clear data, just disable
				}else{
					waCache.mConfig.setDisable(false);
				}
			}
		}
		
	}

	private static void checkAndMakeDirs() {
		for(int i : WaConfig.LEVELS) {
			checkAndMakeDirs(i);
		}
	}

	private static void checkAndMakeDirs(int level) {
		File dir = new File(WaModel.genDirsPath(level));
		dir.mkdirs();
	}
	
	/**
	 * Saving is posted to the wa thread, so the thread adding data never writes files.
	 */
	private void notifyUpdated(int bodyDataSize) {
		// Example: with getMax() at 50, the 50th row in this category posts a save; the total
		// check fires whichever category pushed the count over.
		final boolean isSingleMax = bodyDataSize >= mConfig.getMax();
		final boolean isTotalMax = gTotalSize.get() >= WaConfig.getTotalMax();

		if(isSingleMax || isTotalMax) {
			WaThreadHelper.post(WaThreadHelper.THREAD_WA, new Runnable() {

				@Override
				public void run() {
					update(isTotalMax, isSingleMax);
				}

			});
		}
	}

	/**
	 * On a global overflow, saves each cache whose last save is older than the cycle time and
	 * which holds more rows than the cycle minimum, both limits read from this cache's config. On
	 * a single overflow, saves only this cache.
	 */
	public void update(boolean isTotalMax, boolean isSingleMax) {
		final long time = System.currentTimeMillis();
		if(isTotalMax) { //当前总日志超过了最大数
			checkAndMakeDirs();
			
			long curr = System.currentTimeMillis();
			synchronized(gWaCacheSet) {
				for(WaCache waCache : gWaCacheSet) {
					if(waCache == null) {
						WaAdapterHelper.getInstance().assertFail(null);
						continue;
					}
					
					if(curr - waCache.mLastSaveTime > mConfig.getCycleSavedTime()) {
						try{
							synchronized(waCache) {
								if(waCache.mBodyData != null
										&& waCache.mBodyData.size() > mConfig.getMaxCycleSaved()) {
									long size  = WaModel.save(
											time, 
											WaModel.genDirsPath(waCache.mConfig.getLevel()), 
											waCache.mCategory, 
											waCache.mHeadData, 
											waCache.mBodyData, 
											waCache.mTmpBodyData);
									waCache.mHeadData = null;
									waCache.mBodyData = null;
									waCache.mTmpBodyData = null;
									gTotalSize.addAndGet((int) -size);
									waCache.mLastSaveTime = time;
								}
							}
						}catch(NullPointerException e) {
							Log.e(TAG, "waCacheCats = " + gWaCacheSet, e);
							WaAdapterHelper.getInstance().assertFail(e.toString());
						}
					}
				}
			}
		}

		if(isSingleMax) {//单个日志超过了最大数
			checkAndMakeDirs(mConfig.getLevel());

			synchronized(this) {
				// Checked again under the lock, since between posting and running a flush or
				// global save may already have cleared mBodyData.
				if(mBodyData != null
					&& mBodyData.size() >= mConfig.getMax()) {
					long size = WaModel.save(
							time, 
							WaModel.genDirsPath(mConfig.getLevel()), 
							mCategory, 
							mHeadData, 
							mBodyData, 
							mTmpBodyData);
					mHeadData = null;
					mBodyData = null;
					mTmpBodyData = null;
					gTotalSize.addAndGet((int) -size);
					mLastSaveTime = time;
				}
			}
		}
	}

	/**
	 * Saves and clears every cache holding rows or a temporary body, whatever its size or age;
	 * caches holding only a head are left as they are.
	 */
	public static void flush() {
		checkAndMakeDirs();
		long time = System.currentTimeMillis();
		synchronized(gWaCacheSet) {
			for(WaCache waCache : gWaCacheSet) {
				try{
					synchronized(waCache) {
						if(waCache.mBodyData == null
								&& waCache.mTmpBodyData == null) {
						} else {
							long size = WaModel.save(
									time, 
									WaModel.genDirsPath(waCache.mConfig.getLevel()), 
									waCache.mCategory, 
									waCache.mHeadData, 
									waCache.mBodyData, 
									waCache.mTmpBodyData);
							waCache.mHeadData = null;
							waCache.mBodyData = null;
							waCache.mTmpBodyData = null;
							gTotalSize.addAndGet((int) -size);
							waCache.mLastSaveTime = time;
						}
					}
				}catch(NullPointerException e) {
					Log.e(TAG, "waCacheCats = " + gWaCacheSet, e);
					WaAdapterHelper.getInstance().assertFail(e.toString());
				}
				
			}
		}
	}

	@Override
	public void putData(WaCacheItemInterface waItem, WaCacheConfig config, WaBody waBody, String ... keys) {
		uploadOrPutData(null, waItem, config, keys, waBody);
	}
	
	@Override
	public void uploadData(WaCacheItemInterface waItem, final WaEntry.WaUploadCallback uploadCallback, WaCacheConfig config, WaBody waBody, String ... keys) {
		uploadOrPutData(uploadCallback, waItem, config, keys, waBody);
	}
	
	/**
	 * Shared path of putData and uploadData: a null uploadCallback means cache the row, otherwise
	 * upload it now. Returns at once for a null item or a disabled category.
	 */
	private void uploadOrPutData(final WaEntry.WaUploadCallback uploadCallback, WaCacheItemInterface waItem, WaCacheConfig config, String[] keys, final WaBody waBody) {
		if(waItem == null) {
			return;
		}

		if(mConfig.isDisable()) {
			return;
		}
		
		boolean isHeadInited = true;
		final HashMap<String, String> headData;
		// With no head cached yet, a fresh map is used and the FSM is told it is not initialised;
		// the finishing task later installs that map as mHeadData unless another call did so
		// first.
		synchronized(this) {
			if(mHeadData == null) {
				headData = new HashMap<String, String>();
				isHeadInited = false;
			} else {
				headData = mHeadData;
				isHeadInited = true;
			}
		}
		
		// With no keys (none given, or none named and no auto keys) and no initialised body, no row
		// is built, nothing is appended and size stays 0.
		final boolean isBodyInValid = (keys == null || (keys.length == 0 && mConfig.getAutoWaKeys() == null))
				&& (waBody == null || !waBody.isBodyInited());
		final HashMap<String, String> bodyData = isBodyInValid? null : new HashMap<String, String>();
		
		// Null when nothing beyond the forced system keys is requested and waBody is empty; then
		// only EVENT_FINISHED is sent.
		final WaCacheConfig cacheConfig = WaCacheConfig.filterConfig(config, mConfig, waBody, keys);
		WaFsmCore fsm = new WaFsmCore(
				waItem, 
				cacheConfig,
				isHeadInited,
				headData,
				bodyData,
				new Runnable() {
					@Override
					public void run() {
						// With a callback the line is uploaded straight away and never cached, and
						// the temporary body is not sent on this path.
						if(uploadCallback != null) {
							final HashMap<String, String> uploadData = new HashMap<String, String>();
							if(headData != null && WaCache.this.mHeadData == null) {
								synchronized(WaCache.this) {
									if(headData != null && WaCache.this.mHeadData == null) {
										WaCache.this.mHeadData = headData;
									}
								}
							}
							// Later putAll calls overwrite duplicate keys: head, then bodyData,
							// then waBody win in that order.
							// Read once, as a save may clear the head at any time.
							final HashMap<String, String> head = WaCache.this.mHeadData;
							if(head != null) {
								uploadData.put("ct", mCategory);
								uploadData.putAll(head);
							}
							if(bodyData != null) {
								uploadData.putAll(bodyData);
							} 
							
							if(waBody != null && waBody.isBodyInited()) {
								uploadData.putAll(waBody.getBody());
							}
							
							byte[] loadset = WaModel.convertWaLineData(uploadData);
							
							WaNet.upload(loadset, new WaNet.WaNetUploadCallback<Object>() {
								@Override
								public void onUploadFinished(int ret, int logSize, Object object) {
									// Only E_SUCCESS counts as success.
									if(ret == WaEntry.WaErrorCode.E_SUCCESS) {
										uploadCallback.onUploaded(true);
									}else{
										uploadCallback.onUploaded(false);
									}
								}
							});
							return;
						}
						
						// size stays 0 when no row is added, so with a positive per-category max,
						// notifyUpdated can then only react to the global total.
						int size = 0;
						synchronized(WaCache.this) {
							if(headData != null && WaCache.this.mHeadData == null) {
								WaCache.this.mHeadData = headData;
							}

							// Temporary bodies are merged into one per cache rather than kept per
							// row.
							if(waBody != null && waBody.isTmpBodyInited()) {
								WaTmpBody tmpBody = waBody.getTmpBody();
								if(tmpBody != null) {
									if(mTmpBodyData == null) {
										mTmpBodyData = new WaTmpBody();
									}
									mTmpBodyData.mergeFrom(tmpBody);
								}
							}
							
							if(bodyData != null) {
								if(waBody != null && waBody.isBodyInited()) {
									// The caller's body values overwrite same-named keys already
									// in the row.
									bodyData.putAll(waBody.getBody());
								}
								
								if(mBodyData == null) {
									mBodyData = new ArrayList<HashMap<String, String>>();
								}
								mBodyData.add(bodyData);
								gTotalSize.incrementAndGet();
								size = mBodyData.size();
							}
						}

						notifyUpdated(size);
					}

				});
		
		// One event per non-empty job config, in the order sync, main, background; EVENT_FINISHED
		// is sent even when filterConfig returned null.
		if(cacheConfig != null) {
			if(cacheConfig.getSyncThreadJobConfig() != null
					&& !cacheConfig.getSyncThreadJobConfig().isEmpty()) {
				fsm.send(WaFsmCore.EVENT_SYNC);
			}
			if(cacheConfig.getMainThreadJobConfig() != null
					&& !cacheConfig.getMainThreadJobConfig().isEmpty()) {
				fsm.send(WaFsmCore.EVENT_MAIN);
			}
			if(cacheConfig.getCacheThreadJobConfig() != null
					&& !cacheConfig.getCacheThreadJobConfig().isEmpty()) {
				fsm.send(WaFsmCore.EVENT_BACKGROUND);
			}
		}
		fsm.send(WaFsmCore.EVENT_FINISHED);
	}
	
	@Override
	public HashMap<String, String> getTmpData() {
		return null;
	}

	@Override
	public void pushTime(String key) {
		if(mTimes == null) {
			mTimes = new HashMap<String, Long>();
		}
		
		mTimes.put(key, System.currentTimeMillis());
	}

	@Override
	public long pullTime(String key) {
		if(mTimes == null) {
			return 0;
		}
		
		Long value = mTimes.get(key);
		if(value == null) {
			return 0;
		}
		
		return System.currentTimeMillis() - value;
	}
	
	WaCacheConfig getWaCacheConfig(
			String key) {
		if(mWaCacheConfigMap == null) {
			return null;
		}
		
		return mWaCacheConfigMap.get(key);
	}
	
	/**
	 * A null key, a null config and a config with no job items all map to the shared empty
	 * placeholder.
	 */
	void initWaCacheConfig(
			String key,
			WaCacheConfig config) {
		if(mWaCacheConfigMap == null) {
			mWaCacheConfigMap = new HashMap<String, WaCacheConfig>();
		}
		if(key == null || config == null || config.isEmpty()) {
			mWaCacheConfigMap.put(key, gEmptyWaCacheConfig);
		} else {
			mWaCacheConfigMap.put(key, config);
		}
		
	}
	
	@Override
	public int compareTo(WaCache another) {//日志级别大的排在前面
		WaConfig anotherConfg = WaConfig.getInstance(another.mCategory);
		int anotherLevel = anotherConfg.getLevel();
		
		WaConfig config = WaConfig.getInstance(mCategory);
		int level = config.getLevel();
		
		boolean isSame = WaCache.this.equals(another);
		
		int compareTo = -(level - anotherLevel);
		if(compareTo == 0 &&
				!isSame) {
			compareTo = 1;
		}

		return compareTo;
	}
}
