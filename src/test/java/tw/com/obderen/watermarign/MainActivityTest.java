/*
 * Drives MainActivity end to end under Robolectric. A MusicService built in the test is handed to
 * the activity's bindService, the shadow media player gives each stream a fixed length, and the
 * main looper is run by hand after every action. Helpers pick a playlist, tap a row, inflate a
 * list row or the posted notification, and press notification buttons by feeding the started
 * intent back into the service. The tests cover playlist switching, genre fallbacks, playing,
 * pausing, wrapping skips, completion, seeking, looping, favourites kept across a restart, and the
 * notification's open and stop buttons.
 */
package tw.com.obderen.watermarign;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.os.Looper;
import android.os.Process;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.obderen.watermarign.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

//The app as its user runs it: Robolectric plays the host's part (streams, bound service, notification clicks)
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	/**
	 * The two stations of the first genre list, rows 0 and 1.
	 */
	static final String JAZZ_1 = "https://stream.srg-ssr.ch/m/rsj/mp3_128";
	static final String JAZZ_2 = "https://ice1.somafm.com/sonicuniverse-128-mp3";

	Application app = RuntimeEnvironment.getApplication();
	MusicService service;
	ActivityController<MainActivity> controller;
	ListView stations;

	@Before
	public void setUp() {
		// The activity's playing state is static and outlives each activity, so it is cleared
		// before every test.
		MainActivity.currentSources = null;
		MainActivity.currentPlaylist = 0;
		// Every source reports 60000 ms, which the seek bar maximum and the completion after 61 s
		// depend on.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		service = Robolectric.setupService(MusicService.class);
		// Any bindService for MusicService now connects to this instance's binder, so the test and
		// the activity share one service.
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, MusicService.class), service.onBind(null));
		startActivity();
	}

	void startActivity() {
		// setup() runs create, start and resume, and idling then runs whatever those steps posted
		// to the main thread.
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		stations = controller.get().findViewById(R.id.stations);
		idle();
	}

	void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	void choose(int mode) {
		((Spinner) controller.get().findViewById(R.id.playlists)).setSelection(mode);
		idle();
	}

	void tap(int position) {
		shadowOf(stations).performItemClick(position);
		idle();
	}

	View row(int position) {
		// Builds a fresh view each time, so it shows the adapter's current state rather than what
		// the list last drew.
		return stations.getAdapter().getView(position, null, stations);
	}

	String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	View notificationView() {
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// 101 is the id checked for the service's notification; its remote views are inflated to
		// reach their buttons.
		return shadowOf(manager).getNotification(101).contentView.apply(app, null);
	}

	//Clicks a notification button; the host hands the started intent to the service
	void clickNotification(int id) {
		// Clearing first makes getNextStartedService return the intent from this click.
		shadowOf(app).clearStartedServices();
		notificationView().findViewById(id).performClick();
		service.onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
		idle();
	}

	void assertPlaying(String source, int row, int state) {
		assertEquals(DataSource.toDataSource(source), shadowOf(service.mediaPlayer).getDataSource());
		// State 1 means playing; both 2 (paused) and 0 mean the player is not playing.
		assertEquals(state == 1, service.isPlaying());
		assertEquals(state, MainActivity.playStates[row]);
	}

	@Test
	public void opensOnFirstGenreAndChooserSwitchesPlaylists() {
		assertNotNull(MainActivity.getAppContext());
		assertEquals(1, shadowOf(app).getBoundServiceConnections().size());
		// The first genre lists two stations, genre two has three, and the empty favourites list
		// has none.
		assertEquals(2, stations.getCount());
		assertEquals("Radio Swiss Jazz", text(row(0), R.id.title));
		assertEquals("Jazz", text(row(0), R.id.description));
		choose(2);
		assertEquals(3, stations.getCount());
		assertEquals("Ambient", text(row(2), R.id.description));
		choose(0);
		assertEquals(0, stations.getCount());
		// Destroying must unregister the receiver and unbind the one connection.
		controller.destroy();
		assertEquals(0, shadowOf(app).getRegisteredReceivers().size());
		assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
	}

	@Test
	public void genreResourcesFallBackWhereAGenreHasNone() {
		GenreResources resources = new GenreResources();
		assertEquals("Jazz", resources.getGenreLabel("jazz"));
		assertEquals(R.drawable.jazz, shadowOf(resources.getGenreDrawable("jazz")).getCreatedFromResId());
		// An unknown genre falls back to its own name and a generic drawable.
		assertEquals("polka", resources.getGenreLabel("polka"));
		assertEquals(R.drawable.ic_by_genre, shadowOf(resources.getGenreDrawable("polka")).getCreatedFromResId());
	}

	@Test
	public void playingStationShowsEqualizerAndNotification() {
		tap(1);
		assertPlaying(JAZZ_2, 1, 1);
		ImageView equalizer = row(1).findViewById(R.id.play_eq);
		assertEquals(View.VISIBLE, equalizer.getVisibility());
		assertTrue(equalizer.getDrawable() instanceof AnimationDrawable);
		assertEquals(View.GONE, row(0).findViewById(R.id.play_eq).getVisibility());
		assertEquals("Jazz", text(notificationView(), R.id.author));
	}

	@Test
	public void playingRowAndNotificationPauseAndResume() {
		tap(0);
		// A second tap on the playing row pauses instead of restarting.
		tap(0);
		assertPlaying(JAZZ_1, 0, 2);
		assertFalse(((ImageView) row(0).findViewById(R.id.play_eq)).getDrawable() instanceof AnimationDrawable);
		clickNotification(R.id.pause_play_video);
		assertPlaying(JAZZ_1, 0, 1);
		clickNotification(R.id.pause_play_video);
		assertPlaying(JAZZ_1, 0, 2);
	}

	@Test
	public void nextAndPreviousWrapInThePlayingPlaylistAndCompletionGoesOn() {
		tap(1);
		// Showing another playlist must not change which one next steps through.
		choose(2);
		// Next from the last of two stations wraps to index 0.
		clickNotification(R.id.next_video);
		assertEquals(0, MainActivity.currentIndex);
		assertEquals(DataSource.toDataSource(JAZZ_1), shadowOf(service.mediaPlayer).getDataSource());
		assertEquals("Jazz", text(notificationView(), R.id.author));
		// Previous from 0 wraps back to 1.
		clickNotification(R.id.previous_video);
		assertEquals(1, MainActivity.currentIndex);
		// Past the 60 s stream length, completion advances to the next station and wraps to 0.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
		assertEquals(0, MainActivity.currentIndex);
		assertEquals(DataSource.toDataSource(JAZZ_1), shadowOf(service.mediaPlayer).getDataSource());
	}

	@Test
	public void seekBarFollowsAndSeeksAndRepeatLoops() {
		tap(0);
		// Two seconds let the once-a-second refresh set the maximum and a non-zero progress.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		SeekBar seekBar = controller.get().findViewById(R.id.seekbar);
		assertEquals(60000, seekBar.getMax());
		assertTrue(seekBar.getProgress() > 0);
		// Calling the listener with fromUser true acts as a user drag.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
		idle();
		assertEquals(30000, service.getCurrentPosition());
		controller.get().findViewById(R.id.repeat).performClick();
		assertTrue(service.mediaPlayer.isLooping());
	}

	@Test
	public void favouritesAreAddedKeptMarkedAndRemoved() {
		// A long press in the genre view saves the second station, which is then played.
		stations.getOnItemLongClickListener().onItemLongClick(stations, null, 1, 1);
		tap(1);
		choose(0);
		// The favourites row is marked by its matching source, even though playback started from
		// the genre list.
		assertEquals(View.VISIBLE, row(0).findViewById(R.id.play_eq).getVisibility());
		// Restarting the activity checks that the favourite was kept in the database.
		controller.destroy();
		startActivity();
		choose(0);
		assertEquals(1, stations.getCount());
		assertEquals("SomaFM Sonic Universe", text(row(0), R.id.title));
		assertEquals("Jazz", text(row(0), R.id.description));
		// A long press in the favourites view deletes it and redraws the now empty list.
		stations.getOnItemLongClickListener().onItemLongClick(stations, null, 0, 0);
		assertEquals(0, stations.getCount());
	}

	@Test
	public void notificationThumbnailOpensAppAndStopEndsService() {
		tap(0);
		notificationView().findViewById(R.id.thumbnail).performClick();
		assertEquals(MainActivity.class.getName(),
				shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		clickNotification(R.id.stop_service);
		assertTrue(shadowOf(service).isStoppedBySelf());
		// Stopping makes the service stop itself and kill the process, which Robolectric records
		// rather than performs.
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}
}
