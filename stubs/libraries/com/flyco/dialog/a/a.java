// Stand-in for FlycoDialog's DialogMenuItem: one row of the list dialog, its text and an optional icon (0 for none).
package com.flyco.dialog.a;

public class a {

    public String text;
    public int iconRes;

    public a(String text, int iconRes) {
        this.text = text;
        this.iconRes = iconRes;
    }
}
