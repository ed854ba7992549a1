package welrevik;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.HashMap;

import org.jdesktop.application.Application;

/**
 * <p>ファイルをキャッシュ。</p>
 */
public class Cacher {
    /**
     * <p>コンストラクタ。</p>
     */
    public Cacher() {
        // Uses the running application's local storage, so an Application instance must already be
        // started before this constructor runs.
        File dir = Application.getInstance().getContext().getLocalStorage().getDirectory();
        mDir = new File(dir, "cache");
        // Clears leftovers from earlier runs; cache file names restart at serial 0, so old files
        // would otherwise be reused.
        FileUtil.deleteAll(mDir);
    }

    /**
     * <p>ファイルをキャッシュする。すでにあればキャッシュから返す。</p>
     *
     * @param pathOrUrl ファイルのパスか URL
     * @return キャッシュファイル
     * @throws IOException キャッシュづくりに失敗
     */
    public File cache(Object pathOrUrl) throws IOException {
        if (pathOrUrl instanceof File) {
            return (File) pathOrUrl;
        } else if (pathOrUrl instanceof URL) {
            URL url = (URL) pathOrUrl;
            File file = mCache.get(url);
            if (file == null) {
                return createFile(url);
            } else {
                // A URL already seen is downloaded again only when the server copy is newer than
                // the cached file, or when the server gives no date.
                return Downloader.download(url, file, false, false);
            }
        } else {
            // Types other than File or URL, including null, give null rather than an exception.
            return null;
        }
    }

    /**
     * <p>キャッシュファイルをつくる。</p>
     *
     * @param url URL
     * @return キャッシュファイル、未対応のプロトコルは null
     * @throws IOException キャッシュづくりに失敗
     */
    private File createFile(URL url) throws IOException {
        // Ten-digit zero-padded serial, e.g. serial 7 gives cache0000000007.txt.
        String path = String.format("cache%010d.txt", mSerial++);
        File file = new File(mDir, path);
        file.deleteOnExit();
        // 未対応のプロトコルは記録せずに null を返す
        if (Downloader.download(url, file, true, false) == null) {
            return null;
        }
        // Recorded only after the download returns, so a thrown IOException leaves no entry for
        // this URL.
        mCache.put(url, file);
        return file;
    }

    // データ
    private HashMap<URL,File> mCache = new HashMap<>();
    private File mDir;
    private int mSerial = 0;
}
