/*
 * Brings a local file up to date with a file on an HTTP or FTP server. Unless offline or forced,
 * the server's Last-Modified time is compared with the local file's, and a local file that is not
 * older is returned without reading the body. Otherwise the body streams into a .download.tmp
 * sibling, the old local file is renamed to a .download.bak sibling, the temporary file takes the
 * local name, and the backup is deleted; a failed swap renames the backup back.
 */
package welrevik;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

import sun.net.www.protocol.ftp.FtpURLConnection;

/**
 * <p>ダウンローダ。</p>
 */
public class Downloader {
    /**
     * <p>ファイルをダウンロード。</p>
     *
     * @param urlWeb ダウンロードする Web ファイルの URL
     * @param fileLocal ローカルのファイル
     * @param force 強制ダウンロード
     * @param offLine オフライン
     * @return 成功時 : 最新のローカルファイル
     * @throws IOException 失敗時
     */
    public static File download(URL urlWeb, File fileLocal, boolean force, boolean offLine) throws IOException {
        // The flag passed is null, which checkCancelFlag ignores, so no CancelException can arise
        // and the catch only satisfies the checked signature.
        try {
            return download(urlWeb, fileLocal, force, offLine, null);
        } catch (CancelException ex) {
            return null;
        }
    }

    /**
     * <p>ファイルをダウンロード。</p>
     *
     * @param urlWeb ダウンロードする Web ファイルの URL
     * @param fileLocal ローカルのファイル
     * @param force 強制ダウンロード
     * @param offLine オフライン
     * @param cancelFlag 中断フラグ
     * @return 成功時 : 最新のローカルファイル
     * @throws java.io.IOException 失敗時
     * @throws CancelException 中断
     */
    public static File download(URL urlWeb, File fileLocal, boolean force, boolean offLine, CancelFlag cancelFlag) throws IOException, CancelException {
        //////////////////////////////////////////////////////////////////////////
        // 準備
        //////////////////////////////////////////////////////////////////////////

        CancelFlagUtil.checkCancelFlag(cancelFlag);

        // オフライン
        if (offLine) {
            // The local file is returned as is, whether or not it exists.
            return fileLocal;
        }

        // 接続
        URLConnection con = null;
        FtpURLConnection ftp = null;
        HttpURLConnection http = null;

        try {
            // 接続
            // con = FTP 時は FtpURLConnection、HTTP 時は HttpURLConnection
            con = urlWeb.openConnection();
            // HTTPS connections are HttpURLConnection subclasses and take the HTTP branch; other
            // protocols such as file: give null so the caller can tell the URL is unsupported.
            if (con instanceof FtpURLConnection) {
                // FTP 接続
                ftp = (FtpURLConnection) con;
            } else if (con instanceof HttpURLConnection) {
                // HTTP 接続
                http = (HttpURLConnection) con;
            } else {
                // 未対応
                return null;
            }
            // 接続を確立
            if (http != null) {
                http.setRequestMethod("GET");
                http.setInstanceFollowRedirects(true);
                http.connect();
            }

            //////////////////////////////////////////////////////////////////////////
            // Web のファイルがローカルで更新されているか
            //////////////////////////////////////////////////////////////////////////

            // Web のファイルの更新日時とローカルのファイルの更新日時を取得
            // 強制の場合はスキップ
            if (!force) {
                // Last-Modified の無いサーバ(FTP など)は 0 になり、新旧が分からないので取り直す
                long dateWeb = con.getLastModified();
                // A missing local file reports 0, so any nonzero server date downloads; e.g.
                // dateWeb 5000 and dateLocal 6000 keep the local file.
                long dateLocal = fileLocal.lastModified();
                // Web 上のファイルがローカルのファイルより新しくなければ
                // ローカルのファイルをそのまま返す
                if (dateWeb != 0 && dateWeb <= dateLocal) {
                    return fileLocal;
                }
            }

            //////////////////////////////////////////////////////////////////////////
            // ダウンロード : web --> local.tmp
            //////////////////////////////////////////////////////////////////////////

            // 必要ならディレクトリ作成
            File dir = fileLocal.getParentFile();
            // fileLocal needs a parent path, since getParentFile returns null for a bare name; if
            // mkdirs fails, opening the output stream below raises an IOException.
            dir.mkdirs();

            // Web → local.tmp へコピー
            File fileTmp = new File(fileLocal.getPath() + ".download.tmp");
            InputStream in = null;
            FileOutputStream out = null;
            boolean thrown = false;
            try {
                in = con.getInputStream();
                out = new FileOutputStream(fileTmp, false);
                byte[] buf = new byte[8192];
                while(true) {
                    // Polling before each read means a cancel takes effect once the current
                    // 8192-byte read finishes, however long that read blocks.
                    CancelFlagUtil.checkCancelFlag(cancelFlag);
                    int readSize = in.read(buf);
                    if(readSize <= 0) {
                        break;
                    }
                    out.write(buf, 0, readSize);
                }
                // A cancel arriving during the final read still discards the download instead of
                // letting it replace the local file.
                CancelFlagUtil.checkCancelFlag(cancelFlag);
            } catch(IOException ex) {
                // IOExceptionが発生しても後始末はする
                thrown = true;
                throw ex;
            } catch(CancelException ex) {
                // 中断時も後始末はする
                thrown = true;
                throw ex;
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException ex) {
                        // IOExceptionが発生しても後始末はする
                    }
                    in = null;
                }
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException ex) {
                        // IOExceptionが発生しても後始末はする
                    }
                    out = null;
                }
                //キャンセルまたは失敗時は一時ファイルを削除する
                if (thrown) {
                    // Deletion comes after both streams are closed, since an open file may not be
                    // deletable; on success the temporary file is kept for the rename below.
                    fileTmp.delete();
                }
            }

            //////////////////////////////////////////////////////////////////////////
            // local を退避 : local --> local.bak
            //////////////////////////////////////////////////////////////////////////

            File fileBak = new File(fileLocal.getPath() + ".download.bak");
            // 削除できなければ別名にしてリトライする
            {
                final int TRIAL_COUNT = 10;
                // File.delete reports a missing or undeletable file by returning false, which
                // still ends the loop; only a SecurityException moves on to a numbered name such
                // as .download.bak1.
                for(int i=1; i<=TRIAL_COUNT; i++) {
                    try {
                        fileBak.delete();
                        break;
                    } catch(SecurityException ex) {
                        if(i == TRIAL_COUNT-1) {
                            throw ex;
                        }
                        fileBak = new File(fileLocal.getPath() + ".download.bak" + Integer.toString(i));
                    }
                }
            }
            // local --> local.bak へ変換
            // local.tmp --> local へ変換
            try {
                // The boolean result is ignored: on a first download there is no local file, the
                // rename returns false, and the swap continues with no backup.
                fileLocal.renameTo(fileBak);
            } catch (SecurityException ex) {
                // 失敗
                // 変換できなくても後始末はする
                // fileLocal は生きている
                try {
                    fileTmp.delete();
                } catch (Exception ex2) {
                    // 変換できなくても後始末はする
                }
                // 終了
                throw ex;
            }
            // local.tmp --> local へ変換
            try {
                // renameTo signals failure by returning false, so it is turned into an IOException
                // to share the restore path with a SecurityException.
                if (!fileTmp.renameTo(fileLocal)) {
                    throw new IOException("ダウンロードしたファイルを置き換えられません。");
                }
            } catch (SecurityException | IOException ex) {
                // 失敗
                // local は存在しない→local.bak を戻す
                try {
                    // When no backup was made this rename just returns false.
                    fileBak.renameTo(fileLocal);
                } catch (Exception ex2) {
                    // 変換できなくても後始末はする
                }
                // 終了
                throw ex;
            }
            // local.bak を削除
            try {
                fileBak.delete();
            } catch (SecurityException ex) {
                // 削除できなくても続行
            }
        } finally {
            // This also runs after the early return for a file that is not newer, so that
            // connection is released too.
            if (http != null) {
                http.disconnect();
            }
            if (ftp != null) {
                ftp.close();
            }
        }
        return fileLocal;
    }
}
