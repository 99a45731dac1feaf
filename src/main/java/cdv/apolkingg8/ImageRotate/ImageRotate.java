/*
 * Rotates an image read from a URI by a given number of degrees and writes it to a second URI as
 * JPEG, for the Cordova action "rotate". execute only parses the arguments and queues a MyThread
 * on the Cordova thread pool. That thread decodes with getBitmapFromPath, rotates and writes with
 * rotateBitmapAndSave, stores the outcome in successFlag and then calls MyCallback. MyCallback
 * answers the JavaScript side with either inSampleSize or errMsg.
 */
package cdv.apolkingg8.ImageRotate;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * Cordova plugin that decodes an image from a URI, rotates it and writes it back as JPEG. The
 * fields are shared by all rotations, so they run one at a time and each result is read from them
 * after its work finishes.
 */
public class ImageRotate extends CordovaPlugin {

    /**
     * Sample size given to BitmapFactory: 1 decodes at full size, and 2 decodes a 4000x3000 image
     * at about 2000x1500. It grows by one after each OutOfMemoryError and is the value sent to the
     * caller on success.
     */
    private int inSampleSize;
    /**
     * JPEG quality on the 0 to 100 scale used by Bitmap.compress.
     */
    private final int quality;
    /**
     * Written by MyThread.run and read by MyCallback.callback inside the same synchronized block.
     */
    private boolean successFlag;
    /**
     * Failure text sent to the caller when successFlag is false. It is set by a failed decode or a
     * failed write.
     */
    private String errMsg;

    public ImageRotate() {
        this.inSampleSize = 1;
        this.quality = 80;
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        boolean actionValidate = false;

        if (action.equals("rotate")) {
            String sourcePath = args.getString(0),
                    targetPath = args.getString(1);
            // A value that is not an integer, such as "90.5", throws NumberFormatException out of
            // execute before anything is queued.
            int deg = Integer.parseInt(args.getString(2));
            cordova.getThreadPool().execute(new MyThread(sourcePath, targetPath, deg, new MyCallback(callbackContext)));

            actionValidate = true;
        } else {
            callbackContext.error("execute fail!");
        }
        return actionValidate;
    }

    private Bitmap getBitmapFromPath(String srcPath) {
        Bitmap bitmap = null;

        ContentResolver cr = this.cordova.getActivity().getContentResolver();
        Uri uri = Uri.parse(srcPath);

        BitmapFactory.Options options = new BitmapFactory.Options();
        // RGB_565 stores 2 bytes per pixel instead of the 4 of ARGB_8888, which halves decode
        // memory and drops transparency.
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        options.inSampleSize = inSampleSize;
        // The stream is closed before a retry opens a new one.
        try (InputStream stream = cr.openInputStream(uri)) {
            bitmap = BitmapFactory.decodeStream(stream, null, options);
            // decodeStream returns null for data it cannot decode. rotateBitmapAndSave then
            // returns false without changing this message.
            if (bitmap == null) this.errMsg = "decode fail";
        } catch (OutOfMemoryError oom) {
            oom.printStackTrace();
            // retry with a larger sample size
            inSampleSize += 1;
            // The retry reopens the URI with the raised sample size, so a first OutOfMemoryError
            // leads to a decode at size 2.
            bitmap = getBitmapFromPath(srcPath);
        } catch (FileNotFoundException fnf) {
            fnf.printStackTrace();
            this.errMsg = "FileNotFoundException";
        } catch (IOException io) {
            // closing the source failed after the decode
            io.printStackTrace();
        }
        return bitmap;
    }

    private boolean rotateBitmapAndSave(Bitmap bitmap, String newPath, int deg) {
        boolean isSave = false;
        if (bitmap != null) {
            Matrix matrix = new Matrix();
            // The rotation is about the origin. createBitmap shifts the result back into view, so
            // 90 degrees on a 400x300 image gives 300x400, and the true flag enables filtering.
            matrix.postRotate(deg);
            Bitmap resultBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            // The source pixels are released before the write.
            bitmap.recycle();
            Uri uri = Uri.parse(newPath);
            OutputStream out;
            try {
                out = this.cordova.getActivity().getContentResolver().openOutputStream(uri);
                resultBitmap.compress(Bitmap.CompressFormat.JPEG, this.quality, out);
                out.close();
                // True only once the JPEG was written. A failed write leaves errMsg for the caller.
                isSave = true;
            } catch (FileNotFoundException fnf) {
                this.errMsg = "FileNotFoundException";
                fnf.printStackTrace();
            } catch (IOException io) {
                this.errMsg = "IOException";
                io.printStackTrace();
            }

            System.gc();
        }
        return isSave;
    }

    interface Callback {
        void callback();
    }

    private class MyCallback implements Callback {
        CallbackContext callbackContext;

        public MyCallback(CallbackContext c) {
            this.callbackContext = c;
        }
        public void callback() {
            if(successFlag) {
                // Sends the sample size that was used, for example 1 when no OutOfMemoryError
                // occurred.
                this.callbackContext.success(inSampleSize);
            } else {
                this.callbackContext.error(errMsg);
            }
        }
    }

    class MyThread implements Runnable {
        String sourcePath;
        String targetPath;
        int deg;
        Callback c;

        public MyThread(String sourcePath, String targetPath, int deg, Callback c) {
            this.c = c;
            this.sourcePath = sourcePath;
            this.targetPath = targetPath;
            this.deg = deg;
        }
        public void run() {
            // Holding the plugin lock from decode through callback makes concurrent rotate calls
            // wait, so each one reports its own flag and message.
            synchronized (ImageRotate.this) {
                successFlag = rotateBitmapAndSave(getBitmapFromPath(this.sourcePath), this.targetPath, this.deg);
                this.c.callback();
            }
        }
    }
}
