/*
 * Holds a device id and card number from JSON, both parsed through NumDeSerializer so space-padded
 * numeric strings convert.
 */
package link.qingzhou.entity;

import com.alibaba.fastjson.annotation.JSONField;

import link.qingzhou.entity.serializer.NumDeSerializer;
import lombok.Data;

@Data
public class WGCallbackEntity {


  @JSONField(deserializeUsing = NumDeSerializer.class)
  private Integer DeviceID;
  @JSONField(deserializeUsing = NumDeSerializer.class)
  private Long WGCard_Idno;

}
