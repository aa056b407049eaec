package com.ixvimex.csb;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.ixvimex.support.GECServer;

import java.io.File;

/**
 * Uploads one zipped CSB bathymetry track that CsbNoaaManager queued (input IMAGE_URI = absolute
 * path of the zip in csbNoaaDir, USER_ID = the user id) with GECServer.UploadCSBFileSyncronous. The
 * zip is deleted once the server answers "0"; otherwise WorkManager retries later.
 */
public class CsbUploadWorker extends Worker {

    private static final String TAG = "CsbUploadWorker";

    public CsbUploadWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public Result doWork() {
        String path = getInputData().getString("IMAGE_URI");
        String userId = getInputData().getString("USER_ID");
        if (path == null || !new File(path).exists()) {
            return Result.failure();
        }
        if (GECServer.get() == null) {
            return Result.retry();
        }
        String result = GECServer.get().UploadCSBFileSyncronous(path, userId);
        Log.d(TAG, "CSB upload of " + path + " answered " + result);
        if ("0".equals(result)) {
            new File(path).delete();
            return Result.success();
        }
        return Result.retry();
    }
}
