// Stand-in for the Cosmic platform's micro-service dispatch: finds the service class in the registry file services and calls it in-process.
package kd.bos.servicehelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;

import kd.bos.exception.KDBizException;

/**
 * The registry (resource services) has lines "appId serviceName class"; the service's method of that name and number
 * of parameters runs on a new instance of the class, and its answer goes back to the caller.
 */
public class DispatchServiceHelper {

    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... params) {
        try {
            Object service = Class.forName(serviceClass(appId, serviceName)).getDeclaredConstructor().newInstance();
            for (Method method : service.getClass().getMethods()) {
                if (method.getName().equals(methodName) && method.getParameterCount() == params.length) {
                    return method.invoke(service, params);
                }
            }
            throw new KDBizException("微服务" + serviceName + "没有方法" + methodName + "。");
        } catch (InvocationTargetException e) {
            throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new KDBizException(e.getCause().getMessage());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(serviceName, e);
        }
    }

    private static String serviceClass(String appId, String serviceName) {
        try (InputStream in = DispatchServiceHelper.class.getResourceAsStream("/services")) {
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                String[] words = line.trim().split("\\s+");
                if (words.length == 3 && words[0].equals(appId) && words[1].equals(serviceName)) {
                    return words[2];
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException(serviceName, e);
        }
        throw new KDBizException("应用" + appId + "没有微服务" + serviceName + "。");
    }
}
