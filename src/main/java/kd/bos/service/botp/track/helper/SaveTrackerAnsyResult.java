/*
 * The outcome of a tracker save run on another database: the exception, or null on success.
 */
package kd.bos.service.botp.track.helper;

class SaveTrackerAnsyResult {
    private Exception exception;

    public Exception getException() {
        return exception;
    }

    public void setException(Exception exception) {
        this.exception = exception;
    }
}
