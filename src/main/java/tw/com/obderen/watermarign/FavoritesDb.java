/*
 * Holds the shared names for a favorites store: the database name, the table name and its four
 * column names.
 */
package tw.com.obderen.watermarign;

class FavoritesDb {
    static String DATABASE_NAME = "TiaoMusicDB";
    static String FAVORITE_TABLE = "MyFavorite";

    static String[] COLUMNS = new String[] {
    	"Genre",
    	"MusicTitle",
    	"MusicSource",
    	"MusicImage"
    	};
}
