/*
 * Robolectric tests that drive BmobProFile against a StubServer on Constants.PORT, with this class
 * acting as every listener needed. Callbacks append to log and progress, and await idles the main
 * looper until enough entries arrive. part picks fields out of the recorded text, so most
 * assertions compare results as printed.
 */
package com.bmob;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;

import com.bmob.btp.callback.DownloadListener;
import com.bmob.btp.callback.LocalThumbnailListener;
import com.bmob.btp.callback.ThumbnailListener;
import com.bmob.btp.callback.UploadBatchListener;
import com.bmob.btp.callback.UploadListener;
import com.bmob.utils.Constants;
import com.bmob.utils.TransferUtils;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Vector;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import btp.StubServer;
import constant.ErrorCode;

@RunWith(RobolectricTestRunner.class)
public class BmobProFileTest implements UploadListener, UploadBatchListener, DownloadListener, ThumbnailListener, LocalThumbnailListener {

	// the stub's folder; the files to send lie beside it
	private static File folder;

	private BmobProFile pro;

	// results and progress; a callback off the main thread shows as such
	private final List<String> log = new Vector<String>();

	private final List<String> progress = new Vector<String>();

	@Before
	public void setUp() throws Exception {
		// The server starts only once per JVM because the folder is static; modes 1 and 2 scale to
		// 100x100 and 60x40, as the thumbnail tests check.
		if (folder == null) {
			folder = Files.createTempDirectory("btp").toFile();
			new StubServer(Constants.PORT, folder, 100000, "1:100:100,2:60:40");
		}
		pro = BmobProFile.getInstance(RuntimeEnvironment.getApplication());
	}

	@Test
	public void upload() throws Exception {
		String path = file("a", 30000);
		// Part 1 of "[name, url]" is the server's stored name, and that file must hold all 30000
		// bytes.
		assertEquals(30000, new File(folder, part(upload(path, 1), 1)).length());
		// A second upload of the same file is refused at once with the uploaded code, yet a
		// callback repeating the first result is still expected.
		assertEquals(ErrorCode.SDK_ERROR_FILE_UPLOADED.getValue(), pro.upload(path, this).getStatusCode());
		assertEquals(log.get(0), await(2));
		// The stub reads 8192-byte chunks, so 8192, 16384, 24576 and 30000 of 30000 bytes truncate
		// to 27, 54, 81 and 100 percent.
		assertEquals("[[27], [54], [81], [100]]", progress.toString());
	}

	@Test
	public void uploadBatch() throws Exception {
		pro.uploadBatch(new String[] { file("b1", 2000), file("b2", 3000), file("b3", 10) }, this);
		await(3);
		// Stored names are a number, an underscore and the local name, such as 17_btp123b1, so the
		// regex trims each one to b1.
		assertEquals("[[false, [b1, null, null]], [false, [b1, b2, null]], [true, [b1, b2, b3]]]", log.toString().replaceAll("\\d+_\\w+(b\\d)", "$1"));
		// Expected when the second of three files reaches 100 percent, with 66 being 2*100/3
		// truncated.
		assertTrue(progress.contains("[2, 100, 3, 66]"));
	}

	@Test
	public void download() throws Exception {
		String uploaded = upload(file("d", 5000), 1);
		String url = part(uploaded, 2);
		File saved = BmobPro.getInstance(pro.context).getDownload(part(uploaded, 1));
		assertEquals("[" + saved + "]", download(url, 2));
		assertEquals(5000, saved.length());
		// Downloading the same URL again is refused with the downloaded code, while the saved path
		// is reported once more.
		assertEquals(ErrorCode.SDK_ERROR_FILE_DOWNLOADED.getValue(), pro.download(url, this).getStatusCode());
		assertEquals("[" + saved + "]", await(3));
		assertTrue(saved.delete());
		// After the file is deleted, a fresh listener with its own log must trigger a new
		// download.
		BmobProFileTest other = new BmobProFileTest();
		pro.download(url, other);
		assertEquals("[" + saved + "]", other.await(1));
	}

	@Test
	public void submitThumnailTask() throws Exception {
		String name = part(upload(picture("s.png"), 1), 1);
		pro.submitThumnailTask(name, 1, this);
		// The server thumbnail's URL is downloaded and decoded to check the 100x100 size of mode
		// 1.
		assertEquals("100x100", size(download(part(await(2), 2), 3)));
	}

	@Test
	public void localThumbnailAtMode() throws Exception {
		String picture = picture("m.png");
		File cached = BmobPro.getInstance(pro.context).getThumbnail(TransferUtils.getThumbnailFileName(picture, 2, 60, 40));
		pro.getLocalThumbnail(picture, 2, this);
		assertEquals("60x40", size(await(1)));
		// The cached result is swapped for an empty file; a second call must report that file
		// untouched, which shows the cache was used.
		assertTrue(cached.delete() && cached.createNewFile());
		pro.getLocalThumbnail(picture, 2, this);
		assertEquals("[" + cached + "]", await(2));
		assertEquals(0, cached.length());
	}

	@Test
	public void localThumbnailAtSize() throws Exception {
		pro.getLocalThumbnail(picture("q.png"), 60, 40, 80, this);
		assertEquals("60x40", size(await(1)));
	}

	@Test
	public void signURL() throws Exception {
		pro.spUtil.setLong("server_interval", 10);
		String url = pro.signURL("a/b.jpg", "http://h", "k", 300, "secret");
		long expiry = Long.parseLong(url.replaceAll(".*&e=(\\d+)&.*", "$1"));
		// With server_interval 10 and a 300-second validity, the expiry is now plus 290, allowing
		// one second of drift.
		assertTrue(Math.abs(System.currentTimeMillis() / 1000 + 290 - expiry) <= 1);
		Mac mac = Mac.getInstance("HmacSHA1");
		mac.init(new SecretKeySpec("secret".getBytes(), "HmacSHA1"));
		String token = Base64.getEncoder().encodeToString(mac.doFinal("/a/b.jpg".getBytes())).replace('+', '-').replace('/', '_');
		assertEquals("http://h?t=2&a=k&e=" + expiry + "&token=" + token, url);
		assertEquals("http://h?t=2&a=k", pro.signURL("a/b.jpg", "http://h", "k", 300, ""));
	}

	private static String part(String result, int index) {
		// Splits on brackets, commas and spaces, so "[x, y]" gives "", x and y, and index 1 is the
		// first field.
		return result.split("[\\[\\], ]+")[index];
	}

	private String upload(String path, int count) throws Exception {
		pro.upload(path, this);
		return await(count);
	}

	private String download(String url, int count) throws Exception {
		pro.download(url, this);
		return await(count);
	}

	private String await(int count) throws Exception {
		// Runs at most 1000 rounds of queued main-thread callbacks with a 10 ms sleep each, about
		// ten seconds in all.
		for (int i = 0; i < 1000 && log.size() < count; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		// Fails on too few or too many entries, and otherwise returns the newest one.
		assertEquals(log.toString(), count, log.size());
		return log.get(count - 1);
	}

	private static String file(String name, int size) throws Exception {
		return Files.write(new File(folder.getParent(), folder.getName() + name).toPath(), new byte[size]).toString();
	}

	private static String picture(String name) throws Exception {
		File file = new File(file(name, 0));
		// Writes a black 200x150 PNG over the empty file.
		ImageIO.write(new BufferedImage(200, 150, BufferedImage.TYPE_INT_RGB), "png", file);
		return file.getPath();
	}

	private static String size(String result) {
		Bitmap bitmap = BitmapFactory.decodeFile(part(result, 1));
		return bitmap.getWidth() + "x" + bitmap.getHeight();
	}

	private void add(List<String> list, Object... call) {
		// deepToString prints array arguments, such as fileNames, by their contents.
		list.add(Looper.myLooper() == Looper.getMainLooper() ? Arrays.deepToString(call) : "off the main thread");
	}

	public void onSuccess(String fileName, String url) {
		add(log, fileName, url);
	}

	public void onSuccess(String path) {
		add(log, path);
	}

	public void onSuccess(boolean isFinish, String[] fileNames, String[] urls) {
		add(log, isFinish, fileNames);
	}

	public void onProgress(int percent) {
		add(progress, percent);
	}

	public void onProgress(int curIndex, int curPercent, int total, int totalPercent) {
		add(progress, curIndex, curPercent, total, totalPercent);
	}

	public void onError(int code, String msg) {
		add(log, code, msg);
	}
}
