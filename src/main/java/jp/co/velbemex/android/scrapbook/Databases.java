/*
 * Wraps one SQLite diary database and gives typed access to its tables and views. The constructor
 * must run first: it copies a bundled database from assets when needed, opens it into the shared
 * db field, and adds tables that older schema versions lack. Diarybooks and diarypages are read
 * from views into objects, and their friends and edit histories are loaded in a second pass. Each
 * stock-item table has a Cursor query, an upsert by globalid and a delete; the WithoutCommit
 * variants join a transaction the caller opens with beginTransaction, setTransactionSuccessful and
 * endTransaction.
 */
package jp.co.velbemex.android.scrapbook;

import android.content.ContentValues;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.graphics.Rect;
import android.location.Location;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import jp.co.alnevo.debug.Dbg;

public class Databases implements Constants {
	private static final boolean DEVELOP = false;

	/**
	 * The single open database handle, set only in the constructor; every method below reads and
	 * writes through it.
	 */
	SQLiteDatabase	db;
	/**
	 * One shared pattern for every date stored as text, so that values written by format parse
	 * back with parse; rows whose date text does not match are skipped or left without a date by
	 * the readers below.
	 */
	public static final SimpleDateFormat sqlDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	/**
	 * Added for schema version 3; the IF NOT EXISTS guard lets the constructor run it safely
	 * against a database that already has the table, including a freshly copied one.
	 */
	private static final String CREATE_TABLE_PATH =
		"create table IF NOT EXISTS paths"
		+ " (_id integer "
		+ " primary key autoincrement, globalid char(60) not null unique, provider text not null, comment text)";

	/**
	 * Created together with the paths table for version 3, with the same columns and the same IF
	 * NOT EXISTS guard.
	 */
	private static final String CREATE_TABLE_CLIP_TEMPLATE =
			"create table IF NOT EXISTS "
			+ " clip_templates"
			+ " (_id integer "
			+ " primary key autoincrement, globalid char(60) not null unique, provider text not null, comment text)";

	/**
	 * Has no IF NOT EXISTS guard, so the constructor runs it only when the stored version is 0 or
	 * 1.
	 */
	private static final String CREATE_TABLE_PAGE_TEMPLATES = "" +
			"CREATE TABLE page_templates (" +
			"_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
			"globalid CHAR(60) NOT NULL UNIQUE, " +
			"provider TEXT NOT NULL, " +
			"comment TEXT" +
			");";

	/**
	 * コンストラクタ
	 * 
	 * DBが未作成なら assets からコピーし、バージョンに応じてテーブルを追加する
	 * 
	 * @param app
	 */
	public Databases(CoDiaryApplication app) throws FileNotFoundException, IOException {
		File path = app.getLocalStragePath("databases");
		File dbfile = new File(path, "diaries.sqlite");

		// -1 means no version preference has been stored yet, which the code below treats as a
		// first run.
		int dbversion = app.getIntPreference("PrefKey_DBVersion", -1);
		
		// A missing file is replaced from assets even when a version preference exists. The
		// version preference is written after a copy and again after the table additions below.
		if (dbversion < 0 || !dbfile.exists()) {
			AssetManager am = app.getResources().getAssets();
			InputStream src;
			
			// 言語依存チェック
			Locale locale = Locale.getDefault();
			// Only a default locale equal to ja_JP or to plain ja picks the Japanese asset; any
			// other, for example ja with another country or en_US, gets the English one.
			if (! Locale.JAPAN.equals(locale) && ! Locale.JAPANESE.equals(locale)) {
				// 日本語環境以外		
				src = am.open("diaries-en.sqlite", AssetManager.ACCESS_STREAMING);
			} else {
				//日本語環境
				src = am.open("diaries.sqlite", AssetManager.ACCESS_STREAMING);
			}
			
			// Opening the stream this way truncates any existing file, so a copy always replaces
			// the whole database.
			FileOutputStream dst = new FileOutputStream(dbfile);
			byte buffer[] = new byte[4096];
			// Copies in 4096-byte chunks until read returns -1 at end of stream; only the r bytes
			// actually read are written, because the last chunk is usually shorter than the
			// buffer.
			while(true) {
				int r = src.read(buffer);
				if (r < 0) break;
				
				dst.write(buffer, 0, r);
			}
			dst.close();
			src.close();
			// The copied asset is recorded as version 3, but the local dbversion keeps its old
			// value, so the upgrade steps below still run during this call.
			app.putPreference("PrefKey_DBVersion", 3);
		}

		// CREATE_IF_NECESSARY opens the file just copied or kept, and would create an empty one if
		// it were missing.
		db = SQLiteDatabase.openDatabase(dbfile.getAbsolutePath(), null, SQLiteDatabase.CREATE_IF_NECESSARY);
		// Traced cases: stored 1 creates paths and clip_templates here and page_templates below,
		// then stores 3; stored 2 creates only these two; stored -1 means the file was just
		// copied, and the IF NOT EXISTS guards leave its tables alone.
		if (dbversion < 3) {
			db.execSQL(CREATE_TABLE_PATH);	//version 3
			db.execSQL(CREATE_TABLE_CLIP_TEMPLATE);
		}
		// The -1 lower bound skips a fresh copy, so page_templates is created only for a stored
		// version of 0 or 1.
		if (-1 < dbversion && dbversion < 2) {
			// バージョン1のDBにページテンプレートのスキームを追加
			this.db.execSQL(CREATE_TABLE_PAGE_TEMPLATES);
		}
		// Records the upgrade so later starts skip every step above; on a first run this writes
		// the same value already stored after the copy.
		if (dbversion < 3) {
			app.putPreference("PrefKey_DBVersion", 3);
		}
	}
		
	/**
	 * Shared reader for simple table and view queries: all columns, no grouping. A limit of 0 or
	 * below adds no LIMIT clause, so both the overloads' 0 and checkDiarypage's -1 return every
	 * matching row. The caller owns the returned Cursor and must close it.
	 */
	private Cursor queryTable(String tableName, String where, String[] whereValue, String order, int limit)
	{
		SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
		builder.setTables(tableName);
		if (limit > 0) {
			return builder.query(db, null, where, whereValue, null, null, order, Integer.toString(limit));
		} else {
			return builder.query(db, null, where, whereValue, null, null, order);
		}
	}

	private Cursor queryTable(String tableName, String where, String[] whereValue, String order)
	{
		return queryTable(tableName, where, whereValue, order, 0);
	}

	/**
	 * Together with setTransactionSuccessful and endTransaction, lets a caller wrap several
	 * WithoutCommit calls in one transaction; endTransaction commits only if
	 * setTransactionSuccessful was called after beginTransaction, otherwise every change since
	 * begin is rolled back.
	 */
	public void beginTransaction() {
		db.beginTransaction();
	}	
	
	public void endTransaction() {
		db.endTransaction();
	}

	public void setTransactionSuccessful() {
		db.setTransactionSuccessful();		
	}
	
	/**
	 * VACUUM rebuilds the database file to reclaim space left by deleted rows; SQLite refuses it
	 * while a transaction is open.
	 */
	public void vacuum() {
		db.execSQL("vacuum");
	}
	
	//////////////////////////////////////////////////////////////////////////////////////////////////
	public ArrayList<Diarybook> getDiarybooks(String query, String[] queryArgs, String order, Diarybook.List list) {
		// Builds Diarybook objects bound to list from diarybooks_view rows matching query and
		// queryArgs; no matching row returns an empty list. Friends are loaded only after the view
		// cursor has been read completely, with one extra query per book.
		ArrayList<Diarybook> diarybooks = new ArrayList<Diarybook>();

		// A null order falls back to newest last_date first.
		Cursor cur = queryTable("diarybooks_view", query, queryArgs, (order == null || order == "" ? "last_date desc" : order));
		boolean isData = cur.moveToFirst();
		if (!isData) {
			cur.close();
			return diarybooks;
		}

		int column_globalid = cur.getColumnIndexOrThrow("globalid");
		int column_title = cur.getColumnIndexOrThrow("title");
		int column_pages = cur.getColumnIndexOrThrow("pages");
		int column_startdate = cur.getColumnIndexOrThrow("start_date");
		int column_lastdate = cur.getColumnIndexOrThrow("last_date");
		int column_coverid = cur.getColumnIndexOrThrow("coverid");
		int column_pagebgid = cur.getColumnIndexOrThrow("pagebgid");
		int column_passwd = cur.getColumnIndexOrThrow("passwd");
		do {
			Diarybook diarybook = new Diarybook(list);
			diarybook.setGlobalId(cur.getString(column_globalid));
			diarybook.setTitle(cur.getString(column_title));
			diarybook.setPages(cur.getInt(column_pages));
			// A null date leaves the field unset; text that does not match sqlDateFormat is traced
			// and the field also stays unset, but the book is still added.
			String s = cur.getString(column_startdate);
			if (s != null) {
				try {
					diarybook.setStartDate(sqlDateFormat.parse(s));
				} catch (ParseException e) {
					Dbg.trace("dateformat:" + e.toString());
				}
			}
			s = cur.getString(column_lastdate);
			if (s != null) {
				try {
					diarybook.setLastDate(sqlDateFormat.parse(s));
				} catch (ParseException e) {
					Dbg.trace("dateformat:" + e.toString());
				}
			}
			diarybook.setCoverid(cur.getString(column_coverid));
			diarybook.setPagebgid(cur.getString(column_pagebgid));
			diarybook.setMD5Password(cur.getString(column_passwd));
			diarybooks.add(diarybook);
		} while (cur.moveToNext());

		// Friends are added to each book in order of registration, oldest first, from the friends
		// rows whose diarybookid equals the book's globalid.
		for (Diarybook diarybook : diarybooks) {
			Cursor fcur = queryTable(
					"friends",
					"diarybookid=?",
					new String[] { diarybook.getGlobalId() },
					"registed asc");
			if (fcur.moveToFirst()) {
				int column_friend_globalid = fcur.getColumnIndexOrThrow("globalid");
				int column_friend_name = fcur.getColumnIndexOrThrow("name");
				int column_friend_mailaddr = fcur.getColumnIndexOrThrow("mailaddr");
				int column_friend_registed = fcur.getColumnIndexOrThrow("registed");
				do {
					try {
						diarybook.addFriend(
								fcur.getString(column_friend_globalid),
								fcur.getString(column_friend_name),
								fcur.getString(column_friend_mailaddr),
								sqlDateFormat.parse(fcur.getString(column_friend_registed)));
					} catch (ParseException e) {
						// Inside a do-while, continue jumps to the moveToNext test, so a friend
						// whose registed text fails to parse is dropped and reading goes on with
						// the next row.
						continue;	//JUMP
					}
				} while (fcur.moveToNext());
			}
			fcur.close();
		}
		cur.close();

		return diarybooks;
	}

	/**
	 * Inserts the book when it has no globalid yet, otherwise updates it by globalid, then
	 * rewrites all its friend rows; one transaction covers both, so a failure leaves neither half
	 * written.
	 */
	public void updateDiarybook(CoDiaryApplication app, Diarybook diarybook) {
		try {
			db.beginTransaction();
			ContentValues val = new ContentValues();
			String globalid = diarybook.getGlobalId();
			String[] paramGlobalId = new String[] { globalid };
			val.put("title", diarybook.getTitle());
			val.put("coverid", diarybook.getCoverId());
			val.put("pagebgid", diarybook.getPagebgId());
			// An empty password leaves the stored passwd unchanged on update; any other value,
			// null included, is written.
			if (!"".equals(diarybook.getPassword())) {
				val.put("passwd", diarybook.getPassword());
			}
			// A new book takes its id from app.nextGlobalId(), and the id is set on the object, so
			// a later call updates the row instead of inserting it again.
			if (diarybook.getGlobalId() == null) {
				globalid = app.nextGlobalId();
				val.put("globalid", globalid);
				db.insert("diarybooks", null, val);
				diarybook.setGlobalId(globalid);
				paramGlobalId = new String[] { globalid };
			} else {
				db.update("diarybooks", val, "globalid=?", paramGlobalId);
			}

			if (diarybook.getGlobalId() != null) {
				// Friends are replaced wholesale: all stored rows for the book are deleted and
				// every Friend in memory is reinserted, so a book with three stored friends and
				// two in memory ends with exactly those two.
				db.delete("friends", "diarybookid=?", paramGlobalId);
			}
			ArrayList<Diarybook.Friend> friends = diarybook.getFriends();
			for (Diarybook.Friend friend : friends) {
				val.clear();
				val.put("diarybookid", diarybook.getGlobalId());
				// Empty strings are stored as NULL, which the max() aggregates in
				// queryDistinctFriends skip, so a non-empty value from another row of the same
				// friend wins.
				val.put("globalid", "".equals(friend.getGlobalId()) ? null : friend.getGlobalId());
				val.put("name", "".equals(friend.getName()) ? null : friend.getName());
				val.put("mailaddr", "".equals(friend.getMailaddr()) ? null : friend.getMailaddr());
				// The registration date is written as sqlDateFormat text so getDiarybooks can
				// parse it back; a friend must therefore carry a date.
				val.put("registed", sqlDateFormat.format(friend.getRegisted()));
				long ret = db.insert("friends", null, val);
				Dbg.trace("Insert:" + Long.toString(ret));
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Merges a diarybook received by import: creates a placeholder book row when none exists, then
	 * merges the sender, taken as the first entry of the friends list, into friends unless it
	 * carries this app's own globalid. All steps share one transaction.
	 */
	public void updateDiarybookForImport(CoDiaryApplication app, Diarybook diarybook) {
		try {
			db.beginTransaction();
			String[] param = new String[] { diarybook.getGlobalId() };
			Cursor cur = queryTable("diarybooks", "globalid=?", param, null);
			ContentValues val = new ContentValues();
			if(!cur.moveToFirst()) {
				val.put("title", diarybook.getTitle());
				val.put("globalid", diarybook.getGlobalId());
				// A new placeholder book gets fixed default cover and page background ids and no
				// password; an existing book row is not changed here.
				val.put("coverid", "0000000000000000_0000000000000000_0000000000000000__30000010");
				val.put("pagebgid", "0000000000000000_0000000000000000_0000000000000000__40000010");
				val.put("passwd", (String)null);
				db.insert("diarybooks",	null, val);
			}
			cur.close();

			ArrayList<Diarybook.Friend> friends = diarybook.getFriends();
			// get(0) requires the friends list to hold at least one entry, and the equals call
			// below requires the sender's globalid to be non-null.
			Diarybook.Friend friend = friends.get(0);
			if (friend != null &&
					!friend.getGlobalId().equals(app.getApplicationGlobalId()) ) {
				String name = null;
				String mailaddr = null;
				String whereStr = "diarybookid=? and globalid=?";
				String tmpparam[] = new String[] {
						diarybook.getGlobalId(),
						friend.getGlobalId()
				};
				cur = queryTable("friends", whereStr, tmpparam, null);
				// From the stored rows for this sender, keeps the first non-null name and the
				// first non-null mailaddr, and stops reading once both are found.
				if (cur.moveToFirst()) {
					int nameIndex = cur.getColumnIndex("name");
					int mailaddrIndex = cur.getColumnIndex("mailaddr");
					do {
						if (mailaddr == null) {
							mailaddr = cur.getString(mailaddrIndex);
						}
						if (name == null) {
							name = cur.getString(nameIndex);
						}
						if (name != null && mailaddr != null) {
							//該当情報取得
							break;
						}
					} while(cur.moveToNext());
				}
				cur.close();
				// Every row for this sender in this book is removed here; the values gathered
				// above come back as one merged row at the end.
				db.delete("friends", whereStr, tmpparam);

				if (friend.getMailaddr() != null) {	//送り主のメールアドレスがわかっているとき
					//同じメールアドレスの人に該当するものがあれば、上書き
					whereStr = "diarybookid=? and mailaddr=?";
					tmpparam = new String[] {
							diarybook.getGlobalId(),
							friend.getMailaddr()
					};
					// The name is only looked up among rows sharing the sender's mail when the
					// sender's own rows gave none.
					if (name == null) {	//名前が未設定なら、同じmailaddrの人の中から取得
						cur = queryTable("friends", whereStr, tmpparam, null);
						if (cur.moveToFirst()) {
							int nameIndex = cur.getColumnIndex("name");
							do {
								if (name == null) {
									name = cur.getString(nameIndex);
								}
								if (name != null) {
									//該当情報取得
									break;
								}
							} while(cur.moveToNext());
						}
						cur.close();
					}
					// Rows with the same mail address, possibly under another globalid, are
					// deleted as well, so the sender ends up in one row per book.
					db.delete("friends", whereStr, tmpparam);
				}

				// A stored name wins over the incoming one, while the incoming mail wins unless it
				// is null or empty; for example stored name A with no mail plus incoming name B
				// with mail m gives name A and mail m. No registed value is put.
				val.clear();
				val.put("diarybookid",	diarybook.getGlobalId());
				val.put("globalid",		friend.getGlobalId());
				if (name != null) {
					val.put("name",		name);
				} else {
					val.put("name",		friend.getName());
				}

				if (friend.getMailaddr() == null ||
						"".equals(friend.getMailaddr())) {
					val.put("mailaddr",	mailaddr);
				} else {
					val.put("mailaddr",	friend.getMailaddr());
				}
				db.insert("friends", null, val);
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	public boolean deleteDiarybook(Diarybook diarybook) {
		return deleteDiarybook(diarybook.getGlobalId());
	}

	/**
	 * Deletes a book, its friends and every page with the page's histories inside one transaction.
	 * Returns false when no diarybooks row matched, even if friends or pages with that id were
	 * removed. An SQLException is rethrown as RuntimeException after endTransaction rolls the work
	 * back.
	 */
	public boolean deleteDiarybook(String globalid) {
		boolean ret = true;
		int r;
		String[] param = new String[] { globalid };
		try {
			db.beginTransaction();
			r = db.delete("diarybooks", "globalid=?", param);
			db.delete("friends", "diarybookid=?", param);
			// Pages are found by diarybookid and removed through the non-transactional variant,
			// because this method already holds the transaction.
			Cursor cur = queryTable("diarypages", "diarybookid=?", param, null);
			if (cur.moveToFirst()) {
				int ix = cur.getColumnIndex("globalid");
				do {
					deleteDiarypageWithoutTransaction(cur.getString(ix));
				} while(cur.moveToNext());
			}
			cur.close();
			db.setTransactionSuccessful();
		} catch (SQLException e) {
			throw new RuntimeException("Databases.deleteDiarybook()", e);
		} finally {
			db.endTransaction();
		}
		if (r <= 0) {
			ret = false;
		}
		return ret;
	}

	/**
	 * Collapses friends rows to one per globalid: max() ignores NULLs, so a friend with a name in
	 * one row and a mail in another gets both, and the earliest registed is kept. The caller
	 * supplies filter and order and must close the Cursor.
	 */
	public Cursor queryDistinctFriends(String where, String[] whereValue, String order) {
		SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
		builder.setTables("friends");
		Cursor c = builder.query(db,
				new String[]{ "globalid", "max(name) as name", "max(mailaddr) as mailaddr", "min(registed) as registed" },
				where, whereValue, "globalid", null, order);
		return c;
	}

    /**
     * Returns true when diarypages_view holds a row with this globalid; the cursor is closed in
     * finally even when the query throws.
     */
    public boolean checkDiarypage(String globalId) {
        boolean isNextPage = false;
        Cursor cursor = null;
        try {
            cursor = queryTable("diarypages_view", "globalid = ?", new String[] {globalId}, null, -1);
            isNextPage = cursor.moveToFirst();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return isNextPage;
    }

	//////////////////////////////////////////////////////////////////////////////////////////////////
	public ArrayList<Diarypage> getDiarypages(Diarybook.List diarybooks, String query, String[] queryArgs, String order) {
		// -1 passes through queryTable as no row limit.
		return getDiarypages(diarybooks, query, queryArgs, order, -1);
	}
	
	public ArrayList<Diarypage> getDiarypages(Diarybook.List diarybooks, String query, String[] queryArgs, String order, int limit) {
		// Builds Diarypage objects from diarypages_view rows, newest last_date first when order is
		// null, attaching each page to the book in diarybooks whose globalid equals the row's
		// diarybookid; no matching row returns an empty list.
		ArrayList<Diarypage> diarypages = new ArrayList<Diarypage>();

		Cursor cur = queryTable("diarypages_view", query, queryArgs, (order == null || order == ""? "last_date desc" : order), limit);
		boolean isData = cur.moveToFirst();
		if (!isData) {
			cur.close();
			return diarypages;
		}

		int column_globalid = cur.getColumnIndexOrThrow("globalid");
		int column_diarybookid = cur.getColumnIndexOrThrow("diarybookid");
		int column_latitude = cur.getColumnIndexOrThrow("latitude");
		int column_longitude = cur.getColumnIndexOrThrow("longitude");
		do {
			Diarypage diarypage;
			// Both coordinates must be present for a location; a NULL in either gives a page
			// without one.
			if (cur.isNull(column_latitude) || cur.isNull(column_longitude)) {
				diarypage = new Diarypage(
						cur.getString(column_globalid),
						diarybooks.getDiarybook(cur.getString(column_diarybookid)));
			} else {
				double latitude = cur.getDouble(column_latitude);
				double longitude = cur.getDouble(column_longitude);
				// The Location has a null provider; only latitude and longitude are set.
				Location loc = new Location((String)null);
				loc.setLatitude(latitude);
				loc.setLongitude(longitude);
				diarypage = new Diarypage(
						cur.getString(column_globalid),
						diarybooks.getDiarybook(cur.getString(column_diarybookid)),
						loc);
			}
			diarypages.add(diarypage);
		} while (cur.moveToNext());

		// One query per page on diarypage_histories, oldest edit first; each history keeps its row
		// _id so addDiarypage can tell stored entries from new ones.
		for (Diarypage page : diarypages) {
			Cursor hcur = queryTable(
					"diarypage_histories",
					"diarypageid=?",
					new String[] { page.getGlobalId() },
					"editdate asc");
			if (hcur.moveToFirst()) {
				int column_id = hcur.getColumnIndexOrThrow("_id");
				int column_writerid = hcur.getColumnIndexOrThrow("writerid");
				int column_writername = hcur.getColumnIndexOrThrow("writername");
				int column_editdate = hcur.getColumnIndexOrThrow("editdate");
				do {
					try {
						page.addHistory(
								hcur.getLong(column_id),
								hcur.getString(column_writerid),
								hcur.getString(column_writername),
								sqlDateFormat.parse(hcur.getString(column_editdate)));
					} catch (ParseException e) {
						// As with friends, continue goes to the moveToNext test, so a history
						// whose editdate fails to parse is dropped.
						continue;	//JUMP
					}
				} while (hcur.moveToNext());
			}
			hcur.close();
		}
		cur.close();

		return diarypages;
	}

	public Cursor queryDiarypage(
			String searchWord,
			String searchDiarybook,
			String searchWriter,
			Date searchStart,
			Date searchEnd) {
		// Builds a page search where each filter is optional: a null or empty string, or a null
		// date, leaves that filter out.
		SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
		
		// The left join keeps pages that have no keyword rows when no word filter is given; with a
		// word filter their NULL word fails the LIKE and they drop out.
		builder.setTables("diarypage_search_view left join diarypage_words on (diarypage_search_view.globalid=diarypage_words.diarypageid)");
		ArrayList<String> values = new ArrayList<String>();
		// The constant condition 1 lets every later clause start with " and" no matter which
		// filters are present.
		builder.appendWhere("1");
		if (searchWord != null && !"".equals(searchWord)) {
			// Substring match, so a search for sea matches a stored word seaside; placeholders are
			// bound from values in the order the clauses are appended.
			builder.appendWhere(" and (word like '%'||?||'%')");
			values.add(searchWord);
		}
		if (searchDiarybook != null && !"".equals(searchDiarybook)) {
			builder.appendWhere(" and (diarybookid = ?)");
			values.add(searchDiarybook);
		}
		if (searchWriter != null && !"".equals(searchWriter)) {
			builder.appendWhere(" and (writerid = ?)");
			values.add(searchWriter);
		}
		if (searchStart != null) {
			builder.appendWhere(" and (? <= editdate)");
			values.add(sqlDateFormat.format(searchStart));
		}
		if (searchEnd != null) {
			builder.appendWhere(" and (editdate < ?)");
			// Adding 86400000 ms, one day, makes the end date inclusive: an end given as midnight
			// of day D gives editdate earlier than midnight of D+1, so edits made during D still
			// match.
			values.add(sqlDateFormat.format(new Date(searchEnd.getTime() + 86400000)));
		}
				
		// Grouping by page globalid collapses the one row per matching keyword into one row per
		// page, listed newest edit first.
		return builder.query(db, new String[]{ "diarypage_search_view.*" }, 
				null, values.toArray(new String[0]), "diarypage_search_view.globalid", null, "editdate desc");
	}

	public void addDiarypage(Diarypage diarypage) {
		// Upserts the page row, appends new histories and replaces all keywords in one
		// transaction.
		try {
			db.beginTransaction();
			ContentValues val = new ContentValues();
			val.put("diarybookid", diarypage.getDiarybook().getGlobalId());
			val.put("has_picture", diarypage.hasPicture());
			val.put("has_sound", diarypage.hasSound());
			Location loc = diarypage.getLocation();
			if (loc != null) {
				val.put("latitude", loc.getLatitude());
				val.put("longitude", loc.getLongitude());
			} else {
				// Explicit NULLs clear stored coordinates on update when the page no longer has a
				// location.
				val.put("latitude", (Double)null);
				val.put("longitude", (Double)null);
			}
			// The existence check chooses insert or update; globalid is put only for the insert,
			// since update matches on it.
			Cursor cur = queryTable("diarypages", "globalid=?", new String[] {diarypage.getGlobalId()}, null);
			if(!cur.moveToFirst()) {
				val.put("globalid", diarypage.getGlobalId());
				db.insert("diarypages", null, val);
			} else {
				db.update("diarypages", val, "globalid=?", new String[]{ diarypage.getGlobalId() });
			}
			cur.close();

			for (Diarypage._history history : diarypage.getHistory()) {
				// An _id of 0 or below marks a history not yet stored; loaded entries carry their
				// row id and are skipped, so each edit is written once.
				if (history._id <= 0) {
					val.clear();
					val.put("diarypageid", diarypage.getGlobalId());
					val.put("writerid", history.writerId);
					val.put("writername", history.writerName);
					val.put("editdate", sqlDateFormat.format(history.date));
					db.insert("diarypage_histories", null, val);
				}
			}
			//キーワードの削除・登録
			db.delete("diarypage_words", "diarypageid=?", new String[] {diarypage.getGlobalId()});
			// diarypageid stays in val across the loop while word is overwritten, so each insert
			// adds one row pairing the page with one keyword.
			val.clear();
			val.put("diarypageid", diarypage.getGlobalId());
			for (String word : diarypage.getKeywords()) {
				val.put("word", word);
				db.insert("diarypage_words", null, val);
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}
	
	public boolean deleteDiarypage(Diarypage diarypage) {
		return deleteDiarypage(diarypage.getGlobalId());
	}

	/**
	 * Transaction wrapper around deleteDiarypageWithoutTransaction; an SQLException is rethrown as
	 * RuntimeException after endTransaction rolls back.
	 */
	public boolean deleteDiarypage(String globalid) {
		boolean ret = false;
		try {
			db.beginTransaction();
			ret = deleteDiarypageWithoutTransaction(globalid);
			db.setTransactionSuccessful();
		} catch (SQLException e) {
			throw new RuntimeException("Databases.deleteDiarypage()", e);
		} finally {
			db.endTransaction();
		}
		return ret;
	}
	
	/**
	 * Removes the page row and its histories and returns true only when a page row was deleted; it
	 * opens no transaction itself, which lets deleteDiarybook call it once per page inside its
	 * own.
	 */
	public boolean deleteDiarypageWithoutTransaction(String globalid) {
		String[] param = new String[] { globalid };

		int r = db.delete("diarypages", "globalid=?", param);
		db.delete("diarypage_histories", "diarypageid=?", param);
		
		return r > 0;
	}
	
	/**
	 * Like queryTable but with a GROUP BY column; the same limit rule applies, 0 or below meaning
	 * no limit.
	 */
	public Cursor queryHistory(String where, String[] whereValue, String order, int limit, String groupby) {
		SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
		builder.setTables("diarypage_histories");
		if (limit > 0) {
			return builder.query(db, null, where, whereValue, groupby, null, order, Integer.toString(limit));
		} else {
			return builder.query(db, null, where, whereValue, groupby, null, order);
		}
	}

	// covers DB operations
	public Cursor queryCover(String where, String[] whereValue, String order, int limit) {
		return queryTable("covers", where, whereValue, order, limit);
	}
	public Cursor queryCover(String where, String[] whereValue, String order) {
		return queryCover(where, whereValue, order, 0);
	}
	/**
	 * Upsert by globalid: updates provider and comment, and inserts them with globalid added only
	 * when no row matched. It opens no transaction, so it joins the caller's or, with none open,
	 * each statement commits by itself.
	 */
	public void updateCoverWithoutCommit(StockCover cover) {
		ContentValues val = new ContentValues();
		val.put("provider", cover.getProvider());
		val.put("comment", cover.getComment());
		int ret = db.update("covers", val, "globalid=?", new String[] { cover.getGlobalId() });
		if (ret < 1) {
			val.put("globalid", cover.getGlobalId());
			db.insert("covers", null, val);
		}
	}
	public void updateCover(StockCover cover) {
		try {
			db.beginTransaction();
			updateCoverWithoutCommit(cover);
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}
	/**
	 * The where clause is passed through as given; a null clause deletes every row of covers.
	 */
	public int deleteCoverWithoutCommit(String where, String[] whereparam) {
		return db.delete("covers", where, whereparam);
	}

	// pageBgs DB operations
	public Cursor queryPageBg(String where, String[] whereValue, String order, int limit) {
		return queryTable("pagebgs", where, whereValue, order, limit);
	}
	public Cursor queryPageBg(String where, String[] whereValue, String order) {
		return queryPageBg(where, whereValue, order, 0);
	}
	/**
	 * Same update-then-insert upsert as covers, applied to pagebgs.
	 */
	public void updatePageBgWithoutCommit(StockPageBg pageBg) {
		ContentValues val = new ContentValues();
		val.put("provider", pageBg.getProvider());
		val.put("comment", pageBg.getComment());
		int ret = db.update("pagebgs", val, "globalid=?", new String[] { pageBg.getGlobalId() });
		if (ret < 1) {
			val.put("globalid", pageBg.getGlobalId());
			db.insert("pagebgs", null, val);
		}
	}
	public void updatePageBg(StockPageBg pageBg) {
		try {
			db.beginTransaction();
			updatePageBgWithoutCommit(pageBg);
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}
	public int deletePageBgWithoutCommit(String where, String[] whereparam) {
		return db.delete("pagebgs", where, whereparam);
	}

	// balloons DB operations
	public Cursor queryBalloon(String where, String[] whereValue, String order, int limit) {
		return queryTable("balloons", where, whereValue, order, limit);
	}
	public Cursor queryBalloon(String where, String[] whereValue, String order) {
		return queryBalloon(where, whereValue, order, 0);
	}
	/**
	 * Stores the balloon's rectangle as four integer columns and noback as 1 or 0, next to
	 * provider, comment and color, with the same update-then-insert upsert.
	 */
	public void updateBalloonWithoutCommit(StockBalloon balloon) {
		ContentValues val = new ContentValues();
		val.put("provider", balloon.getProvider());
		val.put("comment", balloon.getComment());
		Rect r = balloon.getRect();
		val.put("left", r.left);
		val.put("top", r.top);
		val.put("right", r.right);
		val.put("bottom", r.bottom);
		val.put("color", balloon.getColor());
		val.put("noback", balloon.getNoback() ? 1 : 0);		
		int updated = db.update("balloons", val, "globalid=?", new String[] { balloon.getGlobalId() });
		if (updated < 1) {
			val.put("globalid", balloon.getGlobalId());
			db.insert("balloons", null, val);
		}
	}
	public void updateBalloon(StockBalloon balloon) {
		try {
			db.beginTransaction();
			updateBalloonWithoutCommit(balloon);
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}
	public int deleteBalloonWithoutCommit(String where, String[] whereparam) {
		return db.delete("balloons", where, whereparam);
	}

	// seals DB operations
	public Cursor querySeal(String where, String[] whereValue, String order, int limit) {
		return queryTable("seals", where, whereValue, order, limit);
	}
	public Cursor querySeal(String where, String[] whereValue, String order) {
		return querySeal(where, whereValue, order, 0);
	}
	/**
	 * Same upsert as covers with an extra byuser column.
	 */
	public void updateSealWithoutCommit(StockSeal seal) {
		ContentValues val = new ContentValues();
		val.put("provider", seal.getProvider());
		val.put("comment", seal.getComment());
		val.put("byuser", seal.getByUser());
		int ret = db.update("seals", val, "globalid=?", new String[] { seal.getGlobalId() });
		if (ret < 1) {
			val.put("globalid", seal.getGlobalId());
			db.insert("seals", null, val);
		}
	}
	public void updateSeal(StockSeal seal) {
		try {
			db.beginTransaction();
			updateSealWithoutCommit(seal);
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}
	public int deleteSealWithoutCommmit(String where, String[] whereparam) {
		return db.delete("seals", where, whereparam);
	}

	// ribbons DB operations
	public Cursor queryRibbon(String where, String[] whereValue, String order, int limit) {
		return queryTable("ribbons", where, whereValue, order, limit);
	}
	public Cursor queryRibbon(String where, String[] whereValue, String order) {
		return queryRibbon(where, whereValue, order, 0);
	}
	public void updateRibbonWithoutCommit(StockRibbon ribbon) {
		ContentValues val = new ContentValues();
		val.put("provider", ribbon.getProvider());
		val.put("comment", ribbon.getComment());
		int ret = db.update("ribbons", val, "globalid=?", new String[] { ribbon.getGlobalId() });
		if (ret < 1) {
			val.put("globalid", ribbon.getGlobalId());
			db.insert("ribbons", null, val);
		}
	}
	public void updateRibbon(StockRibbon ribbon) {
		try {
			db.beginTransaction();
			updateRibbonWithoutCommit(ribbon);
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}
	public int deleteRibbonWithoutCommit(String where, String[] whereparam) {
		return db.delete("ribbons", where, whereparam);
	}

	// seal_templates DB operations
	public Cursor querySealTemplate(String where, String[] whereValue, String order, int limit) {
		return queryTable("seal_templates", where, whereValue, order, limit);
	}
	public Cursor querySealTemplate(String where, String[] whereValue, String order) {
		return querySealTemplate(where, whereValue, order, 0);
	}
	/**
	 * Same update-then-insert upsert by globalid, on seal_templates.
	 */
	public void updateSealTemplateWithoutCommit(SealTemplate tmpl) {
		ContentValues val = new ContentValues();
		val.put("provider", tmpl.getProvider());
		val.put("comment", tmpl.getComment());
		int ret = db.update("seal_templates", val, "globalid=?", new String[] { tmpl.getGlobalId() });
		if (ret < 1) {
			val.put("globalid", tmpl.getGlobalId());
			db.insert("seal_templates", null, val);
		}
	}
	public void updateSealTemplate(SealTemplate tmpl) {
		try {
			db.beginTransaction();
			updateSealTemplateWithoutCommit(tmpl);
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}
	public int deleteSealTemplateWithoutCommit(String where, String[] whereparam) {
		return db.delete("seal_templates", where, whereparam);
	}
	
	// original_seals DB operations
	public Cursor queryOriginalSeal(String where, String[] whereValue, String order, int limit) {
		return queryTable("original_seals", where, whereValue, order, limit);
	}
	public Cursor queryOriginalSeal(String where, String[] whereValue, String order) {
		return queryOriginalSeal(where, whereValue, order, 0);
	}
	/**
	 * Stores the seal's template reference and its transform as translation, scale and angle
	 * columns, with no provider column, then inserts with globalid when the update matched no row.
	 */
	public void updateOriginalSealWithoutCommit(OriginalSeal seal) {
		ContentValues val = new ContentValues();
		val.put("comment", seal.getComment());
		val.put("seal_template", seal.getSealTemplateId());
		val.put("trans_x", seal.getTransX());
		val.put("trans_y", seal.getTransY());
		val.put("scale_x", seal.getScaleX());
		val.put("scale_y", seal.getScaleY());
		val.put("angle", seal.getAngle());
		int ret = db.update("original_seals", val, "globalid=?", new String[] { seal.getGlobalId() });
		if (ret < 1) {
			val.put("globalid", seal.getGlobalId());
			db.insert("original_seals", null, val);
		}
	}
	public void updateOriginalSeal(OriginalSeal seal) {
		try {
			db.beginTransaction();
			updateOriginalSealWithoutCommit(seal);
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}
	public int deleteOriginalSealWithoutCommit(String where, String[] whereparam) {
		return db.delete("original_seals", where, whereparam);
	}

	// paths DB operations
	public Cursor queryCrop(String where, String[] whereValue, String order) {
		Dbg.trace("");
		// Reads the paths table created for version 3, with no row limit.
		return queryTable("paths", where, whereValue, order, 0);
	}
	
	// stamps DB operations
	public Cursor queryStamp(String where, String[] whereValue, String order, int limit) {
		return queryTable("stamps", where, whereValue, order, limit);
	}
	public Cursor queryStamp(String where, String[] whereValue, String order) {
		return queryStamp(where, whereValue, order, 0);
	}
	/**
	 * Same update-then-insert upsert by globalid, on stamps.
	 */
	public void updateStampWithoutCommit(StockStamp stamp) {
		ContentValues val = new ContentValues();
		val.put("provider", stamp.getProvider());
		val.put("comment", stamp.getComment());
		int ret = db.update("stamps", val, "globalid=?", new String[] { stamp.getGlobalId() });
		if (ret < 1) {
			val.put("globalid", stamp.getGlobalId());
			db.insert("stamps", null, val);
		}
	}
	public void updateStamp(StockStamp stamp) {
		try {
			db.beginTransaction();
			updateStampWithoutCommit(stamp);
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}
	public int deleteStampWithoutCommit(String where, String[] whereparam) {
		return db.delete("stamps", where, whereparam);
	}

	// ===========================================================
	// pagetemplate DB操作(Local)
	// ===========================================================
	public Cursor queryPageTemplate(String selection, String[] selectionArgs, String sortOrder, int limit) {
		// Reads page_templates; a limit of 0 or below returns every matching row.
		Cursor cursor = queryTable("page_templates", selection, selectionArgs, sortOrder, limit);
		return cursor;
	}
	public void updatePageTemplate(StockPageTemplate template) {
		try {
			this.db.beginTransaction();
			this.updatePageTemplateWithoutCommit(template);
			this.db.setTransactionSuccessful();
		} finally {
			this.db.endTransaction();
		}
	}
	/**
	 * Same update-then-insert upsert by globalid on page_templates, the table the constructor adds
	 * for versions 0 and 1.
	 */
	public void updatePageTemplateWithoutCommit(StockPageTemplate template) {
		String globalId = template.getGlobalId();
		ContentValues values = new ContentValues();
		values.put("provider", template.getProvider());
		values.put("comment", template.getComment());
		String whereClause = "globalid=?";
		String[] whereArgs = new String[] {globalId};
		int affectedRowCount = this.db.update("page_templates", values, whereClause, whereArgs);
		if (affectedRowCount < 1) {
			values.put("globalid", globalId);
			this.db.insert("page_templates", null, values);
		}
	}
	public int deletePageTemplateWithoutCommit(String whereClause, String[] whereArgs) {
		return this.db.delete("page_templates", whereClause, whereArgs);
	}

	// ==========================================================================
	// clip_templates DB操作
	// ==========================================================================
	public void updateClipWithoutCommit(StockClip template) {
		// Same update-then-insert upsert by globalid on clip_templates, the table the constructor
		// adds for version 3.
		String globalId = template.getGlobalId();
		ContentValues values = new ContentValues();
		values.put("provider", template.getProvider());
		values.put("comment", template.getComment());
		String whereClause = "globalid=?";
		String[] whereArgs = new String[] {globalId};
		int affectedRowCount = this.db.update("clip_templates", values, whereClause, whereArgs);
		if (affectedRowCount < 1) {
			values.put("globalid", globalId);
			this.db.insert("clip_templates", null, values);
		}
	}
	public void updateClip(StockClip template) {
		try {
			this.db.beginTransaction();
			this.updateClipWithoutCommit(template);
			this.db.setTransactionSuccessful();
		} finally {
			this.db.endTransaction();
		}
	}
	public Cursor queryClip(String selection, String[] selectionArgs, String sortOrder, int limit) {
		// Reads clip_templates; a limit of 0 or below returns every matching row.
		Cursor cursor = queryTable("clip_templates", selection, selectionArgs, sortOrder, limit);
		return cursor;
	}
	public int deleteClipTemplateWithoutCommit(String whereClause, String[] whereArgs) {
		return this.db.delete("clip_templates", whereClause, whereArgs);
	}
}
