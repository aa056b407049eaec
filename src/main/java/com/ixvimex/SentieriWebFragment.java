package com.ixvimex;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ixvimex.constants.MobileAppConstants;
import com.ixvimex.support.FileDownloader;
import com.ixvimex.support.GECServer;
import com.ixvimex.support.UiThreadHelper;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.ExecutionException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Shows the trail map page in a WebView. Links to KML, KMZ or GPX tracks become an itinerary
 * import, and every other link opens in DetailsWebActivity.
 */
public class SentieriWebFragment extends Fragment {

    private ImageButton mBack_ib;
    private int itineraryStored;
    private Context mAppContext;

    private int mColorButtonsResID;


    public SentieriWebFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mAppContext = getActivity().getApplicationContext();
        mColorButtonsResID = getActivity().getResources().getIdentifier("blu_bottoni", "color", getActivity().getPackageName());

        Bundle args = getArguments();
        // eseguo la mia detail activity standalone
        if (args == null) {
            args = getActivity().getIntent().getExtras();
        }

        if (args != null) {
            // A missing key reads as 0, so an absent count never triggers the free-version limit.
            // The count is read once; after a successful import the fragment closes rather than
            // refreshing it.
            itineraryStored = args.getInt("itineraryNumber");
        }

    }

    @SuppressLint({"SetJavaScriptEnabled", "SetJavaScriptEnabled"})
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout. Note that attachToRoot is false
        View v = inflater.inflate(R.layout.sentieri_web, container, false);
        WebView mywebView = (WebView) v.findViewById(R.id.sdi);
        WebSettings webSetting = mywebView.getSettings();
        webSetting.setJavaScriptEnabled(true);

        mBack_ib = (ImageButton) v.findViewById(R.id.ib_sdi_back);

        mBack_ib.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeMyFragment(false);
            }
        });

        mywebView.loadUrl(com.ixvimex.constants.ServerBase.TRAILMAPS + "/SentieridItalia.html?nologo=1");
        mywebView.setWebViewClient(new WebViewClient() {

            // Every link is consumed by returning true, so the WebView never navigates away from
            // the map page. Matching is by substring, so an extension anywhere in the URL,
            // including its query, counts as a track.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String urlDetail) {
                /**
                 * Se l'url contiene kml o kmz o gpx devo aprire il dialog per l'importazione dell'itinerario
                 */
                if (urlDetail.contains(".kml") || urlDetail.contains(".kmz") || urlDetail.contains(".gpx")) {


                    // se è una versione free e ha già importato 3 itinerari richiedo la versione pro
                    if (itineraryStored >= 3 && !GECServer.get().isProVersion()) {
                        // With three or more stored itineraries and no pro version, only the limit
                        // broadcast is sent and no import is offered.
                        sendProLimitsExceeded();
                        return true;
                    }

                    /**
                     * provo a recuperare le informazioni dell'itinerario
                     */
                    view.evaluateJavascript("Getcurrenttourdetails()", new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String value) {
                            // Any parse failure is only printed, and then no confirmation dialog
                            // appears.
                            try {
                                importItinerario(value, urlDetail);
                            } catch (ExecutionException e) {
                                e.printStackTrace();
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });


                    return true;
                }

                Intent myIntent;

                // Non-track links go to a separate activity, which receives the address under
                // "urlToLoad".
                myIntent = new Intent(getActivity(), DetailsWebActivity.class);


                myIntent.putExtra("urlToLoad", urlDetail);

                getActivity().startActivity(myIntent);
                return true;
            }


        });
        return v;
    }

    /**
     * Within this class it is only called with false, so the activity is never finished here and
     * the menu-closed broadcast is always sent.
     */
    private void closeMyFragment(boolean isStandalone) {
        getActivity().getSupportFragmentManager().beginTransaction()
                .remove(this).commit();
        if (isStandalone) {
            getActivity().finish();
        } else {
            getActivity().getSupportFragmentManager().popBackStack();
            // mando comunque un messaggio di menu chiuso
            sendMenuClosedAction();

        }
    }

    private void sendMenuClosedAction() {
        Intent intent = new Intent("Gec_Event_Markerinfomenuclosed");

        LocalBroadcastManager.getInstance(ApplicationContextProvider.getContext()).sendBroadcast(intent);
    }

    /**
     * Unwraps the JSON-encoded string returned by evaluateJavascript and reads its first array
     * element as the itinerary description. A non-array or empty array throws JSONException before
     * any dialog appears. The download starts only after the user confirms.
     */
    public void importItinerario(String valore, String url) throws ExecutionException, InterruptedException, JSONException {
        String dirKMZTEMP = MobileAppConstants.dirKMZTEMP + "/";
        String fullnameKml = dirKMZTEMP + "itinerario." + MimeTypeMap.getFileExtensionFromUrl(url);

        // Decodes the JSON string literal, its quotes and escapes. Example: "[{\"logo\":\"1\"}]"
        // gives [{"logo":"1"}]. A result of null becomes "null" and fails to parse.
        valore = new JSONTokener(valore).nextValue().toString();

        JSONObject mJsonObject = null;
        JSONArray mJsonArray = null;

        mJsonArray = new JSONArray(valore);
        // get object
        mJsonObject = mJsonArray.getJSONObject(0);

        // The import broadcast carries this decoded text, not the raw callback value.
        final String finalvalore = valore;
        final JSONObject finalMJsonObject = mJsonObject;

        AlertDialog.Builder dlg = new AlertDialog.Builder(getActivity());
        dlg.setMessage(getContext().getString(R.string.messaggio_pre_importazione_itinerario)).setTitle(R.string.import_title);
        dlg.setPositiveButton(R.string.import_button, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // The downloads are waited for on a worker thread, so the screen stays free meanwhile.
                new Thread(() -> {
                    try {
                        String res = "";
                        try {
                            // get() waits for the download, so the broadcast below fires only after
                            // the track file is written. An interrupt or failure leaves res empty, and
                            // nothing is broadcast.
                            res = new GetItinerary().execute(url).get();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        } catch (ExecutionException e) {
                            e.printStackTrace();
                        }

                        String img = "";
                        // scarico il logo si esiste
                        if (finalMJsonObject.getString("logo").equals("1")) {
                            // The logo is fetched only when the "logo" field is the string "1". A
                            // missing "logo" or "sourcelogo" key throws and ends the import in the
                            // catch below.
                            String urlLogo = com.ixvimex.constants.ServerBase.TRAILMAPS + "/" + finalMJsonObject.getString("sourcelogo");

                            try {
                                // The logo result is not checked, so a failed logo download does not
                                // stop the import.
                                img = new GetImageLogo().execute(urlLogo).get();
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }

                        }
                        if (res.equals("OK")) {

                            Intent intent = new Intent("Gec_Event_ImportItinerary");
                            // This path must match the file GetItinerary writes; both are built as
                            // dirKMZTEMP plus itinerario and the link's extension, which picks the
                            // parser.
                            intent.putExtra("Gec_Message_ImportItineraryFullname", fullnameKml);
                            intent.putExtra("Gec_Message_ImportJsonString", finalvalore);
                            LocalBroadcastManager.getInstance(mAppContext).sendBroadcast(intent);

                            // mando il messaggio per l'aggiornamento del conteggio degli itinerari importati
                            sendItineraryImported();
                        }

                    } catch (Exception Ex) {


                        Log.e("PROVA", Ex.getMessage());
                    }
                }).start();


            }
        });
        dlg.setNegativeButton(R.string.cancel_button, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        dlg.create().show();


    }

    /**
     * Downloads a logo into dirIMAGEFH, named after the URL with the images/ prefix removed.
     * Returns "OK" or "FAILED".
     */
    class GetImageLogo extends AsyncTask<String, Void, String> {
        String server_response;

        @Override
        protected String doInBackground(String... strings) {
            String urlLogo = strings[0];
            // Example: .../images/parks/a.png is saved as dirIMAGEFH/parks/a.png. A URL outside
            // images/ keeps its full text as the name.
            String nomeFileImage = urlLogo.replace(com.ixvimex.constants.ServerBase.TRAILMAPS + "/images/", "");

            String root = MobileAppConstants.dirIMAGEFH + "/";
            String fullname = root + nomeFileImage;
            File out = new File(fullname);
            // Rejects names that resolve outside the image folder, such as ../x.png.
            if (!isInsideFolder(new File(root), out)) {
                return "FAILED";
            }

            FileDownloader.FileDownloadListener listener = null;
            FileDownloader.DownloadProgressListener downloadProgressListener = null;
            FileDownloader fileDownloader = new FileDownloader(urlLogo, out, listener, downloadProgressListener);

            // This call will block until the file has been downloaded
            if (fileDownloader.downloadFile()) {
                return "OK";
            }
            return "FAILED";

        }

        /**
         * The trailing separator stops a sibling such as /img2/a.png from passing as inside /img.
         * An IOException during canonicalisation counts as outside.
         */
        private boolean isInsideFolder(File base, File target) {
            try {
                String basePath = base.getCanonicalPath();
                if (!basePath.endsWith(File.separator)) {
                    basePath = basePath + File.separator;
                }
                return target.getCanonicalPath().startsWith(basePath);
            } catch (IOException e) {
                return false;
            }
        }

        @Override
        protected void onPostExecute(String strFromDoInBg) {
            super.onPostExecute(strFromDoInBg);

        }
    }

    /**
     * Downloads the track into one file per link extension, so each import overwrites the previous
     * one. Returns "OK" only when downloadFile reports success.
     */
    class GetItinerary extends AsyncTask<String, Void, String> {

        String server_response;

        @Override
        protected String doInBackground(String... strings) {
            String urlKML = strings[0];
            String root = MobileAppConstants.dirKMZTEMP + "/";
            String fullname = root + "itinerario." + MimeTypeMap.getFileExtensionFromUrl(urlKML);
            File out = new File(fullname);

            FileDownloader.FileDownloadListener listener = null;
            FileDownloader.DownloadProgressListener downloadProgressListener = null;
            FileDownloader fileDownloader = new FileDownloader(urlKML, out, listener, downloadProgressListener);

            // This call will block until the file has been downloaded
            if (fileDownloader.downloadFile()) {
                return "OK";
            }
            return "FAILED";

        }

        @Override
        protected void onPostExecute(String strFromDoInBg) {
            super.onPostExecute(strFromDoInBg);

        }

    }

    private void sendProLimitsExceeded() {
        Log.d("sender", "Broadcasting message");
        Intent intent = new Intent("Gec_Event_ProlimitsExceeded");
        intent.putExtra("Gec_Message_proLimitExceeded", "Gec_Message_exceededUserdata");
        LocalBroadcastManager.getInstance(mAppContext).sendBroadcast(intent);
    }

    /**
     * Sent only after a successful download, from the download's worker thread. Closing the
     * fragment afterwards, on the main thread and only while it is still shown, also sends the
     * menu-closed broadcast.
     */
    private void sendItineraryImported() {
        Log.d("sender", "Broadcasting message");
        Intent intent = new Intent("Gec_Event_ItinenaryImported");
        LocalBroadcastManager.getInstance(mAppContext).sendBroadcast(intent);

        UiThreadHelper.runOnUiThread(() -> { if (isResumed()) closeMyFragment(false); });
    }

}
