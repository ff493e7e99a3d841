/*
 * How a dev portal grant meets the rows a user already has: APPEND adds the new ids to them, and
 * every other mode covers (replaces) them.
 */
package kd.bos.devportal.enums;

/**
 * 权限分配方式
 */
public enum AssignPermMode {
    APPEND,
    COVER
}
