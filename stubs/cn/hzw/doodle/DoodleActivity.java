// Stand-in for the doodle library (cn.hzw.doodle), which no registry serves: shows the image,
// draws the finger's strokes on it, and Save writes the result as a PNG beside the original and
// finishes with RESULT_OK and its path.
package cn.hzw.doodle;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.FileOutputStream;
import java.io.IOException;

public class DoodleActivity extends Activity {
    public static final String KEY_PARAMS = "key_doodle_params";
    public static final String KEY_IMAGE_PATH = "key_image_path";
    private float lastX;
    private float lastY;

    public static void startActivityForResult(Activity activity, DoodleParams params, int requestCode) {
        Intent intent = new Intent(activity, DoodleActivity.class);
        intent.putExtra(KEY_PARAMS, params);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DoodleParams params = (DoodleParams) getIntent().getSerializableExtra(KEY_PARAMS);
        if (params.mIsFullScreen) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        // mSupportScaleItem is never read here, though the library's editor uses it to allow
        // scaling items.
        Bitmap bitmap = BitmapFactory.decodeFile(params.mImagePath).copy(Bitmap.Config.ARGB_8888, true);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(params.mPaintColor);
        paint.setStrokeWidth(params.mPaintUnitSize);
        paint.setStrokeCap(Paint.Cap.ROUND);
        ImageView image = new ImageView(this);
        image.setImageBitmap(bitmap);
        // This stub offers only one-finger freehand lines; the library's editor also zooms and
        // offers shapes, text and erasing.
        image.setOnTouchListener((v, event) -> {
            // Finger position on screen, mapped to the bitmap's pixels.
            Matrix toBitmap = new Matrix();
            image.getImageMatrix().invert(toBitmap);
            float[] point = {event.getX(), event.getY()};
            toBitmap.mapPoints(point);
            if (event.getAction() != MotionEvent.ACTION_DOWN) {
                canvas.drawLine(lastX, lastY, point[0], point[1], paint);
                image.invalidate();
            }
            lastX = point[0];
            lastY = point[1];
            return true;
        });
        Button save = new Button(this);
        save.setText("Save");
        save.setOnClickListener(v -> {
            String out = params.mImagePath + ".doodle.png";
            try (FileOutputStream stream = new FileOutputStream(out)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                setResult(RESULT_OK, new Intent().putExtra(KEY_IMAGE_PATH, out));
                finish();
            } catch (IOException e) {
                e.printStackTrace();
            }
        });
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(image, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        layout.addView(save);
        setContentView(layout);
    }
}
