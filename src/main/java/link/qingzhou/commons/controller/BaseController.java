/*
 * Controllers extending this class have any BusinessException thrown by their handlers logged as a
 * warning. It is then returned as a CommonReturnType carrying the exception's code and message.
 * Other exception types are not handled here.
 */
package link.qingzhou.commons.controller;

import link.qingzhou.commons.error.BusinessException;
import link.qingzhou.commons.response.CommonReturnType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.bind.annotation.ExceptionHandler;

/**
 * 控制器基类: 业务异常转为统一返回体
 */
public class BaseController {
    private static final Logger logger = LoggerFactory.getLogger(BaseController.class);

    @ExceptionHandler(BusinessException.class)
    public CommonReturnType handleBusinessException(BusinessException e) {
        logger.warn("business error {}: {}", e.getErrorCode(), e.getErrorMsg());
        return CommonReturnType.failWith(e);
    }
}
