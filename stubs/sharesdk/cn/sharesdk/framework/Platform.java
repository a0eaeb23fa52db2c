/*
 * Stand-in for a ShareSDK platform: share() hands title, text, link and image link to Android's
 * ACTION_SEND picker and tells the listener whether it could be handed on.
 */
package cn.sharesdk.framework;

import java.util.HashMap;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;

public abstract class Platform {
	public static final int SHARE_WEBPAGE = 4;
	public static final int ACTION_SHARE = 9;

	public static class ShareParams {
		String title = "", text = "", url = "", imageUrl = "";
		int shareType;

		public void setTitle(String title) {
			this.title = title;
		}

		public void setText(String text) {
			this.text = text;
		}

		public void setUrl(String url) {
			this.url = url;
		}

		public void setImageUrl(String imageUrl) {
			this.imageUrl = imageUrl;
		}

		public void setShareType(int shareType) {
			this.shareType = shareType;
		}
	}

	private final Context context;
	private PlatformActionListener listener;

	protected Platform(Context context) {
		this.context = context;
	}

	public void setPlatformActionListener(PlatformActionListener l) {
		listener = l;
	}

	/**
	 * ShareSDK posts through the named platform; this stub only opens Android's send chooser.
	 */
	public void share(ShareParams sp) {
		Intent send = new Intent(Intent.ACTION_SEND);
		send.setType("text/plain");
		send.putExtra(Intent.EXTRA_SUBJECT, sp.title);
		send.putExtra(Intent.EXTRA_TEXT, (sp.text + " " + sp.url + " " + sp.imageUrl).trim());
		Intent chooser = Intent.createChooser(send, sp.title);
		chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			context.startActivity(chooser);
		} catch (ActivityNotFoundException e) {
			if (listener != null)
				listener.onError(this, ACTION_SHARE, e);
			return;
		}
		// onComplete means only that the chooser opened, not a finished share as in ShareSDK.
		if (listener != null)
			listener.onComplete(this, ACTION_SHARE, new HashMap<String, Object>());
	}
}
