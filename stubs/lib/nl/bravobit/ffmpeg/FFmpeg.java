// Stand-in for the FFmpeg wrapper nl.bravobit:android-ffmpeg, which no registry here serves: it
// hands the command line on to the machine's ffmpeg binary (Debian package ffmpeg) in a background
// thread and reports each output line, then the whole output, on the main thread.
package nl.bravobit.ffmpeg;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Runs the machine's ffmpeg on a new thread per call, posting each callback to the main looper;
 * unlike the library, no bundled binary is used.
 */
public class FFmpeg {

    private static final String BINARY = "/usr/bin/ffmpeg";
    private static FFmpeg instance;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static synchronized FFmpeg getInstance(Context context) {
        if (instance == null) instance = new FFmpeg();
        return instance;
    }

    public boolean isSupported() {
        return new File(BINARY).canExecute();
    }

    public void execute(String[] cmd, ExecuteBinaryResponseHandler handler) {
        mainHandler.post(handler::onStart);
        new Thread(() -> {
            // Unlike the library, two flags are added before the caller's arguments.
            List<String> command = new ArrayList<>(Arrays.asList(BINARY, "-hide_banner", "-nostdin"));
            command.addAll(Arrays.asList(cmd));
            StringBuilder output = new StringBuilder();
            int exit;
            try {
                Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        output.append(line).append('\n');
                        final String progress = line;
                        mainHandler.post(() -> handler.onProgress(progress));
                    }
                }
                exit = process.waitFor();
            } catch (IOException | InterruptedException e) {
                output.append(e);
                exit = -1;
            }
            final boolean success = exit == 0;
            mainHandler.post(() -> {
                if (success) handler.onSuccess(output.toString());
                else handler.onFailure(output.toString());
                handler.onFinish();
            });
        }).start();
    }
}
