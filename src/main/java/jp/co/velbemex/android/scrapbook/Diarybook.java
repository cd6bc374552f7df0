/*
 * Models a diary book and the list that holds every book, backed by the app's Databases object.
 * Diarybook.List loads all books newest-edited first. Each Diarybook keeps a reference to that
 * list and reaches the database through it. Write and delete calls go to the database and then
 * reload the whole list, so entries held before a change may no longer be in it. DiarybookAdapter
 * and FriendsListAdapter turn books and friends into list rows, and Friend holds one shared person
 * with empty strings stored as null.
 */
package jp.co.velbemex.android.scrapbook;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.FileNotFoundException;
import java.io.Serializable;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;

public class Diarybook implements Constants {
	/**
	 * Shared by all books and loaded once, on first use, so every row without a cover reuses one
	 * bitmap.
	 */
	private static Bitmap defaultCoverBitmapCache = null;
	public static Bitmap getDefaultCoverBitmap(Context context) {
		if(defaultCoverBitmapCache == null) {
			StockCover cov=StockCover.getInstance("0000000000000000_0000000000000000_0000000000000000__30000010");
			if(cov == null) {
				throw new UnknownError();
			}else{
				defaultCoverBitmapCache = cov.getBitmap(context, null, false);
			}
		}
		return defaultCoverBitmapCache;
	}

	/**
	 * The owning list, which gives access to the application and database; it is set only in the
	 * constructor.
	 */
	private List list;

	private String coverid;
	public String getCoverId() {
		return coverid;
	}

	public List getList() {
		return list;
	}

	public CoDiaryApplication getApplication() {
		return list.getApplication();
	}

	public Databases getDatabases() {
		return list.getDatabases();
	}

	/**
	 * Reloads the owning list and returns the entry whose global id matches this book's. It
	 * returns null when the book is no longer in the database.
	 */
	public Diarybook reload() {
		list.reloadList();
		return list.getDiarybook(globalId);
	}

	/**
	 * Asks for at most one page, ordered by last_date descending, so the result is the most
	 * recently edited page, or null if the book has none.
	 */
	public Diarypage getLastEditPage() {
		ArrayList<Diarypage> ret = getDiarypages("last_date desc", 1);
		return ret.size() > 0 ? ret.get(0) : null;
	}

	public ArrayList<Diarypage> getDiarypages(String order, int limit) {
		ArrayList<Diarypage> ret = list.getDatabases().getDiarypages(list, "diarybookid=?", new String[] { getGlobalId() }, order, limit);
		return ret;
	}

	private StockCover cover;
	public StockCover getStockCover() {
		// Looks the cover up lazily, once. If the id matches no stock cover, coverid is cleared,
		// so later calls return null without another lookup and getCoverId also returns null.
		if(cover == null && coverid != null) {
			cover = StockCover.getInstance(coverid);
			if(cover == null)
				coverid = null;
		}
		return cover;
	}

	public Bitmap getCoverBitmap(Context context) throws FileNotFoundException {
		Bitmap bitmap = null;
		// getStockCover fills the cover field, so reading the field directly here is valid only
		// after that call.
		if (getStockCover() != null)
			bitmap = cover.getBitmap(context, null, true);
		return bitmap;
	}

	private String pagebgid;
	public String getPagebgId() {
		return pagebgid;
	}
	private StockPageBg pagebg;
	public StockPageBg getPagebg() {
		// Same lazy lookup as the cover: an id with no match is cleared, so getPagebgId then
		// returns null.
		if(pagebg == null && pagebgid != null) {
			pagebg = StockPageBg.getInstance(pagebgid);
			if(pagebg == null)
				pagebgid = null;
		}
		return pagebg;
	}
	public Bitmap getPagebgBackBitmap(Context context) throws FileNotFoundException {
		return getPagebgBitmap(context, "_back");
	}
	public Bitmap getPagebgForeBitmap(Context context) throws FileNotFoundException {
		return getPagebgBitmap(context, "_fore");
	}
	/**
	 * The suffix picks which layer of the page background is loaded. It returns null when this
	 * book has no valid background.
	 */
	private Bitmap getPagebgBitmap(Context context, String suffix) throws FileNotFoundException {
		Bitmap bitmap = null;
		if (getPagebg() != null)
			bitmap = pagebg.getBitmap(context, suffix);
		return bitmap;
	}

	private String globalId;
	public String getGlobalId() {
		return globalId;
	}

	private String title;
	public String getTitle() {
		return title;
	}

	private int pages;
	public int getPages() {
		return pages;
	}

	private Date startDate;
	public Date getStartDate() {
		return startDate;
	}
	public String getStartDateString(Context context) {
		return context.getResources().getString(R.string.sDefaultDateFormat, startDate);
	}

	private Date lastDate;
	public Date getLastDate() {
		return lastDate;
	}
	public String getLastDateString(Context context) {
		return context.getResources().getString(R.string.sDefaultDateFormat, lastDate);
	}

	private String md5Password;
	public String getPassword() {
		return md5Password;
	}

	private ArrayList<Friend> friends;
	/**
	 * Joins names in list order. If limit is positive and smaller than the friend count, only that
	 * many are joined and " etc..." is appended. For example, friends A, B, C with ", " and limit
	 * 2 give "A, B etc...". With no friends it returns null, which the row adapter treats as "no
	 * friends".
	 */
	public String getFriendNames(String delimiter, int limit) {
		int count = friends.size();
		String ret = null;
		if (limit > 0 && count > limit)
			count = limit;
		for (int i = 0; i < count; i++) {
			if (ret == null)
				ret = friends.get(i).name;
			else
				ret += delimiter + friends.get(i).name;
		}
		if (limit > 0 && friends.size() > limit)
			ret += " etc...";
		return ret;
	}
	public String getFriendNames(String delimiter) {
		return getFriendNames(delimiter, -1);
	}
	public String getFriendNames() {
		return getFriendNames(", ", -1);
	}
	public ArrayList<Friend> getFriends() {
		return friends;
	}

	@Override
	public String toString() {
		return title;
	}

	public void setFriends(ArrayList<Friend> friends) {
		this.friends = friends;
	}
	/**
	 * Writes this book's fields to the database, then reloads the list so its last_date ordering
	 * matches the stored data.
	 */
	public void updateDiarybook() {
		list.getDatabases().updateDiarybook(list.getApplication(), this);
		list.reloadList();
	}
	public void updateDiarybookForImport() {
		list.getDatabases().updateDiarybookForImport(list.getApplication(), this);
		list.reloadList();
	}
	/**
	 * Page data directories are found through a database query, so they must be deleted before the
	 * book's rows are removed; reversing the order would leave the directories behind.
	 */
	public void deleteDiarybook() {
		for (Diarypage page : getDiarypages(null, -1))
			Utils.deleteDir(page.getDatadir());
		list.getDatabases().deleteDiarybook(this);
		list.reloadList();
	}

	public void setTitle(String title) {
		this.title = title;
	}
	public void setGlobalId(String globalId) {
		this.globalId = globalId;
	}
	public void setPages(int pages) {
		this.pages = pages;
	}
	public void setStartDate(Date startDate) {
		// Stores a copy, so later changes to the caller's Date do not change this book. The
		// getters, however, return the stored object itself.
		this.startDate = (Date) startDate.clone();
	}
	public void setLastDate(Date lastDate) {
		this.lastDate = (Date) lastDate.clone();
	}
	public void setCoverid(String coverid) {
		this.coverid = coverid;
	}
	public void setPagebgid(String pagebgid) {
		this.pagebgid = pagebgid;
	}
	/**
	 * Null means no password and an empty string is kept as is. Any other value is stored as an
	 * MD5 hex digest and never in plain text. Use setMD5Password for values that are already
	 * hashed.
	 */
	public void setPassword(String password) {
		if (password == null)
			md5Password = null;
		else if ("".equals(password))
			md5Password = "";
		else
			md5Password = Utils.getMD5SumHex(password);
	}
	public void setMD5Password(String md5password) {
		this.md5Password = md5password;
	}
	public void addFriend(Friend friends) {
		this.friends.add(friends);
	}
	public void addFriend(String globalId, String name, String mailaddr, Date registed) {
		addFriend(new Friend(globalId, name, mailaddr, registed));
	}

	/**
	 * New books start with the current time for both dates and with default background and cover
	 * ids, and have no title, global id or password.
	 */
	public Diarybook(List list) {
		this.list = list;
		friends = new ArrayList<Diarybook.Friend>();
		startDate = new Date();
		lastDate = new Date();
		pagebgid = "0000000000000000_0000000000000000_0000000000000000__40000010";
		coverid = "0000000000000000_0000000000000000_0000000000000000__30000010";
	}

	/**
	 * An ArrayList of every book, kept in the order returned by the database query.
	 */
	public static class List extends ArrayList<Diarybook> {
		private CoDiaryApplication application;

		public CoDiaryApplication getApplication() {
			return application;
		}

		public Databases getDatabases() {
			return application.database;
		}

		/**
		 * Loads from the database at once, so app.database must be ready before a list is created.
		 */
		public List(CoDiaryApplication app) {
			application = app;
			reloadList();
		}

		/**
		 * Builds the new contents before clearing, so if the query throws, the old entries stay in
		 * place.
		 */
		public void reloadList() {
			ArrayList<Diarybook> newlist = application.database.getDiarybooks(null, null, "last_date desc", this);
			clear();
			addAll(newlist);
		}

		/**
		 * Linear scan comparing global ids; returns null when none match.
		 */
		public Diarybook getDiarybook(String globalId) {
			for (Diarybook diarybook : this) {
				if (diarybook.getGlobalId().equals(globalId))
					return diarybook;
			}
			return null;
		}

		/**
		 * Lists friends across all books using a distinct query. A row whose registed date fails
		 * to parse is skipped silently, so the result can be shorter than the cursor.
		 */
		public ArrayList<Friend> getAllFriends() {
			Cursor cur = application.database.queryDistinctFriends(null, null, null);
			ArrayList<Friend> ret = new ArrayList<Friend>();
			if (cur.moveToFirst()) {
				int c0 = cur.getColumnIndex("globalid");
				int c1 = cur.getColumnIndex("name");
				int c2 = cur.getColumnIndex("mailaddr");
				int c3 = cur.getColumnIndex("registed");
				do {
					try {
						ret.add(new Friend(cur.getString(c0), cur.getString(c1), cur.getString(c2), Databases.sqlDateFormat.parse(cur.getString(c3))));
					} catch (ParseException e) {
					}
				} while (cur.moveToNext());
			}
			cur.close();
			return ret;
		}

		public DiarybookAdapter getDiarybookAdapter(Activity activity, View.OnClickListener listener) {
			DiarybookAdapter adapter = new DiarybookAdapter(activity, listener, this);
			return adapter;
		}

		/**
		 * Looks a page up by its own global id across all books; returns null if none exists.
		 */
		public Diarypage getDiarypage(String id) {
			ArrayList<Diarypage> pages = application.database.getDiarypages(this, "globalid=?", new String[] { id }, null, 1);
			return pages.isEmpty() ? null : pages.get(0);
		}
	}

	static class DiarybookAdapter extends ArrayAdapter<Diarybook> {
		private LayoutInflater inflater;
		private ArrayList<Diarybook> list;
		private Context context;
		private OnClickListener listener;

		public DiarybookAdapter(Activity activity, OnClickListener lisntener, ArrayList<Diarybook> list) {
			super(activity, R.layout.diarybook_row, list);
			this.context = activity;
			this.listener = lisntener;
			inflater = activity.getLayoutInflater();
			this.list = list;
		}

		public OnClickListener getOnClickListener()
		{
			return listener;
		}

		@Override
		public View getView(final int position, View convertView, final ViewGroup parent) {
			final Diarybook diarybook = list.get(position);
			View resultView;
			// A recycled row is reused as is, and every field below is set again, so no value from
			// the previous book is left showing.
			if (convertView != null)
				resultView = convertView;
			else
				resultView = inflater.inflate(R.layout.diarybook_row, null);

			final ImageView coverImg = (ImageView) resultView.findViewById(R.id.cover);
			final ImageView lockKey = (ImageView) resultView.findViewById(R.id.lockKey);
			final TextView title = (TextView) resultView.findViewById(R.id.title);
			final TextView friends = (TextView) resultView.findViewById(R.id.friends);
			final TextView pages = (TextView) resultView.findViewById(R.id.pages);
			final TextView lastDate = (TextView) resultView.findViewById(R.id.last_date);
			final View buttonSetting = resultView.findViewById(R.id.button_setting);
			final View buttonNewpage = resultView.findViewById(R.id.button_newpage);
			final View buttonPhotobook = resultView.findViewById(R.id.button_photobook);

			try {
				Bitmap cover = diarybook.getCoverBitmap(context);
				if(cover != null)
					coverImg.setImageBitmap(cover);
				else
					coverImg.setImageBitmap(Diarybook.getDefaultCoverBitmap(context));
			} catch (FileNotFoundException e) {
			}
			String friendNames = diarybook.getFriendNames();
			if (friendNames != null) {
				friends.setText(friendNames);
				friends.setTextColor(context.getResources().getColor(R.color.cDiarybookListHasFriends));
			} else {
				friends.setText(R.string.sDiarybookListNoFriends);
				friends.setTextColor(context.getResources().getColor(R.color.cDiarybookListNoFriends));
			}
			title.setText(diarybook.getTitle());
			pages.setText(Integer.toString(diarybook.getPages()));
			lastDate.setText(diarybook.getLastDateString(context));
			// Each clickable view carries the book as its tag, so click handlers can find the book
			// without the position.
			resultView.setTag(diarybook);
			buttonSetting.setTag(diarybook);
			buttonNewpage.setTag(diarybook);
			// The photobook button is optional and is absent from some row layouts, so it is
			// null-checked both here and when its listener is set.
			if(buttonPhotobook != null)
				buttonPhotobook.setTag(diarybook);

			// Any non-null password shows the lock, including an empty string.
			lockKey.setVisibility(diarybook.getPassword() != null ? View.VISIBLE : View.INVISIBLE);

			if(buttonPhotobook != null)
				buttonPhotobook.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						((ListView)parent).performItemClick(v, position, 3);
					}
				});
			buttonNewpage.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					((ListView)parent).performItemClick(v, position, 2);
				}
			});
			buttonSetting.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					((ListView)parent).performItemClick(v, position, 1);
				}
			});
			resultView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					((ListView)parent).performItemClick(v, position, 0);
				}
			});
			final View rowView = resultView;
			// A tap on the cover is handled exactly like a tap on the row, which gives item id 0.
			coverImg.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					rowView.performClick();
				}
			});
			return resultView;
		}
	}

	/**
	 * A person shared with a book. Empty name and mail strings are stored as null, so callers test
	 * for null only.
	 */
	static class Friend implements Serializable {
		private static final long serialVersionUID = -3482389427123281024L;

		private String globalId;
		public String getGlobalId() {
			return globalId;
		}

		private String name;
		public String getName() {
			return name;
		}

		private String mailaddr;
		public String getMailaddr() {
			return mailaddr;
		}

		private Date registed;
		public Date getRegisted() {
			return registed;
		}

		@Override
		public Friend clone() {
			// Copies the fields, but the registed Date object is shared with the original.
			return new Friend(globalId, name, mailaddr, registed);
		}

		@Override
		public String toString() {
			return name == null ? "" : name;
		}

		public Friend(String globalId, String name, String mailaddr, Date registed) {
			this.globalId = globalId;
			if ("".equals(name))
				this.name = null;
			else
				this.name = name;
			if ("".equals(mailaddr))
				this.mailaddr = null;
			else
				this.mailaddr = mailaddr;
			this.registed = registed;
		}

		public Friend(String globalId, String name, String mailaddr) {
			this(globalId, name, mailaddr, new Date());
		}

		public void setName(String name) {
			if ("".equals(name))
				this.name = null;
			else
				this.name = name;
		}

		public void setMailaddr(String mailaddr) {
			if ("".equals(mailaddr))
				this.mailaddr = null;
			else {
				// Changing an existing non-empty address to a different one resets globalId to an
				// empty string. Setting an address for the first time keeps the id.
				if (mailaddr != null && !mailaddr.equals(this.mailaddr))
					if (this.mailaddr != null && !"".equals(this.mailaddr))
						globalId = "";
				this.mailaddr = mailaddr;
			}
		}

		/**
		 * src is skipped by identity, not by equals, so an edited friend can keep its own name.
		 * Null entries in the list are ignored.
		 */
		public static boolean checkName(ArrayList<Friend> friendsList, String name, Friend src) {
			// true if a friend other than src already has this name
			if (name == null)
				return false;
			for (Friend f : friendsList) {
				if (f == null)
					continue;
				if (f == src)
					continue;
				if (name.equals(f.getName()))
					return true;
			}
			return false;
		}

		/**
		 * Same rules as checkName, applied to mail addresses; a null address never counts as a
		 * duplicate.
		 */
		public static boolean checkMailAddr(ArrayList<Friend> friendsList, String mail, Friend src) {
			// true if a friend other than src already has this mail address
			if (mail == null)
				return false;
			for (Friend f : friendsList) {
				if (f == null)
					continue;
				if (f == src)
					continue;
				if (mail.equals(f.getMailaddr()))
					return true;
			}
			return false;
		}
	}

	static class FriendsListAdapter extends ArrayAdapter<Friend> {
		private Activity activity;
		private LayoutInflater mInflater;
		private ArrayList<Friend> friendsList;

		public FriendsListAdapter(Activity activity, ArrayList<Friend> objects) {
			// Passes resource id 0 because getView inflates its own row layout.
			super(activity.getApplication(), 0, objects);
			this.mInflater = activity.getLayoutInflater();
			friendsList = objects;
			this.activity = activity;
		}

		// convertView(行に相当するView)がnullだった場合の初期化を実装しないと落ちる。
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View resultView;
			if (convertView == null)
				resultView = mInflater.inflate(R.layout.friends_list_row, null);
			else
				resultView = convertView;

			// データ表示
			Friend friend = friendsList.get(position);
			if (friend != null) {
				TextView friendName = (TextView) resultView.findViewById(R.id.name);
				TextView friendMail = (TextView) resultView.findViewById(R.id.mailaddr);
				friendName.setText(friend.getName());
				friendMail.setText(friend.getMailaddr());
				View v;
				v = resultView.findViewById(R.id.friendsList_row_editButton);
				v.setTag(friend);
				// Both buttons use the activity as their listener and carry the friend as their
				// tag, so the activity must implement OnClickListener or this cast fails.
				v.setOnClickListener((OnClickListener) activity);
				v = resultView.findViewById(R.id.friendsList_row_deleteButton);
				v.setTag(friend);
				v.setOnClickListener((OnClickListener) activity);
			}
			return resultView;
		}
	}
}
