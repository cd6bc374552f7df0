/*
 * Models one scrapbook page: an ordered list of page items whose list order is the drawing order,
 * a history of writers, an optional location and a per-page data directory. Static readers build a
 * page or book header from XML, and loadData then fills the item list from diarypage.xml. Editing
 * goes through selection and reordering methods that keep the overlap and underlap neighbours of
 * the selected item up to date. Drawing layers the background (or thumbnail in overflow mode), the
 * items, the foreground and the selector. saveData records history, updates the database and
 * writes XML, while the export methods zip the data directory or save the thumbnail as an image.
 */
package jp.co.velbemex.android.scrapbook;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.util.Xml;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.ref.SoftReference;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.zip.DataFormatException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import jp.co.velbemex.android.scrapbook.pageitem.ItemBalloon;
import jp.co.velbemex.android.scrapbook.pageitem.ItemImage;
import jp.co.velbemex.android.scrapbook.pageitem.ItemRibbon;
import jp.co.velbemex.android.scrapbook.pageitem.ItemSeal;
import jp.co.velbemex.android.scrapbook.pageitem.PageItem;
import jp.co.alnevo.debug.Dbg;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class Diarypage implements Constants {
    /**
     * Entries are kept in append order, and the last entry is read as the latest edit by
     * getLastModifierName, getLastModifierId and getLastModified; saveData appends to it.
     */
    private ArrayList<_history> history = null;
    /**
     * Index 0 is drawn first and so lies at the bottom; checkItemPosition scans from the end so
     * the topmost hit wins.
     */
    private PageItems items = null;
    /**
     * The selected item; overlapSelected is the nearest intersecting item above it and
     * underlapSelected the nearest below, both recomputed by checkOverlapForSelected.
     */
    private PageItem selectedItem = null;
    private PageItem overlapSelected = null;
    private PageItem underlapSelected = null;
    /**
     * Cached background and foreground drawables, built lazily by getPagebgBack and getPagebgFore
     * and released by destroy and recycleCache.
     */
    private BitmapDrawable pagebgBack = null;
    private BitmapDrawable pagebgFore = null;
    /**
     * The cached flags are separate from the drawables so a page with no foreground bitmap
     * (pagebgFore null) is not searched for again on every draw.
     */
    private boolean pagebgBackCached = false;
    private boolean pagebgForeCached = false;
    /**
     * Held softly so the garbage collector can reclaim the thumbnail under memory pressure;
     * getPageThumbnail reloads it from thumbnail.png when cleared.
     */
    private SoftReference<Bitmap> pageThumbnail = null;
    private File datadir = null;
    /**
     * True while items are not loaded for drawing: on construction, after destroy or recycleCache,
     * and after loadData with nodraw. draw does nothing while it is set, and getKeywords and
     * hasPicture reload items when it is set.
     */
    private boolean removed = true;
    /**
     * When set, draw paints the thumbnail instead of the background, and writePageData turns the
     * thumbnail into pagebg.png and clears the flag.
     */
    private boolean overFlowMode = false;

    private class PageItems extends ArrayList<PageItem> {
    }

    private String globalId;
    private Diarybook diarybook;
    private Location location;

    /**
     * One writer entry: the writer's id and name and the edit date; _id is -1 for entries built
     * from strings or added by saveData.
     */
    static class _history {
        long _id;
        String writerId;
        String writerName;
        Date date;

        _history(long _id, String writerId, String writerName, Date date) {
            this._id = _id;
            this.writerId = writerId;
            this.writerName = writerName;
            this.date = date;
        }

        /**
         * Parses the date with Databases.sqlDateFormat, so a date in another format raises
         * ParseException.
         */
        _history(String writerId, String writerName, String date) throws ParseException {
            this(-1, writerId, writerName, Databases.sqlDateFormat.parse(date));
        }

        @Override
        public String toString() {
            return writerName;
        }
    }

    /**
     * Path is the "diarypage" local storage directory plus globalId; with nodir the path is only
     * computed, which isWithinDiarypageDir relies on to check ids without creating folders.
     */
    public static File getDiarypageDatadir(CoDiaryApplication app, String globalId, boolean nodir) {
        File datadir = new File(app.getLocalStragePath("diarypage"), globalId);
        if (!nodir) {
            datadir.mkdirs();
        }
        return datadir;
    }

    /**
     * Shared 4096-byte copy buffer used by extractZipFile for every entry.
     */
    static byte[] buff = new byte[4096];

    /**
     * Streams the zip behind a content URI and writes each entry to a file under dst, creating
     * parent directories as needed; each entry's stream is closed before moving on, and the zip
     * stream is closed in finally even when an entry fails.
     */
    public static void extractZipFile(Context context, Uri src, File dst)
            throws IOException, IllegalStateException, DataFormatException {
        ZipInputStream zis = null;
        BufferedOutputStream os;
        try {
            zis = new ZipInputStream(context.getContentResolver().openInputStream(src));
            // The trailing separator makes the prefix test exact: with dst /a/x, a sibling path
            // /a/xy/f would pass a plain "/a/x" prefix but fails "/a/x/".
            String dstPath = dst.getCanonicalPath() + File.separator;
            ZipEntry ze;
            while ((ze = zis.getNextEntry()) != null) {
                String name = ze.getName();
                File out = new File(dst, name);
                // skip entries that would be written outside the destination directory
                if (!out.getCanonicalPath().startsWith(dstPath)) {
                    zis.closeEntry();
                    continue;
                }
                out.getParentFile().mkdirs();
                int cnt;
                os = new BufferedOutputStream(new FileOutputStream(out));
                while ((cnt = zis.read(buff)) != -1) {
                    os.write(buff, 0, cnt);
                }
                os.close();
                zis.closeEntry();
            }
        } finally {
            if (zis != null)
                zis.close();
            // Requests a collection after extraction; the buffered streams and bitmaps elsewhere
            // in the app compete for the same heap.
            System.gc();
        }
    }

    /**
     * Builds one _history per row returned by Databases.queryHistory, reading the writerid,
     * writername and editdate columns; a row whose editdate does not parse is skipped, and the
     * cursor is closed before returning.
     */
    public static ArrayList<_history> getAllOwners(Databases db) {
        ArrayList<_history> ret = new ArrayList<_history>();
        Cursor cur = db.queryHistory(null, null, "writerid", 0, "writerid");
        String ownerid;
        String ownername;
        String owneredit;
        if (cur.moveToFirst()) {
            final int cColOwnerId = cur.getColumnIndex("writerid");
            final int cColOwnerName = cur.getColumnIndex("writername");
            final int cColOwnerEdit = cur.getColumnIndex("editdate");
            do {
                ownerid = cur.getString(cColOwnerId);
                ownername = cur.getString(cColOwnerName);
                owneredit = cur.getString(cColOwnerEdit);
                try {
                    ret.add(new _history(ownerid, ownername, owneredit));
                } catch (ParseException e) {
                }
            } while (cur.moveToNext());
        }
        cur.close();
        return ret;
    }

    /**
     * Same as the five-argument form with no id overrides.
     */
    public static Diarypage readDiarypageData(Diarybook.List list, InputStream src, boolean nodir) {
        return readDiarypageData(list, src, nodir, null, null);
    }

    /**
     * Reads only the page header: DiaryPage ids, History entries and Location; item tags are
     * passed over. Non-null newBookId or newPageId replace the parsed ids after parsing. Returns
     * null on any parse or I/O error or when the page id would resolve outside the diarypage
     * directory. A null page id makes the constructor assign a fresh one.
     */
    public static Diarypage readDiarypageData(Diarybook.List list, InputStream src, boolean nodir, String newBookId, String newPageId) {
        try {
            InputStreamReader is = new InputStreamReader(src);
            XmlPullParser parser = Xml.newPullParser();

            parser.setInput(is);
            int eventType = parser.getEventType();
            String pageid = null;
            String bookid = null;
            ArrayList<_history> histries = new ArrayList<_history>();
            Location loc = null;
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    String tag = parser.getName();
                    if ("DiaryPage".equals(tag)) {
                        int l = parser.getAttributeCount();
                        for (int i = 0; i < l; i++) {
                            String key = parser.getAttributeName(i);
                            String value = parser.getAttributeValue(i);
                            if ("diaryBookId".equals(key)) {
                                bookid = value;
                            } else if ("diaryPageId".equals(key)) {
                                pageid = value;
                            }
                        }
                    } else if ("History".equals(tag)) {
                        String id = null;
                        String name = null;
                        String date = null;
                        int l = parser.getAttributeCount();
                        for (int i = 0; i < l; i++) {
                            String key = parser.getAttributeName(i);
                            String value = parser.getAttributeValue(i);
                            if ("writer".equals(key)) {
                                id = value;
                            } else if ("name".equals(key)) {
                                name = value;
                            } else if ("date".equals(key)) {
                                date = value;
                            }
                        }
                        // A date that fails to parse throws ParseException, which ends the whole
                        // read with null rather than skipping this entry.
                        histries.add(new _history(id, name, date));
                    } else if ("Location".equals(tag)) {
                        // Location is created with a null provider; a missing latitude or
                        // longitude attribute keeps Location's default of 0.0.
                        loc = new Location((String) null);
                        int l = parser.getAttributeCount();
                        for (int i = 0; i < l; i++) {
                            String key = parser.getAttributeName(i);
                            String value = parser.getAttributeValue(i);
                            if ("latitude".equals(key)) {
                                loc.setLatitude(Double.valueOf(value));
                            } else if ("longitude".equals(key)) {
                                loc.setLongitude(Double.valueOf(value));
                            }
                        }
                    }
                }
                eventType = parser.next();
            }
            if (newBookId != null) {
                bookid = newBookId;
            }
            if (newPageId != null) {
                pageid = newPageId;
            }
            // The id becomes a directory name, so an id such as "../other" is rejected here before
            // any directory is created for it.
            if (pageid != null && !isWithinDiarypageDir(list.getApplication(), pageid)) {
                Log.e("XML", "invalid diaryPageId: " + pageid);
                return null;
            }

            // When the book id is unknown, the page is built from the application alone and its
            // diarybook stays null.
            Diarybook book = list.getDiarybook(bookid);
            return (book != null
                    ? new Diarypage(pageid, book, histries, loc, nodir)
                    : new Diarypage(pageid, list.getApplication(), histries, loc, nodir));
        } catch (ParseException e) {
            Log.e("XML", e.toString());
        } catch (XmlPullParserException e) {
            Log.e("XML", e.toString());
        } catch (FileNotFoundException e) {
            Log.e("XML", e.toString());
        } catch (IOException e) {
            Log.e("XML", e.toString());
        }
        return null;
    }

    /**
     * The base is the diarypage directory itself ("." canonicalises away) plus a separator; for id
     * "abc" the candidate ends in diarypage/abc and passes, while ".." resolves to the parent and
     * "." resolves to the base without the trailing separator, so both fail.
     */
    private static boolean isWithinDiarypageDir(CoDiaryApplication app, String id) throws IOException {
        String base = getDiarypageDatadir(app, ".", true).getCanonicalPath() + File.separator;
        return getDiarypageDatadir(app, id, true).getCanonicalPath().startsWith(base);
    }

    /**
     * Fills a new Diarybook from the DiaryBook attributes and adds one Friend per Owner tag;
     * missing Owner attributes stay null. Any parse or I/O error discards the partly built book
     * and returns null.
     */
    public static Diarybook readDiarybookData(Diarybook.List list, InputStream iis) {
        Diarybook book = new Diarybook(list);
        try {
            InputStreamReader is = new InputStreamReader(iis);
            XmlPullParser parser = Xml.newPullParser();

            parser.setInput(is);
            int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    String tag = parser.getName();
                    if ("DiaryBook".equals(tag)) {
                        int l = parser.getAttributeCount();
                        for (int i = 0; i < l; i++) {
                            String key = parser.getAttributeName(i);
                            if ("diaryBookId".equals(key)) {
                                book.setGlobalId(parser.getAttributeValue(i));
                            } else if ("title".equals(key)) {
                                book.setTitle(parser.getAttributeValue(i));
                            } else if ("pagebgid".equals(key)) {
                                book.setPagebgid(parser.getAttributeValue(i));
                            } else if ("coverid".equals(key)) {
                                book.setCoverid(parser.getAttributeValue(i));
                            } else if ("passwd".equals(key)) {
                                book.setMD5Password(parser.getAttributeValue(i));
                            }
                        }
                    } else if ("Owner".equals(tag)) {
                        String globalid = null;
                        String name = null;
                        String mailaddr = null;
                        int l = parser.getAttributeCount();
                        for (int i = 0; i < l; i++) {
                            String key = parser.getAttributeName(i);
                            if ("globalid".equals(key)) {
                                globalid = parser.getAttributeValue(i);
                            } else if ("name".equals(key)) {
                                name = parser.getAttributeValue(i);
                            } else if ("mailaddr".equals(key)) {
                                mailaddr = parser.getAttributeValue(i);
                            }
                        }
                        book.addFriend(new Diarybook.Friend(globalid, name, mailaddr));
                    }
                }
                eventType = parser.next();
            }
        } catch (XmlPullParserException | IOException e) {
            book = null;
        }
        return book;
    }

    /**
     * Creates a page with a fresh id; when the book names a stock page background that exists, its
     * bitmaps are copied into the page directory as pagebg.png and pagefg.png, which getPagebgBack
     * and getPagebgFore then find before falling back to the stock images.
     */
    public static Diarypage getEmptyDiarypage(Diarybook book) {
        Diarypage page = getEmptyDiarypage(book, null);
        if (book != null) {
            String pagebgid = book.getPagebgId();
            if (pagebgid != null) {
                StockPageBg pagebg = StockPageBg.getInstance(pagebgid);
                if (pagebg != null) {
                    pagebg.copyBitmap(book.getApplication(), page.getDatadir(),
                            "pagebg.png", "pagefg.png");
                }
            }
        }
        return page;
    }

    /**
     * Clearing removed lets draw render the new page even though loadData has not run.
     */
    public static Diarypage getEmptyDiarypage(Diarybook book, String pageid) {
        Diarypage page = new Diarypage(pageid, book);
        page.removed = false;
        return page;
    }

    /**
     * A null globalid draws a fresh id from the application; the data directory is created unless
     * nodir is set.
     */
    public Diarypage(String globalid, CoDiaryApplication app, ArrayList<_history> histries, Location loc, boolean nodir) {
        this.globalId = (globalid == null ? app.nextGlobalId() : globalid);
        this.items = new PageItems();
        this.history = histries;
        this.location = loc;
        datadir = getDiarypageDatadir(app, this.globalId, nodir);
        overFlowMode = false;
    }

    public Diarypage(String globalid, Diarybook book) {
        this(globalid, book, new ArrayList<_history>(), null, false);
    }

    public Diarypage(String globalid, Diarybook book, Location loc) {
        this(globalid, book, new ArrayList<_history>(), loc, false);
    }

    /**
     * diarybook is set after delegation because this() must come first; every other field is set
     * by the delegated constructor.
     */
    public Diarypage(String globalid, Diarybook book, ArrayList<_history> histries, Location loc, boolean nodir) {
        this(globalid, book.getApplication(), histries, loc, nodir);
        this.diarybook = book;
    }

    public void addHistory(long _id, String writerid, String writername, Date date) {
        history.add(new _history(_id, writerid, writername, date));
    }

    ArrayList<_history> getHistory() {
        return history;
    }

    /**
     * Stores the location, updates the database row and rewrites diarypage.xml; a write error is
     * ignored. Because this goes through writePageData, it also deletes orphaned item files and
     * the temp save.
     */
    public void setLocation(Location loc) {
        location = loc;
        this.diarybook.getDatabases().addDiarypage(this);
        try {
            writePageData();
        } catch (IOException e) {
        }
    }

    /**
     * initCallback runs before the add, so an item whose initCallback throws IOException never
     * enters the list and the caller gets null. A new item is appended and so drawn on top.
     */
    public PageItem addPageItem(PageItem item) {
        if (item != null) {
            try {
                item.initCallback(this);
                items.add(item);
            } catch (IOException e) {
                item = null;
            }
        }
        return item;
    }

    /**
     * Moves src up to after's position, shifting the items between down by one: [A,B,C,D] with src
     * A and after C becomes [B,C,A,D]. Nothing moves unless both are in the list and src is below
     * after; neighbours are recomputed in every case.
     */
    public void upPageItem(PageItem src, PageItem after) {
        int srcIndex = items.indexOf(src);
        int afterIndex = items.indexOf(after);
        if ((srcIndex >= 0) && (afterIndex >= 0) && (srcIndex < afterIndex)) {
            for (int i = srcIndex; i < afterIndex; i++) {
                items.set(i, items.get(i + 1));
            }
            items.set(afterIndex, src);
        }
        checkOverlapForSelected();
    }

    /**
     * Lifts the selected item just above the nearest item above it that it intersects; no-op
     * without a selection or overlapping neighbour.
     */
    public void upPageItem() {
        if ((selectedItem != null) && (overlapSelected != null)) {
            upPageItem(selectedItem, overlapSelected);
        }
    }

    /**
     * Mirror of upPageItem: [A,B,C,D] with src D and before B becomes [A,D,B,C]; nothing moves
     * unless src is above before.
     */
    public void downPageItem(PageItem src, PageItem before) {
        int srcIndex = items.indexOf(src);
        int beforeIndex = items.indexOf(before);
        if ((srcIndex >= 0) && (beforeIndex >= 0) && (srcIndex > beforeIndex)) {
            for (int i = srcIndex; i > beforeIndex; i--) {
                items.set(i, items.get(i - 1));
            }
            items.set(beforeIndex, src);
        }
        checkOverlapForSelected();
    }

    /**
     * Drops the selected item just below the nearest intersecting item beneath it.
     */
    public void downPageItem() {
        if ((selectedItem != null) && (underlapSelected != null)) {
            downPageItem(selectedItem, underlapSelected);
        }
    }

    /**
     * Returns true only when a new selection is made. Selecting the current item returns false
     * with no change; null or an item not in the list clears the selection and returns false. The
     * finally block recomputes neighbours even on the true return.
     */
    public boolean selectItem(PageItem sel) {
        if (selectedItem != sel) {
            if (selectedItem != null) {
                selectedItem.unselect();
            }
            selectedItem = null;
            try {
                if ((sel != null) && (items.indexOf(sel) >= 0)) {
                    selectedItem = sel;
                    sel.select();
                    return true;
                }
            } finally {
                checkOverlapForSelected();
            }
        }
        return false;
    }

    /**
     * Searches outward from the selected index: downward for the first intersecting item
     * (underlap) and upward for the first intersecting item (overlap). For [A,B,S,C,D] where S
     * intersects only A and D, underlap is A and overlap is D.
     */
    public void checkOverlapForSelected() {
        overlapSelected = null;
        underlapSelected = null;
        if (selectedItem != null) {
            int index = items.indexOf(selectedItem);
            if (index >= 0) {
                if (index > 0) {
                    for (int i = index - 1; i >= 0; i--) {
                        PageItem item = items.get(i);
                        if (selectedItem.intersects(item)) {
                            underlapSelected = item;
                            break;
                        }
                    }
                }
                if (index < items.size() - 1) {
                    for (int i = index + 1, l = items.size(); i < l; i++) {
                        PageItem item = items.get(i);
                        if (selectedItem.intersects(item)) {
                            overlapSelected = item;
                            break;
                        }
                    }
                }
            }
        }
    }

    public PageItem getOverlapSelected() {
        return overlapSelected;
    }

    public PageItem getUnderlapSelected() {
        return underlapSelected;
    }

    /**
     * Expects a current selection; returns whether the item was in the list, and the item is
     * destroyed either way.
     */
    public boolean deleteSelectedItem() {
        boolean ret = items.remove(selectedItem);
        selectedItem.destroy();
        selectedItem = null;
        checkOverlapForSelected();
        return ret;
    }

    /**
     * Scans from the top of the stack so the topmost item under the point is returned; null when
     * none reports a hit.
     */
    public PageItem checkItemPosition(float x, float y) {
        for (int i = items.size() - 1; i >= 0; i--) {
            PageItem item = items.get(i);
            if (item.checkSelect(x, y)) {
                return item;
            }
        }
        return null;
    }

    public Diarybook getDiarybook() {
        return diarybook;
    }

    public String getTitle() {
        return this.diarybook.getTitle();
    }

    /**
     * Replaces the held book with whatever reload returns.
     */
    public void reloadBook() {
        this.diarybook = this.diarybook.reload();
    }

    /**
     * The last history entry's writer name, or null when there is no history; the two methods
     * below follow the same rule.
     */
    public String getLastModifierName() {
        return (history.size() > 0 ? history.get(history.size() - 1).writerName : null);
    }

    public String getLastModifierId() {
        return (history.size() > 0 ? history.get(history.size() - 1).writerId : null);
    }

    public Date getLastModified() {
        return (history.size() > 0 ? history.get(history.size() - 1).date : null);
    }

    public String getGlobalId() {
        return globalId;
    }

    public File getDatadir() {
        return datadir;
    }

    /**
     * Unlike getDatadir(), creates the named subdirectory before returning it.
     */
    public File getDatadir(String path) {
        File d = new File(datadir, path);
        d.mkdirs();
        return d;
    }

    public PageItem getSelectedItem() {
        return selectedItem;
    }

    /**
     * Returns null rather than a File when thumbnail.png is missing, so callers test for null
     * instead of calling exists.
     */
    public static File getThumbnailFile(File datadir) {
        File ret = new File(datadir, "thumbnail.png");
        if (!ret.exists()) {
            ret = null;
        }
        return ret;
    }

    public File getThumbnailFile() {
        return getThumbnailFile(this.datadir);
    }

    public Location getLocation() {
        return location;
    }

    /**
     * Builds the Uri from a plain absolute path, so it carries no scheme; null when sound.3gp is
     * absent.
     */
    public Uri getSoundUri() {
        File file = new File(this.datadir, "sound.3gp");
        return (file.exists() ? Uri.parse(new File(this.datadir, "sound.3gp").getAbsolutePath()) : null);
    }

    public void setGlobalId(String id) {
        globalId = id;
    }

    public void setDiarybook(Diarybook book) {
        this.diarybook = book;
    }

    /**
     * Turning overflow on releases all items and bitmaps through destroy, then clears removed so
     * draw still shows the thumbnail; turning it off only clears the flag.
     */
    public void setOverflow(boolean overflow) {
        this.overFlowMode = overflow;
        if (overFlowMode) {
            this.destroy();
            removed = false;
        }
    }

    /**
     * Layers are painted in order: background or thumbnail, items in list order, foreground, then
     * the selector. An OutOfMemoryError while loading a background layer skips only that layer,
     * and the items are still drawn. Background and foreground are tiled to the canvas clip
     * bounds.
     */
    public void draw(Canvas canvas, Context context) {
        if (!removed) {
            try {
                if (overFlowMode) {
                    Bitmap thumb = getPageThumbnail();
                    if (thumb != null) {
                        Paint p = new Paint();
                        p.setAntiAlias(true);
                        p.setDither(true);
                        p.setFilterBitmap(true);
                        canvas.drawBitmap(thumb, 0, 0, p);
                    }
                } else {
                    BitmapDrawable back = getPagebgBack(context, false);
                    back.setBounds(canvas.getClipBounds());
                    back.draw(canvas);
                }
            } catch (OutOfMemoryError e) {
            }
            for (PageItem item : items) {
                item.draw(canvas);
            }
            try {
                BitmapDrawable fore = getPagebgFore(context, false);
                if (fore != null) {
                    fore.setBounds(canvas.getClipBounds());
                    fore.draw(canvas);
                }
            } catch (OutOfMemoryError e) {
            }
            if (selectedItem != null) {
                selectedItem.drawSelector(canvas);
            }
        }
    }

    /**
     * Deletes the database row and the whole data directory, then marks the page removed so draw
     * stops painting it.
     */
    public void removeData() {
        diarybook.getDatabases().deleteDiarypage(this);
        Utils.deleteDir(datadir);
        this.removed = true;
    }

    /**
     * Deletes the temp save and clears the two preferences that record which book and page own it.
     */
    public void removeTempData() {
        File f = new File(datadir, "tmp_diarypage.xml");
        f.delete();
        this.diarybook.getApplication().removePreference("PrefKey_TempSavedBookId");
        this.diarybook.getApplication().removePreference("PrefKey_TempSavedPageId");
    }

    /**
     * The history entry uses the application's global id and the user name preference, falling
     * back to the sUserNameUndefined string. It is appended before the database update and the XML
     * write so both see the new entry.
     */
    public void saveData() throws IOException {
        String writerid = this.diarybook.getApplication().getApplicationGlobalId();
        String writername = this.diarybook.getApplication()
                .getStringPreference("PrefKey_UserName",
                        this.diarybook.getApplication().resource.getString(R.string.sUserNameUndefined));
        addHistory(-1, writerid, writername, new Date());
        diarybook.getDatabases().addDiarypage(this);
        writePageData();
    }

    /**
     * In overflow mode the thumbnail is copied over pagebg.png so the flattened page becomes the
     * new background; a failed copy is ignored. The flag is cleared before writing, so the file
     * records overflow false. The temp save is removed only after the main file is written.
     */
    private void writePageData() throws IOException {
        if (overFlowMode) {
            File src = getThumbnailFile();
            File dst = new File(datadir, "pagebg.png");
            if (src != null) {
                try {
                    Utils.copyFile(src, dst);
                } catch (IOException e) {
                }
            }
            overFlowMode = false;
        }
        writePageData(new File(datadir, "diarypage.xml"), true);
        removeTempData();
    }

    /**
     * Writes the temp file without deleting item data files, then records the book and page ids in
     * preferences even when the write failed.
     */
    public void writeTempPageData() {
        try {
            writePageData(new File(datadir, "tmp_diarypage.xml"), false);
        } catch (IOException e) {
        }
        this.diarybook.getApplication().putPreference("PrefKey_TempSavedBookId", diarybook.getGlobalId());
        this.diarybook.getApplication().putPreference("PrefKey_TempSavedPageId", getGlobalId());
    }

    /**
     * When delete is true, data files of balloons, images, seals and ribbons whose id matches no
     * current item are deleted. Each item's id is removed from its type's list, and whatever is
     * left over is deleted. An IOException is traced and thrown on, so the file may be left partly
     * written.
     */
    private void writePageData(File file, boolean delete) throws IOException {
        try {
            FileOutputStream os = new FileOutputStream(file);
            XmlSerializer serial = Xml.newSerializer();
            serial.setOutput(os, "UTF-8");
            serial.startDocument("UTF-8", true);
            serial.startTag("", "DiaryPage");
            serial.attribute("", "diaryBookId", diarybook.getGlobalId());
            serial.attribute("", "xmlns", "http://scrapbook.example/schemas/diarypage");
            serial.attribute("", "diaryPageId", getGlobalId());
            // loadData reads this back, setting overflow only when the value equals STRING_TRUE.
            serial.attribute("", "overflow", Boolean.toString(overFlowMode));
            serial.startTag("", "Histories");
            for (_history h : history) {
                serial.startTag("", "History");
                serial.attribute("", "writer", h.writerId);
                serial.attribute("", "name", h.writerName);
                serial.attribute("", "date", Databases.sqlDateFormat.format(h.date));
                serial.endTag("", "History");
            }
            serial.endTag("", "Histories");
            if (getLocation() != null) {
                serial.startTag("", "Location");
                serial.attribute("", "latitude", Double.toString(getLocation().getLatitude()));
                serial.attribute("", "longitude", Double.toString(getLocation().getLongitude()));
                serial.endTag("", "Location");
            }
            // Saved as a list index, which loadData restores only while it is within the loaded
            // item count.
            PageItem item = getSelectedItem();
            if (item != null) {
                int index = items.indexOf(item);
                serial.startTag("", "SelectedItem");
                serial.attribute("", "index", Integer.toString(index));
                serial.endTag("", "SelectedItem");
            }
            // Ids of the data files currently on disk for each item type; ids still in a list
            // after the item loop belong to no item.
            ArrayList<String> balloons = ItemBalloon.getFileId(datadir);
            ArrayList<String> images = ItemImage.getFileId(datadir);
            ArrayList<String> seals = ItemSeal.getFileId(datadir);
            ArrayList<String> ribbons = ItemRibbon.getFileId(datadir);
            // Each item serialises its own element inside DiaryPage, in list order, so loadData
            // rebuilds the same stacking.
            for (PageItem item1 : items) {
                item1.writeXML(serial);
                if (delete) {
                    ArrayList<String> checks;
                    switch (item1.getType()) {
                        case BALLOON:
                            checks = balloons;
                            break;
                        case IMAGE:
                            checks = images;
                            break;
                        case SEAL:
                            checks = seals;
                            break;
                        case RIBBON:
                            checks = ribbons;
                            break;
                        default:
                            // Item types other than the four with data files have nothing to
                            // check.
                            continue;
                    }
                    // Removes every matching id, so duplicate entries for one item are all kept
                    // off the delete list.
                    Iterator<String> itr = checks.iterator();
                    while (itr.hasNext()) {
                        String s = itr.next();
                        if (s.equals(item1.getGlobalId())) {
                            itr.remove();
                        }
                    }
                }
            }
            if (delete) {
                for (String s : balloons) {
                    ItemBalloon.deleteDatafile(datadir, s);
                }
                for (String s : images) {
                    ItemImage.deleteDatafile(datadir, s);
                }
                for (String s : seals) {
                    ItemSeal.deleteDatafile(datadir, s);
                }
                for (String s : ribbons) {
                    ItemRibbon.deleteDatafile(datadir, s);
                }
            }
            serial.endTag("", "DiaryPage");
            // Pushes buffered serializer output to the stream before the file is closed.
            serial.flush();
            os.close();
        } catch (IOException e) {
            Dbg.trace(e.toString());
            throw e;
        }
    }

    /**
     * Returns the text of every balloon in stacking order. When items are not loaded they are read
     * without drawing; because loadData(true) leaves removed set, each such call rereads
     * diarypage.xml.
     */
    public ArrayList<String> getKeywords() {
        if (this.removed) {
            loadData(true);
        }
        ArrayList<String> ret = new ArrayList<String>();
        for (PageItem item : items) {
            if (item.getType() == PageItem.Type.BALLOON) {
                ret.add(((ItemBalloon) item).getText());
            }
        }
        return ret;
    }

    /**
     * True as soon as any image item is found; loads items the same way as getKeywords.
     */
    public boolean hasPicture() {
        if (this.removed) {
            loadData(true);
        }
        for (PageItem item : items) {
            if (item.getType() == PageItem.Type.IMAGE) {
                return true;
            }
        }
        return false;
    }

    public boolean hasSound() {
        File file = new File(this.datadir, "sound.3gp");
        return file.exists();
    }

    /**
     * Loads from the saved diarypage.xml; see the two-argument form.
     */
    public void loadData(boolean nodraw) {
        loadData(new File(datadir, "diarypage.xml"), nodraw);
    }

    /**
     * Does nothing when no temp save exists. The overflow flag is reset first and then taken from
     * the file if it carries one. The temp save is removed once read, even after a parse error.
     */
    public void loadTempData() {
        File file = new File(datadir, "tmp_diarypage.xml");
        if (file.exists()) {
            overFlowMode = false;
            loadData(file, false);
            removeTempData();
        }
    }

    /**
     * Any loaded items and bitmaps are released first. With nodraw, background bitmaps are not
     * loaded, items skip initCallback, and the selection is not restored.
     */
    public void loadData(File diarypage, boolean nodraw) {
        // Releasing first keeps a reload from appending to items already in the list.
        destroy();
        if (!nodraw) {
            // Preloads both layers with the application context so the first draw does not decode
            // them.
            getPagebgBack(this.diarybook.getApplication(), false);
            getPagebgFore(this.diarybook.getApplication(), false);
        }
        try {
            String selected = null;
            int selectedIndex = -1;
            InputStreamReader is = new InputStreamReader(new FileInputStream(diarypage));
            XmlPullParser parser = Xml.newPullParser();

            parser.setInput(is);
            int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    String tag = parser.getName();
                    if ("DiaryPage".equals(tag)) {
                        int l = parser.getAttributeCount();
                        for (int i = 0; i < l; i++) {
                            String key = parser.getAttributeName(i);
                            if ("overflow".equals(key)) {
                                // The break stops at the overflow attribute; other DiaryPage
                                // attributes are read by readDiarypageData, not here.
                                overFlowMode = STRING_TRUE.equals(parser.getAttributeValue(i));
                                break;
                            }
                        }
                    } else if ("SelectedItem".equals(tag)) {
                        int l = parser.getAttributeCount();
                        for (int i = 0; i < l; i++) {
                            String key = parser.getAttributeName(i);
                            // A globalid attribute ends the scan, and when present it is used for
                            // restoration in place of any index.
                            if ("globalid".equals(key)) {
                                selected = parser.getAttributeValue(i);
                                break;
                            } else if ("index".equals(key)) {
                                selectedIndex = Integer.valueOf(parser.getAttributeValue(i));
                            }
                        }
                    } else {
                        // Each factory reads its own attributes from the parser at the current
                        // tag; Histories, History, Location and unknown tags yield null and are
                        // skipped.
                        PageItem item = null;
                        if ("Balloon".equals(tag)) {
                            item = ItemBalloon.getInstance(diarybook.getApplication(), this, parser);
                        } else if ("Image".equals(tag)) {
                            item = ItemImage.getInstance(diarybook.getApplication(), this, parser);
                        } else if ("Seal".equals(tag)) {
                            item = ItemSeal.getInstance(diarybook.getApplication(), this, parser);
                        } else if ("Ribbon".equals(tag)) {
                            item = ItemRibbon.getInstance(diarybook.getApplication(), this, parser);
                        }
                        if (item != null) {
                            // With nodraw items bypass initCallback; otherwise addPageItem runs it
                            // and drops any item whose initCallback fails.
                            if (nodraw) {
                                items.add(item);
                            } else {
                                addPageItem(item);
                            }
                        }
                    }
                }
                eventType = parser.next();
            }
            is.close();
            // The page becomes drawable only when loaded for drawing; a nodraw load leaves it
            // marked removed.
            this.removed = nodraw;
            this.selectedItem = null;
            this.overlapSelected = null;
            this.underlapSelected = null;
            if (!nodraw) {
                if (selected != null) {
                    for (PageItem sel : items) {
                        if (selected.equals(sel.getGlobalId())) {
                            selectItem(sel);
                            checkOverlapForSelected();
                            break;
                        }
                    }
                } else if (selectedIndex >= 0 && selectedIndex < items.size()) {
                    PageItem item = items.get(selectedIndex);
                    selectItem(item);
                    checkOverlapForSelected();
                }
            }
        } catch (XmlPullParserException e) {
            Log.e("XML", e.toString());
        } catch (FileNotFoundException e) {
            Log.e("XML", e.toString());
        } catch (IOException e) {
            Log.e("XML", e.toString());
        }
    }

    /**
     * Prefix from ProjectSettings, then "scb", the page id and the file name; for id p1 the tail
     * is "scb/p1/scrapbook.scb". getThumbnailUri follows the same shape with "thumb" and
     * scrapbook.png.
     */
    public Uri getSendDataUri(ProjectSettings settings) {
        return Uri.parse(settings.getSendDataProviderUri() + "scb" + "/" + getGlobalId()
                + "/" + "scrapbook.scb");
    }

    public Uri getThumbnailUri(ProjectSettings settings) {
        return Uri.parse(settings.getSendDataProviderUri() + "thumb" + "/" + getGlobalId()
                + "/" + "scrapbook.png");
    }

    /**
     * Zips datadir into outfile through Utils.zipEncode; any I/O error yields null instead of an
     * exception, and the zip stream is closed in every case.
     */
    public static File getSendData(File datadir, File outfile) throws IOException {
        try {
            ZipOutputStream zos = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(outfile)));
            try {
                Utils.zipEncode(zos, datadir, new String[]{""});
            } finally {
                zos.close();
            }
        } catch (IOException e) {
            outfile = null;
        }
        return outfile;
    }

    /**
     * diarybook.xml is written into the page directory first so the archive carries the book
     * metadata that readDiarybookData parses. The archive goes to a fixed name in the cache
     * directory, replaced on each call; failures return null.
     */
    public File getSendData() throws IOException {
        try {
            writeDiarybookData();
            return getSendData(datadir, new File(diarybook.getApplication().getLocalStragePath("cache"), "scrapbook.scb"));
        } catch (IOException e) {
        }
        return null;
    }

    /**
     * Writes the attributes readDiarybookData reads; cover, page background and password are
     * omitted when null. The single Owner is the current application user, with name and mail
     * address omitted when unset. The stream is closed in finally and close errors are ignored.
     */
    public void writeDiarybookData() throws IllegalArgumentException, IllegalStateException, IOException {
        OutputStream os = null;
        try {
            os = new FileOutputStream(new File(datadir, "diarybook.xml"));
            XmlSerializer serial = Xml.newSerializer();
            serial.setOutput(os, "UTF-8");
            serial.startDocument("UTF-8", true);
            serial.startTag("", "DiaryBook");
            serial.attribute("", "xmlns", "http://scrapbook.example/schemas/diarypage");
            serial.attribute("", "diaryBookId", diarybook.getGlobalId());
            serial.attribute("", "title", diarybook.getTitle());
            if (diarybook.getCoverId() != null) {
                serial.attribute("", "coverid", diarybook.getCoverId());
            }
            if (diarybook.getPagebgId() != null) {
                serial.attribute("", "pagebgid", diarybook.getPagebgId());
            }
            if (diarybook.getPassword() != null) {
                serial.attribute("", "passwd", diarybook.getPassword());
            }
            serial.startTag("", "Owner");
            serial.attribute("", "globalid", diarybook.getApplication().getApplicationGlobalId());
            String name = diarybook.getApplication().getStringPreference("PrefKey_UserName", null);
            if (name != null) {
                serial.attribute("", "name", name);
            }
            String mailaddr = diarybook.getApplication().getStringPreference("PrefKey_UserMailaddr", null);
            if (mailaddr != null) {
                serial.attribute("", "mailaddr", mailaddr);
            }
            serial.endTag("", "Owner");
            serial.endTag("", "DiaryBook");
            serial.endDocument();
        } finally {
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Replaces the database row by deleting and re-adding it.
     */
    public void updateDiarypage() {
        diarybook.getDatabases().deleteDiarypage(this);
        diarybook.getDatabases().addDiarypage(this);
    }

    /**
     * Tries the page's pagebg.png, then the "_back" bitmap of the book's stock background, then
     * the bundled default. fullcolor selects ARGB_8888 without dithering, otherwise
     * BITMAP_CONFIG_ITEMS with dithering. Once cached, later calls return the cached drawable
     * whatever fullcolor they pass, until destroy or recycleCache clears it.
     */
    public BitmapDrawable getPagebgBack(Context context, boolean fullcolor) {
        if (!pagebgBackCached) {
            Bitmap bitmap = null;
            File bg = new File(datadir, "pagebg.png");
            try {
                bitmap = Utils.loadBitmap(bg, fullcolor);
            } catch (FileNotFoundException e) {
            }
            if (bitmap == null) {
                String pagebgid = this.getDiarybook().getPagebgId();
                if (pagebgid != null) {
                    StockPageBg pagebg = StockPageBg.getInstance(pagebgid);
                    if (pagebg != null) {
                        bitmap = pagebg.getBitmap(context, "_back", fullcolor);
                    }
                }
            }
            if (bitmap == null) {
                BitmapFactory.Options opts = new BitmapFactory.Options();
                if (fullcolor) {
                    opts.inDither = false;
                    opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
                } else {
                    opts.inDither = true;
                    opts.inPreferredConfig = BITMAP_CONFIG_ITEMS;
                }
                bitmap = BitmapFactory.decodeResource(this.diarybook.getApplication().getResources(), R.drawable.default_diarypagebg, opts);
            }
            // Tiled in both directions so a small pattern fills any canvas size.
            pagebgBack = new BitmapDrawable(context.getResources(), bitmap);
            pagebgBack.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
            pagebgBack.setAlpha(255);
            pagebgBackCached = true;
        }
        return pagebgBack;
    }

    /**
     * Tries the page's pagefg.png, then the "_fore" bitmap of the book's stock background; with no
     * foreground the result is null, and the cached flag is still set so the lookup is not
     * repeated.
     */
    public BitmapDrawable getPagebgFore(Context context, boolean fullcolor) {
        if (!pagebgForeCached) {
            Bitmap bitmap = null;
            File fg = new File(datadir, "pagefg.png");
            try {
                bitmap = Utils.loadBitmap(fg);
            } catch (FileNotFoundException e) {
            }
            if (bitmap == null) {
                String pagebgid = this.getDiarybook().getPagebgId();
                if (pagebgid != null) {
                    StockPageBg pagebg = StockPageBg.getInstance(pagebgid);
                    if (pagebg != null) {
                        bitmap = pagebg.getBitmap(context, "_fore");
                    }
                }
            }
            if (bitmap != null) {
                pagebgFore = new BitmapDrawable(bitmap);
                pagebgFore.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
            }
            pagebgForeCached = true;
        }
        return pagebgFore;
    }

    /**
     * Returns the softly cached bitmap while it is alive, otherwise decodes thumbnail.png in full
     * colour and caches it; null when no thumbnail could be loaded.
     */
    public Bitmap getPageThumbnail() {
        Bitmap result;

        if (pageThumbnail != null) {
            if ((result = pageThumbnail.get()) != null) {
                return result;
            }
        }
        File thumbnailFile = getThumbnailFile();
        result = null;
        try {
            result = Utils.loadBitmap(thumbnailFile, true);
        } catch (FileNotFoundException e) {
        }
        if (result != null) {
            pageThumbnail = new SoftReference<Bitmap>(result);
        } else {
            pageThumbnail = null;
        }
        return result;
    }

    /**
     * Shares the cache with the no-argument form, so a live cached bitmap is returned whatever
     * width and height are asked for.
     */
    public Bitmap getPageThumbnail(int width, int height) {
        Bitmap result;

        if (pageThumbnail != null) {
            if ((result = pageThumbnail.get()) != null) {
                return result;
            }
        }
        File thumbnailFile = getThumbnailFile();
        result = null;
        try {
            result = Utils.loadBitmap(thumbnailFile, width, height, true);
        } catch (FileNotFoundException e) {
        }
        if (result != null) {
            pageThumbnail = new SoftReference<Bitmap>(result);
        } else {
            pageThumbnail = null;
        }
        return result;
    }

    /**
     * Asks the database for at most one page of the same book with an earlier last_date, newest
     * first; null when this page has no history or no such page exists.
     */
    public Diarypage getPrevPage() {
        Date lastModified = getLastModified();
        if (lastModified == null) {
            return null;
        }
        ArrayList<Diarypage> pages = diarybook.getDatabases().getDiarypages(diarybook.getList(),
                "diarybookid= ? and last_date < ?",
                new String[]{diarybook.getGlobalId(), Databases.sqlDateFormat.format(lastModified)},
                "last_date desc", 1);
        return (pages.size() > 0 ? pages.get(0) : null);
    }

    /**
     * Same query in the other direction: the earliest page with a later last_date.
     */
    public Diarypage getNextPage() {
        Date lastModified = getLastModified();
        if (lastModified == null) {
            return null;
        }
        ArrayList<Diarypage> pages = diarybook.getDatabases().getDiarypages(diarybook.getList(),
                "diarybookid= ? and last_date > ?",
                new String[]{diarybook.getGlobalId(), Databases.sqlDateFormat.format(lastModified)},
                "last_date asc", 1);
        return (pages.size() > 0 ? pages.get(0) : null);
    }

    /**
     * Removes only the files; the database row stays.
     */
    public void deleteDatadir() {
        Utils.deleteDir(datadir);
    }

    /**
     * Destroys and clears all items, recycles both background bitmaps and clears the cache flags
     * so the next getPagebg call reloads, and marks the page removed.
     */
    public void destroy() {
        selectedItem = null;
        overlapSelected = null;
        underlapSelected = null;

        if (items != null) {
            for (PageItem item : items) {
                item.destroy();
            }
            items.clear();
            this.removed = true;
        }
        if (pagebgBack != null) {
            pagebgBack.setCallback(null);
            pagebgBack.getBitmap().recycle();
            pagebgBack = null;
            pagebgBackCached = false;
        }
        if (pagebgFore != null) {
            pagebgFore.setCallback(null);
            pagebgFore.getBitmap().recycle();
            pagebgFore = null;
            pagebgForeCached = false;
        }
        java.lang.System.gc();
    }

    /**
     * Unlike destroy, the items stay in the list and only their caches are released; the page is
     * still marked removed, so draw paints nothing until loadData runs again.
     */
    public void recycleCache() {
        if (items != null) {
            for (PageItem item : items) {
                item.recycleCache();
            }
            this.removed = true;
        }
        if (pagebgBack != null) {
            pagebgBack.setCallback(null);
            pagebgBack.getBitmap().recycle();
            pagebgBack = null;
            pagebgBackCached = false;
        }
        if (pagebgFore != null) {
            pagebgFore.setCallback(null);
            pagebgFore.getBitmap().recycle();
            pagebgFore = null;
            pagebgForeCached = false;
        }
    }

    /**
     * Renders regardless of removed and without the selector. Each item builds its full-colour
     * drawable, draws, and then drops its cache, so only one item's full-colour bitmap is held at
     * a time.
     */
    public void drawFullcolor(Canvas canvas, Context context) {
        try {
            BitmapDrawable back = getPagebgBack(context, true);
            back.setBounds(canvas.getClipBounds());
            back.draw(canvas);
        } catch (OutOfMemoryError e) {
        }
        for (PageItem item : items) {
            item.getDrawableFullcolor();
            item.draw(canvas);
            item.recycleCache();
        }
        try {
            BitmapDrawable fore = getPagebgFore(context, true);
            if (fore != null) {
                fore.setBounds(canvas.getClipBounds());
                fore.draw(canvas);
            }
        } catch (OutOfMemoryError e) {
        }
    }

    /**
     * Source is thumbnail.png, and the result is null when it is missing. Without watermark a PNG
     * is a byte copy and a JPEG is re-encoded at quality 100 from a mutable ARGB_8888 copy. With
     * watermark the image is stamped and saved in the asked format; a NullPointerException there
     * yields null.
     */
    public File savePageAsImage(Context context, File file, boolean isPng) throws IOException, OutOfMemoryError {
        File f = getThumbnailFile();
        if (f != null) {
            if (((CoDiaryApplication) context.getApplicationContext()).isSaveImageNoWatermark()) {
                if (isPng) {
                    Utils.copyFile(f, file);
                } else {
                    Bitmap src = Utils.loadBitmap(f, true);
                    Bitmap dstimg = src.copy(Bitmap.Config.ARGB_8888, true);
                    src.recycle();
                    FileOutputStream os = new FileOutputStream(file);
                    try {
                        dstimg.compress(Bitmap.CompressFormat.JPEG, 100, os);
                    } finally {
                        os.close();
                    }
                }
            } else {
                try {
                    Bitmap src = Utils.loadBitmap(f, true);
                    Bitmap dstimg = src.copy(Bitmap.Config.ARGB_8888, true);
                    src.recycle();
                    Canvas canvas = new Canvas(dstimg);
                    Bitmap watermark = BitmapFactory.decodeResource(context.getResources(), R.drawable.watermark);
                    int w = dstimg.getWidth();
                    int h = dstimg.getHeight();
                    // The whole watermark is the source rectangle and the whole image the
                    // destination, so it is stretched over the page; alpha 192 of 255 leaves it
                    // about 75 percent opaque.
                    Rect r = new Rect(0, 0, watermark.getWidth(), watermark.getHeight());
                    Rect r2 = new Rect(0, 0, w, h);
                    Paint p = new Paint();
                    p.setAlpha(192);
                    p.setAntiAlias(true);
                    canvas.drawBitmap(watermark, r, r2, p);
                    watermark.recycle();
                    FileOutputStream os = new FileOutputStream(file);
                    try {
                        if (isPng) {
                            dstimg.compress(Bitmap.CompressFormat.PNG, 100, os);
                        } else {
                            dstimg.compress(Bitmap.CompressFormat.JPEG, 100, os);
                        }
                    } finally {
                        os.close();
                    }
                } catch (NullPointerException e) {
                    Dbg.trace("NullPointerException", e);
                    file = null;
                }
            }
        } else {
            file = null;
        }
        return file;
    }

    /**
     * Returns the thumbnail as PNG bytes. In the watermark branch the cached thumbnail is recycled
     * and its reference dropped, so the next getPageThumbnail decodes it again from file; a
     * NullPointerException there yields null.
     */
    public byte[] convertBmp(Context context) throws IOException, OutOfMemoryError {
        Bitmap bmp = getPageThumbnail();
        Bitmap dstimg;
        if (((CoDiaryApplication) context.getApplicationContext()).isSaveImageNoWatermark()) {
            dstimg = bmp;
        } else {
            try {
                dstimg = bmp.copy(Bitmap.Config.ARGB_8888, true);
                bmp.recycle();
                pageThumbnail = null;
                Canvas canvas = new Canvas(dstimg);
                Bitmap watermark = BitmapFactory.decodeResource(context.getResources(), R.drawable.watermark);
                int w = dstimg.getWidth();
                int h = dstimg.getHeight();
                Rect r = new Rect(0, 0, watermark.getWidth(), watermark.getHeight());
                Rect r2 = new Rect(0, 0, w, h);
                Paint p = new Paint();
                p.setAlpha(192);
                p.setAntiAlias(true);
                canvas.drawBitmap(watermark, r, r2, p);
                watermark.recycle();
            } catch (NullPointerException e) {
                Dbg.trace("NullPointerException", e);
                return null;
            }
        }
        ByteArrayOutputStream os = new java.io.ByteArrayOutputStream();
        dstimg.compress(Bitmap.CompressFormat.PNG, 100, os);
        return os.toByteArray();
    }

    /**
     * Saves into a "scrapbook" folder on external storage under a name made from the current year,
     * month, day, hour, minute and second with no separators, then registers the file with
     * MediaStore. I/O errors and OutOfMemoryError yield null.
     */
    public File savePageAsImage(Activity activity, boolean isPng) {
        File saveDir = new File(Environment.getExternalStorageDirectory(), "scrapbook");
        if (!saveDir.exists()) {
            saveDir.mkdirs();
        }
        File dst;
        if (isPng) {
            dst = new File(saveDir, String.format("%1$tY%1$tm%1$td%1$tH%1$tM%1$tS.png", new Date()));
        } else {
            dst = new File(saveDir, String.format("%1$tY%1$tm%1$td%1$tH%1$tM%1$tS.jpg", new Date()));
        }
        try {
            dst = savePageAsImage(activity, dst, isPng);
            if (dst != null) {
                ContentResolver cr = activity.getContentResolver();
                ContentValues values = new ContentValues(7);
                values.put(MediaStore.Images.ImageColumns.TITLE, dst.getName());
                values.put(MediaStore.Images.ImageColumns.DISPLAY_NAME, dst.getName());
                values.put(MediaStore.Images.ImageColumns.DATE_TAKEN, System.currentTimeMillis());
                if (isPng) {
                    values.put(MediaStore.Images.ImageColumns.MIME_TYPE, "image/png");
                } else {
                    values.put(MediaStore.Images.ImageColumns.MIME_TYPE, "image/jpeg");
                }
                values.put(MediaStore.Images.ImageColumns.ORIENTATION, 0);
                values.put(MediaStore.Images.ImageColumns.DATA, dst.getPath());
                values.put(MediaStore.Images.ImageColumns.SIZE, dst.length());
                cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            }
        } catch (IOException e) {
            dst = null;
        } catch (OutOfMemoryError e) {
            dst = null;
        }
        return dst;
    }

    /**
     * Returns -1 when the item is not on this page.
     */
    public int getItemIndex(PageItem item) {
        return items.indexOf(item);
    }

    /**
     * An out-of-range index is traced and null is returned instead of an exception.
     */
    public PageItem getItem(int index) {
        PageItem item = null;
        try {
            item = items.get(index);
        } catch (IndexOutOfBoundsException e) {
            Dbg.trace("PageItem", e);
        }
        return item;
    }

    /**
     * A read-only view, so later changes to the page's items show through it.
     */
    public List<PageItem> getItemList(){
        return Collections.unmodifiableList(items);
    }
}
