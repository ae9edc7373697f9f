/*
 * Saves the fractal bitmap as a JPEG in the app's external Pictures directory and then adds a copy
 * to the device's image collection. save finds the directory, builds a time-stamped file name,
 * checks that external storage is mounted for writing, creates and opens the file, compresses the
 * bitmap into it, closes the stream, and only then calls galleryAddPic. No failure is reported to
 * the user; a toast appears only when compression succeeds. The File checks between creation and
 * opening only write diagnostics to the log and do not change the flow.
 */
package com.wellelio.mandelbrot;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

class SaveBitmap
{
    /**
     * Used for the storage directory, the toast and the content resolver.
     */
    private final Context context;

    SaveBitmap(Context context)
    {
        this.context = context;   // Pass context as parameter from the calling Activity
    }

    void save(Bitmap bitmapFractal)
    {
        String sBaseFile = "IMG_";

        String  appBaseFolder = Environment.DIRECTORY_PICTURES;
        // getExternalFilesDir returns null when shared storage is not available, and the save then
        // ends silently.
        File path = context.getExternalFilesDir(appBaseFolder);

        if (path == null)
            return;

        Log.v("SaveBitmap", "path: " + path);

        // The name is IMG_, then year, month, day, an underscore, hour and minute in the default
        // time zone, then .jpg; two saves in the same minute target the same file.
        SimpleDateFormat simple = new SimpleDateFormat("yyyyMMdd_HHmm");
        Date date = new Date();

        String ext = ".jpg";
        String sDate      = simple.format(date);
        String sFileName  = sBaseFile + sDate + ext;

        String sFilePath = path.getPath() + File.separator + sFileName;
        Log.v("SaveBitmap", "Path: " + sFilePath);

        String mExternalStorageState = Environment.getExternalStorageState();

        Log.v("SaveBitmap", "state: " + mExternalStorageState);

        // Only a state of exactly MEDIA_MOUNTED lets the flag become true; every other state,
        // read-only included, ends the save before any file is touched.
        boolean mExternalStorageWriteable = false;

        if (mExternalStorageState.equals(Environment.MEDIA_MOUNTED))
        {
            Log.v("SaveBitmap", "state = MEDIA_MOUNTED");
            // We can read and write the media
            mExternalStorageWriteable = true;
        }
        else
        {
            Log.v("SaveBitmap", "state != MEDIA_MOUNTED");
            // Something else is wrong. It may be one of many other states, but all we need to know is we can neither read nor write
        }

        if (mExternalStorageState.equals(Environment.MEDIA_MOUNTED_READ_ONLY))
        {
            Log.v("SaveBitmap", "state = MEDIA_MOUNTED_READ_ONLY");
            mExternalStorageWriteable = false;
        }
        else
        {
            Log.v("SaveBitmap", "state != MEDIA_MOUNTED_READ_ONLY");
        }

        if (!mExternalStorageWriteable)
            return;

        File mediaFile;
        boolean bOpenSuccess = false;
        boolean bCloseSuccess = false;

        boolean bGotExtDir;

        // If this fails, bGotExtDir is false and the else branch at the end returns.
        try
        {
            mediaFile = new File(sFilePath);

            bGotExtDir = true;
        }
        catch (Exception e)
        {
            mediaFile = null;
            bGotExtDir = false;

            Log.v("getOutputMediaFile", "Exception");
        }

        FileOutputStream fileOutStream = null;

        if (bGotExtDir)
        {
            Log.v("getOutputMediaFile", "mediaFile path: " + mediaFile.getPath());

            try
            {
                // createNewFile returns false when the file already exists; that is only logged,
                // and the file is still opened below.
                boolean createFile = mediaFile.createNewFile();
                if (createFile)
                {
                    Log.v("getOutputMediaFile", "mediaFile createNewFile() success!");
                }
                else
                {
                    Log.v("getOutputMediaFile", "mediaFile createNewFile() failed!");
                }
            }
            catch (IOException e)
            {
                Log.v("getOutputMediaFile", "mediaFile createNewFile() IOException!");
            }

            // These checks only log the file's state; none of them affects what happens next.
            if (mediaFile.exists())
            {
                Log.v("getOutputMediaFile", "mediaFile exists!");
            }
            else
            {
                Log.v("getOutputMediaFile", "mediaFile doesn't exist!");
            }
            if (mediaFile.canWrite())
            {
                Log.v("getOutputMediaFile", "mediaFile.can write!");
            }
            else
            {
                Log.v("getOutputMediaFile", "mediaFile.can't write!");
            }

            if (mediaFile.canRead())
            {
                Log.v("getOutputMediaFile", "mediaFile.can read!");
            }
            else
            {
                Log.v("getOutputMediaFile", "mediaFile.can't read!");
            }

            if (mediaFile.isFile())
            {
                Log.v("getOutputMediaFile", "mediaFile is a filename!");
            }
            else
            {
                Log.v("getOutputMediaFile", "mediaFile is NOT a filename!");
            }

            if (mediaFile.isDirectory())
            {
                Log.v("getOutputMediaFile", "mediaFile is a Directory!");
            }
            else
            {
                Log.v("getOutputMediaFile", "mediaFile is NOT a Directory!");
            }

            if (mediaFile.canExecute())
            {
                Log.v("getOutputMediaFile", "mediaFile can Execute!");
            }
            else
            {
                Log.v("getOutputMediaFile", "mediaFile can NOT Execute!");
            }

            try
            {
                // Opening the stream truncates any existing file, so a save in the same minute
                // replaces the earlier image.
                fileOutStream = new FileOutputStream(mediaFile);

                bOpenSuccess = true;
            }
            catch (FileNotFoundException e)
            {
                Log.v("SaveBitmap", "FileNotFoundException");
                e.printStackTrace();
            }

            // Without a stream there is nothing to write or close, so the save ends here.
            if (!bOpenSuccess)
            {
                Log.v("SaveBitmap", "bOpenSuccess is false - game over!");
                return;
            }

            Log.v("SaveBitmap", "Seems we were able to successfully open the file");

            // Write the compressed bitmap at the destination specified by outputStream.
            Log.v("saveBitmapFile", "Calling bitmap.compress()");

            // JPEG at quality 85 out of 100, written straight to the open stream.
            boolean bSuccess = bitmapFractal.compress(Bitmap.CompressFormat.JPEG, 85, fileOutStream);

            if (bSuccess)
            {
                Log.v("SaveBitmap", "Bitmap saved successfully!");

                Toast.makeText(context, "Success", Toast.LENGTH_SHORT).show();
            }
            else
            {
                Log.v("SaveBitmap", "Bitmap save failed!");
            }

            // A failed compress still reaches this point, and if the close succeeds the gallery
            // step runs anyway.
            try
            {
                fileOutStream.flush();
                fileOutStream.close();

                bCloseSuccess = true;
            }
            catch (IOException e)
            {
                Log.v("SaveBitmap", "IOException on close");
                e.printStackTrace();
            }
        }
        else
        {
            Log.v("getOutputMediaFile", "Failed creating mediaFile");

            return;
        }

        // Adding to the gallery depends only on the stream closing without an IOException.
        if (!bCloseSuccess)
        {
            Log.v("SaveBitmap", "bCloseSuccess is false - game over!");
            return;
        }

        Log.v("SaveBitmap", "Seems we were able to successfully Close the file");

        galleryAddPic(bitmapFractal, sFilePath, sFileName);
    }

    private void galleryAddPic(Bitmap bitmapFractal, String pictureFile, String sFileName)
    {
        // At the end of the saving the image,
        // write the following to the Gallery afterwards:
        ContentResolver cr = context.getContentResolver();

        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, sFileName);
        values.put(MediaStore.Images.Media.DATA, pictureFile);
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        // insertImage writes the bitmap itself as a new gallery entry, titled with the file name
        // and a fixed description, separate from the file saved above.
        MediaStore.Images.Media.insertImage(cr, bitmapFractal, sFileName, "Mandelbrot fractal image");
    }
}
