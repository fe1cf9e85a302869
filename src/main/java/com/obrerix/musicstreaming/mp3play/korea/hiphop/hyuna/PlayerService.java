/*
 * Plays a list of tracks through one shared MediaPlayer inside a foreground service, driven by
 * start commands, bound clients and taps on a custom notification. onStartCommand reads the list,
 * selected index and mode from the intent, broadcasts the start, posts the notification, then
 * replaces the player and prepares the chosen URL asynchronously. Notification buttons send
 * broadcasts that playerReceiver turns into pauseTrack or changeTrack calls, and onCompletion
 * advances on its own. The player, list, index, URL, duration and mode are static fields that
 * activities read directly; mode "offline" keeps URLs unencoded and "main" picks a random track on
 * each change.
 */
package com.obrerix.musicstreaming.mp3play.korea.hiphop.hyuna;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.view.View;
import android.widget.RemoteViews;

import java.util.ArrayList;
import java.util.Random;

/**
 * The service registers itself as the completion listener of each new player it creates, while
 * prepare callbacks go to anonymous listeners set beside each prepareAsync call.
 */
public class PlayerService extends  Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener {


    /**
     * Static and shared with activities; it is replaced by a new instance on every track change
     * rather than reset, and is null before the first start command and after onDestroy.
     */
    public static MediaPlayer mediaPlayer = null;
    /**
     * Filled from the "SONGS" extra; currentSelected must stay a valid index into it for every get
     * call below.
     */
    public static ArrayList<ItemListTrack> songArray = new ArrayList<>();
    public static int currentSelected;
    /**
     * URL of the current track; outside offline mode spaces become %20, so "my song.mp3" is loaded
     * as "my%20song.mp3".
     */
    public static String track_url_start;
    /**
     * Duration in milliseconds, set only when a prepare callback fires, so until then it still
     * holds the previous track's value or 0.
     */
    public static int durt = 0;
    /**
     * Only "offline" and "main" are compared; any other value gives encoded URLs and sequential
     * next/previous order.
     */
    public static String currentActivity;
    public static String trackID;

    /**
     * The notification actions below are built from this prefix, and the receiver filter and
     * button PendingIntents use the same constants, so they must stay in step.
     */
    public static final String INTENT_BASE_NAME = "com.obrerix.musicstreaming.mp3play.korea.hiphop.hyuna.PlayerService";
    /**
     * Returned by onBind so bound clients can reach this instance through getService.
     */
    final IBinder mBinder = new PlayerBinder();

    public static final String ACTION_PLAY_START = "PLAY_START";
    public static final String ACTION_PLAY_CHANGE = "PLAY_CHANGE";
    public static final String ACTION_PLAY_COMPLETED = INTENT_BASE_NAME + ".ACTION_PLAY_COMPLETED";
    public static final String NOTIFY_PREVIOUS = INTENT_BASE_NAME + "musicplayer.previous";
    public static final String NOTIFY_CLOSE = INTENT_BASE_NAME + "musicplayer.close";
    public static final String NOTIFY_PAUSE = INTENT_BASE_NAME + "musicplayer.pause";
    public static final String NOTIFY_PLAY = INTENT_BASE_NAME + "musicplayer.play";
    public static final String NOTIFY_NEXT = INTENT_BASE_NAME + "musicplayer.next";


    /**
     * Rebuilt by noti on each start command; the receiver edits the builder's content view and
     * re-posts it, which works because noti runs before the receiver is registered.
     */
    RemoteViews contentView;
    NotificationCompat.Builder not;
    /**
     * Guards registerReceiver so a second start command does not add a duplicate registration.
     */
    boolean receiverRegistered = false;

    @Override
    public void onPrepared(MediaPlayer mp) {
        mediaPlayer.start();
        if (mp == mediaPlayer) {
            mediaPlayer.start();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Expects a non-null intent whose "SONGS" extra is a serializable ArrayList of
        // ItemListTrack; START_NOT_STICKY below means the system does not restart the service with
        // a null intent.
        songArray = (ArrayList<ItemListTrack>)intent.getExtras().getSerializable("SONGS");
        // Defaults to 0 when absent; the value is not range-checked against the list size.
        currentSelected = intent.getIntExtra("SELECTED", 0);
        // Must be present, because equals is called on it without a null check.
        currentActivity = intent.getStringExtra("ACTIVITY");

        // Removes the previous foreground notification before noti posts the one for the newly
        // chosen track.
        stopForeground(true);

        track_url_start = songArray.get(currentSelected).getTrackUrl()
                .replaceAll(" ", "%20");

        // Offline tracks use the raw path, overriding the encoded form computed just above.
        if (currentActivity.equals("offline"))
            track_url_start = songArray.get(currentSelected).getTrackUrl();

        // Tells listening screens which index is starting, before any audio is prepared.
        Intent intents = new Intent();
        intents.setAction(ACTION_PLAY_START);
        intents.putExtra("SELECT", currentSelected);
        sendBroadcast(intents);


        noti(songArray, currentSelected);


        // Stops and frees any earlier player so two tracks never play at once.
        release();
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setOnCompletionListener(PlayerService.this);
        // A freshly created player is idle, so this check passes and preparation always proceeds.
        if (!mediaPlayer.isPlaying()) {
            try {
                // Any failure in setDataSource or prepareAsync is swallowed, leaving the player
                // unprepared and silent; the prepared listener is set after prepareAsync, and the
                // callback is delivered through this thread's looper once the method returns.
                mediaPlayer.setDataSource(track_url_start);
                mediaPlayer.prepareAsync();
                mediaPlayer
                        .setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

                            @Override
                            public void onPrepared(MediaPlayer mp) {

                                mp.start();
                                // Caches the duration so maxDurations can answer without touching
                                // the player.
                                durt = mp.getDuration();

                            }
                        });
            } catch (Exception e) {

            }
        }
        IntentFilter commandFilter = new IntentFilter();
        commandFilter.addAction(NOTIFY_CLOSE);
        commandFilter.addAction(NOTIFY_NEXT);
        commandFilter.addAction(NOTIFY_PAUSE);
        commandFilter.addAction(NOTIFY_PLAY);
        commandFilter.addAction(NOTIFY_PREVIOUS);

        // A later start command reuses the registration, so one press is handled once.
        if (!receiverRegistered) {
            registerReceiver(playerReceiver, commandFilter);
            receiverRegistered = true;
        }

        // Not restarted if the process is killed, since restart would lack the song list.
        return START_NOT_STICKY;
    }

    /**
     * Maps the five notification button broadcasts to player actions; play and pause both call
     * pauseTrack, which toggles, and differ only in which button they then show.
     */
    public BroadcastReceiver playerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent.getAction().equals(PlayerService.NOTIFY_PLAY)) {

                // Shows the pause button and hides play before the notification is rebuilt.
                not.getContentView().setViewVisibility(R.id.player_pause, View.VISIBLE);
                not.getContentView().setViewVisibility(R.id.player_play, View.GONE);

                pauseTrack();
                not.getContentView().setTextViewText(R.id.player_song_name, songArray.get(currentSelected).getTrackName());
                // Re-posting with the same id 5 replaces the existing notification instead of
                // adding another.
                startForeground(5, not.build());

            } else if (intent.getAction().equals(PlayerService.NOTIFY_PAUSE)) {

                not.getContentView().setViewVisibility(R.id.player_pause, View.GONE);
                not.getContentView().setViewVisibility(R.id.player_play, View.VISIBLE);

                pauseTrack();
                not.getContentView().setTextViewText(R.id.player_song_name, songArray.get(currentSelected).getTrackName());
                startForeground(5, not.build());

            } else if (intent.getAction().equals(PlayerService.NOTIFY_NEXT)) {

                // Wraps to the start: with 4 tracks, index 3 becomes 0.
                if (currentSelected == songArray.size() - 1) {
                    currentSelected = 0;

                } else {
                    currentSelected++;
                }

                // In "main" mode changeTrack replaces the index with a random one, so the name set
                // next reads currentSelected after that call.
                changeTrack(currentSelected);

                not.getContentView().setTextViewText(R.id.player_song_name, songArray.get(currentSelected).getTrackName());
                startForeground(5, not.build());

            } else if (intent.getAction().equals(PlayerService.NOTIFY_CLOSE)) {

                // Ends the whole process at once, so onDestroy and the receiver cleanup do not
                // run.
                System.exit(0);
            } else if (intent.getAction().equals(PlayerService.NOTIFY_PREVIOUS)) {
                // Wraps to the end: with 4 tracks, index 0 becomes 3.
                if (currentSelected == 0) {
                    currentSelected = songArray.size() - 1;

                } else {
                    currentSelected--;
                }
                changeTrack(currentSelected);

                not.getContentView().setTextViewText(R.id.player_song_name, songArray.get(currentSelected).getTrackName());
                startForeground(5, not.build());
            }
        }
    };

    /**
     * Toggles playback at the current position through mPausePlay, then sets PreviewActivity's
     * button icon: "pausse" when playback resumed, "playys" when it paused; does nothing when
     * there is no player.
     */
    public void pauseTrack() {

        if (mediaPlayer != null) {

            final Drawable d;

            if(mPausePlay(mediaPlayer.getCurrentPosition())) {

                Resources res = getResources();

                // The theme-taking getDrawable overload is used from Lollipop on, the older one
                // below it.
                if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP){
                     d = res.getDrawable(R.mipmap.pausse,getApplicationContext().getTheme());
                }
                else{
                     d =  res.getDrawable(R.mipmap.pausse);
                }



                // The activity's static button may be null when that screen is not showing, so the
                // icon update is skipped then.
                if(PreviewActivity.playPauseButton!=null)
                PreviewActivity.playPauseButton.setImageDrawable(d);

            } else {

                Resources res = getResources();

                if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP){
                    d = res.getDrawable(R.mipmap.playys,getApplicationContext().getTheme());
                }
                else{
                    d =  res.getDrawable(R.mipmap.playys);
                }

                if(PreviewActivity.playPauseButton!=null)
                    PreviewActivity.playPauseButton.setImageDrawable(d);

            }
        }

    }

    /**
     * In "main" mode the given position is replaced by a random index in [0, size); the broadcast
     * "SELECT", TRACKID and LYRICS are those of the track that plays.
     */
    public void changeTrack(int position) {

        // Sequential index from the caller; in "main" mode it is overwritten just below.
        currentSelected = position;

        if (currentActivity.equals("main")) {
            Random r = new Random();
            currentSelected = r.nextInt(songArray.size());
        }

        if (currentActivity.equals("offline"))
            track_url_start = songArray.get(currentSelected).getTrackUrl();
        else
            track_url_start = songArray.get(currentSelected).getTrackUrl()
                    .replaceAll(" ", "%20");


        //notify change
        Intent intent = new Intent();
        // Listeners receive the index, track id and lyrics of the track actually chosen, including
        // a random pick.
        intent.setAction(ACTION_PLAY_CHANGE);
        intent.putExtra("SELECT", currentSelected);
        intent.putExtra("TRACKID", songArray.get(currentSelected).getTrackId());
        intent.putExtra("LYRICS",songArray.get(currentSelected).getTrackLyrics());
        sendBroadcast(intent);


        if (mediaPlayer != null) {

            // The old player is stopped and released before a new one is built, so its stream and
            // resources are freed.
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnCompletionListener(PlayerService.this);
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        if (!mediaPlayer.isPlaying()) {
            try {
                mediaPlayer.setDataSource(track_url_start);
                mediaPlayer.prepareAsync();
                mediaPlayer
                        .setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

                            @Override
                            public void onPrepared(MediaPlayer mp) {
                                mp.start();
                                durt = mp.getDuration();

                            }
                        });
            } catch (Exception e) {

            }
        }

        // The notification is only updated once noti has built it in a start command.
        if(not!=null) {
            not.getContentView().setTextViewText(R.id.player_song_name, songArray.get(currentSelected).getTrackName());
            startForeground(5, not.build());
        }
    }

    //pause if playing, otherwise seek to the given position and resume
    public boolean mPausePlay(int position) {
        // Requires a non-null player. Example: paused at 42000 ms, it seeks to 42000, starts, and
        // returns true; while playing it pauses and returns false.
        boolean isPlayed = false;
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
            isPlayed = false;
        } else {
            mediaPlayer.seekTo(position);
            mediaPlayer.start();
            isPlayed = true;
        }
        return isPlayed;
    }

    // set new position for current playing track
    public void seekPosition(int position) {
        // Also starts playback, so seeking while paused resumes the track.
        mediaPlayer.seekTo(position);
        mediaPlayer.start();
    }

    // get maxDuration position
    public int maxDurations() {
        // Returns the cached value from the last prepare callback, not a live query.
        return durt;
    }

    // getCurrentPosition
    public int currentPositions() {
        // Requires a non-null player.
        return mediaPlayer.getCurrentPosition();
    }


    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
      return mBinder;
    }


    @Override
    public void onCompletion(MediaPlayer mp) {

        // Advances with wraparound: with 5 tracks, index 4 becomes 0; "main" mode then replaces it
        // with a random index.
        if (currentSelected == songArray.size() - 1) {
            currentSelected = 0;

        } else {
            currentSelected++;
        }



        if (currentActivity.equals("main")) {
            Random r = new Random();
            currentSelected = r.nextInt(songArray.size());
        }

        if (currentActivity.equals("offline"))
            track_url_start = songArray.get(currentSelected).getTrackUrl();
        else
            track_url_start = songArray.get(currentSelected).getTrackUrl()
                    .replaceAll(" ", "%20");

        //notify change
        Intent intent = new Intent();
        // Unlike ACTION_PLAY_CHANGE, this broadcast carries the index and track id but no lyrics.
        intent.setAction(ACTION_PLAY_COMPLETED);
        intent.putExtra("SELECT", currentSelected);
        intent.putExtra("TRACKID", songArray.get(currentSelected).getTrackId());
        sendBroadcast(intent);


        if (mediaPlayer != null) {

            // The finished player is freed and replaced, so the next track plays on a fresh
            // instance.
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnCompletionListener(PlayerService.this);
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        if (!mediaPlayer.isPlaying()) {
            try {
                mediaPlayer.setDataSource(track_url_start);
                mediaPlayer.prepareAsync();
                mediaPlayer
                        .setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

                            @Override
                            public void onPrepared(MediaPlayer mp) {
                                mp.start();
                                durt = mp.getDuration();

                            }
                        });
            } catch (Exception e) {

            }
        }
    }


    private void release() {

        // Stop is called only while playing; release runs in either case and the field is cleared.
        if (mediaPlayer != null) {

            if (mediaPlayer.isPlaying())
                mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }

    }

    @Override
    public void onDestroy() {

        // Stops and frees the player before the receiver is unregistered.
        if (mediaPlayer != null) {

            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }

        if(playerReceiver != null ) {
            unregisterReceiver(playerReceiver);
        }
        super.onDestroy();
    }


    /**
     * Handed to bound clients; getService is package-private, so only classes in this package can
     * call it.
     */
    public class PlayerBinder extends Binder {

        PlayerService getService() {
            return PlayerService.this;
        }
    }


    @Override
    public void onCreate() {
        super.onCreate();

    }




    /**
     * Opens PreviewActivity with the index, lyrics and a "notification" marker; request code 0
     * with FLAG_UPDATE_CURRENT makes each call replace the extras of the same PendingIntent.
     */
    public void noti(ArrayList<ItemListTrack> searchArray, int position) {
        Intent notificationIntent = new Intent(PlayerService.this, PreviewActivity.class);

        notificationIntent.putExtra("SELECT", position);
        notificationIntent.putExtra("LYRICS",searchArray.get(position).getTrackLyrics());
        notificationIntent.putExtra("NOTI", "notification");
        PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, notificationIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        // A fresh RemoteViews per call, so button wiring and text start from the layout's
        // defaults.
        contentView = new RemoteViews(getApplicationContext().getPackageName(), R.layout.player_small_notification);

        not = new NotificationCompat.Builder(this)
                .setContentTitle(getText(R.string.app_name))
                .setContentText(searchArray.get(position).getTrackName())
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentIntent(pendingIntent)
                .setCustomContentView(contentView);


        not.getContentView().setTextViewText(R.id.player_song_name, searchArray.get(position).getTrackName());

        setListeners(contentView);

        // Notification id 5 is shared with the receiver and changeTrack, which re-post over this
        // one.
        startForeground(5, not.build());
    }

    /**
     * Each button gets a broadcast PendingIntent with request code 0; they stay distinct because
     * their intents differ in action.
     */
    public void setListeners(RemoteViews view) {

        try {

            Intent previous = new Intent(NOTIFY_PREVIOUS);
            PendingIntent pendingIntent = PendingIntent.getBroadcast(
                    getApplicationContext(), 0, previous,
                    PendingIntent.FLAG_UPDATE_CURRENT);
            view.setOnClickPendingIntent(R.id.player_previous, pendingIntent);


            Intent close = new Intent(NOTIFY_CLOSE);
            pendingIntent = PendingIntent.getBroadcast(
                    getApplicationContext(), 0, close,
                    PendingIntent.FLAG_UPDATE_CURRENT);
            view.setOnClickPendingIntent(R.id.player_close, pendingIntent);

            Intent pause = new Intent(NOTIFY_PAUSE);
            pendingIntent = PendingIntent.getBroadcast(
                    getApplicationContext(), 0, pause,
                    PendingIntent.FLAG_UPDATE_CURRENT);
            view.setOnClickPendingIntent(R.id.player_pause, pendingIntent);

            Intent next = new Intent(NOTIFY_NEXT);
            pendingIntent = PendingIntent.getBroadcast(
                    getApplicationContext(), 0, next,
                    PendingIntent.FLAG_UPDATE_CURRENT);
            view.setOnClickPendingIntent(R.id.player_next, pendingIntent);

            Intent play = new Intent(NOTIFY_PLAY);
            pendingIntent = PendingIntent.getBroadcast(
                    getApplicationContext(), 0, play,
                    PendingIntent.FLAG_UPDATE_CURRENT);
            view.setOnClickPendingIntent(R.id.player_play, pendingIntent);
        } catch(Exception e){
            e.printStackTrace();
        }
    }

}
