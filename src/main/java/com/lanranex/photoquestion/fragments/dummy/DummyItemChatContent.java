/*
 * Binds one chat message row. The text and time come straight from the ChatItem, while the
 * author's name and avatar arrive later from a one-time read of LoginUser under the message's user
 * UID. boundModel records which message the row currently shows, so a late read for an earlier
 * message cannot overwrite a reused row. Tapping a hashtag in the message hands the matched text
 * to the hosting EditItemActivity to start a search.
 */
package com.lanranex.photoquestion.fragments.dummy;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.lanranex.photoquestion.DownloadImageTask;
import com.lanranex.photoquestion.EditItemActivity;
import com.lanranex.photoquestion.R;
import com.lanranex.photoquestion.RecModule.ChatItem;
import com.lanranex.photoquestion.element.RoundImageView;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.text.SimpleDateFormat;

import socialview.SocialEditText;
import socialview.SocialView;

public class DummyItemChatContent extends RecyclerView.ViewHolder {
    private final TextView UserNameView;
    private final TextView DatetimeView;
    private final RoundImageView ImageViewAvatar;
    private final SocialEditText MemoView;

    private Context context_main;
    /**
     * Latest model given to bindToPost. The read callback compares it by reference, not by equals.
     */
    private ChatItem boundModel;

    public void bindToPost(final ChatItem model) {
        // This must be set before the read starts, so that the callback's check sees the current
        // message.
        boundModel = model;
        // The pattern gives day-month-year with a 24-hour clock and seconds, in the device's
        // default locale and time zone.
        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
        final SimpleDateFormat finalSdf = sdf;
        // The name is cleared and a loading image is shown, so a recycled row does not show the
        // previous author until the read returns.
        UserNameView.setText("");
        ImageViewAvatar.setImageBitmap(BitmapFactory.decodeResource(context_main.getResources(), R.mipmap.load));
        MemoView.setText(model.getText());
        // SimpleDateFormat.format(Object) accepts a Date or a Number of epoch milliseconds; any
        // other type throws IllegalArgumentException.
        DatetimeView.setText(finalSdf.format(model.getTime()));


        // This is a one-time read. If the user node is absent, the empty name and the placeholder
        // avatar stay. A read that ends after the row was bound to another message is dropped.
        FirebaseDatabase.getInstance().getReference().child("LoginUser").child(model.getUserUID()).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.getValue() != null && model == boundModel) {
                    UserNameView.setText((String) dataSnapshot.child("UserName").getValue());
                    ImageViewAvatar.SetKeyPush("");
                    DownloadImageTask downloadTask = new DownloadImageTask(ImageViewAvatar); //download image
                    // If UserAvatar is missing, String.valueOf turns the null into the text
                    // "null", and that text is what the download receives.
                    downloadTask.execute(String.valueOf(dataSnapshot.child("UserAvatar").getValue()));
                }
            }

            // On a cancelled read the row keeps the empty name and the loading image.
            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    public DummyItemChatContent(View v) {
        super(v);
        context_main = v.getContext();
        UserNameView = (TextView) v.findViewById(R.id.UserNameChat);
        DatetimeView = (TextView) v.findViewById(R.id.DatetimeChat);
        MemoView = (SocialEditText) v.findViewById(R.id.textMemoChat);
        // The cast requires the item view's context to be an EditItemActivity. The matched hashtag
        // text and that context are passed to StartSearch.
        MemoView.setOnHashtagClickListener(new SocialView.OnSocialClickListener() {
            @Override
            public void onClick(@NonNull TextView view, @NonNull String match) {
                ((EditItemActivity) context_main).StartSearch(match, context_main);
            }
        });
        ImageViewAvatar = (RoundImageView) v.findViewById(R.id.imageViewAvatarChat);
    }
}
