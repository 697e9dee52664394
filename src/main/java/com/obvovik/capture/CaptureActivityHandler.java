/*
 * Runs a decode loop between the camera and a background thread. The constructor sets the reader's
 * formats, starts a decode thread and the preview, and asks for one frame. Each frame reaches
 * decodeHandler, is decoded there, and the outcome comes back to this handler as decode_succeeded
 * or decode_failed. A failure asks for the next frame while scanning is true; a success clears
 * scanning and passes the result to the activity. restartPreviewAndDecode and quitSynchronously
 * start and end the loop.
 */
package com.obvovik.capture;

import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.obvovik.thirdpart.scan.CameraManager;
import com.obvovik.tt.R;
import com.obvovik.tt.View.QRcodeScanActivity;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * Runs the scan loop of QRcodeScanActivity: preview frames are decoded one at a time on a decode
 * thread, inside the activity's framing rect. A hit goes to activity.handleDecode and scanning
 * stops until R.id.restart_preview arrives; a miss requests the next frame.
 */
public class CaptureActivityHandler extends Handler {
	// decodeMode bits
	public static final int BARCODE_MODE = 0x100;
	public static final int QRCODE_MODE = 0x200;

	private final QRcodeScanActivity activity;
	private final CameraManager cameraManager;
	private final HandlerThread decodeThread;
	private final Handler decodeHandler;
	private final MultiFormatReader reader = new MultiFormatReader();
	private boolean scanning;

	public CaptureActivityHandler(QRcodeScanActivity activity, CameraManager cameraManager, int decodeMode) {
		this.activity = activity;
		this.cameraManager = cameraManager;
		List<BarcodeFormat> formats = new ArrayList<BarcodeFormat>();
		// decodeMode is a bit set: BARCODE_MODE | QRCODE_MODE enables both the 1D formats and QR.
		if ((decodeMode & BARCODE_MODE) != 0) {
			formats.add(BarcodeFormat.UPC_A);
			formats.add(BarcodeFormat.UPC_E);
			formats.add(BarcodeFormat.EAN_13);
			formats.add(BarcodeFormat.EAN_8);
			formats.add(BarcodeFormat.CODE_39);
			formats.add(BarcodeFormat.CODE_93);
			formats.add(BarcodeFormat.CODE_128);
			formats.add(BarcodeFormat.ITF);
			formats.add(BarcodeFormat.CODABAR);
		}
		if ((decodeMode & QRCODE_MODE) != 0) {
			formats.add(BarcodeFormat.QR_CODE);
		}
		Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
		hints.put(DecodeHintType.POSSIBLE_FORMATS, formats);
		hints.put(DecodeHintType.CHARACTER_SET, "UTF-8");
		reader.setHints(hints);

		decodeThread = new HandlerThread("decode");
		decodeThread.start();
		decodeHandler = new Handler(decodeThread.getLooper()) {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == R.id.decode) {
					decode((byte[]) msg.obj, msg.arg1, msg.arg2);
				} else if (msg.what == R.id.quit) {
					// Ends the decode thread's loop; sent by quitSynchronously after the preview
					// is stopped.
					getLooper().quit();
				}
			}
		};
		cameraManager.startPreview();
		restartPreviewAndDecode();
	}

	@Override
	public void handleMessage(Message msg) {
		if (msg.what == R.id.restart_preview) {
			restartPreviewAndDecode();
		} else if (msg.what == R.id.decode_succeeded) {
			scanning = false;
			activity.handleDecode((Result) msg.obj, msg.getData());
		} else if (msg.what == R.id.decode_failed) {
			// Once scanning is false, after a success or quitSynchronously, late failures are
			// dropped instead of asking for more frames.
			if (scanning) {
				cameraManager.requestPreviewFrame(decodeHandler, R.id.decode);
			}
		}
	}

	public void quitSynchronously() {
		scanning = false;
		cameraManager.stopPreview();
		Message.obtain(decodeHandler, R.id.quit).sendToTarget();
		try {
			decodeThread.join(500L);
		} catch (InterruptedException e) {
			// continue shutting down
		}
		// Results the decode thread has already queued are removed, so handleDecode is not reached
		// after shutdown.
		removeMessages(R.id.decode_succeeded);
		removeMessages(R.id.decode_failed);
	}

	private void restartPreviewAndDecode() {
		// The guard keeps a restart during an ongoing scan from queueing a second frame request.
		if (!scanning) {
			scanning = true;
			cameraManager.startPreview();
			cameraManager.requestPreviewFrame(decodeHandler, R.id.decode);
		}
	}

	// On the decode thread. The frame is landscape; it is turned 90 degrees clockwise to match the
	// portrait screen, in which the framing rect is given.
	private void decode(byte[] data, int width, int height) {
		byte[] rotated = new byte[width * height];
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				// Only the Y plane, the first width*height bytes of NV21, is read. Pixel (x, y)
				// goes to row x, column height-1-y of a height-wide image: with width 4 and height
				// 3, (0,0) lands at index 2, the top-right.
				rotated[x * height + height - y - 1] = data[x + y * width];
			}
		}
		int rotatedWidth = height;
		int rotatedHeight = width;
		Rect rect = activity.getFramingRect();
		// The framing rect is in the rotated frame's coordinates. A missing, empty or out-of-frame
		// rect falls back to the whole frame, so the crop stays inside the buffer.
		if (rect == null || !new Rect(0, 0, rotatedWidth, rotatedHeight).contains(rect) || rect.isEmpty()) {
			rect = new Rect(0, 0, rotatedWidth, rotatedHeight);
		}
		Result result = null;
		try {
			PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(rotated, rotatedWidth, rotatedHeight,
					rect.left, rect.top, rect.width(), rect.height(), false);
			result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
		} catch (ReaderException e) {
			// no code in this frame
		} finally {
			// Reset after every frame, hit or miss, so each frame is decoded with fresh reader
			// state.
			reader.reset();
		}
		if (result != null) {
			Message message = Message.obtain(this, R.id.decode_succeeded, result);
			message.setData(new Bundle());
			message.sendToTarget();
		} else {
			Message.obtain(this, R.id.decode_failed).sendToTarget();
		}
	}
}
