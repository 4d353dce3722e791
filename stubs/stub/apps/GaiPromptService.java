package stub.apps;

import java.util.LinkedHashMap;
import java.util.Map;

import stub.Replies;

/**
 * Stand-in for the platform's ai/gai GaiPromptService (a prompt template run on the model). No model can
 * be had here: syncCall answers with the configured reply (stub.Replies) for the prompt's gai_prompt
 * number (or its id as text), {input} and {param name} filled from the call, in the reply shape
 * {status: true, errCode: "0", errMsg: "", data: {llmValue}}. With no reply configured it answers as a
 * failed call: {status: false, errCode: "ai.gai.noreply", errMsg, data: null}.
 */
public final class GaiPromptService {
    private GaiPromptService() {
    }

    public static Map<String, Object> syncCall(long promptId, String input, Map<String, ?> param) {
        String number = Model.numberOf("gai_prompt", promptId);
        String reply = Replies.next(Model.key(number, promptId));
        if (reply == null) {
            return Model.noReply("gai_prompt", number, promptId);
        }
        Map<String, Object> data = new LinkedHashMap<String, Object>();
        data.put("llmValue", Replies.fill(reply, Model.params(input, param)));
        return Model.ok(data);
    }
}
