/*
 * Scales a local picture through the server into the thumbnail cache. Call create, then setParams,
 * then start. start registers a scale task and connects without config; on success it sends the
 * request and starts a ResponseHandler on the same socket.
 */
package thumbnail;

import android.content.Context;

import com.bmob.BmobPro;
import com.bmob.btp.callback.CommonListener;
import com.bmob.btp.callback.LocalThumbnailListener;

import java.io.File;

import base.BaseService;

import handler.ResponseHandler;

import task.TaskManager;
import task.TaskState;
import task.TransferTask;

public class ThumbnailDownloader extends BaseService {

	private final String filePath;

	private final LocalThumbnailListener listener;

	private int width, height, quality;

	private ThumbnailDownloader(String filePath, LocalThumbnailListener listener) {
		this.filePath = filePath;
		this.listener = listener;
	}

	public static ThumbnailDownloader create(String filePath, LocalThumbnailListener listener) {
		return new ThumbnailDownloader(filePath, listener);
	}

	/**
	 * With a mode, first is ignored and second and third become width and height at quality 100,
	 * so (true, 2, 60, 40) gives 60x40 at quality 100; otherwise the three values are width,
	 * height and quality.
	 */
	public ThumbnailDownloader setParams(boolean isModel, int first, int second, int third) {
		if (isModel) {
			width = second;
			height = third;
			quality = 100;
		} else {
			width = first;
			height = second;
			quality = third;
		}
		return this;
	}

	public void start(final Context context, String thumbnailFileName) {
		File target = BmobPro.getInstance(context).getThumbnail(thumbnailFileName);
		final TransferTask task = TaskManager.getInstance(context).createScaleTask(filePath, target, listener, width, height, quality);
		checkConnection(context, false, new CommonListener() {
			public void onSuccess() {
				task.setState(TaskState.START);
				mSocket.write(task.getRequestBuffer());
				mSocket.setResponseHandler(new ResponseHandler(context, mSocket));
			}

			// Runs on the connector thread, so the error is posted to the main thread.
			public void onError(int code, String msg) {
				postError(listener, code, msg);
			}
		});
	}
}
