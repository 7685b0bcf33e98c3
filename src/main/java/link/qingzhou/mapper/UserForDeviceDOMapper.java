/*
 * Redis-backed lookups of UserForDeviceDO records on top of RedisBaseMapper. The card lookup loads
 * every stored record and filters them in memory, so its cost grows with the table. The user
 * lookup goes through the base class's equality query and turns any failure into null with a log
 * entry.
 */
package link.qingzhou.mapper;

import java.util.List;
import java.util.stream.Collectors;

import link.qingzhou.commons.error.BusinessException;
import link.qingzhou.entity.UserForDeviceDO;
import link.qingzhou.redis.mapper.QueryWrapper;
import link.qingzhou.redis.mapper.RedisBaseMapper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

@Component
public class UserForDeviceDOMapper extends RedisBaseMapper<UserForDeviceDO> {
    private static final Logger logger = LoggerFactory.getLogger(UserForDeviceDOMapper.class);


    /**
     * 显式注入缓存器
     *
     * @param redisTemplate 默认配置缓存器
     */
    @Autowired(required = true)
    public UserForDeviceDOMapper(RedisTemplate redisTemplate) throws BusinessException {
        super(redisTemplate);
    }

    /**
     * Returns the first record whose card number matches, or null when the store is empty or
     * nothing matches. When several records match, the one returned depends on the key order Redis
     * hands back, which is not fixed.
     */
    public UserForDeviceDO selectByCardNo(String cardNo) {
        List<UserForDeviceDO> userForDeviceDOS = super.selectAll();
        if (!CollectionUtils.isEmpty(userForDeviceDOS)) {
            List<UserForDeviceDO> collect = userForDeviceDOS.stream()
                    .filter(item -> {
                        String schoolCardNum = item.getSchoolCardNum();
                        if (StringUtils.isEmpty(schoolCardNum)) {
                            return false;
                        }

                        if (cardNo.equals(schoolCardNum)) {
                            //直接比对
                            return true;

                        } else {

                            // Only one leading zero is dropped: a stored "0123" matches "123", but
                            // "00123" becomes "0123" and does not match.
                            if (schoolCardNum.startsWith("0")) {
                                //去掉首位的0后比对
                                schoolCardNum = schoolCardNum.substring(1, schoolCardNum.length());
                                return cardNo.equals(schoolCardNum);

                            }

                        }
                        return false;
                    })
                    .collect(Collectors.toList());
            if (!CollectionUtils.isEmpty(collect)) {
                return collect.get(0);
            }
        }
        return null;
    }

    /**
     * 根据用户ID查询用户
     *
     * @param userId 用户ID
     * @return 用户信息
     */
    public UserForDeviceDO selectByUserId(String userId) {
        try {

            // The id is parsed to a Long, and the base query compares values by their JSON text. A
            // numeric id field holding 42 therefore matches, but a text field holding "42" would
            // not. More than one match also yields null.
            return super.selectOne(new QueryWrapper<UserForDeviceDO>().eq("id", Long.parseLong(userId)));
        } catch (Exception e) {
            // A non-numeric userId (NumberFormatException) or an entity without an "id" field ends
            // here, which logs the error and returns null instead of throwing.
            logger.error("在查询用户{}时异常，{}", userId, e.getMessage());
            return null;
        }
    }
}
