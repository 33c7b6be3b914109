// Stand-in for the platform: what a lifecycle facade hook answers.
package kd.bos.facade;

public class FacadeResult {
    private int code;
    private boolean success;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }
}
