/*
 * Shows a microphone icon that either signals mute or shows one of eleven volume levels. Each
 * constructor starts at the level-0 icon. setMuted switches between the mute icon and level 0.
 * setVolume changes the level only while unmuted.
 */
package cn.brimetec.chat.kit.voip.conference;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import cn.brimetec.chat.kit.R;

public class MicImageView extends ImageView {
/**
 * The index into this array is the volume level, so the array must keep exactly eleven entries for
 * the clamp in setVolume to stay in range.
 */
private static final int[] volumeIcons = {R.drawable.mic_volume_0, R.drawable.mic_volume_1, R.drawable.mic_volume_2, R.drawable.mic_volume_3, R.drawable.mic_volume_4, R.drawable.mic_volume_5, R.drawable.mic_volume_6, R.drawable.mic_volume_7, R.drawable.mic_volume_8, R.drawable.mic_volume_9, R.drawable.mic_volume_10};
/**
 * Read by setVolume to ignore level updates while the mute icon is shown.
 */
private boolean muted = false;
private int volume = 0;

public MicImageView(Context context) {
super(context);
showDefaultIcon();
}

public MicImageView(Context context, @Nullable AttributeSet attrs) {
super(context, attrs);
showDefaultIcon();
}

public MicImageView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
super(context, attrs, defStyleAttr);
showDefaultIcon();
}

@RequiresApi(api = 21)
public MicImageView(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
super(context, attrs, defStyleAttr, defStyleRes);
showDefaultIcon();
}

private void showDefaultIcon() {
setImageResource(R.drawable.mic_volume_0);
}

public void setMuted(boolean muted) {
this.muted = muted;
if (muted) {
    setImageResource(R.drawable.mic_muted);
} else {
    // Unmuting always shows level 0 rather than the last stored volume, so the level only updates
    // again on the next setVolume call.
    setImageResource(R.drawable.mic_volume_0);
}
}

public void setVolume(int volume) {
if (muted) {
    // A muted view also leaves the stored volume unchanged.
    return;
}
this.volume = volume;
// Map the volume onto one of the eleven level icons (0..10)
int v = Math.min(Math.max(volume / 1000, 0), 10);
// For example, 4500 / 1000 gives 4 and mic_volume_4, 25000 clamps to 10, and any negative value
// clamps to 0.
setImageResource(volumeIcons[v]);
}
}
