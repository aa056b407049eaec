package com.ixvimex.share;
import android.util.Log;
import com.ixvimex.constants.MobileAppConstants;
import java.io.File;

public class KmlManager {

    private String cleanCoords(String coordinates) {
        // These patterns are the literal two-character sequences of a backslash plus a letter, not
        // newline, tab or return characters, so real line breaks pass through unchanged. A null
        // argument throws.
        coordinates = coordinates.replace("\\n", "");
        coordinates = coordinates.replace("\\t", "");
        coordinates = coordinates.replace("\\r", "");
        // This runs after the three two-character removals on purpose. Stripping lone backslashes
        // first would turn backslash-n into a stray "n". For example, "1.5,\n2.5" written with a
        // literal backslash becomes "1.5,2.5".
        coordinates = coordinates.replace("\\","");
        return coordinates;
    }

    /**
     * Makes sure the sharing, kmz temp and kmz files folders exist, then deletes the plain files
     * in each. Subfolders are kept, so the files folder inside kmz temp survives the first loop.
     */
    private void cleanTempFolder(){
        File imageStorageDir = new File(MobileAppConstants.dirSHARING);
        if (!imageStorageDir.exists()) {
            if (!imageStorageDir.mkdirs()) {
                Log.i("KML Manager", "Unable to create sharing directory");
            }
        }
        File tempStorageDir = new File(MobileAppConstants.dirKMZTEMP);
        if (!tempStorageDir.exists()) {
            if (!tempStorageDir.mkdirs()) {
                Log.i("KML Manager", "Unable to create kmz temp directory");
            }
        }
        // Creating this folder here keeps its listing below non-null on a first run.
        File filesStorageDir = new File(MobileAppConstants.dirKMZTEMP + "/files");
        if (!filesStorageDir.exists()) {
            if (!filesStorageDir.mkdirs()) {
                Log.i("KML Manager", "Unable to create kmz files directory");
            }
        }
        // list() returns null when a folder is missing or unreadable. The resulting exception is
        // caught and logged, and every folder after that point is left uncleaned.
        try {
            String[] filesKmz = tempStorageDir.list();
            for (int i = 0; i < filesKmz.length; i++) {
                File myFileKmz = new File(tempStorageDir, filesKmz[i]);
                Log.d("PROVA", myFileKmz.toString());
                if (myFileKmz.isFile()) {
                    Log.d("PROVA", "deleting " + myFileKmz.toString());
                    myFileKmz.delete();
                }
            }
            String[] filesFiles = filesStorageDir.list();
            for (int i = 0; i < filesFiles.length; i++) {
                File myFileFile = new File(filesStorageDir, filesFiles[i]);
                if (myFileFile.isFile()) {
                    Log.d("PROVA", "deleting into files " + myFileFile.toString());
                    myFileFile.delete();
                }
            }
            String[] filesShared = imageStorageDir.list();
            for (int i = 0; i < filesShared.length; i++) {
                File myFileShared = new File(imageStorageDir, filesShared[i]);
                if (myFileShared.isFile()) {
                    Log.d("PROVA", "deleting into files " + myFileShared.toString());
                    myFileShared.delete();
                }
            }
        } catch (Exception myEx) {
            Log.e("PROVA", "Error deleting files " + myEx.getMessage());
        }
    }

    /**
     * Empties extractFolder and then its files subfolder, ignoring the results of File.delete.
     */
    private void cleanExportFolder(){
        try {
            // delete extract folder content
            File imageStorageDir = new File(MobileAppConstants.dirSHARING + "/extractFolder/");
            if (!imageStorageDir.exists()) {
                if (!imageStorageDir.mkdirs()) {
                    Log.i("KML Manager", "Unable to create sharing directory");
                }
            }
            String[] filesKmz = imageStorageDir.list();
            // This deletes every entry, directories included. File.delete fails on a non-empty
            // directory, so a non-empty files folder survives this loop and is emptied by the next
            // block, while an empty one is removed here.
            for (int i = 0; i < filesKmz.length; i++) {
                File myFileKmz = new File(imageStorageDir, filesKmz[i]);
                Log.d("PROVA", "deleting " + myFileKmz.toString());
                myFileKmz.delete();
            }
            // delete extract files folder content
            File tempStorageDir = new File(MobileAppConstants.dirSHARING + "/extractFolder/files/");
            // The existence check is needed because the loop above may already have removed an
            // empty files folder.
            if (tempStorageDir.exists()) {
                String[] filesShared = tempStorageDir.list();
                for (int i = 0; i < filesShared.length; i++) {
                    File myFileShared = new File(tempStorageDir, filesShared[i]);
                    Log.d("PROVA", "deleting " + myFileShared.toString());
                    myFileShared.delete();
                }
            }
        } catch (Exception myEx) {
            Log.e("PROVA", "Error deleting files " + myEx.getMessage());
        }
    }

    /**
     * Maps a marker style id, with its leading '#', to a color code. Unknown ids give 6, and a
     * null value throws. The numbering differs from tracks and routes: for example, "#bluID" is 5
     * here but 4 for tracks.
     */
    private int convertMarkerStyleToColor(String value){
        int code;

        switch(value){
            case "#yelID":
                code = 2;
                break;
            case "#redID":
                code = 1;
                break;
            case "#greID":
                code = 3;
                break;
            case "#bluID":
                code = 5;
                break;
            case "#magID":
                code = 6;
                break;
            case "#whiID":
                code = 7;
                break;
            case "#blaID":
                code = 8;
                break;
            case "#redSID":
                // Under the TerraMap app type both special styles collapse to 6, so
                // convertMarkerColorToStyle turns them back into "magID" rather than "redSID" or
                // "greSID".
                if(MobileAppConstants.APPTYPE.equalsIgnoreCase("TerraMap")) {
                    code = 6;
                } else {
                    code = 9;
                }
                break;
            case "#greSID":
                if(MobileAppConstants.APPTYPE.equalsIgnoreCase("TerraMap")) {
                    code = 6;
                } else {
                    code = 10;
                }
                break;
            case "#bllID":
                code = 11;
                break;
            case "#cyaID":
                code = 12;
                break;
            case "#broID":
                code = 13;
                break;
            case "#burID":
                code = 14;
                break;
            case "#grfID":
                code = 15;
                break;
            case "#ochID":
                code = 16;
                break;
            case "#oraID":
                code = 17;
                break;
            case "#purID":
                code = 18;
                break;
            case "#verID":
                code = 19;
                break;
            default:
                code = 6;
                break;
        }

        return code;
    }

    /**
     * Track ids use their own numbering, with blue 4, magenta 5, white 6 and black 7, and codes 8
     * to 10 unused. "#cyaID", "#redSID" and "#greSID" have no case and fall to the default 4.
     */
    private int convertTrackStyleToColor(String value){
        int code;

        switch(value){
            case "#yelID":
                code = 2;
                break;
            case "#redID":
                code = 1;
                break;
            case "#greID":
                code = 3;
                break;
            case "#bluID":
                code = 4;
                break;
            case "#magID":
                code = 5;
                break;
            case "#whiID":
                code = 6;
                break;
            case "#blaID":
                code = 7;
                break;
            case "#bllID":
                code = 11;
                break;
            case "#broID":
                code = 13;
                break;
            case "#burID":
                code = 14;
                break;
            case "#grfID":
                code = 15;
                break;
            case "#ochID":
                code = 16;
                break;
            case "#oraID":
                code = 17;
                break;
            case "#purID":
                code = 18;
                break;
            case "#verID":
                code = 19;
                break;
            default:
                code = 4;
                break;
        }

        return code;
    }

    /**
     * This is the reverse of convertMarkerStyleToColor, but it returns ids without the leading '#'
     * that the parsing side expects. Both 4 and 12 yield "cyaID", so 4 reads back as 12.
     */
    private String convertMarkerColorToStyle(int value){

        String style;

        switch(value){
            case 1:
                style = "redID";
                break;
            case 2:
                style = "yelID";
                break;
            case 3:
                style = "greID";
                break;
            case 4:
                style = "cyaID";
                break;
            case 5:
                style = "bluID";
                break;
            case 6:
                style = "magID";
                break;
            case 7:
                style = "whiID";
                break;
            case 8:
                style = "blaID";
                break;
            case 9:
                style = "redSID";
                break;
            case 10:
                style = "greSID";
                break;
            case 11:
                style = "bllID";
                break;
            case 12:
                style = "cyaID";
                break;
            case 13:
                style = "broID";
                break;
            case 14:
                style = "burID";
                break;
            case 15:
                style = "grfID";
                break;
            case 16:
                style = "ochID";
                break;
            case 17:
                style = "oraID";
                break;
            case 18:
                style = "purID";
                break;
            case 19:
                style = "verID";
                break;
            default:
                style = "magID";
                break;
        }

        return style;
    }

    /**
     * Codes 8 to 10 and any other unlisted value give "bluID", so 9 read back through
     * convertTrackStyleToColor becomes 4.
     */
    private String convertTrackColorToStyle(int value){

        String style;

        switch(value){
            case 1:
                style = "redID";
                break;
            case 2:
                style = "yelID";
                break;
            case 3:
                style = "greID";
                break;
            case 4:
                style = "bluID";
                break;
            case 5:
                style = "magID";
                break;
            case 6:
                style = "whiID";
                break;
            case 7:
                style = "blaID";
                break;
            case 11:
                style = "bllID";
                break;
            case 12:
                style = "cyaID";
                break;
            case 13:
                style = "broID";
                break;
            case 14:
                style = "burID";
                break;
            case 15:
                style = "grfID";
                break;
            case 16:
                style = "ochID";
                break;
            case 17:
                style = "oraID";
                break;
            case 18:
                style = "purID";
                break;
            case 19:
                style = "verID";
                break;
            default:
                style = "bluID";
                break;
        }

        return style;
    }

    /**
     * Route numbering has no case for 4, 9 or 10, and these fall to "redID". Both 5 and 12 give
     * "cyaID", and no code gives "bluID".
     */
    private String convertRouteColorToStyle(int value){
        String style;

        switch(value){
            case 1:
                style = "redID";
                break;
            case 2:
                style = "yelID";
                break;
            case 3:
                style = "greID";
                break;
            case 5:
                style = "cyaID";
                break;
            case 6:
                style = "magID";
                break;
            case 7:
                style = "whiID";
                break;
            case 8:
                style = "blaID";
                break;
            case 11:
                style = "bllID";
                break;
            case 12:
                style = "cyaID";
                break;
            case 13:
                style = "broID";
                break;
            case 14:
                style = "burID";
                break;
            case 15:
                style = "grfID";
                break;
            case 16:
                style = "ochID";
                break;
            case 17:
                style = "oraID";
                break;
            case 18:
                style = "purID";
                break;
            case 19:
                style = "verID";
                break;
            default:
                style = "redID";
                break;
        }

        return style;
    }

    /**
     * "#bluID", "#cyaID" and unknown ids all map to 5, so a route written as "cyaID" from code 12
     * reads back as 5.
     */
    private static int convertRouteStyleToColor(String value){
        int code;

        switch(value){
            case "#yelID":
                code = 2;
                break;
            case "#redID":
                code = 1;
                break;
            case "#greID":
                code = 3;
                break;
            case "#bluID":
                code = 5;
                break;
            case "#magID":
                code = 6;
                break;
            case "#whiID":
                code = 7;
                break;
            case "#blaID":
                code = 8;
                break;
            case "#bllID":
                code = 11;
                break;
            case "#cyaID":
                code = 5;
                break;
            case "#broID":
                code = 13;
                break;
            case "#burID":
                code = 14;
                break;
            case "#grfID":
                code = 15;
                break;
            case "#ochID":
                code = 16;
                break;
            case "#oraID":
                code = 17;
                break;
            case "#purID":
                code = 18;
                break;
            case "#verID":
                code = 19;
                break;
            default:
                code = 5;
                break;
        }

        return code;
    }

}
