package welrevik;

import static org.assertj.core.api.Assertions.assertThat;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * <p>FileUtil のツリーのコピーと削除を確かめる。</p>
 */
public class FileUtilTest {
    /** copyAll はフォルダのツリーを、ファイルとフォルダの更新日時ごとコピーする */
    @Test
    public void copyAllKeepsTreeAndTimes() throws Exception {
        File src = tree(mDir.resolve("src"));
        File dst = mDir.resolve("dst").toFile();
        FileUtil.copyAll(src, dst);
        for (String name : new String[]{"a.txt", "sub/b.txt"}) {
            assertThat(new File(dst, name)).hasSameContentAs(new File(src, name));
        }
        for (String name : new String[]{"", "sub", "a.txt", "sub/b.txt"}) {
            assertThat(new File(dst, name).lastModified()).as(name).isEqualTo(TIME);
        }
    }

    /** deleteAll はフォルダのツリーを消す */
    @Test
    public void deleteAllRemovesTree() throws Exception {
        File src = tree(mDir.resolve("src"));
        FileUtil.deleteAll(src);
        assertThat(src).doesNotExist();
    }

    /**
     * <p>src/a.txt と src/sub/b.txt のツリーを、すべて TIME の日時でつくる。</p>
     */
    private File tree(Path dir) throws Exception {
        Files.createDirectories(dir.resolve("sub"));
        Files.writeString(dir.resolve("a.txt"), "a").toFile().setLastModified(TIME);
        Files.writeString(dir.resolve("sub/b.txt"), "b").toFile().setLastModified(TIME);
        dir.resolve("sub").toFile().setLastModified(TIME);
        dir.toFile().setLastModified(TIME);
        return dir.toFile();
    }

    // 2020-01-02 03:04:05 UTC
    private static final long TIME = 1577934245000L;

    // データ
    @TempDir
    Path mDir;
}
