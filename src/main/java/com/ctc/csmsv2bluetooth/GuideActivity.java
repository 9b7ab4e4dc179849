/*
 * Shows the clause page from the app assets in a WebView, with agree and disagree buttons.
 * Agreeing stores agree_clause as true and returns result code 1. Disagreeing returns RESULT_OK,
 * which is -1, and stores nothing.
 */
package com.ctc.csmsv2bluetooth;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

import com.ctc.settings.ConfigStore;
import com.ctc.csmsv2bluetooth.dd.R;

public class GuideActivity extends BaseActivity implements View.OnClickListener {

    private Button agreeButton, disagreeButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView wv = (WebView) findViewById(R.id.clause);
        wv.loadUrl("file:///android_asset/html/xieyi.html");
        agreeButton = (Button) findViewById(R.id.agree);
        disagreeButton = (Button) findViewById(R.id.disagree);

        agreeButton.setOnClickListener(this);
        disagreeButton.setOnClickListener(this);
    }

    /**
     * Left empty so the back key cannot close the screen without an answer.
     */
    @Override
    public void onBackPressed() {

    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        int resultCode = RESULT_OK;
        if (id == R.id.agree) {
            ConfigStore.getInstance(this).putBoolean("agree_clause", true);
            resultCode = 1;
        }
        setResult(resultCode);
        finish();
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_guide;
    }
}
