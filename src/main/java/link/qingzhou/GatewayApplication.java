/*
 * Starts the Spring Boot gateway and enables scheduling, @Async methods and the cache abstraction.
 * It also enables AspectJ proxies with exposeProxy, so a bean can reach its own proxy through
 * AopContext.
 */
package link.qingzhou;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.cache.annotation.EnableCaching;
import org.springframework.context.annotation.EnableAspectJAutoProxy;
import org.springframework.scheduling.annotation.EnableAsync;
import org.springframework.scheduling.annotation.EnableScheduling;

@SpringBootApplication
@EnableScheduling
@EnableAsync
@EnableCaching
@EnableAspectJAutoProxy(exposeProxy = true)
public class GatewayApplication {

    public static void main(String[] args) {
        SpringApplication.run(GatewayApplication.class, args);
    }
}
