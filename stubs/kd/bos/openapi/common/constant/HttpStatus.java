/** Stand-in for the platform's kd.bos.openapi.common.constant.HttpStatus: HTTP status codes the code compares. */
package kd.bos.openapi.common.constant;

public enum HttpStatus {
    OK(200);

    private final int statusCode;

    HttpStatus(int statusCode) {
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
