/*
 * Shows the help page from the app assets in a web view, choosing a version for the current app
 * language when one exists.
 */
package com.weltaria.common.act;

import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.weltaria.common.BaseAct;
import com.weltaria.common.R;
import com.weltaria.common.UserApp;
import com.weltaria.common.utils.FilesUtil;

public class HelpAct extends BaseAct {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void setContentView() {
        super.setContentView();
        setContentView(R.layout.act_web);
    }

    @Override
    protected void initControls() {
        super.initControls();
        baseHelper.title_view.setText(R.string.questions);

        WebView wv = (WebView) findViewById(R.id.wv_content);
        WebSettings ws = wv.getSettings();
        ws.setAllowFileAccess(true);
        ws.setJavaScriptEnabled(true);
        ws.setPluginsEnabled(true);
        // A color of 0 is fully transparent, so whatever is behind the web view shows through the
        // page.
        wv.setBackgroundColor(0);

        // With a language such as "de", help_de.html is tried first and help.html is used when
        // that file is missing; an empty language goes straight to help.html.
        String lang = UserApp.getAppLanguage(this);
        String fileName = "help.html";
        if (lang.length() > 0) {
            fileName = "help_" + lang + ".html";
            if (!FilesUtil.assetFileExists(this, fileName)) {
                fileName = "help.html";
            }
        }

        // If even the default file is absent, nothing is loaded and the web view stays empty.
        if(FilesUtil.assetFileExists(this, fileName)) {
            String uri = "file:///android_asset/" + fileName;
            wv.loadUrl(uri);
        }
    }
}
