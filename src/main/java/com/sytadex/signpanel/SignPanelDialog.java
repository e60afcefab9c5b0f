/*
 * Shows a full-screen signature dialog where the user can sign, re-sign or cancel within an
 * optional countdown, and reports the outcome through SignPanel.SignPanelCallback. The constructor
 * first fixes the orientation and an integer scale rate from the screen size, then inflates the
 * layout and wires the buttons, the transaction text, the timeout and the redo limit. show() saves
 * the current screen rotation and starts the countdown. dismiss() restores that rotation, stops
 * the countdown and closes the window 100 ms later. On OK, doCompress renders the drawing to a
 * 240×80 bitmap carrying the transaction text, converts it to a 1-bit image and compresses it, and
 * the callback receives the compressed and decompressed data as Base64.
 */
package com.sytadex.signpanel;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.sytadex.pub.util.JBigCompress;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Method;

public final class SignPanelDialog extends Dialog {
    public static final String TAG = "SignPanelDialog";

    /**
     * Fixed output image size in pixels. SignPanelView measures itself at these sizes times its
     * scale rate, so the on-screen drawing shrinks by an exact integer factor.
     */
    public static final int COMPRESS_DATA_WIDTH = 240;
    public static final int COMPRESS_DATA_HEIGHT = 80;
    public static final int COMPRESS_DATA_FONT_SIZE = 23;
    
    //画板缩放倍率，根据机具分辨率进行自适应
    private int mScaleRate;
    /**
     * Drawn centred into the output image when it is non-null and non-empty, and also shown in the
     * signPanel_transCode view.
     */
    private String mTransCode;
    //签名板容器界面
    private SignPanelContainer mSignPanelContainer;
    //签名容器
    private SignPanelView mSignPanelView;
    //签名超时提示
    private TextView mTimeRemainView;
    //取消按钮，ok按钮，重签按钮
    private Button mBtnOK, mBtnRedo, mBtnCancel;
    //签名结果输出通知回调
    private SignPanel.SignPanelCallback mCallBack;
    //原屏幕角度信息，用于退出签名后恢复原屏幕显示状态
    private int oldScreenRotation = -1;
    /**
     * Both stay -1 until show() saves them, and restoreOldScreenRotation does nothing while the
     * rotation is still -1.
     */
    private int oldOrientation = -1;
    // Set by dismiss(), so taps and keys in the 100 ms before the window closes report nothing.
    private boolean mDismissing = false;

    /**
     * The only way to create the dialog; every argument goes unchanged to the private constructor.
     */
    public static SignPanelDialog build(Context context, final int timeout, final String transCode, final int rotation, final int redoTimes, final boolean resetTimeoutWhenRedo, SignPanel.SignPanelCallback callback, String skinPkgName) {
        return new SignPanelDialog(context, timeout, transCode, rotation, redoTimes, resetTimeoutWhenRedo, callback, skinPkgName);
    }

    private SignPanelDialog(Context context, final int timeout, final String transCode, final int rotation, final int redoTimes, final boolean resetTimeoutWhenRedo, SignPanel.SignPanelCallback callback, String skinPkgName) {
        super(context, android.R.style.Theme_Black);
        // This has to run first because it sets mScaleRate, which the container receives below. It
        // throws if the chosen orientation leaves fewer than 240 px of width.
        setSignPanelRotation(rotation);

        int windowFlags = WindowManager.LayoutParams.FLAG_DIM_BEHIND | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM;
        getWindow().setFlags(windowFlags, windowFlags);
        // requestFeature must come before setContentView; the platform throws if content was
        // already added.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setCanceledOnTouchOutside(false);
        addHomeFlag();

        setContentView(ResUtil.getId(getContext(), "layout", "sign_panel"));
        getWindow().setDimAmount(0.5f);
        mSignPanelContainer = (SignPanelContainer) findViewById(ResUtil.getId(getContext(), "id", "signPanelContainer"));
        mSignPanelContainer.setSkin(context, skinPkgName);
        mSignPanelContainer.setSignAreaScaleRate(mScaleRate);

        mSignPanelView = (SignPanelView) findViewById(ResUtil.getId(getContext(), "id", "signPanelView"));
        mCallBack = callback;
        // setBtnFuction must precede setRedoTimes, which writes to mBtnRedo. setTimeout stores
        // mTimeRemainView, which restartTimer later uses.
        setBtnFuction();
        setTransCode(transCode);
        setTimeout(timeout);
        setRedoTimes(redoTimes, resetTimeoutWhenRedo);
    }

    //设置签名板显示方向信息，并根据显示宽度计算缩放倍率
    private void setSignPanelRotation(final int rotation) throws RuntimeException {
        WindowManager wm = (WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE);
        Display mainDisplay = wm.getDefaultDisplay();
        DisplayMetrics mainDM = new DisplayMetrics();
        mainDisplay.getMetrics(mainDM);
        // Short and long sides regardless of the current orientation, so each case below can pick
        // the width the screen will have once its orientation applies.
        final int screenWidth = Math.min(mainDM.widthPixels, mainDM.heightPixels);
        final int screenHeight = Math.max(mainDM.widthPixels, mainDM.heightPixels);

        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.gravity = Gravity.CENTER;
        lp.type = WindowManager.LayoutParams.TYPE_PHONE;
        int displayWidth;
        // ROTATION_NONE keeps the current orientation and its current width. Any other value not
        // listed, including ROTATION_AUTO, forces landscape.
        switch (rotation) {
            case SignPanel.ROTATION_PORTRAIT:
                lp.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                displayWidth = screenWidth;
                break;
            case SignPanel.ROTATION_LANDSCAPE:
                lp.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                displayWidth = screenHeight;
                break;
            case SignPanel.ROTATION_REVERSE_PORTRAIT:
                lp.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                displayWidth = screenWidth;
                break;
            case SignPanel.ROTATION_REVERSE_LANDSCAPE:
                lp.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                displayWidth = screenHeight;
                break;
            case SignPanel.ROTATION_NONE:
                displayWidth = mainDM.widthPixels;
                break;
            default:
                lp.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                displayWidth = screenHeight;
                break;
        }

        // Integer division: a 1280×720 screen forced to landscape gives 1280 / 240 = 5, and
        // portrait gives 720 / 240 = 3. Anything under 240 px gives 0 and throws.
        mScaleRate = displayWidth / COMPRESS_DATA_WIDTH;
        if (mScaleRate < 1) {
            throw new RuntimeException("screen size is too small: " + displayWidth + "px,"
                    + " must at least be " + COMPRESS_DATA_WIDTH + "px");
        }

        // MATCH_PARENT on both sides makes the dialog window cover the whole screen.
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.MATCH_PARENT;
        getWindow().setAttributes(lp);
    }

    // 通过反射设置厂商自定义窗口标志，不支持时仅记录日志
    private void addHomeFlag() {
        try {
            Window win = getWindow();
            Method method = win.getClass().getMethod("addCustomFlags", int.class);
            method.setAccessible(true);
            method.invoke(win, 1);
        } catch (Exception e) {
            Log.w(TAG, "Do not support custom window flags " + e);
        }
    }

    private void setBtnFuction() {
        mBtnRedo = (Button) findViewById(ResUtil.getId(getContext(), "id", "signPanel_btnRedo"));
        mBtnRedo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mDismissing) {
                    return;
                }
                // mRedoTimes counts the redos left. A positive count is decremented and shown:
                // starting at 2, the label reads (1), then (0), and the button is disabled. A
                // negative count means unlimited redos, and zero does nothing.
                if (mRedoTimes > 0) {
                    mSignPanelView.reset();
                    // When this option is on, the countdown restarts from the full timeout, not
                    // from the time that was left.
                    if (mResetTimeoutWhenRedo) {
                        restartTimer();
                    }

                    mRedoTimes--;
                    mBtnRedo.setText(ResUtil.getString(getContext(), "signpanel_btn_redo") + "(" + mRedoTimes + ")");
                    if (mRedoTimes <= 0) {
                        mBtnRedo.setEnabled(false);
                    }
                } else if (mRedoTimes < 0) {
                    mSignPanelView.reset();
                    if (mResetTimeoutWhenRedo) {
                        restartTimer();
                    }
                }
            }
        });

        mBtnCancel = (Button) findViewById(ResUtil.getId(getContext(), "id", "signPanel_btnCancel"));
        mBtnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!mDismissing) {
                    // Dialog.cancel() triggers the OnCancelListener below, which reports
                    // RESULT_CANCELED, and calls dismiss(). The BACK and CLEAR keys also arrive
                    // here through onKeyUp.
                    cancel();
                }
            }
        });

        mBtnOK = (Button) findViewById(ResUtil.getId(getContext(), "id", "signPanel_btnOK"));
        mBtnOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mCallBack != null && !mDismissing) {
                    // If doCompress fails it has already shown a toast and returns null, so the
                    // dialog stays open for another try. On success, element 0 is the compressed
                    // payload and element 1 the decompressed image, both in Base64.
                    String[] dataStrs = doCompress();
                    if (dataStrs != null) {
                        mCallBack.onResult(SignPanel.RESULT_SUCCESS, dataStrs[0], dataStrs[1]);
                        dismiss();
                    }
                }
            }
        });

        this.setOnCancelListener(new OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                // Unlike the buttons, this listener does not check mDismissing.
                if (mCallBack != null) {
                    mCallBack.onResult(SignPanel.RESULT_CANCELED, null, null);
                }
            }
        });
    }

    private void setTransCode(final String transCode) {
        mTransCode = transCode;
        TextView tv = (TextView) findViewById(ResUtil.getId(getContext(), "id", "signPanel_transCode"));
        tv.setText(transCode);
    }

    /**
     * Timeout in seconds. Zero or less hides the countdown and never schedules a tick.
     */
    private int mTimeout = -1;
    private int mRemainSecond = 0;
    private static final int MESSAGE_INTERVER = 100;
    /**
     * Runs on the main looper so ticks can update the view. The value 100 is only the message
     * code; each tick is the 1000 ms passed when sending. With a 30 s timeout, the first tick
     * shows 29, and the tick that reaches 0 calls onTimeout instead of scheduling another.
     */
    private Handler mTimeoutHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MESSAGE_INTERVER : {
                    mRemainSecond--;
                    String text = getContext().getResources().getText(ResUtil.getId(getContext(), "string", "signpanel_time_remain")).toString() + mRemainSecond;
                    mTimeRemainView.setText(text);
                    if (mRemainSecond > 0) {
                        mTimeoutHandler.sendEmptyMessageDelayed(MESSAGE_INTERVER, 1000);
                    } else {
                        onTimeout();
                    }
                } break;
            }
        }
    };
    /**
     * Only stores the value and shows the starting text; the countdown itself begins when show()
     * calls restartTimer.
     */
    private void setTimeout(int timeout) {
        mTimeout = timeout;

        mTimeRemainView = (TextView) findViewById(ResUtil.getId(getContext(), "id", "signPanel_timeRemain"));
        if (timeout <= 0) {
            mTimeRemainView.setVisibility(View.GONE);
        } else {
            mTimeRemainView.setVisibility(View.VISIBLE);
            String text = getContext().getResources().getText(ResUtil.getId(getContext(), "string", "signpanel_time_remain")).toString() + timeout;
            mTimeRemainView.setText(text);
        }
    }

    private void restartTimer() {
        // Clearing every pending message first stops a restart from running two tick chains at
        // once.
        mTimeoutHandler.removeCallbacksAndMessages(null);
        mRemainSecond = mTimeout;
        if (mTimeout <= 0) {
            mTimeRemainView.setVisibility(View.GONE);
        } else {
            mTimeRemainView.setVisibility(View.VISIBLE);
            String text = getContext().getResources().getText(ResUtil.getId(getContext(), "string", "signpanel_time_remain")).toString() + mTimeout;
            mTimeRemainView.setText(text);
            mTimeoutHandler.sendEmptyMessageDelayed(MESSAGE_INTERVER, 1000);
        }
    }

    private void stopTimer() {
        mTimeoutHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Reached from a handler tick on the main thread: it reports RESULT_TIMEOUT, then closes the
     * dialog.
     */
    private void onTimeout() {
        if (mCallBack != null) {
            mCallBack.onResult(SignPanel.RESULT_TIMEOUT, null, null);
        }

        dismiss();
    }

    private int mRedoTimes = -1;
    private boolean mResetTimeoutWhenRedo = false;
    /**
     * A negative count leaves the default label and allows unlimited redos, while zero disables
     * the button at once.
     */
    private void setRedoTimes(int redoTimes, boolean resetTimeoutWhenRedo) {
        mRedoTimes = redoTimes;
        mResetTimeoutWhenRedo = resetTimeoutWhenRedo;
        if (mRedoTimes >= 0) {
            mBtnRedo.setText(ResUtil.getString(getContext(), "signpanel_btn_redo") + "(" + mRedoTimes + ")");
            if (mRedoTimes == 0) {
                mBtnRedo.setEnabled(false);
            }
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Keys go through performClick, so they pass the same mDismissing and redo-count checks as
        // taps. HOME is consumed with no action.
        switch (keyCode) {
            case KeyEvent.KEYCODE_HOME:
                return true;
            case KeyEvent.KEYCODE_DEL:
                mBtnRedo.performClick();
                return true;
            case KeyEvent.KEYCODE_BACK:
            case KeyEvent.KEYCODE_CLEAR:
                mBtnCancel.performClick();
                return true;
            case KeyEvent.KEYCODE_ENTER:
                mBtnOK.performClick();
                return true;
        }

        return super.onKeyUp(keyCode, event);
    }

    @Override
    public void show() {
        // The rotation is read before super.show() applies this window's forced orientation, so it
        // records the screen as it was before the dialog.
        saveOldScreenRotation();
        try {
            // Skipping this when already showing keeps a repeated show() from resetting the
            // countdown or clearing mDismissing.
            if (!isShowing()) {
                mDismissing = false;
                restartTimer();
            }
            super.show();
        } catch (Exception e) {
            Log.e(TAG, "SignPanelDialog show error! ", e);
            // If showing fails, the countdown that was just started is stopped so it cannot later
            // report a timeout for a dialog that never appeared.
            stopTimer();
        }
    }

    @Override
    public void dismiss() {
        mDismissing = true;
        restoreOldScreenRotation();
        // stopTimer removes every message and runnable on mTimeoutHandler, so it has to run before
        // the delayed close is posted to the same handler.
        stopTimer();

        mTimeoutHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                SignPanelDialog.super.dismiss();
            }
        }, 100);
    }

    private void saveOldScreenRotation() {
        WindowManager wm = (WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE);
        oldScreenRotation = wm.getDefaultDisplay().getRotation();
        oldOrientation = getContext().getResources().getConfiguration().orientation;
    }

    /**
     * Converts the saved display rotation plus configuration orientation into a fixed orientation
     * for this window. For example, ROTATION_90 with a portrait configuration becomes
     * SCREEN_ORIENTATION_REVERSE_PORTRAIT. An unknown rotation leaves the window unchanged.
     */
    private void restoreOldScreenRotation() {
        if (oldScreenRotation == -1 || oldOrientation == Configuration.ORIENTATION_UNDEFINED) {
            return;
        }

        int targetOrientation = -1;
        switch (oldScreenRotation) {
            case Surface.ROTATION_0:
                if (oldOrientation == Configuration.ORIENTATION_PORTRAIT) {
                    targetOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                } else {
                    targetOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                }
                break;
            case Surface.ROTATION_90:
                if (oldOrientation == Configuration.ORIENTATION_PORTRAIT) {
                    targetOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                } else {
                    targetOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                }

                break;
            case Surface.ROTATION_180:
                if (oldOrientation == Configuration.ORIENTATION_PORTRAIT) {
                    targetOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                } else {
                    targetOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                }
                break;
            case Surface.ROTATION_270:
                if (oldOrientation == Configuration.ORIENTATION_PORTRAIT) {
                    targetOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                } else {
                    targetOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                }
                break;
            default:
                return;
        }

        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.screenOrientation = targetOrientation;
        getWindow().setAttributes(lp);
    }

    private String[] doCompress() {
        // getPointIndex counts recorded coordinates, so zero means no stroke was captured and the
        // user is told the signature is empty.
        if (mSignPanelView.getPointIndex() <= 0) {
            Toast.makeText(getContext(), ResUtil.getId(getContext(), "string", "signpanel_error_empty"), Toast.LENGTH_LONG).show();
            return null;
        }

        //获取画板界面原始画布(bitmap)
        Bitmap original = Bitmap.createBitmap(mSignPanelView.getWidth(), mSignPanelView.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(original);
        // The view is drawn on white so its transparent areas come out white in the bitmap, then
        // it is set back to transparent for display.
        mSignPanelView.setBackgroundColor(Color.WHITE);
        mSignPanelView.draw(canvas);
        mSignPanelView.setBackgroundColor(Color.TRANSPARENT);

        //缩放
        Bitmap bitmap;
        // Scaling with filtering happens only when the size differs; a 1200×400 view at rate 5
        // shrinks five times on each axis. The original is recycled only in the scaled branch,
        // since otherwise it is the same object as bitmap.
        if ((original.getWidth() == COMPRESS_DATA_WIDTH) && (original.getHeight() == COMPRESS_DATA_HEIGHT)) {
            bitmap = original;
        } else {
            bitmap = Bitmap.createScaledBitmap(original, COMPRESS_DATA_WIDTH, COMPRESS_DATA_HEIGHT, true);
            original.recycle();
        }

        //写入标题
        canvas = new Canvas(bitmap);
        if (mTransCode != null && !mTransCode.isEmpty()) {
            Paint paint = new Paint();
            paint.setColor(Color.BLACK);
            paint.setTextSize(20.0f);
            paint.setTypeface(mSignPanelContainer.getFont());
            paint.setAntiAlias(false);
            Rect bounds = new Rect();
            paint.getTextBounds(mTransCode, 0, mTransCode.length(), bounds);
            // Centres the text: with bounds of 100×14 px, x = (240 − 100) / 2 = 70 and the
            // baseline y = (80 + 14) / 2 = 47. The text is drawn on top of the signature.
            int x = (COMPRESS_DATA_WIDTH - bounds.width()) / 2;
            int y = (COMPRESS_DATA_HEIGHT + bounds.height()) / 2;
            canvas.drawText(mTransCode, x, y, paint);
        }

        ByteArrayOutputStream os = SignBitmapUtil.convert1BitBmp(bitmap);
        // Recycled right after conversion, whichever branch produced it.
        bitmap.recycle();
        if (os != null) {
            try {
                byte[] result = JBigCompress.compress(os.toByteArray());
                if (result != null) {
                    // Compressed output longer than 999 bytes is refused with its own message, and
                    // the dialog stays open.
                    if (result.length > 999) {
                        Toast.makeText(getContext(), ResUtil.getId(getContext(), "string", "signpanel_error_too_complex"), Toast.LENGTH_LONG).show();
                        return null;
                    }

                    if (result.length > 0) {
                        // A null decompression result counts as a save failure; otherwise the
                        // decompressed bytes become the second returned string.
                        byte[] picBuffer = JBigCompress.decompress(result);
                        if (picBuffer == null) {
                            Toast.makeText(getContext(), ResUtil.getId(getContext(), "string", "signpanel_error_save_fail"), Toast.LENGTH_LONG).show();
                            return null;
                        }

                        String resultStr = Base64.encodeToString(result, Base64.NO_WRAP);
                        String picStr = Base64.encodeToString(picBuffer, Base64.NO_WRAP);
                        return new String[] {resultStr, picStr};
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "compress error " + e);
            }
        }

        // Reached when conversion returns null, compression returns null or an empty array, or any
        // step throws.
        Toast.makeText(getContext(), ResUtil.getId(getContext(), "string", "signpanel_error_save_fail"), Toast.LENGTH_LONG).show();
        return null;
    }
}
