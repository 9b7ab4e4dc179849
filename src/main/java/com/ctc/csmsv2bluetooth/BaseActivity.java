/*
 * Base for the app's screens. onCreate inflates the layout that the subclass names in getLayoutId.
 * setTitle writes into a custom toolbar title view when the layout has one and then installs that
 * toolbar. An optional refresh menu item asks the device for data through the shared CtcService
 * link.
 */
package com.ctc.csmsv2bluetooth;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;
import android.widget.Toast;

import com.ctc.apps.service.CtcService;
import com.ctc.settings.ConfigStore;
import com.ctc.csmsv2bluetooth.dd.R;

/**
 * Activity基类
 */
public abstract class BaseActivity extends AppCompatActivity {
    public static boolean sActive;
    private ConfigStore configStore;
    private boolean menuRefreshEnabled = false;   //是否启用刷新菜单

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        configStore = ConfigStore.getInstance(this);
        // Must run before any setTitle call, because setTitle and initToolbar look up tv_title and
        // toolbar in this content view.
        setContentView(getLayoutId());
    }

    public abstract int getLayoutId();

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            case R.id.action_refresh:
                // The request is sent only once the service reports a locate timeout.
                // lastLocateTime is then stamped, so taps inside the next timeout window send
                // nothing; the toast appears either way.
                if (CtcService.isLocateTimeout()) {
                    CtcService.instance.bluetoothLink.sendCounter(212887);
                    CtcService.lastLocateTime = System.currentTimeMillis();
                }
                Toast.makeText(this, "发送数据接收申请", Toast.LENGTH_SHORT).show();
                // The break falls through to the super call below, so the refresh item returns the
                // framework's result rather than true.
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * 设置启用刷新菜单
     */
    public void setMenuRefreshEnabled(boolean enabled) {
        // The flag is read only in onCreateOptionsMenu, so it must be set before the menu is
        // built.
        menuRefreshEnabled = enabled;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (menuRefreshEnabled) {
            getMenuInflater().inflate(R.menu.refresh, menu);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }


    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void setTitle(CharSequence title) {
        // The system title is cleared first so it never shows next to the tv_title text; the else
        // branch restores it only when the layout has no tv_title.
        super.setTitle("");
        TextView ab_tv_header = (TextView) findViewById(R.id.tv_title);
        if (ab_tv_header != null) {
            ab_tv_header.setText(title);
        } else {
            super.setTitle(title);
        }
        initToolbar();
    }

    @Override
    public void setTitle(int titleId) {
        super.setTitle("");
        TextView ab_tv_header = (TextView) findViewById(R.id.tv_title);
        if (ab_tv_header != null) {
            ab_tv_header.setText(titleId);
        } else {
            super.setTitle(titleId);
        }
        initToolbar();
    }

    /**
     * 初始化Toolbar
     */
    public void initToolbar() {
        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            // 设置返回效果
            if (!isTaskRoot()) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            }
        }
    }

}
