/*
 * What a dev portal grant covers: apps, clouds, or both.
 */
package kd.bos.devportal.enums;

/**
 * 授权方式
 */
public enum AuthorizeType {
    authorizeApp,
    authorizeCloud,
    authorizeAppAndCloud
}
