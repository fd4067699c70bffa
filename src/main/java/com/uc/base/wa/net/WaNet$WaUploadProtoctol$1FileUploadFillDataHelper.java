package com.uc.base.wa.net;

import android.util.Log;

import com.uc.base.wa.WaEntry;
import com.uc.base.wa.adapter.WaAdapterHelper;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Fills one upload file: head, listener lines of type 1, body, then listener lines of type 2.
 * onFinish later reports the result to the same listeners as type 3.
 */
class WaNet$WaUploadProtoctol$1FileUploadFillDataHelper implements WaNet.WaUploadProtoctol.FillDataHelper {
	private final String forcePath;
	private final List paths;
	private HashMap<WaEntry.WaListenerInterface, InvokeHelperImpl> mInvokeHelperMap;
	final WaNet.WaUploadProtoctol uploadProtoctol;

	WaNet$WaUploadProtoctol$1FileUploadFillDataHelper(WaNet.WaUploadProtoctol protoctol, String forcePath, List paths) {
		this.uploadProtoctol = protoctol;
		this.forcePath = forcePath;
		this.paths = paths;

		mInvokeHelperMap = new HashMap<WaEntry.WaListenerInterface,
				InvokeHelperImpl>();
	}

	@Override
	public String onFill() {
		File dir = new File(this.uploadProtoctol.mWifiDirPath);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		dir = new File(this.uploadProtoctol.mMobileDirPath);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		// Wifi wins over mobile. If neither flag is set, mLastUploadDir keeps whatever value it
		// already had.
		if (this.uploadProtoctol.mIsWifi) {
			this.uploadProtoctol.mLastUploadDir = new File(this.uploadProtoctol.mWifiDirPath);
		} else if (this.uploadProtoctol.mIsMobile)
			this.uploadProtoctol.mLastUploadDir = new File(this.uploadProtoctol.mMobileDirPath);
		if (!this.uploadProtoctol.mLastUploadDir.exists()) {
			this.uploadProtoctol.mLastUploadDir.mkdirs();
		}
		byte[] headData = this.uploadProtoctol.genUploadedHeadData();
		this.uploadProtoctol.onWriteHead(headData);
		boolean isUploadingListenerBodySuccess = writeUploadingListenerData();
		boolean isBodySuccess = this.uploadProtoctol.onWriteBody(this.forcePath, this.paths);
		boolean isUploadingEndListenerBodySuccess = writeUploadingEndListenerData();
		// The body result decides the return. A written body yields genVno(), with null turned
		// into "". Otherwise, listener output alone yields the current time in ms. With neither,
		// null is returned.
		String vno = null;
		if (isBodySuccess) {
			vno = this.uploadProtoctol.genVno();
			if (vno == null) {
				vno = "";
			}
		} else if ((isUploadingListenerBodySuccess) || (isUploadingEndListenerBodySuccess)) {
			vno = String.valueOf(System.currentTimeMillis());
		}
		return vno;
	}

	@Override
	public void onFinish(int errorCode) {
		if (this.uploadProtoctol.mCallback == null)
			return;
		// The callback receives a File, so only a File-typed protocol may reach it. Any other type
		// throws Error.
		if (this.uploadProtoctol.mType != File.class) {
			throw new Error("param invalid");
		}

		this.uploadProtoctol.mCallback.onUploadFinished(errorCode,
				this.uploadProtoctol.mUploadedSize,
				this.uploadProtoctol.mLastUploadDir);

		notifyUploadedListenerRet(errorCode == 0);

		// Protocol state is cleared only on errorCode 0, after both the callback and the listeners
		// have seen the result.
		if (errorCode == 0)
			this.uploadProtoctol.clear();
	}

	private boolean writeUploadingListenerData() {
		return writeListenerData(1);
	}
	private boolean writeUploadingEndListenerData() {
		return writeListenerData(2);
	}
	/**
	 * Each listener object gets one helper, reused by the type 1 and type 2 passes and by
	 * notifyUploadedListenerRet. mIsWrited is never reset, so if the type 1 pass wrote, the type 2
	 * pass also returns true. A newline ends every pass, even one where nothing was written.
	 */
	private boolean writeListenerData(int type) {
		InvokeHelperImpl invokeHelperImpl;
		boolean isWrited;
		if (WaNet.gListener.size() == 0) {
			return false;
		}
		isWrited = false;
		Iterator<Map.Entry<String,
				WaEntry.WaListenerInterface>> entries = WaNet.gListener.entrySet().iterator();
		while (entries.hasNext()) {



				Map.Entry<String, WaEntry.WaListenerInterface> entry = entries.next();
				String key = entry.getKey();
				WaEntry.WaListenerInterface waListener = entry.getValue();
				// Helpers are keyed by listener object, not by key. One listener under two keys
				// shares a helper, and its category is overwritten on each entry.
				invokeHelperImpl = mInvokeHelperMap.get(waListener);
				if (invokeHelperImpl == null) {
					invokeHelperImpl = new InvokeHelperImpl();
					mInvokeHelperMap.put(waListener,
							invokeHelperImpl);
				}
				invokeHelperImpl.setCategory(key);
				entry.getValue().onInvoked(type, key, invokeHelperImpl);
				isWrited |= invokeHelperImpl.isWrited();

		}
		try {
			this.uploadProtoctol.mOutputStream.write('\n');
		} catch (IOException e) {
			Log.e("gzm_wa_WaNet", "", e);
		}
		return isWrited;
	}

	private void notifyUploadedListenerRet(boolean ret) {
		InvokeHelperImpl invokeHelperImpl;
		if (WaNet.gListener.size() == 0) {
			return;
		}
		Iterator<Map.Entry<String, WaEntry.WaListenerInterface>> entries = WaNet.gListener.entrySet().iterator();
		while (entries.hasNext()) {

				Map.Entry<String, WaEntry.WaListenerInterface> entry = entries.next();
				String key = entry.getKey();
				WaEntry.WaListenerInterface waListener = entry.getValue();
				invokeHelperImpl = mInvokeHelperMap.get(waListener);
				if (invokeHelperImpl == null) {
					// Helpers only come from writeListenerData. A listener added to gListener
					// after onFill had no part in this upload, so it is not told the result.
					continue;
				}
				invokeHelperImpl.setIsUploaded(ret);
				entry.getValue().onInvoked(3, key, invokeHelperImpl);
		}
	}

	class InvokeHelperImpl implements WaEntry.WaListenerInterface.InvokeHelper {
		private boolean mIsWrited = false;
		private boolean mIsUploaded = false;
		private String mCategory = null;
		private boolean mIsForbidden = false;
		private int mHelperUploadedSize = 0;
		private int mHelperUploadMaxSize = 0;

		InvokeHelperImpl() {
		}

		public void setCategory(String category) {
			this.mCategory = category;
		}

		/**
		 * mIsForbidden is set when the last upload was under uploadCycleTime ms ago. Nothing here
		 * ever clears it.
		 */
		public void setUploadParams(long uploadCycleTime, int uploadMaxSize) {
			long lastUploadWaTime = WaAdapterHelper.getInstance().getWaUploadedTime();
			long time = System.currentTimeMillis() - lastUploadWaTime;
			if (time < uploadCycleTime)
				this.mIsForbidden = true;
			this.mHelperUploadMaxSize = uploadMaxSize;
		}

		/**
		 * Writes "lt=ev`ct=<category>`k1=v1`k2=v2\n". The limit is checked after writing, so the
		 * line that crosses it still goes out. With max 100, 90 used and a 30-byte line, 120 bytes
		 * are written and later lines are refused. A max of 0 or less means no limit.
		 */
		public boolean writeLine(Map<String, String> map) {
			try {
				if (this.mIsForbidden)
					return false;
				if (map == null)
					return false;
				// Set before any write, so it stays true even if the write then fails.
				this.mIsWrited = true;
				byte[] bytes = new StringBuilder().append("lt=ev`ct=")
						.append(this.mCategory).toString().getBytes();
				uploadProtoctol.mOutputStream.write(bytes);
				this.mHelperUploadedSize += bytes.length;

				Iterator<Map.Entry<String, String>> entries = map.entrySet().iterator();
				while (entries.hasNext()) {
					Map.Entry<String, String> entry = entries.next();
					bytes = new StringBuilder().append("`")
							.append(entry.getKey()).append("=")
							.append(entry.getValue()).toString()
							.getBytes();
					uploadProtoctol.mOutputStream.write(bytes);
					this.mHelperUploadedSize += bytes.length;

				}
				bytes = "\n".getBytes();
				uploadProtoctol.mOutputStream.write(bytes);
				this.mHelperUploadedSize += bytes.length;
				if ((this.mHelperUploadMaxSize > 0)
						&& (this.mHelperUploadedSize > this.mHelperUploadMaxSize))
					this.mIsForbidden = true;
			} catch (IOException e) {
				Log.d("gzm_wa_WaNet", "", e);
				return false;
			}

			return true;
		}

		public boolean writeLine(String waData) {
			try {
				if (this.mIsForbidden)
					return false;
				if (waData == null)
					return false;
				this.mIsWrited = true;
				byte[] bytes = new StringBuilder().append("lt=ev`ct=").append(this.mCategory).append("`").append(waData).append("\n").toString().getBytes();
				uploadProtoctol.mOutputStream.write(bytes);
				this.mHelperUploadedSize += bytes.length;
				if ((this.mHelperUploadMaxSize > 0) && (this.mHelperUploadedSize > this.mHelperUploadMaxSize))
					this.mIsForbidden = true;
			} catch (IOException e) {
				Log.d("gzm_wa_WaNet", "", e);
				return false;
			}

			return true;
		}

		public boolean getUploadedRet() {
			return this.mIsUploaded;
		}

		public String getUploadedInfo() {
			String ret;

			// Mobile is tested before wifi here, the reverse of onFill.
			if (uploadProtoctol.mIsUploadOverflow)
				if (uploadProtoctol.mIsMobile)
					ret = "of_mobile";
				else if (uploadProtoctol.mIsWifi)
					ret =  "of_wifi";
				else
					ret =  "of_invalid";
			else {
				if (uploadProtoctol.mIsMobile) {
					ret =  "of_ok_mobile";
				} else
					if (uploadProtoctol.mIsWifi) {
						ret = "of_ok_wifi";
					} else {
						ret = "of_none";
					}
			}
			return ret;
		}

		private boolean isWrited() {
			return this.mIsWrited;
		}

		private void setIsUploaded(boolean isUploaded) {
			this.mIsUploaded = isUploaded;
		}
	}
}
