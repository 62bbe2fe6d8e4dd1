/*
 * Supplies an IScheme whose exact type is chosen by the caller.
 */
package com.norvevo.thrift.scheme;

public interface SchemeFactory {
  public <S extends IScheme> S getScheme();
}
