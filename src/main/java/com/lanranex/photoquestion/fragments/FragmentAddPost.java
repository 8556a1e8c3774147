/*
 * Lets the user compose a post from a picture and a text and publish it to Firebase.
 * SetImagePreview, which needs the view from onCreateView, turns a bitmap into a 600x600 square
 * and a width-capped copy, saves them as pic_square.jpg and pic_new.jpg and shows the copy; the
 * rotate button turns both and rewrites both files. The post button uploads the square file, then
 * the large one, to Firebase Storage, then writes a record under queryList/<uid> and returns to
 * the gallery list. A progress dialog asked for before the view exists is remembered in a flag and
 * shown from onCreateView.
 */
package com.lanranex.photoquestion.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Point;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.lanranex.photoquestion.Const;
import com.lanranex.photoquestion.MainActivity;
import com.lanranex.photoquestion.R;
import com.lanranex.photoquestion.ShoolRun;
import com.lanranex.photoquestion.Thing;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ServerValue;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;
import com.xinlan.imageeditlibrary.editimage.EditImageActivity;
import com.yalantis.cameramodule.activity.CameraActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import socialview.SocialEditText;

/**
 * {@link Fragment} subclass.
 * Use the {@link FragmentAddPost#newInstance} factory method to
 * create an instance of this fragment.
 */


public class FragmentAddPost extends Fragment {

    /**
     * True from a showProgressDialog call until hideProgressDialog; if the call came before the
     * view existed, onCreateView sees the flag and shows the dialog then.
     */
    public boolean bShowProgressDialog = false;

    /**
     * Non-null from the moment showProgressDialog creates a dialog until hideProgressDialog
     * dismisses it, which blocks a second dialog from being stacked on the first.
     */
    public ProgressDialog mProgressDialog;

    private DatabaseReference oDR;

    /**
     * Keys under which newInstance stores its two strings in the arguments bundle.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    /**
     * Request code handed to EditImageActivity.start by the edit button.
     */
    public static final int ACTION_REQUEST_EDITIMAGE = 9;

    private Thing mThing;
    private FirebaseDatabase nRef;

    /**
     * Static, so these file handles are shared by every instance of the fragment; mFile_new and
     * mFile_square are set by SetImagePreview, and the post button sets mFile_square and mFile
     * again to the same pic_square.jpg and pic_new.jpg names.
     */
    private static File mFile;
    private static File mFile_new;
    private static File mFile_square;

    private OnFragmentInteractionListener mListener;
    private View r_view;
    private SocialEditText sTextArea;
    private FloatingActionButton button;
    private FloatingActionButton edit_button;
    private FloatingActionButton cancel_button;
    private FloatingActionButton RotateBtn;

    private Spinner TemeSpinner;
    private TextView TemeName;

    private ImageView imageView2;
    /**
     * picture_load is the bitmap as handed in, picture_new the shown and uploaded copy (possibly
     * the same object), bitmap_square the 600x600 thumbnail.
     */
    private Bitmap picture_load;
    private Bitmap picture_new;
    private Bitmap bitmap_square;

    /**
     * Sets the post and edit buttons together; both are found in onCreateView, so this must not be
     * called before that.
     */
    public void SetVisibleButtonPhoto(int VisisibleButton) {
        button.setVisibility(VisisibleButton);
        edit_button.setVisibility(VisisibleButton);
    }

    /**
     * Creates the dialog only when none exists and the view is there; otherwise it just leaves the
     * flag set, so a repeated call while one is showing does nothing.
     */
    public void showProgressDialog(Context ctx) {
        bShowProgressDialog = true;

        if (mProgressDialog == null) {
            if (r_view != null) {
                mProgressDialog = new ProgressDialog(ctx);
                mProgressDialog.setMessage(getString(R.string.loading));
                mProgressDialog.setCancelable(false);
                mProgressDialog.setIndeterminate(true);
                mProgressDialog.show();
            }
        }
    }

    /**
     * Clearing the reference lets the next showProgressDialog create a fresh dialog. A dialog that
     * exists but is not showing is left as it is. A request still waiting for the view is dropped.
     */
    public void hideProgressDialog() {
        bShowProgressDialog = false;
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }

    /**
     * The two float arguments are scale factors, not sizes: 0.5 and 0.5 turn 2000x1000 into
     * 1000x500. Filtering is off. The input bitmap is recycled whenever it has not been already,
     * so the caller must not draw or read bm afterwards.
     */
    public Bitmap getResizedBitmap_new(Bitmap bm, float newWidth,float newHeight) {
        int width = bm.getWidth();
        int height = bm.getHeight();
        float scaleWidth = newWidth;
        float scaleHeight = newHeight;
        // CREATE A Matrix FOR THE MANIPULATION
        Matrix matrix = new Matrix();
        // RESIZE THE BIT MAP
        matrix.postScale(scaleWidth, scaleHeight);

        // "RECREATE" THE NEW BITMAP
        Bitmap resizedBitmap = Bitmap.createBitmap(
                bm, 0, 0, width, height, matrix, false);

        if (bm != null && !bm.isRecycled()) {
            bm.recycle();
            System.gc();
        }


        return resizedBitmap;
    }

    //Convert bitmap
    public Bitmap getResizedBitmap(Bitmap bm, float newWidth,float newHeight) {
        int width = bm.getWidth();
        int height = bm.getHeight();
        float scaleWidth = newWidth;
        float scaleHeight = newHeight;
        // CREATE A Matrix FOR THE MANIPULATION
        Matrix matrix = new Matrix();
        // RESIZE THE BIT MAP
        matrix.postScale(scaleWidth, scaleHeight);

        // "RECREATE" THE NEW BITMAP
        Bitmap resizedBitmap = Bitmap.createBitmap(
                bm, 0, 0, width, height, matrix, false);

        if(bm!=null && !bm.isRecycled() && bm!=picture_load){
            bm.recycle();
            System.gc();
        }

        return resizedBitmap;
    }

    /**
     * Example for 3000x2000: the centre crop is 2000x2000, scaled by 600/2000 = 0.3 to 600x600;
     * being wider than tall and over 1400, the copy is scaled by 1400/3000 to about 1400x933. A
     * 1080x1920 portrait passes the 1000 limit and becomes about 1000x1778. Both results are saved
     * before the copy is shown.
     */
    public void SetImagePreview(Bitmap pic_edit_bitmap,File pic_file, Display display, File extFilesDir) {
        picture_load=pic_edit_bitmap;
        bitmap_square = null;

        // The shorter side sets the square, so extractThumbnail crops the centre to, e.g.,
        // 2000x2000 from 3000x2000.
        int dim = getSquareCropDimensionForBitmap(picture_load);
        Bitmap ThumbImage = ThumbnailUtils.extractThumbnail(picture_load,dim,dim);

        float newWidth=600;
        float newHeight=600;

        int width = ThumbImage.getWidth();
        // Both factors come out as 600/width, because newWidth and newHeight are both 600, so the
        // square side ends at 600.
        float scaleWidth = newHeight/width;
        float scaleHeight = newWidth/width;

        // getResizedBitmap recycles ThumbImage, unless it is picture_load itself (extractThumbnail
        // hands back a square picture as it is).
        bitmap_square = getResizedBitmap(ThumbImage,scaleWidth,scaleHeight);
        mFile_square = new File(extFilesDir, "pic_square.jpg");
        SaveImageSquare(bitmap_square, mFile_square);

        Point size = new Point();
        display.getSize(size);

        mFile_new = new File(extFilesDir, "pic_new.jpg");
        picture_new=null;

        // Portrait and square pictures are capped at 1000 pixels wide, landscape ones at 1400; the
        // height follows with the same factor.
        if(picture_load.getWidth() <= picture_load.getHeight()) {
            if (picture_load.getWidth() > 1000) {
                newWidth = 1000.0f;
                width = picture_load.getWidth();
                scaleWidth = newWidth / width;
                scaleHeight = scaleWidth;
                // This also recycles the bitmap the caller passed in, because picture_load is
                // that same object.
                picture_new = getResizedBitmap_new(picture_load, scaleWidth, scaleHeight);
            }
            else {
                // At or under the limit no copy is made: picture_new and picture_load are the same
                // object.
                picture_new = picture_load;
            }

        }
        else {
            if (picture_load.getWidth() > 1400) {
                newWidth = 1400.0f;
                width = picture_load.getWidth();
                scaleWidth = newWidth / width;
                scaleHeight = scaleWidth;
                picture_new = getResizedBitmap_new(picture_load, scaleWidth, scaleHeight);
            }
            else {
                picture_new = picture_load;
            }
        }
        SaveImage(picture_new, mFile_new);

        // r_view comes from onCreateView, so this method must run after the view is created.
        imageView2 = (ImageView) r_view.findViewById(R.id.imageView2);
        imageView2.setImageBitmap(picture_new);

    }

    /**
     * Deletes any older file first, then writes JPEG at quality 90; the stream is closed by
     * try-with-resources. Errors are only printed, so the caller is not told when the file is
     * missing or partial.
     */
    private void SaveImage(Bitmap finalBitmap,File mFile_new) {




        if (mFile_new.exists()) mFile_new.delete();
        try (FileOutputStream out = new FileOutputStream(mFile_new)) {
            finalBitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.flush();
        } catch (Exception e) {
            e.printStackTrace();
        }





    }

    /**
     * Same steps as SaveImage, used for the square thumbnail file.
     */
    private void SaveImageSquare(Bitmap finalBitmap,File mFile_new) {

        if (mFile_new.exists()) mFile_new.delete();
        try (FileOutputStream out = new FileOutputStream(mFile_new)) {
            finalBitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.flush();
        } catch (Exception e) {
            e.printStackTrace();
        }





    }

    /**
     * For 3000x2000 this returns 2000.
     */
    public int getSquareCropDimensionForBitmap(Bitmap bitmap)
    {

        //use the smallest dimension of the image to crop to
        return Math.min(bitmap.getWidth(), bitmap.getHeight());
    }


    public FragmentAddPost() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment FragmentAddPost.
     */
    public static FragmentAddPost newInstance(String param1, String param2) {
        FragmentAddPost fragment = new FragmentAddPost();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * filter is true here, and a 90-degree turn swaps the sides, e.g. 1400x933 becomes 933x1400;
     * the source is not recycled.
     */
    public static Bitmap RotateBitmap(Bitmap source, float angle)
    {
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        r_view = inflater.inflate(R.layout.fragment_fragment_add_post, container, false);

        RotateBtn = (FloatingActionButton) r_view.findViewById(R.id.rotate_button);
        RotateBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // picture_new is set only by SetImagePreview, so before a picture is loaded the
                // button does nothing; the square is assumed to exist alongside it.
                if(picture_new!=null) {
                    picture_new=RotateBitmap(picture_new, 90);
                    imageView2.setImageBitmap(picture_new);
                    // Both files are rewritten so the post button uploads the turned pictures, not
                    // the ones first saved.
                    SaveImage(picture_new, mFile_new);
                    bitmap_square=RotateBitmap(bitmap_square, 90);
                    SaveImageSquare(bitmap_square, mFile_square);
                }
            }
        });

        // Replays a dialog request made before the view existed.
        if (bShowProgressDialog) {
            bShowProgressDialog = false;
            showProgressDialog(r_view.getContext());
        }

        TemeName = (TextView) r_view.findViewById(R.id.TemeName);
        TemeName.setText(getResources().getString(R.string.edit_Theme));

        TemeSpinner = (Spinner) r_view.findViewById(R.id.TemeSpinner);

        // One read of the Theme node: each child's field named by R.string.field_Theme becomes a
        // spinner entry, in child order, and a child without that field adds a null entry.
        FirebaseDatabase.getInstance().getReference().child("Theme").addListenerForSingleValueEvent(
                new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        List<String> spinnerArray =  new ArrayList<String>();
                        for(DataSnapshot Snapshot: dataSnapshot.getChildren()) {
                            spinnerArray.add(Snapshot.child(r_view.getResources().getString(R.string.field_Theme)).getValue(String.class));
                        }
                        ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                                r_view.getContext(), R.layout.spinner_item, spinnerArray);

                        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                        // The selected position, not the text, is what the post later stores as
                        // sTemeCode.
                        TemeSpinner.setAdapter(adapter);
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                    }
                });

        sTextArea = (SocialEditText) r_view.findViewById(R.id.socialedittext);

        cancel_button = (FloatingActionButton) r_view.findViewById(R.id.cancel_button);
        cancel_button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The dialog is shown before the camera starts, under request code 1.
                showProgressDialog(r_view.getContext());
                Intent cameraIntent = new Intent((MainActivity)getActivity(), CameraActivity.class);

                cameraIntent.putExtra("path", Const.FOLDERS.PATH);
                cameraIntent.putExtra("open_photo_preview", false);
                //optional boolean parameter): if set true after capturing a photo it will be shown in preview window. If set false it will continue capturing after first image has been shown
                cameraIntent.putExtra("layout_id", R.layout.fragment_camera_custom); //optional integer parameter if you want to use your custom fragment layout for camera preview
                cameraIntent.putExtra("use_front_camera", false);
                cameraIntent.putExtra("use_pic", true);

                startActivityForResult(cameraIntent, 1);
            }
        });

        edit_button = (FloatingActionButton) r_view.findViewById(R.id.edit_button);
        edit_button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // Define picture output file
                File mFile = new File(getActivity().getExternalFilesDir(null), "pic_new.jpg");
                File mFile_new = new File(getActivity().getExternalFilesDir(null), "pic_edit.jpg");
                EditImageActivity.start(getActivity(), mFile.getAbsolutePath(), mFile_new.getAbsolutePath(),ACTION_REQUEST_EDITIMAGE);

            }
        });

        button = (FloatingActionButton) r_view.findViewById(R.id.button_photo);
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The trimmed text must have at least five characters: "  abc  " trims to 3 and
                // only shows the error toast.
                if(sTextArea.getText().toString().trim().length()>=5) {

                    final FirebaseDatabase mDatabase = FirebaseDatabase.getInstance();
                    final DatabaseReference queryListDDR = mDatabase.getReference().child("queryList").child(ShoolRun.getUserUID());
                    // push() makes a fresh unique key without writing anything; that key names
                    // both storage files and the database record.
                    final DatabaseReference oDR = queryListDDR.push();


                    mFile_square = new File(getActivity().getExternalFilesDir(null), "pic_square.jpg");
                    mFile = new File(getActivity().getExternalFilesDir(null), "pic_new.jpg");

                    // When either saved picture is missing nothing happens at all: no dialog and
                    // no message.
                    if(mFile.isFile() && mFile.exists() && mFile_square.isFile() && mFile_square.exists()) {
                        showProgressDialog(r_view.getContext());

                        final StorageReference mStorageRef = FirebaseStorage.getInstance().getReference();
                        // Files go to the bucket root as <key>_pic.jpg and <key>_pic_square.jpg.
                        final StorageReference mFileImagesRef = mStorageRef.child(oDR.getKey() + "_pic.jpg");
                        final StorageReference mFileImagesRefSquare = mStorageRef.child(oDR.getKey() + "_pic_square.jpg");

                        //Сначала загрузить маленькое фото
                        Uri uri_square = Uri.fromFile(mFile_square);

                        // The steps are chained: the large picture starts only after the square
                        // one succeeds, and the record is written only after both.
                        UploadTask uploadTask = mFileImagesRefSquare.putFile(uri_square);

                        uploadTask.addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(@NonNull Exception exception) {
                                // Handle unsuccessful uploads
                                hideProgressDialog();
                                Toast.makeText(r_view.getContext(), R.string.FBaseUploadFailed, Toast.LENGTH_SHORT).show();
                            }
                        }).addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
                            @Override
                            public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {

                                // Kept for the record written after the second upload.
                                final Uri downloadUrl_square = taskSnapshot.getDownloadUrl();

                                Uri uri = Uri.fromFile(mFile);

                                UploadTask uploadTask = mFileImagesRef.putFile(uri);
                                uploadTask.addOnFailureListener(new OnFailureListener() {
                                    @Override
                                    public void onFailure(@NonNull Exception exception) {

                                        hideProgressDialog();
                                        Toast.makeText(r_view.getContext(), R.string.FBaseUploadFailed, Toast.LENGTH_SHORT).show();
                                    }
                                }).addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
                                    @Override
                                    public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                                        // taskSnapshot.getMetadata() contains file metadata such as size, content-type, and download URL.
                                        Uri downloadUrl = taskSnapshot.getDownloadUrl();

                                        Map<String, Object> child = new HashMap<>();

                                        String AvatarUri = ShoolRun.getAvatarUrl();

                                        child.put("AvatarUri", AvatarUri);
                                        child.put("UserUID", ShoolRun.getUserUID());
                                        child.put("UserName", ShoolRun.getUserName());

                                        // The text is stored untrimmed, even though the length
                                        // check trimmed it.
                                        child.put("sText", sTextArea.getText().toString());
                                        child.put("sBigFotoName", downloadUrl.toString());
                                        child.put("sSmallFotoName", downloadUrl_square.toString());
                                        // The server fills this in; TimeNotificationMain orders
                                        // queryList/<uid> by this field to find posts newer than
                                        // the read time.
                                        child.put("timestamp", ServerValue.TIMESTAMP);
                                        child.put("sKeyPush", "");
                                        child.put("sCreate", "create");
                                        child.put("sUrlProfile", ShoolRun.getUIDSocial());
                                        // Spinner position padded to four digits: position 3 gives
                                        // "0003", and no selection (position -1) gives "-001".
                                        child.put("sTemeCode", String.format("%04d", TemeSpinner.getSelectedItemPosition()));


                                        // sKeyGroup is written only while MainActivity holds a
                                        // non-empty add-theme key; onDestroyView empties it.
                                        if (!MainActivity.getsKeyTemeAdd().equals("")) {
                                            child.put("sKeyGroup", MainActivity.getsKeyTemeAdd());
                                        }

                                        // Вставляем запись новой запроса
                                        oDR.setValue(child).addOnCompleteListener(new OnCompleteListener<Void>() {
                                            @Override
                                            public void onComplete(@NonNull Task<Void> task) {
                                                hideProgressDialog();
                                                // A failed write stays on this screen; the failure
                                                // listener below shows the message.
                                                if (!task.isSuccessful()) return;

                                                // A theme is stored in MainActivity only when an
                                                // entry past the first is chosen and no group view
                                                // is active.
                                                if(TemeSpinner.getSelectedItemPosition()>0 && MainActivity.getsKeyGroupView().equals(""))
                                                {
                                                    MainActivity.setsTemeKey(String.format("%04d", TemeSpinner.getSelectedItemPosition()), TemeSpinner.getSelectedItem().toString(), r_view.getContext());
                                                }

                                                if (!MainActivity.getsKeyGroupView().equals("")) {

                                                    MainActivity mainActivity = (MainActivity)r_view.getContext();

                                                    MainActivity.setsTypeList("ListGroupQ");
                                                }



                                                FragmentManager fragManager = getFragmentManager();

                                                int i = 0;

                                                // Keep the first fragment, remove the rest
                                                for (Fragment fragment : fragManager.getFragments()) {
                                                    i++;
                                                    if (i > 1 && fragment != null && fragManager.getFragments().size() > 0) {
                                                        fragManager.beginTransaction().
                                                                remove(fragment)
                                                                .commit();
                                                    }
                                                }

                                                fragManager.beginTransaction();

                                                //Вернуться к обычному списку запросов
                                                MainActivity.setsTypeList("List");
                                                // Resets MainActivity's shared state and triggers
                                                // the gallery menu item, as if the user had picked
                                                // it.
                                                MainActivity.setsTemeKeyNull();
                                                MainActivity.setbCurrentSaveFragment(false);
                                                MainActivity.getNavigationView().getMenu().performIdentifierAction(R.id.nav_gallery, 0);
                                            }
                                        }).addOnFailureListener(new OnFailureListener() {
                                            @Override
                                            public void onFailure(@NonNull Exception e) {
                                                // Write failed
                                                hideProgressDialog();
                                                Toast.makeText(r_view.getContext(), R.string.FBaseUploadFailed, Toast.LENGTH_SHORT).show();
                                            }
                                        });
                                    }
                                }).addOnFailureListener(new OnFailureListener() {
                                    @Override
                                    public void onFailure(@NonNull Exception exception) {

                                        // Clears the pushed key's path; no record has been written
                                        // there yet at this stage.
                                        oDR.setValue(null);

                                    }
                                });
                            }
                        }).addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(@NonNull Exception exception) {

                                // Same clearing as above, for a failed square upload; the first
                                // failure listener on this task has already hidden the dialog.
                                oDR.setValue(null);

                            }
                        });
                    }
                }else{
                    Toast.makeText(r_view.getContext(), R.string.sTextNullError, Toast.LENGTH_SHORT).show();
                }
            }


        });

        return r_view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement OnFragmentInteractionListener, or attaching throws.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Empties the add-theme key so a later post is not filed under the old group unless it is
        // set again.
        MainActivity.setsKeyTemeAdd("");
        mListener = null;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
