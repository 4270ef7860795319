// Stand-in for the Facebook Android SDK's com.facebook.share.widget.ShareDialog (the share service
// is outside). This is a stand-in: show() posts nothing; it keeps the content in lastShown (tests
// read it).
package com.facebook.share.widget;

import android.app.Activity;

import com.facebook.share.model.ShareLinkContent;

public class ShareDialog {

	/** 最近一次 show 的內容 */
	public static volatile ShareLinkContent lastShown;

	public ShareDialog(Activity activity) {
	}

	public void show(ShareLinkContent content) {
		lastShown = content;
	}
}
