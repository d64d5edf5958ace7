/*
 * Sends framed messages over one TCP socket: a frame is a writeUTF head, a four-byte body length
 * and then the body. pack builds a frame, write sends it, and read parses one and keeps its body.
 */
package base;

import com.bmob.utils.BmobLog;

import handler.ResponseHandler;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;

public class TransferSocket {

	private final Socket socket;

	private final DataInputStream in;

	/**
	 * Each read replaces this, so getBody must be called before the next read.
	 */
	private byte[] body;

	public TransferSocket(String host, int port) throws IOException {
		socket = new Socket(host, port);
		in = new DataInputStream(socket.getInputStream());
	}

	public static ByteBuffer pack(String head, byte[] body) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream frame = new DataOutputStream(bytes);
		try {
			frame.writeUTF(head);
			frame.writeInt(body.length);
			frame.write(body);
		} catch (IOException e) {
			// A head over 65535 encoded bytes makes writeUTF throw, and that surfaces here as an
			// unchecked exception.
			throw new IllegalArgumentException(e);
		}
		return ByteBuffer.wrap(bytes.toByteArray());
	}

	public void write(ByteBuffer buffer) {
		try {
			Channels.newChannel(socket.getOutputStream()).write(buffer);
		} catch (IOException e) {
			BmobLog.i(TransferSocket.class, e.toString());
			close();
		}
	}

	public String[] read() throws IOException {
		String[] head = in.readUTF().split("\t", -1);
		body = new byte[in.readInt()];
		in.readFully(body);
		return head;
	}

	public byte[] getBody() {
		return body;
	}

	/**
	 * Starts the handler on a new thread at once; nothing is kept.
	 */
	public void setResponseHandler(ResponseHandler handler) {
		new Thread(handler).start();
	}

	public void close() {
		try {
			socket.close();
		} catch (IOException e) {
			// already closed
		}
	}
}
