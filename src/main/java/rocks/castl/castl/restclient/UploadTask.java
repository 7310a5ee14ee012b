/*
 * Mutable record of one upload: status starts as progress, progress at 0, and response unset until
 * assigned. Only status is volatile, so its writes become visible across threads without locking;
 * progress and response are plain fields.
 */
package rocks.castl.castl.restclient;

import rocks.castl.castl.restclient.response.GenericResponse;

public class UploadTask {
    public volatile Status status = Status.progress;
    public GenericResponse response;
    public double progress = 0;

    public double getProgress() {
        return progress;
    }

    public GenericResponse getResponse() {
        return response;
    }

    public Status getStatus() {
        return status;
    }

    public void setProgress(double progress) {
        this.progress = progress;
    }

    public void setResponse(GenericResponse response) {
        this.response = response;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    public enum Status {
        progress,
        finished,
        error
    }
}
