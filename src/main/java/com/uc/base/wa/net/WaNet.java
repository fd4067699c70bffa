/*
 * Uploads wa data to the statistics server through the adapter, either the saved files or a single
 * line. Both entry points build a WaUploadProtoctol on the calling thread, which records whether
 * wifi or mobile is up, then post the work to the wa thread. WaUploadProtoctol.upload opens a
 * buffer, gzipped when enabled, and lets a FillDataHelper write the head line, listener lines and
 * file data into the shared mOutputStream. It then encodes the buffer, posts it with a vno, and
 * reports one result code to the adapter and to the helper. The file helper moves each file it
 * writes into a per-network staging folder, and listeners in gListener add lines and hear the
 * result.
 */
package com.uc.base.wa.net;

import android.util.Log;

import com.uc.base.wa.WaEntry;
import com.uc.base.wa.WaEntry.WaErrorCode;
import com.uc.base.wa.adapter.WaAdapterHelper;
import com.uc.base.wa.adapter.WaAdapterInterface;
import com.uc.base.wa.config.WaConfig;
import com.uc.base.wa.thread.WaThreadHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.GZIPOutputStream;

/**
 * Uploads wa data to the statistics server. The network work runs on the wa thread, and each
 * upload calls its callback once.
 */
public class WaNet {

	// registered from the app's threads while an upload walks it on the wa thread
	static final Map<String, WaEntry.WaListenerInterface> gListener = new ConcurrentHashMap<String, WaEntry.WaListenerInterface>();

	public interface WaNetUploadCallback<T> {
		void onUploadFinished(int errCode, int uploadedSize, T obj);
	}

	/**
	 * Kept by the adapter; setUploadParams reads it back to decide whether a listener's upload
	 * cycle has passed.
	 */
	public static void initLastUploadedTime(long time) {
		WaAdapterHelper.getInstance().setWaUploadedTime(time);
	}

	/**
	 * The id is used as the ct value of every line this listener writes, so registering the same
	 * id again replaces the earlier listener.
	 */
	public static void registerListener(String id, WaEntry.WaListenerInterface listener) {
		gListener.put(id, listener);
	}

	public static void unRegisterListener(String id) {
		gListener.remove(id);
	}

	/**
	 * Uploads the saved files: the staged leftovers, the forced folder, then the level folders.
	 * Returns false, and calls nothing, when there is neither wifi nor mobile network.
	 */
	public static boolean upload(final String forcedPath, final List<String> levelPaths, WaNetUploadCallback<File> callback) {
		final WaUploadProtoctol<File> protoctol = new WaUploadProtoctol<File>(File.class, callback);
		// The network state is read once, in the constructor, so with no network nothing is posted
		// and no callback runs.
		if (!protoctol.mIsWifi && !protoctol.mIsMobile) {
			return false;
		}

		WaThreadHelper.post(WaThreadHelper.THREAD_WA, new Runnable() {
			@Override
			public void run() {
				protoctol.uploadFiles(forcedPath, levelPaths);
			}
		});
		return true;
	}

	/**
	 * Uploads one wa line at once; the callback gets no object.
	 */
	public static void upload(final byte[] line, final WaNetUploadCallback<Object> callback) {
		final WaUploadProtoctol<Object> protoctol = new WaUploadProtoctol<Object>(Object.class, callback);
		WaThreadHelper.post(WaThreadHelper.THREAD_WA, new Runnable() {
			@Override
			public void run() {
				protoctol.upload(new WaUploadProtoctol.FillDataHelper() {
					@Override
					public String onFill() {
						// A null line makes onFill return null, so nothing is sent but onFinish
						// still calls the callback, with E_FAIL_VNO_NULL.
						if (line == null) {
							return null;
						}
						// The head line of app and uuid has to come before the data line in the
						// buffer.
						protoctol.onWriteHead(protoctol.genUploadedHeadData());
						protoctol.write(line);
						return protoctol.genVno();
					}

					@Override
					public void onFinish(int errorCode) {
						callback.onUploadFinished(errorCode, protoctol.mUploadedSize, null);
					}
				});
			}
		});
	}

	/**
	 * One upload: a fill helper writes the data, gzipped when ENABLE_UPLOAD_GZIP, into
	 * mOutputStream; the adapter encodes and posts it, and the helper hears the result.
	 */
	static class WaUploadProtoctol<T> implements WaAdapterInterface.IWaLogHelper {

		/**
		 * onFill runs while mOutputStream is open; onFinish runs after adapter.onUpload, whether
		 * or not anything was sent.
		 */
		interface FillDataHelper {
			/**
			 * Returns the upload's vno, or null when there is nothing to send.
			 */
			String onFill();

			void onFinish(int errorCode);
		}

		final String mWifiDirPath = WaConfig.getWifiPath();
		final String mMobileDirPath = WaConfig.getMobilePath();
		final boolean mIsWifi;
		final boolean mIsMobile;
		final Class<T> mType;
		final WaNetUploadCallback<T> mCallback;

		// the staging folder that holds the files of this upload
		File mLastUploadDir;
		OutputStream mOutputStream;
		/**
		 * Counts only bytes passed to write(), before gzip; listener lines go straight to
		 * mOutputStream and are not counted here.
		 */
		int mUploadedSize;
		/**
		 * Set when a file would pass the size limit; it stops the remaining folders and is
		 * reported by getUploadedInfo.
		 */
		boolean mIsUploadOverflow;
		private byte[] mLogBuf;

		WaUploadProtoctol(Class<T> type, WaNetUploadCallback<T> callback) {
			WaAdapterInterface adapter = WaAdapterHelper.getInstance();
			mIsWifi = adapter.isWifiNetwork();
			mIsMobile = adapter.isMobileNetwork();
			mType = type;
			mCallback = callback;
		}

		void uploadFiles(String forcePath, List<String> paths) {
			upload(new FileUploadFillDataHelper(this, forcePath, paths));
		}

		void upload(FillDataHelper helper) {
			WaAdapterInterface adapter = WaAdapterHelper.getInstance();
			int ret;
			try {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				// A new buffer for each upload; every writer uses whatever stream this field
				// holds.
				mOutputStream = WaConfig.ENABLE_UPLOAD_GZIP ? new GZIPOutputStream(bytes) : bytes;
				String vno = helper.onFill();
				mOutputStream.close();
				if (vno == null) {
					ret = WaErrorCode.E_FAIL_VNO_NULL;
				} else {
					mLogBuf = adapter.encodeForUploading(bytes.toByteArray());
					ret = send(adapter, vno);
				}
			} catch (Exception e) {
				Log.e("gzm_wa_WaNet", "", e);
				ret = WaErrorCode.E_FAIL;
			}
			adapter.onUpload(ret, this);
			helper.onFinish(ret);
		}

		/**
		 * Returns the first check that fails, in order: no data, transport error, network changed,
		 * non-200 status, empty response.
		 */
		private int send(WaAdapterInterface adapter, String vno) {
			if (mLogBuf == null || mLogBuf.length == 0) {
				return WaErrorCode.E_FAIL_DATA_NULL;
			}

			WaAdapterInterface.WaUploadRetStruct ret;
			try {
				// The URL is the server URL plus "?app=A&vno=V&enc=E", built from the app name,
				// the upload's vno and the adapter's encoding type.
				String url = adapter.getWaServerUrl() + "?app=" + WaConfig.getAppName() + "&vno=" + vno
						+ "&enc=" + adapter.getEncodedTypeForUploading();
				ret = adapter.upload(adapter.fillUcParamInUrl(url), mLogBuf);
			} catch (Exception e) {
				Log.e("gzm_wa_WaNet", "", e);
				return WaErrorCode.E_FAIL_NETWORK_FAIL;
			}

			if (ret == null || ret.exception != null) {
				return WaErrorCode.E_FAIL_NETWORK_FAIL;
			}
			// Checked before the status code, so a 200 answer still fails if wifi or mobile state
			// differs from the state seen at construction.
			if (mIsWifi != adapter.isWifiNetwork() || mIsMobile != adapter.isMobileNetwork()) {
				return WaErrorCode.E_FAIL_NETWORK_CHANGED;
			}
			if (ret.statusCode != 200) {
				return WaErrorCode.E_FAIL_RESPONSE_FAIL;
			}
			if (ret.retByteArray == null || ret.retByteArray.length == 0) {
				return WaErrorCode.E_FAIL_RESPONSE_NULL;
			}
			return WaErrorCode.E_SUCCESS;
		}

		@Override
		public byte[] getLogBuf() {
			return mLogBuf;
		}

		/**
		 * For example "app=test`uuid=U\n" when there is no public head, or "app=test`uuid=U`P\n"
		 * with public head P.
		 */
		byte[] genUploadedHeadData() {
			WaAdapterInterface adapter = WaAdapterHelper.getInstance();
			String publicHead = adapter.getPublicHead();
			return ("app=" + WaConfig.getAppName() + "`uuid=" + adapter.getUUID()
					+ (publicHead == null ? "" : "`" + publicHead) + "\n").getBytes();
		}

		String genVno() {
			return String.valueOf(System.currentTimeMillis());
		}

		void onWriteHead(byte[] headData) {
			write(headData);
		}

		/**
		 * Writes the staged leftovers, then the forced folder and the level folders, moving what
		 * it writes into mLastUploadDir, until the next file would pass the network's size limit.
		 */
		boolean onWriteBody(String forcePath, List<String> paths) {
			// Mobile's limit also applies when neither flag is set.
			long maxSize = mIsWifi ? WaConfig.getUploadWifiSize() : WaConfig.getUploadMobileSize();
			// Staged leftovers from an earlier, unsent upload are written first and not moved,
			// because they already sit in mLastUploadDir.
			boolean isWrited = writeDir(mLastUploadDir, maxSize, false);

			ArrayList<String> dirs = new ArrayList<String>();
			dirs.add(forcePath);
			dirs.addAll(paths);
			for (String dir : dirs) {
				if (mIsUploadOverflow) {
					break;
				}
				// The |= keeps the result true once any folder has written a file.
				isWrited |= writeDir(new File(dir), maxSize, true);
			}
			return isWrited;
		}

		private boolean writeDir(File dir, long maxSize, boolean isMoved) {
			// A missing folder lists as null and writes nothing.
			String[] names = dir.list();
			if (names == null) {
				return false;
			}
			// Within a folder, files go out grouped by first character and oldest timestamp first.
			Arrays.sort(names, new FileNameComparator(this));

			boolean isWrited = false;
			for (String name : names) {
				// files of wifi-only categories wait for wifi
				if (!mIsWifi && isUploadOnlyWifi(name)) {
					continue;
				}
				File file = new File(dir, name);
				byte[] data = WaAdapterHelper.getInstance().decodeFile2Data(file);
				if (data == null) {
					continue;
				}
				// With limit 1000, 900 bytes written and a 200-byte file, the upload overflows;
				// later smaller files in this folder are not tried.
				if (mUploadedSize + data.length > maxSize) {
					mIsUploadOverflow = true;
					break;
				}
				// A write error stops this folder only; without the overflow flag, the next
				// folders are still tried.
				if (!write(data)) {
					break;
				}
				if (isMoved) {
					// A file is moved only after its bytes are in the buffer; the rename result is
					// not checked.
					file.renameTo(new File(mLastUploadDir, name));
				}
				isWrited = true;
			}
			return isWrited;
		}

		private static boolean isUploadOnlyWifi(String name) {
			// "abc_123.wa" gives "abc" to name2Category; a name with no '_' gives the empty
			// string.
			String category = WaConfig.name2Category(name.substring(0, Math.max(0, name.lastIndexOf('_'))));
			WaConfig config = WaConfig.getInstance(category);
			return config != null && config.isUploadOnlyWifi();
		}

		boolean write(byte[] data) {
			try {
				mOutputStream.write(data);
				mUploadedSize += data.length;
				return true;
			} catch (IOException e) {
				Log.e("gzm_wa_WaNet", "", e);
				return false;
			}
		}

		/**
		 * Runs only after a successful upload, once the callback has read mUploadedSize and
		 * mLastUploadDir.
		 */
		void clear() {
			mOutputStream = null;
			mLogBuf = null;
			mUploadedSize = 0;
			mIsUploadOverflow = false;
		}

		static class FileUploadFillDataHelper implements FillDataHelper {
			private final String forcePath;
			private final List paths;
			private HashMap<WaEntry.WaListenerInterface, InvokeHelperImpl> mInvokeHelperMap;
			final WaNet.WaUploadProtoctol uploadProtoctol;

			FileUploadFillDataHelper(WaNet.WaUploadProtoctol protoctol, String forcePath, List paths) {
				this.uploadProtoctol = protoctol;
				this.forcePath = forcePath;
				this.paths = paths;

				mInvokeHelperMap = new HashMap<WaEntry.WaListenerInterface,
						InvokeHelperImpl>();
			}

			@Override
			public String onFill() {
				// Both staging folders are made, but only the current network's folder is used for
				// this upload.
				File dir = new File(this.uploadProtoctol.mWifiDirPath);
				if (!dir.exists()) {
					dir.mkdirs();
				}
				dir = new File(this.uploadProtoctol.mMobileDirPath);
				if (!dir.exists()) {
					dir.mkdirs();
				}
				if (this.uploadProtoctol.mIsWifi) {
					this.uploadProtoctol.mLastUploadDir = new File(this.uploadProtoctol.mWifiDirPath);
				} else if (this.uploadProtoctol.mIsMobile)
					this.uploadProtoctol.mLastUploadDir = new File(this.uploadProtoctol.mMobileDirPath);
				// upload(String, List, callback) posts only when one flag is set, so
				// mLastUploadDir is assigned here.
				if (!this.uploadProtoctol.mLastUploadDir.exists()) {
					this.uploadProtoctol.mLastUploadDir.mkdirs();
				}
				byte[] headData = this.uploadProtoctol.genUploadedHeadData();
				this.uploadProtoctol.onWriteHead(headData);
				// The buffer order is head, listener UPLOADING lines, file data, then listener
				// UPLOADING_END lines.
				boolean isUploadingListenerBodySuccess = writeUploadingListenerData();
				boolean isBodySuccess = this.uploadProtoctol.onWriteBody(this.forcePath, this.paths);
				boolean isUploadingEndListenerBodySuccess = writeUploadingEndListenerData();
				String vno = null;
				// File data takes genVno; listener-only data takes the current time; with nothing
				// written, the null vno skips the send.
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
				if (this.uploadProtoctol.mType != File.class) {
					throw new Error("param invalid");
				}

				// The callback receives the staging folder that now holds the files moved in this
				// upload.
				this.uploadProtoctol.mCallback.onUploadFinished(errorCode,
						this.uploadProtoctol.mUploadedSize,
						this.uploadProtoctol.mLastUploadDir);

				notifyUploadedListenerRet(errorCode == WaErrorCode.E_SUCCESS);

				if (errorCode == WaErrorCode.E_SUCCESS)
					this.uploadProtoctol.clear();
			}

			private boolean writeUploadingListenerData() {
				return writeListenerData(WaEntry.WaListenerInterface.INVOKED_TYPE_UPLOADING);
			}
			private boolean writeUploadingEndListenerData() {
				return writeListenerData(WaEntry.WaListenerInterface.INVOKED_TYPE_UPLOADING_END);
			}
			/**
			 * Each listener gets one helper that is kept for both write phases and the result
			 * call, and its category is set to the listener's id.
			 */
			private boolean writeListenerData(int type) {
				InvokeHelperImpl invokeHelperImpl;
				boolean isWrited;
				// With no listeners, no trailing newline is written.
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
					// One newline follows the listener phase even when no listener wrote a line; a
					// write error is logged and the phase result still stands.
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
						// Helpers only come from writeListenerData. A listener added to gListener
						// after onFill had no part in this upload, so it is not told the result.
						if (invokeHelperImpl == null) {
							// Helpers only come from writeListenerData. A listener added to gListener
							// after onFill had no part in this upload, so it is not told the result.
							continue;
						}
						invokeHelperImpl.setIsUploaded(ret);
						entry.getValue().onInvoked(WaEntry.WaListenerInterface.INVOKED_TYPE_UPLOADED_RET, key, invokeHelperImpl);
				}
			}

			/**
			 * Its state lasts across both write phases, so a listener refused during UPLOADING
			 * stays refused for UPLOADING_END.
			 */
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
				 * With a cycle of 3600000 ms and a last upload 1000 ms ago, the helper refuses
				 * lines; a max size of 0 means no cap.
				 */
				public void setUploadParams(long uploadCycleTime, int uploadMaxSize) {
					long lastUploadWaTime = WaAdapterHelper.getInstance().getWaUploadedTime();
					long time = System.currentTimeMillis() - lastUploadWaTime;
					if (time < uploadCycleTime)
						this.mIsForbidden = true;
					this.mHelperUploadMaxSize = uploadMaxSize;
				}

				/**
				 * Writes "lt=ev`ct=<id>" and then "`k=v" for each entry, then a newline.
				 */
				public boolean writeLine(Map<String, String> map) {
					try {
						if (this.mIsForbidden)
							return false;
						if (map == null)
							return false;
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
						// The cap is checked after writing, so with cap 100 and 60-byte lines, the
						// second line is written, bringing the total to 120, and the third is
						// refused.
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
						// Builds the same line shape as the map form, with the caller's text as
						// the fields.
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

					// Mobile is checked before wifi in both branches.
					if (uploadProtoctol.mIsUploadOverflow)
						if (uploadProtoctol.mIsMobile)
							ret = E_INFO_OVERFLOW_MOBILE;
						else if (uploadProtoctol.mIsWifi)
							ret =  E_INFO_OVERFLOW_WIFI;
						else
							ret =  E_INFO_OVERFLOW_INVALID;
					else {
						if (uploadProtoctol.mIsMobile) {
							ret =  E_INFO_OVERFLOW_OK_MOBILE;
						} else
							if (uploadProtoctol.mIsWifi) {
								ret = E_INFO_OVERFLOW_OK_WIFI;
							} else {
								ret = E_INFO_OVERFLOW_NONE;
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

		// Orders file names by their first character, then by the timestamp between the last '_' and ".wa".
		static class FileNameComparator implements Comparator<String> {
			final WaNet.WaUploadProtoctol uploadProtoctol;

			FileNameComparator(WaNet.WaUploadProtoctol protoctol) {
				this.uploadProtoctol = protoctol;
			}
			public int compare(String str1, String str2) {
				try {
					int result;
					// Null or one-character names compare as equal.
					if ((str1 == null) || (str2 == null)
							|| (str1.length() < 2)
							|| (str2.length() < 2)) {
						result = 0;
					} else {
						byte[] p1 = str1.getBytes();
						byte[] p2 = str2.getBytes();
						// Only the first byte is compared; names starting with different bytes
						// order by that byte's value.
						if (p1[0] == p2[0]) {
							// For "x_30.wa" and "x_200.wa", the parsed times are 30 and 200, so
							// the first sorts earlier.
							long time1 = Long.valueOf(str1.substring(
									str1.lastIndexOf("_") + 1,
									str1.indexOf(".wa")));
							long time2 = Long.valueOf(str2.substring(
									str2.lastIndexOf("_") + 1,
									str2.indexOf(".wa")));
							if (time1 == time2)
								result = 0;
							else if (time1 < time2)
								result = -1;
							else
								result = 1;
						} else if (p1[0] >= p2[0])
							result = 1;
						else
							result = -1;
					}

					return result;
				} catch (Exception e) {
				}
				// A name whose time cannot be parsed makes the comparison return -1 whichever way
				// round the two names are passed.
				return -1;
			}
		}
	}
}
