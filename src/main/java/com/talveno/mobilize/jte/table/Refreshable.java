/*
 * Implemented by a table's parent; AbstractTable calls refreshButtons after reselecting rows.
 */
package com.talveno.mobilize.jte.table;

import com.talveno.mobilize.jte.tabs.common.CommonRightAnchoredToolBar;

public interface Refreshable {
    public void refreshButtons();
    public CommonRightAnchoredToolBar getRightToolbar() ;
}
