/*
 * Lets a screen take a photo with the camera or pick one from the gallery, and turns it into a
 * JPEG at least 640 pixels wide. The result goes to an LPAsyncTask, whose outcome reaches
 * subclasses through the onPhotoUpload hooks. openCamera or openGallery starts an activity for
 * result. onActivityResult then places the image in mPhotoFile, resizeImage decodes it, and the
 * EXIF orientation is read from the source and written onto a freshly saved JPEG before the task
 * runs on a thread pool. mPhotoFile and filename are shared between these steps, and filename
 * survives recreation through the saved state bundle. Each failure after a successful pick shows a
 * toast and calls onPhotoUploadFailed.
 */
package com.eltanex.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.widget.Toast;

import com.eltanex.app.LPApplication;
import com.eltanex.app.R;
import com.eltanex.data.LPResponse;
import com.eltanex.data.user.User;
import com.eltanex.utill.DateParser;
import com.eltanex.utill.LPAsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

abstract class BaseUploadPhotoFragment extends BaseFragment
{
    /**
     * Used to reach the content resolver for gallery images. This class never assigns it, so a
     * subclass must set it before a gallery result arrives.
     */
    protected FragmentActivity context;
    protected User user;

    /**
     * Set to the most recently started task; this class never clears it.
     */
    protected LPAsyncTask<Void, Void, String> currentUploadingTask;

    /** Name of the photo file. */
    protected String filename;

    /** Request codes. */
    protected static final int CAMERA_PICTURE = 1000, GALLERY_PICTURE = 1001;

    /**
     * The image being processed. It holds, in turn, the camera's output file or the temporary
     * gallery copy, and then the saved JPEG that onPostExecute deletes.
     */
    protected File mPhotoFile;

    /**
     * Receives the task's URL string, or null when the response lacked success or an id.
     */
    public void onPhotoUploadFinished(String photoURL)
    {
    }

    public void onPhotoUploadStarted()
    {
    }

    public void onPhotoUploadFailed()
    {
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Keeps the camera file name so onActivityCreated can rebuild mPhotoFile after the
        // fragment is recreated.
        outState.putString("filename", filename);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // Only a restore rebuilds mPhotoFile here. If no name was saved, a timestamp name without
        // the .jpg suffix that openCamera adds is used.
        if (savedInstanceState != null)
        {
            String f = savedInstanceState.getString("filename");
            if (f != null)
            {
                filename = f;
            }

            File dirPicture = new File(Environment.getExternalStorageDirectory(),
                Environment.DIRECTORY_PICTURES + "/loveplanet/");
            if (!dirPicture.exists())
            {
                dirPicture.mkdirs();
            }

            if (filename == null)
            {
                filename = DateParser.dateToString(new Date(), DateParser.DF_FILE);
            }
            mPhotoFile = new File(dirPicture, filename);
        }
    }

    protected void openGallery()
    {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        // The chooser returns the picked content with request code GALLERY_PICTURE.
        startActivityForResult(Intent.createChooser(intent, LPApplication.getInstance().getString(R.string.str_select_photo)),
            GALLERY_PICTURE);
    }

    protected void openCamera()
    {
        Intent pictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        File dirPicture = new File(Environment.getExternalStorageDirectory(),
            Environment.DIRECTORY_PICTURES + "/loveplanet/");
        if (!dirPicture.exists())
        {
            dirPicture.mkdirs();
        }

        // Each shot gets a fresh timestamped name. The file URI passed as EXTRA_OUTPUT tells the
        // camera app where to write the image, and the CAMERA_PICTURE branch then reads it from
        // mPhotoFile.
        filename = DateParser.dateToString(new Date(), DateParser.DF_FILE) + ".jpg";
        mPhotoFile = new File(dirPicture, filename);
        pictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(mPhotoFile));
        startActivityForResult(pictureIntent, CAMERA_PICTURE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled or failed pick ends here with only a log entry; onPhotoUploadFailed is not
        // called.
        if (resultCode != Activity.RESULT_OK)
        {
            Log.e(BaseFragment.TAG, "onActivityResult, bad resultCode " + resultCode);
            return;
        }

        Bitmap rawPhotoBitmap = null;

        System.gc();
        
        // Resets the retry budget that resizeImage spends on OutOfMemoryError: 3 allows up to
        // three retries for this result.
        count = 3;
        switch (requestCode)
        {
            case CAMERA_PICTURE:
                // The camera has already written to mPhotoFile, which resizeImage decodes.
                rawPhotoBitmap = this.resizeImage();
                break;
            case GALLERY_PICTURE:
                // Gallery content is copied to a local file so resizeImage can decode it by path.
                // The copy is deleted once its orientation is read, or deleted on any failure.
                Uri mImageUri = data.getData();

                File dirPicture = new File(Environment.getExternalStorageDirectory(),
                    Environment.DIRECTORY_PICTURES + "/loveplanet/");
                if (!dirPicture.exists())
                {
                    dirPicture.mkdirs();
                }
                String uploadFileName = dirPicture.getAbsolutePath() + "/" + DateParser.dateToString(new Date(), DateParser.DF_FILE) + ".jpg";

                Log.v("TEST", "uploadFileName:" + uploadFileName);
                try
                {
                    // chosen picture from gallery
                    try (InputStream inPutStream = context.getContentResolver().openInputStream(Uri.parse(mImageUri.toString()));
                        FileOutputStream fOutPutStream = new FileOutputStream(uploadFileName))
                    {
                        // Copies in 1 KB chunks until read returns -1. The try-with-resources
                        // closes both streams before the file is decoded.
                        byte[] dataBuffer = new byte[1024];
                        int readBytes = 0;
                        while ((readBytes = inPutStream.read(dataBuffer)) != -1)
                        {
                            fOutPutStream.write(dataBuffer, 0, readBytes);
                        }
                    }

                    mPhotoFile = new File(uploadFileName);
                    // resizeImage catches its own errors and returns null, so this catch handles
                    // the copy and a missing data URI. A null bitmap is handled by the check
                    // below.
                    rawPhotoBitmap = this.resizeImage();
                } catch (Exception e)
                {
                    new File(uploadFileName).delete();
                    e.printStackTrace();
                    LPApplication.getInstance().showToast(R.string.err_cant_add_photo, Toast.LENGTH_LONG);
                    onPhotoUploadFailed();
                    return;
                }

                break;
            default:
                Log.e(BaseFragment.TAG, "onActivityResult, requestCode " + requestCode);
                return;
        }

        // The normal orientation is used when the source has no tag or cannot be read.
        int orientation = ExifInterface.ORIENTATION_NORMAL;
        try
        {
            if (mPhotoFile != null)
            {
                ExifInterface exif = new ExifInterface(mPhotoFile.getAbsolutePath());
                orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            }
        } catch (IOException e)
        {
            Log.e("TEST", e.getLocalizedMessage());
        }
        // Camera files stay on disk here; only the gallery copy is removed.
        if (requestCode == GALLERY_PICTURE)
        {
            mPhotoFile.delete();
        }

        /* Save the bitmap to a file */
        if (rawPhotoBitmap == null || rawPhotoBitmap.getHeight() <= 0 || rawPhotoBitmap.getWidth() <= 0)
        {
            // Reached when decoding failed or produced no pixels; mPhotoFile is cleared before
            // reporting failure.
            LPApplication.getInstance().showToast(R.string.err_cant_add_photo, Toast.LENGTH_LONG);
            mPhotoFile = null;
            onPhotoUploadFailed();
            return;
        }

        ByteArrayOutputStream oStream = new ByteArrayOutputStream();
        // Re-encoding with compress writes no EXIF data, which is why the orientation was read
        // beforehand and is written back below.
        rawPhotoBitmap.compress(Bitmap.CompressFormat.JPEG, 100, oStream);

        File dirPicture = new File(Environment.getExternalStorageDirectory(),
            Environment.DIRECTORY_PICTURES + "/loveplanet/");

        if (!dirPicture.exists())
        {
            dirPicture.mkdirs();
        }

        String uploadFileName = DateParser.dateToString(new Date(), DateParser.DF_FILE) + ".jpg";

        try
        {
            File uploadFile = new File(dirPicture, uploadFileName);
            uploadFile.createNewFile();
            try (FileOutputStream oFStream = new FileOutputStream(uploadFile))
            {
                oStream.writeTo(oFStream);
                oStream.flush();
                oFStream.flush();
                oStream.close();
            }
            // From here mPhotoFile points at the re-encoded JPEG, which onPostExecute deletes
            // after the task finishes.
            mPhotoFile = uploadFile;
            try
            {
                ExifInterface exif = new ExifInterface(mPhotoFile.getAbsolutePath());
                // Restores the source's orientation tag on the new file. A failure here is only
                // logged, and the upload still proceeds.
                exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
                exif.saveAttributes();

            } catch (IOException e)
            {
                Log.e("TEST", e.getLocalizedMessage());
            }

        } catch (IOException e)
        {
            e.printStackTrace();
            // After a write failure the output file is deleted by name, and the task is never
            // started.
            new File(dirPicture, uploadFileName).delete();
            LPApplication.getInstance().showToast(R.string.err_cant_add_photo, Toast.LENGTH_LONG);
            onPhotoUploadFailed();
            return;
        }
        
        LPAsyncTask<Void, Void, String> upLoadTask = new LPAsyncTask<Void, Void, String>(getActivity())
        {
            @Override
            protected void onPreExecute()
            {
                // Sets showDialog before the base onPreExecute runs, so the base sees the new
                // value.
                this.showDialog = false;
                super.onPreExecute();
            }

            @Override
            protected String doInBackground(Void... params)
            {
                final LPResponse result = new LPResponse();

                String responsePhoto = null;

                // Success needs ok to be true and an id in jsResponse. Otherwise null is returned
                // and, if the activity exists, an error toast is posted to the UI thread, because
                // doInBackground runs off that thread.
                if (!result.ok || !result.jsResponse.has("id"))
                {

                    if (result != null && UserHomeActivity.getInstance() != null)
                    {
                        UserHomeActivity.getInstance().runOnUiThread(new Runnable()
                        {

                            @Override
                            public void run()
                            {
                                Log.v("TEST", "result:" + result.errno + " " + result.strServerResponse);

                                // UNKNOWN_ERROR gets a fixed bad-data message; any other errno
                                // shows the server's strErr text.
                                if (result.errno == LPResponse.UNKNOWN_ERROR)
                                {
                                    Toast.makeText(UserHomeActivity.getInstance(), R.string.err_cant_add_photo_bad_data, Toast.LENGTH_LONG)
                                        .show();
                                } else if (result.errno != LPResponse.UNKNOWN_ERROR)
                                {
                                    LPApplication.getInstance().showToast(result.strErr.toString(), Toast.LENGTH_LONG);
                                }

                            }
                        });
                    }
                } else
                {
                    // optString does not throw when url is absent.
                    responsePhoto = result.jsResponse.optString("url");
                }
                return responsePhoto;
            }

            @Override
            protected void onPostExecute(String photo)
            {
                super.onPostExecute(photo);
                try
                {
                    // Runs on the UI thread. The finished hook gets the URL or null, then the
                    // saved JPEG is deleted and forgotten. If mPhotoFile is already null, the
                    // resulting exception is only printed.
                    BaseUploadPhotoFragment.this.onPhotoUploadFinished(photo);
                    BaseUploadPhotoFragment.this.mPhotoFile.delete();
                    BaseUploadPhotoFragment.this.mPhotoFile = null;
                } catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        };

        currentUploadingTask = upLoadTask;
        
        // The started hook fires before the task is queued.
        onPhotoUploadStarted();
        upLoadTask.executeInThreadPool();
    }
    /**
     * Retry budget for OutOfMemoryError in resizeImage, reset to 3 by onActivityResult.
     */
    private int count = 3;
    /**
     * Decodes mPhotoFile into a bitmap: large images are subsampled by a power of two, and small
     * ones are scaled up. It returns null and shows a toast when the file is missing or decoding
     * fails.
     */
    private Bitmap resizeImage()
    {
        Bitmap loadedBitmap = null;
        try
        {
            System.gc();
            if (mPhotoFile != null)
            {
                BitmapFactory.Options options = new BitmapFactory.Options();
                // The first pass reads only the dimensions into outWidth and outHeight, without
                // allocating pixels.
                options.inJustDecodeBounds = true;
                try (FileInputStream boundsStream = new FileInputStream(mPhotoFile))
                {
                    BitmapFactory.decodeStream(boundsStream, null, options);
                }
                System.gc();
                // Large-image example: a 4000×3000 photo moves to scale 2 (2000×1500 still fits)
                // and then 4 (1000×750). Scale 8 would give 500 wide, below 640, so inSampleSize
                // is 4.
                if (options.outWidth >= 640 && options.outHeight >= 360)
                {
                    BitmapFactory.Options options2 = new BitmapFactory.Options();
                    int scale = 1;
                    while (options.outWidth / scale / 2 >= 640 && options.outHeight / scale / 2 >= 360)
                    {
                        scale *= 2;
                    }
                    options2.inSampleSize = scale;
                    System.gc();
                    loadedBitmap = BitmapFactory.decodeFile(mPhotoFile.getAbsolutePath(), options2);
                }
                else
                {
                    // an undecodable file leaves the width non-positive
                    while(options.outWidth > 0 && options.outWidth <= 640){
                        options.outWidth = 2*options.outWidth;
                        options.outHeight = 2*options.outHeight;
                    }
                    // Small-image example: 320×240 doubles to 640×480, then to 1280×960 because
                    // 640 still passes the check. A 1000×300 image skips the loop and is decoded
                    // at its own size.
                    int w = options.outWidth;
                    int h = options.outHeight;

                    Bitmap bm = BitmapFactory.decodeFile(mPhotoFile.getAbsolutePath());
                    // An unreadable file leaves a null bitmap or a non-positive size here, which
                    // ends in an exception caught below.
                    loadedBitmap = Bitmap.createScaledBitmap(bm, w, h, true);
                }
            } else
            {
                throw new FileNotFoundException("file not found");
            }
        }  catch (OutOfMemoryError e){
            // Retries the whole decode recursively while the budget lasts; the toast appears only
            // once the budget is spent.
            if(count-- > 0){
               System.gc();
               loadedBitmap = resizeImage();
            }
            else{
                LPApplication.getInstance().showToast(R.string.str_unable_to_save_photo, Toast.LENGTH_LONG);
                e.printStackTrace();
            }
          
        }catch (Exception e)
        {
            LPApplication.getInstance().showToast(R.string.str_unable_to_save_photo, Toast.LENGTH_LONG);
            e.printStackTrace();
        }
        return loadedBitmap;
    }
}
