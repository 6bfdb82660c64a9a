/*
 * Extracts ZIP archives from a stream or a file path into a folder, and packs a list of file URIs
 * into a new archive, reporting percentages through an optional listener. Each extracted entry
 * name passes through resolveEntry, which rejects any path that lands outside the destination
 * folder. Both unzip overloads stop at the first failure, delete that entry's partial file and
 * return false. zip logs a failure while copying one file and moves on to the next.
 */
package ralmetix.AndroidHelper.compression;

import android.net.Uri;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class ZipHelper {

/**
 * Both callbacks are invoked synchronously on the calling thread. onProgressUpdated reports how
 * far through the whole set of entries the work is, and onSecondaryProgressUpdated reports the
 * bytes done for the current entry. The stream overload of unzip only calls the secondary one.
 */
public interface OnZipProcessingProgressListener
{
	/**
	 * 
	 * @param progress
	 *            0 to 100
	 */
	public void onProgressUpdated(int progress);
	/**
	 * 
	 * @param progress
	 *            0 to 100
	 */
	public void onSecondaryProgressUpdated(int progress);
}

/**
 * Size of the copy array and of the buffered streams.
 */
private static final int BUFFER = 4096;

private ZipHelper()
{

}

/**
 * The target is built by plain concatenation, so destinationFolder must end with a separator:
 * "/data/out" plus "a.txt" becomes "/data/outa.txt", which is outside "/data/out/" and is
 * rejected. The separator is appended to base before the prefix test so that a sibling such as
 * "/data/outX" does not pass as inside "/data/out".
 */
private static File resolveEntry(String destinationFolder, String entryName)
		throws IOException
{
	String base = new File(destinationFolder).getCanonicalPath();
	File target = new File(destinationFolder + entryName);
	String targetPath = target.getCanonicalPath();
	if (!targetPath.equals(base)
			&& !targetPath.startsWith(base.endsWith(File.separator) ? base
					: base + File.separator))
	{
		throw new IOException("Entry is outside of the target folder: "
				+ entryName);
	}
	return target;
}

/**
 * Closing the ZipInputStream also closes the caller's stream. There is no overall progress here
 * because a stream does not expose the entry count in advance.
 */
public static boolean unzip(InputStream is,
		String destinationFolder, OnZipProcessingProgressListener listener)
{
	ZipInputStream zipIs = null;
	int numberOfItemsDecompressed = 0;
	try
	{
		zipIs = new ZipInputStream(new BufferedInputStream(is));
		ZipEntry entry;

		// create folder
		File f = new File(destinationFolder);
		f.mkdirs();

		while ((entry = zipIs.getNextEntry()) != null)
		{
			if (!entry.isDirectory())
			{
				long totalLengthUnzipped = 0;
				byte data[] = new byte[BUFFER];
				File outFile = resolveEntry(destinationFolder, entry.getName());
				// Parent folders are created here because an archive may omit directory entries or
				// list a file before its folder.
				outFile.getParentFile().mkdirs();
				FileOutputStream fos = new FileOutputStream(outFile);
				BufferedOutputStream dest = new BufferedOutputStream(fos,
						data.length);
				int count;
				try
				{
					while ((count = zipIs.read(data, 0, data.length)) != -1)
					{
						totalLengthUnzipped += count == -1 ? 0 : count;
						dest.write(data, 0, count);

						// In streaming mode getSize is -1 when the entry's size is stored after
						// its data, and the guard skips secondary progress then. For example, 2048
						// of 8192 bytes reports 25.
						if (listener != null && entry.getSize() > 0)
						{
							listener.onSecondaryProgressUpdated((int) (100 * totalLengthUnzipped / entry
									.getSize()));
						}
					}
					dest.flush();
				}
				catch (Exception ex)
				{
					// A failed entry is logged, its partial file is removed and the method returns
					// false.
					ex.printStackTrace();
					outFile.delete();
					return false;
				}
				finally
				{
					try
					{
						dest.close();
					}
					catch (Exception ex)
					{
						ex.printStackTrace();
					}
				}

				numberOfItemsDecompressed++;
			}
			else
			{
				File f1 = resolveEntry(destinationFolder, entry.getName());
				f1.mkdirs();

				if (listener != null)
				{
					listener.onSecondaryProgressUpdated(100);
				}
			}
		}
		return true;
	}
	catch (java.io.FileNotFoundException exception)
	{
		exception.printStackTrace();
		return false;
	}
	catch (java.io.IOException exception)
	{
		exception.printStackTrace();
		return false;
	}
	finally
	{
		try
		{
			zipIs.close();
		}
		catch (IOException ex)
		{
			ex.printStackTrace();
		}
	}
}

/**
 * The archive is opened twice: ZipFile supplies only size(), the total entry count, for overall
 * progress, while the entries themselves are read in order through a ZipInputStream on the same
 * file.
 */
public static boolean unzip(String zipFilePath, String destinationFolder,
		OnZipProcessingProgressListener listener)
{
	FileInputStream fInput = null;
	ZipFile zipFile = null;
	ZipInputStream zipIs = null;
	int numberOfItemsDecompressed = 0;
	try
	{
		zipFile = new ZipFile(zipFilePath);
		fInput = new FileInputStream(zipFilePath);
		zipIs = new ZipInputStream(new BufferedInputStream(fInput));
		ZipEntry entry;

		// create folder
		File f = new File(destinationFolder);
		f.mkdirs();

		while ((entry = zipIs.getNextEntry()) != null)
		{
			if (!entry.isDirectory())
			{
				long totalLengthUnzipped = 0;
				byte data[] = new byte[BUFFER];
				File outFile = resolveEntry(destinationFolder, entry.getName());
				outFile.getParentFile().mkdirs();
				FileOutputStream fos = new FileOutputStream(outFile);
				BufferedOutputStream dest = new BufferedOutputStream(fos,
						data.length);
				int count;
				try
				{
					while ((count = zipIs.read(data, 0, data.length)) != -1)
					{
						dest.write(data, 0, count);
						totalLengthUnzipped += count == -1 ? 0 : count;

						if (listener != null && entry.getSize() > 0)
						{
							listener.onSecondaryProgressUpdated((int) (100 * totalLengthUnzipped / entry
									.getSize()));
						}
					}
					dest.flush();
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
					outFile.delete();
					return false;
				}
				finally
				{
					try
					{
						dest.close();
					}
					catch (Exception ex)
					{
						ex.printStackTrace();
					}
				}

				// only files count towards the overall progress
				numberOfItemsDecompressed++;
			}
			else
			{
				File newFile = resolveEntry(destinationFolder, entry.getName());
				// A directory entry has no data, so its secondary progress jumps straight to 100.
				newFile.mkdirs();

				if (listener != null)
				{
					listener.onSecondaryProgressUpdated(100);
				}
			}

			// Sent after every entry, counting only files but dividing by all entries. For
			// example, 1 file finished among 4 entries reports 25.
			if (listener != null)
			{
				listener.onProgressUpdated((int) (100
						* numberOfItemsDecompressed / zipFile.size()));
			}
		}

		return true;
	}
	catch (java.io.FileNotFoundException exception)
	{
		exception.printStackTrace();
		return false;
	}
	catch (java.io.IOException exception)
	{
		exception.printStackTrace();
		return false;
	}
	finally
	{
		// Each close has its own null check and try, because any of the three opens may have
		// failed, and one failed close must not skip the others.
		try
		{
			if (zipIs != null)
			{
				zipIs.close();
			}
		}
		catch (IOException ex)
		{
			ex.printStackTrace();
		}

		try
		{
			if (fInput != null)
			{
				fInput.close();
			}
		}
		catch (IOException ex)
		{
			ex.printStackTrace();
		}

		try
		{
			if (zipFile != null)
			{
				zipFile.close();
			}
		}
		catch (IOException ex)
		{
			ex.printStackTrace();
		}
	}
}

/**
 * Sources must be file: URIs; new File(URI) rejects other schemes, and that exception reaches the
 * outer catch and ends the loop. Entry names are the last path segment only, so two sources with
 * the same name produce a duplicate entry, which ZipOutputStream refuses; the inner catch logs it
 * and that file is skipped.
 */
public static void zip(Uri[] files, String zipFile,
		OnZipProcessingProgressListener listener,
		boolean deleteSourceOnCompleted)
{
	// assume files are not folders
	BufferedInputStream origin = null;
	FileOutputStream dest = null;
	ZipOutputStream out = null;
	try
	{
		dest = new FileOutputStream(zipFile);
		out = new ZipOutputStream(new BufferedOutputStream(dest));
		byte data[] = new byte[BUFFER];

		for (int i = 0; i < files.length; i++)
		{
			URI fileUri = new URI(files[i].toString());
			File f = new File(fileUri);

			origin = null;
			long totalLengthCompressed = 0;

			FileInputStream fi = null;

			try
			{
				Log.v("Compress", "Adding: " + files[i]);
				Uri fUri = files[i];

				fi = new FileInputStream(f);
				origin = new BufferedInputStream(fi, BUFFER);

				ZipEntry entry = new ZipEntry(fUri.getLastPathSegment());
				// Declares the uncompressed length, read from the file before copying.
				entry.setSize(f.length());
				out.putNextEntry(entry);

				int count;
				while ((count = origin.read(data, 0, BUFFER)) != -1)
				{
					out.write(data, 0, count);
					totalLengthCompressed += count == -1 ? 0 : count;

					if (listener != null)
					{
						// A zero-length file never enters this loop because the first read returns
						// -1, so the division by f.length() is not reached. For example, 1024 of
						// 4096 bytes reports 25.
						listener.onSecondaryProgressUpdated((int) (100 * totalLengthCompressed / f
								.length()));
					}
				}

				if (deleteSourceOnCompleted)
				{
					// The source is deleted only after its whole content was read and its entry
					// closed and flushed without an exception.
					out.closeEntry();
					out.flush();
					f.delete();
				}
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
			finally
			{
				try
				{
					out.closeEntry();
				}
				catch (Exception ex)
				{
				}

				try
				{
					out.flush();
				}
				catch (Exception ex)
				{
				}

				try
				{
					origin.close();
				}
				catch (Exception ex)
				{
				}

				try
				{
					fi.close();
				}
				catch (Exception ex)
				{
				}
			}

			if (listener != null)
			{
				// Computed from i before it advances, so with 3 files it reports 0, 33 and 66.
				listener.onProgressUpdated((int) (100 * i / files.length));
			}
		}
	}
	catch (Exception ex)
	{
		ex.printStackTrace();
	}
	finally
	{
		// finish writes the archive's central directory, so the archive is completed even when
		// some files failed. Each step is in its own try so that one failure does not skip the
		// rest.
		try
		{
			out.flush();
		}
		catch (Exception ex)
		{
		}

		try
		{
			out.finish();
		}
		catch (Exception ex)
		{
		}

		try
		{
			out.close();
		}
		catch (Exception ex)
		{
		}

		try
		{
			dest.flush();
		}
		catch (Exception ex)
		{
		}

		try
		{
			dest.close();
		}
		catch (Exception ex)
		{
		}
	}
}
}
