/*
 * One request and its bookkeeping: getRequestBuffer sends type, id and params as tab-separated
 * head fields, with the source file as the body for upload and scale tasks. ResponseHandler sets
 * the state while other threads read it.
 */
package task;

import com.bmob.btp.callback.BaseListener;
import com.bmob.utils.BmobLog;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicInteger;

import base.TransferSocket;

public class TransferTask {

	private static final AtomicInteger NEXT_ID = new AtomicInteger();

	/**
	 * Ids start at 1 and are unique across all tasks in the process.
	 */
	private final int id = NEXT_ID.incrementAndGet();

	private final String type;

	private final String path;

	private final long length;

	private final File target;

	private final BaseListener listener;

	private final Object[] params;

	/**
	 * Volatile because ResponseHandler sets it on its own thread while other threads read it.
	 */
	private volatile int state;

	TransferTask(String type, String path, File target, BaseListener listener, Object... params) {
		this.type = type;
		this.path = path;
		// Measured once; a path that is not a file, such as a download URL, gives 0.
		this.length = new File(path).length();
		this.target = target;
		this.listener = listener;
		this.params = params;
	}

	public int getId() {
		return id;
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	public String getPath() {
		return path;
	}

	public long getLength() {
		return length;
	}

	public File getTarget() {
		return target;
	}

	public BaseListener getListener() {
		return listener;
	}

	public ByteBuffer getRequestBuffer() {
		StringBuilder head = new StringBuilder(type).append('\t').append(id);
		for (Object param : params) {
			head.append('\t').append(param);
		}
		// an unreadable file goes as an empty body, which the server refuses
		byte[] body = new byte[0];
		if (type.equals("upload") || type.equals("scale")) {
			try {
				RandomAccessFile file = new RandomAccessFile(path, "r");
				// The int cast means the whole file must fit in one array, under 2 GiB.
				byte[] bytes = new byte[(int) file.length()];
				file.readFully(bytes);
				file.close();
				body = bytes;
			} catch (IOException e) {
				BmobLog.i(TransferTask.class, e.toString());
			}
		}
		return TransferSocket.pack(head.toString(), body);
	}
}
