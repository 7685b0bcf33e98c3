package link.qingzhou.util;

import java.util.concurrent.TimeUnit;

import javax.annotation.Resource;

import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.stereotype.Component;

@Component
public class RedisUtil {
    @Resource
    private RedisTemplate redisTemplate;

    public static final String KEY = "SN_%s_USER_%s";

    /**
     * Returns true if the sn/user key already exists; otherwise stores it for 30 seconds and returns
     * false. For sn A1 and user 7 the key is SN_A1_USER_7.
     */
    public boolean putAndCheck(String sn, String user){
        String value = (String)redisTemplate.opsForValue().get(String.format(KEY,sn,user));
        if (value != null){
            return true;
        }
        redisTemplate.opsForValue().set(String.format(KEY,sn,user),String.format(KEY,sn,user),30000L, TimeUnit.MILLISECONDS);
        return false;
    }
}
