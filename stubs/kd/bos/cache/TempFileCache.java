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
    public String compress(String a0, String[] a1, int a2) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes, StandardCharsets.UTF_8)) {
            for (String url : a1) {
                String id = idOf(url);
                zip.putNextEntry(new ZipEntry(trimSlash(fileName(id))));
                zip.write(Files.readAllBytes(dataFile(id)));
                zip.closeEntry();
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return saveAsUrl(a0, bytes.toByteArray(), a2);
    }

    public InputStream getInputStream(String a0) {
        String id = idOf(a0);
        return id == null ? null : open(id);
    }

    public void remove(String a0) {
        String id = idOf(a0);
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
    public String saveAsUrl(String a0, Object a1, int a2) {
        String id = "tempfile-" + UUID.randomUUID();
        try {
            byte[] data = a1 instanceof InputStream ? ((InputStream) a1).readAllBytes() : (byte[]) a1;
            Files.write(dataFile(id), data);
            Files.write(nameFile(id), String.valueOf(a0).getBytes(StandardCharsets.UTF_8));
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
