/*
 * Lays the images named in the imgList extra out as one scrolling column, each sized to its
 * bitmap. A tap on any of them goes to MainActivity.startDoodle, with this activity as the one
 * that starts the editor.
 */
package com.priribex.yuyin.wm;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.priribex.yuyin.MainActivity;

/** Shows each image of the "imgList" extra; tapping one opens it in the doodle editor. */
public class TestWM extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);
        // The extra must be present: without it the loop gets null and throws.
        for (String path : getIntent().getStringArrayListExtra("imgList")) {
            ImageView image = new ImageView(this);
            image.setAdjustViewBounds(true);
            image.setImageBitmap(BitmapFactory.decodeFile(path));
            image.setOnClickListener(v -> MainActivity.startDoodle(this, path));
            list.addView(image);
        }
        ScrollView scroll = new ScrollView(this);
        scroll.addView(list);
        setContentView(scroll);
    }
}
