/*
 * Provides a singleton Android front end that uploads and downloads files and fetches image
 * thumbnails, reporting every outcome through listener callbacks. Upload and download first check
 * TransferDatabase records so that a file already transferred is reported at once. Otherwise they
 * find or create a TransferTask through TaskManager, wait for checkConnection's success callback,
 * then write the task's request buffer to mSocket and attach a new ResponseHandler. Batch upload
 * chains single uploads, starting each file from the previous one's success callback. Thumbnail
 * methods validate the requested mode against scale models stored in SpUtil, and start must have
 * run before any of these methods because they use context, spUtil and transferManager.
 */
package com.bmob;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;

import com.bmob.btp.callback.CommonListener;
import com.bmob.btp.callback.DownloadListener;
import com.bmob.btp.callback.LocalThumbnailListener;
import com.bmob.btp.callback.ThumbnailListener;
import com.bmob.btp.callback.UploadBatchListener;
import com.bmob.btp.callback.UploadListener;
import com.bmob.btp.file.BTPFileResponse;
import com.bmob.utils.BmobLog;
import com.bmob.utils.Constants;
import com.bmob.utils.TransferUtils;

import prefs.SpUtil;

import check.FileChecker;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import model.ScaleModel;

import task.TaskManager;
import task.TaskState;
import task.TransferTask;

import constant.ErrorCode;
import constant.FileSuffix;

import base.BaseService;

import db.TransferDatabase;

import handler.ResponseHandler;

import thumbnail.ThumbnailDownloader;

/**
 * 文件上传、下载及缩略图服务，所有回调均为异步回调
 */
@TargetApi(Build.VERSION_CODES.GINGERBREAD)
public class BmobProFile extends BaseService{
	
	/**
	 * Volatile so that a thread skipping the lock in getInstance sees a fully built instance
	 * rather than a partly published one.
	 */
	private static volatile BmobProFile instance = null;
	
	// 定义一个共享的锁对象  
	private static Object lock = new Object();
	
	/**
	 * Task registry set in start; upload and download look a task up here before creating one, so
	 * a repeated request reuses the existing task.
	 */
	private TaskManager transferManager;

	/**
	 * Preference store read for "userFileLimit", "userScaleModels" and "server_interval".
	 */
	public SpUtil spUtil;

	Context context;
	
	/**
	 * 获取单例对象
	 */
	public static BmobProFile getInstance(Context context) {
		// start runs only when this unlocked check finds no instance, so later calls with another
		// Context return the existing instance without changing its context.
		if (instance == null) {
			synchronized (lock) {
				if (instance == null) {
					instance = new BmobProFile();
				}
				instance.start(context);
			}
		}
		return instance;
	}
	
	/**
	 * 初始化
	 */
	public void start(Context context) {
		// Each call replaces context, spUtil and transferManager.
		this.context = context;
		spUtil = new SpUtil(context);
		transferManager = TaskManager.getInstance(this.context);
	}

	/**
	 * 检查文件是否存在并上传文件
	 * @param filePath
	 * @return
	 */
	public BTPFileResponse upload(final String filePath, final UploadListener listener) {
		// The same response object is returned at once, but in the size-limit case its status code
		// is set later inside the connection callback, so callers may see it change after return.
		final BTPFileResponse response = FileChecker.checkFile(filePath);
		
		if(!response.isExists()){
			postError(listener,ErrorCode.SDK_ERROR_FILE_NOT_EXIST.getValue(),filePath+ErrorCode.getMessage(ErrorCode.SDK_ERROR_FILE_NOT_EXIST));
		} else {
			// Counts as already uploaded only when a record exists and its stored length equals
			// the current file length, e.g. 1024 stored and 1024 on disk gives immediate success
			// with the stored name and URL, while a file grown to 2048 is uploaded again.
			if (TransferDatabase.getInstance(context).hasUploadRecord(filePath)
					&& TransferDatabase.getInstance(context).getUploadedLength(filePath) == new File(filePath).length()) {// 该文件之前存在数据库，并且已经上传
				BmobLog.i("---------------------该文件已经上传过，且文件大小一致-------------------");
				//这个时候就不用通知服务器端了，可以直接告知上传文件的名称和路径了
				postUploadSuccess(listener, TransferDatabase.getInstance(context).getUploadedFileName(filePath),
						TransferDatabase.getInstance(context).getUploadedUrl(filePath));
				response.setStatusCode(ErrorCode.SDK_ERROR_FILE_UPLOADED.getValue());
			} else {
				// 提交上传文件的请求
				checkConnection(context,true,new CommonListener() {
					
					public void onSuccess() {
						final File file = new File(filePath);
						// With no stored limit the limit stays 0, so any file longer than 0 bytes
						// fails; with "1048576" a file of exactly 1048576 bytes passes and one
						// byte more fails.
						String maxFileStr = spUtil.getValue("userFileLimit","");
						long userFileLimit = 0;
						if(!TextUtils.isEmpty(maxFileStr)){
							userFileLimit = Long.parseLong(maxFileStr);
						}
						BmobLog.i("上传文件的最大限制："+userFileLimit+",当前大小："+file.length());
						if(file.length()>userFileLimit){
							response.setStatusCode(ErrorCode.SDK_ERROR_FILE_SIZE_LIMIT.getValue());
							postError(listener,ErrorCode.SDK_ERROR_FILE_SIZE_LIMIT.getValue(),filePath+ErrorCode.getMessage(ErrorCode.SDK_ERROR_FILE_SIZE_LIMIT));
						}else{
							// Lookup is keyed by both path and current length.
							TransferTask task = transferManager.findUploadTask(filePath, file.length());
							if(task==null){
								BmobLog.i(BmobProFile.class,"-----------新建upload request---------------------------");
								task = transferManager.createUploadTask(filePath,listener);
							}else{
								BmobLog.i(BmobProFile.class,"-----------已经存在upload request---------------------------");
							}
							// State is set to START and then read back; only START and ERROR send
							// the request, while STOP and DONE send nothing.
							task.setState(TaskState.START);
							final ByteBuffer buffer = task.getRequestBuffer();
							final int state = task.getState();
							BmobLog.i(BmobProFile.class,"-----------upload request当前状态："+state);
							switch (state) {
							case TaskState.START:
								mSocket.write(buffer);
								// A new handler is attached after each write to read this
								// request's reply from the same connection.
								mSocket.setResponseHandler(new ResponseHandler(context,mSocket));
								break;
							case TaskState.ERROR:
								mSocket.write(buffer);
								mSocket.setResponseHandler(new ResponseHandler(context,mSocket));
								break;
							case TaskState.STOP:
								break;	
							case TaskState.DONE:
								break;	
							default:
								break;
							}
						}
					}
					
					public void onError(int code, String msg) {
						postError(listener,code,msg);
					}
				});
			}
		}
		return response;
	}
	
	/**
	 * 批量上传（串行）
	 * @param filePaths
	 * @param batchListener
	 */
	public void uploadBatch(final String[] filePaths,final UploadBatchListener batchListener){
		// A null or empty array reports one error and uploads nothing.
		if(filePaths == null || filePaths.length<=0){
			batchListener.onError(ErrorCode.SDK_ERROR_FILE_NOT_EXIST.getValue(), "the filePaths "+ErrorCode.getMessage(ErrorCode.SDK_ERROR_FILE_NOT_EXIST));
		}else{
			// The two lists are created once here and shared through every step of the chain,
			// collecting results in file order.
			uploadBatchFrom(0, filePaths, new ArrayList<String>(), new ArrayList<String>(), batchListener);
		}
	}
	
	/**
	 * 挨个上传，成功一个，做一个汇报
	 * @param index 第几个
	 * @param filePaths 文件路径数组
	 * @param names 返回的文件名列表
	 * @param urls 返回的URL列表
	 * @param batchListener
	 */
	private void uploadBatchFrom(final int index, String[] filePaths, List<String> names, List<String> urls, UploadBatchListener batchListener){
		BmobLog.i(BmobProFile.class,"正在上传第"+index+"个文件");
		//每上传成功一个文件，回调一次
		int length = filePaths.length;
		//如果存在i+1个，则说明不是最后一个
		if(index+1<length){
			uploadBatchItem(false,length, index, filePaths, names, urls, batchListener);
		}else{
			uploadBatchItem(true,length, index, filePaths, names, urls, batchListener);
		}
	}
	
	/**
	 * 批量上传的每个item的处理
	 * @param isLast 是否最后一个
	 * @param length 文件总数
	 * @param index
	 * @param filePaths
	 * @param names
	 * @param urls
	 * @param batchListener
	 */
	private void uploadBatchItem(final boolean isLast,final int length, final int index, final String[] filePaths, final List<String> names, final List<String> urls, final UploadBatchListener batchListener){
		// The next file starts only from this file's success callback, so uploads run one at a
		// time and an error ends the chain; files already uploaded also succeed through upload's
		// cached path and advance the chain.
		upload(filePaths[index],new UploadListener() {
			
			@Override
			public void onSuccess(String fileName,String fileUrl) {
				names.add(fileName);
				urls.add(fileUrl);
				// Arrays are sized to the full batch, so unfinished slots are null, e.g. after the
				// first of three files names is ["a", null, null].
				batchListener.onSuccess(isLast,names.toArray(new String[length]), urls.toArray(new String[length]));
				if(!isLast)
					uploadBatchFrom(index+1, filePaths, names, urls, batchListener);
			}
			
			// Reports the 1-based file number, that file's progress, the total count and an
			// overall figure from calculateProgress.
			@Override
			public void onProgress(int progress) {
				//每个文件的上传进度
				batchListener.onProgress(index+1, progress,length,TransferUtils.calculateProgress(index+1, length));
			}
			
			@Override
			public void onError(int statuscode, String errormsg) {
				//onError表示这一批文件均失败，不再往下走了
				batchListener.onError(statuscode, errormsg);
			}
		});
	}

	/**
	 * 下载文件
	 * @param fileUrl
	 * @param listener
	 */
	public BTPFileResponse download(String fileUrl, final DownloadListener listener) {
		final BTPFileResponse response = new BTPFileResponse();

		// Three separate lookups on the same URL feed the cache check below.
		boolean hasRecord = TransferDatabase.getInstance(context).hasDownloadRecord(fileUrl);
		int downloadStatus = TransferDatabase.getInstance(context).getDownloadStatus(fileUrl);
		String localPath = TransferDatabase.getInstance(context).getDownloadPath(fileUrl);
		// Treated as downloaded only when a path is stored, a record exists, status equals 1 and
		// the file is still on disk; deleting the local file forces a new download.
		if (localPath != null && hasRecord && downloadStatus == 1
				&& new File(localPath).exists()) {// 该文件之前存在数据库，并且是已经下载
			response.setStatusCode(ErrorCode.SDK_ERROR_FILE_DOWNLOADED.getValue());
			postDownloadSuccess(listener, TransferDatabase.getInstance(context).getDownloadPath(fileUrl));
		} else {
			//提交DOWNLOAD请求
			//生成task
			//一旦连接上建立socket，就马上发送消息给服务器端
			TransferTask task = transferManager.findDownloadTask(fileUrl);
			if(task==null){
				BmobLog.i(BmobProFile.class,"-----------新建Download request---------------------------");
				task = transferManager.createDownloadTask(fileUrl,listener);
			}else{
				BmobLog.i(BmobProFile.class,"-----------已经存在Download request---------------------------");
			}
			// Unlike upload, the task is found or created and its state captured before the
			// connection check, and the callback switches on that captured value.
			task.setState(TaskState.START);
			final ByteBuffer buffer = task.getRequestBuffer();
			final int state = task.getState();
			BmobLog.i(BmobProFile.class,"-----------Download request当前状态："+state);
			checkConnection(context,false,new CommonListener() {
				
				public void onSuccess() {
					switch (state) {
					case TaskState.START:
						mSocket.write(buffer);
						mSocket.setResponseHandler(new ResponseHandler(context,mSocket));
						break;
					case TaskState.ERROR:
						mSocket.write(buffer);
						mSocket.setResponseHandler(new ResponseHandler(context,mSocket));
						break;
					case TaskState.STOP:
						break;	
					case TaskState.DONE:
						break;	
					default:
						break;
					}
				}
				
				public void onError(int code, String msg) {
					postError(listener,code,msg);
				}
			});
		}
		return response;
	}

	/**
	 * 压缩图
	 * @Description: 提交压缩任务
	 * @param filePath 原始图片路径
	 * @param modeId 方式ID（在后台配置）
	 * @param listener
	 */
	public void submitThumnailTask(String filePath,final int modeId,final ThumbnailListener listener){
		// Both checks run before any task is created; modeId must lie in 1 to 6, so 0 or 7 is
		// rejected.
		if(TextUtils.isEmpty(filePath)){
			postError(listener,ErrorCode.SDK_ERROR_THUMBNAIL_FILE_NAME_NULL.getValue(),ErrorCode.getMessage(ErrorCode.SDK_ERROR_THUMBNAIL_FILE_NAME_NULL));
			return ;
		}
		if(modeId<=0||modeId>6){
			postError(listener,ErrorCode.SDK_ERROR_THUMBNAIL_MODEL_ID_0.getValue(),ErrorCode.getMessage(ErrorCode.SDK_ERROR_THUMBNAIL_MODEL_ID_0));
			return;
		}
		// The task is created before the connection check, so it exists even when the mode later
		// turns out to be unknown.
		final TransferTask task = transferManager.createThumbnailTask(filePath, modeId,listener);
		checkConnection(context,true, new CommonListener() {
			
			@Override
			public void onSuccess() {
				String modeValue = spUtil.getValue("userScaleModels","");
				// An empty or absent stored value gives an empty map and the SCALE_MODE_NULL
				// error; a map without modeId gives SCALE_MODE_NOT_EXIST.
				Map<Integer,ScaleModel> map = TransferUtils.toScaleModelMap(TransferUtils.parseScaleModels(modeValue));
				if(map!=null&&map.size()>0){
					if(map.containsKey(modeId)){
						task.setState(TaskState.START);
						ByteBuffer buffer = task.getRequestBuffer();
						mSocket.write(buffer);
						mSocket.setResponseHandler(new ResponseHandler(context,mSocket));
					}else{
						postError(listener,ErrorCode.SDK_ERROR_THUMBNAIL_SCALE_MODE_NOT_EXIST.getValue(),ErrorCode.getMessage(ErrorCode.SDK_ERROR_THUMBNAIL_SCALE_MODE_NOT_EXIST));
					}
				}else{
					postError(listener,ErrorCode.SDK_ERROR_THUMBNAIL_SCALE_MODE_NULL.getValue(),ErrorCode.getMessage(ErrorCode.SDK_ERROR_THUMBNAIL_SCALE_MODE_NULL));
				}
			}
			
			@Override
			public void onError(int code, String msg) {
				postError(listener,code,msg);
			}
		});
	}


	/**
	 * 通过某种方式获取缩略图，如果没有该方式的缩略图，则通过后台动态生成
	 * @Description: 获取缩略图（即时生成）
	 * @param modeId 已经在服务器端设定好的压缩模式
	 * @param listener 返回的是本地文件缓存路径
	 */
	public void getLocalThumbnail(final String filePath,final int modeId, final LocalThumbnailListener listener){
		// The source image must exist on disk and carry a picture suffix before any connection is
		// attempted.
		BTPFileResponse response = FileChecker.checkFile(filePath);
		if(!response.isExists()){
			//原始图片路径不存在，则不能继续往下走
			postError(listener,ErrorCode.SDK_ERROR_FILE_NOT_EXIST.getValue(),filePath+ErrorCode.getMessage(ErrorCode.SDK_ERROR_FILE_NOT_EXIST));
		} else {
			FileSuffix.SuffixInfo suffixinfo = FileSuffix.getSuffixInfo(filePath);
			// An unrecognised suffix leaves picType at 0, and isPicture decides whether 0 passes.
			int picType = 0;
			if(suffixinfo!=null){
				picType = suffixinfo.type;
			}
			boolean isPicType = FileSuffix.isPicture(picType);
			if(!isPicType){
				postError(listener,ErrorCode.SDK_ERROR_THUMBNAIL_SUFFIX_NOT_CONRRECT.getValue(),ErrorCode.getMessage(ErrorCode.SDK_ERROR_THUMBNAIL_SUFFIX_NOT_CONRRECT));
				return;
			}
			checkConnection(context,true, new CommonListener() {
				
				@Override
				public void onSuccess() {
					String modeValue = spUtil.getValue("userScaleModels","");
					final Map<Integer,ScaleModel> map = TransferUtils.toScaleModelMap(TransferUtils.parseScaleModels(modeValue));
					if(map!=null&&map.size()>0){
						if(map.containsKey(modeId)){
							ScaleModel scaleModel = map.get(modeId);
							// The cache name is derived from path, mode and the mode's width and
							// height, so a second call with the same inputs finds the file and
							// returns its local path without downloading.
							String thumbnailFileName = TransferUtils.getThumbnailFileName(filePath, modeId,scaleModel.getWidth(),scaleModel.getHeight());
							File file = BmobPro.getInstance(context).getThumbnail(thumbnailFileName);
							// On a cache miss the downloader is created with the mode flag true
							// and the mode's dimensions, saving under the same name checked here.
							if(file.exists()){
								//直接返回本地路径
								postThumbnailSuccess(listener, file.getAbsolutePath());
							}else{
								//从服务器端下载已经生成好的缩略图
								ThumbnailDownloader.create(filePath, listener).setParams(true,modeId,scaleModel.getWidth(),scaleModel.getHeight()).start(context, thumbnailFileName);
							}
						}else{
							postError(listener,ErrorCode.SDK_ERROR_THUMBNAIL_SCALE_MODE_NOT_EXIST.getValue(),ErrorCode.getMessage(ErrorCode.SDK_ERROR_THUMBNAIL_SCALE_MODE_NOT_EXIST));
						}
					}else{
						postError(listener,ErrorCode.SDK_ERROR_THUMBNAIL_SCALE_MODE_NULL.getValue(),ErrorCode.getMessage(ErrorCode.SDK_ERROR_THUMBNAIL_SCALE_MODE_NULL));
					}
				}	
				
				@Override
				public void onError(int code, String msg) {
					postError(listener,code,msg);
				}
			});
		}
		
	}
	
	/**
	 * 通过宽度和高度和压缩质量，必须要传入参数width、height和quality
	 * @param filePath
	 * @param width
	 * @param height
	 * @param quality
	 * @param listener
	 */
	public void getLocalThumbnail(String filePath, int width, int height,int quality, LocalThumbnailListener listener) {
		// This overload skips the existence, suffix and connection checks and passes its
		// dimensions and quality to the downloader with the mode flag false.
		String thumbnailFileName = TransferUtils.getThumbnailFileName(filePath, width,height,quality);
		ThumbnailDownloader.create(filePath, listener).setParams(false,width,height,quality).start(this.context, thumbnailFileName);
	}

	/**
	 * 签名加密
	 * @param path 处理之前的路径
	 * @param host 你的域名
	 * @param appKey 你的appkey
	 * @param timeout 有效期
	 * @param signKey 加密字段
	 * @return
	 */
	public String signURL(String path,String host,String appKey,long timeout,String signKey){
		// Stays empty if building the URL throws, so callers receive "" on failure.
		String httpurl = "";

		try {
			//如果签名KEY为空字符串的话，则不进行URL签名
			if(TextUtils.isEmpty(signKey)){
				// Unsigned form is host followed by the query, e.g. host "h" and appKey "k" give
				// "h?t=2&a=k".
				String params = "?t=2&a=%s";
				params = String.format(params, appKey);
				httpurl = String.format("%s%s",host,params);
			}else {
				// Expiry is local seconds minus the stored server offset plus timeout, e.g. now
				// 1000, offset 10, timeout 60 gives e=1050.
				long serverInterval = spUtil.getLong("server_interval", 0);// 保存服务器与本机的时间差值
				long currentTime = System.currentTimeMillis() / 1000;// 以秒为单位
				currentTime -= serverInterval;
				long expireTime = currentTime + timeout;
				String params = "?t=2&a=" + appKey + "&e=" + expireTime;
				// The signature covers "/" plus path under signKey and is Base64 encoded without
				// line breaks; the next two lines swap '+' and '/' for '-' and '_' so the token
				// fits in a URL, while '=' padding is kept.
				String filestr = new String(Base64.encode(SpUtil.sign("/"+path, signKey), Base64.NO_WRAP), Constants.CHARSET);
				filestr = filestr.replace("+", "-");
				filestr = filestr.replace("/", "_");
				// Final form is host, the t, a and e parameters, then the token.
				httpurl = host + params + "&token=" + filestr;
			}
		} catch (Exception ex) {
			httpurl = "";
			ex.printStackTrace();
		}
		return httpurl;
	}
}
