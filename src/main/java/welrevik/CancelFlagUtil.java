package welrevik;

/**
 * <p>中断に関するユーティリティ。</p>
 */
public class CancelFlagUtil {
    /**
     * <p>中断をチェック。中断ありなら例外。</p>
     *
     * @param cancelFlag 中断フラグ
     * @throws CancelException 中断
     */
    public static void checkCancelFlag(CancelFlag cancelFlag) throws CancelException {
        // A null flag means the operation cannot be cancelled.
        if (cancelFlag != null && cancelFlag.isCanceled()) {
            throw new CancelException();
        }
    }
}
