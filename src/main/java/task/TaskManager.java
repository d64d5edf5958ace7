/*
 * One shared registry of tasks by id, which ResponseHandler uses to turn a reply's id back into
 * its task; nothing in this class removes a task. The create methods register a task with its
 * type, source, target, listener and request fields. The find methods return an unfinished task
 * for a given listener kind and path.
 */
package task;

import android.content.Context;

import com.bmob.BmobPro;
import com.bmob.btp.callback.DownloadListener;
import com.bmob.btp.callback.LocalThumbnailListener;
import com.bmob.btp.callback.ThumbnailListener;
import com.bmob.btp.callback.UploadListener;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class TaskManager {

	private static TaskManager instance;

	private final Context context;

	private final Map<Integer, TransferTask> tasks = new ConcurrentHashMap<Integer, TransferTask>();

	private TaskManager(Context context) {
		this.context = context;
	}

	public static synchronized TaskManager getInstance(Context context) {
		if (instance == null) {
			instance = new TaskManager(context);
		}
		return instance;
	}

	public TransferTask createUploadTask(String path, UploadListener listener) {
		// The only request field is the file name, so "/x/a.png" sends the head fields upload, the
		// id and a.png.
		return add(new TransferTask("upload", path, null, listener, new File(path).getName()));
	}

	public TransferTask findUploadTask(String path, long length) {
		TransferTask task = find(UploadListener.class, path);
		return task != null && task.getLength() == length ? task : null;
	}

	public TransferTask createDownloadTask(String url, DownloadListener listener) {
		// The target is named after the URL's last segment, so ".../123_d" is saved to
		// download/123_d in the cache.
		File target = BmobPro.getInstance(context).getDownload(url.substring(url.lastIndexOf('/') + 1));
		return add(new TransferTask("download", url, target, listener, url));
	}

	public TransferTask findDownloadTask(String url) {
		return find(DownloadListener.class, url);
	}

	public TransferTask createThumbnailTask(String fileName, int modeId, ThumbnailListener listener) {
		return add(new TransferTask("thumbnail", fileName, null, listener, fileName, modeId));
	}

	public TransferTask createScaleTask(String path, File target, LocalThumbnailListener listener, int width, int height, int quality) {
		return add(new TransferTask("scale", path, target, listener, width, height, quality));
	}

	public TransferTask getTask(int id) {
		return tasks.get(id);
	}

	private TransferTask add(TransferTask task) {
		tasks.put(task.getId(), task);
		return task;
	}

	private TransferTask find(Class<?> kind, String path) {
		for (TransferTask task : tasks.values()) {
			// A listener that implements several kinds, like the test class, matches all of them,
			// so only path and state tell tasks apart; when several tasks match, the map's
			// iteration order decides which is returned.
			if (kind.isInstance(task.getListener()) && task.getPath().equals(path) && task.getState() != TaskState.DONE) {
				return task;
			}
		}
		return null;
	}
}
