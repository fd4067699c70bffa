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

	public static void initLastUploadedTime(long time) {
		WaAdapterHelper.getInstance().setWaUploadedTime(time);
	}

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
						if (line == null) {
							return null;
						}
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
		int mUploadedSize;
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
			upload(new WaNet$WaUploadProtoctol$1FileUploadFillDataHelper(this, forcePath, paths));
		}

		void upload(FillDataHelper helper) {
			WaAdapterInterface adapter = WaAdapterHelper.getInstance();
			int ret;
			try {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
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

		private int send(WaAdapterInterface adapter, String vno) {
			if (mLogBuf == null || mLogBuf.length == 0) {
				return WaErrorCode.E_FAIL_DATA_NULL;
			}

			WaAdapterInterface.WaUploadRetStruct ret;
			try {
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
			long maxSize = mIsWifi ? WaConfig.getUploadWifiSize() : WaConfig.getUploadMobileSize();
			boolean isWrited = writeDir(mLastUploadDir, maxSize, false);

			ArrayList<String> dirs = new ArrayList<String>();
			dirs.add(forcePath);
			dirs.addAll(paths);
			for (String dir : dirs) {
				if (mIsUploadOverflow) {
					break;
				}
				isWrited |= writeDir(new File(dir), maxSize, true);
			}
			return isWrited;
		}

		private boolean writeDir(File dir, long maxSize, boolean isMoved) {
			String[] names = dir.list();
			if (names == null) {
				return false;
			}
			Arrays.sort(names, new WaNet$WaUploadProtoctol$2(this));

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
				if (mUploadedSize + data.length > maxSize) {
					mIsUploadOverflow = true;
					break;
				}
				if (!write(data)) {
					break;
				}
				if (isMoved) {
					file.renameTo(new File(mLastUploadDir, name));
				}
				isWrited = true;
			}
			return isWrited;
		}

		private static boolean isUploadOnlyWifi(String name) {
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

		void clear() {
			mOutputStream = null;
			mLogBuf = null;
			mUploadedSize = 0;
			mIsUploadOverflow = false;
		}
	}
}
