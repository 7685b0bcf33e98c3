/*
 * Lets objects outside Spring fetch container beans by name through static methods. Spring stores
 * the ApplicationContext in a static field by calling setApplicationContext, so lookups work only
 * after that call.
 */
package link.qingzhou.commons.utils;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.BeanFactoryPostProcessor;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;

/**
 * 非 Spring 管理的对象通过 bean 名取得 Spring 容器中的对象.
 * 作为 BeanFactoryPostProcessor 先于所有业务 bean 创建, 驱动的 @PostConstruct 里即可使用.
 */
@Component
public class GetBeanFactory implements ApplicationContextAware, BeanFactoryPostProcessor {
    private static ApplicationContext context;

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        context = applicationContext;
    }

    @Override
    public void postProcessBeanFactory(ConfigurableListableBeanFactory beanFactory) throws BeansException {
        // 只为提前创建本类
    }

    public static Object getSpringEntry(String beanName) {
        return context.getBean(beanName);
    }

    /**
     * Spring checks the bean against clz and throws if the bean is of another type.
     */
    public static <T> T getSpringEntry(String beanName, Class<T> clz) {
        return context.getBean(beanName, clz);
    }
}
