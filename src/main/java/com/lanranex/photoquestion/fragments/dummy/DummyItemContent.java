/*
 * Renders one question post as a RecyclerView row whose data comes from the Firebase Realtime
 * Database, and wires the row's buttons, popup menu and photo click to database writes and screen
 * changes. bindToPost first puts every view back to a neutral state. It then starts one-shot reads
 * for the post body, its group, its theme and the current user's replies, and registers persistent
 * listeners in `listeners` for the like count, star, favourite, reply count and read time. The
 * reply counter is built by setCountNewReply from two fields, sAllReply and sNewReply, which
 * several listeners fill on their own schedule. Late one-shot answers for the post body, group and
 * theme are checked against boundModel. An ad block is appended when setbViewAdmob(true) was
 * called before the bind and a static flag on ItemListFragment is clear.
 */
package com.lanranex.photoquestion.fragments.dummy;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lanranex.photoquestion.DatabaseListeners;
import com.lanranex.photoquestion.DownloadImageTask;
import com.lanranex.photoquestion.EditItemActivity;
import com.lanranex.photoquestion.MainActivity;
import com.lanranex.photoquestion.R;
import com.lanranex.photoquestion.RecModule.MainItem;
import com.lanranex.photoquestion.ShoolRun;
import com.lanranex.photoquestion.element.MaterialFavoriteButton;
import com.lanranex.photoquestion.element.OkulusImageView;
import com.lanranex.photoquestion.element.RoundImageView;
import com.lanranex.photoquestion.element.SquareImageView;
import com.lanranex.photoquestion.fragments.ItemListFragment;
import com.facebook.share.model.ShareContent;
import com.facebook.share.model.ShareHashtag;
import com.facebook.share.model.ShareMediaContent;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.widget.ShareDialog;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.NativeExpressAdView;
import com.google.android.gms.plus.PlusShare;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ServerValue;
import com.google.firebase.database.ValueEventListener;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import me.kareluo.ui.OptionMenu;
import me.kareluo.ui.OptionMenuView;
import me.kareluo.ui.PopupMenuView;

import socialview.SocialEditText;
import socialview.SocialView;

/**
 * View holder for one post row. The constructor looks up its views once. Each bindToPost call then
 * replaces the row's listeners, text and images, so one holder can show many posts in turn as the
 * list recycles it.
 */
public class DummyItemContent extends RecyclerView.ViewHolder {

    /**
     * The row's context. The hashtag, menu, share, reply and photo handlers cast it to
     * MainActivity or Activity, which throws ClassCastException if the row was inflated with any
     * other context.
     */
    private Context context_main;
    private final TextView UserNameView;
    private final TextView DatetimeView;
    /**
     * Post text. Hashtags in it are clickable, and a click starts a search in MainActivity for the
     * clicked string.
     */
    private final SocialEditText MemoView;
    /**
     * Like count for the post, filled by the LikeCount listener. It shows 0 when the stored value
     * is missing or is not a Long.
     */
    private final TextView Counter_value;
    /**
     * Reply counter. Its text and style are set only through setCountNewReply, from sAllReply and
     * sNewReply.
     */
    private final TextView Counter_reply;
    private final RoundImageView ImageViewAvatar;
    private final SquareImageView ImageViewPic;

    /**
     * Delete or block trigger. Its animation end listener opens a delete dialog on the user's own
     * post and a block dialog on anyone else's.
     */
    private MaterialFavoriteButton AlertImageView;
    /**
     * Mirrors whether StarList/<post>/<current user> has a UserName. A click writes or removes
     * that entry, and the StarName listener then sets the button.
     */
    private MaterialFavoriteButton StarImageView;
    /**
     * Mirrors whether FavoriteList/<current user>/<post> has a UserName. It is made visible only
     * in the branch for posts by other users.
     */
    private MaterialFavoriteButton FavoritButton;
    /**
     * Google+ share button. It is made visible only on the user's own posts when the stored login
     * type is "G+".
     */
    private MaterialFavoriteButton GoogleButton;
    /**
     * Facebook share button. It is made visible only on the user's own posts when the stored login
     * type is "FB".
     */
    private MaterialFavoriteButton FBButton;
    /**
     * Set when the one-shot reply query finds at least one reply by the current user. A click
     * opens the question screen.
     */
    private MaterialFavoriteButton ReplyButton;

    /**
     * Group membership toggle. It is hidden on each bind and shown by the GroupMember listener,
     * which runs only for groups the current user did not create.
     */
    private MaterialFavoriteButton materialFavoriteGroup;
    /**
     * Group strip. It is hidden on each bind and becomes visible only when the post names a group
     * and that group node exists.
     */
    private LinearLayout llGroup;
    private final OkulusImageView ImageViewGroup;
    private final TextView GroupItemName;
    private final TextView GroupItemMemo;
    /**
     * Key of the group shown in the strip. The strip click and the membership toggle read it, and
     * it is reset to "" on each bind so those handlers never see an earlier post's group.
     */
    private String sKeyGroup;

    /**
     * Separator line of the row. Its background is reused for the separator under the ad block.
     */
    private ImageView ImageRow;
    /**
     * Theme label. It starts as the bare edit_Theme text and gets the theme name appended once the
     * theme read succeeds.
     */
    private final TextView TemeName;

    /**
     * Author avatar address taken from the post's AvatarUri. Menu position 2 passes it to
     * MainActivity.
     */
    private String sUrlAvatar;
    /**
     * Opens the popup menu that bindToPost builds for the current post.
     */
    private ImageButton mImageButton = null;
    /**
     * Total reply count as text, or "" while the count is unknown or missing.
     */
    private String sAllReply = "";
    /**
     * New-reply suffix such as "(+3)", or "" when there is nothing new. Listeners set it first and
     * then call setCountNewReply(null) to redraw the counter.
     */
    private String sNewReply = "";
    /**
     * Author profile address read from the post's sUrlProfile. Menu position 0 opens it only when
     * it is neither null nor empty.
     */
    private String sUrlProfileAutor = "";
    /**
     * Author avatar address passed as AUTOR_AVATAR_URI to the question screen and stored in block
     * and read-time entries. It stays "" until the post body read finishes.
     */
    private String savatarUri;

    /**
     * Whether this bind should try to host the ad block. Set through setbViewAdmob and read at the
     * end of bindToPost.
     */
    private boolean bViewAdmob = false;
    /**
     * Ad block currently attached to this row, or null when the row holds no ad.
     */
    private LinearLayout adLayer;

    /**
     * The persistent listeners of the post now bound. The list removes them before it binds the
     * holder again and when it recycles it, so an earlier post's data can't reach this row.
     */
    private final DatabaseListeners listeners = new DatabaseListeners();
    /**
     * Model of the latest bindToPost call. One-shot callbacks compare their captured model to it
     * by identity and drop results meant for a post the holder no longer shows.
     */
    private MainItem boundModel;

    /**
     * Finds every view once. The hashtag listener is attached here instead of in bindToPost
     * because it depends only on the context and the clicked text, not on the post.
     */
    public DummyItemContent(View item) {
        super(item);

        context_main = item.getContext();
        UserNameView = (TextView) item.findViewById(R.id.UserName);
        DatetimeView = (TextView) item.findViewById(R.id.Datetime);
        MemoView = (SocialEditText) item.findViewById(R.id.textMemo);
        MemoView.setOnHashtagClickListener((SocialView.OnSocialClickListener)new SocialView.OnSocialClickListener() {
            @Override
            public void onClick(@NonNull TextView textView, @NonNull String clickedString) {
                ((MainActivity)context_main).StartSearch(clickedString, context_main);
            }
        });
        Counter_value = (TextView) item.findViewById(R.id.counter_value);
        Counter_reply = (TextView) item.findViewById(R.id.counter_reply);

        ImageViewAvatar = (RoundImageView) item.findViewById(R.id.imageViewAvatar);
        ImageViewPic = (SquareImageView) item.findViewById(R.id.imageViewFotoSmall);
        // Loading placeholder, shown until the first bind downloads the real photo.
        ImageViewPic.setImageBitmap(BitmapFactory.decodeResource(context_main.getResources(), R.mipmap.load));

        AlertImageView = (MaterialFavoriteButton) item.findViewById(R.id.AlertButton);
        StarImageView = (MaterialFavoriteButton) item.findViewById(R.id.StarButton);
        FavoritButton = (MaterialFavoriteButton) item.findViewById(R.id.FavoritButton);
        GoogleButton = (MaterialFavoriteButton) item.findViewById(R.id.GoogleButton);
        FBButton = (MaterialFavoriteButton) item.findViewById(R.id.FBButton);
        ReplyButton = (MaterialFavoriteButton) item.findViewById(R.id.ReplyButton);

        materialFavoriteGroup = (MaterialFavoriteButton) item.findViewById(R.id.materialFavoriteGroup);

        mImageButton = (ImageButton)item.findViewById(R.id.MenuButton);

        ImageRow = (ImageView) item.findViewById(R.id.imageViewLine);
        TemeName = (TextView) item.findViewById(R.id.TemeName);

        llGroup = (LinearLayout) item.findViewById(R.id.rl_Group);
        ImageViewGroup = (OkulusImageView) item.findViewById(R.id.roundImageGroup);
        GroupItemName = (TextView) item.findViewById(R.id.GroupItemName);
        GroupItemMemo = (TextView) item.findViewById(R.id.GroupItemMemo);
    }

    /**
     * Only stores the flag. It takes effect at the ad step of the next bindToPost, so it has to be
     * set before that call.
     */
    public void setbViewAdmob(boolean bViewAdmob) {
        this.bViewAdmob = bViewAdmob;
    }

    /**
     * Gives the list the registry that bindToPost fills with the named listeners LikeCount,
     * StarName, ReplyCount, ReadTime, FavoriteName, FavoriteReadTime and GroupMember.
     */
    public DatabaseListeners getListeners() {
        return listeners;
    }

    /**
     * A null argument keeps the current sNewReply, and a non-null one replaces it. With sAllReply
     * "5" and sNewReply "(+2)" the counter shows "5 (+2)" in red bold type. With sNewReply "" it
     * shows "5" in black normal type. With both empty it shows an empty counter.
     */
    public void setCountNewReply(String sNewReply) {
        if (sNewReply!=null)
            this.sNewReply = sNewReply;
        if (this.sNewReply.equals("")) {
            Counter_reply.setTextColor(Color.BLACK);
            Counter_reply.setTypeface(null, Typeface.NORMAL);
            Counter_reply.setText(sAllReply);
        } else {
            Counter_reply.setTextColor(Color.RED);
            Counter_reply.setTypeface(null, Typeface.BOLD);
            Counter_reply.setText(sAllReply + " " + this.sNewReply);
        }
    }

    /**
     * Hides or shows the whole rl_All layout, which is also where the ad block is attached. Any
     * value other than "Blocked" or "UnBlocked", including null, leaves the visibility as it is.
     */
    public void setTypeState(String typeState){
        if ("Blocked".equals(typeState)){
            LinearLayout rl_ListBook = (LinearLayout) itemView.findViewById(R.id.rl_All);
            rl_ListBook.setVisibility(View.GONE);
        }
        if ("UnBlocked".equals(typeState)){
            LinearLayout rl_ListBook = (LinearLayout) itemView.findViewById(R.id.rl_All);
            rl_ListBook.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Binds the holder to a post. The steps reset the views, build the popup menu, start the reads
     * and listeners, set up the delete or block dialog, then attach or drop the ad block. Both the
     * captured model and boundModel are set here, and the guarded callbacks rely on that.
     */
    public void bindToPost(final MainItem model) {
        boundModel = model;

        // Hides the group strip and toggle and clears the group key. They come back only if the
        // group read for this post succeeds.
        llGroup.setVisibility(View.GONE);
        materialFavoriteGroup.setVisibility(View.GONE);
        sKeyGroup = "";

        // Theme label goes back to the bare prefix until the theme read appends a name.
        TemeName.setText(context_main.getResources().getString(R.string.edit_Theme));

        // A new popup is built on every bind, so its click handler closes over this post's model.
        // Owners get the main menu, and everyone else gets the left menu.
        final PopupMenuView menuView = new PopupMenuView(context_main, R.layout.layout_custom_item_menu);
        if (ShoolRun.getUserUID().equals(model.getUserUID())) {
            menuView.inflate(R.menu.menu_item_list_main, new MenuBuilder(context_main));
        } else {
            menuView.inflate(R.menu.menu_item_list_left, new MenuBuilder(context_main));
        }
        menuView.setOrientation(1);
        menuView.setSites(3, 1, 0, 2);

        // Shows the popup anchored to the menu button that was clicked.
        mImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                menuView.show(v);
            }
        });
        // Acts on positions 0 to 3 the same way whichever menu was inflated, and returns true for
        // every position.
        menuView.setOnMenuClickListener(new OptionMenuView.OnOptionMenuClickListener() {
            @Override
            public boolean onOptionMenuClick(int position, OptionMenu menu) {
                // Position 0 opens the author's profile address with ACTION_VIEW in a new task. It
                // does nothing while the address is empty, which is the case right after a bind
                // until the post read fills it, or when the post has no sUrlProfile.
                if (position==0 && !TextUtils.isEmpty(sUrlProfileAutor)){
                    String url = sUrlProfileAutor;
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.setPackage(null);
                    context_main.startActivity(intent);
                }
                // Position 1 opens the question screen with request code 1 and the same extras
                // that the reply button and the photo click use.
                if (position==1){
                    Intent intent = new Intent(context_main, EditItemActivity.class);
                    intent.putExtra("KEY_CODE", model.getKey());
                    intent.putExtra("AUTOR_UID", model.getUserUID());
                    intent.putExtra("AUTOR_AVATAR_URI", savatarUri);
                    ((MainActivity)context_main).startActivityForResult(intent, 1);
                }
                // Position 2 switches MainActivity to the list of this author's questions,
                // labelled with the name and avatar currently shown in the row.
                if (position == 2){
                    ((MainActivity)context_main).setsTypeList("UserList");
                    ((MainActivity)context_main).setsUIDuser(model.getUserUID());
                    ((MainActivity)context_main).setsUserNameList(UserNameView.getText().toString());
                    ((MainActivity)context_main).setsUserAvatarList(sUrlAvatar);

                    ((MainActivity)context_main).Setfragment("ListQ", false);
                }
                // Position 3 sets the alert button. The delete or block dialog is opened from that
                // button's animation end listener further down.
                if (position == 3){
                    AlertImageView.setFavorite(true, true);
                }
                return true;
            }
        });

        // Default preferences, read only for USER_LOGIN_TYPE, which picks the share button shown
        // on the user's own posts.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context_main);
        // Both images go back to the loading placeholder, so a recycled row does not keep showing
        // the previous post's photo or avatar while the downloads run.
        ImageViewPic.setImageBitmap(BitmapFactory.decodeResource(context_main.getResources(), R.mipmap.load));
        ImageViewAvatar.setImageBitmap(BitmapFactory.decodeResource(context_main.getResources(), R.mipmap.load));
        // Cleared so that menu position 0 does nothing until this post's profile address has been
        // read.
        sUrlProfileAutor = "";

        // All counters and buttons are cleared and both share buttons are hidden before any read
        // or listener for the new post answers.
        Counter_value.setText("");
        Counter_reply.setText("");
        AlertImageView.setFavorite(false, false);
        StarImageView.setFavorite(false, false);
        FavoritButton.setFavorite(false, false);
        GoogleButton.setFavorite(false, false);
        GoogleButton.setVisibility(View.GONE);
        FBButton.setFavorite(false, false);
        FBButton.setVisibility(View.GONE);
        ReplyButton.setFavorite(false, false);

        // Cleared so that a screen opened before the post read finishes gets "" and not the
        // previous post's avatar.
        savatarUri = "";
        // Opens the question screen for this post with request code 1.
        ReplyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(context_main, EditItemActivity.class);
                intent.putExtra("KEY_CODE", model.getKey());
                intent.putExtra("AUTOR_UID", model.getUserUID());
                intent.putExtra("AUTOR_AVATAR_URI", savatarUri);
                ((MainActivity)context_main).startActivityForResult(intent, 1);
            }
        });
        // Reply list of this post, under queryList/<author>/<post>/ReplyList.
        DatabaseReference replyListRef = FirebaseDatabase.getInstance().getReference()
                .child("queryList")
                .child(model.getUserUID())
                .child(model.getKey())
                .child("ReplyList");
        // Matches replies whose UserUID is the current user. It is read once, and the reply button
        // is set when at least one reply matches.
        Query MyReplyQuery = replyListRef.orderByChild("UserUID").equalTo(ShoolRun.getUserUID());
        MyReplyQuery.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                long numChildren = dataSnapshot.getChildrenCount();
                if (numChildren>0) {
                    ReplyButton.setFavorite(true, false);
                } else {
                    ReplyButton.setFavorite(false, false);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                // A failed read is treated like no own replies.
                ReplyButton.setFavorite(false, false);
            }
        });

        // The user's own post: the favourite button is hidden, a share button may be shown, and
        // new replies are counted against the owner's last read time.
        if (ShoolRun.getUserUID().equals(model.getUserUID())){
            FavoritButton.setVisibility(View.GONE);
            // The "NULL" default means a missing login type matches neither "FB" nor "G+", so both
            // share buttons then stay hidden.
            if (sp.getString("USER_LOGIN_TYPE","NULL").equals("FB")){
                FBButton.setVisibility(View.VISIBLE);
                FBButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Sharing runs only while the button is unset. The button is set at the
                        // start of the click and unset again at the end of the same click.
                        if (!FBButton.isFavorite()) {
                            FBButton.setFavorite(true, true);
                            ShareDialog shareDialog;
                            shareDialog = new ShareDialog((MainActivity)context_main);

                            // When the dialog cannot show media content, nothing is shared, but
                            // the button is still unset below.
                            if (ShareDialog.canShow(ShareMediaContent.class)) {
                                // Shares whatever bitmap ImageViewPic holds at that moment, which
                                // is the loading placeholder if the download has not finished. The
                                // cast throws ClassCastException if the drawable is not a
                                // BitmapDrawable.
                                Bitmap image = ((BitmapDrawable) ImageViewPic.getDrawable()).getBitmap();
                                SharePhoto photo = new SharePhoto.Builder()
                                        .setBitmap(image)
                                        .build();
                                ShareHashtag shareHashtag = new ShareHashtag.Builder()
                                        .setHashtag("#PhotoQuestion")
                                        .build();
                                ShareContent ShareContent;
                                ShareContent = new ShareMediaContent.Builder()
                                        .addMedium(photo)
                                        .setShareHashtag(shareHashtag)
                                        .build();
                                shareDialog.show(ShareContent);
                            }
                            FBButton.setFavorite(false, true);
                        }
                    }
                });
            } else {
                FBButton.setVisibility(View.GONE);
            }
            if (sp.getString("USER_LOGIN_TYPE","NULL").equals("G+")){
                GoogleButton.setVisibility(View.VISIBLE);
                GoogleButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Same set-then-unset pattern as the Facebook button. The share runs only
                        // while the button is unset.
                        if (!GoogleButton.isFavorite()) {
                            GoogleButton.setFavorite(true, true);

                            // Stream file is <external files dir>/image/<post key>.jpg, a folder
                            // of the same external files directory that is passed to
                            // DownloadImageTask.
                            File myFile = new File(context_main.getExternalFilesDir(null).getAbsolutePath()+"/image/" + model.getKey()+".jpg");
                            // Plain-text share made of the memo text, a blank line, the GooglePost
                            // string and the app's store page address, with the image file
                            // attached as a file Uri.
                            Intent builder = new PlusShare.Builder(context_main)
                                    .setType("text/plain")
                                    .setText(MemoView.getText() + "\n\n" +
                                            context_main.getResources().getString(R.string.GooglePost) + "\n" +
                                            "https://play.google.com/store/apps/details?id=com.lanranex.photoquestion")
                                    .setStream(Uri.fromFile(myFile))
                                    .getIntent();

                            ((Activity)context_main).startActivityForResult(builder, 2);
                            // The share activity is started with request code 2 before the button
                            // is unset.
                            GoogleButton.setFavorite(false, true);
                        }
                    }
                });
            } else {
                GoogleButton.setVisibility(View.GONE);
            }
            // ReadTime watches queryList/<author>/<post>/last_read_time/timestamp, which the photo
            // click sets to server time when the owner opens the post. Each change recounts the
            // new replies.
            listeners.add("ReadTime", FirebaseDatabase.getInstance().getReference()
                    .child("queryList")
                    .child(model.getUserUID())
                    .child(model.getKey())
                    .child("last_read_time").child("timestamp"), new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    Long lastDate;
                    // A missing or non-Long timestamp becomes 0.
                    if (dataSnapshot.getValue() instanceof Long) {
                        lastDate = (Long) dataSnapshot.getValue();
                    } else {
                        lastDate = 0L;
                    }
                    // Clears the new-reply suffix at once, so the old count is not shown while the
                    // recount runs.
                    sNewReply = "";
                    setCountNewReply(null);
                    DatabaseReference MainQuery = FirebaseDatabase.getInstance().getReference()
                            .child("queryList")
                            .child(model.getUserUID())
                            .child(model.getKey())
                            .child("ReplyList");
                    // Counts replies whose Desc is at most -lastDate. With lastDate 0 that means
                    // every reply whose Desc is 0 or below.
                    Query FotoQuery = MainQuery.orderByChild("Desc").endAt(-lastDate);
                    FotoQuery.addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {
                            // Two matches are subtracted and the result is clamped at 0. For
                            // example, 5 matches give "(+3)", while 0, 1 or 2 matches give "".
                            Long Id = dataSnapshot.getChildrenCount();
                            if (Id > 0L) {
                                Id -= 2L;
                            }
                            if (Id < 0L) {
                                Id = 0L;
                            }
                            if (Id > 0L) {
                                sNewReply = "(+" + Id + ")";
                                setCountNewReply(null);
                            } else {
                                sNewReply = "";
                                setCountNewReply(null);
                            }
                        }

                        // A failed count leaves the suffix cleared.
                        @Override
                        public void onCancelled(DatabaseError databaseError) {

                        }
                    });
                }

                // If the read-time listener fails, no new-reply suffix is shown.
                @Override
                public void onCancelled(DatabaseError databaseError) {
                    sNewReply = "";
                    setCountNewReply(null);
                }
            });
        } else {
            // Someone else's post: the favourite button is shown and both share buttons are
            // hidden.
            FavoritButton.setVisibility(View.VISIBLE);
            GoogleButton.setVisibility(View.GONE);
            FBButton.setVisibility(View.GONE);

            FavoritButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {


                    // This handler only writes to the database. The button itself follows the
                    // FavoriteName listener below, which sets it when the entry's UserName appears
                    // and unsets it when the entry goes.
                    if (!FavoritButton.isFavorite()) {
                        if (!ShoolRun.getUserUID().equals(model.getUserUID())) {
                            DatabaseReference ListRoot = FirebaseDatabase.getInstance().getReference()
                                    .child("FavoriteList")
                                    .child(ShoolRun.getUserUID())
                                    .child(model.getKey());
                            Map<String, Object> propQuerylistUpdates = new HashMap<>();
                            // UserUID holds the post's author, UserName and UserAvatar hold the
                            // current user, and Top is the server time of the write.
                            propQuerylistUpdates.put("UserUID", model.getUserUID());
                            propQuerylistUpdates.put("UserName", ShoolRun.getUserName());
                            propQuerylistUpdates.put("UserAvatar", ShoolRun.getAvatarUrl());
                            propQuerylistUpdates.put("PostKey", model.getKey());
                            propQuerylistUpdates.put("Top", ServerValue.TIMESTAMP);
                            // Desc is the number 0, so the favourites list (endAt(0)) holds it.
                            propQuerylistUpdates.put("Desc", 0);
                            ListRoot.setValue(propQuerylistUpdates);
                        }
                    } else {
                        DatabaseReference ListRoot = FirebaseDatabase.getInstance().getReference()
                                .child("FavoriteList")
                                .child(ShoolRun.getUserUID())
                                .child(model.getKey());
                        // Removing the whole entry also removes its last_read_time, so the
                        // FavoriteReadTime listener then clears the new-reply suffix.
                        ListRoot.setValue(null);
                    }
                }
            });

            // FavoriteName sets the favourite button when a String UserName exists under this
            // user's favourite entry for the post, and unsets it on anything else or on failure.
            listeners.add("FavoriteName", FirebaseDatabase.getInstance().getReference()
                    .child("FavoriteList")
                    .child(ShoolRun.getUserUID())
                    .child(model.getKey())
                    .child("UserName"), new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    if (dataSnapshot.getValue() instanceof String) {
                        FavoritButton.setFavorite(true, true);
                    } else {
                        FavoritButton.setFavorite(false, true);
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    FavoritButton.setFavorite(false, true);
                }
            });
            // FavoriteReadTime counts new replies from the time the user last opened this
            // favourite. A null value (not a favourite, or a read time just removed by the photo
            // click) clears the suffix.
            listeners.add("FavoriteReadTime", FirebaseDatabase.getInstance().getReference()
                    .child("FavoriteList")
                    .child(ShoolRun.getUserUID())
                    .child(model.getKey())
                    .child("last_read_time").child("timestamp"), new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    if ((dataSnapshot.getValue() == null)) {
                        sNewReply = "";
                        setCountNewReply(null);
                    } else {
                        Long lastDate;
                        // A present but non-Long timestamp becomes 0, and the count below then
                        // uses -0.
                        if (dataSnapshot.getValue() instanceof Long) {
                            lastDate = (Long) dataSnapshot.getValue();
                        } else {
                            lastDate = 0L;
                        }
                        sNewReply = "";
                        setCountNewReply(null);
                        DatabaseReference MainQuery = FirebaseDatabase.getInstance().getReference()
                                .child("queryList")
                                .child(model.getUserUID())
                                .child(model.getKey())
                                .child("ReplyList");
                        // Same count as for the owner: replies with Desc at most -lastDate, minus
                        // two, clamped at 0.
                        Query FotoQuery = MainQuery.orderByChild("Desc").endAt(-lastDate);
                        FotoQuery.addListenerForSingleValueEvent(new ValueEventListener() {
                            @Override
                            public void onDataChange(DataSnapshot dataSnapshot) {
                                Long Id = dataSnapshot.getChildrenCount();
                                if (Id > 0L) {
                                    Id -= 2L;
                                }
                                if (Id < 0L) {
                                    Id = 0L;
                                }
                                if (Id > 0L) {
                                    sNewReply = "(+" + Id + ")";
                                    setCountNewReply(null);
                                } else {
                                    sNewReply = "";
                                    setCountNewReply(null);
                                }
                            }

                            // A failed count leaves the suffix cleared.
                            @Override
                            public void onCancelled(DatabaseError databaseError) {

                            }
                        });
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    sNewReply = "";
                    setCountNewReply(null);
                }
            });
        }
        // Writes the current user's name and avatar under StarList/<post>/<current user>, or
        // removes that entry when the star is already set. The button itself follows the StarName
        // listener.
        StarImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (!StarImageView.isFavorite()) {
                    DatabaseReference ListRoot = FirebaseDatabase.getInstance().getReference()
                            .child("StarList")
                            .child(model.getKey())
                            .child(ShoolRun.getUserUID());
                    Map<String, Object> propQuerylistUpdates = new HashMap<>();
                    propQuerylistUpdates.put("UserName", ShoolRun.getUserName());
                    propQuerylistUpdates.put("UserAvatar", ShoolRun.getAvatarUrl());
                    ListRoot.setValue(propQuerylistUpdates);
                } else {
                    DatabaseReference ListRoot = FirebaseDatabase.getInstance().getReference()
                            .child("StarList")
                            .child(model.getKey())
                            .child(ShoolRun.getUserUID());
                    ListRoot.setValue(null);
                }
            }
        });
        // LikeCount shows SortedList/Liked/<post>/Top when it is a Long, and 0 for a missing
        // value, any other type or a failed read.
        listeners.add("LikeCount", FirebaseDatabase.getInstance().getReference()
                .child("SortedList")
                .child("Liked")
                .child(model.getKey())
                .child("Top"), new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.getValue() instanceof Long) {
                    Counter_value.setText(String.valueOf(dataSnapshot.getValue()));
                } else {
                    Counter_value.setText(String.valueOf(0));
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Counter_value.setText(String.valueOf(0));
            }
        });
        // StarName sets the star when a String UserName exists at this user's StarList entry for
        // the post.
        listeners.add("StarName", FirebaseDatabase.getInstance().getReference()
                .child("StarList")
                .child(model.getKey())
                .child(ShoolRun.getUserUID())
                .child("UserName"), new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.getValue() instanceof String) {
                    StarImageView.setFavorite(true, true);
                } else {
                    StarImageView.setFavorite(false, true);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                StarImageView.setFavorite(false, true);
            }
        });

        // ReplyCount stores CountReply as text in sAllReply, or "" when it is missing, not a Long
        // or the read fails. Passing null keeps the current new-reply suffix.
        listeners.add("ReplyCount", FirebaseDatabase.getInstance().getReference()
                .child("queryList")
                .child(model.getUserUID())
                .child(model.getKey())
                .child("CountReply"), new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.getValue() instanceof Long) {
                    sAllReply = ((Long) dataSnapshot.getValue()).toString();
                    setCountNewReply(null);
                } else {
                    sAllReply = "";
                    setCountNewReply(null);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                sAllReply = "";
                setCountNewReply(null);
            }
        });
        // Alert button is cleared again before its listener is attached.
        AlertImageView.setFavorite(false, false);
        // Only an animation that ends in the set state opens a dialog. Both dialogs are not
        // cancellable, so the user must pick yes or no.
        AlertImageView.setOnFavoriteAnimationEndListener(new MaterialFavoriteButton.OnFavoriteAnimationEndListener() {
            @Override
            public void onAnimationEnd(MaterialFavoriteButton buttonView, boolean favorite) {
                if (favorite) {
                    if (model.getUserUID().equals(ShoolRun.getUserUID())) {
                        new AlertDialog.Builder(context_main)
                                .setCancelable(false)
                                .setTitle(context_main.getResources().getString(R.string.delete_item))
                                .setMessage(context_main.getResources().getString(R.string.delete_mess))
                                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Deleting marks the post by setting sCreate to "delete"
                                        // rather than removing the node. The path uses the current
                                        // user's id, which equals the author's id on this branch.
                                        FirebaseDatabase.getInstance().getReference()
                                                .child("queryList")
                                                .child(ShoolRun.getUserUID())
                                                .child(model.getKey())
                                                .child("sCreate").setValue("delete");
                                    }
                                })
                                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Choosing no unsets the alert button again.
                                        AlertImageView.setFavorite(false, true);
                                    }
                                })
                                .setIcon(R.mipmap.delete)
                                .show();
                    } else {
                        // The title fills the block_user_item format with the author name
                        // currently shown in the row.
                        new AlertDialog.Builder(context_main)
                                .setCancelable(false)
                                .setTitle(String.format(context_main.getResources().getString(R.string.block_user_item), UserNameView.getText()))
                                .setMessage(context_main.getResources().getString(R.string.block_user_mess))
                                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        // The block entry goes under BlockList/<me>/<author>.
                                        // After yes, the alert button stays set, unless the write
                                        // fails.
                                        DatabaseReference ListRoot = FirebaseDatabase.getInstance().getReference()
                                                .child("BlockList")
                                                .child(ShoolRun.getUserUID())
                                                .child(model.getUserUID());
                                        Map<String, Object> propQuerylistUpdates = new HashMap<>();
                                        propQuerylistUpdates.put("UserUID", model.getUserUID());
                                        propQuerylistUpdates.put("UserName", UserNameView.getText());
                                        propQuerylistUpdates.put("UserAvatar", savatarUri);
                                        ListRoot.setValue(propQuerylistUpdates, new DatabaseReference.CompletionListener() {
                                            @Override
                                            public void onComplete(DatabaseError databaseError, DatabaseReference reference) {
                                                if (databaseError != null) {
                                                    Toast.makeText(context_main, R.string.FBaseUploadFailed, Toast.LENGTH_SHORT).show();
                                                    AlertImageView.setFavorite(false, true);
                                                }
                                            }
                                        });
                                    }
                                })
                                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        AlertImageView.setFavorite(false, true);
                                    }
                                })
                                .setIcon(R.mipmap.alert)
                                .show();
                    }
                }
            }
        });

        // Formats timestamps as day-month-year and 24-hour time in the default locale and time
        // zone.
        final SimpleDateFormat sfd = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");

        // Post node queryList/<author>/<post>, read once for the text, images, author, theme,
        // group and time.
        DatabaseReference dataRef = FirebaseDatabase.getInstance().getReference()
                .child("queryList")
                .child(model.getUserUID())
                .child(model.getKey());
        dataRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // A read that ends after the holder was bound to another post is dropped.
                if (model != boundModel) return;
                if (dataSnapshot != null) {

                    // A post that names a group gets the group strip. The key is cast to String,
                    // so a non-string sKeyGroup throws ClassCastException.
                    if (dataSnapshot.hasChild("sKeyGroup")){
                        DatabaseReference dataRefGroup = FirebaseDatabase.getInstance().getReference()
                                .child("groupList")
                                .child((String) dataSnapshot.child("sKeyGroup").getValue());
                        dataRefGroup.addListenerForSingleValueEvent(new ValueEventListener() {
                            @Override
                            public void onDataChange(final DataSnapshot dataSnapshot) {
                                // A group that no longer exists shows no strip.
                                if (model != boundModel || dataSnapshot.getValue() == null) return;
                                llGroup.setVisibility(View.VISIBLE);
                                // Group key taken from the snapshot. The strip click and the
                                // membership toggle read it from this field.
                                sKeyGroup = dataSnapshot.getKey();

                                llGroup.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // A click switches the main list to this group's questions
                                        // unless it already shows a group list. The name passed is
                                        // the strip label, including its title prefix.
                                        if (!((MainActivity)context_main).getsTypeList().equals("ListGroupQ")){
                                            ((MainActivity)context_main).setsTypeList("ListGroupQ");
                                            ((MainActivity)context_main).setsUserNameList(GroupItemName.getText().toString());
                                            ((MainActivity)context_main).setsKeyGroupView(sKeyGroup);

                                            ((MainActivity)context_main).Setfragment("ListGroupQ", false);
                                        }
                                    }
                                });

                                // The membership toggle is offered only when the group was created
                                // by someone other than the current user (or names no creator).
                                if (!ShoolRun.getUserUID().equals(dataSnapshot.child("UserUID").getValue())){
                                    // Current user's member entry,
                                    // groupList/<group>/Users/<current user>.
                                    DatabaseReference dataRefMember = FirebaseDatabase.getInstance().getReference()
                                            .child("groupList")
                                            .child(sKeyGroup)
                                            .child("Users")
                                            .child(ShoolRun.getUserUID());
                                    // GroupMember shows the toggle on every update and sets it
                                    // when the member entry has a ListUserUID. The click listener
                                    // is attached again on each update.
                                    listeners.add("GroupMember", dataRefMember, new ValueEventListener() {
                                        @Override
                                        public void onDataChange(DataSnapshot dataSnapshot) {
                                            materialFavoriteGroup.setVisibility(View.VISIBLE);

                                            if (dataSnapshot.hasChild("ListUserUID")){
                                                materialFavoriteGroup.setFavorite(true, false);
                                            } else {
                                                materialFavoriteGroup.setFavorite(false, false);
                                            }
                                            materialFavoriteGroup.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    // Joining writes the user's social id, name and uid
                                                    // under the member entry, and leaving removes it.
                                                    // Joining is skipped when the current user wrote the
                                                    // post.
                                                    if (!materialFavoriteGroup.isFavorite()) {
                                                        if (!ShoolRun.getUserUID().equals(model.getUserUID())) {
                                                            DatabaseReference dataRefMemberSet = FirebaseDatabase.getInstance().getReference()
                                                                    .child("groupList")
                                                                    .child(sKeyGroup)
                                                                    .child("Users")
                                                                    .child(ShoolRun.getUserUID());
                                                            Map<String, Object> propQuerylistUpdates = new HashMap<>();
                                                            propQuerylistUpdates.put("ListUrlProfile", ShoolRun.getUIDSocial());
                                                            propQuerylistUpdates.put("ListUserName", ShoolRun.getUserName());
                                                            propQuerylistUpdates.put("ListUserUID", ShoolRun.getUserUID());
                                                            dataRefMemberSet.setValue(propQuerylistUpdates);
                                                        }
                                                    } else {
                                                        DatabaseReference dataRefMemberSet = FirebaseDatabase.getInstance().getReference()
                                                                .child("groupList")
                                                                .child(sKeyGroup)
                                                                .child("Users")
                                                                .child(ShoolRun.getUserUID());
                                                        dataRefMemberSet.setValue(null);
                                                    }
                                                }
                                            });
                                        }

                                        @Override
                                        public void onCancelled(DatabaseError databaseError) {

                                        }
                                    });
                                }
                                // Label reads "<EditGroup title>: <sName>". A missing sName
                                // becomes the text "null" through string concatenation.
                                GroupItemName.setText(context_main.getResources().getString(R.string.title_activity_EditGroup) + ": " + (String) dataSnapshot.child("sName").getValue());
                                GroupItemMemo.setText((String) dataSnapshot.child("sMemo").getValue());

                                // Group image view gets the group key, the same key that is handed
                                // to DownloadImageTask with the external files directory.
                                ImageViewGroup.SetKeyPush(dataSnapshot.getKey());

                                DownloadImageTask downloadImageTask1 = new DownloadImageTask(context_main, ImageViewGroup, true, dataSnapshot.getKey(), context_main.getExternalFilesDir(null));
                                // String.valueOf turns a missing sAvatarGroup into the text
                                // "null", which is what the task then receives.
                                downloadImageTask1.execute(
                                        String.valueOf(dataSnapshot.child("sAvatarGroup").getValue()));
                            }

                            @Override
                            public void onCancelled(DatabaseError databaseError) {

                            }
                        });
                    }
                    // Post photo is downloaded from sSmallFotoName with the post key and the
                    // external files directory, the same arguments pattern as the group image.
                    ImageViewPic.SetKeyPush(model.getKey());

                    DownloadImageTask downloadImageTask = new DownloadImageTask(context_main, ImageViewPic,true, model.getKey(), context_main.getExternalFilesDir(null));
                    downloadImageTask.execute(
                            String.valueOf(dataSnapshot.child("sSmallFotoName").getValue()));

                    // Avatar gets an empty key and uses the one-argument task, unlike the photo
                    // and group image.
                    ImageViewAvatar.SetKeyPush("");

                    DownloadImageTask downloadImageTask2 = new DownloadImageTask(ImageViewAvatar);
                    downloadImageTask2.execute(
                            String.valueOf(dataSnapshot.child("AvatarUri").getValue()));
                    // Kept for menu position 2, and as the author's avatar that the question screen,
                    // the block entry and the favourite's read time are given.
                    sUrlAvatar = String.valueOf(dataSnapshot.child("AvatarUri").getValue());
                    savatarUri = sUrlAvatar;

                    // Author name and post text are cast to String, so a non-string value throws
                    // ClassCastException and a missing one clears the view.
                    UserNameView.setText((String) dataSnapshot.child("UserName").getValue());

                    MemoView.setText((String) dataSnapshot.child("sText").getValue());

                    // Without sTemeCode, or without that theme, the theme label stays at the bare
                    // edit_Theme text. The field read from the theme node is named by a string
                    // resource.
                    if (dataSnapshot.hasChild("sTemeCode")) {
                        // Theme node Theme/<sTemeCode>. String.valueOf turns any stored type into
                        // the key.
                        DatabaseReference themeRef = FirebaseDatabase.getInstance().getReference().child("Theme").child(String.valueOf(dataSnapshot.child("sTemeCode").getValue()));
                        themeRef.addListenerForSingleValueEvent(new ValueEventListener() {
                            @Override
                            public void onDataChange(DataSnapshot Theme) {
                                // A missing theme field leaves the label as it is. So does a
                                // result that arrives after the holder was bound to another post.
                                Object sTheme = Theme.child(context_main.getResources().getString(R.string.field_Theme)).getValue();
                                if (model == boundModel && sTheme != null)
                                    TemeName.setText(context_main.getResources().getString(R.string.edit_Theme) + " " + sTheme.toString());
                            }

                            @Override
                            public void onCancelled(DatabaseError databaseError) {
                            }
                        });
                    }
                    // Timestamp is cast to Long and used as epoch milliseconds. A missing value
                    // clears the date text.
                    if (dataSnapshot.child("timestamp").getValue() != null) {
                        DatetimeView.setText(sfd.format(new Date((Long)dataSnapshot.child("timestamp").getValue())));
                    } else {
                        DatetimeView.setText("");
                    }
                    // May be null when the post has no sUrlProfile, which menu position 0 treats
                    // as empty.
                    sUrlProfileAutor = (String) dataSnapshot.child("sUrlProfile").getValue();
                } else {
                    // An absent snapshot clears the counters and the text, while both images keep
                    // their placeholders.
                    sAllReply = "";
                    sNewReply = "";
                    setCountNewReply(null);
                    UserNameView.setText("");
                    MemoView.setText("");
                    DatetimeView.setText("");
                }
            }

            // A failed post read clears the same fields as an absent snapshot does.
            @Override
            public void onCancelled(DatabaseError databaseError) {
                sAllReply = "";
                sNewReply = "";
                setCountNewReply(null);
                UserNameView.setText("");
                MemoView.setText("");
                DatetimeView.setText("");
            }
        });
        // A photo click stops MainActivity's new-reply counters before opening the question
        // screen.
        ImageViewPic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainActivity.StopCountNewReply();
                MainActivity.StopCountNewReplyFavorite();

                // For the owner, the screen opens only from the completion callback, after the
                // write of the server-time read time has ended, whether or not it succeeded. The
                // ReadTime listener then recounts against the new time.
                if (ShoolRun.getUserUID().equals(model.getUserUID())) {
                    DatabaseReference ListRoot = FirebaseDatabase.getInstance().getReference()
                            .child("queryList")
                            .child(ShoolRun.getUserUID())
                            .child(model.getKey())
                            .child("last_read_time");
                    Map<String, Object> propQuerylistUpdates = new HashMap<>();
                    propQuerylistUpdates.put("UserUID", model.getUserUID());
                    propQuerylistUpdates.put("timestamp", ServerValue.TIMESTAMP);
                    ListRoot.setValue(propQuerylistUpdates, new DatabaseReference.CompletionListener() {
                        @Override
                        public void onComplete(DatabaseError databaseError, DatabaseReference reference) {
                            Intent intent = new Intent(context_main, EditItemActivity.class);
                            intent.putExtra("KEY_CODE", model.getKey());
                            intent.putExtra("AUTOR_UID", model.getUserUID());
                            intent.putExtra("AUTOR_AVATAR_URI", savatarUri);
                            ((MainActivity) context_main).startActivityForResult(intent, 1);
                        }
                    });
                } else {
                    // Others' posts open at once, and the favourite read time is refreshed behind
                    // the screen.
                    Intent intent = new Intent(context_main, EditItemActivity.class);
                    intent.putExtra("KEY_CODE", model.getKey());
                    intent.putExtra("AUTOR_UID", model.getUserUID());
                    intent.putExtra("AUTOR_AVATAR_URI", savatarUri);
                    ((MainActivity) context_main).startActivityForResult(intent, 1);

                    // Removing last_read_time and then reading the whole favorite entry once makes
                    // the listener write it again with server time. The UserUID check stops this
                    // from creating a read time for a post that is not a favorite.
                    FirebaseDatabase.getInstance().getReference()
                            .child("FavoriteList")
                            .child(ShoolRun.getUserUID())
                            .child(model.getKey())
                            .child("last_read_time").setValue(null, new DatabaseReference.CompletionListener() {
                        @Override
                        public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                            FirebaseDatabase.getInstance().getReference()
                                    .child("FavoriteList")
                                    .child(ShoolRun.getUserUID())
                                    .child(model.getKey())
                                    .addListenerForSingleValueEvent(new ValueEventListener() {
                                @Override
                                public void onDataChange(DataSnapshot dataSnapshot) {
                                    if (dataSnapshot.child("last_read_time").child("timestamp").getValue() == null && dataSnapshot.child("UserUID").getValue() != null) {
                                        DatabaseReference ListRoot = FirebaseDatabase.getInstance().getReference()
                                                .child("FavoriteList")
                                                .child(ShoolRun.getUserUID())
                                                .child(model.getKey())
                                                .child("last_read_time");
                                        Map<String, Object> propQuerylistUpdates = new HashMap<>();
                                        propQuerylistUpdates.put("UserUID", model.getUserUID());
                                        propQuerylistUpdates.put("timestamp", ServerValue.TIMESTAMP);
                                        // Author avatar is kept in the favourite's read-time entry
                                        // next to the author id and the server time.
                                        propQuerylistUpdates.put("UserAvatar", savatarUri);
                                        ListRoot.setValue(propQuerylistUpdates, new DatabaseReference.CompletionListener() {
                                            @Override
                                            public void onComplete(DatabaseError databaseError, DatabaseReference reference) {
                                            }
                                        });
                                    }
                                }

                                @Override
                                public void onCancelled(DatabaseError databaseError) {
                                }
                            });
                        }
                    });
                }
            }
        });

        // Row's root layout. The ad block is added to it and removed from it here.
        LinearLayout main_Batton_Layout = (LinearLayout)itemView.findViewById(R.id.rl_All);
        // A recycled holder drops the ad an earlier row gave it, so the ad row can have it again.
        if (adLayer != null && !bViewAdmob) {
            main_Batton_Layout.removeView(adLayer);
            adLayer = null;
            ItemListFragment.setbAdsCreate(false);
        }
        // The flag is static on ItemListFragment and is set before the ad is built. So only the
        // first holder bound with bViewAdmob gets an ad until something clears the flag.
        if (bViewAdmob && !ItemListFragment.isbAdsCreate()){
            ItemListFragment.setbAdsCreate(true);

            // Ad block stacks the ad view on top of a separator line and spans the row's width.
            adLayer = new LinearLayout(context_main);
            adLayer.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            adLayer.setOrientation(LinearLayout.VERTICAL);

            final NativeExpressAdView adView = new NativeExpressAdView(context_main);
            adView.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");

            WindowManager windowManager = (WindowManager) context_main.getSystemService(Context.WINDOW_SERVICE);
            float deviceDensity = context_main.getResources().getDisplayMetrics().density;
            Display display = windowManager.getDefaultDisplay();
            Point outPoint = new Point();
            display.getSize(outPoint);

            int widthPixels = outPoint.x;
            // Height is 320/360 of the screen width in integer pixels, then converted to dp for
            // AdSize. For example, 1080 px at density 3 gives 960 px, so the ad size is 360 by 320
            // dp.
            int heightPixels = widthPixels * 320 / 360;
            adView.setAdSize(new AdSize((int) (widthPixels / deviceDensity), (int) (heightPixels / deviceDensity)));

            adLayer.addView(adView);

            ImageView imageSaparate = new ImageView(context_main);
            // Separator copies the row line's background and takes its height from the main_item_h
            // dimension.
            imageSaparate.setBackground(ImageRow.getBackground());
            float height = context_main.getResources().getDimension(R.dimen.main_item_h);
            imageSaparate.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) height));
            adLayer.addView(imageSaparate);


            AdRequest adRequest = new AdRequest.Builder().build();
            // The ad is requested before the block is added to the row.
            adView.loadAd(adRequest);
            adView.setVisibility(View.VISIBLE);
            main_Batton_Layout.addView(adLayer);

        }
        ItemListFragment.isbAdsCreate();
    }

}
