/*
 * Packs a file or directory tree into a zip archive, extracts a zip archive into a directory, and
 * decompresses one gzip file. mZipFile is the archive and mLocation the directory or source in all
 * three operations. Each operation resets mFileSize and mElaboratedSize and updates them as bytes
 * move, so the two getters give a progress ratio. Every public operation reports failure as a
 * false return instead of throwing.
 */
package com.ixvimex.data;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * This is a class used to compress/decompress file
 *
 */
public class ZipManager
{
  /**
   * Chunk size for the copy buffers in unzip, ungzip and single-file zip; zipSubFolder uses its
   * own 2048-byte buffer.
   */
  private static final int BUFFER = 1024;

  /**
   * Archive path: read by unzip and ungzip, created or overwritten by zip.
   */
  private File mZipFile;
  /**
   * Extraction directory for unzip and ungzip, and the file or directory that zip packs.
   */
  private File mLocation;
  /**
   * Reference total for progress: the archive's length in unzip and ungzip, the source's byte
   * count in zip.
   */
  private long mFileSize;
  /**
   * Progress counter, reset to 0 when an operation starts and compared against mFileSize by
   * callers.
   */
  private long mElaboratedSize;

  public ZipManager(File zipFile, File location)
  {
    mZipFile = zipFile;
    mLocation = location;
    mFileSize = 0;
    mElaboratedSize = 0;
  }

  /**
   * Creates the entry's directory under mLocation with any missing parents; an existing directory
   * is left as it is.
   */
  private void _dirChecker(String dir)
  {
    File f = new File(mLocation, dir);

    if (!f.isDirectory())
      f.mkdirs();
  }

  /**
   * Sums regular file lengths recursively; a directory that does not exist counts as 0, and
   * directories add no size of their own.
   */
  private static long dirSize(File directory)
  {
    long count = 0;

    if (directory.exists())
    {
      File[] files = directory.listFiles();

      for (int i = 0; i < files.length; ++i)
        if (files[i].isDirectory())
          count += dirSize(files[i]);
        else
          count += files[i].length();
    }

    return count;
  }

  /**
   * Returns the text after the last '/', e.g. "/sd/notes.txt" gives "notes.txt"; since split drops
   * trailing empty strings, "/a/b/" gives "b".
   */
  private String getLastPathComponent(String file)
  {
    String segments[] = file.split("/");

    return segments[segments.length - 1];
  }

  /**
   * Walks the folder depth-first and adds one entry per regular file, named by its path with the
   * first basePathLength characters cut off. Example: for mLocation "/sd/pics", zip passes 3 (the
   * length of "/sd"), so "/sd/pics/a.jpg" becomes entry "/pics/a.jpg". Empty directories produce
   * no entry.
   */
  private void zipSubFolder(ZipOutputStream out, File folder,
                            int basePathLength) throws IOException
  {
    for (File file: folder.listFiles())
    {
      if (file.isDirectory())
        zipSubFolder(out, file, basePathLength);
      else
      {
        byte[] data = new byte[2048];
        String unmodifiedFilePath = file.getPath();
        String relativePath = unmodifiedFilePath.substring(basePathLength);
        FileInputStream fi = new FileInputStream(unmodifiedFilePath);
        BufferedInputStream bufferedInputStream = new BufferedInputStream(fi, 2048);
        try
        {
          ZipEntry entry = new ZipEntry(relativePath);
          out.putNextEntry(entry);
          int count;

          while ((count = bufferedInputStream.read(data, 0, 2048)) != -1)
          {
            out.write(data, 0, count);
            mElaboratedSize += count;
          }
        }
        finally
        {
          // Closing the buffered stream also closes fi; doing it in finally releases the handle
          // when a read or write throws.
          bufferedInputStream.close();
        }
      }
    }
  }

  public long getElaboratedSize()
  {
    return mElaboratedSize;
  }

  public long getFileSize()
  {
    return mFileSize;
  }

  /**
   * Extracts every entry under mLocation and returns true only if all entries were handled and the
   * thread was not interrupted. An entry that resolves outside mLocation stops the whole
   * extraction with false, keeping files already written.
   */
  public boolean unzip()
  {
    FileInputStream fis = null;
    ZipInputStream zis = null;
    boolean success = true;

    try
    {
      fis = new FileInputStream(mZipFile);
      zis = new ZipInputStream(fis);
      ZipEntry ze;
      mFileSize = mZipFile.length();
      mElaboratedSize = 0;

      // Interruption is checked only between entries, so the entry being copied finishes before
      // the loop stops.
      while ((ze = zis.getNextEntry()) != null && !Thread.currentThread().isInterrupted())
      {
        Log.d("Decompress", "Unzipping " + ze.getName());

        // Entries with "MACOSX" anywhere in the name are skipped without writing, directories and
        // files alike.
        if (ze.getName().contains("MACOSX"))
          continue;

        if(ze.isDirectory())
        {
          // A directory entry may resolve to mLocation itself, e.g. "./", and is accepted;
          // anything else must lie under the base path plus "/".
          String dirPath = new File(mLocation, ze.getName()).getCanonicalPath();
          String basePath = mLocation.getCanonicalPath();
          if(!dirPath.equals(basePath) && !dirPath.startsWith(basePath + "/"))
          {
            Log.d("UNZIP", "Security issue while unzipping");
            return false;
          }
          _dirChecker(ze.getName());
        }
        else
        {
          FileOutputStream fileOutputStream = null;
          try
          {
            File f = new File(mLocation, ze.getName());
            // Canonical path must sit under the target directory plus a separator, so entries such
            // as "../x" that resolve outside it stop the whole unzip with false; the check
            // compares against mLocation's canonical form.
            if(f.getCanonicalPath().startsWith(mLocation.getCanonicalPath() + "/"))
            {
              // Parent directories are created here because a file entry can appear without an
              // earlier directory entry for its folder.
              f.getParentFile().mkdirs();
              fileOutputStream = new FileOutputStream(f);
              byte[] buffer = new byte[BUFFER];
              int count;
              while((count = zis.read(buffer)) != -1)
              {
                fileOutputStream.write(buffer, 0, count);
                mElaboratedSize += count / 2;
              }
            }
            else
            {
              // entry would be written outside the target directory
              Log.d("UNZIP", "Security issue while unzipping");
              return false;
            }
          }
          catch(IOException e)
          {
            Log.e("UNZIP",e.toString());
            Log.e("UNZIP","fermato qua1");
            // The inner finally still runs, closing the output file and the entry, and the outer
            // finally then closes zis and fis.
            return false;
          }
          finally
          {
            try
            {
              if(fileOutputStream != null)
                fileOutputStream.close();
              // Closing the entry in finally positions the stream for the next getNextEntry even
              // when the write failed.
              zis.closeEntry();
            }
            catch(IOException e)
            {
              Log.e("UNZIP","fermato qua2");
            }
          }
        }
      }

      // Progress is forced to the full value even after an interruption; the return value tells
      // the two outcomes apart.
      mElaboratedSize = mFileSize;

      if(Thread.currentThread().isInterrupted())
        Log.d("UNZIP", "Interrupted: ");
      else
        Log.d("UNZIP", "Completed: ");

      return !Thread.currentThread().isInterrupted();
    }
    catch(IOException e)
    {
      Log.e("UNZIP",e.toString());
      Log.e("UNZIP","fermato qua3");
      success = false;
    }
    finally
    {
      try
      {
        if(zis != null)
          zis.close();
        if(fis != null)
          fis.close();
      }
      catch(IOException e)
      {
        Log.e("UNZIP","fermato qua4");
        success = false;
      }
    }

    return success;
  }

  /**
   * A single file becomes one entry named by its last path component, and a directory is packed
   * recursively. Any exception returns false and can leave an incomplete archive at mZipFile.
   */
  public boolean zip()
  {
    FileOutputStream dest = null;
    ZipOutputStream out = null;
    BufferedInputStream origin = null;
    try
    {
      mElaboratedSize = 0;
      dest = new FileOutputStream(mZipFile);
      out = new ZipOutputStream(new BufferedOutputStream(dest));

      if(!mLocation.isDirectory())
      {
        mFileSize = mLocation.length();
        byte data[] = new byte[BUFFER];
        FileInputStream fi = new FileInputStream(mLocation);
        origin = new BufferedInputStream(fi, BUFFER);
        ZipEntry zipElement = new ZipEntry(getLastPathComponent(mLocation.getPath()));
        out.putNextEntry(zipElement);
        int count;

        while ((count = origin.read(data, 0, BUFFER)) != -1)
        {
          out.write(data, 0, count);
          mElaboratedSize += count;
        }
        origin.close();
      }
      else
      {
        mFileSize = dirSize(mLocation);
        // Cutting only the parent's path keeps the directory's own name as the first part of each
        // entry name.
        zipSubFolder(out, mLocation, mLocation.getParent().length());
      }

      // Closing the zip stream writes the central directory; an exception before this leaves the
      // archive incomplete.
      out.close();
      return true;
    }
    catch(Exception e)
    {
      e.printStackTrace();
      return false;
    }
    finally
    {
      // Each close has its own try, so a failing close does not skip the remaining ones; streams
      // already closed above are closed again here.
      try
      {
        if (origin != null)
          origin.close();
      }
      catch (IOException e){}
      try
      {
        if (out != null)
          out.close();
      }
      catch (IOException e){}
      try
      {
        if (dest != null)
          dest.close();
      }
      catch (IOException e){}
    }
  }

  /**
   * Decompresses mZipFile into one file in mLocation and returns false on a name without '.', on
   * any I/O error, or when the thread was interrupted by the end.
   */
  public boolean ungzip()
  {
    FileInputStream fis = null;
    GZIPInputStream gzis = null;

    try
    {
      Log.d("UNGZIP", mZipFile.getPath());
      fis = new FileInputStream(mZipFile);
      gzis = new GZIPInputStream(fis);
      FileOutputStream out = null;
      mFileSize = mZipFile.length();
      mElaboratedSize = 0;
      String filename = mZipFile.getPath();
      // The output name is the archive's file name with its last extension removed, e.g.
      // "/a/data.txt.gz" becomes "data.txt" inside mLocation; a name with no '.' is refused.
      int dot = filename.lastIndexOf('.');
      if (dot < 0)
        return false;
      filename = filename.substring(0,dot);
      filename = filename.substring(filename.lastIndexOf('/') + 1);

      try
      {
        // A file already at this path is overwritten.
        out = new FileOutputStream(mLocation + "/" + filename);
        byte[] buffer = new byte[BUFFER];
        int len;

        while ((len = gzis.read(buffer)) != -1 )
        {
          out.write(buffer, 0, len);
          mElaboratedSize += len / 2;
        }
      }
      catch(IOException e)
      {
        Log.e("UNGZIP",e.toString());
        return false;
      }
      finally
      {
        try
        {
          if (out != null)
            out.close();
          // gzis is closed here and again by the outer finally, which also closes fis.
          gzis.close();
        }
        catch (IOException e){}
      }

      mElaboratedSize = mFileSize;

      if(Thread.currentThread().isInterrupted())
        Log.d("UNZIP", "Interrupted");
      else
        Log.d("UNZIP", "Completed");

      // Interruption does not stop the copy; it is only checked here, after the whole stream has
      // been written.
      return !Thread.currentThread().isInterrupted();
    }
    catch(IOException e)
    {
      Log.e("UNZIP",e.toString());
      return false;
    }
    finally
    {
      try
      {
        if (gzis != null)
          gzis.close();
        if (fis != null)
          fis.close();
      }
      catch (IOException e){}
    }
  }
}
