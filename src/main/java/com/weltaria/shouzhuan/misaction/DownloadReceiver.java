/*
 * Reacts to system DownloadManager broadcasts. A completed download is handled only if its id is
 * in the downloadIds preference written when the app enqueued it, and a notification click opens
 * the system downloads list.
 */
package com.weltaria.shouzhuan.misaction;

import android.annotation.SuppressLint;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import com.weltaria.common.UserApp;
import com.weltaria.common.utils.TypeUtil;

public class DownloadReceiver extends BroadcastReceiver {
		@Override
		@SuppressLint("NewApi")
		public void onReceive(Context context, Intent intent) {
			DownloadManager dm = (DownloadManager) context
					.getSystemService(Context.DOWNLOAD_SERVICE);
			String action = intent.getAction();
			if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
				long downloadId = intent.getLongExtra(
						DownloadManager.EXTRA_DOWNLOAD_ID, -1);
				// A trailing comma makes every stored id comma-bounded. For example, stored ,5,7
				// becomes ,5,7, so id 5 matches ,5, while id -1 from a missing extra never
				// matches.
				String downloadIds = UserApp.getSharePrefParamValue(context, "downloadIds", "") + ",";
				if (downloadIds.contains("," + downloadId + ",")) {
					// 删除已完成下载的ID
					downloadIds = downloadIds.replace(
							"," + TypeUtil.ObjectToString(downloadId) + ",", ",");
					// Replacing ,5, with one comma gives ,7, and dropping the last character
					// stores ,7; the id is removed even if the download turns out to have failed.
					UserApp.setSharePrefParamValue(context, "downloadIds", downloadIds.substring(0, downloadIds.length() - 1));
					// 获取下载信息
					DownloadManager.Query query = new DownloadManager.Query();
					query.setFilterById(downloadId);
					Cursor c = dm.query(query);
					if (c.moveToFirst()) {
						int columnIndex = c.getColumnIndex
								(DownloadManager.COLUMN_STATUS);
						int status = c.getInt(columnIndex);
						// Only a successful status notifies ApkMisService and launches the
						// installer on the downloaded file's local URI.
						if (DownloadManager.STATUS_SUCCESSFUL == status) {
							String uriString = c.getString(c
									.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
							UserApp.showToast(context, "安装文件下载成功，准备安装");
							Intent intt = new Intent(
									context,
									ApkMisService.class);
							intt.putExtra("downloadId",
									TypeUtil.ObjectToString(downloadId));
							intt.putExtra("reqType",
									ApkMisService.MIS_ACTION_DOWNED);
							context.startService(intt);
							// SD卡中获取文件，并打开安装
							Intent install_intt = new Intent(Intent.ACTION_VIEW);
							install_intt.setDataAndType(Uri.parse(uriString),
									"application/vnd.android.package-archive");
							// Needed because a receiver's context is not an activity.
							install_intt.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							context.startActivity(install_intt);
						}
					}
					c.close();
				}
			} else if (DownloadManager.ACTION_NOTIFICATION_CLICKED.equals(action)) {
				lookDownload(context);
			}
		}

		public void lookDownload(Context context) {
			Intent intent = new Intent(
					DownloadManager.ACTION_VIEW_DOWNLOADS);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		}
	}
