package welrevik;

import static org.assertj.core.api.Assertions.assertThat;

import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.event.KeyEvent;
import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.text.JTextComponent;

import org.assertj.swing.core.BasicRobot;
import org.assertj.swing.core.matcher.JButtonMatcher;
import org.assertj.swing.core.Robot;
import org.assertj.swing.data.TableCell;
import org.assertj.swing.edt.GuiActionRunner;
import org.assertj.swing.finder.WindowFinder;
import org.assertj.swing.fixture.FrameFixture;
import org.assertj.swing.fixture.JButtonFixture;
import org.assertj.swing.fixture.JTableFixture;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.mockftpserver.fake.FakeFtpServer;
import org.mockftpserver.fake.UserAccount;
import org.mockftpserver.fake.filesystem.FileEntry;
import org.mockftpserver.fake.filesystem.UnixFakeFileSystem;

import com.sun.net.httpserver.HttpServer;

/**
 * <p>FormWelreVik の操作を、プログラムが組み立てる通りに確かめる。</p>
 */
public class FormWelreVikTest {
    @BeforeEach
    public void setUp() {
        mRobot = BasicRobot.robotWithNewAwtHierarchy();
    }

    @AfterEach
    public void tearDown() {
        mRobot.cleanUp();
        if (mHttp != null) {
            mHttp.stop(0);
        }
        if (mFtp != null) {
            mFtp.stop();
        }
    }

    /** 起動すると WelreVik ウィンドウが空行 1 行で開く */
    @Test
    public void startShowsWindowWithOneBlankRow() {
        WelreVikApp.main(new String[0]);
        FrameFixture window = WindowFinder.findFrame(FormWelreVik.class).using(mRobot);
        window.requireTitle("WelreVik");
        window.table().requireRowCount(1);
        assertThat(window.table().target().getValueAt(0, FormWelreVik.COL_TARGET)).isNull();
    }

    /** 参照で選んだファイルが基準になり、比較対象のファイルは断られる */
    @Test
    public void browseSetsBaseAndRefusesATarget() throws Exception {
        File base = write("base.txt", "a").toFile();
        File target = write("target.txt", "a").toFile();
        FrameFixture window = open();
        type(window, target.getPath());

        window.button(JButtonMatcher.withText("参照")).click();
        press(window.fileChooser().setCurrentDirectory(mDir.toFile()).selectFile(base).approveButton());
        window.textBox().requireText(base.getPath());

        window.button(JButtonMatcher.withText("参照")).click();
        press(window.fileChooser().setCurrentDirectory(mDir.toFile()).selectFile(target).approveButton());
        press(window.optionPane().requireErrorMessage().requireMessage("既にターゲットとして指定されています").okButton());
        window.textBox().requireText(base.getPath());
    }

    /** 基準ファイル欄に落としたファイルや文字列が基準になり、欄の文字列は元のハンドラで取り出せる */
    @Test
    public void baseFieldTakesDropsAndGivesItsText() throws Exception {
        File base = write("base.txt", "a").toFile();
        FrameFixture window = open();
        JTextComponent field = window.textBox().target();

        drop(field, new FileList(Arrays.asList(base)));
        window.textBox().requireText(base.getPath());
        drop(field, new StringSelection(" http://127.0.0.1/base.txt "));
        window.textBox().requireText("http://127.0.0.1/base.txt");

        Transferable out = GuiActionRunner.execute(() -> {
            field.selectAll();
            return ((FormWelreVik.TextBaseTransferHandler) field.getTransferHandler()).createTransferable(field);
        });
        assertThat(out.getTransferData(DataFlavor.stringFlavor)).isEqualTo("http://127.0.0.1/base.txt");
    }

    /** 入力した比較対象は File か URL に変わり、無効なものや重複は消え、最後は常に空行 */
    @Test
    public void typedTargetsAreKeptOrDropped() throws Exception {
        FrameFixture window = open();
        JTableFixture table = window.table();
        String path = mDir.resolve("a.txt").toString();
        window.textBox().enterText(mDir.resolve("base.txt").toString());

        table.enterValue(TableCell.row(0).column(FormWelreVik.COL_TARGET), path);
        type(window, "ttp://127.0.0.1/b.txt");
        type(window, "tp://127.0.0.1/c.txt");
        for (String dropped : new String[]{"relative/a.txt", "file:/tmp/a.txt", "  ", path,
                "http://127.0.0.1/b.txt", mDir.resolve("base.txt").toString()}) {
            type(window, dropped);
        }
        assertThat(targets(table)).containsExactly(new File(path),
                new URL("http://127.0.0.1/b.txt"), new URL("http://127.0.0.1/c.txt"), null);

        // 空行で打った無効な値を Enter で確定すると、行は消えて空行が選ばれる
        List<Throwable> thrown = new ArrayList<>();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> thrown.add(e));
        table.selectCell(TableCell.row(3).column(FormWelreVik.COL_TARGET)).pressAndReleaseKeys(KeyEvent.VK_A, KeyEvent.VK_ENTER);
        Thread.setDefaultUncaughtExceptionHandler(null);
        assertThat(thrown).isEmpty();
        table.requireRowCount(4).requireSelectedRows(3);
    }

    /** 落としたファイル・文字列とクリップボードで追加し、Delete で消すが空行は残る */
    @Test
    public void targetsAreAddedByDropAndClipboardAndRemovedByDelete() throws Exception {
        File a = mDir.resolve("a.txt").toFile();
        File b = mDir.resolve("b.txt").toFile();
        FrameFixture window = open();
        JTableFixture table = window.table();

        drop(table.target(), new FileList(Arrays.asList(a, b)));
        drop(table.target(), new StringSelection("http://127.0.0.1/c.txt"));
        clipboard("http://127.0.0.1/d.txt");
        window.button(JButtonMatcher.withText("クリップボードから追加")).click();
        table.requireSelectedRows(3);
        clipboard(mDir.resolve("e.txt").toString());
        table.pressKey(KeyEvent.VK_CONTROL).pressAndReleaseKeys(KeyEvent.VK_V).releaseKey(KeyEvent.VK_CONTROL);
        assertThat(targets(table)).containsExactly(a, b, new URL("http://127.0.0.1/c.txt"),
                new URL("http://127.0.0.1/d.txt"), mDir.resolve("e.txt").toFile(), null);

        table.selectRows(1, 2);
        table.pressAndReleaseKeys(KeyEvent.VK_DELETE);
        table.selectRows(2, 3);
        table.pressAndReleaseKeys(KeyEvent.VK_DELETE);
        assertThat(targets(table)).containsExactly(a, new URL("http://127.0.0.1/d.txt"), null);
    }

    /** ローカル・http・ftp の比較対象に 一致・不一致・エラー が付く */
    @Test
    public void compareMarksEachRow() throws Exception {
        Path base = write("base.txt", "一", "二");
        write("same.txt", "一", "二");
        write("other.txt", "一", "三");
        mHttp = HttpFiles.serve(mDir);
        mFtp = serveFtp("/same.txt", Files.readAllBytes(base));
        FrameFixture window = open();
        window.textBox().enterText(base.toString());
        type(window, mDir.resolve("same.txt").toString());
        type(window, HttpFiles.url(mHttp, "other.txt"));
        type(window, "ftp://welrevik:welrevik@127.0.0.1:" + mFtp.getServerControlPort() + "/same.txt");
        type(window, HttpFiles.url(mHttp, "missing.txt"));

        window.button(JButtonMatcher.withText("比較")).click();
        press(window.optionPane().requireWarningMessage()
                .requireMessage("一部一致しませんでした！　比較結果をダブルクリックすると相違点が表示されます。").okButton());
        assertThat(results(window.table())).containsExactly("一致", "不一致", "一致", "エラー", "");
    }

    /** 全て一致すればそう告げ、基準ファイルの誤りはそれぞれのメッセージになる */
    @Test
    public void compareReportsAllSameAndBaseErrors() throws Exception {
        Path base = write("base.txt", "一");
        write("same.txt", "一");
        mHttp = HttpFiles.serve(mDir);
        FrameFixture window = open();
        type(window, HttpFiles.url(mHttp, "same.txt"));

        window.textBox().enterText(base.toString());
        window.button(JButtonMatcher.withText("比較")).click();
        press(window.optionPane().requireInformationMessage().requireMessage("全て一致しました！").okButton());
        assertThat(results(window.table())).containsExactly("一致", "");

        for (String wrong : new String[]{"", "base.txt"}) {
            setBase(window, wrong);
            window.button(JButtonMatcher.withText("比較")).click();
            press(window.optionPane().requireErrorMessage().requireMessage("基準ファイルが正しく指定されていません！").okButton());
        }
        setBase(window, HttpFiles.url(mHttp, "missing.txt"));
        window.button(JButtonMatcher.withText("比較")).click();
        press(window.optionPane().requireErrorMessage().requireMessage("基準ファイルが見つかりません！").okButton());
    }

    /** 比較結果のダブルクリックで、エラー内容・一致・相違点の画面を表示する */
    @Test
    public void doubleClickShowsResult() throws Exception {
        Path base = write("base.txt", "一", "二");
        write("same.txt", "一", "二");
        write("other.txt", "一", "三");
        FrameFixture window = open();
        window.textBox().enterText(base.toString());
        type(window, mDir.resolve("missing.txt").toString());
        type(window, mDir.resolve("same.txt").toString());
        type(window, mDir.resolve("other.txt").toString());
        window.button(JButtonMatcher.withText("比較")).click();
        press(window.optionPane().okButton());
        JTableFixture table = window.table();

        table.cell(TableCell.row(0).column(FormWelreVik.COL_RESULT)).doubleClick();
        press(window.optionPane().requireErrorMessage().requireMessage(
                Pattern.compile("エラーの内容: java\\.io\\.FileNotFoundException: .*missing\\.txt.*")).okButton());
        table.cell(TableCell.row(1).column(FormWelreVik.COL_RESULT)).doubleClick();
        press(window.optionPane().requireInformationMessage().requireMessage("一致しています").okButton());
        table.cell(TableCell.row(2).column(FormWelreVik.COL_RESULT)).doubleClick();
        FrameFixture diff = WindowFinder.findFrame(FormShowDiff.class).using(mRobot);
        diff.requireTitle("比較結果");
        diff.table().requireContents(new String[][]{{"一", "一"}, {"二", "三"}});
    }

    /**
     * <p>startup() と同じくアプリケーションでメインフォームを表示する。</p>
     */
    private FrameFixture open() {
        FormWelreVik form = GuiActionRunner.execute(() -> {
            WelreVikApp app = WelreVikApp.getApplication();
            FormWelreVik f = new FormWelreVik();
            app.show(f);
            return f;
        });
        return new FrameFixture(mRobot, form);
    }

    /**
     * <p>最終行（空行）の比較対象にセル編集の確定と同じく値を入れる。</p>
     */
    private void type(FrameFixture window, String text) {
        JTable table = window.table().target();
        GuiActionRunner.execute(() -> table.setValueAt(text, table.getRowCount() - 1, FormWelreVik.COL_TARGET));
    }

    private void setBase(FrameFixture window, String text) {
        JTextComponent field = window.textBox().target();
        GuiActionRunner.execute(() -> field.setText(text));
    }

    /**
     * <p>ダイアログのボタンを押す。Xvfb ではダイアログの位置が (0, 0) と誤って伝わり、
     * マウスのクリックが外れることがあるので、キーで押す。</p>
     */
    private static void press(JButtonFixture button) {
        button.pressAndReleaseKeys(KeyEvent.VK_SPACE);
    }

    private void drop(JComponent c, Transferable t) {
        GuiActionRunner.execute(() -> c.getTransferHandler().importData(c, t));
    }

    private void clipboard(String text) {
        Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(text), null);
    }

    private Object[] targets(JTableFixture table) {
        return GuiActionRunner.execute(() -> column(table.target(), FormWelreVik.COL_TARGET));
    }

    private String[] results(JTableFixture table) {
        return Arrays.stream(GuiActionRunner.execute(() -> column(table.target(), FormWelreVik.COL_RESULT)))
                .map(o -> o == null ? "" : o.toString()).toArray(String[]::new);
    }

    private static Object[] column(JTable table, int col) {
        Object[] values = new Object[table.getRowCount()];
        for (int i = 0; i < values.length; i++) {
            values[i] = table.getValueAt(i, col);
        }
        return values;
    }

    private Path write(String name, String... lines) throws Exception {
        return Files.write(mDir.resolve(name), Arrays.asList(lines), Charset.forName("Shift_JIS"));
    }

    private FakeFtpServer serveFtp(String path, byte[] contents) {
        FakeFtpServer ftp = new FakeFtpServer() {{
            serverSocketFactory = port -> new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        }};
        ftp.setServerControlPort(0);
        ftp.addUserAccount(new UserAccount("welrevik", "welrevik", "/"));
        UnixFakeFileSystem fs = new UnixFakeFileSystem();
        FileEntry entry = new FileEntry(path);
        entry.setContents(contents);
        fs.add(entry);
        ftp.setFileSystem(fs);
        ftp.start();
        return ftp;
    }

    /**
     * <p>ファイルをドラッグしたときの Transferable。</p>
     */
    private static class FileList implements Transferable {
        FileList(List<File> files) {
            mFiles = files;
        }

        @Override
        public DataFlavor[] getTransferDataFlavors() {
            return new DataFlavor[]{DataFlavor.javaFileListFlavor};
        }

        @Override
        public boolean isDataFlavorSupported(DataFlavor flavor) {
            return DataFlavor.javaFileListFlavor.equals(flavor);
        }

        @Override
        public Object getTransferData(DataFlavor flavor) {
            return mFiles;
        }

        private final List<File> mFiles;
    }

    // データ
    @TempDir
    Path mDir;
    private Robot mRobot;
    private HttpServer mHttp;
    private FakeFtpServer mFtp;
}
