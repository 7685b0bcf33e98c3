/*
 * Registers itself as a Spring MVC interceptor and guards handler methods marked TokenRequired.
 * The token is read from the header named JwtTokenService.AUTHORIZATION and verified with
 * JwtTokenService.SECRET. An empty header, an expired token and any other parse failure each map
 * to their own error. On error the handler is not called, and a JSON failure body is written
 * instead.
 */
package link.qingzhou.gateway.jwt;

import com.alibaba.fastjson.JSON;

import io.jsonwebtoken.ExpiredJwtException;
import io.jsonwebtoken.Jwts;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import link.qingzhou.commons.error.EmBussinessError;
import link.qingzhou.commons.response.CommonReturnType;
import link.qingzhou.gateway.jwt.annotation.TokenRequired;

import org.springframework.context.annotation.Configuration;
import org.springframework.util.StringUtils;
import org.springframework.web.method.HandlerMethod;
import org.springframework.web.servlet.HandlerInterceptor;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

/**
 * 带 @TokenRequired 的接口须在 authorization 头中带 /gateway/sign/in 发的 token
 */
@Configuration
public class TokenInterceptor implements HandlerInterceptor, WebMvcConfigurer {

    @Override
    public void addInterceptors(InterceptorRegistry registry) {
        // No path pattern is given, so it runs for every request; preHandle then narrows it to
        // annotated handlers.
        registry.addInterceptor(this);
    }

    @Override
    public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) throws Exception {
        // Non-method handlers, such as static resources, and methods without the annotation pass
        // straight through.
        if (!(handler instanceof HandlerMethod) || !((HandlerMethod) handler).hasMethodAnnotation(TokenRequired.class)) {
            return true;
        }
        String token = request.getHeader(JwtTokenService.AUTHORIZATION);
        EmBussinessError error = null;
        if (StringUtils.isEmpty(token)) {
            error = EmBussinessError.TOKEN_IS_NULL;
        } else {
            try {
                // Only the signature and the expiry are checked; the parsed claims are not read.
                Jwts.parser().setSigningKey(JwtTokenService.SECRET).parseClaimsJws(token);
            } catch (ExpiredJwtException e) {
                error = EmBussinessError.TOKEN_2_ERROR;
            } catch (Exception e) {
                error = EmBussinessError.TOKEN_1_ERROR;
            }
        }
        if (error == null) {
            return true;
        }
        // No status is set, so the rejection goes out with the default HTTP status and the error
        // appears only in the JSON body. Returning false stops the chain.
        response.setContentType("application/json;charset=UTF-8");
        response.getWriter().write(JSON.toJSONString(CommonReturnType.failWith(error)));
        return false;
    }
}
