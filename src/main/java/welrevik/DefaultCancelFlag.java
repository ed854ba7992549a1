/*
 * Holds one cancel request; each read and write locks on the flag object itself, so a cancel set
 * on one thread is seen by another thread polling isCanceled.
 */
package welrevik;

/**
 * <p>デフォルトの中断フラグ。</p>
 */
public class DefaultCancelFlag implements CancelFlag {
    /** 中断をリクエスト */
    @Override
    public void cancel() {
        synchronized (this) {
            mCanceled = true;
        }
    }

    /** リクエストをリセット */
    @Override
    public void reset() {
        synchronized (this) {
            mCanceled = false;
        }
    }
    /** @return 中断か */
    @Override
    public boolean isCanceled() {
        synchronized (this) {
            return mCanceled;
        }
    }

    // データ
    private boolean mCanceled = false;
}
