/*
 * A full-screen camera that takes two photos per shutter press and hands each one to the shared
 * CameraPicker. The surface callbacks open the front camera when the surface appears and release
 * it when the surface goes away. A shutter press runs capture, which starts autofocus after 1 s.
 * The focus callback takes the picture, and pictureCallback decodes, rotates, scales, saves and
 * reports it. After the first shot it restarts the preview and presses the shutter again 500 ms
 * later; after the second it releases the camera and finishes.
 */
package com.obvovik.jsapi.CameraControl;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;

import com.obvovik.jsapi.R;
import com.obvovik.jsapi.core.Flags;
import com.obvovik.thirdpart.SVProgressHUD.SVProgressHUD;
import com.obvovik.utils.BitmapUtil;
import com.obvovik.utils.StoragePaths;

import java.io.IOException;
import java.util.List;

public class CustomCameraActivity extends Activity {

	private Context context = null;
	private SurfaceView surfaceView;
	private SurfaceHolder surfaceHolder;

	private ImageView cameraModeButton, takePhotoButton;
	private Button cancelButton;

	private int cameraId;
	private Camera camera;
	private Camera.Parameters cameraParameters;
	private int maxPixels = 2500000;
	
	/**
	 * True from startPreview in openCamera until release; while it is set, openCamera neither
	 * opens nor restarts the camera.
	 */
	boolean previewing = false;
	boolean focusing = false;
	
	/**
	 * Index of the current shot in the two-shot burst: 0 for the first, 1 for the second, and set
	 * back to 0 when the burst ends.
	 */
	int shotCount = 0;
	int pendingCount = 0;
	
	boolean busy = false;
	
	SVProgressHUD progressHud = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_camera);
		context = this;
		
		cameraModeButton = (ImageView) findViewById(R.id.btnCameraMode);
		takePhotoButton = (ImageView) findViewById(R.id.btnTakePhoto);
		cancelButton = (Button) findViewById(R.id.btnCameraCancel);
		
		surfaceView = (SurfaceView) findViewById(R.id.surfaceView1);
		surfaceHolder = surfaceView.getHolder();
		
		progressHud = new SVProgressHUD(context);
		
		setupListeners();
	}
	
	private void setupListeners(){
		surfaceHolder.addCallback(new SurfaceHolder.Callback(){

			@Override
			public void surfaceDestroyed(SurfaceHolder holder) {
				if (camera != null) {
					if (previewing)	camera.stopPreview();
					camera.release();
					camera = null;
					previewing = false;
				}
				
			}

			@Override
			public void surfaceCreated(SurfaceHolder holder) {
				// Every new surface starts on the front camera, even if the user had switched to
				// the back one before.
				cameraId = CameraFinder.findFrontCameraId();
				openCamera();		
			}

			@Override
			public void surfaceChanged(SurfaceHolder holder, int format,
					int width, int height) {
				try {
					// After a size or format change this reapplies the largest picture size and
					// restarts the preview; any failure is only printed.
					cameraParameters = camera.getParameters();
					setLargestPictureSize(cameraParameters);
					camera.setParameters(cameraParameters);
					camera.startPreview();
				} catch (Exception e) {
					e.printStackTrace();
				}
		
			}
			
		});
		
		cameraModeButton.setOnClickListener(cameraModeListener);
		takePhotoButton.setOnClickListener(takePhotoListener);
		cancelButton.setOnClickListener(cancelListener);
	}
	
	private void openCamera(){
		try{	
			if (!previewing) {
				camera = Camera.open(cameraId);
				// Turns only the on-screen preview by 90 degrees; saved pictures are rotated
				// separately in pictureCallback.
				camera.setDisplayOrientation(90);
			}
	
				if (!previewing && camera != null) {

					cameraParameters = camera.getParameters();
					setLargestPictureSize(cameraParameters);
					camera.setParameters(cameraParameters);
					try {
						// If this throws an IOException, the error is printed and the preview is
						// still started.
						camera.setPreviewDisplay(surfaceHolder);

					} catch (IOException e) {
						e.printStackTrace();
					}
					
					camera.startPreview();
					previewing = true;
				}	
		}catch(Exception e){
			e.printStackTrace();
		}
		
	}
	
	private void releaseCamera(){
		if (camera != null) {
			// Clears any preview callback before stopping, and resets focusing so a later capture
			// is not blocked.
			camera.setPreviewCallback(null); 
	        camera.stopPreview();
	        camera.release();        
	        camera = null;
	        previewing = false;
	        focusing = false;
        }
	}
	
	private OnClickListener cameraModeListener = new OnClickListener(){
		@Override
		public void onClick(View v) {
			releaseCamera();
			// Toggles between the two facings; the new id is opened right after the old camera is
			// released.
			if(cameraId == CameraFinder.findFrontCameraId()){
				cameraId = CameraFinder.findBackCameraId();
			}else{
				cameraId = CameraFinder.findFrontCameraId();
			}
			openCamera();
		}		
	};
	
	
	private OnClickListener takePhotoListener = new OnClickListener(){
		@Override
		public void onClick(View v) {
			Log.i("JSAPI", "cameraTakeListener");
			capture(v);
			
			// The wait indicator appears only on the user's press, because the automatic second
			// press happens with shotCount already at 1.
			if(shotCount < 1){
				progressHud.showWithStatus("请稍后...");
			}
			
		}		
	};
	

	private OnClickListener cancelListener = new OnClickListener(){
		@Override
		public void onClick(View v){
			releaseCamera();
			// Reports the cancel through the shared picker so its callback hears it before the
			// activity closes.
			CameraPicker.getInstance(context).notifyCancel();
			finish();
		}
	};

	Camera.AutoFocusCallback autoFocusCallback = new Camera.AutoFocusCallback() {
		@Override
		public void onAutoFocus(boolean success, Camera camera) {
			Log.i("JSAPI", "onAutoFocus autoFocus"+success);
			// The picture is taken whether or not focus succeeded; the shutter and raw callbacks
			// are empty, so only the JPEG callback, pictureCallback, does any work.
			CustomCameraActivity.this.camera.takePicture(new Camera.ShutterCallback(){

				@Override
				public void onShutter() {
					
				}
				
			}, new Camera.PictureCallback(){

				@Override
				public void onPictureTaken(byte[] data, Camera camera) {
					
				}
				
			}, pictureCallback);
			
	    }
	};
	
	Camera.PictureCallback pictureCallback = new Camera.PictureCallback() {
		
		@Override
		public void onPictureTaken(byte[] data, Camera camera) {
			// the shot is taken: the shutter may start the next one
			focusing = false;
			try {

				BitmapFactory.Options opts = new BitmapFactory.Options();
				opts.inTempStorage = new byte[100 * 1024];
				opts.inPreferredConfig = Bitmap.Config.RGB_565;
				opts.inPurgeable = true;
				opts.inSampleSize = 1;
				opts.inInputShareable = true;
				Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, opts);

				Matrix matrix = new Matrix();

				// The argument is ignored: the front camera gives 2 and a -90 degree turn, and any
				// other camera gives 4 and a 90 degree turn.
				if (getScaleFactor(bitmap.getWidth() * bitmap.getHeight()) > 2) {
					matrix.setRotate(90);
				} else {
					matrix.setRotate(-90);
				}
				
				Bitmap rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0,
						bitmap.getWidth(), bitmap.getHeight(), matrix, false);
			
				int h = rotatedBitmap.getHeight();
				int w = rotatedBitmap.getWidth();
				int pixelCount = h * w;
				if(Flags.debugLog) Log.i("JSAPI", "PictureCallback w="+w+",h="+h);
				
				// Example: a 1280x960 front-camera capture rotates to 960x1280 and scales by 2 to
				// 480x640; with a factor of 4 it would be 240x320.
				int scaleFactor = getScaleFactor(pixelCount);
				
				if(shotCount == 0){
					
					Bitmap scaled = Bitmap.createScaledBitmap(rotatedBitmap, w
							/ scaleFactor, h / scaleFactor, false);
					
					// The shot index is prefixed to CLOUD_PHOTO_FILE, so shots 0 and 1 are saved
					// to separate files.
					BitmapUtil.saveBitmap(scaled, StoragePaths.getRootFilePath(shotCount + StoragePaths.CLOUD_PHOTO_FILE));
					
					CameraPicker.getInstance(context).notifyBitmap(scaled);
					
				}else{
					Bitmap scaled = Bitmap.createScaledBitmap(rotatedBitmap, w
							/ scaleFactor, h / scaleFactor, false);
					BitmapUtil.saveBitmap(scaled, StoragePaths.getRootFilePath(shotCount + StoragePaths.CLOUD_PHOTO_FILE));
					CameraPicker.getInstance(context).notifyBitmap(scaled);				
				}

				// Only the decoded and rotated sources are recycled; the scaled copy stays alive
				// for the callback.
				bitmap.recycle();
				rotatedBitmap.recycle();
	
				camera.stopPreview();
				
				// The second shot ends the burst; the first restarts the preview and queues an
				// automatic shutter press.
				if(shotCount == 1){
					releaseCamera();
					shotCount = 0;
					progressHud.dismiss();
					finish();
				}else{
					camera.startPreview();
					previewing = true;
					shotCount++;
					// Presses the shutter without user input 500 ms later, and capture adds its
					// own 1 s delay on top of that.
					new Handler().postDelayed(new Runnable(){

						@Override
						public void run() {
							takePhotoButton.performClick();
						}
						
					}, 500);	
				}
				
			} catch (OutOfMemoryError e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	
	private void setLargestPictureSize(Camera.Parameters params) {
		// Chooses the supported size with the most pixels, and a tie keeps the earlier entry
		// because the comparison is strict; a null list leaves the parameters unchanged.
		List<Camera.Size> sizes = params.getSupportedPictureSizes();
		if (sizes != null) {
			Camera.Size tempSize;
			int pictureSizeMax = 0;
			int pictureWidth = 0;
			int pictureHeight = 0;
			for (int i = 0; i < sizes.size(); i++) {
				tempSize = sizes.get(i);
				int pixel = tempSize.width * tempSize.height;
				if(pixel > pictureSizeMax) {
					pictureWidth = tempSize.width;
					pictureHeight = tempSize.height;
					pictureSizeMax = pixel;
				}
			}
			if(Flags.debugLog) Log.i("tag", "图片的大小："+pictureWidth+" height:"+pictureHeight);
			params.setPictureSize(pictureWidth, pictureHeight);
		}
	}
	
	/**
	 * The factor depends only on whether the current camera is the front one; pixelCount plays no
	 * part.
	 */
	private int getScaleFactor(int pixelCount){
		
		if(cameraId == CameraFinder.findFrontCameraId()){
			return 2;
		}else{
			return 4;
		}
		
	}
    
	public void capture(View v) {
		
		// The 1000 ms delay gives the preview time to settle. The focusing check skips a capture
		// while another one is focusing or taking its picture.
		new Handler().postDelayed(new Runnable(){

			@Override
			public void run() {
				if(camera !=null && !focusing) {
					Log.i("JSAPI", "capture autoFocus");
					focusing = true;
					camera.autoFocus(autoFocusCallback);
				}	
			}
			 
		}, 1000);	 
    }
}
