/*
 * Base for services that talk to the transfer server: checkConnection opens a TransferSocket on
 * one shared background thread, may first fetch server settings into preferences, and then calls
 * its listener on that thread. The post helpers hand user callbacks to the Android main thread in
 * the order they are called. Each checkConnection call replaces the inherited mSocket.
 */
package base;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.bmob.btp.callback.BaseListener;
import com.bmob.btp.callback.CommonListener;
import com.bmob.btp.callback.DownloadListener;
import com.bmob.btp.callback.LocalThumbnailListener;
import com.bmob.btp.callback.ThumbnailListener;
import com.bmob.btp.callback.UploadListener;
import com.bmob.utils.Constants;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import constant.ErrorCode;

import prefs.SpUtil;

public class BaseService {

	// one thread for all, so onSuccess reads the mSocket it just opened
	private static final ExecutorService CONNECTOR = Executors.newSingleThreadExecutor();

	protected TransferSocket mSocket;

	/**
	 * Both listener methods run on the connector thread, not the main thread, so errors meant for
	 * the user must be posted, as ThumbnailDownloader does.
	 */
	public void checkConnection(final Context context, final boolean needConfig, final CommonListener listener) {
		CONNECTOR.execute(new Runnable() {
			public void run() {
				try {
					mSocket = new TransferSocket(Constants.HOST, Constants.PORT);
					if (needConfig) {
						mSocket.write(TransferSocket.pack("config", new byte[0]));
						String[] config = mSocket.read();
						SpUtil spUtil = new SpUtil(context);
						spUtil.setValue("userFileLimit", config[1]);
						spUtil.setValue("userScaleModels", config[3]);
						// Stores local seconds minus config[2]; for example, local 1000 and
						// config[2] 990 store 10.
						spUtil.setLong("server_interval", System.currentTimeMillis() / 1000 - Long.parseLong(config[2]));
					}
				} catch (IOException e) {
					// A failed connect or config read ends here, and the return skips onSuccess.
					listener.onError(ErrorCode.SDK_ERROR_NETWORK.getValue(), ErrorCode.getMessage(ErrorCode.SDK_ERROR_NETWORK));
					return;
				}
				listener.onSuccess();
			}
		});
	}

	protected void postError(final BaseListener listener, final int code, final String msg) {
		post(new Runnable() {
			public void run() {
				listener.onError(code, msg);
			}
		});
	}

	protected void postUploadProgress(final UploadListener listener, final int progress) {
		post(new Runnable() {
			public void run() {
				listener.onProgress(progress);
			}
		});
	}

	protected void postUploadSuccess(final UploadListener listener, final String fileName, final String url) {
		post(new Runnable() {
			public void run() {
				listener.onSuccess(fileName, url);
			}
		});
	}

	protected void postDownloadSuccess(final DownloadListener listener, final String fullPath) {
		post(new Runnable() {
			public void run() {
				listener.onSuccess(fullPath);
			}
		});
	}

	protected void postThumbnailSuccess(final ThumbnailListener listener, final String thumbnailName, final String thumbnailUrl) {
		post(new Runnable() {
			public void run() {
				listener.onSuccess(thumbnailName, thumbnailUrl);
			}
		});
	}

	protected void postThumbnailSuccess(final LocalThumbnailListener listener, final String thumbnailPath) {
		post(new Runnable() {
			public void run() {
				listener.onSuccess(thumbnailPath);
			}
		});
	}

	/**
	 * The runnable is always queued, never run inline, even when posting from the main thread.
	 */
	private void post(Runnable runnable) {
		new Handler(Looper.getMainLooper()).post(runnable);
	}
}
