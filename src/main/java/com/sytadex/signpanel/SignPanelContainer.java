/*
 * Frame layout around the signature panel that sizes margins, paddings and text from its own width
 * in dp. onSizeChanged records the pixel size. On a changed layout, calculateSize picks values
 * from the threshold tables and setupViews applies them, with the skin's drawables, colours and
 * strings, to child views found by resource name. setSignAreaScaleRate and setSkin must both be
 * called before layout, because a scale rate of 0 skips all sizing and setupViews reads mSkin.
 */
package com.sytadex.signpanel;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * 签名面板容器（留出边空）
 */
public class SignPanelContainer extends FrameLayout
{
	//  屏幕尺寸（dp） -> 字体大小
	private static final float [][] SCREENSIZE_TO_TEXTSIZE_BTN   = new float[][] {{1000, 28}, {500, 20}, {0, 18}};
	/**
	 * Each table is scanned from the top, and the first row whose threshold is below the
	 * container's dp width wins. Rows must therefore stay in descending order, with the 0 row
	 * catching any positive width.
	 */
	private static final float [][] SCREENSIZE_TO_TEXTSIZE_TITLE = new float[][] {{1000, 28}, {500, 20}, {0, 18}};
	
	//  屏幕尺寸（dp） -> 左右留边距（dp）
	private static final int [][] SCREENSIZE_TO_PADDING_LR = new int[][] {{1000, 20}, { 500, 15}, {   0,  5}};
	//  屏幕尺寸（dp） -> 标题、按钮上下留边距（dp）
	private static final int [][] SCREENSIZE_TO_PADDING_TB = new int[][] {{1000, 20}, { 500, 15}, {   0, 10}};
	
	/**
	 * Multiplier for SignPanelDialog's compressed-data width and font size; sizing is skipped
	 * while it is not positive.
	 */
	private int mScaleRate = 0;
	private int mContainerWidht = 0;
	private int mContainerHeight = 0;
	private float mDensity;
	
	private float mTitleTextSize;
	private float mBtnTextSize;
	private int mPaddingLR;
	private int mPaddingTB;
	
	private Typeface mFont;
	
	public SignPanelContainer(Context context) {
		super(context);
	}

	public SignPanelContainer(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SignPanelContainer(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public void setSignAreaScaleRate(int scaleRate)
	{
		mScaleRate = scaleRate;
	}
	
	private Skin mSkin;
	public void setSkin(Context ctx, String skinPkgName)
	{
		mSkin = new Skin(ctx, skinPkgName);
	}

	
	@Override
	public void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		mContainerWidht = w;
		mContainerHeight = h;
	}
	

	@Override
	public void onLayout(boolean changed, int left, int top, int right, int bottom) {
		if (changed) {
			calculateSize();
			// Children are measured again at exactly this container's size, so the new paddings
			// and text sizes count before super positions them.
			measureChildren(MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY));
		}
		super.onLayout(changed, left, top, right, bottom);
	}
	
	private void calculateSize()
	{
		if (mContainerWidht <= 0 || mContainerHeight <= 0 || mScaleRate <= 0)
			return;

		mDensity = getResources().getDisplayMetrics().density;
		// For example, 1080 px at density 2.75 is about 392.7 dp, which picks the 0 rows: text 18,
		// side padding 5 dp (13 px) and top and bottom padding 10 dp (27 px).
		float widthPhy = mContainerWidht / mDensity;
		
		for (float [] temp : SCREENSIZE_TO_TEXTSIZE_BTN) {
			if (widthPhy > temp[0]) {
				mBtnTextSize = temp[1];
				break;
			}
		}
		for (float [] temp : SCREENSIZE_TO_TEXTSIZE_TITLE) {
			if (widthPhy > temp[0]) {
				mTitleTextSize = temp[1];
				break;
			}
		}
		for (int[] temp : SCREENSIZE_TO_PADDING_LR) {
			if (widthPhy > temp[0]) {
				mPaddingLR = (int) (temp[1] * mDensity);
				// Side padding never exceeds half the width left after the sign area of mScaleRate
				// * COMPRESS_DATA_WIDTH pixels.
				mPaddingLR = Math.min(mPaddingLR, (mContainerWidht-mScaleRate*SignPanelDialog.COMPRESS_DATA_WIDTH)/2);
				break;
			}
		}
		for (int[] temp : SCREENSIZE_TO_PADDING_TB) {
			if (widthPhy > temp[0]) {
				mPaddingTB = (int) (temp[1] * mDensity);
				break;
			}
		}
		
		setupViews();
	}
	
	private Button mBtnOK;
	private Button mBtnRedo;
	private Button mBtnCancel;
	private TextView mTitle;
	private TextView mTimeRemain;
	private SignPanelView mSignPanelView;
	
	private void setupViews()
	{
		// Views are looked up by name through ResUtil, so the layout must define every id used
		// here.
		findViewById(ResUtil.getId(getContext(), "id", "signPanel_bgContainer")).setPadding(mPaddingLR, 0, mPaddingLR, 0);
		findViewById(ResUtil.getId(getContext(), "id", "signPanel_bgContainer")).setBackground(mSkin.getDrawable("signpanel_bg"));
		
		findViewById(ResUtil.getId(getContext(), "id", "signPanel_titleArea")).setPadding(0, mPaddingTB, 0, mPaddingTB);
		findViewById(ResUtil.getId(getContext(), "id", "signPanel_btnArea")).setPadding(0, mPaddingTB, 0, mPaddingTB);
		
		mSignPanelView = (SignPanelView) findViewById(ResUtil.getId(getContext(), "id", "signPanelView"));
		mSignPanelView.setScaleRate(mScaleRate);
		
		mBtnOK = (Button) findViewById(ResUtil.getId(getContext(), "id", "signPanel_btnOK"));
		mBtnRedo = (Button) findViewById(ResUtil.getId(getContext(), "id", "signPanel_btnRedo"));
		mBtnCancel = (Button) findViewById(ResUtil.getId(getContext(), "id", "signPanel_btnCancel"));
		
		mBtnOK.setBackground(mSkin.getDrawable("signpanel_btn_bg_ok"));
		mBtnRedo.setBackground(mSkin.getDrawable("signpanel_btn_bg_redo"));
		mBtnCancel.setBackground(mSkin.getDrawable("signpanel_btn_bg_cancel"));
		
		mBtnOK.setTextColor(mSkin.getColorStateList("signpanel_color_ok"));
		mBtnRedo.setTextColor(mSkin.getColorStateList("signpanel_color_redo"));
		mBtnCancel.setTextColor(mSkin.getColorStateList("signpanel_color_cancel"));
		mBtnOK.setTextSize(mBtnTextSize);
		mBtnRedo.setTextSize(mBtnTextSize);
		mBtnCancel.setTextSize(mBtnTextSize);

		// Padding follows the text size: text 18 at density 2.75 gives 49 px on the sides and 16
		// px above and below.
		int btnPadding = (int) (mBtnTextSize * mDensity );
		mBtnOK.setPadding(btnPadding, btnPadding/3, btnPadding, btnPadding/3);
		mBtnRedo.setPadding(btnPadding, btnPadding/3, btnPadding, btnPadding/3);
		mBtnCancel.setPadding(btnPadding, btnPadding/3, btnPadding, btnPadding/3);
		
		// The cast requires the redo button's parent to be a LinearLayout; only this button gets
		// side margins.
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mBtnRedo.getLayoutParams();
		lp.leftMargin = mPaddingLR;
		lp.rightMargin = mPaddingLR;
		mBtnRedo.setLayoutParams(lp);
		
		mTitle = (TextView) findViewById(ResUtil.getId(getContext(), "id", "signPanel_title"));
		mTimeRemain = (TextView) findViewById(ResUtil.getId(getContext(), "id", "signPanel_timeRemain"));
		mTitle.setTextSize(mTitleTextSize);
		mTimeRemain.setTextSize(mTitleTextSize);
		
		mTitle.setTextColor(mSkin.getColor("signpanel_title_text_color"));
		mTimeRemain.setTextColor(mSkin.getColor("signpanel_countdown_text_color"));
		mTitle.setText(mSkin.getString("signpanel_title"));
		
		mTransCode = (TextView) findViewById(ResUtil.getId(getContext(), "id", "signPanel_transCode"));
		setTransCodeText();
		
	}
	
	private TextView mTransCode;
	/**
	 * Loads the Times font from assets on first use and reuses the cached instance afterwards.
	 */
	public Typeface getFont()
	{
		if(mFont==null)
		{
			mFont = Typeface.createFromAsset(getContext() .getAssets(),"fonts/TIMES.TTF");
		}
		return mFont;
	}
	
	// 逐步增大字号, 直到文字高度达到 23 * 缩放比例
	private void setTransCodeText()
	{
		mTransCode.setTypeface(getFont());
		
		int realTexsSize = mScaleRate * SignPanelDialog.COMPRESS_DATA_FONT_SIZE;
		Paint paint = new Paint();
		Rect bounds = new Rect();
		String text = mTransCode.getText().toString();
		if(text.isEmpty())
			text = "0123ABCD";
		// Starts at 10 px and grows by 2 until the font's ascent-to-descent height reaches the
		// target, then steps back once. The result is the last size tried below the target, or 8
		// if size 10 already reaches it.
		int textSize = 10, textH = 0;
		while (true) {
			paint.setTextSize(textSize);
			paint.getTextBounds(text, 0, text.length(), bounds);
			Paint.FontMetrics fm = paint.getFontMetrics();
		    textH = (int) (fm.descent - fm.ascent);
			if (textH >= realTexsSize) {
				textSize -= 2;
				break;
			} else if (textH < realTexsSize) {
				textSize += 2;
			}
		}
		
		// Set in pixels because the target height was measured in pixels.
		mTransCode.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
	}
}
