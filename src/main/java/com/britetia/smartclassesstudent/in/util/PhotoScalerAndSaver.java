/*
 * Shrinks a large photo bitmap toward a 1000-pixel long side and rotates it by its EXIF
 * orientation tag. It then overwrites the target file with the result as a JPEG at quality 75.
 * Both public methods run the same steps: one resolves a content Uri to a file path through
 * Common.RealPath, the other takes a plain file path. IOExceptions are printed and dropped, so
 * callers get no sign of failure.
 */
package com.britetia.smartclassesstudent.in.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class PhotoScalerAndSaver {

    static String TAG = "PhotoScalerAndSaver";

    public static void saveScaledPhotoToFile(Context context, Bitmap oBitmap, Uri oUri) {

        int nBitmapWidth = oBitmap.getWidth();
        int nBitmapHeight = oBitmap.getHeight();

        // Width over height and height over width; the scaler multiplies the new long side by
        // whichever one gives the short side.
        double dAspectRatioH = nBitmapWidth * 1.0 / nBitmapHeight;
        double dAspectRatioW = nBitmapHeight * 1.0 / nBitmapWidth;

        // Both limits are 1000 pixels; a bitmap already within them comes back unchanged.
        Bitmap oScaledPhoto = getScaledBitmap(oBitmap, nBitmapWidth, nBitmapHeight, dAspectRatioH, dAspectRatioW, 1000, 1000);

        try {
            // EXIF is read from the Uri's path component, while the output path is resolved
            // separately below.
            ExifInterface oExifInterface = new ExifInterface(oUri.getPath());
            // A default of ORIENTATION_UNDEFINED means no rotation is applied when the tag is
            // absent.
            int orientation = oExifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);

            int nDegrees = exifToDegrees(orientation);

            Matrix oMatrix = new Matrix();
            if (orientation != ExifInterface.ORIENTATION_UNDEFINED) {
                oMatrix.preRotate(nDegrees);
            }

            Bitmap adjustedBitmap = Bitmap.createBitmap(oScaledPhoto, 0, 0, oScaledPhoto.getWidth(), oScaledPhoto.getHeight(), oMatrix, true);

            // When no scaling happened, oScaledPhoto is the caller's bitmap, so a rotated result
            // recycles the caller's input.
            if(adjustedBitmap != oScaledPhoto)
                oScaledPhoto.recycle();

            ByteArrayOutputStream oByteOutStream = new ByteArrayOutputStream();

            // The whole JPEG is built in memory before the file is opened, and the write replaces
            // the file's previous contents.
            adjustedBitmap.compress(Bitmap.CompressFormat.JPEG, 75, oByteOutStream);
            File oScaledImgFile = new File(Common.RealPath.getPathFromContentUri(context, oUri));
            // Returns false without error when the file exists; the stream below truncates it
            // either way.
            oScaledImgFile.createNewFile();

            try (FileOutputStream oFileOutputStream = new FileOutputStream(oScaledImgFile)) {
                oFileOutputStream.write(oByteOutStream.toByteArray());
            }

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static void saveScaledPhotoToFile(Context context, Bitmap oBitmap, String sUri) {

        int nBitmapWidth = oBitmap.getWidth();
        int nBitmapHeight = oBitmap.getHeight();

        double dAspectRatioH = nBitmapWidth * 1.0 / nBitmapHeight;
        double dAspectRatioW = nBitmapHeight * 1.0 / nBitmapWidth;

        Bitmap oScaledPhoto = getScaledBitmap(oBitmap, nBitmapWidth, nBitmapHeight, dAspectRatioH, dAspectRatioW, 1000, 1000);

        try {
            ExifInterface oExifInterface = new ExifInterface(sUri);
            int orientation = oExifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);

            int nDegrees = exifToDegrees(orientation);

            Matrix oMatrix = new Matrix();
            if (orientation != ExifInterface.ORIENTATION_UNDEFINED) {
                oMatrix.preRotate(nDegrees);
            }

            Bitmap adjustedBitmap = Bitmap.createBitmap(oScaledPhoto, 0, 0, oScaledPhoto.getWidth(), oScaledPhoto.getHeight(), oMatrix, true);
            if(adjustedBitmap != oScaledPhoto)
                oScaledPhoto.recycle();

            ByteArrayOutputStream oByteOutStream = new ByteArrayOutputStream();

            adjustedBitmap.compress(Bitmap.CompressFormat.JPEG, 75, oByteOutStream);
            File oScaledImgFile = new File(sUri);
            oScaledImgFile.createNewFile();

            try (FileOutputStream oFileOutputStream = new FileOutputStream(oScaledImgFile)) {
                oFileOutputStream.write(oByteOutStream.toByteArray());
            }

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Scales only when a side exceeds its limit; a square image above the limit matches neither
     * branch and comes back unscaled.
     */
    private static Bitmap getScaledBitmap(Bitmap oBitmap, int nBitmapWidth, int nBitmapHeight, double dAspectRatioH, double dAspectRatioW, int nHeight, int nWidth) {
        Bitmap oScaledPhoto = oBitmap;

        if(nBitmapWidth > nWidth || nBitmapHeight > nHeight) {

            if (nBitmapWidth > nBitmapHeight) {
                // landscape
                oScaledPhoto = scaleDeminsFromWidth(oScaledPhoto, nWidth, nBitmapHeight, dAspectRatioW);
            } else if (nBitmapHeight > nBitmapWidth) {
                // portrait
                oScaledPhoto = scaleDeminsFromHeight(oScaledPhoto, nHeight, nBitmapHeight, dAspectRatioH);
            }
        }
        return oScaledPhoto;
    }

    private static Bitmap scaleDeminsFromHeight(Bitmap realImage, int maxImageSize, int bHeight, double dAspectRatio) {

        // The new height is the larger of the limit and a quarter of the original height, so a
        // 1200x4800 bitmap gets height max(1000, 1200) = 1200 and width (int)(1200 * 0.25) = 300.
        int mnPortraitHeight = (int) Math.max(maxImageSize, bHeight * 0.25);
        int mnPortraitWidth = (int) (mnPortraitHeight * dAspectRatio);
        return Bitmap.createScaledBitmap(realImage, mnPortraitWidth, mnPortraitHeight, false);
    }

    private static Bitmap scaleDeminsFromWidth(Bitmap realImage, int maxImageSize, int bHeight, double dAspectRatio) {

        // For example, a 4000x1000 bitmap gets width max(1000, 250) = 1000 and height (int)(1000 *
        // 0.25) = 250.
        int mnLandscapeWidth = (int) Math.max(maxImageSize, bHeight * 0.25);
        int mnLandscapeHeight = (int) (mnLandscapeWidth * dAspectRatio);
        return Bitmap.createScaledBitmap(realImage, mnLandscapeWidth, mnLandscapeHeight, false);
    }

    /**
     * Maps the three pure rotation tags to degrees; every other value, including flips and normal,
     * gives 0.
     */
    private static int exifToDegrees(int nExifOrientation) {

        if (nExifOrientation == ExifInterface.ORIENTATION_ROTATE_90) { return 90; }
        else if (nExifOrientation == ExifInterface.ORIENTATION_ROTATE_180) {  return 180; }
        else if (nExifOrientation == ExifInterface.ORIENTATION_ROTATE_270) {  return 270; }
        return 0;
    }
}
