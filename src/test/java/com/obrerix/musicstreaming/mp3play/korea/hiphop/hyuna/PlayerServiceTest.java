/*
 * Robolectric tests drive PlayerService the way a client and Android would. They start it with an
 * intent carrying a track list, a selected index and a mode, send the notification's action
 * broadcasts, and bind to it. They then check the player's data source and state, the foreground
 * notification's layout, and the broadcasts the service sent. Fake lengths are registered per URL
 * through tracks(), because ShadowMediaPlayer opens only sources it has info for. After each start
 * or press the main looper is idled, so posted work and broadcast delivery finish before any
 * assertion.
 */
package com.obrerix.musicstreaming.mp3play.korea.hiphop.hyuna;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class PlayerServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** Tracks "name 0", "name 1", ... whose encoded URLs the player can open; track i lasts 60 + i s. */
    private static ArrayList<ItemListTrack> tracks(String name, int count) {
        ArrayList<ItemListTrack> list = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            String url = "http://music.test/" + name + " " + i + ".mp3";
            list.add(new ItemListTrack(name + "-id" + i, name + " " + i, url, name + " lyrics " + i));
            // Only the %20 form is registered, and plays() compares against it, so a passing test
            // shows the service encoded the space in online URLs. Track i lasts 60 000 + 1000·i
            // ms; for example, track 1 lasts 61 000 ms.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url.replace(" ", "%20")),
                    new ShadowMediaPlayer.MediaInfo(60_000 + 1000 * i, 0));
        }
        return list;
    }

    private static Intent startIntent(ArrayList<ItemListTrack> songs, int selected, String activity) {
        return new Intent(RuntimeEnvironment.getApplication(), PlayerService.class)
                .putExtra("SONGS", songs).putExtra("SELECTED", selected).putExtra("ACTIVITY", activity);
    }

    private ServiceController<PlayerService> start(ArrayList<ItemListTrack> songs, int selected, String activity) {
        // Creates the service, then delivers one start command with flags 0 and start id 1, as
        // Android does on a first start.
        ServiceController<PlayerService> controller = Robolectric.buildService(PlayerService.class,
                startIntent(songs, selected, activity)).create().startCommand(0, 1);
        idle();
        return controller;
    }

    private static void idle() {
        // Runs only the tasks already due, without moving the clock, so a track's end is reached
        // only through idleFor.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void press(String action) {
        // Delivery to registered receivers is queued on the main looper, hence the idle right
        // after.
        app.sendBroadcast(new Intent(action));
        idle();
    }

    private static boolean plays(String url) {
        // Both conditions must hold, so a paused player that is still on the right track counts as
        // not playing.
        return shadowOf(PlayerService.mediaPlayer).getDataSource().equals(DataSource.toDataSource(url))
                && PlayerService.mediaPlayer.isPlaying();
    }

    private Intent lastBroadcast(String action) {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Scans from the newest broadcast, so the latest one with that action wins; returns null
        // when none was sent.
        for (int i = sent.size() - 1; i >= 0; i--)
            if (action.equals(sent.get(i).getAction()))
                return sent.get(i);
        return null;
    }

    private View notificationView(PlayerService service) {
        // Each read first checks that the service still posts under foreground id 5, then inflates
        // the RemoteViews into a throwaway layout so their visibilities can be read.
        assertEquals(5, shadowOf(service).getLastForegroundNotificationId());
        Notification notification = shadowOf(service).getLastForegroundNotification();
        return notification.contentView.apply(app, new FrameLayout(app));
    }

    private String shownName(PlayerService service) {
        return ((TextView) notificationView(service).findViewById(R.id.player_song_name)).getText().toString();
    }

    @Test
    public void startPlaysTheSelectedTrackUnderItsNotification() {
        // Selecting 1 of three tracks should yield SELECT 1, the name "a 1", the URL a%201, and a
        // length of 60 000 + 1000 = 61 000 ms.
        PlayerService service = start(tracks("a", 3), 1, "online").get();

        assertEquals(1, lastBroadcast(PlayerService.ACTION_PLAY_START).getIntExtra("SELECT", -1));
        View view = notificationView(service);
        assertEquals("a 1", ((TextView) view.findViewById(R.id.player_song_name)).getText().toString());
        for (int id : new int[] {R.id.player_previous, R.id.player_pause, R.id.player_next, R.id.player_close})
            assertEquals(View.VISIBLE, view.findViewById(id).getVisibility());
        assertTrue(plays("http://music.test/a%201.mp3"));
        assertEquals(61_000, service.maxDurations());
    }

    @Test
    public void offlinePathsAreUsedUnchanged() {
        ArrayList<ItemListTrack> songs = new ArrayList<>();
        songs.add(new ItemListTrack("o", "offline song", "/sdcard/my song.mp3", ""));
        // Registered with the raw space, so the track plays only if offline mode leaves the path
        // unencoded.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/sdcard/my song.mp3"),
                new ShadowMediaPlayer.MediaInfo(5000, 0));
        start(songs, 0, "offline");

        assertTrue(plays("/sdcard/my song.mp3"));
    }

    @Test
    public void startingAgainReplacesWhatWasPlaying() {
        ServiceController<PlayerService> controller = start(tracks("b", 2), 0, "online");
        MediaPlayer first = PlayerService.mediaPlayer;
        // withIntent swaps in a new list, and start id 2 marks a second start on the same service.
        PlayerService service = controller.withIntent(startIntent(tracks("c", 2), 1, "online")).startCommand(0, 2).get();
        idle();

        assertFalse(first.isPlaying());
        assertTrue(plays("http://music.test/c%201.mp3"));
        assertEquals("c 1", shownName(service));
        // With two tracks, next from c 1 wraps to c 0, which shows the new list fully replaced the
        // old one.
        press(PlayerService.NOTIFY_NEXT);
        assertTrue(plays("http://music.test/c%200.mp3"));
    }

    @Test
    public void nextAndPreviousWrapAroundTheList() {
        PlayerService service = start(tracks("d", 3), 2, "online").get();

        // From the last of three tracks, next wraps to index 0; previous then wraps back to 2.
        press(PlayerService.NOTIFY_NEXT);
        Intent change = lastBroadcast(PlayerService.ACTION_PLAY_CHANGE);
        assertEquals(0, change.getIntExtra("SELECT", -1));
        assertEquals("d-id0", change.getStringExtra("TRACKID"));
        assertEquals("d lyrics 0", change.getStringExtra("LYRICS"));
        assertTrue(plays("http://music.test/d%200.mp3"));
        assertEquals("d 0", shownName(service));

        press(PlayerService.NOTIFY_PREVIOUS);
        assertEquals(2, lastBroadcast(PlayerService.ACTION_PLAY_CHANGE).getIntExtra("SELECT", -1));
        assertTrue(plays("http://music.test/d%202.mp3"));
        assertEquals("d 2", shownName(service));
    }

    @Test
    public void inMainModeNextBroadcastsTheRandomTrackItPlays() {
        start(tracks("m", 3), 0, "main");
        // The random pick isn't fixed, so each press checks only that the broadcast index, id and
        // played URL agree.
        for (int i = 0; i < 10; i++) {
            press(PlayerService.NOTIFY_NEXT);
            Intent change = lastBroadcast(PlayerService.ACTION_PLAY_CHANGE);
            int select = change.getIntExtra("SELECT", -1);
            assertEquals("m-id" + select, change.getStringExtra("TRACKID"));
            assertTrue(plays("http://music.test/m%20" + select + ".mp3"));
        }
    }

    @Test
    public void pauseThenPlayResumesWhereItPaused() {
        PlayerService service = start(tracks("e", 1), 0, "online").get();
        // Advancing the clock by 20 s moves the fake player's position to 20 000 ms, so resuming
        // at 0 would fail the later check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));

        press(PlayerService.NOTIFY_PAUSE);
        assertFalse(PlayerService.mediaPlayer.isPlaying());
        View view = notificationView(service);
        assertEquals(View.VISIBLE, view.findViewById(R.id.player_play).getVisibility());
        assertEquals(View.GONE, view.findViewById(R.id.player_pause).getVisibility());

        press(PlayerService.NOTIFY_PLAY);
        assertTrue(PlayerService.mediaPlayer.isPlaying());
        assertEquals(20_000, service.currentPositions());
        view = notificationView(service);
        assertEquals(View.GONE, view.findViewById(R.id.player_play).getVisibility());
        assertEquals(View.VISIBLE, view.findViewById(R.id.player_pause).getVisibility());
    }

    @Test
    public void theNextTrackStartsWhenOneEnds() {
        start(tracks("f", 2), 1, "online");
        // Track 1 lasts 61 000 ms, so this runs it to its end; the completion should wrap to track
        // 0 and report it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(61_000));

        Intent completed = lastBroadcast(PlayerService.ACTION_PLAY_COMPLETED);
        assertEquals(0, completed.getIntExtra("SELECT", -1));
        assertEquals("f-id0", completed.getStringExtra("TRACKID"));
        assertTrue(plays("http://music.test/f%200.mp3"));
    }

    @Test
    public void boundClientsControlThePlayerThroughTheBinder() {
        ServiceController<PlayerService> controller = start(tracks("g", 2), 0, "online");
        PlayerService service = ((PlayerService.PlayerBinder) controller.get()
                .onBind(new Intent(app, PlayerService.class))).getService();

        // Track 0 is 60 000 ms long and track 1 is 61 000 ms, which the two maxDurations checks
        // rely on.
        service.seekPosition(30_000);
        idle();
        assertEquals(30_000, service.currentPositions());
        assertEquals(60_000, service.maxDurations());
        service.changeTrack(1);
        idle();
        assertTrue(plays("http://music.test/g%201.mp3"));
        assertEquals(61_000, service.maxDurations());
        service.pauseTrack();
        assertFalse(PlayerService.mediaPlayer.isPlaying());
    }

    @Test
    public void destroyReleasesThePlayerAndUnregistersTheReceiver() {
        ServiceController<PlayerService> controller = start(tracks("h", 1), 0, "online");
        PlayerService service = controller.get();
        controller.destroy();

        // The receiver is compared by identity with the service's own field, so other receivers
        // for the same action don't matter.
        assertNull(PlayerService.mediaPlayer);
        for (android.content.BroadcastReceiver receiver : shadowOf(app).getReceiversForIntent(
                new Intent(PlayerService.NOTIFY_NEXT)))
            assertFalse(receiver == service.playerReceiver);
    }

    @Test
    public void aTrackThePlayerCannotOpenPlaysNothing() {
        ArrayList<ItemListTrack> songs = tracks("i", 2);
        // No media info exists for this URL, so the player cannot open it; next must still move on
        // to track 1.
        songs.set(0, new ItemListTrack("x", "missing", "http://music.test/missing.mp3", ""));
        start(songs, 0, "online");
        assertFalse(PlayerService.mediaPlayer.isPlaying());

        press(PlayerService.NOTIFY_NEXT);
        assertTrue(plays("http://music.test/i%201.mp3"));
    }

    @Test
    public void thePreviewScreenShowsTheLyricsAndTogglesPlayback() {
        PlayerService service = start(tracks("j", 2), 1, "online").get();
        Intent open = shadowOf(shadowOf(service).getLastForegroundNotification().contentIntent).getSavedIntent();
        // PreviewActivity binds without auto-create, so Robolectric must be given the running
        // service's binder before the activity is built.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, PlayerService.class), service.onBind(open));
        PreviewActivity activity = Robolectric.buildActivity(PreviewActivity.class, open).setup().get();
        idle();

        assertEquals("notification", activity.getIntent().getStringExtra("NOTI"));
        assertEquals("j lyrics 1", ((TextView) activity.findViewById(R.id.lyrics)).getText().toString());
        activity.findViewById(R.id.play_pause).performClick();
        assertFalse(PlayerService.mediaPlayer.isPlaying());
        // The click pauses through the binder, and the button icon follows; later NOTIFY_PLAY and
        // NOTIFY_PAUSE broadcasts must switch it between pausse and playys.
        assertEquals(R.mipmap.playys, shadowOf(PreviewActivity.playPauseButton.getDrawable()).getCreatedFromResId());

        press(PlayerService.NOTIFY_PLAY);
        assertTrue(PlayerService.mediaPlayer.isPlaying());
        assertEquals(R.mipmap.pausse, shadowOf(PreviewActivity.playPauseButton.getDrawable()).getCreatedFromResId());
        press(PlayerService.NOTIFY_PAUSE);
        assertEquals(R.mipmap.playys, shadowOf(PreviewActivity.playPauseButton.getDrawable()).getCreatedFromResId());
    }
}
