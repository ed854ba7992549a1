package welrevik;

/**
 * <p>中断フラグのインタフェース。</p>
 */
public interface CancelFlag {
    /** 中断をリクエスト */
    void cancel();
    /** リクエストをリセット */
    void reset();
    /** @return 中断か */
    boolean isCanceled();
}
