// Stand-in for the platform: what a lifecycle facade hook answers.
package kd.bos.facade;

public class FacadeResult {
    /** The host reads the code; this stand-in keeps none. */
    public void setCode(int code) {
    }

    /** The host reads whether the hook succeeded; this stand-in keeps none. */
    public void setSuccess(boolean success) {
    }
}
