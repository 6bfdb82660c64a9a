/*
 * Gzip-compresses strings and byte arrays and inflates gzip or deflate data back to bytes, all in
 * memory on byte array streams. Each method catches its own exceptions, prints the stack trace and
 * returns null in place of a result, so callers must check for null. Both decompressors collect
 * their output in an HttpCore ByteArrayBuffer that starts at 32 bytes and grows as bytes are
 * appended.
 */
package ralmetix.AndroidHelper.compression;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.http.client.entity.DeflateInputStream;
import org.apache.http.util.ByteArrayBuffer;

public class CompressionHelper {
    public static byte[] compress(String str) throws IOException {
        byte[] toReturn = null;
        ByteArrayOutputStream os = null;
        GZIPOutputStream gos = null;

        try {
            // The length in chars is only an initial capacity for the output buffer; the stream
            // grows as needed.
            os = new ByteArrayOutputStream(str.length());
            gos = new GZIPOutputStream(os);
            // getBytes with no argument encodes with the platform default charset, so decoding
            // must use the same charset to get back the same text.
            gos.write(str.getBytes());
            // Closing the gzip stream before toByteArray is required, because it flushes the last
            // deflate block and writes the trailer; reading os earlier would give truncated,
            // undecodable output.
            gos.close();

            toReturn = os.toByteArray();
            os.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (gos != null) {
                try {
                    gos.close();
                } catch (Exception e2) {
                }
            }
            if (os != null) {
                try {
                    os.close();
                } catch (Exception e2) {
                }
            }
        }

        return toReturn;
    }

    /**
     * Has the same output format as compress, but takes raw bytes and skips the charset step.
     */
    public static byte[] compressGzip(byte[] bytes) {
        byte[] toReturn = null;
        ByteArrayOutputStream byteArrayOutputStream = null;
        GZIPOutputStream gzipOutputStream = null;
        try {
            byteArrayOutputStream = new ByteArrayOutputStream(bytes.length);
            gzipOutputStream = new GZIPOutputStream(byteArrayOutputStream);
            gzipOutputStream.write(bytes);
            // finish writes the remaining deflate data and the gzip trailer
            gzipOutputStream.finish();
            toReturn = byteArrayOutputStream.toByteArray();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                gzipOutputStream.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                byteArrayOutputStream.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return toReturn;
    }

    public static byte[] decompressGzip(byte[] bytes) {
        byte[] toReturn = null;
        ByteArrayInputStream byteArrayInputStream = null;
        GZIPInputStream gzipInputStream = null;
        ByteArrayBuffer byteArrayBuffer = new ByteArrayBuffer(32);
        try {
            byteArrayInputStream = new ByteArrayInputStream(bytes);
            gzipInputStream = new GZIPInputStream(byteArrayInputStream);
            int nextByte = 0;
            // read returns 0 to 255 per decoded byte and -1 at end of stream, so only the -1 ends
            // the loop.
            while (nextByte > -1) {
                nextByte = -1;
                // A read error ends decoding, so corrupt or truncated input returns null.
                try {
                    nextByte = gzipInputStream.read();
                } catch (Exception e) {
                    throw e;
                }
                if (nextByte > -1) {
                    byteArrayBuffer.append(nextByte);
                }
            }
            toReturn = byteArrayBuffer.toByteArray();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                gzipInputStream.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                byteArrayInputStream.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                // clear only resets the buffer's length, after toByteArray has already produced
                // the result.
                byteArrayBuffer.clear();
            } catch (Exception e) {
            }
        }
        return toReturn;
    }

    public static byte[] decompressDeflate(byte[] bytes) {
        byte[] toReturn = null;
        ByteArrayInputStream byteArrayInputStream = null;
        DeflateInputStream deflateInputStream = null;
        ByteArrayBuffer byteArrayBuffer = new ByteArrayBuffer(32);
        try {
            byteArrayInputStream = new ByteArrayInputStream(bytes);
            deflateInputStream = new DeflateInputStream(byteArrayInputStream);
            byte[] currentBytes = new byte[32];
            int nextCount = 0;
            // The loop reads up to 32 inflated bytes at a time; for example, 100 bytes of output
            // arrive as 32, 32, 32 and 4, and the next read returns -1 and stops the loop.
            while (nextCount > -1) {
                nextCount = deflateInputStream.read(currentBytes);
                // A read can return 0, so only positive counts are appended.
                if (nextCount > 0) {
                    byteArrayBuffer.append(currentBytes, 0, nextCount);
                }
            }
            toReturn = byteArrayBuffer.toByteArray();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                deflateInputStream.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                byteArrayInputStream.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return toReturn;
    }
}
