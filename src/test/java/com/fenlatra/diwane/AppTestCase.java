package com.fenlatra.diwane;

import android.app.Dialog;
import android.os.Looper;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.fenlatra.diwane.host.MediaSessionHost;
import com.fenlatra.diwane.media.service.MediaPlaybackService;
import com.fenlatra.diwane.model.SharedViewModel;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as the system would, with MediaPlaybackService bound, and helps a test act on
 * its screens.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
    protected MediaPlaybackService service;
    protected ActivityController<SingleActivity> controller;
    protected SingleActivity activity;
    protected SharedViewModel viewModel;
    /**
     * Every playback state that the app has taken from the session, in order.
     */
    protected final List<Integer> playbackStates = new ArrayList<>();

    @Before
    public void startApp() {
        service = MediaSessionHost.bindMediaPlaybackService();
        controller = Robolectric.buildActivity(SingleActivity.class).setup();
        activity = controller.get();
        viewModel = new ViewModelProvider(activity).get(SharedViewModel.class);
        viewModel.getCurrentPlaybackStateCompat().observeForever(state -> playbackStates.add(state.getState()));
        idle();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected Fragment screen() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.main_frame_layout);
    }

    protected <T extends View> T view(int id) {
        return screen().getView().findViewById(id);
    }

    protected String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    protected void menu(int id) {
        shadowOf(activity).clickMenuItem(id);
        idle();
    }

    /**
     * Taps a row of the current screen's list.
     */
    protected void tapRow(int position) {
        ListView list = view(R.id.listview_bookcontent);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
        idle();
    }

    /**
     * A row of a RecyclerView, laid out first.
     */
    protected static View row(RecyclerView list, int position) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    protected static String shown(View row, int id) {
        TextView text = row.findViewById(id);
        return text.getVisibility() == View.VISIBLE ? text.getText().toString() : null;
    }

    /**
     * Lets the player's threads and the main looper run until the condition holds.
     */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 2000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(5);
        }
        assertTrue(condition.getAsBoolean());
    }

    protected boolean hasPlayed() {
        return playbackStates.contains(PlaybackStateCompat.STATE_PLAYING);
    }

    protected int playbackState() {
        PlaybackStateCompat state = viewModel.getCurrentPlaybackStateCompat().getValue();
        return state == null ? PlaybackStateCompat.STATE_NONE : state.getState();
    }

    /**
     * Taps a row of the bottom sheet dialog that a screen's menu opened.
     */
    protected void tapSheetRow(int menuId, int rowId) {
        menu(menuId);
        tapSheetRow(rowId);
    }

    /**
     * Taps a row of the bottom sheet dialog that is open.
     */
    protected void tapSheetRow(int rowId) {
        sheet().findViewById(rowId).performClick();
        idle();
    }

    /**
     * The dialog of the bottom sheet that is open.
     */
    protected Dialog sheet() {
        return ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("exampleBottomSheet")).getDialog();
    }

    /**
     * Destroys the activity and makes it again from its saved state, as a rotation does.
     */
    protected void recreate() {
        controller.recreate();
        activity = controller.get();
        idle();
    }

    /**
     * Long-presses a view and picks an item of the context menu that the app builds for it.
     */
    protected static void contextMenu(View view, int itemId) {
        ContextMenuBuilder menu = new ContextMenuBuilder(view.getContext());
        view.createContextMenu(menu);
        menu.performIdentifierAction(itemId, 0);
        idle();
    }
}
