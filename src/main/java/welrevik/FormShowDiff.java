/*
 * Shows two files side by side in a read-only two-column table, with the base file's lines on the
 * left and the compared file's lines on the right. setDiff walks the list of Difference ranges and
 * fills the rows. It also records a CellType for each row and column in two DiffCellRenderer
 * instances, which it installs on the columns. Those type lists drive both cell colouring and the
 * Up/Down key navigation. Navigation reads the column-0 renderer, so it depends on setDiff having
 * installed it.
 */
package welrevik;

import java.awt.Color;
import java.awt.Component;
import java.awt.Rectangle;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumnModel;

import org.incava.util.diff.Difference;
import org.jdesktop.layout.GroupLayout;

public class FormShowDiff extends JFrame {

    /**
     * セルの種類
     */
    enum CellType {
        Same, //!< 比較元と比較対象が同一
        Diff, //!< 比較元と比較対象が異なる
        Blank, //!< 空欄
    };

    /** Creates new form FormShowDiff */
    public FormShowDiff() {
        initComponents();
    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    private void initComponents() {

        jScrollPane1 = new javax.swing.JScrollPane();
        mTableDiff = new javax.swing.JTable();

        // Closing disposes only this window, not the application.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setTitle("比較結果");

        jScrollPane1.setName("jScrollPane1"); // NOI18N

        mTableDiff.setModel(new javax.swing.table.DefaultTableModel(
            new Object [][] {

            },
            new String [] {
                "基準ファイル", "比較対象"
            }
        ) {
            // Both columns are non-editable, so the table is view-only.
            boolean[] canEdit = new boolean [] {
                false, false
            };

            public boolean isCellEditable(int rowIndex, int columnIndex) {
                return canEdit [columnIndex];
            }
        });
        mTableDiff.setName("mTableDiff"); // NOI18N
        // Single-interval selection matches how searchDiff selects one contiguous block of
        // differing rows.
        mTableDiff.setSelectionMode(javax.swing.ListSelectionModel.SINGLE_INTERVAL_SELECTION);
        mTableDiff.addKeyListener(new KeyAdapter() {
            public void keyPressed(KeyEvent evt) {
                mTableDiffKeyPressed(evt);
            }
        });
        jScrollPane1.setViewportView(mTableDiff);

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(layout.createSequentialGroup()
                .addContainerGap()
                .add(jScrollPane1, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 587, Short.MAX_VALUE)
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(layout.createSequentialGroup()
                .addContainerGap()
                .add(jScrollPane1, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 480, Short.MAX_VALUE)
                .addContainerGap())
        );

        // pack sizes the frame from the layout's preferred scroll pane size of 587 by 480, plus
        // container gaps.
        pack();
    }

    private void mTableDiffKeyPressed(java.awt.event.KeyEvent evt) {//GEN-FIRST:event_mTableDiffKeyPressed
        switch (evt.getKeyCode()) {
        case KeyEvent.VK_UP:
            searchDiff(-1);
            // Consuming the event stops JTable's own Up/Down handling, so the selection is not
            // also moved by one row.
            evt.consume();
            break;
        case KeyEvent.VK_DOWN:
            searchDiff(1);
            evt.consume();
            break;
        }
    }//GEN-LAST:event_mTableDiffKeyPressed

    /**
     * 差分を設定する。
     * @param diff 差分情報
     */
    public void setDiff(Diff diff) {
        // テーブルクリア
        DefaultTableModel mdl = (DefaultTableModel) mTableDiff.getModel();
        // Existing rows are dropped, and fresh renderers are built below, so type lists from an
        // earlier diff never carry over.
        mdl.setRowCount(0);

        // 差分情報を追加
        DiffCellRenderer rnd1 = new DiffCellRenderer();
        DiffCellRenderer rnd2 = new DiffCellRenderer();
        int r1, r2, r1a, r2a, d;
        Difference dif;
        r1 = r2 = 0;
        // Index 0 is the base file (left column) and index 1 is the compared file (right column);
        // r1 and r2 are the next unemitted line in each.
        ArrayList<String> lines1 = diff.getLines(0);
        ArrayList<String> lines2 = diff.getLines(1);
        Iterator<Difference> itr = diff.getDiff().iterator();
        while (itr.hasNext()) {
            dif = itr.next();
            // An added end of -1 marks a pure deletion, and a deleted end of -1 marks a pure
            // addition; the ranges' end indices are inclusive.
            if (dif.getAddedEnd() == -1) {
                // 削除
                r1a = dif.getDeletedStart();
                d = dif.getDeletedEnd();
                // Lines before the range are common to both files, so both indices advance
                // together and the rows are typed Same.
                while (r1 < r1a) {
                    mdl.addRow(new Object[]{lines1.get(r1), lines2.get(r2)});
                    rnd1.addType(CellType.Same);
                    rnd2.addType(CellType.Same);
                    ++r1;
                    ++r2;
                }
                // Deleted lines have no counterpart, so the right cell is null and typed Blank.
                while (r1 <= d) {
                    mdl.addRow(new Object[]{lines1.get(r1), null});
                    rnd1.addType(CellType.Diff);
                    rnd2.addType(CellType.Blank);
                    ++r1;
                }
            } else if (dif.getDeletedEnd() == -1) {
                // 追加
                r2a = dif.getAddedStart();
                d = dif.getAddedEnd();
                // Common lines before the addition are paired just as for a deletion.
                while (r2 < r2a) {
                    mdl.addRow(new Object[]{lines1.get(r1), lines2.get(r2)});
                    rnd1.addType(CellType.Same);
                    rnd2.addType(CellType.Same);
                    ++r1;
                    ++r2;
                }
                // Added lines get a null, Blank-typed left cell.
                while (r2 <= d) {
                    mdl.addRow(new Object[]{null, lines2.get(r2)});
                    rnd1.addType(CellType.Blank);
                    rnd2.addType(CellType.Diff);
                    ++r2;
                }
            } else {
                // 変更
                r1a = dif.getDeletedStart();
                int deEnd = dif.getDeletedEnd();
                r2a = dif.getAddedStart();
                int adEnd = dif.getAddedEnd();
                // 差分より前の部分を出力
                while (r1 < r1a) {
                    mdl.addRow(new Object[]{lines1.get(r1), lines2.get(r2)});
                    rnd1.addType(CellType.Same);
                    rnd2.addType(CellType.Same);
                    ++r1;
                    ++r2;
                }
                // 差分部分の出力
                int len = Math.max(deEnd - r1a, adEnd - r2a) + 1;
                for (int i = 0; i < len; ++i) {
                    mdl.addRow(new Object[]{
                                r1 <= deEnd ? lines1.get(r1) : null,
                                r2 <= adEnd ? lines2.get(r2) : null
                            });
                    rnd1.addType(r1 <= deEnd ? CellType.Diff : CellType.Blank);
                    rnd2.addType(r2 <= adEnd ? CellType.Diff : CellType.Blank);
                    // Each index stops at its range end, so the shorter side stays put and is not
                    // advanced into the next block.
                    if (r1 <= deEnd) ++r1;
                    if (r2 <= adEnd) ++r2;
                }
            }
        }
        // 差分より後の部分を出力
        while (r1 < lines1.size()) {
            mdl.addRow(new Object[]{lines1.get(r1), lines2.get(r2)});
            rnd1.addType(CellType.Same);
            rnd2.addType(CellType.Same);
            ++r1;
            ++r2;
        }

        TableColumnModel cm = mTableDiff.getColumnModel();
        cm.getColumn(0).setCellRenderer(rnd1);
        cm.getColumn(1).setCellRenderer(rnd2);
    }

    private void searchDiff(int move) {
        // 現在の行から move 個目の差分を探す
        // 移動量は絶対値＋符号で指定する。（プラスなら下方向、マイナスなら上方向）
        DiffCellRenderer cr = (DiffCellRenderer) mTableDiff.getColumnModel().getColumn(0).getCellRenderer();
        cr.searchDiff(mTableDiff.getSelectedRow(), move);
    }

    /**
     * 差分を表すセルレンダラ
     */
    class DiffCellRenderer extends DefaultTableCellRenderer {

        /**
         * セルの種類に応じて色付けした描画用コンポーネントを返す。
         */
        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            // The focus border is suppressed by passing false for hasFocus. Backgrounds set below
            // apply to this renderer, which is the component returned.
            Component cmp = super.getTableCellRendererComponent(table, value, isSelected, false, row, column);
            // Rows without a recorded type are coloured like Same rows.
            if (row < mTypeList.size()) {
                switch (mTypeList.get(row)) {
                case Blank :
                    setBackground(isSelected ? new Color(128, 128, 192) : new Color(128, 128, 128));
                    break;
                case Diff :
                    setBackground(isSelected ? new Color(255, 192, 192) : new Color(255, 192, 64));
                    break;
                default :
                    setBackground(isSelected ? new Color(128, 128, 255) : new Color(255, 255, 255));
                    break;
                }
            } else {
                setBackground(isSelected ? new Color(128, 128, 255) : new Color(255, 255, 255));
            }
            setForeground(Color.black);
            return cmp;
        }

        /**
         * 差分を探索する。
         * @param row 選択開始行
         * @param move 移動する差分の数（符号で方向を指定）
         */
        public void searchDiff(int row, int move) {
            // move's sign gives the direction, and its magnitude gives how many blocks to pass;
            // the form only uses +1 and -1.
            int dir = move < 0 ? -1 : 1;
            int end = Math.abs(move);
            int cnt = 0;
            int s, e;
            boolean sel = false;
            s = e = -1;

            if ((row >= 0) && (row < mTypeList.size())) {
                // When the start row is already inside a block, sel starts true, so that block is
                // not counted again and is the fallback if no further block exists.
                if (mTypeList.get(row) != CellType.Same) {
                    s = row;
                    sel = true;
                }
            }
            // getSelectedRow returns -1 with no selection, so the walk starts at row 0. On an
            // empty list, row becomes -1 and the loop does not run.
            if (row < 0) row = 0;
            if (row >= mTypeList.size()) row = mTypeList.size() - 1;
            // 次の検索対象を探す。
            while ((row >= 0) && (row < mTypeList.size())) {
                // A block is counted when the walk first enters it. Moving up, s therefore lands
                // on the block's bottom row, and the expansion below finds the whole block.
                if (mTypeList.get(row) != CellType.Same) {
                    if (!sel) {
                        ++cnt;
                        sel = true;
                        s = row;
                        if (cnt >= end) break;
                    }
                } else {
                    // Leaving a block through a Same row lets the next block be counted.
                    if (sel) sel = false;
                }
                row += dir;
            }
            if (s != -1) {
                // 開始点を求める
                e = s;
                while ((s >= 0) && (mTypeList.get(s) != CellType.Same)) --s;
                ++s;
                if (s < 0) s = 0;
                // 終了点を求める
                while ((e < mTypeList.size()) && (mTypeList.get(e) != CellType.Same)) ++e;
                --e;
                if (e >= mTypeList.size()) e = mTypeList.size() - 1;

                mTableDiff.setRowSelectionInterval(s, e);
                // The union of both end cells is scrolled into view, so the whole selected block
                // is visible where it fits.
                Rectangle rect = mTableDiff.getCellRect(s, 0, true);
                rect = rect.union(mTableDiff.getCellRect(e, 0, true));
                mTableDiff.scrollRectToVisible(rect);
            }
        }

        /**
         * セルの種類を追加する。
         * @param type セルの種類
         */
        public void addType(CellType type) {
            mTypeList.add(type);
        }

        /**
         * セルの種類を全クリアする。
         */
        public void clearType() {
            mTypeList.clear();
        }

        /**
         * Holds one entry per table row, indexed by row number, in the order setDiff adds rows.
         */
        private ArrayList<CellType> mTypeList = new ArrayList<CellType>();
    }

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private JScrollPane jScrollPane1;
    private JTable mTableDiff;
    // End of variables declaration//GEN-END:variables

}
