/*
 * Shows a minimal edge-to-edge screen. It draws behind the system bars, then pads the root layout
 * by the current system-bar insets so content stays clear of the status and navigation bars.
 * Returning the insets unconsumed lets child views still receive them.
 */
package cn.brimetec.chat.kit.vip;

import android.os.Bundle;
import android.view.View;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import cn.brimetec.chat.kit.R;

public class TestActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_test);

        View container = findViewById(R.id.rootLayout);
        ViewCompat.setOnApplyWindowInsetsListener(container, (v, insets) -> {
            Insets pad = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(pad.left, pad.top, pad.right, pad.bottom);
            return insets;
        });
    }
}
