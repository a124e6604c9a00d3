package com.mivorio.dev781143.app1042051;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Downloads a URL to a file over HTTP, reporting its progress to a listener.
 */
class FileDownloadTask {

    interface DownloadListener {
        /** The number of bytes between two progress reports. */
        int getBufferSize();

        /** @return true to stop the download. */
        boolean onProgress(long downloadedBytes);

        void setTotalBytes(long totalBytes);
    }

    /**
     * Downloads fromUri to toFile. A response whose MIME type is one of unacceptableMimeTypes is
     * refused with an IOException; a stopped download leaves no file.
     */
    static void download(String fromUri, File toFile, String acceptHeader,
                         Collection<String> unacceptableMimeTypes, DownloadListener listener) throws IOException {
        final HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        try {
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            final int code = connection.getResponseCode();
            // Error statuses are refused before the body is read, so no file is created for them.
            if (code >= 400) {
                throw new IOException("HTTP " + code + " for " + fromUri);
            }
            String mimeType = connection.getContentType();
            if (mimeType != null) {
                // Parameters after the semicolon are dropped before matching; e.g. "text/html;
                // charset=utf-8" becomes "text/html".
                mimeType = mimeType.split(";")[0].trim();
                if (unacceptableMimeTypes != null && unacceptableMimeTypes.contains(mimeType)) {
                    throw new IOException("Unacceptable MIME type " + mimeType + " for " + fromUri);
                }
            }
            // This is -1 when the server sends no length.
            listener.setTotalBytes(connection.getContentLengthLong());
            final int reportEvery = listener.getBufferSize();
            boolean stopped = false;
            // The target file is created or truncated only after the status and type checks pass.
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(toFile)) {
                final byte[] buffer = new byte[8192];
                long downloaded = 0;
                long reported = 0;
                int read;
                while (!stopped && (read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                    downloaded += read;
                    // Reports when at least reportEvery bytes have come since the last report.
                    // With 10000 and full 8192-byte reads, reports fall at 16384, 32768 and so on.
                    if (downloaded - reported >= reportEvery) {
                        reported = downloaded;
                        stopped = listener.onProgress(downloaded);
                    }
                }
                // the last part, shorter than the buffer size, is reported too
                if (!stopped && downloaded > reported) {
                    stopped = listener.onProgress(downloaded);
                }
            } catch (IOException e) {
                // A partly written file is removed before the error is passed on.
                toFile.delete();
                throw e;
            }
            if (stopped) {
                toFile.delete();
            }
        } finally {
            // Runs on every path, including a refused status or type.
            connection.disconnect();
        }
    }
}
