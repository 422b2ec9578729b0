/*
 * Shows a radio station chooser: a spinner picks either the saved favourites or one genre's
 * stations, and the list plays, pauses or bookmarks a station while a seek bar and a repeat toggle
 * drive the bound MusicService. A tap copies the shown playlist into the current* fields, then
 * playStation asks the service to play. The service's broadcasts (prepared, play/pause, next,
 * previous, completion) come back through the receiver and update playState. showPlayState turns
 * playState into the per-row playStates array and starts or stops the once-a-second seek bar
 * refresh. Favourites live in a local SQLite table and are reloaded into three parallel lists
 * after each change.
 */
package tw.com.obderen.watermarign;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;

import com.obderen.watermarign.R;

import java.util.ArrayList;
import java.util.Collections;

public class MainActivity extends Activity {
	//播放中的清單: currentPlaylist 為其 mode (0 我的最愛, 1..N 類別), 尚未播放時 currentSources 為 null
	static String[] currentSources;
	/**
	 * Index into currentSources; skip wraps it within that array.
	 */
	static int currentIndex;
	static int currentPlaylist;
	static ArrayList<String> favoriteSourceList = new ArrayList<String>();
	static int[] playStates = new int[0];	//顯示清單每列的狀態: 0 無, 1 播放中, 2 暫停
	private static Context appContext;

	/**
	 * Null until onServiceConnected runs, and null again after a disconnect.
	 */
	private MusicService musicService;
	private SQLiteDatabase db;
	private String[] genres;
	private ListView stations;
	private SeekBar seekBar;
	private final Handler handler = new Handler();

	/**
	 * Spinner position of the playlist on screen: 0 is favourites, and k >= 1 is genre genres[k -
	 * 1]. shownTitles, shownSources and shownGenres are parallel by row.
	 */
	private int shownMode;
	private String[] shownTitles;
	private String[] shownSources;
	private ArrayList<String> shownGenres;
	private String[] currentTitles;
	private ArrayList<String> currentGenres;
	/**
	 * State of the current station: 0 preparing or none, 1 playing, 2 paused. showPlayState copies
	 * it into the playing row.
	 */
	private int playState;
	private ArrayList<String> favoriteTitles;
	private ArrayList<String> favoriteGenres;

	static Context getAppContext() {
		return appContext;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		appContext = getApplicationContext();
		setContentView(R.layout.activity_main);
		genres = getResources().getStringArray(R.array.genres);

		db = openOrCreateDatabase(FavoritesDb.DATABASE_NAME, MODE_PRIVATE, null);
		// Every column named in FavoritesDb.COLUMNS is created as TEXT, and IF NOT EXISTS keeps
		// saved favourites across launches.
		db.execSQL("CREATE TABLE IF NOT EXISTS " + FavoritesDb.FAVORITE_TABLE + " ("
				+ TextUtils.join(" TEXT, ", FavoritesDb.COLUMNS) + " TEXT)");
		loadFavorites();

		//選單: 我的最愛, 再來是每個類別
		ArrayList<String> playlists = new ArrayList<String>();
		playlists.add(getString(R.string.favorites));
		for (String genre : genres)
			playlists.add(new GenreResources().getGenreLabel(genre));
		Spinner chooser = findViewById(R.id.playlists);
		chooser.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, playlists));
		// Opens on the first genre rather than on the favourites.
		chooser.setSelection(1);
		chooser.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				showPlaylist(position);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		stations = findViewById(R.id.stations);
		stations.setOnItemClickListener((parent, view, position, id) -> {
			// A row that is already playing or paused toggles instead of restarting its stream.
			if (playStates[position] != 0) {
				pauseOrResume();
				return;
			}
			// The shown arrays are taken as they are, so switching the spinner later does not
			// change what next and previous step through.
			currentPlaylist = shownMode;
			currentSources = shownSources;
			currentTitles = shownTitles;
			currentGenres = shownGenres;
			currentIndex = position;
			playStation();
		});
		stations.setOnItemLongClickListener((parent, view, position, id) -> {
			// In the favourites view a long press deletes every saved row with this source;
			// elsewhere it appends the station as a new row.
			if (shownMode == 0) {
				db.delete(FavoritesDb.FAVORITE_TABLE, FavoritesDb.COLUMNS[2] + "=?",
						new String[] {shownSources[position]});
			} else {
				//圖檔由 GenreResources 依類別取得, MusicImage 存類別名稱
				String[] row = {shownGenres.get(position), shownTitles[position],
						shownSources[position], shownGenres.get(position)};
				ContentValues values = new ContentValues();
				// Values go in COLUMNS order, so genre, title, source and genre fill the first
				// four columns. loadFavorites reads columns 0 to 2 back in that order.
				for (int i = 0; i < row.length; i++)
					values.put(FavoritesDb.COLUMNS[i], row[i]);
				db.insert(FavoritesDb.FAVORITE_TABLE, null, values);
			}
			// The lists are rebuilt from the table. Only the favourites view needs redrawing,
			// since genre lists come from resources.
			loadFavorites();
			if (shownMode == 0)
				showPlaylist(0);
			return true;
		});

		seekBar = findViewById(R.id.seekbar);
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
				// Only user drags move playback, and only while a station is playing or paused.
				// setProgress calls from updateSeekBar arrive with fromUser false.
				if (fromUser && playState != 0)
					musicService.seekTo(progress);
			}

			@Override
			public void onStartTrackingTouch(SeekBar bar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar bar) {
			}
		});
		((CompoundButton) findViewById(R.id.repeat)).setOnCheckedChangeListener(
				(button, isChecked) -> musicService.setLooping(isChecked));

		// BIND_AUTO_CREATE creates the service for this binding. onDestroy releases the binding
		// and the receiver.
		bindService(new Intent(this, MusicService.class), connection, BIND_AUTO_CREATE);
		registerReceiver(receiver, new IntentFilter("com.obderen.action.updateui"));
	}

	@Override
	protected void onDestroy() {
		handler.removeCallbacks(updateSeekBar);
		unregisterReceiver(receiver);
		unbindService(connection);
		db.close();
		super.onDestroy();
	}

	private final ServiceConnection connection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			musicService = ((MusicService.LocalBinder) service).getService();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			musicService = null;
		}
	};

	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String senderName = intent.getStringExtra("sender_name");
			Log.d("MainActivity", "onReceive:" + senderName);
			// onPrepared marks the station playing. Next and completion both advance by one, and
			// previous steps back.
			if (senderName.equals("onPrepared")) {
				playState = 1;
				showPlayState();
			} else if (senderName.equals("PlayPause")) {
				pauseOrResume();
			} else if (senderName.equals("SkipNext") || senderName.equals("onCompletion")) {
				skip(1);
			} else if (senderName.equals("SkipPrevious")) {
				skip(-1);
			}
		}
	};

	//播放中每秒更新進度
	private final Runnable updateSeekBar = new Runnable() {
		@Override
		public void run() {
			// Reposts itself every second only while the service plays, so pausing ends the loop;
			// showPlayState restarts it.
			if (musicService.isPlaying()) {
				seekBar.setMax(musicService.getDuration());
				seekBar.setProgress(musicService.getCurrentPosition());
				handler.postDelayed(this, 1000);
			}
		}
	};

	/**
	 * Replaces the three lists with fresh ones from a full table scan. Column 0 is the genre, 1
	 * the title and 2 the source.
	 */
	private void loadFavorites() {
		favoriteSourceList = new ArrayList<String>();
		favoriteTitles = new ArrayList<String>();
		favoriteGenres = new ArrayList<String>();
		Cursor cursor = db.query(FavoritesDb.FAVORITE_TABLE, FavoritesDb.COLUMNS,
				null, null, null, null, null);
		while (cursor.moveToNext()) {
			favoriteGenres.add(cursor.getString(0));
			favoriteTitles.add(cursor.getString(1));
			favoriteSourceList.add(cursor.getString(2));
		}
		cursor.close();
	}

	private void showPlaylist(int mode) {
		shownMode = mode;
		if (mode == 0) {
			shownTitles = favoriteTitles.toArray(new String[0]);
			shownSources = favoriteSourceList.toArray(new String[0]);
			shownGenres = favoriteGenres;
			stations.setAdapter(new PlaylistAdapter(this, R.layout.media_list_item, shownTitles,
					0, null, shownGenres));
		} else {
			// Station arrays are found by resource name, so genre jazz reads the arrays
			// jazz_titles and jazz_sources.
			String genre = genres[mode - 1];
			shownTitles = getStationArray(genre + "_titles");
			shownSources = getStationArray(genre + "_sources");
			// Every row of a genre list carries the same genre, which gives playStation a genre
			// for any index.
			shownGenres = new ArrayList<String>(Collections.nCopies(shownTitles.length, genre));
			stations.setAdapter(new PlaylistAdapter(this, R.layout.media_list_item, shownTitles,
					mode, genre));
		}
		showPlayState();
	}

	private String[] getStationArray(String name) {
		return getResources().getStringArray(
				getResources().getIdentifier(name, "array", getPackageName()));
	}

	//播放中的電台在顯示清單中的那一列標上狀態
	private void showPlayState() {
		// The array is rebuilt at the shown list's length, so marks left over from another
		// playlist vanish.
		playStates = new int[shownTitles.length];
		int row = -1;
		// Favourites are matched by source, so a station started from a genre list is also marked
		// in the favourites view. A genre view is marked only when it is the playlist that is
		// playing.
		if (currentSources != null && shownMode == 0)
			row = favoriteSourceList.indexOf(currentSources[currentIndex]);
		else if (currentSources != null && shownMode == currentPlaylist)
			row = currentIndex;
		if (row >= 0)
			playStates[row] = playState;
		((ArrayAdapter<?>) stations.getAdapter()).notifyDataSetChanged();
		// Any pending refresh is dropped first, so at most one update loop is scheduled.
		handler.removeCallbacks(updateSeekBar);
		if (playState == 1)
			handler.post(updateSeekBar);
	}

	private void playStation() {
		// The row stays unmarked until the service broadcasts onPrepared.
		playState = 0;
		showPlayState();
		musicService.playMusic(currentTitles[currentIndex],
				new GenreResources().getGenreLabel(currentGenres.get(currentIndex)),
				currentSources[currentIndex]);
	}

	private void pauseOrResume() {
		if (musicService.isPlaying()) {
			musicService.pausePlayback();
			playState = 2;
		} else {
			musicService.startPlayback();
			playState = 1;
		}
		showPlayState();
	}

	private void skip(int step) {
		// Adding the length keeps a step of -1 non-negative. With two stations, index 0 and step
		// -1 give (0 - 1 + 2) % 2 = 1, and index 1 with step 1 gives 0.
		currentIndex = (currentIndex + step + currentSources.length) % currentSources.length;
		playStation();
	}
}
