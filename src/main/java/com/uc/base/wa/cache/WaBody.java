/*
 * Carries one event's extra body map and temporary body, each created on its first get; the
 * isInited checks report creation without causing it.
 */
package com.uc.base.wa.cache;

import java.util.HashMap;

public class WaBody {
	private HashMap<String, String> mBody;//当前日志内容
	private WaTmpBody mTmpBody;
	
	public HashMap<String, String> getBody() {
		if(mBody == null) {
			mBody = new HashMap<String, String>();
		}

		return mBody;
	}
	
	public WaTmpBody getTmpBody() {
		if(mTmpBody == null) {
			mTmpBody = new WaTmpBody();
		}
		
		return mTmpBody;
	}
	
	public boolean isBodyInited() {
		return mBody != null;
	}
	
	public boolean isTmpBodyInited() {
		return mTmpBody != null;
	}
}
