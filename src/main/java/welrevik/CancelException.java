package welrevik;

/**
 * <p>中断を表す例外。</p>
 */
public class CancelException extends Exception {}
