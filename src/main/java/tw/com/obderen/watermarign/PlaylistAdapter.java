/*
 * Renders each playlist title as a row with a genre icon, a genre label and an equalizer badge
 * that shows play state. In mode 0 each row's genre comes from a parallel genres list; any other
 * mode uses one genre for every row. The badge is decided from playback state held statically on
 * MainActivity: current sources, current index, current playlist and per-row play states.
 */
package tw.com.obderen.watermarign;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.obderen.watermarign.R;

import java.util.ArrayList;

public class PlaylistAdapter extends ArrayAdapter<String> {
	/**
	 * Mode 0 takes per-row genres from genreNames; any other value is also compared with
	 * MainActivity.currentPlaylist to decide whether this list is the playing one.
	 */
	private int mode;
	private String genreName;
	/**
	 * Set only by the six-argument constructor; mode 0 reads it by row position, so it needs one
	 * genre per title.
	 */
	private ArrayList<String> genreNames;

	PlaylistAdapter(Context context, int resourceId, String[] titles, 
			int mode, String genre) {
		super(context, resourceId, titles);
		
		this.mode = mode;
		this.genreName = genre;
	}
	
	PlaylistAdapter(Context context, int resourceId, String[] titles, 
			int mode, String genre, ArrayList<String> genres) {
		super(context, resourceId, titles);
		
		this.mode = mode;
		this.genreName = genre;
		this.genreNames = genres;
	}

	/**
	 * A new row is inflated on every call and convertView is ignored, so rows are never reused.
	 */
	@SuppressLint("ViewHolder")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		//Inflate media_list_item layout resource
		@SuppressLint("ViewHolder") View singleRow = 
				View.inflate(getContext(), R.layout.media_list_item,null);

		ImageView imgGenre = singleRow.findViewById(R.id.imgGenre);	//電台圖示
		TextView title = singleRow.findViewById(R.id.title); //電台標題
		TextView description = singleRow.findViewById(R.id.description); //電台說明
		ImageView playEq = singleRow.findViewById(R.id.play_eq);	//播放圖示
		title.setText(getItem(position));

		GenreResources mgResource = new GenreResources();	//由自定Class取得圖檔
		// In mode 0 the playing row is found by looking up the current source in
		// favoriteSourceList. indexOf gives -1 when the source is absent, so then no row matches.
		if (mode == 0) {
			description.setText(mgResource.getGenreLabel(
					genreNames.get(position)));		//從類別取得對應電台說明
			
			imgGenre.setImageDrawable(mgResource.getGenreDrawable(
					genreNames.get(position))); //從類別取得對應電台圖檔
			Drawable myDrawable;
			if (MainActivity.currentSources != null )	{
				// A playStates value of 1 shows the animated equalizer and 2 shows the still one;
				// any other value hides the badge.
				if (position == 
					MainActivity.favoriteSourceList.indexOf(MainActivity.currentSources[MainActivity.currentIndex]) && 
					MainActivity.playStates[position] == 1) {
					// The drawable is cast to AnimationDrawable and started so the equalizer bars
					// move.
					myDrawable = ContextCompat.getDrawable(
							getContext(), 
							R.drawable.ic_equalizer_white_36dp);
					((AnimationDrawable)myDrawable).start();
					playEq.setImageDrawable(myDrawable); 
					playEq.setVisibility(View.VISIBLE);
				} else if (
							position == 
							MainActivity.favoriteSourceList.indexOf(MainActivity.currentSources[MainActivity.currentIndex]) &&
							MainActivity.playStates[position] == 2) {
					myDrawable = ContextCompat.getDrawable(
							getContext(), 
							R.drawable.ic_equalizer1_white_36dp);
					playEq.setImageDrawable(myDrawable); 
					playEq.setVisibility(View.VISIBLE);
				} else 
					playEq.setVisibility(View.GONE);
			} else {
				playEq.setVisibility(View.GONE);
			}
			
		} else {
			description.setText(mgResource.getGenreLabel(genreName)); //依類別取得對應電台說明
			imgGenre.setImageDrawable(mgResource.getGenreDrawable(genreName)); //依類別取得對應電台圖示
			// Outside mode 0 a row matches when its position equals the current index and this
			// adapter's mode equals the current playlist. For example, row 3 in mode 2 shows a
			// badge only when currentIndex is 3 and currentPlaylist is 2.
			if (position == MainActivity.currentIndex && mode == MainActivity.currentPlaylist &&
					MainActivity.playStates[position] == 1)	{
				Drawable drawable = ContextCompat.getDrawable(
						getContext(), 
						R.drawable.ic_equalizer_white_36dp);
				((AnimationDrawable)drawable).start();
				playEq.setImageDrawable(drawable); 
				playEq.setVisibility(View.VISIBLE);
			} else 
				if (position == MainActivity.currentIndex && mode == MainActivity.currentPlaylist  &&
					MainActivity.playStates[position] == 2)	{
				Drawable drawable = ContextCompat.getDrawable(
						getContext(), 
						R.drawable.ic_equalizer1_white_36dp);
				playEq.setImageDrawable(drawable); 
				playEq.setVisibility(View.VISIBLE);
			} else 
				playEq.setVisibility(View.GONE);
			
		}
		
		return singleRow;
	}
}
