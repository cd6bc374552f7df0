/*
 * Acts as the process-wide Android application object. It holds shared handles (resources,
 * preferences, content resolver, database, font, cursor bitmap) and keeps global-ID counters in
 * preferences. It checks external storage before any storage or database use, and builds the
 * database on first use. That build seeds the built-in stock items and then imports template packs
 * in one transaction. Packs are found as content providers of installed packages and as folders
 * under new_template. Each pack's XML index is parsed into stock records and feature flags, and
 * the pack list is kept for the add-pack link.
 */
package jp.co.velbemex.android.scrapbook;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDiskIOException;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Xml;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import jp.co.alnevo.debug.Dbg;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Shared by every component of the process; the public fields are read and written directly by
 * other classes, so their state is only as consistent as the order in which those callers use
 * them.
 */
public class CoDiaryApplication extends Application implements Constants {
    /**
     * Fixed project settings returned unchanged by getProjectSettings; a single instance is shared
     * by all callers.
     */
    private static final ProjectSettings PROJECT_SETTINGS = new ProjectSettings() {
        @Override
        public boolean needShowingResourceLink() {
            return true;
        }

        @Override
        public String getSendDataProviderUri() {
            return "content://jp.co.velbemex.android.scrapbook.senddata/";
        }
    };

    private static final String PROPERTY_ID = "UA-00000000-0";
    public Resources resource;
    public Databases database = null;
    public ContentResolver resolver;
    public SharedPreferences defaultPreference;
    public Typeface typeface;

    String authority;
    Uri uri;
    public boolean sealEditorEnable = false;
    public boolean saveImageNoWatermark = false;
    public Bitmap cursorBitmap;
    private Handler handler;

    public Bitmap errorBitmap;
    private String installedPackages;

    /**
     * Created lazily by getTracker and reused afterwards.
     */
    private Tracker mTracker;

    /**
     * Synchronized so that concurrent first calls still create only one tracker for PROPERTY_ID.
     */
    synchronized public Tracker getTracker() {
        if (mTracker == null) {
            mTracker = GoogleAnalytics.getInstance(this).newTracker(PROPERTY_ID);
        }
        return mTracker;
    }

    @Override
    public void onCreate() {
        Dbg.setTag("CoDiary");
        Dbg.trace();

        // These handles are set before anything else in onCreate and are then read by every other
        // method, so no other method can run usefully before onCreate.
        defaultPreference = PreferenceManager.getDefaultSharedPreferences(this);
        resource = getResources();
        resolver = getContentResolver();
        // The handler is bound to the thread running onCreate (the main thread), so work posted to
        // it by finish and checkSDCard runs on that thread.
        handler = new Handler();

        // カーソルのサイズ固定
        Options opts = new Options();
        // All three densities are the same default, so decoding does no density scaling and the
        // cursor keeps its pixel size on every screen.
        opts.inDensity = DisplayMetrics.DENSITY_DEFAULT;
        opts.inTargetDensity = DisplayMetrics.DENSITY_DEFAULT;
        opts.inScreenDensity = DisplayMetrics.DENSITY_DEFAULT;
        cursorBitmap = BitmapFactory.decodeResource(resource, R.drawable.cursor, opts);

        // The current process id is stored on each start, so a later reader of PrefKey_Pid sees
        // the id of the most recent process.
        int pid = android.os.Process.myPid();
        putPreference("PrefKey_Pid", pid);
        Dbg.trace("start process : " + pid);

        // The font is only loaded here if it was already extracted; otherwise typeface stays null
        // until setupLocalFont runs. An unreadable file also leaves it null.
        if (getFontPath().exists()) {
            // フォントファイルが既にある場合は読み込む
            try {
                File fontFile = getFontPath();

                if (fontFile.canRead()) {
                    typeface = Typeface.createFromFile(fontFile);
                }
            } catch (RuntimeException e) {
                Dbg.trace("\u30d5\u30a9\u30f3\u30c8\u304cnull", e);
                typeface = Typeface.defaultFromStyle(Typeface.NORMAL);
            }
        }
    }

    /**
     * Killing the process is posted rather than done inline, so the current main-thread message
     * (for example a dialog click) finishes first.
     */
    public void finish() {
        handler.post(new Runnable() {
            public void run() {
                android.os.Process.killProcess(android.os.Process.myPid());
            }
        });
    }

    /**
     * VACUUM runs on a new background thread so the caller is not blocked; the null check is done
     * when the thread runs, not at the call.
     */
    public void vacuum() {
        Dbg.trace();
        new Thread(new Runnable() {
            public void run() {
                if (database != null) {
                    database.vacuum();
                }
            }
        }).start();
    }

    /**
     * Returns the per-install user id, creating and storing it on first use; once stored it is
     * reused unchanged.
     */
    public String getApplicationGlobalId() {
        String uid = getStringPreference("PrefKey_GlobalUserId", null);

        // The id is built from ANDROID_ID, the device id and the current time in milliseconds;
        // either of the first two may be null and is then replaced by an empty string. Any spaces
        // in the formatted result are turned into '0'.
        if (uid == null) {
            String android_id = Settings.Secure.getString(getContentResolver(),
                    Settings.Secure.ANDROID_ID);
            TelephonyManager mTelephonyMgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
            String imei = mTelephonyMgr.getDeviceId();
            uid = resource.getString(R.string.sFormatGlobalId1, android_id != null ? android_id : "",
                    imei != null ? imei : "", new Date().getTime()).replace(' ', '0');
            // A new user id always restarts the counter used by nextGlobalId at 0.
            putPreference("PrefKey_GlobalUserId", uid);
            putPreference("PrefKey_IDCounter", 0);
        }

        return uid;
    }

    /**
     * Each call yields a unique id for this install: the user id plus a formatted counter. Right
     * after the id is created, the first call stores 1 and appends 1 formatted by
     * sFormatGlobalId2, and the next call uses 2.
     */
    public String nextGlobalId() {
        String uid = getApplicationGlobalId();
        // Read, increment and write are separate steps without locking, so concurrent callers may
        // receive the same counter value.
        int counter = getIntPreference("PrefKey_IDCounter", 0) + 1;
        putPreference("PrefKey_IDCounter", counter);
        return uid + resource.getString(R.string.sFormatGlobalId2, counter);
    }

    /**
     * Each call creates the folder under the app data directory together with its .nomedia marker;
     * the call order does not matter.
     */
    private void setupDirs() {
        // ディレクトリが無いので作成する
        getLocalStragePath("diarypage");
        getLocalStragePath("seal");
        getLocalStragePath("original_seal");
        getLocalStragePath("image");
        getLocalStragePath("new_template");
    }

    /**
     * SDカードの状態をチェックする
     * 
     * @return 使用可能ならtrue
     */
    public boolean checkSDCard(final Activity activity) {
        // Only MEDIA_MOUNTED counts as usable; read-only or removed storage goes into the failure
        // branch.
        String status = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(status) == false) {
            if (activity != null) {
                // The dialog is posted to the main-thread handler, so this method may be called
                // from any thread. It returns false at once, before the dialog is shown.
                handler.post(new Runnable() {
                    public void run() {
                        AlertDialog dlg = new AlertDialog.Builder(activity)
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .setMessage(R.string.sDialogSDCardError)
                                .setNegativeButton(
                                        R.string.sButtonTextQuit,
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog,
                                                    int which) {
                                                finish();
                                            }
                                        }).create();
                        dlg.setOwnerActivity(activity);
                        dlg.show();
                    }
                });
            } else {
                // Without an activity there is nothing to show a dialog on, so the process is
                // ended directly.
                finish();
            }
            return false;
        }

        // ここでファイルの存在チェック
        File file = new File(Environment.getExternalStorageDirectory(),
                "/Android/data/" + getPackageName());
        // The subfolders are created only when the whole app data directory is missing. Checking
        // just that directory also skips setupDirs when it exists without some subfolders.
        if (!file.exists()) {
            setupDirs();
        }
        return true;
    }

    /**
     * Returns null when storage is unavailable; otherwise the cached database or a freshly
     * initialized one, which can also be null if setup failed.
     */
    public Databases initDatabase(Activity activity) {
        if (checkSDCard(activity)) {
            return restoreDatabase();
        }

        return null;
    }

    /**
     * Caches its result: after one successful setup, later calls return the same instance without
     * re-reading packs.
     */
    private Databases restoreDatabase() {
        if (database != null) {
            return database;
        }

        try {
            errorBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.error);

            // The error bitmap is decoded above on each setup attempt. All stock tables and pack
            // imports below share one transaction, so a failure in any step discards them all.
            database = new Databases(this);
            database.beginTransaction();
            StockCover.initCover(database);
            StockPageBg.initPageBg(database);
            StockBalloon.initBalloon(database);
            StockSeal.initSeal(database, this);
            StockRibbon.initRibbon(database);
            SealTemplate.initSealTemplate(database);
            StockStamp.initStamp(database);
            StockPageTemplate.initialize(database);
            StockClip.initClipTemplate(database);

            // パッケージからテンプレート初期化
            String packagename = getApplicationInfo().packageName;
            // Installed packages are asked for their providers, so a pack counts when a provider
            // authority begins with this app's package name. For example, with package name a.b
            // and authority a.b.pack1, the recorded entry is .pack1.
            List<PackageInfo> packages = getPackageManager().getInstalledPackages(
                    PackageManager.GET_PROVIDERS);
            ArrayList<String> templates = new ArrayList<String>();

            for (PackageInfo pack : packages) {
                ProviderInfo[] providers = pack.providers;
                if (providers != null) {
                    for (ProviderInfo provider : providers) {
                        if (provider != null && (provider.authority != null)
                                && provider.authority.startsWith(packagename)) {
                            if (registProvider(provider)) {

                                // Only packs whose index parsed to the end are recorded; a failed
                                // pack may still have inserted the rows it reached before the
                                // error.
                                String pkg = provider.authority.substring(packagename.length());
                                templates.add(pkg);
                            }
                        }
                    }
                }
            }

            // テンプレートフォルダも初期化
            File templateDir = new File(Environment.getExternalStorageDirectory(),
                    "/Android/data/" + getPackageName() + "/new_template/");
            // listFiles gives null when the folder is missing or unreadable, which is treated as
            // no folder packs. For folders, the full absolute path is recorded instead of a
            // suffix.
            File[] templatePacks = templateDir.listFiles();
            if (templatePacks != null) {
                for (File templatePack : templatePacks) {
                    Dbg.trace(templatePack.getAbsolutePath());
                    if (templatePack.isDirectory()) {
                        if (registProviderByFolder(templatePack.getAbsolutePath())) {
                            String pkg = templatePack.getAbsolutePath();
                            templates.add(pkg);
                        }
                    }
                }

            }

            // The list's text form "[x, y]" loses its brackets and all whitespace, giving "x,y";
            // an empty list gives an empty string.
            installedPackages = templates.toString().replaceAll("[\\[\\]\\s]", "");

            // Marking success here makes endTransaction in the finally block commit; on any caught
            // exception this line is skipped and endTransaction rolls back.
            database.setTransactionSuccessful();

            return database;
        } catch (IOException e) {
        } catch (SQLiteDiskIOException e) {
        } catch (SQLiteException e) {
        } finally {
            // The finally block runs on success too; because it returns, an exception from
            // endTransaction makes the method return null in place of the database returned in the
            // try.
            if (database != null) {
                try {
                    database.endTransaction();
                } catch (IllegalStateException e) {
                    Dbg.trace("\u30c8\u30e9\u30f3\u30b6\u30af\u30b7\u30e7\u30f3\u30a8\u30e9\u30fc", e);
                    return null;
                } catch (SQLiteDiskIOException e) {
                    Dbg.trace("\u30c8\u30e9\u30f3\u30b6\u30af\u30b7\u30e7\u30f3\u30a8\u30e9\u30fc", e);
                    return null;
                }
            }
        }

        // A failed setup is rolled back above and not kept, so the next call starts it again.
        database = null;
        return null;
    }

    /**
     * Returns the app data directory on external storage, or a named subfolder of it when name is
     * not null. A missing folder is created with its parents and given an empty .nomedia file.
     */
    public final File getLocalStragePath(String name) {
        File file = new File(Environment.getExternalStorageDirectory(), "/Android/data/"
                + getPackageName() + (name != null ? "/" + name : ""));
        // The .nomedia marker is added only when the folder did not exist. A failure to create the
        // marker is ignored, and the folder is still returned.
        if (file.exists() == false) {
            file.mkdirs();
            File media = new File(file, ".nomedia");
            try {
                media.createNewFile();
            } catch (IOException e) {
            }
        }

        return file;
    }

    /**
     * 設定値の取得
     */
    public boolean getBooleanPreference(String key, boolean defValue) {
        return defaultPreference.getBoolean(key, defValue);
    }

    public int getIntPreference(String key, int defValue) {
        return defaultPreference.getInt(key, defValue);
    }

    public long getLongPreference(String key, long defValue) {
        return defaultPreference.getLong(key, defValue);
    }

    public String getStringPreference(String key, String defValue) {
        return defaultPreference.getString(key, defValue);
    }

    /**
     * 設定値の保存
     */
    public void putPreference(String key, boolean value) {
        // Each put commits at once with a synchronous write, and the boolean result of commit is
        // ignored.
        defaultPreference.edit().putBoolean(key, value).commit();
    }

    public void putPreference(String key, int value) {
        defaultPreference.edit().putInt(key, value).commit();
    }

    public void putPreference(String key, long value) {
        defaultPreference.edit().putLong(key, value).commit();
    }

    public void putPreference(String key, String value) {
        defaultPreference.edit().putString(key, value).commit();
    }
    
    public void removePreference(String key) {
        defaultPreference.edit().remove(key).commit();
    }

    /**
     * 内蔵フォントのimpot(現在zipで圧縮しております)
     */
    public void setupLocalFont() {
        // Nothing happens once a typeface is set, so repeated calls are cheap. On any failure the
        // platform default typeface is used, which also ends later retries.
        if (typeface == null) {
            try {
                // Extraction runs only when the font file is absent. Each entry of the bundled
                // font.zip asset is written into the files folder under its own entry name.
                if (getFontPath().exists() == false) {
                    final int BUFFER_SIZE = 1024;
                    final File dir = getLocalStragePath("files");
                    ZipInputStream zipis = null;
                    InputStream is = resource.getAssets().open("font.zip",
                            AssetManager.ACCESS_STREAMING);
                    zipis = new ZipInputStream(is);
                    ZipEntry ze = null;
                    while ((ze = zipis.getNextEntry()) != null) {
                        File path = new File(dir, ze.getName());
                        // Files that already exist are kept as they are, so only missing entries
                        // are written.
                        if (path.exists() == false) {
                            FileOutputStream fos = new FileOutputStream(path, false);
                            int size;
                            byte[] buffer = new byte[BUFFER_SIZE];
                            // read returns -1 at the end of the current entry, so each file
                            // receives exactly its entry's bytes, 1024 at a time.
                            while ((size = zipis.read(buffer, 0, buffer.length)) > -1) {
                                fos.write(buffer, 0, size);
                            }
                            fos.close();
                        }
                        zipis.closeEntry();
                    }
                    zipis.close();
                    // After extraction, the font is read from getFontPath, so the zip must contain
                    // an entry with that file name.
                    typeface = Typeface.createFromFile(getFontPath());
                }
                else {
                    typeface = Typeface.createFromFile(getFontPath());
                }
            } catch (IOException e) {
                typeface = Typeface.defaultFromStyle(Typeface.NORMAL);
            } catch (RuntimeException e) {
                Dbg.trace("\u30d5\u30a9\u30f3\u30c8\u304cnull", e);
                typeface = Typeface.defaultFromStyle(Typeface.NORMAL);
            }
        }
    }

    /**
     * Calling this also creates the files folder if it is missing, since getLocalStragePath does
     * so.
     */
    public File getFontPath() {
        return new File(getLocalStragePath("files"), "mikachanp.ttf");
    }

    /**
     * テンプレートの読み込み
     */

    private boolean registProviderByFolder(String path) {

        // The authority is the folder path, and the index is read from index.xmf inside that
        // folder. Records from a folder pack therefore carry the path as their authority.
        authority = path;
        uri = Uri.parse("file://" + authority + "/index.xmf");
        Dbg.trace(authority);
        return registProvider();
    }

    /**
     * Sets the shared authority and uri fields for the parser; the no-argument registProvider
     * reads them, so each setter must be followed directly by that call with no other registration
     * in between.
     */
    private boolean registProvider(ProviderInfo provider) {

        authority = provider.authority;
        uri = Uri.parse("content://" + authority + "/");

        return registProvider();
    }

    /**
     * Parses the index at uri and turns each known start tag into a stock record owned by
     * authority. It returns true only when the whole document was read, and false on an I/O or XML
     * error.
     */
    private boolean registProvider() {

        try {
            // A missing provider or file shows up as an IOException, which makes the method return
            // false.
            InputStream inputStream = resolver.openInputStream(uri);
            InputStreamReader streamReader = new InputStreamReader(inputStream);
            Dbg.trace("" + authority); // DEBUG

            // parser生成
            XmlPullParser xmlparser = Xml.newPullParser();
            xmlparser.setInput(streamReader);

            int eventType = xmlparser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {

                // Only start tags are examined; unknown tag names, text and end tags are skipped,
                // so an index may hold extra elements.
                if (eventType == XmlPullParser.START_TAG) {

                    if ("Cover".equals(xmlparser.getName())) {

                        // globalIdをキーにinsert
                        StockCover cover = new StockCover(authority,
                                xmlparser.getAttributeValue(null, "globalid"),
                                xmlparser.getAttributeValue(null, "comment"));
                        cover.updateDB(false);
                    }

                    else if ("PageBg".equals(xmlparser.getName())) {

                        // globalIdをキーにinsert
                        StockPageBg pageBg = new StockPageBg(authority,
                                xmlparser.getAttributeValue(null, "globalid"),
                                xmlparser.getAttributeValue(null, "comment"));

                        pageBg.updateDB(false);

                    }

                    else if ("Balloon".equals(xmlparser.getName())) {

                        // globalIdをキーにinsert
                        int left = 0, top = 0, right = 100, bottom = 100, color = Color.BLACK;
                        // Attributes are parsed in the order left, right, top, bottom, color. A
                        // missing or bad value throws NumberFormatException and stops the
                        // sequence, so earlier values are kept and the rest stay at their defaults
                        // (0, 0, 100, 100, black).
                        try {
                            left = Integer.valueOf((xmlparser.getAttributeValue(null, "left")));
                            right = Integer.valueOf(xmlparser.getAttributeValue(null, "right"));
                            top = Integer.valueOf(xmlparser.getAttributeValue(null, "top"));
                            bottom = Integer.valueOf(xmlparser.getAttributeValue(null, "bottom"));
                            // The color is read as hexadecimal through a long so that values above
                            // the int range still parse. For example, FF000000 is 4278190080 as a
                            // long, and the cast yields -16777216, the ARGB value of opaque black.
                            color = (int) Long.parseLong(
                                    xmlparser.getAttributeValue(null, "color"), 16);
                        } catch (NumberFormatException e) {
                            Dbg.trace("ReadContentProvider:" + e.toString());
                        }

                        StockBalloon balloon = new StockBalloon(authority,
                                xmlparser.getAttributeValue(null, "globalid"),
                                xmlparser.getAttributeValue(null, "comment"), left, top, right,
                                bottom, color, STRING_TRUE.equalsIgnoreCase(xmlparser
                                        .getAttributeValue(null, "noback")));
                        balloon.updateDB(false);
                    }

                    else if ("Seal".equals(xmlparser.getName())) {
                        // globalIdをキーにinsert
                        StockSeal seal = StockSeal.getInstance(authority,
                                xmlparser.getAttributeValue(null, "globalid"),
                                xmlparser.getAttributeValue(null, "comment"), false);

                        seal.updateDB(false);

                    }

                    else if ("Ribbon".equals(xmlparser.getName())) {
                        // globalIdをキーにinsert
                        StockRibbon ribbon = new StockRibbon(authority,
                                xmlparser.getAttributeValue(null, "globalid"),
                                xmlparser.getAttributeValue(null, "comment"));
                        ribbon.updateDB(false);
                    }

                    else if ("SealTemplate".equals(xmlparser.getName())) {

                        // globalIdをキーにinsert
                        SealTemplate sealTemplate = new SealTemplate(authority,
                                xmlparser.getAttributeValue(null, "globalid"),
                                xmlparser.getAttributeValue(null, "comment"));
                        sealTemplate.updateDB(false);

                    }

                    else if ("OriginalSeal".equals(xmlparser.getName())) {

                        // オリジナルシール可否設定

                        if (STRING_TRUE.equalsIgnoreCase(xmlparser
                                .getAttributeValue(null, "enabled"))) {
                            // Within this class these flags are only ever set to true. Any pack
                            // registered in this process that enables a feature turns it on for
                            // every later reader.
                            sealEditorEnable = true;
                        }

                    } else if ("SaveImageNoWatermark".equals(xmlparser.getName())) {

                        if (STRING_TRUE.equalsIgnoreCase(xmlparser
                                .getAttributeValue(null, "enabled"))) {
                            saveImageNoWatermark = true;
                        }

                    } else if ("Stamp".equals(xmlparser.getName())) {

                        // globalIdをキーにinsert
                        StockStamp stamp = new StockStamp(authority,
                                xmlparser.getAttributeValue(null, "globalid"),
                                xmlparser.getAttributeValue(null, "comment"));
                        stamp.updateDB(false);

                    } else if ("PageTemplate".equals(xmlparser.getName())) {

                        StockPageTemplate template = new StockPageTemplate(authority,
                                xmlparser.getAttributeValue(null, "globalid"),
                                xmlparser.getAttributeValue(null, "comment"));
                        template.updateDB(false);

                    } else if ("Clip".equals(xmlparser.getName())) {

                        // globalIdをキーにinsert
                        StockClip seal = StockClip.getInstance(authority,
                                xmlparser.getAttributeValue(null, "globalid"),
                                xmlparser.getAttributeValue(null, "comment"));

                        seal.updateDB(false);

                    }
                }

                // Advancing after handling a tag moves to the next parser event; the loop ends at
                // END_DOCUMENT.
                eventType = xmlparser.next();
            }
            inputStream.close();
            // The stream is closed only on this path.
            return true;
        } catch (IOException e) {
            Dbg.trace(e.toString());
        } catch (XmlPullParserException e) {
            Dbg.trace(e.toString());
        }

        return false;
    }

    public boolean isSealEditorEnabled() {
        return sealEditorEnable;
    }

    public boolean isSaveImageNoWatermark() {
        return saveImageNoWatermark;
    }

    /**
     * Null until restoreDatabase reaches the join step; afterwards it is a comma-separated list of
     * pack suffixes and folder paths.
     */
    public String getInstalledPackages() {
        return installedPackages;
    }

    public void startAddPackAdIntent(Activity activity) {
        Intent intent = new Intent();
        intent.setAction(android.content.Intent.ACTION_VIEW);
        // The link is the sUrlNeedPay string with the installed pack list appended as text. For
        // example, packs .p1 and .p2 produce that URL followed by .p1,.p2.
        intent.setData(Uri.parse(getString(R.string.sUrlNeedPay) + installedPackages));
        activity.startActivity(intent);
    }

    /**
     * Builds, but does not show, a yes/no dialog; yes opens the pack link for the current pack
     * list.
     */
    public AlertDialog startAddPackAd(Activity activity) {
        return new AlertDialog.Builder(activity)
                .setTitle(R.string.sAddPackAdDialogTitle)
                .setMessage(R.string.sAddPackAdDialogMessage)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startAddPackAdIntent(activity);
                    }
                }).setNegativeButton(R.string.no, null).create();
    }

    /**
     * Builds, but does not show, a yes/no dialog; yes opens sUrlHelpPage in a viewing activity.
     */
    public AlertDialog getHelpDialog(Activity activity) {
        return new AlertDialog.Builder(activity)
                .setTitle(R.string.sHelpDialogTitle)
                .setMessage(R.string.sHelpDialogMessage)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        Intent intent = new Intent();
                        intent.setAction(android.content.Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(getString(R.string.sUrlHelpPage)));
                        activity.startActivity(intent);
                    }

                }).setNegativeButton(R.string.no, null).create();
    }

    public ProjectSettings getProjectSettings() {
        return PROJECT_SETTINGS;
    }

    /**
     * Each of these returns a fixed activity class; the bounded return types let an overriding
     * method return a subclass.
     */
    public Class<? extends ListDiarybookActivity> getListDiarybookActivity() {
        return ListDiarybookActivity.class;
    }

    public Class<? extends StartupActivity> getStartupActivity() {
        return StartupActivity.class;
    }

    public Class<? extends ApplicationPreferenceActivity> getApplicationPreferenceActivity() {
        return ApplicationPreferenceActivity.class;
    }

}
