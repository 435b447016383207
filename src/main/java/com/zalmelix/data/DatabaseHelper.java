/*
 * Keeps the app's local SQLite store of countries, leagues, teams, team colours, chants and staff
 * picks, reached through the single helper that getInstance returns. On first use the constructor
 * copies a preloaded database from the app assets when none exists yet, then opens it for writing,
 * which lets SQLiteOpenHelper run onCreate for a missing file or onUpgrade for an older stored
 * version. The insert methods take model lists and write them with replace-on-conflict inside one
 * transaction per call. The query methods build SQL from the nested table-name classes and hand
 * back open Cursors that the caller must close. Each insert and query method does its database
 * work while holding the static mDBLock, and the two update methods keep a single row of sync
 * dates that the matching getters read back.
 */
package com.zalmelix.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;
import android.util.Log;

import com.zalmelix.api.zalmelix.model.Chant;
import com.zalmelix.api.zalmelix.model.Country;
import com.zalmelix.api.zalmelix.model.League;
import com.zalmelix.api.zalmelix.model.Team;
import com.zalmelix.api.zalmelix.model.Teamcolour;
import com.zalmelix.api.zalmelix.model.Topchant;
import com.zalmelix.util.FileUtils;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import timber.log.Timber;

public class DatabaseHelper extends SQLiteOpenHelper {

	/**
	 * Joins the parts of each colour group into one text column in insertTeamColors, so a main
	 * pair of "a" and "b" is stored as "a;b"; whoever reads those columns has to split on the same
	 * character.
	 */
	private static final String		DELIMITER		= ";";
	/**
	 * Static, so one lock guards every helper method across the process; Java monitors are
	 * reentrant, which lets insertStaffPicks call insertChants while already holding it.
	 */
	private static final Object		mDBLock			= new Object();
	public static final String		NAME			= "zalmelix";
	/**
	 * Stored in the database file; when an opened file reports a lower version, SQLiteOpenHelper
	 * calls onUpgrade with that old number, so raising this needs a matching upgrade step.
	 */
	public static final int			VERSION			= 9;
	private Context					mContext;
	private SQLiteDatabase			mDB;
	private static DatabaseHelper	_instance;

	/**
	 * Creates the helper on the first call and returns that same object afterwards; the Context of
	 * later calls is ignored, and the first one is kept in mContext for as long as the static
	 * field holds the helper.
	 */
	public static DatabaseHelper getInstance(Context ctx) {
		if (_instance == null)
			_instance = new DatabaseHelper(ctx);
		return _instance;
	}

	private DatabaseHelper(Context context) {
		super(context, NAME, null, VERSION);
		mContext = context;
		File f = mContext.getDatabasePath(NAME);
		// The copy has to happen before getWritableDatabase: the helper then opens the preloaded
		// file and compares its stored version with VERSION, so an older preloaded file goes
		// through onUpgrade, and onCreate runs only when no file was written.
		if (!f.exists()) { // new database
			copyDBFromAssets();
		}
		// The one handle every later method uses; opening it is where onCreate or onUpgrade runs,
		// so a failing upgrade step throws out of this constructor and out of getInstance.
		mDB = getWritableDatabase();
		Log.i("FAN", "DB version: " + String.valueOf(mDB.getVersion()));
	}

	/**
	 * code is UNIQUE, so a replace-insert with an existing code removes the old row;
	 * insertCountries looks up and reuses the old _id to keep ids stable.
	 */
	private static final String	CREATE_COUNTRIES		= "CREATE TABLE countries (_id INTEGER PRIMARY KEY AUTOINCREMENT,code VARCHAR(4) UNIQUE, region TEXT default null, flag_code TEXT default null, name VARCHAR(64))";
	private static final String	CREATE_TEAMS			= "CREATE TABLE teams (_id INTEGER PRIMARY KEY, league_id INTEGER, name VARCHAR(64), nick VARCHAR(64), slug VARCHAR(64), blurb TEXT default null, scarf_slug TEXT default null, abbrev TEXT default null, ground_name VARCHAR(64), teamcolor_id TEXT default null)";
	private static final String	CREATE_LEAGUES			= "CREATE TABLE leagues (_id INTEGER PRIMARY KEY, name VARCHAR(64), slug VARCHAR(64), sort INTEGER, country_id INTEGER)";
	/**
	 * _id is UNIQUE without being the primary key, which is still enough for the replace-inserts
	 * in insertChants to collide on it. release_date defaults to the epoch, so such rows pass the
	 * release filter in getChants.
	 */
	private static final String	CREATE_CHANTS			= "CREATE TABLE chants (_id INTEGER UNIQUE, name VARCHAR(128), team_id INTEGER, type__name VARCHAR(64), slug VARCHAR(64), submitter VARCHAR(64), blurb TEXT, description TEXT, lyrics TEXT, chant_index INTEGER DEFAULT 0, listen_count INTEGER DEFAULT 0, has_audio INTEGER, active INTEGER, updated DATE, app_freeplay INTEGER DEFAULT 1, artwork TEXT default null, mp3 TEXT default null, lyrics_tr default null, blurb_tr default null, name_tr default null, release_date DATE DEFAULT '1970-01-01 00:00:00', created DATE)";
	private static final String	CREATE_STAFF_PICKS		= "CREATE TABLE staff_picks (_id INTEGER UNIQUE PRIMARY KEY, description TEXT default null, issue_date VARCHAR(64))";
	/**
	 * No key column; the update methods keep it at one row by updating every row and inserting
	 * only when none exist.
	 */
	private static final String	CREATE_LAST_UPDATE		= "CREATE TABLE last_update (last_update DATE, last_update_chants DATE)";
	private static final String	CREATE_TEAM_COLORS		= "CREATE TABLE team_colors (_id INTEGER PRIMARY KEY, name TEXT, slug TEXT, silhouette_colors TEXT, icon_colors TEXT, player_colors TEXT, main_colors TEXT)";

	@Override
	public void onCreate(SQLiteDatabase db) {
		synchronized (mDBLock) {
			db.execSQL(CREATE_COUNTRIES);
			db.execSQL(CREATE_LEAGUES);
			db.execSQL(CREATE_TEAMS);
			db.execSQL(CREATE_CHANTS);
			db.execSQL(CREATE_STAFF_PICKS);
			db.execSQL(CREATE_LAST_UPDATE);
			db.execSQL(CREATE_TEAM_COLORS);
			// These indexes serve the per-team chant queries, the teams-by-league lookup and the
			// leagues-by-country lookups; the main. prefix names the main database schema.
			db.execSQL("CREATE INDEX main." + ChantsTable.TEAM_ID_COLUMN + "_index ON " + ChantsTable.TABLE_NAME + " (" + ChantsTable.TEAM_ID_COLUMN
					+ " ASC)");
			db.execSQL("CREATE INDEX main.active_team_chant_index ON chants (" + ChantsTable.TEAM_ID_COLUMN + ",active ASC)");
			db.execSQL("CREATE INDEX main." + TeamsTable.LEAGUE_ID_COLUMN + "_index ON " + TeamsTable.TABLE_NAME + " (" + TeamsTable.LEAGUE_ID_COLUMN
					+ " ASC)");
			db.execSQL("CREATE INDEX main." + LeaguesTable.COUNTRY_CODE_COLUMN + "_index ON " + LeaguesTable.TABLE_NAME + " ("
					+ LeaguesTable.COUNTRY_CODE_COLUMN + " ASC)");
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.i("FAN", "DB onUpgrade " + oldVersion + "-->" + newVersion);
		// Each case deliberately falls through, so an old version runs every later step in order.
		// 6 or below runs upgradeTo7, upgradeTo8 and then upgradeTo9, 7 runs upgradeTo8 and
		// upgradeTo9, and 8 runs only upgradeTo9. Any other old version matches no case and
		// changes nothing. A new step must go below upgradeTo9, again without a break. A step that
		// fails throws, so the database is not opened at its old version.
		switch (oldVersion) {
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
			case 6:
				upgradeTo7(db);
			case 7:
				upgradeTo8(db);
			case 8:
				upgradeTo9(db);
		}
	}

	/**
	 * Runs last in the chain, after upgradeTo8 has rebuilt countries with only _id, code and name,
	 * which is why region and flag_code are added back here. The deletes empty chants, countries,
	 * staff picks and the sync dates, so getLastUpdated and getChantsLastUpdated return 1970-01-01
	 * afterwards, while leagues, teams and team_colors keep their rows. Everything is one
	 * transaction: a failing statement is logged and rethrown, and its changes are rolled back.
	 */
	private void upgradeTo9(SQLiteDatabase db) {
		db.beginTransaction();
		try {
			db.execSQL(CREATE_TEAM_COLORS);
			db.execSQL("ALTER TABLE " + LastUpdateTable.TABLE_NAME + " ADD COLUMN " + LastUpdateTable.LAST_UPDATE_CHANTS_COLUMN + " DATE");
			db.execSQL("ALTER TABLE " + LeaguesTable.TABLE_NAME + " ADD COLUMN " + LeaguesTable.SORT_COLUMN + " INTEGER default 0");
			db.execSQL("ALTER TABLE " + TeamsTable.TABLE_NAME + " ADD COLUMN " + TeamsTable.TEAMCOLOR_ID_COLUMN + " TEXT default null");
			db.execSQL("ALTER TABLE " + TeamsTable.TABLE_NAME + " ADD COLUMN " + TeamsTable.ABBREV_COLUMN + " TEXT default null");
			db.execSQL("ALTER TABLE " + StaffPicksTable.TABLE_NAME + " ADD COLUMN " + StaffPicksTable.DESCRIPTION_COLUMN + " TEXT default null");
			db.execSQL("ALTER TABLE " + CountriesTable.TABLE_NAME + " ADD COLUMN " + CountriesTable.REGION_COLUMN + " TEXT default null");
			db.execSQL("ALTER TABLE " + CountriesTable.TABLE_NAME + " ADD COLUMN " + CountriesTable.FLAG_CODE_COLUMN + " TEXT default null");
			db.execSQL("ALTER TABLE " + ChantsTable.TABLE_NAME + " ADD COLUMN " + ChantsTable.APP_FREEPLAY_COLUMN + " INTEGER DEFAULT 1");
			db.execSQL("ALTER TABLE " + ChantsTable.TABLE_NAME + " ADD COLUMN " + ChantsTable.ARTWORK_COLUMN + " TEXT default null");
			db.execSQL("ALTER TABLE " + ChantsTable.TABLE_NAME + " ADD COLUMN " + ChantsTable.MP3_COLUMN + " TEXT default null");
			db.execSQL("ALTER TABLE " + ChantsTable.TABLE_NAME + " ADD COLUMN " + ChantsTable.LYRICS_TR_COLUMN + " default null");
			db.execSQL("ALTER TABLE " + ChantsTable.TABLE_NAME + " ADD COLUMN " + ChantsTable.BLURB_TR_COLUMN + " default null");
			db.execSQL("ALTER TABLE " + ChantsTable.TABLE_NAME + " ADD COLUMN " + ChantsTable.NAME_TR_COLUMN + " default null");
			db.execSQL("DELETE from " + ChantsTable.TABLE_NAME);
			db.execSQL("DELETE from " + CountriesTable.TABLE_NAME);
			db.execSQL("DELETE from " + StaffPicksTable.TABLE_NAME);
			db.execSQL("DELETE from " + LastUpdateTable.TABLE_NAME);
			db.setTransactionSuccessful();
		} catch (Exception e) {
			Log.e("FAN", e.toString());
			throw e;
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Rebuilds countries because SQLite cannot add a UNIQUE constraint to code with ALTER TABLE:
	 * the rows go into a new table, the old one is dropped and the copy is renamed. The copy holds
	 * only _id, code and name, so any other column of the old table is lost here.
	 */
	private void upgradeTo8(SQLiteDatabase db) {
		db.beginTransaction();
		try {
			db.execSQL("CREATE TABLE countries_copy (_id INTEGER PRIMARY KEY AUTOINCREMENT, code VARCHAR(4) UNIQUE, name VARCHAR(64))");
			// Keeps, per code, only the row with the highest _id, since duplicates would break the
			// new UNIQUE constraint: rows for code GB with _id 3 and 7 leave just _id 7.
			db.execSQL("INSERT INTO countries_copy (_id, code, name) select countries._id, countries.code, countries.name from countries "
					+ "join (select code, max(_id) as maxid from countries group by code) c " + "on (countries._id = c.maxid)" + "order by countries.code");
			db.execSQL("DROP TABLE countries");
			db.execSQL("ALTER TABLE countries_copy RENAME TO countries");
			db.setTransactionSuccessful();
		} catch (Exception e) {
			Log.e("FAN", e.toString());
			throw e;
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Three transactions run in order: add release_date, add chant_index and listen_count, then
	 * copy the old index__listen_count column into chant_index. The copy must come after the ALTER
	 * that creates chant_index, and it needs index__listen_count in the old chants table,
	 * otherwise the UPDATE throws. Existing chants get the 1970 release date default, so they stay
	 * visible under the release filter in getChants.
	 */
	private void upgradeTo7(SQLiteDatabase db) {
		db.beginTransaction();
		try {
			db.execSQL("ALTER TABLE " + ChantsTable.TABLE_NAME + " ADD COLUMN " + ChantsTable.RELEASE_DATE_COLUMN + " DATE DEFAULT '1970-01-01 00:00:00' ");
			db.setTransactionSuccessful();
		} catch (Exception e) {
			Log.e("FAN", e.toString());
			throw e;
		} finally {
			db.endTransaction();
		}
		// add new chant columns
		db.beginTransaction();
		try {
			db.execSQL("ALTER TABLE " + ChantsTable.TABLE_NAME + " ADD COLUMN " + ChantsTable.INDEX_COLUMN + " INTEGER DEFAULT 0 ");
			db.execSQL("ALTER TABLE " + ChantsTable.TABLE_NAME + " ADD COLUMN " + ChantsTable.LISTEN_COUNT_COLUMN + " INTEGER DEFAULT 0 ");
			db.setTransactionSuccessful();
		} catch (Exception e) {
			Log.e("FAN", e.toString());
			throw e;
		} finally {
			db.endTransaction();
		}
		// copy index__listen_count values to the new index column
		db.beginTransaction();
		try {
			db.execSQL("UPDATE " + ChantsTable.TABLE_NAME + " SET " + ChantsTable.INDEX_COLUMN + " = index__listen_count");
			db.setTransactionSuccessful();
		} catch (Exception e) {
			Log.e("FAN", e.toString());
			throw e;
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Copies the asset zalmelix.sqlite to the database path. A failure is only logged; if no file
	 * was written, getWritableDatabase then creates one and onCreate builds empty tables.
	 */
	private void copyDBFromAssets() {
		File f = mContext.getDatabasePath(NAME);
		if (FileUtils.copyAssetToFile(mContext, DatabaseHelper.NAME + ".sqlite", f))
			Log.i("FAN", "Copied preloaded DB from /assets");
		else
			Log.w("FAN", "Failed to copy preloaded DB from /assets");
	}

	/**
	 * Writes a copy of the live database file to the root of external storage as zalmelix.sqlite;
	 * success or failure is only logged.
	 */
	public void copyDBToSDRoot() {
		File src = mContext.getDatabasePath(DatabaseHelper.NAME);
		if (FileUtils.copyFile(src, new File(Environment.getExternalStorageDirectory() + "/" + DatabaseHelper.NAME + ".sqlite")))
			Log.i("FAN", "!!!Copied DB to SD root!!!");
		else
			Log.e("FAN", "Failed to copy DB to SD root");
	}

	/**
	 * Closes only the mDB handle opened in the constructor, and only while it is still open;
	 * _instance keeps referring to this helper afterwards.
	 */
	@Override
	public void close() {
		if (mDB.isOpen())
			mDB.close();
	}

	/**
	 * Upserts countries by code in one transaction. REPLACE deletes a conflicting row and inserts
	 * a new one, so a column left out of values (name, flag code or region when null) ends up null
	 * rather than keeping its old value.
	 */
	public void insertCountries(List<Country> countries) {
		synchronized (mDBLock) {
			mDB.beginTransaction();
			try {
				ContentValues values = new ContentValues();
				for (Country c : countries) {
					// The same ContentValues is reused for every item, so it is cleared first;
					// otherwise optional fields and the _id found for the previous country would
					// carry over. The other insert methods do the same.
					values.clear();
					values.put(CountriesTable.CODE_COLUMN, c.code);
					if (c.name != null)
						values.put(CountriesTable.NAME_COLUMN, c.name);
					if (c.flagCode != null)
						values.put(CountriesTable.FLAG_CODE_COLUMN, c.flagCode);
					if (c.region != null)
						values.put(CountriesTable.REGION_COLUMN, c.region);
					// check if the country already exists.
					// in case of update country, code won't generate new
					// id
					Cursor countryCursor = mDB.query(CountriesTable.TABLE_NAME, new String[] { CountriesTable.ID_COLUMN }, CountriesTable.CODE_COLUMN
							+ "=?", new String[] { c.code }, null, null, null);

					// With an existing row for code FR at _id 12, the new values carry _id 12, so
					// REPLACE rewrites that same row instead of letting AUTOINCREMENT hand out a
					// new id.
					if (countryCursor.moveToNext()) {
						values.put(CountriesTable.ID_COLUMN, countryCursor.getLong(0));
					}
					mDB.insertWithOnConflict(CountriesTable.TABLE_NAME, CountriesTable.ID_COLUMN, values, SQLiteDatabase.CONFLICT_REPLACE);
					countryCursor.close();
				}
				mDB.setTransactionSuccessful();
			} finally {
				mDB.endTransaction();
			}
		}
	}

	/**
	 * Replaces leagues by _id in one transaction. country comes from League.country, and sort
	 * fills the column added in upgradeTo9.
	 */
	public void insertLeagues(List<League> leagues) {
		synchronized (mDBLock) {
			mDB.beginTransaction();
			try {
				ContentValues values = new ContentValues();
				for (League l : leagues) {
					values.clear();
					values.put(LeaguesTable.ID_COLUMN, l.id);
					values.put(LeaguesTable.COUNTRY_CODE_COLUMN, l.country);
					values.put(LeaguesTable.NAME_COLUMN, l.name);
					values.put(LeaguesTable.SLUG_COLUMN, l.slug);
					values.put(LeaguesTable.SORT_COLUMN, l.sort);
					mDB.insertWithOnConflict(LeaguesTable.TABLE_NAME, LeaguesTable.ID_COLUMN, values, SQLiteDatabase.CONFLICT_REPLACE);
				}
				mDB.setTransactionSuccessful();
			} finally {
				mDB.endTransaction();
			}
		}
	}

	/**
	 * Stores each colour group as one delimited string: silhouette as pri;sec;bg and player as
	 * txt;sil;bg. main must have exactly 2 entries and icon exactly 4; a null or any other length
	 * only logs a warning and leaves that column null after the replace. An icon array of 3
	 * entries therefore stores no icon colours, while the rest of the row is still written.
	 */
	public void insertTeamColors(List<Teamcolour> teamcolours) {
		synchronized (mDBLock) {
			mDB.beginTransaction();
			try {
				ContentValues values = new ContentValues();
				for (Teamcolour tc : teamcolours) {
					values.clear();
					values.put(TeamColorsTable.ID_COLUMN, tc.id);
					values.put(TeamColorsTable.SLUG_COLUMN, tc.slug);
					values.put(TeamColorsTable.NAME_COLUMN, tc.name);
					if (tc.silhouette != null)
						values.put(TeamColorsTable.SILHOUETTE_COLORS_COLUMN, tc.silhouette.pri + DELIMITER + tc.silhouette.sec + DELIMITER + tc.silhouette.bg);
					if (tc.player != null)
						values.put(TeamColorsTable.PLAYER_COLORS_COLUMN, tc.player.txt + DELIMITER + tc.player.sil + DELIMITER + tc.player.bg);
					if (tc.main == null || tc.main.length != 2) {
						Timber.w("teamcolour id %d problem with main", tc.id);
					} else {
						values.put(TeamColorsTable.MAIN_COLORS_COLUMN, tc.main[0] + DELIMITER + tc.main[1]);
					}
					if (tc.icon == null || tc.icon.length != 4) {
						Timber.w("teamcolour id %d problem with icon", tc.id);
					} else {
						values.put(TeamColorsTable.ICON_COLORS_COLUMN, tc.icon[0] + DELIMITER + tc.icon[1] + DELIMITER + tc.icon[2] + DELIMITER + tc.icon[3]);
					}
					mDB.insertWithOnConflict(TeamColorsTable.TABLE_NAME, TeamColorsTable.ID_COLUMN, values, SQLiteDatabase.CONFLICT_REPLACE);
				}
				mDB.setTransactionSuccessful();
			} finally {
				mDB.endTransaction();
			}
		}
	}

	/**
	 * Replaces teams by _id. Blurb, ground name and scarf slug are not set, so REPLACE leaves them
	 * null for every team written. teamcolor_id links to team_colors._id in the joined queries, so
	 * a team whose colour row is missing drops out of getTeam, getChants(List), getStaffPicks and
	 * getNewChants.
	 */
	public void insertTeams(List<Team> teams) {
		synchronized (mDBLock) {
			mDB.beginTransaction();
			try {
				ContentValues values = new ContentValues();
				for (Team t : teams) {
					values.clear();
					values.put(TeamsTable.ID_COLUMN, t.id);
					values.put(TeamsTable.LEAGUE_ID_COLUMN, t.league);
					values.put(TeamsTable.NAME_COLUMN, t.name);
					values.put(TeamsTable.NICK_COLUMN, t.nick);
					values.put(TeamsTable.SLUG_COLUMN, t.slug);
					values.put(TeamsTable.ABBREV_COLUMN, t.abbrev);
					values.put(TeamsTable.TEAMCOLOR_ID_COLUMN, t.teamcolour);
					mDB.insertWithOnConflict(TeamsTable.TABLE_NAME, TeamsTable.ID_COLUMN, values, SQLiteDatabase.CONFLICT_REPLACE);
				}
				mDB.setTransactionSuccessful();
			} finally {
				mDB.endTransaction();
			}
		}
	}

	/**
	 * Replaces chants by _id in one transaction. active and has_audio are always stored as true,
	 * which SQLite keeps as 1. Optional text fields are put only when non-null, and because
	 * REPLACE rewrites the whole row, a missing artwork or mp3 ends up null.
	 */
	public void insertChants(List<? extends Chant> chants) {
		synchronized (mDBLock) {
			mDB.beginTransaction();
			try {
				ContentValues values = new ContentValues();
				for (Chant c : chants) {
					values.clear();
					values.put(ChantsTable.ID_COLUMN, c.id);
					values.put(ChantsTable.ACTIVE_COLUMN, true);
					values.put(ChantsTable.BLURB_COLUMN, c.blurb);
					values.put(ChantsTable.HAS_AUDIO_COLUMN, true);
					values.put(ChantsTable.INDEX_COLUMN, c.fcIndex);
					values.put(ChantsTable.LYRICS_COLUMN, c.lyrics);
					values.put(ChantsTable.NAME_COLUMN, c.name);
					values.put(ChantsTable.SLUG_COLUMN, c.slug);
					values.put(ChantsTable.TEAM_ID_COLUMN, c.team);
					values.put(ChantsTable.TYPE_NAME_COLUMN, c.type);
					values.put(ChantsTable.APP_FREEPLAY_COLUMN, c.appFreeplay);
					if (c.artwork != null)
						values.put(ChantsTable.ARTWORK_COLUMN, c.artwork);

					if (c.mp3File != null)
						values.put(ChantsTable.MP3_COLUMN, c.mp3File);

					if (c.lyricsTr != null)
						values.put(ChantsTable.LYRICS_TR_COLUMN, c.lyricsTr);

					if (c.blurbTr != null)
						values.put(ChantsTable.BLURB_TR_COLUMN, c.blurbTr);

					if (c.nameTr != null)
						values.put(ChantsTable.NAME_TR_COLUMN, c.nameTr);

					// A missing release date is stored as the integer 0. SQLite orders every
					// integer before every text value, so 0 passes the release_date <= date('now')
					// filter in getChants at once and sorts last in the newest-first queries. A
					// date given as text is compared as text, so it needs a leading yyyy-MM-dd for
					// the filter to work.
					if (c.releaseDate != null) {
						values.put(ChantsTable.RELEASE_DATE_COLUMN, c.releaseDate);
					} else {
						values.put(ChantsTable.RELEASE_DATE_COLUMN, 0);
					}
					mDB.insertWithOnConflict(ChantsTable.TABLE_NAME, ChantsTable.ID_COLUMN, values, SQLiteDatabase.CONFLICT_REPLACE);
				}
				mDB.setTransactionSuccessful();
			} finally {
				mDB.endTransaction();
			}
		}
	}

	/**
	 * For each pick, writes the pick itself as a chant through insertChants, then a staff_picks
	 * row under the same _id with its release date as issue date and its blurb as description;
	 * getStaffPicks joins the two on that _id. insertChants opens a nested transaction under the
	 * same reentrant lock, so an exception anywhere rolls back the whole call.
	 */
	public void insertStaffPicks(List<Topchant> topchants) {
		synchronized (mDBLock) {
			mDB.beginTransaction();
			try {
				ContentValues values = new ContentValues();
				for (Topchant t : topchants) {
					values.clear();
					insertChants(Arrays.asList(t));
					values.put(StaffPicksTable.ID_COLUMN, t.id);
					values.put(StaffPicksTable.ISSUE_DATE_COLUMN, t.releaseDate);
					values.put(StaffPicksTable.DESCRIPTION_COLUMN, t.blurb);
					mDB.insertWithOnConflict(StaffPicksTable.TABLE_NAME, StaffPicksTable.ID_COLUMN, values, SQLiteDatabase.CONFLICT_REPLACE);
				}
				mDB.setTransactionSuccessful();
			} finally {
				mDB.endTransaction();
			}
		}
	}

	/**
	 * Takes epoch milliseconds and keeps only the day, formatted yyyy-MM-dd in the device's
	 * default time zone, so 0 becomes 1970-01-01 in a UTC zone. The update has no where clause and
	 * changes every row; only an empty table gets an insert, and that new row holds just this
	 * column, with last_update null.
	 */
	public void updateChantsLastUpdated(long date) {
		synchronized (mDBLock) {
			ContentValues values = new ContentValues();
			DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
			values.put(LastUpdateTable.LAST_UPDATE_CHANTS_COLUMN, df.format(date));
			if (mDB.update(LastUpdateTable.TABLE_NAME, values, null, null) == 0)
				mDB.insertWithOnConflict(LastUpdateTable.TABLE_NAME, LastUpdateTable.LAST_UPDATE_CHANTS_COLUMN, values, SQLiteDatabase.CONFLICT_REPLACE);
		}
	}

	/**
	 * Reads the first row only. An empty table gives 1970-01-01. If the row exists but only
	 * updateLastUpdated has written it, this column is null and so is the result.
	 */
	public String getChantsLastUpdated() {
		synchronized (mDBLock) {
			String result;
			Cursor c = mDB.query(LastUpdateTable.TABLE_NAME, new String[] { LastUpdateTable.LAST_UPDATE_CHANTS_COLUMN }, null, null, null, null, null);
			if (c.getCount() == 0) {
				result = "1970-01-01";
			} else {
				c.moveToFirst();
				result = c.getString(c.getColumnIndex(LastUpdateTable.LAST_UPDATE_CHANTS_COLUMN));
			}
			c.close();
			return result;
		}
	}

	/**
	 * Same single-row scheme as updateChantsLastUpdated, applied to the last_update column.
	 */
	public void updateLastUpdated(long date) {
		synchronized (mDBLock) {
			ContentValues values = new ContentValues();
			DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
			values.put(LastUpdateTable.LAST_UPDATE_COLUMN, df.format(date));
			if (mDB.update(LastUpdateTable.TABLE_NAME, values, null, null) == 0)
				mDB.insertWithOnConflict(LastUpdateTable.TABLE_NAME, LastUpdateTable.LAST_UPDATE_COLUMN, values, SQLiteDatabase.CONFLICT_REPLACE);
		}
	}

	/**
	 * Mirrors getChantsLastUpdated for last_update: 1970-01-01 for an empty table, and null when
	 * the row exists but this column was never written.
	 */
	public String getLastUpdated() {
		synchronized (mDBLock) {
			String result;
			Cursor c = mDB.query(LastUpdateTable.TABLE_NAME, new String[] { LastUpdateTable.LAST_UPDATE_COLUMN }, null, null, null, null, null);
			if (c.getCount() == 0) {
				result = "1970-01-01";
			} else {
				c.moveToFirst();
				result = c.getString(c.getColumnIndex(LastUpdateTable.LAST_UPDATE_COLUMN));
			}
			c.close();
			return result;
		}
	}

	/**
	 * Returns every country's _id, code and name, ordered by name; no chants are joined, so
	 * countries without chants are included.
	 */
	public Cursor getCountriesWithChants() {
		synchronized (mDBLock) {
			String sql = "SELECT c." + CountriesTable.ID_COLUMN + ", c." + CountriesTable.CODE_COLUMN + ", c." + CountriesTable.NAME_COLUMN + " FROM "
					+ CountriesTable.TABLE_NAME + " AS c" + " ORDER BY c." + CountriesTable.NAME_COLUMN;
			return mDB.rawQuery(sql, null);
		}
	}

	public Cursor getTeamsForCountryCode(String countryCode) {
		synchronized (mDBLock) {
			// Returns one row per team in the leagues whose country_id equals countryCode. Each
			// row carries the team colour slug and icon colours, the league name and a chant
			// count (of the joined chants, so 0 for a team without any), ordered by league _id,
			// then team name, then team _id.
			String sql = "SELECT t.*, tc.slug, tc.icon_colors, l." + LeaguesTable.NAME_COLUMN + " AS " + TeamsTable.LEAGUE_NAME_ALIAS_COLUMN + ", COUNT(ch._id) AS "
					+ TeamsTable.CHANT_COUNT_ALIAS_COLUMN + " FROM " + LeaguesTable.TABLE_NAME + " AS l " + "JOIN " + TeamColorsTable.TABLE_NAME
					+ " tc on t.teamcolor_id=tc._id " + "LEFT JOIN " + TeamsTable.TABLE_NAME + " AS t ON l." + LeaguesTable.ID_COLUMN + " = t."
					+ TeamsTable.LEAGUE_ID_COLUMN + " LEFT JOIN " + ChantsTable.TABLE_NAME + " AS ch ON ch." + ChantsTable.TEAM_ID_COLUMN + " = t."
					+ TeamsTable.ID_COLUMN + " WHERE l." + LeaguesTable.COUNTRY_CODE_COLUMN + " = ? " + "GROUP BY t."
					+ TeamsTable.ID_COLUMN + " ORDER BY l." + LeaguesTable.ID_COLUMN + ", t." + TeamsTable.NAME_COLUMN + ", t." + TeamsTable.ID_COLUMN;
			// String.valueOf turns a null code into the text null, which is then compared as that
			// text.
			return mDB.rawQuery(sql, new String[] { String.valueOf(countryCode) });
		}
	}

	/**
	 * Returns all columns of the country's leagues ordered by _id; the sort column plays no part
	 * in the order.
	 */
	public Cursor getLeaguesForCountryCode(String countryCode) {
		synchronized (mDBLock) {
			String sql = "SELECT *" + " FROM " + LeaguesTable.TABLE_NAME + " AS l" + " WHERE l." + LeaguesTable.COUNTRY_CODE_COLUMN + " = ?"
					+ " ORDER BY l." + LeaguesTable.ID_COLUMN;
			return mDB.rawQuery(sql, new String[] { String.valueOf(countryCode) });
		}
	}

	/**
	 * teamId goes into the SQL as a number. Because team_colors is inner-joined, a team without a
	 * matching colour row gives an empty cursor.
	 */
	public Cursor getTeam(long teamId) {
		synchronized (mDBLock) {
			String sql = "SELECT t.*, tc.slug, tc.icon_colors FROM " + TeamsTable.TABLE_NAME + " t JOIN " + TeamColorsTable.TABLE_NAME
					+ " tc on t.teamcolor_id=tc._id " + "WHERE t._id = " + teamId;
			return mDB.rawQuery(sql, null);
		}
	}

	/**
	 * Returns all columns of the league's teams, in no set order.
	 */
	public Cursor getTeamsForLeague(long leagueId) {
		synchronized (mDBLock) {
			String sql = "SELECT * FROM " + TeamsTable.TABLE_NAME + " WHERE " + TeamsTable.LEAGUE_ID_COLUMN + " = " + leagueId;
			return mDB.rawQuery(sql, null);
		}
	}

	/**
	 * A type of "*" selects every type, matching the first row that getChantTypes returns. Any
	 * other value is bound as a parameter and must equal type__name exactly. A null type throws
	 * before any query runs. Rows come back ordered by chant_index.
	 */
	public Cursor getChants(long teamId, String type) {
		synchronized (mDBLock) {
			boolean allTypes = type.equals("*");
			// only chants already released
			String sql = "SELECT * FROM "
					+ ChantsTable.TABLE_NAME
					+ " WHERE " + ChantsTable.TEAM_ID_COLUMN + " = \"" + teamId + "\" " + "AND " + ChantsTable.RELEASE_DATE_COLUMN + " <= date('now') "
					+ (allTypes ? "" : ("AND " + ChantsTable.TYPE_NAME_COLUMN + " = ? ")) + "ORDER BY " + ChantsTable.INDEX_COLUMN
					+ " ASC";
			return mDB.rawQuery(sql, allTypes ? null : new String[] { type });
		}
	}

	/**
	 * The id list is built outside the lock because it touches only the argument. Ids 4, 9 and 12
	 * give IN (4,9,12), and an empty list gives IN (), which SQLite accepts and which matches
	 * nothing. Rows come back by chant_index, not in the order of ids. The joins leave out chants
	 * whose team or team colour row is missing.
	 */
	public Cursor getChants(List<Long> ids) {
		StringBuilder sb = new StringBuilder();
		for (Long id : ids) {
			if (sb.length() > 0) {
				sb.append(',');
			}
			sb.append(String.valueOf(id));
		}

		synchronized (mDBLock) {
			String sql = "SELECT " + ChantsTable.TABLE_NAME + ".*" + ", " + TeamColorsTable.TABLE_NAME + "." + TeamColorsTable.SLUG_COLUMN + " AS "
					+ ChantsTable.SCARF_SLUG_ALIAS_COLUMN + ", " + TeamColorsTable.TABLE_NAME + "." + TeamColorsTable.ICON_COLORS_COLUMN + " AS "
					+ ChantsTable.ICON_ALIAS_COLUMN + " FROM " + ChantsTable.TABLE_NAME + ", " + TeamsTable.TABLE_NAME + ", " + TeamColorsTable.TABLE_NAME
					+ " WHERE " + ChantsTable.TABLE_NAME + "." + ChantsTable.ID_COLUMN + " IN (" + sb.toString() + ") " + "AND " + ChantsTable.TABLE_NAME
					+ "." + ChantsTable.TEAM_ID_COLUMN + " = " + TeamsTable.TABLE_NAME + "." + TeamsTable.ID_COLUMN + " AND " + TeamsTable.TABLE_NAME + "."
					+ TeamsTable.TEAMCOLOR_ID_COLUMN + " = " + TeamColorsTable.TABLE_NAME + "." + TeamColorsTable.ID_COLUMN + " ORDER BY "
					+ ChantsTable.INDEX_COLUMN + " ASC";
			return mDB.rawQuery(sql, null);
		}
	}

	/**
	 * The first row is the fixed entry with _id -1 and type *, which getChants reads as all types.
	 * After it comes one row per distinct non-null type among the team's chants, each carrying the
	 * _id of one chant of that type. UNION also drops duplicate rows.
	 */
	public Cursor getChantTypes(long teamId) {
		synchronized (mDBLock) {
			String sql = "SELECT -1 AS " + ChantsTable.ID_COLUMN + ", '*' AS " + ChantsTable.TYPE_NAME_COLUMN + " UNION SELECT " + ChantsTable.ID_COLUMN
					+ ", " + ChantsTable.TYPE_NAME_COLUMN + " FROM " + ChantsTable.TABLE_NAME + " WHERE " + ChantsTable.TEAM_ID_COLUMN + " = '" + teamId
					+ "' AND " + ChantsTable.TYPE_NAME_COLUMN + " NOT NULL" + " GROUP BY " + ChantsTable.TYPE_NAME_COLUMN;
			return mDB.rawQuery(sql, null);
		}
	}

	/**
	 * Unlike getChants, no type or release-date filter is applied, so every chant of the team is
	 * listed.
	 */
	public ArrayList<Long> getChantIds(long teamId) {
		synchronized (mDBLock) {
			// In the team's list order (getChants), which prev and next step through.
			String sql = "SELECT " + ChantsTable.ID_COLUMN + " FROM " + ChantsTable.TABLE_NAME + " WHERE " + ChantsTable.TEAM_ID_COLUMN + " = '"
					+ teamId + "' ORDER BY " + ChantsTable.INDEX_COLUMN + " ASC";
			ArrayList<Long> ids = new ArrayList<Long>();
			Cursor c = mDB.rawQuery(sql, null);
			int columnIndex = c.getColumnIndex(ChantsTable.ID_COLUMN);
			// On an empty result, isAfterLast is already true, so the loop does not run and an
			// empty list is returned.
			c.moveToFirst();
			while (!c.isAfterLast()) {
				ids.add(c.getLong(columnIndex));
				c.moveToNext();
			}
			c.close();
			return ids;
		}
	}

	/**
	 * Returns the chant's row, or an empty cursor when there is none; unlike the joined queries,
	 * no team colour columns are added.
	 */
	public Cursor getChant(long id) {
		synchronized (mDBLock) {
			String sql = "SELECT * FROM " + ChantsTable.TABLE_NAME + " WHERE " + ChantsTable.ID_COLUMN + " = '" + id + "' ";
			return mDB.rawQuery(sql, null);
		}
	}

	/**
	 * Joins each pick with its chant, team and team colours, so a pick whose chant, team or colour
	 * row is missing is dropped. Both chants.* and staff_picks.* are selected, so the cursor holds
	 * two _id columns and two description columns. Rows are ordered by the parsed issue date,
	 * newest first, and capped at 30; an issue date that date() cannot parse gives null, which
	 * sorts last.
	 */
	public Cursor getStaffPicks() {
		synchronized (mDBLock) {
			String sql = "SELECT " + ChantsTable.TABLE_NAME + ".*, " + StaffPicksTable.TABLE_NAME + ".*" + ", " + TeamColorsTable.TABLE_NAME + "."
					+ TeamColorsTable.SLUG_COLUMN + " AS " + ChantsTable.SCARF_SLUG_ALIAS_COLUMN + ", " + TeamColorsTable.TABLE_NAME + "."
					+ TeamColorsTable.ICON_COLORS_COLUMN + " AS " + ChantsTable.ICON_ALIAS_COLUMN + " FROM " + ChantsTable.TABLE_NAME + ", "
					+ StaffPicksTable.TABLE_NAME + ", " + TeamsTable.TABLE_NAME + ", " + TeamColorsTable.TABLE_NAME + " WHERE " + ChantsTable.TABLE_NAME + "."
					+ ChantsTable.ID_COLUMN + " = " + StaffPicksTable.TABLE_NAME + "." + StaffPicksTable.ID_COLUMN + " AND " + ChantsTable.TABLE_NAME + "."
					+ ChantsTable.TEAM_ID_COLUMN + " = " + TeamsTable.TABLE_NAME + "." + TeamsTable.ID_COLUMN + " AND " + TeamsTable.TABLE_NAME + "."
					+ TeamsTable.TEAMCOLOR_ID_COLUMN + " = " + TeamColorsTable.TABLE_NAME + "." + TeamColorsTable.ID_COLUMN + " ORDER BY date("
					+ StaffPicksTable.TABLE_NAME + "." + StaffPicksTable.ISSUE_DATE_COLUMN + ")" + " DESC LIMIT 30";

			return mDB.rawQuery(sql, null);
		}
	}

	/**
	 * Returns the team's 20 most recent chants by release_date, with scarf slug and icon colours.
	 * Unlike getChants there is no cutoff at today, so chants dated later than today come first.
	 */
	public Cursor getNewChants(long teamId) {
		synchronized (mDBLock) {
			// @formatter:off
			String sql = "SELECT " + ChantsTable.TABLE_NAME + ".*, " +
					TeamColorsTable.TABLE_NAME + "." + TeamColorsTable.SLUG_COLUMN + " AS " + ChantsTable.SCARF_SLUG_ALIAS_COLUMN + ", " +
					TeamColorsTable.TABLE_NAME + "." + TeamColorsTable.ICON_COLORS_COLUMN + " AS " + ChantsTable.ICON_ALIAS_COLUMN + " " +
					"FROM " + ChantsTable.TABLE_NAME + ", " + TeamsTable.TABLE_NAME + ", " + TeamColorsTable.TABLE_NAME + " " +
					"WHERE " + ChantsTable.TEAM_ID_COLUMN + " = " + teamId + " AND " +
					ChantsTable.TABLE_NAME + "." + ChantsTable.TEAM_ID_COLUMN + " = " + TeamsTable.TABLE_NAME + "." + TeamsTable.ID_COLUMN + " AND " +
					TeamsTable.TABLE_NAME + "." + TeamsTable.TEAMCOLOR_ID_COLUMN + " = " + TeamColorsTable.TABLE_NAME + "." + TeamColorsTable.ID_COLUMN + " " +
					"ORDER BY " + ChantsTable.RELEASE_DATE_COLUMN + " DESC LIMIT 20";
			// @formatter:on

			return mDB.rawQuery(sql, null);
		}
	}

	/**
	 * Same as the team version, but across all teams: the 20 most recent chants overall.
	 */
	public Cursor getNewChants() {
		synchronized (mDBLock) {
			// @formatter:off
			String sql = "SELECT " + ChantsTable.TABLE_NAME + ".*, " +
					TeamColorsTable.TABLE_NAME + "." + TeamColorsTable.SLUG_COLUMN + " AS " + ChantsTable.SCARF_SLUG_ALIAS_COLUMN + ", " +
					TeamColorsTable.TABLE_NAME + "." + TeamColorsTable.ICON_COLORS_COLUMN + " AS " + ChantsTable.ICON_ALIAS_COLUMN + " " +
					"FROM " + ChantsTable.TABLE_NAME + ", " + TeamsTable.TABLE_NAME + ", " + TeamColorsTable.TABLE_NAME + " " +
					"WHERE " + ChantsTable.TABLE_NAME + "." + ChantsTable.TEAM_ID_COLUMN + " = " + TeamsTable.TABLE_NAME + "." + TeamsTable.ID_COLUMN + " AND " +
					TeamsTable.TABLE_NAME + "." + TeamsTable.TEAMCOLOR_ID_COLUMN + " = " + TeamColorsTable.TABLE_NAME + "." + TeamColorsTable.ID_COLUMN + " " +
					"ORDER BY " + ChantsTable.RELEASE_DATE_COLUMN + " DESC LIMIT 20";
			// @formatter:on

			return mDB.rawQuery(sql, null);
		}
	}

	/**
	 * Renaming one of these constants changes only the generated SQL, not tables that already
	 * exist, so it needs a matching upgrade step. Here the table and its first column share the
	 * name last_update.
	 */
	static public class LastUpdateTable {
		public static String		LAST_UPDATE_COLUMN	= "last_update";
		public static String		LAST_UPDATE_CHANTS_COLUMN	= "last_update_chants";
		public static String		TABLE_NAME		= "last_update";
	}

	/**
	 * The colour columns hold the DELIMITER-joined strings written by insertTeamColors.
	 */
	static public class TeamColorsTable {
		public static String		ID_COLUMN	= "_id";
		public static String		NAME_COLUMN	= "name";
		public static String		SLUG_COLUMN	= "slug";
		public static String		SILHOUETTE_COLORS_COLUMN	= "silhouette_colors";
		public static String		ICON_COLORS_COLUMN	= "icon_colors";
		public static String		PLAYER_COLORS_COLUMN	= "player_colors";
		public static String		MAIN_COLORS_COLUMN	= "main_colors";
		public static String		TABLE_NAME	= "team_colors";
	}

	static public class CountriesTable {
		public static String		ID_COLUMN		= "_id";
		public static String		CODE_COLUMN		= "code";
		public static String		FLAG_CODE_COLUMN	= "flag_code";
		public static String		NAME_COLUMN		= "name";
		public static String		REGION_COLUMN		= "region";
		@Deprecated
		public static String		CHANT_COUNT_ALIAS_COLUMN	= "chant_count";
		public static String		TABLE_NAME		= "countries";
	}

	/**
	 * LEAGUE_NAME_ALIAS_COLUMN and CHANT_COUNT_ALIAS_COLUMN are not table columns; they name
	 * computed columns in getTeamsForCountryCode.
	 */
	static public class TeamsTable {
		public static String		ABBREV_COLUMN	= "abbrev";
		@Deprecated
		public static String		BLURB_COLUMN	= "blurb";
		public static String		ID_COLUMN		= "_id";
		public static String		LEAGUE_ID_COLUMN		= "league_id";
		public static String		NAME_COLUMN		= "name";
		public static String		NICK_COLUMN		= "nick";
		@Deprecated
		public static String		SCARF_SLUG_COLUMN	= "scarf_slug";
		public static String		SLUG_COLUMN		= "slug";
		@Deprecated
		public static String		GROUND_NAME_COLUMN		= "ground_name";
		public static String		TABLE_NAME		= "teams";
		public static String		TEAMCOLOR_ID_COLUMN	= "teamcolor_id";
		public static String		LEAGUE_NAME_ALIAS_COLUMN = "league_name";
		public static String		CHANT_COUNT_ALIAS_COLUMN = "chant_count";
	}

	static public class LeaguesTable {
		public static String		ID_COLUMN		= "_id";
		/**
		 * Named country_id, but it is filled from League.country and compared with the country
		 * code passed to the country lookups.
		 */
		public static String		COUNTRY_CODE_COLUMN	= "country_id";
		public static String		NAME_COLUMN		= "name";
		public static String		SLUG_COLUMN		= "slug";
		public static String		TABLE_NAME		= "leagues";
		public static String		SORT_COLUMN		= "sort";
	}

	/**
	 * SCARF_SLUG_ALIAS_COLUMN and ICON_ALIAS_COLUMN name the team_colors slug and icon_colors
	 * values in the joined chant queries; they are not chants columns. Some deprecated names are
	 * still in use: ACTIVE and HAS_AUDIO in insertChants, LISTEN_COUNT in upgradeTo7.
	 */
	static public class ChantsTable {
		@Deprecated
		public static String		ACTIVE_COLUMN	= "active";
		public static String		APP_FREEPLAY_COLUMN	= "app_freeplay";
		public static String		ARTWORK_COLUMN	= "artwork";
		public static String		BLURB_TR_COLUMN	= "blurb_tr";
		public static String		BLURB_COLUMN	= "blurb";
		@Deprecated
		public static String		CREATED_COLUMN	= "created";
		@Deprecated
		public static String		DESCRIPTION_COLUMN	= "description";
		@Deprecated
		public static String		HAS_AUDIO_COLUMN		= "has_audio";
		/**
		 * Sort key for the per-team lists; upgradeTo7 filled it from index__listen_count.
		 */
		public static String		INDEX_COLUMN	= "chant_index";
		public static String		LYRICS_TR_COLUMN	= "lyrics_tr";
		public static String		LYRICS_COLUMN	= "lyrics";
		public static String		NAME_TR_COLUMN = "name_tr";
		public static String		NAME_COLUMN		= "name";
		public static String		ID_COLUMN		= "_id";
		public static String		MP3_COLUMN		= "mp3";
		@Deprecated
		public static String		LISTEN_COUNT_COLUMN		= "listen_count";
		public static String		TEAM_ID_COLUMN	= "team_id";
		public static String		SCARF_SLUG_ALIAS_COLUMN	= "scarf_slug";
		public static String		ICON_ALIAS_COLUMN	= "icon";
		public static String		TYPE_NAME_COLUMN		= "type__name";
		public static String		SLUG_COLUMN		= "slug";
		@Deprecated
		public static String		SUBMITTER_COLUMN		= "submitter";
		public static String		RELEASE_DATE_COLUMN	= "release_date";
		@Deprecated
		public static String		UPDATED_COLUMN	= "updated";
		public static String		TABLE_NAME		= "chants";
	}

	/**
	 * _id equals the chant _id of the pick, which is how getStaffPicks joins the two tables.
	 */
	static public class StaffPicksTable {
		public static String		ID_COLUMN		= "_id";
		public static String		DESCRIPTION_COLUMN	= "description";
		public static String		ISSUE_DATE_COLUMN		= "issue_date";
		public static String		TABLE_NAME		= "staff_picks";
	}
}
