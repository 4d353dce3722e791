package kd.tsc.recru.business.infra.logging;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.alibaba.fastjson.JSONObject;

import java.util.List;

import kd.tsc.recru.business.infra.logging.masker.JsonMasker;
import kd.tsc.recru.business.infra.logging.masker.TextMasker;
import kd.tsc.recru.business.infra.util.DesensitizeDataUtils;

import org.junit.jupiter.api.Test;

import stub.RequestRun;

class MaskingJobsTest {
    @Test
    void maskLogs() {
        List<JSONObject> out = RequestRun.run("masking-log");
        assertEquals("{\"user\":{\"mobilePhone\":\"138****5678\",\"Email\":\"z***@abc.com\",\"pwd\":\"****\"},"
                + "\"accessToken\":\"a***\",\"contacts\":[{\"phone\":\"139****1111\"}],\"age\":30,\"name\":\"张三\"}",
                out.get(0).getString("result"));
        assertNull(out.get(1).get("result"));
        assertEquals("call 138****5678 or +86139****1111, mail z***@abc.com", out.get(2).getString("result"));
        assertEquals("{\"expectedSalary\":\"2***\",\"title\":\"engineer\"}", out.get(4).getString("result"));
        assertEquals("[{\"email\":\"l***@abc.com\"}]", out.get(5).getString("result"));
        assertEquals("QFilter[phone = 138****5678]", out.get(6).getString("result"));
    }

    @Test
    void maskingRules() {
        // the first matching alias group decides: a key with both phone and email words is masked as a phone
        assertEquals("{\"phoneEmail\":\"zha*********.com\"}", JsonMasker.tryMask("{\"phoneEmail\":\"zhangsan@abc.com\"}"));
        // numbers under a sensitive key and one-character values
        assertEquals("{\"phone\":13812345678,\"token\":\"*\"}", JsonMasker.tryMask("{\"phone\":13812345678,\"token\":\"x\"}"));
        assertEquals("", JsonMasker.tryMask(""));
        assertNull(TextMasker.mask(null));
        // blank registrations are ignored, so ordinary keys stay visible
        SensitiveFieldRegistry.register("   ");
        SensitiveFieldRegistry.register(null);
        assertEquals("{\"title\":\"x\"}", JsonMasker.tryMask("{\"title\":\"x\"}"));
        // a bare number is text to maskLog, not JSON
        assertEquals("138****5678", DesensitizeDataUtils.maskLog("13812345678"));
        assertEquals("[{bad json 138****5678", DesensitizeDataUtils.maskLog("[{bad json 13812345678"));
    }
}
