/*
 * Lets the user pick a gallery image or take a camera photo, copies it to one fixed file under
 * MobileAppConstants.dirMarkersImages, and sets the decoded, orientation-corrected bitmap as the
 * avatar of Friend.mySelf. onCreateView wires the back, gallery, camera and delete buttons; the
 * gallery and camera buttons first require CAMERA permission, plus WRITE_EXTERNAL_STORAGE up to
 * Android Q, and otherwise go through requestCameraPermission. Results return in onActivityResult,
 * split by RESULT_LOAD_IMAGE or RESULT_TAKE_IMAGE, and both branches then show whatever avatar
 * Friend.mySelf holds. The camera branch relies on mCurrentPhotoPath, set in
 * dispatchTakePictureIntent and carried across re-creation by onSaveInstanceState and onCreate,
 * while updateUI on each resume syncs the image view and the no-image text with the stored avatar.
 */
package com.ixvimex;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.ixvimex.constants.MobileAppConstants;
import com.ixvimex.livesharing.Friend;
import com.ixvimex.support.PictureUtility;
import com.ixvimex.support.Utility;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class MyBoatPhotoFragment extends Fragment {
    /**
     * File name, with no extension, of the saved boat image; onCreateView copies it into
     * mImageName, so every picked or captured photo overwrites the same path.
     */
    private static String MYBOAT_IMAGE_NAME = "myBoatImage";
    private ImageView mPhotoField;
    private ImageButton mBack_ib;
    private ImageButton mSearchButton;
    private ImageButton mTakePhotoButton;
    private ImageButton mDeletePhotoButton;
    private TextView mTextPhotoField;
    private TextView mTitle;
    private static final String TAG = "MarkerPhotoFragment";
    /**
     * Request codes for startActivityForResult; onActivityResult tells the gallery and camera
     * results apart only by these two values.
     */
    private static final int RESULT_LOAD_IMAGE = 1;
    private static final int RESULT_TAKE_IMAGE = 2;
    /**
     * Resolved by resource name, so it is 0 when no colour with that name exists.
     */
    private int mColorButtonsResID;
    /**
     * Stays null until onCreateView runs; onActivityResult builds the destination path from it.
     */
    private String mImageName = null;
    /**
     * Absolute path of the file the camera app writes into; set before the camera starts and read
     * again when the result arrives, which may be after the fragment was re-created.
     */
    private String mCurrentPhotoPath=null;
    private String mCurrentPhotoName=null;

    @Override
    public void onCreate (Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            mCurrentPhotoPath = savedInstanceState.getString("mCurrentPhotoPath");
            mCurrentPhotoName = savedInstanceState.getString("mCurrentPhotoName");
        }
        mColorButtonsResID = getActivity().getResources().getIdentifier("blu_bottoni", "color", getActivity().getPackageName());
    }

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        View v;
        Resources res = getResources();
        String thisPackageName = getActivity().getPackageName();

        // The layout and several view ids are looked up by name through getIdentifier, which
        // returns 0 for a name that does not exist.
        v = inflater.inflate(res.getIdentifier("marker_photo", "layout", thisPackageName), container, false);

        //Ottieni il riferimento dell'ImageView
        mPhotoField = (ImageView) v.findViewById(res.getIdentifier("imageViewPhoto", "id", thisPackageName));

        //definisce il nome dell'immagine della barca
        mImageName = MYBOAT_IMAGE_NAME;
        //Dichiara la stringa che si visualiza quando non c'è l'immagine
        mTextPhotoField = (TextView) v.findViewById(R.id.textViewPhoto);


        //TITOLO DELLA FINESTRA
        mTitle = (TextView) v.findViewById(R.id.tv_markeinfo_title);
        mTitle.setText(R.string.photo);

        //Torna indietro
        mBack_ib = v.findViewById(R.id.ib_markerinfo_back);
        mBack_ib.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Passing false removes this fragment and pops the back stack instead of finishing
                // the activity.
                closeMyFragment(false);
            }
        });

        //Costruisci il bottone di ricerca
        mSearchButton = v.findViewById(res.getIdentifier("imageButtonMarkerPhotoSearch", "id", thisPackageName));
        mSearchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final Intent galleryIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                // Gate: CAMERA must be granted, and WRITE_EXTERNAL_STORAGE too unless the SDK is
                // above Q; on API 30, for example, only CAMERA is checked. Even the gallery pick
                // uses this gate.
                if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED && (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED || Build.VERSION.SDK_INT > Build.VERSION_CODES.Q)) {
                    startActivityForResult(galleryIntent, RESULT_LOAD_IMAGE);
                } else {
                    // Permission to access the camera and photos is missing. Request permissions
                    requestCameraPermission();
                }

            }
        });
        mTakePhotoButton = v.findViewById(res.getIdentifier("imageButtonMarkerPhotoTake", "id", thisPackageName));
        mTakePhotoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Same permission gate as the gallery button; without it only the permission
                // request runs and no camera intent starts.
                if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED && (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED || Build.VERSION.SDK_INT > Build.VERSION_CODES.Q)) {
                    dispatchTakePictureIntent();
                } else {
                    requestCameraPermission();
                }
                // Logged on every tap, whether or not the camera was started.
                Log.v(TAG, "take photo");
            }
        });
        mDeletePhotoButton = v.findViewById(res.getIdentifier("imageButtonMarkerPhotoDelete", "id", thisPackageName));
        mDeletePhotoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //cancella l'immagine
                Friend mBoat = Friend.mySelf(getContext());
                mBoat.setAvatar(null);
                mPhotoField.setImageDrawable(null);
                mTextPhotoField.setVisibility(View.VISIBLE);
            }
        });


        return v;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Stays null if decoding fails, in which case the view falls back to whatever avatar
        // Friend.mySelf already holds.
        Bitmap fullImage = null;
        super.onActivityResult(requestCode, resultCode, data);
        //Selezione dell'immagine dalla galleria
        if (requestCode == RESULT_LOAD_IMAGE && resultCode == Activity.RESULT_OK && data != null) {
            Uri selectedImage = data.getData();
            String[] filePathColumn = {MediaStore.Images.Media.DATA};
            // Asks the media store for the file path column of the picked Uri.
            Cursor cursor = getActivity().getContentResolver().query(selectedImage, filePathColumn, null, null, null);
            String picturePath = null;
            // The path is read only when the cursor exists, has a row and exposes the column;
            // otherwise picturePath stays null and the copy below goes through the content Uri.
            if (cursor != null && cursor.moveToFirst() && cursor.getColumnIndex(filePathColumn[0]) >= 0)
                picturePath = cursor.getString(cursor.getColumnIndex(filePathColumn[0]));
            if (cursor != null) cursor.close();
            //se è la stessa immagine non fare nulla
            if (picturePath == null || !picturePath.substring(picturePath.lastIndexOf("/") + 1).equals(mImageName)) {
                // Creates the image directory and any missing parents; the mkdirs result is not
                // checked.
                File imageFile = new File(MobileAppConstants.dirMarkersImages);
                if(!imageFile.exists()){
                    imageFile.mkdirs();
                }
                String imageName2Save = MobileAppConstants.dirMarkersImages+ "/" + mImageName;

                // Up to Android Q with a real file path, copy by path; on newer versions or with
                // no path, stream the bytes from the content Uri.
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q && picturePath != null) {
                    Utility.copyImageFile(picturePath, imageName2Save);
                } else {
                    copyFileToInternalStorage(selectedImage, imageName2Save, getContext());
                }
                try {
                    // Decodes the saved copy rather than the source, so the avatar matches the
                    // file now on disk.
                    fullImage= PictureUtility.getCorrectlyOrientedImage(imageName2Save, 0, 0);
                } catch (IOException e) {
                    e.printStackTrace();
                    Log.i("GCMarker getMarkerPhoto", "Problem while scaling and rotating the bitmap");
                }
                if (fullImage!=null) {
                    Log.v(TAG, "start icon1");
                    BitmapDrawable fullAvatar = new BitmapDrawable(getContext().getResources(), fullImage);
                    Log.v(TAG, "start setAvatar1");
                    Friend mBoat = Friend.mySelf(getContext());
                    mBoat.setAvatar(fullAvatar);
                }
                // Re-reads the avatar so the view shows what is stored; if nothing is stored, the
                // view and the no-image text are left as they were.
                BitmapDrawable fullAvatar = Friend.mySelf(getContext()).getAvatar();
                if (fullAvatar != null) {
                    mPhotoField.setImageDrawable(fullAvatar);
                    //Cancella la scritta NO IMAGE FOUND
                    mTextPhotoField.setVisibility(View.INVISIBLE);
                }
            }
        }
        //in caso di cattura foto di scatto
        //imposta l'immagine come avatar
        if(requestCode == RESULT_TAKE_IMAGE && resultCode == Activity.RESULT_OK ) {
            Log.v(TAG, "result ok photo");
            String imageName2Displayed = mCurrentPhotoPath;
            String imageName2Save = MobileAppConstants.dirMarkersImages+ "/" + mImageName;
            // Copies the camera output to the fixed boat image name; the camera file itself stays
            // and is then announced to the media scanner.
            Utility.copyImageFile(imageName2Displayed, imageName2Save);
            Log.v(TAG, "add PIc gallery");
            galleryAddPic();
            try {
                fullImage= PictureUtility.getCorrectlyOrientedImage(imageName2Save, 0, 0);
            } catch (IOException e) {
                e.printStackTrace();
                Log.i("GCMarker getMarkerPhoto", "Problem while scaling and rotating the bitmap");
            }
            if (fullImage!=null) {
                BitmapDrawable fullAvatar = new BitmapDrawable(getContext().getResources(), fullImage);
                Log.v(TAG, "start setAvatar2");
                Friend mBoat = Friend.mySelf(getContext());
                mBoat.setAvatar(fullAvatar);
            }
            BitmapDrawable fullAvatar = Friend.mySelf(getContext()).getAvatar();
            if (fullAvatar != null) {
                mPhotoField.setImageDrawable(fullAvatar);
                //Cancella la scritta NO IMAGE FOUND
                mTextPhotoField.setVisibility(View.INVISIBLE);
            }

        }

    }

    /**
     * Broadcasts a media scan for the camera output file so it appears in the gallery;
     * mCurrentPhotoPath must be non-null, since new File(null) throws NullPointerException.
     */
    private void galleryAddPic() {
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        File f = new File(mCurrentPhotoPath);
        Uri contentUri = Uri.fromFile(f);
        mediaScanIntent.setData(contentUri);
        getActivity().sendBroadcast(mediaScanIntent);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes the image each time the fragment returns to the foreground, including after
        // the camera or gallery activity closes.
        updateUI();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the camera file path and name so onCreate can restore them if the fragment is
        // re-created while the camera app is in front.
        outState.putString("mCurrentPhotoPath", mCurrentPhotoPath);
        outState.putString("mCurrentPhotoName", mCurrentPhotoName);
    }

    private void dispatchTakePictureIntent() {

        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // With no activity able to take pictures, resolveActivity returns null and the tap does
        // nothing.
        if (takePictureIntent.resolveActivity(getActivity().getPackageManager()) != null) {
            Log.v(TAG, "start try/catch photo");
            // Create the File where the photo should go
            File photoFile = null;
            try {
                // The path is stored before the camera starts so onActivityResult and
                // galleryAddPic can find the file; on IOException photoFile stays null and the
                // camera is not launched.
                photoFile = Utility.createImageFile();
                mCurrentPhotoPath = photoFile.getAbsolutePath();
                mCurrentPhotoName = photoFile.getName();
            } catch (IOException ex) {
                // Error occurred while creating the File
                Log.i(TAG, "Problems occurred during creatImageFile");
            }
            //in caso photoFile esista
            if (photoFile != null) {
                // The authority is the package name plus a fixed suffix, and it must match a
                // FileProvider declared in the app manifest or getUriForFile throws.
                Uri photoURI = FileProvider.getUriForFile(getActivity(),
                        getActivity().getApplicationContext().getPackageName() + ".com.ixvimex.mobileapp.provider",
                        photoFile);
                // EXTRA_OUTPUT makes the camera write the full-size photo into photoFile.
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                Log.v(TAG, "start return result");
                startActivityForResult(takePictureIntent, RESULT_TAKE_IMAGE);
            } else {
                Log.v(TAG, "file non created photo");
            }
        }
    }

    /**
     * Shows the stored avatar and hides the no-image text, or clears the image and shows the text
     * when there is no avatar.
     */
    private void updateUI() {
        if(Friend.mySelf(getContext()).getAvatar()!=null) {
            BitmapDrawable fullAvatar = Friend.mySelf(getContext()).getAvatar();
            if (fullAvatar != null) {
                mPhotoField.setImageDrawable(fullAvatar);
                //Cancella la scritta NO IMAGE FOUND
                mTextPhotoField.setVisibility(View.INVISIBLE);
            }
        }else{
            mPhotoField.setImageDrawable(null);
            mTextPhotoField.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Requests the Camera permission.
     * If the permission has been denied previously, a dialog will prompt the user to grant the
     * permission, otherwise it is requested directly.
     */
    private void requestCameraPermission() {
        // Requests directly when no rationale is needed for CAMERA and, up to Q, none for
        // WRITE_EXTERNAL_STORAGE either; otherwise it shows the dialog first. Either way the
        // tapped action is not retried here, so the user taps again once access is granted.
        if (!ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                Manifest.permission.CAMERA)&&(!ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                Manifest.permission.WRITE_EXTERNAL_STORAGE)|| Build.VERSION.SDK_INT > Build.VERSION_CODES.Q)) {
            // Permission has not been granted and must be requested.

            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {
                // Request both Camera and Write permissions
                requestPermissions(new String[]{Manifest.permission.CAMERA,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        MapFragment.REQUEST_CAMERA);
            } else {
                // Request only CAMERA permissions
                requestPermissions(new String[]{Manifest.permission.CAMERA},
                        MapFragment.REQUEST_CAMERA);
            }

        } else {
            // Provide an additional rationale to the user. This would happen if the user denied the
            // request previously, but didn't check the "Don't ask again" checkbox.
            Log.i(TAG, "Displaying camera permission rationale to provide additional context.");
            // Explains why access is needed; Allow repeats the same version-dependent request,
            // Deny just dismisses.
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(R.string.permissions_camera_rationale)
                    .setTitle(R.string.app_permissions)
                    .setIcon(R.drawable.icon);
            // Add the buttons
            builder.setPositiveButton(R.string.permissions_allow, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {
                        // Request both Camera and Read/write permissions
                        requestPermissions(new String[]{Manifest.permission.CAMERA,
                                        Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                MapFragment.REQUEST_CAMERA);
                    } else {
                        // Request only CAMERA permissions, no need for Read/Write permissions
                        requestPermissions(new String[]{Manifest.permission.CAMERA},
                                MapFragment.REQUEST_CAMERA);
                    }
                }
            });
            // Deny only closes the dialog; no permission request is made.
            builder.setNegativeButton(R.string.permissions_deny, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                }
            });
            // Create the AlertDialog
            AlertDialog dialog = builder.create();
                dialog.show();

        }

    }
    /**
     * Copies the content at sFile into destFile in 1024-byte chunks until read returns -1; a
     * 2500-byte image, for example, is read as 1024, 1024 and 452 bytes. The destination is
     * created if missing and truncated by FileOutputStream if it exists.
     */
    private void copyFileToInternalStorage(Uri sFile, String destFile, Context context) {
        File file = new File(destFile);
        if(!file.exists())
        {
            try {
                if(!file.createNewFile())
                {
                    Log.i("CreateImageFile","An issue occurred while creating image file");
                }
            } catch (IOException e) {
                e.printStackTrace();
                Log.i("CopyImageFile Utility ", "Error While creating destination image file");
            }
        }
        // the streams are closed on an error too
        try (InputStream input = context.getContentResolver().openInputStream(sFile);
             FileOutputStream out = new FileOutputStream(file))
        {
            byte [] buffer = new byte[1024];
            int len;
            while ((len = input.read(buffer)) != -1)
                out.write(buffer,0,len);
        }
        catch (Exception e)
        {
            // Any failure while opening or copying is only logged; the caller still goes on to
            // decode the destination file.
            Log.e("Exception", e.getMessage());
        }
    }
    /**
     * Removes this fragment, then either finishes the hosting activity or pops the back stack,
     * chosen by activityFinish.
     */
    private void closeMyFragment(boolean activityFinish){
        //chiudi il fragment
        getActivity().getSupportFragmentManager().beginTransaction().remove(this).commit();
        if(activityFinish){
            //chiudi l'activity
            getActivity().finish();
        }else{
            getActivity().getSupportFragmentManager().popBackStack();
        }

    }
}
