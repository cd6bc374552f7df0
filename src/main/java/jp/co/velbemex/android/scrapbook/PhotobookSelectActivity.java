/*
 * Shows a diary book's pages as a grid of thumbnails with checkboxes and lets the user pick pages,
 * then passes the sorted picks to TolotManager and starts the Intent it returns. The shared
 * mSelectedList holds adapter positions. Item clicks and the select-all and deselect-all buttons
 * change it, and both the activity's updateViews and the adapter's per-item updateViews read it to
 * draw the count and the check marks. onCreate must find the views and load the book before it
 * builds the adapter, because the first updateViews uses mAdapter. The selection survives
 * recreation through the saved instance state.
 */
package jp.co.velbemex.android.scrapbook;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Activity que mostrar y seleccionar las páginas que van a ir a la foto.
 */
public class PhotobookSelectActivity extends Activity implements View.OnClickListener {

    private static final String TAG = PhotobookSelectActivity.class.getSimpleName();

    /**
     * Intent extra key for the book's global id, prefixed with TAG.
     */
    private static final String PARAMETER_BOOK_ID = TAG + "parameter_book_id";

    private GridView mViewList;

    private Button mViewSelectAllButton;

    private Button mViewDeselectAllButton;

    private Button mViewOkButton;

    private Button mViewCancelButton;

    private TextView mViewNumOfSelected;

    /**
     * Captured from the layout so updateViews can restore it after the count has been shown in
     * red.
     */
    private int mNumOfSelectedDefaultColor;

    private PhotobookListAdapter mAdapter;

    private Diarybook mDiarybook;

    private static final String SERIALIZE_SELECTED_LIST = TAG + "serialize_selected_list";
    
    // Positions of the selected pages in the adapter's page list
    private ArrayList<Integer> mSelectedList;
    {
        mSelectedList = new ArrayList<Integer>();
    }

    /**
     * Set only after database init succeeds, so it stays null when onCreate finishes early;
     * onPause and onDestroy check for that.
     */
    private TolotManager mTolotManager;

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // ArrayList is Serializable, so the list of positions is stored directly.
        outState.putSerializable(SERIALIZE_SELECTED_LIST, mSelectedList);
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // This runs after onCreate and replaces the list built there, so the views are shown again.
        mSelectedList = (ArrayList<Integer>) savedInstanceState.getSerializable(SERIALIZE_SELECTED_LIST);
        updateViews();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Window features must be requested before setContentView adds content.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.photobook_select);

        // On a null result the activity finishes before any view or field is set up, which is why
        // later callbacks guard against nulls.
        if (((CoDiaryApplication) this.getApplication()).initDatabase(null) == null) {
            finish();
            return;
        }

        mTolotManager = new TolotManager(this);
        initUiReferences();
        initButtons();
        initParameter();
        initList();

        updateViews();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mTolotManager != null) {
            mTolotManager.onPause();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mTolotManager != null) {
            mTolotManager.onDestroy();
        }
    }

    /**
     * Opens the activity only when the book has a last edited page; otherwise it shows a short
     * toast through the application context.
     */
    public static void startNewActivity(Context context, Diarybook book) {
        Diarypage lastEditPage = book.getLastEditPage();
        if (lastEditPage!=null){
        	startNewAcitivty(context, book);
        }else{
        	Toast.makeText(context.getApplicationContext(), R.string.tolot_err_no_page, Toast.LENGTH_SHORT).show();
        }

    }

    private static void startNewAcitivty(Context context, Diarybook book) {
        Intent intent = new Intent(context, PhotobookSelectActivity.class);
        intent.putExtra(PARAMETER_BOOK_ID, book.getGlobalId());
        context.startActivity(intent);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.idPhotobookSelectAll) {
            selectAll();

        } else if (v.getId() == R.id.idPhotobookDeselectAll) {
            deselectAll();

        } else if (v.getId() == R.id.idPhotobookSelectOk) {

            // With 0 pages selected the user gets the select-pages toast, with 63 the limit toast
            // with 62 formatted in, and with 1 to 62 the selection goes on to TolotManager.
            if (0 < mSelectedList.size()) {
                if (mSelectedList.size() <= 62) {
                    // Sorts the positions ascending so pages are passed in list order (oldest
                    // last_date first), not in the order they were clicked.
                    Collections.sort(mSelectedList);
                    mTolotManager.ready(mDiarybook, mSelectedList, new TolotManager.TolotManagerListener() {
                        @Override
                        public void onComplete(boolean success) {
                            if (success) {
                                try {
                                    // If no app handles the Intent, startActivity throws
                                    // ActivityNotFoundException, which is turned into a toast
                                    // here.
                                    startActivity(mTolotManager.getIntent());
                                } catch (ActivityNotFoundException e) {
                                    Toast.makeText(PhotobookSelectActivity.this,
                                            R.string.tolot_err_not_found_tolot_app, Toast.LENGTH_SHORT).show();
                                }
                            } else {
                                Toast.makeText(PhotobookSelectActivity.this,
                                        R.string.tolot_warn_abort_to_process_print_photobook,
                                        Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                } else {
                    String errorMessage = getString(R.string.tolot_err_beyond_page_limit,
                            62);
                    Toast.makeText(this, errorMessage, Toast.LENGTH_SHORT).show();
                }

            } else {
                Toast.makeText(this, R.string.tolot_err_select_pages, Toast.LENGTH_SHORT).show();
            }

        } else if (v.getId() == R.id.idPhotobookSelectCancel) { // Cancel
            finish();
        }
    }

    //
    // Privates.
    //

    private void initUiReferences() {
        mViewList = (GridView) findViewById(android.R.id.list);
        mViewSelectAllButton = (Button) findViewById(R.id.idPhotobookSelectAll);
        mViewDeselectAllButton = (Button) findViewById(R.id.idPhotobookDeselectAll);
        mViewOkButton = (Button) findViewById(R.id.idPhotobookSelectOk);
        mViewCancelButton = (Button) findViewById(R.id.idPhotobookSelectCancel);
        mViewNumOfSelected = (TextView) findViewById(R.id.idPhotobookSelectNumOfSelected);
        mNumOfSelectedDefaultColor = mViewNumOfSelected.getTextColors().getDefaultColor();
    }

    private void initButtons() {
        mViewSelectAllButton.setOnClickListener(this);
        mViewDeselectAllButton.setOnClickListener(this);
        mViewOkButton.setOnClickListener(this);
        mViewCancelButton.setOnClickListener(this);
    }

    private void initParameter() {
        // Missing extras raise IllegalArgumentException and an unknown id raises
        // IllegalStateException; either one stops creation of the activity.
        Bundle parameter = getIntent().getExtras();
        if (parameter == null) {
            throw new IllegalArgumentException("\u3053\u306eActivity\u3092\u547c\u3073\u51fa\u3059\u306b\u306f" + PARAMETER_BOOK_ID
                    + "\u306b\u30d6\u30c3\u30afID\u3092\u6307\u5b9a\u3057\u3066\u304f\u3060\u3055\u3044");
        }
        String globalId = parameter.getString(PARAMETER_BOOK_ID);

        Diarybook.List diarybooks = new Diarybook.List((CoDiaryApplication) getApplication());
        mDiarybook = diarybooks.getDiarybook(globalId);
        if (mDiarybook == null) {
            throw new IllegalStateException("Diarybook\u304c\u898b\u3064\u304b\u308a\u307e\u305b\u3093: globalId = " + globalId);
        }
    }

    private void initList() {
        // Needs mDiarybook from initParameter. The adapter is also the click listener, so
        // selection toggles happen inside it.
        PhotobookListAdapter adapter = new PhotobookListAdapter(this, mDiarybook);
        mViewList.setAdapter(adapter);
        mViewList.setOnItemClickListener(adapter);
        mAdapter = adapter;
    }

    /**
     * List of the pages of a Diarybook, shown with {@link Diarypage#getPageThumbnail()}.
     */
    private class PhotobookListAdapter extends ArrayAdapter<Diarypage> implements
            AdapterView.OnItemClickListener {

        public PhotobookListAdapter(Context context, Diarybook book) {
            // Loads every page sorted by last_date ascending; the layout resource is 0 because
            // getView inflates its own item layout.
            super(context, 0, book.getDiarypages("last_date asc", -1));
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            // The holder is built only when a cell is inflated; recycled views already carry it as
            // their tag.
            if (view == null) {
                view = getLayoutInflater().inflate(R.layout.photobook_select_list_item, null);
                initViewHolder(view);
            }
            updateViews(view, position);
            return view;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Toggles the page, refreshes the count and the whole grid, and then redraws the
            // clicked cell at once.
            performSelectOrDeselect(view, position);
            PhotobookSelectActivity.this.updateViews();
            updateViews(view, position);
        }

        //
        // Privates.
        //

        private ViewHolder initViewHolder(View view) {
            ViewHolder holder = new ViewHolder();
            holder.image = (ImageView) view.findViewById(R.id.idPhotobookSelectListItemImage);
            holder.checkBox = (CheckBox) view.findViewById(R.id.idPhotobookSelectListItemSelectBox);
            if (holder.image == null || holder.checkBox == null) {
                throw new IllegalStateException("\u3044\u305a\u308c\u304b\u306eview\u304cnull");
            }
            view.setTag(holder);
            return holder;
        }

        private class ViewHolder {
            ImageView image;
            CheckBox checkBox;
        }

        private void updateViews(View view, int position) {
            ViewHolder holder = (ViewHolder) view.getTag();
            Diarypage item = getItem(position);
            holder.image.setImageBitmap(item.getPageThumbnail());
            // A cell is checked when its position is in the shared list.
            boolean checked = mSelectedList.contains(position);
            holder.checkBox.setChecked(checked);
            
        }

        private void performSelectOrDeselect(View view, int position) {
            boolean selected = mSelectedList.contains(position);
            if (selected) {
                // The Integer cast selects remove(Object), which removes the value; remove(int)
                // would remove by index, so clicking position 5 with the list [5] would throw.
                mSelectedList.remove((Integer) position);
            } else {
                mSelectedList.add(position);
            }
        }
    }

    private void selectAll() {
        mSelectedList.clear();
        // Fills positions 0 to getPages() minus 1; for example, 10 pages give [0..9].
        for (int i = 0; i < mDiarybook.getPages(); ++i) {
            mSelectedList.add(i);
        }
        updateViews();
    }

    private void deselectAll() {
        mSelectedList.clear();
        updateViews();
    }

    private void updateViews() {
        // Redraws the visible cells so every checkbox follows mSelectedList.
        mAdapter.notifyDataSetChanged();

        mViewNumOfSelected.setText(String.valueOf(mSelectedList.size()));
        // The count turns red once it exceeds 62, the same bound the Ok button enforces; exactly
        // 62 keeps the default color.
        if (62 < mSelectedList.size()) {
            mViewNumOfSelected.setTextColor(Color.RED);
        } else {
            mViewNumOfSelected.setTextColor(mNumOfSelectedDefaultColor);
        }
    }
}
