// Stand-in for the amrconvert library, which no registry serves: converts a voice file to MP3 by
// handing on to served tools. SILK goes to silk-wasm (silk/decode.js, run by Node from the project
// folder) and its PCM to ffmpeg; anything else (AMR) goes to ffmpeg as it is. Every MP3 is
// written at 24000 Hz, so that MP3s merged together stay one stream.
package com.weicheng.amrconvert;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class AmrConvertUtils {

    /** Writes {@code dst} as MP3 from {@code src}; true only when {@code dst} was written. */
    public static boolean amr2Mp3(Context context, String src, String dst) {
        File out = new File(dst);
        out.getParentFile().mkdirs();
        out.delete();
        try {
            byte[] head = new byte[10];
            try (InputStream in = new FileInputStream(src)) {
                in.read(head);
            }
            String magic = new String(head, StandardCharsets.ISO_8859_1);
            if (!magic.startsWith("#!SILK_V3") && !magic.startsWith("\2#!SILK_V3")) {
                return run("ffmpeg", "-nostdin", "-i", src, "-ar", "24000", dst) && out.exists();
            }
            File pcm = File.createTempFile("silk", ".pcm");
            try {
                return run("node", "stubs/silk/decode.js", src, pcm.getPath())
                        && run("ffmpeg", "-nostdin", "-f", "s16le", "-ar", "24000", "-ac", "1", "-i", pcm.getPath(), dst)
                        && out.exists();
            } finally {
                pcm.delete();
            }
        } catch (IOException | InterruptedException e) {
            return false;
        }
    }

    private static boolean run(String... command) throws IOException, InterruptedException {
        Process process = new ProcessBuilder(command).redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        return process.waitFor() == 0;
    }
}
