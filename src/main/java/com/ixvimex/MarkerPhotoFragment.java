/*
 * Lets the user view, pick from the gallery, take with the camera, or remove the photo attached to
 * one marker. onCreate loads the marker's data through MarkerManager from the id in the arguments,
 * and onCreateView wires the buttons to that shared data. Both the gallery pick and the camera
 * capture come back through onActivityResult. There the image is copied into the marker images
 * directory, its file name is stored on the marker data and the marker is saved. onResume redraws
 * the photo, onPause saves the marker and sends a local broadcast, and onStop frees the image
 * view.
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
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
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
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ixvimex.R;
import com.ixvimex.constants.MobileAppConstants;
import com.ixvimex.data.GCMarker;
import com.ixvimex.data.GCMarkerData;
import com.ixvimex.support.PictureUtility;
import com.ixvimex.support.Utility;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class MarkerPhotoFragment extends Fragment {
    private static final String TAG = "MarkerPhotoFragment";
    /**
     * Request codes that tell onActivityResult whether a gallery pick or a camera capture has
     * returned.
     */
    private static final int RESULT_LOAD_IMAGE = 1;
    private static final int RESULT_TAKE_IMAGE = 2;

    /**
     * Argument key for the marker id; if it is absent, onCreate passes -1 to getMarkerData.
     */
    public static final String EXTRA_MARKER_ID = "com.ixvimex.TrackInfo.marker_id";

    private MarkerManager mMarkerManager;
    /**
     * Loaded once in onCreate and shared by every button handler and result handler; changes reach
     * storage only through mMarkerManager.updateMarker.
     */
    private GCMarkerData mMarkerData;

    // activity objects
    private TextView mTextPhotoField;
    private ImageView mPhotoField;
    private ImageButton mSearchButton;
    private ImageButton mDeletePhotoButton;
    private ImageButton mTakePhotoButton;
    private ImageButton mBack_ib;

    /**
     * File name of the photo now attached, or null for none. updateUI uses it to choose between
     * the photo and the placeholder text, and a gallery pick that yields the same name is skipped.
     */
    private String mImageName = null;

    /**
     * Set by dispatchTakePictureIntent before the camera is launched, and read back in
     * onActivityResult and galleryAddPic once the capture returns.
     */
    private String mCurrentPhotoPath = null;
    private String mCurrentPhotoName = null;

    /**
     * Resolved by name at runtime in onCreate; getIdentifier gives 0 when no colour resource of
     * that name exists.
     */
    private int  mColorButtonsResID;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // retrieve resId for layout elements
        mColorButtonsResID = getActivity().getResources().getIdentifier("blu_bottoni", "color", getActivity().getPackageName());

        // Restoring the capture file's path and name lets a camera result find the file even if
        // the fragment was recreated while the camera app was open.
        if (savedInstanceState != null) {
            mCurrentPhotoPath = savedInstanceState.getString("mCurrentPhotoPath");
            mCurrentPhotoName = savedInstanceState.getString("mCurrentPhotoName");
        }

        // Falls back to -1 when the arguments hold no marker id.
        long markerId = getArguments().getLong(EXTRA_MARKER_ID, -1);

        mMarkerManager = MarkerManager.get(getContext(), null);

        mMarkerData = mMarkerManager.getMarkerData(markerId);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Pairs with the restore in onCreate, so that the pending capture file survives
        // recreation.
        outState.putString("mCurrentPhotoPath", mCurrentPhotoPath);
        outState.putString("mCurrentPhotoName", mCurrentPhotoName);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // retrieve resId for layout elements
        Resources resources = getResources();
        String packageName = getActivity().getPackageName();
        // The layout is looked up by name, so a missing resource gives id 0 and not a compile
        // error.
        int layoutId = resources.getIdentifier("marker_photo", "layout", packageName);

        View v = inflater.inflate(layoutId, container, false);

        mBack_ib = (ImageButton)v.findViewById(R.id.ib_markerinfo_back);
        mBack_ib.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passing false removes this fragment and pops the back stack, and the hosting
                // activity stays open.
                closeMyFragment(false);
            }
        });

        int resId = resources.getIdentifier("imageViewPhoto", "id", packageName);
        mPhotoField = (ImageView)v.findViewById(resId);

        // Seeded from the stored marker data, so the first updateUI in onResume shows the saved
        // photo, if any.
        mImageName = mMarkerData.getImageName();

        mTextPhotoField = (TextView)v.findViewById(R.id.textViewPhoto);

        resId = resources.getIdentifier("imageButtonMarkerPhotoSearch", "id", packageName);
        mSearchButton = (ImageButton) v.findViewById(resId);
        // imposta colore icona
        mSearchButton.getDrawable().setColorFilter(getResources().getColor(R.color.black), PorterDuff.Mode.SRC_ATOP);
        mSearchButton.setOnClickListener(new View.OnClickListener() {
            public void onClick (View v) {
                int readPermission;
                int writePermission;

                Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

                // The gallery pick is gated on the CAMERA permission as well.
                // WRITE_EXTERNAL_STORAGE is also required up to Android Q, and above Q only CAMERA
                // is checked. If a check fails, requestCameraPermission asks for the permissions
                // and the picker is not opened on this tap.
                readPermission = ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA);
                writePermission = ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
                // Check if the camera permission has been granted
                if (readPermission == PackageManager.PERMISSION_GRANTED &&
                    (writePermission == PackageManager.PERMISSION_GRANTED || Build.VERSION.SDK_INT > Build.VERSION_CODES.Q)) {
                    // The chosen item comes back in onActivityResult under RESULT_LOAD_IMAGE.
                    startActivityForResult(intent, RESULT_LOAD_IMAGE);
                } else {
                    // Permission is missing and must be requested.
                    requestCameraPermission();
                }
            }
        });

        resId = resources.getIdentifier("imageButtonMarkerPhotoTake", "id", packageName);
        mTakePhotoButton = (ImageButton) v.findViewById(resId);
        // imposta colore icona
        mTakePhotoButton.getDrawable().setColorFilter(getResources().getColor(R.color.black), PorterDuff.Mode.SRC_ATOP);
        mTakePhotoButton.setOnClickListener(new View.OnClickListener() {
            public void onClick (View v) {
                int readPermission;
                int writePermission;

                // The device must report at least one camera and the camera feature; if either is
                // missing, a dialog is shown in place of the capture.
                int x = Camera.getNumberOfCameras();
                PackageManager pm = getContext().getPackageManager();
                if (x != 0 && pm.hasSystemFeature(PackageManager.FEATURE_CAMERA)) {

                    readPermission = ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA);
                    writePermission = ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    // Check if the camera permission has been granted
                    if (readPermission == PackageManager.PERMISSION_GRANTED &&
                        (writePermission == PackageManager.PERMISSION_GRANTED || Build.VERSION.SDK_INT > Build.VERSION_CODES.Q)) {
                        // Runs under the same permission rule as the gallery button.
                        dispatchTakePictureIntent();
                    } else {
                        // Permission is missing and must be requested.
                        requestCameraPermission();
                    }
                } else {
                    // Its OK button only dismisses the dialog.
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setMessage("This device doesn't have a camera")
                            .setTitle(R.string.attenzione)
                            .setIcon(R.drawable.icon);

                    builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // close
                        }
                    });

                    AlertDialog alertDialog = builder.create();
                    alertDialog.show();
                }
           }
        });

        resId = resources.getIdentifier("imageButtonMarkerPhotoDelete", "id", packageName);
        mDeletePhotoButton = (ImageButton) v.findViewById(resId);
        // imposta colore icona
        mDeletePhotoButton.getDrawable().setColorFilter(getResources().getColor(R.color.black), PorterDuff.Mode.SRC_ATOP);
        mDeletePhotoButton.setOnClickListener(new View.OnClickListener() {
            public void onClick (View v) {
                // The name is cleared on the data and in the view at once, but the marker is saved
                // only when onPause calls updateMarker.
                mImageName = null;
                mMarkerData.deletePhoto();
                mMarkerData.setImageName(mImageName);

                mPhotoField.setImageDrawable(null);
                mTextPhotoField.setVisibility(View.VISIBLE);
            }

        });

        return v;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // The null check is needed because getData is read from the returned intent.
        if (requestCode == RESULT_LOAD_IMAGE && resultCode == Activity.RESULT_OK && intent != null) {
            Uri selectedImage = intent.getData();
            // Asks the media store for the item's file path through its DATA column.
            String[] filePathColumn = { MediaStore.Images.Media.DATA };

            Cursor cursor = getActivity().getContentResolver().query(selectedImage,
                    filePathColumn, null, null, null);
            // Stays null when the query gives no cursor, an empty cursor, or no DATA column;
            // noPath below then switches to copying from the URI.
            String imagePath = null;
            if (cursor != null && cursor.moveToFirst() && cursor.getColumnIndex(filePathColumn[0]) >= 0)
                imagePath = cursor.getString(cursor.getColumnIndex(filePathColumn[0]));
            if (cursor != null) cursor.close();
            // An item without a file path, as cloud providers give, is copied from its URI and
            // named by the URI's last segment.
            boolean noPath = imagePath == null;
            if (noPath) imagePath = selectedImage.getLastPathSegment();
            // Keeps the text after the last '/': "/sdcard/DCIM/a.jpg" gives "a.jpg". A path with
            // no '/' gives lastIndexOf -1, so the whole string is kept.
            String imageName = imagePath.substring(imagePath.lastIndexOf("/") + 1);
            // Picking the file whose name is already attached changes nothing.
            if (!imageName.equals(mImageName)) {
                // se la foto cambia cancella eventuale foto dell'evento
                File dirImages = new File(MobileAppConstants.dirMarkersImages);
                if (!dirImages.exists()) dirImages.mkdirs();
                String basePath = MobileAppConstants.dirMarkersImages + "/" + imageName;
                String baseName = imageName;
                String path = basePath;
                File fd = new File(path);
                int index = 0;
                // Name clashes are solved by appending a counter after the whole name, extension
                // included. If "a.jpg" exists, the loop tries "a.jpg1", then "a.jpg2". imageName
                // gets the same suffix, so the stored name matches the file on disk.
                while (fd.exists()) {
                    index++;
                    path = basePath + String.valueOf(index);
                    imageName = baseName + String.valueOf(index);
                    fd = new File(path);
                }
                // Non possiamo sempre usare copyImageFile, in tal caso copiamo il file leggendo direttamente dalla uri
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q && !noPath) {
                    // Up to Android Q, with a known path, the file is copied straight from that
                    // path. Above Q, or with no path, the content is streamed from the URI.
                    Utility.copyImageFile(imagePath, path);
                } else {
                    // Gets the full destination path, not just the file name.
                    copyFileToInternalStorage(selectedImage, path, getContext());
                }
                // When no file was produced, the method returns before touching the marker, so the
                // old photo and name remain.
                if (!new File(path).exists()) return;
                 mImageName = imageName;
                // The old photo is deleted before the new name replaces it on the data, and the
                // marker is saved at once rather than at onPause.
                mMarkerData.deletePhoto();
                mMarkerData.setImageName(mImageName);
                mMarkerManager.updateMarker(mMarkerData);
                // show the image scaled to the view width
                if (mImageName != null) {
                    // If no drawable is returned, the view and placeholder are left as they were.
                    Drawable image = GCMarker.getMarkerPhoto(mMarkerData, mPhotoField.getWidth());
                    if (image != null) {
                        mPhotoField.setImageDrawable(image);
                        mTextPhotoField.setVisibility(View.INVISIBLE);
                    }
                }
            }
        }
        // The camera wrote into the file passed as EXTRA_OUTPUT, so no intent data is read. The
        // path and name come from dispatchTakePictureIntent or from the restored state.
        if (requestCode == RESULT_TAKE_IMAGE && resultCode == Activity.RESULT_OK) {
            // Copied under the capture file's own name, with no clash check as in the gallery
            // branch.
            Utility.copyImageFile(mCurrentPhotoPath, MobileAppConstants.dirMarkersImages + "/" + mCurrentPhotoName);
            // Asks the media scanner to index the original capture file, not the copy in the
            // markers directory.
            galleryAddPic();
            mMarkerData.deletePhoto();
            mImageName = mCurrentPhotoName;
            mMarkerData.setImageName(mImageName);
            mMarkerManager.updateMarker(mMarkerData);
            // show the image scaled to the view width
            if (mImageName != null) {
                Drawable image = GCMarker.getMarkerPhoto(mMarkerData, mPhotoField.getWidth());
                if (image != null) {
                    mPhotoField.setImageDrawable(image);
                    mTextPhotoField.setVisibility(View.INVISIBLE);
                }
            }
        }
    }

    /**
     * Removes this fragment, then either finishes the hosting activity (all true) or pops the back
     * stack.
     */
    private void closeMyFragment (boolean all) {
        // chiude il fragmento corrente
        getActivity().getSupportFragmentManager().beginTransaction()
                .remove(MarkerPhotoFragment.this)
                .commit();

        if (all) {
            getActivity().finish();
        } else {
            getActivity().getSupportFragmentManager().popBackStack();
        }
    }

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

        // Redraws from mImageName on every resume, which also refills the view that onStop
        // cleared.
        updateUI();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The marker is saved and listeners are notified each time the fragment pauses; this is
        // where a delete from the delete button is saved.
        mMarkerManager.updateMarker(mMarkerData);
        sendSettingsChanged();

    }

    private void sendSettingsChanged() {

        // The string "Gec_Event_MarkerSettingsChanged" is an identifier for the message that will be received
        Intent intent = new Intent("Gec_Event_MarkerSettingsChanged");

        Context context = ApplicationContextProvider.getContext();
        // A local broadcast reaches only receivers in this app that registered with
        // LocalBroadcastManager for this action.
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    private void dispatchTakePictureIntent() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // With no app able to capture an image, the tap does nothing.
        if (takePictureIntent.resolveActivity(getActivity().getPackageManager()) != null) {
            // Create the File where the photo should go
            File photoFile = null;
            try {
                // If createImageFile throws, photoFile stays null and the camera is not launched;
                // the failure is only logged.
                photoFile = Utility.createImageFile();
                // Stored before the launch, because onActivityResult has only these fields to find
                // the capture.
                mCurrentPhotoPath = photoFile.getAbsolutePath();
                mCurrentPhotoName = photoFile.getName();
            } catch (IOException ex) {
                Log.i(TAG, "Problems occurred during creatImageFile");
            }
            // Continue only if the File was successfully created
            if (photoFile != null) {
                // The authority is the package name plus a fixed suffix. It must match a
                // FileProvider declared in the manifest, or getUriForFile throws.
                Uri photoURI = FileProvider.getUriForFile(getActivity(),
                        getActivity().getApplicationContext().getPackageName() + ".com.ixvimex.mobileapp.provider",
                        photoFile);
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                startActivityForResult(takePictureIntent, RESULT_TAKE_IMAGE);
            }
        }
    }

    /**
     * Updates the UI.
     */
    private void updateUI() {
         // show the image scaled to the view width
        if (mImageName != null) {
            Drawable image = GCMarker.getMarkerPhoto(mMarkerData, mPhotoField.getWidth());
            if (image != null) {
                mPhotoField.setImageDrawable(image);
                mTextPhotoField.setVisibility(View.INVISIBLE);
            }
        } else {
            mPhotoField.setImageDrawable(null);
            mTextPhotoField.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onStop() {
        // The image view freed in onStop is filled again by updateUI in the next onResume.
        super.onStop();
        // clear ImageView and free resource
        PictureUtility.cleanImageView(mPhotoField);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Requests the {@link android.Manifest.permission#CAMERA} and {@link android.Manifest.permission#WRITE_EXTERNAL_STORAGE}.
     */
    private void requestCameraPermission() {
        // Permission has not been granted and must be requested.
        if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.CAMERA)  ||
            (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) && Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q)) {
            // The rationale is shown when the system reports an earlier denial of CAMERA, or of
            // WRITE_EXTERNAL_STORAGE up to Android Q.
            Log.i(TAG, "Displaying camera permission rationale to provide additional context.");

            // Construct an AlertDialog that has a button requests the required permission.
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(R.string.permissions_camera_rationale)
                    .setTitle(R.string.app_permissions)
                    .setIcon(R.drawable.icon);

            builder.setPositiveButton(R.string.permissions_allow, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {
                        String[] permissions = new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE};
                        // Fragment.requestPermissions sends the answer to this fragment's
                        // permission callback under MapFragment.REQUEST_CAMERA.
                        requestPermissions(permissions, MapFragment.REQUEST_CAMERA);
                    } else {
                        String[] permissions = new String[]{Manifest.permission.CAMERA};
                        // Above Android Q only CAMERA is requested, which matches the checks in
                        // the button handlers.
                        requestPermissions(permissions, MapFragment.REQUEST_CAMERA);
                    }
                }
            });

            // Deny just closes the dialog and requests nothing.
            builder.setNegativeButton(R.string.permissions_deny, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // close
                }
            });

            AlertDialog alertDialog = builder.create();
            alertDialog.show();

        } else {
            // Camera permission has not been granted yet. Request it directly.

            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {
                // Without a rationale, the same permission set is requested at once.
                String[] permissions = new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE};
                requestPermissions(permissions, MapFragment.REQUEST_CAMERA);
            } else {
                String[] permissions = new String[]{Manifest.permission.CAMERA};
                requestPermissions(permissions, MapFragment.REQUEST_CAMERA);
            }
        }
    }

    /**
     * The imageName parameter holds a full destination path. The selected URI's content is
     * streamed into it, and on failure the partial file is removed, so the caller's exists check
     * sees no file.
     */
    private void copyFileToInternalStorage(Uri selectedImage, String imageName, Context context) {

        // Create new file and copy selected image in it
        File file = new File(imageName);
        // A failed createNewFile is only logged; FileOutputStream below creates or truncates the
        // file anyway.
        if (!file.exists()) {
            try {
                if (!file.createNewFile()) {
                    Log.i("CreateImageFile", "An issue occurred while creating image file");
                }
            } catch (IOException e) {
                e.printStackTrace();
                Log.i("CopyImageFile Utility ", "Error While creating destination image file");
            }
        }

        InputStream in = null;
        OutputStream out = null;
        try
        {
            in = context.getContentResolver().openInputStream(selectedImage);
            out = new FileOutputStream(file);
            byte[] buf = new byte[1024];
            int len;
            // Copies in 1024-byte chunks until read returns -1 at end of stream.
            while ((len=in.read(buf))!=-1){
                out.write(buf, 0, len);
            }
            in.close();
            out.close();
        }
        catch (Exception e)
        {
            // Deleting the partial file on any failure makes the exists check in onActivityResult
            // treat the copy as failed.
            file.delete();
            Log.e("Exception", e.getMessage());
        }
        finally
        {
            // Closing again in finally covers the case where an exception skipped the closes
            // inside the try.
            try { if (in != null) in.close(); } catch (IOException e) { }
            try { if (out != null) out.close(); } catch (IOException e) { }
        }
        return;
    }

}
