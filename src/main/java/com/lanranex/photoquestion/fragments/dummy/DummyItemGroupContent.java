/*
 * Binds one group row in a list. bindToPost first resets the row: it shows a placeholder author
 * avatar and hides and unsets the reply, delete and join buttons. It then sets listeners on those
 * buttons and reads groupList under the group key once. When the read returns for the model still
 * bound, it fills the texts and copies the author UID, reply permission, profile URL and
 * description into the GroupItem. It also chooses which buttons the current user sees, builds the
 * popup menu and starts both avatar downloads. The hosting context is cast to MainActivity for
 * navigation.
 */
package com.lanranex.photoquestion.fragments.dummy;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanranex.photoquestion.DownloadImageTask;
import com.lanranex.photoquestion.MainActivity;
import com.lanranex.photoquestion.R;
import com.lanranex.photoquestion.RecModule.GroupItem;
import com.lanranex.photoquestion.ShoolRun;
import com.lanranex.photoquestion.element.MaterialFavoriteButton;
import com.lanranex.photoquestion.element.OkulusImageView;
import com.lanranex.photoquestion.element.RoundImageView;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;

import me.kareluo.ui.OptionMenu;
import me.kareluo.ui.OptionMenuView;
import me.kareluo.ui.PopupMenuView;

public class DummyItemGroupContent extends RecyclerView.ViewHolder {
    private final TextView tvGroupUserName;
    private final TextView tvGroupDatetime;
    private final TextView tvGroupMemo;
    private final TextView tvGroupName;
    private final MaterialFavoriteButton GroupFavoritButton;
    private final MaterialFavoriteButton GroupReplyButton;
    private final MaterialFavoriteButton AlertImageView;
    /**
     * Button that opens the popup menu. Its click listener is attached only after a successful
     * group read.
     */
    private ImageButton mImageButton = null;
    private final OkulusImageView oRoundImageView;
    private final RoundImageView oRoundImageViewAutor;

    private Context context_main;
    /**
     * Latest model given to bindToPost. The read callback compares it by reference to drop late
     * results.
     */
    private GroupItem boundModel;

    public DummyItemGroupContent(View v) {
        super(v);
        context_main = v.getContext();
        oRoundImageView = (OkulusImageView) v.findViewById(R.id.GroupImageViewAvatar);
        oRoundImageViewAutor = (RoundImageView) v.findViewById(R.id.GroupImageViewAvtor);
        tvGroupUserName = (TextView) v.findViewById(R.id.GroupUserName);
        tvGroupDatetime = (TextView) v.findViewById(R.id.GroupDatetime);
        tvGroupMemo = (TextView) v.findViewById(R.id.GroupMemo);
        tvGroupName = (TextView) v.findViewById(R.id.GroupName);
        AlertImageView = (MaterialFavoriteButton) v.findViewById(R.id.GroupAlertButton);
        GroupFavoritButton = (MaterialFavoriteButton) v.findViewById(R.id.GroupFavoritButton);
        GroupReplyButton = (MaterialFavoriteButton) v.findViewById(R.id.GroupReplyButton);
        mImageButton = (ImageButton) v.findViewById(R.id.imageButtonGroup);
    }

    public void bindToPost(final GroupItem model) {
        // This must be set before the read starts, so the callback's identity check sees this
        // group.
        boundModel = model;
        Bitmap NoAvatar = BitmapFactory.decodeResource(context_main.getResources(), R.mipmap.load);
        oRoundImageViewAutor.setImageBitmap(NoAvatar);
        // Holders are recycled, so every button is returned to hidden and unset here. The read
        // callback then shows the ones that fit the current user's role.
        AlertImageView.setFavorite(false, false);
        AlertImageView.setVisibility(View.GONE);
        GroupFavoritButton.setVisibility(View.GONE);
        GroupReplyButton.setVisibility(View.GONE);
        GroupReplyButton.setFavorite(false, false);
        GroupFavoritButton.setFavorite(false, false);

        // Reply acts as a one-shot action. When the animation ends in the set state, it stores the
        // group key, clicks MainActivity's settings button and passes the list type, the displayed
        // group name and the key to the activity.
        GroupReplyButton.setOnFavoriteAnimationEndListener(new MaterialFavoriteButton.OnFavoriteAnimationEndListener() {
            @Override
            public void onAnimationEnd(MaterialFavoriteButton buttonView, boolean favorite) {
                if (favorite) {
                    MainActivity.setsKeyTemeAdd(model.getKey());
                    MainActivity.getSettingsButton().performClick();
                    ((MainActivity) context_main).setsTypeList("ListGroupQ");
                    ((MainActivity) context_main).setsUserNameList(tvGroupName.getText().toString());
                    ((MainActivity) context_main).setsKeyGroupView(model.getKey());
                    // Setting the button back to false makes it ready for the next tap. The false
                    // state does not re-enter the branch above.
                    GroupReplyButton.setFavorite(false, true);
                }
            }
        });


        // Delete runs only when the current user's UID equals the author UID, which is set by the
        // read callback. The button is shown only to that author.
        AlertImageView.setOnFavoriteAnimationEndListener(new MaterialFavoriteButton.OnFavoriteAnimationEndListener() {
            @Override
            public void onAnimationEnd(MaterialFavoriteButton buttonView, boolean favorite) {
                if (favorite && model.getAutorUserUID().equals(ShoolRun.getUserUID())) {
                    new AlertDialog.Builder(context_main)
                            .setCancelable(false)
                            .setTitle(context_main.getResources().getString(R.string.delete_group))
                            .setMessage(context_main.getResources().getString(R.string.delete_group_mess))
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // Deletion is recorded by writing "delete" into sCreate; the
                                    // group node and its Users children stay in place.
                                    FirebaseDatabase.getInstance().getReference().child("groupList").child(model.getKey()).child("sCreate").setValue("delete");
                                }
                            })
                            .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // No puts the delete button back to unset.
                                    AlertImageView.setFavorite(false, true);
                                }
                            }).setIcon(R.mipmap.delete)
                            .show();
                }
            }
        });

        // Join toggle. The set state writes an entry under Users keyed by the current user's UID,
        // and the unset state removes that entry. Because the key is the UID, joining again
        // overwrites the same entry instead of adding another.
        GroupFavoritButton.setOnFavoriteAnimationEndListener(new MaterialFavoriteButton.OnFavoriteAnimationEndListener() {
            @Override
            public void onAnimationEnd(MaterialFavoriteButton buttonView, boolean favorite) {
                if (favorite) {
                    Map<String, String> map = new HashMap<>();
                    map.put("ListUserUID", ShoolRun.getUserUID());
                    map.put("ListUrlProfile", ShoolRun.getUIDSocial());
                    map.put("ListUserName", ShoolRun.getUserName());
                    FirebaseDatabase.getInstance().getReference().child("groupList").child(model.getKey()).child("Users").child(ShoolRun.getUserUID()).setValue(map);
                } else {
                    FirebaseDatabase.getInstance().getReference().child("groupList").child(model.getKey()).child("Users").child(ShoolRun.getUserUID()).setValue(null);
                }
            }
        });

        // This is a single read. If the group node is absent, the row keeps its placeholder avatar
        // and hidden buttons. A read that ends after the row was bound to another group is dropped.
        FirebaseDatabase.getInstance().getReference().child("groupList").child(model.getKey()).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // Both checks are needed: an absent group leaves the reset state, and a result for
                // a group this row no longer shows is ignored.
                if (dataSnapshot.getValue() != null && model == boundModel) {
                    tvGroupUserName.setText((String) dataSnapshot.child("UserName").getValue());
                    SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
                    final SimpleDateFormat finalSdf = sdf;
                    // Firebase returns integer numbers as Long, which SimpleDateFormat formats as
                    // epoch milliseconds.
                    tvGroupDatetime.setText(finalSdf.format(dataSnapshot.child("timestamp").getValue()));
                    tvGroupMemo.setText((String) dataSnapshot.child("sMemo").getValue());
                    tvGroupName.setText((String) dataSnapshot.child("sName").getValue());
                    // The author UID is stored in the model because the delete listener and the
                    // role check below both read it from there.
                    model.setAutorUserUID((String) dataSnapshot.child("UserUID").getValue());
                    // The (long) cast expects a whole number. A value of 0 lets anyone reply, so
                    // bQreply becomes true; any other value, such as 1, limits replies to the
                    // author.
                    if ((long) dataSnapshot.child("OnlyAutorPost").getValue() == 0) {
                        model.setbQreply(true);
                    } else {
                        model.setbQreply(false);
                    }
                    // The author sees delete and reply but never join. Any other user sees join,
                    // plus reply only when bQreply is true.
                    if (model.getAutorUserUID().equals(ShoolRun.getUserUID())) {
                        AlertImageView.setVisibility(View.VISIBLE);
                        GroupReplyButton.setVisibility(View.VISIBLE);
                    } else {
                        if (model.isbQreply()) {
                            GroupReplyButton.setVisibility(View.VISIBLE);
                        }
                        GroupFavoritButton.setVisibility(View.VISIBLE);
                        // The join button starts set when the Users node already has a child keyed
                        // by the current user's UID.
                        if (dataSnapshot.child("Users").hasChild(ShoolRun.getUserUID())) {
                            GroupFavoritButton.setFavorite(true, false);
                        } else {
                            GroupFavoritButton.setFavorite(false, false);
                        }
                    }

                    // A new popup is built on each successful read, and its listener captures this
                    // bind's model.
                    final PopupMenuView menuView = new PopupMenuView(context_main, R.layout.layout_custom_item_menu);
                    menuView.inflate(R.menu.menu_item_list_main_group, new MenuBuilder(context_main));
                    menuView.setOrientation(LinearLayout.VERTICAL);
                    // preferred popup positions, in order of priority
                    menuView.setSites(3, 1, 0, 2);
                    mImageButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            menuView.show(v);
                        }
                    });
                    // The profile URL and description are kept in the model so the menu handlers
                    // read them when clicked.
                    model.setAutorUserUrlProfile((String) dataSnapshot.child("sUrlProfile").getValue());
                    model.setDescGroup((String) dataSnapshot.child("sMemo").getValue());
                    menuView.setOnMenuClickListener(new OptionMenuView.OnOptionMenuClickListener() {
                        @Override
                        public boolean onOptionMenuClick(int position, OptionMenu menu) {
                            // Menu items are matched by position. Position 0 opens the author's
                            // profile URL and does nothing when that URL is null or empty.
                            if (position == 0) {
                                if (!TextUtils.isEmpty(model.getAutorUserUrlProfile())) {
                                    String url = model.getAutorUserUrlProfile();
                                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                    // FLAG_ACTIVITY_NEW_TASK lets startActivity run even when the
                                    // context is not an Activity. A null package leaves the choice
                                    // of viewer to the system.
                                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    i.setPackage(null);
                                    context_main.startActivity(i);
                                }
                            }
                            // Position 1 shows the group description in a dialog whose OK button
                            // only closes it.
                            if (position == 1) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(context_main);
                                builder.setMessage(model.getDescGroup())
                                        .setTitle(context_main.getResources().getString(R.string.menu_item_list_open_group_desc))
                                        .setCancelable(false)
                                        .setPositiveButton("OK",
                                                new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int id) {

                                                    }
                                                });
                                AlertDialog alert = builder.create();
                                alert.show();
                            }
                            // Position 2 passes the list type, displayed name and group key to
                            // MainActivity, then switches to the ListGroupQ fragment.
                            if (position == 2) {
                                ((MainActivity) context_main).setsTypeList("ListGroupQ");
                                ((MainActivity) context_main).setsUserNameList(tvGroupName.getText().toString());
                                ((MainActivity) context_main).setsKeyGroupView(model.getKey());
                                ((MainActivity) context_main).Setfragment("ListGroupQ", false);
                            }
                            return true;
                        }
                    });

                    // The group image is given the group key, while the author avatar below gets
                    // an empty key.
                    oRoundImageView.SetKeyPush(model.getKey());
                    DownloadImageTask downloadTask = new DownloadImageTask(context_main, oRoundImageView, true, model.getKey(), context_main.getExternalFilesDir(null)); //download image
                    // If sAvatarGroup is missing, String.valueOf hands the download the text
                    // "null".
                    downloadTask.execute(String.valueOf(dataSnapshot.child("sAvatarGroup").getValue()));

                    oRoundImageViewAutor.SetKeyPush("");
                    downloadTask = new DownloadImageTask(oRoundImageViewAutor); //download image
                    // The author avatar follows the same String.valueOf rule for a missing
                    // AvatarUri.
                    downloadTask.execute(String.valueOf(dataSnapshot.child("AvatarUri").getValue()));


                }
            }

            // On a cancelled read the row keeps its placeholder avatar and hidden buttons, and the
            // menu button gets no listener from this bind.
            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

}
