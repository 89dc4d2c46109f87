/*
 * Pairs a response code with a readable message, and only code 0 counts as success.
 */
package ixtafen.drawboard.IabUtil;

/**
 * 表示应用内支付操作的结果，包括成功/失败以及相应的信息。
 */
public class IabResult {
    int response;
    String message;
    public IabResult(int response, String message) {
        this.response = response;
        // A null, empty or whitespace-only message is replaced by the code's description.
        // Otherwise the description is appended, so "Timeout" becomes "Timeout (response: " plus
        // that description plus ")".
        if (message == null || message.trim().length() == 0) {
            this.message = IabHelper.getResponseDesc(response);
        } else {
            this.message = message + " (response: " + IabHelper.getResponseDesc(response) + ")";
        }
    }
    public String getMessage() {
        return message;
    }
    public boolean isSuccess() {
        return response == 0;
    }
    public boolean isFailure() {
        return !isSuccess();
    }
    @Override
    public String toString() {
        return "IabResult: " + getMessage();
    }
}
