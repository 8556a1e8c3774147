/*
 * Reads the photo's author name, avatar URL, post key and big-picture URL from EditItemActivity's
 * static getters when the screen is created, then starts one background download into the round
 * avatar view and one into the big image view.
 */
package com.lanranex.photoquestion;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import com.lanranex.photoquestion.element.BigImageView;
import com.lanranex.photoquestion.element.RoundImageView;

/**
 * Shows the big photo that EditItemActivity's static setters handed over, with its author.
 */
public class FullscreenImageView extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fullscreen_image_view);

        ((TextView) findViewById(R.id.fullscreen_name)).setText(EditItemActivity.getsAutorName());

        RoundImageView avatar = (RoundImageView) findViewById(R.id.fullscreen_avatar);
        avatar.SetKeyPush("");
        // The one-argument DownloadImageTask saves nothing to disk, and a URL it cannot read
        // leaves the view's layout placeholder in place.
        new DownloadImageTask(avatar).execute(EditItemActivity.getsAutorAvatarUrl());

        BigImageView image = (BigImageView) findViewById(R.id.fullscreen_image);
        image.SetKeyPush(EditItemActivity.getsKeyPostView());
        new DownloadImageTask(image).execute(EditItemActivity.getsBigUrl());
    }
}
