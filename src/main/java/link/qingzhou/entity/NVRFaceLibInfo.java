/*
 * Pairs a face library FDID with its name, with Lombok accessors.
 */
package link.qingzhou.entity;

import lombok.Data;

@Data
public class NVRFaceLibInfo {
    private String FDID;
    private String name;
}
