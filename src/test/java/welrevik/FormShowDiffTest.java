package welrevik;

import java.awt.event.KeyEvent;
import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.assertj.swing.core.BasicRobot;
import org.assertj.swing.core.Robot;
import org.assertj.swing.edt.GuiActionRunner;
import org.assertj.swing.fixture.FrameFixture;
import org.assertj.swing.fixture.JTableFixture;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * <p>FormShowDiff の表示と差分間の移動を確かめる。</p>
 */
public class FormShowDiffTest {
    @BeforeEach
    public void setUp() throws Exception {
        mRobot = BasicRobot.robotWithNewAwtHierarchy();
        Diff diff = new Diff(write("base.txt", "一", "b", "c", "d", "e", "f"),
                write("target.txt", "一", "c", "d", "X", "e", "F", "g"));
        // FormWelreVik が不一致の結果をダブルクリックされた時と同じ手順で表示する
        FormShowDiff form = GuiActionRunner.execute(() -> {
            FormShowDiff f = new FormShowDiff();
            f.setDiff(diff);
            f.setVisible(true);
            return f;
        });
        mTable = new FrameFixture(mRobot, form).table();
    }

    @AfterEach
    public void tearDown() {
        mRobot.cleanUp();
    }

    /** 削除・追加・変更の行を、片側だけの行は空欄と並べて表示する */
    @Test
    public void setDiffLinesUpBothFiles() {
        mTable.requireContents(new String[][]{
            {"一", "一"}, {"b", ""}, {"c", "c"}, {"d", "d"}, {"", "X"}, {"e", "e"}, {"f", "F"}, {"", "g"}});
    }

    /** Down と Up で前後の差分のかたまりを選択する */
    @Test
    public void downAndUpSelectBlocks() {
        mTable.pressAndReleaseKeys(KeyEvent.VK_DOWN);
        mTable.requireSelectedRows(1);
        mTable.pressAndReleaseKeys(KeyEvent.VK_DOWN, KeyEvent.VK_DOWN);
        mTable.requireSelectedRows(6, 7);
        mTable.pressAndReleaseKeys(KeyEvent.VK_DOWN);
        mTable.requireSelectedRows(6, 7);
        mTable.pressAndReleaseKeys(KeyEvent.VK_UP);
        mTable.requireSelectedRows(4);
    }

    private File write(String name, String... lines) throws Exception {
        return Files.write(mDir.resolve(name), Arrays.asList(lines), Charset.forName("Shift_JIS")).toFile();
    }

    // データ
    @TempDir
    Path mDir;
    private Robot mRobot;
    private JTableFixture mTable;
}
