/*
 * Both methods rely on mp3agic's scan of the file's frames: one uses it for a duration, the other
 * for the span of audio bytes in each part. heBingMP3 streams the parts in list order into a newly
 * truncated file and stops at the first part that can't be read.
 */
package com.priribex.yuyin.util;

import com.mpatric.mp3agic.InvalidDataException;
import com.mpatric.mp3agic.Mp3File;
import com.mpatric.mp3agic.UnsupportedTagException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

/** Reads an MP3's length from its frames and joins MP3s. */
public class Mp3Utils {

    /** The MP3's length in milliseconds, or 0 when it can't be read. */
    public static long getAudioTime(String path) {
        try {
            return new Mp3File(path).getLengthInMilliseconds();
        } catch (IOException | UnsupportedTagException | InvalidDataException e) {
            return 0;
        }
    }

    /**
     * 合并: writes the parts in order into {@code out}, making its folder. With {@code skipTags}
     * each part gives only its audio frames, so that the result is one stream of MPEG frames.
     */
    public static void heBingMP3(List<String> parts, String out, boolean skipTags) throws IOException {
        File outFile = new File(out);
        // out needs a folder part: for a bare file name getParentFile() is null and this throws.
        outFile.getParentFile().mkdirs();
        try (OutputStream stream = new FileOutputStream(outFile)) {
            for (String part : parts) {
                byte[] data = Files.readAllBytes(Paths.get(part));
                if (!skipTags) {
                    stream.write(data);
                    continue;
                }
                try {
                    Mp3File mp3 = new Mp3File(part);
                    // The end offset is inclusive, hence the +1. Frames at offsets 128 through
                    // 1127 give 1000 bytes, and the tag bytes outside that range are left out.
                    stream.write(data, mp3.getStartOffset(), mp3.getEndOffset() - mp3.getStartOffset() + 1);
                } catch (UnsupportedTagException | InvalidDataException e) {
                    throw new IOException(part, e);
                }
            }
        }
    }
}
