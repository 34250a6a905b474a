/*
 * Abstract base holding a public tag string and its value string.
 */
package com.jalsafen.utils.base;

public abstract class BaseMessage
{
    public String tag;
    public String value;
}
