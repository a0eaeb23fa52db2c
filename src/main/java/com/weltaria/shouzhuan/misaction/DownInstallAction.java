/*
 * Downloads and installs the APK a task names. doExecute asks for confirmation off Wi-Fi.
 * downloadNewApk then checks free space on a worker thread and, back on the handler's thread,
 * either enqueues the file with the system DownloadManager or streams it itself behind a progress
 * dialog. Both paths send the task details to ApkMisService, but only the system path records its
 * id in the downloadIds preference for DownloadReceiver. The worker thread and handler share
 * fileSize, downLoadFileSize and isDownloadCanceled.
 */
package com.weltaria.shouzhuan.misaction;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.util.Log;
import android.view.KeyEvent;

import com.weltaria.common.UserApp;
import com.weltaria.common.ct.CvActivity;
import com.weltaria.common.net.NetUtil;
import com.weltaria.common.utils.TypeUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class DownInstallAction extends AbsMisAction{
	String pkgName = "";

	@SuppressWarnings("deprecation")
	public DownInstallAction(CvActivity act, Map<String, Object> misData) {
		super(act, misData);
		if (misData != null) {
			pkgName = TypeUtil.ObjectToString(misData.get("包名"));
		}
	}
	
	@Override
	protected void doExecute() {
		String downloadUrl = TypeUtil.ObjectToString(misData.get("下载地址"));
		final String apkName = TypeUtil.ObjectToString(misData.get("名称"));
		// Any network type other than wifi, including none, triggers the confirmation; the
		// negative button starts nothing.
		if (!"wifi".equals(NetUtil.checkNetworkType(ctx))) {
			AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
			String title = "提示";
			String message = "当前非WIFI网络，下载将会消耗比较大流量，是否继续操作?";
			if (title != null && title.length() > 0) {
				builder.setTitle(title);
			}
			builder.setMessage(message);
			builder.setPositiveButton("下载",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							downloadNewApk(ctx, downloadUrl, apkName);
							dialog.dismiss();
						}
					}).setNegativeButton("取消", null);
			builder.show();
		} else {
			downloadNewApk(ctx, downloadUrl, apkName);
		}
	}

	@Override
	protected boolean doCheckRes() {
		// Always returns false, whether or not a download ran.
		return false;
	}
	

	public void downloadNewApk(final Context ctx, final String downUrl, final String apkName) {
		// checkStorage asks the server for the file's size, so it runs off the main thread; the
		// download starts back on it.
		new Thread() {
			@Override
			public void run() {
				final boolean sdstste = checkStorage(ctx, downUrl);
				handler.post(new Runnable() {
					@Override
					public void run() {
						// A failed storage check has already shown its own toast, so nothing
						// happens and execSuccess is left unchanged.
						if (sdstste) {
							ComponentName componentName = new ComponentName(ctx, DownloadManager.class);
							PackageManager packageManager = ctx.getPackageManager();
							int status = packageManager.getComponentEnabledSetting(componentName);
							UserApp.LogD("系统DownloadManager Status:" + status);
							// Any enabled setting other than 2 takes the system DownloadManager
							// path; 2 uses the in-app HTTP download.
							if (status != 2) {
								// A URL already queued gives false here, and the method returns
								// before execSuccess is set.
								if (!checkIsInDownload(ctx, downUrl, apkName)) {
									UserApp.showToast("应用已在下载，请勿重复点击");
									return;
								}
								sysDownFile(ctx, downUrl, apkName);
							} else {
								myDownFile(ctx, downUrl, apkName);
							}
							// Set on either path once a download has been started, whether or not
							// it later completes.
							execSuccess = true;
						}
					}
				});
			}
		}.start();
	}
	
	/** 返回false表示该地址已在系统下载队列中 */
	@SuppressLint("NewApi")
	boolean checkIsInDownload(Context ctx, String downUrl, String apkName){
		// Only paused, pending and running entries are scanned, so a finished or failed download
		// of the same URL can be queued again; any exception counts as not queued.
		try {
			DownloadManager downloadManager = (DownloadManager) ctx.getSystemService(Context.DOWNLOAD_SERVICE);
			DownloadManager.Query query = new DownloadManager.Query();
			query.setFilterByStatus
			(DownloadManager.STATUS_PAUSED 
					| DownloadManager.STATUS_PENDING
					| DownloadManager.STATUS_RUNNING);
			Cursor c = downloadManager.query(query);
			if (c.moveToFirst()) {
				do {
					String uriString = c.getString(c.getColumnIndex(DownloadManager.COLUMN_URI));
					if (downUrl.equals(uriString)) {
						c.close();
						return false;
					}
				} while (c.moveToNext());
			}
			c.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return true;
	}
	
	@SuppressLint("NewApi")
	void sysDownFile(Context ctx, String downUrl, String apkName) {
		try {
			DownloadManager downloadManager = (DownloadManager) ctx
					.getSystemService(Context.DOWNLOAD_SERVICE);
			Uri uri = Uri.parse(downUrl);
			DownloadManager.Request request = new DownloadManager.Request(uri);
			// 设置允许使用的网络类型，这里是移动网络和wifi都可以
			request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE
					| DownloadManager.Request.NETWORK_WIFI);
			// 在下载界面中显示
			request.setVisibleInDownloadsUi(true);
			// 设置下载后文件存放的位置
			File file = new File(Environment.getExternalStorageDirectory()
					.getAbsolutePath() + File.separator + "download");
			// The folder is created before the destination is built; mkdir makes only the last
			// level.
			if (!file.exists()) {
				file.mkdir();
			}
			// getName keeps only the last path segment, so an apkName of a/b gives b_<millis>.apk;
			// the millisecond suffix keeps repeat downloads apart.
			File apkFile = new File(Environment.getExternalStorageDirectory()
					.getAbsolutePath() + File.separator + "download", new File(apkName + "_" + 
					TypeUtil.ObjectToString(new Date().getTime()) + ".apk").getName());
			// 设置标题和描述
			request.setTitle(apkName);
			request.setDescription("正在下载" + apkName);
			request.setDestinationUri(Uri.fromFile(apkFile));
			// 将下载请求放入队列
			long downloadId = downloadManager.enqueue(request);
			// The service gets the DownloadManager id as a string plus the task fields inherited
			// from the superclass.
			Intent intt = new Intent(ctx,
					ApkMisService.class);
			intt.putExtra("reqType",
					ApkMisService.MIS_ACTION_DOWNING);
			intt.putExtra("downloadId", TypeUtil.ObjectToString(downloadId));
			intt.putExtra("taskType", taskType);
			intt.putExtra("opType", opType);
			intt.putExtra("opTime", opTime);
			intt.putExtra("userTaskId", userTaskId);
			intt.putExtra("taskId", taskId);
			intt.putExtra("flowId", flowId);
			intt.putExtra("pkgName", pkgName);
			ctx.startService(intt);
			
			UserApp.showToast(ctx, "开始下载,文件将下载到download目录下");
			// Ids form a comma-led list: appending 15 to ,12 gives ,12,15, which DownloadReceiver
			// matches and trims when each download completes.
			String downloadIds = UserApp.curApp().getSharePrefParamValue("downloadIds", "");
			downloadIds = downloadIds + "," + TypeUtil.ObjectToString(downloadId);
			UserApp.curApp().setSharePrefParamValue("downloadIds", downloadIds);
		} catch (Exception e) {
			// Any failure while enqueuing, including a bad URI or storage path, switches to the
			// in-app download with the same arguments.
			UserApp.LogD("调用系统下载失败，自动切换下载方式");
			myDownFile(ctx, downUrl, apkName);
		}
	}

	/**定义ProgressDialog对象*/
	private ProgressDialog pd;
	/**设置消息队列对象*/
	private Handler handler = new Handler() {
		// The no-argument Handler binds to the looper of the thread that constructs this action,
		// so these dialog updates run there. A what of 0 sets the maximum, 1 sets the progress,
		// and 2 and 3 close the dialog with a toast.
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				pd.setMax(fileSize);
				break;
			case 1:
				pd.setProgress(downLoadFileSize);
				break;
			case 2:
				pd.dismiss();
				UserApp.showToast("下载成功，文件在SD卡download目录下！");
				break;
			case 3:
				pd.dismiss();
				UserApp.showToast("下载被取消");
				break;
			}
			super.handleMessage(msg);
		}
	};
	
	/**
	 * Set by the cancel button or the back key, and read by the download loop before each chunk.
	 */
	protected boolean isDownloadCanceled;
	/**
	 * Taken from the response's content length, which is negative when the server sends none.
	 */
	private int fileSize;// 文件总大小
	private int downLoadFileSize;// 已经下载好的大小
	/**
	 * Holds the most recent download thread; a later download replaces it.
	 */
	public Thread thread;

	/**
	 * Shows a cancellable progress dialog and starts the background download. It then immediately
	 * notifies ApkMisService with download id 0, as no DownloadManager id exists on this path; the
	 * notice does not wait for the file.
	 */
	private void myDownFile(final Context ctx, final String downUrl, final String apkName) {

		// ProgressDialog显示
		pd = new ProgressDialog(ctx);
		pd.setTitle("正在下载");
		pd.setMessage("请稍等...");
		pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		DialogInterface.OnClickListener li = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The flag stops the loop after its current chunk, and the message dismisses the
				// dialog.
				isDownloadCanceled = true;
				Message msg = new Message();
				msg.what = 3;
				handler.sendMessage(msg);
			}
		};
		pd.setButton("取消下载", li);
		downFileEx(ctx, pd, apkName + "_" + 
				TypeUtil.ObjectToString(new Date().getTime()) + ".apk", downUrl);
		long downloadId = 0;
		Intent intt = new Intent(ctx,
				ApkMisService.class);
		intt.putExtra("reqType",
				ApkMisService.MIS_ACTION_DOWNING);
		intt.putExtra("downloadId", TypeUtil.ObjectToString(downloadId));
		intt.putExtra("taskType", taskType);
		intt.putExtra("opType", opType);
		intt.putExtra("opTime", opTime);
		intt.putExtra("userTaskId", userTaskId);
		intt.putExtra("taskId", taskId);
		intt.putExtra("flowId", flowId);
		intt.putExtra("pkgName", pkgName);
		ctx.startService(intt);
	};

	/**下载文件*/
	private void downFileEx(final Context context, final ProgressDialog progressBar, final String apkFileName, final String url) {
		pd = progressBar;
		isDownloadCanceled = false;
		// Not cancelable, so back does not close the dialog itself; the key listener flags the
		// cancel and lets the handler dismiss it.
		pd.setCancelable(false);
		pd.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK) {
						isDownloadCanceled = true;
						sendMsg(3);
				}
				return false;
			}
		});
		pd.show();
		thread = new Thread() {
			@Override
			public void run() {
				HttpClient client = new DefaultHttpClient();
				HttpGet get = new HttpGet(url);
				HttpResponse response;
				try {
					response = client.execute(get);
					HttpEntity entity = response.getEntity();
					fileSize = (int) entity.getContentLength();// 获得文件的长度
					InputStream is = entity.getContent();
					if (is != null) {
						boolean sdCardExit = Environment
								.getExternalStorageState().equals(
										android.os.Environment.MEDIA_MOUNTED); // 判断sd卡是否存在
						if (sdCardExit) {
							File file = new File(Environment
									.getExternalStorageDirectory()
									.getAbsolutePath() + File.separator + "download");
							if (!file.exists()) {
								file.mkdir();
							}
							File apkFile = new File(
									Environment
											.getExternalStorageDirectory()
											.getAbsolutePath() + File.separator + "download", new File(apkFileName).getName());
							if (!apkFile.exists()) {
								apkFile.createNewFile();
							}
							FileOutputStream fileOutputStream = new FileOutputStream(
									apkFile);// 这是写入到本地的流
							// Counters are reset before message 0, so the dialog's maximum and
							// progress start from this file.
							downLoadFileSize = 0;
							sendMsg(0);// 发送消息
							byte[] buf = new byte[1024];
							int ch = 0;
							int count = 0;
							// Reads 1 KB at a time and posts a progress message per chunk; a
							// 3000-byte file gives reads of 1024, 1024 and 952 and three progress
							// messages.
							while (!isDownloadCanceled
									&& (ch = is.read(buf)) != -1) {
								fileOutputStream.write(buf, 0, ch);
								count += ch;
								downLoadFileSize = count;
								// 计算已经下载的大小并更新当前进度对话框
								sendMsg(1);// 发送消息
							}
							if (fileOutputStream != null) {
								fileOutputStream.flush();
								fileOutputStream.close();
							}
							// A cancelled download keeps its partial file and skips both the
							// install and the completed notice.
							if (!isDownloadCanceled)
								{ // 下载结束，安装
									sendMsg(2);// 关闭进度条
									pd.dismiss();// 结束掉进度条对话框
									installApk(context, apkFile);
									// Unlike the receiver path, this completed notice carries id 0
									// and no task fields.
									long downloadId = 0;
									Intent intt = new Intent(context,
											ApkMisService.class);
									intt.putExtra("downloadId", TypeUtil.ObjectToString(downloadId));
									intt.putExtra("reqType",
											ApkMisService.MIS_ACTION_DOWNED);	
									context.startService(intt);
								}	
							is.close();
						} else {
							pd.cancel();
						}
					} else {
						pd.cancel();
					}
				} catch (ClientProtocolException e) {
					e.printStackTrace();
					UserApp.LogD("DownUtil", e.getMessage());
					UserApp.showToast("网络链接错误，请稍后重试");
				} catch (IOException e) {
					e.printStackTrace();
					UserApp.LogD("DownUtil", e.getMessage());
					UserApp.showToast("文件读写错误，请稍后重试");
				} finally {
					// thread is this download's own thread, or a later download's, which is waited for.
					if (thread != null && thread != Thread.currentThread()) {
						try {
							thread.join();
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
			}
		};

		thread.start();
	}

	/**
	 * Refuses when external storage is not mounted, or when free bytes (available blocks times
	 * block size) do not exceed the remote size. For example, 50 blocks of 4096 bytes give 204800,
	 * so a 204800-byte file is refused. A size of 0 from a failed request fails only when nothing
	 * is free, and a negative size never fails.
	 */
	public static boolean checkStorage(final Context context,
			final String url) {
		boolean sdCardExit = Environment.getExternalStorageState().equals(
				android.os.Environment.MEDIA_MOUNTED); // 判断sd卡是否存在
		if (!sdCardExit) {
			UserApp.showToast(context, "SD卡不可用，检查是否存在SD卡。或者检查USB连接方式是否为磁盘驱动器方式。");
			return false;
		} else {
			long size = checkApkSize(url);
			File path = Environment.getExternalStorageDirectory(); // 取得sdcard文件路径
			StatFs statfs = new StatFs(path.getPath());
			long blocSize = statfs.getBlockSize();
			long availableSize = statfs.getAvailableBlocks();
			long surplusSize = availableSize * blocSize;
			Log.e("手机可用空间", surplusSize + "");
			if (surplusSize <= size) {
				UserApp.showToast(context, "存贮空间不足，请卸载一些应用释放存贮空间！");
				return false;
			}
		}
		return true;
	}

	/**
	 * Issues a full GET just to read its content length; returns 0 when the request throws.
	 */
	private static long checkApkSize(String url) {
		HttpClient client = new DefaultHttpClient();
		HttpGet get = new HttpGet(url);
		HttpResponse response;
		long apkSize = 0;
		try {
			response = client.execute(get);
			HttpEntity entity = response.getEntity();
			apkSize = (int) entity.getContentLength();// 获得文件的长度
		} catch (ClientProtocolException e) {
			UserApp.LogD("DownUtil", e.getMessage());
		} catch (IOException e) {
			UserApp.LogD("DownUtil", e.getMessage());
		} finally {
			// Only the headers were wanted: the body is left unread and the connection closed.
			client.getConnectionManager().shutdown();
		}
		return apkSize;
	}

	/**发送消息*/
	public void sendMsg(int flag) {
		// Builds a new Message per call; the what value selects the handler case.
		Message msg = new Message();
		msg.what = flag;
		handler.sendMessage(msg);
	}

	/**安装应用*/
	private void installApk(Context context, File file)
	{
		// Opens the file with the APK MIME type, so the system package installer handles it.
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(file),
		"application/vnd.android.package-archive");
		context.startActivity(intent);
	}

}
