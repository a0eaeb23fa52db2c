package com.weltaria.common;

/**
 * @Description: 框架常量类，应用的常量类继承它
 */
public class Constant {
}
