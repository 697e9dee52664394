/*
 * Scans QR codes either from a live camera preview or from a gallery image the user picks, then
 * turns the decoded text into navigation. The camera opens only once onResume has run and the
 * preview surface exists: whichever of the two happens second calls initCamera. onPause tears down
 * the capture handler, timer, beeper and camera driver, so each resume rebuilds them. Live results
 * arrive through handleDecode. Picked images are decoded on a worker thread and posted back
 * through resultHandler. Both paths end in the static handleScanResult, which relies on the static
 * appContext set in onCreate.
 */
package com.obvovik.tt.View;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.obvovik.capture.CaptureActivityHandler;
import com.obvovik.thirdpart.scan.BeepManager;
import com.obvovik.thirdpart.scan.BitmapDecoder;
import com.obvovik.thirdpart.scan.CameraManager;
import com.obvovik.thirdpart.scan.InactivityTimer;
import com.obvovik.tt.Base.BaseActivity;
import com.obvovik.tt.Base.ChatItem;
import com.obvovik.tt.Base.FXAlertDialog;
import com.obvovik.tt.R;
import com.obvovik.tt.model.AppConfig;
import com.obvovik.tt.model.ChatType;
import com.obvovik.tt.model.TargetType;
import com.obvovik.utils.BitmapUtil;
import com.obvovik.utils.FileUtils;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;

public final class QRcodeScanActivity extends BaseActivity implements SurfaceHolder.Callback,
		View.OnClickListener {

	private static final String TAG = QRcodeScanActivity.class.getSimpleName();

	/**
	 * Request code used with startActivityForResult in onClick and checked again in
	 * onActivityResult.
	 */
	private static final int REQUEST_PICK_PHOTO = 100;
	/**
	 * Message codes posted by the image-decoding thread and switched on in ResultHandler.
	 */
	private static final int MSG_DECODE_SUCCEEDED = 200;
	private static final int MSG_DECODE_FAILED = 300;

	/**
	 * Null from onPause until initCamera runs again, so getHandler and restartPreviewAfterDelay
	 * can see null.
	 */
	private CaptureActivityHandler handler;

	private SurfaceView previewView = null;
	/**
	 * Crop area in camera-preview pixels, set by calculateFramingRect after the driver opens; it
	 * stays null until then.
	 */
	private Rect framingRect = null;

	private InactivityTimer inactivityTimer;
	private BeepManager beepManager;

	/**
	 * Set in surfaceCreated and cleared in surfaceDestroyed. onResume reads it to choose between
	 * opening the camera now and waiting for the surface callback.
	 */
	private boolean hasSurface = false;

	private String photoPath;

	private ImageView scanLine;
	private RelativeLayout cropView;
	private RelativeLayout captureContainer;

	private boolean isStarted;

	private CameraManager cameraManager;

	public Handler getHandler() {
		return handler;
	}

	public CameraManager getCameraManager() {
		return cameraManager;
	}

	@SuppressLint("InlinedApi")
	private void setTranslucentStatus() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Keeps the display awake while the preview is running.
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.activity_capture);
		setTranslucentStatus();

		previewView = (SurfaceView) findViewById(R.id.capture_preview);
		captureContainer = (RelativeLayout) findViewById(R.id.capture_container);
		cropView = (RelativeLayout) findViewById(R.id.capture_crop_view);
		scanLine = (ImageView) findViewById(R.id.capture_scan_line);

		inactivityTimer = new InactivityTimer(this);
		beepManager = new BeepManager(this);

		// Moves the scan line from the top of its parent down to 90% of the parent's height. It
		// takes 4.5 s per pass, and a repeat count of -1 makes it loop indefinitely, restarting
		// from the top each time.
		TranslateAnimation animation = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
				Animation.RELATIVE_TO_PARENT, 0.9f);
		animation.setDuration(4500);
		animation.setRepeatCount(-1);
		animation.setRepeatMode(Animation.RESTART);
		scanLine.startAnimation(animation);

		// Shared statically so that handleScanResult, ResultHandler and onClick can start
		// activities; each onCreate overwrites it.
		appContext = this;
		findViewById(R.id.capture_scan_photo).setOnClickListener(this);
		findViewById(R.id.image_back).setOnClickListener(this);
		findViewById(R.id.tv_qrcode_me).setOnClickListener(this);

	}

	@Override
	protected void onResume() {
		super.onResume();
		// A new manager is built on every resume because onPause closes the previous driver.
		cameraManager = new CameraManager(getApplication());

		// The handler is cleared so initCamera builds a fresh CaptureActivityHandler for the
		// newly opened camera.
		handler = null;
		// The surface may still exist from before the pause; in that case the camera can open at
		// once, since no new surfaceCreated will arrive.
		if (hasSurface) {
			initCamera(previewView.getHolder());
		} else {
			previewView.getHolder().addCallback(this);
		}
		inactivityTimer.onResume();

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			result = true;
			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		return result;
	}

	@Override
	protected void onPause() {
		if (handler != null) {
			// The handler is stopped and dropped before the driver is closed.
			handler.quitSynchronously();
			handler = null;
		}
		inactivityTimer.onPause();
		beepManager.close();
		cameraManager.closeDriver();
		// When the surface exists, the callback is kept so that surfaceDestroyed can still clear
		// hasSurface.
		if (!hasSurface) {
			previewView.getHolder().removeCallback(this);
		}
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		inactivityTimer.shutdown();
		super.onDestroy();
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		if (holder == null) {
			Log.e(TAG, "*** WARNING *** surfaceCreated() gave us a null surface!");
		}
		// Guards against a second surfaceCreated opening the camera again.
		if (!hasSurface) {
			hasSurface = true;
			initCamera(holder);
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		hasSurface = false;
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

	}

	/**
	 * Entry point for live-preview results. It uses the raw Result text, whereas the image path
	 * first runs ResultParser.
	 */
	public void handleDecode(com.google.zxing.Result rawResult, Bundle bundle) {

		inactivityTimer.onActivity();
		beepManager.playBeepSoundAndVibrate();

		handleScanResult(rawResult.toString(), appContext);

	}

	private void initCamera(SurfaceHolder surfaceHolder) {
		if (surfaceHolder == null) {
			throw new IllegalStateException("No SurfaceHolder provided");
		}
		// A late surface callback after the camera is already open returns here without rebuilding
		// the handler.
		if (cameraManager.isOpen()) {
			Log.w(TAG, "initCamera() while already open -- late SurfaceView callback?");
			return;
		}
		// A failure in opening the driver, building the handler or computing the framing rect all
		// lead to the same permission dialog.
		try {
			cameraManager.openDriver(surfaceHolder);
			if (handler == null) {
				handler = new CaptureActivityHandler(this, cameraManager, 768);
			}
			calculateFramingRect();
		} catch (IOException ioe) {
			Log.w(TAG, ioe);
			showCameraPermissionDialog();
		} catch (RuntimeException e) {
			Log.w(TAG, "Unexpected error initializing camera", e);
			showCameraPermissionDialog();
		}
	}

	/**
	 * Both confirming and cancelling finish the activity, so the screen is never left open without
	 * a working camera.
	 */
	private void showCameraPermissionDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.qrcode_title));
		builder.setMessage("无法获取摄像头数据，请在手机应用权限管理中打开TT商谈的摄像头权限");

		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				QRcodeScanActivity.this.finish();;
			}
		});

		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				QRcodeScanActivity.this.finish();
			}
		});

		builder.show();
	}

	/**
	 * Does nothing while paused, because handler is null between onPause and initCamera.
	 */
	public void restartPreviewAfterDelay(long delayMS) {
		if (handler != null) {
			handler.sendEmptyMessageDelayed(R.id.restart_preview, delayMS);
		}
	}

	public Rect getFramingRect() {
		return framingRect;
	}

	// Maps the crop view onto preview coordinates; the preview's x and y are swapped relative to the screen.
	private void calculateFramingRect() {
		// Example: with a 1920x1080 camera resolution, a 720x1280 container and a 480x480 crop
		// view at (120, 300), the rect becomes left 120*1080/720=180, width 480*1080/720=720, top
		// 300*1920/1280=450 and height 480*1920/1280=720. Each expression multiplies before
		// dividing, so integer truncation happens only once.
		int previewHeight = cameraManager.getCameraResolution().y;
		int previewWidth = cameraManager.getCameraResolution().x;
		int[] location = new int[2];
		cropView.getLocationInWindow(location);
		int x = location[0];
		int y = location[1] - getStatusBarHeight();
		int width = cropView.getWidth();
		int height = cropView.getHeight();

		int containerWidth = captureContainer.getWidth();
		int containerHeight = captureContainer.getHeight();

		int cropviewLeft = (x * previewHeight / containerWidth);
		int cropViewTop = y * previewWidth / containerHeight;
		int cropViewWidth = previewHeight * width / containerWidth;
		int cropViewHeight = previewWidth * height / containerHeight;

		framingRect = new Rect(cropviewLeft, cropViewTop, cropviewLeft + cropViewWidth, cropViewTop
				+ cropViewHeight);
	}

	// Reads the status bar height from the internal dimension resources; 0 if unavailable.
	private int getStatusBarHeight() {
		int result = 0;
		try {
			// Any reflection failure, such as a missing class or field, falls into the catch, and
			// 0 is returned.
			Class<?> c = Class.forName("com.android.internal.R$dimen");
			Object obj = c.newInstance();
			Field field = c.getField("status_bar_height");
			int res = Integer.parseInt(field.get(obj).toString());
			result = getResources().getDimensionPixelSize(res);
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		return result;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled picks are ignored, and REQUEST_PICK_PHOTO is the only request code handled.
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case REQUEST_PICK_PHOTO: {
				photoPath = FileUtils.getFilePath(this, data.getData());

				final ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage("正在扫描...");
				// Non-cancelable, so the user waits until the worker thread dismisses it after
				// posting its result.
				progressDialog.setCancelable(false);
				progressDialog.show();

				// Decoding runs off the main thread. The outcome returns through resultHandler,
				// which was created on the thread that constructed the activity.
				new Thread(new Runnable() {

					@Override
					public void run() {
						Bitmap img = BitmapUtil.decodeFileStream(photoPath);
						com.google.zxing.Result rawResult = new BitmapDecoder(QRcodeScanActivity.this).decode(img);

						if (rawResult != null) {
							Message msg = resultHandler.obtainMessage();
							msg.what = MSG_DECODE_SUCCEEDED;
							// The parsed result's text, not the raw Result text, is what
							// handleScanResult receives on this path.
							msg.obj = com.google.zxing.client.result.ResultParser.parseResult(rawResult).toString();
							resultHandler.sendMessage(msg);
						} else {
							Message msg = resultHandler.obtainMessage();
							msg.what = MSG_DECODE_FAILED;
							resultHandler.sendMessage(msg);
						}
						progressDialog.dismiss();
					}
				}).start();

			}
				break;

			}
		}
	}

	private static Context appContext;

	/**
	 * Holding the activity only through a WeakReference keeps queued messages from keeping the
	 * activity alive. The success case uses the static appContext; only the failure toast uses the
	 * weak reference.
	 */
	static class ResultHandler extends Handler {

		private WeakReference<Activity> activityRef;

		public ResultHandler(Activity activity) {
			activityRef = new WeakReference<Activity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_DECODE_SUCCEEDED:
				handleScanResult(msg.obj.toString(),appContext);

				break;
			case MSG_DECODE_FAILED:
				Toast.makeText(activityRef.get(), "解析图片失败", Toast.LENGTH_SHORT).show();
				break;
			}

			super.handleMessage(msg);
		}
	}

	 

	/**
	 * For text beginning with AppConfig.mainBase, the "mainBase?" prefix is removed, the rest is
	 * split on "&", and the values of the first two key=value pairs are taken as op and id; the
	 * keys themselves are never checked. Example: mainBase + "?k=OP&n=42" gives op "OP" and id
	 * "42". Any other non-empty text is treated as a URL.
	 */
	public static void handleScanResult(String txt, Context context) {
		if (TextUtils.isEmpty(txt)) {
			return;
		}

		if (txt.startsWith(AppConfig.mainBase)) {

			txt = txt.replace(AppConfig.mainBase + "?", "");
			String[] operation = txt.split("&");
			// Malformed payloads, meaning fewer than two pairs or a pair without "=", are ignored
			// silently.
			if (operation.length < 2) {
				return;
			}
			String[] teamOpeartion = operation[0].split("=");
			if (teamOpeartion.length < 2) {
				return;
			}
			String op = teamOpeartion[1];

			if(TextUtils.isEmpty(op)){
				return;
			}
			Intent data = new Intent();
			String[] idOperation = operation[1].split("=");
			if (idOperation.length < 2) {
				return;
			}
			String id = idOperation[1];

			if (op.equals(TargetType.CONTACT.toString())) {
				// Ids of zero or below get a toast. The current user's own session id opens an
				// alert activity instead of a profile.
				if (Integer.parseInt(id) <= 0) {
					Toast.makeText(context, "解析失败！", Toast.LENGTH_SHORT).show();
					return;
				} else {
					if (Integer.parseInt(id) == AppConfig.currentUser.sessionId) {
						context.startActivity(new Intent(context, FXAlertDialog.class)
								.putExtra("msg", "不能添加自己到联系人!"));
						return;
					}
					data.setClass(context, ProfileActivity.class);
					ChatItem item = new ChatItem();
					item.type = ChatType.CONTACT.getValue();
					item.contact.userInfo.sessionId = Integer.parseInt(id);
					data.putExtra("withitem", item);
					context.startActivity(data);
					return;
				}
			} else if (op.equals(TargetType.TEAM.toString())) {
				// The team id is passed on as the unparsed string.
				data.setClass(context, ApplyforTeamQrActivity.class);
				data.putExtra("teamid", id);
				context.startActivity(data);
				return;
			} else if (op.equals(TargetType.OFFICAL.toString())) {
				return;
			} else if (op.equals(TargetType.PAY.toString())) {
				data.setClass(context, TestActivity.class);
				context.startActivity(data);
				return;
			}
		} else {

			String scheme = Uri.parse(txt).getScheme();
			// Text with no scheme at all (scheme == null) and http/https URLs go to the in-app
			// browser; every other scheme gets the failure toast.
			if (scheme != null && !"http".equalsIgnoreCase(scheme) && !"https".equalsIgnoreCase(scheme)) {
				Toast.makeText(context, "解析失败！", Toast.LENGTH_SHORT).show();
				return;
			}
			Intent myIntent = new Intent(context, MyWebBrowserActivity.class);
			myIntent.putExtra("url", txt);
			context.startActivity(myIntent);
			return;
		}

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.image_back:
			finish();
			break;

		case R.id.capture_scan_photo:
			// Any image MIME type may be picked; the result comes back to onActivityResult under
			// REQUEST_PICK_PHOTO.
			Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
			intent.setType("image/*");
			startActivityForResult(intent, REQUEST_PICK_PHOTO);
			break;
		case R.id.tv_qrcode_me:
			startActivity(new Intent(appContext,UserQRCodeCreateActivity.class));
			break;

		default:
			break;
		}
	}

	/**
	 * Created during construction, so it is bound to the looper of the thread that builds the
	 * activity.
	 */
	private Handler resultHandler = new ResultHandler(this);

}
