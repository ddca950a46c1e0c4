// Stand-in for FlycoDialog's OnBtnClickL: called when an alert dialog button is pressed.
package com.flyco.dialog.b;

public interface a {

    void a();
}
