/*
 * Shows one post, chosen by the post key and author UID in the intent, with a tab of photo replies
 * and a tab of chat, and keeps both in step with the realtime database through child listeners
 * registered in onCreate. A photo reply passes through three screens: the add button opens the
 * camera, onActivityResult starts the image editor on pic.jpg and flags an edit, and onResume
 * turns the edited picture into a 350-pixel square and a width-limited copy, uploads both to
 * storage and only then pushes the reply record. Star, favourite, like-count and block data arrive
 * through further listeners that set button states and flags on the items held by ReplyAdapter.
 * Static fields expose the post key, author and viewer details through static getters, and the
 * static activities list lets finishAll close every open instance at once and stamp a read time.
 * Listeners collected in listeners are removed in onDestroy, together with the chat and reply
 * adapters.
 */
package com.lanranex.photoquestion;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.media.ExifInterface;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.lanranex.photoquestion.RecModule.ChatItem;
import com.lanranex.photoquestion.RecModule.FirebaseRaplyGrid;
import com.lanranex.photoquestion.RecModule.MessageBlockUser;
import com.lanranex.photoquestion.RecModule.ReplyAdapter;
import com.lanranex.photoquestion.element.MaterialFavoriteButton;
import com.lanranex.photoquestion.element.RoundImageView;
import com.lanranex.photoquestion.element.SquareImageView;
import com.lanranex.photoquestion.fragments.dummy.DummyItemChatContent;
import com.firebase.ui.database.FirebaseRecyclerAdapter;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ServerValue;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;
import com.xinlan.imageeditlibrary.editimage.EditImageActivity;
import com.yalantis.cameramodule.activity.CameraActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import socialview.SocialEditText;
import socialview.SocialView;

/**
 * Instances are tracked in the static activities list, and several static fields hold the post
 * opened most recently, so a newer instance's onCreate overwrites values an older one set.
 */
public class EditItemActivity extends AppCompatActivity {
    /**
     * Intent extra keys. KeyPost and AutorUSID are read again and again with getStringExtra and
     * chained into database paths, so a caller must supply both; AutorAvatarURI is only stored in
     * favourite and block entries.
     */
    public static final String KeyPost = "KEY_CODE";
    public static final String AutorUSID = "AUTOR_UID";
    public static final String AutorAvatarURI = "AUTOR_AVATAR_URI";
    /**
     * Every instance created is added in onCreate and removed in onDestroy. finishAll finishes all
     * of them together.
     */
    private static ArrayList<AppCompatActivity> activities = new ArrayList<AppCompatActivity>();
    /**
     * Set from getExternalFilesDir(null) in onCreate and exposed through getsExternalFilesDir; it
     * stays null until some instance has been created.
     */
    private static File sExternalFilesDir;
    /**
     * Post key from the intent, copied in onCreate before queryStar and queryStarCount are built,
     * because those two paths are read back through getKeyPost.
     */
    private static String sKeyPost;
    /**
     * Author UID from the intent, set at the same point in onCreate; getsAutorPostUID hands it to
     * the queryStar and queryStarCount paths.
     */
    private static String sAutorPostUID;
    /**
     * Full-size picture URL taken from the post's sBigFotoName child; it stays empty until that
     * child arrives and is copied into sBigUrlView when the fullscreen viewer is opened.
     */
    private static String sBigUrl = "";
    /**
     * The copy handed out by getsBigUrl; this class refreshes it only when the picture or the
     * fullscreen button is clicked, so it can lag behind sBigUrl.
     */
    private static String sBigUrlView = "";
    /**
     * Post key copied in the same click handlers, just before FullscreenImageView starts.
     */
    private static String sKeyPostView;
    /**
     * Author name taken from the name view's text in those click handlers.
     */
    private static String sAutorName;
    /**
     * Avatar URL set in those click handlers from sMainAutorAvatarUrl.
     */
    private static String sAutorAvatarUrl;
    /**
     * Avatar URL of the post author, taken from the post's AvatarUri child.
     */
    private static String sMainAutorAvatarUrl;
    /**
     * Chat
     */
    private static FirebaseRecyclerAdapter<ChatItem, DummyItemChatContent> adapter_chat;
    /**
     * Reply
     */
    private static Query queryReplyList;
    /**
     * Held statically so onBackPressed can detach the reply-list listener directly; the same query
     * and listener are also handed to listeners, so onDestroy removes them as well.
     */
    private static ChildEventListener listenerReplyList;
    /**
     * Query on the per-reply star lists; onBackPressed detaches its listener the same way as the
     * reply list's.
     */
    private static Query queryStar;
    private static ChildEventListener listenerStar;
    /**
     * The reply list's onChildAdded detaches and reattaches listenerStarCount, which makes the
     * database replay every existing child, so Top counts also reach grid items added since.
     */
    private static Query queryStarCount;
    private static ChildEventListener listenerStarCount;
    /**
     * The screen's persistent database listeners, removed in onDestroy.
     */
    private final DatabaseListeners listeners = new DatabaseListeners();
    private RecyclerView recyclerView;
    /**
     * Chat node of the post; sendMessage pushes each message under it, and the chat adapter reads
     * the same path.
     */
    private DatabaseReference newRefChat;
    private EditText inputText;
    /**
     * pic_square.jpg, the small square copy written by SetImagePreview and uploaded first in
     * onResume.
     */
    private static File mFile_square;
    /**
     * Points at pic_edit.jpg while the editor runs, then at pic_new.jpg once SetImagePreview has
     * written the full copy.
     */
    private static File mFile_new;
    private SquareImageView ImageViewPic;
    private RoundImageView ImageViewAvatar;
    private MaterialFavoriteButton AlertImageView;
    private MaterialFavoriteButton FavoritButton;
    private MaterialFavoriteButton StarImageView;
    private TextView Counter_value;
    /**
     * adapter, db and helper are created late in onCreate, after the listeners that use them are
     * registered; database callbacks arrive on the main thread, so none can run before onCreate
     * has assigned these.
     */
    ReplyAdapter adapter;
    DatabaseReference db;
    FirebaseRaplyGrid helper;
    //текст
    private SocialEditText MemoView;
    private TextView DatetimeView;
    private TextView UserNameView;
    private Bitmap bitmap_small;
    private Bitmap bitmap_square;
    /**
     * Request code for EditImageActivity; the camera and the fullscreen viewer both use request
     * code 1.
     */
    public static final int ACTION_REQUEST_EDITIMAGE = 9;
    /**
     * Reused for pic.jpg, pic_edit.jpg and pic_new.jpg at different steps; the second upload reads
     * it when its callback runs, so it must still point at pic_new.jpg then.
     */
    private File mFile;
    /**
     * The same object as the bitmap passed to SetImagePreview; it is recycled when it had to be
     * scaled down.
     */
    private Bitmap picture_load;
    /**
     * Null whenever no dialog is shown; hideProgressDialog resets it so the next
     * showProgressDialog builds a new one.
     */
    public ProgressDialog mProgressDialog;
    public boolean bShowProgressDialog = false;
    /**
     * Set when the editor reports a changed picture and consumed by the next onResume, which runs
     * after onActivityResult.
     */
    private boolean addpost_fragment = false;
    ExpandableHeightGridView gv;
    /**
     * Either picture_load itself or a scaled copy of it; written to pic_new.jpg.
     */
    private Bitmap picture_new;
    private boolean bUpdateReply = false;

    /**
     * Hands the search text back to whatever started this screen as a RESULT_OK extra named
     * Search, then closes every instance; the result is set first because finishAll is what
     * finishes this activity.
     */
    public void StartSearch(String s, Context ctx) {
        Intent intent = new Intent();
        intent.putExtra("Search", s);
        setResult(RESULT_OK, intent);
        finishAll();
    }

    public static void setsAutorAvatarUrl(String s) {
        sAutorAvatarUrl = s;
    }

    public static String getsAutorAvatarUrl() {
        return sAutorAvatarUrl;
    }


    public static void setsBigUrlView(String s) {
        sBigUrlView = s;
    }

    public static String getsAutorName() {
        return sAutorName;
    }

    public static void setsAutorName(String sName) {
        sAutorName = sName;
    }

    /**
     * Returns sBigUrlView, the copy made when the viewer was opened, not sBigUrl itself.
     */
    public static String getsBigUrl() {
        return sBigUrlView;
    }

    public static String getKeyPost() {
        return sKeyPost;
    }

    public static String getsKeyPostView() {
        return sKeyPostView;
    }

    public static void setsKeyPostView(String s) {
        sKeyPostView = s;
    }

    public static File getsExternalFilesDir() {
        return sExternalFilesDir;
    }

    /**
     * Finishes every instance in activities, this one included, so a chain of post screens closes
     * together; finish only schedules the close, so the code after the loop still runs. It then
     * stamps last_read_time, under the author's own queryList entry when the viewer wrote the post
     * and under the viewer's favourite entry otherwise. The intent extras used are this
     * instance's, so only the post shown here is stamped.
     */
    public void finishAll() {
        for (AppCompatActivity activity : activities) {
            activity.finish();
        }
        MainActivity.SetCountNewReply();
        MainActivity.SetCountNewReplyFavorite();
        // The signed-in UID is the receiver of equals, so it must be non-null here; AutorUSID must
        // also be present.
        if (ShoolRun.getUserUID().equals(getIntent().getStringExtra(AutorUSID))) {
            DatabaseReference refGlobal = FirebaseDatabase.getInstance().getReference();
            DatabaseReference ref = refGlobal.child("queryList").child(ShoolRun.getUserUID()).child(getIntent().getStringExtra(KeyPost)).child("last_read_time");
            Map<String, Object> mapdata = new HashMap<>();
            mapdata.put("UserUID", ShoolRun.getUserUID());
            mapdata.put("timestamp", ServerValue.TIMESTAMP);
            // setValue replaces the whole last_read_time node with UserUID and a server-filled
            // timestamp, dropping any other fields stored there.
            ref.setValue(mapdata);
        } else {

            // Viewers who are not the author keep their read time under their own favourite entry
            // for this post.
            DatabaseReference refGlobal = FirebaseDatabase.getInstance().getReference();
            DatabaseReference ref = refGlobal.child("FavoriteList").child(ShoolRun.getUserUID()).child(getIntent().getStringExtra(KeyPost)).child("last_read_time");
            // The old last_read_time is cleared first. The entry is read once the clear completes,
            // so the read cannot see the stale timestamp and skip the write.
            ref.setValue(null, new DatabaseReference.CompletionListener() {
                @Override
                public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                    // Reads the whole favourite entry once, after the clear has finished; the
                    // completion callback runs even if the clear failed, and the read then decides
                    // as usual.
                    FirebaseDatabase.getInstance().getReference().child("FavoriteList").child(ShoolRun.getUserUID()).child(getIntent().getStringExtra(KeyPost)).addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {
                            // The timestamp is rewritten only while it is missing and the
                            // favourite entry still exists, detected by UserUID being present. A
                            // favourite the user has removed is therefore not recreated.
                            if (dataSnapshot.child("last_read_time").child("timestamp").getValue() == null && dataSnapshot.child("UserUID").getValue() != null) {
                                DatabaseReference refGlobal = FirebaseDatabase.getInstance().getReference();
                                DatabaseReference ref = refGlobal.child("FavoriteList").child(ShoolRun.getUserUID()).child(getIntent().getStringExtra(KeyPost)).child("last_read_time");
                                Map<String, Object> mapdata = new HashMap<>();
                                // Here UserUID holds the post author's UID and UserAvatar the
                                // author's avatar, unlike the author branch, which stores the
                                // viewer's own UID.
                                mapdata.put("UserUID", getIntent().getStringExtra(EditItemActivity.AutorUSID));
                                mapdata.put("timestamp", ServerValue.TIMESTAMP);
                                mapdata.put("UserAvatar", getIntent().getStringExtra(EditItemActivity.AutorAvatarURI));
                                ref.setValue(mapdata);
                            }
                        }

                        // A failed read writes nothing, so last_read_time stays cleared.
                        @Override
                        public void onCancelled(DatabaseError databaseError) {

                        }
                    });

                }
            });

        }
    }

    /**
     * Serves two kinds of return. The camera, started with request code 1, sends a Fhoto extra:
     * the value add starts EditImageActivity with pic.jpg as input and pic_edit.jpg as output,
     * while any other value clears addpost_fragment. The editor returns under
     * ACTION_REQUEST_EDITIMAGE, and only RESULT_OK with image_is_edit true sets addpost_fragment
     * for onResume to act on, so an editor result without a change uploads nothing.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any return without an intent is ignored, the editor case included, so addpost_fragment
        // keeps whatever value it had.
        if (data == null) {
            return;
        }
        String sPicNew = data.getStringExtra("Fhoto");
        if (sPicNew != null) {
            // Both paths lie in the app's external files directory; pic_edit.jpg is the output
            // path given to the editor and the file onResume looks for.
            if (sPicNew.equals("add")) {
                mFile = new File(getExternalFilesDir(null), "pic.jpg");
                mFile_new = new File(getExternalFilesDir(null), "pic_edit.jpg");
                EditImageActivity.start(this, mFile.getAbsolutePath(), mFile_new.getAbsolutePath(), ACTION_REQUEST_EDITIMAGE);
            } else {
                addpost_fragment = false;
            }
        }

        switch (requestCode) {
            /**
             * 编辑图片返回
             */
            case ACTION_REQUEST_EDITIMAGE:

                if (resultCode == RESULT_OK && requestCode == ACTION_REQUEST_EDITIMAGE) {
                    // image_is_edit counts as false when the editor did not send it.
                    boolean isEdit = data.getBooleanExtra("image_is_edit", false);
                    if (isEdit) {
                        addpost_fragment = true;
                    }
                }
                break;

        }
    }

    /**
     * Runs the photo-reply upload once after an edited picture has come back. Renaming, decoding,
     * rotating, scaling and saving all happen on the main thread, followed by three chained
     * asynchronous steps (square upload, full upload, reply write), each started only when the one
     * before succeeded. A failing step hides the dialog and shows FBaseUploadFailed.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (addpost_fragment) {

            // Cleared before the work starts, so later resumes skip it.
            addpost_fragment = false;
            // If the editor left pic_edit.jpg, it replaces pic.jpg; the old pic.jpg is deleted
            // first so its name is free for renameTo.
            mFile = new File(getExternalFilesDir(null), "pic_edit.jpg");
            if (mFile.exists()) {
                File mFile_tmp = new File(getExternalFilesDir(null), "pic.jpg");
                if (mFile_tmp.exists()) {
                    mFile_tmp.delete();
                }
                mFile.renameTo(mFile_tmp);
            }
            mFile = new File(getExternalFilesDir(null), "pic.jpg");
            // Sleeps one second between checks on the calling thread and leaves the loop only once
            // pic.jpg exists.
            while (!mFile.exists()) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            // Only the pixel format is set, so the picture is decoded at full size: a 4000 x 3000
            // photo becomes a 4000 x 3000 ARGB_8888 bitmap of about 48 MB.
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inPreferredConfig = Bitmap.Config.ARGB_8888;

            Bitmap bitmap = null;
            // The stream is closed by try-with-resources; an unreadable or undecodable file leaves
            // bitmap null, and nothing further happens.
            try (FileInputStream in = new FileInputStream(mFile)) {
                bitmap = BitmapFactory.decodeStream(in, null, bounds);
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (bitmap != null) {
                bitmap_small = bitmap;
                ExifInterface exif_small = null;
                try {
                    exif_small = new ExifInterface(mFile.getAbsolutePath());
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // A missing orientation tag yields 0, which rotateBitmap's default case returns
                // unchanged.
                int orientation = exif_small.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);
                // The returned bitmap must replace the old reference, because rotateBitmap
                // recycles its input whenever it rotates or flips.
                bitmap_small = rotateBitmap(bitmap_small, orientation);
                // Writes pic_square.jpg and pic_new.jpg; afterwards bitmap_small may already be
                // recycled.
                SetImagePreview(bitmap_small, mFile, getWindowManager().getDefaultDisplay(), getExternalFilesDir(null));
                // push() makes a fresh unique key without contacting the server, and that key
                // names both storage files and the reply record: key K gives K_pic.jpg,
                // K_pic_square.jpg and ReplyList/K under the post.
                DatabaseReference refreplyReply = FirebaseDatabase.getInstance().getReference().child("queryList").child(getIntent().getStringExtra(AutorUSID)).child(getIntent().getStringExtra(KeyPost)).child("ReplyList").push();
                mFile_square = new File(getExternalFilesDir(null), "pic_square.jpg");
                mFile = new File(getExternalFilesDir(null), "pic_new.jpg");
                // Both saved files must exist; if either save failed, nothing is uploaded and no
                // dialog appears.
                if (mFile.isFile() && mFile.exists() && mFile_square.isFile() && mFile_square.exists()) {
                    //Отправим данные
                    showProgressDialog(this);
                    //Создадим ураль для хранения
                    FirebaseStorage storage = FirebaseStorage.getInstance();
                    StorageReference storageRef = storage.getReference();
                    // Storage objects sit at the bucket root, named after the reply key.
                    final StorageReference mFileImagesRef = storageRef.child(refreplyReply.getKey() + "_pic.jpg");
                    StorageReference storageRefSqueare = storageRef.child(refreplyReply.getKey() + "_pic_square.jpg");
                    // The square goes first; the full-size upload starts only from its success
                    // callback.
                    UploadTask uploadTask = storageRefSqueare.putFile(Uri.fromFile(mFile_square));
                    uploadTask.addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {
                            // Handle unsuccessful uploads
                            hideProgressDialog();
                            Toast.makeText(EditItemActivity.this, R.string.FBaseUploadFailed, Toast.LENGTH_SHORT).show();
                            return;
                        }
                    }).addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
                        @Override
                        public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                            // Kept in a final local so the inner callback can put it into the
                            // reply record.
                            final Uri downloadUrl_square = taskSnapshot.getDownloadUrl();
                            // mFile is read as a field when this callback runs, and by then holds
                            // pic_new.jpg from the assignment made before the upload chain.
                            UploadTask uploadTask = mFileImagesRef.putFile(Uri.fromFile(mFile));
                            uploadTask.addOnFailureListener(new OnFailureListener() {
                                @Override
                                public void onFailure(@NonNull Exception e) {
                                    // Handle unsuccessful uploads
                                    hideProgressDialog();
                                    Toast.makeText(EditItemActivity.this, R.string.FBaseUploadFailed, Toast.LENGTH_SHORT).show();
                                    return;
                                }
                            }).addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
                                @Override
                                public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                                    final Uri downloadUrl = taskSnapshot.getDownloadUrl();
                                    String sAvatarSmall = ShoolRun.getAvatarUrl();
                                    // The reply carries the viewer's avatar, name and UID and both
                                    // download URLs, full-size first and square second.
                                    MessageBlockUser pushUser = new MessageBlockUser(sAvatarSmall, ShoolRun.getUserName(), ShoolRun.getUserUID(),
                                            downloadUrl.toString(), downloadUrl_square.toString());
                                    // Written at the key pushed before the uploads, so the record
                                    // and the two storage files share one name.
                                    refreplyReply.setValue(pushUser.getMapReplyObject())
                                            .addOnCompleteListener(new OnCompleteListener<Void>() {
                                                @Override
                                                public void onComplete(@NonNull Task<Void> task) {
                                                    // onComplete runs for success and failure alike, so
                                                    // the dialog goes away either way; when the failure
                                                    // listener then calls hideProgressDialog,
                                                    // mProgressDialog is already null and nothing
                                                    // happens.
                                                    hideProgressDialog();
                                                    // Set once the write has finished, whether it
                                                    // succeeded or not.
                                                    bUpdateReply = true;
                                                }
                                            })
                                            .addOnFailureListener(new OnFailureListener() {
                                                @Override
                                                public void onFailure(@NonNull Exception e) {
                                                    // Write failed
                                                    hideProgressDialog();
                                                    Toast.makeText(EditItemActivity.this, R.string.FBaseUploadFailed, Toast.LENGTH_SHORT).show();
                                                    return;
                                                }
                                            });
                                }
                            });
                        }
                    });
                }
            }
        }
    }

    /**
     * Shows one indeterminate loading dialog that back cannot dismiss; while one exists, further
     * calls create nothing, so nested upload steps never stack dialogs.
     */
    public void showProgressDialog(Context context) {
        bShowProgressDialog = true;
        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(context);
            mProgressDialog.setMessage(getString(R.string.loading));
            mProgressDialog.setCancelable(false);
            mProgressDialog.setIndeterminate(true);
            mProgressDialog.show();
        }
    }

    /**
     * After dismissing, the reference is dropped so the next showProgressDialog creates a fresh
     * dialog.
     */
    public void hideProgressDialog() {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }

    /**
     * Prepares the two files of a photo reply from the rotated picture. The square is a centred
     * crop on the shorter side, scaled to 350 x 350 and saved at JPEG quality 25 as
     * pic_square.jpg. The full copy is limited to 1000 pixels wide for portrait or square pictures
     * and to 1400 for landscape ones, then saved at quality 90 as pic_new.jpg. Both files go into
     * mFileDirection.
     */
    public void SetImagePreview(Bitmap public_picture_load, File mPreviewFile, Display display, File mFileDirection) {
        picture_load = public_picture_load;
        // picture_load and the caller's bitmap_small are one object. When the full picture is
        // resized, getResizedBitmap_new recycles it, so afterwards only picture_new and the square
        // stay drawable.
        //Создадим квадрат
        bitmap_square = null;
        // The shorter side, for example 3000 for a 4000 x 3000 picture.
        int dimension = getSquareCropDimensionForBitmap(picture_load);
        // ThumbnailUtils.extractThumbnail crops around the centre, so a 4000 x 3000 input yields
        // its middle 3000 x 3000.
        bitmap_square = ThumbnailUtils.extractThumbnail(picture_load, dimension, dimension);
        // 350 / 3000 is about 0.1167, giving 350 x 350; a 200-pixel square gives 1.75 and is
        // scaled up to 350. getResizedBitmap recycles the unscaled square.
        float scalar = (float) 350/ bitmap_square.getWidth();
        bitmap_square = getResizedBitmap(bitmap_square, scalar, scalar);
        mFile_square = new File(mFileDirection, "pic_square.jpg");
        SaveImageSquareLow(bitmap_square, mFile_square);
        //смотрим размер
        Point size = new Point();
        display.getSize(size);
        mFile_new =  new File(mFileDirection, "pic_new.jpg");
        picture_new = null;
        // A width no greater than the height counts as portrait, so square pictures get the 1000
        // limit.
        if (picture_load.getWidth() <= picture_load.getHeight()) {
            if (picture_load.getWidth() > 1000) {
                // A 3000 x 4000 portrait gives 1000 / 3000, about 0.333, and becomes about 1000 x
                // 1333; the original is recycled.
                float scalar_new = (float) 1000 / picture_load.getWidth();
                picture_new = getResizedBitmap_new(picture_load, scalar_new, scalar_new);
            } else {
                // No copy is made: picture_new and picture_load are the same bitmap.
                picture_new = picture_load;
            }
        } else {
            // A 4000 x 3000 landscape gives 0.35 and becomes 1400 x 1050.
            if (picture_load.getWidth() > 1400) {
                float scalar_new = (float) 1400 / picture_load.getWidth();
                picture_new = getResizedBitmap_new(picture_load, scalar_new, scalar_new);
            } else {
                picture_new = picture_load;
            }
        }
        SaveImage(picture_new,  mFile_new);
    }

    /**
     * Replaces mFile with finalBitmap as a JPEG at quality 90; an old file is deleted first, and a
     * write error is only printed, so the file can end up missing. Callers check existence before
     * uploading.
     */
    private void SaveImage(Bitmap finalBitmap,  File mFile) {
        if(mFile.exists()) {
            mFile.delete();
        }
        try (FileOutputStream out = new FileOutputStream(mFile)) {
            finalBitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.flush();
        }
        catch(Exception e) {
            e.printStackTrace();
        }

    }


    /**
     * Scales with a matrix in one createBitmap call with filtering off, then recycles the input,
     * so callers must use only the returned bitmap afterwards; a 2000 x 1000 input at 0.5 gives
     * 1000 x 500. System.gc only asks the runtime to collect.
     */
    public Bitmap getResizedBitmap_new(Bitmap bitmap, float scaleWidth, float scaleHeight) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        Matrix matrix = new Matrix();
        matrix.postScale(scaleWidth, scaleHeight);
        Bitmap resizedBitmap = Bitmap.createBitmap(
                bitmap, 0, 0, width, height, matrix, false);
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
            System.gc();
        }
        return resizedBitmap;
    }
    /**
     * Same steps as SaveImage: delete, then write a JPEG at quality 90, printing any error.
     */
    private void SaveImageSquare(Bitmap finalBitmap,  File mFile) {
        if(mFile.exists()) {
            mFile.delete();
        }
        try (FileOutputStream out = new FileOutputStream(mFile)) {
            finalBitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.flush();
        }
        catch(Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Same steps at JPEG quality 25, which gives a much smaller file than quality 90.
     */
    private void SaveImageSquareLow(Bitmap finalBitmap,  File mFile) {
        if(mFile.exists()) {
            mFile.delete();
        }
        try (FileOutputStream out = new FileOutputStream(mFile)) {
            finalBitmap.compress(Bitmap.CompressFormat.JPEG, 25, out);
            out.flush();
        }
        catch(Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Same steps as getResizedBitmap_new, also recycling its input; SetImagePreview uses it for
     * the square.
     */
    public Bitmap getResizedBitmap(Bitmap bitmap, float scaleWidth, float scaleHeight) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        Matrix matrix = new Matrix();
        matrix.postScale(scaleWidth, scaleHeight);
        Bitmap resizedBitmap = Bitmap.createBitmap(
                bitmap, 0, 0, width, height, matrix, false);
        if (bitmap != null && !bitmap.isRecycled()){
            bitmap.recycle();
            System.gc();
        }
        return resizedBitmap;
    }

    //Для квадрата
    public  int getSquareCropDimensionForBitmap(Bitmap bitmap)
    {
        //use the smallest dimension of the image to crop to
        return Math.min(bitmap.getWidth(), bitmap.getHeight());
    }

    /**
     * 转正图片
     */
    public static Bitmap rotateBitmap(Bitmap bitmap, int orientationDegree) {
        // Maps an EXIF orientation code to a matrix and bakes it into a new bitmap.
        // ORIENTATION_NORMAL and any unlisted code, such as 0 for a missing tag, return the input
        // as is. Every other case returns a new bitmap and recycles the input, unless memory runs
        // out, in which case the unchanged input comes back.
        Matrix matrix = new Matrix();
        switch (orientationDegree) {
            case ExifInterface.ORIENTATION_NORMAL:
                return bitmap;
            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                // Mirror left to right.
                matrix.setScale(-1,1);
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                matrix.setRotate(180);
                break;
            case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                // A vertical flip, built as a half turn followed by a left-right mirror.
                matrix.setRotate(180);
                matrix.postScale(-1 ,1);
                break;
            case ExifInterface.ORIENTATION_TRANSPOSE:
                // Transpose: a quarter turn followed by a mirror; width and height swap.
                matrix.setRotate(90);
                matrix.postScale(-1f ,1);
                break;
            case ExifInterface.ORIENTATION_ROTATE_90:
                // A 4000 x 3000 buffer becomes 3000 x 4000.
                matrix.setRotate(90);
                break;
            case ExifInterface.ORIENTATION_TRANSVERSE:
                // -90 turns the other way, the same as 270.
                matrix.setRotate(-90);
                matrix.postScale(-1f ,1);
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                matrix.setRotate(-90);
                break;
            default:
                return bitmap;
        }
        try {
            // Filtering is on, and createBitmap sizes the result to the transformed bounds, which
            // is how width and height swap for quarter turns.
            Bitmap bmRotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            // The input is recycled only after the new bitmap exists.
            bitmap.recycle();
            return bmRotated;
        }
        catch (OutOfMemoryError e) {
            // Running out of memory leaves the picture unrotated instead of failing.
            e.printStackTrace();
            return bitmap;
        }
    }



    public static String getsAutorPostUID() {
        return sAutorPostUID;
    }


    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * However the screen closes, its listeners, the chat and answer lists and its place in
     * activities are released.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        listeners.removeAll();
        ((FirebaseRecyclerAdapter<?, ?>) recyclerView.getAdapter()).cleanup();
        adapter.cleanup();
        // Once removed, a later finishAll from another instance no longer finishes this one, and
        // the static list stops holding it.
        activities.remove(this);
    }


    /**
     * Detaches the star and reply-list listeners at once, then closes every open instance through
     * finishAll, which also stamps the read time; super is not called, so the normal back handling
     * does not run and no result is set here.
     */
    @Override
    public void onBackPressed() {
        queryStar.removeEventListener(listenerStar);
        queryReplyList.removeEventListener(listenerReplyList);
        finishAll();
    }

    /**
     * Sends the text only when it is not empty; whitespace alone is still sent. push gives each
     * message a new key, and Time is filled in by the server.
     */
    private void sendMessage() {
        if (!inputText.getText().toString().equals("")) {
            Map<String, Object> mapdata_chat = new HashMap<>();
            mapdata_chat.put("UserUID", ShoolRun.getUserUID());
            mapdata_chat.put("Text", inputText.getText().toString());
            mapdata_chat.put("Time", ServerValue.TIMESTAMP);
            // The write is queued without waiting, and the input is cleared right away.
            newRefChat.push().setValue(mapdata_chat);
            inputText.setText("");
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Builds the screen in a fixed order: tabs, chat list, send controls, static post fields, the
     * reply and star listeners, the reply grid, the buttons and finally the post-field listener.
     * The static post key and author must be set before queryStarCount and queryStar are built,
     * because those read them through the getters.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered so that finishAll can close this instance along with the others, until
        // onDestroy.
        activities.add(this);
        setContentView(R.layout.activity_edit_item);
        // setup() must run before tabs are added when a TabHost is used outside TabActivity; the
        // first tab shows the reply grid, the second the chat.
        TabHost host = (TabHost) findViewById(R.id.th_main);
        host.setup();

        TabHost.TabSpec spec = host.newTabSpec("tab1");
        spec.setContent(R.id.PhotoGridItem);
        spec.setIndicator(getResources().getString(R.string.edit_item_tab1));
        host.addTab(spec);

        spec = host.newTabSpec("tab2");
        spec.setContent(R.id.ChatContent);
        spec.setIndicator(getResources().getString(R.string.edit_item_tab2));
        host.addTab(spec);

        recyclerView = (RecyclerView) findViewById(R.id.listChat);
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // The chat list height is fixed at 70 percent of the screen, e.g. 1344 of 1920 pixels; the
        // multiplication comes before the division, so integer math keeps the precision.
        int height = metrics.heightPixels * 70/100; // высота экрана в точках
        recyclerView.getLayoutParams().height = height;

        //указываем база и ссылку в ней на куда посылать данный
        newRefChat = FirebaseDatabase.getInstance().getReference().child("queryList").child(getIntent().getStringExtra(AutorUSID)).child(getIntent().getStringExtra(KeyPost)).child("chat");

        // The older FirebaseUI constructor: model class, row layout, holder class and the chat
        // node it listens to.
        adapter_chat= new FirebaseRecyclerAdapter<ChatItem, DummyItemChatContent>( ChatItem.class, R.layout.fragment_item_chat,  DummyItemChatContent.class, FirebaseDatabase.getInstance().getReference().child("queryList").child(getIntent().getStringExtra(AutorUSID)).child(getIntent().getStringExtra(KeyPost)).child("chat")) {

            @Override
            protected void populateViewHolder(DummyItemChatContent viewHolder, ChatItem model, int position) {
                // The model learns its database key from the adapter's snapshot reference at this
                // position.
                model.setKey(adapter_chat.getRef(position).getKey());
                viewHolder.bindToPost(model);
            }
        };

        recyclerView.setAdapter(null);
        final LinearLayoutManager lm = new LinearLayoutManager(this);
        // A reversed vertical layout draws position 0 at the bottom edge.
        lm.setReverseLayout(true);
        lm.setStackFromEnd(true);
        recyclerView.setLayoutManager(lm);
        recyclerView.setAdapter(adapter_chat); //получение





        inputText = (EditText)findViewById(R.id.messageInput);
        inputText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                // Only Enter delivered as IME_NULL with a key-down event sends; returning true
                // consumes every editor action, so the editor's default handling never runs.
                if (id == EditorInfo.IME_NULL && keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                    sendMessage();
                }
                return true;
            }
        });
        findViewById(R.id.sendButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendMessage();
            }
        });

        // Shared with the static getters; queryStarCount and queryStar below read these back, so
        // this block must stay before them.
        sKeyPost = getIntent().getStringExtra(KeyPost);
        sExternalFilesDir = getExternalFilesDir(null);
        sAutorPostUID = getIntent().getStringExtra(AutorUSID);

        DatabaseReference refreplyReply = FirebaseDatabase.getInstance().getReference().child("queryList").child(getIntent().getStringExtra(AutorUSID)).child(getIntent().getStringExtra(KeyPost)).child("ReplyList");
        // This one-time lookup of the viewer's replies discards its result; only a failed read has
        // an effect, a FBaseLoginFailed toast.
        refreplyReply.orderByChild("UserUID").equalTo(ShoolRun.getUserUID()).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                return;
            }
            @Override
            public void onCancelled(DatabaseError databaseError) {
                //select error
                Toast.makeText(EditItemActivity.this, R.string.FBaseLoginFailed, Toast.LENGTH_SHORT).show();
                return;
            }
        });

        // Ordered by Desc and cut at endAt(0), so it delivers children whose Desc is 0 or lower,
        // plus those the database sorts before numbers, such as children without Desc. A reply
        // whose Desc later rises above 0 leaves the range and arrives as onChildRemoved.
        queryReplyList = FirebaseDatabase.getInstance().getReference().child("queryList").child(getIntent().getStringExtra(EditItemActivity.AutorUSID)).child(getIntent().getStringExtra(EditItemActivity.KeyPost)).child("ReplyList").child("SortedList").child("Liked").orderByChild("Desc").endAt(0);
        // On each reply added: store it in helper, redraw, flag matching items, attach block
        // checks for its poster, then reattach listenerStarCount. queryStarCount is assigned
        // further down in onCreate, before any callback can run.
        listenerReplyList = listeners.add("ReplyList", queryReplyList, new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String previousChildName) {
                /** Добавляем в список */
                helper.addDate(dataSnapshot);
                adapter.notifyDataSetChanged();
                // ReplyAdapter's items are reached statically by index; each item whose reply key
                // equals this child's key is flagged, so the next star or Top update redraws the
                // grid.
                for (int i = 0; i < ReplyAdapter.getCountArray(); i++) {
                    if (dataSnapshot.getKey().equals(ReplyAdapter.getItemArray(i).getKeyReply())) {
                        ReplyAdapter.getItemArray(i).setbRefreshGrid(true);
                    }
                }

                // Without UserUID no poster is known, so no block checks are made.
                if (dataSnapshot.child("UserUID").getValue() != null) {
                    /** Удаляем фотографии заблокированных пользователей */
                    Query queryBlockList = FirebaseDatabase.getInstance().getReference().child("BlockList").child(ShoolRun.getUserUID()).orderByChild("UserUID").equalTo(dataSnapshot.child("UserUID").getValue().toString());
                    // Matches the viewer's BlockList entries whose UserUID is this reply's poster;
                    // each match, existing ones included, removes the reply from the grid. The
                    // name carries the reply key, so names differ between replies.
                    listeners.add("BlockList" + dataSnapshot.getKey(), queryBlockList, new ChildEventListener() {
                        @Override
                        public void onChildAdded(DataSnapshot dataSnapshotOnBlock, String s) {
                            helper.deleteDate(dataSnapshot);
                            adapter.notifyDataSetChanged(); //обновить адаптер
                        }

                        @Override
                        public void onChildChanged(DataSnapshot dataSnapshot, String s) {
                        }

                        @Override
                        public void onChildRemoved(DataSnapshot dataSnapshot) {
                        }

                        @Override
                        public void onChildMoved(DataSnapshot dataSnapshot, String s) {
                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {
                        }
                    });

                    /** Удаляем фотографии тех, кого заблокировал автор поста */
                    Query queryBlockYouList = FirebaseDatabase.getInstance().getReference().child("BlockList").child(getIntent().getStringExtra(EditItemActivity.AutorUSID)).orderByChild("UserUID").equalTo(dataSnapshot.child("UserUID").getValue().toString());
                    // The same check against the post author's BlockList, so replies from users
                    // the author blocked are dropped too.
                    listeners.add("BlockYouList" + dataSnapshot.getKey(), queryBlockYouList, new ChildEventListener() {
                        @Override
                        public void onChildAdded(DataSnapshot dataSnapshotOnBlock, String s) {
                            helper.deleteDate(dataSnapshot);
                            adapter.notifyDataSetChanged(); //обновить адаптер
                        }
                        @Override
                        public void onChildChanged(DataSnapshot dataSnapshot, String s) {
                        }
                        @Override
                        public void onChildRemoved(DataSnapshot dataSnapshot) {
                        }

                        @Override
                        public void onChildMoved(DataSnapshot dataSnapshot, String s) {
                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {
                        }
                    });

                }

                // Removing and re-adding the listener makes the database deliver every existing
                // Liked child again through onChildAdded, which copies each Top count into the
                // grid items, including the one just added.
                queryStarCount.removeEventListener(listenerStarCount);
                queryStarCount.addChildEventListener(listenerStarCount);

            }
            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String s) {
                if (dataSnapshot.child("Top") != null) {
                    // Copies Top, read as a Long, into every item with this key, and redraws once
                    // if the item was flagged, clearing the flag.
                    for (int i = 0; i < ReplyAdapter.getCountArray(); i++) {
                        if (dataSnapshot.getKey().equals(ReplyAdapter.getItemArray(i).getKeyReply())) {
                            ReplyAdapter.getItemArray(i).setiCountStar((Long) dataSnapshot.child("Top").getValue());
                            if (ReplyAdapter.getItemArray(i).isbRefreshGrid()){
                                ReplyAdapter.getItemArray(i).setbRefreshGrid(false);
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
            }
            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {
                // Fires for deleted replies and for replies whose Desc has left the endAt(0)
                // range.
                helper.deleteDate(dataSnapshot);
                adapter.notifyDataSetChanged(); //обновить адаптер
            }
            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String s) {
            }
            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });

        // The same Liked node with no ordering or range, so it reports every reply's Top,
        // including replies the grid query leaves out.
        queryStarCount = FirebaseDatabase.getInstance().getReference().child("queryList").child(EditItemActivity.getsAutorPostUID()).child(EditItemActivity.getKeyPost()).child("ReplyList").child("SortedList").child("Liked");
        listenerStarCount = listeners.add("StarCount", queryStarCount, new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String previousChildName) {
                // On add the count is stored; the grid is redrawn only for items with
                // bRefreshCountStar set, and the flag stays set here.
                for (int i = 0; i < ReplyAdapter.getCountArray() ; i++) {
                    if (dataSnapshot.getKey().equals(ReplyAdapter.getItemArray(i).getKeyReply())){
                        ReplyAdapter.getItemArray(i).setiCountStar((Long) dataSnapshot.child("Top").getValue());
                        if (ReplyAdapter.getItemArray(i).isbRefreshCountStar()) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String s) {
                for (int i = 0; i < ReplyAdapter.getCountArray() ; i++) {
                    if (dataSnapshot.getKey().equals(ReplyAdapter.getItemArray(i).getKeyReply())){
                        ReplyAdapter.getItemArray(i).setiCountStar((Long) dataSnapshot.child("Top").getValue());
                        if (ReplyAdapter.getItemArray(i).isbRefreshCountStar()) {
                            adapter.notifyDataSetChanged();
                            // On a change the flag is cleared after the first redraw, so later
                            // changes update the item's count without a redraw.
                            ReplyAdapter.getItemArray(i).setbRefreshCountStar(false);
                        }
                    }
                }
            }
            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {
            }
            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String s) {
            }
            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });


        // Each child is a reply key whose own children are keyed by the UIDs of users who starred
        // that reply.
        queryStar = FirebaseDatabase.getInstance().getReference().child("queryList").child(EditItemActivity.getsAutorPostUID()).child(EditItemActivity.getKeyPost()).child("ReplyList").child("StarList");
        listenerStar = listeners.add("Star", queryStar, new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String previousChildName) {
                // For the matching item the delete-refresh flag is cleared, the star is set and a
                // refresh requested when the viewer's UID is among the children, and the grid is
                // redrawn once if a refresh is pending.
                for (int i = 0; i < ReplyAdapter.getCountArray() ; i++) {
                    if (dataSnapshot.getKey().equals(ReplyAdapter.getItemArray(i).getKeyReply())){
                        ReplyAdapter.getItemArray(i).setbRefreshDeleteGrid(false);
                        for(DataSnapshot item : dataSnapshot.getChildren()) {
                            if (item.getKey().equals(ShoolRun.getUserUID())){
                                ReplyAdapter.getItemArray(i).setbStar(true);
                                ReplyAdapter.getItemArray(i).setbRefreshGrid(true);
                            }
                        }
                        if (ReplyAdapter.getItemArray(i).isbRefreshGrid()) {
                            adapter.notifyDataSetChanged();
                            ReplyAdapter.getItemArray(i).setbRefreshGrid(false);
                        }
                    }
                }
            }
            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String s) {
                // Star state is recomputed from scratch: cleared first, then set again if the
                // viewer's UID is still among the children, so removing one's own star shows up
                // here.
                for (int i = 0; i < ReplyAdapter.getCountArray(); i++) {
                    if (dataSnapshot.getKey().equals(ReplyAdapter.getItemArray(i).getKeyReply())) {
                        ReplyAdapter.getItemArray(i).setbStar(false);
                        for (DataSnapshot item : dataSnapshot.getChildren()) {
                            if (item.getKey().equals(ShoolRun.getUserUID())){
                                if (!ReplyAdapter.getItemArray(i).isbStar())
                                    ReplyAdapter.getItemArray(i).setbStar(true);
                            }
                        }
                    }
                    // This check sits outside the key match, so a pending refresh flag on any item
                    // triggers a redraw.
                    if (ReplyAdapter.getItemArray(i).isbRefreshGrid()) {
                        adapter.notifyDataSetChanged();
                        ReplyAdapter.getItemArray(i).setbRefreshGrid(false);
                    }
                }
            }
            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {
                // The reply's whole star list is gone, so its star is cleared; the grid redraws
                // only when that item's bRefreshDeleteGrid is set, which onChildAdded clears.
                for (int i = 0; i < ReplyAdapter.getCountArray() ; i++) {
                    if (dataSnapshot.getKey().equals(ReplyAdapter.getItemArray(i).getKeyReply())) {
                        ReplyAdapter.getItemArray(i).setbStar(false);
                        if (ReplyAdapter.getItemArray(i).isbRefreshDeleteGrid()) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String s) {
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });

        gv = (ExpandableHeightGridView)findViewById(R.id.GridViewForm).findViewById(R.id.PhotoGridItem);
        gv.setExpanded(true);
        // Root reference handed to helper together with the post key and author UID.
        db = FirebaseDatabase.getInstance().getReference();
        /** Filling of items from DataSnapshot */
        helper = new FirebaseRaplyGrid(db, getIntent().getStringExtra(EditItemActivity.KeyPost), getIntent().getStringExtra(EditItemActivity.AutorUSID));
        // adapter receives helper.retrieve() once; the listeners above then call helper.addDate or
        // helper.deleteDate followed by notifyDataSetChanged.
        adapter = new ReplyAdapter(this, helper.retrieve());
        gv.setAdapter(adapter);
        adapter.notifyDataSetChanged();


        /**
         * 设置Toolbar
         */
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        // A null title keeps the toolbar free of title text.
        getSupportActionBar().setTitle(null);

        /**
         * Показать фото на весь экран
         */
        FloatingActionButton action_fullscreen = (FloatingActionButton) findViewById(R.id.ActionButtonFullScreen);
        // Copies the post key, picture URL, author name and avatar into the static fields exposed
        // by the getters, then opens FullscreenImageView with request code 1, the code the camera
        // also uses. sBigUrl is still empty if the post's sBigFotoName child has not arrived yet.
        action_fullscreen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent startpage_intent = new Intent(EditItemActivity.this, FullscreenImageView.class);
                setsKeyPostView(getIntent().getStringExtra(KeyPost));
                setsBigUrlView(sBigUrl);
                setsAutorName(UserNameView.getText().toString());
                setsAutorAvatarUrl(sMainAutorAvatarUrl);
                startActivityForResult(startpage_intent,  1);
                return;
            }
        });

        /**
         * 发送
         */
        FloatingActionButton ADDButton = (FloatingActionButton) findViewById(R.id.fab);
        // With no reply by the viewer, the camera opens straight away; otherwise a dialog offers
        // to mark every reply of theirs deleted before the camera opens.
        ADDButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                /** Если нет запилим */
                FirebaseDatabase.getInstance().getReference().child("queryList").child(getIntent().getStringExtra(AutorUSID)).child(getIntent().getStringExtra(KeyPost)).child("ReplyList").orderByChild("UserUID").equalTo(ShoolRun.getUserUID()).addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        // getValue is null when no child of ReplyList has the viewer's UserUID.
                        if (dataSnapshot.getValue() == null) {
                            Intent i = new Intent(EditItemActivity.this, CameraActivity.class);
                            // Options for CameraActivity; its result comes back with request code
                            // 1, where onActivityResult looks for the Fhoto extra.
                            i.putExtra("path", Const.FOLDERS.PATH);
                            i.putExtra("open_photo_preview", false);
                            i.putExtra("layout_id", R.layout.fragment_camera_custom);
                            i.putExtra("use_front_camera", false);
                            i.putExtra("use_pic", true);
                            startActivityForResult(i, 1);
                        } else {
                            (new AlertDialog.Builder(EditItemActivity.this))
                                    .setCancelable(false)
                                    .setTitle(EditItemActivity.this.getResources().getString(R.string.delete_reply))
                                    .setMessage(EditItemActivity.this.getResources().getString(R.string.delete_reply_mess))
                                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            // Replies are not removed; sCreate is set to delete on
                                            // each. With 3 replies, indexes 1 and 2 are written
                                            // without waiting, and index 3 carries a completion
                                            // callback that opens the camera, so the camera starts
                                            // once that last write has finished.
                                            long replyCount = dataSnapshot.getChildrenCount();
                                            long index = 0;
                                            for( DataSnapshot itemUser : dataSnapshot.getChildren()) {
                                                index++;
                                                //удаляем все
                                                if (index < replyCount) {
                                                    FirebaseDatabase.getInstance().getReference().child("queryList").child(EditItemActivity.this.getIntent().getStringExtra(AutorUSID)).child(EditItemActivity.this.getIntent().getStringExtra(KeyPost)).child("ReplyList").child(itemUser.getKey()).child("sCreate").setValue("delete");
                                                }
                                                //удаляем последний
                                                if (index == replyCount) {
                                                    // onComplete runs whether or not the write failed,
                                                    // and firebaseError is not checked, so the camera
                                                    // opens in both cases.
                                                    FirebaseDatabase.getInstance().getReference().child("queryList").child(EditItemActivity.this.getIntent().getStringExtra(AutorUSID)).child(EditItemActivity.this.getIntent().getStringExtra(KeyPost)).child("ReplyList").child(itemUser.getKey()).child("sCreate").setValue("delete", new DatabaseReference.CompletionListener() {
                                                        @Override
                                                        public void onComplete(DatabaseError firebaseError, DatabaseReference firebase) {
                                                            //переходим на фото
                                                            Intent i = new Intent(EditItemActivity.this, CameraActivity.class);
                                                            i.putExtra("path", Const.FOLDERS.PATH);
                                                            i.putExtra("open_photo_preview", false);
                                                            i.putExtra("layout_id", R.layout.fragment_camera_custom);
                                                            i.putExtra("use_front_camera", false);
                                                            i.putExtra("use_pic", true);
                                                            startActivityForResult(i, 1);
                                                            return;
                                                        }
                                                    });
                                                }
                                            }
                                            return;  }
                                    })
                                    .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            return;  }
                                    })
                                    .setIcon(R.mipmap.alert)
                                    .show();
                        }
                    }
                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        //select error
                        Toast.makeText(EditItemActivity.this, R.string.FBaseLoginFailed, Toast.LENGTH_SHORT).show();
                        return;
                    }
                });

            }});

        UserNameView = (TextView) findViewById(R.id.UserName);
        UserNameView.setTextColor(Color.parseColor("#303F9F"));

        DatetimeView = (TextView) findViewById(R.id.Datetime);
        DatetimeView.setTextColor(Color.parseColor("#303F9F"));

        MemoView = (SocialEditText) findViewById(R.id.textMemo);

        // A hashtag tap returns the tag as the Search result and closes all instances, the same
        // steps as StartSearch.
        MemoView.setOnHashtagClickListener(new SocialView.OnSocialClickListener() {
            @Override
            public void onClick(@NonNull TextView textView, @NonNull String string) {
                Intent intent = new Intent();
                intent.putExtra("Search", string);
                setResult(RESULT_OK, intent);
                finishAll();
                return;
            }
        });


        MemoView.setTextColor(Color.parseColor("#303F9F"));

        Counter_value = (TextView) findViewById(R.id.counter_value);
        Counter_value.setTextColor(Color.parseColor("#303F9F"));
        // Empty until the like-count listener delivers Top.
        Counter_value.setText("");

        ImageViewAvatar = (RoundImageView) findViewById(R.id.imageViewAvatar);

        ImageViewPic = (SquareImageView) findViewById(R.id.imageViewFotoSmall);
        ImageViewPic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent startpage_intent = new Intent(EditItemActivity.this, FullscreenImageView.class);
                setsKeyPostView(getIntent().getStringExtra(KeyPost));
                setsBigUrlView(sBigUrl);
                setsAutorName(UserNameView.getText().toString());
                setsAutorAvatarUrl(sMainAutorAvatarUrl);
                startActivityForResult(startpage_intent,  1);
                return;
            }
        });

        AlertImageView = (MaterialFavoriteButton)findViewById(R.id.AlertButton);
        // The buttons start unset without animation; the listeners below set their real state.
        AlertImageView.setFavorite(false, false);

        StarImageView = (MaterialFavoriteButton)findViewById(R.id.StarButton);
        StarImageView.setFavorite(false, false);

        FavoritButton = (MaterialFavoriteButton)findViewById(R.id.FavoritButton);
        FavoritButton.setFavorite(false, false);
        // The author cannot favourite their own post: the button is hidden and no favourite
        // listener is attached.
        if (ShoolRun.getUserUID().equals(getIntent().getStringExtra(EditItemActivity.AutorUSID)))
            FavoritButton.setVisibility(View.GONE);
        else {
            FavoritButton.setVisibility(View.VISIBLE);
            // Listens to the fields of the viewer's favourite entry: any field present means
            // favourite, and each removed field reports not favourite, so deleting the entry
            // clears the button. A cancelled listen also shows not favourite.
            listeners.add("Favorite", FirebaseDatabase.getInstance().getReference().child("FavoriteList").child(ShoolRun.getUserUID()).child(getIntent().getStringExtra(KeyPost)), new ChildEventListener() {
                @Override
                public void onChildAdded(DataSnapshot dataSnapshot, String previousChildName) {
                    FavoritButton.setFavorite(true, true);
                }

                @Override
                public void onChildChanged(DataSnapshot dataSnapshot, String previousChildName) {
                    FavoritButton.setFavorite(true, true);
                }

                @Override
                public void onChildRemoved(DataSnapshot dataSnapshot) {
                    FavoritButton.setFavorite(false, true);
                }

                @Override
                public void onChildMoved(DataSnapshot dataSnapshot, String previousChildName) {
                    FavoritButton.setFavorite(true, true);
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    FavoritButton.setFavorite(false, true);
                }
            });
            FavoritButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The stored state decides the action. Top holds the server time of the
                    // favourite, and Desc is 0, so the favourites list (endAt(0)) holds it.
                    if (!FavoritButton.isFavorite()) {
                        if (!ShoolRun.getUserUID().equals(getIntent().getStringExtra(AutorUSID))) {
                            DatabaseReference refAlertSet = FirebaseDatabase.getInstance().getReference().child("FavoriteList").child(ShoolRun.getUserUID()).child(getIntent().getStringExtra(KeyPost));
                            final Map<String, Object> mapdata_fav = new HashMap<String, Object>();
                            mapdata_fav.put("UserUID", getIntent().getStringExtra(AutorUSID));
                            mapdata_fav.put("UserName", ShoolRun.getUserName());
                            mapdata_fav.put("UserAvatar", ShoolRun.getAvatarUrl());
                            mapdata_fav.put("Top", ServerValue.TIMESTAMP);
                            mapdata_fav.put("Desc", 0);
                            // setValue replaces the whole entry; the button then follows the
                            // listener above as the fields arrive.
                            refAlertSet.setValue(mapdata_fav);
                        }
                    } else {
                        // Deleting the entry removes every field, and the listener turns that into
                        // an unset button.
                        FirebaseDatabase.getInstance().getReference().child("FavoriteList").child(ShoolRun.getUserUID()).child(getIntent().getStringExtra(KeyPost)).setValue(null);
                    }
                    return;
                }
            });

        }



        // Star for the post itself, stored at StarList under the post key and the viewer's UID; it
        // is a different node from the reply stars under ReplyList/StarList.
        StarImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!StarImageView.isFavorite()) {
                    DatabaseReference refAlertSet = FirebaseDatabase.getInstance().getReference().child("StarList").child(getIntent().getStringExtra(KeyPost)).child(ShoolRun.getUserUID());
                    final Map<String, Object> mapdata_alert = new HashMap<String, Object>();
                    mapdata_alert.put("UserName", ShoolRun.getUserName());
                    mapdata_alert.put("UserAvatar", ShoolRun.getAvatarUrl());
                    refAlertSet.setValue(mapdata_alert);
                } else {
                    FirebaseDatabase.getInstance().getReference().child("StarList").child(getIntent().getStringExtra(KeyPost)).child(ShoolRun.getUserUID()).setValue(null);
                }
                return;
            }
        });

        DatabaseReference refGlobal = FirebaseDatabase.getInstance().getReference();
        // Like count for the post: only the Top child is shown, and removing any child, or a
        // failed listen, resets the counter to 0.
        listeners.add("LikeCount", refGlobal.child("SortedList").child("Liked").child(getIntent().getStringExtra(KeyPost)), new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String previousChildName) {
                String str = dataSnapshot.getKey();
                switch (str) {
                    case "Top":
                        Counter_value.setText(String.valueOf(dataSnapshot.getValue()));
                        break;
                    default:
                        break;
                }
                return;
            }

            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String previousChildName) {

                String str = dataSnapshot.getKey();
                switch (str) {
                    case "Top":
                        Counter_value.setText(String.valueOf(dataSnapshot.getValue()));
                        break;
                    default:
                        break;
                }

                return;

            }

            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {
                Counter_value.setText(String.valueOf(0));
                return;
            }

            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String s) {
                String str = dataSnapshot.getKey();
                switch (str) {
                    case "Top":
                        Counter_value.setText(String.valueOf(dataSnapshot.getValue()));
                        break;
                    default:
                        break;
                }
                return;
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Counter_value.setText(String.valueOf(0));
                return;
            }
        });

        // The viewer's star entry for the post: any field present sets the star button and each
        // removed field clears it, while a failed listen leaves the button as it is.
        listeners.add("StarName", FirebaseDatabase.getInstance().getReference().child("StarList").child(getIntent().getStringExtra(KeyPost)).child(ShoolRun.getUserUID()), new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String previousChildName) {
                StarImageView.setFavorite(true, true);
                return;
            }

            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String previousChildName) {
                StarImageView.setFavorite(true, true);
                return;
            }

            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {
                StarImageView.setFavorite(false, true);
                return;
            }

            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String s) {
                StarImageView.setFavorite(true, true);
                return;
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                return;
            }
        });

        AlertImageView.setFavorite(false, false);

        // Acts when the alert button's animation ends in the set state: the author is offered
        // deletion of the post, anyone else is offered blocking the author. Answering no unsets
        // the button with animation, and that animation's end arrives unset and does nothing.
        AlertImageView.setOnFavoriteAnimationEndListener(new MaterialFavoriteButton.OnFavoriteAnimationEndListener() {
            @Override
            public void onAnimationEnd(MaterialFavoriteButton buttonView, boolean favorite) {
                if (favorite) {

                    if (getIntent().getStringExtra(AutorUSID).equals(ShoolRun.getUserUID())) {
                        // Удаляем пост
                        (new AlertDialog.Builder(EditItemActivity.this))
                                .setCancelable(false)
                                .setTitle(EditItemActivity.this.getResources().getString(R.string.delete_item))
                                .setMessage(EditItemActivity.this.getResources().getString(R.string.delete_mess))
                                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        // The post is not removed; its sCreate child is set to
                                        // delete, then all instances close without waiting for the
                                        // write.
                                        FirebaseDatabase.getInstance().getReference().child("queryList").child(ShoolRun.getUserUID()).child(getIntent().getStringExtra(KeyPost)).child("sCreate").setValue("delete");
                                        finishAll();
                                        return;  }
                                })
                                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        AlertImageView.setFavorite(false, true);
                                        return;  }
                                })
                                .setIcon(R.mipmap.delete)
                                .show();
                    } else {
                        //блокируем пользователя
                        (new AlertDialog.Builder(EditItemActivity.this))
                                .setCancelable(false)
                                .setTitle(String.format(EditItemActivity.this.getResources().getString(R.string.block_user_item), UserNameView.getText()))
                                .setMessage(EditItemActivity.this.getResources().getString(R.string.block_user_mess))
                                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        // The entry is keyed and tagged with the author's UID, in
                                        // the same UserUID form the BlockList queries of the reply
                                        // listener match on.
                                        DatabaseReference refUserBlock = FirebaseDatabase.getInstance().getReference().child("BlockList").child(ShoolRun.getUserUID()).child(getIntent().getStringExtra(AutorUSID));
                                        Map<String, Object> mapdata = new HashMap<String, Object>();
                                        mapdata.put("UserUID", getIntent().getStringExtra(AutorUSID));
                                        mapdata.put("UserName", UserNameView.getText());
                                        mapdata.put("UserAvatar", getIntent().getStringExtra(AutorAvatarURI));
                                        refUserBlock.setValue(mapdata, new DatabaseReference.CompletionListener() {
                                            @Override
                                            public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                                                return;
                                            }
                                        });
                                        // finishAll runs right after the write is queued, so the
                                        // screen closes without waiting for the completion
                                        // callback, which does nothing.
                                        finishAll();
                                        return;  }
                                })
                                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        AlertImageView.setFavorite(false, true);
                                        return;  }
                                })
                                .setIcon(R.mipmap.alert)
                                .show();
                    }
                }
            }
        });


        // Formats as day-month-year with a 24-hour clock, in the device's default time zone and
        // locale.
        final SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");


        // The post node itself; each field of the post arrives as its own child event.
        DatabaseReference refReg = refGlobal.child("queryList").child(getIntent().getStringExtra(AutorUSID)).child(getIntent().getStringExtra(KeyPost));
        listeners.add("Post", refReg, new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String previousChildName) {
                // Fills the header from each field as it arrives. sBigFotoName only stores the
                // URL; sSmallFotoName shows a placeholder and starts a DownloadImageTask for the
                // picture view with the post key and files directory; AvatarUri does the same for
                // the avatar and keeps the URL for the viewer.
                String str = dataSnapshot.getKey();
                switch (str) {
                    case "UserName":
                        UserNameView.setText((String) dataSnapshot.getValue());
                        break;
                    case "sText":
                        MemoView.setText((String) dataSnapshot.getValue());
                        break;
                    case "timestamp":
                        // timestamp must be a whole number of milliseconds since the epoch for
                        // this cast to pass.
                        Long timestamp = (Long) dataSnapshot.getValue();
                        Date date = new Date(timestamp);
                        DatetimeView.setText(sdf.format(date));
                        break;
                    case "sBigFotoName":
                        // Only stored here; the fullscreen handlers pass it on through
                        // sBigUrlView.
                        sBigUrl = String.valueOf((String) dataSnapshot.getValue());
                        break;
                    case "sSmallFotoName":
                        ImageViewPic.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.mipmap.load));
                        ImageViewPic.SetKeyPush(getIntent().getStringExtra(EditItemActivity.KeyPost));
                        DownloadImageTask dt = new DownloadImageTask(EditItemActivity.this, ImageViewPic, true, getIntent().getStringExtra(EditItemActivity.KeyPost), getExternalFilesDir(null));
                        dt.execute(String.valueOf((String) dataSnapshot.getValue()));
                        break;
                    case "AvatarUri":
                        ImageViewAvatar.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_avatar));
                        ImageViewAvatar.SetKeyPush("");
                        DownloadImageTask dt_avatar = new DownloadImageTask(ImageViewAvatar);
                        dt_avatar.execute(String.valueOf((String) dataSnapshot.getValue()));
                        sMainAutorAvatarUrl = String.valueOf((String) dataSnapshot.getValue());
                        break;
                    default:
                        break;
                }
                return;
            }

            // Only the name, text and time are updated on change; a changed picture, picture URL
            // or avatar is applied only when the screen is opened again.
            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String previousChildName) {

                String str = dataSnapshot.getKey();
                switch (str) {
                    case "UserName":
                        UserNameView.setText((String) dataSnapshot.getValue());
                        break;
                    case "sText":
                        MemoView.setText((String) dataSnapshot.getValue());
                        break;
                    case "timestamp":
                        Long timestamp = (Long) dataSnapshot.getValue();
                        Date date = new Date(timestamp);
                        DatetimeView.setText(sdf.format(date));
                        break;
                    default:
                        break;
                }

                return;

            }

            // Removed text fields are blanked, while the picture and avatar stay as shown.
            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {
                String str = dataSnapshot.getKey();
                switch (str) {
                    case "UserName":
                        UserNameView.setText("");
                        break;
                    case "sText":
                        MemoView.setText("");
                        break;
                    case "timestamp":
                        DatetimeView.setText("");
                        break;
                    default:
                        break;
                }
                return;
            }

            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String s) {
                return;
            }

            // A failed listen blanks the name, text and time.
            @Override
            public void onCancelled(DatabaseError databaseError) {
                UserNameView.setText("");
                MemoView.setText("");
                DatetimeView.setText("");
                return;
            }
        });

        return;

    }
}
