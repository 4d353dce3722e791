/** Stand-in for the platform's kd.bos.form.gpt.IGPTAction: an action the GPT platform invokes with its parameters. */
package kd.bos.form.gpt;

import java.util.Map;

public interface IGPTAction {
    Map<String, String> invokeAction(String action, Map<String, String> params);
}
