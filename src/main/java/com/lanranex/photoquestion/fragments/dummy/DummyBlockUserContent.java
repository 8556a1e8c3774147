/*
 * Binds one row of a blocked-user list and lets the user unblock that person. On each bind it
 * shows the user's name, replaces the avatar with a bundled placeholder and starts a download of
 * the real avatar. It also sets up a tap on the top layout to open a confirmation dialog.
 * Confirming runs a query on the current user's BlockList node and deletes every entry whose
 * UserUID child matches this row's user. The constructor looks up the views once, and bindToPost
 * reuses them on every bind.
 */
package com.lanranex.photoquestion.fragments.dummy;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanranex.photoquestion.DownloadImageTask;
import com.lanranex.photoquestion.R;
import com.lanranex.photoquestion.RecModule.MessageBlockUser;
import com.lanranex.photoquestion.ShoolRun;
import com.lanranex.photoquestion.element.RoundImageView;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

public class DummyBlockUserContent extends RecyclerView.ViewHolder {
    private final TextView UserNameView;

    private final RoundImageView ImageViewAvatar;
    private final LinearLayout LinearLayoutTop;

    /**
     * Context of the item view. It supplies resources, the dialog's host and the external files
     * folder passed to the download.
     */
    private Context context_main;

    public void bindToPost(final MessageBlockUser model) {
        UserNameView.setText(model.getUserName());
        // Showing the placeholder first means a reused row does not keep showing the previous
        // user's avatar while the new one loads.
        Bitmap NoAvatar = BitmapFactory.decodeResource(context_main.getResources(), R.mipmap.ic_avatar);
        ImageViewAvatar.setImageBitmap(NoAvatar);
        ImageViewAvatar.SetKeyPush("");
        DownloadImageTask downloadTask = new DownloadImageTask(context_main, ImageViewAvatar, false, "", context_main.getExternalFilesDir(null)); //download image
        // The download runs in the background and sets the picture when it ends.
        downloadTask.execute(model.getUserAvatar());
        // A new listener is set on each bind and replaces the old one, so the dialog always acts
        // on the model now shown.
        LinearLayoutTop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(context_main)
                        .setTitle(String.format(context_main.getResources().getString(R.string.unblock_user_item), model.getUserName()))
                        .setMessage(context_main.getResources().getString(R.string.unblock_user_mess))
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Entries are matched by their UserUID child, not by their key.
                                // The code therefore runs an ordered query and deletes each result
                                // by its own key, so duplicate entries for the same user are all
                                // removed.
                                FirebaseDatabase.getInstance().getReference().child("BlockList").child(ShoolRun.getUserUID()).orderByChild("UserUID").equalTo(model.getUserUID()).addListenerForSingleValueEvent(
                                        new ValueEventListener() {
                                            @Override
                                            public void onDataChange(DataSnapshot dataSnapshot) {
                                                for (DataSnapshot child : dataSnapshot.getChildren()) {
                                                    // In the Firebase Realtime Database, writing null
                                                    // removes the node.
                                                    FirebaseDatabase.getInstance().getReference().child("BlockList").child(ShoolRun.getUserUID()).child(child.getKey()).setValue(null);
                                                }
                                            }

                                            // A cancelled query changes nothing and shows the user
                                            // nothing.
                                            @Override
                                            public void onCancelled(DatabaseError databaseError) {
                                            }
                                        }
                                );
                            }
                        })
                        .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                            // No only closes the dialog, and the block entry stays.
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        })
                        .setIcon(R.mipmap.alert)
                        .show();
            }
        });
    }

    /**
     * Views and context are set here once; bindToPost depends on all of them being present in the
     * item layout.
     */
    public DummyBlockUserContent(View v) {
        super(v);
        context_main = v.getContext();
        UserNameView = (TextView) v.findViewById(R.id.UserName);
        ImageViewAvatar = (RoundImageView) v.findViewById(R.id.imageViewAvatar);
        LinearLayoutTop = (LinearLayout) v.findViewById(R.id.rl_Top);

    }
}
