/*
 * Binds each reply of a question post to a row view and gives each row a delete or block action.
 * getView records the row, post key and post author on the list item, resets the row's buttons,
 * and wires the alert button to a confirmation dialog that writes to the database. It also
 * registers a child listener on the post's ReplyList that fills the row's name, avatar and picture
 * once the matching reply arrives. The reply list lives in a static field, so the static accessors
 * read whichever list the latest constructor stored.
 */
package com.lanranex.photoquestion.RecModule;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.lanranex.photoquestion.DatabaseListeners;
import com.lanranex.photoquestion.DownloadImageTask;
import com.lanranex.photoquestion.EditItemActivity;
import com.lanranex.photoquestion.R;
import com.lanranex.photoquestion.ShoolRun;
import com.lanranex.photoquestion.element.RoundImageView;
import com.lanranex.photoquestion.element.SmallMaterialFavoriteButton;
import com.lanranex.photoquestion.element.SquareImageView;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ReplyAdapter extends BaseAdapter {
    Context c;
    static ArrayList<MainItem> ListReplyAd;
    /**
     * Reassigned on every getView call, so it points at the star button of the row bound last;
     * each item keeps its own button through setStarImageViewReply.
     */
    SmallMaterialFavoriteButton StarImageViewReply = null;
    private SmallMaterialFavoriteButton AlertImageView;
    /**
     * ImageViewAvatar, ImageViewPic and UserName are shared by all rows and looked up again from
     * the item's view at each matching snapshot, so between callbacks they hold the widgets of the
     * row filled last.
     */
    private RoundImageView ImageViewAvatar = null;
    private SquareImageView ImageViewPic = null;
    private TextView UserName = null;
    /**
     * Shared by all rows: it is reset at the start of each matching onChildAdded pass and read by
     * the sSmallFotoName case of that same pass.
     */
    private String sBigUrl = "";
    private TextView Counter_value;
    String savatarUri;
    /**
     * One reply listener per row view: binding a view again replaces its listener, so a recycled
     * view hears only the reply it now shows. cleanup removes them when the screen closes.
     */
    private final DatabaseListeners listeners = new DatabaseListeners();

    /**
     * Stores the caller's list in the static field, replacing any list a previous adapter held;
     * rows are read by position, so the list's order is the display order.
     */
    public ReplyAdapter(Context c, ArrayList<MainItem> ListReply) {
        this.c = c;
        this.ListReplyAd = ListReply;
    }

    /**
     * Static access to the same list getView binds; a position outside 0 to size minus 1 throws
     * IndexOutOfBoundsException.
     */
    public static MainItem getItemArray(int iPosition) {
        return ListReplyAd.get(iPosition);
    }

    public static int getCountArray() {
        return ListReplyAd.size();
    }

    public void cleanup() {
        listeners.removeAll();
    }

    @Override
    public int getCount() {
        return ListReplyAd.size();
    }

    @Override
    public Object getItem(int position) {
        return ListReplyAd.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Row ids are plain positions, so an item's id changes when items before it are inserted
        // or removed.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        // Only a missing view is inflated; a recycled view keeps the previous reply's content
        // until the reply listener overwrites it.
        if(convertView == null){
            convertView = LayoutInflater.from(c).inflate(R.layout.model, parent,false);
        }

        final View  mainViewItem = convertView;

        if(convertView != null) {
            // The item remembers its current row so the dialogs and the reply listener reach the
            // right widgets; the post key and author UID are read from EditItemActivity at bind
            // time.
            ListReplyAd.get(position).setConvertView(convertView);
            ListReplyAd.get(position).setKeyPost(EditItemActivity.getKeyPost());
            ListReplyAd.get(position).setsAutorPostUID(EditItemActivity.getsAutorPostUID());

            StarImageViewReply = convertView.findViewById(R.id.StarButtonReplyItem);
            // Reset without the flag passed on cancel, since a recycled row may still show the
            // previous reply's button state.
            StarImageViewReply.setFavorite(false,false);

            ListReplyAd.get(position).setStarImageViewReply(StarImageViewReply);

            Counter_value = convertView.findViewById(R.id.counter_value_reply);
            // Sets the reply counter's text color on every bind, whether the view was just
            // inflated or recycled.
            Counter_value.setTextColor(Color.parseColor("#303F9F"));

            AlertImageView = convertView.findViewById(R.id.AlertButton);
            AlertImageView.setFavorite(false,false);

            // The action starts only when the alert button's animation ends in the favorite state;
            // declining either dialog, or a failed block write, clears it again through
            // mainViewItem.
            AlertImageView.setOnFavoriteAnimationEndListener(new SmallMaterialFavoriteButton.OnFavoriteAnimationEndListener() {
                @Override
                public void onAnimationEnd(SmallMaterialFavoriteButton buttonView, boolean favorite) {
                    if(favorite){

                        // The choice depends on the author UID the item received from its reply
                        // snapshot: the signed-in user's own reply can be deleted, while for
                        // anyone else's reply the author can be blocked.
                        if(ListReplyAd.get(position).getUserUID().equals(ShoolRun.getUserUID())){
                            // Remove reply
                            new AlertDialog.Builder(ListReplyAd.get(position).getConvertView().getContext())
                                    .setCancelable(false)
                                    .setTitle(ListReplyAd.get(position).getConvertView().getContext().getResources().getString(R.string.delete_answer))
                                    .setMessage(ListReplyAd.get(position).getConvertView().getContext().getResources().getString(R.string.delete_mess))

                                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Deletion is a soft mark: the reply's sCreate child
                                            // is set to "delete" and the reply node itself stays
                                            // in ReplyList.
                                            FirebaseDatabase.getInstance().getReference().child("queryList").child(EditItemActivity.getsAutorPostUID()).child(EditItemActivity.getKeyPost())
                                                    .child("ReplyList").child(ListReplyAd.get(position).getKeyReply()).child("sCreate").setValue("delete");
                                        }
                                    })
                                    .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            ((SmallMaterialFavoriteButton)mainViewItem.findViewById(R.id.AlertButton)).setFavorite(false,true);
                                        }
                                    })
                                    .setIcon(R.mipmap.delete)
                                    .show();
                        }else {
                            // The title is formatted with the reply author's name, so the
                            // block_user_item string carries a format placeholder for it.
                            new AlertDialog.Builder(ListReplyAd.get(position).getConvertView().getContext())
                                .setCancelable(false)
                                .setTitle(String.format(ListReplyAd.get(position).getConvertView().getContext().getResources().getString(R.string.block_user_item), ListReplyAd.get(position).getUserName()))
                                .setMessage(ListReplyAd.get(position).getConvertView().getContext().getResources().getString(R.string.block_user_mess))

                                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {

                                        //add ban user
                                        DatabaseReference databaseReference = FirebaseDatabase.getInstance().getReference().child("BlockList").child(ShoolRun.getUserUID()).child(ListReplyAd.get(position).getUserUID());

                                        // The entry is stored under BlockList, then the signed-in
                                        // user's UID, then the author's UID, so blocking the same
                                        // author again overwrites that one entry with the item's
                                        // current name and avatar.
                                        Map postUserData = new HashMap<>();
                                        postUserData.put("UserUID", ListReplyAd.get(position).getUserUID());
                                        postUserData.put("UserName", ListReplyAd.get(position).getUserName());
                                        postUserData.put("UserAvatar", ListReplyAd.get(position).getUrlAvatar());
                                        // A failed write is reported, and the button is cleared again.
                                        databaseReference.setValue(postUserData, new DatabaseReference.CompletionListener() {
                                            @Override
                                            public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                                                if (databaseError != null) {
                                                    Toast.makeText(c, R.string.FBaseUploadFailed, Toast.LENGTH_SHORT).show();
                                                    ((SmallMaterialFavoriteButton) mainViewItem.findViewById(R.id.AlertButton)).setFavorite(false, true);
                                                }
                                            }
                                        });
                                    }
                                })
                                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        ((SmallMaterialFavoriteButton)mainViewItem.findViewById(R.id.AlertButton)).setFavorite(false,true);
                                    }
                                })
                                .setIcon(R.mipmap.alert)
                                .show();
                        }
                    }
                }
            });


            // Listens on every reply of the current post; a ChildEventListener calls onChildAdded
            // once for each existing reply and then for each new one, so the row filters by key.
            // Example: replies a, b and c, with this row's item holding key b: the callback runs
            // three times and only b fills the row.
            final DatabaseReference databaseReference = FirebaseDatabase.getInstance().getReference();
            listeners.add(convertView, databaseReference.child("queryList").
                    child(EditItemActivity.getsAutorPostUID()).
                    child(EditItemActivity.getKeyPost()).
                    child("ReplyList"), new ChildEventListener() {
                        @Override
                        public void onChildAdded(final DataSnapshot dataSnapshot, String prevKey) {
                            if(position < ListReplyAd.size() ){// The list may have shrunk since this view was bound
                                if(dataSnapshot.getKey().equals(ListReplyAd.get(position).getKeyReply())) {
                                // Widgets are taken from the view stored on the item, the row it
                                // was last bound to.
                                if(ListReplyAd.get(position).getConvertView() != null) {
                                    ImageViewAvatar = (RoundImageView) ListReplyAd.get(position).getConvertView().findViewById(R.id.imageViewAvatarReply);
                                    ImageViewPic = (SquareImageView) ListReplyAd.get(position).getConvertView().findViewById(R.id.imageViewFotoSmall);
                                    UserName = (TextView) ListReplyAd.get(position).getConvertView().findViewById(R.id.UserName);
                                    // Fields are applied in the order the snapshot yields its
                                    // children. A reply without sBigFotoName links no big picture.
                                    sBigUrl = "";
                                    for (DataSnapshot ds : dataSnapshot.getChildren()) {
                                        switch (ds.getKey()) {
                                            case "UserName":
                                                UserName.setText(String.valueOf(ds.getValue()));
                                                ListReplyAd.get(position).setUserName(String.valueOf(ds.getValue()));
                                                break;

                                            case "UserUID":
                                                ListReplyAd.get(position).setUserUID(String.valueOf(ds.getValue()));
                                                break;

                                            case "UserAvatar":
                                                ListReplyAd.get(position).setUrlAvatar(String.valueOf(ds.getValue()));
                                                // The avatar gets an empty key, while the reply
                                                // picture below is keyed by the reply's key.
                                                ImageViewAvatar.SetKeyPush("");
                                                new DownloadImageTask(ImageViewAvatar).execute(String.valueOf(ds.getValue()));
                                                break;

                                            case "sSmallFotoName":

                                                ListReplyAd.get(position).setUrlSquarePic(String.valueOf(ds.getValue()));
                                                ImageViewPic.SetKeyPush(ListReplyAd.get(position).getKeyReply());

                                                // sBigUrl holds this reply's sBigFotoName, which
                                                // comes earlier in the loop.
                                                ListReplyAd.get(position).setImageViewPic(ImageViewPic, c, ListReplyAd.get(position).getKeyReply(), sBigUrl);

                                                // The picture download receives the reply key and
                                                // the app's external files directory along with a
                                                // true flag; the avatar download above receives only
                                                // its view.
                                                new DownloadImageTask(ListReplyAd.get(position).getConvertView().getContext(), ImageViewPic, true, ListReplyAd.get(position).getKeyReply(), ListReplyAd.get(position).getConvertView().getContext().getExternalFilesDir(null)).execute(String.valueOf(ds.getValue()));
                                                break;

                                            case "sBigFotoName":

                                                sBigUrl = String.valueOf(ds.getValue());
                                                break;
                                        }
                                    }
                                }
                                }
                            }
                        }


                        // Changes, removals and moves of replies are ignored, so a reply whose
                        // sCreate is set to "delete" by the dialog above keeps its current row
                        // content here.
                        @Override
                        public void onChildChanged(DataSnapshot dataSnapshot, String s) {
                        }

                        @Override
                        public void onChildRemoved(DataSnapshot dataSnapshot) {

                        }

                        @Override
                        public void onChildMoved(DataSnapshot dataSnapshot, String s) {

                        }

                        // A cancelled listener is ignored: the row keeps whatever content it
                        // already has.
                        @Override
                        public void onCancelled(DatabaseError databaseError) {

                        }
                    });

        }else return null;

        // Returns the view stored on the item, which is the convertView set at the top of this
        // method.
        return ListReplyAd.get(position).getConvertView();
    }
}
