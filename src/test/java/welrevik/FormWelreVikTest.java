package welrevik;

import static org.assertj.core.api.Assertions.assertThat;

import org.assertj.swing.core.BasicRobot;
import org.assertj.swing.core.Robot;
import org.assertj.swing.finder.WindowFinder;
import org.assertj.swing.fixture.FrameFixture;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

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

    // データ
    private Robot mRobot;
}
