/*
 * Reads server frames for one socket on its own thread until read throws, as it does when the
 * server closes the connection; however the loop ends, the socket is then closed. Field 1 of each
 * head is a task id that TaskManager resolves to the task and its listener. Field 0 decides how
 * the task state and the database change, and the listener is called on the main thread.
 */
package handler;

import android.content.Context;

import com.bmob.btp.callback.BaseListener;
import com.bmob.btp.callback.DownloadListener;
import com.bmob.btp.callback.LocalThumbnailListener;
import com.bmob.btp.callback.ThumbnailListener;
import com.bmob.btp.callback.UploadListener;

import java.io.FileOutputStream;
import java.io.IOException;

import base.BaseService;
import base.TransferSocket;

import db.TransferDatabase;

import task.TaskManager;
import task.TaskState;
import task.TransferTask;

public class ResponseHandler extends BaseService implements Runnable {

	private final Context context;

	public ResponseHandler(Context context, TransferSocket socket) {
		this.context = context;
		this.mSocket = socket;
	}

	public void run() {
		try {
			while (true) {
				String[] head = mSocket.read();
				TransferTask task = TaskManager.getInstance(context).getTask(Integer.parseInt(head[1]));
				BaseListener listener = task.getListener();
				switch (head[0]) {
				case "progress":
					// The cast relies on the server sending progress only for tasks created with
					// an UploadListener.
					postUploadProgress((UploadListener) listener, Integer.parseInt(head[2]));
					break;
				case "uploaded":
					TransferDatabase.getInstance(context).saveUpload(task.getPath(), task.getLength(), head[2], head[3]);
					task.setState(TaskState.DONE);
					postUploadSuccess((UploadListener) listener, head[2], head[3]);
					break;
				case "file":
					String path = task.getTarget().getPath();
					FileOutputStream out = new FileOutputStream(path);
					// The body must be taken here, before the loop's next read replaces it.
					out.write(mSocket.getBody());
					out.close();
					if (listener instanceof DownloadListener) {
						TransferDatabase.getInstance(context).saveDownload(task.getPath(), path, 1);
						task.setState(TaskState.DONE);
						postDownloadSuccess((DownloadListener) listener, path);
					} else {
						task.setState(TaskState.DONE);
						postThumbnailSuccess((LocalThumbnailListener) listener, path);
					}
					break;
				case "thumbnail":
					task.setState(TaskState.DONE);
					postThumbnailSuccess((ThumbnailListener) listener, head[2], head[3]);
					break;
				case "error":
					task.setState(TaskState.ERROR);
					postError(listener, Integer.parseInt(head[2]), head[3]);
					break;
				}
			}
		} catch (IOException e) {
			// closed by the server
		} finally {
			mSocket.close();
		}
	}
}
