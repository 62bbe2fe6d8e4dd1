package com.norvevo.thrift;

/**
 * Marks a generated struct; the schemes are bound to it.
 */
public interface TBase {
}
