package stub.apps;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the platform's ai/gai GaiRagService. queryIndexMethod() answers the embedding models the
 * stand-in keeps: the word-overlap method that stub.apps.GaiSKService really searches with, plus each
 * vectorModel that a saved knowledge schema named, as {status, errCode, errMsg, data: [{id, number,
 * name}]}.
 */
public final class GaiRagService {
    private static final String BUILT_IN = "word_overlap";
    private static final List<String> USED = new ArrayList<String>();

    private GaiRagService() {
    }

    static synchronized void clear() {
        USED.clear();
    }

    /** Keeps a model that a schema named. */
    static synchronized void use(String model) {
        if (model != null && !model.trim().isEmpty() && !BUILT_IN.equals(model) && !USED.contains(model)) {
            USED.add(model);
        }
    }

    public static synchronized Map<String, Object> queryIndexMethod() {
        List<Map<String, String>> models = new ArrayList<Map<String, String>>();
        models.add(model(1, BUILT_IN, "Word overlap (cosine of word counts)"));
        for (int i = 0; i < USED.size(); i++) {
            models.add(model(i + 2, USED.get(i), USED.get(i)));
        }
        return Model.ok(models);
    }

    private static Map<String, String> model(int id, String number, String name) {
        Map<String, String> model = new LinkedHashMap<String, String>();
        model.put("id", String.valueOf(id));
        model.put("number", number);
        model.put("name", name);
        return model;
    }
}
