/*
 * Streams a video from the URL in the starting intent in a full-screen activity, with a seek bar,
 * elapsed and remaining time labels, and play/pause, restart, download and share controls.
 * onCreate wires the views to inner listener classes; once the media is prepared, two
 * self-reposting runnables, seekUpdater and timeUpdater, keep the seek bar and labels in step and
 * stop rescheduling when playback is not running, so each control that resumes or seeks posts them
 * again. Controls hide by an alpha fade followed by a delayed GONE. Downloads go through
 * DownloadManager after a storage permission check, with request code 1 linking the request to its
 * result callback.
 */
package fbl.intercom.allsocial;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import androidx.core.content.ContextCompat;
import fbl.intercom.allsocial.views.Drawer.IconType;
import fbl.intercom.allsocial.views.Drawer.MyDrawable;
import androidx.core.app.ActivityCompat;

import java.util.concurrent.TimeUnit;

/**
 * The fields below are shared by the inner listener and runnable classes, which reach them through
 * the enclosing activity instance.
 */
public class VideoPlayer extends AppCompatActivity{

	public Toolbar toolbar;
	public String videoName, videoUrl;
	public AppCompatSeekBar seekBar;
	public VideoView videoView;
	public LinearLayout controlsLayout;
	public TextView timePassedText, timeRemainingText;
	public FloatingActionButton playPauseButton, downloadButton;
	/**
	 * Saved from the video view in onPause and passed to seekTo in onResume.
	 */
	public int playbackPosition;
	/**
	 * Set when a download is enqueued, not when it completes; once true, the download button asks
	 * for confirmation before downloading again.
	 */
	public boolean downloaded;
	/**
	 * autoHideScheduled lets onPrepared post the 6-second auto-hide only once. controlsVisible is
	 * set false whenever a hide starts and is read by CompletionListener.
	 */
	public boolean autoHideScheduled = false, controlsVisible = false;
	/**
	 * Single shared instances, so every postDelayed call reschedules the same runnable objects.
	 */
	public Runnable seekUpdater = new SeekUpdater();
	public Runnable timeUpdater = new TimeUpdater();

	
	/**
	 * Minutes are not wrapped into hours: 125000 ms gives minutes 2 and seconds 125 - 120 = 5, so
	 * "02:05", while 3725000 ms gives "62:05".
	 */
	public final String formatTime(int timePassedSince0) {
		return String.format("%02d:%02d",
				TimeUnit.MILLISECONDS.toMinutes(timePassedSince0),
				TimeUnit.MILLISECONDS.toSeconds(timePassedSince0)
						- TimeUnit.MINUTES.toSeconds(
						TimeUnit.MILLISECONDS.toMinutes(timePassedSince0))
		);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Slides out to the right, the reverse of the slide-left transition applied in onCreate.
		overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_right);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Set before setContentView so the layout is inflated into a window without the status
		// bar.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.video_player);

		toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		videoUrl = getIntent().getStringExtra("Url");
		// Strips the redirect prefix so the rest of the string is used as the media address; a URL
		// without the prefix passes through unchanged.
		videoUrl = videoUrl.replace("https://m.facebook.com/video_redirect/?src=", "");
		Log.d("VideoPlayer", videoUrl);
		videoName = getIntent().getStringExtra("Name");

		// Through the activity, so that the action bar does not put the app name back over it.
		setTitle(videoName);
		overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_out_left);
		timePassedText = findViewById(R.id.timePassedVideo);
		timeRemainingText = findViewById(R.id.timeRemainingVideo);
		videoView = findViewById(R.id.mVideoPlayer);
		controlsLayout = findViewById(R.id.bottomControl);
		// Controls start transparent and are faded in by PreparedListener once the media is ready.
		controlsLayout.setAlpha(0F);

		downloadButton = findViewById(R.id.VideoDownload);
		MyDrawable myDrawable = new MyDrawable(getApplicationContext(), IconType.IconName.zmdi_download);
		myDrawable.setColor(R.color.black);
		myDrawable.setSize(24);
		downloadButton.setImageDrawable(myDrawable);
		downloadButton.setOnClickListener(new DownloadClickListener());

		playPauseButton = findViewById(R.id.pausePlayFAB);

		myDrawable = new MyDrawable(getApplicationContext(), IconType.IconName.zmdi_pause);
		myDrawable.setColor(R.color.black);
		myDrawable.setSize(24);
		playPauseButton.setImageDrawable(myDrawable);
		playPauseButton.setOnClickListener(new PlayPauseClickListener());

		FloatingActionButton restartButton = findViewById(R.id.restartVideoFAB);

		myDrawable = new MyDrawable(getApplicationContext(), IconType.IconName.zmdi_skip_previous);
		myDrawable.setColor(R.color.black);
		myDrawable.setSize(24);
		restartButton.setImageDrawable(myDrawable);
		restartButton.setOnClickListener(new RestartClickListener());

		seekBar = findViewById(R.id.videoSeekBar);
		seekBar.setOnSeekBarChangeListener(new SeekBarListener());

		ProgressBar spinner = findViewById(R.id.loadingVideoSpinner);
		// Tints the loading spinner white; PreparedListener fades it out and then removes it.
		spinner.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(this, android.R.color.white), PorterDuff.Mode.SRC_IN);

		// A failure here is only logged; the activity stays open, and errors during playback are
		// handled later by ErrorListener.
		try {
			videoView.setVideoURI(Uri.parse(videoUrl));
		} catch (Exception e) {
			Log.e("Error", e.getMessage());
			e.printStackTrace();
		}

		videoView.requestFocus();
		videoView.setOnPreparedListener(new PreparedListener(spinner));
		videoView.setOnCompletionListener(new CompletionListener());
		videoView.setOnErrorListener(new ErrorListener());

		// Taps on this view toggle the toolbar and bottom controls.
		View anchorView = findViewById(R.id.captureVideoClick);
		anchorView.setOnClickListener(new CaptureClickListener(anchorView));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present
		getMenuInflater().inflate(R.menu.video_menu, menu);

		MenuItem itemShare = menu.findItem(R.id.action_share_video_url);

		MyDrawable myDrawable = new MyDrawable(this, IconType.IconName.zmdi_share);
		myDrawable.setPaintColor(Color.WHITE);
		myDrawable.setSize(24);
		itemShare.setIcon(myDrawable);

		return true;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_right);
				return true;
			// Shares the stripped video URL as plain text through the system chooser.
			case R.id.action_share_video_url:
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, videoUrl);
				shareIntent = Intent.createChooser(shareIntent, "Share URL using...");
				startActivity(shareIntent);
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();
		playbackPosition = videoView.getCurrentPosition();
		// Pauses through the play/pause button's click handler, so the icon switches to play as
		// well.
		if (videoView.isPlaying()) playPauseButton.performClick();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		// Code 1 matches requestStoragePermission; only the first result is checked because only
		// one permission is requested.
		if (requestCode == 1) {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				startDownload();
			} else {
				Toast.makeText(getApplicationContext(), "Downloading video is not possible without storage permission", Toast.LENGTH_SHORT).show();
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.d("VideoPlayer", "onResume called");
		// performClick runs PlayPauseClickListener, so whether this starts or pauses depends on
		// isPlaying at this moment; after onPause the video is paused, so playback resumes and
		// seekTo restores the position saved there.
		playPauseButton.performClick();
		videoView.seekTo(playbackPosition);
	}

	public final boolean hasStoragePermission() {
		return ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
	}

	/**
	 * Saves into the public DCIM directory as the video name plus ".mp4", with a notification
	 * shown while downloading and after completion.
	 */
	public final void startDownload() {
		DownloadManager.Request request = new DownloadManager.Request(Uri.parse(videoUrl));
		request.allowScanningByMediaScanner();
		request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
		request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DCIM, videoName + ".mp4");
		DownloadManager manager = (DownloadManager) getApplicationContext().getSystemService(DOWNLOAD_SERVICE);
		manager.enqueue(request);
		downloaded = true;
	}

	/**
	 * Only asks when the permission is missing; the answer arrives in onRequestPermissionsResult,
	 * which starts the download if granted.
	 */
	public final void requestStoragePermission() {
		String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			Log.e("VideoPlayer", "No storage permission at the moment. Requesting...");
			ActivityCompat.requestPermissions(this, permissions, 1);
		} else {
			Log.e("VideoPlayer", "We already have storage permission. Yay!");
		}
	}

	/**
	 * Shows controls only when they are fully hidden (alpha 0 and GONE), otherwise hides them.
	 * Clicks are disabled for 400 ms, longer than the 300 ms fade, so a second tap cannot land
	 * mid-animation.
	 */
	public class CaptureClickListener implements View.OnClickListener {
		public final View anchorView;

		public CaptureClickListener(View anchorView) {
			this.anchorView = anchorView;
		}

		@Override
		public void onClick(View v) {
			anchorView.setClickable(false);
			anchorView.postDelayed(new ReenableClickRunnable(), 400L);
			if (controlsLayout.getAlpha() == 0F && controlsLayout.getVisibility() == View.GONE) {
				toolbar.setVisibility(View.VISIBLE);
				controlsLayout.setVisibility(View.VISIBLE);
				toolbar.animate().alpha(1F).setDuration(300).start();
				controlsLayout.animate().alpha(1F).setDuration(300).start();
			} else {
				controlsVisible = false;
				toolbar.animate().alpha(0F).setDuration(300).start();
				controlsLayout.animate().alpha(0F).setDuration(300).start();
				// GONE is applied after the 300 ms fade so the fade is seen before the views leave
				// the layout.
				toolbar.postDelayed(new HideControlsRunnable(), 300);
			}
		}

		public class ReenableClickRunnable implements Runnable {
			@Override
			public void run() {
				anchorView.setClickable(true);
			}
		}

		public class HideControlsRunnable implements Runnable {
			@Override
			public void run() {
				toolbar.setVisibility(View.GONE);
				controlsLayout.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Any playback error shows a toast and closes the activity.
	 */
	public class ErrorListener implements MediaPlayer.OnErrorListener {
		@Override
		public boolean onError(MediaPlayer mp, int what, int extra) {
			Toast.makeText(VideoPlayer.this, "This video can not be played.", Toast.LENGTH_SHORT).show();
			VideoPlayer.this.finish();
			// Handled here, so the video view shows no error dialog of its own over the closing screen.
			return true;
		}
	}

	/**
	 * Rewinds to the start, resets the seek bar and shows the play icon, so the next play press
	 * replays from the beginning.
	 */
	public class CompletionListener implements MediaPlayer.OnCompletionListener {
		@Override
		public void onCompletion(MediaPlayer mp) {
			mp.seekTo(0);
			seekBar.setProgress(0);

			MyDrawable myDrawable = new MyDrawable(getApplicationContext(), IconType.IconName.zmdi_play);
			myDrawable.setColor(R.color.black);
			playPauseButton.setImageDrawable(myDrawable);

			timePassedText.setText(formatTime(mp.getCurrentPosition()));
			// The remaining label shows the full duration, matching a position of zero.
			timeRemainingText.setText(new StringBuilder().append("-").append(formatTime(mp.getDuration())).toString());

			mp.pause();
			// controlsVisible is only ever assigned false in this class, so the controls are faded
			// back in on each completion.
			if (!controlsVisible) {
				toolbar.setVisibility(View.VISIBLE);
				controlsLayout.setVisibility(View.VISIBLE);
				toolbar.animate().alpha(1F).setDuration(300).start();
				controlsLayout.animate().alpha(1F).setDuration(300).start();
			}
		}
	}

	/**
	 * Runs when the media is ready: the seek bar's range is set to the duration in milliseconds so
	 * progress equals position, the update loops start, the spinner fades out, the controls fade
	 * in and playback begins.
	 */
	public class PreparedListener implements MediaPlayer.OnPreparedListener {
		public final ProgressBar spinner;

		public PreparedListener(ProgressBar spinner) {
			this.spinner = spinner;
		}

		@Override
		public void onPrepared(MediaPlayer mp) {
			// This raw millisecond number is replaced by formatted text when timeUpdater runs.
			timeRemainingText.setText(String.valueOf(mp.getDuration()));
			spinner.animate().alpha(0F).setDuration(300).start();

			seekBar.setMax(mp.getDuration());
			// Both runnables run after this method returns, when start() has already been called,
			// so their isPlaying checks keep the loops going.
			seekBar.postDelayed(seekUpdater, 1);
			timePassedText.postDelayed(timeUpdater, 0);

			spinner.postDelayed(new HideProgressRunnable(), 300);
			controlsLayout.animate().alpha(1F).setDuration(300).start();

			// Only the first prepare schedules the auto-hide, six seconds later.
			if (!autoHideScheduled) {
				controlsVisible = false;
				autoHideScheduled = true;
				controlsLayout.postDelayed(new AutoHideRunnable(), 6000);
			}

			videoView.start();
		}

		/**
		 * Fades the toolbar and controls out, then sets them GONE once the 300 ms fade has
		 * finished.
		 */
		public class AutoHideRunnable implements Runnable {
			@Override
			public void run() {
				toolbar.animate().alpha(0F).setDuration(300).start();
				controlsLayout.animate().alpha(0F).setDuration(300).start();
				toolbar.postDelayed(new HideViewsRunnable(), 300);
			}

			public class HideViewsRunnable implements Runnable {
				@Override
				public void run() {
					toolbar.setVisibility(View.GONE);
					controlsLayout.setVisibility(View.GONE);
				}
			}
		}

		public class HideProgressRunnable implements Runnable {
			@Override
			public void run() {
				spinner.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Reposts itself every millisecond only while playing, so pausing or completion ends the loop
	 * and play, seek and restart must post it again.
	 */
	public class SeekUpdater implements Runnable {
		@Override
		public void run() {
			seekBar.setProgress(videoView.getCurrentPosition());
			if (videoView.isPlaying()) {
				seekBar.postDelayed(seekUpdater, 1);
			}
		}
	}

	/**
	 * Because SeekUpdater's setProgress also calls onProgressChanged with fromUser false,
	 * filtering on fromUser keeps programmatic updates from seeking the video.
	 */
	public class SeekBarListener implements SeekBar.OnSeekBarChangeListener {
		@Override
		public void onProgressChanged(SeekBar s, int position, boolean fromUser) {
			if (fromUser) {
				videoView.seekTo(position);
				// Posting each runner once refreshes the bar and labels even while paused; they
				// only keep repeating if the video is playing.
				s.postDelayed(seekUpdater, 0);
				timePassedText.postDelayed(timeUpdater, 0);
			}
		}

		@Override
		public void onStartTrackingTouch(SeekBar s) {
			// Nothing to do here
		}

		@Override
		public void onStopTrackingTouch(SeekBar s) {
		}
	}

	/**
	 * Restarts from zero. While playing, the update loops are already running; when paused, one
	 * run of each refreshes the bar and labels.
	 */
	public class RestartClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			videoView.seekTo(0);
			if (!videoView.isPlaying()) {
				timePassedText.postDelayed(timeUpdater, 0);
				seekBar.postDelayed(seekUpdater, 0);
			}
		}
	}

	/**
	 * Toggles playback. Resuming schedules a hide of the controls after 3 s, restarts the seek
	 * loop at once and the time loop after one second, then starts the video and shows the pause
	 * icon.
	 */
	public class PlayPauseClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			if (videoView.isPlaying()) {
				videoView.pause();

				MyDrawable myDrawable = new MyDrawable(getApplicationContext(), IconType.IconName.zmdi_play);
				myDrawable.setColor(R.color.black);
				playPauseButton.setImageDrawable(myDrawable);
			} else {
				toolbar.postDelayed(new HidePlayControlsRunnable(), 3000);
				seekBar.postDelayed(seekUpdater, 1);
				timePassedText.postDelayed(timeUpdater, 1000);
				videoView.start();

				MyDrawable myDrawable = new MyDrawable(getApplicationContext(), IconType.IconName.zmdi_pause);
				myDrawable.setColor(R.color.black);
				playPauseButton.setImageDrawable(myDrawable);
			}
		}
		/**
		 * Same fade-then-GONE sequence as the other hide runnables, triggered three seconds after
		 * resuming.
		 */
		public class HidePlayControlsRunnable implements Runnable {
			@Override
			public void run() {
				controlsVisible = false;
				toolbar.animate().alpha(0F).setDuration(300).start();
				controlsLayout.animate().alpha(0F).setDuration(300).start();
				toolbar.postDelayed(new HidePlayViewsRunnable(), 300);
			}

			public class HidePlayViewsRunnable implements Runnable {
				@Override
				public void run() {
					toolbar.setVisibility(View.GONE);
					controlsLayout.setVisibility(View.GONE);
				}
			}
		}
	}

	/**
	 * With a duration of 200000 ms and a position of 65000 ms, the labels read "01:05" and
	 * "-02:15"; it reposts every second while playing.
	 */
	public class TimeUpdater implements Runnable {
		@Override
		public void run() {
			int timeRemaining = videoView.getDuration() - videoView.getCurrentPosition();
			timePassedText.setText(formatTime(videoView.getCurrentPosition()));
			timeRemainingText.setText(new StringBuilder().append("-").append(formatTime(timeRemaining)).toString());
			if (videoView.isPlaying()) {
				timePassedText.postDelayed(timeUpdater, 1000);
			}
		}
	}

	/**
	 * An earlier download brings up a confirmation dialog, shown only while the activity is not
	 * finishing. Otherwise a missing permission is requested and the download continues in
	 * onRequestPermissionsResult; if the permission is held, the download starts at once.
	 */
	public class DownloadClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			if (downloaded) {
				AlertDialog alertDialog = new AlertDialog.Builder(VideoPlayer.this).create();
				alertDialog.setMessage("This video has already been downloaded. Do you want to download it again?");
				alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Download", new ConfirmDownloadListener());
				alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new CancelClickListener(this));
				if (!isFinishing()) alertDialog.show();
			} else {
				if (!hasStoragePermission()) {
					requestStoragePermission();
					return;
				}
				if (hasStoragePermission()) {
					startDownload();
				}
			}
		}
		public class ConfirmDownloadListener implements DialogInterface.OnClickListener {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				startDownload();
			}
		}

		/**
		 * The negative button only dismisses the dialog without downloading.
		 */
		public class CancelClickListener implements DialogInterface.OnClickListener{
			public CancelClickListener(DownloadClickListener downloadClickListener){
			}

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		}
	}
}
