/*
 * Records the result of comparing two files line by line: the file constructor reads both as
 * Shift_JIS text and stores the two line lists plus the differences found by the incava diff
 * library, while the exception constructor stores only the read failure. The query methods and
 * toString derive their verdict from which of mDiff and mEx is set, so callers can build a Diff
 * from either outcome and then handle it the same way.
 */
package welrevik;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.incava.util.diff.Difference;

/**
 * <p>差分一致チェック結果</p>
 */
public class Diff {
    /**
     * <p>コンストラクタ。</p>
     */
    public Diff() {
    }

    /**
     * <p>コンストラクタ。</p>
     * @param f1 差分チェックするファイル 1
     * @param f2 差分チェックするファイル 2
     * @throws IOException 読み込み失敗
     */
    public Diff(File f1, File f2) throws IOException {
        mLines.add(load(f1));
        mLines.add(load(f2));
        // Lines of f1 go in at index 0 and those of f2 at index 1, and the diff takes them in that
        // order, so getLines(0) and getLines(1) are the two sequences the differences refer to.
        mDiff = new org.incava.util.diff.Diff(mLines.get(0), mLines.get(1)).diff();
    }

    /**
     * <p>コンストラクタ。</p>
     * @param ex 読み込み失敗
     */
    public Diff(IOException ex) {
        mEx = ex;
    }

    /**
     * <p>ファイルを読み込み。</p>
     * @param f ファイル
     * @throws IOException 読み込み失敗
     */
    private ArrayList<String> load(File f) throws IOException {
        ArrayList<String> lines = new ArrayList<>();
        FileInputStream s = null;
        InputStreamReader r = null;
        BufferedReader br = null;
        try {
            s = new FileInputStream(f);
            r = new InputStreamReader(s, "SJIS");
            br = new BufferedReader(r);
            String line = null;
            // readLine drops the line terminators, so files that differ only in CRLF versus LF
            // endings, or in whether the last line ends with a newline, count as equal.
            while ((line = br.readLine()) != null) {
                lines.add(line);
            }
        } finally {
            // Each close failure is logged and swallowed, so an exception from reading still
            // propagates instead of being replaced.
            if (br != null) {
                try {
                    br.close();
                } catch (IOException ex) {
                    Logger.getLogger(Diff.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
            if (r != null) {
                try {
                    r.close();
                } catch (IOException ex) {
                    Logger.getLogger(Diff.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
            if (s != null) {
                try {
                    s.close();
                } catch (IOException ex) {
                    Logger.getLogger(Diff.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        }
        return lines;
    }

    /**
     * <p>行を取得</p>
     *
     * @param i インデックス
     * @return 行
     */
    public ArrayList<String> getLines(int i) {
        // Only the file constructor fills the list; after the other constructors any index throws
        // IndexOutOfBoundsException.
        return mLines.get(i);
    }

    /**
     * <p>差分を取得</p>
     *
     * @return 差分
     */
    public List<Difference> getDiff() {
        return mDiff;
    }

    /**
     * <p>エラーを取得</p>
     *
     * @return エラー
     */
    public IOException getError() {
        return mEx;
    }

    /**
     * <p>一致しているか</p>
     *
     * @return 一致 : true
     */
    public boolean same() {
        // The no-argument constructor leaves both fields null and counts as a match; a read error
        // gives false here and in different(), and true only in error().
        if (mDiff == null) {
            if (mEx == null) {
                return true;
            } else {
                return false;
            }
        } else {
            return mDiff.isEmpty();
        }
    }

    /**
     * <p>一致していないか</p>
     *
     * @return 不一致 : true
     */
    public boolean different() {
        if (mDiff == null) {
            if (mEx == null) {
                return false;
            } else {
                return false;
            }
        } else {
            return !mDiff.isEmpty();
        }
    }

    /**
     * <p>エラーか</p>
     *
     * @return エラー : true
     */
    public boolean error() {
        return mEx != null;
    }

    /**
     * <p>文字列化</p>
     *
     * @return 文字列表現
     */
    @Override
    public String toString() {
        if (mDiff == null) {
            return mEx == null ? "一致" : "エラー";
        } else {
            return mDiff.isEmpty() ? "一致" : "不一致";
        }
    }

    // データ
    private ArrayList<ArrayList<String>> mLines = new ArrayList<>();
    private List<Difference> mDiff = null;
    private IOException mEx = null;
}
