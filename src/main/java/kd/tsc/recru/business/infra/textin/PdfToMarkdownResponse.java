/*
 * The Textin pdf_to_markdown reply as fastjson reads it: {"code": 200, "message": "success",
 * "result": {"markdown": "..."}}. Callers read result.markdown; a failed conversion has a code
 * other than 200 and usually no result.
 */
package kd.tsc.recru.business.infra.textin;

import java.io.Serializable;

/**
 * pdf 转 markdown 响应
 */
public class PdfToMarkdownResponse implements Serializable {

    private static final long serialVersionUID = -2675019374655107302L;

    /** 状态码，200 为成功 */
    private Integer code;
    /** 状态说明 */
    private String message;
    /** 解析结果 */
    private Result result;

    public Integer getCode() {
        return code;
    }

    public void setCode(Integer code) {
        this.code = code;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public Result getResult() {
        return result;
    }

    public void setResult(Result result) {
        this.result = result;
    }
}
