// Stand-in for the FFmpeg wrapper nl.bravobit:android-ffmpeg, which no registry here serves: the
// callbacks of one ffmpeg run, all doing nothing until overridden.
package nl.bravobit.ffmpeg;

public class ExecuteBinaryResponseHandler {

    public void onStart() {
    }

    public void onProgress(String message) {
    }

    public void onSuccess(String message) {
    }

    public void onFailure(String message) {
    }

    public void onFinish() {
    }
}
