/*
 * Constants added on top of the shared Constant base: preference keys for message times and the
 * edit and view mode flags.
 */
package com.weltaria.shouzhuan;

import com.weltaria.common.Constant;

/**
 * @Description: 应用自定义常量类
 */
public class Consts extends Constant {
    public static final String LAST_MSG_TIME = "LASTMSGTIME";
    public static final String LAST_READ_MSG_TIME = "LAST_READ_MSG_TIME";
    public static final int EDIT_MODE = 1;
    public static final int VIEW_MODE = 0;
    
}
