/*
 * Maps a genre string to an app resource with the same name. If no such resource exists, a
 * drawable falls back to a generic genre icon and a label falls back to the genre string itself.
 * Both lookups go through the application context that MainActivity exposes.
 */
package tw.com.obderen.watermarign;

import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

import com.obderen.watermarign.R;

class GenreResources {
	public Drawable getGenreDrawable(String genre) {
		Drawable mDrawable = null;
		
		String mPackageName = MainActivity.getAppContext().getPackageName();
		int resourceId = MainActivity.getAppContext().getResources()
				.getIdentifier(genre, "drawable", mPackageName);
		
		// getIdentifier returns 0 when no resource matches, so an unknown genre, such as one with
		// no drawable of that name, gets the generic icon.
		if (resourceId == 0) {
			mDrawable = ContextCompat.getDrawable(MainActivity.getAppContext(), 
					R.drawable.ic_by_genre);
		} else {
			mDrawable = ContextCompat.getDrawable(MainActivity.getAppContext(), 
					resourceId);
		}

		return mDrawable;
	}
	
	String getGenreLabel(String genre) {
		
		String	genreLabel = null;
		
		String mPackageName = MainActivity.getAppContext().getPackageName();
		int resourceId = MainActivity.getAppContext().getResources()
				.getIdentifier(genre, "string", mPackageName);
		if (resourceId == 0) {
			genreLabel = genre;
		} else {
			genreLabel = MainActivity.getAppContext().getString(resourceId);
		}
		return	genreLabel;
		
	}
}
