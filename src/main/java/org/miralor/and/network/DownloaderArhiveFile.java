package org.miralor.and.network;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.miralor.and.SmappsScanwords;
import org.miralor.and.datamanager.MainDataManager.IDowloadSetProgress;

/**
 * Downloads a set's media archive to a local zip and unpacks it into the folder named like the zip
 * without ".zip". Progress (the caller reports 0 itself) goes up to 90 while downloading and 100
 * once unpacked; any failure throws, and the caller reports the error progress.
 */
public class DownloaderArhiveFile {
	private static final int BUFFER_SIZE = 8192;
	private static final int DOWNLOAD_PART = 90;

	private IDowloadSetProgress mProgress;
	private int mProgressStep = 1;
	private int mLastProgress = 0;

	/**
	 * @param step the least change in percent that is reported while downloading
	 */
	public void setProgress(final IDowloadSetProgress progress, final int step) {
		mProgress = progress;
		mProgressStep = Math.max(1, step);
	}

	public void dowload(final URL url, final String localPath) throws Exception {
		final File zipFile = new File(localPath);
		final String path = localPath.endsWith(".zip") ? localPath.substring(0, localPath.length() - 4) : localPath + "_files";
		final File mediaDir = new File(path);
		final File tmpDir = new File(path + ".tmp");
		try {
			downloadFile(url, zipFile);
			SmappsScanwords.deleteRecursive(tmpDir, false);
			unzip(zipFile, tmpDir);
			SmappsScanwords.deleteRecursive(mediaDir, false);
			if (!tmpDir.renameTo(mediaDir))
				throw new IOException("can't move pictures to " + mediaDir);
		} finally {
			zipFile.delete();
			SmappsScanwords.deleteRecursive(tmpDir, false);
		}
		reportProgress(100, true);
	}

	private void downloadFile(final URL url, final File file) throws IOException {
		final HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		connection.setConnectTimeout(MainNetworkManager.CONNECT_TIMEOUT);
		connection.setReadTimeout(MainNetworkManager.READ_TIMEOUT);
		try {
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
				throw new IOException("archive answer " + connection.getResponseCode());
			final long length = connection.getContentLength();
			final File parent = file.getParentFile();
			if (parent != null && !parent.isDirectory() && !parent.mkdirs())
				throw new IOException("can't create " + parent);
			final InputStream in = connection.getInputStream();
			final OutputStream out = new FileOutputStream(file);
			try {
				final byte[] buffer = new byte[BUFFER_SIZE];
				long done = 0;
				int count;
				while ((count = in.read(buffer)) != -1) {
					out.write(buffer, 0, count);
					done += count;
					if (length > 0)
						reportProgress((int) (done * DOWNLOAD_PART / length), false);
				}
			} finally {
				out.close();
				in.close();
			}
		} finally {
			connection.disconnect();
		}
		reportProgress(DOWNLOAD_PART, false);
	}

	/**
	 * Pictures lie at the top level of the archive; folders inside it are ignored. ZipFile reads
	 * the archive's directory first, so a broken archive fails before anything is written.
	 */
	private void unzip(final File zip, final File dir) throws IOException {
		final ZipFile zipFile = new ZipFile(zip);
		try {
			if (!dir.mkdirs())
				throw new IOException("can't create " + dir);
			final Enumeration<? extends ZipEntry> entries = zipFile.entries();
			while (entries.hasMoreElements()) {
				final ZipEntry entry = entries.nextElement();
				if (entry.isDirectory())
					continue;
				final InputStream in = zipFile.getInputStream(entry);
				final OutputStream out = new FileOutputStream(new File(dir, new File(entry.getName()).getName()));
				try {
					final byte[] buffer = new byte[BUFFER_SIZE];
					int count;
					while ((count = in.read(buffer)) != -1)
						out.write(buffer, 0, count);
				} finally {
					out.close();
					in.close();
				}
			}
		} finally {
			zipFile.close();
		}
	}

	private void reportProgress(final int progress, final boolean always) {
		if (mProgress == null)
			return;
		if (always || progress - mLastProgress >= mProgressStep) {
			mLastProgress = progress;
			mProgress.onProgress(progress);
		}
	}
}
