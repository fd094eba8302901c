/*
 * Builds the exit dialog in code: a question, a house full-ad image and a Yes/No row. Each show()
 * asks AdChooser for the least-shown full ad, counting that showing, and hides the image when none
 * has a cached file. A tap on the image opens that ad's store page and reports the click with
 * position "exit". Yes dismisses the dialog and finishes the activity; No only dismisses it.
 */
package com.badlogic.gdx;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.badlogic.gdx.admanager.HouseAd;
import com.badlogic.gdx.b.AdChooser;
import com.badlogic.gdx.b.AdType;

/**
 * Asks whether to leave the game, with a house full ad: Yes ends the game, No closes the dialog.
 */
public class ExitDialog extends Dialog {
    private final Activity activity;
    private final ImageView adImage;
    /**
     * Empty until the first show(); the click listener reads it at tap time, so it always follows
     * the ad on screen.
     */
    private String houseId = "";
    private AdAdapter adAdapter;

    public ExitDialog(Activity activity) {
        super(activity);
        this.activity = activity;
        // Must be called before setContentView, since Android rejects window features requested
        // after content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        TextView question = new TextView(activity);
        question.setText("Exit the game?");
        layout.addView(question);

        adImage = new ImageView(activity);
        adImage.setAdjustViewBounds(true);
        adImage.setOnClickListener(v -> HouseAd.click(houseId, AdType.fullAd, "exit"));
        layout.addView(adImage);

        LinearLayout buttons = new LinearLayout(activity);
        // Zero width with weight 1 gives each button half of the row.
        LinearLayout.LayoutParams half = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
        buttons.addView(HouseAd.button(activity, "Yes", v -> exit()), half);
        buttons.addView(HouseAd.button(activity, "No", v -> dismiss()), half);
        layout.addView(buttons);
        setContentView(layout);
    }

    public void setAdAdapter(AdAdapter adAdapter) {
        this.adAdapter = adAdapter;
    }

    // Each showing carries the least-shown full ad, its showing counted
    @Override
    public void show() {
        houseId = AdChooser.nextFullAd(true);
        HouseAd.setImage(adImage, houseId, AdType.fullAd);
        // With no ad chosen the image is removed from the layout, leaving only the question and
        // the buttons.
        adImage.setVisibility(houseId.length() > 0 ? View.VISIBLE : View.GONE);
        super.show();
    }

    // Finishing the activity ends the game: its onDestroy ends the process
    private void exit() {
        // Dismissed before finishing so the dialog window does not outlive its activity.
        dismiss();
        activity.finish();
    }
}
