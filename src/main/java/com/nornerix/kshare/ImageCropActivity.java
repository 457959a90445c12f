/*
 * Crops the picture another screen left in MyConstants.selectedImageBitmap, shows it, and uploads
 * it on Send. onCreate runs crop once and keeps the result in croppedBitmap, which is the picture
 * that uploadImage later saves to a file and posts. The crop step converts the bitmap into an
 * OpenCV matrix and finds edges on a grey, scaled-down copy. It keeps the largest near-rectangular
 * four-point outline and cuts the full-size picture to that outline's box. A successful upload is
 * stored in the local message database, and the screen ends with RESULT_OK.
 */
package com.nornerix.kshare;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.nornerix.kshare.helpers.DBHelper;
import com.nornerix.kshare.helpers.JsonPlaceHolderApi;
import com.nornerix.kshare.helpers.KShare;
import com.nornerix.kshare.helpers.MathUtils;
import com.nornerix.kshare.helpers.MyConstants;
import com.nornerix.kshare.helpers.SaveSharedPreference;
import com.nornerix.kshare.models.clsMessage;
import com.nornerix.kshare.util.Constants;
import com.nornerix.kshare.util.FileUtility;
import com.google.gson.JsonObject;

import org.bytedeco.javacpp.Loader;
import org.bytedeco.opencv.opencv_java;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.MatOfPoint2f;
import org.opencv.core.Point;
import org.opencv.core.Rect;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Crops MyConstants.selectedImageBitmap to the largest four-cornered outline in it (the whole
 * picture when there is none), shows it, and on Send uploads it to MyConstants.market_id.
 */
public class ImageCropActivity extends AppCompatActivity {
    ImageView imageView;
    Button btnSend;
    /**
     * Set once in onCreate and read again by uploadImage, so the file sent is the same picture
     * that is on screen.
     */
    Bitmap croppedBitmap;
    /**
     * A new dialog is made on each upload, and the network callbacks and onDestroy dismiss
     * whichever one is latest.
     */
    ProgressDialog pDialog;

    static {
        // OpenCV's Java API needs its native library, loaded once.
        Loader.load(opencv_java.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_crop);

        imageView = findViewById(R.id.imageView);
        btnSend = findViewById(R.id.btnSend);

        croppedBitmap = crop(MyConstants.selectedImageBitmap);
        imageView.setImageBitmap(croppedBitmap);

        btnSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                uploadImage();
            }
        });
    }

    /**
     * The outline is searched on a grey copy at most 500 pixels wide; its corners are scaled back
     * to the picture, and the picture is cut to their bounding rectangle.
     */
    static Bitmap crop(Bitmap bitmap) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        byte[] rgba = new byte[w * h * 4];
        // Android packs each pixel as one ARGB int, while a CV_8UC4 matrix wants R, G, B, A bytes,
        // so each int is split and reordered; for example 0xFF112233 becomes 0x11, 0x22, 0x33,
        // 0xFF.
        for (int i = 0; i < pixels.length; i++) {
            rgba[i * 4] = (byte) (pixels[i] >> 16);
            rgba[i * 4 + 1] = (byte) (pixels[i] >> 8);
            rgba[i * 4 + 2] = (byte) pixels[i];
            rgba[i * 4 + 3] = (byte) (pixels[i] >> 24);
        }
        Mat mat = new Mat(h, w, CvType.CV_8UC4);
        mat.put(0, 0, rgba);

        // Only pictures wider than 500 pixels are shrunk: a width of 2000 gives 0.25, and a width
        // of 400 keeps 1.0 because min never lets the copy grow.
        double scale = Math.min(1.0, 500.0 / w);
        Mat edges = new Mat();
        Imgproc.cvtColor(mat, edges, Imgproc.COLOR_RGBA2GRAY);
        Imgproc.resize(edges, edges, new Size(w * scale, h * scale));
        Imgproc.GaussianBlur(edges, edges, new Size(5, 5), 0);
        Imgproc.Canny(edges, edges, 75, 200);

        List<MatOfPoint> contours = new ArrayList<>();
        Imgproc.findContours(edges, contours, new Mat(), Imgproc.RETR_LIST, Imgproc.CHAIN_APPROX_SIMPLE);
        MatOfPoint2f largest = null;
        // The search starts at 1000 rather than 0, so quadrilaterals of 1000 square pixels or less
        // (in the scaled copy) never count, and noise cannot become the crop.
        double largestArea = 1000;
        for (MatOfPoint contour : contours) {
            MatOfPoint2f curve = MathUtils.toMatOfPointFloat(contour);
            MatOfPoint2f approx = new MatOfPoint2f();
            // The tolerance is 2% of the closed perimeter; a perimeter of 800 lets points drift 16
            // pixels, which folds a slightly wavy paper edge into four corners.
            Imgproc.approxPolyDP(curve, approx, 0.02 * Imgproc.arcLength(curve, true), true);
            double area = Math.abs(Imgproc.contourArea(approx));
            // All three tests must pass: exactly four points, more area than the best so far, and
            // corners near square.
            if (approx.total() == 4 && area > largestArea && hasRightAngles(approx.toArray())) {
                largest = approx;
                largestArea = area;
            }
        }
        if (largest == null) {
            return bitmap;
        }
        // Corners are scaled by 1/scale back to full-size coordinates; with scale 0.25, a corner
        // at (100, 50) becomes (400, 200).
        Rect r = Imgproc.boundingRect(MathUtils.toMatOfPointInt(MathUtils.scaleRectangle(largest, 1 / scale)));
        int x = Math.max(0, r.x);
        int y = Math.max(0, r.y);
        // The box is clamped to the bitmap, because createBitmap throws when the area reaches
        // outside it; with w = 1000, r.x = 950 and r.width = 80, the width becomes 50.
        return Bitmap.createBitmap(bitmap, x, y, Math.min(r.width, w - x), Math.min(r.height, h - y));
    }

    // Each corner's cosine is near 0, so the outline is close to a rectangle.
    private static boolean hasRightAngles(Point[] corners) {
        // The calls use the corner triples (0,2,1), (1,3,2), (2,0,3) and (3,1,0), and any result
        // beyond 0.3 in magnitude rejects the outline.
        for (int i = 0; i < 4; i++) {
            if (Math.abs(MathUtils.angle(corners[i], corners[(i + 2) % 4], corners[(i + 1) % 4])) > 0.3) {
                return false;
            }
        }
        return true;
    }

    /**
     * The dialog cannot be cancelled, so the user waits until one of the callbacks dismisses it.
     */
    public void uploadImage() {
        pDialog = new ProgressDialog(this);
        pDialog.setMessage("Loading...");
        pDialog.setCancelable(false);
        pDialog.show();

        File file = new File(FileUtility.saveBitmapReturnPath(croppedBitmap));
        JsonPlaceHolderApi jsonPlaceHolderApi = KShare.getClient(Constants.REMOTE_SERVER_URL);
        // The multipart request carries the stored user id, the market id from MyConstants and the
        // cropped file as "filePart".
        Call<JsonObject> call = jsonPlaceHolderApi.createdPostImage("api/uploadfile",
                RequestBody.create(MediaType.parse("multipart/form-data"), SaveSharedPreference.getUserID(getApplicationContext())),
                RequestBody.create(MediaType.parse("multipart/form-data"), MyConstants.market_id),
                MultipartBody.Part.createFormData("filePart", file.getName(), RequestBody.create(MediaType.parse("image/*"), file)));

        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                pDialog.dismiss();
                // A non-2xx reply stops here, before the body is read.
                if (!response.isSuccessful()) {
                    Toast.makeText(getApplicationContext(), "Fail", Toast.LENGTH_SHORT).show();
                    return;
                }
                JsonObject jo = response.body();
                // The server can answer 200 with a non-success status; its message is then shown
                // after the word "error".
                if (!jo.get("status").getAsString().equals("success")) {
                    Toast.makeText(getApplicationContext(), "error" + jo.get("message").getAsString(), Toast.LENGTH_SHORT).show();
                    return;
                }
                JsonObject jobj = jo.get("data").getAsJsonObject();
                clsMessage cm = new clsMessage();
                cm.sid = jobj.get("id").getAsLong();
                cm.message = jobj.get("message").getAsString();
                cm.mtype = jobj.get("mtype").getAsInt();
                cm.isadmin = jobj.get("isadmin").getAsInt() != 0;
                cm.user_id = jobj.get("user_id").getAsInt();
                // The user name and market name come from the top-level reply, while the other
                // fields come from "data".
                cm.username = jo.get("user_name").getAsString();
                cm.time = jobj.get("created_at").getAsString();
                cm.status = jobj.get("status").getAsInt();
                cm.market_id = jobj.get("market_id").getAsInt();
                cm.market_name = jo.get("market_name").getAsString();
                // The message is saved locally before finishing, so a caller that reloads on
                // RESULT_OK finds it in the database.
                new DBHelper(getApplicationContext()).insertMessage(cm);

                setResult(RESULT_OK);
                finish();
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                pDialog.dismiss();
                Toast.makeText(getApplicationContext(), "Fail", Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The dialog is dismissed if still showing, so its window is not left attached to a
        // destroyed activity.
        if (pDialog != null && pDialog.isShowing()) {
            pDialog.dismiss();
        }
    }
}
