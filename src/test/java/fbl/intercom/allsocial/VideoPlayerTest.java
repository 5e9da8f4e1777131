/*
 * Drives VideoPlayer through Robolectric shadows. start() opens it with a redirect link whose src
 * parameter is VIDEO and a "Name" extra, and the tests expect the player to extract that URL,
 * title the toolbar with the name and start playing. media() registers a duration for VIDEO with
 * ShadowMediaPlayer and returns a prepared MediaPlayer. The tests pass it to the listeners the
 * player set on its VideoView, calling them directly. Other tests cover tap-to-hide controls,
 * errors, time formatting, the storage-gated download and the share menu.
 */
package fbl.intercom.allsocial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class VideoPlayerTest {
    /**
     * The bare file URL that the player is expected to pull out of the redirect link built in
     * start().
     */
    private static final String VIDEO = "https://video.example.com/clip.mp4";
    private final Application app = RuntimeEnvironment.getApplication();

    private VideoPlayer start() {
        Intent intent = new Intent(app, VideoPlayer.class)
                .putExtra("Url", "https://m.facebook.com/video_redirect/?src=" + VIDEO)
                .putExtra("Name", "clip");
        VideoPlayer player = Robolectric.buildActivity(VideoPlayer.class, intent).setup().get();
        // Flushes work posted during start-up so that it has run before any assertion.
        ShadowLooper.idleMainLooper();
        return player;
    }

    private static MediaPlayer media(int duration) throws Exception {
        // The media info has to be registered before setDataSource, because ShadowMediaPlayer
        // looks it up by data source. A preparation delay of 0 lets prepare() finish at once, and
        // getDuration() then reports the given milliseconds.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(VIDEO), new ShadowMediaPlayer.MediaInfo(duration, 0));
        MediaPlayer mediaPlayer = new MediaPlayer();
        mediaPlayer.setDataSource(VIDEO);
        mediaPlayer.prepare();
        return mediaPlayer;
    }

    @Test
    public void playsTheVideoWithPlayPauseRestartAndSeeking() throws Exception {
        VideoPlayer player = start();
        ShadowVideoView video = shadowOf(player.videoView);
        assertEquals(VIDEO, video.getVideoURIString());
        assertEquals("clip", player.toolbar.getTitle().toString());
        assertTrue(player.videoView.isPlaying());

        // Both the shadow VideoView and the MediaPlayer passed to onPrepared report 90000 ms, and
        // the seek bar max is expected to be that same millisecond count.
        video.setDuration(90000);
        video.getOnPreparedListener().onPrepared(media(90000));
        assertEquals(90000, player.seekBar.getMax());

        // This first click pauses, since start() left the video playing.
        player.playPauseButton.performClick();
        assertFalse(player.videoView.isPlaying());
        player.seekBar.setProgress(30000);
        ShadowLooper.idleMainLooper();
        // The listener is called again with fromUser true, as a drag would call it, and that case
        // is expected to seek the video.
        shadowOf(player.seekBar).getOnSeekBarChangeListener().onProgressChanged(player.seekBar, 30000, true);
        ShadowLooper.idleMainLooper();
        assertEquals(30000, player.videoView.getCurrentPosition());
        // 30000 ms into 90000 gives 00:30 passed and 60000 ms remaining, which shows as -01:00.
        assertEquals("00:30", player.timePassedText.getText().toString());
        assertEquals("-01:00", player.timeRemainingText.getText().toString());

        // Restart is expected to seek to 0 and reset the passed time while the video stays paused
        // until the next click.
        player.findViewById(R.id.restartVideoFAB).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(0, player.videoView.getCurrentPosition());
        assertEquals("00:00", player.timePassedText.getText().toString());
        player.playPauseButton.performClick();
        assertTrue(player.videoView.isPlaying());
    }

    @Test
    public void aTapTogglesTheControlsAndTheEndRewinds() throws Exception {
        VideoPlayer player = start();
        View tapArea = player.findViewById(R.id.captureVideoClick);
        tapArea.performClick();
        // 400 ms of looper time lets the hide animation run to its end, leaving the controls and
        // the toolbar GONE.
        ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
        assertEquals(View.GONE, player.controlsLayout.getVisibility());
        assertEquals(View.GONE, player.toolbar.getVisibility());
        tapArea.performClick();
        ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
        assertEquals(View.VISIBLE, player.controlsLayout.getVisibility());
        // Showing the controls again must also bring alpha back to 1, so a fade that left alpha at
        // 0 would fail here.
        assertEquals(1f, player.controlsLayout.getAlpha(), 0f);

        MediaPlayer mediaPlayer = media(125000);
        mediaPlayer.start();
        // Moves the media to the end of a 125000 ms clip. On completion the player is expected to
        // rewind it to 0, zero the seek bar and show 00:00 passed with the full -02:05 remaining.
        mediaPlayer.seekTo(125000);
        shadowOf(player.videoView).getOnCompletionListener().onCompletion(mediaPlayer);
        assertEquals(0, mediaPlayer.getCurrentPosition());
        assertEquals(0, player.seekBar.getProgress());
        assertEquals("00:00", player.timePassedText.getText().toString());
        assertEquals("-02:05", player.timeRemainingText.getText().toString());
    }

    @Test
    public void anErrorToastsAndCloses() {
        VideoPlayer player = start();
        // A null MediaPlayer is passed, so the player has to toast and finish without reading the
        // player object.
        shadowOf(player.videoView).getOnErrorListener().onError(null, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        assertEquals("This video can not be played.", ShadowToast.getTextOfLatestToast());
        assertTrue(player.isFinishing());
    }

    @Test
    public void timeShowsMinutesAndSecondsWithoutHours() {
        VideoPlayer player = start();
        // Minutes are never folded into hours: 3725000 ms is 62 min 5 s, which shows as 62:05.
        assertEquals("00:00", player.formatTime(0));
        assertEquals("02:05", player.formatTime(125000));
        assertEquals("62:05", player.formatTime(3725000));
    }

    @Test
    public void downloadAsksForStorageThenConfirmsASecondDownload() {
        VideoPlayer player = start();
        DownloadManager downloads = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE};

        player.downloadButton.performClick();
        // Without storage permission, the first click asks with request code 1 and queues no
        // download.
        assertEquals(1, shadowOf(player).getLastRequestedPermission().requestCode);
        assertEquals(0, shadowOf(downloads).getRequestCount());
        // Results are given by calling onRequestPermissionsResult directly. A denial only toasts.
        // A grant enqueues one download into DCIM, named from the "Name" extra plus .mp4.
        player.onRequestPermissionsResult(1, storage, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("Downloading video is not possible without storage permission", ShadowToast.getTextOfLatestToast());
        player.onRequestPermissionsResult(1, storage, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(1, shadowOf(downloads).getRequestCount());
        assertTrue(shadowOf(shadowOf(downloads).getRequest(0)).getDestination().getPath().endsWith("/DCIM/clip.mp4"));

        // A second click is expected to show a confirm dialog first. The request count stays at 1
        // until the positive button is clicked.
        player.downloadButton.performClick();
        AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(1, shadowOf(downloads).getRequestCount());
        again.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(2, shadowOf(downloads).getRequestCount());
    }

    @Test
    public void theMenuSharesTheVideoUrl() {
        VideoPlayer player = start();
        // The share item is expected to start a chooser whose wrapped intent carries the extracted
        // VIDEO URL as EXTRA_TEXT.
        shadowOf(player).clickMenuItem(R.id.action_share_video_url);
        Intent chooser = shadowOf(player).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(VIDEO, share.getStringExtra(Intent.EXTRA_TEXT));
    }
}
