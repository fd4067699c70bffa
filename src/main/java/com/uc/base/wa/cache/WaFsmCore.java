/*
 * Collects the head and body values for one item by moving between thread states: main, WA looper,
 * other and finished. Events queue in mMsgQueue. An event that can be handled in the current state
 * is consumed there. An event that needs another thread switches the state, posts a drain job to
 * that thread, and stays at the head of the queue until the job replays it there. In the finished
 * state the item's protocol body data is merged in and the finish callback runs. The head map is
 * filled in place, and a null body map skips body collection.
 */
package com.uc.base.wa.cache;

import android.os.Looper;

import com.uc.base.wa.config.WaConfigItem;
import com.uc.base.wa.thread.WaThreadHelper;

import java.util.HashMap;
import java.util.LinkedList;

class WaFsmCore {
	
	public static final int STATE_MAIN = 1;
	public static final int STATE_BACKGROUND = 2;
	public static final int STATE_OTHER = 3;
	public static final int STATE_FINISHED = 4;
	
	public static final int EVENT_SYNC = 1;
	public static final int EVENT_MAIN = 2;
	public static final int EVENT_BACKGROUND = 3;
	public static final int EVENT_FINISHED = 4;
	     
    private LinkedList<Integer> mMsgQueue = new LinkedList<Integer>();
	private int mState;
	private WaCacheItemInterface mWaItem;
	private WaCacheConfig mConfig;
	private boolean mIsHeadInited;
	private HashMap<String, String> mHeadData;
	private HashMap<String, String> mBodyData;
	private Runnable mFinishedCb;
	
	public WaFsmCore(WaCacheItemInterface waItem
			, WaCacheConfig config
			, boolean isHeadInited
			, HashMap<String, String> head
			, HashMap<String, String> body
			, Runnable finishedCb)
	{
		// The starting state follows the constructing thread's looper, so the first events are
		// handled on that thread without any posting.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			mState = STATE_MAIN;
		} else if (Looper.myLooper() == WaThreadHelper.getWaLooper()) {
			mState = STATE_BACKGROUND;
		} else {
			mState = STATE_OTHER;
		}
		
		// The head map is required because updateData reads and writes it on every pass, even when
		// body collection is skipped.
		if (head == null) {
			throw new Error("head is null");
		}
		mWaItem = waItem;
		mConfig = config;
		mIsHeadInited = isHeadInited;
		mHeadData = head;
		mBodyData = body;
		mFinishedCb = finishedCb;
	}
	
	/**
	 * When earlier events are still queued, the new event just waits its turn. Otherwise it runs
	 * now on the calling thread and is removed only if it was consumed. For example, created on
	 * main, send(EVENT_BACKGROUND) switches state and stays queued; the posted job replays it on
	 * the WA looper, where it collects the cache-thread keys and is removed.
	 */
	public void send(int event) {	
		synchronized (mMsgQueue) {
			if (!mMsgQueue.isEmpty()){
				mMsgQueue.add(event);
			} else {
				mMsgQueue.add(event);
				boolean ret = receivedEvent(event);
				if (ret) {
					mMsgQueue.remove();
				}
			}
		}
	}
	
	private void updateData(WaConfigItem configItem) {
		if (configItem == null) {
			return;
		}
		
		// Head keys are fetched only when the caller has not already supplied the head.
		if (!mIsHeadInited) {
			String []headKeys = configItem.getHeadConfig();
			if (headKeys != null) {
				for (String headKey : headKeys) {
					if (headKey != null) {
						String ret = mWaItem.getData(headKey);
						if (ret != null) {
							mHeadData.put(headKey, ret);
						}
					}
				}
			}
			String []systemHeadKeys = configItem.getSystemHeadConfig();
			if (systemHeadKeys != null) {
				for (String headKey : systemHeadKeys) {
					if (headKey != null) {
						String ret = WaSystemDataHelper.getInstance().getSystemData(headKey);
						if (ret != null) {
							mHeadData.put(headKey, ret);
						}
					}
				}
			}
		}
		
		if (mBodyData != null) {
			String []bodyKeys = configItem.getBodyConfig();
			if (bodyKeys != null) {
				for (String bodyKey : bodyKeys) {
					// Keys already collected into the head are not fetched again for the body.
					if (bodyKey != null && !mHeadData.containsKey(bodyKey)) {
						String ret = mWaItem.getData(bodyKey);
						if (ret != null) {
							mBodyData.put(bodyKey, ret);
						}
					}
				}
			}
			
			String []systemBodyKeys = configItem.getSystemBodyConfig();
			if (systemBodyKeys == null) {
				return;
			}
			
			for (String systemBodyKey : systemBodyKeys) {
				if (systemBodyKey != null && !mHeadData.containsKey(systemBodyKey)) {
					String ret = WaSystemDataHelper.getInstance().getSystemData(systemBodyKey);
					if (ret != null) {
						mBodyData.put(systemBodyKey, ret);
					}
				}
			}
		}
	}
	
	/**
	 * Returns true when the event is consumed, and false when it caused a state switch and must be
	 * replayed in the new state.
	 */
	private boolean receivedEvent(int event) {
		boolean ret = true;
		switch (mState) {
		case STATE_MAIN:
			if (event == EVENT_SYNC) {		
				updateData(mConfig.getSyncThreadJobConfig());		
			} else if (event == EVENT_MAIN) {				
				updateData(mConfig.getMainThreadJobConfig());			
			} else if (event == EVENT_BACKGROUND) {				
				switchState(STATE_BACKGROUND);
				ret = false;
			} else if (event == EVENT_FINISHED) {				
				switchState(STATE_FINISHED);
				ret = false;
			}
			break;
		case STATE_BACKGROUND:
			if (event == EVENT_SYNC) {
				updateData(mConfig.getSyncThreadJobConfig());
			} else if (event == EVENT_MAIN) {
				switchState(STATE_MAIN);
				ret = false;
			} else if (event == EVENT_BACKGROUND) {
				updateData(mConfig.getCacheThreadJobConfig());
			} else if (event == EVENT_FINISHED) {
				switchState(STATE_FINISHED);
				ret = false;
			}
			break;
		case STATE_OTHER:
			if (event == EVENT_SYNC) {
				updateData(mConfig.getSyncThreadJobConfig());
			} else if (event == EVENT_MAIN) {
				switchState(STATE_MAIN);
				ret = false;
			} else if (event == EVENT_BACKGROUND) {
				switchState(STATE_BACKGROUND);
				ret = false;
			} else if (event == EVENT_FINISHED) {
				switchState(STATE_FINISHED);
				ret = false;
			}
			break;
		// Every event handled in this state merges the protocol body data and runs the callback
		// again.
		case STATE_FINISHED:
			if (mBodyData != null) {
				HashMap<String, String> protocolBodyData = mWaItem.genProtocolBodyData();
				if (protocolBodyData != null) {
					mBodyData.putAll(protocolBodyData);
				}
			}
			
			mFinishedCb.run();
			break;
		}
		
		return ret;
	}
	
	/**
	 * Switching to the current state does nothing, so no drain job is posted.
	 */
	private void switchState(int state){	
		if (state == mState ) {
			return;
		} else {
			mState = state;
		}
		
		// The job drains the queue in order and stops at the first event that switches state
		// again, leaving that event for the job the switch posts.
		Runnable continueJob = new Runnable() {
			public void run() {
				synchronized (mMsgQueue) {
					while (!mMsgQueue.isEmpty()) {
						boolean ret = receivedEvent(mMsgQueue.peek());
						if (!ret) {
							break;
						}
						mMsgQueue.remove();
					}
				}
			}
		};
		
		switch (mState) {
		case STATE_MAIN:
			WaThreadHelper.post(WaThreadHelper.THREAD_MAIN, continueJob);
			break;
		case STATE_BACKGROUND:
			WaThreadHelper.post(WaThreadHelper.THREAD_WA, continueJob);
			break;
		// The drain runs inline under the monitor the caller already holds, since Java monitors
		// are reentrant. The finished event is therefore consumed by this nested drain, and the
		// caller, seeing false, removes nothing.
		case STATE_FINISHED:
			continueJob.run();
			break;
		}
	}
}
