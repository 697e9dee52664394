/*
 * Renders 300x300 QR bitmaps for the current user or a team. Both entry points fill %a, %v and %m
 * in AppConfig.urlTemplate, append the result to AppConfig.qrcodeUrl and pass it to createQRImage.
 * createQRImage encodes the text with ZXing and copies the module matrix into black and white
 * pixels. When a logo is given, addLogo draws it over the centre inside a white frame. Any failure
 * comes back as a null bitmap.
 */
package com.obvovik.tt.Utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.obvovik.tt.model.AppConfig;
import com.obvovik.tt.model.TargetType;
import com.obvovik.utils.RoundBitmapUtils;
import com.obvovik.utils.StoragePaths;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * 二维码工具类
 */

public class QRCodeUtil {
    /**
     * @return my qrcode
     */
    public static Bitmap createMyQRCode(){
        Bitmap myQRCode = null;
        try {
            // If the current user's cached icon exists on disk, it becomes the centre logo.
            String imagePath = StoragePaths.getCacheFilePath(StoragePaths.USER_ICON_FILE,
                    AppConfig.currentUser.account);
            Bitmap logo = null;
            if (new File(imagePath).exists()) {
                logo = BitmapFactory.decodeFile(imagePath);
            }
            // %a takes the contact target type code, and both %v and %m take the current session
            // id.
            String urlText = AppConfig.urlTemplate.replaceAll("%a", TargetType.CONTACT.getCode());
            urlText = urlText.replaceAll("%v", AppConfig.currentUser.sessionId + "");
            urlText = urlText.replaceAll("%m", AppConfig.currentUser.sessionId + "");
            myQRCode = createQRImage(AppConfig.qrcodeUrl+urlText, 300, 300, logo, null);
        }catch (Exception e){

        }
        // Any exception in the steps above is swallowed, and the method returns null.
        return myQRCode;
    }
    /**
     * @param teamId 供群二维码使用
     * @return the team qrcode
     */
    public static Bitmap createTeamQRCode(int teamId){
        Bitmap teamQRCode = null;
        try {
            String imagePath = StoragePaths.getCacheFilePath(StoragePaths.USER_ICON_FILE,
                    AppConfig.currentUser.account);
            Bitmap logo = null;
            if (new File(imagePath).exists()) {
                logo = BitmapFactory.decodeFile(imagePath);
            }
            // For a team, %a is the literal "t" and %v is the team id, and the URL is trimmed
            // before encoding.
            String urlText = AppConfig.urlTemplate.replaceAll("%a", "t");
            urlText = urlText.replaceAll("%v", String.valueOf(teamId));
            urlText = urlText.replaceAll("%m", AppConfig.currentUser.sessionId + "");
            teamQRCode = createQRImage((AppConfig.qrcodeUrl+urlText).trim(), 300, 300, null, null);
        }catch (Exception e){

        }
        return teamQRCode;
    }


    /**
     * 创建简单二维码
     * 
     * @param contents
     *            要生成二维码的图片内容
     * @param widthPix
     *            二维码图片的宽
     * @param heightPix
     *            二维码图片的高
     * @param logoBm
     *            位于二维码中心的logo图片
     * @param filePath
     *            未使用
     * @return 二维码图片，失败时为null
     */
    public static Bitmap createQRImage(String contents, int widthPix, int heightPix, Bitmap logoBm, String filePath) {
        Bitmap bitmap = null;
        try {
            if (contents == null || "".equals(contents)) {
                return null;
            }
            // 配置参数
            Map<EncodeHintType, Object> hst = new HashMap<EncodeHintType, Object>();
            hst.put(EncodeHintType.CHARACTER_SET, "utf-8");
            // 容错级别
            hst.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H);
            // 设置空白边距的宽度
            hst.put(EncodeHintType.MARGIN, 0);
            // 图像数据转换，使用了矩阵转换
            BitMatrix bitMatrix = new QRCodeWriter().encode(contents, BarcodeFormat.QR_CODE, widthPix,
                    heightPix, hst);
            // Level H leaves the most redundancy for the modules the logo covers, and margin 0
            // fills the size edge to edge. The buffer is row-major: in a 300x300 code, x=5, y=2 is
            // index 605.
            int[] pixels = new int[widthPix * heightPix];
            // 下面这里按照二维码的算法，逐个生成二维码的图片，
            // 两个for循环是图片横列扫描的结果
            for (int y = 0; y < heightPix; y++) {
                for (int x = 0; x < widthPix; x++) {
                    if (bitMatrix.get(x, y)) {
                        pixels[y * widthPix + x] = 0xff000000;
                    } else {
                        pixels[y * widthPix + x] = 0xffffffff;
                    }
                }
            }
            // 生成二维码图片的格式，使用ARGB_8888
            bitmap = Bitmap.createBitmap(widthPix, heightPix, Bitmap.Config.ARGB_8888);
            bitmap.setPixels(pixels, 0, widthPix, 0, 0, widthPix, heightPix);

            if (logoBm != null) {
                // addLogo can return null, so the result can be null even after encoding
                // succeeded.
                bitmap = addLogo(bitmap, logoBm);
            }
            return bitmap;
        } catch (Exception e) {
            e.printStackTrace();
            bitmap = null;
        }

        return bitmap;
    }

    /**
     * 在二维码中间添加Logo图案
     */
    private static Bitmap addLogo(Bitmap src, Bitmap logo) {
        Bitmap newBitmap = null;
        // A missing or zero-size source gives null, while a missing or zero-size logo returns the
        // source unchanged.
        if (src == null) {
            return newBitmap;
        }
        if (logo == null) {
            return src;
        }
        // 获取图片的宽高
        int srcWidth = src.getWidth();
        int srcHeight = src.getHeight();
        int logoWidth = logo.getWidth();
        int logoHeight = logo.getHeight();
        if (srcWidth == 0 || srcHeight == 0) {
            return newBitmap;
        }
        if (logoWidth == 0 || logoHeight == 0) {
            return src;
        }
        // logo大小为二维码整体大小的1/4
        float scaleFactor = srcWidth * 1.0f / 4 / logoWidth;
        // With a 300 px code and a 150 px logo, the scale is 300/4/150 = 0.5, so the logo is drawn
        // 75 px wide. Its height shrinks by the same factor.
        try {
            newBitmap = Bitmap.createBitmap(srcWidth, srcHeight, Bitmap.Config.ARGB_8888);
            logo = RoundBitmapUtils.roundCorners(logo);
            //画白色边框
            int borderWidth = 15;
            Paint logoBg = new Paint();
            logoBg.setColor(Color.WHITE);
            logoBg.setStyle(Paint.Style.STROKE);
            logoBg.setStrokeWidth(borderWidth);

            Canvas canvas = new Canvas(newBitmap);
            canvas.drawBitmap(src, 0, 0, null);
            // Scaling around the centre keeps the logo centred. Drawn from 75 to 225 in unscaled
            // coordinates, it lands from 112.5 to 187.5.
            canvas.scale(scaleFactor, scaleFactor, srcWidth / 2, srcHeight / 2);
            canvas.drawBitmap(logo, (srcWidth - logoWidth) / 2, (srcHeight - logoHeight) / 2, null);
            //画白色边框（和logo是同心矩形），位置和大小与logo一致
            int logoLeft = (srcWidth - logoWidth) / 2;
            int logoTop = (srcHeight - logoHeight) / 2;
            Rect logoBgRect = new Rect(logoLeft, logoTop, logoLeft + logoWidth, logoTop + logoHeight);
            RectF rectF = new RectF(logoBgRect);
            // The frame uses the logo's rectangle under the same scale, so its 15 px stroke and
            // radius also shrink, to 7.5 px at a scale of 0.5.
            canvas.drawRoundRect(rectF, 15, 15, logoBg);

            canvas.save(Canvas.ALL_SAVE_FLAG);
            canvas.restore();
        } catch (Exception e) {
            // Any drawing failure discards the composite and returns null.
            e.getStackTrace();
            newBitmap = null;
        }
        return newBitmap;
    }
}
