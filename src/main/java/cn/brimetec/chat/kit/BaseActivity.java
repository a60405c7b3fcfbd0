package cn.brimetec.chat.kit;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Builds each screen in the same steps: beforeViews, the layout, bindViews, then the after-views step.
 * Subclasses name the layout getLayoutId or getContentViewId, and the last step initViews or afterViews.
 */
public abstract class BaseActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getTitleBarId() == 0 && getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
        beforeViews();
        setContentView(getContentViewId());
        bindViews();
        afterViews();
    }

    protected int getContentViewId() {
        return getLayoutId();
    }

    protected int getLayoutId() {
        return 0;
    }

    /** The title bar above the layout: the window's action bar unless a screen says 0 for none. */
    protected int getTitleBarId() {
        return androidx.appcompat.R.id.action_bar;
    }

    protected void beforeViews() {
    }

    protected void bindViews() {
    }

    protected void afterViews() {
        initViews();
    }

    protected void initViews() {
    }

    protected boolean isConnected() {
        ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    protected void showTip(int stringRes, boolean longDuration) {
        Toast.makeText(this, stringRes, longDuration ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
    }
}
