package com.obrerix.musicstreaming.mp3play.korea.hiphop.hyuna;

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

import java.nio.file.Files;
import java.nio.file.Paths;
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

/**
 * The start, not a test: runs PlayerService in its host, Robolectric, as a client and Android
 * would, and prints what the app did after the start and after each press. It asserts nothing.
 * mvn -q test -Dtest=PlayerServiceLaunch -Dsongs=FILE -Dactivity=online -Dselected=0 -Dpress=next,pause,play,previous,complete,tap,toggle,start,close
 * FILE: one track a line, tab-separated: id, name, URL, lyrics and its length in ms; the device
 * stand-in (ShadowMediaPlayer) opens a track with a length and cannot open one without.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerServiceLaunch {

    private final Application app = RuntimeEnvironment.getApplication();
    private PlayerService service;
    private PreviewActivity screen;
    private int broadcastsShown;

    @Test
    public void launch() throws Exception {
        // Like a device, the player reports a call in a wrong state to its listeners, not with a crash.
        ShadowMediaPlayer.setCreateListener((player, shadow) ->
                shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE));
        ArrayList<ItemListTrack> songs = new ArrayList<>();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("songs")))) {
            String[] field = line.split("\t", -1);
            songs.add(new ItemListTrack(field[0], field[1], field[2], field[3]));
            if (field.length > 4 && !field[4].isEmpty()) {
                ShadowMediaPlayer.MediaInfo length = new ShadowMediaPlayer.MediaInfo(Integer.parseInt(field[4]), 0);
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(field[2]), length);
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(field[2].replace(" ", "%20")), length);
            }
        }
        Intent start = new Intent(app, PlayerService.class).putExtra("SONGS", songs)
                .putExtra("SELECTED", Integer.getInteger("selected", 0))
                .putExtra("ACTIVITY", System.getProperty("activity", "online"));
        ServiceController<PlayerService> controller = Robolectric.buildService(PlayerService.class, start).create();
        service = controller.startCommand(0, 1).get();
        report("start");

        for (String press : System.getProperty("press", "").split(",")) {
            if (press.isEmpty())
                continue;
            if (press.equals("complete")) {
                // A track the player could not open has no end to run to.
                MediaPlayer player = PlayerService.mediaPlayer;
                if (shadowOf(player).getMediaInfo() != null)
                    shadowOf(Looper.getMainLooper()).idleFor(
                            Duration.ofMillis(player.getDuration() - player.getCurrentPosition()));
            } else if (press.equals("tap")) {
                Intent open = shadowOf(notification().contentIntent).getSavedIntent();
                // The host's part: Android hands a bound client the service's binder.
                shadowOf(app).setComponentNameAndServiceForBindService(
                        new ComponentName(app, PlayerService.class), service.onBind(open));
                screen = Robolectric.buildActivity(PreviewActivity.class, open).setup().get();
            } else if (press.equals("start")) {
                // The client starts the service again with the same list.
                controller.startCommand(0, 2);
            } else if (press.equals("toggle")) {
                screen.findViewById(R.id.play_pause).performClick();
            } else {
                app.sendBroadcast(new Intent(PlayerService.INTENT_BASE_NAME + "musicplayer." + press));
            }
            report(press);
        }
    }

    private Notification notification() {
        return shadowOf(service).getLastForegroundNotification();
    }

    private void report(String step) {
        shadowOf(Looper.getMainLooper()).idle();
        StringBuilder line = new StringBuilder(step + ":");
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        for (; broadcastsShown < sent.size(); broadcastsShown++) {
            Intent intent = sent.get(broadcastsShown);
            line.append(" broadcast ").append(intent.getAction());
            if (intent.getExtras() != null)
                for (String key : intent.getExtras().keySet())
                    line.append(' ').append(key).append('=').append(intent.getExtras().get(key));
            line.append(';');
        }
        View view = notification().contentView.apply(app, new FrameLayout(app));
        line.append(" notification '").append(((TextView) view.findViewById(R.id.player_song_name)).getText())
                .append("' showing ").append(view.findViewById(R.id.player_play).getVisibility() == View.VISIBLE
                        ? "play" : "pause");
        MediaPlayer player = PlayerService.mediaPlayer;
        String source = "none";
        for (ItemListTrack song : PlayerService.songArray)
            for (String url : new String[] {song.getTrackUrl(), song.getTrackUrl().replace(" ", "%20")})
                if (DataSource.toDataSource(url).equals(shadowOf(player).getDataSource()))
                    source = url;
        line.append("; player ").append(source).append(player.isPlaying() ? " playing" : " not playing")
                .append("; maxDurations ").append(service.maxDurations());
        if (screen != null)
            line.append("; screen lyrics '").append(((TextView) screen.findViewById(R.id.lyrics)).getText())
                    .append("' button ").append(app.getResources().getResourceEntryName(
                            shadowOf(PreviewActivity.playPauseButton.getDrawable()).getCreatedFromResId()));
        System.out.println(line);
    }
}
