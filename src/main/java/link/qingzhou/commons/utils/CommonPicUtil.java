/*
 * Shrinks an image byte array below a target size in KB by repeatedly rescaling and recompressing
 * it with Thumbnailator. The shrink factor is chosen once from the original size and reused on
 * every pass until the result fits.
 */
package link.qingzhou.commons.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import net.coobird.thumbnailator.Thumbnails;

public class CommonPicUtil {


    /**
     *  压缩单张图片
     * @param imageBytes 图片流
     * @param desFileSize 压缩到（KB）
     * @param imageId 图片标识（未使用）
     */
    public static byte[] compressPicForScale(byte[] imageBytes, long desFileSize, String imageId) {
        // Threshold is desFileSize KB in bytes, e.g. 300 gives 307200; smaller or empty input is
        // returned unchanged.
        if (null == imageBytes || imageBytes.length <= 0 || imageBytes.length < desFileSize * 1024) {
            return imageBytes;
        }
        try {
            long srcSize = imageBytes.length;
            // The factor is picked from the original size in KB and used for both scale and output
            // quality on each pass; for example, a 2500 KB image gives 0.44.
            double accuracy = getAccuracy(srcSize / 1024);
            while (imageBytes.length > desFileSize * 1024) {
                ByteArrayInputStream inputStream = new ByteArrayInputStream(imageBytes);
                ByteArrayOutputStream outputStream = new ByteArrayOutputStream(imageBytes.length);
                Thumbnails.of(new InputStream[]{inputStream}).scale(accuracy).outputQuality(accuracy).toOutputStream(outputStream);
                imageBytes = outputStream.toByteArray();
            }
        } catch (Exception e) {
            // On any failure, returns the last successfully produced bytes, which may still be
            // larger than the target.
            return imageBytes;
        }
        return imageBytes;
    }

    /**
     * 判断缩略图比例系数
     */
    private static double getAccuracy(long size) {
        // The size is in KB, and larger images get a smaller factor so that each pass shrinks them
        // more.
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
