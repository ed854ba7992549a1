/*
 * Lets the user pick one base file or URL and list targets in a table. Pressing the compare button
 * caches the base and each target as local files through mCacher, stores a Diff for each row in
 * the result column and reports whether everything matched; double-clicking a result shows the
 * error, the match or the differences. Entries reach the base field and the table by typing,
 * dropping, pasting or a file chooser, and toFileOrUrl validates them: it accepts only absolute
 * file paths and ftp, http or https URLs, and can reject entries already in use. The table keeps
 * one blank row last for input. A model listener converts typed strings in place, drops invalid
 * rows and re-adds the blank row, using a flag so the events its own edits fire do not recurse.
 * addDiff inserts before that blank row and deleteDiff never removes it.
 */
package welrevik;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.TransferHandler;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableModel;

/**
 * Diffを起動するアプリのメインウィンドウ
 */
public class FormWelreVik extends javax.swing.JFrame {
    /**
     * Column indexes shared by the table setup, the listener and every row access. The result
     * column holds Diff objects written by the compare action. The target column holds a File or
     * URL, a String while a typed value awaits conversion, or null in the blank row.
     */
    public static final int COL_RESULT = 0;  // チェック結果を表示する列
    public static final int COL_TARGET = 1;  // URLやファイルを入力する列

    /** Creates new form FormWelreVik */
    public FormWelreVik() {
        initComponents();
    }
    
    private void initComponents() {

        mTextBase = new javax.swing.JTextField();
        jLabel1 = new javax.swing.JLabel();
        mButtonBaseRef = new javax.swing.JButton();
        jLabel2 = new javax.swing.JLabel();
        jScrollPane1 = new javax.swing.JScrollPane();
        mTableDiff = new javax.swing.JTable();
        mButtonDiff = new javax.swing.JButton();
        mButtonAddFromClipboard = new javax.swing.JButton();

        // Closing this window ends the whole application, not just the frame.
        setDefaultCloseOperation(javax.swing.WindowConstants.EXIT_ON_CLOSE);
        setTitle("WelreVik");

        jLabel1.setText("基準ファイル");

        mButtonBaseRef.setText("参照");
        mButtonBaseRef.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                mButtonBaseRefActionPerformed(evt);
            }
        });

        jLabel2.setText("比較対象");

        // The model starts with a single empty row, which becomes the blank input row that the
        // listener and addDiff keep at the end.
        mTableDiff.setModel(new javax.swing.table.DefaultTableModel(
            new Object [][] {
                {null, null}
            },
            new String [] {
                "比較結果", "比較対象"
            }
        ) {
            // Only the target column is editable, so results can be set only by code.
            boolean[] canEdit = new boolean [] {
                false, true
            };

            public boolean isCellEditable(int rowIndex, int columnIndex) {
                return canEdit [columnIndex];
            }
        });
        mTableDiff.setAutoResizeMode(javax.swing.JTable.AUTO_RESIZE_LAST_COLUMN);
        mTableDiff.setDragEnabled(true);
        mTableDiff.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseClicked(java.awt.event.MouseEvent evt) {
                mTableDiffMouseClicked(evt);
            }
        });
        mTableDiff.addKeyListener(new java.awt.event.KeyAdapter() {
            public void keyPressed(java.awt.event.KeyEvent evt) {
                mTableDiffKeyPressed(evt);
            }
        });
        jScrollPane1.setViewportView(mTableDiff);
        // The result column is capped at 100 pixels, so extra width goes to the target column,
        // together with AUTO_RESIZE_LAST_COLUMN.
        mTableDiff.getColumnModel().getColumn(COL_RESULT).setPreferredWidth(100);
        mTableDiff.getColumnModel().getColumn(COL_RESULT).setMaxWidth(100);
        mTableDiff.setTransferHandler(new TableDiffTransferHandler());
        // The listener is added after the model already holds its initial blank row, so that row
        // is never passed through it at construction.
        mTableDiff.getModel().addTableModelListener(new TabelDiffTableModelListener());

        mButtonDiff.setText("比較");
        mButtonDiff.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                mButtonDiffActionPerformed(evt);
            }
        });

        mButtonAddFromClipboard.setText("クリップボードから追加");
        mButtonAddFromClipboard.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                mButtonAddFromClipboardActionPerformed(evt);
            }
        });

        org.jdesktop.layout.GroupLayout layout = new org.jdesktop.layout.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(layout.createSequentialGroup()
                .addContainerGap()
                .add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                    .add(jLabel1)
                    .add(jLabel2))
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.TRAILING)
                    .add(layout.createSequentialGroup()
                        .add(mButtonAddFromClipboard)
                        .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED, 242, Short.MAX_VALUE)
                        .add(mButtonDiff))
                    .add(org.jdesktop.layout.GroupLayout.LEADING, layout.createSequentialGroup()
                        .add(mTextBase, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 420, Short.MAX_VALUE)
                        .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                        .add(mButtonBaseRef))
                    .add(org.jdesktop.layout.GroupLayout.LEADING, jScrollPane1, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 504, Short.MAX_VALUE))
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(layout.createSequentialGroup()
                .addContainerGap()
                .add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
                    .add(jLabel1)
                    .add(mTextBase, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                    .add(mButtonBaseRef))
                .add(18, 18, 18)
                .add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                    .add(jLabel2)
                    .add(jScrollPane1, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 242, Short.MAX_VALUE))
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
                    .add(mButtonDiff)
                    .add(mButtonAddFromClipboard))
                .addContainerGap())
        );
        
        // The text field's own handler is taken before it is replaced, so the wrapper can forward
        // copy, drag and clipboard export to it while handling imports itself.
        TransferHandler t = mTextBase.getTransferHandler();
        mTextBase.setTransferHandler(new TextBaseTransferHandler(t));
        
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        // Centers a 632 by 385 window; on a 1920 by 1080 screen the origin is (644, 347).
        setBounds((screenSize.width-632)/2, (screenSize.height-385)/2, 632, 385);
    }

    private void mButtonBaseRefActionPerformed(java.awt.event.ActionEvent evt) {
        String path = mTextBase.getText();
        JFileChooser dlg;
        try {
            // If the current text parses as a URL, the chooser opens at its default directory.
            // Otherwise the text is treated as a path and the chooser starts at its parent folder;
            // an empty or parentless path gives a null parent, which also falls back to the
            // default directory.
            new URL(path);
            dlg = new JFileChooser();
        } catch (MalformedURLException ex) {
            dlg = new JFileChooser(new File(path).getParentFile());
        }
        dlg.setMultiSelectionEnabled(false);
        int state = dlg.showOpenDialog(this);
        if (state == JFileChooser.APPROVE_OPTION) {
            // IGNORE_BASE skips the comparison with the base field, so choosing the current base
            // again is accepted. A file already listed as a target gives null and the error below.
            Object o = toFileOrUrl(dlg.getSelectedFile().getPath(), true, IGNORE_BASE);
            if (o != null) {
                mTextBase.setText(o.toString());
            } else {
                JOptionPane.showMessageDialog(this,
                        "既にターゲットとして指定されています",
                        "WelreVik",
                        JOptionPane.ERROR_MESSAGE);
            }
        }
    }

    private void mButtonAddFromClipboardActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_mButtonAddFromClipboardActionPerformed
        addFromClipboard();
    }//GEN-LAST:event_mButtonAddFromClipboardActionPerformed

    private void mButtonDiffActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_mButtonDiffActionPerformed
        // The old cursor is restored in the finally block, so the early returns for a bad or
        // missing base also put it back.
        Cursor oldCursor = getCursor();
        setCursor(new Cursor(Cursor.WAIT_CURSOR));
        try {
            /* 基準ファイルの取得 */
            Object base = toFileOrUrl(mTextBase.getText(), false, IGNORE_NONE);
            // The base was converted with checkSame false, so it is not rejected for matching its
            // own field or a target row. Only empty text, a relative path or an unsupported scheme
            // gives null.
            if (base == null) {
                JOptionPane.showMessageDialog(this,
                        "基準ファイルが正しく指定されていません！",
                        "WelreVik",
                        JOptionPane.ERROR_MESSAGE);
                return;
            }
            /* ファイルのキャッシング */
            File fileBase;
            try {
                // FileNotFoundException is caught before IOException because it is a subclass; the
                // more specific message is shown for it.
                fileBase = mCacher.cache(base);
            } catch (FileNotFoundException ex) {
                Logger.getLogger(FormWelreVik.class.getName()).log(Level.SEVERE, null, ex);
                JOptionPane.showMessageDialog(this,
                        "基準ファイルが見つかりません！",
                        "WelreVik",
                        JOptionPane.ERROR_MESSAGE);
                return;
            } catch (IOException ex) {
                Logger.getLogger(FormWelreVik.class.getName()).log(Level.SEVERE, null, ex);
                JOptionPane.showMessageDialog(this,
                        "基準ファイルの操作に失敗しました！",
                        "WelreVik",
                        JOptionPane.ERROR_MESSAGE);
                return;
            }
            /* ファイルの比較 */
            DefaultTableModel model = (DefaultTableModel) mTableDiff.getModel();
            // allSame is cleared only by a differing Diff or an error. Blank rows and rows whose
            // cache result is null leave the final message unaffected.
            boolean allSame = true;
            // The count includes the blank last row, whose null target is skipped below.
            int count = mTableDiff.getRowCount();
            for (int i=0; i<count; i++) {
                Object target = model.getValueAt(i, COL_TARGET);
                if (target != null) {
                    // A target equal to the base as a File or URL object gets a no-argument Diff
                    // instead of being cached and compared.
                    if (target.equals(base)) {
                        model.setValueAt(new Diff(), i, COL_RESULT);
                    } else {
                        try {
                            File fileTarget = mCacher.cache(target);
                            // When cache returns null, the row's result stays as it was, possibly
                            // from an earlier comparison.
                            if (fileTarget != null) {
                                Diff diff = new Diff(fileBase, fileTarget);
                                model.setValueAt(diff, i, COL_RESULT);
                                if (diff.different()) {
                                    allSame = false;
                                }
                            }
                        } catch (IOException ex) {
                            Logger.getLogger(FormWelreVik.class.getName()).log(Level.SEVERE, null, ex);
                            // The IOException is kept inside a Diff so that a later double click
                            // on this row can show its text.
                            model.setValueAt(new Diff(ex), i, COL_RESULT);
                            allSame = false;
                        }
                    }
                }
            }
            // With only the blank row in the table, the loop sets nothing and the all-matched
            // message appears.
            if (allSame) {
                JOptionPane.showMessageDialog(this,
                        "全て一致しました！", "WelreVik",
                        JOptionPane.INFORMATION_MESSAGE);
            } else {
                JOptionPane.showMessageDialog(this,
                        "一部一致しませんでした！　比較結果をダブルクリックすると相違点が表示されます。",
                        "WelreVik",
                        JOptionPane.WARNING_MESSAGE);
            }
        } finally {
            setCursor(oldCursor);
        }
    }//GEN-LAST:event_mButtonDiffActionPerformed

    /**
     * Acts on double clicks only and branches on the Diff in the clicked row. An error shows its
     * text, a match shows an information box, and anything else opens FormShowDiff placed relative
     * to this window. Rows never compared hold null and are ignored.
     */
    private void mTableDiffMouseClicked(java.awt.event.MouseEvent evt) {//GEN-FIRST:event_mTableDiffMouseClicked
        if (evt.getClickCount() == 2) {
            int row = mTableDiff.rowAtPoint(evt.getPoint());
            Object o = mTableDiff.getValueAt(row, COL_RESULT);
            if (o == null || !(o instanceof Diff))
                return;
            Diff diff = (Diff) o;
            if (diff.error()) {
                IOException ex = diff.getError();
                JOptionPane.showMessageDialog(this,
                        String.format("エラーの内容: %s", ex.toString()),
                        "WelreVik",
                        JOptionPane.ERROR_MESSAGE);
            } else if (diff.same()) {
                JOptionPane.showMessageDialog(this,
                        "一致しています",
                        "WelreVik",
                        JOptionPane.INFORMATION_MESSAGE);
            } else {
                FormShowDiff form = new FormShowDiff();
                form.setDiff(diff);
                form.setLocationRelativeTo(this);
                form.setVisible(true);
            }
        }
    }//GEN-LAST:event_mTableDiffMouseClicked

    private void mTableDiffKeyPressed(java.awt.event.KeyEvent evt) {//GEN-FIRST:event_mTableDiffKeyPressed
        switch (evt.getKeyCode()) {
        // Backspace deletes only when Environment.isMac() is true, and Delete only when it is
        // false. The key is consumed either way, so the table's default handling for it does not
        // run.
        case KeyEvent.VK_BACK_SPACE:
            if (Environment.isMac()) {
                deleteDiff();
            }
            evt.consume();
            break;
        case KeyEvent.VK_DELETE:
            if (!Environment.isMac()) {
                deleteDiff();
            }
            evt.consume();
            break;
        // Enter toggles editing. With no cell being edited, it starts editing the target column of
        // the selected row; while editing, it commits the edit and moves the selection down one
        // row.
        case KeyEvent.VK_ENTER:{
            int editingRow = mTableDiff.getEditingRow();
            if (editingRow == -1) {
                int row = mTableDiff.getSelectedRow();
                mTableDiff.editCellAt(row, COL_TARGET);
            } else {
                // editCellAt(-1, -1) first stops the active cell editor, which commits the value
                // and fires the model listener. The row index is invalid, so no new edit starts.
                mTableDiff.editCellAt(-1, -1);
                // 無効な値で行が消えた時は最終行(空行)まで
                int next = Math.min(editingRow+1, mTableDiff.getRowCount()-1);
                // Example: with two targets, a third being edited at row 2, and the blank row 3,
                // an invalid entry removes row 2 and leaves 3 rows. next is then min(3, 2) = 2,
                // the blank row.
                mTableDiff.setRowSelectionInterval(next, next);
            }
            evt.consume();
        }
            break;
        case KeyEvent.VK_V:
            // When Environment.isControlOrMetaDown reports the modifier, V pastes clipboard text
            // as a new target row instead of into a cell.
            if (Environment.isControlOrMetaDown(evt)) {
                addFromClipboard();
            }
            evt.consume();
            break;
        }
    }//GEN-LAST:event_mTableDiffKeyPressed

    /**
     * 基準ファイル入力欄用のDnDハンドラー
     * 元のハンドラの機能を委譲し、取込は文字列とファイルリストを取り扱う
     */
    class TextBaseTransferHandler extends TransferHandler {
        /**
         * The text field's original handler; export and drag calls are passed to it, while imports
         * are handled here.
         */
        private TransferHandler mBase;
        
        public TextBaseTransferHandler(TransferHandler base) {
            mBase = base;
        }
        
        /**
         * Accepts the transfer if any offered flavor is plain text or a file list.
         */
        public boolean canImport(JComponent c, DataFlavor[] flavors) {
            for (DataFlavor flavor : flavors) {
                if (DataFlavor.stringFlavor.equals(flavor) ||
                        DataFlavor.javaFileListFlavor.equals(flavor)) {
                    return true;
                }
            }
            return false;
        }
        
        /**
         * Plain text is preferred over a file list, and from a list only the first file is used.
         * Validation uses IGNORE_NONE, so dropping the current base path or a path already in the
         * table leaves the field unchanged. False is returned even after the field was set.
         */
        public boolean importData(JComponent c, Transferable t) {
            if (canImport(c, t.getTransferDataFlavors())) {
                try {
                    String text = null;
                    if (t.isDataFlavorSupported(DataFlavor.stringFlavor)) {
                        text = (String) t.getTransferData(DataFlavor.stringFlavor);
                    } else if (t.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
                        // Unchecked cast; javaFileListFlavor data is a java.util.List of File by
                        // that flavor's definition.
                        List<File> fileList = (List<File>) t.getTransferData(DataFlavor.javaFileListFlavor);
                        if (!fileList.isEmpty()) {
                            text = fileList.get(0).toString();
                        }
                    }
                    
                    if (text != null) {
                        Object o = toFileOrUrl(text, true, IGNORE_NONE);
                        if (o != null) {
                            mTextBase.setText(o.toString());
                        }
                    }
                } catch (UnsupportedFlavorException ex) {
                    Logger.getLogger(FormWelreVik.class.getName()).log(Level.SEVERE, null, ex);
                } catch (IOException ex) {
                    Logger.getLogger(FormWelreVik.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
            return false;
        }

        // protected extends override ------------------------------------------
        @Override
        protected Transferable createTransferable(JComponent jc) {
            // 元のハンドラのprotectedメソッドをリフレクションで呼び出す
            try {
                // getDeclaredMethod searches only the wrapped handler's runtime class, not its
                // superclasses. If that class does not declare the method, NoSuchMethodException
                // is logged and null is returned, so nothing is exported. setAccessible is needed
                // because the method is protected.
                Method m = mBase.getClass().getDeclaredMethod("createTransferable", JComponent.class);
                m.setAccessible(true);
                return (Transferable) m.invoke(mBase, jc);
            } catch (IllegalAccessException ex) {
                Logger.getLogger(FormWelreVik.class.getName()).log(Level.SEVERE, null, ex);
            } catch (IllegalArgumentException ex) {
                Logger.getLogger(FormWelreVik.class.getName()).log(Level.SEVERE, null, ex);
            } catch (InvocationTargetException ex) {
                Logger.getLogger(FormWelreVik.class.getName()).log(Level.SEVERE, null, ex);
            } catch (NoSuchMethodException ex) {
                Logger.getLogger(FormWelreVik.class.getName()).log(Level.SEVERE, null, ex);
            } catch (SecurityException ex) {
                Logger.getLogger(FormWelreVik.class.getName()).log(Level.SEVERE, null, ex);
            }
            // Reached only after one of the caught failures was logged.
            return null;
        }

        @Override
        public void exportAsDrag(JComponent jc, InputEvent ie, int action) {
            // The public export methods are forwarded unchanged to the original handler.
            mBase.exportAsDrag(jc, ie, action);
        }

        @Override
        protected void exportDone(JComponent jc, Transferable t, int action) {
            // 元のハンドラのprotectedメソッドをリフレクションで呼び出す
            try {
                // Uses the same reflective lookup as createTransferable, with Integer.TYPE so the
                // primitive int parameter matches. Failures are only logged.
                Method m = mBase.getClass().getDeclaredMethod("exportDone", JComponent.class, Transferable.class, Integer.TYPE);
                m.setAccessible(true);
                m.invoke(mBase, jc, t, action);
            } catch (IllegalAccessException ex) {
                Logger.getLogger(FormWelreVik.class.getName()).log(Level.SEVERE, null, ex);
            } catch (IllegalArgumentException ex) {
                Logger.getLogger(FormWelreVik.class.getName()).log(Level.SEVERE, null, ex);
            } catch (InvocationTargetException ex) {
                Logger.getLogger(FormWelreVik.class.getName()).log(Level.SEVERE, null, ex);
            } catch (NoSuchMethodException ex) {
                Logger.getLogger(FormWelreVik.class.getName()).log(Level.SEVERE, null, ex);
            } catch (SecurityException ex) {
                Logger.getLogger(FormWelreVik.class.getName()).log(Level.SEVERE, null, ex);
            }
        }

        @Override
        public void exportToClipboard(JComponent jc, Clipboard clpbrd, int action) throws IllegalStateException {
            mBase.exportToClipboard(jc, clpbrd, action);
        }

        @Override
        public int getSourceActions(JComponent jc) {
            return mBase.getSourceActions(jc);
        }

        @Override
        public Icon getVisualRepresentation(Transferable t) {
            return mBase.getVisualRepresentation(t);
        }
    }
    
    /**
     * 比較対象テーブル用のDnDハンドラー
     * 	ファイルパスの取込が可能
     */
    class TableDiffTransferHandler extends TransferHandler {
        @Override
        public boolean canImport(JComponent c, DataFlavor[] flavors) {
            for (DataFlavor flavor : flavors) {
                if (DataFlavor.stringFlavor.equals(flavor) ||
                        DataFlavor.javaFileListFlavor.equals(flavor)) {
                    return true;
                }
            }
            return false;
        }
        
        /**
         * A string becomes one addDiff call, and a file list one call per file. Each goes through
         * toFileOrUrl, so duplicates, the base path and invalid entries are dropped without a
         * message. False is returned in every case.
         */
        @Override
        public boolean importData(JComponent c, Transferable t) {
            if (canImport(c, t.getTransferDataFlavors())) {
                try {
                    if (t.isDataFlavorSupported(DataFlavor.stringFlavor)) {
                        String text = (String) t.getTransferData(DataFlavor.stringFlavor);
                        addDiff(text);
                    } else if (t.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
                        List<File> fileList = (List<File>) t.getTransferData(DataFlavor.javaFileListFlavor);
                        for (File file : fileList) {
                            addDiff(file.getPath());
                        }
                    }
                } catch (UnsupportedFlavorException ex) {
                    Logger.getLogger(FormWelreVik.class.getName()).log(Level.SEVERE, null, ex);
                } catch (IOException ex) {
                    Logger.getLogger(FormWelreVik.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
            return false;
        }
    }
    
    /**
     * 比較対象を入力するTableModelイベントリスナー
     * ＜機能＞
     *   1:変更された比較対象をURL/ファイルに変換し、無効なものは行を削除する
     *     最終行が埋まった場合は空行を追加する
     *   2:TableModelイベントによるロジック内ループを抑止するブロック(連鎖抑止)
     */
    class TabelDiffTableModelListener implements TableModelListener {
        /**
         * Set while this listener edits the model. setValueAt, removeRow and addRow below fire
         * tableChanged again synchronously, and those nested calls return at once instead of
         * recursing. It must be cleared at the end, or every later edit would be ignored.
         */
        private boolean mBlock = false; // ブロックフラグ
        
        @Override
        public void tableChanged(TableModelEvent tme) {
            if (mBlock) return; // setValueAtの連鎖抑止
            mBlock = true;
            
            // Editing is stopped and the selection cleared before rows are removed, so neither
            // refers to a row about to disappear.
            mTableDiff.editCellAt(-1, -1);
            mTableDiff.clearSelection();
            int first = tme.getFirstRow();
            int last  = tme.getLastRow();
            boolean removed = false;
            DefaultTableModel model = (DefaultTableModel) mTableDiff.getModel();
            // Rows are visited from last to first, so removing row i does not shift the rows still
            // to visit, which all have lower indexes. Example: with first 1 and last 3, removing
            // row 3 leaves rows 1 and 2 in place.
            for (int i=last; i>=first; --i) {
                Object target = model.getValueAt(i, COL_TARGET);
                if (target instanceof String) {
                    /* URL/ファイルへ文字列からの変換が求められている */
                    String newValue = (String) target;
                    // Passing the row's own index as ignore makes the duplicate loop skip the row
                    // being converted. The base-field check still applies, so typing the base path
                    // as a target removes the row.
                    Object item = toFileOrUrl(newValue, true, i);
                    if (item != null) {
                        model.setValueAt(item, i, COL_TARGET);
                    } else {
                        model.removeRow(i);
                        removed = true;
                    }
                } else if ((target instanceof File) || (target instanceof URL)){
                    continue;
                } else {
                    // Any other value, null included, is removed. This also removes the blank row
                    // when the event range covers it; the check below then appends a new one.
                    model.removeRow(i);
                    removed = true;
                }
            }
            int count = model.getRowCount();
            // A blank row is appended when the table became empty or its last row holds a target.
            // Example: typing a valid path into the blank row converts it to a File, the last row
            // is no longer null, and a new blank row follows.
            if (count == 0 || model.getValueAt(count-1, COL_TARGET) != null) {
                model.addRow(new Object[]{ null, null });
            }
            // Selects the event's first row; after a removal this is the row that moved up into
            // its place.
            mTableDiff.setRowSelectionInterval(first, first);
            
            mBlock = false;
        }
    }

    /**
     * URLまたはファイルパスの文字列を必要に応じて整える．
     * @param pathOrUrl URLやファイルパスを表す文字列
     * @param checkSame 同一／空行を除外する(過去にある場合はnullを返す)
     * @param ignore    同一チェックを除外する行番号、無効値:(BASE:IGNORE_BASE,NONE:IGNORE_NONE)
     * @return ファイルのFileオブジェクト、URLのURLオブジェクト、失敗時: null
     */
    private Object toFileOrUrl(String pathOrUrl, boolean checkSame, int ignore) {
        // Null, and text that is empty after trimming, return null, which callers treat as
        // rejection.
        if (pathOrUrl == null)
            return null;
        // パス文字列の標準化
        pathOrUrl = pathOrUrl.trim(); // 前後の空白を除去
        if (pathOrUrl.isEmpty())
            return null; // 空行は除外
        if (pathOrUrl.startsWith("ttp:")) { // スキーム先頭の欠落を補う(1)
            pathOrUrl = "h" + pathOrUrl;
        } else if (pathOrUrl.startsWith("tp:")) { // スキーム先頭の欠落を補う(2)
            pathOrUrl = "ht" + pathOrUrl;
        }
        // パス文字列からファイルまたはURLを取得(ファイルの場合は絶対パスのみ)
        Object item;
        try {
            // Text with a scheme the URL class knows is treated as a URL and never falls back to a
            // file. Only ftp, http and https pass, so "file:/tmp/a" returns null.
            URL url = new URL(pathOrUrl);
            String protocol = url.getProtocol();
            if (!protocol.equals("ftp") && !protocol.equals("http") && !protocol.equals("https")) {
                return null;
            }
            item = url;
        } catch (MalformedURLException ex) {
            // Text that new URL cannot parse is taken as a file path and accepted only if it is
            // absolute on the running platform. This includes a plain path such as "/home/a.txt",
            // or "C:\a.txt", whose scheme is unknown.
            File file = new File(pathOrUrl);
            if (!file.isAbsolute()) {
                return null;
            }
            item = file;
        }
        
        // 比較対象が既にテーブルにあるかチェックする
        if (checkSame) {
            // The base check compares strings, the item's toString against the raw field text. It
            // matches only when the field holds exactly that form, as it does after being set from
            // toString here.
            if ((ignore != IGNORE_BASE) &&
                    item.toString().equals(mTextBase.getText()))
                return null;
            int count = mTableDiff.getRowCount();
            // Stops before the last row, which is the blank input row, and skips row ignore. Any
            // other row equal to the item causes rejection.
            for (int i=0; i<count-1; ++i) {
                if (i != ignore) {
                    Object o = mTableDiff.getModel().getValueAt(i, COL_TARGET);
                    if (o.equals(item)) {
                        return null;
                    }
                }
            }
        }
        return item;
    }
    
    /**
     * 文字列をURL/ファイルに変換しテーブルに追加する．
     * 成否は未定義!!
     * @param pathOrUrl URLやファイルパスを表す文字列
     */
    private void addDiff(String pathOrUrl) {
        // IGNORE_NONE rejects items matching the base text or any existing target.
        Object item = toFileOrUrl(pathOrUrl, true, IGNORE_NONE); // 新しい項目を作成(同一チェックO)
        if (item == null)
            return; // 新規項目を無視して終了
        // 最終行(空行)の手前に挿入して選択する
        int count = mTableDiff.getRowCount();
        DefaultTableModel model = (DefaultTableModel) mTableDiff.getModel();
        // Inserting at count-1 puts the item just before the blank row. With two targets and the
        // blank row (3 rows), it goes to index 2 and the blank row moves to 3. The insert fires
        // the model listener, which leaves the File or URL unchanged.
        model.insertRow(count-1, new Object[]{ null, item });
        mTableDiff.clearSelection();
        // After insertion the new item sits at index count-1, the old index of the blank row.
        mTableDiff.setRowSelectionInterval(count-1, count-1);
    }
    
    /**
     * クリップボードの文字列を比較対象テーブルに追加する．
     * ＜サポートフレーバ＞
     *   stringFlavor: URLまたはファイルのパス
     */
    private void addFromClipboard() {
        // Reads the system clipboard as text. If no text is available, UnsupportedFlavorException
        // is logged, o stays null and nothing is added.
        Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
        Object o = null;
        try {
            o = clipboard.getData(DataFlavor.stringFlavor);
        } catch (UnsupportedFlavorException ex) {
            Logger.getLogger(FormWelreVik.class.getName()).log(Level.SEVERE, null, ex);
        } catch (IOException ex) {
            Logger.getLogger(FormWelreVik.class.getName()).log(Level.SEVERE, null, ex);
        }
        if (o == null)
            return;
        String pathOrUrl = (String) o;
        addDiff(pathOrUrl);
    }
    
    /**
     * テーブル内の選択された項目を削除する
     */
    private void deleteDiff() {
        int[] rows = mTableDiff.getSelectedRows();
        if (rows.length == 0)
            return;
        DefaultTableModel model = (DefaultTableModel) mTableDiff.getModel();
        // Removes from the highest selected index down, so lower indexes stay valid. The row count
        // is reread on each step, so the current last row, the blank input row, is skipped. Each
        // removal fires the model listener.
        for (int i=rows.length-1; i>=0; --i) {
            if (rows[i] != model.getRowCount()-1) // 最終行(入力用の空行)は削除しない
                model.removeRow(rows[i]);
        }
        mTableDiff.editCellAt(-1, -1);
        // Selects the index of the first removed row, which now holds the next remaining row or
        // the blank row.
        mTableDiff.setRowSelectionInterval(rows[0], rows[0]);
    }

    /**
     * 引数に渡す無効値
     * 行番号としての無効値: 基準ファイル
     */
    static final int IGNORE_BASE = -1;
    /**
     * 引数に渡す無効値(どの行も無視しない)
     */
    static final int IGNORE_NONE = -2;
    
    /**
     * ファイルキャッシュ管理クラス
     */
    private Cacher mCacher = new Cacher();
    
    private javax.swing.JLabel jLabel1;
    private javax.swing.JLabel jLabel2;
    private javax.swing.JScrollPane jScrollPane1;
    private javax.swing.JButton mButtonAddFromClipboard;
    private javax.swing.JButton mButtonBaseRef;
    private javax.swing.JButton mButtonDiff;
    private javax.swing.JTable mTableDiff;
    /**
     * Its raw text is both what the compare action converts into the base and what toFileOrUrl
     * compares new targets against.
     */
    private javax.swing.JTextField mTextBase;
    
}
