/*
 * Data holder for a check response's encoding type, prompt text and user details.
 */
package link.qingzhou.entity;

import lombok.Data;

@Data
public class Info {
    private String encodeType;
    private String prompts;
    private UserInfo userInfo;
}
