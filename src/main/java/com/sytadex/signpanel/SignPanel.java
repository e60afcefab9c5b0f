package com.sytadex.signpanel;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * All dialog work is posted to the main looper, so these methods may be called from any thread;
 * mSignPanelDlg is only read or written there.
 */
public class SignPanel
{
	public static final int ROTATION_NONE = 0;
	public static final int ROTATION_AUTO = 1;
	public static final int ROTATION_PORTRAIT = 2;
	public static final int ROTATION_LANDSCAPE = 3;
	public static final int ROTATION_REVERSE_PORTRAIT = 4;
	public static final int ROTATION_REVERSE_LANDSCAPE = 5;
	
	public static final int RESULT_SUCCESS = 0;
	public static final int RESULT_TIMEOUT = 1;
	public static final int RESULT_CANCELED = 2;

	public static final String SKIN_SYSTEM = "system";

	private Context mContext;
	private Handler mUIHandler;
	private SignPanelDialog mSignPanelDlg;
	public SignPanel(Context context)
	{
		// Holds the application context so the panel does not keep the caller's context alive.
		mContext = context.getApplicationContext();
		mUIHandler = new Handler(Looper.getMainLooper());
	}
	
	/**
	 * 显示签名面板,屏幕方向默认为自动
	 * @param timeout				签名面板超时时间(秒)
	 * @param transCode				交易码显示
	 * @param redoTimes				允许重签的次数
	 * @param resetTimeoutWhenRedo	当点击重签后，是否重置超时时间
	 * @param callback				SignPanelCallback实例
	 * @return	true
	 */
	public boolean showSignPanel(
			final int timeout,
			final String transCode,
			final int redoTimes,
			final boolean resetTimeoutWhenRedo, 
			final SignPanelCallback callback
			)
	{
		return showSignPanel(timeout, transCode, ROTATION_AUTO, redoTimes, resetTimeoutWhenRedo, callback);
	}

	/**
	 * 显示签名面板
	 * @param timeout				签名面板超时时间(秒)
	 * @param transCode				交易码显示
	 * @param rotation				屏幕方向
	 * @param redoTimes				允许重签的次数
	 * @param resetTimeoutWhenRedo	当点击重签后，是否重置超时时间
	 * @param callback				SignPanelCallback实例
	 * @return	true
	 */
	public boolean showSignPanel(
			final int timeout,
			final String transCode,
			final int rotation,
			final int redoTimes,
			final boolean resetTimeoutWhenRedo,
			final SignPanelCallback callback
			)
	{
		return showSignPanelWithSkin(timeout, transCode, rotation, redoTimes, resetTimeoutWhenRedo, callback, null);
	}

	/**
	 * 显示签名面板, 面板已显示时不重复显示
	 * @param timeout				签名面板超时时间(秒)
	 * @param transCode				交易码显示
	 * @param rotation				屏幕方向
	 * @param redoTimes				允许重签的次数
	 * @param resetTimeoutWhenRedo	当点击重签后，是否重置超时时间
	 * @param callback				SignPanelCallback实例
	 * @param skinPkgName			主题包名
	 * @return	true
	 */
	public boolean showSignPanelWithSkin(
			final int timeout,
			final String transCode,
			final int rotation,
			final int redoTimes,
			final boolean resetTimeoutWhenRedo,
			final SignPanelCallback callback,
			final String skinPkgName
			)
	{
		// Returns true at once; the dialog appears later on the main thread.
		mUIHandler.post(new Runnable() {
			@Override
			public void run() {
				// While a panel is showing, a new request is dropped and its callback is never
				// used.
				if (mSignPanelDlg != null && mSignPanelDlg.isShowing())
					return;
				mSignPanelDlg = SignPanelDialog.build(mContext, timeout, transCode, rotation, redoTimes, resetTimeoutWhenRedo, callback, skinPkgName);
				mSignPanelDlg.show();
			}
		});
		return true;
	}
	

	/**
	 * 强制隐藏弹窗(延迟1秒)
	 */
	public boolean dismissSignPanelByForce()
	{
		// Runs after one second, so it acts on whichever dialog is showing by then, which may be a
		// newer one.
		mUIHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (mSignPanelDlg != null && mSignPanelDlg.isShowing())
					mSignPanelDlg.dismiss();
			}
		}, 1000);
		return true;
	}
	
	
	/**
	 * 强制取消弹窗(延迟1秒)
	 */
	public boolean cancelSignPanelByForce()
	{
		mUIHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// Dialog.cancel also fires the dialog's cancel listener, which dismiss does not.
				if (mSignPanelDlg != null && mSignPanelDlg.isShowing())
					mSignPanelDlg.cancel();
			}
		}, 1000);
		return true;
	}

	/**
	 * 签字回调
	 */
	public interface SignPanelCallback
	{
		/**
		 * 签字回调
		 * @param resultCode 签名结果
		 * @param compressedData JBIG压缩后的签名数据(Base64)
		 * @param signatureData 解压得到的签名图片(1位BMP, Base64)
		 */
		void onResult(int resultCode, String compressedData, String signatureData);
	}
}
