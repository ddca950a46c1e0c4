// Stand-in for FlycoDialog's OnOperItemClickL: called with the list row picked in an action sheet or list dialog.
package com.flyco.dialog.b;

import android.view.View;
import android.widget.AdapterView;

public interface b {

    void a(AdapterView<?> parent, View view, int position, long id);
}
