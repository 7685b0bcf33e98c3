/*
 * Adds no fields to DeviceFeatureDO, and because callSuper is false, any two instances compare
 * equal.
 */
package link.qingzhou.entity;

import lombok.Data;
import lombok.EqualsAndHashCode;

@EqualsAndHashCode(callSuper = false)
@Data
public class TempFeatureDO extends DeviceFeatureDO {
}
