/*
 * Builds a dialog where the user picks the drawing tool for the calling activity's canvas. It has
 * two panels: rows of pen icons and a grid of stamps. The constructor builds everything once: it
 * wires the two tab buttons and the add-pack link, hides that link when project settings say so,
 * and fills both panels. Tapping a pen icon or a stamp sets that tool on the activity's
 * CanvasView, refreshes the current-tool display view and closes the dialog. The activity and both
 * panels are held through weak references and fetched with get() at each use.
 */
package jp.co.velbemex.android.scrapbook.drawing;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import jp.co.velbemex.android.scrapbook.CoDiaryApplication;
import jp.co.velbemex.android.scrapbook.DrawingActivity;
import jp.co.velbemex.android.scrapbook.ProjectSettings;
import jp.co.velbemex.android.scrapbook.R;
import jp.co.velbemex.android.scrapbook.StockStamp;
import jp.co.velbemex.android.scrapbook.drawing.canvas.CanvasView;
import jp.co.velbemex.android.scrapbook.drawing.canvas.drawtool.DrawTool;
import jp.co.velbemex.android.scrapbook.drawing.canvas.drawtool.DrawTools;
import jp.co.alnevo.debug.Dbg;

/**
 * ペン設定用Dialog
 *
 */
public class PenSettingDialog extends Dialog implements View.OnClickListener
{
	/** 呼び出し元のActivity */
	private WeakReference<Activity> mActivity;

	/** ペン一覧とスタンプ一覧のView */
	private WeakReference<View> mPenList;
	/**
	 * Both panels are looked up once in initialize; onClick shows one and hides the other.
	 */
	private WeakReference<View> mStampList ;

	/** ペン、画像ペンの表示列数 */
	private final int ICON_COLUMNS = 3 ;

	/** コンストラクタ */
	public PenSettingDialog(Activity activity)
	{
		super(activity);
		mActivity = new WeakReference<Activity>(activity) ;
		// Field initializers such as mPens run after super() and before this call, so the pen
		// arrays are ready when initialize lists them.
		initialize();
	}

	/**
	 * 初期化処理
	 */
	private void initialize()
	{
		// ウィンドウタイトルを非表示にする
		requestWindowFeature( Window.FEATURE_NO_TITLE ) ;

		// ペンダイアログ用のカスタマイズを適用
		setContentView( R.layout.drawing_pen ) ;

		// クリックリスナーを設定する
		findViewById( R.id.menuPenButton ).setOnClickListener( this ) ;
		findViewById( R.id.menuStampButton ).setOnClickListener( this ) ;
		findViewById( R.id.AddPackAd ).setOnClickListener( this ) ;

		// 広告削除の場合は広告導線を準備しない
		CoDiaryApplication app = ( CoDiaryApplication ) this.getContext().getApplicationContext();
		ProjectSettings projectAttribute = app.getProjectSettings();
		// When no resource link should be shown, the link is only hidden; its click listener stays
		// registered.
		if( ! projectAttribute.needShowingResourceLink() )
		{
			View v = findViewById( R.id.AddPackAd ) ;
			v.setVisibility( View.GONE ) ;
		}

		mPenList = new WeakReference<View>( findViewById( R.id.penVerticalLayout ));
		mStampList = new WeakReference<View>( findViewById( R.id.stampVerticalLayout )) ;

		// button_default03 marks the selected tab and button_default01 the other; onClick swaps
		// them the same way, so the pen tab starts marked as selected.
		findViewById( R.id.menuPenButton ).setBackgroundResource( R.drawable.button_default03 ) ;
		findViewById( R.id.menuStampButton ).setBackgroundResource( R.drawable.button_default01 ) ;

		// 各種リストをリストアップする
		listPens() ;
		listStamps() ;
	}

	@Override
	public void onClick( View v )
	{
		// Each tab shows its own panel, hides the other and swaps the two button backgrounds so
		// the marking follows the visible panel.
		if ( v.getId() == R.id.menuPenButton ) {
			mStampList.get().setVisibility( View.GONE ) ;
			mPenList.get().setVisibility( View.VISIBLE ) ;
			findViewById( R.id.menuPenButton ).setBackgroundResource( R.drawable.button_default03 ) ;
			findViewById( R.id.menuStampButton ).setBackgroundResource( R.drawable.button_default01 ) ;
		}
		else if ( v.getId() == R.id.menuStampButton ) {
			mPenList.get().setVisibility( View.GONE ) ;
			mStampList.get().setVisibility( View.VISIBLE ) ;
			findViewById( R.id.menuPenButton ).setBackgroundResource( R.drawable.button_default01 ) ;
			findViewById( R.id.menuStampButton ).setBackgroundResource( R.drawable.button_default03 ) ;
		}
		else if( v.getId() == R.id.AddPackAd )
		{
			// 導線タップ時の処理
			mActivity.get().showDialog( DrawingActivity.DIALOG_ADDPACKAD ) ;
		}
	}

	/** 表示されるペンの種類。ペンツールを差し替えたい場合はこの部分のペンを差し替えれば良い */
	private final DrawTool[] mPens = new DrawTool[] { DrawTools.newDefaultDrawTool(), DrawTools.newGradationCircle(3), DrawTools
			.newGradationCircle(6), DrawTools.newGradationCircle(9), DrawTools.newGradationCircle(12), DrawTools.newSquare(), } ;

	/** 画像ペンの種類 */
	private final int[] mImagePens = new int[] { R.drawable.pen_star, R.drawable.pen_oval, R.drawable.pen_spread, } ;

	/**
	 * ペンをリストの形で表示し、ユーザーの選択を受け付ける
	 */
	private void listPens()
	{

		// Plain pens and image pens go through separate listDrawTool calls, and each call starts a
		// new row. So the image pens begin on their own row: six plain pens fill two rows of
		// three, and the three image pens make a third row.
		LinearLayout vLayout = ( LinearLayout ) findViewById( R.id.penVerticalLayout ) ;

		// まず、普通のペンを表示する
		listDrawTool(vLayout, mPens) ;

		// 画像ペンのリストを作成する
		List<DrawTool> toolList = new ArrayList<DrawTool>();
		for ( int id : mImagePens )
		{
			// Each image pen gets a Bitmap decoded from its drawable resource, using the
			// activity's resources.
			Bitmap image = BitmapFactory.decodeResource( mActivity.get().getResources(), id  ) ;
			DrawTool tool = DrawTools.newImageBrush( image ) ;
			toolList.add( tool ) ;
		}
		// The empty array only gives toArray the element type; toArray returns a new array of the
		// right size.
		DrawTool[] dummyArray = new DrawTool[] {} ;
		listDrawTool(vLayout, toolList.toArray( dummyArray )) ;
	}

	/**
	 * Stamp について リストアップする
	 */
	private void listStamps()
	{
		GridView vLayout = ( GridView ) findViewById( R.id.stampVerticalLayout ) ;

		// The click handler below reads a StockStamp from each item view's tag, so the views this
		// adapter produces must carry one.
		vLayout.setAdapter( StockStamp.getDataAdapter( mActivity.get() )  ) ;

		// スタンプをタップしたときの挙動を設定
		vLayout.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{

			@Override
			public void onItemClick( AdapterView<?> parent, View view, int position, long id )
			{
				StockStamp s = ( StockStamp ) view.getTag() ;

				// When no bitmap comes back, the dialog stays open and only a trace is logged.
				Bitmap bitmap = s.getBitmap( mActivity.get(), null );

				if( bitmap != null )
				{
					DrawTool imageStamp = DrawTools.newImageStamp( bitmap ) ;
					// The canvas and the display view are looked up by id in the activity's
					// layout, so the activity must contain both.
					CanvasView c = ( CanvasView ) mActivity.get().findViewById( R.id.canvasView ) ;
					c.setDrawTool( imageStamp ) ;

					// 調整中のCurrentActionViewを変更
					CurrentDrawToolDisplayView d = ( CurrentDrawToolDisplayView )
							mActivity.get().findViewById( R.id.drawingCurrentDrawToolDisplayView ) ;
					d.update();

					dismiss() ;
				}
				else
				{
					Dbg.trace( "スタンプが見つからない" ) ;
				}

			}
		}) ;

	}

	/**
	 * 引数のリストのアイコンを一行にn個 (n == ICON_COLUMNS) 表示。リストが一周したら行を変えて再び左から表示
	 * @param vLayout		アイコンを羅列するの親となるViewGroup
	 * @param toolArray		羅列するDrawToolの配列
	 */
	private void listDrawTool(LinearLayout vLayout, DrawTool[] toolArray) {
		// A first row is always added, so an empty array still leaves one empty row.
		LinearLayout hLayout = createHorizontalLinearLayout();
		vLayout.addView( hLayout ) ;

		int repeatCount = 0 ;

		// 順番に画像ペン、レイアウトに対して追加していく。列数が一行の横幅を超えたらLayoutの行数を追加
		for ( DrawTool pen : toolArray )
		{
			// リピートカウントが一定を超えたら新しくLayoutを追加
			if ( ICON_COLUMNS <= repeatCount )
			{
				hLayout = createHorizontalLinearLayout() ;
				vLayout.addView( hLayout ) ;
				repeatCount = 0 ;
			}

			// Each icon keeps its DrawTool and applies it itself when touched; no listener is set
			// here.
			IconView iv = new IconView( mActivity.get().getApplication(), pen ) ;
			LinearLayout.LayoutParams layout = setupLayoutParams();
			iv.setLayoutParams( layout ) ;

			// 行Layout に対して、Iconを追加
			hLayout.addView( iv ) ;

			// カウントをインクリメント
			repeatCount++ ;
		}
	}

	private LinearLayout createHorizontalLinearLayout()
	{
		LinearLayout hLayout = new LinearLayout( mActivity.get().getApplication() ) ;
		hLayout.setOrientation( LinearLayout.HORIZONTAL ) ;
		hLayout.setGravity( Gravity.CENTER ) ;
		return hLayout;
	}

	private LinearLayout.LayoutParams setupLayoutParams()
	{
		// Icon size is 60 dp converted to pixels and rounded by adding 0.5 before truncation. For
		// example, density 1.5 gives 90.5, which becomes 90 px. The margin is used as a raw pixel
		// value without scaling.
		float density = mActivity.get().getResources().getDisplayMetrics().density ;

		// dip をピクセルに換算（四捨五入）
		int size = ( int ) ( IconView.SIZE_BY_DIP * density + 0.5f ) ;
		int margin = IconView.MARGIN ;
		LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams( size, size ) ;
		layout.setMargins( margin,  margin, margin, margin ) ;
		return layout;
	}

	/**
	 * ペンのアイコン描画用ImageButtonクラス
	 */
	private class IconView extends ImageButton
	{
		static final int SIZE_BY_DIP = 60 ;
		static final int MARGIN = 20 ;

		private DrawTool mTool ;

		public IconView( Context context, DrawTool tool) {
			super( context.getApplicationContext() ) ;
			this.mTool = tool ;
			setFocusable( true ) ;
			// A transparent background leaves only the tool's preview, drawn in onDraw, visible.
			this.setBackgroundColor( 0x00000000 ) ;
		}

		@Override
		protected void onDraw( Canvas canvas )
		{
			super.onDraw( canvas ) ;
			// The preview is drawn after the button's own drawing, so it appears on top.
			mTool.drawImutablePreviewImage( canvas ) ;
		}

		@Override
		public boolean onTouchEvent( MotionEvent event )
		{
			boolean consumed = false ;
			// ACTION_DOWN must be consumed so the view receives the later ACTION_UP. The tool is
			// selected on ACTION_UP wherever the finger is lifted. Any other action returns false.
			switch( event.getAction() )
			{
				case MotionEvent.ACTION_DOWN:
					consumed = true ;
					break ;
				case MotionEvent.ACTION_UP:
					// CanvasView に反映
					CanvasView c = ( CanvasView ) mActivity.get().findViewById( R.id.canvasView ) ;
					c.setDrawTool( mTool ) ;

					// 調整中のCurrentActionViewを変更
					CurrentDrawToolDisplayView d = ( CurrentDrawToolDisplayView )
							mActivity.get().findViewById( R.id.drawingCurrentDrawToolDisplayView ) ;
					d.update();

					dismiss() ;
					consumed = true ;
				break ;
			}
			return consumed;
		}

	}
}
