/*
 * Card feature record that adds no fields to DeviceFeatureDO.
 */
package link.qingzhou.entity;

import lombok.Data;

@Data
public class CardFeatureDO extends DeviceFeatureDO {
}
