// Stand-in for the maker's private tide library andxtidelib (an XTide port with native code; not published).
package andxtidelib;

import android.content.Context;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.File;

public class MXTools
{
    /** Copies a raw resource to a file; on failure the file is left out and the error logged. */
    public static void copyRawResourceFile(Context context, int rawResId, File target)
    {
        try (InputStream in = context.getResources().openRawResource(rawResId);
             OutputStream out = new FileOutputStream(target))
        {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0)
            {
                out.write(buffer, 0, n);
            }
        }
        catch (IOException e)
        {
            Log.e("MXTools", "Cannot copy raw resource to " + target, e);
            target.delete();
        }
    }
}
