// Stand-in for the Cosmic platform's EntryGrid: the grid of an entry, shown a page at a time; paging asks onFetchPageData.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.container.Container;
import kd.bos.form.control.events.SelectRowsEvent;
import kd.bos.form.control.events.SelectRowsEventListener;

public class EntryGrid extends Container {

    private int pageIndex = 1;
    private int pageRows = 20;
    private int[] selectRows = new int[0];
    private final List<SelectRowsEventListener> selectRowsListeners = new ArrayList<>();

    /** The user goes to a page (from 1). */
    public void setPageIndex(int pageIndex) {
        this.pageIndex = pageIndex;
        onFetchPageData(pageIndex, pageRows);
    }

    /** The user changes the page size: back to the first page. */
    public void setPageRows(int pageRows) {
        this.pageRows = pageRows;
        this.pageIndex = 1;
        onFetchPageData(pageIndex, pageRows);
    }

    public int getPageIndex() {
        return pageIndex;
    }

    public int getPageRow() {
        return pageRows;
    }

    /** A plug-in's own loading of a page; true when it did it (else the model's rows are paged as they are). */
    protected boolean onFetchPageData(int pageIndex, int pageRows) {
        return false;
    }

    /** Selects rows by their index over all pages; the focus row is not kept. */
    public void selectRows(int[] rows, int focusRow) {
        this.selectRows = rows.clone();
    }

    public void addSelectRowsListener(SelectRowsEventListener listener) {
        selectRowsListeners.add(listener);
    }

    /** The user ticks rows (index over all pages): they are selected and the listeners are told. */
    public void userSelectRows(int... rows) {
        this.selectRows = rows.clone();
        for (SelectRowsEventListener listener : selectRowsListeners) {
            listener.selectRows(new SelectRowsEvent(this, rows.clone()));
        }
    }

    public int[] getSelectRows() {
        return selectRows.clone();
    }
}
