/*
 * Turns a camera or picker result into a downscaled, upright JPEG saved in the app's external
 * images folder and returned as a FileProvider URI. It also reads an image URI into a Base64
 * string. Both jobs run on one single-thread executor, so they run one at a time in submission
 * order. Each call gets its own LiveData, which receives the outcome, or null on failure.
 * photoFile is shared between these jobs and the public reset methods; when set, it is the
 * camera's output file, which processCameraResult reads, deletes and forgets.
 */
package com.cyteria.home.companion.presentation.device;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.util.Base64;

import androidx.core.content.FileProvider;
import androidx.exifinterface.media.ExifInterface;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PhotoProcessor {
    private ExecutorService executor;
    private final Context context;
    private File photoFile;

    public PhotoProcessor(Context context) {
        this.context = context;
        executor = Executors.newSingleThreadExecutor();
    }

    private Bitmap rotateBitmap(Bitmap source, float angle) {
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        // createBitmap with the rotation matrix returns a new bitmap, so 2000x1500 rotated by 90
        // becomes 1500x2000. The source is recycled, so callers must use only the returned bitmap.
        Bitmap ret = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
        /* the recycle method is intended to signal that the bitmap is no longer needed.
         * There is no guarantee on how long the memory will be occupied. */
        source.recycle();
        return ret;
    }

    private Bitmap decodeSampledBitmap(Uri photoUri, int reqWidth, int reqHeight) {
        try {
            InputStream is = context.getContentResolver().openInputStream(photoUri);

            BitmapFactory.Options options = new BitmapFactory.Options();

            options.inJustDecodeBounds = true;
            // With inJustDecodeBounds only outWidth and outHeight are filled in. This consumes the
            // stream, so a second stream is opened for the real decode.
            BitmapFactory.decodeStream(is, null, options);

            is.close();

            final int height = options.outHeight;
            final int width = options.outWidth;
            boolean isLandscape = width > height;
            int boxHeight = isLandscape ? reqHeight : reqWidth;
            int boxWidth = isLandscape ? reqWidth : reqHeight;
            // The box is turned to match the picture, and the smaller whole ratio is used so
            // neither side ends up below the box. For a 1920x1080 request, 4000x3000 gives
            // min(4000/1920, 3000/1080) = 2 and decodes about 2000x1500. A portrait 3000x4000 uses
            // the box 1080x1920 and also gets 2. A picture smaller than the box gives 0, which
            // BitmapFactory treats as 1.
            int inSampleSize = Math.min(width / boxWidth, height / boxHeight);

            options.inJustDecodeBounds = false;
            options.inSampleSize = inSampleSize;
            options.inPurgeable = true;

            is = context.getContentResolver().openInputStream(photoUri);

            Bitmap image = BitmapFactory.decodeStream(is, null, options);
            is.close();
            return image;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    private Bitmap fixOrientation(Uri photoUri, Bitmap bmp) {
        try (InputStream is = context.getContentResolver().openInputStream(photoUri)) {
            ExifInterface exif = new ExifInterface(is);
            // A missing tag reads as 1, normal orientation. Only the three rotation values change
            // the bitmap; any other value, including the mirrored ones, leaves it as decoded.
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 1);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    bmp = rotateBitmap(bmp, 90);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    bmp = rotateBitmap(bmp, 180);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    bmp = rotateBitmap(bmp, 270);
                    break;

                case ExifInterface.ORIENTATION_NORMAL:
                    break;
            }
        } catch (Exception e) {
            // Any failure reading EXIF keeps the bitmap unrotated rather than losing the picture.
            e.printStackTrace();
        }
        return bmp;
    }

    private Uri saveCompressedImage(Bitmap bmp) {
        try {
            File f = createImageFile();
            if (f != null) {
                // The authority must match the FileProvider declared for this package; otherwise
                // getUriForFile throws and null is returned.
                Uri uriImg = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", f);
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                // lowered by 5 before each attempt, so the first attempt uses quality 100
                int qualityLevel = 105;
                final int maxSize = 2 * 1024 * 1024;
                int size = maxSize;
                // Quality drops by 5 until the JPEG is under 2 MiB (2,097,152 bytes) or quality 5
                // has been tried, so the attempts run 100, 95, ... 5, at most 20 of them. The
                // buffer is emptied before each attempt so it measures only that attempt's output.
                // The last buffer is written even if it is still at or above the limit.
                while (size >= maxSize && qualityLevel > 5) {
                    try {
                        baos.flush();
                        baos.reset();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    qualityLevel -= 5;
                    bmp.compress(Bitmap.CompressFormat.JPEG, qualityLevel, baos);
                    size = baos.toByteArray().length;
                }

                try {
                    FileOutputStream outputStream = new FileOutputStream(f);
                    outputStream.write(baos.toByteArray());
                    outputStream.flush();
                    outputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                return uriImg;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    private void processCameraResult(Intent data, MutableLiveData<Uri> result) {
        Uri sourceUri;
        if (data == null || data.getData() == null) {
            // With no data URI the camera wrote to photoFile; without one there is no picture.
            if (photoFile == null) {
                result.postValue(null);
                return;
            }
            sourceUri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", photoFile);
        }
        else {
            sourceUri = data.getData();
        }
        // The bitmap is decoded against a 1920x1080 box turned to the picture's orientation,
        // before EXIF rotation and compression.
        Bitmap bmp = decodeSampledBitmap(sourceUri, 1920, 1080);
        if (bmp == null) {
            // Not a picture, or it could not be read.
            result.postValue(null);
            return;
        }
        bmp = fixOrientation(sourceUri, bmp);
        Uri savedUri = saveCompressedImage(bmp);
        // The saved file now holds the image, so the decoded bitmap and the camera's own file are
        // no longer needed. Clearing photoFile keeps a later job from reading it again.
        bmp.recycle();
        if (photoFile != null) {
            photoFile.delete();
        }
        photoFile = null;
        result.postValue(savedUri);

    }

    private File createImageFile() throws IOException {
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        // getExternalFilesDir returns null when shared storage is unavailable, which makes this
        // line throw. saveCompressedImage catches that and returns null.
        File storageDir = new File(context.getExternalFilesDir(null).getAbsolutePath() + File.separator + "images");
        if (!storageDir.exists()) {
            storageDir.mkdir();
        }

        File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );

        return image;
    }

    public LiveData<Uri> processIntent(Intent data) {
        MutableLiveData<Uri> result = new MutableLiveData<>();

        // Must not be called after shutdown, which sets executor to null.
        executor.submit(() -> processCameraResult(data, result));
        return result;
    }

    public LiveData<String> encodeImage(Uri uri) {
        MutableLiveData<String> result = new MutableLiveData<>();
        executor.submit(() -> encodeUriToBase64(uri, result));
        return result;
    }

    private void encodeUriToBase64( Uri uri, MutableLiveData<String> result) {
        if (uri != null) {
            try (InputStream is = context.getContentResolver().openInputStream(uri)) {

                int i;
                byte[] buffer = new byte[1024 * 1024];
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                // read returns -1 at the end of the stream, which ends the loop. The whole content
                // is held in memory before it is encoded.
                while ((i = is.read(buffer)) > 0) {
                    baos.write(buffer, 0, i);
                }
                // Base64.DEFAULT breaks the output into lines of 76 characters.
                String base64EncodedImage = Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);
                result.postValue(base64EncodedImage);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        result.postValue(null);
    }

    public void deletePhotoFile() {
        if (photoFile != null) {
            photoFile.delete();
        }
    }

    /**
     * Drops a pending capture: its file is deleted and forgotten.
     */
    public void reset() {
        deletePhotoFile();
        photoFile = null;
    }

    public void shutdown() {
        if (executor != null) {
            // Jobs already submitted still run and post their results.
            executor.shutdown();
        }
        executor = null;
    }
}
