/*
 * Stand-in for the device's media decoder behind MediaPlayer, on top of Robolectric's shadow: the
 * length of a file set as data source comes from its WAV header, or for compressed voice notes
 * from its size at 32 kbit/s, and the playback speed that the app sets is kept.
 */
package com.weltavio.privatemessenger.stubs;

import android.media.MediaPlayer;
import android.media.PlaybackParams;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@Implements(MediaPlayer.class)
public class ShadowDeviceMediaPlayer extends ShadowMediaPlayer {
    /** The speed of the player that was last given playback parameters. */
    public static volatile float lastSpeed = 1f;
    private PlaybackParams params = new PlaybackParams().setSpeed(1f);

    @Implementation
    @Override
    protected void setDataSource(String path) throws IOException {
        File file = new File(path);
        long durationMs = file.length() * 8 / 32;
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            byte[] header = new byte[44];
            if (in.read(header) == 44 && new String(header, 0, 4, "US-ASCII").equals("RIFF")) {
                int byteRate = (header[28] & 0xff) | (header[29] & 0xff) << 8 | (header[30] & 0xff) << 16 | (header[31] & 0xff) << 24;
                durationMs = (file.length() - 44) * 1000 / Math.max(1, byteRate);
            }
        }
        addMediaInfo(DataSource.toDataSource(path), new MediaInfo((int) durationMs, 0));
        super.setDataSource(path);
    }

    @Implementation
    protected void setPlaybackParams(PlaybackParams params) {
        this.params = params;
        lastSpeed = params.getSpeed();
    }

    @Implementation
    protected PlaybackParams getPlaybackParams() {
        return params;
    }
}
