/*
 * Full-screen activity that decodes the image file named by the intent's strings[22] extra and
 * stretches it over the view. A tap opens the strings[21] link and finishes this activity, so Back
 * afterwards does not return to the ad.
 */
package com.belviren.alcyone.maia.market;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.belviren.alcyone.StringTable;

/**
 * The launch-screen ad: shows the cached image that launchNextGame names over the screen; a tap
 * opens the game's store link.
 */
public class Hours extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Read once and kept final so the click listener can use it.
        final String link = getIntent().getStringExtra(StringTable.strings[21]);
        ImageView image = new ImageView(this);
        // decodeFile returns null when the file cannot be decoded, which leaves the view blank.
        image.setImageBitmap(BitmapFactory.decodeFile(getIntent().getStringExtra(StringTable.strings[22])));
        // FIT_XY fills the whole view and ignores the image's aspect ratio.
        image.setScaleType(ImageView.ScaleType.FIT_XY);
        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
                finish();
            }
        });
        setContentView(image);
    }
}
