/*
 * Shows a fade-in sequence of logo images from assets and then moves on to ULSplashActivity,
 * finishing itself. onCreate resolves the target class first, then onLoading sets up a fullscreen
 * layout and loads logos/ul_logo1.png. Each time the fade ends, imgNum goes up and the next
 * numbered image is loaded and faded. The first image that fails to load ends the sequence through
 * mainThreadLooper. The logo view, counter and animation live in static fields that these steps
 * share.
 */
package cn.norrovia.core;

import android.app.Activity;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;

import java.io.InputStream;

import cn.norrovia.utils.CPResourceUtil;

public class ULLogoActivity extends Activity {

	private static String logoName = "";
	private static ImageView logoImage = null;
	private static int imgNum = 0;
	private static AlphaAnimation alphaAnimation = null;

	/**
	 * Filled by initStartActivity in onCreate, before any call to mainThreadLooper reads it.
	 */
	private static Class<?> startActivity = null;
	private static String startActivityName = "";

	public void initStartActivity() {
		try {
			// 先跳转到SDK的ULSplashActivity
            startActivityName = "cn.norrovia.core.ULSplashActivity";
			startActivity = Class.forName(startActivityName);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 在主线程启动下一个页面并关闭本页
	 */
	public void mainThreadLooper() {
		// Posting to the main looper runs the switch on the UI thread; when called from
		// onAnimationEnd, which is already on that thread, it runs after the current callback
		// returns.
		Handler mainThreadHandler = new Handler(Looper.getMainLooper());
		mainThreadHandler.post(new Runnable() {
			@Override
			public void run() {
				try {
					ULLog.d("ul", "LogoActivity start game activity.");
					// 开启游戏页
					Intent intent = new Intent();
					intent.setClass(ULLogoActivity.this, startActivity);
					startActivity(intent);
					finish();
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		});
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initStartActivity();
		onLoading(savedInstanceState);
	}

	void onLoading(Bundle savedInstanceState) {
		logoName = "ul_logo";
		// 去除title
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// 去除状态栏
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(CPResourceUtil.getLayoutId(ULLogoActivity.this, "ul_logo_layout"));
		logoImage = (ImageView) findViewById(CPResourceUtil.getId(ULLogoActivity.this, "logo"));
		AssetManager am = getAssets();
		// Numbering starts at 1, so the first asset tried is logos/ul_logo1.png.
		imgNum = 1;
		// A missing first image skips the animation and goes straight to the next page.
		if (!setLogoImage(am, logoImage, logoName, imgNum)) {
			mainThreadLooper();
		} else {
			// The first logo fades from 10% to full opacity over 3300 ms; later logos reuse this
			// same object at 2000 ms.
			alphaAnimation = new AlphaAnimation(0.1f, 1.0f);
			alphaAnimation.setDuration(3300);

			logoImage.startAnimation(alphaAnimation);

			// 给AlphaAnimation添加动画事件监听
			alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {

				}

				@Override
				public void onAnimationEnd(Animation animation) {
					// For example, after logo 1 finishes, imgNum becomes 2 and ul_logo2.png is
					// tried; the first missing number ends the sequence.
					imgNum++;
					AssetManager am = getAssets();
					if (!setLogoImage(am, logoImage, logoName, imgNum)) {
						mainThreadLooper();
					} else {
						alphaAnimation.setDuration(2000);
						logoImage.startAnimation(alphaAnimation);
					}
				}
			});
		}
	}

	public boolean setLogoImage(AssetManager am, ImageView iv, String logoName, int imgNum) {
		// For example, "ul_logo" with 2 gives "ul_logo2.png", opened under the logos/ asset
		// folder.
		String logoImg = logoName + imgNum + ".png";
		boolean rs = true;
		try {
			InputStream is = am.open("logos/" + logoImg);
			Bitmap mBitmap = BitmapFactory.decodeStream(is);
			is.close();
			Matrix matrix = new Matrix();

			DisplayMetrics dm = new DisplayMetrics();
			// 初始化dm
			getWindowManager().getDefaultDisplay().getMetrics(dm);
			// 获取屏幕高度
			int screenHeight = dm.heightPixels;
			// 获取屏幕宽度
			int screenWidth = dm.widthPixels;

			int width = mBitmap.getWidth();
			int height = mBitmap.getHeight();
			float scaleW, scaleH;
			// 对图片按等高等宽放大
			scaleW = (float) screenWidth / (float) width;
			scaleH = (float) screenHeight / (float) height;
			// Both axes take the larger factor so the image covers the whole screen and the
			// overflow is cut off. For a 1080x1920 screen and a 540x1280 image, scaleW=2.0 and
			// scaleH=1.5, so both become 2.0 and the result is 1080x2560.
			if (scaleW > scaleH) {
				scaleH = scaleW;
			} else {
				scaleW = scaleH;
			}
			matrix.postScale(scaleW, scaleH);
			Bitmap resizeBmp = Bitmap.createBitmap(mBitmap, 0, 0, width, height, matrix, true);

			iv.setImageBitmap(resizeBmp);
		} catch (Exception e) {
			// Any exception, such as a missing asset or a null bitmap from decodeStream failing at
			// getWidth, returns false, which callers treat as the end of the sequence.
			rs = false;
		}
		return rs;
	}

}
