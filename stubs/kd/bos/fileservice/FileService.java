// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.fileservice;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import kd.bos.cache.CacheFactory;

/**
 * The attachment file service: files kept under a folder of the system temp dir by their path
 * (e.g. /tenant/account/app/name). A download URL ".../download.do?path=<path>" and a temp file
 * URL are read as well.
 */
public class FileService {
    /**
     * Files live in a folder made under this JVM's temp dir on first use, so they last only as
     * long as that folder does, unlike the platform's attachment service, which keeps them on its
     * file server.
     */
    private static Path root;

    public FileService() {
    }

    public void download(String url, java.io.ByteArrayOutputStream out, Object options) {
        try (InputStream in = getInputStream(url)) {
            if (in == null) {
                throw new IllegalArgumentException("no such file: " + url);
            }
            in.transferTo(out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public java.io.InputStream getInputStream(String url) {
        if (url == null) {
            return null;
        }
        if (url.contains("id=tempfile-")) {
            return CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(url);
        }
        try {
            Path file = file(pathOf(url));
            return Files.isRegularFile(file) ? new ByteArrayInputStream(Files.readAllBytes(file)) : null;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Stores the item under its path (a free name next to it when asked and the path is taken); returns the path. */
    public String upload(FileItem item) {
        String path = item.getPath();
        try {
            Path file = file(path);
            if (item.isCreateNewFileWhenExists()) {
                String base = path;
                for (int n = 1; Files.exists(file); n++) {
                    int dot = base.lastIndexOf('.');
                    path = dot > base.lastIndexOf('/') ? base.substring(0, dot) + "(" + n + ")" + base.substring(dot) : base + "(" + n + ")";
                    file = file(path);
                }
            }
            Files.createDirectories(file.getParent());
            try (InputStream in = item.getInputStream()) {
                Files.write(file, in.readAllBytes());
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return path;
    }

    /** The file path named by a download URL, or the text itself when it is already a path. */
    public static String pathOf(String url) {
        int at = url.indexOf("download.do?path=");
        if (at < 0) {
            return url;
        }
        String path = url.substring(at + "download.do?path=".length());
        int end = path.indexOf('&');
        return URLDecoder.decode(end < 0 ? path : path.substring(0, end), StandardCharsets.UTF_8);
    }

    private static Path file(String path) throws IOException {
        return root().resolve(path.replace('\\', '/').replaceAll("^/+", ""));
    }

    private static synchronized Path root() throws IOException {
        if (root == null) {
            root = Files.createTempDirectory("chatbi-files");
        }
        return root;
    }
}
