// Stand-in for the file server: stores uploads in a folder, serves them back and scales pictures.
package btp;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;

public class StubServer implements Runnable {

	private static final AtomicLong NEXT_NAME = new AtomicLong(System.currentTimeMillis());

	private final ServerSocket server;

	private final File folder;

	private final long limit;

	private final String models;

	public StubServer(int port, File folder, long limit, String models) throws IOException {
		this.server = new ServerSocket(port);
		this.folder = folder;
		this.limit = limit;
		this.models = models;
		folder.mkdirs();
		new Thread(this).start();
	}

	public static void main(String[] args) throws IOException {
		new StubServer(args.length > 0 ? Integer.parseInt(args[0]) : 7890, new File(args.length > 1 ? args[1] : "btp-files"),
				args.length > 2 ? Long.parseLong(args[2]) : 10485760, args.length > 3 ? args[3] : "1:100:100,2:60:40");
	}

	public void run() {
		try {
			while (true) {
				final Socket socket = server.accept();
				new Thread(new Runnable() {
					public void run() {
						try {
							serve(new DataInputStream(socket.getInputStream()), new DataOutputStream(socket.getOutputStream()));
							socket.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}).start();
			}
		} catch (IOException e) {
			// closed
		}
	}

	private void serve(DataInputStream in, DataOutputStream out) throws IOException {
		String[] head = in.readUTF().split("\t", -1);
		byte[] body = new byte[in.readInt()];
		if (head[0].equals("config")) {
			send(out, body, "config", limit, System.currentTimeMillis() / 1000, models);
			serve(in, out);
			return;
		}
		String id = head[1];
		// an upload is answered with each whole percent as its body arrives
		for (int got = 0, percent = -1; got < body.length; ) {
			int chunk = Math.min(8192, body.length - got);
			in.readFully(body, got, chunk);
			got += chunk;
			if (head[0].equals("upload") && got * 100L / body.length > percent) {
				percent = (int) (got * 100L / body.length);
				send(out, new byte[0], "progress", id, percent);
			}
		}
		try {
			if (head[0].equals("upload")) {
				answer(out, "uploaded", id, new File(head[2]).getName(), body);
			} else if (head[0].equals("download")) {
				send(out, load(head[2]), "file", id);
			} else if (head[0].equals("thumbnail")) {
				Matcher mode = Pattern.compile("(^|,)" + head[3] + ":(\\d+):(\\d+)").matcher(models);
				if (!mode.find()) {
					throw new IOException("no scale mode " + head[3]);
				}
				answer(out, "thumbnail", id, "thumbnail.jpg", scale(load(head[2]), mode.group(2), mode.group(3), "100"));
			} else {
				send(out, scale(body, head[2], head[3], head[4]), "file", id);
			}
		} catch (IOException e) {
			send(out, new byte[0], "error", id, 404, e.getMessage());
		}
	}

	private static void send(DataOutputStream out, byte[] body, Object... fields) throws IOException {
		StringBuilder head = new StringBuilder();
		for (Object field : fields) {
			head.append(head.length() > 0 ? "\t" : "").append(field);
		}
		out.writeUTF(head.toString());
		out.writeInt(body.length);
		out.write(body);
	}

	private void answer(DataOutputStream out, String kind, String id, String name, byte[] bytes) throws IOException {
		name = NEXT_NAME.incrementAndGet() + "_" + name;
		Files.write(new File(folder, name).toPath(), bytes);
		send(out, new byte[0], kind, id, name, "http://localhost:" + server.getLocalPort() + "/" + name);
	}

	private byte[] load(String url) throws IOException {
		return Files.readAllBytes(new File(folder, url.substring(url.lastIndexOf('/') + 1)).toPath());
	}

	private static byte[] scale(byte[] picture, String width, String height, String quality) throws IOException {
		BufferedImage source = ImageIO.read(new ByteArrayInputStream(picture));
		if (source == null) {
			throw new IOException("not a picture");
		}
		BufferedImage image = new BufferedImage(Integer.parseInt(width), Integer.parseInt(height), BufferedImage.TYPE_INT_RGB);
		image.createGraphics().drawImage(source, 0, 0, image.getWidth(), image.getHeight(), null);
		ImageWriter writer = ImageIO.getImageWritersByFormatName("jpeg").next();
		ImageWriteParam param = writer.getDefaultWriteParam();
		param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
		param.setCompressionQuality(Integer.parseInt(quality) / 100f);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		writer.setOutput(ImageIO.createImageOutputStream(bytes));
		writer.write(null, new IIOImage(image, null, null), param);
		return bytes.toByteArray();
	}
}
