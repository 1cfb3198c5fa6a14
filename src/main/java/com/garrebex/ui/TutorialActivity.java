/*
 * Builds the tutorial page in code. For each of eight steps it appends a row to main_layout with a
 * screenshot at the top right and a gray description text to its left. Both resources are found by
 * name at run time, so adding steps means changing the loop bound and packaging matching
 * resources.
 */
package com.garrebex.ui;

import android.graphics.Color;
import android.os.Bundle;
import android.view.Menu;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garrebex.R;
import com.garrebex.util.AppSettings;

public class TutorialActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tutorial);

        // Add screenshot
        populateTutorial();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    private void populateTutorial() {
        LinearLayout mainLayout = (LinearLayout) findViewById(R.id.main_layout);
        String packageName = getPackageName();

        // Steps are numbered from 1, so the loop expects drawables and strings named tutorial_1
        // through tutorial_8.
        for (int i = 1; i <= 8; i++) {
            // Row layout
            RelativeLayout rowLayout = new RelativeLayout(this);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            params.setMargins(0, 0, 0, AppSettings.dpToPx(this, 15.0F));
            rowLayout.setLayoutParams(params);
            mainLayout.addView(rowLayout);

            // Add Image on top right
            ImageView image = new ImageView(this);
            // Each image gets a distinct id, a fixed base plus the step number, so the text in the
            // same row can be placed LEFT_OF it.
            image.setId(19828 + i);
            // The width goes through dpToPx from 200 while the height wraps; setAdjustViewBounds
            // below lets the height follow the screenshot's aspect ratio.
            RelativeLayout.LayoutParams imgParams = new RelativeLayout.LayoutParams(AppSettings.dpToPx(this, 200.0F), LinearLayout.LayoutParams.WRAP_CONTENT);
            imgParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            imgParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            image.setLayoutParams(imgParams);
            rowLayout.addView(image);
            image.setImageResource(getResources().getIdentifier("tutorial_" + i, "drawable", packageName));
            image.setAdjustViewBounds(true);

            // Add description text
            TextView descText = new TextView(this);
            RelativeLayout.LayoutParams textParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            // Laying the text LEFT_OF the image with MATCH_PARENT width makes it fill the space
            // remaining left of the screenshot.
            textParams.addRule(RelativeLayout.LEFT_OF, image.getId());
            descText.setLayoutParams(textParams);
            rowLayout.addView(descText);
            // The int overload of setText treats the value as a string resource id, here the one
            // found for tutorial_i.
            descText.setText(getResources().getIdentifier("tutorial_" + i, "string", packageName));
            descText.setTextColor(Color.parseColor("#777777"));
            descText.setTextSize(15.0F);
            // Padding is in raw pixels, unlike the margins and image width that go through dpToPx:
            // 5 at the top and 15 on the right, leaving a gap before the image.
            descText.setPadding(0, 5, 15, 0);
        }
    }
}
