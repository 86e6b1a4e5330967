// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.cache;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Temporary files in a folder under the system temp dir. Each file gets an id; its URL
 * {@code tempfile/download.do?configKey=tempfile&id=<id>} (relative, callers put the context path
 * in front) reads it back. The lifetime in seconds is accepted and not enforced.
 */
public class TempFileCache {
    public static final String CONFIG_KEY = "tempfile";
    private static Path folder;

    public TempFileCache() {
    }

    /** zips the files behind the URLs (each under its own file name) into a new temp file. */
    public String compress(String zipName, String[] urls, int lifetime) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes, StandardCharsets.UTF_8)) {
            for (String url : urls) {
                String id = idOf(url);
                zip.putNextEntry(new ZipEntry(trimSlash(fileName(id))));
                zip.write(Files.readAllBytes(dataFile(id)));
                zip.closeEntry();
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return saveAsUrl(zipName, bytes.toByteArray(), lifetime);
    }

    public InputStream getInputStream(String url) {
        String id = idOf(url);
        return id == null ? null : open(id);
    }

    public void remove(String url) {
        String id = idOf(url);
        if (id != null) {
            try {
                Files.deleteIfExists(dataFile(id));
                Files.deleteIfExists(nameFile(id));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }

    /** saveAsUrl(file name, byte[] or InputStream, lifetime in seconds). */
    public String saveAsUrl(String fileName, Object content, int lifetime) {
        // The lifetime is never read in this stub, so a file stays until remove deletes it. The
        // host's temp file cache drops the file once that many seconds have passed.
        String id = "tempfile-" + UUID.randomUUID();
        try {
            byte[] data = content instanceof InputStream ? ((InputStream) content).readAllBytes() : (byte[]) content;
            Files.write(dataFile(id), data);
            Files.write(nameFile(id), String.valueOf(fileName).getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return "tempfile/download.do?configKey=" + CONFIG_KEY + "&id=" + id;
    }

    /** The id named in a temp file URL (full or relative), or null when the URL names none. */
    protected static String idOf(String url) {
        if (url == null) {
            return null;
        }
        int at = url.indexOf("id=tempfile-");
        if (at < 0 || (at > 0 && url.charAt(at - 1) != '?' && url.charAt(at - 1) != '&')) {
            return null;
        }
        String id = url.substring(at + 3);
        int end = id.indexOf('&');
        return end < 0 ? id : id.substring(0, end);
    }

    /** The stored file, or null when the id is unknown. */
    protected static InputStream open(String id) {
        try {
            Path file = dataFile(id);
            return Files.exists(file) ? new ByteArrayInputStream(Files.readAllBytes(file)) : null;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    protected static String fileName(String id) {
        try {
            Path file = nameFile(id);
            return Files.exists(file) ? new String(Files.readAllBytes(file), StandardCharsets.UTF_8) : null;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static String trimSlash(String name) {
        return name.startsWith("/") ? name.substring(1) : name;
    }

    private static Path dataFile(String id) {
        return folder().resolve(Paths.get(id).getFileName().toString());
    }

    private static Path nameFile(String id) {
        return folder().resolve(Paths.get(id).getFileName() + ".name");
    }

    private static synchronized Path folder() {
        if (folder == null) {
            try {
                folder = Files.createTempDirectory("chatbi-tempfile");
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return folder;
    }
}
