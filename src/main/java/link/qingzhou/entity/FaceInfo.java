/*
 * Pairs a face id and user id with an image URL.
 */
package link.qingzhou.entity;

import lombok.Data;

@Data
public class FaceInfo {
    private Long faceId;
    private Long userId;
    private String empCode;
    private String imgUrl;
}
