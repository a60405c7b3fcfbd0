/*
 * Checks that TestActivity's root layout copies dispatched system-bar insets into its padding.
 * Also checks that MicImageView picks its drawable from volume and mute state, read back through
 * the shadow's source resource id.
 */
package cn.brimetec.chat.kit;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import org.robolectric.RuntimeEnvironment;

import cn.brimetec.chat.kit.vip.TestActivity;
import cn.brimetec.chat.kit.voip.conference.MicImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScreenPartsTest {

    @Test
    public void testScreenRootIsPaddedBySystemBars() {
        TestActivity activity = Robolectric.buildActivity(TestActivity.class).setup().get();
        View root = activity.findViewById(R.id.rootLayout);
        // Each side gets a different value, so a swapped side would show up.
        WindowInsetsCompat insets = new WindowInsetsCompat.Builder()
                .setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(3, 50, 4, 80)).build();
        ViewCompat.dispatchApplyWindowInsets(root, insets);
        assertEquals(3, root.getPaddingLeft());
        assertEquals(50, root.getPaddingTop());
        assertEquals(4, root.getPaddingRight());
        assertEquals(80, root.getPaddingBottom());
    }

    @Test
    public void micShowsVolumeLevelsAndMute() {
        MicImageView mic = new MicImageView(RuntimeEnvironment.getApplication());
        assertEquals(R.drawable.mic_volume_0, icon(mic));
        // 5500 shows level 5. 25000 is above the top and shows level 10. A negative volume shows
        // level 0.
        mic.setVolume(5500);
        assertEquals(R.drawable.mic_volume_5, icon(mic));
        mic.setVolume(25000);
        assertEquals(R.drawable.mic_volume_10, icon(mic));
        mic.setVolume(-3);
        assertEquals(R.drawable.mic_volume_0, icon(mic));
        mic.setMuted(true);
        assertEquals(R.drawable.mic_muted, icon(mic));
        mic.setVolume(7000);
        assertEquals("volume ignored while muted", R.drawable.mic_muted, icon(mic));
        // Unmuting shows level 0, not the 7000 set while muted.
        mic.setMuted(false);
        assertEquals(R.drawable.mic_volume_0, icon(mic));
    }

    private static int icon(MicImageView mic) {
        return shadowOf(mic.getDrawable()).getCreatedFromResId();
    }
}
