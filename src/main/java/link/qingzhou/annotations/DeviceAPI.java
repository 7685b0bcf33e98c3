package link.qingzhou.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import link.qingzhou.constants.DeviceFactoryEnum;
import link.qingzhou.constants.DeviceModelEnum;

import org.springframework.stereotype.Component;

/**
 * 设备API
 *
 */
@Target({ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
@Documented
@Component
@Inherited
public @interface DeviceAPI {

    /**
     * 厂商
     */
    DeviceFactoryEnum factory();

    /**
     * 型号
     */
    DeviceModelEnum model();

    /**
     * 版本
     */
    String version();
}
