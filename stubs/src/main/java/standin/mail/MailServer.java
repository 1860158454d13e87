// Stand-in for the mail server the program sends its mail through: no mail server runs here, so
// each message is written to a file of its own in the given folder.
package standin.mail;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.UUID;

public class MailServer {

    private final File folder;

    public MailServer(File folder) {
        this.folder = folder;
    }

    /**
     * Writes the message as "To:", "Subject:", a blank line and the body, to a new .eml file.
     */
    public void send(String to, String subject, String body) {
        try {
            Files.createDirectories(folder.toPath());
            Files.writeString(new File(folder, System.currentTimeMillis() + "-" + UUID.randomUUID() + ".eml").toPath(),
                    "To: " + to + "\nSubject: " + subject + "\n\n" + body + "\n", StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot send mail to " + to, e);
        }
    }
}
