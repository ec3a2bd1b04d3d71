/*
 * Holds one artifact of an actuation: a title, raw bytes and a MIME type, set once in the
 * constructor and read back through getters. Equality compares the byte contents, not the array
 * references.
 */
package torrotro.reports;

import java.util.Arrays;
import java.util.Objects;

/**
 * A file an actuation produced (a screenshot, a request, a program's output), kept with the run's log.
 */
public class LoggerArtifact {

    private final String artifactsTitle;
    private final byte[] content;
    private final String mimeType;

    public LoggerArtifact(String title, byte[] content, String mimeType) {
        this.artifactsTitle = title;
        this.content = content;
        this.mimeType = mimeType;
    }

    public String getArtifactsTitle() {
        return artifactsTitle;
    }

    public byte[] getContent() {
        return content;
    }

    public String getMimeType() {
        return mimeType;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof LoggerArtifact)) return false;
        LoggerArtifact other = (LoggerArtifact) o;
        return Objects.equals(artifactsTitle, other.artifactsTitle) && Arrays.equals(content, other.content)
                && Objects.equals(mimeType, other.mimeType);
    }

    @Override
    public int hashCode() {
        // Hashes the array's contents with Arrays.hashCode, so the hash agrees with the
        // content-based equals; two artifacts with equal bytes in different arrays hash alike.
        return Objects.hash(artifactsTitle, Arrays.hashCode(content), mimeType);
    }
}
