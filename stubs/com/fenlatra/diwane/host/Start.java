/*
 * The app's start on this machine, where Robolectric stands in for an Android device: it launches
 * SingleActivity, with MediaPlaybackService bound as the system would, and prints the texts that
 * its first screen shows. Run it with the README's start command.
 */
package com.fenlatra.diwane.host;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fenlatra.diwane.R;
import com.fenlatra.diwane.SingleActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() {
        MediaSessionHost.bindMediaPlaybackService();
        SingleActivity activity = Robolectric.setupActivity(SingleActivity.class);
        shadowOf(Looper.getMainLooper()).idle();
        print(activity.findViewById(R.id.main_frame_layout));
    }

    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            System.out.println(((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
