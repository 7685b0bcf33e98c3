/*
 * Shrinks an image byte array toward a target size in kilobytes by repeatedly rescaling it with
 * Thumbnailator, using a ratio chosen from the original size.
 */
package link.qingzhou.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import net.coobird.thumbnailator.Thumbnails;

public class PicUtils {
    public static byte[] compressPicForScale(byte[] bytes, long desFileSize, String desPath) {
        // Null input, empty input and input already under desFileSize KB are returned as they are.
        if (bytes == null || bytes.length <= 0 || bytes.length < desFileSize * 1024){
            return bytes;
        }
        long srcSize = bytes.length;
        // The ratio comes from the source size in whole KB. For example, 1500000 bytes is 1464 KB,
        // which gives 0.6.
        double accuracy = getAccuracy(srcSize / 1024);
        try {
            // Each pass scales both the dimensions and the quality by the same ratio, so the image
            // keeps shrinking until it fits. If an exception occurs, the bytes from the last
            // completed pass are returned.
            while (bytes.length > desFileSize * 1024) {
                ByteArrayInputStream inputStream = new ByteArrayInputStream(bytes);
                ByteArrayOutputStream outputStream = new ByteArrayOutputStream(bytes.length);
                Thumbnails.of(inputStream)
                        .scale(accuracy)
                        .outputQuality(accuracy)
                        .toOutputStream(outputStream);
                bytes = outputStream.toByteArray();
            }
        } catch (Exception e) {
        }
        return bytes;
    }

    /**
     * Larger sources get a smaller ratio, so they need fewer passes: under 900 KB gives 0.85 and
     * 3275 KB or more gives 0.4.
     */
    private static double getAccuracy(long size) {
        double accuracy;
        if (size < 900) {
            accuracy = 0.85;
        } else if (size < 2047) {
            accuracy = 0.6;
        } else if (size < 3275) {
            accuracy = 0.44;
        } else {
            accuracy = 0.4;
        }
        return accuracy;
    }
}
