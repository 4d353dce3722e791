/** Stand-in for the platform's kd.bos.exception.BosErrorCode: the platform error codes the code compares and throws. */
package kd.bos.exception;

public final class BosErrorCode {
    private BosErrorCode() {
    }

    public static final ErrorCode methodInvocation = new ErrorCode("bos.methodInvocation", "method invocation failed: {0}");
    public static final ErrorCode downloadFailed = new ErrorCode("bos.downloadFailed", "download failed: {0}");
    public static final ErrorCode fileIsExistFailed = new ErrorCode("bos.fileIsExistFailed", "file existence check failed: {0}");
    public static final ErrorCode bOS = new ErrorCode("bos.bizException", "{0}");
}
