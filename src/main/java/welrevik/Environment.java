package welrevik;

import java.awt.event.KeyEvent;

/**
 * <p>環境差異に対応。</p>
 */
public class Environment {
    /**
     * <p>Mac か。</p>
     *
     * @return Mac の時 : true
     */
    public static boolean isMac() {
        // Case-insensitive match, so "Mac OS X" matches.
        String osName = System.getProperty("os.name").toLowerCase();
        return osName.indexOf("mac") != -1;
    }

    /**
     * <p>Ctrl | Command キーが押されているか。</p>
     *
     * @param evt イベント
     * @return 押されている : true
     */
    public static boolean isControlOrMetaDown(KeyEvent evt) {
        // On macOS the Command key maps to Meta; elsewhere the Ctrl key is used.
        if (isMac()) {
            return evt.isMetaDown();
        } else {
            return evt.isControlDown();
        }
    }

}
