/*
 * Spring calls setApplicationContext once at startup and the context is kept in a static field, so
 * objects built outside Spring can fetch beans by type through the static getBean.
 */
package link.qingzhou.config;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;

/**
 * 非 Spring 管理的对象 (设备工作队列) 按类型取得 bean
 */
@Component
public class ApplicationContextProvider implements ApplicationContextAware {
    private static ApplicationContext context;

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        context = applicationContext;
    }

    public static <T> T getBean(Class<T> clz) {
        // Until Spring has injected the context, context is null and this call throws
        // NullPointerException.
        return context.getBean(clz);
    }
}
