package uy.ub.agesic.fd.utils;

import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.cell.ProgressBarTableCell;
import javafx.util.Callback;

/**
 * Celdas con barra de progreso para la columna de carga de la tabla de archivos.
 */
public class ProgressBarTableCellCustom {

    private ProgressBarTableCellCustom() {
    }

    /**
     * Values run from 0 to 1, and a negative value shows an indeterminate bar.
     */
    public static <S> Callback<TableColumn<S, Double>, TableCell<S, Double>> forTableColumn() {
        return ProgressBarTableCell.forTableColumn();
    }
}
