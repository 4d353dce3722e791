package stub.apps;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.exception.KDBizException;

/**
 * Stand-in support: the registry of the stand-ins of the platform's other apps that
 * DispatchServiceHelper.invokeBizService reaches, keyed "cloud/app/service". A call runs the public
 * static method of that name whose parameters take the arguments. {@link #clear()} forgets the state
 * of every one of them (stub.Replies.clear() calls it too).
 */
public final class Apps {
    private static final Map<String, Class<?>> SERVICES = new LinkedHashMap<String, Class<?>>();

    static {
        SERVICES.put("ai/gai/GaiPromptService", GaiPromptService.class);
        SERVICES.put("ai/gai/GaiProcessService", GaiProcessService.class);
        SERVICES.put("ai/gai/GaiService", GaiService.class);
        SERVICES.put("ai/gai/GaiSKService", GaiSKService.class);
        SERVICES.put("ai/gai/GaiSKDataService", GaiSKDataService.class);
        SERVICES.put("ai/gai/GaiRagService", GaiRagService.class);
        SERVICES.put("ai/gai/GaiPrivacyService", GaiPrivacyService.class);
        SERVICES.put("ai/aicc/AiccService", AiccService.class);
        SERVICES.put("tsc/tsirm/IAdvertPublishService", AdvertPublishService.class);
        SERVICES.put("isc/iscb/IscMetaSchemaService", IscMetaSchemaService.class);
    }

    private Apps() {
    }

    /** Forgets sessions, knowledge schemas and rows, agreements and adverts (the replies stay). */
    public static void clear() {
        GaiService.clear();
        GaiSKService.clear();
        GaiRagService.clear();
        GaiPrivacyService.clear();
        AdvertPublishService.clear();
    }

    /** Runs cloud/app/service.method(args) on its stand-in. */
    public static Object invoke(String cloudId, String appId, String serviceName, String methodName, Object[] args) {
        String key = cloudId + "/" + appId + "/" + serviceName;
        Class<?> service = SERVICES.get(key);
        if (service == null) {
            throw new KDBizException("No service " + key + " is registered with the dispatcher.");
        }
        Object[] values = args == null ? new Object[0] : args;
        for (Method method : service.getMethods()) {
            if (!method.getName().equals(methodName) || !Modifier.isStatic(method.getModifiers())
                    || method.getParameterTypes().length != values.length) {
                continue;
            }
            Object[] converted = convert(method.getParameterTypes(), values);
            if (converted == null) {
                continue;
            }
            try {
                return method.invoke(null, converted);
            } catch (InvocationTargetException e) {
                Throwable cause = e.getCause();
                if (cause instanceof RuntimeException) {
                    throw (RuntimeException) cause;
                }
                if (cause instanceof Error) {
                    throw (Error) cause;
                }
                throw new KDBizException(key + "." + methodName + " failed: " + cause);
            } catch (IllegalAccessException e) {
                throw new KDBizException(key + "." + methodName + " failed: " + e);
            }
        }
        throw new KDBizException("Service " + key + " has no method " + methodName + " taking " + values.length
                + " argument(s) of these types.");
    }

    /** The arguments fitted to the parameter types (numbers widened or narrowed), or null when they don't fit. */
    private static Object[] convert(Class<?>[] types, Object[] args) {
        Object[] out = new Object[args.length];
        for (int i = 0; i < args.length; i++) {
            Class<?> type = wrap(types[i]);
            Object arg = args[i];
            if (arg == null) {
                if (types[i].isPrimitive()) {
                    return null;
                }
                out[i] = null;
            } else if (type.isInstance(arg)) {
                out[i] = arg;
            } else if (arg instanceof Number && Number.class.isAssignableFrom(type)) {
                Number n = (Number) arg;
                if (type == Long.class) {
                    out[i] = n.longValue();
                } else if (type == Integer.class) {
                    out[i] = n.intValue();
                } else if (type == Double.class) {
                    out[i] = n.doubleValue();
                } else {
                    return null;
                }
            } else {
                return null;
            }
        }
        return out;
    }

    private static Class<?> wrap(Class<?> type) {
        if (!type.isPrimitive()) {
            return type;
        }
        if (type == long.class) {
            return Long.class;
        }
        if (type == int.class) {
            return Integer.class;
        }
        if (type == boolean.class) {
            return Boolean.class;
        }
        if (type == double.class) {
            return Double.class;
        }
        return Object.class;
    }
}
