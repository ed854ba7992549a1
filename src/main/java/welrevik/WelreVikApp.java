package welrevik;

import java.awt.Window;

import org.jdesktop.application.Application;
import org.jdesktop.application.SingleFrameApplication;

/**
 * WelreVikAppアプリケーション クラス WelreVikApp メイン クラスとアプリケーションのライフ サイクルを管理します。
 *
 */
public class WelreVikApp extends SingleFrameApplication {

    /**
     * 初期処理のオーバーライド。メインフォームを表示します。
     */
    @Override
    protected void startup() {
        // FormWelreVik is the main window, and show() here displays it as this application's main
        // frame.
        show(new FormWelreVik());
    }

    /**
     * ウィンドウの構成は特に行わない。
     */
    @Override
    protected void configureWindow(Window root) {
    }

    /**
     * この WelreVikApp のインスタンスを返す静的なメソッド
     * @return このアプリケーションのインスタンス
     */
    public static WelreVikApp getApplication() {
        return Application.getInstance(WelreVikApp.class);
    }

    /**
     * アプリケーションを起動する
     * @param args コマンドライン引数
     */
    public static void main(String[] args) {
        // launch starts the application lifecycle, which then calls startup() to display the main
        // form.
        launch(WelreVikApp.class, args);
    }
}
