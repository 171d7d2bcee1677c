/*
 * Lets an adapter accept a batch of items of type E.
 */
package com.eltanex.adapter;

import java.util.Collection;

public interface IAddData<E> {
	public abstract void addData(Collection<? extends E> data);
}
