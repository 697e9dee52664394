/*
 * Starts image and file pickers from an Activity context and turns their results into
 * PickerCallback events. It can launch the system gallery, the camera app writing to a fixed temp
 * file, a generic document chooser, or the in-app CustomCameraActivity. The host activity must
 * forward its onActivityResult here so the request codes can be matched. One shared instance from
 * getInstance holds the callback and the latest context, and CustomCameraActivity reaches the same
 * callback through notifyBitmap and notifyCancel. setCallback must run before any result arrives.
 */
package com.obvovik.jsapi.CameraControl;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import com.obvovik.jsapi.core.Flags;
import com.obvovik.utils.BitmapUtil;
import com.obvovik.utils.FileUtils;
import com.obvovik.utils.LogUtils;
import com.obvovik.utils.StoragePaths;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

public class CameraPicker implements PickerSource {

	private Context context = null;
	
	/**
	 * onActivityResult matches these request codes; any code other than REQUEST_FILE and
	 * REQUEST_CAMERA takes the gallery decode path.
	 */
	public static final int REQUEST_FILE = 80;
	public static final int REQUEST_GALLERY = 90;
	public static final int REQUEST_CAMERA = 91;
	public static final int REQUEST_EXTRA = 92;

	/**
	 * Pixel-count threshold for computeScale: 100*1024 = 102400 pixels.
	 */
	int tempStorageSize = 100*1024;
	
	public CameraPicker(Context context){
		this.context = context;
	}

	private static CameraPicker instance = null;
	/**
	 * Creates the shared instance once and afterwards only swaps its context, so a callback set
	 * earlier survives; dialogs and launches use whichever context was passed last, and it must be
	 * an Activity for the launch methods' casts.
	 */
	public static CameraPicker getInstance(Context context){
		if(instance == null){
			instance = new CameraPicker(context);
		}else{
			instance.context = context;
		}
		return instance;
	}
	
	/**
	 * Item index 0 starts takePhoto and index 1 pickFromGallery; no other index does anything.
	 */
	public void showSourceDialog(){
		
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		
		final String[] sources = {"拍照", "从相册里选择"};

		builder.setItems(sources, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if(which == 0){
					takePhoto();
				}else if(which == 1){
					pickFromGallery();
				}
			}
			
		});
		
		builder.setTitle("选择图片来源");
        builder.create().show();
	}

	/**
	 * Started without a request code, so its photos come back through notifyBitmap or notifyCancel
	 * instead of onActivityResult.
	 */
	public void openCustomCamera(){
		Intent cameraIntent = new Intent(context, CustomCameraActivity.class);
		((Activity)context).startActivity(cameraIntent);
	}
	
	public void pickFromGallery(){
		Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		((Activity)context).startActivityForResult(intent, REQUEST_GALLERY);
	}

    public void takePhoto(){
    	
    	// The camera app writes the full photo to tempphoto.jpg under the storage root, and
    	// onActivityResult reads the same path for REQUEST_CAMERA.
    	Intent cameraIntent  = new Intent("android.media.action.IMAGE_CAPTURE");
    	cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(StoragePaths.getRootFilePath("tempphoto.jpg"))));
    	((Activity)context).startActivityForResult(cameraIntent, REQUEST_CAMERA);
    	
    }
    
    public void pickFile(){
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		// Every MIME type is offered; the extension check in onActivityResult decides what is
		// accepted.
		intent.setType("*/*");
		intent.addCategory(Intent.CATEGORY_OPENABLE);

		((Activity)context).startActivityForResult(intent, REQUEST_FILE);
    }
    
	public void onActivityResult(int requestCode, int resultCode, Intent data){

		try{
		
			Bitmap bmp = null;
	
			// A file is reported only for RESULT_OK with data; a cancel sends nothing to the
			// callback.
			if(requestCode == REQUEST_FILE){
				if (resultCode == Activity.RESULT_OK) {
	
					if (data != null) {  
	
						Uri uri = data.getData();
						String filePath = FileUtils.getFilePath(context, uri);
						// endsWith is case-sensitive, so report.pdf passes while REPORT.PDF gets
						// the unsupported-format dialog.
						if(filePath.endsWith(".zip")||filePath.endsWith(".pdf")||filePath.endsWith(".txt")||
						   filePath.endsWith(".ppt")||filePath.endsWith(".pptx")||filePath.endsWith(".doc")||
						   filePath.endsWith(".docx")||filePath.endsWith(".xls")||filePath.endsWith(".xlsx")){

							File file = new File(filePath);

							callback.onFileReady(file);
							
						}else{
							AlertDialog.Builder builder = new AlertDialog.Builder(context);
							builder.setTitle("错误");
							builder.setMessage("不支持的文件格式！");
							builder.create().show();
						}
						
					}else{
						if(Flags.debugLog) LogUtils.logInfoAndSave("tt", "CameraHandler: 选择的文件没有返回数据！");
					}
				}
				
			}else{
				BitmapFactory.Options opts = new BitmapFactory.Options();
				// RGB_565 stores 2 bytes per pixel, half of ARGB_8888; inSampleSize 1 decodes at
				// full size before scaleDown shrinks it.
				opts.inTempStorage = new byte[1024 * 1024];
				opts.inPreferredConfig = Bitmap.Config.RGB_565;
				opts.inPurgeable = true;
				opts.inSampleSize = 1;
				opts.inInputShareable = true;
				
				
				if(requestCode == REQUEST_CAMERA){

					// Rotates by the photo's EXIF orientation before scaleDown so the image is
					// upright; this decode runs whatever the result code is, which is only checked
					// further down.
					bmp = BitmapUtil.scaleDown(BitmapUtil.rotateBitmap(BitmapUtil.getExifRotation(StoragePaths.getRootFilePath("tempphoto.jpg")),
							BitmapFactory.decodeStream(new FileInputStream(new File(StoragePaths.getRootFilePath("tempphoto.jpg"))), null, opts)));
					
				}else{
					
					if(data != null){	
						// 读取本地文件
						Uri selectedImage = data.getData();
						// Reads through the content resolver, so a gallery item is decoded from
						// its URI without needing a file path.
						Bitmap bm = BitmapFactory.decodeStream(context.getContentResolver().openInputStream(selectedImage), null, opts);
						bmp = BitmapUtil.scaleDown(bm);		
					}
					
				}	
				
				if(bmp != null){
					int h = bmp.getHeight();
					int w = bmp.getWidth();
					if(Flags.debugLog) Log.i("tt", "w="+w+",h="+h);
					
					// Only successful camera or gallery results reach the callback; any other
					// combination just recycles the bitmap.
					if(requestCode == REQUEST_CAMERA && resultCode == Activity.RESULT_OK){
						
						// For an immutable bmp this returns bmp itself; every callback is done with
						// the bitmap before bmp is recycled below.
						Bitmap scaled = Bitmap.createScaledBitmap(bmp, w,
								h, false);
						
						callback.onBitmapReady(scaled);
						
					}else if(requestCode == REQUEST_GALLERY && resultCode == Activity.RESULT_OK){
						Bitmap scaled = Bitmap.createScaledBitmap(bmp, w,
								h, false);
						
						callback.onBitmapReady(scaled);

					}
					
					bmp.recycle();	
				}
				
			}
			
		}catch(OutOfMemoryError e){
			
			// Decode and file errors are only printed, and the callback is not told.
			e.printStackTrace();
			
		} catch (FileNotFoundException e) {

			e.printStackTrace();
		} catch (Exception e) {

			e.printStackTrace();
		}
	}
	
	/**
	 * Returns 2 for images up to 102400 pixels and otherwise the pixel count divided by that, e.g.
	 * 409600 pixels gives 4.0.
	 */
	private float computeScale(int pixelCount){
		float sf = 2f;
		
		if(pixelCount > tempStorageSize){
    		sf =  (float)pixelCount / tempStorageSize;
    	}
		
	   return sf;
		
	}

	private PickerCallback callback = null;
	@Override
	public void setCallback(PickerCallback callback) {
		this.callback = callback;		
	}

	@Override
	public Bitmap getBitmap() {
		return null;
	}

	/**
	 * Both notifiers need setCallback to have been called on this shared instance first.
	 */
	public void notifyCancel(){
		callback.onCancel();
	}
	
	public void notifyBitmap(Bitmap bitmap){
		callback.onBitmapReady(bitmap);
	}
	 
	int pendingRequest;
}
