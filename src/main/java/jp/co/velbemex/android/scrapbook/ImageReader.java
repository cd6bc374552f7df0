/*
 * Lets the user pick an image from the gallery or take one with the camera, then turns the
 * returned picture into a bitmap that is rotated by its EXIF orientation and shrunk toward 640
 * pixels. The constructor builds a two-item dialog whose choices start the gallery or camera
 * activity with fixed request codes. The owning activity must pass its onActivityResult request
 * code and intent to result or resultFile, which switch on those same codes. Each picture is first
 * copied into a private temporary file, because the EXIF reader and the decoder below both work
 * from a file path.
 */
package jp.co.velbemex.android.scrapbook;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import jp.co.alnevo.debug.Dbg;

public class ImageReader implements Constants {


    /**
     * The name is fixed, so each resultFile call overwrites the previously cached image.
     */
    private static final String CACHE_IMAGE_FILE = "ImageReader_cache_image_file";
    private static final String TMP_IMAGE_FILE = "ImageReader_tmp_image_file";
    
    /**
     * Target edge length, used both for decode subsampling and for the final downscale.
     */
    private static final int IMAGE_MAX_PIXELS = 640;

    private AlertDialog mDialog = null;
    private Activity mMainActivity = null;
    /**
     * The camera is told to write here and result reads the same file back, so both must use this
     * one URI.
     */
    private Uri mUriForCamera;
    

    /**
     * The camera output path is tmpFilePath/Camera.jpg, and the dialog is built at once so
     * getDialog returns it from then on.
     */
    public ImageReader(Activity activity, File tmpFilePath) {
        mMainActivity = activity;
        mUriForCamera = Uri.fromFile(new File(tmpFilePath, "Camera.jpg"));
        
        makeDialog();
    }


    public AlertDialog getDialog() {
        return mDialog;
    }


    private void makeDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mMainActivity);
        CharSequence[] items = new CharSequence[] {
                mMainActivity.getString(R.string.sDrawingReadImageGallery),
                mMainActivity.getString(R.string.sDrawingReadImageCamera)
        };
        builder.setTitle(mMainActivity.getString(R.string.sDrawingReadImageTitle));
        builder.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Positions follow the items array: 0 is the gallery entry and 1 the camera entry.
                switch (which) {
                case 0:
                    // ギャラリー
                    sendIntentToGallery();
                    break;
                case 1:
                    // カメラ
                    sendIntentToCamera();
                    break;
                }
            }
        });
        mDialog = builder.create();
        mDialog.setOwnerActivity(mMainActivity);
    }
    
    private void sendIntentToGallery() {
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("image/*");
        // This request code must equal the gallery case in result.
        mMainActivity.startActivityForResult(intent, 196609);
    }
    
    private void sendIntentToCamera() {
        ContentValues values = new ContentValues();
        String filename = System.currentTimeMillis() + ".jpg";
        values.put(MediaStore.Images.Media.TITLE, filename);
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, mUriForCamera);
        // The camera saves the full picture to mUriForCamera, and this request code must equal the
        // camera case in result.
        mMainActivity.startActivityForResult(intent, 196610);
    }


    /**
     * Returns null for an unknown request code or for a gallery result with no intent. It also
     * returns null after an IOException, which additionally shows a toast.
     */
    public Bitmap result(int requestCode, Intent data) {
        Uri uri = null;
        Bitmap canvasBitmap = null;
        try {
            switch (requestCode) {
            case 196609:
                // ギャラリー
                if (data != null) {
                    uri = data.getData();
                    if (uri == null) {
                        throw new IOException("File not found");
                    }
                    canvasBitmap = readAndDrawBitmapFromUri(uri, false);
                }
                break;
            case 196610:
                // カメラ
                uri = lastUriForCamera();
                // The file at the fixed URI is tried first. A FileNotFoundException, whether the
                // file is missing or the decoder returned null, falls back to the URI the camera
                // put in the intent.
                try {
                    canvasBitmap = readAndDrawBitmapFromUri(uri, true);
                } catch (FileNotFoundException e) {
                    if (data != null) {
                        uri = data.getData();
                        canvasBitmap = readAndDrawBitmapFromUri(uri, true);
                    }
                }
                break;
            }
        }
        catch (IOException e) {
            Toast.makeText(mMainActivity.getApplicationContext(), R.string.sErrorLoadImage, Toast.LENGTH_SHORT).show();
            canvasBitmap = null;
        }
        return canvasBitmap;
    }

    /**
     * Compresses the bitmap from result into the cache file at quality 100 and recycles it, so
     * callers get only the file. Returns null if no bitmap came back or writing failed.
     */
    public File resultFile(int requestCode, Intent data) {
        Bitmap b = null;
        try {
            b = result(requestCode, data);
            if (b != null) {
                File path = new File(mMainActivity.getCacheDir(), CACHE_IMAGE_FILE);
                FileOutputStream fos = new FileOutputStream(path);
                b.compress(IMAGE_FORMAT, 100, fos);
                fos.close();
                b.recycle();
                return path;
            }
        } catch (IOException e) {
            Dbg.trace(e.toString());
        }
        return null;
    }

    /*
     * 指定された画像ファイルを読み込んで、Exifの向きに合わせて回転し、解像度を落とす処理を行う。
     */
    private Bitmap readAndDrawBitmapFromUri(Uri uri, boolean isSaveFile) throws FileNotFoundException, IOException
    {

        // The stream is copied in 4096-byte chunks until read returns -1.
        byte[] buff = new byte[4096];
        InputStream is = mMainActivity.getContentResolver().openInputStream(uri);
        
        File tmpImage = new File(mMainActivity.getFilesDir(), TMP_IMAGE_FILE);
        OutputStream os = null;
        try {
            os = new FileOutputStream(tmpImage);
            int len;
            while ((len = is.read(buff)) >= 0) {
                os.write(buff, 0, len);
            }
        } finally {
            is.close();
            if (os != null) {
                os.close();
            }
        }
        
        // 画像の回転有り無しを調べる
        ExifInterface exif = new ExifInterface(tmpImage.getAbsolutePath());
        // A missing orientation gives -1, and that or any value other than the three rotations
        // leaves the matrix as identity.
        int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,-1);
        Dbg.trace("orientation = " + exif.getAttribute(ExifInterface.TAG_ORIENTATION));

        Matrix matrix = new Matrix();
        switch (orientation) {
        case ExifInterface.ORIENTATION_NORMAL:
            // 回転なし
            break;
        case ExifInterface.ORIENTATION_ROTATE_90:
            matrix.postRotate(90);
            break;
        case ExifInterface.ORIENTATION_ROTATE_180:
            matrix.postRotate(180);
            break;
        case ExifInterface.ORIENTATION_ROTATE_270:
            matrix.postRotate(270);
            break;
        }
        
        // Subsampling during decode keeps the bitmap near the limit before the exact scale below
        // is applied.
        final BitmapFactory.Options options = checkSampleSize(tmpImage);
        
        Bitmap b = BitmapFactory.decodeFile(tmpImage.getAbsolutePath(), options);
        if (b == null) {
            throw new FileNotFoundException("bmp not found.");
        }
        float wratio = (float)IMAGE_MAX_PIXELS/b.getWidth();
        float hratio = (float)IMAGE_MAX_PIXELS/b.getHeight();
        // Scales only when both sides exceed 640 and uses the larger ratio, so the shorter side
        // becomes 640. For example, a 1000x800 decode gives ratios 0.64 and 0.8, a scale of 0.8,
        // and a result of 800x640.
        if (wratio < 1.0 && hratio < 1.0) {
            if (wratio < hratio) matrix.postScale(hratio,hratio);
            else matrix.postScale(wratio,wratio);
        }
        Bitmap nbmp = Bitmap.createBitmap(b,0,0,b.getWidth(),b.getHeight(),matrix,false);
        // createBitmap can return the source itself when no transform is needed, so the source is
        // recycled only when a new bitmap was made.
        if (nbmp != b) b.recycle();
        Dbg.trace("Bitmap size : (" + nbmp.getWidth() + "," + nbmp.getHeight() + ")");
        // The temporary copy is removed once it has been decoded.
        tmpImage.delete();
        b = nbmp;
        return b;
    }

    /***
     * 画像ファイルの大きさを調べ、最大解像度に収まるようにサンプリングサイズを設定したオプションを返す。
     * @param imageFile サンプリングする画像ファイル
     * @return サンプリングサイズを設定したデコード用オプション
     * @throws FileNotFoundException 
     * @throws IOException 
     */
    private BitmapFactory.Options checkSampleSize(File imageFile) throws FileNotFoundException, IOException
    {
        BitmapFactory.Options option = new BitmapFactory.Options();
        InputStream in = new FileInputStream(imageFile);
        try  {
            if (in != null) {
                final int maxPixel = IMAGE_MAX_PIXELS; /* 読み込む最大の解像度 */
                option.inDither = false;
                option.inPreferredConfig = Bitmap.Config.ARGB_8888;
                option.inScaled = true;
                option.inPurgeable = true;
                option.inInputShareable = true;

                option.inJustDecodeBounds = true; 
                // With inJustDecodeBounds set, only outWidth and outHeight are filled and no
                // pixels are allocated.
                BitmapFactory.decodeStream(in, null, option);
                
                if (option.outWidth > maxPixel || option.outHeight > maxPixel) {
                    // Both divisions are between ints. A 2000x1500 image gives 3 and 2 and a
                    // sample size of 3, while a 1000x700 image gives 1 and 1.
                    double ratiox = option.outWidth / maxPixel;
                    double ratioy = option.outHeight / maxPixel;
                    option.inSampleSize = (int)((ratiox >= ratioy) ? ratiox : ratioy);
                    
                }
                else {
                    option.inSampleSize = 1;
                }

                // Cleared so that decodeFile, given these options, produces pixels.
                option.inJustDecodeBounds = false;
            }
        } finally {
            in.close();
        }
        
        return option;
        
    }

    public Uri lastUriForCamera() {
        Dbg.trace(mUriForCamera.toString());
        return mUriForCamera;
    }
}
