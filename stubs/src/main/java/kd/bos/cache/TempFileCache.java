// Stand-in for the Cosmic platform's temp-file cache: files under a temp folder, each reached by the download URL it was saved under.
package kd.bos.cache;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * A URL is "tempfile/download.do?id=&lt;id&gt;/&lt;name&gt;"; the file lives at &lt;temp folder&gt;/&lt;id&gt;/&lt;name&gt;.
 * The timeout is the platform's time to keep the file; files here live as long as the temp folder.
 */
public class TempFileCache {

    private static final String PREFIX = "tempfile/download.do?id=";
    private final Path root;

    TempFileCache() {
        try {
            root = Files.createTempDirectory("eb-tempfile");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public String saveAsUrl(String name, InputStream in, int timeout) {
        Path file = newFile(name);
        try {
            Files.copy(in, file);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return url(file);
    }

    /** One zip of the files of these URLs, each under its own name. */
    public String compress(String zipName, String[] urls, int timeout) {
        Path zip = newFile(zipName);
        try (OutputStream out = Files.newOutputStream(zip); ZipOutputStream zipOut = new ZipOutputStream(out)) {
            for (String url : urls) {
                Path file = path(url);
                zipOut.putNextEntry(new ZipEntry(file.getFileName().toString()));
                Files.copy(file, zipOut);
                zipOut.closeEntry();
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return url(zip);
    }

    public InputStream getInputStream(String url) {
        try {
            return Files.newInputStream(path(url));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** A new file of that name in a folder of its own. */
    private Path newFile(String name) {
        Path file = root.resolve(UUID.randomUUID().toString()).resolve(name);
        try {
            Files.createDirectories(file.getParent());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return file;
    }

    private String url(Path file) {
        return PREFIX + root.relativize(file).toString().replace('\\', '/');
    }

    private Path path(String url) {
        return root.resolve(Paths.get(url.substring(url.indexOf(PREFIX) + PREFIX.length())));
    }
}
