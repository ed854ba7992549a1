/*
 * Recursively deletes or copies files and directory trees; copies keep each source's last-modified
 * time. copyAll walks directories, creating each target directory and handing single files to
 * copy, which streams the bytes in 8192-byte blocks and then stamps the time.
 */
package welrevik;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * <p>ファイル関連のユーティリティ。</p>
 */
public class FileUtil {
    /**
     * <p>ファイルやディレクトリを再帰的に削除する。</p> 
     *
     * @param file ファイルもしくはディレクトリ
     */
    public static void deleteAll(File file) {
        // ディレクトリは内部のファイルから先に削除
        if (file.isDirectory()) {
            // 一覧を取得できなければ中身は削除しない
            String[] children = file.list();
            // list returns null when the path cannot be listed, so such a directory's contents are
            // left alone and its delete below then returns false if anything remains.
            for (int i = 0; children != null && i < children.length; i++) {
                deleteAll(new File(file, children[i]));
            }
        }
        // ファイルを削除
        file.delete();
    }

    /**
     * <p>ファイルのコピー。</p> 
     *
     * 最終更新日時もコピーする。
     *
     * @param src コピー元ファイル
     * @param dst コピー先ファイル
     * @throws IOException コピーに失敗
     */
    public static void copy(File src, File dst) throws IOException {
        // Anything that is not a regular file, a missing path included, takes the else branch.
        if (src.isFile()) {
            // コピー
            FileInputStream input = null;
            FileOutputStream output = null;
            boolean succeeded = false;
            try {
                input = new FileInputStream(src);
                output = new FileOutputStream(dst);
                byte[] buf = new byte[8192];
                int bytes;
                while ((bytes = input.read(buf)) > 0) {
                    output.write(buf, 0, bytes);
                }
                // Both streams are closed before the timestamp is set, so no later flush can move
                // the destination's time; the second close in the finally block is then a no-op.
                input.close();
                output.close();
                // 最終更新日時のコピー
                copyLastModified(src, dst);
                succeeded = true;
            } finally {
                if (input != null) {
                    try {
                        input.close();
                    } catch (IOException ex) {
                        // IOExceptionが発生しても後始末はする
                    }
                    input = null;
                }
                if (output != null) {
                    try {
                        output.close();
                    } catch (IOException ex) {
                        // IOExceptionが発生しても後始末はする
                    }
                    output = null;
                    // 失敗時はコピー先のファイルを削除する
                    if (!succeeded) {
                        dst.delete();
                    }
                }
            }
        } else {
            // 未対応
            throw new IOException("ディレクトリは copy() ではコピーできません。");
        }
    }

    /**
     * <p>最終更新日時のコピー。</p> 
     *
     * @param src コピー元ファイル
     * @param dst コピー先ファイル
     * @throws IOException コピーに失敗
     */
    public static void copyLastModified(File src, File dst) throws IOException {
        // setLastModified reports failure by returning false, which becomes an IOException.
        if (dst.setLastModified(src.lastModified()) == false) {
            throw new IOException("更新日時のコピーに失敗しました。");
        }
    }

    /**
     * <p>ディレクトリの再帰的なコピー。</p> 
     *
     * または単一のファイルのコピー。最終更新日時もコピーする。
     *
     * @param src コピー元ファイルもしくはディレクトリ
     * @param dst コピー先ファイルもしくはディレクトリ
     * @throws IOException コピーに失敗
     */
    public static void copyAll(File src, File dst) throws IOException {
        // The mkdirs result is ignored; a destination that could not be made surfaces later as an
        // IOException from a child copy or from copyLastModified.
        if (src.isDirectory()) {
            // ディレクトリ作成
            dst.mkdirs();
            // 内部のファイルをすべてコピー
            String[] files = src.list();
            // Unlike deleteAll, an unlistable source directory fails the whole copy rather than
            // being skipped.
            if (files == null) {
                throw new IOException("ディレクトリの一覧を取得できません。");
            }
            for (int i = 0; i < files.length; i++) {
                copyAll(new File(src, files[i]), new File(dst, files[i]));
            }
            // 最終更新日時のコピー（内部の書き込みで変わるので最後に）
            copyLastModified(src, dst);
        } else {
            // コピー
            copy(src, dst);
        }
    }
}
