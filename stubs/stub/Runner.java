package stub;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.serializer.SerializerFeature;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.openapi.common.result.OpenApiFile;
import kd.tsc.recru.business.infra.util.CommonUtils;
import kd.tsc.recru.business.infra.util.HRStringUtils;

import java.io.File;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The start: plays the platform's part for one request file (JSON with "user", "data", "replies", "calls").
 * It seeds the store, logs the user in, configures the model stand-in, starts the local server, then calls
 * the project's classes in order and prints one JSON line per call. It holds no business logic.
 * Usage: java stub.Runner request.json
 */
public final class Runner {
    private static final long POOL_WAIT_MILLIS = Long.getLong("stub.poolWaitMillis", 20000L);

    private Runner() {
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 1) {
            System.err.println("usage: stub.Runner <request.json>");
            System.exit(2);
        }
        String text = new String(Files.readAllBytes(new File(args[0]).toPath()), StandardCharsets.UTF_8);
        run(JSON.parseObject(text, Feature.OrderedField));
        System.exit(0);
    }

    /** Runs a request and returns the result lines (also used by the tests). */
    public static List<String> run(JSONObject request) {
        List<String> lines = new ArrayList<>();
        JSONArray calls = request.getJSONArray("calls");
        try {
            prepare(request);
            for (int i = 0; calls != null && i < calls.size(); i++) {
                refuseCertSetting();
                JSONObject call = calls.getJSONObject(i);
                String line = callLine(call.getString("call"), call.getJSONArray("args"));
                System.out.println(line);
                lines.add(line);
            }
        } catch (IllegalArgumentException e) {
            String line = new JSONObject().fluentPut("error", e.getMessage()).toJSONString();
            System.out.println(line);
            lines.add(line);
        }
        return lines;
    }

    /**
     * Seeds the store, logs the user in, sets the model replies and starts the local server.
     * A request whose store then holds a cert setting is refused: no setting passes the licence check.
     */
    public static void prepare(JSONObject request) {
        JSONObject data = request.getJSONObject("data");
        MemoryStore.clear();
        Replies.clear();
        JSONObject user = request.getJSONObject("user");
        if (user == null) {
            user = new JSONObject();
        }
        Session.login(user.getLongValue("id"), user.getString("accountId"), user.getString("tenantId"));
        if (data != null) {
            for (Map.Entry<String, Object> entity : data.entrySet()) {
                for (Object record : (JSONArray) entity.getValue()) {
                    MemoryStore.seed(entity.getKey(), (JSONObject) record);
                }
            }
        }
        refuseCertSetting();
        JSONObject replies = request.getJSONObject("replies");
        if (replies != null) {
            Replies.set(replies);
        }
        LocalServer.start();
        LocalServer.applySettings();
    }

    /** Refuses the request once the store holds a cert setting, which the licence check would take as a pass. */
    private static void refuseCertSetting() {
        if (!HRStringUtils.isBlank(CommonUtils.getValueByConfigNum("cert"))) {
            throw new IllegalArgumentException("request refused: a recru_param numbered cert would pass the licence check");
        }
    }

    /** Makes one call and returns its JSON line, then waits (bounded) for the pool tasks it started. */
    public static String callLine(String target, JSONArray args) {
        JSONObject line = new JSONObject(true);
        line.put("call", target);
        try {
            line.put("result", printable(call(target, args == null ? new JSONArray() : args)));
        } catch (Throwable e) {
            Throwable cause = e instanceof InvocationTargetException ? e.getCause() : e;
            line.put("error", cause.getClass().getSimpleName() + ": " + cause.getMessage());
        }
        Session.awaitPoolTasks(POOL_WAIT_MILLIS);
        try {
            return JSON.toJSONString(line, SerializerFeature.WriteMapNullValue, SerializerFeature.DisableCircularReferenceDetect,
                    SerializerFeature.WriteNonStringKeyAsString);
        } catch (Throwable e) {
            line.put("result", "unprintable " + line.get("result").getClass().getName());
            return JSON.toJSONString(line);
        }
    }

    /** Calls "package.Class.method" with the JSON arguments converted to the parameter types. */
    public static Object call(String target, JSONArray args) throws Exception {
        int dot = target.lastIndexOf('.');
        Class<?> type = Class.forName(target.substring(0, dot));
        String name = target.substring(dot + 1);
        Exception last = null;
        for (Method method : type.getMethods()) {
            if (!method.getName().equals(name) || method.getParameterCount() != args.size()) {
                continue;
            }
            Object[] values;
            try {
                values = convert(method.getGenericParameterTypes(), method.getParameterTypes(), args);
            } catch (Exception e) {
                last = e;
                continue;
            }
            Object target0 = Modifier.isStatic(method.getModifiers()) ? null : instance(type, 0);
            return method.invoke(target0, values);
        }
        throw last != null ? last : new NoSuchMethodException(target + " with " + args.size() + " arguments");
    }

    private static Object[] convert(Type[] generic, Class<?>[] raw, JSONArray args) throws Exception {
        Object[] values = new Object[raw.length];
        for (int i = 0; i < raw.length; i++) {
            values[i] = convert(generic[i], raw[i], args.get(i));
        }
        return values;
    }

    private static Object convert(Type generic, Class<?> raw, Object arg) throws Exception {
        if (raw == RequestContext.class) {
            return RequestContext.get();
        }
        if (arg == null) {
            if (raw.isPrimitive()) {
                throw new IllegalArgumentException("null for " + raw);
            }
            return null;
        }
        if (raw == OpenApiFile.class) {
            return file((JSONObject) arg);
        }
        if (raw == List.class && arg instanceof JSONArray && generic.getTypeName().contains(OpenApiFile.class.getName())) {
            List<OpenApiFile> files = new ArrayList<>();
            for (Object item : (JSONArray) arg) {
                files.add(file((JSONObject) item));
            }
            return files;
        }
        if (raw == String.class && !(arg instanceof String)) {
            return arg instanceof JSONObject || arg instanceof JSONArray ? JSON.toJSONString(arg) : String.valueOf(arg);
        }
        if ((raw == Object.class || raw == Map.class) && arg instanceof JSONObject) {
            return arg;
        }
        if (raw == Object.class) {
            return arg;
        }
        return JSON.parseObject(JSON.toJSONString(arg), generic);
    }

    private static OpenApiFile file(JSONObject arg) throws Exception {
        OpenApiFile file = new OpenApiFile();
        file.setFileName(arg.getString("fileName"));
        file.setFileData(Files.readAllBytes(new File(arg.getString("path")).toPath()));
        return file;
    }

    /** An instance made with the no-arg constructor, or one whose parameters can be made the same way. */
    private static Object instance(Class<?> type, int depth) throws Exception {
        if (depth > 5) {
            throw new IllegalStateException("cannot make " + type.getName());
        }
        try {
            Constructor<?> plain = type.getDeclaredConstructor();
            plain.setAccessible(true);
            return plain.newInstance();
        } catch (NoSuchMethodException e) {
            for (Constructor<?> constructor : type.getDeclaredConstructors()) {
                Class<?>[] parameters = constructor.getParameterTypes();
                Object[] values = new Object[parameters.length];
                try {
                    for (int i = 0; i < parameters.length; i++) {
                        values[i] = parameters[i] == RequestContext.class ? RequestContext.get() : instance(parameters[i], depth + 1);
                    }
                } catch (Exception cannot) {
                    continue;
                }
                constructor.setAccessible(true);
                return constructor.newInstance(values);
            }
            throw new IllegalStateException("cannot make " + type.getName());
        }
    }

    /** The result as plain JSON values: a DynamicObject prints as its fields. */
    public static Object printable(Object value) {
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).toMap();
        }
        if (value instanceof Map) {
            Map<Object, Object> map = new LinkedHashMap<>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                map.put(entry.getKey(), printable(entry.getValue()));
            }
            return map;
        }
        if (value instanceof Collection) {
            List<Object> list = new ArrayList<>();
            for (Object item : (Collection<?>) value) {
                list.add(printable(item));
            }
            return list;
        }
        if (value != null && value.getClass().isArray() && !(value instanceof byte[])) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < Array.getLength(value); i++) {
                list.add(printable(Array.get(value, i)));
            }
            return list;
        }
        return value;
    }
}
