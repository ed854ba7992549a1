package welrevik;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

/**
 * <p>Downloader.download のオフライン・強制・更新日時・中断を確かめる。</p>
 */
public class DownloaderTest {
    @BeforeEach
    public void setUp() throws Exception {
        Files.createDirectories(mDir.resolve("web"));
        Files.writeString(mDir.resolve("web/a.txt"), "new").toFile().setLastModified(HOUR * 100);
        mLocal = Files.writeString(mDir.resolve("local.txt"), "old").toFile();
        mServer = HttpFiles.serve(mDir.resolve("web"));
        mUrl = new URL(HttpFiles.url(mServer, "a.txt"));
    }

    @AfterEach
    public void tearDown() {
        mServer.stop(0);
    }

    /** オフラインならローカルファイルをそのまま返す */
    @Test
    public void offLineReturnsLocalFileUntouched() throws Exception {
        assertThat(Downloader.download(mUrl, mLocal, true, true)).isEqualTo(mLocal).hasContent("old");
    }

    /** 強制するか、Web のファイルの方が新しい時だけ取り直す */
    @Test
    public void fetchesWhenForcedOrWebFileIsNewer() throws Exception {
        mLocal.setLastModified(HOUR * 101);
        assertThat(Downloader.download(mUrl, mLocal, false, false)).hasContent("old");
        assertThat(Downloader.download(mUrl, mLocal, true, false)).isEqualTo(mLocal).hasContent("new");

        Files.writeString(mLocal.toPath(), "old");
        mLocal.setLastModified(HOUR * 99);
        assertThat(Downloader.download(mUrl, mLocal, false, false)).hasContent("new");

        // 更新日時が分からない（ftp など）時も取り直す
        mServer.createContext("/nodate", exchange -> {
            exchange.sendResponseHeaders(200, 3);
            exchange.getResponseBody().write("now".getBytes());
            exchange.close();
        });
        assertThat(Downloader.download(new URL(HttpFiles.url(mServer, "nodate")), mLocal, false, false)).hasContent("now");
    }

    /** 中断されると CancelException で終わり、一時ファイルを残さない */
    @Test
    public void cancelLeavesNoTemporaryFile() throws Exception {
        DefaultCancelFlag flag = new DefaultCancelFlag();
        mServer.createContext("/cancel", exchange -> {
            flag.cancel();
            exchange.sendResponseHeaders(200, 3);
            exchange.getResponseBody().write("new".getBytes());
            exchange.close();
        });
        URL url = new URL(HttpFiles.url(mServer, "cancel"));
        assertThatThrownBy(() -> Downloader.download(url, mLocal, true, false, flag)).isInstanceOf(CancelException.class);
        assertThat(mLocal).hasContent("old");
        assertThat(new File(mLocal.getPath() + ".download.tmp")).doesNotExist();
    }

    private static final long HOUR = 3600 * 1000L;

    // データ
    @TempDir
    Path mDir;
    private HttpServer mServer;
    private URL mUrl;
    private File mLocal;
}
