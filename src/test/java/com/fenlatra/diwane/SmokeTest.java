package com.fenlatra.diwane;

import android.widget.ListView;

import com.fenlatra.diwane.host.MediaSessionHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test
    public void starts() {
        MediaSessionHost.bindMediaPlaybackService();
        SingleActivity activity = Robolectric.setupActivity(SingleActivity.class);
        ShadowLooper.idleMainLooper();
        ListView list = activity.findViewById(R.id.listview_bookcontent);
        assertEquals(2, list.getAdapter().getCount());
    }
}
