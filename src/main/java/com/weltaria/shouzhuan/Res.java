/*
 * Exposes instances of the generated R resource classes as static fields, so the ids can be
 * reached through Res.
 */
package com.weltaria.shouzhuan;

public class Res {
    public static final R.attr attr = new R.attr();

    public static final R.drawable drawable = new R.drawable();

    public static final R.layout layout = new R.layout();

    public static final R.string string = new R.string();

    public static final R.style style = new R.style();

    public static final R.anim anim = new R.anim();

    public static final R.id id = new R.id();
}
