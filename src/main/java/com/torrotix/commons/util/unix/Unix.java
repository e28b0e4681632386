package com.torrotix.commons.util.unix;

import com.torrotix.commons.util.IO;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.NotLinkException;

/**
 * Unix file system calls: chmod runs the system's chmod command.
 */
public class Unix {

    /**
     * @return true on a system with '/' separators, where chmod and symbolic links exist
     */
    public boolean isUnix() {
        return File.separatorChar == '/';
    }

    /**
     * @param symbolicMode a chmod mode such as "go-wrx" or "755"
     */
    public void chmod(File file, String symbolicMode) throws IOException, InterruptedException {
        // Each argument is passed on its own, with no shell, so the mode and the path are not
        // interpreted by a shell.
        Process process = new ProcessBuilder("chmod", symbolicMode, file.getPath())
                .redirectErrorStream(true).start();
        // The output is read before waitFor, so chmod cannot block on a full pipe.
        String output = IO.readText(process.getInputStream(), "UTF-8");
        if (process.waitFor() != 0) {
            throw new IOException("chmod " + symbolicMode + " " + file + " failed: " + output.trim());
        }
    }

    /**
     * @return the target stored in the link, or null when the path is not a symbolic link
     */
    public String readlink(File file) throws IOException {
        // The target is returned as stored and may be relative. Errors other than "not a link",
        // such as a missing file, propagate.
        try {
            return Files.readSymbolicLink(file.toPath()).toString();
        }
        catch (NotLinkException e) {
            return null;
        }
    }
}
