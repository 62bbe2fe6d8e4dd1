/*
 * Abstract IScheme base with no members; subclasses supply read and write.
 */
package com.norvevo.thrift.scheme;

import com.norvevo.thrift.TBase;

public abstract class TupleScheme<T extends TBase> implements IScheme<T> {
}
