package com.galviren.library.store;

import java.util.List;

/**
 * Basic operations of a local table helper on its model type.
 */
public interface DataBaseInterface<T> {

    long save(T toSave);

    long update(T toUpdate);

    void delete(String toDelete);

    T get(String toGet);

    T getById(Integer toGet);

    List<T> getAll();
}
