/*
 * Sends a websocket status message around each public IDeviceService method called through the
 * Spring proxy: one marked INIT before the method and one marked RETURN after it. Both advices
 * rebuild the message from the call's arguments with deviceMethod. The two messages for one call
 * therefore carry the same MAC, data size, method name and key, and differ only in status and
 * time.
 */
package link.qingzhou.device.aspect;

import java.util.Date;
import java.util.List;

import link.qingzhou.entity.DeviceDO;
import link.qingzhou.entity.SocketEntity;
import link.qingzhou.gateway.socket.WebSocketService;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.annotation.After;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Before;
import org.aspectj.lang.annotation.Pointcut;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Aspect
@Component
public class IDeviceServiceAspect {

    private static final Logger logger = LoggerFactory.getLogger(IDeviceServiceAspect.class);
    @Autowired
    private WebSocketService webSocketService;

    /**
     * Matches public methods of IDeviceService; only calls that pass through the Spring proxy are
     * advised.
     */
    @Pointcut("execution(public * link.qingzhou.gateway.notify.IDeviceService.*(..))")
    public void aopPointCut() {
    }

    @Before(value = "aopPointCut()")
    public void before(JoinPoint joinPoint) {
        //获取拦截的方法名
        String implClassName = joinPoint.getSignature().getDeclaringTypeName();
        String method = joinPoint.getSignature().getName();
        String methodName = implClassName + "." + method;

        Object[] args = joinPoint.getArgs();

        SocketEntity socketEntity = deviceMethod(args, method);
        socketEntity.setDate(new Date());
        socketEntity.setMsgStat(SocketEntity.Stat.INIT);

        // An exception from sendMsg here propagates, and in before advice that stops the target
        // method from running.
        webSocketService.sendMsg(socketEntity);

    }

    /**
     * After advice runs whether the target returns or throws, so a RETURN message is sent in both
     * cases.
     */
    @After(value = "aopPointCut()")
    public void after(JoinPoint joinPoint) {
        //获取拦截的方法名
        String implClassName = joinPoint.getSignature().getDeclaringTypeName();
        String method = joinPoint.getSignature().getName();
        String methodName = implClassName + "." + method;

        Object[] args = joinPoint.getArgs();

        SocketEntity socketEntity = deviceMethod(args, method);
        socketEntity.setDate(new Date());
        socketEntity.setMsgStat(SocketEntity.Stat.RETURN);

        webSocketService.sendMsg(socketEntity);

    }


    /**
     * Scans the arguments, skipping nulls: the last List sets dataSize, and the last argument
     * whose class is exactly DeviceDO (not a subclass) supplies the MAC. For args (DeviceDO with
     * mac A, a 3-element list) it gives mac A and size 3; with no DeviceDO, setKey receives a null
     * mac.
     */
    public SocketEntity deviceMethod(Object[] args, String method) {
        DeviceDO deviceDO = null;
        int dataSize = 0;
        for (Object arg : args) {
            if (arg != null) {
                if (arg instanceof List) {
                    dataSize = ((List) arg).size();
                }
                if (DeviceDO.class.equals(arg.getClass())) {
                    deviceDO = (DeviceDO) arg;
                }

            }

        }

        SocketEntity socketEntity = new SocketEntity();
        socketEntity.setMac(deviceDO!=null?deviceDO.getMac():null);
        socketEntity.setDataSize(dataSize);
        socketEntity.setMethod(method);
        socketEntity.setName(method);
        socketEntity.setKey(socketEntity.getMac(), socketEntity.getMethod());
        return socketEntity;
    }

}
