/*
 * Holds a process-wide adapter that is filled lazily. registerIniter stores an initer and gives
 * WaConfig a setter that writes gAdapter. While gAdapter is null, getInstance runs the initer's
 * onInit under a class lock, then returns whatever the setter has stored, which may still be null.
 */
package com.uc.base.wa.adapter;

import com.uc.base.wa.WaEntry;
import com.uc.base.wa.config.WaConfig;

public class WaAdapterHelper {
	private static WaEntry.IWaIniter gIniter;
	
	public static void makeSureInit() {
		if(gAdapter == null) {
			if(gIniter == null) {
				return;
			}
			
			getInstance();
		}
		
	}

	private static WaAdapterInterface gAdapter;
	public static WaAdapterInterface getInstance() {
		if(gAdapter != null) {
			return gAdapter;
		}
		
		if(gIniter == null) {
			return null;
		}
		
		synchronized(WaAdapterHelper.class) {
			if(gAdapter == null) {
				if(gIniter != null) {
					gIniter.onInit();
				}
				
			}
		}

		return gAdapter;
	}

	public static void registerIniter(WaEntry.IWaIniter initer) {
		gIniter = initer;
		WaConfig.setAdapterSetter(new WaConfig.IAdapterSetter() {

			@Override
			public void setAdapter(WaAdapterInterface adapter) {
				gAdapter = adapter;
			}
			
		});
	}
}
