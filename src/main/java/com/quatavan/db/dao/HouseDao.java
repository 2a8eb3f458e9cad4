/*
 * Contract for reading all House records as one list.
 */
package com.quatavan.db.dao;

import com.quatavan.db.entity.House;

import java.util.List;

public interface HouseDao {
    List<House> getAll();
}
