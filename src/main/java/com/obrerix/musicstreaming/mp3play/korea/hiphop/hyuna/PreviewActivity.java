package com.obrerix.musicstreaming.mp3play.korea.hiphop.hyuna;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

/**
 * The screen that the notification opens: the track's lyrics and a play/pause button that
 * toggles playback through the bound PlayerService.
 */
public class PreviewActivity extends Activity {

    public static ImageButton playPauseButton;
    PlayerService playerService;

    // Binds with flags 0, not BIND_AUTO_CREATE: a service created by binding alone would throw in
    // onDestroy, as its receiver is only registered in onStartCommand.
    ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            playerService = ((PlayerService.PlayerBinder) binder).getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            playerService = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preview);

        ((TextView) findViewById(R.id.lyrics)).setText(getIntent().getStringExtra("LYRICS"));

        playPauseButton = (ImageButton) findViewById(R.id.play_pause);
        playPauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (playerService != null)
                    playerService.pauseTrack();
            }
        });

        bindService(new Intent(this, PlayerService.class), connection, 0);
    }

    @Override
    protected void onDestroy() {
        unbindService(connection);
        super.onDestroy();
    }
}
