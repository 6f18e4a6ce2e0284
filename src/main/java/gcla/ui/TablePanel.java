/*
 * Presents a table definition as a single-selection JTable whose model reads rows, columns, types
 * and header tooltips from the definition on each call. Choosing a row publishes a RowElement to
 * the shared selection model. Any selection change then comes back through showSelection, which
 * selects the row when the element belongs to this table, and otherwise clears the selection and
 * scrolls to the row nearest the element's time. The updating flag keeps that echo from being
 * published again. Listeners on the shared selection and display time models exist only while the
 * panel is displayable.
 */
package gcla.ui;

import gcla.model.DisplayTimeModel;
import gcla.model.GCLAContext;
import gcla.model.GCLAElement;
import gcla.model.GCLAElementSelectionModel;
import gcla.model.GCLogRecordElement;
import gcla.model.spi.SelectionController;
import gcla.tables.TableDefinition;

import gclog.model.api.Timestamp;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.awt.event.MouseEvent;

import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;

/**
 * A table of log records. Choosing a row selects its record; when an element is selected
 * elsewhere, the table shows the row closest to it in time.
 */
public final class TablePanel extends ContentPanel {
    private final TableDefinition td;
    private final DisplayTimeModel dtm = GCLAContext.lookup(DisplayTimeModel.class);
    private final JTable table;
    /**
     * True only while showSelection changes the table, so the row listener does not publish the
     * selection it is being told about.
     */
    private boolean updating;

    //--------------------------------------------------------------------------

    private TablePanel(final TableDefinition td) {
        this.td = td;
        table = new JTable(new AbstractTableModel() {
            @Override public int getRowCount() {
                return td.getRowCount();
            }

            @Override public int getColumnCount() {
                return td.getColumnCount();
            }

            @Override public String getColumnName(int column) {
                return td.getColumnName(column);
            }

            @Override public Class<?> getColumnClass(int column) {
                return td.getColumnType(column);
            }

            @Override public Object getValueAt(int row, int column) {
                return td.getValueAt(row, column);
            }
        }) {
            @Override protected JTableHeader createDefaultTableHeader() {
                return new JTableHeader(columnModel) {
                    @Override public String getToolTipText(MouseEvent event) {
                        int column = columnAtPoint(event.getPoint());
                        // columnAtPoint gives -1 off any column; the view index is converted
                        // because the user may reorder columns.
                        return column < 0 ? null : td.getColumnTooltip(convertColumnIndexToModel(column));
                    }
                };
            }
        };
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        table.setDefaultRenderer(Timestamp.class, new DefaultTableCellRenderer() {
            @Override public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
                    boolean hasFocus, int row, int column) {
                // Timestamps are written by the display time model at paint time; a null cell
                // renders blank.
                Object text = value == null ? null : dtm.convertToString((Timestamp) value, DisplayTimeModel.TimeFormat.SIMPLE);
                return super.getTableCellRendererComponent(table, text, isSelected, hasFocus, row, column);
            }
        });
        add(new JScrollPane(table), BorderLayout.CENTER);

        table.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
            @Override public void valueChanged(ListSelectionEvent e) {
                int row = table.getSelectedRow();
                // Skips echoes from showSelection, intermediate events while the user drags, and a
                // cleared selection, where the row is -1.
                if (!updating && !e.getValueIsAdjusting() && row >= 0) {
                    GCLAElementSelectionModel.getInstance().setSelectedElement(new RowElement(td, row));
                }
            }
        });
        final ChangeListener selectionListener = new ChangeListener() {
            @Override public void stateChanged(ChangeEvent e) {
                showSelection();
            }
        };
        final ChangeListener timeListener = new ChangeListener() {
            @Override public void stateChanged(ChangeEvent e) {
                // Repainting is enough: the timestamp renderer asks the display time model again
                // for each cell.
                table.repaint();
            }
        };
        // Listens to the shared models only while shown.
        addHierarchyListener(new HierarchyListener() {
            @Override public void hierarchyChanged(HierarchyEvent e) {
                // Attaching on becoming displayable and detaching on leaving it stops the shared
                // models from notifying, and holding, a removed panel.
                if ((e.getChangeFlags() & HierarchyEvent.DISPLAYABILITY_CHANGED) != 0) {
                    if (isDisplayable()) {
                        GCLAElementSelectionModel.getInstance().addChangeListener(selectionListener);
                        dtm.addChangeListener(timeListener);
                        // Catches up with any selection made while the panel was hidden.
                        showSelection();
                    } else {
                        GCLAElementSelectionModel.getInstance().removeChangeListener(selectionListener);
                        dtm.removeChangeListener(timeListener);
                    }
                }
            }
        });
    }

    //--------------------------------------------------------------------------

    public static TablePanel create(TableDefinition td) {
        return new TablePanel(td);
    }

    //--------------------------------------------------------------------------

    private void showSelection() {
        GCLAElement element = GCLAElementSelectionModel.getInstance().getSelectedElement();
        updating = true;
        try {
            // Identity on the definition: a row number from another table says nothing about this
            // one.
            if (element instanceof RowElement && ((RowElement) element).td == td) {
                int row = ((RowElement) element).row;
                // This fires the row listener, which the updating flag silences.
                table.setRowSelectionInterval(row, row);
                table.scrollRectToVisible(table.getCellRect(row, 0, true));
            } else {
                table.clearSelection();
                if (element != null && element.getTimestamp() != null) {
                    // The closest row is clamped to the last index; with 10 rows a result of 12
                    // scrolls to row 9.
                    int row = Math.min(td.getClosestRow(element.getTimestamp()), td.getRowCount() - 1);
                    table.scrollRectToVisible(table.getCellRect(row, 0, true));
                }
            }
        } finally {
            // Reset in finally so an exception cannot leave the table ignoring the user's row
            // choices.
            updating = false;
        }
    }

    //--------------------------------------------------------------------------

    /**
     * A table row as a selectable element; Previous and Next move to the neighbouring rows.
     */
    private static final class RowElement extends GCLogRecordElement {
        private final TableDefinition td;
        private final int row;

        private RowElement(final TableDefinition td, int row) {
            super(td.getInfo(row));
            this.td = td;
            this.row = row;
            // Previous and Next each build a fresh RowElement one row away, reading the row from
            // the element passed in, and give null past the first or last row.
            ic.add(new SelectionController() {
                @Override public GCLAElement getPrevious(GCLAElement element) {
                    int r = ((RowElement) element).row - 1;
                    return r >= 0 ? new RowElement(td, r) : null;
                }

                @Override public GCLAElement getNext(GCLAElement element) {
                    int r = ((RowElement) element).row + 1;
                    return r < td.getRowCount() ? new RowElement(td, r) : null;
                }
            });
        }

        @Override public boolean equals(Object obj) {
            // Elements built separately, as the stepping above does, are equal when they name the
            // same definition instance and row.
            return obj instanceof RowElement && ((RowElement) obj).td == td && ((RowElement) obj).row == row;
        }

        /**
         * Called while the element is built, before its own fields are set.
         */
        @Override public int hashCode() {
            // Uses only the log line number, which does not depend on td or row being assigned
            // yet.
            return getLogLineNumber();
        }
    }
}
